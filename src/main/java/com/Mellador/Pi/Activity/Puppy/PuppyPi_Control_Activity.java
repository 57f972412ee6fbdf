/*
 * Remote-control screen that shows the camera stream of the device whose IP arrives in the
 * launching intent, and sends that device JSON publish messages over a WebSocket on port 9090.
 * Joystick callbacks only store a direction and level; a 50 ms Timer posts messages to a
 * main-thread Handler, which turns that stored state into velocity commands, repeats held servo
 * buttons, steps servos for off-center arm sliders and auto-hides the title bar. Two seek bars
 * send pose commands carrying pitch and height, and the servo controls send pulse commands kept
 * within fixed bounds. onResume opens the video and the socket, onPause closes the socket and
 * pauses the timer's work, and onDestroy tears down the web views and cancels the timer.
 */
package com.Mellador.Pi.Activity.Puppy;

import android.app.Activity;
import android.app.Service;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.Mellador.Pi.GuidanceAtivity;
import com.Mellador.Pi.MainActivity;
import com.Mellador.Pi.R;
import com.Mellador.Pi.component.ClockView;
import com.Mellador.Pi.component.HandShakeL;
import com.Mellador.Pi.component.VerticalSeekBar;
import com.Mellador.Pi.connect.JWebSocketClient;
import com.Mellador.Pi.utils.DensityUtil;
import com.Mellador.Pi.utils.DisplayUtils;
import com.Mellador.Pi.utils.JSONutils;
import com.Mellador.Pi.utils.Toast_xiaomi;
import com.Mellador.Pi.view.HorizontalController;
import com.Mellador.Pi.widget.ContactDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.net.URI;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * Implements the joystick direction callback, a generic touch listener, click handling and the
 * vertical seek bar callbacks, so all of these reach this one instance on the UI thread and share
 * its fields.
 */
public class PuppyPi_Control_Activity extends Activity implements HandShakeL.DirectionListener, View.OnTouchListener, View.OnClickListener, VerticalSeekBar.SlideChangeListener {


    /**
     * Screen size in pixels, read from the default display in onCreate; the fields are static, so
     * they hold the values of the most recently created instance.
     */
    public static int screenWidth;
    public static int screenHight;

    /**
     * Pulse bounds for the three arm servos; servosPlus and servosMinus use the SERVO1 pair for
     * index 0 and the SERVO2 pair for both index 1 and index 2.
     */
    private static final int SERVO1_MAX = 1500;
    private static final int SERVO1_MIN = 500;
    private static final int SERVO2_MAX = 2500;
    private static final int SERVO2_MIN = 500;
    private static final int SERVO3_MAX = 2500;
    private static final int SERVO3_MIN = 500;


    /**
     * Message codes handled by MsgCallBack; the timer task in SetTimerTaskShowHide posts most of
     * them on its 50 ms ticks.
     */
    public static final int MSG_HIDE_VIDEO_TITLE = 1;
    public static final int MSG_HIDE_HANDSHAKE = 2;
    public static final int MSG_SEND_TASK = 3;
    public static final int MSG_HIDE_ATTITUDE = 4;
    public static final int MSG_HALF_SECOND = 5;
    public static final int MSG_DISTANCE_UPDATA = 6;
    public static final int MSG_PLAYTYPE_SUCCESS = 7;
    public static final int MSG_PLAYTYPE_FAIL = 8;
    public static final int MSG_CONTROL_MOVE = 9;
    public static final int MSG_HORIZONTAL_SLIDER_CHANGE = 10;
    public static final int MSG_SERVO_PLUS = 11;
    public static final int MSG_SERVO_MINUS = 12;


    private String url;
    private WebView mVideoView;
    private SeekBar seekbar;
    private Vibrator mVibrator;
    private String _deviceIp = "";
    private Handler mHandler;
    private WebView mFullScreenVideoView;
    /**
     * Tick counter of the timer task, which posts MSG_HALF_SECOND each time it reaches 10; a press
     * on any servo button resets it to 0.
     */
    private int timerCnt = 0;
    private boolean m_TaskFlag;
    private LinearLayout videoLayout;
    private int selectMode = 0;
    private int selectModeBck = 0;
    private Button normalBtn;
    private Button seniorBtn;
    private RelativeLayout titleLayout;
    private ImageButton showArmBtn;
    /**
     * Ticks the title bar has stayed visible; a touch on the video resets it, and once it passes
     * 200 the timer posts the hide message.
     */
    private int cntTitle = 0;
    /**
     * Advanced by MSG_HALF_SECOND and wrapped to 0 once it exceeds 6, so it cycles through seven
     * values, one step per ten ticks.
     */
    private int Heartbeat = 0;
    Timer timerShow = new Timer();
    private RelativeLayout fullScreenLayout;
    /**
     * Set in onPause and cleared in onResume; while true the timer task returns at once and posts
     * nothing.
     */
    private boolean stopFlag = false;
    /**
     * View that owns direction input; -1 until the first joystick callback claims it for the
     * hand_shake view.
     */
    private int touchViewId = -1;
    private TextView tv_size;
    private TextView tv_size1;
    /**
     * Value of the horizontal seek bar, (progress - 300) / 10, which is converted to radians and
     * sent as pitch in every pose command.
     */
    private double PuppyPi_control_speed = 0;
    boolean one = false;
    int unusedCount = 5;

