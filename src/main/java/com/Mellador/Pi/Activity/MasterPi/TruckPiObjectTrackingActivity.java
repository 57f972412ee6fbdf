/*
 * Shows a device's live video in a WebView and remotely drives its color-tracking function through
 * RPC calls sent to the device's port 9030. The device IP arrives in the "deviceip" intent extra,
 * and every network address in the activity is built from it. The first switch starts or stops
 * tracking and enables the wheel switch. The color buttons choose red, green or blue only while
 * tracking is on. A 50 ms Timer posts messages to a main-thread Handler, which auto-hides the
 * title bar and sends periodic heartbeats; teardown happens in onDestroy, the back key or the left
 * button.
 */
package com.Mellador.Pi.Activity.MasterPi;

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
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.Mellador.Pi.GuidanceAtivity;
import com.Mellador.Pi.MainActivity;
import com.Mellador.Pi.R;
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

public class TruckPiObjectTrackingActivity extends Activity implements View.OnClickListener {

    /**
     * Message codes handled by MsgCallBack. In this activity the timer posts MSG_HIDE_VIDEO_TITLE,
     * MSG_SEND_TASK and MSG_HALF_SECOND, and the tracking switch posts MSG_PLAYTYPE_SUCCESS.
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
     * Stays empty until onCreate reads the intent extra. Every stream, snapshot and RPC URL is
     * built from this value.
     */
    private String _deviceIp = "";
    private String urll;
    /**
     * Counts half-second ticks between heartbeat RPCs, reaching at most 6 before it is reset.
     */
    private int Heartbeat = 0;

    private WebView mVideoView;
    private RelativeLayout titleLayout;
    private LinearLayout videoLayout;//视频层布局


    /**
     * Flipped on every 50 ms timer tick by MSG_SEND_TASK.
     */
    private boolean m_TaskFlag;
    private LinearLayout ll_color;
    private LinearLayout ll_color_red;
    private LinearLayout ll_color_green;
    private LinearLayout ll_color_blue;
    private  SwitchButton switchButton;
    private SwitchButton switchCarButton;

