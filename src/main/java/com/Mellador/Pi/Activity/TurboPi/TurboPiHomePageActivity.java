/*
 * Builds a horizontal row of six tiles, each an image with a label, that open the TurboPi feature
 * screens and pass along the device id and IP as extras. On creation it also sends a
 * "HaveLABAdjust" RPC to the device's port 9030. The network callback parses the JSON reply and,
 * when the reply confirms that call, posts MSG_SUPPORT_LAB to a main-thread handler. That handler
 * reveals the settings button, which starts out hidden and opens the threshold screen with the
 * same two extras.
 */
package com.Mellador.Pi.Activity.TurboPi;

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

public class TurboPiHomePageActivity extends Activity {
    /**
     * Parallel to movicetypes_string: index i gives a tile's image and label and is also the case
     * number in the click switch, so both arrays must keep the same length and the same order as
     * those cases.
     */
    private int[] movicetypes = {R.drawable.armpi_mini_1, R.drawable.armpi_mini_2, R.drawable.puppy_4, R.drawable.truckpi_linefollow, R.drawable.qr_code,R.drawable.turbopi_avoid};
    private int[] movicetypes_string = {R.string.armpi_mini_control, R.string.armpi_mini_color_recognition, R.string.armpi_mini_object_track, R.string.tonypi_intelligent_line_inspection, R.string.qrcode_recognition,R.string.intelligent_avoid_obstacle};
    private ImageButton setBtn;
    private String _deviceId = "";
    private String _deviceIp = "";
    private LinearLayout linearLayout;
    private LayoutInflater layoutInflater;
    /**
     * The only message the handler acts on; it is sent only from handleRecvMessage.
     */
    public static final int MSG_SUPPORT_LAB = 0x01;
    private Handler mHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_arm_pi_home_page);
        // Created on the UI thread without a looper argument, so its callback runs on the main
        // thread whichever thread sends the message.
        mHandler = new Handler(new MsgCallBack());
        setBtn = findViewById(R.id.set_button);
        // Kept hidden until the device reports LAB adjustment support.
        setBtn.setVisibility(View.GONE);
        Intent intent = getIntent();
        // getStringExtra gives null when an extra is absent; both values are forwarded unchanged
        // to every screen this activity opens.
        _deviceId = intent.getStringExtra("deviceid");
        _deviceIp = intent.getStringExtra("deviceip");
        linearLayout = findViewById(R.id.id_hsll);
        layoutInflater = LayoutInflater.from(this);
        movicetype();
        // Sent once per creation with all parameter arrays null; the reply arrives through
        // strResponseHandler.
        postRpc("HaveLABAdjust",5,null, null, null);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // Drops any queued MSG_SUPPORT_LAB so the callback does not touch the view after the
        // activity is gone.
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    public void movicetype() {
        for (int i = 0; i < movicetypes.length; i++) {
            // Inflated with attachToRoot false so the addView call below attaches it exactly once,
            // with the row's layout parameters applied.
            View view = layoutInflater.inflate(R.layout.item_in_vision_play, linearLayout, false);
            ImageView imageView = view.findViewById(R.id.horizon_img);
            TextView textView = view.findViewById(R.id.horizon_te);
            imageView.setImageResource(movicetypes[i]);
            textView.setText(movicetypes_string[i]);
            linearLayout.addView(view);
            // The tile index is stored on the image and read back in onClick, so the listener does
            // not depend on the loop variable.
            imageView.setTag(i);
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent();
                    intent.putExtra("deviceid", _deviceId);
                    intent.putExtra("deviceip", _deviceIp);
                    int type = (int) view.getTag();
                    // Cases 0 to 5 follow the array order: control, color recognition, object
                    // tracking, line following, QR code and obstacle avoidance.
                    switch (type) {
                        case 0: {
                            intent.setClass(getBaseContext(), TurboPiControlActivity.class);
                            startActivity(intent);
                            break;
                        }
                        case 1: {
                            intent.setClass(getBaseContext(), TurboPiColorRecognitionActivity.class);
                            startActivity(intent);
                            break;
                        }
                        case 2: {
                            intent.setClass(getBaseContext(), TurboPiObjectTrackingActivity.class);
                            startActivity(intent);
                            break;
                        }
                        case 3: {
                            intent.setClass(getBaseContext(), TurboPiLineFollowActivity.class);
                            startActivity(intent);
                            break;
                        }
                        case 4: {
                            intent.setClass(getBaseContext(), TurboPiQrCodeActivity.class);
                            startActivity(intent);
                            break;
                        }
                        case 5: {
                            intent.setClass(getBaseContext(), TurboPiAvoidActivity.class);
                            startActivity(intent);
                            break;
                        }
                    }
                }
            });
        }
    }

    private void Dialog() {
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_armpi_home, null);
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setView(view)
                .create();
        Button btn = view.findViewById(R.id.bt);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        // The width is applied after show(), on the shown dialog's window, at 40% of the display
        // width; a 1920-pixel-wide display gives a 768-pixel dialog.
        Display d = this.getWindowManager().getDefaultDisplay();
        WindowManager.LayoutParams p = dialog.getWindow().getAttributes();
        p.width = (int) (d.getWidth() * 0.4);
        dialog.getWindow().setAttributes(p);
    }


    private void postRpc(String function, int params_type, int[] i1, String[] s1, float[] f1) {
        String url = "http://";
        url += _deviceIp;
        url += ":9030/";
        ZyNetHttps.getInstances().newBuilder(url, function)
                .tag(this)
                .type(params_type)
                .params_array(i1, s1, f1)
                .callBack(strResponseHandler)
                .RPC();
    }

    /**
     * Only onSuccess acts on a reply, handing its body to handleRecvMessage.
     */
    private StrResponseHandler strResponseHandler = new StrResponseHandler() {
        @Override
        public void onSuccess(int statusCode, String message) {
            handleRecvMessage(message);
        }

        @Override
        public void onFailure(int statusCode, String error_msg) {

        }

        @Override
        public void onFinish(int statusCode) {

        }
    };

    /**
     * Expects an object whose "result" array holds a success flag at index 0 and the called
     * function's name at index 2. For example, {"result":[true,x,"HaveLABAdjust"]} shows the
     * settings button, while a false flag, an array shorter than 3 or another name does nothing.
     * Malformed JSON or a non-boolean flag throws JSONException, which is only logged.
     */
    private void handleRecvMessage(String msg) {
        JSONObject jsonObj = null;
        try {
            jsonObj = new JSONObject(msg);
            if (jsonObj.has("result") == false) {
                return;
            }
            JSONArray resultArray = jsonObj.getJSONArray("result");
            Boolean bSuccess = resultArray.getBoolean(0);
            if (bSuccess) {
                if (resultArray.length() < 3) return;
                String addr = resultArray.getString(2);
                if (addr.equals("HaveLABAdjust")) {
                    Message msgg = new Message();
                    msgg.what = MSG_SUPPORT_LAB;
                    mHandler.sendMessage(msgg);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Back closes this screen, contact opens the contact dialog, and settings opens the threshold
     * screen with the device id and IP.
     */
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.left_button: {
                finish();
                break;
            }
            case R.id.contact_button: {
                ContactDialog.createDialog(getFragmentManager());
                break;
            }
            case R.id.set_button: {
                Intent intent = new Intent();
                intent.setClass(getBaseContext(), Tonypi_Set_Threshold_Activity.class);
                intent.putExtra("deviceid", _deviceId);
                intent.putExtra("deviceip", _deviceIp);
                startActivity(intent);
                break;
            }
        }
    }

    /**
     * Returning true marks every message as handled, so the Handler's own handleMessage is never
     * reached.
     */
    class MsgCallBack implements Handler.Callback {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_SUPPORT_LAB: {
                    setBtn.setVisibility(View.VISIBLE);
                    break;
                }
            }
            return true;
        }
    }

}
