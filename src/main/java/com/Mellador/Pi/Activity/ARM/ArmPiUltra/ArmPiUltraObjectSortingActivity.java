/*
 * Shows the device's object sorting video in a WebView and controls sorting over a websocket on
 * port 9090 with JSON "call_service" messages. Each onResume reloads the stream, resets the switch
 * and replaces the socket client, then connects it on a background thread and sends the mode-enter
 * message. onPause cancels the timer and sends mode-exit, and onDestroy closes the socket and
 * tears down the WebView. The colour and tag check boxes send set_target requests, and the switch
 * sends enable_sorting. A 50 ms Timer on its own thread posts messages to a main-thread Handler,
 * which hides the title bar after a stretch without touches and sends heartbeats.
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
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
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

/**
 * ROS robotic arm object sorting module
 * WebView loading link display screen + publish various sorting tasks to implement different color sorting
 */
public class ArmPiUltraObjectSortingActivity extends Activity implements View.OnClickListener {

    private RelativeLayout titleLayout;               //top area view
    private LinearLayout videoLayout;

    /**
     * Video area
     */
    private WebView mVideoView;               //video area
    private String url;                     //video stream address
    private Bitmap bmp;
    private FileOutputStream photofile;     //photo file stream

    /**
     * Switch control object
     */
    private SwitchButton switchButton;

    private CheckBox redCheck;
    private CheckBox greenCheck;
    private CheckBox blueCheck;

    private CheckBox tag1;
    private CheckBox tag2;
    private CheckBox tag3;


    /**
     * Flipped on every MSG_SEND_TASK, that is, once per 50 ms tick.
     */
    private boolean m_TaskFlag;


    private String _deviceIp = "";
    private String _deviceId = "";
    /**
     * Ticks since the last MSG_HALF_SECOND post. Only the timer thread touches it.
     */
    private int timerCnt = 0;
    /**
     * Counts MSG_HALF_SECOND messages. A heartbeat goes out once it passes 6.
     */
    private int Heartbeat = 0;
    private int selectMode = 0;
    /**
     * Holds the last confirmed mode. MSG_PLAYTYPE_SUCCESS updates it, and MSG_PLAYTYPE_FAIL rolls
     * selectMode back to it.
     */
    private int selectModeBck = 0;

    /**
     * Ticks the title bar has stayed visible. The timer thread and the touch listeners both read
     * and reset it, so each access locks on the activity.
     */
    private int cntTitle = 0;
    /**
     * A cancelled Timer cannot schedule new tasks, so onResume builds a fresh one after onPause
     * has cancelled this one.
     */
    Timer timerShow = new Timer();

    //socket client
    JWebSocketClient client;
    /**
     * Set in onPause so that a timer task already running returns early. onResume reads it to know
     * the timer must be rebuilt.
     */
    private boolean stopFlag = false;

    private int timerURL = 0;

    /**
     * Set just before onResume unchecks the switch, so the listener treats that uncheck as a reset
     * and sends no disable request or toast.
     */
    private boolean resumeSetCheck = false;

    /**
     * ROS server service.
     * service=ros topic name.
     */
    private String service = "object_sorting";

    /**
     * Stream width used for the initial WebView scale: 480 for ids containing "usb_cam", 400
     * otherwise.
     */
    private int camWidth = 480;

    //Handler
    private Handler mHandler;
    public static final int MSG_HIDE_VIDEO_TITLE = 1;
    public static final int MSG_HIDE_HANDSHAKE = 2;
    public static final int MSG_SEND_TASK = 3;
    public static final int MSG_HIDE_ATTITUDE = 4;
    public static final int MSG_HALF_SECOND = 5;
    public static final int MSG_DISTANCE_UPDATA = 6;
    public static final int MSG_PLAYTYPE_SUCCESS = 7;
    public static final int MSG_PLAYTYPE_FAIL = 8;

    class MsgCallBack implements Handler.Callback {

        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_HIDE_VIDEO_TITLE:                  //top title area is hidden
                    titleLayout.setVisibility(View.GONE);
                    break;
                case MSG_SEND_TASK:
                    m_TaskFlag = !m_TaskFlag;
                    break;
                case MSG_HALF_SECOND:                       //heartbeat

                    Heartbeat += 1;
                    // Half-second messages arrive every 6 ticks of 50 ms, i.e. every 300 ms. A
                    // heartbeat goes out on the 7th, so about every 2.1 s while the socket is
                    // open.
                    if (Heartbeat > 6) {
                        if (client != null && client.isOpen()) {
                            client.send(JSONutils.sendHeartBeat(service));
                        }
                        Heartbeat = 0;
                    }
                    break;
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

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_armpi_ultra_object_sorting);

