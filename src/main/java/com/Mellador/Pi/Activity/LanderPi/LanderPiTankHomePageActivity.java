/*
 * Builds a horizontal row of feature tiles for the robot and launches the matching screen when a
 * tile's image is tapped. onCreate hides the settings button, keeps the device id and IP from the
 * launching intent, then calls movicetype. movicetype inflates one item per entry of two parallel
 * resource arrays and stores each tile's index as its image's tag. A shared listener maps that
 * index to an activity class and forwards both device values to it.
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

public class LanderPiTankHomePageActivity extends Activity {

    /**
     * Tile icons, matched by index with movicetypes_string and with the switch cases in
     * movicetype. The loop is bounded by this array's length and reads the labels at the same
     * index, so a shorter label array would throw ArrayIndexOutOfBoundsException.
     */
    private int[] movicetypes = {R.drawable.control, R.drawable.landerpi_track_radar, R.drawable.object_traking, R.drawable.line_follow, R.drawable.gesture, R.drawable.ar};
    private int[] movicetypes_string = {R.string.robot_control, R.string.radar, R.string.object_track, R.string.color_line_follow, R.string.gesture_control, R.string.ar};

    private LinearLayout linearLayout;
    private LayoutInflater layoutInflater;
    private ImageButton setBtn;

    /**
     * Overwritten in onCreate. getStringExtra returns null for an absent extra, and that null is
     * passed unchanged to every screen launched from here.
     */
    private String _deviceId = "", _deviceIp = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_arm_pi_home_page);
        //隐藏设置按钮
        setBtn = (ImageButton) findViewById(R.id.set_button);
        setBtn.setVisibility(View.GONE);
        //获取跳转过来的数据
        Intent intent = this.getIntent();
        _deviceId = intent.getStringExtra("deviceid");
        _deviceIp = intent.getStringExtra("deviceip");
        //加载主视界
        linearLayout = (LinearLayout) findViewById(R.id.id_hsll);
        // Must be set before movicetype runs, because that method inflates every tile with it.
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

    public void movicetype() {
        for (int i = 0; i < movicetypes.length; i++) {
            // Passing the parent with attachToRoot false applies the row's layout params without
            // attaching the item. It is added explicitly after its image and label are filled.
            View view = layoutInflater.inflate(R.layout.item_in_vision_play, linearLayout, false);
            ImageView imageView = (ImageView) view.findViewById(R.id.horizon_img);
            TextView textView = (TextView) view.findViewById(R.id.horizon_te);
            imageView.setImageResource(movicetypes[i]);
            textView.setText(movicetypes_string[i]);
            linearLayout.addView(view);
            // The index is boxed into an Integer tag so one listener can tell tiles apart, and the
            // (int) cast in onClick depends on it. For example, the third tile gets tag 2 and
            // opens object tracking.
            imageView.setTag(i);
            imageView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Intent intent = new Intent();
                    // An index with no case does nothing. A seventh icon added to the arrays would
                    // show a tile that opens no screen.
                    switch ((int) v.getTag()) {
                        case 0: {
                            intent.setClass(getBaseContext(), LanderPiTankROS2ControlActivity.class);
                            intent.putExtra("deviceid", _deviceId);
                            intent.putExtra("deviceip", _deviceIp);
                            startActivity(intent);
                            break;
                        }
                        case 1: {
                            intent.setClass(getBaseContext(), LanderPiRadarActivity.class);
                            intent.putExtra("deviceid", _deviceId);
                            intent.putExtra("deviceip", _deviceIp);
                            startActivity(intent);
                            break;
                        }
                        case 2: {
                            intent.setClass(getBaseContext(), LanderPiObjectTrackingActivity.class);
                            intent.putExtra("deviceid", _deviceId);
                            intent.putExtra("deviceip", _deviceIp);
                            startActivity(intent);
                            break;
                        }
                        case 3: {
                            intent.setClass(getBaseContext(), LanderPiDriveActivity.class);
                            intent.putExtra("deviceid", _deviceId);
                            intent.putExtra("deviceip", _deviceIp);
                            startActivity(intent);
                            break;
                        }
                        case 4: {
                            intent.setClass(getBaseContext(), LanderPiGestureControlActivity.class);
                            intent.putExtra("deviceid", _deviceId);
                            intent.putExtra("deviceip", _deviceIp);
                            startActivity(intent);
                            break;
                        }
                        case 5: {
                            intent.setClass(getBaseContext(), LanderPiArActivity.class);
                            intent.putExtra("deviceid", _deviceId);
                            intent.putExtra("deviceip", _deviceIp);
                            startActivity(intent);
                            break;
                        }
                    }
                }
            });
        }
    }

    /**
     * Dispatches by view id: the left button closes this screen and returns to the previous
     * activity, and the contact button shows the contact dialog through the fragment manager.
     */
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.left_button:
                finish();
                break;
            case R.id.set_button:
                Intent intent = new Intent();
                intent.putExtra("deviceid", _deviceId);
                intent.putExtra("deviceip", _deviceIp);
                startActivity(intent);
                break;
            //联系客户
            case R.id.contact_button:
                ContactDialog.createDialog(getFragmentManager());
                break;
        }
    }

}
