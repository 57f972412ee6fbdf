/*
 * Shows the device's camera stream in a WebView and lets the user move a head servo and start or
 * stop a detection function on the device through HTTP RPCs. Vertical flings on the video step the
 * servo angle within fixed bounds, a double tap resets it, and the switch starts or stops
 * detection; every request goes through postRpc to port 9030 on the IP passed in the starting
 * intent. A 50 ms Timer posts messages to a main-thread Handler, which hides the title bar after
 * inactivity and sends periodic heartbeats; stopFlag, set in onPause, makes the timer skip its
 * work. onResume loads the stream and the function, leaving by back or the left button unloads it,
 * and the photo button saves a snapshot from the device on a background thread.
 */
package com.Mellador.Pi.Activity.Spider.SpiderPiPRO;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.EditText;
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

public class SpiderPiPRO_Face_Detection_Activity extends Activity implements View.OnTouchListener, View.OnClickListener {

    /**
     * Message codes handled by MsgCallBack; the timer task posts MSG_HIDE_VIDEO_TITLE,
     * MSG_SEND_TASK, MSG_HALF_SECOND and MSG_HIDE_HANDSHAKE.
     */
    public static final int MSG_HIDE_VIDEO_TITLE = 1;
    public static final int MSG_HIDE_HANDSHAKE = 2;
    public static final int MSG_SEND_TASK = 3;
    public static final int MSG_HIDE_ATTITUDE = 4;
    public static final int MSG_HALF_SECOND = 5;
    public static final int MSG_DISTANCE_UPDATA = 6;

    /**
     * MsgCallBack treats these two as the outcome of a mode change: success keeps selectMode as
     * the new backup, failure rolls selectMode back to it.
     */
    public static final int MSG_PLAYTYPE_SUCCESS = 7;
    public static final int MSG_PLAYTYPE_FAIL = 8;


    /**
     * 头部舵机
     */
    static final int servoStep = 50;
    /**
     * Bounds for servo20Angle; each fling moves it by servoStep and the result is clamped into
     * this range.
     */
    static final int minAngle_vertical = 1000;
    static final int maxAngle_vertical = 2000;

    private WebView mVideoView;
    private LinearLayout videoLayout;
    private EditText et_authorization, et_send, et_receive;
    private SwitchButton switchButton,switch_open;
    private RelativeLayout titleLayout;
    /**
     * Flipped on every MSG_SEND_TASK, so once per 50 ms timer tick.
     */
    private boolean m_TaskFlag;
    private Handler mHandler; //用于新线程跟UI线程的通信
    private String _deviceIp = "";
    private int first_time = 0;
    private String url;  //webview显示路径

    private boolean connectModeData = false;

    private int timerCnt = 0;
    private int timerURL = 0;
    private int halfTimerCnt = 0;
    private int Instruction_number = 0;
    private int selectMode = 0;
    private int selectModeBck = 0;
    /**
     * Counts timer ticks while the title bar is visible; any touch on the video resets it to 0.
     */
    private int cntTitle = 0;
    private boolean startCntFlag = false;
    private int timerCntButton = 0;
    /**
     * Runs the show/hide task on its own thread from onCreate until onDestroy cancels it.
     */
    Timer timerShow = new Timer();

    /**
     * Set in onPause and cleared in onResume; while true the timer task returns at once.
     */
    private boolean stopFlag = false;
    private int indexCustom = 0;
    /**
     * Counts MSG_HALF_SECOND messages between heartbeat RPCs.
     */
    private int Heartbeat = 0;  //心跳

    /**
     * Cleared only when a fling starts at a bound, and set back to true right after the vibration.
     */
    private boolean msgNeedSend = true;

    /**
     * Starting angle of the head servo; resetAllServo restores it to the same value.
     */
    private int servo20Angle = 1800;  //脖子转动角度

    private GestureDetector mGestureDetector = null;
    private Vibrator mVibrator;
    /**
     * Fling thresholds: at least 20 px of vertical travel and more than 200 px/s vertical
     * velocity.
     */
    private static final int FLING_MIN_DISTANCE = 20;
    private static final int FLING_MIN_VELOCITY = 200;
    private GestureDetector.OnDoubleTapListener mDoubleTapListener = new GestureDetector.OnDoubleTapListener() {
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            Log.i("LOG_TAG", "onSingleTapConfirmed: " + e.toString());
            return false;
        }

