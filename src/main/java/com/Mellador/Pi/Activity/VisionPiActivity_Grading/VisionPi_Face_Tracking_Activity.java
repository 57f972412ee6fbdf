/*
 * Shows a robot's MJPEG video stream in a WebView and sends face-tracking and expression commands
 * to the robot over a TCP socket on port 9040. The socket is opened in onResume and closed in
 * onPause, and every command runs on an AsyncTask that waits for an "OK" reply and then posts a
 * success or failure message to mHandler. A 50 ms Timer drives the same handler: it hides the
 * title bar after a period with no touches, sends a keep-alive byte every few seconds, and opens
 * the custom-action dialog after a long press. Custom actions are loaded from config.dat in the
 * app's files directory, which is rewritten with defaults when missing or malformed, and snapshots
 * of the stream can be saved as numbered JPEG files.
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
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.Mellador.Pi.GuidanceAtivity;
import com.Mellador.Pi.MainActivity;
import com.Mellador.Pi.R;
import com.Mellador.Pi.connect.TcpSocket;
import com.Mellador.Pi.utils.DisplayUtils;
import com.Mellador.Pi.utils.Toast_xiaomi;
import com.Mellador.Pi.utils.VisionFaceTrackingListItemAdapter;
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
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class VisionPi_Face_Tracking_Activity extends Activity implements View.OnTouchListener,View.OnClickListener{

	public static final int MSG_HIDE_VIDEO_TITLE= 1;
	public static final int MSG_HIDE_HANDSHAKE= 2;
	public static final int MSG_SEND_TASK= 3;
	public static final int MSG_HIDE_ATTITUDE= 4;
	public static final int MSG_HALF_SECOND= 5;
	public static final int MSG_DISTANCE_UPDATA= 6;
	public static final int MSG_PLAYTYPE_SUCCESS= 7;
	public static final int MSG_PLAYTYPE_FAIL= 8;
	private String _deviceIp = "";
	private RelativeLayout titleLayout;
	private WebView mVideoView;
	private LinearLayout videoLayout;
	private LinearLayout ll_delete_tracking;
	/**
	 * Built on the UI thread with MsgCallBack, so the background tasks and the Timer route every
	 * view change through it.
	 */
	private Handler mHandler;
	private int first_time = 0;
	TcpSocket playTypeSocket = null;
	// 是否连接上设备
	private boolean connectModeData = false;
	private int timerCnt = 0;
	private int halfTimerCnt = 0;
	// MJPEG 的地址
	private String url;
	/**
	 * Flipped on every 50 ms timer tick by MSG_SEND_TASK.
	 */
	private boolean m_TaskFlag;

	private List<Integer> dataList;//存放图片信息
	private ListView listView;//习惯动作选择的ListView
	private VisionFaceTrackingListItemAdapter adapter;//自定义的适配器
	private SwitchButton switchButton; //追踪的开关按钮

	//初始值为假，返回真后为真
	private boolean BooleanSwitchButton = false;

	//手机发送给机器人的指令的序号
	private int Instruction_number = 0;
	private int selectMode = 0;
	// 用来保存上次发送成功的控制命令
	private int selectModeBck = 0;
	/**
	 * Counts 50 ms ticks while the title is visible; touching the video resets it to 0.
	 */
	private int cntTitle = 0;
	private boolean startCntFlag = false;
	private int timerCntButton = 0;
	Timer timerShow = new Timer();
	/**
	 * Set in onPause so the Timer keeps running but its task returns at once while the activity is
	 * not in the foreground.
	 */
	private boolean stopFlag = false;
	private Bitmap bmp;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_vision_pi_face_tracking);
		Log.e("VideoActivity", "onCreate");
		mHandler = new Handler(new MsgCallBack());
		titleLayout = (RelativeLayout)findViewById(R.id.titleView);
		mVideoView = (WebView) findViewById(R.id.video);
		// The zoom percentage is the smaller of a height-based and a width-based fit; for example,
		// a 1080 high and 1920 wide screen gives 225 and about 221.05, so the scale is 221.
		double t = 100.0*GuidanceAtivity.screenHigh/480.0;
		double b = 100.0*(2.8*GuidanceAtivity.screenWidth)/2432.0;
		double a = Math.min(t,b);
		mVideoView.setInitialScale((int)a);
		videoLayout = (LinearLayout)findViewById(R.id.video_layout);
		//取消跟踪
		ll_delete_tracking = (LinearLayout) findViewById(R.id.ll_delete_tracking);
		//开启追踪
		switchButton = (SwitchButton) findViewById(R.id.switch_button);
		switchButton.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(SwitchButton view, boolean isChecked) {
				BooleanSwitchButton = isChecked;
				if(isChecked){
					Instruction_number = 1;
					// Instruction_number is set before the send so that MSG_PLAYTYPE_SUCCESS
					// chooses the matching toast.
					senPlayModeCmd("MODE=4=1");
				}else{
					Log.d("niubility","按钮");
					Instruction_number = 2;
					senPlayModeCmd("MODE=4=0");
				}
			}
		});
		//将图片放到list集合之中
		dataList= new ArrayList<>();  //创建集合
		dataList.add(R.drawable.tracking_1);  //加图片
		dataList.add(R.drawable.tracking_2);  //加图片
		dataList.add(R.drawable.tracking_3);  //加图片
		dataList.add(R.drawable.tracking_4);  //加图片
		dataList.add(R.drawable.tracking_5);  //加图片
		dataList.add(R.drawable.tracking_6);  //加图片

		listView=(ListView)findViewById(R.id.lv_tracking);//拿到ListView
		adapter=new VisionFaceTrackingListItemAdapter(this,dataList);//拿到自定义适配器对象
		listView.setAdapter(adapter); //把适配器和ListView关联起来
		//listView的点击事件
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override   //i就是position
			public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
				Log.d("niubiltiy",i+"");
				// sendExpressionType(i) sends EMOJI=i+1, so the first image sends EMOJI=1.
				// Instruction_number is set after the send, but this still works because the reply
				// is read no sooner than 500 ms later.
				sendExpressionType(i);
				adapter.setSelectedPosition(i);
				adapter.notifyDataSetInvalidated();
				Instruction_number = 3;
			}
		});
		// Must be read before onResume, which builds the stream URL and the socket address from
		// it.
		_deviceIp = getIntent().getStringExtra("deviceip");
		setVideoViewTouch();
		// 点击title自动隐藏的timer
		SetTimerTaskShowHide();
	}


	@Override
	protected void onResume() {
		Log.e("VideoActivity", "onResume");
		connectSocket();
		// MJPEG路径
		url = "http://";
		url += _deviceIp;
		url += ":8080/?action=stream";
		mVideoView.loadUrl(url);
		mVideoView.setBackgroundColor(0);
		super.onResume();
		readCustom();
		stopFlag = false;
	}

	@Override
	protected void onPause() {
		// Closing the socket and nulling the field lets the next onResume open a fresh connection.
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
		// Cancelling the Timer first stops its task from posting messages to a handler whose
		// WebView is about to be destroyed.
		timerShow.cancel();
		mVideoView.loadDataWithBaseURL(null,"","text/html","utf-8",null);
		mVideoView.clearCache(true);
		mVideoView.destroy();
		mVideoView = null;
		super.onDestroy();
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Only DOWN and UP change state: DOWN starts the long-press count that MSG_HALF_SECOND
		// checks, and UP stops and resets it.
		if(event.getAction()==MotionEvent.ACTION_DOWN){
			startCntFlag = true;
			timerCntButton = 0;
		}
		else if(event.getAction()==MotionEvent.ACTION_UP){
			startCntFlag = false;
			timerCntButton = 0;
		}
		return false;
	}

	public void setVideoViewTouch(){
		// Both listeners return true and so consume the touch: a touch anywhere on the video shows
		// the title again and restarts its hide countdown.
		videoLayout.setOnTouchListener(new View.OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				titleLayout.setVisibility(View.VISIBLE);
				cntTitle = 0;
				return true;
			}
		});
		mVideoView.setOnTouchListener(new View.OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				titleLayout.setVisibility(View.VISIBLE);
				cntTitle = 0;
				return true;
			}
		});


	}


	ArrayList<Actions> actionsList = new ArrayList();
	private int indexCustom = 0;
	/**
	 * Each entry has the form "name:X action:N;" and exactly five are expected on the first line.
	 * The name runs from after the first colon to the first space, and the action runs from after
	 * the next colon to the end, so "name:custom action:255" gives ("custom", 255). Any read or
	 * parse exception is caught and printed, which leaves actionsList holding whatever was added
	 * before it.
	 */
	private void readCustom(){
		actionsList.clear();
		File file = new File(getFilesDir(),"config.dat");
		if(file.exists()){
			FileInputStream fis;
			String s="";
			try {
				fis = new FileInputStream(file);
				BufferedReader br = new BufferedReader(new InputStreamReader(fis));
				String t = br.readLine();
				fis.close();
				// Since split drops trailing empty strings, five entries each ending in ";" give a
				// length of exactly 5.
				String buf[] = t.split(";");
				if(buf.length==5){
					for(int i=0;i<buf.length;++i){
						int index = buf[i].indexOf(":")+1;
						int index1 = buf[i].indexOf(" ");
						String name = buf[i].substring(index,index1);
						index1 = buf[i].indexOf(":",index1)+1;
						String action = buf[i].substring(index1);
						actionsList.add(new Actions(name,Integer.valueOf(action)));
					}
				}
				else{
					// 配置条目数不对时，重写为默认配置
					String []defaultBuf = new String[5];
					for(int i=0;i<5;++i){
						defaultBuf[i] = "name:custom action:255;";
						actionsList.add(new Actions("custom",255));
					}
					for(int i=0;i<5;++i)
						s+=defaultBuf[i];
					try{
						FileOutputStream fos = new FileOutputStream(file);
						fos.write(s.getBytes());
						fos.close();
					}catch (Exception e){
						e.printStackTrace();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		else{
			// When there is no file, five ("custom", 255) defaults are created and written so the
			// next read finds a well-formed file.
			String s="";
			String []buf = new String[5];
			for(int i=0;i<5;++i){
				buf[i] = "name:custom action:255;";
			}
			for(int i=0;i<5;++i) {
				s += buf[i];
				actionsList.add(new Actions("custom",255));
			}
			try{
				FileOutputStream fos = new FileOutputStream(file);
				fos.write(s.getBytes());
				fos.close();
			}catch (Exception e){
				e.printStackTrace();
			}
		}
	}

	private FileOutputStream photofile;
	private boolean photoSaved = false;
	/**
	 * Renders the WebView's current picture into an ARGB bitmap and saves it as a JPEG at quality
	 * 70. photoSaved reports the result to onClick, and it stays false when the picture is empty
	 * or writing fails.
	 */
	private void getBitmap(){
		photoSaved = false;
		Picture pic = mVideoView.capturePicture();
		if(pic==null
				||pic.getHeight()<=0
				|| pic.getWidth()<= 0)
			return;
		Bitmap bitmap = Bitmap.createBitmap(pic.getWidth(),
				pic.getHeight(),
				Bitmap.Config.ARGB_8888);
		pic.draw(new Canvas(bitmap));
		SimpleDateFormat formatter1 = new SimpleDateFormat ("HH-mm-ss");
		Date date = new Date(System.currentTimeMillis());
		String str = formatter1.format(date);
		// 取已有照片的最大编号加一作为新照片编号
		// The new number is one above the highest existing number (07 and 12 give 13); names
		// that do not fit and a missing folder are skipped by the shared rule.
		int phot_count = DisplayUtils.nextPhotoNumber(new File(MainActivity.photofile_path));
		try {
			// Numbers below 10 are zero-padded, so photo 7 taken at 12:30:05 becomes "IMG _07
			// 12-30-05.jpg".
			if (phot_count < 10)
				photofile = new FileOutputStream(MainActivity.photofile_path + "/IMG _0" + phot_count + "  " + str+".jpg");//创建照片
			else {
				photofile = new FileOutputStream(MainActivity.photofile_path + "/IMG _" + phot_count + "  " + str+".jpg");//创建照片
			}
			photoSaved = bitmap.compress(Bitmap.CompressFormat.JPEG, 70, photofile);//压缩图片
			photofile.close();
		}catch(Exception e){
			photoSaved = false;
			e.printStackTrace();
		}
	}

	//Socket连接、断开，数据发送
	// Tcp连接
	private void connectSocket() {
		// AsyncTask 非UI线程
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				// Connecting only when the field is null keeps repeated resumes or retries from
				// opening a second socket while one exists.
				if(playTypeSocket == null)
				{
					playTypeSocket = new TcpSocket();
					connectModeData = playTypeSocket.Connect(_deviceIp,9040);
					Log.d("connectStatus","connectModeData  : = " + connectModeData);
					if(connectModeData){
						// On the first successful connection of this activity instance, the robot
						// is put into mode 4 off with expression 0. After that first_time stays at
						// 1, so later resumes do not resend these commands.
						if(first_time==0){
							senPlayModeCmd("MODE=4=0");
							sendExpressionType(-1);
							++first_time;
							Log.d("niubility","通信  ：" + " = " + first_time);
						}
					}
				}
				return null;
			}
		}.execute();
	}

	// Tcp断开连接
	private void disconnectAllSocket() {
		if (playTypeSocket != null) {
			playTypeSocket.Close();
			playTypeSocket = null;
		}
	}
	// 习惯动作改变时，发送设置命令给机器人

	private void sendExpressionType(int i) {
		// Position -1 maps to EMOJI=0, which both the delete-tracking button and the first
		// connection use.
		selectMode = i+1;
		String modeStr = "EMOJI=" + String.valueOf(selectMode);
		Log.d("niubility",modeStr);
		senPlayModeCmd(modeStr);
	}

	/**
	 * When connected, sends the string and then polls the socket up to five times at 500 ms
	 * intervals, so about 2.5 s in all. Text up to the first space must equal "OK" to post
	 * success; if no poll matches, i ends at 5 and failure is posted. When not connected, the
	 * command is not sent: the socket is discarded and a reconnect is started.
	 */
	private void senPlayModeCmd(final String cmdStr) {
		if (connectModeData) {
			// AsyncTask 非UI线程
			new AsyncTask<Void, Void, Void>() {
				@Override
				protected Void doInBackground(Void... params) {
					try {
						if (playTypeSocket != null) {
							playTypeSocket.Send_Str(cmdStr);
						}
						int i;
						for(i = 0;i < 5;i++){
							try {
								Thread.sleep(500);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							byte[] playTypeData = playTypeSocket.Read();
							if (playTypeData == null)
								continue;
							// Replies shorter than two bytes cannot be "OK" and count as an empty
							// poll.
							if (playTypeData.length < 2)
								continue;
							String distanceStr = null;
							distanceStr = byte2String(playTypeData);
							Log.e("niubility", "distanceStr : = " + distanceStr);
							if(distanceStr.equals("OK")){
								Message msg = new Message();
								msg.what = MSG_PLAYTYPE_SUCCESS;
								mHandler.sendMessage(msg);
								break;
							}
						}
						if(i==5){
							Message msg = new Message();
							msg.what = MSG_PLAYTYPE_FAIL;
							mHandler.sendMessage(msg);
						}
					} catch (Exception ex) {
						ex.printStackTrace();
					}
					return null;
				}
			}.execute();
		} else {
			// 连接失败的情况需要进行重连操作
			if (playTypeSocket != null)
				playTypeSocket.Close();
			playTypeSocket = null;
			connectSocket();
			Log.i("connectStatus","连接失败2");
		}
	}
	// 直播保持
	private void senPlayModeLive() {
		Log.d("connectStatus","connectModeData  : = " + connectModeData);
		// The single byte 0x30 + 3 = 0x33 is written with no reply expected. When disconnected,
		// this call starts the same reconnect path as senPlayModeCmd.
		if (connectModeData) {
			// AsyncTask 非UI线程
			new AsyncTask<Void, Void, Void>() {
				@Override
				protected Void doInBackground(Void... params) {
					try {
						byte[] headByte = new byte[1];
						headByte[0] = (byte) (0x30 + 3);
						if (playTypeSocket != null) {
							playTypeSocket.Send(headByte);
						}
						try {
							Thread.sleep(30);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					} catch (Exception ex) {
						ex.printStackTrace();
					}
					return null;
				}
			}.execute();
		} else {
			// 连接失败的情况需要进行重连操作
			if (playTypeSocket != null)
				playTypeSocket.Close();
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
	public void onClick(View v){
		switch(v.getId()){
			case R.id.left_button:
				MainActivity.needScan = false;
				finish();
				// Resetting first_time lets the initial mode and expression commands be sent again
				// if the connection is made once more.
				first_time = 0;
				break;
			case R.id.hide_view:
				titleLayout.setVisibility(View.GONE);
				break;
			case R.id.video_take_photo:
				getBitmap();
				if (photoSaved)
					Toast.makeText(getBaseContext(),getString(R.string.video_take_photo_text)+MainActivity.photofile_path,Toast.LENGTH_LONG).show();
				else
					Toast_xiaomi.setToast(getBaseContext(), R.string.save_fail);
				break;
			case R.id.ll_delete_tracking:
				// Instruction_number 4 makes the success handler clear the list selection once the
				// robot acknowledges.
				sendExpressionType(-1);
				Instruction_number = 4;
				break;
			default:
				break;
		}
	}

	// byte转换成String
	public static String byte2String(byte[] data) {
		// Copies bytes as characters up to the first space, so the bytes of "OK 12" give "OK" and
		// a reply without a space is returned whole.
		String dataStr="";
		for (int i = 0; i < data.length; i++) {
			if (data[i] == ' ')
				break;
			dataStr += (char) data[i];
		}
		return dataStr;
	}

	private void SetTimerTaskShowHide()
	{
		//设置定时器 用于自动隐藏标题
		timerShow.schedule(new TimerTask() {
			@Override
			public void run() {
				if(stopFlag){
					return;
				}
				// At 50 ms per tick, the title hides after 501 ticks (about 25 s) without a touch
				// resetting cntTitle.
				if(titleLayout.getVisibility()==View.VISIBLE)
				{
					cntTitle ++;
					if(cntTitle>500) {
						Message msg = new Message();
						msg.what = MSG_HIDE_VIDEO_TITLE;
						mHandler.sendMessage(msg);
						cntTitle = 0;
					}
				}
				else{
					cntTitle = 0;
				}
				Message msg = new Message();
				msg.what = MSG_SEND_TASK;
				mHandler.sendMessage(msg);
				timerCnt++;
				// MSG_HALF_SECOND is posted on every sixth tick, so roughly every 300 ms.
				if(timerCnt>=6)
				{
					Message msgHalf = new Message();
					msgHalf.what = MSG_HALF_SECOND;
					mHandler.sendMessage(msgHalf);
					timerCnt = 0;
				}
			}
		} ,0, 50);
	}
	class MsgCallBack implements Handler.Callback{
		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
				case MSG_HIDE_VIDEO_TITLE: {
					titleLayout.setVisibility(View.GONE);
					break;
				}
				case MSG_SEND_TASK: {
					m_TaskFlag = !m_TaskFlag;
					break;
				}
				case MSG_HALF_SECOND: {
					halfTimerCnt++;
					// The keep-alive goes out on every ninth MSG_HALF_SECOND, about every 2.7 s.
					if (halfTimerCnt > 8) {
						halfTimerCnt = 0;
						senPlayModeLive();
					}
					if (startCntFlag) {
						// The post-increment fires on the eighth message of a continuous press,
						// about 2.4 s, and then restarts the count.
						if (timerCntButton++ > 6) {
							timerCntButton = 0;
							// The dialog is filled from entry indexCustom - 1 of actionsList.
							// Saving reloads the file, so actionsList picks up the new values.
							InputActionDialog.createDialog(getBaseContext(), getFragmentManager(), indexCustom, actionsList.get(indexCustom - 1).getName(), actionsList.get(indexCustom - 1).getAction(), new InputActionDialog.OnInputActionDialogClickListenner() {
								@Override
								public void onInputActionDialogClick(boolean flag) {
									if (flag) {
										readCustom();
										Toast_xiaomi.setToast(getBaseContext(), R.string.save_success);
									} else
										Toast_xiaomi.setToast(getBaseContext(), R.string.save_fail);
								}
							});
						}
					} else {
						timerCntButton = 0;
					}
					break;
				}
				case MSG_PLAYTYPE_SUCCESS: {
					// selectModeBck records the last acknowledged selection, which
					// MSG_PLAYTYPE_FAIL restores into selectMode.
					selectModeBck = selectMode;
					// Instruction_number values: 0 means no specific action, 1 start tracking, 2
					// stop tracking, 3 expression chosen, and 4 expression cleared.
					switch (Instruction_number){
						case 0:
							Toast_xiaomi.setToast(getBaseContext(),R.string.play_success);
							break;
						case 1:
							Toast_xiaomi.setToast(getBaseContext(),R.string.start_tracking_testing);
							break;
						case 2:
							Toast_xiaomi.setToast(getBaseContext(),R.string.end_tracking_testing);
							break;
						case 3:
							Toast_xiaomi.setToast(getBaseContext(),R.string.add_tracking_ok);
							break;
						case 4:
							Toast_xiaomi.setToast(getBaseContext(),R.string.delete_tracking_ok);
							adapter.setSelectedPosition(-1);
							adapter.notifyDataSetInvalidated();
							break;
						default:
							break;
					}
					break;
				}
				case MSG_PLAYTYPE_FAIL: {
					selectMode = selectModeBck;
					Toast_xiaomi.setToast(getBaseContext(),R.string.play_fail);
					break;
				}
			}
			return true;
		}

	}

	/**
	 * One custom action read from config.dat, holding the name shown in the dialog and its integer
	 * action code (255 in the default entries).
	 */
	public class Actions {
		private String name;
		private int action;
		public Actions(String rName,int rAction){
			name = rName;
			action = rAction;
		}
		public String getName() {
			return name;
		}

		public int getAction() {
			return action;
		}
	}

}
