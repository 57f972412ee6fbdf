/*
 * Builds the feature menu for one robot, identified by the device id and IP received as intent
 * extras, and forwards both extras to whichever feature screen is tapped. onCreate reads the
 * extras and the locale, fills a horizontal row from two parallel arrays, then sends an RPC named
 * HaveLABAdjust to port 9030 of the device. A successful reply naming that function is posted as
 * MSG_SUPPORT_LAB to a Handler, whose callback shows the settings button that opens the threshold
 * screen. Pending handler messages are dropped in onDestroy.
 */
package com.Mellador.Pi.Activity.TonyPi.TonyPi;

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

public class TonyPiHomePageActivity extends Activity {
    /**
     * Pictures in menu order; entry i pairs with movicetypes_string[i] and with case i of the
     * click switch, so all three must be reordered together.
     */
    private int[] movicetypes = {
            R.drawable.tonypi_1,
            R.drawable.tonypi_2,
            R.drawable.tonypi_6,
            R.drawable.tonypi_3,
            R.drawable.tonypi_4,
            R.drawable.tonypi_5,
            R.drawable.tonypi_7,
            R.drawable.tonypi_8,
    };

    /**
     * Must be at least as long as movicetypes, because movicetype indexes both arrays with the
     * same i.
     */
    private int[] movicetypes_string = {
            R.string.tonypi_control,
            R.string.tonypi_automatic_kick,
            R.string.tonypi_color_recognition,
            R.string.tonypi_intelligent_line_inspection,
            R.string.tonypi_head_tracking,
            R.string.tonypi_face_recognition,
            R.string.tonypi_finger_recognition,
            R.string.tonypi_obj_carry,
    };

    /**
     * Replaced in onCreate by the intent extras; getStringExtra returns null for an absent extra,
     * so these can end up null.
     */
    private String _deviceId = "";
    private String _deviceIp = "";
    private LayoutInflater layoutInflater;
    private LinearLayout linearLayout;
    private ImageButton setBtn;
    /**
     * Decides whether the last menu entry, object carrying, is visible; onCreate sets it from the
     * locale before the menu is built.
     */
    private boolean showCarryObject = true;

