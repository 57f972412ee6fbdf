/*
 * Shows a horizontal row of picture-and-caption tiles for one ROSMentor device and opens the
 * screen chosen by the tapped tile. onCreate hides the settings button, stores the deviceid and
 * deviceip extras, and calls movicetype to add one tile per entry of two parallel arrays, tagging
 * each picture with its index. Tapping a tile switches on that tag to start the matching activity
 * with the same two extras, so array order and switch cases must agree.
 */
package com.Mellador.Pi.Activity.ROSMentor;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.Mellador.Pi.R;
import com.Mellador.Pi.widget.ContactDialog;

public class ROSMentorAckerHomePageActivity extends Activity {

    private LinearLayout linearLayout;
    private LayoutInflater layoutInflater;

    private ImageButton setBtn;

    /**
     * Tile pictures; entry i pairs with movicetypes_string[i] and with case i of the click switch.
     * Both arrays hold five entries, and the string array must never be shorter or movicetype
     * indexes past its end.
     */
    private int[] movicetypes = {R.drawable.control,
            R.drawable.lidar_mentorpi_acker,
            R.drawable.object_traking,
            R.drawable.line_follow,
            R.drawable.gesture};

    private int[] movicetypes_string = {R.string.robot_control,
            R.string.radar,
            R.string.object_track,
            R.string.color_line_follow,
            R.string.gesture_control};

    /**
     * Replaced in onCreate by getStringExtra, which gives null for a missing extra; that null is
     * passed on as is to each launched screen.
     */
    private String _deviceId = "";
    private String _deviceIp = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_arm_pi_home_page);

        setBtn = (ImageButton) findViewById(R.id.set_button);
        setBtn.setVisibility(View.GONE);

        Intent intent = getIntent();
        _deviceId = intent.getStringExtra("deviceid");
        _deviceIp = intent.getStringExtra("deviceip");

        linearLayout = (LinearLayout) findViewById(R.id.id_hsll);
        layoutInflater = LayoutInflater.from(this);
        movicetype();
    }

    /**
     * onResume, onPause and onDestroy only delegate to the superclass and add no behavior of their
     * own.
     */
    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    public void movicetype() {
        for (int i = 0; i < movicetypes.length; i++) {
            // Inflating against the row with attachToRoot false supplies the row's layout params
            // without attaching; addView below attaches the tile once.
            View inflate = layoutInflater
                    .inflate(R.layout.item_in_vision_play,
                            linearLayout, false);

            ImageView horizon_img = (ImageView) inflate.findViewById(R.id.horizon_img);
            TextView horizon_te = (TextView) inflate.findViewById(R.id.horizon_te);
            horizon_img.setImageResource(movicetypes[i]);
            horizon_te.setText(movicetypes_string[i]);
            linearLayout.addView(inflate);
            // Example: the fourth tile receives tag 3, shows line_follow with the
            // color_line_follow caption, and opens ROSMentorDriveActivity.
            horizon_img.setTag(i);
            horizon_img.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A new Intent is built on every tap before the switch, so a tag outside 0 to
                    // 4 creates one that is never started.
                    Intent intent = new Intent();
                    switch ((Integer) v.getTag()) {
                        case 0:
                            intent.setClass(getBaseContext(), ROSMentorAckerROSControlActivity.class);
                            intent.putExtra("deviceid", _deviceId);
                            intent.putExtra("deviceip", _deviceIp);
                            startActivity(intent);
                            break;
                        case 1:
                            intent.setClass(getBaseContext(), ROSMentorAckerRadarActivity.class);
                            intent.putExtra("deviceid", _deviceId);
                            intent.putExtra("deviceip", _deviceIp);
                            startActivity(intent);
                            break;
                        case 2:
                            intent.setClass(getBaseContext(), ROSMentorObjectTrackingActivity.class);
                            intent.putExtra("deviceid", _deviceId);
                            intent.putExtra("deviceip", _deviceIp);
                            startActivity(intent);
                            break;
                        case 3:
                            intent.setClass(getBaseContext(), ROSMentorDriveActivity.class);
                            intent.putExtra("deviceid", _deviceId);
                            intent.putExtra("deviceip", _deviceIp);
                            startActivity(intent);
                            break;
                        case 4:
                            intent.setClass(getBaseContext(), ROSMentorGestureControlActivity.class);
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
     * Handles header clicks by view id: left_button finishes this screen and contact_button opens
     * the contact dialog through the fragment manager; set_button has no case here, and any other
     * id is ignored.
     */
    public void onClick(View v) {
        int vId = v.getId();
        switch (vId) {
            case R.id.left_button:
                finish();
                break;
            case R.id.contact_button:
                ContactDialog.createDialog(getFragmentManager());
                break;
        }
    }

}
