/*
 * Shows the device's camera stream in a WebView and sends JSON-RPC commands to the same device
 * address to start, stop and set the colour of a remote function. The switch turns the function on
 * or off. The three colour buttons work only while the switch is on, and Instruction_number
 * records the state that decides which colour panel is visible. A Timer ticks every 50 ms on its
 * own thread and posts messages to a main-thread Handler, which hides the title bar after
 * inactivity and sends periodic Heartbeat calls. onResume loads the stream and sends LoadFunc,
 * leaving sends UnloadFunc, onPause halts the timer's work, and the snapshot button saves a JPEG
 * from the device.
 */
package com.Mellador.Pi.Activity.TonyPi.TonyPi;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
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
import com.Mellador.Pi.connect.TcpSocket;
import com.Mellador.Pi.utils.DisplayUtils;
import com.Mellador.Pi.utils.Toast_xiaomi;
import com.Mellador.Pi.widget.ContactDialog;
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

public class Tonypi_Intelligent_Line_Inspection_Activity extends Activity implements View.OnClickListener {
	private WebView mVideoView;
	private LinearLayout videoLayout;
	private RelativeLayout titleLayout;
	private SwitchButton switchButton;
	private Handler mHandler;
	/**
	 * Handler message codes for MsgCallBack; the timer posts 1, 3 and 5, and the switch posts 7.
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
	 * Set from the deviceip intent extra and used in the stream, snapshot and RPC URLs; a null
	 * extra becomes the text null in each of them.
	 */
	private String _deviceIp = "";
	private String url;
	private String urll;
	/**
	 * Counts MSG_HALF_SECOND messages and resets when a Heartbeat call goes out.
	 */
	private int Heartbeat = 0;
	TcpSocket playTypeSocket = null;
	private boolean m_TaskFlag;
	/**
	 * Counts 50 ms ticks between MSG_HALF_SECOND posts.
	 */
	private int timerCnt = 0;
	/**
	 * Mirrors the switch; the colour buttons act only while it is true.
	 */
	private boolean BooleanSwitchButton=false;
	/**
	 * Function state: 0 before the switch is used, 4 after switching on, 5 after switching off,
	 * and 1 to 3 after the red, green or blue button. The colour buttons refuse states 0 and 5.
	 */
	private int Instruction_number = 0;
	private int selectMode = 0;
	private int selectModeBck = 0;
	/**
	 * Counts 50 ms ticks while the title is visible; any touch on the video resets it.
	 */
	private int cntTitle = 0;
	/**
	 * Cancelled in onDestroy, and a cancelled Timer cannot schedule again, so its task is
	 * scheduled once, from onCreate.
	 */
	Timer timerShow = new Timer();
	/**
	 * Written on the main thread and read on the Timer thread.
	 */
	private boolean stopFlag = false;//暂停定时任务标志
//控件
	private LinearLayout ll_color;
	private LinearLayout ll_color_red;
	private LinearLayout ll_color_green;
	private LinearLayout ll_color_blue;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tonypi_intelligent_line_inspection);
		Log.e("VideoActivity", "onCreate");
		mHandler = new Handler(new MsgCallBack());
		titleLayout = (RelativeLayout) findViewById(R.id.titleView);//Title界面
		mVideoView = (WebView)findViewById(R.id.video);//视频播放部分
		//初始化缩放比例
		double initialScaleA = GuidanceAtivity.screenHigh*100.0/480.0;
		double initialScaleB = GuidanceAtivity.screenWidth*3*100.0/2688.0;
		// The WebView initial scale is a percentage, and the smaller value wins. Example:
		// screenHigh 1080 gives 225 and screenWidth 1920 gives 1920*300/2688 = 214.28, so the
		// scale is 214 after the int cast.
		double initialScale = Math.min(initialScaleA, initialScaleB);
		mVideoView.setInitialScale((int) initialScale);
		videoLayout = (LinearLayout) findViewById(R.id.video_layout);//视频底部
		ll_color = (LinearLayout) findViewById(R.id.ll_color);
		ll_color_red = (LinearLayout) findViewById(R.id.ll_color_red);
		ll_color_green = (LinearLayout) findViewById(R.id.ll_color_green);
		ll_color_blue = (LinearLayout) findViewById(R.id.ll_color_blue);
		switchButton = (SwitchButton) findViewById(R.id.switch_button);
		// Both branches show the neutral panel and hide the three colour panels, so any earlier
		// colour choice is cleared. Switching on also posts MSG_PLAYTYPE_SUCCESS with state 4,
		// whose case shows the same panel.
		switchButton.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(SwitchButton view, boolean isChecked) {
				BooleanSwitchButton = isChecked;
				if (isChecked){
					Instruction_number = 4;
					Message msgPlayTypeSuccess = new Message();
					msgPlayTypeSuccess.what = MSG_PLAYTYPE_SUCCESS;
					mHandler.sendMessage(msgPlayTypeSuccess);
					int[] task = new int[0];
					postRpc("StartFunc", 1, task,
							null, null);
					Toast_xiaomi.setToast(getBaseContext(),R.string.tonypi_start_line);

					ll_color.setVisibility(View.VISIBLE);
					ll_color_red.setVisibility(View.GONE);
					ll_color_green.setVisibility(View.GONE);
					ll_color_blue.setVisibility(View.GONE);

				}else{
					// State 5 makes the colour buttons refuse until the switch is turned on again.
					Instruction_number = 5;
					int[] task = new int[0];
					postRpc("StopFunc", 1, task,
							null, null);
					Toast_xiaomi.setToast(getBaseContext(),R.string.tonypi_end_line);
					ll_color.setVisibility(View.VISIBLE);
					ll_color_red.setVisibility(View.GONE);
					ll_color_green.setVisibility(View.GONE);
					ll_color_blue.setVisibility(View.GONE);
				}
			}
		});
		//获取设备IP
		_deviceIp = getIntent().getStringExtra("deviceip");

		//初始化控件Event
		setVideoViewTouch();

		// Needs mHandler, titleLayout and the views found above, so it must run after them.
		SetTimerTaskShowHide();

	}

	@Override
	protected void onPause() {
		// While paused, the Timer thread keeps ticking but each run returns at once, so no title
		// hiding or Heartbeat happens.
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
		// Cancelling the timer first stops new messages. The blank page ends the stream before
		// destroy, and removing the handler's messages drops any already queued so none runs after
		// the activity is gone.
		timerShow.cancel();
		mVideoView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
		mVideoView.clearCache(true);
		mVideoView.destroy();
		mVideoView = null;
		mHandler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	//点击视频界面，显示标题
	public void setVideoViewTouch()
	{
		// Both listeners return true and consume every event, so the WebView's own touch handling
		// does not run. Each touch shows the title and restarts its hide countdown.
		videoLayout.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				Log.d("niubility","点点点");
				titleLayout.setVisibility(View.VISIBLE);
				cntTitle = 0;
				return true;
			}
		});

		mVideoView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				Log.d("niubility","点点点");
				titleLayout.setVisibility(View.VISIBLE);
				cntTitle = 0;
				return true;
			}
		});
	}


	@Override
	protected void onResume() {
		Log.e("VideoActivity", "onResume");
		url = "http://";
		url = url + _deviceIp;
		url = url + ":8080/?action=stream";
		Uri uri = Uri.parse(url);
		mVideoView.loadUrl(url);  //设置需要显示的视频流url
		mVideoView.setBackgroundColor(0);//背景颜色 0表示透明

		super.onResume();
		stopFlag = false;
		{
			int[] load = new int[1];
			load[0] = 4;
			// Sends LoadFunc with the single int 4 on every resume; leaving through back or the
			// left button sends UnloadFunc to pair with it.
			postRpc("LoadFunc", 1, load, null, null);
		}
		}

	//截图操作
	private void getBitmap() {
		// Downloads and writes the snapshot off the main thread. Any exception is caught and
		// dropped, so a failure shows no message.
		new Thread() {
			public void run() {
				try {
					//创建URL
					String url;
					url = "http://";
					url = url + _deviceIp;
					url = url + ":8080/?action=snapshot";
					URL fileUrl = new URL(url);
					//打开输入流
					InputStream is = fileUrl.openStream();
					//对网上资源进行下载转换位图图片
					if (is != null) {
						Bitmap bmp = BitmapFactory.decodeStream(is);
						Log.d("niubility","bmp : ="+bmp);
						// Closing before the null check means the stream is closed even when
						// decoding fails.
						is.close();  //关闭流
						if (bmp == null) return;

						String str;
						Date date = new Date(System.currentTimeMillis());
						// Time of day only, so snapshots taken in the same second differ only by
						// their number.
						SimpleDateFormat format = new SimpleDateFormat("HH-mm-ss");
						str = format.format(date);
						File photofile_file = new File(	MainActivity.photofile_path);//获得图片数量
						// Names look like "IMG _NN  HH-mm-ss.jpg". DisplayUtils.nextPhotoNumber
						// gives the highest NN plus 1. Example: 03 and 12 exist, so 13 is next.
						int piccount = DisplayUtils.nextPhotoNumber(photofile_file);
						// An undecodable bitmap ends the snapshot before a file is opened.
						FileOutputStream photofile;

						// Zero-pads to two digits so names 1 to 9 keep the nextPhotoNumber pattern.
						if (piccount < 10)
						{
							// Example: piccount 7 at 14:05:09 writes IMG _07  14-05-09.jpg, while
							// 12 takes the else branch as IMG _12  14-05-09.jpg.
							photofile = new FileOutputStream("" + MainActivity.photofile_path+ "/IMG _0" + piccount + "  " + str + ".jpg");
						}else {
							photofile = new FileOutputStream("" + MainActivity.photofile_path+ "/IMG _" + piccount + "  " + str + ".jpg");
						}

						if (photofile != null) {
							// Quality 100 is the highest JPEG quality. Flush and close catch their
							// failures separately, so close still runs after a failed flush.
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
							// A Toast must be shown on the UI thread, so this worker posts it
							// there.
							runOnUiThread(() -> Toast.makeText(getBaseContext(), getString(R.string.video_take_photo_text) + MainActivity.photofile_path, Toast.LENGTH_LONG).show());

						}
					}

				} catch (Exception e) {

				}
			}
		}.start();

	}
