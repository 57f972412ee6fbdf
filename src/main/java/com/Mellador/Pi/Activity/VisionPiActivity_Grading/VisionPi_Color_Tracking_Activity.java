/*
 * Shows the device's camera stream in a WebView and switches its color tracking with text commands
 * sent over a TCP socket on port 9040. The tracking switch and the red, green and blue buttons set
 * Instruction_number and call senPlayModeCmd. That method sends on a background thread and polls
 * for an "OK" reply, then reports back through a handler message; the handler's branch for
 * Instruction_number updates toasts and the color panels. A 50 ms Timer posts messages that hide
 * the title bar when idle, send a periodic one-byte packet and watch for a long press. The socket
 * is opened in onResume and closed in onPause.
 */
package com.Mellador.Pi.Activity.VisionPiActivity_Grading;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Picture;
import android.os.AsyncTask;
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
import com.Mellador.Pi.widget.InputActionDialog;
import com.suke.widget.SwitchButton;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class VisionPi_Color_Tracking_Activity extends Activity implements View.OnTouchListener,View.OnClickListener{
	private WebView mVideoView;
	private RelativeLayout titleLayout;
	private LinearLayout videoLayout;
	private String url;
	private FileOutputStream photofile;
	private LinearLayout ll_color,ll_color_red,ll_color_green,ll_color_blue;
	
	/**
	 * Filled from the "deviceip" intent extra in onCreate, and used as the host for both the
	 * stream URL and the socket.
	 */
	private String _deviceIp="";
	private Handler mHandler;
	public static final int MSG_HIDE_VIDEO_TITLE = 1;         // 隐藏标题
	public static final int MSG_HIDE_HANDSHAKE = 2;
	public static final int MSG_SEND_TASK = 3;
	public static final int MSG_HIDE_ATTITUDE = 4;
	public static final int MSG_HALF_SECOND = 5;			  // 定时器
	public static final int MSG_DISTANCE_UPDATA = 6;
	public static final int MSG_PLAYTYPE_SUCCESS = 7;
	public static final int MSG_PLAYTYPE_FAIL = 8;
	/**
	 * Flipped on the UI thread once per 50 ms timer tick by MSG_SEND_TASK.
	 */
	private boolean m_TaskFlag;
	/**
	 * Counts successful connects in connectSocket. Only the first one sends the initial
	 * "MODE=1=0", and only the back button case in onClick resets it.
	 */
	private int first_time = 0;
		
	TcpSocket playTypeSocket = null;
	/**
	 * Result of the latest connect attempt, written on a background thread. senPlayModeCmd and
	 * senPlayModeLive read it to choose between sending and reconnecting.
	 */
	private boolean connectModeData = false;
	/**
	 * Counts 50 ms ticks; at 6 it posts MSG_HALF_SECOND and restarts, so that message arrives
	 * about every 300 ms.
	 */
	private int timerCnt = 0;
	/**
	 * Counts MSG_HALF_SECOND messages and exceeds 8 on the ninth, so senPlayModeLive runs about
	 * every 2.7 s (9 × 300 ms).
	 */
	private int halfTimerCnt = 0;
	private boolean BooleanSwitchButton = false;
	/**
	 * 0 before the switch is used, 4 after switching on, 5 after switching off, and 1 to 3 for a
	 * chosen color; the success handler picks its panel from this value.
	 */
	private int Instruction_number = 0;//颜色选择指令
	private int selectMode = 0;
	private int selectModeBck = 0;
	private SwitchButton switchButton;
	/**
	 * Ticks the title bar has stayed visible; any touch on the video area resets it to 0.
	 */
	private int cntTitle = 0;
	/**
	 * Set on ACTION_DOWN and cleared on ACTION_UP in onTouch; while it is set, each
	 * MSG_HALF_SECOND advances timerCntButton.
	 */
	private boolean startCntFlag = false;
	private int timerCntButton = 0;
	Timer timerShow = new Timer();
	/**
	 * True between onPause and onResume. The timer task returns early then and posts nothing,
	 * though the Timer keeps running until onDestroy.
	 */
	private boolean stopFlag = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_vision_pi_color_tracking);

		Log.e("VideoActivity", "onCreate");

		mHandler = new Handler(new MsgCallBack());
		
		titleLayout = (RelativeLayout) findViewById(R.id.titleView);		// Title view

		mVideoView = (WebView) findViewById(R.id.video);

		// Initial zoom in percent, the smaller of a height fit and a width fit. For a 1920 x 1080
		// screen, 1080*100/480 = 225 and 1920*2.8*100/2560 = 210, so the scale is 210.
		double scaleHigh = GuidanceAtivity.screenHigh*100.0/480;
		double scaleWidth = GuidanceAtivity.screenWidth*2.8*100.0/2560;
		double scaleW = Math.min(scaleHigh, scaleWidth);
		mVideoView.setInitialScale((int)scaleW);

		videoLayout = (LinearLayout) findViewById(R.id.video_layout);
		ll_color = (LinearLayout)findViewById(R.id.ll_color);
		ll_color_red = (LinearLayout)findViewById(R.id.ll_color_red);
		ll_color_green = (LinearLayout)findViewById(R.id.ll_color_green);
		ll_color_blue = (LinearLayout)findViewById(R.id.ll_color_blue);

		switchButton = (SwitchButton)findViewById(R.id.switch_button);
		// Turning the switch on sends no command; it posts success directly with
		// Instruction_number 4. Turning it off sends "MODE=1=0" and waits for the reply, with
		// Instruction_number 5.
		switchButton.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(SwitchButton view, boolean isChecked) {
				BooleanSwitchButton = isChecked;
				if (isChecked){
					Instruction_number = 4;
					Message msg = new Message();
					msg.what = MSG_PLAYTYPE_SUCCESS;              // 标记此条信息
					mHandler.sendMessage(msg);				// 切换成功
				} else {
					Instruction_number = 5;
					senPlayModeCmd("MODE=1=0");
				}
				Log.d("niubility","Instruction_number : ="+Instruction_number);
			}
		});

		_deviceIp = getIntent().getStringExtra("deviceip");

		setVideoViewTouch();
		SetTimerTaskShowHide();
	}

	@Override
	protected void onPause() {
		// Closing and nulling the socket here lets connectSocket in onResume open a fresh one,
		// since it only connects when playTypeSocket is null.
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
		// The Timer is cancelled first, so no later tick posts to the handler or reads views after
		// the WebView is torn down.
		timerShow.cancel();
		// Loading an empty page ends the running stream before the cache is cleared and the view
		// destroyed.
		mVideoView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
		mVideoView.clearCache(true);
		mVideoView.destroy();
		mVideoView = null;
		
		super.onDestroy();
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Only arms or clears the long-press count; returning false leaves the event to the view's
		// own handling.
		if (event.getAction() == MotionEvent.ACTION_DOWN){
			startCntFlag = true;
			timerCntButton = 0;
		}else if (event.getAction() == MotionEvent.ACTION_UP){
			startCntFlag = false;
			timerCntButton = 0;
		}

		return false;
	}

	/**
	 * A touch on the video area or the WebView shows the title bar and restarts its idle count.
	 * Returning true consumes the touch, so the WebView does not handle it itself.
	 */
	public  void setVideoViewTouch(){
		videoLayout.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				Log.d("niubility", "点点点");
				titleLayout.setVisibility(View.VISIBLE);
				cntTitle = 0;
				return true;
			}
		});
		mVideoView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				titleLayout.setVisibility(View.VISIBLE);
				cntTitle = 0;
				return true;
			}
		});
	}

	/**
	 * One name and action pair from the custom config; readCustom rebuilds actionsList from these.
	 */
	public class Actions{
		private String name;
		private int action;

		public Actions(String name, int action) {
			this.name = name;
			this.action = action;
		}

		public String getName() {
			return name;
		}

		public int getAction() {
			return action;
		}
	}
	ArrayList<Actions> actionsList = new ArrayList<Actions>();

	private int indexCustom = 0;

	/**
	 * Rebuilds actionsList from the first line of config.dat in the app's files directory. That
	 * line must split on ";" into exactly five entries of the form "name:X action:N". Any other
	 * count, or a missing file, rewrites the file with five defaults and fills the list with five
	 * ("custom", 255) entries.
	 */
	private void readCustom(){
		String fileName = "config.dat";
		actionsList.clear();
		File file = new File(getFilesDir(), fileName);
		if(file.exists()){
			try{
				FileInputStream fis = new FileInputStream(file);
				BufferedReader bf = new BufferedReader(new InputStreamReader(fis));
				String data = bf.readLine();
				fis.close();

				// String.split drops the trailing empty piece after the last ";", so the default
				// text splits into exactly five entries. An empty file gives a null line, and the
				// exception is caught below, leaving actionsList empty.
				String[] config = data.split(";");

				if(config.length==5) {
					for (int i = 0; i < config.length; i++) {
						int start = config[i].indexOf(":");
						int end = config[i].indexOf(" ");
						// For "name:custom action:255", the name runs from after the first ":" to
						// the first space ("custom"). The action runs from the next ":" to the end
						// (255).
						String name = config[i].substring(start + 1, end);
						start = config[i].indexOf(":", end);
						String action = config[i].substring(start + 1);
						// A malformed entry throws here, and the catch below ends the loop,
						// keeping the entries parsed so far.
						actionsList.add(new Actions(name, Integer.valueOf(action).intValue()));
					}
				}else{
					String data1 = "";
					String[] config1 = new String[5];
					for(int i=0;i<5;i++){
						config1[i] = "name:custom action:255;";
						actionsList.add(new Actions("custom",255));
					}
					for (int j = 0; j < 5; j++) {
						data1 = data1 + config1[j];
					}
					try{
						FileOutputStream fos = new FileOutputStream(file);
						fos.write(data1.getBytes());
						fos.close();
					}catch(Exception e){
						e.printStackTrace();
					}
				}
			}catch(Exception e){
				e.printStackTrace();
			}
		}else {
			String data1 = "";
			String[] config1 = new String[5];
			for(int i=0;i<5;i++){
				config1[i] = "name:custom action:255;";
			}
			for (int j = 0; j < 5; j++) {
				data1 = data1 + config1[j];
				actionsList.add(new Actions("custom",255));
			}
			try{
				FileOutputStream fos = new FileOutputStream(file);
				fos.write(data1.getBytes());
				fos.close();
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onResume() {
		Log.e("VideoActivity", "onResume");
		// connectSocket works in the background, so the stream below starts loading without
		// waiting for the socket.
		connectSocket();

		url = "http://";
		url += _deviceIp;
		url += ":8080/?action=stream";
		mVideoView.loadUrl(url);
		// Colour 0 is fully transparent.
		mVideoView.setBackgroundColor(0);

		super.onResume();
		readCustom();

		stopFlag = false;
	}

	//连接socket
	private void connectSocket() {
		// Connect blocks, so it runs off the UI thread. playTypeSocket and connectModeData are
		// written here and read by the senders on other threads.
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				//创建
				if (null == playTypeSocket){
					playTypeSocket = new TcpSocket();
					connectModeData = playTypeSocket.Connect(_deviceIp, 9040);	// 连接上
					Log.d("connectStatus", "connectModeData  : = " + connectModeData);
					if(connectModeData){

						first_time+=1;
						// With Instruction_number still 0, success of this first "MODE=1=0" shows
						// the play_success toast, and its failure stays silent.
						if (first_time ==1){
							senPlayModeCmd("MODE=1=0");
						}
					}
				}
				return null;
			}
		}.execute();
	}
	//断开连接
	private  void  disconnectAllSocket(){
		if (null != playTypeSocket) {
			playTypeSocket.Close();
			playTypeSocket = null;

		}
	}
	/**
	 * 发送消息
	 * @param cmd
	 */
	private void senPlayModeCmd(final String cmd) {
		// When not connected, the command is not sent: the socket is discarded and connectSocket
		// starts a new attempt, so the user must repeat the action.
		if (connectModeData) {
			new AsyncTask<Void, Void, Void>() {
				@Override
				protected Void doInBackground(Void... params) {
					try {
						// The field is read once, so the later null check and calls use the same
						// socket even if disconnectAllSocket clears the field meanwhile.
						TcpSocket socket = playTypeSocket;
						if (null != socket) {
							socket.Send_Str(cmd);
						}
						byte[]buff;
						int i =0;
						// Polls up to five times, 500 ms apart (about 2.5 s). A reply of at least
						// two bytes whose text up to the first space equals "OK" posts
						// MSG_PLAYTYPE_SUCCESS and breaks.
						for (i = 0; i  < 5; i ++) {
							try {
								Thread.sleep(500);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							buff = (null != socket) ? socket.Read() : null;

							if (null != buff && buff.length >= 2) {
								String distanceStr = byte2String(buff);
								Log.e("niubility", "distanceStr : = " + distanceStr);
								if (distanceStr.equals("OK")){
									Message msg = new Message();
									msg.what = MSG_PLAYTYPE_SUCCESS;              // 标记此条信息
									mHandler.sendMessage(msg);				// 切换成功
									break;
								}
							}
						}
						// i reaches 5 only when the loop ends without a break. So each send posts
						// exactly one success or failure message, unless an exception skips both.
						if (i == 5){									// 连续5次都超时
							Message msg = new Message();
							msg.what = MSG_PLAYTYPE_FAIL;              // 标记此条信息
							mHandler.sendMessage(msg);				// 切换失败
						}


					} catch (Exception e) {
						e.printStackTrace();
					}
					return null;
				}
			}.execute();
		} else {
			if (null != playTypeSocket) {
				playTypeSocket.Close();
			}
			playTypeSocket = null;
			connectSocket();
			Log.i("connectStatus", "连接失败2");
		}
	}
	//直播状态
	private void senPlayModeLive() {
		Log.d("connectStatus", "connectModeData  : = " + connectModeData);
		if (connectModeData) {
			new AsyncTask<Void, Void, Void>() {
				@Override
				protected Void doInBackground(Void... params) {
					try {
						byte[] buff = new byte[1];
						buff[0] = (byte) 0x33;
						if (null != playTypeSocket) {
							playTypeSocket.Send(buff);
						}

						try {
							//暂停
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
			if (null != playTypeSocket) {
				playTypeSocket.Close();
			}
			playTypeSocket = null;
			connectSocket();
		}
	}

	@Override
	public void onBackPressed() {
		// go back to previous page
		MainActivity.needScan = false;
		finish();
	}

	/**
	 * Draws the WebView's current content into an ARGB_8888 bitmap and saves it as a JPEG at
	 * quality 70 under MainActivity.photofile_path. A missing or zero-sized capture saves nothing
	 * and shows no toast.
	 */
	private void getBitmap() {
		Picture mPicture = mVideoView.capturePicture();
		if (mPicture != null && mPicture.getHeight() > 0 && mPicture.getWidth() > 0) {
			Bitmap bmp = Bitmap.createBitmap(mPicture.getWidth(), mPicture.getHeight(), Bitmap.Config.ARGB_8888);
			mPicture.draw(new Canvas(bmp));

			SimpleDateFormat sdf = new SimpleDateFormat("HH-mm-ss");// 设置日期格式
			String date = sdf.format(new Date(System.currentTimeMillis())); // 保存指定拍照时的时间

			// Next number: one above the highest "IMG _NN" in the folder (1 if none).
			int x = DisplayUtils.nextPhotoNumber(new File(MainActivity.photofile_path));

			try {
				// Numbers below 10 get a leading zero. x = 7 at 14:03:09 gives "IMG _07
				// 14-03-09.jpg", and x = 12 gives "IMG _12  14-03-09.jpg".
				if (x < 10) {
					photofile = new FileOutputStream(MainActivity.photofile_path  + "/IMG _0" + x + "  " + date + ".jpg");
				} else {
					photofile = new FileOutputStream(MainActivity.photofile_path + "/IMG _" + x + "  " + date + ".jpg");
				}
				boolean saved = bmp.compress(Bitmap.CompressFormat.JPEG, 70, photofile);		// 保存到指定位置
				photofile.close(); //关闭保存
				if (saved) {
					Toast.makeText(getBaseContext(), getString(R.string.video_take_photo_text) + MainActivity.photofile_path, Toast.LENGTH_LONG).show();
				} else {
					Toast_xiaomi.setToast(getBaseContext(), R.string.save_fail);
				}
			} catch (Exception e) {
				Toast_xiaomi.setToast(getBaseContext(), R.string.save_fail);
			}
		}
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
			case R.id.hide_view:
				titleLayout.setVisibility(View.GONE);
				break;

			case R.id.video_take_photo:
				getBitmap();
				break;
			case R.id.left_button:
				MainActivity.needScan = false;
				finish();
				first_time = 0;
				break;

			case R.id.bt_red:{		// 选中红色
				Log.d("niubility","Instruction_number : ="+Instruction_number);
				// Colors are accepted only after the switch has turned tracking on.
				// Instruction_number is set before the reply arrives and stays set even if the
				// command fails.
				if(Instruction_number==0||Instruction_number==5) {
					Toast_xiaomi.setToast(getBaseContext(),R.string.please_open_color_tracking);
				}else{
					if (BooleanSwitchButton){
						Instruction_number = 1;
						senPlayModeCmd("MODE=1=1");
					}
				}

			}break;

			case R.id.bt_green:{
				// 未选颜色之前
				if(Instruction_number==0||Instruction_number==5) {
					Toast_xiaomi.setToast(getBaseContext(),R.string.please_open_color_tracking);
					return;
				}else {
					if (BooleanSwitchButton){
						Instruction_number = 2;
						senPlayModeCmd("MODE=1=2");
					}
				}

			}break;

			case R.id.bt_blue:{
				if(Instruction_number==0||Instruction_number==5) {
					Toast_xiaomi.setToast(getBaseContext(),R.string.please_open_color_tracking);
				}else {
					if (BooleanSwitchButton){
						Instruction_number = 3;
						senPlayModeCmd("MODE=1=3");
					}
				}

			}break;

			default:
				break;
		}
	}

	/**
	 * byte数组转String，遇到空格截止
	 *
	 */
	public static String byte2String(byte[] data) {
		// Each byte becomes one char until the first space. For example, bytes "OK \n" give "OK",
		// while a reply with no space is kept whole.
		String tmp = "";
		for (int i = 0; i < data.length; i++) {
			if (data[i] == 0x20) {
				break;
			}
			tmp += (char) data[i];
		}
		return tmp;
	}

	/**
	 * The Handler was built on the UI thread in onCreate, so these branches run there. The timer
	 * and socket threads only post messages.
	 */
	class MsgCallBack implements Handler.Callback {

		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
				case MSG_HIDE_VIDEO_TITLE:// 隐藏图像列表
					titleLayout.setVisibility(View.GONE);
					break;

				case MSG_SEND_TASK:// 每个定时周期切换任务标志
					m_TaskFlag = !m_TaskFlag;
					break;

				case MSG_HALF_SECOND:
					halfTimerCnt ++;
					if (halfTimerCnt > 8){
						halfTimerCnt = 0;
						senPlayModeLive();
					}

					if (startCntFlag){
						// The post-increment compares the old value, so the dialog opens on the
						// eighth message of a held press, about 2.4 s. Counting then restarts
						// while the press lasts.
						if (timerCntButton++ > 6){
							timerCntButton = 0;

							// The dialog is given indexCustom and the name and action at
							// indexCustom - 1 in actionsList. On success, readCustom reloads the
							// list from the saved file.
							InputActionDialog.createDialog(getBaseContext(), getFragmentManager(), indexCustom, actionsList.get(indexCustom-1).getName(), actionsList.get(indexCustom-1).getAction(),
									new InputActionDialog.OnInputActionDialogClickListenner() {
										@Override
										public void onInputActionDialogClick(boolean success) {
											if (success) {
												readCustom();
												Toast_xiaomi.setToast(getBaseContext(), R.string.save_success);
											} else {
												Toast_xiaomi.setToast(getBaseContext(), R.string.save_fail);
											}
										}
									});
						}
					}else {
						timerCntButton = 0;
					}
					break;

				case MSG_PLAYTYPE_SUCCESS:	        // 切换成功
					// Saves selectMode so that MSG_PLAYTYPE_FAIL can restore it.
					selectModeBck = selectMode;
					// Case 0 answers the first connect's "MODE=1=0". Cases 1 to 3 show one color
					// panel, and cases 4 and 5 show the general panel.
					switch (Instruction_number) {
						case 0:{
							Toast_xiaomi.setToast(getBaseContext(),R.string.play_success);
							ll_color.setVisibility(View.VISIBLE);
							ll_color_red.setVisibility(View.GONE);
							ll_color_green.setVisibility(View.GONE);
							ll_color_blue.setVisibility(View.GONE);
						}break;
						case 1: {			// 摄像头追踪红色
							Toast_xiaomi.setToast(getBaseContext(),R.string.start_tracking_colors);
							ll_color.setVisibility(View.GONE);
							ll_color_red.setVisibility(View.VISIBLE);
							ll_color_green.setVisibility(View.GONE);
							ll_color_blue.setVisibility(View.GONE);
						}
						break;
						case 2: {			// 摄像头追踪绿色
							Toast_xiaomi.setToast(getBaseContext(),R.string.start_tracking_colors);
							ll_color.setVisibility(View.GONE);
							ll_color_red.setVisibility(View.GONE);
							ll_color_green.setVisibility(View.VISIBLE);
							ll_color_blue.setVisibility(View.GONE);
						}
						break;
						case 3: {			// 摄像头追踪蓝色
							Toast_xiaomi.setToast(getBaseContext(),R.string.start_tracking_colors);
							ll_color.setVisibility(View.GONE);
							ll_color_red.setVisibility(View.GONE);
							ll_color_green.setVisibility(View.GONE);
							ll_color_blue.setVisibility(View.VISIBLE);
						}
						break;

						case 5: {			// 停止色彩识别
							Toast_xiaomi.setToast(getBaseContext(),R.string.stop_color_tracking);
							ll_color.setVisibility(View.VISIBLE);
							ll_color_red.setVisibility(View.GONE);
							ll_color_green.setVisibility(View.GONE);
							ll_color_blue.setVisibility(View.GONE);
						}
						break;

						case 4: {			// 启动色彩识别
							Toast_xiaomi.setToast(getBaseContext(),R.string.start_colors);
							ll_color.setVisibility(View.VISIBLE);
							ll_color_red.setVisibility(View.GONE);
							ll_color_green.setVisibility(View.GONE);
							ll_color_blue.setVisibility(View.GONE);
						}
						break;

					}
					break;

				case MSG_PLAYTYPE_FAIL:             // 切换失败
					selectMode = selectModeBck;
					if (0 != Instruction_number) {                    // 第一次进入，不弹出toast
						Toast_xiaomi.setToast(getBaseContext(),R.string.play_fail);
					}
					break;
			}
			return true;
		}
	}

	/**
	 * Ticks every 50 ms on the Timer's own thread, starting at once. Each tick posts
	 * MSG_SEND_TASK, and every sixth tick posts MSG_HALF_SECOND, leaving the work to the UI-thread
	 * handler.
	 */
	private void SetTimerTaskShowHide(){
		timerShow.schedule(new TimerTask() {
			@Override
			public void run() {
				if (stopFlag){
					return;
				}
				// 界面隐藏计时器
				if (titleLayout.getVisibility() == View.VISIBLE){
					cntTitle++;
					// The test is strictly greater, so the title hides on the 501st visible tick,
					// about 25 s.
					if (cntTitle > 10*50){						// 500 ticks of 50 ms without any operation
						Message msg = new Message();
						msg.what = MSG_HIDE_VIDEO_TITLE;              // 标记此条信息
						mHandler.sendMessage(msg);

						cntTitle = 0;
					}
				}else{
					cntTitle = 0;
				}

				// send task
				Message msg = new Message();
				msg.what = MSG_SEND_TASK;              // 标记此条信息
				mHandler.sendMessage(msg);

				timerCnt++;
				if (timerCnt >= 6){
					msg = new Message();
					msg.what = MSG_HALF_SECOND;              // 标记此条信息
					mHandler.sendMessage(msg);

					timerCnt = 0;
				}
			}
		}, 0, 50);
	}
}
