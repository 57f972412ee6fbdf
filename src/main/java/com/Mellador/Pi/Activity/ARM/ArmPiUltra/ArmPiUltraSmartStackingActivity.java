/*
 * Shows the device's tag-stackup image stream in a WebView and switches the stacking service on
 * and off over a websocket to port 9090. onResume reloads the stream, forces the switch off and
 * connects a new client on a background thread, which sends mode-enter once open. onPause sends
 * mode-exit, closes and nulls the client, and sets stopFlag. The switch sends enable_stackup true
 * or false. A 50 ms Timer posts messages to mHandler that hide the idle title bar and send a
 * heartbeat. A button leaves for the position activity, passing the same device extras.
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

public class ArmPiUltraSmartStackingActivity extends Activity implements View.OnClickListener {

    private WebView mVideoView;
    private RelativeLayout titleLayout;
    private TextView titleText;

    private SwitchButton switchButton;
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
    /**
     * Tick counter for the MSG_HIDE_HANDSHAKE message the timer posts about every 5 s.
     */
    private int timerURL = 0;
    /**
     * Set by onResume just before it unchecks the switch, so the listener can ignore that one
     * unchecked event instead of sending enable false.
     */
    private boolean resumeSetCheck = false;
    private String service = "tag_stackup";
    private int camWidth = 480;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_armpiultra_garbage);
        mHandler = new Handler(new MsgCallBack());

        Intent intent = getIntent();
        _deviceIp = intent.getStringExtra("deviceip");
        _deviceId = intent.getStringExtra("deviceid");

        // Camera width for the zoom calculation: 480 for ids containing "usb_cam", otherwise 400.
        if (!_deviceId.contains("usb_cam")) {
            camWidth = 400;
        }

        titleLayout = findViewById(R.id.titleView);
        mVideoView =  findViewById(R.id.video);
        int videoWidth = MainActivity.screenWidth;
        int videoHigh = MainActivity.screenHigh;
        // Takes the smaller of two percentages. For example, a 2400x1080 screen with camWidth 400
        // gives 1080*100/400 = 270 and 2400*700/5760 ≈ 291.7, so the initial scale is 270.
        double videoScale = videoHigh * 100.0 / camWidth;
        double videoScaleX = videoWidth * 100.0 * 7.0 / 5760.0;
        videoScale = Math.min(videoScale, videoScaleX);
        mVideoView.setInitialScale((int) videoScale);

        titleText =  findViewById(R.id.title_text);
        titleText.setText(R.string.color_palletizing);

        videoLayout =  findViewById(R.id.video_layout);

        switchButton =  findViewById(R.id.switch_button);
        switchButton.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SwitchButton view, boolean isChecked) {
                // Checking sends enable true, with a toast, only when the socket is open. The flag
                // is cleared either way, so a leftover resume flag cannot swallow a later real
                // uncheck.
                if (isChecked) {
                    if (client != null && client.isOpen()) {
                        client.send(JSONutils.send_data("call_service",  "tag_stackup/enable_stackup",  "true"));
                        Toast.makeText(getBaseContext(), R.string.start, Toast.LENGTH_SHORT).show();
                    }
                    resumeSetCheck = false;
                }
                else {
                    // skip the uncheck triggered by onResume
                    if (resumeSetCheck){
                        resumeSetCheck = false;
                        return;
                    }
                    if (client != null && client.isOpen()) {
                        client.send(JSONutils.send_data("call_service",  "tag_stackup/enable_stackup", "false"));
                        Toast.makeText(getBaseContext(), R.string.stop, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
        setVideoViewTouch();
        SetTimerTaskShowHide();
    }


    @Override
    protected void onResume() {
        url = "http://";
        url += _deviceIp;
        url += ":8080/stream?topic=/tag_stackup/image_result";
        mVideoView.loadUrl(url);
        stopFlag = false;

        //init websocket
        URI uri= URI.create("ws://"+_deviceIp+":9090");
        // The flag must be set before setChecked so the listener sees it. If the switch was
        // already off and no event follows, the flag stays set until the next checked event clears
        // it.
        resumeSetCheck = true;
        switchButton.setChecked(false);
        // A new client is built on each resume because onPause closed and nulled the old one;
        // incoming messages are only logged.
        client = new JWebSocketClient(uri){
            @Override
            public void onMessage(String message) {
                Log.e("JWebSClientService",message);
            }
        };

        // connectBlocking waits for the handshake, so it runs off the UI thread. Mode-enter is
        // sent only if the connection opened and the field still holds this client, meaning no
        // pause has replaced or cleared it.
        final JWebSocketClient connectClient = client;
        new Thread("sendThread") {
            public void run() {
                try {
                    connectClient.connectBlocking();
                    if (connectClient.isOpen() && connectClient == client)
                    {
                        connectClient.send(JSONutils.modeEnter(service));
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
        // Mode-exit must be sent before disconnectAllSocket nulls the field.
        if (client != null && client.isOpen())
        {
            client.send(JSONutils.modeExit(service));
        }

        disconnectAllSocket();

        // The timer keeps ticking; this makes each tick return early until the next onResume.
        stopFlag = true;

        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {

        // The page is blanked before the WebView is destroyed. Cancelling the timer and clearing
        // the handler queue stops ticks from reaching the callback after teardown.
        mVideoView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
        mVideoView.clearCache(true);
        mVideoView.destroy();
        mVideoView = null;
        timerShow.cancel();
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    public void setVideoViewTouch(){
        // Both listeners reveal the title bar and restart its hide countdown. Returning true
        // consumes the event, so the views' own touch handling does not run.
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
        // The finally block nulls the field even if close throws, so later null checks skip
        // sending.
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
     * Written on the UI thread and read by sendThread after connecting.
     */
    JWebSocketClient client;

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
            case R.id.goto_position_btn:
                // Unchecking first lets the listener send enable false when the switch was on and
                // the socket open. Mode-exit is then sent, and the position activity starts with
                // the same ip and id. This activity's onPause then closes the socket, and onResume
                // reconnects when the user returns.
                switchButton.setChecked(false);
                if (client != null && client.isOpen()){
                    client.send(JSONutils.modeExit(service));
                }

                Intent intent = new Intent();
                intent.putExtra("deviceip", _deviceIp);
                intent.putExtra("deviceid", _deviceId);
                intent.setClass(getBaseContext(), ArmPiUltraPositionActivity.class);
                startActivity(intent);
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
        // Fires every 50 ms on the Timer thread from the moment it is scheduled; UI work goes
        // through mHandler.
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

                    // After 501 visible ticks, about 25 seconds without a touch, a message hides
                    // the title bar and the count restarts.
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
                // Every 6th tick, about every 300 ms, posts MSG_HALF_SECOND for the heartbeat
                // count.
                if (timerCnt >= 6){
                    Message ms = new Message();
                    ms.what = MSG_HALF_SECOND;
                    mHandler.sendMessage(ms);
                    timerCnt = 0;
                }

                timerURL++;
                // Every 101st tick, about every 5 s, posts MSG_HIDE_HANDSHAKE and resets the
                // counter.
                if (timerURL > 100){

                    Message msg = new Message();
                    msg.what = MSG_HIDE_HANDSHAKE;
                    mHandler.sendMessage(msg);

                    timerURL = 0;
                }
            }
        },0,50);
    }

    //message callback
    class MsgCallBack implements Handler.Callback{

        @Override
        public boolean handleMessage(Message msg) {
            // Handles timer messages on the UI thread that created mHandler, so hiding the title
            // bar here is allowed.
            switch (msg.what){
                case MSG_HIDE_VIDEO_TITLE:
                    titleLayout.setVisibility(View.GONE);
                    break;
                case MSG_SEND_TASK:
                    m_TaskFlag = !m_TaskFlag;
                    break;
                case MSG_HALF_SECOND:
                    Heartbeat++;
                    // Sends the heartbeat on every 7th MSG_HALF_SECOND, about every 2.1 s, when
                    // the client is open. The count resets either way.
                    if (Heartbeat > 6)
                    {
                        if (client != null && client.isOpen())
                        {
                            client.send(JSONutils.sendHeartBeat(service));
                        }
                        Heartbeat = 0;
                    }
                    break;
                // Success keeps selectMode as the fallback; failure restores selectMode from it.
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
