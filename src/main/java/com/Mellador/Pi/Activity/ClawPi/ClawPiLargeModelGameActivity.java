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
import com.Mellador.Pi.widget.ContactDialog;
import com.Mellador.Pi.widget.NormalInstructionDialog;
import com.suke.widget.SwitchButton;

import java.net.URI;
import java.util.Timer;
import java.util.TimerTask;

public class ClawPiLargeModelGameActivity extends Activity {
    /**
     * Message codes posted by the timer to mHandler; MsgCallBack acts on MSG_HIDE_VIDEO_TITLE and
     * MSG_SEND_TASK, and the other codes reach its default branch.
     */
    public static final int MSG_HIDE_VIDEO_TITLE = 1;
    public static final int MSG_HIDE_HANDSHAKE = 2;
    public static final int MSG_SEND_TASK = 3;
    public static final int MSG_HIDE_ATTITUDE = 4;
    public static final int MSG_HALF_SECOND = 5;

    /**
     * Current socket, replaced on every onResume and set to null by disconnectAllSocket; the
     * connect thread compares against it to tell whether its own socket is still the current one.
     */
    JWebSocketClient client;
    private SwitchButton switchButton;
    private LinearLayout videoLayout;
    private RelativeLayout titleLayout;//视频显示上面的title
    private TextView titleTv;
    private WebView mVideoView;
    private Handler mHandler;
    private String _deviceIp = "";
    private String url;
    private String service;
    private String httpUrl;
    private int loadfuncCode;
    /**
     * Tick counters for the 50 ms timer: timerCnt wraps at 6, timerURL wraps after 101 ticks, and
     * cntTitle counts how long the title bar has stayed visible.
     */
    private int timerCnt = 0;
    private int timerURL = 0;
    private int cntTitle = 0;
    Timer timerShow = new Timer();
    /**
     * Set in onPause and cleared in onResume; while set, the timer task returns at once without
     * counting or posting.
     */
    private boolean stopFlag = false;

    private boolean m_TaskFlag;

