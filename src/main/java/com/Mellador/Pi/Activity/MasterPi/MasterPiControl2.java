/*
 * Remote-control screen for a robot with an arm. It shows the robot's camera stream in two
 * WebViews (normal and full screen), sends drive, servo, motor and light commands as RPC calls to
 * port 9030 on the robot, and saves camera snapshots. The robot address arrives in the "deviceip"
 * intent extra, and every stream, snapshot and RPC URL is built from it. A Timer thread ticks
 * every 50 ms and only counts and posts messages; MsgCallBack handles those messages on the main
 * thread. sliderValues holds the last servo positions sent, and the plus/minus buttons, the
 * sliders and the reset button all read and update it.
 */
package com.Mellador.Pi.Activity.MasterPi;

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
 * Serves as the click listener for the layout's buttons and as the joystick's direction listener;
 * the touch listeners for the other controls are set in onCreate.
 */
public class MasterPiControl2 extends Activity implements View.OnClickListener, HandShakeX.DirectionListener {
    /**
     * Limits for the servos in sliderValues rows 1 to 4; row 0 uses SERVO1_MAX in servosPlus and
     * SERVO1_MAX/SERVO1_MIN in controlArm.
     */
    private static final int SERVO_MAX = 90;
    private static final int SERVO_MIN = -90;

    /**
     * Upper limit for row 0 (servo ID 1): with steps of 2 from its start value of 4, one step
     * reaches 6, and after that the phone vibrates instead.
     */
    private static final int SERVO1_MAX = 6;
    private static final int SERVO1_MIN = -90;


    private WebView mVideoView;
    private WebView mFullScreenVideoView;
    private String _deviceIp = "";

    /**
     * Flipped on each MSG_SEND_TASK, so it changes once per 50 ms tick.
     */
    private boolean m_TaskFlag;
    private Vibrator mVibrator;
    /**
     * Set in onDestroy so that a timer tick still running returns before it touches views.
     */
    private boolean stopFlag;
    /**
     * timerCnt counts 50 ms ticks up to 10 (half a second), Heartbeat counts those half seconds,
     * and cntTitle counts ticks while the title bar is visible.
     */
    private int timerCnt = 0;
    private int Heartbeat = 0;
    private int timerURL = 0;
    /**
     * The value of selectMode before a change; MSG_PLAYTYPE_FAIL restores it and
     * MSG_PLAYTYPE_SUCCESS commits the new one.
     */
    private int selectMode = 0;
    private int selectModeBck = 0;
    private int cntTitle = 0;


    /**
     * Message codes posted to mHandler and dispatched in MsgCallBack.handleMessage.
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

    private Button leftDriftBtn;
    private Button rightDriftBtn;
    private Button leftSlideBtn;
    private Button rightSlideBtn;

    /**
     * The five servo rows share one index: row i pairs a slider, a label, a plus button, a minus
     * button and sliderValues[i]; row 0 drives servo ID 1 and row i > 0 drives ID i + 2.
     */
    private HorizontalController[] servoControls = new HorizontalController[5];

    private TextView[] servosText = new TextView[5];

    private ImageButton[] servosPlusButton = new ImageButton[5];
    private ImageButton[] servosMinusButton = new ImageButton[5];
    /**
     * Press state shared by the button touch listeners and the timer thread. A press flag means a
     * button is held; the long-click flag is set after 8 held ticks; plusId and minusId hold the
     * row pressed; pressCnt paces repeat steps for both buttons.
     */
    boolean isPlusLongClick = false;
    boolean isMinusLongClick = false;
    boolean plusPress = false;
    boolean minusPress = false;
    private int plusId = 0;
    private int minusId = 0;
    private int plusLongClickCnt = 0;
    private int minusLongClickCnt = 0;
    private int pressCnt = 0;

    private Handler mHandler;
    private RelativeLayout titleLayout;
    private RelativeLayout fullScreenLayout;
    private LinearLayout videoLayout;
    private LinearLayout rgbLightLayout;
    private Bitmap bmp;
    private SwitchButton switchButton;
    private RectangleColorPicker rectangleColorPicker;
    /** The colour last lit, which switching the light on again restores. */
    private int lightColor;

    Timer timerShow = new Timer();
    private boolean preStop = false;
    /**
     * Is -1 until the joystick is first used; onDirection then claims it for R.id.hand_shake.
     */
    private int touchViewId = -1;
    /**
     * Is reset to -20 after a stop, so a following direction such as 0 differs by 20 and is sent.
     */
    private int prevDirection = -20;

