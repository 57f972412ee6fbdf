/*
 * Runs a hand-held remote control for a robot: it shows the device's port-8080 video stream in a
 * WebView and sends commands to port 9030 through postRpc. Joystick callbacks only record state
 * (HandShakeMsgType, control, one). A 100 ms Timer posts messages to a UI-thread Handler, and
 * MsgCallBack turns that state into Move calls, stop-before-start, plus a periodic Heartbeat.
 * Flings on the video step two camera servos within clamped ranges, and a double tap recentres
 * them. onResume loads the stream, asks the robot to load and stand, and clears stopFlag; onPause
 * sets stopFlag so the timer task stays idle; onDestroy cancels the timer.
 */
package com.Mellador.Pi.Activity.Spider.SpiderPi;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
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
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.webkit.WebView;
import android.widget.Button;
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

public class SpiderPi_Handling_Control_Activity extends Activity implements HandShake.DirectionListener, OnTouchListener, OnClickListener{
    /**
     * Each fling moves a camera servo by this many units; from the 1500 centre, ten upward flings
     * reach the vertical maximum of 2000 and twenty leftward flings reach the horizontal maximum
     * of 2500.
     */
    static final int servoStep = 50;
    static final int minAngle_vertical = 1000;  //定义云台垂直方向舵机最小角度
    static final int maxAngle_vertical = 2000;  //定义云台垂直方向舵机最大角度
    static final int minAngle_horizontal = 500;  //定义云台水平方向舵机最小角度
    static final int maxAngle_horizontal = 2500;  //定义云台水平方向舵机最大角度
    /**
     * Holds the last joystick value given to sendOrientionCmd: -2 or -1 after a release, 0 to 3
     * for a direction; the 100 ms handler tick reads it to choose the Move heading.
     */
    private int HandShakeMsgType;// 用于标识摇杆事件发生变化
    private String _deviceIp = "";
    boolean Press;
    private static final int FLING_MIN_DISTANCE = 20;
    private static final int FLING_MIN_VELOCITY = 200;
    /**
     * Set from the display metrics in onCreate; they are static, so every instance overwrites the
     * same values.
     */
    public static int screenWidth;
    public static int screenHight;   //屏幕高
    private GestureDetector mGestureDetector = null;
    private WebView mVideoView;
    private String url;
    private Button ibtn_left1,ibtn_right1;
    private String urll;
    private RelativeLayout	titleLayout;
    private LinearLayout videoLayout;
    private Handler	mHandler;
    private Vibrator mVibrator;
    private boolean m_TaskFlag;

    /**
     * toast picks which success text MSG_PLAYTYPE_SUCCESS shows; selectModeBck is the backup that
     * MSG_PLAYTYPE_FAIL restores into selectMode.
     */
    private int toast = 0;
    private int timerCnt = 0;
    private int selectMode = 0;
    private int selectModeBck = 0;
    private int cntTitle = 0;

    /**
     * Armed on ACTION_DOWN and cleared on ACTION_UP by this activity's onTouch, which also zeroes
     * timerCntButton on both.
     */
    private boolean startCntFlag = false;
    private int timerCntButton = 0;
    private int Heartbeat = 0;

    /**
     * Created with the activity, scheduled once in onCreate and cancelled only in onDestroy.
     */
    Timer		timerShow = new Timer();

    /**
     * Message codes posted by the timer task and dispatched in MsgCallBack on the UI thread; the
     * last two are handled there with success or failure toasts.
     */
    public static final int MSG_HIDE_VIDEO_TITLE	= 1;
    public static final int MSG_HIDE_HANDSHAKE 		= 2;
    public static final int MSG_SEND_TASK 			= 3;
    public static final int MSG_HIDE_ATTITUDE 		= 4;
    public static final int MSG_HALF_SECOND 		= 5;
    public static final int MSG_DISTANCE_UPDATA 	= 6;
    public static final int MSG_PLAYTYPE_SUCCESS    = 7;
    public static final int MSG_PLAYTYPE_FAIL       = 8;

    private boolean stopFlag = false;
    private boolean msgNeedSend = true;
    /**
     * Current pulse values of the two camera servos, starting at the 1500 centre that
     * resetAllServo restores; the fling handler keeps servo20Angle within 1000–2000 and
     * servo19Angle within 500–2500.
     */
    private int servo19Angle=1500;
    private int servo20Angle=1500;
    /**
     * -1 means no control has claimed touch input; onDirection claims it for the joystick and
     * ignores joystick events while another positive view id holds it.
     */
    private int touchViewId = -1;

