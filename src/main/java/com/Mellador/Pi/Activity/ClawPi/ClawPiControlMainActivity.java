/*
 * Remote-control screen for a wheeled robot, its camera servos and two claw servos. It sends JSON
 * publish messages over a WebSocket and shows the robot's camera stream in two WebViews. onCreate
 * wires the joystick, tilt detector, seek bar, buttons, sliders and gestures. Each input ends in
 * sendCarCmd for driving, sendArmJoint for camera servos 1 and 2, or sendControlArmCmd for claw
 * servos 4 and 3. A 50 ms Timer turns held buttons and pushed sliders into repeated Handler
 * messages, which MsgCallBack runs on the UI thread. onResume opens a fresh socket and recentres
 * the servos; onPause stops the car and disconnects.
 */
package com.Mellador.Pi.Activity.ClawPi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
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

import com.Mellador.Pi.MainActivity;
import com.Mellador.Pi.R;
import com.Mellador.Pi.component.HandShakeX;
import com.Mellador.Pi.connect.JWebSocketClient;
import com.Mellador.Pi.utils.CalcTool;
import com.Mellador.Pi.utils.DisplayUtils;
import com.Mellador.Pi.utils.WebSocketUtils;
import com.Mellador.Pi.view.HorizontalController;
import com.Mellador.Pi.widget.ContactDialog;
import com.suke.widget.SwitchButton;

import java.io.FileOutputStream;
import java.math.BigDecimal;
import java.net.URI;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Receives joystick angles through HandShakeX.DirectionListener and button clicks through
 * View.OnClickListener; the touch listeners set in onCreate cover everything else. Most state
 * lives in plain fields written by those listeners and read by the Timer task on its own thread.
 */
public class ClawPiControlMainActivity extends Activity implements HandShakeX.DirectionListener, View.OnClickListener {

    private static final Logger log = LoggerFactory.getLogger(ClawPiControlMainActivity.class);

    /**
     * Message codes dispatched by MsgCallBack. The Timer task posts the hide-title, half-second,
     * camera, slider and claw plus/minus codes; the numbers only need to be distinct from each
     * other.
     */
    public static final int MSG_HIDE_VIDEO_TITLE = 1;
    public static final int MSG_HIDE_HANDSHAKE = 2;

    public static final int MSG_HIDE_ATTITUDE = 4;
    public static final int MSG_SEND_MOVE_COMMAND = 9;
    public static final int MSG_SERVO_PLUS = 11;
    public static final int MSG_SERVO_MINUS = 12;
    public static final int MSG_SWITCH_CLOSE = 13;
    public static final int MSG_CONTROL_CAMERA = 14;
    public static final int MSG_SEND_TASK = 3;
    public static final int MSG_HALF_SECOND = 5;
    public static final int MSG_DISTANCE_UPDATA = 6;
    public static final int MSG_PLAYTYPE_SUCCESS = 7;
    public static final int MSG_PLAYTYPE_FAIL = 8;
    public static final int MSG_HORIZONTAL_SLIDER_CHANGE = 10;

    /**
     * Filled from the display metrics in onCreate; being static, every instance shares the last
     * measured size.
     */
    public static int screenWidth;
    public static int screenHight;

    /**
     * Pulse limits for camera servo id 2 (500..2500) and, on the next pair, servo id 1
     * (1000..2400). Stepping by 50 from 1500 lands on each limit exactly, e.g. 1500 to 2400 is 18
     * steps.
     */
    private static final int JOINT_MAX = 2500;
    private static final int JOINT_MIN = 500;
    private static final int JOINT_MAX1 = 2400;
    private static final int JOINT_MIN1 = 1000;
    private static final int JOINT1_MAX = 120;
    private static final int JOINT1_MIN = -120;

    private WebView mVideoView;

    private GestureDetector mGestureDetector = null;     //手势监测器
    private android.os.Handler mHandler;
    private String url;
    private RelativeLayout titleLayout;
    private Vibrator mVibrator;

    private FileOutputStream photofile;

    private Bitmap bmp;

    /**
     * Timer ticks since the title bar was last shown or touched; touches reset it and 500 ticks
     * hide the bar.
     */
    private int cntTitle = 0;
    /**
     * Cycles through 0..6, advanced on every MSG_HALF_SECOND.
     */
    private int Heartbeat = 0;
    /**
     * Single background timer running the task from SetTimerTaskShowHide every 50 ms; cancelled
     * first thing in onDestroy.
     */
    java.util.Timer timerShow = new java.util.Timer();

