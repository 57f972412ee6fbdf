/*
 * Shows the robot's processed camera stream in a WebView and starts and stops a remote palletizing
 * service over a websocket. onResume loads the stream from port 8080 and opens a fresh socket to
 * port 9090 on a background thread, sending an enter call once it is open. onPause sends an exit
 * call and closes that socket. A switch sends set_running true or false. A 50 ms Timer posts
 * messages to a Handler on the main thread, which hides the title bar after a spell with no touch
 * and sends a heartbeat every few seconds; stopFlag and the shared client decide whether any of
 * this does work.
 */
package com.Mellador.Pi.Activity.ARM.ArmPiUltra;

import android.app.Activity;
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

public class ArmPiUltraColorPalletizingActivity extends Activity implements View.OnClickListener {
    public final static int MSG_HIDE_VIDEO_TITLE = 1;
    public final static int MSG_HIDE_HANDSHAKE = 2;
    public final static int MSG_SEND_TASK = 3;
    public final static int MSG_HIDE_ATTITUDE = 4;
    public final static int MSG_HALF_SECOND = 5;
    public final static int MSG_DISTANCE_UPDATA = 6;
    public final static int MSG_PLAYTYPE_SUCCESS = 7;
    public final static int MSG_PLAYTYPE_FAIL = 8;

    /**
     * Robot host, used for both the stream URL and the websocket URI.
     */
    private String _deviceIp="";

