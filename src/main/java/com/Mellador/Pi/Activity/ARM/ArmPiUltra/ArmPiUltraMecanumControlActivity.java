/*
 * Drives a mecanum-wheeled base and a six-servo arm from the screen, and shows the device's camera
 * stream in a WebView. Input from the joystick, the turn buttons, the per-joint plus/minus buttons
 * and the horizontal sliders becomes JSON publish requests sent over a WebSocket. Velocity goes to
 * the /cmd_vel topic through sendCarCmd, and servo pulse targets go to /servo_controller through
 * sendArmJoint. A 30 ms Timer runs off the main thread and only updates counters and posts Message
 * codes to mHandler. Hiding the title, repeating long-press steps and slider-driven arm motion
 * therefore run in MsgCallBack on the UI thread. onResume opens the stream and the socket and
 * resets the arm once connected, and onPause closes the socket.
 */
package com.Mellador.Pi.Activity.ARM.ArmPiUltra;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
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
import com.Mellador.Pi.utils.DisplayUtils;
import com.Mellador.Pi.utils.WebSocketUtils;
import com.Mellador.Pi.view.HorizontalController;
import com.Mellador.Pi.widget.ContactDialog;

import java.io.FileOutputStream;
import java.math.BigDecimal;
import java.net.URI;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Serves as its own joystick listener through onDirection and as the click handler for the
 * title-bar buttons in onClick.
 */
public class ArmPiUltraMecanumControlActivity extends Activity implements HandShakeX.DirectionListener,View.OnClickListener {
    /**
     * The IP builds both the stream URL and the WebSocket URL in onResume. The id only chooses
     * camWidth in onCreate.
     */
    private String _deviceIp="";
    private String _deviceId="";
    private Bitmap bmp;
    private RelativeLayout titleLayout;
    private WebView mVideoView;
    private LinearLayout videoLayout;                   //点击可以呼出标题
    private HandShakeX handShake;                           //手控
    private Handler mHandler;                               //handle消息的获取
    private FileOutputStream photofile;                     //要保存的文件
    /**
     * The Timer is scheduled once by SetTimerTaskShowHide and cancelled in onDestroy. Its task
     * thread only posts messages.
     */
    Timer timerShow = new Timer();                          //隐藏标题及长按控制的Timer
    /**
     * Counts 30 ms ticks while the title is visible. Touching the video resets it.
     */
    private int cntTitle = 0;                               //计时，一段时间不操作，隐藏标题
    private String url;

    /**
     * Message codes for mHandler. MsgCallBack acts on the title, reset, half-second, servo
     * plus/minus and slider codes. It consumes any other code without effect.
     */
    public static final int MSG_HIDE_VIDEO_TITLE = 0x1;    //隐藏标题
    public static final int MSG_HIDE_HANDSHAKE = 0x2;      //隐藏握手
    public static final int MSG_SEND_TASK = 0x3;
    public static final int MSG_HIDE_ATTITUDE = 0x4;
    public static final int MSG_HALF_SECOND = 0x5;
    public static final int MSG_DISTANCE_UPDATA = 0x6;
    public static final int MSG_PLAYTYPE_SUCCESS = 0x7;     //播放指令成功
    public static final int MSG_PLAYTYPE_FAIL = 0x8;        //播放指令失败
    public static final int MSG_SEND_MOVE_COMMAND = 0x9;    //移动指令
    public static final int MSG_HORIZONTAL_SLIDER_CHANGE = 0xA;//滑块方向变化，进行机械臂姿态控制
    public static final int MSG_SERVO_PLUS = 0xB;
    public static final int MSG_SERVO_MINUS = 0xC;
    public static final int MSG_SWITCH_CLOSE = 0xD;
    public static final int MSG_CONTROL_CAMERA = 0xE;
    /**
     * 机械臂复位
     */
    public static final int MSG_RESET_ARM = 0xF;


    /**
     * Cycles 0..6 and is advanced once per MSG_HALF_SECOND.
     */
    private int Heartbeat = 0;

    private SeekBar seekbar;
    private TextView tv_size1;
    /**
     * Counts ticks toward MSG_HALF_SECOND. Every press on a plus or minus button also zeroes it.
     */
    private int timerCnt = 0;
    private SharedPreferences sp;
    /**
     * onCreate replaces this with the stored speed, which defaults to 50. After that the seekbar
     * sets it to progress + 10.
     */
    private int speedValue = 80;
    private Button ibtn_left1, ibtn_right1;

