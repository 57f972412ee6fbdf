/*
 * Controls a lidar-based running mode on a remote device from an Android screen: it shows the
 * device's camera stream in a WebView and talks to the device over a WebSocket on port 9090 using
 * JSON messages. onResume loads the stream and builds a new client, and a background thread
 * connects it, sends a mode-enter message and then the current parameters; onPause closes the
 * client and nulls it. Three switches choose running modes 1 to 3, one at a time, and mode 0 is
 * sent when all are off. Two seek bars set the distance threshold and speed, which sendParameters
 * sends and SharedPreferences keeps. A 50 ms Timer posts to a main-thread Handler that hides the
 * title bar after idle time and sends heartbeats.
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

public class LanderPiAckerRadarActivity extends Activity implements View.OnClickListener{
    /**
     * Message codes for mHandler. The Timer thread posts MSG_HIDE_VIDEO_TITLE and MSG_HALF_SECOND,
     * and the switch listeners post the avoid and follow codes.
     */
    public static final int MSG_HIDE_VIDEO_TITLE = 1;//隐藏标题栏
    public static final int MSG_HIDE_HANDSHAKE = 2;//关闭握手
    public static final int MSG_SEND_TASK = 3;//发任务
    public static final int MSG_HIDE_ATTITUDE = 4;//关闭姿态地图

    public static final int MSG_HALF_SECOND = 5;//0.5秒
    public static final int MSG_DISTANCE_UPDATA = 6;//代表距离信息改变

    public static final int MSG_PLAYTYPE_SUCCESS = 7;  //代表下发播放方式成功
    public static final int MSG_PLAYTYPE_FAIL = 8;  //代表下发播放方式失败

    public static final int MSG_START_AVOID = 9;//开始自动避障
    public static final int MSG_STOP_AVOID = 10;//关闭自动避障

    public static final int MSG_START_FOLLOW = 11;//开始跟随
    public static final int MSG_STOP_FOLLOW = 12;//关闭跟随



    /**
     * Built in onCreate on the main thread, so MsgCallBack runs on the UI thread and may change
     * views even when the Timer thread posted the message.
     */
    private Handler mHandler;

    //视频显示View
    private WebView mVideoView;
    private RelativeLayout titleLayout;//标题栏
    private LinearLayout videoLayout;//视频栏

    private TextView distanceTv;//距离值
    private SeekBar distanceSeekBar;//距离阈值调节条
    private TextView speedTv;//速度值
    private SeekBar speedSeekBar;//速度调节条

    //开关按钮
    private SwitchButton avoidSwitch;
    private SwitchButton followSwitch;
    private SwitchButton alertSwitch;


    ///////////////////////////////////////////////////////////////////////////////////////////
    // 视频地址
    private String url;
    //图片
    private Bitmap bmp;
    private FileOutputStream photofile;
    // 设备IP和ID,通过intent传递;
    private String _deviceIp = "";
    private String _deviceId = "";
    // 心跳计时器
    private int timerCnt = 0;
    /**
     * Counts MSG_HALF_SECOND messages; at 4, about every 2 s, a heartbeat is sent and the count
     * restarts.
     */
    private int Heartbeat=0;
    private int selectMode=0;
    private int selectModeBck=0;//模式
    /**
     * Counts 50 ms ticks while the title bar is visible. The Timer thread increments it and touch
     * handlers reset it to 0.
     */
    private int cntTitle =0;// 隐藏标题栏计时器
    private boolean m_TaskFlag;//任务
    //定时器
    Timer timerShow=new Timer();
    /**
     * Set in onPause and cleared in onResume; while true, the timer task returns at once, so it
     * neither hides the title nor sends heartbeats.
     */
    private boolean stopFlag = false;//停止标志
    private SharedPreferences sp;
    /**
     * Set in onResume when any switch was on before all of them are turned off. The off branch of
     * a switch listener that sees it clears it and returns, so that reset does not send a mode 0
     * command.
     */
    private boolean resumeSetCheck = false;//按钮恢复状态标志

    private String service = "lidar_app";
    /**
     * Replaced in each onResume and set to null in onPause, so every send first checks that it is
     * non-null and open.
     */
    JWebSocketClient client ; //WebSock客户端;

    //参数阈值
    double distancThreshole = 1.0;
    int angleThreshold = 90;
    int speedValue = 50;

    private int video_Width = 640;
    private int video_Height = 400;

    /**
     * Binds views and listeners and restores the saved thresholds. It also scales the WebView so
     * the camera frame fits the screen.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_acker_radar);
        mHandler = new Handler(new LanderPiAckerRadarActivity.MsgCallBack());

        Intent intent; //用于从MainActivity传递数值过来的对象;
        intent = getIntent(); //初始化intent;
        //获取设备IP和ID.
        _deviceIp = intent.getStringExtra("deviceip");
        _deviceId = intent.getStringExtra("deviceid");

        titleLayout = (RelativeLayout) findViewById(R.id.titleView);
        mVideoView = (WebView) findViewById(R.id.video);

        /*********控制视频缩放********/
        video_Width  = CalcTool.getDeviceCameraWidth(_deviceId);
        video_Height  = CalcTool.getDeviceCameraHeight(_deviceId);
        // CalcTool returns -1 when it has no size for this device id, so 640x400 is used instead.
        if(video_Width == -1) video_Width =640;
        if(video_Height == -1) video_Height=400;

        // setInitialScale takes a percentage. temp fits the frame height to the screen, and temp1
        // fits the frame width into 3/3.8 of the screen width. With a 1080x2340 screen and a
        // 640x400 frame, temp is 270 and temp1 is 2340*300/2432 ≈ 288.6, so the scale is 270.
        double temp = MainActivity.screenHigh * 100.0 / video_Height;

        double temp1 = MainActivity.screenWidth * 3 * 100.0 / (video_Width *3.8);
        int showScale = (int) Math.min(temp, temp1);
        mVideoView.setInitialScale(showScale);
        /********************************/

        videoLayout = (LinearLayout) findViewById(R.id.video_layout);
        avoidSwitch = (SwitchButton) findViewById(R.id.avoid_switch_button);
        avoidSwitch.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SwitchButton view, boolean isChecked) {
                Message m = new Message();
                // Turning avoid on sends mode 1 and then turns the other two switches off. When
                // their listeners run their off branch, avoid is already checked, so they send no
                // mode 0 after mode 1.
                if(isChecked){
                    if (client != null && client.isOpen()) {
                        client.send(JSONutils.sendRunningMode(service,1));
                        m.what = MSG_START_AVOID;
                        mHandler.sendMessage(m);
                    }
                    followSwitch.setChecked(false);
                    alertSwitch.setChecked(false);
                    resumeSetCheck = false;
                }else{
                    if(resumeSetCheck){
                        resumeSetCheck = false;
                        return;
                    }
                    // Mode 0 goes out only when no other switch is on. This keeps a switch that
                    // was just turned off by another one from cancelling the new mode.
                    if(!followSwitch.isChecked() &&
                            !alertSwitch.isChecked()){
                        if (client != null && client.isOpen()) {
                            client.send(JSONutils.sendRunningMode(service, 0));
                            m.what = MSG_STOP_AVOID;
                            mHandler.sendMessage(m);
                        }
                    }
                }
            }
        });

        followSwitch = (SwitchButton) findViewById(R.id.follow_switch_button);
        followSwitch.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SwitchButton view, boolean isChecked) {
                Message m = new Message();
                // Same pattern as avoid, with mode 2.
                if(isChecked){
                    if (client != null && client.isOpen()) {
                        client.send(JSONutils.sendRunningMode(service,2));
                        m.what = MSG_START_FOLLOW;
                        mHandler.sendMessage(m);
                    }
                    avoidSwitch.setChecked(false);
                    alertSwitch.setChecked(false);
                    resumeSetCheck = false;
                }else{
                    if(resumeSetCheck){
                        resumeSetCheck = false;
                        return;
                    }
                    if(!avoidSwitch.isChecked() &&
                            !alertSwitch.isChecked()){
                        if (client != null && client.isOpen()) {
                            client.send(JSONutils.sendRunningMode(service, 0));
                            m.what = MSG_STOP_FOLLOW;
                            mHandler.sendMessage(m);
                        }
                    }
                }
            }
        });

        alertSwitch = (SwitchButton) findViewById(R.id.alert_switch_button);
        alertSwitch.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SwitchButton view, boolean isChecked) {
                Message m = new Message();
                // Same pattern with mode 3. It posts the follow start and stop codes, not separate
                // ones.
                if(isChecked){
                    if (client != null && client.isOpen()) {
                        client.send(JSONutils.sendRunningMode(service,3));
                        m.what = MSG_START_FOLLOW;
                        mHandler.sendMessage(m);
                    }
                    avoidSwitch.setChecked(false);
                    followSwitch.setChecked(false);
                    resumeSetCheck = false;
                }else{
                    if(resumeSetCheck){
                        resumeSetCheck = false;
                        return;
                    }
                    if(!avoidSwitch.isChecked() &&
                            !followSwitch.isChecked()){
                        if (client != null && client.isOpen()) {
                            client.send(JSONutils.sendRunningMode(service, 0));
                            m.what = MSG_STOP_FOLLOW;
                            mHandler.sendMessage(m);
                        }
                    }
                }
            }
        });

        sp = getSharedPreferences("jetrover" , MODE_PRIVATE);
        // getFloat returns a float, so for example 0.7f widens to 0.699999988..., and
        // keep2DoubleValue rounds it back to 0.70 before the value is shown or used for the bar
        // position.
        distancThreshole = sp.getFloat("jetrover_distance", 0.5f);
        distancThreshole = keep2DoubleValue(distancThreshole);

        //设置距离阈值,进度值加3后除以10
        distanceTv = (TextView) findViewById(R.id.distance_tv);
        distanceSeekBar = (SeekBar) findViewById(R.id.distance_seekbar);
        distanceTv.setText(String.valueOf(distancThreshole));
        // Inverse of the progress+3 over 10 mapping. The default 0.5 gives progress 2, and 2+3
        // over 10 gives 0.5 again.
        distanceSeekBar.setProgress((int)(distancThreshole * 10) - 3);
        distanceSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // Only updates the field and the label while dragging. The command is sent, and
                // the value saved, once when the touch is released.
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
                sp.edit().putFloat("jetrover_distance", (float) distancThreshole).apply();
            }
        });

        // Speed is stored as progress + 10, so the default 50 puts the bar at 40. At progress 0
        // the speed is 10.
        speedValue = sp.getInt("jetrover_radar_speed", 50);
        //设置速度,进度值加10
        speedTv = (TextView) findViewById(R.id.speed_tv);
        speedSeekBar = (SeekBar) findViewById(R.id.speed_seekbar);
        speedTv.setText(String.valueOf(speedValue));
        speedSeekBar.setProgress(speedValue - 10);
        speedSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                speedValue = i + 10;
                speedTv.setText(String.valueOf(speedValue));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                speedValue = speedSeekBar.getProgress() + 10;
                sendParameters();
                speedTv.setText(String.valueOf(speedValue));
                sp.edit().putInt("jetrover_radar_speed", speedValue).apply();
            }
        });

        // 绑定触摸查看事件
        setVideoViewTouch();
        // 标题栏定时隐藏;
        SetTimerTaskShowHide();
    }



    /**
     * Each resume reloads the stream and builds a fresh WebSocket client, because onPause closed
     * and nulled the last one.
     */
    @Override
    protected void onResume() {
        // 视频web界面
        url = "http://";
        url += _deviceIp;
        url += ":8080/stream?topic=/ascamera/camera_publisher/rgb0/image";
        mVideoView.loadUrl(url);
        stopFlag = false;
/*********************************************************************************************************/
        URI uri = URI.create("ws://" + _deviceIp + ":9090");
        // Every switch is turned off because the device's running mode is not read back here. The
        // user turns a mode on again after returning.
        resumeSetCheck = avoidSwitch.isChecked() || followSwitch.isChecked() || alertSwitch.isChecked();
        avoidSwitch.setChecked(false);
        followSwitch.setChecked(false);
        alertSwitch.setChecked(false);

        // Received messages are only logged; nothing here acts on replies.
        client = new JWebSocketClient(uri) {
            @Override
            public void onMessage(String message) {
                //message就是接收到的消息
                Log.e("JWebSClientService", message);
            }
        };
        // connectBlocking waits until the connection opens or fails, so it runs on its own thread
        // to keep the UI thread free. Any failure is caught and printed.
        final Thread webSocketSendThread = new Thread("sendThread") {
            @Override
            public void run() {
                try {

                    client.connectBlocking();
                    if (client != null && client.isOpen()) {
                        client.send(JSONutils.modeEnter(service));
                        // Waits half a second after mode-enter before sending parameters, so the
                        // device has time to handle the mode change first.
                        Thread.sleep(500);
                        sendParameters();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        webSocketSendThread.start();

/*********************************************************************************************************/
        super.onResume();
    }

    /**
     * Closes the socket before stopping the timer work. The heartbeat check on client then finds
     * it null and sends nothing while paused.
     */
    @Override
    protected void onPause() {
        disconnectAllSocket();
        stopFlag = true;
        super.onPause();
    }

    //=========================================对应生命周期============================================//
    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    // 销毁时调用;
    protected void onDestroy() {
        // 清空并停止视频页面
        mVideoView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
        mVideoView.clearCache(true);
        mVideoView.destroy();
        mVideoView = null;


        WebSocketUtils.disconnectAllSocket( client);

        // Stops the Timer thread and removes queued messages, so a pending hide or heartbeat does
        // not run after the views are gone.
        timerShow.cancel();
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    //=========================================对应生命周期============================================//

//=========================================设置视频============================================//
    /**
     * 点击互动
     */
    public void setVideoViewTouch() {
        // Any touch on the video area shows the title bar and resets cntTitle, which starts the 25
        // s hide countdown again. Returning true uses up the touch, so the WebView does not scroll
        // or zoom.
        videoLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                titleLayout.setVisibility(View.VISIBLE);
                cntTitle =0;
                return true;
            }
        });
        mVideoView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                titleLayout.setVisibility(View.VISIBLE);
                cntTitle =0;
                return true;
            }
        });
    }

    /*
     * 设置param参数
     *
     **/
    private void sendParameters(){
        // Sends one call_service message with data [distance, angle, speed], where speed goes
        // through convertSpeed. The service name depends on whether the device id contains "ROS2".
        // A closed or null client makes this a no-op, and any exception is swallowed.
        try {
            JSONObject message = new JSONObject();
            message.put("op", "call_service");
            if(_deviceId.contains("ROS2")){
                message.put("service", "/lidar_app/set_param");
            }else{
                message.put("service", "/lidar_app/set_parameters");
            }
            JSONObject args = new JSONObject();
            // Uses a Gson JsonArray inside an org.json object. org.json writes the array as its
            // quoted toString text, and the replacements below turn that back into a bare array.
            JsonArray arr = new JsonArray();
            arr.add(distancThreshole);
            arr.add(angleThreshold);
            arr.add(convertSpeed(speedValue));
            args.put("data", arr);
            message.put("args", args);
            // 数组被当作字符串写入,去掉两侧引号
            String strFind = message.toString().replace("\"[", "[");
            strFind = strFind.replace("]\"", "]");
            Log.i("radar_params", strFind);

            if(client!=null && client.isOpen()){
                client.send(strFind);
            }

        } catch (Exception e){};
    }

    /**
     * Maps the 10-based speed to the sent value: for 50, 1.66 + 50/3 = 18.3266..., which rounds to
     * 18.33; divided by 100 that is 0.1833, which rounds to 0.18.
     */
    private double convertSpeed(int _value){
        double temp = keep2DoubleValue(1.66 + _value * (1.0/3.0));
        return keep2DoubleValue(temp / 100.0);
    }

    /**
     * Sends one value to /lidar_app/set_threshold, only while the client is open, and swallows any
     * error.
     */
    private void sendDistanceThreshold(double value){
        try {
            JSONObject message = new JSONObject();
            message.put("op", "call_service");
            message.put("service", "/lidar_app/set_threshold");
            JSONObject args = new JSONObject();
            args.put("data", value);
            message.put("args", args);
            System.out.println(message.toString());

            if(client!=null && client.isOpen()){
                client.send(message.toString());
            }

        } catch (Exception e){};
    }

    /**
     * Same shape as sendDistanceThreshold, sent to /lidar_app/set_scan_angle.
     */
    private void sendScanAngleThreshold(double value){
        try {
            JSONObject message = new JSONObject();
            message.put("op", "call_service");
            message.put("service", "/lidar_app/set_scan_angle");
            JSONObject args = new JSONObject();
            args.put("data", value);
            message.put("args", args);
            System.out.println(message.toString());

            if(client!=null && client.isOpen()){
                client.send(message.toString());
            }

        } catch (Exception e){};
    }

    /**
     * new BigDecimal(double) keeps the exact binary value, and HALF_UP at scale 2 then rounds it.
     * For example, 0.18329 becomes 0.18 and 0.125 becomes 0.13.
     */
    private double keep2DoubleValue(double _value){
        BigDecimal bigDecimal=new BigDecimal(_value);
        //保留2位小数
        bigDecimal = bigDecimal.setScale(2, BigDecimal.ROUND_HALF_UP);
        _value = bigDecimal.doubleValue();
        return _value;
    }

    /**
     * socket断开
     */
    private void disconnectAllSocket() {
        // The finally block nulls client even when close throws, so every later null check skips
        // sending.
        try {
            //断开原有连接
            if (client != null) {
                //关闭WebSock通讯.
                client.close();
            }
        }catch (Exception e) {e.printStackTrace(); }
        finally {
            client = null;
        } //赋空值
    }


