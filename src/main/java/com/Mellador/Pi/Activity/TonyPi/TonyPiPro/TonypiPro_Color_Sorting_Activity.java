/*
 * Shows the robot's live camera feed from port 8080 of the device address in a WebView and starts
 * or stops a color-block sorting function through RPC calls to port 9030 of the same address. The
 * function is loaded with argument 12 on the first resume and unloaded on pause and destroy; later
 * resumes set a flag instead, and the 50 ms timer thread turns that flag into a delayed reload on
 * the main thread. The same timer counts ticks to auto-hide the title bar, send a periodic
 * Heartbeat RPC and flip a task flag, always by posting messages to the handler so UI work stays
 * on the main thread. The timer thread and the main thread share the counters and flags without
 * locking.
 */
package com.Mellador.Pi.Activity.TonyPi.TonyPiPro;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.Mellador.Pi.GuidanceAtivity;
import com.Mellador.Pi.MainActivity;
import com.Mellador.Pi.R;
import com.Mellador.Pi.utils.DisplayUtils;
import com.Mellador.Pi.widget.ContactDialog;
import com.deng.netlibrary.netLib.ZyNetHttps;
import com.suke.widget.SwitchButton;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Handles its click actions in onClick, which dispatches on the view id.
 */
public class TonypiPro_Color_Sorting_Activity extends Activity implements View.OnClickListener {

    private WebView mVideoView;
    private TextView titleText,instructionText;
    private SwitchButton switchButton;
    /**
     * Filled from the "deviceip" intent extra in onCreate and used as the host for the stream,
     * snapshot and RPC URLs.
     */
    private String _deviceIp = "";
    private RelativeLayout titleLayout;
    /**
     * Counts 50 ms timer ticks; on reaching 10 the counter resets and MSG_HALF_SECOND is posted,
     * so that message arrives every 500 ms.
     */
    private int timerCnt=0;

    /**
     * Built with MsgCallBack on the thread running onCreate, so messages sent from the timer
     * thread are handled on the main thread.
     */
    private Handler mHandler;
    public static final int MSG_HIDE_VIDEO_TITLE = 1;
    public static final int MSG_SEND_LOAD = 2;
    public static final int MSG_SEND_TASK = 3;
    public static final int MSG_HIDE_ATTITUDE = 4;
    public static final int MSG_HALF_SECOND = 5;
    public static final int MSG_DISTANCE_UPDATA = 6;
    public static final int MSG_PLAYTYPE_SUCCESS = 7;
    public static final int MSG_PLAYTYPE_FAIL = 8;
    /**
     * Counts MSG_HALF_SECOND messages; the Heartbeat RPC goes out when it exceeds 5, so on every
     * sixth message, about every 3 seconds while the timer runs.
     */
    private int Heartbeat = 0;

    private int select_mode=0;
    /**
     * Last mode confirmed by MSG_PLAYTYPE_SUCCESS; MSG_PLAYTYPE_FAIL copies it back into
     * select_mode.
     */
    private int select_mode_b=0;