    private HorizontalController[] hControllers = new HorizontalController[6];
    private TextView[] textViews = new TextView[6];
    /**
     * One entry per slider: 0 means left, 1 means centred, 2 means right. onCreate starts every
     * entry at 1.
     */
    private int[] hControlOriention = new int[6];
    /**
     * Current pulse target per UI index 0..5. UI index i maps to servo ID 6 - i. These values are
     * the reset pose. They are all multiples of 5, so stepping by 5 lands exactly on 0 and on the
     * 1000/700 limits.
     */
    private int[] sliderValues = new int[]{500, 600, 800, 110, 500, 210};
    private int servos1Value = 0;

    /**
     * The stepping code uses a literal 0 as the lower bound and these MAX values as the upper
     * bound. UI index 5 is capped by SERVO_CLAW_MAX.
     */
    private static final int JOINT1_MIN = 0;
    private static final int JOINT1_MAX = 1000;
    private static final int JOINT2_MIN = 0;
    private static final int JOINT2_MAX = 1000;
    private static final int JOINT3_MIN = 0;
    private static final int JOINT3_MAX = 1000;
    private static final int JOINT4_MIN = 0;
    private static final int JOINT4_MAX = 1000;
    private static final int JOINT5_MIN = 0;
    private static final int JOINT5_MAX = 1000;
    private static final int JOINT6_MIN = 0;
    private static final int JOINT6_MAX = 1000;
    private static final int SERVO_CLAW_MIN = 0;
    private static final int SERVO_CLAW_MAX = 700;

    private ImageButton[] servosPlusButton = new ImageButton[6];
    private ImageButton[] servosMinusButton = new ImageButton[6];
    /**
     * The press flags are set on ACTION_DOWN. The long-click flags are set by the timer after the
     * press has lasted 9 ticks, and then each tick sends one more step.
     */
    boolean isPlusLongClick = false;
    boolean isMinusLongClick = false;
    boolean plusPress = false;
    boolean minusPress = false;
    /**
     * Only the last pressed plus index and the last pressed minus index are remembered, so one
     * long press of each kind is tracked at a time.
     */
    private int plusId = 0, minusId = 0, plusLongClickCnt = 0, minusLongClickCnt = 0;

    /**
     * Each move changes a joint by 5 pulses with a 0.02 s duration. The single-joint sendArmJoint
     * skips sending while reseting is true.
     */
    private int step = 5;
    private boolean reseting = false;
    private double timeInterval = 0.02;

    /**
     * Last joystick direction in degrees, where -1 and -2 mean stop. The seekbar uses it to resend
     * movement at a new speed.
     */
    private int curOriention = -2;
    private int curDirection = -2;

    /**
     * Last values passed to sendCarCmd. The turn buttons reuse xPrev/yPrev so turning keeps the
     * current translation. zPrev holds the last yaw, so releasing the joystick keeps a held turn
     * going.
     */
    private double xPrev = 0;
    private double yPrev = 0;
    private double zPrev = 0;
    /**
     * Set while a turn button is held, so a speed change resends the turn at the new rate.
     */
    private boolean leftTurnning = false;
    private boolean rightTurnning = false;

    private Vibrator mVibrator;

    private int camWidth = 480;
    JWebSocketClient client;

