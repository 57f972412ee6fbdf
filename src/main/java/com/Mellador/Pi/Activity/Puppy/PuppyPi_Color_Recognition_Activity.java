/*
 * Runs the PuppyPi color recognition screen. It shows the device's processed camera stream in a
 * WebView and drives recognition over a WebSocket on port 9090 using JSON service calls. onResume
 * loads the stream, creates a new client and connects it on a background thread, then sends the
 * enter call. onPause closes the client, nulls it and sets stopFlag. A Timer created in onCreate
 * ticks every 50 ms and posts messages to mHandler, so MsgCallBack updates views and sends
 * heartbeats on the main thread. The switch toggles recognition, and back or the left button stop
 * motion and send the exit call before finishing. The photo button saves a snapshot fetched over
 * HTTP into the app's photo folder.
 */
package com.Mellador.Pi.Activity.Puppy;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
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
import com.Mellador.Pi.utils.Toast_xiaomi;
import com.Mellador.Pi.widget.ContactDialog;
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
 *   小狗  ---颜色  识别
 */


public class PuppyPi_Color_Recognition_Activity extends Activity implements View.OnClickListener  {
    /**
     * Created on the main thread in onCreate, so messages posted from the Timer thread are handled
     * on the main thread by MsgCallBack.
     */
    private Handler mHandler;
    private boolean m_TaskFlag;
    private WebView mVideoView;
    private String _deviceIp = "";//获取到传过来的ip地址
    private ImageView gifImageView;
    /**
     * Counts MSG_HALF_SECOND messages since the last heartbeat and is reset to 0 after each one is
     * sent.
     */
    private int Heartbeat = 0;//心跳包时间定时器初始化为 0
    /**
     * Counts 50 ms timer ticks and wraps to 0 at 6, producing one MSG_HALF_SECOND every 300 ms.
     */
    private int timerCnt = 0;
    private SwitchButton switchButton;  //颜色识别开关
    /**
     * Set to 4 when recognition is switched on and 5 when it is switched off. In
     * MSG_PLAYTYPE_FAIL, any nonzero value makes the failure toast show.
     */
    private int Instruction_number = 0;
    private String url ;
    private String urll ;
    private LinearLayout videoLayout;//放视频的空Layout
    private RelativeLayout titleLayout;//最上面的bar
    private int selectMode = 0;
    /**
     * Value selectMode falls back to when MSG_PLAYTYPE_FAIL is handled.
     */
    private int selectModeBck = 0;
    /**
     * Ticks counted while the title bar is visible. A touch on the video resets it, which restarts
     * the auto-hide countdown.
     */
    private int cntTitle = 0;
    /**
     * Created with the activity and cancelled only in onDestroy. Pausing does not stop it;
     * stopFlag makes its ticks do nothing instead.
     */
    Timer timerShow = new Timer();
    /**
     * Set true in onPause and false in onResume, so timer ticks (title hiding, heartbeats) only
     * act while the screen is in the foreground.
     */
    private boolean stopFlag = false;