    private SensorManager mSensorManager;
    private HandShakeX handShake;
    JWebSocketClient client;
    private boolean msgNeedSend = true;
    private int touchViewId = -1;
    private ImageButton cameraSwitch;
    /**
     * Selects which depth-camera topic camera_switch loads; it starts true, so the first click
     * flips it and loads the /depth_cam/image_raw topic.
     */
    private boolean cameraDeep = true;
    private Button cameraUp, cameraDown, cameraLeft, cameraRight, ibtn_right1, ibtn_left1;
    /**
     * Set by the Timer once a camera direction button has been held more than three ticks; every
     * press and release clears it again.
     */
    boolean isLongClick;
    boolean isPlusLongClick = false;
    boolean isMinusLongClick = false;
    /**
     * True while a claw plus or minus button is held; the Timer counts ticks on these flags to
     * detect a long press.
     */
    boolean plusPress = false;
    boolean minusPress = false;
    private int plusLongClickCnt = 0;
    private int minusLongClickCnt = 0;
    /**
     * Pulse change per camera-servo step, shared by servos1Plus/Minus and servos2Plus/Minus.
     */
    private int step = 50;
    /**
     * True while the on-screen joystick drives the car; false while the tilt switch is on, which
     * makes sendOrientionCmd ignore joystick input.
     */
    private boolean controlMode = true;
    private int curOriention = -2;
    /**
     * Last snapped joystick angle, or -2/-1 for stopped; the seek bar resends a drive command only
     * when this holds an angle.
     */
    private int curDirection = -2;
    private int curAngle = 0;
    private SwitchButton switchButton;
    private GravityDirectionDetector gravityDetector;
    /**
     * Last linear x, linear y and angular z passed to sendCarCmd, so a turn button or a direction
     * change can resend one component while keeping the others.
     */
    private double xPrev = 0;
    private double yPrev = 0;
    private double zPrev = 0;
    private boolean reseting = false;
    private boolean cameraLeftMove = false;
    private boolean cameraRightMove = false;
    private boolean cameraUpMove = false;
    private boolean cameraDownMove = false;
    private int leftLongClickCnt = 0;
    private int rightLongClickCnt = 0;
    private int upLongClickCnt = 0;
    private int downLongClickCnt = 0;
    /**
     * True while a turn button is held, so a speed change on the seek bar can resend the turn
     * rate.
     */
    private boolean leftTurnning = false;
    private boolean rightTurnning = false;
    private WebView mFullScreenVideoView;
    private RelativeLayout fullScreenLayout;
    private LinearLayout controlArmLayout;
    private LinearLayout videoLayout;
    /**
     * Current pulse of camera servos id 1 and id 2; 1500 is the centre used by double tap and by
     * onResume.
     */
    private int servo1Angle = 1500;
    private int servo2Angle = 1500;
    private int video_Width = 640;
    private int video_Height = 480;
    private String _deviceIp = "";
    private String _deviceId = "";
    private Animation animIn;
    private Animation animOut;
    private SharedPreferences sp;
    private TextView tv_size1;
    private SeekBar seekbar;
    /**
     * Speed percentage from the seek bar (progress plus 20), persisted in SharedPreferences;
     * convertSpeed turns it into a velocity.
     */
    private int speedValue = 80;
    private HorizontalController[] hControllers = new HorizontalController[2];
    private TextView[] textViews = new TextView[2];
    /**
     * Per-slider state reported by HorizontalController: 0 left, 1 centre, 2 right. onCreate sets
     * both to 1 and the Timer polls them every tick.
     */
    private int[] hControlOriention = new int[2];
    /**
     * Claw pulses for index 0 (servo id 4) and index 1 (servo id 3); the start values equal the
     * lower limits, which resetAllClawServo restores.
     */
    private int[] sliderValues = {1500, 1200};
    private ImageButton[] servosPlusButton = new ImageButton[2];
    private ImageButton[] servosMinusButton = new ImageButton[2];
    /**
     * Index of the claw servo whose plus or minus button was pressed last, read by MsgCallBack
     * when a long press repeats.
     */
    private int plusId = 0;
    private int minusId = 0;

    /**
     * A fling must travel more than 70 px along its dominant axis and exceed 500 px/s on that axis
     * to step a camera servo.
     */
    private static final int FLING_MIN_DISTANCE = 70;
    private static final int FLING_MIN_VELOCITY = 500;

    /**
     * Claw pulse ranges: index 0 from 1500 to 2500 and index 1 from 1200 to 2000, stepped by 50 in
     * servosPlus and servosMinus.
     */
    private static final int SERVO1_CLAW_MAX = 2500;
    private static final int SERVO1_CLAW_MIN = 1500;
    private static final int SERVO2_CLAW_MAX = 2000;
    private static final int SERVO2_CLAW_MIN = 1200;

    public static final int LEFT_ANGLE = 15;
    public static final int RIGHT_ANGLE = -15;
    public static final int FORWARD_ANGLE = -15;
    public static final int BACKWARD_ANGLE = 30;

    /**
     * Gestures on mVideoView: a touch-down or tap reveals the title bar and restarts its hide
     * countdown, and a fling steps one camera servo once.
     */
    private GestureDetector.OnGestureListener mOnGestureListener = new GestureDetector.OnGestureListener() {
        @Override
        public boolean onDown(MotionEvent e) {
            titleLayout.setVisibility(View.VISIBLE);
            cntTitle = 0;
            return false;
        }

        @Override
        public void onShowPress(MotionEvent e) {
            Log.i("hiwonder6", "onShowPress: " + e.toString());
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            Log.i("hiwonder6", "onSingleTapUp: " + e.toString());
            titleLayout.setVisibility(View.VISIBLE);
            cntTitle = 0;
            return false;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            Log.i("hiwonder6", "onScroll: " + e1.toString() + ", " + e2.toString());

            return false;
        }

        @Override
        public void onLongPress(MotionEvent e) {

            Log.i("hiwonder6", "onLongPress: " + e.toString());

        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            Log.i("VideoPlay", "onFling: " + e1.toString() + ", " + e2.toString());

            // Picks the axis with the larger travel. Example: start (100, 100), end (110, 300), vy
            // 900. Vertical 200 beats horizontal 10, exceeds 70 px and 500 px/s, and the finger
            // moved down, so servos1Minus runs once.
            if (absDiff(e1.getY(), e2.getY()) > absDiff(e2.getX(), e1.getX())) {
                if (absDiff(e2.getY(), e1.getY()) > FLING_MIN_DISTANCE && Math.abs(velocityY) > FLING_MIN_VELOCITY) {
                    if (e2.getY() > e1.getY())
                        servos1Minus();
                    else
                        servos1Plus();
                }
            } else {
                // Horizontal fling: moving right steps servo 2 down, moving left steps it up.
                if (absDiff(e1.getX(), e2.getX()) > FLING_MIN_DISTANCE && Math.abs(velocityX) > FLING_MIN_VELOCITY) {
                    if (e2.getX() > e1.getX())
                        servos2Minus();
                    else
                        servos2Plus();
                }
            }

            // The return value is ignored, since mVideoView's touch listener calls onTouchEvent
            // directly and always consumes the event itself.
            return false;
        }
    };

    private GestureDetector.OnDoubleTapListener mDoubleTapListener = new GestureDetector.OnDoubleTapListener() {
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            Log.i("hiwonder6", "onSingleTapConfirmed: " + e.toString());
            return false;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            Log.i("hiwonder6", "onDoubleTap: " + e.toString());

            // Double tap recentres both camera servos at 1500 with a one-second move.
            servo1Angle = 1500;
            servo2Angle = 1500;
            sendArmJoint(1, servo1Angle, 1.0);
            sendArmJoint(2, servo2Angle, 1.0);

            return false;
        }

        @Override
        public boolean onDoubleTapEvent(MotionEvent e) {
            Log.i("hiwonder6", "onDoubleTapEvent: " + e.toString());
            return false;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_claw_pi_control_main);


        Log.e("VideoActivity", "onCreate");

        // The Handler is built on the thread running onCreate, the UI thread, so MsgCallBack does
        // its view and servo work there even though the Timer posts from its own thread.
        mHandler = new android.os.Handler(new MsgCallBack());
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        screenWidth = dm.widthPixels;     //屏幕宽
        screenHight = dm.heightPixels;   //屏幕高
        Log.e("niubility", "屏幕高：" + screenHight);
        mVibrator = (Vibrator) this.getSystemService(VIBRATOR_SERVICE);
        titleLayout = (RelativeLayout) findViewById(R.id.titleView);


