/*
 * Drives a remote robot from an Android screen. It shows the camera stream from port 8080 of the
 * device address in a normal web view and a full-screen web view, and sends named remote calls to
 * port 9030 of the same address. Joystick callbacks only record the held direction in shared
 * fields. A 100 ms Timer posts messages to mHandler, and its callback turns that state into
 * repeated Move calls and a periodic Heartbeat on the main thread. The height slider, speed bar,
 * side-step buttons, flings on the video for two head servos, and several dialogs each send their
 * own calls directly. onResume loads the streams and sends LoadFunc and Stand; the back button and
 * the left title button send UnloadFunc and close the screen.
 */
package com.Mellador.Pi.Activity.Spider.SpiderPi;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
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
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.Mellador.Pi.Delay;
import com.Mellador.Pi.GuidanceAtivity;
import com.Mellador.Pi.MainActivity;
import com.Mellador.Pi.R;
import com.Mellador.Pi.component.HandShake;
import com.Mellador.Pi.component.VerticalSeekBar;
import com.Mellador.Pi.connect.TcpSocket;
import com.Mellador.Pi.utils.DisplayUtils;
import com.Mellador.Pi.utils.Parameters;
import com.Mellador.Pi.utils.RemoteControlView;
import com.Mellador.Pi.utils.Toast_xiaomi;
import com.Mellador.Pi.view.CustomActionDialog;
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

public class SpiderPi_Control_Activity extends AppCompatActivity implements HandShake.DirectionListener, View.OnTouchListener, View.OnClickListener, ServoAttitudePi.ServoChangeListener, VerticalSeekBar.SlideChangeListener {
    private RelativeLayout titleLayout;
    private WebView mVideoView;
    /**
     * Device address read from the "deviceip" intent extra in onCreate; the stream, snapshot and
     * remote-call URLs are all built from it.
     */
    private String _deviceIp = "";
    TcpSocket playTypeSocket = null;
    TcpSocket dataSocket = null;
    /**
     * Chooses which message MSG_PLAYTYPE_SUCCESS shows: 0 gives the play message, 1 the email
     * message, and any other value shows nothing.
     */
    private int toast = 0;
    /**
     * Counts 100 ms timer ticks and resets at 3, so MSG_HALF_SECOND is posted once every 300 ms.
     */
    private int timerCnt = 0;
    /**
     * On MSG_PLAYTYPE_SUCCESS the backup takes the current mode; on MSG_PLAYTYPE_FAIL the mode is
     * restored from the backup.
     */
    private int selectMode = 0;
    private int selectModeBck = 0;
    /**
     * Counts ticks while the title bar is visible; after 251 ticks, about 25 s, the bar is hidden.
     * Gesture callbacks reset it to 0.
     */
    private int cntTitle = 0;
    /**
     * Set by onTouch on ACTION_DOWN and cleared on ACTION_UP; the counter below is reset to 0 on
     * both.
     */
    private boolean startCntFlag = false;
    private int timerCntButton = 0;
    /**
     * Counts MSG_HALF_SECOND messages; the seventh one sends a Heartbeat call and resets it, so
     * one heartbeat goes out about every 2.1 s (7 × 300 ms).
     */
    private int Heartbeat = 0;

    /**
     * Runs the periodic task on its own background thread; it is cancelled in onDestroy and cannot
     * be scheduled again afterwards.
     */
    Timer timerShow = new Timer();
    /**
     * True from onPause until onResume; while it is set the timer task returns at once and posts
     * no messages, so no moves or heartbeats go out.
     */
    private boolean stopFlag = false;
    /**
     * Message codes for mHandler. Only codes that have a case in MsgCallBack cause any action; a
     * message with another code is still reported as handled.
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

    /**
     * Screen size in pixels, written in onCreate from the window's display metrics.
     */
    public static int screenWidth;
    public static int screenHight;

    /**
     * Created in onCreate on the main thread, so the timer thread's messages are handled on the
     * main thread by MsgCallBack.
     */
    private Handler mHandler;
    /**
     * Set to 1 to 5 by getActionIndex from the pressed button.
     */
    private int indexCustom = 0;

    /**
     * Set to false only when a fling starts with the servo already at its limit; the same onFling
     * call then vibrates and sets it back to true, so it is true between flings.
     */
    private boolean msgNeedSend = true;

    /**
     * Pulse-width bounds for the two head servos. Each fling moves a servo by servoStep. From the
     * centre value 1500, that allows 10 steps each way vertically and 20 steps each way
     * horizontally.
     */
    static final int servoStep = 50;
    static final int minAngle_vertical = 1000;
    static final int maxAngle_vertical = 2000;
    static final int minAngle_horizontal = 500;
    static final int maxAngle_horizontal = 2500;
    private int servo19Angle = 1500; //2000*(1- (1000-500)/(2500-500) )
    private int servo20Angle = 1500; //2000*(1- (1000-1000)/(2000-1000) )

