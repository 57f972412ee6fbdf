/*
 * Drives a robot base and a six-servo arm from an Android screen by sending JSON publish frames
 * over a WebSocket to port 9090 of the address passed in the launch intent, and shows the camera
 * stream from port 8080 in a WebView. Joystick moves, tilt readings, the turn buttons and the
 * speed bar all end in sendCarCmd, which remembers the last linear x and y and, when asked, the
 * angular rate, so later calls can reuse them. Arm buttons, the horizontal sliders, swipes and
 * double taps end in sendArmJoint, and the step methods advance the per-slot angles in
 * sliderValues only when a frame actually went out. A 100 ms Timer thread does no UI work itself;
 * it counts held presses and posts codes to mHandler, whose MsgCallBack repeats arm steps and
 * hides the title bar on the main thread. onResume must run before any frame can go out, since it
 * builds the socket client, connects it off the main thread, stops the base and resets the arm;
 * onPause stops the base again and disconnects.
 */
package com.Mellador.Pi.Activity.LanderPi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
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
import com.Mellador.Pi.component.HandShake;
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

/**
 * ROS2 控制页面。
 *
 * ROS2 WebSocket 消息格式：
 *   底盘: {"op":"publish","topic":"/controller/cmd_vel","msg":{"linear":{"x":0,"y":0,"z":0},"angular":{"x":0,"y":0,"z":0}}}
 *   机械臂: {"op":"publish","topic":"/servo_controller","msg":{"position_unit":"deg","position":[{"id":N,"position":P}],"duration":D}}
 *   手爪(id=6): {"position":[{"id":10,"position":P}]}
 *
 * 视频流地址: http://<IP>:8080/stream?topic=/ascamera/camera_publisher/rgb0/image
 */

public class LanderPiTankROS2ControlActivity extends Activity implements HandShake.DirectionListener, View.OnClickListener, SensorEventListener {

    /**
     * Pulsed for 30 ms by playVibrator, mainly when an arm step is refused because its slot
     * already sits on a limit.
     */
    private Vibrator mVibrator;
    /**
     * On-screen joystick; it reports moves through onDirection, and tilt mode calls setOriention
     * on it so the stick mirrors the chosen direction, with -2 as the centred state.
     */
    private HandShake handShake;

    /**
     * Codes for the what field of messages posted to mHandler, mostly from the Timer thread;
     * MsgCallBack acts on them on the main thread.
     */
    public static final int MSG_HIDE_VIDEO_TITLE    = 0x01;
    public static final int MSG_HIDE_HANDSHAKE      = 0x02;
    public static final int MSG_SEND_TASK           = 0x03;
    public static final int MSG_HIDE_ATTITUDE       = 0x04;
    public static final int MSG_HALF_SECOND         = 0x05;
    public static final int MSG_DISTANCE_UPDATA     = 0x06;
    public static final int MSG_PLAYTYPE_SUCCESS    = 0x07;
    public static final int MSG_PLAYTYPE_FAIL       = 0x08;
    public static final int MSG_SEND_MOVE_COMMAND   = 0x09;
    public static final int MSG_HORIZONTAL_SLIDER_CHANGE = 0x0a;
    public static final int MSG_SERVO_PLUS          = 0x0b;
    public static final int MSG_SERVO_MINUS         = 0x0c;
    public static final int MSG_SWITCH_CLOSE        = 0x0d;
    public static final int MSG_CONTROL_CAMERA      = 0x0e;

    /**
     * Tilt thresholds in degrees for onSensorChanged: roll (values[2]) strictly between -15 and 30
     * and pitch (values[1]) strictly between -15 and 15 form a dead zone where the base is
     * stopped; FORWARD and BACKWARD bound roll, LEFT and RIGHT bound pitch.
     */
    public static final int FORWARD_ANGLE  = -15;
    public static final int BACKWARD_ANGLE = 30;
    public static final int LEFT_ANGLE     = 15;
    public static final int RIGHT_ANGLE    = -15;

    /**
     * Robot address from the launch intent; it is the host of both the video URLs and the
     * WebSocket URI built in onResume and onClick.
     */
    private String _deviceIp = "";
    private String _deviceId = "";
    private String url;
    /**
     * Stream size used only to compute the WebViews' initial zoom; onCreate replaces these with
     * the values CalcTool gives for the device id, falling back to 640 or 400 when a lookup
     * returns -1.
     */
    private int video_Width = 640;
    private int video_Height = 400;

    /**
     * Display size in pixels, written in onCreate; the zoom math there reads MainActivity's copies
     * instead.
     */
    public static int screenWidth;
    public static int screenHight;
    private ImageView touchView;
    private ImageView joint2View;
    private ImageView joint3View;
    private ImageView joint4View;
    private ImageView joint4_2View;
    private Handler mHandler;
    private WebView mVideoView;
    private RelativeLayout titleLayout;

    private LinearLayout videoLayout;
    private RelativeLayout fullScreenLayout;
    private WebView mFullScreenVideoView;

    /**
     * Counts 100 ms timer ticks toward the half-second message; a press on any arm step button
     * restarts it at 0.
     */
    private int timerCnt = 0;
    /**
     * Ticks the title bar has stayed visible; the timer hides the bar once this passes 250, and
     * touches on the video set it back to 0.
     */
    private int cntTitle = 0;
    /**
     * Cycles 0 to 6, one step per half-second message.
     */
    private int Heartbeat = 0;
    /**
     * Single background thread that runs the 100 ms task from SetTimerTaskShowHide; onDestroy
     * cancels it.
     */
    Timer timerShow = new Timer();

    /**
     * Starts true and is read only in onFling, where a false value would give one vibration and be
     * set back to true.
     */
    private boolean msgNeedSend = true;
    /**
     * Which control owns drive input; -1 means none, and onDirection claims it for the joystick on
     * its first call.
     */
    private int touchViewId = -1;

    private FileOutputStream photofile;
    private Bitmap bmp;
    /**
     * Speed bar value, progress plus 50, saved under landerpi_speed; convertSpeed turns it into
     * the velocity figures sent to the base.
     */
    private int speedValue = 80;
    private SeekBar seekbar;
    private TextView tv_size1;
    private Button ibtn_left1;
    private Button ibtn_right1;
    /**
     * Preferences file landerpi, which keeps the speed across launches.
     */
    private SharedPreferences sp;
    private SwitchButton switchButton;

    /**
     * Per-slot arm controls. Slot i is sent as servo id i+1, except slot 5, which goes out as id
     * 10; onCreate fills them in the order controller5, 4, 3, 2, 6, 1, and each view's tag must
     * hold its slot number as a string.
     */
    private HorizontalController []hControllers=new HorizontalController[6];
    private TextView[] textViews =new TextView[6];
    /**
     * Per-slot slider state: 0 left, 1 centred, 2 right. While any slot is 0 or 2, every timer
     * tick posts MSG_HORIZONTAL_SLIDER_CHANGE and controlArm moves that slot one step.
     */
    private int[]hControlOriention=new int[6];
    /**
     * Last commanded angle of each slot in degrees, starting at the same pose resetAllServo sends;
     * every start value and every limit is a multiple of 5, so 5-degree steps land exactly on the
     * limits.
     */
    private int[] sliderValues={0, 55, -95, -90, 0, 70};
    private ImageButton[]servosPlusButton=new ImageButton[6];
    private ImageButton[]servosMinusButton=new ImageButton[6];
    /**
     * Which stream the camera switch shows; it starts true and the first tap flips it to false,
     * loading the depth topic.
     */
    private boolean cameraDeep = true;
    private ImageButton cameraSwitch;
    /**
     * Shared by both camera buttons: the timer sets it after a hold of more than three ticks,
     * after which each tick posts MSG_CONTROL_CAMERA; both buttons clear it on down and on up.
     */
    boolean isLongClick;
    /**
     * The long-click flags become true after the matching button has been held for more than four
     * ticks; plusPress and minusPress are true between its down and up.
     */
    boolean isPlusLongClick = false;
    boolean isMinusLongClick = false;
    boolean plusPress = false;
    boolean minusPress = false;
    /**
     * Slot of the plus or minus button last pressed, used by the repeated steps MsgCallBack runs
     * during a hold.
     */
    private int plusId = 0;
    private int minusId = 0;
    private int plusLongClickCnt = 0;
    private int minusLongClickCnt = 0;
    /**
     * Degrees added or removed per tap, per hold tick and per slider tick.
     */
    private int step = 5;

