/*
 * Runs the remote-control screen for a networked robot. It shows the device's HTTP video stream in
 * a WebView and turns swipes, joystick directions, phone tilt and button taps into short byte
 * frames sent over a TCP data socket. Two more sockets carry the robot's distance readings, which
 * are shown on screen, and "MODE=n" text commands that must be answered with "OK". A 50 ms Timer
 * counts idle time to hide panels and sends keep-alives; its work reaches the views through
 * mHandler on the main thread. Shared fields such as HandShakeMsgType, stopByte, attitude and
 * servoSpeed tie the inputs together, so each stop or resend carries the current posture and
 * speed. onResume opens the sockets, stream, distance thread and sensor, and onPause closes them.
 */
package com.Mellador.Pi.Activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.Mellador.Pi.Delay;
import com.Mellador.Pi.MainActivity;
import com.Mellador.Pi.R;
import com.Mellador.Pi.component.HandShake;
import com.Mellador.Pi.component.ServoAttitude;
import com.Mellador.Pi.connect.TcpSocket;
import com.Mellador.Pi.utils.DisplayUtils;
import com.Mellador.Pi.utils.ItonAdecimalConver;
import com.Mellador.Pi.widget.InputActionDialog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The activity is its own listener for orientation readings, joystick directions, posture changes
 * and touches on the five custom-action buttons. These callbacks arrive on the main thread. The
 * Timer task, the distance thread and the AsyncTask bodies run on other threads and share fields
 * with them.
 */
public class VideoActivity extends Activity implements SensorEventListener, HandShake.DirectionListener, ServoAttitude.ServoChangeListener, View.OnTouchListener {

    private RelativeLayout videoLayout, handShakeLayout, attitudeLayout;
    private WebView mVideoView;
    private String url;
    private ServoAttitude attitudeChange;
    private FileOutputStream photofile;
    public static String videofile_path;
    private Bitmap bmp;
    private TextView distanceView;
    private LinearLayout actionList, playTypeLayout, humanActionList;
    private Vibrator mVibrator;
    private ImageButton leftSlideBtn, rightSlideBtn;

    /**
     * Set once in onCreate from a substring of the device id. SPIDER stays in place when the id
     * contains none of SPIDER, HUMAN or TANK. Only SPIDER and HUMAN get their own servo channels,
     * mode entries and action lists.
     */
    enum DeviceType {
        SPIDER,
        HUMAN,
        TANK,
        ARM
    }

    /**
     * Indexes 0 to 5 hold the spider mode entries and 6 to 10 the humanoid ones. In
     * setPlayTextColor, mode number n maps to index n-1 for a spider and n+5 for a humanoid.
     */
    private TextView[] playTypeView =  new TextView[11]; //显示模式选择
    private TextView[] customViewList;

    /**
     * Touch-down position saved by onDown, so onSingleTapUp tests the screen region where the
     * press began.
     */
    private float xPosBack, yPosBack;

    /**
     * Chooses between the normal and fast columns of forwardCmd in getAttCmd.
     */
    enum ServoSpeed {
        NORMAL_SPEED, FAST_SPEED
    }

    /**
     * Posture of the spider body. It selects the stand-up byte and the movement row in getAttCmd.
     */
    enum ActionStatus {
        LOW_ATTITUDE, MID_ATTITUDE, HIGH_ATTITUDE
    }

    private LinearLayout titleLayout;
    /**
     * Joystick state as last handled by sendOrientionCmd: 0 up, 1 right, 2 down, 3 left, and -2 or
     * -1 when released. Both the sensor and posture code resend a direction only while this is 0
     * to 3.
     */
    private int HandShakeMsgType;
    private boolean m_TaskFlag;
    /**
     * Message codes handled by MsgCallBack. The Timer task, the distance thread and the mode
     * sender post them, so all view changes happen on the main thread.
     */
    public static final int MSG_HIDE_VIDEO_TITLE = 0x01;
    public static final int MSG_HIDE_HANDSHAKE = 0x02;
    public static final int MSG_SEND_TASK = 0x03;
    public static final int MSG_HIDE_ATTITUDE = 0x04;
    public static final int MSG_HALF_SECOND = 0x05;
    public static final int MSG_DISTANCE_UPDATA = 0x06;
    public static final int MSG_PLAYTYPE_SUCCESS = 0x07;
    public static final int MSG_PLAYTYPE_FAIL = 0x08;

    private String _deviceId = "";//设备编号
    private String _deviceIp = "";
    /**
     * Three separate connections to the device: commands on 9029, distance readings on 9030 and
     * mode text on 9040. Each field is null until connectSocket fills it, and becomes null again
     * after disconnectAllSocket.
     */
    TcpSocket dataSocket = null;
    TcpSocket distancSocket = null;
    TcpSocket playTypeSocket = null;
    /**
     * Each flag holds the last Connect result from connectSocket. The matching sender sends only
     * while its flag is true; otherwise it drops the socket and starts a reconnect.
     */
    private boolean connectData = false;
    private boolean connectDistanceData = false;
    private boolean connectModeData = false;
    private int timerCnt = 0;
    private int halfTimerCnt = 0;
    /**
     * Set to the joystick view's id by the first onDirection call. A different positive id here
     * would make onDirection ignore joystick input.
     */
    private int touchViewId = -1;
    /**
     * Servo units added or removed per accepted swipe. Servos start at 1500 and are clamped to the
     * min and max angle fields.
     */
    static final int servoStep = 50;
    /**
     * selectMode is set as soon as a mode is requested. selectModeBck holds the last mode the
     * device confirmed with "OK", and a failed request restores selectMode from it.
     */
    private int selectMode = 0;
    private int selectModeBck = 0;//检测切换模式是否成功
    /**
     * 10 means setplayTypeView_idColor has turned the chosen mode's text white again, so
     * setPlayTextColor skips the green highlight. Choosing a mode in onClick sets it back to 0.
     */
    private int TextColor = 0;//设置字体颜色
    private GestureDetector mGestureDetector = null;
    private String distanceStr = "0.0";

    /**
     * speedBack is the speed last acted on. onSensorChanged resends only when a tilt moves the
     * speed to the other class, not on every sensor reading.
     */
    private ServoSpeed servoSpeed = ServoSpeed.NORMAL_SPEED;
    private ServoSpeed speedBack = servoSpeed;

    /**
     * attitudeback is the posture last acted on. onAttitudeChange resends only when a new posture
     * differs from it.
     */
    private ActionStatus attitude = ActionStatus.MID_ATTITUDE;
    private ActionStatus attitudeback = attitude;
    /**
     * Swipe distance is in pixels and fling velocity in pixels per second, as GestureDetector
     * reports them. The four angle limits are compared with orientation sensor values in degrees.
     */
    private static final int FLING_MIN_DISTANCE = 20;
    private static final int FLING_MIN_VELOCITY = 200;
    public static final int FORWARD_FAST_ANGLE = -13;
    public static final int BACKWARD_FAST_ANGLE = 20;
    public static final int LEFT_FAST_ANGLE = 12;
    public static final int RIGHT_FAST_ANGLE = -12;
    /**
     * Filled in onCreate from the display metrics and used for the touch regions and the drop-down
     * layout.
     */
    public static int screenWidth = 0;
    public static int screenHight = 0;

    public static int m_servoTime = 150;

    /**
     * Counted in 50 ms Timer ticks. The timer posts a hide message once a counter passes 200 ticks
     * (about 10 s) or 500 ticks (about 25 s).
     */
    private int cntAttitudeChange = 0;//10s 没有动作，隐藏状态页面
    private int cntHandShake = 0;//10s 没有动作，隐藏俯拍界面
    private int cntTitle = 0;//25s 没有动作，隐藏标题界面
    /**
     * Stop byte for each posture, indexed 0 low, 1 mid and 2 high. getAttCmd uses it when a spider
     * stops.
     */
    private byte standUpCmd[] = {
            0x00, 0x19, 0x22,
    };
    /**
     * Base movement byte per posture and speed, at index 2×posture plus 1 when fast: low-normal is
     * 0 and high-fast is 5. getAttCmd adds the direction offset to it.
     */
    private byte forwardCmd[] = {
            0x01,
            0x15,
            0x1a,
            0x1e, 0x23,
            0x27,
    };

    /******************************Server Angle  Value*********************************************************/
    private int servo19Angle = 1500, servo20Angle = 1500, maxAngle_vertical = 2500, minAngle_vertical = 500,
            maxAngle_horizontal = 2500, minAngle_horizontal = 500;
    /**
     * onFling clears this when a swipe starts with the servo already at its limit, so that swipe
     * vibrates instead of sending. It is set back to true at once.
     */
    private boolean msgNeedSend = true;
    /**
     * Movement byte to stop when the current motion ends. The slide buttons and a humanoid
     * joystick store their own byte. A spider joystick stores 0, so sendStop picks the stand-up
     * byte for the current posture.
     */
    private byte stopByte = 0;

