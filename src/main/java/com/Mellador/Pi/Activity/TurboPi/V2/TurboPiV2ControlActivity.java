/*
 * Drives a networked robot from one screen. It shows a video stream from the device's IP in a
 * WebView and sends JSON publish messages over a websocket to the same IP. These messages set
 * motion velocity, two swipe-controlled servos, two arm servos and a two-light colour. The
 * joystick, the hold-to-turn buttons, video gestures and arm controls each call a command builder,
 * and it sends only while the socket is open; sendCarCmd keeps the last linear and angular values
 * so joystick and turn buttons combine. A Timer thread ticks every 50 ms and posts messages to a
 * main-thread Handler, which repeats arm steps while a control is held and hides the title bar.
 * onResume creates and connects the socket, so nothing reaches the robot before it; onPause stops
 * motion and drops the socket.
 */
package com.Mellador.Pi.Activity.TurboPi.V2;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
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
import android.widget.TextView;
import android.widget.Toast;

import com.Mellador.Pi.GuidanceAtivity;
import com.Mellador.Pi.MainActivity;
import com.Mellador.Pi.R;
import com.Mellador.Pi.component.HandShakeX;
import com.Mellador.Pi.component.VerticalColorPicker;
import com.Mellador.Pi.connect.JWebSocketClient;
import com.Mellador.Pi.utils.DensityUtil;
import com.Mellador.Pi.utils.DisplayUtils;
import com.Mellador.Pi.view.HorizontalController;
import com.Mellador.Pi.widget.ContactDialog;
import com.google.gson.JsonArray;
import com.suke.widget.SwitchButton;