    /**
     * True for joystick driving, false for tilt driving; the switch sets it to the opposite of its
     * checked state.
     */
    private boolean controlMode = true;
    private LinearLayout controlArmLayout;
    /**
     * Last direction chosen by tilt mode, with the joystick's numbering: -2 none, 0 forward, 2
     * backward, 3 left turn, 1 right turn; a new command is sent only when this changes.
     */
    private int curOriention = -2;
    /**
     * Last joystick index passed to sendOrientionCmd; -2 and -1 mean stopped, so the speed bar
     * resends only real directions.
     */
    private int curDirection = -2;
    private GestureDetector mGestureDetector = null;
    /**
     * A horizontal swipe on the video must cover more than 70 pixels at more than 500 pixels per
     * second to move slot 0.
     */
    private static final int FLING_MIN_DISTANCE=70;
    private static final int FLING_MIN_VELOCITY=500;
    /**
     * Last values given to sendCarCmd: xPrev and yPrev on every call, zPrev only when its flag is
     * true, so a held turn's rate survives joystick commands.
     */
    private double xPrev=0;
    private double yPrev=0;
    private double zPrev=0;
    private SensorManager mSensorManager;
    private Button cameraLeft;
    private Button cameraRight;

    /**
     * Rotation pivots of the joint drawings as fractions of their measured size, applied in
     * onWindowFocusChanged: horizontally centred and near the bottom edge.
     */
    private static final float JOINT_2_CENTER_WIDTH=0.5f;
    private static final float JOINT_2_CENTER_HEIGHT=0.95f;
    private static final float JOINT_3_CENTER_WIDTH=0.5f;
    private static final float JOINT_3_CENTER_HEIGHT=0.95f;
    private static final float JOINT_4_CENTER_WIDTH=0.5f;
    private static final float JOINT_4_CENTER_HEIGHT=0.925f;
    private Matrix matrix = new Matrix();
    /**
     * Screen bounds of the touch marker, captured in onWindowFocusChanged, and of each joint
     * drawing, refilled by checkTouch.
     */
    private Rect touchViewRect = new Rect();
    private Rect joint2Rect = new Rect();
    private Rect joint3Rect = new Rect();
    private Rect joint4Rect = new Rect();
    private Rect joint4_2Rect = new Rect();
    /**
     * True only while resetAllServo runs.
     */
    private boolean reseting = false;
    /**
     * Rotating groups of the arm drawing; setJointAngle turns joints3 for id 2, joints2 for id 3
     * and joints1 for id 4.
     */
    private RelativeLayout joints3;
    private RelativeLayout joints2;
    private RelativeLayout joints1;

    // ROS2 舵机限位（单位：度）
    private static final int JOINT1_MIN = -120, JOINT1_MAX =  120;
    /**
     * Limits for slots 1 to 5 in that order; slot 0 uses JOINT1's ±120, but servosPlus,
     * servosMinus and the camera steps write 120 directly and controlArm repeats all of these
     * numbers inline, so a new limit must be set in each place.
     */
    private static final int JOINT2_MIN = -70,  JOINT2_MAX =   70;
    private static final int JOINT3_MIN = -115, JOINT3_MAX =  120;
    private static final int JOINT4_MIN = -95,  JOINT4_MAX =  115;
    private static final int JOINT5_MIN = -90,  JOINT5_MAX =   90;
    private static final int SERVO_CLAW_MIN = -10, SERVO_CLAW_MAX = 70;

    /**
     * True while the matching camera button is held; MsgCallBack checks left first, so left wins
     * if both are set.
     */
    private boolean cameraLeftMove = false;
    private boolean cameraRightMove = false;
    private int leftLongClickCnt = 0;
    private int rightLongClickCnt = 0;


    // ROS2 底盘转向状态（长按时持续控制）
    private boolean leftTurnning  = false;
    /**
     * Read by the speed bar so that a held turn is resent at the new rate.
     */
    private boolean rightTurnning = false;

    /**
     * Rebuilt in every onResume and disconnected in onPause; each send checks that it is non-null
     * and open, so frames made before the connection completes are dropped.
     */
    JWebSocketClient client;

    public LanderPiTankROS2ControlActivity() {
    }

