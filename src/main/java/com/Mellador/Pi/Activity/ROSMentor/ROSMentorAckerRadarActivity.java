/*
 * Shows a robot's camera stream in a WebView and runs a lidar-based running mode on the device
 * over a WebSocket at the device IP passed in the intent. onResume loads the stream, opens a new
 * client on a background thread, enters the mode service and pushes the current parameters.
 * onPause disconnects, and the back key or left button first send a mode exit. Three mutually
 * exclusive switches select running modes 1 to 3, and mode 0 is sent when all end up off. Two seek
 * bars set distance and speed, which are saved in SharedPreferences and resent on release, while a
 * 50 ms timer feeds a main-thread handler that auto-hides the title bar and sends heartbeats.
 */
package com.Mellador.Pi.Activity.ROSMentor;

import android.app.Activity;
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
import com.google.gson.JsonArray;
import com.suke.widget.SwitchButton;

import java.io.FileOutputStream;
import java.math.BigDecimal;
import java.net.URI;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * State is shared through fields by UI callbacks, the Timer thread and the connect thread; client
 * is replaced on every onResume, so each send first checks it for null and open.
 */
public class ROSMentorAckerRadarActivity extends Activity implements View.OnClickListener {
    private WebView mVideoView;
    private LinearLayout videoLayout;
    private RelativeLayout titleLayout;

    private SwitchButton avoidSwitch;
    private SwitchButton followSwitch;
    private SwitchButton alertSwitch;

    private TextView scanAngleTv;
    private SeekBar scanAngleSeekBar;

    private TextView distanceTv;
    private SeekBar distanceSeekBar;

    private TextView speedTv;
    private SeekBar speedSeekBar;

    private LinearLayout radarArgsLayout;
    private LinearLayout radarAlertLayout;

    private SharedPreferences sp;

    private boolean m_TaskFlag;                 //发送数据定时器标志
    private String url;
    private String _deviceIp = "";
    private String _deviceId = "";

    /*************************************
     * 私有数据
     **************************************/
    private int timerCnt = 0;
    /**
     * Counts half-second ticks; reaching 4 sends one heartbeat and resets it, so a heartbeat goes
     * out every 2 s.
     */
    private int Heartbeat = 0;
    private int selectMode = 0;
    /**
     * MSG_PLAYTYPE_SUCCESS copies selectMode into this backup, and MSG_PLAYTYPE_FAIL restores
     * selectMode from it.
     */
    private int selectModeBck = 0;

    /**
     * Number of 50 ms timer ticks the title bar has stayed visible; a touch resets it to 0, and
     * once it passes 500 the bar is hidden.
     */
    private int cntTitle = 0;

    Timer timerShow = new Timer();

    /**
     * Set in onPause and cleared in onResume; while true the timer task returns at once, so no
     * hide or heartbeat messages are posted.
     */
    private boolean stopFlag = false;
    /**
     * Set by onResume just before it unchecks all switches; an unchecked callback that sees it
     * returns early and clears it, so that reset does not send mode 0.
     */
    private boolean resumeSetCheck = false;

    /**
     * Service name passed to every JSONutils mode-enter, running-mode, heartbeat and mode-exit
     * message.
     */
    private String service = "lidar_app";


    /**
     * Follows the seek bar scale (progress + 3) / 10, so progress 2 gives 0.5; sent as the first
     * set_param element.
     */
    double distancThreshole = 1.0;
    /**
     * Sent as the second set_param element; nothing in this class changes it from 90.
     */
    int angleThreshold = 90;
    /**
     * Slider speed, progress + 50, so 50 and up; convertSpeed turns it into the value that is
     * sent.
     */
    int speedValue = 50;

    private FileOutputStream photofile;
    private Bitmap bmp;

    private int video_Width = 640;
    private int video_Height = 480;

    JWebSocketClient client;