    private LinearLayout heightLayout;
    private ClockView clockView;
    private boolean control = false;
    private VerticalSeekBar verticalSeekBar;
    /**
     * Progress of the vertical bar when a drag starts; onProgress sends nothing while the progress
     * still equals it.
     */
    private int sata_high;
    /**
     * Last vertical-bar progress that onProgress sent, so repeated callbacks with the same value
     * send nothing.
     */
    private int current;
    /**
     * Height sent in pose commands, the negative of the shown value; -10 matches the bar's initial
     * progress of 50, since 50 / 10 + 5 = 10.
     */
    private double high = -10;
    /**
     * Timestamps that let onProgress send at most one height command per 45 ms of dragging.
     */
    long durationMs_hight;
    long timeDown_hight;
    long timeMove_hight;
    private int direction_of = 0;
    private LinearLayout pitchLayout;
    /**
     * Current WebSocket connection; onResume replaces it and onPause sets it to null, so every
     * send checks for null and an open socket and drops the message otherwise.
     */
    JWebSocketClient client;
    private boolean attitude = false;
    long directionTime = 0;
    int prevDirection = 0;
    private LinearLayout controlArmLayout;
    /**
     * Last joystick direction in degrees, or -1 or -2 on release; while it is not -1 the timer
     * posts MSG_CONTROL_MOVE each tick, which sends this direction again as a velocity command.
     */
    private int curGetOriention = -1;

    private int prevLevel = 0;
    /**
     * Joystick level as used for commands: 0 or 8 in normal mode, the raw level in senior mode.
     */
    private int curLevel = 0;
    private boolean noSendFlag = false;
    /**
     * True in normal mode, which hides the pitch, height, clock and arm controls and quantizes the
     * joystick level; the normal and senior buttons switch it.
     */
    private boolean normalMode = true;

    private HorizontalController[] hControllers = new HorizontalController[3];
    private TextView[] textViews = new TextView[3];
    /**
     * State of each horizontal arm slider as its listener reports it: 0 left, 1 middle, 2 right.
     * All start at 1, and any slider at 0 or 2 makes each timer tick step its servo.
     */
    private int[] hControlOriention = new int[3];
    /**
     * Current pulse of each of the three arm servos, mirrored in textViews; resetAllServo restores
     * these start values.
     */
    private int[] sliderValues = {1500, SERVO2_MIN, SERVO3_MIN};

    private ImageButton servosPlusButton[] = new ImageButton[3];
    private ImageButton servosMinusButton[] = new ImageButton[3];