    /**
     * Finds every view, computes the stream zoom, wires all touch, slider and switch listeners,
     * restores the saved speed and finally starts the 100 ms timer; client is still null here, so
     * any send made before onResume is skipped.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_landerpi_tank_ros2_control);
        Log.e("VideoActivity", "onCreate");
        // Handler built on the main thread with MsgCallBack, so messages posted from the Timer
        // thread do their UI work on the main thread.
        mHandler = new Handler(new MsgCallBack());
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        screenWidth = dm.widthPixels;
        screenHight = dm.heightPixels;
        Log.e("niubility", "屏幕高：" + screenHight);
        mVibrator = (Vibrator) getSystemService(getBaseContext().VIBRATOR_SERVICE);
        titleLayout = (RelativeLayout) this.findViewById(R.id.titleView);
        Intent in = getIntent();
        _deviceIp = in.getStringExtra("deviceip");
        _deviceId = in.getStringExtra("deviceid");
        // A -1 from either lookup falls back to 640 or 400 just below.
        video_Width = CalcTool.getDeviceCameraWidth(_deviceId);
        video_Height = CalcTool.getDeviceCameraHeight(_deviceId);
        if (video_Width == -1) video_Width = 640;
        if (video_Height == -1) video_Height = 400;
        mVideoView = (WebView) findViewById(R.id.video);

        // Zoom percent for the small view is the smaller of a height fit and a fit to 3/4.2 of the
        // screen width: a 1080-high, 2340-wide screen with 640 by 400 video gives 108000/400 = 270
        // and 702000/2688 = 261.2, so the scale is 261.
        double width = MainActivity.screenHigh*100D / video_Height;
        double height = MainActivity.screenWidth*3*100D / (video_Width*4.2D);
        double size = Math.min(width, height);
        mVideoView.setInitialScale((int)size);
        joint2View = (ImageView) this.findViewById(R.id.joint_2);
        joint3View = (ImageView) this.findViewById(R.id.joint_3);
        joint4View = (ImageView) this.findViewById(R.id.joint_4);
        joint4_2View = (ImageView) this.findViewById(R.id.joint_4_2);
        touchView = (ImageView) this.findViewById(R.id.touch);
        joints3 = (RelativeLayout) this.findViewById(R.id.joints_3);
        joints2 = (RelativeLayout) this.findViewById(R.id.joints_2);
        joints1 = (RelativeLayout) this.findViewById(R.id.joints_1);
        videoLayout = (LinearLayout) this.findViewById(R.id.video_layout);
        fullScreenLayout = (RelativeLayout) this.findViewById(R.id.fullscreen_layout);
        mFullScreenVideoView = (WebView) this.findViewById(R.id.fullscreen_video);

        // Full screen takes the larger ratio, so the video covers the screen and is cropped: the
        // same screen gives max(270, 365.6) and a scale of 365.
        double fullScreenSize = Math.max(MainActivity.screenHigh*100D / video_Height, MainActivity.screenWidth*100D / video_Width);
        mFullScreenVideoView.setInitialScale((int)fullScreenSize);
        WebSettings webSettings=mFullScreenVideoView.getSettings();
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        // 全屏视频拦截滑动
        mFullScreenVideoView.setOnTouchListener((view, motionEvent) -> {
            if (motionEvent.getAction() == MotionEvent.ACTION_MOVE) {
                return true;
            }
            return false;
        });

        // The gesture detector these touches feed is created near the end of this method, before
        // any touch can arrive.
        setVideoViewTouch();
        mSensorManager=(SensorManager)getSystemService(SENSOR_SERVICE);
        handShake = findViewById(R.id.hand_shakex);
        handShake.setDirectionListener(this);
        controlArmLayout = (LinearLayout) this.findViewById(R.id.control_arm_layout);
        cameraSwitch = (ImageButton) this.findViewById(R.id.camera_switch);
        // Text views are filled in slot order, which the layout ids do not follow: slot 0 is
        // slider5 and slot 5 is slider1.
        textViews[0]= (TextView)this.findViewById(R.id.slider5_value);
        textViews[1]= (TextView)this.findViewById(R.id.slider4_value);
        textViews[2]= (TextView)this.findViewById(R.id.slider3_value);
        textViews[3]= (TextView)this.findViewById(R.id.slider2_value);
        textViews[4]= (TextView)this.findViewById(R.id.slider6_value);
        textViews[5]= (TextView)this.findViewById(R.id.slider1_value);
        for(int i=0;i<textViews.length;++i){
            textViews[i].setText(String.valueOf(sliderValues[i]));
        }
        hControllers[0]= (HorizontalController)this.findViewById(R.id.horizontal_controller5);
        hControllers[1]= (HorizontalController)this.findViewById(R.id.horizontal_controller4);
        hControllers[2]= (HorizontalController)this.findViewById(R.id.horizontal_controller3);
        hControllers[3]= (HorizontalController)this.findViewById(R.id.horizontal_controller2);
        hControllers[4]= (HorizontalController)this.findViewById(R.id.horizontal_controller6);
        hControllers[5]= (HorizontalController)this.findViewById(R.id.horizontal_controller1);
        // Every slot starts centred, so the timer sends no slider steps until one is dragged.
        for(int i=0;i<hControlOriention.length;++i){
            hControlOriention[i]=1;
        }
        for(int i=0;i<hControllers.length;++i){
            // The listener only records which side the slider is on; the timer then calls
            // controlArm every tick until it reports centre again.
            hControllers[i].setHorizontalChangeListener(new HorizontalController.HorizontalChangeListener() {
                @Override
                public void onHorizontalChange(View view,int orientation) {
                    // A tag that is not a numeric string throws here, on the main thread.
                    int tag=Integer.parseInt((String)view.getTag());
                    Message message=new Message();
                    // 0-左 1-中 2-右
                    switch (orientation){
                        case 0:
                            Log.d("hiwonder1","left");
                            hControlOriention[tag]=0;
                            break;
                        case 1:
                            Log.d("hiwonder1","mid");
                            hControlOriention[tag]=1;
                            break;
                        case 2:
                            Log.d("hiwonder1","right");
                            hControlOriention[tag]=2;
                            break;
                    }
                    mHandler.sendMessage(message);
                }
            });
        }
        servosPlusButton[0]= (ImageButton)this.findViewById(R.id.right_5);
        servosPlusButton[1]= (ImageButton)this.findViewById(R.id.right_4);
        servosPlusButton[2]= (ImageButton)this.findViewById(R.id.right_3);
        servosPlusButton[3]= (ImageButton)this.findViewById(R.id.right_2);
        servosPlusButton[4]= (ImageButton)this.findViewById(R.id.right_6);
        servosPlusButton[5]= (ImageButton)this.findViewById(R.id.right_1);
        // Plus buttons: a tap sends one step on release; a hold longer than four ticks makes the
        // timer post MSG_SERVO_PLUS every tick, and release still adds one more step because
        // plusPress stays true until after servosPlus runs.
        for(int i=0;i<servosPlusButton.length;++i){
            servosPlusButton[i].setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    int id=Integer.parseInt((String)view.getTag());
                    switch (motionEvent.getAction()){
                        case MotionEvent.ACTION_DOWN:
                            isPlusLongClick = false;
                            timerCnt = 0;
                            plusId = id;
                            plusPress = true;
                            break;
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL:
                            isPlusLongClick = false;
                            if(plusPress){
                                // For slots 0 to 3 servosPlus lowers the angle, and for slots 4
                                // and 5 it raises it.
                                servosPlus(id);
                            }
                            plusPress = false;
                            break;
                    }
                    // Returning false lets the button's own touch handling run as well, such as
                    // its pressed look.
                    return false;
                }
            });
        }
        servosMinusButton[0]= (ImageButton)this.findViewById(R.id.left_5);
        servosMinusButton[1]= (ImageButton)this.findViewById(R.id.left_4);
        servosMinusButton[2]= (ImageButton)this.findViewById(R.id.left_3);
        servosMinusButton[3]= (ImageButton)this.findViewById(R.id.left_2);
        servosMinusButton[4]= (ImageButton)this.findViewById(R.id.left_6);
        servosMinusButton[5]= (ImageButton)this.findViewById(R.id.left_1);

        // Minus buttons mirror the plus buttons through minusId and MSG_SERVO_MINUS.
        for(int i=0;i<servosMinusButton.length;++i){
            servosMinusButton[i].setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    int id=Integer.parseInt((String)view.getTag());
                    switch (motionEvent.getAction()){
                        case MotionEvent.ACTION_DOWN:
                            isMinusLongClick = false;
                            timerCnt = 0;
                            minusPress = true;
                            minusId = id;
                            break;
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL:
                            isMinusLongClick = false;
                            if(minusPress){
                                // servosMinus raises slots 0 to 3 and lowers slots 4 and 5.
                                servosMinus(id);
                            }
                            minusPress = false;
                            break;
                    }
                    return false;
                }
            });
        }
        // Left turn: x and y reuse the last linear values so an ongoing drive continues, and flag
        // true stores the rate in zPrev so joystick commands sent during the hold keep turning; at
        // speed 80 the rate is 0.3611 × 6 = 2.1666, sent as 2.17.
        ibtn_left1 = (Button) this.findViewById(R.id.ibtn_left1);
        ibtn_left1.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Log.i("hiwonder333", String.valueOf(event.getAction()));
                switch(event.getAction()){
                    case MotionEvent.ACTION_DOWN:
                        // 按下时左转，松开停止转向
                        leftTurnning = true;
                        sendCarCmd(xPrev, yPrev, 0, keep2DoubleValue(convertSpeed(speedValue) * 6), true);
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        leftTurnning = false;
                        // Release sends zero rotation with flag true, which clears zPrev, while
                        // keeping the last linear motion.
                        sendCarCmd(xPrev, yPrev, 0, 0.0d, true);
                        break;
                }
                return false;        }
        });

        // Right turn mirrors the left turn with a negative rate.
        ibtn_right1 = (Button) this.findViewById(R.id.ibtn_right1);
        ibtn_right1.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch(event.getAction()){
                    case MotionEvent.ACTION_DOWN:
                        // 按下时右转，松开停止转向
                        rightTurnning = true;
                        // -speed goes through convertSpeed, so at 80 the rate is -2.17, mirroring the left turn.
                        sendCarCmd(xPrev, yPrev, 0, keep2DoubleValue(convertSpeed(-speedValue) * 6), true);
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        rightTurnning = false;
                        sendCarCmd(xPrev, yPrev, 0, 0.0d, true);
                        break;
                }
                return false;
            }
        });
        sp = this.getSharedPreferences("landerpi", MODE_PRIVATE);
        // Speed defaults to 80 on first run; the bar shows speed minus 50, so 80 sits at progress
        // 30.
        speedValue = sp.getInt("landerpi_speed", 80);
        seekbar = (SeekBar) findViewById(R.id.seekbar);
        tv_size1 = (TextView) findViewById(R.id.tv_size1);
        tv_size1.setText(String.valueOf(speedValue));
        seekbar.setProgress(speedValue - 50);
        seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Every change, whether dragged or set in code, recomputes the speed, saves it
                // synchronously with commit and resends any active drive command so the new speed
                // applies at once.
                speedValue = progress + 50;
                tv_size1.setText(String.valueOf(speedValue));
                sp.edit().putInt("landerpi_speed", speedValue).commit();
                // Only a real joystick direction is resent; sendOrientionCmd itself ignores the
                // call in tilt mode.
                if (curDirection != -2 && curDirection != -1) {
                    sendOrientionCmd(curDirection);
                }

                // A held turn button is resent at the new rate, with flag true so zPrev follows
                // it.
                if (leftTurnning) {
                    sendCarCmd(xPrev, yPrev, 0, keep2DoubleValue(convertSpeed(speedValue) * 6), true);
                } else if (rightTurnning) {
                    sendCarCmd(xPrev, yPrev, 0, keep2DoubleValue(convertSpeed(-speedValue) * 6), true);
                }
            }

        });

        switchButton = (SwitchButton) findViewById(R.id.switch_button);
        switchButton.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SwitchButton view, boolean isChecked) {
                // Checked means tilt driving. Back in joystick mode the stick is centred and the
                // base gets a full stop, with flag false so zPrev keeps any held-turn rate.
                controlMode = !isChecked;
                if(controlMode){
                    handShake.setOriention(-2);
                    curOriention = -2;
                    sendCarCmd(0.0d, 0.0d, 0.0d, 0.0d, false);
                } else {
                    // Tilt mode needs a gyroscope; without one a toast appears and
                    // MSG_SWITCH_CLOSE unchecks the switch on a later main-loop pass, which runs
                    // this listener again with false and restores joystick mode; until then
                    // controlMode stays false.
                    if(!existGyroscope(getBaseContext())){
                        Toast.makeText(getBaseContext(), R.string.no_support_gravity_control, Toast.LENGTH_LONG).show();
                        Message message = new Message();
                        message.what = MSG_SWITCH_CLOSE;
                        mHandler.sendMessage(message);
                    }
                }
            }
        });
        // Left camera button: a tap sends one slot-0 step up on release; a hold of more than three
        // ticks lets the timer repeat servos1Plus each tick, and release adds one more step.
        cameraLeft = (Button) this.findViewById(R.id.camera_left_btn);
        cameraLeft.setOnTouchListener(new View.OnTouchListener(){
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        isLongClick = false;
                        cameraLeftMove = true;
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        isLongClick = false;
                        if (cameraLeftMove) servos1Plus();
                        cameraLeftMove = false;
                        break;
                }
                return false;
            }
        });

        // Right camera button mirrors the left one with servos1Minus.
        cameraRight = (Button) this.findViewById(R.id.camera_right_btn);
        cameraRight.setOnTouchListener(new View.OnTouchListener(){
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        isLongClick = false;
                        cameraRightMove = true;
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        isLongClick = false;
                        if (cameraRightMove) servos1Minus();
                        cameraRightMove = false;
                        break;
                }
                return false;
            }
        });

        // Receives only the events forwarded from mVideoView's touch listener.
        mGestureDetector = new GestureDetector(this, mOnGestureListener);
        mGestureDetector.setOnDoubleTapListener(mDoubleTapListener);
        // The 100 ms task starts last, after every view it reads has been assigned.
        SetTimerTaskShowHide();
    }

    /**
     * True when the device has a default gyroscope sensor; in this class it only decides whether
     * tilt mode may stay on.
     */
    public static boolean existGyroscope(Context context) {
        SensorManager sensorManager = (SensorManager) context.getSystemService(
                Context.SENSOR_SERVICE);
        Sensor gyroSensor = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
        return gyroSensor != null;
    }