    private GestureDetector mGestureDetector = null;
    /**
     * -1 until the joystick first reports; onDirection then stores the joystick's id, and later
     * joystick events go straight to sendOrientionCmd.
     */
    private int touchViewId = -1;
    private int placeholder = 0;
    private Vibrator mVibrator;

    /**
     * A fling must travel more than 20 px along its dominant axis and be faster than 200 px/s on
     * that axis before a servo moves.
     */
    private static final int FLING_MIN_DISTANCE = 20;
    private static final int FLING_MIN_VELOCITY = 200;
    /**
     * Toggled on every MSG_SEND_TASK, so it flips every 100 ms.
     */
    private boolean m_TaskFlag;

    private RelativeLayout fullScreenLayout;
    private LinearLayout videoLayout;
    private WebView mFullScreenVideoView;
    /**
     * url holds the stream address built in onResume; urll holds the remote-call base address
     * rebuilt on each call.
     */
    private String url;
    private String urll;
    /**
     * Set with control when the joystick reports direction 0, 1 or 2, and cleared on release.
     * While it is set, MsgCallBack sends a stop Move for the old heading whenever the direction
     * type changes between ticks.
     */
    boolean one = false;
    /**
     * Current joystick state: -2 initially and after case -2, -1 after case -1, and 0 to 3 while a
     * direction is held.
     */
    private int HandShakeMsgType;
    /**
     * Starts at 5, a value sendOrientionCmd never sets, so the first comparison in MsgCallBack
     * always sees a change.
     */
    int lastHandShakeMsgType = 5;
    /**
     * True while a joystick direction is held; MsgCallBack resends the matching Move on every tick
     * while it is true.
     */
    private boolean control = false;
    /**
     * Body height sent with every Stand call. The slider sets it to progress + 55, so the initial
     * progress 45 matches this default of 100.
     */
    private int high = 100;
    /**
     * Slider progress at the start of a drag; onProgress sends nothing while the progress still
     * equals it.
     */
    private int sata_high = 0;
    /**
     * Last slider progress that was actually sent.
     */
    private int current = 0;
    /**
     * Heading angle of the last joystick Move; stop commands reuse it so they name the same
     * heading.
     */
    private int direction_of = 0;
    /**
     * Whether posture detection was last switched on through the bt_3 dialog; it sets the dialog's
     * button label and which value the next press sends.
     */
    private boolean attitude = false;
    /**
     * Timestamps in milliseconds used to throttle height-slider sends to at most one per 45 ms.
     */
    long durationMs_hight;
    long timeDown;
    long timeMove;
    long timeDown_hight;
    long timeMove_hight;
    boolean hight_int = false;
    private TextView tv_size;
    private TextView tv_size1;
    private SeekBar seekbar;
    private VerticalSeekBar verticalSeekBar;
    private ImageView imageView;
    /**
     * Cleared by the response of a postRpc_attention call that reports a Stand result of false.
     * While it is false, the next MSG_DISTANCE_UPDATA sends Stand again and sets it back to true.
     */
    private boolean isAttention = true;
    boolean Press;
    boolean isLongClick;
    private Button ibtn_right1;
    private Button ibtn_left1;

    @Override
    public void onAttitudeChange(int i) {
    }

    @Override
    public void onStart(VerticalSeekBar verticalSeekBar, int progress) {
        timeDown_hight = System.currentTimeMillis();
        sata_high = progress;
    }

    @Override
    public void onProgress(VerticalSeekBar verticalSeekBar, int progress) {
        timeMove_hight = System.currentTimeMillis();
        durationMs_hight = timeMove_hight - timeDown_hight;
        if (durationMs_hight > 45 && progress != sata_high) {
            if (progress != current) {
                tv_size.setText(String.valueOf(progress + 55));
                high = progress + 55;
                postRpc("Stand", 1, new int[]{high, 2, 40}, null, null);
                current = progress;
                timeDown_hight = System.currentTimeMillis();
                durationMs_hight = 0;
            }
        }
    }

