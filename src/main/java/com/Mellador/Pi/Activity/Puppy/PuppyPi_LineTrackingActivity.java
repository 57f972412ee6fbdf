/*
 * Shows the robot's line-tracking camera view in a WebView and controls a line-following mode on
 * the robot by sending JSON messages over a WebSocket. onResume loads the image stream from port
 * 8080 of the device IP and connects to port 9090 on a background thread, entering the mode once
 * the socket is open; onPause closes and drops that connection and pauses the timer work. A 50 ms
 * Timer posts messages to a main-thread Handler, which auto-hides the title bar and sends periodic
 * heartbeats. The switch starts or stops tracking, and the colour buttons choose the target line
 * colour only while it is on; leaving through back or the left button first stops motion and exits
 * the mode.
 */
package com.Mellador.Pi.Activity.Puppy;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.Mellador.Pi.GuidanceAtivity;
import com.Mellador.Pi.MainActivity;
import com.Mellador.Pi.R;
import com.Mellador.Pi.connect.JWebSocketClient;
import com.Mellador.Pi.utils.DisplayUtils;
import com.Mellador.Pi.utils.JSONutils;
import com.Mellador.Pi.utils.Toast_xiaomi;
import com.Mellador.Pi.widget.ContactDialog;
import com.suke.widget.SwitchButton;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class PuppyPi_LineTrackingActivity extends Activity implements View.OnClickListener {

	/**
	 * Message codes handled by MsgCallBack; only the hide-title, send-task, half-second and
	 * play-type-success codes are ever posted here.
	 */
	public static final int MSG_HIDE_VIDEO_TITLE = 1; // 隐藏视频标题
	public static final int MSG_HIDE_HANDSHAKE = 2;
	public static final int MSG_SEND_TASK = 3; // 发送任务
	public static final int MSG_HIDE_ATTITUDE = 4;
	public static final int MSG_HALF_SECOND = 5;
	public static final int MSG_DISTANCE_UPDATA = 6;
	public static final int MSG_PLAYTYPE_SUCCESS = 7; // 设置玩法成功
	public static final int MSG_PLAYTYPE_FAIL = 8; // 设置玩法失败

	private WebView mVideoView;
	Timer timerShow = new Timer();
	private Handler mHandler;
	private String _deviceIp = "";
	/**
	 * Flipped by every MSG_SEND_TASK, that is, once per 50 ms timer tick.
	 */
	private boolean m_TaskFlag;
	/**
	 * Counts MSG_HALF_SECOND events; a heartbeat goes out on every seventh one.
	 */
	private int Heartbeat = 0;
	/**
	 * Counts 50 ms ticks; it wraps at 6, so MSG_HALF_SECOND fires every 300 ms.
	 */
	private int timerCnt = 0;
	/**
	 * Mirrors the switch state and gates the colour buttons.
	 */
	private boolean BooleanSwitchButton = false;
	private String url;
	/**
	 * Ticks the title bar has been visible since the last touch.
	 */
	private int cntTitle = 0;
	private RelativeLayout titleLayout;
	private LinearLayout videoLayout;
	private LinearLayout ll_color, ll_color_red, ll_color_black, ll_color_white;
	private SwitchButton switchButton;
	JWebSocketClient client;
	/**
	 * Mode name used in every enter, exit, running, heartbeat and set_target message.
	 */
	String service = "visual_patrol";
	/**
	 * Set while paused, so the timer task skips all its work without being cancelled.
	 */
	private boolean stopFlag = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_puppypi_line_tracking);
		Log.e("VideoActivity", "onCreate");
		mHandler = new Handler(new MsgCallBack());
		titleLayout = (RelativeLayout) findViewById(R.id.titleView);
		mVideoView = (WebView) findViewById(R.id.video);
		// Initial zoom percentage is the smaller of the two ratios; for example, a 1080 screen
		// height gives 225 and a 2400 width gives about 267.9, so the scale is 225.
		double scr = Math.min((GuidanceAtivity.screenHigh * 100.0) / 480.0,
				(GuidanceAtivity.screenWidth * 3 * 100.0) / 2688.0);
		mVideoView.setInitialScale((int) scr);
		videoLayout = (LinearLayout) findViewById(R.id.video_layout);
		ll_color = (LinearLayout) findViewById(R.id.ll_color);
		ll_color_red = (LinearLayout) findViewById(R.id.ll_color_red);
		ll_color_black = (LinearLayout) findViewById(R.id.ll_color_black);
		ll_color_white = (LinearLayout) findViewById(R.id.ll_color_white);
		switchButton = (SwitchButton) findViewById(R.id.switch_button);
		switchButton.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(SwitchButton view, boolean isChecked) {
				// Kept in step with the switch even when no socket is open, so the colour buttons
				// still work after reconnecting.
				BooleanSwitchButton = isChecked;
				if (isChecked) {
					if (client != null && client.isOpen())
						client.send(JSONutils.sendRunning(service, true)); // 开始巡线
					Toast_xiaomi.setToast(getBaseContext(), R.string.tonypi_start_line);
				} else {
					if (client != null && client.isOpen()) {
						client.send(JSONutils.sendRunning(service, false)); // 停止巡线
						Toast_xiaomi.setToast(getBaseContext(), R.string.tonypi_end_line);
					}
				}
				// Any toggle clears the chosen colour and shows the neutral indicator, so a colour
				// must be picked again after tracking restarts.
				ll_color.setVisibility(View.VISIBLE);
				ll_color_red.setVisibility(View.GONE);
				ll_color_black.setVisibility(View.GONE);
				ll_color_white.setVisibility(View.GONE);
			}
		});
		Intent intent = getIntent();
		_deviceIp = intent.getStringExtra("deviceip"); // 获取设备的ip

		setVideoViewTouch();
		SetTimerTaskShowHide();
	}

	@Override
	protected void onPause() {
		// Closing here pairs with onResume creating a fresh client, so each resume has exactly one
		// live connection.
		disconnectAllSocket();
		stopFlag = true;// 暂停定时任务
		super.onPause();
	}

	/**
	 * 断开所有连接
	 *
	 */
	private void disconnectAllSocket() {
		try {
			if (client != null) {
				client.close(); // 断开连接
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Nulling the field also makes a pending connect thread see that its client is stale.
			client = null;

		}
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		// Cancelling the timer and clearing queued messages stops handler work on a destroyed
		// activity.
		timerShow.cancel();
		mHandler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	public void setVideoViewTouch() {
		// Both listeners consume the touch and reset cntTitle, so each touch shows the title bar
		// and restarts its hide countdown.
		videoLayout.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				Log.d("niubility", "点点点");
				titleLayout.setVisibility(View.VISIBLE);
				cntTitle = 0;
				return true;
			}

		});

		mVideoView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				Log.d("niubility", "点点点");
				titleLayout.setVisibility(View.VISIBLE);
				cntTitle = 0;
				return true;
			}

		});
	}

	@Override // 界面恢复时加载视频并建立连接
	protected void onResume() {

		// The IP comes from the launching intent; a missing extra leaves the literal "null" in the
		// URL.
		url = "http://";
		url += _deviceIp;
		url += ":8080/stream?topic=/visual_patrol/image_result";
		mVideoView.loadUrl(url);// 访问网页
		stopFlag = false;
		URI uri = URI.create("ws://" + _deviceIp + ":9090");
		// onMessage runs on the socket's thread, so replies are passed to the Handler rather than
		// touching views here.
		client = new JWebSocketClient(uri) {
			@Override
			public void onMessage(String message) {
				Log.e("JWebSClientService", message);
				handleRecvMsg(message);
			}
		};
		// Captured locally so the check below can tell whether onPause replaced or dropped this
		// client while connectBlocking was waiting.
		final JWebSocketClient wsClient = client;
		new Thread("sendThread") {
			public void run() {
				try {
					wsClient.connectBlocking();
					if (wsClient.isOpen() && wsClient == client)
						wsClient.send(JSONutils.modeEnter(service));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
		super.onResume();
	}

	/**
	 * Expects an object with a "service" string and, for the enter reply, a "values.success"
	 * boolean; malformed or other messages are ignored via the catch.
	 */
	private void handleRecvMsg(String message) {
		try {
			JSONObject res_cmd = new JSONObject(message);
			String getSerivice = res_cmd.getString("service");
			/* 判断是否正常收到进入"巡线行走"玩法的应答 */
			if (getSerivice.contains("/visual_patrol/enter")) {
				Boolean isTrue = res_cmd.getJSONObject("values").getBoolean("success");
				if (isTrue) {
					Message msg = new Message();
					msg.what = MSG_PLAYTYPE_SUCCESS;
					mHandler.sendMessage(msg);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	class MsgCallBack implements Handler.Callback {
		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {

			case MSG_HIDE_VIDEO_TITLE:
				titleLayout.setVisibility(View.GONE);// 隐藏TitleView
				break;

			case MSG_SEND_TASK: {
				m_TaskFlag = !m_TaskFlag;
				break;
			}

			case MSG_HALF_SECOND: /* 300ms 定时事件 */ {
				Heartbeat++;
				if (Heartbeat > 6) {
					Heartbeat = 0;
					if (client != null && client.isOpen())
						client.send(JSONutils.sendHeartBeat(service));
				}
				break;
			}

			// Falls through into default, which only breaks.
			case MSG_PLAYTYPE_SUCCESS: {
				Toast_xiaomi.setToast(getBaseContext(), R.string.armpi_fpv_toast_3);
			}
			default:
				break;
			}
			return true;
		}
	}

	/**
	 * 截图
	 */
	private void getBitmap() {
		// Network and file I/O run off the main thread; every failure is swallowed, so no toast
		// appears on error.
		new Thread() {
			@Override
			public void run() {
				try {
					URL PicUrl;
					InputStream inputStream = null;
					String url = "http://";
					url += _deviceIp;
					url += ":8080/snapshot?topic=/visual_patrol/image_result";
					PicUrl = new URL(url);
					inputStream = PicUrl.openStream();
					// 将图片流转换为bitmap对象
					if (inputStream != null) {
						Bitmap bmp = BitmapFactory.decodeStream(inputStream);
						Log.d("niubility", "bmp : =" + bmp);
						inputStream.close();
						// A stream that does not decode as an image ends the capture without
						// writing a file.
						if (bmp == null) return;
						// 将图片存储到本地
						SimpleDateFormat formatter = new SimpleDateFormat("HH-mm-ss"); // 获取系统时间
						Date curDate = new Date(System.currentTimeMillis());
						String str = formatter.format(curDate);

						// 取已有图片的最大编号加一作为新图片编号
						int filename_long = DisplayUtils.nextPhotoNumber(new File(MainActivity.photofile_path));
						FileOutputStream photofile;

						// Numbers under 10 are zero-padded; for example, 7 at 14:05:09 gives "IMG
						// _07  14-05-09.jpg", while 12 gives "IMG _12  14-05-09.jpg".
						if (filename_long < 10)
							photofile = new FileOutputStream(MainActivity.photofile_path + "/IMG _0" + filename_long + "  " + str + ".jpg");
						else
							photofile = new FileOutputStream(MainActivity.photofile_path + "/IMG _" + filename_long + "  " + str + ".jpg");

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
							// Toasts must be shown from the UI thread, not from this worker.
							runOnUiThread(() -> Toast.makeText(getBaseContext(), getString(R.string.video_take_photo_text) + MainActivity.photofile_path, Toast.LENGTH_LONG).show());
						}
					}
				} catch (Exception e) {

				}
			}
		}.start();
	}

	/**
	 * Sends {"op":"call_service","service":"/visual_patrol/set_target","args":{"data":color}};
	 * nothing is sent when the socket is closed.
	 */
	public void sendColorCmd(String color) {
		String topic = "/" + service + "/set_target";
		JSONObject send_data = null;
		try {
			send_data = new JSONObject();
			send_data.put("op", "call_service");
			send_data.put("service", topic);
			JSONObject arg = new JSONObject();
			arg.put("data", color);
			send_data.put("args", arg);
			System.out.println(send_data.toString()); // 打印
			if (client != null && client.isOpen()) {
				client.send(send_data.toString());
			}
		} catch (Exception e) {
		}
	}

	@Override
	public void onBackPressed() {
		if (client != null && client.isOpen()) {
			// Zero velocity goes out before the exit message, so the robot is told to halt before
			// the mode ends.
			controlAheadCmd(0, 0, 0); /* 设置机器人停止运动 */
			client.send(JSONutils.modeExit(service)); // 发出退出模式消息
		}
		this.finish();
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.left_button: {
			if (client != null && client.isOpen()) {
				controlAheadCmd(0, 0, 0); /* 设置机器人停止运动 */
				client.send(JSONutils.modeExit(service)); // 发出退出模式消息
			}
			finish();
			break;
		}
		case R.id.hide_view: {
			titleLayout.setVisibility(View.GONE);
			break;

		}
		case R.id.contact_button: {
			ContactDialog.createDialog(getFragmentManager());
			break;

		}
		case R.id.video_take_photo: {
			getBitmap();
			// The confirmation is shown by the background thread once the photo is written.
			break;

		}
		// Each colour button sends its colour and then shows only that colour's indicator; while
		// tracking is off it just prompts the user to turn it on.
		case R.id.bt_red: {
			if (BooleanSwitchButton) {
				sendColorCmd("red");
				Toast_xiaomi.setToast(getBaseContext(), R.string.tonypi_start_line_toast);
				ll_color.setVisibility(View.GONE);
				ll_color_red.setVisibility(View.VISIBLE);
				ll_color_black.setVisibility(View.GONE);
				ll_color_white.setVisibility(View.GONE);
			} else
				Toast.makeText(getBaseContext(), R.string.please_open_line_tracking, Toast.LENGTH_SHORT).show();
			break;

		}
		case R.id.bt_black: {
			if (BooleanSwitchButton) {
				sendColorCmd("black");
				Toast_xiaomi.setToast(getBaseContext(), R.string.tonypi_start_line_toast);
				ll_color.setVisibility(View.GONE);
				ll_color_red.setVisibility(View.GONE);
				ll_color_black.setVisibility(View.VISIBLE);
				ll_color_white.setVisibility(View.GONE);
			} else
				Toast.makeText(getBaseContext(), R.string.please_open_line_tracking, Toast.LENGTH_SHORT).show();
			break;

		}
		case R.id.bt_white: {
			if (BooleanSwitchButton) {
				sendColorCmd("white");
				Toast_xiaomi.setToast(getBaseContext(), R.string.tonypi_start_line_toast);
				ll_color.setVisibility(View.GONE);
				ll_color_red.setVisibility(View.GONE);
				ll_color_black.setVisibility(View.GONE);
				ll_color_white.setVisibility(View.VISIBLE);
			} else
				Toast.makeText(getBaseContext(), R.string.please_open_line_tracking, Toast.LENGTH_SHORT).show();
			break;

		}
		default:
			break;

		}

	}

	/**
	 * 参数可以变化，用于进行速度控制
	 * 
	 */
	private void controlAheadCmd(double x, double y, double z) {
		Log.e("hiwonder2", "发送控制指令");
		JSONObject send_data = null;
		try {
			send_data = new JSONObject();
			send_data.put("op", "publish");
			send_data.put("topic", "/puppy_control/velocity/autogait");
			JSONObject msg = new JSONObject();
			msg.put("x", x);
			msg.put("y", y);
			msg.put("yaw_rate", z);
			send_data.put("msg", msg);
			System.out.println(send_data.toString()); // 打印
			if (client != null && client.isOpen()) {
				client.send(send_data.toString());
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Runs on the Timer thread every 50 ms from the start, and hands all view and socket work to
	 * the main-thread Handler.
	 */
	private void SetTimerTaskShowHide() {
		timerShow.schedule(new TimerTask() {
			@Override
			public void run() {
				
				if(stopFlag) {
					return;
				}

				if (titleLayout.getVisibility() == View.VISIBLE) {
					cntTitle++;
					// The title hides after 501 visible ticks, about 25 seconds without a touch.
					if (cntTitle > 500) {
						Message msg = new Message();
						msg.what = MSG_HIDE_VIDEO_TITLE;
						mHandler.sendMessage(msg);
						cntTitle = 0;
					}
				} else
					cntTitle = 0;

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

}