    private ArrayList<TextView> texts = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_armpi_ultra_mecanum_control2);
        Log.e("VideoActivity","onCreate");
        // Created on the main thread, so MsgCallBack runs on the UI thread. The timer depends on
        // this for every view change it requests.
        mHandler = new Handler(new MsgCallBack());
        Intent intent = getIntent();
        _deviceIp = intent.getStringExtra("deviceip");
        _deviceId = intent.getStringExtra("deviceid");
        mVibrator = (Vibrator)getSystemService(VIBRATOR_SERVICE);
        titleLayout = (RelativeLayout)findViewById(R.id.titleView);
        handShake = (HandShakeX)findViewById(R.id.hand_shakex);
        handShake.setDirectionListener(this);
        // Any device id without "usb_cam" gets the narrower 400-pixel frame width used by the
        // scale below.
        if(!_deviceId.contains("usb_cam")){
            camWidth = 400;
        }
        mVideoView = (WebView) findViewById(R.id.video);

        // Takes the smaller of the height-fit and width-fit zoom in percent. For example, screen
        // 1080x2340 with camWidth 400 gives min(270, 182.8), and the int cast makes it 182.
        double initialScale = Math.min(MainActivity.screenHigh * 100.0 /camWidth,MainActivity.screenWidth * 1 * 100.0/1280);
        mVideoView.setInitialScale((int) initialScale);

        videoLayout = (LinearLayout)findViewById(R.id.video_layout);
        texts.add((TextView) findViewById(R.id.text1));
        texts.add((TextView) findViewById(R.id.text2));
        texts.add((TextView) findViewById(R.id.text3));
        texts.add((TextView) findViewById(R.id.text4));
        texts.add((TextView) findViewById(R.id.text5));
        texts.add((TextView) findViewById(R.id.text6));
        texts.add((TextView) findViewById(R.id.text7));
        texts.add((TextView) findViewById(R.id.text8));
        texts.add((TextView) findViewById(R.id.text9));
        texts.add((TextView) findViewById(R.id.text10));
        texts.add((TextView) findViewById(R.id.text11));
        texts.add((TextView) findViewById(R.id.text12));
        // Shrinks all twelve labels to 12 sp when languageType is below 2.
        if (MainActivity.languageType < 2){
            for (TextView text : texts) {
                text.setTextSize(12);
            }
        }

        textViews[0] = (TextView)findViewById(R.id.slider1_value);
        textViews[1] = (TextView)findViewById(R.id.slider2_value);
        textViews[2] = (TextView)findViewById(R.id.slider3_value);
        textViews[3] = (TextView)findViewById(R.id.slider4_value);
        textViews[4] = (TextView)findViewById(R.id.slider5_value);
        textViews[5] = (TextView)findViewById(R.id.slider6_value);


        // Shows the reset-pose pulse values before any command is sent.
        for(int i=0;i< textViews.length;i++){
            textViews[i].setText(String.valueOf(sliderValues[i]));
        }

        hControllers[0] = (HorizontalController) findViewById(R.id.horizontal_controller1);
        hControllers[1] = (HorizontalController) findViewById(R.id.horizontal_controller2);
        hControllers[2] = (HorizontalController) findViewById(R.id.horizontal_controller3);
        hControllers[3] = (HorizontalController) findViewById(R.id.horizontal_controller4);
        hControllers[4] = (HorizontalController) findViewById(R.id.horizontal_controller5);
        hControllers[5] = (HorizontalController) findViewById(R.id.horizontal_controller6);

        // All sliders start centred, so the timer sends no arm motion until one is pushed.
        for (int i = 0; i< hControlOriention.length; i++){
            hControlOriention[i] = 1;
        }

        for (int i = 0; i< hControllers.length; i++){
            // Each slider's tag must parse to its index 0..5. The listener only records the
            // direction; the timer then steps the joint on every tick. The Message here keeps the
            // default what of 0, which MsgCallBack does not match.
            hControllers[i].setHorizontalChangeListener(new HorizontalController.HorizontalChangeListener(){

                @Override
                public void onHorizontalChange(View view, int orientation) {
                    String index = (String) view.getTag();
                    int Id = Integer.parseInt(index);
                    Message msg=new Message();
                    // 0: 左, 1: 中, 2: 右
                    switch (orientation) {
                        case 0:
                            Log.d("hiwonder1","left");
                            hControlOriention[Id] = 0;
                            break;
                        case 1:
                            Log.d("hiwonder1","mid");
                            hControlOriention[Id] = 1;
                            break;
                        case 2:
                            Log.d("hiwonder1","right");
                            hControlOriention[Id] = 2;
                            break;
                    }
                    mHandler.sendMessage(msg);
                }
            });
        }

        servosPlusButton[0] = findViewById(R.id.right_1);
        servosPlusButton[1] = findViewById(R.id.right_2);
        servosPlusButton[2] = findViewById(R.id.right_3);
        servosPlusButton[3] = findViewById(R.id.right_4);
        servosPlusButton[4] = findViewById(R.id.right_5);
        servosPlusButton[5] = findViewById(R.id.right_6);

        // A tap moves the joint one step on release. A long press also gets the timer's repeated
        // steps plus that final step on release. Returning false lets the button keep its own
        // touch handling.
        for (int i = 0; i<servosPlusButton.length; i++){
            servosPlusButton[i].setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    String index = (String) v.getTag();
                    int joint = Integer.parseInt(index);
                    int action = event.getAction();
                    if (action == MotionEvent.ACTION_DOWN) {
                        isPlusLongClick = false;
                        timerCnt = 0;
                        plusId = joint;
                        plusPress = true;
                    } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                        isPlusLongClick = false;
                        if (plusPress){
                            servosPlus(joint);
                        }
                        plusPress = false;
                    }
                    return false;
                }
            });
        }

        servosMinusButton[0] = findViewById(R.id.left_1);
        servosMinusButton[1] = findViewById(R.id.left_2);
        servosMinusButton[2] = findViewById(R.id.left_3);
        servosMinusButton[3] = findViewById(R.id.left_4);
        servosMinusButton[4] = findViewById(R.id.left_5);
        servosMinusButton[5] = findViewById(R.id.left_6);

        // Mirrors the plus buttons, but uses the minus flags, minusId and servosMinus.
        for (int i = 0; i<servosMinusButton.length; i++){
            servosMinusButton[i].setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    String index = (String) v.getTag();
                    int joint = Integer.parseInt(index);
                    int action = event.getAction();
                    if (action == MotionEvent.ACTION_DOWN) {
                        isMinusLongClick = false;
                        timerCnt = 0;
                        minusPress = true;
                        minusId = joint;
                    } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                        isMinusLongClick = false;
                        if (minusPress){
                            servosMinus(joint);
                        }
                        minusPress = false;
                    }
                    return false;
                }
            });
        }

        // Pressing sends the current linear velocity with yaw = convertSpeed(speed) * 6; for
        // example, speed 50 gives 22.77 * 6 = 136.62. Releasing sends yaw 0 and keeps the linear
        // part.
        ibtn_left1=(Button)findViewById(R.id.ibtn_left1);
        ibtn_left1.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                Log.i("hiwonder333", motionEvent.getAction() + "");
                int action = motionEvent.getAction();
                if (action == MotionEvent.ACTION_DOWN) {
                    leftTurnning = true;
                    sendCarCmd(xPrev, yPrev, 0.0,keep2DoubleValue(convertSpeed(speedValue) * 6));
                }else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL){
                    leftTurnning = false;
                    sendCarCmd(xPrev, yPrev, 0.0,0.0);
                }

                return false;
            }
        });

        // Same as the left button, with negative yaw.
        ibtn_right1=(Button)findViewById(R.id.ibtn_right1);
        ibtn_right1.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                int action = motionEvent.getAction();
                if (action == MotionEvent.ACTION_DOWN) {
                    rightTurnning = true;
                    sendCarCmd(xPrev, yPrev, 0.0,keep2DoubleValue(-convertSpeed(speedValue) * 6));
                }else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL){
                    rightTurnning = false;
                    sendCarCmd(xPrev, yPrev, 0.0,0.0);
                }
                return false;
            }
        });

        // The speed is stored under "armpiultra_speed" in the "armpiultra" preferences. Seekbar
        // progress is held at speed - 10, so that progress + 10 reproduces it.
        sp = getSharedPreferences("armpiultra", MODE_PRIVATE);
        speedValue = sp.getInt("armpiultra_speed",50);
        seekbar = (SeekBar)findViewById(R.id.seekbar);
        tv_size1=(TextView) findViewById(R.id.tv_size1);
        tv_size1.setText(String.valueOf(speedValue));
        seekbar.setProgress(speedValue - 10);
        seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress 40 gives speed 50. commit() writes the preference on every change. Then
                // any active joystick move or turn is resent, so the new speed applies without new
                // input.
                speedValue = progress + (40 - 30);
                tv_size1.setText(String.valueOf(speedValue));
                sp.edit().putInt("armpiultra_speed",speedValue).commit();
                if(curDirection != -2 && curDirection != -1){
                    sendOrientionCmd(curDirection);
                }
                if (leftTurnning){
                    sendCarCmd(xPrev, yPrev, 0.0,keep2DoubleValue(convertSpeed(speedValue) * 6));
                } else if (rightTurnning){
                    sendCarCmd(xPrev, yPrev, 0.0,keep2DoubleValue(-convertSpeed(speedValue) * 6));
                }

            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // Listeners are installed before the timer starts, because its first tick runs at once.
        setVideoViewTouch();                    //设置视频界面的点击听
        SetTimerTaskShowHide();                 //设置隐藏标题等定时任务

    }
    public void setVideoViewTouch(){

        // Touching either view shows the title bar and restarts its hide countdown. Returning true
        // consumes the touch, so the view's own touch handling does not run.
        videoLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Log.d("niubility","点点点");
                titleLayout.setVisibility(View.VISIBLE);
                cntTitle = 0;       //重置时间
                return true;
            }
        });
        mVideoView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                titleLayout.setVisibility(View.VISIBLE);
                cntTitle = 0;       //重置时间
                return true;
            }
        });
    }

    /**
     * 判断出万象方向，即东南西北,360°回调
     * @param direction
     */
    @Override
    public synchronized void onDirection(int direction) {
        // Joystick callback. The work is in sendOrientionCmd, which the seekbar also calls.
        sendOrientionCmd(direction);
    }

    /**
     * Stores the raw direction for later resends. On -1 or -2 it zeroes the linear velocity but
     * keeps zPrev, so a held turn button keeps turning.
     */
    private void sendOrientionCmd(int direction) {
        curDirection = direction;
        if (direction == -2 || direction == -1) {
            Log.e("hiwonder2", "停止");
            sendCarCmd(0.0, 0.0, 0.0,zPrev);
            return;
        }
        // 靠近正方向时吸附到正方向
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
        Log.e("hiwonder2", "x:" + String.valueOf(getAheadValue(direction)));
        Log.e("hiwonder2", "yaw:" + String.valueOf(getYawValue(direction)));
        // The forward component goes to linear x and the sideways component to linear y. Angular z
        // keeps the last yaw.
        sendCarCmd(getAheadValue(direction), getYawValue(direction), 0.0,zPrev);
    }
    /**
     * Rounds half-up to two decimals. new BigDecimal(double) takes the exact binary value, so a
     * value stored slightly below a .xx5 midpoint rounds down.
     */
    private double keep2DoubleValue(double v){
        BigDecimal bg = new BigDecimal(v);
        double value = bg.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
        return value;
    }
    /**
     * Each branch equals v * sin(direction), so 0 and 180 give 0, 90 gives +v and 270 gives -v.
     * With speed 50, direction 270 gives -22.77. Directions outside 0..360 give 0.
     */
    private double getAheadValue(int direction) {
        double value = convertSpeed(speedValue);
        if (direction >= 0 && direction <= 90) {
            value = value * Math.sin(getRadians(direction));
        } else if(direction > 90 && direction <= 180){
            value = value * Math.sin(getRadians(180 - direction));
        } else if(direction >180 && direction <= 270){
            value = -value * Math.cos(getRadians(270 - direction));
        } else if(direction > 270 && direction <= 360){
            value = - value * Math.sin(getRadians(360 - direction));
        } else {
            value = 0;
        }
        return keep2DoubleValue(value);
    }

    /**
     * Each branch equals -v * cos(direction), so 0 gives -v, 180 gives +v, and 90 and 270 give 0
     * after rounding. For example, speed 50 at 0 degrees gives -22.77. Directions outside 0..360
     * give 0.
     */
    private double getYawValue(int direction) {
        double value = convertSpeed(speedValue);
        if (direction >= 0 && direction <= 90) {
            value = -value * Math.cos(getRadians(direction));
        } else if(direction > 90 && direction <= 180){
            value = value * Math.cos(getRadians(180 - direction));
        } else if(direction >180 && direction <= 270){
            value = value * Math.sin(getRadians(270 - direction));
        } else if(direction > 270 && direction <= 360){
            value = - value * Math.cos(getRadians(360 - direction));
        } else {
            value = 0;
        }
        return  keep2DoubleValue(value);
    }
    /**
     * 57.3 approximates degrees per radian (180/π ≈ 57.296). 90 maps to about 1.5707, close enough
     * for sin to round to 1.00 at two decimals.
     */
    private double getRadians(int direction) {
        return (double)direction / 57.3d;
    }
    /**
     * Linear map from speed to velocity magnitude: 0.55 + speed * 4/9, rounded to two decimals.
     * For example, 10 gives 4.99 and 50 gives 22.77.
     */
    private double convertSpeed(int speed){
        return keep2DoubleValue(0.55 + ((double)speed * (40.0 / 90.0)));
    }
    /**
     * Builds {"op":"publish","topic":"/cmd_vel","msg":{"linear":{x,y,z},"angular":{0,0,yaw}}}.
     * Every caller here passes z = 0.
     */
    public void sendCarCmd(double x, double y, double z, double yaw) {
        // The previous values are recorded before sending, so they update even when the socket is
        // closed.
        xPrev = x;
        yPrev = y;
        zPrev = yaw;
        try {
            JSONObject object0 = new JSONObject();
            object0.put("op", "publish");
            object0.put("topic", "/cmd_vel");
            JSONObject z0 = new JSONObject();
            JSONObject z0_0 = new JSONObject();
            JSONObject z0_1 = new JSONObject();
            z0_0.put("x", x);
            z0_0.put("y", y);
            z0_0.put("z", z);
            z0_1.put("x", 0.0);
            z0_1.put("y", 0.0);
            z0_1.put("z", yaw);
            z0.put("linear", z0_0);
            z0.put("angular", z0_1);
            object0.put("msg", z0);
            Log.i("hiwonder3", object0.toString());

            // If the socket is missing or not open, the command is dropped without notice. JSON
            // exceptions are swallowed.
            if(client != null && client.isOpen()){
                client.send(object0.toString());
            }
        } catch (Exception e) {

        }
    }

    /**
     * 播放震动
     */
    private void playVibrator() {
        // A 30 ms buzz is the only feedback when a joint is already at a limit.
        if (mVibrator != null) {
            mVibrator.vibrate(30);
        }
    }

    class MsgCallBack implements Handler.Callback{
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what){
                case MSG_HIDE_VIDEO_TITLE:         //隐藏标题
                    titleLayout.setVisibility(View.GONE);
                    break;

                // Posted from onResume after the socket connects, so the arm moves to the reset
                // pose on each resume.
                case MSG_RESET_ARM:
                    resetAllServo();
                    break;

                // Wraps after 6, so it cycles through 0..6.
                case MSG_HALF_SECOND:
                    Heartbeat += 1;
                    if(Heartbeat>6) {
                        Heartbeat = 0;
                    }
                    break;
                // Long-press repeats use the stored index of the last pressed button.
                case MSG_SERVO_MINUS:
                    servosMinus(minusId);
                    break;
                case MSG_SERVO_PLUS:
                    servosPlus(plusId);
                    break;
                case MSG_HORIZONTAL_SLIDER_CHANGE:
                    controlArm();
                    break;

            }
            // Returns true for every code, including MSG_SEND_TASK, which the timer posts each
            // tick and no case matches.
            return true;
        }
    }

    /**
     * The servo steering engine minus
     * @param servo
     */
    private void servosMinus(int servo){

        // For UI index 5 the upper limit is the claw's 700. Indices 0..4 use 1000.
        int maxValue = JOINT1_MAX;
        if (servo == 0){
            maxValue = JOINT1_MAX;
        } else if (servo == 1){
            maxValue = JOINT2_MAX;
        } else if (servo == 2){
            maxValue = JOINT3_MAX;
        } else if (servo == 3){
            maxValue = JOINT4_MAX;
        } else if (servo == 4){
            maxValue = JOINT5_MAX;
        } else if (servo == 5){
            maxValue = SERVO_CLAW_MAX;
        }

        // For indices 2 and 4, "minus" lowers the pulse; for the others it raises it. For example,
        // index 0 at 500 sends 505 and stores 505. At 1000 it clamps and vibrates.
        if (servo == 2 || servo == 4) {
            if (sliderValues[servo] > 0 ){
                // The stored value moves only after sendArmJoint returns true. The shown
                // single-joint overload returns true on every path, even when nothing is sent.
                if (sendArmJoint(servo, sliderValues[servo] - step,timeInterval)){
                    sliderValues[servo] -= step;
                }
            } else {
                sliderValues[servo] = 0;
                playVibrator();
            }
        } else {
            if (sliderValues[servo] < maxValue ){
                if (sendArmJoint(servo, sliderValues[servo] + step,timeInterval)){
                    sliderValues[servo] += step;
                }
            } else {
                sliderValues[servo] = maxValue;
                playVibrator();
            }
        }
        // The label always shows the stored value, whether it stepped or clamped.
        textViews[servo].setText(String.valueOf(sliderValues[servo]));

    }

    /**
     * The servo steering engine plus
     * @param servo
     */
    private void servosPlus(int servo){
        int maxValue = JOINT1_MAX;
        if (servo == 0){
            maxValue = JOINT1_MAX;
        } else if (servo == 1){
            maxValue = JOINT2_MAX;
        } else if (servo == 2){
            maxValue = JOINT3_MAX;
        } else if (servo == 3){
            maxValue = JOINT4_MAX;
        } else if (servo == 4){
            maxValue = JOINT5_MAX;
        } else if (servo == 5){
            maxValue = SERVO_CLAW_MAX;
        }
        // The opposite of servosMinus: indices 2 and 4 rise toward their maximum, and the others
        // fall toward 0. For example, the claw at index 5 goes from 210 to 205.
        if (servo == 2 || servo == 4) {
            if (sliderValues[servo] < maxValue ){
                if (sendArmJoint(servo, sliderValues[servo] + step,timeInterval)){
                    sliderValues[servo] += step;
                }
            } else {
                sliderValues[servo] = maxValue;
                playVibrator();
            }
        } else {
            if (sliderValues[servo] > 0){
                if (sendArmJoint(servo, sliderValues[servo] - step,timeInterval)){
                    sliderValues[servo] -= step;
                }
            } else {
                sliderValues[servo] = 0;
                playVibrator();
            }

        }
        textViews[servo].setText(String.valueOf(sliderValues[servo]));

    }

    @Override
    protected void onResume() {
        url = "http://";
        url += _deviceIp ;
        url += ":8080/stream?topic=/depth_cam/rgb/image_raw";
        mVideoView.loadUrl(url);
        // A transparent background lets the layout behind show until frames arrive.
        mVideoView.setBackgroundColor(0);
        // A new socket client on port 9090 replaces the old reference on each resume. Incoming
        // messages are only logged.
        URI uri = URI.create("ws://"+_deviceIp+":9090");
        client = new JWebSocketClient(uri) {
            @Override
            public void onMessage(String message) {
                Log.e("JWebSClientService", message);
            }
        };

        // connectBlocking must not run on the main thread. After it returns, a 500 ms pause comes
        // before the reset message. If connectBlocking returns without connecting, the reset is
        // still posted, but its send is skipped because the socket is not open.
        new Thread("sendThread"){
            @Override
            public void run() {
                try {
                    client.connectBlocking();
                    Thread.sleep(500);
                    Message msg = new Message();
                    msg.what = MSG_RESET_ARM;
                    mHandler.sendMessage(msg);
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
        // Closes the socket. Commands sent before the next onResume are dropped by the isOpen
        // checks.
        WebSocketUtils.disconnectAllSocket(client);
        super.onPause();
    }

    @Override
    protected void onDestroy(){
        // The timer is cancelled first so it posts nothing more. The WebView is blanked, its cache
        // cleared, destroyed and released, and any queued messages are discarded.
        timerShow.cancel();
        mVideoView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
        mVideoView.clearCache(true);
        mVideoView.destroy();
        mVideoView = null;
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * tempValue is in servo ID order 1..6, the reverse of the UI order. tempValue[0] = 210 goes to
     * UI index 5 and to ID 1. All six are sent in one message with a 1 s duration.
     */
    private void resetAllServo() {
        int[] tempValue = new int[]{210, 500, 110, 800, 600, 500};
        // Set around the batch send so that the single-joint sender skips sending while it is set.
        reseting = true;
        for (int i = 0; i<tempValue.length; i++){
            sliderValues[5 - i] = tempValue[i];
            textViews[5 - i].setText(String.valueOf(tempValue[i]));
        }
        sendArmJoint(6, tempValue,1);
        reseting = false;
    }

    /**
     * Runs on every tick while any slider is off centre, moving each such joint by one step. At 30
     * ms per tick that is about 167 pulses per second. Right (2) matches servosPlus, left (0)
     * matches servosMinus, and centred joints are skipped.
     */
    private void controlArm(){
        for (int i = 0; i< hControlOriention.length; i++){
            int maxValue = JOINT1_MAX;
            if (i == 0){
                maxValue = JOINT1_MAX;
            } else if (i == 1){
                maxValue = JOINT2_MAX;
            } else if (i == 2){
                maxValue = JOINT3_MAX;
            } else if (i == 3){
                maxValue = JOINT4_MAX;
            } else if (i == 4){
                maxValue = JOINT5_MAX;
            } else if (i == 5){
                maxValue = SERVO_CLAW_MAX;
            }
            if (hControlOriention[i] == 2 ) {
                if (i != 2 && i != 4) {
                    if (sliderValues[i] > 0 ){
                        if (sendArmJoint(i, sliderValues[i] - step,timeInterval)){
                            sliderValues[i] -= step;
                        }
                    } else {
                        sliderValues[i] = 0;
                        playVibrator();
                    }
                } else {
                    if (sliderValues[i] < maxValue ){
                        if (sendArmJoint(i, sliderValues[i] + step,timeInterval)){
                            sliderValues[i] += step;
                        }
                    } else {
                        sliderValues[i] = maxValue;
                        playVibrator();
                    }
                }
                textViews[i].setText(String.valueOf(sliderValues[i]));
            } else if (hControlOriention[i] == 0){
                if (i != 2 && i != 4) {
                    if (sliderValues[i] < maxValue ){
                        if (sendArmJoint(i, sliderValues[i] + step,timeInterval)){
                            sliderValues[i] += step;
                        }
                    } else {
                        sliderValues[i] = maxValue;
                        playVibrator();
                    }

                } else {
                    if (sliderValues[i] > 0){
                        if (sendArmJoint(i, sliderValues[i] - step,timeInterval)){
                            sliderValues[i] -= step;
                        }
                    } else {
                        sliderValues[i] = 0;
                        playVibrator();
                    }

                }
                textViews[i].setText(String.valueOf(sliderValues[i]));
            }
        }
    }

    /**
     * Sends one joint target and reports true on every path, including the reseting short-circuit.
     * The stepping callers depend on this to advance sliderValues.
     */
    private boolean sendArmJoint(int action_num, int value, double time) {
        if(reseting){
            return true;
        }
        // 界面序号与舵机ID顺序相反
        int joint = 7-(action_num + 1);
        try {
            JSONObject object0 = new JSONObject();
            object0.put("op", "publish");
            object0.put("topic", "/servo_controller");
            JSONObject z0 = new JSONObject();
            JSONArray x1 = new JSONArray();
            JSONObject x1_0 = new JSONObject();
            x1_0.put("id", joint);
            x1_0.put("position",value);
            x1.put(x1_0);
            // The message holds a position list of {id, position} entries in pulse units plus a
            // duration in seconds, and goes to /servo_controller.
            z0.put("position_unit", "pulse");
            z0.put("position",x1);
            z0.put("duration",time);
            object0.put("msg", z0);
            Log.i("hiwonder3", object0.toString());
            if(client != null && client.isOpen()){
                client.send(object0.toString());
            }
        } catch (Exception e) {

        }
        return true;
    }

    /**
     * Sends every entry in one message. IDs are assigned as array position + 1, so values must be
     * in servo ID order. This overload does not check reseting.
     */
    private boolean sendArmJoint(int duration, int[] value, double time) {


        try {
            JSONObject object0 = new JSONObject();
            object0.put("op", "publish");
            object0.put("topic", "/servo_controller");
            JSONObject z0 = new JSONObject();
            JSONArray x1 = new JSONArray();
            for (int i = 0; i < value.length ; i++){
                JSONObject x1_0 = new JSONObject();
                x1_0.put("id", (i + 1) );
                x1_0.put("position",value[i]);
                x1.put(x1_0);
            }
            z0.put("position_unit", "pulse");
            z0.put("position",x1);
            z0.put("duration",time);
            object0.put("msg", z0);
            Log.i("hiwonder3", object0.toString());
            if(client != null && client.isOpen()){
                client.send(object0.toString());
            }
        } catch (Exception e) {

        }
        return true;
    }

    @Override
    public void onClick(View v) {
        // Handles the back button (finish), the reset button, the snapshot of the current WebView,
        // the contact dialog and hiding the title.
        switch (v.getId()){
            case R.id.left_button:
                finish();
                break;
            case R.id.reset_arm:
                resetAllServo();
                break;
            case R.id.video_take_photo:
                // getBitmap reports success as a boolean. On success the toast shows the folder
                // path from MainActivity.photofile_path.
                if (DisplayUtils.getBitmap(mVideoView)) {
                    Toast.makeText(getBaseContext(), getString(R.string.video_take_photo_text) + MainActivity.photofile_path, Toast.LENGTH_LONG).show();
                } else Toast.makeText(getBaseContext(), R.string.save_photo_fail, Toast.LENGTH_LONG).show();
                break;
            case R.id.contact_button:
                ContactDialog.createDialog(getFragmentManager());
                break;
            case R.id.hide_view:
                titleLayout.setVisibility(View.GONE);
                break;

            default:break;
        }
    }

    /**
     * 每30ms执行一次：隐藏标题、滑块控制和长按舵机控制
     */
    private void SetTimerTaskShowHide(){
        // Starts at once and repeats every 30 ms on the Timer's own thread. It changes counters
        // and posts messages, and leaves all view work to mHandler.
        timerShow.schedule(new TimerTask() {
            public void run() {
                if(titleLayout.getVisibility() == View.VISIBLE)
                {
                    cntTitle++;
                    // More than 500 visible ticks, about 15 s, hides the title bar.
                    if(cntTitle > 500)      //一段时间不操作
                    {
                        Message msg = new Message();
                        msg.what = MSG_HIDE_VIDEO_TITLE;        //隐藏标题
                        mHandler.sendMessage(msg);
                        cntTitle = 0;
                    }
                }else{
                    cntTitle = 0;
                }
                Message msg = new Message();
                msg.what = MSG_SEND_TASK;
                mHandler.sendMessage(msg);
                timerCnt +=1;
                // 15 ticks are 450 ms between MSG_HALF_SECOND posts.
                if(timerCnt>= 15){
                    msg = new Message();
                    msg.what = MSG_HALF_SECOND;
                    mHandler.sendMessage(msg);
                    timerCnt = 0;
                }
                boolean needControlArm = false;
                // Any slider held left or right triggers one controlArm pass for this tick.
                for (int i = 0; i< hControlOriention.length; i++){
                    if (hControlOriention[i] == 0 || hControlOriention[i] == 2){
                        needControlArm = true;
                    }
                }
                if (needControlArm){
                    Message msg1 = new Message();
                    msg1.what = MSG_HORIZONTAL_SLIDER_CHANGE;
                    mHandler.sendMessage(msg1);
                }
                // A press held past 8 ticks, about 270 ms, becomes a long click. The counter
                // resets whenever no press is pending.
                if(plusPress && !isPlusLongClick){
                    plusLongClickCnt += 1;
                    if (plusLongClickCnt > 8){
                        isPlusLongClick = true;
                        plusLongClickCnt = 0;
                    }
                } else {
                    plusLongClickCnt = 0;
                }
                if(minusPress && !isMinusLongClick){
                    minusLongClickCnt += 1;
                    if (minusLongClickCnt > 8){
                        isMinusLongClick = true;
                        minusLongClickCnt = 0;
                    }
                } else {
                    minusLongClickCnt = 0;
                }
                // Once a long click is active, each 30 ms tick sends one more step until release
                // clears the flag.
                if(isPlusLongClick){
                    Message msg1 = new Message();
                    msg1.what = MSG_SERVO_PLUS;
                    mHandler.sendMessage(msg1);
                }
                if(isMinusLongClick){
                    Message msg1 = new Message();
                    msg1.what = MSG_SERVO_MINUS;
                    mHandler.sendMessage(msg1);
                }
            }
        },0,30);
    }
}
