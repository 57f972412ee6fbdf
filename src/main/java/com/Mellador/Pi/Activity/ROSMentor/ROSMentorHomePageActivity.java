/*
 * Shows a home page of five robot features as image tiles inside a LinearLayout. Each tile's index
 * is stored as its tag, and a tap starts the matching ROSMentor activity, passing on this page's
 * device id and IP.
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

public class ROSMentorHomePageActivity extends Activity  {
    /**
     * Parallel to movicetypes_string: index i gives tile i's image and label, and the click switch
     * maps the same index to an activity, so all three must stay in the same order.
     */
    private int[] movicetypes = new int[]{
            R.drawable.control,
            R.drawable.lidar_mentorpi,
            R.drawable.object_traking,
            R.drawable.line_follow,
            R.drawable.gesture
    };
    private int[] movicetypes_string = new int[]{
            R.string.robot_control,
            R.string.radar,
            R.string.object_track,
            R.string.color_line_follow,
            R.string.gesture_control2
    };
    private ImageButton setBtn;

    private String _deviceId = "";
    private String _deviceIp = "";
    private LinearLayout linearLayout;
    private LayoutInflater layoutInflater;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_arm_pi_home_page);
        setBtn = (ImageButton) findViewById(R.id.set_button);
        // The settings button from the shared layout is hidden on this page.
        setBtn.setVisibility(View.GONE);

        Intent intent = getIntent();
        // Forwarded unchanged to every launched activity; either may be null if the caller omitted
        // the extra.
        _deviceId = intent.getStringExtra("deviceid");
        _deviceIp = intent.getStringExtra("deviceip");

        linearLayout  = (LinearLayout) findViewById(R.id.id_hsll);

        layoutInflater = LayoutInflater.from(this);
        movicetype();
    }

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

    /**
     * Builds one tile per array entry in array order, so adding a feature needs an entry in both
     * arrays and a case in the switch.
     */
    public void movicetype() {
        for (int i = 0;i < movicetypes.length;i++){

            // Inflating with attachToRoot false returns the item view itself, which is then added
            // explicitly below.
            View view = layoutInflater.inflate(R.layout.item_in_vision_play, linearLayout, false);
            ImageView imageView = (ImageView) view.findViewById(R.id.horizon_img);
            TextView textView = (TextView) view.findViewById(R.id.horizon_te);
            imageView.setImageResource(movicetypes[i]);
            textView.setText(movicetypes_string[i]);
            linearLayout.addView(view);
            // The tag holds the array index as an Integer; the click handler unboxes it to pick
            // the target activity.
            imageView.setTag(i);
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    // Indices beyond 4 reach default and start nothing; case 3, labelled as line
                    // following, opens ROSMentorDriveActivity.
                    switch((Integer) v.getTag()){
                        case 0:// Control
                            intent.setClass(getBaseContext(), ROSMentorMecanumROSControlActivity.class);
                            intent.putExtra("deviceid", _deviceId);
                            intent.putExtra("deviceip", _deviceIp);
                            ROSMentorHomePageActivity.this.startActivity(intent);
                            break;
                        case 1:
                            intent.setClass(getBaseContext(), ROSMentorRadarActivity.class);
                            intent.putExtra("deviceid", _deviceId);
                            intent.putExtra("deviceip", _deviceIp);
                            ROSMentorHomePageActivity.this.startActivity(intent);
                            break;
                        case 2:
                            intent.setClass(getBaseContext(), ROSMentorObjectTrackingActivity.class);
                            intent.putExtra("deviceid", _deviceId);
                            intent.putExtra("deviceip", _deviceIp);
                            ROSMentorHomePageActivity.this.startActivity(intent);
                            break;
                        case 3:
                            intent.setClass(getBaseContext(), ROSMentorDriveActivity.class);
                            intent.putExtra("deviceid", _deviceId);
                            intent.putExtra("deviceip", _deviceIp);
                            ROSMentorHomePageActivity.this.startActivity(intent);
                            break;
                        case 4:
                            intent.setClass(getBaseContext(), ROSMentorGestureControlActivity.class);
                            intent.putExtra("deviceid", _deviceId);
                            intent.putExtra("deviceip", _deviceIp);
                            ROSMentorHomePageActivity.this.startActivity(intent);
                            break;
                        default:
                            break;
                    }
                }
            });
        }
    }

    /**
     * Handles the back and contact buttons by id; other ids are ignored.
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
            default:
                break;
        }
    }
}
