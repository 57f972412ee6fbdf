/*
 * Shows a live camera stream from a networked device in a WebView and drives an automatic
 * ball-kicking function on it through RPC calls sent with ZyNetHttps to port 9030 of the same
 * address. LoadFunc is sent on resume, StartFunc or StopFunc when the switch is flipped,
 * SetBallColor when a color button is pressed, Heartbeat periodically, and UnloadFunc when the
 * user leaves. A 50 ms Timer thread posts messages to a main-thread Handler, which paces the
 * heartbeat and hides the title bar after a period with no touches. Instruction_number holds the
 * shared state that decides whether the color buttons may act and which color marker is shown. A
 * snapshot button saves a frame from the device to the photo folder on a background thread.
 */
package com.Mellador.Pi.Activity.TonyPi.TonyPi;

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

/**
 * Serves as the click listener for its buttons through onClick, which dispatches on the view id.
 */
public class Tonypi_Automatic_Kick_Activity extends Activity implements View.OnTouchListener,View.OnClickListener{

    private RelativeLayout titleLayout;
    /**
     * Message codes handled by MsgCallBack; the timer and the switch listener post them to
     * mHandler.
     */
    public static final int MSG_HIDE_VIDEO_TITLE = 1;
    public static final int MSG_HIDE_HANDSHAKE = 2;
    public static final int  MSG_SEND_TASK = 3;
    public static final int MSG_HIDE_ATTITUDE = 4;
    public static final int MSG_HALF_SECOND = 5;
    public static final int MSG_DISTANCE_UPDATA = 6;
    public static final int MSG_PLAYTYPE_SUCCESS = 7;
    public static final int MSG_PLAYTYPE_FAIL = 8;
    private Handler mHandler;
    private WebView mVideoView;

    private String _deviceIp = "";
    /**
     * Counts MSG_HALF_SECOND messages; a Heartbeat RPC is sent when it passes 6, and the count
     * then resets.
     */
    private int Heartbeat = 0;//心跳

    TcpSocket playTypeSocket = null;
    private boolean connectModeData = false;
    /**
     * Counts 50 ms timer ticks; at 6 it posts MSG_HALF_SECOND and restarts, so that message
     * arrives every 300 ms.
     */
    private int timerCnt = 0;

    private boolean BooleanSwitchButton = false;//开关按钮判断

    /**
     * 0 before the switch is touched, 4 after it is turned on, 5 after it is turned off, and 1, 2
     * or 3 once red, green or blue is chosen; color buttons act only when the value is neither 0
     * nor 5.
     */
    private int Instruction_number = 0;//指令的状态

    private boolean m_TaskFlag;		// 任务标志

    private int selectMode = 0;		// 模式选择
    private int selectModeBck = 0;

    /**
     * Timer ticks since the last touch while the title bar is visible; touch handlers reset it to
     * 0.
     */
    private int cntTitle = 0;

    Timer timerShow = new java.util.Timer();  // 定时器变量，用于timertask类

    private LinearLayout videoLayout;

    /**
     * Set in onPause and cleared in onResume; while true, each timer tick returns at once, so no
     * messages or heartbeats are produced in the background.
     */
    private boolean stopFlag = false;



