/*
 * Drives a mecanum-wheeled robot and aims its two-servo camera over a WebSocket, while showing the
 * robot's camera stream in two WebViews (embedded and full screen). Joystick, tilt, turn-button
 * and speed-slider input is turned into calls to sendCarCmd, which publishes a JSON velocity
 * message and records the last x, y and angular values so later inputs can resend the parts they
 * don't change. Camera buttons, flings and double-tap go through sendArmJoint, which publishes a
 * servo pulse. A 50 ms Timer counts ticks for title auto-hide and camera long-press and posts
 * messages to mHandler, whose callback does the UI work on the main thread. onResume opens the
 * socket and stream, and onPause stops the car and then closes the socket.
 */
package com.Mellador.Pi.Activity.ROSMentor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.Mellador.Pi.MainActivity;
import com.Mellador.Pi.R;
import com.Mellador.Pi.component.HandShakeX;
import com.Mellador.Pi.connect.JWebSocketClient;
import com.Mellador.Pi.utils.CalcTool;
import com.Mellador.Pi.utils.DisplayUtils;
import com.Mellador.Pi.utils.WebSocketUtils;
import com.Mellador.Pi.widget.ContactDialog;
import com.suke.widget.SwitchButton;

import java.io.FileOutputStream;
import java.math.BigDecimal;
import java.net.URI;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as the joystick's DirectionListener, handles clicks by view id in onClick, and receives
 * orientation sensor events for tilt driving.
 */