        @Override
        public boolean onDoubleTapEvent(MotionEvent e) {
            Log.i("LOG_TAG", "onDoubleTapEvent: " + e.toString());

            // GestureDetector reports each event of the second tap here, so one double tap can
            // call resetAllServo more than once.
            resetAllServo();

            return false;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            Log.i("LOG_TAG", "onDoubleTap: " + e.toString());
            return false;
        }
    };

    private GestureDetector.OnGestureListener mOnGestureListener = new GestureDetector.OnGestureListener() {
        @Override
        public boolean onDown(MotionEvent e) {  //手指按下屏幕的瞬间
            // Every touch that reaches the detector shows the title bar and restarts its hide
            // countdown.
            titleLayout.setVisibility(View.VISIBLE);
            cntTitle = 0;
            return false;
        }

        @Override
        public void onShowPress(MotionEvent e) {
            Log.i("VideoPlay", "onShowPress: " + e.toString());
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            Log.i("VideoPlay", "onSingleTapUp: " + e.toString());
            titleLayout.setVisibility(View.VISIBLE);
            cntTitle = 0;

            return false;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            Log.i("VideoPlay", "onScroll: " + e1.toString() + ", " + e2.toString());

            return false;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            Log.i("VideoPlay", "onLongPress: " + e.toString());
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            Log.i("VideoPlay", "onFling: " + e1.toString() + ", " + e2.toString());

            //满足如下条件就认为确实是希望移动控制
            if (Math.abs(e1.getY() - e2.getY()) > Math.abs(e2.getX() - e1.getX()) //是上下滑动多，并不是左右滑动的距离多
                    && Math.abs(e2.getY() - e1.getY()) > FLING_MIN_DISTANCE
                    && Math.abs(velocityY) > FLING_MIN_VELOCITY)
            {
                // Screen Y grows downward, so a downward swipe lowers the angle: 1800 becomes
                // 1750, while 1020 becomes 970 and is clamped to 1000.
                if (e2.getY() > e1.getY())  //向下滑动
                {
                    // Checked before the step, so a swipe from 1050 still reaches 1000 and is
                    // sent; only a swipe that starts at the bound is refused.
                    if (servo20Angle == minAngle_vertical) //到底了就不发送
                        msgNeedSend = false;

                    servo20Angle = servo20Angle - servoStep;
                    if (servo20Angle < minAngle_vertical) {
                        servo20Angle = minAngle_vertical;
                    }
                } else//向上滑动
                {
                    if (servo20Angle == maxAngle_vertical) //到顶了就不发送
                        msgNeedSend = false;

                    servo20Angle = servo20Angle + servoStep;
                    if (servo20Angle > maxAngle_vertical) {
                        servo20Angle = maxAngle_vertical;
                    }
                }

                //先判断是否符合要求，不符合就震动

                if (msgNeedSend == false) {
                    msgNeedSend = true;

                    playVibrator();
                } else  //发送rpc指令
                {
                    // Sends the clamped angle as the last element of the four-value parameter
                    // array.
                    final int[] params = {20, 1, 1, servo20Angle};
                    postRpc("SetPWMServo", 1, params, null, null);
                    Log.d("niubility", "走了头部" + servo20Angle);
                }
            }


            return false;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_spiderpipro_face_detection);
        Log.e("VideoActivity", "onCreate");
        mHandler = new Handler(new MsgCallBack());
        titleLayout = (RelativeLayout) this.findViewById(R.id.titleView);
        mVideoView = (WebView) findViewById(R.id.video);
        // Fits the page to the screen: with a height of 1080 and a width of 1920, the values are
        // 225 and about 233, so the initial scale is 225 percent.
        double scrCoe = Math.min(GuidanceAtivity.screenHigh * 100.0 / 480.0, GuidanceAtivity.screenWidth * 7 * 100.0 / 5760.0);
        mVideoView.setInitialScale((int) scrCoe);  //初始化缩放比例
        // Skips the cache so each load fetches the live stream from the device.
        mVideoView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        videoLayout = (LinearLayout) findViewById(R.id.video_layout);
        this.switchButton = (SwitchButton) findViewById(R.id.switch_button);
        this.switchButton.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SwitchButton view, boolean isChecked) {
                // Each toggle posts StartFunc or StopFunc with an empty parameter array and shows
                // a short toast.
                if (isChecked) {
                    final int[] params = {};
                    postRpc("StartFunc", 1, params, null, null);
                    Toast.makeText(getBaseContext(), R.string.start_detect, Toast.LENGTH_SHORT).show();
                } else {
                    final int[] params = {};
                    postRpc("StopFunc", 1, params, null, null);
                    Toast.makeText(getBaseContext(), R.string.stop_detect, Toast.LENGTH_SHORT).show();
                }
            }
        });
        Intent intent1 = getIntent();
        // The device address used to build every stream, snapshot and RPC URL.
        _deviceIp = intent1.getStringExtra("deviceip");

        mGestureDetector = new GestureDetector(this, mOnGestureListener);  //初始化
        mGestureDetector.setOnDoubleTapListener(mDoubleTapListener);//双击事件

        // Must follow the detector setup, because the video view's touch listener feeds each event
        // to mGestureDetector.
        setVideoViewTouch();

        // Starts the 50 ms task that runs until onDestroy.
        this.SetTimerTaskShowHide();

    }



    @Override
    protected void onResume() {

        // The stream is reloaded on every resume, so returning to the screen restarts playback.
        url = "http://";
        url += _deviceIp;
        url += ":8080/?action=stream";
        mVideoView.loadUrl(url);     //获取视频的网址
        //背景设置为透明
        mVideoView.setBackgroundColor(0);
        stopFlag = false;


        // Loads the device function with parameter 5 each time the screen resumes; onBackPressed
        // and the left button unload it.
        postRpc("LoadFunc", 1, new int[]{5}, null, null);


        super.onResume();

    }

    @Override
    protected void onPause() {
        // Only pauses the timer task's work; the Timer thread keeps running.
        stopFlag = true;
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();

    }

    @Override
    protected void onDestroy() {
        // Blanks the page before destroy, then cancels the timer and clears queued messages so no
        // callback reaches the released views.
        mVideoView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
        mVideoView.clearCache(true);
        mVideoView.destroy();
        mVideoView = null;
        timerShow.cancel();
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {

        // Press starts and release stops the button hold count; returning false lets the view
        // still handle the event.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            startCntFlag = true;
            timerCntButton = 0;
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            startCntFlag = false;
            timerCntButton = 0;
        }

        return false;
    }


    /**
     * Builds the RPC endpoint on port 9030 of the device; the builder is tagged with this
     * activity, and the type, int, String and float arrays are passed through unchanged.
     */
    private void postRpc(String rpc_id, int type, int[] array, String[] array1, float[] array2) {
        String url = "http://";  //总的url
        url += _deviceIp;
        url += ":9030/";
        ZyNetHttps.getInstances().newBuilder(url, rpc_id)
                .tag(this)//添加tag
                .type(type)
                .params_array(array, array1, array2)
                .RPC();
    }

    //设置云台视频的触摸
    public void setVideoViewTouch() {
        // Touches on the layout around the video only show the title bar and are consumed.
        videoLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                Log.d("niubility", "点点点");

                titleLayout.setVisibility(View.VISIBLE);
                cntTitle = 0;// 在选项显示的时候，这个值是一直为0的

                return true;
            }
        });

        // The video view hands every event to the gesture detector and consumes it, so the WebView
        // itself gets no touch input.
        mVideoView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                mGestureDetector.onTouchEvent(event);
                return true;
            }
        });
    }

    /**
     * Vibrates for 30 ms when mVibrator is set, otherwise does nothing.
     */
    private void playVibrator() {
        if (mVibrator != null) {
            mVibrator.vibrate(30);
        }
    }


    /**
     * Sets the local angle and posts a SetPWMServo request with 1800 as the last value.
     */
    private void resetAllServo() {
        servo20Angle = 1800;
        final int[] params = {1000, 1, 1, 1800};
        postRpc("SetPWMServo", 1, params, null, null);

    }


    private void getBitmap() {
        // Network I/O runs off the main thread, because Android rejects network access on the UI
        // thread.
        new Thread() {
            @Override
            public void run() {
                // Any failure, such as a bad address or an unreachable device, ends the thread
                // without feedback.
                try {
                    String ipTemp = "http://";
                    ipTemp += _deviceIp;
                    ipTemp += ":8080/snapshot?topic=/face_detect/image_result";
                    URL url = null;
                    url = new URL(ipTemp);
                    InputStream in = url.openStream();
                    if (in != null) {
                        Bitmap bmp = BitmapFactory.decodeStream(in);
                        in.close();
                        // An undecodable response ends the thread without creating a file.
                        if (bmp == null) return;

                        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH-mm-ss");
                        String time = simpleDateFormat.format(new Date(System.currentTimeMillis()));
                        // 取已有照片的最大编号加一作为新照片编号
                        // Names look like "IMG _07  12-30-05.jpg"; with 07 as the highest, the new
                        // file is "IMG _08  ...".
                        int number = DisplayUtils.nextPhotoNumber(new File(MainActivity.photofile_path));
                        FileOutputStream photofile;
                        // Numbers below 10 get a leading zero, so 8 gives "IMG _08" and 12 gives
                        // "IMG _12".
                        if (number < 10)
                            photofile = new FileOutputStream(MainActivity.photofile_path + "/IMG _0" + (number) + "  " + time + ".jpg");
                        else
                            photofile = new FileOutputStream(MainActivity.photofile_path + "/IMG _" + (number) + "  " + time + ".jpg");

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
                            // Posted to the UI thread, because a Toast must be shown from there.
                            runOnUiThread(() -> Toast.makeText(getBaseContext(), getString(R.string.video_take_photo_text) + MainActivity.photofile_path, Toast.LENGTH_LONG).show());
                        }
                    }
                } catch (Exception e) {
                }    //捕获所有异常
            }
        }.start();
    }


    //返回按键结束本页面
    @Override
    public void onBackPressed() {
        // Unloads the device function before closing, the same as the left button does.
        postRpc("UnloadFunc", 1, new int[]{}, null, null);
        finish();
    }


    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.left_button:
                postRpc("UnloadFunc", 1, new int[]{}, null, null);
                finish();
                first_time = 0;
                break;
            case R.id.contact_button:
                FragmentManager contactTemp = getFragmentManager();
                // Shows the contact dialog through the activity's fragment manager.
                ContactDialog.createDialog(contactTemp);
                break;
            case R.id.video_take_photo:
                getBitmap();
                // The confirmation is shown by the background thread once the photo is written.
                break;
            case R.id.hide_view:
                titleLayout.setVisibility(View.GONE);
                break;
            default:
                break;
        }
    }

    /**
     * Runs on the main thread, because mHandler is created in onCreate, so it is safe to touch
     * views here.
     */
    class MsgCallBack implements Handler.Callback {

        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_HIDE_VIDEO_TITLE:
                    titleLayout.setVisibility(View.GONE);
                    break;
                case MSG_SEND_TASK:
                    // The flag is only flipped here; nothing else in this activity reads it.
                    m_TaskFlag = !m_TaskFlag;
                    break;

                case MSG_HALF_SECOND: {

                    Heartbeat++;
                    // Posts a heartbeat on the seventh MSG_HALF_SECOND; with one such message per
                    // 300 ms, that is about every 2.1 s.
                    if (Heartbeat > 6) {
                        Heartbeat = 0;
                        final int[] params = {};
                        postRpc("Heartbeat", 1, params, null, null);
                    }
                }
                break;

                // Success commits the current selectMode as the rollback value.
                case MSG_PLAYTYPE_SUCCESS:
                   selectModeBck = selectMode;
                    break;

                // Failure restores the last committed mode and shows the play_fail message.
                case MSG_PLAYTYPE_FAIL:
                   selectMode = selectModeBck;
                    Toast_xiaomi.setToast(getBaseContext(), R.string.play_fail);
                    break;
                default:

                    break;

            }
            return true;
        }
    }

    //开一个定时器
    private void SetTimerTaskShowHide() {
        // Starts with no delay and repeats every 50 ms on the Timer thread; all UI changes go
        // through mHandler.
        timerShow.schedule(new TimerTask() {
            @Override
            public void run() {
                if (stopFlag == true)
                    return;

                if (titleLayout.getVisibility() == View.VISIBLE) {
                    cntTitle++;
                    // Fires after 501 idle ticks while the title is visible, about 25 seconds
                    // without a touch.
                    if (cntTitle > 500)  //长时间没有操作就隐藏标题
                    {
                        Message message = new Message();
                        message.what = MSG_HIDE_VIDEO_TITLE;
                        mHandler.sendMessage(message);
                        cntTitle = 0;
                    }
                } else
                    cntTitle = 0;

                // Sent on every tick, so 20 times a second.
                Message message = new Message();
                message.what = MSG_SEND_TASK;
                mHandler.sendMessage(message);

                timerCnt++;
                // Sends MSG_HALF_SECOND every 6 ticks, which is every 300 ms.
                if (timerCnt >= 6) {
                    timerCnt = 0;
                    Message message2 = new Message();
                    message2.what = MSG_HALF_SECOND;
                    mHandler.sendMessage(message2);
                }

                timerURL++;
                // Sends MSG_HIDE_HANDSHAKE every 101 ticks, about every 5 seconds.
                if (timerURL > 100) {
                    timerURL = 0;

                    Message message2 = new Message();
                    message2.what = MSG_HIDE_HANDSHAKE;
                    mHandler.sendMessage(message2);
                }
            }
        }, 0, 50);

    }
}
