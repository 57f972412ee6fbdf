/*
 * Runs a color-sorting mode on a networked device. It shows the device's camera stream from port
 * 8080 in a WebView and loads function 2 over RpcSend. It turns the start switch into StartFunc
 * and StopFunc calls, and the red and blue checkboxes into SetSortColor calls. A Timer ticking
 * every 50 ms runs off the main thread and only posts messages; MsgCallBack handles them on the
 * thread that ran onCreate, where it hides the title bar and sends a Heartbeat RPC. stopFlag,
 * cntTitle, timerCnt and Heartbeat are shared between the timer task, the touch listeners and the
 * handler, and onDestroy unloads the function and tears the WebView, timer and handler down.
 */
package com.Mellador.Pi.Activity.uHandPi;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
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

//颜色分拣
public class uHandPiColorClassificationActivity extends Activity implements View.OnClickListener {
    private RelativeLayout titleLayout;
    private WebView mVideoView;
    private LinearLayout videoLayout;
    private String _deviceIp = "";
    private boolean m_TaskFlag;
    /**
     * Ticks since the last half-second message, kept from 0 to 9.
     */
    private int timerCnt = 0;
    /**
     * Half-second messages since the last Heartbeat RPC; reset to 0 once it passes 5.
     */
    private int Heartbeat = 0;
    /**
     * MSG_PLAYTYPE_SUCCESS copies selectMode into selectModeBck and MSG_PLAYTYPE_FAIL copies it
     * back, so selectModeBck holds the last confirmed value.
     */
    private int selectMode = 0;
    private int selectModeBck = 0;
    /**
     * Counts 50 ms ticks while the title bar is visible; touches reset it to 0 and the timer hides
     * the bar once it passes 500.
     */
    private int cntTitle = 0;
    /**
     * One Timer per activity: SetTimerTaskShowHide schedules a single task on it and onDestroy
     * cancels it, after which a java.util.Timer cannot take new tasks.
     */
    Timer timerShow = new Timer();
    private boolean stopFlag = false;
    private FileOutputStream photofile;
    private Bitmap bmp;
    private int timerURL = 0;
    private boolean firstCreate = true;
    /**
     * When true, the timer counts timerURL up, posts MSG_SEND_LOAD once after more than 20 ticks,
     * then clears this flag and the counter.
     */
    private boolean delaySendLoad = false;

    private CheckBox redCheckbox, blueCheckbox;

    private SwitchButton switchButton;

    public static final int MSG_HIDE_VIDEO_TITLE = 1;
    public static final int MSG_SEND_LOAD = 2;
    public static final int MSG_SEND_TASK = 3;
    public static final int MSG_HIDE_ATTITUDE = 4;
    public static final int MSG_HALF_SECOND = 5;
    public static final int MSG_DISTANCE_UPDATA = 6;
    public static final int MSG_PLAYTYPE_SUCCESS = 7;
    public static final int MSG_PLAYTYPE_FAIL = 8;

