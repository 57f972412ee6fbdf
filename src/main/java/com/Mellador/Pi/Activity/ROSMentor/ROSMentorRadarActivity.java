/*
 * Shows a robot's camera stream in a WebView and switches its lidar between avoid, follow and
 * alert modes over a WebSocket of JSON commands. onCreate reads the device IP and id from the
 * Intent, sizes the video, wires the three mutually exclusive switches and two seekbars, and
 * restores saved values from SharedPreferences. onResume loads the stream URL, resets the switches
 * and connects a new client on a background thread, which sends mode-enter and then the
 * parameters. A 50 ms Timer drives auto-hiding of the title bar and a half-second tick through
 * mHandler, and that tick sends a heartbeat. onPause disconnects, and leaving by back or the left
 * button first sends mode-exit.
 */
package com.Mellador.Pi.Activity.ROSMentor;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.Mellador.Pi.MainActivity;
import com.Mellador.Pi.R;
import com.Mellador.Pi.connect.JWebSocketClient;
import com.Mellador.Pi.utils.CalcTool;
import com.Mellador.Pi.utils.DisplayUtils;
import com.Mellador.Pi.utils.JSONutils;
import com.Mellador.Pi.utils.WebSocketUtils;
import com.Mellador.Pi.widget.ContactDialog;
import com.google.gson.JsonArray;
import com.suke.widget.SwitchButton;

import java.io.FileOutputStream;
import java.math.BigDecimal;
import java.net.URI;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/***********************************************************************************
 *	功    能：ROSMentor雷达测试
 *	说    明：ROSMentor雷达测试
 ***********************************************************************************/
@SuppressWarnings({"deprecation"})
public class ROSMentorRadarActivity extends Activity implements View.OnClickListener
{
	// Codes for messages posted to mHandler; MsgCallBack acts on title hiding, task-flag toggling,
	// the half-second tick and the play-type success and fail results.
	public static final int MSG_HIDE_VIDEO_TITLE = 1;
	public static final int MSG_HIDE_HANDSHAKE = 2;
	public static final int MSG_SEND_TASK = 3;
	public static final int MSG_HIDE_ATTITUDE = 4;
	public static final int MSG_HALF_SECOND = 5;
	public static final int MSG_DISTANCE_UPDATA = 6;
	public static final int MSG_PLAYTYPE_SUCCESS = 7;
	public static final int MSG_PLAYTYPE_FAIL = 8;
	public static final int MSG_START_AVOID = 9;
	public static final int MSG_STOP_AVOID = 10;
	public static final int MSG_START_FOLLOW = 11;
	public static final int MSG_STOP_FOLLOW = 12;


	private SeekBar distanceSeekBar;
	private TextView distanceTv;
	private SeekBar speedSeekBar;
	private TextView speedTv;
	private WebView mVideoView;
	private LinearLayout videoLayout;
	private RelativeLayout titleLayout;
	private Handler mHandler;

	private SharedPreferences sp;
	private String _deviceIp="";
	private String _deviceId="";
	// Counts 50 ms timer ticks; at 10 it posts MSG_HALF_SECOND and restarts.
	private int timerCnt=0;
	// Counts half-second ticks; at 4, about every 2 s, a heartbeat goes out.
	private int Heartbeat=0;
	private boolean m_TaskFlag;
	// selectModeBck holds the last mode confirmed by MSG_PLAYTYPE_SUCCESS, which MSG_PLAYTYPE_FAIL
	// copies back into selectMode.
	private int selectMode=0;
	private int selectModeBck=0;
	// Ticks the title bar has stayed visible; any touch on the video resets it to 0.
	private int cntTitle=0;
	JWebSocketClient client;
	Timer timerShow = new Timer();
	private String url;

	// True from onPause to the next onResume; the timer keeps running but its task returns at
	// once.
	private boolean stopFlag=false;
	// Set in onResume before the switches are cleared, so an unchecked event caused there skips
	// sending exit mode; whichever listener sees it first clears it.
	private boolean resumeSetCheck=false;
	private SwitchButton avoidSwitch,followSwitch,alertSwitch;
	private String service = "lidar_app";

	// Built from the seekbar as (progress+3)/10, so progress 0 gives 0.3; defaults to 0.5 from
	// preferences.
	double distancThreshole = 1;
	// Fixed; sent as the second element of the set_param data array.
	int angleThreshold = 90;
	// Seekbar progress plus 10; converted by convertSpeed before sending.
	int speedValue = 50;

