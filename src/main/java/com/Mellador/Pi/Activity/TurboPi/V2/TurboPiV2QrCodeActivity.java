/*
 * Shows a live image stream from the device at the given IP in a WebView and drives the device's
 * QR-code mode over a WebSocket on port 9090. onResume loads the stream, opens the socket on a
 * background thread and sends a mode-enter message; onPause sends mode-exit and closes the socket.
 * The tracking switch sends start or stop "running" messages. A 50 ms Timer thread counts ticks
 * and posts messages to a main-thread Handler, which hides the title bar after about 25 s and
 * sends a heartbeat every 2 s while the socket is open.
 */
package com.Mellador.Pi.Activity.TurboPi.V2;

import android.app.Activity;
import android.graphics.Bitmap;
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
import android.widget.TextView;
import android.widget.Toast;

import com.Mellador.Pi.GuidanceAtivity;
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

public class TurboPiV2QrCodeActivity extends Activity implements View.OnClickListener{
    public static  final int MSG_HIDE_VIDEO_TITLE   = 0x01;
    public static  final int MSG_HIDE_HANDSHAKE      = 0x02;
    public static  final int MSG_SEND_TASK             = 0x03;
    public static  final int MSG_HIDE_ATTITUDE        = 0x04;
    public static  final int MSG_HALF_SECOND          = 0x05;
    public static  final int MSG_DISTANCE_UPDATA      = 0x06;
    public static  final int MSG_PLAYTYPE_SUCCESS      =0x07;
    public static  final int MSG_PLAYTYPE_FAIL           =0x08;

    /**
     * Built in onCreate on the main thread, so its messages are handled there; this lets the Timer
     * thread trigger view changes and socket sends.
     */
    private Handler              mHandler;
    private WebView              mVideoView;
    private String               _deviceIp="";
    private RelativeLayout       titleLayout;
    /**
     * Counts half-second messages; a heartbeat is sent on the fourth, so one goes out every 2 s.
     */
    private int                  Heartbeat=0;
    private LinearLayout         videoLayout;
    /**
     * Counts 50 ms timer ticks; it wraps at 10, giving one MSG_HALF_SECOND every 500 ms.
     */
    private int                  timerCnt=0;
    /**
     * Counts 50 ms ticks while the title bar is visible; touches reset it to 0 so the bar stays up
     * while the user interacts.
     */
    private int                  cntTitle=0;
    Timer                        timerShow=new Timer();
    private ImageView            qrImg;
    private TextView             qrCodeTv;
    private LinearLayout         llQrSelect;
    private SwitchButton         switchButton;
    private String               url;
    /**
     * Set in onPause and cleared in onResume; while true the timer task returns at once, so
     * neither the title countdown nor heartbeats advance.
     */
    private boolean              stopFlag=false;
    private FileOutputStream     photofile;
    private  Bitmap              bmp;


    /**
     * Set just before onResume unchecks the switch, so the listener ignores that programmatic
     * uncheck instead of sending a stop message; any check also clears it.
     */
    private boolean resumeSetCheck=false;
    JWebSocketClient client;

