/*
 * Shows the ArmPi FPV home screen: a horizontal row of eight image tiles, each opening a feature
 * screen with the device id and ip taken from the launching intent. Alongside, it keeps a
 * WebSocket client to port 9090 on the configured ArmPi FPV address, connecting it off the UI
 * thread and asking the server whether colour-threshold adjustment is supported. A reply whose
 * service contains lab_adjust with a true result is passed through mHandler to the UI thread,
 * which reveals the settings button. The client is closed and nulled on pause and destroy, and
 * rebuilt on resume.
 */
package com.Mellador.Pi.Activity.ARM.ArmPiFPV;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.Mellador.Pi.R;
import com.Mellador.Pi.connect.JWebSocketClient;
import com.Mellador.Pi.utils.JSONutils;
import com.Mellador.Pi.utils.Parameters;
import com.Mellador.Pi.widget.ContactDialog;

import java.net.URI;

import org.json.JSONException;
import org.json.JSONObject;

public class ArmPiFPVHomePageActivity extends Activity {
	private LayoutInflater layoutInflater;
	private LinearLayout linearLayout;
	/**
	 * Tile images by position. They must line up index for index with movicetypes_string, because
	 * movicetype reads both arrays with the same i and the click switch maps that same index to a
	 * screen.
	 */
	private int[] movicetypes = {R.drawable.armpi_fpv_1,R.drawable.armpi_2,
			R.drawable.armpi_fpv_3, R.drawable.armpi_fpv_4,
			R.drawable.armpi_fpv_5, R.drawable.armpi_fpv_6,
			R.drawable.armpi_fpv_7, R.drawable.armpi_fpv_8 };
	private int[] movicetypes_string = { R.string.armpi_fpv_title1, R.string.armpi_fpv_title2,
			R.string.armpi_fpv_title3, R.string.armpi_fpv_title4,
			R.string.armpi_fpv_title5, R.string.armpi_fpv_title6,
			R.string.armpi_fpv_title7, R.string.armpi_fpv_title8 };

	private ImageButton setBtn;

	/**
	 * Both start empty, but onCreate overwrites them with the intent extras, which are null when
	 * an extra is absent. They are forwarded unchanged to every screen opened from here.
	 */
	private String _deviceId = "";
	private String _deviceIp = "";

	public static final int MSG_SUPPORT_LAB = 1;

