/*
 * Runs a remote-control screen for a networked device. It shows the device's camera page from port
 * 8080 in a WebView and turns joystick moves, arm sliders, flings on the video and button taps
 * into RPC calls that postRpc sends to port 9030. Holding either arm slider starts a worker
 * thread. Every 20 ms the worker steps one value in currentAngleInfos, posts it, and asks the
 * main-thread Handler to refresh the labels; releasing the slider clears the matching
 * adjustingServos flag, which ends the loop. A 50 ms Timer feeds the same Handler to hide the
 * title bar and send a Heartbeat RPC. onResume loads the stream and sends LoadFunc, and the back
 * or left button sends UnloadFunc before finishing.
 */
package com.Mellador.Pi.Activity.TankPi;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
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

import com.Mellador.Pi.Delay;
import com.Mellador.Pi.GuidanceAtivity;
import com.Mellador.Pi.MainActivity;
import com.Mellador.Pi.R;
import com.Mellador.Pi.component.VerticalSeekBar;
import com.Mellador.Pi.connect.TcpSocket;
import com.Mellador.Pi.utils.DisplayUtils;
import com.Mellador.Pi.utils.RemoteControlView;
import com.Mellador.Pi.utils.Toast_xiaomi;
import com.Mellador.Pi.widget.HandShakeVariableSpeed;
import com.deng.netlibrary.netLib.ZyNetHttps;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Video and move Activity
 */

@SuppressLint({"NewApi", "HandlerLeak"})
public class TankPi_Control_Robotic_Arm_Activity extends Activity implements HandShakeVariableSpeed.DirectionListener,View.OnTouchListener, View.OnClickListener,VerticalSeekBar.SlideChangeListener{
	// What codes for mHandler's MsgCallBack. The timer posts 1, 3, 5 and 6, and adjustAngleThread
	// posts 9.
	public static final int MSG_HIDE_VIDEO_TITLE  		= 1;
	public static final int MSG_HIDE_HANDSHAKE  		= 2;
	public static final int MSG_SEND_TASK  				= 3;
	public static final int MSG_HIDE_ATTITUDE 			= 4;
	public static final int MSG_HALF_SECOND 			= 5;
	public static final int MSG_DISTANCE_UPDATA 		= 6;
	public static final int MSG_PLAYTYPE_SUCCESS 		= 7;
	public static final int MSG_PLAYTYPE_FAIL 			= 8;
	public static final int MSG_PLAYTYPE_button 			= 9;

	// onFling acts only when the drag along the dominant axis exceeds 20 px and the speed along
	// that axis exceeds 200 px/s.
	private static final int FLING_MIN_DISTANCE = 20;
	private static final int FLING_MIN_VELOCITY = 200;
	// Limits for the fling-driven pulses. With servoStep 50 and a start of 1500, the horizontal
	// pulse reaches either limit after 20 flings, and the vertical pulse reaches 2050 after 11
	// flings.
	final static int minAngle_horizontal = 500;
	final static int maxAngle_horizontal = 2500;
	final static int minAngle_vertical = 500;
	final static int maxAngle_vertical = 2050;
	final static int servoStep = 50;
	// Read from the "deviceip" intent extra in onCreate. It is the host for the stream, snapshot
	// and RPC URLs.
	private String _deviceIp = "";

	TcpSocket playTypeSocket = null;

	TcpSocket dataSocket = null;

	private int toast = 0;

	private int timerCnt_old = 0;

	private int selectMode = 0;
	private int selectModeBck = 0;

	private int cntTitle = 0;

	private boolean startCntFlag = false;
	private int timerCntButton = 0;

	private int Heartbeat = 0;

	Timer timerShow = new Timer();

	private boolean stopFlag = false;

	private Handler mHandler;

	private int indexCustom = 0;

	// onFling clears this when the pulse was already at its limit. It then vibrates instead of
	// sending and sets the flag back to true.
	private boolean msgNeedSend = true;

	// Pulse values last sent by onFling. resetAllServo sets both back to 1500.
	private int servo19Angle = 1500; 
	private int servo20Angle = 1500; 
	private GestureDetector mGestureDetector = null;
	// Stays -1 until the joystick first reports a direction, when onDirection stores hand_shake
	// here. Any other positive id makes onDirection return without sending.
	private int touchViewId = -1;

	private int HandShakeMsgType;

	private int cntHandShake = 0;

	public static int screenWidth;
	public static int screenHight;

	private WebView mVideoView = null;
	private RelativeLayout titleLayout;
	private String url = null;
	private String urll;

