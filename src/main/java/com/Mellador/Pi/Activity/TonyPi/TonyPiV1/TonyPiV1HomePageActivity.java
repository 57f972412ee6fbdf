/*
 * Shows a home screen of eight image tiles for one robot, each opening a feature screen with the
 * device id and IP taken from the launching intent. onCreate reads those two extras and builds the
 * tiles through movicetype, whose click listener maps each tile's index tag to a target activity.
 * It then sends one "HaveLABAdjust" RPC to the device on port 9030. A successful reply goes to
 * handleRecvMessage, which may post MSG_SUPPORT_LAB to mHandler for MsgCallBack. The top-bar
 * onClick handles back, settings and contact by view id, and onDestroy clears pending handler
 * messages.
 */
package com.Mellador.Pi.Activity.TonyPi.TonyPiV1;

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

import com.Mellador.Pi.Activity.TonyPi.TonyPi.TonyPi_Control_Activity;
import com.Mellador.Pi.Activity.TonyPi.TonyPi.Tonypi_Carry_Object_Activity;
import com.Mellador.Pi.Activity.TonyPi.TonyPi.Tonypi_Face_Recognition_Activity;
import com.Mellador.Pi.Activity.TonyPi.TonyPi.Tonypi_Label_Recognition_Activity;
import com.Mellador.Pi.Activity.TonyPi.TonyPiProV1.TonypiProV1GestureControlActivity;
import com.Mellador.Pi.Activity.TonyPi.TonyPiProV1.TonypiProV1_Automatic_Kick_Activity;
import com.Mellador.Pi.Activity.TonyPi.TonyPiProV1.TonypiProV1_Head_Tracking_Activity;
import com.Mellador.Pi.Activity.TonyPi.TonyPiProV1.TonypiProV1_Intelligent_Line_Inspection_Activity;
import com.Mellador.Pi.Activity.TonyPi.Tonypi_Set_Threshold_Activity;
import com.Mellador.Pi.R;
import com.Mellador.Pi.widget.ContactDialog;
import com.deng.netlibrary.netLib.ZyNetHttps;
import com.deng.netlibrary.netLib.response.StrResponseHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TonyPiV1HomePageActivity extends Activity {

    /**
     * Set in onCreate before movicetype runs, since every tile view is inflated through it.
     */
    private LayoutInflater layoutInflater;
    /**
     * Container (id_hsll) that receives every tile in array order.
     */
    private LinearLayout linearLayout;
    /**
     * onCreate hides this button, so the settings branch of onClick cannot be reached from it
     * while it stays hidden.
     */
    private ImageButton setBtn;
    /**
     * Tile images in display order. Index i here, the label at movicetypes_string[i] and case i in
     * the click switch all describe the same tile, so the three must be reordered together.
     */
    private int[] movicetypes = {R.drawable.tonypi_1, R.drawable.tonypi_2,
                                   R.drawable.tonypi_3, R.drawable.object_traking_new,
                                   R.drawable.tonypi_5, R.drawable.tonypi_12,
                                   R.drawable.tonypi_7, R.drawable.tonypi_8};

    /**
     * Read with the same index as movicetypes, whose length bounds the loop, so this array must be
     * at least as long or movicetype throws ArrayIndexOutOfBoundsException.
     */
    private int[] movicetypes_string = {R.string.tonypi_control, R.string.tonypi_automatic_kick,
                                           R.string.color_line_follow,
                                           R.string.object_track,
                                           R.string.face_detection, R.string.gesture,
                                           R.string.tonypi_finger_recognition,
                                           R.string.tonypi_obj_carry};
    /**
     * Filled from the "deviceid" extra and passed unchanged to every screen this activity opens.
     * getStringExtra yields null when the extra is missing, which replaces this empty default.
     */
    private String _deviceId = "";
    /**
     * Filled from the "deviceip" extra and used both for the RPC URL and as an extra for child
     * screens.
     */
    private String _deviceIp = "";
    /**
     * While this is false, movicetype hides the image and label of the last tile (index 7).
     * Nothing shown here sets it to true.
     */
    private boolean showCarryObject = false;
    /**
     * Created in onCreate with MsgCallBack; handleRecvMessage sends to it and onDestroy clears it.
     */
    private Handler mHandler;
    /**
     * Message code posted when the device's reply carries a true status and echoes
     * "HaveLABAdjust".
     */
    public static final int MSG_SUPPORT_LAB = 1;
    /**
     * Order matters here: the extras must be read before postRpc builds its URL from _deviceIp,
     * and mHandler must exist before a reply can reach handleRecvMessage.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_arm_pi_home_page);

        Intent intent = getIntent();
        _deviceId = intent.getStringExtra("deviceid");
        _deviceIp = intent.getStringExtra("deviceip");
        mHandler = new Handler(new MsgCallBack());

        setBtn = (ImageButton) findViewById(R.id.set_button);
        setBtn.setVisibility(View.GONE);
        linearLayout = (LinearLayout) findViewById(R.id.id_hsll);
        layoutInflater = LayoutInflater.from(this);
        movicetype();
        // Calls the method name with RPC type 5 and no int, string or float parameters. The reply
        // arrives later through the callback in postRpc.
        postRpc("HaveLABAdjust", 5, null, null, null);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // Drops queued MSG_SUPPORT_LAB messages so none is handled after the activity is gone.
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * Builds one tile per entry in movicetypes. Each pass inflates item_in_vision_play without
     * attaching it, fills the image and label, adds it to linearLayout and stores i as the image's
     * tag. For example, the pass with i = 3 shows object_traking_new with the object_track label
     * and, when tapped, opens the head-tracking screen.
     */
    public void movicetype() {
        for (int i = 0; i < movicetypes.length; i++) {
            View view = layoutInflater.inflate(
                    R.layout.item_in_vision_play, linearLayout, false);
            ImageView img = (ImageView) view
                    .findViewById(R.id.horizon_img);
            TextView te = (TextView) view
                    .findViewById(R.id.horizon_te);
            img.setImageResource(movicetypes[i]);
            te.setText(movicetypes_string[i]);
            linearLayout.addView(view);
            // The tag is an Integer, and onClick unboxes it with (int) to pick the case, so one
            // listener body serves every tile.
            img.setTag(i);
            // Only the last index is affected, and only its image and text are hidden; the
            // inflated row itself is still added to the layout.
            if(!showCarryObject && i == (movicetypes.length - 1)) {
                 img.setVisibility(View.GONE);
                 te.setVisibility(View.GONE);
            }
            // Each tile gets its own listener, but the listener reads the tapped view's tag rather
            // than capturing i, so the tag alone decides the target.
            img.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Every case builds an explicit intent with the same two extras. A tag outside
                    // 0 to 7 matches no case and does nothing.
                    switch ((int) v.getTag()) {
                        case 0: {
                            Intent intent = new Intent();
                            intent.setClass(getBaseContext(),
                                    TonyPi_Control_Activity.class);
                            intent.putExtra("deviceid", _deviceId);
                            intent.putExtra("deviceip", _deviceIp);
                            startActivity(intent);
                        }
                            break;
                        case 1: {
                            Intent intent = new Intent();
                            intent.setClass(getBaseContext(),
                                    TonypiProV1_Automatic_Kick_Activity.class);
                            intent.putExtra("deviceid", _deviceId);
                            intent.putExtra("deviceip", _deviceIp);
                            startActivity(intent);
                        }
                            break;
                        case 2: {
                            Intent intent = new Intent();
                            intent.setClass(getBaseContext(),
                                    TonypiProV1_Intelligent_Line_Inspection_Activity.class);
                            intent.putExtra("deviceid", _deviceId);
                            intent.putExtra("deviceip", _deviceIp);
                            startActivity(intent);
                        }
                            break;
                        case 3: {
                            Intent intent = new Intent();
                            intent.setClass(getBaseContext(),
                                    TonypiProV1_Head_Tracking_Activity.class);
                            intent.putExtra("deviceid", _deviceId);
                            intent.putExtra("deviceip", _deviceIp);
                            startActivity(intent);
                        }
                            break;
                        case 4:{
                            Intent intent = new Intent();
                            intent.setClass(getBaseContext(),
                                    Tonypi_Face_Recognition_Activity.class);
                            intent.putExtra("deviceid", _deviceId);
                            intent.putExtra("deviceip", _deviceIp);
                            startActivity(intent);
                        }
                            break;
                        case 5:{
                            Intent intent = new Intent();
                            intent.setClass(getBaseContext(),
                                    TonypiProV1GestureControlActivity.class);
                            intent.putExtra("deviceid", _deviceId);
                            intent.putExtra("deviceip", _deviceIp);
                            startActivity(intent);
                        }
                        break;
                        case 6: {
                            Intent intent = new Intent();
                            intent.setClass(getBaseContext(),
                                    Tonypi_Label_Recognition_Activity.class);
                            intent.putExtra("deviceid", _deviceId);
                            intent.putExtra("deviceip", _deviceIp);
                            startActivity(intent);
                        }
                        break;
                        case 7: {
                            Intent intent = new Intent();
                            intent.setClass(getBaseContext(),
                                    Tonypi_Carry_Object_Activity.class);
                            intent.putExtra("deviceid", _deviceId);
                            intent.putExtra("deviceip", _deviceIp);
                            startActivity(intent);
                        }
                        break;
                    }
                }
            });
        }
    }
    private void postRpc(final String method, int rpctype, int[] args, String[] args_str, float[] args_float) {
        String ipstr = "http://" + _deviceIp;
        String url = ipstr + ":9030/";
        ZyNetHttps.getInstances().newBuilder(url ,method).tag(this).type(rpctype).params_array(args, args_str, args_float).
                callBack(new StrResponseHandler() {
                    @Override
                    public void onSuccess(int requestId, String string) {
                        handleRecvMessage(string);
                    }

                    @Override
                    public void onFailure(int requestId, String string) {
                    }

                    @Override
                    public void onFinish(int requestId) {
                    }
                }).RPC();
    }

    /**
     * Acts only on a reply shaped like {"result":[true, ..., "HaveLABAdjust"]}. It needs the
     * "result" key, a true first element and at least three elements whose third equals
     * "HaveLABAdjust". For example, [true, 0, "HaveLABAdjust"] posts MSG_SUPPORT_LAB, while
     * [false] or [true, 0] return without posting.
     */
    private void handleRecvMessage(String string)
    {
        JSONObject json = null;
        try {
            json = new JSONObject(string);
            if (!json.has("result"))
                return;
            JSONArray jsonArray = json.getJSONArray("result");
            // getBoolean throws JSONException when the array is empty or its first element is not
            // a boolean, and that exception lands in the catch below.
            if(Boolean.valueOf(jsonArray.getBoolean(0)))
            {
                if(jsonArray.length() < 3)
                {
                    return;
                }
                String result = jsonArray.getString(2);
                if(result.equals("HaveLABAdjust"))
                {
                    Message msg = new Message();
                    msg.what = MSG_SUPPORT_LAB;
                    mHandler.sendMessage(msg);
                }
            }
        } catch (JSONException e) {
            // A malformed reply is only printed; no message is posted.
            e.printStackTrace();
        }
    }
    /**
     * Handles the top-bar buttons by view id. Left closes this activity, settings opens the
     * threshold screen with both device extras, and contact shows ContactDialog through the
     * fragment manager. Any other id does nothing.
     */
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.left_button:
                finish();
                break;
            case R.id.set_button:{
                Intent intent = new Intent();
                intent.setClass(getBaseContext(),
                        Tonypi_Set_Threshold_Activity.class);
                intent.putExtra("deviceid", _deviceId);
                intent.putExtra("deviceip", _deviceIp);
                startActivity(intent);
            }
            break;
            case R.id.contact_button:
                ContactDialog.createDialog(getFragmentManager());
                break;
        }
    }

    /**
     * Receives the messages sent to mHandler and returns true for each one, marking it handled
     * without taking any other action.
     */
    class MsgCallBack implements Handler.Callback {

        @Override
        public boolean handleMessage(Message msg) {
            return true;
        }
    }
}
