/*
 * Drives a six-servo arm from a phone screen while showing the device's camera stream. A WebView
 * plays an HTTP stream from port 8080, and a WebSocket to port 9090 carries JSON publish messages
 * for the /servo_controller topic. Six sliders, plus six plus buttons and six minus buttons,
 * change the per-index positions in sliderValues, which are mirrored into six text labels. A Timer
 * thread ticks every 30 ms, updates counters and flags, and posts Handler messages. MsgCallBack
 * then runs slider moves, held-button repeats and title hiding on the main thread. onResume opens
 * the socket and resets the arm once it connects; onPause resets the arm again before
 * disconnecting.
 */
package com.Mellador.Pi.Activity.ARM.ArmPiUltra;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.Mellador.Pi.MainActivity;
import com.Mellador.Pi.R;
import com.Mellador.Pi.connect.JWebSocketClient;
import com.Mellador.Pi.utils.DisplayUtils;
import com.Mellador.Pi.utils.WebSocketUtils;
import com.Mellador.Pi.view.HorizontalController;
import com.Mellador.Pi.widget.ContactDialog;

import java.io.FileOutputStream;
import java.math.BigDecimal;
import java.net.URI;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 摄像头操作界面
 */
public class ArmPiUltraStarterControlActivity extends Activity implements View.OnClickListener {
    private WebView mVideoView;
    private Handler mHandler;
    private String url;
    JWebSocketClient client;
    private FileOutputStream photofile;
    private Bitmap bmp;
    private RelativeLayout titleLayout;
    private LinearLayout videoLayout;
    private Vibrator mVibrator;

    /**
     * Counts timer ticks toward MSG_HALF_SECOND. It is zeroed on every button press, and after 15
     * ticks of 30 ms (about 450 ms) it posts the message and starts again.
     */
    private int timerCnt = 0;
    /**
     * Counts 30 ms ticks while the title bar is visible. Passing 500 ticks (about 15 s) hides the
     * bar, and any touch on the video area resets the count to 0.
     */
    private int cntTitle = 0;
    /**
     * Cycles through 0..6 on each MSG_HALF_SECOND: it is incremented, and it wraps to 0 once it
     * reaches 7.
     */
    private int Heartbeat = 0;
    /**
     * One background Timer thread runs the 30 ms task scheduled in SetTimerTaskShowHide; onDestroy
     * cancels it.
     */
    Timer timerShow = new Timer();

    private String _deviceIp = "";
    private String _deviceId = "";
    private int speedValue = 80;
    /**
     * Slider views; each must carry a string tag "0".."5" that names its index into the per-joint
     * arrays below.
     */
    private HorizontalController[] hControllers = new HorizontalController[6];
    private ImageButton[] servosPlusButton,servosMinusButton;
    private TextView[] textViews = new TextView[6];
    /**
     * Written by the slider listeners on the UI thread and read by the timer thread on every tick.
     * Any entry other than 1 makes the timer drive that joint continuously.
     */
    private int[] hControlOriention = new int[6];
    /**
     * Last commanded position per index, in the same pulse units sent to the servos. They start at
     * 500, matching the mid value that resetAllServo sends.
     */
    private int[] sliderValues = {500,500,500,500,500,500};

    private int servos1Value = 0;
    /**
     * Every joint shares the 0..1000 range; only the lower bound 0 is hard-coded in the checks
     * below, so the *_MIN constants are not read.
     */
    private static final int JOINT1_MAX = 1000;
    private static final int JOINT1_MIN = 0;
    private static final int JOINT2_MAX = 1000;
    private static final int JOINT2_MIN = 0;
    private static final int JOINT3_MAX = 1000;
    private static final int JOINT3_MIN = 0;
    private static final int JOINT4_MAX = 1000;
    private static final int JOINT4_MIN = 0;
    private static final int JOINT5_MAX = 1000;
    private static final int JOINT5_MIN = 0;
    private static final int JOINT6_MAX = 1000;
    private static final int JOINT6_MIN = 0;

    /**
     * Upper limit for index 5, which sendArmJoint maps to servo id 1. Starting from 500 with a
     * step of 5, it is reached exactly after 40 steps.
     */
    private static final int SERVO_CLAW_MAX = 700;
    private static final int SERVO_CLAW_MIN = 0;

