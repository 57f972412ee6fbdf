/*
 * Shows the device's camera stream from port 8080 in a WebView and drives a carry-object function
 * on the device through RPC posts to port 9030. onResume loads the stream and posts LoadFunc with
 * 8. The switch posts StartFunc or StopFunc, and back or the left button posts UnloadFunc before
 * finishing. Vertical flings on the video layout step a servo angle, and double taps send a reset.
 * A 50 ms timer on a background thread posts messages to a main-thread Handler, which auto-hides
 * the title bar and sends a Heartbeat RPC; stopFlag, set in onPause, makes the timer skip its work
 * until onResume.
 */
package com.Mellador.Pi.Activity.TonyPi.TonyPi;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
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

public class Tonypi_Carry_Object_Activity extends Activity implements View.OnTouchListener, View.OnClickListener {
    private WebView mVideoView;

    private String _deviceIp="";
    private Vibrator mVibrator;
    private int first_time=0;

    /**
     * Bounds and step for servo20Angle. A fling moves it by 50 and clamps it to 1000..2000, so
     * from the 1800 start it takes 4 upward flings to reach 2000.
     */
    static final int minAngle_vertical = 1000;
    static final int maxAngle_vertical = 2000;
    static final int servoStep = 50;
    TcpSocket playTypeSocket = null;

    private String url;
    private String urll;
    /**
     * Counts 50 ms timer ticks. Every 6th tick (300 ms) posts MSG_HALF_SECOND and resets this to
     * 0.
     */
    private int timerCnt = 0;

    /**
     * Counts MSG_HALF_SECOND messages on the main thread. A Heartbeat RPC goes out on the 7th one,
     * so about every 7 × 300 ms = 2.1 s.
     */
    private int Heartbeat = 0;

    /**
     * Which request the switch last sent: 0 for none since creation, 1 for StartFunc, 2 for
     * StopFunc. It picks the toast shown on MSG_PLAYTYPE_SUCCESS.
     */
    private int Instruction_number = 0;
    /**
     * selectModeBck holds the mode last confirmed by MSG_PLAYTYPE_SUCCESS, and MSG_PLAYTYPE_FAIL
     * copies it back into selectMode.
     */
    private int selectMode = 0;
    private int selectModeBck = 0;
    private boolean m_TaskFlag;

    /**
     * Number of ticks the title bar has stayed visible. It is written by the timer thread and by
     * UI-thread touch handlers, and a touch resets it to restart the hide countdown.
     */
    private int cntTitle = 0;

    private Handler mHandler;
    Timer timerShow = new Timer();
    public static final int MSG_HIDE_VIDEO_TITLE = 1;
    public static final int MSG_HIDE_HANDSHAKE = 2;
    public static final int MSG_SEND_TASK = 3;
    public static final int MSG_HIDE_ATTITUDE = 4;
    public static final int MSG_HALF_SECOND = 5;
    public static final int MSG_DISTANCE_UPDATA = 6;
    public static final int MSG_PLAYTYPE_SUCCESS = 7;
    public static final int MSG_PLAYTYPE_FAIL = 8;
    /**
     * Set in onPause and cleared in onResume. While true, each timer tick returns at once, so no
     * hide, task or heartbeat messages are posted.
     */
    private boolean stopFlag = false;

    private static final int FLING_MIN_DISTANCE = 20;
    private static final int FLING_MIN_VELOCITY = 200;

    /**
     * Cleared by a fling that starts at a bound, which makes that fling vibrate instead of posting
     * SetPWMServo; it is set back to true right after.
     */
    private boolean msgNeedSend = true;
    private LinearLayout videoLayout;

    private RelativeLayout titleLayout;
    /**
     * Current vertical servo target, kept within minAngle_vertical..maxAngle_vertical. Double tap
     * and turning the switch off both reset it to 1800.
     */
    private int servo20Angle = 1800;
    private SwitchButton switchButton;