	private int videoWidth=640;
	private int videoHeight=480;

	private FileOutputStream photofile;
	private Bitmap bmp;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(com.Mellador.Pi.R.layout.activity_rosmentor_radar);
		// Created on the main thread, so messages posted from the Timer thread are handled on the
		// UI thread.
		mHandler = new Handler(new MsgCallBack());

		Intent intent = getIntent();
		_deviceIp = intent.getStringExtra("deviceip");
		_deviceId = intent.getStringExtra("deviceid");

		// CalcTool gives -1 when it has no size for this id, and 640x480 is used instead.
		videoWidth = CalcTool.getDeviceCameraWidth(_deviceId);
		videoHeight = CalcTool.getDeviceCameraHeight(_deviceId);
		if(videoWidth==-1)
			videoWidth=640;
		if(videoHeight==-1)
			videoHeight=480;

		//获取窗体组件
		titleLayout= (RelativeLayout) findViewById(com.Mellador.Pi.R.id.titleView);
		//获取视频控件
		mVideoView=(WebView) findViewById(com.Mellador.Pi.R.id.video);
		// Scale in percent is the smaller of the two fits; e.g. a 2340x1080 screen and 640x480
		// video give 1080*100/480 = 225 and 2340*300/2688 ≈ 261, so 225 is used.
		double scaleHeight=(MainActivity.screenHigh*100.0)/videoHeight;
		double scaleWidth=MainActivity.screenWidth*3*100.0/(videoWidth*4.2);
		double scale=Math.min(scaleHeight,scaleWidth);
		mVideoView.setInitialScale((int) scale);

		videoLayout= (LinearLayout) findViewById(com.Mellador.Pi.R.id.video_layout);

