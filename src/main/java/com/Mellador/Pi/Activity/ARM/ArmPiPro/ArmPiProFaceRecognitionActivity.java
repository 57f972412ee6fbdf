/*
 * Shows the robot's processed camera stream in a WebView and drives a face-detection mode on the
 * robot over a WebSocket on port 9090. onResume loads the stream, opens a fresh socket and, once
 * connected on a worker thread, sends the mode-enter request. The switch turns recognition on and
 * off, back or the left button sends mode-exit before finishing, and onPause closes and drops the
 * socket. Replies, touches and one 50 ms Timer all feed integer messages to a single main-thread
 * Handler, which alone changes views, hides the placeholder and title bar and sends heartbeats.
 * The photo button saves a snapshot from the robot as a numbered JPEG on a background thread.
 */
package com.Mellador.Pi.Activity.ARM.ArmPiPro;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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

import org.json.JSONObject;

public class ArmPiProFaceRecognitionActivity extends Activity implements View.OnClickListener {

    /**
     * Robot address from the "deviceip" extra, used to build the stream, snapshot and socket URLs.
     */
    private String     _deviceIp = "";

    private Bitmap bmp;
    private FileOutputStream photofile;

    private Handler mHandler;
    /**
     * Flipped on every 50 ms timer tick through MSG_SEND_TASK.
     */
    private boolean m_TaskFlag;
    private LinearLayout videoLayout,placeholder;
    private RelativeLayout titleLayout;
    private ImageView  gifImageView;
    /**
     * Replaced with a new socket on each onResume and set to null in onPause, so every send first
     * checks that it is non-null and open.
     */
    private JWebSocketClient   client;
    private WebView mVideoView;
    private SwitchButton switchButton;
    private String url;

    /**
     * Timer ticks since the last MSG_HALF_SECOND; reset once it reaches 6.
     */
    private int timerCnt = 0;
    /**
     * Count of MSG_HALF_SECOND messages; a heartbeat goes out once it passes 6.
     */
    private int Heartbeat = 0;
    private int Instruction_number = 0;
    private int selectMode = 0,selectModeBck = 0;
    /**
     * Ticks the title bar has stayed visible; guarded by the activity's monitor because the timer
     * thread counts it while touch listeners reset it.
     */
    private int cntTitle = 0;

    /**
     * One timer for the whole life of the activity: scheduled in onCreate and cancelled in
     * onDestroy, and a cancelled Timer cannot be scheduled again.
     */
    Timer  timerShow    = new Timer();

