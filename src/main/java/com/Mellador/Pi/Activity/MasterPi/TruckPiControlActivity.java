/*
 * Controls a device with four motors and five PWM servos from the phone screen, and shows its
 * camera stream from port 8080 in a framed WebView and a full-screen WebView. Every command goes
 * through postRpc, which posts a method name and an int array to port 9030 of the address taken
 * from the launching Intent. Touch listeners send motor and servo commands directly. A 50 ms Timer
 * drives the repeating work: it counts ticks and posts messages to a UI-thread Handler, which
 * hides the title bar, sends heartbeats, repeats held servo buttons and moves servos for
 * off-centre sliders. onCreate sets the address, views and timer, and onDestroy stops the timer
 * and both streams.
 */
package com.Mellador.Pi.Activity.MasterPi;

import android.app.Activity;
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
import android.widget.TextView;
import android.widget.Toast;

import com.Mellador.Pi.GuidanceAtivity;
import com.Mellador.Pi.MainActivity;
import com.Mellador.Pi.R;
import com.Mellador.Pi.component.HandShakeX;
import com.Mellador.Pi.component.RectangleColorPicker;
import com.Mellador.Pi.utils.DensityUtil;
import com.Mellador.Pi.utils.DisplayUtils;
import com.Mellador.Pi.view.HorizontalController;
import com.Mellador.Pi.widget.ContactDialog;
import com.deng.netlibrary.netLib.ZyNetHttps;
import com.suke.widget.SwitchButton;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Registers itself as the HandShakeX direction listener in onCreate. The Timer thread reads the
 * press flags and counters that touch listeners set, and hands any work that changes views or
 * sends commands back to the UI thread through mHandler.
 */
public class TruckPiControlActivity extends Activity implements View.OnClickListener, HandShakeX.DirectionListener {
    private RelativeLayout fullScreenLayout;
    private RelativeLayout titleLayout;
    private LinearLayout videoLayout;
    private WebView mVideoView,mFullScreenVideoView;
    /**
     * Stays empty until onCreate reads the "deviceip" extra; it is the host in both the stream URL
     * and the RPC URL.
     */
    private String _deviceIp = "";
    private Handler mHandler;
    private boolean m_TaskFlag;
    /**
     * Counts 50 ms timer ticks and resets at 10, so MSG_HALF_SECOND is posted every 500 ms.
     */
    private int timerCnt = 0;
    /**
     * Counts MSG_HALF_SECOND messages; a Heartbeat RPC goes out when it passes 5, which is every
     * sixth message, about every 3 s.
     */
    private int Heartbeat = 0;

    private int selectMode = 0, selectModeBck = 0;
    /**
     * Ticks the title bar has stayed visible; touches reset it to 0, and past 500 ticks (about 25
     * s) the timer hides the bar.
     */
    private int cntTitle = 0;
    Timer timerShow = new Timer();
    /**
     * Set in onDestroy so that a timer tick firing during teardown returns without posting
     * messages.
     */
    private boolean stopFlag = false;
    private int timerURL = 0;
    private LinearLayout rgbLightLayout;
    private Button rightDriftBtn;
    private Button leftDriftBtn;
    private Button rightSlideBtn;
    private Button leftSlideBtn;
    private SwitchButton switchButton;
    private RectangleColorPicker rectangleColorPicker;
    /** The colour last lit, which switching the light on again restores. */
    private int lightColor;

    private HorizontalController servoControls[] = new HorizontalController[5];
    /**
     * Current angle of each servo, indexed like the arrays around it: index 0 drives servo 1, and
     * indexes 1 to 4 drive servos 3 to 6. The start values match the angles sent by the centring
     * SetPWMServo call in onCreate and by the reset button. All of them are even, so the 2-unit
     * steps land exactly on the even limits.
     */
    private int[] sliderValues = new int[]{4, 74, -80, 66,0};
    private TextView[] servosText = new TextView[5];
    /**
     * Per-slider state from HorizontalController: 0 and 2 for the two sides and 1 for centre. Any
     * entry other than 1 makes the timer run controlArm on every tick.
     */
    private int[] hControlOriention = new int[5];

