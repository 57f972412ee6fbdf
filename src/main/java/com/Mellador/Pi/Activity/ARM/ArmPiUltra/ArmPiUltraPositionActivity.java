/*
 * Shows the device's calibration image stream in a WebView and drives a calibration service on the
 * device over a websocket. Each onResume reloads the stream URL, creates a new client for port
 * 9090 and, on a background thread, connects it and sends the mode-enter message. onPause sends
 * mode-exit, closes and clears the client, and sets stopFlag. A Timer started in onCreate fires
 * every 50 ms and posts messages to mHandler, whose callback hides the title bar after a stretch
 * without touches and sends a heartbeat while the client is open.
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

import java.io.FileOutputStream;
import java.net.URI;
import java.util.Timer;
import java.util.TimerTask;

public class ArmPiUltraPositionActivity extends Activity implements View.OnClickListener {

    private WebView mVideoView;
    private RelativeLayout titleLayout;
    private TextView titleText;
    private LinearLayout videoLayout;
    private String url;
    private Bitmap bmp;
    private FileOutputStream photofile;
    private String _deviceIp = "";
    private String _deviceId = "";
    private int timerCnt = 0;
    private Handler mHandler;
    public static final int MSG_HIDE_VIDEO_TITLE = 1;
    public static final int MSG_HIDE_HANDSHAKE = 2;
    public static final int MSG_SEND_TASK = 3;
    public static final int MSG_HIDE_ATTITUDE = 4;
    public static final int MSG_HALF_SECOND = 5;
    public static final int MSG_DISTANCE_UPDATA = 6;
    public static final int MSG_PLAYTYPE_SUCCESS = 7;
    public static final int MSG_PLAYTYPE_FAIL = 8;

    private int Heartbeat = 0;
    private int selectMode = 0;
    private int selectModeBck = 0;

    private int cntTitle = 0;
    Timer timerShow = new Timer();
    private boolean m_TaskFlag;
    private boolean stopFlag = false;
    private String service = "calibration";
    private int camWidth = 480;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_armpi_ultra_position);
        mHandler = new Handler(new MsgCallBack());

        Intent intent = getIntent();
        _deviceIp = intent.getStringExtra("deviceip");
        _deviceId = intent.getStringExtra("deviceid");

        // The camera width feeds the zoom calculation below: 480 when the device id contains
        // "usb_cam", otherwise 400.
        if (!_deviceId.contains("usb_cam")) {
            camWidth = 400;
        }

        titleLayout = findViewById(R.id.titleView);
        mVideoView =  findViewById(R.id.video);
        int videoWidth = MainActivity.screenWidth;
        int videoHigh = MainActivity.screenHigh;
        // Zoom is the smaller of two percentages. For example, a 1920x1080 screen with camWidth
        // 480 gives 1080*100/480 = 225 and 1920*700/5760 ≈ 233.3, so setInitialScale gets 225.
        double videoScale = videoHigh * 100.0 / camWidth;
        double videoScaleX = videoWidth * 100.0 * 7.0 / 5760.0;
        videoScale = Math.min(videoScale, videoScaleX);
        mVideoView.setInitialScale((int) videoScale);

        titleText =  findViewById(R.id.title_text);
        titleText.setText(R.string.position);

        videoLayout =  findViewById(R.id.video_layout);

        setVideoViewTouch();
        SetTimerTaskShowHide();
    }


    @Override
    protected void onResume() {
        // The URL is rebuilt and reloaded on every resume, so the stream restarts when the
        // activity comes back to the foreground.
        url = "http://";
        url += _deviceIp;
        url += ":8080/stream?topic=/calibration/image_result";
        mVideoView.loadUrl(url);
        stopFlag = false;

        //init websocket
        URI uri= URI.create("ws://"+_deviceIp+":9090");
        // A fresh client is made on each resume because onPause closes and nulls the previous one;
        // incoming messages are only logged.
        client = new JWebSocketClient(uri){
            @Override
            public void onMessage(String message) {
                Log.e("JWebSClientService",message);
            }
        };

        // connectBlocking waits for the handshake, so it runs off the UI thread. The thread keeps
        // its own reference so it can tell afterwards whether onPause or a later resume replaced
        // the field. Only the current open client sends mode-enter, and a superseded one is
        // closed.
        final JWebSocketClient socket = client;
        new Thread("sendThread") {
            public void run() {
                try {
                    socket.connectBlocking();
                    if (socket == client && socket.isOpen())
                    {
                        socket.send(JSONutils.modeEnter(service));
                    }
                    else if (socket != client)
                    {
                        socket.close();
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
        // Mode-exit has to go out before disconnectAllSocket, which closes the client and sets the
        // field to null.
        if (client != null && client.isOpen())
        {
            client.send(JSONutils.modeExit(service));
        }
        disconnectAllSocket();

        // The timer keeps running while paused; this flag makes each tick return at once until the
        // next onResume clears it.
        stopFlag = true;

        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {

        // The stream page is replaced with empty content before the WebView is destroyed. The
        // timer is then cancelled and pending handler messages removed, so no queued tick reaches
        // the callback after teardown.
        mVideoView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
        mVideoView.clearCache(true);
        mVideoView.destroy();
        mVideoView = null;
        timerShow.cancel();
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    public void setVideoViewTouch(){
        // Both listeners show the title bar and reset cntTitle, which restarts the hide countdown.
        // Returning true consumes each event, so the views' own touch handling, such as WebView
        // scrolling or zooming, does not run.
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

    //去连接
    private void disconnectAllSocket(){
        // The finally block clears the field even when close throws, so later null checks treat
        // the session as gone.
        try {
            if (client != null)
            {
                client.close();
            }//client.close() 执行的时候，调用了onClose方法
        } catch (Exception e) {
            e.printStackTrace();
        }finally {
            client = null;
        }
    }

    /**
     * Volatile because sendThread reads this field to compare it with its captured client, while
     * the UI thread replaces or clears it.
     */
    volatile JWebSocketClient client;

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.contact_button:
                ContactDialog.createDialog(getFragmentManager());
                break;
            case R.id.left_button:
                finish();
                break;
            case R.id.video_take_photo:
                if (DisplayUtils.getBitmap(mVideoView)) {
                    Toast.makeText(getBaseContext(), getString(R.string.video_take_photo_text) + MainActivity.photofile_path,
                            Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(getBaseContext(), R.string.save_photo_fail, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.first_step_btn:
                // Asks the device to start calibration; when the socket is missing or not yet
                // open, the tap does nothing.
                if (client != null && client.isOpen()){
                    client.send(JSONutils.send("call_service","calibration/start"));
                }
                break;
            case R.id.hide_view:
                titleLayout.setVisibility(View.GONE);
                break;
            default:
                break;
        }
    }

    /**
     * Enable scheduling to control whether the view is hidden
     */
    private void SetTimerTaskShowHide(){
        // Runs on the Timer's own thread every 50 ms with no initial delay. View changes are
        // passed to mHandler as messages rather than made here.
        timerShow.schedule(new TimerTask() {
            @Override
            public void run() {
                if (stopFlag)
                {
                    return;
                }
                //Establish whether to hide the title bar
                if (titleLayout.getVisibility() == View.VISIBLE) {
                    cntTitle ++;

                    // cntTitle counts ticks while the title is visible. After 501 ticks, about 25
                    // seconds without a touch, the title bar is hidden.
                    if (cntTitle > 500)
                    {

                        Message m = new Message();
                        m.what = MSG_HIDE_VIDEO_TITLE;
                        mHandler.sendMessage(m);

                        cntTitle = 0;
                    }
                } else {
                    cntTitle = 0;
                }

                Message m = new Message();
                m.what = MSG_SEND_TASK;
                mHandler.sendMessage(m);

                timerCnt++;
                // Every 6th tick, about every 300 ms, posts MSG_HALF_SECOND, which drives the
                // heartbeat count.
                if (timerCnt >= 6){
                    Message ms = new Message();
                    ms.what = MSG_HALF_SECOND;
                    mHandler.sendMessage(ms);
                    timerCnt = 0;
                }

            }
        },0,50);
    }

    //message callback
    class MsgCallBack implements Handler.Callback{

        @Override
        public boolean handleMessage(Message msg) {
            // Runs on the thread that created mHandler in onCreate, the UI thread, so view changes
            // here are allowed.
            switch (msg.what){
                case MSG_SEND_TASK:
                    m_TaskFlag = !m_TaskFlag;
                    break;
                case MSG_HALF_SECOND:
                    // The heartbeat goes out on every 7th MSG_HALF_SECOND, about every 7 x 300 ms
                    // = 2.1 s, while the client is open. The counter resets even when nothing is
                    // sent.
                    Heartbeat++;
                    if (Heartbeat > 6)
                    {
                        if (client != null && client.isOpen())
                        {
                            client.send(JSONutils.sendHeartBeat(service));
                        }
                        Heartbeat = 0;
                    }
                    break;
                case MSG_HIDE_VIDEO_TITLE:
                    titleLayout.setVisibility(View.GONE);
                    break;
                // Success keeps the current selectMode as the fallback; failure restores
                // selectMode from that fallback.
                case MSG_PLAYTYPE_SUCCESS:
                    selectModeBck = selectMode;
                    break;
                case MSG_PLAYTYPE_FAIL:
                    selectMode = selectModeBck;
                    break;
                default:
                    break;
            }
            return true;
        }
    }
}
