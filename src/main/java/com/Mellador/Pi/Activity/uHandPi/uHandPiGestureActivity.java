/*
 * Streams a device's camera, taken from the "deviceip" intent extra, into a WebView and drives a
 * function on that device through RpcSend calls: LoadFunc with the value 6 on create and on later
 * resumes, StartFunc or StopFunc from the switch, and UnloadFunc on pause and destroy. A Timer
 * thread ticking every 50 ms posts messages to mHandler. The MsgCallBack handler then hides the
 * idle title bar on the main thread and sends a Heartbeat RPC at a fixed rate. The lifecycle
 * methods set or clear stopFlag, which the timer checks first so it posts nothing while the screen
 * is paused or stopped.
 */
package com.Mellador.Pi.Activity.uHandPi;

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
import android.widget.TextView;
import android.widget.Toast;

import com.Mellador.Pi.GuidanceAtivity;
import com.Mellador.Pi.MainActivity;
import com.Mellador.Pi.R;
import com.Mellador.Pi.utils.DisplayUtils;
import com.Mellador.Pi.utils.RpcSend;
import com.Mellador.Pi.widget.ContactDialog;
import com.suke.widget.SwitchButton;

import java.io.FileOutputStream;
import java.util.Timer;
import java.util.TimerTask;

public class uHandPiGestureActivity extends Activity implements View.OnClickListener{


	private WebView mVideoView;
	/**
	 * Toggled on each MSG_SEND_TASK, which the timer posts every 50 ms tick.
	 */
	private boolean m_TaskFlag;

	private Button thresholdBtn;
	private TextView startFuncTv;
	private TextView titleText;
	private TextView instructionText;
	private LinearLayout instructLayout;
	private RelativeLayout titleLayout;
	private LinearLayout videoLayout;

	private Handler mHandler = null;

	/**
	 * Set from the intent in onCreate; used as the host of the stream URL and of every RPC call.
	 */
	private String _deviceIp = "";

	private Bitmap bmp;
	private FileOutputStream photofile;

	/**
	 * timerCnt turns ten 50 ms ticks into one MSG_HALF_SECOND; Heartbeat turns six of those into
	 * one Heartbeat RPC.
	 */
	private int timerCnt = 0;
	private int Heartbeat = 0;

	/**
	 * Codes passed as Message.what to mHandler; the timer posts 1, 3 and 5, while 7 and 8 are
	 * handled in MsgCallBack.
	 */
	public static final int MSG_HIDE_VIDEO_TITLE = 1;
	public static final int MSG_SEND_LOAD = 2;
	public static final int MSG_SEND_TASK = 3;
	public static final int MSG_HIDE_ATTITUDE = 4;
	public static final int MSG_HALF_SECOND = 5;
	public static final int MSG_DISTANCE_UPDATA = 6;
	public static final int MSG_PLAYTYPE_SUCCESS = 7;
	public static final int MSG_PLAYTYPE_FAIL = 8;

	/**
	 * MSG_PLAYTYPE_SUCCESS copies selectMode into selectModeBck, and MSG_PLAYTYPE_FAIL copies it
	 * back.
	 */
	private int selectMode = 0;
	private int selectModeBck = 0;
	private SwitchButton switchButton;
	private int cntTitle = 0;

	/**
	 * Single background thread for the 50 ms task; cancelled in onDestroy.
	 */
	Timer timerShow = new Timer();

