/*
 * Shows a robot's camera stream in a WebView and switches the robot's color-tracking function on
 * and off through RPC calls sent to port 9030 of the same device. onResume loads the stream and
 * sends LoadFunc with parameter 3, the switch sends StartFunc or StopFunc, and leaving through the
 * exit button or Back sends UnloadFunc. A Timer ticking every 50 ms posts messages to a
 * main-thread Handler. These messages hide the idle title bar, flip a task flag and send a
 * Heartbeat RPC. A photo button fetches one snapshot frame on a worker thread and saves it as a
 * numbered JPEG.
 */
package com.Mellador.Pi.Activity.TonyPi.TonyPi;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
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
import com.Mellador.Pi.widget.ContactDialog;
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

public class TonyPi_Color_Tracking_Activity extends Activity implements View.OnTouchListener,View.OnClickListener {
    /**
     * Message codes handled by MsgCallBack; the timer task posts the title, task and half-second
     * codes.
     */
    public static final int MSG_HIDE_VIDEO_TITLE = 0x1;
    public static final int MSG_SEND_TASK = 0x3;
    public static final int MSG_HIDE_HANDSHAKE = 0x02;
    public static final int MSG_HIDE_ATTITUDE = 0x04;
    public static final int MSG_HALF_SECOND = 0x05;
    public static final int MSG_DISTANCE_UPDATA = 0x06;
    public static final int MSG_PLAYTYPE_SUCCESS = 0x7;
    public static final int MSG_PLAYTYPE_FAIL = 0x8;

    private String urll;
    private Handler mHandler;
    private RelativeLayout titleLayout;
    private WebView mVideoView;
    private LinearLayout videoLayout;
    private SwitchButton switchButton;
    private String _deviceIp = "";
    /**
     * Inverted on every MSG_SEND_TASK, so it changes state once per 50 ms timer tick.
     */
    private boolean m_TaskFlag;
    private int first_time = 0;
    TcpSocket playTypeSocket = null;

    /**
     * Counts 50 ms ticks from 0 to 6; reaching 6 posts MSG_HALF_SECOND and resets, so that message
     * arrives every 300 ms.
     */
    private int timerCnt = 0;
    /**
     * Counts MSG_HALF_SECOND messages; the Heartbeat RPC goes out when it reaches 7, about every
     * 2.1 s (7 × 300 ms).
     */
    private int Heartbeat = 0;
    private int Instruction_number = 0 ;   //0关闭，1开跟随，2关跟随
    private int selectMode = 0;
    /**
     * Last confirmed selectMode, kept so a failed MSG_PLAYTYPE_FAIL can roll selectMode back.
     */
    private int selectModeBck = 0;
    /**
     * Ticks the title bar has stayed visible; touches reset it, and above 500 (about 25 s at 50 ms
     * per tick) the bar is hidden.
     */
    private int cntTitle = 0;
    Timer timerShow = new Timer();
    /**
     * Set in onPause and cleared in onResume; while true the timer task returns at once, so no
     * messages are posted.
     */
    private boolean stopFlag=false;

    //图片name

    class MsgCallBack implements Handler.Callback {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case (MSG_HIDE_VIDEO_TITLE): {
                    titleLayout.setVisibility(View.GONE);
                    break;
                }

                case (MSG_SEND_TASK):{
                    m_TaskFlag = !m_TaskFlag;
                    break;
                }
                // On success, the current selectMode becomes the fallback. The toast depends on
                // which command Instruction_number records, and a value outside 0–2 shows none.
                case (MSG_PLAYTYPE_SUCCESS):{
                    selectModeBck = selectMode;
                    switch (Instruction_number){
                        case 0:
                            Toast_xiaomi.setToast(getBaseContext(),R.string.play_success);
                            break;
                        case 1:
                            Toast_xiaomi.setToast(getBaseContext(),R.string.start_tracking_gesture);
                            break;
                        case 2:
                            Toast_xiaomi.setToast(getBaseContext(),R.string.stop_tracking_gesture);
                            break;
                    }


                    break;
                }
                case (MSG_PLAYTYPE_FAIL):{
                    selectMode = selectModeBck;
                    Toast_xiaomi.setToast(getBaseContext(),R.string.play_fail);

                    break;
                }

                // Heartbeat is sent with an empty int array and no string or float parameters.
                case (MSG_HALF_SECOND):{
                    Heartbeat ++;
                    if(Heartbeat>6){
                        int[] cmd_string = new int[0];
                        postRpc("Heartbeat",1,cmd_string, null,null);
                        Heartbeat = 0;
                    }
                    break;
                }
            }

