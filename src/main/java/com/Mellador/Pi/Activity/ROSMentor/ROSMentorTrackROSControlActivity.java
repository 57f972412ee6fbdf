/*
 * Remote-control screen for a robot base with a two-servo camera mount: it shows the robot's
 * camera stream in WebViews loaded over HTTP on port 8080 and sends JSON publish messages (op,
 * topic, msg) over a WebSocket on port 9090. Drive commands come from three sources: the on-screen
 * joystick through onDirection, phone tilt through onSensorChanged when the switch selects gravity
 * mode, and the two spin buttons. All of them end in sendCarCmd, which keeps the last x, y and yaw
 * in xPrev, yPrev and zPrev so one source can change one part and resend the others. Camera servo
 * moves come from four buttons, flings and double taps, and end in sendArmJoint with positions
 * held in servo1Angle and servo2Angle. A 50 ms Timer handles title auto-hide and long-press repeat
 * by posting to mHandler, whose callback runs on the main thread; onResume opens the socket and
 * onPause stops the robot before closing it.
 */
package com.Mellador.Pi.Activity.ROSMentor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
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
import com.Mellador.Pi.component.HandShake;
import com.Mellador.Pi.connect.JWebSocketClient;
import com.Mellador.Pi.utils.CalcTool;
import com.Mellador.Pi.utils.DisplayUtils;
import com.Mellador.Pi.utils.WebSocketUtils;
import com.Mellador.Pi.widget.ContactDialog;
import com.suke.widget.SwitchButton;

