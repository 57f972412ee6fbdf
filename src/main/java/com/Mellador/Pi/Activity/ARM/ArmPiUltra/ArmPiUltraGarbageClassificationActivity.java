/*
 * Shows the waste-classification camera stream from a device and drives that device's
 * classification service over a WebSocket. onCreate reads the device IP and ID from the launching
 * Intent, sizes the WebView and starts one 50 ms Timer. onResume loads the stream, opens a fresh
 * JWebSocketClient and sends mode-enter once it connects; onPause sends mode-exit and drops the
 * socket. The switch turns the service's transport on or off, and timer ticks become Handler
 * messages that hide the title bar and send heartbeats on the main thread.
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
import com.suke.widget.SwitchButton;

import java.io.FileOutputStream;
import java.net.URI;
import java.util.Timer;
import java.util.TimerTask;

public class ArmPiUltraGarbageClassificationActivity extends Activity implements View.OnClickListener{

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

    private SwitchButton switchButton;

    private Handler mHandler;
    private String url;
    /**
     * Overwritten in onCreate by the "deviceip" and "deviceid" extras; onCreate calls contains on
     * the ID at once, so the launching screen must supply it.
     */
    private String _deviceIp = "";
    private String _deviceId = "";


    /**
     * Counts 50 ms ticks up to 6, so MSG_HALF_SECOND is posted every 300 ms; Heartbeat then counts
     * those messages.
     */
    private int timerCnt = 0;
    private int Heartbeat = 0;
    private int selectMode = 0;
    private int selectModeBck = 0;

    /**
     * Ticks the title bar has stayed visible; a touch resets it, and the bar is hidden after 501
     * ticks, about 25 s.
     */
    private int  cntTitle = 0;
    Timer timerShow = new Timer();
    /**
     * True from onPause until onResume; each tick then returns at once, so nothing is posted while
     * paused, though the Timer runs until onDestroy.
     */
    private boolean stopFlag = false;
    private int timerURL = 0;
    /**
     * onResume sets this before resetting the switch, so the unchecked callback from that reset
     * returns without sending a disable call; a checked callback clears it too.
     */
    private boolean resumeSetCheck = false;

    private String service = "waste_classification";

    private int camWidth = 480;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_armpiultra_garbage);

        mHandler = new Handler(new MsgCallBack());
        Intent intent = getIntent();
        _deviceIp =  intent.getStringExtra("deviceip");
        _deviceId =  intent.getStringExtra("deviceid");

        if(_deviceId.contains("usb_cam")){
            camWidth = 480;
        }else{
            camWidth = 400;
        }

        titleLayout = findViewById(R.id.titleView);
        mVideoView = findViewById(R.id.video);

        // Each axis gives a zoom percentage and the smaller one is kept. With screenHigh 1080 and
        // camWidth 480, y_scale is 225; with screenWidth 1920, x_scale is 1920*100*7/5760 ≈ 233.3,
        // so the WebView starts at 225 percent.
        double width = 7.0;
        double y_scale = (MainActivity.screenHigh *100.0/camWidth);
        double x_scale = (MainActivity.screenWidth *100.0 *width/5760);
        double greater = Math.min(y_scale,x_scale);
        int scale = (int) greater;
        mVideoView.setInitialScale(scale);

        titleText = findViewById(R.id.title_text);
        titleText.setText(R.string.garbage_classification);
        videoLayout = findViewById(R.id.video_layout);

        switchButton = findViewById(R.id.switch_button);

        switchButton.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SwitchButton view, boolean isChecked) {
                // The enable call and its toast only happen when the socket is open; clearing
                // resumeSetCheck here makes sure a later user uncheck is sent.
                if(isChecked){

                    if(client != null && client.isOpen()) {
                        //服务处理
                        client.send(JSONutils.send_data("call_service",  service + "/enable_transport", "true"));
                        Toast.makeText(getBaseContext(), R.string.start,
                                Toast.LENGTH_SHORT).show();
                    }
                    resumeSetCheck = false;
                } else {

                    if(resumeSetCheck == true){
                        resumeSetCheck = false;
                        return;
                    }

                    if(client != null && client.isOpen()) {
                        //服务处理
                        client.send(JSONutils.send_data("call_service",  service + "/enable_transport", "false"));
                        Toast.makeText(getBaseContext(), R.string.stop,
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
        url += ":8080/stream?topic=/waste_classification/image_result";
        mVideoView.loadUrl(url);


        stopFlag = false;

        String uri = "ws://"+_deviceIp+":9090";
        URI url = URI.create(uri);

        resumeSetCheck = true;
        switchButton.setChecked(false);


        // A new client is built on every resume because onPause closes the previous one and sets
        // it to null; incoming messages are only logged.
        client = new JWebSocketClient(url) {
            @Override
            public void onMessage(String message) {
                Log.e("JWebSClientService", message);
            }
        };

        // The thread keeps its own reference; sending only while it still equals client means a
        // socket that onPause has dropped or a later resume has replaced gets no mode-enter.
        final JWebSocketClient sendClient = client;
        new Thread("sendThread"){
            @Override
            public void run(){
                try {
                    //connectBlocking多出一个等待操作，会先连接再发送，否则未连接发送会报错
                    sendClient.connectBlocking();
                    if(sendClient.isOpen() && sendClient == client) {
                        //服务处理
                        sendClient.send(JSONutils.modeEnter(service));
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
        // Mode-exit has to go before disconnectAllSocket, which sets client to null.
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
        mVideoView.loadDataWithBaseURL(null,"", "text/html",  "utf-8",null);
        mVideoView.clearCache(true);
        mVideoView.destroy();
        mVideoView = null;

        // Cancelling the timer and clearing queued messages keep any tick from reaching views
        // after destroy; mVideoView is null from here on.
        timerShow.cancel();

        mHandler.removeCallbacksAndMessages(null);


        super.onDestroy();
    }

    public void setVideoViewTouch() {

        // Both listeners return true and so consume every touch, leaving the WebView no scroll or
        // zoom; any touch shows the title bar and restarts its countdown.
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
            // Runs even when close throws, so every later client != null check treats the socket
            // as gone.
            client = null;

        }


    }

    @Override
    public void onClick(View v) {

        Intent intent;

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
            case R.id.goto_position_btn:
            {
                // Resetting the switch first lets its listener send the disable call, if one is
                // due, while the socket is still open; mode-exit follows, then the position screen
                // opens with the same device extras.
                switchButton.setChecked(false);
                if(client != null && client.isOpen()) {
                    client.send(JSONutils.modeExit(service));
                }
                intent = new Intent();
                intent.putExtra("deviceip",_deviceIp);
                intent.putExtra("deviceid",_deviceId);
                intent.setClass(getBaseContext(), ArmPiUltraPositionActivity.class);
                startActivity(intent);
            }

            break;
            case R.id.video_take_photo:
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

        // Runs on the Timer's own thread every 50 ms, starting at once; view changes go through
        // mHandler, which was created on the main thread in onCreate.
        timerShow.schedule(new TimerTask() {
            @Override
            public void run() {
                if(stopFlag == true) {
                    return;
                }
                if(titleLayout.getVisibility() == View.VISIBLE){
                    cntTitle++;
                    if(cntTitle > 500){

                        Message message = new Message();
                        message.what = MSG_HIDE_VIDEO_TITLE;
                        mHandler.sendMessage(message);
                        cntTitle = 0 ;

                    }
                }else{
                    // A hidden bar holds the counter at 0, so each 25 s countdown starts fresh
                    // when the bar shows.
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

        @Override
        public boolean handleMessage(Message msg) {


            switch(msg.what){
                case MSG_HIDE_VIDEO_TITLE:
                    titleLayout.setVisibility(View.GONE);
                    break;
                case MSG_PLAYTYPE_SUCCESS:
                    selectModeBck = selectMode;
                    break;
                case MSG_PLAYTYPE_FAIL:
                    selectMode = selectModeBck;
                    break;
                case MSG_HALF_SECOND:{
                    Heartbeat++;
                    // Seven 300 ms messages pass before each send, so with the socket open a
                    // heartbeat goes out about every 2.1 s; the count resets even when nothing is
                    // sent.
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
