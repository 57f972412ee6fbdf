/*
 * Runs a line-following mode on a remote device: a WebView shows the device's processed camera
 * stream, and a websocket on port 9090 carries JSON call_service messages. onResume loads the
 * stream, builds a fresh client, connects it on a background thread and sends a mode-enter
 * message; onPause closes it. A 50 ms Timer counts ticks and posts codes to a main-thread Handler,
 * which hides the title bar, sends heartbeats and shows color results. Picking a color takes two
 * presses of one button: the first shows a picker over the video; the second sends the picker's
 * position as fractions, then polls until handleRecvMsg reports the sampled color. The switch
 * starts and stops following, and the seekbar sets a threshold kept in shared preferences.
 */
package com.Mellador.Pi.Activity.ROSMentor;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.Mellador.Pi.MainActivity;
import com.Mellador.Pi.R;
import com.Mellador.Pi.connect.JWebSocketClient;
import com.Mellador.Pi.utils.CalcTool;
import com.Mellador.Pi.utils.DisplayUtils;
import com.Mellador.Pi.utils.JSONutils;
import com.Mellador.Pi.utils.WebSocketUtils;
import com.Mellador.Pi.view.ColorCircle;
import com.Mellador.Pi.widget.ContactDialog;
import com.Mellador.Pi.widget.NormalInstructionDialog;
import com.suke.widget.SwitchButton;

