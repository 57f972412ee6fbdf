/*
 * Drives a robot from its camera view over HTTP. The device address and name arrive as the Intent
 * extras "deviceip" and "deviceid" and are read in onCreate. The live stream on port 8080 is
 * loaded into a half-screen and a full-screen WebView, and every command goes through postRpc to
 * port 9030: joystick direction, the two slide buttons, camera servo flings, and the light colour.
 * A 50 ms Timer posts Messages to the main-thread Handler, which hides the title bar, sends a
 * heartbeat and thins out colour updates. onDestroy stops the timer work first, then releases the
 * WebViews.
 */
package com.Mellador.Pi.Activity.TurboPi;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.Mellador.Pi.GuidanceAtivity;
import com.Mellador.Pi.MainActivity;
import com.Mellador.Pi.R;
import com.Mellador.Pi.component.HandShakeX;
import com.Mellador.Pi.component.VerticalColorPicker;
import com.Mellador.Pi.utils.DensityUtil;
import com.Mellador.Pi.utils.DisplayUtils;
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
import java.util.Timer;
import java.util.TimerTask;

public class TurboPiControlActivity extends Activity implements View.OnClickListener, HandShakeX.DirectionListener {
    /**
     * Message.what codes for the main-thread Handler; the timer thread posts some of them so that
     * view changes and RPCs happen on the main thread.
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
    public static final int MSG_CONTROL_CAR = 12;   //摇杆点跑车

    //title
    private RelativeLayout titleLayout;

    //视频布局
    private LinearLayout videoLayout;
    private RelativeLayout fullScreenLayout;

    private WebView mVideoView;
    private WebView mFullScreenVideoView;
    private TextView testText;
    private FileOutputStream photofile;
    private Button leftSlideBtn,rightSlideBtn;
    private SwitchButton switchButton;
    private VerticalColorPicker rectangleColorPicker;
    /** The colour last lit, which switching the light on again restores. */
    private int lightColor;

    private String _deviceIp = "";
    private String _deviceId = "";//设备名
    private Vibrator mVibrator;

    private int timerCnt = 0;
    private int Heartbeat = 0;

    private boolean m_TaskFlag;
    private int selectMode = 0;//当前模式
    private int selectModeBck = 0;//之前一个模式
    private int cntTitle = 0;


    /**
     * Ticks every 50 ms from SetTimerTaskShowHide on its own thread, until onDestroy cancels it.
     */
    Timer timerShow = new Timer();

    private boolean stopFlag = false;
    private int timerURL = 0;
    private int angleVertical = 0;
    private int  angleHorizontal = 0;


    /**
     * Bounds for the camera servo angles set by flings; the vertical axis only goes down to
     * SERVO_MIN + 50, that is -40.
     */
    private final static int SERVO_MIN = -90;
    private final static int SERVO_MAX = 90;
    /**
     * -20 acts as "nothing sent yet", so after a stop the next direction is far enough away to
     * pass the change threshold; for example, direction 0 gives a difference of 20, which is above
     * 10.
     */
    private int prevDirection = -20;
    private int servoStep = 5; //舵机每次移动角度
    private boolean preStop = false;

    private int touchViewId = -1;   //-1:没有触摸，否则为触发控制的视图id
    private int curGetOriention = -1;
    /**
     * Cleared by a fling that starts at a servo limit, so that the fling vibrates instead of
     * sending; it is set back to true right after.
     */
    private boolean msgNeedSend = true;     //是否需要发送舵机命令的标志

    private static final int FLING_MIN_DISTANCE = 20;
    private static final int FLING_MIN_VELOCITY = 200;
    private GestureDetector mGestureDetector = null;

    /**
     * Flipped every 100 ms by the timer, so picker drags only reach the robot in alternate
     * windows; onColorChange checks it before sending.
     */
    private boolean sendFlag = true;
    private int sendCnt = 0;

