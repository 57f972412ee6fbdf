/*
 * Drives a ground robot and its camera servos from the phone by sending JSON publish operations
 * over a WebSocket on port 9090, and shows an MJPEG-style camera stream from port 8080 in a
 * WebView. Touch input goes through listeners to sendCarCmd (velocity) or sendArmJoint (servo
 * position): the steering slider, the vertical drive controller, the camera buttons, flings and
 * double-taps. In tilt mode, orientation sensor events go the same way. A 50 ms Timer thread only
 * posts messages to the main-thread Handler, which hides the title bar and repeats camera steps
 * while a camera button is held. The stream and socket are opened in onResume and the robot is
 * stopped and the socket closed in onPause.
 */
package com.Mellador.Pi.Activity.ROSMentor;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.Mellador.Pi.MainActivity;
import com.Mellador.Pi.R;
import com.Mellador.Pi.component.HandShake;
import com.Mellador.Pi.connect.JWebSocketClient;
import com.Mellador.Pi.utils.CalcTool;
import com.Mellador.Pi.utils.DisplayUtils;
import com.Mellador.Pi.utils.WebSocketUtils;
import com.Mellador.Pi.view.AckerLFControlView;
import com.Mellador.Pi.view.VerticalController;
import com.Mellador.Pi.widget.ContactDialog;
import com.suke.widget.SwitchButton;

import java.io.FileOutputStream;
import java.math.BigDecimal;
import java.net.URI;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressLint("ClickableViewAccessibility")
public class ROSMentorAckerROSControlActivity extends Activity implements View.OnClickListener, SensorEventListener{


	/**
	 * Filled from the display metrics in onCreate; the video scaling below reads MainActivity's
	 * values instead.
	 */
	public static int screenWidth;
	public static int screenHight;

	private WebView mVideoView;
	private Vibrator mVibrator;
	private Bitmap bmp;
	private FileOutputStream photofile;
	private RelativeLayout titleLayout;
	private TextView tv_size1;
	private String _deviceIp = "";
	private String _deviceId = "";
	private RelativeLayout fullScreenLayout;
	private WebView mFullScreenVideoView;
	private LinearLayout videoLayout;
	private ImageButton cameraSwitch;
	private Handler mHandler;
	/**
	 * Fires every 50 ms from SetTimerTaskShowHide and is cancelled in onDestroy.
	 */
	Timer timerShow = new Timer();
	/**
	 * Timer ticks since the last half-second message; it wraps at 10.
	 */
	private int timerCnt = 0;
	/**
	 * Timer ticks the title bar has been visible; touches reset it to 0 so the bar stays up while
	 * the user interacts.
	 */
	private int cntTitle = 0;
	private int Heartbeat = 0;
	private boolean msgNeedSend = true;
	private int touchViewId = -1;
	private SeekBar seekbar;
	private SeekBar turnSeek;
	private TextView turnValueTv;
	/**
	 * Speed shown on the slider, from 10 upward; convertSpeed turns it into a linear speed.
	 */
	private int speedValue = 80;
	private boolean cameraDeep = true;
	private LinearLayout controlArmLayout;
	private SensorManager mSensorManager;
	/**
	 * Pulse change applied per camera servo step.
	 */
	private int step = 100;
	/**
	 * True means on-screen control; false means tilt control through onSensorChanged.
	 */
	private boolean controlMode = true;
	private SwitchButton switchButton;
	private HandShake handShake;
	/**
	 * Last tilt direction sent: -2 neutral, 0 forward, 1 right, 2 backward, 3 left. Commands are
	 * only sent when it changes.
	 */
	private int curOriention = -2;
	private int curDirection = -2;
	private GestureDetector mGestureDetector = null;
	private boolean reseting = false;
	private Button ibtn_left1, ibtn_right1;
	private ImageButton showArmControlBtn;
	private Button cameraUp;
	private Button cameraDown;
	private Button cameraLeft;
	private Button cameraRight;
	private boolean cameraLeftMove = false;
	private boolean cameraRightMove = false;
	private boolean cameraUpMove =  false;
	private boolean cameraDownMove = false;
	private int leftLongClickCnt = 0;
	private int rightLongClickCnt = 0;
	private int upLongClickCnt = 0;
	private int downLongClickCnt = 0;
	private boolean leftTurnning = false;
	private boolean rightTurnning = false;
	/**
	 * Steering servo target. The turn slider and AckerLFControlView both overwrite it.
	 */
	private int turnAngle = 1500;
	private boolean turning = false;
	/**
	 * Camera servo 1 target, starting centred at 1500 and moved in steps of step.
	 */
	private int servo1Angle = 1500;
	/**
	 * Servo 2 starts at the middle of JOINT_MIN..JOINT_MAX, which is 500 + 1000 = 1500.
	 */
	private int servo2Angle = JOINT_MIN + ((JOINT_MAX - JOINT_MIN) / 2);
	private SharedPreferences sp;
	private String url;
	/**
	 * Drive direction in degrees from the vertical controller: 90 ahead, 0 stop, 270 reverse.
	 */
	private int xyAngle = 0;
	/**
	 * Angular speed sent to devices whose id contains "1.0". It is kept so that drive commands
	 * carry the current steering.
	 */
	private double zAngle = 0;
	private AckerLFControlView ackerLFControlView;
	private VerticalController verticalController;

