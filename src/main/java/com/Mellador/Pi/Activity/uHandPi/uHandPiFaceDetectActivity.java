/*
 * Shows the camera stream of the device at deviceIp and lets a switch start or stop a remote
 * function over RPC, after LoadFunc with id 4. The function is loaded in onCreate and unloaded in
 * onPause. On each later onResume it is loaded again, and restarted if the switch is still on;
 * stopFlag idles the timer over the same span. One 50 ms Timer counts title-bar idle time, toggles
 * m_TaskFlag and posts a Heartbeat RPC about every 3 seconds. It hands every view change to
 * MsgCallBack on the main thread.
 */
package com.Mellador.Pi.Activity.uHandPi;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.Mellador.Pi.GuidanceAtivity;
import com.Mellador.Pi.MainActivity;
import com.Mellador.Pi.R;
import com.Mellador.Pi.utils.DisplayUtils;
import com.Mellador.Pi.utils.RpcSend;
import com.Mellador.Pi.widget.ContactDialog;
import com.suke.widget.SwitchButton;

import java.io.FileOutputStream;
import java.util.Timer;
import java.util.TimerTask;

public class uHandPiFaceDetectActivity extends Activity implements View.OnClickListener
{
    /**
     * Message codes; only five are handled in MsgCallBack: hide title, send task, half second and
     * the two play-type results.
     */
    public final static int MSG_HIDE_VIDEO_TITLE = 0x01;
    public final static int MSG_SEND_LOAD = 0x02;
    public final static int MSG_SEND_TASK = 0x03;
    public final static int MSG_HIDE_ATTITUDE = 0x04;
    public final static int MSG_HALF_SECOND = 0x05;
    public final static int MSG_DISTANCE_UPDATA = 0x06;
    public final static int MSG_PLAYTYPE_SUCCESS = 0x07;
    public final static int MSG_PLAYTYPE_FAIL = 0x08;

    private String _deviceIp = "";
    private Handler mHandler;

    private TextView titleText;
    private TextView instructionText;
    private Button thresholdBtn;
    private TextView startFuncTv;
    private int timerCnt = 0;

    /**
     * Flipped on each MSG_SEND_TASK, which means once every 50 ms tick.
     */
    private boolean m_TaskFlag;
    private FileOutputStream photofile;
    private Bitmap bmp;
    private WebView mVideoView;
    private int Heartbeat = 0;
    /**
     * selectModeBck keeps the last confirmed selectMode: MSG_PLAYTYPE_SUCCESS copies selectMode
     * into it, and MSG_PLAYTYPE_FAIL restores selectMode from it.
     */
    private int selectMode = 0;
    private int selectModeBck = 0;
    private LinearLayout instructLayout;
    private LinearLayout videoLayout;
    private RelativeLayout titleLayout;
    /**
     * Idle ticks of a visible title bar, shared between the touch listeners and the Timer thread
     * under the activity lock.
     */
    private int cntTitle = 0;

    Timer timerShow = new Timer();

