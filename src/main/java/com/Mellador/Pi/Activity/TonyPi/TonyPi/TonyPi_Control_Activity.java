/*
 * Controls a robot from the phone screen. It shows the robot's video stream in two WebViews, one
 * normal and one full screen. It turns joystick, button and swipe input into HTTP RPC calls to the
 * robot's port 9030 through postRpc, and keeps five user-defined action slots in config.dat. A 100
 * ms Timer posts messages to a main-thread Handler, and MsgCallBack uses them to hide the title
 * bar, resend the current joystick action on every tick, send a heartbeat and detect long presses
 * on the custom buttons. The joystick and custom-button handlers mostly set shared fields that
 * those ticks act on, while the other buttons and swipes call postRpc directly.
 */
package com.Mellador.Pi.Activity.TonyPi.TonyPi;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.Mellador.Pi.Delay;
import com.Mellador.Pi.GuidanceAtivity;
import com.Mellador.Pi.MainActivity;
import com.Mellador.Pi.R;
import com.Mellador.Pi.component.HandShake;
import com.Mellador.Pi.connect.TcpSocket;
import com.Mellador.Pi.utils.DisplayUtils;
import com.Mellador.Pi.utils.RemoteControlView;
import com.Mellador.Pi.utils.Toast_xiaomi;
import com.Mellador.Pi.widget.ContactDialog;
import com.Mellador.Pi.widget.InputActionDialog;
import com.deng.netlibrary.netLib.ZyNetHttps;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Serves as its own joystick listener (onDirection), as the click handler for the views routed to
 * onClick, and as the touch listener for the five custom-action buttons in the action dialog.
 */
public class TonyPi_Control_Activity extends Activity implements HandShake.DirectionListener, View.OnTouchListener, View.OnClickListener
{
    /**
     * Read from the "deviceip" intent extra in onCreate; it is the host for the video stream and
     * snapshot on port 8080 and for every RPC on port 9030.
     */
    private String _deviceIp = "";
    /**
     * Within this class these are only closed and set back to null, in disconnectAllSocket.
     */
    TcpSocket playTypeSocket = null;
    TcpSocket dataSocket = null;
    private WebView mVideoView;
    private String url;
    private String urll;
    private WebView mFullScreenVideoView;
    private RelativeLayout titleLayout;
    private LinearLayout videoLayout;
    private RelativeLayout fullScreenLayout;
    /**
     * Picks which success message MSG_PLAYTYPE_SUCCESS shows: 0 and 1 choose different strings,
     * and any other value shows none.
     */
    private int toast = 0;
    private Handler mHandler;
    /**
     * Counts 100 ms timer ticks toward MSG_HALF_SECOND, which is sent when it reaches 3; the left
     * and right button handlers also set it back to 0.
     */
    private int timerCnt = 0;
    private boolean m_TaskFlag;
    /**
     * selectModeBck holds the last mode that succeeded, and MSG_PLAYTYPE_FAIL copies it back into
     * selectMode.
     */
    private int selectMode = 0;
    private int selectModeBck = 0;
    /**
     * Number of ticks the title bar has stayed visible. Any touch on the video sets it back to 0,
     * and once it passes 250 the bar is hidden.
     */
    private int cntTitle = 0;

    /**
     * Filled from the display metrics in onCreate.
     */
    public static int screenWidth;
    public static int screenHight;

    /**
     * Long-press state for the custom buttons. It is set on touch-down, counted up in
     * MSG_HALF_SECOND, and cleared when the edit dialog opens or the finger lifts.
     */
    private boolean startCntFlag = false;
    private int timerCntButton = 0;
    /**
     * Counts MSG_HALF_SECOND messages; a Heartbeat RPC goes out when it passes 6.
     */
    private int Heartbeat = 0;
    /**
     * Message codes handled by MsgCallBack. The timer task posts MSG_HIDE_VIDEO_TITLE,
     * MSG_SEND_TASK, MSG_HALF_SECOND and MSG_DISTANCE_UPDATA.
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
     * The single Timer that runs the 100 ms task from SetTimerTaskShowHide; onDestroy cancels it.
     */
    Timer timerShow = new Timer();
    /**
     * Set in onPause and cleared in onResume. While it is true, the timer task returns at once and
     * posts nothing, so no walking commands or heartbeats are sent.
     */
    private boolean stopFlag = false;

    /**
     * The 1-based slot (1 to 5) of the custom button touched last, set by getActionIndex.
     * MsgCallBack subtracts 1 to index actionsList. While it is still 0, a long press opens no
     * dialog.
     */
    private int indexCustom = 0;
    /**
     * onFling clears this when an angle is already at its limit before the step. That fling then
     * vibrates instead of sending, and sets the flag back to true for the next one.
     */
    private boolean msgNeedSend = true;
    /**
     * Stored angles for the two axes moved by swipes. Both start at 1500, the same value
     * resetAllServo returns them to, so the stored angle tracks the last value sent.
     */
    private int servo19Angle = 1500;
    private int servo20Angle = 1500;

    /**
     * A fling counts only if it travels more than 20 pixels along its main axis and its velocity
     * on that axis is above 200.
     */
    private final static int FLING_MIN_DISTANCE = 20;
    private final static int FLING_MIN_VELOCITY = 200;

    private GestureDetector mGestureDetector = null;
    /**
     * -1 means no view owns direction input. onDirection claims it for the joystick view and
     * ignores calls while any other positive id holds it.
     */
    private int touchViewId = -1;
    private int cntHandShake = 0;
    /**
     * The five custom-action buttons of the most recently built action dialog; they are reassigned
     * each time the dialog is opened.
     */
    private Button[] customViewList = new Button[5];

