/*
 * Drives a networked tracked robot from the phone. It streams video from the device's port 8080
 * into an embedded WebView and a full-screen WebView, sends motor, servo, light and lifecycle
 * commands as RPC calls to port 9030, and saves snapshots to the photo folder. A joystick widget
 * reports into onDirection, which maps direction and speed to paired motor speeds. A menu view
 * sets cameraMoveIndex and posts MSG_UPDATE_CAMERA so the handler steps the pan/tilt angles. A
 * Timer thread ticks every 50 ms and only posts messages to a main-thread Handler, which hides the
 * title bar after idle time and sends a periodic heartbeat.
 */
package com.Mellador.Pi.Activity.TankPi;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.Mellador.Pi.Delay;
import com.Mellador.Pi.GuidanceAtivity;
import com.Mellador.Pi.MainActivity;
import com.Mellador.Pi.R;
import com.Mellador.Pi.connect.TcpSocket;
import com.Mellador.Pi.utils.DisplayUtils;
import com.Mellador.Pi.utils.RemoteControlView;
import com.Mellador.Pi.utils.Toast_xiaomi;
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

/**
 * The four listener interfaces route buttons, raw touches, pan/tilt menu selections and joystick
 * directions into this one activity.
 */
public class TankPi_Control_Activity extends Activity implements View.OnClickListener, View.OnTouchListener, RemoteControlView.MenuListener, HandShakeVariableSpeed.DirectionListener {
    private static final int FLING_MIN_DISTANCE = 20;     // --最小的滑动距离 --
    private static final int FLING_MIN_VELOCITY = 200;    //--最小的滑动速度 --
    /**
     * Message codes sent to mHandler. MsgCallBack acts on the title, camera, task, half-second,
     * success and failure codes.
     */
    public static final int MSG_HIDE_VIDEO_TITLE = 0X1;
    public static final int MSG_HIDE_HANDSHAKE = 0x2;
    public static final int MSG_SEND_TASK = 0x3;
    public static final int MSG_HIDE_ATTITUDE = 0x4;
    public static final int MSG_HALF_SECOND = 0x5;
    public static final int MSG_DISTANCE_UPDATA = 0x6;//距离更新
    public static final int MSG_PLAYTYPE_SUCCESS = 0x7;//开启任务成功
    public static final int MSG_PLAYTYPE_FAIL = 0x8;//开启任务失败
    public static final int MSG_UPDATE_CAMERA = 0x9;//更新云台
    private WebView mVideoView;
    private RelativeLayout fullScreenLayout;
    private LinearLayout videoLayout;
    private RelativeLayout titleLayout;
    private WebView mFullScreenVideoView;
    /**
     * These are static and are written from display metrics in onCreate, so other classes read
     * them only after this activity has been created.
     */
    public static int screenHight;//屏幕宽高
    public static int screenWidth;
    private int HandShakeMsgType;
    /**
     * Read from the "deviceip" intent extra in onCreate. Every stream, snapshot and RPC URL is
     * built from it.
     */
    private String _deviceIp = "";//设备IP地址

    private Vibrator mVibrator;
    private Handler mHandler;
    /**
     * These are closed and cleared in disconnectAllSocket on every pause.
     */
    TcpSocket playTypeSocket = null;
    TcpSocket dataSocket = null;
    private String url;
    private String urll;
    /**
     * Chooses the toast that MSG_PLAYTYPE_SUCCESS shows: 0 gives play_success, 1 gives
     * email_set_ok, and any other value shows nothing.
     */
    private int toast = 0;
    /**
     * Counts 50 ms timer ticks and resets at 6, so MSG_HALF_SECOND is posted every 300 ms.
     */
    private int timerCnt = 0;
    /**
     * selectModeBck holds the last confirmed mode. A success copies selectMode into it, and a
     * failure copies it back into selectMode.
     */
    private int selectMode = 0;
    private int selectModeBck = 0;
    /**
     * Counts ticks while the title bar is visible. Touching the video resets it, which restarts
     * the hide countdown.
     */
    private int cntTitle = 0;
    private ImageView imageView;
    private boolean startCntFlag = false;
    private int timerCntButton = 0;
    /**
     * Counts MSG_HALF_SECOND messages. The heartbeat RPC goes out when it reaches 7, which is 7 ×
     * 300 ms = 2.1 s between heartbeats.
     */
    private int Heartbeat = 0;
    Timer timerShow = new Timer();
    private TextView tv_ud;
    /**
     * True between onPause and onResume. Timer ticks return at once while it is set, so their
     * counters freeze.
     */
    private boolean stopFlag = false;
    private boolean m_TaskFlag;
    private int indexCustom = 0;
    /**
     * cameraMove clears this when a servo is already at its limit. That press then vibrates
     * instead of posting an RPC, and the flag is set back to true at once.
     */
    private boolean msgNeedSend = true;

