/*
 * Shows a live camera stream from the arm's device in a WebView and drives its colour-tracking
 * function through HTTP RPC calls to the same device. The IP comes from the launching intent.
 * onResume loads the stream on port 8080 and sends LoadFunc; the switch sends StartFunc or
 * StopFunc, the colour buttons send ColorTracking, and leaving sends UnloadFunc, all through
 * postRpc on port 9030. A 50 ms Timer posts messages to a main-thread Handler, which hides the
 * title bar after a period without touches and sends a periodic Heartbeat. Instruction_number
 * carries the last command between the switch listener, onClick and the message callback, and
 * decides whether colour buttons act.
 */
package com.Mellador.Pi.Activity.ARM.ArmPi;

import android.app.Activity;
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

public class ArmPi_Color_Tracking_Activity extends Activity implements View.OnTouchListener, View.OnClickListener {

    private String _deviceIp = "";

    /**
     * Counts MSG_HALF_SECOND messages; once it passes 6 a Heartbeat RPC is sent and it goes back
     * to 0.
     */
    private int Heartbeat = 0;

    private WebView mVideoView;
    private LinearLayout videoLayout;
    private RelativeLayout titleLayout;

    public static final int MSG_HIDE_VIDEO_TITLE = 1;
    public static final int MSG_HIDE_HANDSHAKE = 2;
    public static final int MSG_SEND_TASK = 3;
    public static final int MSG_HIDE_ATTITUDE = 4;
    public static final int MSG_HALF_SECOND = 5;
    public static final int MSG_DISTANCE_UPDATA = 6;
    public static final int MSG_PLAYTYPE_SUCCESS = 7;
    public static final int MSG_PLAYTYPE_FAIL = 8;

    /**
     * Flipped on every MSG_SEND_TASK message, so it alternates once per 50 ms timer tick.
     */
    private boolean m_TaskFlag;

    /**
     * Built in onCreate, so it is bound to the main thread's looper; the timer thread posts here
     * so that view changes run on the UI thread.
     */
    private Handler mHandler;

    /**
     * Closed and set back to null by disconnectAllSocket when the activity pauses.
     */
    TcpSocket playTypeSocket = null;

    /**
     * Counts timer ticks; at 6 a MSG_HALF_SECOND is posted and it restarts at 0.
     */
    private int timerCnt = 0;

    private SwitchButton switchButton;
    private LinearLayout ll_color;
    private LinearLayout ll_color_red;
    private LinearLayout ll_color_green;
    private LinearLayout ll_color_blue;

    /**
     * Mirrors the switch; colour buttons only send a command while this is true.
     */
    private boolean BooleanSwitchButton = false;

    /**
     * Values used here: 0 before any command, 4 after the switch turns on, 5 after it turns off,
     * 1, 2 or 3 after red, green or blue is chosen.
     */
    private int Instruction_number = 0;//指令编号

    private int selectMode = 0;
    /**
     * Copied from selectMode on MSG_PLAYTYPE_SUCCESS and copied back on MSG_PLAYTYPE_FAIL, so a
     * failure restores the last accepted mode.
     */
    private int selectModeBck = 0;

    private String url;//摄像头url地址
    private String urll;// POST的网络地址

