/*
 * GoGoPi menu screen. It builds a horizontal row of five image-and-label items, and tapping one
 * opens a feature activity, passing along the device id and IP. onCreate also posts a
 * HaveLABAdjust RPC over HTTP to port 9030. A successful reply naming that service posts
 * MSG_SUPPORT_LAB to mHandler, which reveals the settings button that opens the color-threshold
 * screen. onDestroy drops queued handler messages.
 */
package com.Mellador.Pi.Activity.GoGoPi;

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

public class GoGoPiHomePageActivity extends Activity{
    private LinearLayout linearLayout;
    private LayoutInflater layoutInflater;
    // 列表数据定义
    private int[] movicetypes = new int[] {
            R.drawable.gogopi_1,// 控制操作
            R.drawable.gogopi_2,//颜色追踪
            R.drawable.gogopi_3,// 人脸追踪
            R.drawable.gogopi_4,// 手势识别
            R.drawable.gogopi_5,// 避障
    };

    /**
     * Parallel to movicetypes by index. movicetype loops over the drawable array's length and
     * reads both arrays with the same index, so the two arrays must be the same length.
     */
    private int[] movicetypes_string = new int[] {
            R.string.gogopi_control,// 控制操作
            R.string.gogopi_color_tracking,//颜色追踪
            R.string.gogopi_face_tracking,// 人脸追踪
            R.string.gogopi_gesture_recognition,// 手势识别
            R.string.gogopi_obstacle_avoidance,//避障
    };
    private String _deviceId = "";
    private String _deviceIp = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_arm_pi_home_page);
        // The handler and setBtn are set up before postRpc, because the reply path posts to
        // mHandler and the callback changes setBtn.
        mHandler = new Handler(new MsgCallBack());
        setBtn = findViewById(R.id.set_button);
        Intent intent = getIntent();
        _deviceId = intent.getStringExtra("deviceid");
        _deviceIp = intent.getStringExtra("deviceip");
        linearLayout = findViewById(R.id.id_hsll);
        layoutInflater = LayoutInflater.from(this);

        movicetype();
        // Sends the query with no parameter arrays. Its reply decides whether the hidden settings
        // button is shown.
        postRpc("HaveLABAdjust", 5, null, null, null);

    }
    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // Removes queued messages so the callback does not change the button after the screen is
        // gone.
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
    /**
     * @Description 赋值横向ListView
     */
    public void movicetype(){
        for ( int i=0;i<movicetypes.length;i++ ) {
            View view = layoutInflater.inflate(R.layout.item_in_vision_play, linearLayout, false);
            ImageView img = view.findViewById(R.id.horizon_img);
            TextView tv = view.findViewById(R.id.horizon_te);
            img.setImageResource(movicetypes[i]);
            tv.setText(movicetypes_string[i]);
            linearLayout.addView(view);
            // The tag holds the item's position, which the switch below maps to a target activity:
            // 0 control, 1 color tracking, 2 face tracking, 3 gesture, 4 obstacle avoidance.
            img.setTag(i);
            img.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int tag = (int) v.getTag();
                    Intent intent = new Intent();
                    switch (tag) {
                        case 0:
                            // Any device id containing the text "1.0" opens GoGoPi_Control_2; all
                            // others open GoGoPi_Control_Activity.
                            if (_deviceId.contains("1.0")) {
                                intent.setClass(getBaseContext(), GoGoPi_Control_2.class);
                            }else {
                                intent.setClass(getBaseContext(), GoGoPi_Control_Activity.class);
                            }
                            intent.putExtra("deviceid",_deviceId);
                            intent.putExtra("deviceip",_deviceIp);
                            startActivity(intent);
                            break;
                        case 1:
                            intent.setClass(getBaseContext(), GoGoPi_Color_Tracking_Activity.class);
                            intent.putExtra("deviceid",_deviceId);
                            intent.putExtra("deviceip",_deviceIp);
                            startActivity(intent);
                            break;
                        case 2:
                            intent.setClass(getBaseContext(), GoGoPi_Face_Tracking_Activity.class);
                            intent.putExtra("deviceid",_deviceId);
                            intent.putExtra("deviceip",_deviceIp);
                            startActivity(intent);
                            break;
                        case 3:
                            intent.setClass(getBaseContext(), GoGoPi_Gesture_Recognition_Activity.class);
                            intent.putExtra("deviceid",_deviceId);
                            intent.putExtra("deviceip",_deviceIp);
                            startActivity(intent);
                            break;
                        case 4:
                            intent.setClass(getBaseContext(), GoGoPi_Obstacle_Avoidance_Activity.class);
                            intent.putExtra("deviceid",_deviceId);
                            intent.putExtra("deviceip",_deviceIp);
                            startActivity(intent);
                            break;
                        default:
                            break;
                    }
                }
            });
        }
    }
    private void postRpc(String servicename, int num, int[] index, String[] key, float[] values){
        String url = "http://"+ _deviceIp;
        String ip = url + ":9030/";
        ZyNetHttps.getInstances().newBuilder(ip, servicename).tag(this).type(num).params_array(index, key, values).callBack(new StrResponseHandler() {
            @Override
            public void onFailure(int tag, String res) {
            }
            @Override
            public void onSuccess(int tag, String res) {
                handleRecvMessage(res);
            }

            @Override
            public void onFinish(int tag) {
            }
        }).RPC();
    }

    /**
     * Expects a reply like {"result":[true, …, "HaveLABAdjust"]}, which triggers the message. A
     * missing result key, a false first element or an array shorter than three elements is
     * ignored.
     */
    private void handleRecvMessage(String data){
        JSONArray array;
        try {
            JSONObject obj = new JSONObject(data);
            if (!obj.has("result"))
                return;
            array = obj.getJSONArray("result");
            // A non-boolean first element throws JSONException, which is caught and printed.
            Boolean a = (Boolean) array.getBoolean(0);
            if (a) {
                if (array.length() < 3)
                    return;
                if (array.getString(2).equals("HaveLABAdjust")) {
                    // The visibility change is sent through mHandler. That handler was created in
                    // onCreate without an explicit Looper, so it runs on the UI thread's looper.
                    Message message = new Message();
                    message.what = MSG_SUPPORT_LAB;
                    mHandler.sendMessage(message);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    private Handler mHandler;
    private ImageButton setBtn;

    /**
     * Only MSG_SUPPORT_LAB has an action; any other message is consumed without effect because
     * true is always returned.
     */
    class MsgCallBack implements Handler.Callback {

        @Override
        public boolean handleMessage(Message message) {
            switch (message.what){
                case MSG_SUPPORT_LAB:
                    setBtn.setVisibility(View.VISIBLE);
                    break;
            }
            return true;
        }
    }
    /**
     * The back button finishes the screen, the settings button opens the threshold screen with the
     * device id and IP, and the contact button shows the contact dialog.
     */
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.left_button://返回按钮
                this.finish();
                break;
            case R.id.set_button:
                //颜色阈值调整
                Intent intent4 = new Intent();
                intent4.setClass(getBaseContext(), Tonypi_Set_Threshold_Activity.class);
                intent4.putExtra("deviceid",_deviceId);
                intent4.putExtra("deviceip",_deviceIp);
                startActivity(intent4);
                break;
            case R.id.contact_button:
                ContactDialog.createDialog(getFragmentManager());
                break;
            default:
                break;
        }
    }
    /**
     * The what value that the reply handler posts and MsgCallBack checks for.
     */
    public static final int MSG_SUPPORT_LAB = 1;//是否支持LAB

}
