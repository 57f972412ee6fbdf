/*
 * Runs a robot remote-control screen. It shows the device's video stream from port 8080 in a
 * normal WebView and a full-screen WebView, and sends drive, camera-servo, heartbeat and
 * load/unload commands as RPC calls to port 9030 on the IP passed in the launching Intent. A
 * java.util.Timer ticks every 50 ms on its own thread and only posts messages; MsgCallBack handles
 * them on the main thread, where the heartbeat, long-press and servo state change. Joystick events
 * go through onDirection to sendOrientionCmd, menu selections post MSG_UPDATE_CAMERA so cameraMove
 * steps the servos, and readCustom loads five custom actions from config.dat. onResume starts the
 * stream and clears stopFlag, onPause sets it so ticks do nothing, and onDestroy cancels the timer
 * and destroys both WebViews.
 */
package com.Mellador.Pi.Activity.GoGoPi;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.Mellador.Pi.Delay;
import com.Mellador.Pi.GuidanceAtivity;
import com.Mellador.Pi.MainActivity;
import com.Mellador.Pi.R;
import com.Mellador.Pi.component.HandShake;
import com.Mellador.Pi.connect.TcpSocket;
import com.Mellador.Pi.utils.DisplayUtils;
import com.Mellador.Pi.utils.RemoteControlView;
import com.Mellador.Pi.utils.Toast_xiaomi;
import com.Mellador.Pi.widget.InputActionDialog;
import com.deng.netlibrary.netLib.ZyNetHttps;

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
 * Acts as its own listener for clicks, remote-menu selections, joystick directions and raw
 * touches, so all of these share the fields below.
 */
public class GoGoPi_Control_2 extends Activity implements View.OnClickListener, RemoteControlView.MenuListener, HandShake.DirectionListener, View.OnTouchListener {

    /**
     * Message codes dispatched by MsgCallBack.handleMessage; timer ticks post 1, 3 and 5,
     * onMenuClicked posts 9, and 7 and 8 commit or roll back selectMode.
     */
    public static final int MSG_HIDE_VIDEO_TITLE = 1;  //隐藏视频的header部分
    public static final int MSG_HIDE_HANDSHAKE = 2;    //隐藏手柄
    public static final int MSG_SEND_TASK = 3;         //定时任务
    public static final int MSG_HIDE_ATTITUDE = 4;     //隐藏姿态控制
    public static final int MSG_HALF_SECOND = 5;
    public static final int MSG_DISTANCE_UPDATA = 6;   //超声波测距
    public static final int MSG_PLAYTYPE_SUCCESS = 7;
    public static final int MSG_PLAYTYPE_FAIL = 8;
    public static final int MSG_UPDATE_CAMERA = 9;

    /**
     * Change applied to a servo value per menu press, also sent as the third field of each step
     * command; across the horizontal range of 500 to 2500 a full sweep takes 40 presses.
     */
    static final int servoStep = 50;
    /**
     * Written from the display metrics in onCreate; being static, they hold the size measured by
     * the most recently created instance.
     */
    public static int screenWidth;
    public static int screenHight;
    private Handler mHandler;
    private Vibrator mVibrator;
    private WebView mVideoView;
    private WebView mFullScreenVideoView;

    private String url;
    private String urll;

    private ImageView imageView;
    private LinearLayout videoLayout;
    private RelativeLayout fullScreenLayout;
    private RelativeLayout titleLayout;

    private String _deviceIp = "";
    private String _deviceId = "";

    /**
     * Closed and set to null by disconnectAllSocket on pause; null means there is nothing to
     * close.
     */
    TcpSocket playTypeSocket = null;
    TcpSocket dataSocket = null;
    /**
     * Chooses the toast on MSG_PLAYTYPE_SUCCESS: 0 shows the play-success text, 1 the email text,
     * and any other value shows nothing.
     */
    private int toast = 0;
    /**
     * Counts 50 ms ticks on the timer thread; reaching 6 posts MSG_HALF_SECOND and resets, so that
     * message arrives every 300 ms.
     */
    private int timerCnt = 0;
    /**
     * selectMode is the pending choice and selectModeBck the last confirmed one; success copies
     * selectMode into the backup, and failure copies the backup back.
     */
    private int selectMode = 0;
    private int selectModeBck = 0;

