/*
 * Controls a six-servo arm over TCP while showing the device's camera stream in a WebView.
 * Seekbars and plus/minus buttons are turned into servo pulse widths of 500 to 2500. Each pulse is
 * sent as a binary packet or a text command, depending on which port `connectSocket` reached. A 50
 * ms `Timer` posts messages to a main-thread `Handler`, which hides idle panels, toggles the drag
 * throttle, repeats held buttons and sends keep-alive bytes. A failed send clears the matching
 * connect flag, so the next command reconnects instead of sending. Snapshots are saved to the
 * photo folder, and the text protocol's move time is kept in `config.dat`.
 */
package com.Mellador.Pi.Activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.Mellador.Pi.Delay;
import com.Mellador.Pi.MainActivity;
import com.Mellador.Pi.R;
import com.Mellador.Pi.connect.TcpSocket;
import com.Mellador.Pi.utils.DisplayUtils;
import com.Mellador.Pi.utils.ItonAdecimalConver;
import com.Mellador.Pi.widget.SetServoSpeed;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

/**
 * `onCreate` wires views and listeners, resets the servos and opens the sockets before `onResume`
 * loads the stream. `onDestroy` tears down the stream and cancels the timer, which is what stops
 * the tick loop.
 */
public class ArmActivity extends Activity {

	private RelativeLayout titleLayout;

	/**
	 * Message codes posted by the timer task in `SetTimerTaskShowHide` and handled by
	 * `MsgCallBack` on the main thread.
	 */
	public static final int MSG_HIDE_VIDEO_TITLE = 1;
	public static final int MSG_HIDE_ARM = 2;
	public static final int MSG_SEND_TASK = 3;
	public static final int MSG_HIDE_VIDEO_CONTROL = 4;
	public static final int MSG_HALF_SECOND = 5;
	/**
	 * Filled in `onCreate`; `surfaceClick` uses the height to split the video area into a title
	 * zone and an arm zone.
	 */
	public static int screenWidth;
	public static int screenHight;
	public static String videofile_path;
	private Handler mHandler;
	private WebView mVideoView;
	private String url;

	private String _deviceId = "";
	private String _deviceIp = "";
	/**
	 * Flipped on every 50 ms tick by `MSG_SEND_TASK`, so it is true in every other tick window;
	 * `onProgressChanged` sends a drag position only in those windows.
	 */
	private boolean m_TaskFlag;

	private Thread mythread;
	private Canvas canvas;

	Timer timerShow = new Timer();
	/**
	 * Counts ticks while the title bar is visible; touches and commands reset it, and above 200
	 * ticks (about 10 s at 50 ms) the title is hidden.
	 */
	private int cntTitle = 0;
	private boolean showTitle = false;

	/**
	 * Same countdown as `cntTitle`, for the arm control panel.
	 */
	private int cntArm = 0;
	private boolean showArm = false;

	/**
	 * Both flags are raised while code calls `setProgress`, so the seekbar listener skips that
	 * change instead of sending a second command for it.
	 */
	private boolean resetFlag = false;
	private boolean needDraw = true;

	private int displayWidth, displayHeight;

	/**
	 * Index 0 to 5 maps to servo id 1 to 6 in every command built here.
	 */
	private SeekBar[] seekbars = new SeekBar[6];
	private LinearLayout armSetView;
	/**
	 * Scratch value shared by all six seekbar listeners; it holds the bar position after
	 * mirroring, before the 500 offset is added.
	 */
	private int SeekbarPositon;
	/**
	 * Move time for the text protocol only; the binary packet in `sendAnglCmd` does not use it. On
	 * load, values from 20 to 2000 are accepted.
	 */
	public static int m_servoTime = 150;
	private TextView[] seekbarValue = new TextView[6];
	private ImageButton[] plusBtn = new ImageButton[6];
	private ImageButton[] minusBtn = new ImageButton[6];

	/**
	 * Index of the plus or minus button being held, or 255 when none is held; a press of one kind
	 * sets the other back to 255.
	 */
	private int idPlus = 255;
	private int idMinus = 255;
	
	/**
	 * Counts 50 ms ticks toward `MSG_HALF_SECOND`, which fires every 6 ticks (300 ms); a button
	 * press resets it so the first repeat comes one full period later.
	 */
	private int timerCnt = 0;
	private boolean buttonPress = false;
	/**
	 * Counts `MSG_HALF_SECOND` messages; the keep-alives go out when it passes 8, that is every 9
	 * × 300 = 2700 ms.
	 */
	private int halfTimerCnt = 0;