    /**
     * Long-press state for the custom buttons. onTouch sets it, and the 300 ms timer message
     * counts it up until the edit dialog opens.
     */
    private boolean startCntFlag = false;
    private int timerCntButton = 0;
    /**
     * Created with the activity and cancelled only in onDestroy. While the activity is paused the
     * timer keeps ticking, but its task returns early because stopFlag is set.
     */
    Timer timerShow = new Timer();
    /**
     * Volatile because the Timer thread and the distance thread read it while onPause and onResume
     * write it on the main thread.
     */
    private volatile boolean stopFlag = false;
    /**
     * The distance thread that should be running. A thread that no longer matches this field
     * leaves its loop, so starting a new one in onResume retires any older one.
     */
    private volatile Thread distanceThread;

    /**
     * 1-based number of the custom button last pressed. The long-press dialog reads actionsList at
     * indexCustom-1.
     */
    private int indexCustom;
    /**
     * Holds exactly five entries after readCustom, in the same order as customViewList. A name of
     * "custom" with action 255 marks an unset slot.
     */
    ArrayList<Actions> actionsList = new ArrayList<>();
    private DeviceType deviceType = DeviceType.SPIDER;

    /**
     * A double tap recenters both camera servos through resetAllServo. onDoubleTapEvent is called
     * for each event of the second tap (down, any moves and up), so the reset frame can go out
     * more than once per double tap.
     */
    private GestureDetector.OnDoubleTapListener mDoubleTapListener = new GestureDetector.OnDoubleTapListener() {
        @Override
        public boolean onSingleTapConfirmed(MotionEvent motionEvent) {
            Log.i("LOG_TAG", "onSingleTapConfirmed: " + motionEvent.toString());
            return false;
        }

        @Override
        public boolean onDoubleTap(MotionEvent motionEvent) {
            Log.i("LOG_TAG", "onDoubleTap: " + motionEvent.toString());
            return false;
        }

        @Override
        public boolean onDoubleTapEvent(MotionEvent motionEvent) {
            Log.i("LOG_TAG", "onDoubleTapEvent: " + motionEvent.toString());
            resetAllServo();
            return false;
        }
    };

    private GestureDetector.OnGestureListener mOnGestureListener = new GestureDetector.OnGestureListener() {
        @Override
        public boolean onDown(MotionEvent motionEvent) {
            // The press position is saved for onSingleTapUp, and the title bar is shown with its
            // 25 s idle count restarted.
            xPosBack = motionEvent.getX();
            yPosBack = motionEvent.getY();
            titleLayout.setVisibility(View.VISIBLE);
            cntTitle = 0;
            // The right fifth of the screen opens the posture panel (spiders only), and the left
            // fifth opens the joystick panel. Example at width 1080: x of 864 or more is the right
            // region, and x of 216 or less is the left one. Anywhere between hides both panels.
            if (screenWidth - xPosBack <= screenWidth / 5) {
                if (deviceType == DeviceType.SPIDER)
                    if (attitudeLayout.getVisibility() == View.GONE) {
                        cntAttitudeChange = 0;
                        attitudeLayout.setVisibility(View.VISIBLE);
                    }
            } else if (screenWidth - xPosBack >= screenWidth * 0.8) {
                if (handShakeLayout.getVisibility() == View.GONE) {
                    cntHandShake = 0;
                    handShakeLayout.setVisibility(View.VISIBLE);
                }
            } else {
                handShakeLayout.setVisibility(View.GONE);
                attitudeLayout.setVisibility(View.GONE);
            }
            setplayTypeView_idColor();
            return false;
        }

        @Override
        public void onShowPress(MotionEvent motionEvent) {
            Log.i("VideoPlay", "onShowPress: " + motionEvent.toString());
        }

        @Override
        public boolean onSingleTapUp(MotionEvent motionEvent) {
            // Repeats onDown's region test using the saved down position, but does not restart the
            // panel idle counters.
            Log.i("VideoPlay", "onSingleTapUp: " + motionEvent.toString());
            titleLayout.setVisibility(View.VISIBLE);
            cntTitle = 0;
            if (screenWidth - xPosBack <= screenWidth / 5) {
                if (deviceType == DeviceType.SPIDER)
                    if (attitudeLayout.getVisibility() == View.GONE) {
                        attitudeLayout.setVisibility(View.VISIBLE);
                    }
            } else if (screenWidth - xPosBack >= screenWidth * 0.8) {
                if (handShakeLayout.getVisibility() == View.GONE) {
                    handShakeLayout.setVisibility(View.VISIBLE);
                }
            } else {
                handShakeLayout.setVisibility(View.GONE);
                attitudeLayout.setVisibility(View.GONE);
            }
            setplayTypeView_idColor();
            return false;
        }

        @Override
        public boolean onScroll(MotionEvent firstMotionEvent, MotionEvent secondMotionEvent, float distanceX, float distanceY) {

            Log.i("VideoPlay", "onScroll: " + firstMotionEvent.toString() + ", " + secondMotionEvent.toString());
            return false;
        }

        @Override
        public void onLongPress(MotionEvent motionEvent) {
            Log.i("VideoPlay", "onLongPress: " + motionEvent.toString());
        }

        @Override
        public boolean onFling(MotionEvent downEvent, MotionEvent upEvent, float velocityX, float velocityY) {
            Log.i("VideoPlay", "onFling: " + downEvent.toString() + ", " + upEvent.toString());
            // Humanoid heads get narrower limits, 650 to 2300 horizontally and 800 to 1900
            // vertically, before the clamping below.
            if (deviceType == DeviceType.HUMAN) {
                maxAngle_horizontal = 2300;
                maxAngle_vertical = 1900;
                minAngle_horizontal = 650;
                minAngle_vertical = 800;
            }
            if (absDiff(downEvent.getY(), upEvent.getY()) > absDiff(upEvent.getX(), downEvent.getX())) {
                if (absDiff(upEvent.getY(), downEvent.getY()) > FLING_MIN_DISTANCE && Math.abs(velocityY) > FLING_MIN_VELOCITY) {
                    // A downward swipe raises servo20Angle, and an upward one lowers it. Example:
                    // from 1500 a downward swipe gives 1550, sent as low byte 0x0E and high byte
                    // 0x06. At 2500 with the spider limit, the swipe only vibrates.
                    if (upEvent.getY() > downEvent.getY()) {
                        // The limit test comes before the step, so only a swipe that starts at the
                        // limit is refused. A swipe that overshoots is clamped and still sent.
                        if (servo20Angle == maxAngle_vertical) {
                            msgNeedSend = false;//限幅
                        }
                        servo20Angle += servoStep;
                        if (servo20Angle > maxAngle_vertical) {
                            servo20Angle = maxAngle_vertical;
                        }
                    } else {
                        if (servo20Angle == minAngle_vertical) {
                            msgNeedSend = false;//限幅
                        }
                        servo20Angle -= servoStep;
                        if (servo20Angle < minAngle_vertical) {
                            servo20Angle = minAngle_vertical;
                        }
                    }
                    if (msgNeedSend == false) {
                        msgNeedSend = true;
                        playVibrator();
                    } else {
                        // The vertical servo is channel 20 on a spider and 7 on a humanoid. Other
                        // device types update the angle but send nothing.
                        if (deviceType == DeviceType.SPIDER) {
                            sendAnglCmd(servo20Angle, (byte) 20, 0);
                        } else if (deviceType == DeviceType.HUMAN) {
                            sendAnglCmd(servo20Angle, (byte) 7, 0);
                        }
                    }
                }
            } else {
                if (absDiff(downEvent.getX(), upEvent.getX()) > FLING_MIN_DISTANCE && Math.abs(velocityX) > FLING_MIN_VELOCITY) {
                    // Horizontal direction is inverted: a rightward swipe lowers servo19Angle. The
                    // servo is channel 19 on a spider and 6 on a humanoid.
                    if (upEvent.getX() > downEvent.getX()) {
                        if (servo19Angle == minAngle_horizontal) {
                            msgNeedSend = false;//限幅
                        }
                        servo19Angle -= servoStep;
                        if (servo19Angle < minAngle_horizontal) {
                            servo19Angle = minAngle_horizontal;
                        }
                    } else {
                        if (servo19Angle == maxAngle_horizontal) {
                            msgNeedSend = false;//限幅
                        }
                        servo19Angle += servoStep;
                        if (servo19Angle > maxAngle_horizontal) {
                            servo19Angle = maxAngle_horizontal;
                        }
                    }
                    if (msgNeedSend == false) {
                        msgNeedSend = true;
                        playVibrator();
                    } else {
                        if (deviceType == DeviceType.SPIDER) {
                            sendAnglCmd(servo19Angle, (byte) 19, 0);
                        } else if (deviceType == DeviceType.HUMAN) {
                            sendAnglCmd(servo19Angle, (byte) 6, 0);
                        }
                    }
                }
            }
            setplayTypeView_idColor();
            return false;
        }
    };

