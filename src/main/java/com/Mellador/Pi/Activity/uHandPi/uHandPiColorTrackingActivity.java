/*
 * Runs a color-tracking mode on a networked device. It shows the camera stream from port 8080 in a
 * WebView, loads function 3, and sends StartFunc, StopFunc and SetTargetTrackingColor as RPCs
 * through its own postRpc to port 9030. The start switch and the red and blue buttons also change
 * which of three color indicator layouts is visible. A Timer ticking every 50 ms runs off the main
 * thread and posts messages that MsgCallBack handles to hide the title bar and send a Heartbeat.
 * stopFlag is set only in onDestroy, so the timer, and with it the heartbeat, keeps running while
 * the activity is paused or stopped.
 */
package com.Mellador.Pi.Activity.uHandPi;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.Mellador.Pi.GuidanceAtivity;
import com.Mellador.Pi.MainActivity;
import com.Mellador.Pi.R;
import com.Mellador.Pi.utils.DisplayUtils;
import com.Mellador.Pi.utils.Toast_xiaomi;
import com.Mellador.Pi.widget.ContactDialog;
import com.deng.netlibrary.netLib.ZyNetHttps;
import com.suke.widget.SwitchButton;

import java.util.Timer;
import java.util.TimerTask;

//颜色追踪
public class uHandPiColorTrackingActivity extends Activity implements View.OnClickListener {
    private RelativeLayout titleLayout;
    private WebView mVideoView;
    private LinearLayout videoLayout;
    private LinearLayout ll_color_red;
    private LinearLayout ll_color_blue;
    private LinearLayout ll_color;
    private String _deviceIp = "";
    private boolean m_TaskFlag;
    /**
     * Half-second messages since the last Heartbeat; reset once it passes 5.
     */
    private int Heartbeat = 0;
    private int timerCnt = 0;
    private int selectMode = 0;
    private int selectModeBck = 0;
    /**
     * Counts 50 ms ticks while the title bar is visible; touches reset it and the timer hides the
     * bar once it passes 500.
     */
    private int cntTitle = 0;
    /**
     * One Timer per activity, cancelled in onDestroy.
     */
    Timer timerShow = new Timer();
    /**
     * Only onDestroy sets this; onPause, onStop and onResume just call super.
     */
    private boolean stopFlag = false;

    private SwitchButton switchButton;
    public static final int MSG_HIDE_VIDEO_TITLE = 1;
    public static final int MSG_HIDE_HANDSHAKE = 2;
    public static final int MSG_SEND_TASK = 3;
    public static final int MSG_HIDE_ATTITUDE = 4;
    public static final int MSG_HALF_SECOND = 5;
    public static final int MSG_DISTANCE_UPDATA = 6;
    public static final int MSG_PLAYTYPE_SUCCESS = 7;
    public static final int MSG_PLAYTYPE_FAIL = 8;

