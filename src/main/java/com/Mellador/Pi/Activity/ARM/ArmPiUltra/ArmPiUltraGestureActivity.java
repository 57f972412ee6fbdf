/*
 * Shows the finger-trace camera stream from a device and lets the user turn that service's trace
 * control on and off over a WebSocket. onCreate takes the device IP and ID from the Intent, sets
 * the WebView's initial zoom and starts a 50 ms Timer whose ticks are turned into Handler
 * messages. Each onResume loads the stream and opens a new JWebSocketClient that sends mode-enter
 * after connecting, and each onPause sends mode-exit and closes it. Heartbeats and hiding the idle
 * title bar are done on the main thread through MsgCallBack.
 */
package com.Mellador.Pi.Activity.ARM.ArmPiUltra;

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
import com.Mellador.Pi.utils.DisplayUtils;
import com.Mellador.Pi.utils.JSONutils;
import com.Mellador.Pi.widget.ContactDialog;
import com.Mellador.Pi.widget.GestureTipPromptDialog;
import com.suke.widget.SwitchButton;

import java.io.FileOutputStream;
import java.net.URI;
import java.util.Timer;
import java.util.TimerTask;

public class ArmPiUltraGestureActivity extends Activity implements View.OnClickListener{

    public static final int MSG_HIDE_VIDEO_TITLE = 1;
    public static final int MSG_HIDE_HANDSHAKE = 2;
    public static final int MSG_SEND_TASK = 3;
    public static final  int  MSG_HIDE_ATTITUDE =4;
    public static final int MSG_HALF_SECOND = 5;
    public static final int MSG_DISTANCE_UPDATA = 6;
    public static final int MSG_PLAYTYPE_SUCCESS = 7;
    public static final int MSG_PLAYTYPE_FAIL = 8;

    private boolean m_TaskFlag;
    private FileOutputStream photofile;
    private Bitmap bmp;

    JWebSocketClient client;
    private WebView mVideoView;
    private LinearLayout videoLayout;

    private TextView titleText;

    private RelativeLayout titleLayout;

    private TextView startFuncTv;

    private SwitchButton switchButton;

    private Handler mHandler;
    private String url;
    private String _deviceIp = "";
    private String _deviceId = "";


    private int timerCnt = 0;
    /**
     * Counts MSG_HALF_SECOND messages, one every 6 ticks or 300 ms; a heartbeat is sent when it
     * passes 6.
     */
    private int Heartbeat = 0;
    private int selectMode = 0;
    private int selectModeBck = 0;

    private int  cntTitle = 0;
    Timer timerShow = new Timer();
    /**
     * Set in onPause and cleared in onResume; while true the timer task posts nothing, so no
     * heartbeat is tried with client set to null.
     */
    private boolean stopFlag = false;
    private int timerURL = 0;
    /**
     * Lets the switch listener tell the reset made in onResume from a user tap, so that reset
     * sends no disable call.
     */
    private boolean resumeSetCheck = false;

    private String service = "finger_trace";

