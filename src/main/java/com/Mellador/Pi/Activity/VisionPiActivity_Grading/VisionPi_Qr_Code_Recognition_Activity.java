/*
 * Shows a live stream from a device inside a WebView and sends mode commands to that device over a
 * TCP socket on port 9040. The switch sends "MODE=5=1" or "MODE=5=0"; each command waits for an
 * "OK" reply on a background task and reports the result to the main-thread handler as a toast. A
 * 50 ms timer posts messages to that handler, which drive a keep-alive byte to the device, the
 * auto-hiding title bar and a press-and-hold counter that opens an edit dialog. Five named custom
 * actions are loaded from config.dat on each resume. onResume connects and loads the stream;
 * onPause closes the socket and pauses the timer work.
 */
package com.Mellador.Pi.Activity.VisionPiActivity_Grading;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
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

public class VisionPi_Qr_Code_Recognition_Activity extends Activity implements View.OnTouchListener, View.OnClickListener{

	/**
	 * Message codes for MsgCallBack; the timer thread and the socket tasks post them so that UI
	 * changes run on the main thread.
	 */
	public static final int MSG_HIDE_VIDEO_TITLE = 1;
	public static final int MSG_HIDE_HANDSHAKE = 2;
	public static final int MSG_SEND_TASK = 3;
	public static final int MSG_HIDE_ATTITUDE = 4;
	public static final int MSG_HALF_SECOND = 5;
	public static final int MSG_DISTANCE_UPDATA = 6;
	public static final int MSG_PLAYTYPE_SUCCESS = 7;
	public static final int MSG_PLAYTYPE_FAIL = 8;

	private String url;
	/**
	 * Flipped on every 50 ms timer tick and not read anywhere else in this class.
	 */
	private boolean m_TaskFlag;
	private Handler mHandler;

	private RelativeLayout titleLayout;
	private WebView mVideoView;
	private FileOutputStream photofile;
	private boolean photoSaved = false;
	private String _deviceIp = "";
	private LinearLayout videoLayout;
	private Bitmap bmp;
	/**
	 * Counts successful connects, so the initial "MODE=5=0" is sent only on the first one.
	 */
	private int first_time = 0;
	private SwitchButton switchButton;

	TcpSocket playTypeSocket = null;
	/**
	 * Result of the last connect attempt; senPlayModeCmd and senPlayModeLive send only when it is
	 * true and reconnect otherwise.
	 */
	private boolean connectModeData = false;

	private int timerCnt = 0;
	private int halfTimerCnt = 0;
	private boolean BooleanSwitchButton = false;
	/**
	 * Chooses the success toast: 0 for the initial command sent on connect, 1 for switch on, 2 for
	 * switch off.
	 */
	private int Instruction_number = 0;
	private int selectMode = 0;
	/**
	 * Copy of selectMode taken on success and put back on failure.
	 */
	private int selectModeBck = 0;
	/**
	 * Ticks of 50 ms that the title bar has been visible; touching the video resets it to 0.
	 */
	private int cntTitle = 0;
	private boolean startCntFlag = false;
	private int timerCntButton = 0;
	Timer timerShow = new Timer();

	/**
	 * Set in onPause so that timer ticks do nothing while the activity is not in the foreground.
	 */
	private boolean stopFlag = false;

