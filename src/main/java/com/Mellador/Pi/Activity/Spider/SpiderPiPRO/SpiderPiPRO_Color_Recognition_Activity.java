/*
 * Runs the SpiderPi Pro colour-recognition screen, showing a live stream from the robot's port
 * 8080 in a WebView and sending RPC commands to port 9030. onResume loads the stream and posts
 * LoadFunc, the switch sends StartFunc or StopFunc, and back or the left button sends UnloadFunc
 * before finishing. A Timer ticking every 50 ms on its own thread posts messages to a main-thread
 * Handler, which hides the idle title bar and sends a periodic Heartbeat RPC. stopFlag pauses that
 * timer work between onPause and onResume. A photo button saves a snapshot from the robot into the
 * photo folder on a background thread.
 */
package com.Mellador.Pi.Activity.Spider.SpiderPiPRO;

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

public class SpiderPiPRO_Color_Recognition_Activity extends Activity implements View.OnClickListener {

    /**
     * Set from the "deviceip" extra in onCreate and used to build both the stream URL and the RPC
     * address.
     */
    private String _deviceIp = "";

    JWebSocketClient client;

    //gif
    private ImageView gifImageView;

    //video
    public final static int MSG_HIDE_VIDEO_TITLE = 1;
    /**
     * These are message codes for mHandler. The timer posts MSG_HIDE_VIDEO_TITLE, MSG_SEND_TASK,
     * MSG_HALF_SECOND and MSG_HIDE_HANDSHAKE, and MsgCallBack acts on the codes listed in its
     * switch.
     */
    public final static int MSG_HIDE_HANDSHAKE = 2;
    public final static int MSG_SEND_TASK = 3;
    public final static int MSG_HIDE_ATTITUDE = 4;
    public final static int MSG_HALF_SECOND = 5;
    public final static int MSG_DISTANCE_UPDATA = 6;
    public final static int MSG_PLAYTYPE_SUCCESS = 7;
    public final static int MSG_PLAYTYPE_FAIL = 8;
    private RelativeLayout titleLayout;
    private WebView mVideoView;
    private SwitchButton switchButton;
    private Handler mHandler;
    private LinearLayout placeholder;
    /**
     * Flipped by each MSG_SEND_TASK, so its value changes on every 50 ms tick.
     */
    private boolean m_TaskFlag;

    /**
     * Counts MSG_HALF_SECOND messages and is reset to 0 whenever a Heartbeat RPC is posted.
     */
    private int Heartbeat = 0;
    /**
     * Counts timer ticks from 0 up to 6 to pace MSG_HALF_SECOND.
     */
    private int timerCnt = 0;
    private int selectMode = 0;
    /**
     * Holds the earlier value of selectMode, which MSG_PLAYTYPE_FAIL restores.
     */
    private int selectModeBck = 0;


    /**
     * Counts the ticks the title bar has stayed visible; any touch on the video resets it to 0.
     */
    private int cntTitle = 0;
    /**
     * A single Timer whose thread runs the task from SetTimerTaskShowHide; it is cancelled in
     * onDestroy.
     */
    Timer timerShow = new Timer();

    /**
     * True while the screen is paused; the timer task returns early then, so it posts no messages.
     */
    private boolean stopFlag = false;

    private String url;//视频播放路径
    private boolean url_one = false;
    private int timerURL = 0;

    //带播放的视频
    private LinearLayout videoLayout;

