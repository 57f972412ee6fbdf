/*
 * Shows the robot's camera stream from port 8080 in a WebView and drives a face-recognition
 * function on the robot through remote calls to port 9030 made with ZyNetHttps. onResume loads the
 * stream and sends LoadFunc with 6. The switch sends StartFunc or StopFunc, and the back key or
 * left button sends UnloadFunc before finishing. A 50 ms Timer posts messages to a main-thread
 * Handler, which hides the title bar after a long idle spell and sends a Heartbeat every 1.2 s.
 * Vertical flings on the video step the head servo angle, a double tap resets it, and a button
 * saves a snapshot to the photo folder.
 */
package com.Mellador.Pi.Activity.TonyPi.TonyPiPro;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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
import android.widget.TextView;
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
 * Listens to clicks declared for the layout's buttons; its own onTouch only lets events pass on.
 */
public class TonypiPro_Face_Recognition_Activity extends Activity implements View.OnTouchListener , View.OnClickListener{

    private String _deviceIp = "";
    /**
     * Only set to 0 when the left button closes the screen; nothing shown reads it.
     */
    private int first_time=0;

    /**
     * Closed and cleared in onPause; nothing shown opens it.
     */
    TcpSocket playTypeSocket = null;

    public final static int MSG_HIDE_VIDEO_TITLE = 1;
    public final static int MSG_HIDE_HANDSHAKE = 2;

    public final static int MSG_SEND_TASK = 3;

    public final static int MSG_HIDE_ATTITUDE = 4;
    public final static int MSG_HALF_SECOND = 5;
    public final static int MSG_DISTANCE_UPDATA = 6;

    /**
     * The Handler accepts these two results, but no code here posts them.
     */
    public final static int MSG_PLAYTYPE_SUCCESS = 7;
    public final static int MSG_PLAYTYPE_FAIL = 8;

    /**
     * Counts 50 ms timer ticks up to 6, so MSG_HALF_SECOND actually fires every 300 ms.
     */
    private int timerCnt = 0;
    /**
     * Counts MSG_HALF_SECOND messages; on the fourth a Heartbeat is sent, 4 × 300 ms = 1.2 s
     * apart.
     */
    private int Heartbeat = 0;

    /**
     * Picks the toast shown on MSG_PLAYTYPE_SUCCESS: 1 after start, 2 after stop, 0 by default.
     */
    private int Instruction_number= 0;
    private int selectMode = 0;
    /**
     * Last mode confirmed by a success message, restored into selectMode on failure.
     */
    private int selectModeBck = 0;

    /**
     * Ticks the title bar has stayed visible; any touch resets it to 0 so the bar stays up.
     */
    private int cntTitle = 0;
    Timer timerShow = new Timer();

    /**
     * Set in onPause so timer ticks do nothing while the screen is hidden; the Timer itself keeps
     * running until onDestroy.
     */
    private boolean stopFlag = false;
    private boolean m_TaskFlag = false;

    private WebView mVideoView;

    private RelativeLayout titleLayout;
    private LinearLayout videoLayout;
    private SwitchButton switchButton;

    private TextView titleTv;

    private Handler mHandler;


    private String url;
    private String urll;

    /**
     * Cleared only when a fling starts at a limit angle, so that fling vibrates instead of
     * sending; it is set back to true at once.
     */
    private boolean msgNeedSend = true;

    /**
     * Current head servo value, held between minAngle_vertical and maxAngle_vertical; 1800 is also
     * the value used on reset and after StopFunc.
     */
    private int servo20Angle = 1800;
    private static final int FLING_MIN_DISTANCE = 20;
    private static final int FLING_MIN_VELOCITY = 200;

    static final int maxAngle_vertical = 2000;
    static final int minAngle_vertical = 1000;