    private int Heartbeat = 0;
    private int titleName, titlesSwitch;
    private int tip_string;
    // Set while onResume resets the switch, so that the reset does not send a stop command
    private boolean resumeSetCheck = false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_claw_pi_large_model_game);
        Log.e("VideoActivity", "onCreate");
        mHandler = new Handler(new MsgCallBack());

        titleLayout = (RelativeLayout) findViewById(R.id.titleView);
        titleTv = (TextView) findViewById(R.id.title_text);
        titleTv.setText(R.string.weather_inquiry);
        titleLayout.setVisibility(View.GONE);
        mVideoView = (WebView) findViewById(R.id.video);
        // The initial WebView zoom is the smaller of two percentages. Example: screenHigh 1080
        // gives 1080*100/480 = 225, and screenWidth 2340 gives 2340*700/5760 ≈ 284.4, so the page
        // starts at 225 percent.
        double w_scale = GuidanceAtivity.screenHigh * 100.0 / 480.0;
        double h_scale = GuidanceAtivity.screenWidth * 100.0 * 7.0 / 5760.0;
        double mWebScale = Math.min(w_scale, h_scale);
        mVideoView.setInitialScale((int) mWebScale);

        videoLayout = (LinearLayout) findViewById(R.id.video_layout);
        switchButton = (SwitchButton) findViewById(R.id.switch_button);
        switchButton.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SwitchButton view, boolean isChecked) {

                // Turning on asks the device to run the service; with no open socket the change is
                // only visual and nothing is queued.
                if (isChecked) {
                    if (client != null && client.isOpen()) {
                        client.send(JSONutils.sendRunning(service, true));
                    }
                    // Clearing the flag on a real check means a flag left set by onResume cannot
                    // later swallow a stop the user asks for.
                    resumeSetCheck = false;

                } else {
                    // Skips exactly one unchecked event, the one caused by the reset in onResume,
                    // so returning to the screen does not send a running-false command.
                    if(resumeSetCheck){
                        resumeSetCheck = false;
                        return;
                    }
                    if (client != null && client.isOpen()) {
                        client.send(JSONutils.sendRunning(service, false));
                    }
                }
            }
        });

        // setData fills service, httpUrl and the texts that onResume, the switch and the tip
        // button rely on.
        setData();
        setVideoViewTouch();
        SetTimerTaskShowHide();
    }

    private void setData() {
        Intent intent = this.getIntent();
        // A missing index extra falls back to 0, the llm_chat mode; values outside 0 to 5 reach
        // the default branch and leave every mode field unset.
        loadfuncCode = intent.getIntExtra("index", 0);
        _deviceIp = intent.getStringExtra("deviceip");
        switch (loadfuncCode) {
            case 0:
                service = "llm_chat";
                titleName = R.string.clawpi_large_title1;
                titlesSwitch = R.string.start;
                httpUrl = "/image_raw";
                tip_string = R.string.clawpi_large_model_tip1;
                break;
            case 1:
                service = "llm_control_move";
                titleName = R.string.clawpi_large_title2;
                titlesSwitch = R.string.start;
                httpUrl = "/image_raw";
                tip_string = R.string.clawpi_large_model_tip2;
                break;
            case 2:
                service = "llm_visual_patrol";
                titleName = R.string.clawpi_large_title3;
                titlesSwitch = R.string.start;
                // The patrol and tracking modes stream their own result topics rather than
                // /image_raw.
                httpUrl = "/line_following/image_result";
                tip_string = R.string.clawpi_large_model_tip3;
                break;
            case 3:
                service = "vllm_track";
                titleName = R.string.clawpi_large_title4;
                titlesSwitch = R.string.start;
                httpUrl = "/vllm_track/image_result";
                tip_string = R.string.clawpi_large_model_tip4;
                break;
            case 4:
                service = "vllm_with_camera";
                titleName = R.string.clawpi_large_title5;
                titlesSwitch = R.string.start;
                httpUrl = "/image_raw";
                tip_string = R.string.clawpi_large_model_tip5;
                break;
            case 5:
                service = "llm_weather";
                titleName = R.string.clawpi_large_title6;
                titlesSwitch = R.string.start;
                httpUrl = "/image_raw";
                tip_string = R.string.clawpi_large_model_tip6;
                break;
            default:
                break;
        }
        titleTv.setText(titleName);
    }


    @Override
    protected void onResume() {

        url = "http://";
        url += _deviceIp;
        url += ":8080/stream?topic=" + httpUrl;
        mVideoView.loadUrl(url);
        // Clearing stopFlag lets the timer count again after onPause halted it.
        stopFlag = false;

        super.onResume();

        URI uri = URI.create("ws://" + _deviceIp + ":9090");
        // The flag is raised before setChecked so that the listener, if the reset fires it, drops
        // the stop command.
        resumeSetCheck = true;

        switchButton.setChecked(false);
        // A new client is made on each resume; incoming messages are only logged.
        client = new JWebSocketClient(uri) {
            @Override
            public void onMessage(String message) {
                Log.e("JWebSClientService", message);
            }
        };
        final JWebSocketClient sendClient = client;
        new Thread("sendThread")
        {
            @Override
            public void run()
            {
                try {
                    // connectBlocking waits on this thread until the handshake ends, keeping the
                    // network wait off the main thread.
                    sendClient.connectBlocking();
                    // If onPause ran meanwhile, client is null or a newer socket, so a stale
                    // connection sends no mode-enter.
                    if(sendClient.isOpen() && sendClient == client) {
                        sendClient.send(JSONutils.modeEnter(service));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }.start();
    }

    @Override
    protected void onPause() {
        // Mode exit is sent before closing, and only when the socket is open; a socket that is
        // still connecting gets no exit message.
        if (client != null && client.isOpen()) {
            client.send(JSONutils.modeExit(service));
        }
        disconnectAllSocket();
        stopFlag = true;
        super.onPause();
    }

    private void disconnectAllSocket() {
        try {
            if (client != null) {
                client.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }finally {
            // client is nulled even when close throws, so later isOpen checks see no socket.
            client = null;
        }
    }

    @Override
    protected void onStop() {
        // onStop finishes the activity, so leaving the screen ends it and a later visit starts a
        // new instance through onCreate.
        MainActivity.needScan = false;
        finish();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // The WebView is blanked and its cache cleared before destroy, replacing the stream page;
        // the field is then null, so nothing may touch mVideoView afterwards.
        mVideoView.loadDataWithBaseURL(null, "", "text/html", "utf-8",null);
        mVideoView.clearCache(true);
        mVideoView.destroy();
        mVideoView = null;
        timerShow.cancel();

        // Removing all queued messages stops a hide or tick message posted before the timer was
        // cancelled from reaching the destroyed views.
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    public void setVideoViewTouch() {
        videoLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                Log.d("niubility", "点点点");
                // Any touch on the video area shows the title bar and restarts its hide countdown.
                titleLayout.setVisibility(View.VISIBLE);
                cntTitle = 0;
                return true;
            }
        });

        mVideoView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                titleLayout.setVisibility(View.VISIBLE);
                cntTitle = 0;
                return true ;//默认为false，设置true使下层不影响该view事件
            }
        });
    }

    /**
     * Handles clicks for the back, contact, photo, hide and tip buttons; other ids fall through
     * with no action.
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.left_button:
                finish();
                break;
            case R.id.contact_button:
                ContactDialog.createDialog(getFragmentManager());
                break;
            case R.id.video_take_photo:
                // getBitmap reports success as a boolean; the success toast appends
                // MainActivity.photofile_path to show where the image went.
                if (DisplayUtils.getBitmap(mVideoView)) {
                    Toast.makeText(getBaseContext(), getString(R.string.video_take_photo_text) + MainActivity.photofile_path, Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(getBaseContext(), R.string.save_photo_fail, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.hide_view:
                titleLayout.setVisibility(View.GONE);
                break;
            case R.id.tip_btn:
                NormalInstructionDialog.createDialog(getFragmentManager(), getString(tip_string));
                break;
        }
    }

    class MsgCallBack implements Handler.Callback {

        @Override
        public boolean handleMessage(Message message) {
            switch (message.what) {
                case MSG_HIDE_VIDEO_TITLE:
                    titleLayout.setVisibility(View.GONE);
                    break;
                case MSG_SEND_TASK:
                    // Flipped on every 50 ms tick.
                    m_TaskFlag = !m_TaskFlag;
                    break;

                default:
                    break;
            }
            return true;
        }
    }

    private void SetTimerTaskShowHide() {
        timerShow.schedule(new TimerTask() {

            @Override
            public void run() {
                // Runs on the Timer's own thread, so view changes go through mHandler; only the
                // visibility read happens here.
                if (stopFlag) {
                    return;
                }
                if (titleLayout.getVisibility() == View.VISIBLE) {
                    cntTitle++;
                    // The bar hides on the 501st visible tick, about 25 seconds after the last
                    // touch reset cntTitle.
                    if (cntTitle > 500) {
                        Message msg = new Message();
                        msg.what = MSG_HIDE_VIDEO_TITLE;
                        mHandler.sendMessage(msg);
                        cntTitle = 0;
                    }
                } else {
                    // Resetting while hidden means a newly shown bar gets the full countdown.
                    cntTitle = 0;
                }


                Message msg = new Message();
                msg.what = MSG_SEND_TASK;
                mHandler.sendMessage(msg);

                timerCnt++;
                // Every sixth tick, that is every 300 ms, posts MSG_HALF_SECOND.
                if (timerCnt >= 6) {
                    msg = new Message();
                    msg.what = MSG_HALF_SECOND;
                    mHandler.sendMessage(msg);
                    timerCnt = 0;
                }

                timerURL++;
                // timerURL passes 100 after 101 ticks, about 5 seconds, and then posts
                // MSG_HIDE_HANDSHAKE.
                if (timerURL > 100) {
                    msg = new Message();
                    msg.what = MSG_HIDE_HANDSHAKE;
                    mHandler.sendMessage(msg);
                    timerURL = 0;
                }
            }

        }, 0, 50);//首次延迟0，周期50ms
    }
}