    private boolean stopFlag = false;
    private int timerURL = 0;
    /**
     * True until the first onResume, so the LoadFunc already posted by onCreate is not sent twice.
     */
    private boolean firstCreate = true;
    private boolean delaySendLoad = false;
    private SwitchButton switchButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_switch_button_share_layout);
        mHandler = new Handler(new MsgCallBack());

        Intent intent = getIntent();
        _deviceIp = intent.getStringExtra("deviceip");
        instructLayout = findViewById(R.id.instruction_layout);
        instructLayout.setVisibility(View.GONE);
        titleLayout = findViewById(R.id.titleView);

        mVideoView = findViewById(R.id.video);
        // Percentage scale from the smaller of two screen ratios; for 720 by 1280, 720/480 = 1.5
        // and 7*1280/5760 ≈ 1.56, giving 150.
        int initWidth = (int) (100 * Math.min((double) GuidanceAtivity.screenHigh / 480, 7.0 * GuidanceAtivity.screenWidth / 5760));
        mVideoView.setInitialScale(initWidth);
        // Touching the video shows the title bar and restarts its 25 s countdown; returning true
        // keeps the touch from reaching the WebView.
        mVideoView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                titleLayout.setVisibility(View.VISIBLE);
                synchronized (uHandPiFaceDetectActivity.this) {
                    cntTitle = 0;
                }
                return true;
            }
        });

        thresholdBtn = findViewById(R.id.goto_threshold_btn);
        thresholdBtn.setVisibility(View.GONE);

        startFuncTv = findViewById(R.id.start_func);
        startFuncTv.setText(R.string.start);

        titleText = findViewById(R.id.title_text);
        titleText.setText(R.string.uhandpi_title_4);

        instructionText = findViewById(R.id.instruction_text);

        videoLayout = findViewById(R.id.video_layout);

        switchButton = findViewById(R.id.switch_button);
        switchButton.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SwitchButton view, boolean isChecked) {
                // Each change of the switch posts StartFunc or StopFunc and toasts the new state;
                // onResume also reads the checked state.
                if (isChecked) {
                    RpcSend.postRpc(_deviceIp, uHandPiFaceDetectActivity.this, "StartFunc", 5, null, null, null);
                    Toast.makeText(getBaseContext(), R.string.start_detect, Toast.LENGTH_SHORT).show();
                } else {
                    RpcSend.postRpc(_deviceIp, uHandPiFaceDetectActivity.this, "StopFunc", 5, null, null, null);
                    Toast.makeText(getBaseContext(), R.string.stop_detect, Toast.LENGTH_SHORT).show();
                }
            }
        });

        // The stream is served from port 8080 of the device address.
        String url = "http://" + _deviceIp;
        url = url + ":8080/?action=stream";
        mVideoView.loadUrl(url);

        // stopFlag is cleared here, and again in onResume after a pause. While it is set, timer
        // ticks do nothing.
        stopFlag = false;

        int[] ids = new int[1];
        ids[0] = 4;
        // onResume repeats this same load after a pause.
        RpcSend.postRpc(_deviceIp, this, "LoadFunc", 1, ids, null, null);

        setVideoViewTouch();
        SetTimerTaskShowHide();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Skipped on the first resume, which directly follows the load in onCreate.
        if (!firstCreate) {
            stopFlag = false;
            int[] ids = new int[1];
            ids[0] = 4;
            RpcSend.postRpc(_deviceIp, this, "LoadFunc", 1, ids, null, null);
            if (switchButton.isChecked()) {
                RpcSend.postRpc(_deviceIp, this, "StartFunc", 5, null, null, null);
            }
        }
        firstCreate = false;
    }

    @Override
    protected void onPause() {
        // Set before UnloadFunc, so the timer idles from the moment the function is unloaded.
        stopFlag = true;
        {
            RpcSend.postRpc(_deviceIp, this, "UnloadFunc", 5, null, null, null);
        }

        super.onPause();
    }

    @Override
    protected void onStop() {
        stopFlag = true;
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Posts UnloadFunc at destruction, then stops the stream, destroys the WebView, cancels
        // the timer and drops queued messages, so no message is handled after teardown.
        stopFlag = true;
        {
            RpcSend.postRpc(_deviceIp, this, "UnloadFunc", 5, null, null, null);
        }
        mVideoView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
        mVideoView.clearCache(true);
        mVideoView.destroy();
        mVideoView = null;

        timerShow.cancel();
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    public void setVideoViewTouch()
    {
        // The surrounding layout gets the same show-and-reset behaviour as the WebView, so touches
        // outside the video also bring the bar back.
        videoLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                titleLayout.setVisibility(View.VISIBLE);
                synchronized (uHandPiFaceDetectActivity.this) {
                    cntTitle = 0;
                }
                return true;
            }
        });
    }

    @Override
    public void onBackPressed()
    {
        // Back closes the activity the same way left_button does; onPause and onDestroy then post
        // UnloadFunc.
        finish();
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.left_button:
                finish();
                break;
            case R.id.hide_view:
                titleLayout.setVisibility(View.GONE);
                break;
            case R.id.contact_button:
                android.app.FragmentManager fragmentManager = getFragmentManager();
                ContactDialog.createDialog(fragmentManager);
                break;
            case R.id.video_take_photo:
                //拍照
                if (DisplayUtils.getBitmap(mVideoView)) {
                    Toast.makeText(getBaseContext(), getString(R.string.video_take_photo_text) + MainActivity.photofile_path, Toast.LENGTH_LONG).show();
                }

                break;
        }
    }

    /**
     * Runs every 50 ms from time zero on the Timer thread; view changes are posted to mHandler
     * rather than made here.
     */
    private void SetTimerTaskShowHide()
    {
        timerShow.schedule(new TimerTask() {
            @Override
            public void run() {
                if (stopFlag == true) {
                    return;
                }

                // Locked so that a touch resetting cntTitle cannot be lost between the increment
                // and the check; the bar hides after 501 ticks, about 25 seconds.
                synchronized (uHandPiFaceDetectActivity.this) {
                    if (titleLayout.getVisibility() == View.VISIBLE) {
                        cntTitle += 1;
                        if (cntTitle > 500) {
                            Message msg = new Message();
                            msg.what = MSG_HIDE_VIDEO_TITLE;
                            mHandler.sendMessage(msg);
                            cntTitle = 0;
                        }
                    } else {
                        cntTitle = 0;
                    }
                }

                // Sent on every tick, whatever the counters hold.
                Message msg = new Message();
                msg.what = MSG_SEND_TASK;
                mHandler.sendMessage(msg);


                timerCnt++;
                // Every 10 ticks, i.e. every 500 ms, one MSG_HALF_SECOND goes out.
                if (timerCnt >= 10) {
                    Message msgHalfSec = new Message();
                    msgHalfSec.what = MSG_HALF_SECOND;
                    mHandler.sendMessage(msgHalfSec);
                    timerCnt = 0;
                }

            }
        }, 0, 50);

    }

    class MsgCallBack implements Handler.Callback
    {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_HIDE_VIDEO_TITLE: {
                    titleLayout.setVisibility(View.GONE);
                }
                break;

                case MSG_SEND_TASK: {
                    m_TaskFlag = !m_TaskFlag;
                }
                break;

                case MSG_PLAYTYPE_SUCCESS: {
                    selectModeBck = selectMode;
                }
                break;

                case MSG_PLAYTYPE_FAIL: {
                    selectMode = selectModeBck;
                }
                break;

                case MSG_HALF_SECOND: {
                    Heartbeat += 1;
                    // Exceeding 5 means every sixth half-second message, so Heartbeat is posted
                    // about every 3 seconds while the timer runs, and the count then starts over.
                    if (Heartbeat > 5) {
                        Log.d("hiwonder2", "color recognize heartbeat");
                    {
                        RpcSend.postRpc(_deviceIp, uHandPiFaceDetectActivity.this, "Heartbeat", 5, null, null, null);
                    }
                        Heartbeat = 0;
                    }
                }
                break;
            }

            return true;
        }
    }
}