	/**
	 * Five custom actions parsed from config.dat by readCustom.
	 */
	ArrayList<Actions> actionsList = new ArrayList<Actions>();
	private int indexCustom = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_vision_pi_qr_code_recognition);
		Log.e("VideoActivity", "onCreate");
		// The handler is made on the main thread, so MsgCallBack runs there even when messages
		// come from the timer or AsyncTask threads.
		mHandler = new Handler(new MsgCallBack());
		titleLayout = (RelativeLayout) findViewById(R.id.titleView);
		mVideoView = (WebView) findViewById(R.id.video);

		// 根据手机屏幕大小去设置它的比例
		mVideoView.setInitialScale((int)Math.min(GuidanceAtivity.screenHigh * 100 / 480.0, GuidanceAtivity.screenWidth * 2.8 * 100 / 2432.0));

		videoLayout = (LinearLayout) findViewById(R.id.video_layout);
		switchButton = (SwitchButton) findViewById(R.id.switch_button);
		switchButton.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(SwitchButton view, boolean isChecked) {
				BooleanSwitchButton = isChecked;
				if(isChecked){
					Instruction_number = 1;
					senPlayModeCmd("MODE=5=1");
				}else{
					Instruction_number = 2;
					senPlayModeCmd("MODE=5=0");
				}
			}
		});

		_deviceIp = this.getIntent().getStringExtra("deviceip");
		setVideoViewTouch();
		SetTimerTaskShowHide();

	}

	@Override
	protected void onResume() {
		Log.e("VideoActivity", "onResume");
		connectSocket();
		url = "http://";
		url += _deviceIp;
		url += ":8080/?action=stream";
		mVideoView.loadUrl(url);
		mVideoView.setBackgroundColor(Color.TRANSPARENT);
		super.onResume();
		readCustom();
		stopFlag = false;
	}


	@Override
	protected void onPause() {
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
		timerShow.cancel();
		// Swaps the stream page for an empty one before the cache is cleared and the view
		// destroyed.
		mVideoView.loadDataWithBaseURL(null, "", "text/html", "utf-8",null);
		mVideoView.clearCache(true);
		mVideoView.destroy();
		mVideoView=null;
		super.onDestroy();
	}


	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// The hold counter runs only between ACTION_DOWN and ACTION_UP, and both reset it, so each
		// new press starts from zero.
		if(event.getAction() == MotionEvent.ACTION_DOWN){
			startCntFlag = true;
			timerCntButton = 0;
		}else if(event.getAction() == MotionEvent.ACTION_UP){
			startCntFlag = false;
			timerCntButton = 0;
		}
		return false;
	}

	public void setVideoViewTouch(){
		videoLayout.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				Log.d("niubility","点点点");
				titleLayout.setVisibility(View.VISIBLE);
				cntTitle = 0;
				// Returning true consumes the touch; any touch on the video shows the title bar
				// and restarts its 25 s hide countdown.
				return true;
			}

		});
		mVideoView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				titleLayout.setVisibility(View.VISIBLE);
				cntTitle = 0;
				return true;
			}
		});
	}


	/**
	 * Expects one line such as "name:custom action:255;" repeated five times, split on ';' (the
	 * trailing empty piece is dropped).
	 */
	private void readCustom(){
		actionsList.clear();
		File inputFile = new File(this.getFilesDir(),"config.dat");
		if (inputFile.exists()){
			try {
				FileInputStream fileInputStream = new FileInputStream(inputFile);
				BufferedReader fReader = new BufferedReader(new InputStreamReader(fileInputStream));
				String textLine = fReader.readLine();
				fileInputStream.close();
				String[] data = textLine.split(";");
				// Each piece is taken apart by position: the name lies between the first ':' and
				// the first space, and the action comes after the ':' that follows that space. For
				// example, "name:custom action:255" gives ("custom", 255).
				if (data.length == 5){    // 读取正确
					for (int i = 0; i < data.length; i ++){
						int indexColon1 = data[i].indexOf(":");
						int indexSpace = data[i].indexOf(" ");
						int indexColon2 = data[i].indexOf(":",indexSpace);
						String name = data[i].substring(indexColon1 + 1,indexSpace);
						String action = data[i].substring(indexColon2 + 1);
						actionsList.add(new Actions(name,Integer.valueOf(action)));
					}
				}else { // 读取错误，初始化
					// Any piece count other than five replaces the file with five default entries,
					// each "custom" with action 255. An empty file gives a null line, which throws
					// inside the try and leaves the list empty.
					String[] data_ = new String[5];
					for (int i = 0; i < 5; i ++){
						data_[i] =  "name:custom action:255;";
						actionsList.add(new Actions("custom",255));
					}
					String dataStr = "";
					for (int i = 0 ; i < data_.length ; i ++){
						dataStr += data_[i];
					}
					try {
						FileOutputStream fileOutputStream = new FileOutputStream(inputFile);
						fileOutputStream.write(dataStr.getBytes());
						fileOutputStream.close();
					}catch (Exception e){
						e.printStackTrace();
					}
				}
			}catch (Exception e){
				e.printStackTrace();
			}
		}else {
			String[] data = new String[5];
			for (int i = 0; i < 5; i ++){
				data[i] =  "name:custom action:255;";
			}
			String dataStr = "";
			for (int i = 0 ; i < data.length ; i ++){
				dataStr += data[i];
				actionsList.add(new Actions("custom",255));
			}
			try {
				FileOutputStream fileOutputStream = new FileOutputStream(inputFile);
				fileOutputStream.write(dataStr.getBytes());
				fileOutputStream.close();
			}catch (Exception e){
				e.printStackTrace();
			}
		}
	}

	/**
	 * Draws the WebView's current picture into an ARGB_8888 bitmap and writes it as a JPEG at
	 * quality 70. Nothing is saved when the picture is null or has a zero size.
	 */
	private void getBitmap() {
		photoSaved = false;

		Picture pPicture =  mVideoView.capturePicture();
		if(null!=pPicture){
			int weith =  pPicture.getWidth();
			int height=  pPicture.getHeight();
			if (height > 0 && weith > 0) {

				Bitmap pBitmap=Bitmap.createBitmap(weith, height, Bitmap.Config.ARGB_8888);
				Canvas pPictureCanvas=new Canvas(pBitmap);
				pPicture.draw(pPictureCanvas);

				String time = new SimpleDateFormat("HH-mm-ss").format(new Date(System.currentTimeMillis()));
				// mark is one above the highest existing number: "IMG _07  10-20-30.jpg" gives 8,
				// which is saved as "_08".
				int mark = DisplayUtils.nextPhotoNumber(new File(MainActivity.photofile_path));
				try {
					// Numbers below 10 get a leading zero, so 8 becomes "_08" while 12 stays
					// "_12".
					if (mark < 10){
						photofile = new FileOutputStream(MainActivity.photofile_path + "/" + "IMG " + "_" + 0 + mark + "  " + time + ".jpg");
					}else{
						photofile = new FileOutputStream(MainActivity.photofile_path + "/" + "IMG " + "_" + mark + "  " + time + ".jpg");
					}
					pBitmap.compress(Bitmap.CompressFormat.JPEG, 70, photofile);
					photofile.close();
					// Set only after the file is written and closed, because onClick reads this
					// flag right after the call to choose its toast.
					photoSaved = true;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	private void connectSocket(){
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				// Skips the connect when a socket already exists. onPause and the failure paths
				// set it back to null so that a later call reconnects.
				if (playTypeSocket == null) {
					playTypeSocket = new TcpSocket();
					connectModeData = playTypeSocket.Connect(_deviceIp, 9040);
					Log.d("connectStatus", "connectModeData  : = " + connectModeData);
					if (connectModeData) {
						first_time ++;
						if (first_time == 1) {
							senPlayModeCmd("MODE=5=0");
						}
					}
				}
				return null;
			}
		}.execute();
	}

	/***
	 * 断开和设备所有连接
	 */
	private void disconnectAllSocket(){
		if (playTypeSocket != null) {
			playTypeSocket.Close();
			playTypeSocket = null;
		}
	}

	/**
	 * If no connection is up, the socket is dropped and a reconnect is started, and the command
	 * itself is not sent.
	 */
	private void senPlayModeCmd(final String cmd) {
		if (connectModeData) {
			new AsyncTask<Void, Void, Void>() {
				@Override
				protected Void doInBackground(Void... params) {
					try {
						if (playTypeSocket != null){
							playTypeSocket.Send_Str(cmd);
						}
						byte[] versionBytes;
						boolean responseSuccess = false;
						// Polls the reply up to five times at 500 ms intervals, so the device gets
						// about 2.5 s to answer "OK" before MSG_PLAYTYPE_FAIL is posted.
						for (int i = 0; i < 5; i++) {
							try {
								Thread.sleep(500);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							versionBytes = playTypeSocket.Read();
							if (null != versionBytes && versionBytes.length >= 2) {
								String distanceStr = byte2String(versionBytes);
								Log.e("niubility","distanceStr : = "+ distanceStr);
								if (distanceStr.equals("OK")) {
									responseSuccess = true;
									Message msg = new Message();
									msg.what = MSG_PLAYTYPE_SUCCESS;
									mHandler.sendMessage(msg);
									break;
								}
							}
						}
						if (!responseSuccess) {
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
			connectSocket();
			Log.i("connectStatus", "连接失败2");
		}
	}


	/**
	 * Sends a single fixed byte as the live link. Like senPlayModeCmd, it reconnects instead of
	 * sending when there is no connection.
	 */
	private void senPlayModeLive() {
		Log.d("connectStatus", "connectModeData  : = "+ connectModeData);
		if (connectModeData) {
			new AsyncTask<Void, Void, Void>() {
				@Override
				protected Void doInBackground(Void... params) {
					try {
						byte[] strbyte = {51};
						if (playTypeSocket != null){
							playTypeSocket.Send(strbyte);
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
			if (playTypeSocket != null) {
				playTypeSocket.Close();
			}
			playTypeSocket = null;
			connectSocket();
		}
	}



	@Override
	public void onBackPressed() {
		MainActivity.needScan = false;
		finish();
	}


	@Override
	public void onClick(View v) {
		switch (v.getId()){
			case R.id.left_button:
				MainActivity.needScan = false;
				finish();
				first_time = 0;
				break;
			case R.id.video_take_photo:
				getBitmap();
				if (photoSaved) {
					Toast.makeText(getBaseContext(),getString(R.string.video_take_photo_text) + MainActivity.photofile_path , Toast.LENGTH_LONG).show();
				} else {
					Toast_xiaomi.setToast(getBaseContext(), R.string.save_fail);
				}
				break;
			case R.id.hide_view:
				titleLayout.setVisibility(View.GONE);
				break;
		}
	}

	class MsgCallBack implements Handler.Callback{
		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what){

				case MSG_SEND_TASK:
					m_TaskFlag = !m_TaskFlag;
					break;
				case MSG_HIDE_VIDEO_TITLE:
					titleLayout.setVisibility(View.GONE);
					break;
				case MSG_HALF_SECOND:
					halfTimerCnt ++;
					// Nine 300 ms ticks pass between keep-alive sends, which is about 2.7 s.
					if (halfTimerCnt > 8){
						halfTimerCnt = 0;
						senPlayModeLive();    // 发送实时链路
					}
					if (startCntFlag){
						// The counter goes up once every 300 ms while a press is held, and the
						// post-increment makes the eighth tick (about 2.4 s) open the dialog.
						// Saving in the dialog reloads the custom actions from the file.
						if (timerCntButton++ > 6){
							timerCntButton = 0;
							InputActionDialog.createDialog(getBaseContext(),getFragmentManager(),indexCustom,
									actionsList.get(indexCustom - 1).getName(),
									actionsList.get(indexCustom - 1).getAction(),
									new InputActionDialog.OnInputActionDialogClickListenner() {
										@Override
										public void onInputActionDialogClick(boolean isClick) {
											if(isClick){
												readCustom();
												Toast_xiaomi.setToast(getBaseContext(),R.string.save_success);
											}else {
												Toast_xiaomi.setToast(getBaseContext(),R.string.save_fail);
											}
										}
									});
						}
					}else{
						timerCntButton = 0;
					}
					break;
				case MSG_PLAYTYPE_SUCCESS://发送视频类型成功，
					selectModeBck = selectMode;
					switch(Instruction_number){
						case 0:
							Toast_xiaomi.setToast(getBaseContext(), R.string.play_success);
							break;
						case 1:
							Toast_xiaomi.setToast(getBaseContext(), R.string.start_tracking_qr_code);
							break;
						case 2:
							Toast_xiaomi.setToast(getBaseContext(), R.string.stop_tracking_qr_code);
							break;
					}
					break;
				case MSG_PLAYTYPE_FAIL://发送视频类型失败
					selectMode = selectModeBck;
					Toast_xiaomi.setToast(getBaseContext(), R.string.play_fail);
					break;
			}
			return true;
		}
	}

	/**
	 * Copies bytes as chars up to the first space (0x20). For example, {'O','K',' ','x'} gives
	 * "OK", and an array with no space is copied in full.
	 */
	public static String byte2String(byte[] data) {
		String str = "";
		for (int i = 0; i < data.length; i ++) {
			if(data[i] != 0x20) {
				str += (char)data[i];
			}else{
				break;
			}
		}
		return str;
	}

	private void SetTimerTaskShowHide() {
		// Runs every 50 ms on the Timer's own thread and touches the UI only through handler
		// messages. Every sixth tick posts MSG_HALF_SECOND, so that message actually arrives every
		// 300 ms.
		timerShow.schedule(new TimerTask() {
			@Override
			public void run() {
				if(stopFlag){
					return;
				}
				if (titleLayout.getVisibility() == View.VISIBLE){
					cntTitle ++;
					// Fires on the 501st 50 ms tick while the title bar is visible, then starts
					// the count again.
					if (cntTitle > 500){    // 25s
						Message message = new Message();
						message.what = MSG_HIDE_VIDEO_TITLE;
						mHandler.sendMessage(message);
						cntTitle = 0;
					}
				}else{
					cntTitle = 0;
				}
				Message message = new Message();
				message.what = MSG_SEND_TASK;
				mHandler.sendMessage(message);
				timerCnt ++;
				if (timerCnt >= 6) {
					timerCnt = 0;
					message = new Message();
					message.what = MSG_HALF_SECOND;
					mHandler.sendMessage(message);
				}
			}
		},0,50);
	}

	/**
	 * Pairs a display name with an integer action code, one for each config.dat entry.
	 */
	public class Actions {
		private int action;
		private String name;

		public Actions (String name,int action){
			this.name = name;
			this.action = action;
		}

		public String getName() {return this.name;}

		public int getAction() {return this.action;}
	}

}
