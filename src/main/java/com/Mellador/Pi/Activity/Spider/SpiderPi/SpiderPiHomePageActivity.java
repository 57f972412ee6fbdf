/*
 * Builds an eight-tile menu of SpiderPi features; each tile opens its screen and forwards the
 * device id and IP taken from this activity's Intent. On creation it also sends a "HaveLABAdjust"
 * RPC to port 9030 on that IP. A successful reply is parsed in handleRecvMessage, which posts
 * MSG_SUPPORT_LAB to mHandler; MsgCallBack then shows the settings button. That button opens the
 * threshold screen through onClick. onDestroy clears pending handler messages so no late reply
 * changes views after the screen is gone.
 */
package com.Mellador.Pi.Activity.Spider.SpiderPi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.Mellador.Pi.Activity.TonyPi.Tonypi_Set_Threshold_Activity;
import com.Mellador.Pi.R;
import com.Mellador.Pi.widget.ContactDialog;
import com.deng.netlibrary.netLib.ZyNetHttps;
import com.deng.netlibrary.netLib.response.StrResponseHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SpiderPiHomePageActivity extends Activity {
	/**
	 * Tile images. Index i pairs with movicetypes_string[i] and with case i in the click switch,
	 * which covers cases 0 to 7.
	 */
	private int[] movicetypes = { R.drawable.spider_1, R.drawable.spider_2, R.drawable.spider_3, R.drawable.spider_4,
			R.drawable.spider_5, R.drawable.spider_6, R.drawable.spider_7, R.drawable.spider_8};

	private int[] movicetypes_string = { R.string.spiderpi_control, R.string.spiderpi_handling_control,
			R.string.spiderpi_color_recognition, R.string.spiderpi_intelligent_line_inspection,
			R.string.spiderpi_head_tracking, R.string.spiderpi_face_recognition,
			R.string.spiderpi_finger_recognition, R.string.spiderpi_obstacle_avoidance};

	private LinearLayout linearLayout;
	private LayoutInflater layoutInflater;
	private ImageButton setBtn;
	private Handler mHandler;
	/**
	 * Message code posted when the device confirms it supports LAB adjustment.
	 */
	public static final int MSG_SUPPORT_LAB = 1;
	private String _deviceId = "";
	private String _deviceIp = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_arm_pi_home_page);
		// Created on the main thread, so the Handler uses the main looper and MsgCallBack touches
		// setBtn on the UI thread, whichever thread delivers the RPC reply.
		mHandler = new Handler(new MsgCallBack());
		// The button keeps its layout-defined visibility until a positive reply arrives.
		setBtn = findViewById(R.id.set_button);

		Intent intent = getIntent();
		_deviceId = intent.getStringExtra("deviceid");
		_deviceIp = intent.getStringExtra("deviceip");

		linearLayout = (LinearLayout) findViewById(R.id.id_hsll);
		layoutInflater = LayoutInflater.from(this);
		movicetype();

		//check is support LAB Adjust
		postRpc("HaveLABAdjust", 5, null, null, null);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		// Drops any MSG_SUPPORT_LAB still queued, so MsgCallBack does not run after the activity
		// is destroyed.
		mHandler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	public void movicetype() {

		for (int i = 0; i < movicetypes.length; i++) {
			View view = layoutInflater.inflate(R.layout.item_in_vision_play, linearLayout, false);
			ImageView img = (ImageView) view.findViewById(R.id.horizon_img);
			TextView tet = (TextView) view.findViewById(R.id.horizon_te);
			img.setImageResource(movicetypes[i]);
			tet.setText(movicetypes_string[i]);
			linearLayout.addView(view);
			// The tile index is kept as a tag for the listener to switch on.
			img.setTag(i);
			img.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent intent = new Intent();
					switch ((int) v.getTag()) {
					case 0:
						intent.setClass(getBaseContext(), SpiderPi_Control_Activity.class);
						intent.putExtra("deviceid", _deviceId);
						intent.putExtra("deviceip", _deviceIp);
						startActivity(intent);
						break;
					case 1:
						intent.setClass(getBaseContext(), SpiderPi_Handling_Control_Activity.class);
						intent.putExtra("deviceid", _deviceId);
						intent.putExtra("deviceip", _deviceIp);
						startActivity(intent);
						break;
					case 2:
						intent.setClass(getBaseContext(), SpiderPi_Color_Recognition_Activity.class);
						intent.putExtra("deviceid", _deviceId);
						intent.putExtra("deviceip", _deviceIp);
						startActivity(intent);
						break;
					case 3:
						intent.setClass(getBaseContext(), Spiderpi_Intelligent_Line_Inspection_Activity.class);
						intent.putExtra("deviceid", _deviceId);
						intent.putExtra("deviceip", _deviceIp);
						startActivity(intent);
						break;
					case 4:
						intent.setClass(getBaseContext(), Spiderpi_Head_Tracking_Activity.class);
						intent.putExtra("deviceid", _deviceId);
						intent.putExtra("deviceip", _deviceIp);
						startActivity(intent);
						break;
					case 5:
						intent.setClass(getBaseContext(), SpiderPi_Face_Recognition_Activity.class);
						intent.putExtra("deviceid", _deviceId);
						intent.putExtra("deviceip", _deviceIp);
						startActivity(intent);
						break;
					case 6:
						intent.setClass(getBaseContext(), SpiderPi_Label_Recognition_Activity.class);
						intent.putExtra("deviceid", _deviceId);
						intent.putExtra("deviceip", _deviceIp);
						startActivity(intent);
						break;
					case 7:
						intent.setClass(getBaseContext(), SpiderPi_Obstacle_Avoidance_Activity.class);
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

	private void postRpc(String method, int type, int[] iparams, String[] sparams, float[] fparams) {
		String hostName = "http://" + _deviceIp;
		String urlStr = hostName + ":9030/";

		ZyNetHttps.getInstances().newBuilder(urlStr, method).tag(this).type(type)
				.params_array(iparams, sparams, fparams).callBack(new StrResponseHandler() {
					@Override
					public void onSuccess(int statusCode, String response) {
						handleRecvMessage(response);
					}

					@Override
					public void onFailure(int statusCode, String error_msg) {

					}

					@Override
					public void onFinish(int statusCode) {

					}
				}).RPC();
	}

	/**
	 * Expects an object whose "result" array holds a boolean success flag at index 0 and the
	 * method name at index 2. For example, [true, x, "HaveLABAdjust"] posts MSG_SUPPORT_LAB. A
	 * false flag, fewer than three elements, or a missing "result" key does nothing. Index 1 is
	 * never read.
	 */
	private void handleRecvMessage(String message) {
		try {
			JSONObject jsonData = new JSONObject(message);
			if (!jsonData.has("result")) {
				return;
			}
			JSONArray array = jsonData.getJSONArray("result");
			// Throws JSONException if the first element is not a boolean; the catch below logs it
			// and the button stays unchanged.
			Boolean ret = array.getBoolean(0);
			if (ret) {
				if (array.length() < 3) {
					return;
				}
				// Checking the echoed method name means a successful reply to some other RPC does
				// not reveal the button.
				if (array.getString(2).equals("HaveLABAdjust")) {
					Message msg = new Message();
					msg.what = MSG_SUPPORT_LAB;
					mHandler.sendMessage(msg);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns true for every message, marking it handled; only MSG_SUPPORT_LAB has an effect.
	 */
	class MsgCallBack implements Handler.Callback {

		@Override
		public boolean handleMessage(Message msg) {
			if(msg.what == MSG_SUPPORT_LAB){
				setBtn.setVisibility(View.VISIBLE);
			}
			return true;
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

			// This case only fires once MsgCallBack has made the button visible. It forwards the
			// same device id and IP to the threshold screen.
			case R.id.set_button:
				Intent intent = new Intent();
				intent.setClass(getBaseContext(), Tonypi_Set_Threshold_Activity.class);
				intent.putExtra("deviceid", _deviceId);
				intent.putExtra("deviceip", _deviceIp);
				startActivity(intent);
				break;
		}
	}

}