    private ImageButton[] servosPlusButton = new ImageButton[5];
    private ImageButton[] servosMinusButton = new ImageButton[5];
    /**
     * The long-click flags turn true after a button has been held for 8 ticks; the press flags
     * mark a button as down and gate servosPlus and servosMinus.
     */
    boolean isPlusLongClick = false, isMinusLongClick = false;
    boolean plusPress = false, minusPress = false;
    /**
     * plusId and minusId hold the index of the held button for the repeating MSG_SERVO_PLUS and
     * MSG_SERVO_MINUS. pressCnt paces those repeats and is shared by both directions.
     */
    private int plusId = 0, minusId = 0, plusLongClickCnt = 0, minusLongClickCnt = 0, pressCnt = 0;
    private Vibrator mVibrator;
    long timeDown;
    long timeMove;
    private Queue<Integer> handShakeMsgQueue = new LinkedList<>();
    /**
     * Sent by MSG_CONTROL_CAR; its start value -1 is one of the two values sendOrientionCmd treats
     * as stop.
     */
    private int curGetOriention = -1;
    /**
     * Limits for sliderValues: servo 1 (index 0) runs from -90 to 6, and the others from -90 to
     * 90.
     */
    private static final int SERVO_MIN = -90, SERVO_MAX = 90, SERVO1_MIN = -90, SERVO1_MAX = 6;
    /**
     * Message codes for MsgCallBack; the timer posts codes 1, 3, 5, 9, 10 and 11.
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
    public static final int MSG_CONTROL_CAR = 12;


    /**
     * Looks up every view before any listener or the timer can use it, then reads the device
     * address, loads both streams, sends the start-up commands and starts the timer.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_truckpi_control);
        // The Handler is built here on the UI thread, so every message the timer posts is handled
        // on the thread where views may be changed.
        mHandler = new Handler(new MsgCallBack());
        titleLayout = (RelativeLayout) findViewById(R.id.titleView);

        rgbLightLayout = (LinearLayout) findViewById(R.id.rgb_light_layout);
        mVideoView = (WebView) findViewById(R.id.video);

        //缩放平铺（适应手机屏幕）
        double videoScale = Math.min(100.0 * (GuidanceAtivity.screenHigh-DensityUtil.dip2px(getBaseContext(),100)) / 480,
                100.0 * GuidanceAtivity.screenWidth / 1280);
        // setInitialScale takes a percentage. The first term fits 480 px of height into the screen
        // height minus 100 dp, the second fits 1280 px into the screen width, and the smaller one
        // wins so that both fit; e.g. 960 px of usable height and 1920 px of width give min(200,
        // 150) = 150 %.
        mVideoView.setInitialScale((int) videoScale);
        // Any touch on the framed video shows the title bar and restarts its hide countdown.
        // Returning true consumes the event, so the WebView itself does not scroll or zoom.
        mVideoView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                titleLayout.setVisibility(View.VISIBLE);
                cntTitle = 0;
                return true;
            }
        });

        fullScreenLayout = (RelativeLayout) findViewById(R.id.fullscreen_layout);
        mFullScreenVideoView = (WebView) findViewById(R.id.fullscreen_video);
        //全屏视频播放适配
        double maxScale = Math.max(100.0*MainActivity.screenHigh / 480, 100.0*MainActivity.screenWidth / 640);
        // Takes the larger of the two ratios, so a 640-by-480 area covers the whole screen and is
        // cropped on the other axis; e.g. a 1080 by 2340 px screen gives max(225, 365.6), cast to
        // 365 %.
        mFullScreenVideoView.setInitialScale((int)maxScale);
        WebSettings settings = mFullScreenVideoView.getSettings();
        settings.setUseWideViewPort(true);//设置此属性，可任意比例缩放
        settings.setLoadWithOverviewMode(true);

        // Consumes only ACTION_MOVE, so the full-screen stream cannot be dragged while other
        // events still reach the WebView.
        mFullScreenVideoView.setOnTouchListener((v, event) -> {
            if(event.getAction() == MotionEvent.ACTION_MOVE){
                return true;
            }else{
                return false;
            }
        });


        HandShakeX handShake = (HandShakeX) findViewById(R.id.hand_shake);
        // Direction changes from this view arrive in onDirection.
        handShake.setDirectionListener(this);
        videoLayout = (LinearLayout) findViewById(R.id.video_layout);

        // 控制舵机部分
        servoControls[0] = (HorizontalController) findViewById(R.id.horizontal_controller1);
        servoControls[1] = (HorizontalController) findViewById(R.id.horizontal_controller2);
        servoControls[2] = (HorizontalController) findViewById(R.id.horizontal_controller3);
        servoControls[3] = (HorizontalController) findViewById(R.id.horizontal_controller4);
        servoControls[4] = (HorizontalController) findViewById(R.id.horizontal_controller5);

        servosText[0] = (TextView) findViewById(R.id.servo1Text);
        servosText[0].setText(getString(R.string.armpi_hand)+"0");
        servosText[1] = (TextView) findViewById(R.id.servo2Text);
        servosText[2] = (TextView) findViewById(R.id.servo3Text);
        servosText[3] = (TextView) findViewById(R.id.servo4Text);
        servosText[4] = (TextView) findViewById(R.id.servo5Text);
        servosText[4].setText(getString(R.string.armpi_bottom)+"0");

        servosPlusButton[0] = (ImageButton) findViewById(R.id.left_button1);
        servosPlusButton[1] = (ImageButton) findViewById(R.id.right_button2);
        servosPlusButton[2] = (ImageButton) findViewById(R.id.left_button3);
        servosPlusButton[3] = (ImageButton) findViewById(R.id.left_button4);
        servosPlusButton[4] = (ImageButton) findViewById(R.id.right_button5);


        // Each button's index comes from its tag string, so every button needs a numeric tag from
        // 0 to 4 that matches its array slot.
        for (int i = 0; i < servosPlusButton.length; i++) {
            servosPlusButton[i].setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    int index = Integer.parseInt((String) v.getTag());
                    switch (event.getAction()) {
                        // Down only arms the press; the timer turns a held press into repeats once
                        // 8 ticks have passed.
                        case MotionEvent.ACTION_DOWN:
                            isPlusLongClick = false;
                            pressCnt = 0;
                            plusId = index;
                            plusPress = true;
                            break;
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL:
                            isPlusLongClick = false;
                            // A release sends one step, so a short tap moves the servo by 2.
                            // plusPress is cleared only after this call because servosPlus returns
                            // at once when the flag is false, which also turns any repeat message
                            // still queued into a no-op.
                            if (plusPress) {
                                servosPlus(index);
                            }
                            plusPress = false;
                            break;
                    }
                    // Returning false leaves the event to the button, which keeps its own
                    // pressed-state handling.
                    return false;
                }
            });
        }

        servosMinusButton[0] = (ImageButton) findViewById(R.id.right_button1);
        servosMinusButton[1] = (ImageButton) findViewById(R.id.left_button2);
        servosMinusButton[2] = (ImageButton) findViewById(R.id.right_button3);
        servosMinusButton[3] = (ImageButton) findViewById(R.id.right_button4);
        servosMinusButton[4] = (ImageButton) findViewById(R.id.left_button5);


        // Minus buttons mirror the plus buttons, with their own press flag and held index.
        for (int i = 0; i < servosMinusButton.length; i++) {
            servosMinusButton[i].setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    int index = Integer.parseInt((String) v.getTag());
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            isMinusLongClick = false;
                            pressCnt = 0;
                            minusPress = true;
                            minusId = index;
                            break;
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL:
                            isMinusLongClick = false;
                            // As with plus, one step is sent on release before the flag that
                            // servosMinus checks is cleared.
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

        //行进控制
        leftDriftBtn = (Button) findViewById(R.id.left_drift);
        rightDriftBtn = (Button) findViewById(R.id.right_drift);

        // Each movement button sends SetBrushMotor pairs of motor number (1 to 4) and a signed
        // value while it is held. On release or cancel it sends 0 for all four motors.
        leftDriftBtn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // Motors 1 and 2 get 0 and 100; motors 3 and 4 get 100 and -100.
                        int[] moveParam2 = new int[]{1, 0, 2, 100, 3, 100, 4, -100};
                        postRpc("SetBrushMotor", 1, moveParam2, null, null);

                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        int[] moveParam1 = new int[]{1, 0, 2, 0, 3, 0, 4, 0};
                        postRpc("SetBrushMotor", 1, moveParam1, null, null);
                        break;
                }
                return false;
            }
        });

        rightDriftBtn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // Mirror of the left drift: motors 1 and 2 get 100 and 0; motors 3 and 4
                        // get -100 and 100.
                        int[] moveParam2 = new int[]{1, 100, 2, 0, 3, -100, 4, 100};
                        postRpc("SetBrushMotor", 1, moveParam2, null, null);

                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        int[] moveParam1 = new int[]{1, 0, 2, 0, 3, 0, 4, 0};
                        postRpc("SetBrushMotor", 1, moveParam1, null, null);
                        break;
                }
                return false;
            }
        });

        // All sliders start at centre, so the timer sends nothing for them until one is moved.
        for (int i = 0; i < hControlOriention.length; i++) {
            hControlOriention[i] = 1;
        }
        mVibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        for (int i = 0; i < servoControls.length; i++) {
            // Only records the new state; the timer polls hControlOriention and moves the servos.
            // As with the buttons, the tag gives the slider's index.
            servoControls[i].setHorizontalChangeListener(new HorizontalController.HorizontalChangeListener() {
                @Override
                public void onHorizontalChange(View v, int orientation) {
                    int index = Integer.parseInt((String) v.getTag());
                    Message msg = new Message();

                    switch (orientation) {
                        case 0:
                            Log.d("hiwonder1", "left");
                            hControlOriention[index] = 0;
                            break;
                        case 1:
                            Log.d("hiwonder1", "mid");
                            hControlOriention[index] = 1;
                            break;
                        case 2:
                            Log.d("hiwonder1", "right");
                            hControlOriention[index] = 2;
                            break;
                    }
                    mHandler.sendMessage(msg);
                }
            });
        }
        //左平移控制
        leftSlideBtn = (Button) findViewById(R.id.left_slide);
        leftSlideBtn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // Motors 1 and 3 get -100 and motors 2 and 4 get 100; the right slide
                        // below sends the opposite signs.
                        int[] moveParam2 = new int[]{1, -100, 2, 100, 3, -100, 4, 100};
                        postRpc("SetBrushMotor", 1, moveParam2, null, null);

                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        int[] moveParam1 = new int[]{1, 0, 2, 0, 3, 0, 4, 0};
                        postRpc("SetBrushMotor", 1, moveParam1, null, null);
                        break;
                }
                return false;
            }
        });
        //右平移控制
        rightSlideBtn = (Button) findViewById(R.id.right_slide);
        rightSlideBtn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        int[] moveParam2 = new int[]{1, 100, 2, -100, 3, 100, 4, -100};
                        postRpc("SetBrushMotor", 1, moveParam2, null, null);

                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        int[] moveParam1 = new int[]{1, 0, 2, 0, 3, 0, 4, 0};
                        postRpc("SetBrushMotor", 1, moveParam1, null, null);
                        break;
                }
                return false;
            }
        });
        switchButton = (SwitchButton)findViewById(R.id.switch_button);
        // Off sends an all-zero SetSonarRGB array; on resends lightColor, the last colour that
        // onColorChange stored.
        switchButton.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SwitchButton view, boolean isChecked) {
                if (isChecked) {
                    onColorChange(lightColor);
                }else {
                    int[] rgbParam2 = new int[]{0, 0, 0,0};
                    postRpc("SetSonarRGB", 1, rgbParam2, null, null);
                }
            }
        });

        // 超声波RGB灯颜色设置
        rectangleColorPicker = findViewById(R.id.rect_color_picker);
        // Each picked colour is sent at once and also becomes the colour restored by the switch.
        rectangleColorPicker.setColorListener(new RectangleColorPicker.ColorListener() {
            @Override
            public void onColorSelected(int color) {
                onColorChange(color);
            }
        });

        _deviceIp = getIntent().getStringExtra("deviceip");
        // Both WebViews load this same stream from port 8080; the snapshot in getBitmap reads the
        // same host and port.
        String videoUrl = "http://" + _deviceIp + ":8080/?action=stream?dummy=param.mjpg";
        mVideoView.loadUrl(videoUrl);
        mVideoView.getBackground();

        mFullScreenVideoView.loadUrl(videoUrl);
        mFullScreenVideoView.setBackgroundColor(0);


        // The SetPWMServo array lists servo and angle pairs 1:4, 3:74, 4:-80, 5:66 and 6:0,
        // matching sliderValues. Its second element equals the number of pairs that follow, as the
        // 1 does in the single-servo arrays.
        postRpc("LoadFunc", 1, new int[]{1}, null, null);//启动功能服务
        postRpc("SetPWMServo", 1, new int[]{1000, 5, 1, 4, 3, 74, 4, -80, 5, 66, 6,0}, null, null);//角度回正

        // Lights red at start, which also stores red in lightColor and turns the switch on.
        onColorChange(0xffff0000);//设置颜色

        // Cleared before the timer starts, because the timer's first tick runs with no delay.
        stopFlag = false;
        //画面触摸处理
        setVideoViewTouch();

        SetTimerTaskShowHide();
    }

    /**
     * Splits the ARGB int into 8-bit channels and ignores alpha; e.g. 0xffff0000 gives red 255,
     * green 0, blue 0. It always marks the switch as checked, since a colour being set means the
     * light is on.
     */
    private void onColorChange(int color) {
        lightColor = color;
        int red = (color & 0x00ff0000)>>16;
        int green = (color & 0x0000ff00)>>8;
        int blue = (color & 0x000000ff);
        // A picked colour of exactly 255,0,15 is sent as 255,0,0.
        if (red == 255 && green == 0 && blue == 15) {
            blue = 0;
        }
        Log.d("colorpicker", "red:" + red + "    green:" + green +"     blue:" + blue);
        // The leading 0 comes first in every SetSonarRGB array here, including the all-zero one
        // used to switch off.
        int[] rgbParam2 = new int[]{0, red, green, blue};
        postRpc("SetSonarRGB", 1, rgbParam2, null, null);
        switchButton.setChecked(true);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    /**
     * Forwards a direction only while the HandShakeX view owns touchViewId; the first direction,
     * arriving while touchViewId is still -1, claims it. Being synchronized, calls on this
     * activity run one at a time.
     */
    @Override
    public synchronized void onDirection(int direction) {
        if (touchViewId == R.id.hand_shake) {
            sendOrientionCmd(direction);
        } else if (touchViewId <= 0) {
            touchViewId = R.id.hand_shake;
            sendOrientionCmd(direction);
        }
    }

    private int prevDirection = -20;
    private boolean preStop = false;
    /**
     * -1 and -2 mean stop, and preStop lets only the first stop in a row be sent. Any other value
     * is sent only if it differs from the last one sent by more than 15; e.g. after 90, a 100 is
     * dropped and a 110 is sent. Resetting prevDirection to -20 after a stop lets the next
     * direction through; e.g. 0 differs from it by 20.
     */
    private void sendOrientionCmd(int direction) {
        if (direction == -2 || direction == -1) {
            if(!preStop) {
                Log.e("hiwonder4", "停止");
                postRpc("SetMovementAngle", 1, new int[]{-1}, null, null);//发送整车运行角度
                prevDirection = -20;
                preStop = true;
            }
        } else {
            preStop = false;
            Log.e("hiwonder2", String.valueOf(direction));
            if ((Math.abs(prevDirection - direction)) > 15) {
                postRpc("SetMovementAngle", 1, new int[]{direction}, null, null);//发送整车运行角度
                prevDirection = direction;
                Log.i("hiwonder4", "direction:" +  direction);
            }
        }
    }

    private int touchViewId = -1;

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        // Sends the same stop value, -1, that sendOrientionCmd uses whenever the activity is
        // paused.
        postRpc("SetMovementAngle", 1, new int[]{-1}, null, null);//发送整车运行角度
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // stopFlag is raised first so that timer ticks stop posting during teardown. Loading an
        // empty page ends each stream before its WebView is destroyed. The timer is cancelled and
        // pending Handler messages are removed at the end, so no queued message reaches the
        // released views.
        stopFlag = true;
        postRpc("UnloadFunc", 5, null, null, null);//退出功能服务
        mVideoView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
        //清除WebView缓存
        mVideoView.clearCache(true);
        mVideoView.destroy();
        mVideoView = null;

        mFullScreenVideoView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
        //清除WebView缓存
        mFullScreenVideoView.clearCache(true);
        mFullScreenVideoView.destroy();
        mFullScreenVideoView = null;
        timerShow.cancel();
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }


    /**
     * Steps one servo up by 2 and sends the new angle to that servo alone; at the limit it pins
     * the value and vibrates instead of sending. Index 0 maps to servo 1 with an upper limit of 6,
     * and other indexes map to servo idx+2 with a limit of 90; e.g. idx 1 at 74 becomes 76 and
     * servo 3 gets {50, 1, 3, 76}. The label then shows the value, with its own prefix for indexes
     * 0 and 4.
     */
    private void servosPlus(int idx) {
        if (!plusPress) return;
        int servoMax = SERVO_MAX;
        int servoNo = idx + 2;
        if (idx == 0) {
            servoMax = SERVO1_MAX;
            servoNo = 1;
        }
        if (sliderValues[idx] < servoMax) {
            sliderValues[idx] += 2;
            int[] rpc = new int[]{50, 1, servoNo, sliderValues[idx]};
            postRpc("SetPWMServo", 1, rpc, null, null);
        } else {
            sliderValues[idx] = servoMax;
            playVibrator();
        }

        if (idx == 0) {
            servosText[idx].setText(getString(R.string.armpi_hand)+String.valueOf(sliderValues[idx]));
        } else if(idx==4) {
            servosText[idx].setText(getString(R.string.armpi_bottom)+String.valueOf(sliderValues[idx]));
        }else {
            servosText[idx].setText("ID" + String.valueOf(idx + 2) + ":" + String.valueOf(sliderValues[idx]));
        }
    }