    /**
     * Gesture handling for the small video view: taps show the title bar, and flings step one of
     * the two angles.
     */
    private GestureDetector.OnGestureListener mOnGestureListener = new GestureDetector.OnGestureListener() {
        @Override
        public boolean onSingleTapUp(MotionEvent motionEvent) {
            Log.i("VideoPlay", "onSingleTapUp: " + motionEvent.toString());

            // A tap shows the title bar and restarts its 25-second hide countdown.
            titleLayout.setVisibility(View.VISIBLE);
            cntTitle = 0;

            return false;
        }

        @Override
        public void onShowPress(MotionEvent motionEvent) {
            Log.i("VideoPlay", "onShowPress: " + motionEvent.toString());
        }

        @Override

        public boolean onScroll(MotionEvent motionEvent, MotionEvent motionEvent1, float v, float v1)
        {
            Log.i("VideoPlay", "onScroll: " + motionEvent.toString() + ", " + motionEvent1.toString());

            return false;
        }

        @Override
        public void onLongPress(MotionEvent motionEvent)
        {
            Log.i("VideoPlay", "onLongPress: " + motionEvent.toString());

        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
        {

            Log.i("VideoPlay", "onFling: " + e1.toString() + ", " + e2.toString());

            // The fling is treated as vertical when it moved more in y than in x. For example, a
            // swipe from (300, 500) to (330, 400) has a y distance of 100 and an x distance of 30,
            // so it is vertical.
            if (absDiff(e1.getY(), e2.getY()) > absDiff(e2.getX(), e1.getX()))
            {
                if (absDiff(e2.getY(), e1.getY()) > FLING_MIN_DISTANCE && Math.abs(velocityY) > FLING_MIN_VELOCITY)
                {
                    // Screen y grows downward, so a downward swipe lowers servo20Angle by one step
                    // and an upward swipe raises it.
                    if (e2.getY() > e1.getY())
                    {
                        // The limit check runs before the step. If the angle is already 1000, the
                        // swipe leaves it clamped at 1000 and only vibrates. If it is 1020, it is
                        // clamped to 1000 and 1000 is sent.
                        if (servo20Angle == minAngle_vertical)
                        {
                            msgNeedSend = false;
                        }
                        servo20Angle -= servoStep;
                        if (servo20Angle < minAngle_vertical) servo20Angle = minAngle_vertical; // 防越界
                    }
                    else
                    {
                        if (servo20Angle == maxAngle_vertical)
                        {
                            msgNeedSend = false;
                        }
                        servo20Angle += servoStep;
                        if (servo20Angle > maxAngle_vertical) servo20Angle = maxAngle_vertical; // 防越界
                    }
                    if (!msgNeedSend)
                    {
                        msgNeedSend = true;
                        // 触发震动
                        playVibrator();
                    }
                    else
                    {
                        // The fourth element carries the new angle. The third is 1 for this
                        // vertical angle and 2 for the horizontal one.
                        int[] p = new int[4];
                        p[0] = 20;
                        p[1] = 1;
                        p[2] = 1;
                        p[3] = servo20Angle;
                        postRpc("SetPWMServo", 1, p, null, null);
                        Log.d("niubility", "走了头部" + servo20Angle);
                    }
                }
            }
            else
            {
                if (absDiff(e1.getX(), e2.getX()) > FLING_MIN_DISTANCE && Math.abs(velocityX) > FLING_MIN_VELOCITY)
                {
                    // A swipe to the right lowers servo19Angle and a swipe to the left raises it,
                    // within the range 500 to 2500.
                    if (e2.getX() > e1.getX())
                    {
                        if (servo19Angle == minAngle_horizontal)
                        {
                            msgNeedSend = false;
                        }
                        servo19Angle -= servoStep;
                        if (servo19Angle < minAngle_horizontal) servo19Angle = minAngle_horizontal; // 防越界
                    }
                    else
                    {
                        if (servo19Angle == maxAngle_horizontal)
                        {
                            msgNeedSend = false;
                        }
                        servo19Angle += servoStep;
                        if (servo19Angle > maxAngle_horizontal) servo19Angle = maxAngle_horizontal; // 防越界
                    }
                    if (!msgNeedSend)
                    {
                        msgNeedSend = true;
                        // 触发震动
                        playVibrator();
                    }
                    else
                    {
                        int[] p = new int[4];
                        p[0] = 20;
                        p[1] = 1;
                        p[2] = 2;
                        p[3] = servo19Angle;
                        postRpc("SetPWMServo", 1, p, null, null);
                    }
                }
            }
            // Returning false has no effect on delivery, because the video view's touch listener
            // already consumes every event.
            return false;
        }

        // Every touch-down on the video also shows the title bar and resets its countdown, even
        // when the gesture turns into a fling.
        @Override
        public boolean onDown(MotionEvent motionEvent) {

            titleLayout.setVisibility(View.VISIBLE);
            cntTitle = 0;
            return false;
        }
    };


    private GestureDetector.OnDoubleTapListener mDoubleTapListener = new GestureDetector.OnDoubleTapListener() {
        @Override
        public boolean onSingleTapConfirmed(MotionEvent motionEvent) {

            Log.i("LOG_TAG", "onSingleTapConfirmed: " + motionEvent.toString());

            return false;
        }

        // onDoubleTapEvent is called for each event inside the second tap (its down, any moves and
        // its up), so the reset is sent once for each of those events.
        @Override
        public boolean onDoubleTapEvent(MotionEvent motionEvent) {

            Log.i("LOG_TAG", "onDoubleTapEvent: " + motionEvent.toString());
            resetAllServo();
            return false;
        }

        @Override
        public boolean onDoubleTap(MotionEvent motionEvent) {

            Log.i("LOG_TAG", "onDoubleTap: " + motionEvent.toString());

            return false;
        }
    };

    /**
     * Current joystick state: -2 at start and after one kind of release, -1 after the other
     * release, and 0 to 3 for the directions handled in sendOrientionCmd.
     */
    private int HandShakeMsgType;
    private Vibrator mVibrator;
    /**
     * Each accepted fling moves an angle by 50. From 1500 that is 10 steps to either vertical
     * limit (1000 or 2000) and 20 steps to either horizontal limit (500 or 2500).
     */
    static final int servoStep = 50; // 每次前进的幅度
    static final int maxAngle_horizontal = 2500;
    static final int minAngle_horizontal = 500;
    static final int maxAngle_vertical = 2000;
    static final int minAngle_vertical = 1000;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tonypi_control);
        Log.e("VideoActivity", "onCreate");

