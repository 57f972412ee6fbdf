/*
 * Remote-control screen for a five-servo arm: it shows the device's MJPEG camera stream in a
 * WebView and sends servo, load, unload and heartbeat commands as RPC calls to port 9030 of the
 * same IP. Touch listeners on the plus/minus buttons and the five HorizontalController sliders
 * only record state in fields. An 80 ms Timer reads those fields on its own thread and posts
 * messages to mHandler, whose MsgCallBack runs on the main thread and does the actual stepping,
 * labelling and sending. sliderValues is the single record of each servo's angle, shared by the
 * buttons, the sliders and reset.
 */
package com.Mellador.Pi.Activity.ArmPiMini;

import android.app.Activity;
import android.app.Service;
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

import com.Mellador.Pi.GuidanceAtivity;
import com.Mellador.Pi.MainActivity;
import com.Mellador.Pi.R;
import com.Mellador.Pi.utils.DisplayUtils;
import com.Mellador.Pi.view.HorizontalController;
import com.Mellador.Pi.widget.ContactDialog;
import com.deng.netlibrary.netLib.ZyNetHttps;
import com.suke.widget.SwitchButton;

import java.io.FileOutputStream;
import java.util.Timer;
import java.util.TimerTask;

public class ArmPiMini_Control2_Activity extends Activity implements View.OnClickListener {
    /**
     * Message codes consumed by MsgCallBack; MSG_SERVO_PLUS and MSG_SERVO_MINUS are posted on
     * every tick while a button is long-pressed, to repeat the step.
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
    public static final int MSG_SERVO_PLUS=10;
    public static final int MSG_SERVO_MINUS=11;
    /**
     * Both come from the launching intent in onCreate; _deviceId must be present, since
     * contains("1.0") is called on it to choose the command layout.
     */
    private String _deviceIp = "";
    private String _deviceId = "";
    private boolean m_TaskFlag;
    private LinearLayout videoLayout;
    private RelativeLayout titleLayout;   // 标题
    private WebView mVideoView;
    private FileOutputStream photofile;
    private Bitmap bmp ;
    /**
     * Counts 80 ms timer ticks; every fifth tick posts MSG_HALF_SECOND, and a button press resets
     * it to 0, delaying that message.
     */
    private int timerCnt = 0;
    /**
     * Counts MSG_HALF_SECOND messages; on the sixth a Heartbeat RPC is sent and it restarts.
     */
    private int Heartbeat = 0;
    /**
     * selectModeBck keeps the last confirmed selectMode so MSG_PLAYTYPE_FAIL can roll selectMode
     * back to it.
     */
    private int selectMode = 0;
    private int selectModeBck = 0;
    /**
     * Ticks the title bar has been visible; touching the video or the top of the layout resets it
     * to 0.
     */
    private int cntTitle = 0;
    /**
     * Drives the whole control loop; it is cancelled in onDestroy and cannot be rescheduled
     * afterwards.
     */
    Timer timerShow = new Timer();
    /**
     * Set first in onDestroy so a timer run already under way returns before it posts any more
     * messages.
     */
    private boolean stopFlag = false;

    long timeDown ;
    long timeMove ;

    private SwitchButton switchButton;  // 开关按键