    /**
     * Ticks for which the title bar has been visible; it is updated on the timer thread and reset
     * by any touch on the video area.
     */
    private int cntTitle = 0;
    /**
     * Set by ACTION_DOWN and cleared by ACTION_UP in onTouch; while it is set, each
     * MSG_HALF_SECOND advances timerCntButton toward the long-press dialog.
     */
    private boolean startCntFlag = false;
    private int timerCntButton = 0;
    /**
     * Counts MSG_HALF_SECOND messages; the seventh sends a Heartbeat RPC and resets the count, so
     * one goes out about every 2.1 s (7 × 300 ms).
     */
    private int Heartbeat = 0;
    Timer timerShow = new Timer();
    /**
     * True after onPause until the next onResume; the timer keeps running, but each tick returns
     * at once and posts nothing.
     */
    private boolean stopFlag = false;
    /**
     * Holds the five custom actions rebuilt by readCustom; the long-press dialog reads the entry
     * at indexCustom - 1.
     */
    ArrayList<Actions> actionsList = new ArrayList<>();
    private int indexCustom = 0;
    private boolean m_TaskFlag;
    /**
     * cameraMove sets this false when a servo is already at its limit, so that press vibrates
     * instead of sending, and then sets it back to true within the same call.
     */
    private boolean msgNeedSend = true;
    /**
     * Servo values start centred at 1500, the value that cameraMove case 5 restores. servo19Angle
     * goes out on channel 2 within the horizontal limits, and servo20Angle on channel 1 within the
     * vertical limits.
     */
    private int servo19Angle = 1500;
    private int servo20Angle = 1500;
    private int maxAngle_vertical = 2500;
    private int minAngle_vertical = 1000;

    private int maxAngle_horizontal = 2500;
    private int minAngle_horizontal = 500;


