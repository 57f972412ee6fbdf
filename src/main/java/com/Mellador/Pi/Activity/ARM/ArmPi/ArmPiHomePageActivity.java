/*
 * Shows six function tiles, each with an image and caption, and each opens its own screen, passing
 * along the "deviceid" and "deviceip" extras this screen was started with. During creation it
 * sends a "HaveLABAdjust" RPC to port 9030 on the device IP. A successful reply that names that
 * function posts MSG_SUPPORT_LAB to a handler, which reveals the settings button that opens the
 * threshold screen. A one-button dialog sized to 40% of the screen width is also shown at start.
 * onDestroy clears pending handler messages and closes the dialog.
 */
package com.Mellador.Pi.Activity.ARM.ArmPi;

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

public class ArmPiHomePageActivity extends Activity {

    public static final int MSG_SUPPORT_LAB = 0x01;

    private LayoutInflater layoutInflater;
    private LinearLayout linearLayout;
    /**
     * This array and movicetypes_string are parallel: index i gives tile i its image and caption.
     * Both must stay in the same order as the cases in the tile click switch, where 0 is position
     * correction and 5 is voice control.
     */
    private int[] movicetypes = {R.drawable.armpi_6, R.drawable.armpi_1, R.drawable.armpi_2, R.drawable.armpi_3, R.drawable.armpi_4, R.drawable.armpi_5};
    private int[] movicetypes_string = {R.string.armpi_position_correction, R.string.armpi_control, R.string.armpi_color_tracking,
            R.string.armpi_color_sorting, R.string.armpi_intelligent_palletizing,  R.string.armpi_voice_control};

    private Handler mHandler;

