/*
 * Shows a home screen of eight image tiles, each opening a robot feature screen and passing along
 * the device id and IP from the launching intent. onCreate reads those extras, hides the settings
 * button and calls movicetype. movicetype inflates one tile per image and gives each a click
 * listener that maps the tile's index tag to an activity. The top-bar onClick handles back,
 * settings and contact by view id.
 */
package com.Mellador.Pi.Activity.TonyPi.TonyPiV1;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.Mellador.Pi.Activity.TonyPi.TonyPi.LargeMode.Tonypi_Large_model_Activity;
import com.Mellador.Pi.Activity.TonyPi.TonyPi.Tonypi_Control_AI_Activity;
import com.Mellador.Pi.Activity.TonyPi.TonyPi.Tonypi_Face_Recognition_Activity;
import com.Mellador.Pi.Activity.TonyPi.TonyPi.Tonypi_Label_Recognition_Activity;
import com.Mellador.Pi.Activity.TonyPi.TonyPiProV1.TonypiProV1GestureControlActivity;
import com.Mellador.Pi.Activity.TonyPi.TonyPiProV1.TonypiProV1_Automatic_Kick_Activity;
import com.Mellador.Pi.Activity.TonyPi.TonyPiProV1.TonypiProV1_Head_Tracking_Activity;
import com.Mellador.Pi.Activity.TonyPi.TonyPiProV1.TonypiProV1_Intelligent_Line_Inspection_Activity;
import com.Mellador.Pi.Activity.TonyPi.Tonypi_Set_Threshold_Activity;
import com.Mellador.Pi.R;
import com.Mellador.Pi.widget.ContactDialog;

public class TonyPiV2HomePageActivity extends Activity {

    /**
     * Set in onCreate before movicetype, which inflates every tile through it.
     */
    private LayoutInflater layoutInflater;
    /**
     * Container (id_hsll) that receives the tiles in array order.
     */
    private LinearLayout linearLayout;
    /**
     * Hidden in onCreate, so the settings branch of onClick cannot be reached from it while it
     * stays hidden.
     */
    private ImageButton setBtn;
    /**
     * Tile images in display order. Position i, the label at movicetypes_string[i] and switch case
     * i belong to the same tile; for example, index 7 pairs the large_mode image, the large_mode
     * label and the large-model screen.
     */
    private int[] movicetypes = {R.drawable.tonypi_1, R.drawable.tonypi_2,
            R.drawable.tonypi_3, R.drawable.object_traking_new,
            R.drawable.tonypi_5, R.drawable.tonypi_12,
             R.drawable.tonypi_7, R.drawable.large_mode};

    /**
     * Read with the same index as movicetypes, so it must be at least as long or movicetype throws
     * ArrayIndexOutOfBoundsException.
     */
    private int[] movicetypes_string = {R.string.tonypi_control, R.string.tonypi_automatic_kick,
            R.string.color_line_follow,
            R.string.object_track,
            R.string.face_detection, R.string.gesture,
             R.string.tonypi_finger_recognition,
            R.string.large_mode};
    /**
     * Set from the "deviceid" extra. getStringExtra returns null when the extra is missing, which
     * replaces this "" default, and the value is forwarded as-is.
     */
    private String _deviceId = "";
    /**
     * Set from the "deviceip" extra and forwarded unchanged to each child screen; this screen
     * itself never connects to the address.
     */
    private String _deviceIp = "";

    /**
     * Reads the extras first, so both fields are set before any tile can be tapped, then hides the
     * settings button and builds the tiles.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_arm_pi_home_page);

        Intent intent = getIntent();
        _deviceId = intent.getStringExtra("deviceid");
        _deviceIp = intent.getStringExtra("deviceip");

        setBtn = (ImageButton) findViewById(R.id.set_button);
        setBtn.setVisibility(View.GONE);
        linearLayout = (LinearLayout) findViewById(R.id.id_hsll);
        layoutInflater = LayoutInflater.from(this);
        movicetype();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Builds one tile per entry in movicetypes. Each pass inflates item_in_vision_play without
     * attaching it, fills the image and label, adds it to linearLayout and tags the image with i.
     * For example, i = 0 shows tonypi_1 with the tonypi_control label and opens
     * Tonypi_Control_AI_Activity.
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
            // The tag is an Integer that onClick unboxes with (int), so one listener body serves
            // all tiles.
            img.setTag(i);
            // Each listener reads the tapped view's tag instead of capturing i, so the tag alone
            // chooses the target.
            img.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Every case starts an explicit intent carrying both device extras. A tag
                    // outside 0 to 7 matches no case and does nothing.
                    switch ((int) v.getTag()) {
                        case 0: {
                            Intent intent = new Intent();
                            intent.setClass(getBaseContext(),
                                    Tonypi_Control_AI_Activity.class);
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
                                    Tonypi_Large_model_Activity.class);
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

    /**
     * Handles the top-bar buttons by view id. Left finishes this activity, settings opens the
     * threshold screen with both extras, and contact shows ContactDialog through the fragment
     * manager. Any other id does nothing.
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
}