    /**
     * Mirror of servosPlus: it steps down by 2 toward -90 for every servo and is gated by
     * minusPress; e.g. idx 2 at -80 becomes -82 and servo 4 gets {50, 1, 4, -82}.
     */
    private void servosMinus(int idx) {
        if (!minusPress) return;
        int servoMin = SERVO_MIN;
        int servoNo = idx + 2;
        if (idx == 0) {
            servoMin = SERVO1_MIN;
            servoNo = 1;
        }
        if (sliderValues[idx] > servoMin) {
            sliderValues[idx] -= 2;
            int[] rpc = new int[]{50, 1, servoNo, sliderValues[idx]};
            postRpc("SetPWMServo", 1, rpc, null, null);
        } else {
            sliderValues[idx] = servoMin;
            playVibrator();

        }
        if (idx == 0) {
            servosText[idx].setText(getString(R.string.armpi_hand)+String.valueOf(sliderValues[idx]));
        } else  if(idx==4) {
            servosText[idx].setText(getString(R.string.armpi_bottom)+String.valueOf(sliderValues[idx]));
        }else {
            servosText[idx].setText("ID" + String.valueOf(idx + 2) + ":" + String.valueOf(sliderValues[idx]));
        }
    }

    /**
     * Sends one call to port 9030 of the device: uri is the method name, id is passed as the type,
     * and the three arrays are the parameters. Callers here pass only an int array or nothing, and
     * each request is tagged with this activity.
     */
    private void postRpc(String uri, int id, int[] arr, String[] strArr, float[] flArr) {
        String Uri = "http://" + _deviceIp + ":9030/";
        ZyNetHttps.getInstances().newBuilder(Uri, uri).
                tag(this).
                type(id).
                params_array(arr, strArr, flArr).
                RPC();
    }

