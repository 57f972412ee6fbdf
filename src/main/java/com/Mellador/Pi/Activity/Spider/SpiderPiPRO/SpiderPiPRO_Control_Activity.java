/*
 * Remote-control screen for a networked robot: it streams the robot's camera into two WebViews and
 * turns joystick, button, slider and dialog input into JSON-RPC calls sent to port 9030 of the
 * device IP passed in the launching Intent. A java.util.Timer ticks every 50 ms on its own thread
 * and posts messages to a Handler, whose MsgCallBack runs on the UI thread and does the actual
 * work. That work is resending the held joystick direction, sending a heartbeat, hiding the title
 * bar, and repeating arm-servo steps while a button is held or a horizontal controller is pushed.
 * Servo positions live in sliderValues, and every change path updates that array before sending
 * the new pulse and showing it in textViews. onResume starts the stream and resets the robot,
 * onPause freezes the timer work, and onDestroy cancels the timer and tears down the WebViews.
 */
package com.Mellador.Pi.Activity.Spider.SpiderPiPRO;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.WindowManager;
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

import androidx.appcompat.app.AppCompatActivity;

import com.Mellador.Pi.GuidanceAtivity;
import com.Mellador.Pi.MainActivity;
import com.Mellador.Pi.R;
import com.Mellador.Pi.component.HandShake;
import com.Mellador.Pi.component.VerticalSeekBar;
import com.Mellador.Pi.utils.DensityUtil;
import com.Mellador.Pi.utils.DisplayUtils;
import com.Mellador.Pi.utils.RemoteControlView;
import com.Mellador.Pi.view.CustomActionDialog;
import com.Mellador.Pi.view.HorizontalController;
import com.Mellador.Pi.view.ServoAttitudePi;
import com.deng.netlibrary.netLib.ZyNetHttps;
import com.deng.netlibrary.netLib.response.StrResponseHandler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SpiderPiPRO_Control_Activity extends AppCompatActivity implements HandShake.DirectionListener, View.OnClickListener, ServoAttitudePi.ServoChangeListener, VerticalSeekBar.SlideChangeListener {
    private LinearLayout videoLayout;
    private RelativeLayout fullScreenLayout, titleLayout;
    private LinearLayout controlArmLayout;

    private WebView mFullScreenVideoView;
    private WebView mVideoView;
    private SharedPreferences sp;
    private VerticalSeekBar verticalSeekBar;
    private TextView tv_size;
    private String url;
    private String urll;
    /**
     * Host part of every stream, snapshot and RPC URL; it is replaced in onCreate by the
     * "deviceip" Intent extra, so all network calls depend on that extra being present.
     */
    private String _deviceIp = "";
    private int toast = 0;
    private Handler mHandler;
    private Button ibtn_left1, ibtn_right1;
    private Vibrator mVibrator;
    /**
     * Counts 50 ms timer ticks toward the half-second heartbeat message; it is reset when a servo
     * plus/minus button goes down.
     */
    private int timerCnt = 0;
    /**
     * Direction angle of the last joystick move (0, 90, 180 or 270), reused when sending the stop
     * command so it carries the same angle as the move it ends.
     */
    private int curTurnAngle = 0;
    /**
     * Timer ticks the title bar has stayed visible; any touch on the video resets it to 0, and it
     * hides the bar after more than 500 ticks.
     */
    private int cntTitle = 0;
    private boolean startCntFlag = false;
    private int timerCntButton = 0;
    /**
     * Counts half-second messages; a heartbeat RPC is sent once it exceeds 6, so roughly every 3.5
     * s.
     */
    private int Heartbeat = 0;
    /**
     * Single timer that drives all periodic work; it is cancelled in onDestroy and not restarted.
     */
    Timer timerShow = new Timer();
    /**
     * Set in onPause and cleared in onResume; while true the timer task returns at once, so no
     * moves, heartbeats or servo repeats are posted while the screen is in the background.
     */
    private boolean stopFlag = false;
    private int indexCustom = 0;
    private boolean msgNeedSend = true;
    /**
     * Starts at -1 and is set to the HandShake view id on the first direction event; onDirection
     * drops events whenever this holds some other positive id.
     */
    private int touchViewId = -1;
    private ImageView imageView;
    /**
     * Body height sent with every "Stand" call; it equals the vertical seek bar progress plus 55,
     * so the initial progress of 45 matches this value of 100.
     */
    private int high = 100;
    /**
     * Progress recorded when a height drag starts, used to skip sends that would repeat the
     * starting height.
     */
    private int sata_high = 0;
    /**
     * Progress last sent during a drag, used to skip duplicate sends while the thumb has not
     * moved.
     */
    private int current = 0;
    private SeekBar seekbar;
    private TextView tv_size1;
    /**
     * Current joystick state: 0 to 3 are held directions, -1 and -2 are released states; starts at
     * -2 so the timer sends no move until the joystick is used.
     */
    private int HandShakeMsgType;
    /**
     * State seen on the previous MSG_SEND_TASK tick; a difference means the direction changed and
     * the old move must be stopped first.
     */
    private int prevHandShakeMsgType = -1;
    /**
     * Handler message codes; codes not handled by MsgCallBack (for example 2, 4, 6 to 9) are
     * simply ignored there.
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
    private boolean attitude = false;
    /**
     * Timestamps for throttling height updates: time of the last send and of the current drag
     * event, and their difference.
     */
    long timeDown_hight, timeMove_hight, durationMs_hight;
    boolean hight_int = false;
    private boolean isAttention = true;
    public static int screenWidth, screenHight;
    /**
     * Walking speed sent as the fourth Move parameter; loaded from and saved to the "spider"
     * preferences, and shown as seek bar progress plus 50.
     */
    private int SpiderPi_control_speed = 200;
    /**
     * Leading value of the single-servo command sent when lowering a pulse; the raising paths send
     * 20 instead.
     */
    static final int servoStep = 50;
    /**
     * Five horizontal controllers, one per arm servo; each view's tag string holds its index 0 to
     * 4.
     */
    private HorizontalController[] hControllers = new HorizontalController[5];
    private TextView[] textViews = new TextView[5];
    /**
     * Per-servo controller position: 0 left, 1 centre, 2 right; 0 makes controlArm raise the pulse
     * and 2 lowers it on every timer tick.
     */
    private int[] hControlOriention = new int[5];
    /**
     * Current pulse of each arm servo; index i addresses bus servo 25 - i, so index 0 is servo 25
     * and index 4 is servo 21. resetAllServo restores these same five values.
     */
    private int[] sliderValues = {500, 250, 100, 760, 500};
    /**
     * Pulse limits: index 0 stays within 200 to 700, index 1 tops out at 850 in controlArm, and
     * the rest use 0 to 1000.
     */
    private static final int SERVO1_MIN = 200;
    private static final int SERVO2_MAX = 850;
    private static final int SERVO1_MAX = 700;
    private static final int SERVO_MIN = 0;
    private static final int SERVO_MAX = 1000;
    /**
     * Plus and minus buttons per servo, also tagged with their index 0 to 4.
     */
    private ImageButton[] servosPlusButton = new ImageButton[5];
    private ImageButton[] servosMinusButton = new ImageButton[5];
    /**
     * Long-press state: *Press is true while a button is held, *LongClick turns true after 8 held
     * ticks (about 400 ms), and the *Id fields remember which servo is held.
     */
    boolean isPlusLongClick = false, isMinusLongClick = false;
    boolean plusPress = false, minusPress = false;
    private int plusId = 0, minusId = 0, plusLongClickCnt = 0, minusLongClickCnt = 0;
    /**
     * Pulse change per step; a single tap changes a servo by 5, and a held button or pushed
     * controller changes it by 5 every 50 ms tick.
     */
    private int step = 5;// 舵机步进

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Title-less, fullscreen window flags must be requested before setContentView, which is
        // why they come first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_spiderpipro_control);

        Log.e("VideoActivity", "onCreate");
        // The Handler is bound to the UI thread's looper, so messages posted from the timer thread
        // run their view and RPC work here.
        mHandler = new Handler(new MsgCallBack());
        DisplayMetrics dm = new DisplayMetrics();// 获取屏幕宽高
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        screenWidth = dm.widthPixels;
        screenHight = dm.heightPixels;
        Log.e("niubility", "屏幕高：" + screenHight);
        mVibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);

        titleLayout = findViewById(R.id.titleView);
        mVideoView = (WebView) findViewById(R.id.video);
        // Initial WebView zoom in percent, taken as the smaller of a height-based and a
        // width-based fit so the stream fits both ways. Example: screenHigh 1080 with 60 dp = 180
        // px gives 900 * 0.8 * 100 / 480 = 150, and screenWidth 2340 gives 2330 * 300 / 3904 ≈
        // 179, so the scale is 150.
        double zoom1 = Math.min((GuidanceAtivity.screenHigh - DensityUtil.dip2px(getBaseContext(), 60)) * 0.8 * 100 / 480, (GuidanceAtivity.screenWidth - 10) * 3 * 100.0 / 3904);
        int zoom = (int) zoom1;
        mVideoView.setInitialScale(zoom);
        // Together with LOAD_NO_CACHE below this keeps the view showing live frames rather than a
        // cached copy of the stream page.
        mVideoView.clearCache(true);
