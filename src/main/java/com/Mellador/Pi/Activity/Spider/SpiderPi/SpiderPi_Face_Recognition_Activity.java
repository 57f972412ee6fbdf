/*
 * Shows the robot's camera feed from port 8080 of the device IP in a WebView and drives face
 * recognition through RPC calls to port 9030 of the same IP. A switch starts or stops the
 * function, a vertical fling on the video steps one servo's angle, and a double tap resets it. A
 * Timer ticks every 50 ms and posts messages to a main-thread Handler, which hides the idle title
 * bar, sends a heartbeat and reacts to play results. onResume loads the stream and the function,
 * back or the left button unloads it, and onPause makes the timer skip its ticks.
 */
package com.Mellador.Pi.Activity.Spider.SpiderPi;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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
 * Serves as its own click listener for the title buttons; the video touches go through a
 * GestureDetector wired up in setVideoViewTouch.
 */
public class SpiderPi_Face_Recognition_Activity extends Activity implements View.OnTouchListener, View.OnClickListener {
    private WebView mVideoView;             //播放视频的view

    /**
     * onFling clamps with the literals 1000 and 2000, which equal these bounds, and moves
     * servoStep per fling.
     */
    static final int maxAngle_vertical = 2000;      //舵机可允许动作的范围
    static final int minAngle_vertical = 1000;
    static final int servoStep = 50;                //每次动作的角度

    private String url;
    private String urll;

    /**
     * Flipped on every 50 ms tick by MSG_SEND_TASK; no other code here reads it.
     */
    private boolean m_TaskFlag;
    private Handler mHandler;
    private String _deviceIp = "";
    private RelativeLayout titleLayout;
    private int first_time = 0;
    TcpSocket playTypeSocket = null;
    /**
     * Counts 50 ms ticks; at 6 it posts MSG_HALF_SECOND and restarts, so that message comes every
     * 300 ms.
     */
    private int timerCnt = 0;
    /**
     * Counts MSG_HALF_SECOND messages; a heartbeat RPC goes out when it passes 6, i.e. on the 7th,
     * about every 2.1 s.
     */
    private int Heartbeat = 0;
    /**
     * Set to 1 when the switch turns on and 2 when it turns off; it picks the toast shown on
     * MSG_PLAYTYPE_SUCCESS.
     */
    private int Instruction_number = 0;
    /**
     * Paired with selectModeBck: success copies selectMode into the backup and failure restores
     * selectMode from it.
     */
    private int selectMode = 0;
    private int selectModeBck = 0;
    /**
     * Written by both the timer thread and the gesture callbacks; a touch zeroes it and the timer
     * hides the title after 500 ticks.
     */
    private int cntTitle = 0;
    /**
     * One Timer thread per activity; it is cancelled in onDestroy and cannot be restarted after
     * that.
     */
    Timer timerShow = new Timer();

    private SwitchButton switchButton;
    private LinearLayout videoLayout;
    private boolean stopFlag = false;
    /**
     * Set false when a fling starts at a limit, so that fling vibrates instead of sending an RPC;
     * then set true again.
     */
    private boolean msgNeedSend = true;
    /**
     * Starts at 1800, the same value that resetAllServo and the switch's off branch restore.
     */
    private int servo20Angle = 1800;
    private Vibrator mVibrator;

    /**
     * Codes that the timer and other code post to mHandler; they are handled by MsgCallBack on the
     * thread that made the Handler.
     */
    public static final int MSG_HIDE_VIDEO_TITLE = 1;
    public static final int MSG_HIDE_HANDSHAKE = 2;
    public static final int MSG_SEND_TASK = 3;
    public static final int MSG_HIDE_ATTITUDE = 4;
    public static final int MSG_HALF_SECOND = 5;
    public static final int MSG_DISTANCE_UPDATA = 6;
    public static final int MSG_PLAYTYPE_SUCCESS = 7;
    public static final int MSG_PLAYTYPE_FAIL = 8;

    /**
     * Runs on the thread that created mHandler in onCreate, so it may touch views that the Timer
     * thread must not touch.
     */
    class MsgCallBack implements Handler.Callback {