    //将获取到的图片保存到本地

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_spiderpipro_color_recognition);
        mHandler = new Handler(new MsgCallBack());
        titleLayout = (RelativeLayout) findViewById(R.id.titleView);

        mVideoView = (WebView) findViewById(R.id.video);//初始化网络视频控件
        // With screenHigh 1080 and screenWidth 1920, s1 = 1080*100/480 = 225 and s2 =
        // 1920*700/5760 ≈ 233.3. The smaller value, 225, is cast to int and passed as the initial
        // zoom percentage.
        double s1 = GuidanceAtivity.screenHigh*100.0 / 480.0;//保持原视频比例
        double s2 = GuidanceAtivity.screenWidth*7*100.0 / 5760.0;
        double s = Math.min(s1, s2);
        int temp = (int) s;
        mVideoView.setInitialScale(temp);

        placeholder = (LinearLayout) findViewById(R.id.placeholder);
        videoLayout = (LinearLayout) findViewById(R.id.video_layout);
        switchButton = (SwitchButton) findViewById(R.id.switch_button);
        // Each toggle sends one RPC with an empty int array and shows a toast: StartFunc when
        // switched on, StopFunc when switched off.
        switchButton.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SwitchButton view, boolean isChecked) {

                if(isChecked)
                {
                    int[] pa={};
                    postRpc("StartFunc",1,pa,null,null);
                    Toast.makeText(getBaseContext(), R.string.start_recognition ,Toast.LENGTH_SHORT).show();
                }
                else
                {
                    int[] pa={};
                    postRpc("StopFunc",1,pa,null,null);
                    Toast.makeText(getBaseContext(), R.string.stop_recognition ,Toast.LENGTH_SHORT).show();
                }
            }
        });

        Intent intent = getIntent();
        // This must be read here, because onResume runs after onCreate and needs the address to
        // load the stream.
        _deviceIp = intent.getStringExtra("deviceip");//获取到deviceip

        // Both helpers use the views found above, so they run last.
        setVideoViewTouch();//视频控件，点击事件
        SetTimerTaskShowHide();//显示隐藏控件
    }

    @Override
    protected void onResume() {
        // The stream URL is rebuilt and loaded, and LoadFunc is posted, on every resume, so coming
        // back from the background restarts the video and sends LoadFunc again.
        url = "http://";
        url = url + _deviceIp;
        url = url + ":8080/?action=stream";
        mVideoView.loadUrl(url);
        mVideoView.setBackgroundColor(0x00000000);
        stopFlag = false;
        int[] pa={2};
        postRpc("LoadFunc",1,pa,null,null);
        super.onResume();
    }

    @Override
    protected void onPause() {
        // Stops the timer work while the screen is hidden; the Timer itself keeps running until
        // onDestroy.
        stopFlag = true;
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // An empty page is loaded before the WebView is cleared and destroyed, so the stream
        // stops. mVideoView is null afterwards, so nothing may use it after this point.
        mVideoView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
        mVideoView.clearCache(true);
        mVideoView.destroy();
        mVideoView = null;
        // Cancelling the Timer first stops further ticks from being scheduled, and only then are
        // pending messages dropped.
        timerShow.cancel();
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * 向设备发送RPC请求
     * @param cmd 命令
     * @param type 类型
     * @param method int型数组
     * @param Method String型数组
     * @param mmethod float型数组
     */
    private void postRpc(String cmd,int type,int[] method,String[] Method,float[] mmethod)
    {
        // Every RPC goes to port 9030 on the device. cmd names the remote function, and the three
        // arrays carry its parameters, with unused ones passed as null.
        String methodstr="http://"+_deviceIp+":9030/";
        ZyNetHttps.getInstances().newBuilder(methodstr,cmd).tag(this).type(type).params_array(method,Method,mmethod).RPC();
    }


    public void setVideoViewTouch() {

        // One listener serves both the layout and the WebView: any touch shows the title bar and
        // restarts its hide countdown. Returning true consumes the event, so the WebView's own
        // touch handling does not run.
        View.OnTouchListener onTouchListener = new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                titleLayout.setVisibility(View.VISIBLE);
                cntTitle = 0;
                return true;

            }
        };
        videoLayout.setOnTouchListener(onTouchListener);
        //webView控件设置点击事件出现标题栏
        mVideoView.setOnTouchListener(onTouchListener);
    }

    /**
     * Downloads one snapshot image from the robot's port 8080 and saves it as a JPEG in
     * MainActivity.photofile_path. The work runs on a new thread because Android forbids network
     * access on the main thread.
     */
    private void getBitmap() {
        //子线程
        new Thread() {
            @Override
            public void run() {
                // Any exception in this block, such as a failed connection or write, is caught
                // below, and the thread ends without a toast.
                try {
                    String a = "http://";
                    String url = a + _deviceIp + ":8080/snapshot?topic=/color_detect/image_result";
                    URL myurl = new URL(url);
                    //获取连接
                    InputStream in = myurl.openStream();
                    //转化成bitmap
                    if (in != null) {

                        Bitmap bmp = BitmapFactory.decodeStream(in);
                        Log.d("niubility", "bmp : =" + bmp);
                        in.close();
                        // If the stream cannot be decoded into an image, decodeStream gives null,
                        // and the method stops without saving anything or showing a toast.
                        if (bmp == null) return;


                        //将拍下来的图片保存到照片目录下
                        String savePath = MainActivity.photofile_path;
                        //按照时间定义图片名字
                        SimpleDateFormat format = new SimpleDateFormat("HH-mm-ss");
                        // The time part uses HH-mm-ss, so a photo taken at 14:30:05 gets 14-30-05
                        // in its name.
                        String time = format.format(new Date(System.currentTimeMillis()));

                        //照片的拍的顺序排列
                        //首先获取当前文件夹中有多少照片
                        File f = new File(MainActivity.photofile_path);
                        // Names look like "IMG _07  12-30-05.jpg". DisplayUtils.nextPhotoNumber
                        // parses the number between the first "_" and the first double space, so 07
                        // gives 7 and the next photo is numbered 8.
                        int s = DisplayUtils.nextPhotoNumber(f);
                        FileOutputStream photofile;
                        // Numbers below 10 get a leading zero: 7 gives "IMG _07  14-30-05.jpg" and
                        // 12 gives "IMG _12  14-30-05.jpg". The double space before the time must
                        // stay, or later numbering breaks.
                        if(s < 10)
                        {
                            photofile = new FileOutputStream(savePath + "/" + "IMG _0" + s + "  " + time +".jpg");
                        }
                        else
                        {
                            photofile = new FileOutputStream(savePath + "/" + "IMG _" + s + "  " + time +".jpg");
                        }
                        if (photofile != null) {
                            //保存的图片转化为IO流，返回一个boolean型
                            bmp.compress(Bitmap.CompressFormat.JPEG, 100, photofile);
                            try {
                                //关闭相应的IO流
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
                            // A Toast must be shown on the UI thread, which is why this is posted
                            // from the worker thread through runOnUiThread.
                            runOnUiThread(() -> Toast.makeText(getBaseContext(), getString(R.string.video_take_photo_text) + MainActivity.photofile_path, Toast.LENGTH_LONG).show());
                        }
                    }
                } catch (Exception e) {
                }
            }
        }.start();
    }

    @Override
    public void onBackPressed() {
        // Back unloads the function on the robot before closing, just as the left title button
        // does.
        int[] pa = {};
        postRpc("UnloadFunc",1,pa,null,null);
        finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.left_button://标题左边的图标
                // Only this path sets MainActivity.needScan to false before unloading; the back
                // key does not.
                MainActivity.needScan = false;
                int[] pa = {};
                postRpc("UnloadFunc",1,pa,null,null);
                finish();
                break;
            case R.id.contact_button:
                ContactDialog.createDialog(getFragmentManager());
                break;
            case R.id.hide_view:
                titleLayout.setVisibility(View.GONE);
                break;
            case R.id.video_take_photo:
                getBitmap();
                // The confirmation is shown by the background thread once the photo is written.
                break;
            default:
                break;
        }
    }

    /**
     * Runs on the main thread, which is why the timer posts messages here instead of changing
     * views itself. Returning true marks every message as handled.
     */
    class MsgCallBack implements android.os.Handler.Callback {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_HIDE_VIDEO_TITLE:
                    titleLayout.setVisibility(View.GONE);
                    break;
                case MSG_SEND_TASK:
                    m_TaskFlag = !m_TaskFlag;
                    break;
                case MSG_HALF_SECOND:
                    // Heartbeat is posted when the counter passes 6, so on every 7th
                    // MSG_HALF_SECOND. At one such message per 300 ms, that is about every 2.1 s.
                    Heartbeat++;
                    if (Heartbeat > 6) {
                        int[] pa = {};
                        postRpc("Heartbeat",1,pa,null,null);
                        Heartbeat = 0;
                    }
                    break;
                case MSG_PLAYTYPE_SUCCESS:
                    break;
                case MSG_PLAYTYPE_FAIL:
                    selectMode = selectModeBck;
                    break;
                default:
                    break;
            }
            return true;
        }
    }

    private void SetTimerTaskShowHide() {
        // The task is scheduled with no delay and a 50 ms period on the Timer's own thread, so
        // every view change it needs goes through mHandler.
        timerShow.schedule(new TimerTask() {
            public void run() {
                if (stopFlag == true)
                    return;
                if (titleLayout.getVisibility() == View.VISIBLE) {
                    cntTitle++;

                    // More than 500 ticks of 50 ms means the bar has been visible for about 25 s
                    // without a touch.
                    if (cntTitle > 500) {
                        Message msg = new Message();
                        msg.what = MSG_HIDE_VIDEO_TITLE;
                        mHandler.sendMessage(msg);
                        cntTitle = 0;
                    }
                } else {
                    cntTitle = 0;
                }
                Message msg = new Message();
                msg.what = MSG_SEND_TASK;
                mHandler.sendMessage(msg);
                timerCnt++;
                // Six ticks of 50 ms each, so MSG_HALF_SECOND is actually posted about every 300
                // ms.
                if (timerCnt >= 6) {
                    Message msg1 = new Message();
                    msg1.what = MSG_HALF_SECOND;
                    mHandler.sendMessage(msg1);
                    timerCnt = 0;

                }
                timerURL++;
                // Posted on every 101st tick, which is about every 5 s.
                if (timerURL > 100) {
                    Message msg1 = new Message();
                    msg1.what = MSG_HIDE_HANDSHAKE;
                    mHandler.sendMessage(msg1);
                    timerURL = 0;
                }
            }
        }, 0, 50);
    }


}
