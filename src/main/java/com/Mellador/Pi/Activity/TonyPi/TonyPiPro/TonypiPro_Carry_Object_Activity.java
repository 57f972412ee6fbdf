/*
 * Shows a robot's camera stream in a WebView and drives an object-carrying function on the robot
 * through HTTP RPC calls to the device address passed in the launching Intent. Entering the screen
 * loads the function, the switch starts or stops it, and leaving through back or the left button
 * unloads it. Vertical flings on the video area step servo 20 up or down within fixed limits, and
 * a double tap resets it. A 50 ms Timer posts messages to a main-thread Handler, which hides the
 * title bar after a period without touches and sends a periodic Heartbeat RPC. The Timer runs from
 * onCreate until onDestroy, and stopFlag silences it while the activity is paused.
 */
package com.Mellador.Pi.Activity.TonyPi.TonyPiPro;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.Mellador.Pi.Delay;
import com.Mellador.Pi.GuidanceAtivity;
import com.Mellador.Pi.MainActivity;
import com.Mellador.Pi.R;
import com.Mellador.Pi.connect.TcpSocket;
import com.Mellador.Pi.utils.DisplayUtils;
import com.Mellador.Pi.utils.Toast_xiaomi;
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

/**
 * The activity is its own click listener, so onClick handles the buttons that point to it. Gesture
 * listeners and the Timer share cntTitle, servo20Angle and the Handler with this class.
 */
public class TonypiPro_Carry_Object_Activity extends Activity implements View.OnTouchListener, View.OnClickListener {

    /**
     * Message codes handled by MsgCallBack. The timer in SetTimerTaskShowHide posts
     * HIDE_VIDEO_TITLE, SEND_TASK and HALF_SECOND.
     */
    public static final int MSG_HIDE_VIDEO_TITLE         = 0x01;         //移除title
    public static final int MSG_HIDE_HANDSHAKE           = 0x02;
    public static final int MSG_SEND_TASK                = 0x03;
    public static final int MSG_HIDE_ATTITUDE            = 0x04;
    public static final int MSG_HALF_SECOND              = 0x05;
    public static final int MSG_DISTANCE_UPDATA          = 0x06;
    public static final int MSG_PLAYTYPE_SUCCESS         = 0x07;
    public static final int MSG_PLAYTYPE_FAIL            = 0x08;

    private WebView   mVideoView;
    private String url;
    private String urll;
    private String _deviceIp = "";
    private boolean m_TaskFlag;

    private Handler    mHandler;

    private LinearLayout videoLayout;

    private RelativeLayout titleLayout;

    private int first_time = 0;
    TcpSocket playTypeSocket = null;
    private int timerCnt = 0;
    private int Heartbeat = 0;
    private int Instruction_number = 0;
    private int selectMode = 0;
    private int selectModeBck= 0;
    private int cntTitle = 0;
    Timer timerShow = new Timer();
    private boolean stopFlag = false;

    //手势控制变量
    private static final int FLING_MIN_DISTANCE = 20;
    /**
     * A fling counts only if it covers more than FLING_MIN_DISTANCE pixels vertically and its
     * vertical velocity from GestureDetector, in pixels per second, exceeds this value.
     */
    private static final int FLING_MIN_VELOCITY = 200;

    /**
     * servo20Angle is kept inside this closed range, and each accepted fling moves it by one
     * servoStep.
     */
    static final int minAngle_vertical = 1000;//最小角度
    static final int maxAngle_vertical = 2000;//最大角度
    static final int servoStep = 50;   //舵机旋转步长
    /**
     * Normally true. onFling sets it false only when a step starts at a limit, and sets it back to
     * true at once after vibrating.
     */
    private boolean msgNeedSend = true;
    /**
     * Start value for the head servo. It is restored when the switch is turned off and by
     * resetAllServo.
     */
    private int servo20Angle = 1800;
    private Vibrator mVibrator;
    private SwitchButton switchButton;
    private GestureDetector mGestureDetector = null;
    private GestureDetector.OnGestureListener mOnGestureListener = new GestureDetector.OnGestureListener() {

        /**
         * 按下时会执行
         * @param e MotionEvent
         * @return boolean
         */
        @Override
        public boolean onDown(MotionEvent e) {

            titleLayout.setVisibility(View.VISIBLE);
            cntTitle = 0;
            return false;
        }

        /**
         * 手指长时间按住时调用此方法
         * @param e MotionEvent
         */
        @Override
        public void onShowPress(MotionEvent e) {
            Log.i("VideoPlay", "onShowPress: " + e.toString());
        }

        /**
         * 按下后抬起时（‘点击’手势）调用此方法（长按除外）
         * @param e MotionEvent
         * @return boolean
         */
        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            Log.i("VideoPlay", "onSingleTapUp: " + e.toString());
            titleLayout.setVisibility(View.VISIBLE);
            cntTitle = 0;
            return false;
        }