    private Handler mHandler;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_uhandpi_color_classify);
        // The Handler takes the looper of the thread running onCreate, the main thread, so
        // messages posted from the timer thread are handled where views may be changed.
        mHandler = new Handler(new MsgCallBack());
        _deviceIp = getIntent().getStringExtra("deviceip");
        titleLayout = (RelativeLayout) findViewById(R.id.titleView);
        mVideoView = (WebView) findViewById(R.id.video);
        // 按屏幕尺寸缩放视频画面
        double real_scaleW = (GuidanceAtivity.screenHigh * 100.0) / 480.0;
        double real_scaleH = (GuidanceAtivity.screenWidth * 100.0 * 3.0) / 2560.0;
        // The cast truncates, so a ratio of 312.5 becomes 312.
        int real_scale = (int) Math.min(real_scaleW, real_scaleH);
        mVideoView.setInitialScale(real_scale);
        videoLayout = (LinearLayout) findViewById(R.id.video_layout);
        switchButton = (SwitchButton) findViewById(R.id.switch_button);
        switchButton.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SwitchButton view, boolean isChecked) {
                if(isChecked){
                    // In this activity, type 5 goes with calls that carry no parameters, type 2
                    // with string arrays and type 1 with int arrays.
                    RpcSend.postRpc(_deviceIp, uHandPiColorClassificationActivity.this, "StartFunc", 5, null, null, null);
                    Toast.makeText(getBaseContext(), R.string.start, Toast.LENGTH_SHORT).show();
                }else {
                    RpcSend.postRpc(_deviceIp, uHandPiColorClassificationActivity.this, "StopFunc", 5, null, null, null);
                    Toast.makeText(getBaseContext(), R.string.stop, Toast.LENGTH_SHORT).show();
                }
            }
        });
        redCheckbox = (CheckBox) findViewById(R.id.red_check);
        blueCheckbox = (CheckBox) findViewById(R.id.blue_check);
        // Each listener rebuilds the whole selection from both boxes after the change, so the
        // device always gets the current set. Red on with blue on sends {red, blue}, red off with
        // blue on sends {blue}, and both off send null string params.
        redCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked){
                    if (blueCheckbox.isChecked()==true){

                        String[] colorInput={"red","blue"};
                        RpcSend.postRpc(_deviceIp,uHandPiColorClassificationActivity.this,"SetSortColor",2,null,colorInput,null);

                    }else {
                        String[] colorInput={"red"};
                        RpcSend.postRpc(_deviceIp,uHandPiColorClassificationActivity.this,"SetSortColor",2,null,colorInput,null);

                    }
                }else {

                    if (blueCheckbox.isChecked()==true){

                        String[] colorInput={"blue"};
                        RpcSend.postRpc(_deviceIp,uHandPiColorClassificationActivity.this,"SetSortColor",2,null,colorInput,null);

                    }else {
                        RpcSend.postRpc(_deviceIp,uHandPiColorClassificationActivity.this,"SetSortColor",2,null,null,null);

                    }
                }
            }
        });

        // Mirrors the red listener with the roles swapped; both must produce the same list for the
        // same pair of states, with red always listed first.
        blueCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked){
                    if (redCheckbox.isChecked()==true){

                        String[] colorInput={"red","blue"};
                        RpcSend.postRpc(_deviceIp,uHandPiColorClassificationActivity.this,"SetSortColor",2,null,colorInput,null);

                    }else {
                        String[] colorInput={"blue"};
                        RpcSend.postRpc(_deviceIp,uHandPiColorClassificationActivity.this,"SetSortColor",2,null,colorInput,null);

                    }
                }else {

                    if (redCheckbox.isChecked()==true){

                        String[] colorInput={"red"};
                        RpcSend.postRpc(_deviceIp,uHandPiColorClassificationActivity.this,"SetSortColor",2,null,colorInput,null);

                    }else {
                        RpcSend.postRpc(_deviceIp,uHandPiColorClassificationActivity.this,"SetSortColor",2,null,null,null);
                    }
                }
            }
        });

        // The WebView pulls the camera stream straight from port 8080 on the device; RPCs travel
        // separately through RpcSend.
        String url = "http://" + _deviceIp;
        url += ":8080/?action=stream";
        mVideoView.loadUrl(url);
        // Cleared here so the timer task started below does work from its first tick.
        stopFlag = false;
        int[] iddd = {2};
        // Loads function 2 on the device so the switch can start it; UnloadFunc in onDestroy
        // undoes this.
        RpcSend.postRpc(_deviceIp, this, "LoadFunc", 1, iddd, null, null);
        setVideoViewTouch();
        // Started last, once titleLayout and mHandler exist, because the first tick runs
        // immediately with delay 0 and reads both.
        SetTimerTaskShowHide();
    }

    @Override
    protected void onResume() {
        super.onResume();
        stopFlag = false;
    }

    @Override
    protected void onPause() {
        // While stopFlag is set the timer task returns at once, so no title countdown or heartbeat
        // runs. onCreate and onResume clear it.
        stopFlag = true;
        super.onPause();
    }

    @Override
    protected void onStop() {
        stopFlag = true;
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Set first so a tick that runs during teardown returns before posting any messages.
        stopFlag = true;
        RpcSend.postRpc(_deviceIp, this, "UnloadFunc", 5, null, null, null);
        // An empty page ends the stream before the WebView is destroyed; mVideoView is null
        // afterwards, so nothing may touch it once this method has run.
        mVideoView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
        mVideoView.clearCache(true);
        mVideoView.destroy();
        mVideoView = null;
        timerShow.cancel();
        // Drops messages the timer has already queued, so no title hide or Heartbeat RPC runs
        // after unloading.
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    public void setVideoViewTouch() {
        // Both listeners return true, so the event is not passed on to the view's own touch
        // handling; any touch shows the title bar and restarts its countdown.
        videoLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                titleLayout.setVisibility(View.VISIBLE);
                cntTitle = 0;
                return true;
            }
        });
        //打开标题栏
        mVideoView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                titleLayout.setVisibility(View.VISIBLE);
                cntTitle = 0;
                return true;
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Only finishes here; the UnloadFunc RPC is posted from onDestroy.
        finish();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.left_button:
                RpcSend.postRpc(_deviceIp, this, "UnloadFunc", 5, null, null, null);
                finish();
                break;
            case R.id.contact_button:
                ContactDialog.createDialog(getFragmentManager());
                break;
            case R.id.hide_view://点击隐藏标题栏
                titleLayout.setVisibility(View.GONE);
                break;
            case R.id.video_take_photo:
                // getBitmap reports success as a boolean, and the toast with the photo path
                // appears only when it returns true.
                if (DisplayUtils.getBitmap(mVideoView)) {
                    Toast.makeText(getBaseContext(), getString(R.string.video_take_photo_text) + MainActivity.photofile_path, Toast.LENGTH_LONG).show();
                }
                break;
            default:
                break;
        }
    }

    private void SetTimerTaskShowHide() {
        // Fixed-delay scheduling: the task runs at once, then about 50 ms after each previous run.
        timerShow.schedule(new TimerTask() {
            @Override
            public void run() {
                if (stopFlag) {//如果关闭了屏幕或者停止了返回
                    return;
                }

                // 501 visible ticks of 50 ms, about 25 s without a touch, hide the bar; the hide
                // goes through the handler because views must change on the main thread. A tick
                // with the bar hidden resets the count.
                if (titleLayout.getVisibility() == View.VISIBLE) {
                    cntTitle++;
                    if (cntTitle > 500) {
                        Message msgShow = new Message();
                        msgShow.what = MSG_HIDE_VIDEO_TITLE;
                        mHandler.sendMessage(msgShow);
                        cntTitle = 0;
                    }
                } else {
                    cntTitle = 0;
                }

                // Posted on every tick; its handler only flips m_TaskFlag.
                Message msg = new Message();
                msg.what = MSG_SEND_TASK;
                mHandler.sendMessage(msg);
                timerCnt++;
                // Every 10th tick, about 500 ms, posts MSG_HALF_SECOND.
                if (timerCnt >= 10) {
                    Message msg1 = new Message();
                    msg1.what = MSG_HALF_SECOND;
                    mHandler.sendMessage(msg1);
                    timerCnt = 0;
                }
                if (delaySendLoad) {
                    timerURL++;
                    if (timerURL > 20) {
                        Message msg2 = new Message();
                        msg2.what = MSG_SEND_LOAD;
                        mHandler.sendMessage(msg2);
                        delaySendLoad = false;
                        timerURL = 0;
                    }
                }
            }
        }, 0, 50);
    }

    /**
     * Runs on the handler's thread and returns true for every message, so the Handler's own
     * handleMessage is never reached.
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
                    // Heartbeat passes 5 on the 6th half-second message, so the RPC goes out about
                    // every 3 s while the timer runs (6 × 10 ticks × 50 ms).
                    Heartbeat++;
                    if (Heartbeat > 5)
                    {
                        Log.d("appdev2", "color recognize heartbeat");
                        RpcSend.postRpc(_deviceIp, uHandPiColorClassificationActivity.this, "Heartbeat", 5, null, null, null);
                        Heartbeat = 0;
                    }

                    break;
                case MSG_PLAYTYPE_SUCCESS:
                    selectModeBck = selectMode;
                    break;
                case MSG_PLAYTYPE_FAIL:
                    selectMode = selectModeBck;
                    break;
            }
            return true;
        }
    }
}
