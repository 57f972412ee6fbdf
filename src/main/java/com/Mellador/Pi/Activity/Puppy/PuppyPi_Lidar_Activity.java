/*
 * Shows the robot's camera stream in a WebView and drives a lidar mode on the robot over a
 * websocket, using rosbridge-style JSON messages. onResume loads the stream and opens a fresh
 * JWebSocketClient on a background thread. That thread sends the mode-enter message and then the
 * current distance, angle and speed parameters; onPause closes and nulls the client. Three
 * switches pick mutually exclusive running modes 1 to 3 and send mode 0 only when the last one is
 * turned off, while two seek bars edit values that are saved to SharedPreferences and resent when
 * a drag ends. A 50 ms Timer posts messages to a main-thread Handler, which hides the title bar
 * after an idle period and sends a heartbeat every two seconds.
 */
package com.Mellador.Pi.Activity.Puppy;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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

import com.Mellador.Pi.GuidanceAtivity;
import com.Mellador.Pi.MainActivity;
import com.Mellador.Pi.R;
import com.Mellador.Pi.connect.JWebSocketClient;
import com.Mellador.Pi.utils.DisplayUtils;
import com.Mellador.Pi.utils.JSONutils;
import com.Mellador.Pi.widget.ContactDialog;
import com.google.gson.JsonArray;
import com.suke.widget.SwitchButton;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URI;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * ros小车视频页面
 */

public class PuppyPi_Lidar_Activity extends Activity implements View.OnClickListener {
    /**
     * Message codes for mHandler; MsgCallBack acts on MSG_HIDE_VIDEO_TITLE, MSG_HALF_SECOND,
     * MSG_PLAYTYPE_SUCCESS, MSG_PLAYTYPE_FAIL and MSG_SEND_TASK, and every other code falls to its
     * default branch.
     */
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
    public static final int MSG_STOP_FOLLOW = 12;
    private WebView mVideoView;
    private LinearLayout videoLayout;
    private String url;
    private String _deviceIp = "";
    //定时器
    private int Heartbeat = 0;
    private Handler mHandler;
    private boolean m_TaskFlag;
    /**
     * selectModeBck holds the last confirmed selectMode: MSG_PLAYTYPE_SUCCESS copies selectMode
     * into it and MSG_PLAYTYPE_FAIL restores selectMode from it.
     */
    private int selectMode = 0;
    private int selectModeBck = 0;
    /**
     * The main thread replaces this in every onResume and nulls it in onPause, while the
     * connecting thread reads it; volatile makes the latest reference visible to that thread's
     * identity checks.
     */
    volatile JWebSocketClient client;
    private RelativeLayout titleLayout;
    /**
     * Counts 50 ms timer ticks while the title bar is visible; any touch on the video resets it to
     * 0.
     */
    private int cntTitle = 0;
    Timer timerShow = new Timer();
    /**
     * Set in onPause and cleared in onResume; while true the timer task returns at once, so
     * neither the title countdown nor the heartbeat advances.
     */
    private boolean stopFlag = false;

