/*
 * Runs the robot arm's palletizing mode: it streams the arm camera's processed video into a
 * WebView, talks to the robot over a websocket, and lets the user start or stop palletizing, take
 * snapshots and leave. On creation a background thread connects the socket and sends "enter"; the
 * switch sends set_running true or false, and back or the left button sends "exit" before
 * finishing. A 50 ms Timer thread counts ticks and posts messages to a main-thread Handler. The
 * Handler hides the title bar after about 25 s, hides the loading placeholder once after about 5
 * s, and sends a heartbeat roughly every 2.1 s. onPause and onResume toggle stopFlag, which
 * freezes the counters, and onDestroy tears down the timer, WebView, queued messages and socket in
 * that order.
 */
package com.Mellador.Pi.Activity.ARM.ArmPiFPV;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.Mellador.Pi.GuidanceAtivity;
import com.Mellador.Pi.MainActivity;
import com.Mellador.Pi.R;
import com.Mellador.Pi.connect.JWebSocketClient;
import com.Mellador.Pi.utils.DisplayUtils;
import com.Mellador.Pi.utils.JSONutils;
import com.Mellador.Pi.utils.Parameters;
import com.Mellador.Pi.utils.Toast_xiaomi;
import com.Mellador.Pi.widget.ContactDialog;
import com.bumptech.glide.Glide;
import com.suke.widget.SwitchButton;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Touches on the video area reveal the title bar, and the timer hides it again after about 25
 * seconds without touches.
 */
public class ArmPi_FPV_Intelligent_Palletizing_Activity extends Activity implements View.OnClickListener{
    private WebView mVideoView;
    private RelativeLayout titleLayout;
    private String url;
    private String _deviceIp = "";
    public static final int MSG_HIDE_VIDEO_TITLE		= 1;
    public static final int MSG_HIDE_HANDSHAKE			= 2;
    public static final int MSG_SEND_TASK			    = 3;
    public static final int MSG_HIDE_ATTITUDE			= 4;
    public static final int MSG_HALF_SECOND			= 5;
    public static final int MSG_DISTANCE_UPDATA	    = 6;
    public static final int MSG_PLAYTYPE_SUCCESS       = 7 ;
    public static final int MSG_PLAYTYPE_FAIL          = 8 ;
    private Handler mHandler;
    /*快照请求字符串*/
    private String urll;

    /**
     * Counts MSG_HALF_SECOND messages. Every seventh message (7 × 300 ms = 2.1 s) sends one
     * heartbeat and resets the count.
     */
    private int Heartbeat = 0;
    /**
     * Counts 50 ms timer ticks. Every sixth tick posts MSG_HALF_SECOND and resets the count.
     */
    private int timerCnt = 0;
    private int Instruction_number  = 0; //指令状态   自动码垛：4  结束：5
    private int selectMode = 0,selectModeBck = 0;

    /**
     * Counts 50 ms ticks while the title bar is visible. A touch or a hidden bar resets it.
     */
    private int cntTitle = 0;

    private ImageView gifImageView;

    Timer timerShow = new Timer();
    private LinearLayout placeholder , videoLayout;

    /**
     * True between onPause and onResume. While it is set, the timer skips its whole tick, and the
     * connect thread does not send enter.
     */
    private boolean stopFlag = false;

    /**
     * url_one makes the placeholder hide only once. m_TaskFlag flips on every MSG_SEND_TASK, so it
     * changes every 50 ms.
     */
    private boolean m_TaskFlag , url_one ;
    private CheckBox checkbox1, checkbox2, checkbox3;
    private SwitchButton switchButton;

