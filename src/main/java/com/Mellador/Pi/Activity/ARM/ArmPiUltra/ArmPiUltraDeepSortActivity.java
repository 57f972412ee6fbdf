/*
 * Shows a shape-recognition camera stream in a WebView and runs that remote service over a
 * websocket. The stream comes from port 8080 and commands go to port 9090. onResume loads the
 * stream, restarts the timer if onPause cancelled it, and opens a new socket whose background
 * thread sends modeEnter once it is open. onPause cancels the timer, sends modeExit and closes the
 * socket. One switch starts or stops the service and a second picks the RGB or depth image. The 50
 * ms timer posts messages to a main-thread Handler that hides the title bar and sends heartbeats,
 * and the socket, stopFlag and resumeSetCheck are shared by the lifecycle methods, listeners,
 * timer and handler.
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

import org.json.JSONObject;

public class ArmPiUltraDeepSortActivity extends Activity implements View.OnClickListener {
    public final static int MSG_HIDE_VIDEO_TITLE = 1;
    public final static int MSG_HIDE_HANDSHAKE = 2;
    public final static int MSG_SEND_TASK = 3;
    public final static int MSG_HIDE_ATTITUDE = 4;
    public final static int MSG_HALF_SECOND = 5;
    public final static int MSG_DISTANCE_UPDATA = 6;
    public final static int MSG_PLAYTYPE_SUCCESS = 7;
    public final static int MSG_PLAYTYPE_FAIL = 8;

    private String _deviceIp = "";
    /**
     * Read in onCreate only to choose the camera frame height.
     */
    private String _deviceId = "";

    private TextView titleText;
    private Handler mHandler;
    private int timerCnt = 0;
    private int Heartbeat = 0;
    private int selectMode = 0;
    private int selectModeBck = 0;
    private Bitmap bmp;
    private FileOutputStream photofile;
    private boolean m_TaskFlag;
    /**
     * switchButton starts and stops the service; deepSwitchButton picks the image source.
     */
    private SwitchButton switchButton, deepSwitchButton;
    JWebSocketClient client;
    private WebView mVideoView;
    private LinearLayout videoLayout;
    private RelativeLayout titleLayout;
    private int cntTitle = 0;
    /**
     * Replaced in onResume after a pause, because onPause cancels it.
     */
    Timer timerShow = new Timer();
    private boolean stopFlag = false;
    private String url;
    private int timerURL = 0;
    /**
     * Shared by both switches, so whichever raises an unchecked callback first uses up the skip.
     */
    private boolean resumeSetCheck = false;
    /**
     * Service name passed to every JSONutils helper here, so all commands go to one remote
     * service.
     */
    private String service = "shape_recognition";
    /**
     * Frame height used in the scale: 480 for a device id that contains usb_cam, otherwise 400.
     */
    private int camWidth = 480;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_armpiutra_deep_sort);
        mHandler = new Handler(new ArmPiUltraDeepSortActivity.MsgCallBack());
        Intent intent = getIntent();
        _deviceIp = intent.getStringExtra("deviceip");
        _deviceId = intent.getStringExtra("deviceid");

        // The deviceid extra must be present, because contains is called on it without a null
        // check.
        if (!_deviceId.contains("usb_cam")) {
            camWidth = 400;
        }

        titleLayout = (RelativeLayout) this.findViewById(R.id.titleView);
        mVideoView = (WebView) this.findViewById(R.id.video);

        // For example, a 1080 high by 2340 wide screen with camWidth 400 gives Rat_h 270 and Rat_w
        // 284.375, so the initial scale is 270.
        double Rat_h = ((double) MainActivity.screenHigh) * 100.0 / camWidth;
        double Rat_w = ((double) MainActivity.screenWidth) * 100.0 * 7.0 / 5760.0;
        int min_rat = (int) (Math.min(Rat_h, Rat_w));
        mVideoView.setInitialScale(min_rat);

        titleText = findViewById(R.id.title_text);
        titleText.setText(R.string.deep_sort);
        videoLayout = (LinearLayout) this.findViewById(R.id.video_layout);

        switchButton = (SwitchButton) this.findViewById(R.id.switch_button);
        switchButton.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SwitchButton view, boolean isChecked) {
                // Commands go out only over an open socket; a check always clears the resume skip.
                if (isChecked) {
                    if (client != null && client.isOpen()) {
                        client.send(JSONutils.sendRunning(service, true));
                        Toast.makeText(getBaseContext(), R.string.start_sorting, Toast.LENGTH_SHORT).show();
                    }
                    resumeSetCheck = false;
                } else {
                    if (resumeSetCheck) {
                        resumeSetCheck = false;
                        return;
                    }
                    if (client != null && client.isOpen()) {
                        client.send(JSONutils.sendRunning(service, false));
                        Toast.makeText(getBaseContext(), R.string.stop_sorting, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        deepSwitchButton = (SwitchButton) this.findViewById(R.id.switch_button2);
        deepSwitchButton.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SwitchButton view, boolean isChecked) {
                // Checked asks for depth, setRgb(false), and unchecked asks for RGB, setRgb(true).
                if (isChecked) {
                    if (client != null && client.isOpen()) {
                        setRgb(false);
                    }
                    resumeSetCheck = false;
                } else {
                    if (resumeSetCheck) {
                        resumeSetCheck = false;
                        return;
                    }
                    if (client != null && client.isOpen()) {
                        setRgb(true);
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
        url += ":8080/stream?topic=/shape_recognition/image_result";
        mVideoView.loadUrl(url);
        // stopFlag is true only after onPause, which cancelled the timer, so a new one is started.
        if (stopFlag) {
            timerShow = new Timer();
            SetTimerTaskShowHide();
        }
        stopFlag = false;
        URI uri = URI.create("ws://" + _deviceIp + ":9090");
        // True only if the switch was on, so only then is the unchecked callback from the next
        // line skipped; no stop is sent, and the client was already set to null by onPause.
        resumeSetCheck = switchButton.isChecked();
        switchButton.setChecked(false);
        client = new JWebSocketClient(uri) {
            @Override
            public void onMessage(String message) {
                Log.e("JWebSClientService", message);
            }
        };

        new Thread("sendThread") {
            @Override
            public void run() {
                try {
                    // Reads the client field, not a captured copy, so enter goes to whatever
                    // socket is current when the connect returns, and only if it is open.
                    client.connectBlocking();
                    if (client != null && client.isOpen()) {
                        client.send(JSONutils.modeEnter(service));
                        Thread.sleep(100);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();

        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // The timer is not cancelled here, because onPause has already cancelled it.
        mVideoView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
        mVideoView.clearCache(true);
        mVideoView.destroy();
        mVideoView = null;
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    public void setVideoViewTouch() {
        videoLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                titleLayout.setVisibility(View.VISIBLE);
                cntTitle = 0;
                return true;
            }
        });
    }

    /**
     * Set to null even when close throws, so later checks treat the socket as gone.
     */
    private void disconnectAllSocket() {
        try {
            if (client != null) {
                client.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            client = null;
        }
    }

    /**
     * Sends one call_service request to /shape_recognition/rgb_or_depth with args.data set to rgb,
     * only over an open socket; if an exception is thrown, nothing is sent.
     */
    private void setRgb(boolean rgb){
        try {
            final JSONObject request = new JSONObject();

            request.put("op", "call_service");
            request.put("service", "/shape_recognition/rgb_or_depth");
            final JSONObject args = new JSONObject();
            args.put("data", rgb);
            request.put("args", args);
            Log.i("hiwonder3",request.toString());

            if (client != null && client.isOpen()) {
                client.send(request.toString());
            }
        } catch(Exception e) {

        }
    }

    @Override
    protected void onPause() {
        // A cancelled Timer takes no new tasks, so onResume builds a new one.
        timerShow.cancel();
        if (client != null && client.isOpen()) {
            // modeExit goes out before the socket closes; after that, stopFlag tells onResume to
            // build a new timer.
            client.send(JSONutils.modeExit(service));
        }
        disconnectAllSocket();
        stopFlag = true;
        super.onPause();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.left_button:
                // No exit is sent here, because onPause sends modeExit as the activity finishes.
                finish();
                break;
            case R.id.contact_button:
                ContactDialog.createDialog(getFragmentManager());
                break;
            case R.id.hide_view:
                // Hides the title at once instead of waiting for the timer; a touch on the video
                // shows it again.
                titleLayout.setVisibility(View.GONE);
                break;
            case R.id.video_take_photo:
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
        // Runs on the Timer thread every 50 ms; UI work goes through mHandler.
        timerShow.schedule(new TimerTask() {
            @Override
            public void run() {
                if (stopFlag) {
                    return;
                }
                if (titleLayout.getVisibility() == View.VISIBLE) {
                    cntTitle++;
                    // The 501st visible tick, about 25 seconds after the last touch, posts the
                    // hide message.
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
                // One MSG_HALF_SECOND every 6 ticks, that is every 300 ms.
                if (timerCnt >= 6) {
                    message = new Message();
                    message.what = MSG_HALF_SECOND;
                    mHandler.sendMessage(message);
                    timerCnt = 0;
                }

                timerURL++;
                if (timerURL > 100) {
                    message = new Message();
                    message.what = MSG_HIDE_HANDSHAKE;
                    mHandler.sendMessage(message);
                    timerURL = 0;
                }
            }
        }, 0, 50);
    }

    class MsgCallBack implements Handler.Callback {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_SEND_TASK:
                    m_TaskFlag = !m_TaskFlag;
                    break;
                case MSG_HALF_SECOND:
                    // Sends on every seventh 300 ms pulse, about every 2.1 seconds, over an open
                    // socket only.
                    if (++Heartbeat > 6) {
                        if (client != null && client.isOpen()) {
                            client.send(JSONutils.sendHeartBeat(service));
                        }
                        Heartbeat = 0;
                    }
                    break;
                case MSG_PLAYTYPE_SUCCESS:
                    // SUCCESS keeps selectMode as the backup; FAIL restores it.
                    selectModeBck = selectMode;
                    break;
                case MSG_PLAYTYPE_FAIL:
                    selectMode = selectModeBck;
                    break;
                case MSG_HIDE_VIDEO_TITLE:
                    titleLayout.setVisibility(View.GONE);
                    break;
            }
            return true;
        }
    }
}
