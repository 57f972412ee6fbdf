/*
 * Shows a live face-detection video stream from the device in a WebView and drives the device's
 * face_detect service over a WebSocket on port 9090. onCreate connects the socket, and a
 * background thread sends the enter call once the connection is up. The switch sends set_running
 * true or false. A 50 ms Timer posts messages to mHandler, whose callback on the main thread hides
 * the title bar, removes the loading placeholder and sends heartbeats. onPause closes and drops
 * the socket and sets stopFlag, which silences the timer; onResume reloads the stream and
 * reconnects. The photo button saves one snapshot JPEG on a background thread.
 */
package com.Mellador.Pi.Activity.ARM.ArmPiFPV;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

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

public class ArmPi_FPV_Face_Recognition_Activity extends Activity implements View.OnClickListener {
    private RelativeLayout titleLayout;
    private WebView mVideoView;
    /**
     * Set and cleared only inside getBitmap's synchronized block, so it is null between photos.
     */
    private FileOutputStream photofile;
    private String url;
    /**
     * Flipped on every MSG_SEND_TASK, that is once per 50 ms timer tick.
     */
    private boolean m_TaskFlag;
    private LinearLayout placeholder;
    private LinearLayout videoLayout;        // 视频显示界面
    private ImageView gifImageView;          // gifImageView图片控件
    /**
     * Comes from the "deviceip" intent extra and is the host for the video stream and the
     * snapshot, while the socket uses Parameters.ArmPi_FPV_ip instead.
     */
    private String _deviceIp = "";

    private SwitchButton switchButton;

    /**
     * timerCnt counts 50 ms ticks up to 6; Heartbeat counts the resulting 300 ms messages.
     */
    private int timerCnt = 0;
    private int Heartbeat = 0;

    /**
     * Stays 0 until the switch is used, then 1 for on and 2 for off; MSG_PLAYTYPE_SUCCESS uses it
     * to pick its toast.
     */
    private int Instruction_number = 0;

    /**
     * On success selectMode is copied into selectModeBck; on failure it is restored from it.
     */
    private int selectMode = 0;
    private int selectModeBck = 0;

    private Bitmap bmp;

    /**
     * Counts timer ticks while the title bar is visible; a touch on the video resets it.
     */
    private int cntTitle = 0;

    public static final int MSG_HIDE_VIDEO_TITLE = 1;  //隐藏标题
    public static final int MSG_HIDE_HANDSHAKE = 2;    //隐藏握手提示
    public static final int MSG_SEND_TASK = 3;         //消息发送
    public static final int MSG_HIDE_ATTITUDE = 4;     //隐藏姿态
    public static final int MSG_HALF_SECOND = 5;   //定时消息
    public static final int MSG_DISTANCE_UPDATA = 6;   //距离更新
    public static final int MSG_PLAYTYPE_SUCCESS = 7;  // 应用启动成功
    public static final int MSG_PLAYTYPE_FAIL = 8;     // 应用启动失败

    private Handler mHandler;

    Timer timerShow = new Timer();

    /**
     * Set in onPause and cleared in onResume; the timer thread and the connect thread both read it
     * to skip work while paused.
     */
    private boolean stopFlag = false;

    /**
     * Built once at construction and reused for every client that connectClient creates.
     */
    URI uri = URI.create("ws://" + Parameters.ArmPi_FPV_ip + ":9090");

