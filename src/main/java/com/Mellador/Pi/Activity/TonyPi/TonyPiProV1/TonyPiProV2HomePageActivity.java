/*
 * Shows a horizontal strip of eleven function tiles for the robot. Tapping a tile opens the
 * matching screen and passes on the device id and IP from the launching intent. onCreate reads
 * those extras, creates the Handler and finds the views, then calls movicetype. movicetype
 * inflates one item per entry of the two parallel resource arrays and tags each image with its
 * index. A shared click listener switches on that tag to choose the target activity. onClick
 * handles the contact, back and settings buttons by view id, and onDestroy drops any queued
 * handler messages.
 */
package com.Mellador.Pi.Activity.TonyPi.TonyPiProV1;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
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

import com.Mellador.Pi.Activity.TonyPi.TonyPi.LargeMode.Tonypi_Large_model_Activity;
import com.Mellador.Pi.Activity.TonyPi.TonyPi.Tonypi_Control_AI_Activity;
import com.Mellador.Pi.Activity.TonyPi.TonyPiPro.TonypiPro_Carry_Object_Activity;
import com.Mellador.Pi.Activity.TonyPi.TonyPiPro.TonypiPro_Face_Recognition_Activity;
import com.Mellador.Pi.Activity.TonyPi.TonyPiPro.TonypiPro_Hurdle_Activity;
import com.Mellador.Pi.Activity.TonyPi.TonyPiPro.TonypiPro_Label_Recognition_Activity;
import com.Mellador.Pi.Activity.TonyPi.TonyPiPro.TonypiPro_Up_Down_Activity;
import com.Mellador.Pi.Activity.TonyPi.Tonypi_Set_Threshold_Activity;
import com.Mellador.Pi.R;
import com.Mellador.Pi.widget.ContactDialog;

