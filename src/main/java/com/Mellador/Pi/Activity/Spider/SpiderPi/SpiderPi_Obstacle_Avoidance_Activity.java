/*
 * Shows a robot's camera stream from port 8080 in a WebView and controls the robot's
 * obstacle-avoidance function through RPC calls to port 9030, all sent by postRpc. onResume loads
 * function 8 and sets a default sonar light colour. After that, a switch starts and stops the
 * function, a slider sets the sonar distance threshold, and a colour picker with its own switch
 * drives the sonar RGB lights. Flings on the video pan and tilt two servos, and a double tap
 * recentres them. A 50 ms Timer posts messages to a Handler on the UI thread, which hides the
 * title bar after it has been idle and sends a periodic heartbeat. Leaving through back or the
 * left button unloads the function before finishing.
 */
package com.Mellador.Pi.Activity.Spider.SpiderPi;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.Mellador.Pi.Delay;
import com.Mellador.Pi.GuidanceAtivity;
import com.Mellador.Pi.MainActivity;
import com.Mellador.Pi.R;
import com.Mellador.Pi.component.colorpicker.ColorObserver;
import com.Mellador.Pi.component.colorpicker.ColorPickerView;
import com.Mellador.Pi.connect.TcpSocket;
import com.Mellador.Pi.utils.DisplayUtils;
import com.Mellador.Pi.utils.Parameters;
import com.Mellador.Pi.utils.Toast_xiaomi;
import com.deng.netlibrary.netLib.ZyNetHttps;
import com.suke.widget.SwitchButton;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class SpiderPi_Obstacle_Avoidance_Activity extends Activity implements View.OnClickListener {

	/**
	 * Message codes handled by MsgCallBack; the timer posts MSG_HIDE_VIDEO_TITLE, MSG_SEND_TASK
	 * and MSG_HALF_SECOND.
	 */
	public static final int MSG_HIDE_VIDEO_TITLE = 1;
	public static final int MSG_HIDE_HANDSHAKE = 2;
	public static final int MSG_SEND_TASK = 3;
	public static final int MSG_HIDE_ATTITUDE = 4;
	public static final int MSG_HALF_SECOND = 5;
	public static final int MSG_DISTANCE_UPDATA = 6;
	public static final int MSG_PLAYTYPE_SUCCESS = 7;
	public static final int MSG_PLAYTYPE_FAIL = 8;

	/**
	 * Created in onCreate on the main thread, so MsgCallBack runs on the UI thread even though the
	 * timer posts from its own thread.
	 */
	private Handler mHandler;
	private boolean m_TaskFlag;
	private String _deviceIp = "";


	TcpSocket playTypeSocket = null;

	private int timerCnt = 0;
	private int selectMode = 0;
	private int selectModeBck = 0;
	/**
	 * Counts 50 ms timer ticks while the title bar is visible; touches reset it to restart the
	 * hide countdown.
	 */
	private int cntTitle = 0;

	Timer timerShow = new Timer();

	private boolean stopFlag = false;

	private FileOutputStream photofile;
	private Bitmap bmp;
	private int Heartbeat = 0;



	private RelativeLayout titleLayout;

	private WebView mVideoView;

	private LinearLayout videoLayout; // 用于view事件监听

	private Vibrator mVibrator;


	/**
	 * Last colour picked, kept so turning the light switch back on can resend it.
	 */
	private int red;
	private int green;
	private int blue;



	private ColorPickerView colorPickerView;

	private SwitchButton switchButton;
	private SwitchButton switch_Color_button;

	/**
	 * Tracks whether the sonar lights are on; the colour observer reads it to decide whether to
	 * re-check the light switch.
	 */
	private boolean switch_Color = true;
	private boolean switch_Color_first = false;


	private TextView tv_size;
	private SeekBar seekBar;

	/**
	 * Pulse widths for tilt (servo20) and pan (servo19), both starting and resetting at the centre
	 * value 1500; flings step them by servoStep within the min/max bounds below.
	 */
	private int servo19Angle = 1500;
	private int servo20Angle = 1500;

	private String url;

	private String urll;

	private GestureDetector mGestureDetector = null;



	// 捕捉快速移动最小距离和速度
	private static final int FLING_MIN_DISTANCE = 20;
	private static final int FLING_MIN_VELOCITY = 200;
	static final int servoStep = 50;
	static final int minAngle_horizontal = 500;
	static final int maxAngle_horizontal = 2500;
	static final int minAngle_vertical = 1000;
	static final int maxAngle_vertical = 2000;
	/**
	 * Set false when a fling starts at a limit, so the step is replaced by a vibration; it is
	 * restored to true straight after.
	 */
	private boolean msgNeedSend = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_spiderpi_obstacle_avoidance);
		Log.e("VideoActivity", "onCreate");
		mHandler = new Handler(new MsgCallBack());
		titleLayout = (RelativeLayout) findViewById(R.id.titleView);

		mVideoView = (WebView) findViewById(R.id.video);
		// Picks a WebView scale in percent that fits both screen dimensions. Example: a 1080 by
		// 2340 screen gives a height rate of 225 and a width rate of about 274, so the initial
		// scale is 225.
		double itemHeightRate=(double)(GuidanceAtivity.screenHigh*100)/480;
		double itemWidthRate=(double)(GuidanceAtivity.screenWidth*100*3)/2560;
		double itemRate=Math.min(itemHeightRate,itemWidthRate);
		mVideoView.setInitialScale((int)itemRate);
		videoLayout = (LinearLayout) findViewById(R.id.video_layout);
		// 获取Vibrator震动服务
		mVibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);

		mGestureDetector = new GestureDetector(this, mOnGestureListener);
		mGestureDetector.setOnDoubleTapListener(mDoubleTapListener);

		switchButton = findViewById(R.id.switch_button);
		switchButton.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(SwitchButton view, boolean isChecked) {
				if (isChecked) {
					// Starts the function, then sends the current threshold so the robot uses the
					// slider's value. The flag lets a later uncheck send StopFunc, and an uncheck
					// before any check sends nothing.
					postRpc("StartFunc", 1, new int[]{}, null, null);
					int[] distance = new int[]{Parameters.size};
					postRpc("SetSonarDistanceThreshold", 1, distance, null, null);
					switch_Color_first = true;
				} else {
					if(switch_Color_first) {
						postRpc("StopFunc", 1, new int[]{}, null, null);
					}
				}

			}

		});

		switch_Color_button = findViewById(R.id.switch_Color_button);
		switch_Color_button.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(SwitchButton view, boolean isChecked) {
				// Unchecking sends an all-zero RGB to turn the lights off. Checking resends the
				// last picked red, green and blue.
				if(isChecked==false)
				{
					int[] params = new int[] {
							0,0,0,0
					};
					postRpc("SetSonarRGB", 1, params , null, null);
					switch_Color =false;
				}
				else {
					int[] params = new int[] {
							0, red,green,blue
					};
					postRpc("SetSonarRGB", 1, params , null, null);
				}
			}
		});
		colorPickerView = (ColorPickerView) findViewById(R.id.colorPicker);
		colorPickerView.subscribe(new ColorObserver() {
			@Override
			public void onColor(int color, boolean fromUser) {
				// Picking a colour while the lights are off turns the switch back on before
				// onColorChanged sends the new colour.
				if(switch_Color==false)
				{
					Log.d("niubility", "switch_Color_button = "+switch_Color);
                switch_Color_button.setChecked(true);
					switch_Color =true;
				}
				onColorChanged(color);
			}
		});

		tv_size = (TextView)findViewById(R.id.tv_size);
		seekBar =(SeekBar)findViewById(R.id.seekbar);
		tv_size.setText(String.valueOf(Parameters.size));
		// The slider's progress is offset by 30 from the threshold, so progress 0 means 30; a
		// stored size of 50 puts the thumb at progress 20.
		seekBar.setProgress((Parameters.size-30));
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
				tv_size.setText(String.valueOf(seekBar.getProgress()+30));
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				tv_size.setText(String.valueOf(seekBar.getProgress()+30));
				// The threshold is stored and sent only when the thumb is released, not on every
				// drag step.
				Parameters.size = seekBar.getProgress()+30;
				int[] distance = new int[]{Parameters.size};
				postRpc("SetSonarDistanceThreshold", 1, distance, null, null);
			}
		});

		_deviceIp = getIntent().getStringExtra("deviceip");


		// Touch handling and the title and heartbeat timer are set up last, after every view they
		// use has been found.
		setVideoViewTouch();
		SetTimerTaskShowHide();



	}

	/**
	 * Decodes a drawable resource and stretches it to exactly the given size, without keeping its
	 * aspect ratio. When the scaled bitmap has no density, the screen's density is used as the
	 * target.
	 */
	public BitmapDrawable getNewDrawable(Activity context, int id, int newWidth, int newHeigth) {
		// 得到原始的图片资源
		Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), id);
		// 得到新的图片
		Bitmap newbm = Bitmap.createScaledBitmap(bitmap, newWidth, newHeigth, true);
		BitmapDrawable drawable = new BitmapDrawable(newbm);
		if (drawable.getBitmap().getDensity() == 0) {
			drawable.setTargetDensity(context.getResources().getDisplayMetrics());
		}
		return drawable;
	}



	/**
	 * Sends both servos back to 1500 in a single SetPWMServo call, where a fling moves only one.
	 */
	private void resetAllServo() {

		servo20Angle = 1500;
		servo19Angle = 1500;
		postRpc("SetPWMServo", 1, new int[]{
				1000, 2, 1 , servo20Angle,
				2, servo19Angle,
		}, null, null);
		Delay.Delay_100();


	}

	private GestureDetector.OnGestureListener mOnGestureListener = new GestureDetector.OnGestureListener() {
		@Override
		public boolean onDown(MotionEvent e) {
			// Any touch shows the title bar and restarts its hide countdown.
			titleLayout.setVisibility(View.VISIBLE);
			cntTitle = 0;
			return false;
		}

		@Override
		public void onShowPress(MotionEvent e) {
			Log.i("VideoPlay", "onShowPress: " + e.toString());
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			Log.i("VideoPlay", "onSingleTapUp: " + e.toString());
			titleLayout.setVisibility(View.VISIBLE);
			cntTitle = 0;
			return false;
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
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
		                       float velocityY) {
			Log.i("VideoPlay", "onFling: " + e1.toString() + ", " + e2.toString());

			// Y轴飞动距离大于X轴，认为是垂直滑动，否则是水平滑动
			boolean flag = absDiff(e1.getY(), e2.getY()) > absDiff(e2.getX(), e1.getX());
			if (flag) {
				// 要大于最小距离，才够飞出的资格
				if (absDiff(e2.getY(), e1.getY()) > FLING_MIN_DISTANCE) {
					// 大于最小速度，才够快
					if (Math.abs(velocityY) > FLING_MIN_VELOCITY) {
						// Swiping down lowers servo20 by 50 and swiping up raises it, clamped to
						// 1000..2000. Starting at a limit vibrates instead of sending; for
						// example, 1950 swiped up sends 2000, and a second swipe up only vibrates.
						if (e2.getY() > e1.getY()) {
							//向下走
							if(servo20Angle==minAngle_vertical){
								msgNeedSend = false;
							}
							servo20Angle -= servoStep;
							if (servo20Angle < minAngle_vertical) {
								servo20Angle = minAngle_vertical;
							}
						} else {
							//向上走
							if(servo20Angle==maxAngle_vertical){
								msgNeedSend = false;
							}
							servo20Angle += servoStep;
							if (servo20Angle > maxAngle_vertical) {
								servo20Angle = maxAngle_vertical;
							}
						}
						if(!msgNeedSend)
						{
							msgNeedSend = true;
							playVibrator();
						}
						else {
							postRpc("SetPWMServo", 1, new int[]{
									20, 1, 1,servo20Angle,
							}, null, null);
							Log.d("niubility", "走了头部"+servo20Angle);
						}
					}
				}
			} else {
				// 要大于最小距离，才够飞出的资格
				if (absDiff(e1.getX(), e2.getX()) > FLING_MIN_DISTANCE) {
					// 大于最小速度，才够快
					if (Math.abs(velocityX) > FLING_MIN_VELOCITY) {
						// Swiping right lowers servo19 by 50 and swiping left raises it, clamped
						// to 500..2500, with the same vibrate-at-limit rule as the vertical case.
						if (e2.getX() > e1.getX()) {
							//向左走
							if(servo19Angle==minAngle_horizontal){
								msgNeedSend = false;
							}
							servo19Angle -= servoStep;
							if (servo19Angle < minAngle_horizontal) {
								servo19Angle = minAngle_horizontal;
							}
						} else {
							//向右走
							if(servo19Angle==maxAngle_horizontal){
								msgNeedSend = false;
							}
							servo19Angle += servoStep;
							if (servo19Angle > maxAngle_horizontal) {
								servo19Angle = maxAngle_horizontal;
							}
						}
						if(!msgNeedSend)
						{
							msgNeedSend = true;
							playVibrator();
						}
						else {

							// Differs from the tilt call only in its third value and the angle
							// sent.
							postRpc("SetPWMServo", 1, new int[]{
									20, 1, 2, servo19Angle,
							}, null, null);
						}
					}
				}
			}
			return false;
		}
	};

	private GestureDetector.OnDoubleTapListener mDoubleTapListener = new GestureDetector.OnDoubleTapListener() {
		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			Log.i("LOG_TAG", "onSingleTapConfirmed: " + e.toString());
			return false;
		}

		@Override
		public boolean onDoubleTapEvent(MotionEvent e) {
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




	/**
	 * Gives a 30 ms pulse to signal that a servo is already at its limit. The null check covers
	 * devices where the vibrator service is unavailable.
	 */
	private void playVibrator()
	{
		if(mVibrator != null){
			mVibrator.vibrate(30);
		}
	}

	@Override
	protected void onResume() {
		Log.e("VideoActivity", "onResume");
		// Built here rather than in onCreate so each resume reloads the stream from the IP passed
		// in the intent.
		url = "http://";
		url += _deviceIp;
		url += ":";
		url += "8080";
		url += "/";
		url += "?action=stream";
		mVideoView.loadUrl(url);
		// A background colour of 0 is fully transparent.
		mVideoView.setBackgroundColor(0);
		super.onResume();
		stopFlag = false;
		postRpc("LoadFunc", 1, new int[]{8}, null, null);
		// After loading function 8, the lights are set to 160, 32, 240 and the light switch is
		// shown as on to match.
		postRpc("SetSonarRGB", 1, new int[]{
				0, 160,32,240
		}, null, null);
		switch_Color_button.setChecked(true);
	}

	@Override
	protected void onPause() {
		disconnectAllSocket();
		// Makes the timer task skip its work while the screen is not in front, so no title hiding
		// or heartbeats happen then.
		stopFlag = true;
		super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		// The timer is cancelled first so it cannot post to the handler after the views are
		// released. The blank page stops the stream before the WebView is destroyed.
		timerShow.cancel();
		mVideoView.loadDataWithBaseURL(null,"","text/html","utf-8",null);
		mVideoView.clearCache(true);
		mVideoView.destroy();
		mVideoView = null;
		mHandler.removeCallbacksAndMessages(null); // 避免内存泄露
		super.onDestroy();
	}

	public void onColorChanged(int color) {
		// Splits a packed ARGB int into channels and drops alpha. Example: 0xFF3366CC gives red
		// 51, green 102 and blue 204.
		red = (color & 0x00FF0000) >> 16 ;
		green = (color & 0x0000FF00) >> 8 ;
		blue = (color & 0x000000FF);
		Log.d("niubility", "R : = "+red);
		Log.d("niubility", "G : = "+green);
		Log.d("niubility", "B : = "+blue);
		postRpc("SetSonarRGB", 1, new int[]{
				0, red,green,blue
		}, null, null);

	}

	/**
	 * 颜色渐变
	 */
	private Integer evaluate(float fraction, Object startValue, Integer endValue) {
		int startInt = (Integer) startValue;
		int startA = (startInt >> 24) & 0xff;
		int startR = (startInt >> 16) & 0xff;
		int startG = (startInt >> 8) & 0xff;
		int startB = startInt & 0xff;
		int endInt = endValue;
		int endA = (endInt >> 24) & 0xff;
		int endR = (endInt >> 16) & 0xff;
		int endG = (endInt >> 8) & 0xff;
		int endB = endInt & 0xff;
		return ((startA + (int)(fraction * (endA - startA))) << 24) |
				((startR + (int)(fraction * (endR - startR))) << 16) |
				((startG + (int)(fraction * (endG - startG))) << 8) |
				(startB + (int)(fraction * (endB - startB)));
	}


	public void setVideoViewTouch() {
		// Returning true consumes every event on the layout, so the gesture detector sees each
		// full down-to-up sequence it needs to recognise flings and double taps.
		videoLayout.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				mGestureDetector.onTouchEvent(motionEvent);
				return true;
			}
		});
	}

	private void getBitmap() {

		// Runs off the UI thread because it does network and file I/O. Any failure, including a
		// null decoded bitmap, ends silently with no toast.
		new Thread() {
			@Override
			public void run() {
				try {
					String urll = "http://";
					urll += _deviceIp;
					urll += ":";
					urll += "8080";
					urll += "/";
					urll += "?action=snapshot";
					URL url = new URL(urll);
					InputStream inputstream = url.openStream();
					if (inputstream != null) {
						bmp = BitmapFactory.decodeStream(inputstream);
						inputstream.close();
						if (bmp == null) {
							return;
						}

						SimpleDateFormat timeStampFormat = new SimpleDateFormat("HH-mm-ss");//要转换的时间格式
						Date date = new Date(System.currentTimeMillis());
						String fTime = timeStampFormat.format(date);

						// The next number is one more than the largest one parsed from names of
						// the form "IMG _NN  HH-mm-ss.jpg", using the text between the first '_'
						// and the first double space. Example: _07 and _12 give 13. An empty
						// or missing folder gives 1, and names of another form are skipped.
						int allNums = DisplayUtils.nextPhotoNumber(new File(MainActivity.photofile_path));

						// Numbers below 10 get a leading zero, so 7 becomes "_07" while 12 stays
						// "_12".
						if (allNums < 10) {
							photofile = new FileOutputStream(MainActivity.photofile_path + "/"
									+ "IMG " + "_0" + allNums + "  " + fTime + ".jpg");
						} else {
							photofile = new FileOutputStream(MainActivity.photofile_path + "/"
									+ "IMG " + "_" + allNums + "  " + fTime + ".jpg");
						}
						if (photofile != null) {
							bmp.compress(Bitmap.CompressFormat.JPEG, 100,
									photofile); // 储存路径
							try {
								photofile.flush();
							} catch (IOException e) {
								e.printStackTrace();
							}
							try {
								photofile.close(); // 关闭此输出流并释放与此流有关的所有系统资源
							} catch (IOException e) {
								e.printStackTrace();
							}
							photofile = null;
							// The toast touches the UI, so it is posted back to the main thread.
							runOnUiThread(() -> Toast.makeText(getBaseContext(), (getString(R.string.video_take_photo_text) + MainActivity.photofile_path), Toast.LENGTH_LONG).show());
						}
					}
				} catch (Exception e) {
				}
			}
		}.start();
	}

	/**
	 * Rebuilds the RPC base URL from the device IP on every call and passes id as the request
	 * type. Every call here passes only an int array, with the string and float arrays null.
	 */
	private void postRpc( String method, int id, int[] params_data, String[] params_array_string, float[] params_array_number) {
		 urll = "http://";
		urll += _deviceIp;
		urll += ":9030";
		urll += "/";


		ZyNetHttps.getInstances().newBuilder(urll,method).tag(this)
				.type(id)
				.params_array(params_data, params_array_string, params_array_number)
				.RPC();
	}


	/**
	 * Nulls the socket after closing it, so calling this again does nothing.
	 */
	private void disconnectAllSocket() {
		if (playTypeSocket != null) {
			playTypeSocket.Close();
			playTypeSocket = null;
		}
	}

	@Override
	public void onBackPressed() {
		// Clears the shared scan flag and unloads the function before finishing, the same as the
		// left button does.
		MainActivity.needScan = false;
		postRpc( "UnloadFunc", 1, new int[]{}, null, null);
		finish();
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.left_button:
				MainActivity.needScan = false;
				postRpc("UnloadFunc", 1, new int[]{}, null, null);
				finish();
				break;
			case R.id.video_take_photo:
				getBitmap();
				// The confirmation is shown by the background thread once the photo is written.
				break;
			case R.id.hide_view:
				// Hides the title bar at once instead of waiting for the timer.
				titleLayout.setVisibility(View.GONE);
				break;
		}
	}


	private void SetTimerTaskShowHide() {
		// Ticks every 50 ms on the Timer's own thread and hands UI work to mHandler. The title bar
		// hides after 501 ticks, about 25 s, without a touch. Every sixth tick, 300 ms, posts
		// MSG_HALF_SECOND.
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

				timerCnt++;
				if (timerCnt >= 6) {
					msg = new Message();
					msg.what = MSG_HALF_SECOND;
					mHandler.sendMessage(msg);
					timerCnt = 0;
				}
			}
		}, 0, 50);
	}
	/**
	 * Same result as Math.abs(a - b).
	 */
	private float absDiff(float a, float b) {
		float rtn = 0f;
		if (a > b) {
			rtn = a - b;
		} else {
			rtn = b - a;
		}
		return rtn;
	}

	class MsgCallBack implements Handler.Callback {
		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
				case MSG_SEND_TASK:
					// Flips on every 50 ms tick.
					m_TaskFlag = !m_TaskFlag;
					break;
				case MSG_HIDE_VIDEO_TITLE:
					titleLayout.setVisibility(View.GONE);
					break;
				case MSG_HALF_SECOND:
					Heartbeat++;
					// The seventh MSG_HALF_SECOND sends a Heartbeat RPC, so one goes out about
					// every 2.1 s (7 × 300 ms).
					if (Heartbeat > 6) {
						postRpc("Heartbeat", 1, new int[]{}, null, null);
						Heartbeat = 0;
					}
					break;

				case MSG_PLAYTYPE_FAIL:
					// On failure the mode goes back to the last one that succeeded and a toast is
					// shown; on success the current mode becomes that fallback.
					selectMode = selectModeBck;
					Toast_xiaomi.setToast(getBaseContext(), R.string.play_fail);
					break;
				case MSG_PLAYTYPE_SUCCESS:
					selectModeBck = selectMode;
					break;

				default:
					break;
			}
			// Every message is reported as handled, including unknown codes.
			return true;
		}
	}
}