    /**
     * Created with the activity, so the first connectClient call reuses it instead of building
     * one; incoming messages are only logged.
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
        setContentView(R.layout.activity_armpi_fpv_face_recognition);
        // The Handler is created on the main thread, so MsgCallBack runs there and may change
        // views even though the messages come from the Timer thread.
        mHandler = new Handler(new MsgCallBack());
        // Connects on a background thread. The switch listener and onResume send only while
        // client.isOpen(), so the thread sends enter itself once connected.
        connectClient();

        titleLayout = (RelativeLayout) findViewById(R.id.titleView);

        mVideoView = (WebView)findViewById(R.id.video);

        //适配显示界面
        double bl1 = (GuidanceAtivity.screenHigh * 100.0) /480.0;
        double bl2 = (GuidanceAtivity.screenWidth * 100.0) * 3 / 2624.0;
        // bl1 fits a 480 px tall stream to the screen height and bl2 fits the width; the smaller
        // wins. Example: 1080 high and 1920 wide give bl1 = 225 and bl2 = 1920*300/2624 ≈ 219.5,
        // so the scale is 219 percent.
        int showDPI = (int) Math.min(bl1, bl2);
        mVideoView.setInitialScale(showDPI);  //设置缩放级别
        placeholder = (LinearLayout) findViewById(R.id.placeholder);
        gifImageView = (ImageView) findViewById(R.id.gif_iv);  //加载待机界面

        // The animation plays until MSG_HIDE_HANDSHAKE hides the placeholder about five seconds
        // after start.
        Glide.with(this).load(R.drawable.loading).into(gifImageView);

        videoLayout = (LinearLayout) findViewById(R.id.video_layout);

        switchButton =(SwitchButton) findViewById(R.id.switch_button);
        switchButton.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SwitchButton view, boolean isChecked) {
                // Instruction_number and the toast change even when the socket is closed; only the
                // service call is skipped.
                if (isChecked) {
                    //开启人脸识别并发送确认信息
                    Instruction_number = 1;
                    if (client != null && client.isOpen()){
                        client.send(JSONutils.send_data("call_service", "face_detect/set_running", "true"));
                    }
                    Toast_xiaomi.setToast(getBaseContext(), R.string.tonypi_start_face);

                } else {
                    //关闭人脸识别并发送取消命令
                    Instruction_number = 2;
                    if (client != null && client.isOpen()){
                        client.send(JSONutils.send_data("call_service", "face_detect/set_running", "false"));
                    }

                    Toast_xiaomi.setToast(getBaseContext(), R.string.tonypi_end_face);
                }
            }
        });

        // 获取 IP
        Intent intent = getIntent();
        _deviceIp = intent.getStringExtra("deviceip");

        setVideoViewTouch();

        SetTimerTaskShowHide();

    }

    @Override
    protected void onResume() {
        // The URL is rebuilt on every resume, so the stream restarts after a pause.
        url = "http://";
        url = url + _deviceIp;
        // http://[ip]:8080/snapshot?topic=輸出的topic名
        url = url + ":8080/stream?topic=/face_detect/image_result";
        Uri.parse(url);
        mVideoView.loadUrl(url);
        mVideoView.setBackgroundColor(0);   //设置背景色

        super.onResume();

        stopFlag = false;
        // The connect thread (from onCreate, or started here after a pause) sends enter.
        if(client == null){
            connectClient();
        }
    }

    private void connectClient() {
        if (client == null) {
            client = new JWebSocketClient(uri) {
                @Override
                public void onMessage(String message) {
                    Log.e("JWebSClientService", message);
                }
            };
        }
        // The thread keeps its own reference, so it still uses this client if onPause nulls the
        // field while it connects.
        final JWebSocketClient c = client;
        new Thread() {
            public void run() {
                try {
                    // connectBlocking waits for the handshake and returns false on failure; the
                    // stopFlag check skips enter if the activity was paused during the wait.
                    if (c.connectBlocking() && !stopFlag) {
                        c.send(JSONutils.send("call_service", "face_detect/enter"));
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    @Override
    protected void onPause() {
        // Closes and nulls the client. Later sends stay behind null checks, so they are skipped
        // until onResume connects a new client.
        disconnectAllSocket();
        stopFlag = true;
        // Another activity is taking focus (this activity is about to be "paused").
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        timerShow.cancel();     //停止定时器
        // An empty page is loaded to end the stream before the WebView is destroyed and the field
        // is nulled.
        mVideoView.loadDataWithBaseURL(null,"","text/html","utf-8",null);
        mVideoView.clearCache(true);
        mVideoView.destroy();
        mVideoView=null;
        //直接回收所有消息和回调，暴力回收
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    public void setVideoViewTouch(){
        videoLayout.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View arg0, MotionEvent arg1) {
                // Showing the title restarts its roughly 25 s countdown; returning true consumes
                // the touch.
                titleLayout.setVisibility(View.VISIBLE);
                cntTitle = 0;
                return true;
            }
        });
    }

    //获取屏幕图像
    private void getBitmap(){
        // Each press starts its own thread.
        Thread t = new Thread() {
            public void run() {
                // Any failure (no connection, no photo directory to write into) ends the thread
                // silently, and no file is written.
                try {
                    String ip = "http://" + _deviceIp;
                    String snapshot_url = ip + ":8080/snapshot?topic=/face_detect/image_result";
                    URL url = new URL(snapshot_url);
                    InputStream is = url.openStream();
                    // Locking on the activity runs overlapping presses one after another, so two
                    // threads never pick the same number or share bmp and photofile.
                    if(is != null) synchronized (ArmPi_FPV_Face_Recognition_Activity.this) {
                        bmp = BitmapFactory.decodeStream(is);
                        is.close();
                        if(bmp == null){
                            return;
                        }
                        // Only the time of day goes into the name: photo 7 taken at 14:05:09
                        // becomes "IMG _07  14-05-09.jpg", photo 12 becomes "IMG _12
                        // 14-05-09.jpg".
                        SimpleDateFormat sdf= new SimpleDateFormat("HH-mm-ss");
                        Date curDate =  new Date(System.currentTimeMillis());//获取当前时间
                        String str = sdf.format(curDate);
                        // The new photo number is one more than the highest number already in the
                        // directory; names that do not fit are skipped. An empty or missing
                        // directory gives 1.
                        int i = DisplayUtils.nextPhotoNumber(new File(MainActivity.photofile_path));

                        // Numbers below 10 are padded to two digits, matching the layout
                        // nextPhotoNumber parses.
                        if(i<10){
                            photofile = new FileOutputStream(MainActivity.photofile_path + "/IMG _0" + i + "  " + str + ".jpg");
                        }else{
                            photofile = new FileOutputStream(MainActivity.photofile_path + "/IMG _" + i + "  " + str + ".jpg");
                        }


                        if(photofile!=null) {
                            // Quality 100 is the highest JPEG quality.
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
                            // The toast is posted to the UI thread because this code runs on the
                            // background thread; it names the photo directory.
                            runOnUiThread(() -> Toast.makeText(getBaseContext(), getString(R.string.video_take_photo_text) + MainActivity.photofile_path, Toast.LENGTH_LONG).show());
                        }
                    }
                }
                catch(Exception ex) {}
            }
        };
        t.start();
    }

    private void disconnectAllSocket() {
        try {
            if (client != null) {
                client.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The field is nulled even when close throws, so connectClient builds a new client on
            // the next resume.
            client = null;
        }
    }

    @Override
    public void onBackPressed() {
        MainActivity.needScan = false;
        // The exit call is sent only on an open socket, but the activity finishes either way.
        if(client != null && client.isOpen()){
            client.send(JSONutils.send("call_service", "face_detect/exit"));
        }
        finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.contact_button:                // 故障按钮
                ContactDialog.createDialog(getFragmentManager());
                break;
            case R.id.bt_1:                // 玩法说明
                LayoutInflater inflater = LayoutInflater.from(this);
                // Builds a full-screen dialog showing the instructions image; its button only
                // dismisses it.
                View view = inflater.inflate(R.layout.dialog_tankpi_instructions, null);
                // 使用dialog置入整个布局
                final AlertDialog dialog =new AlertDialog.Builder(this,R.style.Dialog_Fullscreen)
                        .setView(view)
                        .create();
                Button bt1 = (Button)view.findViewById(R.id.bt1);
                ImageView imageView = (ImageView) view.findViewById(R.id.im1);
                Drawable drawable =
                        ContextCompat.getDrawable(getApplicationContext(), R.drawable.tankpi_instructions_dialog);
                imageView.setImageDrawable(drawable);

                bt1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // 关闭Dialog
                        dialog.dismiss();
                    }
                });
                dialog.show();
                break;
            // Does the same as the back key: clears needScan, sends exit if connected, and
            // finishes.
            case R.id.left_button:
                MainActivity.needScan = false;
                if(client != null && client.isOpen()){
                    client.send(JSONutils.send("call_service", "face_detect/exit"));
                }
                finish();
                break;
            case R.id.hide_view:
                titleLayout.setVisibility(View.GONE);
                break;
            case R.id.video_take_photo:            //拍照
                getBitmap();
                // The confirmation is shown by the background thread once the photo is written.
                break;
            default:
                break;
        }
    }

    /**
     * Returns true for every message, so the Handler's own handleMessage never runs.
     */
    class MsgCallBack implements Handler.Callback {

