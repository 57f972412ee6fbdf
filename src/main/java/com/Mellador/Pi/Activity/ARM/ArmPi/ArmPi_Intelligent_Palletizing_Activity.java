/*
 * Shows a device's camera stream in a WebView and drives a palletizing function on that device
 * through RPC posts to port 9030 of the IP passed in the intent. onResume loads the stream and
 * posts LoadFunc. The switch posts StartFunc or StopFunc, the three checkboxes resend the chosen
 * colors as ColorPalletizing, and the back or left button posts UnloadFunc before finishing. A 50
 * ms Timer sends messages to MsgCallBack on the main thread, which hides the title bar after a
 * long idle spell and sends periodic Heartbeat posts. stopFlag, set in onPause and cleared in
 * onResume, mutes the timer while the screen is paused.
 */
package com.Mellador.Pi.Activity.ARM.ArmPi;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.Mellador.Pi.GuidanceAtivity;
import com.Mellador.Pi.MainActivity;
import com.Mellador.Pi.R;
import com.Mellador.Pi.connect.TcpSocket;
import com.Mellador.Pi.utils.DisplayUtils;
import com.Mellador.Pi.utils.Toast_xiaomi;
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

public class ArmPi_Intelligent_Palletizing_Activity extends Activity implements  View.OnClickListener  {
	/**
	 * Codes carried in Message.what from the timer thread and the listeners to MsgCallBack.
	 */
	public static final int MSG_HIDE_VIDEO_TITLE = 1;
	public static final int MSG_HIDE_HANDSHAKE = 2;
	
	public static final int MSG_SEND_TASK = 3;
	public static final int MSG_HIDE_ATTITUDE = 4;
	public static final int MSG_HALF_SECOND = 5;
	public static final int MSG_DISTANCE_UPDATA = 6;
	
	public static final int MSG_PLAYTYPE_SUCCESS = 7;
	public static final int MSG_PLAYTYPE_FAIL = 8;
	private CheckBox checkbox1;
	private CheckBox checkbox2;
	private CheckBox checkbox3;


	private RelativeLayout titleLayout;
	private WebView mVideoView;
	private LinearLayout videoLayout;
	private Handler mHandler;
	private String _deviceIp="";
	
	private String url;
	private String urll;
	private SwitchButton switchButton;


	/**
	 * Counts MSG_HALF_SECOND messages; MsgCallBack resets it after sending each Heartbeat.
	 */
	private int Heartbeat=0;

	TcpSocket  playTypeSocket = null;
	/**
	 * Counts 50 ms timer ticks; on reaching 6 it sends MSG_HALF_SECOND and restarts, so that
	 * message comes every 300 ms.
	 */
	private int timerCnt=0;
	private int Instruction_number = 0;
	private int selectMode = 0;
	private int selectModeBck = 0;

