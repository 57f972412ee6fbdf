/*
 * Shows a device's camera stream in a WebView and controls a lidar behaviour on the device by
 * sending JSON text over a websocket on port 9090. onResume loads the stream, clears the three
 * mode switches and, on a background thread, connects a new client, enters the service mode, waits
 * half a second and pushes the parameters; onPause disconnects it. The switches act as a radio
 * group sending running mode 1, 2 or 3, or 0 when the last one is turned off. A Timer thread
 * ticking every 50 ms posts to mHandler, which hides the idle title bar and sends heartbeats on
 * the main thread.
 */
package com.Mellador.Pi.Activity.ClawPi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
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
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.Mellador.Pi.MainActivity;
import com.Mellador.Pi.R;
import com.Mellador.Pi.connect.JWebSocketClient;
import com.Mellador.Pi.utils.CalcTool;
import com.Mellador.Pi.utils.DisplayUtils;
import com.Mellador.Pi.utils.JSONutils;
import com.Mellador.Pi.utils.WebSocketUtils;
import com.Mellador.Pi.widget.ContactDialog;
import com.Mellador.Pi.widget.NormalInstructionDialog;
import com.google.gson.JsonArray;
import com.suke.widget.SwitchButton;

import java.io.FileOutputStream;
import java.math.BigDecimal;
import java.net.URI;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class ClawPiAvoidActivity extends Activity implements View.OnClickListener {
    /**
     * Built in onCreate on the UI thread, so it runs MsgCallBack on the main looper; the Timer
     * thread posts here instead of touching views directly.
     */
    private Handler mHandler;

    public static final int MSG_HIDE_VIDEO_TITLE = 1;
    public static final int MSG_HIDE_HANDSHAKE = 2;
    public static final int MSG_SEND_TASK = 3;
    public static final int MSG_HIDE_ATTITUDE = 4;
    public static final int MSG_HALF_SECOND = 5;
    public static final int MSG_DISTANCE_UPDATA = 6;
    public static final int MSG_PLAYTYPE_SUCCESS = 7;
    public static final int MSG_PLAYTYPE_FAIL = 8;
    /**
     * The start and stop codes are posted by the switch listeners, but MsgCallBack has no case for
     * them, so they are consumed without any effect.
     */
    public static final int MSG_START_AVOID = 9;
    public static final int MSG_STOP_AVOID = 10;
    public static final int MSG_START_FOLLOW = 11;
    public static final int MSG_STOP_FOLLOW = 12;

    private String _deviceIp = "";
    private String _deviceId = "";

    /**
     * Counts 50 ms timer ticks; reaching 10 posts MSG_HALF_SECOND and restarts the count.
     */
    private int timerCnt = 0;
    /**
     * Counts MSG_HALF_SECOND messages; reaching 4 sends one heartbeat, so heartbeats go out about
     * every two seconds.
     */
    private int Heartbeat = 0;
    private int selectMode = 0;
    /**
     * Last mode confirmed by MSG_PLAYTYPE_SUCCESS; MSG_PLAYTYPE_FAIL copies it back into
     * selectMode.
     */
    private int selectModeBck = 0;

    private RelativeLayout titleLayout;      //Title bar and return button control layout
    private TextView speedTv, distanceTv;
    private SeekBar speedSeekBar, distanceSeekBar;
    /**
     * Timer ticks during which the title bar has stayed visible; touches on the video reset it to
     * 0.
     */
    private int cntTitle = 0;
    private WebView mVideoView;
    private FileOutputStream photofile;
    private String url;
    Timer timerShow = new Timer();
    private boolean stopFlag = false;   //Pauses the timed task while the activity is paused
    /**
     * Set in onResume just before the three switches are forced off, so that an unchecked callback
     * caused by that reset returns without sending mode 0; the first such callback, or any checked
     * callback, clears it.
     */
    private boolean resumeSetCheck = false; // switch button setChecked flag

    private Bitmap bmp;                  // Photo bitmap definition
    private LinearLayout videoLayout;   //Layout control for video playback

    /**
     * Only toggled by MSG_SEND_TASK.
     */
    private boolean m_TaskFlag;
    private SharedPreferences sp;

    /**
     * Service name handed to every JSONutils request (enter, exit, running mode, heartbeat).
     */
    private String service = "lidar_app";
    /**
     * Replaced with a new instance on every onResume; it is null until the first onResume, which
     * is why each send checks for null and isOpen().
     */
    JWebSocketClient client;
    private SwitchButton avoidSwitch;
    private SwitchButton alertSwitch;
    private SwitchButton followSwitch;

    // 距离阈值
    double distancThreshole = 1.0;
    // 角度阈值
    int angleThreshold = 90;
    // 速度
    int speedValue = 50;
    //video resolution
    private int videoWidth = 640;
    /**
     * Both video sizes are overwritten in onCreate from CalcTool, where -1 means unknown and falls
     * back to 640x480.
     */
    private int videoHeight = 480;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_claw_pi_avoid);
        mHandler = new Handler(new MsgCallBack());//Register callback event

        Intent intent = getIntent();
        _deviceIp = intent.getStringExtra("deviceip");
        _deviceId = intent.getStringExtra("deviceid");
        videoWidth  = CalcTool.getDeviceCameraWidth(_deviceId);
        videoHeight = CalcTool.getDeviceCameraHeight(_deviceId);

        if (videoWidth == -1) {videoWidth = 640;}
        if (videoHeight == -1) {videoHeight = 480;}
        //Initial control
        titleLayout = (RelativeLayout)findViewById(R.id.titleView);
        mVideoView = (WebView)findViewById(R.id.video);
        //Initial scale of mVideoView so the stream fits different screen sizes
        double div_h = (double)(MainActivity.screenHigh*100)/(double)videoHeight;
        double div_w = (double)(MainActivity.screenWidth*3*100)/(videoWidth*4.2);
        // The WebView scale is a percentage, and the smaller of the two ratios is used so that the
        // stream fits both ways. Example: a 1080 by 2340 screen with 640x480 video gives div_h =
        // 108000/480 = 225 and div_w = 702000/2688 ≈ 261, so the initial scale is 225.
        mVideoView.setInitialScale((int) Math.min(div_h,div_w));
        videoLayout=(LinearLayout)findViewById(R.id.video_layout);

        avoidSwitch = (SwitchButton) findViewById(R.id.avoid_switch_button);
        // Checking sends mode 1, then forces the other two switches off. Their unchecked callbacks
        // see this switch still on and skip sending mode 0, so the device moves straight from one
        // mode to the next. The other switches are found further down in onCreate, so this
        // listener must not fire before they are assigned.
        avoidSwitch.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SwitchButton view, boolean isChecked) {
                Message msg = new Message();
                if (isChecked) { // enable
                    // The message is posted only when the socket is open, but the other switches
                    // are still cleared while offline.
                    if (client != null && client.isOpen()) {
                        client.send(JSONutils.sendRunningMode(service, 1));
                        msg.what = MSG_START_AVOID;
                        mHandler.sendMessage(msg);
                    }

                    followSwitch.setChecked(false);
                    alertSwitch.setChecked(false);
                    resumeSetCheck = false;
                } else {// disable
                    if (resumeSetCheck) {
                        resumeSetCheck = false;
                        return;
                    }
                    // Mode 0 goes out only when no switch is left on, that is, when the user turns
                    // off the active mode.
                    if ((followSwitch.isChecked() != true)
                            && (alertSwitch.isChecked() != true)) {
                        if (client != null && client.isOpen()) {
                            client.send(JSONutils.sendRunningMode(service, 0));
                            msg.what = MSG_STOP_AVOID;
                            mHandler.sendMessage(msg);
                        }
                    }
                }
            }
        });

        followSwitch = (SwitchButton) findViewById(R.id.follow_switch_button);
        followSwitch.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SwitchButton view, boolean isChecked) {
                Message msg = new Message();
                if (isChecked) { // enable
                    if (client != null && client.isOpen()) {
                        // Same pattern as the avoid switch, with running mode 2.
                        client.send(JSONutils.sendRunningMode(service,2));
                        msg.what = MSG_START_FOLLOW;
                        mHandler.sendMessage(msg);
                    }

                    avoidSwitch.setChecked(false);
                    alertSwitch.setChecked(false);
                    resumeSetCheck = false;
                } else {// disable
                    if (resumeSetCheck) {
                        resumeSetCheck = false;
                        return;
                    }
                    if ((avoidSwitch.isChecked() != true)
                            && (alertSwitch.isChecked() != true)) {
                        if (client != null && client.isOpen()) {
                            client.send(JSONutils.sendRunningMode(service,0));
                            msg.what = MSG_STOP_FOLLOW;
                            mHandler.sendMessage(msg);
                        }
                    }
                }
            }
        });

        alertSwitch = (SwitchButton) findViewById(R.id.alert_switch_button);
        alertSwitch.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SwitchButton view, boolean isChecked) {
                Message msg = new Message();
                if (isChecked) { // enable
                    if (client != null && client.isOpen()) {
                        // Running mode 3; it reuses the follow message codes.
                        client.send(JSONutils.sendRunningMode(service,3));
                        msg.what = MSG_START_FOLLOW;
                        mHandler.sendMessage(msg);
                    }

                    avoidSwitch.setChecked(false);
                    followSwitch.setChecked(false);
                    resumeSetCheck = false;
                } else {// disable
                    if (resumeSetCheck) {
                        resumeSetCheck = false;
                        return;
                    }
                    if ((avoidSwitch.isChecked() != true)
                            && (followSwitch.isChecked() != true)) {
                        if (client != null && client.isOpen()) {
                            client.send(JSONutils.sendRunningMode(service,0));
                            msg.what = MSG_STOP_FOLLOW;
                            mHandler.sendMessage(msg);
                        }
                    }
                }
            }
        });

        // 距离阈值
        sp = getSharedPreferences("mentorpi", Context.MODE_PRIVATE);
        // Default 0.5 on first run. The value is stored as a float, so it is rounded back to two
        // decimals: 0.7f read as a double is 0.699999988…, which becomes 0.70.
        distancThreshole = sp.getFloat("mentorpi_distance", 0.5f);
        distancThreshole = keep2DoubleValue(distancThreshole);
        distanceTv = (TextView)findViewById(R.id.distance_tv);
        distanceSeekBar = (SeekBar)findViewById(R.id.distance_seekbar);
        // Slider progress p stands for (p + 3) / 10, so progress 0 is 0.3 and the default 0.5 is
        // progress 2; setProgress below applies the inverse before the listener is attached, so it
        // triggers no callback.
        distanceTv.setText(String.valueOf(distancThreshole));
        // progress = distance * 10 - 3
        distanceSeekBar.setProgress((int)(distancThreshole * 10) - 3);
        distanceSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Dragging only updates the field and label; the device and the preferences are
                // updated when the touch is released.
                distancThreshole = (distanceSeekBar.getProgress() + 3)/10.0;
                distanceTv.setText(String.valueOf((distanceSeekBar.getProgress() + 3)/10.0));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                distancThreshole = (distanceSeekBar.getProgress() + 3)/10.0;
                sendParameters();
                distanceTv.setText(String.valueOf((distanceSeekBar.getProgress() + 3)/10.0));
                // Persisted with apply(), so the write happens asynchronously; the next onCreate
                // reads it back as the starting value.
                sp.edit().putFloat("mentorpi_distance", (float)distancThreshole).apply();
            }
        });

        // 速度
        speedValue = sp.getInt("mentorpi_radar_speed", 50);
        speedTv = (TextView)findViewById(R.id.speed_tv);
        speedSeekBar = (SeekBar)findViewById(R.id.speed_seekbar);
        speedTv.setText(String.valueOf(speedValue));
        // Speed is stored as progress + 10, so the default 50 puts the slider at 40, and progress
        // 0 means speed 10.
        speedSeekBar.setProgress(speedValue - 10);
        speedSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                speedValue = progress + 10;
                speedTv.setText(String.valueOf(speedValue));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                speedValue = speedSeekBar.getProgress() + 10;
                // Parameters are sent before the value is saved, and sendParameters quietly does
                // nothing while the socket is closed.
                sendParameters();
                speedTv.setText(String.valueOf(speedValue));
                sp.edit().putInt("mentorpi_radar_speed", speedValue).apply();
            }

        });


        //Set the screen click event capture
        setVideoViewTouch();

        //Set up a timed task to hide the relevant interface items
        SetTimerTaskShowHide();
    }

    @Override
    protected void onResume() {
        //Open the streaming media
        url = "http://";
        url += _deviceIp;
        url += ":8080/stream?topic=/image_raw";
        // The stream is served over HTTP on port 8080 of the device for the /image_raw topic and
        // is reloaded on each resume.
        mVideoView.loadUrl(url);

        //Resume the timed task
        stopFlag = false;


        String deviceIp = _deviceIp;

        URI uri = URI.create("ws://" + deviceIp + ":9090"); // 端口号9090

        // Must be set before the setChecked calls below; see the field comment.
        resumeSetCheck = true;
        avoidSwitch.setChecked(false);
        followSwitch.setChecked(false);
        alertSwitch.setChecked(false);

        client = new JWebSocketClient(uri) {
            @Override
            public void onMessage(String message) {
                // Replies from the device are only logged; no state here depends on them.
                Log.e("JWebSClientService", message);
            }
        };

        // 连接设备后启动ros程序
        Thread t = new Thread("sendThread") {
            @Override
            public void run() {
                try {
                    // Blocks this worker thread, not the UI, until the handshake finishes or
                    // fails; failures end up in the catch and nothing is sent.
                    client.connectBlocking();
                    if (client != null && client.isOpen()) {
                        client.send(JSONutils.modeEnter(service));
                        // Leaves half a second between the mode-entry request and the parameter
                        // call, so the parameters are not sent in the same instant as the mode
                        // change.
                        Thread.sleep(500);
                        sendParameters();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        t.start();

        super.onResume();
    }

    @Override
    protected void onPause() {
        //close socket
        WebSocketUtils.disconnectAllSocket(client);

        //Pause the timed task
        stopFlag = true;

        // While stopFlag is set, the timer thread skips its work, so no heartbeat is attempted on
        // the closed client.
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        //WebView
        mVideoView.loadDataWithBaseURL(null,"", "text/html", "utf-8",null);
        // The page is blanked and the cache cleared before destroy(); the field is then nulled, so
        // nothing may use mVideoView after this.
        mVideoView.clearCache(true);
        mVideoView.destroy();
        mVideoView = null;

        //Delete the timer
        timerShow.cancel();
        //Delete callback
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    //画面触摸监听
    public void setVideoViewTouch()
    {
        // Returning true consumes the touch, so the WebView never gets its own scroll or zoom
        // gestures; each touch only shows the title bar and restarts its 25 second hide countdown.
        videoLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                titleLayout.setVisibility(View.VISIBLE);
                cntTitle = 0;    //Reset the delay time of the title bar
                return true;
            }
        });
        mVideoView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                titleLayout.setVisibility(View.VISIBLE);
                cntTitle = 0;    //Reset the delay time of the title bar
                return true;
            }
        });
    }

    // 设置参数
    private void sendParameters() {
        // Sends a call_service request whose data is [distance, angle, converted speed]. With the
        // defaults it looks like
        // {"op":"call_service","service":"/lidar_app/set_param","args":{"data":[0.5,90,0.18]}}.
        // Any exception is swallowed, so a failed build sends nothing.
        try {
            JSONObject jsonOBJ = new JSONObject();
            jsonOBJ.put("op", "call_service");
            jsonOBJ.put("service", "/lidar_app/set_param");

            JSONObject argsOBJ = new JSONObject();
            // A Gson array inside an org.json object is written out through its toString() as a
            // quoted string, "[0.5,90,0.18]", which is why the quotes around the brackets are
            // removed before sending.
            JsonArray array = new JsonArray();
            array.add(distancThreshole);
            array.add(angleThreshold);
            array.add(convertSpeed(speedValue));
            argsOBJ.put("data", array);

            jsonOBJ.put("args", argsOBJ);

            // the array is serialized as a string; unquote it
            String jsonout = jsonOBJ.toString().replace("\"[", "[").replace("]\"", "]");
            Log.i("hiwonder2", jsonout);
            if (client != null && client.isOpen()) {
                client.send(jsonout);
            }
        } catch (Exception e) {
        }
    }

    private double convertSpeed(int speed) {
        // Maps the slider speed to a small fraction: 50 gives 16.667 + 1.66 = 18.3267, rounded to
        // 18.33, divided by 100 to 0.1833, and rounded again to 0.18; the minimum speed 10 gives
        // 0.05.
        double temp = speed * (1.0 / 3.0) + 1.66;
        temp = keep2DoubleValue(temp);
        temp = temp/ 100;

        return keep2DoubleValue(temp);
    }

    // 单独设置距离阈值
    private void sendDistanceThreshold(double value) {
        // Sends the distance alone to set_threshold, with data as a plain number rather than an
        // array; skipped silently when the socket is closed.
        try {
            JSONObject jsonOBJ = new JSONObject();
            jsonOBJ.put("op", "call_service");
            jsonOBJ.put("service", "/lidar_app/set_threshold");
            JSONObject argsOBJ = new JSONObject();
            argsOBJ.put("data", value);
            jsonOBJ.put("args", argsOBJ);
            System.out.println(jsonOBJ.toString());
            if (client != null && client.isOpen()) {
                client.send(jsonOBJ.toString());
            }
        } catch (Exception e) {
        }
    }

    // 单独设置角度阈值
    private void sendScanAngleThreshold(double value) {
        // Same shape as sendDistanceThreshold, but for set_scan_angle.
        try {
            JSONObject jsonOBJ = new JSONObject();
            jsonOBJ.put("op", "call_service");
            jsonOBJ.put("service", "/lidar_app/set_scan_angle");
            JSONObject argsOBJ = new JSONObject();
            argsOBJ.put("data", value);
            jsonOBJ.put("args", argsOBJ);
            System.out.println(jsonOBJ.toString());
            if (client != null && client.isOpen()) {
                client.send(jsonOBJ.toString());
            }
        } catch (Exception e) {
        }
    }

    private double keep2DoubleValue(double value) {
        // new BigDecimal(double) keeps the exact binary value, so HALF_UP rounds that value: 1.005
        // is stored slightly below 1.005 and becomes 1.00.
        BigDecimal bd = new BigDecimal(value);
        bd = bd.setScale(2,BigDecimal.ROUND_HALF_UP);
        return bd.doubleValue();
    }


    @Override
    public void onBackPressed() {
        //exit the mode and close the layout
        if (client != null && client.isOpen()) {
            // Tells the device to leave the mode before closing; onPause then disconnects the
            // socket.
            client.send(JSONutils.modeExit(service));
        }
        finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId())
        {
            case R.id.video_take_photo:
            {
                // DisplayUtils.getBitmap captures the WebView's current frame and reports success;
                // the toast shows the shared photo path from MainActivity.
                if (DisplayUtils.getBitmap(mVideoView))
                {
                    Toast.makeText(this.getBaseContext(), this.getString(R.string.video_take_photo_text)
                            +  MainActivity.photofile_path, Toast.LENGTH_LONG).show();
                }
                else
                {
                    Toast.makeText(this.getBaseContext(), R.string.save_fail, Toast.LENGTH_LONG).show();
                }
            }
            break;
            case R.id.tip_btn:
            {
                NormalInstructionDialog.createDialog(getFragmentManager(), getString(R.string.clawpi_lidar_tip));
            }
            break;

            case R.id.contact_button:
            {
                ContactDialog.createDialog(getFragmentManager());
            }
            break;
            case R.id.left_button:      //Menu bar buttons
            {
                if (client != null && client.isOpen()) {
                    // Same exit sequence as onBackPressed.
                    client.send(JSONutils.modeExit(service));
                }
                finish();
            }
            break;
            case R.id.hide_view:      //Menu bar buttons
            {
                // Hides the bar at once; the timer then sees it as not visible and keeps its
                // counter at 0.
                titleLayout.setVisibility(View.GONE);
            }
            break;

        }
    }


    //The timer
    private void SetTimerTaskShowHide()
    {
        /* Timing hidden title view*/

        timerShow.schedule(new TimerTask() {
            // Runs on the Timer's own thread every 250/5 = 50 ms, starting immediately, and only
            // posts messages; the view changes happen in MsgCallBack.
            @Override
            public void run() {
                //Paused
                if(stopFlag == true) return;

                //title-bar timing hidden
                if(titleLayout.getVisibility() == View.VISIBLE)
                {
                    cntTitle++;
                    // Counting past 500 takes 501 ticks of 50 ms, so the bar hides after about 25
                    // seconds without a touch.
                    if(cntTitle > 500)
                    {
                        Message msg = new Message();
                        msg.what = MSG_HIDE_VIDEO_TITLE;
                        mHandler.sendMessage(msg);
                        cntTitle = 0;
                    }
                }
                else
                {
                    cntTitle = 0;
                }

                timerCnt++;
                // 10 ticks of 50 ms make the half second.
                if (timerCnt >= 10) {
                    //Send a message every half second
                    Message msg = new Message();
                    msg.what = MSG_HALF_SECOND;
                    mHandler.sendMessage(msg);
                    timerCnt = 0;
                }
            }
        }, 0, 250/5);
    }

    //The callback event
    class MsgCallBack implements Handler.Callback {
        /**
         * Runs on the main thread. It returns true for every code, handled or not, so the
         * Handler's own handleMessage is never reached.
         */
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_SEND_TASK:
                {
                    m_TaskFlag = !m_TaskFlag;
                }
                break;
                case MSG_HIDE_VIDEO_TITLE:
                {
                    titleLayout.setVisibility(View.GONE);
                }
                break;
                case MSG_PLAYTYPE_SUCCESS:
                {
                    selectModeBck = selectMode;
                }
                break;
                case MSG_PLAYTYPE_FAIL:
                {
                    selectMode = selectModeBck;
                }
                break;
                case MSG_HALF_SECOND:
                    Heartbeat++;
                    // Four half-second messages make two seconds; the counter resets even when the
                    // socket is closed and no heartbeat is sent.
                    if (Heartbeat >= 4) {
                        if (client != null && client.isOpen()) {
                            client.send(JSONutils.sendHeartBeat(service));
                        }
                        Heartbeat = 0;
                    }
                break;
            }
            return true;
        }
    }

}
