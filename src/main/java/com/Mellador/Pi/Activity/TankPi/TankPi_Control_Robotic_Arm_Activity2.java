/*
 * Drives a tracked robot with an arm from the phone. It shows the robot's camera stream in a
 * WebView and sends every motor and servo command as an HTTP RPC through postRpc on port 9030. The
 * joystick calls onDirection, which sends drive commands. The horizontal and vertical controllers
 * record a held direction and post step messages to mHandler. A 50 ms Timer re-posts those steps
 * while a controller is held, and also drives the title auto-hide and the heartbeat. Flings and
 * double taps on the video move or reset two PWM servos. Lifecycle order matters: onCreate must
 * create mHandler before starting the timer, onResume loads the stream and sends LoadFunc, onPause
 * pauses the timer's work, and onDestroy cancels the timer.
 */
package com.Mellador.Pi.Activity.TankPi;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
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
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.Mellador.Pi.Delay;
import com.Mellador.Pi.GuidanceAtivity;
import com.Mellador.Pi.MainActivity;
import com.Mellador.Pi.R;
import com.Mellador.Pi.component.VerticalSeekBar;
import com.Mellador.Pi.connect.TcpSocket;
import com.Mellador.Pi.utils.DisplayUtils;
import com.Mellador.Pi.utils.RemoteControlView;
import com.Mellador.Pi.utils.Toast_xiaomi;
import com.Mellador.Pi.view.HorizontalController;
import com.Mellador.Pi.view.VerticalController;
import com.Mellador.Pi.widget.HandShakeVariableSpeed;
import com.deng.netlibrary.netLib.ZyNetHttps;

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

public class TankPi_Control_Robotic_Arm_Activity2 extends Activity implements HandShakeVariableSpeed.DirectionListener, View.OnTouchListener, View.OnClickListener, HorizontalController.HorizontalChangeListener, VerticalController.VerticalChangeListener {
    /**
     * Message codes handled by MsgCallBack; codes 10–15 are claw and wrist step requests, and the
     * two MID codes reach cases that do nothing.
     */
    public static final int MSG_HIDE_VIDEO_TITLE = 1;
    public static final int MSG_HIDE_HANDSHAKE = 2;
    public static final int MSG_SEND_TASK = 3;
    public static final int MSG_HIDE_ATTITUDE = 4;
    public static final int MSG_HALF_SECOND = 5;
    public static final int MSG_MOVE_UP = 10;
    public static final int MSG_MOVE_MID = 11;
    public static final int MSG_MOVE_DOWM = 12;
    public static final int MSG_MOVE_LEFT = 13;
    public static final int MSG_MOVE_MID_H =14 ;
    public static final int MSG_MOVE_RIGHT = 15;
    /**
     * Created in onCreate on the main thread, so messages posted from the Timer thread and from
     * listeners make controlClaw and controlWrist run on the UI thread.
     */
    private Handler mHandler;
    public static final int MSG_DISTANCE_UPDATA = 6;
    /**
     * Read from the "deviceip" intent extra; used to build the stream, snapshot and RPC URLs.
     */
    private String _deviceIp = "";
    long timeDown;
    long timeMove;
    long durationMs_hight;
    long timeDown_hight;
    long timeMove_hight;
    private Drawable drawable;
    public static int screenWidth;
    public static int screenHight;
    private WebView mVideoView;
    private RelativeLayout titleLayout;
    RelativeLayout relativeLayout;
    private Bitmap bmp;
    private FileOutputStream photofile;
    private Vibrator mVibrator;
    private LinearLayout videoLayout;
    private TextView tv_size;
    private TextView tv_size1;
    private VerticalSeekBar verticalSeekBar;
    private SeekBar seekbar1;
    public static final int MSG_PLAYTYPE_SUCCESS = 7;
    public static final int MSG_PLAYTYPE_FAIL = 8;
    public static final int MSG_PLAYTYPE_button = 9;
    TcpSocket playTypeSocket = null;
    TcpSocket dataSocket = null;
    private int toast = 0;
    private int timerCnt_old = 0;
    private int selectMode = 0;
    private int selectModeBck = 0;
    private int cntTitle = 0;
    private boolean startCntFlag = false;
    private int timerCntButton = 0;
    private int Heartbeat = 0;     //发送遥控指令心跳计数
    /**
     * Scheduled once in onCreate and cancelled in onDestroy; a cancelled Timer cannot take new
     * tasks.
     */
    Timer timerShow = new Timer();
    /**
     * Set in onPause and cleared in onResume; while true, each timer tick returns at once but the
     * timer keeps firing.
     */
    private boolean stopFlag = false;
    private boolean m_TaskFlag;
    private int indexCustom = 0;
    private boolean msgNeedSend = true;// false 时舵机已到极限，本次滑动只振动不发送
    /**
     * Pulse values for the two fling-driven PWM servos; they start at the 1500 centre, move by
     * servoStep per fling, and resetAllServo sets them back to 1500.
     */
    private int servo19Angle = 1500;
    private int servo20Angle = 1500;
    /**
     * A fling counts only if it travels more than 20 px along its main axis and is faster than 200
     * px/s on that axis.
     */
    private final static int FLING_MIN_DISTANCE = 20;
    private final static int FLING_MIN_VELOCITY = 200;
    /**
     * Horizontal fling range is 500–2500 and vertical is 500–2050; a fling that would pass a limit
     * is clamped to it.
     */
    static final int servoStep = 50;
    static final int maxAngle_horizontal = 2500;
    static final int minAngle_horizontal = 500;
    static final int maxAngle_vertical = 2050;
    static final int minAngle_vertical = 500;
    private GestureDetector mGestureDetector = null;
    /**
     * onDirection claims this for hand_shake, and ignores joystick events while another positive
     * view id holds it.
     */
    private int touchViewId = -1;              // -1：空闲，否则为正在操作的控件 id

