/*
 * Shows a device's camera stream in a WebView and drives an AR service on that device over a
 * WebSocket, where the user picks one of six models and the device confirms the change. onCreate
 * sets up the views, the scale and a 50 ms timer. The timer posts messages to a main-thread
 * Handler, which hides the title bar and sends heartbeats. onResume opens the stream URL and a new
 * socket, then announces the service. onPause closes the socket, and the back or left button sends
 * an exit message before finishing. Replies from the socket reach the Handler as messages, which
 * clear the "changing" lock set by the model buttons.
 */
package com.Mellador.Pi.Activity.LanderPi;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.Mellador.Pi.MainActivity;
import com.Mellador.Pi.R;
import com.Mellador.Pi.connect.JWebSocketClient;
import com.Mellador.Pi.utils.CalcTool;
import com.Mellador.Pi.utils.DisplayUtils;
import com.Mellador.Pi.utils.JSONutils;
import com.Mellador.Pi.widget.ContactDialog;

import java.io.FileOutputStream;
import java.net.URI;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class LanderPiArActivity extends Activity implements View.OnClickListener{

	// Member
    private WebView mVideoView;//videoview显示控件
    private LinearLayout videoLayout;
    private Handler mHandler;
    private String url;
	JWebSocketClient client;
	private Bitmap bmp;
	private FileOutputStream photofile;
	private int timerCnt=0;
	private int Heartbeat=0;

	private String _deviceIp="";
	private String _deviceId = "";

	private RelativeLayout titleLayout;
	private int cntTitle=0;
	private String service="ar_app";
	Timer timerShow=new Timer();

	/**
	 * Model names sent to the device, indexed by the integer tag of the matching action button
	 * (0..5).
	 */
	private String [] models={"bicycle","chair","fox","cow","wolf","rectangle"};

	public static final int MSG_HIDE_VIDEO_TITLE = 1;
	public static final int MSG_HIDE_HANDSHAKE = 2;
	public static final int MSG_SEND_TASK = 3;
	public static final int MSG_HALF_SECOND = 4;
	public static final int MSG_PLAYTYPE_SUCCESS = 5;
	/**
	 * starting means a model is active and startIndex holds its index; changing locks the buttons
	 * until the device confirms the change.
	 */
	private boolean starting = false;
	private int startIndex = -1;

	private boolean changing = false;

	private Button[] actionBtns = new Button[6];

	private int video_Width=640;

	private int video_Height=400;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_ar);

		Log.e("VideoActivity", "onCreate");
		this.mHandler = new Handler(new MsgCallBack());

		Intent data=getIntent();
		_deviceIp=data.getStringExtra("deviceip");
		_deviceId = data.getStringExtra("deviceid");

		titleLayout=(RelativeLayout)findViewById(R.id.titleView);
		// CalcTool returns -1 when it has no size for this device, so the 640x400 defaults below
		// take over.
		video_Width = CalcTool.getDeviceCameraWidth(_deviceId);
		video_Height = CalcTool.getDeviceCameraHeight(_deviceId);
		if(video_Width==-1)
		{
			video_Width=640;
		}
		if(video_Height==-1)
		{
			video_Height=400;
		}

		mVideoView = (WebView) findViewById(R.id.video);

		// The scale is a percent that fits the video to the screen height or to 4/6.5 of the
		// width, whichever is smaller. For a 1080x2340 screen and 640x400 video, the height gives
		// 270 and the width gives 2340*400/4160 = 225, so 225 is used.
		double targetScale = Math.min(MainActivity.screenHigh * 100.0 / video_Height, MainActivity.screenWidth * 4 * 100.0 / (video_Width * 6.5));

		mVideoView.setInitialScale((int) targetScale);

		actionBtns[0] = (Button) findViewById(R.id.action0);
		actionBtns[1] = (Button) findViewById(R.id.action1);
		actionBtns[2] = (Button) findViewById(R.id.action2);
		actionBtns[3] = (Button) findViewById(R.id.action3);
		actionBtns[4] = (Button) findViewById(R.id.action4);
		actionBtns[5] = (Button) findViewById(R.id.action5);

		videoLayout=(LinearLayout)findViewById(R.id.video_layout);

		setVideoViewTouch();

		SetTimerTaskShowHide();
	}


	/*VideoView点击监听事件*/
	/*
	 * 点击视频时显示title
	 *
	 * */
	@SuppressLint("ClickableViewAccessibility")
	public void setVideoViewTouch(){
		// Any touch shows the title and restarts its hide countdown, for both the layout and the
		// WebView.
		videoLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
				Log.d("niubility","点点点");
                titleLayout.setVisibility(View.VISIBLE);
                cntTitle = 0;
                return true;//事件处理完毕了
			}
        });

		mVideoView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				titleLayout.setVisibility(View.VISIBLE);
				cntTitle=0;
				return true;
			}
		});
	}

	/*定时隐藏title
	 *
	 * */
	private void SetTimerTaskShowHide() {
		 // The timer ticks every 50 ms on its own thread and only posts Handler messages, so view
		 // changes happen on the main thread. The title hides after 501 visible ticks, about 25 s
		 // without a touch. Every 10 ticks, or 500 ms, it posts MSG_HALF_SECOND.
		 timerShow.schedule(new TimerTask() {
			@Override
			public void run() {

				if(titleLayout.getVisibility()==View.VISIBLE){
					cntTitle++;
					if(cntTitle>500){
						Message msg1 = new Message();
						msg1.what = MSG_HIDE_VIDEO_TITLE;
						mHandler.sendMessage(msg1);
						cntTitle=0;
					}
				}
				else{
					cntTitle=0;
				}
				timerCnt++;
				if(timerCnt >= 10) {
					Message msg2 = new Message();
					msg2.what = MSG_HALF_SECOND;
					mHandler.sendMessage(msg2);
					timerCnt = 0;
				}
			}

	 	}, 0, 50);
	}


    @Override
	protected void onResume() {
		// A new stream URL and socket are built on every resume, because onPause closes the socket
		// and sets it to null.
		url="http://";
		url=url+_deviceIp;
		url=url+":8080/stream?topic=/ar_app/image_result&type=ros_compressed";
		mVideoView.loadUrl(url);
		URI uri = URI.create("ws://"+_deviceIp+":9090");
		client = new JWebSocketClient(uri) {
			@Override
			public void onMessage(String message) {
				Log.e("JWebSClientService", message);
				handleRecvMsg(message);
			}
		};
		// connectBlocking waits for the handshake, so it runs off the main thread, and the
		// mode-enter message is sent only once the socket is open.
		new Thread("sendThread") {
			@Override
			public void run() {
				try {
					client.connectBlocking();
					if (client != null && client.isOpen()) {
						client.send(JSONutils.modeEnter(service));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
        super.onResume();
	}

	@Override
	protected void onPause() {
		// Leaving the screen clears the highlight, the starting state and any pending change, so
		// a new session starts with no model chosen.
		setActionBtnBackground(-1);
		changing = false;
		disconnectAllSocket();
		super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}


	@Override
	protected void onDestroy() {
		// Loading an empty page before destroy stops the stream. Cancelling the timer and clearing
		// the Handler's queue keeps queued ticks from reaching views after they are gone.
		mVideoView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
		mVideoView.clearCache(true);
		mVideoView.destroy();
		mVideoView = null;

		timerShow.cancel();
		mHandler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	private void disconnectAllSocket() {
		try {
			if(client != null)
				client.close();
		} catch (Exception e) {
			e.printStackTrace();
		}finally {
			// Null is set even if close throws, so later sends see no client and skip.
			client = null;
		}
	}

	@Override
	public void onBackPressed(){

		if (client != null && client.isOpen()) {
			// The exit message goes only if the socket is still open. finish runs either way.
			client.send(JSONutils.modeExit(service));
		}
		finish();
	}

	/**
	 * Called on the socket's thread, so a successful set_model reply is forwarded to the Handler
	 * instead of touching the UI here. Malformed JSON or missing keys are logged and dropped.
	 */
	private void handleRecvMsg(String msg)
	{
		Log.d("ar_debug4",msg);
		try {
			JSONObject data = new JSONObject(msg);
			String response_service = data.getString("service");
			if (response_service.contains("/ar_app/set_model")) {
				JSONObject values = data.getJSONObject("values");
				Boolean success = values.getBoolean("success");
				if (success) {
					Message msg1 = new Message();
					msg1.what = MSG_PLAYTYPE_SUCCESS;
					mHandler.sendMessage(msg1);
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	class MsgCallBack implements Handler.Callback {
		@Override
		public boolean handleMessage(Message msg) {
			switch(msg.what)
			{
				case MSG_HIDE_VIDEO_TITLE:
					titleLayout.setVisibility(View.GONE);
					break;
				case MSG_HALF_SECOND:
					Heartbeat++;
					// Four half-second messages make a heartbeat every 2 s, sent only while the
					// socket is open.
					if(Heartbeat>=4)
					{
						if (client != null && client.isOpen()) {
							client.send(JSONutils.sendHeartBeat(service));
						}
						Heartbeat=0;
					}
					break;
				case MSG_PLAYTYPE_SUCCESS:
					// Only a confirmation that follows a start or switch shows the toast. Clearing
					// changing unlocks the model buttons.
					if(changing)
					{
						changing = false;
						Toast.makeText(getBaseContext(),R.string.change_ar_success,Toast.LENGTH_SHORT).show();
					}
					break;
			}
			return true;
		}
	}

	private void sendModelCmd(int model_index){
		try {
			JSONObject cmd = new JSONObject();
			cmd.put("op","call_service");
			cmd.put("service","/ar_app/set_model");
			JSONObject args = new JSONObject();
			// An index of -1 sends an empty model name, which is how the stop request is encoded.
			if(model_index == -1)
				args.put("data","");
			else
				args.put("data",models[model_index]);
			cmd.put("args",args);
			System.out.println(cmd.toString());
			if (client != null && client.isOpen()) {
				client.send(cmd.toString());
			}
		}
		catch (Exception e)
		{
		}
	}

	private void sendColorCmd(int color){
		// The channels are taken from the low 24 bits. For example, 0xFF8040 gives r=255, g=128,
		// b=64, and alpha is always sent as 0.
		int red = (color & 0xFF0000) >> 16;
		int green = (color & 0xFF00) >> 8;
		int blue = (color & 0xFF);
		try {
			JSONObject cmd = new JSONObject();
			cmd.put("op","call_service");
			cmd.put("service","/ar_app/set_model_color");
			JSONObject args = new JSONObject();
			JSONObject rgb = new JSONObject();
			rgb.put("r",red);
			rgb.put("g",green);
			rgb.put("b",blue);
			rgb.put("a",0);
			args.put("data",rgb);
			cmd.put("args",args);
			System.out.println(cmd.toString());
			if (client != null && client.isOpen()) {
				client.send(cmd.toString());
			}
		}
		catch(Exception e)
		{}
	}


	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.left_button:
				if (client != null && client.isOpen()) {
					client.send(JSONutils.modeExit(service));
				}
				finish();
				break;
			case R.id.hide_view:
				titleLayout.setVisibility(View.GONE);
				break;
			case R.id.contact_button:
				ContactDialog.createDialog(getFragmentManager());
				break;
			case R.id.video_take_photo:

				if(DisplayUtils.getBitmap(mVideoView)){
					Toast.makeText(getBaseContext(), getString(R.string.video_take_photo_text)+MainActivity.photofile_path, Toast.LENGTH_LONG).show();
				}
				else {
					Toast.makeText(getBaseContext(), R.string.save_photo_fail, Toast.LENGTH_LONG).show();
				}
				break;
			case R.id.action0:
			case R.id.action1:
			case R.id.action2:
			case R.id.action3:
			case R.id.action4:
			case R.id.action5:
				// While a change awaits confirmation, all model clicks are ignored.
				if(changing)
					break;
				int tag=0;
				try {
					// The button's tag string must parse to 0..5. If parsing fails, the exception
					// is logged, tag stays 0 and no command is sent.
					tag = Integer.parseInt((String)v.getTag());
					if(!starting)
					{
						sendModelCmd(tag);
						startIndex = tag;
						starting = true;
						changing = true;
						setActionBtnBackground(tag);
					}
					else if(startIndex == tag)
					{
						sendModelCmd(-1);
						starting = false;
						startIndex = -1;
						Toast.makeText(getBaseContext(),R.string.stop_ar,Toast.LENGTH_SHORT).show();
						setActionBtnBackground(-1);
					}
					else
					{
						// Pressing a different button while a model is active switches to it and
						// locks the buttons until the reply arrives.
						changing = true;
						sendModelCmd(tag);
						startIndex = tag;
						setActionBtnBackground(tag);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				Log.e("ar_debug2","button tag:" + tag);
				break;
			default:
				break;
		}
	}

	/**
	 * All buttons are reset to unpressed and then one is highlighted. An index of -1 also clears
	 * starting, which keeps the highlight and the state in step.
	 */
	private void setActionBtnBackground(int index){
		for(int i=0;i<actionBtns.length;i++){
			actionBtns[i].setBackground(getDrawable(R.drawable.normal_button_unpress));
		}
		if(index != -1){
			actionBtns[index].setBackground(getDrawable(R.drawable.normal_button_press));
		}
		else{
			starting = false;
		}
	}
}