    private Vibrator mVibrator;
    static final int servoStep = 50;

@Override
protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_tonypi_face_recognition);
    Log.e("VideoActivity", "onCreate");

    // The callback runs on the main thread, so timer messages can touch views there.
    mHandler = new Handler(new MsgCallBack());
    titleLayout = (RelativeLayout)this.findViewById(R.id.titleView);
    titleTv= (TextView) findViewById(R.id.actionText);
    titleTv.setText(R.string.face_detection);
    mVideoView = (WebView) this.findViewById(R.id.video);
    // Zoom is the smaller of two ratios, e.g. screenHigh 1080 gives 225 and screenWidth 2400 gives
    // 2400·300/2688 ≈ 267.9, so the scale is 225.
    double takeHeight = (GuidanceAtivity.screenHigh)*100.0/480;
    double takeWidth = (GuidanceAtivity.screenWidth)*3*100.0/2688;
    int Scale = (int) Math.min(takeHeight,takeWidth );
    mVideoView.setInitialScale(Scale);
    videoLayout = (LinearLayout)findViewById(R.id.video_layout);
    switchButton = (SwitchButton) findViewById(R.id.switch_button);
    switchButton.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(SwitchButton view, boolean isChecked) {
            // Records which command was sent so a later success message shows the matching toast.
            if (isChecked) {
                Instruction_number = 1;
                int[] int_param = {};
                postRpc("StartFunc",1,int_param,null,null);
                Toast_xiaomi.setToast(getBaseContext(), R.string.tonypi_start_face);
            } else {
                Instruction_number = 2;
                int[] int_param = {};
                postRpc("StopFunc",1,int_param,null,null);
                Toast_xiaomi.setToast(getBaseContext(), R.string.tonypi_end_face);
                // Turning face recognition off also resets the stored head angle without sending
                // it; the next fling starts from 1800.
                servo20Angle =1800;
            }
        }
    });

    // Every stream, snapshot and remote-call URL is built from this address, so it must be present
    // in the launching Intent.
    _deviceIp = getIntent().getStringExtra("deviceip");
    mGestureDetector = new GestureDetector(this, mOnGestureListener);
    mGestureDetector.setOnDoubleTapListener(mDoubleTapListener);


    // Touch listeners must be set before the timer starts so the first touch can reset cntTitle.
    setVideoViewTouch();
    SetTimerTaskShowHide();
}

@Override
protected void onResume() {
    Log.e("VideoActivity", "onResume");
    // Reloads the stream each time the screen returns, as onPause does not stop the WebView.
    url = "http://";
    url = url + _deviceIp;
    url = url + ":8080/?action=stream";
    Uri uri = Uri.parse(url);
    mVideoView.loadUrl(url);
    mVideoView.setBackgroundColor(0x00000000);

    super.onResume();
    super.onResume();
    // Lets the timer resume counting title idle time and sending heartbeats.
    stopFlag = false;

    // LoadFunc is sent on every resume, paired with UnloadFunc when leaving by back or the left
    // button.
    int[] int_param = {6};
    postRpc("LoadFunc",1,int_param,null,null);
}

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
    // Cancelling the timer first stops new messages; removing queued ones keeps the Handler from
    // touching views after destroy.
    timerShow.cancel();
    mHandler.removeCallbacksAndMessages(null);
    // Loading an empty page ends the running stream before the WebView is destroyed.
    mVideoView.loadDataWithBaseURL(null,"","text/html","utf-8",null);
    mVideoView.clearCache(true);
    mVideoView.removeAllViews();
    mVideoView.destroy();
    mVideoView = null;
    super.onDestroy();
}

/**
 * Runs every message from the timer on the main thread; unknown codes are ignored but still
 * reported as handled.
 */
class MsgCallBack implements Handler.Callback{
    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what){
            case MSG_HIDE_VIDEO_TITLE:
                titleLayout.setVisibility(View.GONE);
                break;
            case MSG_PLAYTYPE_SUCCESS:
                selectModeBck = selectMode;
                switch (Instruction_number){
                    case 1:
                        Toast_xiaomi.setToast(getBaseContext(),R.string.start_tracking_gesture);
                        break;
                    case 2:
                        Toast_xiaomi.setToast(getBaseContext(),R.string.stop_tracking_gesture);
                        break;
                    case 0:
                        Toast_xiaomi.setToast(getBaseContext(),R.string.play_success);
                        break;
                }
                break;
            case MSG_PLAYTYPE_FAIL:
                // A failed command rolls the mode back to the last confirmed one.
                selectMode = selectModeBck;
                Toast_xiaomi.setToast(getBaseContext(),R.string.play_fail);
                break;

            case MSG_SEND_TASK:
                // Flips on every 50 ms tick; nothing shown reads the flag.
                m_TaskFlag = !m_TaskFlag;
                break;

            case MSG_HALF_SECOND:
                ++Heartbeat;
                // Heartbeat reaches 4 after 4 half-second messages, i.e. 24 timer ticks.
                if(Heartbeat >= 4){
                    int[] int_param = {};
                    postRpc("Heartbeat",1,int_param,null,null);
                    Heartbeat = 0;
                }
                break;
        }
        return true;
    }
}
@Override
public boolean onTouch(View v, MotionEvent event) {

    switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            break;
        case MotionEvent.ACTION_UP:
            break;
        default:
            break;
    }

    return false;   //返回false，代表事件没有结束，还会继续传递。
}
// Touching the video area shows the title bar; gestures on the WebView control the head servo
public void setVideoViewTouch() {


    // Touching anywhere in the layout around the video shows the title bar and consumes the event.
    videoLayout.setOnTouchListener(new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            Log.d("niubility","点点点");
            titleLayout.setVisibility(View.VISIBLE);
            cntTitle = 0;
            return true;
        }
    });


    // Returning true after feeding the detector keeps the WebView from acting on the touches
    // itself.
    mVideoView.setOnTouchListener(new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            Log.d("niubility","点点点");
            mGestureDetector.onTouchEvent(event);
            return true;
        }
    });
}

