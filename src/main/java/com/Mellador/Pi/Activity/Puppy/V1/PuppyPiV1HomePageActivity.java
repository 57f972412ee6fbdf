/*
 * Shows a horizontal row of picture-and-caption tiles for one PuppyPi device and opens a screen
 * for the tapped tile. The device id and address it received are passed along to that screen.
 * onCreate stores the two extras, hides the settings button and calls movicetype, which builds one
 * tile per entry of two parallel arrays and tags each picture with its index. Each tile's click
 * listener switches on that tag to pick the target activity, so array order and switch cases must
 * stay in step.
 */
package com.Mellador.Pi.Activity.Puppy.V1;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.Mellador.Pi.Activity.ARM.ArmPiFPV.ArmPi_FPV_Set_Threshold_Activity;
import com.Mellador.Pi.Activity.Puppy.PuppyPi_Face_Detection_Activity;
import com.Mellador.Pi.Activity.Puppy.PuppyPi_Lidar_Activity;
import com.Mellador.Pi.Activity.Puppy.PuppyPi_Show_Mode_Activity;
import com.Mellador.Pi.Activity.Puppy.PuppyPi_Tag_Recognition_Activity;
import com.Mellador.Pi.R;
import com.Mellador.Pi.widget.ContactDialog;

public class PuppyPiV1HomePageActivity extends Activity {

    /**
     * Picture for each tile; index i here, index i in movicetypes_string and case i of the tile
     * click switch all describe the same tile.
     */
    private int[] movicetypes = {R.drawable.puppy_1, R.drawable.puppy_2, R.drawable.puppy_4, R.drawable.puppy_5,
            R.drawable.puppy_7, R.drawable.puppy_8, R.drawable.puppy_9};

    /**
     * Caption ids read with the same index as movicetypes, so this array must never be shorter or
     * movicetype throws ArrayIndexOutOfBoundsException; both hold seven entries.
     */
    private int[] movicetypes_string = {R.string.puppypi_title1, R.string.puppypi_title2, R.string.object_track,
            R.string.puppypi_title5, R.string.puppypi_title7, R.string.color_line_follow, R.string.lidar};

    private LinearLayout linearLayout;
    private LayoutInflater layoutInflater;
    private ImageButton setButton;

    /**
     * Start as empty strings, but onCreate overwrites them with getStringExtra, which yields null
     * for a missing extra; that null is forwarded unchanged to every launched screen.
     */
    private String _deviceId = "";
    private String _deviceIp = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_arm_pi_home_page);

        Intent intent = getIntent();
        _deviceId = intent.getStringExtra("deviceid");
        _deviceIp = intent.getStringExtra("deviceip");

        setButton = (ImageButton) findViewById(R.id.set_button);
        // Hidden here, so the set_button branch in onClick is not reached by a tap unless the
        // button is made visible again.
        setButton.setVisibility(View.GONE);
        linearLayout = (LinearLayout) findViewById(R.id.id_hsll);
        layoutInflater = LayoutInflater.from(this);
        // Must run after linearLayout and layoutInflater are assigned, since movicetype uses both.
        movicetype();
    }

    public void movicetype() {
        for (int i = 0; i < movicetypes.length; i++) {
            // Passing the row as parent with attachToRoot false gives the tile the row's layout
            // params without attaching it; addView below attaches it exactly once.
            View inflate = layoutInflater
                    .inflate(R.layout.item_in_vision_play,
                            linearLayout, false);

            final ImageView horizon_img = (ImageView) inflate.findViewById(R.id.horizon_img);
            TextView horizon_te = (TextView) inflate.findViewById(R.id.horizon_te);
            horizon_img.setImageResource(movicetypes[i]);
            horizon_te.setText(movicetypes_string[i]);
            linearLayout.addView(inflate);
            // The index is boxed into an Integer tag that the listener reads back, so one listener
            // body serves every tile. Example: the third tile gets tag 2, shows puppy_4 with the
            // object_track caption, and opens the color tracking screen.
            horizon_img.setTag(i);
            horizon_img.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A tag outside 0 to 6 matches no case and nothing opens. The intent declared
                    // in case 0 stays in scope for later cases because the switch body is one
                    // block, and each case assigns a fresh Intent before use.
                    switch ((Integer) v.getTag()) {
                        case 0:
                            Intent intent = new Intent();
                            intent.setClass(getBaseContext(), PuppyPiV1_Control_Activity.class);
                            intent.putExtra("deviceid", _deviceId);
                            intent.putExtra("deviceip", _deviceIp);
                            startActivity(intent);
                            break;
                        case 1:
                            intent = new Intent();
                            intent.setClass(getBaseContext(), PuppyPi_Show_Mode_Activity.class);
                            intent.putExtra("deviceid", _deviceId);
                            intent.putExtra("deviceip", _deviceIp);
                            startActivity(intent);
                            break;
                        case 2:
                            intent = new Intent();
                            intent.setClass(getBaseContext(), PuppyPiV1_Color_Tracking_Activity.class);
                            intent.putExtra("deviceid", _deviceId);
                            intent.putExtra("deviceip", _deviceIp);
                            startActivity(intent);
                            break;
                        case 3:
                            intent = new Intent();
                            intent.setClass(getBaseContext(), PuppyPi_Tag_Recognition_Activity.class);
                            intent.putExtra("deviceid", _deviceId);
                            intent.putExtra("deviceip", _deviceIp);
                            startActivity(intent);
                            break;
                        case 4:
                            intent = new Intent();
                            intent.setClass(getBaseContext(), PuppyPi_Face_Detection_Activity.class);
                            intent.putExtra("deviceid", _deviceId);
                            intent.putExtra("deviceip", _deviceIp);
                            startActivity(intent);
                            break;
                        case 5:
                            intent = new Intent();
                            intent.setClass(getBaseContext(), PuppyPiV1_LineTrackingActivity.class);
                            intent.putExtra("deviceid", _deviceId);
                            intent.putExtra("deviceip", _deviceIp);
                            startActivity(intent);
                            break;
                        case 6:
                            intent = new Intent();
                            intent.setClass(getBaseContext(), PuppyPi_Lidar_Activity.class);
                            intent.putExtra("deviceid", _deviceId);
                            intent.putExtra("deviceip", _deviceIp);
                            startActivity(intent);
                            break;
                    }
                }
            });
        }
    }

    /**
     * Dispatches header clicks by view id: left_button closes this screen, set_button opens the
     * threshold screen with the same device extras, and contact_button shows the contact dialog;
     * other ids do nothing.
     */
    public void onClick(View view) {
        int vId = view.getId();
        switch (vId) {
            case R.id.left_button:
                finish();
                break;
            case R.id.set_button:
                Intent intent = new Intent();
                intent.setClass(getBaseContext(), ArmPi_FPV_Set_Threshold_Activity.class);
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