    private Bitmap bmp;
    private boolean firstLoad=true;//首次连接

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_turbopi_control);

        // Created here on the main thread, so messages from the timer thread are handled where
        // views may be touched.
        mHandler = new Handler(new MsgCallBack());

        titleLayout = (RelativeLayout) findViewById(R.id.titleView);//标题

        // 摄像头实时画面
        mVideoView = (WebView) findViewById(R.id.video);
        // Zoom percentage that fits a 480-pixel-high stream to the screen height. scale2 fits 640
        // pixels into two thirds of the width minus 50dp, and the smaller of the two wins. For
        // example, at 1080 pixels high the first is 225; at 2340 wide with 50dp equal to 150px the
        // second is (1560-150)*100/640 ≈ 220, so 220 is used.
        double scale = GuidanceAtivity.screenHigh*100.0/480;
        double scale2=(GuidanceAtivity.screenWidth*2.0/3-DensityUtil.dip2px(this.getBaseContext(),50))*100.0/640;
        scale=Math.min(scale,scale2);
        mVideoView.setInitialScale((int) scale);

        //全屏布局
        fullScreenLayout = (RelativeLayout) findViewById(R.id.fullscreen_layout);
        //全屏时的画面
        mFullScreenVideoView = (WebView) findViewById(R.id.fullscreen_video);
        // Full screen takes the larger of the height and width fits, so the 640x480 frame covers
        // the whole screen instead of leaving bars.
        scale = Math.max(MainActivity.screenHigh*100.0/480,MainActivity.screenWidth *100.0/640);
        mFullScreenVideoView.setInitialScale((int) scale);

        WebSettings webSettings = mFullScreenVideoView.getSettings();
        // 设置WebView保持图片的比例
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);

        mFullScreenVideoView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Consuming only ACTION_MOVE keeps drags from panning the zoomed stream, while
                // other events still reach the WebView.
                return event.getAction() == MotionEvent.ACTION_MOVE;
            }
        });
        ((HandShakeX) findViewById(R.id.hand_shake)).setDirectionListener(this);
        videoLayout = (LinearLayout) findViewById(R.id.video_layout);

        mVibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);

      leftSlideBtn = (Button) findViewById(R.id.left_slide);  //功能按钮
      // Pressing sends one fixed value set; releasing or cancelling sends all zeros in the same
      // slots. A device name that contains "1.0" selects a different set of signs.
      leftSlideBtn.setOnTouchListener(new View.OnTouchListener() {
          @Override
          public boolean onTouch(View v, MotionEvent ev) {
              int event = ev.getAction();
              switch (event) {
                  case MotionEvent.ACTION_DOWN:
                      if(_deviceId.contains("1.0")){
                          int value0[] = {1, 100, 2, 100, 3, 100, 4, 100};
                          postRpc("SetBrushMotor", 1, value0, null, null);
                      }else {
                          int value1[] = {1, -100, 2, 100, 3, -100, 4, 100};
                          postRpc("SetBrushMotor", 1, value1, null, null);
                      }
                      break;
                  case MotionEvent.ACTION_CANCEL:
                  case MotionEvent.ACTION_UP:
                      int value[] = {1, 0, 2, 0, 3, 0, 4, 0};
                      postRpc("SetBrushMotor", 1, value, null, null);
                      break;
              }
              // Returning false lets the Button's own touch handling take the gesture, and that
              // keeps the following UP and CANCEL events coming to this listener.
              return false;
          }
      });

      rightSlideBtn = (Button) findViewById(R.id.right_slide);
      rightSlideBtn.setOnTouchListener(new View.OnTouchListener() {
          @Override
          public boolean onTouch(View v, MotionEvent event) {
              int action = event.getAction();
              switch (action) {
                  case MotionEvent.ACTION_DOWN:
                      if (_deviceId.contains("1.0")){
                          int value0[] = {1, -100, 2, -100, 3, -100, 4, -100};
                          postRpc("SetBrushMotor", 1, value0, null, null);
                      }else {
                          int value1[] = {1, 100, 2, -100, 3, 100, 4, -100};
                          postRpc("SetBrushMotor", 1, value1, null, null);
                      }
                      break;
                  case MotionEvent.ACTION_CANCEL:
                  case MotionEvent.ACTION_UP:
                      int value[] = {1, 0, 2, 0, 3, 0, 4, 0};
                      postRpc("SetBrushMotor", 1, value, null, null);
                      break;
              }
              return false;
          }
      });



        // Turning the switch off sends all-zero RGB. Turning it on resends the colour last lit.
        switchButton = (SwitchButton) findViewById(R.id.switch_button);
        switchButton.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SwitchButton view, boolean isChecked) {
                if (isChecked){
                    // Not thinned out like a picker drag: the switch must light the lamp.
                    sendFlag = true;
                    onColorChange(lightColor);

                }else {
                    // Off sends zeros for all four slots; lightColor is left as it is, so
                    // switching on again restores the colour.
                    int RGBData[] = {0, 0 , 0, 0};
                    postRpc("SetSonarRGB", 1, RGBData, null, null);
                }
            }
        });

        // Picker drags go through onColorChange and are subject to the sendFlag thinning.
        rectangleColorPicker = (VerticalColorPicker) findViewById(R.id.rect_color_picker);
        rectangleColorPicker.setColorListener(new VerticalColorPicker.ColorListener() {
            @Override
            public void onColorSelected(int color) {
                onColorChange(color);
            }

        });

        testText = (TextView) findViewById(R.id.testText);

        //获得传进来的IP地址
        Intent intent = getIntent();
        // These must be present: every URL here and in postRpc is built from _deviceIp, and the
        // slide buttons call contains() on _deviceId.
        _deviceIp = intent.getStringExtra("deviceip");
        _deviceId = intent.getStringExtra("deviceid");
        // The stream URL is built once; both WebViews load the same stream, so the full-screen
        // view is already playing when it is shown.
        String URL = "http://" + _deviceIp;
        URL += ":8080/" + "?action=stream?dummy=param.mjpg";
        mVideoView.loadUrl(URL);//加载视频流
        mVideoView.getBackground();
        mFullScreenVideoView.loadUrl(URL);//加载视频流
        mFullScreenVideoView.setBackgroundColor(0);//背景色

        // Gestures on the half-screen video move the camera servos; setVideoViewTouch routes
        // touches into this detector.
        mGestureDetector = new GestureDetector(this, mOnGestureListener);
        mGestureDetector.setOnDoubleTapListener(mDoubleTapListener);

        //加载功能函数
        int[] value1 = {1};
        // Sent before the servo reset and the first colour, so those RPCs follow it in call order.
        postRpc("LoadFunc", 1, value1, null, null);


        resetAllServo();

        // Starts the light red; sendFlag is still true at this point, so this first colour is
        // sent.
        onColorChange(0xffff0000);

        stopFlag = false;
        // Touch routing needs the detector created above, and the timer is started last, once
        // every view it reads exists.
        setVideoViewTouch();
        SetTimerTaskShowHide();
    }

    /**
     * Remembers the colour for the switch, splits it into 8-bit channels and sends them after a
     * leading 0. For example, 0xffff0000 gives R=255, G=0, B=0.
     */
    private void onColorChange(int color){
        lightColor = color;
        int R = (color & 0xff0000) >> 16;//>>运算符
        int G = (color & 0x00ff00) >> 8;
        int B = (color & 0x0000ff);
        // Red with a small blue part is snapped to pure red: 0xffff0050 gives B=80, which becomes
        // 0.
        if (R == 255 && G == 0 && B < 100) B = 0;
        Log.d("colorpicker", "red:" + R +"    green:"+G+ "     blue:" + B);
        int RGBData[] = {0, R, G, B};
        // When sendFlag is false the colour is still remembered but not sent.
        if (sendFlag)
            postRpc("SetSonarRGB", 1, RGBData, null, null);
        // Keeps the switch showing "on" after any colour change, including the startup red.
        switchButton.setChecked(true);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    /**
     * The first view to claim touchViewId keeps control. Once it is the joystick, later calls
     * pass; while any other positive id holds it, joystick directions are dropped.
     */
    @Override
    public synchronized void onDirection(int direction) {
        if (touchViewId != R.id.hand_shake) {
            if (touchViewId > 0) return;
            touchViewId = R.id.hand_shake;
        }
        sendOrientionCmd(direction);
    }

    /**
     * Turns joystick output into SetMovementAngle RPCs, sending only real changes so that a held
     * stick does not flood the robot.
     */
    private void sendOrientionCmd(int _direction) {//发送方向命令

            // -2 and -1 both mean stop. preStop makes only the first stop in a row send -1, and it
            // resets prevDirection so that the next move is always sent.
            if (_direction == -2 || _direction == -1) {
                if (!preStop) {
                    Log.e("hiwonder4","停止");
                    postRpc("SetMovementAngle", 1, new int[]{-1}, null, null);
                    prevDirection = -20;
                    preStop = true;
                }
            } else {
                preStop = false;
                Log.e("hiwonder2",String.valueOf( _direction));
                // Changes of 10 or less are ignored: with prevDirection 90, a direction of 95 is
                // dropped and 101 is sent.
                if (Math.abs(prevDirection - _direction) > 10) {
                    postRpc("SetMovementAngle", 1, new int[]{_direction}, null, null);//发送命令到机器人
                    prevDirection = _direction;
                    Log.i("hiwonder4", "direction:" + _direction);
                }
            }

    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    /**
     * Sends the same stop value as sendOrientionCmd, so the robot halts whenever the screen loses
     * the foreground.
     */
    @Override
    protected void onPause() {
        postRpc("SetMovementAngle", 1, new int[]{-1}, null, null);//发送命令到机器人
        super.onPause();

    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * The order matters: stopFlag first, so a timer tick already running returns before it touches
     * views; then the WebViews are released; then the timer is cancelled and queued messages are
     * removed, so none reach the released views.
     */
    @Override
    protected void onDestroy() {
        stopFlag = true;
        postRpc("UnloadFunc", 5, null, null, null);
        //资源回收
        mVideoView.loadDataWithBaseURL(null,"","text/html","utf-8",null);
        mVideoView.clearCache(true);
        mVideoView.destroy();
        mVideoView=null;
        mFullScreenVideoView.loadDataWithBaseURL(null,"","text/html","utf-8",null);
        mFullScreenVideoView.clearCache(true);
        mFullScreenVideoView.destroy();
        mFullScreenVideoView=null;


        timerShow.cancel();
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * Zeroing both angle fields makes the next fling step from 0. One SetPWMServo RPC with fixed
     * values then moves the servos to match.
     */
    private void resetAllServo() {//舵机复位
        angleVertical = 0;
        angleHorizontal = 0;
        int[] value1 = {1000, 2, 1, 0,  2, 0};
        postRpc("SetPWMServo", 1, value1, null, null);
    }



    /**
     * Builds the RPC address from _deviceIp on every call, so it follows whatever address onCreate
     * read. fun is the remote method name, and id is passed on as the call type.
     */
    private void postRpc(String fun, int id, int[] paramnumber, String[] paramstring, float [] paramfloat){
        String URL = "http://" + _deviceIp;
        URL += ":9030/";
        ZyNetHttps.getInstances().newBuilder(URL, fun).tag(this).type(id).params_array(paramnumber, paramstring,paramfloat).RPC();
    }


    /**
     * Taps anywhere on the video show the title bar and restart its hide countdown; flings step
     * the camera servos.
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
            // The axis with the larger travel decides whether the fling tilts or pans. Each axis
            // needs more than 20 pixels of travel and more than 200 px/s of velocity along it.
            if (absDiff(e1.getY(), e2.getY()) > absDiff(e2.getX(), e1.getX())) {
                if (absDiff(e2.getY(), e1.getY()) > FLING_MIN_DISTANCE
                        && Math.abs(velocityY) > FLING_MIN_VELOCITY) {
                    //上下滑动
                    if (e2.getY() > e1.getY()) {
                        // Down flings lower the tilt by servoStep to a floor of -40, and up flings
                        // raise it to 90. A fling that starts already at the limit only vibrates:
                        // from -40, the angle goes to -45, is clamped back to -40, and no RPC is
                        // sent.
                        if (angleVertical == SERVO_MIN + 50)
                            msgNeedSend = false;    //表示超出舵机转动范围，不发送msg，只震动
                        angleVertical = angleVertical - servoStep;
                        if (angleVertical < SERVO_MIN + 50) angleVertical = SERVO_MIN + 50;
                    } else {
                        if (angleVertical == SERVO_MAX)
                            msgNeedSend = false;
                        angleVertical = angleVertical + servoStep;
                        if (angleVertical > SERVO_MAX) angleVertical = SERVO_MAX;
                    }
                    // The flag is restored here, so only the fling that hit the limit is
                    // suppressed.
                    if (!msgNeedSend) {
                        msgNeedSend = true;
                        playVibrator();
                    } else {
                        //摄像头上下
                        int[] value1 = {20, 1, 1, angleVertical};
                        postRpc("SetPWMServo", 1, value1, null, null);
                        Log.d("hiwonder3","走了头部" + angleVertical);
                    }

                }
            }   else {
                //左右滑动
                if (absDiff(e1.getX(), e2.getX()) > FLING_MIN_DISTANCE
                        && Math.abs(velocityX) > FLING_MIN_VELOCITY) {
                    // Right flings raise the pan angle and left flings lower it, across the full
                    // range of -90 to 90, with the same vibrate-at-limit rule as tilt.
                    if (e2.getX() > e1.getX()) {
                        if (angleHorizontal == SERVO_MAX)
                            msgNeedSend = false;
                        angleHorizontal = angleHorizontal + servoStep;
                        if (angleHorizontal > SERVO_MAX) angleHorizontal = SERVO_MAX;
                    } else {
                        if (angleHorizontal == SERVO_MIN)
                            msgNeedSend = false;
                        angleHorizontal = angleHorizontal - servoStep;
                        if (angleHorizontal < SERVO_MIN) angleHorizontal = SERVO_MIN;
                    }
                    if (!msgNeedSend) {
                        msgNeedSend = true;
                        playVibrator();
                    } else {
                        //摄像头左右
                        int[] value1 = {20, 1, 2, angleHorizontal};
                        postRpc("SetPWMServo", 1, value1, null, null);
                    }
                }
            }
            return false;
        }
    };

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

        // onDoubleTapEvent fires for each event of the second tap (down, moves, up), so one double
        // tap can send the reset more than once.
        @Override
        public boolean onDoubleTapEvent(MotionEvent e) {
            Log.i("LOG_TAG", "onDoubleTapEvent: " + e.toString());
            resetAllServo();
            return false;
        }
    };

    /**
     * Distance between two coordinates, whichever one is larger.
     */
    private float absDiff(float e1, float e2) {
        if (e1 > e2) {
            return e1 - e2;
        } else {
            return e2 - e1;
        }
    }

    public void setVideoViewTouch() {   //半屏模式下触摸视频区顶部时显示标题栏
        // Only a touch in the top sixth of the screen height brings the title back. Returning true
        // consumes every touch on the layout.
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

        //设置手势监听
        mVideoView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Every event feeds the gesture detector, and consuming it stops the WebView from
                // scrolling the zoomed stream.
                mGestureDetector.onTouchEvent(event);
                return true;
            }
        });
    }




    /**
     * Runs on a new thread because it reads from the network. Photos are named "IMG _NN
     * HH-mm-ss.jpg", and the next number is one above the highest found, so "IMG _07
     * 12-30-45.jpg" leads to 08. Files of other names are skipped, and an empty or missing
     * folder starts at 01.
     */
    private void getBitmap() {
        // Writes to the shared bmp and photofile fields from the worker thread; the toast is
        // posted back with runOnUiThread.
        new Thread() {
            public void run() {
                InputStream is = null;
                try {
                    String URL = "http://" + _deviceIp;
                    URL += ":8080/" + "?action=snapshot";
                    URL url = new URL(URL);
                    is = url.openStream();
                    if (is != null){
                        bmp = BitmapFactory.decodeStream(is);
                        is.close();
                        // An unreadable snapshot ends the thread without a file or a message.
                        if (bmp == null) return;

                        SimpleDateFormat formatter = new SimpleDateFormat("HH-mm-ss");
                        Date curDate = new Date(System.currentTimeMillis());//获取当前时间
                        String str = formatter.format(curDate);
                        // 依現有檔名的最高編號加一決定新檔名的編號
                        int max_v = DisplayUtils.nextPhotoNumber(new File(MainActivity.photofile_path));
                        // Pads one-digit numbers to two digits, so 7 gives "IMG _07" and 12 gives
                        // "IMG _12".
                        if (max_v < 10){
                            photofile = new FileOutputStream( MainActivity.photofile_path + "/IMG _0" +max_v+"  " + str + ".jpg");
                        } else {
                            photofile = new FileOutputStream( MainActivity.photofile_path + "/IMG _" +max_v+"  " + str + ".jpg");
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
                            // The toast appears only after a successful write. Any exception is
                            // caught silently, so a failed snapshot shows nothing.
                            runOnUiThread(() -> Toast.makeText(getBaseContext(),getString(R.string.video_take_photo_text)+MainActivity.photofile_path,Toast.LENGTH_LONG).show());
                        }
                    }
                } catch (Exception e){

                }
            }
        }.start();
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.left_button:

                // Unloads the robot function before leaving; onDestroy sends UnloadFunc as well.
                postRpc("UnloadFunc", 5, null, null, null);
                finish();
                break;
            case R.id.hide_view:
                titleLayout.setVisibility(View.GONE);
                break;
            case R.id.video_take_photo:
                // Returns at once, because the download and the file write happen on the new
                // thread.
                getBitmap();
                // The confirmation is shown by the background thread once the photo is written.
                break;
            // Switches between the two stream views by visibility only; both keep streaming.
            case R.id.fullscreen:
                titleLayout.setVisibility(View.GONE);
                videoLayout.setVisibility(View.GONE);
                fullScreenLayout.setVisibility(View.VISIBLE);
                break;
            case R.id.fullscreen_back_button:
                videoLayout.setVisibility(View.VISIBLE);
                titleLayout.setVisibility(View.VISIBLE);
                fullScreenLayout.setVisibility(View.GONE);
                break;
            case R.id.contact_button:
                ContactDialog.createDialog(getFragmentManager());
                break;

        }
    }

    /**
     * Short 30 ms buzz used as the "servo at its limit" signal; it is skipped if no vibrator
     * service was returned.
     */
    private void playVibrator() {
        if (mVibrator != null) {
            mVibrator.vibrate(30);
        }
    }

    /**
     * All counters assume a 50 ms period: 2 ticks is 100 ms, 10 ticks is 500 ms, and 501 ticks is
     * about 25 s.
     */
    private void SetTimerTaskShowHide() {
        timerShow.schedule(new TimerTask() {
            @Override
            public void run() {
                // Set first in onDestroy, so a tick after teardown does nothing.
                if (stopFlag) return;
                sendCnt++;
                // sendFlag flips every second tick, which makes it true for 100 ms and false for
                // the next 100 ms.
                if (sendCnt >= 2) {
                    sendCnt = 0;
                    sendFlag = !sendFlag;
                }
                // The title hides after it has been visible for more than 500 ticks, about 25 s.
                // Any tap that sets cntTitle to 0 restarts the count.
                if (titleLayout.getVisibility() == View.VISIBLE) {  //标题显示时计时
                    cntTitle++;
                    if (cntTitle > 500) {
                        Message msg = new Message();
                        msg.what = MSG_HIDE_VIDEO_TITLE;
                        mHandler.sendMessage(msg);
                        cntTitle = 0;
                    }
                } else {
                    cntTitle = 0;
                }

                // Posted on every tick, so MsgCallBack toggles m_TaskFlag every 50 ms.
                Message msg1 = new Message();
                msg1.what = MSG_SEND_TASK;
                mHandler.sendMessage(msg1);

                timerCnt++;
                // Every tenth tick is 500 ms, which drives the heartbeat count in MsgCallBack.
                if (timerCnt >= 10) {
                    Message msg = new Message();
                    msg.what = MSG_HALF_SECOND;
                    mHandler.sendMessage(msg);
                    timerCnt = 0;
                }
            }
        }, 0, 50);
    }

    /**
     * Assigned in onCreate before the timer starts, so the timer thread never sees it null.
     */
    private Handler mHandler;

    /**
     * Runs on the main thread, so it can change views and post RPCs posted from the timer.
     */
    class MsgCallBack implements Handler.Callback {

        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_HIDE_VIDEO_TITLE:
                    titleLayout.setVisibility(View.GONE);
                    break;
                case MSG_HALF_SECOND:
                    Heartbeat++;
                    // A heartbeat goes out on every sixth half-second message, that is, every 3 s.
                    if(Heartbeat>5)
                    {
                        postRpc("Heartbeat", MSG_HALF_SECOND, null, null, null);
                        Heartbeat=0;
                    }
                    break;
                case MSG_SEND_TASK:
                    m_TaskFlag = !m_TaskFlag;
                    break;
                case MSG_PLAYTYPE_SUCCESS:
                    // A successful mode change becomes the fallback; a failed one rolls selectMode
                    // back to the last one that succeeded.
                    selectModeBck=selectMode;
                    break;
                case MSG_PLAYTYPE_FAIL:
                    selectMode=selectModeBck;
                    break;
                case MSG_CONTROL_CAR:
                    // Sends the stored direction through the same change filter as the joystick.
                    sendOrientionCmd(curGetOriention);
                    break;
            }

            return true;
        }
    }
}
