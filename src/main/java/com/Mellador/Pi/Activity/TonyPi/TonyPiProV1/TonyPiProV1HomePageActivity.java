/*
 * Builds a horizontal row of feature tiles, each an image and a label taken from two parallel
 * resource arrays, and opens the matching feature screen when a tile's image is tapped. The device
 * id and IP read from the launching intent are passed unchanged to every screen it opens,
 * including the threshold settings screen behind the set button. A Handler on the main thread can
 * show the set button when it gets MSG_SUPPORT_LAB, and its pending messages are cleared in
 * onDestroy. Header buttons are dispatched by view id in onClick.
 */
package com.Mellador.Pi.Activity.TonyPi.TonyPiProV1;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.Mellador.Pi.Activity.TonyPi.TonyPiPro.TonyPiPro_Control_Activity;
import com.Mellador.Pi.Activity.TonyPi.TonyPiPro.TonypiPro_Carry_Object_Activity;
import com.Mellador.Pi.Activity.TonyPi.TonyPiPro.TonypiPro_Face_Recognition_Activity;
import com.Mellador.Pi.Activity.TonyPi.TonyPiPro.TonypiPro_Hurdle_Activity;
import com.Mellador.Pi.Activity.TonyPi.TonyPiPro.TonypiPro_Label_Recognition_Activity;
import com.Mellador.Pi.Activity.TonyPi.TonyPiPro.TonypiPro_Up_Down_Activity;
import com.Mellador.Pi.Activity.TonyPi.Tonypi_Set_Threshold_Activity;
import com.Mellador.Pi.R;
import com.Mellador.Pi.widget.ContactDialog;

public class TonyPiProV1HomePageActivity extends Activity {
	private ImageButton setBtn;
	
	/**
	 * Index i of this array, index i of movicetypes_string and the tag i switched on in the click
	 * listener all describe the same tile. The loop runs over this array's length, so the label
	 * array must have at least as many entries or the loop throws ArrayIndexOutOfBoundsException.
	 */
	private int[] movicetypes = {R.drawable.tonypi_1,R.drawable.tonypi_2,R.drawable.tonypi_3,R.drawable.object_traking_new,
			R.drawable.tonypi_5,R.drawable.tonypi_12,R.drawable.tonypi_7,R.drawable.tonypi_8,R.drawable.tonypi_9,R.drawable.tonypi_10};
	private LinearLayout linearLayout;
	private int[] movicetypes_string = {R.string.tonypi_control,R.string.tonypi_automatic_kick,R.string.color_line_follow,R.string.object_track,
			R.string.face_detection,R.string.gesture,R.string.tonypi_finger_recognition,R.string.tonypi_obj_carry,R.string.hurdle,R.string.up_down_steps};
	private LayoutInflater layoutInflater;