    boolean isLongClick;
    boolean one=false;
    long timeDown;
    long timeMove;
    /**
     * Starts at 5, outside the 0–3 range, so the first tick after a direction is chosen counts as
     * a change.
     */
    int  lastHandShakeMsgType=5;    // 上一次处理的摇杆事件类型
    /**
     * control makes each tick resend a start Move for the held direction; one makes the tick send
     * a stop Move when the joystick value changes.
     */
    private boolean control=false;
    /**
     * speed is the fourth element of every Move array; direction_of is the heading of the last
     * start Move, reused by stop Moves so they carry the same heading.
     */
    private   int speed=50;   //运动速度
    private   int direction_of=0 ;   //运动方向
    /**
     * Reads the device IP from the "deviceip" extra and wires the views; the timer starts last,
     * after mHandler and titleLayout exist, because its task uses both.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_spiderpi_handling_control);
        Log.e("VideoActivity", "onCreate");

        // Created on the UI thread with its looper, so MsgCallBack runs there even though the
        // timer posts from its own thread.
        mHandler = new Handler(new MsgCallBack());

        DisplayMetrics metric = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metric);
        screenWidth = metric.widthPixels;  // 屏幕宽度（像素）
        screenHight = metric.heightPixels;  //屏幕高度
        Log.e("niubility","屏幕高：" + screenHight);
        mVibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        titleLayout = (RelativeLayout) findViewById(R.id.titleView);
        mVideoView = (WebView) findViewById(R.id.video);

        // The initial zoom percent is the smaller of two fits; for a 1080-high, 2340-wide screen,
        // 1080*100/480 = 225 and 2.8*2340*100/2560 ≈ 256, so the page opens at 225%.
        double screenPixels=Math.min(GuidanceAtivity.screenHigh*100/480.0,(2.8*GuidanceAtivity.screenWidth*100)/2560.0);
        mVideoView.setInitialScale((int)screenPixels);


        videoLayout	= (LinearLayout)findViewById(R.id.video_layout);

        RemoteControlView rcvRemote = (RemoteControlView) findViewById(R.id.rcv_remote);
        HandShake handShake = (HandShake) findViewById(R.id.hand_shake);
        HandShakeMsgType	= -2;
        // 摇杆方向监听
        handShake.setDirectionListener(this);

        Intent intent =  getIntent();
        _deviceIp = intent.getStringExtra("deviceip");

        // 实例化手势
        mGestureDetector = new GestureDetector(this, mOnGestureListener);
        mGestureDetector.setOnDoubleTapListener(mDoubleTapListener); //双击事件监听
        ibtn_left1 = (Button) findViewById(R.id.ibtn_left1);
        // Pressing sends a Move with third element -20 and last element 0; releasing or a
        // cancelled gesture sends the same array ending in 1. Returning false leaves the event for
        // the button's own handling.
        ibtn_left1.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch(event.getAction()){
                    case MotionEvent.ACTION_DOWN:
                        // 按下处理部分
                        int[] j1={4,0,-20,speed,0};
                        postRpc("Move", 1,j1 ,null,null);
                        Log.d("niubility","短按");
                        break;
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        // 松开处理部分
                        int[] j2={4,0,-20,speed,1};
                        postRpc("Move", 1,j2 ,null,null);
                        Log.d("niubility","停止");
                        break;
                }
                return false;
            }
        });

        ibtn_right1 = (Button) findViewById(R.id.ibtn_right1);
        // Same press and release pattern as the left button, with third element 20.
        ibtn_right1.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch(event.getAction()){
                    case MotionEvent.ACTION_DOWN:
                        // 按下处理部分
                        int[] j1={4,0,20,speed,0};
                        postRpc("Move", 1,j1 ,null,null);
                        break;
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        // 松开处理部分
                        int[] j2={4,0,20,speed,1};
                        postRpc("Move", 1,j2 ,null,null);
                        break;
                }
                return false;
            }
        });

        setVideoViewTouch(); // 视频界面手势处理
        SetTimerTaskShowHide(); // 定时器任务处理（包括标题栏自动隐藏）
    }

    private void playVibrator()
    {
        // 手机震动
        if (mVibrator != null) {
            this.mVibrator.vibrate(30);
        }
    }
    /**
     * Synchronized so joystick events update the touch owner and the shared joystick state one at
     * a time.
     */
    @Override
    public synchronized void onDirection(int direction) {
        if (touchViewId != R.id.hand_shake) {
            if (touchViewId > 0)
                return;
            touchViewId = R.id.hand_shake;
        }
        sendOrientionCmd(direction);
    }
    /**
     * 发送方向指令控制车移动
     */
    @SuppressWarnings("deprecation")
    private void sendOrientionCmd(int direction)
    {
        // Both -2 and -1 end a movement; a stop Move goes out only when the previous value was a
        // direction 0–3, so repeated releases send nothing more. Clearing control and one keeps
        // the next tick from resending a start Move.
        if (direction == -2)
        {
            if(HandShakeMsgType==0||HandShakeMsgType==1||HandShakeMsgType==2||HandShakeMsgType==3){
                /* 摇动电机结束，发送停止电机运行指令 */
                control=false;
                one=false;
                int[] j1={4,direction_of,0,speed,1};
                postRpc("Move", 1,j1 ,null,null);
                Delay.Delay_200();
            }
            HandShakeMsgType	=-2;
        } else if (direction == -1) {
            if (HandShakeMsgType==0||HandShakeMsgType==1||HandShakeMsgType==2||HandShakeMsgType==3){
                /* 摇杆复位，发送停止电机运行指令 */
                control=false;
                one=false;
                int[] j1={4,direction_of,0,speed,1};
                postRpc("Move", 1,j1 ,null,null);
                Delay.Delay_200();
            }
            HandShakeMsgType	=-1;
        } else if (direction == 0) {
            // A direction only records state; the Move itself is sent by the next
            // MSG_DISTANCE_UPDATA tick, at most about 100 ms later.
            Log.e("niubility","方向前进");
            control=true;
            HandShakeMsgType=0;
            one=true;
        } else if (direction == 2) {
            Log.e("niubility","方向向后");
            control=true;
            HandShakeMsgType=2;
            one=true;
        } else if (direction == 3) {
            Log.e("niubility","方向左转");
            HandShakeMsgType=3;
            control=true;
        } else if (direction == 1) {
            Log.e("niubility","方向右转");
            HandShakeMsgType=1;
            control=true;
            one=true;
        }
    }
    /**
     * Reloads the stream on every resume and asks the robot to load function 2 and stand; clearing
     * stopFlag lets the timer task work again after onPause.
     */
    @Override
    protected void onResume() {
        Log.e("VideoActivity", "onResume");
        url = "http://";
        url += _deviceIp;
        url +=":8080/?action=stream";

        mVideoView.loadUrl(url);
        mVideoView.setBackgroundColor(0); //背景色为透明
        super.onResume();

        stopFlag = false;

        int[] j1 = {2};
        postRpc("LoadFunc", 1,j1,null,null);
        int[] j2 = {100,4,1000};
        postRpc("Stand",1,j2,null,null);


    }

