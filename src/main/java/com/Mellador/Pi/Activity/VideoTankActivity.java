/*
 * Remote-control screen for a networked robot: it shows the device's HTTP video stream in a
 * WebView, turns joystick, gesture, seek-bar, switch and tilt input into command packets, and
 * shows distance readings sent back. Three TCP sockets to the device's IP carry motion packets,
 * distance data and mode strings; connectSocket opens any that are missing, and each sender calls
 * it again when its socket is not connected. A 50 ms Timer auto-hides overlay panels and, through
 * the main-thread Handler, drives periodic keep-alives, while a polling thread feeds distance text
 * to the same Handler. onResume opens the sockets, loads the stream and starts that thread;
 * onPause closes the sockets and sets stopFlag, which ends the thread and idles the timer task.
 */
package com.Mellador.Pi.Activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.Mellador.Pi.Delay;
import com.Mellador.Pi.GuidanceAtivity;
import com.Mellador.Pi.MainActivity;
import com.Mellador.Pi.R;
import com.Mellador.Pi.component.HandShake;
import com.Mellador.Pi.component.ServoAttitude;
import com.Mellador.Pi.connect.TcpSocket;
import com.Mellador.Pi.utils.DisplayUtils;
import com.Mellador.Pi.utils.ItonAdecimalConver;
import com.Mellador.Pi.widget.InputActionDialog;
import com.Mellador.Pi.widget.SetAheadSpeed;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Joystick and attitude-widget callbacks are registered to this instance in onCreate.
 */
