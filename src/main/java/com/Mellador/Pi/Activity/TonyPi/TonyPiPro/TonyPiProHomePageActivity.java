/*
 * Home menu for a robot device: builds a horizontal row of icon-and-label items, and a tap on an
 * item opens the matching feature screen, passing on the "deviceid" and "deviceip" extras. On
 * create, unless the device id contains "1.0", it asks the device over RPC for HaveLABAdjust. A
 * successful reply naming that method is passed through mHandler, which makes the settings button
 * visible. That button then opens the threshold screen with the same extras.
 */
package com.Mellador.Pi.Activity.TonyPi.TonyPiPro;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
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

public class TonyPiProHomePageActivity extends Activity {
    public static final int MSG_SUPPORT_LAB = 0x01;
    private String _deviceId = "";
    private String _deviceIp = "";
    private LinearLayout linearLayout;
    private LayoutInflater layoutInflater;
    private ImageButton setBtn;
    /**
     * Stays false in this class, so the item at index 7 (object carrying) is built but hidden.
     */
    private boolean showCarryObject = false;
    /**
     * Parallel to movicetypes_string: index i pairs an icon with a label and is also the case
     * number in the click switch, so both arrays must keep the same order and length.
     */
    private int[] movicetypes = new int[]{R.drawable.tonypi_1,
            R.drawable.tonypi_2,
            R.drawable.tonypi_6,
            R.drawable.tonypi_3,
            R.drawable.tonypi_4,
            R.drawable.tonypi_5,
            R.drawable.tonypi_7,
            R.drawable.tonypi_8,
            R.drawable.tonypi_9,
            R.drawable.tonypi_10
    };

