/*
 * Shows a robot's camera stream in a WebView and lets the user start and stop a color recognition
 * function through RPC calls to port 9030 on the device address passed in the launching intent.
 * onResume loads the stream and sends LoadFunc with argument 3, and the back key and left button
 * send UnloadFunc before finishing. A Timer ticking every 50 ms posts messages to a main-thread
 * Handler, which hides the title bar after a period of no touches and sends a Heartbeat RPC. The
 * photo button fetches one snapshot frame on a background thread and saves it as a numbered JPEG.
 */
package com.Mellador.Pi.Activity.Spider.SpiderPi;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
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
import com.Mellador.Pi.connect.TcpSocket;
import com.Mellador.Pi.utils.DisplayUtils;
import com.Mellador.Pi.utils.Toast_xiaomi;
import com.deng.netlibrary.netLib.ZyNetHttps;
import com.suke.widget.SwitchButton;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Receives both view clicks and touches; all view updates go through the main-thread Handler,
 * because the timer thread must not touch views directly.
 */
public class SpiderPi_Color_Recognition_Activity extends Activity implements View.OnTouchListener, View.OnClickListener {

    private RelativeLayout titleLayout;
    private WebView mVideoView;
    private String url;
    private String _deviceIp = "";
    /**
     * Fires every 50 ms from creation until onDestroy cancels it; pausing does not cancel it, it
     * only makes each tick return early through stopFlag.
     */
    Timer timerShow;
    private Handler mHandler;

    /**
     * Counts 50 ms ticks while the title bar is visible, so the bar hides after more than 500
     * ticks, about 25 seconds; a touch on the video area resets it to 0.
     */
    private int cntTitle;

    private boolean m_TaskFlag;
    public static final int MSG_HIDE_VIDEO_TITLE = 1;
    public static final int MSG_HIDE_HANDSHAKE   = 2;
    public static final int MSG_SEND_TASK        = 3;
    public static final int MSG_HIDE_ATTITUDE    = 4;
    public static final int MSG_HALF_SECOND      = 5;
    public static final int MSG_DISTANCE_UPDATA  = 6;
    public static final int MSG_PLAYTYPE_SUCCESS = 7;
    public static final int MSG_PLAYTYPE_FAIL    = 8;

    private int first_time =0;

    TcpSocket playTypeSocket = null;

    /**
     * Divides the 50 ms tick by 6, so MSG_HALF_SECOND arrives about every 300 ms.
     */
    private int timerCnt;

    private String urll;

    /**
     * Counts MSG_HALF_SECOND messages; the Heartbeat RPC goes out when it passes 6, that is on the
     * 7th message, about every 2.1 seconds.
     */
    private int Heartbeat;

    /**
     * Set by the switch to 1 for start and 2 for stop, and read by MSG_PLAYTYPE_SUCCESS to choose
     * its toast; 0 selects the generic success toast.
     */
    private int Instruction_number;

    /**
     * Paired with selectModeBck: a success message copies selectMode into the backup, and a
     * failure message restores selectMode from it.
     */
    private int selectMode;
    private int selectModeBck;

    private LinearLayout videoLayout;


    private SwitchButton switchButton;

