/*
 * Runs a gesture-control screen for a robot reached by IP address. It shows the camera stream from
 * port 8080 in a WebView and exchanges JSON over a WebSocket on port 9090. onCreate sizes the
 * view, wires the switch and touch listeners, and starts a 50 ms Timer. onResume loads the stream
 * and connects a fresh client on a background thread, onPause disconnects it and pauses timer
 * work, and onDestroy releases the WebView, timer and handler. The timer counts ticks and posts
 * messages to mHandler, so title hiding and heartbeats run on the main thread.
 */
package com.Mellador.Pi.Activity.ROSMentor;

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
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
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
import com.Mellador.Pi.widget.NormalInstructionDialog;
import com.suke.widget.SwitchButton;

import java.io.FileOutputStream;
import java.net.URI;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class ROSMentorGestureControlActivity extends Activity implements View.OnClickListener {
     /**
      * Both ids are filled from intent extras in onCreate; getStringExtra returns null when the
      * caller omits an extra.
      */
     private String _deviceIp="";
     private String _deviceId="";
 	 /**
 	  * A new instance is created on every onResume; the send thread compares its own reference
 	  * against this field to detect that it has been replaced.
 	  */
 	 JWebSocketClient client;
 	 /**
 	  * Counts 50 ms timer ticks; at 6 it posts MSG_HALF_SECOND and resets, so that message arrives
 	  * every 300 ms.
 	  */
 	 private int timerCnt = 0;
     /**
      * Counts MSG_HALF_SECOND messages; a heartbeat goes out when it passes 6, i.e. on the 7th
      * message, about every 2.1 s (7 × 300 ms).
      */
     private int Heartbeat = 0;
     private  int selectMode = 0;
     /**
      * Last mode confirmed by MSG_PLAYTYPE_SUCCESS; MSG_PLAYTYPE_FAIL copies it back into
      * selectMode.
      */
     private int selectModeBck   = 0;
     /**
      * Message codes handled by MsgCallBack; the timer task posts codes 1, 2, 3 and 5.
      */
     public static final int MSG_HIDE_VIDEO_TITLE  = 1;
     public static final int MSG_HIDE_HANDSHAKE    = 2;
     public static final int MSG_SEND_TASK           = 3;   
     public static final int MSG_HIDE_ATTITUDE = 4;
     public static final int MSG_HALF_SECOND   = 5; 
     public static final int MSG_DISTANCE_UPDATA   = 6;
     public static final int MSG_PLAYTYPE_SUCCESS   = 7;
     public static final int MSG_PLAYTYPE_FAIL   = 8;
     private RelativeLayout titleLayout;
     private Handler mHandler;   
     private boolean m_TaskFlag = false;
     /**
      * Ticks the title bar has stayed visible; a touch resets it, and above 500 ticks (25 s at 50
      * ms) the bar is hidden.
      */
     private int cntTitle = 0;
     private FileOutputStream photofile;
     private TextView startFuncTv;
     private SwitchButton switchButton;
     private TextView titleText;
     private Bitmap bmp;
     private LinearLayout videoLayout;
     private WebView mVideoView;

     Timer timerShow = new Timer();         //创建Timer对象
     /**
      * Set in onPause and cleared in onResume; while set, each timer run returns at once, but the
      * Timer keeps firing until onDestroy cancels it.
      */
     private boolean stopFlag = false;
     /**
      * Ticks since the last MSG_HIDE_HANDSHAKE; passing 100 posts one, i.e. every 101 ticks, about
      * 5 s.
      */
     private int timerURL = 0;

     /**
      * Set just before onResume forces the switch off, so the resulting unchecked callback is
      * swallowed instead of sending a stop command.
      */
     private boolean resumeSetCheck = false;
     
     private String url;

     /**
      * Passed to every JSONutils message builder, so enter, exit, run and heartbeat messages all
      * name this service.
      */
     private String service="hand_gesture";

     private int video_Width = 640;
     private int video_Height = 480;
    
 	@Override
 	protected void onCreate(Bundle savedInstanceState) {
 		super.onCreate(savedInstanceState);
   	    setContentView(R.layout.activity_rosmentor_gesture);
   	    mHandler = new Handler(new MsgCallBack());
        Intent intent = getIntent();
 	    _deviceIp = intent.getStringExtra("deviceip");
 	    _deviceId = intent.getStringExtra("deviceid");
        titleLayout = (RelativeLayout) findViewById(R.id.titleView);
        mVideoView = (WebView) findViewById(R.id.video);

         // Per-device camera size; a -1 from CalcTool falls back to the 640x480 defaults below.
         video_Width = CalcTool.getDeviceCameraWidth(_deviceId);
         video_Height = CalcTool.getDeviceCameraHeight(_deviceId);

         if(video_Width == -1){
             video_Width = 640;
         }
         if(video_Height == -1){
             video_Height = 480;
         }

         // Fits the video to the full screen height or to 7/9 of the screen width, whichever is
         // tighter; e.g. height 1080 over 480 gives 225, width 2340 over 640 gives 2340*700/5760 ≈
         // 284, so the initial scale is 225 percent.
         double scale1=(double)MainActivity.screenHigh*100/video_Height;
         double scale2=(double) MainActivity.screenWidth*100*7/(video_Width*9);
         double minScale=Math.min(scale1, scale2);
         mVideoView.setInitialScale((int) (minScale));
 	    startFuncTv = (TextView) findViewById(R.id.start_func);
 	    startFuncTv.setText(R.string.start);
 	    titleText = (TextView) findViewById(R.id.title_text);
 	    titleText.setText(R.string.gesture_control2);

        videoLayout = (LinearLayout) findViewById(R.id.video_layout);
 	    switchButton = (SwitchButton) findViewById(R.id.switch_button);
 	    switchButton.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SwitchButton view, boolean isChecked) {
           	if(isChecked){          		
           		  if(client!=null&&client.isOpen())
                     {
           			// Nothing is sent and no toast appears while the socket is closed, yet the
           			// switch still shows the new state.
           			client.send(JSONutils.sendRunning(service,true) );
           			Toast.makeText(getBaseContext(), R.string.start_control,Toast.LENGTH_SHORT).show(); 		
           	           }
           		resumeSetCheck = false;			
           	}else{
           		
           		// Consumes the one forced-off callback from onResume; if the switch was already
           		// off and no callback fires, the flag stays set until the next check clears it.
           		if (resumeSetCheck) {
           			resumeSetCheck = false;
   					return;
   				}
           		
          		 if(client!=null&&client.isOpen())
                    {
          			 client.send(JSONutils.sendRunning(service,false));
          			 Toast.makeText(getBaseContext(), R.string.stop_control,Toast.LENGTH_SHORT).show();
          	           }
           	}
            }
          });

     // Touches on either view show the title bar and restart its hide countdown.
     setVideoViewTouch();
     
     SetTimerTaskShowHide();


 	}

    @Override
	protected void onResume() {
    	// Stream URL is rebuilt on each resume so the WebView reloads after returning to the
    	// screen.
    	url = "http://";

        url = url + _deviceIp;
        url = url + ":8080/stream?topic=/hand_trajectory/image_result";

        mVideoView.loadUrl(url);

        stopFlag = false;

		URI uri = URI.create("ws://"+_deviceIp+":9090");

        // Flag must be set before setChecked(false), or the listener would send a stop command to
        // the client being replaced.
        resumeSetCheck = true;
		switchButton.setChecked(false);
		// Incoming messages are only logged; no reply changes the screen's state.
		client = new JWebSocketClient(uri) {
            @Override
            public void onMessage(String message) {
                Log.e("JWebSClientService", message);


            }
        };
		
  	    // Captures this resume's client for the thread; if a later onResume replaces the field,
  	    // the identity check below skips sending on the stale socket.
  	    final JWebSocketClient sendClient = client;
  	    new Thread("sendThread"){
            @Override
            public void run()
            {
                try
                {
                	// connectBlocking waits for the handshake on this worker thread rather than
                	// the UI thread; a failure lands in the catch and is only printed.
                	sendClient.connectBlocking();
                	 if(sendClient.isOpen() && sendClient == client)
                     {
                         sendClient.send(JSONutils.modeEnter(service));
                	       Thread.sleep(100);
                     }
                    
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }.start();
		super.onResume();
	}

    @Override
	protected void onPause() {
        // stopFlag halts title and heartbeat counting while paused; the next onResume builds a new
        // client.
        WebSocketUtils.disconnectAllSocket(client);
        stopFlag = true;
		super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
        // Loading a blank page before destroy stops the running stream request.
        mVideoView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
        mVideoView.clearCache(true);

        mVideoView.destroy();
        mVideoView = null;
        // Cancels the Timer, then drops any messages it already queued so none reach a destroyed
        // activity.
        timerShow.cancel();

        mHandler.removeCallbacksAndMessages(null);
	    super.onDestroy();  
	}
	
    /**
     * Both listeners return true, consuming every touch event, so the WebView itself receives no
     * touches.
     */
    public void setVideoViewTouch() {
		videoLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
            	titleLayout.setVisibility(View.VISIBLE);
            	cntTitle = 0;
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
	 * Builds a call_service request to /hand_gesture/set_running with the flag in args.data; a
	 * JSON error is swallowed and nothing is sent.
	 */
	public void sendRunningCmd(boolean run_state) {
		JSONObject Request = new JSONObject();
	   try{
		Request.put("op","call_service");
		Request.put("service","/hand_gesture/set_running");
		
		JSONObject argsJn = new JSONObject();
		argsJn.put("data",run_state);
		Request.put("args",argsJn);
		
		System.out.println(Request.toString());
		if(client!=null&&client.isOpen()){
     	  client.send(Request.toString());
     	}
	   } catch (Exception e) {

	   }
  }
	
/**
 * Publishes a head pose with rotation (0, 0.30, 0) and duration 0.50 to the absolute head topic;
 * sends only if the socket is open.
 */
public void sendRestHeadCmd() {
		
	       try{
	    	   JSONObject Request = new JSONObject();
		       Request.put("op","publish");
		       Request.put("topic","/hiwonder_controller/set_head_absolute");

		       JSONObject msgjn = new JSONObject();
		       JSONObject rotationjn = new JSONObject();
		       rotationjn.put("x",0.000000);
		       rotationjn.put("y",0.30);
		       rotationjn.put("z",0.00);
		   	   msgjn.put("rotation",rotationjn);
		   	   msgjn.put("duration",0.50);	
		   	   Request.put("msg",msgjn);
		   	   Log.i("hiwonder3", Request.toString());
		   	   if(client!=null&&client.isOpen()){
			         client.send(Request.toString());
			   }
		 } catch (Exception e) {

		}					
		
 }

    @Override
    public void onBackPressed() {

        // Sends the mode-exit message before finishing, as the left button does.
        if(client!=null&&client.isOpen())
        {
            client.send(JSONutils.modeExit(service));
        }
        finish();
    }
	  
	@Override
	public void onClick(View v) {
		switch (v.getId()) {		
        case R.id.instruction_btn:
            NormalInstructionDialog.createDialog(getFragmentManager(), getString(R.string.gesture_tip));
    		break;
        case R.id.left_button:

            if(client!=null&&client.isOpen())
            {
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
        	// getBitmap returns whether the WebView snapshot was saved; on success the toast shows
        	// MainActivity.photofile_path.
        	boolean getSuccess = DisplayUtils.getBitmap(mVideoView);
        	if(getSuccess) {
        	   Toast.makeText(getBaseContext(), getString(R.string.video_take_photo_text) + MainActivity.photofile_path, Toast.LENGTH_LONG).show();
        	}
        	else {
        		Toast.makeText(getBaseContext(), R.string.save_fail, Toast.LENGTH_LONG).show();
        	}
        	break;
		default:
			break;
		}
	}
	
	 /**
	  * Runs on the thread whose looper created mHandler, the UI thread in onCreate, so view
	  * changes here are allowed.
	  */
	 class MsgCallBack implements Handler.Callback {

	        @Override
	        public boolean handleMessage(Message msg) {
	            switch(msg.what)
	            {
	            	case MSG_HIDE_VIDEO_TITLE:	
	            		titleLayout.setVisibility(View.GONE);
	    	    		break;
	            	case MSG_HIDE_HANDSHAKE:	
	    	    		break;
	                case MSG_SEND_TASK:
	                	m_TaskFlag = !m_TaskFlag;
	                	break;
	                case MSG_HIDE_ATTITUDE:
	                	break;   
	                case MSG_HALF_SECOND:          
	                	// Heartbeats go out only while the socket is open, but the counter resets
	                	// either way.
	                	Heartbeat++;
		        		if(Heartbeat > 6) {
	                     if(client!=null&&client.isOpen())
	                         {
	           			  client.send(JSONutils.sendHeartBeat(service));  
	           		
	           	           }
	                     Heartbeat = 0;
		        		}
	                  	break;
	                case MSG_PLAYTYPE_SUCCESS:
	                	selectModeBck = selectMode;
	                	break;
	                case MSG_PLAYTYPE_FAIL:
	                	// After restoring the mode, execution falls into the next case and stops
	                	// at its break.
	                	selectMode = selectModeBck;
	                case MSG_DISTANCE_UPDATA:            	
	            	break;
	                default:
	                    break;
	            }
	            return true;
	        }
	 }  
	 
	 /**
	  * Schedules with no delay and a 50 ms period; the task runs on the Timer's own thread and
	  * reaches the UI only through mHandler.
	  */
	 private void SetTimerTaskShowHide() {
         timerShow.schedule(new TimerTask() {
             public void run() {
            	 
            	 if(stopFlag) return;
                 // The count advances only while the title is visible; any other visibility resets
                 // it, so hiding restarts the 25 s window.
                 if(titleLayout.getVisibility()==View.VISIBLE)
                 {
                     cntTitle++;
                     if(cntTitle>500)   //25S
                     {
                         Message message = new Message();
                         message.what = MSG_HIDE_VIDEO_TITLE;
                         mHandler.sendMessage(message);
                         cntTitle = 0;
                     }
                 }else
                 {
                     cntTitle = 0;
                 }    
                 
                 // Posted on every tick, 20 times per second, toggling m_TaskFlag each time.
                 Message message1 = new Message();
                 message1.what = MSG_SEND_TASK;
                 mHandler.sendMessage(message1);
                 
	        	 timerCnt++;
			     if(timerCnt >= 6)                //300ms
			     {
			    	Message message2 = new Message();
	                message2.what = MSG_HALF_SECOND;
	                mHandler.sendMessage(message2); 
	                timerCnt = 0;
			     }

			     timerURL++;
	            	if(timerURL > 100) {
	                 Message message3 = new Message();
		                message3.what = MSG_HIDE_HANDSHAKE;
		                mHandler.sendMessage(message3);
		                timerURL = 0;
				     }  
			  }
         }, 0, 50);
     }   
}