	private boolean stopFlag = false;
	private int timerURL = 0;
	/**
	 * Keeps the first onResume from sending a second LoadFunc right after onCreate sent one.
	 */
	private boolean firstCreate = true;
	private boolean delaySendLoad = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_switch_button_share_layout);

		// Built on the main thread, so messages posted from the timer thread are handled where
		// views may be changed.
		mHandler = new Handler(new MsgCallBack());

		Intent intent = getIntent();
		_deviceIp = intent.getStringExtra("deviceip");

		instructLayout = (LinearLayout) findViewById(R.id.instruction_layout);
		titleLayout = (RelativeLayout) findViewById(R.id.titleView);

		mVideoView = (WebView) findViewById(R.id.video);
		// Zoom percent is min(height × 100 / 480, width × 700 / 5760); for 1280x720 that is
		// min(150, about 155.6), so 150 after truncation.
		double rate_or = Math.min(GuidanceAtivity.screenHigh *100.0 / 480.0, GuidanceAtivity.screenWidth *100.0 * 7.0 / 5760.0);
		int rate = (int)rate_or;
		mVideoView.setInitialScale(rate);
		// Touching the stream brings the title bar back and zeroes its idle count; the event is
		// consumed.
		mVideoView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				titleLayout.setVisibility(View.VISIBLE);
				cntTitle = 0;
				return true;
			}
		});

		thresholdBtn = (Button) findViewById(R.id.goto_threshold_btn);
		thresholdBtn.setVisibility(View.GONE);
		startFuncTv = (TextView)findViewById(R.id.start_func);
		startFuncTv.setText(R.string.start);
		titleText = (TextView)findViewById(R.id.title_text);
		titleText.setText(R.string.uhandpi_title_6);
		instructionText = (TextView)findViewById(R.id.instruction_text);
		// Unlike the layout's default state, the instruction text here is filled with the gesture
		// advice and its layout is left visible.
		instructionText.setText(R.string.gesture_control_advice);

		videoLayout = (LinearLayout)findViewById(R.id.video_layout);
		switchButton = (SwitchButton)findViewById(R.id.switch_button);

		switchButton.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(SwitchButton view, boolean isChecked) {
				// Each toggle sends one RPC and shows a toast; the branches differ only in the
				// method name and the message text.
				if(isChecked){
					//switch open
					RpcSend.postRpc(_deviceIp, uHandPiGestureActivity.this, "StartFunc", MSG_HALF_SECOND, null, null, null);
					Toast.makeText(getBaseContext(), R.string.start_recognition, Toast.LENGTH_SHORT).show();
				}else{
					//switch close
					RpcSend.postRpc(_deviceIp, uHandPiGestureActivity.this, "StopFunc", MSG_HALF_SECOND, null, null, null);
					Toast.makeText(getBaseContext(), R.string.stop_recognition, Toast.LENGTH_SHORT).show();
				}
			}
		});

		String videoUrl = "http://"+_deviceIp ;
		String mystrurl = videoUrl + ":8080/?action=stream";

		mVideoView.loadUrl(mystrurl);

		// stopFlag is reset here, and again in onResume when the screen returns after a pause.
		stopFlag = false;
		// The argument array holds the single value 6, the same value onResume sends later.
		int [] _data1Int = new int[1];
		_data1Int[0] = 6;
		RpcSend.postRpc(_deviceIp, uHandPiGestureActivity.this, "LoadFunc", 1, _data1Int, null, null);

		setVideoViewTouch();
		SetTimerTaskShowHide();

	}
	

	@Override
	protected void onResume() {
		super.onResume();
		// After the first resume, onPause has sent UnloadFunc, so the function is loaded again
		// here and restarted if the switch is still on.
		if(!firstCreate) {
			stopFlag = false;
			int [] _data1Int = new int[1];
			_data1Int[0] = 6;
			RpcSend.postRpc(_deviceIp, uHandPiGestureActivity.this, "LoadFunc", 1, _data1Int, null, null);
			if (switchButton.isChecked()) {
				RpcSend.postRpc(_deviceIp, uHandPiGestureActivity.this, "StartFunc", MSG_HALF_SECOND, null, null, null);
			}
		}
		// Cleared after the check, so only the resume that follows onCreate is skipped.
		firstCreate = false;
	}
	

	@Override
	protected void onPause() {
		// Setting stopFlag first keeps the timer from posting while the unload is sent.
		stopFlag = true;
		RpcSend.postRpc(_deviceIp, this, "UnloadFunc", MSG_HALF_SECOND, null, null, null);
		super.onPause();
	}

	@Override
	protected void onStop() {
		stopFlag = true;
		super.onStop();
	}
	
    @Override
    protected void onDestroy() {
    	stopFlag = true;
		RpcSend.postRpc(_deviceIp, this, "UnloadFunc", MSG_HALF_SECOND, null, null, null);

		// The empty page replaces the stream before clear and destroy; after the field is nulled,
		// no method may use mVideoView.
		mVideoView.loadDataWithBaseURL(null,"","text/html",  "utf-8",null);
		mVideoView.clearCache(true);
		mVideoView.destroy();
		mVideoView=null;

		// The timer is cancelled before pending messages are removed, so it cannot queue new ones
		// afterwards.
		timerShow.cancel();
		mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

	/**
	 * The container around the video reacts to touches the same way as the WebView.
	 */
	public void setVideoViewTouch() {

		videoLayout.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				titleLayout.setVisibility(View.VISIBLE);
				cntTitle = 0;
				return true;
			}
		});

	}

	@Override
	public void onBackPressed() {
		finish();
	}
	
	@Override
	public void onClick(View v) {
		// Dispatch by view id: back, hide the title, open the contact dialog, or save a snapshot,
		// with a toast only if DisplayUtils.getBitmap returns true.
		switch(v.getId()) {
		case R.id.left_button:
			finish();
			break;

		case R.id.hide_view:
			titleLayout.setVisibility(View.GONE);
			break;

		case R.id.contact_button:
			ContactDialog.createDialog(getFragmentManager());
			break;
		case R.id.video_take_photo:
			if (DisplayUtils.getBitmap(mVideoView)) {
				Toast.makeText(getBaseContext(), getString(R.string.video_take_photo_text)+MainActivity.photofile_path, Toast.LENGTH_LONG).show();
			}
			break;


		}
	}
	

	/**
	 * The task runs every 50 ms with no delay; it counts title-bar ticks only while the bar is
	 * visible, and after 501 of them (about 25 s) it posts MSG_HIDE_VIDEO_TITLE and restarts the
	 * count.
	 */
	private void SetTimerTaskShowHide()
	{
		timerShow.schedule(new TimerTask() {
			@Override
			public void run() {
				// A set stopFlag makes each tick a no-op, so the counters keep their values until
				// the screen resumes.
				if(stopFlag)
					return;

				if(titleLayout.getVisibility() == View.VISIBLE) {
					cntTitle++;
					if(cntTitle > 500) {
						Message message = new Message();
						message.what = MSG_HIDE_VIDEO_TITLE;
						mHandler.sendMessage(message);
						cntTitle = 0;
					}
				}

				else
				{
					cntTitle = 0;
				}

				Message message = new Message();
				message.what = MSG_SEND_TASK;
				mHandler.sendMessage(message);



				timerCnt++;
				if(timerCnt >= 10) {

					message = new Message();
					message.what = MSG_HALF_SECOND;
					mHandler.sendMessage(message);
					timerCnt = 0;
				}

			}
		},0, 50);

	}

	
	/**
	 * Every code is reported as handled by returning true, including unknown ones.
	 */
	class MsgCallBack implements Handler.Callback {

		
		public boolean handleMessage(Message msg) {
			switch (msg.what) 
			{
			case MSG_HIDE_VIDEO_TITLE:
				titleLayout.setVisibility(View.GONE);
				break;

			case MSG_SEND_TASK:
				m_TaskFlag = ! m_TaskFlag;
				break;
				
			case MSG_PLAYTYPE_SUCCESS:
				selectModeBck = selectMode;
				break;

			case MSG_PLAYTYPE_FAIL:
				selectMode = selectModeBck;
				break;
				
			case MSG_HALF_SECOND:
				// Counts half-second messages; on the sixth (3 s) it logs, sends Heartbeat and
				// restarts the count.
				Heartbeat++;
				if(Heartbeat > 5) {
					Log.d("hiwonder2", "color recognize heartbeat");									
					RpcSend.postRpc(_deviceIp, uHandPiGestureActivity.this, "Heartbeat", MSG_HALF_SECOND, null, null, null);
					Heartbeat = 0;
				}
				break;



			default:
				break;
			}
			return true;
		}
	}

}