    /**
     * The socket is created with the activity and closed and set to null in onDestroy.
     */
    URI uri = URI.create("ws://"+ Parameters.ArmPi_FPV_ip +":9090");
    /**
     * Replies from the robot are only logged here, so nothing on the screen reacts to them.
     */
    JWebSocketClient client = new JWebSocketClient(uri) {
        @Override
        public void onMessage(String message) {
            Log.e("JWebSClientService", message);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_armpi_fpv_intelligent_palletizing);
        // The Handler is built on the UI thread, so every message the Timer thread posts is
        // handled on the UI thread and may touch views.
        mHandler = new Handler(new MsgCallBack());
        // The handshake runs on its own thread, so a slow robot does not freeze the screen; enter
        // goes out once the socket opens. The socket address comes from Parameters.ArmPi_FPV_ip,
        // while the video stream uses the "deviceip" intent extra.
        final JWebSocketClient c = client;
        new Thread() {
            public void run() {
                try {
                    // connectBlocking waits for the handshake and returns false if it fails; in
                    // that case enter is never sent from here.
                    if (c.connectBlocking() && !stopFlag) {
                        c.send(JSONutils.send("call_service", "object_pallezting/enter"));
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }.start();
        titleLayout = (RelativeLayout) findViewById(R.id.titleView);
        mVideoView = (WebView) this.findViewById(R.id.video);
        // The scale is the smaller of two percentages. For example, a 1080-high, 2400-wide screen
        // gives min(1080·100/480 = 225, 2400·700/5760 ≈ 291.7), so the WebView starts at 225 %.
        double zoomNew = Math.min(GuidanceAtivity.screenHigh*100/480.0,GuidanceAtivity.screenWidth*100*7.0/5760);
        mVideoView.setInitialScale((int) zoomNew);
        placeholder = (LinearLayout) findViewById(R.id.placeholder);
        gifImageView = (ImageView) findViewById(R.id.gif_iv);
        Glide.with(this).load(R.drawable.loading).into(gifImageView);
        videoLayout = (LinearLayout) findViewById(R.id.video_layout);
        switchButton = findViewById(R.id.switch_button);
        // 设置回调
        switchButton.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SwitchButton view, boolean isChecked) {
                if (isChecked) {
                    // 开关打开时的操作
                    Instruction_number = 4;
                    // MsgCallBack has no case for MSG_PLAYTYPE_SUCCESS, so it falls through to
                    // default.
                    Message msg= new Message();
                    msg.what = MSG_PLAYTYPE_SUCCESS;
                    mHandler.sendMessage(msg);
                    // The null and isOpen checks skip sending before the connect thread has
                    // finished or after disconnectAllSocket has set client to null. The toast
                    // below still appears either way.
                    if (null != client && client.isOpen()) {
                        client.send(JSONutils.send_data("call_service","object_pallezting/set_running","true"));
                    }
                    Toast_xiaomi.setToast(getBaseContext(), R.string.armpi_switch_alletizing_begin_tip);
                } else {
                    // 开关关闭时的操作
                    Instruction_number = 5;
                    if (null != client && client.isOpen()) {
                        client.send(JSONutils.send_data("call_service","object_pallezting/set_running","false"));
                    }
                    Toast_xiaomi.setToast(getBaseContext(), R.string.armpi_switch_palletizing_end_tip);
                }
            }
        });
        checkbox1 = (CheckBox) findViewById(R.id.checkbox1);
        checkbox1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

            }
        });
        checkbox2 = (CheckBox) findViewById(R.id.checkbox2);
        checkbox2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

            }
        });
        checkbox3 = (CheckBox) findViewById(R.id.checkbox3);
        checkbox3.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

            }
        });
        Intent intent = this.getIntent();
        // The extra can be absent; in that case _deviceIp becomes null, and onResume and getBitmap
        // build their URLs with the text "null" as the host.
        _deviceIp = intent.getStringExtra("deviceip");

        setVideoViewTouch();

        // Starts the 50 ms timer. It runs until onDestroy cancels it.
        SetTimerTaskShowHide();
    }



    @Override
    protected void onPause() {
        stopFlag = true;
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();

    }

    @Override
    protected void onDestroy() {
        // The timer is cancelled first so it stops posting messages. The pending messages are
        // removed afterwards, so none of them reach views that are being torn down.
        timerShow.cancel();
        // Loading empty HTML stops the MJPEG stream before the WebView is destroyed.
        mVideoView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
        mVideoView.clearCache(true);
        mVideoView.destroy();//释放资源
        mVideoView = null;
        mHandler.removeCallbacksAndMessages(null);
        disconnectAllSocket();

        super.onDestroy();

    }

    /**
     * Returning true consumes the touch. Resetting cntTitle restarts the 25-second hide countdown
     * every time the user touches the video.
     */
    public void setVideoViewTouch(){
        videoLayout.setOnTouchListener(new View.OnTouchListener(){
            @Override
            public boolean onTouch (View v, MotionEvent event) {
                titleLayout.setVisibility(View.VISIBLE);
                cntTitle = 0;
                return true;
            }
        });
    }
    @Override
    protected void onResume() {
        url = "http://";
        url+=_deviceIp;
        url += ":8080/stream?topic=/object_pallezting/image_result";
        Uri myUri = Uri.parse(url);

        mVideoView.loadUrl(url);
        // A colour of 0 is fully transparent.
        mVideoView.setBackgroundColor(0);

        super.onResume();

        stopFlag = false;
        // On the first resume the socket is usually still connecting, and the connect thread sends
        // enter. This check re-sends enter when the user returns to an already connected screen.
        if (null != client && client.isOpen()) {
            client.send(JSONutils.send("call_service", "object_pallezting/enter"));
        }

    }

    /*网络获取图片并保存为照片*/
    private void getBitmap(){
        // The network and file work runs off the UI thread. Any exception ends the thread silently
        // with no toast.
        new Thread(){
            public void run(){
                try {
                    //根据主机IP地址获取到Bitmap
                    String host_mjpg =  "http://" + _deviceIp;
                    String snapshotUrl = host_mjpg + ":8080/snapshot?topic=/object_pallezting/image_result";
                    URL url = new URL(snapshotUrl);
                    InputStream ins = url.openStream();
                    if(null != ins )
                    {
                        Bitmap bmp = BitmapFactory.decodeStream(ins);
                        Log.d("niubility", "bmp : ="+bmp);
                        ins.close();
                        // A snapshot that fails to decode writes no file.
                        if (bmp == null) return;
                        String d;
                        SimpleDateFormat formatter = new SimpleDateFormat("HH-mm-ss");
                        Date curDate = new Date(System.currentTimeMillis());//获取当前时间
                        d = formatter.format(curDate);//格式化输出日期时间
                        // The sequence number comes from the files already in the photo folder.
                        // For example, num 7 at 14:05:09 produces "IMG _07  14-05-09.jpg", with
                        // two spaces before the time.
                        int num=DisplayUtils.nextPhotoNumber(new File(MainActivity.photofile_path));//序号

                        // Numbers below 10 are zero-padded to two digits, keeping the "IMG _NN
                        // HH-mm-ss.jpg" pattern that nextPhotoNumber parses.
                        FileOutputStream photofile;
                        if(num<10)
                        {
                            photofile = new FileOutputStream(MainActivity.photofile_path + "/IMG _0" + num + "  " + d + ".jpg");
                        }else
                        {
                            photofile = new FileOutputStream(MainActivity.photofile_path + "/IMG _" + num + "  " + d + ".jpg");
                        }
                        if (photofile != null) {
                            bmp.compress(Bitmap.CompressFormat.JPEG, 100, photofile);

                            //写文件
                            try {
                                photofile.flush();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            //关闭
                            try {
                                photofile.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            photofile = null;
                            // The toast has to be posted back to the UI thread because this code
                            // runs on the worker thread.
                            runOnUiThread(() -> Toast.makeText(getBaseContext(), getString(R.string.video_take_photo_text)+MainActivity.photofile_path, Toast.LENGTH_LONG).show());
                        }
                    }
                } catch (Exception e) {
                }
            }
        }.start();
    }

    //退出之前进行Socket断开
    private void disconnectAllSocket() {

		// Setting client to null in finally happens even if close throws. The null checks in the
		// switch, the heartbeat and the exit paths then skip sending.
		try {
            if (client != null) {
                client.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // 把客户端对象设为空
            client = null;
        }
    }

    //返回按键时通知退出玩法并关闭页面
    @Override
    public void onBackPressed() {
        // Clears MainActivity.needScan the same way the left button does.
        MainActivity.needScan = false;
        if (null != client && client.isOpen()) {
            // The exit request is sent before finish() while the socket may still be open. onDestroy
            // will close it afterwards.
            client.send(JSONutils.send("call_service","object_pallezting/exit"));
        }
        finish();
    }
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.contact_button:
                // Opens the contact dialog through the platform fragment manager.
                ContactDialog.createDialog(getFragmentManager());
                break;
            case R.id.hide_view:
                titleLayout.setVisibility(View.GONE);
                break;
            case R.id.video_take_photo:
                getBitmap();
                // The confirmation is shown by the background thread once the photo is written.
                break;
            case R.id.left_button:
                MainActivity.needScan = false;
                if (null != client && client.isOpen()) {
                    client.send(JSONutils.send("call_service","object_pallezting/exit"));
                }
                finish();
                break;
            default:
                break;
        }

    }
    /**
     * Runs on the UI thread, driven by the timer and by the palletizing switch.
     */
    class MsgCallBack implements Handler.Callback{
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_HIDE_VIDEO_TITLE:
                    titleLayout.setVisibility(View.GONE);
                    break;
                case MSG_HIDE_HANDSHAKE:
                    // The url_one guard makes this fire only once per activity, so the placeholder
                    // hidden after the first 5 s stays hidden.
                    if(!url_one){
                        placeholder.setVisibility(View.GONE);
                        url_one = true;
                    }
                    break;
                case MSG_HALF_SECOND:
                    Heartbeat++;
                    // Heartbeat increments every 300 ms, and the check first passes at 7, so a
                    // heartbeat goes out about every 2.1 s while the socket is open.
                    if(Heartbeat > 6)
                    {
                        if (null != client && client.isOpen()) {
                            client.send(JSONutils.Heartbeat_data("call_service","object_pallezting/heartbeat","true"));
                        }
                        Heartbeat = 0;
                    }

                    break;
                case MSG_SEND_TASK:
                    m_TaskFlag = !m_TaskFlag;
                    break;
                case MSG_PLAYTYPE_FAIL:
                    // Restores the previous mode from selectModeBck. The failure toast appears
                    // only after the user has toggled palletizing at least once.
                    selectMode = selectModeBck;
                    if(Instruction_number != 0)
                    {
                        Toast_xiaomi.setToast(getBaseContext(), R.string.play_fail);
                    }
                    break;
                default:
                    break;

            }
            return true;
        }
    }
    private void SetTimerTaskShowHide(){

        timerShow.schedule(new TimerTask() {
            @Override
            public void run() {
                // Returning early freezes all four counters while the activity is paused, so hide
                // delays and heartbeats resume where they stopped.
                if(stopFlag)
                {
                    return;
                }
                if(titleLayout.getVisibility() == View.VISIBLE)
                {
                    cntTitle++;
                    // The check passes on the 501st tick, and 501 × 50 ms ≈ 25 s.
                    if(cntTitle > 500)//25秒 自动隐藏
                    {
                        Message msg = new Message();
                        msg.what = MSG_HIDE_VIDEO_TITLE;
                        mHandler.sendMessage(msg);
                        cntTitle = 0;
                    }

                }else
                {
                    cntTitle = 0;
                }

                // This is posted on every tick, so m_TaskFlag toggles 20 times a second.
                Message msg= new Message();
                msg.what = MSG_SEND_TASK;
                mHandler.sendMessage(msg);

                timerCnt ++;
                if(timerCnt >= 6)//每300ms触发一次心跳计数
                {
                    msg = new Message();
                    msg.what = MSG_HALF_SECOND;
                    mHandler.sendMessage(msg);
                    timerCnt = 0;
                }


                timerURL ++;
                // The check passes on the 101st tick (≈5 s), giving the stream time to start
                // before the loading placeholder is hidden.
                if(timerURL > 100)//5s 自动隐藏
                {
                    msg = new Message();
                    msg.what = MSG_HIDE_HANDSHAKE;
                    mHandler.sendMessage(msg);
                    timerURL = 0;
                }

            }
        }, 0, 50);//每50ms执行一次
    }

    /**
     * This field is declared after the timer uses it. Java allows that for fields, and it starts
     * at 0 like the other counters.
     */
    private int timerURL = 0;
}