import java.io.FileOutputStream;
import java.math.BigDecimal;
import java.net.URI;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class TurboPiV2ControlActivity extends Activity implements View.OnClickListener, HandShakeX.DirectionListener {
    /**
     * Message codes posted by the 50 ms timer and dispatched in MsgCallBack; only the what value
     * is read.
     */
    public static final int MSG_HIDE_VIDEO_TITLE = 1;
    public static final int MSG_HIDE_HANDSHAKE = 2;
    public static final int MSG_SEND_TASK = 3;
    public static final int MSG_HIDE_ATTITUDE = 4;
    public static final int MSG_HALF_SECOND = 5;
    public static final int MSG_DISTANCE_UPDATA = 6;
    public static final int MSG_PLAYTYPE_SUCCESS = 7;
    public static final int MSG_PLAYTYPE_FAIL = 8;
    public static final int MSG_HORIZONTAL_SLIDER_CHANGE = 9;
    public static final int MSG_SERVO_PLUS = 10;
    public static final int MSG_SERVO_MINUS = 11;
    /**
     * Shares the value 9 with MSG_HORIZONTAL_SLIDER_CHANGE, so the handler's single case 9 runs
     * controlArm for either name.
     */
    public static final int MSG_CONTROL_MOVE = 9;
    public static final int MSG_CONTROL_CAR = 12;
    /**
     * Replaced by a fresh socket on every onResume and set to null by disconnectAllSocket; each
     * sender checks it is non-null and open, so commands issued while disconnected are dropped
     * without error.
     */
    JWebSocketClient client;
    private Handler mHandler;
    private WebView mVideoView;
    private String url;
    private WebView mFullScreenVideoView;
    /**
     * Filled from the intent extras in onCreate; the IP builds both the stream URL and the
     * websocket URI in onResume.
     */
    private String _deviceIp = "";
    private String _deviceId = "";

    private LinearLayout videoLayout;
    private RelativeLayout titleLayout;

    private Button leftSlideBtn;
    private Button rightSlideBtn;
    private SwitchButton switchButton;
    private VerticalColorPicker rectangleColorPicker;
    /** The colour last picked, which switching the light on again restores. */
    private int lightColor = Color.RED;
    private TextView testText;

    private RelativeLayout fullScreenLayout;

    /**
     * Flipped by every MSG_SEND_TASK, so it changes on each 50 ms tick.
     */
    private boolean m_TaskFlag;
    private int timerCnt = 0;
    /**
     * Advanced by MSG_HALF_SECOND and wrapped after 5, so it cycles 0 to 5, one step per half
     * second.
     */
    private int Heartbeat = 0;
    /**
     * selectModeBck holds the last confirmed mode: MSG_PLAYTYPE_SUCCESS commits selectMode into it
     * and MSG_PLAYTYPE_FAIL rolls selectMode back.
     */
    private int selectMode = 0;
    private int selectModeBck = 0;

    /**
     * Ticks the title bar has stayed visible; touches on the video reset it, and the timer hides
     * the bar once it passes 500.
     */
    private int cntTitle = 0;

    /**
     * Runs the task from SetTimerTaskShowHide on its own thread, not the UI thread; cancelled in
     * onDestroy.
     */
    Timer timerShow = new Timer();
    private Bitmap bmp;

    /**
     * While true the timer task returns at once; set by onPause and onDestroy, cleared by onCreate
     * and onResume.
     */
    private boolean stopFlag = false; //首次进入为false


    private FileOutputStream photofile;
    private int timerURL = 0;

    /**
     * Pulse values sent as servo ids 1 and 2 by sendServoControlCmd; vertical swipes move the
     * first and horizontal swipes the second, by servoStep each, and 1500 is their reset value.
     */
    private int angleVertical = 1500;
    private int angleHorizontal = 1500;
    private Vibrator mVibrator;

    private int prevDirection = -20;
    private boolean preStop = false;

    /**
     * -1 until the joystick first reports; onDirection then claims it with the joystick's view id.
     */
    private int touchViewId = -1;
    /**
     * Starts at -1; while it differs from -1 the timer posts an arm step each tick, and
     * MSG_CONTROL_CAR would send it as a direction.
     */
    private int curGetOriention = -1;
    /**
     * Cleared in onFling when a servo already sat at its limit, so that fling vibrates instead of
     * sending; reset to true straight after.
     */
    private boolean msgNeedSend = true;
    private GestureDetector mGestureDetector = null;
    private LinearLayout controlArmLayout;
    private Animation animIn;
    private Animation animOut;
    /**
     * A swipe on the video must travel more than 20 pixels and move faster than 200 pixels per
     * second to step a servo.
     */
    private static final int FLING_MIN_DISTANCE = 20;
    private static final int FLING_MIN_VELOCITY = 200;
    /**
     * Toggled every second tick by the timer, so it flips every 100 ms.
     */
    private boolean sendFlag = true;
    private int sendCnt = 0;
    /**
     * Last linear x, linear y and angular z handed to sendCarCmd; the turn buttons reuse the
     * linear pair and the joystick reuses the angular value, so both controls merge into one
     * command.
     */
    private double xPrev = 0;
    private double yPrev = 0;
    private double zPrev = 0;

    private int servoStep = 50;

    /**
     * Swipe limits: the vertical servo stays within 500 to 1800 and the horizontal one within 500
     * to 2500.
     */
    private static final int SERVO1_MAX = 1800;
    private static final int SERVO1_MIN = 500;
    private static final int SERVO1_CLAW_MAX = 2500;
    private static final int SERVO1_CLAW_MIN = 1500;

    private static final int SERVO2_MAX = 2500;
    private static final int SERVO2_MIN = 500;
    private static final int SERVO2_CLAW_MAX = 2000;
    private static final int SERVO2_CLAW_MIN = 1200;

    private int leftLongClickCnt = 0;
    private int rightLongClickCnt = 0;
    private boolean leftTurnning = false;
    private boolean rightTurnning = false;

    /**
     * Two hold-to-move controllers indexed by the integer in each view's tag; hControlOriention
     * keeps each one's state, 0 left, 1 idle, 2 right.
     */
    private HorizontalController hControllers[] = new HorizontalController[2];
    private TextView textViews[] = new TextView[2];
    private int hControlOriention[] = new int[2];
    /**
     * Current arm pulses. Index 0 is sent as servo id 6 within 1500 to 2500, index 1 as id 5
     * within 1200 to 2000; steps are 50, so the starting values stay on that grid.
     */
    private int[] sliderValues = new int[]{1500, 1200};
    private ImageButton servosPlusButton[] = new ImageButton[2];
    private ImageButton servosMinusButton[] = new ImageButton[2];
    /**
     * plusPress and minusPress mark a held button; after enough ticks the timer sets the
     * long-click flag and then posts a repeat step every tick.
     */
    boolean isPlusLongClick = false;
    boolean isMinusLongClick = false;
    boolean plusPress = false;
    boolean minusPress = false;
    /**
     * Tag index of the held button, read by the handler's repeat step.
     */
    private int plusId = 0;
    private int minusId = 0;
    private int plusLongClickCnt = 0;
    private int minusLongClickCnt = 0;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_turbopi_control);

        // Built on the main thread, so messages posted from the timer thread are handled on the UI
        // thread, where views may be changed.
        mHandler = new Handler(new MsgCallBack());

        titleLayout = findViewById(R.id.titleView);
        mVideoView = findViewById(R.id.video);
        // setInitialScale takes a percentage; the small view uses the smaller of the two ratios so
        // the whole page fits, e.g. a screenHigh of 960 gives wScale 200.
        double wScale = GuidanceAtivity.screenHigh * 100.0 / 480;
        // Height ratio: two thirds of screenWidth, less 50 dp converted to pixels, against 640.
        double hScale = (2.0 * GuidanceAtivity.screenWidth / 3 - DensityUtil.dip2px(getBaseContext(), 50)) * 100 / 640;
        double scale = Math.min(wScale, hScale);
        mVideoView.setInitialScale((int) scale);

        //视频横屏部分
        fullScreenLayout = findViewById(R.id.fullscreen_layout);
        mFullScreenVideoView = findViewById(R.id.fullscreen_video);
        double fullScreenWscale = MainActivity.screenHigh * 100.0 / 480;
        double fullScreenHscale = MainActivity.screenWidth * 100.0 / 640;
        // Full screen takes the larger ratio so the page fills the area and may overflow the other
        // axis.
        double fullScreenScale = Math.max(fullScreenWscale, fullScreenHscale);
        mFullScreenVideoView.setInitialScale((int) fullScreenScale);
        WebSettings webSettings = mFullScreenVideoView.getSettings();
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        // Consumes only move events, so the stream cannot be dragged or scrolled while other
        // events still reach the WebView.
        mFullScreenVideoView.setOnTouchListener((v, event) -> event.getAction() == MotionEvent.ACTION_MOVE);

        HandShakeX handShakeX = findViewById(R.id.hand_shake);
        // Joystick directions arrive in onDirection.
        handShakeX.setDirectionListener(this);
        videoLayout = findViewById(R.id.video_layout);
        controlArmLayout = findViewById(R.id.control_arm_layout);

        mVibrator = (Vibrator) this.getSystemService(VIBRATOR_SERVICE);

        leftSlideBtn = findViewById(R.id.left_slide);
        // Holding sets angular z to 2.5 while keeping the last linear velocity; release or cancel
        // sends rotation 0. Returning false lets the button's own touch handling continue.
        leftSlideBtn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        leftTurnning = true;
                        sendCarCmd(xPrev, yPrev, 0, 2.5);
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL: {
                        leftTurnning = false;
                        sendCarCmd(xPrev, yPrev, 0, 0);
                    }
                    break;
                }
                return false;
            }
        });
        rightSlideBtn = findViewById(R.id.right_slide);
        // Mirror of the left button with -2.5.
        rightSlideBtn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        rightTurnning = true;
                        sendCarCmd(xPrev, yPrev, 0, -2.5);
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL: {
                        rightTurnning = false;
                        sendCarCmd(xPrev, yPrev, 0, 0);
                    }
                    break;
                }
                return false;
            }
        });
        switchButton = findViewById(R.id.switch_button);
        switchButton.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SwitchButton view, boolean isChecked) {
                if(isChecked){
                    // Off sends color 0, which turns both LEDs dark. On restores the colour last
                    // picked.
                    onColorChanged(lightColor);
                }else{
                    onColorChanged(0);
                }
            }
        });
        rectangleColorPicker = findViewById(R.id.rect_color_picker);
        rectangleColorPicker.setColorListener(new VerticalColorPicker.ColorListener() {
            @Override
            public void onColorSelected(int color) {
                // The picked colour is remembered for the switch, sent to both lights, and the
                // switch is turned on.
                lightColor = color;
                onColorChanged(color);
                switchButton.setChecked(true);
            }
        });

        testText = findViewById(R.id.testText);

        Intent intent = getIntent();
        _deviceIp = intent.getStringExtra("deviceip");
        _deviceId = intent.getStringExtra("deviceid");

        // Only device ids containing "3.0" show the button that opens the arm panel.
        if(_deviceId.contains("3.0")){
            findViewById(R.id.servo_id).setVisibility(View.VISIBLE);
        }

        // Fed from every touch on the small video view in setVideoViewTouch.
        mGestureDetector = new GestureDetector(this, mOnGestureListener);
        mGestureDetector.setOnDoubleTapListener(mDoubleTapListener);

        //小车重置舵机
        resetAllServo();

        //灯带部分
        onColorChanged(Color.RED);

        //摄像头播放部分
        stopFlag = false;

        textViews[0] = findViewById(R.id.slider1_value);
        textViews[1] = findViewById(R.id.slider2_value);
        for (int i = 0; i < textViews.length; i++)
            textViews[i].setText(String.valueOf(sliderValues[i]));
        hControllers[0] = findViewById(R.id.horizontal_controller1);
        hControllers[1] = findViewById(R.id.horizontal_controller2);

        // Every controller starts idle, so the timer posts no arm steps until one is held.
        for (int i = 0; i < hControlOriention.length; i++) {
            hControlOriention[i] = 1;
        }
        for (int i = 0; i < hControllers.length; i++) {
            hControllers[i].setHorizontalChangeListener(new HorizontalController.HorizontalChangeListener() {
                @Override
                public void onHorizontalChange(View view, int oriention) {
                    // The tag must be a string holding 0 or 1; it indexes hControlOriention, and
                    // while the state is left or right the timer steps that arm servo each tick.
                    String tag = (String) view.getTag();
                    int id = Integer.parseInt(tag);
                    // 0: left, 1: mid, 2: right
                    switch (oriention) {
                        case 0:
                            Log.d("hiwonder1", "left");
                            hControlOriention[id] = 0;
                            break;
                        case 1:
                            Log.d("hiwonder1", "mid");
                            hControlOriention[id] = 1;
                            break;
                        case 2:
                            Log.d("hiwonder1", "right");
                            hControlOriention[id] = 2;
                            break;
                    }
                }
            });
        }

        servosPlusButton[0] = findViewById(R.id.right_1);
        servosPlusButton[1] = findViewById(R.id.right_2);
        for (int i = 0; i < servosPlusButton.length; i++) {
            servosPlusButton[i].setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Down only records the press; the first step comes on up, so a tap moves one
                    // step. A hold past the long-click count lets the timer repeat steps, and up
                    // adds one more. Cancel drops the press with no step. Resetting timerCnt also
                    // restarts the half-second count.
                    String tag = (String) v.getTag();
                    int id = Integer.parseInt(tag);
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            isPlusLongClick = false;
                            timerCnt = 0;
                            plusId = id;
                            plusPress = true;
                            break;
                        case MotionEvent.ACTION_UP:
                            isPlusLongClick = false;
                            if (plusPress)
                                servosPlus(id);
                            plusPress = false;
                            break;
                        case MotionEvent.ACTION_CANCEL:
                            isPlusLongClick = false;
                            plusPress = false;
                            break;
                    }

                    return false;
                }
            });
        }

        servosMinusButton[0] = findViewById(R.id.left_1);
        servosMinusButton[1] = findViewById(R.id.left_2);
        for (int i = 0; i < servosMinusButton.length; i++) {
            servosMinusButton[i].setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Mirror of the plus buttons, stepping down instead.
                    String tag = (String) v.getTag();
                    int id = Integer.parseInt(tag);
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            isMinusLongClick = false;
                            timerCnt = 0;
                            minusPress = true;
                            minusId = id;
                            break;
                        case MotionEvent.ACTION_UP:
                            isMinusLongClick = false;
                            if (minusPress)
                                servosMinus(id);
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


        // Played when the arm panel opens or closes.
        animIn = AnimationUtils.loadAnimation(this, R.anim.dialog_in);
        animOut = AnimationUtils.loadAnimation(this, R.anim.dialog_out);

        // Touch handlers are in place before the timer starts posting messages.
        setVideoViewTouch();
        SetTimerTaskShowHide();
    }

    class MsgCallBack implements Handler.Callback {
        @Override
        public boolean handleMessage(Message message) {
            // Runs on the main thread; each case only updates fields or views, and every message
            // is reported handled.
            switch (message.what) {
                case MSG_HIDE_VIDEO_TITLE: //主界面
                    titleLayout.setVisibility(View.GONE);
                    break;
                case MSG_SEND_TASK: {
                    m_TaskFlag = !m_TaskFlag;
                }
                break;
                case MSG_HALF_SECOND: {
                    Heartbeat++;
                    if (Heartbeat > 5) Heartbeat = 0;
                }
                break;
                case MSG_PLAYTYPE_SUCCESS: {
                    selectModeBck = selectMode;
                }
                break;
                case MSG_PLAYTYPE_FAIL: {
                    selectMode = selectModeBck;
                }
                break;
                // Posted once per tick while a controller is held, so a held controller moves its
                // servo 50 every 50 ms.
                case MSG_CONTROL_MOVE: {
                    controlArm();
                }
                break;
                // Repeat step for a held plus button; if the press ended before this message
                // arrived, the long-click flag is cleared instead.
                case MSG_SERVO_PLUS: {
                    if (plusPress) {
                        servosPlus(plusId);
                    } else {
                        isPlusLongClick = false;
                    }
                }
                break;
                case MSG_SERVO_MINUS: {
                    if (minusPress) {
                        servosMinus(minusId);
                    } else {
                        isMinusLongClick = false;
                    }
                }
                break;
                case MSG_CONTROL_CAR: {
                    sendOrientionCmd(curGetOriention);
                }
                break;
            }
            return true;
        }
    }

    private void servosMinus(int id) {
        // Floor 1200 for index 1 and 1500 for index 0. Above the floor the value drops 50 and is
        // sent; at the floor it is pinned and the phone vibrates. The label is refreshed either
        // way. E.g. index 1 at 1250 sends 1200, and the next call only vibrates.
        int down = 1200;
        if (id == 0)
            down = 1500;
        if (sliderValues[id] > down) {
            sliderValues[id] -= 50;
            sendControlArmCmd(id, sliderValues[id], 0.1);
        }else{
            sliderValues[id] = down;
            playVibrator();
        }
        textViews[id].setText(String.valueOf(sliderValues[id]));
    }

    private void servosPlus(int id) {
        // Ceiling 2000 for index 1 and 2500 for index 0, same pattern as servosMinus: index 0 at
        // 2450 sends 2500, and the next call only vibrates.
        int up = 2000;
        if (id == 0)
            up = 2500;
        if (sliderValues[id] < up) {
            sliderValues[id] += 50;
            sendControlArmCmd(id, sliderValues[id], 0.1);
        }else{
            sliderValues[id] = up;
            playVibrator();
        }
        textViews[id].setText(String.valueOf(sliderValues[id]));
    }

    private void sendControlArmCmd(int id, int duty, double seconds) {
        // Index 0 maps to servo id 6 and index 1 to id 5. One position in pulse units is published
        // to /servo_controller; seconds is the move time, 0.1 for steps and 1 for a reset. JSON
        // errors are swallowed.
        int value = 5;
        if (id == 0) value = 6;
        try {
            JSONObject root = new JSONObject();
            root.put("op", "publish");
            root.put("topic", "/servo_controller");
            JSONObject msg = new JSONObject();

            JSONArray ary = new JSONArray();
            JSONObject jo = new JSONObject();
            jo.put("id", value);
            jo.put("position", duty);
            ary.put(jo);
            msg.put("position_unit", "pulse");
            msg.put("position", ary);
            msg.put("duration", seconds);

            root.put("msg", msg);
            Log.i("hiwonder3", root.toString());
            if (client != null && client.isOpen()) {
                client.send(root.toString());
            }
        }catch (Exception e){
        }
    }

    private void controlArm(){
        // Steps each controller held right up and each held left down; idle ones are skipped.
        for (int i = 0; i < hControlOriention.length; i++) {
            if (hControlOriention[i] == 2){
                servosPlus(i);
            }else if (hControlOriention[i] == 0){
                servosMinus(i);
            }
        }
    }
    private double keep2DoubleValue(double value) {
        // Rounds half-up to two decimals from the exact binary value of the double: 0.35355
        // becomes 0.35 and -0.3536 becomes -0.35, while 0.145, stored just below, gives 0.14.
        BigDecimal bigDecimal = new BigDecimal(value);
        bigDecimal = bigDecimal.setScale(2, BigDecimal.ROUND_HALF_UP);
        return bigDecimal.doubleValue();
    }

