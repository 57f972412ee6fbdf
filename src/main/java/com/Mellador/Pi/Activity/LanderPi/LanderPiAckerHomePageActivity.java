/*
 * Shows a row of feature tiles for one robot and opens the chosen feature's screen when a tile is
 * tapped. onCreate reads the device id and address from the launching intent, then movicetype
 * builds one tile per entry of two parallel resource arrays. Each tile image stores its position
 * as a tag, and the click handler maps that position to a target activity, passing both device
 * extras along. onClick handles the header buttons.
 */
package com.Mellador.Pi.Activity.LanderPi;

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

public class LanderPiAckerHomePageActivity extends Activity {

    private LayoutInflater layoutInflater;
    private LinearLayout linearLayout;
    private ImageButton setBtn;
    /**
     * Tile images. Index i pairs with index i of movicetypes_string and with case i of the click
     * switch, so all three must keep the same order and the six entries.
     */
    private int[] movicetypes = new int[]{R.drawable.control,R.drawable.rosmentor_radar,
            R.drawable.object_traking,R.drawable.line_follow,R.drawable.gesture,R.drawable.ar};
    private int[] movicetypes_string = new int[]{R.string.robot_control,R.string.radar,
            R.string.object_track, R.string.color_line_follow, R.string.gesture_control,R.string.ar};
    /**
     * Set from the intent in onCreate. getStringExtra returns null when the extra is missing, so
     * these can end up null despite the empty default.
     */
    private String _deviceId = "";
    private String _deviceIp = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_arm_pi_home_page);
        setBtn=(ImageButton) findViewById(R.id.set_button);
        // The settings button stays hidden, so only the contact and back buttons are visible in
        // the header.
        setBtn.setVisibility(View.GONE);

        Intent intent = getIntent();
        _deviceId = intent.getStringExtra("deviceid");
        _deviceIp = intent.getStringExtra("deviceip");

        linearLayout = (LinearLayout) findViewById(R.id.id_hsll);
        layoutInflater = LayoutInflater.from(this);
        // Must run after linearLayout and layoutInflater are assigned, because movicetype uses
        // both.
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

    // Adds one tile per feature; the tile's index selects the activity to open.
    public void movicetype() {
        View view;
        for (int i = 0; i < movicetypes.length; i++) {
            // Passing the parent with attachToRoot false applies the tile's layout params but
            // returns the tile itself, which is added to the row separately below.
            view = layoutInflater.inflate(R.layout.item_in_vision_play, linearLayout, false);
            ImageView img = (ImageView) view.findViewById(R.id.horizon_img);
            TextView te =(TextView) view.findViewById(R.id.horizon_te);
            img.setImageResource(movicetypes[i]);
            te.setText(movicetypes_string[i]);
            linearLayout.addView(view);
            // The loop counter is not effectively final, so the anonymous listener cannot capture
            // it. The boxed index travels on the view tag instead.
            img.setTag(i);
            img.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent mIntent =new Intent();
                    // For example, tapping the third tile reads tag 2 and opens
                    // LanderPiObjectTrackingActivity. An index with no case builds an intent but
                    // starts nothing.
                    int index = (int)v.getTag();
                    switch (index) {
                        case 0:
                            mIntent.setClass(getBaseContext(), LanderPiAckerROS2ControlActivity.class);
                            mIntent.putExtra("deviceid", _deviceId);
                            mIntent.putExtra("deviceip",_deviceIp);
                            startActivity(mIntent);
                            break;
                        case 1:
                            mIntent.setClass(getBaseContext(), LanderPiAckerRadarActivity.class);
                            mIntent.putExtra("deviceid", _deviceId);
                            mIntent.putExtra("deviceip",_deviceIp);
                            startActivity(mIntent);
                            break;
                        case 2:
                            mIntent.setClass(getBaseContext(), LanderPiObjectTrackingActivity.class);
                            mIntent.putExtra("deviceid", _deviceId);
                            mIntent.putExtra("deviceip",_deviceIp);
                            startActivity(mIntent);
                            break;
                        case 3:
                            mIntent.setClass(getBaseContext(), LanderPiDriveActivity.class);
                            mIntent.putExtra("deviceid", _deviceId);
                            mIntent.putExtra("deviceip",_deviceIp);
                            startActivity(mIntent);
                            break;
                        case 4:
                            mIntent.setClass(getBaseContext(), LanderPiGestureControlActivity.class);
                            mIntent.putExtra("deviceid", _deviceId);
                            mIntent.putExtra("deviceip",_deviceIp);
                            startActivity(mIntent);
                            break;
                        case 5:
                            mIntent.setClass(getBaseContext(), LanderPiArActivity.class);
                            mIntent.putExtra("deviceid", _deviceId);
                            mIntent.putExtra("deviceip",_deviceIp);
                            startActivity(mIntent);
                            break;

                    }
                }
            });
        }
    }

    public void onClick(View view) {
        // Chooses the action by the clicked view's id. Any other id is ignored.
        switch (view.getId()) {
            case R.id.contact_button:
                // Opens the contact dialog through the activity's fragment manager.
                ContactDialog.createDialog(getFragmentManager());
                break;
            case R.id.set_button:
                Intent intent = new Intent();
                intent.putExtra("deviceid", _deviceId);
                intent.putExtra("deviceip",_deviceIp);
                startActivity(intent);
                break;
            case R.id.left_button:
                // Closes this screen and returns to whatever launched it.
                this.finish();
                break;
        }
    }

}
