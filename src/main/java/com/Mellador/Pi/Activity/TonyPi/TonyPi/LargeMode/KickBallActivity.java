/*
 * Shows the device's processed camera stream in a WebView for a ball-kicking mode and drives that
 * mode through RPC calls to port 9030 of the address in the deviceip extra. Each resume reloads
 * the stream and sends LoadFunc with 15, the switch starts or stops the function, and onStop
 * unloads it and finishes the activity. A Timer ticking every 50 ms feeds a main-thread Handler
 * that auto-hides the title bar and sends a Heartbeat RPC every few seconds. Touch handlers and
 * the timer coordinate the title idle counter by locking the activity.
 */
package com.Mellador.Pi.Activity.TonyPi.TonyPi.LargeMode;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.Mellador.Pi.GuidanceAtivity;
import com.Mellador.Pi.MainActivity;
import com.Mellador.Pi.R;
import com.Mellador.Pi.utils.DisplayUtils;
import com.Mellador.Pi.utils.Toast_xiaomi;
import com.Mellador.Pi.widget.ContactDialog;
import com.Mellador.Pi.widget.NormalInstructionDialog;
import com.deng.netlibrary.netLib.ZyNetHttps;
import com.suke.widget.SwitchButton;

import java.util.Timer;
import java.util.TimerTask;

public class KickBallActivity extends Activity {

    private TextView titleTv;

    /**
     * Handler on the main thread, created in onCreate, so timer-thread messages update views on
     * the main thread.
     */
    private Handler mHandler;

    private String url;

    // handler message
    public static final int MSG_HIDE_VIDEO_TITLE = 1;
    public static final int MSG_HIDE_HANDSHAKE = 2;
    public static final int MSG_SEND_TASK = 3;
    public static final int MSG_HIDE_ATTITUDE = 4;

    /**
     * Sent every sixth 50 ms tick, i.e. every 300 ms, and counted by MsgCallBack to space out
     * heartbeats.
     */
    public static final int MSG_HALF_SECOND = 5;
    /**
     * Toggled once per tick by MSG_SEND_TASK.
     */
    private boolean m_TaskFlag;

    /**
     * Device address taken from the intent; both the 8080 stream URL and the 9030 RPC URL use it.
     */
    private String _deviceIp = "";

    private WebView mVideoView;
    private RelativeLayout titleLayout;
    private SwitchButton switchButton;
    private LinearLayout videoLayout;
    /**
     * Counts ticks toward the next MSG_HALF_SECOND and goes back to 0 at 6.
     */
    private int timerCnt = 0;
    /**
     * Counts ticks toward MSG_HIDE_HANDSHAKE, sent and reset after 101 ticks.
     */
    private int timerURL = 0;
    /**
     * Ticks of continuous title visibility; written by the timer thread and by touch handlers, so
     * always changed under the activity lock.
     */
    private int cntTitle = 0;
    /**
     * Owns the background tick thread; onDestroy cancels it.
     */
    Timer timerShow=new Timer();