    /**
     * Long-press state, shared between the touch listeners (UI thread) and the timer task. Once a
     * press has lasted long enough, the timer sets the LongClick flags, which then make it post
     * one step per tick.
     */
    boolean isPlusLongClick = false;
    boolean isMinusLongClick = false;
    boolean plusPress = false;
    boolean minusPress = false;
    /**
     * Index of the button currently held, recorded on ACTION_DOWN so the repeated
     * MSG_SERVO_PLUS/MINUS steps know which joint to move.
     */
    private int plusId = 0;
    private int minusId = 0;
    private int plusLongClickCnt = 0;
    private int minusLongClickCnt = 0;
    /**
     * Units added or removed per step. Because 500, 700 and 1000 are all multiples of 5, the limit
     * checks land exactly on 0, 700 and 1000 without overshooting.
     */
    private int step = 5;
    private boolean reseting = false;
    /**
     * Move duration sent with each single step, matching roughly one 30 ms tick of the timer.
     */
    private double timeInterval = 0.02;
    private int camWidth = 480; //摄像头显示的图像尺寸(不旋转)

    /**
     * Message codes posted to mHandler and dispatched in MsgCallBack; codes with no case there are
     * ignored.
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
    public static final int MSG_SERVO_PLUS = 11;//servos 加
    public static final int MSG_SERVO_MINUS = 12;//servos 减
    public static final int MSG_SWITCH_CLOSE = 13;
    public static final int MSG_CONTROL_CAMERA = 14;
    public static final int MSG_RESET_ARM = 15;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_armpi_ultra_control);
        android.util.Log.e("VideoActivity", "onCreate");
        // Created on the main thread, so MsgCallBack runs there. That lets timer-thread posts
        // safely end up touching views.
        mHandler = new Handler(new MsgCallBack());
        Intent intent = getIntent();
        // Both extras are expected; _deviceId is dereferenced just below, so a missing "deviceid"
        // extra throws.
        _deviceIp = intent.getStringExtra("deviceip");
        _deviceId = intent.getStringExtra("deviceid");

        mVibrator = (Vibrator)getSystemService(VIBRATOR_SERVICE);//震动
        titleLayout = ((RelativeLayout) this
                .findViewById(R.id.titleView));
        // Chooses the assumed stream image width: 480 for ids containing "usb_cam", 400 otherwise.
        if (_deviceId.contains("usb_cam")==false){
            camWidth = 400;
        }
        mVideoView = (WebView) findViewById(R.id.video);
        // The initial zoom, in percent, is the smaller of two fits: screen height over camWidth,
        // and twice the screen width over 1920. For example, height 1080, width 1080 and camWidth
        // 480 give min(225, 112.5), and the int cast yields 112.
        double wv = 2 * MainActivity.screenWidth;
        double sv = MainActivity.screenHigh;
        double vv = 1920.0;
        double uv = 100.0;
        double zv = camWidth;
        double pv = Math.min(uv*sv / zv, uv*wv / vv);

        mVideoView.setInitialScale((int) pv);
        videoLayout = (LinearLayout)findViewById(R.id.video_layout);

        //初始化sliderView
        textViews[0] = (TextView)findViewById(R.id.slider1_value);
        textViews[1] = (TextView)findViewById(R.id.slider2_value);
        textViews[2] = (TextView)findViewById(R.id.slider3_value);
        textViews[3] = (TextView)findViewById(R.id.slider4_value);
        textViews[4] = (TextView)findViewById(R.id.slider5_value);
        textViews[5] = (TextView)findViewById(R.id.slider6_value);
        for(int i=0;i<textViews.length;i++){
            textViews[i].setText(String.valueOf(sliderValues[i]));
        }

        //初始化setHorizontalChangeListener
        hControllers[0] = (HorizontalController) findViewById(R.id.horizontal_controller1);
        hControllers[1] = (HorizontalController) findViewById(R.id.horizontal_controller2);
        hControllers[2] = (HorizontalController) findViewById(R.id.horizontal_controller3);
        hControllers[3] = (HorizontalController) findViewById(R.id.horizontal_controller4);
        hControllers[4] = (HorizontalController) findViewById(R.id.horizontal_controller5);
        hControllers[5] = (HorizontalController) findViewById(R.id.horizontal_controller6);

        // 0 = left, 1 = middle, 2 = right
        for(int i=0;i<hControlOriention.length;i++){
            hControlOriention[i] = 1;
        }

        for (int i = 0; i < hControllers.length; i++) {
            hControllers[i].setHorizontalChangeListener(new HorizontalController.HorizontalChangeListener() {
                @Override
                public void onHorizontalChange(View v, int orientation) {
                    // The view tag must be a numeric string; it selects which joint's orientation
                    // is stored.
                    int index = Integer.parseInt((String)v.getTag());
                    Message msg = new Message();
                        // Only records the direction. The timer sees a non-middle value on its
                        // next tick and calls controlArm through the handler; any other
                        // orientation value leaves the stored direction unchanged.
                        switch (orientation) {
                            case 0:
                            {
                                Log.d("hiwonder1","left");
                                hControlOriention[index] = 0;
                                break;
                            }
                            case 1:
                            {
                                Log.d("hiwonder1","mid");
                                hControlOriention[index] = 1;
                                break;
                            }
                            case 2:
                            {
                                Log.d("hiwonder1","right");
                                hControlOriention[index] = 2;
                                break;
                            }
                        }
                    mHandler.sendMessage(msg);
                }
            });
        }

        //初始化servosPlusButton setOnTouchListener
        servosPlusButton = new ImageButton[6];
        servosPlusButton[0] = findViewById(R.id.right_1);
        servosPlusButton[1] = findViewById(R.id.right_2);
        servosPlusButton[2] = findViewById(R.id.right_3);
        servosPlusButton[3] = findViewById(R.id.right_4);
        servosPlusButton[4] = findViewById(R.id.right_5);
        servosPlusButton[5] = findViewById(R.id.right_6);
        // Plus buttons act through raw touch events rather than clicks, so that a quick tap and a
        // held press can be told apart by the timer.
        for (int i = 0; i < servosPlusButton.length; i++) {
            servosPlusButton[i].setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    int index = Integer.parseInt((String)v.getTag());
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                        {
                            // Arms the press: clears any old long-press state and records which
                            // joint is held. The timer then begins counting toward a long press.
                            isPlusLongClick = false;
                            timerCnt = 0;
                            plusId = index;
                            plusPress = true;
                        }
                            break;
                        case MotionEvent.ACTION_MOVE:
                            break;
                        // Every release or cancel applies exactly one step. A tap moves the joint
                        // one step, and a long hold ends with one extra step after the repeated
                        // ones.
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL:
                            isPlusLongClick = false;
                            if (plusPress) {
                                servosPlus(index);
                            }
                            plusPress = false;
                            break;
                    }

                    // Returning false leaves the event to the button's normal handling, such as
                    // pressed-state drawing.
                    return false;
                }
            });
        }

        //初始化servosMinusButton setOnTouchListener
        servosMinusButton = new ImageButton[6];
        servosMinusButton[0] = findViewById(R.id.left_1);
        servosMinusButton[1] = findViewById(R.id.left_2);
        servosMinusButton[2] = findViewById(R.id.left_3);
        servosMinusButton[3] = findViewById(R.id.left_4);
        servosMinusButton[4] = findViewById(R.id.left_5);
        servosMinusButton[5] = findViewById(R.id.left_6);
        // Mirror of the plus buttons, using the minus flags and counters and calling servosMinus
        // on release.
        for (int i = 0; i < servosMinusButton.length; i++) {
            servosMinusButton[i].setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    int index = Integer.parseInt((String)v.getTag());
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                        {
                            isMinusLongClick = false;
                            timerCnt = 0;
                            minusPress = true;
                            minusId = index;
                        }
                            break;
                        case MotionEvent.ACTION_MOVE:
                            break;
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL:
                            isMinusLongClick = false;
                            if (minusPress) {
                                servosMinus(index);
                            }
                            minusPress = false;
                            break;
                    }

                    return false;
                }
            });
        }

        // The timer is started last because its task reads titleLayout and the press flags from
        // its first run at delay 0.
        setVideoViewTouch();

        SetTimerTaskShowHide();
    }

    /**
     * A touch anywhere on the video area shows the title bar again and restarts its 15 s hide
     * countdown.
     */
    public void setVideoViewTouch(){
        videoLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                Log.d("niubility", "点点点");
                titleLayout.setVisibility(View.VISIBLE);
                cntTitle = 0;
                // Returning true consumes the touch, so the WebView itself does not receive it for
                // scrolling or zooming.
                return true;
            }
        });
        mVideoView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {

                titleLayout.setVisibility(View.VISIBLE);
                cntTitle = 0;
                return true;
            }
        });
    }

    /**
     * Rounds half-up to two decimals. Because BigDecimal(double) keeps the exact binary value,
     * 1.005 (stored just below 1.005) becomes 1.0, while 0.125 (exact in binary) becomes 0.13.
     */
    private double keep2DoubleValue(double value) {
        BigDecimal bd = new BigDecimal(value);
        BigDecimal bd2 = bd.setScale(2, BigDecimal.ROUND_HALF_UP);
        return bd2.doubleValue();
    }

    /**
     * Short 30 ms buzz used as feedback when a joint is already at a limit.
     */
    private void playVibrator(){
        if(mVibrator!=null)
            mVibrator.vibrate(30);
    }

    /**
     * Moves a joint one step in the minus-button direction. Indices 2 and 4 move toward 0, and
     * every other index moves toward its maximum. A joint already at its bound is clamped and the
     * phone vibrates instead.
     */
    private void servosMinus(int servoId){
        int servoVaulue = 0;
        // Index 0 keeps this default; cases 1..5 choose their own limits, and index 5 is the claw
        // at 700.
        int maxValue = JOINT1_MAX;
        switch (servoId){
            case 1:
            {
                maxValue = JOINT2_MAX;
                break;
            }
            case 2:
            {
                maxValue = JOINT3_MAX;
                break;
            }
            case 3:
            {
                maxValue = JOINT4_MAX;
                break;
            }
            case 4:
            {
                maxValue = JOINT5_MAX;
                break;
            }
            case 5:
            {
                maxValue = SERVO_CLAW_MAX; //爪子
                break;
            }
        }

        // The sign of a minus step is reversed for indices 2 and 4, so the minus button lowers
        // those values and raises all the others.
        if(servoId == 2||servoId == 4){
            servoVaulue = sliderValues[servoId];
            // Example: index 2 at 5 sends 0 and stores 0; the next press finds 0, which is not
            // above 0, so it clamps and vibrates.
            if(servoVaulue > 0){
                if(sendArmJoint(servoId,servoVaulue-step,timeInterval)){
                    sliderValues[servoId]-=step;
                }
            }else{
                sliderValues[servoId] = 0;
                playVibrator();
            }
        }else{
            servoVaulue = sliderValues[servoId];
            // Example: index 5 at 695 sends 700; at 700 the check fails, so the value is pinned to
            // 700 and the phone buzzes.
            if(servoVaulue < maxValue){
                if(sendArmJoint(servoId,servoVaulue+step,timeInterval)){
                    sliderValues[servoId]+=step;
                }
            }else{
                sliderValues[servoId] = maxValue;
                playVibrator();
            }

        }
        // The label is refreshed on every path, including the clamped one.
        textViews[servoId].setText(String.valueOf(sliderValues[servoId]));
    }

    /**
     * Mirror of servosMinus with the directions swapped. Indices 2 and 4 rise toward their
     * maximum, and the others fall toward 0, so plus and minus always undo each other.
     */
    private void servosPlus(int servoId){
        int servoVaulue = 0;
        int maxValue = JOINT1_MAX;
        switch (servoId){
            case 1:
            {
                maxValue = JOINT2_MAX;
                break;
            }
            case 2:
            {
                maxValue = JOINT3_MAX;
                break;
            }
            case 3:
            {
                maxValue = JOINT4_MAX;
                break;
            }
            case 4:
            {
                maxValue = JOINT5_MAX;
                break;
            }
            case 5:
            {
                maxValue = SERVO_CLAW_MAX; //爪子
                break;
            }
        }
        if(servoId == 2||servoId == 4){
            servoVaulue = sliderValues[servoId];
            if(servoVaulue < maxValue){
                if(sendArmJoint(servoId,servoVaulue+step,timeInterval)){
                    sliderValues[servoId]+=step;
                }
            }else{
                sliderValues[servoId] = maxValue;
                playVibrator();
            }
        }else{
            servoVaulue = sliderValues[servoId];
            if(servoVaulue > 0){
                if(sendArmJoint(servoId,servoVaulue-step,timeInterval)){
                    sliderValues[servoId]-=step;
                }
            }else{
                sliderValues[servoId] = 0;
                playVibrator();
            }
        }

        textViews[servoId].setText(String.valueOf(sliderValues[servoId]));
    }

    /**
     * A new stream load and a new socket are started on every resume, because onPause disconnects
     * the previous client.
     */
    @Override
    protected void onResume() {
        url = "http://";
        url += _deviceIp;
        // The stream path is fixed to the depth camera's RGB topic, whichever camWidth was chosen.
        url += ":8080/stream?topic=/depth_cam/rgb/image_raw";
        mVideoView.loadUrl(url);
        mVideoView.setBackgroundColor(0); //透明背景

        String wwwIpStr = "ws://" + _deviceIp + ":9090";
        URI uri = URI.create(wwwIpStr);
        // Incoming socket messages are only logged; nothing here reads replies from the device.
        client = new JWebSocketClient(uri) {
            @Override
            public void onMessage(String message) {
                Log.e("JWebSClientService", message);
            }
        };

        // connectBlocking waits for the handshake, so it runs on its own thread to keep the UI
        // responsive.
        final Thread conThread = new Thread("sendThread") {
            @Override
            public void run() {
                try {
                    client.connectBlocking();
                    // After connecting and a 500 ms pause, the reset is posted to the main thread,
                    // because resetAllServo also updates the text labels.
                    Thread.sleep(500);
                    Message message = new Message();
                    message.what = MSG_RESET_ARM;
                    mHandler.sendMessage(message);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        conThread.start();

        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onPause() {
        // The reset is sent before the socket is closed, so the arm receives its mid positions
        // while the client is still open.
        resetAllServo();
        WebSocketUtils.disconnectAllSocket(client);
        super.onPause();
    }


    @Override
    protected void onDestroy() {
        //关闭定时器
        timerShow.cancel();

        // Loading an empty page before destroy stops the running stream.
        mVideoView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
        mVideoView.clearCache(true);
        mVideoView.destroy();
        mVideoView = null;

        // Timer ticks already queued would otherwise run handlers against a destroyed WebView and
        // released views.
        mHandler.removeCallbacksAndMessages(null); //防止内存泄漏
        super.onDestroy();
    }

    /**
     * Puts all six joints back to 500: one message per joint with a 2 s duration, then one
     * combined message for all ids with a 1 s duration. Slider values and labels are set to 500
     * whatever the socket state.
     */
    private void resetAllServo(){
        int[] joints = {500,500,500,500,500,500};
        reseting = true;
        for(int i=0; i<6 ;i++){
            sendArmJoint(i,joints[i],2);
            sliderValues[i]=joints[i];
            textViews[i].setText(String.valueOf(joints[i]));
        }
        // In the combined message, entry i goes to servo id i+1 with no reversal; since all six
        // values are 500, the result matches the per-joint mapping. The joint argument is not
        // read.
        sendArmJoint(6,joints,1);
        reseting = false;
    }


    /**
     * Runs on every 30 ms tick while any slider is off-centre. A left slider (0) moves its joint
     * like the minus button and a right slider (2) like the plus button. Example: from 500, step 5
     * per tick reaches 1000 after 100 ticks, about 3 s.
     */
    private void controlArm(){
        int maxValue = 0;

        for(int i=0;i<hControlOriention.length;i++){
            // Maps index 0..5 to its limit: indices 0..4 use 1000, and index 5 (the claw) uses
            // 700.
            switch (i+1){
                case 1:
                {
                    maxValue = JOINT1_MAX;
                    break;
                }
                case 2:
                {
                    maxValue = JOINT2_MAX;
                    break;
                }
                case 3:
                {
                    maxValue = JOINT3_MAX;
                    break;
                }
                case 4:
                {
                    maxValue = JOINT4_MAX;
                    break;
                }
                case 5:
                {
                    maxValue = JOINT5_MAX;
                    break;
                }
                case 6:
                {
                    maxValue = SERVO_CLAW_MAX;
                    break;
                }
            }

            // A middle value (1) matches neither case, so that joint is skipped this tick.
            switch (hControlOriention[i]){
                case 0:
                {
                    if(i == 2||i == 4){
                        if(sliderValues[i] > 0){
                            if(sendArmJoint(i,sliderValues[i]-step,timeInterval)){
                                sliderValues[i]-=step;
                            }
                        }else{
                            sliderValues[i] = 0;
                            playVibrator();
                        }
                    }else{
                        if(sliderValues[i] < maxValue){
                            if(sendArmJoint(i,sliderValues[i]+step,timeInterval)){
                                sliderValues[i]+=step;
                            }
                        }else{
                            sliderValues[i] = maxValue;
                            playVibrator();
                        }
                    }
                    textViews[i].setText(String.valueOf(sliderValues[i]));
                    break;
                }
                case 2:
                {
                    if(i == 2||i == 4){
                        if(sliderValues[i] < maxValue){
                            if(sendArmJoint(i,sliderValues[i]+step,timeInterval)){
                                sliderValues[i]+=step;
                            }
                        }else{
                            sliderValues[i] = maxValue;
                            playVibrator();
                        }
                    }else{
                        if(sliderValues[i] > 0){
                            if(sendArmJoint(i,sliderValues[i]-step,timeInterval)){
                                sliderValues[i]-=step;
                            }
                        }else{
                            sliderValues[i] = 0;
                            playVibrator();
                        }
                    }
                    textViews[i].setText(String.valueOf(sliderValues[i]));
                    break;
                }
            }
        }
    }

    /**
     * Sends one joint's target as a single publish message and returns true on every path, so
     * callers always apply their step locally. Frames are sent only while the socket is open;
     * otherwise the command is dropped.
     */
    private boolean sendArmJoint(int joint,int value,double duration){

        // joint index 0..5 maps to servo id 6..1
        int servoId = 6 - joint;

        try {
            final JSONObject jsonObject = new JSONObject();
            // Message shape: {op: publish, topic: /servo_controller, msg: {position_unit: pulse,
            // position: [{id, position}], duration}}, with duration in seconds.
            jsonObject.put("op", "publish");
            jsonObject.put("topic", "/servo_controller");
            JSONObject jsonObject1 = new JSONObject();

            JSONArray jsonArray = new JSONArray();
            JSONObject json = new JSONObject();
            json.put("id", servoId);
            json.put("position",value);
            jsonArray.put(json);

            jsonObject1.put("position_unit", "pulse");
            jsonObject1.put("position",jsonArray);
            jsonObject1.put("duration", duration);
            jsonObject.put("msg", jsonObject1);
            Log.i("hiwonder3", jsonObject.toString());
            // A closed or absent client silently skips the send, while the caller still updates
            // sliderValues.
            if (client != null && client.isOpen()) {
                client.send(jsonObject.toString());
            }

        } catch (Exception ex) {
        }
        // Exceptions from JSON building or sending are swallowed, and true is still returned.
        return true;
    }

    /**
     * Same message as the single-joint form, but with one position entry per array element in one
     * frame.
     */
    private boolean sendArmJoint(int joint, int[] value, double duration){

        try {
            final JSONObject jsonObject = new JSONObject();
            jsonObject.put("op", "publish");
            jsonObject.put("topic", "/servo_controller");
            JSONObject jsonObject1 = new JSONObject();

            JSONArray jsonArray = new JSONArray();
            for(int i=0;i<value.length;i++){
                JSONObject json = new JSONObject();
                json.put("id", i+1);
                json.put("position",value[i]);
                jsonArray.put(json);
            }

            jsonObject1.put("position_unit", "pulse");
            jsonObject1.put("position",jsonArray);
            jsonObject1.put("duration", duration);
            jsonObject.put("msg", jsonObject1);
            Log.i("hiwonder3", jsonObject.toString());
            if (client != null && client.isOpen()) {
                client.send(jsonObject.toString());
            }

        } catch (Exception ex) {
        }
        return true;
    }

    /**
     * Dispatches by view id: back closes the screen, another shows the contact dialog, another
     * hides the title bar, one resets the arm and one saves a frame of the video view.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.left_button:
                finish();
                break;
            case R.id.contact_button:
                ContactDialog.createDialog(getFragmentManager());
                break;
            case R.id.hide_view:
                titleLayout.setVisibility(View.GONE);
                break;
            case R.id.reset_arm:
                resetAllServo();
                break;
            case R.id.video_take_photo:
                // DisplayUtils.getBitmap reports success as a boolean; on success the toast shows
                // the saved-photo directory from MainActivity.
                if(DisplayUtils.getBitmap(mVideoView)) {
                    Toast.makeText(getBaseContext(), getString(R.string.video_take_photo_text) + MainActivity.photofile_path, Toast.LENGTH_LONG).show();
                }else{
                    Toast.makeText(getBaseContext(), R.string.save_photo_fail, Toast.LENGTH_LONG).show();
                }
                break;
        }
    }

    /**
     * Schedules the 30 ms task on the Timer thread. It updates counters and long-press flags
     * there, and hands all view and socket work to mHandler through messages.
     */
    private void SetTimerTaskShowHide() {
        timerShow.schedule(new TimerTask() {
            public void run() {
                //视频标题显示计时器15s后隐藏
                if (titleLayout.getVisibility() == View.VISIBLE) {
                    // 500 ticks × 30 ms ≈ 15 s before the title is hidden; hiding or a touch
                    // restarts the count.
                    cntTitle++;
                    if (cntTitle > 500) {
                        Message message = new Message();
                        message.what = MSG_HIDE_VIDEO_TITLE;
                        mHandler.sendMessage(message);
                        cntTitle = 0;
                    }
                } else
                    cntTitle = 0;

                Message message1 = new Message();
                message1.what = MSG_SEND_TASK;
                mHandler.sendMessage(message1);

                timerCnt++;
                // 15 ticks × 30 ms ≈ 450 ms between MSG_HALF_SECOND posts.
                if (timerCnt >= 15) {
                    Message message = new Message();
                    message.what = MSG_HALF_SECOND;
                    mHandler.sendMessage(message);
                    timerCnt = 0;
                }

                boolean moveing = false;

                // Any slider held left (0) or right (2) triggers one controlArm pass per tick.
                for(int i=0;i<hControlOriention.length;i++){
                    if(hControlOriention[i] == 0
                            ||hControlOriention[i] == 2){
                        moveing = true;
                    }
                }
                if(moveing){//当舵机变动滑块和文字发生变化
                    Message message2 = new Message();
                    message2.what = MSG_HORIZONTAL_SLIDER_CHANGE;
                    mHandler.sendMessage(message2);
                }

                // A press counts as long after more than 8 ticks, that is on the 9th tick (about
                // 270 ms). The counter is reset whenever no press is pending or a long press is
                // already active.
                if(plusPress&&!isPlusLongClick){
                    plusLongClickCnt++;
                    if(plusLongClickCnt>8){
                        isPlusLongClick = true;
                        plusLongClickCnt = 0;
                    }
                }else{
                    plusLongClickCnt = 0;
                }

                if(minusPress&&!isMinusLongClick){
                    minusLongClickCnt++;
                    if(minusLongClickCnt>8){
                        isMinusLongClick = true;
                        minusLongClickCnt = 0;
                    }
                }else{
                    minusLongClickCnt = 0;
                }
                // While a long press lasts, a step message is posted every tick, giving 5 units
                // per 30 ms on top of the final step on release.
                if(isPlusLongClick){
                    Message message3 = new Message();
                    message3.what = MSG_SERVO_PLUS;
                    mHandler.sendMessage(message3);
                }
                if(isMinusLongClick){
                    Message message3 = new Message();
                    message3.what = MSG_SERVO_MINUS;
                    mHandler.sendMessage(message3);
                }
            }
        }, 0, 30);
    }

    /**
     * Runs on the main thread and maps each message code to its UI or arm action; unknown codes
     * are consumed and ignored.
     */
    class MsgCallBack implements Handler.Callback {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_HIDE_VIDEO_TITLE:
                    titleLayout.setVisibility(View.GONE);
                    break;
                case MSG_HIDE_HANDSHAKE:
                    break;

                case MSG_HIDE_ATTITUDE:

                    break;
                case MSG_HALF_SECOND:
                    Heartbeat++;
                    if (Heartbeat > 6){
                        Heartbeat = 0;
                    }

                    break;
                case MSG_PLAYTYPE_SUCCESS:
                case MSG_PLAYTYPE_FAIL:
                    break;
                case MSG_DISTANCE_UPDATA:
                    break;
                case MSG_HORIZONTAL_SLIDER_CHANGE:
                    controlArm();
                    break;
                case MSG_SERVO_PLUS:
                    // The press is checked again here, since a release may arrive between the
                    // timer post and this handler. If the button is already up, the repeat flag is
                    // cleared instead of stepping.
                    if(plusPress){
                        servosPlus(plusId);
                    }else{
                        isPlusLongClick = false;
                    }
                    break;
                case MSG_SERVO_MINUS:
                    if(minusPress){
                        servosMinus(minusId);
                    }else{
                        isMinusLongClick = false;
                    }
                    break;
                // Posted only by the connect thread in onResume, after the socket handshake and a
                // 500 ms pause.
                case MSG_RESET_ARM:{ //连接成功后复位机械臂
                    resetAllServo();
                    break;
                }
            }
            return true;
        }
    }
}