    public static double AHEAD_MAX = 20;
    public static double ANGLE_MAX = 30;
    public static double AHEAD_MIN = -20;
    public static double ANGLE_MIN = -30;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_puppypi_control);
        Log.e("VideoActivity", "onCreate");

        // The Handler is built on the main thread, so messages the timer thread posts are handled
        // by MsgCallBack on the UI thread.
        mHandler = new Handler(new MsgCallBack());
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        screenWidth = dm.widthPixels;
        screenHight = dm.heightPixels;
        Log.e("niubility", "屏幕高：" + screenHight);

        mVibrator = (Vibrator) this.getSystemService(Service.VIBRATOR_SERVICE);


        titleLayout = findViewById(R.id.titleView);
        pitchLayout = findViewById(R.id.pitch_layout);


        mVideoView = findViewById(R.id.video);
        // Initial zoom in percent for the embedded stream. Two candidate scales are computed from
        // screen sizes stored by other activities: one from the height less 60 dp, divided by 480,
        // and one from the width less 10 px. The smaller is used, so the frame fits in both
        // directions.
        double xx = (GuidanceAtivity.screenHigh - DensityUtil.dip2px(getBaseContext(), 60)) * 0.8 * 100 / 480;
        double yy = (GuidanceAtivity.screenWidth - 10) * 4 * 100.0 / 3968;
        double minxxyy = Math.min(xx, yy);
        mVideoView.setInitialScale((int) minxxyy);

        videoLayout = findViewById(R.id.video_layout);
        fullScreenLayout = findViewById(R.id.fullscreen_layout);
        mFullScreenVideoView = findViewById(R.id.fullscreen_video);
        // The full-screen view takes the larger of its two scales, so the frame fills the screen
        // and may be cropped along one side.
        xx = MainActivity.screenHigh * 100.0 / 480;
        yy = MainActivity.screenWidth * 100.0 / 640;
        minxxyy = Math.max(xx, yy);
        mFullScreenVideoView.setInitialScale((int) minxxyy);
        WebSettings webSettings = mFullScreenVideoView.getSettings();
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);

        // Consumes only drag events, so the full-screen stream cannot be scrolled while taps and
        // other events still reach the WebView.
        mFullScreenVideoView.setOnTouchListener((v, e) -> e.getAction() == MotionEvent.ACTION_MOVE);

        HandShakeL handShakeL = (HandShakeL) findViewById(R.id.hand_shake);
        handShakeL.setDirectionListener(this);

        // Device address from the launching intent; it forms the stream URL and WebSocket URI in
        // onResume and the snapshot URL in getBitmap.
        _deviceIp = getIntent().getStringExtra("deviceip");
        verticalSeekBar = findViewById(R.id.verticalSeekBar);
        verticalSeekBar.setSelectColor(Color.parseColor("#FFF99000"));
        verticalSeekBar.setThumbSize(25, 25);
        verticalSeekBar.setmInnerProgressWidth(10);
        verticalSeekBar.setOnSlideChangeListener(this);
        // Range 0..100, starting at 50. Through onProgress and onStop this maps to a height of
        // -(progress / 10 + 5), which runs from -5 to -15 and starts at -10.
        verticalSeekBar.setMaxProgress(100);
        verticalSeekBar.setProgress(50);
        tv_size = findViewById(R.id.tv_size);
        heightLayout = findViewById(R.id.height_layout);
        controlArmLayout = findViewById(R.id.control_arm_layout);
        clockView = findViewById(R.id.clock_view);
        normalBtn = findViewById(R.id.normal_button);
        seniorBtn = findViewById(R.id.senior_button);
        // For languageType 2 the two mode button labels are shrunk to text size 9.
        if (MainActivity.languageType == 2) {
            normalBtn.setTextSize(9);
            seniorBtn.setTextSize(9);
        }

        textViews[0] = findViewById(R.id.slider1_value);
        textViews[1] = findViewById(R.id.slider2_value);
        textViews[2] = findViewById(R.id.slider3_value);

        // Shows the starting pulse of each servo before any command is sent.
        for (int index = 0; index < textViews.length; index++) {
            textViews[index].setText(String.valueOf(sliderValues[index]));
        }

        hControllers[0] = findViewById(R.id.horizontal_controller1);
        hControllers[1] = findViewById(R.id.horizontal_controller2);
        hControllers[2] = findViewById(R.id.horizontal_controller3);

        for (int i = 0; i < hControlOriention.length; i++) {
            hControlOriention[i] = 1;
        }

        // Each slider's tag string holds its index 0..2. The listener only records the new state;
        // the timer then applies it by stepping that servo on every tick.
        for (int i = 0; i < hControllers.length; i++) {
            hControllers[i].setHorizontalChangeListener(new HorizontalController.HorizontalChangeListener() {
                @Override
                public void onHorizontalChange(View view, int oriention) {
                    int tag = Integer.parseInt((String) view.getTag());
                    switch (oriention) {
                        case 0:
                            Log.d("puppy1", "left");
                            hControlOriention[tag] = 0;
                            break;
                        case 1:
                            Log.d("puppy1", "mid");
                            hControlOriention[tag] = 1;
                            break;
                        case 2:
                            Log.d("puppy1", "right");
                            hControlOriention[tag] = 2;
                            break;
                    }
                }
            });
        }

        servosPlusButton[0] = (ImageButton) findViewById(R.id.right_1);
        servosPlusButton[1] = (ImageButton) findViewById(R.id.right_2);
        servosPlusButton[2] = (ImageButton) findViewById(R.id.right_3);

        // A tap steps the servo once, on release. For a held button, the timer counts ticks while
        // plusPress is set and then repeats steps for plusId through isPlusLongClick.
        for (int i = 0; i < servosPlusButton.length; i++) {
            servosPlusButton[i].setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    // The tag is the servo index 0..2; it selects both the slider value and, in
                    // sendControlArmCmd, the servo id.
                    int id = Integer.parseInt((String) view.getTag());

                    switch (motionEvent.getAction()) {
                        case MotionEvent.ACTION_DOWN: {
                            isPlusLongClick = false;
                            // Resetting timerCnt here also delays the next MSG_HALF_SECOND.
                            timerCnt = 0;
                            plusId = id;
                            plusPress = true;
                        }
                        break;
                        case MotionEvent.ACTION_UP: {
                            isPlusLongClick = false;
                            // plusPress stays true until this point, so a release steps once more
                            // even after a long press has been repeating.
                            if (plusPress)
                                servosPlus(id);
                            plusPress = false;

                        }
                        break;
                        // Cancel clears the press without a step, so dragging off the button takes
                        // no step.
                        case MotionEvent.ACTION_CANCEL: {
                            isPlusLongClick = false;
                            plusPress = false;
                        }
                        break;
                    }
                    // Returning false leaves the event to the button's own handling as well.
                    return false;
                }
            });
        }

        servosMinusButton[0] = (ImageButton) findViewById(R.id.left_1);
        servosMinusButton[1] = (ImageButton) findViewById(R.id.left_2);
        servosMinusButton[2] = (ImageButton) findViewById(R.id.left_3);

        // Mirror of the plus buttons, using minusPress, minusId and isMinusLongClick.
        for (int i = 0; i < servosMinusButton.length; i++) {
            servosMinusButton[i].setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    int id = Integer.parseInt((String) view.getTag());
                    switch (motionEvent.getAction()) {
                        case MotionEvent.ACTION_DOWN: {

                            isMinusLongClick = false;
                            timerCnt = 0;
                            minusPress = true;
                            minusId = id;
                        }
                        break;
                        case MotionEvent.ACTION_UP: {

                            isMinusLongClick = false;
                            if (minusPress)
                                servosMinus(id);
                            minusPress = false;
                        }
                        break;
                        case MotionEvent.ACTION_CANCEL: {
                            isMinusLongClick = false;
                            minusPress = false;
                        }
                        break;
                    }
                    return false;

                }
            });
        }

        showArmBtn = findViewById(R.id.show_arm);


        seekbar = (SeekBar) findViewById(R.id.seekbar);
        tv_size1 = findViewById(R.id.tv_size1);
        tv_size1.setText(String.valueOf(0));

        // Progress 300 is the zero point: speed = (progress - 300) / 10, so 300 gives 0.0 and 450
        // gives 15.0.
        seekbar.setProgress(300);
        seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {//动态改变seekbar

            @Override
            //拖动中
            public void onProgressChanged(SeekBar seekBar, int pro, boolean fromUser) {
                // Each change sends a full pose: roll and yaw are 0, pitch comes from this bar and
                // height from the vertical bar's last value. For example, 15.0 / 57.3 = 0.2618,
                // which is sent as 0.26.
                PuppyPi_control_speed = ((seekbar.getProgress() - 300) / 10.0);
                tv_size1.setText(String.valueOf(PuppyPi_control_speed));
                Log.d("puppy2", "PuppyPi_control_speed:" + PuppyPi_control_speed);

                double radians_yaw = getDoubleRadians(PuppyPi_control_speed);
                Log.d("puppy2", "PuppyPi_control_speed real:" + keep2DoubleValue(radians_yaw));
                controlAttitudeCmd(0.0, keep2DoubleValue(radians_yaw), 0.0, high);
            }

            @Override
            //开始拖拽
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            //停止拖拽
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Sends the final value once more when the drag ends.
                PuppyPi_control_speed = ((seekbar.getProgress() - 300) / 10.0);
                tv_size1.setText(String.valueOf(PuppyPi_control_speed));
                Log.d("puppy2", "PuppyPi_control_speed:" + PuppyPi_control_speed);

                double radians_yaw = getDoubleRadians(PuppyPi_control_speed);
                Log.d("puppy2", "PuppyPi_control_speed real:" + keep2DoubleValue(radians_yaw));
                controlAttitudeCmd(0.0, keep2DoubleValue(radians_yaw), 0.0, high);
            }
        });
        // Starts title auto-hide and the 50 ms control timer while stopFlag is false; the timer
        // runs until onDestroy cancels it.
        setVideoViewTouch();
        SetTimerTaskShowHide();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }


    @Override
    public void onStart(VerticalSeekBar VerticalSeekBar, int progress) {
        // Opens the 45 ms throttle window and records the progress the drag started from.
        timeDown_hight = System.currentTimeMillis();
        sata_high = progress;
    }

    @Override
    public void onProgress(VerticalSeekBar VerticalSeekBar, int progress) {
        Log.e("puppy2", "progress:" + progress);
        timeMove_hight = System.currentTimeMillis();
        durationMs_hight = timeMove_hight - timeDown_hight;
        // Sends only when more than 45 ms have passed since the last send and the progress differs
        // from both the drag's start and the last sent value. For example, progress 70 sends
        // height -(7 + 5) = -12.
        if (durationMs_hight > 45 && progress != sata_high && progress != current) {
            tv_size.setText(String.valueOf((progress) / 10.0 + 5));
            high = -(progress / 10.0 + 5);
            current = progress;
            Log.e("puppy2", "current:" + high);
            // Restarting the window after each send limits drag updates to about one per 45 ms.
            timeDown_hight = System.currentTimeMillis();
            durationMs_hight = 0;
            // Pitch is recomputed from the horizontal bar, so the pose keeps its current tilt
            // while the height changes.
            controlAttitudeCmd(0.0, keep2DoubleValue(getDoubleRadians(PuppyPi_control_speed)), 0.0, high);
        }
    }

    @Override
    public void onStop(VerticalSeekBar VerticalSeekBar, int progress) {
        // Always sends the final height, covering any change the 45 ms throttle skipped.
        tv_size.setText(String.valueOf((progress) / 10.0 + 5));
        high = -(progress / 10.0 + 5);
        controlAttitudeCmd(0.0, keep2DoubleValue(getDoubleRadians(PuppyPi_control_speed)), 0.0, high);
    }


    /**
     * Short 30 ms buzz used when a servo is already at its limit; skipped when no vibrator service
     * was returned.
     */
    private void playVibrator() {
        if (mVibrator != null) {
            mVibrator.vibrate(30);
        }
    }

    @Override
    public synchronized void onDirection(int orientation, int level) {
        // Direction input is accepted only while no other positive view id owns touchViewId, and
        // the first call claims it for hand_shake. isButtonDown is false here, so the command
        // itself goes out on the next timer tick.
        if (touchViewId != R.id.hand_shake) {
            if (touchViewId > 0) {
                return;
            }
            touchViewId = R.id.hand_shake;
        }
        sendOrientionCmd(orientation, level, false);
    }

    /**
     * Stores the joystick state for the timer. When isButtonDown is true, which happens only on
     * timer ticks, it also sends the velocity command derived from that state.
     */
    private void sendOrientionCmd(int direction, int level, boolean isButtonDown) {

        // Normal mode drives at one fixed level: any level above 0 becomes 8 here, and getYawValue
        // likewise forces 10.
        if (normalMode) {
            if (level > 0) {
                curLevel = 8;
            } else {
                curLevel = 0;
            }
        } else {
            curLevel = level;
        }

        clockView.setCurrentValue(curLevel);

        // Saved before the release check, so a release also reaches the timer. For -2 the timer
        // keeps posting MSG_CONTROL_MOVE and this stop is sent again each tick; -1 ends the
        // posting.
        curGetOriention = direction;

        // Released joystick: sends zero velocity at once, whatever isButtonDown is.
        if (direction == -2 || direction == -1) {
            Log.e("puppy2", "停止");
            prevDirection = 0;
            controlAheadCmd(0.0, 0.0, 0.0);
            return;
        }

        // Snaps directions within 15 degrees of an axis onto that axis, so slightly off-axis
        // pushes drive straight. For example, 350 and 10 become 0, 100 becomes 90, and 120 stays
        // 120. Exact borders such as 15 or 75 are not snapped.
        if (direction > 345 || direction < 15) {
            direction = 0;
        } else if (direction > 75 && direction < 105) {
            direction = 90;
        } else if (direction > 165 && direction < 195) {
            direction = 180;
        } else if (direction > 255 && direction < 285) {
            direction = 270;
        }

        Log.e("puppy2", "修复后的direction:" + String.valueOf(direction));
        Log.e("puppy2", "level:" + curLevel);
        double x = getAheadValue(direction, curLevel);
        Log.e("puppy2", "x:" + String.valueOf(x));
        Log.e("puppy2", "yaw:" + String.valueOf(getYawValue(direction, curLevel)));

        // Only timer ticks send, so movement commands go out at most once per 50 ms tick, however
        // often the joystick reports.
        if (isButtonDown) {
            controlAheadCmd(getAheadValue(direction, curLevel), 0.0, getYawValue(direction, curLevel));
        }

    }

    /**
     * Publishes a pose message to /puppy_control/pose with x_shift fixed at -1 and zero stance and
     * run_time. Callers pass pitch in radians. JSON errors are swallowed, and nothing is sent or
     * queued while the socket is closed.
     */
    private void controlAttitudeCmd(double roll, double pitch, double yaw, double height) {

        try {
            JSONObject heart = new JSONObject();
            heart.put("op", "publish");
            heart.put("topic", "/puppy_control/pose");
            JSONObject msg = new JSONObject();
            msg.put("roll", roll);
            msg.put("pitch", pitch);
            msg.put("yaw", yaw);
            msg.put("height", height);
            msg.put("x_shift", -1);
            msg.put("stance_x", 0);
            msg.put("stance_y", 0);
            msg.put("run_time", 0);
            heart.put("msg", msg);
            System.out.println(heart.toString());
            if (null != client && client.isOpen()) {
                client.send(heart.toString());
            }
        } catch (Exception e) {

        }
    }

    /**
     * Publishes x, y and yaw_rate to the autogait velocity topic; every caller passes y as 0. Like
     * the pose command, it is dropped when the socket is not open.
     */
    private void controlAheadCmd(double x, double y, double z) {
        Log.e("puppy2", "发送控制指令");
        try {
            JSONObject heart = new JSONObject();
            heart.put("op", "publish");
            heart.put("topic", "/puppy_control/velocity/autogait");
            JSONObject msg = new JSONObject();
            msg.put("x", x);
            msg.put("y", y);
            msg.put("yaw_rate", z);
            heart.put("msg", msg);
            System.out.println(heart.toString());
            if (null != client && client.isOpen()) {
                client.send(heart.toString());
            }
        } catch (Exception e) {

        }
    }

    /**
     * Degrees to radians, using 57.3 degrees per radian.
     */
    private double getDoubleRadians(double angle) {
        return angle / 57.3;
    }

    /**
     * Rounds half-up to two decimals through BigDecimal, for example 0.2618 to 0.26 and 11.3137 to
     * 11.31. It is used for the pitch, speed and turn values in pose and velocity commands.
     */
    private double keep2DoubleValue(double value) {
        BigDecimal b = new BigDecimal(value);//保留两位小数
        double f1 = b.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
        return f1;
    }

    private double keep1DoubleValue(double value) {
        BigDecimal b = new BigDecimal(value);
        double f1 = b.setScale(1, BigDecimal.ROUND_HALF_UP).doubleValue();
        return f1;
    }


    /**
     * Forward speed from the joystick. All four quadrant branches reduce to about 2 * level *
     * sin(direction): positive from 0 to 180, negative from 180 to 360, largest at 90 and 270. For
     * example, level 8 at direction 90 gives 16 * sin(90 / 57.3), about 16.0, and direction 45
     * gives 11.31. Directions outside 0..360 give 0.
     */
    private double getAheadValue(int direction, int level) {
        double x;
        level = level * 2;
        if (direction >= 0 && direction <= 90) {
            x = level * Math.sin(getRadians(direction));
        } else if (direction > 90 && direction <= 180) {
            int i = 180 - direction;
            x = level * Math.sin(getRadians(i));
        } else if (direction > 180 && direction <= 270) {
            int i = 270 - direction;
            x = -level * (Math.cos(getRadians(i)));
        } else if (direction > 270 && direction <= 360) {
            int i = 360 - direction;
            x = -level * (Math.sin(getRadians(i)));
        } else {
            x = 0;
        }
        return keep2DoubleValue(x);
    }

    /**
     * Turn rate. All quadrant branches reduce to about -3 * level * cos(direction), divided by
     * 57.3. Normal mode forces level 10, so direction 0 gives -30 / 57.3, rounded to -0.52; 180
     * gives 0.52; 90 and 270 give about 0. Directions outside 0..360 give 0.
     */
    private double getYawValue(int direction, int level) {
        if (normalMode) {
            if (level > 0) {
                level = 10;
            } else {
                level = 0;
            }
        }
        level = level * 3;
        double x;
        if (direction >= 0 && direction <= 90) {
            x = -(level * Math.cos(getRadians(direction)));
        } else if (direction > 90 && direction <= 180) {
            int i = 180 - direction;
            x = level * Math.cos(getRadians(i));
        } else if (direction > 180 && direction <= 270) {
            int i = 270 - direction;
            x = level * (Math.sin(getRadians(i)));
        } else if (direction > 270 && direction <= 360) {
            int i = 360 - direction;
            x = -level * (Math.cos(getRadians(i)));
        } else {
            x = 0;
        }
        return keep2DoubleValue(x / 57.3);
    }

    private double getRadians(int oriention) {
        return (double) oriention / 57.3;
    }


    @Override
    protected void onResume() {
        // The stream URL is the device's port 8080 stream of the raw camera topic. Both web views
        // load it, so switching to full screen needs no reload.
        url = "http://";
        url += _deviceIp;
        url += ":8080/stream?topic=/usb_cam/image_raw";
        mVideoView.loadUrl(url);
        mVideoView.setBackgroundColor(Color.TRANSPARENT);
        mFullScreenVideoView.loadUrl(url);
        mFullScreenVideoView.setBackgroundColor(Color.TRANSPARENT);
        // Lets the timer task resume posting messages.
        stopFlag = false;
        URI uri = URI.create("ws://" + _deviceIp + ":9090");
        // A fresh client is made on each resume, because onPause closed and dropped the previous
        // one; incoming messages are only logged.
        client = new JWebSocketClient(uri) {
            @Override
            public void onMessage(String message) {
                Log.e("JWebSClientService", message);
            }
        };
        // The thread keeps this client so it can tell later whether onPause or another resume has
        // replaced it.
        final JWebSocketClient sendClient = client;
        new Thread("sendThread") {
            @Override
            public void run() {
                try {
                    // Blocks until the connection attempt ends. If the socket is open and still
                    // current, it sends the go_home service call, then resets the arm servos on
                    // the UI thread, because resetAllServo also updates text views.
                    sendClient.connectBlocking();
                    if (sendClient.isOpen() && sendClient == client) {
                        sendClient.send(JSONutils.send("call_service", "puppy_control/go_home"));
                        runOnUiThread(() -> resetAllServo());
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
        super.onResume();
    }

    @Override
    protected void onPause() {
        // Closes the socket and pauses the timer's work; the timer thread keeps ticking but
        // returns at once until onResume.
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
        // 设置为 null，可释放内存
        mVideoView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
        // Loading empty content first ends the stream before the view's cache is cleared and the
        // view destroyed.
        mVideoView.clearCache(true);
        mVideoView.destroy();
        mVideoView = null;

        mFullScreenVideoView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
        mFullScreenVideoView.clearCache(true);
        mFullScreenVideoView.destroy();
        mFullScreenVideoView = null;

        // Cancelling the timer and dropping pending messages keeps queued ticks from reaching
        // views after destruction.
        timerShow.cancel();
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * Any touch on the video area shows the title bar and restarts its auto-hide count, and a
     * touch on the stream view also slides the arm panel out. Both listeners consume the event, so
     * the stream view does not scroll.
     */
    public void setVideoViewTouch() {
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
                titleLayout.setVisibility(View.VISIBLE);
                cntTitle = 0;
                if (controlArmLayout.getVisibility() == View.VISIBLE) {
                    Animation animation = AnimationUtils.loadAnimation(getBaseContext(), R.anim.dialog_out);
                    controlArmLayout.setVisibility(View.GONE);
                    controlArmLayout.setAnimation(animation);
                }
                return true;
            }
        });
    }

    //截图
    private void getBitmap() {

        // Fetching and saving run on a worker thread, which shows the confirmation once the
        // photo is written.
        new Thread() {
            @Override
            public void run() {
                try {
                    String strimg = "";
                    String url = "http://";


                    url += _deviceIp;
                    // The snapshot comes from the device's port 8080 snapshot endpoint for the
                    // same camera topic as the stream.
                    strimg = url + ":8080/snapshot?topic=/usb_cam/image_raw";
                    URL urlimg = new URL(strimg);
                    InputStream in = urlimg.openStream();
                    Log.d("niubility", "inputstream  : = " + (in == null));
                    if (in != null) {
                        Bitmap bmp = BitmapFactory.decodeStream(in);
                        in.close();
                        // Data that cannot be decoded ends the thread silently, as does any
                        // exception below, so a failed snapshot shows no message.
                        if (bmp == null) return;
                        SimpleDateFormat dateFormat = new SimpleDateFormat("HH-mm-ss");
                        String date = dateFormat.format(new Date(System.currentTimeMillis())); // 这是时间格式。
                        // next photo number: one above the highest existing number
                        int j = DisplayUtils.nextPhotoNumber(new File(MainActivity.photofile_path));
                        FileOutputStream photofile;
                        // Numbers below 10 get a leading zero. For example, j = 7 at 13:05:09
                        // gives "IMG _07  13-05-09.jpg", with the spaces as written.
                        if (j < 10) {
                            photofile = new FileOutputStream(MainActivity.photofile_path + "/" + "IMG" + " " + "_" + "0" + j + "  " + date + ".jpg");
                        } else {
                            photofile = new FileOutputStream(MainActivity.photofile_path + "/" + "IMG" + " " + "_" + j + "  " + date + ".jpg");
                        }
                        if (photofile != null) {
                            // Saved as JPEG at quality 100.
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
                            // Toasts must be shown on the UI thread, so the message is posted back
                            // to it.
                            runOnUiThread(() -> Toast.makeText(getBaseContext(), getString(R.string.video_take_photo_text) + MainActivity.photofile_path, Toast.LENGTH_LONG).show());
                        }

                    }
                } catch (Exception e) {

                }

            }
        }.start();
    }

    /**
     * 断开Socket链接并进行资源释放操作
     */
    private void disconnectAllSocket() {
        // Closes the current client; the finally block clears the field even if close throws, so
        // later sends find null and skip.
        try {
            if (client != null) {
                client.close();
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            client = null;
        }
    }

    @Override
    public void onBackPressed() {
        // Sends zero velocity before leaving, so the last command sent is a stop.
        controlAheadCmd(0.0, 0.0, 0.0);
        finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.video_take_photo:
                getBitmap();
                // The confirmation is shown by the background thread once the photo is written.
                break;
            case R.id.contact_button:
                ContactDialog.createDialog(getFragmentManager());
                break;
            case R.id.left_button:
                // Same as the back key: a stop command, then finish.
                controlAheadCmd(0.0, 0.0, 0.0);
                finish();
                break;
            // Full screen only swaps which layouts are visible, since both web views already play
            // the stream.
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
            case R.id.normal_button:
                // Switching to normal hides the senior controls and slides the arm panel out if it
                // is open; a click on the mode already active only shows a tip.
                if (!normalMode) {
                    normalBtn.setBackground(getDrawable(R.drawable.tag_1));
                    normalBtn.setTextColor(Color.parseColor("#F99000"));
                    seniorBtn.setBackground(getDrawable(R.drawable.tag_2));
                    seniorBtn.setTextColor(Color.WHITE);
                    normalMode = true;
                    showArmBtn.setVisibility(View.GONE);
                    pitchLayout.setVisibility(View.INVISIBLE);
                    clockView.setVisibility(View.GONE);
                    heightLayout.setVisibility(View.INVISIBLE);
                    if (controlArmLayout.getVisibility() == View.VISIBLE) {
                        Animation animation = AnimationUtils.loadAnimation(getBaseContext(), R.anim.dialog_out);
                        controlArmLayout.setVisibility(View.GONE);
                        controlArmLayout.setAnimation(animation);
                    }
                } else {
                    Toast.makeText(getBaseContext(), getString(R.string.puppipy_nomal_mode_tip), Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.senior_button:
                // Switching to senior shows the arm button, pitch and height bars and the level
                // clock.
                if (normalMode) {
                    normalBtn.setBackground(getDrawable(R.drawable.tag_2));
                    normalBtn.setTextColor(Color.WHITE);
                    seniorBtn.setBackground(getDrawable(R.drawable.tag_1));
                    seniorBtn.setTextColor(Color.parseColor("#F99000"));
                    normalMode = false;
                    showArmBtn.setVisibility(View.VISIBLE);
                    pitchLayout.setVisibility(View.VISIBLE);
                    clockView.setVisibility(View.VISIBLE);
                    heightLayout.setVisibility(View.VISIBLE);
                } else {
                    Toast.makeText(getBaseContext(), getString(R.string.puppipy_senior_mode_tip), Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.show_arm:
                // Toggles the arm panel, with a slide-out or slide-in animation.
                if (controlArmLayout.getVisibility() == View.VISIBLE) {
                    Animation animation = AnimationUtils.loadAnimation(getBaseContext(), R.anim.dialog_out);
                    controlArmLayout.setVisibility(View.GONE);
                    controlArmLayout.setAnimation(animation);
                } else {
                    Animation animation = AnimationUtils.loadAnimation(getBaseContext(), R.anim.dialog_in);
                    controlArmLayout.setVisibility(View.VISIBLE);
                    controlArmLayout.setAnimation(animation);
                }
                break;
            case R.id.reset_btn:
                resetAllServo();
                break;
        }
    }

    /**
     * Steps servo i down: index 0 by 20 toward SERVO1_MIN, the others by 10 toward SERVO2_MIN,
     * sending each new pulse with time 0. At or below the minimum it clamps, vibrates and sends
     * nothing. For example, index 0 at 520 sends 500, and the next press only vibrates.
     */
    private void servosMinus(int i) {
        int step = 0;
        if (i == 0) {
            step = 20;
            if (sliderValues[i] > SERVO1_MIN) {
                sliderValues[i] -= step;
                sendControlArmCmd(i, sliderValues[i], 0);
            } else {
                sliderValues[i] = SERVO1_MIN;
                playVibrator();
            }
        } else {
            step = 10;
            if (sliderValues[i] > SERVO2_MIN) {
                sliderValues[i] -= step;
                sendControlArmCmd(i, sliderValues[i], 0);

            } else {
                sliderValues[i] = SERVO2_MIN;
                playVibrator();
            }
        }
        textViews[i].setText(String.valueOf(sliderValues[i]));
    }

    /**
     * Steps servo i up: index 0 by 20 to SERVO1_MAX, the others by 10 to SERVO2_MAX. Index 0
     * starts at 1500, its maximum, so its first plus press only vibrates.
     */
    private void servosPlus(int i) {
        int step = 0;
        int max = 0;
        if (i == 0) {
            step = 20;
            max = SERVO1_MAX;
            if (sliderValues[i] < max) {
                sliderValues[i] += step;
                sendControlArmCmd(i, sliderValues[i], 0);
            } else {
                sliderValues[i] = max;
                playVibrator();
            }
        } else {
            step = 10;
            max = SERVO2_MAX;
            if (sliderValues[i] < max) {
                sliderValues[i] += step;
                sendControlArmCmd(i, sliderValues[i], 0);
            } else {
                sliderValues[i] = max;
                playVibrator();
            }
        }

        // The text is refreshed even at a limit, showing the clamped value.
        textViews[i].setText(String.valueOf(sliderValues[i]));
    }

    /**
     * Maps index 0 to servo id 9, index 1 to 10 and anything else to 11, and publishes the pulse
     * and time to /puppy_control/setServo. Steps pass time 0; resetAllServo passes 500.
     */
    private void sendControlArmCmd(int i, int value, int time) {
        int id = 0;
        if (i == 0) {
            id = 9;
        } else if (i == 1) {
            id = 10;
        } else {
            id = 11;
        }

        try {
            JSONObject heart = new JSONObject();
            heart.put("op", "publish");
            heart.put("topic", "/puppy_control/setServo");
            JSONObject msg = new JSONObject();
            msg.put("id", id);
            msg.put("pulse", value);
            msg.put("time", time);
            heart.put("msg", msg);
            Log.i("puppy3", heart.toString());
            if (null != client && client.isOpen()) {
                client.send(heart.toString());
            }
        } catch (Exception e) {

        }
    }

    /**
     * Called on every 50 ms tick while any slider is off center, giving one step per tick per
     * slider. For example, slider 0 held left raises servo 0 by 20 per tick, 400 per second, until
     * 1500. Sliders 0 and 1 step down when pushed right and up when pushed left; slider 2 works
     * the other way round.
     */
    private void controlArm() {
        int i = 0;
        for (i = 0; i < hControlOriention.length; i++) {
            if (hControlOriention[i] == 2) {
                if (i == 2) {
                    servosPlus(i);
                } else {
                    servosMinus(i);
                }
            } else if (hControlOriention[i] == 0) {
                if (i == 2) {
                    servosMinus(i);
                } else {
                    servosPlus(i);
                }
            }
        }
    }


    /**
     * Restores the start pulses and sends all three with time 500; runs after each successful
     * connect and on the reset button.
     */
    private void resetAllServo() {
        sliderValues[0] = 1500;
        sliderValues[1] = SERVO2_MIN;
        sliderValues[2] = SERVO3_MIN;

        for (int index = 0; index < sliderValues.length; index++) {
            sendControlArmCmd(index, sliderValues[index], 500);
            textViews[index].setText(String.valueOf(sliderValues[index]));
        }
    }

    /**
     * Long-press state of the plus and minus buttons, shared between the touch listeners on the UI
     * thread and the timer task.
     */
    boolean isPlusLongClick = false;
    boolean isMinusLongClick = false;

    boolean plusPress = false;
    boolean minusPress = false;
    private int plusId = 0;
    private int minusId = 0;
    /**
     * Ticks the current press has lasted, counted by the timer up to the long-press threshold.
     */
    private int plusLongClickCnt = 0;
    private int minusLongClickCnt = 0;


    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // For any view using this listener, stops its ancestors from intercepting the gesture, so
        // a drag stays with the view; returning false lets the view handle the event as usual.
        v.getParent().requestDisallowInterceptTouchEvent(true);
        return false;
    }

    /**
     * Runs every 50 ms from time 0 on the Timer's own thread. The task counts and posts messages;
     * view changes and commands happen in MsgCallBack on the UI thread, in the order they were
     * posted each tick.
     */
    private void SetTimerTaskShowHide() {
        timerShow.schedule(new TimerTask() {
            @Override
            public void run() {
                if (stopFlag) return;
                if (titleLayout.getVisibility() == View.VISIBLE) {
                    cntTitle++;
                    // More than 200 ticks of a visible title bar, about 10 s, posts the hide.
                    if (cntTitle > 200) {
                        Message message = new Message();
                        message.what = MSG_HIDE_VIDEO_TITLE;
                        mHandler.sendMessage(message);
                        cntTitle = 0;
                    }
                } else {
                    cntTitle = 0;
                }

                Message message = new Message();
                message.what = MSG_SEND_TASK;
                mHandler.sendMessage(message);
                timerCnt++;
                // Every tenth tick, about 500 ms, posts MSG_HALF_SECOND.
                if (timerCnt >= 10) {
                    message = new Message();
                    message.what = MSG_HALF_SECOND;
                    mHandler.sendMessage(message);
                    timerCnt = 0;
                }
                message = new Message();
                message.what = MSG_DISTANCE_UPDATA;
                mHandler.sendMessage(message);

                // Keeps sending the joystick command again each tick until a release with -1 stops
                // it.
                if (curGetOriention != -1) {
                    message = new Message();
                    message.what = MSG_CONTROL_MOVE;
                    mHandler.sendMessage(message);
                }

                // Any slider off center posts one step message for this tick.
                boolean isHorizontalChange = false;
                for (int i = 0; i < hControlOriention.length; i++) {
                    if (hControlOriention[i] == 0 || hControlOriention[i] == 2) {
                        isHorizontalChange = true;
                    }
                }
                if (isHorizontalChange) {
                    message = new Message();
                    message.what = MSG_HORIZONTAL_SLIDER_CHANGE;
                    mHandler.sendMessage(message);
                }

                // A button held for more than 7 ticks (8 × 50 ms = 400 ms) becomes a long press.
                // From then on every tick posts one more step until ACTION_UP or ACTION_CANCEL
                // clears the flag.
                if (plusPress && !isPlusLongClick) {
                    plusLongClickCnt++;
                    if (plusLongClickCnt > 7) {
                        isPlusLongClick = true;
                        plusLongClickCnt = 0;
                    }
                } else {
                    plusLongClickCnt = 0;
                }

                if (minusPress && !isMinusLongClick) {
                    minusLongClickCnt++;
                    if (minusLongClickCnt > 7) {
                        isMinusLongClick = true;
                        minusLongClickCnt = 0;
                    }
                } else {
                    minusLongClickCnt = 0;
                }

                // While a long press holds, one step is posted per tick, every 50 ms.
                if (isPlusLongClick) {
                    message = new Message();
                    message.what = MSG_SERVO_PLUS;
                    mHandler.sendMessage(message);
                }

                if (isMinusLongClick) {
                    message = new Message();
                    message.what = MSG_SERVO_MINUS;
                    mHandler.sendMessage(message);
                }
            }
        }, 0, 50);
    }

    /**
     * Runs on the UI thread and carries out what the timer posts; returns true, so every message
     * counts as handled.
     */
    class MsgCallBack implements Handler.Callback {

        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_HIDE_VIDEO_TITLE:
                    titleLayout.setVisibility(View.GONE);
                    break;
                case MSG_SEND_TASK:
                    // Flips on every tick.
                    m_TaskFlag = !m_TaskFlag;
                    break;
                case MSG_HALF_SECOND:
                    Heartbeat++;
                    if (Heartbeat > 6)
                        Heartbeat = 0;
                    break;
                // Long-press repeat: the held button keeps stepping its servo the way its tap does.
                case MSG_SERVO_PLUS: {
                    // A release between the timer's press check and its flag set leaves the flag
                    // on, so a step is taken only while the button is still held.
                    if (!plusPress) {
                        isPlusLongClick = false;
                        break;
                    }
                    servosPlus(plusId);
                }
                break;
                case MSG_SERVO_MINUS: {
                    if (!minusPress) {
                        isMinusLongClick = false;
                        break;
                    }
                    servosMinus(minusId);
                }
                break;
                case MSG_CONTROL_MOVE: {
                    // Sends the stored joystick state again with isButtonDown true; this is what
                    // actually issues velocity commands.
                    sendOrientionCmd(curGetOriention, curLevel, true);
                }
                break;

                case MSG_HORIZONTAL_SLIDER_CHANGE: {
                    // Steps every off-center slider's servo once.
                    controlArm();
                }
                break;

                case MSG_PLAYTYPE_FAIL:
                    // Restores the mode saved by the last success and shows a play-failure toast.
                    selectMode = selectModeBck;
                    Toast_xiaomi.setToast(getBaseContext(), R.string.play_fail);
                    break;
                case MSG_PLAYTYPE_SUCCESS:
                    // Keeps the current mode as the one to restore on a later failure.
                    selectModeBck = selectMode;
                    break;
                default:
                    break;
            }
            return true;
        }
    }
}