    /**
     * Set in onPause and cleared in onResume, so the timer sends no messages while the screen is
     * in the background.
     */
    private boolean stopFlag = false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_spiderpi_color_recognition);

        Log.e("VideoActivity", "onCreate");
        titleLayout = (RelativeLayout) findViewById(R.id.titleView);
        mVideoView = (WebView) this.findViewById(R.id.video);

        mHandler = new Handler(new MsgCallBack());
        cntTitle = 0;

        timerShow = new Timer();
        timerCnt = 0;
        Heartbeat =0;
        Instruction_number =0;

        selectMode = 0;
        selectModeBck = selectMode;

        // Picks the smaller of a height-based and a width-based zoom; for example, a height of
        // 1080 gives 225, a width of 2340 gives about 267.5, and the WebView starts at 225
        // percent.
        double scale = (double) GuidanceAtivity.screenHigh * 100.0d / 480.0d;
        double scalew = (double) GuidanceAtivity.screenWidth * 100.0d*(double) 3 / 2624.0d;
        scale = Math.min(scale,scalew);
        mVideoView.setInitialScale((int) scale);
        videoLayout=(LinearLayout)findViewById(R.id.video_layout);

        switchButton = (SwitchButton)findViewById(R.id.switch_button);
        switchButton.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SwitchButton view, boolean isChecked) {
                // Sends StartFunc when the switch turns on and StopFunc when it turns off, both
                // with an empty argument array.
                if (isChecked){
                    Instruction_number = 1;
                    int[] opt = {};
                    postRpc("StartFunc", 1, opt, null, null);
                    Toast_xiaomi.setToast(getBaseContext(), R.string.tonypi_start_color);
                }else {
                    Instruction_number = 2;
                    int[] opt = {};
                    postRpc("StopFunc", 1, opt, null, null);
                    Toast_xiaomi.setToast(getBaseContext(), R.string.tonypi_end_color);
                }
            }
        });

        Intent intent = getIntent();
        // Every stream, snapshot and RPC URL is built from this address, so it must be present
        // before onResume runs.
        _deviceIp = intent.getStringExtra("deviceip");



        setVideoViewTouch();
        SetTimerTaskShowHide();
    }

    @Override
    protected void onResume() {
        Log.e("VideoActivity", "onResume");
        // The stream is reloaded on each resume because onPause closes the connection.
        url = "http://";
        url = url + _deviceIp;
        url = url + ":8080/?action=stream";
        mVideoView.loadUrl(url);
        mVideoView.setBackgroundColor(Color.TRANSPARENT);
        super.onResume();
        stopFlag = false;

        int opt[] = new int[1];
        opt[0] = 3;
        // Loads function 3 on the device each time the screen returns to the foreground;
        // UnloadFunc is sent only when leaving through back or the left button.
        postRpc("LoadFunc", 1, opt, null, null);
    }

    @Override
    protected void onPause() {
        disconnectAllSocket();
        // Stops the timer's work while paused, so no hide or heartbeat messages reach the Handler.
        stopFlag = true;
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // The timer is cancelled before the WebView is destroyed, and queued Handler messages are
        // removed, so no pending hide message reaches views after destroy.
        timerShow.cancel();
        mVideoView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null); //清空WebVIew防止泄露
        mVideoView.clearCache(true);
        mVideoView.destroy();
        mVideoView = null;

        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returning false lets the event continue to the view's normal handling.
        return false;
    }

    public void setVideoViewTouch(){
        // A touch anywhere on the video area shows the title bar again and restarts its countdown;
        // returning true consumes the touch.
        videoLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Log.d("niubility","点点点");
                titleLayout.setVisibility(View.VISIBLE);
                cntTitle = 0;
                return true;
            }
        });
    }

    /**
     * Fetches one snapshot on a new thread, because network I/O is not allowed on the main thread.
     * The toast shows only after the file is written, and any exception ends the thread
     * without a file.
     */
    private void getBitmap() {
        new Thread() {
            @Override
            public void run() {
                try {
                    InputStream inStream = null;
                    String mUrl ="http://"+_deviceIp ;
                    mUrl=mUrl+":8080/?action=snapshot";
                    URL url = new URL(mUrl);
                    inStream = url.openStream();
                    if (inStream != null) {
                        Bitmap bmp = BitmapFactory.decodeStream(inStream);
                        inStream.close();
                        if (bmp == null) return;
                        // 以当前时间为文件名保存成jpg格式
                        SimpleDateFormat formatter = new SimpleDateFormat("HH-mm-ss");
                        Date curDate = new Date(System.currentTimeMillis());// 获取当前时间
                        String strtmpTime = formatter.format(curDate);
                        //遍历出文件夹中的所有图片并找到图标最大的一个
                        int max_name_length = DisplayUtils.nextPhotoNumber(new File(MainActivity.photofile_path));
                        //在文件夹中做一个大于10和小于10文件名的程序区别
                        FileOutputStream photofile;
                        // Numbers below 10 get a leading zero, so 7 gives "IMG _07  14-05-09.jpg"
                        // and 12 gives "IMG _12  14-05-09.jpg", with the time of capture at the
                        // end.
                        if(max_name_length <10){
                            photofile = new FileOutputStream(MainActivity.photofile_path + "/IMG _0"+ max_name_length +"  "+ strtmpTime + ".jpg");
                        }else {
                            photofile = new FileOutputStream(MainActivity.photofile_path + "/IMG _"+ max_name_length +"  "+ strtmpTime + ".jpg");
                        }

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
                            runOnUiThread(() -> Toast.makeText(getBaseContext(), getString(R.string.video_take_photo_text) + MainActivity.photofile_path, Toast.LENGTH_LONG).show());
                        }
                    }
                } catch (Exception e) {
                }
            }
        }.start();
    }

    /**
     * Runs on the main thread; the timer thread and the switch listener feed it message codes.
     */
    class MsgCallBack implements Handler.Callback {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_HIDE_VIDEO_TITLE:
                    titleLayout.setVisibility(View.GONE);
                    break;
                case MSG_SEND_TASK:
                    // Flips on every 50 ms tick.
                    m_TaskFlag = !m_TaskFlag;
                    break;
                case MSG_HALF_SECOND:
                    // With a message every 300 ms, the count reaches 7 after about 2.1 seconds,
                    // then the heartbeat is sent and the count starts again.
                    Heartbeat++;
                    if (Heartbeat > 6){
                        int[] opt = {};
                        postRpc("Heartbeat", 1, opt, null, null);
                        Heartbeat = 0;
                    }
                    break;
                case MSG_PLAYTYPE_SUCCESS:
                    // The new mode is kept as the fallback for a later failure.
                    selectModeBck = selectMode;
                    switch (Instruction_number){
                        case 1:
                            Toast_xiaomi.setToast(getBaseContext(), R.string.start_tracking_gesture);
                            break;
                        case 2:
                            Toast_xiaomi.setToast(getBaseContext(), R.string.stop_tracking_gesture);
                            break;
                        case 0:
                            Toast_xiaomi.setToast(getBaseContext(), R.string.play_success);
                            break;
                    }
                    break;
                case MSG_PLAYTYPE_FAIL:
                    // Undoes the mode change by returning to the last mode that succeeded.
                    selectMode = selectModeBck;
                    Toast_xiaomi.setToast(getBaseContext(), R.string.play_fail);
                    break;
            }

            return true;
        }
    }

    /**
     * Rebuilds the RPC base URL on every call, so it always uses the current device address, and
     * passes opt_length to the request as its type; every caller here passes 1.
     */
    private void postRpc(String rpc_name, int opt_length, int[] opt_int, String[] opt_string, float[] opt_float){
        urll = "http://";
        urll = urll + _deviceIp;
        urll = urll + ":9030/";
        ZyNetHttps.getInstances().newBuilder(urll, rpc_name).tag(this).type(opt_length).params_array(opt_int,opt_string,opt_float).RPC();
    }

    /**
     * Closes the stream socket if one exists and clears the reference, so calling this again does
     * nothing.
     */
    private void disconnectAllSocket(){
        if(playTypeSocket!=null){
            playTypeSocket.Close();
            playTypeSocket = null;
        }
    }

    @Override
    public void onBackPressed() {
        // Sends UnloadFunc before finishing, so the device stops the function loaded in onResume.
        MainActivity.needScan = false;

        int opt[] = {};
        postRpc("UnloadFunc", 1, opt, null, null);

        finish();
    }

    @Override
    public void onClick(View v) {
        switch(v.getId())
        {
            case R.id.hide_view: titleLayout.setVisibility(View.GONE); break;
            case R.id.left_button:
                // Does the same as the back key.
                MainActivity.needScan = false;

                int opt[] = {};
                postRpc("UnloadFunc", 1, opt, null, null);

                finish();
                first_time =0;
                break;
            case R.id.video_take_photo:
                getBitmap();
                // The confirmation is shown by the background thread once the photo is written.
                break;
            // Opens a full-screen dialog with an instruction image; its button only dismisses it.
            case R.id.bt_1:View mView = LayoutInflater.from(this).inflate(R.layout.dialog_tankpi_instructions, null);
                final AlertDialog myDialog2= new AlertDialog.Builder(SpiderPi_Color_Recognition_Activity.this,R.style.Dialog_Fullscreen).setView(mView).create();

                Button bt12 = (Button) mView.findViewById(R.id.bt1);
                ImageView iv1 =  mView.findViewById(R.id.im1);
                iv1.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.tankpi_instructions_dialog));
                bt12.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        myDialog2.dismiss();
                    }
                });
                myDialog2.show();
                break;
        }
    }

    private void SetTimerTaskShowHide(){
        timerShow.schedule(new TimerTask() {
            @Override
            public void run() {

                // Each tick checks the title timeout, toggles the task flag, and every 6th tick
                // sends the 300 ms message.
                if(stopFlag) return;
                if(titleLayout.getVisibility() == View.VISIBLE) {
                    cntTitle++;
                    if(cntTitle>500) {
                        Message msg = new Message();
                        msg.what = MSG_HIDE_VIDEO_TITLE;
                        mHandler.sendMessage(msg);
                        cntTitle = 0;
                    }
                }else	cntTitle = 0;

                Message msg = new Message();
                msg.what = MSG_SEND_TASK;
                mHandler.sendMessage(msg);

                timerCnt++;
                if(timerCnt>=6)   								//每300ms发送一次包
                {
                    Message msg2 = new Message();
                    msg2.what = MSG_HALF_SECOND;
                    mHandler.sendMessage(msg2);
                    timerCnt = 0;
                }
            }
        }, 0, 50);
    }
}
