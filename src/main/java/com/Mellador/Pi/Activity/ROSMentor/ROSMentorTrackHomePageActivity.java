/*
 * Builds a horizontal strip of five feature tiles for the robot, each an image and a caption, and
 * opens the matching screen when a tile image is tapped. The device id and IP this activity
 * receives in its Intent are passed on unchanged to whichever screen is opened. The settings
 * button is hidden at start-up, and onClick handles the back and contact buttons.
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

public class ROSMentorTrackHomePageActivity extends Activity {
	/**
	 * Tile images. Index i pairs with movicetypes_string[i] and with case i in the click switch,
	 * so the two arrays must keep the same length and order.
	 */
	private int[] movicetypes = { R.drawable.control, R.drawable.lidar_mentorpi_track, R.drawable.object_traking,
			R.drawable.line_follow, R.drawable.gesture };
	private int[] movicetypes_string = { R.string.robot_control, R.string.radar, R.string.object_track,
			R.string.color_line_follow, R.string.gesture_control };

	private LinearLayout linearLayout;
	private LayoutInflater layoutInflater;
	private ImageButton setBtn;
	/**
	 * Overwritten in onCreate by the Intent extras, which are null when the caller did not supply
	 * them.
	 */
	private String _deviceId = "";
	private String _deviceIp = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_arm_pi_home_page);
		//Assume is not support LAB Adjust
		setBtn = findViewById(R.id.set_button);
		// Unlike the SpiderPi home page, no request is sent to check for LAB adjustment, so the
		// button stays hidden for the life of this screen.
		setBtn.setVisibility(View.GONE);

		Intent intent = getIntent();
		_deviceId = intent.getStringExtra("deviceid");
		_deviceIp = intent.getStringExtra("deviceip");

		linearLayout = (LinearLayout) findViewById(R.id.id_hsll);
		layoutInflater = LayoutInflater.from(this);
		// Must run after linearLayout and layoutInflater are assigned, because movicetype() uses
		// both.
		movicetype();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Inflates one tile per entry in movicetypes and appends it to the strip. Each call adds a
	 * full new set, so calling it twice would show duplicate tiles.
	 */
	public void movicetype() {

		for (int i = 0; i < movicetypes.length; i++) {
			// The parent is passed with attachToRoot false so the tile gets the strip's layout
			// params; addView below then attaches it.
			View view = layoutInflater.inflate(R.layout.item_in_vision_play, linearLayout, false);
			ImageView img = (ImageView) view.findViewById(R.id.horizon_img);
			TextView tet = (TextView) view.findViewById(R.id.horizon_te);
			img.setImageResource(movicetypes[i]);
			tet.setText(movicetypes_string[i]);
			linearLayout.addView(view);
			// The tile index is stored as the view's tag because the loop variable i cannot be
			// captured by the anonymous listener.
			img.setTag(i);
			img.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent intent = new Intent();
					// The tag is unboxed back to its index; for example, the third tile carries
					// tag 2 and opens the object-tracking screen.
					switch ((int)v.getTag()) {

					case 0:
						intent.setClass(getBaseContext(), ROSMentorTrackROSControlActivity.class);
						intent.putExtra("deviceid", _deviceId);
						intent.putExtra("deviceip", _deviceIp);
						startActivity(intent);
						break;

					case 1:
						intent.setClass(getBaseContext(), ROSMentorRadarActivity.class);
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
				this.finish();
				break;

			case R.id.contact_button:
				ContactDialog.createDialog(getFragmentManager());
				break;
		}
	}
}