    /**
     * True between onPause and onResume, during which each tick returns at once.
     */
    private boolean stopFlag = false;
    /**
     * MSG_HALF_SECOND messages received since the last heartbeat was sent.
     */
    private int Heartbeat = 0;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_switch_tipbutton_share_blue_layout);
        Log.e("VideoActivity", "onCreate");

        mHandler = new Handler(new KickBallActivity.MsgCallBack());

        titleLayout = (RelativeLayout) findViewById(R.id.titleView);
        titleTv = (TextView) findViewById(R.id.title_text);
        titleTv.setText(R.string.automatic_kick);
        titleLayout.setVisibility(View.GONE);
        mVideoView = (WebView) findViewById(R.id.video);
        // Zoom percentage taken as the smaller fit of height and width; for a 1080 × 1920 screen
        // it is min(225, ≈233.3) = 225.
        double zoomscale = Math.min(100.0 * GuidanceAtivity.screenHigh / 480, 100.0 * GuidanceAtivity.screenWidth * 3.5 / 2880);
        mVideoView.setInitialScale((int) zoomscale);
        videoLayout  = (LinearLayout) findViewById(R.id.video_layout);
        switchButton = (SwitchButton) findViewById(R.id.switch_button);
        switchButton.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SwitchButton view, boolean isChecked) {
                if (isChecked) {
                    //开启作用
                    int[] params = {};
                    postRpc("StartFunc",1, params, null, null);
                    Toast_xiaomi.setToast(getBaseContext(), R.string.start);
                } else {
                    //取消作用
                    int[] params = {};
                    postRpc("StopFunc",1, params, null, null);
                    Toast_xiaomi.setToast(getBaseContext(), R.string.stop);
                }
            }
        });
        Intent intent = getIntent();
        _deviceIp = intent.getStringExtra("deviceip");
        // Touch handling and the timer are set up last, once the views they use and the device
        // address exist.
        setVideoViewTouch();
        SetTimerTaskShowHide();
    }

    @Override
    protected void onResume() {
        // Rebuilding and loading the URL here restarts the video each time the screen comes back.
        url = "http://";
        url += _deviceIp;
        url += ":8080/stream?topic=/app/image_result";

        mVideoView.loadUrl(url);
        stopFlag = false;
        super.onResume();
        // Sends LoadFunc with 15 on every resume.
        int params[] = new int[]{15};
        postRpc("LoadFunc", 1,params,null, null);
    }


    @Override
    protected void onPause() {

        stopFlag = true;
        super.onPause();
    }

    @Override
    protected void onStop() {
        // Resets MainActivity.needScan, unloads the device function and calls finish, so stopping
        // the screen always ends it.
        MainActivity.needScan = false;
        int[] params = {};
        postRpc("UnloadFunc",1, params, null, null);
        finish();
        super.onStop();
    }

    @Override
    protected void onDestroy() {

        // The empty page halts the stream before the WebView is cleared and destroyed, and the
        // field is set to null afterwards.
        mVideoView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
        mVideoView.clearCache(true);
        mVideoView.destroy();
        mVideoView = null;

        // Cancelling the timer and clearing the Handler queue prevents any tick or queued message
        // from acting on a destroyed activity.
        timerShow.cancel();
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }


    private void postRpc(String functionName, int id, int[] params, String[] s_params, float[] f_params) {

        String host = "http://";
        host += _deviceIp;
        String url = host + ":9030/";

        ZyNetHttps.getInstances().newBuilder(url, functionName).tag(this).type(id).params_array(params, s_params, f_params).RPC();
    }


    /**
     * Touching either the layout or the WebView makes the title bar visible, removes any queued
     * hide and zeroes the idle count; both listeners return true and so consume the touch.
     */
    public void setVideoViewTouch() {
        videoLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Log.d("niubility", "点点点");
                synchronized (KickBallActivity.this) {
                    titleLayout.setVisibility(View.VISIBLE);
                    mHandler.removeMessages(MSG_HIDE_VIDEO_TITLE);
                    cntTitle = 0;
                }
                return true;
            }
        });
        mVideoView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                synchronized (KickBallActivity.this) {
                    titleLayout.setVisibility(View.VISIBLE);
                    mHandler.removeMessages(MSG_HIDE_VIDEO_TITLE);
                    cntTitle = 0;
                }
                return true;
            }
        });
    }

    /**
     * Handles clicks by view id: contact and tip dialogs, saving a snapshot, leaving, or hiding
     * the title.
     */
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.contact_button:
                ContactDialog.createDialog(getFragmentManager());
                break;
            case R.id.video_take_photo:
                // The snapshot result is a boolean; when true, the toast text is followed by
                // MainActivity.photofile_path.
                boolean savePhoto = DisplayUtils.getBitmap(mVideoView);
                if (savePhoto) {
                    Toast.makeText(getBaseContext(), getString(R.string.video_take_photo_text) + MainActivity.photofile_path, Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(getBaseContext(), R.string.save_photo_fail, Toast.LENGTH_LONG).show();

                }
                break;
            case R.id.tip_btn:
                NormalInstructionDialog.createDialog(getFragmentManager(),getString(R.string.kick_tip));
                break;
            case R.id.left_button:
                finish();
                break;
            case R.id.hide_view:
                titleLayout.setVisibility(View.GONE);
                break;
            default:
                break;
        }

    }
    private void SetTimerTaskShowHide() {
/**
 *	@ Parameters :
 * 	task:　　要调度的任务
 * 	delay:  要延迟的时间,单位是毫秒
 * 	period: 循环时间,
 */
        timerShow.schedule(new TimerTask() {
            // Each run is one 50 ms tick on the timer thread; the first runs immediately.
            public void run() {
                if(stopFlag) return;



                synchronized (KickBallActivity.this) {
                    // After more than 500 visible ticks, about 25 s, a hide message is sent to the
                    // Handler and the count restarts; a hidden bar keeps the count at 0.
                    if ((titleLayout.getVisibility() == View.VISIBLE)) {
                        cntTitle++ ;
                        if (cntTitle > 500)    //   约25秒
                        {
                            Message msg = new Message();
                            msg.what = MSG_HIDE_VIDEO_TITLE;
                            mHandler.sendMessage(msg);
                            cntTitle = 0;
                        }
                    } else {
                        cntTitle = 0;
                    }
                }




                // Sent on each tick so the Handler flips m_TaskFlag.
                Message m1 = new Message();
                m1.what = MSG_SEND_TASK;
                mHandler.sendMessage(m1);



                timerCnt++;
                if (timerCnt >= 6) {
                    Message m0 = new Message();
                    m0.what = MSG_HALF_SECOND;
                    mHandler.sendMessage(m0);
                    timerCnt = 0;
                }

                timerURL++;
                if (timerURL > 100)
                {
                    Message m2 = new Message();
                    m2.what = MSG_HIDE_HANDSHAKE;
                    mHandler.sendMessage(m2);

                    timerURL = 0;
                }

            }
        }, 0, 50);
    }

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
                    // Only the seventh MSG_HALF_SECOND sends Heartbeat and resets the count,
                    // giving roughly one heartbeat per 2.1 s.
                    if (Heartbeat > 6) {
                        int[] params = {};
                        postRpc("Heartbeat", 1, params, null, null);
                        Heartbeat = 0;
                    }
                    break;

            }
            // Every message is reported as handled, so the Handler's own handleMessage is skipped.
            return true;
        }
    }


}