public class ROSMentorMecanumROSControlActivity extends Activity implements HandShakeX.DirectionListener
  , View.OnClickListener ,SensorEventListener {
  /**
   * Filled from the default display's metrics in onCreate; the video scaling below reads
   * MainActivity's screen fields, not these.
   */
  public static int screenHight = 0;
  public static int screenWidth = 0;
  /**
   * what codes for mHandler; MsgCallBack acts on title hide, switch close, half-second and camera
   * long-press, and any other code passes through its switch with no effect.
   */
  public static final int MSG_HIDE_VIDEO_TITLE = 1;		//隐藏视频页面头部状态栏
  public static final int MSG_HIDE_HANDSHAKE = 2;			//隐藏页面摇杆
  public static final int MSG_SEND_TASK = 3;        //定时给小车发送运动控制或者停止运动命令
  public static final int MSG_HIDE_ATTITUDE = 4;         //隐藏姿态
  public static final int MSG_HALF_SECOND = 5; 					//半秒
  public static final int MSG_DISTANCE_UPDATA = 6;       	//更新超声波传过来的距离
  public static final int MSG_PLAYTYPE_SUCCESS = 7;        //视频加载成功
  public static final int MSG_PLAYTYPE_FAIL = 8;        		//视频加载失败	
  public static final int MSG_SEND_MOVE_COMMAND = 9;        //扭动滑条，改变速度，发送运行命令	
  public static final int MSG_HORIZONTAL_SLIDER_CHANGE = 10;        //水平滑条位置改变返回的消息	
  public static final int MSG_SERVO_PLUS = 11;        //舵机角度+
  public static final int MSG_SERVO_MINUS = 12;        //舵机舵机角度-
  public static final int MSG_SWITCH_CLOSE = 13;
  public static final int MSG_CONTROL_CAMERA = 14;     //连续点击控制摄像头移动



  /**
   * Tilt thresholds in degrees for onSensorChanged: RIGHT_ANGLE is the lower bound for both
   * values[2] and values[1], BACKWARD_ANGLE the upper bound for values[2] and LEFT_ANGLE the upper
   * bound for values[1].
   */
  public static final int FORWARD_ANGLE = -15; //前进角度
  public static final int BACKWARD_ANGLE = 30; //后退角度
  public static final int LEFT_ANGLE = 15;  // 左转角度
  public static final int RIGHT_ANGLE = -15;//右转角度
  /**
   * Runs MsgCallBack on the main thread; the timer thread only posts messages to it.
   */
  private Handler mHandler;
  private WebView mVideoView, mFullScreenVideoView;
  private String _deviceIp = "";
  private String _deviceId = "";
  private FileOutputStream photofile;
  private Bitmap bmp;
  /**
   * Counts 50 ms ticks up to 10, so a MSG_HALF_SECOND goes out every 500 ms.
   */
  private int timerCnt = 0;
  /**
   * Touches reset it; after 501 ticks of visible title, about 25 s, the timer hides the title.
   */
  private int cntTitle = 0; //用来检测是否有一段时间没有点击屏幕
  /**
   * Cycles 0 to 6, advancing on each half-second message.
   */
  private int Heartbeat = 0;
  /**
   * A single Timer thread runs the task from SetTimerTaskShowHide; it is cancelled in onDestroy.
   */
  Timer timerShow = new Timer();
  private RelativeLayout titleLayout;          //标题部分
  private LinearLayout videoLayout; //顶层布局：视频部分
  private RelativeLayout fullScreenLayout; //底层：全屏布局
  private SwitchButton switchButton;
  private TextView tv_size1;
  private Button ibtn_right1,ibtn_left1;
  private  Button cameraUp,cameraDown,cameraLeft,cameraRight;
  private SeekBar seekbar;
  private ImageButton cameraSwitch;
  private HandShakeX handShake;
  private SharedPreferences sp;
  /**
   * Defaults kept when CalcTool reports -1 for the device.
   */
  private int videoWidth = 640;
  private int videoHeight = 480;

  private boolean msgNeedSend = true; //消息初始需要发送
  /**
   * -1 until the first joystick direction claims it for R.id.hand_shake; any other positive id
   * makes onDirection drop input.
   */
  private int touchViewId = -1;
  /**
   * Slider progress plus 10, stored under "rosmentor_speed"; convertSpeed turns it into the linear
   * speed.
   */
  private int speedValue = 80;
  /**
   * Starts true and is flipped by camera_switch before the stream topic is chosen.
   */
  private boolean cameraDeep = true;

  /**
   * Set by the timer once a camera button has been held past 3 ticks; while true each tick moves
   * the camera one step. Any camera button down or up clears it.
   */
  boolean isLongClick;
  /**
   * True means joystick mode, false tilt mode; sendOrientionCmd ignores input when false and
   * onSensorChanged when true, so only one source drives the car.
   */
  private boolean controlFlag = true;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_rosmentor_mecanum_control);
    Log.e("VideoActivity", "onCreate");
    mHandler = new Handler(new MsgCallBack());

    //获取屏幕宽高
    WindowManager wm = getWindowManager();
    Display display = wm.getDefaultDisplay();
    DisplayMetrics displayMetrics = new DisplayMetrics();
    display.getMetrics(displayMetrics);
    screenWidth = displayMetrics.widthPixels;
    screenHight = displayMetrics.heightPixels;
    Log.e("niubility", "屏幕高：" + screenHight);

    //创建振动服务
    mVibrator = (Vibrator) this.getSystemService(Context.VIBRATOR_SERVICE);

    //获取控件句柄
    //标题部分
    titleLayout = (RelativeLayout) findViewById(R.id.titleView);
    //视频部分
    Intent intent = getIntent();
    _deviceIp = intent.getStringExtra("deviceip");
    _deviceId = intent.getStringExtra("deviceid");
    //视频分辨率
    videoWidth = CalcTool.getDeviceCameraWidth(_deviceId);
    videoHeight = CalcTool.getDeviceCameraHeight(_deviceId);
    // A -1 from CalcTool falls back to 640 × 480.
    if (videoWidth == -1)videoWidth = 640;
    if (videoHeight == -1)videoHeight = 480;
    mVideoView = (WebView) findViewById(R.id.video);
    // Initial scale is a percentage that fits the video into 3/4.2 (about 71%) of the screen width
    // or the full height, whichever is smaller. Example: 1920 × 1080 with a 640 × 480 stream gives
    // 214.3 by width and 225 by height, so 214.
    double widthScale = (double) MainActivity.screenWidth * 100 * 3 / (videoWidth * 4.2);
    double heightScale = (double) MainActivity.screenHigh * 100 / (double) videoHeight;//比例缩放
    double minScale = Math.min(heightScale, widthScale);
    mVideoView.setInitialScale((int) minScale);// 摄像头视频流分辨率
    videoLayout = (LinearLayout) findViewById(R.id.video_layout);
    //全屏
    fullScreenLayout = (RelativeLayout) findViewById(R.id.fullscreen_layout);
    mFullScreenVideoView = (WebView) findViewById(R.id.fullscreen_video);
    // Full screen takes the larger of the plain width and height ratios: the same 1920 × 1080
    // screen gives max(225, 300) = 300.
    heightScale = (double) MainActivity.screenHigh * 100 / (double) videoHeight;//比例缩放
    widthScale = (double) MainActivity.screenWidth * 100 / (double) videoWidth;
    double maxSacle = Math.max(heightScale, widthScale);
    mFullScreenVideoView.setInitialScale((int) maxSacle);
    WebSettings webSettings = mFullScreenVideoView.getSettings();
    webSettings.setUseWideViewPort(true);
    webSettings.setLoadWithOverviewMode(true);
    // Consuming only ACTION_MOVE keeps drags from scrolling the full-screen page while other touch
    // actions still reach it.
    mFullScreenVideoView.setOnTouchListener(new View.OnTouchListener() {

      @Override
      public boolean onTouch(View v, MotionEvent event) {

        if (event.getAction() == MotionEvent.ACTION_MOVE) {
          return true;
        }
        return false;
      }
    });
    //姿态传感器
    mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
    //手势控制
    handShake = (HandShakeX) findViewById(R.id.hand_shakex); //获取摇杆，并给摇杆设置监听器
    handShake.setDirectionListener(this);
    //摄像头开关
    cameraSwitch = (ImageButton) findViewById(R.id.camera_switch);

    // 左转按键
    ibtn_left1 = (Button) findViewById(R.id.ibtn_left1);
    // Holding the button rotates the car while keeping the current x and y, so turning mixes with
    // drive or strafe; release sends angular 0 with the same x and y. Returning false lets the
    // Button still process the touch.
    ibtn_left1.setOnTouchListener(new View.OnTouchListener() {

      @Override
      public boolean onTouch(View v, MotionEvent event) {
        int action = event.getAction();
        Log.i("rover333", String.valueOf(action));
        switch (action) {
          case MotionEvent.ACTION_DOWN:
            leftTurnning = true;
            // Speed 80: convertSpeed gives 0.3611, times 6 is 2.1666, sent as angular.z 2.17.
            double z = keep2DoubleValue(6 * convertSpeed(speedValue));
            sendCarCmd(xPrev, yPrev, 0.0, z);
            break;

          case MotionEvent.ACTION_CANCEL:
          case MotionEvent.ACTION_UP:
            leftTurnning = false;
            sendCarCmd(xPrev, yPrev, 0.0, 0.0);
            break;
          default:
            break;
        }
        return false;
      }
    });

    // 右转按键
    ibtn_right1 = (Button) findViewById(R.id.ibtn_right1);
    // Mirror of the left button with the turn rate negated.
    ibtn_right1.setOnTouchListener(new View.OnTouchListener() {

      @Override
      public boolean onTouch(View v, MotionEvent event) {
        int action = event.getAction();
        switch (action) {
          case MotionEvent.ACTION_DOWN:
            rightTurnning = true;
            // The speed is converted first and then negated, so the magnitude matches the left
            // turn. Example: 80 gives -0.3611 × 6 = -2.1666, which becomes -2.17.
            double z = keep2DoubleValue(-6 * convertSpeed(speedValue));
            sendCarCmd(xPrev, yPrev, 0.0, z);
            break;
          case MotionEvent.ACTION_CANCEL:
          case MotionEvent.ACTION_UP:
            rightTurnning = false;
            sendCarCmd(xPrev, yPrev, 0.0, 0.0);
            break;
          default:
            break;
        }
        return false;
      }
    });

    // 速度控制
    sp = getSharedPreferences("rosmentor", MODE_PRIVATE);
    // Restores the last speed; the slider position is speed minus 10, so the default 80 puts it at
    // 70.
    speedValue = sp.getInt("rosmentor_speed", 80);
    seekbar = (SeekBar) findViewById(R.id.seekbar);
    tv_size1 = (TextView) findViewById(R.id.tv_size1);
    tv_size1.setText(String.valueOf(speedValue));
    seekbar.setProgress(speedValue - 10);
    seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

      @Override
      public void onStopTrackingTouch(SeekBar arg0) {

      }

      @Override
      public void onStartTrackingTouch(SeekBar arg0) {

      }

      @Override
      public void onProgressChanged(SeekBar arg0, int arg1, boolean arg2) {
        // Example: progress 70 gives speed 80. Each change is written synchronously with commit().
        speedValue = arg1 + 10;
        tv_size1.setText(String.valueOf(speedValue));
        sp.edit().putInt("rosmentor_speed",speedValue).commit();
        // Resends only while the stick points somewhere, since CONTROLSTOP and -1 both mean
        // stopped; the rotation from a held turn button is kept through zPrev.
        if (curDirection != CONTROLSTOP && curDirection != -1) {
          sendCarCmd(getAheadValue(curDirection),getYawValue(curDirection),0.0,zPrev);
        }
        // A held turn button is resent with a rate scaled to the new speed.
        if (leftTurnning) {
          double z = keep2DoubleValue(6 * convertSpeed(speedValue));
          sendCarCmd(xPrev, yPrev, 0.0, z);
        }else if(rightTurnning){
          double z = keep2DoubleValue(-6 * convertSpeed(speedValue));
          sendCarCmd(xPrev, yPrev, 0.0, z);
        }
      }
    });

    switchButton = (SwitchButton) findViewById(R.id.switch_button);
    switchButton
      .setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(SwitchButton view,
                                     boolean isChecked) {
          // Checked means tilt mode; unchecking centres the joystick and sends a full stop.
          controlFlag = !isChecked; //摇杆控制模式开关
          if (controlFlag == true) {
            handShake.setOriention(CONTROLSTOP);
            sendCarCmd(0.0, 0.0, 0.0, 0.0);
          } else if (!existGyroscope(getBaseContext())) {
            Toast.makeText(getBaseContext(), R.string.no_support_gravity_control, Toast.LENGTH_LONG).show();
            Message message = new Message();
            message.what = MSG_SWITCH_CLOSE;
            mHandler.sendMessage(message);
          }
        }
      });


    //摄像头上移
    cameraUp = (Button) findViewById(R.id.camera_up_btn);
    // A tap steps the camera once on release. When held past the long-press threshold the timer
    // steps it instead, and release adds one final step because the move flag is still set.
    cameraUp.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        int action = event.getAction();
        switch (action) {
          case MotionEvent.ACTION_DOWN:
            // Clearing isLongClick on press restarts long-press detection for this button.
            isLongClick = false;
            cameraUpMove = true;
            break;
          case MotionEvent.ACTION_UP:
          case MotionEvent.ACTION_CANCEL:
            isLongClick = false;
            if(cameraUpMove == true){
              // Up lowers servo 1's pulse; the down button raises it.
              servos1Minus();
            }
            cameraUpMove = false;
            break;
        }
        return false;
      }
    });

    //摄像头下移
    cameraDown = (Button) findViewById(R.id.camera_down_btn);
    cameraDown.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        int action = event.getAction();
        switch (action) {
          case MotionEvent.ACTION_DOWN:
            isLongClick = false;
            cameraDownMove = true;
            break;
          case MotionEvent.ACTION_UP:
          case MotionEvent.ACTION_CANCEL:
            isLongClick = false;
            if(cameraDownMove == true){
              servos1Plus();
            }
            cameraDownMove = false;
            break;
        }
        return false;
      }
    });

    //摄像头左移
    cameraLeft = (Button) findViewById(R.id.camera_left_btn);
    cameraLeft.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        int action = event.getAction();
        switch (action) {
          case MotionEvent.ACTION_DOWN:
            isLongClick = false;
            cameraLeftMove = true;
            break;
          case MotionEvent.ACTION_UP:
          case MotionEvent.ACTION_CANCEL:
            isLongClick = false;
            if(cameraLeftMove == true){
              // Left raises servo 2's pulse and right lowers it.
              servos2Plus();
            }
            cameraLeftMove = false;
            break;
        }
        return false;
      }
    });

    //摄像头右移
    cameraRight = (Button) findViewById(R.id.camera_right_btn);
    cameraRight.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        int action = event.getAction();
        switch (action) {
          case MotionEvent.ACTION_DOWN:
            isLongClick = false;
            cameraRightMove = true;
            break;
          case MotionEvent.ACTION_UP:
          case MotionEvent.ACTION_CANCEL:
            isLongClick = false;
            if(cameraRightMove == true){
              servos2Minus();
            }
            cameraRightMove = false;
            break;
        }
        return false;
      }
    });




    // 手势检测
    mGestureDetector = new GestureDetector(this, mOnGestureListener);
    // Both listeners must exist before setVideoViewTouch, whose video touch handler feeds this
    // detector.
    mGestureDetector.setOnDoubleTapListener(mDoubleTapListener);

    //给视频部分布局添加手指触摸事件机制
    setVideoViewTouch();
    //启动隐藏界面Timer
    SetTimerTaskShowHide();
  }



  //给视频部分布局添加手指触摸事件处理
  public void setVideoViewTouch() {

    // Touches on the layout around the video show the title and restart its hide countdown;
    // returning true consumes them.
    videoLayout.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View arg0, MotionEvent arg1) {
        Log.d("niubility", "点点点");
        titleLayout.setVisibility(View.VISIBLE);
        cntTitle = 0;
        return true;
      }
    });
    // Every touch on the embedded video goes to the gesture detector; returning true keeps the
    // WebView from handling it itself.
    mVideoView.setOnTouchListener(new View.OnTouchListener() {

      @Override
      public boolean onTouch(View v, MotionEvent event) {
        mGestureDetector.onTouchEvent(event);
        return true;
      }
    });

  }
  private GestureDetector.OnDoubleTapListener mDoubleTapListener = new GestureDetector.OnDoubleTapListener() {
    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
      Log.i("rover6", "onSingleTapConfirmed: " + e.toString());
      return false;
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
      Log.i("rover6", "onDoubleTap: " + e.toString());
      // Resets the stored pulses to 1500 so later steps start from the centre, and moves both
      // servos with duration 1.0 instead of the 0.02 used for one step.
      servo1Angle = 1500;
      servo2Angle = 1500;
      sendArmJoint(1, servo1Angle, 1.0);
      sendArmJoint(2, servo2Angle, 1.0);
      return false;
    }

    @Override
    public boolean onDoubleTapEvent(MotionEvent e) {
      Log.i("rover6", "onDoubleTapEvent: " + e.toString());

      return false;
    }
  };
  /**
   * onDown and onSingleTapUp both show the title and restart its countdown; flings aim the camera.
   */
  private GestureDetector.OnGestureListener mOnGestureListener = new GestureDetector.OnGestureListener() {
    @Override
    public boolean onDown(MotionEvent e) {
      titleLayout.setVisibility(View.VISIBLE);
      cntTitle = 0;

      return false;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float v, float v1) {
      Log.i("VideoPlay", "onFling: " + e1.toString() + ", " + e2.toString());
      // A fling counts as vertical when its y travel exceeds its x travel, and must then also pass
      // 70 px and 500 px/s on that axis. Example: from y 100 to 300 at 800 px/s is downward, so
      // servo 1 steps as with the down button.
      if (absDiff(e1.getY(), e2.getY()) > absDiff(e2.getX(), e1.getX())) {
        //上下滑动
        if (absDiff(e2.getY(), e1.getY()) > FLING_MIN_DISTANCE
          && Math.abs(v1) > FLING_MIN_VELOCITY) {
          if (e2.getY() > e1.getY()) {
            servos1Plus();
          } else {
            servos1Minus();
          }

        }
      } else {
        //左右滑动
        if (absDiff(e1.getX(), e2.getX()) > FLING_MIN_DISTANCE
          && Math.abs(v) > FLING_MIN_VELOCITY
        ) {
          // A rightward fling steps servo 2 like the right button, a leftward one like the left
          // button.
          if (e2.getX() > e1.getX()) {

            servos2Minus();

          } else {

            servos2Plus();
          }
        }
      }
      return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {
      Log.i("rover6", "onLongPress: " + e.toString());

    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float v, float v1) {
      Log.i("rover6", "onScroll: " + e1.toString() + ", " + e2.toString());
      return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {
      Log.i("rover6", "onShowPress: " + e.toString());
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
      Log.i("rover6", "onSingleTapUp: " + e.toString());

      titleLayout.setVisibility(View.VISIBLE);
      cntTitle = 0;
      return false;
    }
  };
  /**
   * In pixels and pixels per second, as GestureDetector reports positions and velocities.
   */
  private static final int FLING_MIN_DISTANCE = 70;
  private static final int FLING_MIN_VELOCITY = 500;
  private GestureDetector mGestureDetector = null;
  //手势结束


  private float absDiff(float a, float b) {
    if (a > b) return a - b;
    return b - a;
  }

  /**
   * Converts degrees to radians using 57.3 degrees per radian, close to 180/π, so 90 becomes about
   * 1.5707.
   */
  private double getRadians(int direction){
    return (double) direction/57.3;
  }

  /**
   * Rounds half up to 2 places, e.g. 2.1666 becomes 2.17. new BigDecimal(double) takes the exact
   * binary value, so the decimal shown for a double may differ in its last digits.
   */
  private double keep2DoubleValue(double value){
    BigDecimal bg = null;
    bg = new BigDecimal(value).setScale(2,BigDecimal.ROUND_HALF_UP);
    return bg.doubleValue();
  }

  // 震动
  private Vibrator mVibrator;
  /**
   * Pulse limits: servo 1 steps between JOINT_MIN and JOINT_MAX1, servo 2 between JOINT_MIN1 and
   * JOINT_MAX.
   */
  private static final int JOINT_MIN = 500;
  private static final int JOINT_MAX1 = 1850;
  private static final int JOINT_MIN1 = 500;

  private static final int JOINT_MAX = 2500;
  private static final int JOINT1_MAX = 120;
  private static final int JOINT1_MIN = -JOINT1_MAX;

  boolean isPlusLongClick = false;
  boolean isMinusLongClick = false;
  boolean plusPress = false;
  boolean minusPress = false;
  private int plusLongClickCnt = 0;
  private int minusLongClickCnt = 0;
  /**
   * Pulse change for one camera step.
   */
  private int step = 100;


  /**
   * Last tilt command: -2 stopped, 0 forward, 2 backward, 3 left, 1 right. Tilt sends only when
   * this changes, so holding a tilt doesn't repeat messages.
   */
  private int curOriention = -2;
  /**
   * Last joystick angle, after snapping; read by the speed slider.
   */
  private int curDirection = CONTROLSTOP;



  /**
   * 30 ms buzz, used when a servo is already at its limit.
   */
  private void playVibrator() {
    if (mVibrator != null) {
      mVibrator.vibrate(30);
    }
  }

  /**
   * Maps slider speed to linear speed: speed × 4/9 + 0.55, rounded to 2 places, then divided by
   * 100. Example: 80 → 35.5556 + 0.55 = 36.1056 → 36.11 → 0.3611; 10 → 4.99 → 0.0499.
   */
  private double convertSpeed(int speed) {
    return keep2DoubleValue(speed * 0.4444444444444444 + 0.55) / 100.0;
  }

  /**
   * Set on a camera button press and cleared on release; the timer counts them toward a
   * long-press.
   */
  private boolean cameraLeftMove = false;
  private boolean cameraRightMove = false;
  private boolean cameraUpMove = false;
  private boolean cameraDownMove = false;
  /**
   * Per-direction tick counters for long-press detection.
   */
  private int leftLongClickCnt = 0;
  private int rightLongClickCnt = 0;
  private int upLongClickCnt = 0;
  private int downLongClickCnt = 0;

  /**
   * Let the speed slider resend the turn rate while a turn button is held.
   */
  private  boolean leftTurnning = false; //左转标志位
  private  boolean rightTurnning = false; //右转标志位

  /**
   * Current pulse for each servo; both start and recentre at 1500.
   */
  private int servo1Angle = 1500;
  private int servo2Angle = 1500;
  //控制摄像头向上移
  private void servos1Minus(){
    if (servo1Angle > JOINT_MIN) {
      servo1Angle -= step;
      sendArmJoint(1, servo1Angle, 0.02);
    } else {
      servo1Angle = JOINT_MIN;
      playVibrator();
    }
  }

  //控制摄像头向下移
  private void servos1Plus(){
    // Same pattern upward against JOINT_MAX1.
    if (servo1Angle < JOINT_MAX1) {
      servo1Angle += step;
      sendArmJoint(1, servo1Angle, 0.02);
    } else {
      servo1Angle = JOINT_MAX1;
      playVibrator();
    }
  }

  //控制摄像头向右移
  private void servos2Minus(){
    // From 1500, ten calls reach 500; the eleventh vibrates.
    if (servo2Angle > JOINT_MIN1) {
      servo2Angle -= step;
      sendArmJoint(2, servo2Angle, 0.02);
    } else {
      servo2Angle = JOINT_MIN1;
      playVibrator();
    }
  }

  //控制摄像头向左移
  private void servos2Plus(){
    // From 1500, ten calls reach 2500; further calls vibrate.
    if (servo2Angle < JOINT_MAX) {
      servo2Angle += step;
      sendArmJoint(2, servo2Angle, 0.02);
    } else {
      servo2Angle = JOINT_MAX;
      playVibrator();
    }
  }

  /**
   * Direction value meaning stop, shared with handShake.setOriention and curDirection; -1 is
   * treated as stop too.
   */
  private static final int CONTROLSTOP = -2; //停止运动
  /**
   * Last values passed to sendCarCmd, so one input can change its own component and resend the
   * others.
   */
  private double xPrev = 0; //x轴线速度
  private double yPrev = 0; //y轴线速度
  private double zPrev = 0; //z轴角速度

  /**
   * 根据方向角获得 平面运动x轴速度
   *
   * @param angle 方向角度
   * @return x轴速度
   */
  private double getAheadValue(int angle) {
    double speed = convertSpeed(speedValue);
    double x = 0;
    if (angle >= 0 && angle <= 90) {
      x = speed * Math.sin(getRadians(angle));
    } else if (angle > 90 && angle <= 180) {
      x = speed * Math.sin(getRadians(180 - angle));
    } else if (angle > 180 && angle <= 270) {
      x = -speed * Math.cos(getRadians(270 - angle));
    } else if (angle > 270 && angle <= 360) {
      x = -speed * Math.sin(getRadians(360 - angle));
    }

    x = new BigDecimal(x).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();

    return x;
  }

  /**
   * 根据方向角获得 平面运动y轴速度
   *
   * @param angle 方向角度
   * @return y轴速度
   */
  private double getYawValue(int angle) {
    double speed = convertSpeed(speedValue);
    double y = 0;
    if (angle >= 0 && angle <= 90) {
      y = -speed * Math.cos(getRadians(angle));
    } else if (angle > 90 && angle <= 180) {
      y = speed * Math.cos(getRadians(180 - angle));
    } else if (angle > 180 && angle <= 270) {
      y = speed * Math.sin(getRadians(270 - angle));
    } else if (angle > 270 && angle <= 360) {
      y = -speed * Math.cos(getRadians(360 - angle));
    }

    y = new BigDecimal(y).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();

    return y;
  }

  /**
   * 发送x，y 平面运动命令
   * topic: "/controller/cmd_vel" -- 控制平面运动
   * cmd_vel type:
   * ``linear.x``
   * 前进/后退速度 m/s
   * ``linear.y``
   * 横移速度 m/s
   * ``angular.z``
   * 旋转速度 rad/s
   */
  public void sendCarCmd(double x, double y, double z, double a) {
    xPrev = x;
    yPrev = y;
    zPrev = a;
    try {
      JSONObject jsonObject = new JSONObject();
      jsonObject.put("op", "publish");
      jsonObject.put("topic", "/controller/cmd_vel");

      JSONObject jsonMsg = new JSONObject();
      JSONObject jsonLine = new JSONObject();
      JSONObject jsonAngular = new JSONObject();

      jsonLine.put("x", x);
      jsonLine.put("y", y);
      jsonLine.put("z", z);

      jsonAngular.put("x", 0.0);
      jsonAngular.put("y", 0.0);
      jsonAngular.put("z", a);

      jsonMsg.put("linear", jsonLine);
      jsonMsg.put("angular", jsonAngular);

      jsonObject.put("msg", jsonMsg);

      Log.i("rover3", jsonObject.toString());
      if (client != null && client.isOpen()) {
        client.send(jsonObject.toString());
      }
    } catch (Exception e) {

    }
  }

  @Override
  public synchronized void onDirection(int direction) {
    if (touchViewId == R.id.hand_shake) {
      sendOrientionCmd(direction);
    } else if (touchViewId > 0) {
      return;
    } else {
      touchViewId = R.id.hand_shake;
      sendOrientionCmd(direction);
    }
  }

  //根据摇杆方向发送运动指令
  private void sendOrientionCmd(int direction)    {
    if( controlFlag == false ){
      return ;
    }
    // curDirection holds the stick angle, snapped to an axis when close to one. The speed slider
    // resends from this value.
    curDirection = direction;
    if(direction == CONTROLSTOP || direction == -1){
      Log.e("rover2", "停止");
      // Stopping zeroes x and y but keeps zPrev, so a held turn button keeps rotating.
      sendCarCmd(0.0, 0.0, 0.0, zPrev);
    }else{
      //修复角度
      if( direction > 345 || direction < 15){
        direction = 0;
      }else if( (direction > 75)&&(direction < 105) ){
        direction = 90;
      }else if((direction > 165)&&(direction < 195)){
        direction = 180;
      }else if((direction > 255)&&(direction < 285)){
        direction = 270;
      }
      Log.e("rover2", "修复后的direction:"+String.valueOf(direction));
      curDirection = direction;
      Log.e("rover2", "x:"+String.valueOf(getAheadValue(direction)));
      Log.e("rover2", "yaw:"+String.valueOf(getYawValue(direction)));
      // Keeps zPrev so drive and a held turn combine.
      sendCarCmd(getAheadValue(direction), getYawValue(direction), 0.0, zPrev);
    }
  }



  @Override
  public void onBackPressed() {
    finish();
  }
  /**
   * Last stream URL loaded in the embedded view; entering and leaving full screen reload it.
   */
  private String url;
  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      //从全屏界面返回
      case R.id.fullscreen_back_button:
        // Leaving full screen reloads url in the embedded view and restores its layout and title.
        mFullScreenVideoView.pauseTimers();
        mVideoView.loadUrl(url);
        videoLayout.setVisibility(View.VISIBLE);
        titleLayout.setVisibility(View.VISIBLE);
        fullScreenLayout.setVisibility(View.GONE);
        break;
      //点击全屏按钮
      case R.id.fullscreen:
        // Full screen hides the embedded layout and title and plays url in the full-screen
        // WebView.
        videoLayout.setVisibility(View.GONE);
        titleLayout.setVisibility(View.GONE);
        fullScreenLayout.setVisibility(View.VISIBLE);
        mFullScreenVideoView.loadUrl(url);
        mVideoView.pauseTimers();
        break;
      //隐藏界面
      case R.id.hide_view:
        titleLayout.setVisibility(View.GONE);
        break;
      //返回
      case R.id.left_button:
        finish();
        break;
      //联系厂家对话框
      case R.id.contact_button:
        ContactDialog.createDialog(getFragmentManager());
        break;
      //拍照
      case R.id.video_take_photo:
        // DisplayUtils.getBitmap reports success as a boolean; the success toast appends
        // MainActivity.photofile_path.
        boolean bRet = DisplayUtils.getBitmap(mVideoView);
        if (bRet) {
          Toast.makeText(getBaseContext(), getString(R.string.video_take_photo_text) + MainActivity.photofile_path,
            Toast.LENGTH_LONG).show();
        } else {
          Toast.makeText(getBaseContext(), R.string.save_fail, Toast.LENGTH_LONG).show();
        }
        break;

      //摄像头切换
      case R.id.camera_switch:
        // cameraDeep starts true, so the first press flips it to false and loads the
        // depth_cam/image_raw topic; the next press loads depth_cam/rgb/image_raw. Either replaces
        // the topic onResume loaded.
        cameraDeep = !cameraDeep;
        url = "http://";
        url += _deviceIp;
        if (cameraDeep) {
          cameraSwitch.setImageResource(R.drawable.jetautopro_camera1);
          url += ":8080/stream?topic=/depth_cam/rgb/image_raw&type=ros_compressed";
          mVideoView.loadUrl(url);
        } else {
          cameraSwitch.setImageResource(R.drawable.jetautopro_camera2);
          url += ":8080/stream?topic=/depth_cam/image_raw&type=ros_compressed";
          mVideoView.loadUrl(url);
        }
        break;

    }
  }
  /**
   * Publishes
   * {"op":"publish","topic":...,"msg":{"state":[{"id":[joint],"position":[pulse]}],"duration":pulseTime}}.
   * Nothing is sent unless the client is open, and the result is always true.
   */
  private boolean sendArmJoint(int joint, int pulse, double pulseTime) {
    try {
      JSONObject jsonObject = new JSONObject();
      jsonObject.put("op", "publish");
      jsonObject.put("topic", "/ros_robot_controller/pwm_servo/set_state");

      JSONObject jsonMsg = new JSONObject();
      JSONArray jsonState = new JSONArray();
      JSONObject j1 = new JSONObject();
      JSONArray jsonId = new JSONArray();
      jsonId.put(joint);
      j1.put("id", jsonId);
      JSONArray jsonPosition = new JSONArray();
      jsonPosition.put(pulse);
      j1.put("position", jsonPosition);
      jsonState.put(j1);
      jsonMsg.put("state", jsonState);
      jsonMsg.put("duration", pulseTime);
      jsonObject.put("msg", jsonMsg);
      Log.i("rover3", jsonObject.toString());
      if (client != null && client.isOpen()) {
        client.send(jsonObject.toString());
      }
    } catch (Exception e) {

    }
    return true;
  }


  /**
   * Runs on the main thread, so it may change views that the timer thread must not touch.
   */
  class MsgCallBack implements Handler.Callback {

    @Override
    public boolean handleMessage(Message msg) {
      switch (msg.what) {
        case MSG_HIDE_VIDEO_TITLE: //隐藏顶部视频标题
          titleLayout.setVisibility(View.GONE);
          break;
        case MSG_SWITCH_CLOSE:
          // Turns tilt mode back off when no gyroscope is present.
          switchButton.setChecked(false);
          break;
        case MSG_HALF_SECOND: //0.5秒
          Heartbeat++;
          if (Heartbeat > 6) {
            Heartbeat = 0;
          }
          break;
        case MSG_CONTROL_CAMERA:
          // Acts only during a long-press; if several flags are set, the first in the order left,
          // right, up, down wins.
          if(isLongClick == true){
            if(cameraLeftMove == true){
              servos2Plus();
            }else if(cameraRightMove == true){
              servos2Minus();
            }else if(cameraUpMove == true){
              servos1Minus();
            }else if(cameraDownMove == true){
              servos1Plus();
            }
          }

          break;

      }
      return true;
    }
  }


  //WebSocket 客户端
  JWebSocketClient client;
  /**
   * Loads the stream, opens the socket on a worker thread and registers the orientation sensor at
   * game rate for onSensorChanged.
   */
  @Override
  protected void onResume() {
    //视频流
    url = "http://";
    url += _deviceIp + ":8080/stream?topic=/ascamera/camera_publisher/rgb0/image";
    mVideoView.loadUrl(url);
    mVideoView.setBackgroundColor(Color.TRANSPARENT);
    // Velocity and servo messages travel over this socket on port 9090; the stream uses port 8080.
    URI uri = URI.create("ws://" + _deviceIp + ":9090");
    client = new JWebSocketClient(uri) {
      @Override
      public void onMessage(String message) {
        Log.e("JWebSClientService", message);
      }
    };
    // The connect waits for the socket, so it runs off the UI thread; the 500 ms pause sits
    // between connect and the first zero-velocity publish.
    Thread t = new Thread("sendThread") {
      @Override
      public void run() {
        try {
          client.connectBlocking();
          sleep(500);
          sendCarCmd(0.0, 0.0, 0.0, 0.0);//连接成功后给小车发0的速度，解锁小车
          sleep(200);
        } catch (Exception e) {
          // On failure the trace is printed and later sendCarCmd calls send nothing while the
          // client is not open.
          e.printStackTrace();
        }
      }
    };
    t.start();
    super.onResume();
    //注册方向传感器
    mSensorManager.registerListener(this, mSensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION),
      SensorManager.SENSOR_DELAY_GAME);
  }

  @Override
  protected void onStop() {
    // Also unregistered in onPause and onDestroy; repeated unregistering is harmless.
    mSensorManager.unregisterListener(this);
    super.onStop();
  }

  private SensorManager mSensorManager;

  @Override
  protected void onPause() {
    //停车
    sendCarCmd(0.0, 0.0, 0.0, 0.0);
    mSensorManager.unregisterListener(this);
    WebSocketUtils.disconnectAllSocket(client);
    super.onPause();
  }


  @Override
  protected void onDestroy() {
    // Cancels the timer first so no new messages are posted, blanks and destroys both WebViews,
    // then drops queued handler messages.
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
    mSensorManager.unregisterListener(this);
    super.onDestroy();
  }



  // 每50ms执行一次的主时钟：标题栏自动隐藏、半秒计时与摄像头长按检测
  private void SetTimerTaskShowHide() {
    // Starts at once and repeats every 50 ms on the Timer's thread; UI changes go through mHandler
    // instead of being made here.
    timerShow.schedule(new TimerTask() {
      @Override
      public void run() {
        // 501 consecutive visible ticks, about 25 s, post MSG_HIDE_VIDEO_TITLE; while hidden the
        // count stays at 0.
        if (titleLayout.getVisibility() == View.VISIBLE) {
          cntTitle++;
          if (cntTitle > 500) {
            Message message = new Message();
            message.what = MSG_HIDE_VIDEO_TITLE;
            mHandler.sendMessage(message);
            cntTitle = 0;
          }
        } else {
          cntTitle = 0;
        }

        Message message = new Message();
        message.what = MSG_SEND_TASK;
        mHandler.sendMessage(message);

        // Ten 50 ms ticks make the half-second message.
        timerCnt++;
        if (timerCnt >= 10) {
          Message msg = new Message();
          msg.what = MSG_HALF_SECOND;
          mHandler.sendMessage(msg);
          timerCnt = 0;
        }
        // A camera button held for more than 3 ticks (the 4th tick, about 200 ms) sets
        // isLongClick. Each direction's counter is reset whenever its button is up or a long-press
        // is already active.
        if(cameraLeftMove == true && isLongClick == false){
          leftLongClickCnt++;
          if(leftLongClickCnt > 3){
            isLongClick = true;
            leftLongClickCnt = 0;
          }
        }else{
          leftLongClickCnt = 0;
        }

        if(cameraRightMove == true && isLongClick == false){
          rightLongClickCnt++;
          if(rightLongClickCnt > 3){
            isLongClick = true;
            rightLongClickCnt = 0;
          }
        }else{
          rightLongClickCnt = 0;
        }

        if(cameraUpMove == true && isLongClick == false){
          upLongClickCnt++;
          if(upLongClickCnt > 3){
            isLongClick = true;
            upLongClickCnt = 0;
          }
        }else{
          upLongClickCnt = 0;
        }

        if(cameraDownMove == true && isLongClick == false){
          downLongClickCnt++;
          if(downLongClickCnt > 3){
            isLongClick = true;
            downLongClickCnt = 0;
          }
        }else{
          downLongClickCnt = 0;
        }

        // While the long-press lasts, each tick asks the main thread for one more step, so a held
        // button moves its servo 100 pulse units every 50 ms.
        if(isLongClick == true){
          Message msg = new Message();
          msg.what = MSG_CONTROL_CAMERA;
          mHandler.sendMessage(msg);
        }

      }
    }, 0, 50);
  }

  // 判断设备是否有陀螺仪
  public static boolean existGyroscope(Context context) {
    // True when the device reports a default gyroscope sensor.
    SensorManager manager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);// 传感器管理器
    //获得陀螺仪传感器
    Sensor sensor = manager.getDefaultSensor(
      Sensor.TYPE_GYROSCOPE);
    if (sensor == null) {
      return false;
    } else {
      return true;
    }
  }


  @Override
  public void onAccuracyChanged(Sensor sensor, int accuracy) {
  }

  /**
   * 处理重力感应数据
   */
  @Override
  public void onSensorChanged(SensorEvent event) {
    // Tilt driving uses values[2] for forward and backward and values[1] for sideways, with
    // angular speed always 0.
    if (controlFlag == true) {
      return;
    }
    //方向传感器的俯仰角与翻滚角
    float[] values = event.values;


    final int typeSensor = event.sensor.getType();
    if (typeSensor == Sensor.TYPE_ORIENTATION) {
      float y = values[1];

      float z = values[2];
      //防抖处理
      if( (z>RIGHT_ANGLE)&&(z<BACKWARD_ANGLE)&&(y>RIGHT_ANGLE)&&(y<LEFT_ANGLE) ){
        if(curOriention != -2){
          handShake.setOriention(CONTROLSTOP);
          curOriention = -2;
          sendCarCmd(0.0, 0.0, 0.0, 0.0);//停止运动
        }
        return ;
      }
      // xx and yy measure how far each value lies past its dead-zone bound; the larger picks the
      // axis, and a tie goes to the sideways branch.
      double xx = 0.0;
      double yy = 0.0;
      if(z > BACKWARD_ANGLE){
        xx = Math.abs(z - BACKWARD_ANGLE);
      }else if(z < RIGHT_ANGLE){
        xx = Math.abs(z - RIGHT_ANGLE);
      }
      if(y<RIGHT_ANGLE){
        yy = Math.abs(y - RIGHT_ANGLE);
      }else if(y>LEFT_ANGLE){
        yy = Math.abs(y - LEFT_ANGLE);
      }
      if(xx > yy){ //x方向
        // Comparing with the distance from the lower bound tells which side was crossed. Example:
        // values[2] = -25 gives xx = 10 = |−25 + 15|, so forward at angle 90; values[2] = 40 gives
        // xx = 10 but |40 + 15| = 55, so backward at 270.
        if(xx == Math.abs(values[2] - RIGHT_ANGLE)){ // 前进
          if(curOriention != 0){
            handShake.setOriention(0);
            curOriention = 0;
            // Uses the current slider speed: at 80 this sends x 0.36, y 0.0.
            sendCarCmd(getAheadValue(90), getYawValue(90), 0.0, 0.0);
          }
        }else{// 后退
          if(curOriention != 2){
            handShake.setOriention(2);
            curOriention = 2;
            sendCarCmd(getAheadValue(270), getYawValue(270), 0.0, 0.0);
          }
        }
      }else{ //y方向
        // Example: values[1] = 25 gives yy = 10 = |25 − 15|, so left at angle 180 (y +0.36 at
        // speed 80); values[1] = -25 goes right at angle 0 (y −0.36).
        if(yy == Math.abs(values[1] - LEFT_ANGLE)){ // 左移
          if(curOriention != 3){
            handShake.setOriention(3);
            curOriention = 3;
            sendCarCmd(getAheadValue(180), getYawValue(180), 0.0, 0.0);
          }
        }else{ // 右移
          if(curOriention != 1){
            handShake.setOriention(1);
            curOriention = 1;
            sendCarCmd(getAheadValue(0), getYawValue(0), 0.0, 0.0);
          }
        }
      }



    }
  }
}