    private Handler mHandler;
    /**
     * Message code sent by handleRecvMessage and matched in MsgCallBack.
     */
    public static final int MSG_SUPPORT_LAB = 1;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_arm_pi_home_page);
        Intent getIntent = getIntent();
        _deviceId = getIntent.getStringExtra("deviceid");
        _deviceIp = getIntent.getStringExtra("deviceip");
        // The Handler is created on the main thread and binds to its looper, so MsgCallBack
        // changes setBtn on the UI thread whatever thread sends the message.
        mHandler = new Handler(new MsgCallBack());
        setBtn = findViewById(R.id.set_button);

        linearLayout = findViewById(R.id.id_hsll);
        layoutInflater = LayoutInflater.from(this);

        String language;
        // getLocales exists only from API 24; older versions read the single locale field. Both
        // give the primary tag, such as "zh-CN" or "en-US".
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            language = getResources().getConfiguration().getLocales().get(0).toLanguageTag();
        } else {
            language = getResources().getConfiguration().locale.toLanguageTag();
        }
        // Any tag containing "zh", for example "zh-CN" or "zh-TW", hides the carry entry; "en-US"
        // shows it.
        if(!language.contains("zh")){
            showCarryObject = true;
        }else{
            showCarryObject = false;
        }
        // Must come after the locale check, since movicetype reads showCarryObject.
        movicetype();

        // Type 5 with no parameters; the reply arrives later through handleRecvMessage, and the
        // settings button is made visible only after a matching reply.
        postRpc("HaveLABAdjust", 5, null, null, null);
    }

    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // Drops queued MSG_SUPPORT_LAB messages so the callback does not touch views after the
        // activity is destroyed.
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * Inflates one item per picture, sets its image and label, and wires a click listener that
     * opens the feature screen for that index.
     */
    public void movicetype() {
        for (int i = 0; i < movicetypes.length; i++) {
            View view = layoutInflater.inflate(R.layout.item_in_vision_play,linearLayout, false);

            ImageView img = view.findViewById(R.id.horizon_img);
            TextView objText = view.findViewById(R.id.horizon_te);

            img.setImageResource(movicetypes[i]);
            objText.setText(movicetypes_string[i]);
            linearLayout.addView(view);

            img.setTag(i);
            // Only the last index, 7, is hidden. GONE removes image and label from the row's
            // layout, while the view and its listener stay in place.
            if( !showCarryObject){
                if(i == movicetypes.length - 1 ){
                    img.setVisibility(View.GONE);
                    objText.setVisibility(View.GONE);
                }
            }
            // The listener reads the tag rather than the loop variable, so each item opens its own
            // case. Every case passes the same deviceid and deviceip extras to its activity.
            img.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent it = new Intent();
                    int object_id = (int) v.getTag();
                    switch (object_id) {
                        case 0:
                            it.setClass(getBaseContext(), TonyPi_Control_Activity.class);
                            it.putExtra("deviceid", _deviceId);
                            it.putExtra("deviceip", _deviceIp);
                            startActivity(it);
                            break;
                        case 1:
                            it.setClass(getBaseContext(), Tonypi_Automatic_Kick_Activity.class);
                            it.putExtra("deviceid", _deviceId);
                            it.putExtra("deviceip", _deviceIp);
                            startActivity(it);
                            break;
                        case 2:
                            it.setClass(getBaseContext(), TonyPi_Color_Tracking_Activity.class);
                            it.putExtra("deviceid", _deviceId);
                            it.putExtra("deviceip", _deviceIp);
                            startActivity(it);
                            break;
                        case 3:
                            it.setClass(getBaseContext(), Tonypi_Intelligent_Line_Inspection_Activity.class);
                            it.putExtra("deviceid", _deviceId);
                            it.putExtra("deviceip", _deviceIp);
                            startActivity(it);
                            break;
                        case 4:
                            it.setClass(getBaseContext(), Tonypi_Head_Tracking_Activity.class);
                            it.putExtra("deviceid", _deviceId);
                            it.putExtra("deviceip", _deviceIp);
                            startActivity(it);
                            break;
                        case 5:
                            it.setClass(getBaseContext(), Tonypi_Face_Recognition_Activity.class);
                            it.putExtra("deviceid", _deviceId);
                            it.putExtra("deviceip", _deviceIp);
                            startActivity(it);
                            break;
                        case 6:
                            it.setClass(getBaseContext(), Tonypi_Label_Recognition_Activity.class);
                            it.putExtra("deviceid", _deviceId);
                            it.putExtra("deviceip", _deviceIp);
                            startActivity(it);
                            break;
                        case 7:
                            it.setClass(getBaseContext(), Tonypi_Carry_Object_Activity.class);
                            it.putExtra("deviceid", _deviceId);
                            it.putExtra("deviceip", _deviceIp);
                            startActivity(it);
                            break;
                        default:
                            break;
                    }
                }
            });
        }
    }

    private void postRpc(String funcname, int type, int[] intparams, String[] strparams, float[] floatparams){
        String _deviceUrl = "http://" + this._deviceIp;
        String urlStr = _deviceUrl + ":9030/";
        ZyNetHttps.getInstances()
                .newBuilder(urlStr, funcname)
                .tag(this)
                .type(type)
                .params_array(intparams, strparams, floatparams)
                .callBack(new StrResponseHandler() {
                    @Override
                    public void onSuccess(int code, String response) {
                        handleRecvMessage(response);
                    }

                    @Override
                    public void onFailure(int code, String response) { }

                    @Override
                    public void onFinish(int code) { }
                })
                .RPC();
    }

    /**
     * Expects a JSON object whose "result" array holds a boolean first and the function name
     * third, for example {"result":[true, x, "HaveLABAdjust"]}, which posts MSG_SUPPORT_LAB. A
     * missing "result", a false first element or fewer than three elements returns silently.
     */
    private void  handleRecvMessage(String message) {
        JSONObject jsonObject;
        try {
            jsonObject = new JSONObject(message);
            if(!jsonObject.has("result")){
                return;
            }
            JSONArray strArray = jsonObject.getJSONArray("result");
            Boolean result = strArray.getBoolean(0);
            if (result) {
                if(strArray.length()<3){
                    return;
                }
                String str = strArray.getString(2);
                if(str.equals("HaveLABAdjust")){
                    Message msg = new Message();
                    msg.what = MSG_SUPPORT_LAB;
                    mHandler.sendMessage(msg);
                }
            }
        } catch (JSONException e) {
            // Malformed JSON or elements of the wrong type end here, with only a printed stack
            // trace.
            e.printStackTrace();
        }
    }

    /**
     * Same header handling as the button ids shown, plus set_button, which opens the threshold
     * screen with the same device extras as the menu items.
     */
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.left_button:
                finish();
                break;
            case R.id.contact_button:
                ContactDialog.createDialog(getFragmentManager());
                break;
            case R.id.set_button:
                Intent it = new Intent();
                it.setClass(getBaseContext(), Tonypi_Set_Threshold_Activity.class);
                it.putExtra("deviceid", _deviceId);
                it.putExtra("deviceip", _deviceIp);
                startActivity(it);

                break;
            default:
                break;
        }
    }

    /**
     * An inner class, so it can reach setBtn. It returns true for every message, marking each one
     * as handled.
     */
    class MsgCallBack implements Handler.Callback {
        @Override
        public boolean handleMessage(Message msg) {
            if(msg.what == MSG_SUPPORT_LAB){
                setBtn.setVisibility(View.VISIBLE);
            }

            return true;
        }
    }
}
