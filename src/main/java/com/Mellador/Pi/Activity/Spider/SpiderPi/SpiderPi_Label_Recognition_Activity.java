/*
 * Shows a robot's camera stream in a WebView and drives one remote function on the robot through
 * named calls to port 9030 on the same address. onResume loads the stream and sends "LoadFunc"
 * with 7, the switch sends "StartFunc" or "StopFunc", and back or the left button sends
 * "UnloadFunc" and finishes. A 50 ms Timer posts messages to a main-thread Handler (MsgCallBack),
 * which hides the title bar after long inactivity and sends a periodic "Heartbeat". The flag
 * stopFlag is shared between the lifecycle methods and the timer, so that ticks do nothing between
 * onPause and the next onResume.
 */
package com.Mellador.Pi.Activity.Spider.SpiderPi;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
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

public class SpiderPi_Label_Recognition_Activity extends Activity implements View.OnTouchListener, View.OnClickListener {
    private Handler mHandler;
    private RelativeLayout titleLayout;
    private WebView mVideoView;
    private LinearLayout videoLayout;

    private String _deviceIp = "";
    TcpSocket playTypeSocket = null;
    private String urll;
    private String url;
    public static final int MSG_HIDE_VIDEO_TITLE = 1;
    public static final int MSG_HIDE_HANDSHAKE = 2;
    public static final int MSG_SEND_TASK = 3;
    public static final int MSG_HIDE_ATTITUDE = 4;
    public static final int MSG_HALF_SECOND = 5;
    public static final int MSG_DISTANCE_UPDATA = 6;
    public static final int MSG_PLAYTYPE_SUCCESS = 7;
    public static final int MSG_PLAYTYPE_FAIL = 8;


    /**
     * Flipped on every MSG_SEND_TASK message, so it changes value once per 50 ms timer tick.
     */
    private boolean m_TaskFlag;
    /**
     * Counts timer ticks up to 6, then posts MSG_HALF_SECOND and starts over, so that message
     * arrives every 300 ms.
     */
    private int timerCnt = 0;

    /**
     * Counts MSG_HALF_SECOND messages; a "Heartbeat" call goes out on the seventh, about every 2.1
     * s (7 × 6 ticks × 50 ms).
     */
    private int Heartbeat = 0;

    /**
     * Records the last switch action, 0 before any toggle, 1 after turning on and 2 after turning
     * off. MsgCallBack uses it to pick the success toast.
     */
    private int Instruction_number = 0;