    @Override
    public void onAccuracyChanged(Sensor arg0, int arg1) {
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (deviceType == DeviceType.SPIDER) {
            float[] values = event.values;

            switch (event.sensor.getType()) {

                case Sensor.TYPE_ORIENTATION: {

                    // values[2] below -13 with up held, or above 20 with down held, selects fast.
                    // Any value between the two limits returns up or down to normal speed.
                    float _angleZ = values[2];

                    if (_angleZ < FORWARD_FAST_ANGLE) {
                        if (HandShakeMsgType == 0) {//up
                            servoSpeed = ServoSpeed.FAST_SPEED;
                            // The stop and the resend are sent only when the speed class changes,
                            // so getAttCmd can pick the new byte. Example at mid posture holding
                            // up: the frame byte goes from forwardCmd[2]=0x1a to
                            // forwardCmd[3]=0x1e.
                            if (speedBack != servoSpeed) {
                                sendStop(stopByte);
                                sendOrientionCmd(HandShakeMsgType);
                            }
                            speedBack = servoSpeed;
                        }
                    } else if (_angleZ > BACKWARD_FAST_ANGLE) {
                        if (HandShakeMsgType == 2) {//down
                            servoSpeed = ServoSpeed.FAST_SPEED;
                            if (speedBack != servoSpeed) {
                                sendStop(stopByte);
                                sendOrientionCmd(HandShakeMsgType);
                            }
                            speedBack = servoSpeed;
                        }
                    } else {
                        if ((HandShakeMsgType == 0) || (HandShakeMsgType == 2)) {
                            servoSpeed = ServoSpeed.NORMAL_SPEED;
                            if (speedBack != servoSpeed) {
                                sendStop(stopByte);
                                sendOrientionCmd(HandShakeMsgType);
                                speedBack = servoSpeed;
                            }
                        }
                    }

                    // values[1] of 12 or more with left held, or -12 or less with right held,
                    // selects fast. Values in between return left or right to normal speed.
                    float _angleY = values[1];
                    if (_angleY >= LEFT_FAST_ANGLE) {
                        if (HandShakeMsgType == 3) {//left
                            servoSpeed = ServoSpeed.FAST_SPEED;
                            if (speedBack != servoSpeed) {
                                sendStop(stopByte);
                                sendOrientionCmd(HandShakeMsgType);
                                speedBack = servoSpeed;
                            }
                        }
                    } else if (_angleY <= RIGHT_FAST_ANGLE) {
                        if (HandShakeMsgType == 1) {//right
                            servoSpeed = ServoSpeed.FAST_SPEED;
                            if (speedBack != servoSpeed) {
                                sendStop(stopByte);
                                sendOrientionCmd(HandShakeMsgType);
                                speedBack = servoSpeed;
                            }
                        }
                    } else {
                        if ((HandShakeMsgType == 1) || (HandShakeMsgType == 3)) {
                            servoSpeed = ServoSpeed.NORMAL_SPEED;
                            if (speedBack != servoSpeed) {
                                sendStop(stopByte);
                                sendOrientionCmd(HandShakeMsgType);
                                speedBack = servoSpeed;
                            }
                        }
                    }
                    break;
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video);
        //获取窗口管理器，获取当前的窗口，调用getDefaultDisplay获取窗口的宽和高

        Log.e("VideoActivity", "onCreate");
        // Created before the Timer starts so its posts have a target. Handler(Callback) binds to
        // the calling thread's looper, here the main thread.
        mHandler = new Handler(new MsgCallBack());
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        screenWidth = dm.widthPixels;//屏幕的宽
        screenHight = dm.heightPixels;//屏幕的高
        Log.e("VideoActivity", "屏幕宽高：" + screenWidth + "/" + screenHight);

        //监听视频
        titleLayout = (LinearLayout) findViewById(R.id.titleView);
        mVideoView = (WebView) findViewById(R.id.video);
        playTypeLayout = (LinearLayout) findViewById(R.id.play_type_list);

        //震动
        mVibrator = (Vibrator) this.getSystemService(this.VIBRATOR_SERVICE);
        attitudeLayout = (RelativeLayout) findViewById(R.id.attitudeChangeLayout);
        attitudeChange = (ServoAttitude) findViewById(R.id.attitude_change);
        attitudeChange.setServoChangeListener(this);

        videoLayout = (RelativeLayout) findViewById(R.id.video_layout);//监听video视频
        distanceView = (TextView) findViewById(R.id.distanceText);

        //左右平移按钮
        leftSlideBtn = (ImageButton) findViewById(R.id.left_slid);
        rightSlideBtn = (ImageButton) findViewById(R.id.right_slid);
        setLeftAndRightSlide();

        //播放类型
        playTypeView[0] = (TextView) findViewById(R.id.distance_detect);
        playTypeView[1] = (TextView) findViewById(R.id.avoid_obstacle);
        playTypeView[2] = (TextView) findViewById(R.id.color_distinguish);
        playTypeView[3] = (TextView) findViewById(R.id.color_follow);
        playTypeView[4] = (TextView) findViewById(R.id.distance_follow);
        playTypeView[5] = (TextView) findViewById(R.id.target_follow);
        playTypeView[6] = (TextView) findViewById(R.id.tvhumanoid_automatically_play);
        playTypeView[7] = (TextView) findViewById(R.id.tvhumanoid_color_identification);
        playTypeView[8] = (TextView) findViewById(R.id.tvhumanoid_gesture_recognition);
        playTypeView[9] = (TextView) findViewById(R.id.tvhumanoid_patrol);
        playTypeView[10] = (TextView) findViewById(R.id.tvhumanoid_yuntai_tracking);

        //自定义动作
        customViewList = new TextView[5];
        customViewList[0] = (TextView) findViewById(R.id.custom1);
        customViewList[1] = (TextView) findViewById(R.id.custom2);
        customViewList[2] = (TextView) findViewById(R.id.custom3);
        customViewList[3] = (TextView) findViewById(R.id.custom4);
        customViewList[4] = (TextView) findViewById(R.id.custom5);
        for (int i = 0; i < customViewList.length; i++) {
            customViewList[i].setOnTouchListener(this);
        }
        actionList = (LinearLayout) findViewById(R.id.action_list);
        humanActionList = (LinearLayout) findViewById(R.id.human_action_list);
        // The device type follows the first of SPIDER, HUMAN or TANK found in the id. Only the
        // spider and humanoid branches choose which of the eleven mode entries are visible.
        Intent intent = getIntent();
        _deviceId = intent.getStringExtra("deviceid");
        _deviceIp = intent.getStringExtra("deviceip");

        if (_deviceId.contains("SPIDER")) {

            deviceType = DeviceType.SPIDER;
            playTypeView[0].setVisibility(View.VISIBLE);
            playTypeView[1].setVisibility(View.VISIBLE);
            playTypeView[2].setVisibility(View.VISIBLE);
            playTypeView[3].setVisibility(View.VISIBLE);
            playTypeView[4].setVisibility(View.VISIBLE);
            playTypeView[5].setVisibility(View.VISIBLE);
            playTypeView[6].setVisibility(View.GONE);
            playTypeView[7].setVisibility(View.GONE);
            playTypeView[8].setVisibility(View.GONE);
            playTypeView[9].setVisibility(View.GONE);
            playTypeView[10].setVisibility(View.GONE);
        } else if (_deviceId.contains("HUMAN")) {
            deviceType = DeviceType.HUMAN;
            //模式选择
            playTypeView[0].setVisibility(View.GONE);
            playTypeView[1].setVisibility(View.GONE);
            playTypeView[2].setVisibility(View.GONE);
            playTypeView[3].setVisibility(View.GONE);
            playTypeView[4].setVisibility(View.GONE);
            playTypeView[5].setVisibility(View.GONE);
            playTypeView[6].setVisibility(View.VISIBLE);
            playTypeView[7].setVisibility(View.VISIBLE);
            playTypeView[8].setVisibility(View.VISIBLE);
            playTypeView[9].setVisibility(View.VISIBLE);
            playTypeView[10].setVisibility(View.VISIBLE);
        } else if (_deviceId.contains("TANK")) {
            deviceType = DeviceType.TANK;
        }
        setVideoViewTouch();
        mGestureDetector = new GestureDetector(this, mOnGestureListener);
        mGestureDetector.setOnDoubleTapListener(mDoubleTapListener);
        handShakeLayout = (RelativeLayout) findViewById(R.id.handShakeLayout);
        HandShake handShake = (HandShake) findViewById(R.id.hand_shake);
        // The joystick starts released, so nothing counts as moving until the first direction
        // arrives.
        HandShakeMsgType = -2;
        handShake.setDirectionListener(this);
        // The Timer starts here rather than in onResume and keeps running until onDestroy.
        // stopFlag only makes its task skip work.
        SetTimerTaskShowHide();
        setDropDownBoxPosition();
    }

    /**
     * 设置下拉框位置
     */
    private void setDropDownBoxPosition() {
        // playTypeLayout 下拉框设置
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) playTypeLayout
                .getLayoutParams();
        // The mode list's right margin is 2.5/9 of the width plus a dimen, and its width is 1.5/9.
        // Example: at width 1800 the margin is 500 px plus the dimen and the width is 300 px.
        layoutParams
                .setMargins(
                        0,
                        0,
                        (int) (screenWidth * 2.5 / 9.0)
                                + (int) getResources().getDimension(
                                R.dimen.custom_margin1), 0);
        layoutParams.width = (int) (screenWidth * 1.5 / 9.0);
        // -1 is RelativeLayout.TRUE, which centers the list in its parent before the margin
        // offsets it.
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
        playTypeLayout.setLayoutParams(layoutParams);

        RelativeLayout.LayoutParams layoutParams1 = (RelativeLayout.LayoutParams) actionList
                .getLayoutParams();
        // Both action lists use a right margin of one ninth of the width plus a second dimen.
        // Example: 200 px plus the dimen at width 1800.
        layoutParams1
                .setMargins(
                        0,
                        0,
                        screenWidth
                                / 9
                                + (int) getResources().getDimension(
                                R.dimen.custom_margin2), 0);
        layoutParams1.width = (int) (screenWidth * 1.5 / 9.0);
        layoutParams1.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
        actionList.setLayoutParams(layoutParams1);

        RelativeLayout.LayoutParams layoutParams2 = (RelativeLayout.LayoutParams) humanActionList
                .getLayoutParams();
        layoutParams2
                .setMargins(
                        0,
                        0,
                        screenWidth
                                / 9
                                + (int) getResources().getDimension(
                                R.dimen.custom_margin2), 0);
        layoutParams2.width = (int) (screenWidth * 1.5 / 9.0);
        layoutParams2.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
        humanActionList.setLayoutParams(layoutParams2);
    }

    @Override
    protected void onResume() {
        Log.e("VideoActivity", "onResume");
        // connectSocket works on a background task, so it returns before the sockets are open.
        // Meanwhile the stream URL is built from the same device address on port 8080.
        connectSocket();
        url = "http://";
        url += _deviceIp;
        url += ":8080/?action=stream";
        mVideoView.loadUrl(url);
        // Colour 0 is fully transparent, so the layout behind the WebView shows until frames
        // arrive.
        mVideoView.setBackgroundColor(0);
        super.onResume();
        //读取自定义动作
        readCustom();
        // Must be cleared before the distance thread starts. Otherwise that loop would exit at
        // once, and the Timer task would keep skipping its work after a pause.
        stopFlag = false;
        SensorManager sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION),
                SensorManager.SENSOR_DELAY_NORMAL);
        // Humanoids have no distance reading, so no reader thread is started for them and the
        // distance label is hidden.
        if (deviceType != DeviceType.HUMAN) {
            distanceThread = new Thread(new getDistanceThread());
            distanceThread.start();
        } else {
            distanceView.setVisibility(View.GONE);//距离检测开关
        }
    }

    @Override
    protected void onPause() {
        // Closes all three sockets and stops the background loops and sensor input while the
        // screen is not in front. onResume reopens each of them.
        disconnectAllSocket();//断开所有连接
        stopFlag = true;
        ((SensorManager) getSystemService(SENSOR_SERVICE)).unregisterListener(this);
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Stops the Timer first so no hide or keep-alive message arrives after teardown. The
        // WebView is then emptied and destroyed.
        timerShow.cancel();
        mVideoView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
        mVideoView.clearCache(true);
        mVideoView.destroy();
        mVideoView = null;
        super.onDestroy();
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // Only the press and release matter here: a press records which custom button was touched
        // and starts the long-press count. Returning false leaves the view's own click handling in
        // place.
        int id = view.getId();
        switch (motionEvent.getAction()) {
            case MotionEvent.ACTION_DOWN:
                getActionIndex(id);
                startCntFlag = true;
                timerCntButton = 0;
                break;
            case MotionEvent.ACTION_UP:
                startCntFlag = false;
                timerCntButton = 0;
                break;
        }
        return false;
    }

    public void getActionIndex(int id) {
        // Maps the five custom button ids to 1 to 5. Other ids leave indexCustom unchanged.
        switch (id) {
            case R.id.custom1:
                indexCustom = 1;
                break;
            case R.id.custom2:
                indexCustom = 2;
                break;
            case R.id.custom3:
                indexCustom = 3;
                break;
            case R.id.custom4:
                indexCustom = 4;
                break;
            case R.id.custom5:
                indexCustom = 5;
                break;
            default:
                break;
        }
    }

    private void readCustom() {
        // Loads five custom actions from config.dat in app storage. The file holds one line of
        // entries like "name:wave action:9;". A missing file or a wrong entry count is replaced by
        // five defaults, which are also written back.
        actionsList.clear();
        File dir = this.getFilesDir();
        File file = new File(dir, "config.dat");
        if (file.exists()) {
            try {
                FileInputStream inputStream = new FileInputStream(file);
                BufferedReader bis = new BufferedReader(new InputStreamReader(inputStream));
                String content = bis.readLine();
                inputStream.close();
                String[] contentStr;
                // split drops the trailing empty piece after the last ";", so five entries give
                // length 5. Example for "name:custom action:255": the name runs from index 5 to
                // the space at 11, giving "custom", and the action starts after the ":" at 18,
                // giving 255. A name with a space in it would be cut at that space.
                contentStr = content.split(";");
                Log.d("hh_q", "content.length : = " + contentStr.length);
                if (contentStr.length == 5) {
                    for (int i = 0; i < contentStr.length; i++) {
                        int start = contentStr[i].indexOf(":") + 1;
                        int end = contentStr[i].indexOf(" ");
                        String name = contentStr[i].substring(start, end);
                        int start_action = contentStr[i].indexOf(":", end) + 1;
                        String action = contentStr[i].substring(start_action);
                        actionsList.add(new Actions(name, Integer.valueOf(action)));
                    }
                } else {
                    String[] contentWirte = new String[5];
                    Log.d("hh_q", "contentWirte.length : = " + contentWirte.length);
                    for (int i = 0; i < 5; i++) {
                        contentWirte[i] = "name:custom action:255;";
                        actionsList.add(new Actions("custom", 255));
                    }
                    content = "";
                    for (int j = 0; j < 5; j++) {
                        content += contentWirte[j];
                    }
                    try {
                        FileOutputStream fileOutputStream = new FileOutputStream(file);
                        fileOutputStream.write(content.getBytes());
                        fileOutputStream.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } catch (Exception e) {
                // Any read or parse error, including an empty file where readLine returns null or
                // a non-numeric action, leaves five defaults in memory. The file is not rewritten
                // in that case.
                e.printStackTrace();
                actionsList.clear();
                for (int i = 0; i < 5; i++) {
                    actionsList.add(new Actions("custom", 255));
                }
            }
        } else {
            // No file yet: five defaults are written, and actionsList gets the same five entries.
            String[] contentWirte = new String[5];
            String content = "";
            for (int i = 0; i < 5; i++) {
                contentWirte[i] = "name:custom action:255;";
            }
            for (int i = 0; i < 5; i++) {
                content += contentWirte[i];
                actionsList.add(new Actions("custom", 255));
            }
            try {
                FileOutputStream fileOutputStream = new FileOutputStream(file);
                fileOutputStream.write(content.getBytes());
                fileOutputStream.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        Log.d("hh", "actionsList  : =" + actionsList.size());
        // Default entries show the localized "custom" label, and any other entry shows its stored
        // name.
        for (int i = 0; i < 5; i++) {
            Actions actions = actionsList.get(i);
            if (actions.getName().equals("custom")) {
                customViewList[i].setText(R.string.custom);
            } else {
                customViewList[i].setText(actions.getName());
            }
        }
    }

    /**
     * Polls the distance socket every 200 ms and hands each reading to the main thread through
     * MSG_DISTANCE_UPDATA.
     */
    public class getDistanceThread implements Runnable {

        @Override
        public void run() {
            while (stopFlag == false && distanceThread == Thread.currentThread()) {
                // The field is read once per pass, so a disconnectAllSocket call that nulls
                // distancSocket cannot do so between the null check and the Read.
                TcpSocket socket = distancSocket;
                if (socket != null) {
                    byte[] tempBuf = socket.Read();//读取返回消息
                    // Replies of 5 bytes or fewer are ignored. byte2String keeps the text up to
                    // the first space, such as "12.5" from "12.5 ...".
                    if ((tempBuf != null) && (tempBuf.length > 5)) {
                        distanceStr = byte2String(tempBuf);//接收数据
                        Message msg = new Message();
                        msg.what = MSG_DISTANCE_UPDATA;
                        mHandler.sendMessage(msg);
                    }
                }
                try {
                    Thread.sleep(200);
                } catch (Exception ex) {

                    ex.printStackTrace();
                }
            }
        }
    }

    private Handler mHandler;

    /**
     * A 30 ms pulse, used when a swipe hits a servo limit.
     */
    private void playVibrator() {
        if (mVibrator != null) {
            mVibrator.vibrate(30);
        }
    }

    /**
     * Press-and-hold buttons: press sends a move frame, and release or cancel sends the stop
     * frame. Returning true keeps the rest of the gesture, so the release is always seen.
     */
    private void setLeftAndRightSlide() {
        leftSlideBtn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // Byte 4 is 0x07 for left and 0x08 for right, or 11 and 12 on a humanoid.
                        // It is saved in stopByte before the frame goes out.
                        byte cmdArry[] = new byte[]{(byte) 0x55, (byte) 0x55, 0x05, 0x06, 0x07, 0x00, 0x00,};
                        if (deviceType == DeviceType.HUMAN) {
                            cmdArry[4] = 11;
                        }
                        stopByte = cmdArry[4];
                        senCmd(cmdArry, 20);
                        Delay.Delay_100();
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        // stopByte is cleared after the stop so a later joystick release does not
                        // reuse the slide byte.
                        sendStop_a(stopByte);
                        stopByte = 0;
                        setplayTypeView_idColor();
                        break;
                    default:
                        break;
                }
                return true;
            }
        });
        rightSlideBtn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        byte cmdArry[] = new byte[]{(byte) 0x55, (byte) 0x55, 0x05, 0x06, 0x08, 0x00, 0x00,};
                        if (deviceType == DeviceType.HUMAN) {
                            cmdArry[4] = 12;
                        }
                        stopByte = cmdArry[4];
                        senCmd(cmdArry, 20);
                        Delay.Delay_100();
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        sendStop_a(stopByte);
                        stopByte = 0;
                        setplayTypeView_idColor();
                        break;
                    default:
                        break;
                }
                return true;
            }
        });
    }

    public void setVideoViewTouch() {
        // All touches on the video area go to the gesture detector. Returning true keeps the rest
        // of each gesture coming to it.
        videoLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                mGestureDetector.onTouchEvent(event);
                return true;
            }
        });
    }

    /**
     * Fetches one JPEG frame from the snapshot URL and saves it at quality 100, off the main
     * thread. Any failure ends the attempt without a message. The confirmation toast is shown
     * once the photo is written.
     */
    private void getBitmap() {
        new Thread() {
            @Override
            public void run() {
                try {
                    String url = "http://";
                    url += VideoActivity.this._deviceIp;
                    url += ":8080/?action=snapshot";
                    URL url2 = new URL(url);
                    InputStream is = url2.openStream();
                    if (is != null) {
                        VideoActivity.this.bmp = BitmapFactory.decodeStream(is);
                        is.close();
                        Date nowTime = new Date(System.currentTimeMillis());
                        String time = (new SimpleDateFormat("HH-mm-ss"))
                                .format(nowTime);
                        // Photos are named "IMG _NN  HH-mm-ss.jpg", with one space after IMG and
                        // two before the time. Files of other names, and a missing folder, are
                        // skipped when the next number is picked.
                        // 新照片编号比已有最大编号大 1
                        // The new number is one above the highest found. Example: with "IMG _07
                        // ..." and "IMG _12  ..." present, the next photo is 13. Numbers below 10
                        // get a leading zero.
                        int fileNum = DisplayUtils.nextPhotoNumber(new File(MainActivity.photofile_path));
                        if (fileNum < 10) {
                            photofile = new FileOutputStream(
                                    MainActivity.photofile_path
                                            + "/IMG _0" + fileNum + "  "
                                            + time + ".jpg");
                        } else {
                            photofile = new FileOutputStream(
                                    MainActivity.photofile_path + "/IMG _"
                                            + fileNum + "  " + time + ".jpg");
                        }

                        if (photofile != null) {
                            bmp.compress(Bitmap.CompressFormat.JPEG, 100,
                                    photofile);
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
     * Creates and connects only the sockets that are still null, so repeated calls leave existing
     * connections alone. The blocking Connect calls run on an AsyncTask.
     */
    private void connectSocket() {
        AsyncTask<Void, Void, Void> connect = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(
                    Void... params) {
                if (dataSocket == null) {
                    dataSocket = new TcpSocket();
                    connectData = dataSocket.Connect(_deviceIp, 9029);//连接数据
                }
                if (distancSocket == null) {
                    distancSocket = new TcpSocket();
                    connectDistanceData = distancSocket.Connect(_deviceIp, 9030); //连接距离
                }
                if (playTypeSocket == null) {
                    playTypeSocket = new TcpSocket();
                    connectModeData = playTypeSocket.Connect(_deviceIp, 9040); //连接模式
                }
                return null;
            }
        };
        connect.execute();
    }

    /**
     * Each socket is closed and nulled, so the next connectSocket builds a fresh one. The connect
     * flags keep their last values.
     */
    private void disconnectAllSocket() {
        if (dataSocket != null) {
            dataSocket.Close();
            dataSocket = null;
        }
        if (distancSocket != null) {
            distancSocket.Close();
            distancSocket = null;
        }
        if (playTypeSocket != null) {
            playTypeSocket.Close();
            playTypeSocket = null;
        }
    }

    /**
     * Servo frame: byte 7 is the channel, then the angle as low byte then high byte. Example:
     * channel 19 at 1450 (0x05AA) sends 0xAA, 0x05.
     */
    private void sendAnglCmd(int angleValue, byte handIndex, int delayTime) {
        byte _cmd[] = {0x55, 0x55, 0x08, 0x03, 0x01, 0x14, 0x00, handIndex, (byte) (angleValue & 0x00ff), (byte) ((angleValue >> 8) & 0xff),};
        senCmd(_cmd, delayTime);
        Delay.Delay_100();

    }

    /**
     * Recenters both angles to 1500 and sends them in one frame. 0xdc, 0x05 is 1500 in
     * low-then-high order. Channels 0x13 and 0x14 (19 and 20) become 6 and 7 on a humanoid,
     * matching the channels used by onFling.
     */
    private void resetAllServo() {
        servo20Angle = 1500;
        servo19Angle = 1500;
        byte _cmd[] = {0x55, 0x55, 0b00001011, 0x3, 2, 0x14, 0x00, 0x13, (byte) 0xdc, 0x05, 0x14, (byte) 0xdc, 0x05};
        if (deviceType == DeviceType.HUMAN) {
            _cmd[7] = 6;
            _cmd[10] = 7;
        }
        senCmd(_cmd, 50);
        Delay.Delay_100();
    }
    private void sendStop_a(byte b)
    {
        byte cmdArry[] = new byte[]{(byte)0x55,(byte)0x55, 0x05,0x06,0x19,0x01,0x00};
        String str= ItonAdecimalConver.bytesToHexString(cmdArry);
        Log.e("TAG", "sendStop: "+str );

        senCmd(cmdArry,20);
        Delay.Delay_100();

    }
    /**
     * Same layout as the movement frames, but with 0x01 at index 5 where they send 0x00. A zero
     * byte is replaced by getAttCmd(0), which for a spider is the stand-up byte of the current
     * posture. For other devices the zero byte is sent as it is.
     */
    private void sendStop(byte b) {

            byte cmdArry[] = new byte[]{(byte) 0x55, (byte) 0x55, 0x05, 0x06, b, 0x01, 0x00};
            if (b == 0) {
                b = getAttCmd(b);
                cmdArry[4] = b;
            }
            String str= ItonAdecimalConver.bytesToHexString(cmdArry);
            Log.e("TAG", "sendStop: "+str );
            senCmd(cmdArry, 20);
            Delay.Delay_100();

    }

    /**
     * selectMode changes before the device answers. MSG_PLAYTYPE_FAIL restores the last confirmed
     * mode, and MSG_PLAYTYPE_SUCCESS records the new one.
     */
    private void sendModeType(int selectMode) {
        this.selectMode = selectMode;
        //隐藏点击下来框选的播放类型
        playTypeLayout.setVisibility(View.GONE);
        String str = "MODE=" + String.valueOf(selectMode);
        Log.e("TAG", "sendModeType: "+str );
        senPlayModeCmd(str);
    }

    /**
     * A single byte 51 on the command socket. The Timer sends it, together with the other two
     * keep-alives, about every 2.7 s.
     */
    private void sendKeepAliveCmd() {
        byte cmd = 51;
        senCmd(new byte[]{cmd}, 20);
        Delay.Delay_100();
    }

    private void sendActionCmd(int index) {
        // The cast keeps only the low 8 bits: the default action 255 goes out as 0xFF.
        byte _cmd[] = {(byte) 0x55, (byte) 0x55, 0x05, 0x06, (byte) index, 0x01, 0x00,};
        String str= ItonAdecimalConver.bytesToHexString(_cmd);
        Log.e("TAG", "sendActionCmd: "+str );
        senCmd(_cmd, 20);
        Delay.Delay_100();
    }

    /**
     * When connected, the send runs on an AsyncTask. execute runs such tasks one at a time on
     * AsyncTask's serial executor, so the sleep after each send spaces frames delayTime ms apart.
     */
    private void senCmd(final byte[] buf, final int delayTime) {
        Log.e("niubility", "sendStop: " + ItonAdecimalConver.bytesToHexString(buf));
        if (connectData) {
            //AsyncTask简单异步缓冲类，进行耗时操作
            AsyncTask<Void, Void, Void> execute = new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    try {
                        if (dataSocket != null) {
                            dataSocket.Send_Byte(buf, 0, buf.length);
                        }
                        try {
                            Thread.sleep(delayTime);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return null;
                }
            };
            execute.execute();
        } else {
            if (dataSocket != null) {
                dataSocket.Close();
            }
            dataSocket = null;
            connectSocket();
            Log.i("connectStatus", "连接失败");
        }
    }

    /**
     * Keep-alive byte 51 on the distance socket, sent on the same schedule as the command one.
     */
    private void sendDistanceLive() {
        byte cmd = 51;
        senDistanceCmd(new byte[]{cmd}, 20);
        Delay.Delay_100();
    }

    /**
     * Same send-or-reconnect pattern as senCmd, but for the distance socket.
     */
    private void senDistanceCmd(final byte[] buf, final int delayTime) {
        if (connectDistanceData) {
            //AsyncTask简单异步缓冲类，进行耗时操作
            AsyncTask<Void, Void, Void> execute = new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    try {
                        if (distancSocket != null) {
                            distancSocket.Send_Byte(buf, 0, buf.length);

                        }
                        try {
                            Thread.sleep(delayTime);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return null;
                }
            };
            execute.execute();
        } else {
            if (distancSocket != null) {
                distancSocket.Close();
            }
            distancSocket = null;
            connectSocket();
            Log.i("connectStatus", "连接失败");
        }
    }

    /**
     * Sends "MODE=n", waits 500 ms and reads the reply, for up to five attempts (about 2.5 s). The
     * first "OK" posts success. Five attempts without one post failure.
     */
    private void senPlayModeCmd(final String str) {
        if (connectModeData) {
            //AsyncTask简单异步缓冲类，进行耗时操作
            AsyncTask<Void, Void, Void> execute = new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    try {
                        byte[] b;
                        int reTry = 0;
                        while (reTry < 5)//尝试发送数据5次
                        {
                            if (playTypeSocket != null) {
                                playTypeSocket.Send_Str(str);//发送
                            }
                            try {
                                Thread.sleep(500);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            b = playTypeSocket.Read();
                            // byte2String stops at the first space, so "OK" followed by more text
                            // still matches.
                            if (b != null && b.length >= 2 && byte2String(b).equals("OK")) {
                                Message msg = new Message();
                                msg.what = MSG_PLAYTYPE_SUCCESS;
                                mHandler.sendMessage(msg);
                                break;
                            }
                            reTry++;
                        }
                        // reTry reaches 5 only when the loop ran out without a break, so success
                        // and failure are never both posted.
                        if (reTry == 5) {
                            Message msg = new Message();
                            msg.what = MSG_PLAYTYPE_FAIL;
                            mHandler.sendMessage(msg);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return null;
                }
            };
            execute.execute();
        } else {
            if (playTypeSocket != null) {
                playTypeSocket.Close();
            }
            playTypeSocket = null;
            connectSocket();
            Log.i("connectStatus", "连接失败");
        }
    }

    /**
     * Keep-alive byte 51 on the mode socket, followed by a 30 ms pause on the serial AsyncTask
     * queue.
     */
    private void senPlayModeLive() {
        if (connectModeData) {
            //AsyncTask简单异步缓冲类，进行耗时操作
            AsyncTask<Void, Void, Void> execute = new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    try {
                        byte _cmd[] = {51};
                        if (playTypeSocket != null) {
                            playTypeSocket.Send(_cmd);

                        }
                        try {
                            Thread.sleep(30);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return null;
                }
            };
            execute.execute();
        } else {
            if (playTypeSocket != null) {
                playTypeSocket.Close();
            }
            playTypeSocket = null;
            connectSocket();
            Log.i("connectStatus", "连接失败");
        }
    }

    @Override
    public void onBackPressed() {
        // Clears MainActivity.needScan before closing, the same as the back button in the title
        // bar.
        MainActivity.needScan = false;
        finish();
    }

    /**
     * Click handler for the layout's buttons. Action and mode choices also reset the title's idle
     * count or close their list after sending.
     */
    public void onClick(View v) {// 监听按钮事件
        switch (v.getId()) {
            case R.id.left_button://返回
                MainActivity.needScan = false;
                finish();
                break;
            case R.id.actionText://动作列表
                if (deviceType == DeviceType.SPIDER) {
                    if (actionList.getVisibility() == View.GONE) {

                        actionList.setVisibility(View.VISIBLE);
                        playTypeLayout.setVisibility(View.GONE);//播放类型隐藏
                    } else {
                        actionList.setVisibility(View.GONE);
                    }
                } else if (deviceType == DeviceType.HUMAN) {//人形界面
                    if (humanActionList.getVisibility() == View.GONE) {

                        humanActionList.setVisibility(View.VISIBLE);
                        playTypeLayout.setVisibility(View.GONE);//播放类型隐藏
                    } else {
                        humanActionList.setVisibility(View.GONE);
                    }
                }
                cntTitle = 0;
                break;
            case R.id.reset_btn://重置
                // A stop with byte 0: a spider gets the stand-up byte for its current posture.
                sendStop((byte) 0);
                setplayTypeView_idColor();
                break;
            case R.id.playTypeText://播放模式下拉框
                Log.e("TAG", "onClick: ----------" );
                cntTitle = 0;
                if (playTypeLayout.getVisibility() == View.GONE) {

                    playTypeLayout.setVisibility(View.VISIBLE);
                    actionList.setVisibility(View.GONE);
                    humanActionList.setVisibility(View.GONE);
                    setPlayTextColor();//设置字体变色
                } else {

                    playTypeLayout.setVisibility(View.GONE);
                }
                break;
            case R.id.back_catch://趴下
                cntTitle = 0;
                sendActionCmd(6);
                actionList.setVisibility(View.GONE);
                setplayTypeView_idColor();
                break;
            case R.id.turn_around://翻滚
                cntTitle = 0;
                sendActionCmd(9);
                actionList.setVisibility(View.GONE);
                setplayTypeView_idColor();
                break;
            case R.id.front_catch://身体站起
                cntTitle = 0;
                sendActionCmd(5);
                actionList.setVisibility(View.GONE);
                setplayTypeView_idColor();
                break;
            case R.id.fighting://格斗
                cntTitle = 0;
                sendActionCmd(10);
                actionList.setVisibility(View.GONE);
                setplayTypeView_idColor();
                break;
            case R.id.hide_view://隐藏整个view
                actionList.setVisibility(View.GONE);
                humanActionList.setVisibility(View.GONE);
                playTypeLayout.setVisibility(View.GONE);
                titleLayout.setVisibility(View.GONE);
                handShakeLayout.setVisibility(View.GONE);
                attitudeLayout.setVisibility(View.GONE);
                break;
            case R.id.video_take_photo://照片
                getBitmap();
                // The confirmation is shown by the background thread once the photo is written.
                break;
            // Spider and humanoid entries share mode numbers 1 to 5, and only the spider has mode
            // 6. Clearing TextColor lets the next opening of the list highlight the new choice in
            // green.
            case R.id.color_follow://颜色跟随
            case R.id.tvhumanoid_patrol://智能巡逻
                sendModeType(4);
                TextColor = 0;
                break;
            case R.id.color_distinguish://颜色识别
            case R.id.tvhumanoid_gesture_recognition://手势识别
                sendModeType(3);
                TextColor = 0;
                break;
            case R.id.tvhumanoid_color_identification:
            case R.id.avoid_obstacle://壁障//防撞
                sendModeType(2);
                TextColor = 0;
                break;
            case R.id.distance_detect://智能播放//距离检测
            case R.id.tvhumanoid_automatically_play:
                sendModeType(1);
                TextColor = 0;
                break;
            case R.id.target_follow://目标跟随
                sendModeType(6);
                TextColor = 0;
                break;
            case R.id.distance_follow://距离跟随
            case R.id.tvhumanoid_yuntai_tracking://云台跟踪
                sendModeType(5);
                TextColor = 0;
                break;
            case R.id.bow: //鞠躬
                sendActionCmd(10);
                humanActionList.setVisibility(View.GONE);
                break;
            case R.id.wing://左顾右盼
                sendActionCmd(13);
                humanActionList.setVisibility(View.GONE);
                break;
            case R.id.cheer: //欢呼
                sendActionCmd(15);
                humanActionList.setVisibility(View.GONE);
                break;
            case R.id.wave_hand: //招手
                sendActionCmd(9);
                humanActionList.setVisibility(View.GONE);
                break;
            case R.id.custom1://自定义
                // Each custom button sends its stored action code, which is 255 while the slot is
                // unset.
                sendActionCmd(actionsList.get(0).getAction());
                humanActionList.setVisibility(View.GONE);
                break;
            case R.id.custom2://自定义
                sendActionCmd(actionsList.get(1).getAction());
                humanActionList.setVisibility(View.GONE);
                break;
            case R.id.custom3://自定义
                sendActionCmd(actionsList.get(2).getAction());
                humanActionList.setVisibility(View.GONE);
                break;
            case R.id.custom4://自定义
                sendActionCmd(actionsList.get(3).getAction());
                humanActionList.setVisibility(View.GONE);
                break;
            case R.id.custom5://自定义
                sendActionCmd(actionsList.get(4).getAction());
                humanActionList.setVisibility(View.GONE);
                break;
            default: {
                break;
            }

        }
    }

    /**
     * Turns the chosen mode's text white again once the user acts elsewhere. Example: selectMode 3
     * whitens playTypeView[2]. Setting TextColor to 10 stops the highlight from coming back when
     * the list is next opened.
     */
    private void setplayTypeView_idColor() {
        if (selectMode != 0) {
            playTypeView[selectMode - 1].setTextColor(getResources().getColor(
                    R.color.white));
            TextColor = 10;
        }
    }

    /**
     * All entries go white first. The chosen mode is then painted green unless TextColor is 10, or
     * the mode is 0, 7 or 8. Example: humanoid mode 4 highlights index 9 and spider mode 6
     * highlights index 5.
     */
    private void setPlayTextColor() {
        int length = playTypeView.length;
        for (int i = 0; i < length; i++) {
            playTypeView[i].setTextColor(getResources().getColor(R.color.white));
        }
        if (TextColor == 10) {
            playTypeView[selectMode - 1].setTextColor(getResources().getColor(
                    R.color.white));
        } else {
            if (selectMode != 0 && selectMode != 7 && selectMode != 8) {
                playTypeView[deviceType == DeviceType.HUMAN ? selectMode + 5 : selectMode - 1].setTextColor(getResources()
                        .getColor(R.color.green));
            }
        }
    }

    /**
     * Each byte is cast straight to a char, so this matches the ASCII text the device sends.
     * Reading stops at the first space (0x20), so "OK 1" gives "OK".
     */
    public static String byte2String(byte[] bytes) {
        String str = "";
        for (int i = 0; i < bytes.length; i++) {
            if (bytes[i] == 0x20) {
                break;
            }
            str += (char) bytes[i];
        }
        return str;
    }

    /**
     * Runs on the main thread and applies all view changes requested by the Timer, the distance
     * thread and the mode sender.
     */
    class MsgCallBack implements Handler.Callback {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_DISTANCE_UPDATA:
                    distanceView.setText(getBaseContext().getString(R.string.distance) + "\n" + distanceStr + "Cm");
                    break;
                case MSG_HIDE_VIDEO_TITLE:
                    actionList.setVisibility(View.GONE);
                    playTypeLayout.setVisibility(View.GONE);
                    titleLayout.setVisibility(View.GONE);
                    humanActionList.setVisibility(View.GONE);
                    break;

                case MSG_HIDE_HANDSHAKE:
                    handShakeLayout.setVisibility(View.GONE);
                    break;

                case MSG_SEND_TASK:
                    m_TaskFlag = !m_TaskFlag;
                    break;
                case MSG_HIDE_ATTITUDE:
                    attitudeLayout.setVisibility(View.GONE);
                    break;
                // Arrives about every 300 ms. Every ninth arrival, about every 2.7 s, sends
                // keep-alives on all three sockets.
                case MSG_HALF_SECOND:
                    halfTimerCnt++;
                    if (halfTimerCnt > 8)
                    {
                        halfTimerCnt = 0;
                        sendKeepAliveCmd();
                        sendDistanceLive();
                        senPlayModeLive();
                    }
                    // The count is compared before it is incremented, so the dialog opens on the
                    // eighth message after the press, about 2.4 s of holding. Releasing the button
                    // resets the count.
                    if (startCntFlag) {
                        // 长按自定义按钮一段时间后弹出编辑对话框
                        if (timerCntButton++ > 6) {
                            timerCntButton = 0;
                            // The dialog edits slot indexCustom. A successful save rereads
                            // config.dat, so the labels and actionsList show the new values.
                            InputActionDialog.createDialog(getBaseContext(), getFragmentManager(), indexCustom,
                                    actionsList.get(indexCustom-1).getName(), actionsList.get(indexCustom-1).getAction(), new InputActionDialog.OnInputActionDialogClickListenner() {
                                @Override
                                public void onInputActionDialogClick(boolean b) {
                                    if(b){
                                        readCustom();
                                        Toast.makeText(getBaseContext(), R.string.save_success, Toast.LENGTH_SHORT).show();
                                    }else {
                                        Toast.makeText(getBaseContext(), R.string.save_fail, Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });
                        }
                    } else {
                        timerCntButton = 0;
                    }
                    break;
                case MSG_PLAYTYPE_SUCCESS:
                    // The confirmed mode becomes the value a later failure falls back to.
                    selectModeBck = selectMode;
                    Toast.makeText(getBaseContext(), R.string.play_success, Toast.LENGTH_SHORT).show();
                    break;
                case MSG_PLAYTYPE_FAIL:
                    // Puts back the last confirmed mode, so the highlight matches what the device
                    // is actually running.
                    selectMode = selectModeBck;
                    Toast.makeText(getBaseContext(), R.string.play_fail, Toast.LENGTH_SHORT).show();
                default:
                    break;

            }
            return true;
        }
    }

    /**
     * Runs every 50 ms on the Timer's thread. Idle counters rise only while their panel is visible
     * and reset while it is hidden. Actual hiding goes through mHandler.
     */
    private void SetTimerTaskShowHide() {
        timerShow.schedule(new TimerTask() {
            @Override
            public void run() {
                if (stopFlag) {
                    return;
                }
                // Passing 500 ticks (about 25 s) hides the title along with the action and mode
                // lists.
                if (titleLayout.getVisibility() == View.VISIBLE) {
                    cntTitle++;
                    if (cntTitle > 500)
                    {
                        Message msg = new Message();
                        msg.what = MSG_HIDE_VIDEO_TITLE;
                        mHandler.sendMessage(msg);
                        cntTitle = 0;
                    }
                } else
                    cntTitle = 0;
                if (handShakeLayout.getVisibility() == View.VISIBLE) {
                    cntHandShake++;
                    if (cntHandShake > 200)
                    {
                        Message msg = new Message();
                        msg.what = MSG_HIDE_HANDSHAKE;
                        mHandler.sendMessage(msg);
                        cntHandShake = 0;
                    }
                } else
                    cntHandShake = 0;
                // The posture panel is checked through the attitudeChange view inside it. Its
                // counter also resets on each posture change.
                if (attitudeChange.getVisibility() == View.VISIBLE) {
                    cntAttitudeChange++;
                    if (cntAttitudeChange > 200)
                    {
                        Message msg = new Message();
                        msg.what = MSG_HIDE_ATTITUDE;
                        mHandler.sendMessage(msg);
                        cntAttitudeChange = 0;
                    }
                } else
                    cntAttitudeChange = 0;
                {
                    Message msg = new Message();
                    msg.what = MSG_SEND_TASK;
                    mHandler.sendMessage(msg);

                }
                // Every sixth tick, about 300 ms, drives the keep-alive and long-press logic in
                // MSG_HALF_SECOND.
                timerCnt++;
                if (timerCnt >= 6)
                {
                    Message msg = new Message();
                    msg.what = MSG_HALF_SECOND;
                    mHandler.sendMessage(msg);
                    timerCnt = 0;
                }
            }
        }, 0, 50);
    }

    /**
     * Absolute difference without a sign: absDiff(3, 8) and absDiff(8, 3) both give 5.
     */
    private float absDiff(float a, float b) {
        if (a > b) {
            return a - b;
        } else {
            return b - a;
        }
    }


    /**
     * Returns b unchanged for non-spider devices. For a spider, 0 selects a stand-up byte and 1 to
     * 4 select a movement byte, both based on the current attitude and servoSpeed.
     */
    private byte getAttCmd(byte b) {
        int i;
        if (deviceType != DeviceType.SPIDER) {
            return b;
        }
        // Stop request: the byte is the standUpCmd entry for the posture, such as 0x19 at mid
        // posture.
        if (b == 0) {
            {
                if (attitude == ActionStatus.LOW_ATTITUDE) {//低骨架位置
                    i = 0;
                } else if (attitude == ActionStatus.MID_ATTITUDE) {//中间
                    i = 1;
                } else if (attitude == ActionStatus.HIGH_ATTITUDE) {//高骨架
                    i = 2;
                } else {
                    i = 0;
                }
                return standUpCmd[i];
            }

        } else {
            if (attitude == ActionStatus.LOW_ATTITUDE) {//低骨架
                if (servoSpeed != ServoSpeed.NORMAL_SPEED)
                    i = 1;
                else
                    i = 0;
            } else if (attitude == ActionStatus.MID_ATTITUDE) {
                if (servoSpeed != ServoSpeed.NORMAL_SPEED)
                    i = 3;
                else
                    i = 2;
            } else if (attitude == ActionStatus.HIGH_ATTITUDE) {
                if (servoSpeed == ServoSpeed.NORMAL_SPEED)
                    i = 4;
                else
                    i = 5;
            } else {
                i = 0;
            }
            // The direction offset b-1 is added to the row's base byte. Example: left (b=3) at mid
            // posture and fast speed gives forwardCmd[3]=0x1e plus 2, which is 0x20.
            return (byte) (forwardCmd[i] + (byte) (b - 1));
        }


    }

    /**
     * Cases 0 to 3 send a movement frame for that direction and record it in HandShakeMsgType.
     * Cases -2 and -1 send a stop only if a direction was active. Other values change nothing.
     */
    private void sendOrientionCmd(int handMsgType) {
        switch (handMsgType) {
            case 0: {//up
                byte _cmd[] = {(byte) 0x55, (byte) 0x55, 0x05, 0x06, 0x01, 0x00, 0x00,};
                _cmd[4] = getAttCmd(_cmd[4]);
                // A spider's stop is rebuilt from its posture, so 0 is stored. A humanoid stops
                // with its own direction byte. Other device types keep the previous stopByte.
                if (deviceType == DeviceType.SPIDER) {
                    stopByte = 0;
                } else if (deviceType == DeviceType.HUMAN) {
                    stopByte = _cmd[4];
                }
                String str = ItonAdecimalConver.bytesToHexString(_cmd);
                Log.e("TAG", "sendOrientionCmd: up:"+str );
                senCmd(_cmd, 20);
                Delay.Delay_100();
                HandShakeMsgType = 0;
                break;
            }
            case 2: {//down
                byte _cmd[] = {(byte) 0x55, (byte) 0x55, 0x05, 0x06, 0x02, 0x00, 0x00,};
                _cmd[4] = getAttCmd(_cmd[4]);
                if (deviceType == DeviceType.SPIDER) {
                    stopByte = 0;
                } else if (deviceType == DeviceType.HUMAN) {
                    stopByte = _cmd[4];
                }
                String str = ItonAdecimalConver.bytesToHexString(_cmd);

                Log.e("TAG", "sendOrientionCmd: down:"+str );

                senCmd(_cmd, 20);
                Delay.Delay_100();
                HandShakeMsgType = 2;
                break;
            }
            case 3: {//left
                byte _cmd[] = {(byte) 0x55, (byte) 0x55, 0x05, 0x06, 0x03, 0x00, 0x00,};
                _cmd[4] = getAttCmd(_cmd[4]);
                if (deviceType == DeviceType.SPIDER) {
                    stopByte = 0;
                } else if (deviceType == DeviceType.HUMAN) {
                    stopByte = _cmd[4];
                }
                String str  = ItonAdecimalConver.bytesToHexString(_cmd);

                Log.e("TAG", "sendOrientionCmd: left:"+str );

                senCmd(_cmd, 20);
                Delay.Delay_100();
                HandShakeMsgType = 3;
                break;
            }
            case 1: {//right
                byte _cmd[] = {(byte) 0x55, (byte) 0x55, 0x05, 0x06, 0x04, 0x00, 0x00,};
                _cmd[4] = getAttCmd(_cmd[4]);
                if (deviceType == DeviceType.SPIDER) {
                    stopByte = 0;
                } else if (deviceType == DeviceType.HUMAN) {
                    stopByte = _cmd[4];
                }
                String str = ItonAdecimalConver.bytesToHexString(_cmd);
                Log.e("TAG", "sendOrientionCmd: right:"+str );
                senCmd(_cmd, 20);
                Delay.Delay_100();
                HandShakeMsgType = 1;
                break;
            }
            // Release: stops only if a direction was held, then clears stopByte so the next stop
            // starts fresh.
            case -2: {
                if ((HandShakeMsgType == 0) || (HandShakeMsgType == 1) || (HandShakeMsgType == 2) || (HandShakeMsgType == 3)) {
                    sendStop(stopByte);
                    stopByte = 0;
                }
                HandShakeMsgType = -2;
            }
            break;
            case -1: {
                if ((HandShakeMsgType == 0) || (HandShakeMsgType == 1) || (HandShakeMsgType == 2) || (HandShakeMsgType == 3)) {
                    sendStop(stopByte);
                    stopByte = 0;
                }
                HandShakeMsgType = -1;
            }
            break;
        }
    }

    /**
     * Indexes 0 to 2 set low, mid or high posture. Index 3 and unknown indexes only restart the
     * panel counters. A real change sends a stand-up stop when the joystick is released, or
     * resends the held direction with the new posture's byte.
     */
    @Override
    public synchronized void onAttitudeChange(int index) {

        cntAttitudeChange = 0;
        switch (index) {
            case 0: {
                attitude = ActionStatus.LOW_ATTITUDE;
                cntAttitudeChange = 0;
                cntHandShake = 0;
            }
            break;
            case 1: {
                attitude = ActionStatus.MID_ATTITUDE;
                cntAttitudeChange = 0;
                cntHandShake = 0;
            }
            break;
            case 2: {
                attitude = ActionStatus.HIGH_ATTITUDE;
                cntAttitudeChange = 0;
                cntHandShake = 0;
            }
            break;
            case 3: {
                cntAttitudeChange = 0;
                cntHandShake = 0;
            }
            break;
            default:
                break;
        }
        if (attitudeback != attitude) {
            if ((HandShakeMsgType == -2) || (HandShakeMsgType == -1))
                sendStop((byte) 0);
            else {
                sendOrientionCmd(HandShakeMsgType);
            }
            attitudeback = attitude;
            setplayTypeView_idColor();
        }
    }

    /**
     * Joystick callback: restarts the joystick panel's idle count and hands the direction code to
     * sendOrientionCmd.
     */
    @Override
    public synchronized void onDirection(int msg) {
        // The first call claims touchViewId for the joystick. While it holds any other positive
        // id, joystick input is ignored.
        if (touchViewId != R.id.hand_shake) {
            if (touchViewId > 0)
                return;
            else
                touchViewId = R.id.hand_shake;
        }
        cntHandShake = 0;
        sendOrientionCmd(msg);
        setplayTypeView_idColor();
    }

    /**
     * One custom slot: a display name and the action code that sendActionCmd sends.
     */
    public class Actions {
        private String name;
        private int action;

        public Actions(String name, int action) {
            this.name = name;
            this.action = action;
        }

        public String getName() {
            return name;
        }

        public int getAction() {
            return action;
        }
    }
}