        @Override
        public boolean handleMessage(Message msg) {

            switch (msg.what) {
                case MSG_HIDE_VIDEO_TITLE:
                    titleLayout.setVisibility(View.GONE);
                    break;
                case MSG_HIDE_HANDSHAKE:
                    // url_one makes this fire once; the MSG_HIDE_HANDSHAKE messages that keep
                    // arriving about every five seconds do nothing.
                    if(!url_one){
                        placeholder.setVisibility(View.GONE);
                        url_one=true;
                    }

                    break;
                case MSG_SEND_TASK:
                    m_TaskFlag = !m_TaskFlag;

                    break;
                case MSG_HALF_SECOND:
                    Heartbeat++;
                    // The seventh 300 ms message triggers a send, so heartbeats go out about every
                    // 7 × 300 ms = 2.1 s while the socket is open.
                    if(Heartbeat>6){

                        if(client != null && client.isOpen()){
                            client.send(JSONutils.Heartbeat_data("call_service", "face_detect/heartbeat","true"));
                        }

                        Heartbeat = 0;
                    }

                    break;
                case MSG_PLAYTYPE_SUCCESS:
                    // Keeps the current mode as the value that a later failure rolls back to.
                    selectModeBck = selectMode;
                    switch(Instruction_number){
                        case 0:
                            Toast_xiaomi.setToast(getBaseContext(), R.string.play_success);
                            break;
                        case 1:
                            Toast_xiaomi.setToast(getBaseContext(), R.string.start_tracking_gesture);
                            break;
                        case 2:
                            Toast_xiaomi.setToast(getBaseContext(), R.string.stop_tracking_gesture);
                            break;
                    }
                    break;
                case MSG_PLAYTYPE_FAIL:
                    // Rolls selectMode back to the last mode that succeeded.
                    selectMode = selectModeBck;
                    Toast_xiaomi.setToast(getBaseContext(), R.string.play_fail);
                    break;
            }
            return true;
        }
    }