		avoidSwitch= (SwitchButton) findViewById(com.Mellador.Pi.R.id.avoid_switch_button);
		// Checking sends mode 1 and unchecks the other two; unchecking sends mode 0 only when no
		// other switch is on, so moving to another mode sends no exit.
		avoidSwitch.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(SwitchButton view, boolean isChecked) {
				// Built on every change but only sent when the socket is open.
				final Message message = new Message();
				if(isChecked){
//					切换是开启避障

					if(client!=null&&client.isOpen()){

						client.send(JSONutils.sendRunningMode(service,1));
						message.what = MSG_START_AVOID;
						mHandler.sendMessage(message);
					}

					// This switch already reads as checked here, so the other listeners' off
					// branches see it on and skip sending mode 0.
					followSwitch.setChecked(false);
					alertSwitch.setChecked(false);

					resumeSetCheck = false;
				}else{
					//需要判断原因是 手动点击 还是resume恢复
					if(resumeSetCheck) {
						resumeSetCheck = false;
						return;
					}

					if(!followSwitch.isChecked()&&!alertSwitch.isChecked()) {
						//退出模式 设为 exit 模式
						if(client!=null&&client.isOpen()){
							client.send(JSONutils.sendRunningMode(service,0));
							message.what = MSG_STOP_AVOID;
							mHandler.sendMessage(message);
						}
					}
				}

			}
		});

		followSwitch= (SwitchButton) findViewById(com.Mellador.Pi.R.id.follow_switch_button);
		// Same pattern as the avoid switch, with mode 2.
		followSwitch.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(SwitchButton view, boolean isChecked) {
				final Message message = new Message();
				if(isChecked){
					//切换是开启跟随
					if(client!=null&&client.isOpen()){
						client.send(JSONutils.sendRunningMode(service,2));
						message.what = MSG_START_FOLLOW;
						mHandler.sendMessage(message);
					}

					avoidSwitch.setChecked(false);
					alertSwitch.setChecked(false);
					resumeSetCheck = false;
				}else{
					//需要判断原因是 手动点击 还是resume恢复
					if(resumeSetCheck) {
						resumeSetCheck = false;
						return;
					}

					if(!avoidSwitch.isChecked()&&!alertSwitch.isChecked()) {
						//退出模式 设为 exit 模式
						if(client!=null&&client.isOpen()){
							client.send(JSONutils.sendRunningMode(service,0));
							message.what = MSG_STOP_FOLLOW;
							mHandler.sendMessage(message);
						}
					}
				}
			}
		});

		alertSwitch= (SwitchButton) findViewById(com.Mellador.Pi.R.id.alert_switch_button);
		// Same pattern with mode 3; it posts the follow message codes.
		alertSwitch.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(SwitchButton view, boolean isChecked) {
				final Message message = new Message();
				if(isChecked){
					//切换是开启警戒
					if(client!=null&&client.isOpen()){
						client.send(JSONutils.sendRunningMode(service,3));
						message.what = MSG_START_FOLLOW;
						mHandler.sendMessage(message);
					}

					avoidSwitch.setChecked(false);
					followSwitch.setChecked(false);
					resumeSetCheck = false;
				}else{
					//需要判断原因是 手动点击 还是resume恢复
					if(resumeSetCheck) {
						resumeSetCheck = false;
						return;
					}

					if(!avoidSwitch.isChecked()&&!followSwitch.isChecked()) {
						//退出模式 设为 exit 模式
						if(client!=null&&client.isOpen()){
							client.send(JSONutils.sendRunningMode(service,0));
							message.what = MSG_STOP_FOLLOW;
							mHandler.sendMessage(message);
						}
					}
				}
			}
		});

		sp = getSharedPreferences("mentorpi",MODE_PRIVATE);

		// Stored as a float, so 0.7 widens to 0.699999988; rounding to 0.7 keeps the progress cast
		// below at 7-3=4 rather than 6-3=3.
		distancThreshole = (double)sp.getFloat("mentorpi_distance",(float)0.5);
		distancThreshole = keep2DoubleValue(distancThreshole);
		distanceTv = (TextView) findViewById(com.Mellador.Pi.R.id.distance_tv);
		distanceSeekBar = (SeekBar) findViewById(com.Mellador.Pi.R.id.distance_seekbar);
		distanceTv.setText(distancThreshole+"");
		distanceSeekBar.setProgress((int)(distancThreshole*10)-3);
		distanceSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
				// Only updates the field and label while dragging; e.g. progress 2 shows 0.5.
				distancThreshole = (distanceSeekBar.getProgress()+3)/10.0;
				distanceTv.setText((distanceSeekBar.getProgress()+3)/10.0+"");


			}

			@Override
			public void onStartTrackingTouch(SeekBar bar) {

			}

			@Override
			public void onStopTrackingTouch(SeekBar bar) {
				// On release the whole parameter set is sent and the value saved, so dragging
				// sends only one command.
				distancThreshole = (distanceSeekBar.getProgress()+3)/10.0;
				sendParameters();
				distanceTv.setText((distanceSeekBar.getProgress()+3)/10.0+"");
				sp.edit().putFloat("mentorpi_distance",(float)distancThreshole).apply();


			}

		});

		// Progress is speed minus 10, so the default 50 places the bar at 40.
		speedValue = sp.getInt("mentorpi_radar_speed",50);
		speedTv = (TextView) findViewById(com.Mellador.Pi.R.id.speed_tv);
		speedSeekBar = (SeekBar) findViewById(com.Mellador.Pi.R.id.speed_seekbar);
		speedTv.setText(speedValue+"");
		speedSeekBar.setProgress(speedValue-10);
		speedSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
				 speedValue = progress + 10;
				speedTv.setText(speedValue+"");


			}

			@Override
			public void onStartTrackingTouch(SeekBar bar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar bar) {

				speedValue = speedSeekBar.getProgress() + 10;
				sendParameters();
				speedTv.setText(speedValue+"");
				sp.edit().putInt("mentorpi_radar_speed",speedValue).apply();

			}

		});


		//触摸视频，显示视频标题栏
		setVideoViewTouch();
		//设定视频控制器定时器
		SetTimerTaskShowHide();

	}

	@Override
	protected void onResume()
	{
		// Rebuilt on each resume from the device IP on port 8080; ids containing "_TRACK" request
		// the stream without width and height.
		url="http://";
		//加载视频流
		url=url+_deviceIp;
		if (_deviceId.contains("_TRACK"))
			url=url+":8080/stream?topic=/ascamera/camera_publisher/rgb0/image";
		else
			url=url+":8080/stream?topic=/ascamera/camera_publisher/rgb0/image&width=640&height=480";

		mVideoView.loadUrl(url);

		stopFlag=false;

		// Commands go to port 9090 on the same host as the video.
		URI uri = URI.create("ws://"+_deviceIp+":9090");
		// Must precede the setChecked(false) calls so their listeners skip sending exit mode.
		resumeSetCheck = true;
		avoidSwitch.setChecked(false);
		followSwitch.setChecked(false);
		alertSwitch.setChecked(false);

		// A new client each resume, since onPause disconnects the old one; replies are only
		// logged.
		client = new JWebSocketClient(uri) {
			@Override
			public void onMessage(String message) {
//				message为返回的数据
				Log.e("JWebSClientService", message);
			}

		};
		// connectBlocking waits for the connection, so it runs off the main thread; mode-enter
		// goes first, and parameters follow 500 ms later once the device is in the mode.
		new Thread("sendThread") {


			public void run() {//重写线程run，在run里面执行耗时操作
				try {
					client.connectBlocking();

//							连接成功之后执行
					if(client!=null&&client.isOpen()) {
						client.send(JSONutils.modeEnter(service));
						Thread.sleep(500);

						sendParameters();
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.

				start();


		super.onResume();
	}

	@Override
	protected void onPause()
	{
		// Closes the socket; stopFlag idles the timer task without cancelling the Timer.
		WebSocketUtils.disconnectAllSocket(client);
		stopFlag=true;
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
		// Blanks, clears and destroys the WebView; cancelling the timer and clearing mHandler
		// stops ticks reaching a destroyed Activity.
		mVideoView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
		mVideoView.clearCache(true);
		mVideoView.destroy();
		mVideoView = null;
		//关闭计时器
		timerShow.cancel();
		mHandler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	// Both the layout and the WebView show the title and reset cntTitle; returning true consumes
	// the touch, so the WebView does not handle it itself.
	public void setVideoViewTouch()
	{

		//监听整个LinearLayout控件的触摸事件
		videoLayout.setOnTouchListener(new View.OnTouchListener()
		{
			public boolean onTouch(View v, MotionEvent event)
			{
				titleLayout.setVisibility(View.VISIBLE);
				cntTitle=0;
				return true;
			}
		});

		mVideoView.setOnTouchListener(new View.OnTouchListener()
		{
			public boolean onTouch(View v, MotionEvent event)
			{

				titleLayout.setVisibility(View.VISIBLE);
				cntTitle=0;
				return true;
			}
		});
	}

	// Sends
	// {"op":"call_service","service":"/lidar_app/set_param","args":{"data":[distance,angle,speed]}},
	// e.g. data [0.5,90,0.18]; any exception is swallowed and nothing is sent when the socket is
	// closed.
	private void sendParameters(){

		try {

			JSONObject send_msg1 = new JSONObject();
			send_msg1.put("op", "call_service");
			send_msg1.put("service", "/lidar_app/set_param");

			JSONObject args = new JSONObject();

			JsonArray data = new JsonArray();

			data.add(distancThreshole);
			data.add(angleThreshold);
			data.add(convertSpeed(speedValue));
			args.put("data",data);
			send_msg1.put("args",args);

			// 数组被序列化为字符串，去掉两侧引号
			String send_msg = send_msg1.toString();
			send_msg = send_msg.replace("\"[", "[");
			send_msg = send_msg.replace("]\"", "]");

			Log.i("robotapp2", send_msg);
			if (client != null && client.isOpen()) {
//			发送数据包
				client.send(send_msg);
			}

		} catch (Exception e) {
		}

	}

	// Maps 10–speed bar values to a fraction; e.g. 50 → 50/3+1.66 = 18.3267 → 18.33 → 0.1833 →
	// 0.18, and 10 → 4.99 → 0.05.
	private double convertSpeed(int tSpeed){
		double s = tSpeed*0.3333333333333333+1.66;
		s = keep2DoubleValue(s) / 100;
		return keep2DoubleValue(s);
	}

	// Calls /lidar_app/set_threshold with the single value as args.data, printing the message
	// first; failures are swallowed.
	private void sendDistanceThreshold(double dis){
		try {

			JSONObject ob = new JSONObject();
			ob.put("op","call_service");
			ob.put("service","/lidar_app/set_threshold");

			JSONObject arg = new JSONObject();
			arg.put("data",dis);

			ob.put("args",arg);
			System.out.println(ob.toString());
			if (client != null && client.isOpen()) {
//			发送数据包
				client.send(ob.toString());
			}
		}catch (Exception e){

		}

	}

	// Calls /lidar_app/set_scan_angle with the single value as args.data, in the same way.
	private void sendScanAngleThreshold(double anlge){
		try {

			JSONObject ob = new JSONObject();
			ob.put("op","call_service");
			ob.put("service","/lidar_app/set_scan_angle");

			JSONObject arg = new JSONObject();
			arg.put("data",anlge);

			ob.put("args",arg);
			System.out.println(ob.toString());
			if (client != null && client.isOpen()) {
//			发送数据包
				client.send(ob.toString());
			}
		}catch (Exception e){

		}

	}

	//保留两位小数

	private double keep2DoubleValue(double value) {
		// BigDecimal(double) keeps the exact binary value, so 0.699999988 rounds half-up to 0.70.
		BigDecimal b = new BigDecimal(value);
		//四舍五入,保留2位小数
		double v = b.setScale(2,BigDecimal.ROUND_HALF_UP).doubleValue();
		return v;
	}



	// Mode-exit is sent before finish, while the socket is still open; onPause then disconnects
	// it.
	public void onBackPressed()
	{
		if(client!=null&&client.isOpen()) {
			client.send(JSONutils.modeExit(service));
		}
		finish();
	}

	@Override
	public void onClick(View v)
	{
		switch(v.getId())
		{
			// Leaves the same way as the back key.
			case R.id.left_button:
				if(client!=null&&client.isOpen()) {
					client.send(JSONutils.modeExit(service));
				}
				finish();
				break;
			case R.id.contact_button:
				ContactDialog.createDialog(getFragmentManager());
				break;
			case com.Mellador.Pi.R.id.hide_view:
				titleLayout.setVisibility(View.GONE);
				break;
			case com.Mellador.Pi.R.id.video_take_photo:
				// getBitmap reports success as a boolean; the toast shows
				// MainActivity.photofile_path.
				if(DisplayUtils.getBitmap(mVideoView)==true)
				{
					Toast.makeText(getBaseContext(),getString(R.string.video_take_photo_text)+MainActivity.photofile_path,Toast.LENGTH_LONG).show();
				}
				else{
					Toast.makeText(getBaseContext(),R.string.save_fail,Toast.LENGTH_LONG).show();
				}
				break;

		}
	}

	// Runs at once and then every 50 ms on the Timer's thread, reaching the UI only through
	// mHandler; the title hides after 501 visible ticks, about 25 s, and 10 ticks make the half
	// second.
	private void SetTimerTaskShowHide()
	{
		timerShow.schedule(new TimerTask()
		{
			@Override
			public void run()
			{
				if(stopFlag==true)
					return;
				if (titleLayout.getVisibility()==View.VISIBLE)
				{
					//计时关闭视频控制条
					cntTitle++;
					if (cntTitle>500)
					{
						Message message = new Message();
						message.what = MSG_HIDE_VIDEO_TITLE;
						mHandler.sendMessage(message);
						cntTitle=0;
					}
				}
				else
					cntTitle=0;

				timerCnt++;
				if (timerCnt>=10)
				{
					//每0.5秒发送一次消息
					Message message = new Message();
					message.what = MSG_HALF_SECOND;
					mHandler.sendMessage(message);
					timerCnt=0;
				}
			}
		}, 0, 50);//每50ms执行一次
	}

	// Handles every code on the main thread and returns true, including codes it ignores.
	class MsgCallBack implements Handler.Callback
	{
		public boolean handleMessage(Message msg)
		{
			switch (msg.what)
			{
				case MSG_HIDE_VIDEO_TITLE:
					//隐藏视频对话框
					titleLayout.setVisibility(View.GONE);
					break;
				case MSG_SEND_TASK:
					// Flips m_TaskFlag on each MSG_SEND_TASK.
					m_TaskFlag = !m_TaskFlag;
					break;
				case MSG_HALF_SECOND:
					//发送心跳包
					Heartbeat++;
					if (Heartbeat >= 4)
					{
						if(client!=null&&client.isOpen()) {
							client.send(JSONutils.sendHeartBeat(service));
						}
						Heartbeat=0;
					}
					break;
				case MSG_PLAYTYPE_SUCCESS:
					// A confirmed mode becomes the new fallback for a later failure.
					selectModeBck=selectMode;
					break;
				case MSG_PLAYTYPE_FAIL:
					selectMode=selectModeBck;

					break;

			}
			return true;
		}
	}

}
