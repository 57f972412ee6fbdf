/*
 * Drives a robot arm on a wheeled base from the phone. It sends JSON over a WebSocket to port 9090
 * of the device address passed in the intent, and shows the camera stream from port 8080 in two
 * WebViews. The joystick, the two turn buttons and the speed bar build chassis velocity messages
 * in sendCarCmd. The plus and minus buttons and six horizontal sliders change the per-joint angles
 * in sliderValues and send them through JSONutils. A 50 ms Timer thread counts ticks for long
 * presses, held sliders and the title auto-hide, and posts messages to a main-thread Handler that
 * does the view and joint work. onResume opens a fresh socket and moves the joints to their start
 * angles; onPause stops the base and closes the socket.
 */
package com.Mellador.Pi.Activity.ARM.ArmPiPro;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.util.Log;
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

import com.Mellador.Pi.GuidanceAtivity;
import com.Mellador.Pi.MainActivity;
import com.Mellador.Pi.R;
import com.Mellador.Pi.component.HandShakeX;
import com.Mellador.Pi.connect.JWebSocketClient;
import com.Mellador.Pi.utils.DensityUtil;
import com.Mellador.Pi.utils.DisplayUtils;
import com.Mellador.Pi.utils.JSONutils;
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
 * The activity is its own click listener and the joystick's DirectionListener. onClick dispatches
 * by view id, and onDirection receives joystick positions, which end in sendOrientionCmd.
 */
public class ArmPiProControlActivity extends Activity implements View.OnClickListener, HandShakeX.DirectionListener{

    /**
     * Values for Message.what, which MsgCallBack reads on the main thread after the timer thread
     * or a stop thread posts them.
     */
    public static final int MSG_HIDE_VIDEO_TITLE = 1;
    public static final int MSG_HIDE_HANDSHAKE   = 2;
    public static final int MSG_SEND_TASK        = 3;
    public static final int MSG_HIDE_ATTITUDE    = 4;
    public static final int MSG_HALF_SECOND      = 5;
    public static final int MSG_DISTANCE_UPDATA  = 6;
    public static final int   MSG_PLAYTYPE_SUCCESS  = 7;
    public static final int   MSG_PLAYTYPE_FAIL  = 8;
    public static final int   MSG_HORIZONTAL_SLIDER_CHANGE = 9;
    public static final int   MSG_SERVO_PLUS              = 10;
    public static final int   MSG_SERVO_MINUS             = 11;
    public static final int   MSG_CONTROL_CAR             = 12;
    public static final int   MSG_SEND_STOP               = 13;

    private LinearLayout videoLayout;
    private RelativeLayout fullScreenLayout;
    private RelativeLayout titleLayout;
    private WebView mVideoView,mFullScreenVideoView;

    /**
     * Built in onCreate, so it is bound to the main looper. Messages posted from the Timer thread
     * or the stop threads therefore run their joint steps and label updates on the UI thread.
     */
    private Handler mHandler;
    private String  _deviceIp = "";
    private String  _deviceId = "";


    private int  timerCnt = 0;
    private int  Heartbeat= 0;
    /**
     * Ticks of the 50 ms timer since the title bar was last shown or touched; at more than 500
     * ticks, about 25 seconds, the title is hidden.
     */
    private int cntTitle = 0;
    private boolean m_TaskFlag;
    private Bitmap bmp;
    private FileOutputStream photofile;