    /**
     * Values of Message.what posted to mHandler and dispatched by MsgCallBack.
     */
    public static final int MSG_HIDE_VIDEO_TITLE = 1;
    public static final int MSG_HIDE_HANDSHAKE = 2;
    public static final int MSG_SEND_TASK = 3;
    public static final int MSG_HIDE_ATTITUDE = 4;
    public static final int MSG_HALF_SECOND = 5;
    public static final int MSG_DISTANCE_UPDATA = 6;
    public static final int MSG_PLAYTYPE_SUCCESS = 7;
    public static final int MSG_PLAYTYPE_FAIL = 8;
    private LinearLayout placeholder;
    private boolean url_one = false;
    private int timerURL = 0;
    /**
     * Replaced in every onResume and set to null in onPause. Every send checks both non-null and
     * isOpen, because the socket may still be connecting on the background thread or may already
     * be closed.
     */
    JWebSocketClient client;
    private Bitmap bmp;
    private FileOutputStream photofile;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_puppypi_color_recognition);
        mHandler = new Handler(new MsgCallBack());
        titleLayout = (RelativeLayout)findViewById(R.id.titleView);
        mVideoView = (WebView) findViewById(R.id.video);
        // Initial WebView zoom in percent, the smaller of two screen-based scales. For example,
        // screenHigh 1080 and screenWidth 2340 give scaleW 225 and scaleH 2340·700/5760 ≈ 284.4,
        // so the page starts at 225.
        double scaleW = GuidanceAtivity.screenHigh * 100.0 / 480.0;
        double scaleH = GuidanceAtivity.screenWidth * 7  * 100.0 / 5760.0;
        double scale = Math.min(scaleW, scaleH);
        int iScale   = (int)scale;
        mVideoView.setInitialScale(iScale);//手机端的网页scale值设置
        placeholder = (LinearLayout) findViewById(R.id.placeholder);
        videoLayout = (LinearLayout)findViewById(R.id.video_layout);
        //颜色识别开关
        switchButton = (SwitchButton) findViewById(R.id.switch_button);
        // Each toggle sends the matching set_running value when a socket is open. The toast is
        // shown either way, even if nothing could be sent.
        switchButton.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SwitchButton view, boolean isChecked) {
                if(isChecked){
                    Instruction_number = 4;
                    Message msg = new Message();
                    msg.what = MSG_PLAYTYPE_SUCCESS;
                    mHandler.sendMessage(msg);
                    if(client != null && client.isOpen()){
                        client.send(JSONutils.send_data("call_service","color_detect/set_running","true"));
                    }
                    Toast.makeText(getBaseContext(),R.string.start_recognition,Toast.LENGTH_SHORT).show();
                }else{
                    Instruction_number = 5;
                    if(client != null && client.isOpen()){
                        client.send(JSONutils.send_data("call_service","color_detect/set_running","false"));
                    }
                    Toast.makeText(getBaseContext(),R.string.stop_recognition,Toast.LENGTH_SHORT).show();
                }
            }
        });
        //获取到传过来的ip地址
        Intent intent = getIntent();
        _deviceIp = intent.getStringExtra("deviceip");
        // Installs the touch handlers before the timer starts, so the title-bar countdown can be
        // reset from the first frame.
        setVideoViewTouch();
        //开定时器
        SetTimerTaskShowHide();
    }

    @Override
    protected void onResume() {
        // The stream URL is rebuilt and reloaded on every resume, so the video restarts after the
        // screen comes back from the background.
        url = "http://";
        url += _deviceIp;
        url += ":8080/stream?topic=/color_detect/image_result";
        mVideoView.loadUrl(url);
        stopFlag = false;
        //开启连接
        URI uri = URI.create("ws://" + _deviceIp + ":9090");
        client = new JWebSocketClient(uri) {
            @Override
            public void onMessage(String message) {
                // Incoming messages are only logged; no reply from the device changes this
                // screen's state.
                Log.e("JWebSClientService", message);
            }
        };
        // 连接到服务器
        new Thread("sendThread") {
            @Override
            public void run() {
                try {
                    //connectBlocking多出一个等待操作，会先连接再发送，否则未连接发送会报错
                    // 连接到服务端
                    client.connectBlocking();
                    if (client != null && client.isOpen()) {
                        // 打开进入颜色识别
                        client.send(JSONutils.send("call_service","color_detect/enter"));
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
        // The socket is closed before stopFlag is set. If a timer tick runs in between, its
        // heartbeat send is skipped because client is then null.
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
        //接下来n个方法清空访问记录
        mVideoView.loadDataWithBaseURL(null, "","text/html","utf-8",null);
        mVideoView.clearCache(true);
        mVideoView.destroy();
        mVideoView = null;
        // Cancelling the timer stops new ticks, and removing the handler's pending messages stops
        // queued ones from touching views after destroy.
        timerShow.cancel();
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    public void setVideoViewTouch(){
        // Both listeners return true, which consumes the touch so the WebView never receives it.
        // Any touch just shows the title bar and restarts its hide countdown.
        videoLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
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
                return true;
            }
        });
    }

    //拍摄当前zhua帧照片
    private void getBitmap(){
        // Runs on its own thread because it opens a network stream; exceptions are swallowed, so
        // no confirmation appears when no file was written.
        new Thread(){
            public void run() {
                try{
                    //图片地址
                    String _new_url = "http://";
                    _new_url += _deviceIp;
                    _new_url += ":8080/snapshot?topic=/color_detect/image_result";
                    URL url_pic = new URL(_new_url);
                    InputStream in = url_pic.openStream();
                    if(in != null){
                        //获取bitmap图片流
                        bmp = BitmapFactory.decodeStream(in);
                        Log.d("niubility","bmp : ="+bmp);
                        in.close();
                        if(bmp == null){
                            return;
                        }
                        SimpleDateFormat df = new SimpleDateFormat("HH-mm-ss");//设置日期格式
                        String date_time_s = df.format(new Date(System.currentTimeMillis()));
                        // The next photo number is one above the highest found
                        // (DisplayUtils.nextPhotoNumber), so with "IMG _07  12-30-45.jpg" present
                        // the next file is "IMG _08  <time>.jpg"; an empty folder starts at 01.
                        File fp = new File(MainActivity.photofile_path);
                        if(!fp.isDirectory()){
                            fp.mkdirs();
                        }
                        int curPhotoNum = DisplayUtils.nextPhotoNumber(fp);
                        // Numbers below 10 get a leading zero, so 7 gives "IMG _07  …" and 12
                        // gives "IMG _12  …".
                        if(curPhotoNum < 10){
                            photofile = new FileOutputStream(MainActivity.photofile_path + "/IMG _0" + curPhotoNum + "  "+date_time_s+".jpg");//找到要保存的文件
                        }else{
                            photofile = new FileOutputStream(MainActivity.photofile_path +"/IMG _" + curPhotoNum + "  "+date_time_s+".jpg");//找到要保存的文件
                        }
                        if(photofile != null){
                            bmp.compress(Bitmap.CompressFormat.JPEG, 100, photofile);//压缩bitmap到输出流中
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
                            // Toast needs a Looper thread, so the confirmation is posted to the UI
                            // thread from this worker.
                            runOnUiThread(() -> Toast.makeText(getBaseContext(), getString(R.string.video_take_photo_text) + MainActivity.photofile_path, Toast.LENGTH_LONG).show());
                        }
                    }

                }catch(Exception ex){
                }
            }
        }.start();
    }

    /**
     * The finally block nulls client even when close throws, so every later null check treats the
     * socket as gone.
     */
    private void disconnectAllSocket(){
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

    @Override
    public void onBackPressed() {
        if(client != null && client.isOpen()){
            controlAheadCmd(0.0, 0.0, 0.0);
            client.send(JSONutils.send("call_service","color_detect/exit"));
        }
        finish();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.left_button://返回按钮
                MainActivity.needScan = false;
                //停止
                if(client != null && client.isOpen()){
                    controlAheadCmd(0.0, 0.0, 0.0);
                    client.send(JSONutils.send("call_service","color_detect/exit"));
                }
                finish();
                break;
            case R.id.contact_button://联系我们按钮
                ContactDialog.createDialog(getFragmentManager());
                break;
            // Hides the title bar at once instead of waiting for the timer countdown.
            case R.id.hide_view:
                titleLayout.setVisibility(View.GONE);
                break;
            case R.id.video_take_photo:
                getBitmap();
                // The confirmation is shown by the background thread once the photo is written.
                break;
        }
    }

    //发送速度控制指令
    private void controlAheadCmd(double x, double y, double yaw_rate) {
        Log.e("hiwonder2","发送控制指令");
        try {
            org.json.JSONObject jObj = new org.json.JSONObject();
            jObj.put("op", "publish");
            jObj.put("topic", "/puppy_control/velocity/autogait");
            org.json.JSONObject jObjmsg = new org.json.JSONObject();
            jObjmsg.put("x", x);
            jObjmsg.put("y", y);
            jObjmsg.put("yaw_rate", yaw_rate);
            jObj.put("msg", jObjmsg);
            System.out.println(jObj.toString());
            if(client != null && client.isOpen()) {
                client.send(jObj.toString());
            }
        } catch (Exception e) {
        }
    }

    //开启定时任务
    private void SetTimerTaskShowHide() {
        // Starts immediately and repeats every 50 ms on the Timer's own thread. View changes and
        // socket sends are therefore posted as messages rather than done here.
        timerShow.schedule(new TimerTask() {
            @Override
            public void run() {
                if(stopFlag) return;
                // With the title bar visible, 501 ticks of 50 ms (about 25 s) pass before the hide
                // message is posted.
                if(titleLayout.getVisibility() == View.VISIBLE){
                    cntTitle++;
                    if(cntTitle > 500){
                        Message msg = new Message();
                        msg.what = MSG_HIDE_VIDEO_TITLE;
                        mHandler.sendMessage(msg);
                        cntTitle = 0;
                    }
                }else{
                    cntTitle = 0;
                }
                // Posted on every tick, so m_TaskFlag flips every 50 ms.
                Message msg = new Message();
                msg.what = MSG_SEND_TASK;
                mHandler.sendMessage(msg);
                timerCnt++;
                // Six ticks of 50 ms each yield one MSG_HALF_SECOND every 300 ms.
                if(timerCnt >= 6){
                    Message msg1 = new Message();
                    msg1.what = MSG_HALF_SECOND;
                    mHandler.sendMessage(msg1);
                    timerCnt = 0;
                }
                timerURL++;
                // Fires once every 101 ticks, about 5 s.
                if(timerURL > 100){
                    Message msg2 = new Message();
                    msg2.what = MSG_HIDE_HANDSHAKE;
                    mHandler.sendMessage(msg2);
                    timerURL = 0;
                }
            }
        }, 0, 50);
    }

    /**
     * 消息回调函数
     */
    class MsgCallBack implements Handler.Callback {
        /**
         * Runs on the main thread, so it may touch views directly. Returning true marks each
         * message as handled.
         */
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_HIDE_VIDEO_TITLE:
                    titleLayout.setVisibility(View.GONE);
                    break;
                case MSG_SEND_TASK:
                    m_TaskFlag = !m_TaskFlag;
                    break;
                case MSG_HALF_SECOND:
                    Heartbeat++;
                    // Seven MSG_HALF_SECOND messages of 300 ms each place a heartbeat about every
                    // 2.1 s while a socket is open.
                    if(Heartbeat > 6){
                        //发送心跳包指令
                        if(client != null && client.isOpen()){
                            client.send(JSONutils.Heartbeat_data("call_service","color_detect/heartbeat","true"));
                        }
                        Heartbeat = 0;
                    }
                    break;
                case MSG_PLAYTYPE_FAIL:
                    // Restores the saved mode when a play request fails.
                    selectMode = selectModeBck;
                    if(Instruction_number != 0){
                        Toast_xiaomi.setToast(getBaseContext(), R.string.play_fail);
                    }
                    break;
            }
            return true;
        }
    }
}