        Intent intent = this.getIntent();

        // Device address and id come from the launching Intent; the address builds the video and
        // WebSocket URLs in onResume, and the id selects the camera resolution.
        _deviceIp = intent.getStringExtra("deviceip");
        _deviceId = intent.getStringExtra("deviceid");
        video_Width = CalcTool.getDeviceCameraWidth(_deviceId);
        video_Height = CalcTool.getDeviceCameraHeight(_deviceId);


        // 适配分辨率
        if (video_Width == -1)
            video_Width = 640;

        // As with the width, -1 means CalcTool had no size for this device, so 640x480 is assumed.
        if (video_Height == -1)
            video_Height = 480;

        mVideoView = (WebView) findViewById(R.id.video);
        // Initial zoom in percent: the smaller of a height fit and a width fit that uses 3/4.2 of
        // the screen width, leaving room for controls. Example: a 1080 px high, 2340 px wide
        // screen with 640x480 video gives 225 and about 261, so 225.
        double x = ((double) MainActivity.screenHigh * 100 / video_Height);
        double y = ((double) MainActivity.screenWidth * 100 * 3 / ((double) video_Width * 4.2));
        int s = (int) Math.min(x, y);
        mVideoView.setInitialScale(s);
        videoLayout = (LinearLayout) findViewById(R.id.video_layout);
        controlArmLayout = (LinearLayout) findViewById(R.id.control_arm_layout);
        fullScreenLayout = (RelativeLayout) findViewById(R.id.fullscreen_layout);
        mFullScreenVideoView = (WebView) findViewById(R.id.fullscreen_video);

        // 适配分辨率--全屏视屏
        double x_ = ((double) MainActivity.screenHigh * 100 / video_Height);
        // The full-screen view takes the larger fit so the video covers the screen; with the same
        // numbers, max(225, about 365) gives 365.
        double y_ = ((double) MainActivity.screenWidth * 100 / video_Width);
        int s_ = (int) Math.max(x_, y_);
        mFullScreenVideoView.setInitialScale(s_);

        WebSettings webSetting = mFullScreenVideoView.getSettings();
        webSetting.setUseWideViewPort(true);
        webSetting.setLoadWithOverviewMode(true);