    /**
     * Last frame decoded by getBitmap; photofile is only non-null while that frame is being
     * written.
     */
    private Bitmap bmp;
    private FileOutputStream photofile;//拍照保存位置

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_armpi_color_tracking);
        Log.e("VideoActivity", "onCreate");

        mHandler = new Handler(new MsgCallBack());


        Toast_xiaomi.setToast(getBaseContext(),R.string.armpi_single_color_tip);

        titleLayout = (RelativeLayout) findViewById(R.id.titleView);
        mVideoView = (WebView) findViewById(R.id.video);
        // setInitialScale takes a percentage, so the smaller of two fits is used; for a 1080 by
        // 1920 screen, 1080*100/480 = 225 and 1920*700/5760 ≈ 233, giving 225.
        double Proportion = Math.min((GuidanceAtivity.screenHigh * 100.0) / 480.0, (GuidanceAtivity.screenWidth * 100.0 * 7.0) / (5760.0));
        mVideoView.setInitialScale((int) Proportion);
        videoLayout = (LinearLayout) findViewById(R.id.video_layout);

        ll_color = (LinearLayout) findViewById(R.id.ll_color);
        ll_color_red = (LinearLayout) findViewById(R.id.ll_color_red);
        ll_color_green = (LinearLayout) findViewById(R.id.ll_color_green);
        ll_color_blue = (LinearLayout) findViewById(R.id.ll_color_blue);

        switchButton = (SwitchButton) findViewById(R.id.switch_button);
        switchButton.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SwitchButton view, boolean isChecked) {
                // Stored first so onClick can check the switch state later.
                BooleanSwitchButton = isChecked;
                if (isChecked) {
                    // Set before the message is sent, so MsgCallBack takes its case 4 and shows
                    // the start toast and the colour bar.
                    Instruction_number = 4;
                    Message updata = new Message();
                    updata.what = MSG_PLAYTYPE_SUCCESS;
                    mHandler.sendMessage(updata);

                    // An empty int array with type 1 sends the method with no arguments.
                    int[] p = {};
                    postRpc("StartFunc", 1, p, null, null);//开启机械臂
                    Toast_xiaomi.setToast(getBaseContext(), R.string.start_colors);
                    ll_color.setVisibility(View.VISIBLE);
                    ll_color_red.setVisibility(View.GONE);
                    ll_color_green.setVisibility(View.GONE);
                    ll_color_blue.setVisibility(View.GONE);
                } else {
                    // Value 5 makes the colour buttons refuse until the switch is turned on again.
                    Instruction_number = 5;
                    int[] p = {};
                    postRpc("StopFunc", 1, p, null, null);//关闭机械臂
                    Toast_xiaomi.setToast(getBaseContext(), R.string.stop_color_tracking);
                    ll_color.setVisibility(View.VISIBLE);
                    ll_color_red.setVisibility(View.GONE);
                    ll_color_green.setVisibility(View.GONE);
                    ll_color_blue.setVisibility(View.GONE);
                }
            }
        });

        // Read here, before onResume runs and builds the stream and RPC URLs from it.
        _deviceIp = getIntent().getStringExtra("deviceip");

        setVideoViewTouch();
        // The timer starts once per creation and keeps running until onDestroy; stopFlag only
        // makes its ticks do nothing.
        SetTimerTaskShowHide();
    }

    @Override
    protected void onPause() {
        disconnectAllSocket();

        // Freezes the timer's counters and stops it from queueing messages while the activity is
        // not visible.
        stopFlag = true;

        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();

    }

    @Override
    protected void onDestroy() {
        // Cancelled before the queue is cleared, so no tick can post a new message after
        // removeCallbacksAndMessages.
        timerShow.cancel();

        mHandler.removeCallbacksAndMessages(null);

        // A blank page replaces the stream before the WebView is cleared and destroyed.
        mVideoView.loadDataWithBaseURL(null,"","text/html",  "utf-8",null);
        mVideoView.clearCache(true);
        mVideoView.destroy();
        mVideoView = null;
        super.onDestroy();


    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Neither branch does anything, and returning false leaves the event to the view's own
        // handling.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
        }

        return false;
    }

    public void setVideoViewTouch() {
        // Every touch event on the video, not only a tap, shows the title and restarts its hide
        // countdown; returning true consumes the event.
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
    protected void onResume() {
        Log.d("niubility", "onResume : = " + _deviceIp);
        // 通过WebView加载一张网页,使用的是url路径

        url = "http://";
        url += _deviceIp;
        url += ":8080/?action=stream";
        mVideoView.loadUrl(url);
        mVideoView.setBackgroundColor(0);
        super.onResume();
        // Cleared after the page load is started so timer ticks take effect again.
        stopFlag = false;

        //打开色彩跟踪
        int[] a = {2};
        // Sent on every resume, so returning from the background loads the function on the device
        // again.
        postRpc("LoadFunc",1,a,null,null);
    }

    private void getBitmap()
    {
        new Thread() {
            @Override
            public void run() {
                // Locking on the class makes quick repeated photo taps write one after another, so
                // two threads do not pick the same next number at once.
                synchronized (ArmPi_Color_Tracking_Activity.class) {
                try {
                    String videoUrl = "http://";
                    videoUrl += _deviceIp;
                    videoUrl += ":8080/?action=snapshot";
                    URL urls = new URL(videoUrl); //这里就是视频的地址
                    InputStream bisr = urls.openStream(); // 获取一帧bitmap
                    if (bisr != null) {

                        bmp = BitmapFactory.decodeStream(bisr);
                        Log.d("niubility", "bmp : =" + bmp);

                        bisr.close();//关闭输入流
                        // A response that does not decode as an image writes no file and shows no
                        // toast.
                        if (bmp == null)
                            return;

                        SimpleDateFormat df = new SimpleDateFormat("HH-mm-ss");//设置日期格式
                        String date = df.format(new Date(System.currentTimeMillis()));// new Date()为获取当前系统时间

                        // 取已有照片的最大序号加一作为新照片序号
                        // For "IMG _07  12-30-45.jpg" the number is 7, so the next photo gets 8.
                        // Names that do not fit are skipped; an empty or missing folder gives 1.
                        int a = DisplayUtils.nextPhotoNumber(new File(MainActivity.photofile_path));
                        // Numbers below 10 get a leading zero: 3 gives "IMG _03  …", while 12
                        // gives "IMG _12  …".
                        if (a < 10) {
                            photofile = new FileOutputStream(MainActivity.photofile_path + "/IMG _0" + a + "  " + date + ".jpg");
                        } else {
                            photofile = new FileOutputStream(MainActivity.photofile_path + "/IMG _" + a + "  " + date + ".jpg");
                        }
                        // A failing FileOutputStream constructor throws into the outer catch,
                        // which ends the attempt without a message.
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
                            // The worker thread cannot show a Toast itself, so it is posted to the
                            // UI thread.
                            runOnUiThread(() -> Toast.makeText(getBaseContext(), getString(R.string.video_take_photo_text) + MainActivity.photofile_path, Toast.LENGTH_LONG).show());
                        }

                    }else{



                    }
                } catch (Exception e) {


                }
                }
            }
        }.start();
    }


    //http post  传指令包 包 json解析
    private void postRpc(String url,int mJsonType,int[] p,String[] q,float[] r) {
        // The base address is rebuilt from _deviceIp on each call; the first argument is the
        // remote method name, and this class passes type 1 with int parameters and type 2 with
        // string parameters.
        urll = "http://";
        urll += _deviceIp;
        urll += ":9030/";
        ZyNetHttps.getInstances().newBuilder(urll, url)
                .tag(this).type(mJsonType)
                .params_array(p, q, r).RPC();//此处需要将你请求的键值对传入
    }




    private void disconnectAllSocket() {

        // The null check lets this run on every pause even when no socket was opened.
        if (playTypeSocket != null) {
            playTypeSocket.Close();
            playTypeSocket = null;
        }
    }


    @Override
    public void onBackPressed() {
        // UnloadFunc is sent before finish so the device leaves colour tracking when the screen
        // closes.
        MainActivity.needScan = false;

        //关闭色彩跟踪
        int[] a = {};
        postRpc("UnloadFunc",1,a,null,null);

        this.finish();
    }

    @Override
    public void onClick(View v) {

        // Dispatches on the clicked view's id; unknown ids fall through to default and do nothing.
        switch (v.getId()) {
            case R.id.hide_view:
                titleLayout.setVisibility(View.GONE);
                break;
            case R.id.left_button:

                // Same steps as onBackPressed: clear needScan, send UnloadFunc, then finish.
                MainActivity.needScan = false;

        //关闭色彩跟踪
        int[] ints = {};
        postRpc("UnloadFunc",1,ints,null,null);

        finish();
        break;
            case R.id.video_take_photo:
                // Returns at once; the photo is fetched and written on a background thread.
                getBitmap();
                // The confirmation is shown by the background thread once the photo is written.
                break;

            case R.id.bt_red:
                Log.d("niubility", "Instruction_number : =" + Instruction_number);
                // Acts only after the switch has turned tracking on (Instruction_number not 0 or
                // 5) and the switch is still checked; with a value of 1 to 4 and the switch
                // unchecked the tap is silently ignored.
                if ((Instruction_number != 0) && (Instruction_number != 5)) {
                    if (BooleanSwitchButton) {
                        Instruction_number = 1;//指令编号
                        // Type 2 sends the colour as a single string parameter.
                        postRpc("ColorTracking",2,null,new String[]{"red"},null);//发送红色跟踪
                        Toast_xiaomi.setToast(getBaseContext(), R.string.start_tracking_colors);
                        ll_color.setVisibility(View.GONE);
                        ll_color_red.setVisibility(View.VISIBLE);
                        ll_color_green.setVisibility(View.GONE);
                        ll_color_blue.setVisibility(View.GONE);
                    }
                } else {
                    Toast_xiaomi.setToast(getBaseContext(), R.string.please_open_color_tracking);
                }
                break;
            case R.id.bt_green:
                if ((Instruction_number != 0) && (Instruction_number != 5)) {
                    if (BooleanSwitchButton) {
                        Instruction_number = 2;//指令编号
                        postRpc("ColorTracking",2,null,new String[]{"green"},null);//发送绿色跟踪
                        Toast_xiaomi.setToast(getBaseContext(), R.string.start_tracking_colors);
                        ll_color.setVisibility(View.GONE);
                        ll_color_red.setVisibility(View.GONE);
                        ll_color_green.setVisibility(View.VISIBLE);
                        ll_color_blue.setVisibility(View.GONE);
                    }
                } else {
                    Toast_xiaomi.setToast(getBaseContext(), R.string.please_open_color_tracking);
                }
                break;
            case R.id.bt_blue:
                if ((Instruction_number != 0) && (Instruction_number != 5)) {
                    if (BooleanSwitchButton) {
                        Instruction_number = 3;//指令编号
                        postRpc("ColorTracking",2,null,new String[]{"blue"},null);//发送蓝色跟踪
                        ll_color.setVisibility(View.GONE);
                        ll_color_red.setVisibility(View.GONE);
                        ll_color_green.setVisibility(View.GONE);
                        ll_color_blue.setVisibility(View.VISIBLE);
                    }
                } else {
                    Toast_xiaomi.setToast(getBaseContext(), R.string.please_open_color_tracking);
                }
                break;
            default:
                break;
        }

    }

    /**
     * Created with the activity, so its thread exists from construction until onDestroy cancels
     * it.
     */
    Timer timerShow = new Timer();

    /**
     * Counts consecutive ticks with the title visible; the video touch listener resets it to 0.
     */
    private int cntTitle = 0;

    private void SetTimerTaskShowHide() {
        timerShow.schedule(new TimerTask() {
            @Override
            public void run() {
                // Skipping the whole tick means no counter moves while paused.
                if (stopFlag)
                    return;
                if (titleLayout.getVisibility() == View.VISIBLE) {
                    cntTitle++;
                    // More than 500 ticks of 50 ms means the title hides about 25 seconds after
                    // the last touch.
                    if (cntTitle > 500) {
                        Message updata1 = new Message();
                        updata1.what = MSG_HIDE_VIDEO_TITLE;
                        mHandler.sendMessage(updata1);
                        cntTitle = 0;
                    }
                } else
                    cntTitle = 0;

                Message updata = new Message();
                updata.what = MSG_SEND_TASK;
                mHandler.sendMessage(updata);

                timerCnt++;
                // Six ticks of 50 ms make one MSG_HALF_SECOND every 300 ms.
                if (timerCnt >= 6) {
                    Message updata2 = new Message();
                    updata2.what = MSG_HALF_SECOND;
                    mHandler.sendMessage(updata2);
                    timerCnt = 0;
                }
            }
        }, 0, 50);
    }

    /**
     * Written on the main thread in onPause and onResume and read on the timer thread.
     */
    private boolean stopFlag = false;

    /**
     * Runs on the main thread through mHandler, so every view change here is made on the UI
     * thread.
     */
    class MsgCallBack implements Handler.Callback {


        @Override
        public boolean handleMessage(Message msg) {
            int msgId = msg.what;
            switch (msgId) {
                case MSG_HIDE_VIDEO_TITLE:
                    titleLayout.setVisibility(View.GONE);
                    break;
                case MSG_HALF_SECOND:
                    Heartbeat++;
                    // Greater than 6 means every 7th message, so a Heartbeat goes out about every
                    // 7 × 300 ms = 2.1 seconds.
                    if (Heartbeat > 6) {
                        //发送心跳包
                        int[] p = {};
                        postRpc("Heartbeat",1,p,null,null);

                        Heartbeat = 0;
                    }
                    break;
                case MSG_SEND_TASK:
                    m_TaskFlag = !m_TaskFlag;
                    break;

                case MSG_PLAYTYPE_SUCCESS:
                    selectModeBck = selectMode;
                    // Redraws the colour bar and toast for the last command; the switch listener
                    // sends this message with Instruction_number 4.
                    switch (Instruction_number) {
                        case 0:
                            Toast_xiaomi.setToast(getBaseContext(), R.string.play_success);
                            ll_color.setVisibility(View.VISIBLE);
                            ll_color_red.setVisibility(View.GONE);
                            ll_color_green.setVisibility(View.GONE);
                            ll_color_blue.setVisibility(View.GONE);
                            break;
                        case 1:
                            Toast_xiaomi.setToast(getBaseContext(), R.string.start_tracking_colors);
                            ll_color.setVisibility(View.GONE);
                            ll_color_red.setVisibility(View.VISIBLE);
                            ll_color_green.setVisibility(View.GONE);
                            ll_color_blue.setVisibility(View.GONE);
                            break;
                        case 2:
                            Toast_xiaomi.setToast(getBaseContext(), R.string.start_tracking_colors);
                            ll_color.setVisibility(View.GONE);
                            ll_color_red.setVisibility(View.GONE);
                            ll_color_green.setVisibility(View.VISIBLE);
                            ll_color_blue.setVisibility(View.GONE);

                            break;
                        case 3:
                            Toast_xiaomi.setToast(getBaseContext(), R.string.start_tracking_colors);
                            ll_color.setVisibility(View.GONE);
                            ll_color_red.setVisibility(View.GONE);
                            ll_color_green.setVisibility(View.GONE);
                            ll_color_blue.setVisibility(View.VISIBLE);
                            break;
                        case 4:
                            Toast_xiaomi.setToast(getBaseContext(), R.string.start_colors);
                            ll_color.setVisibility(View.VISIBLE);
                            ll_color_red.setVisibility(View.GONE);
                            ll_color_green.setVisibility(View.GONE);
                            ll_color_blue.setVisibility(View.GONE);
                            break;
                        case 5:
                            Toast_xiaomi.setToast(getBaseContext(), R.string.stop_color_tracking);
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
                    selectMode = selectModeBck;
                    // No toast when no command has been sent yet.
                    if (Instruction_number != 0)
                        Toast_xiaomi.setToast(getBaseContext(), R.string.play_fail);
                    break;
                default:
                    break;
            }
            // Returning true marks every message, including unknown ones, as handled.
            return true;
        }
    }


}
