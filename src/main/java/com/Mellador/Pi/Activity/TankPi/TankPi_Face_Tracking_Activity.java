/*
 * Shows the device's camera stream from port 8080 in a WebView and drives a face-tracking function
 * on the device through ZyNetHttps RPC calls to port 9030. A Timer ticks every 50 ms and posts
 * messages to a main-thread Handler, which toggles a task flag, periodically sends a "Heartbeat"
 * RPC and hides the title bar after a spell without touches. onResume loads the stream and sends
 * "LoadFunc", onPause sets stopFlag so timer ticks do nothing, and the back key or left button
 * sends "UnloadFunc" before finishing. The switch sends "StartFunc" or "StopFunc", vertical flings
 * on the video step the head servo within fixed limits, and a button saves a snapshot in a
 * background thread.
 */
package com.Mellador.Pi.Activity.TankPi;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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
import com.Mellador.Pi.utils.Toast_xiaomi;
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

public class TankPi_Face_Tracking_Activity extends Activity  implements View.OnTouchListener, View.OnClickListener, HandShake.DirectionListener {
    /**
     * Filled from the "deviceip" intent extra in onCreate; every stream, snapshot and RPC URL is
     * built from it, so it must be set before onResume runs.
     */
    private String _deviceIp = "";
    private int first_time = 0;

    private WebView mVideoView;

    /**
     * Codes for Handler messages; MsgCallBack handles MSG_HIDE_VIDEO_TITLE, MSG_SEND_TASK,
     * MSG_HALF_SECOND, MSG_PLAYTYPE_SUCCESS and MSG_PLAYTYPE_FAIL, and ignores the others.
     */
    public static final int MSG_HIDE_VIDEO_TITLE = 1;

    public static final int MSG_HIDE_HANDSHAKE = 2;
    public static final int MSG_SEND_TASK = 3;
    public static final int MSG_HIDE_ATTITUDE = 4;
    public static final int MSG_HALF_SECOND = 5;
    public static final int MSG_DISTANCE_UPDATA = 6;
    public static final int MSG_PLAYTYPE_SUCCESS = 7;
    public static final int MSG_PLAYTYPE_FAIL = 8;
    TcpSocket playTypeSocket = null;
    private int timerCnt = 0;
    private boolean m_TaskFlag;
    /**
     * Counts MSG_HALF_SECOND messages; a heartbeat RPC goes out when it passes 6.
     */
    private int Heartbeat = 0;
    /**
     * Selects which toast MSG_PLAYTYPE_SUCCESS shows: 0, 1 and 2 each have one, and 6 shows none.
     */
    private int Instruction_number = 0;
    private int Instruction_number1 = 0;
    private int selectMode = 0;
    /**
     * Last mode confirmed by MSG_PLAYTYPE_SUCCESS; MSG_PLAYTYPE_FAIL copies it back into
     * selectMode.
     */
    private int selectModeBck = 0;
    /**
     * Timer ticks the title bar has stayed visible; touch handlers reset it to 0.
     */
    private int cntTitle = 0;
    Timer timerShow = new Timer();

    /**
     * Set in onPause and cleared in onResume; the Timer keeps running, but each tick returns at
     * once while this is true.
     */
    private boolean stopFlag = false;


    public static int screenWidth = 0;
    public static int screenHight = 0;
    /**
     * -1 means no view holds the touch; onDirection claims it for the hand-shake view.
     */
    private int touchViewId = -1;
    private Handler mHandler;
    private RelativeLayout titleLayout;
    private LinearLayout videoLayout;
    private String url;
    private String urll;
    private  Vibrator mVibrator;