    private TextView titleText, startFuncTv;
    private Handler mHandler;
    /**
     * Counts 50 ms ticks from 0 up to 6, so one MSG_HALF_SECOND goes out every 300 ms.
     */
    private int timerCnt = 0;
    /**
     * Counts MSG_HALF_SECOND messages; the heartbeat is sent on the seventh.
     */
    private int Heartbeat = 0;
    private int selectMode = 0;
    private int selectModeBck = 0;
    private Bitmap bmp;
    private FileOutputStream photofile;
    private boolean m_TaskFlag;
    private SwitchButton switchButton;
    JWebSocketClient client;
    private WebView mVideoView;
    private LinearLayout videoLayout;
    private RelativeLayout titleLayout;
    /**
     * Ticks the title bar has been visible since the last touch; past 500 it is hidden.
     */
    private int cntTitle = 0;
    Timer timerShow = new Timer();
    /**
     * Set true in onPause and false in onResume; while true the timer keeps firing but each tick
     * returns at once.
     */
    private boolean stopFlag = false;
    private String url;
    private int timerURL = 0;
    /**
     * When true, the next unchecked callback is ignored, so resetting the switch on resume sends
     * no stop call.
     */
    private boolean resumeSetCheck = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tonipy_switch_button_share);
        mHandler = new Handler(new MsgCallBack());
        _deviceIp = getIntent().getStringExtra("deviceip");

        titleLayout = (RelativeLayout) this.findViewById(R.id.titleView);
        mVideoView = (WebView) this.findViewById(R.id.video);

        // Scale percent that fits a 480-pixel-high frame; for example, a 1080 high by 2340 wide
        // screen gives Rat_h 225 and Rat_w 2340*700/5760 = 284.375, so the initial scale is 225.
        double Rat_h = ((double) MainActivity.screenHigh) * 100.0 / 480.0;
        double Rat_w = ((double) MainActivity.screenWidth) * 100.0 * 7.0 / 5760.0;
        int min_rat = (int) (Math.min(Rat_h, Rat_w));
        mVideoView.setInitialScale(min_rat);

        startFuncTv =findViewById(R.id.start_func);
        startFuncTv.setText(R.string.start);

        titleText = findViewById(R.id.title_text);
        titleText.setText(R.string.color_palletizing);
        videoLayout = (LinearLayout) this.findViewById(R.id.video_layout);

        switchButton =  findViewById(R.id.switch_button);
        switchButton.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SwitchButton view, boolean isChecked) {
                // Commands go out only over an open socket, but the flag is cleared either way, so
                // a user check still ends the resume skip.
                if (isChecked) {
                    if (client != null && client.isOpen()) {
                        client.send(JSONutils.send_data("call_service", "palletizing/set_running", "true"));
                        Toast.makeText(getBaseContext(), R.string.start, Toast.LENGTH_SHORT).show();
                    }
                    resumeSetCheck = false;
                } else {
                    if (resumeSetCheck) {
                        resumeSetCheck = false;
                        return;
                    }
                    if (client != null && client.isOpen()) {
                        client.send(JSONutils.send_data("call_service", "palletizing/set_running", "false"));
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
        url += ":8080/stream?topic=/palletizing/image_result";
        mVideoView.loadUrl(url);
        stopFlag = false;
        URI uri = URI.create("ws://" + _deviceIp + ":9090");
        resumeSetCheck = true;
        // Runs before the new client exists, so the callback this may raise sees the client that
        // onPause set to null and sends nothing.
        switchButton.setChecked(false);
        client = new JWebSocketClient(uri) {
            @Override
            public void onMessage(String message) {
                Log.e("JWebSClientService", message);
            }
        };

        // Captured so the thread works on this socket even if the client field is later replaced
        // or set to null.
        final JWebSocketClient wsClient = client;
        new Thread("sendThread") {
            @Override
            public void run() {
                try {
                    wsClient.connectBlocking();
                    // The identity test keeps enter from being sent if onPause already dropped
                    // this socket while it was connecting.
                    if (wsClient.isOpen() && wsClient == client) {
                        wsClient.send(JSONutils.send("call_service", "palletizing/enter"));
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
        if (client != null && client.isOpen()) {
            // Exit goes out before the socket is closed; after back or the left button this is a
            // second exit call.
            client.send(JSONutils.send("call_service", "palletizing/exit"));
        }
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
        // Loads an empty page and clears the cache before destroying the WebView, which ends the
        // stream connection.
        mVideoView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
        mVideoView.clearCache(true);
        mVideoView.destroy();
        mVideoView = null;
        // The timer is cancelled only here, so it keeps running, idle, through every pause.
        timerShow.cancel();
        // Drops queued messages so none reach views after the activity is gone.
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    public void setVideoViewTouch() {
        videoLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                titleLayout.setVisibility(View.VISIBLE);
                // Any touch on the video shows the title again and restarts its hide countdown.
                cntTitle = 0;
                return true;
            }
        });
    }

    private void disconnectAllSocket() {
        try {
            if (client != null) {
                client.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            // Set to null even when close throws, so every later null check treats the socket as
            // gone.
            client = null;
        }
    }

    @Override
    public void onBackPressed() {
        if (client != null && client.isOpen()) {
            client.send(JSONutils.send("call_service", "palletizing/exit"));
        }
        finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.left_button:
                if (client != null && client.isOpen()) {
                    client.send(JSONutils.send("call_service", "palletizing/exit"));
                }
                finish();
                break;
            case R.id.contact_button:
                ContactDialog.createDialog(getFragmentManager());
                break;
            case R.id.video_take_photo:
                // getBitmap reports whether the frame was saved; on success the toast shows
                // MainActivity.photofile_path.
                if (DisplayUtils.getBitmap(mVideoView)) {
                    Toast.makeText(getBaseContext(), getString(R.string.video_take_photo_text) + MainActivity.photofile_path, Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(getBaseContext(), R.string.save_photo_fail, Toast.LENGTH_LONG).show();
                }
                break;
            default:
                break;
        }
    }

    private void SetTimerTaskShowHide() {
        // The task runs on the Timer's own thread, every 50 ms with no first delay; view changes
        // go through mHandler to the main thread.
        timerShow.schedule(new TimerTask() {
            @Override
            public void run() {
                if (stopFlag) {
                    return;
                }
                if (titleLayout.getVisibility() == View.VISIBLE) {
                    cntTitle++;
                    // With the title visible, the 501st tick, about 25 seconds, posts the hide
                    // message.
                    if (cntTitle > 500) {
                        Message message = new Message();
                        message.what = MSG_HIDE_VIDEO_TITLE;
                        mHandler.sendMessage(message);
                        cntTitle = 0;
                    }
                } else {
                    cntTitle = 0;
                }

                Message message = new Message();
                message.what = MSG_SEND_TASK;
                mHandler.sendMessage(message);
                timerCnt++;
                if (timerCnt >= 6) {
                    message = new Message();
                    message.what = MSG_HALF_SECOND;
                    mHandler.sendMessage(message);
                    timerCnt = 0;
                }

                timerURL++;
                // Posted on every 101st tick.
                if (timerURL > 100) {
                    message = new Message();
                    message.what = MSG_HIDE_HANDSHAKE;
                    mHandler.sendMessage(message);
                    timerURL = 0;
                }
            }
        }, 0, 50);
    }

    /**
     * Runs on the main thread because mHandler was built there in onCreate.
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
                case MSG_HALF_SECOND:
                    // Heartbeat reaches 7 on every seventh 300 ms pulse, so one heartbeat goes out
                    // about every 2.1 seconds, and only if the socket is open.
                    if (++Heartbeat > 6) {
                        if (client != null && client.isOpen()) {
                            client.send(JSONutils.Heartbeat_data("call_service", "palletizing/heartbeat", "true"));
                        }
                        Heartbeat = 0;
                    }
                    break;
                case MSG_PLAYTYPE_SUCCESS:
                    // SUCCESS saves selectMode as the backup; FAIL puts the backup back.
                    selectModeBck = selectMode;
                    break;
                case MSG_PLAYTYPE_FAIL:
                    selectMode = selectModeBck;
                    break;
            }
            // Returning true marks every message as handled, including kinds with no case.
            return true;
        }
    }
}