        // Handler(Callback) binds to the looper of the thread that calls onCreate, which is the
        // main thread.
        mHandler = new Handler(new ArmPiUltraObjectSortingActivity.MsgCallBack());

        //get IP address
        Intent it = getIntent();
        _deviceIp = it.getStringExtra("deviceip");
        _deviceId = it.getStringExtra("deviceid");
        if (!_deviceId.contains("usb_cam")) {
            camWidth = 400;
        }


        titleLayout = findViewById(R.id.titleView);

        //video view, scaled to the screen
        mVideoView = findViewById(R.id.video);
        // The initial scale is the smaller of two percentages. For example, a 1920 by 1080 screen
        // with camWidth 480 gives a = 225 and b ≈ 233.3, so the page starts at 225%.
        double a = 100.0 * MainActivity.screenHigh / camWidth;
        double b = 100.0 * 7 * MainActivity.screenWidth / 5760;
        double scale = Math.min(a, b);
        mVideoView.setInitialScale((int) scale);

        videoLayout = findViewById(R.id.video_layout);

        redCheck = findViewById(R.id.red_checkbox);
        // Each box reports its own name and state, so several targets can be chosen at once. The
        // request is dropped when the socket is not open.
        redCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean ischecked) {
                if (ischecked) {
                    sendChooseCmd("red", true);
                } else {
                    sendChooseCmd("red", false);
                }
            }
        });

        greenCheck = findViewById(R.id.green_checkbox);
        greenCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean ischecked) {
                if (ischecked) {
                    sendChooseCmd("green", true);
                } else {
                    sendChooseCmd("green", false);
                }
            }
        });

        blueCheck = findViewById(R.id.blue_checkbox);
        blueCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean ischecked) {
                if (ischecked) {
                    sendChooseCmd("blue", true);
                } else {
                    sendChooseCmd("blue", false);
                }
            }
        });

        tag1 = findViewById(R.id.checkbox4);
        tag1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean ischecked) {
                if (ischecked) {
                    sendChooseCmd("tag1", true);
                } else {
                    sendChooseCmd("tag1", false);
                }
            }
        });

        tag2 = findViewById(R.id.checkbox5);
        tag2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean ischecked) {
                if (ischecked) {
                    sendChooseCmd("tag2", true);
                } else {
                    sendChooseCmd("tag2", false);
                }
            }
        });

        tag3 = findViewById(R.id.checkbox6);
        tag3.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean ischecked) {
                if (ischecked) {
                    sendChooseCmd("tag3", true);
                } else {
                    sendChooseCmd("tag3", false);
                }
            }
        });

        //switch to enable or disable sorting
        switchButton = findViewById(R.id.switch_button);


        switchButton.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SwitchButton view, boolean isChecked) {
                // Checking sends enable_sorting true and clears resumeSetCheck, so the next
                // uncheck by the user sends false and shows the stop toast.
                if (isChecked) {
                    //send extra data to ros which satisfy the protocol.
                    if (client != null && client.isOpen()) {
                        client.send(JSONutils.send_data("call_service", "object_sorting/enable_sorting", "true"));
                    }

                    resumeSetCheck = false;
                } else if (!isChecked) {
                    // The programmatic uncheck from onResume lands here and only consumes the
                    // flag.
                    if (resumeSetCheck) {
                        resumeSetCheck = false;
                    } else {
                        if (client != null && client.isOpen()) {
                            client.send(JSONutils.send_data("call_service", "object_sorting/enable_sorting", "false"));
                            Toast.makeText(ArmPiUltraObjectSortingActivity.this, R.string.stop_sorting, Toast.LENGTH_SHORT).show();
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
        // Rebuilt on every resume from the IP extra. Port 8080 serves the stream of the
        // /object_sorting/image_result topic.
        url = "http://";
        url += _deviceIp;
        url += ":8080/stream?topic=/object_sorting/image_result";

        mVideoView.loadUrl(url);

        // On the first resume the timer from onCreate is still running, so only a resume after
        // onPause schedules a new one.
        if (stopFlag) {
            timerShow = new Timer();
            SetTimerTaskShowHide();
        }
        stopFlag = false;

        //Initialize websocket
        URI uri = URI.create("ws://" + _deviceIp + ":9090");

        // Must be set before setChecked so that the listener sees it.
        resumeSetCheck = true;
        switchButton.setChecked(false);
        // Closes any client from an earlier resume before a new one replaces it.
        disconnectAllSocket();
        client = new JWebSocketClient(uri) {
            @Override
            public void onMessage(String message) {
                //log the incoming message
                Log.e("JWebSClientService", message);
            }
        };
        // connectBlocking waits for the connection, so it runs off the UI thread. Mode-enter is
        // sent only if the connection opened, and failures are just printed.
        Thread thread = new Thread("sendThread") {
            @Override
            public void run() {
                try {
                    //connect to the socket server
                    client.connectBlocking();
                    //enter the sorting mode
                    if (client != null && client.isOpen()) {
                        client.send(JSONutils.modeEnter(service));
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
        // Cancelling stops further ticks, and stopFlag below stops a tick that is already running.
        // The socket stays open until the next onResume or onDestroy.
        timerShow.cancel();
        if (client != null && client.isOpen()) {
            client.send(JSONutils.modeExit(service));
        }
        stopFlag = true;
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        disconnectAllSocket();
        // Loads an empty page before the cache is cleared and the view destroyed.
        mVideoView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
        mVideoView.clearCache(true);
        mVideoView.destroy();
        mVideoView = null;
        // Drops pending messages so none act on the views after destroy.
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.left_button:
                finish();
                break;
            case R.id.contact_button:
                ContactDialog.createDialog(getFragmentManager());
                break;
            case R.id.video_take_photo:
                // getBitmap reports success as a boolean. The success toast appends
                // MainActivity.photofile_path.
                if (DisplayUtils.getBitmap(mVideoView)) {
                    Toast.makeText(getBaseContext(), getString(R.string.video_take_photo_text) + MainActivity.photofile_path, Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(getBaseContext(), R.string.save_photo_fail, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.hide_view:
                titleLayout.setVisibility(View.GONE);
        }
    }

    public void setVideoViewTouch() {
        // Returning true consumes the touch, so the WebView's own touch handling does not run.
        // Each touch shows the bar and restarts its hide countdown.
        videoLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                titleLayout.setVisibility(View.VISIBLE);
                synchronized (ArmPiUltraObjectSortingActivity.this) { cntTitle = 0; }
                return true;
            }
        });

        mVideoView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                titleLayout.setVisibility(View.VISIBLE);
                synchronized (ArmPiUltraObjectSortingActivity.this) { cntTitle = 0; }
                return true;
            }
        });

    }

    /**
     * Builds
     * {"op":"call_service","service":"/object_sorting/set_target","args":{"data_str":target,"data_bool":flag}}
     * and sends it only if the socket is open. JSON errors are swallowed.
     */
    private void sendChooseCmd(String target, boolean flag) {
        try {
            JSONObject object = new JSONObject();

            object.put("op", "call_service");
            object.put("service", "/object_sorting/set_target");
            JSONObject target_data = new JSONObject();
            target_data.put("data_str", target);
            target_data.put("data_bool", flag);

            object.put("args", target_data);
            Log.i("hiwonder3", object.toString());
            if (client != null && client.isOpen()) {
                client.send(object.toString());
            }
        } catch (Exception e) {

        }

    }

    /**
     * client is nulled in finally even if close throws, so later isOpen guards skip sends until
     * onResume creates a new client.
     */
    private void disconnectAllSocket() {

        try {
            if (client != null) {
                client.close();        //disconnect
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            client = null;
        }
    }

    /**
     * Schedules a task on timerShow with no delay and a 50 ms period. It counts ticks and posts
     * Handler messages; timerCnt and timerURL are only touched from this task.
     */
    private void SetTimerTaskShowHide() {
        timerShow.schedule(new TimerTask() {
            public void run() {
                if (stopFlag) {
                    return;
                }
                synchronized (ArmPiUltraObjectSortingActivity.this) {
                if (titleLayout.getVisibility() == View.VISIBLE) {
                    cntTitle++;

                    // 501 ticks of 50 ms, about 25 s without a touch, pass before the bar is
                    // hidden.
                    if (cntTitle > 500) {
                        Message msg = new Message();
                        msg.what = MSG_HIDE_VIDEO_TITLE;
                        mHandler.sendMessage(msg);
                        cntTitle = 0;
                    }
                } else {
                    cntTitle = 0;
                }
                }

                Message msg3 = new Message();
                msg3.what = MSG_SEND_TASK;

                mHandler.sendMessage(msg3);
                timerCnt++;


                if (timerCnt >= 6) {
                    Message msg = new Message();
                    msg.what = MSG_HALF_SECOND;
                    mHandler.sendMessage(msg);
                    timerCnt = 0;
                }


                timerURL += 1;
                // Resets after passing 100, so a message is posted every 101 ticks, about every 5
                // s.
                if (timerURL > 100) {
                    Message msg1 = new Message();
                    msg1.what = MSG_HIDE_HANDSHAKE;
                    mHandler.sendMessage(msg1);
                    timerURL = 0;
                }
            }
        }, 0, 50);

    }


}