    /**
     * Counts 50 ms ticks; every 10th tick posts MSG_HALF_SECOND, so that message arrives about
     * every 500 ms.
     */
    private int timerCnt = 0;
    /**
     * Mirrors the tracking switch. The color buttons act only while this is true.
     */
    private boolean BooleanSwitchButton = false;
    /**
     * Tracking state: 0 before any toggle, 4 when tracking is switched on, 5 when it is off, and
     * 1, 2 or 3 after red, green or blue is chosen. The color buttons refuse to act at 0 or 5.
     */
    private int Instruction_number = 0;
    private Bitmap bmp;
    private int selectMode = 0;
    private int selectModeBck = 0;
    /**
     * Counts 50 ms ticks while the title bar is visible. Each touch resets it, which restarts the
     * auto-hide countdown.
     */
    private int cntTitle = 0;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_truckpi_object_tracking);
        Log.e("VideoActivity", "onCreate");
        // The Handler is created here in onCreate, on the main thread, so MsgCallBack runs there
        // and may touch views even though the timer posts from its own thread.
        mHandler = new Handler(new MsgCallBack());
        //获取IP地址
        Intent intent = getIntent();
        _deviceIp = intent.getStringExtra("deviceip");
        titleLayout = (RelativeLayout) findViewById(R.id.titleView);
        mVideoView = (WebView) findViewById(R.id.video);

        // Chooses a WebView zoom percent so that a 480-pixel-high frame fills the screen height
        // without exceeding the width limit. For example, screenHigh 1080 gives 225 and
        // screenWidth 1920 gives 1920*700/5760 = 233.3, so the smaller value, 225, is used.
        double d1 = GuidanceAtivity.screenHigh*100.0/480.0;
        double d2 = GuidanceAtivity.screenWidth*100.0*7.0/5760.0;
        double min = Math.min(d1,d2);
        mVideoView.setInitialScale((int) min);

        //点击webview显示状态栏
        mVideoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                titleLayout.setVisibility(View.VISIBLE);
                cntTitle = 0;
            }
        });

        //webview滑动时显示状态栏

        mVideoView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                titleLayout.setVisibility(View.VISIBLE);
                cntTitle = 0;
                // Returning true consumes the touch; the only effect is showing the title bar and
                // restarting its hide countdown.
                return true;
            }
        });
        videoLayout = (LinearLayout) findViewById(R.id.video_layout);

        ll_color = (LinearLayout) findViewById(R.id.ll_color);
        ll_color_red = (LinearLayout) findViewById(R.id.ll_color_red);
        ll_color_green = (LinearLayout) findViewById(R.id.ll_color_green);
        ll_color_blue = (LinearLayout) findViewById(R.id.ll_color_blue);
        switchButton= (SwitchButton) findViewById(R.id.switch_button);
        switchButton.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SwitchButton view, boolean isChecked) {
                // Both branches leave ll_color visible with every per-color highlight hidden, so
                // any earlier color choice is cleared from the screen.
                BooleanSwitchButton =isChecked;
                if (isChecked){
                    // State 4 is stored before the message is posted, so MsgCallBack's case 4
                    // handles it.
                    Instruction_number = 4;
                    Message msgPlay = new Message();
                    msgPlay.what = MSG_PLAYTYPE_SUCCESS;
                    mHandler.sendMessage(msgPlay);

                    // In this activity mode 1 goes with an int array, mode 2 with a string array,
                    // and mode 5 with no values.
                    postRpc("StartFunc", 5, null, null, null);
                    Toast_xiaomi.setToast(getBaseContext(),R.string.start_colors);

                    ll_color.setVisibility(View.VISIBLE);
                    ll_color_red.setVisibility(View.GONE);
                    ll_color_green.setVisibility(View.GONE);
                    ll_color_blue.setVisibility(View.GONE);
                    // Wheel following can only be switched once tracking has started.
                    switchCarButton.setEnabled(true);
                }else{

                    Instruction_number = 5;
                    postRpc("StopFunc",5,null,null,null);
                    Toast_xiaomi.setToast(getBaseContext(),R.string.stop_color_tracking);

                    ll_color.setVisibility(View.VISIBLE);
                    ll_color_red.setVisibility(View.GONE);
                    ll_color_green.setVisibility(View.GONE);
                    ll_color_blue.setVisibility(View.GONE);
                    // Stopping tracking first unchecks the wheel switch, then locks it, so it
                    // cannot stay on while tracking is off.
                    if (switchCarButton.isChecked()) {
                        switchCarButton.setChecked(false);
                    }
                    switchCarButton.setEnabled(false);
                }


            }
        });

        // The tracking switch's listener above reads this field. It is assigned here, still inside
        // onCreate, before any toggle can be delivered.
        switchCarButton= (SwitchButton) findViewById(R.id.car_switch_button);
        switchCarButton.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SwitchButton view, boolean isChecked) {
                if (isChecked){
                    // Sends 1 to turn wheel following on and 0 to turn it off, each as a
                    // one-element int array.
                    int[] setVal = {1};
                    postRpc("ColorTrackingWheel", 1, setVal, null, null);
                }else{
                    int[] setVal = {0};
                    postRpc("ColorTrackingWheel", 1, setVal, null, null);
                }
            }
        });
        // Starts disabled; only turning on the tracking switch enables it.
        switchCarButton.setEnabled(false);

        String urlString = "http://" +_deviceIp ;
        // MJPEG stream served by the device on port 8080; the snapshot in getBitmap uses the same
        // server.
        urlString += ":8080/?action=stream?dummy=param.mjpg";
        mVideoView.loadUrl(urlString);
        // Cleared before the timer starts so its ticks are processed; onDestroy sets it again.
        stopFlag = false;
        // Sent once per launch; UnloadFunc is sent when the activity finishes or is destroyed.
        postRpc("LoadFunc", 1, new int[]{4}, null, null);
        setVideoViewTouch();
        SetTimerTaskShowHide();
    }

    /**
     * Touching anywhere on the video layer brings the title bar back and restarts its 500-tick
     * hide countdown.
     */
    public void setVideoViewTouch() {
        //视频层添加触碰事件
        videoLayout.setOnTouchListener(new View.OnTouchListener() {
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
    protected void onPause() {


        super.onPause();

    }




    protected void onStop() {

        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // The device is told to unload before the views go away, while _deviceIp is still valid.
        postRpc("UnloadFunc", 5, null, null, null);
        // Loading an empty page stops the MJPEG stream before the WebView is destroyed; the field
        // is then nulled.
        mVideoView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
        mVideoView.clearCache(true);
        mVideoView.destroy();
        mVideoView = null;
        // Raised before the timer is cancelled so a tick already running returns early. The queued
        // handler messages are removed next so none reaches the torn-down views.
        stopFlag = true;
        timerShow.cancel();;
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    protected void onResume() {


        super.onResume();
    }

    /**
     * Runs on a new thread because Android forbids network access on the main thread. Only the
     * toast is sent back with runOnUiThread.
     */
    private void getBitmap() {//连接网络，将获取图片的数据流放进photofile,最后保存于摄像头照片文件夹中
        Thread th = new Thread(){
            @Override
            public void run() {
                InputStream input=null;
                Bitmap bmp;
                FileOutputStream photofile;
                try {
                    String urlString = "http://" +_deviceIp ;
                    urlString += ":8080/?action=snapshot";
                    URL picUrl = new URL(urlString);
                    input = picUrl.openStream();
                    if (input!=null){
                        // Decodes one JPEG frame from the snapshot endpoint. A null bitmap means
                        // the data could not be decoded, and nothing is written.
                        bmp = BitmapFactory.decodeStream(input);
                        Log.d("niubility", "bmp : ="+bmp);
                        input.close();
                        if (bmp == null) {
                            return;
                        }
                        SimpleDateFormat df = new SimpleDateFormat("HH-mm-ss");//设置日期格式
                        String date = df.format(new Date(System.currentTimeMillis()));

                        // Photos are numbered by the utility's scan of the photo folder. Numbers
                        // below 10 get a leading zero, so 7 becomes "IMG _07  14-03-22.jpg" while
                        // 12 becomes "IMG _12  14-03-22.jpg".
                        int maxCount = DisplayUtils.nextPhotoNumber(new File(MainActivity.photofile_path));

                        if (maxCount<10){
                            photofile = new FileOutputStream(MainActivity.photofile_path + "/" + "IMG "+ "_0"+ maxCount +"  "+date+ ".jpg");
                        }else {
                            photofile = new FileOutputStream(MainActivity.photofile_path + "/" + "IMG "+ "_"+ maxCount +"  "+date+ ".jpg");
                        }

                        if (photofile != null) {
                            // Written at quality 100. Flush and close are attempted separately so
                            // a flush failure still lets close run.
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
                            runOnUiThread(() -> Toast.makeText(getBaseContext(),getString(R.string.video_take_photo_text)+MainActivity.photofile_path,Toast.LENGTH_LONG).show());
                        }
                    }
                }catch (Exception e) {}
                }};
            th.start();


    }


    /**
     * Rebuilds the RPC address from _deviceIp on every call and hands the function name, mode and
     * whichever value array is non-null to the network library. The request is tagged with this
     * activity.
     */
    private void postRpc(String function, int mode, int[] setVal, String[] str, float[] setFloat){
        urll="http://";
        urll += _deviceIp;
        urll +=":9030/";
        ZyNetHttps.getInstances().newBuilder(urll, function).tag(this)
                .type(mode)
                .params_array(setVal, str, setFloat)
                .RPC();
    }

    private Handler mHandler;
    private boolean stopFlag = false;


    @Override
    public void onBackPressed() {
        // Before finishing, the back key clears the shared scan flag and unloads the device
        // function, sending mode 1 with an empty int array.
        MainActivity.needScan = false;
        int[] loadModel = {};
        postRpc("UnloadFunc", 1, loadModel, null, null);
        finish();

    }

    @Override
    public void onClick(View v) {
        switch(v.getId()){
            case R.id.left_button:
                MainActivity.needScan = false;
                // The title bar's back button does the same teardown as the back key, but sends
                // UnloadFunc with mode 5 and no values.
                postRpc("UnloadFunc", 5, null, null, null);

                finish();
                break;
            case R.id.hide_view:
                // Hides the title bar at once instead of waiting for the timer's 25-second
                // auto-hide.
                titleLayout.setVisibility(View.GONE);
                break;
            case R.id.contact_button:
                ContactDialog.createDialog(getFragmentManager());
                break;
            case R.id.video_take_photo:

                getBitmap();
                // The confirmation is shown by the background thread once the photo is written.
                break;
            case R.id.bt_red:
                Log.d("niubility", "Instruction_number : ="+Instruction_number);
                // State 0 (never started) or 5 (stopped) means tracking is not running, so a hint
                // is shown and no RPC is sent.
                if (Instruction_number==0  || Instruction_number==5){
                    Toast_xiaomi.setToast(getBaseContext(),R.string.please_open_color_tracking);
                    return;
                }
                // When tracking is active, the chosen color is sent by name. Only its highlight
                // row is shown, and the general color row is hidden.
                if (BooleanSwitchButton){

                    Instruction_number = 1;
                    postRpc("ColorTracking",2, null, new String[]{"red"}, null);
                    Toast_xiaomi.setToast(getBaseContext(),R.string.start_tracking_colors);
                    ll_color.setVisibility(View.GONE);
                    ll_color_red.setVisibility(View.VISIBLE);
                    ll_color_green.setVisibility(View.GONE);
                    ll_color_blue.setVisibility(View.GONE);
                }

                break;
            case R.id.bt_green:
                if (Instruction_number==0  || Instruction_number==5){
                    Toast_xiaomi.setToast(getBaseContext(),R.string.please_open_color_tracking);
                    return;
                }
                if (BooleanSwitchButton){

                    Instruction_number = 2;
                    postRpc("ColorTracking", 2, null, new String[]{"green"}, null);
                    Toast_xiaomi.setToast(getBaseContext(),R.string.start_tracking_colors);
                    ll_color.setVisibility(View.GONE);
                    ll_color_red.setVisibility(View.GONE);
                    ll_color_green.setVisibility(View.VISIBLE);
                    ll_color_blue.setVisibility(View.GONE);
                }
                break;
            case R.id.bt_blue:
                if (Instruction_number==0  || Instruction_number==5){
                    Toast_xiaomi.setToast(getBaseContext(),R.string.please_open_color_tracking);
                    return;
                }
                if (BooleanSwitchButton){

                    Instruction_number = 3;
                    // Sends the blue choice and shows only the blue highlight row. Unlike red and
                    // green, this branch shows no toast.
                    postRpc("ColorTracking", 2, null, new String[]{"blue"}, null);
                    ll_color.setVisibility(View.GONE);
                    ll_color_red.setVisibility(View.GONE);
                    ll_color_green.setVisibility(View.GONE);
                    ll_color_blue.setVisibility(View.VISIBLE);
                }
                break;
        }

    }

    /**
     * Created with the activity and cancelled in onDestroy. A cancelled Timer cannot be
     * rescheduled, so SetTimerTaskShowHide must run only once per instance.
     */
    Timer timerShow = new Timer();
    private void SetTimerTaskShowHide() {
        // Runs on the Timer's own thread every 50 ms, starting immediately. It never touches views
        // directly except to read the title bar's visibility, and sends messages to the Handler
        // for the rest.
        timerShow.schedule(new TimerTask() {
            public void run() {
                if (stopFlag)
                    return;
                if (titleLayout.getVisibility() == View.VISIBLE) {
                    cntTitle++;
                    // 501 ticks of 50 ms is about 25 seconds of visible title bar before the hide
                    // message is posted.
                    if (cntTitle > 500) {
                        Message msg = new Message();
                        msg.what = MSG_HIDE_VIDEO_TITLE;
                        mHandler.sendMessage(msg);
                        cntTitle = 0;
                    }
                } else {
                    cntTitle = 0;
                }
                Message msg = new Message();//建立消息对象
                msg.what = MSG_SEND_TASK;
                //发送消息
                mHandler.sendMessage(msg);

                timerCnt++;
                // Ten ticks of 50 ms produce one MSG_HALF_SECOND, which is about 500 ms.
                if (timerCnt>=10){
                    Message msg1 = new Message();//建立消息对象
                    msg1.what = MSG_HALF_SECOND;
                    mHandler.sendMessage(msg1);
                    timerCnt = 0;
                }

            }
        },0,50);
    }
    /**
     * Runs on the main thread for every message posted by the timer or the tracking switch.
     * Returning true marks each message as handled.
     */
    class MsgCallBack implements Handler.Callback {
        @Override
        public boolean handleMessage(Message msg) {
            switch(msg.what){
                case MSG_HIDE_VIDEO_TITLE:
                    //隐藏状态栏
                    titleLayout.setVisibility(View.GONE);
                    break;
                case MSG_HIDE_HANDSHAKE:
                    break;
                case MSG_SEND_TASK:
                    m_TaskFlag = !m_TaskFlag;
                    break;
                case MSG_HIDE_ATTITUDE:
                    break;
                case MSG_HALF_SECOND:
                    Heartbeat++;
                    // The heartbeat RPC goes out on the sixth half-second tick, so the device
                    // receives one about every 3 seconds.
                    if (Heartbeat > 5){
                        postRpc("Heartbeat", 5, null, null, null);
                        Heartbeat = 0;
                    }
                    break;
                case MSG_PLAYTYPE_SUCCESS:
                    // Saves the current mode so MSG_PLAYTYPE_FAIL can restore it. Then it shows
                    // the toast and highlight row that match Instruction_number.
                    selectModeBck = selectMode;
                    switch (Instruction_number){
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
                        default:
                            break;
                    }
                    break;
                case MSG_PLAYTYPE_FAIL:
                    // Rolls selectMode back to the value saved on the last success. The failure
                    // toast is skipped while tracking was never started.
                    selectMode = selectModeBck;
                    if (Instruction_number!=0){
                        Toast_xiaomi.setToast(getBaseContext(),R.string.play_fail);
                    }
                    break;
                default:
                    break;
            }
            return true;
        }
    }
}