//开启硬件加速
        mVideoView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        WebSettings mWebSettings1 = mVideoView.getSettings();
        //缓存
        mWebSettings1.setCacheMode(WebSettings.LOAD_NO_CACHE);
        mWebSettings1.setRenderPriority(WebSettings.RenderPriority.HIGH);
        mWebSettings1.setJavaScriptEnabled(false);
        mWebSettings1.setDomStorageEnabled(false);
        videoLayout = findViewById(R.id.video_layout);
        RemoteControlView remoteControlView = findViewById(R.id.rcv_remote);
        fullScreenLayout = findViewById(R.id.fullscreen_layout);
        mFullScreenVideoView = (WebView) findViewById(R.id.fullscreen_video);
        // The fullscreen view instead takes the larger of the two fits so the image fills the
        // screen. Example: 1080 * 100 / 480 = 225 and 2340 * 100 / 640 ≈ 365.6, so the scale is
        // 365.
        double zoom2 = Math.max(MainActivity.screenHigh * 100.0 / 480, MainActivity.screenWidth * 100.0 / 640);
        int zoom0 = (int) zoom2;
        mFullScreenVideoView.setInitialScale(zoom0);
        mFullScreenVideoView.clearCache(true);
        WebSettings mWebSettings2 = mFullScreenVideoView.getSettings();
        mWebSettings2.setUseWideViewPort(true);
        mWebSettings2.setLoadWithOverviewMode(true);
        // Consuming only ACTION_MOVE stops drags from panning the zoomed fullscreen stream, while
        // taps and other events still reach the WebView.
        mFullScreenVideoView.setOnTouchListener(new OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    return true;
                }
                return false;
            }
        });
        HandShake pi_set = (HandShake) findViewById(R.id.hand_shake);
        // Start in the released state so the first timer ticks send nothing.
        HandShakeMsgType = -2;
        pi_set.setDirectionListener(this);
        imageView = (ImageView) findViewById(R.id.iv_remote);
        controlArmLayout = findViewById(R.id.control_arm_layout);
        textViews[0] = findViewById(R.id.slider1_value);
        textViews[1] = findViewById(R.id.slider2_value);
        textViews[2] = findViewById(R.id.slider3_value);
        textViews[3] = findViewById(R.id.slider4_value);
        textViews[4] = findViewById(R.id.slider5_value);
        // Show the starting pulses before the robot is reset in onResume.
        for (int i = 0; i < textViews.length; i++) {
            textViews[i].setText(String.valueOf(sliderValues[i]));
        }
        hControllers[0] = findViewById(R.id.horizontal_controller1);
        hControllers[1] = findViewById(R.id.horizontal_controller2);
        hControllers[2] = findViewById(R.id.horizontal_controller3);
        hControllers[3] = findViewById(R.id.horizontal_controller4);
        hControllers[4] = findViewById(R.id.horizontal_controller5);
        // All controllers start centred, so the timer does not call controlArm until one is
        // pushed.
        for (int i = 0; i < hControlOriention.length; i++) {
            hControlOriention[i] = 1;
        }
        // The listener only records the controller's position; the timer picks it up on its next
        // tick and posts MSG_HORIZONTAL_SLIDER_CHANGE while any entry is 0 or 2.
        for (int i = 0; i < hControllers.length; i++) {
            hControllers[i].setHorizontalChangeListener(new HorizontalController.HorizontalChangeListener() {
                @Override
                public void onHorizontalChange(View view, int status) {
                    // The index comes from the view's tag, not from the loop variable, so each tag
                    // must be a number from 0 to 4.
                    int i = Integer.parseInt ((String) view.getTag ());
                    Message msg = new Message ();
                    // 0: 左, 1: 中, 2: 右
                    switch (status) {
                        case 0:
                            Log.d ("hiwonder1", "left");
                            hControlOriention[i] = 0;
                            break;
                        case 1:
                            Log.d ("hiwonder1", "mid");
                            hControlOriention[i] = 1;
                            break;
                        case 2:
                            Log.d ("hiwonder1", "right");
                            hControlOriention[i] = 2;
                            break;
                    }
                    // The message carries no what code, so MsgCallBack's switch matches none of
                    // its cases.
                    mHandler.sendMessage (msg);

                }
            });
        }
        servosPlusButton[0] = findViewById(R.id.right_1);
        servosPlusButton[1] = findViewById(R.id.right_2);
        servosPlusButton[2] = findViewById(R.id.right_3);
        servosPlusButton[3] = findViewById(R.id.right_4);
        servosPlusButton[4] = findViewById(R.id.right_5);
        // Press handling for the plus buttons: ACTION_DOWN only marks the button held, ACTION_UP
        // sends one step if it is still held, and the timer turns a long hold into repeated steps
        // via MSG_SERVO_PLUS.
        for (int i = 0; i < servosPlusButton.length; i++) {
            servosPlusButton[i].setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    int index = Integer.parseInt((String) v.getTag());
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            isPlusLongClick = false;
                            timerCnt = 0;
                            plusId = index;
                            plusPress = true;
                            break;
                        case MotionEvent.ACTION_UP:
                            isPlusLongClick = false;
                            // plusPress is false after a cancel, so a cancelled touch sends no
                            // step on release.
                            if (plusPress) {
                                servosPlus(index);
                            }
                            plusPress = false;
                            break;
                        case MotionEvent.ACTION_CANCEL:
                            isPlusLongClick = false;
                            plusPress = false;
                            break;
                    }
                    // Returning false leaves the event unconsumed, so the button's normal press
                    // handling still runs.
                    return false;
                }
            });
        }

        servosMinusButton[0] = findViewById(R.id.left_1);
        servosMinusButton[1] = findViewById(R.id.left_2);
        servosMinusButton[2] = findViewById(R.id.left_3);
        servosMinusButton[3] = findViewById(R.id.left_4);
        servosMinusButton[4] = findViewById(R.id.left_5);
        // Mirror of the plus handling, using minusPress and minusId and repeating via
        // MSG_SERVO_MINUS.
        for (int i = 0; i < servosMinusButton.length; i++) {
            servosMinusButton[i].setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    int index = Integer.parseInt((String) v.getTag());
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:

                            isMinusLongClick = false;
                            timerCnt = 0;
                            minusPress = true;
                            minusId = index;
                            break;
                        case MotionEvent.ACTION_UP:
                            isMinusLongClick = false;
                            if (minusPress) {
                                servosMinus(index);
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

        Intent i = getIntent();
        _deviceIp = i.getStringExtra("deviceip");
        ibtn_left1 = (Button) findViewById(R.id.ibtn_left1);
        // Turn-in-place button: press sends a Move with -20 as the third value and 0 as the last,
        // and release or cancel sends the same values ending in 1, so the turn lasts as long as
        // the finger stays down.
        ibtn_left1.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        int[] method0 = {2, 0, -20, SpiderPi_control_speed, 0};
                        postRpc("Move", 1, method0, null, null);
                        Log.d("niubility", "短按");
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        int[] method1 = {2, 0, -20, SpiderPi_control_speed, 1};
                        postRpc("Move", 1, method1, null, null);
                        Log.d("niubility", "停止");
                        break;
                }
                return false;
            }
        });
        ibtn_right1 = (Button) findViewById(R.id.ibtn_right1);
        // Same as the left button but with +20 as the third value.
        ibtn_right1.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        int[] method0 = {2, 0, 20, SpiderPi_control_speed, 0};
                        postRpc("Move", 1, method0, null, null);
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        int[] method1 = {2, 0, 20, SpiderPi_control_speed, 1};
                        postRpc("Move", 1, method1, null, null);
                        break;
                }
                return false;
            }
        });

        verticalSeekBar = (VerticalSeekBar) findViewById(R.id.verticalSeekBar);
        verticalSeekBar.setSelectColor(Color.parseColor("#FFF99000"));
        verticalSeekBar.setThumbSize(25, 25);
        verticalSeekBar.setmInnerProgressWidth(10);
        verticalSeekBar.setOnSlideChangeListener(this);
        // Height range: progress 0 to 125 maps to heights 55 to 180 through the +55 offset used in
        // the slide callbacks.
        verticalSeekBar.setMaxProgress(125);
        verticalSeekBar.setProgress(45);
        tv_size = (TextView) findViewById(R.id.tv_size);

        sp = getSharedPreferences("spider", MODE_PRIVATE);
        SpiderPi_control_speed = sp.getInt("spider_speed", 200);
        seekbar = (SeekBar) findViewById(R.id.seekbar);
        tv_size1 = (TextView) findViewById(R.id.tv_size1);
        tv_size1.setText(String.valueOf(SpiderPi_control_speed));
        // The seek bar stores speed minus 50, so the saved default of 200 puts the thumb at 150.
        seekbar.setProgress(SpiderPi_control_speed - 50);
        seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only the label follows the drag; the speed itself changes when the finger lifts.
                tv_size1.setText(String.valueOf(seekBar.getProgress() + 50));

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                tv_size1.setText(String.valueOf(seekBar.getProgress() + 50));
                // New speed applies to the next Move sent; it is saved to preferences only in
                // onPause.
                SpiderPi_control_speed = seekBar.getProgress() + 50;
                Log.d("hiwonder3", "speed:" + SpiderPi_control_speed);

            }
        });

        // Touch handling for the video is set up and the 50 ms timer starts last, after every view
        // and field the timer task reads has been assigned.
        setVideoViewTouch();
        SetTimerTaskShowHide();
    }

    /**
     * Any touch on the small video or its layout shows the title bar and restarts its hide
     * countdown; returning true consumes the touch, so the WebView does not scroll.
     */
    public void setVideoViewTouch() {// 监听控件上的触摸事件
        videoLayout.setOnTouchListener(new OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                Log.d("niubility", "点点点");
                titleLayout.setVisibility(View.VISIBLE);
                cntTitle = 0;
                return true;
            }
        });
        mVideoView.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                titleLayout.setVisibility(View.VISIBLE);
                cntTitle = 0;
                return true;
            }
        });

    }

    @Override
    public void onStart(VerticalSeekBar verticalSeekBar, int progress) {
        // Remembers when the drag began and its starting progress so onProgress can throttle and
        // skip unchanged values.
        timeDown_hight = System.currentTimeMillis();
        sata_high = progress;
    }

    @Override
    public void onProgress(VerticalSeekBar verticalSeekBar, int progress) {
        timeMove_hight = System.currentTimeMillis();
        durationMs_hight = timeMove_hight - timeDown_hight;
        // Sends a new height at most once per 45 ms and only when the value differs from both the
        // drag's start and the last sent value. Example: progress 60 after 50 ms sends Stand with
        // height 115, then the clock restarts from that send.
        if (durationMs_hight > 45 && progress != sata_high && progress != current) {
            tv_size.setText(String.valueOf(progress + 55));
            high = progress + 55;
            postRpc("Stand", 1, new int[]{high, 2, 40}, null, null);
            current = progress;
            timeDown_hight = System.currentTimeMillis();
            durationMs_hight = 0;
        } else {
            return;
        }
    }

    @Override
    public void onStop(VerticalSeekBar verticalSeekBar, int progress) {
        // Lifting the finger always sends the final height, even if the last move was throttled
        // away.
        tv_size.setText(String.valueOf(progress + 55));
       high = progress + 55;
                postRpc("Stand", 1, new int[]{high, 2, 40}, null, null);
    }

    private void playVibrator() {
        {
            // Guard against devices that return no vibrator service.
            if (mVibrator != null) {
                mVibrator.vibrate(30);
            }
        }
    }

    @Override
    public void onAttitudeChange(int state) {
    }


    /**
     * Runs on the UI thread; every periodic action originates in the timer task and arrives here
     * as a message, so RPCs and view changes happen in message order.
     */
    class MsgCallBack implements Handler.Callback {

        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_HIDE_VIDEO_TITLE:
                    titleLayout.setVisibility(View.GONE);
                    break;
                case MSG_HALF_SECOND:// 发送心跳消息
                    Heartbeat++;
                    // Half-second messages arrive every 10 ticks (500 ms), and the seventh one
                    // triggers the heartbeat, giving one heartbeat about every 3.5 s.
                    if (Heartbeat > 6) {//发送心跳
                        int[] params = {};
                        postRpc ("Heartbeat", 1, params, null, null);
                        Heartbeat = 0;
                    }
                    break;
                // Runs every 50 ms. While a direction is held, a change of direction first sends a
                // stop (last value 1) with the previous angle, then the move for the new angle is
                // resent on every tick. Released states only record the state because
                // sendOrientionCmd already sent the stop.
                case MSG_SEND_TASK:
                    if (HandShakeMsgType != -2 && HandShakeMsgType != -1) {
                        if (prevHandShakeMsgType != HandShakeMsgType) {
                            int[] method = {2, curTurnAngle, 0, SpiderPi_control_speed, 1};
                            postRpc ("Move", 1, method, null, null);
                            Log.i ("move angle", "change oriention");
                            prevHandShakeMsgType = HandShakeMsgType;
                        }
                        switch (HandShakeMsgType) {
                            // Joystick codes map to angles as 0 to 0, 1 to 270, 2 to 180 and 3 to
                            // 90.
                            case 0:
                                curTurnAngle = 0;
                                int[] method0 = {2, curTurnAngle, 0, SpiderPi_control_speed, 0};
                                postRpc ("Move", 1, method0, null, null);
                                Log.i ("move angle:", String.valueOf (curTurnAngle));
                                break;
                            case 1:
                                curTurnAngle = 270;
                                int[] method1 = {2, curTurnAngle, 0, SpiderPi_control_speed, 0};
                                postRpc ("Move", 1, method1, null, null);
                                Log.i ("move angle:", String.valueOf (curTurnAngle));
                                break;
                            case 2:
                                curTurnAngle = 180;
                                int[] method2 = {2, curTurnAngle, 0, SpiderPi_control_speed, 0};
                                postRpc ("Move", 1, method2, null, null);
                                Log.i ("move angle:", String.valueOf (curTurnAngle));
                                break;
                            case 3:
                                curTurnAngle = 90;
                                int[] method3 = {2, curTurnAngle, 0, SpiderPi_control_speed, 0};
                                postRpc ("Move", 1, method3, null, null);
                                Log.i ("move angle:", String.valueOf (curTurnAngle));
                                break;
                        }
                    } else {
                        prevHandShakeMsgType = HandShakeMsgType;
                    }
                    break;
                case MSG_HORIZONTAL_SLIDER_CHANGE:
                    controlArm();
                    break;
                case MSG_SERVO_PLUS:
                    // Repeat only while the button is still held; if it was released before this
                    // message arrived, the long-press flag is cleared instead so the timer stops
                    // posting.
                    if (plusPress) {
                        servosPlus(plusId);
                    } else {
                        isPlusLongClick = false;
                    }
                    break;
                case MSG_SERVO_MINUS:
                    if (minusPress) {
                        servosMinus(minusId);
                    } else {
                        isMinusLongClick = false;
                    }
                    break;
            }
            return true;
        }
    }

    /**
     * 舵机加
     *
     * @param index 舵机下标
     */
    private void servosPlus(int index) {
        // Lowers the pulse of servo index by one step, with a floor of 200 for index 0 and 0 for
        // the rest.
        int min;
        if (index == 0) {
            min = SERVO1_MIN;
        } else {
            min = SERVO_MIN;
        }
        // The compound assignment inside the array updates sliderValues before the command is
        // built, so the array and the robot stay in step. Example: 500 becomes 495 and servo 25 -
        // index is sent 495.
        if (sliderValues[index] > min) {
            int[] params = {servoStep, 1, 25 - index, sliderValues[index] -= step};
            postRpc ("SetBusServoPulse", 1, params, null, null);
        } else {
            // At or below the floor the value is clamped and the phone vibrates instead of sending
            // a command.
            sliderValues[index] = min;
            playVibrator();
        }
        textViews[index].setText(String.valueOf(sliderValues[index]));
    }

    /**
     * 舵机减
     *
     * @param index 舵机下标
     */
    private void servosMinus(int index) {
        // Raises the pulse of servo index by one step, with a ceiling of 700 for index 0 and 1000
        // for the rest; sliderValues is updated inside the parameter array as in servosPlus.
        int max;
        if (index == 0) {
            max = SERVO1_MAX;
        } else {
            max = SERVO_MAX;
        }
        if (sliderValues[index] < max) {
            int[] params = {20, 1, 25 - index, sliderValues[index] += step};
            postRpc ("SetBusServoPulse", 1, params, null, null);
        } else {
            sliderValues[index] = max;
            playVibrator();
        }
        textViews[index].setText(String.valueOf(sliderValues[index]));
    }

    /**
     * 方向控制指令
     *
     * @param direction 方向
     */
    private void sendOrientionCmd(int direction) {
        // Directions 0 to 3 only set HandShakeMsgType and let the timer send the moves; -1 and -2
        // send a stop at once using the last angle, so releasing the joystick does not wait for a
        // tick.
        Message msg = new Message();
        switch (direction) {
            case 0:// 方向前进
                Log.e("niubility", "方向前进");
                HandShakeMsgType = 0;
                break;
            case 2:// 方向向后
                Log.e("niubility", "方向向后");
                HandShakeMsgType = 2;
                break;
            case 3:// 方向左转
                Log.e("niubility", "方向左转");
                HandShakeMsgType = 3;
                break;
            case 1:// 方向右转
                Log.e("niubility", "方向右转");
                HandShakeMsgType = 1;
                break;
            case -1:
                int[] method1 = {2, curTurnAngle, 0, SpiderPi_control_speed, 1};
                postRpc ("Move", 1, method1, null, null);
                HandShakeMsgType = -1;
                break;
            case -2:
                int[] method2 = {2, curTurnAngle, 0, SpiderPi_control_speed, 1};
                postRpc ("Move", 1, method2, null, null);
                HandShakeMsgType = -2;
                break;
            default:
                break;
        }
    }

    @Override
    public synchronized void onDirection(int direction) {
        // The first direction event claims the touch for the joystick; any other positive id in
        // touchViewId blocks joystick input.
        if (touchViewId != R.id.hand_shake) {
            if (touchViewId > 0) {
                return;
            } else {
                touchViewId = R.id.hand_shake;
            }
        }
        sendOrientionCmd(direction);
    }

    @Override
    protected void onResume() {
        Log.e("VideoActivity", "onResume");
        // The stream URL is rebuilt on every resume from the device IP and loaded into both views,
        // so returning to the screen restarts the video.
        url = "http://";
        url += _deviceIp;
        url += ":8080/?action=stream";
        Uri vRneuri = Uri.parse(url);
        mVideoView.loadUrl(url);
        mVideoView.setBackgroundColor(Color.TRANSPARENT);
        mFullScreenVideoView.loadUrl(url);
        mFullScreenVideoView.setBackgroundColor(Color.TRANSPARENT);
        super.onResume();
        // Clearing the flag lets the timer task run its work again after a pause.
        stopFlag = false;
        int[] method = {1};
        // Resume sequence: load the robot function, stand at the current height, then move all arm
        // servos to their default pulses.
        postRpc("LoadFunc", 1, method, null, null);
        int[] method0 = {high, 2, 400};
        postRpc("Stand", 1, method0, null, null);
        resetAllServo();
    }

    @Override
    protected void onPause() {
        // The timer keeps firing while paused, but with this flag set each tick returns early.
        stopFlag = true;
        sp.edit().putInt("spider_speed", SpiderPi_control_speed).commit();
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();

    }

    @Override
    protected void onDestroy() {
        // Cancel the timer first so no more messages are posted, then blank and destroy both
        // WebViews, then drop any messages still queued for the Handler.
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
        super.onDestroy();

    }

    /**
     * 重置所有舵机方法
     */
    private void resetAllServo() {
        // One command for all five servos: a leading value of 1500, a count of 5, then id/pulse
        // pairs from servo 25 down to 21 that match the values written into sliderValues below.
        int[] params = {1500, 5, 25, 500, 24, 250, 23, 100, 22, 760, 21, 500};
        sliderValues[0] = 500;
        sliderValues[1] = 250;
        sliderValues[2] = 100;
        sliderValues[3] = 760;
        sliderValues[4] = 500;
        for (int i = 0; i < textViews.length; i++) {
            textViews[i].setText(String.valueOf(sliderValues[i]));
        }
        postRpc("SetBusServoPulse", 1, params, null, null);
    }

    /**
     * Fetches one snapshot from port 8080 on a background thread, because network and file work
     * are not allowed on the UI thread, and saves it as a JPEG in MainActivity.photofile_path.
     */
    private void getBitmap() {
        new Thread() {

            public void run() {
                try {
                    String url0 = "http://";
                    url0 += _deviceIp;
                    url0 += ":8080/?action=snapshot";
                    URL imgUrl = new URL(url0);

                    InputStream inputstream = imgUrl.openStream();
                    Log.d("niubility", "inputstream  : = " + (inputstream == null));
                    if (inputstream != null) {
                        Bitmap bmp = BitmapFactory.decodeStream(inputstream);
                        inputstream.close();
                        if (bmp == null) return;
                        SimpleDateFormat formatter = new SimpleDateFormat("HH-mm-ss");
                        Date curDate = new Date(System.currentTimeMillis());// 获取当前时间
                        String str = formatter.format(curDate);
                        // One more than the highest existing number ("IMG _03  ..." gives 4); a
                        // missing folder still ends the capture without saving.
                        int count = DisplayUtils.nextPhotoNumber(new File(MainActivity.photofile_path));
                        FileOutputStream photofile;
                        // Numbers under 10 get a leading zero. Example: count 4 at 14:03:09 gives
                        // "IMG _04  14-03-09.jpg".
                        if (count < 10) {
                            photofile = new FileOutputStream(MainActivity.photofile_path + "/IMG _0" + count + "  " + str + ".jpg");
                        } else {
                            photofile = new FileOutputStream(MainActivity.photofile_path + "/IMG _" + count + "  " + str + ".jpg");
                        }

                        if (photofile != null) {
                            bmp.compress(Bitmap.CompressFormat.JPEG, 100, photofile);
                            try {
                                photofile.flush();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            try {
                                photofile.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            photofile = null;
                            // The toast is posted to the UI thread because this code runs on the
                            // worker thread.
                            runOnUiThread(() -> Toast.makeText(getBaseContext(), getString(R.string.video_take_photo_text) + MainActivity.photofile_path, Toast.LENGTH_LONG).show());
                        }
                    }

                } catch (Exception e) {
                }
            }


        }.start();
    }

    /**
     * Fire-and-forget RPC to port 9030 with no callback; id 1 is used for int parameters and 2 for
     * string parameters (RunAction), and the unused arrays are passed as null.
     */
    private void postRpc(String method, int id, int[] paramsArray, String[] paramsAry1, float[] paramsArray2) {
        urll = "http://";
        urll += _deviceIp;
        urll += ":9030/";
        ZyNetHttps.getInstances().newBuilder(urll, method).tag(this).type(id).params_array(paramsArray, paramsAry1, paramsArray2).RPC();
    }

    /**
     * Same request as postRpc but with a callback; the reply's "result" array is read only when it
     * has exactly 3 elements and its third element is "Stand", in which case its first element
     * becomes isAttention.
     */
    private void postRpc_attention(String method, int id, int[] paramsArray0, String[] paramsAry, float[] paramsArray1) {

        urll = "http://";
        urll += _deviceIp;
        urll += ":9030/";
        ZyNetHttps.getInstances().newBuilder(urll, method).tag(this).type(id).params_array(paramsArray0, paramsAry, paramsArray1).callBack(new StrResponseHandler() {
            @Override
            public void onFinish(int statusCode) {

            }

            @Override
            public void onFailure(int statusCode, String error_msg) {

            }

            @Override
            public void onSuccess(int statusCode, String resultjson) {
                Log.d("niubility_1", "response_body  : = " + resultjson);
                JSONObject Root = null;
                try {
                    Root = new JSONObject(resultjson);
                    JSONArray jsonArray = Root.getJSONArray("result");
                    if (jsonArray.length() == 3) {
                        if (jsonArray.getString(2).equals("Stand")) {
                            isAttention = jsonArray.getBoolean(0);
                        }
                    }
                } catch (JSONException e) {
                }
            }


        }).RPC();
    }

    /**
     * Called every tick while any controller is pushed: position 0 raises that servo's pulse by
     * one step up to its ceiling, 2 lowers it down to its floor, and centred servos are skipped.
     * Example: with controller 2 held left for 1 s, servo 23 rises from 100 to 200 in 20 steps.
     */
    private void controlArm() {
        for (int i = 0; i < hControlOriention.length; i++) {
            int MAX = 0;
            int MIN = 0;
            if (i == 0) {
                MAX = SERVO1_MAX;
                MIN = SERVO1_MIN;
            } else if (i == 1) {
                // Index 1 uses a ceiling of 850 here.
                MAX = SERVO2_MAX;
                MIN = SERVO_MIN;
            } else {
                MAX = SERVO_MAX;
                MIN = SERVO_MIN;
            }
            if (hControlOriention[i] == 0) {
                if (sliderValues[i] < MAX) {
                    int[] params = {20, 1, 25 - i, sliderValues[i] += step};
                    postRpc("SetBusServoPulse", 1, params, null, null);
                } else {
                    sliderValues[i] = MAX;
                    playVibrator();
                }
                textViews[i].setText(String.valueOf(sliderValues[i]));
            } else if (hControlOriention[i] == 2) {
                if (sliderValues[i] > MIN) {
                    int[] params = {20, 1, 25 - i, sliderValues[i] -= step};
                    postRpc("SetBusServoPulse", 1, params, null, null);
                } else {
                    sliderValues[i] = MIN;
                    playVibrator();
                }
                textViews[i].setText(String.valueOf(sliderValues[i]));
            }

        }
    }

    @Override
    public void onBackPressed() {
        // Unload the robot function before leaving so the device stops running it.
        int[] method = {};
        postRpc("UnloadFunc", 1, method, null, null);
        finish();
    }


    @Override
    public void onClick(View v) {
        int[] method;
        switch (v.getId()) {
            case R.id.left_button:
                // Leaving by the on-screen back button also sets the main screen's needScan flag
                // to false before unloading and finishing.
                MainActivity.needScan = false;
                method = new int[]{};
                postRpc("UnloadFunc", 1, method, null, null);
                finish();
                break;
            case R.id.fullscreen:
                // Swap the small video and title bar for the fullscreen layout; the back button in
                // that layout reverses the swap.
                videoLayout.setVisibility(View.GONE);
                titleLayout.setVisibility(View.GONE);
                fullScreenLayout.setVisibility(View.VISIBLE);
                break;
            case R.id.fullscreen_back_button:
                videoLayout.setVisibility(View.VISIBLE);
                titleLayout.setVisibility(View.VISIBLE);
                fullScreenLayout.setVisibility(View.GONE);
                break;
            case R.id.reset_btn:
                resetAllServo();
                break;
            case R.id.hide_view:
                titleLayout.setVisibility(View.GONE);
                break;
            case R.id.video_take_photo:
                getBitmap();
                // The confirmation is shown by the background thread once the photo is written.
                break;
            case R.id.show_arm:
                Animation animation;
                // Toggles the arm panel, attaching an out or in animation to match the new
                // visibility.
                if (controlArmLayout.getVisibility() == View.VISIBLE) {
                    animation = AnimationUtils.loadAnimation(getBaseContext(),
                            R.anim.dialog_out);
                    controlArmLayout.setVisibility(View.GONE);
                    controlArmLayout.setAnimation(animation);

                } else {
                    animation = AnimationUtils.loadAnimation(getBaseContext(),
                            R.anim.dialog_in);
                    controlArmLayout.setVisibility(View.VISIBLE);
                    controlArmLayout.setAnimation(animation);
                }
                break;
            case R.id.ibtn_middle1:
                // Stop any running action group, then stand at the current height using the call
                // whose reply updates isAttention.
                postRpc("StopActionGroup", 1, new int[]{}, null, null);
                int[] method0 = {high, 2, 400};
                postRpc_attention("Stand", 1, method0, null, null);
                break;
            case R.id.bt_1:
                // Action list dialog: the first four buttons run fixed action names "7", "8", "10"
                // and "9", and the fifth opens the custom action dialog; each choice dismisses the
                // list.
                View view1 = LayoutInflater.from(this).inflate(R.layout.dialog_spiderpi_control_list, null);
                final android.app.AlertDialog dialog1 = new android.app.AlertDialog.Builder(this).setView(view1).create();
                Button bt1 = view1.findViewById(R.id.bt1);
                bt1.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String[] method0 = {"7", "1"};
                        postRpc("RunAction", 2, null, method0, null);
                        dialog1.dismiss();
                    }
                });
                Button bt2 = view1.findViewById(R.id.bt2);
                bt2.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String[] method0 = {"8", "1"};
                        postRpc("RunAction", 2, null, method0, null);
                        dialog1.dismiss();
                    }
                });
                Button bt3 = view1.findViewById(R.id.bt3);
                bt3.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String[] method0 = {"10", "1"};
                        postRpc("RunAction", 2, null, method0, null);
                        dialog1.dismiss();
                    }
                });

                Button bt4 = view1.findViewById(R.id.bt4);
                bt4.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String[] method0 = {"9", "1"};
                        postRpc("RunAction", 2, null, method0, null);
                        dialog1.dismiss();
                    }
                });

                Button bt5 = view1.findViewById(R.id.bt5);
                bt5.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog1.dismiss();
                        // The custom dialog is sized to 2/5 of the screen width and 5/7 of its
                        // height, and each action it reports is sent as a RunAction.
                        CustomActionDialog.createDialog(SpiderPiPRO_Control_Activity.this, "SpiderPiPro", 1, 2 * GuidanceAtivity.screenWidth / 5, 5 * GuidanceAtivity.screenHigh / 7, new CustomActionDialog.OnCustomDialogtClickListener() {
                            @Override
                            public void onCustomDialogClick(String action) {
                                String[] method0 = {action, "1"};
                                postRpc("RunAction", 2, null, method0, null);
                                Log.i("hiwonder3", "RunAction:" + action);
                            }
                        }).showDialog();
                    }
                });
                dialog1.show();
                // The list dialog is given a fixed size of 800 by 1000 pixels once shown.
                WindowManager.LayoutParams layoutParams = dialog1.getWindow().getAttributes();
                layoutParams.width = 800;
                layoutParams.height = 1000;
                dialog1.getWindow().setAttributes(layoutParams);
                break;
            case R.id.bt_2:
                View view = LayoutInflater.from(this).inflate(R.layout.dialog_tankpi_instructions, null);
                final android.app.AlertDialog dialog = new android.app.AlertDialog.Builder(this, R.style.Dialog_Fullscreen).setView(view).create();
                ImageView im = view.findViewById(R.id.im1);
                Locale currentLocale;
                // From Android 7.0 the configuration holds a list of locales, and the first one is
                // the user's top choice.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    //7.0有多语言设置获取顶部的语言
                    currentLocale = getResources().getConfiguration().getLocales().get(0);
                } else {
                    currentLocale = getResources().getConfiguration().locale;
                }

                String language = currentLocale.toLanguageTag();
                // Any language tag containing "zh" gets the Chinese instruction image; every other
                // language gets the English one.
                if (language.contains("zh")) {
                    im.setImageResource(R.drawable.spiderpi_pro_cn_tips);
                } else {
                    im.setImageResource(R.drawable.spiderpi_pro_en_tips);
                }
                Button bt = view.findViewById(R.id.bt1);
                bt.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                dialog.show();
                break;
            default:
                break;
        }
    }

    /**
     * Maps the custom action buttons bt4 to bt8 onto indexCustom 1 to 5; other ids leave it
     * unchanged.
     */
    public void getActionIndex(int viewId) {
        switch (viewId) {
            case R.id.bt4:
                Log.d("niubility", "bt4");
                indexCustom = 1;
                break;
            case R.id.bt5:
                Log.d("niubility", "bt5");
                indexCustom = 2;
                break;
            case R.id.bt6:
                indexCustom = 3;
                break;
            case R.id.bt7:
                indexCustom = 4;
                break;
            case R.id.bt8:
                indexCustom = 5;
                break;
            default:
                break;
        }
    }

    /**
     * Timer task run every 50 ms starting immediately. It runs off the UI thread, so each action
     * is posted to mHandler rather than done here; counters shared with the touch handlers decide
     * which messages to post.
     */
    private void SetTimerTaskShowHide() {
        timerShow.schedule(new TimerTask() {
            @Override
            public void run() {
                if (stopFlag) return;

//隐藏标题栏
                if (titleLayout.getVisibility() == View.VISIBLE) {
                    cntTitle++;
                    // 501 ticks of 50 ms means the title bar hides about 25 s after the last
                    // touch.
                    if (cntTitle > 500) {
                        Message msg = new Message();
                        msg.what = MSG_HIDE_VIDEO_TITLE;
                        mHandler.sendMessage(msg);
                        cntTitle = 0;
                    }
                } else {
                    cntTitle = 0;
                }
//发消息
                Message msg2 = new Message();
                msg2.what = MSG_SEND_TASK;
                mHandler.sendMessage(msg2);
//心跳
                timerCnt++;
                // Ten ticks of 50 ms make the half-second message used by the heartbeat count.
                if (timerCnt >= 10) {
                    Message msg = new Message();
                    msg.what = MSG_HALF_SECOND;
                    mHandler.sendMessage(msg);
                    timerCnt = 0;
                }
                boolean needListen = false;
                // Only pushed controllers (0 or 2) need controlArm; when all are centred no
                // message is posted.
                for (int i = 0; i < hControlOriention.length; i++) {
                    if (hControlOriention[i] == 0 ||
                            hControlOriention[i] == 2) {
                        needListen = true;
                    }
                }
                if (needListen) {
                    Message msg = new Message();
                    msg.what = MSG_HORIZONTAL_SLIDER_CHANGE;
                    mHandler.sendMessage(msg);
                }
                // A press becomes a long press after more than 7 held ticks, about 400 ms;
                // releasing resets the count so the next press starts over.
                if (!plusPress) {
                    plusLongClickCnt = 0;
                } else if (!isPlusLongClick) {
                    plusLongClickCnt += 1;
                    if (plusLongClickCnt > 7) {
                        isPlusLongClick = true;
                        plusLongClickCnt = 0;
                    }
                }
                if (!minusPress) {
                    minusLongClickCnt = 0;
                } else if (!isMinusLongClick) {
                    minusLongClickCnt += 1;
                    if (minusLongClickCnt > 7) {
                        isMinusLongClick = true;
                        minusLongClickCnt = 0;
                    }
                }
                // Once long-pressed, a step message is posted every tick until MsgCallBack sees
                // the button released and clears the flag.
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

}