    /**
     * These defaults are replaced in onCreate by getStringExtra, which yields null when the
     * launching intent lacks the extra.
     */
    private String _deviceId = "";
    private String _deviceIp = "";
    private ImageButton setBtn;
    private AlertDialog mDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_arm_pi_home_page);




        // A Handler built from a callback uses the current thread's looper, which here is the main
        // thread. It is created before postRpc so a reply always has a handler to post to.
        mHandler = new Handler(new MsgCallBack());

        setBtn = findViewById(R.id.set_button);
        // The button stays hidden until the device reports lab-adjust support.
        setBtn.setVisibility(View.GONE);
        Intent intent = getIntent();
        _deviceId = intent.getStringExtra("deviceid");
        _deviceIp = intent.getStringExtra("deviceip");

        linearLayout = findViewById(R.id.id_hsll);
        layoutInflater = LayoutInflater.from(this);
        movicetype();

        // Sends the query with no int, string or float parameters.
        postRpc("HaveLABAdjust", 5, null, null, null);

        Dialog();

    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    protected void onDestroy() {
        // A null token removes every pending callback and message, so a late reply cannot change
        // views after the activity is gone.
        mHandler.removeCallbacksAndMessages(null);
        // Dismissing a dialog that is still showing keeps its window from outliving the activity.
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }
        super.onDestroy();
    }

    public void movicetype() {

        for (int i = 0; i < movicetypes.length; i++) {
            View view = layoutInflater.inflate(R.layout.item_in_vision_play, linearLayout, false);
            ImageView img1 = view.findViewById(R.id.horizon_img);
            TextView textView = view.findViewById(R.id.horizon_te);
            img1.setImageResource(movicetypes[i]);
            textView.setText(movicetypes_string[i]);
            linearLayout.addView(view);
            img1.setTag(i);
            img1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                   // The tag is the tile index set in the loop, and it selects which screen to
                   // open.
                   int tag = (int)v.getTag();
                   Intent intent;
                   switch (tag){
                       case 0:
                           intent = new Intent();
                           intent.setClass(getBaseContext(), ArmPi_Position_Correction_Activity.class);
                           intent.putExtra("deviceid", _deviceId);
                           intent.putExtra("deviceip", _deviceIp);
                           startActivity(intent);
                           break;
                       case 1:
                           intent = new Intent();
                           intent.setClass(getBaseContext(), ArmPi_Control_Activity.class);
                           intent.putExtra("deviceid", _deviceId);
                           intent.putExtra("deviceip", _deviceIp);
                           startActivity(intent);
                           break;
                       case 2:
                           intent = new Intent();
                           intent.setClass(getBaseContext(), ArmPi_Color_Tracking_Activity.class);
                           intent.putExtra("deviceid", _deviceId);
                           intent.putExtra("deviceip", _deviceIp);
                           startActivity(intent);
                           break;
                       case 3:
                           intent = new Intent();
                           intent.setClass(getBaseContext(), ArmPi_Color_Sorting_Activity.class);
                           intent.putExtra("deviceid", _deviceId);
                           intent.putExtra("deviceip", _deviceIp);
                           startActivity(intent);
                           break;
                       case 4:
                           intent = new Intent();
                           intent.setClass(getBaseContext(), ArmPi_Intelligent_Palletizing_Activity.class);
                           intent.putExtra("deviceid", _deviceId);
                           intent.putExtra("deviceip", _deviceIp);
                           startActivity(intent);
                           break;
                       case 5:
                           intent = new Intent();
                           intent.setClass(getBaseContext(), ArmPi_Voice_Control_Activity.class);
                           intent.putExtra("deviceid", _deviceId);
                           intent.putExtra("deviceip", _deviceIp);
                           startActivity(intent);
                           break;
                   }
                }
            });
        }
    }

    private void Dialog(){
        // The view is inflated with no parent because the dialog supplies the window it lives in.
        View v = LayoutInflater.from(this).inflate(R.layout.dialog_armpi_home,null);
        AlertDialog dialog = new AlertDialog.Builder(this).setView(v).create();
        // Kept in a field so onDestroy can dismiss it.
        mDialog = dialog;
        Button button = v.findViewById(R.id.bt);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        // Touches outside the dialog don't close it, so the button is the on-screen way to dismiss
        // it.
        dialog.setCanceledOnTouchOutside(false);
        // The width is changed after show, once the dialog's window is set up. For example, a 1080
        // px wide display gives a width of 432 px.
        dialog.show();
        Display display = getWindowManager().getDefaultDisplay();
        WindowManager.LayoutParams layoutParams = dialog.getWindow().getAttributes();
        layoutParams.width = (int) (display.getWidth()*0.4);
        dialog.getWindow().setAttributes(layoutParams);
    }

    private void postRpc(String function, int type, int []pi, String []ps, float []pf){

        String baseUrl = "http://" + _deviceIp;
        String url = baseUrl + ":9030/";

        ZyNetHttps.getInstances().newBuilder(url,function)
                .tag(this)
                .type(type)
                .params_array(pi,ps,pf)
                .callBack(new StrResponseHandler() {
                    @Override
                    public void onFailure(int statusCode, final String errorMsg) {
                        // 调用失败
                    }

                    @Override
                    public void onSuccess(int statusCode, final String responseBody) {
                        // 调用成功
                        handleRecvMessage(responseBody);

                    }

                    @Override
                    public void onFinish(int statusCode) {
                        // 调用完成
                    }
                }).RPC();
    }

    /**
     * Expects a JSON object whose "result" array holds a success boolean at index 0 and the
     * function name at index 2. For example, {"result":[true,x,"HaveLABAdjust"]} shows the
     * settings button. Any parse or type error is caught and only printed.
     */
    private void handleRecvMessage(String message){

        try {

            JSONObject jsonObject = new JSONObject(message);

            if(!jsonObject.has("result"))
                return;

            JSONArray resultArr = jsonObject.getJSONArray("result");
            // getBoolean throws JSONException when the element is neither a boolean nor the string
            // "true" or "false", and that exception is caught below.
            Boolean ret = resultArr.getBoolean(0);

            // 正常
            if (ret){

                // Replies with fewer than three elements carry no function name and are ignored.
                if (resultArr.length() < 3)
                    return;

                if (resultArr.getString(2).equals("HaveLABAdjust")){

                    // The UI change is routed through the handler so it runs on the main thread,
                    // whatever thread delivers this callback.
                    Message message1 = new Message();
                    message1.what = MSG_SUPPORT_LAB;
                    mHandler.sendMessage(message1);

                }
            }

        } catch (JSONException e) {

            e.printStackTrace();
        }

    }

    class MsgCallBack implements Handler.Callback{

        @Override
        public boolean handleMessage(Message msg) {

            // Every message is reported as handled by returning true, but only MSG_SUPPORT_LAB
            // changes anything.
            if(msg.what == MSG_SUPPORT_LAB){

                setBtn.setVisibility(View.VISIBLE);
            }
            return true;
        }
    }

    /**
     * The settings button forwards the same device id and IP extras to the threshold screen, and
     * unknown ids are ignored.
     */
    public void onClick(View view) {
        Intent intent ;
        switch (view.getId()) {
            case R.id.contact_button:
                ContactDialog.createDialog(getFragmentManager());
                break;
            case R.id.left_button:
                finish();
                break;

            case R.id.set_button:
                intent = new Intent();
                intent.setClass(getBaseContext(), Tonypi_Set_Threshold_Activity.class);
                intent.putExtra("deviceid", _deviceId);
                intent.putExtra("deviceip", _deviceIp);
                startActivity(intent);
                break;

            default:
                break;
        }
    }

}
