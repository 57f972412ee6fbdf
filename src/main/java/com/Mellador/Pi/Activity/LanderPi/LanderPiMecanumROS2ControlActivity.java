/*
 * Drives a mecanum-wheeled robot and its six-servo arm from an Android screen, and shows the
 * robot's camera in WebViews. Commands go out as JSON publish messages over a WebSocket on port
 * 9090 of the device address, and the video comes from port 8080. Car motion can come from the
 * joystick view, the two turn buttons, the speed seek bar, or the orientation sensor when the
 * switch selects tilt mode; every one of these ends in sendCarCmd, which remembers the last linear
 * x, y and rotation so later commands can reuse them. Arm input (plus/minus buttons,
 * three-position sliders, camera buttons, swipes on the video) steps sliderValues within per-joint
 * limits and sends one servo at a time through sendArmJoint. A 100 ms Timer thread turns held
 * buttons and sliders into repeated Handler messages, which MsgCallBack handles on the main
 * thread. onResume opens the socket, then stops the car and resets the arm once connected; onPause
 * stops the car and disconnects.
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

public class LanderPiMecanumROS2ControlActivity extends Activity implements HandShakeX.DirectionListener, View.OnClickListener, SensorEventListener {
    /**
     * Message codes posted to mHandler. MsgCallBack acts on MSG_HIDE_VIDEO_TITLE, MSG_HALF_SECOND,
     * MSG_HORIZONTAL_SLIDER_CHANGE, MSG_SERVO_PLUS, MSG_SERVO_MINUS, MSG_SWITCH_CLOSE and
     * MSG_CONTROL_CAMERA.
     */
    public static final int MSG_HIDE_VIDEO_TITLE = 1;

    public static final int MSG_HIDE_HANDSHAKE = 2;

    public static final int MSG_SEND_TASK = 3;

    public static final int MSG_HIDE_ATTITUDE = 4;

    public static final int MSG_HALF_SECOND = 5;

    public static final int MSG_DISTANCE_UPDATA = 6;

    public static final int MSG_PLAYTYPE_SUCCESS = 7;

    public static final int MSG_PLAYTYPE_FAIL = 8;
    public static final int MSG_SEND_MOVE_COMMAND = 9;
    public static final int MSG_HORIZONTAL_SLIDER_CHANGE = 10;
    public static final int MSG_SERVO_PLUS = 11;

    public static final int MSG_SERVO_MINUS = 12;
    public static final int MSG_SWITCH_CLOSE = 13;

    public static final int MSG_CONTROL_CAMERA = 14;

    /**
     * A swipe on the video moves joint 1 only when the horizontal travel exceeds 70 px and the
     * horizontal fling speed exceeds 500 px per second, as GestureDetector reports it.
     */
    private static final int FLING_MIN_DISTANCE = 70;

    private static final int FLING_MIN_VELOCITY = 500;

    /**
     * Tilt thresholds in degrees. Roll (orientation values[2]) is tested against FORWARD_ANGLE and
     * BACKWARD_ANGLE, and pitch (values[1]) against LEFT_ANGLE and RIGHT_ANGLE. With roll strictly
     * between -15 and 30 and pitch strictly between -15 and 15, the car is stopped.
     */
    public static final int FORWARD_ANGLE=-15;
    public static final int RIGHT_ANGLE=-15;
    public static final int LEFT_ANGLE=15;
    public static final int BACKWARD_ANGLE=30;

    /**
     * Display size in pixels, written in onCreate. The fields are static, so the value is shared
     * by every instance of this activity.
     */
    public static int screenHight;

    public static int screenWidth;
    boolean isLongClick;
    private HandShakeX handShake;
    private RelativeLayout fullScreenLayout;
    private RelativeLayout titleLayout;
    private RelativeLayout joints1;
    private RelativeLayout joints2;
    private RelativeLayout joints3;
    private ImageView joint2View;
    private ImageView joint3View;
    private ImageView joint4View;
    private ImageView joint4_2View;
    private ImageView touchView;
    private ImageButton cameraSwitch;
    private Vibrator mVibrator;
    private String _deviceId="";
    private String url;
    private LinearLayout videoLayout;
    private int timerCnt = 0;
    private int cntTitle = 0;
    private int Heartbeat = 0;
    Timer timerShow = new Timer();
    private WebView mVideoView;
    private WebView mFullScreenVideoView;
    private LinearLayout controlArmLayout;
    private FileOutputStream photofile;
    private String _deviceIp="";
    private Bitmap bmp;
    private  Handler mHandler;
    private boolean msgNeedSend=true;
    private int touchViewId=-1;
    private int speedValue=80;
    private SeekBar seekbar;
    private TextView tv_size1;
    private SharedPreferences sp;
    private SwitchButton switchButton;
    private Button ibtn_left1;
    private Button ibtn_right1;

    /**
     * The six arm arrays share one index. Index i drives servo id i+1, except index 5, which is
     * sent as id 10. The index comes from each view's tag, not from the resource name.
     */
    private HorizontalController hControllers[]=new HorizontalController[6];
    private TextView textViews[]=new TextView[6];
    /**
     * Slider state per index: 0 is pushed left, 1 is the idle middle, and 2 is pushed right. While
     * any entry is 0 or 2, the timer calls controlArm every tick.
     */
    private int hControlOriention[]=new int[6];
    /**
     * Current target angle in degrees per index. It starts at the same pose that resetAllServo
     * sends.
     */
    private int sliderValues[]=new int[]{0, 55, -95, -90, 0, 70};

    private ImageButton servosPlusButton[]=new ImageButton[6];
    private ImageButton servosMinusButton[]=new ImageButton[6];

    private Button cameraLeft,cameraRight;

    private boolean cameraDeep=true;

    /**
     * Hold state for the plus/minus buttons. plusPress stays true while a plus button is down, and
     * plusId records its index. The timer sets isPlusLongClick after five ticks of holding, and
     * from then on one step repeats every tick. The minus fields mirror this.
     */
    boolean isPlusLongClick=false;
    boolean isMinusLongClick=false;
    boolean plusPress=false;
    boolean minusPress=false;
    private int plusId=0;
    private int minusId=0;
    private int plusLongClickCnt=0;
    private int minusLongClickCnt=0;

    /**
     * Degrees added or removed per tap, per repeat tick, or per swipe.
     */
    private int step=5;

    /**
     * True means the joystick drives the car; false means the tilt sensor does. The switch
     * listener sets it, and each input path returns early when it is not the active mode.
     */
    private boolean controlMode=true;

    /**
     * Pivot positions as fractions of each joint layout's measured width and height.
     * onWindowFocusChanged uses them so that the joint drawings rotate about a point near their
     * bottom centre.
     */
    private static final float JOINT_2_CENTER_WIDTH = 0.5f;
    private static final float JOINT_2_CENTER_HEIGHT = 0.95f;
    private static final float JOINT_3_CENTER_WIDTH = 0.5f;
    private static final float JOINT_3_CENTER_HEIGHT = 0.95f;
    private static final float JOINT_4_CENTER_WIDTH = 0.5f;
    private static final float JOINT_4_CENTER_HEIGHT = 0.925f;

    /**
     * Degree limits per arm index: index 0 uses JOINT1, 1 uses JOINT2, 2 uses JOINT3, 3 uses
     * JOINT4, 4 uses JOINT5, and 5 uses the claw limits.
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
     * Last tilt direction applied: -2 is stopped, and 0, 1, 2 and 3 are the four tilt directions
     * also shown on handShake. A command is sent only when this value changes, so holding a tilt
     * does not flood the socket.
     */
    private int curOriention=-2;

    /**
     * Last joystick angle after snapping. -2 and -1 mean stopped; the seek bar resends motion only
     * for other values.
     */
    private int curDirection=-2;
    private GestureDetector mGestureDetector=null;

    /**
     * Last arguments of sendCarCmd. zPrev stores the rotation rate (angular z), not linear z, so
     * the joystick and turn buttons can change one part of the motion while keeping the other.
     */
    private double xPrev=0;
    private double yPrev=0;
    private double zPrev=0;

    private Matrix matrix=new Matrix();

    /**
     * touchViewRect is filled in onWindowFocusChanged, and the joint rectangles in checkTouch. All
     * of them are in screen coordinates from getGlobalVisibleRect.
     */
    private Rect touchViewRect=new Rect();
    private Rect joint2Rect=new Rect();
    private Rect joint3Rect=new Rect();
    private Rect joint4Rect=new Rect();
    private Rect joint4_2Rect=new Rect();

    private boolean reseting=false;

    /**
     * Hold state for the camera buttons. isLongClick is shared by both buttons and is set by the
     * timer after four ticks of holding either one.
     */
    private boolean cameraLeftMove=false;
    private boolean cameraRightMove=false;

    private int leftLongClickCnt=0;
    private int rightLongClickCnt=0;
    private boolean leftTurnning=false;
    private boolean rightTurnning=false;

    /**
     * Stream size in pixels used for the WebView zoom. These defaults apply when CalcTool reports
     * -1 for the device.
     */
    private int video_Width=640;
    private int video_Height=400;

    JWebSocketClient client;

    private SensorManager mSensorManager;

    /**
     * Reports whether the phone has a gyroscope. The switch listener uses it to refuse tilt mode.
     */
    public static boolean existGyroscope(Context context) {
        SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        return sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE) != null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_landpi_mecanum_ros2_control);
        Log.e("VideoActivity", "onCreate");
        mHandler = new Handler(new MsgCallBack());
        // The real pixel size fills screenWidth and screenHight. The zoom maths below reads
        // MainActivity's screen fields instead.
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        screenWidth = dm.widthPixels;
        screenHight = dm.heightPixels;
        Log.e("niubility", "屏幕高：" + screenHight);
        Intent intent = getIntent();
        _deviceIp = intent.getStringExtra("deviceip");
        _deviceId = intent.getStringExtra("deviceid");

        // Camera size is looked up per device id, with -1 from either call replaced by the 640 by
        // 400 default.
        video_Width = CalcTool.getDeviceCameraWidth(_deviceId);
        video_Height = CalcTool.getDeviceCameraHeight(_deviceId);
        if(video_Width == -1) video_Width = 640;
        if(video_Height == -1) video_Height = 400;


        mVibrator = (Vibrator) getSystemService(this.VIBRATOR_SERVICE);

        titleLayout = (RelativeLayout) findViewById(R.id.titleView);
        mVideoView = (WebView) findViewById(R.id.video);
        // WebView initial scale is a percentage, so the smaller of the height fit and a width fit
        // over 4.2/3 of the frame is taken. Example: screenHigh 1080 and height 400 give 270;
        // screenWidth 2340 and width 640 give 234000*3/2688 ≈ 261.2; the result is 261%.
        double scale = (double) MainActivity.screenHigh * 100 / video_Height;
        double scalex = (double) MainActivity.screenWidth * 3 * 100/ (video_Width * 4.2);

        scale = Math.min(scale, scalex);
        mVideoView.setInitialScale((int) scale);
        joint2View = (ImageView) findViewById(R.id.joint_2);
        joint3View = (ImageView) findViewById(R.id.joint_3);
        joint4View = (ImageView) findViewById(R.id.joint_4);
        joint4_2View = (ImageView) findViewById(R.id.joint_4_2);
        touchView = (ImageView) findViewById(R.id.touch);
        joints3 = (RelativeLayout) findViewById(R.id.joints_3);
        joints2 = (RelativeLayout) findViewById(R.id.joints_2);
        joints1 = (RelativeLayout) findViewById(R.id.joints_1);

        videoLayout = (LinearLayout) findViewById(R.id.video_layout);
        fullScreenLayout = (RelativeLayout) findViewById(R.id.fullscreen_layout);
        mFullScreenVideoView = (WebView) findViewById(R.id.fullscreen_video);

        // Full screen takes the larger ratio instead, so the stream covers the whole screen and
        // may crop on one axis.
        scale = (double) MainActivity.screenHigh * 100 / video_Height;
        scalex = (double) MainActivity.screenWidth * 100/ video_Width;
        scale = Math.max(scale, scalex);
        mFullScreenVideoView.setInitialScale((int) scale);

        WebSettings webView_ws = mFullScreenVideoView.getSettings();
        webView_ws.setUseWideViewPort(true);//将图片调整到适合webview的大小
        webView_ws.setLoadWithOverviewMode(true);//缩放至屏幕的大小

        // Returning true for ACTION_MOVE consumes drags before the full-screen WebView sees them,
        // so the page does not scroll. Taps and other actions still reach the WebView.
        mFullScreenVideoView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    return true;
                }
                return false;
            }
        });
        mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        handShake = (HandShakeX) findViewById(R.id.hand_shakex);
        handShake.setDirectionListener(this);
        controlArmLayout = (LinearLayout) findViewById(R.id.control_arm_layout);

        cameraSwitch = (ImageButton) findViewById(R.id.camera_switch);


        // Labels are bound in index order, not resource order: index 0 shows slider5 and index 5
        // shows slider1. Each label starts at its sliderValues entry.
        textViews[0]=(TextView) findViewById(R.id.slider5_value);
        textViews[1]=(TextView) findViewById(R.id.slider4_value);
        textViews[2]=(TextView) findViewById(R.id.slider3_value);
        textViews[3]=(TextView) findViewById(R.id.slider2_value);
        textViews[4]=(TextView) findViewById(R.id.slider6_value);
        textViews[5]=(TextView) findViewById(R.id.slider1_value);

        for(int i=0; i < textViews.length; i++){
            textViews[i].setText(String.valueOf(sliderValues[i]));
        }

        hControllers[0]=(HorizontalController)findViewById(R.id.horizontal_controller5);
        hControllers[1]=(HorizontalController)findViewById(R.id.horizontal_controller4);
        hControllers[2]=(HorizontalController)findViewById(R.id.horizontal_controller3);
        hControllers[3]=(HorizontalController)findViewById(R.id.horizontal_controller2);
        hControllers[4]=(HorizontalController)findViewById(R.id.horizontal_controller6);
        hControllers[5]=(HorizontalController)findViewById(R.id.horizontal_controller1);

        // Every slider starts in the middle (1), so the timer issues no arm steps until one is
        // pushed.
        for(int i=0; i <hControlOriention.length; i++){
            hControlOriention[i] = 1;
        }

        for(int i=0; i <hControllers.length; i++){
            // The view tag must parse as an index 0 to 5, or parseInt throws. Only the recorded
            // state matters; the timer reads hControlOriention every 100 ms and calls controlArm
            // while a slider is off centre.
            hControllers[i].setHorizontalChangeListener(new HorizontalController.HorizontalChangeListener() {
                @Override
                public void onHorizontalChange(View view, int orientation) {
                    int pos=Integer.parseInt((String) view.getTag());
                    Message msg=new Message();
                    switch (orientation){
                        case 0:
                            Log.d("robotctl1","left");
                            hControlOriention[pos]=0;
                            break;
                        case 1:
                            Log.d("robotctl1","mid");
                            hControlOriention[pos]=1;
                            break;
                        case 2:
                            Log.d("robotctl1","right");
                            hControlOriention[pos]=2;
                            break;
                    }
                    mHandler.sendMessage(msg);
                }
            });
        }

        servosPlusButton[0]=(ImageButton) findViewById(R.id.right_5);
        servosPlusButton[1]=(ImageButton) findViewById(R.id.right_4);
        servosPlusButton[2]=(ImageButton) findViewById(R.id.right_3);
        servosPlusButton[3]=(ImageButton) findViewById(R.id.right_2);
        servosPlusButton[4]=(ImageButton) findViewById(R.id.right_6);
        servosPlusButton[5]=(ImageButton) findViewById(R.id.right_1);

        for(int i=0; i <servosPlusButton.length; i++){
            // On touch down the button only records that it is held. On release or cancel it
            // applies one step if it is still marked pressed, then clears the flag. A quick tap
            // therefore gives exactly one step, and a long hold gives the timer repeats plus one
            // final step. Returning false leaves the button's own touch handling running.
            servosPlusButton[i].setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    int index=Integer.parseInt((String) v.getTag());

                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            isPlusLongClick=false;
                            // Zeroing timerCnt here also restarts the count toward the next
                            // MSG_HALF_SECOND.
                            timerCnt=0;
                            plusId=index;
                            plusPress=true;
                            break;
                        case MotionEvent.ACTION_MOVE:
                            break;
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL:
                            isPlusLongClick=false;
                            if (plusPress){
                                servosPlus(index);
                            }
                            plusPress=false;
                            break;
                        default:
                            break;
                    }
                    return false;
                }
            });
        }


        servosMinusButton[0]=(ImageButton) findViewById(R.id.left_5);
        servosMinusButton[1]=(ImageButton) findViewById(R.id.left_4);
        servosMinusButton[2]=(ImageButton) findViewById(R.id.left_3);
        servosMinusButton[3]=(ImageButton) findViewById(R.id.left_2);
        servosMinusButton[4]=(ImageButton) findViewById(R.id.left_6);
        servosMinusButton[5]=(ImageButton) findViewById(R.id.left_1);

        for(int i=0; i <servosMinusButton.length; i++){
            servosMinusButton[i].setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    int index=Integer.parseInt((String) v.getTag());
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            isMinusLongClick=false;
                            timerCnt=0;
                            minusPress=true;
                            minusId=index;
                            break;
                        case MotionEvent.ACTION_MOVE:
                            break;
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL:
                            isMinusLongClick=false;
                            if (minusPress){
                                servosMinus(index);
                            }
                            minusPress=false;
                            break;
                        default:
                            break;
                    }
                    return false;
                }
            });
        }

        ibtn_left1 = (Button) findViewById(R.id.ibtn_left1);
        // While held, the car rotates at six times the linear speed, and the last x and y are
        // reused so rotation combines with any current translation. Example: speed 80 gives
        // convertSpeed 0.3611, times 6 is 2.1666, rounded to 2.17. Release sends the same x and y
        // with zero rotation.
        ibtn_left1.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Log.i("robotctl333",String.valueOf(event.getAction()));
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        leftTurnning=true;
                        sendCarCmd(xPrev,yPrev,0,keep2DoubleValue(convertSpeed(speedValue)*6));
                        break;
                    case MotionEvent.ACTION_MOVE:
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        leftTurnning=false;
                        sendCarCmd(xPrev,yPrev,0,0);
                        break;
                    default:
                        break;
                }
                return false;
            }
        });

        ibtn_right1 = (Button) findViewById(R.id.ibtn_right1);
        ibtn_right1.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        rightTurnning=true;
                        // Same as the left button with the rotation sign flipped, for example
                        // -2.17 at speed 80.
                        sendCarCmd(xPrev,yPrev,0,keep2DoubleValue(-convertSpeed(speedValue)*6));
                        break;
                    case MotionEvent.ACTION_MOVE:
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        rightTurnning=false;
                        sendCarCmd(xPrev,yPrev,0,0);
                        break;
                    default:
                        break;
                }
                return false;
            }
        });

        // The speed survives restarts in the "landerpi" preferences. The seek bar works as an
        // offset: progress = speedValue - 50, so a stored 80 shows as progress 30.
        sp =getSharedPreferences("landerpi", MODE_PRIVATE);//程式初次运行时调试的速度数值，默认是80
        speedValue=sp.getInt("landerpi_speed",80);
        seekbar=(SeekBar)findViewById(R.id.seekbar);

        tv_size1=(TextView)findViewById(R.id.tv_size1);
        tv_size1.setText(String.valueOf(speedValue));
        seekbar.setProgress(speedValue-50);
        seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                speedValue=progress+50;
                tv_size1.setText(String.valueOf(speedValue));
                sp.edit().putInt("landerpi_speed",speedValue).commit();
                if(curDirection!=-2&&curDirection!=-1){
                    sendCarCmd(getAheadValue(curDirection), getYawValue(curDirection), 0, zPrev);
                }
                if(leftTurnning){
                    sendCarCmd(xPrev,yPrev,0,keep2DoubleValue(convertSpeed(speedValue)*6));
                }else if(rightTurnning){
                    sendCarCmd(xPrev,yPrev,0,keep2DoubleValue(-convertSpeed(speedValue)*6));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });


        switchButton=(SwitchButton)findViewById(R.id.switch_button);
        switchButton.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SwitchButton view, boolean isChecked) {

                // Checked means tilt mode. Turning it off clears the shown direction and stops the
                // car.
                controlMode=!isChecked;
                if(!isChecked){
                    handShake.setOriention(-2);
                    curOriention=-2;
                    sendCarCmd(0,0,0,0);
                }else{
                    // Without a gyroscope, MSG_SWITCH_CLOSE is posted rather than unchecking
                    // directly. The handler runs after this callback returns, unchecks the switch,
                    // and re-enters this listener with false, which stops the car and restores
                    // joystick mode.
                    if(!existGyroscope(getBaseContext())){
                        Toast.makeText(getBaseContext(),R.string.no_support_gravity_control,Toast.LENGTH_LONG).show();
                        Message msg = new Message();
                        msg.what = MSG_SWITCH_CLOSE;
                        mHandler.sendMessage(msg);
                    }
                }
            }
        });

        cameraLeft=(Button)findViewById(R.id.camera_left_btn);
        // A tap moves joint 1 by one servos1Plus step on release. A hold longer than about 400 ms
        // lets the timer set isLongClick, after which MSG_CONTROL_CAMERA repeats the step every
        // tick until release.
        cameraLeft.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        isLongClick=false;
                        cameraLeftMove=true;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        isLongClick=false;
                        if(cameraLeftMove){
                            servos1Plus();
                        }
                        cameraLeftMove=false;
                        break;
                    default:
                        break;
                }
                return false;
            }
        });


        cameraRight=(Button)findViewById(R.id.camera_right_btn);
        // Mirror of the left camera button: it steps joint 1 the other way through servos1Minus.
        cameraRight.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        isLongClick=false;
                        cameraRightMove=true;

                        break;
                    case MotionEvent.ACTION_MOVE:
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        isLongClick=false;
                        if(cameraRightMove){
                            servos1Minus();
                        }
                        cameraRightMove=false;

                        break;
                    default:
                        break;
                }
                return false;
            }
        });


        // The detector must exist before setVideoViewTouch, because the video touch listener feeds
        // every event into it.
        mGestureDetector = new GestureDetector(this, mOnGestureListener);
        mGestureDetector.setOnDoubleTapListener(mDoubleTapListener);

        setVideoViewTouch();
        // The timer starts last, at delay 0, because its first tick already reads titleLayout,
        // mHandler and the arrays set above.
        SetTimerTaskShowHide();
    }

    /**
     * Touches on the video container show the title bar and restart its hide countdown. Touches on
     * the video itself go to the gesture detector and also slide the arm panel away if it is open.
     * Both listeners return true, consuming the event.
     */
    public void setVideoViewTouch(){
        videoLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Log.d("niubility","点点点");
                titleLayout.setVisibility(View.VISIBLE);
                cntTitle = 0;
                return true;
            }
        });
        mVideoView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                mGestureDetector.onTouchEvent(event);
                if (controlArmLayout.getVisibility() == View.VISIBLE) {
                    Animation animation = AnimationUtils.loadAnimation(getBaseContext(), R.anim.dialog_right_out);
                    controlArmLayout.setVisibility(View.GONE);
                    controlArmLayout.setAnimation(animation);
                }
                return true;
            }
        });
    }

    /**
     * Rounds half-up to two decimals through BigDecimal. Because new BigDecimal(double) keeps the
     * exact binary value, 2.1666 becomes 2.17, but 2.675 (stored as 2.67499...) becomes 2.67.
     */
    private double keep2DoubleValue(double value) {
        BigDecimal decimal = new BigDecimal(value);
        return decimal.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
    }


    private void playVibrator() {
        if (mVibrator != null) {
            mVibrator.vibrate(30);
        }
    }

    /**
     * The first call claims the touch slot for the joystick. Later calls are ignored only while a
     * different positive view id is recorded in touchViewId.
     */
    @Override
    public synchronized void onDirection(int direction) {
        if (touchViewId != R.id.hand_shake) {
            // 其他控件正在被触摸时忽略摇杆
            if (touchViewId > 0) {
                return;
            }
            touchViewId = R.id.hand_shake;
        }
        sendOrientionCmd(direction);
    }

    /**
     * 旋转宫格控制
     * @param direction 摇杆角度，-2 或 -1 表示停止
     */
    private void sendOrientionCmd(int direction){
        // In tilt mode joystick events are dropped, so the sensor alone drives the car.
        if(!controlMode) return;
        this.curDirection=direction;

        // Angles within 15 degrees of an axis snap to it, so a near-straight push gives pure
        // motion. For example, 350 becomes 0 and 80 becomes 90, while exactly 15 or 75 stay
        // unchanged because the bounds are strict.
        if(direction != -2 && direction!=-1) {
            if(direction > 345 || direction<15){
                direction=0;
            }else if(direction > 75 && direction < 105){
                direction=90;
            }else if(direction > 165 && direction < 195){
                direction=180;
            }else if(direction > 255 && direction < 285){
                direction=270;
            }
            this.curDirection=direction;

            Log.e("robotctl2","修复后的direction:"+String.valueOf(direction));
            Log.e("robotctl2","x:"+String.valueOf(getAheadValue(direction)));
            Log.e("robotctl2","yaw:"+String.valueOf(getYawValue(direction)));

            // The joystick angle maps to linear x and y, and zPrev is passed as the rotation so a
            // held turn button keeps turning.
            sendCarCmd(getAheadValue(direction), getYawValue(direction), 0, zPrev);
        }else{
            Log.e("robotctl2","停止");
            // Stop clears translation only; rotation keeps its last value.
            sendCarCmd(0, 0, 0, zPrev);
        }
    }


    /**
     * Maps the UI speed to a velocity: sp*0.444...+0.55, rounded to two decimals, then divided by
     * 100. Examples: 50 gives 22.77/100 = 0.2277, 80 gives 36.11/100 = 0.3611, and 100 gives
     * 44.99/100 = 0.4499.
     */
    private double convertSpeed(int sp){
        double vel=sp*0.4444444444444444+0.55;
        return this.keep2DoubleValue(vel)/100.0;
    }

    /**
     * Linear x (forward) component of the joystick angle, with 90 pointing ahead and 270 behind.
     * At speed 80: 90 gives 0.36, 45 gives 0.3611*sin(0.785) ≈ 0.26, 0 and 180 give 0, and 270
     * gives -0.36. Angles outside 0 to 360 give 0.
     */
    private double getAheadValue(int direction){
        double aheadVel=0;
        double speed=convertSpeed(speedValue);
        if(direction >=0 && direction <=90){
            aheadVel=speed*Math.sin(getRadians(direction)) ;

        }else if(direction >90 && direction <=180){
            aheadVel=speed*Math.sin(getRadians(180-direction)) ;

        }else if(direction >180 && direction <=270){
            aheadVel=(-speed)*Math.cos(getRadians(270-direction));

        }else if(direction >270 && direction <=360){
            aheadVel=(-speed)*Math.sin(getRadians(360-direction)) ;
        }
        return keep2DoubleValue(aheadVel);
    }

    /**
     * Sideways component of the joystick angle; sendCarCmd sends it as linear y, not as rotation.
     * At speed 80: 0 gives -0.36, 180 gives 0.36, 45 gives about -0.26, and 90 gives a tiny cosine
     * that rounds to 0.
     */
    private double getYawValue(int direction){
        double yawVel=0;
        double speed=convertSpeed(speedValue);
        if(direction >=0 && direction <=90){
            yawVel=(-speed)*Math.cos(getRadians(direction)) ;

        }else if(direction >90 && direction <=180){
            yawVel=speed*Math.cos(getRadians(180-direction)) ;

        }else if(direction >180 && direction <=270){
            yawVel=speed*Math.sin(getRadians(270-direction)) ;

        }else if(direction >270 && direction <=360){
            yawVel=(-speed)*Math.cos(getRadians(360-direction)) ;
        }
        return keep2DoubleValue(yawVel);
    }


    /**
     * Every car command passes through here, and the arguments are recorded before sending. The
     * third argument fills linear z, while the fourth becomes angular z and is what later calls
     * reuse as zPrev.
     */
    public void sendCarCmd(double x,double y,double z,double yaw) {

        this.xPrev=x;
        this.yPrev=y;
        this.zPrev=yaw;

        // Builds a rosbridge-style publish to /controller/cmd_vel:
        // {"op":"publish","topic":...,"msg":{"linear":{x,y,z},"angular":{0,0,yaw}}}.
        try {
            JSONObject jsonRoot = new JSONObject();
            jsonRoot.put("op", "publish");
            jsonRoot.put("topic", "/controller/cmd_vel");
            JSONObject msgObject = new JSONObject();
            JSONObject linear_obj = new JSONObject();
            JSONObject angle_obj = new JSONObject();
            linear_obj.put("x", x);
            linear_obj.put("y", y);
            linear_obj.put("z", z);
            angle_obj.put("x", 0.0);
            angle_obj.put("y", 0.0);
            angle_obj.put("z", yaw);
            msgObject.put("linear", linear_obj);
            msgObject.put("angular", angle_obj);
            jsonRoot.put("msg", msgObject);

            Log.i("robotctl3",jsonRoot.toString());
            // With no open socket the command is only logged and then lost, and any exception is
            // swallowed. xPrev, yPrev and zPrev are updated either way.
            if (client != null && client.isOpen()) {
                client.send(jsonRoot.toString());
            }
        } catch (Exception e) {}
    }

    /**
     * One step of arm index index in the "minus" direction, used by the minus buttons and their
     * hold repeat. At the limit the value is pinned to it and the phone vibrates instead of
     * sending. The label is refreshed every time.
     */
    private void servosMinus(int index){
        int min= JOINT2_MIN;
        int max=JOINT2_MAX;
        if(index==1){
            min= JOINT2_MIN;
            max=JOINT2_MAX;
        }else if(index==2){
            min=JOINT3_MIN;
            max=JOINT3_MAX;
        }else if(index==3){
            min=JOINT4_MIN;
            max=JOINT4_MAX;
        }else if(index==4){
            min=JOINT5_MIN;
            max=JOINT5_MAX;
        }else if(index==5){
            min=SERVO_CLAW_MIN;
            max=SERVO_CLAW_MAX;;
        }else{
            min=JOINT1_MIN;
            max=JOINT1_MAX;
        }
        // For indices 0 to 3 "minus" raises the angle; for the rest it lowers it. Example: index 2
        // at -95 sends joint 3 to -90 over 0.1 s. sendArmJoint returns true in every case, so the
        // stored value always follows the request.
        if(index<=3){
            if(sliderValues[index]<max){
                if(sendArmJoint(index+1,sliderValues[index]+step,0.1)){
                    sliderValues[index]+=step;
                }
            }else {
                sliderValues[index]=max;
                playVibrator();
            }
        }else{
            if(sliderValues[index]>min){
                if(sendArmJoint(index+1,sliderValues[index]-step,0.1)){
                    sliderValues[index]-=step;
                }
            }else {
                sliderValues[index]=min;
                playVibrator();
            }
        }
        textViews[index].setText(String.valueOf(sliderValues[index]));

    }
    /**
     * Opposite of servosMinus: for indices 0 to 3 it lowers the angle, and for 4 and 5 it raises
     * it, with the same limit pinning and vibration.
     */
    private void servosPlus(int index){
        int min= JOINT2_MIN;
        int max=JOINT2_MAX;
        if(index==1){
            min= JOINT2_MIN;
            max=JOINT2_MAX;
        }else if(index==2){
            min=JOINT3_MIN;
            max=JOINT3_MAX;
        }else if(index==3){
            min=JOINT4_MIN;
            max=JOINT4_MAX;
        }else if(index==4){
            min=JOINT5_MIN;
            max=JOINT5_MAX;
        }else if(index==5){
            min=SERVO_CLAW_MIN;
            max=SERVO_CLAW_MAX;
        }else{
            min=JOINT1_MIN;
            max=JOINT1_MAX;
        }
        if(index<=3){
            if(sliderValues[index]>min){
                if(sendArmJoint(index+1,sliderValues[index]-step,0.1)){
                    sliderValues[index]-=step;
                }
            }else {
                sliderValues[index]=min;
                playVibrator();
            }
        }else{
            if(sliderValues[index]<max){
                if(sendArmJoint(index+1,sliderValues[index]+step,0.1)){
                    sliderValues[index]+=step;
                }
            }else {
                sliderValues[index]=max;
                playVibrator();
            }
        }
        textViews[index].setText(String.valueOf(sliderValues[index]));

    }

    /**
     * Steps joint 1 (index 0) down by 5 degrees over 0.05 s, or pins it at -120 and vibrates. Used
     * by the right camera button, its hold repeat, and right swipes.
     */
    private void servos1Minus(){
        if(sliderValues[0]>JOINT1_MIN){
            if(sendArmJoint(1,sliderValues[0]-step,0.05)){
                sliderValues[0]-=step;
            }
        }else {
            sliderValues[0]=JOINT1_MIN;
            playVibrator();
        }
    }
    /**
     * Steps joint 1 up by 5 degrees over 0.05 s, or pins it at 120 and vibrates. Used by the left
     * camera button, its hold repeat, and left swipes.
     */
    private void servos1Plus(){
        if(sliderValues[0]<JOINT1_MAX){
            if(sendArmJoint(1,sliderValues[0]+step,0.05)){
                sliderValues[0]+=step;
            }
        }else {
            sliderValues[0]=JOINT1_MAX;
            playVibrator();
        }
    }

    /**
     * Each resume builds a fresh stream URL and a new WebSocket client, because onPause
     * disconnects the previous one.
     */
    @Override
    protected void onResume() {
        url = "http://";
        url += _deviceIp;

        url += ":8080/stream?topic=/ascamera/camera_publisher/rgb0/image";
        mVideoView.loadUrl(url);
        mVideoView.setBackgroundColor(0x00000000);
        // The same device address serves both the video stream and the command socket, on
        // different ports.
        URI uri = URI.create("ws://" + _deviceIp + ":9090");
        client = new JWebSocketClient(uri) {
            @Override
            public void onMessage(String message) {
                Log.e("JWebSClientService", message);
            }
        };

        // connectBlocking waits for the handshake, so it runs off the main thread. After 500 ms a
        // stop command is sent. After another 200 ms the arm reset is posted to the UI thread,
        // because resetAllServo also writes TextViews and rotates views. If the connection throws,
        // only the stack trace is printed and neither command is sent.
        Thread sendThread = new Thread("sendThread") {
            @Override
            public void run() {
                try {
                    client.connectBlocking();
                    {
                        Thread.sleep(500);
                        sendCarCmd(0,0,0,0);
                        Thread.sleep(200);
                        runOnUiThread(() -> resetAllServo());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };

        sendThread.start();
        super.onResume();

        // Orientation readings arrive at game rate. onSensorChanged ignores them unless tilt mode
        // is on.
        mSensorManager.registerListener(this, mSensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION),
                SensorManager.SENSOR_DELAY_GAME);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onPause() {
        // The listener is removed first, so no tilt event can restart the car. The stop is then
        // sent twice, followed by a 100 ms pause on the main thread before the socket is closed.
        mSensorManager.unregisterListener(this);
        sendCarCmd(0, 0, 0, 0);
        sendCarCmd(0, 0, 0, 0);
        try {
            Thread.sleep(100);
        } catch (Exception e) {
            e.printStackTrace();
        }
        WebSocketUtils.disconnectAllSocket(client);
        super.onPause();
    }

    /**
     * 销毁时清空并释放视频网页
     */
    @Override
    protected void onDestroy() {
        // The timer is cancelled first so it cannot post to the handler. Both WebViews are
        // blanked, cleared and destroyed, then pending messages are removed and the sensor
        // listener is dropped.
        timerShow.cancel();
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
     * Returns every arm index to the start pose. The labels and sliderValues are updated, and all
     * six servos go out in one message with a 1.5 s duration. reseting is true only while this
     * runs.
     */
    private void resetAllServo() {
        int servosMid[] = new int[]{0, 55, -95, -90, 0, 70};
        reseting = true;
        for (int i = 0; i < servosMid.length; i++) {
            sliderValues[i] = servosMid[i];
            textViews[i].setText(String.valueOf(servosMid[i]));
        }
        // In the array overload the servo ids come from array position, so index 5 goes out as id
        // 10.
        sendArmJoint(6, servosMid, 1.5);
        sliderValues[0]=0;
        reseting = false;


    }

    /**
     * Redraws the arm diagram from the stored angles. Only ids 2 to 4 have a drawing.
     */
    private void backServo() {
        int[] value = sliderValues;
        for (int i = 0; i < value.length; i++) {
            setJointAngle(i + 1, value[i]);
        }
    }

    /**
     * Rotates the arm drawing: id 2 turns joints3, id 3 turns joints2, and id 4 turns joints1,
     * each negated so that positive servo degrees turn the drawing counter-clockwise. Other ids
     * are ignored.
     */
    private void setJointAngle(int id, int value) {
        switch (id) {
            case 2:
                value *= -1;
                joints3.setRotation(value);
                break;
            case 3:
                value *= -1;
                joints2.setRotation(value);
                break;
            case 4:
                value *= -1;
                joints1.setRotation(value);
                break;
        }
    }

    /**
     * Called on every timer tick while a slider is off centre. It steps each pushed slider's joint
     * by 5 degrees with the same limits and direction rules as the buttons: left acts like the
     * minus button and right like the plus button. A held slider therefore moves its joint at
     * about 50 degrees per second.
     */
    private void controlArm(){
        for (int i = 0; i < hControlOriention.length; i++) {
            int min= JOINT2_MIN;
            int max=JOINT2_MAX;

            if(i==1){
                min= JOINT2_MIN;
                max=JOINT2_MAX;
            }else if(i==2){
                min=JOINT3_MIN;
                max=JOINT3_MAX;
            }else if(i==3){
                min=JOINT4_MIN;
                max=JOINT4_MAX;
            }else if(i==4){
                min=JOINT5_MIN;
                max=JOINT5_MAX;
            }else if(i==5){
                min=SERVO_CLAW_MIN;
                max=SERVO_CLAW_MAX;;
            }else{
                min=JOINT1_MIN;
                max=JOINT1_MAX;
            }
            // Middle (1) falls through with no change, and only sliders that are pushed touch
            // their joint.
            switch (hControlOriention[i]){
                case 0:
                    if(i<=3){
                        if(sliderValues[i]<max){
                            if(sendArmJoint(i+1,sliderValues[i]+step,0.1)){
                                sliderValues[i]+=step;
                            }
                        }else {
                            sliderValues[i]=max;
                            playVibrator();
                        }
                    }else{
                        if(sliderValues[i]>min){
                            if(sendArmJoint(i+1,sliderValues[i]-step,0.1)){
                                sliderValues[i]-=step;
                            }
                        }else {
                            sliderValues[i]=min;
                            playVibrator();
                        }
                    }
                    textViews[i].setText(String.valueOf(sliderValues[i]));
                    break;
                case 2:
                    if(i<=3){
                        if(sliderValues[i]>min){
                            if(sendArmJoint(i+1,sliderValues[i]-step,0.1)){
                                sliderValues[i]-=step;
                            }
                        }else {
                            sliderValues[i]=min;
                            playVibrator();
                        }
                    }else{
                        if(sliderValues[i]<max){
                            if(sendArmJoint(i+1,sliderValues[i]+step,0.1)){
                                sliderValues[i]+=step;
                            }
                        }else {
                            sliderValues[i]=max;
                            playVibrator();
                        }
                    }
                    textViews[i].setText(String.valueOf(sliderValues[i]));
                    break;
            }
        }


    }

    /**
     * Publishes one servo target in degrees to /servo_controller with the given duration in
     * seconds. Nothing is sent when the socket is not open, exceptions are swallowed, and the
     * result is true in every case.
     */
    private boolean sendArmJoint(int id, int value,double time) {
        try {
            // Ids follow array index + 1, so the claw at index 5 arrives as 6 and must be sent as
            // id 10.
            if (id == 6)
                id = 10;
            JSONObject jsonRoot = new JSONObject();
            jsonRoot.put("op", "publish");
            jsonRoot.put("topic", "/servo_controller");
            JSONObject msgObject = new JSONObject();

            JSONArray array = new JSONArray();
            JSONObject servoObjext=new JSONObject();
            servoObjext.put("id",id);
            servoObjext.put("position",value);
            array.put(servoObjext);

            msgObject.put("position_unit", "deg");
            msgObject.put("position", array);
            msgObject.put("duration",time);

            jsonRoot.put("msg", msgObject);

            Log.i("robotctl3", jsonRoot.toString());
            if (client != null && client.isOpen()) {
                client.send(jsonRoot.toString());
            }
        } catch (Exception e) {
        }
        return true;
    }

    /**
     * Publishes every entry of value in one message, so all servos move together over the same
     * duration.
     */
    private boolean sendArmJoint(int id, int[] value, double time) {
        try {
            JSONObject jsonRoot = new JSONObject();
            jsonRoot.put("op", "publish");
            jsonRoot.put("topic", "/servo_controller");
            JSONObject msgObject = new JSONObject();

            JSONArray array = new JSONArray();
            for (int i = 0; i < value.length; i++) {
                JSONObject servoObjext = new JSONObject();
                // 第6个舵机（夹爪）的ID为10
                int servoId = (i == 5) ? 10 : i + 1;
                servoObjext.put("id", servoId);
                servoObjext.put("position", value[i]);
                array.put(servoObjext);
                // The arm drawing follows the new targets for ids 2 to 4 while the message is
                // being built.
                if (servoId >= 2 && servoId <= 4)
                    setJointAngle(servoId, value[i]);
            }

            msgObject.put("position_unit", "deg");
            msgObject.put("position", array);
            msgObject.put("duration", time);

            jsonRoot.put("msg", msgObject);

            Log.i("robotctl3", jsonRoot.toString());
            if (client != null && client.isOpen()) {
                client.send(jsonRoot.toString());
            }
        } catch (Exception e) {
        }
        return true;
    }

    /**
     * Turns phone tilt into one of four fixed car motions with no rotation. Only a change of
     * direction is sent; going back inside the dead zone sends a single stop.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        if(controlMode) return;
        float[] values = event.values;
        int sensorType = event.sensor.getType();

        if (sensorType == Sensor.TYPE_ORIENTATION) {
            // Dead zone: roll between -15 and 30 and pitch between -15 and 15. The 30 degree
            // backward bound lets the phone lean back comfortably without moving the car.
            if(values[2]>FORWARD_ANGLE&&values[2]<BACKWARD_ANGLE&&
                    values[1]<Math.abs(LEFT_ANGLE)&&values[1]>-Math.abs(RIGHT_ANGLE)){
                if(curOriention!=-2){
                    handShake.setOriention(-2);
                    curOriention=-2;
                    sendCarCmd(0,0,0,0);
                }

                return;
            }


            // Each distance is how far the reading lies past the nearer threshold on its axis, and
            // 0 when inside. Example: roll -25 gives distance_y = |-25 + 15| = 10.
            float distance_y = 0;
            if (values[2] < FORWARD_ANGLE) {
                distance_y = Math.abs(values[2]-FORWARD_ANGLE);
            } else if (values[2] > BACKWARD_ANGLE) {
                distance_y = Math.abs(values[2]-BACKWARD_ANGLE);
            }
            float distance_x = 0;
            if (values[1] < RIGHT_ANGLE) {
                distance_x = Math.abs(values[1]-RIGHT_ANGLE);
            } else if (values[1] > LEFT_ANGLE) {
                distance_x = Math.abs(values[1]-LEFT_ANGLE);
            }



            // The axis with the larger overshoot wins, and a tie goes to the side axis. Example:
            // roll -25, pitch 5 gives y 10 against x 0 and matches the forward threshold, so
            // direction 90 is sent (x 0.36 at speed 80). Roll 40 gives y 10, which does not equal
            // |40 + 15| = 55, so the car drives backward with direction 270.
            if(distance_y > distance_x){
                if(distance_y==Math.abs(values[2]-FORWARD_ANGLE)){
                    if(curOriention!=0){
                        handShake.setOriention(0);
                        curOriention=0;
                        sendCarCmd(getAheadValue(90), getYawValue(90), 0, 0);
                    }

                }else{
                    if(curOriention!=2){
                        handShake.setOriention(2);
                        curOriention=2;
                        sendCarCmd(getAheadValue(270), getYawValue(270), 0, 0);
                    }
                }
            }else{
                // Pitch past 15, for example 25, matches the LEFT_ANGLE distance and sends
                // direction 180 (y +0.36). Pitch below -15 falls to the else branch and sends
                // direction 0 (y -0.36).
                if(distance_x==Math.abs(values[1]-LEFT_ANGLE)){
                    if(curOriention!=3){
                        handShake.setOriention(3);
                        curOriention=3;
                        sendCarCmd(getAheadValue(180), getYawValue(180), 0, 0);
                    }
                }else{
                    if(curOriention!=1){
                        handShake.setOriention(1);
                        curOriention=1;
                        sendCarCmd(getAheadValue(0), getYawValue(0), 0, 0);
                    }
                }
            }

        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    /**
     * Tests whether the touch image, whose screen rectangle onWindowFocusChanged records, overlaps
     * any of the four joint images. Rectangles are cleared first so a joint that is not visible
     * stays empty and cannot intersect.
     */
    public boolean checkTouch() {
        joint2Rect.setEmpty();
        joint3Rect.setEmpty();
        joint4Rect.setEmpty();
        joint4_2Rect.setEmpty();

        joint2View.getGlobalVisibleRect(joint2Rect);
        joint3View.getGlobalVisibleRect(joint3Rect);
        joint4View.getGlobalVisibleRect(joint4Rect);
        joint4_2View.getGlobalVisibleRect(joint4_2Rect);
        boolean result = false;
        if (Rect.intersects(joint2Rect, touchViewRect)) {
            result = true;
            Log.i("robotctl5", "joint2Rect包含");
        }
        if (Rect.intersects(joint3Rect, touchViewRect)) {
            result = true;
            Log.i("robotctl5", "joint3Rect包含");
        }
        if (Rect.intersects(joint4Rect, touchViewRect)) {
            result = true;
            Log.i("robotctl5", "joint4Rect包含");
        }
        if (Rect.intersects(joint4_2Rect, touchViewRect)) {
            result = true;
            Log.i("robotctl5", "joint4_2Rect包含");
        }
        Log.i("robotctl5", "touch rect:" + touchViewRect.toString());
        Log.i("robotctl5", "joint2Rect rect:" + joint2Rect.toString());
        Log.i("robotctl5", "joint3Rect rect:" + joint3Rect.toString());
        Log.i("robotctl5", "joint4Rect rect:" + joint4Rect.toString());
        return result;
    }


    /**
     * Back sends the reset pose before closing, so the arm is parked when leaving.
     */
    @Override
    public void onBackPressed() {
        resetAllServo();
        finish();
    }

    /**
     * Routes the clicks of views that use this activity as their click listener.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.left_button:
                resetAllServo();
                finish();
                break;
            case R.id.reset_btn:
                resetAllServo();
                break;
            case R.id.contact_button:
                ContactDialog.createDialog(getFragmentManager());
                break;

            case R.id.video_take_photo:
                // DisplayUtils.getBitmap reports success as a boolean. On success the toast shows
                // MainActivity.photofile_path.
                if(DisplayUtils.getBitmap(mVideoView))
                    Toast.makeText(getBaseContext(),getString(R.string.video_take_photo_text)+MainActivity.photofile_path,Toast.LENGTH_LONG).show();
                else
                    Toast.makeText(getBaseContext(),R.string.save_photo_fail,Toast.LENGTH_LONG).show();
                break;

            // Leaving full screen stops the full-screen WebView's timers and reloads the current
            // URL in the small view.
            case R.id.fullscreen_back_button:
                //跳到竖屏显示
                mFullScreenVideoView.pauseTimers();
                mVideoView.loadUrl(url);
                videoLayout.setVisibility(View.VISIBLE);
                titleLayout.setVisibility(View.VISIBLE);
                fullScreenLayout.setVisibility(View.GONE);
                break;
            case R.id.hide_view:
                //点击隐藏标题
                titleLayout.setVisibility(View.GONE);
                break;
            // Entering full screen loads the same URL full size, pauses the small view's timers,
            // and hides the arm panel.
            case R.id.fullscreen:
                videoLayout.setVisibility(View.GONE);
                titleLayout.setVisibility(View.GONE);
                fullScreenLayout.setVisibility(View.VISIBLE);
                mFullScreenVideoView.loadUrl(url);
                mVideoView.pauseTimers();

                if (controlArmLayout.getVisibility()==View.VISIBLE) {
                    Animation animation =AnimationUtils.loadAnimation(getBaseContext(),R.anim.dialog_right_out);
                    controlArmLayout.setVisibility(View.GONE);
                    controlArmLayout.setAnimation(animation);
                }

                break;
            case R.id.show_arm:
                if (controlArmLayout.getVisibility()==View.VISIBLE) {
                    Animation animation =AnimationUtils.loadAnimation(getBaseContext(),R.anim.dialog_right_out);
                    controlArmLayout.setVisibility(View.GONE);
                    controlArmLayout.setAnimation(animation);
                } else {
                    Animation animation =AnimationUtils.loadAnimation(getBaseContext(),R.anim.dialog_left_in);
                    controlArmLayout.setVisibility(View.VISIBLE);
                    controlArmLayout.setAnimation(animation);
                }
                break;
            // Flips between two depth camera topics. cameraDeep starts true, so the first tap
            // selects the depth_cam/image_raw topic and the second selects
            // depth_cam/rgb/image_raw. Both replace the topic loaded in onResume.
            case R.id.camera_switch:
                cameraDeep=!cameraDeep;

                url = "http://";
                url += _deviceIp;
                if(cameraDeep){
                    cameraSwitch.setImageResource(R.drawable.jetautopro_camera1);
                    url += ":8080/stream?topic=/depth_cam/rgb/image_raw&type=ros_compressed";
                    mVideoView.loadUrl(url);
                }else{
                    cameraSwitch.setImageResource(R.drawable.jetautopro_camera2);
                    url += ":8080/stream?topic=/depth_cam/image_raw&type=ros_compressed";
                    mVideoView.loadUrl(url);
                }

                break;

        }
    }

    /**
     * Layout sizes are known once the window has focus, so the touch rectangle and rotation pivots
     * are measured here. Example: a joints3 layout of 200 by 400 px pivots at (100, 380).
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        touchViewRect.setEmpty();
        touchView.getGlobalVisibleRect(touchViewRect);

        joints3.setPivotX(joints3.getMeasuredWidth() * JOINT_3_CENTER_WIDTH);
        joints3.setPivotY(joints3.getMeasuredHeight() * JOINT_3_CENTER_HEIGHT);

        joints2.setPivotX(joints2.getMeasuredWidth() * JOINT_2_CENTER_WIDTH);
        joints2.setPivotY(joints2.getMeasuredHeight() * JOINT_2_CENTER_HEIGHT);

        joints1.setPivotX(joints1.getMeasuredWidth() * JOINT_4_CENTER_WIDTH);
        joints1.setPivotY(joints1.getMeasuredHeight() * JOINT_4_CENTER_HEIGHT);
    }


    /**
     * Runs on the main thread for messages posted from the Timer thread and from listeners, so
     * every view change and arm step it triggers happens on the UI thread.
     */
    class MsgCallBack implements Handler.Callback {

        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_HIDE_VIDEO_TITLE:
                    titleLayout.setVisibility(View.GONE);
                    break;
                case MSG_HALF_SECOND:
                    // Cycles 0 to 6, one count per half second, and wraps back to 0 after reaching
                    // 7.
                    Heartbeat++;
                    if (Heartbeat > 6) {
                        Heartbeat = 0;
                    }
                    break;
                case MSG_HORIZONTAL_SLIDER_CHANGE:
                    controlArm();
                    break;
                case MSG_SERVO_PLUS:
                    // The press flags are checked again because the button may have been released
                    // after the timer queued this message.
                    if(plusPress){
                        servosPlus(plusId);
                    }
                    break;
                case MSG_SERVO_MINUS:
                    if(minusPress){
                        servosMinus(minusId);
                    }
                    break;
                case MSG_SWITCH_CLOSE:
                    switchButton.setChecked(false);
                    break;
                case MSG_CONTROL_CAMERA:
                    // Repeats the camera step for whichever camera button is still held. The left
                    // button wins if both flags are set.
                    if(isLongClick){
                        if(cameraLeftMove){
                            servos1Plus();
                        }else if(cameraRightMove){
                            servos1Minus();
                        }
                    }
                    break;
            }
            return true;
        }
    }

    /**
     * Listens to touches on the small video view. Touch-down and single tap show the title bar and
     * restart its hide countdown. Horizontal flings move joint 1.
     */
    private GestureDetector.OnGestureListener mOnGestureListener = new GestureDetector.OnGestureListener() {
        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            //触摸释放
            Log.i("robotctl6", "onSingleTapUp: " + e.toString());

            titleLayout.setVisibility(View.VISIBLE);
            cntTitle = 0;


            return false;
        }

        @Override
        public void onShowPress(MotionEvent e) {
            Log.i("robotctl6", "onShowPress: " + e.toString());
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            Log.i("robotctl6", "onScroll: " + e1.toString() + ", " + e2.toString());
            return false;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            Log.i("robotctl6", "onLongPress: " + e.toString());
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            Log.i("robotctl7", "onFling: " + absDiff(e1.getX(), e2.getX()) + "---" + velocityX);
            // A swipe to the right steps joint 1 down, and a swipe to the left steps it up, 5
            // degrees per fling.
            if (velocityX > FLING_MIN_VELOCITY || velocityX < -FLING_MIN_VELOCITY) {
                if ((absDiff(e1.getX(), e2.getX()) > FLING_MIN_DISTANCE && (Math.abs(velocityX) > FLING_MIN_VELOCITY))) {
                    if (e2.getX() > e1.getX()) {
                        servos1Minus();
                    } else {
                        servos1Plus();
                    }
                    // Vibrates only when msgNeedSend was false, and then sets it back to true.
                    if (!msgNeedSend) {
                        msgNeedSend = true;
                        playVibrator();
                    }
                }
            }
            return false;
        }

        @Override
        public boolean onDown(MotionEvent e) {
            //手指按住
            titleLayout.setVisibility(View.VISIBLE);
            cntTitle = 0;
            return false;
        }
    };


    /**
     * A double tap on the video centres joint 1.
     */
    private GestureDetector.OnDoubleTapListener mDoubleTapListener = new GestureDetector.OnDoubleTapListener() {

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            Log.i("robotctl6", "onSingleTapConfirmed: " + e.toString());
            return false;
        }

        @Override
        public boolean onDoubleTapEvent(MotionEvent e) {
            Log.i("robotctl6", "onDoubleTapEvent: " + e.toString());
            return false;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            Log.i("robotctl6", "onDoubleTap: " + e.toString());
            // Midpoint of the joint 1 range: -120 + 240 / 2 = 0, sent with a 1.0 s duration.
            sliderValues[0] = JOINT1_MIN + (JOINT1_MAX - JOINT1_MIN) / 2;
            sendArmJoint(1, sliderValues[0],1.0);
            return false;
        }
    };

    private float absDiff(float a, float b) {
        if (a > b) {
            return a - b;
        } else {
            return b - a;
        }
    }

    // 角度转弧度的函数
    private double getRadians(int angle) {
        // Divides by 57.3, close to 180/π, so results differ slightly from Math.toRadians. 90
        // becomes 1.5707 instead of 1.5708.
        return angle / 57.3;
    }

    /**
     * Runs every 100 ms on the Timer's own thread and only posts messages. All view and arm work
     * happens later in MsgCallBack on the main thread.
     */
    private void SetTimerTaskShowHide() {
        timerShow.schedule(new TimerTask() {
            public void run() {
                if (titleLayout.getVisibility() == View.VISIBLE) {
                    cntTitle++;
                    // While the title bar is visible, the count reaches 251 after about 25 s and
                    // hides it. Touches reset cntTitle to restart this wait.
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

                // Every fifth tick, about every 500 ms, posts MSG_HALF_SECOND.
                timerCnt++;
                if (timerCnt >= 5) {
                    Message message2 = new Message();
                    message2.what = MSG_HALF_SECOND;
                    mHandler.sendMessage(message2);
                    timerCnt = 0;
                }
                // If any slider is off centre, one MSG_HORIZONTAL_SLIDER_CHANGE goes out for this
                // tick, and controlArm steps all pushed sliders together.
                boolean horizontalControl=false;
                for(int i=0;i<hControlOriention.length;i++){
                    if(hControlOriention[i]==0||hControlOriention[i]==2){
                        horizontalControl=true;
                    }
                }
                if(horizontalControl){
                    Message message3 = new Message();
                    message3.what = MSG_HORIZONTAL_SLIDER_CHANGE;
                    mHandler.sendMessage(message3);
                }

                // A held plus or minus button becomes a long press on the fifth tick, when its
                // count passes 4 (about 500 ms). From then on one step message is posted every
                // tick until release clears the flag.
                if(plusPress){
                    if(!isPlusLongClick){
                        plusLongClickCnt++;
                        if(plusLongClickCnt>4){
                            isPlusLongClick=true;
                            plusLongClickCnt=0;
                        }
                    }else{
                        plusLongClickCnt=0;
                    }
                }else{
                    plusLongClickCnt=0;
                }

                if(minusPress){
                    if(!isMinusLongClick){
                        minusLongClickCnt++;
                        if(minusLongClickCnt>4){
                            isMinusLongClick=true;
                            minusLongClickCnt=0;
                        }
                    }else{
                        minusLongClickCnt=0;
                    }
                }else{
                    minusLongClickCnt=0;
                }


                if(isPlusLongClick){
                    Message message5 = new Message();
                    message5.what = MSG_SERVO_PLUS;
                    mHandler.sendMessage(message5);
                }
                if(isMinusLongClick){
                    Message message6 = new Message();
                    message6.what = MSG_SERVO_MINUS;
                    mHandler.sendMessage(message6);
                }
                // A held camera button becomes a long press when its count passes 3, on the fourth
                // tick (about 400 ms). From then on MSG_CONTROL_CAMERA is posted every tick.
                if(cameraLeftMove){
                    if(!isLongClick){
                        leftLongClickCnt++;
                        if(leftLongClickCnt>3){
                            isLongClick=true;
                            leftLongClickCnt=0;
                        }
                    }else{
                        leftLongClickCnt=0;
                    }
                }else{
                    leftLongClickCnt=0;
                }

                if(cameraRightMove){
                    if(!isLongClick){
                        rightLongClickCnt++;
                        if(rightLongClickCnt>3){
                            isLongClick=true;
                            rightLongClickCnt=0;
                        }
                    }else{
                        rightLongClickCnt=0;
                    }
                }else{
                    rightLongClickCnt=0;
                }

                if(isLongClick){
                    Message message7 = new Message();
                    message7.what = MSG_CONTROL_CAMERA;
                    mHandler.sendMessage(message7);
                }
            }
        }, 0, 100);// 100毫秒发一次任务信号
    }

}