    private GestureDetector mGestureDetector = null;
    /**
     * Receives gestures from videoLayout through setVideoViewTouch. Taps and downs show the title
     * bar, and vertical flings step servo20Angle.
     */
    private GestureDetector.OnGestureListener mOnGestureListener = new GestureDetector.OnGestureListener() {
        @Override
        public boolean onSingleTapUp(MotionEvent motionEvent) {
            Log.i("VideoPlay", "onSingleTapUp: " + motionEvent.toString());
            titleLayout.setVisibility(View.VISIBLE);
            cntTitle = 0;
            return false;
        }

        //手机屏幕被触摸
        @Override
        public void onShowPress(MotionEvent motionEvent) {
            Log.i("VideoPlay", "onShowPress: " + motionEvent.toString());
        }


        @Override
        public boolean onScroll(MotionEvent motionEvent, MotionEvent motionEvent1, float distanceX, float distanceY) {
            Log.i("VideoPlay", "onScroll: " + motionEvent.toString() + ", "+ motionEvent1.toString());
            return false;
        }

        @Override
        public void onLongPress(MotionEvent motionEvent) {
            Log.i("VideoPlay", "onLongPress: " + motionEvent.toString());
        }

        //手机屏幕被拖动
        @Override
        public boolean onFling(MotionEvent motionEvent, MotionEvent motionEvent1, float velocityX, float velocityY) {
            Log.i("VideoPlay", "onFling: " + motionEvent.toString() + ", "+ motionEvent1.toString());

            // Accepts a fling only when it is mostly vertical, longer than 20 px and faster than
            // 200 px/s. For example, a drag from y=300 to y=380 with dx=10 and velocityY=900
            // passes and counts as downward.
            if ((absDiff(motionEvent.getY(), motionEvent1.getY()) > absDiff(motionEvent1.getX(), motionEvent.getX()))
                    && (absDiff(motionEvent1.getY(), motionEvent.getY()) > FLING_MIN_DISTANCE)
                    && (Math.abs(velocityY) > FLING_MIN_VELOCITY)) {
                // A downward swipe lowers the angle and an upward one raises it. E.g. at 1800,
                // down gives 1750; at 1020, down gives 970, which clamps to 1000 and is still
                // sent.
                if (motionEvent1.getY() > motionEvent.getY()) {
                    // The bound check happens before the step, so only a fling that starts already
                    // at 1000 (or 2000 going up) is suppressed.
                    if(servo20Angle == minAngle_vertical)
                    {
                        msgNeedSend = false;
                    }
                    servo20Angle -= servoStep;
                    if (servo20Angle < minAngle_vertical)
                        servo20Angle = minAngle_vertical;

                } else {
                    if(servo20Angle == maxAngle_vertical)
                    {
                        msgNeedSend = false;
                    }
                    servo20Angle += servoStep;
                    if (servo20Angle > maxAngle_vertical) {
                        servo20Angle = maxAngle_vertical;
                    }
                }
                // At a bound the fling only vibrates and re-arms msgNeedSend. Otherwise the
                // clamped angle is posted as {20,1,1,angle}.
                if(!msgNeedSend)
                {
                    msgNeedSend = true;
                    playVibrator();
                }
                else
                {
                    int[] paramsInt = new int[]{20,1,1,servo20Angle};
                    postRpc("SetPWMServo",1,paramsInt,null,null);
                    Log.d("niubility", "走了头部"+servo20Angle);
                }

            }
            return false;
        }

        //手机屏幕被按下
        @Override
        public boolean onDown(MotionEvent motionEvent) {
            // Any touch-down on the video layout shows the title bar and restarts its auto-hide
            // countdown.
            titleLayout.setVisibility(View.VISIBLE);
            cntTitle = 0;
            return false;
        }
    };