    Timer timerShow = new Timer();
    private boolean stopFlag = false;
    private int timerURL = 0;
    /**
     * The arrays below are all indexed by slot 0 to 5. Slot 0 is the hand, and slot i above 0
     * drives the topic "/joint(6-i)_controller/command_duration", as getRealJointName builds it.
     */
    private HorizontalController[] servoControls = new HorizontalController[6];
    private TextView[] servosText = new TextView[6];
    /**
     * Current commanded angle of each slot, in the units getRadians converts. It starts at the
     * same angles that onResume and the Reset case send, and it changes only in steps of 2.
     */
    private int[] sliderValues = new int[]{-50,0, -90, -80, 40,0};
    /**
     * Per-slider drive state: 0 steps the slot down, 1 holds it and 2 steps it up. The timer reads
     * it every tick, and controlArm acts on it.
     */
    private int[] hControlOriention = new int[6];
    private ImageButton[] servosPlusButton = new ImageButton[6];
    private ImageButton[] servosMinusButton = new ImageButton[6];
    /**
     * Set by the timer after a button has been held for more than 7 ticks (about 400 ms). From
     * then on the timer posts repeat steps.
     */
    boolean isPlusLongClick = false,isMinusLongClick = false;
    boolean plusPress = false,minusPress = false;
    /**
     * Slot of the plus or minus button currently held. The MSG_SERVO_PLUS and MSG_SERVO_MINUS
     * cases use it, because those messages carry no slot.
     */
    private int plusId = 0,minusId = 0;
    /**
     * Slot 0 is limited to -90..20 and every other slot to -120..120. Because the start values are
     * even and each step is 2, a slot lands exactly on its limit, where the clamp branch takes
     * over.
     */
    private static final int SERVO_MIN = -120,SERVO_MAX = 120,SERVO1_MIN= -90,SERVO1_MAX = 20;
    private Button leftSlideBtn,rightSlideBtn;
    /**
     * pressCnt is shared by plus and minus and counts the ticks between repeat steps; both touch
     * handlers reset it on ACTION_DOWN.
     */
    private int plusLongClickCnt = 0,minusLongClickCnt = 0,pressCnt = 0;
    private SeekBar seekbar;
    private TextView speedTv;
    private Vibrator mVibrator;
    /**
     * Set from the seek bar as progress + 1, so it is at least 1. It scales the forward velocity
     * (25.5 * speed), the turn rate (0.1 * speed) and the minimum run time (50 * speed ms).
     */
    private int speed = 8;
    /**
     * timeDown and timeUp time a turn-button press, and both buttons share them. timeSend and
     * timeSendStop time the gap between the last joystick move and the stop.
     */
    long timeDown,timeUp,timeSend,timeSendStop;
    /**
     * Topic names for slots 0 to 5 in order. They are the same strings getRealJointName builds, so
     * onResume and Reset address the same joints as the step code.
     */
    private String Steering1 = "/r_joint_controller/command_duration";
    private String Steering2 = "/joint5_controller/command_duration";
    private String Steering3 = "/joint4_controller/command_duration";
    private String Steering4 = "/joint3_controller/command_duration";
    private String Steering5 = "/joint2_controller/command_duration";
    private String Steering6 = "/joint1_controller/command_duration";
    /**
     * touchViewId holds the id of the view that owns chassis control, or -1 for none.
     * curGetOriention is the value the MSG_CONTROL_CAR case passes on. prevDirection is the last
     * direction sent, or -1 or -2 once a stop has been handled.
     */
    private int touchViewId = -1,curGetOriention = -1,prevDirection = 0;
    /**
     * True while the base has not moved yet or was last told to stop. The stop branch of
     * sendOrientionCmd checks it, so a repeated stop value sends nothing.
     */
    private boolean runStopFlag = true;
    /**
     * Counts joystick moves and turn-button presses. A delayed stop only goes out if none came
     * while it waited.
     */
    private volatile int stopSeq = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_armpipro_control);

        mHandler = new Handler(new MsgCallBack());

        titleLayout = (RelativeLayout) findViewById(R.id.titleView);

        mVideoView = (WebView) findViewById(R.id.video);
        // WebView initial scale as a percentage, the smaller of two fits. One fits 80% of the
        // screen height less 65 dp onto a 480-high frame; the other fits the screen width onto
        // 1408.
        int scale_int =  (int)Math.min(100 * 0.80 * (GuidanceAtivity.screenHigh-DensityUtil.dip2px(getBaseContext(),65)) / 480, 100 * GuidanceAtivity.screenWidth / 1408.0);
        mVideoView.setInitialScale(scale_int);

        final HandShakeX handShakeView = (HandShakeX) findViewById(R.id.hand_shake);
        handShakeView.setDirectionListener(this);

        videoLayout = (LinearLayout) findViewById(R.id.video_layout);
        fullScreenLayout = (RelativeLayout) findViewById(R.id.fullscreen_layout);
        mFullScreenVideoView = (WebView) findViewById(R.id.fullscreen_video);
        // Full screen takes the larger fit so the frame covers the screen. With screenWidth 2340
        // and screenHigh 1080, that is max(225, 365.6), giving a scale of 365.
        double scale =  Math.max(100 * MainActivity.screenHigh / 480.0, 100 * MainActivity.screenWidth / 640.0);
        mFullScreenVideoView.setInitialScale((int)scale);
        final WebSettings webSettings = mFullScreenVideoView.getSettings();
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        mFullScreenVideoView.setOnTouchListener(new View.OnTouchListener() {

            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    return true; //禁止webview拖动
                }

                return false;
            }
        });

        speedTv = findViewById(R.id.tv_size1);
        seekbar = findViewById(R.id.seekbar);
        seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Adding 1 keeps speed above 0, so the minimum run time 50 * speed and the
                // commanded rates are never zero.
                speed = progress + 1;
                speedTv.setText(String.valueOf(speed));
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        servoControls[0] = (HorizontalController)findViewById(R.id.horizontal_controller1);
        servoControls[1] = (HorizontalController)findViewById(R.id.horizontal_controller2);
        servoControls[2] = (HorizontalController)findViewById(R.id.horizontal_controller3);
        servoControls[3] = (HorizontalController)findViewById(R.id.horizontal_controller4);
        servoControls[4] = (HorizontalController)findViewById(R.id.horizontal_controller5);
        servoControls[5] = (HorizontalController)findViewById(R.id.horizontal_controller6);
        servosText[0] =(TextView) findViewById(R.id.servo1Text);
        // Only slot 0's label is filled here. onResume calls the Reset case, which writes all six
        // labels before the screen is used.
        servosText[0].setText(getString(R.string.armpi_hand)+"0");
        servosText[1] =(TextView) findViewById(R.id.servo2Text);
        servosText[2] =(TextView) findViewById(R.id.servo3Text);
        servosText[3] =(TextView) findViewById(R.id.servo4Text);
        servosText[4] =(TextView) findViewById(R.id.servo5Text);
        servosText[5] =(TextView) findViewById(R.id.servo6Text);
        servosPlusButton[0] =(ImageButton) findViewById(R.id.right_button1);
        // For slots 1 and 5, plus comes from the left button and minus from the right, the reverse
        // of the other slots.
        servosPlusButton[1] =(ImageButton) findViewById(R.id.left_button2);
        servosPlusButton[2] =(ImageButton) findViewById(R.id.right_button3);
        servosPlusButton[3] =(ImageButton) findViewById(R.id.right_button4);
        servosPlusButton[4] =(ImageButton) findViewById(R.id.right_button5);
        servosPlusButton[5] =(ImageButton) findViewById(R.id.left_button6);
        for(int i = 0;i < servosPlusButton.length;i++){
            servosPlusButton[i].setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    // Each button's tag must be the numeric string of its slot, "0" to "5".
                    // parseInt throws on anything else.
                    int i = Integer.parseInt((String) v.getTag());
                    switch (event.getAction())
                    {
                        // Press only arms the button; the step happens on release, and servosPlus
                        // needs plusPress still true, so it runs before the flag is cleared. A tap
                        // gives one step of 2. A held press gets its first timer repeat about 600
                        // ms in, then one every 250 ms, plus the step on release.
                        case  MotionEvent.ACTION_DOWN:
                            isPlusLongClick = false;
                            pressCnt = 0;
                            plusId = i;
                            plusPress = true;
                            break;
                        case  MotionEvent.ACTION_UP:
                        case  MotionEvent.ACTION_CANCEL:
                            isPlusLongClick = false;
                            if(plusPress){
                                servosPlus(i);
                            }
                            plusPress = false;
                            break;
                    }
                    // Returning false leaves the event to the button's own handling, such as its
                    // pressed state.
                    return false;
                }
            });
        }

        servosMinusButton[0] =(ImageButton) findViewById(R.id.left_button1);
        servosMinusButton[1] =(ImageButton) findViewById(R.id.right_button2);
        servosMinusButton[2] =(ImageButton) findViewById(R.id.left_button3);
        servosMinusButton[3] =(ImageButton) findViewById(R.id.left_button4);
        servosMinusButton[4] =(ImageButton) findViewById(R.id.left_button5);
        servosMinusButton[5] =(ImageButton) findViewById(R.id.right_button6);
        for(int i = 0;i < servosMinusButton.length;i++){
            servosMinusButton[i].setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    int i = Integer.parseInt((String) v.getTag());
                    switch (event.getAction())
                    {
                        // Mirrors the plus handler. A tap gives one step down, and a hold gives
                        // timer repeats through MSG_SERVO_MINUS plus the release step.
                        case  MotionEvent.ACTION_DOWN:
                            isMinusLongClick = false;
                            pressCnt = 0;
                            minusPress = true;
                            minusId = i;
                            break;
                        case  MotionEvent.ACTION_UP:
                        case  MotionEvent.ACTION_CANCEL:
                            isMinusLongClick = false;
                            if(minusPress){
                                servosMinus(i);
                            }
                            minusPress = false;
                            break;
                    }
                    return false;
                }
            });
        }
        // Every slider starts in the hold state, so the timer posts no slider messages until one
        // is moved.
        for(int i = 0;i < hControlOriention.length;i++){
            hControlOriention[i] = 1;
        }
        mVibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        for(int i = 0;i < servoControls.length;i++){
            // Maps the controller position to a drive state: left gives 0 (step down), middle
            // gives 1 (hold) and right gives 2 (step up). Slot 5 is swapped, so its left steps up.
            // The timer then repeats the step every tick until the slider returns to the middle.
            servoControls[i].setHorizontalChangeListener(new HorizontalController.HorizontalChangeListener() {
                public void onHorizontalChange(View view, int orientation) {
                    int i = Integer.parseInt((String) view.getTag());
                    Message msg = new Message();
                    switch (orientation) {
                        case 0://left
                            Log.d("armctl1","left");
                            if(i == 5){
                                hControlOriention[i] = 2;
                            }else {
                                hControlOriention[i] = 0;
                            }
                            break;
                        case 1://mid
                            Log.d("armctl1","mid");
                            hControlOriention[i] = 1;
                            break;
                        case 2://right
                            Log.d("armctl1","right");
                            if(i == 5){
                                hControlOriention[i] = 0;
                            }else {
                                hControlOriention[i] = 2;
                            }
                            break;
                    }
                    mHandler.sendMessage(msg);
                }
            });
        }
        leftSlideBtn = (Button)findViewById(R.id.left_slide);
        // Turns the base with positive angular 0.1 * speed (0.8 at speed 8) while held, and stops
        // it on release.
        leftSlideBtn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()){
                    case MotionEvent.ACTION_DOWN:
                        timeDown = System.currentTimeMillis();
                        // A press cancels a stop still pending from an earlier short tap.
                        stopSeq++;
                        sendCarCmd(0,0,0.1*speed);
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        timeUp = System.currentTimeMillis();
                        long time = timeUp - timeDown;
                        // Keeps each turn running for at least 50 * speed ms. At speed 8 that is
                        // 400 ms: a 150 ms tap starts a thread that sleeps 250 ms and then posts
                        // MSG_SEND_STOP, while a 500 ms hold stops at once.
                        if(time >= 50*speed){
                            sendCarCmd(0,0,0.0);
                        }else {
                            final int seq = stopSeq;
                            new Thread("sendStopThread"){
                                @Override
                                public void run() {
                                    try {
                                        Thread.sleep(50*speed - time);
                                        // A press or a joystick move during the sleep cancels
                                        // this stop.
                                        if(seq != stopSeq){
                                            return;
                                        }
                                        // The stop goes through the handler, so sendCarCmd runs on
                                        // the main thread.
                                        Message msg = new Message();
                                        msg.what = MSG_SEND_STOP;
                                        mHandler.sendMessage(msg);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }.start();
                        }
                        break;
                }
                return false;
            }
        });
        rightSlideBtn = (Button)findViewById(R.id.right_slide);
        // Same as the left button, with negative angular -0.1 * speed, and the same minimum run
        // time and cancellable delayed stop.
        rightSlideBtn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()){
                    case MotionEvent.ACTION_DOWN:
                        timeDown = System.currentTimeMillis();
                        stopSeq++;
                        sendCarCmd(0,0,-0.1*speed);
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        timeUp = System.currentTimeMillis();
                        long time = timeUp - timeDown;
                        if(time >= 50*speed){
                            sendCarCmd(0,0,0.0);
                        }else {
                            final int seq = stopSeq;
                            new Thread("sendStopThread"){
                                @Override
                                public void run() {
                                    try {
                                        Thread.sleep(50*speed - time);
                                        if(seq != stopSeq){
                                            return;
                                        }
                                        Message msg = new Message();
                                        msg.what = MSG_SEND_STOP;
                                        mHandler.sendMessage(msg);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }.start();
                        }
                        break;
                }
                return false;
            }
        });

        Intent intent  = getIntent();
        // Both extras are read as given. onResume builds the stream and socket addresses from
        // deviceip, and every joint send checks deviceid for "1.0" to pick the JSONutils builder.
        _deviceIp =  intent.getStringExtra("deviceip");
        _deviceId =  intent.getStringExtra("deviceid");

        // The timer starts here and runs until onDestroy cancels it. stopFlag only pauses its work
        // between onPause and onResume.
        stopFlag = false;
        setVideoViewTouch();
        SetTimerTaskShowHide();
    }

    @Override
    public synchronized void onDirection(int orientation){
        if(touchViewId != R.id.hand_shake  ){
            if(touchViewId > 0){//上一个点击事件没有结束
                return;
            }else {
                touchViewId = R.id.hand_shake;
            }
        }

        sendOrientionCmd(orientation);
    }

    private void sendOrientionCmd(int orientation){
        // -1 and -2 are both handled as stop; any other value is a direction passed straight on to
        // the base.
        if(orientation != -2 && orientation != -1){
            boolean firstMove = runStopFlag || prevDirection == -1 || prevDirection == -2;
            runStopFlag = false;
            stopSeq++;
            // The first move after a stop is always sent. After that it only resends when the
            // direction moves by at least 10 from the last sent one, to
            // limit traffic. From 90, a value of 95 is dropped and 100 is sent. prevDirection
            // starts at 0.
            if(firstMove || Math.abs(orientation-prevDirection) >= 10){
                timeSend = System.currentTimeMillis();
                prevDirection = orientation;
                Log.e("armctl2",String.valueOf(orientation));
                // Velocity is 25.5 * speed truncated to int, so speed 8 gives 204 and speed 10
                // gives 255. Direction is the joystick value and angular is 0.
                sendCarCmd((int) (25.5*speed),orientation,0.0);
            }

        }else {
            Log.e("armctl2","停止");
            if(!runStopFlag){
                timeSendStop = System.currentTimeMillis();
                final long time = timeSendStop - timeSend;
                // Applies the same minimum run time as the turn buttons, measured from the last
                // sent move. If a move was sent 100 ms ago at speed 8, the stop waits another 300
                // ms.
                if(time >= 50*speed){
                    runStopFlag = true;
                    sendCarCmd(0,prevDirection,0.0);
                }else {
                    final int seq = stopSeq;
                    new Thread("sendStopThread"){
                        @Override
                        public void run() {
                            try {
                                Thread.sleep(50*speed - time);
                                // A move that came during the sleep cancels this stop.
                                if(seq != stopSeq){
                                    return;
                                }
                                // The delayed stop calls sendCarCmd from its own thread, not
                                // through the handler.
                                runStopFlag = true;
                                sendCarCmd(0,prevDirection,0.0);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }.start();
                }
            }
            // Stores the stop value, so the next direction counts as a first move and is sent
            // whatever its value.
            prevDirection = orientation;
        }
    }

    /**
     * Publishes
     * {"op":"publish","type":"/chassis_control/SetVelocity","topic":"/chassis_control/set_velocity","msg":{velocity,direction,angular}}.
     * It is called from the UI thread and from stop threads. When the socket is not open the
     * message is dropped, and any exception is ignored.
     */
    private  void sendCarCmd(int velocity,int direction,double angular){
        try{
            JSONObject cmd = new JSONObject();
            cmd.put("op", "publish");
            cmd.put("type", "/chassis_control/SetVelocity");
            cmd.put("topic", "/chassis_control/set_velocity");

            JSONObject msg = new JSONObject();
            msg.put("velocity",velocity);
            msg.put("direction",direction);
            msg.put("angular",angular);
            cmd.put("msg", msg);
            Log.i("armctl8",cmd.toString());

            if((client != null && client.isOpen())){
                client.send(cmd.toString());
            }

        }catch (Exception e){

        }
    }

    /**
     * Replaced by a new client in each onResume and set to null in onPause. Every sender checks it
     * for null and isOpen before sending.
     */
    JWebSocketClient client;

    @Override
    protected void onResume() {
        // MJPEG-style stream address on port 8080 of the device, loaded into both the small and
        // the full-screen view.
        String _videoUrl1 = "http://" + _deviceIp;
        _videoUrl1 = _videoUrl1 + ":8080/stream?topic=/usb_cam/image_raw";

        mVideoView.loadUrl(_videoUrl1);
        // Colour 0 is fully transparent, so the layout behind shows until frames arrive.
        mVideoView.setBackgroundColor(0);

        mFullScreenVideoView.loadUrl(_videoUrl1);
        mFullScreenVideoView.setBackgroundColor(0);

        stopFlag = false;
        // A new client is built on every resume, because onPause closes and drops the previous
        // one.
        URI uri = URI.create("ws://" + _deviceIp  + ":9090");
        client = new JWebSocketClient(uri) {
            @Override
            public void onMessage(String message) {
                Log.e("JWebSClientService", message);
            }
        };

        // The thread below sends the joints to the start angles, so after a pause the values and
        // labels go back to them too, through the Reset button's case. The new client is not open
        // yet, so that case sends nothing itself.
        onClick(findViewById(R.id.reset_btn));

        new Thread("sendThread") {
            @Override
            public void run() {

                try{
                    // connectBlocking waits until the connection opens or fails, so it runs off
                    // the UI thread. If it fails, isOpen is false and nothing below is sent.
                    client.connectBlocking();


                    if((client != null && client.isOpen())){
                        // Each of the six joint topics gets an Into_Control message before any
                        // angle is sent to it.
                        client.send(JSONutils.Into_Control(Steering1));
                        client.send(JSONutils.Into_Control(Steering2));
                        client.send(JSONutils.Into_Control(Steering3));
                        client.send(JSONutils.Into_Control(Steering4));
                        client.send(JSONutils.Into_Control(Steering5));
                        client.send(JSONutils.Into_Control(Steering6));

                        // Start angles -50, 0, -90, -80, 40 and 0 for slots 0 to 5. They match
                        // sliderValues after the Reset case above, so the labels agree with the
                        // arm.
                        if(_deviceId.contains("1.0")){
                            client.send(JSONutils.Into_Control_parameter_back_s(Steering1, String.valueOf(getRadians(-50))));
                            client.send(JSONutils.Into_Control_parameter_back_s(Steering2, String.valueOf(getRadians(0))));
                            client.send(JSONutils.Into_Control_parameter_back_s(Steering3, String.valueOf(getRadians(-90))));
                            client.send(JSONutils.Into_Control_parameter_back_s(Steering4, String.valueOf(getRadians(-80))));
                            client.send(JSONutils.Into_Control_parameter_back_s(Steering5, String.valueOf(getRadians(40))));
                            client.send(JSONutils.Into_Control_parameter_back_s(Steering6, String.valueOf(getRadians(0))));
                        }else {
                            client.send(JSONutils.Into_Control_parameter_back(Steering1, String.valueOf(getRadians(-50))));
                            client.send(JSONutils.Into_Control_parameter_back(Steering2, String.valueOf(getRadians(0))));
                            client.send(JSONutils.Into_Control_parameter_back(Steering3, String.valueOf(getRadians(-90))));
                            client.send(JSONutils.Into_Control_parameter_back(Steering4, String.valueOf(getRadians(-80))));
                            client.send(JSONutils.Into_Control_parameter_back(Steering5, String.valueOf(getRadians(40))));
                            client.send(JSONutils.Into_Control_parameter_back(Steering6, String.valueOf(getRadians(0))));
                        }

                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        }.start();
        super.onResume();
    }

    @Override
    protected void onPause() {
        // The stop must go out before disconnectAllSocket, because sendCarCmd needs an open client
        // and the client is null afterwards.
        sendCarCmd(0,0,0.0);
        disconnectAllSocket();
        // Makes the timer task return early, so no slider or long-press messages are posted while
        // paused.
        stopFlag = true;
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        stopFlag = true;

        // Loads an empty page and clears the cache before destroy, which ends the stream. Both
        // references are then set to null.
        mVideoView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
        mVideoView.clearCache(true);
        mVideoView.destroy();
        mVideoView = null;

        mFullScreenVideoView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
        mFullScreenVideoView.clearCache(true);
        mFullScreenVideoView.destroy();
        mFullScreenVideoView = null;


        // Cancels the timer and drops queued messages, so no posted step runs against a destroyed
        // activity.
        timerShow.cancel();
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * Handles every message on the main thread and always reports it as handled.
     */
    class MsgCallBack  implements Handler.Callback {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_HIDE_VIDEO_TITLE:
                    titleLayout.setVisibility(View.GONE);
                    break;
                case MSG_HALF_SECOND:
                    Heartbeat ++;
                    if (Heartbeat > 5)
                    {
                        Heartbeat = 0;
                    }
                    break;
                case MSG_SEND_TASK:
                    m_TaskFlag = !m_TaskFlag;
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
                case MSG_CONTROL_CAR:
                    sendOrientionCmd(curGetOriention);

                    break;
                // Posted by the delayed-stop threads of the turn buttons; it sends velocity 0,
                // direction 0 and angular 0.
                case MSG_SEND_STOP:
                    sendCarCmd(0,0,0.0);
                    break;
                default:
                    break;
            }
            return true;
        }
    }

    /**
     * Steps a slot up by 2 and sends the new angle, in radians, to its joint, then updates the
     * label. At the limit it clamps and vibrates. Slot 0 at 18 goes to 20 and is sent; at 20 it
     * stays at 20, nothing is sent and the phone buzzes.
     */
    private void servosPlus(int i) {

        // Does nothing unless a plus button is still held, so timer repeats that arrive after
        // release are ignored.
        if(!plusPress) return;
        int orientation = i;
        int OffsetMax;
        if(i == 0 ){
            OffsetMax = SERVO1_MAX;
        }else {
            OffsetMax = SERVO_MAX;
        }
        if(sliderValues[orientation] < OffsetMax){
            sliderValues[orientation] += 2;
            // The value changes even without a connection; only the send is skipped, so label and
            // arm can drift apart until Reset.
            if (null !=client){
                if((client != null && client.isOpen())){
                    if (_deviceId.contains("1.0")) {
                        client.send(JSONutils.Into_Control_parameter_s(getRealJointName(orientation), String.valueOf(getRadians(sliderValues[orientation]))));
                    } else {
                        client.send(JSONutils.Into_Control_parameter(getRealJointName(orientation), String.valueOf(getRadians(sliderValues[orientation]))));
                    }

                }
            }
        }else {
            sliderValues[orientation] = OffsetMax;
            playVibrator();
        }
        if(i == 0){
            servosText[orientation].setText(getString(R.string.armpi_hand)+String.valueOf(sliderValues[orientation]));
        }else {
            servosText[orientation].setText("ID"+(orientation+1)+":"+String.valueOf(sliderValues[orientation]));
        }
    }

    /**
     * Mirror of servosPlus. It steps down by 2 to the slot's minimum, -90 for slot 0 and -120 for
     * the others, and vibrates once there.
     */
    private void servosMinus(int i) {
        if(!minusPress){
            return;
        }
        int orientation = i;
        int OffsetMin;
        if(i == 0 ){
            OffsetMin = SERVO1_MIN;
        }else {
            OffsetMin = SERVO_MIN;
        }
        if(sliderValues[orientation] >  OffsetMin){
            sliderValues[orientation] -= 2;
            if (null !=client){
                if((client != null && client.isOpen())){
                    if (_deviceId.contains("1.0")) {
                        client.send(JSONutils.Into_Control_parameter_s(getRealJointName(orientation), String.valueOf(getRadians(sliderValues[orientation]))));
                    } else {
                        client.send(JSONutils.Into_Control_parameter(getRealJointName(orientation), String.valueOf(getRadians(sliderValues[orientation]))));
                    }
                }
            }
        }else {
            sliderValues[orientation] = OffsetMin;
            playVibrator();
        }
        if(i == 0){
            servosText[orientation].setText(getString(R.string.armpi_hand)+String.valueOf(sliderValues[orientation]));
        }else {
            servosText[orientation].setText("ID"+(orientation+1)+":"+String.valueOf(sliderValues[orientation]));
        }

    }


    /**
     * Close errors are only logged. The finally block sets client to null in every case, so later
     * sends are skipped.
     */
    private void disconnectAllSocket(){
        try {
            if (client != null) {
                client.close();
            }
        } catch(Exception e) {
            e.printStackTrace();
        }finally {
            client = null;
        }
    }

    /**
     * A touch on the small video shows the title and restarts its 25-second countdown. Returning
     * true consumes the touch, so the WebView does not scroll or zoom.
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
                return true;
            }
        });
    }

    /**
     * Fetches one JPEG from the device's snapshot address on a background thread and saves it
     * under MainActivity.photofile_path. Any failure ends silently, with no toast.
     */
    private void getBitmap() {
        new Thread() {
            @Override
            public void run() {
                try {
                    String _videoUrl = "http://" + _deviceIp;
                    _videoUrl =  _videoUrl + ":8080/snapshot?topic=/usb_cam/image_raw";
                    URL url = new URL(_videoUrl);
                    InputStream in;
                    in = url.openStream();
                    if (null != in) {
                        bmp = BitmapFactory.decodeStream(in);
                        Log.d("niubility","bmp : ="+bmp);
                        in.close();
                        // A response that does not decode as an image is turned into an exception,
                        // so no file is written.
                        if (bmp == null)
                            throw new IOException("snapshot is not an image");
                        long time = System.currentTimeMillis();
                        SimpleDateFormat format = new SimpleDateFormat("HH-mm-ss");
                        String time_case = format.format(new Date(time));

                        // next photo number is one above the highest number found in existing file names
                        // (read from between the first "_" and the first double space, as in
                        // "IMG _07  12-30-45.jpg"; names that do not fit are skipped)
                        int max = DisplayUtils.nextPhotoNumber(new File(MainActivity.photofile_path));


                        // Numbers below 10 are padded to two digits: 7 gives "IMG _07  ...", and
                        // 12 gives "IMG _12  ...".
                        if (max < 10)
                            photofile = new FileOutputStream(MainActivity.photofile_path + "/" + "IMG _" + "0" + max + "  " + time_case + ".jpg");
                        else
                            photofile = new FileOutputStream(MainActivity.photofile_path + "/" + "IMG _" + max + "  " + time_case + ".jpg");
                        if (photofile != null) {
                            // Saves as JPEG at quality 100, the highest setting.
                            bmp.compress(Bitmap.CompressFormat.JPEG, 100, photofile);
                            try {
                                photofile.flush();
                            }
                            catch (IOException ex) {
                                ex.printStackTrace();
                            }

                            try {
                                photofile.close();
                            }
                            catch (IOException ex) {
                                ex.printStackTrace();
                            }
                            photofile = null;
                            // The toast is posted to the UI thread because this code runs on the
                            // download thread.
                            runOnUiThread(() -> Toast.makeText(getBaseContext(),getString(R.string.video_take_photo_text)+MainActivity.photofile_path, Toast.LENGTH_LONG).show());
                        }
                    }
                } catch (Exception ex) {
                }
            }
        }.start();
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    public void onClick(View v){
        // Dispatches on the clicked view's id; ids not listed do nothing.
        switch (v.getId()){
            case R.id.left_button:
                finish();
                break;
            case R.id.contact_button:
                ContactDialog.createDialog(getFragmentManager());

                break;

            case R.id.video_take_photo:
                getBitmap();
                // The confirmation is shown by the background thread once the photo is written.
                break;
            case R.id.hide_view:
                titleLayout.setVisibility(View.GONE);
                break;
            case R.id.reset_btn:
                // Restores the start angles used in onResume. The values reset even when the
                // socket is closed, which is how onResume refreshes the labels before it connects.
                sliderValues[0]=-50;sliderValues[1]=0;sliderValues[2] = -90;sliderValues[3] = -80;sliderValues[4] = 40;sliderValues[5] = 0;
                if((client != null && client.isOpen())){
                    if(_deviceId.contains("1.0")){
                        client.send(JSONutils.Into_Control_parameter_back_s(Steering1, String.valueOf(getRadians(-50))));
                        client.send(JSONutils.Into_Control_parameter_back_s(Steering2, String.valueOf(getRadians(0))));
                        client.send(JSONutils.Into_Control_parameter_back_s(Steering3, String.valueOf(getRadians(-90))));
                        client.send(JSONutils.Into_Control_parameter_back_s(Steering4, String.valueOf(getRadians(-80))));
                        client.send(JSONutils.Into_Control_parameter_back_s(Steering5, String.valueOf(getRadians(40))));
                        client.send(JSONutils.Into_Control_parameter_back_s(Steering6, String.valueOf(getRadians(0))));
                    }else {
                        client.send(JSONutils.Into_Control_parameter_back(Steering1, String.valueOf(getRadians(-50))));
                        client.send(JSONutils.Into_Control_parameter_back(Steering2, String.valueOf(getRadians(0))));
                        client.send(JSONutils.Into_Control_parameter_back(Steering3, String.valueOf(getRadians(-90))));
                        client.send(JSONutils.Into_Control_parameter_back(Steering4, String.valueOf(getRadians(-80))));
                        client.send(JSONutils.Into_Control_parameter_back(Steering5, String.valueOf(getRadians(40))));
                        client.send(JSONutils.Into_Control_parameter_back(Steering6, String.valueOf(getRadians(0))));
                    }
                }

                // Labels are rewritten whether or not anything was sent, matching the "ID<n>:"
                // format of the step methods.
                servosText[0].setText(getString(R.string.armpi_hand)+String.valueOf(sliderValues[0]));
                servosText[1].setText("ID2:"+String.valueOf(sliderValues[1]));
                servosText[2].setText("ID3:"+String.valueOf(sliderValues[2]));
                servosText[3].setText("ID4:"+String.valueOf(sliderValues[3]));
                servosText[4].setText("ID5:"+String.valueOf(sliderValues[4]));
                servosText[5].setText("ID6:"+String.valueOf(sliderValues[5]));
                break;
            case R.id.fullscreen:
                // Swaps to the full-screen video and hides the title; fullscreen_back_button
                // reverses it.
                videoLayout.setVisibility(View.GONE);
                titleLayout.setVisibility(View.GONE);
                fullScreenLayout.setVisibility(View.VISIBLE);
                break;
            case R.id.fullscreen_back_button:
                videoLayout.setVisibility(View.VISIBLE);
                titleLayout.setVisibility(View.VISIBLE);
                fullScreenLayout.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Runs once per MSG_HORIZONTAL_SLIDER_CHANGE, at most every 50 ms. Each slot in state 2 moves
     * up 2 and each in state 0 moves down 2, with the same limits, clamping, vibration and labels
     * as servosPlus and servosMinus. Held slots therefore move about 40 units a second.
     */
    private void controlArm(){
        for(int i = 0;i < hControlOriention.length;i++){
            int orientation = hControlOriention[i];
            int OffsetMin = SERVO_MIN;
            int OffsetMax = SERVO_MAX;
            // Slots in state 1 are left untouched; the limits are narrowed only for slot 0.
            if(orientation == 2){
                if(i == 0 ){
                    OffsetMin = SERVO1_MIN;
                    OffsetMax = SERVO1_MAX;
                }
                if(sliderValues[i] < OffsetMax){
                    sliderValues[i] += 2;
                    if (null !=client){

                        if((client != null && client.isOpen())){
                            if (_deviceId.contains("1.0")) {
                                client.send(JSONutils.Into_Control_parameter_s(getRealJointName(i), String.valueOf(getRadians(sliderValues[i]))));
                            } else {
                                client.send(JSONutils.Into_Control_parameter(getRealJointName(i), String.valueOf(getRadians(sliderValues[i]))));
                            }

                        }
                    }
                }else {
                    sliderValues[i] = OffsetMax;
                    playVibrator();
                }
                if(i == 0){
                    servosText[i].setText(getString(R.string.armpi_hand)+String.valueOf(sliderValues[i]));
                }else {
                    servosText[i].setText("ID"+(i+1)+":"+String.valueOf(sliderValues[i]));
                }
            }else  if(orientation == 0){
                if(i == 0 ){
                    OffsetMin = SERVO1_MIN;
                    OffsetMax = SERVO1_MAX;
                }
                if(sliderValues[i] >  OffsetMin){
                    sliderValues[i] -= 2;
                    if (null !=client){
                        if((client != null && client.isOpen())){
                            if (_deviceId.contains("1.0")) {
                                client.send(JSONutils.Into_Control_parameter_s(getRealJointName(i), String.valueOf(getRadians(sliderValues[i]))));
                            } else {
                                client.send(JSONutils.Into_Control_parameter(getRealJointName(i), String.valueOf(getRadians(sliderValues[i]))));
                            }
                        }
                    }

                }else {
                    sliderValues[i] = OffsetMin;
                    playVibrator();
                }
                if(i == 0){
                    servosText[i].setText(getString(R.string.armpi_hand)+String.valueOf(sliderValues[i]));
                }else {
                    servosText[i].setText("ID"+(i+1)+":"+String.valueOf(sliderValues[i]));
                }
            }
        }

    }

    /**
     * Maps a slot to its topic. 0 gives r_joint, 1 gives joint5 and 5 gives joint1, so index i
     * uses joint 6-i. Any value of 0 or below gives the r_joint name.
     */
    private String getRealJointName(int orientation){
        String realJointName = "/r_joint_controller/command_duration";
        if(orientation > 0){
            int joint = 6-orientation;
            realJointName = "/joint"+(joint)+"_controller/command_duration";
        }
        return realJointName;
    }


    /**
     * Divides by 57.3 and rounds to two places. -50 gives -0.8726 and then -0.87; 40 gives 0.6981
     * and then 0.7.
     */
    private  double getRadians(int heigthPossition){
        double value = heigthPossition/57.3;
        return keep2DoubleValue(value);
    }

    /**
     * Rounds half up to two decimals through BigDecimal, so 0.125 becomes 0.13 when its binary
     * value is at or above the half.
     */
    private double keep2DoubleValue(double value) {
        BigDecimal bd = new BigDecimal(value);
        BigDecimal bd1 = bd.setScale(2, BigDecimal.ROUND_HALF_UP);
        return bd1.doubleValue();
    }

    /**
     * A 30 ms buzz each time a slot is pushed against its limit.
     */
    private void playVibrator(){
        if(mVibrator != null){
            mVibrator.vibrate(30);
        }
    }
    /**
     * Runs every 50 ms on the Timer's own thread from the first tick. It only counts, reads shared
     * flags and posts messages; views and joints are changed later in MsgCallBack.
     */
    private  void SetTimerTaskShowHide() {

        timerShow.schedule(new TimerTask() {

            @Override
            public void run() {
                if (stopFlag)
                    return;

                // Counts ticks while the title is visible. After 500 ticks without a touch
                // resetting cntTitle, it asks the main thread to hide the title.
                if (titleLayout.getVisibility() == View.VISIBLE) {
                    cntTitle++;
                    if (cntTitle > 500)
                    {
                        Message message = new Message();
                        message.what = MSG_HIDE_VIDEO_TITLE;
                        mHandler.sendMessage(message);
                        cntTitle = 0;
                    }
                }
                else
                    cntTitle = 0;

                Message taskMessage = new Message();
                taskMessage.what = MSG_SEND_TASK;
                mHandler.sendMessage(taskMessage);

                timerCnt++;
                if (timerCnt >= 10)
                {
                    Message message = new Message();
                    message.what = MSG_HALF_SECOND;
                    mHandler.sendMessage(message);
                    timerCnt = 0;
                }
                // Posts a slider step on every tick while any slider is off centre, so a held
                // slider keeps moving its joint.
                boolean sliderControl = false;
                for(int i = 0;i < hControlOriention.length;i++){
                    if(hControlOriention[i] == 0 || hControlOriention[i] == 2){
                        sliderControl = true;
                    }
                }
                if(sliderControl){
                    Message msg  = new Message();
                    msg.what = MSG_HORIZONTAL_SLIDER_CHANGE;
                    mHandler.sendMessage(msg);
                }
                // Needs 8 consecutive ticks of a held plus button, about 400 ms, before a press
                // counts as long; a release resets the count.
                if(plusPress && !isPlusLongClick){
                    plusLongClickCnt ++;
                    if(plusLongClickCnt > 7){
                        isPlusLongClick = true;
                        plusLongClickCnt = 0;
                    }
                }else {
                    plusLongClickCnt = 0;
                }
                if(minusPress && !isMinusLongClick){
                    minusLongClickCnt ++;
                    if(minusLongClickCnt > 7){
                        isMinusLongClick = true;
                        minusLongClickCnt = 0;
                    }
                }else {
                    minusLongClickCnt = 0;
                }
                // Once long, a repeat step is posted every 5 ticks (250 ms). Plus and minus share
                // pressCnt, so holding both at once mixes their counts.
                if(isPlusLongClick){
                    pressCnt += 1;
                    if(pressCnt >= 5) {
                        Message msg = new Message();
                        msg.what = MSG_SERVO_PLUS;
                        mHandler.sendMessage(msg);
                        pressCnt = 0;
                    }
                }
                if(isMinusLongClick){
                    pressCnt += 1;
                    if(pressCnt >= 5) {
                        Message msg = new Message();
                        msg.what = MSG_SERVO_MINUS;
                        mHandler.sendMessage(msg);
                        pressCnt = 0;
                    }
                }
            }
        }, 0, 50);

    }

}