    /**
     * The outer layout consumes its touches to show the title bar and restart its hide count. The
     * video view feeds every event to the gesture detector, slides the arm panel out if it is
     * showing, and returns true so the WebView never handles the touch itself.
     */
    public void setVideoViewTouch() {
        videoLayout.setOnTouchListener(new View.OnTouchListener(){
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                Log.d("niubility", "点点点");
                titleLayout.setVisibility(View.VISIBLE);
                cntTitle = 0;
                return true;
            }
        });
        mVideoView.setOnTouchListener(new View.OnTouchListener(){
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                mGestureDetector.onTouchEvent(event);
                if(controlArmLayout.getVisibility() == View.VISIBLE) {

                    Animation animationRight = AnimationUtils.loadAnimation(
                            getBaseContext(), R.anim.dialog_right_out);
                    controlArmLayout.setVisibility(View.GONE);
                    controlArmLayout.setAnimation(animationRight);
                }
                return true;
            }
        });
    }

    /**
     * Rounds half up to two places through new BigDecimal(double), which keeps the exact binary
     * value: 2.1666 gives 2.17, but 1.005 is stored just below 1.005 and gives 1.0.
     */
    private double keep2DoubleValue(final double doubleVal) {
        BigDecimal bg = new BigDecimal(doubleVal);
        return bg.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
    }

    // 振动提示
    private void playVibrator() {
        if (mVibrator != null) {
            mVibrator.vibrate(30);
        }
    }

    /**
     * Joystick callback. The first call claims touchViewId for the joystick and later calls pass
     * straight through; a different positive id there would block the joystick, but no other code
     * in this class sets one.
     */
    @Override
    public synchronized void onDirection(int directionIndex) {
        if (touchViewId != R.id.hand_shake) {
            if (touchViewId > 0) {
                return;
            }
            touchViewId = R.id.hand_shake;
        }
        sendOrientionCmd(directionIndex);
    }

    /**
     * Joystick handler; it does nothing in gravity mode. Index -2 or -1 stops linear motion but
     * keeps zPrev, so a held turn button keeps rotating. 0 drives forward (angle 90) and 2 drives
     * back (angle 270). 3 and 1 rotate in place at ±6× speed and pass flag false, leaving zPrev
     * alone. At speed 80 that is 0.3611×6 = 2.1666, giving 2.17, and -0.3611×6 = -2.1666, giving
     * -2.17. curDirection is stored first so the seek bar can resend the same command at a new
     * speed.
     */
    private void sendOrientionCmd(int directionIndex) {
        if (!controlMode) return;
        curDirection = directionIndex;

        if (curDirection == -2 || curDirection == -1){
            Log.e("hiwonder2","停止");
            sendCarCmd(0, 0, 0, zPrev, false);
        } else {
            int direction = 0;
            switch (directionIndex) {
                case 0:
                    direction = 90;
                    // At speed 80, getAheadValue(90) gives 0.36 forward, and getYawValue(90)
                    // leaves a residue of about -0.00004, because 90/57.3 is not exactly a right
                    // angle, which rounds to 0.0.
                    sendCarCmd(getAheadValue(direction), getYawValue(direction), 0, zPrev, false);
                    break;
                case 2:
                    direction = 270;
                    // Angle 270 falls in the third-quadrant branches with a zero offset: x =
                    // -0.3611 × cos 0, sent as -0.36, and y = 0.3611 × sin 0 = 0.
                    sendCarCmd(getAheadValue(direction), getYawValue(direction), 0, zPrev, false);
                    break;
                case 3:
                    direction = 180;
                    sendCarCmd(0, 0, 0, keep2DoubleValue(convertSpeed(speedValue) * 6), false);
                    break;
                case 1:
                    direction = 0;
                    sendCarCmd(0, 0, 0, keep2DoubleValue(convertSpeed(-speedValue) * 6), false);
                    break;
            }
            // These logs recompute both values at the chosen angle, including the turn cases where
            // no linear motion is sent.
            Log.e("hiwonder2","angle:" + String.valueOf(direction));
            Log.e("hiwonder2","x:" + String.valueOf(getAheadValue(direction)));
            Log.e("hiwonder2","yaw:" + String.valueOf(getYawValue(direction)));
        }
    }

    /**
     * Forward component of a joystick angle, where 90 is straight ahead and 270 straight back:
     * each quadrant folds the angle to a sine or cosine and takes its sign from the half it lies
     * in. Angles outside 0 to 360 give 0, and the result is rounded to two places.
     */
    private double getAheadValue(int angle){
        double speed = convertSpeed(speedValue);
        double aheadValue = 0;
        if (0 <= angle && angle <= 90) {
            aheadValue = speed * Math.sin(getRadians(angle));
        } else if (90 < angle && angle <= 180) {
            aheadValue = speed * Math.sin(getRadians(180 - angle));
        } else if (180 < angle && angle <= 270) {
            aheadValue = -speed * Math.cos(getRadians(270 - angle));
        } else if (270 < angle && angle <= 360) {
            aheadValue = -speed * Math.sin(getRadians(360 - angle));
        }

        return new BigDecimal(aheadValue).setScale(2, BigDecimal.ROUND_HALF_UP)
                .doubleValue();
    }

    /**
     * Sideways component for the same angles, sent as linear y rather than as a rotation: at speed
     * 80, angle 0 gives -0.36 and 180 gives 0.36, while 90 and 270 give 0.
     */
    private double getYawValue(int angle){
        double speed = convertSpeed(speedValue);
        double yawVlaue = 0;
        if (0 <= angle && angle <= 90) {
            yawVlaue = -speed * Math.cos(getRadians(angle));
        } else if (90 < angle && angle <= 180) {
            yawVlaue = speed * Math.cos(getRadians(180 - angle));
        } else if (180 < angle && angle <= 270) {
            yawVlaue = speed * Math.sin(getRadians(270 - angle));
        } else if (270 < angle && angle <= 360) {
            yawVlaue = -speed * Math.cos(getRadians(360 - angle));
        }
        return new BigDecimal(yawVlaue).setScale(2, BigDecimal.ROUND_HALF_UP)
                .doubleValue();
    }

    /**
     * Builds and sends one velocity frame: x, y and z fill linear, yaw fills angular z, and
     * angular x and y are always 0. xPrev and yPrev take x and y on every call, even when nothing
     * is sent, and zPrev takes yaw only when flag is true.
     */
    public void sendCarCmd(double x, double y, double z, double yaw, boolean flag) {
        xPrev = x;
        yPrev = y;
        if (flag)
            zPrev = yaw;
        // ROS2: topic=/controller/cmd_vel, msg 平铺 linear+angular
        try {
            JSONObject jSONObject = new JSONObject();
            jSONObject.put("op", "publish");
            jSONObject.put("topic", "/controller/cmd_vel");
            JSONObject msgJson = new JSONObject();
            JSONObject linearJson = new JSONObject();
            JSONObject angularJson = new JSONObject();
            linearJson.put("x", x);
            linearJson.put("y", y);
            linearJson.put("z", z);
            angularJson.put("x", 0.0d);
            angularJson.put("y", 0.0d);
            angularJson.put("z", yaw);
            msgJson.put("linear", linearJson);
            msgJson.put("angular", angularJson);
            jSONObject.put("msg", msgJson);
            Log.i("hiwonder3", jSONObject.toString());
            // With no open connection the frame is only logged, and any exception while building
            // or sending is swallowed, so the caller cannot tell whether it went out.
            if (client != null && client.isOpen()) {
                client.send(jSONObject.toString());
            }
        } catch (Exception e) {

        }
    }

    /**
     * Picks the limits for the slot: 1 to 4 map to JOINT2 through JOINT5, 5 to the claw, and
     * anything else, meaning slot 0, to ±120. Slots 0 to 3 then move up toward max, and slots 4
     * and 5 down toward min.
     */
    private void servosMinus(int id){
        int max = JOINT2_MAX;
        int min = JOINT2_MIN;
        if(id == 1){
            max = JOINT2_MAX;
            min = JOINT2_MIN;
        } else if(id == 2){
            max = JOINT3_MAX;
            min = JOINT3_MIN;
        } else if(id == 3){
            max = JOINT4_MAX;
            min = JOINT4_MIN;
        }else if(id ==4){
            max = JOINT5_MAX;
            min = JOINT5_MIN;
        }
        else if (id == 5){
            max = SERVO_CLAW_MAX;
            min = SERVO_CLAW_MIN;
        } else {
            max = 120;
            min = -120;
        }
        // The limit is checked before the step; as values and limits are multiples of 5, slot 1 at
        // 65 steps to 70 and the next press only vibrates. The stored angle changes only if
        // sendArmJoint reports the frame went out.
        if(id<=3){
            if(sliderValues[id]<max){
                boolean success = sendArmJoint(id + 1, sliderValues[id] + step, 0.1);
                if (success) sliderValues[id] += step;
            }else{
                sliderValues[id]=max;
                playVibrator();
            }
        }
        else {
            if(sliderValues[id]>min){
                boolean success = sendArmJoint(id + 1, sliderValues[id] - step, 0.1);
                if (success) sliderValues[id] -= step;
            }
            else{
                sliderValues[id]=min;
                playVibrator();
            }
        }
        // The label is refreshed even when nothing changed.
        textViews[id].setText(String.valueOf(sliderValues[id]));

    }

    /**
     * Mirror of servosMinus with the same limits: slots 0 to 3 move down toward min and slots 4
     * and 5 up toward max, so slot 5 at 65 steps to 70 and stops there.
     */
    private void servosPlus(int id){
        int max = JOINT2_MAX;
        int min = JOINT2_MIN;
        if(id == 1){
            max = JOINT2_MAX;
            min = JOINT2_MIN;
        }
        else if(id == 2){
            max = JOINT3_MAX;
            min = JOINT3_MIN;
        }else if(id == 3){
            max = JOINT4_MAX;
            min = JOINT4_MIN;
        }else if(id == 4){
            max = JOINT5_MAX;
            min = JOINT5_MIN;
        }else if(id == 5){
            max = SERVO_CLAW_MAX;
            min = SERVO_CLAW_MIN;
        }else{
            max = 120;
            min = -120;
        }
        if(id<=3){
            if(sliderValues[id]>min){
                boolean success = sendArmJoint(id+1, sliderValues[id] - step, 0.1);
                if (success) sliderValues[id] -= step;
            }
            else{
                sliderValues[id]=min;
                playVibrator();
            }
        }
        else {
            if(sliderValues[id]<max){
                boolean success = sendArmJoint(id+1, sliderValues[id] + step, 0.1);
                if (success) sliderValues[id] += step;
            }
            else{
                sliderValues[id]=max;
                playVibrator();
            }
        }
        textViews[id].setText(String.valueOf(sliderValues[id]));
    }
    /**
     * Slot-0 step down, bounded by -120, sent to servo id 1 with a 0.05 s duration, half that of
     * the other slots' steps.
     */
    private void servos1Minus(){
        if(sliderValues[0]>-120){
            boolean success = sendArmJoint(1, sliderValues[0] - step, 0.05);
            if (success) sliderValues[0] -= step;
        }
        else{
            sliderValues[0]=-120;
            playVibrator();
        }
        textViews[0].setText(String.valueOf(sliderValues[0]));
    }
    /**
     * Slot-0 step up, bounded by 120; otherwise the same as servos1Minus.
     */
    private void servos1Plus(){
        if(sliderValues[0]<120){
            boolean success = sendArmJoint(1, sliderValues[0] + step, 0.05);
            if (success) sliderValues[0] += step;
        }
        else{
            sliderValues[0]=120;
            playVibrator();
        }
        textViews[0].setText(String.valueOf(sliderValues[0]));
    }
    /**
     * Each resume reloads the stream at the topic below and builds a new client for port 9090,
     * whose onMessage only logs what arrives.
     */
    @Override
    protected void onResume() {
        // ROS2 视频流地址
        url = "http://" + _deviceIp;
        url += ":8080/stream?topic=/ascamera/camera_publisher/rgb0/image";
        mVideoView.loadUrl(url);
        // Colour 0 is fully transparent, so the layout behind shows until frames arrive.
        mVideoView.setBackgroundColor(0);

        // WebSocket 连接
        URI uri = URI.create("ws://" + _deviceIp + ":9090");
        client = new JWebSocketClient(uri) {
            @Override
            public void onMessage(String message) {
                Log.e("JWebSClientService", message);
            }
        };
        // The connect call runs on its own thread rather than the main one; 500 ms later a
        // zero-velocity frame goes out, and 200 ms after that the arm reset is posted to the main
        // thread because resetAllServo updates TextViews. Any exception, including an interrupted
        // sleep, is printed and the remaining steps are skipped.
        new Thread("sendThread") {
            public void run() {
                try {
                    LanderPiTankROS2ControlActivity.this.client.connectBlocking();
                    Thread.sleep(500);
                    LanderPiTankROS2ControlActivity.this.sendCarCmd(0, 0, 0, 0, false);
                    Thread.sleep(200);
                    // 连接后重置机械臂
                    LanderPiTankROS2ControlActivity.this.runOnUiThread(() -> resetAllServo());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
        super.onResume();
        // Orientation readings arrive at game rate in either mode; onSensorChanged ignores them in
        // joystick mode.
        mSensorManager.registerListener(this, mSensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION), SensorManager.SENSOR_DELAY_GAME);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Unregisters the tilt listener first so no new drive command follows, sends two stop frames,
     * waits 100 ms on the main thread and only then closes the socket.
     */
    @Override
    protected void onPause() {
        mSensorManager.unregisterListener(this);
        sendCarCmd(0, 0, 0, 0, false);
        sendCarCmd(0, 0, 0, 0, false);
        try {
            Thread.sleep(100);
        } catch (Exception e) {
            e.printStackTrace();
        }
        WebSocketUtils.disconnectAllSocket(client);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // The timer is cancelled before pending messages are removed, so nothing new is posted
        // after the queue is cleared.
        timerShow.cancel();
        // Each WebView loads an empty page, drops its cache and is destroyed, and then its field
        // is nulled.
        mVideoView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
        mVideoView.clearCache(true);
        mVideoView.destroy();
        mVideoView = null;
        mFullScreenVideoView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
        mFullScreenVideoView.clearCache(true);
        mFullScreenVideoView.destroy();
        mFullScreenVideoView = null;
        mHandler.removeCallbacksAndMessages(null);
        mSensorManager.unregisterListener(this);
        super.onDestroy();
    }

    /**
     * At the lowest bar value, 50, this gives 22.77 and then 0.2277; a speed of 0 gives 0 because
     * of signum.
     */
    private double convertSpeed(int speed) {

        // Maps the seek value (progress plus 50, so at least 50) to a velocity. At speed 80:
        // 0.4444×80 + 0.55 = 36.1056, rounded to 36.11, giving 0.3611. The 0.55 is added to the
        // magnitude before the sign, so a negative speed mirrors a positive one: -80 gives
        // -36.1056, then -36.11, then -0.3611.
        return keep2DoubleValue(Math.signum(speed) * (0.4444444444444444 * Math.abs(speed) + 0.55)) / 100.0;

    }

    // 机械臂初始位置
    private void resetAllServo(){
        // Sets every slot and label to the start pose and sends all six in one frame with a 1.5 s
        // move; the stored angles change even when no frame goes out, and the batch send also
        // turns the joint drawings. onResume, the back key, the exit button and the reset button
        // call it.
        int []angles={0, 55, -95, -90, 0, 70};
        reseting=true;
        for(int i=0;i<angles.length;++i){
            sliderValues[i]=angles[i];
            textViews[i].setText(String.valueOf(angles[i]));
        }
        sendArmJoint(6, angles, 1.5);
        sliderValues[0]=0;
        reseting=false;
    }

    /**
     * Turns the joint drawings to the stored angles; only slots 1 to 3 have drawings.
     */
    private void backServo(){
        for(int i=0;i<sliderValues.length;++i){
            setJointAngle(i+1,sliderValues[i]);
        }
    }
    /**
     * Rotates a drawing by the negated angle about the pivot set in onWindowFocusChanged: id 2 at
     * 55 degrees turns joints3 by -55, which a View draws counter-clockwise. Other ids are
     * ignored.
     */
    private void setJointAngle(int id,int angle){
        if(id==2){
            joints3.setRotation(-1*angle);
        }else if(id==3){
            joints2.setRotation(-1*angle);
        }else if(id==4){
            joints1.setRotation(-1*angle);
        }
    }
    /**
     * Called from MsgCallBack on each 100 ms tick while any slider is off centre, so a held slider
     * moves its slot 5 degrees per tick, about 50 degrees a second. Right acts like servosPlus and
     * left like servosMinus, with the same limits written inline, and each moving slot sends its
     * own frame.
     */
    private void controlArm(){
        int maxAngle=70;
        int minAngle=-10;
        for(int i=0;i<hControlOriention.length;++i){
            if(i==1)
            {
                maxAngle=70;
                minAngle=-70;
            }else if(i==2){
                maxAngle=120;
                minAngle=-115;
            }else if (i==3){
                maxAngle=115;
                minAngle=-95;
            }else if (i==4){
                maxAngle=90;
                minAngle=-90;
            }else if(i==5){
                maxAngle=70;
                minAngle=-10;
            }
            else {
                maxAngle=120;
                minAngle=-120;
            }
            if(hControlOriention[i]==2){
                if(i<=3){
                    if(sliderValues[i]>minAngle){
                        boolean success = sendArmJoint(i+1, sliderValues[i] - step, 0.1);
                        if (success) sliderValues[i] -= step;
                    }
                    else{
                        sliderValues[i]=minAngle;
                        playVibrator();
                    }
                }
                else {
                    if(sliderValues[i]<maxAngle){
                        boolean success = sendArmJoint(i+1, sliderValues[i] + step, 0.1);
                        if (success) sliderValues[i] += step;
                    }
                    else{
                        sliderValues[i]=maxAngle;
                        playVibrator();
                    }
                }
                textViews[i].setText(String.valueOf(sliderValues[i]));
            }
            else if(hControlOriention[i]==0){
                if(i<=3){
                    if(sliderValues[i]<maxAngle){
                        boolean success = sendArmJoint(i+1, sliderValues[i] + step, 0.1);
                        if (success) sliderValues[i] += step;
                    }
                    else{
                        sliderValues[i]=maxAngle;
                        playVibrator();
                    }
                }
                else {
                    if(sliderValues[i]>minAngle){
                        boolean success = sendArmJoint(i+1, sliderValues[i] - step, 0.1);
                        if (success) sliderValues[i] -= step;
                    }
                    else{
                        sliderValues[i]=minAngle;
                        playVibrator();
                    }
                }
                textViews[i].setText(String.valueOf(sliderValues[i]));
            }
        }
    }

    /**
     * Publishes one servo target in degrees to /servo_controller. Callers pass slot+1, so slot 5
     * arrives as 6 and goes out as id 10. It returns true only when a frame was sent, so callers
     * advance their stored angle by the step only then.
     */
    private boolean sendArmJoint(int id, int angle, double durationSec) {
        // ROS2: publish /servo_controller, id=6 映射到 id=10
        boolean sent = false;
        // Any exception while building the JSON leaves sent false.
        try {
            int realId = (id == 6) ? 10 : id;
            JSONObject jSONObject = new JSONObject();
            jSONObject.put("op", "publish");
            jSONObject.put("topic", "/servo_controller");
            JSONObject msgJson = new JSONObject();
            JSONArray positionArray = new JSONArray();
            JSONObject posJson = new JSONObject();
            posJson.put("id", realId);
            posJson.put("position", angle);
            positionArray.put(posJson);
            msgJson.put("position_unit", "deg");
            msgJson.put("position", positionArray);
            msgJson.put("duration", durationSec);
            jSONObject.put("msg", msgJson);
            Log.i("hiwonder3", jSONObject.toString());
            if (client != null && client.isOpen()) {
                client.send(jSONObject.toString());
                sent = true;
            }
        } catch (Exception e) {
        }
        return sent;
    }

    /**
     * Sends several slots in one frame: entry i goes out as id i+1, except i = 5 as id 10, and ids
     * 2 to 4 also turn their drawings even when nothing is sent. It returns true in every case, so
     * its result does not show whether the frame left.
     */
    private boolean sendArmJoint(int id, int[] angles, double durationSec) {
        // ROS2: 批量发送多关节，第 6 个舵机映射到 id=10
        try {
            JSONObject jSONObject = new JSONObject();
            jSONObject.put("op", "publish");
            jSONObject.put("topic", "/servo_controller");
            JSONObject msgJson = new JSONObject();
            JSONArray positionArray = new JSONArray();
            for (int i = 0; i < angles.length; i++) {
                JSONObject posJson = new JSONObject();
                int realId = (i == 5) ? 10 : (i + 1);
                posJson.put("id", realId);
                posJson.put("position", angles[i]);
                positionArray.put(posJson);
                if (realId >= 2 && realId <= 4) {
                    setJointAngle(realId, angles[i]);
                }
            }
            msgJson.put("position_unit", "deg");
            msgJson.put("position", positionArray);
            msgJson.put("duration", durationSec);
            jSONObject.put("msg", msgJson);
            Log.i("hiwonder3", jSONObject.toString());
            if (client != null && client.isOpen()) {
                client.send(jSONObject.toString());
            }
        } catch (Exception e) {
        }
        return true;
    }
    /**
     * Tilt driving. Inside the dead zone the base stops once, with flag true so zPrev is cleared,
     * and the stick is centred. Outside it, the axis tilted further past its nearest threshold
     * wins, and a command goes out only when the resulting direction differs from curOriention, so
     * a steady tilt sends nothing more.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        if(controlMode)return;
        float[] values = event.values;
        int sensorType = event.sensor.getType();
        switch (sensorType) {
            case Sensor.TYPE_ORIENTATION:
                if(values[2]>FORWARD_ANGLE&&values[2]<BACKWARD_ANGLE&&
                        values[1]<LEFT_ANGLE&&values[1]>RIGHT_ANGLE){
                    if (curOriention != -2) {
                        handShake.setOriention(-2);
                        curOriention = -2;
                        sendCarCmd(0, 0, 0, 0.0d, true);
                        return ;
                    }
                    return ;
                }
                // How far roll has passed its threshold: roll -25 gives |-25 - (-15)| = 10; with
                // pitch 5 the pitch distance is 0, so forward wins and drives at angle 90.
                double minAngleY=0;
                if(values[2]>BACKWARD_ANGLE){
                    minAngleY=Math.abs(values[2]-BACKWARD_ANGLE);
                }else if(values[2]<FORWARD_ANGLE){
                    minAngleY=Math.abs(values[2]-FORWARD_ANGLE);
                }
                double minAngleX=0;
                if(values[1]<RIGHT_ANGLE){
                    minAngleX=Math.abs(values[1]-RIGHT_ANGLE);
                }else if(values[1]>LEFT_ANGLE){
                    minAngleX=Math.abs(values[1]-LEFT_ANGLE);
                }
                // On a tie the pitch branch runs.
                if(minAngleY>minAngleX){
                    // Roll beyond 30 gives roll - 30, which never equals |roll + 15|, so this test
                    // alone tells forward from backward.
                    if(minAngleY==Math.abs(values[2]-FORWARD_ANGLE)){
                        if (curOriention != 0) {
                            handShake.setOriention(0);
                            curOriention = 0;
                            sendCarCmd(getAheadValue(90), getYawValue(90), 0, 0.0d, true);
                        }
                    }else{
                        if (curOriention != 2) {
                            handShake.setOriention(2);
                            curOriention = 2;
                            sendCarCmd(getAheadValue(270), getYawValue(270), 0, 0.0d, true);
                        }
                    }
                }else{
                    // Pitch above 15 turns left at +6 × speed and below -15 turns right at -6 ×
                    // speed, both with flag false so zPrev is left as it was.
                    if(minAngleX==Math.abs(values[1]-LEFT_ANGLE)){
                        if (curOriention != 3) {
                            handShake.setOriention(3);
                            curOriention = 3;
                            sendCarCmd(0, 0, 0, keep2DoubleValue(convertSpeed(speedValue) * 6), false);
                        }
                    }else{
                        if (curOriention != 1) {
                            handShake.setOriention(1);
                            curOriention = 1;
                            sendCarCmd(0, 0, 0, keep2DoubleValue(convertSpeed(-speedValue) * 6), false);
                        }
                    }
                }
                break;
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    /**
     * Reports whether the touch marker's screen rectangle overlaps any of the four joint drawings;
     * every rectangle is checked and logged, not just up to the first hit. The joint rectangles
     * are cleared before each refill, while touchViewRect holds whatever onWindowFocusChanged last
     * captured.
     */
    public boolean checkTouch(){
        boolean result=false;
        joint2Rect.setEmpty();
        joint3Rect.setEmpty();
        joint4Rect.setEmpty();
        joint4_2Rect.setEmpty();
        joint2View.getGlobalVisibleRect(joint2Rect);
        joint3View.getGlobalVisibleRect(joint3Rect);
        joint4View.getGlobalVisibleRect(joint4Rect);
        joint4_2View.getGlobalVisibleRect(joint4_2Rect);
        if(Rect.intersects(joint2Rect,touchViewRect)){
            Log.i("hiwonder5","joint2Rect包含");
            result=true;
        }
        if(Rect.intersects(joint3Rect,touchViewRect)){
            Log.i("hiwonder5","joint3Rect包含");
            result=true;
        }
        if(Rect.intersects(joint4Rect,touchViewRect)){
            Log.i("hiwonder5","joint4Rect包含");
            result=true;
        }
        if(Rect.intersects(joint4_2Rect,touchViewRect)){
            Log.i("hiwonder5","joint4_2Rect包含");
            result=true;
        }
        Log.i("hiwonder5","touch rect:"+touchViewRect.toString());
        Log.i("hiwonder5","joint2Rect rect:"+joint2Rect.toString());
        Log.i("hiwonder5","joint3Rect rect:"+joint3Rect.toString());
        Log.i("hiwonder5","joint4Rect rect:"+joint4Rect.toString());
        return result;
    }


    /**
     * Runs on the main thread for messages from the Timer thread and the listeners; it returns
     * true for every code, including codes with no case here.
     */
    class MsgCallBack implements Handler.Callback {
        public MsgCallBack() {
        }
        public boolean handleMessage(Message message) {
            switch (message.what) {
                case MSG_HIDE_VIDEO_TITLE:
                    titleLayout.setVisibility(View.GONE);
                    break;
                case MSG_HALF_SECOND:
                    Heartbeat++;
                    // Heartbeat wraps from 7 back to 0, so it cycles through seven values.
                    if (Heartbeat > 6) {
                        Heartbeat = 0;
                    }
                    break;
                case MSG_SWITCH_CLOSE:
                    switchButton.setChecked(false);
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
                case MSG_CONTROL_CAMERA:
                    // Steps repeat only once the timer has marked a long press.
                    if (isLongClick) {
                        if (cameraLeftMove) {
                            servos1Plus();
                        } else if (cameraRightMove) {
                            servos1Minus();
                        }
                    }
                    break;
            }
            return true;
        }
    }

    /**
     * Sends the start pose, if connected, before finishing; onPause then stops the base.
     */
    @Override
    public void onBackPressed() {
        resetAllServo();
        finish();
    }

    /**
     * Handles taps on the title bar, camera switch, arm panel, photo, full-screen, reset and
     * contact controls.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.left_button:
                resetAllServo();
                finish();
                break;
            case R.id.hide_view:
                titleLayout.setVisibility(View.GONE);
                break;
            case R.id.camera_switch:
                // cameraDeep starts true, so the first tap loads the depth topic; url is kept so
                // entering and leaving full screen use the chosen topic.
                cameraDeep = !cameraDeep;
                url = "http://" + _deviceIp;
                if (cameraDeep) {
                    // RGB 摄像头
                    cameraSwitch.setImageResource(R.drawable.jetautopro_camera1);
                    url += ":8080/stream?topic=/depth_cam/rgb/image_raw&type=ros_compressed";
                    mVideoView.loadUrl(url);
                } else {
                    // 深度摄像头
                    cameraSwitch.setImageResource(R.drawable.jetautopro_camera2);
                    url += ":8080/stream?topic=/depth_cam/image_raw&type=ros_compressed";
                    mVideoView.loadUrl(url);
                }
                break;
            case R.id.show_arm:
                if (controlArmLayout.getVisibility() == View.VISIBLE) {
                    Animation animationRight = AnimationUtils.loadAnimation(
                            getBaseContext(), R.anim.dialog_right_out);
                    controlArmLayout.setVisibility(View.GONE);
                    controlArmLayout.setAnimation(animationRight);
                } else {
                    Animation animationLeft = AnimationUtils.loadAnimation(
                            getBaseContext(), R.anim.dialog_left_in);
                    controlArmLayout.setVisibility(View.VISIBLE);
                    controlArmLayout.setAnimation(animationLeft);
                }
                break;
            case R.id.video_take_photo:
                // getBitmap reports success as a boolean; on success the toast shows
                // MainActivity's photo path.
                if (DisplayUtils.getBitmap(mVideoView)) {
                    Toast.makeText(getBaseContext(), getString(R.string.video_take_photo_text) + MainActivity.photofile_path, Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(getBaseContext(), R.string.save_photo_fail, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.fullscreen:
                // Full screen hides the small view and the title, plays the same url in the large
                // WebView and slides away the arm panel.
                videoLayout.setVisibility(View.GONE);
                titleLayout.setVisibility(View.GONE);
                fullScreenLayout.setVisibility(View.VISIBLE);
                mFullScreenVideoView.loadUrl(url);
                mVideoView.pauseTimers();
                if(controlArmLayout.getVisibility() == View.VISIBLE) {
                    Animation animationRight = AnimationUtils.loadAnimation(
                            getBaseContext(), R.anim.dialog_right_out);
                    controlArmLayout.setVisibility(View.GONE);
                    controlArmLayout.setAnimation(animationRight);
                }
                break;
            case R.id.reset_btn:
                // 重置机械臂
                resetAllServo();
                break;
            case R.id.fullscreen_back_button:
                // Returning loads a blank page into the large view, which ends its stream, and
                // reloads the small one.
                mFullScreenVideoView.pauseTimers();
                mFullScreenVideoView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
                mVideoView.loadUrl(url);
                videoLayout.setVisibility(View.VISIBLE);
                titleLayout.setVisibility(View.VISIBLE);
                fullScreenLayout.setVisibility(View.GONE);
                break;
            case R.id.contact_button:
                ContactDialog.createDialog(getFragmentManager());
                break;
        }
    }

    /**
     * Absolute difference of two floats.
     */
    private float absDiff(float temp1, float temp2) {
        float temp = 0;
        if (temp1 > temp2) {
            temp = temp1 - temp2;
        } else {
            temp = temp2 - temp1;
        }
        return temp;
    }

    /**
     * Gesture callbacks for touches on the small video view; a down or a single tap shows the
     * title bar and restarts its hide count.
     */
    private GestureDetector.OnGestureListener mOnGestureListener=new GestureDetector.OnGestureListener() {

        @Override
        public void onShowPress(MotionEvent e) {
            Log.i("hiwonder6","onShowPress: "+e.toString());
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            Log.i("hiwonder6","onSingleTapUp: "+e.toString());
            titleLayout.setVisibility(View.VISIBLE);
            cntTitle = 0;
            return false;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
                                float distanceY) {
            Log.i("hiwonder6","onScroll: "+e1.toString()+", "+e2.toString());
            return false;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            Log.i("hiwonder6","onLongPress: "+e.toString());
        }

        // A fast horizontal swipe moves slot 0 one step: from x 300 to 450 at 800 pixels per
        // second passes both limits (150 > 70, 800 > 500) and, moving right, calls servos1Minus; a
        // leftward swipe calls servos1Plus. Returning false leaves the event unconsumed.
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                               float velocityY) {
            Log.i("hiwonder7","onFling: "+absDiff(e1.getX(),e2.getX())+"---"+velocityX);
            if(absDiff(e1.getX(),e2.getX())>FLING_MIN_DISTANCE&&Math.abs(velocityX)>FLING_MIN_VELOCITY){
                if(e2.getX()>e1.getX()){
                    servos1Minus();
                }
                else
                {
                    servos1Plus();
                }
                if (!msgNeedSend) {
                    msgNeedSend = true;
                    playVibrator();
                }
            }
            return false;
        }

        @Override
        public boolean onDown(MotionEvent e) {
            titleLayout.setVisibility(View.VISIBLE);
            cntTitle = 0;
            return false;
        }
    };

    private GestureDetector.OnDoubleTapListener mDoubleTapListener=new GestureDetector.OnDoubleTapListener() {

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            Log.i("hiwonder6","onSingleTapConfirmed: "+e.toString());
            return false;
        }

        @Override
        public boolean onDoubleTapEvent(MotionEvent e) {

            Log.i("hiwonder6","onDoubleTapEvent: "+e.toString());
            return false;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            Log.i("hiwonder6","onDoubleTap: "+e.toString());
            // The stored value and label change before the send, whatever its result, and the move
            // takes one second.
            sliderValues[0]=0;
            textViews[0].setText(String.valueOf(sliderValues[0]));
            sendArmJoint(1, sliderValues[0], 1.0);
            return false;
        }
    };

    /**
     * Runs on each focus change, after layout has measured the views: it records the touch
     * marker's screen bounds and sets each joint group's pivot, so a 200 by 400 joints3 pivots at
     * 100, 380.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        touchViewRect.setEmpty();
        touchView.getGlobalVisibleRect(touchViewRect);
        joints3.setPivotX(joints3.getMeasuredWidth()*JOINT_3_CENTER_WIDTH);
        joints3.setPivotY(joints3.getMeasuredHeight()*JOINT_3_CENTER_HEIGHT);
        joints2.setPivotX(joints2.getMeasuredWidth()*JOINT_2_CENTER_WIDTH);
        joints2.setPivotY(joints2.getMeasuredHeight()*JOINT_2_CENTER_HEIGHT);
        joints1.setPivotX(joints1.getMeasuredWidth()*JOINT_4_CENTER_WIDTH);
        joints1.setPivotY(joints1.getMeasuredHeight()*JOINT_4_CENTER_HEIGHT);
    }

    /**
     * Every 100 ms from now until onDestroy, on the Timer thread: counts title visibility and half
     * seconds, and turns held buttons and off-centre sliders into messages for MsgCallBack. It
     * writes counters and flags that the touch listeners also write on the main thread.
     */
    private void SetTimerTaskShowHide() {
        timerShow.schedule(new TimerTask() {
            @Override
            public void run() {
                // 菜单隐藏
                if (titleLayout.getVisibility() == View.VISIBLE) {
                    cntTitle = cntTitle + 1;
                    // More than 250 ticks of visibility, about 25 seconds, hides the title.
                    if (cntTitle > 250) {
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
                // Five ticks make up the 500 ms MSG_HALF_SECOND.
                if (timerCnt >= 5) {
                    Message msg = new Message();
                    msg.what = MSG_HALF_SECOND;
                    mHandler.sendMessage(msg);
                    timerCnt = 0;
                }
                boolean needContol=false;
                for(int i=0;i<hControlOriention.length;++i){
                    if(hControlOriention[i]==0||hControlOriention[i]==2){
                        needContol=true;
                    }
                }
                if(needContol) {
                    Message ms = new Message();
                    ms.what = MSG_HORIZONTAL_SLIDER_CHANGE;
                    mHandler.sendMessage(ms);
                }
                // A plus or minus button counts as a long press on the fifth tick it is held,
                // about 500 ms; from then on each tick posts one step.
                if (plusPress && !isPlusLongClick) {
                    plusLongClickCnt++;
                    if (plusLongClickCnt > 4) {
                        isPlusLongClick = true;
                        plusLongClickCnt = 0;
                        // 开始长按
                    }
                } else {
                    plusLongClickCnt = 0;
                }
                if (minusPress && !isMinusLongClick) {
                    minusLongClickCnt++;
                    if (minusLongClickCnt > 4) {
                        isMinusLongClick = true;
                        minusLongClickCnt = 0;
                        // 开始长按
                    }
                } else {
                    minusLongClickCnt = 0;
                }
                if (isPlusLongClick) {
                    Message ms = new Message();
                    ms.what = MSG_SERVO_PLUS;
                    mHandler.sendMessage(ms);
                }
                if (isMinusLongClick) {
                    Message ms = new Message();
                    ms.what = MSG_SERVO_MINUS;
                    mHandler.sendMessage(ms);
                }
                // Camera buttons need only four ticks, about 400 ms.
                if (cameraLeftMove && !isLongClick) {
                    leftLongClickCnt++;
                    if (leftLongClickCnt > 3) {
                        isLongClick = true;
                        leftLongClickCnt = 0;
                        // 开始长按
                    }
                } else {
                    leftLongClickCnt = 0;
                }
                if (cameraRightMove && !isLongClick) {
                    rightLongClickCnt++;
                    if (rightLongClickCnt > 3) {
                        isLongClick = true;
                        rightLongClickCnt = 0;
                        // 开始长按
                    }
                } else {
                    rightLongClickCnt = 0;
                }
                if (isLongClick) {
                    Message ms = new Message();
                    ms.what = MSG_CONTROL_CAMERA;
                    mHandler.sendMessage(ms);
                }
            }
        }, 0, 100);
    }

    /**
     * 57.3 is a rounded count of degrees per radian, so 90 maps to 1.57068, slightly under a right
     * angle; the two-place rounding in the callers hides the difference.
     */
    private double getRadians(int angle) {
        return angle / 57.3;
    }

}