import java.io.FileOutputStream;
import java.math.BigDecimal;
import java.net.URI;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class ROSMentorTrackROSControlActivity extends Activity implements HandShake.DirectionListener, View.OnClickListener, SensorEventListener {
    /**
     * Fling thresholds for the video view: travel beyond 70 pixels on the dominant axis and speed
     * above 500 pixels per second on that axis.
     */
    private static final int FLING_MIN_DISTANCE = 70, FLING_MIN_VELOCITY = 500;
    /**
     * The limits pair across names: JOINT_MAX and JOINT_MIN1 bound servo 2, while JOINT_MIN and
     * JOINT_MAX1 bound servo 1.
     */
    private static final int JOINT_MAX = 2500;
    private static final int JOINT_MIN = 500;
    /**
     * servos1Plus clamps to this, so from 1500 the steps go 1600, 1700, 1800 and then 1850.
     */
    private static final int JOINT_MAX1 = 1850;
    private static final int JOINT_MIN1 = 500;
    private static final int JOINT1_MAX = 120;
    private static final int JOINT1_MIN = -120;
    /**
     * onSensorChanged reads these as tilt limits in degrees, not by their names: RIGHT_ANGLE (-15)
     * and BACKWARD_ANGLE (30) bound the dead zone of values[2], and RIGHT_ANGLE and LEFT_ANGLE
     * (15) bound values[1].
     */
    public static final int FORWARD_ANGLE = -15;//前壹定的角度
    public static final int BACKWARD_ANGLE = 30;//后退角度
    public static final int LEFT_ANGLE = 15;//左轉角度
    public static final int RIGHT_ANGLE = -15;  //右轉角度
    /**
     * MsgCallBack drops codes that have no case of their own, such as MSG_SEND_TASK, in its
     * default branch.
     */
    public static final int MSG_CONTROL_CAMERA = 0x0e;
    public static final int MSG_SWITCH_CLOSE = 0x0d;
    public static final int MSG_SERVO_MINUS = 0x0c;
    public static final int MSG_SERVO_PLUS = 0x0b;
    public static final int MSG_HORIZONTAL_SLIDER_CHANGE = 0x0a;
    public static final int MSG_SEND_MOVE_COMMAND = 0x09;
    public static final int MSG_PLAYTYPE_FAIL = 0x08;
    public static final int MSG_PLAYTYPE_SUCCESS = 0x07;
    public static final int MSG_DISTANCE_UPDATA = 0x06;
    public static final int MSG_HALF_SECOND = 0x05;
    public static final int MSG_HIDE_ATTITUDE = 0x04;
    public static final int MSG_SEND_TASK = 0x03;
    public static final int MSG_HIDE_HANDSHAKE = 0x02;
    public static final int MSG_HIDE_VIDEO_TITLE = 0x01;

    private RelativeLayout titleLayout;
    private WebView mVideoView;
    private HandShake handShake;
    private Vibrator mVibrator;
    JWebSocketClient client;
    /**
     * Set in onCreate from the display metrics; the zoom math there reads MainActivity's screen
     * fields instead.
     */
    public static int screenHight;
    public static int screenWidth;
    private String _deviceIp = "";
    private String _deviceId = "";
    private FileOutputStream photofile;
    private int timerCnt = 0;
    private int cntTitle = 0;
    private int Heartbeat = 0;
    /**
     * Started in onCreate and cancelled in onDestroy; its task runs on the Timer's own thread, so
     * it reaches the UI through mHandler.
     */
    Timer timerShow = new Timer();
    private Bitmap bmp;
    private boolean msgNeedSend = true;
    private int touchViewId = -1;
    private Button cameraLeft, cameraRight, cameraUp, cameraDown;
    private int speedValue = 80;
    private Button ibtn_left1, ibtn_right1;
    private TextView tv_size1;
    private ImageButton cameraSwitch;
    /**
     * The camera switch button toggles this before reading it, so its first press selects the
     * depth_cam/image_raw topic.
     */
    private boolean cameraDeep = true;
    /**
     * One flag for all four camera buttons: every press and release clears it, and the timer task
     * sets it once a button has been held for four ticks.
     */
    boolean isLongClick;
    boolean isPlusLongClick = false, isMinusLongClick = false;
    boolean plusPress = false, minusPress = false;
    private int plusLongClickCnt = 0;
    private int minusLongClickCnt = 0;

    /**
     * Servo units moved per button tap, fling or long-press tick.
     */
    private int step = 100;
    private LinearLayout videoLayout;
    private RelativeLayout fullScreenLayout;
    private WebView mFullScreenVideoView;

    private Handler mHandler;
    private SeekBar seekbar;
    private String url;
    private SharedPreferences sp;
    private SwitchButton switchButton;

    //Sensor
    private SensorManager mSensorManager;
    private boolean controlMode = true;//true为摇杆控制，false为重力感应控制
    /**
     * Last tilt direction applied in gravity mode, using the joystick codes (-2 stop, 0 forward, 1
     * right spin, 2 back, 3 left spin); a command goes out only when this changes.
     */
    private int curOriention = -2;
    /**
     * Last code given to sendOrientionCmd; the speed slider resends drive only when it is 0 or 2.
     */
    private int curDirection = -2;
    /**
     * Heading in degrees for getAheadValue and getYawValue: 90 forward, 270 back, 0 for stop or
     * spin.
     */
    private int curAngle = 0;
    private GestureDetector mGestureDetector = null;
    /**
     * Last arguments of sendCarCmd, kept so a later command can change one part and resend the
     * rest; zPrev holds the yaw (angular z), not linear z.
     */
    private double xPrev = 0;
    private double yPrev = 0;
    private double zPrev = 0;
    private boolean reseting = false;
    /**
     * Each flag is true from its button's press until release; the release sends one servo step
     * only if the flag is still set.
     */
    private boolean cameraLeftMove = false, cameraRightMove = false, cameraUpMove = false, cameraDownMove = false;
    private int leftLongClickCnt = 0;
    private int rightLongClickCnt = 0;
    private int upLongClickCnt = 0;
    private int downLongClickCnt = 0;
    private boolean leftTurnning = false;
    private boolean rightTurnning = false;
    /**
     * Both servos start at 1500 and a double tap resets them there; nothing read from the socket
     * updates them, because onMessage only logs.
     */
    private int servo1Angle = 1500, servo2Angle = 1500;
    /**
     * Camera resolution used for the initial WebView zoom; onCreate replaces it with the CalcTool
     * values unless those are -1.
     */
    private int video_Width = 640;
    private int video_Height = 480;


    /**
     * Wires every control before starting the timer. The small video view's zoom is the smaller of
     * two percent ratios, so the whole frame fits, and the full-screen view takes the larger, so
     * the frame fills it. For example, with screenHigh 1080, screenWidth 2340 and a 640×480
     * camera: scale1 = 225 and scale2 = 100·2340·3/(640·4.2) ≈ 261.2, giving 225; full screen gets
     * max(225, 365.6), cast to 365.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rosmentor_track_control);
        Log.e("VideoActivity", "onCreate");
        // The handler is built on the main thread before the timer starts, so timer messages
        // always have a target that runs on the UI thread.
        mHandler = new Handler(new MsgCallBack());
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        screenWidth = dm.widthPixels;
        screenHight = dm.heightPixels;
        Log.e("niubility", "屏幕高：" + screenHight);
        mVibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        titleLayout = (RelativeLayout) findViewById(R.id.titleView);
        Intent intent = getIntent();
        _deviceIp = intent.getStringExtra("deviceip");
        _deviceId = intent.getStringExtra("deviceid");
        //获取相机分辨率
        video_Width = CalcTool.getDeviceCameraWidth(_deviceId);
        video_Height = CalcTool.getDeviceCameraHeight(_deviceId);
        // A -1 from CalcTool falls back to 640×480 before these values are used as divisors below.
        if (video_Width == -1) video_Width = 640;
        if (video_Height == -1) video_Height = 480;
        mVideoView = (WebView) findViewById(R.id.video);
        double scale1 = 100.0 * MainActivity.screenHigh / video_Height;
        double scale2 = 100.0 * MainActivity.screenWidth * 3 / (video_Width * 4.2);
        double finalScale = Math.min(scale1, scale2);
        mVideoView.setInitialScale((int) finalScale);
        videoLayout = (LinearLayout) findViewById(R.id.video_layout);
        fullScreenLayout = (RelativeLayout) findViewById(R.id.fullscreen_layout);
        mFullScreenVideoView = (WebView) findViewById(R.id.fullscreen_video);
        double scale3 = 100.0 * MainActivity.screenHigh / video_Height;
        double scale4 = 100.0 * MainActivity.screenWidth / video_Width;
        double finalScale2 = Math.max(scale3, scale4);
        mFullScreenVideoView.setInitialScale((int) finalScale2);
        WebSettings webSettings = mFullScreenVideoView.getSettings();
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        // Consuming ACTION_MOVE keeps the full-screen WebView from panning when dragged; all other
        // touch actions still reach it.
        mFullScreenVideoView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    return true;
                }
                return false;
            }
        });
        mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        handShake = (HandShake) findViewById(R.id.hand_shakex);
        // Joystick moves arrive in onDirection as direction codes.
        handShake.setDirectionListener(this);
        cameraSwitch = (ImageButton) findViewById(R.id.camera_switch);

        //摇杆左右移动
        ibtn_left1 = (Button) findViewById(R.id.ibtn_left1);
        // Holding this button spins at six times the slider speed and keeps the current x and y,
        // so a held joystick drive and the spin combine; release zeroes only the yaw. At speed 80
        // the yaw is 0.3611 × 6 = 2.1666, rounded to 2.17. Returning false lets the Button handle
        // the touch too.
        ibtn_left1.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        leftTurnning = true;
                        sendCarCmd(xPrev, yPrev, 0, keep2DoubleValue(convertSpeed(speedValue) * 6));
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        leftTurnning = false;
                        sendCarCmd(xPrev, yPrev, 0, 0);
                        break;
                }
                return false;
            }
        });

        ibtn_right1 = (Button) findViewById(R.id.ibtn_right1);
        ibtn_right1.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        rightTurnning = true;
                        // Same as the left button, negated. At speed 80 the spin is
                        // -0.3611 × 6, rounded to -2.17.
                        sendCarCmd(xPrev, yPrev, 0, keep2DoubleValue(-convertSpeed(speedValue) * 6));
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        rightTurnning = false;
                        sendCarCmd(xPrev, yPrev, 0, 0);
                        break;
                }
                return false;
            }
        });
        // The speed is kept across launches under this key and defaults to 80.
        sp = getSharedPreferences("rosmentor", Context.MODE_PRIVATE);
        speedValue = sp.getInt("rosmentor_speed", 80);


        seekbar = (SeekBar) findViewById(R.id.seekbar);
        tv_size1 = (TextView) findViewById(R.id.tv_size1);
        tv_size1.setText(String.valueOf(speedValue));
        // The bar runs 10 below the speed (speed 80 gives progress 70). The listener is attached
        // after this call, so restoring the position neither saves nor sends a command.
        seekbar.setProgress(speedValue - 10);
        seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // commit writes synchronously on every progress change while the bar is dragged.
                speedValue = (progress + 10);
                tv_size1.setText(String.valueOf(speedValue));
                sp.edit().putInt("rosmentor_speed", speedValue).commit();
                // Resends the current motion at the new speed: the joystick drive if forward or
                // back is active, and the spin if a turn button is held.
                if (curDirection == 0 || curDirection == 2)
                    sendCarCmd(getAheadValue(curAngle), getYawValue(curAngle), 0, zPrev);
                // This runs after the joystick resend, so xPrev and yPrev already hold the new
                // drive values when the spin is added to them.
                if (leftTurnning == true) {
                    sendCarCmd(xPrev, yPrev, 0, keep2DoubleValue(convertSpeed(speedValue) * 6));
                } else if (rightTurnning == true) {
                    sendCarCmd(xPrev, yPrev, 0, keep2DoubleValue(-convertSpeed(speedValue) * 6));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        //底盘移动模式切换
        switchButton = findViewById(R.id.switch_button);
        switchButton.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SwitchButton view, boolean isChecked) {
                // Checked means gravity control and unchecked means joystick. Either change resets
                // the joystick display and tilt state and stops the robot.
                controlMode = !isChecked;
                handShake.setOriention(-2);
                curOriention = -2;
                curDirection = -2;
                sendCarCmd(0, 0, 0, 0);
                // The gravity check looks for a gyroscope, while onSensorChanged reads orientation
                // events. The uncheck is posted rather than done here, so the switch flips back
                // after this callback returns; the listener then runs again with isChecked false
                // and restores joystick mode.
                if (isChecked) {
                    if (!existGyroscope(getBaseContext())) {
                        Toast.makeText(getBaseContext(), R.string.no_support_gravity_control, Toast.LENGTH_LONG).show();
                        Message msg = new Message();
                        msg.what = MSG_SWITCH_CLOSE;
                        mHandler.sendMessage(msg);
                    }
                }
            }
        });

        //舵机旋转移动
        cameraUp = (Button) findViewById(R.id.camera_up_btn);
        // A short tap moves servo 1 down one step (servos1Minus) on release. Holding lets the
        // timer set isLongClick and repeat the step every 50 ms, and the release still adds one
        // last step because cameraUpMove is cleared only after it.
        cameraUp.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                switch (action) {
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
                }
                return false;
            }
        });

        // Same pattern as cameraUp, stepping servo 1 up through servos1Plus.
        cameraDown = (Button) findViewById(R.id.camera_down_btn);
        cameraDown.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                switch (action) {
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
                }
                return false;
            }
        });
        // Same pattern, stepping servo 2 up through servos2Plus; the right button below steps it
        // down.
        cameraLeft = (Button) findViewById(R.id.camera_left_btn);
        cameraLeft.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                switch (action) {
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
                }
                return false;
            }
        });
        cameraRight = (Button) findViewById(R.id.camera_right_btn);
        cameraRight.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                switch (action) {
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
                }
                return false;
            }
        });
        // The detector only sees events from the small video view, which setVideoViewTouch routes
        // to it.
        mGestureDetector = new GestureDetector(this, mOnGestureListener);
        mGestureDetector.setOnDoubleTapListener(mDoubleTapListener);
        setVideoViewTouch();
        SetTimerTaskShowHide();
    }

    /**
     * A null from getDefaultSensor means the device has no default gyroscope.
     */
    public static boolean existGyroscope(Context context) {
        boolean isSupport = false;
        SensorManager sensorManager =
                (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
        if (sensor != null) {
            isSupport = true;
        }
        return isSupport;
    }

    /**
     * The video view hands every event to mGestureDetector and returns true, so the WebView never
     * scrolls or zooms by touch. Because the view consumes its own events, the layout listener
     * fires only for touches on the layout outside it; it shows the title bar and restarts the
     * hide count.
     */
    public void setVideoViewTouch() {
        videoLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Log.d("niubility", "点点点");
                titleLayout.setVisibility(View.VISIBLE);
                cntTitle = 0;
                return true;
            }
        });
        mVideoView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                mGestureDetector.onTouchEvent(event);
                return true;
            }
        });
    }

    /**
     * Rounds half up to two places. The BigDecimal is built from the exact binary value of the
     * double, so a decimal tie stored slightly low rounds down: 1.005 gives 1.0, while 2.1666
     * gives 2.17.
     */
    private double keep2DoubleValue(double value) {
        BigDecimal b = new BigDecimal(value);
        return b.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
    }

    /**
     * A 30 ms buzz signals that a servo is already at its limit.
     */
    private void playVibrator() {
        if (mVibrator != null)
            mVibrator.vibrate(30);
    }


    /**
     * HandShake callback, synchronized on the activity; its argument is treated as a direction
     * code, not as degrees.
     */
    @Override
    public synchronized void onDirection(int angle) {
        sendOrientionCmd(angle);
    }

    /**
     * Does nothing in gravity mode. Codes -2 and -1 stop the robot, and 0 and 2 drive along x; in
     * these cases zPrev survives when a spin button is held, so the robot keeps turning. Codes 1
     * and 3 spin in place and clear x and y. At speed 80 with no button held, code 0 sends x 0.36,
     * y 0 and yaw 0.
     */
    private void sendOrientionCmd(int direction) {
        if (!controlMode) return;
        curDirection = direction;
        switch (direction) {
            case -2:
            case -1:
                Log.e("hiwonder2", "停止");
                curAngle = 0;
                {
                    if (!leftTurnning && !rightTurnning)
                        zPrev = 0;
                    sendCarCmd(0, 0, 0, zPrev);
                }
                break;
            case 0:
                //前进
                curAngle = 90;
                {
                    if (!leftTurnning && !rightTurnning)
                        zPrev = 0;
                    sendCarCmd(getAheadValue(90), getYawValue(curAngle), 0, zPrev);
                }
                break;
            case 1:
                //原地右转
                curAngle = 0;
                sendCarCmd(0, 0, 0, keep2DoubleValue(-convertSpeed(speedValue) * 6));
                break;
            case 2:
                //后退
                curAngle = 270;
                {
                    if (!leftTurnning && !rightTurnning)
                        zPrev = 0;
                    sendCarCmd(getAheadValue(270), getYawValue(curAngle), 0, zPrev);
                }
                break;
            case 3:
                //原地左转
                curAngle = 0;
                sendCarCmd(0, 0, 0, keep2DoubleValue(convertSpeed(speedValue) * 6));
                break;
            default:
                break;
        }
    }

    /**
     * Forward part of a heading: the speed times the sine or cosine of the angle's offset from the
     * nearest axis, negative above 180. At speed 80, 90 gives 0.3611 × 0.99999999, rounded to
     * 0.36, and 270 gives -0.3611 × cos 0 = -0.36. Angles outside 0–360 give 0.
     */
    private double getAheadValue(int angle) {
        double value = 0;
        double x = convertSpeed(speedValue);
        if (angle >= 0 && angle <= 90) {
            value = x * Math.sin(getRadians(angle));
        } else if (angle > 90 && angle <= 180) {
            value = x * Math.sin(getRadians(180 - angle));
        } else if (angle > 180 && angle <= 270) {
            value = -x * Math.cos(getRadians(270 - angle));
        } else if (angle > 270 && angle <= 360) {
            value = -x * Math.sin(getRadians(360 - angle));
        }
        return keep2DoubleValue(value);
    }

    /**
     * Sideways part of a heading, which callers send as linear y. At 90 it is about -0.00004 and
     * at 270 it is 0, and both round to 0, so straight drive has no lateral part; 0 would give -x
     * and 180 would give +x.
     */
    private double getYawValue(int angle) {
        double value = 0;
        double x = convertSpeed(speedValue);
        if (angle >= 0 && angle <= 90) {
            value = -x * Math.cos(getRadians(angle));
        } else if (angle > 90 && angle <= 180) {
            value = x * Math.cos(getRadians(180 - angle));
        } else if (angle > 180 && angle <= 270) {
            value = x * Math.sin(getRadians(270 - angle));
        } else if (angle > 270 && angle <= 360) {
            value = -x * Math.cos(getRadians(360 - angle));
        }
        return keep2DoubleValue(value);
    }


    /**
     * Stores the arguments before sending, even when the socket is closed or absent, so xPrev,
     * yPrev and zPrev always hold the last request. Yvalue becomes linear.y and Yawvalue becomes
     * angular.z; angular x and y stay 0. Any exception while building or sending ends the call
     * with nothing sent.
     */
    public void sendCarCmd(double Xvalue, double Yvalue, double Zvalue, double Yawvalue) {
        xPrev = Xvalue;
        yPrev = Yvalue;
        zPrev = Yawvalue;
        try {
            // 发布到话题 /controller/cmd_vel
            JSONObject subscribe = new JSONObject();
            subscribe.put("op", "publish");
            subscribe.put("topic", "/controller/cmd_vel");

            // 创建小车移动的message
            JSONObject twistStamped = new JSONObject();
            JSONObject linear = new JSONObject();
            JSONObject angular = new JSONObject();
            linear.put("x", Xvalue);
            linear.put("y", Yvalue);
            linear.put("z", Zvalue);
            angular.put("x", 0.0);
            angular.put("y", 0.0);
            angular.put("z", Yawvalue);

            // 设置message
            twistStamped.put("linear", linear);
            twistStamped.put("angular", angular);
            subscribe.put("msg", twistStamped);

            // 发送信息
            Log.i("hiwonder3", subscribe.toString());
            // Without an open connection the command is only logged.
            if (client != null && client.isOpen()) {
                client.send(subscribe.toString());
            }
        } catch (Exception e) {

        }
    }

    /**
     * Steps servo 1 down by 100 while it is above JOINT_MIN; otherwise it pins the position to 500
     * and vibrates instead of sending.
     */
    private void servos1Minus() {
        if (servo1Angle > JOINT_MIN) {
            servo1Angle = servo1Angle - step;
            sendArmJoint(1, servo1Angle, 0.02);
        } else {
            servo1Angle = JOINT_MIN;
            playVibrator();
        }
    }

    /**
     * Adds 100 but clamps to 1850, so the last step from 1800 moves only 50.
     */
    private void servos1Plus() {
        if (servo1Angle < JOINT_MAX1) {
            servo1Angle = Math.min(servo1Angle + step, JOINT_MAX1);
            sendArmJoint(1, servo1Angle, 0.02);
        } else {
            servo1Angle = JOINT_MAX1;
            playVibrator();
        }
    }

    /**
     * Same as servos1Minus, for servo 2 with floor JOINT_MIN1.
     */
    private void servos2Minus() {
        if (servo2Angle > JOINT_MIN1) {
            servo2Angle = servo2Angle - step;
            sendArmJoint(2, servo2Angle, 0.02);
        } else {
            servo2Angle = JOINT_MIN1;
            playVibrator();
        }
    }

    /**
     * Adds 100 while below 2500, with no clamp; starting from 1500 the positions stay on hundreds,
     * so ten steps land exactly on 2500.
     */
    private void servos2Plus() {
        if (servo2Angle < JOINT_MAX) {
            servo2Angle = servo2Angle + step;
            sendArmJoint(2, servo2Angle, 0.02);
        } else {
            servo2Angle = JOINT_MAX;
            playVibrator();
        }
    }

    /**
     * Runs on each return to the screen. It reloads the ascamera stream whatever cameraDeep holds,
     * creates a new socket client, and connects it on a background thread so the UI is never
     * blocked. After connecting it waits 500 ms and sends a zero command, which clears any motion
     * left from before.
     */
    @Override
    protected void onResume() {
        url = "http://";
        url += _deviceIp;
        url += ":8080/stream?topic=/ascamera/camera_publisher/rgb0/image";
        mVideoView.loadUrl(url);
        mVideoView.setBackgroundColor(0);
        String host = "ws://" + _deviceIp + ":9090";
        URI uri = URI.create(host);
        client = new JWebSocketClient(uri) {
            @Override
            public void onMessage(String message) {
                Log.e("JWebSClientService", message);
            }
        };
        Thread thread = new Thread("sendThread") {
            public void run() {
                try {
                    //等待连接完成
                    client.connectBlocking();
                    Thread.sleep(500);
                    sendCarCmd(0, 0, 0, 0);
                    Thread.sleep(200);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        thread.start();

        super.onResume();
        // Orientation events feed gravity mode; the listener stays registered in joystick mode,
        // where onSensorChanged returns at once.
        mSensorManager.registerListener(this, mSensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION), SensorManager.SENSOR_DELAY_GAME);
    }

    /**
     * Repeats the unregister that onPause has already done.
     */
    @Override
    protected void onStop() {
        mSensorManager.unregisterListener(this);

        super.onStop();
    }

    /**
     * The stop command goes out before the socket is closed, so the robot halts whenever the
     * screen loses focus.
     */
    @Override
    protected void onPause() {
        sendCarCmd(0, 0, 0, 0);
        mSensorManager.unregisterListener(this);
        WebSocketUtils.disconnectAllSocket(client);
        super.onPause();
    }

    /**
     * Stops further timer ticks first, then blanks, clears and destroys both WebViews and drops
     * any messages still queued on mHandler.
     */
    @Override
    protected void onDestroy() {
        timerShow.cancel();
        mVideoView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
        //清除网页访问留下的缓存
        //由于内核缓存是全局的因此这个方法不仅仅针对webview而是针对整个应用程序.
        mVideoView.clearCache(true);
        mVideoView.destroy();
        mVideoView = null;

        mFullScreenVideoView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
        //清除网页访问留下的缓存
        //由于内核缓存是全局的因此这个方法不仅仅针对webview而是针对整个应用程序.
        mFullScreenVideoView.clearCache(true);
        mFullScreenVideoView.destroy();
        mFullScreenVideoView = null;

        mHandler.removeCallbacksAndMessages(null);
        mSensorManager.unregisterListener(this);
        super.onDestroy();
    }

    private double convertSpeed(int speedValue) {
        // Maps the 10-based slider value to a linear speed. The scaled value is rounded to two
        // places before the division by 100, e.g. 80 → 35.56 + 0.55 = 36.11 → 0.3611. A right turn
        // negates the result, so both ways turn at the same rate.
        return keep2DoubleValue(speedValue * (40 / 90.0) + 0.55) / 100.0;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    /**
     * Gravity mode only. For TYPE_ORIENTATION, values[1] is pitch and values[2] is roll, in
     * degrees. Inside the dead zone (roll strictly between -15 and 30, pitch strictly between -15
     * and 15) the robot stops. Outside it, yDiff and xDiff measure how far roll and pitch pass
     * their limits, and the larger one picks the move. A command goes out only when the chosen
     * direction differs from curOriention.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        if(controlMode)return;
        float[] values = event.values;
        int sensorType = event.sensor.getType();
        switch (sensorType) {
            case Sensor.TYPE_ORIENTATION:
                //手机屏幕朝上
                if (values[2] > RIGHT_ANGLE && values[2] < BACKWARD_ANGLE && values[1] < LEFT_ANGLE && values[1] > RIGHT_ANGLE) {
                    //停止
                    if (curOriention != -2) {
                        handShake.setOriention(-2);
                        curOriention = -2;
                        sendCarCmd(0, 0, 0, 0);
                    }
                    return;
                }
                // Example: roll -25 and pitch 5 give yDiff 10 and xDiff 0, so the robot drives
                // forward; roll 40 and pitch 20 give yDiff 10 and xDiff 5, so it backs up. On a
                // limit itself, such as roll exactly -15 with pitch 0, both diffs are 0 and the
                // else branch picks a right spin.
                double xDiff = 0, yDiff = 0;
                if (values[2] >= BACKWARD_ANGLE) {
                    yDiff = Math.abs(values[2] - BACKWARD_ANGLE);
                } else if (values[2] <= RIGHT_ANGLE) {
                    yDiff = Math.abs(values[2] - RIGHT_ANGLE);
                }
                if (values[1] <= RIGHT_ANGLE) {
                    xDiff = Math.abs(values[1] - RIGHT_ANGLE);
                } else if (values[1] >= LEFT_ANGLE) {
                    xDiff = Math.abs(values[1] - LEFT_ANGLE);
                }
                if (yDiff > xDiff) {
                    // yDiff equals the distance from -15 only when roll is at or below -15, which
                    // means forward; otherwise roll passed 30, which means backward.
                    if (yDiff == Math.abs(values[2] - RIGHT_ANGLE)) {
                        //前进
                        if (curOriention != 0) {
                            handShake.setOriention(0);
                            curOriention = 0;
                            // Tilt drive always sends yaw 0, at the speed in effect when the
                            // direction changed. This path does not update curDirection, so moving
                            // the slider does not resend it.
                            sendCarCmd(getAheadValue(90), getYawValue(90), 0, 0);
                        }
                        return;
                    }

                    //后退
                    if (curOriention != 2) {
                        handShake.setOriention(2);
                        curOriention = 2;
                        sendCarCmd(getAheadValue(270), getYawValue(270), 0, 0);
                    }
                    return;
                } else {
                    // Pitch at or above 15 makes xDiff equal the distance from 15, which means a
                    // left spin; pitch at or below -15 means a right spin.
                    if (xDiff == Math.abs(values[1] - LEFT_ANGLE)) {
                        if (curOriention != 3) {
                            //原地左转
                            handShake.setOriention(3);
                            curOriention = 3;
                            curAngle = 0;
                            sendCarCmd(0, 0, 0, keep2DoubleValue(convertSpeed(speedValue) * 6));
                        }
                    } else {
                        if (curOriention != 1) {
                            //原地右转
                            handShake.setOriention(1);
                            curOriention = 1;
                            curAngle = 0;
                            sendCarCmd(0, 0, 0, keep2DoubleValue(-convertSpeed(speedValue) * 6));
                        }
                    }
                }
                break;
        }

    }


    @Override
    public void onBackPressed() {
        this.finish();
    }

    /**
     * The fullscreen button moves playback to the full-screen WebView and pauses the small one;
     * the back button reverses this and reloads url in the small view. The camera switch rewrites
     * url, so a later full-screen view shows the chosen topic.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.fullscreen_back_button:
                mFullScreenVideoView.stopLoading();
                mVideoView.onResume();
                mVideoView.loadUrl(url);
                videoLayout.setVisibility(View.VISIBLE);
                titleLayout.setVisibility(View.VISIBLE);
                fullScreenLayout.setVisibility(View.GONE);
                break;
            case R.id.hide_view:
                titleLayout.setVisibility(View.GONE);//隐藏布局  但可以唤醒
                break;
            case R.id.left_button:
                finish();
                break;
            case R.id.contact_button:
                ContactDialog.createDialog(getFragmentManager());
                break;
            case R.id.video_take_photo:
                // getBitmap returns whether the capture worked; on success the toast appends
                // MainActivity.photofile_path.
                if (DisplayUtils.getBitmap(mVideoView)) {
                    Toast.makeText(getBaseContext(), getString(R.string.video_take_photo_text) + MainActivity.photofile_path, Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(getBaseContext(), R.string.save_fail, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.fullscreen:
                videoLayout.setVisibility(View.GONE);
                titleLayout.setVisibility(View.GONE);
                fullScreenLayout.setVisibility(View.VISIBLE);
                mFullScreenVideoView.resumeTimers();
                mFullScreenVideoView.loadUrl(url);
                mVideoView.onPause();
                break;
            case R.id.camera_switch:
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

                break;
        }
    }


    //使用send指令控制舵机
    private boolean sendArmJoint(int id, int position, double time) {
        // Publishes one servo move as msg {state: [{id: [id], position: [position]}], duration:
        // time}, with one-element id and position arrays. Button and fling steps pass a duration
        // of 0.02, and the double-tap reset passes 1. Like sendCarCmd, it sends only on an open
        // client, and it returns true on every path.
        try {
            // 发布到话题 /ros_robot_controller/pwm_servo/set_state
            JSONObject subscribe = new JSONObject();
            subscribe.put("op", "publish");
            subscribe.put("topic", "/ros_robot_controller/pwm_servo/set_state");

            // 创建舵机移动的message
            JSONObject positionMsg = new JSONObject();
            JSONArray stateArray = new JSONArray();

            // 设置移动的舵机及角度
            JSONObject servos = new JSONObject();
            JSONArray Ids = new JSONArray();
            Ids.put(id);
            servos.put("id", Ids);
            JSONArray Posi = new JSONArray();
            Posi.put(position);
            servos.put("position", Posi);

            stateArray.put(servos);

            // 设置message
            positionMsg.put("state", stateArray);
            positionMsg.put("duration", time);
            subscribe.put("msg", positionMsg);

            // 发送信息
            Log.i("hiwonder3", subscribe.toString());
            if (client != null && client.isOpen()) {
                client.send(subscribe.toString());
            }
        } catch (Exception e) {

        }
        return true;
    }

    //计时器
    private void SetTimerTaskShowHide() {

        // Every 50 ms the task counts ticks while the title is visible and hides it after 501 of
        // them, posts MSG_SEND_TASK, and posts MSG_HALF_SECOND on every tenth tick. Each held
        // camera button counts ticks while isLongClick is false, and the fourth consecutive tick
        // (about 200 ms) sets the flag. From then on, every tick asks for one more servo step, so
        // a held button moves 100 units per 50 ms.
        timerShow.schedule(new TimerTask() {
            @Override
            public void run() {
                if (titleLayout.getVisibility() == View.VISIBLE) {
                    cntTitle++;
                    if (cntTitle > 10 * 50) {//约25秒后隐藏标题栏
                        Message msg = new Message();
                        msg.what = MSG_HIDE_VIDEO_TITLE;
                        mHandler.sendMessage(msg);
                        cntTitle = 0;
                    }
                } else
                    cntTitle = 0;

                Message msg = new Message();
                msg.what = MSG_SEND_TASK;
                mHandler.sendMessage(msg);
                timerCnt++;

                if (timerCnt >= 10) {
                    msg = new Message();
                    msg.what = MSG_HALF_SECOND;
                    mHandler.sendMessage(msg);
                    timerCnt = 0;
                }
                // A counter resets whenever its button is up or a long press is already active, so
                // each new press starts counting from zero.
                if (cameraLeftMove && !isLongClick) {
                    leftLongClickCnt++;
                    if (leftLongClickCnt > 3) {
                        isLongClick = true;
                        leftLongClickCnt = 0;
                    }
                } else {
                    leftLongClickCnt = 0;
                }
                if (cameraRightMove && !isLongClick) {
                    rightLongClickCnt++;
                    if (rightLongClickCnt > 3) {
                        isLongClick = true;
                        rightLongClickCnt = 0;
                    }
                } else {
                    rightLongClickCnt = 0;
                }
                if (cameraUpMove && !isLongClick) {
                    upLongClickCnt++;
                    if (upLongClickCnt > 3) {
                        isLongClick = true;
                        upLongClickCnt = 0;
                    }
                } else {
                    upLongClickCnt = 0;
                }
                if (cameraDownMove && !isLongClick) {
                    downLongClickCnt++;
                    if (downLongClickCnt > 3) {
                        isLongClick = true;
                        downLongClickCnt = 0;
                    }
                } else {
                    downLongClickCnt = 0;
                }
                // The handler checks isLongClick again because a release on the UI thread can
                // clear it between this post and the message being handled.
                if (isLongClick) {
                    Message msg2 = new Message();
                    msg2.what = MSG_CONTROL_CAMERA;
                    mHandler.sendMessage(msg2);
                }
            }
        }, 0, 50);
    }

    private GestureDetector.OnGestureListener mOnGestureListener = new GestureDetector.OnGestureListener() {

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            Log.i("hiwonder6", "onSingleTapUp: " + e.toString());
            // Any single tap on the video shows the title and restarts its hide count.
            titleLayout.setVisibility(View.VISIBLE);
            cntTitle = 0;
            return false;
        }

        @Override
        public void onShowPress(MotionEvent e) {
            Log.i("hiwonder6", "onShowPress: " + e.toString());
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

        // A fling moves one servo a single step along the larger axis of travel, and only past 70
        // px and above 500 px/s on that axis. A downward fling steps servo 1 up and an upward one
        // steps it down; a fling right steps servo 2 down and a fling left steps it up, matching
        // the camera buttons.
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            Log.i("VideoPlay", "onFling: " + e1.toString() + ", " + e2.toString());
            //竖直滑动控制舵机1，水平滑动控制舵机2
            if (absDiff(e1.getY(), e2.getY()) > absDiff(e2.getX(), e1.getX())) {
                if (absDiff(e2.getY(), e1.getY()) > FLING_MIN_DISTANCE && Math.abs(velocityY) > FLING_MIN_VELOCITY) {
                    if (e2.getY() > e1.getY()) {
                        // Fling Down
                        servos1Plus();
                    } else {
                        // Fling Up
                        servos1Minus();
                    }
                }
            } else {
                if (absDiff(e1.getX(), e2.getX()) > FLING_MIN_DISTANCE && Math.abs(velocityX) > FLING_MIN_VELOCITY) {
                    if (e2.getX() > e1.getX()) {
                        //Fling Right
                        servos2Minus();
                    } else {
                        //Fling Left
                        servos2Plus();
                    }
                }
            }
            return false;
        }

        @Override
        public boolean onDown(MotionEvent e) {
            titleLayout.setVisibility(View.VISIBLE);
            cntTitle = 0;
            //只要触碰了屏幕，就会执行
            return false;
        }
    };

    /**
     * Absolute difference of two coordinates, the same as Math.abs(num1 - num2).
     */
    private float absDiff(float num1, float num2) {
        if (num1 > num2) return num1 - num2;
        return num2 - num1;
    }

    private GestureDetector.OnDoubleTapListener mDoubleTapListener = new GestureDetector.OnDoubleTapListener() {

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            Log.i("hiwonder6", "onSingleTapConfirmed: " + e.toString());
            return false;
        }

        @Override
        public boolean onDoubleTapEvent(MotionEvent e) {
            Log.i("hiwonder6", "onDoubleTapEvent: " + e.toString());
            return false;
        }

        // Recentres both servos at 1500 with a duration of 1, longer than the 0.02 used for single
        // steps.
        @Override
        public boolean onDoubleTap(MotionEvent e) {
            Log.i("hiwonder6", "onDoubleTap: " + e.toString());
            //回原点
            servo1Angle = 1500;
            servo2Angle = 1500;
            sendArmJoint(1, servo1Angle, 1);
            sendArmJoint(2, servo2Angle, 1);
            return false;
        }
    };

    //handler发送  切换是否显示相应参数的框
    class MsgCallBack implements Handler.Callback {
        /**
         * Runs on the main thread because mHandler was built there; the timer thread and the
         * switch listener change the UI only through these messages. Heartbeat counts half-seconds
         * and goes from 6 to 7 and then back to 0, so it cycles through 0–6.
         */
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_HALF_SECOND:
                    Heartbeat++;
                    if (Heartbeat > 6)
                        Heartbeat = 0;
                    break;
                case MSG_HIDE_VIDEO_TITLE:
                    titleLayout.setVisibility(View.GONE);
                    break;
                case MSG_SWITCH_CLOSE:
                    switchButton.setChecked(false);
                    break;
                // When several camera buttons are held, only the first in this order moves: left,
                // right, up, down.
                case MSG_CONTROL_CAMERA:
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
                    break;
                default:
                    break;
            }
            return true;
        }
    }

    /**
     * Buckets a heading in degrees: 45–134 gives 90, 135–224 gives 180 and 225–314 gives 270, and
     * every other value, including 315–359 and negatives, gives 0. For example, 100 gives 90.
     */
    private int getOrientation(int direction) {
        int orientation = 0;
        if (direction >= 45 && direction < 135) {
            orientation = 90;
        } else if (direction >= 135 && direction < 225) {
            orientation = 180;
        } else if (direction >= 225 && direction < 315) {
            orientation = 270;
        }
        return orientation;

    }

    /**
     * 57.3 approximates 180/π, so 90 becomes about 1.57068, just under π/2; the two-place rounding
     * in the callers hides the difference.
     */
    private double getRadians(int angle) {
        double value = angle / 57.3;
        return value;
    }
}