    private Handler mHandler;
    /**
     * Rebuilt on every postRpc call and holds the base URL of the last request.
     */
    private String urll;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_uhandpi_color_tracking);
        Log.e("VideoActivity", "onCreate");
        mHandler = new Handler(new MsgCallBack());
        _deviceIp = getIntent().getStringExtra("deviceip");
        titleLayout = (RelativeLayout) findViewById(R.id.titleView);
        mVideoView = (WebView) findViewById(R.id.video);
        // 按屏幕尺寸缩放视频画面
        double real_scaleW = (GuidanceAtivity.screenHigh * 100.0) / 480.0;
        // The scale is a percentage, the smaller of two screen ratios. Example: screenHigh 1080
        // gives 225 and screenWidth 2560 gives about 311.1, so 225 is used.
        double real_scaleH = (GuidanceAtivity.screenWidth * 100.0 * 7.0) / 5760.0;
        int real_scale = (int) Math.min(real_scaleW, real_scaleH);
        mVideoView.setInitialScale(real_scale);
        // The touch listener set next returns true for every event and consumes it; both listeners
        // show the title bar and reset its countdown.
        mVideoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                titleLayout.setVisibility(View.VISIBLE);
                cntTitle = 0;
            }
        });
        mVideoView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                titleLayout.setVisibility(View.VISIBLE);
                cntTitle = 0;
                return true;
            }
        });
        videoLayout = (LinearLayout) findViewById(R.id.video_layout);//平面页面layout
        ll_color = findViewById(R.id.ll_color);
        ll_color_red = findViewById(R.id.ll_color_red);
        ll_color_blue = findViewById(R.id.ll_color_blue);
        switchButton = (SwitchButton) findViewById(R.id.switch_button);
        // Both states leave only the neutral ll_color indicator visible, so a color must be picked
        // again after each start.
        switchButton.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SwitchButton view, boolean isChecked) {
                if (isChecked) {
                    postRpc("StartFunc", 5, null, null, null);
                    Toast_xiaomi.setToast(getBaseContext(), R.string.start_colors);
                    ll_color.setVisibility(View.VISIBLE);
                    ll_color_red.setVisibility(View.GONE);
                    ll_color_blue.setVisibility(View.GONE);
                } else {
                    postRpc("StopFunc", 5, null, null, null);
                    Toast_xiaomi.setToast(getBaseContext(), R.string.stop_color_tracking);
                    ll_color.setVisibility(View.VISIBLE);
                    ll_color_red.setVisibility(View.GONE);
                    ll_color_blue.setVisibility(View.GONE);
                }
            }
        });

        String url = "http://" + _deviceIp;

        url += ":8080/?action=stream";
        mVideoView.loadUrl(url);
        // Cleared before the timer starts so its first, immediate tick is not skipped.
        stopFlag = false;
        int[] idd = {3};
        // Function 3 is loaded before tracking can start; UnloadFunc is posted on back, from the
        // left button and in onDestroy.
        postRpc("LoadFunc", 1, idd, null, null);//开启颜色追踪
        setVideoViewTouch();
        SetTimerTaskShowHide();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {//告诉服务器关闭指定功能
        // The device is told to unload before the WebView is blanked, destroyed and set to null.
        postRpc("UnloadFunc", 5, null, null, null);
        mVideoView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
        mVideoView.clearCache(true);
        mVideoView.destroy();
        mVideoView = null;
        stopFlag = true;
        timerShow.cancel();
        // Clears messages the timer already queued, so no hide or Heartbeat runs after teardown.
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    public void setVideoViewTouch() {
        // Touches on the surrounding layout are consumed too; they show the title bar and restart
        // its roughly 25 s countdown.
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

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void postRpc(String method, int id, int[] intParams, String[] strParams, float[] floatParams) {

        urll = "http://";
        urll += _deviceIp;
        urll += ":9030/";

        ZyNetHttps.getInstances().newBuilder(urll, method).tag(this).type(id).params_array(intParams, strParams, floatParams).RPC();

    }

    @Override
    public void onBackPressed() {
        // Clears MainActivity.needScan before leaving. This path sends UnloadFunc with type 1 and
        // an empty int array, while the left button and onDestroy send it with type 5 and no
        // parameters.
        MainActivity.needScan = false;
        postRpc("UnloadFunc", 1, new int[]{}, null, null);
        finish();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.left_button:
                MainActivity.needScan = false;
                postRpc("UnloadFunc", 5, null, null, null);
                finish();
                break;
            case R.id.contact_button:
                ContactDialog.createDialog(getFragmentManager());
                break;
            case R.id.hide_view://点击隐藏标题栏
                titleLayout.setVisibility(View.GONE);
                break;
            case R.id.video_take_photo:
                if (DisplayUtils.getBitmap(mVideoView)) {
                    Toast.makeText(getBaseContext(), getString(R.string.video_take_photo_text) + MainActivity.photofile_path, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.bt_red:
                // A color is sent only while the switch is on; otherwise a toast asks to open
                // tracking and nothing is posted. Choosing red leaves only the red indicator
                // visible.
                if (switchButton.isChecked()) {
                    String[] sync = {"red"};
                    postRpc("SetTargetTrackingColor", 2, null, sync, null);
                    Toast_xiaomi.setToast(getBaseContext(), R.string.start_tracking_colors);
                    ll_color.setVisibility(View.GONE);
                    ll_color_red.setVisibility(View.VISIBLE);
                    ll_color_blue.setVisibility(View.GONE);
                } else {
                    Toast_xiaomi.setToast(getBaseContext(), R.string.please_open_color_tracking);
                }
                break;
            case R.id.bt_blue:
                // Same as red but for blue; this branch shows no confirmation toast.
                if (switchButton.isChecked()) {
                    String[] sync1 = {"blue"};
                    postRpc("SetTargetTrackingColor", 2, null, sync1, null);
                    ll_color.setVisibility(View.GONE);
                    ll_color_red.setVisibility(View.GONE);
                    ll_color_blue.setVisibility(View.VISIBLE);
                } else {
                    Toast_xiaomi.setToast(getBaseContext(), R.string.please_open_color_tracking);
                }
                break;
            default:
                break;
        }
    }

    private void SetTimerTaskShowHide() {
        // Fixed-delay: first run immediately, then about every 50 ms after each run ends.
        timerShow.schedule(new TimerTask() {
            @Override
            public void run() {
                if (stopFlag) {
                    return;
                }

                // More than 500 visible ticks, about 25 s, hide the bar through the handler on the
                // main thread; a hidden bar resets the count.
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

                // Posted every tick; its handler only flips m_TaskFlag.
                Message msg = new Message();
                msg.what = MSG_SEND_TASK;
                mHandler.sendMessage(msg);
                timerCnt++;
                // Every 10 ticks, about 500 ms, posts MSG_HALF_SECOND.
                if (timerCnt >= 10) {
                    Message msg1 = new Message();
                    msg1.what = MSG_HALF_SECOND;
                    mHandler.sendMessage(msg1);
                    timerCnt = 0;
                }
            }
        }, 0, 50);
    }


    /**
     * Handles the timer's messages on the main thread and returns true for every what value.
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
                    Heartbeat++;
                    // Fires on the 6th half-second message, so a Heartbeat goes out about every 3
                    // s and the counter restarts.
                    if (Heartbeat > 5)
                    {
                        postRpc("Heartbeat", 5, null, null, null);
                        Heartbeat = 0;
                    }

                    break;
                // SUCCESS commits selectMode into selectModeBck; FAIL rolls selectMode back to
                // that saved value.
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
