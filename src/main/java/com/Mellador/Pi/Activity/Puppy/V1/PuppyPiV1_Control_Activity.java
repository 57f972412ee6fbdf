/*
 * Drives a robot from a control screen: it shows the robot's camera stream in two WebViews and
 * sends JSON publish messages over a WebSocket for walking velocity, body pose and three arm
 * servos. A Timer thread ticks every 50 ms and posts messages to a UI-thread Handler, whose
 * MsgCallBack turns held joystick, slider and button states into repeated commands. Touch and
 * slider callbacks mostly record state (curGetOriention, curLevel, hControlOriention, the press
 * flags), and the tick turns that state into traffic, so commands keep flowing while a control is
 * held. onResume opens a fresh socket and stream, onPause closes the socket and idles the tick,
 * and onDestroy tears down the views, timer and queued messages.
 */
package com.Mellador.Pi.Activity.Puppy.V1;

import android.app.Activity;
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
import com.Mellador.Pi.utils.RemoteControlView;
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
 * The activity is its own listener for joystick directions, the vertical height slider, clicks and
 * touches; onClick dispatches by view id.
 */
public class PuppyPiV1_Control_Activity extends Activity implements HandShakeL.DirectionListener,
        View.OnTouchListener, View.OnClickListener,VerticalSeekBar.SlideChangeListener {
    /**
     * Message codes handled by MsgCallBack; the timer tick posts DISTANCE_UPDATA too, but the
     * callback has no case for it, so that message does nothing.
     */
    public static final int MSG_HIDE_VIDEO_TITLE = 0x01;// 消失
    public static final int MSG_HIDE_HANDSHAKE = 0x02;
    public static final int MSG_SEND_TASK = 0x03;
    public static final int MSG_HIDE_ATTITUDE = 0x04;
    public static final int MSG_HALF_SECOND = 0x05;
    public static final int MSG_DISTANCE_UPDATA = 0x06;
    public static final int MSG_PLAYTYPE_SUCCESS = 0x07;
    public static final int MSG_PLAYTYPE_FAIL = 0x08;
    public static final int MSG_CONTROL_MOVE = 0x9;
    public static final int MSG_HORIZONTAL_SLIDER_CHANGE = 0x0a;
    public static final int MSG_SERVO_PLUS = 0x0b;
    public static final int MSG_SERVO_MINUS = 0x0c;


    /**
     * Set from the display metrics in onCreate, in pixels.
     */
    public static int screenWidth;
    public static int screenHight;

    private WebView mVideoView, mFullScreenVideoView;
    private ImageButton showArmBtn;
    private Button normalBtn, seniorBtn, attentionBtn;

    /**
     * Value labels for the three arm servos, indexed like sliderValues.
     */
    private TextView[] textViews = new TextView[3];

    private Handler mHandler;
    private HorizontalController[] hControllers = new HorizontalController[3];
    private int[] hControlOriention = new int[3];

    /**
     * Current pulse of each arm servo, index 0..2; the start values equal what resetAllServo
     * restores (SERVO1_MAX, SERVO2_MIN, SERVO3_MIN), and servosPlus and servosMinus keep them
     * inside the limits below.
     */
    private int[] sliderValues = {1500, 500, 500};
    /**
     * Pulse limits per servo; servo 0 moves in steps of 20 and the others in steps of 10, so each
     * range is a whole number of steps (1000 / 20 = 50, 2000 / 10 = 200).
     */
    private final static int SERVO1_MAX = 1500;
    private final static int SERVO1_MIN = 500;
    private final static int SERVO2_MAX = 2500;
    private final static int SERVO2_MIN = 500;
    private final static int SERVO3_MAX = 2500;
    private final static int SERVO3_MIN = 500;

    /**
     * Plus and minus buttons per servo; each button's tag is its servo index as a string.
     */
    private ImageButton[] servosPlusButton = new ImageButton[3];
    private ImageButton[] servosMinusButton = new ImageButton[3];
    /**
     * Press state shared by the button listeners, the timer thread and MsgCallBack: the *Press
     * flags are true while a finger is down, the *LongClick flags turn true once the timer has
     * counted a long enough hold, and plusId and minusId hold the pressed servo index.
     */
    boolean isPlusLongClick = false;
    boolean isMinusLongClick = false;
    boolean plusPress = false;
    boolean minusPress = false;

    private int plusId = 0, minusId = 0;

    /**
     * Ticks the current press has been held; reset whenever no press is waiting to become a long
     * click.
     */
    private int plusLongClickCnt = 0;
    private int minusLongClickCnt = 0;


    public static double AHEAD_MAX = 20;
    public static double AHEAD_MIN = -20;
    public static double ANGLE_MAX = 30;
    public static double ANGLE_MIN = -30;


    private LinearLayout videoLayout, heightLayout, pitchLayout, controlArmLayout;
    private SeekBar seekbar;
    private int HandShakeMsgType;// 遥控消息类型
    private RelativeLayout titleLayout, fullScreenLayout;

    /**
     * timerCnt counts 50 ms ticks toward the half-second message and is also zeroed by every servo
     * button press; cntTitle counts ticks while the title bar is visible.
     */
    private int timerCnt = 0;
    private int selectMode = 0;
    private int selectModeBck = 0;
    private int cntTitle = 0;
    private String url;
    private int Heartbeat = 0;
    Timer timerShow = new Timer();
    private boolean m_TaskFlag;
    private boolean stopFlag = false;
    private VerticalSeekBar verticalSeekBar;
    private Vibrator mVibrator;
    private TextView tv_size, tv_size1;

    long timeDown_hight;
    long timeMove_hight;
    long durationMs_hight;
    private ClockView clockView;
    private int touchViewId = -1;

    /**
     * Pitch in degrees from the horizontal seekbar, (progress - 150) / 10; it is turned into
     * radians only when a pose is sent.
     */
    private double PuppyPi_control_speed = 0;
    boolean one = false;
    int stepCount = 5;
    private boolean control = false;
    /**
     * Body height sent in every pose message, kept negative as -(5 + index / 10) from the vertical
     * slider, so the start index 50 gives -10.
     */
    private double high = -10;
    /**
     * sata_high is the index where the current height drag began; current is the last index that
     * was sent.
     */
    private int sata_high = 0;
    private int current = 0;
    private int direction_of = 0;
    private boolean attitude = false;
    long directionTime = 0;


    int prevDirection = 0;
    /**
     * Last raw joystick direction in degrees, -1 meaning no movement; while it is not -1 every
     * timer tick resends a velocity built from it and curLevel.
     */
    private int curGetOriention = -1;
    private int prevLevel = 0;
    private int curLevel = 0;
    private boolean noSendFlag = false;
    /**
     * true selects the simple mode, where any joystick deflection maps to one fixed speed and the
     * arm, height, pitch and dial controls are hidden.
     */
    private boolean normalMode = true;


    /**
     * Short 30 ms buzz, used when a servo step hits its limit.
     */
    private void playVibrator() {
        if (mVibrator != null) mVibrator.vibrate(30);

    }

    /**
     * Records when and where a height drag starts so onProgress can throttle and skip the start
     * index.
     */
    @Override
    public void onStart(VerticalSeekBar seekBar, int index) {
        timeDown_hight = System.currentTimeMillis();
        sata_high = index;

    }

    /**
     * Sends a pose while the height slider is dragged, at most once per 45 ms and only for an
     * index that differs from both the start index and the last one sent. Example: index 60 shows
     * 11.0 and sends height -11.0 with the current pitch.
     */
    @Override
    public void onProgress(VerticalSeekBar seekBar, int index) {
        Log.e("hiwonder2", "progress:" + index);
        timeMove_hight = System.currentTimeMillis();
        durationMs_hight = timeMove_hight - timeDown_hight;
        if (durationMs_hight > 45
                && index != sata_high && index != current) {
            tv_size.setText(String.valueOf((5 + (double) index / 10)));
            high = -(5 + (double) index / 10);
            current = index;
            Log.e("hiwonder2", "current:" + high);
            timeDown_hight = System.currentTimeMillis();
            durationMs_hight = 0;
            controlAttitudeCmd(0, keep2DoubleValue(getDoubleRadians(PuppyPi_control_speed)), 0, high);
        }
    }

    /**
     * On release the final index is always sent, even if onProgress throttled it away, so the
     * robot ends at the shown height.
     */
    @Override
    public void onStop(VerticalSeekBar seekBar, int index) {
        tv_size.setText(String.valueOf((5 + (double) index / 10)));
        high = -(5 + (double) index / 10);
        controlAttitudeCmd(0, keep2DoubleValue(getDoubleRadians(PuppyPi_control_speed)), 0, high);

    }


    /**
     * Builds the views and listeners and starts the repeating timer last, after every field the
     * tick reads has been set.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_puppypiv1_control);
        Log.e("VideoActivity", "onCreate");
        // The Handler is made on the UI thread, so messages posted from the Timer thread run on
        // the UI thread, where views may be changed.
        mHandler = new Handler(new MsgCallBack());
        DisplayMetrics dm = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(dm);
        screenWidth = dm.widthPixels;
        screenHight = dm.heightPixels;
        Log.e("niubility", "屏幕高：" + screenHight);
        mVibrator = (Vibrator) this.getSystemService(VIBRATOR_SERVICE);
        titleLayout = (RelativeLayout) findViewById(R.id.titleView);
        pitchLayout = (LinearLayout) findViewById(R.id.pitch_layout);
        // init video view
        mVideoView = (WebView) findViewById(R.id.video);
        // MJPEG
        double videoSizeInit = Math.min((GuidanceAtivity.screenHigh - DensityUtil.dip2px(getBaseContext(), 60)) * 0.8 * 100 / 480,
                (GuidanceAtivity.screenWidth - 10) * 4 * 100.0 / 3968);
        // setInitialScale takes a percentage; the smaller of the height-based and width-based
        // results is used for the embedded video.
        mVideoView.setInitialScale((int) videoSizeInit);
        videoLayout = (LinearLayout) findViewById(R.id.video_layout);
        RemoteControlView rcv = (RemoteControlView) findViewById(R.id.rcv_remote);
        // init fullscreen video view
        fullScreenLayout = (RelativeLayout) findViewById(R.id.fullscreen_layout);
        mFullScreenVideoView = (WebView) findViewById(R.id.fullscreen_video);
        // The full-screen video uses the larger ratio; for a 2340 x 1080 screen that is max(1080 *
        // 100 / 480 = 225, 2340 * 100 / 640 = 365.6), cast to 365.
        double videoSize = Math.max((double) (MainActivity.screenHigh) * 100 / 480, (double) (MainActivity.screenWidth) * 100 / 640);
        mFullScreenVideoView.setInitialScale((int) videoSize);
        WebSettings settings = mFullScreenVideoView.getSettings();
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        // Consumes drag moves so the page cannot scroll, while other touch actions still reach the
        // WebView.
        mFullScreenVideoView.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                return (event.getAction() == MotionEvent.ACTION_MOVE);
            }
        });
        // init hand shake
        HandShakeL handShake = (HandShakeL) findViewById(R.id.hand_shake);
        handShake.setDirectionListener(this);
        // Device address from the launching intent; every stream, snapshot and WebSocket URL is
        // built from it.
        _deviceIp = getIntent().getStringExtra("deviceip");

        verticalSeekBar = (VerticalSeekBar) findViewById(R.id.verticalSeekBar);
        verticalSeekBar.setSelectColor(Color.parseColor("#FFF99000"));
        verticalSeekBar.setThumbSize(25, 25);
        verticalSeekBar.setmInnerProgressWidth(10);
        verticalSeekBar.setOnSlideChangeListener(this);
        // Progress 0..80 maps to a shown height of 5.0..13.0 in onProgress, and progress 50 is the
        // default height 10.0.
        verticalSeekBar.setMaxProgress(80);
        verticalSeekBar.setProgress(50);
        tv_size = (TextView) findViewById(R.id.tv_size);
        heightLayout = (LinearLayout) findViewById(R.id.height_layout);
        controlArmLayout = (LinearLayout) findViewById(R.id.control_arm_layout);
        clockView = (ClockView) findViewById(R.id.clock_view);
        normalBtn = (Button) findViewById(R.id.normal_button);
        seniorBtn = (Button) findViewById(R.id.senior_button);
        if (MainActivity.languageType == 2) {
            normalBtn.setTextSize(8);
            seniorBtn.setTextSize(8);
        }
        attentionBtn = (Button) findViewById(R.id.attention_btn);

        textViews[0] = (TextView) findViewById(R.id.slider1_value);
        textViews[1] = (TextView) findViewById(R.id.slider2_value);
        textViews[2] = (TextView) findViewById(R.id.slider3_value);

        // Shows the start pulses before resetAllServo runs after the socket connects.
        for (int i = 0; i < textViews.length; i++) {
            textViews[i].setText(String.valueOf(sliderValues[i]));
        }
        hControllers[0] = (HorizontalController) findViewById(R.id.horizontal_controller1);
        hControllers[1] = (HorizontalController) findViewById(R.id.horizontal_controller2);
        hControllers[2] = (HorizontalController) findViewById(R.id.horizontal_controller3);
        // 0: 左, 1: 中, 2: 右
        for (int i = 0; i < hControlOriention.length; i++) {
            // All three arm sliders start centred (1), so the timer sends no arm steps until one
            // is pushed.
            hControlOriention[i] = 1;
        }
        // Each slider's listener only stores its direction; the timer's
        // MSG_HORIZONTAL_SLIDER_CHANGE turns a held left or right into one servo step per tick.
        for (int id = 0; id < hControllers.length; id++) {
            hControllers[id].setHorizontalChangeListener(new HorizontalController.HorizontalChangeListener() {
                @Override
                public void onHorizontalChange(View view, int oriention) {
                    // The view tag is a string index 0..2 that picks the hControlOriention slot; a
                    // tag that is not a number would throw here.
                    int tag = Integer.parseInt((String) view.getTag());
                    switch (oriention) {
                        case 0:
                            Log.d("hiwonder1", "left");
                            hControlOriention[tag] = 0;
                            break;
                        case 1:
                            Log.d("hiwonder1", "mid");
                            hControlOriention[tag] = 1;
                            break;
                        case 2:
                            Log.d("hiwonder1", "right");
                            hControlOriention[tag] = 2;
                            break;
                    }


                }
            });
        }

        servosPlusButton[0] = (ImageButton) findViewById(R.id.right_1);
        servosPlusButton[1] = (ImageButton) findViewById(R.id.right_2);
        servosPlusButton[2] = (ImageButton) findViewById(R.id.right_3);
        for (int i = 0; i < servosPlusButton.length; i++) {
            // A tap steps once on release; holding lets the timer set isPlusLongClick and repeat
            // steps, and the release still adds one final step. Returning false leaves the
            // button's normal pressed handling in place.
            servosPlusButton[i].setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    int tag = Integer.parseInt((String) v.getTag());
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            isPlusLongClick = false;
                            // ACTION_DOWN also zeroes timerCnt, which restarts the half-second
                            // count.
                            timerCnt = 0;
                            plusId = tag;
                            plusPress = true;
                            break;
                        case MotionEvent.ACTION_UP:
                            isPlusLongClick = false;
                            if (plusPress) {
                                servosPlus(tag);
                            }
                            plusPress = false;
                            break;
                        // Cancel ends the press without a step; a running repeat stops because
                        // MSG_SERVO_PLUS then sees plusPress false.
                        case MotionEvent.ACTION_CANCEL:
                            isPlusLongClick = false;
                            plusPress = false;
                            break;
                    }
                    return false;
                }
            });

        }


        servosMinusButton[0] = (ImageButton) findViewById(R.id.left_1);
        servosMinusButton[1] = (ImageButton) findViewById(R.id.left_2);
        servosMinusButton[2] = (ImageButton) findViewById(R.id.left_3);
        for (int i = 0; i < servosMinusButton.length; i++) {
            // Same tap and long-press handling as the plus buttons, stepping the servo down.
            servosMinusButton[i].setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    int tag = Integer.parseInt((String) v.getTag());
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            isMinusLongClick = false;
                            timerCnt = 0;
                            minusPress = true;
                            minusId = tag;
                            break;
                        case MotionEvent.ACTION_UP:
                            isMinusLongClick = false;
                            if (minusPress) {
                                servosMinus(tag);
                            }
                            minusPress = false;
                            break;
                        case MotionEvent.ACTION_CANCEL:
                            isMinusLongClick = false;
                            minusPress = false;
                            break;
                    }
                    return false;
                }
            });

        }

        showArmBtn = (ImageButton) findViewById(R.id.show_arm);

        seekbar = (SeekBar) findViewById(R.id.seekbar);
        tv_size1 = (TextView)findViewById(R.id.tv_size1);
        tv_size1.setText(String.valueOf(0));
        //初始化seekBar显示的位置
        seekbar.setProgress(150);
        // Progress 150 is pitch 0, and both change and release send a pose. Example: progress 200
        // gives 5.0 degrees, and 5 / 57.3 = 0.0873 is rounded to 0.09 radians.
        seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                PuppyPi_control_speed = (seekBar.getProgress() - 150) / 10.0;
                tv_size1.setText(String.valueOf(PuppyPi_control_speed));
                Log.d("hiwonder2", "PuppyPi_control_speed:" + PuppyPi_control_speed);
                Log.d("hiwonder2", "PuppyPi_control_speed real:" + keep2DoubleValue(getDoubleRadians(PuppyPi_control_speed)));
                controlAttitudeCmd(0, keep2DoubleValue(getDoubleRadians(PuppyPi_control_speed)), 0, high);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                PuppyPi_control_speed = (seekBar.getProgress() - 150) / 10.0;
                tv_size1.setText(String.valueOf(PuppyPi_control_speed));
                Log.d("hiwonder2", "PuppyPi_control_speed:" + PuppyPi_control_speed);
                Log.d("hiwonder2", "PuppyPi_control_speed real:" + keep2DoubleValue(getDoubleRadians(PuppyPi_control_speed)));
                controlAttitudeCmd(0, keep2DoubleValue(getDoubleRadians(PuppyPi_control_speed)), 0, high);

            }
        });

        // Video touch handlers and the repeating timer are set up after all views are bound.
        setVideoViewTouch();
        SetTimerTaskShowHide();

    }

    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

    }


    /**
     * Stores the joystick state, and sends a stop right away when direction is -1 or -2; any other
     * direction is sent only when control is true, which is the timer path, while onDirection
     * passes false so joystick events only update state. In simple mode any level above 0 becomes
     * 8 and 0 stays 0, and the dial shows the result.
     */
    private void sendOrientionCmd(int direction, int level, boolean control) {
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

        curGetOriention = direction;
        // Both values stop the robot, but only -1 also ends the timer's resend; with -2 every tick
        // keeps sending zero velocity.
        if (direction == -2 || direction == -1) {
            Log.e("hiwonder2", "停止");
            prevDirection = 0;
            controlAheadCmd(0, 0, 0);
        } else {
            // Directions within 15 degrees of an axis snap onto it, so a slightly off-axis push
            // gives motion along one axis only: 80 becomes 90, which at level 8 in simple mode
            // gives x = 16.0 and yaw 0.0.
            if (direction > 345 || direction < 15) {
                direction = 0;
            } else if (direction > 75 && direction < 105) {
                direction = 90;
            } else if (direction > 165 && direction < 195) {
                direction = 180;
            } else if (direction > 255 && direction < 285) {
                direction = 270;
            }

            Log.e("hiwonder2", "修复后的direction:" + String.valueOf(direction));
            Log.e("hiwonder2", "level:" + curLevel);
            Log.e("hiwonder2", "x:" + String.valueOf(getAheadValue(direction, curLevel)));
            Log.e("hiwonder2", "yaw:" + String.valueOf(getYawValue(direction, curLevel)));
            // This control is the parameter, not the field of the same name.
            if (control)
                controlAheadCmd(getAheadValue(direction, curLevel), 0, getYawValue(direction, curLevel));


        }
    }

    /**
     * Publishes a body pose on /puppy_control/pose with the angles as passed and the negative
     * height; x_shift, stance and run_time are fixed. The message is dropped without error when
     * the socket is missing or not open, and exceptions are swallowed.
     */
    private void controlAttitudeCmd(double roll, double pitch, double yaw, double height) {
        try {
            JSONObject subscribe = new JSONObject();
            subscribe.put("op", "publish");
            subscribe.put("topic", "/puppy_control/pose");

            JSONObject msg = new JSONObject();
            msg.put("roll", roll);
            msg.put("pitch", pitch);
            msg.put("yaw", yaw);
            msg.put("height", height);
            msg.put("x_shift", -1);
            msg.put("stance_x", 0);
            msg.put("stance_y", 0);
            msg.put("run_time", 0);
            subscribe.put("msg", msg);
            System.out.println(subscribe.toString());
            if (client != null && client.isOpen()) {
                client.send(subscribe.toString());
            }
        } catch (Exception e) {

        }
    }

    /**
     * Publishes x, y and yaw_rate on /puppy_control/velocity/autogait; callers here always pass y
     * = 0. Like controlAttitudeCmd, it drops the message when the socket is not open.
     */
    private void controlAheadCmd(double x, double y, double yaw_rate) {
        Log.e("hiwonder2", "发送控制指令");
        try {
            JSONObject subscribe = new JSONObject();
            subscribe.put("op", "publish");
            subscribe.put("topic", "/puppy_control/velocity/autogait");

            JSONObject msg = new JSONObject();
            msg.put("x", x);
            msg.put("y", y);
            msg.put("yaw_rate", yaw_rate);
            subscribe.put("msg", msg);
            System.out.println(subscribe.toString());
            if (client != null && client.isOpen()) {
                client.send(subscribe.toString());
            }
        } catch (Exception e) {

        }
    }


    //保留两位小数
    private double keep2DoubleValue(double value) {
        // new BigDecimal(double) keeps the exact binary value, so HALF_UP rounding sees, for
        // example, 0.08726... and gives 0.09.
        BigDecimal b = new BigDecimal(value);
        double f1 = b.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
        return f1;
    }

    /**
     * Same rounding, to one decimal place.
     */
    private double keep1DoubleValue(double value) {
        BigDecimal b = new BigDecimal(value);
        double f1 = b.setScale(1, BigDecimal.ROUND_HALF_UP).doubleValue();
        return f1;
    }

    /**
     * 获取前后移动的值
     */
    private double getAheadValue(int direction, int level) {
        // The magnitude is twice the level; 90 degrees gives +value, 270 gives -value, and 0 and
        // 180 give 0. Example: level 8 at 45 degrees gives 16 * sin(45 / 57.3) = 11.31. A
        // direction outside 0..360 leaves 0.
        int value = level * 2;
        double ahead = 0;
        if (direction >= 0 && direction <= 90) {
            ahead = value * Math.sin(getRadians(direction));
        } else if (direction > 90 && direction <= 180) {
            ahead = value * Math.sin(getRadians(180 - direction));
        } else if (direction > 180 && direction <= 270) {
            ahead = -value * Math.cos(getRadians(270 - direction));
        } else if (direction > 270 && direction <= 360) {
            ahead = -value * Math.sin(getRadians(360 - direction));
        }

        BigDecimal b = new BigDecimal(ahead);

        double f1 = b.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
        return f1;
    }


    /**
     * 获取旋转的值
     */
    private double getYawValue(int direction, int level) {
        // Yaw offset is 3 * level; simple mode forces level 10, so the offset is 30, even though
        // the x value uses level 8. The degree result is divided by 57.3: direction 0 gives -30 /
        // 57.3 = -0.52, 180 gives +0.52, and 90 and 270 give 0.
        double temp = 0;
        if (normalMode) {
            if (level > 0) level = 10;
            else level = 0;
        }
        int offset = level * 3;
        if (direction >= 0 && direction <= 90) {
            temp = -offset * Math.cos(getRadians(direction));
        } else if (direction > 90 && direction <= 180) {
            temp = offset * Math.cos(getRadians(180 - direction));
        } else if (direction > 180 && direction <= 270) {
            temp = offset * Math.sin(getRadians(270 - direction));
        } else if (direction > 270 && direction <= 360) {
            temp = -offset * Math.cos(getRadians(360 - direction));
        }

        // Rounded to two places like getAheadValue, so small cosine leftovers near 90 degrees
        // become 0.0.
        BigDecimal b = new BigDecimal(temp / 57.3);
        double f1 = b.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
        return f1;
    }

    /**
     * Current WebSocket; a new one is made in each onResume and the field is nulled in onPause, so
     * every sender checks for null and open first.
     */
    JWebSocketClient client;

    /**
     * Loads the camera stream into both views and opens a new socket each time the screen comes
     * back to the front.
     */
    @Override
    protected void onResume() {
        url = "http://";
        url += _deviceIp;
        url += ":8080/stream?topic=/usb_cam/image_raw";
        mVideoView.loadUrl(url);
        mVideoView.setBackgroundColor(0);
        mFullScreenVideoView.loadUrl(url);
        mFullScreenVideoView.setBackgroundColor(0);

        stopFlag = false;


        //实现服务
        URI uri = URI.create("ws://" + _deviceIp + ":9090");
        client = new JWebSocketClient(uri) {
            @Override
            public void onMessage(String message) {
                Log.e("JWebSClientService", message);
            }
        };
        // The thread keeps this instance; the sendClient == client check stops a socket that
        // finishes connecting after onPause nulled client, or after a newer onResume replaced it,
        // from sending the go-home call.
        final JWebSocketClient sendClient = client;
        new Thread("sendThread") {
            @Override
            public void run() {

                try {
                    //connectBlocking多出一个等待操作，会先连接再发送，否则未连接发送会报错
                    sendClient.connectBlocking();
                    if (sendClient.isOpen() && sendClient == client) {
                        String go_home_cmd = JSONutils.send("call_service", "puppy_control/go_home");
                        sendClient.send(go_home_cmd);
                        // The reset runs on the UI thread because it updates the value labels; its
                        // servo messages follow go-home on the same socket.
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
        // Once the socket is closed, later commands are dropped; stopFlag makes every timer tick
        // return at once, while the timer itself keeps running.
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

        // Each view gets an empty page before it is destroyed, which replaces the loaded stream.
        mVideoView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
        mVideoView.clearCache(true);
        mVideoView.destroy();
        mVideoView = null;
        mFullScreenVideoView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
        mFullScreenVideoView.clearCache(true);
        mFullScreenVideoView.destroy();
        mFullScreenVideoView = null;
        // Cancelling the timer and clearing queued messages keeps late ticks from reaching the
        // views destroyed above.
        timerShow.cancel();
        mHandler.removeCallbacksAndMessages(null);

        super.onDestroy();
    }

    /**
     * Touching the video area shows the title bar and restarts its auto-hide count; returning true
     * consumes the touch.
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
                // A touch on the video also closes an open arm panel with the out animation.
                if (controlArmLayout.getVisibility() == View.VISIBLE) {
                    Animation mShowAction = AnimationUtils.loadAnimation(getBaseContext(), R.anim.dialog_out);
                    controlArmLayout.setVisibility(View.GONE);
                    controlArmLayout.setAnimation(mShowAction);
                }
                return true;
            }
        });

    }

    /**
     * Takes one snapshot on a background thread and saves it as a JPEG under
     * MainActivity.photofile_path; any failure, including a null decode, ends with no file and no
     * message.
     */
    private void getBitmap() {
        new Thread() {
            public void run() {
                try {

                    //使用设备上的摄像头
                    String photourl = "http://";
                    photourl += _deviceIp;
                    photourl += ":8080/snapshot?topic=/usb_cam/image_raw";

                    URL picurl = new URL(photourl);
                    // 获得连接
                    InputStream is = picurl.openStream();//此方法内部其实封装了httpConnect

                    Log.d("niubility", "inputstream  : = " + (is == null));
                    if (is != null) {
                        Bitmap bmp = BitmapFactory.decodeStream(is);
                        is.close();
                        if (bmp == null) return;
                        SimpleDateFormat formatter = new SimpleDateFormat("HH-mm-ss");
                        Date curDate = new Date(System.currentTimeMillis());//获取当前时间
                        String str1 = formatter.format(curDate);
                        // The next photo number comes from DisplayUtils.nextPhotoNumber: one more
                        // than the largest number between "_" and the double space, so "IMG _07
                        // 12-30-05.jpg" leads to "IMG _08  HH-mm-ss.jpg".
                        File videofile = new File(MainActivity.photofile_path);
                        int num = DisplayUtils.nextPhotoNumber(videofile);
                        FileOutputStream photofile;
                        // Numbers below 10 get a leading zero, so the number part is always at
                        // least two digits.
                        if (num < 10) {
                            photofile = new FileOutputStream(MainActivity.photofile_path + "/" + "IMG _0" + num + "  " + str1 + ".jpg");
                        } else {
                            photofile = new FileOutputStream(MainActivity.photofile_path + "/" + "IMG _" + num + "  " + str1 + ".jpg");
                        }

                        if (photofile != null) {
                            // Quality 100; flush and close are tried separately, so a failed flush
                            // still lets close run.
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
                            // The toast must be posted to the UI thread; it names the folder the
                            // photo went to.
                            runOnUiThread(() -> Toast.makeText(getBaseContext(), getString(R.string.video_take_photo_text) + MainActivity.photofile_path, Toast.LENGTH_LONG).show());
                        }
                    }
                } catch (Exception e) {
                }
            }
        }.start();
    }

    /**
     * Closes the socket and nulls the field in finally, even if close throws.
     */
    private void disconnectAllSocket() {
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


    /**
     * Sends zero velocity before closing the screen.
     */
    @Override
    public void onBackPressed() {//拦截用户的返回键

        controlAheadCmd(0, 0, 0);
        this.finish();
    }

    /**
     * Lowers the servo by 20 (servo 0) or 10 and sends the new pulse with time 0; at or below the
     * floor it clamps and vibrates instead. Example: servo 0 at 520 sends 500; the next call finds
     * 500 not above 500 and only vibrates.
     */
    private void servosMinus(int index) {
        int step = index == 0 ? 20 : 10;
        int limitAngle = index == 0 ? SERVO1_MIN : SERVO2_MIN;
        if (sliderValues[index] > limitAngle) {
            // The compound assignment yields the updated value, so the stored pulse and the sent
            // pulse match.
            sendControlArmCmd(index, sliderValues[index] -= step, 0);
        } else {
            sliderValues[index] = limitAngle;
            playVibrator();
        }
        textViews[index].setText(String.valueOf(sliderValues[index]));
    }

    /**
     * Mirror of servosMinus: +20 for servo 0 up to 1500, +10 for the others up to 2500, vibrating
     * once the limit is reached.
     */
    private void servosPlus(int index) {
        int step;
        int limitAngle;
        if (index == 0) {
            step = 20;
            limitAngle = SERVO1_MAX;
        } else {
            step = 10;
            limitAngle = SERVO2_MAX;
        }
        if (sliderValues[index] < limitAngle) {
            sendControlArmCmd(index, sliderValues[index] += step, 0);
        } else {
            sliderValues[index] = limitAngle;
            playVibrator();
        }
        textViews[index].setText(String.valueOf(sliderValues[index]));
    }


    /**
     * Maps index 0 to id 9, 1 to 10 and any other index to 11, then publishes id, pulse and time
     * on /puppy_control/setServo; the message is dropped when the socket is not open.
     */
    private void sendControlArmCmd(int index, int value, int time) {
        int id;
        if (index == 0) {
            id = 9;
        } else if (index == 1) {
            id = 10;
        } else {
            id = 11;
        }

        try {
            JSONObject subscribe = new JSONObject();
            subscribe.put("op", "publish");
            subscribe.put("topic", "/puppy_control/setServo");
            JSONObject msg = new JSONObject();
            msg.put("id", id);
            msg.put("pulse", value);
            msg.put("time", time);
            subscribe.put("msg", msg);
            Log.i("hiwonder3", subscribe.toString());
            if (client != null && client.isOpen()) {
                client.send(subscribe.toString());
            }
        } catch (Exception e) {
        }
    }

    /**
     * Called each tick while any slider is off centre: right lowers servos 0 and 1 but raises
     * servo 2, left does the reverse, and centre does nothing.
     */
    private void controlArm() {
        int index = 0;
        for (int oriention : hControlOriention) {
            // 2: 右
            if (oriention == 2) {
                if (index == 2) {
                    servosPlus(index);
                } else {
                    servosMinus(index);
                }

            // 0: 左
            } else if (oriention == 0) {
                if (index == 2) {
                    servosMinus(index);
                } else {
                    servosPlus(index);
                }
            }
            index++;
        }
    }

    /**
     * Restores the start pulses and sends each with time 500 instead of 0; it runs after the
     * socket connects and from the reset button.
     */
    private void resetAllServo() {
        sliderValues[0] = SERVO1_MAX;
        sliderValues[1] = SERVO2_MIN;
        sliderValues[2] = SERVO3_MIN;

        for (int i = 0; i < sliderValues.length; i++) {
            sendControlArmCmd(i, sliderValues[i], 500);
            textViews[i].setText(String.valueOf(sliderValues[i]));
        }
    }


    /**
     * The first call claims touchViewId for the joystick; later calls go on while it holds that id
     * and return if another positive id holds it. It forwards with control false, so motion itself
     * comes from the timer.
     */
    @Override
    public synchronized void onDirection(int direction, int level) {
        if (touchViewId != R.id.hand_shake) {
            if (touchViewId > 0) {
                return;
            } else {
                touchViewId = R.id.hand_shake;
            }
        }
        sendOrientionCmd(direction, level, false);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Full screen swaps the embedded video and title for the full-screen layout; both
            // WebViews already play the same stream from onResume.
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
            // Sends the same zero velocity as the back key before closing the screen.
            case R.id.left_button:
                controlAheadCmd(0, 0, 0);
                this.finish();
                break;

            case R.id.hide_view:
                titleLayout.setVisibility(View.GONE);
                break;
            case R.id.video_take_photo:
                getBitmap();
                // The confirmation is shown by the background thread once the photo is written.
                break;
            case R.id.reset_btn:
                resetAllServo();
                break;
            case R.id.show_arm:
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
            case R.id.contact_button:
                ContactDialog.createDialog(getFragmentManager());
                break;

            // Switching to simple mode hides the advanced controls and any open arm panel;
            // pressing it while already in simple mode only shows a tip.
            case R.id.normal_button:
                if (!normalMode) {
                    normalBtn.setBackground(getDrawable(R.drawable.tag_1));
                    normalBtn.setTextColor(Color.parseColor("#F99000"));
                    seniorBtn.setBackground(getDrawable(R.drawable.tag_2));
                    seniorBtn.setTextColor(Color.parseColor("#FFFFFF"));
                    normalMode = true;
                    showArmBtn.setVisibility(View.GONE);
                    pitchLayout.setVisibility(View.INVISIBLE);
                    clockView.setVisibility(View.GONE);
                    heightLayout.setVisibility(View.INVISIBLE);
                    attentionBtn.setVisibility(View.INVISIBLE);
                    if (controlArmLayout.getVisibility() == View.VISIBLE) {
                        Animation animation = AnimationUtils.loadAnimation(getBaseContext(), R.anim.dialog_out);
                        controlArmLayout.setVisibility(View.GONE);
                        controlArmLayout.setAnimation(animation);
                    }
                } else {
                    Toast.makeText(getBaseContext(), getString(R.string.puppipy_nomal_mode_tip), Toast.LENGTH_SHORT).show();
                }


                break;
            // Switching to advanced mode shows the arm button, pitch, dial, height and attention
            // controls; pressing it again only shows a tip.
            case R.id.senior_button:

                if (normalMode) {
                    normalBtn.setBackground(getDrawable(R.drawable.tag_2));
                    normalBtn.setTextColor(Color.parseColor("#FFFFFF"));
                    seniorBtn.setBackground(getDrawable(R.drawable.tag_1));
                    seniorBtn.setTextColor(Color.parseColor("#F99000"));
                    normalMode = false;
                    showArmBtn.setVisibility(View.VISIBLE);
                    pitchLayout.setVisibility(View.VISIBLE);
                    clockView.setVisibility(View.VISIBLE);
                    heightLayout.setVisibility(View.VISIBLE);
                    attentionBtn.setVisibility(View.VISIBLE);
                } else {

                    Toast.makeText(getBaseContext(), getString(R.string.puppipy_senior_mode_tip), Toast.LENGTH_SHORT).show();
                }
                break;

            // Resets height to 10.0 and sends it with the current pitch; setProgress(150) then
            // fires onProgressChanged if the pitch was not already 0, which sends a second pose
            // with pitch 0.
            case R.id.attention_btn:
                verticalSeekBar.setProgress(50);
                tv_size.setText(String.valueOf(10.0));
                high = -10;
                controlAttitudeCmd(0, keep2DoubleValue(getDoubleRadians(PuppyPi_control_speed)), 0, high);
                seekbar.setProgress(150);

                break;


            default:
                break;
        }
    }

    /**
     * Converts degrees to radians using 57.3 degrees per radian; getRadians is the int form used
     * by the velocity math.
     */
    private double getDoubleRadians(double degrees) {
        return (degrees / 57.3);
    }

    private double getRadians(int degrees) {
        return (degrees / 57.3);
    }

    /**
     * Tells the parent not to intercept, so the touched control keeps its gesture; returning false
     * lets the view still handle the event.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        int resId = v.getId();
        v.getParent().requestDisallowInterceptTouchEvent(true);
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                break;

            case MotionEvent.ACTION_UP:
                break;

            case MotionEvent.ACTION_CANCEL:
                break;
        }
        return false;
    }


    /**
     * One Timer with a fixed 50 ms period that starts at once; apart from reading titleLayout's
     * visibility, the tick only reads shared state and posts messages, and MsgCallBack does the
     * view work.
     */
    private void SetTimerTaskShowHide() {
        timerShow.schedule(new TimerTask() {
            @Override
            public void run() {
                if (stopFlag) return;// 防止出错
                if (titleLayout.getVisibility() == View.VISIBLE) {
                    cntTitle++;
                    // 201 ticks of 50 ms, just over 10 s, before the title hides.
                    if (cntTitle > 200) { // ~10s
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
                // 10 ticks of 50 ms make the half-second message.
                if (timerCnt >= 10) { // 500ms
                    msg = new Message();
                    msg.what = MSG_HALF_SECOND;
                    mHandler.sendMessage(msg);
                    timerCnt = 0;
                }
                msg = new Message();
                msg.what = MSG_DISTANCE_UPDATA;
                mHandler.sendMessage(msg);
                // Resends motion every tick while a direction is held, including the zero velocity
                // for -2.
                if (curGetOriention != -1) {
                    msg = new Message();
                    msg.what = MSG_CONTROL_MOVE;
                    mHandler.sendMessage(msg);
                }
                // Any slider at left (0) or right (2) triggers one arm step this tick.
                boolean horiControlMove = false;
                for (int i = 0; i < hControlOriention.length; i++) {
                    // 0: 左, 2: 右
                    if (hControlOriention[i] == 0 ||
                            hControlOriention[i] == 2) {
                        horiControlMove = true;
                    }
                }
                if (horiControlMove) {
                    msg = new Message();
                    msg.what = MSG_HORIZONTAL_SLIDER_CHANGE;
                    mHandler.sendMessage(msg);
                }

                // A press becomes a long click after 8 ticks (count > 7), about 400 ms; from then
                // on every tick posts a repeat step until release.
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
                // Repeat messages are posted while the long-click flag is set; MsgCallBack decides
                // whether the finger is still down.
                if (isPlusLongClick) {
                    msg = new Message();
                    msg.what = MSG_SERVO_PLUS;
                    mHandler.sendMessage(msg);
                }

                if (isMinusLongClick) {
                    msg = new Message();
                    msg.what = MSG_SERVO_MINUS;
                    mHandler.sendMessage(msg);
                }


            }
        }, 0, 50);


    }

    /**
     * Empty until onCreate reads the intent extra.
     */
    private String _deviceIp = "";


    /**
     * Runs on the UI thread and does the work the timer thread asks for; it reports every message
     * as handled.
     */
    class MsgCallBack implements Handler.Callback {

        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_HIDE_VIDEO_TITLE:
                    titleLayout.setVisibility(View.GONE);
                    break;
                // Flips m_TaskFlag once per tick.
                case MSG_SEND_TASK:
                    m_TaskFlag = !m_TaskFlag;
                    break;
                // curLevel has already been set for the current mode, so in simple mode it stays 8
                // on each resend, and the direction is snapped again on every tick.
                case MSG_CONTROL_MOVE:
                    sendOrientionCmd(curGetOriention, curLevel, true);
                    break;
                // Heartbeat counts 0..6 and wraps, one step per half second.
                case MSG_HALF_SECOND:
                    Heartbeat++;
                    if (Heartbeat > 6) {
                        Heartbeat = 0;
                    }
                    break;

                // Success keeps the chosen selectMode as the backup; failure restores the backup
                // and shows a failure toast.
                case MSG_PLAYTYPE_SUCCESS:
                    selectModeBck = selectMode;
                    break;

                case MSG_PLAYTYPE_FAIL:
                    selectMode = selectModeBck;
                    Toast_xiaomi.setToast(getBaseContext(), R.string.play_fail);
                    break;
                case MSG_HORIZONTAL_SLIDER_CHANGE:
                    controlArm();
                    break;

                // Long-press repeats step the held button's servo the way its tap does: a short
                // tap calls servosPlus/servosMinus with its own tag directly.
                case MSG_SERVO_PLUS:
                    // A repeat that arrives after release clears the long-click flag instead of
                    // stepping.
                    if (!plusPress) {
                        isPlusLongClick = false;
                    } else {
                        servosPlus(plusId);
                    }
                    break;
                case MSG_SERVO_MINUS:
                    if (!minusPress) {
                        isMinusLongClick = false;
                    } else {
                        servosMinus(minusId);
                    }
                    break;

            }
            return true;
        }

    }

}