            return true;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tonypi_color_tracking);

        Log.e( "VideoActivity", "onCreate" );

        this.mHandler = new Handler(new MsgCallBack());

        titleLayout = (RelativeLayout)findViewById(R.id.titleView);
        mVideoView = (WebView) findViewById(R.id.video);
        // Picks the smaller of two zoom percentages, one fitting a 480 px high page to the screen
        // height and one fitting 896 px (2688 / 3) to the width. Example: a 1080 × 2400 screen
        // gives 225 and about 267.9, so the scale is 225.
        double scale_y = GuidanceAtivity.screenHigh *100.0/480 ;
        double scale_x = GuidanceAtivity.screenWidth *3 *100.0/2688 ;
        double scale_a = Math.min(scale_y,scale_x);
        mVideoView.setInitialScale((int)scale_a);
        videoLayout = (LinearLayout) findViewById(R.id.video_layout);

        switchButton =  findViewById(R.id.switch_button);

        switchButton.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SwitchButton view, boolean isChecked) {
                // Instruction_number is set before the RPC so the success toast can tell start
                // from stop.
                if (isChecked){
                    Instruction_number = 1;
                    int[] cmd_string = new int[0];
                    postRpc("StartFunc",1,cmd_string, null,null);
                    Toast_xiaomi.setToast(getBaseContext(),R.string.tonypi_start_color);
                }else{
                    Instruction_number = 2;
                    int[] cmd_string = new int[0];
                    postRpc("StopFunc",1,cmd_string, null,null);
                    Toast_xiaomi.setToast(getBaseContext(),R.string.tonypi_end_color);
                }
            }
        });

        // The device address comes from the launching intent; every stream, snapshot and RPC URL
        // is built from it.
        _deviceIp = getIntent().getStringExtra("deviceip");

        setVideoViewTouch();

        SetTimerTaskShowHide();
    }

    @Override
    protected void onResume() {
        Log.e( "VideoActivity", "onResume" );

        url = "http://";
        url += _deviceIp;
        url += ":8080/?action=stream";
        Uri uri = Uri.parse(url);
        mVideoView.loadUrl(url);
        mVideoView.setBackgroundColor(Color.TRANSPARENT);

        super.onResume();
        stopFlag = false;

        int[] cmd_string = new int[1];
        cmd_string[0] = 3;
        postRpc("LoadFunc",1,cmd_string, null,null);
    }

    @Override
    protected void onPause() {
        // Closes the TCP socket and marks the timer as stopped; the Timer itself keeps running
        // until onDestroy.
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
        // The timer is cancelled first so no new messages are posted while the WebView is being
        // torn down.
        timerShow.cancel();
        // Loading an empty page ends the live stream before the WebView is destroyed.
        mVideoView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
        mVideoView.clearCache(true);
        mVideoView.destroy();
        mVideoView = null;
        // Drops queued messages so none reach handleMessage after the views are gone.
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();

    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN)    //当手指按下的时候
        {
        }
        else //其他动作
        {
            int action = event.getAction();
        }
        return false;   //返回false，不消费该事件
    }

    /**
     * Both listeners return true, which consumes every touch. A touch anywhere on the video or its
     * parent therefore only shows the title bar and restarts its 25 s hide countdown, and never
     * reaches the WebView page.
     */
    public void setVideoViewTouch(){

        videoLayout.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) { //点击父layout的时候显示标题
                Log.d("niubility", "点点点");
                titleLayout.setVisibility(View.VISIBLE);
                cntTitle = 0;
                return true;
            }
        });

        mVideoView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Log.d("niubility", "点点点");
                titleLayout.setVisibility(View.VISIBLE);
                cntTitle = 0;
                return true;

            }
        });

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.left_button:           //退出
                // UnloadFunc is sent before finishing so the device stops the loaded function.
                MainActivity.needScan = false;

                int[] cmd_string = new int[0];
                postRpc("UnloadFunc",1,cmd_string, null,null);

                this.finish();
                first_time = 0;
                break;
            case R.id.hide_view:
                titleLayout.setVisibility(View.GONE);
                break;
            case R.id.contact_button:
                ContactDialog.createDialog(getFragmentManager());
                break;
            // The photo is fetched and written off the main thread; this case returns immediately.
            case R.id.video_take_photo:{
                getBitmap();
                // The confirmation is shown by the background thread once the photo is written.
            }
            break;
            case R.id.bt_1:
            {
                // Full-screen instructions dialog whose only button dismisses it.
                View dialogView = View.inflate(TonyPi_Color_Tracking_Activity.this, R.layout.dialog_tankpi_instructions, null);
                final AlertDialog dialog = new AlertDialog.Builder(TonyPi_Color_Tracking_Activity.this,R.style.Dialog_Fullscreen).setView(dialogView).create();
                Button button = (Button)dialogView.findViewById(R.id.bt1);
                ImageView iv = (ImageView)dialogView.findViewById(R.id.im1);
                iv.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(),R.drawable.tankpi_instructions_dialog));
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                    }
                });
                dialog.show();
            }
            break;
        }
    }
    private String url;


    /**
     * Fixed-rate schedule with no initial delay and a 50 ms period. The task runs on the Timer's
     * own thread and hands its results to the UI through mHandler.
     */
    private void SetTimerTaskShowHide(){
        timerShow.schedule(new TimerTask() {
            public void run() {
                if(stopFlag) return;
                if (titleLayout.getVisibility() ==View.VISIBLE){
                    cntTitle ++;
                    if(cntTitle>500){
                        Message msg = new Message();
                        msg.what = MSG_HIDE_VIDEO_TITLE;
                        mHandler.sendMessage(msg);
                        cntTitle = 0;
                    }
                }else{
                    cntTitle = 0;
                }
                // MSG_SEND_TASK is posted on every tick, whether or not the title bar is showing.
                Message msg = new Message();
                msg.what = MSG_SEND_TASK;
                mHandler.sendMessage(msg);
                ///////////////////////////////0.05s//////////////////////////
                timerCnt++;
                if(timerCnt>=6){
                    Message msgHalfsecond = new Message();
                    msgHalfsecond.what = MSG_HALF_SECOND;
                    mHandler.sendMessage(msgHalfsecond);
                    timerCnt = 0;
                }
                ///////////////////////////////////////////////////////////////
            }

        }, 0, 50);
    }

    private void getBitmap(){
        // Network reads cannot run on the Android main thread, so the snapshot is downloaded on a
        // plain Thread.
        new Thread(){
            public void run(){
                try {
                    String url = "http://";
                    url += _deviceIp;
                    url += ":8080/?action=snapshot";
                    // Asks the same stream server on port 8080 for a single snapshot frame instead
                    // of the live stream.
                    InputStream is = new URL(url).openStream();
                    //画面生成
                    if ( is != null ) {
                        Bitmap bmp = BitmapFactory.decodeStream( is );
                        is.close();
                        // A response that does not decode as an image ends the thread without
                        // saving or showing anything.
                        if ( bmp == null ) return;

                        //时间
                        long time = System.currentTimeMillis();
                        SimpleDateFormat df = new SimpleDateFormat("HH-mm-ss");
                        String d = df.format(new Date(time));

                        //name确定
                        // The next index is one above the highest number found between the first
                        // "_" and the first double space. Example: IMG _03 and IMG _07 give 8,
                        // saved as "IMG _08  12-30-05.jpg".
                        int right = DisplayUtils.nextPhotoNumber(new File(MainActivity.photofile_path));
                        FileOutputStream photofile;
                        // Numbers below 10 get a leading zero, so 8 becomes "_08". From 10 upward
                        // the number is written as is, for example "IMG _12  09-15-40.jpg".
                        if(right < 10)  photofile = new FileOutputStream(MainActivity.photofile_path+"/IMG _0"+right+"  "+d+".jpg");
                        else photofile = new FileOutputStream(MainActivity.photofile_path+"/IMG _"+right+"  "+d+".jpg");

                        //存储命令
                        if(photofile != null){
                            // JPEG at quality 100. Flush and close each have their own try so a
                            // failed flush still lets close run.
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
                            // Toasts must be shown from the UI thread, so the confirmation with
                            // the save folder is posted through runOnUiThread.
                            runOnUiThread(() -> Toast.makeText(getBaseContext(), getString(R.string.video_take_photo_text)+MainActivity.photofile_path, Toast.LENGTH_LONG).show());
                        }
                    }
                } catch ( Exception e ) {
                }
            }
        }.start();
    }


    private void postRpc(String method, int timeout, int[] params_int, String[] params_string, float[] params_float){
        urll = "http://";
        urll += _deviceIp;
        urll += ":9030/";
        ZyNetHttps.getInstances().newBuilder(urll, method).tag(this).type(timeout).params_array(params_int,params_string,params_float).RPC();
    }

    /**
     * Safe to call repeatedly; the field is cleared after closing so a second call does nothing.
     */
    private void disconnectAllSocket(){
        if(playTypeSocket!=null) {
            playTypeSocket.Close();
            playTypeSocket = null;
        }
    }

    @Override
    public void onBackPressed(){
        MainActivity.needScan = false;
        int[] cmd_string;
        cmd_string = new int[0];
        postRpc("UnloadFunc",1,cmd_string, null, null);
        this.finish();
    }
}