    /**
     * Closes any open sockets and sets stopFlag, which makes each timer tick return at once, so no
     * heartbeat or Move calls go out while paused; the timer thread keeps running.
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

    @Override
    protected void onDestroy() {
        // The timer is cancelled before the WebView is torn down, and the handler queue is emptied
        // last, so no message from a final tick reaches a destroyed view.
        timerShow.cancel();
        // Loading an empty page stops the video stream before the WebView is destroyed and the
        // field is nulled.
        mVideoView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
        mVideoView.clearCache(true);
        mVideoView.destroy();
        mVideoView = null;
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * 设置视频界面的触摸事件监听
     */
    public void setVideoViewTouch() {
        // Both listeners pass every event to the shared detector and return true; consuming
        // ACTION_DOWN is what makes Android deliver the later move and up events a fling needs.
        videoLayout.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View arg0, MotionEvent event) {
                mGestureDetector.onTouchEvent(event);
                return true;
            }
        });

        mVideoView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                mGestureDetector.onTouchEvent(event);
                return true;
            }
        });
    }

    /**
     * Runs on double tap: both angles go back to 1500 and one SetPWMServo call carries both
     * values, so the next fling steps from the centre.
     */
    private void resetAllServo() {
        servo20Angle=1500;
        servo19Angle=1500;
        int[] j1={1000,2,1,1500,2,1500};
        postRpc("SetPWMServo", 1,j1 ,null,null);
        Delay.Delay_100();
    }

    /** 实现手势接口 */
    private GestureDetector.OnGestureListener mOnGestureListener = new GestureDetector.OnGestureListener() {

        // 用户轻触触摸屏，由1个MotionEvent ACTION_DOWN触发,点击屏幕后立刻抬起，不会移动到其它位置
        @Override
        public boolean onSingleTapUp(MotionEvent event)
        {
            Log.i("VideoPlay", "onSingleTapUp: " + event.toString());
            // Any tap shows the title bar and zeroes cntTitle, restarting the timer's hide
            // countdown of about 25 s.
            titleLayout.setVisibility(View.VISIBLE);
            cntTitle = 0;
            return false;
        }

        // 用户按下触摸屏、快速移动后松开,由1个MotionEvent ACTION_DOWN, 多个ACTION_MOVE, 1个ACTION_UP触发
        // e1：第1个ACTION_DOWN MotionEvent
        // e2：最后一个ACTION_MOVE MotionEvent
        // velocityX：X轴上的移动速度，像素/秒
        // velocityY：Y轴上的移动速度，像素/秒
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                               float velocityY) {
            Log.i("VideoPlay", "onFling: " + e1.toString() + ", "+ e2.toString());
            // The axis with more travel decides the servo; a fling counts only if it moved more
            // than 20 px and faster than 200 px/s on that axis.
            if(absDiff(e1.getY(),e2.getY())>absDiff(e2.getX(),e1.getX())){
                /**上下方向滑动**/
                if(absDiff(e2.getY(), e1.getY())>FLING_MIN_DISTANCE && Math.abs(velocityY) > FLING_MIN_VELOCITY){
                    if(e2.getY() > (e1.getY())){
                        /**向下滑动**/
                        if( servo20Angle==minAngle_vertical){
                            msgNeedSend=false; // 已到极限位置
                        }
                        servo20Angle-=servoStep;
                        if(servo20Angle<minAngle_vertical){
                            servo20Angle=minAngle_vertical;
                        }
                    }else{
                        /**向上滑动**/
                        if(servo20Angle==maxAngle_vertical){
                            msgNeedSend=false; // 已到极限位置
                        }
                        servo20Angle+=servoStep;
                        if(servo20Angle > maxAngle_vertical){
                            servo20Angle = maxAngle_vertical;
                        }
                    }

                    // msgNeedSend is set back to true here, so the next fling that is not at a
                    // limit sends again.
                    if(msgNeedSend==false){
                        msgNeedSend=true;
                        playVibrator();
                    }else{
                        int[] j={20, 1, 1, servo20Angle};
                        postRpc("SetPWMServo", 1,j ,null,null);
                        Log.d("niubility","走了头部" + servo20Angle);
                    }
                }
            }else{
                /**左右方向滑动**/
                if(absDiff(e1.getX(),e2.getX())>FLING_MIN_DISTANCE && Math.abs(velocityX) > FLING_MIN_VELOCITY){

                    // A rightward fling lowers servo19Angle and a leftward one raises it, with the
                    // same limit handling as the vertical axis.
                    if(e2.getX()>(e1.getX())){
                        /**向右滑动**/
                        if(servo19Angle== minAngle_horizontal){
                            msgNeedSend=false; // 已到极限位置
                        }

                        servo19Angle-=servoStep;
                        if(servo19Angle< minAngle_horizontal){
                            servo19Angle= minAngle_horizontal;
                        }
                    }else{
                        /**向左滑动**/
                        if(servo19Angle== maxAngle_horizontal){
                            msgNeedSend=false; // 已到极限位置
                        }

                        servo19Angle+=servoStep;
                        if(servo19Angle> maxAngle_horizontal){
                            servo19Angle= maxAngle_horizontal;
                        }
                    }

                    if(msgNeedSend==false){
                        msgNeedSend=true;
                        playVibrator();
                    }else{
                        // Differs from the vertical call only in its third element, 2 instead of
                        // 1.
                        int[] j={20, 1, 2, servo19Angle};
                        postRpc("SetPWMServo", 1,j ,null,null);
                    }
                }
            }
            return false;
        }

        // 用户长按触摸屏时触发
        @Override
        public void onLongPress(MotionEvent event) {
            Log.i("VideoPlay", "onLongPress: " + event.toString());
        }

        // 用户按下触摸屏，并拖动，由1个MotionEvent ACTION_DOWN, 多个ACTION_MOVE触发
        //e1：第1个ACTION_DOWN MotionEvent
        //e2：最后一个ACTION_MOVE MotionEvent
        //distanceX：滑动的距离
        //distanceY：滑动的距离
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            Log.i("VideoPlay", "onScroll: " + e1.toString() + ", " + e2.toString());
            return false;
        }

        // 用户按下触摸屏时触发
        @Override
        public boolean onDown(MotionEvent event) {
            // Pressing anywhere on the video also shows the title bar and restarts its countdown.
            titleLayout.setVisibility(View.VISIBLE);
            cntTitle = 0;
            return false;
        }

        // 用户（手指）按下触摸屏，尚未松开或拖动，由1个MotionEvent ACTION_DOWN触发
        //注意和onDown()的区别，强调的是没有松开或者拖动的状态
        @Override
        public void onShowPress(MotionEvent event) {
            Log.i("VideoPlay", "onShowPress: " + event.toString());

        }

    };

    /* 实现双击接口 */
    private GestureDetector.OnDoubleTapListener mDoubleTapListener = new GestureDetector.OnDoubleTapListener() {

        // 确认为单击（非双击）时触发
        @Override
        public boolean onSingleTapConfirmed(MotionEvent event) {
            Log.i("LOG_TAG", "onSingleTapConfirmed: " + event.toString());
            return false;
        }

        // 双击的第二下Touch down和move和up都会触发，可用e.getAction()区分
        @Override
        public boolean onDoubleTapEvent(MotionEvent event) {
            // This callback fires for the down, move and up of the second tap, and each call runs
            // resetAllServo.
            Log.i("LOG_TAG", "onDoubleTapEvent: " + event.toString());
            resetAllServo();
            return false;
        }

        // 用户双击触摸屏时触发
        @Override
        public boolean onDoubleTap(MotionEvent event) {
            Log.i("LOG_TAG", "onDoubleTap: " + event.toString());
            return false;
        }
    };

    /**
     * Fetching and saving run on a new thread because Android rejects network access on the UI
     * thread; any exception ends the attempt with no message shown.
     */
    private void getBitmap() {

        new Thread() {
            @Override
            public void run() {
                InputStream in = null;
                try {
                    String url = "http://";
                    url += _deviceIp;
                    url += ":8080/?action=snapshot";
                    in = new URL(url).openStream();
                    Log.d("niubility","inputstream  : = " + (in == null));
                    if (in != null) {
                        Bitmap bmp = BitmapFactory.decodeStream(in);
                        in.close();
                        if (bmp == null) return;
                        String time = new SimpleDateFormat("HH-mm-ss").format(new Date(System.currentTimeMillis()));
                        // A missing folder gives 1; opening the file below then throws, so the catch
                        // ends the attempt.
                        // 从已有文件名中找出最大序号，新照片序号取其加一
                        int MaxPicNum = DisplayUtils.nextPhotoNumber(new File(MainActivity.photofile_path));
                        FileOutputStream photofile;
                        // Numbers below 10 get a leading zero: 7 gives "IMG _07  <HH-mm-ss>.jpg",
                        // 12 gives "IMG _12  <HH-mm-ss>.jpg".
                        if (MaxPicNum < 10) {
                            photofile = new FileOutputStream(MainActivity.photofile_path + "/IMG _0" + MaxPicNum + "  " + time + ".jpg");
                        } else {
                            photofile = new FileOutputStream(MainActivity.photofile_path + "/IMG _" + MaxPicNum + "  " + time + ".jpg");
                        }
                        if (photofile != null) {
                            // Quality 100 writes the JPEG at the highest setting the encoder
                            // takes.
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
                            // The toast has to be posted to the UI thread because this code runs
                            // on the worker thread.
                            runOnUiThread(() -> Toast.makeText(getBaseContext(), getString(R.string.video_take_photo_text) + MainActivity.photofile_path, Toast.LENGTH_LONG).show());
                        }
                    }
                } catch (Exception e1) {

                }
            }
        }.start();
    }

    /* 断开所有连接 */
    private void disconnectAllSocket() {

        // Each socket is nulled after closing, so a second call does nothing.
        if (null != playTypeSocket) {
            playTypeSocket.Close();
            playTypeSocket = null;
        }
        if (null != dataSocket) {
            dataSocket.Close();
            dataSocket = null;
        }
    }

    TcpSocket playTypeSocket = null;
    TcpSocket dataSocket = null;

    /**
     * Every robot command passes through here: the URL is rebuilt from _deviceIp on each call, and
     * the method name, type and arrays go to the network library's RPC builder; every call here
     * passes null for the last two arrays. SetPWMServo calls are followed by Delay_100.
     */
    private void postRpc(String method,int type,int[] max,String[] min,float[] cen)
    {
        urll ="http://";
        urll+=  _deviceIp;
        urll+= ":9030/";
        ZyNetHttps.getInstances().newBuilder(urll,method).tag(this).type(type).params_array(max, min, cen).RPC();
        String s=method;
        if(s.equals("SetPWMServo")){
            Delay.Delay_100();
        }

    }

    /* 返回键触发事件 */
    @Override
    public void onBackPressed() {
        // Clears needScan and sends UnloadFunc with type 1 before finishing; the exit button does
        // the same with type 2.
        MainActivity.needScan = false;
        int[] j={};
        postRpc("UnloadFunc", 1,j ,null,null);
        finish();
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()) {
            case R.id.left_button:   //退出
                MainActivity.needScan = false;
                int[] j = {};
                Log.d("niubility", "退出");
                postRpc("UnloadFunc", 2, j, null, null);
                this.finish();
                break;
            // Sends the same Stand arguments as onResume.
            case R.id.ibtn_middle1:   //站立
                int[] j1 = {100,4,1000};
                postRpc("Stand", 1, j1, null, null);
                break;
            // bt_1 and bt_2 send Transport with 1 and 0.
            case R.id.bt_1:
                int[] j2 = {1};
                postRpc("Transport", 1, j2, null, null);

                break;
            case R.id.bt_2:
                int[] j3 = {0};
                postRpc("Transport", 1, j3, null, null);
                break;
            case R.id.bt_3:   //使用说明
                View view = LayoutInflater.from(SpiderPi_Handling_Control_Activity.this).inflate(R.layout.dialog_tankpi_instructions, null);
                final AlertDialog dialog = new AlertDialog.Builder(this, R.style.Dialog_Fullscreen).setView(view).create();
                ImageView imageView = (ImageView) view.findViewById(R.id.im1);
                Locale locale;
                // getLocales exists from API 24 (N); older versions read the deprecated locale
                // field instead.
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    locale = getResources().getConfiguration().getLocales().get(0);
                } else {
                    locale = getResources().getConfiguration().locale;
                }
                String language = locale.toLanguageTag(); // 获得当前语言
                // Any language tag containing "zh", such as zh-CN or zh-TW, gets the Chinese
                // instruction image; every other tag gets the English one.
                if(language.contains("zh")) {  // 中文设置背景
                    imageView.setImageResource(R.drawable.spiderpi_instructions_handling_dialog);
                }else{  // 英语设置背景
                    imageView.setImageResource(R.drawable.spiderpi_instructions_handling_dialog_en);
                }
                Button button = (Button) view.findViewById(R.id.bt1);
                button.setOnClickListener(new OnClickListener() {    // 确定按钮
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();// 隐藏dialog
                    }
                });
                dialog.show();
                break;
            case R.id.hide_view:    // 隐藏视频上边布局
                titleLayout.setVisibility(View.GONE);
                break;
            case R.id.video_take_photo:
                getBitmap();
                // The confirmation is shown by the background thread once the photo is written.
                break;

        }

    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        v.getId();
        // Stops the parent from intercepting, so a drag that starts here keeps coming to this
        // view; returning false leaves click handling to the view.
        v.getParent().requestDisallowInterceptTouchEvent(true);
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            Log.d("niubility","开始");
            startCntFlag = true;
            timerCntButton = 0;
        }else if (event.getAction() == MotionEvent.ACTION_UP) {
            Log.d("niubility","停下来");
            startCntFlag = false;
            timerCntButton = 0;
        }
        return false;
    }

    /* 定时任务：标题栏自动隐藏、心跳与运动指令 */
    private void SetTimerTaskShowHide() {
        // Runs every 100 ms on the Timer's thread and only posts messages, so view changes and RPC
        // calls happen in MsgCallBack on the UI thread. cntTitle counts ticks while the title is
        // visible; past 250 ticks, about 25 s, it is hidden.
        timerShow.schedule(new TimerTask() {
            @Override
            public void run() {
                if(stopFlag) {
                    return;
                }
                if(titleLayout.getVisibility() == View.VISIBLE) {
                    cntTitle++;
                    if(cntTitle > 250) {
                        Message msg = new Message();
                        msg.what = MSG_HIDE_VIDEO_TITLE;
                        mHandler.sendMessage(msg);
                        cntTitle = 0;
                    }
                } else {
                    cntTitle = 0;
                }

                // MSG_SEND_TASK and MSG_DISTANCE_UPDATA go out every tick, and MSG_HALF_SECOND
                // every third tick, so every 300 ms.
                Message msg = new Message();
                msg.what = MSG_SEND_TASK;
                mHandler.sendMessage(msg);

                timerCnt++;

                if(timerCnt >= 3) {
                    Message msg1 = new Message();
                    msg1.what = MSG_HALF_SECOND;
                    mHandler.sendMessage(msg1);
                    timerCnt = 0;
                }


                Message msg1 = new Message();
                msg1.what = MSG_DISTANCE_UPDATA;
                mHandler.sendMessage(msg1);
            }
        }, 0, 100);
    }

    /**
     * Returns |i - j| for floats; 3 and 8 give 5 in either order.
     */
    private float absDiff(float i,float j){
        if(i>j){
            return (i-j);
        }else{
            return (j-i);
        }
    }

    /**
     * Runs on the UI thread; returning true marks every message as handled, so the Handler does
     * nothing further with it.
     */
    class MsgCallBack implements Handler.Callback{
        @Override
        public boolean handleMessage(Message msg) {
            switch(msg.what) {
                case MSG_HIDE_VIDEO_TITLE:
                    titleLayout.setVisibility(View.GONE);
                    break;
                case MSG_SEND_TASK:
                    // Flips m_TaskFlag on every tick.
                    m_TaskFlag = !m_TaskFlag;
                    break;

                case MSG_HALF_SECOND:
                    // 发送心跳包
                    Heartbeat++;
                    if(Heartbeat>6) {
                        int[] j={};
                        postRpc("Heartbeat", 1,j ,null,null);
                        Heartbeat=0;
                    }

                    break;


                case MSG_DISTANCE_UPDATA:
                    // A changed joystick value during a movement first sends a stop Move with the
                    // old heading; going from type 0 to type 1 at speed 50 sends {4,0,0,50,1} and
                    // then {4,270,0,50,0} in the same tick.
                    if(one && lastHandShakeMsgType!=HandShakeMsgType){
                        int[] j1={4,direction_of,0,speed,1};
                        postRpc("Move", 1,j1 ,null,null);
                    }
                    // While control is set, a start Move for the current heading is resent every
                    // tick, about ten per second; types 0, 1, 2 and 3 map to headings 0, 270, 180
                    // and 90.
                    if(control){
                        int type = HandShakeMsgType;
                        if (type >= 0 && type <= 3) {
                            switch (type) {
                                case 0:direction_of=0;   break;
                                case 1:direction_of=270; break;
                                case 2:direction_of=180; break;
                                case 3:direction_of=90;  break;
                            }
                            int[] j2={4,direction_of,0,speed,0};
                            postRpc("Move", 1,j2,null,null);
                        }
                    }
                    // Saved after both sends, so the next tick compares against the value used in
                    // this one.
                    lastHandShakeMsgType=HandShakeMsgType;
                    break;

                case MSG_PLAYTYPE_SUCCESS:
                    // 保存到选择视频格式
                    selectModeBck = selectMode;
                    if(toast == 0) {
                        Toast_xiaomi.setToast(getBaseContext(), R.string.play_success);
                    } else if(toast == 1) {
                        Toast_xiaomi.setToast(getBaseContext(), R.string.email_set_ok);
                    }
                    break;

                case MSG_PLAYTYPE_FAIL:
                    // 恢复旧的选择
                    selectMode = selectModeBck;
                    Toast_xiaomi.setToast(getBaseContext(), R.string.play_fail);
                    break;
            }
            return true;
        }
    }

}