    /**
     * Kept in step with selectModeBck. Success copies the current mode into the backup, and
     * failure restores the mode from it.
     */
    private int selectMode = 0;
    private int selectModeBck = 0;
    private SwitchButton switchButton;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_spiderpi_label_recognition);
        android.util.Log.e("VideoActivity", "onCreate");

        this.mHandler = new Handler(new MsgCallBack());

        this.titleLayout = (RelativeLayout) this.findViewById(R.id.titleView);
        mVideoView = (WebView)this.findViewById(R.id.video);
        // The initial WebView scale is a percentage, the smaller of a height-based and a
        // width-based factor. For a 1920×1080 screen: vfac = 1080×100/480 = 225 and hfac =
        // 1920×100×3/2624 ≈ 219.5, so the scale is 219.
        double vfac = (GuidanceAtivity.screenHigh*100.0)/480.0;
        double hfac = (GuidanceAtivity.screenWidth*100.0)*3.0/(2624.0);
        double scall = Math.min(vfac, hfac);
        mVideoView.setInitialScale((int)scall);
        videoLayout = (LinearLayout) this.findViewById(R.id.video_layout);
        switchButton = (SwitchButton) this.findViewById(R.id.switch_button);
        switchButton.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SwitchButton view, boolean isChecked) {

                // Each toggle first records Instruction_number, so a later MSG_PLAYTYPE_SUCCESS
                // shows the matching start or stop text.
                if(isChecked){
                    Instruction_number = 1;

                    int[] num = new int[0];
                    postRpc("StartFunc", 1, num, null, null);
                    Toast_xiaomi.setToast(getBaseContext(), R.string.tonypi_start_finger);
                }else {
                    Instruction_number = 2;
                    int[] num = new int[0];
                    postRpc("StopFunc", 1, num, null, null);
                    Toast_xiaomi.setToast(getBaseContext(), R.string.tonypi_end_finger);
                }
            }
        });
        // Every URL is built from this value. If the extra is missing, the value is null and
        // string concatenation puts the host "null" into the URLs.
        _deviceIp = this.getIntent().getStringExtra("deviceip");

        // The touch listener and the timer both depend on the views found above, so they are set
        // up last.
        this.setVideoViewTouch();
        this.SetTimerTaskShowHide();

    }

    @Override
    protected void onResume() {
        android.util.Log.e("VideoActivity", "onResume");
        // The stream URL is rebuilt and reloaded on every resume, because onPause does not keep
        // the page running.
        url = "http://";
        url = url + this._deviceIp;
        url = url + ":8080/?action=stream";
        // 这里加载网络资源
        mVideoView.loadUrl(url);
        mVideoView.setBackgroundColor(0);
        super.onResume();
        // Cleared only after super.onResume, which lets timer ticks run again.
        stopFlag = false;

        int[] opt = new int[1];
        opt[0] = 7;
        postRpc("LoadFunc", 1, opt, null, null);
    }

    @Override
    protected void onPause() {
        // Closing the socket and setting stopFlag pause network work and timer ticks while the
        // screen is hidden. The Timer itself keeps running until onDestroy.
        this.disconnectAllSocket();
        stopFlag = true;
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // The timer is cancelled first so that no new messages reach the handler while the WebView
        // is being torn down.
        timerShow.cancel();
        // Loading an empty page before destroy ends the running stream request.
        mVideoView. loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
        mVideoView.clearCache(true);
        mVideoView.destroy();
        mVideoView = null;

        // Drops any queued timer messages, so none of them run against destroyed views after this
        // point.
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() != MotionEvent.ACTION_DOWN) {
            event.getAction();
        }
        // Returning false leaves the event unconsumed, so other handlers still receive it.
        return false;
    }

    public void setVideoViewTouch(){
        videoLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Log.d("niubility", "点点点");
                titleLayout.setVisibility(View.VISIBLE);
                cntTitle = 0;
                return true;
            }
        });
    }
    private void getBitmap() {
        // The snapshot is fetched over the network, which Android does not allow on the main
        // thread, so the work runs on its own thread.
        new Thread() {
            public void run() {

                // Any exception here ends the save with no message. That covers a failed snapshot
                // request or a missing folder.
                try {
                    String url = "http://";
                    url = url + _deviceIp;
                    url = url + ":8080/?action=snapshot";
                    InputStream is = new URL(url).openStream();
                    if (is != null) {
                        Bitmap bmp = BitmapFactory.decodeStream(is);
                        is.close();
                        // If the response cannot be decoded as an image, nothing is written and no
                        // message is shown.
                        if (bmp == null) return;
                        SimpleDateFormat sdf = new SimpleDateFormat("HH-mm-ss");
                        String str = sdf.format(new Date(System.currentTimeMillis()));//获取当前时间
                        // The new photo number is one above the highest existing number, starting at
                        // 1. With IMG _03 and IMG _07 present it writes "IMG _08  HH-mm-ss.jpg".
                        // Numbers below 10 get a leading zero.
                        int i = DisplayUtils.nextPhotoNumber(new File(MainActivity.photofile_path));
                        FileOutputStream photofile;
                        if (i < 10) {
                            photofile = new FileOutputStream(MainActivity.photofile_path + "/IMG _0" + i + "  " + str + ".jpg");
                        } else {
                            photofile = new FileOutputStream(MainActivity.photofile_path + "/IMG _" + i + "  " + str + ".jpg");
                        }
                        if (photofile != null) {

                            // The image is re-encoded as a JPEG at the highest quality setting,
                            // 100.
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
                            // The toast must be posted back to the UI thread, because this code
                            // runs on the worker thread.
                            runOnUiThread(() -> Toast.makeText(getBaseContext(), getString(R.string.video_take_photo_text)+MainActivity.photofile_path, Toast.LENGTH_LONG).show());
                        }
                    }
                } catch (Exception e) {
                }
            }

        }.start();
    }

    // ==================================== 网络通信 ====================================

    private void postRpc(String method, int numParams, int[] params_int_array,
                         String[] params_string_array, float[] params_float_array)
    {
        // The base URL is rebuilt on each call from _deviceIp. numParams goes to the builder's
        // type(), and the three arrays are passed through unchanged.
        urll = "http://";
        urll = urll +  this._deviceIp;
        urll = urll + ":9030/";
        ZyNetHttps.getInstances().newBuilder(urll, method).
                tag(this).
                type(numParams).
                params_array(params_int_array, params_string_array,params_float_array).
                RPC();
    }

    private void disconnectAllSocket()
    {
        // Setting the field to null after closing makes a second call do nothing.
        if(playTypeSocket!=null)             //Socket
        {
            playTypeSocket.Close();
            playTypeSocket = null;
        }
    }


    @Override
    public void onBackPressed() {
        // Back mirrors the left button: it clears the scan flag, sends "UnloadFunc" with no
        // parameters, then finishes.
        MainActivity.needScan = false;
        // 方法命令
        int[] opt = new int[0];
        postRpc("UnloadFunc", 1, opt, null, null);
        finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.left_button:
                // 退出·····
                MainActivity.needScan = false;
                // 方法命令
                int[] opt = new int[0];
                postRpc("UnloadFunc", 1, opt, null, null);
                finish();
                break;
            case R.id.video_take_photo:
                getBitmap();
                // The confirmation is shown by the background thread once the photo is written.
                break;

            case R.id.hide_view://隐藏标题
                titleLayout.setVisibility(View.GONE);
                break;
            case R.id.bt_1:
                // Shows a full-screen dialog with one instruction image. Its only button dismisses
                // it.
                View contentView = LayoutInflater.from(this).inflate(R.layout.dialog_tankpi_instructions,null);
                AlertDialog dialog = new AlertDialog.Builder(this,R.style.Dialog_Fullscreen).setView(contentView).create();
                Button bt_1 = contentView.findViewById(R.id.bt1);
                ImageView im1 = contentView.findViewById(R.id.im1);

                im1.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(),R.drawable.tankpi_instructions_dialog));
                bt_1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                    }
                });
                dialog.show();
                break;
        }
    }

    // =================================== 定时器 ===================================
    private int cntTitle = 0;
    /**
     * A single timer drives every periodic action on this screen. It is created with the activity
     * and cancelled only in onDestroy.
     */
    Timer timerShow = new Timer();
    private boolean stopFlag = false;
    private void SetTimerTaskShowHide() {
        /* 计时器·····*/
        TimerTask task2 = new TimerTask() {

            public void run() {
                // The task runs on the Timer's thread, so it only counts and posts messages. View
                // changes and calls happen in MsgCallBack on the main thread.
                if (stopFlag) return;
                if(titleLayout.getVisibility()== View.VISIBLE) {
                    cntTitle++;
                    // The title hides after 501 ticks of visibility without a touch, about 25 s.
                    // Any tick while it is hidden resets the count.
                    if(cntTitle>500){
                        Message message = new Message();
                        message.what = MSG_HIDE_VIDEO_TITLE;
                        mHandler.sendMessage(message);
                        cntTitle = 0;
                    }
                }else{
                    cntTitle = 0;
                }

                Message message = new Message();
                message.what = MSG_SEND_TASK;
                mHandler.sendMessage(message);

                timerCnt++;
                if (timerCnt >= 6) {
                    Message message1 = new Message();
                    message1.what = MSG_HALF_SECOND;
                    mHandler.sendMessage(message1);
                    timerCnt = 0;
                }

            }
        };
        // Starts at once and repeats every 50 ms. Each tick posts MSG_SEND_TASK, and every sixth
        // tick also posts MSG_HALF_SECOND.
        timerShow.schedule(task2, 0, 50   );

    }

    /**
     * Runs on the main thread, so it can safely change views and start network calls that the
     * timer thread has requested.
     */
    class MsgCallBack implements Handler.Callback {

        @Override
        public boolean handleMessage(Message message) {
            switch (message.what) {
                case MSG_HIDE_VIDEO_TITLE:
                    titleLayout.setVisibility(View.GONE);
                    break;
                case MSG_HIDE_HANDSHAKE:
                    break;
                case MSG_HALF_SECOND:
                {
                    Heartbeat += 1;
                    if(Heartbeat>6)
                    {

                        int[] num = new int[0];
                        postRpc("Heartbeat", 1, num, null, null);
                        Heartbeat = 0;
                    }
                    break;
                }
                case MSG_SEND_TASK:
                {
                    m_TaskFlag = !m_TaskFlag;

                    break;
                }
                case MSG_PLAYTYPE_SUCCESS:
                {
                    // A success makes the current mode the fallback that a later failure will
                    // restore.
                    selectModeBck = selectMode;


                    switch (Instruction_number)
                    {
                        // Case 0 means the switch was never used, so the result comes from the
                        // initial load and a generic success text is shown.
                        case 0:{
                            Toast_xiaomi.setToast(getBaseContext(),R.string.play_success);
                            break;
                        }
                        case 1: {
                            Toast_xiaomi.setToast(getBaseContext(), R.string.start_tracking_gesture);
                            break;
                        }
                        case 2:{
                            Toast_xiaomi.setToast(getBaseContext(),R.string.stop_tracking_gesture);
                            break;
                        }
                        default:{
                            break;
                        }
                    }
                    break;
                }
                case MSG_PLAYTYPE_FAIL:
                {

                    // On failure the mode returns to the last value that succeeded.
                    selectMode = selectModeBck;
                    Toast_xiaomi.setToast(getBaseContext(),R.string.play_fail);

                    break;
                }
                default:
                    break;
            }
            // Returning true marks every message as handled, including unknown codes.
            return true;
        }
    }
}
