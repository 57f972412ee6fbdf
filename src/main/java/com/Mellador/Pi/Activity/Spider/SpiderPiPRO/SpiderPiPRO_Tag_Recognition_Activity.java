/*
 * Shows the device's video stream in a WebView, lets the user switch a recognition function on the
 * device on or off, and saves snapshots of the device's tag-detection image to the photo folder.
 * Device commands go through postRpc to port 9030: onResume sends LoadFunc, the switch sends
 * StartFunc or StopFunc, and the back and left buttons send UnloadFunc before closing. A 50 ms
 * Timer thread counts ticks and posts messages to a main-thread Handler, which hides the title bar
 * after long inactivity and sends periodic heartbeats. The title counter is shared between touch
 * listeners and the timer thread under the activity's lock, and stopFlag pauses all tick work
 * between onPause and onResume.
 */
package com.Mellador.Pi.Activity.Spider.SpiderPiPRO;

import android.app.Activity;
import android.content.Intent;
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.Mellador.Pi.GuidanceAtivity;
import com.Mellador.Pi.MainActivity;
import com.Mellador.Pi.R;
import com.Mellador.Pi.utils.Toast_xiaomi;
import com.Mellador.Pi.utils.DisplayUtils;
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

public class SpiderPiPRO_Tag_Recognition_Activity extends Activity implements View.OnClickListener{
	/**
	 * Message codes posted from the timer thread or elsewhere; MsgCallBack's switch decides what
	 * each one does, and some cases do nothing.
	 */
	public static final int MSG_HIDE_VIDEO_TITLE = 1;
	public static final int MSG_HIDE_HANDSHAKE = 2;
	public static final int MSG_SEND_TASK = 3;
	public static final int MSG_HIDE_ATTITUDE = 4;
	public static final int MSG_HALF_SECOND = 5;
	public static final int MSG_DISTANCE_UPDATA = 6;
	public static final int MSG_PLAYTYPE_SUCCESS = 7;
	public static final int MSG_PLAYTYPE_FAIL = 8;

