/*
 * Shows a device's camera stream in a WebView and controls a lidar mode on the device by sending
 * JSON messages over a WebSocket. onResume loads the stream, forces the three mode switches off
 * and opens a new connection on a background thread; that thread enters the lidar mode and then
 * pushes the distance, angle and speed parameters, while onPause closes the socket and drops it.
 * The avoid, follow and alert switches request running modes 1, 2 and 3 and uncheck each other,
 * and mode 0 is sent only when none of them is left on. A 50 ms timer hides the title bar after a
 * long idle spell and posts a half-second tick to the handler, which sends a heartbeat on every
 * fourth tick. The distance and speed sliders are kept in shared preferences and sent when the
 * user releases them.
 */
package com.Mellador.Pi.Activity.LanderPi;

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
import com.Mellador.Pi.widget.ContactDialog;
import com.google.gson.JsonArray;
import com.suke.widget.SwitchButton;

import java.io.FileOutputStream;
import java.math.BigDecimal;
import java.net.URI;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class LanderPiRadarActivity extends Activity implements View.OnClickListener {

    /**
     * Message codes for mHandler; those without a case in MsgCallBack, such as the start and stop
     * codes, fall to its default branch and change nothing.
     */
    public static final int MSG_HIDE_VIDEO_TITLE = 0x01;
    public static final int MSG_HIDE_HANDSHAKE = 0x02;
    public static final int MSG_SEND_TASK = 0x03;
    public static final int MSG_HIDE_ATTITUDE = 0x04;
    public static final int MSG_HALF_SECOND = 0x05;
    public static final int MSG_DISTANCE_UPDATA = 0x06;
    public static final int MSG_PLAYTYPE_SUCCESS = 0x07;
    public static final int MSG_PLAYTYPE_FAIL = 0x08;

    public static final int MSG_START_AVOID = 0x09;
    public static final int MSG_STOP_AVOID = 0x0a;
    public static final int MSG_START_FOLLOW = 0x0b;
    public static final int MSG_STOP_FOLLOW = 0x0c;


    private String _deviceIp = "";
    private String _deviceId = "";

    private Handler mHandler;


    private boolean m_TaskFlag;


    /**
     * timerCnt counts 50 ms timer ticks up to 10 (one half-second message); Heartbeat counts those
     * messages up to 4, so a heartbeat goes out about every two seconds.
     */
    private int timerCnt = 0;
    private int Heartbeat = 0;

    /**
     * selectModeBck keeps the last mode confirmed by MSG_PLAYTYPE_SUCCESS and is copied back into
     * selectMode on MSG_PLAYTYPE_FAIL; cntTitle counts timer ticks while the title bar is visible,
     * and touches reset it.
     */
    private int selectMode = 0;
    private int selectModeBck = 0;
    private int cntTitle = 0;

    Timer timerShow = new Timer();


    /**
     * stopFlag is set in onPause so the timer task does nothing while paused; resumeSetCheck is
     * set in onResume just before the switches are forced off, so the first unchecking callback
     * returns without sending mode 0.
     */
    private boolean stopFlag = false;
    private boolean resumeSetCheck = false;
    private SwitchButton alertSwitch;
    private SwitchButton followSwitch;
    private SwitchButton avoidSwitch;
    private TextView distanceTv;
    private SeekBar distanceSeekBar;
    private SharedPreferences sp;
    /**
     * Node name used in every message: mode enter and exit, running mode, heartbeat and the
     * "/lidar_app/..." service paths.
     */
    private String service = "lidar_app";
    /**
     * The 1.0 initializer is replaced from preferences in onCreate before any send; angleThreshold
     * is never changed here and always goes out as the second set_param value.
     */
    double distancThreshole = 1.0;
    int angleThreshold = 90;

    private RelativeLayout titleLayout;

    private WebView mVideoView;
    private LinearLayout videoLayout;
    private Bitmap bmp;
    private FileOutputStream photofile;
    private String url;
    /**
     * Fallback camera size, kept when CalcTool reports -1 for this device.
     */
    private int video_Width = 640;
    private int video_Height = 400;
    private TextView speedTv;
    private SeekBar speedSeekBar;
    /**
     * Speed on a scale that starts at 50: slider progress p gives speedValue 50 + p.
     */
    int speedValue = 50;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_landerpi_radar);
        // Built in onCreate, so the handler uses the main looper and messages posted from the
        // timer and socket threads are handled on the UI thread.
        mHandler = new Handler(new MsgCallBack());
        Intent intent = getIntent();
        _deviceIp = intent.getStringExtra("deviceip");
        _deviceId = intent.getStringExtra("deviceid");


        video_Width = CalcTool.getDeviceCameraWidth(_deviceId);
        video_Height = CalcTool.getDeviceCameraHeight(_deviceId);
        if (video_Width == -1) {
            video_Width = 640;
        }
        if (video_Height == -1) {
            video_Height = 400;
        }


        titleLayout = (RelativeLayout) findViewById(R.id.titleView);


        mVideoView = (WebView) findViewById(R.id.video);


        // Initial WebView scale in percent, the smaller of a height fit and a width fit; for
        // example screenHigh 1080, screenWidth 2340 and a 640x400 camera give 270 and
        // 2340*300/(640*4.2) = 261.16, so the scale is 261.
        double scaleX1 = MainActivity.screenHigh * 100.0 / video_Height;
        double scaleY1 = MainActivity.screenWidth * 3 * 100.0 / (video_Width * 4.2);
        double minScaleValue = Math.min(scaleX1, scaleY1);

        mVideoView.setInitialScale((int) (minScaleValue));


        videoLayout = (LinearLayout) findViewById(R.id.video_layout);


        avoidSwitch = (SwitchButton) findViewById(R.id.avoid_switch_button);
        // Unchecking the other two switches below fires their listeners with isChecked false; they
        // see this switch checked and send no mode 0, so the mode just started is not stopped.
        avoidSwitch.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SwitchButton view, boolean isChecked) {
                Message msg = new Message();
                if (isChecked) {
                    // JSON格式 open lidar node
                    if (client != null && client.isOpen()) {
                        // The request and the handler message are sent only on an open socket, but
                        // the other switches are cleared whatever the connection state.
                        client.send(JSONutils.sendRunningMode(service, 1));
                        msg.what = MSG_START_AVOID;
                        mHandler.sendMessage(msg);
                    }


                    // 避障、跟随、报警 三个功能互斥
                    followSwitch.setChecked(false);
                    alertSwitch.setChecked(false);
                    // Cleared after a real check so that a later user uncheck is not swallowed.
                    resumeSetCheck = false;
                } else {
                    // skip the callback caused by resetting the switches in onResume
                    if (resumeSetCheck) {
                        resumeSetCheck = false;
                        return;
                    }
                    // Mode 0 goes out only when all three switches are off, so an uncheck caused
                    // by turning on another mode sends nothing.
                    if (!followSwitch.isChecked() && !alertSwitch.isChecked()) {
                        // JSON格式 close lidar node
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
                if (isChecked) {
                    // JSON格式 open lidar node
                    if (client != null && client.isOpen()) {
                        // Follow requests running mode 2; the rest mirrors the avoid switch.
                        client.send(JSONutils.sendRunningMode(service, 2));
                        msg.what = MSG_START_FOLLOW;
                        mHandler.sendMessage(msg);
                    }

                    // 避障、跟随、报警 三个功能互斥
                    avoidSwitch.setChecked(false);
                    alertSwitch.setChecked(false);
                    resumeSetCheck = false;
                } else {
                    // skip the callback caused by resetting the switches in onResume
                    if (resumeSetCheck) {
                        resumeSetCheck = false;
                        return;
                    }
                    if (!avoidSwitch.isChecked() && !alertSwitch.isChecked()) {
                        // JSON格式 close lidar node
                        if (client != null && client.isOpen()) {
                            client.send(JSONutils.sendRunningMode(service, 0));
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
                if (isChecked) {
                    if (client != null && client.isOpen()) {
                        // JSON格式 open lidar node
                        client.send(JSONutils.sendRunningMode(service, 3));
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
                    if (!avoidSwitch.isChecked() && !followSwitch.isChecked()) {
                        if (client != null && client.isOpen()) {
                            // JSON格式 close lidar node
                            client.send(JSONutils.sendRunningMode(service, 0));
                            msg.what = MSG_STOP_FOLLOW;
                            mHandler.sendMessage(msg);
                        }
                    }
                }
            }
        });


        sp = getSharedPreferences("landerpi", MODE_PRIVATE);
        // Stored as a float, default 0.5; widening a float gives values such as 0.699999988 for
        // 0.7f, which the rounding below turns back into 0.7.
        distancThreshole = sp.getFloat("landerpi_distance", 0.5f);
        //当距离数据小数后边出现很多位小数，需要保留两位
        distancThreshole = keep2DoubleValue(distancThreshole);

        distanceTv = (TextView) findViewById(R.id.distance_tv);
        distanceSeekBar = (SeekBar) findViewById(R.id.distance_seekbar);
        distanceTv.setText(String.valueOf(distancThreshole));
        // Slider progress is threshold*10 - 3, so progress 0 means 0.3 and the default 0.5 sits at
        // progress 2; the listener inverts it as (progress + 3) / 10.0.
        distanceSeekBar.setProgress(((int) (distancThreshole * 10)) - 3);
        distanceSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // While dragging, only the field and label change; parameters are sent once, when
                // the touch ends.
                distancThreshole = (distanceSeekBar.getProgress() + 3) / 10.0;
                distanceTv.setText(String.valueOf((distanceSeekBar.getProgress() + 3) / 10.0));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                distancThreshole = (distanceSeekBar.getProgress() + 3) / 10.0;
                sendParameters();
                distanceTv.setText(String.valueOf((distanceSeekBar.getProgress() + 3) / 10.0));
                // Saved as a float to match the getFloat read above.
                sp.edit().putFloat("landerpi_distance", (float) distancThreshole).apply();
            }
        });

        speedValue = sp.getInt("landerpi_radar_speed", 50);
        speedTv = (TextView) findViewById(R.id.speed_tv);
        speedSeekBar = (SeekBar) findViewById(R.id.speed_seekbar);
        speedTv.setText(String.valueOf(speedValue));
        // Progress 0 stands for speed 50, the lowest value this slider can give.
        speedSeekBar.setProgress(speedValue - 50);
        speedSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                speedValue = 50 + i;
                speedTv.setText(String.valueOf(speedValue));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                speedValue = 50 + speedSeekBar.getProgress();
                sendParameters();
                speedTv.setText(String.valueOf(speedValue));
                sp.edit().putInt("landerpi_radar_speed", speedValue).apply();
            }
        });

        // The timer starts here, so title hiding and ticks run from creation; stopFlag is cleared
        // and set by onResume and onPause.
        setVideoViewTouch();
        SetTimerTaskShowHide();

    }


    /**
     * Volatile because onResume and onPause replace it on the main thread while the connect thread
     * reads it; that thread compares its own copy with it to detect a newer connection.
     */
    volatile JWebSocketClient client;

    @Override
    protected void onResume() {
        url = "http://";
        url += _deviceIp;


        // The camera stream is fetched over HTTP from port 8080 of the device.
        url += ":8080/stream?topic=/ascamera/camera_publisher/rgb0/image";

        mVideoView.loadUrl(url);

        stopFlag = false;
        URI uri = URI.create("ws://" + _deviceIp + ":9090");
        // Must be set before the switches are forced off so their callbacks skip sending mode 0 on
        // a socket that is about to be replaced.
        resumeSetCheck = true;
        avoidSwitch.setChecked(false);
        followSwitch.setChecked(false);
        alertSwitch.setChecked(false);
        client = new JWebSocketClient(uri) {
            @Override
            public void onMessage(String message) {
                // Incoming messages are only logged; no reply changes the screen.
                Log.e("JWebSClientService", message);
            }
        };
        // The thread works on its own copy, so if onPause or onResume swaps client during the
        // blocking connect, the equality checks stop it from entering the mode or sending
        // parameters for a stale connection.
        final JWebSocketClient threadClient = client;
        new Thread("sendThread") {
            @Override
            public void run() {
                try {
                    threadClient.connectBlocking();
                    if (threadClient.isOpen() && threadClient == client) {
                        // JSON格式 enter lidar mode
                        threadClient.send(JSONutils.modeEnter(service));
                        // Leaves a 500 ms gap between entering the mode and sending parameters;
                        // sendParameters reads the shared client, which is only checked to be this
                        // connection.
                        Thread.sleep(500);
                        if (threadClient == client) {
                            sendParameters();
                        }
                    }
                } catch (Exception e) {
                    // Any failure, including an interrupted sleep, is printed and the thread ends
                    // with no retry.
                    e.printStackTrace();
                }
            }
        }.start();
        super.onResume();
    }

    @Override
    protected void onPause() {
        // Closing before setting stopFlag is harmless because every send checks client for null
        // and for being open.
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

        // An empty page replaces the stream before the WebView is destroyed; the timer is
        // cancelled and pending handler messages removed so no tick touches released views.
        mVideoView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
        mVideoView.clearCache(true);
        mVideoView.destroy();
        mVideoView = null;
        timerShow.cancel();

        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    public void setVideoViewTouch() {
        // Returning true consumes the touch, so the video area shows the title bar and restarts
        // the hide countdown instead of handling the gesture itself.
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
     * Builds
     * {"op":"call_service","service":"/lidar_app/set_param","args":{"data":[distance,angle,speed]}};
     * org.json writes the Gson array through its toString as a quoted string, so the replace calls
     * strip the quotes, e.g. 0.5, 90 and speed 50 give "data":[0.5,90,0.18].
     */
    private void sendParameters() {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("op", "call_service");
            jsonObject.put("service", "/" + service + "/set_param");
            JSONObject argsJobj = new JSONObject();
            JsonArray dataJArray = new JsonArray();
            dataJArray.add(distancThreshole);
            dataJArray.add(angleThreshold);
            dataJArray.add(convertSpeed(speedValue));
            argsJobj.put("data", dataJArray);
            jsonObject.put("args", argsJobj);
            String jStr = jsonObject.toString().replace("\"[", "[").replace("]\"", "]");
            Log.i("radarparam2", jStr);
            if (client != null && client.isOpen()) {
                client.send(jStr);
            }
        } catch (Exception e) {

        }

    }

    /**
     * Maps slider speed linearly to speed/3 + 1.66, then divides by 100, rounding to two places at
     * each step: 50 gives 18.33 then 0.18, 80 gives 28.33 then 0.28.
     */
    private double convertSpeed(int speed) {
        double result = keep2DoubleValue(speed * 0.3333333333333333 + 1.66);
        return keep2DoubleValue(result / 100.0);
    }

    /**
     * Single-value call to set_threshold with args {"data": distance}; skipped when the socket is
     * not open.
     */
    private void sendDistanceThreshold(double distance) {
        try {
            JSONObject obj = new JSONObject();
            obj.put("op", "call_service");
            obj.put("service", "/" + service + "/set_threshold");
            JSONObject argsJobj = new JSONObject();
            argsJobj.put("data", distance);
            obj.put("args", argsJobj);
            System.out.println(obj.toString());
            if (client != null && client.isOpen()) {
                client.send(obj.toString());
            }
        } catch (Exception e) {

        }

    }

    /**
     * Same shape as the threshold call, sent to set_scan_angle.
     */
    private void sendScanAngleThreshold(double angle) {
        try {
            JSONObject obj = new JSONObject();
            obj.put("op", "call_service");
            obj.put("service", "/" + service + "/set_scan_angle");
            JSONObject argsJobj = new JSONObject();
            argsJobj.put("data", angle);
            obj.put("args", argsJobj);
            System.out.println(obj.toString());
            if (client != null && client.isOpen()) {
                client.send(obj.toString());
            }
        } catch (Exception e) {

        }

    }


    /**
     * new BigDecimal(double) takes the exact binary value, so half-up applies to it: 2.675 is
     * stored as 2.67499... and rounds to 2.67, while 0.699999988 rounds to 0.7.
     */
    private double keep2DoubleValue(double s) {
        BigDecimal bigDecimal = new BigDecimal(s);
        return bigDecimal.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
    }

    private void disconnectAllSocket() {
        try {
            if (client != null) {
                client.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Nulled in finally so that later sends from listeners and the handler skip the socket
            // even if close throws.
            client = null;
        }
    }


    @Override
    public void onBackPressed() {
        // Sends the mode exit only on an open socket before finishing; the socket itself is closed
        // in onPause.
        if (client != null && client.isOpen()) {
            // JSON格式 exit lidar mode
            client.send(JSONutils.modeExit(service));
        }
        finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.contact_button:
                ContactDialog.createDialog(getFragmentManager());
                break;

            case R.id.left_button:
                // Same exit path as the back button.
                if (client != null && client.isOpen()) {
                    // JSON格式 exit lidar mode
                    client.send(JSONutils.modeExit(service));
                }
                finish();
                break;
            case R.id.hide_view:
                titleLayout.setVisibility(View.GONE);
                break;
            case R.id.video_take_photo:



                // getBitmap reports whether the WebView frame was saved; the success toast appends
                // MainActivity.photofile_path.
                if (DisplayUtils.getBitmap(mVideoView)) {
                    Toast.makeText(getBaseContext(), getString(R.string.video_take_photo_text) + MainActivity.photofile_path, Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(getBaseContext(), R.string.save_photo_fail, Toast.LENGTH_LONG).show();
                }

                break;
            default:
        }
    }

    /**
     * Runs on the Timer thread every 50 ms with fixed delay: 500 visible ticks (about 25 s) hide
     * the title bar and 10 ticks send MSG_HALF_SECOND, with view changes routed through mHandler
     * to the UI thread.
     */
    private void SetTimerTaskShowHide() {
        TimerTask task = new TimerTask() {
            @Override
            public void run() {

                // While paused both counters stay frozen, so no heartbeats are triggered.
                if (stopFlag) {
                    return;
                }

                if (titleLayout.getVisibility() == View.VISIBLE) {
                    cntTitle++;
                    if (cntTitle > 500) {
                        Message message = new Message();
                        message.what = MSG_HIDE_VIDEO_TITLE;
                        mHandler.sendMessage(message);

                        cntTitle = 0;
                    }
                } else {
                    cntTitle = 0;
                }

                timerCnt++;
                if (timerCnt >= 10) {

                    Message message = new Message();
                    message.what = MSG_HALF_SECOND;
                    mHandler.sendMessage(message);
                    timerCnt = 0;
                }

            }
        };
        timerShow.schedule(task, 0, 50);
    }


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
                    // Every fourth half-second tick sends a heartbeat if connected; the count
                    // resets even when nothing was sent.
                    Heartbeat++;
                    if (Heartbeat >= 4) {
                        //发送心跳包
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

            // Returning true marks every message handled, so the Handler does not also run its own
            // handleMessage.
            return true;
        }

    }

}
