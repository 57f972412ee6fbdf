/*
 * Shows a robot's camera stream in a WebView and drives a head-tracking function on the robot
 * through RPC calls to port 9030 of the same address. onResume loads the stream from port 8080 and
 * sends LoadFunc, the switch sends StartFunc or StopFunc, the colour buttons send
 * SetTargetTrackingColor, and the back or left button sends UnloadFunc before finishing. A 50 ms
 * Timer posts messages to a main-thread Handler, which hides the idle title bar and sends periodic
 * Heartbeat calls. Instruction_number holds the last command issued; it gates the colour buttons
 * and picks which indicator layout is shown.
 */
package com.Mellador.Pi.Activity.TonyPi.TonyPiPro;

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
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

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

public class TonypiPro_Head_Tracking_Activity extends Activity implements View.OnTouchListener, View.OnClickListener {
    /**
     * Displays the stream URL built in onResume; its initial zoom is set once in onCreate.
     */
    private WebView mVideoView;
    /**
     * url is the stream address rebuilt on every resume, urll the RPC base address rebuilt on
     * every postRpc call.
     */
    private String url ;
    private String urll ;
    private LinearLayout videoLayout;
    private RelativeLayout titleLayout;//视频页面的头部信息
    /**
     * Output stream of the snapshot being written by getBitmap's thread; it is set back to null
     * after closing.
     */
    private FileOutputStream photofile;
    /**
     * Last decoded snapshot, written from the background thread in getBitmap.
     */
    private Bitmap bmp;
    /**
     * ll_color is the default indicator and the other three mark the red, green or blue target;
     * each code path that touches them leaves exactly one visible.
     */
    private LinearLayout ll_color;
    private LinearLayout ll_color_red;
    private LinearLayout ll_color_green;
    private LinearLayout ll_color_blue;
    private SwitchButton switchButton;



    private String _deviceIp = "";

    /**
     * Created on the main thread in onCreate, so messages posted from the Timer thread are handled
     * on the UI thread.
     */
    private Handler mHandler;

    /**
     * Message codes read by MsgCallBack's switch.
     */
    public static final int MSG_HIDE_VIDEO_TITLE = 1;
    public static final int MSG_HIDE_HANDSHAKE = 2;
    public static final int MSG_SEND_TASK = 3;
    public static final int MSG_HIDE_ATTITUDE = 4;
    public static final int MSG_HALF_SECOND = 5;
    public static final int MSG_DISTANCE_UPDATA = 6;
    public static final int MSG_PLAYTYPE_SUCCESS = 7;
    public static final int MSG_PLAYTYPE_FAIL = 8;

    /**
     * Flipped on every MSG_SEND_TASK, i.e. once per 50 ms tick.
     */
    private boolean m_TaskFlag;

    /**
     * Counts MSG_HALF_SECOND messages; one arrives every 6 ticks of 50 ms, i.e. 300 ms, and the
     * RPC goes out when the count reaches 7, so Heartbeat is sent about every 2.1 s.
     */
    private int Heartbeat = 0;
    TcpSocket playTypeSocket = null;

    /** 连接后是否获取数据*/
    private boolean connectModeData = false;

    /**定时器数据*/
    private int timerCnt = 0;
    /**
     * Mirrors the switch; a colour button is accepted only while this is true.
     */
    private boolean BooleanSwitchButton = false;

    // 指令字
    private int Instruction_number = 0;

    /**
     * Instruction_number uses 0 for nothing issued yet, 1 to 3 for red, green and blue, 4 for
     * tracking started and 5 for tracking stopped. selectMode is copied to selectModeBck on
     * MSG_PLAYTYPE_SUCCESS and copied back on MSG_PLAYTYPE_FAIL.
     */
    private int selectMode = 0;
    private int selectModeBck = 0;
    /**
     * Ticks the title bar has stayed visible; a touch resets it, and above 500 ticks (about 25 s
     * at 50 ms) the bar is hidden.
     */
    private int cntTitle = 0;
    /**
     * Scheduled once in onCreate and cancelled in onDestroy; a cancelled Timer cannot be scheduled
     * again, so a new activity instance is needed for a new timer.
     */
    Timer timerShow = new Timer();