        // The Handler is built on the main thread, so MsgCallBack runs there even though the Timer
        // posts from its own thread.
        mHandler = new Handler(new MsgCallBack());

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        screenWidth = metrics.widthPixels;
        screenHight = metrics.heightPixels;
        Log.e("niubility", "屏幕高：" + screenHight);

        // 震动
        mVibrator = (Vibrator)getSystemService(VIBRATOR_SERVICE);

        titleLayout = (RelativeLayout)this.findViewById(R.id.titleView);
        mVideoView = (WebView) this.findViewById(R.id.video);
        // The zoom percentage fits the 480-pixel-high stream to the screen height, or to a width
        // fraction, whichever is smaller. For a 1080 by 2340 screen, 1080*100/480 = 225 and
        // 2340*300/2688 ≈ 261, so the scale is 225.
        double Multiplier = Math.min(GuidanceAtivity.screenHigh * 100.0 / 480.0,
                GuidanceAtivity.screenWidth * 3 * 100.0 / 2688.0);
        mVideoView.setInitialScale((int)Multiplier);
        videoLayout = (LinearLayout) this.findViewById(R.id.video_layout);

        RemoteControlView remoteView = (RemoteControlView) findViewById(R.id.rcv_remote);

        fullScreenLayout = (RelativeLayout) this.findViewById(R.id.fullscreen_layout);
        mFullScreenVideoView = (WebView) this.findViewById(R.id.fullscreen_video);
        // The full-screen view takes the larger of the height and width fits for a 640 by 480
        // frame, so the stream fills the screen. For 1080 by 2340 that is max(225, 365.6), which
        // gives 365.
        double Multiplier2 = Math.max(MainActivity.screenHigh * 100.0 / 480.0,
                MainActivity.screenWidth * 100.0 / 640.0);
        mFullScreenVideoView.setInitialScale((int)Multiplier2);
        WebSettings webSettings2 = mFullScreenVideoView.getSettings();
        webSettings2.setUseWideViewPort(true);
        webSettings2.setLoadWithOverviewMode(true);
        // Move events are consumed so the full-screen stream cannot be scrolled; taps still reach
        // the WebView.
        mFullScreenVideoView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_MOVE)
                    return true;
                return false;
            }
        });

        HandShake HandShake = (HandShake)this.findViewById(R.id.hand_shake);
        // Starts as -2 so the first release, or a tick before any joystick input, sends no stop
        // action.
        HandShakeMsgType = -2;
        HandShake.setDirectionListener(this);
        imageView = (ImageView) findViewById(R.id.iv_remote);

        _deviceIp = getIntent().getStringExtra("deviceip");

        // The timer is started with delay 0, so titleLayout and mHandler must already be assigned
        // at this point. mGestureDetector is only read when a touch arrives, which is why it can
        // be built afterwards.
        setVideoViewTouch();
        SetTimerTaskShowHide();

        mGestureDetector = new GestureDetector(this, mOnGestureListener);
        mGestureDetector.setOnDoubleTapListener(mDoubleTapListener);

        // The country of the first configured locale is later used to pick the instructions image.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
        {
            locale = getResources().getConfiguration().getLocales().get(0);
        }
        else
        {
            locale = getResources().getConfiguration().locale;
        }

        // The left button sends its action on touch-down, switches to a long-press form after 500
        // ms of moves, and sends the stop action on release.
        ibtn_left1 = (Button)this.findViewById(R.id.ibtn_left1);
        ibtn_left1.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                int a = event.getAction();
                switch (a)
                {
                    case MotionEvent.ACTION_DOWN:
                        // Records the press time that the 500 ms long-press check in ACTION_MOVE
                        // measures from.
                        timeDown = System.currentTimeMillis();
                        isLongClick = false;

                        String[] paras0 = {"7", "1"};
                        postRpc("RunAction", 2, null, paras0, null);
                        Log.d("niubility", "短按");
                        timerCnt = 0;

                        Press = true;

                        break;

                    // Each move event later than 500 ms after the down resends {"7","0"}. Moves
                    // before that send nothing.
                    case MotionEvent.ACTION_MOVE:
                        Log.d("niubility", "s  : =" + pressState);
                        timeMove = System.currentTimeMillis();
                        if (timeMove - timeDown > 500)
                        {
                            isLongClick = true;
                            String[] paras = {"7", "0"};
                            postRpc("RunAction", 2, null, paras, null);
                            Log.d("niubility", "长按");
                            timerCnt = 0;
                            pressState = 1;
                        }

                        break;

                    // Release and cancel both send {"0","1"}, so a finger slid off the button also
                    // ends the action.
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        Press = false;
                        String[] paras = {"0", "1"};
                        postRpc("RunAction", 2, null, paras, null);
                        Log.d("niubility", "停止");
                        isLongClick = false;
                        pressState = 0;

                        break;
                }

                // Returning false leaves the button's normal touch and pressed-state handling in
                // place.
                return false;
            }
        });

        // Mirrors the left button, with action 8 in place of 7.
        ibtn_right1 = (Button)this.findViewById(R.id.ibtn_right1);
        ibtn_right1.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int a = event.getAction();
                switch (a) {
                    case MotionEvent.ACTION_DOWN:
                        timeDown = System.currentTimeMillis();
                        isLongClick = false;

                        String[] paras0 = {"8", "1"};
                        postRpc("RunAction", 2, null, paras0, null);
                        timerCnt = 0;

                        Press = true;
                        break;

                    case MotionEvent.ACTION_MOVE:
                        timeMove = System.currentTimeMillis();
                        if (timeMove - timeDown > 500)
                        {
                            isLongClick = true;
                            String[] paras = {"8", "0"};
                            postRpc("RunAction", 2, null, paras, null);
                            timerCnt = 0;
                            pressState = 1;

                        }

                        break;

                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        Press = false;
                        String[] paras = {"0", "1"};
                        postRpc("RunAction", 2, null, paras, null);
                        isLongClick = false;
                        pressState = 0;

                        break;
                }
                return false;
            }
        });
    }

    /**
     * A 30 ms vibration, used as feedback when a swipe hits an angle limit; nothing happens when
     * no vibrator service is available.
     */
    private void playVibrator() {
        if (mVibrator != null) {
            mVibrator.vibrate(30);
        }
    }

    /**
     * Synchronized, so calls from different threads update the joystick state one at a time.
     */
    @Override
    public synchronized void onDirection(int direction) {

        if (touchViewId != R.id.hand_shake) {
            if (touchViewId > 0) {
                return;
            }

            touchViewId = R.id.hand_shake;
        }
        cntHandShake = 0;
        // Only updates the state fields; the walking commands themselves are sent by the 100 ms
        // MSG_DISTANCE_UPDATA tick.
        sendOrientionCmd(direction);
    }

    /**
     * Directions 0 to 3 set control and store the direction. -1 and -2 are releases: they send
     * {"0","1"} only if the previous state was a direction, so two releases in a row send one
     * stop.
     */
    private void sendOrientionCmd(int direction) {
        switch (direction) {
            case -1:
                if (HandShakeMsgType == 0 || HandShakeMsgType == 1 || HandShakeMsgType == 2 || HandShakeMsgType == 3) {
                    control = false;
                    one = false;
                    String[] paras0 = {"0", "1"};
                    postRpc("RunAction", 2, null, paras0, null);
                }
                HandShakeMsgType = -1;
                break;

            case 0:
                Log.e("niubility", "方向前进");
                control = true;
                one = true;
                HandShakeMsgType = 0;

                break;

            case 2:
                Log.e("niubility", "方向向后");
                control = true;
                one = true;
                HandShakeMsgType = 2;

                break;

            case 3:
                Log.e("niubility", "方向左转");
                control = true;
                HandShakeMsgType = 3;
                break;

            case 1:
                Log.e("niubility", "方向右转");
                control = true;
                one = true;
                HandShakeMsgType = 1;

                break;

            // -2 behaves like -1 but leaves the state at -2.
            case -2:
                if (HandShakeMsgType == 0 || HandShakeMsgType == 1 || HandShakeMsgType == 2 || HandShakeMsgType == 3) {
                    control = false;
                    one = false;
                    String[] paras0 = {"0", "1"};
                    postRpc("RunAction", 2, null, paras0, null);
                }
                HandShakeMsgType = -2;
                break;
        }
    }

    private Button ibtn_left1, ibtn_right1;

    @Override
    protected void onResume() {
        Log.e("VideoActivity", "onResume");

        url = "http://";
        url += _deviceIp;
        url += ":8080/?action=stream";
        Uri.parse(url);
        mVideoView.loadUrl(url);
        mVideoView.setBackgroundColor(Color.TRANSPARENT);
        mFullScreenVideoView.loadUrl(url);
        mFullScreenVideoView.setBackgroundColor(Color.TRANSPARENT);
        super.onResume();
        stopFlag = false;

        // The single-element array [1] is sent with type 1, the type postRpc uses for int arrays.
        int[] p = new int[1];
        p[0] = 1;
        postRpc("LoadFunc", 1, p, null, null);
    }


    @Override
    protected void onPause() {
        // UnloadFunc is sent before the sockets close and before stopFlag halts the timer's
        // walking and heartbeat messages.
        postRpc("UnloadFunc", 1, new int[0], null, null);

        disconnectAllSocket();
        stopFlag = true;
        super.onPause();
    }

    @Override
    protected void  onStop() {
        super.onStop();
    }
    @Override
    protected void onDestroy() {
        // The timer is cancelled first so no new messages arrive while the WebViews are cleared,
        // destroyed and set to null.
        timerShow.cancel();
        mVideoView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
        mVideoView.clearCache(true);
        mVideoView.removeAllViews();
        mVideoView.destroy();
        mVideoView = null;

        mFullScreenVideoView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
        mFullScreenVideoView.clearCache(true);
        mFullScreenVideoView.removeAllViews();
        mFullScreenVideoView.destroy();
        mFullScreenVideoView = null;

        // Drops messages already queued, because MsgCallBack would otherwise touch views after the
        // activity is gone.
        mHandler.removeCallbacksAndMessages(null);

        super.onDestroy();
    }

    /**
     * Wires the video area's touch listeners.
     */
    public void setVideoViewTouch() {
            // Any touch on the surrounding layout shows the title bar and consumes the event.
            videoLayout.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    Log.d("niubility", "点点点");
                    titleLayout.setVisibility(View.VISIBLE);
                    cntTitle = 0;

                    return true;
                }
            });

        // Returning true keeps every event away from the WebView, so the gesture detector sees the
        // whole gesture and the page is never scrolled by the finger.
        mVideoView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                mGestureDetector.onTouchEvent(event);
                return true;
            }
        });
    }

    /**
     * Both stored angles go back to 1500 along with the command. The array holds 1000, 2, then the
     * pairs (1, 1500) and (2, 1500), which use the same 1 and 2 that onFling puts in its third
     * element.
     */
    private void resetAllServo() {
        servo20Angle = 1500;
        servo19Angle = 1500;
        int[] p = new int[6];
        p[0] = 1000;
        p[1] = 2;
        p[2] = 1;
        p[3] = 1500;
        p[4] = 2;
        p[5] = 1500;
        postRpc("SetPWMServo", 1, p, null, null);
        Delay.Delay_100();
    }

    /**
     * Runs on a new thread because it opens a network stream and writes a file. Any exception ends
     * the thread with no message.
     */
    private void getBitmap() {
        new Thread() {
            @Override
            public void run() {
                try {

                    String good="http://";
                    good += _deviceIp;
                    good += ":8080/?action=snapshot";
                    URL url =new URL(good);
                    InputStream inputstream = url.openStream();
                    Log.d("niubility","inputstream  : = " + (inputstream == null));

                    if (inputstream != null) {
                        // A stream that does not decode to an image gives null, and then no file
                        // is written.
                        bmp = BitmapFactory.decodeStream(inputstream);
                        inputstream.close();
                        if (bmp == null) {
                            return;
                        }
                        // Names look like "IMG _07  14-05-09.jpg": the photo number, two spaces,
                        // then the time of day.
                        SimpleDateFormat formatter = new SimpleDateFormat ("HH-mm-ss");
                        Date curDate = new Date(System.currentTimeMillis());//获取当前时间
                        String str = formatter.format(curDate);
                        // The new photo gets one above the highest "IMG _NN" number (1 for an empty
                        // folder). A missing folder is created.
                        File photoDir = new File(MainActivity.photofile_path);
                        photoDir.mkdirs();
                        int pho_num = DisplayUtils.nextPhotoNumber(photoDir);
                        // Numbers below 10 get a leading zero, so 7 becomes "07" while 12 stays
                        // "12".
                        if (pho_num < 10) {
                            photofile = new FileOutputStream(MainActivity.photofile_path + "/IMG _0" + pho_num + "  " + str + ".jpg");
                        } else {
                            photofile = new FileOutputStream(MainActivity.photofile_path + "/IMG _" + pho_num + "  " + str + ".jpg");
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
                            // A Toast must be shown from the main thread, so it is posted with
                            // runOnUiThread.
                            runOnUiThread(() -> Toast.makeText(getBaseContext(), getString(R.string.video_take_photo_text) + MainActivity.photofile_path, Toast.LENGTH_LONG).show());
                        }
                    }
                } catch (Exception e) {
                }
            }
        }.start();
    }

    /**
     * Each socket is closed only if present and then set to null, so calling this again does
     * nothing.
     */
    private void disconnectAllSocket() {

        if (playTypeSocket != null) {
            playTypeSocket.Close();
            playTypeSocket = null;
        }

        if (dataSocket != null) {
            dataSocket.Close();
            dataSocket = null;
        }
    }

    private void postRpc(String urlEx1, int type, int[] p, String[] p2, float[] p3) {

        urll = "http://";
        urll += _deviceIp;
        urll += ":9030/";
        ZyNetHttps.getInstances()
                .newBuilder(urll, urlEx1)
                .tag(this)
                .type(type)
                .params_array(p, p2, p3)
                .RPC();

        // After each SetPWMServo request, Delay.Delay_100() is called on the caller's thread,
        // which for swipes and double taps is the main thread.
        if (urlEx1.equals("SetPWMServo")) {
            Delay.Delay_100();
        }
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.left_button:
                // Clears MainActivity.needScan before finishing this screen.
                MainActivity.needScan = false;
                finish();
                break;
            case R.id.video_take_photo:
                getBitmap();
                // The confirmation is shown by the background thread once the photo is written.
                break;
            // Swaps the small video and title bar for the full-screen layout;
            // fullscreen_back_button reverses it.
            case R.id.fullscreen:
                videoLayout.setVisibility(View.GONE);
                titleLayout.setVisibility(View.GONE);
                fullScreenLayout.setVisibility(View.VISIBLE);
                break;
            case R.id.fullscreen_back_button:
                videoLayout.setVisibility(View.VISIBLE);
                titleLayout.setVisibility(View.VISIBLE);
                fullScreenLayout.setVisibility(View.GONE);
                break;
            case R.id.hide_view:
                titleLayout.setVisibility(View.GONE);
                break;
            case R.id.ibtn_middle1:
            {
                String[] p = {"23", "1"};
                postRpc("RunAction", 2, null, p, null);
                Log.d("niubility", "立正");

                break;
            }
            case R.id.bt_1:
            {
                // Builds the action list dialog: three buttons with fixed actions, plus five
                // custom buttons whose labels and actions come from config.dat.
                View functionListDialogLayout = LayoutInflater.from(this).inflate(R.layout.dialog_tonypi_control_list, null);
                final AlertDialog functionListDialog = new AlertDialog.Builder(this)
                        .setView(functionListDialogLayout)
                        .create();

                Button bt1 = functionListDialogLayout.findViewById(R.id.bt1);
                bt1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String[] p = {"9", "1"};
                        postRpc("RunAction", 2, null, p, null);
                        functionListDialog.dismiss();
                    }
                });

                Button bt2 = functionListDialogLayout.findViewById(R.id.bt2);
                bt2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String[] p = {"10", "1"};
                        postRpc("RunAction", 2, null, p, null);
                        functionListDialog.dismiss();
                    }
                });
                Button bt3 = functionListDialogLayout.findViewById(R.id.bt3);
                bt3.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String[] p = {"22", "1"};
                        postRpc("RunAction", 2, null, p, null);
                        functionListDialog.dismiss();
                    }
                });
                customViewList[0] = functionListDialogLayout.findViewById(R.id.bt4);
                customViewList[1] = functionListDialogLayout.findViewById(R.id.bt5);
                customViewList[2] = functionListDialogLayout.findViewById(R.id.bt6);
                customViewList[3] = functionListDialogLayout.findViewById(R.id.bt7);
                customViewList[4] = functionListDialogLayout.findViewById(R.id.bt8);
                // readCustom must run before the click listeners below, which read actionsList
                // entries 0 to 4; readCustom always leaves exactly five entries.
                readCustom(customViewList);

                // Each custom button also uses this activity's onTouch, which times the hold for
                // the edit dialog.
                for(int i=0;i<5;i++)
                {
                    customViewList[i].setOnTouchListener((View.OnTouchListener) this);
                }
                customViewList[0].setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Each custom button reads its action when clicked, so a slot edited
                        // through the long-press dialog takes effect without rebuilding the
                        // listeners.
                        String[] p = {String.valueOf( actionsList.get( 0 ).getAction() ), "1"};

                        postRpc("RunAction", 2, null, p, null);
                        functionListDialog.dismiss();

                    }
                });
                customViewList[1].setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        String[] p = {String.valueOf( actionsList.get(1).getAction()), "1"};
                        postRpc("RunAction", 2, null, p, null);
                        functionListDialog.dismiss();

                    }
                });
                customViewList[2].setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        String[] p = {String.valueOf( actionsList.get(2).getAction()), "1"};
                        postRpc("RunAction", 2, null, p, null);
                        functionListDialog.dismiss();

                    }
                });
                customViewList[3].setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        String[] p = {String.valueOf( actionsList.get(3).getAction()), "1"};
                        postRpc("RunAction", 2, null, p, null);
                        functionListDialog.dismiss();

                    }
                });
                customViewList[4].setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        String[] p = {String.valueOf( actionsList.get(4).getAction()), "1"};
                        postRpc("RunAction", 2, null, p, null);
                        functionListDialog.dismiss();

                    }
                });
                functionListDialog.show();
                // The fixed 800 by 900 pixel size is applied to the window attributes after
                // show().
                WindowManager.LayoutParams p = functionListDialog.getWindow().getAttributes();
                p.width = 800; // 宽度
                p.height = 900; // 高度

                functionListDialog.getWindow().setAttributes(p);
                break;
            }
            case R.id.bt_2:
            {
                View functionTipDialogLayout = LayoutInflater.from(this).inflate(R.layout.dialog_tankpi_instructions, null);
                final AlertDialog functionTipDialog = new AlertDialog.Builder(this, R.style.Dialog_Fullscreen)
                        .setView(functionTipDialogLayout)
                        .create();

                ImageView IM = functionTipDialogLayout.findViewById(R.id.im1);

                // Any language other than zh gets the English image; both zh branches use the same
                // drawable.
                if(getResources().getConfiguration().locale.getLanguage().equals("zh"))
                {
                    if(locale.getCountry().equals("CN"))
                    {
                        IM.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(),R.drawable.tonypi_instructions_dialog));
                    }
                    else
                    {
                        IM.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(),R.drawable.tonypi_instructions_dialog));
                    }
                }
                else
                {
                    IM.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(),R.drawable.tonypi_instructions_dialog_en));
                }

                Button bt1 = functionTipDialogLayout.findViewById(R.id.bt1);
                bt1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        functionTipDialog.dismiss();
                    }
                });

                functionTipDialog.show();


                break;
            }
            case R.id.bt_3:
            {
                // Sends StandUp with an empty int array.
                postRpc("StandUp", 1, new int[0], null, null);
                break;
            }
            case R.id.contact_button:
            {
                ContactDialog.createDialog( getFragmentManager() );
                break;
            }
        }
    }

    /**
     * Times holds on the custom buttons. Touch-down records the slot and starts the count that
     * MSG_HALF_SECOND advances.
     */
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        int id = view.getId();
        // Stops the dialog's parent views from taking over the gesture while the button is held.
        view.getParent().requestDisallowInterceptTouchEvent(true);

        if (event.getAction() == MotionEvent.ACTION_DOWN)
        {
            Log.d("niubility", "开始");

            getActionIndex(id);

            startCntFlag = true;
            timerCntButton = 0;


        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            Log.d("niubility", "停下来");
            if (!startCntFlag) {
                // The hold already opened the edit dialog, so the release is not a click.
                event.setAction(MotionEvent.ACTION_CANCEL);
            }
            startCntFlag = false;
            timerCntButton = 0;
        }

        // Returning false lets the button still process the event, so a short tap goes on to run
        // its click listener.
        return false;
    }

    /**
     * Maps the five custom buttons to slots 1 to 5; any other id leaves indexCustom unchanged.
     */
    public void getActionIndex(int i) {
        switch (i) {
            case R.id.bt4: {
                Log.d("niubility", "bt4");
                indexCustom = 1;
                break;
            }
            case R.id.bt5: {
                Log.d("niubility", "bt5");
                indexCustom = 2;
                break;
            }
            case R.id.bt6: {
                indexCustom = 3;
                break;
            }
            case R.id.bt7: {
                indexCustom = 4;
                break;
            }
            case R.id.bt8: {
                indexCustom = 5;
                break;
            }
        }
    }

    /**
     * A name and action number pair for one custom slot. The pair ("custom", 255) is the default
     * that readCustom writes and shows under the custom label.
     */
    public class Actions
    {
        private String name;

        public Actions(String name, int action)
        {
            this.name = name;
            this.action = action;
        }

        private int action;



        public String getName() {
            return name;
        }

        public int getAction() {
            return action;
        }

    }
    ArrayList<Actions> actionsList = new ArrayList<Actions>();

    /**
     * Loads the five slots from config.dat into actionsList and sets the buttons' labels. A
     * missing file or a line that does not split into five entries is rewritten with five default
     * slots.
     */
    private void readCustom(TextView[] customViewList) {

        actionsList.clear();
        File customFile = new File(getFilesDir(), "config.dat");
        if (customFile.exists() == true) {

            try {
                FileInputStream in = new FileInputStream(customFile);
                BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                // Only the first line of the file is read.
                String c = reader.readLine();
                in.close();
                // The file holds entries such as "name:custom action:255;" five times.
                // String.split drops the trailing empty piece after the last ";", so five entries
                // give length 5.
                String contents[] = c.split(";");

                Log.d("hh_q", "content.length : = " + contents.length);

                if (contents.length == 5) {
                    for(int i = 0; i < contents.length; i++)
                    {

                        // The name runs from after the first ":" to the first space, and the
                        // action from after the next ":" to the end. For "name:walk action:12"
                        // that gives "walk" and 12, so a name containing a space or a colon does
                        // not parse as written.
                        int index_name_start = contents[i].indexOf(":") + 1;
                        int index_name_end = contents[i].indexOf(" ");
                        String n = contents[i].substring(index_name_start, index_name_end);

                        int action_name_start = contents[i].indexOf(":", index_name_end) + 1;
                        String a = contents[i].substring(action_name_start);

                        actionsList.add(new Actions(n, Integer.valueOf(a)));

                    }
                }
                else {
                    // A count other than five replaces the file's contents with five defaults and
                    // fills the list with them.
                    int os = 5;
                    String[] contentWirte = new String[5];
                    Log.d("hh_q", "contentWirte.length : = 5");

                    for (int i = 0; i < os; i++)
                    {
                        contentWirte[i] = "name:custom action:" + 255 + (";");
                        actionsList.add(new Actions("custom", 255));
                    }

                    String content = "";
                    for (int i = 0; i < contentWirte.length; i++)
                    {
                        content += contentWirte[i];
                    }
                    try
                    {
                        FileOutputStream out = new FileOutputStream(customFile);
                        out.write(content.getBytes());
                        out.close();
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
                // An empty file or an entry that does not parse, such as a text action saved by
                // the AI screen, leaves the list short; the five slots fall back to the default
                // and the file is left as it is.
                actionsList.clear();
                for (int i = 0; i < 5; i++)
                {
                    actionsList.add(new Actions("custom", 255));
                }
            }
        }
        else
        {
            // With no file, five defaults are written and loaded.
            String[] contentWirte = new String[5];
            for(int i = 0; i < contentWirte.length; i++)
            {
                contentWirte[i] = "name:custom action:" + 255 + (";");
            }

            String content = "";
            for (int i = 0; i < contentWirte.length; i++)
            {
                content += contentWirte[i];
                actionsList.add(new Actions("custom", 255));
            }
            try
            {
                FileOutputStream out = new FileOutputStream(customFile);
                out.write(content.getBytes());
                out.close();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }


        Log.d("hh", "actionsList  : ="+actionsList.size());
        // Reads indexes 0 to 4, which every branch above guarantees exist. The name "custom" shows
        // the localized label instead.
        for(int i = 0; i < 5; i++) {
            Actions action = actionsList.get(i);

            if(action.getName().equals("custom")) {
                customViewList[i].setText(R.string.custom);
            }
            else{
                customViewList[i].setText(action.getName());
            }
        }
    }

    /**
     * Schedules the 100 ms tick that drives all timed work. It runs on the Timer's thread and
     * hands each job to the main thread through mHandler.
     */
    private void SetTimerTaskShowHide() {

        timerShow.schedule(new TimerTask() {
            @Override
            public void run() {
                if (stopFlag) return;
                if (titleLayout.getVisibility() == View.VISIBLE) {
                    cntTitle++;
                    // More than 250 ticks of 100 ms means about 25 seconds of visibility.
                    if (cntTitle > 250) { //25秒后隐藏
                        Message message = new Message();
                        message.what = MSG_HIDE_VIDEO_TITLE;
                        mHandler.sendMessage(message);
                        cntTitle = 0;
                    }
                }
                else {
                    cntTitle = 0;
                }

                // MSG_SEND_TASK is posted on every tick.
                Message m = new Message();
                m.what = MSG_SEND_TASK;
                mHandler.sendMessage(m);

                timerCnt++;
                // Every third tick, about 300 ms, posts MSG_HALF_SECOND. The left and right
                // buttons also reset this count.
                if (timerCnt >= 3) {
                    Message message = new Message();
                    message.what = MSG_HALF_SECOND;
                    mHandler.sendMessage(message);
                    timerCnt = 0;
                }
                // Posted every tick, so while the joystick is held the walking command is resent
                // every 100 ms.
                Message message = new Message();
                message.what = MSG_DISTANCE_UPDATA;
                mHandler.sendMessage(message);
            }
        }, 0, 100);
    }



    /**
     * Set to 1 by a long press on the left or right button and to 0 on release.
     */
    private int pressState = 0;

    /**
     * Set for directions 0, 1 and 2 and cleared on release. While it is set, a tick that sees a
     * changed direction sends a stop before the new direction's action.
     */
    boolean one = false;
    boolean isLongClick;
    boolean Press;
    long timeDown, timeMove;

    private ImageView imageView;
    private Locale locale;

    /**
     * Starts at 5, which matches no state, so the first tick always counts as a change.
     */
    int lastHandShakeType = 5;

    /**
     * True while a direction is held; each tick then resends that direction's action.
     */
    private boolean control = false;

    private Bitmap bmp;
    private FileOutputStream photofile;

    /**
     * Absolute difference, for example 30 and 10 give 20.
     */
    private float absDiff(float startDis, float endDis) {
        return startDis>endDis?startDis-endDis:endDis-startDis;
    }

    /**
     * Runs on the main thread and carries out the timer's jobs, so network calls and view changes
     * for them happen here.
     */
    class MsgCallBack implements Handler.Callback {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {

                case MSG_HIDE_VIDEO_TITLE:
                    titleLayout.setVisibility(View.GONE);
                    break;

                case MSG_SEND_TASK:
                    m_TaskFlag = !m_TaskFlag;
                    break;

                // Keeps the mode that just succeeded as the fallback for a later failure.
                case MSG_PLAYTYPE_SUCCESS:
                    selectModeBck = selectMode;
                    if (TonyPi_Control_Activity.this.toast == 0) {
                        Toast_xiaomi.setToast(getBaseContext(), R.string.play_success);
                    } else if(TonyPi_Control_Activity.this.toast == 1) {
                        Toast_xiaomi.setToast(getBaseContext(), R.string.email_set_ok);
                    }
                    break;

                // Rolls selectMode back to the last mode that succeeded.
                case MSG_PLAYTYPE_FAIL:
                    selectMode = selectModeBck;
                    Toast_xiaomi.setToast(getBaseContext(), R.string.play_fail);
                    break;

                case MSG_HALF_SECOND:
                    Heartbeat++;

                    // Sent on the 7th MSG_HALF_SECOND, about every 2.1 seconds at 300 ms each.
                    if (Heartbeat > 6)
                    {
                        int[] paras = new int[0];
                        postRpc("Heartbeat", 1, paras, null, null);
                        Heartbeat = 0;
                    }
                    // The dialog opens on the fifth MSG_HALF_SECOND after the touch-down, about
                    // 1.5 seconds. Clearing startCntFlag makes onTouch turn the following release
                    // into a cancel.
                    if(startCntFlag)
                    {
                        timerCntButton++;
                        if(timerCntButton>4)
                        {
                            timerCntButton = 0;
                            startCntFlag = false;

                            // Slot n maps to actionsList entry n - 1, and the dialog starts with
                            // that slot's current name and action.
                            if(indexCustom != 0)
                            {
                                Log.d("niubility", "indexCustom : = " + indexCustom);
                                InputActionDialog.createDialog(
                                        getBaseContext(),
                                        getFragmentManager(),
                                        indexCustom,
                                        actionsList.get(indexCustom - 1).getName(),
                                        actionsList.get(indexCustom - 1).getAction(),
                                        new InputActionDialog.OnInputActionDialogClickListenner() {
                                            @Override
                                            public void onInputActionDialogClick(boolean isSuccess) {
                                                if (isSuccess) {
                                                    // After a save, the labels are reloaded from
                                                    // config.dat into the dialog's buttons.
                                                    readCustom(customViewList);
                                                    Toast.makeText(getBaseContext(), R.string.save_success, Toast.LENGTH_SHORT).show();
                                                }
                                                else {
                                                    Toast.makeText(getBaseContext(), R.string.save_fail, Toast.LENGTH_SHORT).show();
                                                }
                                            }
                                        });
                            }
                        }
                    }
                    else{
                        timerCntButton = 0;
                    }
                    break;

                case MSG_DISTANCE_UPDATA:
                    // Holding forward from idle sends one stop, then {"1","0"} on every tick.
                    // Switching to direction 1 sends one stop, then {"4","0"} on every tick.
                    if (one&&lastHandShakeType!=HandShakeMsgType)
                    {
                        String[] paras0={"0","1"};
                        postRpc("RunAction", 2, null, paras0, null);
                    }

                    // After a release, control is false, so the resends stop. The stop itself was
                    // already sent by sendOrientionCmd.
                    if (control)
                    {
                        switch (HandShakeMsgType)
                        {
                            case 0:
                                Log.d("niubility","HandShakeMsgType  : = "+HandShakeMsgType);
                                String[] paras1={"1","0"};
                               postRpc("RunAction", 2, null, paras1, null);
                                break;
                            case 1:
                                Log.d("niubility","HandShakeMsgType  : = "+HandShakeMsgType);
                                String[] paras2={"4","0"};
                                postRpc("RunAction", 2, null, paras2, null);
                                break;
                            case 2:
                                Log.d("niubility","HandShakeMsgType  : = "+HandShakeMsgType);
                                String[] paras3={"2","0"};

                                postRpc("RunAction", 2, null, paras3, null);
                                break;
                            case 3:
                                Log.d("niubility","HandShakeMsgType  : = "+HandShakeMsgType);
                                String[] paras4={"3","0"} ;

                                postRpc("RunAction", 2, null, paras4, null);
                                break;
                        }

                    }
                    // Recorded on every tick so a direction change is noticed only on the first
                    // tick after it.
                    lastHandShakeType = HandShakeMsgType;
                    break;


            }
            // Returns true for every message, including codes it does not handle.
            return true;
        }
    };

}