	/**
	 * Ticks counted while the title bar is visible; a touch on the video area resets it to 0.
	 */
	private int cntTitle = 0;
	Timer timerShow=new Timer();
	private boolean m_TaskFlag = false;
	/**
	 * While true the timer task returns at once, so no messages or heartbeats are produced; the
	 * Timer itself keeps running until onDestroy.
	 */
	private boolean stopFlag = false;
	   @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_armpi_intelligent_palletizing);
	    Log.e("VideoActivity","onCreate");

	    // Created on the main thread, so MsgCallBack runs there and may touch views even though
	    // the timer posts from its own thread.
	    mHandler =new Handler(new MsgCallBack());
	    
	    titleLayout =(RelativeLayout)findViewById(R.id.titleView);

		mVideoView = (WebView)findViewById(R.id.video);

		// Both ratios are percentages and the smaller wins. For example, a 1080 screen height
		// gives h = 225 and a 1920 width gives w = 233.3, so the scale is 225.
		double h=100.0*GuidanceAtivity.screenHigh/480;
		double w=100.0*GuidanceAtivity.screenWidth*7/5760;
		h=Math.min(h,w);
		mVideoView.setInitialScale((int)h);
		videoLayout =(LinearLayout)findViewById(R.id.video_layout);
		switchButton = findViewById(R.id.switch_button);
		switchButton.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(SwitchButton view, boolean isChecked) {
				// Checked sets Instruction_number to 4 and posts StartFunc with an empty int
				// array. Unchecked sets it to 5 and posts StopFunc.
				if(isChecked){
					Instruction_number = 4;
					Message msg = new Message();
					msg.what = MSG_PLAYTYPE_SUCCESS;
					mHandler.sendMessage(msg);
					int[] params = new int[0];
					postRpc("StartFunc", 1,params,null,null);
					Toast_xiaomi.setToast(getBaseContext(), R.string.armpi_switch_alletizing_begin_tip);


				}else{
					Instruction_number = 5;


						int[] params = new int[0];
						postRpc("StopFunc", 1,params,null,null);


					Toast_xiaomi.setToast(getBaseContext(), R.string.armpi_switch_palletizing_end_tip);

				}
			}
		});
		// The three checkboxes pass color codes 1, 2 and 3 to post_instruction, which maps them to
		// red, green and blue.
		checkbox1 = findViewById(R.id.checkbox1);
		checkbox1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked){
					post_instruction(1,true);
				}else{
					post_instruction(1,false);
				}
			}
		});
		checkbox2 = findViewById(R.id.checkbox2);
		checkbox2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked){
					post_instruction(2,true);
				}else{
					post_instruction(2,false);
				}
			}
		});
		checkbox3 = findViewById(R.id.checkbox3);
		checkbox3.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked){
					post_instruction(3,true);
				}else{
					post_instruction(3,false);
				}
			}
		});

		// Read here so it is set before onResume, which runs after onCreate, builds the stream and
		// RPC URLs.
		Intent Int = getIntent();
		_deviceIp = Int.getStringExtra("deviceip");
		setVideoViewTouch();
		SetTimerTaskShowHide();

	}

	/**
	 * Each holds its color name while its checkbox is checked, or the empty string otherwise.
	 */
	String redChoice = "";
	String greenChoice = "";
	String blueChoice = "";
	/**
	 * Updates the one field for the given code, then sends the whole current selection, always in
	 * red, green, blue order. For example, red and blue checked gives ["red","blue"], and
	 * unchecking every box sends an empty array. A code other than 1 to 3 changes nothing but
	 * still resends.
	 */
	public void post_instruction(int color,boolean isChecked) {
		if(isChecked){
			if(color==1){
				redChoice = "red";
			}else if(color==2){
				greenChoice = "green";
			}else if(color==3){
				blueChoice = "blue";}
		}else{
			if(color==1){
				redChoice = "";
			}else if(color==2){
				greenChoice = "";
			}else if(color==3){
				blueChoice = "";}
			}
		String colorChoice = redChoice+greenChoice+blueChoice;
		// The branches test all three colors first, then pairs, then single colors, so the first
		// match holds exactly the selected set.
		if(colorChoice.contains("red")&&colorChoice.contains("green")&&colorChoice.contains("blue")){
				String[] color_list = {redChoice,greenChoice,blueChoice};
				postRpc("ColorPalletizing", 2,null,color_list,null);
		}else if(colorChoice.contains("red")&&colorChoice.contains("green")){
				String[] color_double_list = {redChoice,greenChoice };
				postRpc("ColorPalletizing", 2,null,color_double_list,null);
		}else if(colorChoice.contains("red")&&colorChoice.contains("blue")){
				String[] color_double_list2 = {redChoice,blueChoice };
				postRpc("ColorPalletizing", 2,null,color_double_list2,null);
		}else if(colorChoice.contains("green")&&colorChoice.contains("blue")){
				String[] color_double_list3 = {greenChoice,blueChoice };
				postRpc("ColorPalletizing", 2,null,color_double_list3,null);
		}else if(colorChoice.contains("red")){
				String[] color_single_list = {redChoice };
				postRpc("ColorPalletizing", 2,null,color_single_list,null);
		}else if(colorChoice.contains("green")){
				String[] color_single_list = {greenChoice };
				postRpc("ColorPalletizing", 2,null,color_single_list,null);
		}else if(colorChoice.contains("blue")){
				String[] color_single_list = {blueChoice };
				postRpc("ColorPalletizing", 2,null,color_single_list,null);
		}else{
				String[] color_none_list = { };
				postRpc("ColorPalletizing", 2,null,color_none_list,null);
		}

	}
	@Override
    protected void onPause() {
     	// The socket is closed and the timer muted while paused; onResume reverses both.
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
		// The timer is cancelled first so no new messages arrive, and the queued ones are dropped
		// after the WebView is blanked and destroyed.
		timerShow.cancel();
		mVideoView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
		mVideoView.clearCache(true);
		mVideoView.destroy();
		mVideoView = null;
		mHandler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}
	
    public void setVideoViewTouch(){

        // A touch shows the title bar and restarts its hide countdown; returning true consumes the
        // event.
        videoLayout.setOnTouchListener(new View.OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				
				Log.d("niubility","点点点");
				titleLayout.setVisibility(View.VISIBLE);
				cntTitle=0;
				return true;
			}
        });
    }

    @Override
    protected void onResume() {
        Log.e("VideoActivity","onResume");
				// The stream is reloaded on every resume, because the WebView keeps showing the
				// same device stream after pauses.
				url="http://";
		url += _deviceIp;
		url+=":8080/?action=stream";
		
		mVideoView.loadUrl(url);
		mVideoView.setBackgroundColor(0);

		super.onResume();
		stopFlag = false;
		int []Inbuf={4};
		// Posts LoadFunc with the single int 4 on every resume; UnloadFunc is sent only when
		// leaving through back or the left button.
		postRpc("LoadFunc",1,Inbuf,null,null);
    }

	/**
	 * On a worker thread, fetches one snapshot from port 8080, decodes it and writes it as a
	 * quality-100 JPEG into MainActivity.photofile_path. Any exception is swallowed, so a failed
	 * fetch or write shows no toast.
	 */
	private void getBitmap(){

		new Thread() {
			public void run() {
				try {
					String url="http://";
					url += _deviceIp;
					url+=":8080/?action=snapshot";
					InputStream is = new URL(url).openStream();
					if(is != null){

						Bitmap bmp = BitmapFactory.decodeStream(is);

						Log.d("niubility", "bmp : ="+bmp);
						is.close();
						// The stream is already closed here, so a picture that cannot be decoded
						// ends the thread without leaving a file.
						if(bmp == null) return;

						@SuppressLint("SimpleDateFormat")
						SimpleDateFormat   formatter;
						formatter   =   new   SimpleDateFormat   ("HH-mm-ss"); 
						Date   curDate   =   new   Date(System.currentTimeMillis());
						String   timeshot   =   formatter.format(curDate);
						// next photo number: one above the highest number found in existing file names
						int i = DisplayUtils.nextPhotoNumber(new File(MainActivity.photofile_path));
						// Numbers below 10 get a leading zero so names keep the "IMG _0n" form that
						// nextPhotoNumber reads back.
						FileOutputStream photofile;
						if(i<10){
							// For example, i = 7 at 14:03:22 gives "IMG _07  14-03-22.jpg", and i
							// = 12 gives "IMG _12  14-03-22.jpg".
							photofile = new FileOutputStream(MainActivity.photofile_path + "/"+"IMG _0" +i+"  "+timeshot+".jpg");
						}else{
							photofile = new FileOutputStream(MainActivity.photofile_path + "/"+"IMG _" +i+"  "+timeshot+".jpg");
						}  

						if(photofile != null){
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
							// The toast is posted with runOnUiThread because this code runs on the
							// worker thread.
							runOnUiThread(() -> Toast.makeText(getBaseContext(), getString(R.string.video_take_photo_text)+MainActivity.photofile_path, Toast.LENGTH_LONG).show());
						}
					}
				} catch (Exception e) {
				}
			};
		}.start();

	}

    /**
     * Rebuilds the base URL from _deviceIp on every call and passes the method name, the id as the
     * type and all three parameter arrays. Unused arrays are null. The request is tagged with this
     * activity.
     */
    private void postRpc( String name, int id,int []params,String []string_params,float []float_params) {
		urll = "http://";
		urll += _deviceIp;
		urll += ":9030/";
		ZyNetHttps.getInstances().newBuilder(urll, name).tag(this).type(id).params_array(params,string_params,float_params)
				.RPC();
	}


	
	private void disconnectAllSocket(){
		if(playTypeSocket != null) {
			playTypeSocket.Close();
			playTypeSocket = null;
		}
	}


	@Override
	public void onBackPressed() {
		// Clears MainActivity.needScan and unloads the function on the device before finishing;
		// the left button does the same.
		MainActivity.needScan = false;
		int []Inbuf=new int[0];
		postRpc("UnloadFunc",1,Inbuf,null,null);
		finish();
	}
	@Override
	public void onClick(View v) {
		switch(v.getId()){
			// Hides the title bar at once, without waiting for the timer.
			case R.id.hide_view:
			titleLayout.setVisibility(View.GONE);
			break;
			case R.id.left_button:
				MainActivity.needScan = false;
				int []Inbuf=new int[0];
				postRpc("UnloadFunc",1,Inbuf,null,null);
				finish();
			break;
			case R.id.video_take_photo:
				getBitmap();
				// The confirmation is shown by the background thread once the photo is written.
			break;

		}
		
	}
	/**
	 * Holds a name and an int action, both set only in the constructor.
	 */
	public class Actions  {

		private String name;
		private int action;

		public Actions(String parseact,int id) {

			this.name =  parseact;
			this.action = id;
		}

		public String getName() {
			return name;
		}

		public int getAction() {
			return action;
		}
	}
	private void SetTimerTaskShowHide()
	{
		// Runs every 50 ms from time 0 on the Timer's own thread. Each tick sends MSG_SEND_TASK,
		// and every sixth tick sends MSG_HALF_SECOND.
		timerShow.schedule(new TimerTask(){ 		
			@Override        
			public void run() {  			
				
				if(stopFlag == true)
				{
					return;
				}

				if(titleLayout.getVisibility()==View.VISIBLE){ 
					cntTitle++;
					// The bar hides after 501 visible ticks, about 25 s without a touch.
					if(cntTitle > 500)
					{
						Message message = new Message(); 
				        message.what = MSG_HIDE_VIDEO_TITLE; 
				        mHandler.sendMessage(message); 
						cntTitle=0;			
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
				if(timerCnt>=6)
				{
					Message messageNew = new Message(); 
					messageNew.what = MSG_HALF_SECOND;
					mHandler.sendMessage(messageNew);
					timerCnt=0;			
				}						
			} 
		}, 0, 50);   
	}
	class MsgCallBack implements Handler.Callback{

		@Override
		public boolean handleMessage(Message msg) {
			switch(msg.what){
			case MSG_HIDE_VIDEO_TITLE:
				titleLayout.setVisibility(View.GONE);
				break;

			case MSG_HIDE_HANDSHAKE:

				break;
			case MSG_SEND_TASK:
				      // Flips m_TaskFlag on every 50 ms tick.
				      m_TaskFlag = (m_TaskFlag == true) ? false : true;

				break;
			case MSG_HALF_SECOND:

				Heartbeat++;
				// A Heartbeat goes out on every seventh MSG_HALF_SECOND, which is 7 × 6 × 50 ms =
				// 2100 ms apart.
				if (Heartbeat > 6) {
					int []Inbuf=new int[0];
					postRpc("Heartbeat", 1,Inbuf,null,null);
					Heartbeat = 0;
				}
				break;

			case MSG_PLAYTYPE_SUCCESS:

				break;
			case MSG_PLAYTYPE_FAIL:
				// Restores selectMode from its backup, and shows the failure toast only once some
				// instruction has been set.
				selectMode = selectModeBck;
				if(Instruction_number != 0) {
					Toast_xiaomi.setToast(getBaseContext(), R.string.play_fail);
				}
				break;

			default:
				break;
			}
			// Returning true marks every message as handled, including the codes that do nothing.
			return true;
		}
				
	}

}