    private Queue<Integer> handShakeMsgQueue = new LinkedList<>();


    // 0-左 1-中 2-右
    private int[] hControlOriention = new int[5];
    /**
     * Start positions for servo IDs 1, 3, 4, 5 and 6. They match the SetPWMServo list in onCreate
     * and the reset button, so keep all three in step.
     */
    private int[] sliderValues = new int[]{4, 74, -80, 66, 0};

    /**
     * Read only for MSG_CONTROL_CAR; at -1, sendOrientionCmd treats it as a stop.
     */
    private int curGetOriention = -1;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_truckpi_control);

        // Created on the main thread, so MsgCallBack runs there and can change views for messages
        // posted from the timer thread.
        mHandler = new Handler(new MsgCallBack());
        titleLayout = (RelativeLayout) findViewById(R.id.titleView);
        rgbLightLayout = (LinearLayout) findViewById(R.id.rgb_light_layout);

        mVideoView = (WebView) findViewById(R.id.video);

        double videoWidth = 1280.0;
        double videoHeight = 480.0;

        double btn_hight = 100;

        // The initial scale is a percentage that fits a 1280x480 frame into the screen minus 100
        // dp for buttons. For example, on a 2340x1080 screen at density 3, height gives
        // (1080-300)*100/480 = 162.5 and width gives 2340*100/1280 ≈ 182.8; the smaller, 162,
        // keeps the whole frame visible.
        double hightScale = (GuidanceAtivity.screenHigh - DensityUtil.dip2px(this.getBaseContext(), (float) btn_hight)) * 100 / videoHeight;
        double widthScale = GuidanceAtivity.screenWidth * 100 / videoWidth;
        double minRatio = Math.min(hightScale, widthScale);
        mVideoView.setInitialScale((int) minRatio);
        // Touching the video shows the title bar and restarts its hide countdown; returning true
        // consumes the touch, so the WebView does not scroll or zoom.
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

        videoWidth = 640.0;
        videoHeight = 480.0;
        // The full-screen view assumes a 640x480 frame and takes the larger ratio, so the frame
        // fills the screen and may overflow one side.
        double hScale = MainActivity.screenHigh * 100 / videoHeight;
        double wScale = MainActivity.screenWidth * 100 / videoWidth;
        double maxRatio = Math.max(hScale, wScale);
        mFullScreenVideoView.setInitialScale((int) maxRatio);
        WebSettings videoSettings = mFullScreenVideoView.getSettings();
        videoSettings.setUseWideViewPort(true);
        videoSettings.setLoadWithOverviewMode(true);

        // Consumes only move events, so the full-screen stream cannot be dragged while other
        // touches still reach the WebView.
        mFullScreenVideoView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return event.getAction() == MotionEvent.ACTION_MOVE;
            }
        });
        HandShakeX handShake = (HandShakeX) findViewById(R.id.hand_shake);
        handShake.setDirectionListener(this);

        videoLayout = (LinearLayout) findViewById(R.id.video_layout);
        servoControls[0] = (HorizontalController) findViewById(R.id.horizontal_controller1);
        servoControls[1] = (HorizontalController) findViewById(R.id.horizontal_controller2);
        servoControls[2] = (HorizontalController) findViewById(R.id.horizontal_controller3);
        servoControls[3] = (HorizontalController) findViewById(R.id.horizontal_controller4);
        servoControls[4] = (HorizontalController) findViewById(R.id.horizontal_controller5);

        // Rows 0 and 4 get named labels here; the other rows are labelled "ID<n>:" once they
        // change.
        servosText[0] = (TextView) findViewById(R.id.servo1Text);
        servosText[0].setText(getString(R.string.armpi_hand) + "0");
        servosText[1] = (TextView) findViewById(R.id.servo2Text);
        servosText[2] = (TextView) findViewById(R.id.servo3Text);
        servosText[3] = (TextView) findViewById(R.id.servo4Text);
        servosText[4] = (TextView) findViewById(R.id.servo5Text);
        servosText[4].setText(getString(R.string.armpi_bottom) + "0");

        servosPlusButton[0] = (ImageButton) findViewById(R.id.left_button1);
        servosPlusButton[1] = (ImageButton) findViewById(R.id.right_button2);
        servosPlusButton[2] = (ImageButton) findViewById(R.id.left_button3);
        servosPlusButton[3] = (ImageButton) findViewById(R.id.left_button4);
        servosPlusButton[4] = (ImageButton) findViewById(R.id.right_button5);
        // Each button's tag must parse as its row index, or Integer.parseInt throws on the first
        // touch.
        for (int i = 0; i < servosPlusButton.length; i++) {
            servosPlusButton[i].setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    String tag = (String) v.getTag();
                    int index = Integer.parseInt(tag);
                    switch (event.getAction()) {
                        // Down only marks the press. A tap steps once on release, while holding
                        // lets the timer post repeated steps.
                        case MotionEvent.ACTION_DOWN:
                            isPlusLongClick = false;
                            pressCnt = 0;
                            plusId = index;
                            plusPress = true;
                            break;
                        case MotionEvent.ACTION_UP:
                            isPlusLongClick = false;
                            if (plusPress)
                                servosPlus(index);
                            plusPress = false;
                            break;
                        case MotionEvent.ACTION_CANCEL:
                            isPlusLongClick = false;
                            plusPress = false;
                            break;
                        default:
                            break;
                    }
                    // Returning false leaves the button's own pressed-state handling in place.
                    return false;
                }
            });
        }
        servosMinusButton[0] = (ImageButton) findViewById(R.id.right_button1);
        servosMinusButton[1] = (ImageButton) findViewById(R.id.left_button2);
        servosMinusButton[2] = (ImageButton) findViewById(R.id.right_button3);
        servosMinusButton[3] = (ImageButton) findViewById(R.id.right_button4);
        servosMinusButton[4] = (ImageButton) findViewById(R.id.left_button5);
        for (int i = 0; i < servosMinusButton.length; i++) {
            servosMinusButton[i].setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    String tag = (String) v.getTag();
                    int index = Integer.parseInt(tag);
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            isMinusLongClick = false;
                            pressCnt = 0;
                            minusPress = true;
                            minusId = index;
                            break;
                        case MotionEvent.ACTION_UP:
                            isMinusLongClick = false;
                            if (minusPress)
                                servosMinus(index);
                            minusPress = false;
                            break;
                        case MotionEvent.ACTION_CANCEL:
                            isMinusLongClick = false;
                            minusPress = false;
                            break;
                        default:
                            break;
                    }
                    return false;
                }
            });
        }
        leftDriftBtn = (Button) findViewById(R.id.left_drift);
        rightDriftBtn = (Button) findViewById(R.id.right_drift);
        leftDriftBtn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // Four pairs, each of a motor number and 100, sent on press; release or
                        // cancel sends zeros for all four. The right-hand buttons send -100
                        // instead.
                        int[] params1 = {1, 100, 2, 100, 3, 100, 4, 100};
                        postRpc("SetBrushMotor", 1, params1, null, null);
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        int[] params2 = {1, 0, 2, 0, 3, 0, 4, 0};
                        postRpc("SetBrushMotor", 1, params2, null, null);
                        break;
                    default:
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
                        int[] params1 = {1, -100, 2, -100, 3, -100, 4, -100};
                        postRpc("SetBrushMotor", 1, params1, null, null);
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        int[] params2 = {1, 0, 2, 0, 3, 0, 4, 0};
                        postRpc("SetBrushMotor", 1, params2, null, null);
                        break;
                    default:
                        break;
                }
                return false;
            }
        });

        // All sliders start in the middle (1), so controlArm moves nothing until one is pushed
        // aside.
        for (int i = 0; i < hControlOriention.length; i++) {
            hControlOriention[i] = 1;
        }

        mVibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);

        for (int i = 0; i < servoControls.length; i++) {
            // Only stores which side each slider is on. The timer sees any side other than the
            // middle and posts MSG_HORIZONTAL_SLIDER_CHANGE each tick, so a held slider moves its
            // servo by 2 every 50 ms.
            servoControls[i].setHorizontalChangeListener(new HorizontalController.HorizontalChangeListener() {
                @Override
                public void onHorizontalChange(View v, int orientation) {
                    String tag = (String) v.getTag();
                    int index = Integer.parseInt(tag);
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
                        default:
                            break;
                    }
                    mHandler.sendMessage(msg);
                }
            });
        }

        leftSlideBtn = (Button) findViewById(R.id.left_slide);
        leftSlideBtn.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        int[] params1 = {1, 100, 2, 100, 3, 100, 4, 100};
                        postRpc("SetBrushMotor", 1, params1, null, null);
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        int[] params2 = {1, 0, 2, 0, 3, 0, 4, 0};
                        postRpc("SetBrushMotor", 1, params2, null, null);
                        break;
                    default:
                        break;
                }
                return false;
            }
        });

        rightSlideBtn = (Button) findViewById(R.id.right_slide);
        rightSlideBtn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        int[] params1 = {1, -100, 2, -100, 3, -100, 4, -100};
                        postRpc("SetBrushMotor", 1, params1, null, null);
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        int[] params2 = {1, 0, 2, 0, 3, 0, 4, 0};
                        postRpc("SetBrushMotor", 1, params2, null, null);
                        break;
                    default:
                        break;
                }
                return false;
            }
        });


        switchButton = (SwitchButton) findViewById(R.id.switch_button);
        switchButton.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SwitchButton view, boolean isChecked) {
                // Switching on reapplies the colour last lit, and switching off sends all zeros
                // to turn the light dark.
                if (isChecked) {
                    // 根据取色器当前的颜色来设置
                    onColorChange(lightColor);
                } else {
                    int[] params = {0, 0, 0, 0};
                    postRpc("SetSonarRGB", 1, params, null, null);
                }
            }
        });
        // Each picked colour goes straight to the light and sets the switch on.
        rectangleColorPicker = (RectangleColorPicker) findViewById(R.id.rect_color_picker);
        rectangleColorPicker.setColorListener(new RectangleColorPicker.ColorListener() {
            @Override
            public void onColorSelected(int pickedColor) {
                onColorChange(pickedColor);
            }
        });

        Intent intent = getIntent();
        // Every later URL is built from this address; the video stream is served on port 8080.
        _deviceIp = intent.getStringExtra("deviceip");
        String masterUrl = "http://" + _deviceIp;
        String curUrl = masterUrl + ":8080/?action=stream?dummy=param.mjpg";
        mVideoView.loadUrl(curUrl);
        mVideoView.getBackground();
        mFullScreenVideoView.loadUrl(curUrl);

        int bkcolor = 0x00000000;
        mFullScreenVideoView.setBackgroundColor(bkcolor);

        // At start-up the screen sends LoadFunc 1, then the servo start positions, then a red
        // light.
        postRpc("LoadFunc", 1, new int[]{1}, null, null);
        // 初始化各个舵机的值
        int[] params2 = {1000, 1, 4, 3, 74, 4, -80, 5, 66, 6, 0};
        // A leading 1000, then ID/value pairs 1:4, 3:74, 4:-80, 5:66 and 6:0, the same values as
        // sliderValues.
        postRpc("SetPWMServo", 1, params2, null, null);
        // 0xFFFF0000 splits into red 255, green 0 and blue 0 in onColorChange.
        onColorChange(0xFFFF0000);

        stopFlag = false;

        // Started last, after every view the timer and touch handlers use has been found.
        setVideoViewTouch();

        SetTimerTaskShowHide();


    }

    /**
     * Stores the colour so the switch can restore it, splits out the 8-bit channels and ignores
     * alpha (0xFF80FF40 gives 128, 255, 64), sends them, and shows the switch as on.
     */
    private void onColorChange(int pickedColor) {
        lightColor = pickedColor;
        int red = (pickedColor & 0x00ff0000) >> 16;
        int green = (pickedColor & 0x0000ff00) >> 8;
        int blue = (pickedColor & 0x000000ff);
        // 将 (255, 0, 15) 修正为纯红
        if (red == 255 && green == 0 && blue == 15) {
            blue = 0;
        }
        Log.d("colorpicker", "red:" + red + "    green:" + green + "     blue:" + blue);
        int[] params = {0, red, green, blue};
        postRpc("SetSonarRGB", 1, params, null, null);

        switchButton.setChecked(true);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    @Override
    public synchronized void onDirection(int direction) {
        if (touchViewId != R.id.hand_shake) {
            if (touchViewId > 0) {
                return;
            }
            touchViewId = R.id.hand_shake;
        }
        sendOrientionCmd(direction);
    }

    /**
     * 发送方向消息给服务器
     *
     * @param direction 方向
     */
    private void sendOrientionCmd(int direction) {
        // Both -1 and -2 mean stop. One stop is sent, and repeated stops are dropped until a real
        // direction arrives.
        if (direction == -2 || direction == -1) {
            if (!preStop) {
                Log.e("hiwonder4", "停止");
                postRpc("SetMovementAngle", 1, new int[]{-1}, null, null);
                prevDirection = -20;
                preStop = true;
            }
        } else {
            preStop = false;
            Log.e("hiwonder2", String.valueOf(direction));
            // A change of 15 or less is not sent, which filters out small jitters: after 30 is
            // sent, 40 is skipped and 46 is sent.
            if (Math.abs(prevDirection - direction) > 15) {
                postRpc("SetMovementAngle", 1, new int[]{direction}, null, null);
                prevDirection = direction;
                Log.i("hiwonder4", "direction:" + direction);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        // Stops the robot's movement whenever this screen leaves the foreground.
        postRpc("SetMovementAngle", 1, new int[]{-1}, null, null);
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Shutdown order: halt the timer's work, unload on the robot, blank and destroy both
        // WebViews, cancel the timer, and drop queued messages that would reach destroyed views.
        stopFlag = true;
        postRpc("UnloadFunc", 5, null, null, null);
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

    /**
     * Steps one row up by 2 and sends only that servo; at the limit it clamps and vibrates
     * instead. It is called on button release and by MSG_SERVO_PLUS while the button is held. For
     * example, row 1 at 88 sends 90, and the next call finds 90 not below 90 and vibrates.
     */
    private void servosPlus(int index) {
        if (!plusPress)
            return;
        int servoId;
        int servoMax = SERVO_MAX;
        if (index == 0) {
            servoId = 1;
            servoMax = SERVO1_MAX;
        } else {
            servoId = index + 2;
        }
        // The limit is tested on the value before the 2 is added.
        if (sliderValues[index] < servoMax) {
            int[] params = {50, servoId, sliderValues[index] + 2};
            sliderValues[index] = sliderValues[index] + 2;
            postRpc("SetPWMServo", 1, params, null, null);
        } else {
            sliderValues[index] = servoMax;
            playVibrator();
        }
        // Rows 0 and 4 are labelled by name; the others by servo ID.
        if (index == 0) {
            servosText[index].setText(getString(R.string.armpi_hand) + String.valueOf(sliderValues[index]));
        } else if (index == 4) {
            servosText[index].setText(getString(R.string.armpi_bottom) + String.valueOf(sliderValues[index]));
        } else {
            servosText[index].setText("ID" + String.valueOf(index + 2) + ":" + String.valueOf(sliderValues[index]));
        }
    }

    /**
     * Mirror of servosPlus: steps down by 2 toward SERVO_MIN, clamps and vibrates at the limit,
     * and returns early once the button is released.
     */
    private void servosMinus(int index) {
        if (!minusPress)
            return;
        int servoId;
        int servoMin = SERVO_MIN;
        if (index == 0) {
            servoId = 1;
        } else {
            servoId = index + 2;
        }
        if (sliderValues[index] > servoMin) {
            int[] params = {50, servoId, sliderValues[index] - 2};
            sliderValues[index] = sliderValues[index] - 2;
            postRpc("SetPWMServo", 1, params, null, null);
        } else {
            sliderValues[index] = servoMin;
            playVibrator();
        }
        if (index == 0) {
            servosText[index].setText(getString(R.string.armpi_hand) + String.valueOf(sliderValues[index]));
        } else if (index == 4) {
            servosText[index].setText(getString(R.string.armpi_bottom) + String.valueOf(sliderValues[index]));
        } else {
            servosText[index].setText("ID" + String.valueOf(index + 2) + ":" + String.valueOf(sliderValues[index]));
        }
    }

    private void postRpc(String action, int type, int[] intValues, String[] stringValues, float[] floatValues) {
        String masterUrl = "http://" + _deviceIp;
        String curUrl = masterUrl + ":9030/";
        ZyNetHttps.getInstances()
                .newBuilder(curUrl, action)
                .tag(MasterPiControl2.this)
                .type(type)
                .params_array(intValues, stringValues, floatValues)
                .RPC();
    }

    /**
     * Only touches in the top sixth of the screen show the title bar; with screenHigh at 1080,
     * that means y below 180. Returning true consumes every touch on the video area.
     */
    public void setVideoViewTouch() {
        videoLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getY() < GuidanceAtivity.screenHigh / 6) {
                    titleLayout.setVisibility(View.VISIBLE);
                    cntTitle = 0;
                }
                return true;
            }
        });
    }

    /**
     * Fetches a snapshot on a worker thread, because Android rejects network I/O on the main
     * thread. Any exception drops the photo with no message, including a file in the folder whose
     * name lacks the "_" and double-space pattern. The confirmation toast is shown once the photo
     * is written.
     */
    private void getBitmap() {
        Thread thread = new Thread() {
            @Override
            public void run() {
                // The class lock lets only one snapshot thread at a time scan the folder and
                // write, so two quick taps cannot pick the same number.
                synchronized (MasterPiControl2.class) {
                try {
                    // 根据url获取流
                    String preUrl = "http://" + _deviceIp;
                    String curUrl = preUrl + ":8080/?action=snapshot";
                    URL url = new URL(curUrl);
                    InputStream is = url.openStream();
                    // 根据流获取位图
                    Bitmap bmp;
                    // A missing stream or an image that cannot be decoded returns without saving.
                    if (is != null) {
                        bmp = BitmapFactory.decodeStream(is);
                        is.close();
                    } else {
                        return;
                    }
                    if (bmp == null) {
                        return;
                    }
                    // Only the time of day goes into the name, for example 10-15-30.
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH-mm-ss");
                    Date curDate = new Date(System.currentTimeMillis());
                    String time = simpleDateFormat.format(curDate);
                    // The next number is one above the highest "IMG _NN" found. "IMG _07  10-15-30.jpg" gives 7,
                    // so the new file is "IMG _08  HH-mm-ss.jpg"; other names are skipped, and an empty or
                    // missing folder gives 01.
                    int index = DisplayUtils.nextPhotoNumber(new File(MainActivity.photofile_path));
                    FileOutputStream photofile;
                    // Numbers below 10 get a leading zero, so 8 gives "IMG _08  10-15-30.jpg" and
                    // 12 gives "IMG _12  10-15-30.jpg", keeping the "IMG _NN" form the scan reads.
                    if (index < 10) {
                        photofile = new FileOutputStream(MainActivity.photofile_path + "/IMG _0" + index + "  " + time + ".jpg");
                    } else
                        photofile = new FileOutputStream(MainActivity.photofile_path + "/IMG _" + index + "  " + time + ".jpg");

                    if (photofile != null) {
                        // Written as JPEG at quality 100.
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
                        // A Toast must be shown from the UI thread, hence runOnUiThread.
                        runOnUiThread(() -> Toast.makeText(getBaseContext(), getString(R.string.video_take_photo_text) + MainActivity.photofile_path, Toast.LENGTH_LONG).show());
                    }
                } catch (Exception e) {
                }
                }
            }
        };
        thread.start();
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.left_button:
                // Unloads on the robot before closing; the back key only finishes, which leaves
                // the unload to onDestroy.
                postRpc("UnloadFunc", 5, null, null, null);
                finish();
                break;
            case R.id.reset_btn:
                // Sends the same start list as onCreate, then sets sliderValues and the labels to
                // match, so later steps start from the positions sent.
                int[] params2 = {1000, 1, 4, 3, 74, 4, -80, 5, 66, 6, 0};
                postRpc("SetPWMServo", 1, params2, null, null);

                sliderValues[0] = 4;
                sliderValues[1] = 74;
                sliderValues[2] = -80;
                sliderValues[3] = 66;
                sliderValues[4] = 0;
                servosText[0].setText(getString(R.string.armpi_hand) + String.valueOf(sliderValues[0]));
                servosText[1].setText("ID3:" + String.valueOf(sliderValues[1]));
                servosText[2].setText("ID4:" + String.valueOf(sliderValues[2]));
                servosText[3].setText("ID5:" + String.valueOf(sliderValues[3]));
                servosText[4].setText(getString(R.string.armpi_bottom) + String.valueOf(sliderValues[4]));
                break;
            case R.id.hide_view:
                titleLayout.setVisibility(View.GONE);
                break;
            case R.id.contact_button:
                ContactDialog.createDialog(getFragmentManager());
                break;
            case R.id.video_take_photo:
                getBitmap();
                // The confirmation is shown by the background thread once the photo is written.
                break;
            case R.id.fullscreen:
                // Hides the normal video and title bar and shows the full-screen layout; the back
                // button reverses all three.
                videoLayout.setVisibility(View.GONE);
                titleLayout.setVisibility(View.GONE);
                fullScreenLayout.setVisibility(View.VISIBLE);
                break;
            case R.id.fullscreen_back_button:
                videoLayout.setVisibility(View.VISIBLE);
                titleLayout.setVisibility(View.VISIBLE);
                fullScreenLayout.setVisibility(View.GONE);
                break;
            default:
                break;
        }
    }

    /**
     * Runs on each tick while any slider is off-centre, stepping each off-centre row by 2. The
     * sign depends on the row: left raises rows 0, 2 and 3 and lowers rows 1 and 4, and right does
     * the reverse. Rows at a limit clamp and vibrate, and rows in the middle are untouched. For
     * example, row 2 at -80 held left goes to -78, then -76, and so on.
     */
    private void controlArm() {
        int[] params2 = null;
        int servoMax = SERVO_MAX;
        int servoMin = SERVO_MIN;
        for (int i = 0; i < hControlOriention.length; i++) {
            switch (hControlOriention[i]) {
                case 0:
                    switch (i) {
                        case 0:
                            if (sliderValues[i] < SERVO1_MAX) {
                                params2 = new int[]{50, 1, sliderValues[i] + 2};
                                sliderValues[i] = sliderValues[i] + 2;
                                postRpc("SetPWMServo", 1, params2, null, null);
                            } else {
                                sliderValues[i] = SERVO1_MAX;
                                playVibrator();
                            }
                            servosText[i].setText(getString(R.string.armpi_hand) + String.valueOf(sliderValues[i]));
                            break;
                        case 1:
                        case 4:
                            if (sliderValues[i] > servoMin) {
                                params2 = new int[]{50, i + 2, sliderValues[i] - 2};
                                sliderValues[i] = sliderValues[i] - 2;
                                postRpc("SetPWMServo", 1, params2, null, null);
                            } else {
                                sliderValues[i] = servoMin;
                                playVibrator();
                            }
                            if (i == 4) {
                                servosText[i].setText(getString(R.string.armpi_bottom) + String.valueOf(sliderValues[i]));
                            } else {
                                servosText[i].setText("ID" + String.valueOf(i + 2) + ":" + String.valueOf(sliderValues[i]));
                            }
                            break;
                        case 2:
                        case 3:
                            if (sliderValues[i] < servoMax) {
                                params2 = new int[]{50, i + 2, sliderValues[i] + 2};
                                sliderValues[i] = sliderValues[i] + 2;
                                postRpc("SetPWMServo", 1, params2, null, null);
                            } else {
                                sliderValues[i] = servoMax;
                                playVibrator();
                            }
                            servosText[i].setText("ID" + String.valueOf(i + 2) + ":" + String.valueOf(sliderValues[i]));
                            break;
                    }

                    break;
                case 2:
                    switch (i) {
                        case 0:
                            if (sliderValues[i] > SERVO1_MIN) {
                                params2 = new int[]{50, 1, sliderValues[i] - 2};
                                sliderValues[i] = sliderValues[i] - 2;
                                postRpc("SetPWMServo", 1, params2, null, null);
                            } else {
                                sliderValues[i] = SERVO1_MIN;
                                playVibrator();
                            }
                            servosText[i].setText(getString(R.string.armpi_hand) + String.valueOf(sliderValues[i]));
                            break;
                        case 1:
                        case 4:
                            if (sliderValues[i] < servoMax) {
                                params2 = new int[]{50, i + 2, sliderValues[i] + 2};
                                sliderValues[i] = sliderValues[i] + 2;
                                postRpc("SetPWMServo", 1, params2, null, null);
                            } else {
                                sliderValues[i] = servoMax;
                                playVibrator();
                            }
                            if (i == 4) {
                                servosText[i].setText(getString(R.string.armpi_bottom) + String.valueOf(sliderValues[i]));
                            } else {
                                servosText[i].setText("ID" + String.valueOf(i + 2) + ":" + String.valueOf(sliderValues[i]));
                            }
                            break;
                        case 2:
                        case 3:
                            if (sliderValues[i] > servoMin) {
                                params2 = new int[]{50, i + 2, sliderValues[i] - 2};
                                sliderValues[i] = sliderValues[i] - 2;
                                postRpc("SetPWMServo", 1, params2, null, null);
                            } else {
                                sliderValues[i] = servoMin;
                                playVibrator();
                            }
                            servosText[i].setText("ID" + String.valueOf(i + 2) + ":" + String.valueOf(sliderValues[i]));
                            break;
                    }
                    break;
            }
        }
    }

    /**
     * A 30 ms buzz marks a limit; nothing happens if no vibrator service was returned.
     */
    private void playVibrator() {
        if (mVibrator != null) {
            mVibrator.vibrate(30);
        }
    }

    /**
     * Ticks run on the Timer's thread every 50 ms and only read state and post messages, leaving
     * view changes to mHandler. The title bar hides after 501 visible ticks (about 25 s),
     * MSG_HALF_SECOND comes every 10 ticks, a long press starts after 8 held ticks, and a held
     * button then steps every 5 ticks (about 250 ms).
     */
    private void SetTimerTaskShowHide() {
        timerShow.schedule(new TimerTask() {
            @Override
            public void run() {
                if (stopFlag)
                    return;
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

                // 每50ms发送一次任务消息
                Message msg = new Message();
                msg.what = MSG_SEND_TASK;
                mHandler.sendMessage(msg);
                timerCnt++;
                if (timerCnt >= 10) {
                    Message msg1 = new Message();
                    msg1.what = MSG_HALF_SECOND;
                    mHandler.sendMessage(msg1);
                    timerCnt = 0;
                }

                boolean flag = false;
                // Any off-centre row triggers one message per tick, and controlArm then handles
                // all rows.
                for (int i = 0; i < hControlOriention.length; i++) {
                    if (hControlOriention[i] == 0 || hControlOriention[i] == 2)
                        flag = true;
                }
                if (flag) {
                    Message msg1 = new Message();
                    msg1.what = MSG_HORIZONTAL_SLIDER_CHANGE;
                    mHandler.sendMessage(msg1);
                }
                // The hold counter restarts once the button is released or the long press has
                // begun.
                if (plusPress && !isPlusLongClick) {
                    plusLongClickCnt++;
                    if (plusLongClickCnt > 7) {
                        plusLongClickCnt = 0;
                        isPlusLongClick = true;
                    }
                } else {
                    plusLongClickCnt = 0;
                }
                if (minusPress && !isMinusLongClick) {
                    minusLongClickCnt++;
                    if (minusLongClickCnt > 7) {
                        minusLongClickCnt = 0;
                        isMinusLongClick = true;
                    }
                } else {
                    minusLongClickCnt = 0;
                }
                // pressCnt is one counter for both buttons, so holding both adds to it twice per
                // tick.
                if (isPlusLongClick) {
                    pressCnt++;
                    if (pressCnt >= 5) {
                        Message msg1 = new Message();
                        msg1.what = MSG_SERVO_PLUS;
                        mHandler.sendMessage(msg1);
                        pressCnt = 0;
                    }
                }
                if (isMinusLongClick) {
                    pressCnt++;
                    if (pressCnt >= 5) {
                        Message msg1 = new Message();
                        msg1.what = MSG_SERVO_MINUS;
                        mHandler.sendMessage(msg1);
                        pressCnt = 0;
                    }
                }
            }
        }, 0, 50);
    }

    /**
     * Runs on the main thread through mHandler and returns true for every message, so no further
     * handling follows.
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
                case MSG_HALF_SECOND:// 500毫秒
                    Heartbeat++;
                    // Heartbeat above 5 means every 6th half-second, so a Heartbeat RPC goes out
                    // about every 3 s.
                    if (Heartbeat > 5) {
                        postRpc("Heartbeat", 5, null, null, null);
                        Heartbeat = 0;
                    }
                    break;
                case MSG_SEND_TASK:
                    m_TaskFlag = !m_TaskFlag;
                    break;
                case MSG_HIDE_ATTITUDE:
                    break;
                case MSG_PLAYTYPE_SUCCESS:
                    selectModeBck = selectMode;
                    break;
                case MSG_PLAYTYPE_FAIL:
                    selectMode = selectModeBck;
                    break;
                case MSG_HORIZONTAL_SLIDER_CHANGE:
                    controlArm();
                    break;
                // plusId and minusId are the rows last pressed, set on ACTION_DOWN.
                case MSG_SERVO_PLUS:
                    servosPlus(plusId);
                    break;
                case MSG_SERVO_MINUS:
                    servosMinus(minusId);
                    break;
                case MSG_CONTROL_CAR:
                    sendOrientionCmd(curGetOriention);
                default:
                    break;
            }
            return true;
        }
    }


}
