/*
 * Builds a horizontal menu of five feature tiles for the device whose id and IP arrive in the
 * launching intent, and opens the matching screen when a tile is tapped, passing both values on.
 * On creation it also sends a "HaveLABAdjust" RPC to the device on port 9030. If the reply's
 * result array starts with true and its third element names that command, handleRecvMessage posts
 * a message through mHandler and MsgCallBack shows the settings button, which otherwise stays
 * hidden. onClick handles the back, contact and settings buttons by view id.
 */
package com.Mellador.Pi.Activity.ClawPi;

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

public class ClawPiHomePageActivity extends Activity {

    private LayoutInflater layoutInflater;
    private LinearLayout linearLayout;
    /**
     * Parallel to movicetypes_string: index i pairs this image with that label, and the same index
     * picks the target activity in the tile click switch, so adding or reordering a tile means
     * changing all three together.
     */
    private int[] movicetypes = new int[]{
            R.drawable.armpi_mini_1,
            R.drawable.clawpi_lidar,
            R.drawable.object_traking,
            R.drawable.line_follow,
            R.drawable.large_mode,
    };

    private int[] movicetypes_string = new int[]{
            R.string.armpi_mini_control,
            R.string.radar,
            R.string.object_track,
            R.string.color_line_follow,
            R.string.large_mode,
    };
    private Handler mHandler;
    private ImageButton setBtn;
    /**
     * Message code that MsgCallBack turns into showing the settings button.
     */
    public static final int MSG_SUPPORT_LAB = 1;

