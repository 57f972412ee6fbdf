/*
 * Home screen for one device: it shows a horizontal row of feature tiles, and each tile opens its
 * own screen with the device id and IP passed along. When it starts, it sends a single
 * "HaveLABAdjust" RPC to the device on port 9030. If the reply is a success that names that
 * function, a message goes through mHandler and MsgCallBack makes the settings button visible.
 * onClick dispatches the header buttons by view id.
 */
package com.Mellador.Pi.Activity.TankPi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.Mellador.Pi.Activity.TonyPi.Tonypi_Set_Threshold_Activity;
import com.Mellador.Pi.R;
import com.Mellador.Pi.widget.ContactDialog;
import com.deng.netlibrary.netLib.ZyNetHttps;
import com.deng.netlibrary.netLib.response.StrResponseHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TankPiHomePageActivity extends Activity {
    /**
     * Sent by handleRecvMessage when the device confirms LAB adjustment support; MsgCallBack
     * reacts to it by showing setBtn.
     */
    public static final int MSG_SUPPORT_LAB = 1;

    /**
     * Built with the no-looper constructor in onCreate, so it delivers messages on the main
     * thread, where setBtn may be changed.
     */
    private Handler mHandler;
    private ImageButton setBtn;

    /**
     * Parallel to movicetypes_string: index i pairs an image with a label, and movicetype loops
     * over movicetypes.length, so the string array must be at least as long. The order must also
     * match the switch cases 0 to 4 in the tile listener.
     */
    private int[] movicetypes = {R.drawable.tankpi_1,R.drawable.tankpi_2,R.drawable.tankpi_3, R.drawable.tankpi_6, R.drawable.tankpi_5, };
    private int[] movicetypes_string = {R.string.tankpi_control, R.string.tankpi_color_tracking,
            R.string.tankpi_face_tracking, R.string.tankpi_obstacle_avoidance, R.string.tankpi_control_robotic_arm};
    private LinearLayout linearLayout;
    private LayoutInflater layoutInflater;
    private String _deviceId="";
    private String _deviceIp="";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_arm_pi_home_page);

        // Created before postRpc so the handler exists by the time a reply is posted to it.
        mHandler = new Handler(new MsgCallBack());
        setBtn = (ImageButton) findViewById(R.id.set_button);

        Intent intent = getIntent();
        _deviceId = intent.getStringExtra("deviceid");
        _deviceIp = intent.getStringExtra("deviceip");

        linearLayout = (LinearLayout) findViewById(R.id.id_hsll);
        layoutInflater = LayoutInflater.from(this);
        movicetype();
        // The reply arrives through the StrResponseHandler in postRpc and is parsed by
        // handleRecvMessage.
        postRpc("HaveLABAdjust", 5, null, null, null);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // Drops only messages already queued; a reply that arrives later can still post
        // MSG_SUPPORT_LAB.
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    public void movicetype() {
        for (int i = 0; i < movicetypes.length; i++) {
            // attachToRoot is false, so the tile is added to the row explicitly by the addView
            // call below.
            View view = layoutInflater.inflate(R.layout.item_in_vision_play, linearLayout, false);
            ImageView imageView = (ImageView) view.findViewById(R.id.horizon_img);
            TextView horizon_texv = (TextView) view.findViewById(R.id.horizon_te);

            imageView.setImageResource(movicetypes[i]);
            horizon_texv.setText(movicetypes_string[i]);
            linearLayout.addView(view);

            // The index is stored as the tag and read back in onClick to pick the target screen;
            // this ties the array order to the switch cases.
            imageView.setTag(i);
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent;
                    // Every case forwards the same deviceid and deviceip extras, so each target
                    // screen reaches the same device.
                    int index = (Integer) view.getTag();
                    switch (index) {
                        case 0:
                            intent = new Intent();
                            intent.setClass(getBaseContext(), TankPi_Control_Activity.class);
                            intent.putExtra("deviceid", _deviceId);
                            intent.putExtra("deviceip", _deviceIp);
                            startActivity(intent);
                            break;
                        case 1:
                            intent = new Intent();
                            intent.setClass(getBaseContext(), TankPi_Color_Tracking_Activity.class);
                            intent.putExtra("deviceid", _deviceId);
                            intent.putExtra("deviceip", _deviceIp);
                            startActivity(intent);
                            break;
                        case 2:
                            intent = new Intent();
                            intent.setClass(getBaseContext(), TankPi_Face_Tracking_Activity.class);
                            intent.putExtra("deviceid", _deviceId);
                            intent.putExtra("deviceip", _deviceIp);
                            startActivity(intent);
                            break;
                        case 3:
                            intent = new Intent();
                            intent.setClass(getBaseContext(), TankPi_Obstacle_Avoidance_Activity.class);
                            intent.putExtra("deviceid", _deviceId);
                            intent.putExtra("deviceip", _deviceIp);
                            startActivity(intent);
                            break;
                        case 4:
                            intent = new Intent();
                            intent.setClass(getBaseContext(), TankPi_Control_Robotic_Arm_Activity2.class);
                            intent.putExtra("deviceid", _deviceId);
                            intent.putExtra("deviceip", _deviceIp);
                            startActivity(intent);
                            break;
                    }

                }
            });
        }
    }

    /**
     * Dispatches by view id: the left button closes this screen, the contact button opens the
     * dialog, and the set button opens the threshold screen with the same device extras.
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.left_button:
                finish();
                break;
            case R.id.contact_button:
                ContactDialog.createDialog(getFragmentManager());
                break;
            case R.id.set_button:
                Intent intent = new Intent();
                intent.setClass(getBaseContext(), Tonypi_Set_Threshold_Activity.class);
                intent.putExtra("deviceid", _deviceId);
                intent.putExtra("deviceip", _deviceIp);
                startActivity(intent);
                break;
        }

    }

    private void postRpc(String func, int method, int[] args_int, String[] args_string, float[] args_float) {
        String ip = "http://" + _deviceIp;
        String port = ":9030/";
        String url = ip + port;
        ZyNetHttps.getInstances().newBuilder(url, func)
                .tag(this).type(method).params_array(args_int, args_string, args_float)
                .callBack(new StrResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, String content) {
                        handleRecvMessage(content);
                    }

                    @Override
                    public void onFailure(int errorCode, String msg) {
                    }

                    @Override
                    public void onFinish(int statusCode) {
                    }
                })
                .RPC();
    }

    /**
     * Expects a body like {"result":[true, x, "HaveLABAdjust"]}, which posts MSG_SUPPORT_LAB. It
     * returns silently when "result" is missing, when element 0 is false, or when the array has
     * fewer than three elements. Malformed JSON is caught and printed.
     */
    private void handleRecvMessage(String jsonstr) {
        try {
            JSONObject json_result = new JSONObject(jsonstr);
            if (!json_result.has("result")) return;

            JSONArray value_array = json_result.getJSONArray("result");
            // An empty array or a non-boolean first element throws JSONException here, which the
            // catch below handles.
            Boolean retcode = value_array.getBoolean(0);
            if (retcode == true) {
                    if (value_array.length() < 3) {
                        return;
                    }

                    String functionStr = value_array.getString(2);
                    if (functionStr.equals("HaveLABAdjust")) {
                        // The view is not touched here; the message is queued on mHandler so that
                        // MsgCallBack changes the button on the main thread.
                        Message msg = new Message();
                        msg.what = MSG_SUPPORT_LAB;
                        mHandler.sendMessage(msg);
                    }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    class MsgCallBack implements Handler.Callback {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_SUPPORT_LAB:
                    setBtn.setVisibility(View.VISIBLE);
                    break;
                default:
                    break;
            }
            // Returning true marks every message as handled, including codes it does not
            // recognise.
            return true;
        }
    }
}