    /**
     * Set in onPause so the timer task does nothing while the activity is in the background;
     * cleared in onResume.
     */
    private boolean stopFlag = false;
    /**
     * Makes MSG_HIDE_HANDSHAKE hide the placeholder only the first time it arrives.
     */
    private boolean url_one = false;
    /**
     * Ticks toward the next MSG_HIDE_HANDSHAKE, which is sent once this passes 100.
     */
    private int  timerURL = 0;
    /**
     * Mode name passed to every JSONutils request; replies are matched against
     * "/face_detect/enter".
     */
    private String service = "face_detect";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_armpipro_face_recognition);

        // Built here on the main thread, so messages sent from the socket and timer threads are
        // handled where views may be changed.
        mHandler = new Handler(new MsgCallBack());

        titleLayout =findViewById(R.id.titleView);
        mVideoView = (WebView) findViewById(R.id.video);
        // The initial zoom is the smaller of two percentages taken from the screen size: with
        // screenHigh 1080 and screenWidth 2340, xScale is 225 and yScale about 261.2, so the page
        // opens at 225 percent.
        double xScale = GuidanceAtivity.screenHigh*100.0/480;
        double yScale = GuidanceAtivity.screenWidth*3*100.0/2688;
        double fScale = Math.min(xScale,yScale);
        mVideoView.setInitialScale((int)fScale);

        placeholder=findViewById(R.id.placeholder);
        gifImageView=findViewById(R.id.gif_iv);
        Glide.with(this).load(R.drawable.loading).into(gifImageView);
        videoLayout = findViewById(R.id.video_layout);
        switchButton = findViewById(R.id.switch_button);

        switchButton.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SwitchButton view, boolean isChecked) {
                // Each flip sends a running request with true or false; while the socket is not
                // open the request is dropped silently, yet the toast still shows.
                if (isChecked){
                    Instruction_number=1;
                    if(client != null && client.isOpen()){
                        client.send(JSONutils.sendRunning(service,true));
                    }
                    Toast_xiaomi.setToast(getBaseContext(), R.string.start_recognition);
                }else {
                    Instruction_number=2;
                    if(client != null && client.isOpen()){
                        client.send(JSONutils.sendRunning(service,false));
                    }
                    Toast_xiaomi.setToast(getBaseContext(), R.string.stop_recognition);
                }
            }
        });

        Intent intent = getIntent();
        _deviceIp = intent.getStringExtra("deviceip");
        setVideoViewTouch();
        // The timer starts here, before onResume, and keeps running across pauses; stopFlag only
        // makes its ticks do nothing.
        SetTimerTaskShowHide();
    }

    @Override
    protected void onResume() {
        // The stream is served on port 8080 for the image_result topic and is reloaded on every
        // resume.
        url = "http://";
        url += _deviceIp;
        url += ":8080/stream?topic=/visual_processing/image_result";
        mVideoView.loadUrl(url);
        stopFlag = false;

        // A new client is made on every resume because onPause closes and nulls the previous one.
        URI uri = URI.create("ws://" + _deviceIp + ":9090");
        client = new JWebSocketClient(uri) {
            @Override
            public void onMessage(String message) {
                Log.e("JWebSClientService", message);
                handleRecvMsg(message);
            }
        };

        // connectBlocking would stall the main thread, so connecting and the mode-enter request
        // run on their own thread; if the socket is not open afterwards, no enter request is sent.
        Thread thread = new Thread("sendThread") {
            @Override
            public void run() {
                try {
                    client.connectBlocking();
                    if(client != null && client.isOpen()){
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
        // Closing the socket and nulling the field makes later guarded sends, such as heartbeats,
        // skip until the next onResume.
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
        mVideoView.loadDataWithBaseURL(null,"","text/html","utf-8",null);
        //清空缓存
        mVideoView.clearCache(true);
        //销毁Webview
        mVideoView.destroy();
        mVideoView = null;
        // Cancelling the timer and removing queued messages keeps any tick or pending message from
        // touching views after destroy.
        timerShow.cancel();
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();

    }

    /**
     * Runs on the socket's thread. Only a reply whose "service" contains "/face_detect/enter" and
     * whose values.success is true is posted, as MSG_PLAYTYPE_SUCCESS. A false success does
     * nothing, and a missing key or bad JSON throws and is only printed.
     */
    private void handleRecvMsg(String json) {
        Log.d("hiwonder4", json);
        try {
            JSONObject obj = new JSONObject(json);
            String address_temp = obj.getString("service");
            if(address_temp.contains("/face_detect/enter")){
                JSONObject values = obj.getJSONObject("values");
                Boolean bResp = values.getBoolean("success");
                if (bResp) {
                    Message msg = new Message();
                    msg.what = MSG_PLAYTYPE_SUCCESS;
                    mHandler.sendMessage(msg);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Message codes for MsgCallBack; codes 4 and 6 have no case there, so such messages are
     * ignored.
     */
    public static final int MSG_HIDE_VIDEO_TITLE = 1;
    public static final int MSG_HIDE_HANDSHAKE         = 2;
    public static final int MSG_SEND_TASK              = 3;
    public static final int MSG_HIDE_ATTITUDE          = 4;
    public static final int MSG_HALF_SECOND            = 5;
    public static final int MSG_DISTANCE_UPDATA        = 6;
    public static final int MSG_PLAYTYPE_SUCCESS        = 7;
    public static final int MSG_PLAYTYPE_FAIL          = 8;

    /**
     * Runs on the main thread for every message from the timer and the socket; returning true
     * marks each one as handled.
     */
    class MsgCallBack implements Handler.Callback{
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_HIDE_VIDEO_TITLE:
                    titleLayout.setVisibility(View.GONE);
                    break;

                case MSG_HIDE_HANDSHAKE:
                    // Only the first handshake message hides the placeholder, about 5 s after the
                    // timer starts, so the loading view goes away even if no enter reply arrives.
                    if(!url_one){
                        placeholder.setVisibility(View.GONE);
                        url_one = true;
                    }
                    break;
                case MSG_SEND_TASK:
                    m_TaskFlag = !m_TaskFlag;
                    break;

                case MSG_HALF_SECOND:
                    // MSG_HALF_SECOND arrives every 6 ticks of 50 ms, that is every 300 ms; the
                    // seventh one sends a heartbeat, so one goes out about every 2.1 s while the
                    // socket is open.
                    Heartbeat++;
                    if(Heartbeat>6){
                        if(client != null && client.isOpen()){
                            client.send(JSONutils.sendHeartBeat(service));
                        }
                        Heartbeat=0;
                    }

                    break;
                case MSG_PLAYTYPE_SUCCESS:
                    placeholder.setVisibility(View.GONE);
                    Toast_xiaomi.setToast(getBaseContext(), R.string.armpi_fpv_toast_3);
                    break;
                case MSG_PLAYTYPE_FAIL:   //播放失败
                    // Falls back to the mode saved in selectModeBck.
                    selectMode = selectModeBck;
                    Toast_xiaomi.setToast(getBaseContext(), R.string.play_fail);
                    break;

            }
            return true;
        }
    }

    /**
     * Both listeners show the title bar and restart its hide countdown; returning true consumes
     * the touch, so the WebView does not get it for its own scrolling or zooming.
     */
    public void setVideoViewTouch(){
        videoLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                titleLayout.setVisibility(View.VISIBLE);
                // Locked on the activity, like the timer task that increments the same counter.
                synchronized (ArmPiProFaceRecognitionActivity.this) {
                    cntTitle=0;
                }
                return true;
            }
        });
        mVideoView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                titleLayout.setVisibility(View.VISIBLE);
                synchronized (ArmPiProFaceRecognitionActivity.this) {
                    cntTitle=0;
                }
                return true;
            }
        });
    }

    /**
     * Fetches one frame from the robot's snapshot URL on a new thread, keeping network and file
     * work off the main thread. A frame that does not decode ends the thread with nothing saved,
     * and any exception is swallowed, so a failed capture shows no message.
     */
    private void getBitmap() {
        new Thread() {
            public void run() {
                InputStream is = null;
                try {
                    String url = "http://";
                    url += _deviceIp;
                    url +=":8080/snapshot?topic=/visual_processing/image_result";
                    is = new URL(url).openStream();
                    if (is != null) {
                        bmp=BitmapFactory.decodeStream(is);
                        is.close();
                        if (bmp == null) {
                            return;
                        }
                        SimpleDateFormat sdf = new SimpleDateFormat("HH-mm-ss");//设置日期格式
                        String date = sdf.format(new Date(System.currentTimeMillis()));// new Date()为获取当前系统时间
                        // The next number is one above the highest found, so with
                        // "IMG _07  10-15-30.jpg" present the next file is "IMG _08  ...".
                        int filecount = DisplayUtils.nextPhotoNumber(new File(MainActivity.photofile_path));

                        // Numbers under 10 get a leading zero: 3 gives "IMG _03  ..." while 12
                        // gives "IMG _12  ...".
                        if(filecount<10){
                            photofile =new FileOutputStream(MainActivity.photofile_path+"/"+"IMG"+" _0"+filecount+"  "+date+".jpg");
                        }else {
                            photofile =new FileOutputStream(MainActivity.photofile_path+"/"+"IMG"+" _"+filecount+"  "+date+".jpg");
                        }

                        if (photofile != null) {
                            // Quality 100 is the highest JPEG setting; flush and close each have
                            // their own try, so a failed flush still lets close run.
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

                            photofile=null;
                            // The toast has to be shown on the main thread, hence runOnUiThread;
                            // it names the folder, not the file.
                            runOnUiThread(() -> Toast.makeText(getBaseContext(),getString(R.string.video_take_photo_text) + MainActivity.photofile_path, Toast.LENGTH_LONG).show());
                        }

                    }

                } catch (Exception e) {

                }
            }
        }.start();
    }

    /**
     * The field is nulled in finally, so it is dropped even if close throws.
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
     * Asks the robot to leave the mode before finishing, but only if the socket is open; onPause
     * then closes the socket.
     */
    @Override
    public void onBackPressed() {
        MainActivity.needScan = false;
        if(client != null && client.isOpen()){
            client.send(JSONutils.modeExit(service));
        }
        finish();
    }
    /**
     * Dispatches by view id; the left button behaves like back.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bt_1:
                // Shows a full-screen dialog holding one instruction image, whose button only
                // dismisses it.
                View view = LayoutInflater.from(this).inflate(R.layout.dialog_tankpi_instructions, null);
                final AlertDialog dialog = new AlertDialog.Builder(this,R.style.Dialog_Fullscreen)
                        .setView(view)
                        .create();
                Button Sure = (Button) view. findViewById(R.id.bt1);
                ImageView im1 = (ImageView) view. findViewById(R.id.im1);
                im1.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.tankpi_instructions_dialog));

                Sure.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                dialog.show();
                break;
            case R.id.hide_view:
                titleLayout.setVisibility(View.GONE);
                break;

            case R.id.contact_button:
                ContactDialog.createDialog(getFragmentManager());
                break;

            case R.id.left_button:
                MainActivity.needScan = false;
                if(client != null && client.isOpen()){
                    client.send(JSONutils.modeExit(service));
                }
                finish();
                break;
            case R.id.video_take_photo:
                getBitmap();
                // The confirmation is shown by the background thread once the photo is written.
                break;
        }
    }

    /**
     * Runs every 50 ms from now on, on the Timer's own thread, so it only counts and posts
     * messages and leaves all view changes to the Handler. Each tick posts MSG_SEND_TASK, every
     * 6th tick MSG_HALF_SECOND, and every 101st tick MSG_HIDE_HANDSHAKE.
     */
    private void SetTimerTaskShowHide(){
        timerShow.schedule(new TimerTask() {
            @Override
            public void run() {
                if(stopFlag){
                    return;
                }
                synchronized (ArmPiProFaceRecognitionActivity.this) {
                    if(titleLayout.getVisibility() == View.VISIBLE){
                        cntTitle++;
                        // Passing 500 means 501 ticks, about 25 s without a touch, before the
                        // title bar is hidden.
                        if(cntTitle>500){
                            Message msg = new Message();
                            msg.what = MSG_HIDE_VIDEO_TITLE;
                            mHandler.sendMessage(msg);
                            cntTitle = 0;
                        }
                    }else {
                        // Reset while the bar is hidden, so each new showing starts a full
                        // countdown.
                        cntTitle = 0;
                    }
                }
                Message msg0 = new Message();
                msg0.what = MSG_SEND_TASK;
                mHandler.sendMessage(msg0);

                timerCnt++;
                if(timerCnt >= 6){
                    Message msg = new Message();
                    msg.what = MSG_HALF_SECOND;
                    mHandler.sendMessage(msg);
                    timerCnt = 0;
                }

                timerURL++;
                if(timerURL>100){
                    Message msg = new Message();
                    msg.what = MSG_HIDE_HANDSHAKE;
                    mHandler.sendMessage(msg);
                    timerURL = 0;
                }
            }
        },0,50);
    }

}