    /**
     * Touches in the top sixth of the screen show the title bar and restart its countdown; e.g.
     * with a screen height of 1080 px, any y below 180. Every touch is consumed wherever it falls.
     */
    public void setVideoViewTouch() {
        videoLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getY() < GuidanceAtivity.screenHigh /6) {
                    titleLayout.setVisibility(View.VISIBLE);
                    cntTitle = 0;
                }
                return true;
            }
        });
    }

    /*****
     * 下载当前图片到磁盘
     *******/
    private void getBitmap() {
        // Runs on its own thread because Android forbids network access on the main thread. Any
        // failure ends in the empty catch, so nothing is saved and no message appears.
        new Thread() {
            @Override
            public void run() {
                try {
                    String videoUrl = "http://" + _deviceIp + ":8080/?action=snapshot";

                    URL myFileUrl = new URL(videoUrl);
                    InputStream is = myFileUrl.openStream();
                    if (is != null) {
                        Bitmap bmp = BitmapFactory.decodeStream(is);
                        is.close();
                        // A stream that does not decode as an image gives null and ends the thread
                        // without writing a file.
                        if (bmp == null) {
                            return;
                        }
                        SimpleDateFormat formatter = new SimpleDateFormat("HH-mm-ss");
                        Date time = new Date(System.currentTimeMillis());
                        String fileTime = formatter.format(time);
                        // The next photo number from the folder and the time of day form the file
                        // name, with numbers below 10 padded to two digits; e.g. number 7 at
                        // 14:05:09 gives "IMG _07  14-05-09.jpg".
                        int fileorder = DisplayUtils.nextPhotoNumber(new File(MainActivity.photofile_path));
                        FileOutputStream photofile;
                        if (fileorder < 10) {
                            photofile = new FileOutputStream(MainActivity.photofile_path + "/IMG" + " _0" + fileorder + "  " + fileTime + ".jpg");
                        } else {
                            photofile = new FileOutputStream(MainActivity.photofile_path + "/IMG" + " _" + fileorder + "  " + fileTime + ".jpg");
                        }
                        if (photofile != null) {
                            // Quality 100 is the highest JPEG quality setting Bitmap.compress
                            // accepts.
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
                            // The Toast is posted to the UI thread because this code runs on the
                            // background thread.
                            runOnUiThread(() -> Toast.makeText(getBaseContext(), getString(R.string.video_take_photo_text)+ MainActivity.photofile_path, Toast.LENGTH_LONG).show());
                        }
                    }
                } catch (Exception e) {
                }
            }
        }.start();
    }
    @Override
    public void onBackPressed() {
        // Back finishes directly; the UnloadFunc call is then made by onDestroy.
        finish();
    }
    @Override
    public void onClick(View v) {
        // The left_button case sends UnloadFunc before finishing, and onDestroy sends it a second
        // time.
        switch (v.getId()) {
            case R.id.contact_button:
                ContactDialog.createDialog( getFragmentManager());
                break;
            case R.id.left_button:
                postRpc("UnloadFunc", 5, null, null, null);//退出功能服务
                finish();
                break;
            case R.id.reset_btn:
                // Recentres all servos in one call and replaces sliderValues with the same start
                // angles. It then rewrites every label in the formats that servosPlus and
                // servosMinus use.
                postRpc("SetPWMServo", 1, new int[]{1000, 5, 1, 4, 3, 74, 4, -80, 5, 66, 6,0}, null, null);//舵机角度回正
                sliderValues = new int[]{4, 74, -80, 66,0};

                servosText[0].setText(getString(R.string.armpi_hand)+String.valueOf(sliderValues[0]));
                servosText[1].setText("ID" + String.valueOf(3) + ":" + String.valueOf(sliderValues[1]));
                servosText[2].setText("ID" + String.valueOf(4) + ":" + String.valueOf(sliderValues[2]));
                servosText[3].setText("ID" + String.valueOf(5) + ":" + String.valueOf(sliderValues[3]));
                servosText[4].setText(getString(R.string.armpi_bottom)+String.valueOf(sliderValues[4]));
                break;
            case R.id.fullscreen:
                // Both WebViews keep loading the stream, so switching between framed and
                // full-screen video only changes visibility.
                videoLayout.setVisibility(View.GONE);
                titleLayout.setVisibility(View.GONE);
                fullScreenLayout.setVisibility(View.VISIBLE);
                break;
            case R.id.fullscreen_back_button:
                videoLayout.setVisibility(View.VISIBLE);
                titleLayout.setVisibility(View.VISIBLE);
                fullScreenLayout.setVisibility(View.GONE);
                break;
            case R.id.video_take_photo:
                getBitmap();
                // The confirmation is shown by the background thread once the photo is written.
                break;
            case R.id.hide_view:
                titleLayout.setVisibility(View.GONE);
                break;
            default:
                break;
        }
    }

    /**
     * Runs on every 50 ms tick while any slider is off centre, stepping each off-centre servo by 2
     * and sending its new angle. State 0 raises indexes 0, 2 and 3 and lowers 1 and 4; state 2
     * does the opposite; state 1 leaves the servo alone. Limits, pinning and vibration match
     * servosPlus and servosMinus; e.g. holding slider 2 in state 0 for one second moves servo 4
     * from -80 to -40.
     */
    private void controlArm() {
        for (int i = 0; i < hControlOriention.length; i++) {
            switch (hControlOriention[i]) {
                case 0:

                    if (i == 0) {
                        if (sliderValues[i] < SERVO1_MAX) {
                            sliderValues[i] += 2;
                            int[] rpc = new int[]{50, 1,  1, sliderValues[i]};
                            postRpc("SetPWMServo", 1, rpc, null, null);

                        } else {
                            sliderValues[i] = SERVO1_MAX;
                            playVibrator();
                        }
                        servosText[i].setText(getString(R.string.armpi_hand) + String.valueOf(sliderValues[i]));
                    } else if (i == 2 || i == 3) {
                        if (sliderValues[i] < SERVO_MAX) {
                            sliderValues[i] += 2;
                            int[] rpc = new int[]{50, 1, i + 2, sliderValues[i]};
                            postRpc("SetPWMServo", 1, rpc, null, null);
                        } else {
                            sliderValues[i] = SERVO_MAX;
                            playVibrator();
                        }
                        servosText[i].setText("ID" + String.valueOf(i + 2) + ":" + String.valueOf(sliderValues[i]));
                    } else if(i==1||i==4){
                        if (sliderValues[i] > SERVO_MIN) {
                            sliderValues[i] -= 2;
                            int[] rpc = new int[]{50, 1, i + 2, sliderValues[i]};
                            postRpc("SetPWMServo", 1, rpc, null, null);
                        } else {
                            sliderValues[i] = SERVO_MIN;
                            playVibrator();
                        }
                        if (i == 4) {
                            servosText[i].setText(getString(R.string.armpi_bottom) + String.valueOf(sliderValues[i]));
                        } else {
                            servosText[i].setText("ID" + String.valueOf(i + 2) + ":" + String.valueOf(sliderValues[i]));
                        }
                    }
                    break;
                case 2:
                    if (i == 0) {
                        if (sliderValues[i] > SERVO1_MIN) {
                            sliderValues[i] -= 2;
                            int[] rpc = new int[]{50, 1,  1, sliderValues[i]};
                            postRpc("SetPWMServo", 1, rpc, null, null);

                        } else {
                            sliderValues[i] = SERVO1_MIN;
                            playVibrator();
                        }
                        servosText[i].setText(getString(R.string.armpi_hand)+ String.valueOf(sliderValues[i]));
                    } else if (i == 2 || i == 3) {
                        if (sliderValues[i] > SERVO_MIN) {
                            sliderValues[i] -= 2;
                            int[] rpc = new int[]{50, 1, i + 2, sliderValues[i]};
                            postRpc("SetPWMServo", 1, rpc, null, null);
                        } else {
                            sliderValues[i] = SERVO_MIN;
                            playVibrator();
                        }
                        servosText[i].setText("ID" + String.valueOf(i + 2) + ":" + String.valueOf(sliderValues[i]));
                    } else if(i==1||i==4) {
                        if (sliderValues[i] < SERVO_MAX) {
                            sliderValues[i] += 2;
                            int[] rpc = new int[]{50, 1, i + 2, sliderValues[i]};
                            postRpc("SetPWMServo", 1, rpc, null, null);
                        } else {
                            sliderValues[i] = SERVO_MAX;
                            playVibrator();
                        }
                        if (i == 4) {
                            servosText[i].setText(getString(R.string.armpi_bottom) + String.valueOf(sliderValues[i]));
                        } else {
                            servosText[i].setText("ID" + String.valueOf(i + 2) + ":" + String.valueOf(sliderValues[i]));
                        }
                    }
                    break;
                case 1:
                    break;
            }
        }
    }

    /**
     * A 30 ms buzz signals that a servo is at its limit; nothing happens if the system returned no
     * vibrator service.
     */
    private void playVibrator() {
        if (mVibrator != null) {
            mVibrator.vibrate(30);
        }
    }

    /**
     * Starts the single 50 ms tick that paces all timed behaviour here. It runs on the Timer's own
     * thread, changes only counters and flags itself, and leaves view and RPC work to MsgCallBack.
     */
    private void SetTimerTaskShowHide() {
        timerShow.schedule(new TimerTask() {
            public void run() {
                if (stopFlag == true)
                    return;
                // The title countdown advances only while the bar is visible and restarts whenever
                // the bar is hidden.
                if (titleLayout.getVisibility() == View.VISIBLE) {
                    cntTitle++;
                    if (cntTitle > 500) {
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
                    Message msg2 = new Message();
                    msg2.what = MSG_HALF_SECOND;
                    mHandler.sendMessage(msg2);
                    timerCnt = 0;
                }
                // Slider states are polled here instead of acted on in the slider listener, so a
                // slider held off centre keeps moving its servo on every tick.
                boolean hControl = false;
                for (int i = 0; i < hControlOriention.length; i++) {
                    if (hControlOriention[i] == 2 || hControlOriention[i] == 0) {
                        hControl = true;
                    }
                }
                if (hControl) {
                    Message msg1 = new Message();
                    msg1.what = MSG_HORIZONTAL_SLIDER_CHANGE;
                    mHandler.sendMessage(msg1);
                }


                // Long-press detection: after 8 ticks held (about 400 ms) a button counts as
                // long-pressed. From then on every fifth tick (250 ms) posts one more step, which
                // gives 4 steps, or 8 units, per second.
                if (plusPress && !isPlusLongClick) {
                    plusLongClickCnt++;
                    if (plusLongClickCnt > 7) {
                        isPlusLongClick = true;
                        plusLongClickCnt = 0;
                    }
                } else {
                    plusLongClickCnt = 0;
                }
                if (minusPress && !isMinusLongClick) {
                    minusLongClickCnt++;
                    if (minusLongClickCnt > 7) {
                        isMinusLongClick = true;
                        minusLongClickCnt = 0;
                    }
                } else {
                    minusLongClickCnt = 0;
                }
                if (isPlusLongClick) {
                    pressCnt++;
                    if (pressCnt >= 5) {
                        Message msg3 = new Message();
                        msg3.what = MSG_SERVO_PLUS;
                        mHandler.sendMessage(msg3);
                        pressCnt = 0;
                    }
                }
                if (isMinusLongClick) {
                    pressCnt++;
                    if (pressCnt >= 5) {
                        Message msg3 = new Message();
                        msg3.what = MSG_SERVO_MINUS;
                        mHandler.sendMessage(msg3);
                        pressCnt = 0;
                    }
                }
            }
        }, 0, 50);
    }

    /**
     * Runs on the UI thread for every message posted to mHandler, and returns true so that the
     * Handler does no further dispatch.
     */
    class MsgCallBack implements Handler.Callback {

        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_HIDE_VIDEO_TITLE:
                    titleLayout.setVisibility(View.GONE);
                    break;
                case MSG_HALF_SECOND:
                    Heartbeat++; //心跳计数
                    if (Heartbeat > 5) {
                        postRpc("Heartbeat", 5, null, null, null);
                        Heartbeat = 0;
                    }
                    break;
                case MSG_SEND_TASK:
                    m_TaskFlag = !m_TaskFlag;
                    break;
                case MSG_HORIZONTAL_SLIDER_CHANGE:
                    controlArm();
                    break;
                // These act on plusId and minusId, the buttons last pressed, and do nothing once
                // that button's press flag has been cleared.
                case MSG_SERVO_PLUS:
                    servosPlus(plusId);
                    break;
                case MSG_SERVO_MINUS:
                    servosMinus(minusId);
                    break;
                // selectModeBck keeps the last mode reported as successful, and a failure restores
                // selectMode from it.
                case MSG_PLAYTYPE_SUCCESS:
                    selectModeBck = selectMode;
                    break;
                case MSG_PLAYTYPE_FAIL:
                    selectMode = selectModeBck;
                    break;
                // Sends curGetOriention through the same filtering path that the HandShakeX
                // directions use.
                case MSG_CONTROL_CAR:
                    sendOrientionCmd(curGetOriention);
                    break;
                default:
                    break;
            }
            return true;
        }
    }
}
