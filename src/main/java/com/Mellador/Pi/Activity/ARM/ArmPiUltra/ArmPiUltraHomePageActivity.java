/*
 * Builds a horizontal strip of feature tiles and opens the matching feature screen when a tile's
 * image is tapped, forwarding the device id and IP from the launching intent. onCreate reads those
 * extras and looks up the strip and the inflater before it calls movicetype, which needs both.
 * Each tile's position in the two parallel resource arrays becomes its view tag, and one click
 * listener switches on that tag to pick the target activity. onClick handles the title bar: back
 * closes the screen, contact opens a dialog, and settings opens the threshold screen with a camera
 * stream path.
 */
package com.Mellador.Pi.Activity.ARM.ArmPiUltra;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.Mellador.Pi.Activity.SetThresholdArgsActivity;
import com.Mellador.Pi.R;
import com.Mellador.Pi.widget.ContactDialog;

/**
 * Module homepage
 */
public class ArmPiUltraHomePageActivity extends Activity {

    private ImageButton setBtn;

    /**
     * Tile images. Entry i pairs with movicetypes_string[i] and with case i of the click switch in
     * movicetype, so reordering one means reordering all three.
     */
    private int[] movicetypes = new int[]{
            R.drawable.position,
            R.drawable.control,
            R.drawable.object_sort,
            R.drawable.gesture,
            R.drawable.object_traking,
            R.drawable.garbage_classification,
            R.drawable.palletizing,
            R.drawable.deep_sort
    };

    /**
     * Must be at least as long as movicetypes, because the loop indexes both arrays with a bound
     * taken from movicetypes alone.
     */
    private int[] movicetypes_string = new int[]{
            R.string.position,
            R.string.robot_control,
            R.string.object_sorting,
            R.string.gesture,
            R.string.object_track,
            R.string.garbage_classification,
            R.string.color_palletizing,
            R.string.deep_sort
    };

    private LinearLayout linearLayout;

    private LayoutInflater layoutInflater;
    private String _deviceId = "";
    private String _deviceIp = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_arm_pi_home_page);

        setBtn = findViewById(R.id.set_button);
        setBtn.setVisibility(View.VISIBLE);

        Intent it = getIntent();
        _deviceId = it.getStringExtra("deviceid");
        _deviceIp = it.getStringExtra("deviceip");
        linearLayout = findViewById(R.id.id_hsll);
        layoutInflater = LayoutInflater.from(this);
        // Called last because it inflates through layoutInflater into linearLayout, and both are
        // assigned just above.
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
     * Inflates one tile for each entry of movicetypes and fills in its image and label. It adds
     * the tile to the strip and tags the image with its index, so one shared switch can route
     * taps.
     */
    public void movicetype() {
        for (int i = 0; i < movicetypes.length; i++) {
            // Passing the parent gives the tile its layout params. With attachToRoot false, adding
            // the tile is left to the code below, so a tile can be left out.
            View view = layoutInflater.inflate(R.layout.item_in_vision_play, linearLayout, false);   //加载单个view
            ImageView text = view.findViewById(R.id.horizon_img);
            TextView te = view.findViewById(R.id.horizon_te);
            text.setImageResource(movicetypes[i]);
            te.setText(movicetypes_string[i]);

            // For a device id containing "usb_cam", the last tile (index 7, deep sort) is not
            // added, so that screen is not offered. The empty branch means skip.
            if (_deviceId.contains("usb_cam") && i == movicetypes.length - 1) {
            } else {
                linearLayout.addView(view);
            }

            // The listener reads the index back from the tapped view instead of the loop variable.
            // The int is boxed to an Integer, and the cast in the switch unboxes it.
            text.setTag(i);
            text.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent it = new Intent();
                    switch ((int) view.getTag()) {
                        case 0:
                            it.setClass(getBaseContext(), ArmPiUltraPositionActivity.class); //to XXActivity
                            it.putExtra("deviceid", _deviceId);
                            it.putExtra("deviceip", _deviceIp);
                            startActivity(it);
                            break;
                        case 1:
                            // Uppercasing makes the match case-insensitive. An id such as
                            // "armpi_mecanum" opens the mecanum control screen, and any other id
                            // opens the starter one.
                            if (_deviceId.toUpperCase().contains("MECANUM")) {
                                it.setClass(getBaseContext(), ArmPiUltraMecanumControlActivity.class);
                            } else {
                                it.setClass(getBaseContext(), ArmPiUltraStarterControlActivity.class);
                            }
                            it.putExtra("deviceid", _deviceId);
                            it.putExtra("deviceip", _deviceIp);
                            startActivity(it);
                            break;
                        case 2:
                            it.setClass(getBaseContext(), ArmPiUltraObjectSortingActivity.class);
                            it.putExtra("deviceid", _deviceId);
                            it.putExtra("deviceip", _deviceIp);
                            startActivity(it);
                            break;

                        case 3:

                            it.setClass(getBaseContext(), ArmPiUltraGestureActivity.class);
                            it.putExtra("deviceid", _deviceId);
                            it.putExtra("deviceip", _deviceIp);
                            startActivity(it);
                            break;
                        case 4:

                            it.setClass(getBaseContext(), ArmPiUltraObjectTrackActivity.class);
                            it.putExtra("deviceid", _deviceId);
                            it.putExtra("deviceip", _deviceIp);
                            startActivity(it);
                            break;
                        case 5:

                            it.setClass(getBaseContext(), ArmPiUltraGarbageClassificationActivity.class);
                            it.putExtra("deviceid", _deviceId);
                            it.putExtra("deviceip", _deviceIp);
                            startActivity(it);
                            break;
                        case 6:
                            it.setClass(getBaseContext(), ArmPiUltraSmartStackingActivity.class);
                            it.putExtra("deviceid", _deviceId);
                            it.putExtra("deviceip", _deviceIp);
                            startActivity(it);
                            break;
                        case 7:
                            it.setClass(getBaseContext(), ArmPiUltraDeepSortActivity.class);
                            it.putExtra("deviceid", _deviceId);
                            it.putExtra("deviceip", _deviceIp);
                            startActivity(it);
                            break;
                        // Tags only run from 0 to 7 and each has a case, so this branch does
                        // nothing.
                        default:
                            break;
                    }
                }
            });
        }
    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.left_button:
                finish();
                break;

            case R.id.contact_button:
                ContactDialog.createDialog(getFragmentManager());
                break;
            case R.id.set_button:
                Intent it = new Intent();
                it.setClass(getBaseContext(), SetThresholdArgsActivity.class);
                it.putExtra("deviceid", _deviceId);
                it.putExtra("deviceip", _deviceIp);
                // Only the port and path of the stream are passed here. The host travels
                // separately in the deviceip extra.
                it.putExtra("cameraUrl", ":8080/stream?topic=/depth_cam/rgb/image_raw");
                startActivity(it);
                break;
        }
    }
}
