/*
 * Lets a phone drive a steerable wheeled robot with a six-servo arm. It shows camera streams from
 * port 8080 in WebViews and sends drive, steering and servo commands as JSON publish messages over
 * a WebSocket to port 9090 of the device IP taken from the Intent. Touch widgets only write shared
 * fields (sliderValues, hControlOriention, press flags). A 100 ms Timer turns held presses into
 * Handler messages, and the main-thread MsgCallBack handles them. onResume must run before any
 * command goes out, because it creates and connects the client; onPause disconnects it and
 * onDestroy stops the timer and destroys both WebViews.
 */
package com.Mellador.Pi.Activity.LanderPi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Rect;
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.Mellador.Pi.MainActivity;
import com.Mellador.Pi.R;
import com.Mellador.Pi.connect.JWebSocketClient;
import com.Mellador.Pi.utils.CalcTool;
import com.Mellador.Pi.utils.DisplayUtils;
import com.Mellador.Pi.utils.WebSocketUtils;
import com.Mellador.Pi.view.AckerLFControlView;
import com.Mellador.Pi.view.HorizontalController;
import com.Mellador.Pi.view.VerticalController;
import com.Mellador.Pi.widget.ContactDialog;

import java.io.FileOutputStream;
import java.math.BigDecimal;
import java.net.URI;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * onClick picks its action by view id, and the listeners set up in onCreate cover the other
 * widgets.
 */
public class LanderPiAckerROS2ControlActivity extends Activity implements View.OnClickListener {
    /**
     * Filled from the window metrics in onCreate, but the video scaling below reads
     * MainActivity.screenHigh and MainActivity.screenWidth instead.
     */
    public static int screenWidth;
    public static int screenHight;
    /**
     * Joint limits in degrees, one min/max pair per arm index. servosPlus and servosMinus choose
     * them by index, and servos1Plus/servos1Minus use the JOINT1 pair. controlArm repeats the same
     * numbers as literals, so a change here must be made there too.
     */
    private static final int JOINT1_MIN = -120;
    private static final int JOINT1_MAX = 120;
    private static final int JOINT2_MIN = -70;
    private static final int JOINT2_MAX = 70;
    private static final int JOINT3_MIN = -115;
    private static final int JOINT3_MAX = 120;
    private static final int JOINT4_MIN = -95;
    private static final int JOINT4_MAX = 115;
    private static final int JOINT5_MIN = -90;
    private static final int JOINT5_MAX = 90;
    private static final int SERVO_CLAW_MIN = -10;
    private static final int SERVO_CLAW_MAX = 70;
    /**
     * Both come from Intent extras; if the "deviceip" extra is absent, string concatenation builds
     * URLs containing the text "null".
     */
    private String _deviceIp = "";
    private String _deviceId = "";
    private Handler mHandler;
    /**
     * Counts 100 ms timer ticks toward MSG_HALF_SECOND; every plus/minus press resets it,
     * restarting that half-second count.
     */
    private int timerCnt = 0;
    private WebView mVideoView;
    private RelativeLayout titleLayout;
    private RelativeLayout fullScreenLayout;
    private WebView mFullScreenVideoView;
    private FileOutputStream photofile;
    private Bitmap bmp;
    /**
     * Counts timer ticks while the title bar is visible; any touch on the video resets it, and the
     * bar hides after 251 ticks, about 25 seconds.
     */
    private int cntTitle = 0;
    private int Heartbeat = 0;
    Timer timerShow = new Timer();

    private boolean msgNeedSend = true;
    /**
     * Drive speed on the seekbar's scale (progress + 50). It is persisted under "landerpi_speed"
     * and turned into a velocity by convertSpeed.
     */
    private int speedValue = 80;

    /**
     * All per-servo arrays share one index: index i commands servo i + 1, except index 5, which
     * sendArmJoint sends as id 10. Listeners read the index from the view tag, not the array slot,
     * so each view's tag must hold its own index.
     */
    private HorizontalController[] hControllers = new HorizontalController[6];
    private TextView[] textViews = new TextView[6];
    /**
     * Per-index deflection of the horizontal controllers: 0 left, 1 centre, 2 right. While any
     * entry is 0 or 2, every timer tick makes controlArm move that joint one step.
     */
    private int[] hControlOriention = new int[6];
    /**
     * Last angle sent for each index. The defaults match resetAllServo's initValues, which
     * resetAllServo writes back here.
     */
    private int[] sliderValues = {0, 55, -95, -90, 0, 70};//默认机械臂角度值

    private ImageButton[] servosPlusButton = new ImageButton[6];
    private ImageButton[] servosMinusButton = new ImageButton[6];


    private SharedPreferences sp;
    private LinearLayout controlArmLayout;


    private String url;
    private ImageButton showArmControlBtn;
    private ImageButton cameraSwitch;


    private boolean cameraDeep = true;//默认深度摄像头



    /**
     * Press state shared between the touch listeners (main thread) and the timer task. plusPress
     * or minusPress marks a held button, and the Long flag turns on after enough ticks to start
     * auto-repeat.
     */
    boolean isPlusLongClick = false;
    boolean isMinusLongClick = false;
    boolean plusPress = false;
    boolean minusPress = false;

    private int plusId = 0;
    private int minusId = 0;
    private int plusLongClickCnt = 0;
    private int minusLongClickCnt = 0;

    /**
     * Degrees added or removed per step, both for single taps and for each auto-repeat tick; at a
     * 100 ms tick a held button moves a joint up to 50 degrees per second.
     */
    private int step = 5;
    private GestureDetector mGestureDetector = null;
    /**
     * Last velocities handed to sendCarCmd; zPrev changes only when sendCarCmd is called with turn
     * set to true.
     */
    private double xPrev = 0.0;
    private double yPrev = 0.0;
    private double zPrev = 0.0;
    private ImageView touchView;

    /**
     * touchViewRect is captured in onWindowFocusChanged and then compared in checkTouch against
     * the joint images' current screen bounds.
     */
    private Rect touchViewRect = new Rect();
    private Rect joint2Rect = new Rect();
    private Rect joint3Rect = new Rect();
    private Rect joint4Rect = new Rect();
    private Rect joint4_2Rect = new Rect();
    private ImageView joint2View;
    private ImageView joint3View;
    private ImageView joint4View;
    private ImageView joint4_2View;

    /**
     * Pivot fractions of each joint group's measured size. For a 200 px tall group, 0.95 puts the
     * pivot 190 px down, near the bottom edge.
     */
    private static final float JOINT_2_CENTER_WIDTH = 0.5f; //旋转轴心为中间
    private static final float JOINT_2_CENTER_HEIGHT = 0.95f; // 旋转轴心为由下到上95%
    private static final float JOINT_3_CENTER_WIDTH = 0.5f;
    private static final float JOINT_3_CENTER_HEIGHT = 0.95f;
    private static final float JOINT_4_CENTER_WIDTH = 0.5f;
    private static final float JOINT_4_CENTER_HEIGHT = 0.925f;
    private RelativeLayout joints3;
    private RelativeLayout joints2;
    private RelativeLayout joints1;