	private Handler mHandler;
	private WebView mVideoView;
	private String url,urll;
	private String _deviceIp = "";
	/**
	 * timerCnt counts 50 ms ticks toward one MSG_HALF_SECOND message; Heartbeat counts those
	 * messages toward one heartbeat RPC. Both reset to 0 when they trip.
	 */
	private int Heartbeat = 0,timerCnt = 0,Instruction_number = 0;
	private boolean m_TaskFlag;
	private SwitchButton switchButton;
	private int selectMode =0,selectModeBck = 0;
	private RelativeLayout titleLayout;
	/**
	 * Ticks the title bar has stayed visible; any touch on the video resets it to 0, always under
	 * the activity's lock.
	 */
	private int cntTitle = 0;
	/**
	 * Runs every tick on its own background thread; cancelled in onDestroy.
	 */
	Timer timerShow = new Timer();
	/**
	 * Set in onPause and cleared in onResume; while set, each tick returns at once, so neither the
	 * title hiding nor the heartbeat runs.
	 */
	private boolean stopFlag = false;
	private ImageView gifImageView;
	private boolean url_one = false;
	private int timerURL = 0;
	private boolean startReloadWeb = false;
	private int reloadCnt = 0;
	private LinearLayout placeholder,videoLayout;
	private FileOutputStream photofile;
	private Bitmap bmp;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_spiderpipro_tag_recognition);
		// Created on the main thread, so the callback runs there and may change views for messages
		// posted by the timer thread.
		mHandler = new Handler(new MsgCallBack());
		titleLayout = (RelativeLayout) findViewById(R.id.titleView);
		mVideoView = (WebView) findViewById(R.id.video);
		// The smaller of two ratios becomes the WebView's initial zoom percent. For example,
		// screenHigh 1080 and screenWidth 2340 give 225 and 284.375, so the scale is 225.
		double scale = Math.min(GuidanceAtivity.screenHigh*100.0/480.0, GuidanceAtivity.screenWidth*7*100.0/5760.0);
		mVideoView.setInitialScale((int) scale);
		videoLayout = (LinearLayout) findViewById(R.id.video_layout);
		switchButton = findViewById(R.id.switch_button);
		// Each toggle sends a single RPC with no arguments and confirms it with a short toast.
		switchButton.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(SwitchButton view, boolean isChecked) {
				if(isChecked) {
					postRpc("StartFunc", 1, new int[]{}, null, null);
					Toast.makeText(getBaseContext(), R.string.start_recognition, Toast.LENGTH_SHORT).show();
				}else {
					postRpc("StopFunc", 1, new int[]{}, null, null);
					Toast.makeText(getBaseContext(), R.string.stop_recognition, Toast.LENGTH_SHORT).show();
				}
			}
		});
		Intent intent = getIntent();
		_deviceIp = intent.getStringExtra("deviceip");
		setVideoViewTouch();
		// stopFlag starts false, so ticks begin doing work as soon as the timer is scheduled.
		SetTimerTaskShowHide();
	}

	@Override
	protected void onPause() {
		stopFlag=true;
		super.onPause();
	}
	@Override
	protected void onStop() {
		super.onStop();
	}
	@Override
	protected void onDestroy() {
		mVideoView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);//清空WebView的内容
		mVideoView.clearCache(true);// 清除webview的缓存
		mVideoView.destroy();
		mVideoView = null;
		// Cancelling stops later ticks, and clearing the handler drops messages already queued, so
		// the callback does not touch the title view after destruction.
		timerShow.cancel();
		mHandler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	/**
	 * Rebuilds the base address from _deviceIp on every call, then passes the function name, the
	 * type and all three argument arrays to the network library. Callers here always pass type 1
	 * and an int array, with null string and float arrays.
	 */
	private void postRpc(String function, int type, int[] ArrayInt, String[]ArrayString, float[]ArrayFloat) {
		urll= "http://";
		urll+=_deviceIp;
		urll+=":9030/";

		ZyNetHttps.getInstances().newBuilder(urll, function)
				.tag(this)
				.type(type)
				.params_array(ArrayInt,ArrayString,ArrayFloat)
				.RPC();

	}

	public void setVideoViewTouch() {
		videoLayout.setOnTouchListener(new View.OnTouchListener(){
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				// The timer thread reads the title's visibility and updates cntTitle under the
				// same lock, so a touch cannot interleave with a tick's count.
				synchronized (SpiderPiPRO_Tag_Recognition_Activity.this) {
					titleLayout.setVisibility(View.VISIBLE);
					cntTitle = 0;
				}
				// Returning true consumes the touch, so the view's own touch handling, such as
				// WebView scrolling, does not run.
				return true;
			}});

		mVideoView.setOnTouchListener(new View.OnTouchListener(){
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				synchronized (SpiderPiPRO_Tag_Recognition_Activity.this) {
					titleLayout.setVisibility(View.VISIBLE);
					cntTitle = 0;
				}
				return true;
			}});
	}

	@Override
	protected void onResume() {
		// The stream address is rebuilt and reloaded each time the activity comes back to the
		// foreground.
		url = "http://";
		url+=_deviceIp;
		url+=":8080/?action=stream";
		Uri.parse(url);
		mVideoView.loadUrl(url);
		mVideoView.setBackgroundColor(0x00000000);
		stopFlag=false;
		// Loads function 6 on the device. UnloadFunc, sent from the back and left buttons, undoes
		// this.
		postRpc("LoadFunc", 1, new int[]{6}, null, null);
		super.onResume();
	}

	private void getBitmap() {
		// Network reads are done on a new thread because Android forbids them on the main thread;
		// any exception ends the thread with no message to the user.
		new Thread() {
			public void run() {
				try {
					String ip = "http://"+_deviceIp;
					String url = ip+":8080/snapshot?topic=/tag_detections_image";
					InputStream input = new URL(url).openStream();
					if (input != null) {
						bmp = BitmapFactory.decodeStream(input);
						Log.d("niubility", "bmp : =" + bmp);
						input.close();
						// If the response does not decode into an image, no file is created.
						if (bmp == null)
							return;

						SimpleDateFormat formatter = new SimpleDateFormat("HH-mm-ss");
						Date curDate = new Date(System.currentTimeMillis());
						String rename = formatter.format(curDate);

						// next photo number after the highest one already in the folder
						// For "IMG _07  12-30-05.jpg" the next photo becomes 8. Names that do not fit
						// are skipped; an empty or missing folder starts at 1.
						int lastPicCode = DisplayUtils.nextPhotoNumber(new File(MainActivity.photofile_path));
						// Numbers below 10 get a leading zero: 7 gives "IMG _07  12-30-05.jpg",
						// while 12 gives "IMG _12  12-30-05.jpg".
						if (lastPicCode < 10) {
							photofile = new FileOutputStream(MainActivity.photofile_path + "/IMG _0" + lastPicCode + "  " + rename + ".jpg");
						} else {
							photofile = new FileOutputStream(MainActivity.photofile_path + "/IMG _" + lastPicCode + "  " + rename + ".jpg");
						}
						if (photofile != null) {
							bmp.compress(Bitmap.CompressFormat.JPEG, 100, photofile);//通过压缩将bmp写入图像输出流里面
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
							// A Toast needs the main thread, so the confirmation is posted there
							// with the folder path appended.
							runOnUiThread(() -> Toast.makeText(getBaseContext(), getString(R.string.video_take_photo_text)+MainActivity.photofile_path, Toast.LENGTH_LONG).show());
						}
					}
				}catch (Exception e) {
				}
			}
		}.start();
	}


	@Override
	public void onBackPressed() {
		// Same as the left button: the device is told to unload before the activity finishes.
		postRpc("UnloadFunc",1,new int[]{},null,null);
		finish();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.left_button:
				postRpc("UnloadFunc",1,new int[]{},null,null);
				finish();
				break;
			case R.id.hide_view:
				// Hides the title bar at once. cntTitle is reset on the next tick because the view
				// is no longer visible.
				titleLayout.setVisibility(View.GONE);
				break;
			case R.id.video_take_photo:
				getBitmap();
				// The confirmation is shown by the background thread once the photo is written.
				break;
			case R.id.contact_button:
				ContactDialog.createDialog(getFragmentManager());
				break;
			default:
				break;
		}
	}

	private void SetTimerTaskShowHide()
	{
        timerShow.schedule(new TimerTask(){
         @Override
         public void run(){
       		if(stopFlag==true)
       			return;
       		
       		synchronized (SpiderPiPRO_Tag_Recognition_Activity.this) {
       		if(titleLayout.getVisibility() == View.VISIBLE)
       		{
       			cntTitle++;
       			// At 50 ms per tick, the message goes out on the 501st tick of continuous
       			// visibility, about 25 seconds without a touch.
       			if(cntTitle>500)
       			{
       				Message msg = new Message();
       				msg.what = MSG_HIDE_VIDEO_TITLE;
       				mHandler.sendMessage(msg);
       				cntTitle = 0;
       			}
       		} 
       		else
       		{
       			cntTitle = 0;
       		}
       		}

        	// Posted on every tick, whether or not the title is visible.
        	Message msg = new Message();
			msg.what = MSG_SEND_TASK;
			mHandler.sendMessage(msg);
			
           timerCnt++; 
           // Six ticks of 50 ms make one MSG_HALF_SECOND every 300 ms.
           if(timerCnt>=6)
           {
   			Message msg2 = new Message();
   			msg2.what = MSG_HALF_SECOND;
   			mHandler.sendMessage(msg2);
           	timerCnt = 0;
           }

			timerURL++;
			// Fires on the 101st tick, about every 5.05 seconds.
			if(timerURL>100)
			{
				Message msgURL = new Message();
				msgURL.what = MSG_HIDE_HANDSHAKE;
				mHandler.sendMessage(msgURL);
				timerURL = 0;
            }
         }
        }, 0, 50);
	}

	/**
	 * Handles the timer's messages on the main thread. Every case returns true, so the handler's
	 * own handleMessage is never called.
	 */
	class MsgCallBack implements Handler.Callback {
        @Override
        public boolean handleMessage(Message msg) {

            switch (msg.what) {
            case MSG_HIDE_VIDEO_TITLE:
            	titleLayout.setVisibility(View.GONE);
                break;

            case MSG_HIDE_HANDSHAKE:
				break;

            case MSG_SEND_TASK:

            	// Flips on every tick, so the flag alternates every 50 ms.
            	m_TaskFlag=!m_TaskFlag;
            	return true;

			case MSG_PLAYTYPE_SUCCESS:
        		break;

            case MSG_PLAYTYPE_FAIL:
            	// Restores the mode saved before the failed play request; the toast is shown only
            	// when Instruction_number is nonzero.
            	selectMode = selectModeBck;
        		if(Instruction_number!=0)
        			Toast_xiaomi.setToast(getBaseContext(),R.string.play_fail);
            	break;

            case MSG_HIDE_ATTITUDE:
            	break;
                
            case MSG_DISTANCE_UPDATA:
            	break;

            case MSG_HALF_SECOND:
            	// The RPC goes out on the 7th half-second message, which is about every 2.1
            	// seconds (7 × 300 ms).
            	Heartbeat++;
            	if(Heartbeat>6)
            	{
            		postRpc("Heartbeat", 1, new int[]{}, null, null);
            		Heartbeat = 0;
            	}
                break;
            }
            return true;
        }
    }
}