import java.io.FileOutputStream;
import java.math.BigDecimal;
import java.net.URI;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class ROSMentorDriveActivity extends Activity implements   View.OnClickListener{



	/**
	 * Message codes posted to mHandler and dispatched in MsgCallBack, either from the timer
	 * thread, the websocket thread or the main thread.
	 */
	public static final int MSG_HIDE_VIDEO_TITLE = 1 ;
	public static final int MSG_HIDE_HANDSHAKE = 2 ;
	public static final int MSG_SEND_TASK = 3 ;
	public static final int MSG_HIDE_ATTITUDE = 4 ;
	public static final int MSG_HALF_SECOND = 5 ;
	public static final int MSG_DISTANCE_UPDATA = 6 ;
	public static final int MSG_PLAYTYPE_SUCCESS = 7 ;
	public static final int MSG_PLAYTYPE_FAIL = 8 ;
	public static final int MSG_COUNT_CHANGE = 9 ;
	public static final int MSG_HIDE_COUNT = 10;
	public static final int MSG_GET_COLOR_SUCCESS = 11;
	public static final int MSG_GET_COLOR_FAIL = 12;

	private String _deviceIp = "" ;
	private String _deviceId = "" ;
	private RelativeLayout titleLayout ;
	private WebView mVideoView ;
	private LinearLayout instructionLayout,videoLayout;
	private boolean m_TaskFlag ;
	/**
	 * Counts 50 ms timer ticks; at 10 it posts MSG_HALF_SECOND and restarts. handleRecvMsg also
	 * zeroes it when a color arrives.
	 */
	private int timerCnt = 0 ;
	/**
	 * Counts MSG_HALF_SECOND messages; at 4 a heartbeat is sent, so one heartbeat goes out about
	 * every 2 seconds (4 × 10 × 50 ms) while connected.
	 */
	private int Heartbeat = 0 ;
	private TextView titleTv ;
	private TextView countDownTv ;
	private String url ;
	private Bitmap bmp ;
	private FileOutputStream photofile ;
	private int selectMode = 0;
	private int selectModeBck = 0;
	/**
	 * Ticks while the title bar is visible; once it passes 500 (about 25 s) the bar is hidden. Any
	 * touch on the video resets it.
	 */
	private int cntTitle = 0 ;
	Timer timerShow = new Timer();
	private Handler mHandler;
	JWebSocketClient client ;
	private SeekBar colorSeek;
	private TextView colorThresholdValueTv;
	private boolean stopFlag = false ;
	private LinearLayout countDownLayout ;
	private int timerURL = 0;
	/**
	 * Set by onResume just before it unchecks the switch, so the unchecked branch of the listener
	 * consumes it once and returns without sending a stop; checking the switch also clears it.
	 */
	private boolean resumeSetCheck = false ;

	private RelativeLayout videoRl ;

	private ImageView circlePicker;
	private SwitchButton switchButton ;
	/**
	 * Service name handed to the JSONutils helpers for mode enter/exit, running on/off and
	 * heartbeat messages.
	 */
	private String service = "line_following";

	private ColorCircle colorCircle ;
	private Button getColorBtn;

	private float preX = 0, preY = 0; //save the last point

	/**
	 * True while the picker is shown; it switches video touches from showing the title bar to
	 * moving the picker.
	 */
	private boolean startGetColor = false;
	private int startGetColorCnt = 0;
	/**
	 * Set by handleRecvMsg on the websocket thread when a color reply arrives, and read and
	 * cleared by the polling thread started in onClick.
	 */
	private boolean hasGetColor = false;

	/**
	 * Threshold in hundredths, derived from the seekbar as (progress + 5) / 100, so progress 30
	 * gives 0.35.
	 */
	private double colorValue = 0.35;

	private float colorX = 0, colorY = 0;
	private int curColor ;
	private int red, green,blue;


	private int offsetX = 0;
	/**
	 * Vertical offset, in pixels, taken off touch y before it is used as the picked point.
	 */
	private int offsetY = 100;

	private SharedPreferences sp ;


	private boolean firstShowCircle = true;
	private int videoWidth = 0, videoHeight = 0;
	/**
	 * Width over height of the camera image; multiplied by the view's height it gives the width
	 * the video is assumed to occupy.
	 */
	private double adjustValue = 1.33;//default aspect ratio
	private int video_Width = 640, video_Height = 480;//Width and height of video


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_get_color_object_tracking);
		mHandler = new Handler(new MsgCallBack()) ;
		Intent intent = getIntent() ;
		_deviceIp = intent.getStringExtra("deviceip") ;
		_deviceId = intent.getStringExtra("deviceid") ;
		titleTv = (TextView) findViewById(R.id.title_text);
		titleTv.setText(R.string.color_line_follow);
		titleLayout = (RelativeLayout)findViewById(R.id.titleView) ;
		mVideoView = (WebView) findViewById(R.id.video);

		// The camera size is looked up by device id; -1 from either call falls back to 640 × 480.
		video_Width = CalcTool.getDeviceCameraWidth(_deviceId);
		video_Height = CalcTool.getDeviceCameraHeight(_deviceId);
		if (video_Width == -1) video_Width = 640;
		if (video_Height == -1) video_Height = 480;

		adjustValue = video_Width * 1.0 / video_Height;
		double  scale;


		// Takes the smaller of two percent scales so the stream fits both the screen height less
		// 50 and a width bound of screenWidth × 3 / 4.2. For a 1920 × 1080 screen and a 640 × 480
		// camera: 1030 × 100 / 480 ≈ 214.6 and 576000 / 2688 ≈ 214.3, so the initial scale is 214.
		scale = Math.min((MainActivity.screenHigh - 50)*100.00/video_Height, (MainActivity.screenWidth * 3 *100.00)/ (video_Width * 4.2));
		mVideoView.setInitialScale((int)scale);


		colorCircle = (ColorCircle)findViewById(R.id.color_circle) ;

		videoLayout = (LinearLayout)findViewById(R.id.video_layout) ;

		getColorBtn = (Button)findViewById(R.id.choose_color_btn) ;
		countDownLayout = (LinearLayout)findViewById(R.id.count_down_layout) ;
		countDownTv = (TextView)findViewById(R.id.count_down_tv) ;
		circlePicker = (ImageView)findViewById(R.id.circle_picker);
		instructionLayout = (LinearLayout)findViewById(R.id.instruction_layout) ;
		videoRl = (RelativeLayout) findViewById(R.id.video_relativelayout) ;

		switchButton = (SwitchButton) findViewById(R.id.switch_button);
		switchButton.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(SwitchButton view, boolean isChecked) {
				// Start is sent, and the toast shown, only when the socket is open; otherwise the
				// switch stays checked with no effect on the device.
				if(isChecked) {
					if (client != null && client.isOpen()) {
						client.send(JSONutils.sendRunning(service, true));
						Toast.makeText(getBaseContext(), R.string.start_line_follow, Toast.LENGTH_SHORT).show();
					}
					resumeSetCheck = false ;
				} else{
					if(resumeSetCheck ) {
						resumeSetCheck = false ;
						return ;
					}
					// The color circle is hidden whenever following is stopped, even if nothing
					// could be sent.
					colorCircle.setVisibility(View.INVISIBLE);
					if (client != null && client.isOpen()) {
						client.send(JSONutils.sendRunning(service, false));
						Toast.makeText(getBaseContext(),R.string.stop_line_following, Toast.LENGTH_SHORT).show();
					}
				}
			}
		});


		sp = getSharedPreferences("jetrover", MODE_PRIVATE);
		// Stored as a float, so 0.35 comes back as about 0.3499999940 when widened to double;
		// keep2DoubleValue rounds it back to 0.35.
		colorValue = sp.getFloat("jetrover_drive_color", (float) 0.35);
		colorValue = keep2DoubleValue(colorValue);
		colorThresholdValueTv = (TextView) findViewById(R.id.color_threshold_tv);
		colorSeek = (SeekBar) findViewById(R.id.color_seekbar);
		colorThresholdValueTv.setText(String.valueOf(colorValue));
		// Inverse of the progress formula in onProgressChanged: 0.35 × 100 − 5 = 30.
		colorSeek.setProgress((int) Math.round(colorValue * 100) - 5);
		colorSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				colorThresholdValueTv.setText(String.valueOf(keep2DoubleValue((progress + 5) / 100.0)));
				colorValue = (progress + 5) / 100.0;
				// commit writes every step to preferences at once, but the device is only told in
				// onStopTrackingTouch, so one drag sends one set_threshold call.
				sp.edit().putFloat("jetrover_drive_color", (float) colorValue).commit();
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				sendColorThreshold(colorValue);
			}
		});

		setVideoViewTouch();
		SetTimerTaskShowHide();
	}

	@Override
	protected void onResume() {
	    /*--init videoview--*/

		url = "http://" ;
		url = url + _deviceIp ;
		// Port 8080 serves the stream for the line_following image_result topic; the WebView loads
		// it again on each resume.
		url = url + ":8080/stream?topic=/line_following/image_result";
		mVideoView.loadUrl(url);
		// Clearing the flag lets the timer task count again after a pause.
		stopFlag = false ;

		URI uri = URI.create("ws://" + _deviceIp + ":9090");
		resumeSetCheck = true ;
		// Runs with resumeSetCheck set, so the device gets no stop message from this reset.
		switchButton.setChecked(false);
		// A new client is built on each resume; onMessage runs on the client's own thread, which
		// is why handleRecvMsg passes UI work to mHandler.
		client = new JWebSocketClient(uri) {
			@Override
			public void onMessage(String message) {
				Log.e("JWebSClientService", message);
				handleRecvMsg(message) ;
			}
		};

		new Thread("sendThread"){
			@Override
			public void run() {
				try {
					// connectBlocking waits for the handshake, so it runs off the main thread;
					// modeEnter is sent only if the connection opened.
					client.connectBlocking();
					if (client != null && client.isOpen()) {
						client.send(JSONutils.modeEnter(service));
					}
				} catch (Exception e) {
					e.printStackTrace() ;
				}
			}
		}.start();




		super.onResume();

	}

	@Override
	protected void onPause() {
		// Closing the socket and raising stopFlag together stop outgoing messages, including
		// heartbeats, until the next onResume.
		WebSocketUtils.disconnectAllSocket(client) ;
		stopFlag = true ;
		super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		// A blank page is loaded before destroy to stop the stream; the timer is cancelled and
		// pending messages removed so nothing posted later touches released views.
		mVideoView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
		mVideoView.clearCache(true);
		mVideoView.destroy();
		mVideoView = null;
		timerShow.cancel();
		mHandler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	/**
	 * Receive the message from the server
	 */
	private void handleRecvMsg(String msg) {
		Log.d("hiwonder4", msg);
		try {
			JSONObject jsonObject = new JSONObject(msg);
			String service = jsonObject.getString("service");
			if (service.contains("get_target_color")) {
				jsonObject = jsonObject.getJSONObject("values");
				Boolean success = jsonObject.getBoolean("success");
				String message = jsonObject.getString("message");
				if (success) {
					String[] colors = message.split(",");
					if (colors.length == 3) {
						int col = 0xff << 24 | Integer.parseInt(colors[0]) << 16 | Integer.parseInt(colors[1]) << 8 | Integer.parseInt(colors[2]);
						onColorChanged(col);
						hasGetColor = true;
						Message msgget = new Message();
						msgget.what = MSG_GET_COLOR_SUCCESS;
						mHandler.sendMessage(msgget);
						timerCnt = 0 ;
					} else {
						Message msgget = new Message();
						msgget.what = MSG_GET_COLOR_FAIL;
						mHandler.sendMessage(msgget);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onBackPressed() {
		// The device is told to leave the mode before the activity finishes; if the socket is
		// closed it finishes without telling it.
		if (client != null && client.isOpen()) {
			client.send(JSONutils.modeExit(service));
		}
		finish();
	}


	/**
	 * Touches on the surrounding layout are consumed and only bring back the title bar; touches on
	 * the video return false, so the WebView still handles them.
	 */
	public void setVideoViewTouch() {
		videoLayout.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				{
					titleLayout.setVisibility(View.VISIBLE);
					cntTitle = 0;
				}
				return true;
			}
		});
		mVideoView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (!startGetColor) {
					titleLayout.setVisibility(View.VISIBLE);
					cntTitle = 0;
				} else{
					Log.i("hiwonder5", "w:" + v.getWidth() + "----h:" + v.getHeight());
					Log.i("hiwonder5", "x:" + event.getX() + "----y:" + event.getY());
					Log.i("hiwonder5", "videoLeft:" + mVideoView.getLeft() + "----videoTop:" + mVideoView.getTop() + "---videoRight:" + mVideoView.getRight() + "---videoBottom:" + mVideoView.getBottom());
					Log.i("hiwonder5", "width:" + MainActivity.screenWidth + "----height:" + MainActivity.screenHigh);

					colorX = event.getX() ;
					// y is lifted by offsetY and floored at 25: a touch at y = 300 gives 200, one
					// at y = 110 gives 25. x is used as it is.
					colorY = event.getY() - offsetY > 25 ? event.getY() - offsetY : 25 ;

					videoHeight = mVideoView.getBottom() - mVideoView.getTop();
					// Width is taken from the view's height times the aspect ratio, not from the
					// view's own width.
					videoWidth = (int) ((mVideoView.getBottom() - mVideoView.getTop()) * adjustValue);
					Log.i("hiwonder5", "video_width:" + videoWidth + "----video_height:" + videoHeight);

					if (event.getAction() == MotionEvent.ACTION_MOVE) {
						// The picker moves only on drag, and only while the finger is within
						// 0..videoWidth − 25 across and 0..videoHeight + offsetY − 25 down.
						if (pointInRect(event.getX(), event.getY(), 0, 0, videoWidth - 25, videoHeight + offsetY - 25)) {
							float x = event.getX() + mVideoView.getLeft() - 25;
							// Touches in the top offsetY + 25 pixels pin the picker to the video's
							// top edge; below that it follows the finger, shifted up by offsetY
							// and 25 px.
							float y = ( event.getY() < (offsetY + 25))? mVideoView.getTop() : (event.getY() + mVideoView.getTop() - 25 - offsetY);
							// keep the picker inside the video's top-left edge
							circlePicker.setX(x > 0 ? x : mVideoView.getLeft());
							circlePicker.setY(y > 0 ? y : mVideoView.getTop());
							Log.i("hiwonder5", "区域里");
						}else{
							Log.i("hiwonder5", "区域外 ");
						}
					}
				}
				return false;
			}
		});
	}



	/**
	 * Sends the picked point as fractions of the video size rounded to two places, e.g. x = 320 in
	 * a 640-wide video gives 0.5. hasGetColor is cleared first so the poll that follows waits for
	 * a fresh reply; the size is worked out here if no touch has set it yet.
	 */
	private void sendColorXY(float x, float y) {
		preX = x;
		preY = y;
		hasGetColor = false;
		if (videoWidth == 0 || videoHeight == 0) {
			videoHeight = mVideoView.getBottom() - mVideoView.getTop();
			videoWidth = (int) ((mVideoView.getBottom() - mVideoView.getTop()) * adjustValue);
		}
		double posx = keep2DoubleValue(x / videoWidth);
		double posy = keep2DoubleValue(y / videoHeight);

		try {
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("op", "call_service");
			jsonObject.put("service", "/line_following/set_target_color");
			JSONObject JSONobject = new JSONObject();
			JSONObject dataobject = new JSONObject();
			dataobject.put("x", posx);
			dataobject.put("y", posy);
			dataobject.put("z", 0);

			JSONobject.put("data", dataobject);
			jsonObject.put("args", JSONobject);
			Log.i("hiwonder123", jsonObject.toString());
			if (client != null && client.isOpen()) {
				client.send(jsonObject.toString());
			}
		} catch (Exception e) {}
	}

	/**
	 * Sends x and y of −1 to the same set_target_color service that sendColorXY uses.
	 */
	private void sendClearColor() {
		try {
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("op", "call_service");
			jsonObject.put("service", "/line_following/set_target_color");
			JSONObject JSONobject = new JSONObject();
			JSONObject dataobject = new JSONObject();
			dataobject.put("x", -1);
			dataobject.put("y", -1);
			dataobject.put("z", 0);

			JSONobject.put("data", dataobject);
			jsonObject.put("args", JSONobject);
			Log.i("hiwonder123", jsonObject.toString());
			if (client != null && client.isOpen()) {
				client.send(jsonObject.toString());
			}
		} catch (Exception e) {}
	}

	/**
	 * The request carries empty args; its answer comes back asynchronously through handleRecvMsg,
	 * not as a return value.
	 */
	private void sendGetColorCmd() {
		try {
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("op", "call_service");
			jsonObject.put("service", "/line_following/get_target_color");
			JSONObject JSONobject = new JSONObject();
			jsonObject.put("args", JSONobject);
			Log.i("hiwonder123", jsonObject.toString());
			if (client != null && client.isOpen()) {
				client.send(jsonObject.toString());
			}
		} catch (Exception e) {}
	}

	/**
	 * The threshold goes as the data field of set_threshold; like the other senders it is dropped
	 * silently when the socket is not open.
	 */
	private void sendColorThreshold(double thre) {
		try {
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("op", "call_service");
			jsonObject.put("service", "/line_following/set_threshold");
			JSONObject JSONobject = new JSONObject();
			JSONobject.put("data", thre);
			jsonObject.put("args", JSONobject);
			Log.i("hiwonder123", jsonObject.toString());
			if (client != null && client.isOpen()) {
				client.send(jsonObject.toString());
			}
		} catch (Exception e) {}
	}
	/**
	 * BigDecimal(double) takes the exact binary value before rounding half-up to two places, so
	 * 0.3499999940 becomes 0.35. NaN or infinity makes the constructor throw, and the input is
	 * returned unchanged.
	 */
	private double keep2DoubleValue(double a) {
		double b = a;
		try {
			BigDecimal d = new BigDecimal(a);
			b = d.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return b;
	}

	/**
	 * The field is set to null in finally, so it is cleared even when close throws.
	 */
	private void disconnectAllSocket() {
		try {
			if (client != null) client.close();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			client = null;
		}
	}


	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.left_button:
				if (client != null && client.isOpen()) {
					client.send(JSONutils.modeExit(service));
				}
				finish();
				break;
			case R.id.contact_button:
				ContactDialog.createDialog(getFragmentManager());
				break ;
			case R.id.video_take_photo: {
				if(DisplayUtils.getBitmap(mVideoView)){
					Toast.makeText(getBaseContext(),getString(R.string.video_take_photo_text)+MainActivity.photofile_path,Toast.LENGTH_LONG).show() ;
				}else{
					Toast.makeText(getBaseContext(),R.string.save_fail,Toast.LENGTH_LONG).show() ;
				};
				break;
			}
			case R.id.hide_view:
				titleLayout.setVisibility(View.GONE);
				break;
			case R.id.choose_color_btn:
				// First press: the picker is shown at the video's centre, moved up and left by 25
				// px, and that centre becomes the point to send if the user does not drag.
				if (!startGetColor) {
					startGetColor = true;
					getColorBtn.setText(R.string.confirm_color);
					getColorBtn.setBackground(getDrawable(R.drawable.rec_deeper_button_pressed));
					circlePicker.setVisibility(View.VISIBLE);

					colorX = mVideoView.getWidth() / 2;
					colorY = mVideoView.getHeight() / 2;
					circlePicker.setX(colorX - 25);
					circlePicker.setY(colorY - 25);

					if (firstShowCircle) {
						firstShowCircle = false;
					}

					break;
				} else {
					circlePicker.setVisibility(View.INVISIBLE);
					startGetColor = false ;
					getColorBtn.setBackground(getDrawable(R.drawable.rec_button_unpress_orange));
					getColorBtn.setText(R.string.get_color);//get color

					sendColorXY(colorX, colorY);

					new Thread("sendThread"){
						@Override
						public void run() {
							try {
								Thread.sleep(2000);
								for (int i = 0; i < 3; i++) {
									sendGetColorCmd() ;
									Thread.sleep(600);
									if (hasGetColor) {
										hasGetColor = false;
										break;
									}
								}
							} catch (Exception e) {

							}
						}
					}.start();

					break;
				}
			case R.id.instruction_btn:
				NormalInstructionDialog.createDialog(getFragmentManager(), getString(R.string.select_color_tip));
				break;
		}
	}


	/**
	 * Splits a packed color into channels: 0xFFFF0010 gives red 255, green 0, blue 16. The alpha
	 * byte is ignored.
	 */
	public void onColorChanged(int color) {
		red = (color & 0xff0000) >> 16;
		green = (color & 0x00ff00) >> 8;
		blue = (color & 0x0000ff);
		Log.d("hiwonder2", "R : = " + red);
		Log.d("hiwonder2", "G : = " + green);
		Log.d("hiwonder2", "B : = " + blue);
		curColor = color ;
	}


	/**
	 * Runs on the main thread, because mHandler is created in onCreate; this is where work posted
	 * from the timer and websocket threads touches views.
	 */
	class MsgCallBack implements Handler.Callback{
		@Override
		public boolean handleMessage(Message msg) {

			switch(msg.what){
				case MSG_HIDE_COUNT: {
					countDownLayout.setVisibility(View.GONE);
					instructionLayout.setVisibility(View.VISIBLE);
					break;
				}
				case MSG_GET_COLOR_SUCCESS: {
					colorCircle.setVisibility(View.VISIBLE);
					colorCircle.setCircleColor(curColor);
					Toast.makeText(getBaseContext(), R.string.getting_color_success, Toast.LENGTH_SHORT).show();
					break;
				}
				case MSG_GET_COLOR_FAIL: {
					Toast.makeText(getBaseContext(), R.string.getting_color_failed, Toast.LENGTH_SHORT).show();
					break;
				}
				case MSG_HIDE_VIDEO_TITLE: {
					titleLayout.setVisibility(View.GONE);
					break;
				}

				case MSG_HALF_SECOND:
				{
					Heartbeat++ ;
					if(Heartbeat>=4)
					{
						if (client != null && client.isOpen()) {
							client.send(JSONutils.sendHeartBeat(service));
						}
						Heartbeat = 0 ;
					}
					break ;
				}
				case MSG_PLAYTYPE_SUCCESS:
				{
					// A confirmed mode becomes the backup, and a failure restores selectMode from
					// that backup.
					selectModeBck = selectMode ;
					break ;
				}
				case MSG_PLAYTYPE_FAIL: {
					selectMode = selectModeBck ;
					break ;
				}

				case MSG_SEND_TASK: {
					// Each MSG_SEND_TASK flips the flag, so two messages cancel out.
					m_TaskFlag = !m_TaskFlag ;
					break ;
				}

			}
			return true;
		}
	};


	/**
	 * Runs every 50 ms, starting at once, on the Timer's thread; while stopFlag is set it does
	 * nothing. Besides the title and half-second counters, timerURL posts MSG_HIDE_HANDSHAKE every
	 * 101 ticks, about 5 s.
	 */
	private void SetTimerTaskShowHide()
	{
		timerShow.schedule(new TimerTask() {
			@Override
			public void run() {
				if(stopFlag) return ;
				if(titleLayout.getVisibility() == View.VISIBLE) {
					cntTitle++;
					if (cntTitle > 500) {
						Message msg1 = new Message();
						msg1.what = MSG_HIDE_VIDEO_TITLE;
						mHandler.sendMessage(msg1);
						cntTitle = 0;
					}
				}else{
					cntTitle = 0 ;
				}

				timerCnt++;
				if( timerCnt >= 10 ){
					Message msg1 = new Message();
					msg1.what = MSG_HALF_SECOND ;
					mHandler.sendMessage(msg1);
					timerCnt = 0 ;
				}
				timerURL++ ;
				if( timerURL > 100 ){
					Message msg2 = new Message() ;
					msg2.what = MSG_HIDE_HANDSHAKE ;
					mHandler.sendMessage(msg2);
					timerURL = 0 ;
				}
			}
		}, 0, 50);
	}

	/**
	 * Bounds are inclusive: a point on any edge counts as inside.
	 */
	private boolean pointInRect(float x, float y, float left, float top, float right, float bottom) {
		if (x < left) return false;
		if (x > right) return false;
		if (y < top) return false;
		if (y > bottom) return false;

		return true;
	}

}