private GestureDetector mGestureDetector = null;
private GestureDetector.OnGestureListener mOnGestureListener = new GestureDetector.OnGestureListener() {

    @Override
    public boolean onDown(MotionEvent e) {
        // onDown returns false, but onFling is still reached because the detector is fed every
        // event directly.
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
    public boolean onFling(MotionEvent e1, MotionEvent e2, final float velocityX, final float velocityY) {
        Log.i("VideoPlay", "onFling: " + e1.toString() + ", " + e2.toString());
        // Needs more vertical than horizontal travel, over 20 px vertically and a vertical speed
        // over 200; e.g. a 15 px drag does nothing.
        if (absDiff(e1.getY(), e2.getY()) > absDiff(e2.getX(), e1.getX()) && (absDiff(e2.getY(), e1.getY()) > FLING_MIN_DISTANCE) && (Math.abs(velocityY) > FLING_MIN_VELOCITY)) {
        // Only a vertical fling that is long and fast enough moves the head
                if(e2.getY() > e1.getY()){       // 上下滑颠倒
                    // Already at 1000, so the step is pointless: the angle is clamped back to 1000
                    // and the device vibrates instead of sending.
                    if(servo20Angle == 1000){
                        msgNeedSend = false;
                    }
                    // A downward fling lowers the value, e.g. 1800 becomes 1750.
                    servo20Angle = servo20Angle-servoStep;
                    if(servo20Angle < minAngle_vertical){servo20Angle = minAngle_vertical;}
                }else{
                    // Already at 2000; an upward fling clamps back to 2000 and vibrates instead of
                    // sending.
                    if(servo20Angle == 2000){
                        msgNeedSend = false;
                    }
                    servo20Angle = servo20Angle+servoStep;
                    if(servo20Angle > maxAngle_vertical){servo20Angle = maxAngle_vertical;}
                }
                if(msgNeedSend == false){
                    msgNeedSend = true;
                    playVibrator();
                }
                else{
                    // Parameters are servo 20, then two ones, then the new angle.
                    int[] int_param = {20,1,1,servo20Angle};
                    postRpc("SetPWMServo",1,int_param,null,null);
                    Log.d("niubility","走了头部"+servo20Angle);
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
        // Fires on the down, move and up of the second tap, so a double tap can send the reset
        // more than once.
        resetAllServo();
        return false;
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
        Log.i("LOG_TAG", "onDoubleTap: " + e.toString());
        return false;
    }
};
private void resetAllServo(){
    // Stored angle is put back to 1800 so later flings step from there.
    servo20Angle = 1800;
    // Sends the reset with its own parameter array, first value 1000 instead of the servo number
    // used for flings.
    int[] int_param = { 1000, 1,1, 1800};
    postRpc("SetPWMServo",1,int_param,null,null);
    Delay.Delay_100();
}

private void playVibrator(){
    // Vibrates only when mVibrator is set; nothing shown assigns it.
    if(mVibrator!=null){
        mVibrator.vibrate(30);
    }
}
    private void getBitmap() {
        // Network and file work run on a new thread, since the main thread may not open a URL.
        new Thread() {
            public void run() {
                InputStream is = null;
                String urlpath;
                urlpath = "http://";
                urlpath = urlpath + _deviceIp;
                urlpath = urlpath + ":8080/?action=snapshot";
                try {
                    URL url = new URL(urlpath);
                    is = url.openStream();
                    if(is != null){
                        Bitmap bmp = BitmapFactory.decodeStream(is);
                        is.close();
                        // A stream that does not decode to an image ends the thread without
                        // creating a file.
                        if(bmp == null) return;
                        SimpleDateFormat  formatter   =   new SimpleDateFormat ("HH-mm-ss");
                        Date  curDate  =  new  Date(System.currentTimeMillis());//获取当前时间
                        String  str  =  formatter.format(curDate);
                        // Names look like "IMG _07  12-00-00.jpg"; the new photo takes the highest
                        // number plus one, here 8.
                        int i = DisplayUtils.nextPhotoNumber(new File(MainActivity.photofile_path));
                        FileOutputStream photofile;
                        // Numbers below 10 get a leading zero, so 8 gives "IMG _08" while 12 gives
                        // "IMG _12".
                        if(i < 10){
                            photofile = new FileOutputStream(MainActivity.photofile_path + "/IMG _0" + i + "  "+ str  + ".jpg");
                        }
                        else{
                            photofile = new FileOutputStream(MainActivity.photofile_path + "/IMG _" + i + "  "+ str  + ".jpg");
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
                            // The toast goes through runOnUiThread because this code runs on the
                            // worker thread.
                            runOnUiThread(() -> Toast.makeText(getBaseContext(),getString(R.string.video_take_photo_text)+ MainActivity.photofile_path, Toast.LENGTH_LONG).show());
                        }
                    }
                }                     catch (Exception e) {

                }

            };
        }.start();
    }

    /**
     * Rebuilds the base URL on every call from the current _deviceIp; the tag ties the request to
     * this activity.
     */
    private void postRpc(String api, int datatype, int[] int_param,String[] str_param,float[] float_param) {

        urll = "http://";
        urll = urll + _deviceIp;
        urll = urll + ":9030/";
        ZyNetHttps.getInstances().newBuilder(urll,api)
                .tag(this)
                .type(datatype)
                .params_array(int_param,str_param,float_param)
                .RPC();
    }

    private void disconnectAllSocket(){
    if(playTypeSocket!=null){
        playTypeSocket.Close();
        playTypeSocket = null;
    }
}

@Override
public void onBackPressed() {
    // Clears the flag before leaving; UnloadFunc undoes the LoadFunc sent in onResume.
    MainActivity.needScan = false;
    int[] int_param = {};
    postRpc("UnloadFunc",1,int_param,null,null);
    finish();
}

@Override
public void onClick(View v) {
    switch (v.getId()){
        case R.id.hide_view:
            titleLayout.setVisibility(View.GONE);
            break;
        // Same exit path as the back key: unload the function, then finish.
        case R.id.left_button:
            MainActivity.needScan = false;
            int[] int_param = {};
            postRpc("UnloadFunc",1,int_param,null,null);
            finish();
            first_time =0;
            break;

        case R.id.contact_button:
            ContactDialog.createDialog(getFragmentManager());
            break;

        // Opens a full-screen dialog showing an instructions image, closed by its own button.
        case R.id.bt_1:
            View dialog_view1 = LayoutInflater.from(this).inflate(R.layout.dialog_tankpi_instructions, null);
            final AlertDialog dialog1 = new AlertDialog.Builder(this,R.style.Dialog_Fullscreen)
                    .setView(dialog_view1).create();
            Button bt1 = (Button) dialog_view1.findViewById(R.id.bt1);
            ImageView image = (ImageView) dialog_view1.findViewById(R.id.im1);
            image.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(),R.drawable.tankpi_instructions_dialog));
            bt1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog1.dismiss();
                }
            });
            dialog1.show();
            break;

        case R.id.video_take_photo:
            getBitmap();
            // The confirmation is shown by the background thread once the photo is written.
            break;
    }
}
    /**
     * Ticks every 50 ms from start; the title bar hides after 501 visible ticks, about 25 s
     * without a touch.
     */
    private void SetTimerTaskShowHide(){
        timerShow.schedule(new TimerTask() {
            @Override
            public void run() {
                if(stopFlag) return;
                // Visibility and cntTitle are read here on the Timer thread, while the hide itself
                // is done by the Handler.
                if(titleLayout.getVisibility()==View.VISIBLE){
                    ++cntTitle;
                    if(cntTitle > 500){
                        Message msgc = new Message();
                        msgc.what = MSG_HIDE_VIDEO_TITLE;
                        mHandler.sendMessage(msgc);
                        cntTitle = 0;
                    }
                } else{
                    cntTitle = 0;
                }
                Message msg3 = new Message();
                msg3.what = MSG_SEND_TASK;
                mHandler.sendMessage(msg3);
                ++timerCnt;
                if(timerCnt >= 6){
                    Message msg = new Message();
                    msg.what = MSG_HALF_SECOND;
                    mHandler.sendMessage(msg);
                    timerCnt = 0;
                }
            }
        }, 0, 50);
    }
    /**
     * Distance between two coordinates regardless of order, e.g. 3 and 10 give 7.
     */
    private float absDiff(float X, float Y) {
        if (X > Y) {
            return (X - Y);
        } else {
            return (Y - X);
        }
    }
}