    private SeekBar distanceSeekBar;
    private SeekBar scanAngleSeekBar;
    private TextView distanceTv;
    private TextView scanAngleTv;
    private SwitchButton avoidSwitch;
    private SwitchButton followSwitch;
    private SwitchButton alertSwitch;
    /**
     * True from onResume's switch reset until one switch's off-branch consumes it or any switch is
     * turned on; while true, an off-branch returns without sending mode 0.
     */
    private boolean resumeSetCheck = false;
    private SharedPreferences sp;
    private int timerCnt = 0;
    /**
     * Service name passed to the JSONutils running-mode, heartbeat, enter and exit messages.
     */
    private String service = "lidar_app";
    double distancThreshole = 0.5;     // 触发雷达避障的距离阈值
    int angleThreshold = 90;          // 触发雷达避障的角度阈值
    private SeekBar speedSeekBar;
    private TextView speedTv;
    /**
     * Speed slider value; the bar's progress is this minus 10, so the default 50 sits at progress
     * 40.
     */
    int speedValue = 50;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_puppypi_lidar);
        // Created on the main thread, so MsgCallBack runs there and may touch views; the timer
        // task only posts messages to it.
        mHandler = new Handler(new MsgCallBack());
        _deviceIp = getIntent().getStringExtra("deviceip");
        titleLayout = (RelativeLayout) findViewById(R.id.titleView);
        mVideoView = (WebView) findViewById(R.id.video);
        // Initial zoom in percent is the smaller of height*100/480 and width*3*100/2688; a
        // 1080-high, 2340-wide screen gives min(225, 261.2), so 225.
        double mIntialScale = Math.min(GuidanceAtivity.screenHigh * 100.0 / 480.0, GuidanceAtivity.screenWidth * 3 * 100.0 / 2688.0);
        mVideoView.setInitialScale((int) mIntialScale);
        videoLayout = (LinearLayout) findViewById(R.id.video_layout);
        avoidSwitch = (SwitchButton) findViewById(R.id.avoid_switch_button);
        avoidSwitch.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SwitchButton view, boolean isChecked) {
                Message msg = new Message();
                // Turning avoid on sends mode 1 and unchecks the other two; their off-branches see
                // avoidSwitch still checked and so send no mode 0.
                if (isChecked) {
                    if (client != null && client.isOpen()) {
                        client.send(JSONutils.sendRunningMode(service, 1));
                        msg.what = MSG_START_AVOID;
                        mHandler.sendMessage(msg);
                    }
                    followSwitch.setChecked(false);
                    alertSwitch.setChecked(false);
                    resumeSetCheck = false;
                } else {
                    // This off-event came from the switch reset in onResume; consume the flag and
                    // send nothing.
                    if (resumeSetCheck) {
                        resumeSetCheck = false;
                        return;
                    }
                    // Mode 0 is sent only when no switch remains on, so moving straight from one
                    // mode to another never passes through mode 0.
                    if (!followSwitch.isChecked() && !alertSwitch.isChecked()) {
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
                    if (client != null && client.isOpen()) {
                        // Follow selects running mode 2, with the same exclusivity and stop rules
                        // as the avoid switch.
                        client.send(JSONutils.sendRunningMode(service, 2));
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
                    if (!avoidSwitch.isChecked() && !alertSwitch.isChecked()) {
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
                        // Alert selects running mode 3, again unchecking the other two switches.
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
                            client.send(JSONutils.sendRunningMode(service, 0));
                            msg.what = MSG_STOP_FOLLOW;
                            mHandler.sendMessage(msg);
                        }
                    }

                }
            }
        });
        sp = getSharedPreferences("jethexapro", Context.MODE_PRIVATE);
        distancThreshole = sp.getFloat("jethexapro_distance", (float) distancThreshole);
        // The saved float is rounded to two decimals before use: (double)0.7f is 0.69999998…,
        // which times 10 would truncate to 6 and set the bar one step low, while the rounded 0.7
        // gives 7.
        distancThreshole = keep2DoubleValue(distancThreshole);
        distanceTv = (TextView) findViewById(R.id.distance_tv);
        distanceSeekBar = (SeekBar) findViewById(R.id.distance_seekbar);
        distanceTv.setText(String.valueOf(distancThreshole));
        // Progress p maps to distance (p + 5) / 10, so the default 0.5 is progress 0 and progress
        // 10 is 1.5.
        distanceSeekBar.setProgress((int) (distancThreshole * 10) - 5);
        distanceSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // During a drag only the local value and label change; the parameters are sent and
                // saved once, on release.
                distancThreshole = ((double) distanceSeekBar.getProgress() + 5) / 10;
                distanceTv.setText(String.valueOf((distanceSeekBar.getProgress() + 5) / 10.0));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                distancThreshole = ((double) distanceSeekBar.getProgress() + 5) / 10;
                // Distance, angle and speed always go out together, because set_parameters takes
                // all three in one array.
                sendParameters();
                distanceTv.setText(String.valueOf((distanceSeekBar.getProgress() + 5) / 10.0));
                sp.edit().putFloat("jethexapro_distance", (float) distancThreshole).apply();
            }
        });
        // Speed is saved as an int under its own key; progress p maps to p + 10.
        speedValue = sp.getInt("puppypi_radar_speed", speedValue);
        speedTv = (TextView) findViewById(R.id.speed_tv);
        speedSeekBar = (SeekBar) findViewById(R.id.speed_seekbar);
        speedTv.setText(String.valueOf(speedValue));
        speedSeekBar.setProgress(speedValue - 10);
        speedSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                speedValue = seekBar.getProgress() + 10;
                speedTv.setText(String.valueOf(speedValue));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                speedValue = seekBar.getProgress() + 10;
                sendParameters();
                speedTv.setText(String.valueOf(speedValue));
                sp.edit().putInt("puppypi_radar_speed", speedValue).apply();
            }
        });
        setVideoViewTouch();
        //定时执行
        SetTimerTaskShowHide();
    }

    @Override
    protected void onResume() {
        // Reloads the camera stream on port 8080 for the /usb_cam/image_raw topic each time the
        // activity becomes visible.
        url = "http://";
        url += _deviceIp;
        //添加8080端口
        url += ":8080/stream?topic=/usb_cam/image_raw";
        mVideoView.loadUrl(url);
        // Clearing stopFlag resumes the title countdown and heartbeat that onPause paused.
        stopFlag = false;
        // The websocket goes to port 9090 on the same device.
        URI uri = URI.create("ws://" + _deviceIp + ":9090");
        // Set before the three setChecked(false) calls below, so that resetting the switches sends
        // no stop command.
        resumeSetCheck = true;
        avoidSwitch.setChecked(false);
        followSwitch.setChecked(false);
        alertSwitch.setChecked(false);
        // A new client is made on every resume; incoming messages are only logged.
        client = new JWebSocketClient(uri) {
            @Override
            public void onMessage(String message) {
                Log.e("JWebSClientService", message);
            }
        };
        // The thread keeps its own reference and compares it with the field, so a client that
        // onPause has closed and nulled, or a later onResume has replaced, sends nothing.
        final JWebSocketClient threadClient = client;
        Thread thread_send = new Thread("sendThread") {
            @Override
            public void run() {
                try {
                    // connectBlocking waits for the handshake, which is why connecting runs off
                    // the main thread.
                    threadClient.connectBlocking();
                    if (threadClient.isOpen() && threadClient == client) {
                        threadClient.send(JSONutils.modeEnter(service));
                        // Half a second separates the mode-enter message from the parameter call,
                        // and the identity check is repeated after the wait.
                        Thread.sleep(500);
                        if (threadClient == client) {
                            sendParameters();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        thread_send.start();
        super.onResume();
    }

    @Override
    protected void onPause() {
        // Closing and nulling the field here makes every later send guard skip until onResume
        // connects again.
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
        // The WebView is switched to an empty page before being destroyed; the timer is cancelled
        // and pending handler messages dropped so neither reaches the torn-down views.
        mVideoView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
        mVideoView.clearCache(true);
        mVideoView.destroy();
        mVideoView = null;
        timerShow.cancel();
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    //设置视频框点击事件
    public void setVideoViewTouch() {
        // Any touch on the video area shows the title bar and restarts its 25-second countdown.
        videoLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                titleLayout.setVisibility(View.VISIBLE);
                cntTitle = 0;
                return true;
            }
        });
        // Returning true consumes the event, so the WebView itself never receives the touch.
        mVideoView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                titleLayout.setVisibility(View.VISIBLE);
                cntTitle = 0;
                return true;
            }
        });
    }

    private void sendParameters() {
        try {
            // Builds a call to /lidar_app/set_parameters whose data is the array [distance, angle,
            // speed], for example [0.5,90,50]; failures are swallowed and nothing is sent without
            // an open client.
            JSONObject payload = new JSONObject();
            payload.put("op", "call_service");
            payload.put("service", "/lidar_app/set_parameters");

            JSONObject args = new JSONObject();
            JsonArray jsonArrayParams = new JsonArray();
            jsonArrayParams.add(distancThreshole);
            jsonArrayParams.add(angleThreshold);
            jsonArrayParams.add(speedValue);
            args.put("data", jsonArrayParams);
            payload.put("args", args);
            String str = payload.toString();
            // org.json does not know Gson's JsonArray and writes its text as a quoted string,
            // giving "data":"[0.5,90,50]"; these two replacements drop the quotes so data becomes
            // a real JSON array.
            str = str.replace("\"[", "[");
            str = str.replace("]\"", "]");
            Log.i("hiwonder2", str);
            if (client != null && client.isOpen()) {
                client.send(str);
            }
        } catch (Exception ex) {
        }
    }

    private double convertSpeed(int speedValue){
        // Maps the slider value to a speed with two roundings: 50 gives 50/3 + 1.66 = 18.33, then
        // 0.1833, rounded to 0.18; 10 gives 4.99, then 0.05.
        double speed = (double) speedValue * (1.0 / 3) + 1.66;
        speed = keep2DoubleValue(speed);
        speed /= 100;
        speed = keep2DoubleValue(speed);
        return speed;
    }

    private void sendDistanceThreshold(double threshold) {
        try {
            // Sends the distance alone, as a single number, to set_threshold;
            // sendScanAngleThreshold below does the same for set_scan_angle.
            JSONObject control = new JSONObject();
            control.put("op", "call_service");
            control.put("service", "/lidar_app/set_threshold");
            JSONObject args = new JSONObject();
            args.put("data", threshold);
            control.put("args", args);
            System.out.println(control.toString());
            if (client != null && client.isOpen()) {
                client.send(control.toString());
            }
        } catch (Exception e) {
        }
    }

    private void sendScanAngleThreshold(double threshold) {
        try {
            JSONObject control = new JSONObject();
            control.put("op", "call_service");
            control.put("service", "/lidar_app/set_scan_angle");
            JSONObject args = new JSONObject();
            args.put("data", threshold);
            control.put("args", args);
            System.out.println(control.toString());
            if (client != null && client.isOpen()) {
                client.send(control.toString());
            }
        } catch (Exception e) {
        }
    }

    /*
  获取屏幕位图
   */
    private void getBitmap() {
        // The snapshot is fetched and written on a background thread because it opens a network
        // stream; any exception ends the thread silently, with no file and no toast.
        Thread thread = new Thread() {
            @Override
            public void run() {
                try {
                    URL mURL = null;
                    InputStream is;
                    String url = "http://";
                    url += _deviceIp;
                    //添加8080端口
                    url += ":8080/snapshot?topic=/usb_cam/image_raw";
                    mURL = new URL(url);
                    is = mURL.openStream();
                    if (is != null) {
                        Bitmap bmp = BitmapFactory.decodeStream(is);
                        is.close();
                        // An undecodable reply returns before any file is created.
                        if (bmp == null) return;
                        SimpleDateFormat sDateFormat = new SimpleDateFormat("HH-mm-ss");
                        String date = sDateFormat.format(new Date(System.currentTimeMillis()));
                        int maxPhotoNum = DisplayUtils.nextPhotoNumber(new File(MainActivity.photofile_path));
                        //存储图片
                        FileOutputStream photofile;
                        // Numbers below 10 get a leading zero, so photo 7 taken at 14:05:09 is
                        // saved as "IMG _07  14-05-09.jpg" under MainActivity.photofile_path.
                        if (maxPhotoNum < 10)
                            photofile = new FileOutputStream(MainActivity.photofile_path + "/IMG _0" + maxPhotoNum + "  " + date + ".jpg");
                        else
                            photofile = new FileOutputStream(MainActivity.photofile_path + "/IMG _" + maxPhotoNum + "  " + date + ".jpg");

                        if (photofile != null) {
                            bmp.compress(Bitmap.CompressFormat.JPEG, 100, photofile);
                            try {
                                photofile.flush();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            try {
                                photofile.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            photofile = null;
                            // The toast is posted to the UI thread, and only after the file has
                            // been closed.
                            runOnUiThread(() -> Toast.makeText(getBaseContext(), getString(R.string.video_take_photo_text) + MainActivity.photofile_path, Toast.LENGTH_LONG).show());
                        }
                    }
                } catch (Exception e) {

                }
            }
        };
        thread.start();
    }

    private double keep2DoubleValue(double value) {
        //保留2位
        BigDecimal valueRounded = new BigDecimal(value);
        valueRounded = valueRounded.setScale(2, RoundingMode.HALF_UP);
        value = valueRounded.doubleValue();
        return value;
    }

    /**
     * 关闭所有的socket
     */
    private void disconnectAllSocket() {
        try {
            // The finally nulls the field even if close throws, so the send guards and the
            // connecting thread's identity check treat the old client as gone.
            if (client != null) client.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            client = null;
        }
    }

    /**
     * 返回按键键值处理
     */
    @Override
    public void onBackPressed() {
        // Stops motion with a zero velocity and leaves the lidar mode before finishing; with no
        // open socket it just finishes.
        if (client != null && client.isOpen()) {
            controlAheadCmd(0, 0, 0);
            client.send(JSONutils.modeExit(service));
        }
        finish();
    }

    /**
     * button事件处理
     *
     * @param v 按键view
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Same exit sequence as onBackPressed.
            case R.id.left_button:
                if (client != null && client.isOpen()) {
                    controlAheadCmd(0, 0, 0);
                    client.send(JSONutils.modeExit(service));
                }
                finish();
                break;
            case R.id.hide_view:
                titleLayout.setVisibility(View.GONE);
                break;
            case R.id.video_take_photo:
                //拍照功能
                getBitmap();
                //弹出提示
                // The confirmation is shown by the background thread once the photo is written.
                break;
            case R.id.contact_button:
                ContactDialog.createDialog(getFragmentManager());
                break;
            default:
                break;
        }
    }

    /**
     * 前后左右运动控制指令
     *
     * @param x        前进/后退线速度
     * @param y        侧向线速度
     * @param yaw_rate 转向角速度
     */
    private void controlAheadCmd(double x, double y, double yaw_rate) {
        Log.e("hiwonder2", "发送控制指令");
        //创建json，并填充内容
        JSONObject json = new JSONObject();
        try {
            // Publishes a rosbridge message on the autogait velocity topic carrying x, y and
            // yaw_rate; within this activity it is only called with all zeros, to stop.
            json.put("op", "publish");
            json.put("topic", "/puppy_control/velocity/autogait");
            JSONObject msgTmp = new JSONObject();
            msgTmp.put("x", x);
            msgTmp.put("y", y);
            msgTmp.put("yaw_rate", yaw_rate);
            json.put("msg", msgTmp);
            System.out.println(json.toString());
            if (client != null && client.isOpen()) {
                client.send(json.toString());
            }
        } catch (Exception e) {
        }
    }

    /**
     * 发送定时器在指定时间执行的代码
     */
    private void SetTimerTaskShowHide() {
        // Runs on the Timer's own thread every 50 ms, so view changes and socket sends are handed
        // to mHandler rather than made here.
        TimerTask taskShow = new TimerTask() {
            @Override
            public void run() {
                if (stopFlag) return;
                /* 标题定时器 */
                if (titleLayout.getVisibility() == View.VISIBLE) {
                    cntTitle++;
                    // The count must pass 500, so 501 ticks of 50 ms, about 25 s without a touch,
                    // hide the title bar.
                    if (cntTitle > 500) {   //50ms单位    //25s后自动隐藏标题和动作栏
                        Message message = new Message();
                        message.what = MSG_HIDE_VIDEO_TITLE;
                        mHandler.sendMessage(message);
                        cntTitle = 0;
                    }
                } else {
                    cntTitle = 0;
                }
                /* 0.5s事件 */
                timerCnt = timerCnt + 1;
                // Every 10 ticks, 0.5 s, posts MSG_HALF_SECOND.
                if (timerCnt >= 10) {   //0.5s发送一次
                    Message msg = new Message();
                    msg.what = MSG_HALF_SECOND;
                    mHandler.sendMessage(msg);
                    timerCnt = 0;
                }
            }
        };
        timerShow.schedule(taskShow, 0, 50);  //参数：1,任务体 2,延迟执行时间 3,间隔时间ms。
    }

    /**
     * 定时器事件执行的代码
     */
    class MsgCallBack implements Handler.Callback {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_HIDE_VIDEO_TITLE://隐藏标题和动作栏
                    titleLayout.setVisibility(View.GONE);
                    break;
                case MSG_HALF_SECOND://0.5秒中断一次
                    Heartbeat++;
                    // Four half-second events make one heartbeat every 2 s, sent only while the
                    // socket is open; the counter resets either way.
                    if (Heartbeat >= 4) {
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
                case MSG_SEND_TASK:
                    m_TaskFlag = !m_TaskFlag;
                    break;
                default:
                    break;
            }
            // Returning true for every code marks it handled, so the Handler's own handleMessage
            // is never called.
            return true;
        }
    }

}