        @Override
        public boolean handleMessage(Message message) {
            switch (message.what) {

                case MSG_SEND_TASK:
                    m_TaskFlag = !m_TaskFlag;
                    break;
                case MSG_HIDE_VIDEO_TITLE:
                    titleLayout.setVisibility(View.GONE);
                    break;
                case MSG_HALF_SECOND:
                    // With the 300 ms message rate, the count passes 6 every 2.1 s and the
                    // Heartbeat RPC is sent with no parameters.
                    Heartbeat++;
                    if (Heartbeat > 6) {
                        int i[] = {};
                        postRpc("Heartbeat", 1, i, null, null);
                        Heartbeat = 0;
                    }
                    break;
                case MSG_PLAYTYPE_SUCCESS:
                    // Commits the mode only once the device confirms it, so a later failure rolls
                    // back to this value.
                    selectModeBck = selectMode;
                    switch (Instruction_number) {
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
                    // Undoes an optimistic change to selectMode by restoring the last confirmed
                    // mode.
                    selectMode = selectModeBck;
                    Toast_xiaomi.setToast(getBaseContext(), R.string.play_fail);
                    break;
            }
            return true;
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_spiderpi_face_recognition);
        Log.e("VideoActivity", "onCreate");
        mHandler = new Handler(new MsgCallBack());
        titleLayout = (RelativeLayout) findViewById(R.id.titleView);
        mVideoView = (WebView) findViewById(R.id.video);
        // Scale in percent: the smaller of screen height over 480 and width times 3 over 2624.
        // Height 1080 gives 225 and width 2340 gives about 267, so 225 is used.
        double j = Math.min(100 * (double) GuidanceAtivity.screenHigh / 480, 100 * (double) GuidanceAtivity.screenWidth * 3 / 2624);
        mVideoView.setInitialScale((int) j);

        videoLayout = (LinearLayout) findViewById(R.id.video_layout);

        switchButton = (SwitchButton) findViewById(R.id.switch_button);
        // Each toggle sends a single RPC and shows its toast at once, without waiting for the
        // device's reply.
        switchButton.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SwitchButton view, boolean isChecked) {
                if (isChecked) {
                    Instruction_number = 1;
                    int i[] = {};
                    postRpc("StartFunc", 1, i, null, null);
                    Toast_xiaomi.setToast(getBaseContext(), R.string.spiderpi_start_face);
                } else {
                    Instruction_number = 2;
                    int i[] = {};
                    postRpc("StopFunc", 1, i, null, null);
                    Toast_xiaomi.setToast(getBaseContext(), R.string.spiderpi_end_face);
                    // Turning the function off puts the tracked angle back to 1800 locally; no
                    // servo RPC is sent for this.
                    servo20Angle = 1800;
                }
            }
        });

        // Every RPC and stream address is built from this extra, so it must be set before onResume
        // runs.
        _deviceIp = getIntent().getStringExtra("deviceip");
        mGestureDetector = new GestureDetector(this, mOnGestureListener);
        mGestureDetector.setOnDoubleTapListener(mDoubleTapListener);
        setVideoViewTouch();

        // Started last, after mHandler and titleLayout exist, because the first tick runs at once
        // and uses both.
        SetTimerTaskShowHide();
    }

    @Override
    protected void onResume() {
        Log.e("VideoActivity", "onResume");
        String a = "http://";
        url = a + _deviceIp;
        // The same host serves the live stream here and single frames on the snapshot action.
        a = url + ":8080/?action=stream";
        url = a;
        mVideoView.loadUrl(url);
        mVideoView.setBackgroundColor(0); // 设置背景色
        super.onResume();

        // Lets the timer post again after onPause had paused it.
        stopFlag = false;

        int temp[] = {6};
        // Asks the device to load function 6 on every resume; back and the left button send the
        // matching UnloadFunc.
        postRpc("LoadFunc", 1, temp, null, null);
    }

    @Override
    protected void onPause() {
        disconnectAllSocket();
        // While set, each timer tick does nothing, so no heartbeats or title counts happen in the
        // background.
        stopFlag = true;
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // The timer is cancelled first so it can post nothing more; removeCallbacksAndMessages
        // then drops what is queued, so no message reaches the destroyed WebView or the views.
        timerShow.cancel();
        mVideoView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
        mVideoView.clearCache(true);
        mVideoView.destroy();
        mVideoView = null;
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Every branch is empty and the method returns false, so events sent here are never
        // consumed.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
        } else if (event.getAction() == MotionEvent.ACTION_UP) {

        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
        }

        return false;
    }

    /**
     * A vertical fling must move more than 20 px at more than 200 px/s to step the servo.
     */
    private static final int FLING_MIN_DISTANCE = 20;
    private static final int FLING_MIN_VELOCITY = 200;
    private GestureDetector mGestureDetector = null;

    private GestureDetector.OnGestureListener mOnGestureListener = new GestureDetector.OnGestureListener() {

        @Override
        public boolean onDown(MotionEvent e) {
            // Any touch on the video shows the title bar and restarts its 500-tick hide countdown.
            titleLayout.setVisibility(View.VISIBLE);
            cntTitle = 0;
            return false;
        }

        @Override
        public void onShowPress(MotionEvent e) {
            Log.i("VideoPlay", "onShowPress: " + e.toString());
        }

        // 用户按下后立即抬起，这是个单击事件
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

            // Only flings that move more vertically than horizontally are handled; mostly
            // horizontal ones are ignored.
            if (absDiff(e1.getY(), e2.getY()) > absDiff(e2.getX(), e1.getX())) {
                if (absDiff(e2.getY(), e1.getY()) > FLING_MIN_DISTANCE
                        && Math.abs(velocityY) > FLING_MIN_VELOCITY) {
                    if (e2.getY() > e1.getY()) {
                        // The limit is tested before stepping: from 1000 a down fling stays at
                        // 1000 and only vibrates, while from 1050 it goes to 1000 and sends.
                        if (servo20Angle == 1000) {
                            msgNeedSend = false;
                        }
                        servo20Angle -= servoStep;
                        if (servo20Angle < 1000) {
                            servo20Angle = 1000;
                        }
                    } else {
                        if (servo20Angle == 2000) {
                            msgNeedSend = false;
                        }
                        servo20Angle += servoStep;
                        if (servo20Angle > 2000) {
                            servo20Angle = 2000;
                        }
                    }
                    // At a limit the device gets no repeated command; the phone vibrates instead.
                    if (!msgNeedSend) {
                        msgNeedSend = true;
                        playVibrator();
                    } else {
                        // An up fling from 1800 sends {20, 1, 1, 1850}; the last element is the
                        // new angle.
                        int i[] = {20, 1, 1, servo20Angle};
                        postRpc("SetPWMServo", 1, i, null, null);
                        Log.d("niubility", "走了头部" + servo20Angle);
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
            // Resets on onDoubleTapEvent, which fires for the down, move and up events of the
            // second tap, so one double tap can send the reset more than once.
            resetAllServo();
            return false;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            Log.i("LOG_TAG", "onDoubleTap: " + e.toString());
            return false;
        }
    };

    public void setVideoViewTouch() {
        // Both views pass every event to the detector and return true, so the WebView never gets
        // the touch to scroll or zoom itself.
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

    private void resetAllServo() {
        // The local angle returns to 1800, so the next fling steps from there, e.g. to 1850 or
        // 1750.
        servo20Angle = 1800;
        int i[] = {1000, 1, 1, 1800};
        postRpc("SetPWMServo", 1, i, null, null);
        // Blocks the calling thread, here the main thread in the double-tap callback, after
        // posting the reset.
        Delay.Delay_100();
    }

    private void playVibrator() {
        // Silent when mVibrator is null; nothing shown in this class assigns it.
        if (mVibrator != null) {
            mVibrator.vibrate(30);
        }
    }

    private void getBitmap() {
        // The download runs on its own thread because Android forbids network I/O on the main
        // thread. The toast appears only after the save finishes.
        Thread downBitmap = new Thread() {
            @Override
            public void run() {
                try {
                    // A single frame is fetched from the stream host's snapshot action, not taken
                    // from the WebView.
                    String a = "http://" + _deviceIp;
                    a = a + ":8080/?action=snapshot";

                    URL myurl = new URL(a);
                    InputStream in = myurl.openStream();

                    if (in != null) {
                        Bitmap bmp = BitmapFactory.decodeStream(in);
                        in.close();
                        // A body that cannot be decoded gives no file and no toast.
                        if (bmp == null) return;
                        SimpleDateFormat sdf = new SimpleDateFormat("HH-mm-ss");
                        Date data = new Date(System.currentTimeMillis());
                        String keepString = sdf.format(data);

                        File fileDir = new File(MainActivity.photofile_path);

                        // next picture number: one above the highest existing "IMG _<n>  " number
                        int number = DisplayUtils.nextPhotoNumber(fileDir);
                        FileOutputStream photofile;
                        // Numbers below 10 get a leading zero, so 7 gives "IMG _07  14-05-09.jpg"
                        // and 12 gives "IMG _12  14-05-09.jpg"; the two spaces must stay to keep
                        // the pattern that the number lookup reads.
                        if (number < 10) {
                            photofile = new FileOutputStream(MainActivity.photofile_path + "/IMG _0" + number + "  " + keepString + ".jpg");
                        } else {
                            photofile = new FileOutputStream(MainActivity.photofile_path + "/IMG _" + number + "  " + keepString + ".jpg");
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
                            // Toasts need the UI thread, so the message is posted there from this
                            // download thread.
                            runOnUiThread(() -> Toast.makeText(getBaseContext(), getString(R.string.video_take_photo_text) + MainActivity.photofile_path, Toast.LENGTH_LONG).show());
                        }
                    }
                } catch (Exception e) {
                }
            }
        };
        downBitmap.start();
    }

    private void postRpc(String str, int id, int[] params, String[] paramss, float[] paramFloat) {
        String a = "http://";
        urll = a + _deviceIp;
        a = urll + ":9030/";
        urll = a;
        // Tagged with this activity, so requests can be matched to this screen.
        ZyNetHttps.getInstances().newBuilder(urll, str).tag(this).type(id).params_array(params, paramss, paramFloat).RPC();
    }

    private void disconnectAllSocket() {
        // Clears the field after closing so a second call, e.g. a later onPause, does nothing.
        if (playTypeSocket != null) {
            playTypeSocket.Close();
            playTypeSocket = null;
        }
    }

    @Override
    public void onBackPressed() {
        // The unload RPC is sent before finish, and finish does not wait for its reply.
        MainActivity.needScan = false;
        int i[] = {};
        postRpc("UnloadFunc", 1, i, null, null);
        finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.left_button:
                MainActivity.needScan = false;
                int i[] = {};
                postRpc("UnloadFunc", 1, i, null, null);
                this.finish();
                // Runs after finish is requested, since finish only schedules the teardown.
                first_time = 0;
                break;
            case R.id.video_take_photo:
                getBitmap();
                // The confirmation is shown by the background thread once the photo is written.
                break;
            case R.id.hide_view:
                titleLayout.setVisibility(View.GONE);
                break;
            case R.id.bt_1:
                LayoutInflater inflater = LayoutInflater.from(this);
                View textEntryView = inflater.inflate(R.layout.dialog_tankpi_instructions, null);
                // The instructions image is set below on the inflated view; only the button inside
                // the dialog closes it.
                AlertDialog dialog = new  AlertDialog.Builder(this,R.style.Dialog_Fullscreen).setView(textEntryView).create();
                Button btn_cancel = (Button) textEntryView.findViewById(R.id.bt1);
                ImageView image = (ImageView) textEntryView.findViewById(R.id.im1);
                image.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.tankpi_instructions_dialog));
                btn_cancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                dialog.show();
                break;
        }
    }

    private void SetTimerTaskShowHide() {
        // Starts at once and repeats every 50 ms on the Timer thread; view changes go through
        // mHandler rather than being made here.
        timerShow.schedule(new TimerTask() {
            @Override
            public void run() {
                if (stopFlag) {
                    ;
                } else {
                    Message message2;
                    if (titleLayout.getVisibility() == View.VISIBLE) {
                        cntTitle++;
                        // 500 ticks of 50 ms hide the title after about 25 s without a touch.
                        if (cntTitle > 500) {
                            message2 = new Message();
                            message2.what = MSG_HIDE_VIDEO_TITLE;
                            mHandler.sendMessage(message2);
                            cntTitle = 0;
                        }
                    } else {
                        cntTitle = 0;
                    }

                    // Posted on every active tick, so m_TaskFlag flips 20 times a second.
                    message2 = new Message();
                    message2.what = MSG_SEND_TASK;
                    mHandler.sendMessage(message2);

                    timerCnt++;
                    if (timerCnt >= 6) {
                        message2 = new Message();
                        message2.what = MSG_HALF_SECOND;
                        mHandler.sendMessage(message2);
                        timerCnt = 0;
                    }
                }
            }
        }, 0, 50);
    }

    /**
     * Absolute difference of two floats; argument order does not matter, e.g. 3 and 10 both give
     * 7.
     */
    private float absDiff(float a, float b) {
        if (a > b) {
            return a - b;
        } else {
            return b - a;
        }
    }
}
