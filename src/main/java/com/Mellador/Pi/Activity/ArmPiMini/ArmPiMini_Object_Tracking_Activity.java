/*
 * Shows the device's MJPEG video from port 8080 in a WebView and drives its color-tracking
 * function through ZyNetHttps calls to port 9030: LoadFunc on open, StartFunc or StopFunc from the
 * switch, ColorTracking with a color name from the three buttons, and UnloadFunc on exit.
 * Instruction_number and BooleanSwitchButton together decide whether the color buttons act and
 * which color panel is shown. A 50 ms Timer posts messages to a Handler on the main thread, which
 * hides the title bar after a long idle period and sends a periodic Heartbeat call. A snapshot
 * button fetches one frame on a background thread and saves it as a numbered JPEG.
 */
package com.Mellador.Pi.Activity.ArmPiMini;

import android.app.Activity;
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

public class ArmPiMini_Object_Tracking_Activity extends Activity implements View.OnClickListener
{
	private WebView mVideoView;
	private LinearLayout videoLayout;
	private RelativeLayout titleLayout;
	/**
	 * Set once from the "deviceip" intent extra; the stream, snapshot and every call URL are built
	 * from it.
	 */
	private String _deviceIp = "";
	private Handler mHandler;
	private boolean m_TaskFlag;
	/**
	 * Counts MSG_HALF_SECOND messages on the main thread; a Heartbeat call is posted each time it
	 * passes 5.
	 */
	private int Heartbeat = 0;
	/**
	 * Counts 50 ms timer ticks on the Timer thread; every tenth tick posts MSG_HALF_SECOND.
	 */
	private int timerCnt = 0;
	private Bitmap bmp;
	private FileOutputStream photofile = null;
	private String urll;
	private LinearLayout ll_color, ll_color_red, ll_color_green, ll_color_blue;
	private SwitchButton switchButton;
	/**
	 * Mirrors the switch state; the color buttons send nothing unless it is true.
	 */
	private boolean BooleanSwitchButton = false;
	/**
	 * Values used here: 0 before the switch is touched, 4 after switching on, 5 after switching
	 * off, and 1, 2, 3 for red, green and blue tracking.
	 */
	private int Instruction_number = 0;      //代表各个功能
	/**
	 * selectModeBck takes selectMode on MSG_PLAYTYPE_SUCCESS and gives it back on
	 * MSG_PLAYTYPE_FAIL; nothing in this class assigns selectMode otherwise.
	 */
	private int selectMode = 0, selectModeBck = 0;
	/**
	 * Ticks the title bar has stayed visible; written by the Timer thread and reset to 0 by
	 * touches on the UI thread.
	 */
	private int cntTitle = 0;
	Timer timerShow = new Timer();
	//关闭activity调用的标志位
	private boolean stopFlag = false;

	public static final int MSG_HIDE_VIDEO_TITLE = 1;
	public static final int MSG_HIDE_HANDSHAKE = 2;
	public static final int MSG_SEND_TASK = 3;
	public static final int MSG_HIDE_ATTITUDE = 4;
	public static final int MSG_HALF_SECOND = 5;
	public static final int MSG_DISTANCE_UPDATA = 6;
	public static final int MSG_PLAYTYPE_SUCCESS = 7;