    private SwitchButton switchButton;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tankpi_face_tracking);
        Log.e("VideoActivity", "onCreate");

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        screenWidth = dm.widthPixels;
        screenHight = dm.heightPixels;


        mHandler = new Handler(new MsgCallBack());

        titleLayout = findViewById(R.id.titleView);
        mVideoView = findViewById(R.id.video);
        // Initial WebView zoom in percent, the smaller of a height-based and a width-based fit,
        // using the screen sizes stored by GuidanceAtivity. For example, height 1080 gives 225 and
        // width 1920 gives 1920 * 280 / 2432 ≈ 221.05, so the scale is 221.
        double d = Math.min((GuidanceAtivity.screenHigh * 100.0 / 480.0), (GuidanceAtivity.screenWidth * 100.0 * 2.8 / 2432.0));
        int s= (int) d;
        mVideoView.setInitialScale(s);
        videoLayout = findViewById(R.id.video_layout);
        mVibrator = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE);
        switchButton = (SwitchButton) findViewById(R.id.switch_button);
        switchButton.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SwitchButton view, boolean isChecked) {
                // Checked sends "StartFunc" and unchecked sends "StopFunc", both with type 1 and
                // an empty int array; Instruction_number records which call was last made so the
                // success toast matches it.
                if (isChecked) {
                    Instruction_number = 1;
                    int i = 1;
                    int[] ff = {};
                    postRpc("StartFunc", i, ff, null, null);
                } else {
                    Log.d("niubility", "按钮");
                    Instruction_number = 2;
                    int[] ff = {};
                    postRpc("StopFunc", 1, ff, null, null);

                    // When Instruction_number1 is 1, the value becomes 6, which
                    // MSG_PLAYTYPE_SUCCESS has no toast for.
                    if (Instruction_number1 == 1) {
                        Instruction_number = 6;

                    }


                }
            }
        });


    setVideoViewTouch();
        mGestureDetector = new GestureDetector(this, mOnGestureListener);
        mGestureDetector.setOnDoubleTapListener(mDoubleTapListener);

        _deviceIp = getIntent().getStringExtra("deviceip");
        SetTimerTaskShowHide();

    }

    /**
     * The layout and the WebView both pass every event to the shared GestureDetector and return
     * true, so the WebView does not scroll or zoom by touch; onDown and onFling in
     * mOnGestureListener act on these events.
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


    /**
     * Puts both servo angles back to 1500 and sends them in one "SetPWMServo" call with the array
     * 1000, 2, 1, servo19Angle, 5, servo20Angle. Delay.Delay_100 runs twice, once inside postRpc
     * and once here, both on the calling thread.
     */
    private void resetAllServo() {
        servo20Angle = 1500;
        servo19Angle = 1500;
        int i = 1;
        int[] ff = new int[6];
        ff[0] = 1000;
        ff[1] = 2;
        ff[2] = i;
        ff[3] = servo19Angle;
        ff[4] = 5;
        ff[5] = servo20Angle;

        postRpc("SetPWMServo", i, ff, null, null);
        Delay.Delay_100();
    }


    @Override
    protected void onResume() {
        Log.e("VideoActivity", "onResume");
        // The stream URL is rebuilt on each resume, so a stream stopped while paused starts again.
        url = "http://";
        url += _deviceIp;
        url += ":8080/?action=stream";
        mVideoView.loadUrl(url);
        mVideoView.setBackgroundColor(0x0000);


        super.onResume();
        // Re-enables the timer work that onPause turned off, then tells the device to load
        // function 3.
        stopFlag = false;
        int i = 3;
        int[] ff = new int[1];
        ff[0] = i;
        postRpc("LoadFunc", 1, ff, null, null);
    }


    @Override
    protected void onPause() {
        // Closes the socket before stopFlag is set; the Timer itself is cancelled only in
        // onDestroy.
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
        // The Timer is cancelled first so its thread posts nothing more to mHandler. The WebView
        // is then emptied, its cache cleared and it is destroyed, and pending Handler messages are
        // removed so none run after the activity is gone.
        timerShow.cancel();
        mVideoView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
        mVideoView.clearCache(true);
        mVideoView.destroy();
        mVideoView= null;
        mHandler.removeCallbacksAndMessages(null);

        super.onDestroy();
    }


    @Override
    public boolean onTouch(View v, MotionEvent event) {
        Log.d("niubility", "走了0");
        int event_p = event.getAction();

        switch (event_p) {
            case MotionEvent.ACTION_DOWN:
                break;
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                break;
        }

        return false;
    }

    @Override
    public synchronized void onDirection(int direction) {
        if (touchViewId != R.id.hand_shake) {
            if (touchViewId > 0) {
                return;
            }
            touchViewId = R.id.hand_shake;
        }
    }


    /**
     * Runs on the main thread, since mHandler is built in onCreate, so it may change views that
     * the Timer thread must not touch.
     */
    class MsgCallBack implements Handler.Callback {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_HIDE_VIDEO_TITLE:
                    titleLayout.setVisibility(View.GONE);
                    break;

                case MSG_SEND_TASK:
                    m_TaskFlag = !m_TaskFlag;
                    break;
                case MSG_HALF_SECOND:
                    // MSG_HALF_SECOND arrives every 6 ticks of 50 ms, that is every 300 ms, and
                    // the RPC fires on the 7th arrival, so a heartbeat goes out about every 2.1 s.
                    Heartbeat++;
                    if (Heartbeat > 6) {
                        int i = 1;
                        int[] ff0 = {};
                        postRpc("Heartbeat", i, ff0, null, null);


                        Heartbeat = 0;
                    }


                    break;
                case MSG_PLAYTYPE_SUCCESS:
                    selectModeBck = selectMode;
                    switch (Instruction_number) {
                        case 0:
                            Toast_xiaomi.setToast(getBaseContext(), R.string.play_success);
                            break;
                        case 1:
                            Toast_xiaomi.setToast(getBaseContext(), R.string.start_tracking_testing);
                            break;
                        case 2:
                            Toast_xiaomi.setToast(getBaseContext(),R.string.end_tracking_testing);
                            break;
                    }
                    break;
                case MSG_PLAYTYPE_FAIL:
                    selectMode = selectModeBck;
                    Toast_xiaomi.setToast(getBaseContext(), R.string.play_fail);
                    break;
            }
            return true;
        }
    }


    private void getBitmap() {
        // Network reads and file writes run on a separate thread to keep them off the UI thread;
        // any exception ends the thread without a message.
        new Thread() {
            public void run() {//不能涉及UI操作
                InputStream inputStream = null;
                try {
                    String purl = "http://";
                    purl += _deviceIp;
                    purl += ":8080/?action=snapshot";
                    URL imageurl = new URL(purl);//图片地址

                    inputStream = imageurl.openStream();
                    if (inputStream != null) {
                        // If decoding fails, bmp is null and no file is written.
                        Bitmap bmp = BitmapFactory.decodeStream(inputStream);
                        inputStream.close();
                        if (bmp == null) return;
                        SimpleDateFormat formatter = new SimpleDateFormat("HH-mm-ss");
                        Date now = new Date(System.currentTimeMillis());
                        String date = formatter.format(now);
                        File d = new File(MainActivity.photofile_path);
                        // The next photo number is one above the largest number found between the
                        // first "_" and the first double space (DisplayUtils.nextPhotoNumber). For
                        // example, "IMG _07  12-30-05.jpg" yields 7, so the next photo is 8. An
                        // empty folder starts at 1.
                        int i = DisplayUtils.nextPhotoNumber(d);
                        // Numbers below 10 are zero-padded to two digits, so 8 becomes "_08". That
                        // keeps the names nextPhotoNumber parses consistent.
                        FileOutputStream photofile;
                        if (i < 10) {
                            photofile = new FileOutputStream(MainActivity.photofile_path + "/IMG _0" + i + "  " + date + ".jpg");
                        } else {
                            photofile = new FileOutputStream(MainActivity.photofile_path + "/IMG _" + i + "  " + date + ".jpg");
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
                            // Toast must be shown on the UI thread, so the confirmation is posted
                            // there after the file is closed.
                            runOnUiThread(() -> Toast.makeText(getBaseContext(), getString(R.string.video_take_photo_text) + MainActivity.photofile_path, Toast.LENGTH_LONG).show());
                        }

                    }
                } catch (Exception e) {

                }
            }

        }.start();//这行启动线程，不能少
    }

    /**
     * Each call rebuilds the base URL from _deviceIp and sends the method name, the type and the
     * three parameter arrays through ZyNetHttps, tagged with this activity. "SetPWMServo" is
     * followed by Delay.Delay_100 on the calling thread, which is the UI thread when called from
     * onFling.
     */
    private void postRpc(String method, int i, int[] intputNum, String[] intputStr, float[] intputFloat) {
        urll = "http://";
        urll += _deviceIp;
        urll += ":9030/";
        ZyNetHttps.getInstances().newBuilder(urll, method).tag(this)
                .type(i)
                .params_array(intputNum, intputStr, intputFloat)
                .RPC();
        if (method.equals("SetPWMServo")) {
            Delay.Delay_100();
        }
    }

    private void disconnectAllSocket() {
        // Setting the field to null after closing makes a second call do nothing.
        if (playTypeSocket != null) {
            playTypeSocket.Close();
            playTypeSocket = null;
        }


    }

    @Override
    public void onBackPressed() {
        // Sends "UnloadFunc" before finishing so the device drops the function loaded in onResume;
        // the left button does the same.
        MainActivity.needScan = false;
        int[] ff = {};
        postRpc("UnloadFunc", 1, ff, null, null);
        finish();
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.hide_view:
                titleLayout.setVisibility(View.GONE);
                break;


            case R.id.left_button:
                MainActivity.needScan = false;
                int[] ff = {};
                postRpc("UnloadFunc", 1, ff, null, null);
                finish();
                first_time = 0;
                break;

            case R.id.video_take_photo:
                getBitmap();
                // The confirmation is shown by the background thread once the photo is written.
                break;
            default:
                break;
        }
    }


    /**
     * Copies bytes as chars up to the first space or the end. For example, the bytes of "ab c"
     * give "ab", and an empty array gives "". Each byte is cast straight to char, so only
     * single-byte text comes out as expected.
     */
    public static String byte2String(byte[] b) {
        String string = "";
        int len = b.length;
        for (int i = 0; i < len; i++) {
            if(b[i] == ' '){
                break;
            }else {
                string = string + (char) b[i];
            }
        }
        return string;
    }

    private void SetTimerTaskShowHide() {

        // Runs on the Timer thread every 50 ms from the start and only posts messages, so mHandler
        // does the UI work. The title is hidden once cntTitle passes 500, that is after 501 ticks
        // or about 25 s without touches.
        timerShow.schedule(new TimerTask() {
            public void run() {
                Message message = null;
                if (stopFlag)
                    return;
                if (titleLayout.getVisibility() == View.VISIBLE) {
                    cntTitle++;
                    if (cntTitle > 500) {
                        cntTitle = 0;
                        message = new Message();
                        message.what = TankPi_Face_Tracking_Activity.MSG_HIDE_VIDEO_TITLE;
                        mHandler.sendMessage(message);
                    }
                } else {
                    cntTitle = 0;
                }
                message = new Message();
                message.what = TankPi_Face_Tracking_Activity.MSG_SEND_TASK;
                mHandler.sendMessage(message);
                timerCnt++;
                if (timerCnt >= 6) {
                    message = new Message();
                    message.what = TankPi_Face_Tracking_Activity.MSG_HALF_SECOND;
                    mHandler.sendMessage(message);
                    timerCnt = 0;
                }
            }
        }, 0, 50);
    }


    /**
     * A 30 ms buzz tells the user that a fling hit the servo limit and nothing was sent.
     */
    private void playVibrator(){
        if(mVibrator != null){
            mVibrator.vibrate(30);
        }
    }


    /**
     * 手势滑动功能
     */

    private GestureDetector mGestureDetector = null;
    private GestureDetector.OnGestureListener mOnGestureListener = new GestureDetector.OnGestureListener() {

        // Any tap shows the title bar and restarts its hide countdown.
        public boolean onSingleTapUp(MotionEvent e) {
            Log.i("VideoPlay", "onSingleTapUp: " + e.toString());
            titleLayout.setVisibility(View.VISIBLE);
            cntTitle = 0;
            return false;
        }

        public void onShowPress(MotionEvent e) {
            Log.i("VideoPlay", "onShowPress: " + e.toString());
        }

        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
                                float distanceY) {
            Log.i("VideoPlay", "onScroll: " + e1.toString() + ", " + e2.toString());
            return false;
        }

        public void onLongPress(MotionEvent e) {
            Log.i("VideoPlay", "onLongPress: " + e.toString());
        }

        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                               float velocityY) {
            Log.i("VideoPlay", "onFling: " + e1.toString() + ", " + e2.toString());


            // Only flings that are mostly vertical move the head servo, and they must also pass
            // FLING_MIN_DISTANCE in pixels and FLING_MIN_VELOCITY in pixels per second.
            if (absDiff(e1.getY(), e2.getY()) > absDiff(e2.getX(), e1.getX())) {


                if (absDiff(e2.getY(), e1.getY()) > FLING_MIN_DISTANCE && Math.abs(velocityY) > FLING_MIN_VELOCITY) {
                    // 抬头

                    int i = 1;
                    // A downward fling raises servo20Angle by servoStep and an upward one lowers
                    // it, clamped to 500..2050. If the angle was already at the limit before the
                    // step, msgNeedSend is cleared, so the fling vibrates instead of sending. For
                    // example, from 2000 a downward fling sends 2050, and the next downward fling
                    // only vibrates.
                    if (e2.getY() > e1.getY()) {
                        if (servo20Angle == maxAngle_vertical) {
                            msgNeedSend = false;
                        }
                        servo20Angle += servoStep;

                        if (servo20Angle > maxAngle_vertical) {
                            servo20Angle = maxAngle_vertical;
                        }
                    } else {
                        if (servo20Angle == minAngle_vertical) {
                            msgNeedSend = false;
                        }
                        servo20Angle -= servoStep;

                        if (servo20Angle < minAngle_vertical) {
                            servo20Angle = minAngle_vertical;
                        }
                    }

                    // msgNeedSend is set back to true right away, so only the fling that hit the
                    // limit is suppressed.
                    if (!msgNeedSend) {
                        msgNeedSend = true;
                        playVibrator();
                    } else {
                        // Parameters are 20, 1, 1 and the new angle, sent with type 1.
                        int[] ff0 = new int[4];
                        ff0[0] = 20;
                        ff0[1] = i;
                        ff0[2] = i;
                        ff0[3] = servo20Angle;//舵机当前角度
                        postRpc("SetPWMServo", 1, ff0, null, null);
                        Log.d("niubility", "走了头部" + servo20Angle);
                    }


                }
            }
            return false;
        }

        // Each touch-down also shows the title bar, so any touch on the video keeps it visible.
        public boolean onDown(MotionEvent e) {
            titleLayout.setVisibility(View.VISIBLE);
            cntTitle = 0;


            return false;

        }
    };

    /**
     * Absolute difference of two floats; for example, (3, 7) and (7, 3) both give 4.
     */
    private float absDiff(float x, float y) {
        if (x > y) {
            return x - y;
        } else return y - x;
    }


    private float xPosBack;
    private GestureDetector.OnDoubleTapListener mDoubleTapListener = new GestureDetector.OnDoubleTapListener() {
        public boolean onSingleTapConfirmed(MotionEvent e) {
            Log.i("LOG_TAG", "onSingleTapConfirmed: " + e.toString());
            return false;
        }

        public boolean onDoubleTapEvent(MotionEvent e) {
            Log.i("LOG_TAG", "onDoubleTapEvent: " + e.toString());
            return false;
        }

        public boolean onDoubleTap(MotionEvent e) {
            Log.i("LOG_TAG", "onDoubleTap: " + e.toString());
            return false;
        }
    };
    /**
     * Compared against the pixel distance along Y between the two events of a fling.
     */
    private static final int FLING_MIN_DISTANCE = 20;    //识别为抬起的最小距离
    private static final int FLING_MIN_VELOCITY = 200;
    /**
     * Vertical limits for servo20Angle in onFling; starting from 1000 and moving in steps of 50,
     * the angle lands exactly on 500 and 2050.
     */
    static final int maxAngle_vertical = 2050;
    static final int minAngle_vertical = 500;
    static final int maxAngle_horizontal = 2500;
    static final int minAngle_horizontal = 500;
    private boolean msgNeedSend = true;
    static final int servoStep = 50;//每次增加舵机角度

    private int servo19Angle = 1500;//身体水平角度值
    /**
     * Starts at 1000, while resetAllServo sets it to 1500.
     */
    private int servo20Angle = 1000;//头部垂直角度值

}