    private int timerURL = 0;
    /**
     * Index i drives servo i+2, except index 0, which drives servo 1 and is labelled as the hand;
     * index 4 is labelled as the bottom.
     */
    private HorizontalController[] servoControls = new HorizontalController[5];
    /**
     * Last angle sent for each index, starting at 0 and changed only in steps of 2, so it stays
     * even and lands exactly on the limits.
     */
    private int[] sliderValues = {0,0,0,0, 0};
    /**
     * Index 0 may only rise to 6, while SERVO1_MIN lets it go down to -90; other indexes use
     * -90..90.
     */
    private static final int SERVO1_MAX = 6;
    private static final int SERVO1_MIN = -90;
    private static final int SERVO_MAX = 90;
    private static final int SERVO_MIN = -90;
    private TextView[] servosText = new TextView[5];
    /**
     * Per slider: 0 is left, 1 is middle (no motion), 2 is right; it stays at 0 or 2 until the
     * slider reports a new state, so the arm keeps moving.
     */
    private int[] hControlOriention = new int[5];
    private ImageButton[] servosPlusButton = new ImageButton[5];
    private ImageButton[] servosMinusButton = new ImageButton[5];
    /**
     * A press becomes a long click once its counter passes 7 ticks; the timer then repeats the
     * step every tick until ACTION_UP or ACTION_CANCEL.
     */
    boolean isPlusLongClick = false ;
    boolean isMinusLongClick = false ;
    boolean plusPress = false ;
    boolean minusPress = false ;
    /**
     * Index of the button last pressed, read by MsgCallBack when it repeats a long-press step.
     */
    private int plusId = 0;
    private int minusId = 0;
    /**
     * Ticks a button has been held; they reset once the long click starts or when the button is
     * released.
     */
    private int plusLongClickCnt = 0;
    private int minusLongClickCnt = 0;
    private Vibrator mVibrator;     //创建震动管理
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_armpi_mini_control_layout);

        mHandler = new Handler(new MsgCallBack());
        titleLayout = (RelativeLayout) findViewById(R.id.titleView);
        mVideoView = (WebView)findViewById(R.id.video);


        // 根据图片大小与手机屏幕大小判断如何缩放
        double initialScale;
        // Fits a 640x480 frame into the full screen height and five sevenths of the screen width,
        // as a percent; e.g. 1080x2340 gives min(225, 261.2) = 225.
        initialScale = Math.min(GuidanceAtivity.screenHigh * 100.0 / 480.0, GuidanceAtivity.screenWidth * 100.0 * 5.0 / (640.0 * 7.0));

        mVideoView.setInitialScale((int) initialScale);
        // Any touch on the video shows the title bar and restarts its 24-second hide countdown;
        // returning true consumes the event.
        mVideoView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                titleLayout.setVisibility(View.VISIBLE);
                cntTitle = 0;
                return true;
            }
        });


        videoLayout = (LinearLayout) findViewById(R.id.video_layout);

        // The slider order here fixes the index each slider's tag must carry, since the listeners
        // parse that tag back into an index.
        servoControls[0] = (HorizontalController) findViewById(R.id.horizontal_controller1);
        servoControls[1] = (HorizontalController) findViewById(R.id.horizontal_controller2);
        servoControls[2] = (HorizontalController) findViewById(R.id.horizontal_controller3);
        servoControls[3] = (HorizontalController) findViewById(R.id.horizontal_controller4);
        servoControls[4] = (HorizontalController) findViewById(R.id.horizontal_controller5);
        servosText[0] = (TextView) findViewById(R.id.servo1Text); servosText[0].setText(getString(R.string.armpi_hand)+"0");
        servosText[1] = (TextView) findViewById(R.id.servo2Text);
        servosText[2] = (TextView) findViewById(R.id.servo3Text);
        servosText[3] = (TextView) findViewById(R.id.servo4Text);
        servosText[4] = (TextView) findViewById(R.id.servo5Text);servosText[4].setText(getString(R.string.armpi_bottom)+"0");

        // Which physical button counts as plus differs per servo (left for 1, 3, 4; right for 2,
        // 5), matching the side the slider logic treats as an increase.
        servosPlusButton[0] = (ImageButton) findViewById(R.id.left_button1);
        servosPlusButton[1] = (ImageButton) findViewById(R.id.right_button2);
        servosPlusButton[2] = (ImageButton) findViewById(R.id.left_button3);
        servosPlusButton[3] = (ImageButton) findViewById(R.id.left_button4);
        servosPlusButton[4] = (ImageButton) findViewById(R.id.right_button5);
        for (int i = 0; i < servosPlusButton.length; i++) {
            servosPlusButton[i].setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // The layout must tag each button with its index "0".."4"; a missing or
                    // non-numeric tag makes parseInt throw.
                    int i = Integer.parseInt((String) v.getTag());
                    switch (event.getAction()) {
                        // A press only arms the flags; the timer turns it into a long click after
                        // about 640 ms.
                        case MotionEvent.ACTION_DOWN:
                            isPlusLongClick = false;
                            timerCnt = 0;
                            plusId = i;
                            plusPress = true;
                            break;
                        case MotionEvent.ACTION_MOVE:
                            break;
                        // Each release steps once, even after a long click, so a hold of n repeats
                        // ends with n+1 steps; ACTION_CANCEL below clears the press without
                        // stepping.
                        case MotionEvent.ACTION_UP:
                            isPlusLongClick = false;
                            if(plusPress) {
                                servosPlus(i);
                            }
                            plusPress = false;
                            break;
                        case MotionEvent.ACTION_CANCEL:
                            isPlusLongClick = false;
                            plusPress = false;
                            break;
                    }
                    // Returning false leaves the event to the button's own handling, so its
                    // pressed state and clicks still work.
                    return false;
                }
            });

        }

        // Mirrors the plus buttons: the opposite side of each pair decreases the angle.
        servosMinusButton[0] = (ImageButton) findViewById(R.id.right_button1);
        servosMinusButton[1] = (ImageButton) findViewById(R.id.left_button2);
        servosMinusButton[2] = (ImageButton) findViewById(R.id.right_button3);
        servosMinusButton[3] = (ImageButton) findViewById(R.id.right_button4);
        servosMinusButton[4] = (ImageButton) findViewById(R.id.left_button5);
        for (int i = 0; i < servosMinusButton.length; i++) {
            servosMinusButton[i].setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    int i = Integer.parseInt((String) v.getTag());
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            isMinusLongClick = false;
                            timerCnt = 0;
                            minusPress = true;
                            minusId = i;
                            break;
                        case MotionEvent.ACTION_MOVE:
                            break;
                        case MotionEvent.ACTION_UP:
                            isMinusLongClick = false;
                            if(minusPress) {
                                servosMinus(i);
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
        // All sliders start at middle so the timer sends nothing until one is pushed.
        for (int i = 0; i < hControlOriention.length; i++) {
            hControlOriention[i] = 1;
        }
        mVibrator = (Vibrator) getSystemService(Service.VIBRATOR_SERVICE);  //获取系统震动服务
        for (int i = 0; i < servoControls.length; i++) {
            servoControls[i].setHorizontalChangeListener(new HorizontalController.HorizontalChangeListener() {
                @Override
                public void onHorizontalChange(View view, int orientation) {
                    // Only records the direction for this slider's index; motion happens on the
                    // next timer tick through controlArm.
                    int i = Integer.parseInt((String) view.getTag());
                    Message msg = new Message();
                    switch (orientation) {
                        case 1:
                            Log.d("hiwonder1", "mid");
                            hControlOriention[i] = 1;
                            break;
                        case 0:
                            Log.d("hiwonder1", "left");
                            hControlOriention[i] = 0;
                            break;
                        case 2:
                            Log.d("hiwonder1", "right");
                            hControlOriention[i] = 2;
                            break;
                        default:
                            break;
                    }
                    mHandler.sendMessage(msg);
                }
            });
        }

        Intent intent = getIntent();
        _deviceIp = intent.getStringExtra("deviceip");
        _deviceId = intent.getStringExtra("deviceid");

        // The stream URL on port 8080 is loaded straight into the WebView, which displays the
        // frames.
        final String vRUL = "http://" + _deviceIp + ":8080/?action=stream?dummy=param.mjpg";
        mVideoView.loadUrl(vRUL); // 视频的url
        postRpc("LoadFunc", 1, new int[]{1} , null, null);
        // Device ids containing "1.0" get id/value pairs after the 1000 time value; other ids get
        // an extra leading value equal to the pair count (5 here, 1 for single moves).
        if(_deviceId.contains("1.0")) {
            postRpc("SetPWMServo", 1, new int[]{1000, 1, 0, 3, 0, 4, 0, 5, 0, 6, 0}, null, null);
        }else{
            postRpc("SetPWMServo", 1, new int[]{1000, 5, 1, 0, 3, 0, 4, 0, 5, 0, 6, 0}, null, null); //舵机复位指令
        }
        stopFlag = false;
        setVideoViewTouch();
        // Started last, once the views, arrays and mHandler it reads all exist.
        SetTimerTaskShowHide();

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Order matters: stop the timer's work, tell the device to unload, blank and free the
        // WebView, then drop queued messages so no handler touches destroyed views.
        stopFlag = true;

        postRpc("UnloadFunc", 5, null, null, null);
        // Replacing the stream page with an empty one ends the MJPEG load before the WebView is
        // destroyed.
        mVideoView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
        mVideoView.clearCache(true);
        mVideoView.destroy();
        mVideoView = null;
        timerShow.cancel();
        mHandler.removeCallbacksAndMessages(null);

        super.onDestroy();
    }

    /**
     * Raises index i by 2 up to its limit (6 for index 0, 90 otherwise) and sends the new angle;
     * at the limit it only clamps and vibrates, sending nothing.
     */
    private void servosPlus(int i) {
        int maxValue = 90, servoId = i +2;
        if(i==0){
            maxValue = SERVO1_MAX;
            servoId = 1;
        }

        // Example for index 0: 4 becomes 6 and is sent; at 6 the test fails, so it stays 6 and the
        // phone vibrates.
        if(sliderValues[i]<maxValue){
            sliderValues[i] = sliderValues[i]+2;
            // Single-servo moves use 50 as the time value; the "1.0" check picks the same two
            // layouts as the reset command.
            if(_deviceId.contains("1.0")) {
                postRpc("SetPWMServo", 1, new int[]{50, servoId, sliderValues[i]}, null, null);
            }else {
                postRpc("SetPWMServo", 1, new int[]{50, 1, servoId, sliderValues[i]}, null, null);
            }
        }else{
            sliderValues[i] = maxValue;
            playVibrator();
        }
        // The label is refreshed even at the limit, so it always matches sliderValues.
        if(i==0) {
            servosText[i].setText(getString(R.string.armpi_hand) + String.valueOf(sliderValues[i]));
        }else if(i==4){
            servosText[i].setText(getString(R.string.armpi_bottom) + String.valueOf(sliderValues[i]));
        }else{
            servosText[i].setText("ID" + String.valueOf(i + 2) + ":" + String.valueOf(sliderValues[i]));
        }
    }

    /**
     * Lowers index i by 2 down to -90 for every index, sending each new angle; at -90 it clamps
     * and vibrates instead.
     */
    private void servosMinus(int i) {
        int servoId = i +2;
        if(i==0){
            servoId = 1;
        }

        if(sliderValues[i]>SERVO_MIN){
            sliderValues[i] = sliderValues[i]-2;
            if(_deviceId.contains("1.0")) {
                postRpc("SetPWMServo", 1, new int[]{50, servoId, sliderValues[i]}, null, null);
            }else {
                postRpc("SetPWMServo", 1, new int[]{50, 1, servoId, sliderValues[i]}, null, null);
            }
        }else{
            sliderValues[i] = SERVO_MIN;
            playVibrator();
        }
        if(i==0) {
            servosText[i].setText(getString(R.string.armpi_hand) + String.valueOf(sliderValues[i]));
        }else if(i==4){
            servosText[i].setText(getString(R.string.armpi_bottom) + String.valueOf(sliderValues[i]));
        }else{
            servosText[i].setText("ID" + String.valueOf(i + 2) + ":" + String.valueOf(sliderValues[i]));
        }
    }

    /**
     * Sends one RPC to port 9030 of the device IP; any of the three parameter arrays may be null,
     * and type is passed through unchanged (1 for servo and load calls, 5 for unload and heartbeat
     * here).
     */
    private void postRpc(String cmd, int type, int[] paramsInt, String[] paramsStr, float[] paramsFloat) {
        String _vUrl = "http://" + _deviceIp +":9030/";
        ZyNetHttps.getInstances()
                .newBuilder(_vUrl,cmd)
                .tag(this)
                .type(type)
                .params_array(paramsInt, paramsStr, paramsFloat)     //空为null
                .RPC();
    }

    /**
     * One 80 ms loop on the Timer thread: hide the title after about 24 s, toggle m_TaskFlag, pace
     * the heartbeat, drive the sliders and repeat long presses, posting each action to mHandler
     * rather than touching views here.
     */
    private void SetTimerTaskShowHide() {
        timerShow.schedule(new TimerTask() {
            @Override
            public void run() {
                if (stopFlag)
                    return;
                // 300 ticks of 80 ms is 24 s; the title is hidden on the 301st tick.
                if (titleLayout.getVisibility() == View.VISIBLE) {
                    cntTitle++;
                    if (cntTitle > 30*10) {
                        Message msg = new Message();
                        msg.what = MSG_HIDE_VIDEO_TITLE;
                        mHandler.sendMessage(msg);
                        cntTitle = 0;
                    }
                }
                else {cntTitle = 0;  }

                Message msg = new Message();
                msg.what = MSG_SEND_TASK;
                mHandler.sendMessage(msg);

                // Five ticks make one MSG_HALF_SECOND, so one arrives every 400 ms unless a button
                // press resets the count.
                timerCnt++;
                if (timerCnt >= 5) {
                    msg = new Message();
                    msg.what = MSG_HALF_SECOND;
                    mHandler.sendMessage(msg);
                    timerCnt = 0;
                }
                // One MSG_HORIZONTAL_SLIDER_CHANGE covers all sliders; controlArm then steps every
                // slider that is off middle.
                boolean Trigger=false;
                for(int i=0;i<hControlOriention.length;i++)
                    if (hControlOriention[i]==0 || hControlOriention[i]==2) {
                        Trigger= true;
                    }
                if (Trigger) {
                    msg = new Message();
                    msg.what = MSG_HORIZONTAL_SLIDER_CHANGE;
                    mHandler.sendMessage(msg);
                }
                // handle the plus and minus button click separately
                if (plusPress && (! isPlusLongClick)) {
                    // Eight consecutive held ticks (>7) switch the press into a long click.
                    plusLongClickCnt++ ;
                    if (plusLongClickCnt > 7) {
                        isPlusLongClick = true ;
                        plusLongClickCnt = 0 ;
                    }
                } else {
                    plusLongClickCnt = 0 ;
                }
                if (minusPress && (! isMinusLongClick)) {
                    minusLongClickCnt++ ;
                    if (minusLongClickCnt > 7) {
                        isMinusLongClick = true ;
                        minusLongClickCnt = 0 ;
                    }
                } else {
                    minusLongClickCnt = 0 ;
                }

                // Each tick during a long click posts one more step of 2, i.e. 25 degrees per
                // second.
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
        }, 0, 80);
    }


    /**
     * Created from a main-thread Looper in onCreate, so every message the timer posts runs on the
     * UI thread.
     */
    private Handler mHandler;  // 消息队列  隐藏标题
    /**
     * Executes the timer's requests on the main thread, where sliderValues, the labels and the RPC
     * calls are touched.
     */
    class MsgCallBack implements Handler.Callback {  // 消息循环
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_HIDE_VIDEO_TITLE:
                    titleLayout.setVisibility(View.GONE);
                    break;
                case MSG_HIDE_HANDSHAKE:

                    break;
                case MSG_SEND_TASK:
                    // Flips once per tick; nothing in this file reads it.
                    m_TaskFlag = !m_TaskFlag;
                    break;
                case MSG_HIDE_ATTITUDE:
                    break;
                case MSG_HALF_SECOND:
                    // Counts to 6, so with 400 ms per message a Heartbeat goes out about every 2.4
                    // s.
                    Heartbeat++;
                    if (Heartbeat > 5) {
                        postRpc("Heartbeat", 5, null, null, null);
                        Heartbeat = 0;
                    }
                    break;
                case MSG_PLAYTYPE_SUCCESS:
                    // Success makes the current mode the new fallback; failure below restores that
                    // fallback.
                    selectModeBck = selectMode;
                    break;
                case MSG_PLAYTYPE_FAIL:
                    selectMode = selectModeBck;
                    break;
                case MSG_HORIZONTAL_SLIDER_CHANGE:
                    // Runs every tick while any slider is off middle, so holding a slider moves 2
                    // degrees per 80 ms.
                    controlArm();
                    break;
                case MSG_DISTANCE_UPDATA:
                    break;
                // Uses plusId/minusId from the last press, because the message itself carries no
                // index.
                case MSG_SERVO_PLUS:
                    servosPlus(plusId);
                    break;
                case MSG_SERVO_MINUS:
                    servosMinus(minusId);
                    break;
                default:
            }
            return true;
        }
    }

    /**
     * Touches on the video layout only in the top sixth of the screen height bring the title bar
     * back.
     */
    public void setVideoViewTouch() {
        videoLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getY() < (GuidanceAtivity.screenHigh / 6))
                {
                    titleLayout.setVisibility(View.VISIBLE);
                    cntTitle = 0;
                }
                return true;
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Closes the screen; the UnloadFunc RPC is still sent from onDestroy.
        finish();
    }

    @Override
    public void onClick(View view) {
        // The title-bar back button unloads here and again in onDestroy, so the device gets
        // UnloadFunc twice on that path.
        switch (view.getId()) {

            case R.id.contact_button:
                ContactDialog.createDialog(getFragmentManager());
                break;
            case R.id.left_button:
                postRpc("UnloadFunc", 5, null,null, null);
                finish();
                break;
            // Sends the same all-zero command as onCreate, then sets every stored angle and label
            // to 0 so later steps start from the reset position.
            case R.id.reset_btn:
                if(_deviceId.contains("1.0")){
                    postRpc("SetPWMServo",1,new int[]{1000, 1, 0, 3, 0, 4, 0, 5, 0, 6,0 }, null, null);
                }else{
                    postRpc("SetPWMServo",1,new int[]{1000, 5, 1, 0, 3, 0, 4, 0, 5, 0, 6,0 }, null, null);
                }
                for(int i=0;i<5;i++){  // servo
                    sliderValues[i] = 0;
                    if(i==0){
                        servosText[i].setText(getString(R.string.armpi_hand)+"0");
                    }else if(i==4){
                        servosText[i].setText(getString(R.string.armpi_bottom)+"0");
                    }else{
                        servosText[i].setText("ID"+String.valueOf(i+2)+":0");
                    }
                }
                break;
            case R.id.hide_view:
                titleLayout.setVisibility(View.GONE);
                break;

            case R.id.video_take_photo:
                // The toast shows the save path only when DisplayUtils.getBitmap reports success;
                // on failure nothing is shown.
                if (DisplayUtils.getBitmap(mVideoView)) {
                    Toast.makeText(getBaseContext(), getString(R.string.video_take_photo_text)+ MainActivity.photofile_path, Toast.LENGTH_LONG).show();  //显示保存的路径
                }

                break;

            default:
                break;
        }
    }

    /**
     * Steps each slider held off middle by 2 toward its direction, clamping and vibrating at the
     * limits; the index decides whether left means up or down, e.g. left raises indexes 0, 2, 3
     * and lowers 1 and 4.
     */
    private void controlArm() {
        for (int i = 0; i < hControlOriention.length; i++) {
            switch (hControlOriention[i]) {
                // Index 0 rises only to SERVO1_MAX (6) and is sent as servo 1; the other indexes
                // go to servo i+2.
                case 0:// turn left
                    switch (i) {
                        case 0:
                            if(sliderValues[i]<SERVO1_MAX){
                                sliderValues[i] = sliderValues[i]+2;
                                if(_deviceId.contains("1.0")){
                                    postRpc("SetPWMServo", 1, new int[]{50, 1, sliderValues[i]}, null, null);
                                }else {
                                    postRpc("SetPWMServo", 1, new int[]{50, 1, 1, sliderValues[i]}, null, null);
                                }
                            }else{
                                sliderValues[i] = SERVO1_MAX;
                                playVibrator();
                            }

                            servosText[i].setText(getString(R.string.armpi_hand) + String.valueOf(sliderValues[i]));

                            break;
                        // Indexes 1 and 4 decrease on left and increase on right, the reverse of
                        // indexes 2 and 3.
                        case 1:    // 往左
                        case 4:
                            if(sliderValues[i]>SERVO_MIN){
                                sliderValues[i] = sliderValues[i]-2;
                                if(_deviceId.contains("1.0")){
                                    postRpc("SetPWMServo", 1, new int[]{50, i+2, sliderValues[i]}, null, null);
                                }else {
                                    postRpc("SetPWMServo", 1, new int[]{50, 1, i+2, sliderValues[i]}, null, null);
                                }

                            }else{
                                sliderValues[i] = SERVO_MIN;
                                playVibrator();
                            }
                            if(i==4){
                                servosText[i].setText(getString(R.string.armpi_bottom) + String.valueOf(sliderValues[i]));
                            }else {
                                servosText[i].setText("ID" + String.valueOf(i+2) + ":" + String.valueOf(sliderValues[i]));
                            }
                            break;
                        case 2:    //往右
                        case 3:

                            if (sliderValues[i] < SERVO_MAX) {
                                sliderValues[i] = sliderValues[i] + 2;
                                if(_deviceId.contains("1.0")){
                                    postRpc("SetPWMServo", 1, new int[]{50, i+2, sliderValues[i]}, null, null);
                                }else {
                                    postRpc("SetPWMServo", 1, new int[]{50, 1, i+2, sliderValues[i]}, null, null);
                                }
                            } else {
                                sliderValues[i] = SERVO_MAX;
                                playVibrator();
                            }

                            servosText[i].setText("ID" + String.valueOf(i+2) + ":" + String.valueOf(sliderValues[i]));

                            break;
                    }
                    break;
                case 1:// 不转动
                    break;
                // Right reverses every case above: index 0 falls toward SERVO1_MIN (-90), indexes
                // 1 and 4 rise to 90, indexes 2 and 3 fall to -90.
                case 2:
                    switch (i) {
                        case 0:// turn right
                            if (sliderValues[i] > SERVO1_MIN) {
                                sliderValues[i] = sliderValues[i] - 2;
                                if(_deviceId.contains("1.0")){
                                    postRpc("SetPWMServo", 1, new int[]{50, 1, sliderValues[i]}, null, null);
                                }else {
                                    postRpc("SetPWMServo", 1, new int[]{50, 1, 1, sliderValues[i]}, null, null);
                                }
                            } else {
                                sliderValues[i] = SERVO1_MIN;
                                playVibrator();
                            }

                            servosText[i].setText(getString(R.string.armpi_hand) + String.valueOf(sliderValues[i]));

                            break;

                        case 1:    //右转
                        case 4:
                            if (sliderValues[i] <SERVO_MAX){
                                sliderValues[i] = sliderValues[i] + 2;
                                if(_deviceId.contains("1.0")){
                                    postRpc("SetPWMServo", 1, new int[]{50, i+2, sliderValues[i]}, null, null);
                                } else{
                                    postRpc("SetPWMServo", 1, new int[]{50, 1, i+2, sliderValues[i]}, null, null);
                                }
                            }else {
                                sliderValues[i] = SERVO_MAX;
                                playVibrator();
                            }
                            if(i==4){
                                servosText[i].setText(getString(R.string.armpi_bottom) + String.valueOf(sliderValues[i]));
                            }else {
                                servosText[i].setText("ID" + String.valueOf(i+2) + ":" + String.valueOf(sliderValues[i]));
                            }

                            break;
                        case 2:    //左转
                        case 3:
                            if (sliderValues[i] > SERVO_MIN) {
                                sliderValues[i] = sliderValues[i] - 2;
                                if(_deviceId.contains("1.0")){
                                    postRpc("SetPWMServo", 1, new int[]{50, i+2, sliderValues[i]}, null, null);
                                }else {
                                    postRpc("SetPWMServo", 1, new int[]{50, 1, i+2, sliderValues[i]}, null, null);
                                }
                            } else {
                                sliderValues[i] = SERVO_MIN;
                                playVibrator();
                            }

                            servosText[i].setText("ID" + String.valueOf(i+2) + ":" + String.valueOf(sliderValues[i]));
                            break;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * A 30 ms pulse marks that a servo hit its limit; mVibrator may be null on devices without the
     * vibrator service.
     */
    private void playVibrator(){
        if(mVibrator!=null){
            mVibrator.vibrate(30);     //震动毫秒
        }
    }

}