        // Consuming ACTION_MOVE keeps the full-screen page from scrolling, while other actions
        // still pass through.
        mFullScreenVideoView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    return true; //禁止屏幕滑動
                }
                return false;
            }
        });

        mSensorManager = (SensorManager) this.getSystemService(Context.SENSOR_SERVICE);
        handShake = (HandShakeX) this.findViewById(R.id.hand_shakex);
        cameraSwitch = (ImageButton) findViewById(R.id.camera_switch);
        // Joystick angles arrive through onDirection from here on.
        handShake.setDirectionListener(this);

        ibtn_left1 = (Button) this.findViewById(R.id.ibtn_left1);
        // Left turn: a press sends angular z of five times the current speed, about 1.8 at speed
        // 80, and keeps the last linear x and y. Release or cancel sends angular 0 but keeps the
        // linear part, so driving continues. Returning false lets the button see the touch too.
        ibtn_left1.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        leftTurnning = true;
                        sendCarCmd(xPrev, yPrev, 0, keep2DoubleValue(convertSpeed(speedValue) * 5));
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        leftTurnning = false;
                        sendCarCmd(xPrev, yPrev, 0, 0);
                        break;

                    default:
                        break;
                }
                return false;
            }
        });
        ibtn_right1 = (Button) this.findViewById(R.id.ibtn_right1);
        ibtn_right1.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        rightTurnning = true;
                        // Mirror of the left button, with a negative angular z.
                        sendCarCmd(xPrev, yPrev, 0, -keep2DoubleValue(convertSpeed(speedValue) * 5));
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        rightTurnning = false;
                        sendCarCmd(xPrev, yPrev, 0, 0);
                        break;

                    default:
                        break;
                }
                return false;
            }
        });

        // Speed persists across launches; seek bar progress is speed minus 20, so a stored 80
        // shows as progress 60.
        sp = getSharedPreferences("rosmentor", Context.MODE_PRIVATE);
        speedValue = sp.getInt("rosmentor_speed", 80);
        seekbar = (SeekBar) findViewById(R.id.seekbar);
        tv_size1 = (TextView) findViewById(R.id.tv_size1);

        tv_size1.setText(String.valueOf(speedValue));
        seekbar.setProgress(speedValue - 20);

        seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Maps progress back to speed and saves it at once with commit, then resends the
                // active motion so the new speed applies without moving the joystick.
                speedValue = progress + 20;
                tv_size1.setText(String.valueOf(speedValue));
                sp.edit().putInt("rosmentor_speed", speedValue).commit();
                // Only a held joystick angle is resent; -2 and -1 mean stopped, and tilt-driven
                // motion never writes curDirection.
                if (curDirection != -2 && curDirection != -1)
                    sendCarCmd(getAheadValue(curDirection), getYawValue(curDirection), 0, zPrev);
                // Runs after the linear resend above, so the turn command carries the freshly
                // updated xPrev and yPrev.
                if (leftTurnning)
                    sendCarCmd(xPrev, yPrev, 0, keep2DoubleValue(convertSpeed(speedValue) * 5));
                else if (rightTurnning)
                    sendCarCmd(xPrev, yPrev, 0, -keep2DoubleValue(convertSpeed(speedValue) * 5));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        switchButton = (SwitchButton) findViewById(R.id.switch_button);
        switchButton.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SwitchButton view, boolean isChecked) {
                // Checking the switch hands driving to the tilt detector and disables the
                // joystick. Unchecking resets the joystick display, stops the car and stops the
                // detector.
                controlMode = !isChecked;
                if (isChecked) {
                    initSensor();
                } else {
                    handShake.setOriention(-2);
                    sendCarCmd(0, 0, 0, 0);
                    stopSensor();
                }
            }
        });

        cameraUp = (Button) findViewById(R.id.camera_up_btn);
        // Camera direction buttons: a press arms the move flag, and on release an armed flag gives
        // one servo step, also after a long press. While held, the Timer sets isLongClick on the
        // fourth tick, so MSG_CONTROL_CAMERA repeats the step every 50 ms. Up steps servo 1 down,
        // down steps it up, left steps servo 2 up, right steps it down.
        cameraUp.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        isLongClick = false;
                        cameraUpMove = true;
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        isLongClick = false;
                        if (cameraUpMove)
                            servos1Minus();
                        cameraUpMove = false;
                        break;
                    default:
                        break;
                }
                return false;
            }
        });


        // Same scheme as the up button, stepping servo 1 the other way.
        cameraDown = (Button) findViewById(R.id.camera_down_btn);
        cameraDown.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:

                        isLongClick = false;
                        cameraDownMove = true;
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        isLongClick = false;
                        if (cameraDownMove)
                            servos1Plus();
                        cameraDownMove = false;
                        break;
                    default:
                        break;
                }
                return false;
            }
        });
        // Same scheme, stepping servo 2 up.
        cameraLeft = (Button) findViewById(R.id.camera_left_btn);
        cameraLeft.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        isLongClick = false;
                        cameraLeftMove = true;
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        isLongClick = false;
                        if (cameraLeftMove)
                            servos2Plus();
                        cameraLeftMove = false;
                        break;
                    default:
                        break;
                }
                return false;
            }
        });
        // Same scheme, stepping servo 2 down.
        cameraRight = (Button) findViewById(R.id.camera_right_btn);
        cameraRight.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        isLongClick = false;
                        cameraRightMove = true;
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        isLongClick = false;
                        if (cameraRightMove)
                            servos2Minus();
                        cameraRightMove = false;
                        break;
                    default:
                        break;
                }
                return false;
            }
        });
        // The detector feeds both listeners, but it only sees events that mVideoView's touch
        // listener forwards to it.
        mGestureDetector = new GestureDetector(this, mOnGestureListener);
        mGestureDetector.setOnDoubleTapListener(mDoubleTapListener);

        animIn = AnimationUtils.loadAnimation(this, R.anim.dialog_in);//加载 item 的切换动画
        animOut = AnimationUtils.loadAnimation(this, R.anim.dialog_out);//加载 item 的切换动画

        // The labels show the claw pulses and must exist before any servo step writes to them.
        textViews[0] = (TextView) findViewById(R.id.slider1_value);
        textViews[1] = (TextView) findViewById(R.id.slider2_value);
        for (int i = 0; i < textViews.length; i++) {
            textViews[i].setText(String.valueOf(sliderValues[i]));
        }

        hControllers[0] = (HorizontalController) findViewById(R.id.horizontal_controller1);
        hControllers[1] = (HorizontalController) findViewById(R.id.horizontal_controller2);
        for (int i = 0; i < hControlOriention.length; i++) {
            hControlOriention[i] = 1;
        }

        for (int i = 0; i < hControllers.length; i++) {
            hControllers[i].setHorizontalChangeListener(new HorizontalController.HorizontalChangeListener() {
                @Override
                public void onHorizontalChange(View view, int oriention) {
                    // The view's tag must be the string "0" or "1" to index hControlOriention;
                    // orientation values other than 0, 1 and 2 leave the state unchanged.
                    int index = Integer.parseInt((String) view.getTag());
                    switch (oriention) {
                        case 0:
                            Log.d("hiwonder1", "left");
                            hControlOriention[index] = 0;
                            break;
                        case 1:
                            Log.d("hiwonder1", "mid");
                            hControlOriention[index] = 1;
                            break;
                        case 2:
                            Log.d("hiwonder1", "right");
                            hControlOriention[index] = 2;
                            break;
                    }
                }
            });
        }

        servosPlusButton[0] = (ImageButton) findViewById(R.id.right_1);
        servosPlusButton[1] = (ImageButton) findViewById(R.id.right_2);
        for (int i = 0; i < servosPlusButton.length; i++) {
            servosPlusButton[i].setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Claw plus buttons: a press records the index in plusId and restarts
                    // timerCnt, which also restarts the half-second count; release steps once.
                    // Held more than seven ticks (about 400 ms), the Timer sets isPlusLongClick
                    // and posts MSG_SERVO_PLUS every tick until release.
                    int index = Integer.parseInt((String) v.getTag());
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            isPlusLongClick = false;
                            timerCnt = 0;
                            plusPress = true;
                            plusId = index;
                            break;
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL:
                            isPlusLongClick = false;
                            if (plusPress)
                                servosPlus(index);
                            plusPress = false;
                            break;
                        default:
                            break;
                    }
                    return false;
                }
            });
        }

        servosMinusButton[0] = (ImageButton) findViewById(R.id.left_1);
        servosMinusButton[1] = (ImageButton) findViewById(R.id.left_2);
        for (int i = 0; i < servosMinusButton.length; i++) {
            servosMinusButton[i].setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Same scheme for the minus buttons, using minusId, isMinusLongClick and
                    // MSG_SERVO_MINUS.
                    int index = Integer.parseInt((String) v.getTag());
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            isMinusLongClick = false;
                            timerCnt = 0;
                            minusPress = true;
                            minusId = index;
                            break;
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL:
                            isMinusLongClick = false;
                            if (minusPress)
                                servosMinus(index);
                            minusPress = false;
                            break;
                        default:
                            break;
                    }
                    return false;
                }
            });
        }


        setVideoViewTouch();

        // Starts the 50 ms Timer; from here on the Timer thread reads the flags that the listeners
        // above set.
        SetTimerTaskShowHide();

        // Tilt directions map to joystick angles: 4 to 0, 1 to 90, 3 to 180, 2 to 270. Direction 0
        // stops linear motion but keeps the turn rate. Each case runs on the UI thread, where the
        // handShake display is updated as well.
        gravityDetector = new GravityDirectionDetector(this);
        gravityDetector.setOnDirectionChangeListener(new GravityDirectionDetector.OnDirectionChangeListener() {
            @Override
            public void onDirectionChanged(int direction) {
                runOnUiThread(() -> {
                    Log.i("hiwonder3", GravityDirectionDetector.getDirectionName(direction));
                    switch (direction) {
                        case 0:
                            sendCarCmd(0, 0, 0, zPrev);
                            handShake.setOriention(-2);
                            break;
                        case 4:
                            sendCarCmd(getAheadValue(0), getYawValue(0), 0, zPrev);
                            handShake.setOriention(1);
                            break;
                        case 1:
                            sendCarCmd(getAheadValue(90), getYawValue(90), 0, zPrev);
                            handShake.setOriention(0);
                            break;
                        case 3:
                            sendCarCmd(getAheadValue(180), getYawValue(180), 0, zPrev);
                            handShake.setOriention(3);
                            break;
                        case 2:
                            sendCarCmd(getAheadValue(270), getYawValue(270), 0, zPrev);
                            handShake.setOriention(2);
                            break;
                    }
                });
            }
        });
    }

    /**
     * Starts tilt detection; does nothing before onCreate builds the detector or after onDestroy
     * clears it.
     */
    public void initSensor() {
        if (gravityDetector != null) {
            gravityDetector.start();
        }
    }

    public void stopSensor() {
        if (gravityDetector != null) {
            gravityDetector.stop();
        }
    }

    /**
     * Lowers a claw servo by 50 pulses and publishes it with a 0.1 s move. At or below the lower
     * limit it pins the value to the limit, vibrates and sends nothing. Example: index 1 at 1250
     * goes to 1200 and is sent; the next call finds 1200, not above 1200, and only vibrates. The
     * label refreshes either way.
     */
    private void servosMinus(int servoIndex) {
        int servosLimit = SERVO1_CLAW_MIN;
        if (servoIndex == 0)
            servosLimit = SERVO1_CLAW_MIN;
        else
            servosLimit = SERVO2_CLAW_MIN;
        if (sliderValues[servoIndex] > servosLimit) {
            sliderValues[servoIndex] -= 50;
            sendControlArmCmd(servoIndex, sliderValues[servoIndex], 0.1);
        } else {
            sliderValues[servoIndex] = servosLimit;
            playVibrator();
        }
        textViews[servoIndex].setText(String.valueOf(sliderValues[servoIndex]));
    }

    /**
     * Mirror of servosMinus toward the upper limit: 2500 for index 0 and 2000 for index 1.
     */
    private void servosPlus(int servoIndex) {
        int servosLimit = SERVO1_CLAW_MAX;
        if (servoIndex == 0)
            servosLimit = SERVO1_CLAW_MAX;
        else
            servosLimit = SERVO2_CLAW_MAX;
        if (sliderValues[servoIndex] < servosLimit) {
            sliderValues[servoIndex] += 50;
            sendControlArmCmd(servoIndex, sliderValues[servoIndex], 0.1);
        } else {
            sliderValues[servoIndex] = servosLimit;
            playVibrator();
        }
        textViews[servoIndex].setText(String.valueOf(sliderValues[servoIndex]));
    }

    /**
     * Publishes one claw target to /servo_controller. Index 0 maps to servo id 4 and any other
     * index to id 3, with position in pulses and duration in seconds. Nothing is sent unless the
     * client exists and is open, and any exception is swallowed.
     */
    private void sendControlArmCmd(int servoIndex, int position, double duration) {
        int id = 4;
        if (servoIndex == 0)
            id = 4;
        else
            id = 3;

        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("op", "publish");
            jsonObject.put("topic", "/servo_controller");

            JSONObject msg = new JSONObject();
            JSONArray positonArray = new JSONArray();
            JSONObject positionJson = new JSONObject();
            positionJson.put("id", id);
            positionJson.put("position", position);

            positonArray.put(positionJson);

            msg.put("position_unit", "pulse");
            msg.put("position", positonArray);
            msg.put("duration", duration);

            jsonObject.put("msg", msg);

            Log.i("hiwonder3", jsonObject.toString());

            if (null != client) {
                if (client.isOpen()) {
                    client.send(jsonObject.toString());
                }
            }
        } catch (Exception ex) {
        }
    }

    /**
     * MsgCallBack calls this every Timer tick while a slider is pushed aside. A held slider
     * therefore moves its servo 50 pulses per tick, about 1000 pulses per second, until the limit.
     */
    private void controlArm() {
        for (int i = 0; i < hControlOriention.length; i++) {
            if (hControlOriention[i] == 2)
                servosPlus(i);
            else if (hControlOriention[i] == 0)
                servosMinus(i);
        }
    }

    /**
     * Reports whether the device has a gyroscope, looked up through the given context without
     * touching this activity's state.
     */
    public static boolean existGyroscope(Context context) {
        SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        Sensor gyroSensor = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
        if (gyroSensor != null) {
            return true;
        }
        return false;
    }

    // 视屏的手势效果
    public void setVideoViewTouch() {
        // Any touch on the video frame shows the title bar and restarts its countdown; returning
        // true consumes the whole gesture.
        videoLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Log.d("niubility", "点点点");
                titleLayout.setVisibility(View.VISIBLE);
                cntTitle = 0;
                return true;
            }
        });

        // Bypasses the WebView's own touch handling: events go only to mGestureDetector and are
        // always consumed, so the page itself never scrolls.
        mVideoView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                mGestureDetector.onTouchEvent(event);
                return true;
            }
        });


    }

    /**
     * Rounds half up to two decimals, starting from the exact binary value of the double. Example:
     * 0.125 gives 0.13.
     */
    private double keep2DoubleValue(double value) {
        BigDecimal b = new BigDecimal(value);
        return b.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
    }

    /**
     * 30 ms buzz used as feedback at a servo limit; skipped if no vibrator service was found.
     */
    private void playVibrator() {
        if (mVibrator != null) {
            mVibrator.vibrate(30);
        }
    }

    /**
     * Joystick callback from HandShakeX; synchronized on the activity, so overlapping calls send
     * their commands one at a time.
     */
    @Override
    public synchronized void onDirection(int direction) {
        sendOrientionCmd(direction);
    }

    /**
     * Acts only in joystick mode. -2 and -1 stop linear motion but resend the last angular z, so a
     * held turn button keeps turning. Other angles within 15 degrees of a cardinal direction snap
     * to it: 350 becomes 0 and 100 becomes 90, while 30 passes through unchanged.
     */
    private void sendOrientionCmd(int direction) {
        if (!controlMode)
            return;

        if (direction == -2 || direction == -1) {
            Log.e("hiwonder2", "停止");
            curDirection = direction;
            sendCarCmd(0, 0, 0, zPrev);
        } else {
            if (direction > 345 || direction < 15)
                direction = 0;
            else if (direction > 75 && direction < 105)
                direction = 90;
            else if (direction > 165 && direction < 195)
                direction = 180;
            else if (direction > 255 && direction < 285)
                direction = 270;

            curDirection = direction;
            sendCarCmd(getAheadValue(direction), getYawValue(direction), 0, zPrev);
        }
    }

    /**
     * Linear x for a joystick angle in degrees: positive toward 90, negative toward 270, zero at 0
     * and 180, scaled by the speed and rounded to two decimals. Angles outside 0..360 give 0.
     * Example at speed 80: 90 gives 0.3611 times sin(90/57.3), almost 1, so 0.36.
     */
    private double getAheadValue(int direction) {
        double vlue = convertSpeed(speedValue);
        if (direction >= 0 && direction <= 90) {
            vlue *= Math.sin(getRadians(direction));
        } else if (direction > 90 && direction <= 180) {
            vlue *= Math.sin(getRadians(180 - direction));
        } else if (direction > 180 && direction <= 270) {
            vlue *= -Math.cos(getRadians(270 - direction));
        } else if (direction > 270 && direction <= 360) {
            vlue *= -Math.sin(getRadians(360 - direction));
        } else {
            vlue = 0;
        }
        BigDecimal b = new BigDecimal(vlue);
        return b.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
    }

    /**
     * Linear y for the same angle: minus the speed at 0, plus the speed at 180, zero at 90 and
     * 270. At 90, the tiny cosine left by the 57.3 divisor rounds away to 0, so a straight push
     * sends only linear x.
     */
    private double getYawValue(int direction) {
        double vlue = convertSpeed(speedValue);
        if (direction >= 0 && direction <= 90) {
            vlue *= -Math.cos(getRadians(direction));
        } else if (direction > 90 && direction <= 180) {
            vlue *= Math.cos(getRadians(180 - direction));
        } else if (direction > 180 && direction <= 270) {
            vlue *= Math.sin(getRadians(270 - direction));
        } else if (direction > 270 && direction <= 360) {
            vlue *= -Math.cos(getRadians(360 - direction));
        } else {
            vlue = 0;
        }
        BigDecimal b = new BigDecimal(vlue);
        return b.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
    }

    /**
     * Records the command as xPrev, yPrev and zPrev before sending, even when the socket is
     * closed, so later partial updates build on it. Publishes to /app/cmd_vel with angular x and y
     * fixed at 0; exceptions are swallowed.
     */
    public void sendCarCmd(double linearX, double linearY, double linearZ, double angularZ) {
        xPrev = linearX;
        yPrev = linearY;
        zPrev = angularZ;
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("op", "publish");
            jsonObject.put("topic", "/app/cmd_vel");

            JSONObject msg = new JSONObject();
            JSONObject linear = new JSONObject();
            JSONObject angular = new JSONObject();

            linear.put("x", linearX);
            linear.put("y", linearY);
            linear.put("z", linearZ);

            angular.put("x", 0.0);
            angular.put("y", 0.0);
            angular.put("z", angularZ);

            msg.put("linear", linear);
            msg.put("angular", angular);

            jsonObject.put("msg", msg);

            Log.i("hiwonder3", jsonObject.toString());

            if (null != client) {
                if (client.isOpen()) {
                    client.send(jsonObject.toString());
                }
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Maps a speed percentage to a velocity: 0.4444 times speed plus 0.55, rounded to two
     * decimals, divided by 100. Speed 20 gives 9.44/100 = 0.0944, and speed 80 gives 36.11/100 =
     * 0.3611.
     */
    private double convertSpeed(int speed) {
        double value = 0.4444444444444444;
        return keep2DoubleValue(value * speed + 0.55) / 100;
    }

    /**
     * Steps camera servo 1 down and moves it in 0.02 s; at 1000 or below it pins to 1000 and
     * vibrates without sending.
     */
    private void servos1Minus() {
        if (servo1Angle > JOINT_MIN1) {
            servo1Angle -= step;
            sendArmJoint(1, servo1Angle, 0.02);
        } else {
            servo1Angle = JOINT_MIN1;
            playVibrator();
        }
    }

    /**
     * Steps camera servo 1 up, pinning at 2400 with a vibration once the limit is reached.
     */
    private void servos1Plus() {
        if (servo1Angle < JOINT_MAX1) {
            servo1Angle += step;
            sendArmJoint(1, servo1Angle, 0.02);
        } else {
            servo1Angle = JOINT_MAX1;
            playVibrator();
        }

    }

    /**
     * Same for servo 2, with the lower limit of 500.
     */
    private void servos2Minus() {
        if (servo2Angle > JOINT_MIN) {
            servo2Angle -= step;
            sendArmJoint(2, servo2Angle, 0.02);
        } else {
            servo2Angle = JOINT_MIN;
            playVibrator();
        }
    }

    /**
     * Same for servo 2, with the upper limit of 2500.
     */
    private void servos2Plus() {
        if (servo2Angle < JOINT_MAX) {

            servo2Angle += step;
            sendArmJoint(2, servo2Angle, 0.02);
        } else {
            servo2Angle = JOINT_MAX;
            playVibrator();
        }
    }

    @Override
    protected void onResume() {
        // Each resume reloads the plain /image_raw stream from port 8080, replacing any topic
        // chosen with camera_switch, and builds a new WebSocket client for port 9090.
        url = "http://";
        url += _deviceIp;
        url += ":8080/stream?topic=/image_raw";


        mVideoView.loadUrl(url);
        mVideoView.setBackgroundColor(0);

        URI uri = URI.create("ws://" + _deviceIp + ":9090");

        // Incoming messages are only logged.
        client = new JWebSocketClient(uri) {
            @Override
            public void onMessage(String message) {
                Log.e("JWebSClientService", message);
            }
        };


        // connectBlocking waits for the socket, so it runs off the UI thread. Once open, claws and
        // camera servos are reset; after 500 ms a stop is sent, and after another 200 ms the
        // thread ends. Failures are printed and otherwise ignored.
        Thread sendThread = new Thread("sendThread") {
            @Override
            public void run() {
                try {
                    client.connectBlocking();
                    if (null != client) {
                        if (client.isOpen()) {

                            // It sets the slider labels, so it runs on the UI thread.
                            runOnUiThread(() -> resetAllClawServo());
                            // The camera servos are recentred on this background thread;
                            // sendArmJoint only builds JSON and sends it.
                            servo1Angle = 1500;
                            servo2Angle = 1500;

                            sendArmJoint(1, servo1Angle, 1.0);
                            sendArmJoint(2, servo2Angle, 1.0);
                        }
                    }
                    Thread.sleep(500);
                    sendCarCmd(0, 0, 0, 0);
                    Thread.sleep(200);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        };
        sendThread.start();
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();

    }

    @Override
    protected void onPause() {
        sendCarCmd(0, 0, 0, 0);
        // The stop goes out first, while the socket can still be open, before the client is passed
        // to WebSocketUtils.disconnectAllSocket.
        WebSocketUtils.disconnectAllSocket(client);
        super.onPause();

    }

    @Override
    protected void onDestroy() {
        // Cancels the Timer first so no new messages are posted, blanks and frees both WebViews,
        // then drops queued messages and stops the tilt detector.
        timerShow.cancel();
        mVideoView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
        //清缓存
        mVideoView.clearCache(true);
        mVideoView.destroy();
        mVideoView = null;

        mFullScreenVideoView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
        //清缓存
        mFullScreenVideoView.clearCache(true);
        mFullScreenVideoView.destroy();

        mFullScreenVideoView = null;

        mHandler.removeCallbacksAndMessages(null);

        if (gravityDetector != null) {
            gravityDetector.stop();
            gravityDetector = null;
        }

        super.onDestroy();
    }


    @Override
    public void onBackPressed() {
        this.finish();
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.left_button:
                //返回
            {
                this.finish();
            }
            break;
            case R.id.camera_switch: {

                // Toggles between two depth-camera stream topics in the small view; url keeps the
                // choice, so full screen and the return from it show the same stream.
                cameraDeep = !cameraDeep;
                url = "http://";
                url += _deviceIp;
                if (cameraDeep) {
                    cameraSwitch.setImageResource(R.drawable.jetautopro_camera1);
                    url += ":8080/stream?topic=/depth_cam/rgb/image_raw&type=ros_compressed";
                    mVideoView.loadUrl(url);
                } else {
                    cameraSwitch.setImageResource(R.drawable.jetautopro_camera2);
                    url += ":8080/stream?topic=/depth_cam/image_raw&type=ros_compressed";
                    mVideoView.loadUrl(url);
                }
            }
            break;
            case R.id.hide_view:
                //隐藏title
                titleLayout.setVisibility(View.GONE);
                break;
            case R.id.video_take_photo: {
                //截图
                boolean saveFlag = DisplayUtils.getBitmap(mVideoView);
                // DisplayUtils.getBitmap works from mVideoView and reports success as a boolean;
                // the success toast shows MainActivity.photofile_path.
                if (saveFlag) {
                    Toast.makeText(this.getBaseContext(), getString(R.string.video_take_photo_text) + MainActivity.photofile_path, Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(this.getBaseContext(), R.string.save_fail, Toast.LENGTH_LONG).show();
                }
            }

            break;
            case R.id.fullscreen: {
                //全屏播放

                videoLayout.setVisibility(View.GONE);
                titleLayout.setVisibility(View.GONE);
                fullScreenLayout.setVisibility(View.VISIBLE);
                // The full-screen view loads the current url, while the small view's timers stay
                // paused until fullscreen_back_button resumes them and reloads it.
                mFullScreenVideoView.loadUrl(url);
                mVideoView.pauseTimers();
                // Plays the exit animation only when the arm panel was actually showing.
                if (controlArmLayout.getVisibility() == View.VISIBLE) {
                    controlArmLayout.setVisibility(View.GONE);
                    controlArmLayout.startAnimation(animOut);
                }
            }
            break;
            case R.id.fullscreen_back_button: {
                //退出全屏，重连mVideoView
                mVideoView.resumeTimers();
                mVideoView.loadUrl(url);
                videoLayout.setVisibility(View.VISIBLE);
                titleLayout.setVisibility(View.VISIBLE);
                fullScreenLayout.setVisibility(View.GONE);
            }
            break;
            case R.id.contact_button: {
                //联系
                ContactDialog.createDialog(getFragmentManager());
            }
            break;
            case R.id.reset_btn: {
                // Returns both claws to their lower limits with a one-second move.
                resetAllClawServo();
            }
            break;
            case R.id.servo_id: {
                // Toggles the arm panel, animating it in or out.
                if (controlArmLayout.getVisibility() == View.VISIBLE) {
                    controlArmLayout.setVisibility(View.GONE);
                    controlArmLayout.startAnimation(animOut);
                } else {
                    controlArmLayout.setVisibility(View.VISIBLE);
                    controlArmLayout.startAnimation(animIn);
                }
            }
            break;
        }
    }

    /**
     * Sets both claw servos back to their lower limits, 1500 and 1200, sends each with a 1.0 s
     * move and refreshes the labels. Because it writes to views, it must run on the UI thread.
     */
    private void resetAllClawServo() {
        sliderValues[0] = 1500;
        sliderValues[1] = 1200;
        for (int i = 0; i < sliderValues.length; i++) {
            sendControlArmCmd(i, sliderValues[i], 1.0);
            textViews[i].setText(String.valueOf(sliderValues[i]));
        }
    }

    /**
     * Publishes one camera servo target to /ros_robot_controller/pwm_servo/set_state, with id and
     * position as one-element arrays and duration in seconds. Nothing is sent unless the socket is
     * open; the method returns true in every case.
     */
    private boolean sendArmJoint(int id, int posValue, double time) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("op", "publish");
            jsonObject.put("topic", "/ros_robot_controller/pwm_servo/set_state");

            JSONObject msg = new JSONObject();
            JSONArray stateArray = new JSONArray();

            JSONObject positionJson = new JSONObject();

            JSONArray idArray = new JSONArray();
            idArray.put(id);
            positionJson.put("id", idArray);

            JSONArray posArray = new JSONArray();
            posArray.put(posValue);
            positionJson.put("position", posArray);

            stateArray.put(positionJson);

            msg.put("state", stateArray);
            msg.put("duration", time);

            jsonObject.put("msg", msg);

            Log.i("hiwonder3", jsonObject.toString());

            if (null != client) {
                if (client.isOpen()) {
                    client.send(jsonObject.toString());
                }
            }
        } catch (Exception ex) {
        }
        return true;
    }

    //***********通用的时间控制器**********//
    private int timerCnt = 0;  //计数器

    /**
     * Schedules one task to run at once and then every 50 ms on the Timer thread. It only counts
     * ticks and reads flags; view and servo work is posted to mHandler and runs in MsgCallBack.
     */
    private void SetTimerTaskShowHide() {
        timerShow.schedule(new TimerTask() {
            @Override
            public void run() {
                // Title countdown: 501 visible ticks, about 25 s, hide the title bar; while the
                // bar is hidden the count stays at 0.
                if (titleLayout.getVisibility() == View.VISIBLE) {
                    cntTitle++;
                    if (cntTitle > 500) {
                        Message msg = new Message();
                        msg.what = MSG_HIDE_VIDEO_TITLE;
                        mHandler.sendMessage(msg);
                        cntTitle = 0;
                    }
                } else
                    cntTitle = 0;
                mHandler.sendEmptyMessage(MSG_SEND_TASK);

                // Every 10 ticks, 500 ms, posts MSG_HALF_SECOND.
                timerCnt++;
                if (timerCnt >= 10) {
                    Message msg = new Message();
                    msg.what = MSG_HALF_SECOND;
                    mHandler.sendMessage(msg);
                    timerCnt = 0;
                }

                // 摄像头方向按钮按住超过计数阈值即视为长按
                if (cameraLeftMove && isLongClick == false) {
                    // Each held direction counts separately, and its fourth tick sets the shared
                    // isLongClick. After that all four counters stay at 0 until a release clears
                    // the flag.
                    leftLongClickCnt++;
                    if (leftLongClickCnt > 3) {
                        leftLongClickCnt = 0;
                        isLongClick = true;
                    }
                } else
                    leftLongClickCnt = 0;
                if (cameraRightMove && isLongClick == false) {
                    rightLongClickCnt++;
                    if (rightLongClickCnt > 3) {
                        rightLongClickCnt = 0;
                        isLongClick = true;
                    }
                } else
                    rightLongClickCnt = 0;

                if (cameraUpMove && isLongClick == false) {
                    upLongClickCnt++;
                    if (upLongClickCnt > 3) {
                        upLongClickCnt = 0;
                        isLongClick = true;
                    }
                } else
                    upLongClickCnt = 0;
                if (cameraDownMove && isLongClick == false) {
                    downLongClickCnt++;
                    if (downLongClickCnt > 3) {
                        downLongClickCnt = 0;
                        isLongClick = true;
                    }
                } else
                    downLongClickCnt = 0;

                // While a camera long press lasts, one step is requested every tick.
                if (isLongClick) {
                    Message msg = new Message();
                    msg.what = MSG_CONTROL_CAMERA;
                    mHandler.sendMessage(msg);
                }

                // A slider pushed to either side requests a claw step every tick through
                // controlArm.
                boolean showHorizoSwitch = false;
                for (int i = 0; i < hControlOriention.length; i++) {
                    if (hControlOriention[i] == 0 || hControlOriention[i] == 2)
                        showHorizoSwitch = true;
                }
                if (showHorizoSwitch) {
                    Message msg = new Message();
                    msg.what = MSG_HORIZONTAL_SLIDER_CHANGE;
                    mHandler.sendMessage(msg);
                }

                //***舵机+-的长按被激活***//
                if (plusPress && isPlusLongClick == false) {
                    // Eight held ticks, about 400 ms, turn a press into a long press; the counter
                    // then stays at 0 until release clears the flag.
                    plusLongClickCnt++;
                    if (plusLongClickCnt > 7) {
                        plusLongClickCnt = 0;
                        isPlusLongClick = true;
                    }
                } else
                    plusLongClickCnt = 0;
                if (minusPress && isMinusLongClick == false) {
                    minusLongClickCnt++;
                    if (minusLongClickCnt > 7) {
                        minusLongClickCnt = 0;
                        isMinusLongClick = true;
                    }
                } else
                    minusLongClickCnt = 0;

                // Long presses repeat every tick on the servo picked by plusId or minusId.
                if (isPlusLongClick) {
                    Message msg = new Message();
                    msg.what = MSG_SERVO_PLUS;
                    mHandler.sendMessage(msg);
                }
                if (isMinusLongClick) {
                    Message msg = new Message();
                    msg.what = MSG_SERVO_MINUS;
                    mHandler.sendMessage(msg);
                }
            }
        }, 0, 50);
    }

    // 两数之差的绝对值
    private float absDiff(float x, float y) {
        return x > y ? (x - y) : (y - x);
    }

    /**
     * Handles the Timer's requests on mHandler's UI-thread looper; returning true means the
     * Handler does no further processing of the message.
     */
    class MsgCallBack implements android.os.Handler.Callback {
        @Override
        public boolean handleMessage(Message msg) {

            switch (msg.what) {
                case MSG_HIDE_VIDEO_TITLE:
                    titleLayout.setVisibility(View.GONE);
                    break;
                case MSG_HALF_SECOND:
                    // Heartbeat wraps from 7 back to 0, so it cycles through 0..6 once every 3.5
                    // s.
                    Heartbeat++;
                    if (Heartbeat > 6)
                        Heartbeat = 0;
                    break;

                case MSG_CONTROL_CAMERA: {
                    //控制摄像头的角度
                    if (isLongClick) {
                        if (cameraLeftMove) {
                            servos2Plus();
                        } else if (cameraRightMove) {
                            servos2Minus();
                        } else if (cameraUpMove) {
                            servos1Minus();
                        } else if (cameraDownMove) {
                            servos1Plus();
                        }
                    }
                }
                break;
                case MSG_SWITCH_CLOSE:
                    switchButton.setChecked(false);
                    break;
                case MSG_SERVO_PLUS: {
                    servosPlus(plusId);
                }
                break;
                case MSG_SERVO_MINUS: {
                    servosMinus(minusId);
                }
                break;
                case MSG_HORIZONTAL_SLIDER_CHANGE: {
                    controlArm();
                }
                break;
            }

            return true;
        }
    }

    // 将角度归整到 0/90/180/270
    private int getOrientation(int degrees) {
        // Rounds an angle to a quarter turn: 45..134 give 90, 135..224 give 180, 225..314 give
        // 270. Anything else gives 0, including negatives and 315 or more.
        if (degrees >= 45 && degrees < 135)
            return 90;
        if (degrees >= 135 && degrees < 225)
            return 180;
        if (degrees >= 225 && degrees < 315)
            return 270;
        return 0;
    }

    //获取弧度
    private double getRadians(int degrees) {
        // Uses 57.3 degrees per radian, close to 180/pi, so results differ slightly from exact
        // conversion: 90 gives about 1.57068 instead of 1.57080.
        return (double) degrees / 57.3;
    }
}