//指令下达
	private void postRpc(final String method, final int jsonrpc_ver, final int[] params, final String[] params_s,
						 final float[] params_f) {
		// Every command goes to port 9030 with the method name and is tagged with this activity.
		// Callers here pass an int array with version 1 or one string with version 2, leaving the
		// other arrays null.
		urll = "http://";
		urll	=	urll	+	_deviceIp;
		urll	=	urll	+	":9030/";
		ZyNetHttps.getInstances().newBuilder(urll, method).
				tag(this).
				type(jsonrpc_ver).
				params_array(params,params_s,params_f).
				RPC();
	}

	//返回是调用
	@Override
	public void onBackPressed() {

		// Same exit path as the left button: clears MainActivity.needScan and sends UnloadFunc
		// before finishing.
		MainActivity.needScan = false;
		int[] task = new int[0];
		postRpc("UnloadFunc", 1, task, null, null);
		this.finish();
	}

//控件点击Event
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.left_button://返回
				MainActivity.needScan = false;
				int[] task = new int[0];
				postRpc("UnloadFunc", 1, task, null, null);
				this.finish();
				break;
			case R.id.contact_button://联系厂家
				ContactDialog.createDialog(getFragmentManager());
				break;
			case R.id.video_take_photo://截图
				getBitmap();
				// The confirmation is shown by the background thread once the photo is written.
				break;
			case R.id.bt_red://点击了红色按钮
				// The colour buttons check the state first, showing a toast in states 0 and 5.
				// Otherwise they act only while the switch is on.
				Log.d("niubility","Instruction_number : ="+Instruction_number);
				//选中了某种颜色才能设置指令为1

				if (Instruction_number == 0 || Instruction_number  == 5) {

					Toast_xiaomi.setToast(getBaseContext(),R.string.please_open_line_tracking);
				} else if (BooleanSwitchButton) {
					Instruction_number = 1;
					// Version 2 carries the colour as a string parameter.
					postRpc("SetVisualPatrolColor", 2, null,
							new String[]{"red"}, null);
					Toast_xiaomi.setToast(getBaseContext(),R.string.tonypi_start_line_toast);
					ll_color.setVisibility(View.GONE);
					ll_color_red.setVisibility(View.VISIBLE);
					ll_color_green.setVisibility(View.GONE);
					ll_color_blue.setVisibility(View.GONE);

				}

				break;
			case R.id.bt_green://点击了绿色按钮

				if (Instruction_number == 0 || Instruction_number  == 5) {

					Toast_xiaomi.setToast(getBaseContext(),R.string.please_open_line_tracking);
				} else if (BooleanSwitchButton) {
					Instruction_number = 2;
					postRpc("SetVisualPatrolColor", 2, null,
							new String[]{"black"}, null);
					Toast_xiaomi.setToast(getBaseContext(),R.string.tonypi_start_line_toast);
					ll_color.setVisibility(View.GONE);
					ll_color_red.setVisibility(View.GONE);
					ll_color_green.setVisibility(View.VISIBLE);
					ll_color_blue.setVisibility(View.GONE);
				}
				break;
			case R.id.bt_blue://点击了蓝色按钮

				if (Instruction_number == 0 || Instruction_number  == 5) {

					Toast_xiaomi.setToast(getBaseContext(),R.string.please_open_line_tracking);
				} else if (BooleanSwitchButton) {
					Instruction_number = 3;
					postRpc("SetVisualPatrolColor", 2, null,
							new String[]{"white"}, null);
					Toast_xiaomi.setToast(getBaseContext(),R.string.tonypi_start_line_toast);
					ll_color.setVisibility(View.GONE);
					ll_color_red.setVisibility(View.GONE);
					ll_color_green.setVisibility(View.GONE);
					ll_color_blue.setVisibility(View.VISIBLE);

				}
				break;
			case R.id.hide_view://点视图区域，隐藏导航栏
				// Hides the title at once instead of waiting for the timer countdown.
				titleLayout.setVisibility(View.GONE);
				break;
			default:
				break;
		}
	}
	
	/**
	 * Closes and clears playTypeSocket if set, so a second call does nothing.
	 */
	private void disconnectAllSocket() {
		if ((playTypeSocket != null)) {
			playTypeSocket.Close();
			playTypeSocket = null;
		}
	}
	
	/**
	 * Timer messages arrive here on the main thread, because mHandler was created in onCreate, so
	 * view changes are allowed.
	 */
	class MsgCallBack implements Handler.Callback {

		@Override
		public boolean handleMessage(Message msg) {

			switch (msg.what) {
			case MSG_HIDE_VIDEO_TITLE://隐藏
				titleLayout.setVisibility(View.GONE);
				break;
			case MSG_SEND_TASK://切换任务标志
				// Flips on every 50 ms tick.
				m_TaskFlag = !m_TaskFlag;
				break;
			case MSG_HALF_SECOND://心跳包
				Heartbeat++;
				// Fires on the 7th message: 7 × 6 ticks × 50 ms gives 2.1 s between Heartbeat
				// calls.
				if(Heartbeat > 6) {
					int[] heartbeat1 = new int[0];
					postRpc("Heartbeat", 1, heartbeat1, null, null);
					Heartbeat = 0;
				}
				break;
			case MSG_DISTANCE_UPDATA: //距离

				break;
			case MSG_PLAYTYPE_SUCCESS:
				// Saves selectMode so MSG_PLAYTYPE_FAIL can restore it.
				selectModeBck = selectMode;
				// The state picks the visible colour panel; the switch posts this message with
				// state 4, which shows the neutral panel.
				switch (Instruction_number) {
					case 1:
						Toast_xiaomi.setToast(getBaseContext(),R.string.start_tracking_colors);
						ll_color.setVisibility(View.GONE);
						ll_color_red.setVisibility(View.VISIBLE);
						ll_color_green.setVisibility(View.GONE);
						ll_color_blue.setVisibility(View.GONE);
						break;
					case 2:
						Toast_xiaomi.setToast(getBaseContext(),R.string.start_tracking_colors);
						ll_color.setVisibility(View.GONE);
						ll_color_red.setVisibility(View.GONE);
						ll_color_green.setVisibility(View.VISIBLE);
						ll_color_blue.setVisibility(View.GONE);
						break;
					case 3:
						Toast_xiaomi.setToast(getBaseContext(),R.string.start_tracking_colors);
						ll_color.setVisibility(View.GONE);
						ll_color_red.setVisibility(View.GONE);
						ll_color_green.setVisibility(View.GONE);
						ll_color_blue.setVisibility(View.VISIBLE);
						break;
					case 4:
					case 5 :
						ll_color.setVisibility(View.VISIBLE);
						ll_color_red.setVisibility(View.GONE);
						ll_color_green.setVisibility(View.GONE);
						ll_color_blue.setVisibility(View.GONE);
						break;
					case 0:
						Toast_xiaomi.setToast(getBaseContext(),R.string.play_success);
						ll_color.setVisibility(View.VISIBLE);
						ll_color_red.setVisibility(View.GONE);
						ll_color_green.setVisibility(View.GONE);
						ll_color_blue.setVisibility(View.GONE);
						break;
				}

				break;
			case MSG_PLAYTYPE_FAIL:
				selectMode = selectModeBck;
				// State 0 shows no failure toast.
				if(Instruction_number !=0)
				{
					Toast_xiaomi.setToast(getBaseContext(),R.string.play_fail);
				}
				break;
			default:
				break;
			}
			// Returning true marks every message handled, so Handler's own handleMessage is
			// skipped.
			return true;
		}
	}
	
	private void SetTimerTaskShowHide() {
		
		// Runs every 50 ms from a zero delay on the Timer's thread; view changes go through
		// mHandler.
		timerShow.schedule(new TimerTask() {
			@Override
			public void run() {
				if (stopFlag)
					return;

				if (titleLayout.getVisibility() == View.VISIBLE) {//隐藏标题
					cntTitle++;
					// Hides after 501 ticks of 50 ms, about 25 s without a touch.
					if (cntTitle > 500) {
						Message msgPlayTypeSuccess = new Message();
						msgPlayTypeSuccess.what = MSG_HIDE_VIDEO_TITLE;
						mHandler.sendMessage(msgPlayTypeSuccess);
						cntTitle = 0;
					}
				} else {
					cntTitle = 0;
				}

				Message msgSend = new Message();
				msgSend.what = MSG_SEND_TASK;
				mHandler.sendMessage(msgSend);

				timerCnt++;
				// Posts MSG_HALF_SECOND on every 6th tick, every 300 ms.
				if (timerCnt >= 6) {
					Message msg = new Message();
					msg.what = MSG_HALF_SECOND;
					mHandler.sendMessage(msg);
					timerCnt = 0;
				}

			}
		}, 0, 50);
	
    }
}