	public static final int MSG_PLAYTYPE_FAIL = 8;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_armpi_mini_object_tracking);

		Log.e("VideoActivity","onCreate");

		mHandler = new Handler(new MsgCallBack());
		_deviceIp = this.getIntent().getStringExtra("deviceip");

		titleLayout = (RelativeLayout)findViewById(R.id.titleView);
		mVideoView = (WebView) findViewById(R.id.video);
		// The smaller of the two ratios sets the page zoom in percent, e.g. screenHigh 1080 gives
		// 225 and screenWidth 1920 gives 1920*700/5760 ≈ 233.3, so the scale is 225.
		double Vl=100.0*GuidanceAtivity.screenHigh/480.0;
		double Vc=100.0*7*GuidanceAtivity.screenWidth/5760.0;
		double vp = Math.min(Vl, Vc);
		mVideoView.setInitialScale((int) vp);
		mVideoView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				titleLayout.setVisibility(View.VISIBLE);
				cntTitle = 0;
			}
		});

		// Returning true consumes the touch, so every touch on the video shows the title bar and
		// restarts its idle count.
		mVideoView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				titleLayout.setVisibility(View.VISIBLE);
				cntTitle = 0;
				return true;
			}
		});

		videoLayout = (LinearLayout)findViewById(R.id.video_layout);
		ll_color = (LinearLayout)findViewById(R.id.ll_color);
		ll_color_red = (LinearLayout)findViewById(R.id.ll_color_red);
		ll_color_green = (LinearLayout)findViewById(R.id.ll_color_green);
		ll_color_blue = (LinearLayout)findViewById(R.id.ll_color_blue);

		switchButton=(SwitchButton) findViewById(R.id.switch_button);
		//给SwitchButton设置监听器
		switchButton.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(SwitchButton view, boolean isChecked) {
				// Both branches reset the panels to the neutral ll_color view, since no color is
				// tracked right after a start or stop.
				BooleanSwitchButton = isChecked;
				if (isChecked) {
					// Setting 4 before queueing MSG_PLAYTYPE_SUCCESS matters: the handler reads
					// Instruction_number when it runs, after this callback returns, and shows the
					// panel for case 4.
					Instruction_number=4;
					Message msg = new Message();
					msg.what = MSG_PLAYTYPE_SUCCESS;
					mHandler.sendMessage(msg);

					postRpc("StartFunc", 5, null, null, null);
					Toast_xiaomi.setToast(getBaseContext(), R.string.start_colors);

					ll_color.setVisibility(View.VISIBLE);
					ll_color_red.setVisibility(View.GONE);
					ll_color_green.setVisibility(View.GONE);
					ll_color_blue.setVisibility(View.GONE);

				} else {
					Instruction_number=5;
					postRpc("StopFunc", 5, null, null, null);
					Toast_xiaomi.setToast(getBaseContext(), R.string.stop_color_tracking);

					ll_color.setVisibility(View.VISIBLE);
					ll_color_red.setVisibility(View.GONE);
					ll_color_green.setVisibility(View.GONE);
					ll_color_blue.setVisibility(View.GONE);
				}
			}
		});

		String url = "http://" + _deviceIp;
		url += ":8080/?action=stream?dummy=param.mjpg";
		mVideoView.loadUrl(url);

		stopFlag = false;

		// Sent once on open; UnloadFunc goes out from the back and left buttons and again from
		// onDestroy when finish() destroys the activity.
		postRpc("LoadFunc", 1, new int[]{4}, null, null);
		setVideoViewTouch();
		// Started last because the timer task reads titleLayout and mHandler, which must already
		// be assigned.
		SetTimerTaskShowHide();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
	}

	@Override
	protected void onDestroy()
	{
		//退出视频流
		postRpc("UnloadFunc", 5, null, null, null);

		// Loading an empty page before clearCache and destroy ends the stream request; the field
		// is then nulled so nothing uses the destroyed view.
		mVideoView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
		mVideoView.clearCache(true);
		mVideoView.destroy();
		mVideoView = null;
		// stopFlag makes a tick already in progress return early, cancel() stops further ticks,
		// and removing queued messages keeps the handler from touching views after destroy.
		stopFlag = true;
		timerShow.cancel();
		mHandler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	public void setVideoViewTouch()
	{
		// 设置全屏触屏事件
		videoLayout.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				Log.d("niubility","点点点");
				titleLayout.setVisibility(View.VISIBLE);
				cntTitle = 0;
				return true;
			}
		});
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	/**
	 * Runs on a new thread because openStream blocks on the network; a frame that fails to decode
	 * returns without writing a file, and any exception ends the thread without a message.
	 */
	private void getBitmap() {
		new Thread() {
			@Override
			public void run() {
				try {
					String url = "http://" + _deviceIp;
					url += ":8080/?action=snapshot";
					URL imageUrl = new URL(url);

					InputStream inputStream = imageUrl.openStream();

					if(inputStream != null){
						bmp = BitmapFactory.decodeStream(inputStream);
						Log.d("niubility","bmp : ="+bmp);
						inputStream.close();
						if(bmp==null) return;

						SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH-mm-ss");
						Date date = new Date(System.currentTimeMillis());
						String time = simpleDateFormat.format(date);

						// 取已有照片的最大编号加一作为新照片编号
						int temp = DisplayUtils.nextPhotoNumber(new File(MainActivity.photofile_path));
						// Numbers below 10 get a leading zero, as in "IMG _08", and the double
						// space keeps the pattern nextPhotoNumber parses.
						if(temp<10)photofile=new FileOutputStream(MainActivity.photofile_path+"/IMG _0"+temp+"  "+time+".jpg");
						else photofile=new FileOutputStream(MainActivity.photofile_path+"/IMG _"+temp+"  "+time+".jpg");
						if(photofile!=null) {
							bmp.compress(Bitmap.CompressFormat.JPEG,100,photofile);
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
							// Toast needs the main thread, so the confirmation is posted back with
							// runOnUiThread after the file is closed.
							runOnUiThread(() -> Toast.makeText(getBaseContext(),getString(R.string.video_take_photo_text)+MainActivity.photofile_path,Toast.LENGTH_LONG).show());
						}
					}
				} catch (Exception e) {
				}
			}
		}.start();

	}

	/**
	 * Rebuilds the base URL from _deviceIp on each call; as used here, type 1 goes with an int
	 * array, type 2 with a string array and type 5 with no parameters, and unused arrays are
	 * passed as null.
	 */
	private void postRpc(String method, int type, int[] paramsi, String[] paramss, float[] paramsf)
	{
		urll = "http://";
		urll +=_deviceIp;
		urll +=":9030/";

		ZyNetHttps.getInstances().newBuilder(urll,method)
				.tag(this)
				.type(type)
				.params_array(paramsi, paramss, paramsf)
				.RPC();
	}

	@Override
	public void onBackPressed() {
		//退出视频流
		MainActivity.needScan = false;
		// Differs from the left button path by using type 1 with an empty int array rather than
		// type 5 with nulls.
		postRpc("UnloadFunc", 1, new int[0], null, null);
		finish();
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()){
			//设置对话框的界面
			case R.id.contact_button:
				ContactDialog.createDialog(getFragmentManager());
				break;
			//返回按钮
			case R.id.left_button:
				MainActivity.needScan = false;
				//退出视频流
				postRpc("UnloadFunc", 5, null, null, null);
				finish();
				break;
			//隐藏TitleView
			case R.id.hide_view:
				titleLayout.setVisibility(View.GONE);
				break;
			//拍照
			case R.id.video_take_photo:
				getBitmap();
				// The confirmation is shown by the background thread once the photo is written.
				break;
			//红色颜色追踪
			case R.id.bt_red:
				Log.d("niubility","Instruction_number : ="+Instruction_number);
				// Buttons act only after the switch has been turned on (4) or a color chosen (1 to
				// 3); values 0 and 5 show the "open color tracking" toast instead.
				if(Instruction_number != 0 && Instruction_number != 5)
				{
					// When Instruction_number is 1 to 4 the switch is on, so this check passes in
					// the cases shown here.
					if(BooleanSwitchButton == true)
					{
						Instruction_number=1;
						String command[] = new String[1];
						command[0] = "red";
						postRpc("ColorTracking", 2, null, command, null);
						Toast_xiaomi.setToast(getBaseContext(), R.string.start_tracking_colors);

						ll_color.setVisibility(View.GONE);
						ll_color_red.setVisibility(View.VISIBLE);
						ll_color_green.setVisibility(View.GONE);
						ll_color_blue.setVisibility(View.GONE);
					}
				}else {
					Toast_xiaomi.setToast(getBaseContext(), R.string.please_open_color_tracking);
				}
				break;
			//绿色颜色追踪
			case R.id.bt_green:
				if(Instruction_number != 0 && Instruction_number != 5)
				{
					if(BooleanSwitchButton == true)
					{
						Instruction_number=2;
						String command[] = new String[1];
						command[0] = "green";
						postRpc("ColorTracking", 2, null, command, null);
						Toast_xiaomi.setToast(getBaseContext(), R.string.start_tracking_colors);

						ll_color.setVisibility(View.GONE);
						ll_color_red.setVisibility(View.GONE);
						ll_color_green.setVisibility(View.VISIBLE);
						ll_color_blue.setVisibility(View.GONE);
					}
				}
				else
				{
					Toast_xiaomi.setToast(getBaseContext(), R.string.please_open_color_tracking);
				}
				break;
			//蓝色颜色追踪
			case R.id.bt_blue:
				if(Instruction_number != 0 && Instruction_number != 5)
				{
					if(BooleanSwitchButton == true)
					{
						Instruction_number=3;
						String command[] = new String[1];
						command[0] = "blue";
						postRpc("ColorTracking", 2, null, command, null);
						ll_color.setVisibility(View.GONE);
						ll_color_red.setVisibility(View.GONE);
						ll_color_green.setVisibility(View.GONE);
						ll_color_blue.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					Toast_xiaomi.setToast(getBaseContext(), R.string.please_open_color_tracking);
				}
				break;
		}

	}

	private void SetTimerTaskShowHide()
	{
		// Fixed-rate work every 50 ms starting at once, e.g. 10 ticks make 500 ms and 501 visible
		// ticks about 25 s.
		timerShow.schedule(new TimerTask()
		{
			@Override
			public void run()
			{
				if(stopFlag){
					return;
				}

				// cntTitle counts only while the bar is visible, and any hidden tick resets it, so
				// the timeout always measures unbroken visibility.
				if (titleLayout.getVisibility() == View.VISIBLE) {
					cntTitle++;
					// Hiding goes through the handler because this runs on the Timer thread and
					// views may only be changed on the main thread.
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

				// Counts 1 to 10, posts MSG_HALF_SECOND at 10 and restarts from 0.
				timerCnt++;
				// 500ms
				if (timerCnt >= 10)
				{
					msg = new Message();
					msg.what = MSG_HALF_SECOND;
					mHandler.sendMessage(msg);
					timerCnt = 0;
				}
			}
		}, 0, 50);
	}

	/**
	 * Runs on the main thread, the looper mHandler was created on, so every case may update views
	 * directly.
	 */
	class MsgCallBack implements Handler.Callback
	{

		@Override
		public boolean handleMessage(Message msg)
		{

			switch (msg.what)
			{
				case MSG_HIDE_VIDEO_TITLE:
					titleLayout.setVisibility(View.GONE);
					break;
				case MSG_SEND_TASK:
					m_TaskFlag = !m_TaskFlag;
					break;
				case MSG_HALF_SECOND:
					Heartbeat++;
					// Heartbeat goes 1 to 6 on successive half seconds and the call is sent at 6,
					// so one Heartbeat leaves about every 3 s.
					if(Heartbeat > 5)
					{
						postRpc("Heartbeat", 5, null, null, null);
						Heartbeat = 0;
					}
					break;
				case MSG_PLAYTYPE_SUCCESS:
					// The panel shown is chosen from the current Instruction_number; from the
					// switch path it is 4, giving the start_colors toast and the neutral panel.
					selectModeBck = selectMode;
					switch (Instruction_number){
						case 0:
							Toast_xiaomi.setToast(getBaseContext(), R.string.play_success);
							ll_color.setVisibility(View.VISIBLE);
							ll_color_red.setVisibility(View.GONE);
							ll_color_green.setVisibility(View.GONE);
							ll_color_blue.setVisibility(View.GONE);
							break;
						case 1:
							Toast_xiaomi.setToast(getBaseContext(), R.string.start_tracking_colors);
							ll_color.setVisibility(View.GONE);
							ll_color_red.setVisibility(View.VISIBLE);
							ll_color_green.setVisibility(View.GONE);
							ll_color_blue.setVisibility(View.GONE);
							break;
						case 2:
							Toast_xiaomi.setToast(getBaseContext(), R.string.start_tracking_colors);
							ll_color.setVisibility(View.GONE);
							ll_color_red.setVisibility(View.GONE);
							ll_color_green.setVisibility(View.VISIBLE);
							ll_color_blue.setVisibility(View.GONE);
							break;
						case 3:
							Toast_xiaomi.setToast(getBaseContext(), R.string.start_tracking_colors);
							ll_color.setVisibility(View.GONE);
							ll_color_red.setVisibility(View.GONE);
							ll_color_green.setVisibility(View.GONE);
							ll_color_blue.setVisibility(View.VISIBLE);
							break;
						case 4:
							Toast_xiaomi.setToast(getBaseContext(), R.string.start_colors);
							ll_color.setVisibility(View.VISIBLE);
							ll_color_red.setVisibility(View.GONE);
							ll_color_green.setVisibility(View.GONE);
							ll_color_blue.setVisibility(View.GONE);
							break;
						case 5:
							Toast_xiaomi.setToast(getBaseContext(), R.string.stop_color_tracking);
							ll_color.setVisibility(View.VISIBLE);
							ll_color_red.setVisibility(View.GONE);
							ll_color_green.setVisibility(View.GONE);
							ll_color_blue.setVisibility(View.GONE);
							break;
						default:
							break;
					}
					break;
				case MSG_PLAYTYPE_FAIL:
					selectMode = selectModeBck;
					// Instruction_number 0 means no function has been requested, so no failure
					// toast is shown then.
					if(Instruction_number != 0)
					{
						Toast_xiaomi.setToast(getBaseContext(), R.string.play_fail);
					}

					break;
				default:
					break;

			}

			return true;
		}
	}
}