	private String _deviceId = "";
    private String _deviceIp = "";
    private Handler mHandler;
    public static final int MSG_SUPPORT_LAB = 1;
    /**
     * While false, the tile at index 7 is hidden when the tiles are built.
     */
    private boolean showCarryObject = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_arm_pi_home_page);

		Intent intent = getIntent();
        // getStringExtra returns null when the extra is absent, replacing the empty defaults, and
        // that null is then forwarded to every screen opened.
        _deviceId = intent.getStringExtra("deviceid");
        _deviceIp = intent.getStringExtra("deviceip");
        // Created on the UI thread, so the callback runs there and may change views directly.
        mHandler = new Handler(new MsgCallBack());

		setBtn = (ImageButton) findViewById(R.id.set_button);
		setBtn.setVisibility(View.VISIBLE);

		linearLayout = (LinearLayout) findViewById(R.id.id_hsll);
		layoutInflater = LayoutInflater.from(this);

		// getLocales exists only from API level N; older versions read the single locale field
		// instead.
		String lab = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
		? getResources().getConfiguration().getLocales().get(0)
		: getResources().getConfiguration().locale).toLanguageTag();

		// Must run after linearLayout and layoutInflater are assigned above, since it uses both.
		movicetype();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		// Drops queued messages so the callback cannot touch views after the activity is
		// destroyed.
		mHandler.removeCallbacksAndMessages(null);

		super.onDestroy();
	}

	class MsgCallBack implements Handler.Callback {
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_SUPPORT_LAB:
                    setBtn.setVisibility(View.VISIBLE);
                    break;

                default:
                    break;
            }
            // Returning true marks every message as handled, so the Handler's own handleMessage is
            // not called.
            return true;
        }
    }

	public void movicetype(){
		for(int i=0;i<movicetypes.length;i++){
			// With attachToRoot false, inflate returns the tile itself, so the lookups below find
			// this tile's views and the view is added to the row only once, below.
			View view = layoutInflater.inflate(R.layout.item_in_vision_play, linearLayout,false);
			ImageView imageView = (ImageView) view.findViewById(R.id.horizon_img);
			TextView textView = (TextView) view.findViewById(R.id.horizon_te);

			imageView.setImageResource(movicetypes[i]);
			textView.setText(movicetypes_string[i]);

			linearLayout.addView(view);
			// Stores the index as a boxed Integer; the listener unboxes it with an int cast to
			// pick the target screen.
			imageView.setTag(i);

			// Only the image and text are hidden; the tile view itself is still added to the row.
			if (!showCarryObject && i == 7) {
				imageView.setVisibility(View.GONE);
				textView.setVisibility(View.GONE);
			}

			imageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Intent intent;

					// Each case builds an explicit intent with the same two extras; for example,
					// tapping the third tile gives tag 2 and opens
					// TonypiProV1_Intelligent_Line_Inspection_Activity. A tag outside 0 to 9
					// matches no case and does nothing.
					switch ((int)view.getTag()){
						case 0:
						{
							intent = new Intent();
							intent.setClass(getBaseContext(), TonyPiPro_Control_Activity.class);
							intent.putExtra("deviceid", _deviceId);
							intent.putExtra("deviceip", _deviceIp);
							startActivity(intent);
							break;
						}
						case 1:
						{
							intent = new Intent();
							intent.setClass(getBaseContext(), TonypiProV1_Automatic_Kick_Activity.class);
							intent.putExtra("deviceid", _deviceId);
							intent.putExtra("deviceip", _deviceIp);
							startActivity(intent);
							break;
						}
						case 2:
						{
							intent = new Intent();
							intent.setClass(getBaseContext(), TonypiProV1_Intelligent_Line_Inspection_Activity.class);
							intent.putExtra("deviceid", _deviceId);
							intent.putExtra("deviceip", _deviceIp);
							startActivity(intent);
							break;
						}
						case 3:
						{
							intent = new Intent();
							intent.setClass(getBaseContext(), TonypiProV1_Head_Tracking_Activity.class);
							intent.putExtra("deviceid", _deviceId);
							intent.putExtra("deviceip", _deviceIp);
							startActivity(intent);
							break;
						}
						case 4:
						{
							intent = new Intent();
							intent.setClass(getBaseContext(), TonypiPro_Face_Recognition_Activity.class);
							intent.putExtra("deviceid", _deviceId);
							intent.putExtra("deviceip", _deviceIp);
							startActivity(intent);
							break;
						}
						case 5:
						{
							intent = new Intent();
							intent.setClass(getBaseContext(), TonypiProV1GestureControlActivity.class);
							intent.putExtra("deviceid", _deviceId);
							intent.putExtra("deviceip", _deviceIp);
							startActivity(intent);
							break;
						}
						case 6:
						{
							intent = new Intent();
							intent.setClass(getBaseContext(), TonypiPro_Label_Recognition_Activity.class);
							intent.putExtra("deviceid", _deviceId);
							intent.putExtra("deviceip", _deviceIp);
							startActivity(intent);
							break;
						}
						case 7:
						{
							intent = new Intent();
							intent.setClass(getBaseContext(), TonypiPro_Carry_Object_Activity.class);
							intent.putExtra("deviceid", _deviceId);
							intent.putExtra("deviceip", _deviceIp);
							startActivity(intent);
							break;
						}
						case 8:
						{
							intent = new Intent();
							intent.setClass(getBaseContext(), TonypiPro_Hurdle_Activity.class);
							intent.putExtra("deviceid", _deviceId);
							intent.putExtra("deviceip", _deviceIp);
							startActivity(intent);
							break;
						}
						case 9:
						{
							intent = new Intent();
							intent.setClass(getBaseContext(), TonypiPro_Up_Down_Activity.class);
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
	 * Dispatches on the clicked view's id; any id other than the three below is ignored.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.contact_button:
			// Passes the activity's fragment manager so ContactDialog can show its dialog over
			// this screen.
			ContactDialog.createDialog(getFragmentManager());

			break;

		case R.id.left_button:
			// Closes this screen and returns to whatever was below it in the back stack.
			finish();

			break;

		case R.id.set_button:
			Intent intent = new Intent();
			// Opens the shared threshold settings screen with the same device extras as the
			// feature tiles.
			intent.setClass(getBaseContext(), Tonypi_Set_Threshold_Activity.class);
			intent.putExtra("deviceid", _deviceId);
            intent.putExtra("deviceip", _deviceIp);
			startActivity(intent);

			break;
		}
	}

}