    /**
     * Id of the view that owns direction input; -1 means no view owns it, and onDirection claims
     * it for the joystick on its first event.
     */
    private int touchViewId = -1;
    private int cntHandShake = 0;
    private int HandShakeMsgType;
    /**
     * Last selected remote-menu entry (1 to 5), read by cameraMove when MSG_UPDATE_CAMERA is
     * handled.
     */
    private int cameraMoveIndex = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gogopi_control);
        Log.e("VideoActivity", "onCreate");
        // With no looper given, the Handler binds to the thread running onCreate, the main thread,
        // so messages posted from the timer thread are handled where views may be changed.
        mHandler = new Handler(new MsgCallBack());
        DisplayMetrics display = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(display);

        screenWidth = display.widthPixels;
        screenHight = display.heightPixels;
        Log.e("niubility", "屏幕高：" + screenHight);
        mVibrator = (Vibrator) getSystemService(Activity.VIBRATOR_SERVICE);
        titleLayout = (RelativeLayout) findViewById(R.id.titleView);
        mVideoView = (WebView) findViewById(R.id.video);

        // Initial zoom for the small video view, in percent: the smaller of height × 100 / 480 and
        // width × 280 / 3200, using the sizes stored in GuidanceAtivity. On a 1920 × 1080 screen,
        // a = 225 and b = 168, so the scale is 168.
        double a = GuidanceAtivity.screenHigh * 100.0 / 480;  //以480*320的屏幕为例
        double b = GuidanceAtivity.screenWidth * 100.0 * 2.8 / 3200;
        mVideoView.setInitialScale((int) Math.min(a, b));//取a和b中较小的一个
        videoLayout = (LinearLayout) findViewById(R.id.video_layout);

        RemoteControlView rcv_remote = (RemoteControlView) findViewById(R.id.rcv_remote);

        fullScreenLayout = (RelativeLayout) findViewById(R.id.fullscreen_layout);
        mFullScreenVideoView = (WebView) findViewById(R.id.fullscreen_video);

        // Full-screen zoom takes the larger of height / 480 and width / 640, using MainActivity's
        // sizes, so the 640 × 480 frame covers the screen. On 1920 × 1080, c = 225 and d = 300, so
        // the scale is 300 and the 640-pixel width fills 1920 pixels.
        double c = MainActivity.screenHigh * 100.0 / 480;  //以480*320的屏幕为例 ，全屏

        double d = MainActivity.screenWidth * 100.0 / 640;   //视频尺寸为640*480

        mFullScreenVideoView.setInitialScale((int) (Math.max(c, d)));//取c和d中较大的一个

        WebSettings webSettings = mFullScreenVideoView.getSettings();
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);

        // Consumes drag moves so the stream page cannot be scrolled or panned; taps and other
        // actions still reach the WebView.
        mFullScreenVideoView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    return true;
                }
                return false;
            }
        });

        HandShake hand_shake = (HandShake) findViewById(R.id.hand_shake);
        // -2 is one of the two release codes that sendOrientionCmd treats as stop.
        HandShakeMsgType = -2;
        hand_shake.setDirectionListener(this);

        imageView = (ImageView) findViewById(R.id.iv_remote);

        Intent intent = getIntent();
        // The IP is put into every stream, snapshot and RPC URL; getStringExtra gives null when
        // the extra is absent.
        _deviceIp = intent.getStringExtra("deviceip");
        _deviceId = intent.getStringExtra("deviceid");

        setVideoViewTouch();

        // The timer is started once per instance here and is cancelled only in onDestroy.
        SetTimerTaskShowHide();

        rcv_remote.setListener(this);
    }

    /**
     * A short 30 ms buzz, used as feedback when a servo press hits its limit.
     */
    private void playVibrator() {
        if (mVibrator != null) mVibrator.vibrate(30);
    }

    /**
     * A selected entry posts MSG_UPDATE_CAMERA, so cameraMove steps one servo on the handler, and
     * swaps in the remote image for that direction. A deselect only restores the neutral image,
     * and each selection moves the servo exactly one step.
     */
    @Override
    public void onMenuClicked(int index, boolean isSelected) {
        if (isSelected) {
            Log.w("niubility", "type: =" + index + "     isSelected  : = " + isSelected);
            cameraMoveIndex = index;
            Message msg = new Message();
            msg.what = MSG_UPDATE_CAMERA;
            mHandler.sendMessage(msg);
            switch (index) {
                case 1:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.vision_pi_remote_3));
                    break;
                case 2:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.vision_pi_remote_1));
                    break;
                case 3:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.vision_pi_remote_4));
                    break;
                case 4:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.vision_pi_remote_2));
                    break;
                case 5:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.vision_pi_remote_5));
                    break;
            }
        } else {
            imageView.setImageDrawable(getResources().getDrawable(R.drawable.vision_pi_remote_0));

        }
    }

    /**
     * Synchronized on the activity. If touchViewId holds a different positive id, the event is
     * dropped; otherwise the joystick claims it, cntHandShake is reset and the direction is sent
     * at once, one SetBrushMotor call per event.
     */
    @Override
    public synchronized void onDirection(int type) {
        if (touchViewId != R.id.hand_shake) {
            if (touchViewId > 0) {
                return;
            }
            touchViewId = R.id.hand_shake;
        }


        cntHandShake = 0;
        sendOrientionCmd(type);

    }

    /**
     * Steps one servo by servoStep and clamps it to its limits: 1 and 3 move channel 2, 2 and 4
     * move channel 1. At a limit, nothing is sent and the phone vibrates. For example, 2450 goes
     * to 2500 and is sent; the next case 1 press sees 2500, adds 50, clamps back to 2500 and only
     * vibrates.
     */
    private void cameraMove() {
        switch (cameraMoveIndex) {
            case 1:
                if (servo19Angle == maxAngle_horizontal) {
                    msgNeedSend = false;
                }
                servo19Angle += servoStep;
                if (servo19Angle > maxAngle_horizontal) {
                    servo19Angle = maxAngle_horizontal;
                }
                if (msgNeedSend == false) {
                    msgNeedSend = true;
                    playVibrator();
                } else
                    postRpc("SetPWMServo", 1, new int[]{2, servo19Angle, servoStep}, null, null);
                break;
            case 2:
                if (servo20Angle == maxAngle_vertical) {
                    msgNeedSend = false;
                }
                servo20Angle += servoStep;

                if (servo20Angle > maxAngle_vertical) {
                    servo20Angle = maxAngle_vertical;
                }
                if (msgNeedSend == false) {
                    msgNeedSend = true;
                    playVibrator();
                } else
                    postRpc("SetPWMServo", 1, new int[]{1, servo20Angle, servoStep}, null, null);
                break;
            case 3:
                if (servo19Angle == minAngle_horizontal) {
                    msgNeedSend = false;
                }
                servo19Angle -= servoStep;
                if (servo19Angle < minAngle_horizontal) {
                    servo19Angle = minAngle_horizontal;
                }
                if (msgNeedSend == false) {
                    msgNeedSend = true;
                    playVibrator();
                } else
                    postRpc("SetPWMServo", 1, new int[]{2, servo19Angle, servoStep}, null, null);
                break;
            case 4:
                if (servo20Angle == minAngle_vertical) {
                    msgNeedSend = false;
                }
                servo20Angle -= servoStep;
                if (servo20Angle < minAngle_vertical) {
                    servo20Angle = minAngle_vertical;
                }
                if (msgNeedSend == false) {
                    msgNeedSend = true;
                    playVibrator();
                } else
                    postRpc("SetPWMServo", 1, new int[]{1, servo20Angle, servoStep}, null, null);

                break;
            // Centres both servos in one call using two {channel, value, 500} triples, channel 1
            // first; unlike the step cases, it has no limit check and always sends.
            case 5:
                servo19Angle = 1500;
                servo20Angle = 1500;
                postRpc("SetPWMServo", 1, new int[]{1, servo20Angle, 500, 2, servo19Angle, 500}, null, null);
                break;
        }
    }

    /**
     * Maps joystick codes 0 to 3 to forward, right, back and left; any other code sends nothing.
     * Each case calls Delay.Delay_100 after its RPC.
     */
    private void sendOrientionCmd(int type) {
        // Each entry is a {motor, speed} pair. Equal signs turn the robot; opposite signs drive it
        // forward or back. Types -1 and -2 (release) set both speeds to 0.
        switch (type) {
            case -2:
            case -1:  //停止
                postRpc("SetBrushMotor", 1, new int[]{1, 0, 2, 0}, null, null);
                Delay.Delay_100();
                break;
            case 3:  //左
                Log.e("niubility", "方向左转");
                postRpc("SetBrushMotor", 1, new int[]{1, 50, 2, 50}, null, null);
                Delay.Delay_100();
                break;
            case 1:  //右
                Log.e("niubility", "方向右转");
                postRpc("SetBrushMotor", 1, new int[]{1, -50, 2, -50}, null, null);
                Delay.Delay_100();
                break;
            case 0: //前
                Log.e("niubility", "方向前进");
                postRpc("SetBrushMotor", 1, new int[]{1, -50, 2, 50}, null, null);
                Delay.Delay_100();
                break;
            case 2:    //后
                Log.e("niubility", "方向向后");
                postRpc("SetBrushMotor", 1, new int[]{1, 50, 2, -50}, null, null);
                Delay.Delay_100();
                break;
        }
    }

    /**
     * Rebuilds the stream URL from the IP and reloads both WebViews on every resume, so the stream
     * restarts after the activity returns. It then rereads the custom actions, lets timer ticks
     * run again and sends LoadFunc with argument 1.
     */
    @Override
    protected void onResume() {
        Log.e("VideoActivity", "onResume");
        url = "http://";
        url += _deviceIp;
        url += ":8080/?action=stream";
        mVideoView.loadUrl(url);
        mVideoView.setBackgroundColor(0);
        mFullScreenVideoView.loadUrl(url);
        mFullScreenVideoView.setBackgroundColor(0);
        super.onResume();
        readCustom();
        stopFlag = false;
        postRpc("LoadFunc", 1, new int[]{1}, null, null);
    }

    /**
     * Closes the sockets, then sets stopFlag; the timer still wakes every 50 ms but posts nothing.
     * UnloadFunc is not sent here, only on back or on the left button.
     */
    @Override
    protected void onPause() {
        disconnectAllSocket();

        stopFlag = true;
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Cancels the timer first so no new ticks are scheduled. It then blanks and destroys both
     * WebViews, and finally drops queued messages so MsgCallBack cannot reach the released views.
     */
    @Override
    protected void onDestroy() {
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
     * Tracks press and release for the long-press dialog; it returns false so the view still gets
     * its normal handling.
     */
    @Override
    public boolean onTouch(View v, MotionEvent motionEvent) {
        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
            startCntFlag = true;
            timerCntButton = 0;
        } else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
            startCntFlag = false;
            timerCntButton = 0;
        }
        return false;
    }

    /**
     * Runs on the main thread and returns true for every code, including codes it has no case for.
     */
    class MsgCallBack implements Handler.Callback {

        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_HIDE_VIDEO_TITLE:
                    titleLayout.setVisibility(View.GONE);
                    break;
                case MSG_SEND_TASK:
                    // Flips on every 50 ms tick, twenty times a second.
                    m_TaskFlag = !m_TaskFlag;
                    break;
                // Arrives every 300 ms. A held press opens the custom-action editor:
                // timerCntButton++ > 6 first holds when the old value is 7, on the eighth message,
                // about 2.1 to 2.4 s after ACTION_DOWN. The reset makes the dialog open again
                // every eight messages while the press is held.
                case MSG_HALF_SECOND:
                    Heartbeat++;
                    if (Heartbeat > 6) {
                        postRpc("Heartbeat", 1, new int[]{}, null, null);
                        Heartbeat = 0;
                    }

                    if (startCntFlag == true) {
                        if (timerCntButton++ > 6) {
                            timerCntButton = 0;
                            // On OK, readCustom rebuilds actionsList from config.dat; either way,
                            // a toast reports the result.
                            InputActionDialog.createDialog(getBaseContext(), getFragmentManager(), indexCustom, actionsList.get(indexCustom - 1).getName(), actionsList.get(indexCustom - 1).getAction(), new InputActionDialog.OnInputActionDialogClickListenner() {
                                @Override
                                public void onInputActionDialogClick(boolean isOK) {
                                    if (isOK) {
                                        readCustom();
                                        Toast_xiaomi.setToast(getBaseContext(), R.string.save_success);
                                    } else {
                                        Toast_xiaomi.setToast(getBaseContext(), R.string.save_fail);
                                    }
                                }
                            });
                        }
                    } else {
                        timerCntButton = 0;
                    }
                    break;
                case MSG_PLAYTYPE_SUCCESS:
                    selectModeBck = selectMode;
                    if (toast == 0)
                        Toast_xiaomi.setToast(getBaseContext(), R.string.play_success);
                    else if (toast == 1) {
                        Toast_xiaomi.setToast(getBaseContext(), R.string.email_set_ok);
                    }
                    break;
                case MSG_PLAYTYPE_FAIL:
                    selectMode = selectModeBck;

                    Toast_xiaomi.setToast(getBaseContext(), R.string.play_fail);
                    break;
                case MSG_UPDATE_CAMERA:
                    cameraMove();
                    break;
            }
            return true;
        }
    }


    /**
     * Any touch on the video area shows the title bar and restarts its hide countdown; returning
     * true consumes the event.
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
    }


    /**
     * Runs every 50 ms with fixed delay, starting at once, on the Timer's own thread, so it only
     * reads visibility and posts messages, and the views change in MsgCallBack. cntTitle > 500
     * first holds on the 501st visible tick, about 25 s. MSG_SEND_TASK is posted every tick and
     * MSG_HALF_SECOND every sixth tick.
     */
    private void SetTimerTaskShowHide() {
        timerShow.schedule(new TimerTask() {
            public void run() {
                if (stopFlag == true) {
                    return;
                }
                if (titleLayout.getVisibility() == View.VISIBLE) {
                    cntTitle += 1;
                    if (cntTitle > 500) //500次×50ms，约25秒
                    {
                        Message msg = new Message();
                        msg.what = MSG_HIDE_VIDEO_TITLE;
                        mHandler.sendMessage(msg);
                        cntTitle = 0;
                    }
                } else {
                    cntTitle = 0;
                }
                Message msg = new Message();
                msg.what = MSG_SEND_TASK;
                mHandler.sendMessage(msg);

                timerCnt += 1;
                if (timerCnt >= 6) {
                    msg = new Message();
                    msg.what = MSG_HALF_SECOND;
                    mHandler.sendMessage(msg);
                    timerCnt = 0;
                }
            }
        }, 0, 50);
    }

    /**
     * One custom action: a label and its integer code, as parsed from config.dat.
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

    /**
     * Rebuilds actionsList from the first line of config.dat in the app's files directory, where
     * entries such as name:custom action:255 are separated by ';'. split drops trailing empty
     * strings, so the written form, with a ';' after every entry, yields exactly five. Any other
     * count, an empty file or a missing file writes five defaults and fills the list with five
     * custom/255 entries.
     */
    private void readCustom() {
        actionsList.clear();
        String str = "";
        File file = new File(getFilesDir(), "config.dat");
        if (file.exists()) {
            FileInputStream inputStream = null;
            try {
                inputStream = new FileInputStream(file);
                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
                String servo19_servo_20 = reader.readLine();
                inputStream.close();

                String[] servo_19_20 = servo19_servo_20 == null ? new String[0] : servo19_servo_20.split(";");
                if (servo_19_20.length == 5) {
                    for (int i = 0; i < servo_19_20.length; i++) {
                        // The name runs from after the first ':' to the first space, and the
                        // action is everything after the first ':' that follows that space;
                        // name:custom action:255 gives custom and 255. An entry with no space or a
                        // non-numeric action throws, and the outer catch logs it, leaving only the
                        // entries parsed before it.
                        String name = servo_19_20[i].substring(servo_19_20[i].indexOf(":") + 1, servo_19_20[i].indexOf(" "));
                        String action = servo_19_20[i].substring(servo_19_20[i].indexOf(":", servo_19_20[i].indexOf(" ")) + 1);
                        actionsList.add(new Actions(name, Integer.valueOf(action)));
                    }
                } else {
                    // Overwrites a file without exactly five entries with the defaults, so the
                    // next read gets five.
                    servo_19_20 = new String[5];
                    for (int i = 0; i < servo_19_20.length; i++) {
                        servo_19_20[i] = "name:custom action:255;";
                        actionsList.add(new Actions("custom", 255));
                    }
                    for (int i = 0; i < servo_19_20.length; i++) {
                        str += servo_19_20[i];
                    }
                    FileOutputStream fi = null;
                    try {
                        fi = new FileOutputStream(file);
                        fi.write(str.getBytes());
                        fi.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            String[] servo_19_20 = new String[5];
            for (int i = 0; i < servo_19_20.length; i++) {
                servo_19_20[i] = "name:custom action:255;";
            }
            for (int i = 0; i < servo_19_20.length; i++) {
                str += servo_19_20[i];
                actionsList.add(new Actions("custom", 255));
            }
            FileOutputStream f = null;
            try {
                f = new FileOutputStream(file);
                f.write(str.getBytes());
                f.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Fetches one frame from the snapshot URL on a new thread, since Android forbids network
     * access on the main thread, and saves it as a JPEG at quality 100 under
     * MainActivity.photofile_path. The name uses the number from DisplayUtils.nextPhotoNumber,
     * zero-padded below 10, and the HH-mm-ss time: 7 at 14:05:09 gives IMG _07  14-05-09.jpg. A
     * failed decode returns without saving, any exception ends the thread with no message, and the
     * toast is posted to the UI thread.
     */
    private void getBitmap() {
        new Thread() {
            public void run() {
                try {
                    String snapshotUrl = "http://";
                    snapshotUrl += _deviceIp;
                    snapshotUrl += ":8080/?action=snapshot";
                    InputStream is = new URL(snapshotUrl).openStream();

                    Log.d("niubility", "inputstream  : = " + (is == null));
                    if (is != null) {
                        Bitmap bmp = BitmapFactory.decodeStream(is);
                        is.close();
                        if (bmp == null) return;

                        /*______________取系统时间_______________________*/
                        SimpleDateFormat formatter = new SimpleDateFormat("HH-mm-ss");
                        Date curDate = new Date(System.currentTimeMillis());
                        String   str = formatter.format(curDate);  // 获取当前时间  -  字符串
                        /*____________________获取已有照片的最大编号_______________________*/
                        int max = DisplayUtils.nextPhotoNumber(new File(MainActivity.photofile_path));
                        FileOutputStream photofile;
                        if (max < 10)
                            photofile = new FileOutputStream(MainActivity.photofile_path + "/IMG " +"_0" + max + "  "+ str +".jpg");
                        else
                            photofile = new FileOutputStream(MainActivity.photofile_path + "/IMG "+"_" + max + "  "+ str +".jpg");
                        if (photofile != null) {
                            bmp.compress(Bitmap.CompressFormat.JPEG, 100, photofile);      //100表示质量为不压缩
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
                            runOnUiThread(() -> Toast.makeText(getBaseContext(), getString(R.string.video_take_photo_text)+MainActivity.photofile_path, Toast.LENGTH_LONG).show());
                        }
                    }

                } catch (Exception e) {

                }
            }
        }.start();
    }



    /**
     * Closes and clears only sockets that are set, so a second call does nothing.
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
     * Sends one RPC named methodName to port 9030 of the device through ZyNetHttps, tagged with
     * this activity and carrying up to three parameter arrays, with null for unused ones. Only
     * SetPWMServo calls get Delay.Delay_100 here; motor commands get theirs in sendOrientionCmd.
     */
    private void postRpc(String methodName, int type, int[] intArray, String[] strArray, float[] floatArray) {
        urll = "http://";
        urll += _deviceIp;
        urll += ":9030/";
        ZyNetHttps.getInstances()
                .newBuilder(urll,
                        methodName)
                .tag(this)
                .type(type)
                .params_array(intArray, strArray, floatArray)
                .RPC();
        if (methodName.equals("SetPWMServo") == true)
            Delay.Delay_100();
    }

    /**
     * Back and the left button both clear MainActivity.needScan and send UnloadFunc, pairing with
     * the LoadFunc sent in onResume, before finishing.
     */
    @Override
    public void onBackPressed() {
        MainActivity.needScan = false;
        postRpc("UnloadFunc", 1, new int[]{}, null, null);
        finish();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.left_button:
                MainActivity.needScan = false;
                postRpc("UnloadFunc", 1, new int[]{}, null, null);
                finish();
                break;
            case R.id.video_take_photo:
                getBitmap();
                // The confirmation is shown by the background thread once the photo is written.
                break;
            // Both WebViews already load the same stream in onResume, so switching between the
            // small and full-screen view only changes visibility.
            case R.id.fullscreen:
                videoLayout.setVisibility(View.GONE);
                titleLayout.setVisibility(View.GONE);
                fullScreenLayout.setVisibility(View.VISIBLE);
                break;
            case R.id.fullscreen_back_button:
                videoLayout.setVisibility(View.VISIBLE);
                titleLayout.setVisibility(View.VISIBLE);
                fullScreenLayout.setVisibility(View.GONE);
                break;
            case R.id.hide_view:
                titleLayout.setVisibility(View.GONE);
                break;
        }
    }
}