	// true: binary protocol on port 9029, false: old text protocol on port 8947
	private boolean version = true;
	enum DeviceType{
		SPIDER, HUMAN,TANK, ARM
	}
	private DeviceType deviceType = DeviceType.ARM;
	TcpSocket dataSocket = null;
	TcpSocket distancSocket = null;
	TcpSocket playTypeSocket = null;

	/**
	 * Set by `connectSocket` and cleared when a send throws; each send method checks its flag and
	 * reconnects instead of sending while it is false.
	 */
	private boolean connectData = false;
	private boolean connectDistanceData = false;
	private boolean connectModeData = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_arm);

		displayWidth = getWindowManager().getDefaultDisplay().getWidth();
		displayHeight = getWindowManager().getDefaultDisplay().getHeight();

		// The `Handler` is built on the main thread, so messages from the timer thread are handled
		// where views may be changed.
		mHandler = new Handler(new MsgCallBack());

		DisplayMetrics dm;
		dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		screenWidth = dm.widthPixels;
		screenHight = dm.heightPixels;

		titleLayout = (RelativeLayout) this.findViewById(R.id.titleView);
		mVideoView = (android.webkit.WebView) this.findViewById(R.id.video);
		mVideoView.setOnTouchListener(surfaceClick);
		armSetView = (LinearLayout) findViewById(R.id.arm_set_view);
		armSetView.setOnClickListener(onCickArm);

		SetTimerTaskShowHide();

		seekbars[0] = (SeekBar) findViewById(R.id.seekbar1);
		seekbars[1] = (SeekBar) findViewById(R.id.seekbar2);
		seekbars[2] = (SeekBar) findViewById(R.id.seekbar3);
		seekbars[3] = (SeekBar) findViewById(R.id.seekbar4);
		seekbars[4] = (SeekBar) findViewById(R.id.seekbar5);
		seekbars[5] = (SeekBar) findViewById(R.id.seekbar6);

		plusBtn[0] = (ImageButton) findViewById(R.id.plus_1);
		plusBtn[1] = (ImageButton) findViewById(R.id.plus_2);
		plusBtn[2] = (ImageButton) findViewById(R.id.plus_3);
		plusBtn[3] = (ImageButton) findViewById(R.id.plus_4);
		plusBtn[4] = (ImageButton) findViewById(R.id.plus_5);
		plusBtn[5] = (ImageButton) findViewById(R.id.plus_6);

		minusBtn[0] = (ImageButton) findViewById(R.id.minus_1);
		minusBtn[1] = (ImageButton) findViewById(R.id.minus_2);
		minusBtn[2] = (ImageButton) findViewById(R.id.minus_3);
		minusBtn[3] = (ImageButton) findViewById(R.id.minus_4);
		minusBtn[4] = (ImageButton) findViewById(R.id.minus_5);
		minusBtn[5] = (ImageButton) findViewById(R.id.minus_6);

		
		// Tracks which button is held so `MSG_HALF_SECOND` can keep stepping it; returning false
		// leaves the event to the button's normal click handling.
		for(int i = 0; i < plusBtn.length; i++) {
			final int index = i;
			plusBtn[i].setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if(event.getAction() == MotionEvent.ACTION_DOWN) {
						idPlus = index;
						idMinus = 255;
						timerCnt = 0;
					}else if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
						idPlus = 255;
					}
					return false;
				}
			});    		
		}

		for(int i = 0; i < minusBtn.length; i++) {
			final int index = i;
			minusBtn[i].setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if(event.getAction() == MotionEvent.ACTION_DOWN) {
						idMinus = index;
						idPlus = 255;
						timerCnt = 0;
					}else if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
						idMinus = 255;
					}
					return false;
				}
			});    		
		}

		seekbarValue[0] = (TextView) findViewById(R.id.servo1AngleText);
		seekbarValue[1] = (TextView) findViewById(R.id.servo2AngleText);
		seekbarValue[2] = (TextView) findViewById(R.id.servo3AngleText);
		seekbarValue[3] = (TextView) findViewById(R.id.servo4AngleText);
		seekbarValue[4] = (TextView) findViewById(R.id.servo5AngleText);
		seekbarValue[5] = (TextView) findViewById(R.id.servo6AngleText);

		setSeekBarListener();

		Intent intent = getIntent();
		// Both extras are expected; `deviceid` is dereferenced right away, and `deviceip` is used
		// in every URL and connect call.
		_deviceId = intent.getStringExtra("deviceid");
		_deviceIp = intent.getStringExtra("deviceip");
		if (_deviceId.toUpperCase().contains("ARM")) {
			deviceType = DeviceType.ARM;
		}
		// No socket is open yet, so `connectData` is false and `senCmd` starts a connection
		// attempt instead of sending the reset packet. AsyncTasks run one at a time, so the
		// `connectSocket` call below then finds `dataSocket` already set and does nothing.
		this.resetAllServo();
		connectSocket();
		Log.d("\u7248\u672c", "\u8001\u6b3e  version\uff1a = " + version);
		readServoSpeed();
		// Progress 1000 is the centre for both kinds of servo: 1000 + 500 = 1500 for a direct bar,
		// and 2000 − 1000 + 500 = 1500 for a mirrored one.
		for(int i = 0; i< 6; i++) {
			seekbars[i].setProgress(1000);
			seekbarValue[i].setText("1500");
		}
	}

	@Override
	protected void onResume() {
		// The stream URL is rebuilt and reloaded on each resume, so the video restarts after the
		// activity returns to the front.
		url = "http://";
		url += _deviceIp;
		url += ":8080/?action=stream";
		mVideoView.loadUrl(url);
		mVideoView.setBackgroundColor(0);
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		// Loading an empty page before `destroy` stops the running stream request.
		mVideoView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
		mVideoView.clearCache(true);
		mVideoView.destroy();
		mVideoView = null;
		// Stops the 50 ms ticks, which would otherwise keep posting to `mHandler` and queueing
		// keep-alive sends.
		timerShow.cancel();

		super.onDestroy();
	}

	/**
	 * Loads the move time from the line "servo speed:<n>". For example, "servo speed:300" sets
	 * 300. "servo speed:3000" and "servo speed:x" both rewrite the file with the current value. A
	 * missing file is created the same way.
	 */
	private void readServoSpeed() {
		File file = new File(getFilesDir(), "config.dat");
		if (file.exists()) {
			try {
				FileInputStream in = new FileInputStream(file);
				BufferedReader br = new BufferedReader(
						new InputStreamReader(in));
				// On an empty file `readLine` returns null, `split` throws, and the outer catch
				// rewrites the file.
				String str = br.readLine();
				String[] strArray = str.split(":");
				// A line that does not split into exactly two parts, such as "abc", changes
				// nothing and leaves the file as it is.
				if (strArray.length == 2) {
					try {
						int value = Integer.parseInt(strArray[1]);
						if (value < 20 || value > 2000) {
							writeServoSpeed(m_servoTime);
						} else {
							m_servoTime = value;
						}
					} catch (Exception e) {
						e.printStackTrace();
						writeServoSpeed(m_servoTime);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				writeServoSpeed(m_servoTime);
			}
		} else {
			writeServoSpeed(m_servoTime);
		}

	}

	/**
	 * Replaces the whole file with the single line that `readServoSpeed` parses.
	 */
	private void writeServoSpeed(int value) {
		File file = new File(getFilesDir(), "config.dat");
		try {
			FileOutputStream out = new FileOutputStream(file);
			out.write(("servo speed:" + String.valueOf(value)).getBytes());
			out.close();
		} catch (Exception e1) {
			e1.printStackTrace();
		}
	}

	private void getBitmap() {
		// Fetches a single frame from the device's snapshot URL and saves it as a quality-100
		// JPEG; the work runs on its own thread so the network read stays off the main thread.
		new Thread() {
			@Override
			public void run() {
				// Any exception stops the capture without a message. A file in the photo folder
				// whose name does not match the pattern is skipped.
				try {
					String url = "http://";
					url += _deviceIp;
					url += ":8080/?action=snapshot";

					InputStream in = new URL(url).openStream();
					if (in != null) {
						Bitmap bmp = BitmapFactory.decodeStream(in);
						in.close();
						if (bmp == null) return;

						SimpleDateFormat temp = new SimpleDateFormat(
								"HH-mm-ss");
						String str = temp.format(new Date(System
								.currentTimeMillis()));

						// next free photo number after the highest existing one. Names look like
						// "IMG _07  14-05-33.jpg"; with IMG _07 and IMG _12 present, the next photo
						// gets 13.
						int indexMin = DisplayUtils.nextPhotoNumber(new File(MainActivity.photofile_path));

						FileOutputStream photofile;
						// Numbers below 10 get a leading zero, so 7 becomes "IMG _07" while 13
						// stays "IMG _13".
						if (indexMin < 10) {
							photofile = new FileOutputStream(
									MainActivity.photofile_path + "/IMG _0"
											+ indexMin + "  " + str + ".jpg");
						} else {

							photofile = new FileOutputStream(
									MainActivity.photofile_path + "/IMG _"
											+ indexMin + "  " + str + ".jpg");
						}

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
							// The toast is posted to the UI thread, since this code runs on the
							// capture thread.
							runOnUiThread(() -> Toast.makeText(getBaseContext(), getString(R.string.video_take_photo_text) + MainActivity.photofile_path, Toast.LENGTH_LONG).show());
						}
					}
				} catch (Exception e) {
				}
			}
		}.start();

	}	

	private void connectSocket() {
		// Connects on an AsyncTask so the blocking connects stay off the main thread. Nothing
		// happens while `dataSocket` is non-null, so the repeated calls from failed sends connect
		// only once per dropped socket.
		new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				if (dataSocket == null) {
					dataSocket = new TcpSocket();
					// The first attempt uses port 9029. If it fails, version turns false, and the
					// next call (started by a failed send) tries the text port 8947; if that fails
					// too, the call after it tries 9029 again. The distance (9030) and play mode
					// (9040) sockets are opened in this branch whether or not 9029 connected.
					if (version) {
						connectData = dataSocket.Connect(_deviceIp, 9029);
						if(connectData) version = true;
						else version = false;
						if (distancSocket == null) {
							distancSocket = new TcpSocket();
							connectDistanceData = distancSocket.Connect(
									_deviceIp, 9030);
						}
						if (playTypeSocket == null) {
							playTypeSocket = new TcpSocket();
							connectModeData = playTypeSocket.Connect(_deviceIp,
									9040);
						}
					} else {
						connectData = dataSocket.Connect(_deviceIp, 8947);
						Log.d("\u7248\u672c", "\u8001\u6b3e  \uff1a = " + connectData);
						if(connectData) version = false;
						else version = true;
					}

				}
				return null;
			}

		}.execute();
	}

	// moves one servo to the given pulse width
	private void sendAnglCmd(int Ongle, byte num, int delaytime) {
		int OngleTime = Ongle;
		// The pulse goes low byte first, then high byte: 1500 is 0x05DC, sent as 0xDC then 0x05.
		// `num` is the servo id from 1 to 6.
		byte array[] = new byte[] { 0x55, 0x55, 0x08, 0x03, 0x01, 0x0a, 0x00,
				num, (byte) (OngleTime & 0xff), (byte) ((OngleTime >> 8) & 0xff) };
		Log.d("hh_arm", " byteArray + ===  " + array[7] + " / " + Ongle + " / "
				+ array[8] + " / " + array[0]);
		senCmd(array, delaytime);
	}

	private void sendAnglCmd_old(int Ongle, int num) {
		// Builds a line such as "I001-150-1-2-1325\r\n" for servo 2 at 1325 with `m_servoTime`
		// 150; each call picks up the current move time.
		String sendData = "I001-";
		sendData += String.valueOf(m_servoTime);
		sendData += "-1-";
		sendData += String.valueOf(num);
		sendData += "-";
		sendData += String.valueOf(Ongle);
		sendData += "\r\n";
		Log.d("lao", "sendData  : = " + sendData);
		senCmd_old(sendData, 10);
	}

	/**
	 * Moves all six servos back to 1500.
	 */
	private void resetAllServo() {
		// The flag covers the six `setProgress` calls, so the listener does not send six
		// single-servo commands ahead of the combined packet.
		resetFlag = true;
		Log.d("\u590d\u4f4d", "2");
		for (int i = 0; i < 6; i++) {
			seekbars[i].setProgress(1000);
			seekbarValue[i].setText("1500");
		}
		byte array[] = new byte[] { 0x55, 0x55, 0x17, 0x03, 0x06, 0x0A, 0x00,
				0x01, -36, 0x05, 0x02, -36, 0x05, 0x03, -36, 0x05, 0x04, -36,
				0x05, 0x05, -36, 0x05, 0x06, -36, 0x05 };
		senCmd(array, 50);
		resetFlag = false;
	}

	private void resetAllServo_old() {
		resetFlag = true;
		for (int i = 0; i < 6; i++) {
			seekbars[i].setProgress(1000);
			seekbarValue[i].setText("1500");
		}
		// Same layout as `sendAnglCmd_old`, but with a 6 where the single command has 1, followed
		// by six id–pulse pairs.
		String str = ("I001-1000-6-1-1500-2-1500-3-1500-4-1500-5-1500-6-1500\r\n");
		senCmd_old(str, 10);
		resetFlag = false;
	}

	/**
	 * Each call queues its own AsyncTask, and these run one after another on a single background
	 * thread. The sleep after a send therefore spaces the next queued packet by `delayTime` ms.
	 * While disconnected, the command is dropped rather than kept for later.
	 */
	private void senCmd(final byte[] buf, final int delayTime)
	{
		Log.e("niubility11", "sendStop: " + ItonAdecimalConver.bytesToHexString(buf));
		if (connectData) {
			new AsyncTask<Void, Void, Void>() {
				@Override
				protected Void doInBackground(Void... params) {
					try {
						if (dataSocket != null) {
							dataSocket.Send_Byte(buf, 0, buf.length);
							Log.e("\u53d1\u9001\u7684\u503c\uff1a", ItonAdecimalConver
									.bytesToHexString(buf));
						}
						try {
							Thread.sleep(delayTime);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					} catch (Exception e) {
						e.printStackTrace();
						// A failed send marks the link down, so the next command reconnects.
						connectData = false;
					}
					return null;
				}
			}.execute();
		} else {
			// not connected: drop the socket and reconnect
			if (dataSocket != null) {
				dataSocket.Close();
			}
			dataSocket = null;

			connectSocket();
			Log.i("connectStatus", "\u8fde\u63a5\u5931\u8d25");
		}
	}

	/**
	 * Text-protocol twin of `senCmd`: same connect-flag check, same queueing and same reconnect
	 * path.
	 */
	private void senCmd_old(final String data, final int delayTime)
	{
		if (connectData) {
			new AsyncTask<Void, Void, Void>() {
				@Override
				protected Void doInBackground(Void... params) {
					try {
						if (dataSocket != null) {
							dataSocket.Send_Str(data);
						}
						try {
							Thread.sleep(delayTime);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					} catch (Exception e) {
						e.printStackTrace();
						// A failed send marks the link down, so the next command reconnects.
						connectData = false;
					}
					return null;
				}
			}.execute();
		} else {
			if (dataSocket != null) {
				dataSocket.Close();
			}
			dataSocket = null;

			connectSocket();
			Log.i("connectStatus", "\u8fde\u63a5\u5931\u8d25");
		}
	}

	/**
	 * Tapping the arm panel restarts both hide countdowns, so the panels stay visible while in
	 * use.
	 */
	View.OnClickListener onCickArm = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			cntArm = 0;
			cntTitle = 0;
		}
	};

	View.OnTouchListener surfaceClick = new View.OnTouchListener() {

		public boolean onTouch(View v, MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				// With a 1080-pixel-high screen, touches at y ≤ 216 show only the title; lower
				// touches show both panels.
				if (event.getY() <= screenHight / 5) {
					showTitle = true;
					titleLayout.setVisibility(View.VISIBLE);
					cntTitle = 0;
				} else {
					titleLayout.setVisibility(View.VISIBLE);
					armSetView.setVisibility(View.VISIBLE);
					showArm = true;
					cntArm = 0;
					cntTitle = 0;
				}

			}
			// Returning true consumes the touch, so the WebView does not handle it itself.
			return true;
		}

	};
	/**
	 * Gives each of the six bars a listener that knows its own index `k`, so pulses and servo ids
	 * come from `k` and not from the view.
	 */
	private void setSeekBarListener()
	{		
		for(int i = 0; i < 6;i++) 
		{
			final int k = i;   
			seekbars[k].setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
					// The release position is always sent; the tick flag only thins out the drag.
					if ((resetFlag == false) && (buttonPress == false)) {
						if (k == 0 || k == 2 || k == 3) {
							SeekbarPositon = seekBar.getProgress();
						} else {
							// Mirrored bars invert their position: progress 1200 becomes 800, sent
							// as pulse 1300.
							SeekbarPositon = 2000 - seekBar.getProgress();
						}
						if (version) {
							sendAnglCmd(SeekbarPositon + 500,
									(byte) (k + 1 & 0xff), 0);
						} else {
							sendAnglCmd_old(SeekbarPositon + 500, k + 1);
						}

						seekbarValue[k].setText(String
								.valueOf(SeekbarPositon + 500));

					}
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {

				}

				@Override
				public void onProgressChanged(SeekBar seekBar, int progress,
											  boolean fromUser) {
					// servos 1, 3 and 4 follow the bar, the others are mirrored
					if (k == 0 || k == 2 || k == 3) {
						SeekbarPositon = progress;
					} else {
						SeekbarPositon = 2000 - progress;
					}
					Log.d("hh_id", "SeekbarPositon = " + SeekbarPositon);
					// Drag updates go out only in ticks where `m_TaskFlag` is true, which roughly
					// halves the command rate while the finger moves.
					if (m_TaskFlag) {
						if ((resetFlag == false) && (buttonPress == false)) {
							Log.d("hh_id", "k = " + k);

							if (version) {
								sendAnglCmd(SeekbarPositon + 500,
										(byte) (k + 1 & 0xff), 0);
							} else {
								sendAnglCmd_old(SeekbarPositon + 500, k + 1);
							}
							seekbarValue[k].setText(String
									.valueOf(SeekbarPositon + 500));
							cntArm = 0;
							cntTitle = 0;
						}
					}
				}
			});
		}
	}
	/**
	 * Leaves the same way as the left title button.
	 */
	@Override
	public void onBackPressed() {
		MainActivity.needScan = false;
		this.finish();
	}

	/**
	 * Dispatches clicks by view id; the plus and minus cases give one 25-unit step per click.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.left_button: {
				MainActivity.needScan = false;
				ArmActivity.this.finish();
				break;
			}
			case R.id.right_button: {
				// The new value goes into memory and `config.dat` at once; only text-protocol
				// commands sent afterwards use it.
				SetServoSpeed.create(getFragmentManager(),
						String.valueOf(m_servoTime),
						new SetServoSpeed.OnSetSpeedClickListener() {
							@Override
							public void SetSpeedClick(int value) {
								m_servoTime = value;
								writeServoSpeed(value);
							}
						});;
				break;
			}
			case R.id.video_take_photo: {
				getBitmap();
				// The confirmation is shown by the background thread once the photo is written.
				break;
			}
			// Servo 1 uses its own stepper, clamped to progress 1000 (pulse 1500).
			case R.id.plus_1:{
				setPressCmd_one(0, true);
				break;
			}
			case R.id.plus_2:{
				setPressCmd(1, true);
				break;
			}
			case R.id.plus_3:{
				setPressCmd(2, true);
				break;
			}
			case R.id.plus_4:{
				setPressCmd(3, true);
				break;
			}
			case R.id.plus_5:{
				setPressCmd(4, true);
				break;
			}
			case R.id.plus_6:{
				setPressCmd(5, true);
				break;
			}
			case R.id.minus_1:{
				setPressCmd_one(0, false);
				break;
			}
			case R.id.minus_2:{
				setPressCmd(1, false);
				break;
			}
			case R.id.minus_3:{
				setPressCmd(2, false);
				break;
			}
			case R.id.minus_4:{
				setPressCmd(3, false);
				break;
			}
			case R.id.minus_5:{
				setPressCmd(4, false);
				break;
			}
			case R.id.minus_6:{
				setPressCmd(5, false);
				break;
			}
			case R.id.reset_btn:{
				Log.d("\u590d\u4f4d", "1");
				// The reset goes out in the protocol that the current connection uses.
				if(version) {
					resetAllServo();
				}else {
					resetAllServo_old();
				}
				
				break;
			}
			case R.id.hide_view: {
				showTitle = false;
				titleLayout.setVisibility(View.GONE);
				showArm = false;
				armSetView.setVisibility(View.GONE);
				break;
			}
			default:
				break;
		}

	}
	void setPressCmd_one(int k, boolean isPlus){
		// Steps servo 1 by 25, keeping progress between 0 and 1000. For example, 990 plus 25 is
		// capped at 1000 (pulse 1500), and 20 minus 25 becomes 0 (pulse 500).
		buttonPress = true;
		int progress = seekbars[k].getProgress();
		if(isPlus) {
			progress += 25;
			if(progress >= 1000) {
				progress = 1000;
			}
		}else {
			if(progress -25 > 0) {
				progress -= 25;
			}else {
				progress = 0;
			}

		}
		seekbars[k].setProgress(progress);
		if(version) {
			sendAnglCmd(progress + 500,
					(byte) (k + 1 & 0xff), 50);
		}else {
			sendAnglCmd_old(progress + 500, k + 1);
		}	
		seekbarValue[k].setText(String.valueOf(progress + 500));
		cntArm = 0;
		cntTitle = 0;
		buttonPress = false;

	}
	void setPressCmd(int k, boolean isPlus){
		// Steps one servo by 25 in pulse terms, keeping the value between 0 and 2000. Servos 3 and
		// 4 move their bar directly; the others store the value inverted on the bar.
		buttonPress = true;
		if(k == 2 || k == 3) {
			int progress = seekbars[k].getProgress();
			if(isPlus) {
				progress += 25;
				if(progress >= 2000) {
					progress = 2000;
				}
			}else {
				if(progress -25 > 0) {
					progress -= 25;
				}else {
					progress = 0;
				}
			}
			seekbars[k].setProgress(progress);
			Log.d("niubility11", "ve : =" + version);
			if(version) {
				sendAnglCmd(progress + 500,
						(byte) (k + 1 & 0xff), 50);
			}else {
				sendAnglCmd_old(progress + 500, k + 1);
			}
			seekbarValue[k].setText(String.valueOf(progress + 500));
			cntArm = 0;
			cntTitle = 0;			
		}else {
			// Mirrored example: bar 1200 gives 800, plus makes 825, the bar is set to 1175, and
			// pulse 1325 is sent.
			int progress = 2000 - seekbars[k].getProgress();
			if(isPlus) {
				progress += 25;
				if(progress >= 2000) {
					progress = 2000;
				}
			}else {
				if(progress -25 > 0) {
					progress -= 25;
				}else {
					progress = 0;
				}
			}
			seekbars[k].setProgress(2000 - progress);
			Log.d("niubility11", "ve : =" + version);
			if(version) {
				sendAnglCmd(progress + 500,
						(byte) (k + 1 & 0xff), 50);
			}else {
				sendAnglCmd_old(progress + 500, k + 1);
			}	
			seekbarValue[k].setText(String.valueOf(progress + 500));
			cntArm = 0;
			cntTitle = 0;
		}
		buttonPress = false;
	}
	/**
	 * Runs on the main thread; the timer thread only posts message codes here and does not touch
	 * views itself.
	 */
	class MsgCallBack implements Handler.Callback {
		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_HIDE_VIDEO_TITLE: {
				showTitle = false;
				titleLayout.setVisibility(View.GONE);
				break;
			}
			case MSG_HIDE_ARM: {
				showArm = false;
				armSetView.setVisibility(View.GONE);
				break;
			}
			case MSG_HALF_SECOND: {
				// Arrives every 300 ms; the keep-alives go out on every ninth one.
				halfTimerCnt++;
				if(halfTimerCnt > 8) {
					halfTimerCnt = 0;
					sendKeepAliveCmd();
					sendDistanceLive();
					senPlayModeLive();
				}

				int progress;
				
				// a held plus or minus button keeps stepping its servo
				if(idPlus != 255) {					
					buttonPress = true;
					// Servo 1 is capped at 1000, as in `setPressCmd_one`; servos 3 and 4 go up to
					// 2000.
					if(idPlus == 0 || idPlus == 2 || idPlus == 3 ) {
						progress = seekbars[idPlus].getProgress();
						if(idPlus == 0) {
							progress += 25;
							if(progress >= 1000) {
								progress = 1000;
							}
						}else {
							progress += 25;
							if(progress >= 2000) {
								progress = 2000;
							}
						}
						seekbars[idPlus].setProgress(progress);
						
					}else {
						progress = 2000 - seekbars[idPlus].getProgress();
						if(idPlus == 0) {
							progress += 25;
							if(progress >= 1000) {
								progress = 1000;
							}
						}else {
							progress += 25;
							if(progress >= 2000) {
								progress = 2000;
							}
						}
						seekbars[idPlus].setProgress(2000 - progress);						
					}

					if(version) {
						sendAnglCmd(progress + 500,
								(byte) (idPlus + 1 & 0xff), 0);
					}else {
						sendAnglCmd_old(progress + 500, idPlus + 1);
					}	
					seekbarValue[idPlus].setText(String.valueOf(progress + 500));
					buttonPress = false;
					cntArm = 0;
					cntTitle = 0;
				}else if(idMinus != 255){
					// The minus repeat only floors at 0; no servo has a separate lower limit here.
					buttonPress = true;
					if(idMinus == 0 || idMinus == 2 || idMinus == 3 ) {
						progress = seekbars[idMinus].getProgress();
						if(progress -25 > 0) {
							progress -= 25;
						}else {
							progress = 0;
						}
						seekbars[idMinus].setProgress(progress);
					}else {
						progress = 2000 - seekbars[idMinus].getProgress();
						if(progress -25 > 0) {
							progress -= 25;
						}else {
							progress = 0;
						}
						seekbars[idMinus].setProgress(2000 - progress);
					}
					if(version) {
						sendAnglCmd(progress + 500,
								(byte) (idMinus + 1 & 0xff), 0);
					}else {
						sendAnglCmd_old(progress + 500, idMinus + 1);
					}	
					seekbarValue[idMinus].setText(String.valueOf(progress + 500));

					buttonPress = false;
					cntArm = 0;
					cntTitle = 0;
				}
				break;
			}
			case MSG_SEND_TASK: {
				// Toggled on every tick; see `m_TaskFlag` for how drag sends use it.
				m_TaskFlag = !m_TaskFlag;
				break;
			}
			default:
				break;
			}
			return true;
		}
	}

	// 50 ms tick: auto-hides the title and arm panels and drives the periodic messages
	private void SetTimerTaskShowHide() {
		// Runs on the `Timer`'s own thread, first right away and then every 50 ms; all UI work
		// goes through `mHandler` messages.
		timerShow.schedule(new TimerTask() {
			public void run() {
				if (showTitle == true) {
					cntTitle++;
					if (cntTitle > 200) {
						Message msg = new Message();
						msg.what = MSG_HIDE_VIDEO_TITLE;
						mHandler.sendMessage(msg);
						cntTitle = 0;
					}
				} else {
					cntTitle = 0;
				}

				if (showArm == true) {
					cntArm++;
					if (cntArm > 200) {
						Message msg = new Message();
						msg.what = MSG_HIDE_ARM;
						mHandler.sendMessage(msg);
						cntArm = 0;
					}
				} else {
					cntArm = 0;
				}

				// Posted on every tick, so `m_TaskFlag` changes every 50 ms.
				Message msg = new Message();
				msg.what = MSG_SEND_TASK;
				mHandler.sendMessage(msg);

				timerCnt++;
				// Every sixth tick (300 ms) triggers button repeat and keep-alive counting.
				if(timerCnt >= 6) {
					msg = new Message();
					msg.what = MSG_HALF_SECOND;
					mHandler.sendMessage(msg);
					timerCnt = 0;
				}
			}
		}, 0, 50);
	}
	// keep-alive byte on the data connection
	private void sendKeepAliveCmd()
	{
		senCmd(new byte[] { 0x33 }, 20);
		Delay.Delay_100();
	}
	// keep-alive byte on the distance connection
	private void sendDistanceLive() {
		senDistanceCmd(new byte[] { 0x33 }, 20);
		Delay.Delay_100();
	}
	/**
	 * Same pattern as `senCmd` for the distance socket: queued send and sleep, flag cleared on
	 * failure, and close and reconnect while the flag is false.
	 */
	private void senDistanceCmd(final byte[] buf, final int delayTime)
	{
		if (connectDistanceData) {
			new AsyncTask<Void, Void, Void>() {
				@Override
				protected Void doInBackground(Void... params) {
					try {
						if (distancSocket != null) {
							distancSocket.Send_Byte(buf, 0, buf.length);
						}
						try {
							Thread.sleep(delayTime);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					} catch (Exception e) {
						e.printStackTrace();
						// A failed send marks the link down, so the next keep-alive drops the
						// socket, and it is reopened along with the data socket.
						connectDistanceData = false;
					}
					return null;
				}
			}.execute();
		} else {
			if (distancSocket != null) {
				distancSocket.Close();
			}
			distancSocket = null;

			connectSocket();
			Log.i("connectStatus", "\u8fde\u63a5\u5931\u8d25");
		}
	}

	// keep-alive byte on the play mode connection
	private void senPlayModeLive() {
		// An exception in this send is only logged; `connectModeData` keeps its value.
		if (connectModeData) {
			new AsyncTask<Void, Void, Void>() {
				@Override
				protected Void doInBackground(Void... params) {
					try {
						byte[] d = new byte[1];
						d[0] = 0x33;
						if (playTypeSocket != null) {
							playTypeSocket.Send(d);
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
		} else {
			// The play-mode socket is opened again only by a `connectSocket` run that finds
			// `dataSocket` null and `version` true.
			if (playTypeSocket != null) {
				playTypeSocket.Close();
			}
			playTypeSocket = null;

			connectSocket();
			Log.i("connectStatus", "\u8fde\u63a5\u5931\u8d25");
		}
	}		
	
}