/*=================================点击事件=======================================*/
    // 促发返回键事件
    @Override
    public void onBackPressed() {
        // Sends mode-exit before closing the screen so the device leaves this mode; with no open
        // connection it just finishes.
        if (client != null && client.isOpen()) {
            client.send(JSONutils.modeExit(service));
        }
        finish();
    }
    /*
     * 返回键,拍照,联系和隐藏按钮主要功能函数;
     *
     **/
    @Override
    public void onClick(View v) {
        // Back sends mode-exit and finishes, like onBackPressed. The photo case reports the saved
        // path or a failure through a long Toast.
        switch (v.getId()) {
            //返回按钮
            case R.id.left_button: {
                if (client != null && client.isOpen()) {
                    client.send(JSONutils.modeExit(service));
                }
                finish();
                break;
            }
            case R.id.hide_view:
                titleLayout.setVisibility(View.GONE);
                break;
            case R.id.contact_button:
                ContactDialog.createDialog(getFragmentManager());
                break;
            case R.id.video_take_photo:
                if (DisplayUtils.getBitmap(mVideoView)) {
                    // 提示保存路径
                    Toast.makeText(getBaseContext(), getString(R.string.video_take_photo_text) + MainActivity.photofile_path,
                            Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(getBaseContext(), R.string.save_photo_fail,
                            Toast.LENGTH_LONG).show();
                }
            default:
                break;
        }
    }



/*=================================其他辅助函数=============================================*/

    class MsgCallBack implements Handler.Callback {// 回调函数
        /**
         * Handles codes on the UI thread and returns true for all of them, so the Handler's own
         * handleMessage is never reached.
         */
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_HALF_SECOND: //0.5s
                    Heartbeat++;
                    if(Heartbeat>=4){         //发送心跳
                        if (client != null && client.isOpen()) {
                            client.send(JSONutils.sendHeartBeat(service));
                        }
                        Heartbeat=0;
                    }
                    break;

                case MSG_HIDE_VIDEO_TITLE://隐藏顶部状态栏
                    titleLayout.setVisibility(View.GONE);
                    break;
                case MSG_PLAYTYPE_SUCCESS:
                    // A successful play type commits selectMode as the new backup, and a failure
                    // rolls selectMode back to it.
                    selectModeBck = selectMode;
                    break;
                case MSG_PLAYTYPE_FAIL:
                    selectMode = selectModeBck;
                    break;
                case MSG_SEND_TASK:
                    m_TaskFlag = !m_TaskFlag;
                    break;
                case MSG_HIDE_HANDSHAKE:
                    break;
                case MSG_HIDE_ATTITUDE:
                    break;
                default:
                    break;
            }
            return true;
        }
    }

    /*
     *定时器 标题栏显示25秒后隐藏
     *
     **/
    private void SetTimerTaskShowHide() {
        // Runs every 50 ms with no initial delay on the Timer's own thread. UI work is passed to
        // mHandler through messages.
        timerShow.schedule(new TimerTask() {
            //定时器要执行的任务
            @Override
            public void run() {
                if(stopFlag)    return;
                if (titleLayout.getVisibility() == View.VISIBLE) {//界面显示
                    // 500 ticks of 50 ms is 25 s of visible title with no touch. The counter then
                    // restarts and a hide message is posted.
                    if (++cntTitle > 500) { //大于25秒清0
                        Message message = new Message();
                        message.what = MSG_HIDE_VIDEO_TITLE;
                        mHandler.sendMessage(message);
                        cntTitle = 0;
                    }
                } else {
                    // A hidden title keeps the count at 0, so the next time it is shown it gets
                    // the full 25 s.
                    cntTitle = 0;
                }

                if (++timerCnt >= 10) {
                    Message message = new Message();
                    message.what = MSG_HALF_SECOND;
                    mHandler.sendMessage(message);
                    timerCnt = 0;
                }
            }
        }, 0, 50); //50毫秒的定时器
    }


}