    @Override
    public void onStop(VerticalSeekBar verticalSeekBar, int progress) {
        if (durationMs_hight <= 45) {
            try {
                Thread.sleep(45);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            postRpc("Stand", 1, new int[]{high, 2, 40}, null, null);
        }
    }


    /**
     * Main-thread handler for the timer's messages. It always returns true, so every message
     * counts as handled.
     */
    class MsgCallBack implements Handler.Callback {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_SEND_TASK:
                    // Flips on every tick.
                    m_TaskFlag = !m_TaskFlag;
                    break;
                case MSG_PLAYTYPE_FAIL:
                    selectMode = selectModeBck;
                    Toast_xiaomi.setToast(getBaseContext(), R.string.play_fail);
                    break;
                case MSG_PLAYTYPE_SUCCESS:
                    selectModeBck = selectMode;
                    if (toast == 0) {
                        Toast_xiaomi.setToast(getBaseContext(), R.string.play_success);
                    } else if (toast == 1) {
                        Toast_xiaomi.setToast(getBaseContext(), R.string.email_set_ok);
                    }
                    break;
                case MSG_DISTANCE_UPDATA:
                    // Runs every 100 ms. It restores the stance if needed, sends a stop on a
                    // direction change, and then resends the current Move.
                    try {
                        if (!isAttention) {
                            // A 400 here, against 40 from the slider, is the third Stand argument;
                            // postRpc_attention lets the response update isAttention.
                            int[] args = {high, 2, 400};
                            postRpc_attention("Stand", 1, args, null, null);
                            Delay.Delay_100();
                            isAttention = true;
                        }
                        //防止乱发指令判断
                        if (one) {
                            if (lastHandShakeMsgType != HandShakeMsgType) {
                                int[] args = {2, direction_of, 0, Parameters.SpiderPi_control_speed, 1};
                                postRpc("Move", 1, args, null, null);
                                Delay.Delay_100();
                            }
                        }
                        if (control) {
                            // Joystick codes map to headings 0→0, 1→270, 2→180, 3→90. The Move
                            // array is {2, heading, 0, speed, 0}; release paths send the same
                            // array ending in 1. Codes -1 and -2 send nothing here.
                            switch (HandShakeMsgType) {
                                case 0:
                                    direction_of = 0;
                                    int[] args = {2, direction_of, 0, Parameters.SpiderPi_control_speed, 0};
                                    postRpc("Move", 1, args, null, null);
                                    break;
                                case 1:
                                    direction_of = 270;
                                    int[] running = {2, 270, 0, Parameters.SpiderPi_control_speed, 0};
                                    postRpc("Move", 1, running, null, null);
                                    break;
                                case 2:
                                    direction_of = 180;
                                    int[] back = {2, direction_of, 0, Parameters.SpiderPi_control_speed, 0};
                                    postRpc("Move", 1, back, null, null);
                                    break;
                                case 3:
                                    direction_of = 90;
                                    int[] right = {2, direction_of, 0, Parameters.SpiderPi_control_speed, 0};
                                    postRpc("Move", 1, right, null, null);
                                    break;
                            }
                        }
                        // Stored after the sends so the next tick can detect a change.
                        lastHandShakeMsgType = HandShakeMsgType;
                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.d("hiwonder", e.toString());
                    }

                    break;
                case MSG_HIDE_VIDEO_TITLE:
                    titleLayout.setVisibility(View.GONE);
                    break;
                case MSG_HALF_SECOND:
                    // Incremented every 300 ms; the Heartbeat call has an empty int array.
                    Heartbeat = Heartbeat + 1;
                    if (Heartbeat > 6) {
                        int[] args = new int[0];
                        postRpc("Heartbeat", 1, args, null, null);
                        Heartbeat = 0;
                    }
                    break;
            }
            return true;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_spiderpi_control);
        Log.e("VideoActivity", "onCreate");
        mHandler = new Handler(new MsgCallBack());
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        screenWidth = dm.widthPixels;
        screenHight = dm.heightPixels;
        Log.e("niubility", "屏幕高：" + screenHight);
        mVibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);//震动
        titleLayout = findViewById(R.id.titleView);
        mVideoView = findViewById(R.id.video);
        // Initial zoom in percent is the smaller of height/480 and width·2.8/3200. For example, a
        // 1080-px height gives 225 and a 2400-px width gives 210, so the scale is 210.
        double v1 = (double) GuidanceAtivity.screenHigh * 100 / 480;//先将高除以固定尺寸再乘以100，得到最终尺寸
        double v2 = (double) GuidanceAtivity.screenWidth * 100 * 2.8 / 3200;//先将宽除以固定尺寸再乘以100，得到最终尺寸
        double min = Math.min(v1, v2);
        mVideoView.setInitialScale((int) min);
        videoLayout = findViewById(R.id.video_layout);
        RemoteControlView remoteControlView = findViewById(R.id.rcv_remote);
        fullScreenLayout = findViewById(R.id.fullscreen_layout);
        mFullScreenVideoView = findViewById(R.id.fullscreen_video);
        // The full-screen view takes the larger ratio instead. For example, a 1080-px height gives
        // 225 and a 2400-px width gives 2400/640·100 = 375, so the scale is 375.
        double v3 = (double) MainActivity.screenHigh * 100 / 480;
        double v4 = (double) MainActivity.screenWidth * 100 / 640;
        double max = Math.max(v3, v4);
        mFullScreenVideoView.setInitialScale((int) max);
        WebSettings mFullWebSettings = mFullScreenVideoView.getSettings();
        mFullWebSettings.setUseWideViewPort(true);
        mFullWebSettings.setLoadWithOverviewMode(true);
        // Returns true only for ACTION_MOVE, so move events are consumed and never reach the page,
        // while other events pass through.
        mFullScreenVideoView.setOnTouchListener((v, event) -> event.getAction() == MotionEvent.ACTION_MOVE);//设置全屏后无法滑动网页

        HandShake handShake = findViewById(R.id.hand_shake);
        // Starts in the released state; a first release event (-1 or -2) then sends no stop.
        HandShakeMsgType = -2;
        handShake.setDirectionListener(this);
        imageView = findViewById(R.id.iv_remote);

        _deviceIp = getIntent().getStringExtra("deviceip");
        // 实例化手势
        mGestureDetector = new GestureDetector(this, mOnGestureListener);
        mGestureDetector.setOnDoubleTapListener(mDoubleTapListener);
        ibtn_left1 = findViewById(R.id.ibtn_left1);
        // Side step: press sends Move with third element -20 and last element 0, and release or
        // cancel sends the same ending in 1. Returning false lets the button's own handling
        // continue.
        ibtn_left1.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        int[] args = {2, 0, -20, Parameters.SpiderPi_control_speed, 0};
                        postRpc("Move", 1, args, null, null);
                        Log.d("niubility", "短按");
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        int[] args1 = {2, 0, -20, Parameters.SpiderPi_control_speed, 1};
                        postRpc("Move", 1, args1, null, null);
                        Log.d("niubility", "停止");
                        break;
                }
                return false;
            }
        });
        ibtn_right1 = findViewById(R.id.ibtn_right1);
        // Mirror of the left button, using +20 as the third element.
        ibtn_right1.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        int[] args = {2, 0, 20, Parameters.SpiderPi_control_speed, 0};
                        postRpc("Move", 1, args, null, null);
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        int[] args1 = {2, 0, 20, Parameters.SpiderPi_control_speed, 1};
                        postRpc("Move", 1, args1, null, null);
                        break;
                }
                return false;
            }
        });
        verticalSeekBar = (VerticalSeekBar) findViewById(R.id.verticalSeekBar);
        verticalSeekBar.setSelectColor(Color.parseColor("#FFF99000"));
        verticalSeekBar.setThumbSize(25,25);
        verticalSeekBar.setmInnerProgressWidth(10);
        verticalSeekBar.setOnSlideChangeListener(this);
        //设置调节范围
        verticalSeekBar.setMaxProgress(125);
        //设置当前进度
        verticalSeekBar.setProgress(45);
        tv_size = (TextView) findViewById(R.id.tv_size);
        seekbar = (SeekBar) findViewById(R.id.seekbar);
        tv_size1 = (TextView) findViewById(R.id.tv_size1);
        tv_size1.setText(String.valueOf(Parameters.SpiderPi_control_speed));
        // The bar's progress is speed − 50. Dragging only updates the label; the new speed is
        // stored when the drag ends, so a progress of 30 gives speed 80.
        seekbar.setProgress(Parameters.SpiderPi_control_speed - 50);
        seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                tv_size1.setText(String.valueOf(seekBar.getProgress() + 50));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                tv_size1.setText(String.valueOf(seekBar.getProgress() + 50));
                Parameters.SpiderPi_control_speed = seekBar.getProgress() + 50;
                Log.d("hiwonder3", "speed:" + Parameters.SpiderPi_control_speed);
            }
        });
        // The timer is started last because its task reads titleLayout and mHandler, which must
        // already be set.
        setVideoViewTouch();
        SetTimerTaskShowHide();
    }

    /*
     * 震动30ms
     * */
    private void playVibrator() {
        // Does nothing when no vibrator service was obtained.
        if (mVibrator != null) {
            mVibrator.vibrate(30);
        }
    }

    @Override
    public synchronized void onDirection(int Msg) {
        //减少状态切换,尽量让一种类型的命令执行完整,设置一个临時变量记录命令，防止命令下发混乱闪烁
        if (this.touchViewId == R.id.hand_shake) {
            this.sendOrientionCmd(Msg);
        } else if (this.touchViewId > 0) {  //另一个入口动作区已占用
            return;
        } else {
            this.touchViewId = R.id.hand_shake;
            this.sendOrientionCmd(Msg);
        }
    }

    /**
     * Only updates the direction state; MsgCallBack sends the repeated Moves. Release codes -1 and
     * -2 send one stop Move with the last heading, but only if a direction (0 to 3) was held.
     */
    private void sendOrientionCmd(int Msg) {
        switch (Msg) {
            case -1: //无任何方向事件
                if (HandShakeMsgType == 0 || HandShakeMsgType == 1 || HandShakeMsgType == 2 || HandShakeMsgType == 3) {
                    control = false;
                    one = false;
                    int[] args = {2, direction_of, 0, Parameters.SpiderPi_control_speed, 1};
                    postRpc("Move", 1, args, null, null);
                }
                HandShakeMsgType = -1;
                break;
            case 0: //向前
                Log.e("niubility", "方向前进");
                control = true;
                one = true;
                HandShakeMsgType = 0;
                break;
            case 2: //向后
                Log.e("niubility", "方向向后");
                control = true;
                one = true;
                HandShakeMsgType = 2;
                break;
            case 3: //左方向
                Log.e("niubility", "方向左转");
                control = true;
                // Sets control but leaves one as it was.
                HandShakeMsgType = 3;
                break;
            case 1://右方向
                Log.e("niubility", "方向右转");
                control = true;
                one = true;
                HandShakeMsgType = 1;
                break;
            case -2:
                if (HandShakeMsgType == 0 || HandShakeMsgType == 1 || HandShakeMsgType == 2 || HandShakeMsgType == 3) {
                    control = false;
                    one = false;
                    int[] args = {2, direction_of, 0, Parameters.SpiderPi_control_speed, 1};
                    postRpc("Move", 1, args, null, null);
                }
                HandShakeMsgType = -2;
                break;
        }
    }

    @Override
    protected void onResume() {
        Log.e("VideoActivity", "onResume");
        url = "http://";
        url += _deviceIp;
        url += ":8080/?action=stream";
        mVideoView.loadUrl(url);
        // A background color of 0 is transparent.
        mVideoView.setBackgroundColor(0);
        mFullScreenVideoView.loadUrl(url);
        mFullScreenVideoView.setBackgroundColor(0);
        super.onResume();
        stopFlag = false;
        postRpc("LoadFunc", 1, new int[]{1}, null, null);
        postRpc("Stand", 1, new int[]{high, 2, 400}, null, null);
    }

    @Override
    protected void onPause() {
        // Closes the sockets and sets stopFlag, so the timer stops posting until onResume.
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
        // The timer is cancelled first so no new messages are posted, and queued messages are
        // removed before the super call. The web views are blanked and destroyed before their
        // references are cleared.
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

    @Override
    public void onClick(View view) {
        // Dispatches title-bar and panel buttons by view id; ids without a case do nothing.
        switch (view.getId()) {
            case R.id.left_button:
                // Same exit sequence as onBackPressed.
                MainActivity.needScan = false;
                postRpc("UnloadFunc", 1,
                        new int[0], null, null);
                finish();
                break;
            case R.id.hide_view:
                titleLayout.setVisibility(View.GONE);
                break;
            case R.id.fullscreen:
                // Switches between the normal layout and the full-screen stream layout; both web
                // views already load the same URL.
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
            case R.id.bt_1:
                // Action list dialog. Each button sends RunAction in mode 2 with {action number,
                // "1"} and closes the dialog; bt5 opens the custom-action dialog at 2/5 of the
                // screen width and 5/7 of the height.
                View view1 = LayoutInflater.from(this).inflate(R.layout.dialog_spiderpi_control_list, null);
                final AlertDialog listDialog = new AlertDialog.Builder(this).setView(view1).create();
                Button bt1_1 = view1.findViewById(R.id.bt1);
                bt1_1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        String[] Msg = {"7", "1"};
                        postRpc("RunAction", 2, null, Msg, null);
                        listDialog.dismiss();
                    }
                });
                Button bt2 = view1.findViewById(R.id.bt2);
                bt2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        String[] Msg = {"8", "1"};
                        postRpc("RunAction", 2, null, Msg, null);
                        listDialog.dismiss();
                    }
                });
                Button bt3 = view1.findViewById(R.id.bt3);
                bt3.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        String[] Msg = {"10", "1"};
                        postRpc("RunAction", 2, null, Msg, null);
                        listDialog.dismiss();
                    }
                });
                Button bt4_1 = view1.findViewById(R.id.bt4);
                bt4_1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        String[] Msg = {"9", "1"};
                        postRpc("RunAction", 2, null, Msg, null);
                        listDialog.dismiss();
                    }
                });
                Button bt5 = view1.findViewById(R.id.bt5);
                bt5.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        listDialog.dismiss();
                        CustomActionDialog.createDialog(SpiderPi_Control_Activity.this,
                                "SpiderPi", 1,
                                GuidanceAtivity.screenWidth * 2 / 5,
                                GuidanceAtivity.screenHigh * 5 / 7,
                                new CustomActionDialog.OnCustomDialogtClickListener() {
                                    @Override
                                    public void onCustomDialogClick(String Msg) {
                                        String[] action = {Msg, "1"};
                                        postRpc("RunAction", 2, null, action, null);
                                        Log.i("hiwonder3", "RunAction:" + Msg);
                                    }
                                }).showDialog();
                    }
                });
                listDialog.show();
                // The fixed 800×1000 px size is applied after show().
                WindowManager.LayoutParams layoutParams = listDialog.getWindow().getAttributes();
                layoutParams.width = 800;
                layoutParams.height = 1000;
                listDialog.getWindow().setAttributes(layoutParams);
                break;
            case R.id.bt_2:
                View view2 = LayoutInflater.from(this).inflate(R.layout.dialog_tankpi_instructions, null);
                final AlertDialog dialog = new AlertDialog.Builder(this,R.style.Dialog_Fullscreen).setView(view2).create();
                ImageView im_instructions = view2.findViewById(R.id.im1);
                // Uses the first configured locale on API 24 and above, and the older single
                // locale below that. Any language tag containing "zh" gets the Chinese image; all
                // others get the English one.
                Locale locale = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ?
                        getResources().getConfiguration().getLocales().get(0) :
                        getResources().getConfiguration().locale;
                String language = locale.toLanguageTag();//获取当前使用语言
                if (language.contains("zh")) {
                    im_instructions.setImageResource(R.drawable.spiderpi_instructions_dialog);//选择添加中文的说明书
                } else {
                    im_instructions.setImageResource(R.drawable.spiderpi_instructions_dialog_en);//选择添加英文的说明书
                }
                Button bt1 = view2.findViewById(R.id.bt1);
                bt1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                    }
                });
                dialog.show();
                break;
            case R.id.bt_3:
                // Posture-detection toggle: the label shows the current state, and a press sends
                // PostureDetect {0} when it is on and {1} when it is off, then flips attitude.
                View view3 = LayoutInflater.from(this).inflate(R.layout.dialog_spiderpi_attitude_control_list, null);
                final AlertDialog Attitude_dialog = new AlertDialog.Builder(this).setView(view3).create();
                Button bt_attitude = view3.findViewById(R.id.bt_attitude);
                if (attitude) {
                    bt_attitude.setText(R.string.spiderpi_control_10);
                } else {
                    bt_attitude.setText(R.string.spiderpi_control_9);
                }
                bt_attitude.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (attitude) {
                            int[] num = {0};
                            postRpc("PostureDetect", 1, num, null, null);
                            Attitude_dialog.dismiss();
                            attitude = false;
                        } else {
                            int[] num = {1};
                            postRpc("PostureDetect", 1, num, null, null);
                            Attitude_dialog.dismiss();
                            attitude = true;
                        }
                    }
                });
                Attitude_dialog.show();
                WindowManager.LayoutParams layoutParams3 = Attitude_dialog.getWindow().getAttributes();
                layoutParams3.width = 950;
                layoutParams3.height = 900;
                Attitude_dialog.getWindow().setAttributes(layoutParams3);
                break;
            case R.id.ibtn_middle1:
                // Stops any running action group, waits 50 ms on the main thread, then sends Stand
                // through postRpc_attention so the response can update isAttention.
                postRpc("StopActionGroup", 1, new int[0], null, null);
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                int[] a = new int[]{high, 2, 400};
                postRpc_attention("Stand", 1, a, null, null);
                break;
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        int id = v.getId();                      //获得点击对象ID
        // Keeps the parent from taking over the gesture after the press starts.
        v.getParent().requestDisallowInterceptTouchEvent(true);     //获得点击对象父级的同时,通知父级不要拦截事件
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            Log.d("niubility", "开始");
            getActionIndex(id);
            startCntFlag = true;
            timerCntButton = 0;
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            Log.d("niubility", "停下来");
            startCntFlag = false;
            timerCntButton = 0;
        }
        return false;
    }

    public void getActionIndex(int id) {
        // Maps bt4 to bt8 onto 1 to 5; any other id leaves indexCustom unchanged.
        switch (id) {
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
        }
    }

    /**
     * Schedules the task at once and then every 100 ms. Each run posts MSG_SEND_TASK and
     * MSG_DISTANCE_UPDATA, posts MSG_HALF_SECOND every third run, and hides the title after 250
     * visible ticks.
     */
    private void SetTimerTaskShowHide() {
        //定时任务每100ms执行一次
        timerShow.schedule(new TimerTask() {
            @Override
            public void run() {
                Message message;
                if (stopFlag)
                    return;
                if (titleLayout.getVisibility() == View.VISIBLE) {
                    cntTitle = cntTitle + 1;
                    if (cntTitle > 250) {
                        //约25S后隐藏
                        message = new Message();
                        message.what = MSG_HIDE_VIDEO_TITLE;
                        mHandler.sendMessage(message);
                        cntTitle = 0;
                    }
                } else {
                    cntTitle = 0;
                }

                //下面是循环任务
                message = new Message();
                message.what = MSG_SEND_TASK;
                mHandler.sendMessage(message);

                timerCnt = timerCnt + 1;
                if (timerCnt >= 3) {
                    //每300ms发一次
                    message = new Message();
                    message.what = MSG_HALF_SECOND;
                    mHandler.sendMessage(message);
                    timerCnt = 0;
                }

                message = new Message();
                message.what = MSG_DISTANCE_UPDATA;
                mHandler.sendMessage(message);
            }

        }, 0, 100);
    }

    /**
     * Any touch-down or single tap on the video shows the title bar and restarts its hide
     * countdown.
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

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            Log.i("VideoPlay", "onFling: " + e1.toString() + ", " + e2.toString());
            if (absDiff(e1.getY(), e2.getY()) > absDiff(e2.getX(), e1.getX())) {
                if (absDiff(e2.getY(), e1.getY()) > FLING_MIN_DISTANCE && Math.abs(velocityY) > FLING_MIN_VELOCITY) {
                    // Finger moving down, with y growing, lowers servo20Angle; moving up raises
                    // it.
                    if (e2.getY() > e1.getY()) {
                        // 向下滑动 头部向上
                        if (servo20Angle == minAngle_vertical) {
                            msgNeedSend = false;
                        }
                        servo20Angle = servo20Angle - servoStep;
                        if (servo20Angle < minAngle_vertical) {
                            servo20Angle = minAngle_vertical;
                        }
                    } else {
                        // 向上滑动 头部向下
                        if (servo20Angle == maxAngle_vertical) {
                            msgNeedSend = false;
                        }
                        servo20Angle = servo20Angle + servoStep;
                        if (servo20Angle > maxAngle_vertical) {
                            servo20Angle = maxAngle_vertical;
                        }
                    }
                    if (msgNeedSend == false) {
                        msgNeedSend = true;
                        playVibrator();
                    } else {
                        // The third element selects the servo: 1 for servo20Angle here and 2 for
                        // servo19Angle below, matching the pairs in resetAllServo.
                        int[] args = {20, 1, 1, servo20Angle};
                        postRpc("SetPWMServo", 1, args, null, null);
                        Log.d("niubility", "走了头部" + servo20Angle);
                    }
                }
            } else {
                if (absDiff(e1.getX(), e2.getX()) > FLING_MIN_DISTANCE && Math.abs(velocityX) > FLING_MIN_VELOCITY) {
                    // Finger moving right, with x growing, lowers servo19Angle; moving left raises
                    // it.
                    if (e2.getX() > e1.getX()) {
                        // 向左滑动  脖子向右转
                        if (servo19Angle == minAngle_horizontal) {
                            msgNeedSend = false;
                        }
                        servo19Angle = servo19Angle - servoStep;
                        if (servo19Angle < minAngle_horizontal) {
                            servo19Angle = minAngle_horizontal;
                        }
                    } else {
                        // 向右滑动 脖子向左转
                        if (servo19Angle == maxAngle_horizontal) {
                            msgNeedSend = false;
                        }
                        servo19Angle = servo19Angle + servoStep;
                        if (servo19Angle > maxAngle_horizontal) {
                            servo19Angle = maxAngle_horizontal;
                        }
                    }
                    if (msgNeedSend == false) {
                        msgNeedSend = true;
                        playVibrator();
                    } else {
                        int[] args = {20, 1, 2, servo19Angle};
                        postRpc("SetPWMServo", 1, args, null, null);
                    }
                }
            }
            return false;
        }
    };

    /**
     * Returns the absolute difference, for example absDiff(3, 8) = 5.
     */
    private float absDiff(float a, float b) {
        if (a > b) {
            return a - b;
        } else {
            return b - a;
        }
    }

    private GestureDetector.OnDoubleTapListener mDoubleTapListener = new GestureDetector.OnDoubleTapListener() {
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            Log.i("LOG_TAG", "onSingleTapConfirmed: " + e.toString());
            return false;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            Log.i("LOG_TAG", "onDoubleTap: " + e.toString());
            return false;
        }

        @Override
        public boolean onDoubleTapEvent(MotionEvent e) {
            Log.i("LOG_TAG", "onDoubleTapEvent: " + e.toString());
            resetAllServo();
            return false;
        }
    };

    public void setVideoViewTouch() {
        // Both listeners feed the detector and return true, so they consume every event. The
        // detector sees complete sequences, including the down event a fling needs, and the web
        // view does not scroll.
        videoLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                mGestureDetector.onTouchEvent(event);
                return true;
            }
        });
        mVideoView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                mGestureDetector.onTouchEvent(event);
                return true;
            }
        });
    }

    /**
     * Recentres both head servos to 1500 in the fields and on the robot with a single call
     * carrying both servo pairs.
     */
    private void resetAllServo() {
        servo20Angle = 1500;
        servo19Angle = 1500;
        int[] args = {1000, 2, 1, 1500, 2, 1500};
        postRpc("SetPWMServo", 1, args, null, null);
        Delay.Delay_100();
    }

    /**
     * 获取网络图片并保存
     */
    private void getBitmap() {
        new Thread() {
            @Override
            public void run() {
                try {
                    String url = "http://";
                    url = url + _deviceIp;
                    url = url + ":8080/?action=snapshot";
                    InputStream inputStream = null;
                    URL takePhotoUrl = new URL(url);
                    inputStream = takePhotoUrl.openStream();
                    Log.d("niubility", "inputstream  : = " + (inputStream == null));
                    if (inputStream != null) {
                        Bitmap bmp = BitmapFactory.decodeStream(inputStream);
                        inputStream.close();
                        if (bmp == null) return;
                        SimpleDateFormat format_time = new SimpleDateFormat("HH-mm-ss"); // 定义时间显示格式
                        String name = format_time.format(new Date(System.currentTimeMillis()));
                        // The next number is one more than the highest existing one. For example,
                        // "IMG _07  10-20-30.jpg" gives 8 and the name "IMG _08  ...".
                        int pic_num = DisplayUtils.nextPhotoNumber(new File(MainActivity.photofile_path));
                        FileOutputStream photofile;
                        // Numbers below 10 get a leading zero. For example, number 3 at 10:20:30
                        // becomes "/IMG _03  10-20-30.jpg", while 12 becomes "/IMG _12  ...".
                        if (pic_num < 10) {
                            String filename = "/IMG _" + "0" + pic_num + "  " + name;
                            photofile = new FileOutputStream(MainActivity.photofile_path + filename + ".jpg");
                        } else {
                            String filename = "/IMG _" + pic_num + "  " + name;
                            photofile = new FileOutputStream(MainActivity.photofile_path + filename + ".jpg");
                        }

                        if (photofile != null) {//bmp是第一步得到的图片
                            bmp.compress(Bitmap.CompressFormat.JPEG, 100, photofile);
                            try {
                                photofile.flush();// 不要忘记这两部
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            try {
                                photofile.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            photofile = null;
                            // The toast must be shown on the main thread, so it is posted with
                            // runOnUiThread.
                            runOnUiThread(() -> Toast.makeText(getBaseContext(), getString(R.string.video_take_photo_text) + MainActivity.photofile_path, Toast.LENGTH_LONG).show());
                        }

                    }
                } catch (Exception e) {
                }
            }
        }.start();
    }

    private void disconnectAllSocket() {
        // Each socket is nulled after closing, so a repeated call skips it.
        if (null != this.playTypeSocket) {
            this.playTypeSocket.Close();
            this.playTypeSocket = null;
        }

        if (null != this.dataSocket) {
            this.dataSocket.Close();
            this.dataSocket = null;
        }
    }

    /**
     * Fire-and-forget call to port 9030 with the given name, mode and arrays; mode 1 calls here
     * pass ints, and mode 2 calls pass strings. Only SetPWMServo calls are followed by Delay_100.
     */
    private void postRpc(String name, int params_Mode, int[] params_Int, String[] params_Object, float[] params_Float) {
        urll = "http://";
        urll = urll + _deviceIp;
        urll = urll + ":9030/";
        ZyNetHttps.getInstances().newBuilder(urll, name).tag(this)
                .type(params_Mode)
                .params_array(params_Int, params_Object, params_Float)
                .RPC();
        if (name.equals("SetPWMServo")) {
            Delay.Delay_100();
        }
    }

    /**
     * Same call as postRpc, but with a response handler. If the response's "result" array has
     * exactly three entries and the third is "Stand", the first entry's boolean is copied into
     * isAttention. For example, [false, x, "Stand"] makes the next tick resend Stand. Failures,
     * parse errors and other shapes leave isAttention unchanged.
     */
    private void postRpc_attention(String name, int params_Mode, int[] params_Int, String[] params_Object, float[] params_Float) {
        urll = "http://";
        urll = urll + _deviceIp;
        urll = urll + ":9030/";
        ZyNetHttps.getInstances().newBuilder(urll, name).tag(this)
                .type(params_Mode)
                .params_array(params_Int, params_Object, params_Float)
                .callBack(new StrResponseHandler() {
                    @Override
                    public void onSuccess(int code, String response_body) {
                        Log.d("niubility_1", "response_body  : = " + response_body);
                        try {
                            JSONObject object = new JSONObject(response_body);
                            JSONArray result = object.getJSONArray("result");
                            int legth = result.length();
                            if (legth == 3) {
                                String string = result.getString(2);
                                if (string.equals("Stand")) {
                                    isAttention = result.getBoolean(0);
                                }
                            }
                        } catch (JSONException e) {
                        }
                    }

                    @Override
                    public void onFailure(int code, String response_body) {

                    }

                    @Override
                    public void onFinish(int code) {

                    }
                })
                .RPC();
        if (name.equals("SetPWMServo")) {
            Delay.Delay_100();
        }
    }

    @Override
    public void onBackPressed() {
        MainActivity.needScan = false;
        postRpc("UnloadFunc", 1,
                new int[0], null, null);
        finish();
    }

}
