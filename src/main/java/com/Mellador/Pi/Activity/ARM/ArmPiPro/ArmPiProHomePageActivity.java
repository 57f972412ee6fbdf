/*
 * Builds the robot's home screen as a horizontal row of five image-and-title items and opens one
 * feature screen per item, passing on the device id and IP it was started with. Each item's index
 * is stored as its image's tag and mapped to an activity in a switch, while a separate click
 * handler covers the contact, back and settings buttons.
 */
package com.Mellador.Pi.Activity.ARM.ArmPiPro;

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

public class ArmPiProHomePageActivity extends Activity {
    /**
     * Parallel to movicetypes_string: index i gives item i's image and title, and the same i picks
     * the screen it opens. The loop runs over this array's length, so the title array must be at
     * least as long or building the row throws ArrayIndexOutOfBoundsException.
     */
    private int movicetypes[] = {R.drawable.armpi_pro_1,R.drawable.armpi_pro_2,R.drawable.armpi_pro_3,R.drawable.armpi_pro_4,R.drawable.armpi_pro_5};
    private int movicetypes_string[] = {R.string.armpi_pro_title1,R.string.armpi_pro_title2,R.string.armpi_pro_title3,R.string.armpi_pro_title4,R.string.tag_recognition};
    private LinearLayout linearLayout;
    private LayoutInflater layoutInflater;
    private String _deviceId = "";
    private String _deviceIp = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_arm_pi_home_page);
        setBtn = (ImageButton) (findViewById(R.id.set_button));
        // The settings button is made visible here; in onClick it opens the threshold screen.
        setBtn.setVisibility(View.VISIBLE);
        Intent intent = getIntent();
        // A missing extra leaves null here, and that null is passed on unchanged to every screen
        // opened from this page.
        _deviceId = intent.getStringExtra("deviceid");
        _deviceIp = intent.getStringExtra("deviceip");
        linearLayout = (LinearLayout)findViewById(R.id.id_hsll);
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

    private ImageButton setBtn;

    /**
     * Inflates one item per image without attaching it yet, sets its image and title, then adds
     * it, so items appear in array order.
     */
    public void movicetype() {
        int length = movicetypes.length;
        for (int i = 0; i < length; i++) {
            View view = layoutInflater.inflate(R.layout.item_in_vision_play, linearLayout, false);
            ImageView img = (ImageView) view.findViewById(R.id.horizon_img);
            TextView text = (TextView) view.findViewById(R.id.horizon_te);
            img.setImageResource(movicetypes[i]);
            text.setText(movicetypes_string[i]);
            linearLayout.addView(view);
            // The tag carries the index into the click handler, where it is unboxed to pick the
            // screen; an index with no case opens nothing.
            img.setTag(i);
            img.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int id = (int)v.getTag();
                    Intent intent;
                    switch (id) {
                        case 0:

                            // Every case builds an explicit intent with the same two extras; only
                            // the target class differs.
                            intent = new Intent();
                            intent.setClass(getBaseContext(), ArmPiProControlActivity.class);
                            intent.putExtra("deviceid",_deviceId);
                            intent.putExtra("deviceip",_deviceIp);
                            startActivity(intent);
                            break;

                        case 1:

                            intent = new Intent();
                            intent.setClass(getBaseContext(), ArmPiProLineTrackingActivity.class);
                            intent.putExtra("deviceid",_deviceId);
                            intent.putExtra("deviceip",_deviceIp);
                            startActivity(intent);
                            break;
                        case 2:

                            intent = new Intent();
                            intent.setClass(getBaseContext(), ArmPiProColorTrackingActivity.class);
                            intent.putExtra("deviceid",_deviceId);
                            intent.putExtra("deviceip",_deviceIp);
                            startActivity(intent);
                            break;
                        case 3:

                            intent = new Intent();
                            intent.setClass(getBaseContext(), ArmPiProFaceRecognitionActivity.class);
                            intent.putExtra("deviceid",_deviceId);
                            intent.putExtra("deviceip",_deviceIp);
                            startActivity(intent);
                            break;

                        case 4:

                            intent = new Intent();
                            intent.setClass(getBaseContext(), ArmPiProTagRecognitionActivity.class);
                            intent.putExtra("deviceid",_deviceId);
                            intent.putExtra("deviceip",_deviceIp);
                            startActivity(intent);
                            break;


                    }

                }
            });
        }
    }

    /**
     * Dispatches by button id: contact shows the contact dialog, left finishes this page, and set
     * opens the threshold screen with the same device id and IP.
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.contact_button:
                ContactDialog.createDialog(getFragmentManager());
                break;

            case R.id.left_button:
                finish();
                break;
            case R.id.set_button:
                Intent intent;
                intent = new Intent();
                intent.setClass(getBaseContext(), ArmPiProSetThresholdActivity.class);
                intent.putExtra("deviceid",_deviceId);
                intent.putExtra("deviceip",_deviceIp);
                startActivity(intent);
                break;
        }
    }
}
