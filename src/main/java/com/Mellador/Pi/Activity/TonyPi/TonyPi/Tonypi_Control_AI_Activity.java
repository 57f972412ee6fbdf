/*
 * Drives a remote device that runs named actions and has PWM servos, and shows its camera stream
 * from the device at the intent's IP in two WebViews. Every command goes out as an HTTP RPC to
 * port 9030 of that device through the two postRpc overloads. A joystick view, two turn buttons,
 * swipes and double taps on the video, and dialog buttons become RunAction, SetPWMServo,
 * SingAndDance, StandUp and other calls. A 100 ms java.util.Timer posts to the main-thread
 * Handler, which hides the title bar after a while, sends a periodic Heartbeat, repeats the
 * joystick's drive command on every tick and times long presses on the custom buttons. Joystick
 * state lives in HandShakeMsgType, control and one, pickFlag switches drive commands to their
 * catch_ball form, and curMode is kept in SharedPreferences.
 */
package com.Mellador.Pi.Activity.TonyPi.TonyPi;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.Mellador.Pi.Delay;
import com.Mellador.Pi.GuidanceAtivity;
import com.Mellador.Pi.MainActivity;
import com.Mellador.Pi.R;
import com.Mellador.Pi.component.HandShake;
import com.Mellador.Pi.connect.TcpSocket;
import com.Mellador.Pi.utils.DisplayUtils;
import com.Mellador.Pi.utils.Toast_xiaomi;
import com.Mellador.Pi.widget.ContactDialog;
import com.Mellador.Pi.widget.InputStrActionDialog;
import com.deng.netlibrary.netLib.ZyNetHttps;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class Tonypi_Control_AI_Activity extends Activity implements HandShake.DirectionListener, View.OnTouchListener, View.OnClickListener {
    /**
     * Filled from the "deviceip" intent extra in onCreate; the stream URL in onResume and the RPC
     * URL in both postRpc overloads are rebuilt from it on every use.
     */
    private String _deviceIp = "";
    private Bitmap bmp;
    private FileOutputStream photofile;

    private WebView mFullScreenVideoView;
    private RelativeLayout fullScreenLayout;
    private LinearLayout videoLayout;

    /**
     * Shared by both turn-button listeners: timeDown is stamped on press, and each later MOVE
     * compares its own time with it against 500 ms.
     */
    boolean isLongClick;
    long timeDown;

    long timeMove;

    private Button ibtn_left1,ibtn_right1;
    /**
     * Public statics that each onCreate overwrites with the current display's pixel size.
     */
    public static int screenWidth;//屏幕宽度
    public static int screenHight;//屏幕高度


    /**
     * Pulse limits for the two head servos: onFling clamps servo20Angle to the vertical pair and
     * servo19Angle to the horizontal pair, moving by servoStep per fling.
     */
    static final int maxAngle_vertical = 2000;//最大值竖直
    static final int minAngle_vertical = 1000;//最小值竖直
    static final int maxAngle_horizontal = 2500;//最大值水平
    static final int minAngle_horizontal = 500;//最小值水平
    static final int servoStep = 50;
    /**
     * A fling counts only when it covers more than 20 px along its main axis and GestureDetector
     * reports more than 200 px/s on that axis.
     */
    private static final int FLING_MIN_DISTANCE = 20;
    private static final int FLING_MIN_VELOCITY = 200;
    private WebView mVideoView;

    private SharedPreferences sp;
    private Locale locale ;
    /**
     * Closed and cleared by disconnectAllSocket in onPause; null means there is nothing to close.
     */
    TcpSocket playTypeSocket = null;
    TcpSocket dataSocket = null;
    private LinearLayout normalModeLayout;
    private GridLayout carryModeLayout;
    private GridLayout kickModeLayout;

    /**
     * Built in onCreate on the main thread with MsgCallBack; the timer's runnables and messages
     * all go through it, so every view change and RPC from the tick runs on the main thread.
     */
    private Handler mHandler;
    /**
     * Message codes dispatched by MsgCallBack; the timer sends MSG_HIDE_VIDEO_TITLE,
     * MSG_SEND_TASK, MSG_HALF_SECOND and MSG_DISTANCE_UPDATA.
     */
    public final static int MSG_HIDE_VIDEO_TITLE = 1;
    public static final int MSG_HIDE_HANDSHAKE = 2;
    public static final int MSG_SEND_TASK = 3;
    public static final int MSG_HIDE_ATTITUDE = 4;
    public static final int MSG_HALF_SECOND = 5;
    public static final int MSG_DISTANCE_UPDATA = 6;
    public static final int MSG_PLAYTYPE_SUCCESS = 7;
    public static final int MSG_PLAYTYPE_FAIL = 8;

    /**
     * Last joystick direction: 0 to 3 while the stick is pushed, -1 after it is centred, -2 for an
     * invalid direction; onCreate starts it at -2.
     */
    private int HandShakeMsgType;

    /**
     * Chooses the text MSG_PLAYTYPE_SUCCESS shows: 0 and 1 each pick a string, any other value
     * shows no toast.
     */
    private int toast = 0;
    /**
     * Ticks since the last MSG_HALF_SECOND; the turn buttons reset it on press and on a long-press
     * move, which delays the next half-second message.
     */
    private int timerCnt = 0;
    /**
     * selectModeBck holds the last confirmed value; MSG_PLAYTYPE_SUCCESS copies selectMode into it
     * and MSG_PLAYTYPE_FAIL copies it back.
     */
    private int selectMode = 0;
    private int selectModeBck = 0;

    private RelativeLayout titleLayout;
    /**
     * Counts ticks while the title bar is visible; touches on the video reset it to 0 so the bar
     * stays up.
     */
    private int cntTitle = 0;

    /**
     * Set while a custom action button is held down; MSG_HALF_SECOND counts timerCntButton up only
     * while it is true.
     */
    private boolean startCntFlag = false;     //长按按钮时候启动计数器
    private int timerCntButton = 0;           //计数器计数器个数

    /**
     * Flipped on every tick by MSG_SEND_TASK.
     */
    private boolean m_TaskFlag;
    /**
     * Counts MSG_HALF_SECOND messages; the seventh one sends a Heartbeat RPC and resets it.
     */
    private int Heartbeat = 0;
    Timer timerShow = new Timer();
    /**
     * Set in onPause and cleared in onResume; the tick runnable returns at once while it is true.
     */
    private boolean stopFlag = false;
    /**
     * Which custom slot, 1 to 5, is being held; 0 until a custom button has been pressed, and the
     * edit dialog uses index indexCustom - 1 into actionsList.
     */
    private int indexCustom = 0;

    /**
     * Cleared only when a fling starts from a limit that is already reached, and set back to true
     * in the same call after the vibration.
     */
    private boolean msgNeedSend = true;
    /**
     * Both head servos start at 1500, the middle of each range; resetAllServo puts them back
     * there.
     */
    private int servo19Angle = 1500;
    private int servo20Angle = 1500;
    private GestureDetector mGestureDetector = null;
    /**
     * -1 until the joystick reports; the first onDirection call claims it for the hand_shake view.
     */
    private int touchViewId=-1;
    private int cntHandShake = 0;
    /**
     * 1 after a turn button passes its 500 ms long-press point, 0 after release.
     */
    private int pressState=0;
    private Vibrator mVibrator;



    /**
     * True between a turn button's press and its release or cancel.
     */
    boolean Press;
    /**
     * Set by directions 0, 1 and 2 and cleared when the stick is centred or invalid; while set, a
     * change of direction makes the next tick send the "0","1" action before the new one.
     */
    boolean one=false;
    /**
     * Direction seen on the previous tick; starting outside -2..3 makes the first comparison
     * unequal.
     */
    int lastHandShakeMsgType=5;
    /**
     * Holds five entries after readCustom; entry i belongs to customViewList[i] and supplies its
     * label and the action it sends.
     */
    ArrayList<Tonypi_Control_AI_Activity.Actions> actionsList = new ArrayList<>();

    /**
     * Filled when the custom action dialog opens; readCustom labels these five buttons.
     */
    private Button[] customViewList = new Button[5];

    /**
     * url is the camera stream address; urll is rebuilt by each postRpc call as the RPC base
     * address.
     */
    private String url,urll;

    /**
     * Wires views, listeners and timers, then applies the saved mode. mHandler is created before
     * SetTimerTaskShowHide because the timer posts to it, and changeMode runs last because it
     * needs sp and the three mode layouts.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tonypi_ai_control);
        Log.e("VideoActivity", "onCreate");


        mHandler = new Handler(new MsgCallBack());
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        screenWidth = dm.widthPixels;
        screenHight = dm.heightPixels;
        Log.e("niubility","屏幕高："+screenHight);
        mVibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        titleLayout = (RelativeLayout) findViewById(R.id.titleView);
        mVideoView = (WebView) findViewById(R.id.video);
        // Initial zoom in percent, taken from screen sizes held in GuidanceAtivity's static
        // fields; for a 2340×1080 screen, min(100·1080/480 = 225, 100·2340·3/2688 ≈ 261.2) gives
        // 225.
        double initScale = Math.min(100d * GuidanceAtivity.screenHigh / 480, 100d * GuidanceAtivity.screenWidth * 3 / 2688); //根据屏幕高宽比计算初始缩放
        mVideoView.setInitialScale((int) initScale);
        videoLayout = (LinearLayout) findViewById(R.id.video_layout);
        fullScreenLayout = (RelativeLayout) findViewById(R.id.fullscreen_layout);
        mFullScreenVideoView = (WebView) findViewById(R.id.fullscreen_video);
        // Full-screen zoom uses MainActivity's static sizes and the larger ratio so the stream
        // fills the screen; for 2340×1080, max(225, 100·2340/640 ≈ 365.6) truncates to 365.
        double fullInitScale = Math.max(100d * MainActivity.screenHigh / 480, 100d * MainActivity.screenWidth / 640); //根据屏幕高宽比计算初始缩放
        mFullScreenVideoView.setInitialScale((int) fullInitScale);
        WebSettings webSettings = mFullScreenVideoView.getSettings();
        webSettings.setUseWideViewPort(true); // 将图片调整到适应webview的大小
        webSettings.setLoadWithOverviewMode(true); // 缩放至屏幕的大小

        // Consumes only MOVE events, so the full-screen stream cannot be scrolled while taps still
        // reach the WebView.
        mFullScreenVideoView.setOnTouchListener((v, event) -> event.getAction() == MotionEvent.ACTION_MOVE);
        HandShake handshake = (HandShake) findViewById(R.id.hand_shake);
        // Starting at -2 means a centre or invalid report before any push sends no stop action.
        HandShakeMsgType=-2;
        handshake.setDirectionListener(this);

        _deviceIp = getIntent().getStringExtra("deviceip");
        setVideoViewTouch();

        // Starts the 100 ms tick at once; its runnables are posted to the main thread, so they run
        // only after onCreate returns.
        SetTimerTaskShowHide();
        mGestureDetector = new GestureDetector(this, mOnGestureListener);
        mGestureDetector.setOnDoubleTapListener(mDoubleTapListener);



        // Picks the first configured locale; the help dialog reads its country.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            //API 24及以上
            locale = getResources().getConfiguration().getLocales().get(0);
        } else {
            //API 24以下
            locale = getResources().getConfiguration().locale;
        }

        ibtn_left1=(Button)findViewById(R.id.ibtn_left1);
        // On press, a command with second parameter "1" goes out at once. A MOVE event that
        // arrives more than 500 ms after the press sends the "0" form, and does so again on every
        // later MOVE. Release, or a touch the system cancels, always sends "0","1". In carry mode
        // with a ball picked, the catch_ball_turn_left key is used with 1 and 0 in its place.
        // Returning false lets the button keep its own touch handling.
        ibtn_left1.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        timeDown = System.currentTimeMillis();
                        isLongClick = false;
                        if (!pickFlag) {
                            String[] strparams = new String[]{"7", "1"};
                            postRpc("RunAction", 2, null, strparams, null);
                        } else {
                            Map<String, Object> map = new HashMap<>();
                            map.put("catch_ball_turn_left", 1);
                            postRpc("RunAction", map);
                        }
                        Log.d("niubility", "短按");
                        // Restarting the tick count here pushes back the next MSG_HALF_SECOND, and
                        // with it the heartbeat and custom-button hold counting.
                        timerCnt=0;
                        Press=true;
                        break;//短按
                    case MotionEvent.ACTION_MOVE: {
                        Log.d("niubility", "s  : ="+pressState);
                        timeMove = System.currentTimeMillis();
                        if((timeMove - timeDown) > 500) {//条件成立则是长按
                            isLongClick = true;
                            if (!pickFlag) {
                                String[] strparams = new String[]{"7", "0"};
                                postRpc("RunAction", 2, null, strparams, null);
                            } else {
                                Map<String, Object> map = new HashMap<>();
                                map.put("catch_ball_turn_left", 0);
                                postRpc("RunAction", map);
                            }
                            Log.d("niubility", "长按");
                            timerCnt=0;
                            pressState=1;
                        }
                        break;
                    }
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        Press=false;
                        String[] strparams = new String[]{"0", "1"};
                        postRpc("RunAction", 2, null, strparams, null);

                        Log.d("niubility", "停止");
                        isLongClick=false;
                        pressState=0;

                        break;
                }
                return false;
            }

        });

        // Mirrors the left button's press, hold and release handling with "8" in place of "7" and
        // the catch_ball_turn_right key.
        ibtn_right1=(Button)findViewById(R.id.ibtn_right1);
        ibtn_right1.setOnTouchListener(new View.OnTouchListener(){
            public boolean onTouch(View v, MotionEvent event){
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        timeDown = System.currentTimeMillis();
                        isLongClick = false;
                        if (!pickFlag) {
                            String[] strparams = new String[]{"8", "1"};
                            postRpc("RunAction", 2, null, strparams, null);
                        } else {
                            Map<String, Object> map = new HashMap<>();
                            map.put("catch_ball_turn_right", 1);
                            postRpc("RunAction", map);
                        }
                        timerCnt=0;
                        Press=true;
                        break;//短按
                    case MotionEvent.ACTION_MOVE: {
                        timeMove = System.currentTimeMillis();
                        if((timeMove - timeDown) > 500) {//条件成立则是长按
                            isLongClick = true;
                            if (!pickFlag) {
                                String[] strparams = new String[]{"8", "0"};
                                postRpc("RunAction", 2, null, strparams, null);
                            } else {
                                Map<String, Object> map = new HashMap<>();
                                map.put("catch_ball_turn_right", 0);
                                postRpc("RunAction", map);
                            }
                            timerCnt=0;
                            pressState=1;
                        }
                        break;
                    }
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        Press=false;
                        String[] strparams = new String[]{"0", "1"};
                        postRpc("RunAction", 2, null, strparams, null);

                        isLongClick=false;
                        pressState=0;

                        break;
                }
                return false;
            }

        });



        // The three control panels; changeMode shows exactly one of them.
        normalModeLayout = findViewById(R.id.normal_mode_layout);
        carryModeLayout = findViewById(R.id.carry_mode_layout);
        kickModeLayout = findViewById(R.id.kick_mode_layout);

        sp = getSharedPreferences("tonypi", Context.MODE_PRIVATE);
        // Restores the last chosen mode, defaulting to 0 (normal) on first run.
        curMode = sp.getInt("tonypi_mode", 0); //默认为0，常规模式
        changeMode();
    }

    /**
     * Short 30 ms vibration used by onFling when a head servo is already at its limit.
     */
    private void playVibrator(){
        if (null != mVibrator) {
            mVibrator.vibrate(30);
        }
    }

    /**
     * Entry point for the joystick view. It records the direction through sendOrientionCmd and
     * sends nothing itself except the stop action; the tick repeats the drive command.
     */
    @Override
    public synchronized void onDirection(int direction) {
            // Returns early only when a different view with a positive id holds the touch; since
            // touchViewId starts at -1, the first call claims it for hand_shake.
            if (touchViewId != R.id.hand_shake)
            if (touchViewId > 0)
                return;
            touchViewId = R.id.hand_shake;
        // Resets the joystick hold counter on every report.
        cntHandShake = 0;//重置按钮按下计数器
        sendOrientionCmd(direction);
    }


    /**
     * Turns a joystick code into state: 0 to 3 set control and HandShakeMsgType, which
     * MSG_DISTANCE_UPDATA turns into a repeated action every tick. For example, pushing to 1 sends
     * nothing here, and the next tick sends "4","0".
     */
    private void sendOrientionCmd(int direction) {
        switch (direction) {
            case -1: { // 方向回中
                // A stop goes out only when leaving a moving direction, so repeated centre reports
                // send one stop, not many.
                if(HandShakeMsgType==0||HandShakeMsgType==1||HandShakeMsgType==2||HandShakeMsgType==3){
                    control=false;
                    one=false;
                    String strparams[] = new String[]{"0", "1"};
                    postRpc("RunAction", 2, null, strparams,null);
                }
                HandShakeMsgType=-1;
                break;
            }
            case 0: {
                control=true;
                one=true;
                HandShakeMsgType = 0;
                Log.e("niubility", "方向前进");
                break;
            }
            case 2: {
                control=true;
                one=true;
                HandShakeMsgType = 2;
                Log.e("niubility", "方向向后");
                break;
            }
            case 1: {
                control=true;
                one=true;
                HandShakeMsgType = 1;
                Log.e("niubility", "方向右转");
                break;
            }
            // Unlike cases 0, 1 and 2, this case leaves one as it was.
            case 3: {
                control=true;
                HandShakeMsgType = 3;
                Log.e("niubility", "方向左转");
                break;
            }
            case -2: { // 无效方向
                // Same stop handling as centring, but remembers -2 instead of -1.
                if(HandShakeMsgType==0||HandShakeMsgType==1||HandShakeMsgType==2||HandShakeMsgType==3){
                    control=false;
                    one=false;
                    String strparams[] = new String[]{"0", "1"};
                    postRpc("RunAction", 2, null, strparams,null);
                }
                HandShakeMsgType=-2;
                break;
            }
        }

    }



    /**
     * Points both video views at the MJPEG stream on port 8080 of the device and sends LoadFunc
     * with the single value 1. Background colour 0 makes the views transparent while the stream
     * loads.
     */
    @Override
    protected void onResume() {
        Log.e("VideoActivity", "onResume");
        url="http://";
        url+=_deviceIp;
        url+=":8080/?action=stream";
        Uri uri = Uri.parse(url);
        mVideoView.loadUrl(url);
        mVideoView.setBackgroundColor(0);

        mFullScreenVideoView.loadUrl(url);
        mFullScreenVideoView.setBackgroundColor(0);
        super.onResume();
        // Lets the timer's ticks do their work again after a pause.
        stopFlag = false;
        int[] i = new int[1];
        i[0] = 1;
        postRpc("LoadFunc", 1, i, null, null);
    };

    /**
     * Sends UnloadFunc with an empty int array, closes the sockets, then sets stopFlag so no
     * heartbeat or drive command follows.
     */
    @Override
    protected void onPause() {
        postRpc("UnloadFunc", 1, new int[0], null, null);
        disconnectAllSocket();
        stopFlag = true;
        super.onPause();
    }

    @Override
    protected void onStop(){
        super.onStop();
    }

    /**
     * Cancels the timer first so no new runnables are posted to views that are about to be
     * destroyed.
     */
    @Override
    protected void onDestroy() {
        timerShow.cancel();
        // Loading a blank page stops the stream before each WebView is cleared and destroyed.
        mVideoView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
        mVideoView.clearCache(true);
        mVideoView.removeAllViews();
        mVideoView.destroy();
        mVideoView = null;

        mFullScreenVideoView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
        mFullScreenVideoView.clearCache(true);
        mFullScreenVideoView.removeAllViews();
        mFullScreenVideoView.destroy();
        mFullScreenVideoView = null;

        // Drops queued tick runnables and messages so none of them run after destruction.
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * Runs on the main thread for every message the timer sends, and returns true so the Handler
     * does no further handling.
     */
    class MsgCallBack implements Handler.Callback {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_HIDE_VIDEO_TITLE: {
                    titleLayout.setVisibility(View.GONE);
                    break;
                }
                // Confirms the selection by copying it into the backup, then shows the success
                // text chosen by toast.
                case MSG_PLAYTYPE_SUCCESS: {
                    selectModeBck = selectMode;
                    if (toast == 0) {
                        Toast_xiaomi.setToast(getBaseContext(), R.string.play_success);
                    } else if (toast == 1) {
                        Toast_xiaomi.setToast(getBaseContext(), R.string.email_set_ok);
                    }
                    break;
                }
                // Rolls selectMode back to the last confirmed value.
                case MSG_PLAYTYPE_FAIL:
                    selectMode = selectModeBck;
                    Toast_xiaomi.setToast(getBaseContext(), R.string.play_fail);
                    break;
                // Arrives every third tick, about 300 ms. Heartbeat reaches 7 on the seventh
                // message, so the Heartbeat RPC goes out about every 21 ticks, or 2.1 s, unless
                // the turn buttons reset timerCnt.
                case MSG_HALF_SECOND: {
                    Heartbeat++;
                    if (Heartbeat > 6) {
                        int[] i = new int[0];
                        postRpc("Heartbeat", 1, i, null, null);
                        Heartbeat = 0;
                    }
                    // Times a held custom button: the post-increment compares 0, 1, 2 and 3
                    // without firing, and the fifth message after the press (about 1.5 s) opens
                    // the edit dialog and stops counting.
                    if (startCntFlag) {
                        if (timerCntButton++ > 3) {
                            timerCntButton = 0;
                            startCntFlag = false;
                            // 0 means no custom button has been pressed since start, so no dialog
                            // opens.
                            if(indexCustom != 0){
                                Log.d("niubility", "indexCustom : = "+indexCustom);
                                // Opens the editor for slot indexCustom with that slot's current
                                // name and action from actionsList.
                                InputStrActionDialog.createDialog(getBaseContext(), getFragmentManager(),indexCustom,actionsList.get(indexCustom-1).getName(), actionsList.get(indexCustom-1).getAction(), new InputStrActionDialog.OnInputActionDialogClickListenner() {
                                    @Override
                                    public void onInputActionDialogClick(boolean yesFlag) {
                                        if (yesFlag) {
                                            // Re-reads config.dat so the dialog's buttons show the
                                            // saved name.
                                            readCustom(customViewList);
                                            Toast.makeText(getBaseContext(), R.string.save_success, Toast.LENGTH_SHORT).show();
                                        } else {
                                            Toast.makeText(getBaseContext(), R.string.save_fail, Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                });
                            }

                        }
                    } else {
                        timerCntButton = 0;
                    }
                    break;
                }
                // Sent on every tick, so m_TaskFlag changes every 100 ms.
                case MSG_SEND_TASK:
                    m_TaskFlag = !m_TaskFlag;
                    break;
                // Sent on every tick. Example: the stick moves from 0 to 1 with one set; this tick
                // sends "0","1", then "4","0" for direction 1, and stores 1, so the next tick
                // sends only "4","0".
                case MSG_DISTANCE_UPDATA: {
                    if (one&&lastHandShakeMsgType!=HandShakeMsgType) {
                        String strparams[] = new String[]{"0", "1"};
                        postRpc("RunAction", 2, null, strparams,null);
                    }
                    // While the stick is held, the direction's action is sent again every 100 ms;
                    // after pick_btn, pickFlag replaces the numbered action with the matching
                    // catch_ball key set to 1.
                    if(control){
                        switch (HandShakeMsgType) {
                            case 0: {
                                Log.d("niubility", "HandShakeMsgType  : = "+HandShakeMsgType);
                                if (!pickFlag) {
                                    String strparams[] = new String[]{"1", "0"};
                                    postRpc("RunAction", 2, null, strparams, null);
                                }
                                else {
                                    Map<String, Object> map = new HashMap<>();
                                    map.put("catch_ball_go", 1);
                                    postRpc("RunAction", map);
                                }
                                break;
                            }
                            case 1: {
                                Log.d("niubility", "HandShakeMsgType  : = "+HandShakeMsgType);
                                if (!pickFlag) {
                                    String strparams[] = new String[]{"4", "0"};
                                    postRpc("RunAction", 2, null, strparams,null);
                                } else {
                                    Map<String, Object> map = new HashMap<>();
                                    map.put("catch_ball_right_move", 1);
                                    postRpc("RunAction", map);
                                }
                                break;
                            }
                            case 2: {
                                Log.d("niubility", "HandShakeMsgType  : = "+HandShakeMsgType);
                                if (!pickFlag) {
                                    String strparams[] = new String[]{"2", "0"};
                                    postRpc("RunAction", 2, null, strparams,null);
                                } else {
                                    Map<String, Object> map = new HashMap<>();
                                    map.put("catch_ball_go_back", 1);
                                    postRpc("RunAction", map);
                                }
                                break;
                            }
                            case 3: {
                                Log.d("niubility", "HandShakeMsgType  : = "+HandShakeMsgType);
                                if (!pickFlag) {
                                    String strparams[] = new String[]{"3", "0"};
                                    postRpc("RunAction", 2, null, strparams,null);
                                } else {
                                    Map<String, Object> map = new HashMap<>();
                                    map.put("catch_ball_left_move", 1);
                                    postRpc("RunAction", map);
                                }
                                break;
                            }
                        }
                    }
                    // Stored after sending so the next tick can detect a change of direction.
                    lastHandShakeMsgType=HandShakeMsgType;
                    break;
                }
            }
            return true;
        }
    }

    /**
     * Any touch on the video area shows the title bar and restarts its hide countdown; touches on
     * the small video go to the gesture detector for flings and double taps.
     */
    public void setVideoViewTouch() {
        videoLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                Log.d("niubility", "点点点");
                titleLayout.setVisibility(View.VISIBLE);
                cntTitle = 0;
                return true;
            }
        });

        mVideoView.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                // The detector's return value is ignored, and returning true keeps the WebView
                // from scrolling or zooming on these touches.
                mGestureDetector.onTouchEvent(event);
                return true;
            }
        });
    }

    /**
     * Centres both head servos at 1500 in one SetPWMServo call. The array holds 1000 and 2
     * followed by the pairs (1, 1500) and (2, 1500); onFling sends the same shape with 20, 1 and a
     * single pair.
     */
    private void resetAllServo(){
        servo20Angle = 1500;
        servo19Angle = 1500;
        int[] i = new int[6];
        i[0] = 1000;
        i[1] = 2;
        i[2] = 1;
        i[3] = 1500;
        i[4] = 2;
        i[5] = 1500;
        postRpc("SetPWMServo", 1, i, null, null);
        Delay.Delay_100();
    }

    /**
     * Closes each socket that is set and nulls it, so a second call finds nothing to close.
     */
    private void disconnectAllSocket() {
        if (playTypeSocket != null) {
            playTypeSocket.Close();
            playTypeSocket = null;
        }
        if (dataSocket != null) {
            dataSocket.Close();
            dataSocket = null;
        }
    }

    /**
     * Sends one RPC to port 9030 of the device. In this file the type code passed as nParams is 1
     * with an int array and 2 with a string array.
     */
    private void postRpc(String name, int nParams, int[] params, String[] s_params, float[] f_params) {
        urll="http://";
        urll+=_deviceIp;
        urll+=":9030/";
        ZyNetHttps.getInstances()
                .newBuilder(urll, name)
                .tag(this)
                .type(nParams)//参数的类型
                .params_array(params, s_params, f_params)  //参数数组
                .RPC();
    }

    /**
     * Keyword form of the RPC: the map goes out as named parameters with type code 4, as used for
     * the catch_ball and kick actions.
     */
    private void postRpc(String name, Map<String, Object> map) {
        urll="http://";
        urll+=_deviceIp;
        urll+=":9030/";
        ZyNetHttps.getInstances()
                .newBuilder(urll, name)
                .tag(this)
                .type(4)//参数的类型
                .params(map)
                .RPC();
    }

    /**
     * Absolute difference, so the argument order does not matter in onFling.
     */
    private float absDiff(float x, float y) {
        return x > y ? x - y : y - x;
    }

    /**
     * Handles gestures on the small video view; the return values are not used, because the view's
     * touch listener ignores what the detector returns.
     */
    private GestureDetector.OnGestureListener mOnGestureListener = new GestureDetector.OnGestureListener() {

        @Override
        public boolean onDown(MotionEvent e) {
            titleLayout.setVisibility(View.VISIBLE);
            cntTitle = 0;
            return false;
        }

        @Override
        public void onShowPress(MotionEvent e) {
            Log.i("VideoPlay", "onShowPress: " + e.toString());
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            Log.i("VideoPlay", "onSingleTapUp: " + e.toString());
            titleLayout.setVisibility(View.VISIBLE);
            cntTitle = 0;
            return false;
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

        // Moves one head servo by 50 per fling along the fling's main axis. Example: a downward
        // fling with servo20Angle at 1500 sends 1450; the same fling at 1000 leaves 1000, vibrates
        // and sends nothing.
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            Log.i("VideoPlay", "onFling: " + e1.toString() + ", " + e2.toString());
            // The larger change in Y than in X makes it a vertical fling; a tie counts as
            // horizontal.
            if (absDiff(e1.getY(), e2.getY()) > absDiff(e2.getX(), e1.getX())) {
                if (absDiff(e2.getY(), e1.getY()) > FLING_MIN_DISTANCE && Math.abs(velocityY) > FLING_MIN_VELOCITY) {
                    // A downward fling lowers servo20Angle; an upward one raises it.
                    if (e2.getY() > e1.getY()) {    //头部往哪边移动
                        // The limit is checked before stepping, so the only fling that is refused
                        // is one that starts from the limit itself.
                        if (servo20Angle == minAngle_vertical) msgNeedSend = false;
                        servo20Angle -= servoStep;
                        if (servo20Angle < minAngle_vertical) servo20Angle = minAngle_vertical;
                    } else {
                        if (servo20Angle == maxAngle_vertical) msgNeedSend = false;
                        servo20Angle += servoStep;
                        if (servo20Angle > maxAngle_vertical) servo20Angle = maxAngle_vertical;
                    }
                    if (!msgNeedSend) {
                        msgNeedSend = true;
                        playVibrator();
                    } else {
                        // Sends the new vertical angle for servo id 1 with the leading values 20
                        // and 1.
                        int[] i = new int[4];
                        i[0] = 20;
                        i[1] = 1;
                        i[2] = 1;
                        i[3] = servo20Angle;
                        postRpc("SetPWMServo", 1, i, null, null);
                        Log.d("niubility", "走了头部"+servo20Angle);
                    }
                }
            } else {
                if (absDiff(e1.getX(), e2.getX()) > FLING_MIN_DISTANCE && Math.abs(velocityX) > FLING_MIN_VELOCITY) {
                    // A fling to the right lowers servo19Angle, clamped to 500..2500; the new
                    // value goes out for servo id 2.
                    if (e2.getX() > e1.getX()) {
                        if (servo19Angle == minAngle_horizontal) msgNeedSend = false;
                        servo19Angle -= servoStep;
                        if (servo19Angle < minAngle_horizontal) servo19Angle = minAngle_horizontal;
                    } else {
                        if (servo19Angle == maxAngle_horizontal) msgNeedSend = false;
                        servo19Angle += servoStep;
                        if (servo19Angle > maxAngle_horizontal) servo19Angle = maxAngle_horizontal;
                    }
                    if (!msgNeedSend) {
                        msgNeedSend = true;
                        playVibrator();
                    } else {
                        int[] i = new int[4];
                        i[0] = 20;
                        i[1] = 1;
                        i[2] = 2;
                        i[3] = servo19Angle;
                        postRpc("SetPWMServo", 1, i, null, null);
                    }
                }
            }
            return false;
        }

    };

    /**
     * Only onDoubleTapEvent acts; the other callbacks just log.
     */
    private GestureDetector.OnDoubleTapListener mDoubleTapListener = new GestureDetector.OnDoubleTapListener() {
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            Log.i("LOG_TAG", "onSingleTapConfirmed: " + e.toString());
            return false;
        }

        // GestureDetector calls this for each event of the second tap (down, any moves and up), so
        // the reset RPC can go out more than once per double tap.
        @Override
        public boolean onDoubleTapEvent(MotionEvent e) {
            Log.i("LOG_TAG", "onDoubleTapEvent: " + e.toString());
            resetAllServo();
            return false;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            Log.i("LOG_TAG", "onDoubleTap: " + e.toString());
            return false;
        }
    };

    /**
     * Shows the panel for curMode: 0 normal, 1 carry, any other value kick. It also clears
     * pickFlag, so drive commands return to their numbered form after a mode change, and it saves
     * the mode.
     */
    private void changeMode() {
        if (curMode==0) {
            normalModeLayout.setVisibility(View.VISIBLE);
            carryModeLayout.setVisibility(View.GONE);
            kickModeLayout.setVisibility(View.GONE);
        } else if (curMode==1) {
            normalModeLayout.setVisibility(View.GONE);
            carryModeLayout.setVisibility(View.VISIBLE);
            kickModeLayout.setVisibility(View.GONE);
        } else {
            normalModeLayout.setVisibility(View.GONE);
            carryModeLayout.setVisibility(View.GONE);
            kickModeLayout.setVisibility(View.VISIBLE);
        }
        pickFlag = false;
        // commit writes synchronously, so the mode is on disk before the next launch reads it.
        sp.edit().putInt("tonypi_mode", curMode).commit();
    }


    /**
     * Current control mode; read from preferences in onCreate and set by the mode dialog.
     */
    private int curMode;
    /**
     * Set by pick_btn and cleared by release_btn or changeMode; while true, driving and turning
     * use the catch_ball keys.
     */
    private boolean pickFlag = false;
    /**
     * Handles clicks for the buttons wired to this activity in the layout; each case either sends
     * one RPC, opens a dialog whose buttons send RPCs, or switches views.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.help:
                View view_help = LayoutInflater.from(this).inflate(R.layout.dialog_tankpi_instructions, null);
                AlertDialog aboutDialog = new AlertDialog.Builder(this, R.style.Dialog_Fullscreen).setView(view_help).create();
                ImageView im1 = (ImageView) view_help.findViewById(R.id.im1);
                // Any Chinese locale gets the same image whatever its country; every other
                // language gets the English one.
                if (getResources().getConfiguration().locale.getLanguage().equals("zh")) { // 语言判断
                    //if true 条件为中文情况
                    if (locale.getCountry().equals("CN")) {
                        im1.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.tonypi_instructions_dialog));
                    }else{
                        im1.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.tonypi_instructions_dialog));
                    }
                }else{
                    im1.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.tonypi_instructions_dialog_en));
                }
                Button btn_bt1 = (Button) view_help.findViewById(R.id.bt1);
                btn_bt1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        aboutDialog.dismiss();
                    }
                });
                aboutDialog.show();
                break;
            // Clears MainActivity.needScan before leaving this screen.
            case R.id.left_button:
                MainActivity.needScan=false;
                finish();
                break;
            case R.id.ibtn_middle1:
                String strparams1[] = new String[]{"23", "1"};
                postRpc("RunAction", 2, null, strparams1,null);
                Log.d("niubility", "立正");
                break;
            // Each of the five dance buttons sends its own view tag as the only SingAndDance
            // parameter, then closes the dialog.
            case R.id.dance_btn:
                View dance_list = LayoutInflater.from(this).inflate(R.layout.dialog_tonypi_dance_list, null);
                AlertDialog dialog = new AlertDialog.Builder(this).setView(dance_list).create();
                ArrayList<Button> btnList1 = new ArrayList<>();
                btnList1.add((Button) dance_list.findViewById(R.id.btn1));
                btnList1.add((Button) dance_list.findViewById(R.id.btn2));
                btnList1.add((Button) dance_list.findViewById(R.id.btn3));
                btnList1.add((Button) dance_list.findViewById(R.id.btn4));
                btnList1.add((Button) dance_list.findViewById(R.id.btn5));
                for (Button child : btnList1) {
                    child.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            String[] params = new String[]{v.getTag().toString()};
                            postRpc("SingAndDance", 2, null, params, null);
                            dialog.dismiss();
                        }
                    });
                }
                dialog.show();
                // The 800×900 px window size is applied after show().
                WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
                params.width = 800;
                params.height = 900;
                dialog.getWindow().setAttributes(params);
                break;
            // Both kick buttons send a one-key map with value 1 and need no other state.
            case R.id.left_kick_btn:
                Map<String, Object> left_shot_fast = new HashMap<>();
                left_shot_fast.put("left_shot_fast", 1);
                postRpc("RunAction", left_shot_fast);
                break;
            case R.id.right_kick_btn:
                Map<String, Object> right_shot_fast = new HashMap<>();
                right_shot_fast.put("right_shot_fast", 1);
                postRpc("RunAction", right_shot_fast);
                break;
            // Lists three modes, with the current one's label in orange; tapping an icon switches
            // mode and closes the dialog.
            case R.id.mode_btn:
                View mode_list = LayoutInflater.from(this).inflate(R.layout.dialog_tonypi_mode, null);
                AlertDialog modeDialog = new AlertDialog.Builder(this).setView(mode_list).create();
                ArrayList<ImageButton> modePhoto = new ArrayList<>();
                modePhoto.add((ImageButton) mode_list.findViewById(R.id.normal_mode_btn));
                modePhoto.add((ImageButton) mode_list.findViewById(R.id.carry_mode_btn));
                modePhoto.add((ImageButton) mode_list.findViewById(R.id.kick_mode_btn));
                ArrayList<TextView> modeText = new ArrayList<>();
                modeText.add((TextView) mode_list.findViewById(R.id.normal_mode_tv));
                modeText.add((TextView) mode_list.findViewById(R.id.carry_mode_tv));
                modeText.add((TextView) mode_list.findViewById(R.id.kick_mode_tv));
                for (int i = 0; i < modeText.size(); i++) {
                    if (i == curMode) {
                        modeText.get(i).setTextColor(Color.parseColor("#F99000"));
                    } else {
                        modeText.get(i).setTextColor(Color.BLACK);
                    }
                }
                for (ImageButton child : modePhoto) {
                    child.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The icon's tag must be an integer string, or parseInt throws;
                            // changeMode treats any value besides 0 and 1 as kick mode.
                            curMode = (Integer.parseInt(v.getTag().toString()));
                            changeMode();
                            modeDialog.dismiss();
                        }
                    });
                }
                modeDialog.show();
                WindowManager.LayoutParams modeParams = modeDialog.getWindow().getAttributes();
                modeParams.width = 1400;
                modeParams.height = 800;
                modeDialog.getWindow().setAttributes(modeParams);
                break;
            // Besides sending catch_ball, switches the joystick and turn buttons to their
            // catch_ball commands until release or a mode change.
            case R.id.pick_btn:
                Map<String, Object> map = new HashMap<>();
                map.put("catch_ball", 1);
                postRpc("RunAction", map);
                pickFlag = true;
                break;
            case R.id.release_btn:
                Map<String, Object> map1 = new HashMap<>();
                map1.put("catch_ball_put_down", 1);
                postRpc("RunAction", map1);
                pickFlag = false;
                break;
            // Opens the action list: six buttons with fixed actions and five custom ones whose
            // labels and actions come from config.dat.
            case R.id.bt_1:
                View custom_list = LayoutInflater.from(this).inflate(R.layout.dialog_tonypi_ai_control_list, null);
                AlertDialog dialog1 = new AlertDialog.Builder(this).setView(custom_list).create();
                Button bt1 = (Button) custom_list.findViewById(R.id.bt1);
                bt1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String strparams[] = new String[]{"9", "1"};
                        postRpc("RunAction", 2, null, strparams, null);
                        dialog1.dismiss();
                    }
                });
                Button bt2 = (Button) custom_list.findViewById(R.id.bt2);
                bt2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String strparams[] = new String[]{"10", "1"};
                        postRpc("RunAction", 2, null, strparams, null);
                        dialog1.dismiss();
                    }
                });
                Button bt3 = (Button) custom_list.findViewById(R.id.bt3);
                bt3.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String strparams[] = new String[]{"22", "1"};
                        postRpc("RunAction", 2, null, strparams, null);
                        dialog1.dismiss();
                    }
                });
                Button bt4 = (Button) custom_list.findViewById(R.id.bt4);
                bt4.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String strparams[] = new String[]{"wing_chun", "1"};
                        postRpc("RunAction", 2, null, strparams, null);
                        dialog1.dismiss();
                    }
                });
                Button bt5 = (Button) custom_list.findViewById(R.id.bt5);
                bt5.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String strparams[] = new String[]{"wings_up", "1"};
                        postRpc("RunAction", 2, null, strparams, null);
                        dialog1.dismiss();
                    }
                });
                Button bt6 = (Button) custom_list.findViewById(R.id.bt6);
                bt6.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String strparams[] = new String[]{"stepping", "1"};
                        postRpc("RunAction", 2, null, strparams, null);
                        dialog1.dismiss();
                    }
                });
                // Kept in the field so readCustom can relabel them after an edit made through the
                // hold timer.
                customViewList[0] = custom_list.findViewById(R.id.bt7);
                customViewList[1] = custom_list.findViewById(R.id.bt8);
                customViewList[2] = custom_list.findViewById(R.id.bt9);
                customViewList[3] = custom_list.findViewById(R.id.bt10);
                customViewList[4] = custom_list.findViewById(R.id.bt11);

                // Fills actionsList before any click handler below can read it.
                readCustom(customViewList);

                // This activity's onTouch starts the hold timer for the edit dialog; it returns
                // false, so the click handlers still run.
                for (Button i : customViewList) {
                    i.setOnTouchListener(this);
                }

                // Each custom button sends its slot's stored action string as the first RunAction
                // parameter with "1".
                customViewList[0].setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String strparams[] = new String[]{String.valueOf(actionsList.get(0).getAction()), "1"};
                        postRpc("RunAction", 2, null, strparams, null);
                        dialog1.dismiss();
                    }
                });

                customViewList[1].setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String strparams[] = new String[]{String.valueOf(actionsList.get(1).getAction()), "1"};
                        postRpc("RunAction", 2, null, strparams, null);
                        dialog1.dismiss();
                    }
                });

                customViewList[2].setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String strparams[] = new String[]{String.valueOf(actionsList.get(2).getAction()), "1"};
                        postRpc("RunAction", 2, null, strparams, null);
                        dialog1.dismiss();
                    }
                });

                customViewList[3].setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String strparams[] = new String[]{String.valueOf(actionsList.get(3).getAction()), "1"};
                        postRpc("RunAction", 2, null, strparams, null);
                        dialog1.dismiss();
                    }
                });

                customViewList[4].setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String strparams[] = new String[]{String.valueOf(actionsList.get(4).getAction()), "1"};
                        postRpc("RunAction", 2, null, strparams, null);
                        dialog1.dismiss();
                    }
                });

                dialog1.show();
                WindowManager.LayoutParams params2 = dialog1.getWindow().getAttributes();
                params2.width = 800;
                params2.height = 900;
                dialog1.getWindow().setAttributes(params2);
                break;

            case R.id.contact_button:
                ContactDialog.createDialog(getFragmentManager());

                break;
            // DisplayUtils.getBitmap returns whether a snapshot of the small video view was saved;
            // success shows MainActivity.photofile_path.
            case R.id.video_take_photo: {
                if (DisplayUtils.getBitmap(mVideoView)) {
                    Toast.makeText(getBaseContext(), getString(R.string.video_take_photo_text) + MainActivity.photofile_path, Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(getBaseContext(), R.string.save_photo_fail, Toast.LENGTH_LONG).show();
                }
                break;
            }
            case R.id.bt_3:
                postRpc("StandUp", 1, new int[0], null, null);
                break;
            case R.id.hide_view: {
                titleLayout.setVisibility(View.GONE);
                break;
            }
            // Swaps the small view and title for the full-screen stream; fullscreen_back_button
            // reverses it.
            case R.id.fullscreen: {
                videoLayout.setVisibility(View.GONE);
                titleLayout.setVisibility(View.GONE);
                fullScreenLayout.setVisibility(View.VISIBLE);
                break;
            }
            case R.id.fullscreen_back_button: {
                videoLayout.setVisibility(View.VISIBLE);
                titleLayout.setVisibility(View.VISIBLE);
                fullScreenLayout.setVisibility(View.GONE);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Touch listener for the five custom buttons only: press records the slot and starts hold
     * counting in MSG_HALF_SECOND, release stops it; other actions change nothing.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        int id = v.getId();
        // Stops parent views from taking over the gesture, so a hold is not cut short by
        // scrolling.
        v.getParent().requestDisallowInterceptTouchEvent(true);
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            Log.d("niubility","开始");
            getActionIndex(id);
            startCntFlag = true;
            timerCntButton = 0;
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            Log.d("niubility","停下来");
            startCntFlag = false;
            timerCntButton = 0;
        }
        return false;
    }

    /**
     * Maps the five custom button ids to slots 1 to 5; any other id leaves indexCustom unchanged.
     */
    public void getActionIndex(int id) {
        switch (id) {
            case R.id.bt7:
                Log.d("niubility","bt4");
                indexCustom = 1;
                break;
            case R.id.bt8:
                Log.d("niubility","bt5");
                indexCustom = 2;
                break;
            case R.id.bt9:
                indexCustom = 3;
                break;
            case R.id.bt10:
                indexCustom = 4;
                break;
            case R.id.bt11:
                indexCustom = 5;
                break;
        }
    }


    /* 读取自定义动作配置，并把名称显示到按钮上 */
    private void readCustom(TextView[] view) { //参数是自定义动作按钮
        // Cleared first so repeated calls do not pile up entries; view must have at least five
        // elements.
        actionsList.clear();
        File readHere = new File(getFilesDir(),"config.dat");
        String contentARR[] = new String[5];
        String content = "";
        if (readHere.exists()) {
            try {
                FileInputStream fi = new FileInputStream(readHere);
                BufferedReader br = new BufferedReader(new InputStreamReader(fi));
                // Only the first line is read; the five entries must all be on it.
                String line = br.readLine();
                fi.close();//关闭输入流
                // split drops trailing empty strings, so five entries each ending in ';' give
                // exactly five parts.
                String[] contentWirte = line.split(";");
                Log.d("hh_q", "content.length : = "+contentWirte.length);
                // Any other count is treated as invalid and the file is rewritten with five
                // defaults.
                if (contentWirte.length == 5) {
                    for (int i=0; i < contentWirte.length; i++) {
                        // The name runs from just after the first ':' to the first space, and the
                        // action follows the first ':' after that space; "name:wave action:12"
                        // gives "wave" and "12", so a name must contain no space.
                        String name = contentWirte[i].substring(contentWirte[i].indexOf(":")+1, contentWirte[i].indexOf(" "));
                        String action = contentWirte[i].substring(contentWirte[i].indexOf(":",contentWirte[i].indexOf(" "))+1);
                        actionsList.add(new Actions(name, action));
                    }
                }else{
                    // Builds five "name:custom action:255;" entries, writes them over the file,
                    // and uses the same defaults in the list.
                    contentWirte = new String[5];
                    Log.d("hh_q", "contentWirte.length : = "+5);
                    for (int i=0; i<5; i++) {
                        contentWirte[i] = "name:custom"
                                + " action" + ":" + 255 + ";";
                        actionsList.add(new Actions("custom", "255"));
                    }
                    for (int i=0; i<5; i++) {
                        content += contentWirte[i];
                    }
                    try {
                        FileOutputStream fs = new FileOutputStream(readHere);
                        fs.write(content.getBytes());
                        fs.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                // An empty file or an entry without its ':' and space leaves the list short; the
                // five slots fall back to the default and the file is left as it is.
                actionsList.clear();
                for (int i=0; i<5; i++) {
                    actionsList.add(new Actions("custom", "255"));
                }
            }
        } else {
            // No file yet: writes the five default entries and fills the list with them.
            for (int i=0; i<5; i++) {
                contentARR[i] = "name:custom"
                        + " action" + ":" + 255 + ";";
            }
            for (int i=0; i<contentARR.length; i++) {
                content += contentARR[i];
                actionsList.add(new Actions("custom", "255"));
            }
            try {
                FileOutputStream fs = new FileOutputStream(readHere);
                fs.write(content.getBytes());
                fs.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        Log.d("hh", "actionsList  : ="+actionsList.size());
        // Labels the buttons in order; the stored name "custom" shows the localized custom text
        // instead.
        for (int i = 0; i < 5; i++) {
            Actions b = actionsList.get(i);
            if (b.getName().equals("custom")) {
                view[i].setText(R.string.custom);
            } else {
                view[i].setText(b.getName());
            }
        }
    }



    /**
     * A java.util.Timer ticks every 100 ms from the start and posts each tick's counting to the
     * main thread through mHandler; every view change and RPC happens in MsgCallBack on the main
     * thread. After onPause sets stopFlag, ticks do nothing, so no heartbeat or drive command goes
     * out while paused. One tick is about 100 ms.
     */
    private void SetTimerTaskShowHide() {
        timerShow.schedule(new TimerTask() {
            @Override
            public void run() {
                mHandler.post(() -> {
                // A paused activity skips the whole tick, including the title countdown.
                if (stopFlag) return;
                if (titleLayout.getVisibility() == View.VISIBLE) {
                    cntTitle++;
                    // 250 ticks of 100 ms is the 25 s of the existing note; the counter restarts
                    // so the bar can hide again later.
                    if (cntTitle > 250) { //25秒后自动隐藏控件
                        Message msg = new Message();
                        msg.what = MSG_HIDE_VIDEO_TITLE;
                        mHandler.sendMessage(msg);
                        cntTitle = 0;
                    }
                } else cntTitle = 0;
                Message msg = new Message();
                msg.what = MSG_SEND_TASK;
                mHandler.sendMessage(msg);

                timerCnt++;
                // Every third tick sends MSG_HALF_SECOND, about every 300 ms.
                if (timerCnt >= 3) {
                    msg = new Message();
                    msg.what = MSG_HALF_SECOND;
                    mHandler.sendMessage(msg);
                    timerCnt = 0;
                }
                // Sent every tick so a held joystick direction is repeated every 100 ms.
                msg = new Message();
                msg.what = MSG_DISTANCE_UPDATA;
                mHandler.sendMessage(msg);
                });
            }
        }, 0, 100);

    }

    /**
     * True while the joystick is pushed in a direction 0 to 3; MSG_DISTANCE_UPDATA sends a drive
     * command on each tick only while it is set.
     */
    private boolean control = false;

    /**
     * One custom slot as read from config.dat: name is the button label, and action is the string
     * sent as the first RunAction parameter.
     */
    public class Actions {
        private String name;
        private String action;

        public Actions(String name, String action) {
            this.name = name;
            this.action = action;
        }
        public String getName() {
            return name;
        }

        public String getAction() {
            return action;
        }
    }

}