    private int cntHandShake = 0;          //多长时间没有摇操杆事件标志
    private int idPlus = 0xFF;
    private int idMinus = 0xFF;
    private int timerCnt = 0;
    boolean isLongClick;
    boolean Press;
    //Vertical
    boolean limit_Plus = false;
    boolean limit_Minus  = false;
    private int high = 100;
    private int sata_high = 0;
    private int current = 0;
    private String url;
    private String urll;
    private int seekHeight;
    private HorizontalController horizontalController;
    private VerticalController verticalController;
    private TextView[] tv = new TextView[]{null, null};
    /**
     * 0, 1 or 2 from the controllers, where 1 is neutral; any other value makes each timer tick
     * post a step in that direction.
     */
    private int vControlOriention = 1;
    private int hControlOriention = 1;
    /**
     * Claw pulse, kept in 200–700 and changed by 10 per step; vcontrolValue is arm height, kept in
     * 30–180 and changed by 2 per step.
     */
    private int hcontrolValue = 300;
    private int vcontrolValue = 60;
    private int hcontrolSetup = 10;
    private int vcontrolSetup = 2;
    private static final int V_MIN = 30;
    private static final int H_MIN = 200;
    private static final int V_MAX = 180;
    private static final int H_MAX = 700;
    private int HandShakeMsgType;

    /**
     * Moves the claw one step, clamps it to H_MIN..H_MAX with a vibration at a limit, then sends
     * and displays the value. The command is sent even when clamped: at 695, a right step gives
     * 705, which clamps to 700 and sends 700 again.
     */
    private void controlClaw(boolean addOrminus) {
        if (addOrminus) {
            hcontrolValue += hcontrolSetup;
            if (hcontrolValue > H_MAX) {
                playVibrator();
                hcontrolValue = H_MAX;
            }

        } else {
            hcontrolValue -= hcontrolSetup;
            if (hcontrolValue < H_MIN) {
                playVibrator();
                hcontrolValue = H_MIN;
            }
        }
        int[] cmd = new int[]{20, 1, 1, hcontrolValue};
        postRpc("SetBusServoPulse", 1, cmd, null, null);
        tv[0].setText(String.valueOf(hcontrolValue));
    }