    private GestureDetector.OnDoubleTapListener mDoubleTapListener = new GestureDetector.OnDoubleTapListener() {
        @Override
        public boolean onSingleTapConfirmed(MotionEvent motionEvent) {
            Log.i("LOG_TAG", "onSingleTapConfirmed: " + motionEvent.toString());
            return false;
        }

        //与单击不同的是：手机屏幕被双击事件
        @Override
        public boolean onDoubleTapEvent(MotionEvent motionEvent) {
            Log.i("LOG_TAG", "onDoubleTapEvent: " + motionEvent.toString());
            // GestureDetector calls onDoubleTapEvent for each event of the second tap (down, any
            // moves, up), so this reset can be posted more than once per double tap.
            resetAllServo();//复位
            return false;
        }

        //手机屏幕被双击
        @Override
        public boolean onDoubleTap(MotionEvent motionEvent) {
            Log.i("LOG_TAG", "onDoubleTap: " + motionEvent.toString());
            return false;
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tonypi_object_carry);
        Log.e("VideoActivity", "onCreate");
        // The Handler is created on the main thread, so messages from the timer thread are handled
        // there and the view changes and RPC posts they trigger happen on the UI thread.
        mHandler = new Handler(new MsgCallBack());

        titleLayout = (RelativeLayout) findViewById(R.id.titleView);

        mVideoView = (WebView) findViewById(R.id.video);
        //按屏幕尺寸计算视频的初始缩放比例
        double size=GuidanceAtivity.screenHigh*100/480.0;
        double size_w=3*GuidanceAtivity.screenWidth*100/2688.0;
        int set=(int)Math.min(size, size_w);
        mVideoView.setInitialScale(set);

        videoLayout = (LinearLayout) findViewById(R.id.video_layout);

        switchButton = (SwitchButton) findViewById(R.id.switch_button);

        switchButton.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SwitchButton view, boolean isChecked) {
                // Turning the switch on posts StartFunc and turning it off posts StopFunc, both
                // with type 5 and no params; Instruction_number records which one for the later
                // toast. Switching off only resets servo20Angle locally and sends no servo
                // request.
                if(isChecked) {
                    Instruction_number = 1;
                    postRpc("StartFunc",5,null,null,null);
                    Toast.makeText(getBaseContext(), "Start Carrying", Toast.LENGTH_SHORT).show();
                }
                else
                {
                    Instruction_number = 2;
                    postRpc("StopFunc",5,null,null,null);
                    Toast_xiaomi.setToast(getBaseContext(), R.string.tonypi_end_face);
                    servo20Angle = 1800;
                }
            }
        });
        Intent intent = getIntent();
        // If the extra is absent this is null, and string concatenation then puts "null" into
        // every URL built from it.
        _deviceIp = intent.getStringExtra("deviceip");

        // The detector must exist before setVideoViewTouch runs, because that listener forwards
        // events to it.
        mGestureDetector = new GestureDetector(this, mOnGestureListener);
        mGestureDetector.setOnDoubleTapListener(mDoubleTapListener);
        setVideoViewTouch();

        // Starts the 50 ms tick right away. stopFlag starts false, so ticks run before the first
        // onResume too.
        SetTimerTaskShowHide();

    }

    // 在该方法中实现播放
    @Override
    protected void onResume() {
        Log.e("VideoActivity", "onResume");
        // The stream URL is rebuilt on each resume from the device address, so the stream reloads
        // after a pause.
        url="http://";
        url += _deviceIp;
        url+=":8080/?action=stream";
        // 加载视频资源播放
        Uri uri = Uri.parse(url);
        mVideoView.loadUrl(uri.toString());
        mVideoView.setBackgroundColor(0);// 这里把背景设置为透明
        super.onResume();
        // Re-enables the timer work that onPause suspended, then asks the device to load function
        // 8 with request type 1.
        stopFlag = false;
        int play_type[]={8};
        postRpc("LoadFunc",1,play_type,null,null);
    }

    @Override
    protected void onPause() {
        // Closes any held socket and suspends the timer work while the activity is not in the
        // foreground; the timer itself keeps ticking.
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
        // Loading empty content stops the stream before the WebView is destroyed. The field is
        // then nulled so later code can't reach the destroyed view.
        mVideoView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
        mVideoView.clearCache(true);
        mVideoView.destroy();
        mVideoView = null;
        // Cancelling the timer and clearing the Handler's queue keeps queued title-hide or
        // heartbeat messages from running after teardown.
        timerShow.cancel();
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // Does nothing for down or up and consumes nothing. Touches on the video area are handled
        // by the listeners set in setVideoViewTouch.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
        }

        return false;
    }

    public void setVideoViewTouch()
    {
        // Returning true claims the whole gesture, so the detector also gets the moves and the up
        // it needs to recognize flings and double taps.
        videoLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                mGestureDetector.onTouchEvent(motionEvent);
                return true;
            }
        });

        // Consuming every touch here keeps the WebView from handling it itself. Such touches only
        // show the title bar and restart its countdown; they are not passed to the gesture
        // detector.
        mVideoView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                Log.d("niubility", "点点点");
                titleLayout.setVisibility(View.VISIBLE);
                cntTitle = 0;
                return true;
            }
        });
    }

    /**
     * Puts servo20Angle back to 1800 and posts SetPWMServo with {1000,1,1,1800}, then calls
     * Delay.Delay_100 on the calling thread.
     */
    private void resetAllServo()
    {
        servo20Angle = 1800;
        int[] paramsInt = new int[]{1000,1,1,1800};
        postRpc("SetPWMServo",1,paramsInt,null,null);
        Delay.Delay_100();
    }


    /**
     * Vibrates for 30 ms only when mVibrator is non-null; otherwise a blocked fling gives no
     * feedback.
     */
    private void playVibrator()
    {
        if (mVibrator != null)
        {
            mVibrator.vibrate(30); //震动30ms
        }
    }

    private void getBitmap() {
        // Runs on a new thread because it does network and file I/O. Any exception is swallowed,
        // so a failed snapshot shows nothing.
        new Thread() {
            @Override
            public void run() {
                InputStream is = null;
                try {
                    String videoUrl = "http://";
                    videoUrl += _deviceIp;
                    videoUrl+= ":8080/?action=snapshot";
                    is = new URL(videoUrl).openStream();
                    if (is != null) {
                        Bitmap bmp = BitmapFactory.decodeStream(is);
                        is.close();
                        // If the snapshot can't be decoded, nothing is written and no toast
                        // appears.
                        if (bmp == null) return;
                        SimpleDateFormat time = new SimpleDateFormat("HH-mm-ss");
                        String time_photo = time.format(new Date(System.currentTimeMillis()));
                        // Saved files are named "IMG _NN  HH-mm-ss.jpg", and the new file gets the
                        // highest number plus 1. For example, with 07 and 12 present, it is 13.
                        int photofile_index_max = DisplayUtils.nextPhotoNumber(new File(MainActivity.photofile_path));
                        FileOutputStream photofile;
                        // Pads numbers below 10 with a leading zero, e.g. 9 becomes "IMG _09
                        // HH-mm-ss.jpg"; from 100 on the number has three digits.
                        if (photofile_index_max < 10 )
                            photofile = new FileOutputStream(MainActivity.photofile_path + "/IMG _0" + photofile_index_max + "  " + time_photo + ".jpg");
                        else
                            photofile = new FileOutputStream(MainActivity.photofile_path + "/IMG _" + photofile_index_max + "  " + time_photo + ".jpg");
                        if (photofile != null)
                        {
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
                            // The toast is posted to the UI thread because this code runs on the
                            // worker thread.
                            runOnUiThread(() -> Toast.makeText(getBaseContext(), getString(R.string.video_take_photo_text) + MainActivity.photofile_path, Toast.LENGTH_LONG).show());
                        }
                    }
                } catch (Exception e) {
                }

            }
        }.start();

    }

    /**
     * Builds the device's RPC base URL on port 9030 and passes the function name, message type and
     * the three parameter arrays to ZyNetHttps. Unused arrays are passed as null, and nothing here
     * reads a reply.
     */
    private void postRpc(String postFunc,int message_type, int[] paramsInt, String[] paramsString, float[] paramsFloat)
    {
        urll="http://";
        urll+=_deviceIp;
        urll+=":9030/";
        ZyNetHttps.getInstances().newBuilder(urll,postFunc).
                tag(this).
                type(message_type).
                params_array(paramsInt,paramsString,paramsFloat).RPC();
    }

    private void disconnectAllSocket()
    {
        // Closes and drops playTypeSocket if one is held; does nothing when it is null.
        if (playTypeSocket != null)
        {
            playTypeSocket.Close();
            playTypeSocket = null;
        }
    }

    @Override
    public void onBackPressed() {
        // Skips super.onBackPressed and finishes directly, after clearing MainActivity.needScan
        // and asking the device to unload the function.
        MainActivity.needScan = false;
        postRpc("UnloadFunc",5,null,null,null);
        finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.hide_view:
                // Hides the title bar at once; it reappears on the next touch.
                titleLayout.setVisibility(View.GONE);
                break;
            case R.id.video_take_photo:
                getBitmap();
                // The confirmation is shown by the background thread once the photo is written.
                break;
            case R.id.left_button:
                // Same exit path as back: clear MainActivity.needScan, post UnloadFunc with type
                // 5, then finish.
                MainActivity.needScan = false;
                postRpc("UnloadFunc",5,null,null,null);
                finish();
                first_time=0;
                break;
            case R.id.contact_button:
                ContactDialog.createDialog(getFragmentManager());
                break;
            // Shows a full-screen dialog with an instruction image, closed by the dialog's own
            // button.
            case R.id.bt_1:
                //创建Dialog 和 视图布局文件。
                LayoutInflater inflater = LayoutInflater.from(Tonypi_Carry_Object_Activity.this);
                View view = inflater.inflate(R.layout.dialog_tankpi_instructions, null);
                //1.构建Dialog
                final AlertDialog dialog = new AlertDialog.Builder(Tonypi_Carry_Object_Activity.this, R.style.Dialog_Fullscreen)
                        .setView(view)
                        .create();
                //2.获取界面上的内容
                Button bt1 = (Button) view.findViewById(R.id.bt1);
                ImageView im1 = (ImageView) view.findViewById(R.id.im1);
                Drawable drawable = ContextCompat.getDrawable(getApplicationContext(), R.drawable.tankpi_instructions_dialog);
                im1.setImageDrawable(drawable);

                bt1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });

                dialog.show();
                break;
            default:
                break;
        }
    }


    class MsgCallBack	implements Handler.Callback {

        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what)
            {
                case MSG_HIDE_VIDEO_TITLE:
                    titleLayout.setVisibility(View.GONE);
                    break;
                case MSG_SEND_TASK:
                    // Flips on every tick that isn't stopped, i.e. 20 times a second.
                    m_TaskFlag = !m_TaskFlag;
                    break;
                case MSG_HALF_SECOND:
                    Heartbeat++;
                    // Sends on the 7th message, so the counter runs 1..7 and then resets to 0.
                    if (Heartbeat > 6) {
                        // An empty int array is passed as the params instead of null.
                        int[] paramsInt = new int[]{};
                        postRpc("Heartbeat",1,paramsInt,null,null);
                        Heartbeat = 0;
                    }
                    break;
                case MSG_PLAYTYPE_SUCCESS:
                    //过去的模式值赋值
                    selectModeBck = selectMode;
                    switch(Instruction_number) {
                        case 0:
                            Toast_xiaomi.setToast(getBaseContext(), R.string.play_success);
                            break;
                        case 1:
                            Toast_xiaomi.setToast(getBaseContext(), R.string.start_tracking_gesture);
                            break;
                        case 2:
                            Toast_xiaomi.setToast(getBaseContext(), R.string.stop_tracking_gesture);
                            break;
                    }
                    break;
                case MSG_PLAYTYPE_FAIL:
                    //恢复到上一次的模式
                    selectMode = selectModeBck;
                    Toast_xiaomi.setToast(getBaseContext(), R.string.play_fail);
                    break;
                default:
                    break;
            }
            return true;
        }

    }



    /**
     * Absolute difference of two floats, used by onFling to compare distances in either swipe
     * direction.
     */
    private float absDiff(float f1, float f2) {
        return f1 > f2 ? f1 - f2 : f2 - f1;
    }

    private void SetTimerTaskShowHide()
    {
        final TimerTask showTask = new TimerTask() {
            @Override
            public void run() {
                Message msg;
                if (stopFlag)
                    return;
                // Reads the title's visibility from the timer thread. After more than 500 visible
                // ticks (501 × 50 ms ≈ 25 s), it asks the Handler to hide the title and restarts
                // the count.
                if(titleLayout.getVisibility() == View.VISIBLE) {
                    cntTitle++;
                    if (cntTitle>500) {
                        msg = new Message();
                        msg.what = MSG_HIDE_VIDEO_TITLE;
                        mHandler.sendMessage(msg);
                        cntTitle=0;
                    }
                }
                else
                    cntTitle=0;

                // Posted on every tick that isn't stopped.
                msg = new Message();
                msg.what = MSG_SEND_TASK;
                mHandler.sendMessage(msg);

                timerCnt++;

                // Every 6th tick, i.e. every 300 ms, advances the heartbeat counter.
                if (timerCnt >= 6) {
                    msg = new Message();
                    msg.what = MSG_HALF_SECOND;
                    mHandler.sendMessage(msg);
                    timerCnt = 0;
                }
            }
        };
        // 每 50ms 执行一次
        timerShow.schedule(showTask, 0, 50);
    }
}