        /**
         * 按下后移动时调用此方法
         * @param e1 MotionEvent
         * @param e2 MotionEvent
         * @param distanceX float
         * @param distanceY float
         * @return boolean
         */
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            Log.i("VideoPlay", "onScroll: " + e1.toString() + ", " + e2.toString());
            return false;
        }

        /**
         * 长按时调用此方法
         * @param e MotionEvent
         */
        @Override
        public void onLongPress(MotionEvent e) {
            Log.i("VideoPlay", "onLongPress: " + e.toString());
        }

        /**
         * 短时间按住后滑动时（松开手指后）调用此方法
         * @param e1 MotionEvent
         * @param e2 MotionEvent
         * @param velocityX float
         * @param velocityY float
         * @return boolean
         */
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

            Log.i("VideoPlay", "onFling: " + e1.toString() + ", " + e2.toString());
            // Mostly horizontal flings are ignored, because only a fling whose vertical span
            // exceeds its horizontal span can move the servo.
            if (absDiff(e1.getY(), e2.getY()) > absDiff(e2.getX(), e1.getX())) {

                if (absDiff(e2.getY(), e1.getY()) > FLING_MIN_DISTANCE && Math.abs(velocityY) >FLING_MIN_VELOCITY) {

                    // Screen Y grows downward, so a downward fling lowers the value and an upward
                    // fling raises it.
                    if (e2.getY() > e1.getY()) {

                        // The limit is checked before stepping. At the limit the step overshoots
                        // and the clamp below pulls it back, so the value stays the same and the
                        // flag blocks the RPC.
                        if (servo20Angle == minAngle_vertical) msgNeedSend=false;
                        servo20Angle = servo20Angle - servoStep;

                        if (servo20Angle < minAngle_vertical) {

                            servo20Angle = minAngle_vertical;
                        }
                    } else {
                        if (servo20Angle == maxAngle_vertical) msgNeedSend=false;
                        servo20Angle = servo20Angle + servoStep;

                        if (servo20Angle > maxAngle_vertical) {

                            servo20Angle = maxAngle_vertical;
                        }
                    }

                    // Example: at 1000 a downward fling gives 950, which is clamped to 1000, and
                    // the device vibrates instead of sending. At 1800 an upward fling sends
                    // SetPWMServo with 1850.
                    if (!msgNeedSend){

                        msgNeedSend = true;
                        playVibrator();
                    }else {

                        int[] angle = new int[]{20, 1, 1, servo20Angle};
                        postRpc("SetPWMServo", 0x01, angle, null, null);
                        Log.d("niubility","走了头部"+servo20Angle);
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
        public boolean onDoubleTapEvent(MotionEvent e) {
            Log.i("LOG_TAG", "onDoubleTapEvent: " + e.toString());
            // GestureDetector calls this for each event of the second tap (down, any moves, up),
            // so one double tap can send the reset RPC more than once.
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
     * Returns the absolute difference, the same as Math.abs(x - y).
     */
    private float absDiff(float x, float y) {

        if (x > y) {
            return x - y;
        } else {
            return y - x;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tonypi_object_carry);
        Log.e("VideoActivity", "onCreate");

        // Created in onCreate on the main thread, so this Handler uses the main looper. Messages
        // posted from the Timer thread are therefore handled where views may be changed.
        mHandler = new Handler(new MsgCallBack());

        titleLayout = (RelativeLayout) findViewById(R.id.titleView);
        mVideoView = (WebView) findViewById(R.id.video);
        // Scales the WebView as a percentage from the screen size. Example: a screen height of
        // 1080 gives 225, and a width of 2400 gives about 267.9, so the initial scale is 225.
        double scan = Math.min(100.0 * GuidanceAtivity.screenHigh / 480,3.0 * 100.0 * GuidanceAtivity.screenWidth / 2688);
        mVideoView.setInitialScale((int) scan);

        videoLayout = (LinearLayout) findViewById(R.id.video_layout);

        switchButton = (SwitchButton) findViewById(R.id.switch_button);
        switchButton.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SwitchButton view, boolean isChecked) {

                // Instruction_number records which toast to show if a MSG_PLAYTYPE_SUCCESS message
                // arrives later. Both calls use message type 5.
                if(isChecked)
                {
                    Instruction_number = 1;
                    postRpc("StartFunc",5,null,null,null);
                    Toast.makeText(getBaseContext(),"Start Carrying",Toast.LENGTH_SHORT).show();
                }else
                {
                    Instruction_number = 2;
                    postRpc( "StopFunc",5,null,null,null);
                    Toast_xiaomi.setToast(getBaseContext(),R.string.tonypi_end_face);
                    // Resets only the local angle. No servo RPC is sent here.
                    servo20Angle = 1800;

                }
            }
        });


        // Both the stream URL and the RPC URL are built from this value. If the extra is missing,
        // string concatenation inserts "null" as the host.
        _deviceIp = getIntent().getStringExtra("deviceip");
        mGestureDetector = new GestureDetector(this, mOnGestureListener);
        mGestureDetector.setOnDoubleTapListener(mDoubleTapListener);
        setVideoViewTouch();
        // The Timer is scheduled only once, here. onPause and onResume just toggle stopFlag.
        SetTimerTaskShowHide();
    }

    @Override
    protected void onResume() {

        Log.e("VideoActivity", "onResume");
        // The stream is reloaded on every resume because onPause does not keep it. Port 8080
        // serves the video and port 9030 serves the RPC calls.
        url = "http://";
        url += _deviceIp;
        url += ":8080/?action=stream";
        Uri uri = Uri.parse(url);
        mVideoView.loadUrl(url);
        mVideoView.setBackgroundColor(0); // 设置背景色
        super.onResume();

        stopFlag = false;
        // Asks the device to load its function with argument 8 each time the screen returns to the
        // foreground.
        postRpc("LoadFunc", 0x01, new int[]{8},null,null);

    }

    @Override
    protected void onPause() {

        // Setting stopFlag makes each timer tick return early, so no title hiding or heartbeat
        // happens while paused.
        disconnectAllSocket();

        this.stopFlag = true;
        super.onPause();
    }

    @Override
    protected void onStop() {

        super.onStop();
    }

    @Override
    protected void onDestroy() {

        // Loading a blank page first ends the stream before the WebView is destroyed.
        mVideoView.loadDataWithBaseURL(null, "", "text/html", "utf-8",null);
        //清除网页访问留下的缓存
        //由于内核缓存是全局的因此这个方法不仅仅针对webview而是针对整个应用程序.
        mVideoView.clearCache(true);
        mVideoView.removeAllViews();
        mVideoView.destroy();
        mVideoView = null;
        // Cancelling the timer and clearing the Handler keeps queued hide messages from reaching
        // views after destroy.
        timerShow.cancel();
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * Takes no action on any event and returns false, so the event is not consumed.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {

        if (event.getAction() == KeyEvent.ACTION_DOWN) {

        } else if (event.getAction() == KeyEvent.ACTION_UP) {

        } else {

        }
        return false;
    }

    /**
     * Gestures come only from videoLayout. Touches on the WebView just show the title and restart
     * its hide count.
     */
    public  void setVideoViewTouch(){

        videoLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // Every event is forwarded so the detector can see complete down, move and up
                // sequences. Returning true keeps the layout receiving the rest of each gesture.
                mGestureDetector.onTouchEvent(event);
                return true;
            }
        });

        // Returning true consumes the event, so the WebView does not scroll or zoom the stream
        // page.
        mVideoView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Log.d("niubility","点点点");
                titleLayout.setVisibility(View.VISIBLE);
                cntTitle = 0;
                return true;
            }
        });
    }
    /**
     * Sets the local angle back to 1800 and sends a SetPWMServo request whose first element is
     * 1000, not the 20 used by onFling, followed by the Delay.Delay_100 call.
     */
    private void resetAllServo() {
        servo20Angle = 1800;
        postRpc("SetPWMServo", 0x01, new int[]{1000,1,1,1800}, null,null);
        Delay.Delay_100();
    }
    /**
     * A 30 ms pulse, which happens only when mVibrator is non-null.
     */
    private void playVibrator() {

        if (mVibrator != null) {
            mVibrator.vibrate(30);
        }
    }
    private void getBitmap() {

        // Network I/O is not allowed on the main thread, so the snapshot is fetched here. Any
        // exception ends the save silently.
        new Thread(){
            public void run() {

                String url;
                try {
                    url = "http://";
                    url += _deviceIp;
                    url += ":8080/?action=snapshot";
                    URL imgUrl = new URL(url);
                    InputStream is = imgUrl.openStream();
                    if (is != null) {

                        Bitmap bmp = BitmapFactory.decodeStream(is);
                        is.close();
                        if (bmp == null) return;
                        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH-mm-ss");
                        Date date = new Date(System.currentTimeMillis());
                        String str = simpleDateFormat.format(date);
                        // The next photo number is one more than the highest existing number. For example,
                        // "IMG _07  10-20-30.jpg" gives 8. An empty folder starts at 1.
                        int filesNumStart = DisplayUtils.nextPhotoNumber(new File(MainActivity.photofile_path));
                        FileOutputStream photofile;
                        // Numbers below 10 get a leading zero. For example, 7 at 14:05:09 gives
                        // "IMG _07  14-05-09.jpg", and 12 gives "IMG _12  14-05-09.jpg".
                        if (filesNumStart <10) {

                            photofile = new FileOutputStream(MainActivity.photofile_path + "/IMG _0" + filesNumStart +"  "+ str + ".jpg");
                        } else {

                            photofile = new FileOutputStream(MainActivity.photofile_path + "/IMG _" + filesNumStart + "  " + str + ".jpg");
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
                            // The toast must be posted back to the UI thread because this code
                            // runs on the worker thread.
                            runOnUiThread(() -> Toast.makeText(getBaseContext(), getString(R.string.video_take_photo_text) + MainActivity.photofile_path,Toast.LENGTH_LONG).show());
                        }
                    }
                } catch (Exception e) {

                }
            }
        }.start();
    }

    /**
     * Rebuilds the RPC URL on each call from _deviceIp. tag(this) binds the request to this
     * activity, and msgtype is passed as the request type.
     */
    private void postRpc(String function,
                         int msgtype, int[] args, String[] strings, float[] floats) {

        urll = "http://";
        urll += _deviceIp;
        urll += ":9030/";

        ZyNetHttps.getInstances()
                .newBuilder(urll, function)  // *URL & *API
                .tag(this)                      // 参数绑定key
                .type(msgtype)                  // 请求msgtype
                .params_array(args , strings, floats)
                .RPC();
    }

    /**
     * playTypeSocket is closed and nulled, so a repeated call does nothing.
     */
    private void disconnectAllSocket() {

        if (playTypeSocket != null) {
            playTypeSocket.Close();
            playTypeSocket = null;
        }
    }

    /**
     * 05 is an octal literal equal to 5, the same type the left button uses for UnloadFunc.
     */
    public void onBackPressed() {

        MainActivity.needScan = false;
        postRpc("UnloadFunc",05,null,null,null);
        finish();
    }

    /**
     * Runs on the main thread. Returning true marks every message as handled, including unknown
     * codes.
     */
    class MsgCallBack implements Handler.Callback {

        public boolean handleMessage(Message msg) {

            switch (msg.what) {

                case MSG_HIDE_VIDEO_TITLE:

                    titleLayout.setVisibility(View.GONE);
                    break;

                case MSG_HIDE_ATTITUDE:
                    break;

                case MSG_HIDE_HANDSHAKE:
                    break;

                case MSG_DISTANCE_UPDATA:
                    break;

                case MSG_SEND_TASK: {
                    // Toggled once per 50 ms timer tick.
                    m_TaskFlag = !m_TaskFlag;
                }
                break;

                case MSG_PLAYTYPE_SUCCESS:
                {
                    // A success saves the current mode as the fallback that a later failure
                    // restores.
                    selectModeBck = selectMode;

                    switch (Instruction_number){

                        case 0:     Toast_xiaomi.setToast(getBaseContext(),R.string.play_success);      break;
                        case 1:     Toast_xiaomi.setToast(getBaseContext(),R.string.start_tracking_gesture);                break;
                        case 2:     Toast_xiaomi.setToast(getBaseContext(),R.string.stop_tracking_gesture);      break;
                    }
                    break;
                }

                case MSG_PLAYTYPE_FAIL:

                    selectMode = selectModeBck;
                    Toast_xiaomi.setToast(getBaseContext(),R.string.play_fail);
                    break;

                case MSG_HALF_SECOND: {

                    // HALF_SECOND arrives every 6 ticks, which is 300 ms, so the Heartbeat RPC
                    // goes out every 4 of those, about every 1.2 s.
                    Heartbeat++;                                //心跳
                    if (Heartbeat >= 4) {

                        int[] array=new int[]{};
                        postRpc("Heartbeat",01,array,null,null);
                        Heartbeat = 0;
                    }
                }
                break;

                default:
                    break;
            }
            return true;
        }
    }

    public  void onClick(View v){

        switch (v.getId())
        {

            case R.id.bt_1:

                AlertDialog instruction_alert_dialog;
                View view_dialog_instruction = LayoutInflater.from(this).inflate(R.layout.dialog_tankpi_instructions, null);
                AlertDialog.Builder builder_instruction = new AlertDialog.Builder(this,R.style.Dialog_Fullscreen).setView(view_dialog_instruction);
                instruction_alert_dialog = builder_instruction.create();
                // The local variable is copied into a final-use variable so the anonymous click
                // listener can capture it and dismiss the dialog.
                AlertDialog finalCarry_alert_dialog = instruction_alert_dialog;
                Button bt1 = (Button) view_dialog_instruction.findViewById(R.id.bt1);
                ImageView im1 = (ImageView)view_dialog_instruction.findViewById(R.id.im1);
                Drawable im1_drawable = ContextCompat.getDrawable(getApplicationContext(),R.drawable.tankpi_instructions_dialog);     //获取导航图片
                im1.setImageDrawable(im1_drawable);
                bt1.setOnClickListener(new View.OnClickListener()
                {

                    public void onClick(View v)
                    {
                        finalCarry_alert_dialog.dismiss();
                    }
                });
                instruction_alert_dialog.show();
                break;

            case R.id.left_button:

                MainActivity.needScan = false;
                postRpc("UnloadFunc", 0x05, null, null, null);
                finish();
                // Runs after finish() has been called, which only schedules the activity to close.
                first_time = 0;
                break;

            case R.id.contact_button:
                ContactDialog.createDialog(getFragmentManager());
                break;

            case R.id.video_take_photo:

               getBitmap();
               // The confirmation is shown by the background thread once the photo is written.
                break;

            case R.id.hide_view:
                titleLayout.setVisibility(View.GONE);
                break;

            default:
                break;
        }
    }

    /**
     * Runs every 50 ms starting at once, on the Timer's own thread. Views are changed only through
     * mHandler.
     */
    private void SetTimerTaskShowHide() {

        timerShow.schedule(new TimerTask() {

            public void run() {

                if (stopFlag) {
                    return;
                }

                if (titleLayout.getVisibility() == View.VISIBLE) {

                    cntTitle ++;
                    // The count grows only while the title is visible and is reset by touches. It
                    // hides the title on the 501st tick, about 25 s after the last touch.
                    if (cntTitle > 500) {

                        Message msg = new Message();
                        msg.what = MSG_HIDE_VIDEO_TITLE;
                        mHandler.sendMessage(msg);
                        cntTitle = 0;
                    }
                } else {
                    cntTitle = 0;
                }

                Message msg0 = new Message();
                msg0.what = MSG_SEND_TASK;
                mHandler.sendMessage(msg0);

                ++timerCnt;
                // Every 6th tick, which is 300 ms, posts MSG_HALF_SECOND so the handler can count
                // heartbeats.
                if(timerCnt >= 6) {
                    Message msg = new Message();
                    msg.what = MSG_HALF_SECOND;
                    mHandler.sendMessage(msg);
                    timerCnt = 0;
                }
            }
        }, 0, 50);
    }
}