    /**
     * Pan/tilt values are clamped to these bounds, start at the centre value 1500 and change by
     * servoStep on each menu press.
     */
    static final int minAngle_horizontal = 500;//横向云台角度范围
    static final int maxAngle_horizontal = 2500;
    private int servo19Angle = 1500;
    static final int minAngle_vertical = 500;//纵向云台角度范围
    static final int maxAngle_vertical = 2050;
    private int servo20Angle = 1500;
    static final int servoStep = 50;
    private Bitmap bmp;
    private FileOutputStream photofile;
    private GestureDetector mGestureDetector = null;
    /**
     * -1 until the joystick first reports a direction. onDirection then claims it with
     * R.id.hand_shake and ignores calls while any other positive id holds it.
     */
    private int touchViewId = -1;
    private int cntHandShake = 0;
    /**
     * Set to the menu type, 1 to 5, in onMenuClicked. cameraMove reads it to pick which servo to
     * move and in which direction.
     */
    private int cameraMoveIndex=0;

    //--------------------------------------------------------------------

    /**
     * android 显示网页视频
     * 全屏播放
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tankpi_control);

        Log.e("VideoActivity", "onCreate");
        // The Handler is built on the main thread, so messages posted by the Timer thread are
        // handled where views may be changed.
        mHandler = new Handler(new MsgCallBack());
        // Pixel size of the default display, stored in the static screen fields.
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        // 屏幕宽高（像素）
        screenWidth = dm.widthPixels;
        screenHight = dm.heightPixels;
        Log.e("niubility", "屏幕高：" + screenHight);
        mVibrator = (Vibrator) this.getSystemService(VIBRATOR_SERVICE);
        fullScreenLayout = (RelativeLayout) findViewById(R.id.fullscreen_layout);
        mFullScreenVideoView = (WebView) findViewById(R.id.fullscreen_video);
        // Scale percent for a 640×480 frame. Math.max picks the larger fit so the frame covers the
        // screen. For example, 1080 high by 2340 wide gives max(225, 365.6), which is cast to 365.
        final double multiplier2 = Math.max(MainActivity.screenHigh * 100 / 480.0, MainActivity.screenWidth * 100 / 640.0);
        mFullScreenVideoView.setInitialScale((int) multiplier2);//按照屏幕大小显示图片
        WebSettings webSettings = mFullScreenVideoView.getSettings();
        webSettings.setUseWideViewPort(true);// 可任意比例缩放
        webSettings.setLoadWithOverviewMode(true);
        // Consumes ACTION_MOVE so dragging does not pan the full-screen stream. All other actions
        // fall through to the WebView.
        mFullScreenVideoView.setOnTouchListener((view, event) -> {
            if (event.getAction() == MotionEvent.ACTION_MOVE) {
                return true;
            }
            return false;
        });

        titleLayout = (RelativeLayout) findViewById(R.id.titleView);
        mVideoView = (WebView) findViewById(R.id.video);
        // The smaller of a height fit and a width-based scale (width × 280 / 3200) is used. For
        // 1080 by 2340 this gives min(225, 204.75), which is cast to 204, leaving room beside the
        // video.
        final double multiplier = Math.min(GuidanceAtivity.screenHigh * 100 / 480.0,
                GuidanceAtivity.screenWidth * 100 * 2.8 / 3200.0);
        mVideoView.setInitialScale((int) multiplier);  /*480*640*/
        videoLayout = (LinearLayout) findViewById(R.id.video_layout);
        HandShakeVariableSpeed tv_set_sun = (HandShakeVariableSpeed) findViewById(R.id.hand_shake);
        HandShakeMsgType = -2;
        tv_set_sun.setDirectionListener(this);
        imageView = (ImageView) this.findViewById(R.id.iv_remote);
        _deviceIp = getIntent().getStringExtra("deviceip");
        // Both the touch setup and the timer need titleLayout and mHandler, which are assigned
        // above. The timer's first tick runs immediately.
        setVideoViewTouch();
        SetTimerTaskShowHide();//定时器启动

