/*
 * Runs the ClawPi large-model screen: shows the device camera stream from port 8080 in a WebView
 * and talks JSON over a websocket on port 9090 using messages built by JSONutils. Each resume
 * opens a fresh socket on a background thread, enters the "llm_control" mode and asks for an
 * API-key check. The reply stores the network state and keys in Parameters. The switch starts or
 * stops running only after netAndKeyCheck passes; otherwise a key dialog or toast appears and the
 * switch is turned back off. Pausing sends a mode exit and closes the socket, and a 50 ms timer
 * hides the title bar after a period with no touches.
 */
package com.Mellador.Pi.Activity.ClawPi;

import android.app.Activity;
import android.content.Intent;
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

import com.Mellador.Pi.GuidanceAtivity;
import com.Mellador.Pi.MainActivity;
import com.Mellador.Pi.R;
import com.Mellador.Pi.connect.JWebSocketClient;
import com.Mellador.Pi.utils.DisplayUtils;
import com.Mellador.Pi.utils.JSONutils;
import com.Mellador.Pi.utils.Parameters;
import com.Mellador.Pi.utils.Toast_xiaomi;
import com.Mellador.Pi.widget.ApiKeySetDialog;
import com.Mellador.Pi.widget.ApiKeySetDialogROS;
import com.Mellador.Pi.widget.ContactDialog;
import com.Mellador.Pi.widget.NormalInstructionDialog;
import com.suke.widget.SwitchButton;

