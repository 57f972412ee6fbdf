/*
 * Shows a horizontal menu of eight PuppyPi features and opens the chosen feature screen, passing
 * on the device id and IP this screen was started with. onCreate reads the two Intent extras,
 * shows the settings button and calls movicetype. movicetype inflates one item per entry of two
 * parallel arrays and tags each image with its index. When an image is tapped, its tag picks the
 * switch case and so the target activity. onClick handles the title-bar buttons by view id.
 */
package com.Mellador.Pi.Activity.Puppy;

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
import com.Mellador.Pi.R;
import com.Mellador.Pi.widget.ContactDialog;

public class PuppyPiHomePageActivity extends Activity {
    /**
     * Image resources for the menu items. Index i here, index i in movicetypes_string and case i
     * in the click switch must all describe the same feature, so the three have to change
     * together.
     */
    private int[] movicetypes = {R.drawable.puppy_1, R.drawable.puppy_2, R.drawable.puppy_3,
            R.drawable.puppy_4, R.drawable.puppy_5, R.drawable.puppy_7, R.drawable.puppy_8, R.drawable.puppy_9};

    /**
     * Title strings, read with the same index as movicetypes. The loop runs to movicetypes.length,
     * so this array must hold at least as many entries; both hold eight now.
     */
    private int[] movicetypes_string = {R.string.puppypi_title1, R.string.puppypi_title2, R.string.puppypi_title3,
            R.string.object_track, R.string.puppypi_title5, R.string.puppypi_title7, R.string.puppypi_title8, R.string.lidar};
    private LayoutInflater layoutInflater;
    private LinearLayout linearLayout;
    private ImageButton setButton;
    private String _deviceId = "";
    private String _deviceIp = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The reused layout must contain set_button and id_hsll, because the lookups below
        // dereference both results without a null check.
        setContentView(R.layout.activity_arm_pi_home_page);

        Intent intent = getIntent();
        // getStringExtra returns null when the extra is absent, replacing the empty-string
        // default. That value is then passed on unchanged to every screen launched from here.
        _deviceId = intent.getStringExtra("deviceid");
        _deviceIp = intent.getStringExtra("deviceip");
        setButton = (ImageButton) findViewById(R.id.set_button);
        setButton.setVisibility(View.VISIBLE);
        linearLayout = (LinearLayout) findViewById(R.id.id_hsll);
        layoutInflater = LayoutInflater.from(this);
        movicetype();
    }

    public void movicetype() {
        for (int i = 0; i < movicetypes.length; i++) {
            // Passing the parent with attachToRoot false gives the item the parent's layout params
            // without attaching it, so the addView below adds it exactly once.
            View view = layoutInflater.inflate(R.layout.item_in_vision_play, linearLayout, false);
            ImageView imageView = (ImageView) view.findViewById(R.id.horizon_img);
            TextView textView = (TextView) view.findViewById(R.id.horizon_te);
            imageView.setImageResource(movicetypes[i]);
            textView.setText(movicetypes_string[i]);
            linearLayout.addView(view);
            // Storing the index as the tag lets one listener shape serve every item. For example,
            // tapping the fourth image reads tag 3 and opens the color tracking screen.
            imageView.setTag(i);
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    switch ((int) v.getTag()) {
                        case 0:
                            intent.setClass(getBaseContext(), PuppyPi_Control_Activity.class);
                            // Every case passes on both extras under the same keys this activity
                            // read, so each target screen can read "deviceid" and "deviceip" the
                            // same way.
                            intent.putExtra("deviceid", _deviceId);
                            intent.putExtra("deviceip", _deviceIp);
                            startActivity(intent);
                            break;
                        case 1:
                            intent.setClass(getBaseContext(), PuppyPi_Show_Mode_Activity.class);
                            intent.putExtra("deviceid", _deviceId);
                            intent.putExtra("deviceip", _deviceIp);
                            startActivity(intent);
                            break;
                        case 2:
                            intent.setClass(getBaseContext(), PuppyPi_Color_Recognition_Activity.class);
                            intent.putExtra("deviceid", _deviceId);
                            intent.putExtra("deviceip", _deviceIp);
                            startActivity(intent);
                            break;
                        case 3:
                            intent.setClass(getBaseContext(), PuppyPi_Color_Tracking_Activity.class);
                            intent.putExtra("deviceid", _deviceId);
                            intent.putExtra("deviceip", _deviceIp);
                            startActivity(intent);
                            break;
                        case 4:
                            intent.setClass(getBaseContext(), PuppyPi_Tag_Recognition_Activity.class);
                            intent.putExtra("deviceid", _deviceId);
                            intent.putExtra("deviceip", _deviceIp);
                            startActivity(intent);
                            break;
                        case 5:
                            intent.setClass(getBaseContext(), PuppyPi_Face_Detection_Activity.class);
                            intent.putExtra("deviceid", _deviceId);
                            intent.putExtra("deviceip", _deviceIp);
                            startActivity(intent);
                            break;
                        case 6:
                            intent.setClass(getBaseContext(), PuppyPi_LineTrackingActivity.class);
                            intent.putExtra("deviceid", _deviceId);
                            intent.putExtra("deviceip", _deviceIp);
                            startActivity(intent);
                            break;
                        case 7:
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
     * Dispatches title-bar clicks by view id. Back finishes this screen, contact shows the dialog
     * through the fragment manager, and settings opens the threshold screen.
     */
    public void onClick(View view) {
        int vId = view.getId();
        if (vId == R.id.left_button) {
            finish();
        } else if (vId == R.id.contact_button) {
            //联系我们对话框
            ContactDialog.createDialog(getFragmentManager());
        } else if (vId == R.id.set_button) {
            // 设置
            Intent intent = new Intent();
            // The settings target lives in the ArmPi FPV package but receives the same two extras
            // as the feature screens.
            intent.setClass(getBaseContext(), ArmPi_FPV_Set_Threshold_Activity.class);
            intent.putExtra("deviceid", _deviceId);
            intent.putExtra("deviceip", _deviceIp);
            startActivity(intent);
        }
    }

}