    /**
     * Service name passed to every JSONutils message, so enter, exit, running and heartbeat all
     * target the same mode.
     */
    String service="qrcode";
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_turbopi_qrcode);
        Log.e("VideoActivity", "onCreate");
        mHandler =new Handler(new MsgCallBack());
        _deviceIp = getIntent().getStringExtra("deviceip");
        titleLayout = (RelativeLayout) findViewById(R.id.titleView);
        mVideoView = (WebView) findViewById(R.id.video);
        // The initial scale is the smaller of two ratios; for example, a height of 1080 gives 225
        // and a width of 2340 gives 2340*700/5760 = 284.375, so 225 is used.
        double scale1 = (GuidanceAtivity.screenHigh * 100.0) / 480.0;
        double scale2 = (GuidanceAtivity.screenWidth * 100.0) * 7.0 / 5760.0;
        int scale3 = (int) Math.min(scale1, scale2);
        mVideoView.setInitialScale(scale3);
        mVideoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                titleLayout.setVisibility(View.VISIBLE);
                cntTitle=0;
            }
        });

        mVideoView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                titleLayout.setVisibility(View.VISIBLE);
                cntTitle=0;
                return true;
            }
        });

        qrCodeTv=findViewById(R.id.qr_code_tv);
        qrImg=findViewById(R.id.qr_img);
        llQrSelect=findViewById(R.id.ll_color);

        // Image Transmission Control
        videoLayout = (LinearLayout) findViewById(R.id.video_layout);
        switchButton=findViewById(R.id.switch_button);
        switchButton.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SwitchButton view, boolean isChecked) {
                // Checking the switch sends running=true only if the socket is already open;
                // otherwise nothing is sent, but the switch still shows as on.
                if(isChecked) {
                    if (null != client) {
                        if (client.isOpen()) {
                            client.send(JSONutils.sendRunning(service,true));
                            Toast.makeText(getBaseContext(), R.string.start_tracking, Toast.LENGTH_SHORT).show();
                        }
                    }
                    resumeSetCheck=false;
                }
                else{
                    // Consumes the one uncheck caused by onResume, so returning to the screen does
                    // not send a stop message.
                    if(resumeSetCheck){
                        resumeSetCheck=false;
                        return;
                    }
                    if (null != client) {
                        if (client.isOpen()) {
                            client.send(JSONutils.sendRunning(service,false));
                            Toast.makeText(getBaseContext(), R.string.stop, Toast.LENGTH_SHORT).show();
                        }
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
        url += ":";
        url += "8080";
        url += "/stream?topic=/qrcode/image_result";
        mVideoView.loadUrl(url);
        stopFlag=false;

        URI uri = URI.create("ws://"+_deviceIp+":9090");
        // Must be set before setChecked(false) so the listener sees it during that call.
        resumeSetCheck=true;
        switchButton.setChecked(false);
        // A new client is created on each resume, because onPause closes the previous one and sets
        // it to null.
        client = new JWebSocketClient(uri) {
            @Override
            public void onMessage(String message) {
                Log.e("JWebSClientService", message);
            }
        };
        // The local copy lets the thread tell whether the field has since been replaced or nulled
        // by onPause.
        final JWebSocketClient connectClient = client;
        Thread thread=new Thread("sendThread") {
            @Override
            public void run() {
                try {
                    // connectBlocking waits for the handshake, so it runs off the main thread;
                    // failures are only printed.
                    connectClient.connectBlocking();
                    // Mode-enter is sent only if this connection is still the current client, so a
                    // connection that finishes after onPause does not re-enter the mode.
                    if (connectClient.isOpen() && connectClient == client) {
                        connectClient.send(JSONutils.modeEnter(service));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        thread.start();
        super.onResume();
    }

    @Override
    protected void onPause() {
        // Mode-exit is sent before the socket is closed, and only if it is open; a socket that
        // never connected gets no exit message.
        if (null != client) {
            if (client.isOpen()) {
                client.send(JSONutils.modeExit(service));
            }
        }
        disconnectAllSocket();
        stopFlag=true;
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Loading empty content before destroy stops the stream request; the view field is then
        // nulled, so later uses of mVideoView would fail.
        mVideoView.loadDataWithBaseURL(null,"","text/html","utf-8",null);
        mVideoView.clearCache(true);
        mVideoView.destroy();
        mVideoView = null;

        // Cancelling the timer ends its thread, and removing queued messages stops any pending
        // hide or heartbeat from reaching destroyed views.
        timerShow.cancel();
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }


    private void disconnectAllSocket(){
        try {
            if (null != client) {
                client.close();
            }
        }
        catch(Exception e){
            e.printStackTrace();
        }finally {
            // Runs even if close throws, so the client field is always null afterward and the next
            // onResume starts fresh.
            client=null;
        }
    }


    class MsgCallBack implements Handler.Callback{

        @Override
        public boolean handleMessage(Message msg) {
            switch(msg.what) {
                case MSG_HIDE_VIDEO_TITLE: {
                    titleLayout.setVisibility(View.GONE);
                    break;
                }

                case MSG_HALF_SECOND:{
                    Heartbeat++;
                    // Four half-second messages are 2 s between heartbeats; the counter resets
                    // whether or not a send happened.
                    if(Heartbeat>=4) {
                        if (null != client) {
                            if (client.isOpen()) {
                                client.send(JSONutils.sendHeartBeat(service));
                            }
                        }
                        Heartbeat=0;
                    }
                    break;
                }
                default:
                    break;
            }
            return true;
        }
    }
    public void setVideoViewTouch() {
        // Touching the video area shows the title bar and restarts its 25 s hide countdown;
        // returning true consumes the touch.
        videoLayout.setOnTouchListener(new View.OnTouchListener() {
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
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.hide_view:
                titleLayout.setVisibility(View.GONE);
                break;
            case R.id.left_button:
                finish();
                break;
            case R.id.contact_button:
                ContactDialog.createDialog(getFragmentManager());
                break;
            case R.id.qr_1:
                // Each QR button works only while tracking is on: it hides the stream and shows
                // the chosen code image with its background and label; otherwise it only shows a
                // hint toast.
                if(switchButton.isChecked()) {
                    qrImg.setVisibility(View.VISIBLE);
                    mVideoView.setVisibility(View.GONE);
                    qrImg.setImageResource(R.drawable.qr_1);
                    llQrSelect.setBackground(getDrawable(R.drawable.fpv_color_shape_1));
                    qrCodeTv.setText(R.string.forward_2);
                }else{
                    Toast.makeText(getBaseContext(), R.string.enable_qr_tip, Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.qr_2:
                if(switchButton.isChecked()) {
                    qrImg.setVisibility(View.VISIBLE);
                    mVideoView.setVisibility(View.GONE);
                    qrImg.setImageResource(R.drawable.qr_2);
                    llQrSelect.setBackground(getDrawable(R.drawable.fpv_color_shape_2));
                    qrCodeTv.setText(R.string.backward_2);
                }else{
                    Toast.makeText(getBaseContext(), R.string.enable_qr_tip, Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.qr_3:
                if(switchButton.isChecked()) {
                    qrImg.setVisibility(View.VISIBLE);
                    mVideoView.setVisibility(View.GONE);
                    qrImg.setImageResource(R.drawable.qr_3);
                    llQrSelect.setBackground(getDrawable(R.drawable.fpv_color_shape_3));
                    qrCodeTv.setText(R.string.left_2);
                }else{
                    Toast.makeText(getBaseContext(), R.string.enable_qr_tip, Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.qr_4:
                if(switchButton.isChecked()) {
                    qrImg.setVisibility(View.VISIBLE);
                    mVideoView.setVisibility(View.GONE);
                    qrImg.setImageResource(R.drawable.qr_4);
                    llQrSelect.setBackground(getDrawable(R.drawable.fpv_color_shape_4));
                    qrCodeTv.setText(R.string.right_2);
                }else{
                    Toast.makeText(getBaseContext(), R.string.enable_qr_tip, Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.video_take_photo:
                // DisplayUtils.getBitmap captures the WebView and reports success as a boolean;
                // the success toast appends MainActivity.photofile_path.
                boolean re = DisplayUtils.getBitmap(mVideoView);
                if(!re){
                    Toast.makeText(getBaseContext(), R.string.save_fail, Toast.LENGTH_LONG).show();
                }
                else {
                    Toast.makeText(getBaseContext(), getString(R.string.video_take_photo_text) + MainActivity.photofile_path, Toast.LENGTH_LONG).show();
                }

                break;
        }
    }

    private void SetTimerTaskShowHide(){
        // Runs on the Timer's own thread every 50 ms, starting at once, and posts messages so that
        // view changes and sends happen on the main thread.
        timerShow.schedule(new TimerTask() {
            @Override
            public void run() {
                if(stopFlag)
                    return;
                if(titleLayout.getVisibility() ==View.VISIBLE) {
                    cntTitle++;
                    // The hide fires on the 501st visible tick, about 25 s at 50 ms per tick, and
                    // the counter then restarts.
                    if (cntTitle > 500) {
                        Message msg = new Message();
                        msg.what = MSG_HIDE_VIDEO_TITLE;
                        mHandler.sendMessage(msg);
                        cntTitle = 0;
                    }
                }
                else {
                    cntTitle=0;
                }

                timerCnt++;
                // Ten ticks of 50 ms make the 500 ms period that the handler counts toward
                // heartbeats.
                if(timerCnt>=10) {
                    Message msg = new Message();
                    msg.what = MSG_HALF_SECOND;
                    mHandler.sendMessage(msg);
                    timerCnt=0;
                }
            }
        }, 0, 50);
    }
}