    /**
     * Ticks while the title bar is visible and is reset by any touch; past 500 ticks of 50 ms,
     * about 25 seconds, the bar is hidden.
     */
    private int cntTitle=0;
    private LinearLayout videoLayout;
    /**
     * Runs its task on its own background thread; cancelled in onDestroy.
     */
    Timer timerShow = new Timer();
    /**
     * Set in onPause, onStop and onDestroy and cleared in onResume; while true the timer task
     * returns at once, so every counter freezes.
     */
    private boolean stopFlag = false;
    /**
     * Counts ticks while delaySendLoad is set; the reload is posted on the 21st tick, roughly 1
     * second after resume.
     */
    private int timerURL = 0;
    //检查是否是第一次创建
    private boolean firstCreate = true;
    /**
     * Set on every resume after the first so LoadFunc is sent by the timer instead of directly
     * from onResume.
     */
    private boolean delaySendLoad = false;
    private TextView startFuncTv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tonipy_switch_button_share);
        // Must exist before SetTimerTaskShowHide starts the timer, whose task sends to it.
        mHandler = new Handler(new MsgCallBack());
        _deviceIp = getIntent().getStringExtra("deviceip");
        titleLayout = findViewById(R.id.titleView);
        /**
         * view界面显示相关
         */
        mVideoView = (WebView) findViewById(R.id.video);
        //屏幕自适应显示
        double scale_vertical = 100.0*GuidanceAtivity.screenHigh/480;
        // setInitialScale takes a percentage; for a 1920x1080 screen the vertical value is
        // 100*1080/480 = 225 and this one is 100*3*1920/2688 ≈ 214.3, so the smaller, 214, is
        // used.
        double scale_horizional = 100.0*3*GuidanceAtivity.screenWidth/2688;
        int scale = (int) Math.min(scale_vertical,scale_horizional);
        mVideoView.setInitialScale(scale);
        // Returning true consumes the touch; setVideoViewTouch later replaces this listener with
        // one that does the same and also logs.
        mVideoView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                titleLayout.setVisibility(View.VISIBLE);
                cntTitle = 0;
                return true;
            }
        });

        startFuncTv = findViewById(R.id.start_func);
        startFuncTv.setText(R.string.start);
        titleText = findViewById(R.id.title_text);
        titleText.setText(R.string.color_block_sorting);
        instructionText = findViewById(R.id.instruction_text);
        videoLayout = (LinearLayout) findViewById(R.id.video_layout);
        /*
        开关按钮功能
         */
        switchButton = (SwitchButton) findViewById(R.id.switch_button);
        switchButton.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SwitchButton view, boolean isChecked) {
                // Both commands use type 5 with no arguments; the switch state is read again in
                // MSG_SEND_LOAD to decide whether to restart after a resume.
                if (isChecked) {//打开开关命令
                    postRpc("StartFunc",5, null, null, null);
                    Toast.makeText(getBaseContext(),getString(R.string.start),Toast.LENGTH_SHORT).show();
                }else{
                    postRpc("StopFunc",5, null, null, null);
                    Toast.makeText(getBaseContext(),getString(R.string.stop),Toast.LENGTH_SHORT).show();
                }
            }
        });
        setVideoViewTouch();
        //启动显示隐藏
        SetTimerTaskShowHide();
    }

    /**
     * 恢复的时候调用
     */
    @Override
    protected void onResume() {
        /*
        视频图像部分
         */
        //载入web视频显示
        String url = "http://" + _deviceIp;
        url += ":8080/?action=stream";
        mVideoView.loadUrl(url);
        stopFlag = false;
        // The first resume loads at once; later ones follow an onPause that sent UnloadFunc, so
        // the reload is left to the timer via delaySendLoad.
        if(firstCreate) {
            firstCreate = false;
            int loadArry[] = {12};
            postRpc("LoadFunc",1, loadArry, null, null);
        }else{
            delaySendLoad = true;
        }
        super.onResume();
    }

    /**
     * 暂停的时候调用
     */
    @Override
    protected void onPause() {
        // Stops the function on the robot and freezes the timer counters, including the heartbeat,
        // until the next resume.
        stopFlag = true;
        postRpc("UnloadFunc",5, null, null, null);
        super.onPause();
    }

    @Override
    protected void onStop() {
        stopFlag = true;
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        stopFlag = true;
        // Loading empty HTML stops the stream before the WebView's cache is cleared and the view
        // destroyed.
        postRpc("UnloadFunc",5, null, null, null);
        //结束播放并释放资源
        mVideoView.loadDataWithBaseURL(null,"","text/html","utf-8",null);
        mVideoView.clearCache(true);
        //结束webview程序
        mVideoView.destroy();
        mVideoView=null;
        //结束业务线程
        timerShow.cancel();
        //结束业务handle
        mHandler.removeCallbacksAndMessages(null);

        // By this point the timer is cancelled and queued messages are dropped, so handleMessage
        // will not touch views after destruction.
        super.onDestroy();
    }

    //发送rpc协议
    private void postRpc(String method, int type, int array[], String sarray[],float farray[]) {

        // Every call goes to the same address with the method name, a type and up to three
        // optional argument arrays; here LoadFunc uses type 1 with an int array, all other calls
        // type 5 with none.
        String postUrl = "http://" + _deviceIp;
        postUrl += ":9030/";

        ZyNetHttps.getInstances().newBuilder(postUrl,method)
                .tag(this)
                .type(type)
                .params_array(array,sarray,farray)
                .RPC();
    }

    /**
     * Touching either the video layout or the WebView shows the title bar and restarts its hide
     * countdown.
     */
    public void setVideoViewTouch(){
        videoLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                titleLayout.setVisibility(View.VISIBLE);
                cntTitle = 0;
                return true;
            }
        });
        mVideoView.setOnTouchListener(new View.OnTouchListener() {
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
     * 截屏
     */
    private void savePicture() {
        // Captures the whole window through the decor view's drawing cache and crops it to the
        // WebView's on-screen rectangle, so only the video area is saved.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH-mm-ss");
        String date = simpleDateFormat.format(new Date(System.currentTimeMillis()));
        // Next photo number from the folder; names that do not fit are skipped, and an empty or
        // missing folder gives 1, so the first photo is numbered 01.
        String filename = "";
        int max = DisplayUtils.nextPhotoNumber(new File(MainActivity.photofile_path));
        // The number always gets a leading 0, so 12 becomes "IMG _012" here, unlike getBitmap,
        // which drops the 0 from 10 upward.
        filename=MainActivity.photofile_path+"/IMG _0"+String.valueOf(max)+"  "+date+".jpg";
        View view = getWindow().getDecorView();
        view.setDrawingCacheEnabled(true);
        view.buildDrawingCache();
        Bitmap bmp = view.getDrawingCache();
        Rect frame = new Rect();
        /*获取窗口可见区域*/
        getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
        int[] location = new int[2];
        /*获取控件在屏幕中的位置，返回的数组分别为控件左顶点的 x、y 的值*/
        mVideoView.getLocationOnScreen(location);
        try {
            // createBitmap throws IllegalArgumentException when the crop rectangle falls outside
            // the captured bitmap; that case is caught and nothing is written.
            Bitmap bitmap = Bitmap.createBitmap(bmp,location[0],location[1],mVideoView.getWidth(),mVideoView.getHeight());
            FileOutputStream fos = new FileOutputStream(filename);
            bitmap.compress(Bitmap.CompressFormat.JPEG,100,fos);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e){
        }finally {
            // Runs on success and failure alike, releasing the cached window bitmap.
            view.destroyDrawingCache();
        }
    }

    /**
     * 拍照
     */
    private void getBitmap() {

        // Runs on a new thread because Android forbids network access on the main thread.
        new Thread(){
            public void run() {
                // Any exception from the download or the file write is swallowed by the outer
                // catch, so a failed photo shows no message.
                try {
                    String url = "http://" + _deviceIp;
                    url += ":8080/?action=snapshot";
                    URL myurl = new URL(url);
                    //使用openStream得到一个InputStream对象
                    InputStream is = myurl.openStream();
                    if(is!=null){
                        //调用BitmapFactory.decodeStream方法把这个图片读取并解析成一个Bitmap对象
                        Bitmap bmp = BitmapFactory.decodeStream(is);
                        is.close();
                        // decodeStream returns null when the data is not a decodable image; then
                        // nothing is saved and no toast appears.
                        if (bmp == null) {
                            return;
                        }
                        SimpleDateFormat   simpleDateFormat   =   new   SimpleDateFormat("HH-mm-ss");
                        String date = simpleDateFormat.format(new Date(System.currentTimeMillis()));
                        int max = DisplayUtils.nextPhotoNumber(new File(MainActivity.photofile_path));
                        FileOutputStream photofile;
                        // Numbers below 10 get a leading zero: 7 gives "IMG _07  HH-mm-ss.jpg",
                        // while 12 gives "IMG _12  HH-mm-ss.jpg".
                        if(max<10) {
                            photofile = new FileOutputStream(MainActivity.photofile_path+"/IMG _0"+String.valueOf(max)+"  "+date+".jpg");
                        }
                        else {
                            photofile = new FileOutputStream(MainActivity.photofile_path+"/IMG _"+String.valueOf(max)+"  "+date+".jpg");
                        }
                        if(photofile!=null) {
                            bmp.compress(Bitmap.CompressFormat.JPEG, 100,photofile);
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
                            // worker thread.
                            runOnUiThread(() -> Toast.makeText(getBaseContext(),getString(R.string.video_take_photo_text)+MainActivity.photofile_path,Toast.LENGTH_LONG).show());
                        }
                    }
                } catch (Exception e) {
                }
            }
        }.start();
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            //进入帮助界面
            case R.id.contact_button:
                ContactDialog.createDialog(getFragmentManager());
                break;
            case R.id.left_button:
                //退出程序，停止功能
                postRpc("UnloadFunc",5, null, null, null);
                finish();
                break;
            case R.id.hide_view://点击隐藏按钮，隐藏titleview
                titleLayout.setVisibility(View.GONE);
                break;
            case R.id.video_take_photo:
                //拍照
                getBitmap();
                // The confirmation is shown by the background thread once the photo is written.
                break;
            default:
                break;
        }
    }

    /**
     * 启动实时显示定时器
     */
    private void SetTimerTaskShowHide() {

        timerShow.schedule(new TimerTask() {
            public void run() {
                // Runs on the Timer thread every 50 ms starting at once; the fields it changes are
                // also changed on the main thread.
                if(stopFlag){
                    return;
                }

                if (titleLayout.getVisibility() == View.VISIBLE) //如果显示
                {
                    cntTitle++;
                    if (cntTitle > 500) {
                        Message message = new Message();
                        message.what = MSG_HIDE_VIDEO_TITLE;
                        mHandler.sendMessage(message);
                        cntTitle = 0;
                    }
                } else {
                    cntTitle = 0;
                }

                // Sent on every tick, so m_TaskFlag flips every 50 ms.
                Message message4 = new Message();
                message4.what = MSG_SEND_TASK;
                mHandler.sendMessage(message4);
                timerCnt++;
                if (timerCnt >= 10) {
                    Message message5 = new Message();
                    message5.what = MSG_HALF_SECOND;
                    mHandler.sendMessage(message5);
                    timerCnt=0;
                }
                // Clearing delaySendLoad and timerURL here makes the reload fire once per resume.
                if (delaySendLoad){
                    timerURL++;
                    if (timerURL>20) {
                        Message message2 = new Message();
                        message2.what = MSG_SEND_LOAD;
                        mHandler.sendMessage(message2);
                        delaySendLoad = false;
                        timerURL=0;
                    }
                }
            }

        }, 0, 50);// 启动timer
    }

    /**
     * 线程处理
     */
    class MsgCallBack implements Handler.Callback {
        @Override
        public boolean handleMessage(Message msg) {
            // Runs on the main thread, so it may change views directly.
            switch (msg.what) {
                case MSG_HIDE_VIDEO_TITLE:
                    titleLayout.setVisibility(View.GONE);
                    break;
                case MSG_SEND_LOAD:
                {
                    //执行loadfunc
                    int loadArry[] = {12};
                    // This reload after a resume sends 12, the same as on first creation.
                    // StartFunc is sent again only when the switch is still on, because UnloadFunc
                    // was sent on pause.
                    postRpc("LoadFunc",1, loadArry, null, null);

                    //判断是否开启功能
                    if (switchButton.isChecked()){
                        //发定时发送指令
                        postRpc("StartFunc",5, null, null, null);
                    }
                }
                break;
                // Produces no action.
                case MSG_HIDE_ATTITUDE:
                    break;
                case MSG_HALF_SECOND:

                    // Counts in half-second steps because it only advances on MSG_HALF_SECOND.
                    Heartbeat++;
                    if(Heartbeat>5){

                        Log.d("hiwonder2", "color recognize heartbeat");
                        postRpc("Heartbeat",5, null, null, null);
                        Heartbeat = 0;
                    }
                    break;
                case MSG_SEND_TASK:
                    m_TaskFlag = !m_TaskFlag;
                    break;
                case MSG_PLAYTYPE_SUCCESS:
                    //保存当前模式
                    select_mode_b = select_mode;
                    break;
                case MSG_PLAYTYPE_FAIL:
                    //恢复select_mode
                    select_mode = select_mode_b;
                    break;

            }
            // Returning true marks every message as handled, so the Handler's own handleMessage is
            // not called.
            return true;
        }
    }
    /**
     * Toggled by each MSG_SEND_TASK; its value alternates with every timer tick.
     */
    private boolean m_TaskFlag;
}