public class TonyPiProV2HomePageActivity extends Activity {
    private LinearLayout linearLayout;
    private ImageButton setBtn;
    /**
     * Drawable for each tile, in display order. Index i here, index i in movicetypes_string and
     * case i in the click switch all mean the same function, so the three must be reordered
     * together. Both arrays hold eleven entries. movicetype loops over this one, so a shorter
     * string array would throw ArrayIndexOutOfBoundsException.
     */
    private int[] movicetypes = {R.drawable.tonypi_1, R.drawable.tonypi_2, R.drawable.tonypi_3, R.drawable.object_traking_new, R.drawable.tonypi_5, R.drawable.tonypi_12, R.drawable.tonypi_7, R.drawable.tonypi_8, R.drawable.tonypi_9, R.drawable.tonypi_10, R.drawable.large_mode};
    private int[] movicetypes_string = {R.string.tonypi_control, R.string.tonypi_automatic_kick, R.string.color_line_follow, R.string.object_track, R.string.face_detection, R.string.gesture, R.string.tonypi_finger_recognition, R.string.tonypi_obj_carry, R.string.hurdle, R.string.up_down_steps, R.string.large_mode};
    private String _deviceId = "";
    private String _deviceIp = "";
    private LayoutInflater layoutInflater;
    /**
     * Message code that MsgCallBack answers by making the settings button visible.
     */
    public static final int MSG_SUPPORT_LAB = 1;
    private Handler mHandler;
    /**
     * Stays false in the code shown, so movicetype hides the carry-object tile at index 7.
     */
    private boolean showCarryObject = false;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_arm_pi_home_page);
        Intent intent = this.getIntent();
        // Either extra may be null if the caller did not supply it; both are forwarded unchanged
        // to every screen opened from here.
        this._deviceId = intent.getStringExtra("deviceid");
        this._deviceIp = intent.getStringExtra("deviceip");
        // Created on the main thread with no explicit Looper, so MsgCallBack runs on the UI thread
        // and may change views.
        this.mHandler = new Handler(this.new MsgCallBack());
        this.setBtn = this.findViewById(R.id.set_button);
        this.setBtn.setVisibility(View.VISIBLE);
        this.linearLayout = this.findViewById(R.id.id_hsll);
        this.layoutInflater = LayoutInflater.from(this);
        Configuration configuration = this.getResources().getConfiguration();
        String locale = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                ? configuration.getLocales().get(0).toLanguageTag()
                : configuration.locale.toLanguageTag();
        // Must run after linearLayout and layoutInflater are assigned above, because it uses both.
        this.movicetype();
    }

    protected void onResume() {
        super.onResume();
    }

    protected void onDestroy() {
        // Drops queued messages so MsgCallBack cannot touch setBtn after the activity is
        // destroyed.
        this.mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    public void movicetype() {
        for (int i = 0; i < this.movicetypes.length; ++i) {
            // With attachToRoot false, the item view itself is returned, so it can be filled in
            // before addView. With true, the parent layout would be returned instead.
            View inflate = this.layoutInflater.inflate(R.layout.item_in_vision_play, this.linearLayout, false);
            ImageView img1 = (ImageView) inflate.findViewById(R.id.horizon_img);
            TextView te1 = (TextView) inflate.findViewById(R.id.horizon_te);
            img1.setImageResource(this.movicetypes[i]);
            te1.setText(this.movicetypes_string[i]);
            this.linearLayout.addView(inflate);
            // The boxed index lets the single listener shape tell which tile was tapped. For
            // example, the sixth tile gets tag 5 and opens the gesture screen.
            img1.setTag(Integer.valueOf(i));

            // The tile is still added so that the indices of later tiles stay aligned; only its
            // image and label become GONE. A GONE view receives no taps, so case 7 cannot be
            // reached while the flag is false.
            if (!showCarryObject && i == 7) {//隐藏指定按钮
                img1.setVisibility(View.GONE);
                te1.setVisibility(View.GONE);
            }

            img1.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    // Each case builds an explicit intent for one screen and copies deviceid and
                    // deviceip into it. Case numbers must match the tile order in movicetypes; a
                    // tag outside 0 to 10 does nothing.
                    switch(((Integer) view.getTag()).intValue()) {
                        case 0:
                            Intent intent = new Intent();
                            intent.setClass(getBaseContext(), Tonypi_Control_AI_Activity.class);
                            intent.putExtra("deviceid", _deviceId);
                            intent.putExtra("deviceip", _deviceIp);
                            startActivity(intent);
                            break;
                        case 1:
                            Intent intent1 = new Intent();
                            intent1.setClass(getBaseContext(), TonypiProV1_Automatic_Kick_Activity.class);
                            intent1.putExtra("deviceid", _deviceId);
                            intent1.putExtra("deviceip", _deviceIp);
                            startActivity(intent1);
                            break;
                        case 2:
                            Intent intent2 = new Intent();
                            intent2.setClass(getBaseContext(), TonypiProV1_Intelligent_Line_Inspection_Activity.class);
                            intent2.putExtra("deviceid", _deviceId);
                            intent2.putExtra("deviceip", _deviceIp);
                            startActivity(intent2);
                            break;
                        case 3:
                            Intent intent3 = new Intent();
                            intent3.setClass(getBaseContext(), TonypiProV1_Head_Tracking_Activity.class);
                            intent3.putExtra("deviceid", _deviceId);
                            intent3.putExtra("deviceip", _deviceIp);
                            startActivity(intent3);
                            break;
                        case 4:
                            Intent intent4 = new Intent();
                            intent4.setClass(getBaseContext(), TonypiPro_Face_Recognition_Activity.class);
                            intent4.putExtra("deviceid", _deviceId);
                            intent4.putExtra("deviceip", _deviceIp);
                            startActivity(intent4);
                            break;
                        case 5:
                            Intent intent5 = new Intent();
                            intent5.setClass(getBaseContext(), TonypiProV1GestureControlActivity.class);
                            intent5.putExtra("deviceid", _deviceId);
                            intent5.putExtra("deviceip", _deviceIp);
                            startActivity(intent5);
                            break;
                        case 6:
                            Intent intent6 = new Intent();
                            intent6.setClass(getBaseContext(), TonypiPro_Label_Recognition_Activity.class);
                            intent6.putExtra("deviceid", _deviceId);
                            intent6.putExtra("deviceip", _deviceIp);
                            startActivity(intent6);
                            break;
                        case 7:
                            Intent intent7 = new Intent();
                            intent7.setClass(getBaseContext(), TonypiPro_Carry_Object_Activity.class);
                            intent7.putExtra("deviceid", _deviceId);
                            intent7.putExtra("deviceip", _deviceIp);
                            startActivity(intent7);
                            break;
                        case 8:
                            Intent intent8 = new Intent();
                            intent8.setClass(getBaseContext(), TonypiPro_Hurdle_Activity.class);
                            intent8.putExtra("deviceid", _deviceId);
                            intent8.putExtra("deviceip", _deviceIp);
                            startActivity(intent8);
                            break;
                        case 9:
                            Intent intent9 = new Intent();
                            intent9.setClass(getBaseContext(), TonypiPro_Up_Down_Activity.class);
                            intent9.putExtra("deviceid", _deviceId);
                            intent9.putExtra("deviceip", _deviceIp);
                            startActivity(intent9);
                            break;
                        case 10:
                            Intent intent10 = new Intent();
                            intent10.setClass(getBaseContext(), Tonypi_Large_model_Activity.class);
                            intent10.putExtra("deviceid", _deviceId);
                            intent10.putExtra("deviceip", _deviceIp);
                            startActivity(intent10);
                    }

                }
            });
        }

    }

    /**
     * Dispatches by view id; ids not listed are ignored. The settings screen gets the same
     * deviceid and deviceip extras as the tile screens.
     */
    public void onClick(View v) {
        switch(v.getId()) {
            case R.id.contact_button:
                ContactDialog.createDialog(this.getFragmentManager());
                break;
            case R.id.left_button:
                this.finish();
                break;
            case R.id.set_button:
                Intent it = new Intent();
                it.setClass(this.getBaseContext(), Tonypi_Set_Threshold_Activity.class);
                it.putExtra("deviceid", this._deviceId);
                it.putExtra("deviceip", this._deviceIp);
                this.startActivity(it);
        }

    }

    /**
     * MSG_SUPPORT_LAB has no break and falls into default. Every message, known or not, returns
     * true to mark it handled.
     */
    class MsgCallBack implements Handler.Callback {
        public boolean handleMessage(Message msg) {
            switch(msg.what) {
                case MSG_SUPPORT_LAB:
                    setBtn.setVisibility(View.VISIBLE);
                default:
                    return true;
            }
        }
    }
}