    // 设备的ID和IP
    private String _deviceId = "";
    private String _deviceIp = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_claw_pi_home_page);

        // Every message sent to this handler goes through MsgCallBack, so the RPC reply changes
        // the view by message rather than by touching setBtn directly.
        mHandler = new Handler(new MsgCallBack());

        setBtn = (ImageButton)findViewById(R.id.set_button);
        // Stays hidden unless the device confirms LAB support; on no reply or a negative reply it
        // never appears.
        setBtn.setVisibility(View.GONE);

        Intent intent = getIntent();
        // If the extra is absent these are null, and string concatenation in postRpc would then
        // put the text "null" into the URL.
        _deviceId = intent.getStringExtra("deviceid");
        _deviceIp = intent.getStringExtra("deviceip");


        linearLayout = findViewById(R.id.id_hsll);
        layoutInflater = LayoutInflater.from(this);

        // Must run after linearLayout and layoutInflater are assigned, since it uses both.
        movicetype();

        postRpc("HaveLABAdjust",5,null,null,null);  // 查询是否支持LAB调节
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    protected void onDestroy() {
        // Drops any pending MSG_SUPPORT_LAB so a late reply cannot touch setBtn after the activity
        // is gone.
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * Inflates one tile per entry in movicetypes and attaches a click listener to each tile's
     * image that launches a screen chosen by the image's tag.
     */
    public void movicetype(){
        for (int i = 0; i < movicetypes.length; i++) {
            // The parent is passed so the item gets proper layout params, but attachToRoot is
            // false because the view is added explicitly below.
            View view = layoutInflater.inflate(R.layout.item_in_vision_play, linearLayout, false);
            ImageView img = (ImageView) view.findViewById(R.id.horizon_img);
            TextView text = (TextView) view.findViewById(R.id.horizon_te);
            img.setImageResource(movicetypes[i]);
            text.setText(movicetypes_string[i]);
            linearLayout.addView(view);
            // The tag carries the tile index into the listener; for example, tapping the third
            // tile gives tag 2, which opens the object-tracking screen.
            img.setTag(Integer.valueOf(i));

            img.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    intent.putExtra("deviceid", _deviceId);
                    intent.putExtra("deviceip", _deviceIp);

                    // Any index outside 0 to 4 matches no case and nothing is started.
                    int select = (int)v.getTag();  // 0 1 2 3 4
                    switch (select)
                    {
                        case 0:
                            intent.setClass(getBaseContext(), ClawPiControlMainActivity.class);
                            startActivity(intent);
                            break;
                        case 1:
                            intent.setClass(getBaseContext(), ClawPiAvoidActivity.class);
                            startActivity(intent);
                            break;
                        case 2:
                            intent.setClass(getBaseContext(), ClawPiObjectTrackingActivity.class);
                            startActivity(intent);
                            break;
                        case 3:
                            intent.setClass(getBaseContext(), ClawPiLineFollowActivity.class);
                            startActivity(intent);
                            break;
                        case 4:
                            intent.setClass(getBaseContext(), ClawPiLargeModelActivity.class);
                            startActivity(intent);
                            break;

                    }
                }
            });
        }
    }

    /**
     * Shows a modal dialog that only its own button closes, sized to 40% of the screen width; for
     * example, a 1920-pixel-wide display gives a 768-pixel dialog.
     */
    private void Dialog ()
    {
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_armpi_home,null);

        final AlertDialog dialog = new AlertDialog.Builder(this).setView(view).create();

        Button bt = (Button) view.findViewById(R.id.bt);
        bt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.setCanceledOnTouchOutside(false);
        dialog.show();

        Display d = this.getWindowManager().getDefaultDisplay();  //为获取屏幕宽、高
        WindowManager.LayoutParams p = dialog.getWindow().getAttributes();  //获取对话框当前的参数值
        p.width = (int) (d.getWidth() * 0.4);    //宽度设置为屏幕的0.4
        dialog.getWindow().setAttributes(p);     //设置生效
    }

    private void postRpc(String cmd_string, int namespace, int[] int_array, String[] string_array, float[] float_array) {
        String str = "http://";
        str += _deviceIp;
        String url = str + ":9030/";
        ZyNetHttps
                .getInstances()
                .newBuilder(url, cmd_string)
                .tag(this)
                .type(namespace)
                .params_array(int_array,string_array,float_array)
                .callBack(new StrResponseHandler() {

                    @Override
                    public void onFinish(int requestCode) {

                    }

                    @Override
                    public void onSuccess(int requestCode, String response) {
                        handleRecvMessage(response);
                    }

                    @Override
                    public void onFailure(int requestcode, String response) {

                    }
                })
                .RPC();
        //提交
    }
    /**
     * Acts only on a reply shaped like {"result":[true, …, "HaveLABAdjust", …]}. A missing key, a
     * false first element or fewer than three elements returns quietly. Malformed JSON, including
     * an empty result array failing on getBoolean(0), is caught and printed.
     */
    private void handleRecvMessage(String response)
    {
        try {
            JSONObject msgJson = new JSONObject(response);
            if(!(msgJson.has("result"))){
                return;
            }
            JSONArray result_ = msgJson.getJSONArray("result");
            Boolean result = result_.getBoolean(0);
            if(!result){
                return;
            }
            if(result_.length() < 3){
                return;
            }
            String return_action = result_.getString(2);
            if(return_action.equals("HaveLABAdjust")){
                Message message = new Message();
                message.what = MSG_SUPPORT_LAB;
                mHandler.sendMessage(message);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    /**
     * Dispatches header buttons by view id; ids not listed are ignored.
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.left_button:
                finish();
                break;
            case R.id.contact_button:
                ContactDialog.createDialog(getFragmentManager());
                break;
            // Opens the threshold screen with the same device id and IP this screen received.
            case R.id.set_button:
                Intent intent = new Intent();
                intent.setClass(getBaseContext(), Tonypi_Set_Threshold_Activity.class);
                intent.putExtra("deviceid", _deviceId);
                intent.putExtra("deviceip", _deviceIp);
                startActivity(intent);
                break;

            default:
                break;
        }
    }
    /**
     * Handles every message, returning true even for unknown codes.
     */
    class MsgCallBack implements Handler.Callback{
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what){
                case MSG_SUPPORT_LAB:
                    setBtn.setVisibility(View.VISIBLE);
                    break;
            }
            return true;
        }
    }
}
