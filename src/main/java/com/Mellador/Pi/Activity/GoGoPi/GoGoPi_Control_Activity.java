/*
 * Remote-control screen for a robot reached at the device IP passed in the starting intent. It
 * shows the camera stream from port 8080 in a normal and a full-screen WebView, and sends commands
 * as RPC calls to port 9030 through postRpc. Joystick directions from HandShake become
 * SetBrushMotor calls, and menu picks from RemoteControlView become SetPWMServo steps for two
 * camera servos. A java.util.Timer ticks every 50 ms on its own thread and only posts messages to
 * mHandler, so view changes, heartbeats and dialogs run on the main thread. onResume loads the
 * stream and sends LoadFunc; leaving through back or the left button sends UnloadFunc and
 * finishes.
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
 * Set as listener of the menu view and the joystick in onCreate.
 */
public class GoGoPi_Control_Activity extends Activity implements RemoteControlView.MenuListener,
        HandShake.DirectionListener, View.OnTouchListener, View.OnClickListener {
    /**
     * Message codes for mHandler; MsgCallBack acts on codes 1, 3, 5, 7, 8 and 9.
     */
    public static final int MSG_HIDE_VIDEO_TITLE = 1;
    public static final int MSG_HIDE_HANDSHAKE = 2;
    public static final int MSG_SEND_TASK = 3;
    public static final int MSG_HIDE_ATTITUDE = 4;
    public static final int MSG_HALF_SECOND = 5;
    public static final int MSG_DISTANCE_UPDATA = 6;
    public static final int MSG_PLAYTYPE_SUCCESS = 7;
    public static final int MSG_PLAYTYPE_FAIL = 8;
    public static final int MSG_UPDATE_CAMERA = 9;

    private int HandShakeMsgType;
    private RelativeLayout titleLayout;
    private RelativeLayout fullScreenLayout;
    private WebView mVideoView;
    private WebView mFullScreenVideoView;
    private Vibrator mVibrator;
    private ImageView imageView;
    private String url;
    private String urll;
    private Handler mHandler;
    private String _deviceIp = "";
    private String _deviceId = "";

    /**
     * Closed and cleared by disconnectAllSocket when the screen pauses.
     */
    TcpSocket playTypeSocket = null;
    TcpSocket dataSocket = null;

    private LinearLayout videoLayout;
    private boolean m_TaskFlag;

    /**
     * Picks the toast shown on MSG_PLAYTYPE_SUCCESS: 0 shows play_success, 1 shows email_set_ok,
     * and any other value shows nothing.
     */
    private int toast = 0;

    /**
     * timerCnt counts 50 ms ticks up to 6 and cntTitle counts ticks while the title bar is
     * visible; timerCntButton counts MSG_HALF_SECOND messages while a press is held, and Heartbeat
     * counts them toward the next heartbeat.
     */
    private int timerCnt = 0;
    private int selectMode = 0;
    /**
     * Holds the last mode the device confirmed; MSG_PLAYTYPE_FAIL copies it back into selectMode.
     */
    private int selectModeBck = 0;
    private int cntTitle = 0;
    private boolean startCntFlag = false;
    private int timerCntButton = 0;
    private int Heartbeat = 0;
    Timer timerShow = new Timer();
    /**
     * Set in onPause and cleared in onResume; while true the timer task returns at once, though
     * the Timer itself keeps running until onDestroy.
     */
    private boolean stopFlag = false;

    /**
     * Screen size in pixels, written in onCreate and shared statically.
     */
    public static int screenWidth;
    public static int screenHight;

    // 按钮模式
    public class Actions {
        /**
         * One custom button entry read from config.dat: a display name and an integer action code,
         * defaulting to "custom" and 255.
         */
        private int action;
        private String name;

        // 构造方法
        public Actions(String name, int action) {
            this.name = name;
            this.action = action;
        }

        // 获取名字
        public String getName() {
            return this.name;
        }

        // 获取动作
        public int getAction() {
            return this.action;
        }

    }

    /**
     * Rebuilt by readCustom on each call; it holds five entries after a parse, a fallback or a
     * rewrite, and stays empty if opening or reading the file throws before the first add.
     */
    ArrayList<Actions> actionsList = new ArrayList<Actions>();

    private int indexCustom = 0;

    /**
     * Servo pulse values start at 1500 and move by 50 per menu click. Horizontal range 500 to 2500
     * allows 20 steps each way; vertical range 1000 to 2500 allows 20 steps up and 10 down.
     */
    static final int servoStep = 50;
    /**
     * Cleared by cameraMove when a servo already sits at its limit, so that click vibrates instead
     * of sending; it is set back to true right after.
     */
    private boolean msgNeedSend = true;
    private int servo19Angle = 1500;
    private int servo20Angle = 1500;
    private int maxAngle_vertical = 2500;
    private int minAngle_vertical = 1000;
    private int maxAngle_horizontal = 2500;
    private int minAngle_horizontal = 500;
    /**
     * -1 until onDirection first runs; the joystick then claims it with its own view id.
     */
    private int touchViewId = -1;
    private int cntHandShake = 0;
    private int cameraMoveIndex = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_gogopi_control);
        Log.e("VideoActivity", "onCreate");
        // 定义Handler 用于处理消息
        mHandler = new Handler(new MsgCallBack());

        DisplayMetrics metrics = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        screenWidth = metrics.widthPixels;
        screenHight = metrics.heightPixels;
        Log.e("niubility", "屏幕高：" + screenHight);
        /** 获取Vibrator震动服务*/
        mVibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);

        titleLayout = (RelativeLayout) findViewById(R.id.titleView);
        mVideoView = (WebView) findViewById(R.id.video);

        // Initial zoom in percent is the smaller of two ratios. Example: screenHigh 1080 and
        // screenWidth 2340 give 1080*100/480 = 225 and 2340*100*2.8/3200 = 204.75, so the scale is
        // 204. The sizes come from GuidanceAtivity's static fields, not from the metrics measured
        // above.
        double d = Math.min((GuidanceAtivity.screenHigh * 100.0) / 480.0, (GuidanceAtivity.screenWidth * 100.0)*2.8 / 3200.0);
        mVideoView.setInitialScale((int) d);        //高度、宽度

        videoLayout = (LinearLayout) findViewById(R.id.video_layout);
        //监听触摸屏幕事件
        RemoteControlView rcv_remote = (RemoteControlView) findViewById(R.id.rcv_remote);
        fullScreenLayout = (RelativeLayout) findViewById(R.id.fullscreen_layout);
        mFullScreenVideoView = (WebView) findViewById(R.id.fullscreen_video);
        // Full-screen zoom takes the larger ratio instead, from MainActivity's static size: 1080
        // high and 2340 wide give max(225, 365.6), so 365.
        double dd = Math.max((MainActivity.screenHigh * 100.0) / 480.0, (MainActivity.screenWidth * 100.0)/640);
        mFullScreenVideoView.setInitialScale((int) dd);
        WebSettings settings = mFullScreenVideoView.getSettings();
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        // Consuming ACTION_MOVE keeps the full-screen page from scrolling under a drag; every
        // other event still reaches the WebView.
        mFullScreenVideoView.setOnTouchListener((view, event) -> event.getAction() == MotionEvent.ACTION_MOVE);
        HandShake hs = (HandShake) findViewById(R.id.hand_shake);

        HandShakeMsgType = -2;
        hs.setDirectionListener(this);
        imageView = findViewById(R.id.iv_remote);
        Intent intent = getIntent();
        // getStringExtra returns null when an extra is missing, and the IP is concatenated into
        // every stream, snapshot and RPC URL.
        _deviceIp = intent.getStringExtra("deviceip");
        _deviceId = intent.getStringExtra("deviceid");

        setVideoViewTouch();
        SetTimerTaskShowHide();

        rcv_remote.setListener(this);
    }

    /**
     * Created on the main thread in onCreate, so it handles the timer task's and onMenuClicked's
     * messages there; it always returns true.
     */
    class MsgCallBack implements Handler.Callback {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_HIDE_VIDEO_TITLE:        // 隐藏视频界面的标题栏
                    titleLayout.setVisibility(View.GONE);
                    break;
                case MSG_SEND_TASK:               // 切换任务标志
                    m_TaskFlag = !m_TaskFlag;
                    break;
                case MSG_HALF_SECOND:              // 定时发送心跳包
                    // The heartbeat RPC goes out on every seventh MSG_HALF_SECOND: 7 messages x 6
                    // ticks x 50 ms, about 2.1 s apart.
                    Heartbeat++;
                    if (Heartbeat > 6) {
                        int[] _params = {};
                        postRpc("Heartbeat", 1, _params, null, null);
                        Heartbeat = 0;
                    }
                    // A held press opens the edit dialog on the eighth message: the post-increment
                    // test fires when timerCntButton reaches 7, about 8 x 300 ms = 2.4 s, and the
                    // counter then restarts, so holding longer reopens it.
                    if (startCntFlag == true) {
                        if (timerCntButton++ > 6) {
                            timerCntButton = 0;
                            InputActionDialog.createDialog(
                                    getBaseContext(),
                                    getFragmentManager(),
                                    indexCustom,
                                    actionsList.get(indexCustom - 1).getName(),
                                    actionsList.get(indexCustom - 1).getAction(),
                                    new InputActionDialog.OnInputActionDialogClickListenner() {
                                        public void onInputActionDialogClick(boolean b) {
                                            if (b) {
                                                // After a save the list is reloaded from config.dat
                                                // so the new name and action take effect.
                                                readCustom();
                                                Toast_xiaomi.setToast(getBaseContext(), R.string.save_success);
                                            } else {
                                                Toast_xiaomi.setToast(getBaseContext(), R.string.save_fail);
                                            }
                                        }
                                    }
                            );
                        }
                    } else {
                        timerCntButton = 0;
                    }
                    break;

                case MSG_PLAYTYPE_SUCCESS:
                    // The device accepted the mode change, so selectMode becomes the new fallback.
                    selectModeBck = selectMode;
                    if (toast == 0) {
                        Toast_xiaomi.setToast(getBaseContext(), R.string.play_success);
                    } else if (toast == 1) {
                        Toast_xiaomi.setToast(getBaseContext(), R.string.email_set_ok);
                    }
                    break;

                case MSG_PLAYTYPE_FAIL:
                    selectMode = selectModeBck;
                    Toast_xiaomi.setToast(getBaseContext(), R.string.play_fail);
                    break;
                case MSG_UPDATE_CAMERA:
                    // The servo step runs here on the main thread after onMenuClicked posts it,
                    // not inside the click callback.
                    cameraMove();
                default:
                    break;
            }
            return true;
        }
    }


    // 菜单点击：移动摄像头并更新方向图标
    @Override
    public void onMenuClicked(int menuType, boolean isSelected) {
        // Menu types 1 to 4 step the camera and 5 centres it; each also swaps the direction icon.
        // Deselection only resets the icon and sends nothing.
        if(isSelected) {
            Log.w("niubility", "type: =" + menuType + "     isSelected  : = " + isSelected);
            // cameraMove reads this when the handler processes the message, so a second click
            // before then replaces the direction.
            cameraMoveIndex = menuType;
            Message msg = new Message();
            msg.what = MSG_UPDATE_CAMERA;
            mHandler.sendMessage(msg);
            switch (menuType) {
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

    @Override
    public synchronized void onDirection(int value) {
        // The first caller claims touchViewId for the joystick; calls are dropped while a
        // different positive view id holds it.
        if(touchViewId != R.id.hand_shake) {
            if (touchViewId > 0) {
                return;
            }
            touchViewId = R.id.hand_shake;
        }
        cntHandShake = 0;
        sendOrientionCmd(value);
    }

    /**
     * Steps one servo by servoStep and clamps it to its range. Types 1 and 3 move servo19Angle on
     * channel 2, types 2 and 4 move servo20Angle on channel 1, and type 5 puts both at 1500. At a
     * limit nothing is sent and the phone vibrates instead.
     */
    private void cameraMove() {
        switch (cameraMoveIndex) {
            case 1:
                // Example: at 2450 a click gives 2500 and sends it; the next click finds 2500
                // equal to the max, computes 2550, clamps back to 2500, vibrates and sends no RPC.
                if(servo19Angle == maxAngle_horizontal) {
                    msgNeedSend = false;
                }
                servo19Angle += servoStep;
                if(servo19Angle > maxAngle_horizontal) {
                    servo19Angle = maxAngle_horizontal;
                }

                if(!msgNeedSend) {
                    msgNeedSend = true;
                    playVibrator();
                } else {
                    postRpc("SetPWMServo", 1, new int[]{2, servo19Angle, 100}, null, null);
                }
                break;
            case 2:
                if(servo20Angle == maxAngle_vertical) {
                    msgNeedSend = false;
                }
                servo20Angle += servoStep;
                if(servo20Angle > maxAngle_vertical) {
                    servo20Angle = maxAngle_vertical;
                }

                if(!msgNeedSend) {
                    msgNeedSend = true;
                    playVibrator();
                } else {
                    postRpc("SetPWMServo", 1, new int[]{1, servo20Angle, 100}, null, null);
                }
                break;
            case 3:
                if(servo19Angle == minAngle_horizontal) {
                    msgNeedSend = false;
                }
                servo19Angle -= servoStep;
                if(servo19Angle < minAngle_horizontal) {
                    servo19Angle = minAngle_horizontal;
                }

                if(!msgNeedSend) {
                    msgNeedSend = true;
                    playVibrator();
                } else {
                    postRpc("SetPWMServo", 1, new int[]{2, servo19Angle, 100}, null, null);
                }
                break;
            case 4:
                if(servo20Angle == minAngle_vertical) {
                    msgNeedSend = false;
                }
                servo20Angle -= servoStep;
                if(servo20Angle < minAngle_vertical) {
                    servo20Angle = minAngle_vertical;
                }

                if(!msgNeedSend) {
                    msgNeedSend = true;
                    playVibrator();
                } else {
                    postRpc("SetPWMServo", 1, new int[]{1, servo20Angle, 100}, null, null);
                }
                break;
            case 5:
                servo19Angle = 1500;
                servo20Angle = 1500;
                // One call carries both servos as triples of channel, value and a third number,
                // 500 here and 100 for single steps.
                postRpc("SetPWMServo", 1, new int[]{1, servo19Angle, 500, 2, servo20Angle, 500}, null, null);
                break;
            default:break;
        }
    }

    /**
     * Any value outside -2 to 3 sends nothing.
     */
    private void sendOrientionCmd(int value) {
        // Parameters are (motor, speed) pairs. -1 and -2 (release) stop both motors. Turning runs
        // the two motors in opposite directions at 50.
        switch (value) {
            case -2:
            case -1:
                postRpc("SetBrushMotor", 1, new int[]{1, 0, 2, 0}, null, null);
                Delay.Delay_100();
                break;
            case 0:
                Log.e("niubility", "方向前进");
                postRpc("SetBrushMotor", 1, new int[]{1, 50, 2, 50}, null, null);
                Delay.Delay_100();
                break;
            case 1:
                Log.e("niubility", "方向右转");
                postRpc("SetBrushMotor", 1, new int[]{1, 50, 2, -50}, null, null);
                Delay.Delay_100();
                break;
            case 2:
                Log.e("niubility", "方向向后");
                postRpc("SetBrushMotor", 1, new int[]{1, -50, 2, -50}, null, null);
                Delay.Delay_100();
                break;
            case 3:
                Log.e("niubility", "方向左转");
                postRpc("SetBrushMotor", 1, new int[]{1, -50, 2, 50}, null, null);
                Delay.Delay_100();
                break;

            default:
                break;
        }
    }


    @Override
    protected void onResume() {
        Log.e("VideoActivity", "onResume");

        // 加载视频
        url = "http://";
        url += _deviceIp;
        url += ":8080/?action=stream";
        mVideoView.loadUrl(url);
        // 0x000000 has a zero alpha byte, so this sets a fully transparent background rather than
        // opaque black.
        mVideoView.setBackgroundColor(0x000000);

        mFullScreenVideoView.loadUrl(url);
        mFullScreenVideoView.setBackgroundColor(0x000000);

        super.onResume();
        // Reloaded on each resume so the list matches config.dat whenever the screen returns.
        readCustom();
        stopFlag = false;
        // LoadFunc is sent on every resume, while UnloadFunc is sent only on back or the left
        // button.
        postRpc("LoadFunc", 1, new int[]{1}, null, null);
    }

    @Override
    protected void onPause() {
        // Pausing closes the sockets and silences the timer task without cancelling it.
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
        // Cancelled first so no tick posts to mHandler or reads titleLayout once views are torn
        // down; pending messages are removed below.
        timerShow.cancel();
        // 销毁网络视频
        mVideoView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
        mVideoView.clearCache(true);
        mVideoView.destroy();
        mVideoView = null;

        // 销毁网络全屏视频
        mFullScreenVideoView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
        mFullScreenVideoView.clearCache(true);
        mFullScreenVideoView.destroy();
        mFullScreenVideoView = null;

        mHandler.removeCallbacksAndMessages(null);  /** 移除消息*/
        super.onDestroy();
    }

    public void setVideoViewTouch() {
        // Any touch on the video area shows the title bar and restarts its hide countdown;
        // returning true consumes the whole gesture.
        videoLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                titleLayout.setVisibility(View.VISIBLE);
                cntTitle = 0;
                return true;
            }
        });
    }

    private void playVibrator() {
        // Guarded in case no vibrator service was returned; the 30 ms buzz signals a servo at its
        // limit.
        if (mVibrator != null) {
            mVibrator.vibrate(30);
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // ACTION_DOWN starts the long-press count read by MSG_HALF_SECOND and ACTION_UP stops it;
        // returning false leaves the touch to the view itself.
        if(event.getAction() == MotionEvent.ACTION_DOWN) {
            startCntFlag = true;
            timerCntButton = 0;
        } else if(event.getAction() == MotionEvent.ACTION_UP) {
            startCntFlag = false;
            timerCntButton = 0;
        }
        return false;
    }

    /**
     * Fills actionsList from the first line of config.dat, expected as five "name:<name>
     * action:<int>;" records. A missing file or a record count other than five rewrites the file
     * with five defaults; a malformed record keeps the file and only resets the list.
     */
    private void readCustom() {
        actionsList.clear();
        File file  = new File(getFilesDir(), "config.dat");
        if (file.exists() == true) {
            try {
                FileInputStream fis = new FileInputStream(file);
                BufferedReader br = new BufferedReader(new InputStreamReader(fis));
                String input = br.readLine();
                fis.close();
                // split drops the trailing empty string after the last ';', so five default
                // records give exactly five entries; a null first line becomes an empty array and
                // falls to the rewrite.
                String[] sourceStrArray = input == null ? new String[0] : input.split(";");
                if (sourceStrArray.length == 5) {
                    try {
                        for (int i = 0; i < sourceStrArray.length; i++) {
                            // Example "name:custom action:255": the name runs from after the first
                            // ':' to the first space, giving "custom", and the action starts after
                            // the first ':' past that space, giving "255". A record with no space
                            // or ':' makes substring throw, and non-numeric text makes
                            // Integer.valueOf throw; both are caught below.
                            String name = sourceStrArray[i].substring(sourceStrArray[i].indexOf(":") + 1, sourceStrArray[i].indexOf(" "));
                            String action = sourceStrArray[i].substring(sourceStrArray[i].indexOf(":", sourceStrArray[i].indexOf(" ")) + 1);
                            actionsList.add(new Actions(name, Integer.valueOf(action)));
                        }
                    } catch (RuntimeException e) {
                        // Other screens share config.dat (text actions), so the file is left as
                        // it is; only the list falls back to the five defaults.
                        actionsList.clear();
                        for (int j = 0; j < 5; j++) {
                            actionsList.add(new Actions("custom", 255));
                        }
                    }
                } else {
                    // A count other than five replaces the whole file with defaults, unlike the
                    // parse failure above.
                    sourceStrArray = new String[5];
                    for (int i = 0; i < sourceStrArray.length; i++) {
                        sourceStrArray[i] = "name:custom action:255;";
                        actionsList.add(new Actions("custom", 255));
                    }
                    String sourceStr = "";
                    for (int i = 0; i < sourceStrArray.length; i++){
                        sourceStr += sourceStrArray[i];
                    }
                    try {
                        FileOutputStream fos = new FileOutputStream(file);
                        fos.write(sourceStr.getBytes());
                        fos.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // No file yet: the list gets five defaults and the same default text is written so
            // later reads parse it.
            String[] sourceStr = new String[5];
            for (int i = 0; i < sourceStr.length; i++) {
                sourceStr[i] = "name:custom action:255;";
            }
            String sourceB = "";
            for (int i = 0; i < sourceStr.length; i++) {
                sourceB += sourceStr[i];
                actionsList.add(new Actions("custom", 255));
            }

            try {
                FileOutputStream fos = new FileOutputStream(file);
                fos.write(sourceB.getBytes());
                fos.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    private void getBitmap() {
        // Runs on a new thread because opening the URL blocks on the network, which Android
        // forbids on the main thread. Any exception is swallowed, so a failed snapshot shows no
        // message.
        new Thread() {
            public void run() {
                InputStream input = null;
                try {
                    String snapshotUrl = "http://" + _deviceIp;
                    snapshotUrl += ":8080/?action=snapshot";
                    input = new URL(snapshotUrl).openStream();
                    Log.d("niubility", "inputstream  : = " + (input == null) );
                    if (input != null) {
                        Bitmap bmp = BitmapFactory.decodeStream(input);
                        input.close();
                        // A stream that is not a decodable image yields null, and nothing is
                        // written.
                        if (bmp == null) return;
                        // 保存图片
                        SimpleDateFormat sTimeFormat = new SimpleDateFormat("HH-mm-ss");
                        String sDateTime = sTimeFormat.format(new Date(System.currentTimeMillis()));
                        File file = new File(MainActivity.photofile_path);
                        // The next number is one more than the highest existing one. Photos in
                        // the folder follow "IMG _NN  HH-mm-ss.jpg", with two spaces before the
                        // time.
                        int index = DisplayUtils.nextPhotoNumber(file);
                        FileOutputStream photofile;
                        // Numbers below 10 get a leading zero: index 7 at 14:03:22 gives "IMG _07
                        // 14-03-22.jpg", while index 12 gives "IMG _12  14-03-22.jpg".
                        if (index < 10) {
                            photofile = new FileOutputStream(MainActivity.photofile_path + "/IMG _0" + index + "  " + sDateTime + ".jpg");
                        } else {
                            photofile = new FileOutputStream(MainActivity.photofile_path + "/IMG _" + index + "  " + sDateTime + ".jpg");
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
                            // A Toast must be shown from the UI thread, hence runOnUiThread.
                            runOnUiThread(() -> Toast.makeText(getBaseContext(), getString(R.string.video_take_photo_text) + MainActivity.photofile_path, Toast.LENGTH_LONG).show());
                        }
                    }
                } catch (Exception e) {
                }
            }
        }.start();
    }

    private void disconnectAllSocket() {
        // Each reference is cleared after Close so a repeat call, as on a later pause, does
        // nothing.
        if (playTypeSocket != null) {
            playTypeSocket.Close();
            playTypeSocket = null;
        }
        if (dataSocket != null) {
            dataSocket.Close();
            dataSocket = null;
        }
    }

    private void postRpc(final String func_name, int array_len, final int[] j_array, final String[] s_array, final float[] f_array) {
        urll = "http://";
        urll += _deviceIp;
        urll += ":9030/";
        ZyNetHttps.getInstances().newBuilder(urll, func_name).tag(GoGoPi_Control_Activity.this)
                .type(array_len).params_array(j_array, s_array, f_array).RPC();

        // Only SetPWMServo calls are followed by Delay.Delay_100, servo centring included.
        if(func_name.equals("SetPWMServo")) {
            Delay.Delay_100();
        }
    };


    @Override
    public void onBackPressed() {
        // Same exit path as the left button in onClick: clear MainActivity.needScan, tell the
        // device to unload, then finish.
        MainActivity.needScan = false;
        postRpc("UnloadFunc", 1, new int[0], null, null);
        finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.left_button:           // 返回   而不是 隐藏ui
                MainActivity.needScan = false;
                postRpc("UnloadFunc", 1, new int[0], null, null);
                finish();
                break;
            case R.id.fullscreen:            // 全屏
                // Full screen hides the normal video and title and shows the full-screen layout;
                // the full-screen back button reverses exactly these three changes.
                videoLayout.setVisibility(View.GONE);
                titleLayout.setVisibility(View.GONE);
                fullScreenLayout.setVisibility(View.VISIBLE);
                break;
            case R.id.fullscreen_back_button: // 返回   而不是 关闭全屏
                videoLayout.setVisibility(View.VISIBLE);
                titleLayout.setVisibility(View.VISIBLE);
                fullScreenLayout.setVisibility(View.GONE);
                break;
            case R.id.hide_view:
                titleLayout.setVisibility(View.GONE);
                break;
            case R.id.video_take_photo:
                getBitmap();
                // The confirmation is shown by the background thread once the photo is written.
                break;
            default:
                break;
        }
    }

//通过定时器和Handler来开启这个循环
    private void SetTimerTaskShowHide() {
        // The task runs on the Timer's own thread every 50 ms from now on, so it only counts and
        // posts messages while mHandler does the UI work; it still reads titleLayout's visibility
        // from that thread.
        timerShow.schedule(new TimerTask() {
            @Override
            public void run() {
                if(stopFlag) {
                    return;
                }

                if(titleLayout.getVisibility() == View.VISIBLE) {
                    cntTitle ++;
                    // The title hides after 501 visible ticks, about 25 s; touching the video
                    // resets cntTitle to 0.
                    if (cntTitle > 500) {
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

                timerCnt++;
                // Every sixth tick, 300 ms, posts MSG_HALF_SECOND, which drives the heartbeat and
                // long-press counters.
                if (timerCnt >= 6) {
                    msg = new Message();
                    msg.what = MSG_HALF_SECOND;
                    mHandler.sendMessage(msg);
                    timerCnt = 0;
                }
            }
        }, 0, 50);

    }

}