import java.net.URI;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class ClawPiLargeModelActivity extends Activity {
    /**
     * Message codes posted to mHandler, mostly from the timer thread; MsgCallBack turns them into
     * UI changes on the main thread.
     */
    public static final int MSG_HIDE_VIDEO_TITLE = 1;
    public static final int MSG_HIDE_HANDSHAKE = 2;
    public static final int MSG_SEND_TASK = 3;
    public static final int MSG_HIDE_ATTITUDE = 4;
    public static final int MSG_HALF_SECOND = 5;
    public static final int MSG_CHECK = 6;

    private WebView mVideoView;
    private LinearLayout videoLayout;
    private TextView titleTv;
    private int titleName;
    private RelativeLayout titleLayout;
    private SwitchButton switchButton;
    private Handler mHandler;

    private String _deviceIp = "";

    /**
     * Flipped on every timer tick through MSG_SEND_TASK.
     */
    private boolean m_TaskFlag;
    private int timerCnt = 0;

    /**
     * Replaced on each resume and set to null on pause; read both on the UI thread and by
     * sendThread.
     */
    JWebSocketClient client;
    private int tip_string;

    private int titlesSwitch;
    private int timerURL = 0;

    private int loadfuncCode;
    private String httpUrl;
    private String url;
    /**
     * Counts 50 ms timer ticks while the title bar is visible; touches on the video reset it.
     */
    private int cntTitle = 0;


    /**
     * One timer runs for the activity's whole life and is cancelled only in onDestroy.
     */
    Timer timerShow = new Timer();

    private String service;
    private boolean stopFlag = false;
    private int Heartbeat = 0;
    /**
     * Set in onResume just before setChecked(false), so the resulting unchecked callback does not
     * send a stop command; it is cleared by that callback or by a successful start.
     */
    private boolean resumeSetCheck = false;

    /**
     * Service names; incoming replies are matched with contains against these.
     */
    private String kCheck_Api_Key = "lm_app/check_api_key";
    private String kGet_Api_Key = "lm_app/set_api_key";
    /**
     * Stays false until a check-key reply reports the network, so the switch cannot start running
     * before then.
     */
    private boolean netConnectFlag = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_claw_pi_large_model2);
        Log.e("VideoActivity","onCreate");

        mHandler = new Handler(new MsgCallBack());

        titleLayout = (RelativeLayout) findViewById(R.id.titleView);
        titleLayout.setVisibility(View.GONE);
        mVideoView = (WebView) findViewById(R.id.video);

        double size1 ;
        double size2;

        // Initial zoom as a percentage, the smaller of height/480 and width×7/5760; for example,
        // 1080×2400 gives size1 225 and size2 about 291.7, so 225 is used.
        size1 =  100 * GuidanceAtivity.screenHigh / 480.0;
        size2 = 7 * 100 * GuidanceAtivity.screenWidth / 5760.0;
        double size = Math.min(size1,size2);
        mVideoView.setInitialScale((int) size);

        videoLayout = (LinearLayout) findViewById(R.id.video_layout);

        switchButton = (SwitchButton) findViewById(R.id.switch_button);
        switchButton.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SwitchButton buttonView, boolean isChecked) {
                // Turning on sends a start only when the network and key checks pass; otherwise
                // MSG_CHECK turns the switch back off through the handler.
                if(isChecked){
                    if(netAndKeyCheck()){
                        if (client != null && client.isOpen()){
                            client.send(JSONutils.sendRunning(service,true));
                        }
                        resumeSetCheck = false;
                    }else {
                        Message message = new Message();
                        message.what = MSG_CHECK;
                        mHandler.sendMessage(message);
                    }
                }else {
                    // Skips the one unchecked callback caused by onResume so no stop command goes
                    // out on entry.
                    if(resumeSetCheck){
                        resumeSetCheck = false;
                        return;
                    }
                    if (client != null && client.isOpen()){
                        client.send(JSONutils.sendRunning(service,false));
                    }

                }

            }
        });

        // Must run before onResume, which builds the stream URL and mode messages from service and
        // httpUrl.
        setData();

        setVideoViewTouch();
        SetTimerTaskShowHide();
    }

    private void setData(){
        Intent intent = getIntent();
        // Fixed at 0, so the llm_control branch is always taken.
        loadfuncCode = 0;
        _deviceIp = intent.getStringExtra("deviceip");

        if(loadfuncCode == 0){
            service = "llm_control";
            httpUrl = "/image_raw";
            tip_string = R.string.clawpi_large_model_tip1;
        }
    }

    @Override
    protected void onResume() {
        url = "http://";
        url += _deviceIp;
        url += ":8080/stream?topic="+ httpUrl;
        mVideoView.loadUrl(url);
        stopFlag = false ;
        super.onResume();

        URI kURI = URI.create("ws://" + _deviceIp + ":9090");
        // Must be set before setChecked so the listener sees it.
        resumeSetCheck = true;
        switchButton.setChecked(false);
        final JWebSocketClient wsClient = new JWebSocketClient(kURI) {
            @Override
            public void onMessage(String message) {
                handleRecvMsg(message);
            }
        };
        client = wsClient;
        // connectBlocking would stall the UI thread, so it runs here. The client == wsClient test
        // stops a socket from sending after a pause or a newer resume has replaced or nulled
        // client.
        Thread sendThread = new Thread("sendThread") {
            @Override
            public void run() {
                try {
                    wsClient.connectBlocking();
                    if (client == wsClient && wsClient.isOpen()) {
                        wsClient.send(JSONutils.modeEnter(service));
                        wsClient.send(JSONutils.sendString(kCheck_Api_Key));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        sendThread.start();
    }

    /**
     * Expects service, result and values fields; if any is missing, the exception is caught and
     * printed. Toasts are posted with runOnUiThread.
     */
    private void handleRecvMsg(String msg){
        try {
            JSONObject jsonObject = new JSONObject(msg);
            String s = jsonObject.getString("service");
            Boolean result = jsonObject.getBoolean("result");
            JSONObject jsonValue = jsonObject.getJSONObject("values");
            // Stores the network flag and keys in the shared Parameters, which netAndKeyCheck and
            // sendTwoKeyCmd read later.
            if(s.contains(kCheck_Api_Key) && result){
                netConnectFlag = jsonValue.getBoolean("network");
                Parameters.llmKey = jsonValue.getString("llm_key");
                Parameters.vllmKey = jsonValue.getString("vllm_key");
                Parameters.language = jsonValue.getString("language");
            }else if(s.contains(kGet_Api_Key) && result){
                Boolean success = jsonValue.getBoolean("success");
                String message = jsonValue.getString("message");
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(success){
                            Toast.makeText(getBaseContext(),R.string.email_set_ok,Toast.LENGTH_SHORT).show();
                        }else {
                            Toast.makeText(getBaseContext(),message,Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onPause() {

        // Exit is sent before closing, and only while the socket is still open.
        if (client != null && client.isOpen()) {
            client.send(JSONutils.modeExit(service));
        }
        disconnectAllSocket();

        stopFlag = true;
        super.onPause();
    }

    private void disconnectAllSocket(){
        try {
            if (client != null) {
                client.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Nulling client in finally makes later isOpen checks and sendThread's identity check
            // fail even if close throws.
            client = null;
        }
    }

    @Override
    protected void onStop() {
        // Leaving the screen ends it, so coming back always goes through onCreate again.
        MainActivity.needScan = false;
        finish();
        super.onStop();
    }

    @Override
    protected void onDestroy() {

        // Loading a blank page first stops the stream before the WebView is destroyed.
        mVideoView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
        mVideoView.clearCache(true);
        mVideoView.destroy();
        mVideoView = null;
        timerShow.cancel();
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * A touch on either view shows the title bar and restarts its hide countdown; returning true
     * consumes the event.
     */
    public void setVideoViewTouch() {
        videoLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Log.d("niubility", "点点点");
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
     * Handles title hiding, task-flag toggling and switch reset; other codes are ignored, and
     * every message returns true.
     */
    class MsgCallBack implements Handler.Callback {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_HIDE_VIDEO_TITLE:

                    titleLayout.setVisibility(View.GONE);
                    break;

                case MSG_SEND_TASK:
                    m_TaskFlag = !m_TaskFlag;
                    break;
                case MSG_CHECK:
                    switchButton.setChecked(false);
                    break;
            }
            return true;
        }
    }

    /**
     * Back sends a mode exit before finishing; onPause then closes the socket.
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.left_button:
                if(client != null && client.isOpen()){
                    client.send(JSONutils.modeExit(service));
                }
                finish();
                break;
            case R.id.contact_button:
                ContactDialog.createDialog(getFragmentManager());
                break;
            case R.id.tip_btn:
                NormalInstructionDialog.createDialog(getFragmentManager(),getString(R.string.clawpi_large_model_tip));
                break;
            case R.id.hide_view:
                titleLayout.setVisibility(View.GONE);
                break;
            // getBitmap reports whether saving the WebView image succeeded.
            case R.id.video_take_photo:
                if(DisplayUtils.getBitmap(mVideoView))
                {
                    Toast.makeText(getBaseContext(), getString(R.string.video_take_photo_text) + MainActivity.photofile_path, Toast.LENGTH_LONG).show();
                }
                else
                {
                    Toast.makeText(getBaseContext(), R.string.save_photo_fail, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.larger_model_key:
                // Key dialog two thirds of the screen wide and 700 high; confirming sends the
                // entered keys.
                ApiKeySetDialogROS.createDialog(this, GuidanceAtivity.screenWidth * 2 / 3, 700, new ApiKeySetDialogROS.OnApiKeySetDialogClickListener() {
                    @Override
                    public void onApiKeySetDialogClick(boolean flag) {
                        if (flag) {
                            sendTwoKeyCmd();
                        }
                    }
                }).showDialog();
                break;

            default:
                break;
        }
    }

    /**
     * Returns false with a toast if the device reports no network, or opens the key dialog if
     * llmKey is empty. Only when both pass does it return true; vllmKey is not checked.
     */
    private boolean netAndKeyCheck(){
        if(!netConnectFlag){
            Toast_xiaomi.setToast(this,R.string.network_disconect_tip);
            return false;
        }else {
            if(Parameters.llmKey.length() == 0){
                ApiKeySetDialog.createDialog(this, GuidanceAtivity.screenWidth * 3 / 4, GuidanceAtivity.screenHigh * 1 / 2, new ApiKeySetDialog.OnApiKeySetDialogClickListener() {
                    @Override
                    public void onApiKeySetDialogClick(boolean flag) {
                        if (flag) {
                            sendTwoKeyCmd();
                        }
                    }
                }).showDialog();
                return false;
            }
        }
        return true;
    }

    private void  SetTimerTaskShowHide()
    {
        // Fixed-delay 50 ms ticks starting at once: the title bar hides after 501 visible ticks,
        // about 25 seconds; MSG_HALF_SECOND fires every 6 ticks and MSG_HIDE_HANDSHAKE every 101.
        timerShow.schedule(new TimerTask() {

            @Override
            public void run() {
                if (stopFlag) return;

                if(titleLayout.getVisibility() == View.VISIBLE)
                {
                    cntTitle ++;
                    if (cntTitle > 500)
                    {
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
                if (timerCnt >= 6)
                {
                    message = new Message();
                    message.what = MSG_HALF_SECOND;
                    mHandler.sendMessage(message);
                    timerCnt = 0;
                }
                timerURL++;
                if (timerURL > 100){
                    Message m = new Message();
                    m.what = MSG_HIDE_HANDSHAKE;
                    mHandler.sendMessage(m);
                    timerURL = 0;
                }
            }
        }, 0, 50);
    }
    /**
     * Sends the entered LLM key whenever the socket is open, and the VLLM key only when the
     * language from the last check reply is "English".
     */
    private void sendTwoKeyCmd(){
        if (client != null && client.isOpen()) {
            client.send(JSONutils.sendStringKey(kGet_Api_Key,"llm_key", Parameters.input_llmKey));
            if(Parameters.language.equals("English")){
                client.send(JSONutils.sendStringKey(kGet_Api_Key,"vllm_key", Parameters.input_vllmKey));
            }
        }
    }

}