	private int idPlus = 255;
	private int idMinus = 255;
	private int timerCnt = 0;
	boolean limit_Plus = false, limit_Minus = false;

	private int high=100;
	private int sata_high=0;

	private Vibrator mVibrator;
	private int current = 0; 
	private boolean m_TaskFlag;
	private Drawable drawable;
	RelativeLayout relativeLayout;
	private TextView tv_size;
	private TextView tv_size1;
	private LinearLayout videoLayout;
	private SeekBar seekbar1;
	private VerticalSeekBar  verticalSeekBar;
	// Index 0 is seekbar1 and index 1 is verticalSeekBar. True while an adjustAngleThread loop for
	// that index should keep running.
	private boolean[] adjustingServos = new boolean[2];
	// Amount added or removed per 20 ms tick: 10 for index 0 and 5 for index 1, set in onCreate.
	private int[] servosStep = new int[2];
	private ArrayList<SeekBar> seekbarsList = new ArrayList<>(1);
	// Value last computed for each arm control, shown in tv and sent by adjustServo.
	private int[] currentAngleInfos = new int[2];
	private TextView[] tv = new TextView[2];
	// Height of rl_seekbar, measured with UNSPECIFIED specs before layout, used to size seekbar1's
	// thumb.
	private int seekHeight;
	@SuppressLint({ "NewApi", "ClickableViewAccessibility", "InflateParams" })
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tankpi_control_robotic_arm);
		Log.e("VideoActivity", "onCreate");

		// The Handler is created on the main thread, so messages sent from the Timer and worker
		// threads run MsgCallBack on the UI thread, where the views can be changed.
		mHandler = new Handler(new MsgCallBack());

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);

		screenWidth = dm.widthPixels;
		screenHight = dm.heightPixels;

		Log.e("niubility","屏幕高："+screenHight);

		mVibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);

		titleLayout = (RelativeLayout) findViewById(R.id.titleView);


		mVideoView = (WebView) findViewById(R.id.video);

		// Initial zoom in percent is the smaller of height/480 and width×2.8/3200, times 100. For
		// example, a height of 1080 gives 225 and a width of 2340 gives 204.75, so the scale is
		// 204. It uses GuidanceAtivity's sizes, not dm.
		double a= GuidanceAtivity.screenHigh*100/480.0;
		double b= GuidanceAtivity.screenWidth*100*2.8/3200.0;
		int c=(int)Math.min(a,b);
		mVideoView.setInitialScale(c);

		videoLayout= (LinearLayout) findViewById(R.id.video_layout);
		RemoteControlView remoteControlView = (RemoteControlView) findViewById(R.id.rcv_remote);

		HandShakeVariableSpeed handShakeView = (HandShakeVariableSpeed) findViewById(R.id.hand_shake);
		HandShakeMsgType = -2;
		handShakeView.setDirectionListener(this);

		_deviceIp = this.getIntent().getStringExtra("deviceip");

		setVideoViewTouch();

		// Starts the 50 ms timer here; only onDestroy cancels it.
		SetTimerTaskShowHide();
		mGestureDetector = new GestureDetector(this, mOnGestureListener);

		mGestureDetector.setOnDoubleTapListener(mDoubleTapListener);

         relativeLayout = (RelativeLayout) findViewById(R.id.rl_seekbar);
		int makeMeasureSpec1 = View.MeasureSpec.makeMeasureSpec(0,
				View.MeasureSpec.UNSPECIFIED);
		int makeMeasureSpec2 = View.MeasureSpec.makeMeasureSpec(0,
				View.MeasureSpec.UNSPECIFIED);
		relativeLayout.measure(makeMeasureSpec1, makeMeasureSpec2);
		int width = relativeLayout.getMeasuredWidth();
		seekHeight = relativeLayout.getMeasuredHeight();
		tv[0] = (TextView) findViewById(R.id.tv1);
		seekbar1 = (SeekBar) findViewById(R.id.seekbar1);
		// Square thumb of 2×seekHeight−20 px, so a measured height of 40 gives a 60 px thumb.
		drawable = getNewDrawable(this, R.drawable.seekbar_reset, 2 * seekHeight - 20, 2 * seekHeight - 20);
		seekbar1.setThumb((BitmapDrawable) drawable);
		seekbar1.setPadding(0, 0, 0, 0);
		seekbar1.setThumbOffset(0);

		tv[1] = (TextView) findViewById(R.id.tv_size);

		// A range of 0..2 with rest at 1. Progress above or below 1 sets the direction adjustServo
		// steps in, and onStop snaps it back to 1.
		verticalSeekBar = (VerticalSeekBar) findViewById(R.id.verticalSeekBar);
		verticalSeekBar.setSelectColor(Color.parseColor("#00000000"));
		verticalSeekBar.setThumb(R.drawable.seekbar_reset_h);
		verticalSeekBar.setThumbSize(50, 50);
		verticalSeekBar.setmInnerProgressWidth(0);

		verticalSeekBar.setOnSlideChangeListener(this);
		verticalSeekBar.setMaxProgress(2);
		verticalSeekBar.setProgress(1);
		// seekbar1 is the only list entry, so setSeekBarListener installs a single listener with
		// index 0.
		seekbarsList.add(seekbar1);
		setSeekBarListener();
		for (int i = 0; i < adjustingServos.length; i++) {
			adjustingServos[i] = false;

		}

		// Starting values 300 and 60, the same values the bt_ button restores.
		for (int i = 0; i < currentAngleInfos.length; i++) {
			if (i == 0) {
				currentAngleInfos[i] = 300;
			} else {
				currentAngleInfos[i] = 60;
			}
		}
		for (int i = 0; i <servosStep.length ; i++) {
			if (i==0){
				servosStep[i]=10;
			}else {
				servosStep[i]=5;
			}

		}
	}






	// The first progress change while the flag for this index is false sets the flag and starts
	// one worker thread. The flag keeps later changes from starting a second loop.
	public void  setSeekBarListener(){
		for (int i = 0; i < seekbarsList.size(); i++) {
			final int index = i;
			seekbarsList.get(i).setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

					Log.d("niubility111","verticalSeekBar.getProgress() : ="+verticalSeekBar.getProgress());

					if (!adjustingServos[index ]) {
						adjustingServos[index] = true;

						new Thread(new adjustAngleThread(index)).start();
					}

				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {

				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {

					adjustingServos[index] = false;
					// Snapping back to 1 fires onProgressChanged again. Any worker that starts
					// then sees progress 1, clears the flag and stops after one pass.
					seekbarsList.get(index).setProgress(1);




				}
			});
		}
	}
	// Runs one tick for control i. When isUpdate is true, progress above 1 raises the value; when
	// false, that mapping is reversed. Index 0 is kept in [200, Max_angle] and index 1 in [30,
	// Max_angle]. Reaching a limit clamps, vibrates and returns without posting, so a slider held
	// at a limit vibrates every tick. For example, index 0 with Max_angle 700 and progress 0 turns
	// 300 into 310 and posts it, while a value of 700 becomes 710, is clamped back to 700 and
	// posts nothing.
	public void  adjustServo(int Max_angle, boolean isUpdate, int i){
		if (isUpdate) {


			if (i == 0) {

				if (seekbarsList.get(i).getProgress() > 1) {
					currentAngleInfos[i] = currentAngleInfos[i] + servosStep[i];
					if (currentAngleInfos[i] > Max_angle) {
						currentAngleInfos[i] = Max_angle;
						playVibrator();
						return;
					}

				} else if (seekbarsList.get(i).getProgress() < 1) {
					currentAngleInfos[i] = currentAngleInfos[i] - servosStep[i];
					if (currentAngleInfos[i] < 200) {
						currentAngleInfos[i] = 200;
						playVibrator();
						return;
					}

				} else {

					// Centre progress ends the worker loop after this pass, but the unchanged
					// value is still posted below.
					adjustingServos[i] = false;
				}
			} else {
				Log.d("niubility","verticalSeekBar.getProgress() : ="+verticalSeekBar.getProgress() );
				if (verticalSeekBar.getProgress() > 1) {
					currentAngleInfos[1] = currentAngleInfos[1] + servosStep[1];
					Log.d("niubility","currentAngleInfos[1] : ="+currentAngleInfos[1] );
					if (currentAngleInfos[1] > Max_angle) {
						currentAngleInfos[1] = Max_angle;
						playVibrator();
						return;
					}

				} else if (verticalSeekBar.getProgress() < 1) {
					currentAngleInfos[1] = currentAngleInfos[1] - servosStep[1];
					if (currentAngleInfos[1] < 30) {
						currentAngleInfos[1] = 30;
						playVibrator();
						return;
					}

				} else {

					adjustingServos[i] = false;
				}
			}
		} else {

			if (i == 0){

				if (seekbarsList.get(i).getProgress() < 1) {
					currentAngleInfos[i] = currentAngleInfos[i] + servosStep[i];
					if (currentAngleInfos[i] > Max_angle) {
						currentAngleInfos[i] = Max_angle;
						playVibrator();
						return;
					}
				} else if (seekbarsList.get(i).getProgress() >1) {
					currentAngleInfos[i] = currentAngleInfos[i] - servosStep[i];
					if (currentAngleInfos[i] < 200) {
						currentAngleInfos[i] = 200;
						playVibrator();
						return;
					}

				} else {

					adjustingServos[i] = false;
				}
			}
			else {


				if (verticalSeekBar.getProgress() < 1) {
					currentAngleInfos[1] = currentAngleInfos[1] + servosStep[1];
					Log.d("niubility","currentAngleInfos[1]  : ="+currentAngleInfos[1] );
					if (currentAngleInfos[1] > Max_angle) {
						currentAngleInfos[1] = Max_angle;
						playVibrator();
						return;
					}
				} else if (verticalSeekBar.getProgress() > 1) {
					currentAngleInfos[1] = currentAngleInfos[1] - servosStep[1];
					if (currentAngleInfos[1] < 30) {
						currentAngleInfos[1] = 30;
						playVibrator();
						return;
					}

				} else {

					adjustingServos[i] = false;
				}
			}
		}
		// The two RPCs put the value at opposite ends of the array. SetBusServoPulse takes
		// {20,1,1,value} and SetArmHeight takes {value,20}.
		if (i == 0 ){		postRpc("SetBusServoPulse",1,new int[]{20,1,1,currentAngleInfos[i]},null,null);}
		else {
			postRpc("SetArmHeight",1,new int[]{currentAngleInfos[1],20},null,null);

		}

	}

	// Worker loop for one control. Each pass makes one adjustServo step, sends MSG_PLAYTYPE_button
	// so the labels change on the UI thread, and sleeps 20 ms. Holding index 0 for one second
	// therefore makes up to 50 steps of 10, which the clamp then caps.
	class  adjustAngleThread implements Runnable{
		private int eindex;

		public adjustAngleThread(int index) {
			eindex=index;
		}


		@Override
		public void run() {
			Looper.prepare();
			while (adjustingServos[eindex]){
				switch (eindex) {
					case 0:

						Log.d("niubility111","adjustingServos[index] : ="+eindex);

						// Index 0 uses the reversed mapping with a ceiling of 700, and index 1
						// uses the direct mapping with a ceiling of 180.
						adjustServo(700,false,eindex);
						break;
					case 1:
						Log.d("niubility111","adjustingServos[index] : ="+eindex);
						adjustServo(180,true,eindex);
						break;
					default:
						break;
				}
				Message msg = new Message();
				msg.what = MSG_PLAYTYPE_button;
				mHandler.sendMessage(msg);

				try {

					Thread.sleep(20);

				} catch (Exception e) {
					e.printStackTrace();
				}

			}
			Looper.myLooper().quitSafely();
			Looper.loop();
		}
	}
	// Scales the resource to the exact pixel size given. The drawable takes the display density
	// from the resources, which decodeResource also gives the bitmap, so it draws at that size
	// instead of being rescaled from 160 dpi.
	public BitmapDrawable getNewDrawable(Activity context, int id, int width, int height) {
		Bitmap bm = BitmapFactory.decodeResource(context.getResources(), id);
		bm = Bitmap.createScaledBitmap(bm, width, height, true);

		BitmapDrawable bmd = new BitmapDrawable(context.getResources(), bm);
		if (bmd.getBitmap().getDensity() == Bitmap.DENSITY_NONE) {
			bmd.setTargetDensity(context.getResources().getDisplayMetrics());
		}

		return bmd;
	}

	@Override
	public void onStart(VerticalSeekBar verticalSeekBar, int progress) {

	}
	// Mirrors seekbar1's listener for index 1: the first move starts one worker, guarded by
	// adjustingServos[1].
	@Override
	public void onProgress(VerticalSeekBar verticalSeekBar, int progress) {
		Log.d("niubility111","verticalSeekBar.getProgress() : ="+this.verticalSeekBar.getProgress() );
		if (!adjustingServos[1]) {
			adjustingServos[1] = true;

			new Thread(new adjustAngleThread(1)).start();
		}
	}

	@Override
	public void onStop(VerticalSeekBar verticalSeekBar, int progress) {
		adjustingServos[1] = false;
		this.verticalSeekBar.setProgress(1);


	}



	private void playVibrator() {
		if (mVibrator != null) {
			mVibrator.vibrate(30);
		}

	}


	@Override
	public synchronized void onDirection(int direction, int speed) {
		if (touchViewId != R.id.hand_shake) {
			if (touchViewId > 0) {
				return;
			} else {
				touchViewId = R.id.hand_shake;
			}
		}

		cntHandShake = 0;

		sendOrientionCmd(direction, speed);

	}

	 // Posts SetBrushMotor as pairs of ids 1 and 2, each followed by a signed value. Direction 0
	 // makes both values positive, 2 makes both negative, and 3 and 1 give the pair opposite
	 // signs. A speed of 5 uses 100, any other speed uses 70, and -1 sends zeros. Each branch then
	 // calls Delay.Delay_100, and other direction codes send nothing.
	 private void sendOrientionCmd(int direction, int speed) {
		switch (direction) {
			case 0:
				Log.e("niubility", "方向前进 ："+" = "+speed);
				if (speed == 5) {
					postRpc("SetBrushMotor",1,new int[]{1,100, 2, 100},null,null);
					Delay.Delay_100();
				}else {
					postRpc("SetBrushMotor",1,new int[]{1, 70, 2,70},null,null);
					Delay.Delay_100();
				}
				break;
			case 2:
				Log.e("niubility", "方向向后");
				if (speed == 5) {
					postRpc("SetBrushMotor",1,new int[]{1, -100, 2, -100},null,null);
					Delay.Delay_100();
				}else {
					postRpc("SetBrushMotor",1,new int[]{1, -70, 2, -70},null,null);
					Delay.Delay_100();
				}
				break;
			case 3:
				Log.e("niubility", "方向左转");
				if (speed == 5) {
					postRpc("SetBrushMotor",1,new int[]{1, -100, 2, 100},null,null);
					Delay.Delay_100();
				}else {
					postRpc("SetBrushMotor",1,new int[]{1,-70,2, 70},null,null);
					Delay.Delay_100();
				}
				break;
			case 1:
				Log.e("niubility", "方向右转");
				if (speed == 5) {
					postRpc("SetBrushMotor",1,new int[]{1, 100, 2, -100},null,null);
					Delay.Delay_100();
				}else {
					postRpc("SetBrushMotor",1,new int[]{1, 70, 2, -70},null,null);
					Delay.Delay_100();
				}
				break;
			case -1:
				postRpc("SetBrushMotor",1,new int[]{1,0, 2, 0},null,null);
				Delay.Delay_100();

				break;

			default:
				break;
		}
	}



	@Override
	protected void onResume() {
		Log.e("VideoActivity", "onResume");
		// The URL is rebuilt and reloaded on every resume because the stream is loaded here rather
		// than in onCreate.
		url = "http://";
		url += _deviceIp;
		url += ":8080/?action=stream";
		mVideoView.loadUrl(url);
		mVideoView.setBackgroundColor(0); 


		super.onResume();

		stopFlag = false;

		// Sends LoadFunc on every resume. onBackPressed and the left button send UnloadFunc.
		postRpc("LoadFunc",1,new int[]{1},null,null);


	}

	@Override
	protected void onPause() {

		// Closes both sockets, and stopFlag makes each timer tick return at once while the screen
		// is paused.
		disconnectAllSocket();

		stopFlag = true;

		super.onPause();
	}
	@Override
	protected void onStop() {
		super.onStop();
	}
	@Override
	protected void onDestroy() {
		// Cancels the timer first so no further messages are posted. The WebView is blanked before
		// destroy, and any messages still queued for the Handler are removed.
		timerShow.cancel();

		mVideoView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
		mVideoView.clearCache(true);
		mVideoView.destroy();
		mVideoView = null;
		mHandler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	// Returns false so that the touched view still handles the event itself.
	public boolean onTouch(View v, MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			startCntFlag = true;
			timerCntButton = 0;
		} else if (event.getAction() == MotionEvent.ACTION_UP) {
			startCntFlag = false;
			timerCntButton = 0;
		}

		return false;
	}



	@SuppressLint("ClickableViewAccessibility")
	public void setVideoViewTouch() {

		// Both views pass every event to the GestureDetector and return true. Consuming
		// ACTION_DOWN is what makes the later move and up events arrive, so flings and double taps
		// can be seen.
		videoLayout.setOnTouchListener(
				new View.OnTouchListener() {

					public boolean onTouch(View v, MotionEvent event) {
						mGestureDetector.onTouchEvent(event);
						return true;
					}


				});

		mVideoView.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				mGestureDetector.onTouchEvent(event);
				return true;
			}
		});
	}

	private float absDiff(float x1, float x2) {
		return x1 > x2 ? x1 - x2 : x2 - x1;
	}

	// double tap resets the camera servos
	private GestureDetector.OnDoubleTapListener mDoubleTapListener = new GestureDetector.OnDoubleTapListener() {
		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			Log.i("LOG_TAG", "onSingleTapConfirmed: " + e.toString());
			return false;
		}

		@Override
		public boolean onDoubleTapEvent(MotionEvent e) {
			// GestureDetector calls onDoubleTapEvent for each event inside the second tap,
			// including down, move and up, so one double tap can call resetAllServo more than
			// once.
			Log.i("LOG_TAG", "onDoubleTapEvent: " + e.toString());
			resetAllServo();

			return false;
		}

		@Override
		public boolean onDoubleTap(MotionEvent e) {
			Log.i("LOG_TAG", "onDoubleTap: " + e.toString());
			return false;
		}
	};

	// flings on the video move the camera servos
	private GestureDetector.OnGestureListener mOnGestureListener = new GestureDetector.OnGestureListener() {

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			Log.i("VideoPlay", "onSingleTapUp: " + e.toString());

			// Showing the title resets cntTitle, and the timer hides the title again after 500
			// ticks of 50 ms, which is 25 s.
			titleLayout.setVisibility(View.VISIBLE);
			cntTitle = 0;

			return false;
		}

		@Override
		public void onShowPress(MotionEvent e) {
			Log.i("VideoPlay", "onShowPress: " + e.toString());
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			Log.i("VideoPlay", "onScroll: " + e1.toString() + ", " + e2.toString());

			return false;
		}

		@Override
		public void onLongPress(MotionEvent e) {
			Log.i("VideoPlay", "onLongPress: " + e.toString());

		}

		@Override
		public boolean onDown(MotionEvent e) {
			titleLayout.setVisibility(View.VISIBLE);
			cntTitle = 0;

			return false;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			Log.i("VideoPlay", "onFling: " + e1.toString() + ", " + e2.toString());

			// The axis with the larger movement decides which servo moves. A downward fling raises
			// servo20Angle and an upward fling lowers it. A rightward fling lowers servo19Angle
			// and a leftward fling raises it. For example, at 2000 a downward fling sends 2050.
			// The next downward fling finds 2050 already, clamps 2100 back to 2050, vibrates and
			// sends nothing.
			if (absDiff(e1.getY(), e2.getY()) > absDiff(e2.getX(), e1.getX())) {
				if (absDiff(e2.getY(), e1.getY()) > FLING_MIN_DISTANCE && Math.abs(velocityY) > FLING_MIN_VELOCITY) {
					if (e2.getY() > e1.getY()) {
						if (servo20Angle == maxAngle_vertical) {
							msgNeedSend = false;
						}
						servo20Angle += servoStep;
						if (servo20Angle > maxAngle_vertical) {
							servo20Angle = maxAngle_vertical;
						}
					} else {
						if (servo20Angle == minAngle_vertical) {
							msgNeedSend = false;
						}
						servo20Angle -= servoStep;
						if (servo20Angle < minAngle_vertical) {
							servo20Angle = minAngle_vertical;
						}
					}

					if (!msgNeedSend) {
						msgNeedSend = true;
						playVibrator();
					} else {
						// postRpc adds a 100 ms Delay for SetPWMServo, and this runs on the UI
						// thread.
						postRpc("SetPWMServo",1,new int[]{20, 1, 1, servo20Angle},null,null);
						Log.d("niubility", "走了头部" + servo20Angle);
					}
				}
		} else {
			if (absDiff(e1.getX(), e2.getX()) > FLING_MIN_DISTANCE && Math.abs(velocityX) > FLING_MIN_VELOCITY) {
				if (e2.getX() > e1.getX()) {
					if (servo19Angle == minAngle_horizontal) {
						msgNeedSend = false;
					}
					servo19Angle -= servoStep;
					if (servo19Angle < minAngle_horizontal) {
						servo19Angle = minAngle_horizontal;
					}
				} else {
					if (servo19Angle == maxAngle_horizontal) {
						msgNeedSend = false;
					}
					servo19Angle += servoStep;
					if (servo19Angle > maxAngle_horizontal) {
						servo19Angle = maxAngle_horizontal;
					}
				}

				if (!msgNeedSend) {
					msgNeedSend = true;
					playVibrator();
				} else {
					postRpc("SetPWMServo",1,new int[]{20, 1, 5, servo19Angle},null,null);
				}

			}
		}

			return false;
		}

	};

	// Sets both pulses to 1500 in one SetPWMServo request, then waits another 100 ms after
	// postRpc's own delay.
	private void resetAllServo() {
		servo20Angle = 1500;
		servo19Angle = 1500;
		postRpc("SetPWMServo",1,new int[]{1000,2,1,1500,5,1500},null,null);	
		Delay.Delay_100();
	}
	private void getBitmap() {
		// Runs on its own thread because Android does not allow network access on the main thread.
		// It fetches one snapshot, decodes it, writes it as JPEG at quality 100, and then shows a
		// toast on the UI thread.
		new Thread() {
			public void run() {

				try {
					String httpUrlStr = "http://" + _deviceIp;
					String urlParams = ":8080/?action=snapshot";
					httpUrlStr += urlParams;

					URL httpUrl = new URL(httpUrlStr);

					InputStream inputstream = httpUrl.openStream();

					Log.d("niubility","inputstream  : = "+(inputstream == null) );

					if (inputstream != null) {

						Bitmap bmp = BitmapFactory.decodeStream(inputstream);

						inputstream.close();
						// decodeStream returns null for data it cannot decode, and in that case
						// nothing is written.
						if (bmp == null) return;


						SimpleDateFormat formatter = new SimpleDateFormat("HH-mm-ss");

						Date curDate = new Date(System.currentTimeMillis());// 获取当前时间

						String time = formatter.format(curDate);

						// Saved names look like "IMG _07  HH-mm-ss.jpg". The next photo gets the
						// highest number plus one; for example, 03 and 12 give 13.
						int max = DisplayUtils.nextPhotoNumber(new File(MainActivity.photofile_path));
						FileOutputStream photofile;
						// Numbers below 10 get a leading zero, so 7 gives "IMG _07" and 13 gives
						// "IMG _13".
						if (max<10){

							photofile = new FileOutputStream(MainActivity.photofile_path +"/IMG _0" + max + "  "+time + ".jpg");
						}else
						{
							photofile = new FileOutputStream(MainActivity.photofile_path +"/IMG _" + max + "  "+time + ".jpg");
						}

						if (photofile != null) {

							bmp.compress(Bitmap.CompressFormat.JPEG, 100, photofile);
							try {
								photofile.flush();
							} catch (IOException e) {
								e.printStackTrace();
							}

							try {
								photofile.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
							photofile = null;
							runOnUiThread(() -> Toast.makeText(getBaseContext(),getString(R.string.video_take_photo_text)+MainActivity.photofile_path,Toast.LENGTH_LONG).show());
						}


					}
				} catch (Exception e) {

				} catch (Throwable e) {
					throw e;
				}

			}
		}.start();
	}

	// Fields are set to null after closing so that a second call skips the sockets already closed.
	private void disconnectAllSocket() {

		if (playTypeSocket != null) {

			playTypeSocket.Close();
			playTypeSocket = null;
		}

		if (dataSocket != null) {

			dataSocket.Close();
			dataSocket = null;
		}
	}

	private void  postRpc(String method,int type,int[] params_int,String[] params_str,float[] params_float){
		urll = "http://";
		urll += _deviceIp;
		urll += ":9030/";
		ZyNetHttps.getInstances().newBuilder(urll,method).tag(this).type(type).params_array(params_int,params_str,params_float).RPC();
		if (method.equals("SetPWMServo"))
			Delay.Delay_100();
	}

	@Override
	public void onBackPressed() {
		// Sends UnloadFunc before finish, matching the LoadFunc sent in onResume.
		MainActivity.needScan = false;
		postRpc("UnloadFunc", 1, new int[]{}, null, null);
		finish();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.left_button:
				MainActivity.needScan = false;
				postRpc("UnloadFunc", 1, new int[]{}, null, null);
				finish();
				break;
			case R.id.hide_view:
				titleLayout.setVisibility(View.GONE);
				break;
			case R.id.video_take_photo:
				getBitmap();
				// The confirmation is shown by the background thread once the photo is written.
				break;
			case R.id.bt_:
				// Restores the arm to 300 and 60. These calls put 1000 where the worker thread
				// uses 20. The labels are set directly because onClick already runs on the UI
				// thread.
				postRpc("SetBusServoPulse" ,1 ,new int[] {1000,1,1,300},null,null);
				postRpc("SetArmHeight",1,new int[]{60,1000},null,null);
				currentAngleInfos[0]=300;
				currentAngleInfos[1]=60;


				tv[0].setText(String.valueOf(currentAngleInfos[0]));

				tv[1].setText(String.valueOf(currentAngleInfos[1]));

				break;
			case R.id.bt_1:{

				View contentView = LayoutInflater.from(this).inflate(R.layout.dialog_tankpi_instructions, null);
				final AlertDialog dialog = new AlertDialog.Builder(this,R.style.Dialog_Fullscreen).setView(contentView).create();
				ImageView image=(ImageView)contentView.findViewById(R.id.im1);
				Locale tag = null;
				// getLocales exists from API 24, and older versions use the single locale field.
				// Any language tag containing "zh" selects the Chinese instructions image, and
				// every other tag selects the English one.
				if (Build.VERSION.SDK_INT>=24) {
					tag=getResources().getConfiguration().getLocales().get(0);
				}else {
					tag=getResources().getConfiguration().locale;
				}

				if (tag.toLanguageTag().contains("zh"))
					image.setImageResource(R.drawable.tankpi_instructions_dialog);
				else
					image.setImageResource(R.drawable.tankpi_instructions_dialog_en);
				Button	bt=(Button)contentView.findViewById(R.id.bt1);

				bt.setOnClickListener(new View.OnClickListener(){

					@Override
					public void onClick(View v) {
						dialog.dismiss();

					}

				});

				dialog.show();
				break;
			}
			default:
				break;
		}
	}

	// Runs every 50 ms from time 0 on the Timer thread. It toggles m_TaskFlag every tick, counts
	// toward hiding the title, and sends MSG_HALF_SECOND every 6 ticks (300 ms). The Handler posts
	// Heartbeat on the 7th such message, which is every 2.1 s.
	private void SetTimerTaskShowHide() {
		timerShow.schedule(new TimerTask() {

			@Override
			public void run() {
				if (stopFlag)
					return;

				if (titleLayout.getVisibility() == View.VISIBLE) {
					cntTitle++;
					if (cntTitle > 500) {

						Message msg = new Message();
						msg.what = MSG_HIDE_VIDEO_TITLE;
						mHandler.sendMessage(msg);

						cntTitle = 0;
					}
				} else {
					cntTitle = 0;
				}


				Message msg = new Message();
				msg.what = MSG_SEND_TASK;
				mHandler.sendMessage(msg);


				timerCnt_old++;
				if (timerCnt_old >= 6) {

					Message msg2 = new Message();
					msg2.what = MSG_HALF_SECOND;
					mHandler.sendMessage(msg2);
					timerCnt_old = 0;
				}

				timerCnt++;
				// timerCnt is at least 1 after the increment, so the isLongClick test is checked
				// on every tick. When it holds, the timer thread also sleeps 30 ms.
				if (timerCnt >= 1) {
					if (isLongClick){
						Message msg2 = new Message();
						msg2.what = MSG_DISTANCE_UPDATA;
						mHandler.sendMessage(msg2);
						timerCnt = 0;
						try {
							Thread.sleep(30);
						} catch (InterruptedException e) {
						}
					}
				}

			}
		}, 0, 50);

	}

	// Runs on the main thread for the messages sent from the timer and worker threads, and returns
	// true for every code.
	class MsgCallBack implements Handler.Callback {

		@SuppressLint("SetTextI18n")
		@Override
		public boolean handleMessage(Message msg) {
			int id = msg.what;

			switch (id) {
				case MSG_HIDE_ATTITUDE:
					break;
				case MSG_SEND_TASK:
					m_TaskFlag = !m_TaskFlag;
					break;
				case MSG_HIDE_VIDEO_TITLE:
					titleLayout.setVisibility(View.GONE);
					break;

				case MSG_HIDE_HANDSHAKE:
					break;
				case MSG_HALF_SECOND:
					// Counts 300 ms messages and sends Heartbeat when the count passes 6, then
					// starts again from 0.
					Heartbeat++;
					if (Heartbeat > 6) {
						postRpc("Heartbeat",1,new int[]{},null,null);


						Heartbeat = 0;
					}
					break;
				case MSG_PLAYTYPE_FAIL:
					// A failure restores the mode last confirmed, and a success records the
					// current mode as confirmed. The toast field then selects which success text
					// is shown.
					selectMode = selectModeBck;

					Toast_xiaomi.setToast(getBaseContext(),
							R.string.play_fail);

					break;
				case MSG_PLAYTYPE_SUCCESS:

					selectModeBck = selectMode;

					if (toast == 0) {
						Toast_xiaomi.setToast(getBaseContext(),
								R.string.play_success);
					} else if (toast == 1) {
						Toast_xiaomi.setToast(getBaseContext(),
								R.string.email_set_ok);
					}
					break;
				case MSG_PLAYTYPE_button:

					// Refreshes both labels from currentAngleInfos after each worker step.
					tv[0].setText(String.valueOf(currentAngleInfos[0]));

					tv[1].setText(String.valueOf(currentAngleInfos[1]));

					break;
				default:
					break;
			}

			return true;
		}

	}
	// Read by the timer each tick to decide whether to send MSG_DISTANCE_UPDATA.
	boolean isLongClick;
	boolean Press;
	long timeDown,timeMove,timeDown_hight,timeMove_hight,durationMs_hight;

}