	private Handler mHandler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_arm_pi_home_page);
		// The handler is built on the UI thread here, so messages posted from the socket thread
		// are handled on the UI thread, where views may be touched.
		mHandler = new Handler(new MsgCallBack());
		// The handshake runs on a background thread so the UI thread does not wait on it.
		connectInBackground(client);
		setBtn = findViewById(R.id.set_button);
		Intent intent = getIntent();
		_deviceId = intent.getStringExtra("deviceid");
		_deviceIp = intent.getStringExtra("deviceip");
		linearLayout = findViewById(R.id.id_hsll);
		layoutInflater = LayoutInflater.from(this);
		movicetype();
	}

	@Override
	protected void onResume() {
		// onPause nulls client, so a new one is created and connected here after each pause.
		if (client == null) {
			client = createClient();
			connectInBackground(client);
		}
		// Right after onCreate the background connect has usually not finished, so this check is
		// often false. The delayed thread below retries after 300 ms, and the connect thread also
		// sends once open, so the request can go out more than once.
		if (client != null && client.isOpen()) {
			client.send(JSONutils.get_color_threshold_suport());
		}
		new Thread("sendThread") {
			public void run() {
				try {
					Thread.sleep(300);
					if (client != null && client.isOpen()) {
						client.send(JSONutils.get_color_threshold_suport());
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
		super.onResume();
	}

	@Override
	protected void onPause() {
		disconnectAllSocket();
		super.onPause();
	}

	@Override
    protected void onStop() {
		super.onStop();
	}

	@Override
    protected void onDestroy() {
		disconnectAllSocket();
		// Drops any pending MSG_SUPPORT_LAB so it cannot reach setBtn after the activity is gone.
		mHandler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	class MsgCallBack implements Handler.Callback {
		@Override
		public boolean handleMessage(Message msg) {
			// Every message is reported as handled, but only MSG_SUPPORT_LAB has an effect.
			if (msg.what == MSG_SUPPORT_LAB) {
				setBtn.setVisibility(View.VISIBLE);
			}
			return true;
		}
	}

	private void disconnectAllSocket() {
		try {
			if (client != null) {
				client.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Nulling in finally leaves client null even when close throws, and that is what makes
			// onResume build a fresh one. Calling this twice, on pause and then on destroy, does
			// nothing the second time.
			client = null;
		}
	}

	/**
	 * Instance field initializers run in textual order, so uri is set before createClient reads it
	 * on the next line. The IP is read only once, when the activity object is constructed.
	 */
	URI uri = URI.create("ws://" + Parameters.ArmPi_FPV_ip + ":9090");
	JWebSocketClient client = createClient();

	private JWebSocketClient createClient() {
		return new JWebSocketClient(uri)
		{
			@Override
			public void onMessage(String message) {
				Log.e("JWebSClientService", message);

				// Runs on the client's own thread, not the UI thread, which is why the result goes
				// through mHandler.
				handleRecvMessage(message);
			}
		};
	}

	private void connectInBackground(final JWebSocketClient c) {
		new Thread("connectThread") {
			public void run() {
				try {
					// connectBlocking waits until the handshake ends, and the send is made only if
					// it ended with the socket open.
					c.connectBlocking();
					if (c.isOpen()) {
						c.send(JSONutils.get_color_threshold_suport());
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

	private void handleRecvMessage(String strMsg) {
		try {
			JSONObject js_res = new JSONObject(strMsg);
			// Both keys are required: if either is missing or of the wrong type, the JSONException
			// is caught and the message is ignored. For example,
			// {"service":"lab_adjust","result":true} shows the button, while result false or a
			// service without lab_adjust does nothing.
			String service = js_res.getString("service");
			Boolean result = js_res.getBoolean("result");
			if (result && service.contains("lab_adjust")) {
				Message msg = new Message();
				msg.what = MSG_SUPPORT_LAB;
				mHandler.sendMessage(msg);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	/**用于判断多种应用播放的种类*/
	public void movicetype() {
		for (int i = 0; i < movicetypes.length; i++) {
			// attachToRoot is false so the row's layout params apply while addView below does the
			// attaching.
			View linearlayout = layoutInflater.inflate(
					R.layout.item_in_vision_play, linearLayout, false);
			ImageView img = linearlayout.findViewById(R.id.horizon_img);
			TextView te = linearlayout.findViewById(R.id.horizon_te);
			img.setImageResource(movicetypes[i]);
			te.setText(movicetypes_string[i]);
			linearLayout.addView(linearlayout);
			// The tag holds the tile's index, which onClick reads back to pick the screen. For
			// example, tapping the fourth tile gives tag 3 and opens the object sorting screen.
			img.setTag(i);
			img.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int mag = (int) v.getTag();
					switch (mag) {
					case 0: {
						Intent intent = new Intent();
						intent.setClass(getBaseContext(), ArmPi_FPV_Control_Activity.class);
						intent.putExtra("deviceid", _deviceId);
						intent.putExtra("deviceip", _deviceIp);
						startActivity(intent);
						break;
					}
					case 1: {
						Intent intent = new Intent();
						intent.setClass(getBaseContext(), ArmPi_FPV_Object_Tracking_Activity.class);
						intent.putExtra("deviceid", _deviceId);
						intent.putExtra("deviceip", _deviceIp);
						startActivity(intent);
						break;
					}
					case 2: {
						Intent intent = new Intent();
						intent.setClass(getBaseContext(), ArmPi_FPV_Face_Recognition_Activity.class);
						intent.putExtra("deviceid", _deviceId);
						intent.putExtra("deviceip", _deviceIp);
						startActivity(intent);
						break;
					}
					case 3: {
						Intent intent = new Intent();
						intent.setClass(getBaseContext(), ArmPi_FPV_Object_Sorting_Activity.class);
						intent.putExtra("deviceid", _deviceId);
						intent.putExtra("deviceip", _deviceIp);
						startActivity(intent);
						break;
					}
					case 4: {
						Intent intent = new Intent();
						intent.setClass(getBaseContext(), ArmPi_FPV_Intelligent_Palletizing_Activity.class);
						intent.putExtra("deviceid", _deviceId);
						intent.putExtra("deviceip", _deviceIp);
						startActivity(intent);
						break;
					}
					case 5: {
						Intent intent = new Intent();
						intent.setClass(getBaseContext(), ArmPi_FPV_Smart_Storage_Activity.class);
						intent.putExtra("deviceid", _deviceId);
						intent.putExtra("deviceip", _deviceIp);
						startActivity(intent);
						break;
					}
					case 6: {
						Intent intent = new Intent();
						intent.setClass(getBaseContext(), ArmPi_FPV_Smart_Warehouse_Activity.class);
						intent.putExtra("deviceid", _deviceId);
						intent.putExtra("deviceip", _deviceIp);
						startActivity(intent);
						break;
					}
					case 7: {
						Intent intent = new Intent();
						intent.setClass(getBaseContext(), ArmPi_FPV_Smart_Transfer_Activity.class);
						intent.putExtra("deviceid", _deviceId);
						intent.putExtra("deviceip", _deviceIp);
						startActivity(intent);
						break;
					}
					default: {
						break;
					}
					}
				}
			});
		}
	}

	public void onClick(View v) {
		// Dispatches on the clicked view's id, and ids other than the three below are ignored. The
		// set button is made visible only by MsgCallBack, after the server confirms lab_adjust
		// support.
		switch (v.getId()) {
			case R.id.left_button:
			{
				finish();
				break;
			}
			case R.id.set_button:
			{
				Intent intent = new Intent();
				intent.setClass(getBaseContext(), ArmPi_FPV_Set_Threshold_Activity.class);
				intent.putExtra("deviceid", _deviceId);
				intent.putExtra("deviceip", _deviceIp);
				startActivity(intent);
				break;
			}
			case R.id.contact_button:
			{
				ContactDialog.createDialog(getFragmentManager());
				break;
			}
		}
	}
}