        tv_ud = findViewById(R.id.tv_ud);
        RemoteControlView rcv = (RemoteControlView) findViewById(R.id.rcv_remote);
        rcv.setListener(this);
    }

    /**
     * Unpacks a 0xRRGGBB colour. For example, 0x12AB34 gives r=18, g=171, b=52, which are sent
     * after a leading 0 in SetSonarRGB.
     */
    public void onColorChanged(int color) {
        int r = (color & 0xff0000) >> 16;
        int g = (color & 0xff00) >> 8;
        int b = color & 0xff;
        postRpc("SetSonarRGB", 1, new int[]{0, r, g, b}, null, null);
    }

    //--------------------------------------------------------------------

    /**
     * 遥控面板中部震动反馈
     */
    private void playVibrator() {
        // Gives 30 ms of haptic feedback and does nothing if the vibrator service was not
        // available.
        if (mVibrator != null) {
            mVibrator.vibrate(30);
        }
    }

    //--------------------------------------------------------------------

    /**
     * 处理遥控控制数据
     *
     * @param orientation 方向
     * @param speed       速度
     */
    @Override
    public synchronized void onDirection(int orientation, int speed) {
        if (touchViewId != R.id.hand_shake) {
            if (touchViewId > 0) {
                return;
            } else {
                touchViewId = R.id.hand_shake;
            }
        }
        cntHandShake = 0;
        sendOrientionCmd(orientation, speed);
    }

    //--------------------------------------------------------------------

    private void sendOrientionCmd(int orientation, int speed) {
        // Orientation 0–3 and -1 map to {1, speed, 2, speed} pairs for the two motors. Speed 5
        // uses ±100 and any other speed uses ±70. For example, orientation 3 at speed 2 sends
        // {1,-70,2,70}. Only full-speed forward adds Delay.Delay_100 after the call, and any other
        // orientation sends nothing.
        switch (orientation) {
            case 0:
                Log.e("niubility", "方向前进 ： = " + speed);
                if (speed == 5) {
                    postRpc("SetBrushMotor", 1, new int[]{1, 100, 2, 100}, null, null);
                    Delay.Delay_100();
                } else {
                    postRpc("SetBrushMotor", 1, new int[]{1, 70, 2, 70}, null, null);
                }
                break;
            case 1:
                Log.e("niubility", "方向右转");
                if (speed == 5)
                    postRpc("SetBrushMotor", 1, new int[]{1, 100, 2, -100}, null, null);
                else {
                    postRpc("SetBrushMotor", 1, new int[]{1, 70, 2, -70}, null, null);
                }
                break;
            case 2:
                Log.e("niubility", "方向向后");
                if (speed == 5)
                    postRpc("SetBrushMotor", 1, new int[]{1, -100, 2, -100}, null, null);
                else {
                    postRpc("SetBrushMotor", 1, new int[]{1, -70, 2, -70}, null, null);
                }
                break;
            case 3:
                Log.e("niubility", "方向左转");
                if (speed == 5)
                    postRpc("SetBrushMotor", 1, new int[]{1, -100, 2, 100}, null, null);
                else {
                    postRpc("SetBrushMotor", 1, new int[]{1, -70, 2, 70}, null, null);
                }
                break;
            case -1:
                postRpc("SetBrushMotor", 1, new int[]{1, 0, 2, 0}, null, null);
                break;
            default:
                break;
        }
    }

    //--------------------------------------------------------------------

    @Override
    protected void onResume() {
        // Rebuilds the stream URL on every resume, so both WebViews reconnect after a pause. A
        // background colour of 0 is transparent. Clearing stopFlag restarts the timer's work, and
        // LoadFunc {1} goes to the device.
        Log.e("VideoActivity", "onResume");
        url = "http://";
        url += _deviceIp;
        url += ":8080/?action=stream";
        mVideoView.loadUrl(url);
        mVideoView.setBackgroundColor(0);
        mFullScreenVideoView.loadUrl(url);
        mFullScreenVideoView.setBackgroundColor(0);
        super.onResume();
        stopFlag = false;
        postRpc("LoadFunc", 1, new int[]{1}, null, null);

    }

    //--------------------------------------------------------------------

    @Override
    protected void onPause() {
        // Closes the sockets and sets stopFlag so timer ticks do nothing. The Timer thread itself
        // keeps running until onDestroy.
        disconnectAllSocket();
        stopFlag = true;
        super.onPause();
    }

    //--------------------------------------------------------------------

    @Override
    protected void onStop() {
        super.onStop();
    }

    //--------------------------------------------------------------------

    @Override
    protected void onDestroy() {
        //取消定时器
        timerShow.cancel();
        // The timer is cancelled first so no new messages are posted. Each WebView loads an empty
        // page, then has its cache cleared and is destroyed. Queued handler messages are removed
        // so none reaches the released views.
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
    public boolean onTouch(View view, MotionEvent event) {
        // Down and up both reset timerCntButton, and startCntFlag is true only between them.
        // Returning false lets the view still handle the event.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            startCntFlag = true;
            timerCntButton = 0;
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            startCntFlag = false;
            timerCntButton = 0;
        }
        return false;
    }

    //--------------------------------------------------------------------

    /**
     * ----------- 设置触摸视频时显示标题Layout  -------------------
     */
    public void setVideoViewTouch() {
        // Any touch on the embedded video shows the title bar and restarts its 25 s countdown.
        // Returning true consumes the event.
        videoLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                titleLayout.setVisibility(View.VISIBLE);
                cntTitle = 0;
                return true;
            }
        });
    }
    //--------------------------------------------------------------------

    private void getBitmap() {
        // Runs on its own thread because Android rejects network reads on the main thread. Any
        // exception, such as an unreachable device, ends the thread without a message.
        new Thread() {
            public void run() {
                try {
                    String Urlstream = "http://";
                    Urlstream = Urlstream + _deviceIp;
                    Urlstream += ":8080/?action=snapshot";
                    URL imgUrl = new URL(Urlstream);
                    InputStream inputstream = imgUrl.openStream();

                    Log.d("niubility", "inputstream  : = " + (inputstream == null));

                    if (inputstream != null) {

                        // If the stream cannot be decoded, the method returns without writing a
                        // file.
                        bmp = BitmapFactory.decodeStream(inputstream);
                        inputstream.close();
                        if (bmp == null) return;

                        // Only the time of day is used. For example, photo number 7 taken at
                        // 14:05:09 is written as "IMG _07  14-05-09.jpg".
                        SimpleDateFormat tempDate = new SimpleDateFormat("HH-mm-ss");
                        String datetime = tempDate.format(new Date(System.currentTimeMillis()));
                        // 根据已有文件名中的序号确定新照片序号
                        int j = DisplayUtils.nextPhotoNumber(new File(MainActivity.photofile_path));

                        // Numbers below 10 get a leading zero. The double space before the time
                        // must stay, or nextPhotoNumber cannot find the number.
                        if (j < 10)
                            photofile = new FileOutputStream(MainActivity.photofile_path + "/IMG _" + "0" + j + "  " + datetime + ".jpg");
                        else
                            photofile = new FileOutputStream(MainActivity.photofile_path + "/IMG _" + j + "  " + datetime + ".jpg");

                        if (photofile != null) {
                            // JPEG at quality 100. Flush and close each have their own try, so a
                            // failed flush still reaches close.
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
                            // Toasts must be shown on the UI thread. This one appends the photo
                            // folder path to the message.
                            runOnUiThread(() -> Toast.makeText(getBaseContext(), getString(R.string.video_take_photo_text) + MainActivity.photofile_path, Toast.LENGTH_LONG).show());
                        }
                    }
                } catch (Exception e) {
                }

            }
        }.start();
    }

    //--------------------------------------------------------------------

    //断开所有Socket连接
    private void disconnectAllSocket() {

        // Each socket is nulled after Close, so a second call skips it.
        if (null != playTypeSocket) {
            playTypeSocket.Close();
            playTypeSocket = null;
        }
        if (null != dataSocket) {
            dataSocket.Close();
            dataSocket = null;
        }
    }

    private void postRpc(String RpcName, int RpcMode, int[] ParamsInt,
                         String[] ParamsStr, float[] ParamsFloat) {
        urll = "http://";
        urll += _deviceIp;
        urll += ":9030/";
        ZyNetHttps.getInstances()
                .newBuilder(urll, RpcName)
                .tag(this)
                .type(RpcMode)
                .params_array(ParamsInt, ParamsStr, ParamsFloat)
                .RPC();
        if (RpcName.equals("SetPWMServo"))
            Delay.Delay_100();
    }

    //--------------------------------------------------------------------

    /*----------   处理定时器及任务消息   ----------*/
    class MsgCallBack implements Handler.Callback {
        /**
         * Runs on the main thread and returns true for every code, including ones it does not
         * handle.
         */
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_HIDE_VIDEO_TITLE:
                    titleLayout.setVisibility(View.GONE);
                    break;
                case MSG_UPDATE_CAMERA:
                    cameraMove();
                    break;
                case MSG_SEND_TASK: {
                    // Flips on every 50 ms tick.
                    m_TaskFlag = !m_TaskFlag;
                }
                break;

                case MSG_HALF_SECOND: {
                    // Posted every 300 ms. The counter trace runs 1…7, and at 7 an empty-parameter
                    // Heartbeat RPC is sent and the counter returns to 0.
                    Heartbeat++;
                    if (Heartbeat > 6) {
                        String fun = "Heartbeat";
                        int[] a = {};
                        postRpc(fun, 1, a, null, null);
                        Heartbeat = 0;
                    }
                }
                break;
                case MSG_PLAYTYPE_SUCCESS: {
                    selectModeBck = selectMode;
                    if (toast == 0) {
                        Toast_xiaomi.setToast(getBaseContext(), R.string.play_success);
                    } else if (toast == 1) {
                        Toast_xiaomi.setToast(getBaseContext(), R.string.email_set_ok);
                    }
                    break;
                }
                case MSG_PLAYTYPE_FAIL: {
                    selectMode = selectModeBck;
                    Toast_xiaomi.setToast(getBaseContext(), R.string.play_fail);
                    break;
                }
            }
            return true;
        }
    }

    @Override
    public void onClick(View v) {
        // The left button and back press do the same thing: clear MainActivity.needScan, send
        // UnloadFunc and finish.
        switch (v.getId()) {
            case R.id.left_button:
                MainActivity.needScan = false;
                String fun = "UnloadFunc";
                int[] a = {};
                postRpc(fun, 1, a, null, null);
                finish();
                break;
            case R.id.fullscreen_back_button:
                // The two cases below swap between the embedded layout with its title bar and the
                // full-screen layout.
                videoLayout.setVisibility(View.VISIBLE);
                titleLayout.setVisibility(View.VISIBLE);
                fullScreenLayout.setVisibility(View.GONE);
                break;
            case R.id.fullscreen:
                videoLayout.setVisibility(View.GONE);
                titleLayout.setVisibility(View.GONE);
                fullScreenLayout.setVisibility(View.VISIBLE);
                break;

            case R.id.hide_view:
                titleLayout.setVisibility(View.GONE);
                break;
            case R.id.video_take_photo:

                // Returns at once. The photo is fetched and saved on a background thread.
                getBitmap();
                // The confirmation is shown by the background thread once the photo is written.
                break;
            case R.id.bt_1:
                // Shows the instructions in a full-screen dialog whose own button dismisses it.
                LayoutInflater inflaterDlgS = LayoutInflater.from(TankPi_Control_Activity.this);
                View textEntryView = inflaterDlgS.inflate(R.layout.dialog_tankpi_instructions, null);
                AlertDialog alertDialog = new AlertDialog.Builder(TankPi_Control_Activity.this, R.style.Dialog_Fullscreen)
                        .setView(textEntryView).create();
                ImageView imageView1 = textEntryView.findViewById(R.id.im1);
                // API 24 and later expose a locale list and older releases a single locale. Any
                // language tag containing "zh" gets the Chinese image, and every other tag gets
                // the English one.
                Locale locale;
                //获取手机语言模式
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    locale = this.getResources().getConfiguration().getLocales().get(0);
                } else {
                    locale = this.getResources().getConfiguration().locale;
                }
                String languageTag = locale.toLanguageTag();
                if (languageTag.contains("zh")) {
                    imageView1.setImageResource(R.drawable.tankpi_instructions_dialog);
                } else {
                    imageView1.setImageResource(R.drawable.tankpi_instructions_dialog_en);
                }
                Button btn = textEntryView.findViewById(R.id.bt1);
                btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        alertDialog.dismiss();
                    }
                });
                alertDialog.show();
                break;
            default:
                break;
        }

    }

    //--------------------------------------------------------------------

    /**
     * ----------  设置定时器，每隔50ms   ---------------------
     */
    private void SetTimerTaskShowHide() {
        // Fixed-rate ticks every 50 ms on the Timer's own thread. The task only counts ticks and
        // posts messages, and leaves all view changes to the handler.
        timerShow.schedule(new TimerTask() {
            @Override
            public void run() {
                if (stopFlag) return;
                // The title is hidden once more than 500 consecutive visible ticks have passed.
                // Any tick where it is not visible zeroes the count.
                if (titleLayout.getVisibility() == View.VISIBLE) {
                    cntTitle++;
                    if (cntTitle > 500) {//500 * 50ms = 25s
                        Message message = new Message();
                        message.what = MSG_HIDE_VIDEO_TITLE;
                        mHandler.sendMessage(message);
                        cntTitle = 0;
                    }
                } else {
                    cntTitle = 0;
                }

                //50ms发送一次任务消息。
                Message message = new Message();
                message.what = MSG_SEND_TASK;
                mHandler.sendMessage(message);
                timerCnt++;

                if (timerCnt >= 6) {//6 * 50ms = 300ms
                    Message message2 = new Message();
                    message2.what = MSG_HALF_SECOND;
                    mHandler.sendMessage(message2);
                    timerCnt = 0;
                }
            }
        }, 0, 50);
    }

    //--------------------------------------------------------------------

    @Override
    public void onBackPressed() {
        // Same as the left button: clears MainActivity.needScan, sends UnloadFunc and finishes.
        MainActivity.needScan = false;
        String fun = "UnloadFunc";
        int[] a = {};
        postRpc(fun, 1, a, null, null);
        this.finish();
    }

    @Override
    public void onMenuClicked(int type, boolean isSelected) {
        // Each selection posts exactly one MSG_UPDATE_CAMERA, so one press moves a servo by one
        // step. Deselecting only resets the image to the neutral drawable.
        if (isSelected) {
            Log.w("niubility", "type: =" + type + "     isSelected  : = " + isSelected);
            cameraMoveIndex = type;
            Message msg = new Message();
            msg.what = MSG_UPDATE_CAMERA;
            mHandler.sendMessage(msg);
            switch (type) {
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
     * Horizontal angle servo19Angle is sent on channel 2, and vertical angle servo20Angle on
     * channel 1. For example, at 2450 a type 1 press gives 2500, which is sent. The next press
     * finds the value at the maximum, clamps 2550 back to 2500, vibrates and sends nothing. Type 5
     * centres both angles in one call with 500 as the third value instead of 100.
     */
    private void cameraMove() {
        switch (cameraMoveIndex){
            case 1:
                if (servo19Angle == maxAngle_horizontal) msgNeedSend = false;
                servo19Angle += servoStep;
                if (servo19Angle > maxAngle_horizontal) servo19Angle = maxAngle_horizontal;
                if (!msgNeedSend) {
                    msgNeedSend = true;
                    playVibrator();
                } else {
                    postRpc("SetPWMServo", 1, new int[]{2, servo19Angle, 100}, null, null);
                }
                break;
            case 2:
                // The vertical upper bound of 2050 is reached from 1500 in exactly 11 steps of 50.
                if (servo20Angle == maxAngle_vertical) msgNeedSend = false;
                servo20Angle += servoStep;
                if (servo20Angle > maxAngle_vertical) servo20Angle = maxAngle_vertical;
                if (!msgNeedSend) {
                    msgNeedSend = true;
                    playVibrator();
                } else {
                    postRpc("SetPWMServo", 1, new int[]{1, servo20Angle, 100}, null, null);
                }
                break;
            case 3:
                if (servo19Angle == minAngle_horizontal) msgNeedSend = false;
                servo19Angle -= servoStep;
                if (servo19Angle < minAngle_horizontal) servo19Angle = minAngle_horizontal;
                if (!msgNeedSend) {
                    msgNeedSend = true;
                    playVibrator();
                } else {
                    postRpc("SetPWMServo", 1, new int[]{2, servo19Angle, 100}, null, null);
                }
                break;
            case 4:
                if (servo20Angle == minAngle_vertical) msgNeedSend = false;
                servo20Angle -= servoStep;
                if (servo20Angle < minAngle_vertical) servo20Angle = minAngle_vertical;
                if (!msgNeedSend) {
                    msgNeedSend = true;
                    playVibrator();
                } else {
                    postRpc("SetPWMServo", 1, new int[]{1, servo20Angle, 100}, null, null);
                }
                break;
            case 5:
                servo19Angle = 1500;
                servo20Angle = 1500;
                postRpc("SetPWMServo", 1, new int[]{1, servo20Angle, 500,2, servo19Angle, 500}, null, null);
                break;

        }
    }

    //--------------------------------------------------------------------

    private float absDiff(float f1, float f2) {

        // Returns the non-negative difference, for example absDiff(2, 5) = 3.
        return (f1 > f2) ? f1 - f2 : f2 - f1;

    }

}