    /************************************
     * 消息定义
     ***********************************/
    public static final int MSG_HIDE_VIDEO_TITLE = 1;
    public static final int MSG_HIDE_HANDSHAKE = 2;
    public static final int MSG_SEND_TASK = 3;
    public static final int MSG_HIDE_ATTITUDE = 4;
    public static final int MSG_HALF_SECOND = 5;
    public static final int MSG_DISTANCE_UPDATA = 6;
    public static final int MSG_PLAYTYPE_SUCCESS = 7;
    public static final int MSG_PLAYTYPE_FAIL = 8;
    public static final int MSG_START_AVOID = 9;
    public static final int MSG_STOP_AVOID = 10;
    public static final int MSG_START_FOLLOW = 11;
    public static final int MSG_STOP_FOLLOW= 12;

    private Handler mHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_acker_radar);

        // The handler is created on the main thread, so messages posted from the Timer thread run
        // MsgCallBack on the UI thread, where views may be changed.
        mHandler = new Handler(new MsgCallBack());

        Intent intent = getIntent();
        _deviceIp = intent.getStringExtra("deviceip");
        _deviceId = intent.getStringExtra("deviceid");

        titleLayout = (RelativeLayout) findViewById(R.id.titleView);

        video_Width = CalcTool.getDeviceCameraWidth(_deviceId);
        video_Height = CalcTool.getDeviceCameraHeight(_deviceId);

        // A -1 size from CalcTool falls back to 640 x 480, keeping the scale divisions below
        // nonzero.
        if(video_Width==-1) video_Width=640;
        if(video_Height==-1) video_Height=480;

        // -------------WebView 定义-------------------
        mVideoView = (WebView) findViewById(R.id.video);

        // setInitialScale takes a percentage. scaleA fits the video height to the screen, and
        // scaleB fits the video width into 3/3.8 of the screen width; the smaller one keeps both
        // fitting. For example, a 2340 x 1080 screen with 640 x 480 video gives 225 and about
        // 288.6, so 225 is used.
        double scaleA = MainActivity.screenHigh * 100.0 / video_Height;
        double scaleB = MainActivity.screenWidth *3 * 100.0/(video_Width*3.8);

        double scaleval = Math.min(scaleA,scaleB);

        mVideoView.setInitialScale((int) scaleval);

        // ------------视频显示触摸保持------------------
        videoLayout = (LinearLayout) findViewById(R.id.video_layout);

        radarAlertLayout = (LinearLayout) findViewById(R.id.radar_alert);
        radarAlertLayout.setVisibility(View.GONE);
        radarArgsLayout = (LinearLayout) findViewById(R.id.radar_args_layout);
        radarArgsLayout.setVisibility(View.GONE);

        avoidSwitch = (SwitchButton) findViewById(R.id.avoid_switch_button);
        avoidSwitch.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SwitchButton view, boolean isChecked) {
                Message msg;
                // Mode 1 is sent only when connected, but the other two switches are unchecked
                // either way; their off callbacks find this switch checked and so send no mode 0.
                if(isChecked) {
                    if (client != null && client.isOpen()) {
                        client.send(JSONutils.sendRunningMode(service, 1));
                        msg = new Message();
                        msg.what = MSG_START_AVOID;
                        mHandler.sendMessage(msg);
                    }
                    followSwitch.setChecked(false);
                    alertSwitch.setChecked(false);
                    resumeSetCheck = false;
                } else {
                    // Swallows one off event caused by the reset in onResume and clears the flag.
                    if(resumeSetCheck) {
                        resumeSetCheck = false;
                        return;
                    }
                    // Mode 0 goes out only when no switch remains on, so the unchecks made while
                    // moving to another mode do not stop the device.
                    if(!followSwitch.isChecked() && !alertSwitch.isChecked()) {
                        if (client != null && client.isOpen()) {
                            client.send(JSONutils.sendRunningMode(service, 0));
                            msg = new Message();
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
                Message msg;
                if(isChecked) {
                    if (client != null && client.isOpen()) {
                        // Same exclusive logic as the avoid switch, with running mode 2.
                        client.send(JSONutils.sendRunningMode(service, 2));
                        msg = new Message();
                        msg.what = MSG_START_FOLLOW;
                        mHandler.sendMessage(msg);
                    }
                    avoidSwitch.setChecked(false);
                    alertSwitch.setChecked(false);
                    resumeSetCheck = false;
                } else {
                    if (resumeSetCheck) {
                        resumeSetCheck = false;
                        return;
                    }
                    if(!avoidSwitch.isChecked() && !alertSwitch.isChecked()) {
                        if (client != null && client.isOpen()) {
                            client.send(JSONutils.sendRunningMode(service, 0));
                            msg = new Message();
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
                Message msg;
                if(isChecked) {
                    if (client != null && client.isOpen()) {
                        // Same exclusive logic again, with running mode 3.
                        client.send(JSONutils.sendRunningMode(service, 3));
                        msg = new Message();
                        msg.what = MSG_START_FOLLOW;
                        mHandler.sendMessage(msg);
                    }
                    avoidSwitch.setChecked(false);
                    followSwitch.setChecked(false);
                    resumeSetCheck = false;
                } else {
                    if (resumeSetCheck) {
                        resumeSetCheck = false;
                        return;
                    }
                    if(!avoidSwitch.isChecked() && !followSwitch.isChecked()) {
                        if (client != null && client.isOpen()) {
                            client.send(JSONutils.sendRunningMode(service, 0));
                            msg = new Message();
                            msg.what = MSG_STOP_FOLLOW;
                            mHandler.sendMessage(msg);
                        }
                    }
                }
            }
        });

        sp = getSharedPreferences("jetrover", Activity.MODE_PRIVATE);

        // The preference is a float, and widening it can leave tails such as 0.30000001192 for
        // 0.3f; rounding to two places brings it back to 0.3.
        distancThreshole = sp.getFloat("jetrover_distance", (float) 0.5);
        distancThreshole = keep2DoubleValue(distancThreshole);
        distanceTv = (TextView) findViewById(R.id.distance_tv);
        distanceSeekBar = (SeekBar) findViewById(R.id.distance_seekbar);
        distanceTv.setText(String.valueOf(distancThreshole));
        // Inverse of the (progress + 3) / 10 mapping: 0.5 gives progress 2, and 1.0 gives progress
        // 7.
        distanceSeekBar.setProgress((int) (distancThreshole*10)-3);
        distanceSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // While dragging, only the field and label change; sending and saving wait for
                // release, so one drag sends one message.
                distancThreshole = (distanceSeekBar.getProgress()+3)/10.0;
                distanceTv.setText(String.valueOf((distanceSeekBar.getProgress()+3)/10.0));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // On release the value is recomputed, all three parameters are sent together, and
                // the distance is persisted.
                distancThreshole = (distanceSeekBar.getProgress()+3)/10.0;
                sendParameters();
                distanceTv.setText(String.valueOf((distanceSeekBar.getProgress()+3)/10.0));
                sp.edit().putFloat("jetrover_distance", (float) distancThreshole).apply();
            }
        });

        speedValue = sp.getInt("jetrover_radar_speed", 50);
        speedTv = (TextView) findViewById(R.id.speed_tv);
        speedSeekBar = (SeekBar) findViewById(R.id.speed_seekbar);
        speedTv.setText(String.valueOf(speedValue));
        // Progress is stored speed minus 50, so the default of 50 puts the thumb at 0.
        speedSeekBar.setProgress(speedValue - 50);
        speedSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                speedValue = progress + 50;
                speedTv.setText(String.valueOf(speedValue));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                speedValue = speedSeekBar.getProgress() + 50;
                sendParameters();
                speedTv.setText(String.valueOf(speedValue));
                sp.edit().putInt("jetrover_radar_speed", speedValue).apply();
            }
        });

        setVideoViewTouch();

        SetTimerTaskShowHide();
    }


    @Override
    protected void onResume() {

        // The stream always requests the 640 x 480 image topic on port 8080 and is reloaded on
        // every resume.
        url = "http://";
        url += _deviceIp;
        url += ":8080/stream?topic=/ascamera/camera_publisher/rgb0/image&width=640&height=480";

        mVideoView.loadUrl(url);
        stopFlag = false;

        URI uri = URI.create("ws://" + _deviceIp + ":9090");
        resumeSetCheck = true;
        avoidSwitch.setChecked(false);
        followSwitch.setChecked(false);
        alertSwitch.setChecked(false);

        // A new client is built on every resume because onPause closed the previous one; incoming
        // messages are only logged.
        client = new JWebSocketClient(uri) {
            @Override
            public void onMessage(String message) {
                Log.e("JWebSClientService", message);
            }
        };

        // connectBlocking waits for the handshake, so it runs off the main thread. Once open, it
        // enters the mode service, waits 500 ms, then sends the stored parameters. An exception is
        // only printed, and the screen then stays without a connection.
        new Thread("sendThread") {
            public void run() {
                try {
                    client.connectBlocking();
                    if (client != null && client.isOpen()) {
                        client.send(JSONutils.modeEnter(service));
                        Thread.sleep(500);
                        sendParameters();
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
        // After this no send reaches the device until onResume creates a new client.
        WebSocketUtils.disconnectAllSocket(client);
        stopFlag = true;
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {

        // A blank page stops the stream loading before the WebView is destroyed and nulled.
        mVideoView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
        mVideoView.clearCache(true);
        mVideoView.destroy();
        mVideoView = null;

        timerShow.cancel();

        // Drops queued hide or heartbeat messages, so none of them runs after the views are gone.
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    public void setVideoViewTouch() {
        // Any touch on the video area shows the title bar and restarts its hide countdown;
        // returning true consumes the event, so the WebView does not scroll or zoom the stream.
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

    /**
     * Sends a call_service message to /lidar_app/set_param with the array [distance, angle,
     * converted speed], e.g. [0.5,90,0.18] with default settings. It sends only when the socket is
     * open, and any exception skips the send without notice.
     */
    private void sendParameters(){
        try {
            JSONObject jsonMessage = new JSONObject();
            jsonMessage.put("op", "call_service");
            jsonMessage.put("service", "/lidar_app/set_param");

            JSONObject jsonData = new JSONObject();
            JsonArray params = new JsonArray();
            params.add(distancThreshole);
            params.add(angleThreshold);
            params.add(convertSpeed(speedValue));
            jsonData.put("data", params);
            jsonMessage.put("args", jsonData);

            // The array is embedded as a quoted string; strip the quotes to send it as a JSON array
            String result = jsonMessage.toString().replace("\"[","[").replace("]\"","]");
            Log.i("radar_params", result);

            if(client != null && client.isOpen())
                client.send(result);
        } catch (Exception e) {
        }
    }

    /**
     * Maps slider speed to a fraction: value / 3 + 1.66 is rounded to two places, divided by 100
     * and rounded again. For example, 50 gives 18.33 then 0.18, and 100 gives 34.99 then 0.35.
     */
    private double convertSpeed(int value) {
        return keep2DoubleValue(keep2DoubleValue(value * (1 / 3.0) + 1.66)/100);
    }

    /**
     * Same call_service envelope as sendParameters, with a single number for
     * /lidar_app/set_threshold; it does not change any field.
     */
    private void sendDistanceThreshold(double threshold){
        try {
            JSONObject jsonMessage = new JSONObject();
            jsonMessage.put("op", "call_service");
            jsonMessage.put("service", "/lidar_app/set_threshold");

            JSONObject jsonData = new JSONObject();
            jsonData.put("data", threshold);
            jsonMessage.put("args", jsonData);

            System.out.println(jsonMessage.toString());

            if(client != null && client.isOpen())
                client.send(jsonMessage.toString());
        } catch (Exception e) {
        }
    }

    /**
     * Same single-number form, addressed to /lidar_app/set_scan_angle.
     */
    private void sendScanAngleThreshold(double threshold){
        try {
            JSONObject jsonMessage = new JSONObject();
            jsonMessage.put("op", "call_service");
            jsonMessage.put("service", "/lidar_app/set_scan_angle");

            JSONObject jsonData = new JSONObject();
            jsonData.put("data", threshold);
            jsonMessage.put("args", jsonData);

            System.out.println(jsonMessage.toString());

            if(client != null && client.isOpen())
                client.send(jsonMessage.toString());
        } catch (Exception e) {
        }
    }

    /**
     * new BigDecimal(double) takes the exact binary value, then HALF_UP rounds it to two places.
     * So 18.3266 becomes 18.33, but 2.675, stored slightly below 2.675, becomes 2.67.
     */
    private double keep2DoubleValue(double value) {
        BigDecimal bigDecimal = new BigDecimal(value);
        bigDecimal = bigDecimal.setScale(2, BigDecimal.ROUND_HALF_UP);
        double revalue = bigDecimal.doubleValue();
        return revalue;
    }

    /**
     * The mode exit is sent only while the socket is open; finish then leads to onPause, which
     * closes the socket.
     */
    public void onBackPressed() {
        if(client != null && client.isOpen()){
            client.send(JSONutils.modeExit(service));
        }
        finish();                       //关闭当前界面
    }


    @Override
    public void onClick(View view) {
        // left_button takes the same exit path as the back key; hide_view hides the title bar at
        // once without waiting for the timer.
        switch (view.getId()) {
            case R.id.contact_button:
                ContactDialog.createDialog(getFragmentManager());
                break;

            case R.id.hide_view:
                titleLayout.setVisibility(View.GONE);
                break;

            case R.id.left_button:
                if(client != null && client.isOpen()){
                    client.send(JSONutils.modeExit(service));
                }
                finish();
                break;

            case R.id.video_take_photo:
                // getBitmap reports success as a boolean; the success toast appends
                // MainActivity.photofile_path.
                if (DisplayUtils.getBitmap(mVideoView)) {
                    Toast.makeText(getBaseContext(), getString(R.string.video_take_photo_text) + MainActivity.photofile_path, Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(getBaseContext(), R.string.save_fail, Toast.LENGTH_LONG).show();
                }
                break;

            default:
                break;
        }
    }

    /**
     * Runs on the main thread and handles only the message types listed; any other type is
     * consumed and ignored.
     */
    class MsgCallBack implements Handler.Callback {
        public boolean handleMessage(Message msg) {

            switch (msg.what) {
                case MSG_HIDE_VIDEO_TITLE:
                    titleLayout.setVisibility(View.GONE);
                    break;

                case MSG_SEND_TASK:
                    m_TaskFlag = !m_TaskFlag;
                    break;

                case MSG_PLAYTYPE_SUCCESS:
                    selectModeBck = selectMode;
                    break;

                case MSG_PLAYTYPE_FAIL:
                    selectMode = selectModeBck;
                    break;

                case MSG_HALF_SECOND:
                    // Arrives every 500 ms, so every fourth one is a 2 s heartbeat. The count
                    // resets even when disconnected, and a heartbeat is sent only if the socket is
                    // open.
                    Heartbeat++;
                    if(Heartbeat >= 4) {
                        if (client != null && client.isOpen()) {
                            client.send(JSONutils.sendHeartBeat(service));
                        }
                        Heartbeat = 0;
                    }
                    break;
                default:
                    break;
            }
            return true;
        }
    }

    /***********************************
     * 功能：界面隐藏定时器
     **********************************/
    private void SetTimerTaskShowHide()
    {
        // Runs every 50 ms from start on the Timer's own thread. It only posts messages, and all
        // view changes happen in MsgCallBack.
        timerShow.schedule(new TimerTask() {
            @Override
            public void run() {
                Message msg;

                if(stopFlag) return;

                if(titleLayout.getVisibility() == View.VISIBLE) {
                    cntTitle++;
                    // More than 500 ticks means 501 × 50 ms, about 25 s of visibility without a
                    // touch.
                    if(cntTitle > 500) {

                        msg= new Message();
                        msg.what = MSG_HIDE_VIDEO_TITLE;
                        mHandler.sendMessage(msg);
                        cntTitle = 0;
                    }
                } else {
                    cntTitle = 0;
                }

                timerCnt++;

                // 10 ticks × 50 ms = 500 ms, which is one MSG_HALF_SECOND.
                if(timerCnt >= 10){
                    msg = new Message();
                    msg.what = MSG_HALF_SECOND;
                    mHandler.sendMessage(msg);
                    timerCnt = 0;
                }
            }
        }, 0, 50);
    }


}