    private LinearLayout ll_color;
    private LinearLayout ll_color_red;
    private LinearLayout ll_color_green;
    private LinearLayout ll_color_blue;
    /**
     * Base address for RPC calls, rebuilt from _deviceIp on every postRpc call.
     */
    private String urll;//后台运行的指令请求路径
    private  String url;
    private SwitchButton switchButton;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tonypi_automatic_kick);
        Log.e("VideoActivity","onCreate");

        // The Handler is created on the main thread, so MsgCallBack runs there and may touch views
        // even though the timer posts from its own thread.
        mHandler = new Handler(new MsgCallBack());

        titleLayout = (RelativeLayout) findViewById(R.id.titleView);

        //获取webview的控件
        mVideoView = (WebView) findViewById(R.id.video);

        double WebViewScale;
        double WidthScale ;
        double HeightScale;
        // Example: a screen 1080 high gives 1080*100/480 = 225, and a width of 1920 gives
        // 1920*300/2688 ≈ 214.3; the smaller value, truncated to 214, becomes the initial zoom
        // percentage.
        HeightScale =  (GuidanceAtivity.screenHigh*100.0/480);
        WidthScale =  (GuidanceAtivity.screenWidth*3*100.0/2688);
        WebViewScale = Math.min(HeightScale, WidthScale);
        mVideoView.setInitialScale((int)WebViewScale);
        videoLayout = (LinearLayout)findViewById(R.id.video_layout);

        ll_color = (LinearLayout) findViewById(R.id.ll_color);
        ll_color_red = (LinearLayout) findViewById(R.id.ll_color_red);
        ll_color_green = (LinearLayout) findViewById(R.id.ll_color_green);
        ll_color_blue = (LinearLayout) findViewById(R.id.ll_color_blue);

        switchButton = (SwitchButton)findViewById(R.id.switch_button1);

        //状态切换按钮
        switchButton.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener(){
            @Override
            public void onCheckedChanged(SwitchButton view, boolean isChecked) {
                Message msg;
                // The switch state is stored so that onClick can check it before a color is sent.
                BooleanSwitchButton = isChecked;

                if (BooleanSwitchButton){
                    // Setting 4 before posting MSG_PLAYTYPE_SUCCESS makes the handler take its
                    // case 4 branch and show the color picker.
                    Instruction_number=4;
                    msg = new Message();
                    msg.what = MSG_PLAYTYPE_SUCCESS;
                    mHandler.sendMessage(msg);

                    int[] intParams = {};
                    postRpc("StartFunc", 1, intParams, null, null);

                    Toast_xiaomi.setToast(getBaseContext(),R.string.tonypi_start_kick_select_color);

                    // The picker row is shown and every chosen-color marker hidden, so the user
                    // must pick a color again after each start.
                    ll_color.setVisibility(View.VISIBLE);
                    ll_color_red.setVisibility(View.GONE);
                    ll_color_green.setVisibility(View.GONE);
                    ll_color_blue.setVisibility(View.GONE);
                }else {
                    // Value 5 makes the color buttons show the "please open" toast until the
                    // switch is turned on again.
                    Instruction_number=5;

                    int[] intParams = {};
                    postRpc("StopFunc", 1, intParams, null, null);

                    Toast_xiaomi.setToast(getBaseContext(),R.string.tonypi_end_kick);

                    ll_color.setVisibility(View.VISIBLE);
                    ll_color_red.setVisibility(View.GONE);
                    ll_color_green.setVisibility(View.GONE);
                    ll_color_blue.setVisibility(View.GONE);
                }
            }
        });

        // 获取传过来的controlpi设备(树莓派)的 ip地址
        Intent intent = getIntent();
        // The device address used to build the stream, snapshot and RPC URLs; it is read once
        // here.
        _deviceIp = intent.getStringExtra("deviceip");

        // 设置弹出topMenu的触摸事件
        setVideoViewTouch();
        // Starts the 50 ms timer; it runs until onDestroy cancels it and only pauses through
        // stopFlag.
        SetTimerTaskShowHide();
    }




    @Override
    protected void onPause() {
        disconnectAllSocket();
        // The timer keeps firing while paused, but with this flag set each tick does nothing.
        stopFlag = true;

        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {

        //删除定时器任务
        timerShow.cancel();

        //删除视频
        mVideoView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
        // After the empty page above stops the stream, the cache is cleared and the WebView
        // destroyed and nulled, so nothing may use mVideoView after this point.
        mVideoView.clearCache(true);
        mVideoView.destroy();
        mVideoView = null;

        //清除Handler队列消息
        mHandler.removeCallbacksAndMessages(null);

        // The timer is cancelled first so it stops scheduling ticks; pending Handler messages are
        // then dropped so none reach views after destruction.
        super.onDestroy();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        int gestrue = event.getAction();
        // Action 0 is ACTION_DOWN and 1 is ACTION_UP; both branches are empty, and returning false
        // leaves the event unconsumed.
        if (gestrue == 0) {

        } else if (gestrue == 1) {

        }

        return false;
    }

    /**
     * A touch on the video or its layout shows the title bar and restarts its 25 s idle count;
     * returning true consumes the event, so the WebView itself receives no touch input.
     */
    public void setVideoViewTouch(){

        videoLayout.setOnTouchListener(new View.OnTouchListener() {

            public boolean onTouch(View v, MotionEvent event) {
                Log.d("niubility", "点点点");

                titleLayout.setVisibility(View.VISIBLE);
                cntTitle = 0;

                return true;
            }
        });
        mVideoView.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                Log.d("niubility", "点点点");
                titleLayout.setVisibility(View.VISIBLE);
                cntTitle = 0;
                return true;
            }

        });

    }

    @Override
    protected void onResume() {
        Log.e("VideoActivity","onResume");

        //设置webView的源，加载视频
        url = "http://";
        url = url + _deviceIp;
        url = url + ":8080/?action=stream";
        Uri u = Uri.parse(url);

        mVideoView.loadUrl(url);

        mVideoView.setBackgroundColor(0);  //背景透明

        super.onResume();

        // Re-enables timer work that onPause suspended.
        stopFlag = false;
        int[] intParams = new int[] {2};  // paramsCount=1
        // Sent on every resume with the single int parameter 2, so the device is told to load the
        // function again after the activity returns to the foreground.
        postRpc("LoadFunc",1,intParams,null,null);
    }

    // 获取当前界面的bitmap 并写到sd卡
    private void getBitmap() {
        // Runs on a new thread because Android does not allow network I/O on the main thread.
        new Thread() {
            public void run() {

                try {
                    // Same host and port as the stream, but the snapshot action returns a single
                    // image.
                    String url = "http://";
                    url = url + _deviceIp;
                    url = url + ":8080/?action=snapshot";
                    // 拿到一张图片
                    InputStream inputStream = new URL(url).openStream();
                    // 如果图片不为空
                    if (inputStream != null) {

                        // 1,从网络上获取图片
                        Bitmap bmp = BitmapFactory.decodeStream(inputStream);
                        Log.d("niubility", "bmp : =" +String.valueOf(bmp));

                        inputStream.close();
                        // If the bytes could not be decoded, no file is created.
                        if (bmp == null) return;

                        /**
                         *获取当前时间
                         */
                        SimpleDateFormat format = new SimpleDateFormat("HH-mm-ss");
                        String date = format.format(new Date(System.currentTimeMillis()));

                        // The next photo number is one more than the highest existing one, e.g.
                        // after "IMG _07  12-30-05.jpg" the new file is numbered 08.
                        int b = DisplayUtils.nextPhotoNumber(new File(MainActivity.photofile_path));

                        FileOutputStream photofile;
                        // Numbers below 10 are padded with a zero, so 7 gives "IMG _07" and 12
                        // gives "IMG _12".
                        if (b<10){
                            photofile = new FileOutputStream(MainActivity.photofile_path + "/IMG _0"+  b +"  "+ date + ".jpg");
                        }else {
                            photofile = new FileOutputStream(MainActivity.photofile_path + "/IMG _"+  b +"  "+ date + ".jpg");
                        }


                        // 如果另存为文件不为空
                        if (photofile != null) {
                            // 把位图是的信息转换为JPG格式并保存
                            bmp.compress(Bitmap.CompressFormat.JPEG, 100, photofile);
                            try {
                                photofile.flush();//刷新流数据
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            try {
                                photofile.close(); //关闭流
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            photofile = null;
                            // Toasts must be shown on the UI thread, so the confirmation is posted
                            // there from this worker thread.
                            runOnUiThread(() -> Toast.makeText(getBaseContext(), getString(R.string.video_take_photo_text) + MainActivity.photofile_path, Toast.LENGTH_LONG).show());
                        }
                    }

                } catch (Exception e) {

                }
            }
        }.start();
    }

    /**
     * Callers pass paramsCount 1 with an int array, and 2 with a one-element string array and a
     * null int array; rpcName names the remote method, and the tag ties the request to this
     * activity.
     */
    private void postRpc(String rpcName,int paramsCount,int[] Count, String[] s, float[] f )
    {
        urll = "http://";
        urll = urll + _deviceIp;

        urll = urll + ":9030/";

        ZyNetHttps.getInstances()
                .newBuilder(urll, rpcName)
                .tag(this)
                .type(paramsCount)
                .params_array(Count,s,f)
                .RPC();
    }

    /**
     * Closes the playing-type socket if one is held and nulls it, so repeated calls are harmless.
     */
    private void disconnectAllSocket(){
        //playing type
        if(playTypeSocket != null){
            playTypeSocket.Close();
            playTypeSocket = null;
        }

    }

    @Override
    public void onBackPressed() {
        // Leaving sends UnloadFunc so the device stops the function; the left_button case in
        // onClick does the same.
        MainActivity.needScan = false;
        int[] intParams = {};
        postRpc("UnloadFunc", 1, intParams, null, null);
        finish();
    }

    /**
     * onClick事件
     *
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public void onClick(View v) {
        // Each color case requires Instruction_number to be neither 0 nor 5 and the switch to be
        // on, then records 1, 2 or 3, sends SetBallColor with the color name, and shows only that
        // color's marker.
        switch (v.getId()) {
            case R.id.contact_button:
                ContactDialog.createDialog(getFragmentManager());
                break;

            case R.id.left_button:
                MainActivity.needScan = false;
                int[] intParams = {};
                postRpc("UnloadFunc", 1, intParams, null, null);
                finish();
                break;

            case R.id.video_take_photo:
                getBitmap();
                // The confirmation is shown by the background thread once the photo is written.
                break;

            // Hides the title bar at once instead of waiting for the 25 s timeout.
            case R.id.hide_view:
                titleLayout.setVisibility(View.GONE);
                break;

            case R.id.bt_red:

                Log.d("niubility", "Instruction_number : =" +Instruction_number);

                // A value of 0 (switch never turned on) or 5 (switch off) leads to the "please
                // open" toast.
                if (Instruction_number != 0 && Instruction_number != 5){
                    // The switch sets 5 whenever it turns off, so this check also passes whenever
                    // the outer one does.
                    if (BooleanSwitchButton){
                        Instruction_number = 1;

                        // Type 2 sends the string array as the parameters; the int and float
                        // arrays are null.
                        postRpc("SetBallColor", 2, null, new String[]{"red"}, null);

                        Toast_xiaomi.setToast(getBaseContext(),R.string.tonypi_start_kick);

                        ll_color.setVisibility(View.GONE);
                        ll_color_red.setVisibility(View.VISIBLE);
                        ll_color_green.setVisibility(View.GONE);
                        ll_color_blue.setVisibility(View.GONE);
                    }
                }else {
                    Toast_xiaomi.setToast(getBaseContext(), R.string.please_open_kick);
                }
                break;

            case R.id.bt_green:

                if (Instruction_number != 0 && Instruction_number != 5){
                    if (BooleanSwitchButton){
                        Instruction_number = 2;

                        postRpc("SetBallColor", 2, null,  new String[]{"green"}, null);

                        Toast_xiaomi.setToast(getBaseContext(),R.string.tonypi_start_kick);

                        ll_color.setVisibility(View.GONE);
                        ll_color_red.setVisibility(View.GONE);
                        ll_color_green.setVisibility(View.VISIBLE);
                        ll_color_blue.setVisibility(View.GONE);
                    }
                }else {
                    Toast_xiaomi.setToast(getBaseContext(), R.string.please_open_kick);
                }
                break;

            case R.id.bt_blue:
                if (Instruction_number != 0 && Instruction_number != 5){
                    if (BooleanSwitchButton){
                        Instruction_number = 3;

                        postRpc("SetBallColor", 2, null,  new String[]{"blue"}, null);

                        Toast_xiaomi.setToast(getBaseContext(),R.string.tonypi_start_kick);

                        ll_color.setVisibility(View.GONE);
                        ll_color_red.setVisibility(View.GONE);
                        ll_color_green.setVisibility(View.GONE);
                        ll_color_blue.setVisibility(View.VISIBLE);
                    }
                }else {
                    Toast_xiaomi.setToast(getBaseContext(), R.string.please_open_kick);
                }

                break;

            default:
                break;
        }
    }

    /**
     * Runs on the Timer's own thread every 50 ms with no initial delay; all view changes are
     * passed to mHandler as messages.
     */
    private void SetTimerTaskShowHide()
    {

        timerShow.schedule(new TimerTask() {
            public void run()
            {
                // While paused, the idle count, the tick count and the heartbeat pacing are all
                // frozen.
                if(stopFlag)
                    return;
                Message msg;
                // 显示逻辑，如果显示则增加计数，超过一定时间没有点击则隐藏
                if(titleLayout.getVisibility() == View.VISIBLE)
                {
                    cntTitle++;
                    // The title bar is hidden on the 501st tick, i.e. about 501 × 50 ms ≈ 25 s
                    // after the last touch.
                    if(cntTitle > 500) // 25s
                    {
                        msg = new Message();
                        msg.what = MSG_HIDE_VIDEO_TITLE;
                        mHandler.sendMessage(msg);

                        cntTitle = 0;
                    }
                }
                else
                    cntTitle = 0;// 关闭则复位

                // 50ms循环
                msg = new Message();
                // Posted on every tick; the handler only flips m_TaskFlag.
                msg.what = MSG_SEND_TASK;
                mHandler.sendMessage(msg);
                // 0.3s
                timerCnt++;
                // Six ticks of 50 ms give the 300 ms MSG_HALF_SECOND period.
                if (timerCnt >= 6) {

                    msg = new Message();
                    msg.what = MSG_HALF_SECOND;
                    mHandler.sendMessage(msg);

                    timerCnt = 0;
                }

            }
        }, 0, 50);// 延迟0ms，重复周期为50ms
    }


    // 提示更新成功与失败的消息回调类----MsgCallBack
    class MsgCallBack implements Handler.Callback {

        /**
         * Runs on the main thread, so the view visibility changes and toasts below are allowed.
         */
        public boolean handleMessage(Message msg) {

            switch (msg.what) {
                case MSG_HIDE_VIDEO_TITLE:
                    //隐藏标题栏
                    titleLayout.setVisibility(View.GONE);
                    break;
                case MSG_HALF_SECOND:

                    /*************************发送心跳信号**************************/

                    Heartbeat = Heartbeat+1;

                    // The count passes 6 on the 7th message, so a Heartbeat RPC goes out about
                    // every 7 × 300 ms = 2.1 s while the activity is resumed.
                    if (Heartbeat > 6){

                        // 发信息给controlpi
                        int[] intParams = {};
                        postRpc("Heartbeat", 1, intParams, null, null);

                        Heartbeat = 0;
                    }
                    /***********************************************************/

                    break;
                case MSG_SEND_TASK:
                    m_TaskFlag = !m_TaskFlag;
                    break;
                // Shows the marker that matches Instruction_number: 1–3 show a single color
                // marker, while 0, 4 and 5 show the picker row instead.
                case MSG_PLAYTYPE_SUCCESS:

                    // The mode is saved so that MSG_PLAYTYPE_FAIL can restore it.
                    selectModeBck = selectMode;	// 备份模式
                    switch (Instruction_number)
                    {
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

                        case 0:
                            Toast_xiaomi.setToast(getBaseContext(),R.string.play_success);
                            ll_color.setVisibility(View.VISIBLE);
                            ll_color_red.setVisibility(View.GONE);
                            ll_color_green.setVisibility(View.GONE);
                            ll_color_blue.setVisibility(View.GONE);
                            break;

                        // Started or stopped states show the picker row with no toast, because the
                        // switch listener has already shown one.
                        case 4:
                        case 5:
                            ll_color.setVisibility(View.VISIBLE);
                            ll_color_red.setVisibility(View.GONE);
                            ll_color_green.setVisibility(View.GONE);
                            ll_color_blue.setVisibility(View.GONE);
                            break;
                    }

                    break;
                case MSG_PLAYTYPE_FAIL:

                    selectMode = selectModeBck;

                    if (Instruction_number != 0){
                        Toast_xiaomi.setToast(getBaseContext(),R.string.play_fail);
                    }

                    break;
            }

            // Returning true marks every message as handled, including codes that no case matches.
            return true;
        }

    }
}