    private int camWidth = 480;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_switch_tipbutton_share_layout);

        mHandler = new Handler(new MsgCallBack());
        Intent intent = getIntent();
        _deviceIp =  intent.getStringExtra("deviceip");
        _deviceId =  intent.getStringExtra("deviceid");

        // An ID containing usb_cam gives camWidth 480, any other 400; only the vertical zoom term
        // uses it.
        if(_deviceId.contains("usb_cam")){
            camWidth = 480;
        }else{
            camWidth = 400;
        }

        titleLayout = findViewById(R.id.titleView);
        mVideoView = findViewById(R.id.video);

        // The smaller percentage wins. With screenHigh 800 and camWidth 400, y_scale is 200; with
        // screenWidth 1280, x_scale is 1280*100*7/5760 ≈ 155.6, so the WebView starts at 155
        // percent after the cast.
        double width = 7.0;
        double y_scale = (MainActivity.screenHigh *100.0/camWidth);
        double x_scale = (MainActivity.screenWidth *100.0 *width/5760);
        double greater = Math.min(y_scale,x_scale);
        int scale = (int) greater;
        mVideoView.setInitialScale(scale);

        startFuncTv = findViewById(R.id.start_func);

        titleText = findViewById(R.id.title_text);
        titleText.setText(R.string.gesture);
        videoLayout = findViewById(R.id.video_layout);

        switchButton = findViewById(R.id.switch_button);

        switchButton.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SwitchButton view, boolean isChecked) {
                // The trace call and toast are sent only when the socket is open; clearing
                // resumeSetCheck makes sure the next user uncheck reaches the service.
                if(isChecked){

                    if(client != null && client.isOpen()) {
                        //服务处理
                        client.send(JSONutils.send_data("call_service",  service + "/enable_trace", "true"));
                        Toast.makeText(getBaseContext(), R.string.start_control,
                                Toast.LENGTH_SHORT).show();
                    }
                    resumeSetCheck = false;
                } else {

                    // Reached when onResume resets the switch; the flag is consumed and the method
                    // returns before any disable call.
                    if(resumeSetCheck == true){
                        resumeSetCheck = false;
                        return;
                    }

                    if(client != null && client.isOpen()) {
                        //服务处理
                        client.send(JSONutils.send_data("call_service",  service + "/enable_trace", "false"));
                        Toast.makeText(getBaseContext(), R.string.stop_control,
                                Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });



        setVideoViewTouch();
        SetTimerTaskShowHide();

    }

    @Override
    protected void onResume(){
        url = "http://";
        url += _deviceIp;
        url += ":8080/stream?topic=/finger_trace/image_result";
        mVideoView.loadUrl(url);


        stopFlag = false;

        String uri = "ws://"+_deviceIp+":9090";
        URI url = URI.create(uri);

        // The flag must be set before setChecked so the listener sees it during the reset.
        resumeSetCheck = true;
        switchButton.setChecked(false);


        client = new JWebSocketClient(url) {
            @Override
            public void onMessage(String message) {
                Log.e("JWebSClientService", message);
            }
        };

        // Sending only while sendClient is still client stops a connection that finishes after
        // onPause, or after a newer resume, from entering the mode.
        final JWebSocketClient sendClient = client;
        new Thread("sendThread"){
            @Override
            public void run(){
                try {
                    sendClient.connectBlocking();

                    if(sendClient.isOpen() && sendClient == client) {
                        //服务处理
                        sendClient.send(JSONutils.modeEnter(service));
                        // This pause happens on the background thread after the send, so it never
                        // holds up the UI.
                        Thread.sleep(100);
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        }.start();


        super.onResume();

    }

    @Override
    protected void onPause(){
        // Mode-exit is sent while client is still set, since disconnectAllSocket sets it to null.
        if(client != null && client.isOpen()) {
            client.send(JSONutils.modeExit(service));
        }
        disconnectAllSocket();

        stopFlag = true;

        super.onPause();
    }

    @Override
    protected void onStop(){
        super.onStop();
    }

    @Override
    protected void onDestroy()
    {
        // The WebView is emptied and destroyed before the timer and queued messages are stopped;
        // mVideoView is null afterwards.
        mVideoView.loadDataWithBaseURL(null,"", "text/html",  "utf-8",null);
        mVideoView.clearCache(true);
        mVideoView.destroy();
        mVideoView = null;

        timerShow.cancel();

        mHandler.removeCallbacksAndMessages(null);


        super.onDestroy();
    }

    public void setVideoViewTouch() {

        // Returning true consumes the touch, so the WebView gets no gestures; a touch only shows
        // the title bar and resets cntTitle.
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

    private void disconnectAllSocket(){

        try {

            if(client != null){
                client.close();

            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Set to null even if close throws, so the listener, onPause and the heartbeat all
            // skip sending afterwards.
            client = null;

        }


    }

    @Override
    public void onClick(View v) {

        // do something when the button is clicked
        switch (v.getId()) {
            case R.id.contact_button:
                ContactDialog.createDialog(getFragmentManager());
                break;
            case R.id.hide_view:
                titleLayout.setVisibility(View.GONE);
                break;
            case R.id.left_button:
                finish();
                break;
            case R.id.tip_btn:
                // Opens the gesture tip dialog on the activity's fragment manager.
                GestureTipPromptDialog.createDialog(getFragmentManager(), 1);
                break;
            case R.id.video_take_photo:
                // getBitmap returns whether the capture worked; the success toast appends
                // MainActivity.photofile_path.
                if(DisplayUtils.getBitmap(mVideoView))
                    Toast.makeText(getBaseContext(), getString(R.string.video_take_photo_text)+MainActivity.photofile_path,
                            Toast.LENGTH_LONG).show();
                else
                    Toast.makeText(getBaseContext(), R.string.save_photo_fail,
                            Toast.LENGTH_LONG).show();
                break;
            default:
                break;
        }

    }
    private void SetTimerTaskShowHide(){

        timerShow.schedule(new TimerTask() {
            @Override
            public void run() {
                if(stopFlag == true) {
                    return;
                }
                if(titleLayout.getVisibility() == View.VISIBLE){
                    cntTitle++;
                    // After 501 ticks of visibility, about 25 s, a hide is posted and the count
                    // restarts; a hidden bar keeps it at 0.
                    if(cntTitle > 500){

                        Message message = new Message();
                        message.what = MSG_HIDE_VIDEO_TITLE;
                        mHandler.sendMessage(message);
                        cntTitle = 0 ;

                    }
                }else{
                    cntTitle = 0 ;
                }

                Message message = new Message();
                message.what = MSG_SEND_TASK;
                mHandler.sendMessage(message);

                //发送心跳

                timerCnt++;
                if (timerCnt >= 6){
                    Message message_ = new Message();
                    message_.what = MSG_HALF_SECOND;
                    mHandler.sendMessage(message_);
                    timerCnt = 0;
                }

                timerURL++;
                if(timerURL > 100) {
                    Message message_ = new Message();
                    message_.what = MSG_HIDE_HANDSHAKE;
                    mHandler.sendMessage(message_);
                    timerURL = 0;
                }

            }
        }, 0, 50);

    }

    class MsgCallBack implements Handler.Callback {

        /**
         * Runs on the main thread, so it may change titleLayout and send on the socket without
         * extra locking.
         */
        @Override
        public boolean handleMessage(Message msg) {


            switch(msg.what){
                case MSG_HIDE_VIDEO_TITLE:
                    titleLayout.setVisibility(View.GONE);
                    break;
                // SUCCESS copies selectMode into the backup and FAIL restores selectMode from it.
                case MSG_PLAYTYPE_SUCCESS:
                    selectModeBck = selectMode;
                    break;
                case MSG_PLAYTYPE_FAIL:
                    selectMode = selectModeBck;
                    break;
                case MSG_HALF_SECOND:{
                    Heartbeat++;
                    if(Heartbeat > 6){

                        if(client != null && client.isOpen()) {
                            client.send(JSONutils.sendHeartBeat(service));
                        }
                        Heartbeat = 0;
                    }
                }
                break;
                case MSG_SEND_TASK:{

                    m_TaskFlag = !m_TaskFlag;

                }
                break;
                default:
                    break;
            }

            return true;
        }
    }


}
