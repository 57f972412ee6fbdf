/*
 * Shows the TurboPi V2 mode menu and opens the chosen mode screen. It inflates one icon-and-label
 * tile per entry of two parallel resource arrays. Tapping a tile starts the matching activity and
 * passes on the device id and IP. At start-up it sends a "HaveLABAdjust" RPC to port 9030; a
 * matching successful reply is posted to the handler, which reveals the settings button that opens
 * the threshold screen.
 */
package com.Mellador.Pi.Activity.TurboPi.V2;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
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

public class TurboPiV2HomePageActivity extends Activity {


    private String _deviceId = "";
    private String _deviceIp = "";


    /**
     * The RPC result goes through this handler before setBtn is changed, so the button is only
     * touched from the main thread.
     */
    private Handler mHandler;
    public static final int MSG_SUPPORT_LAB = 0X01;


    private LinearLayout linearLayout;
    private LayoutInflater layoutInflater;
    private ImageButton setBtn;


    /**
     * Index-matched with movicetypes_string and with the cases in movicetype's click switch;
     * reordering one without the others opens the wrong screen.
     */
    private int[] movicetypes = {
            R.drawable.armpi_mini_1,
            R.drawable.puppy_4,
            R.drawable.truckpi_linefollow,
            R.drawable.qr_code,
            R.drawable.turbopi_avoid,

    };
    private int[] movicetypes_string = {
            R.string.armpi_mini_control,
            R.string.armpi_mini_object_track,
            R.string.color_line_follow,
            R.string.qrcode_recognition,
            R.string.intelligent_avoid_obstacle,




    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_arm_pi_home_page);
        mHandler = new Handler(new MsgCallBack());


        setBtn = (ImageButton) findViewById(R.id.set_button);
        // Stays hidden unless the robot confirms HaveLABAdjust.
        setBtn.setVisibility(View.GONE);
        Intent intent = getIntent();
        _deviceId = intent.getStringExtra("deviceid");
        _deviceIp = intent.getStringExtra("deviceip");


        linearLayout = (LinearLayout) findViewById(R.id.id_hsll);
        layoutInflater = LayoutInflater.from(this);
        movicetype();

        // Passes 5 as the request type and no parameter arrays.
        postRpc("HaveLABAdjust",5, null,null,null);
    }

    class MsgCallBack implements Handler.Callback {
        @Override
        public boolean handleMessage(Message message) {
            switch (message.what) {
                case MSG_SUPPORT_LAB:
                    setBtn.setVisibility(View.VISIBLE);
                    break;
            }
            return true;
        }
    }

    @Override
    protected void onResume() {





        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // Drops any pending MSG_SUPPORT_LAB so it is not handled after destroy.
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    public void movicetype() {
        for (int i = 0; i < movicetypes.length; i++) {
            // Inflated with attachToRoot false so the parent's layout params are applied, then
            // added explicitly below.
            View view = layoutInflater.inflate(R.layout.item_in_vision_play, linearLayout, false);
            ImageView img = (ImageView) view.findViewById(R.id.horizon_img);
            TextView te = (TextView) view.findViewById(R.id.horizon_te);
            img.setImageResource(movicetypes[i]);
            te.setText(movicetypes_string[i]);

            linearLayout.addView(view);                                              //将布局添加到线性布局中
            // Stores the array index, which the click handler reads back to choose the screen.
            img.setTag(i);
            img.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent baseIntent = new Intent();
                    baseIntent.putExtra("deviceid",_deviceId);
                    baseIntent.putExtra("deviceip",_deviceIp);

                    // Tag 0 opens control, 1 object tracking, 2 line follow, 3 QR code and 4
                    // avoidance, matching the array order.
                    switch ((int) view.getTag()) {

                        case 0:


                            baseIntent.setClass(getBaseContext(),TurboPiV2ControlActivity.class);
                            startActivity(baseIntent);
                            break;
                        case 1:


                            baseIntent.setClass(getBaseContext(),TurboPiV2ObjectTrackingActivity.class);
                            startActivity(baseIntent);
                            break;
                        case 2:


                            baseIntent.setClass(getBaseContext(),TurboPiV2LineFollowActivity.class);
                            startActivity(baseIntent);
                            break;
                        case 3:


                            baseIntent.setClass(getBaseContext(),TurboPiV2QrCodeActivity.class);
                            startActivity(baseIntent);
                            break;
                        case 4:


                            baseIntent.setClass(getBaseContext(),TurboPiV2AvoidActivity.class);
                            startActivity(baseIntent);
                            break;


                    }
                }
            });
        }
    }


    /**
     * Shows a non-cancelable-by-outside-touch dialog with one dismiss button. Its width is set
     * after show() to 40% of the screen, for example 2340 px becomes 936 px.
     */
    private void Dialog() {
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_armpi_home, null);
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setView(view)
                .create();
        Button button = (Button) view.findViewById(R.id.bt);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        //这些代码是调整弹出框的大小
        Display d = getWindowManager().getDefaultDisplay(); //为获取屏幕宽、高
        android.view.WindowManager.LayoutParams p = dialog.getWindow().getAttributes();  //获取对话框当前的参数值
        p.width = (int) (d.getWidth() * 0.4);    //宽度设置为屏幕的0.4
        dialog.getWindow().setAttributes(p);
    }
    private void postRpc(String value,int id, int [] valueInt,
                         String [] valueStr,
                         float [] valueFloat) {

        String url = "http://" + _deviceIp;
        url += ":9030/";
        ZyNetHttps.getInstances()
                .newBuilder(url, value)
                .tag(this)
                .type(id)
                .params_array(valueInt, valueStr, valueFloat)
                .callBack(new StrResponseHandler() {
                    @Override
                    public void onSuccess(int code, String response) {


                        handleRecvMessage(response);
                    }

                    @Override
                    public void onFailure(int code, String response) {

                    }

                    @Override
                    public void onFinish (int code){
                    }
                })
                .RPC();
    }

    /**
     * Expects a JSON object whose "result" array holds a success boolean at index 0 and the method
     * name at index 2. For example, {"result":[true,x,"HaveLABAdjust"]} posts MSG_SUPPORT_LAB. A
     * missing result, false, fewer than three elements or bad JSON does nothing beyond logging.
     */
    private void handleRecvMessage(String value){
        JSONArray jsonArray = null;
        try {
            JSONObject responseObject = new JSONObject(value);
            if (!responseObject.has("result"))
                return;
            jsonArray = responseObject.getJSONArray("result");
            boolean isSuc = jsonArray.getBoolean(0);
            if (!isSuc) {

                return;
            }

            if(jsonArray.length()<3)
                return;
            String strType = jsonArray.getString(2);
            if(strType.equals("HaveLABAdjust")){
                Message message = new Message();
                message.what = MSG_SUPPORT_LAB;
                mHandler.sendMessage(message);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Handles the back, settings and contact buttons by view id. The settings button forwards the
     * same device id and IP extras as the mode tiles.
     */
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.left_button:
                finish();
                break;
            case R.id.set_button:
                Intent intent = new Intent();
                intent.setClass(getBaseContext(), Tonypi_Set_Threshold_Activity.class);
                intent.putExtra("deviceid", _deviceId);
                intent.putExtra("deviceip", _deviceIp);
                startActivity(intent);
                break;
            case R.id.contact_button:
                ContactDialog.createDialog(getFragmentManager());
                break;
        }
    }




}