public class VideoTankActivity extends AppCompatActivity
		implements SensorEventListener, HandShake.DirectionListener, ServoAttitude.ServoChangeListener, View.OnTouchListener {
	/**
	 * Both come from the launching Intent: _deviceId decides deviceType in onCreate, and _deviceIp
	 * is the host for the video URLs and all three sockets.
	 */
	private String _deviceId = "", _deviceIp = "";
	private WebView mVideoView;
	private HandShake hand_shake;
	private RelativeLayout titleLayout, videoLayout;
	public static String videofile_path;
	private ServoAttitude attitudeChange;
	private LinearLayout llAutoTracking;
	private RelativeLayout attitudeLayout, handShakeLayout,rlServo;
	private Vibrator mVibrator;
	private Switch switchAuto;
	private SeekBar seekBar1,seekBar2;// 声明SeekBar对象
	private TextView tvNum1,tvNum2,distanceView;

	enum ServoSpeed {
		NORMAL_SPEED, FAST_SPEED
	}

	/**
	 * speedBack is the speed the last direction command went out with, so onSensorChanged resends
	 * only when tilt moves the speed across a threshold.
	 */
	private ServoSpeed servoSpeed = ServoSpeed.NORMAL_SPEED, speedBack = servoSpeed;

	enum ActionStatus {
		LOW_ATTITUDE, MID_ATTITUDE, HIGH_ATTITUDE
	}

	/**
	 * attitudeback is the attitude last applied; onAttitudeChange compares against it so only a
	 * real change sends a command.
	 */
	private ActionStatus attitude = ActionStatus.MID_ATTITUDE, attitudeback = attitude;
	private boolean autoTrack = false;
	/**
	 * Created in onCreate on the main thread, so messages posted from the timer, the distance
	 * thread or AsyncTasks are handled on the UI thread, where views may be changed.
	 */
	private Handler mHandler;

	/**
	 * Auto-hide tick counters: SetTimerTaskShowHide adds one per 50 ms tick while a panel is
	 * visible, and user interaction resets them to 0.
	 */
	private int cntAttitudeChange = 0, cntHandShake = 0,cntRlServo=0, cntTitle = 0;
	/**
	 * getAttCmd reads standUpCmd by attitude index 0-2 and forwardCmd by attitude-and-speed index
	 * 0-5.
	 */
	byte[] standUpCmd = new byte[] {};
	byte[] forwardCmd = new byte[] {};

	/**
	 * Servo positions start at 1500, midway between minAngle and maxAngle; each fling moves one by
	 * servoStep, so 20 flings take it from the center to either limit.
	 */
	private int servo19Angle = 1500, servo20Angle = 1500;
	static final int maxAngle = 2500;
	static final int minAngle = 500;
	static final int servoStep = 50;
	/**
	 * onFling clears this when a servo is already at its limit, so that fling vibrates instead of
	 * sending; it is then set back to true.
	 */
	private boolean msgNeedSend = true;

	/**
	 * Tilt thresholds in degrees: onSensorChanged compares pitch with the left/right pair and roll
	 * with the forward/backward pair, and beyond them resends the current direction at FAST_SPEED.
	 */
	public static final int LEFT_FAST_ANGLE = 12;
	public static final int RIGHT_FAST_ANGLE = -12;
	public static final int BACKWARD_FAST_ANGLE = 20;
	public static final int FORWARD_FAST_ANGLE = -13;

	private GestureDetector mGestureDetector;
	/**
	 * Stays -1 until the joystick first reports a direction; onDirection then claims it for
	 * R.id.hand_shake and ignores directions while another positive id holds it.
	 */
	private int touchViewId = -1;
	public static int screenWidth, screenHight;
	/**
	 * Last direction passed to sendOrientionCmd: -2 or -1 when idle and 0 to 3 for a movement.
	 * onCreate sets it to -2.
	 */
	private int HandShakeMsgType;
	/**
	 * onFling acts only when the finger moved more than 20 px along the main axis and faster than
	 * 200 px/s along it.
	 */
	private static final int FLING_MIN_DISTANCE = 20;
	private static final int FLING_MIN_VELOCITY = 200;
	/**
	 * First speed byte of the last movement packet; it is passed to sendStop when the joystick
	 * goes idle and then cleared.
	 */
	private byte stopByte = 0;
	/**
	 * Press-and-hold tracking: onTouch sets startCntFlag on ACTION_DOWN, and the MSG_HALF_SECOND
	 * handler counts while it is set.
	 */
	private boolean startCntFlag = false;
	private int timerCntButton = 0;
	/**
	 * Single Timer thread for SetTimerTaskShowHide; it is cancelled in onDestroy.
	 */
	Timer timerShow = new Timer();
	private boolean m_TaskFlag;
	/**
	 * Speed magnitude put into movement packets; static, so it keeps its value across activity
	 * instances. It is masked into one byte, so values above 127 show up as negative bytes.
	 */
	public static int aHeadSpeed = 100;
	/**
	 * Written by the distance thread and shown by the MSG_DISTANCE_UPDATA case on the UI thread.
	 */
	private String distanceStr = "0.0";
	//MSG code

	public static final int MSG_HIDE_VIDEO_TITLE = 1;
	public static final int MSG_HIDE_HANDSHAKE  = 2;
	public static final int MSG_SEND_TASK = 3;
	public static final int MSG_HIDE_ATTITUDE  = 4;
	public static final int MSG_HALF_SECOND  = 5;
	public static final int MSG_DISTANCE_UPDATA  = 6;
	public static final int MSG_PLAYTYPE_SUCCESS  = 7;
	public static final int MSG_PLAYTYPE_FAIL  = 8;
	public static final int MSG_HIDE_SERVO  = 9;

	/**
	 * Runs every message on mHandler's thread; it returns true for every what value, so codes it
	 * does not match are consumed too.
	 */
	class MsgCallBack implements Handler.Callback {
		@Override
		public boolean handleMessage(Message msg) {
			switch(msg.what) {
				case 	MSG_HIDE_VIDEO_TITLE:
					titleLayout.setVisibility(View.GONE);
					break;
				case 	MSG_HIDE_HANDSHAKE:
					// 隐藏摇杆遥控布局
					handShakeLayout.setVisibility(View.GONE);
					break;
				case 	MSG_HIDE_ATTITUDE:
					// 隐藏机器人姿态布局
					attitudeLayout.setVisibility(View.GONE);
					break;
				case MSG_HIDE_SERVO:
					rlServo.setVisibility(View.GONE);
					break;
				case 	MSG_DISTANCE_UPDATA:
					distanceView.setText(getBaseContext().getString(R.string.distance) + distanceStr+""); // 设置最新距离识别结果
					break;
				case MSG_PLAYTYPE_SUCCESS:
					selectModeBck = selectMode; // back success mode
					Toast.makeText(getBaseContext(), R.string.play_success, Toast.LENGTH_SHORT).show();
					break;
				case MSG_PLAYTYPE_FAIL:
					selectMode = selectModeBck;  // back mode keep previous mode
					Toast.makeText(getBaseContext(), R.string.play_fail, Toast.LENGTH_SHORT).show();
					break;
				case 	MSG_SEND_TASK:
					// Flips on every 50 ms timer tick.
					m_TaskFlag = !m_TaskFlag;
					break;
				case 	MSG_HALF_SECOND:
					// Arrives every 300 ms (6 ticks of 50 ms); the 9th arrival resets the count,
					// so keep-alives go out on all three sockets about every 2.7 s.
					halfTimerCnt++;
					if (halfTimerCnt > 8) {
						halfTimerCnt = 0;
						sendKeepAliveCmd();
						sendDistanceLive();
						senPlayModeLive();
					}

					// The test sees the value before the increment, so the dialog opens on the 8th
					// arrival after ACTION_DOWN, roughly 2.4 s later, and counting restarts from 0
					// while the finger stays down.
					if (startCntFlag) {
						if (timerCntButton++ > 6) {
							timerCntButton = 0;
							// On a successful save, readCustom reloads actionsList from the config
							// file.
							InputActionDialog.createDialog(getBaseContext(), getFragmentManager(), indexCustom, actionsList.get(indexCustom - 1).getName(), actionsList.get(indexCustom - 1).getAction(), new InputActionDialog.OnInputActionDialogClickListenner() {
								@Override
								public void onInputActionDialogClick(boolean success) {
									if (success) {
										readCustom();
										Toast.makeText(getBaseContext(), R.string.save_success, Toast.LENGTH_SHORT).show();
									} else {
										Toast.makeText(getBaseContext(), R.string.save_fail, Toast.LENGTH_SHORT).show();
									}
								}
							});
						}
					} else {
						timerCntButton = 0;
					}
					break;
			}
			return true;
		}
	}

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, because Android rejects window feature requests after
		// content is set.
		supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_video_tank);

		mHandler = new Handler(new MsgCallBack());

		DisplayMetrics metric = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metric);
		screenWidth = metric.widthPixels; // 屏幕宽（像素，如：480px）
		screenHight = metric.heightPixels; // 屏幕高（像素，如：800p）
		titleLayout = (RelativeLayout) findViewById(R.id.titleView);
		mVideoView = (WebView) findViewById(R.id.video);
		// Initial zoom in percent that fits a 640x480 frame into the screen size recorded by
		// GuidanceAtivity, less 100 px of height. For example, 1280x820 gives 200 by width and 150
		// by height, so 150 is used and the whole frame fits.
		int screenHeigth2 = GuidanceAtivity.screenHigh - 100;
		int screenWidth2 = GuidanceAtivity.screenWidth;
		double scareByw = screenWidth2 * 100.0 / 640.0;
		double scareByh = screenHeigth2 * 100.0 / 480.0;
		double scare = Math.min(scareByh, scareByw);
		mVideoView.setInitialScale((int) scare);

		mVibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

		// create servo attitude layout
		attitudeLayout = (RelativeLayout) findViewById(R.id.attitudeChangeLayout);
		attitudeChange = (ServoAttitude) findViewById(R.id.attitude_change);
		attitudeChange.setServoChangeListener(this);
		videoLayout = (RelativeLayout) findViewById(R.id.video_layout);
		distanceView = (TextView) findViewById(R.id.distanceText);

		// The launching Intent must carry both extras, because _deviceId is dereferenced right
		// away; deviceType keeps its TANK default unless the branch below sets it.
		Intent intent = getIntent();
		_deviceId = intent.getStringExtra("deviceid");
		_deviceIp = intent.getStringExtra("deviceip");
		if (_deviceId.contains("TANK")){
			deviceType = DeviceType.TANK;
		}
		// The listener set here reads mGestureDetector only when a touch arrives, so creating the
		// detector on the next lines is early enough.
		setVideoViewTouch();

		mGestureDetector = new GestureDetector(this, mOnGestureListener);
		mGestureDetector.setOnDoubleTapListener(mDoubleTapListener);
		// 创建摇杆遥控布局
		handShakeLayout = (RelativeLayout) findViewById(R.id.handShakeLayout);
		hand_shake = (HandShake) findViewById(R.id.hand_shake);
		// -2 marks the joystick as idle before any direction arrives.
		HandShakeMsgType = -2;
		hand_shake.setDirectionListener(this);

		llAutoTracking = (LinearLayout) findViewById(R.id.ll_auto_tracking);
		switchAuto = (Switch) findViewById(R.id.switch_auto);
		switchAuto.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
				// Mode 2 goes out when the switch turns on and mode 1 when it turns off, both on
				// the play-mode socket; the reply decides through the Handler whether selectMode
				// is kept or rolled back.
				if (arg1) {
					// 由于智能跟踪和摇杆遥控互斥
					autoTrack = true;
					handShakeLayout.setVisibility(View.GONE);
					findViewById(R.id.ibtn_speed_set).setVisibility(View.GONE);
					sendModeType(2);
				} else{
					autoTrack =false;
					findViewById(R.id.ibtn_speed_set).setVisibility(View.VISIBLE);
					sendModeType(1);
				}
			}
		});

		rlServo= (RelativeLayout) findViewById(R.id.rl_servo);
		tvNum1=(TextView) findViewById(R.id.tv_num1);
		tvNum2=(TextView) findViewById(R.id.tv_num2);
		seekBar1=(SeekBar) findViewById(R.id.seekbar1);
		seekBar2=(SeekBar) findViewById(R.id.seekbar2);
		seekBar1.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onStopTrackingTouch(SeekBar seekBar) { }
			public void onStartTrackingTouch(SeekBar seekBar) { }
			// The display runs 500 above the bar position, e.g. progress 750 shows 1250; every
			// change also resets the servo panel's hide counter and sends a packet on the command
			// socket.
			public void onProgressChanged(SeekBar seekBar, int progress,boolean fromUser) {
				cntRlServo = 0;
				tvNum1.setText(""+(progress+500));

				byte[] cmd1 = new byte[] {};
				senCmd(cmd1, 20);
			}
		});

		seekBar2.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onStopTrackingTouch(SeekBar seekBar) { }
			public void onStartTrackingTouch(SeekBar seekBar) { }
			public void onProgressChanged(SeekBar seekBar, int progress,boolean fromUser) {
				cntRlServo = 0;
				// This bar reads reversed: progress 0 shows 2500 and progress 1000 shows 1500.
				tvNum2.setText(""+(2000-progress+500));

				byte[] cmd1 = new byte[] {};
				senCmd(cmd1, 20);
			}
		});

		// Started only after every panel view is looked up, because the first run happens at once
		// and reads their visibility.
		SetTimerTaskShowHide();
	}

	@Override
	protected void onResume() {
		// Sockets connect in the background, so a command sent right after resume may find its
		// connected flag still false and call connectSocket again, which recreates only null
		// sockets.
		connectSocket();
		url = "http://";
		url += _deviceIp;
		url += ":8080/?action=stream";
		mVideoView.loadUrl(url);
		mVideoView.setBackgroundColor(Color.TRANSPARENT);

		super.onResume();
		readCustom();
		// Cleared before the new distance thread starts, which would otherwise exit on its first
		// check; a thread from an earlier resume still exits because distanceThread no longer
		// points to it.
		stopFlag = false;
		if (deviceType != DeviceType.HUMAN) {
			distanceThread = new Thread(new getDistanceThread());
			distanceThread.start();
		} else {
			distanceView.setVisibility(View.GONE);
		}

		// disable auto track layout for some devices
		if (deviceType == DeviceType.TANK) {
			llAutoTracking.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onPause() {
		// Nulling the sockets makes connectSocket build fresh ones on the next resume; stopFlag
		// ends the distance thread and parks the timer task.
		disconnectAllSocket();
		stopFlag =  true;
		super.onPause();
	}


	@Override
	protected void onStop() {
		super.onStop();
	}


	@Override
	protected void onDestroy() {
		// The timer is cancelled first so no tick touches views or the Handler while the WebView
		// is torn down.
		timerShow.cancel();
		// Loading new inline content ends the streaming request before the cache is cleared and
		// the view is destroyed.
		mVideoView.loadDataWithBaseURL(null, "",
				"text/html", "utf-8", null);
		mVideoView.clearCache(true);
		mVideoView.destroy();
		mVideoView = null;
		super.onDestroy();
	}

	@Override
	public boolean onTouch(View arg0, MotionEvent arg1) {
		// Returning false leaves the touched view's own click and press handling running.
		int id = arg0.getId();
		switch (id) {
			default:
				if (arg1.getAction() == MotionEvent.ACTION_DOWN) {
					startCntFlag = true;
					timerCntButton = 0;
				} else if (arg1.getAction() == MotionEvent.ACTION_UP) {
					startCntFlag = false;
					timerCntButton = 0;
				}
				break;
		}
		return false;
	}

	private int indexCustom = 0;

	/**
	 * Rebuilds actionsList with four entries from the first line of config.dat in the app files
	 * dir, one name:<name> action:<int> entry per ';'. For example, name:custom action:255 gives
	 * name custom and action 255. A line with another count is replaced on disk by four defaults,
	 * a missing file is created with them, and a read or parse error leaves four defaults in
	 * memory only.
	 */
	private void readCustom() {
		actionsList.clear();
		File actionFile = new File(getFilesDir(), "config.dat");
		if (actionFile.exists()) {
			FileInputStream finactionFile = null;
			try {
				finactionFile = new FileInputStream(actionFile);
				BufferedReader dataIO = new BufferedReader(new InputStreamReader(finactionFile));
				// Only the first line is read, and the stream is closed straight after.
				String strLine = dataIO.readLine();
				finactionFile.close();
				// split drops trailing empty strings, so four ';'-terminated entries give length
				// 4; an empty file gives a null line, and split then throws into the catch below.
				String[] configData = strLine.split(";");
				if (configData.length == 4) {
					for (int i = 0; i < configData.length; i++) {
						// The name is the text between the first ':' and the first space; the
						// action is everything after the first ':' past that space.
						String name = configData[i].substring(configData[i].indexOf(":") + 1, configData[i].indexOf(" "));
						String action = configData[i].substring(configData[i].indexOf(":", configData[i].indexOf(" ")) + 1);
						// Integer.valueOf throws on non-numeric text, which sends the whole read
						// to the defaults in the catch.
						actionsList.add(new Actions(name, Integer.valueOf(action)));
					}
				} else {
					String[] str = new String[4];
					for (int i = 0; i < 4; i++) {
						str[i] = "name:custom action:255;";
						actionsList.add(new Actions("custom", 255));
					}
					strLine = "";
					for (int i = 0; i < 4; i++) {
						strLine = strLine + str[i];
					}
					try {
						FileOutputStream fout = new FileOutputStream(actionFile);
						byte[] buff = strLine.getBytes();
						fout.write(buff);
						fout.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				// Entries parsed before the failure are dropped, so the list is never partly
				// filled.
				actionsList.clear();
				for (int i = 0; i < 4; i++) {
					actionsList.add(new Actions("custom", 255));
				}
			}
		} else {
			String[] str = new String[4];
			for (int i = 0; i < 4; i++) {
				str[i] = "name:custom action:255;";
			}
			String strLine = "";
			for (int i = 0; i < 4; i++) {
				strLine = strLine + str[i];
				actionsList.add(new Actions("custom", 255));
			}
			try {
				FileOutputStream fout = new FileOutputStream(actionFile);
				byte[] buff = strLine.getBytes();
				fout.write(buff);
				fout.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * A fixed 30 ms buzz, used as feedback when a fling hits a servo limit.
	 */
	private void playVibrator() {
		if (mVibrator != null) {
			// 判断当前手机是否支持振动
				mVibrator.vibrate(30);
		}
	}

	/**
	 * 为视频View添加手势识别
	 */
	public void setVideoViewTouch() {
		// Returns true because later events of a gesture reach a view only when it consumes the
		// down event; without that the detector would see no taps or flings.
		videoLayout.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View arg0, MotionEvent arg1) {
				mGestureDetector.onTouchEvent(arg1);
				return true;
			}
		});
	}

	/**
	 * Fetches one frame from the device's snapshot URL on a new thread, saves it as a quality-100
	 * JPEG in MainActivity.photofile_path, then shows a toast; any exception ends the thread
	 * silently.
	 */
	private void getBitmap() {
		new Thread() {
			public void run() {
				try {
					String url = "http://";
					url += _deviceIp;
					url += ":8080/?action=snapshot";
					URL imgUrl = new URL(url);
					InputStream is = imgUrl.openStream();
					if (is != null) {
						Bitmap bmp = BitmapFactory.decodeStream(is);
						is.close();
						// An undecodable response writes no file.
						if (bmp == null) return;
						String time = "";
						SimpleDateFormat sdf = new SimpleDateFormat(
								"");
						time = sdf.format(new Date(System.currentTimeMillis()));
						// The number comes from DisplayUtils.nextPhotoNumber for the photo folder;
						// numbers below 10 get a leading zero, e.g. 7 becomes IMG _07, followed by
						// two spaces and the time text.
						int count = DisplayUtils.nextPhotoNumber(new File(
								MainActivity.photofile_path));
						FileOutputStream photofile;
						if (count < 10)
							photofile = new FileOutputStream(
									MainActivity.photofile_path + "/IMG _0"
											+ count + "  " + time + ".jpg");
						else
							photofile = new FileOutputStream(
									MainActivity.photofile_path + "/IMG _"
											+ count + "  " + time + ".jpg");
						if (photofile != null) {
							bmp.compress(Bitmap.CompressFormat.JPEG, 100,
									photofile);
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
							// Toasts must be shown on the UI thread, not on this worker.
							runOnUiThread(() -> Toast.makeText(getBaseContext(), getString(R.string.video_take_photo_text) + MainActivity.photofile_path, Toast.LENGTH_LONG).show());
						}
					}

				} catch (Exception e) {
				}
			}
		}.start();
	}

	/**
	 * dataSocket carries motion packets on port 9029, distancSocket distance data on 9030, and
	 * playTypeSocket mode strings on 9040. Each connect flag records whether the last Connect
	 * succeeded and gates the matching sender.
	 */
	TcpSocket dataSocket = null;
	TcpSocket distancSocket = null;
	TcpSocket playTypeSocket = null;
	private boolean connectData = false;
	private boolean connectDistanceData = false;
	private boolean connectModeData = false;

	/**
	 * Creates and connects, on an AsyncTask thread, only the sockets that are currently null, so a
	 * call after one sender dropped its socket reconnects just that one.
	 */
	private void connectSocket() {
		new AsyncTask<Void, Void, Void>() {
			protected Void doInBackground(Void... arg0) {
				if (dataSocket == null) {
					dataSocket = new TcpSocket();
					connectData = dataSocket.Connect(_deviceIp, 9029);
				}
				if (distancSocket == null) {
					distancSocket = new TcpSocket();
					connectDistanceData = distancSocket.Connect(_deviceIp, 9030);
				}
				if(playTypeSocket == null){
					playTypeSocket = new TcpSocket();
					connectModeData = playTypeSocket.Connect(_deviceIp, 9040);
				}
				return null;
			}
		}.execute();
	}

	private void disconnectAllSocket() {
		if (dataSocket != null) {
			dataSocket.Close();
			dataSocket = null;
		}
		if(distancSocket != null){
			distancSocket.Close();
			distancSocket = null;
		}
		if(playTypeSocket != null){
			playTypeSocket.Close();
			playTypeSocket = null;
		}

	}

	// set and send angular
	private void sendAnglCmd(int angle, byte direction, int msTime) {
		byte[] stmcmd = new byte[] {};
		senCmd(stmcmd, msTime);
	}

	/**
	 * Both tracked positions return to 1500 before sending, so later flings step again from the
	 * center.
	 */
	private void resetAllServo() {
		servo19Angle = 1500;
		servo20Angle = 1500;
		byte[] stmcmd = new byte[] {};
		if (deviceType == DeviceType.HUMAN) {
			stmcmd[7] = 6;
			stmcmd[10] = 7;
		}
		senCmd(stmcmd, 50);
	}

	/**
	 * Sends on the command socket and then blocks the calling thread in Delay.Delay_100.
	 */
	private void sendStop(byte act) {
		byte[] stmcmd = new byte[] {};
		Log.e("", ItonAdecimalConver.bytesToHexString(stmcmd));
		if (act == 0) {
			stmcmd[4] = getAttCmd(act);
		}
		senCmd(stmcmd, 20);
		Delay.Delay_100();
	}


	/**
	 * selectMode is the mode last requested; selectModeBck is the last one the device
	 * acknowledged, restored when a request fails.
	 */
	private int selectMode = 0;
	private int selectModeBck = 0;

	private void sendModeType(int mod){
		selectMode = mod;
		String Command = "MODE="+String.valueOf(mod);
		 senPlayModeCmd(Command);
	}

	private void sendKeepAliveCmd() {
			byte[] stmcmd = new byte[] {};
		senCmd(stmcmd, 20);
	}

	private void sendActionCmd(int ActionNum) {
		byte[] stmcmd = new byte[] {};
		senCmd(stmcmd, 20);
	}

	/**
	 * Sends on an AsyncTask and sleeps afterwards; AsyncTask.execute runs tasks one at a time, so
	 * the sleep spaces this packet from the next queued send. With connectData false nothing is
	 * sent: the socket is dropped, connectSocket rebuilds it, and the packet is lost.
	 */
	private void senCmd(final byte[] Command, final int sleep) {
		if (connectData) {
			new AsyncTask<Void, Void, Void>() {
				protected Void doInBackground(Void... params) {
					try {
						if (dataSocket != null) {
							dataSocket.Send_Byte(Command, 0, Command.length);
							Log.e("", ItonAdecimalConver
									.bytesToHexString(Command));
						}
						try {
							Thread.sleep(sleep);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					return null;
				}
			}.execute();
		} else {
			if (dataSocket != null) {

				dataSocket.Close();
			}
			dataSocket = null;
			connectSocket();// 重新连接SOCKET
			Log.i("connectStatus", "");
		}

	}

	/**
	 * One-byte heartbeat on the distance socket, followed by Delay.Delay_100 on the Handler's
	 * thread.
	 */
	private void sendDistanceLive() {
		byte[] stmcmd = new byte[] { '3' };
		senDistanceCmd(stmcmd, 20);
		Delay.Delay_100();
	}

	private void senDistanceCmd(final byte[] Command, final int sleep) {
		if (connectDistanceData) {
			new AsyncTask<Void, Void, Void>() {
				protected Void doInBackground(Void... params) {
					try {

						if (distancSocket != null) {
							distancSocket.Send_Byte(Command, 0, Command.length);
						}
						try {
							Thread.sleep(sleep);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					return null;
				}
			}.execute();
		} else {
			if (distancSocket != null) {

				distancSocket.Close();
			}
			distancSocket = null;
			connectSocket();// 重新连接SOCKET
			Log.i("connectStatus", "");
		}
	}

	/**
	 * Sends the mode string and waits 500 ms for a reply, up to 5 times. The first reply of at
	 * least 2 bytes whose text up to its first space matches the expected acknowledgement posts
	 * MSG_PLAYTYPE_SUCCESS; 5 misses post MSG_PLAYTYPE_FAIL after about 2.5 s.
	 */
	private void senPlayModeCmd(final String Command) {
		if (connectModeData ) {
			new AsyncTask<Void, Void, Void>() {
				protected Void doInBackground(Void... params) {
					try {
						boolean isSucceed = true;
						int count = 5;
						int i = 0;
						for(;i<count;i++) {
							if (playTypeSocket != null) {
								playTypeSocket.Send_Str(Command);
							}
							// wait response
							try {
								Thread.sleep(500);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							// Reads the field directly; if onPause nulled it meanwhile, the
							// exception is caught below and neither message is posted.
							byte[] data = playTypeSocket.Read();
							if (data != null && data.length >= 2) {
								String rspone = byte2String(data);
								if (rspone.equals("")){
									Message msg = new Message();
									msg.what = MSG_PLAYTYPE_SUCCESS;
									mHandler.sendMessage(msg);
									break;
								}
							}
						}
						// i reaches count only when the loop ran out without a break.
						if (i == count){
							isSucceed = false;
						}
						if (!isSucceed){
							Message msg = new Message();
							msg.what = MSG_PLAYTYPE_FAIL;
							mHandler.sendMessage(msg);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					return null;
				}
			}.execute();
		} else {
			if (playTypeSocket != null) {
				playTypeSocket.Close();
			}
			playTypeSocket = null;
			connectSocket();// 重新连接SOCKET
			Log.i("connectStatus", "");
		}

	}

	/**
	 * One-byte heartbeat on the play-mode socket with a 30 ms pause; unlike senPlayModeCmd it
	 * reads no reply.
	 */
	private void senPlayModeLive() {
		if(connectModeData){
			new AsyncTask<Void, Void, Void>() {
				protected Void doInBackground(Void... params) {
					try {
						byte[] cmd = new byte[]{'3'};
						if (playTypeSocket != null) {
							playTypeSocket.Send(cmd);
						}
						try {
							Thread.sleep(30);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					return null;
				}
			}.execute();
		}else {
			if (playTypeSocket != null) {
				playTypeSocket.Close();
			}
			playTypeSocket = null;
			connectSocket();// 重连连接SOCKET
			Log.i("connectStatus", "");
		}
	}

	// 返回上一层
	@Override
	public void onBackPressed() {
		MainActivity.needScan = false;
		finish();
	}

	public void onClick(View arg0) {
		int id = arg0.getId();
		switch (id) {
			case R.id.left_button:
				MainActivity.needScan = false;
				finish(); // 结束退出
				break;
			case R.id.ibtn_speed_set:
				SetAheadSpeed.create(VideoTankActivity.this, getSupportFragmentManager(),String.valueOf(aHeadSpeed));
				break;
			case R.id.video_take_photo:
				getBitmap();
				// The confirmation is shown by the background thread once the photo is written.
				break;
			case R.id.hide_view:
				titleLayout.setVisibility(View.GONE);
				handShakeLayout.setVisibility(View.GONE);
				attitudeLayout.setVisibility(View.GONE);
				rlServo.setVisibility(View.GONE);
				break;
			case R.id.reset_btn:
				// Stops movement, then returns both bars to positions that display 1250 and 1500.
				// setProgress fires each bar's listener when the value changes, which sends its
				// own packet before the two explicit ones below.
				sendStop(((byte) 0));// 发送停止命令
				tvNum1.setText("1250");
				tvNum2.setText("1500");
				seekBar1.setProgress(750);
				seekBar2.setProgress(1000);
				byte[] cmd = new byte[] {};
				byte[] stmcmd = new byte[] {};
				senCmd(cmd, 20);
				senCmd(stmcmd, 20);
				break;
		}
		}

	@Override
	public void onSensorChanged(SensorEvent event) {
		// Only SPIDER devices react, and only to TYPE_ORIENTATION. Tilt does not pick a direction;
		// it switches the joystick's current direction between normal and fast. For example, with
		// direction 0 held and roll at -15 (below -13), speed becomes FAST and direction 0 is
		// resent once; speedBack blocks repeats until roll returns to between -13 and 20.
		float y, z;
		if (deviceType == DeviceType.SPIDER) {
			float Values[] = event.values;
			int sensorType = event.sensor.getType();
			switch (sensorType) {
				case Sensor.TYPE_ORIENTATION:
					y = Values[1]; // pitch
					z = Values[2]; // roll
					if (z < FORWARD_FAST_ANGLE) {
						if (HandShakeMsgType == 0) {
							servoSpeed = ServoSpeed.FAST_SPEED;
							if (speedBack != servoSpeed)
								sendOrientionCmd(HandShakeMsgType);
							speedBack = servoSpeed;
						}
					} else if (z > BACKWARD_FAST_ANGLE) {
						if (HandShakeMsgType == 2) {
							servoSpeed = ServoSpeed.FAST_SPEED;
							if (speedBack != servoSpeed)
								sendOrientionCmd(HandShakeMsgType);
							speedBack = servoSpeed;
						}
					} else {
						if (HandShakeMsgType == 0 || HandShakeMsgType == 2) {
							servoSpeed = ServoSpeed.NORMAL_SPEED;
							if (speedBack != servoSpeed) {
								sendOrientionCmd(HandShakeMsgType);
							}
							speedBack = servoSpeed;
						}
					}

					// Pitch at or above 12 speeds up direction 3; pitch at or below -12 speeds up
					// direction 1.
					if (y >= LEFT_FAST_ANGLE) {
						if (HandShakeMsgType == 3) {
							servoSpeed = ServoSpeed.FAST_SPEED;
							if (speedBack != servoSpeed)
								sendOrientionCmd(HandShakeMsgType);
							speedBack = servoSpeed;
						}
					} else if (y <= RIGHT_FAST_ANGLE) {
						if (HandShakeMsgType == 1) {
							servoSpeed = ServoSpeed.FAST_SPEED;
							if (speedBack != servoSpeed)
								sendOrientionCmd(HandShakeMsgType);
							speedBack = servoSpeed;
						}
					} else {
						if (HandShakeMsgType == 1 || HandShakeMsgType == 3) {
							servoSpeed = ServoSpeed.NORMAL_SPEED;
							if (speedBack != servoSpeed) {
								sendOrientionCmd(HandShakeMsgType);
								speedBack = servoSpeed;
							}
						}
					}
					break;
				default:
					break;
			}
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	public synchronized void onAttitudeChange(int message) {
		// Every message resets the attitude panel's hide counter, and values 0 to 3 also reset the
		// joystick and servo counters; only 0, 1 and 2 pick the low, mid or high attitude.
		cntAttitudeChange = 0;
		if (message == 0) {
			attitude = ActionStatus.LOW_ATTITUDE;
			cntAttitudeChange = 0;
			cntHandShake = 0;
			cntRlServo=0;
		} else if (message == 1) {
			attitude = ActionStatus.MID_ATTITUDE;
			cntAttitudeChange = 0;
			cntHandShake = 0;
			cntRlServo=0;
		} else if (message == 2) {
			attitude = ActionStatus.HIGH_ATTITUDE;
			cntAttitudeChange = 0;
			cntHandShake = 0;
			cntRlServo=0;
		} else if (message == 3) {
			cntAttitudeChange = 0;
			cntHandShake = 0;
			cntRlServo=0;
		}

		// On a real change, an idle robot gets a stop packet carrying getAttCmd's code for the new
		// attitude, and a moving one gets its direction resent so the new attitude applies.
		if (attitudeback != attitude) {
			if (HandShakeMsgType == -2 || HandShakeMsgType == -1)
				sendStop((byte) 0);
			else {
				sendOrientionCmd(HandShakeMsgType);
			}
			attitudeback = attitude;
		}
	}

	/**
	 * Builds text from bytes up to the first space, casting each byte straight to char, so only
	 * single-byte text reads correctly; e.g. the bytes of 12.5 cm give 12.5, and a reply with no
	 * space is used whole.
	 */
	public static String byte2String(byte[] data) {
		String string = "";
		for (int j = 0; j < data.length; j++) {
			if (data[j] == ' ')
				break;
			string += (char) data[j];
		}
		return string;
	}

	/**
	 * Non-SPIDER devices get act back unchanged. For SPIDER, act 0 picks standUpCmd by attitude
	 * (low 0, mid 1, high 2); any other act picks forwardCmd at attitude times two, plus 1 when
	 * fast (e.g. mid and fast gives 3), and adds act minus 1 to that entry.
	 */
	private byte getAttCmd(byte act) {
		byte count = 0;
		if (deviceType != DeviceType.SPIDER) {
			return act;
		} else {
			if (act == 0) {
				if (attitude == ActionStatus.LOW_ATTITUDE)
					count = 0;
				else if (attitude == ActionStatus.MID_ATTITUDE)
					count = 1;
				else if (attitude == ActionStatus.HIGH_ATTITUDE)
					count = 2;
				return standUpCmd[count];
			} else {
				if (attitude == ActionStatus.LOW_ATTITUDE) {
					if (servoSpeed == ServoSpeed.NORMAL_SPEED)
						count = 0;
					else
						count = 1;
				} else if (attitude == ActionStatus.MID_ATTITUDE) {
					if (servoSpeed == ServoSpeed.NORMAL_SPEED)
						count = 2;
					else
						count = 3;
				} else if (attitude == ActionStatus.HIGH_ATTITUDE) {
					if (servoSpeed == ServoSpeed.NORMAL_SPEED)
						count = 4;
					else
						count = 5;
				}
				return (byte) (forwardCmd[count] + (byte) (act - 1));
			}
		}
	}

	/**
	 * -2 and -1 send a stop only if the previous direction was a movement. 0 to 3 send a six-byte
	 * packet: a fixed four-byte prefix, then two speed bytes signed ++, +-, -- and -+ in that
	 * order, e.g. speed 100 in direction 1 gives 100 and -100. HandShakeMsgType is updated last,
	 * so the stop test sees the previous direction.
	 */
	private void sendOrientionCmd(int msgtype) {
		switch (msgtype) {
			case -2:
				if (HandShakeMsgType == 0 || HandShakeMsgType == 1
						|| HandShakeMsgType == 2 || HandShakeMsgType == 3) {
					sendStop(stopByte);
					stopByte = 0;
				}
				HandShakeMsgType = -2;
				break;
			case -1:
				if (HandShakeMsgType == 0 || HandShakeMsgType == 1
						|| HandShakeMsgType == 2 || HandShakeMsgType == 3) {
					sendStop(stopByte);
					stopByte = 0;
				}
				HandShakeMsgType = -1;
				break;
			case 0:
				byte[] stmcmd = new byte[6];
				stmcmd[0] = 0x55;
				stmcmd[1] = 0x55;
				stmcmd[2] = 0x04;
				stmcmd[3] = 0x0f;
				stmcmd[4] =(byte) (0xff & aHeadSpeed);
				stmcmd[5] =(byte) (0xff & aHeadSpeed);
				Log.e("", ItonAdecimalConver.bytesToHexString(stmcmd) + "---->"
						+ aHeadSpeed + "/" + aHeadSpeed);
				// The first speed byte passes through getAttCmd and is kept in stopByte for the
				// next stop.
				stopByte = stmcmd[4] = getAttCmd(stmcmd[4]);
				senCmd(stmcmd, 20);
				Delay.Delay_100();
				HandShakeMsgType = 0;
				break;
			case 1:
				stmcmd = new byte[6];
				stmcmd[0] = 0x55;
				stmcmd[1] = 0x55;
				stmcmd[2] = 0x04;
				stmcmd[3] = 0x0f;
				stmcmd[4] =(byte) (0xff & aHeadSpeed);
				stmcmd[5] =(byte) (0xff & -aHeadSpeed);
				Log.e("", ItonAdecimalConver.bytesToHexString(stmcmd) + "---->"
						+ aHeadSpeed + "/" + -aHeadSpeed);
				stopByte = stmcmd[4] = getAttCmd(stmcmd[4]);
				senCmd(stmcmd, 20);
				Delay.Delay_100();
				HandShakeMsgType = 1;
				break;
			case 2:
				stmcmd = new byte[6];
				stmcmd[0] = 0x55;
				stmcmd[1] = 0x55;
				stmcmd[2] = 0x04;
				stmcmd[3] = 0x0f;
				stmcmd[4] =(byte) (0xff & -aHeadSpeed);
				stmcmd[5] =(byte) (0xff & -aHeadSpeed);
				Log.e("", ItonAdecimalConver.bytesToHexString(stmcmd) + "---->"
						+ -aHeadSpeed + "/" + -aHeadSpeed);
				stopByte = stmcmd[4] = getAttCmd(stmcmd[4]);
				senCmd(stmcmd, 20);
				Delay.Delay_100();
				HandShakeMsgType = 2;
				break;
			case 3:
				stmcmd = new byte[6];
				stmcmd[0] = 0x55;
				stmcmd[1] = 0x55;
				stmcmd[2] = 0x04;
				stmcmd[3] = 0x0f;
				stmcmd[4] =(byte) (0xff & -aHeadSpeed);
				stmcmd[5] =(byte) (0xff & aHeadSpeed);
				Log.e("", ItonAdecimalConver.bytesToHexString(stmcmd) + "---->"
						+ -aHeadSpeed + "/" + aHeadSpeed);
				stopByte = stmcmd[4] = getAttCmd(stmcmd[4]);
				senCmd(stmcmd, 20);
				Delay.Delay_100();
				HandShakeMsgType = 3;
				break;
			default:
				break;
		}
	}

	@Override
	public synchronized void onDirection(int direction) {
		// The first caller claims touch ownership; directions are dropped while another positive
		// view id owns it.
		if (touchViewId != R.id.hand_shake) {
			if (touchViewId > 0) {
				return;
			} else {
				touchViewId = R.id.hand_shake;
			}
		}

		// Joystick use keeps its panel from auto-hiding.
		cntHandShake = 0;
		sendOrientionCmd(direction);
	}
	private String url;
	private int timerCnt = 0;
	private int halfTimerCnt=0;
	private volatile boolean stopFlag = false;
	private volatile Thread distanceThread;

	/**
	 * Runs every 50 ms on the Timer thread from the moment it is scheduled, and changes views only
	 * through mHandler. The thresholds hide the title bar after about 25 s (over 500 ticks) and
	 * the joystick, servo and attitude panels after about 10 s (over 200 ticks), counted from the
	 * last reset.
	 */
	private void SetTimerTaskShowHide() {
		timerShow.schedule(new TimerTask() {
			@Override
			public void run() {
				// While paused, the task stays scheduled but does nothing until onResume clears
				// stopFlag.
				if (stopFlag) {
					return;
				}
				if (titleLayout.getVisibility() == View.VISIBLE) {
					cntTitle++;
					if (cntTitle > 500) { // aout hide
						Message message = new Message();
						message.what = MSG_HIDE_VIDEO_TITLE;
						mHandler.sendMessage(message);
						cntTitle = 0;
					}
				} else {
					cntTitle = 0;
				}

				if (handShakeLayout.getVisibility() == View.VISIBLE) {
					cntHandShake++;
					if (cntHandShake > 200) {
						Message message = new Message();
						message.what = MSG_HIDE_HANDSHAKE;
						mHandler.sendMessage(message);
						cntHandShake = 0;
					}
				} else {
					cntHandShake = 0;
				}
				if (rlServo.getVisibility() == View.VISIBLE) {
					cntRlServo++;
					if (cntRlServo > 200) {
						Message message = new Message();
						message.what = MSG_HIDE_SERVO;
						mHandler.sendMessage(message);
						cntRlServo = 0;
					}
				}
				if (attitudeChange.getVisibility() == View.VISIBLE) {
					cntAttitudeChange++;
					if (cntAttitudeChange > 200) {
						Message message = new Message();
						message.what = MSG_HIDE_ATTITUDE;
						mHandler.sendMessage(message);
						cntAttitudeChange = 0;
					}
				} else {
					cntAttitudeChange = 0;
				}

				// Posted on every tick.
				Message m = new Message();
				m.what = 	MSG_SEND_TASK;
				mHandler.sendMessage(m);

				// Every 6th tick, i.e. every 300 ms, triggers the MSG_HALF_SECOND work on the UI
				// thread.
				timerCnt++;
				if (timerCnt >= 6) {
					Message m1 = new Message();
					m1.what = MSG_HALF_SECOND;
					mHandler.sendMessage(m1);
					timerCnt = 0;
				}
			}
		}, 0, 50);
	}

	// 自定义按钮时，存储的文件信息
	private ArrayList<Actions> actionsList = new ArrayList<Actions>();

	/**
	 * One custom-button entry from config.dat: a display name and a numeric action code.
	 */
	public class Actions {
		private String name;
		private int action;

		public Actions(String name, int action) {
			this.name = name;
			this.action = action;
		}

		public String getName() {
			return this.name;
		}

		public int getAction() {
			return this.action;
		}
	}

	enum DeviceType {SPIDER, HUMAN, TANK, ARM}

	/**
	 * This default stays unless onCreate changes it; TANK hides the auto-tracking row on resume
	 * and still starts the distance thread.
	 */
	private DeviceType deviceType = DeviceType.TANK;
	// listen screen touch
	private GestureDetector.OnGestureListener mOnGestureListener = new GestureDetector.OnGestureListener() {

		@Override
		public boolean onDown(MotionEvent e) {
			// Stored for onSingleTapUp, which zones the tap by the down position.
			xPosBack = e.getX();
			yPosBack = e.getY();
			titleLayout.setVisibility(View.VISIBLE);
			cntTitle = 0;
			Log.e("TAG_onDown",
					"screenWidth/xPosBack:" + screenWidth + "/" + xPosBack);
			// Zones by touch x. The right 40% (screenWidth minus x at most 0.4 of the width)
			// toggles the servo panel on TANK or shows the attitude panel on SPIDER; the left 40%
			// shows the joystick unless auto-tracking is on; the middle 20% hides all panels. With
			// width 1000, x 700 is right, x 300 left and x 500 middle.
			if (screenWidth - xPosBack <= screenWidth * 0.4) {
				Log.e("TAG_onDown","tag1<=screenWidth/5");
				if (deviceType == DeviceType.SPIDER) {
					if (attitudeLayout.getVisibility() == View.GONE) {
						cntAttitudeChange = 0;
						attitudeLayout.setVisibility(View.VISIBLE);
					}
				} else if (deviceType == DeviceType.TANK) {
					if (rlServo.getVisibility() == View.VISIBLE) {
						rlServo.setVisibility(View.GONE);
					} else {
						cntRlServo = 0;
						rlServo.setVisibility(View.VISIBLE);
					}
				}
			} else if (screenWidth - xPosBack >= screenWidth * 0.6) { // open control layout
				Log.e("TAG_onDown","tag>=screenWidth*0.8");
				if (handShakeLayout.getVisibility() == View.GONE) {
					if (!autoTrack) {
						cntHandShake = 0;
						handShakeLayout.setVisibility(View.VISIBLE);
					} else {
						Toast.makeText(VideoTankActivity.this, R.string.auto_tracking_to_rocker, Toast.LENGTH_LONG).show();
					}
				} else {
					cntHandShake = 0;
					handShakeLayout.setVisibility(View.VISIBLE);
				}
			} else {
				handShakeLayout.setVisibility(View.GONE);
				attitudeLayout.setVisibility(View.GONE);
				rlServo.setVisibility(View.GONE);
			}
			return false;
		}

		@Override
		public void onShowPress(MotionEvent e) {
			Log.i("VideoPlay", "onShowPress: " + e.toString());
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			Log.i("VideoPlay", "" + e.toString());
			// Repeats onDown's zoning with the stored x, but does not reset the joystick or
			// attitude hide counters.
			titleLayout.setVisibility(View.VISIBLE);
			cntTitle = 0;
			Log.e("", "screenWidth/xPosBack:" + screenWidth + "/" + xPosBack);
			if (screenWidth - xPosBack <= screenWidth * 0.4) {
				Log.e("", "tag<=screenWidth/5");
				if (deviceType == DeviceType.SPIDER) {
					if (attitudeLayout.getVisibility() == View.GONE) {
						attitudeLayout.setVisibility(View.VISIBLE);
					}
				} else if (deviceType == DeviceType.TANK) {
					// onDown has already shown or hidden the panel; the tap's lift keeps that.
					if (rlServo.getVisibility() == View.VISIBLE) {
						rlServo.setVisibility(View.VISIBLE);
					} else {
						rlServo.setVisibility(View.GONE);
					}
				}
			} else if (screenWidth - xPosBack >= screenWidth * 0.6) {
				Log.e("", "tag>=screenWidth*0.8");
				if (handShakeLayout.getVisibility() == View.GONE) {
					if (!autoTrack)
						handShakeLayout.setVisibility(View.VISIBLE);
					else {
						Toast.makeText(VideoTankActivity.this,
								R.string.auto_tracking_to_rocker,
								Toast.LENGTH_LONG).show();
					}
				} else {
					handShakeLayout.setVisibility(View.VISIBLE);
				}
			} else {
				handShakeLayout.setVisibility(View.GONE);
				attitudeLayout.setVisibility(View.GONE);
				rlServo.setVisibility(View.GONE);
			}
			return false;
		}

		/**
		 *
		 * 手指在屏幕上滑动
		 *
		 */
		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2,
								float distanceX, float distanceY) {
			Log.i("VideoPlay", "onScroll: " + e1.toString() + ", " + e2.toString());
			return false;
		}

		@Override
		public void onLongPress(MotionEvent e) {
			Log.i("VideoPlay", "onLongPress: " + e.toString());
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2,
							   float velocityX, float velocityY) {
			Log.i("VideoPlay", "onFling: " + e1.toString() + ", "
					+ e2.toString());
			// 左右上下滑动判断
			if (absDiff(e1.getY(), e2.getY()) > absDiff(e2.getX(), e1.getX())) { // 判断上下滑动
				if (absDiff(e2.getY(), e1.getY()) > FLING_MIN_DISTANCE
						&& Math.abs(velocityY) > FLING_MIN_VELOCITY) {
					// A downward fling raises servo20Angle by 50 and an upward one lowers it,
					// clamped to 500..2500. If it was already at the limit, the fling vibrates
					// instead of sending: 2450 goes to 2500 and is sent, and the next downward
					// fling only vibrates.
					if (e2.getY() > e1.getY()) {
						if (servo20Angle == maxAngle) {
							msgNeedSend = false;
						}
						servo20Angle += servoStep;
						if (servo20Angle > maxAngle) {
							servo20Angle = maxAngle;
						}
					} else {
						if (servo20Angle == minAngle) {
							msgNeedSend = false;
						}
						servo20Angle -= servoStep;
						if (servo20Angle < minAngle) {
							servo20Angle = minAngle;
						}
					}
					if (msgNeedSend == false) {
						msgNeedSend = true;
						playVibrator();
					} else {
						// Only SPIDER and HUMAN send, each with its own byte for this axis.
						if (deviceType == DeviceType.SPIDER) {
							sendAnglCmd(servo20Angle, (byte) 20, 0);
						} else if (deviceType == DeviceType.HUMAN) {
							sendAnglCmd(servo20Angle, (byte) 7, 0);
						}
					}
				}
			} else { // 判断左右滑动
				if (absDiff(e1.getX(), e2.getX()) > FLING_MIN_DISTANCE
						&& Math.abs(velocityX) > FLING_MIN_VELOCITY) {
					// A rightward fling lowers servo19Angle and a leftward one raises it, with the
					// same limit and vibration rules.
					if (e2.getX() > e1.getX()) {
						if (servo19Angle == minAngle) {
							msgNeedSend = false;
						}
						servo19Angle -= servoStep;
						if (servo19Angle < minAngle) {
							servo19Angle = minAngle;
						}
					} else {
						if (servo19Angle == maxAngle) {
							msgNeedSend = false;
						}
						servo19Angle += servoStep;
						if (servo19Angle > maxAngle) {
							servo19Angle = maxAngle;
						}
					}
					if (msgNeedSend == false) {
						msgNeedSend = true;
						playVibrator();
					} else {
						if (deviceType == DeviceType.SPIDER) {
							sendAnglCmd(servo19Angle, (byte) 19, 0);
						} else if (deviceType == DeviceType.HUMAN) {
							sendAnglCmd(servo19Angle, (byte) 6, 0);
						}
					}
				}
			}
			return false;
		}
	};

	/**
	 * Polls distancSocket every 200 ms; a read longer than 5 bytes becomes distanceStr (its text
	 * up to the first space) and posts MSG_DISTANCE_UPDATA.
	 */
	public class getDistanceThread implements Runnable {
		@Override
		public void run() { // 读取超声实时数据
			while (true) {
				// Exits when paused or when distanceThread no longer points to this thread, so an
				// earlier thread stops once onResume starts another.
				if (stopFlag || distanceThread != Thread.currentThread())
					break;
				// A local copy, because onPause can null the field between the check and the read.
				TcpSocket socket = distancSocket;
				if (socket != null) {
					byte[] data = socket.Read();
					if (data != null && data.length > 5) {
						distanceStr = byte2String(data);
						Message m = new Message();
						m.what = 	MSG_DISTANCE_UPDATA;
						mHandler.sendMessage(m);
					}
				}
				try {
					Thread.sleep(200);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * 监听单击或双击，使用此设置会延迟处理Action_up事件
	 */
	private GestureDetector.OnDoubleTapListener mDoubleTapListener = new GestureDetector.OnDoubleTapListener() {

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			Log.i("LOG_TAG", "onSingleTapConfirmed: " + e.toString());
			return false;
		}

		@Override
		public boolean onDoubleTapEvent(MotionEvent e) {
			// GestureDetector calls this for the down, moves and up of the second tap, so
			// resetAllServo can run several times per double tap; each run sends the same centered
			// positions.
			Log.i("LOG_TAG", "onDoubleTapEvent: " + e.toString());
			resetAllServo();
			return false;
		}

		@Override
		public boolean onDoubleTap(MotionEvent e) {
			Log.i("LOG_TAG", "" + e.toString());
			return false;
		}
	};

	private float xPosBack;
	private float yPosBack;

	/**
	 * Order-free distance between two coordinates, used for fling travel.
	 */
	private float absDiff(float x, float y) {
		return x > y ? x - y : y - x;
	}

}
