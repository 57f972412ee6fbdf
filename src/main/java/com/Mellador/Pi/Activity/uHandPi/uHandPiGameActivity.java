/*
 * Shows the live video stream of a device, found by IP address, in a WebView, and keeps a function
 * on that device loaded, started or stopped over RpcSend while this screen is in front. onCreate
 * reads the IP from the intent, loads the stream, sends LoadFunc with the value 5 and starts a 50
 * ms timer. The switch sends StartFunc or StopFunc, and onPause and onDestroy send UnloadFunc. The
 * timer thread changes no views itself: it posts messages to mHandler, whose MsgCallBack runs on
 * the main thread. stopFlag, shared by the lifecycle methods and the timer, silences the timer
 * while the screen is away.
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

public class uHandPiGameActivity extends Activity implements View.OnClickListener{


	private WebView mVideoView;
	/**
	 * Flipped on every MSG_SEND_TASK, so once per 50 ms timer tick.
	 */
	private boolean m_TaskFlag;

	private Button thresholdBtn;
	private TextView startFuncTv;
	private TextView titleText;
	private TextView instructionText;
	private LinearLayout instructLayout;
	private RelativeLayout titleLayout;
	private LinearLayout webviewLayout;

	private Handler mHandler = null;

	/**
	 * Replaced in onCreate by the intent's "deviceip" extra, which is both the stream host and the
	 * target of each RPC.
	 */
	private String _deviceIp = "";

	private Bitmap bmp;
	private FileOutputStream photofile;

	/**
	 * timerCnt counts 50 ms ticks up to 10 to make one MSG_HALF_SECOND; Heartbeat counts those
	 * half-second messages before a Heartbeat RPC goes out.
	 */
	private int timerCnt = 0;
	private int Heartbeat = 0;

	/**
	 * Message codes for mHandler; the timer posts 1, 3 and 5, and MsgCallBack also handles 7 and
	 * 8.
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
	 * selectModeBck keeps the last confirmed value of selectMode so that MSG_PLAYTYPE_FAIL can
	 * roll selectMode back to it.
	 */
	private int selectMode = 0;
	private int selectModeBck = 0;
	private SwitchButton switchButton;
	/**
	 * Number of ticks the title bar has stayed visible; a touch on the video resets it to 0.
	 */
	private int cntTitle = 0;

	Timer timerShow = new Timer();

	private boolean stopFlag = false;
	private int timerURL = 0;
	/**
	 * True until the first onResume, so that call does not repeat the LoadFunc just sent by
	 * onCreate.
	 */
	private boolean firstCreate = true;
	private boolean delaySendLoad = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_switch_button_share_layout);

		// Handler(Callback) binds to the looper of the thread running onCreate, the main thread,
		// so MsgCallBack may change views.
		mHandler = new Handler(new MsgCallBack());

		Intent intent = getIntent();
		_deviceIp = intent.getStringExtra("deviceip");

		instructLayout = (LinearLayout) findViewById(R.id.instruction_layout);
		instructLayout.setVisibility(View.GONE);

		titleLayout = (RelativeLayout) findViewById(R.id.titleView);

		mVideoView = (WebView) findViewById(R.id.video);
		// Initial zoom in percent is the smaller of a fit to a 480-pixel height and a fit to a
		// 5760/7 (about 823) pixel width; for a 1920x1080 screen that is min(1080*100/480 = 225,
		// 1920*700/5760 ≈ 233), so 225.
		double rate_or = Math.min(GuidanceAtivity.screenHigh *100.0 / 480.0, GuidanceAtivity.screenWidth *100.0 * 7.0 / 5760.0);
		int rate = (int)rate_or;
		mVideoView.setInitialScale(rate);
		// A touch shows the title bar and restarts its hide countdown; returning true consumes the
		// event.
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
		titleText.setText(R.string.uhandpi_title_5);

		instructionText = (TextView)findViewById(R.id.instruction_text);
		webviewLayout = (LinearLayout)findViewById(R.id.video_layout);
		switchButton = (SwitchButton)findViewById(R.id.switch_button);

		switchButton.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(SwitchButton view, boolean isChecked) {
				// Only the RPC method name and the toast text differ between the two branches.
				if(isChecked){
					//switch open
					RpcSend.postRpc(_deviceIp, uHandPiGameActivity.this, "StartFunc", MSG_HALF_SECOND, null, null, null);
					Toast.makeText(getBaseContext(), R.string.start, Toast.LENGTH_SHORT).show();
				}else{
					//switch close
					RpcSend.postRpc(_deviceIp, uHandPiGameActivity.this, "StopFunc", MSG_HALF_SECOND, null, null, null);
					Toast.makeText(getBaseContext(), R.string.stop, Toast.LENGTH_SHORT).show();
				}
			}
		});

		String videoUrl = "http://"+_deviceIp ;
		String mystrurl = videoUrl + ":8080/?action=stream";

		mVideoView.loadUrl(mystrurl);

		// stopFlag is cleared here and in onResume, so while paused the timer task posts nothing.
		stopFlag = false;
		// LoadFunc goes out with a one-element int array holding 5 and the integer 1 as its
		// message argument.
		int [] _data1Int = new int[1];
		_data1Int[0] = 5;
		RpcSend.postRpc(_deviceIp, uHandPiGameActivity.this, "LoadFunc", 1, _data1Int, null, null);

		setVideoViewTouch();
		SetTimerTaskShowHide();

	}
	

	@Override
	protected void onResume() {
		super.onResume();
		// Later resumes follow an onPause that sent UnloadFunc, so the function is loaded again
		// and, if the switch is still on, started again.
		if (firstCreate) {
			firstCreate = false;
		} else {
			stopFlag = false;
			int [] _data1Int = new int[1];
			_data1Int[0] = 5;
			RpcSend.postRpc(_deviceIp, uHandPiGameActivity.this, "LoadFunc", 1, _data1Int, null, null);
			if (switchButton.isChecked()) {
				RpcSend.postRpc(_deviceIp, uHandPiGameActivity.this, "StartFunc", MSG_HALF_SECOND, null, null, null);
			}
		}
		return ;

	}


	@Override
	protected void onPause() {
		// The timer is silenced before the unload is sent, so no heartbeat follows it while the
		// screen is away.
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

		// An empty page replaces the stream before the WebView is cleared and destroyed; the field
		// is nulled, so nothing may use mVideoView after this.
		mVideoView.loadDataWithBaseURL(null,"","text/html",  "utf-8",null);
		mVideoView.clearCache(true);
		mVideoView.destroy();
		mVideoView=null;

		// Stops the timer, then drops any messages it has already queued.
		timerShow.cancel();
		mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

	/**
	 * Gives the video container the same touch behaviour as the WebView inside it.
	 */
	public void setVideoViewTouch() {

		webviewLayout.setOnTouchListener(new View.OnTouchListener() {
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
		// Views are matched by id and unknown ids are ignored; the photo toast shows
		// MainActivity.photofile_path only when DisplayUtils.getBitmap returns true.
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
	 * Every 50 ms from the start the timer posts MSG_SEND_TASK, posts MSG_HALF_SECOND on every
	 * tenth tick (10 × 50 ms = 500 ms), and posts MSG_HIDE_VIDEO_TITLE once the title bar has been
	 * visible for more than 500 ticks (501 × 50 ms ≈ 25 s).
	 */
	private void SetTimerTaskShowHide()
	{
		timerShow.schedule(new TimerTask() {
			@Override
			public void run() {
				// While stopFlag is set the task returns at once, so all counters keep their
				// values until it is cleared.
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
	 * Returns true for every code, so the Handler does no further default handling.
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
				// The Heartbeat RPC goes out on the sixth half-second message, about every 3 s,
				// and the count then restarts.
				Heartbeat++;
				if(Heartbeat > 5) {
					Log.d("hiwonder2", "color recognize heartbeat");									
					RpcSend.postRpc(_deviceIp, uHandPiGameActivity.this, "Heartbeat", MSG_HALF_SECOND, null, null, null);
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