    private void SetTimerTaskShowHide() {
        // Runs on the Timer's own thread every 50 ms from the start; it is cancelled only in
        // onDestroy, and while paused it returns early, so all counters freeze.
        timerShow.schedule(new TimerTask() {
            @Override
            public void run() {
                if (stopFlag){
                    return;
                }
                if (titleLayout.getVisibility() == View.VISIBLE) {
                    cntTitle++;
                    // 501 ticks × 50 ms ≈ 25 s of visibility before the hide message is sent.
                    if (cntTitle > 500) {   //约25秒后隐藏
                        Message tmp = new Message();
                        tmp.what = MSG_HIDE_VIDEO_TITLE;
                        mHandler.sendMessage(tmp);
                        cntTitle = 0;
                    }
                } else {
                    cntTitle = 0;
                }

                Message message = new Message();
                message.what = MSG_SEND_TASK;
                mHandler.sendMessage(message);

                timerCnt++;
                // 6 ticks × 50 ms = 300 ms between MSG_HALF_SECOND messages.
                if (timerCnt >= 6) {    // 每0.3秒发送一次
                    Message tmpMsg = new Message();
                    tmpMsg.what = MSG_HALF_SECOND;
                    mHandler.sendMessage(tmpMsg);

                    timerCnt = 0;
                }

                timerURL++;
                // 101 ticks × 50 ms ≈ 5 s; the counter restarts, so the message repeats every 5 s.
                if (timerURL > 100) {
                    Message message1 = new Message();
                    message1.what = MSG_HIDE_HANDSHAKE;
                    mHandler.sendMessage(message1);
                    timerURL = 0;
                }
            }
        }, 0, 50);
    }

    /**
     * Read and written by the timer task and the handler above; Java lets the fields be declared
     * after their use.
     */
    private boolean url_one = false;
    private int timerURL = 0;
}