    private boolean reseting = false;


    private Button cameraLeft;
    private Button cameraRight;
    /**
     * One flag serves both camera buttons, so a long press on either one switches on repeat for
     * whichever button is held.
     */
    boolean isLongClick;
    private boolean cameraLeftMove = false;
    private boolean cameraRightMove = false;
    private int leftLongClickCnt = 0;
    private int rightLongClickCnt = 0;


    private boolean leftTurnning = false;
    private boolean rightTurnning = false;
    private SeekBar seekbar;
    private TextView tv_size1;
    private SeekBar turnSeek;
    private VerticalController verticalController;
    private AckerLFControlView ackerLFControlView;
    private TextView turnValueTv;
    /**
     * Steering PWM value; 1500 is the midpoint of turnAngleMin..turnAngleMax. turning stays false
     * until the first steering change, and nothing in this class clears it afterwards.
     */
    private int turnAngle = 1500;
    private boolean turning = false;

    /**
     * Fallback stream size, used when CalcTool does not know the device id.
     */
    private int video_Width = 640;
    private int video_Height = 400;

    private int turnAngleMin = 1179;
    private int turnAngleMax = 1821;

    /**
     * Created fresh in each onResume; every sender checks isOpen first, so commands issued before
     * the connection opens are dropped.
     */
    JWebSocketClient client;
    private LinearLayout videoLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_landerpi_acker_ros2_control);

        Log.e("VideoActivity", "onCreate");
        // Creating the Handler here ties it to the main thread, so messages posted from the Timer
        // thread are handled where views may be touched.
        mHandler = new Handler(new MsgCallBack());


        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        screenWidth = metrics.widthPixels;
        screenHight = metrics.heightPixels;
        Log.e("niubility", "屏幕高：" + screenHight);
        mVibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);

        titleLayout = findViewById(R.id.titleView);
        Intent in = getIntent();
        _deviceIp = in.getStringExtra("deviceip");

        _deviceId = in.getStringExtra("deviceid");
        // CalcTool returns -1 for an unknown device id, and the checks below restore the 640x400
        // default.
        video_Width = CalcTool.getDeviceCameraWidth(_deviceId);
        video_Height = CalcTool.getDeviceCameraHeight(_deviceId);
        if (video_Width == -1) {
            video_Width = 640;
        }
        if (video_Height == -1) {
            video_Height = 400;
        }
        mVideoView = findViewById(R.id.video);
        // Percent zoom that fits the frame inside the screen height and three quarters of the
        // width. For a 2400x1080 screen and 640x400 video: min(1080*100/400 = 270, 2400*300/2560 =
        // 281.25) = 270.
        double scale = Math.min(MainActivity.screenHigh * 100.0 / video_Height, MainActivity.screenWidth * 3 * 100.0 / (video_Width * 4));
        mVideoView.setInitialScale((int) scale);
        showArmControlBtn = findViewById(R.id.show_arm);
        showArmControlBtn.setVisibility(View.VISIBLE);

        joint2View = findViewById(R.id.joint_2);
        joint3View = findViewById(R.id.joint_3);
        joint4View = findViewById(R.id.joint_4);
        joint4_2View = findViewById(R.id.joint_4_2);
        touchView = findViewById(R.id.touch);
        joints3 = findViewById(R.id.joints_3);
        joints2 = findViewById(R.id.joints_2);
        joints1 = findViewById(R.id.joints_1);


        videoLayout = (LinearLayout) findViewById(R.id.video_layout);


        fullScreenLayout = (RelativeLayout) findViewById(R.id.fullscreen_layout);

        mFullScreenVideoView = findViewById(R.id.fullscreen_video);
        // Full screen uses the larger ratio, so the frame covers the screen and crops the other
        // axis. Same example: max(270, 2400*100/640 = 375) = 375.
        double max_scale = Math.max(MainActivity.screenHigh * 100.0 / video_Height, MainActivity.screenWidth * 100.0 / video_Width);

        mFullScreenVideoView.setInitialScale((int) max_scale);
        WebSettings settings = mFullScreenVideoView.getSettings();
        // 设置此属性，页面的大小会自适应手机屏幕
        settings.setUseWideViewPort(true);
        //设置WebView加载的页面的模式，也设置为true
        settings.setLoadWithOverviewMode(true);
        // Consuming ACTION_MOVE stops the full-screen page from scrolling or panning; all other
        // actions pass through to the WebView.
        mFullScreenVideoView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    return true;
                } else {
                    return false;
                }
            }
        });


        controlArmLayout = (LinearLayout) findViewById(R.id.control_arm_layout);
        cameraSwitch = findViewById(R.id.camera_switch);
        // The text view, controller and button arrays use the same order (slider5, 4, 3, 2, 6, 1),
        // so one index refers to the same joint in each.
        textViews[0] = findViewById(R.id.slider5_value);
        textViews[1] = findViewById(R.id.slider4_value);
        textViews[2] = findViewById(R.id.slider3_value);
        textViews[3] = findViewById(R.id.slider2_value);
        textViews[4] = findViewById(R.id.slider6_value);
        textViews[5] = findViewById(R.id.slider1_value);
        for (int i = 0; i < textViews.length; i++) {
            textViews[i].setText(String.valueOf(sliderValues[i]));
        }

        hControllers[0] = findViewById(R.id.horizontal_controller5);
        hControllers[1] = findViewById(R.id.horizontal_controller4);
        hControllers[2] = findViewById(R.id.horizontal_controller3);
        hControllers[3] = findViewById(R.id.horizontal_controller2);
        hControllers[4] = findViewById(R.id.horizontal_controller6);
        hControllers[5] = findViewById(R.id.horizontal_controller1);

        // Every controller starts centred (1), so the timer does not move any joint until a
        // controller is deflected.
        for (int i = 0; i < hControlOriention.length; i++) {
            hControlOriention[i] = 1;
        }
        for (int i = 0; i < hControllers.length; i++) {
            hControllers[i].setHorizontalChangeListener(new HorizontalController.HorizontalChangeListener() {
                @Override
                public void onHorizontalChange(View view, int position) {
                    // The tag must be a String holding an integer 0..5; anything else throws here,
                    // or out of bounds in hControlOriention.
                    final int servoId = Integer.parseInt((String) view.getTag());
                    // The message's what stays 0, which matches no case in MsgCallBack. Movement
                    // comes from the timer polling hControlOriention, not from this message.
                    Message msg = new Message();

                    switch (position) {
                        case 0: {
                            Log.d("hiwonder1", "left");
                            hControlOriention[servoId] = 0;
                        }
                        break;
                        case 1: {
                            Log.d("hiwonder1", "mid");
                            hControlOriention[servoId] = 1;
                        }
                        break;
                        case 2: {
                            Log.d("hiwonder1", "right");
                            hControlOriention[servoId] = 2;
                        }
                        break;
                    }
                    mHandler.sendMessage(msg);
                }
            });
        }
        servosPlusButton[0] = findViewById(R.id.right_5);
        servosPlusButton[1] = findViewById(R.id.right_4);
        servosPlusButton[2] = findViewById(R.id.right_3);
        servosPlusButton[3] = findViewById(R.id.right_2);
        servosPlusButton[4] = findViewById(R.id.right_6);
        servosPlusButton[5] = findViewById(R.id.right_1);
        for (int i = 0; i < servosPlusButton.length; i++) {
            servosPlusButton[i].setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    final int servoId = Integer.parseInt((String) v.getTag());
                    switch (event.getAction()) {
                        // Press start: remember which servo, restart the long-press count, and let
                        // the timer decide whether this becomes a hold. Returning false leaves the
                        // button's own pressed-state handling intact.
                        case MotionEvent.ACTION_DOWN:
                            isPlusLongClick = false;
                            timerCnt = 0;
                            plusId = servoId;
                            plusPress = true;
                            break;

                        // Release always steps once, so a tap moves one step. A hold repeats from
                        // the timer and still adds this one last step on release.
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL:
                            isPlusLongClick = false;
                            if (plusPress) {
                                servosPlus(servoId);
                            }
                            plusPress = false;
                            break;
                    }
                    return false;
                }
            });
        }

        servosMinusButton[0] = findViewById(R.id.left_5);
        servosMinusButton[1] = findViewById(R.id.left_4);
        servosMinusButton[2] = findViewById(R.id.left_3);
        servosMinusButton[3] = findViewById(R.id.left_2);
        servosMinusButton[4] = findViewById(R.id.left_6);
        servosMinusButton[5] = findViewById(R.id.left_1);

        for (int i = 0; i < servosMinusButton.length; i++) {
            servosMinusButton[i].setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    final int servoId = Integer.parseInt((String) v.getTag());
                    switch (event.getAction()) {
                        // Mirror of the plus buttons: minusId and minusPress feed the timer's
                        // long-press count and MSG_SERVO_MINUS.
                        case MotionEvent.ACTION_DOWN:
                            isMinusLongClick = false;
                            timerCnt = 0;
                            minusPress = true;
                            minusId = servoId;
                            break;

                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL:
                            isMinusLongClick = false;
                            if (minusPress) {
                                servosMinus(servoId);
                            }
                            minusPress = false;
                            break;
                    }
                    return false;
                }
            });

        }

        sp = getSharedPreferences("landerpi", Context.MODE_PRIVATE);
        // Default is 80, which maps to seekbar progress 30 below.
        speedValue = sp.getInt("landerpi_speed", 80);//第二个参数默认值
        seekbar = (SeekBar) findViewById(R.id.seekbar);
        tv_size1 = (TextView) findViewById(R.id.tv_size1);
        tv_size1.setText(String.valueOf(speedValue));
        seekbar.setProgress(speedValue - 50);
        seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                // Progress 0 gives speed 50; each move is written back with commit, a synchronous
                // write on the main thread.
                speedValue = progress + 50;
                tv_size1.setText(String.valueOf(speedValue));
                sp.edit().putInt("landerpi_speed", speedValue).commit();


            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        turnSeek = (SeekBar) findViewById(R.id.seekbar_turn);
        turnValueTv = (TextView) findViewById(R.id.turn_value);
        // The steering value label is hidden, but the steering listener still updates its text.
        turnValueTv.setVisibility(View.GONE);
        turnSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        cameraLeft = findViewById(R.id.camera_left_btn);
        cameraLeft.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // The left button raises joint 1 (servos1Plus) and the right button lowers it. A
                // tap steps once on release; a hold of more than 3 ticks sets isLongClick and
                // MSG_CONTROL_CAMERA repeats the step.
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        isLongClick = false;
                        cameraLeftMove = true;
                        break;

                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        isLongClick = false;
                        if (cameraLeftMove) {
                            servos1Plus();
                        }
                        cameraLeftMove = false;
                        break;
                }

                return false;
            }
        });

        cameraRight = findViewById(R.id.camera_right_btn);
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
                        if (cameraRightMove) {
                            servos1Minus();
                        }
                        cameraRightMove = false;
                        break;
                }

                return false;
            }
        });
        ackerLFControlView = findViewById(R.id.acker_turn);
        ackerLFControlView.setHorizontalChangeListener(new AckerLFControlView.AckerLFControlChangeListener() {
            @Override
            public void onAckerLFControlChange(View view, int position) {
                // Any steering change marks turning, so later throttle changes resend the current
                // steering angle with each drive command.
                turning = true;
                // Example: position 50 gives whatever CalcTool.map returns for the middle of
                // 1179..1821, subtracted from 3000. A mapped 1179 becomes 1821, so the control
                // runs opposite to the raw map.
                turnAngle = getTurnAngleValue(position);

                Log.i("hiwonder3", "percent:" + position + "     turnAngle:" + turnAngle);
                turnValueTv.setText(String.valueOf(turnAngle));
                sendCarLRCmd(turnAngle);

            }
        });


        verticalController = findViewById(R.id.vertical_controller);
        verticalController.setVerticalChangeListener(new VerticalController.VerticalChangeListener() {
            @Override
            public void onVerticalChange(int position) {

                // Three-position throttle: low means 270 degrees (reverse), mid 0 (stop) and high
                // 90 (forward). These are the angles getAheadValue turns into a signed speed.
                int angle = 0;
                switch (position) {
                    case 0: {
                        Log.d("hiwonder", "low");
                        angle = 270;
                    }
                    break;
                    case 1: {
                        Log.d("hiwonder", "mid");
                        angle = 0;
                    }
                    break;
                    case 2: {
                        Log.d("hiwonder", "high");
                        angle = 90;

                    }
                    break;
                }
                // zPrev is passed back as the angular value with turn set to false, so the stored
                // angular velocity is resent and left unchanged.
                sendCarCmd(getAheadValue(angle), getYawValue(angle), 0, zPrev, false);
                if (turning) {
                    sendCarLRCmd(turnAngle);
                }
            }
        });


        // The detector gets events only from mVideoView's touch listener set in setVideoViewTouch.
        mGestureDetector = new GestureDetector(this, mOnGestureListener);//实现手势识别
        mGestureDetector.setOnDoubleTapListener(mDoubleTapListener);

        setVideoViewTouch();
        SetTimerTaskShowHide();
    }

    private int getTurnAngleValue(int position) {
        // Subtracting from 3000 mirrors the mapped value about 1500. A mapped 1500 stays 1500, and
        // the ends 1179 and 1821 swap places.
        return 3000 - (int) CalcTool.map(position, 0.0, 100.0, turnAngleMin, turnAngleMax);
    }

    public void setVideoViewTouch() {

        // Touches on the video container show the title bar and restart its hide countdown.
        // Returning true consumes them.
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
                // Every touch first reaches the gesture detector (fling, double tap). Then the arm
                // panel, if open, slides out, so touching the video closes it.
                mGestureDetector.onTouchEvent(event);
                if (controlArmLayout.getVisibility() == View.VISIBLE) {
                    Animation anim = AnimationUtils.loadAnimation(getBaseContext(), R.anim.dialog_right_out);
                    controlArmLayout.setVisibility(View.GONE);
                    controlArmLayout.setAnimation(anim);
                }
                return true;
            }
        });
    }

    private double keep2DoubleValue(double doubleParam) {
        // Rounds half up to two decimals. Because new BigDecimal(double) keeps the exact binary
        // value, an input that prints as a halfway value can sit just below the midpoint and round
        // down.
        BigDecimal bigDecimal = new BigDecimal(doubleParam);
        bigDecimal = bigDecimal.setScale(2, BigDecimal.ROUND_HALF_UP);
        return bigDecimal.doubleValue();
    }

    private Vibrator mVibrator;

    private void playVibrator() {
        if (mVibrator != null)
            mVibrator.vibrate(30);//设置震动时间为30ms

    }

    /**
     * Turns a throttle angle into a signed forward speed, using sin or cos by quadrant. With
     * speedValue 80, convertSpeed gives 0.3611. Angle 90 gives 0.3611 * sin(1.5707) ≈ 0.3611,
     * rounded to 0.36. Angle 270 gives -0.3611 * cos(0) = -0.36. Angle 0 gives 0, and angles
     * outside 0..360 also give 0.
     */
    private double getAheadValue(int angle) {
        double aheadValue = 0;
        double currentSpeed = convertSpeed(speedValue);
        if (angle >= 0 && angle <= 90) {
            aheadValue = currentSpeed * Math.sin(getRadians(angle));
        } else if (angle > 90 && angle <= 180) {
            aheadValue = currentSpeed * Math.sin(getRadians(180 - angle));
        } else if (angle > 180 && angle <= 270) {
            aheadValue = -currentSpeed * Math.cos(getRadians(270 - angle));
        } else if (angle > 270 && angle <= 360) {
            aheadValue = -currentSpeed * Math.sin(getRadians(360 - angle));
        }

        aheadValue = new BigDecimal(aheadValue).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();

        return aheadValue;
    }

    private double getYawValue(int angle) {
        // Lateral speed is 0 for every angle, so sendCarCmd always gets a y of 0 from the
        // throttle.
        double yawValue = 0;
        return yawValue;
    }

    private float absDiff(float nums1, float nums2) {
        return nums1 > nums2 ? nums1 - nums2 : nums2 - nums1;
    }

    private double getRadians(int angle) {
        // 57.3 is the rounded number of degrees per radian, so 90 becomes about 1.5707.
        return (double) angle / 57.3;
    }

    /**
     * Publishes a velocity message to /controller/cmd_vel with linear x/y/z and angular z. It is
     * dropped quietly when the client is missing or closed, and JSON errors are swallowed.
     */
    public void sendCarCmd(double vx, double vy, double vz, double angularZ, boolean turn) {
        xPrev = vx;
        yPrev = vy;
        if (turn) {
            zPrev = angularZ;
        }

        try {
            JSONObject root = new JSONObject();
            root.put("op", "publish");
            root.put("topic", "/controller/cmd_vel");
            JSONObject controlCmd = new JSONObject();
            JSONObject linearValue = new JSONObject();
            JSONObject angularValue = new JSONObject();
            linearValue.put("x", vx);
            linearValue.put("y", vy);
            linearValue.put("z", vz);
            angularValue.put("x", 0.0);
            angularValue.put("y", 0.0);
            angularValue.put("z", angularZ);
            controlCmd.put("linear", linearValue);
            controlCmd.put("angular", angularValue);
            root.put("msg", controlCmd);
            Log.i("hiwonder3", root.toString());
            if (client != null && client.isOpen()) {
                client.send(root.toString());
            }
        } catch (Exception e) {
        }
    }

    /**
     * Publishes the steering PWM for servo 3 with a 0.02 s duration. It returns nothing, so
     * callers cannot tell whether the message went out.
     */
    public void sendCarLRCmd(int angle) {

        try {
            JSONObject root = new JSONObject();
            root.put("op", "publish");
            root.put("topic", "/ros_robot_controller/pwm_servo/set_state");
            JSONObject msg = new JSONObject();


            JSONArray jsonArray = new JSONArray();
            JSONObject controlCmd = new JSONObject();

            // id and position are put in as strings like "[3]" and "[1500]". The replace below
            // strips the surrounding quotes, so the text sent reads "id":[3],"position":[1500].
            controlCmd.put("id", "[3]");
            controlCmd.put("position", "[" + angle + "]");

            jsonArray.put(controlCmd);

            msg.put("state", jsonArray);
            msg.put("duration", 0.02);
            root.put("msg", msg);
            String result = root.toString();
            // 去掉引号，让 id 和 position 成为数组
            result = result.replace("\"[", "[").replace("]\"", "]");
            Log.i("hiwonder3", result);
            if (client != null && client.isOpen()) {
                client.send(result);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Servo step opposite to servosPlus. Indices 0..3 move the angle up and indices 4..5 move it
     * down, so each button pair matches its joint's physical direction. At the limit it pins the
     * angle and vibrates instead of sending. Example: index 1 at 70 (JOINT2_MAX) sends nothing and
     * buzzes.
     */
    private void servosMinus(int id) {
        int minAngle;
        int maxAngle;

        if (id == 1) {
            minAngle = JOINT2_MIN;
            maxAngle = JOINT2_MAX;
        } else if (id == 2) {
            minAngle = JOINT3_MIN;
            maxAngle = JOINT3_MAX;
        } else if (id == 3) {
            maxAngle = JOINT4_MAX;
            minAngle = JOINT4_MIN;
        } else if (id == 4) {
            maxAngle = JOINT5_MAX;
            minAngle = JOINT5_MIN;
        } else if (id == 5) {
            minAngle = SERVO_CLAW_MIN;
            maxAngle = SERVO_CLAW_MAX;
        } else {
            minAngle = JOINT1_MIN;
            maxAngle = JOINT1_MAX;
        }

        // The range check runs before the step. With step 5 and values starting on multiples of 5
        // inside the limits, the angle lands exactly on the limit, for example 65 becomes 70 for
        // joint 2.
        if (id <= 3) {
            if (sliderValues[id] < maxAngle) {
                // sendArmJoint targets servo id + 1 (index 5 becomes id 10 inside it), and the
                // slider advances only when it returns true. It returns false when the socket is
                // closed or building the JSON throws, so the shown angle moves only when the
                // command was sent.
                if (sendArmJoint(id + 1, sliderValues[id] + step, 0.1)) {
                    sliderValues[id] += step;
                }
            } else {
                sliderValues[id] = maxAngle;
                playVibrator();
            }
        } else {
            if (sliderValues[id] > minAngle) {
                if (sendArmJoint(id + 1, sliderValues[id] - step, 0.1)) {
                    sliderValues[id] -= step;
                }
            } else {
                sliderValues[id] = minAngle;
                playVibrator();
            }
        }
        // Refreshes the label even when nothing was sent, so a pinned value shows at once.
        textViews[id].setText(String.valueOf(sliderValues[id]));
    }

    /**
     * Indices 0..3 decrease here and indices 4..5 increase. Example: index 2 at -95 sends -100
     * over 0.1 s and stores -100 only if sendArmJoint returns true.
     */
    private void servosPlus(int id) {
        int minAngle;
        int maxAngle;

        if (id == 1) {
            minAngle = JOINT2_MIN;
            maxAngle = JOINT2_MAX;
        } else if (id == 2) {
            minAngle = JOINT3_MIN;
            maxAngle = JOINT3_MAX;
        } else if (id == 3) {
            maxAngle = JOINT4_MAX;
            minAngle = JOINT4_MIN;
        } else if (id == 4) {
            maxAngle = JOINT5_MAX;
            minAngle = JOINT5_MIN;
        } else if (id == 5) {

            minAngle = SERVO_CLAW_MIN;
            maxAngle = SERVO_CLAW_MAX;
        } else {

            minAngle = JOINT1_MIN;
            maxAngle = JOINT1_MAX;
        }
        if (id <= 3) {
            if (sliderValues[id] > minAngle) {
                if (sendArmJoint(id + 1, sliderValues[id] - step, 0.1)) {
                    sliderValues[id] -= step;
                }
            } else {
                sliderValues[id] = minAngle;
                playVibrator();
            }
        } else {
            if (sliderValues[id] < maxAngle) {
                if (sendArmJoint(id + 1, sliderValues[id] + step, 0.1)) {
                    sliderValues[id] += step;
                }
            } else {
                sliderValues[id] = maxAngle;
                playVibrator();
            }

        }
        textViews[id].setText(String.valueOf(sliderValues[id]));
    }


    /**
     * Lowers joint 1 by one step with a 0.05 s move. Unlike servosMinus, it changes
     * sliderValues[0] before sending, ignores the send result and does not refresh textViews[0].
     */
    private void servos1Minus() {
        int id = 0;
        if (sliderValues[id] > JOINT1_MIN) {
            sliderValues[id] -= step;
            sendArmJoint(id + 1, sliderValues[id], 0.05);
        } else {
            sliderValues[id] = JOINT1_MIN;
            playVibrator();
        }
    }

    /**
     * Raises joint 1 the same way, up to JOINT1_MAX (120), buzzing once the limit is reached.
     */
    private void servos1Plus() {
        int id = 0;
        if (sliderValues[id] < JOINT1_MAX) {
            sliderValues[id] += step;
            sendArmJoint(id + 1, sliderValues[id], 0.05);
        } else {
            sliderValues[id] = JOINT1_MAX;
            playVibrator();
        }
    }

    private GestureDetector.OnDoubleTapListener mDoubleTapListener = new GestureDetector.OnDoubleTapListener() {
        @Override
        public boolean onSingleTapConfirmed(MotionEvent ev) {
            Log.i("hiwonder6", "onSingleTapConfirmed: " + ev.toString());
            return false;
        }

        @Override
        public boolean onDoubleTapEvent(MotionEvent ev) {
            Log.i("hiwonder6", "onDoubleTapEvent: " + ev.toString());
            return false;
        }

        @Override
        public boolean onDoubleTap(MotionEvent ev) {
            Log.i("hiwonder6", "onDoubleTap: " + ev.toString());

            // A double tap on the video centres joint 1 over one second.
            sliderValues[0] = 0;
            sendArmJoint(1, sliderValues[0], 1.0);
            return false;
        }
    };

    private GestureDetector.OnGestureListener mOnGestureListener = new GestureDetector.OnGestureListener() {
        @Override
        public boolean onDown(MotionEvent ev) {
            // Any press on the video shows the title bar and restarts its 25-second hide
            // countdown.
            titleLayout.setVisibility(View.VISIBLE);
            cntTitle = 0;
            return false;
        }

        @Override
        public void onShowPress(MotionEvent ev) {
            Log.i("hiwonder6", "onShowPress: " + ev.toString());
        }

        @Override
        public boolean onSingleTapUp(MotionEvent ev) {
            Log.i("hiwonder6", "onSingleTapUp: " + ev.toString());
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
        public void onLongPress(MotionEvent ev) {
            Log.i("hiwonder6", "onLongPress: " + ev.toString());
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            Log.i("hiwonder7", "onFling: " + absDiff(e1.getX(), e2.getX()) + "---" + velocityX);
            // A fling counts only when it covers more than 70 px horizontally and is faster than
            // 500 px/s. A rightward fling lowers joint 1 and a leftward one raises it, one step
            // per fling.
            if (absDiff(e1.getX(), e2.getX()) > FLING_MIN_DISTANCE && Math.abs(velocityX) > FLING_MIN_VELOCITY) {
                if (e2.getX() > e1.getX()) {
                    servos1Minus();
                } else {
                    servos1Plus();
                }

                // msgNeedSend starts true and this listener only sets it true, so the vibration
                // here runs only if something else has cleared the flag.
                if (!msgNeedSend) {
                    msgNeedSend = true;
                    playVibrator();
                }
            }
            return false;
        }
    };
    /**
     * Pixel distance and pixels-per-second thresholds read by onFling above.
     */
    private static final int FLING_MIN_DISTANCE = 70;
    private static final int FLING_MIN_VELOCITY = 500;

    private void resetAllServo() {
        // Home pose for indices 0..5, sent in one message over 1.5 s. Writing sliderValues and the
        // labels first keeps the display in step with the command even if the socket is closed.
        int[] initValues = new int[]{0, 55, -95, -90, 0, 70};
        reseting = true;
        for (int i = 0; i < initValues.length; i++) {
            sliderValues[i] = initValues[i];
            textViews[i].setText(String.valueOf(initValues[i]));
        }
        // The array overload also rotates the on-screen joint images for servo ids 2..4. It
        // returns true whether or not the message was sent.
        sendArmJoint(6, initValues, 1.5);
        sliderValues[0] = 0;
        reseting = false;
    }

    private void backServo() {
        for (int i = 0; i < sliderValues.length; i++) {

            // Replays the stored angles onto the on-screen joint images; only ids 2..4 change
            // anything in setJointAngle.
            setJointAngle(i + 1, sliderValues[i]);
        }
    }

    /**
     * Rotates the arm diagram. Id 2 turns joints3, id 3 turns joints2 and id 4 turns joints1, by
     * the negated angle, so 55 becomes -55 degrees of view rotation around the pivots set in
     * onWindowFocusChanged.
     */
    private void setJointAngle(int id, int angle) {
        if (id == 2) {
            joints3.setRotation(angle * (-1));
        } else if (id == 3) {
            joints2.setRotation(angle * (-1));
        } else if (id == 4) {
            joints1.setRotation(angle * (-1));
        }
    }

    /**
     * Runs on each timer tick while a horizontal controller is deflected, moving every deflected
     * joint one step. Right (2) follows servosPlus's direction and left (0) follows servosMinus's.
     * Limits and pinning match those methods.
     */
    private void controlArm() {
        for (int i = 0; i < hControlOriention.length; i++) {
            int minAngle = -120;
            int maxAngle = 120;

            if (i == 1) {
                maxAngle = 70;
                minAngle = -70;
            } else if (i == 2) {
                maxAngle = 120;
                minAngle = -115;
            } else if (i == 3) {
                maxAngle = 115;
                minAngle = -95;
            } else if (i == 4) {
                maxAngle = 90;
                minAngle = -90;
            } else if (i == 5) {
                minAngle = -10;
                maxAngle = 70;
            }
            if (hControlOriention[i] == 2) {
                // For indices 0..3, right deflection lowers the angle. Example: index 3 at -90
                // with right held sends -95; on the next tick the value equals -95 (the minimum),
                // so it pins and vibrates.
                if (i <= 3) {
                    if (sliderValues[i] > minAngle) {
                        if (sendArmJoint(i + 1, sliderValues[i] - step, 0.1)) {
                            sliderValues[i] -= step;
                        }
                    } else {
                        sliderValues[i] = minAngle;
                        playVibrator();
                    }
                } else {
                    if (sliderValues[i] < maxAngle) {
                        if (sendArmJoint(i + 1, sliderValues[i] + step, 0.1)) {
                            sliderValues[i] += step;
                        }
                    } else {
                        sliderValues[i] = maxAngle;
                        playVibrator();
                    }
                }
                textViews[i].setText(String.valueOf(sliderValues[i]));
            } else if (hControlOriention[i] == 0) {
                if (i <= 3) {
                    if (sliderValues[i] < maxAngle) {
                        if (sendArmJoint(i + 1, sliderValues[i] + step, 0.1)) {
                            sliderValues[i] += step;
                        }
                    } else {
                        sliderValues[i] = maxAngle;
                        playVibrator();
                    }
                } else {
                    if (sliderValues[i] > minAngle) {
                        if (sendArmJoint(i + 1, sliderValues[i] - step, 0.1)) {
                            sliderValues[i] -= step;
                        }
                    } else {
                        sliderValues[i] = minAngle;
                        playVibrator();
                    }

                }
                textViews[i].setText(String.valueOf(sliderValues[i]));


            }
        }
    }

    /**
     * 机械臂动作控制函数
     *
     * @param servoId 舵机id
     * @param angle   舵机角度
     */
    private boolean sendArmJoint(int servoId, int angle, double time) {

        try {
            // Index 5 of the arm arrays reaches here as servoId 6 and is sent as id 10. The others
            // go out unchanged as 1..5.
            if (servoId == 6) {
                servoId = 10;
            }
            JSONObject root = new JSONObject();
            root.put("op", "publish");
            root.put("topic", "/servo_controller");
            JSONObject msg = new JSONObject();

            JSONArray positions = new JSONArray();
            JSONObject position = new JSONObject();
            position.put("id", servoId);
            position.put("position", angle);
            positions.put(position);
            // Angles are sent in degrees, with the move duration in seconds taken from the caller.
            msg.put("position_unit", "deg");
            msg.put("position", positions);
            msg.put("duration", time);
            root.put("msg", msg);
            Log.i("hiwonder3", root.toString());
            // Returning true only after a send lets the step methods keep sliderValues equal to
            // what the robot was told.
            if (client != null && client.isOpen()) {
                client.send(root.toString());
                return true;
            }
        } catch (Exception e) {
        }

        return false;
    }

    /**
     * 机械臂动作控制函数
     *
     * @param servoCnt 舵机个数
     * @param servos   舵机角度
     */
    private boolean sendArmJoint(int servoCnt, int[] servos, double time) {

        try {
            // The loop body runs once and ends at break. JSON errors skip the send but still reach
            // the final return true.
            while (true) {

                JSONObject root = new JSONObject();
                root.put("op", "publish");
                root.put("topic", "/servo_controller");
                JSONObject msg = new JSONObject();

                JSONArray positions = new JSONArray();

                for (int i = 0; i < servos.length; i++) {
                    JSONObject position = new JSONObject();
                    int id;
                    // Array position 5 becomes servo id 10, matching the single-servo overload;
                    // the servoCnt argument is not read.
                    if (i == 5) {
                        id = 10;
                    } else {
                        id = i + 1;
                    }
                    position.put("id", id);
                    position.put("position", servos[i]);
                    positions.put(position);
                    // Only ids 2..4 have joint images to rotate, so the diagram follows the
                    // whole-arm command.
                    if (id >= 2 && id <= 4) {
                        setJointAngle(id, servos[i]);
                    }

                }

                msg.put("position_unit", "deg");
                msg.put("position", positions);
                msg.put("duration", time);
                root.put("msg", msg);

                Log.i("hiwonder3", root.toString());
                if (client != null && client.isOpen()) {
                    client.send(root.toString());
                }
                break;
            }
        } catch (Exception e) {
        }

        return true;
    }

    public boolean checkTouch() {
        // Clearing each rect first keeps bounds from an earlier call from carrying over when a
        // view reports nothing.
        joint2Rect.setEmpty();
        joint3Rect.setEmpty();
        joint4Rect.setEmpty();
        joint4_2Rect.setEmpty();
        joint2View.getGlobalVisibleRect(joint2Rect);
        joint3View.getGlobalVisibleRect(joint3Rect);
        joint4View.getGlobalVisibleRect(joint4Rect);
        joint4_2View.getGlobalVisibleRect(joint4_2Rect);
        boolean result = false;
        // Rect.intersects needs real overlap, so an empty rect, including touchViewRect before
        // focus arrives, never matches.
        if (Rect.intersects(joint2Rect, touchViewRect)) {
            Log.i("hiwonder5", "joint2Rect包含");
            result = true;
        }
        if (Rect.intersects(joint3Rect, touchViewRect)) {
            Log.i("hiwonder5", "joint3Rect包含");
            result = true;
        }
        if (Rect.intersects(joint4Rect, touchViewRect)) {
            Log.i("hiwonder5", "joint4Rect包含");
            result = true;
        }
        if (Rect.intersects(joint4_2Rect, touchViewRect)) {
            Log.i("hiwonder5", "joint4_2Rect包含");
            result = true;
        }
        Log.i("hiwonder5", "touch rect:" + touchViewRect.toString());
        Log.i("hiwonder5", "joint2Rect rect:" + joint2Rect.toString());
        Log.i("hiwonder5", "joint3Rect rect:" + joint3Rect.toString());
        Log.i("hiwonder5", "joint4Rect rect:" + joint4Rect.toString());
        return result;
    }

    @Override
    public void onBackPressed() {
        // Sends the home pose before closing, while the client may still be open; onPause
        // disconnects it after finish.
        resetAllServo();
        finish();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.left_button: {
                resetAllServo();
                finish();
            }
            break;

            case R.id.reset_btn: {
                resetAllServo();
            }
            break;

            case R.id.camera_switch: {
                // cameraDeep starts true and flips before use, so the first tap loads the
                // depth_cam/image_raw topic with the camera2 icon, and the next tap loads
                // depth_cam/rgb/image_raw. Either way this replaces the rgb0 stream that onResume
                // loaded.
                cameraDeep = !cameraDeep;
                url = "http://";
                url += _deviceIp;
                if (cameraDeep) {
                    //深度摄像头
                    cameraSwitch.setImageResource(R.drawable.jetautopro_camera1);
                    url += ":8080/stream?topic=/depth_cam/rgb/image_raw&type=ros_compressed";
                    mVideoView.loadUrl(url);
                } else {
                    //普通摄像头
                    cameraSwitch.setImageResource(R.drawable.jetautopro_camera2);
                    url += ":8080/stream?topic=/depth_cam/image_raw&type=ros_compressed";
                    mVideoView.loadUrl(url);
                }
            }
            break;

            case R.id.show_arm: {
                if (controlArmLayout.getVisibility() == View.VISIBLE) {
                    Animation anim = AnimationUtils.loadAnimation(getBaseContext(), R.anim.dialog_right_out);
                    controlArmLayout.setVisibility(View.GONE);
                    controlArmLayout.setAnimation(anim);
                } else {
                    Animation anim = AnimationUtils.loadAnimation(getBaseContext(), R.anim.dialog_left_in);
                    controlArmLayout.setVisibility(View.VISIBLE);
                    controlArmLayout.setAnimation(anim);
                }

            }

            break;

            case R.id.hide_view: {
                titleLayout.setVisibility(View.GONE);
            }
            break;

            case R.id.contact_button: {
                ContactDialog.createDialog(getFragmentManager());
            }
            break;

            case R.id.video_take_photo: {

                // DisplayUtils.getBitmap reports whether the capture of mVideoView was saved; the
                // success toast appends MainActivity.photofile_path.
                boolean isTure = DisplayUtils.getBitmap(mVideoView);
                if (isTure) {
                    Toast.makeText(getBaseContext(), getString(R.string.video_take_photo_text) + MainActivity.photofile_path, Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(getBaseContext(), R.string.save_photo_fail, Toast.LENGTH_LONG).show();
                }
            }
            break;

            case R.id.fullscreen: {
                videoLayout.setVisibility(View.GONE);
                titleLayout.setVisibility(View.GONE);
                fullScreenLayout.setVisibility(View.VISIBLE);
                // The full-screen view loads the current url, and the small view is paused so only
                // one page stays active while the other is hidden.
                mFullScreenVideoView.loadUrl(url);
                mVideoView.onPause();
                if (controlArmLayout.getVisibility() == View.VISIBLE) {
                    Animation anim = AnimationUtils.loadAnimation(getBaseContext(), R.anim.dialog_right_out);
                    controlArmLayout.setVisibility(View.GONE);
                    controlArmLayout.setAnimation(anim);
                }
            }
            break;
            case R.id.fullscreen_back_button: {
                // Loading an empty page stops the full-screen stream before the small view resumes
                // and reloads the same url.
                mFullScreenVideoView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
                mVideoView.onResume();
                mVideoView.loadUrl(url);
                videoLayout.setVisibility(View.VISIBLE);
                titleLayout.setVisibility(View.VISIBLE);
                fullScreenLayout.setVisibility(View.GONE);

            }
            break;

            default:
                break;
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Called once focus arrives, after layout, so measured sizes and screen bounds are real
        // here; in onCreate they would still be 0.
        touchViewRect.setEmpty();
        touchView.getGlobalVisibleRect(touchViewRect);

        joints3.setPivotX(JOINT_3_CENTER_WIDTH * joints3.getMeasuredWidth());
        joints3.setPivotY(JOINT_3_CENTER_HEIGHT * joints3.getMeasuredHeight());
        joints2.setPivotX(JOINT_2_CENTER_WIDTH * joints2.getMeasuredWidth());
        joints2.setPivotY(JOINT_2_CENTER_HEIGHT * joints2.getMeasuredHeight());
        // joints1 uses the JOINT_4 fractions, so its pivot sits at 92.5% of its height.
        joints1.setPivotX(JOINT_4_CENTER_WIDTH * joints1.getMeasuredWidth());
        joints1.setPivotY(JOINT_4_CENTER_HEIGHT * joints1.getMeasuredHeight());
    }

    @Override
    protected void onResume() {
        url = "http://";
        url += _deviceIp;

        // Each resume reloads this stream, replacing any topic chosen with camera_switch before
        // the pause.
        url += ":8080/stream?topic=/ascamera/camera_publisher/rgb0/image";
        mVideoView.loadUrl(url);
        mVideoView.setBackgroundColor(0);
        // A new client per resume, because onPause disconnects the previous one. Incoming messages
        // are only logged.
        URI uri = URI.create("ws://" + _deviceIp + ":9090");
        client = new JWebSocketClient(uri) {
            @Override
            public void onMessage(String message) {
                Log.e("JWebSClientService", message);
            }
        };

        // connectBlocking waits for the handshake, so it runs off the main thread. The pauses then
        // let the link settle before a zero-velocity stop command and the home pose. resetAllServo
        // touches views, so it goes back to the UI thread.
        new Thread("sendThread") {
            @Override
            public void run() {
                try {
                    //连接
                    client.connectBlocking();
                    Thread.sleep(500);
                    sendCarCmd(0, 0, 0, 0, false);
                    Thread.sleep(200);
                    runOnUiThread(() -> resetAllServo());

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onPause() {
        // Disconnecting here means no command can be sent while the activity is in the background.
        WebSocketUtils.disconnectAllSocket(client);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Cancelling the timer first stops new messages from reaching the handler while the views
        // are being destroyed. The last line drops any messages already queued.
        timerShow.cancel();

        // Each WebView gets a blank page and an empty cache before destroy. The references are
        // then nulled, so later use fails with NullPointerException instead of touching a
        // destroyed view.
        mVideoView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
        mVideoView.clearCache(true);
        mVideoView.destroy();
        mVideoView = null;

        mFullScreenVideoView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
        mFullScreenVideoView.clearCache(true);
        mFullScreenVideoView.destroy();
        mFullScreenVideoView = null;
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * Message ids exchanged between the timer task and MsgCallBack. MSG_SEND_TASK,
     * MSG_CONTROL_LEFT and MSG_CONTROL_RIGHT have no case in MsgCallBack and fall to its default.
     */
    public static final int MSG_HIDE_VIDEO_TITLE = 0x01;    // 隐藏拍照和全屏的标题
    public static final int MSG_HIDE_HANDSHAKE = 0x02;
    public static final int MSG_SEND_TASK = 0x03;        // 定时器发送的任务
    public static final int MSG_HIDE_ATTITUDE = 0x04;
    public static final int MSG_HALF_SECOND = 0x05;
    public static final int MSG_DISTANCE_UPDATA = 0x06;
    public static final int MSG_PLAYTYPE_SUCCESS = 0x07;
    public static final int MSG_PLAYTYPE_FAIL = 0x08;
    public static final int MSG_SEND_MOVE_COMMAND = 0x09;
    public static final int MSG_HORIZONTAL_SLIDER_CHANGE = 0x0a;
    public static final int MSG_SERVO_PLUS = 0x0b;
    public static final int MSG_SERVO_MINUS = 0x0c;
    public static final int MSG_SWITCH_CLOSE = 0x0d;
    public static final int MSG_CONTROL_CAMERA = 0x0e;
    public static final int MSG_CONTROL_LEFT = 0x0f;
    public static final int MSG_CONTROL_RIGHT = 0x10;


    /**
     * Ticks every 100 ms from time 0 on the Timer's own thread. It only reads and updates counters
     * and flags; any view or socket work is posted to mHandler for the main thread.
     */
    private void SetTimerTaskShowHide() {
        timerShow.schedule(new TimerTask() {
            @Override
            public void run() {
                //判断标题页是否显示
                if (titleLayout.getVisibility() == View.VISIBLE) {
                    cntTitle++;
                    if (cntTitle > 250)
                    {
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
                // Every 5 ticks, about every 500 ms, this posts MSG_HALF_SECOND.
                if (timerCnt >= 5) {
                    Message msg1 = new Message();
                    msg1.what = MSG_HALF_SECOND;
                    mHandler.sendMessage(msg1);
                    timerCnt = 0;
                }
                int flag = 0;
                for (int i = 0; i < hControlOriention.length; i++) {

                    if (hControlOriention[i] == 0 || hControlOriention[i] == 2) {
                        flag = 1;
                    }
                }
                if (flag != 0) {
                    Message msg1 = new Message();
                    msg1.what = MSG_HORIZONTAL_SLIDER_CHANGE;
                    mHandler.sendMessage(msg1);
                }
                // A plus press becomes a long press on the 5th tick after the counter starts
                // (count greater than 4), roughly half a second. From then on MSG_SERVO_PLUS is
                // posted every tick until release clears the flag.
                if (plusPress && (!isPlusLongClick)) {
                    plusLongClickCnt++;
                    if (plusLongClickCnt > 4) {
                        isPlusLongClick = true;
                        plusLongClickCnt = 0;
                    }
                } else {
                    plusLongClickCnt = 0;
                }
                if (minusPress && (!isMinusLongClick)) {
                    minusLongClickCnt++;
                    if (minusLongClickCnt > 4) {
                        isMinusLongClick = true;
                        minusLongClickCnt = 0;
                    }
                } else {
                    minusLongClickCnt = 0;
                }
                if (isPlusLongClick) {
                    Message msg1 = new Message();
                    msg1.what = MSG_SERVO_PLUS;
                    mHandler.sendMessage(msg1);
                }
                if (isMinusLongClick) {
                    Message msg1 = new Message();
                    msg1.what = MSG_SERVO_MINUS;
                    mHandler.sendMessage(msg1);
                }

                if (leftTurnning) {
                    Message msg1 = new Message();
                    msg1.what = MSG_CONTROL_LEFT;
                    mHandler.sendMessage(msg1);
                }

                if (rightTurnning) {
                    Message msg1 = new Message();
                    msg1.what = MSG_CONTROL_RIGHT;
                    mHandler.sendMessage(msg1);
                }


                // Camera buttons switch to repeat sooner, on the 4th tick (count greater than 3),
                // about 400 ms.
                if (cameraLeftMove && (!isLongClick)) {
                    leftLongClickCnt++;
                    if (leftLongClickCnt > 3) {
                        isLongClick = true;
                        leftLongClickCnt = 0;
                    }
                } else {
                    leftLongClickCnt = 0;
                }
                if (cameraRightMove && (!isLongClick)) {
                    rightLongClickCnt++;
                    if (rightLongClickCnt > 3) {
                        isLongClick = true;
                        rightLongClickCnt = 0;
                    }
                } else {
                    rightLongClickCnt = 0;
                }
                if (isLongClick) {
                    Message msg1 = new Message();
                    msg1.what = MSG_CONTROL_CAMERA;
                    mHandler.sendMessage(msg1);
                }

            }
        }, 0x00, 100);
    }

    private double convertSpeed(int schedule) {
        // Maps the seekbar speed to a linear velocity. Example: 80 * 0.4444... + 0.55 = 36.1056,
        // rounded to 36.11, divided by 100 gives 0.3611; speed 50 gives 0.2278.
        return keep2DoubleValue(schedule * 0.4444444444444444 + 0.55) / 100.0;
    }

    class MsgCallBack implements Handler.Callback {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_HIDE_VIDEO_TITLE:
                    titleLayout.setVisibility(View.GONE);
                    break;
                case MSG_HALF_SECOND:
                    Heartbeat++;
                    if (Heartbeat > 6) {
                        Heartbeat = 0;
                    }
                    break;
                case MSG_CONTROL_CAMERA:
                    // isLongClick is checked again because a release can clear it between the
                    // timer posting and this handler running. If both buttons are held, left wins.
                    if (isLongClick) {
                        if (cameraLeftMove) {
                            servos1Plus();
                        } else if (cameraRightMove) {
                            servos1Minus();
                        }
                    }
                    break;
                case MSG_HORIZONTAL_SLIDER_CHANGE:
                    controlArm();
                    break;
                case MSG_SERVO_PLUS:
                    servosPlus(plusId);
                    break;
                case MSG_SERVO_MINUS:
                    servosMinus(minusId);
                    break;
                default:
                    break;
            }
            // Returning true marks every message as handled, including ids that fall through to
            // the default case.
            return true;
        }
    }
}