//灯光部分
    private void onColorChanged(int color) {
        // Masks each channel before shifting, so the alpha byte and sign are ignored: Color.RED,
        // 0xFFFF0000, gives r 255, g 0, b 0, and 0 gives all dark.
        int r = (color & 0x00ff0000) >> 16;
        int g = (color & 0x0000ff00) >> 8;
        int b = (color & 0x000000ff);

        try {
            JSONObject root = new JSONObject();
            root.put("op", "publish");
            root.put("topic", "/sonar_controller/set_rgb");
            JSONObject msg = new JSONObject();

            JSONArray states = new JSONArray();
            JSONObject state1 = new JSONObject();
            JSONObject state2 = new JSONObject();

            // The same colour goes to both lights, indexes 0 and 1, in one message.
            state1.put("index", 0);
            state1.put("red", r);
            state1.put("green", g);
            state1.put("blue", b);

            state2.put("index", 1);
            state2.put("red", r);
            state2.put("green", g);
            state2.put("blue", b);

            states.put(state1);
            states.put(state2);

            msg.put("states", states);
            root.put("msg", msg);
            String str = root.toString();
            Log.i("hiwonder123", str);
            if (client != null && client.isOpen()) {
                client.send(str);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

//UI部分
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    @Override
    public synchronized void onDirection(int oriention) {
        // touchViewId starts at -1, so the first call claims it for the joystick; later calls pass
        // while it holds the joystick id and are dropped if another positive id holds it.
        // Synchronized so concurrent calls see one claim.
        if (touchViewId == R.id.hand_shake) {

        } else if (touchViewId > 0) {
            return;
        } else {
            touchViewId = R.id.hand_shake;
        }
        sendOrientionCmd(oriention);
    }

    private void sendOrientionCmd(int oriention) {
        // -1 and -2 mean the stick is released: linear velocity drops to 0 while the last angular
        // value is kept, so a held turn button keeps turning.
        if (oriention == -1 || oriention == -2) {
            Log.e("hiwonder2", "停止");
            sendCarCmd(0, 0, 0, zPrev);
        } else {
            // Angles within 15 degrees of an axis snap onto it, giving a single-axis command: 10
            // becomes 0, which yields x 0 and y -0.5; 100 becomes 90, which yields x 0.5 and y 0.
            if (oriention > 345 || oriention < 15) {
                oriention = 0;
            } else if (oriention > 75 && oriention < 105) {
                oriention = 90;
            } else if (oriention > 165 && oriention < 195) {
                oriention = 180;
            } else if (oriention > 255 && oriention < 285) {
                oriention = 270;
            }
            // The ahead value becomes linear x and the yaw value linear y, with the stored angular
            // value carried over.
            sendCarCmd(getAheadValue(oriention), getYawValue(oriention), 0, zPrev);
        }
    }

    /**
     * 传入一个角度oriention，返回ahead方向的速度大小，保留两位小数
     *
     * @param oriention 摇杆方向角度，0~360
     * @return aheadVelocity ahead方向的速度大小
     */
    private double getAheadValue(int oriention) {
        double aheadVelocity = 0;
        // Each quadrant folds the angle into 0 to 90 and scales by 0.5, so the magnitude never
        // exceeds 0.5: 45 gives 0.35, 90 gives 0.5, 180 gives 0, 270 gives -0.5. Angles outside 0
        // to 360 return 0.
        if (oriention >= 0 && oriention <= 90) {
            aheadVelocity = 0.5 * Math.sin(getRadians(oriention));
        } else if (oriention > 90 && oriention <= 180) {
            oriention = 180 - oriention;
            aheadVelocity = 0.5 * Math.sin(getRadians(oriention));
        } else if (oriention > 180 && oriention <= 270) {
            oriention = 270 - oriention;
            aheadVelocity = -0.5 * Math.cos(getRadians(oriention));
        } else if (oriention > 270 && oriention <= 360) {
            oriention = 360 - oriention;
            aheadVelocity = -0.5 * Math.sin(getRadians(oriention));
        }
        return keep2DoubleValue(aheadVelocity);
    }

    /**
     * 传入一个角度oriention，返回yaw方向的速度大小，保留两位小数
     *
     * @param oriention 摇杆方向角度，0~360
     * @return yawVelocity yaw方向的速度大小
     */
    private double getYawValue(int oriention) {
        double yawVelocity = 0;
        // Same folding as getAheadValue: 0 gives -0.5, 45 gives -0.35, 90 gives 0, 180 gives 0.5,
        // 270 gives 0, and 360 matches 0.
        if (oriention >= 0 && oriention <= 90) {
            yawVelocity = -0.5 * Math.cos(getRadians(oriention));
        } else if (oriention > 90 && oriention <= 180) {
            oriention = 180 - oriention;
            yawVelocity = 0.5 * Math.cos(getRadians(oriention));
        } else if (oriention > 180 && oriention <= 270) {
            oriention = 270 - oriention;
            yawVelocity = 0.5 * Math.sin(getRadians(oriention));
        } else if (oriention > 270 && oriention <= 360) {
            oriention = 360 - oriention;
            yawVelocity = -0.5 * Math.cos(getRadians(oriention));
        }
        return keep2DoubleValue(yawVelocity);
    }

    /**
     * 57.3 is close to the degrees in one radian, about 57.2958, so 90 maps to about 1.5707, a
     * hair under pi over 2.
     */
    private double getRadians(int degrees) {
        return degrees / 57.3;
    }

//消息发送部分
    // 发布摇杆控制速度指令
    /**
     *
     * @param xValue x轴方向的速度
     * @param yValue y轴方向的速度
     * @param zValue 偏移
     * @param wValue 角速度
     */
    public void sendCarCmd(double xValue, double yValue, double zValue, double wValue) {
        // Stored before sending, even when the socket is closed, so later calls reuse them; zPrev
        // takes the angular value, not the linear z.
        xPrev = xValue;
        yPrev = yValue;
        zPrev = wValue;

        try {
            // Publishes linear x, y, z and angular z to /cmd_vel with angular x and y fixed at 0;
            // exceptions are swallowed.
            JSONObject root = new JSONObject();
            root.put("op", "publish");
            root.put("topic", "/cmd_vel");
            JSONObject msg = new JSONObject();
            JSONObject linear = new JSONObject();
            JSONObject angular = new JSONObject();
            linear.put("x", xValue);
            linear.put("y", yValue);
            linear.put("z", zValue);
            angular.put("x", 0.0);
            angular.put("y", 0.0);
            angular.put("z", wValue);

            msg.put("linear", linear);
            msg.put("angular", angular);

            root.put("msg", msg);
            String str = root.toString();
            Log.i("hiwonder123", str);
            if (client != null && client.isOpen()) {
                client.send(str);
            }
        } catch (Exception e) {
        }
    }


    @Override
    protected void onResume() {
        //服务器视觉部分
        url = "http://";
        // Video is an HTTP stream on port 8080 and commands go over a websocket on port 9090, both
        // at the same IP.
        url += _deviceIp;
        url += ":8080/stream?topic=/image_raw";
        mVideoView.loadUrl(url);
        mVideoView.setBackgroundColor(0); // 设置背景色
        stopFlag = false;

        //传输部分
        URI uri = URI.create("ws://" + _deviceIp + ":9090");
        // A new client on every resume; incoming messages are only logged.
        client = new JWebSocketClient(uri) {
            @Override
            public void onMessage(String message) {
                Log.e("JWebSClientService", message);
            }
        };

        // connectBlocking runs on a separate thread so it does not block the UI thread. The
        // identity check skips the arm reset if onPause cleared or replaced client meanwhile; the
        // reset goes back to the UI thread because it updates labels.
        final JWebSocketClient connectClient = client;
        new Thread("sendThread") {
            public void run() {
                try {
                    //创建连接
                    connectClient.connectBlocking();
                    if (connectClient.isOpen() && connectClient == client) {
                        runOnUiThread(() -> resetAllClawServo());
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
        // The stop command must precede the disconnect; once client is null nothing can be sent.
        sendCarCmd(0, 0, 0, 0);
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
        // A blank page ends each stream before its WebView is destroyed; the timer is cancelled
        // and queued messages removed so no handler step touches released views.
        stopFlag = true;
        mVideoView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
        mVideoView.clearCache(true);
        mVideoView.destroy();
        mVideoView = null;

        mFullScreenVideoView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
        mFullScreenVideoView.clearCache(true);
        mFullScreenVideoView.destroy();
        mFullScreenVideoView = null;
        timerShow.cancel();
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
    private void disconnectAllSocket() {
        // client is nulled in finally even if close throws, so senders and a still-connecting
        // thread see no current client.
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

    //小车归位
    private void resetAllServo() {
        // Returns both swipe-driven servos to 1500 and sends them in one message.
        angleVertical = 1500;
        angleHorizontal = 1500;
        sendServoControlCmd();
    }

    //机械手重置
    private void resetAllClawServo() {
        // Puts the arm back at 1500 and 1200, sent with a one second move, and refreshes both
        // labels.
        sliderValues[0] = 1500;
        sliderValues[1] = 1200;
        for (int i = 0; i < sliderValues.length; i++) {
            sendControlArmCmd(i, sliderValues[i], 1);
            textViews[i].setText(String.valueOf(sliderValues[i]));
        }
    }


//监听部分
    public void setVideoViewTouch() {

        // Touches in the top sixth of the screen, by screenHigh, show the title bar and restart
        // its countdown; the layout consumes all its touches.
        videoLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent motionEvent) {

                float eventY = motionEvent.getY();
                if (eventY < GuidanceAtivity.screenHigh / 6) {
                    titleLayout.setVisibility(View.VISIBLE);
                    cntTitle = 0;
                }

                return true;
            }
        });

        // Every touch on the video goes to the gesture detector and is consumed, so the WebView
        // itself never scrolls.
        mVideoView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                mGestureDetector.onTouchEvent(event);
                return true;
            }
        });

    }

    private GestureDetector.OnGestureListener mOnGestureListener = new GestureDetector.OnGestureListener() {

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            Log.i("VideoPlay", "onSingleTapUp: " + e.toString());
            // A tap shows the title bar and restarts its hide countdown.
            titleLayout.setVisibility(View.VISIBLE);
            cntTitle = 0;
            return false;
        }

        @Override
        public void onShowPress(MotionEvent e) {
            Log.i("VideoPlay", "onShowPress: " + e.toString());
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
            // The larger displacement picks the axis. Swiping down adds 50 to angleVertical,
            // capped at 1800, and swiping up subtracts 50, floored at 500. If the value already
            // sat at that limit, the fling vibrates and sends nothing: at 1800 a down swipe stays
            // and vibrates, while at 1750 it sends 1800.
            if (absDiff(e1.getY(), e2.getY()) > absDiff(e2.getX(), e1.getX())) {//上下
                if (absDiff(e2.getY(), e1.getY()) > FLING_MIN_DISTANCE && Math.abs(velocityY) > FLING_MIN_VELOCITY) {
                    if (e2.getY() > e1.getY()) { //向下转动
                        if (angleVertical == SERVO1_MAX)
                            msgNeedSend = false;
                        angleVertical += servoStep;
                        if (angleVertical > SERVO1_MAX)
                            angleVertical = SERVO1_MAX;
                    } else {
                        if (angleVertical == SERVO1_MIN)
                            msgNeedSend = false;
                        angleVertical -= servoStep;
                        if (angleVertical < SERVO1_MIN)
                            angleVertical = SERVO1_MIN;
                    }

                    if (!msgNeedSend) {
                        msgNeedSend = true;
                        playVibrator();
                    } else {
                        sendServoControlCmd();
                        Log.d("hiwonder3", "走了头部" + angleVertical);
                    }
                }
            } else {
                if (absDiff(e1.getX(), e2.getX()) > FLING_MIN_DISTANCE && Math.abs(velocityX) > FLING_MIN_VELOCITY) {
                    // A right swipe lowers angleHorizontal toward 500 and a left swipe raises it
                    // toward 2500, with the same limit check and vibration.
                    if (e2.getX() > e1.getX()) {//向右为负，向右转动
                        if (angleHorizontal == SERVO2_MIN)
                            msgNeedSend = false;
                        angleHorizontal -= servoStep;
                        if (angleHorizontal < SERVO2_MIN)
                            angleHorizontal = SERVO2_MIN;
                    } else {
                        if (angleHorizontal == SERVO2_MAX)
                            msgNeedSend = false;
                        angleHorizontal += servoStep;
                        if (angleHorizontal > SERVO2_MAX)
                            angleHorizontal = SERVO2_MAX;
                    }
                    if (!msgNeedSend) {
                        msgNeedSend = true;
                        playVibrator();
                    } else {
                        sendServoControlCmd();
                    }
                }
            }
            return false;
        }

        @Override
        public boolean onDown(MotionEvent e) {
            // Any touch on the video shows the title bar and closes an open arm panel with the out
            // animation.
            titleLayout.setVisibility(View.VISIBLE);
            cntTitle = 0;
            if (controlArmLayout.getVisibility() == View.VISIBLE) {
                controlArmLayout.setVisibility(View.GONE);
                controlArmLayout.startAnimation(animOut);
            }
            return false;
        }
    };

    private GestureDetector.OnDoubleTapListener mDoubleTapListener = new GestureDetector.OnDoubleTapListener() {

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            Log.i("LOG_TAG", "onSingleTapConfirmed: " + e.toString());
            return false;
        }

        @Override
        public boolean onDoubleTapEvent(MotionEvent e) {
            Log.i("LOG_TAG", "onDoubleTapEvent: " + e.toString());
            // Called for each event of the second tap, down, moves and up, so the reset may go out
            // several times, each with the same 1500 positions.
            resetAllServo();
            return false;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            Log.i("LOG_TAG", "onDoubleTap: " + e.toString());
            return false;
        }
    };


    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.left_button:
                finish();
                break;
            case R.id.video_take_photo:
                // Captures the small view's current frame; the toast with the save path shows only
                // when getBitmap reports success.
                if (DisplayUtils.getBitmap(mVideoView)) {
                    Toast.makeText(getBaseContext(), this.getString(R.string.video_take_photo_text) + MainActivity.photofile_path, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.fullscreen:
                // Full screen loads the same stream URL into the second WebView, pauses the small
                // one and closes the arm panel.
                videoLayout.setVisibility(View.GONE);
                titleLayout.setVisibility(View.GONE);
                fullScreenLayout.setVisibility(View.VISIBLE);
                mFullScreenVideoView.loadUrl(url);
                mVideoView.onPause();
                if (controlArmLayout.getVisibility() == View.VISIBLE) {
                    controlArmLayout.setVisibility(View.GONE);
                    controlArmLayout.startAnimation(animOut);
                }
                break;
            case R.id.fullscreen_back_button:
                // A blank page stops the full-screen stream before the small view resumes.
                mFullScreenVideoView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
                mVideoView.onResume();
                videoLayout.setVisibility(View.VISIBLE);
                titleLayout.setVisibility(View.VISIBLE);
                fullScreenLayout.setVisibility(View.GONE);
                break;
            case R.id.reset_btn: resetAllClawServo();
                break;
            case R.id.contact_button: ContactDialog.createDialog(getFragmentManager());
                break;
            case R.id.servo_id: {
                // Toggles the arm panel, animating in or out to match.
                if (controlArmLayout.getVisibility() == View.VISIBLE) {
                    controlArmLayout.setVisibility(View.GONE);
                    controlArmLayout.startAnimation(animOut);
                } else {
                    controlArmLayout.setVisibility(View.VISIBLE);
                    controlArmLayout.startAnimation(animIn);
                }
                break;
            }
            case R.id.hide_view: titleLayout.setVisibility(View.GONE);
                break;
            default:
                break;
        }
    }


    private void playVibrator() {
        // A 30 ms buzz signals a limit was hit; skipped when no vibrator service was returned.
        if (mVibrator != null) {
            mVibrator.vibrate(30);
        }
    }

    private void sendServoControlCmd() {
        try {
            // One message moves both swipe servos with a 0.2 second duration: id 1 gets
            // angleVertical and id 2 angleHorizontal.
            JSONObject root = new JSONObject();
            root.put("op", "publish");
            root.put("topic", "/ros_robot_controller/pwm_servo/set_state");
            JSONObject msg = new JSONObject();

            JSONArray states = new JSONArray();
            JSONObject state1 = new JSONObject();
            JSONObject state2 = new JSONObject();

            JsonArray id1 = new JsonArray();
            id1.add(1);
            state1.put("id", id1);
            JsonArray pos1 = new JsonArray();
            pos1.add(angleVertical);
            state1.put("position", pos1);

            JsonArray id2 = new JsonArray();
            id2.add(2);
            state2.put("id", id2);
            JsonArray pos2 = new JsonArray();
            pos2.add(angleHorizontal);
            state2.put("position", pos2);

            states.put(state1);
            states.put(state2);

            msg.put("state", states);
            msg.put("duration", 0.2);
            root.put("msg", msg);
            // the Gson arrays are serialized as quoted strings; unquote them
            String str1 = root.toString().replace("\"[", "[");
            // With both at 1500 the entries end up as {"id":[1],"position":[1500]} and
            // {"id":[2],"position":[1500]}.
            String str2 = str1.replace("]\"", "]");
            Log.i("hiwonder123", str2);
            if (client != null && client.isOpen()) {
                client.send(str2);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }



    private void SetTimerTaskShowHide() {//50ms
        // No delay and a 50 ms period. The task only counts and posts messages, and reads
        // titleLayout's visibility, leaving view changes to the handler.
        timerShow.schedule(new TimerTask() {
                               @Override
                               public void run() {
                                   if (stopFlag) return;
                                   // Every second tick flips sendFlag, once per 100 ms.
                                   sendCnt++;
                                   if (sendCnt >= 2) {
                                       sendCnt = 0;
                                       sendFlag = !sendFlag;
                                   }
                                   // The bar is hidden on its 501st visible tick, about 25
                                   // seconds; hidden ticks keep the count at 0.
                                   if (titleLayout.getVisibility() == View.VISIBLE) {
                                       cntTitle++;
                                       if (cntTitle > 500) {
                                           Message message = new Message();
                                           message.what = MSG_HIDE_VIDEO_TITLE;
                                           mHandler.sendMessage(message);
                                           cntTitle = 0;
                                       }
                                   } else cntTitle = 0;

                                   Message message = new Message();
                                   message.what = MSG_SEND_TASK;
                                   mHandler.sendMessage(message);

                                   // Ten ticks make the half-second message.
                                   timerCnt++;
                                   if (timerCnt >= 10) {
                                       message = new Message();
                                       message.what = MSG_HALF_SECOND;
                                       mHandler.sendMessage(message);
                                       timerCnt = 0;
                                   }

                                   message = new Message();
                                   message.what = MSG_DISTANCE_UPDATA;
                                   mHandler.sendMessage(message);

                                   if(curGetOriention != -1){
                                       message = new Message();
                                       message.what = MSG_CONTROL_MOVE; //发送控制消息
                                       mHandler.sendMessage(message);
                                   }

                                   //控制器控制部分
                                   boolean turnning = false;
                                   // While any controller is held left or right, one arm step is
                                   // posted per tick.
                                   for (int i = 0; i < hControlOriention.length; i++) {
                                       if(hControlOriention[i] == 0 || hControlOriention[i] == 2){
                                           turnning = true;
                                       }
                                   }
                                   if (turnning) {
                                       message = new Message();
                                       message.what = MSG_CONTROL_MOVE;
                                       mHandler.sendMessage(message);
                                   }
                                   //按钮长按部分
                                   if (plusPress && !isPlusLongClick) {
                                       // A hold must outlast 7 ticks, so repeats start on the 8th,
                                       // about 400 ms; the count restarts whenever the press ends
                                       // or repeats are already running.
                                       plusLongClickCnt++;
                                       if (plusLongClickCnt > 7) {
                                           isPlusLongClick = true;
                                           plusLongClickCnt = 0;
                                       }
                                   } else
                                       plusLongClickCnt = 0;
                                   if (minusPress && !isMinusLongClick) {
                                       minusLongClickCnt++;
                                       if (minusLongClickCnt > 7) {
                                           isMinusLongClick = true;
                                           minusLongClickCnt = 0;
                                       }
                                   } else
                                       minusLongClickCnt = 0;
                                   // Once the long-click flag is set, a step is posted every tick
                                   // until the handler finds the press ended and clears it.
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
                           }
                , 0, 50);
    }

    private float absDiff(float x, float y) {
        // Absolute difference of two floats, e.g. 10 and 30 give 20.
        if (x > y)
            return x - y;
        return y - x;
    }
}