    /**
     * Moves the wrist (arm height) one step, clamps it to V_MIN..V_MAX with a vibration at a
     * limit, then sends SetArmHeight and shows the value in tv[1]. For example, 31 stepped down
     * gives 29, which clamps to 30.
     */
    private void controlWrist(boolean value) {
        if (value) {
            vcontrolValue += vcontrolSetup;
            if (vcontrolValue > V_MAX) {
                playVibrator();
                vcontrolValue = V_MAX;
            }
        } else {
            vcontrolValue -= vcontrolSetup;
            if (vcontrolValue < V_MIN) {
                playVibrator();
                vcontrolValue = V_MIN;
            }
        }
        int[] cmd = new int[]{vcontrolValue, 20};
        postRpc("SetArmHeight", 1, cmd, null, null);
        tv[1].setText(String.valueOf(vcontrolValue));
    }


    /**
     * Decodes the resource and scales it to weight × high. If the bitmap carries no density, the
     * drawable is given the display's density so it draws at screen scale rather than the default.
     */
    public BitmapDrawable getNewDrawable(Activity context, int id, int weight, int high) {
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), id);
        Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, weight, high, true);
        BitmapDrawable bitmapDrawable = new BitmapDrawable(scaledBitmap);
        Bitmap re = bitmapDrawable.getBitmap();
        if (re.getDensity() == Bitmap.DENSITY_NONE) {
            bitmapDrawable.setTargetDensity(context.getResources().getDisplayMetrics());
        }
        return bitmapDrawable;
    }

    //控制上下移动
    @Override
    public void onVerticalChange(int postion) {
        vControlOriention = postion;
        Message message = new Message();
        // Stores the position so the timer repeats the step, and sends one message now so the
        // first step does not wait for a tick. A position outside 0–2 leaves what at 0, which
        // MsgCallBack has no case for.
        switch (postion) {
            case 2:
                message.what = MSG_MOVE_UP;
                Log.d("hiwonder", "high");
                break;
            case 1:
                message.what = MSG_MOVE_MID;
                Log.d("hiwonder", "mid");
                break;
            case 0:
                message.what = MSG_MOVE_DOWM;
                Log.d("hiwonder", "low");
                break;
        }
        mHandler.sendMessage(message);
    }

    //控制左右移动
    @Override
    public void onHorizontalChange(View view, int postion) {
        // Only the horizontal_controller id is handled; events from other views are ignored.
        switch (view.getId()) {
            case R.id.horizontal_controller:
                hControlOriention = postion;
                Message message = new Message();
                switch (postion) {
                    case 2:
                        Log.d("hiwonder", "right");
                        message.what = MSG_MOVE_RIGHT;
                        break;
                    case 1:
                        Log.d("hiwonder", "mid");
                        message.what = MSG_MOVE_MID_H;
                        break;
                    case 0:
                        Log.d("hiwonder", "left");
                        message.what = MSG_MOVE_LEFT;
                        break;
                }
                mHandler.sendMessage(message);
                break;
        }
    }

    private void playVibrator() {
        // The service can be absent, so the 30 ms pulse is skipped when it is null.
        if (mVibrator != null) {
            mVibrator.vibrate(30);
        }
    }




    /**
     * A joystick event is accepted only when touchViewId is already hand_shake or is not positive,
     * in which case it is claimed. The event then resets the idle counter and is turned into a
     * drive command.
     */
    @Override
    public synchronized void onDirection(int direction, int speed) {
        if (touchViewId != R.id.hand_shake) {
            if (touchViewId > 0) return;
            else touchViewId = R.id.hand_shake;
        }
        cntHandShake = 0;        //收到摇操杆事件，清空 没有摇操杆超时间 记录

        sendOrientionCmd(direction, speed);
    }

    /**
     * Maps the joystick direction to SetBrushMotor values for motors 1 and 2. Direction 0 is
     * forward, 2 is back, and 1 and 3 turn by giving the motors opposite signs. Speed 5 uses
     * magnitude 100 and any other speed uses 70; for example, direction 1 at speed 3 sends {1, 70,
     * 2, -70}.
     */
    private void sendOrientionCmd(int direction, int speed) {
        switch (direction) {
            case 0:
                Log.e("niubility", "方向前进 ：= " + speed);
                if (speed == 5) {
                    postRpc("SetBrushMotor", 1, new int[]{1, 100, 2, 100}, null, null);
                    Delay.Delay_100();
                } else {
                    postRpc("SetBrushMotor", 1, new int[]{1, 70, 2, 70}, null, null);
                    Delay.Delay_100();
                }

                break;
            case 1:
                Log.e("niubility", "方向右转");
                if (speed == 5) {
                    postRpc("SetBrushMotor", 1, new int[]{1, 100, 2, -100}, null, null);
                    Delay.Delay_100();
                } else {
                    postRpc("SetBrushMotor", 1, new int[]{1, 70, 2, -70}, null, null);
                    Delay.Delay_100();
                }
                break;
            case 2:
                Log.e("niubility", "方向向后");
                if (speed == 5) {
                    postRpc("SetBrushMotor", 1, new int[]{1, -100, 2, -100}, null, null);
                    Delay.Delay_100();
                } else {
                    postRpc("SetBrushMotor", 1, new int[]{1, -70, 2, -70}, null, null);
                    Delay.Delay_100();
                }
                break;
            case 3:
                Log.e("niubility", "方向左转");
                if (speed == 5) {
                    postRpc("SetBrushMotor", 1, new int[]{1, -100, 2, 100}, null, null);
                    Delay.Delay_100();
                } else {
                    postRpc("SetBrushMotor", 1, new int[]{1, -70, 2, 70}, null, null);
                    Delay.Delay_100();
                }
                break;
            // -1 stops both motors; any other unlisted direction sends nothing.
            case -1:
                postRpc("SetBrushMotor", 1, new int[]{1, 0, 2, 0}, null, null);
                Delay.Delay_100();
                break;
            default:
                break;
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tankpi_control_robotic_arm_2);
        Log.e("VideoActivity", "onCreate");
        // The handler must exist before SetTimerTaskShowHide runs, because the timer's first tick
        // fires with no delay and posts to mHandler.
        mHandler = new Handler(new MsgCallBack());
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        screenWidth = dm.widthPixels;
        screenHight = dm.heightPixels;
        Log.e("niubility","屏幕高："+screenHight);
        mVibrator = (Vibrator) this.getSystemService(Context.VIBRATOR_SERVICE);
        titleLayout = (RelativeLayout) findViewById(R.id.titleView);
        mVideoView = (WebView) findViewById(R.id.video);
        // Picks the smaller of two zoom factors for the stream page, using the screen size stored
        // in GuidanceAtivity. For example, 1080 high gives 1080 × 100 / 480 = 225, and 2400 wide
        // gives 2400 × 100 × 2.8 / 3200 = 210, so the scale is 210.
        double k = 100;//缩放百分比基数
        double screen_high = GuidanceAtivity.screenHigh;
        double screen_width = GuidanceAtivity.screenWidth;
        double now_high = screen_high * k / 480;
        double now_width = screen_width * k * 2.8 / 3200;

        mVideoView.setInitialScale((int) Math.min(now_high, now_width));
        videoLayout = (LinearLayout) findViewById(R.id.video_layout);
        RemoteControlView rcv_remote = (RemoteControlView) findViewById(R.id.rcv_remote);


        HandShakeVariableSpeed handShake = (HandShakeVariableSpeed) findViewById(R.id.hand_shake);
        HandShakeMsgType = -2;
        handShake.setDirectionListener(this);
        Intent intent = getIntent();
        _deviceIp = intent.getStringExtra("deviceip");
        setVideoViewTouch();
        // The timer starts before tv is filled in; this is harmless because both orientations
        // start at 1, so no step messages are posted until a controller moves.
        SetTimerTaskShowHide();

        mGestureDetector = new GestureDetector(this, mOnGestureListener);
        mGestureDetector.setOnDoubleTapListener(mDoubleTapListener);

        relativeLayout = (RelativeLayout) findViewById(R.id.rl_seekbar);
        // Measuring with UNSPECIFIED specs gives the seek bar layout's natural height before the
        // first layout pass; it is stored in seekHeight.
        int w = View.MeasureSpec.makeMeasureSpec(0,
                View.MeasureSpec.UNSPECIFIED);
        int h = View.MeasureSpec.makeMeasureSpec(0,
                View.MeasureSpec.UNSPECIFIED);
        relativeLayout.measure(w, h);
        relativeLayout.getMeasuredWidth();
        int rh = relativeLayout.getMeasuredHeight();
        seekHeight = rh;

        // tv[0] shows the claw value and tv[1] shows arm height; controlClaw and controlWrist
        // write to these.
        tv[0] = (TextView) findViewById(R.id.tv1);
        tv[1] = (TextView) findViewById(R.id.tv_size);

        horizontalController = (HorizontalController) findViewById(R.id.horizontal_controller);
        horizontalController.setHorizontalChangeListener(this);

        verticalController = (VerticalController) findViewById(R.id.vertical_controller);
        verticalController.setVerticalChangeListener(this);


    }


    /**
     * Runs on the Timer's background thread every 50 ms. Apart from reading titleLayout
     * visibility, it only posts messages, so all UI and RPC work happens in MsgCallBack. The title
     * hides once cntTitle passes 500, about 501 × 50 ms ≈ 25 s after it was last shown.
     */
    private void SetTimerTaskShowHide() {
        timerShow.schedule(new TimerTask() {          //50ms执行一次。
            @Override
            public void run() {

                if (stopFlag)
                    return;                  // in background, exit timer task

                if (titleLayout.getVisibility() == View.VISIBLE) {      //关闭视频播放标题、按钮计时
                    cntTitle++;
                    if (cntTitle > 500) {
                        Message msg = new Message();
                        msg.what = MSG_HIDE_VIDEO_TITLE;
                        mHandler.sendMessage(msg);
                        cntTitle = 0;
                    }
                } else cntTitle = 0;

                Message msg = new Message();
                msg.what = MSG_SEND_TASK;
                mHandler.sendMessage(msg);

                // Every 6th tick, i.e. every 300 ms, posts MSG_HALF_SECOND, which counts toward
                // the heartbeat.
                timerCnt_old++;
                if (timerCnt_old >= 6)//每隔300毫秒发送
                {
                    Message msg1 = new Message();
                    msg1.what = MSG_HALF_SECOND;
                    mHandler.sendMessage(msg1);
                    timerCnt_old = 0;
                }
                timerCnt++;
                if (timerCnt >= 1) {
                    // When isLongClick is set, posts MSG_DISTANCE_UPDATA and sleeps 30 ms, which
                    // delays the rest of this tick.
                    if (isLongClick) {
                        Message msg1 = new Message();
                        msg1.what = MSG_DISTANCE_UPDATA;
                        mHandler.sendMessage(msg1);
                        timerCnt = 0;
                        try {
                            Thread.sleep(30);
                        } catch (InterruptedException e) {
                        }
                    }
                }

                // Repeats a step on every tick while a controller is held. The claw moves 10 per
                // 50 ms, so 300 to 700 takes 40 ticks (2 s). The wrist moves 2 per tick, so 60 to
                // 180 takes 60 ticks (3 s).
                if (hControlOriention != 1) {
                    Message message1 = new Message();
                    if (hControlOriention == 0) {
                        message1.what = MSG_MOVE_LEFT;
                        mHandler.sendMessage(message1);
                    } else {
                        message1.what = MSG_MOVE_RIGHT;
                        mHandler.sendMessage(message1);
                    }
                }
                if (vControlOriention != 1) {
                    Message message2 = new Message();
                    if (vControlOriention == 0) {
                        message2.what = MSG_MOVE_DOWM;
                        mHandler.sendMessage(message2);
                    }else {
                        message2.what = MSG_MOVE_UP;
                        mHandler.sendMessage(message2);

                    }
                }

            }
        }, 0, 50);                                   //50ms
    }



    /**
     * Runs on the main thread, and returns true for every message so the handler does no further
     * dispatch.
     */
    class MsgCallBack implements Handler.Callback {

        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_MOVE_LEFT:

                    controlClaw(false);

                    break;
                case MSG_MOVE_RIGHT:

                    controlClaw(true);

                    break;
                case MSG_MOVE_MID_H:
                    break;
                case MSG_HIDE_VIDEO_TITLE:
                    titleLayout.setVisibility(View.GONE);
                    break;
                case MSG_SEND_TASK:                          //  50ms 执行一次。
                    m_TaskFlag = !m_TaskFlag;                     // 每次翻转一次状态。
                    break;

                // Heartbeat goes out on every 7th such message, i.e. every 7 × 300 ms = 2.1 s.
                case MSG_HALF_SECOND:                       //  300ms 执行一次。
                    Heartbeat++;
                    if (Heartbeat > 6)
                    {
                        postRpc("Heartbeat", 1, new int[0], null, null);
                        Heartbeat = 0;
                    }
                    break;
                case MSG_MOVE_UP:
                    controlWrist(true);


                    break;

                case MSG_MOVE_MID:

                    break;

                case MSG_MOVE_DOWM:
                    controlWrist(false);

                    break;

                // A failed play-type change restores selectMode from the backup; a success commits
                // it to selectModeBck, and toast picks which message text is shown.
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

            }
            return true;
        }
    }

    /**
     * Builds the MJPEG stream URL on port 8080 and loads it with a transparent background. It then
     * clears stopFlag so timer ticks resume, and sends LoadFunc, which onBackPressed and
     * left_button undo with UnloadFunc.
     */
    @Override
    protected void onResume() {
        Log.e("VideoActivity", "onResume");
        url = "http://";
        url += _deviceIp;
        url += ":8080/?action=stream";
        mVideoView.loadUrl(url);
        mVideoView.setBackgroundColor(0);
        super.onResume();
        stopFlag = false;
        postRpc("LoadFunc", 1, new int[]{1}, null, null);

    }

    @Override
    protected void onPause() {
        // Sockets are closed before stopFlag stops the timer's work.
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
        // The timer is cancelled first so no new messages are queued. The WebView is then emptied
        // and destroyed, which stops the stream, and any queued step or title messages are
        // dropped.
        timerShow.cancel();
        mVideoView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
        mVideoView.clearCache(true);
        mVideoView.destroy();
        mVideoView = null;
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * Tracks press state in startCntFlag and timerCntButton; returning false lets the touched view
     * still handle the event.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            startCntFlag = true;
            timerCntButton = 0;
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            startCntFlag = false;
            timerCntButton = 0;
        }

        return false;
    }

    private float absDiff(float a, float b) {
        return a > b ? a - b : b - a;
    }

    /**
     * Both views send every touch to mGestureDetector and return true. Because of this, the
     * WebView's own touch handling never runs and the stream page cannot be scrolled or zoomed by
     * touch.
     */
    public void setVideoViewTouch() {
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

    private GestureDetector.OnGestureListener mOnGestureListener = new GestureDetector.OnGestureListener() {
        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            Log.i("VideoPlay", "onSingleTapUp: " + e.toString());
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

        // The larger axis of the drag decides between the vertical servo (servo20) and the
        // horizontal one (servo19). A downward fling raises servo20 by 50, up to 2050, and an
        // upward fling lowers it. If the servo was already at the limit before the step, the flag
        // is cleared and nothing is sent; the phone just vibrates. For example, at 2000 a down
        // fling sends 2050, and the next one only vibrates.
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            Log.i("VideoPlay", "onFling: " + e1.toString() + ", " + e2.toString());
            if (absDiff(e1.getY(), e2.getY()) > absDiff(e2.getX(), e1.getX())) {                                        ///   上下滑动
                if (absDiff(e2.getY(), e1.getY()) > FLING_MIN_DISTANCE && Math.abs(velocityY) > FLING_MIN_VELOCITY) {   //  滑动距离    Y轴运动速度
                    if (e2.getY() > e1.getY()) {
                        if (servo20Angle == maxAngle_vertical) msgNeedSend = false;//发送信息标志位是false,就不发送信息
                        servo20Angle = servo20Angle + servoStep;
                        if (servo20Angle > maxAngle_vertical) servo20Angle = maxAngle_vertical;
                    } else {
                        // minAngle_horizontal and minAngle_vertical are both 500, so this check
                        // fires at the vertical floor.
                        if (servo20Angle == minAngle_horizontal) msgNeedSend = false;
                        servo20Angle = servo20Angle - servoStep;
                        if (servo20Angle < minAngle_vertical) servo20Angle = minAngle_vertical;
                    }
                    // The flag is restored to true here so only this one fling is suppressed.
                    if (!msgNeedSend) {
                        msgNeedSend = true;
                        playVibrator();
                    } else {
                        int[] cmd = new int[]{20, 1, 1, servo20Angle};
                        postRpc("SetPWMServo", 1, cmd, null, null);
                        Log.d("niubility", "走了头部" + servo20Angle);
                    }

                }
            } else {                                                                                                    //  左右滑动
                if (absDiff(e1.getX(), e2.getX()) > FLING_MIN_DISTANCE && Math.abs(velocityX) > FLING_MIN_VELOCITY) {
                    // A rightward fling lowers servo19 and a leftward one raises it, within
                    // 500–2500, using the same limit and vibrate rule as the vertical case.
                    if (e2.getX() > e1.getX()) {
                        if (servo19Angle == minAngle_horizontal) msgNeedSend = false;
                        servo19Angle = servo19Angle - servoStep;
                        if (servo19Angle < minAngle_horizontal) servo19Angle = minAngle_horizontal;

                    } else {
                        if (servo19Angle == maxAngle_horizontal) msgNeedSend = false;
                        servo19Angle = servo19Angle + servoStep;
                        if (servo19Angle > maxAngle_horizontal) servo19Angle = maxAngle_horizontal;
                    }
                    if (!msgNeedSend) {
                        msgNeedSend = true;
                        playVibrator();
                    } else {
                        int[] cmd = new int[]{20, 1, 5, servo19Angle};
                        postRpc("SetPWMServo", 1, cmd, null, null);
                    }
                }
            }
            return false;
        }

        @Override
        public boolean onDown(MotionEvent e) {
            titleLayout.setVisibility(View.VISIBLE);
            cntTitle = 0;
            return false;
        }
    };

    /**
     * Leaving tells the robot to unload the function loaded in onResume, and clears
     * MainActivity.needScan before finishing.
     */
    @Override
    public void onBackPressed() {

        MainActivity.needScan = false;
        postRpc("UnloadFunc", 1, new int[0], null, null);
        finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.left_button:
                MainActivity.needScan = false;
                postRpc("UnloadFunc", 1, new int[0], null, null);
                finish();

                break;

            case R.id.hide_view:
                titleLayout.setVisibility(View.GONE);
                break;
            case R.id.video_take_photo:
                getBitmap();
                // The confirmation is shown by the background thread once the photo is written.
                break;
            // Sends the claw to 300 and the arm to height 60, and resets hcontrolValue and
            // vcontrolValue to match, so the next step starts from the reset position.
            case R.id.bt_:
                postRpc("SetBusServoPulse", 1, new int[]{1000, 1, 1, 300}, null, null);
                postRpc("SetArmHeight", 1, new int[]{60, 1000}, null, null);
                hcontrolValue = 300;
                vcontrolValue = 60;
                tv[0].setText(String.valueOf(300));
                tv[1].setText(String.valueOf(vcontrolValue));
                break;
            // Shows the instructions dialog. Its image depends on whether the primary locale's
            // language tag contains "zh"; on API 24 and above that locale comes from getLocales().
            case R.id.bt_1:
                 View view = LayoutInflater.from(this).inflate(R.layout.dialog_tankpi_instructions, null);
                final AlertDialog dialog = new AlertDialog.Builder(this, R.style.Dialog_Fullscreen).setView(view).create();
                ImageView im1 = (ImageView) view.findViewById(R.id.im1);
                Locale locale;
                if (Build.VERSION.SDK_INT >= 24) {
                    locale = getResources().getConfiguration().getLocales().get(0);
                } else {
                    locale = getResources().getConfiguration().locale;
                }
                if (locale.toLanguageTag().contains("zh")) {
                    im1.setImageResource(R.drawable.tankpi_instructions_dialog);
                }else {
                    im1.setImageResource(R.drawable.tankpi_instructions_dialog_en);

                }
                Button bt1 = (Button) view.findViewById(R.id.bt1);
                bt1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                dialog.show();
                break;


        }
    }

    /**
     * GestureDetector calls onDoubleTapEvent for the down, move and up events of the second tap,
     * so one double tap can send resetAllServo more than once.
     */
    private GestureDetector.OnDoubleTapListener mDoubleTapListener = new GestureDetector.OnDoubleTapListener() {
        public boolean onSingleTapConfirmed(MotionEvent e) {
            Log.i("LOG_TAG", "onSingleTapConfirmed: " + e.toString());
            return false;
        }

        public boolean onDoubleTap(MotionEvent e) {
            Log.i("LOG_TAG", "onDoubleTap: " + e.toString());
            return false;
        }

        public boolean onDoubleTapEvent(MotionEvent e) {
            Log.i("LOG_TAG", "onDoubleTapEvent: " + e.toString());
            resetAllServo();
            return false;
        }
    };

    /**
     * Centres both fling servos in one SetPWMServo command, with the same 1 and 5 entries the
     * fling commands use, and resets the stored angles so later flings step from 1500.
     */
    private void resetAllServo() {
        servo20Angle = 1500;
        servo19Angle = 1500;
        int[] cmd = new int[]{1000, 2, 1, 1500, 5, 1500};
        postRpc("SetPWMServo", 1, cmd, null, null);
        Delay.Delay_100();
    }

    /**
     * Fetches one JPEG snapshot from the stream server on port 8080 and saves it to
     * MainActivity.photofile_path. For example, with x = 3 at 14:05:09 the file is "IMG _03
     * 14-05-09.jpg", and numbers of 10 and up get no leading zero. A null stream or bitmap returns
     * quietly. Any exception is swallowed, so a failed capture shows no toast.
     */
    private void getBitmap() {

        // The snapshot is fetched on its own thread because network I/O is not allowed on the main
        // thread.
        new Thread() {
            @Override
            public void run() {
                try {
                    String test = "http://";
                    test += _deviceIp;
                    test += ":8080/?action=snapshot";
                    InputStream inputstream = new URL(test).openStream();
                    Log.d("niubility", "inputstream  : = " + (inputstream == null));
                    if (inputstream != null) {
                        bmp = BitmapFactory.decodeStream(inputstream);
                        inputstream.close();
                        if (bmp == null) return;
                        SimpleDateFormat simpl = new SimpleDateFormat("HH-mm-ss");
                        Date curDate = new Date(System.currentTimeMillis());//获取当前时间
                        String str = simpl.format(curDate);
                        // Next photo number is one past the highest existing one, so "IMG _07  ..."
                        // gives x = 8, saved as "IMG _08  ...". Names that do not fit are skipped
                        // and an empty or missing folder gives 1.
                        int x = DisplayUtils.nextPhotoNumber(new File(MainActivity.photofile_path));

                        if (x < 10)
                            photofile = new FileOutputStream(MainActivity.photofile_path + "/" + "IMG _0" + x + "  " + str + ".jpg");
                        else
                            photofile = new FileOutputStream(MainActivity.photofile_path + "/" + "IMG _" + x + "  " + str + ".jpg");
                        if (photofile != null) {
                            // Quality 100 is the highest JPEG setting; the toast is posted to the
                            // UI thread because this code runs on the worker thread.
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
                            runOnUiThread(() -> Toast.makeText(getBaseContext(), getString(R.string.video_take_photo_text) + MainActivity.photofile_path, Toast.LENGTH_LONG).show());
                        }
                    }
                } catch (Exception e) {

                }
            }
        }.start();
    }


    /**
     * Each socket is closed and then nulled, so calling this a second time does nothing.
     */
    private void disconnectAllSocket() {
        if (playTypeSocket != null) {                       // Close and release playType socket
            playTypeSocket.Close();
            playTypeSocket = null;
        }

        if (dataSocket != null) {                      // Close and release data socket
            dataSocket.Close();
            dataSocket = null;
        }
    }

    /**
     * Rebuilds the RPC URL on port 9030 from _deviceIp on every call and sends the named function
     * with the given array parameters, tagged with this activity. SetPWMServo calls are followed
     * by an extra Delay.Delay_100, so resetAllServo, which calls it again, waits twice.
     */
    private void postRpc(String function, int id, int[] value, String[] str_value, float[] float_value) {
        urll = "http://";
        urll += _deviceIp;
        urll += ":9030/";
        ZyNetHttps.getInstances().newBuilder(urll, function).tag(this).type(id).params_array(value, str_value, float_value).RPC();
        if (function.equals("SetPWMServo")) Delay.Delay_100();
    }

}