	private int video_Width = 640;
	private int video_Height = 480;

	JWebSocketClient client;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_rosmentor_acker_control);
		Log.e("VideoActivity", "onCreate");

		// All timer messages are handled through this Handler, so the view changes run on the
		// thread that created it.
		mHandler = new Handler(new MsgCallBack());

		DisplayMetrics dm = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(dm);
		screenWidth = dm.widthPixels;
		screenHight = dm.heightPixels;
		Log.e("niubility",  "屏幕高：" +  screenHight);


		mVibrator = (Vibrator) this.getSystemService(VIBRATOR_SERVICE);

		titleLayout = this.findViewById(R.id.titleView);

		Intent intent = getIntent();

		_deviceIp = intent.getStringExtra("deviceip");
		_deviceId = intent.getStringExtra("deviceid");
		// A -1 from CalcTool means the camera size is unknown, and 640x480 is used instead.
		video_Width = CalcTool.getDeviceCameraWidth(_deviceId);
		video_Height = CalcTool.getDeviceCameraHeight(_deviceId);
		if (video_Width == -1) video_Width = 640;
		if (video_Height == -1) video_Height = 480;


		mVideoView = this.findViewById(R.id.video);

		// Initial scale is a percentage that fits the frame into the screen height or into three
		// quarters of the width. With 1080x2340 screen values and 640x480 video, height gives 225
		// and width gives 274.2, and the smaller, 225, wins.
		double heightPercent = 100.0 * (double) MainActivity.screenHigh / video_Height;
		double widthPercent = 100.0 * (3*(double) MainActivity.screenWidth) / (4*video_Width);

		double per = Math.min(heightPercent, widthPercent);

		mVideoView.setInitialScale((int)per);



		videoLayout = (LinearLayout) this.findViewById(R.id.video_layout);

		fullScreenLayout = (RelativeLayout) this.findViewById(R.id.fullscreen_layout);

		mFullScreenVideoView = (WebView)  this.findViewById(R.id.fullscreen_video);

		// Full screen divides by the swapped video sides and takes the larger ratio, so the frame
		// fills the screen. With the same numbers, 100*1080/640 = 168.75 and 100*2340/480 = 487.5,
		// so the scale is 487.
		heightPercent = 100.0 * (double) MainActivity.screenHigh / video_Width;
		widthPercent = 100.0 * (double) MainActivity.screenWidth / video_Height;
		per = Math.max(heightPercent, widthPercent);
		mFullScreenVideoView.setInitialScale((int)per);

		WebSettings webSettings = mFullScreenVideoView.getSettings();
		webSettings.setUseWideViewPort(true); //将图片调整到适合webview的大小
		webSettings.setLoadWithOverviewMode(true); // 缩放至屏幕的大小

		// Drag moves are consumed so the full-screen page does not pan, while down and up events
		// still reach the WebView.
		mFullScreenVideoView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_MOVE) {

					return true;
				}

				return false;
			}
		});

		mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		handShake = (HandShake) findViewById(R.id.hand_shakex);
		cameraSwitch = (ImageButton) findViewById(R.id.camera_switch);

		sp = getSharedPreferences("rosmentor", MODE_PRIVATE);
		speedValue= sp.getInt("rosmentor_speed", 80);

		seekbar = (SeekBar) findViewById(R.id.seekbar);
		tv_size1 = (TextView) findViewById(R.id.tv_size1);
		tv_size1.setText(String.valueOf(speedValue));
        // The slider stores speed minus 10, so progress 0 means speed 10. The listener below adds
        // the 10 back.
        seekbar.setProgress(speedValue - 10);
		seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
										  boolean fromUser) {
				speedValue = progress + 10;
				tv_size1.setText(String.valueOf(speedValue));
				// commit writes synchronously on every change, so the last speed survives a
				// restart.
				sp.edit().putInt("rosmentor_speed", speedValue).commit();
			}
		});

		turnSeek = findViewById(R.id.seekbar_turn);
		turnValueTv = findViewById(R.id.turn_value);
		turnValueTv.setVisibility(View.GONE);
		turnSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				turning = true;
				// Integer division truncates toward zero, and 60 is the rest position. Progress
				// 160 gives 1, then -1 after the sign flip; any progress from 0 to 159 gives 0.
				turnAngle = (progress - 60) / 100;
				turnAngle *= -1;
				turnValueTv.setText(String.valueOf(turnAngle));

			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// On release the slider snaps back to rest and steering stops being held.
				seekBar.setProgress(60);
				turning = false;
			}
		});

		switchButton = (SwitchButton) findViewById(R.id.switch_button);
		switchButton.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(SwitchButton view, boolean isChecked) {
				// Checked means tilt mode. Unchecking resets the tilt indicator and stops the car
				// so no tilt command keeps running.
				controlMode = !isChecked;
				if (controlMode){
					handShake.setOriention(-2);
					sendCarCmd(0,0,0,0);
				}else{
					boolean isExistGravity = existGyroscope(getBaseContext());
					if (!isExistGravity) {

						Toast.makeText(getBaseContext(), R.string.no_support_gravity_control, Toast.LENGTH_LONG).show();

						// The uncheck is posted rather than done here, so it runs after this
						// callback returns. It then re-enters this listener with isChecked false,
						// which stops the car.
						Message msg = new Message();

						msg.what = MSG_SWITCH_CLOSE;

						mHandler.sendMessage(msg);
					}
				}

			}
		});

		cameraUp = findViewById(R.id.camera_up_btn);
		cameraUp.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
					// 按下
					case MotionEvent.ACTION_DOWN:
						// Each press clears the long-press flag. The timer sets it again after
						// about four 50 ms ticks of holding.
						isLongClick = false;
						cameraUpMove = true;
						break;
					case MotionEvent.ACTION_CANCEL:
					case MotionEvent.ACTION_UP:
						isLongClick = false;
						// Release always gives one step if the button was held, so a quick tap
						// moves the camera once. Up lowers servo 1.
						if (cameraUpMove) servos1Minus();
						cameraUpMove = false;
						break;
				}
				return false;
			}
		});

		cameraDown = findViewById(R.id.camera_down_btn);
		cameraDown.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
					// 按下
					case MotionEvent.ACTION_DOWN:
						isLongClick = false;
						cameraDownMove = true;
						break;
					case MotionEvent.ACTION_CANCEL:
					case MotionEvent.ACTION_UP:
						isLongClick = false;
						// Down raises servo 1, clamped at JOINT_MAX1.
						if (cameraDownMove) servos1Plus();
						cameraDownMove = false;
						break;
				}
				return false;
			}
		});

		cameraLeft = findViewById(R.id.camera_left_btn);
		cameraLeft.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
					// 按下
					case MotionEvent.ACTION_DOWN:
						isLongClick = false;
						cameraLeftMove = true;
						break;
					case MotionEvent.ACTION_CANCEL:
					case MotionEvent.ACTION_UP:
						isLongClick = false;
						// Left raises servo 2, in the same direction as a leftward fling.
						if (cameraLeftMove) servos2Plus();
						cameraLeftMove = false;
						break;
				}
				return false;
			}
		});

		cameraRight = findViewById(R.id.camera_right_btn);
		cameraRight.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
					// 按下
					case MotionEvent.ACTION_DOWN:
						isLongClick = false;
						cameraRightMove = true;
						break;
					case MotionEvent.ACTION_CANCEL:
					case MotionEvent.ACTION_UP:
						isLongClick = false;
						// Right lowers servo 2.
						if (cameraRightMove) servos2Minus();
						cameraRightMove = false;
						break;
				}
				return false;
			}
		});

		ackerLFControlView = findViewById(R.id.acker_turn);
		ackerLFControlView.setHorizontalChangeListener(new AckerLFControlView.AckerLFControlChangeListener() {
			@Override
			public void onAckerLFControlChange(View view, int position) {
				// Set true here and cleared only when the turn slider is released. The vertical
				// controller reads it to resend the steering.
				turning = true;

				// Devices whose id contains "1.0" steer through angular z. Others steer through
				// servo 3.
				if (_deviceId.contains("1.0")){
					// Maps 0..100 to 0.65..-0.65 after rounding to two places. Position 0 gives
					// 0.65, 50 gives 0, and 100 gives -0.65.
					zAngle = keep2DoubleValue((position * 1.3) / 100 - 0.65) * -1;
					sendCarCmd(getAheadValue(xyAngle), 0, 0, zAngle);
				} else{
					// Position 0..100 is mapped by CalcTool.map onto the
					// LEFT_POS_LIMIT..RIGHT_POS_LIMIT pulse range.
					turnAngle = (int) CalcTool.map(position, 0, 100, LEFT_POS_LIMIT, RIGHT_POS_LIMIT);
					sendArmJoint(3, turnAngle, 0.02);
				}

				Log.i("hiwonder3", "percent:"+position+ "     turnAngle:" +turnAngle);
			}
		});

		verticalController = findViewById(R.id.vertical_controller);
		verticalController.setVerticalChangeListener(new VerticalController.VerticalChangeListener() {
			@Override
			public void onVerticalChange(int item) {
				// Item 0 reverses, 1 stops and 2 drives ahead. Any other value stops.
				switch (item) {
					case 0:
						Log.d("hiwonder", "low");
						xyAngle = 270;
						break;
					case 1:
						Log.d("hiwonder", "mid");
						xyAngle = 0;
						break;
					case 2:
						Log.d("hiwonder", "high");
						xyAngle = 90;
						break;
					default:
						xyAngle = 0;
						break;
				}

				// At speed 80, getAheadValue gives -0.36, 0 or 0.36 for the three items. zAngle
				// keeps any current steering on "1.0" devices.
				sendCarCmd(getAheadValue(xyAngle), getYawValue(xyAngle), 0, zAngle);

				if (!_deviceId.contains("1.0")) {
					// The servo steering is resent with each drive change while the turn control
					// is held.
					if (turning) sendArmJoint(3, turnAngle, 0.02);
				}
			}
		});


		mGestureDetector = new GestureDetector(this,mOnGestureListener);
		mGestureDetector.setOnDoubleTapListener(mDoubleTapListener);

		setVideoViewTouch();

		// timer for hide infos and send message
		SetTimerTaskShowHide();

	}

	/**
	 * Returns whether the device has a default gyroscope sensor. The switch uses this to decide
	 * whether tilt mode can be enabled.
	 */
	public static boolean existGyroscope(Context context) {
		// 获取传感器管理器的实例
		SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		//通过传感器管理器获得相应的传感器
		Sensor gyroscopeSensor = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
		//根据返回的结果判断是否支持
		if(gyroscopeSensor != null){
			//支持
			return true;
		}else{
			//不支持
			return false;
		}
	}

	@SuppressLint("ClickableViewAccessibility")
	public void setVideoViewTouch(){
		// Any touch on the video area shows the title bar and restarts its 25-second hide
		// countdown.
		videoLayout.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {

				Log.d("niubility", "点点点" );
				titleLayout.setVisibility(View.VISIBLE);
				cntTitle = 0;
				return true;
			}
		});

		mVideoView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Returning true keeps the WebView from scrolling or zooming the stream itself;
				// all touches go to the gesture detector.
				mGestureDetector.onTouchEvent(event);
				return true;
			}
		});

	}

	private GestureDetector.OnGestureListener mOnGestureListener = new GestureDetector.OnGestureListener() {
		@Override
		public boolean onDown(MotionEvent e) {
			// Every touch-down re-shows the title bar and restarts its countdown.
			titleLayout.setVisibility(View.VISIBLE);
			cntTitle = 0;
			return false;
		}

		@Override
		public void onShowPress(MotionEvent e) {
			Log.i("hiwonder6","onShowPress: " + e.toString());
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			Log.i("hiwonder6","onSingleTapUp: " + e.toString());

			titleLayout.setVisibility(View.VISIBLE);
			cntTitle = 0;

			return false;
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			Log.i("hiwonder6","onScroll: " + e1.toString() + ", " + e2.toString());
			return false;
		}

		@Override
		public void onLongPress(MotionEvent e) {
			Log.i("hiwonder6","onLongPress: " + e.toString());
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2,
		                       float velocityX, float velocityY) {
			Log.i("VideoPlay","onFling: " + e1.toString()+ ", " + e2.toString());
			// Whichever axis moved more decides between tilting servo 1 and panning servo 2.
			if (absDiff(e1.getY(), e2.getY()) > absDiff(e2.getX(), e1.getX())) {
				// A fling only counts if it travels more than 70 px and moves faster than 500 px/s
				// along that axis.
				if (absDiff(e2.getY(), e1.getY()) > FLING_MIN_DISTANCE
						&& Math.abs(velocityY) > FLING_MIN_VELOCITY) {
					if (e2.getY() > e1.getY()) {
						servos1Plus();
					} else {
						servos1Minus();
					}
				}
			} else { // 左右滑动大

				// A rightward fling lowers servo 2 and a leftward one raises it, matching the
				// right and left buttons.
				if (absDiff(e1.getX(), e2.getX()) > FLING_MIN_DISTANCE
						&& Math.abs(velocityX) > FLING_MIN_VELOCITY) {
					if (e2.getX() > e1.getX()) {
						servos2Minus();
					} else {
						servos2Plus();
					}
				}
			}
			return false;
		}

	};

	private GestureDetector.OnDoubleTapListener mDoubleTapListener = new GestureDetector.OnDoubleTapListener() {
		@Override
		public boolean onDoubleTap(MotionEvent e) {
			Log.i("hiwonder6", "onDoubleTap: " + e.toString());
			// Double-tap recentres both camera servos at 1500 over a duration of 1.0 instead of
			// the 0.02 used for steps.
			servo1Angle = 1500;
			servo2Angle = JOINT_MIN + ((JOINT_MAX - JOINT_MIN) / 2);
			sendArmJoint(1, servo1Angle, 1.0);
			sendArmJoint(2, servo2Angle, 1.0);
			return false;
		}

		@Override
		public boolean onDoubleTapEvent(MotionEvent e) {
			Log.i("hiwonder6", "onDoubleTapEvent: " + e.toString());
			return false;
		}

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			Log.i("hiwonder6", "onSingleTapConfirmed: " + e.toString());
			return false;
		}
	};

	private void playVibrator(){
		if(mVibrator!=null) mVibrator.vibrate(30);
	}

	/**
	 * Upper limit for servo 1 only. servos1Plus clamps at 1850, so from 1500 the steps run 1600,
	 * 1700, 1800, 1850.
	 */
	private  static final  int JOINT_MAX1 = 1500 + 350;

	private  static final  int JOINT_MIN1 = 1500 - 1000;

	/**
	 * Pulse range for steering servo 3 on devices without "1.0" in the id.
	 */
	private  static final  int LEFT_POS_LIMIT = 1179;
	private  static final  int RIGHT_POS_LIMIT = 1821;

	private  static final  int LEFT_POS_LIMIT_V1 = 1056;
	private  static final  int RIGHT_POS_LIMIT_V1 = 1944;

	/**
	 * Limits for servo 2, and the lower limit for servo 1.
	 */
	private  static final  int JOINT_MAX = 2500;//1500 + (1500 - 500)
	private  static final  int JOINT_MIN = 500;//1500 - (1500 - 500)
	private static final int FLING_MIN_DISTANCE = 70;
	private static final int FLING_MIN_VELOCITY = 500;

	public static final int MSG_HIDE_VIDEO_TITLE = 1;
	public static final int MSG_HIDE_HANDSHAKE = 2;
	public static final int MSG_SEND_TASK = 3;
	public static final int MSG_HIDE_ATTITUDE = 4;
	public static final int MSG_HALF_SECOND = 5;
	public static final int MSG_DISTANCE_UPDATA = 6;
	public static final int MSG_PLAYTYPE_SUCCESS = 7;
	public static final int MSG_PLAYTYPE_FAIL = 8;
	public static final int MSG_SEND_MOVE_COMMAND = 9;
	public static final int MSG_HORIZONTAL_SLIDER_CHANGE = 10;
	public static final int MSG_SERVO_PLUS = 11;
	public static final int MSG_SERVO_MINUS = 12;
	public static final int MSG_SWITCH_CLOSE = 13;
	public static final int MSG_CONTROL_CAMERA = 14;
	public static final int MSG_CONTROL_LEFT = 15;
	public static final int MSG_CONTROL_RIGHT = 16;

	/**
	 * Tilt dead zone in degrees: pitch between -15 and 15, and roll between -15 and 30.
	 */
	public static final int LEFT_ANGLE = 90 - 75;
	public static final int FORWARD_ANGLE = -15;
	public static final int BACKWARD_ANGLE = 30;
	public static final int RIGHT_ANGLE = -15;

	/**
	 * Runs on the main thread. MSG_CONTROL_CAMERA repeats the step of a held camera button once
	 * per timer tick.
	 */
	class MsgCallBack implements Handler.Callback {
		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {

				case MSG_HIDE_VIDEO_TITLE :
					titleLayout.setVisibility(View.GONE);

					break;
				case MSG_HALF_SECOND:
					// Counts half-seconds from 0 to 6 and wraps back to 0 after 6.
					Heartbeat++;
					 if (Heartbeat > 6){
	                     Heartbeat = 0;
	                 }
					break;

				// Unchecking fires the switch listener again, which puts the screen back into
				// button mode.
				case MSG_SWITCH_CLOSE:
					switchButton.setChecked(false);
					break;

				case MSG_CONTROL_CAMERA:{
					// Only the first held direction is served, checked in the order left, right,
					// up, down.
					if (isLongClick) {
						if (cameraLeftMove){
							servos2Plus();
						} else if (cameraRightMove){
							servos2Minus();
						} else if (cameraUpMove){
							servos1Minus();
						} else if (cameraDownMove){
							servos1Plus();
						}
					}
					break;
				}

				default:
					break;
			}
			return true;
		}
	}

	/**
	 * Set by the timer after a camera button is held about 200 ms, and cleared on each press and
	 * release.
	 */
	boolean isLongClick;

	private void SetTimerTaskShowHide() {
		// Runs on the Timer thread every 50 ms after a 0 delay. Views are only read here, and
		// every change goes through mHandler.
		timerShow.schedule (new TimerTask() {
			@Override
			public void run() {
				Message message;
				// 501 ticks of 50 ms pass before the hide message is posted.
				if (titleLayout.getVisibility() ==View.VISIBLE ){
					cntTitle ++;
					// do:  显示超过 25 秒后 hide
					if (cntTitle > 500) {
						message = new Message();
						message.what = MSG_HIDE_VIDEO_TITLE;
						mHandler.sendMessage(message);
						cntTitle = 0;
					}
				}
				else{
					cntTitle = 0;
				}

				// do: 每隔 50 毫秒 send task
				message = new Message();
				message.what = MSG_SEND_TASK;
				mHandler.sendMessage(message);

				// do: 每隔半秒 inc heart beat cnt
				timerCnt++;
				// Every 10th tick, that is 500 ms, posts MSG_HALF_SECOND.
				if(timerCnt >=10) {
					message = new Message();
					message.what = MSG_HALF_SECOND;
					mHandler.sendMessage(message);
					timerCnt = 0;
				}

				if (leftTurnning){
					Message msg = new Message();
					msg.what = MSG_CONTROL_LEFT;
					mHandler.sendMessage(msg);
				}

				if (rightTurnning){
					Message msg = new Message();
					msg.what = MSG_CONTROL_RIGHT;
					mHandler.sendMessage(msg);
				}

				// The counter must pass 3 while the button stays down, so isLongClick becomes true
				// on the 4th tick, about 200 ms in. Releasing resets it.
				if (cameraLeftMove && !isLongClick) {
					leftLongClickCnt++;
					if (leftLongClickCnt > 3) {
						isLongClick = true;
						leftLongClickCnt = 0;
					}
				} else {
					leftLongClickCnt = 0;
				}

				if (cameraRightMove && !isLongClick) {
					rightLongClickCnt++;
					if (rightLongClickCnt > 3) {
						isLongClick = true;
						rightLongClickCnt = 0;
					}
				} else {
					rightLongClickCnt = 0;
				}

				if (cameraUpMove && !isLongClick) {
					upLongClickCnt++;
					if (upLongClickCnt > 3) {
						isLongClick = true;
						upLongClickCnt = 0;
					}
				} else {
					upLongClickCnt = 0;
				}

				if (cameraDownMove && !isLongClick) {
					downLongClickCnt++;
					if (downLongClickCnt > 3) {
						isLongClick = true;
						downLongClickCnt = 0;
					}
				} else {
					downLongClickCnt = 0;
				}

				// Once set, one camera step is requested per 50 ms tick until release clears the
				// flag.
				if (isLongClick) {
					Message msg = new Message();
					msg.what = MSG_CONTROL_CAMERA;
					mHandler.sendMessage(msg);
				}
			}
		}, 0,50);
	}

	/**
	 * Absolute difference of the two coordinates.
	 */
	private float absDiff(float start, float end) {
		if (start > end) {
			return start - end;
		} else {
			return end - start;
		}
	}

	/**
	 * Steps down by 100 while above JOINT_MIN. If it is at or below that limit, it sets the value
	 * to JOINT_MIN and vibrates instead of sending.
	 */
	private void servos1Minus() {
		if (servo1Angle > JOINT_MIN) {
			servo1Angle -= step;
			sendArmJoint(1, servo1Angle, 0.02);
		} else {
			servo1Angle = JOINT_MIN;
			playVibrator();
		}
	}

	/**
	 * Steps up by at most 100 and never past JOINT_MAX1. At the limit, it vibrates.
	 */
	private void servos1Plus() {
		if (servo1Angle < JOINT_MAX1) {
			servo1Angle = Math.min(servo1Angle + step, JOINT_MAX1);
			sendArmJoint(1, servo1Angle, 0.02);
		} else {
			servo1Angle = JOINT_MAX1;
			playVibrator();
		}
	}

	/**
	 * Servo 2 starts at 1500, so 100-steps land exactly on 500 before the vibrate branch is
	 * reached.
	 */
	private void servos2Minus() {
		if (servo2Angle > JOINT_MIN) {
			servo2Angle -= step;
			sendArmJoint(2, servo2Angle, 0.02);
		} else {
			servo2Angle = JOINT_MIN;
			playVibrator();
		}
	}
	/**
	 * Steps of 100 from 1500 land exactly on 2500, and the next press vibrates.
	 */
	private void servos2Plus() {
		if (servo2Angle < JOINT_MAX) {
			servo2Angle += step;
			sendArmJoint(2, servo2Angle, 0.02);
		} else {
			servo2Angle = JOINT_MAX;
			playVibrator();
		}
	}

	@Override
	protected void onResume() {
		// The camera stream is reloaded on every resume, and its URL is kept for full screen and
		// camera switching.
		url = "http://";
		url += _deviceIp;
		url += ":8080/stream?topic=/ascamera/camera_publisher/rgb0/image";
		mVideoView.loadUrl(url);
		mVideoView.setBackgroundColor(0);

		String portAndIp = "ws://"+ _deviceIp + ":9090";
		URI uri = URI.create(portAndIp);
		// A new client is created on every resume. Incoming messages are only logged.
		client = new JWebSocketClient(uri) {
			@Override
			public void onMessage(String message) {
				Log.e("JWebSClientService", message);
			}
		};

		// connectBlocking waits for the handshake, so it runs off the main thread. A stop command
		// is sent half a second after connecting.
		Thread thread = new Thread("sendThread") {
			public void run() {
				try {
					client.connectBlocking();
					sleep(500);
					sendCarCmd(0,0,0,0);
					sleep(200);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		thread.start();

		super.onResume();
		// Orientation events feed onSensorChanged, which ignores them unless tilt mode is on.
		mSensorManager.registerListener(this,
				mSensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION),
				SensorManager.SENSOR_DELAY_GAME);
	}

	@Override
	protected void onStop() {
		mSensorManager.unregisterListener(this);
		super.onStop();
	}
	@Override
	protected void onPause() {
		// The stop is sent while the socket is still connected, before disconnectAllSocket closes
		// it.
		sendCarCmd(0,0,0,0);
		mSensorManager.unregisterListener(this);
		WebSocketUtils.disconnectAllSocket(client);
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// The timer is cancelled first so no new messages reach the handler while the views are
		// torn down.
		timerShow.cancel();
		String html = "";
		// An empty page replaces the stream so the connection is dropped before the WebView is
		// destroyed.
		mVideoView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
		mVideoView.clearCache(true);
		mVideoView.destroy();
		mVideoView = null;

		mFullScreenVideoView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
		mFullScreenVideoView.clearCache(true);
		mFullScreenVideoView.destroy();
		mFullScreenVideoView = null;
		// Clears pending hide and camera-step messages that would touch views after destroy.
		mHandler.removeCallbacksAndMessages(null);

		mSensorManager.unregisterListener(this);

		super.onDestroy();
	}

	/**
	 * Rounds half-up to two places. BigDecimal takes the exact binary value of the double, so
	 * 36.105555 becomes 36.11.
	 */
	private double keep2DoubleValue(double f) {
		BigDecimal b = new BigDecimal(f);
		return b.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
	}

	/**
	 * Maps the slider speed linearly, rounds it to two places, then divides by 100. Speed 80 gives
	 * 35.5556 + 0.55 = 36.1056, then 36.11, then 0.3611. Speed 10 gives 0.0499.
	 */
	private double convertSpeed(int value) {
		double speed = value * 0.4444444444444444 + 0.55;
		return keep2DoubleValue(speed) / 100;
	}

	/**
	 * Scales the speed by the sine of the direction and is negative for 180 to 360 degrees. 90
	 * gives 0.36 at speed 80, 270 gives -0.36, and 0 or any angle outside 0..360 gives 0.
	 */
	private double getAheadValue( int angle) {
		double e = 0;
		if (angle >= 0 && angle <= 90) {
			e = convertSpeed(speedValue) * Math.sin(getRadians(angle));
		} else if(angle > 90 && angle <= 180){
			e = convertSpeed(speedValue) * Math.sin(getRadians(180 - angle));
		} else if(angle > 180 && angle <= 270){
			// 270 - angle is 0 at 270, so cos gives full reverse speed straight back.
			e = -convertSpeed(speedValue) * Math.cos(getRadians(270 - angle));
		} else if(angle > 270 && angle <= 360){
			e = -convertSpeed(speedValue) *  Math.sin(getRadians(360 - angle));
		}
		BigDecimal b = new BigDecimal(e);
		return b.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
	}

	/**
	 * Returns 0 for every angle, so drive commands never set linear y.
	 */
	private double getYawValue(int angle) {
		return 0;
	}

	/**
	 * Degrees to radians using 57.3 as the divisor, so 90 gives about 1.5707.
	 */
	private double getRadians(int angle){
		return (double) angle / 57.3;
	}

	/**
	 * Sends one servo move to the PWM servo topic. The second argument is written into
	 * msg.state[0].position and the third into msg.duration. Callers pass a target such as 1500
	 * and a time such as 0.02. Errors are swallowed, nothing is sent unless the socket is open,
	 * and the result is always true.
	 */
	private boolean sendArmJoint(int id, int duration, double position) {
		try {
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("op", "publish");
			jsonObject.put("topic", "/ros_robot_controller/pwm_servo/set_state");

			JSONObject msg = new JSONObject();
			JSONArray state = new JSONArray();

			JSONObject map = new JSONObject();
			JSONArray idArray = new JSONArray();
			idArray.put(id);
			// id and position are each one-element arrays, so one servo is addressed per message.
			map.put("id",idArray);
			JSONArray durationArray = new JSONArray();
			durationArray.put(duration);
			map.put("position", durationArray);

			state.put(map);

			msg.put("state", state);
			msg.put("duration", position);


			jsonObject.put("msg", msg);
			Log.i("hiwonder3",  jsonObject.toString());
			if (client != null && client.isOpen()) {
				client.send(jsonObject.toString());
			}
		} catch (Exception ignored) {
		}
		return true;
	}

	/**
	 * 获取手机方向
	 */
	@Override
	public void onSensorChanged(SensorEvent sensorEvent) {
		// Tilt commands are only produced when the switch has turned button mode off.
		if (controlMode) return;
		float[] values = sensorEvent.values;
		int sensorType = sensorEvent.sensor.getType();
		if (sensorType == Sensor.TYPE_ORIENTATION) {
			float y = values[1];// y 轴方向的位置
			float z = values[2];// z 轴方向的位置

			float range1 = 0;
			float range2 = 0;
			// Inside the dead zone the car is stopped once, when the previous direction was not
			// neutral, and then the event is ignored.
			if (z > FORWARD_ANGLE && z < BACKWARD_ANGLE && y < LEFT_ANGLE && y > RIGHT_ANGLE) {
				if (curOriention != -2) {
					handShake.setOriention(-2);
					curOriention = -2;
					sendCarCmd(0,0,0,0);
				}
				return;
			}
			// range1 and range2 measure how far roll and pitch are outside their bands. Either is
			// 0 when that axis is inside.
			if (z > BACKWARD_ANGLE) {
				range1 = Math.abs(BACKWARD_ANGLE - z);
			} else if (z < FORWARD_ANGLE) {
				range1 = Math.abs(FORWARD_ANGLE - z);
			}
			if (y < RIGHT_ANGLE) {
				range2 = Math.abs(RIGHT_ANGLE - y);
			} else if (y > LEFT_ANGLE) {
				range2 = Math.abs(LEFT_ANGLE - y);
			}
			// The axis further past its band wins. A tie, including both 0 at pitch exactly 15,
			// falls to the turn branch.
			if (range1 > range2) {
				// The distances only match when roll is below -15, which means forward. Roll above
				// 30 means backward.
				if (range1 == Math.abs(z - FORWARD_ANGLE)) { // 前
					if (curOriention != 0) {
						handShake.setOriention(0);
						curOriention = 0;
						// At speed 80 this sends linear x 0.36. The backward case below sends
						// -0.36.
						sendCarCmd(getAheadValue(90), getYawValue(90), 0,0);
					}
				} else {//后
					if (curOriention != 2) {
						handShake.setOriention(2);
						curOriention = 2;
						sendCarCmd(getAheadValue(270), getYawValue(270), 0,0);
					}
				}
			} else {
				// The distances only match when pitch is at or above 15, which turns left.
				// Otherwise pitch is below -15 and the car turns right.
				if (range2 == Math.abs(y - LEFT_ANGLE)) { // 左
					if (curOriention != 3) {
						handShake.setOriention(3);
						curOriention = 3;
						// The turn rate is six times the linear speed: 0.3611 * 6 = 2.1666,
						// rounded to 2.17, and -2.17 for right.
						sendCarCmd(0,0,0, keep2DoubleValue(convertSpeed(speedValue) * 6));
					}
				} else { // 右
					if (curOriention != 1) {
						handShake.setOriention(1);
						curOriention = 1;
						sendCarCmd(0,0,0, keep2DoubleValue(-convertSpeed(speedValue) * 6));
					}
				}
			}
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	public void onBackPressed() {
		finish();
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			// Full screen loads the same URL in the large view and stops the small one, so only
			// one stream is open at a time.
			case R.id.fullscreen:
				videoLayout.setVisibility(View.GONE);
				titleLayout.setVisibility(View.GONE);
				fullScreenLayout.setVisibility(View.VISIBLE);
				mFullScreenVideoView.loadUrl(url);
				mVideoView.stopLoading();
				break;
			case R.id.fullscreen_back_button:
				mFullScreenVideoView.stopLoading();

				mVideoView.loadUrl(url);

				videoLayout.setVisibility(View.VISIBLE);
				titleLayout.setVisibility(View.VISIBLE);
				fullScreenLayout.setVisibility(View.GONE);
				break;
			case R.id.left_button:
				finish();
				break;
			case R.id.hide_view:
				titleLayout.setVisibility(View.GONE);
				break;
			case R.id.camera_switch:
				// Toggles between two stream topics. The first press after resume sets cameraDeep
				// false and loads the second topic. Only the small view is reloaded; full screen
				// picks up the new URL on its next entry.
				cameraDeep = !cameraDeep;

				url = "http://";
				url += _deviceIp;
				if (cameraDeep) {
					cameraSwitch.setImageResource(R.drawable.jetautopro_camera1);
					url += ":8080/stream?topic=/depth_cam/rgb/image_raw&type=ros_compressed";
				} else {
					cameraSwitch.setImageResource(R.drawable.jetautopro_camera2);
					url += ":8080/stream?topic=/depth_cam/image_raw&type=ros_compressed";
				}
				mVideoView.loadUrl(url);
				break;
			case R.id.contact_button:
				ContactDialog.createDialog(getFragmentManager());
				break;
			case R.id.video_take_photo:
				// DisplayUtils reports whether saving the current frame worked. The toast shows
				// MainActivity.photofile_path on success.
				boolean ret =  DisplayUtils.getBitmap(mVideoView);
				if (ret) Toast.makeText(getBaseContext(), getString(R.string.video_take_photo_text) + MainActivity.photofile_path, Toast.LENGTH_LONG).show();
				else Toast.makeText(getBaseContext(), R.string.save_fail, Toast.LENGTH_LONG).show();
				break;
			default:
				break;

		}
	}

	/**
	 * Publishes a velocity message with linear x, y and z and angular z, and always sends 0 for
	 * angular x and y. Like sendArmJoint, it does nothing while the socket is closed and swallows
	 * JSON or send errors.
	 */
	public void sendCarCmd(double linearx, double lineary, double linearz, double angularz) {
		try {
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("op", "publish");
			// The device id picks the topic: ids containing "1.0" use /app/cmd_vel.
			if (_deviceId.contains("1.0")) jsonObject.put("topic", "/app/cmd_vel");
			else jsonObject.put("topic", "/controller/cmd_vel");

			JSONObject msg = new JSONObject();
			JSONObject linear = new JSONObject();
			JSONObject angular = new JSONObject();
			linear.put("x", linearx);
			linear.put("y", lineary);
			linear.put("z", linearz);
			angular.put("x", 0.0);
			angular.put("y", 0.0);
			angular.put("z", angularz);

			msg.put("linear", linear);
			msg.put("angular", angular);

			jsonObject.put("msg", msg);
			Log.i("hiwonder3", jsonObject.toString());
			if (client != null && client.isOpen()) {
				client.send(jsonObject.toString());
			}
		} catch (Exception ignored) {
		}
	}
}