    /**
     * Set in onPause and cleared in onResume; the timer keeps running but each tick returns at
     * once while this is true, so no heartbeat is sent while paused.
     */
    private boolean stopFlag = false;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tonypi_head_tracking);
        Log.e("VideoActivity", "onCreate");
        mHandler = new Handler(new MsgCallBack());
        titleLayout = findViewById(R.id.titleView);
        mVideoView = findViewById(R.id.video);
        //实现自适应屏幕 缩放比例 = 100%乘以手机/电脑端的宽比例 各个手机可以自己试验
        double mPhone_Scale_normal = GuidanceAtivity.screenHigh * 100.0 / 480;//手机端高度的改变而发生缩放
        // Zoom in percent is the smaller of two fits: for example a 1080 px high, 2340 px wide
        // screen gives 1080*100/480 = 225 and 2340*300/2688 ≈ 261.2, so setInitialScale(225) is
        // used.
        double mPhone_Scale_for_3 = GuidanceAtivity.screenWidth * 3 * 100.0 / 2688;//手机端3部视频，每一部视频的宽
        double min = Math.min(mPhone_Scale_normal,mPhone_Scale_for_3);
        mVideoView.setInitialScale((int) min);
        videoLayout = findViewById(R.id.video_layout);
        ll_color = findViewById(R.id.ll_color);
        ll_color_red = findViewById(R.id.ll_color_red);
        ll_color_green = findViewById(R.id.ll_color_green);
        ll_color_blue = findViewById(R.id.ll_color_blue);

        switchButton = findViewById(R.id.switch_button);
        // Turning the switch on starts tracking and resets the indicator to the default; turning
        // it off stops tracking and does the same reset.
        switchButton.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SwitchButton view, boolean isChecked) {
                BooleanSwitchButton = isChecked;
                if (BooleanSwitchButton) {
                    // Set before the message is posted because the handler chooses its toast and
                    // indicator from Instruction_number; with 4 it shows the start_colors toast.
                    Instruction_number = 4;
                    Message msg = new Message();
                    msg.what = MSG_PLAYTYPE_SUCCESS;
                    mHandler.sendMessage(msg);
                    int [] iii = {};
                    // The RPC takes an int array even when empty; the string and float arrays are
                    // null here.
                    postRpc("StartFunc",1,iii,null,null);
                    Toast.makeText(getBaseContext(), R.string.tonypi_start_head, Toast.LENGTH_SHORT).show();
                    //需要将彩色图案隐藏了，因为上次播放停止时，可能有尚未消失的彩色图案
                    ll_color.setVisibility(View.VISIBLE);
                    ll_color_red.setVisibility(View.GONE);
                    ll_color_green.setVisibility(View.GONE);
                    ll_color_blue.setVisibility(View.GONE);
                }else{
                    // A value of 5 makes every colour button show please_open_tracking until the
                    // switch is turned on again.
                    Instruction_number = 5;
                    int[] iii = {};
                    postRpc("StopFunc",1,iii,null,null);
                    Toast_xiaomi.setToast(getBaseContext(), R.string.tonypi_end_head);
                    ll_color.setVisibility(View.VISIBLE);
                    ll_color_red.setVisibility(View.GONE);
                    ll_color_green.setVisibility(View.GONE);
                    ll_color_blue.setVisibility(View.GONE);
                }
            }
        });
        Intent VideoIntent = this.getIntent();
        _deviceIp =VideoIntent.getStringExtra("deviceip");
        // Touch listeners are installed before the timer starts, since the timer reads the title
        // bar state they update.
        setVideoViewTouch();
        //设置定时器，0.05s发送指令
        SetTimerTaskShowHide();
    }

    @Override
    protected void onPause() {
        // Closing sockets and raising stopFlag here halts the timer's work and the heartbeat while
        // the screen is not in the foreground.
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
        // The timer is cancelled before pending messages are removed, so no new tick can post a
        // message after the queue is cleared.
        timerShow.cancel();
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }




    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // 检查Touch事件类型
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
        }
        if(event.getAction() == MotionEvent.ACTION_UP){
        }
        return false;
    }

    public void setVideoViewTouch(){
        // Both listeners consume the touch, show the title bar and restart its idle count, so any
        // tap on the video keeps the bar up for another 500 ticks.
        videoLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Log.d("niubility","点点点");
                titleLayout.setVisibility(View.VISIBLE);
                cntTitle = 0;
                return true;
            }
        });
        mVideoView.setOnTouchListener(new View.OnTouchListener(){
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Log.d("niubility","点点点");
                titleLayout.setVisibility(View.VISIBLE);
                cntTitle = 0;
                return true;
            }
        });
    }

    @Override
    protected void onResume() {
        Log.e("VideoActivity", "onResume");
        url = "http://";
        url+= _deviceIp;
        url+=":8080/?action=stream";
        Uri.parse(url);

        mVideoView.loadUrl(url);
        mVideoView.setBackgroundColor(0x00000000);
        super.onResume();

        // Clearing stopFlag lets the next timer tick resume the title countdown and the heartbeat.
        stopFlag = false;

        // LoadFunc is sent with the single int parameter 5 on every resume.
        int [] iii = {5};
        postRpc("LoadFunc",1,iii,null,null);
    }

    /**
     * Runs on a new thread so the network read and file write stay off the UI thread; the lock on
     * the class object makes two snapshots run one after the other, so they do not pick a photo
     * number at the same time.
     */
    private void getBitmap() {
        Thread thread = new Thread(){
            public void run() {
                try {
                    synchronized (TonypiPro_Head_Tracking_Activity.class) {

                    String url = "http://";
                    url+= _deviceIp;
                    url+=":8080/?action=snapshot";
                    URL videoshot = new URL(url);
                    InputStream is = videoshot.openStream();
                    // A snapshot that fails to decode returns before any file is created.
                    if (null!= is){
                        bmp = BitmapFactory.decodeStream(is);
                        Log.d("niubility","bmp : ="+bmp);
                        is.close();
                        if (bmp == null) {
                            return;
                        }
                        //设置拍照瞬间获取的照片的名字，当前的时间点作为标记
                        SimpleDateFormat formatter = new SimpleDateFormat("HH-mm-ss");
                        Date curDate = new Date(System.currentTimeMillis());
                        String str = formatter.format(curDate);
                        //拍照后统计照片数量，确定最后的拍照编号
                        File file = new File(MainActivity.photofile_path);
                        // The number comes from DisplayUtils.nextPhotoNumber on the photo
                        // directory.
                        int photonumber = DisplayUtils.nextPhotoNumber(file);
                        if (photonumber< 10){
                            photofile = new FileOutputStream(MainActivity.photofile_path+
                                    "/IMG _0"+photonumber+"  "+str+".jpg");
                        }else {
                            photofile = new FileOutputStream(MainActivity.photofile_path+
                                    "/IMG _"+photonumber+"  "+str+".jpg");
                        }

                        if(photofile != null) {
                            // JPEG at quality 100; flush and close each have their own catch, so a
                            // failed flush still lets close run.
                            bmp.compress(Bitmap.CompressFormat.JPEG, 100, photofile);
                            try {
                                photofile.flush();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            try {
                                photofile.close();
                            } catch (IOException ie) {
                                ie.printStackTrace();
                            }
                            // Cleared so the field never keeps a closed stream.
                            photofile = null;
                            // Toasts must be shown on the UI thread, and this code runs on the
                            // background thread.
                            runOnUiThread(() -> Toast.makeText(getBaseContext(), getString(R.string.video_take_photo_text) + MainActivity.photofile_path, Toast.LENGTH_LONG).show());
                        }
                    }
                    }
                } catch (Exception e) {

                }
            }
        };
        thread.start();

    }

    /**
     * Posts a named RPC to port 9030 of the device; version is passed as the builder's type, and
     * the calls here use 1 with an int array and 2 with a one-element string array for the colour.
     */
    private void postRpc(String method,int version,int[] params,String[] params_string,float[] params_float) {
        urll = "http://";
        urll+= _deviceIp;
        urll+=":9030/";
        ZyNetHttps.getInstances().newBuilder(urll, method).tag(this).type(version)
                .params_array(params, params_string, params_float).RPC();
    }


    /**
     * Closes the socket and nulls it, so repeated calls (e.g. on each pause) do nothing after the
     * first.
     */
    private 	void disconnectAllSocket(){
        if (playTypeSocket!=null) {
            playTypeSocket.Close();
            playTypeSocket = null;
        }

    }

    @Override
    public void onBackPressed() {
        // Same exit path as the left button: clear MainActivity.needScan, unload the function on
        // the device, then finish.
        MainActivity.needScan = false;
        int [] iii = {};
        postRpc("UnloadFunc",1,iii,null,null);
        finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.left_button:
                MainActivity.needScan = false;
                int [] iii = {};
                postRpc("UnloadFunc",1,iii,null,null);
                finish();
                break;

            case R.id.hide_view:
                titleLayout.setVisibility(View.GONE);
                break;

            case R.id.video_take_photo:
                // Returns at once; the file is written by the thread started in getBitmap.
                getBitmap();
                // The confirmation is shown by the background thread once the photo is written.
                break;
            case R.id.contact_button:
                ContactDialog.createDialog(getFragmentManager());
                break;
            case R.id.bt_red:// 设置颜色,红色"red"
                Log.d("niubility", "Instruction_number : ="+Instruction_number);
                // A colour is accepted only after tracking has been started and not stopped; for
                // example switch on gives 4, red gives 1, green gives 2, and all are accepted, but
                // after switching off (5) red only shows please_open_tracking.
                if (Instruction_number!=0 && Instruction_number!=5) {
                    if (!BooleanSwitchButton){
                        break;
                    }else {
                        // Recorded before the RPC so later checks see a colour as chosen.
                        Instruction_number = 1;
                        String[] red = {"red"};
                        postRpc("SetTargetTrackingColor",2,null,red,null);
                        Toast_xiaomi.setToast(getBaseContext(),R.string.tonypi_start_head_toast);
                        ll_color.setVisibility(View.GONE);
                        ll_color_red.setVisibility(View.VISIBLE);
                        ll_color_green.setVisibility(View.GONE);
                        ll_color_blue.setVisibility(View.GONE);
                    }
                }else{
                    Toast_xiaomi.setToast(getBaseContext(),R.string.please_open_tracking);
                    break;
                }
                break;
            case R.id.bt_green:// 设置颜色,绿色"green"
                if (Instruction_number!=0 && Instruction_number!=5) {
                    if (!BooleanSwitchButton){
                        break;
                    }else {
                        Instruction_number = 2;
                        String[] green = {"green"};
                        postRpc("SetTargetTrackingColor",2,null,green,null);
                        Toast_xiaomi.setToast(getBaseContext(),R.string.tonypi_start_head_toast);
                        ll_color.setVisibility(View.GONE);
                        ll_color_red.setVisibility(View.GONE);
                        ll_color_green.setVisibility(View.VISIBLE);
                        ll_color_blue.setVisibility(View.GONE);
                    }
                }else{
                    Toast_xiaomi.setToast(getBaseContext(),R.string.please_open_tracking);
                    break;
                }
                break;
            case R.id.bt_blue:// 设置颜色："blue"
                if (Instruction_number!=0 && Instruction_number!=5) {
                    if (!BooleanSwitchButton){
                        break;
                    }else {
                        Instruction_number = 3;
                        String[] blue = {"blue"};
                        postRpc("SetTargetTrackingColor",2,null,blue,null);
                        Toast_xiaomi.setToast(getBaseContext(),R.string.tonypi_start_head_toast);
                        ll_color.setVisibility(View.GONE);
                        ll_color_red.setVisibility(View.GONE);
                        ll_color_green.setVisibility(View.GONE);
                        ll_color_blue.setVisibility(View.VISIBLE);
                    }
                }else{
                    Toast_xiaomi.setToast(getBaseContext(),R.string.please_open_tracking);
                    break;
                }
                break;
        }


    }



    /** 设置定时器，0.05s发送指令 **/
    private void SetTimerTaskShowHide() {
        // Runs on the Timer's own thread every 50 ms starting at once; UI changes go through
        // mHandler instead of touching views here.
        timerShow.schedule(new TimerTask() {
            @Override
            public void run() {
                if(stopFlag) {
                    return;
                }
                //隐藏界面计时
                if(titleLayout.getVisibility() == View.VISIBLE) {
                    cntTitle ++;
                    // The title stays up for 501 ticks after the last touch, about 25 s, then a
                    // hide message is sent and the count restarts.
                    if(cntTitle>500) {
                        //新建信息
                        Message msgShowHide = new Message();
                        msgShowHide.what = MSG_HIDE_VIDEO_TITLE;
                        mHandler.sendMessage(msgShowHide);	//发出更新
                        cntTitle = 0;
                    }
                }else{
                    cntTitle=0;
                }

                Message msg = new Message();
                msg.what = MSG_SEND_TASK;
                mHandler.sendMessage(msg);	//发出更新

                /** 0.3s */
                timerCnt++;
                // Every 6th tick posts MSG_HALF_SECOND, which drives the heartbeat counter.
                if(timerCnt>=6) {
                    timerCnt=0;
                    Message msg2 = new Message();
                    msg2.what = MSG_HALF_SECOND;
                    mHandler.sendMessage(msg2);	//发出更新
                }
            }
        }, 0, 50);
    }

    /**
     * Runs on the main thread, so it may change views and show toasts directly.
     */
    class MsgCallBack implements Handler.Callback {    // Handler 更新提供回调方法，收到消息时执行
        @Override
        public boolean handleMessage(Message msg) {
            switch(msg.what){
                case MSG_HIDE_VIDEO_TITLE:
                    titleLayout.setVisibility(View.GONE);
                    break;
                case MSG_SEND_TASK:
                    m_TaskFlag = !m_TaskFlag;
                    break;
                case MSG_HALF_SECOND:
                    Heartbeat++;	// 心跳
                    // Reaching 7 sends the heartbeat and restarts the count, so the RPC is sent
                    // once per 7 MSG_HALF_SECOND messages.
                    if (Heartbeat>6) {
                        int [] iii3 = {};
                        postRpc("Heartbeat",1,iii3,null,null);
                        Heartbeat = 0;
                    }
                    break;
                case MSG_PLAYTYPE_SUCCESS:
                    // Saves the current mode so MSG_PLAYTYPE_FAIL can restore it.
                    selectModeBck = selectMode;
                    // 判断选择哪一种彩色模式
                    switch(Instruction_number)
                    {
                        case 0:
                            Toast_xiaomi.setToast(getBaseContext(),R.string.play_success);
                            ll_color.setVisibility(View.VISIBLE);
                            ll_color_red.setVisibility(View.GONE);
                            ll_color_green.setVisibility(View.GONE);
                            ll_color_blue.setVisibility(View.GONE);
                            break;
                        case 1:
                            Toast_xiaomi.setToast(getBaseContext(),R.string.start_tracking_colors);
                            ll_color.setVisibility(View.GONE);
                            ll_color_red.setVisibility(View.VISIBLE);
                            ll_color_green.setVisibility(View.GONE);
                            ll_color_blue.setVisibility(View.GONE);
                            break;
                        case 2:
                            Toast_xiaomi.setToast(getBaseContext(),R.string.start_tracking_colors);
                            ll_color.setVisibility(View.GONE);
                            ll_color_red.setVisibility(View.GONE);
                            ll_color_green.setVisibility(View.VISIBLE);
                            ll_color_blue.setVisibility(View.GONE);
                            break;
                        case 3:
                            Toast_xiaomi.setToast(getBaseContext(),R.string.start_tracking_colors);
                            ll_color.setVisibility(View.GONE);
                            ll_color_red.setVisibility(View.GONE);
                            ll_color_green.setVisibility(View.GONE);
                            ll_color_blue.setVisibility(View.VISIBLE);
                            break;
                        case 4:
                            Toast_xiaomi.setToast(getBaseContext(),R.string.start_colors);
                            ll_color.setVisibility(View.VISIBLE);
                            ll_color_red.setVisibility(View.GONE);
                            ll_color_green.setVisibility(View.GONE);
                            ll_color_blue.setVisibility(View.GONE);
                            break;
                        case 5:
                            Toast_xiaomi.setToast(getBaseContext(),R.string.stop_color_tracking);
                            ll_color.setVisibility(View.VISIBLE);
                            ll_color_red.setVisibility(View.GONE);
                            ll_color_green.setVisibility(View.GONE);
                            ll_color_blue.setVisibility(View.GONE);
                            break;
                    }
                    break;
                case MSG_PLAYTYPE_FAIL:
                    // Restores the mode saved on the last success; the failure toast is skipped
                    // while nothing has been issued (Instruction_number 0).
                    selectMode = selectModeBck;
                    if(Instruction_number != 0)
                    {
                        Toast_xiaomi.setToast(getBaseContext(),R.string.play_fail);
                    }
                    break;

            }
            // Returning true marks every message as handled.
            return true;
        }
    }


}