    private int[] movicetypes_string = new int[]{R.string.tonypi_control,
            R.string.tonypi_automatic_kick,
            R.string.tonypi_color_recognition,
            R.string.tonypi_intelligent_line_inspection,
            R.string.tonypi_head_tracking,
            R.string.tonypi_face_recognition,
            R.string.tonypi_finger_recognition,
            R.string.tonypi_obj_carry,
            R.string.hurdle,
            R.string.up_down_steps
    };
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_arm_pi_home_page);
        Intent intent = getIntent();
        // Both extras are needed: _deviceId is tested with contains below, so a missing "deviceid"
        // extra would fail there.
        _deviceId = intent.getStringExtra("deviceid");
        _deviceIp = intent.getStringExtra("deviceip");
        // Must be created before postRpc runs, because the RPC reply is delivered through this
        // handler.
        mHandler = new Handler(new MsgCallBack());
        setBtn=(ImageButton) findViewById(R.id.set_button);
        linearLayout = (LinearLayout) findViewById(R.id.id_hsll);
        layoutInflater = LayoutInflater.from(this);
        String language_id ;

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
            language_id = getResources().getConfiguration().getLocales().get(0).toLanguageTag();
        }else {
            language_id = getResources().getConfiguration().locale.toLanguageTag();
        }

        movicetype();
        // Request type 5 with no parameters; only ids without "1.0" are asked, so on those devices
        // the settings button is never shown by this code.
        if(!_deviceId.contains("1.0")){
            postRpc("HaveLABAdjust",5,null,null,null);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * Inflates one item per array entry without attaching it, then adds it to the row; the index
     * is kept in the image's tag for the shared click handler.
     */
    public void movicetype() {
        for (int i = 0; i < movicetypes.length; i++) {
            View view = layoutInflater.inflate(R.layout.item_in_vision_play, linearLayout, false);
            ImageView imageView = (ImageView) view.findViewById(R.id.horizon_img);
            TextView textView = view.findViewById(R.id.horizon_te);
            imageView.setImageResource(movicetypes[i]);
            textView.setText(movicetypes_string[i]);
            linearLayout.addView(view);
            imageView.setTag(i);
            // Only the image and label are set to GONE; the item view is still added to the row,
            // so the indices of later items stay unchanged.
            if(!showCarryObject){
                if(i == 7){
                    imageView.setVisibility(View.GONE);
                    textView.setVisibility(View.GONE);
                }
            }
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent;
                    // The tag holds the boxed loop index set above; it picks the target screen,
                    // for example tag 2 opens the color tracking screen.
                    int pos = (int)v.getTag();
                    switch (pos){
                        case 0:
                            intent = new Intent();
                            intent.setClass(getBaseContext(), TonyPiPro_Control_Activity.class);
                            intent.putExtra("deviceid", _deviceId);
                            intent.putExtra("deviceip", _deviceIp);
                            startActivity(intent);
                            break;
                        case 1:
                            intent = new Intent();
                            intent.setClass(getBaseContext(), TonypiPro_Automatic_Kick_Activity.class);
                            intent.putExtra("deviceid", _deviceId);
                            intent.putExtra("deviceip", _deviceIp);
                            startActivity(intent);
                            break;
                        case 2:
                            intent = new Intent();
                            intent.setClass(getBaseContext(), TonyPiPro_Color_Tracking_Activity.class);
                            intent.putExtra("deviceid", _deviceId);
                            intent.putExtra("deviceip", _deviceIp);
                            startActivity(intent);
                            break;
                        case 3:
                            intent = new Intent();
                            intent.setClass(getBaseContext(), TonypiPro_Intelligent_Line_Inspection_Activity.class);
                            intent.putExtra("deviceid", _deviceId);
                            intent.putExtra("deviceip", _deviceIp);
                            startActivity(intent);
                            break;
                        case 4:
                            intent = new Intent();
                            intent.setClass(getBaseContext(), TonypiPro_Head_Tracking_Activity.class);
                            intent.putExtra("deviceid", _deviceId);
                            intent.putExtra("deviceip", _deviceIp);
                            startActivity(intent);
                            break;
                        case 5:
                            intent = new Intent();
                            intent.setClass(getBaseContext(), TonypiPro_Face_Recognition_Activity.class);
                            intent.putExtra("deviceid", _deviceId);
                            intent.putExtra("deviceip", _deviceIp);
                            startActivity(intent);
                            break;
                        case 6:
                            intent = new Intent();
                            intent.setClass(getBaseContext(), TonypiPro_Label_Recognition_Activity.class);
                            intent.putExtra("deviceid", _deviceId);
                            intent.putExtra("deviceip", _deviceIp);
                            startActivity(intent);
                            break;
                        case 7:
                            intent = new Intent();
                            intent.setClass(getBaseContext(), TonypiPro_Carry_Object_Activity.class);
                            intent.putExtra("deviceid", _deviceId);
                            intent.putExtra("deviceip", _deviceIp);
                            startActivity(intent);
                            break;
                        case 8:
                            intent = new Intent();
                            intent.setClass(getBaseContext(), TonypiPro_Hurdle_Activity.class);
                            intent.putExtra("deviceid", _deviceId);
                            intent.putExtra("deviceip", _deviceIp);
                            startActivity(intent);
                            break;
                        case 9:
                            intent = new Intent();
                            intent.setClass(getBaseContext(), TonypiPro_Up_Down_Activity.class);
                            intent.putExtra("deviceid", _deviceId);
                            intent.putExtra("deviceip", _deviceIp);
                            startActivity(intent);
                            break;
                        case 10:
                            intent = new Intent();
                            intent.setClass(getBaseContext(), TonypiPro_Color_Sorting_Activity.class);
                            intent.putExtra("deviceid", _deviceId);
                            intent.putExtra("deviceip", _deviceIp);
                            startActivity(intent);
                            break;
                    }
                }
            });
        }
    }


    private void postRpc(String methodName, int requestType, int[] intInput, String[] stringInput, float[] floatInput){
        String _url = "http://" + _deviceIp;
        _url += ":9030/";
        ZyNetHttps.getInstances().newBuilder(_url, methodName).tag(this).type(requestType).params_array(intInput, stringInput, floatInput).callBack(new StrResponseHandler() {
            @Override
            public void onSuccess(int requestType, String result) {
                handleRecvMessage(result);
            }

            @Override
            public void onFailure(int statusCode, String error_msg) {
            }

            @Override
            public void onFinish(int requestType) {
            }
        }).RPC();
    }

    /**
     * Expects a JSON object whose "result" array has a boolean first and the called method name
     * third, e.g. {"result":[true, x, "HaveLABAdjust"]} leads to MSG_SUPPORT_LAB. A missing key, a
     * false flag or fewer than three elements end with no action, and bad JSON is only printed.
     */
    private void handleRecvMessage(String msgData) {
        JSONObject jObj = null;

        try {
            jObj = new JSONObject(msgData);
            if (!jObj.has("result"))
                return;

            JSONArray jsonArray = jObj.getJSONArray("result");

            Boolean res = jsonArray.getBoolean(0);
            if (res) {
                if (jsonArray.length() < 3)
                    return;

                String funcName = jsonArray.getString(2);
                if (funcName.equals("HaveLABAdjust")) {
                    // The view change goes through mHandler so it runs on the main thread, where
                    // the handler was created.
                    Message message = new Message();
                    message.what = MSG_SUPPORT_LAB;
                    mHandler.sendMessage(message);
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Handle onClick event.
     * @param view View of event.
     */
    public void onClick(View view) {
        // set_button can only be reached once MSG_SUPPORT_LAB has made it visible; it opens the
        // threshold screen with the same device extras.
        switch (view.getId()) {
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
        }
    }
    /**
     * Assigned in onCreate; onDestroy removes any pending messages so a late reply cannot update a
     * destroyed screen.
     */
    private Handler mHandler;

    // 消息处理器&消息回调
    class MsgCallBack implements Handler.Callback {
        @Override
        public boolean handleMessage(Message p1) {
            switch (p1.what) {
                // The only message handled: it shows the settings button after the device confirms
                // HaveLABAdjust.
                case MSG_SUPPORT_LAB:
                    setBtn.setVisibility(View.VISIBLE);
                    break;
            }
            return true;
        }
    }
}
