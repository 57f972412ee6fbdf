/*
 * Shows the robot's camera stream in a WebView and lets the user start and stop a gesture function
 * on the device with RPC calls. onResume loads the stream from port 8080 of the IP passed in the
 * intent and sends LoadFunc to port 9030. onPause sends UnloadFunc and sets stopFlag, and the
 * switch button sends StartFunc or StopFunc. A 50 ms Timer, started in onCreate, advances counters
 * on its own thread. It hands every view change and the heartbeat RPC to mHandler, which runs on
 * the main thread. onDestroy cancels the timer before it clears the handler and destroys the
 * WebView.
 */
package com.Mellador.Pi.Activity.TonyPi.TonyPiProV1;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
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

import com.Mellador.Pi.MainActivity;
import com.Mellador.Pi.R;
import com.Mellador.Pi.utils.DisplayUtils;
import com.Mellador.Pi.widget.ContactDialog;
import com.Mellador.Pi.widget.NormalInstructionDialog;
import com.deng.netlibrary.netLib.ZyNetHttps;
import com.deng.netlibrary.netLib.response.StrResponseHandler;
import com.suke.widget.SwitchButton;

import java.io.FileOutputStream;
import java.util.Timer;
import java.util.TimerTask;

public class TonypiProV1GestureControlActivity extends Activity implements View.OnClickListener {
    /**
     * Flipped on each MSG_SEND_TASK, which means once per 50 ms tick.
     */
    private boolean m_TaskFlag;
    private String _deviceIp = "";
    private String _deviceId = "";
    /**
     * Timer ticks since the last MSG_HALF_SECOND; it resets at 6.
     */
    private int timerCnt = 0;
    /**
     * Counts MSG_HALF_SECOND messages; at 4 a Heartbeat RPC is sent and the count resets.
     */
    private int Heartbeat = 0;
    private LinearLayout videoLayout;
    private WebView mVideoView;
    private SwitchButton switchButton;
    private TextView startFuncTv;
    private RelativeLayout titleLayout;
    private TextView titleText;
    private int selectMode = 0;
    /**
     * Copy of selectMode, saved on MSG_PLAYTYPE_SUCCESS and restored on MSG_PLAYTYPE_FAIL.
     */
    private int selectModeBck = 0;
    private String url;
    private FileOutputStream photofile;
    private Bitmap bmp;
    public static final int MSG_HIDE_VIDEO_TITLE = 1;
    public static final int MSG_HIDE_HANDSHAKE = 2;
    public static final int MSG_SEND_TASK = 3;
    public static final int MSG_HIDE_ATTITUDE = 4;
    public static final int MSG_HALF_SECOND = 5;
    public static final int MSG_DISTANCE_UPDATA = 6;
    public static final int MSG_PLAYTYPE_SUCCESS = 7;
    public static final int MSG_PLAYTYPE_FAIL = 8;
    /**
     * Ticks that the title bar has stayed visible. The timer thread writes it, and the touch
     * listeners reset it to 0.
     */
    private int cntTitle = 0;
    Timer timerShow = new Timer();
    /**
     * Set in onPause and cleared in onResume. While it is true, the timer task returns at once and
     * produces no messages or heartbeats, though the Timer keeps running.
     */
    private  boolean stopFlag = false;
    private  int timerURL = 0;
    private boolean resumeSetCheck = false;

    private Handler mHandler;

    /**
     * Inside postRpc this field is hidden by the int parameter of the same name.
     */
    private  String service = "hand_gesture";

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rosmentor_gesture);
        mHandler = new Handler(new MsgCallBack());
        Intent intent = getIntent();
        _deviceIp = intent.getStringExtra("deviceip");
        _deviceId = intent.getStringExtra("deviceid");
        titleLayout = (RelativeLayout) findViewById(R.id.titleView);
        mVideoView = (WebView) findViewById(R.id.video);
        // The WebView's initial zoom, in percent, is the smaller of a width factor and a height
        // factor. For a 1920x1080 screen, maxscale = 192000*7/5760 ≈ 233.3 and rateHigh =
        // 108000/480 = 225, so setInitialScale receives 225.
        double rateWidth = MainActivity.screenWidth * 100.0;
        double rateHigh = MainActivity.screenHigh * 100.0;
        double maxscale =  rateWidth * 7.0 /5760.0;
        rateHigh = rateHigh / 480.0;
        double scale = Math.min(rateHigh, maxscale);
        mVideoView.setInitialScale((int) scale);
        startFuncTv = (TextView) findViewById(R.id.start_func);
        startFuncTv.setText(R.string.start);
        titleText = (TextView) findViewById(R.id.title_text);
        titleText.setText(R.string.gesture_control2);
        videoLayout = (LinearLayout) findViewById(R.id.video_layout);
        switchButton = (SwitchButton) findViewById(R.id.switch_button);
        // Checking the switch sends MSG_PLAYTYPE_SUCCESS and then StartFunc; unchecking it sends
        // StopFunc. Both calls use service type 1 and no parameters. The toast appears whatever
        // the RPC outcome, because postRpc ignores responses.
        switchButton.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {//开关按钮监听事件
            @Override
            public void onCheckedChanged(SwitchButton view, boolean isChecked) {
                if (isChecked) {
                    Message msg = new Message();
                    msg.what = MSG_PLAYTYPE_SUCCESS;
                    mHandler.sendMessage(msg);
                    int[] int_array = new int[0];
                    postRpc("StartFunc", 1, int_array, null, null);
                    Toast.makeText(getBaseContext(), R.string.start, Toast.LENGTH_SHORT).show();

                } else {
                    int[] int_array = new int[0];
                    postRpc("StopFunc", 1, int_array, null, null);
                    Toast.makeText(getBaseContext(), R.string.stop, Toast.LENGTH_SHORT).show();
                }
            }
        });

        // These run last because both read titleLayout, mVideoView or videoLayout, and the timer's
        // first tick runs immediately on its own thread.
        setVideoViewTouch();
        SetTimerTaskShowHide();//设置定时任务
    }

    protected void onResume() {
        Log.e("VideoActivity", "onResume");
        url = "http://";
        url = url + _deviceIp;
        url = url + ":8080/?action=stream";
        Uri uri = Uri.parse(url);
        mVideoView.loadUrl(url);
        mVideoView.setBackgroundColor(0x00000000);
        super.onResume();
        // Cleared so the timer task resumes work after onPause stopped it.
        stopFlag = false;

        // LoadFunc gets a single int parameter, 3, with service type 1; it pairs with the
        // UnloadFunc sent in onPause.
        int[] int_array = new int[1];
        int_array[0] = 3;
        postRpc("LoadFunc", 1, int_array, null, null);
    }

    protected void onPause() {
        MainActivity.needScan = false;
        int[] int_array = new int[0];
        // Undoes the LoadFunc from onResume, so each resume and pause pair loads and unloads the
        // function once on the device.
        postRpc("UnloadFunc", 1, int_array, null, null);
        stopFlag = true;
        super.onPause();
    }

    protected void onStop() {
        super.onStop();
    }

    protected void onDestroy() {
        // The timer is cancelled first so its thread posts no new messages after the handler queue
        // is cleared below.
        timerShow.cancel();
        mHandler.removeCallbacksAndMessages(null);
        // The page is blanked and the cache cleared before destroy(). The field is then set to
        // null, so nothing may use mVideoView after this.
        mVideoView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
        mVideoView.clearCache(true);
        mVideoView.removeAllViews();
        mVideoView.destroy();
        mVideoView = null;
        super.onDestroy();
    }

    public void setVideoViewTouch() {
        // Touching either the layout or the video shows the title bar and restarts its roughly 25
        // s hide countdown. Returning true consumes the event, so the WebView's own touch handling
        // does not see it.
        videoLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                titleLayout.setVisibility(View.VISIBLE);
                cntTitle = 0;
                return true;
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

    }



    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.contact_button:
                ContactDialog.createDialog(getFragmentManager());
                break;
            case R.id.instruction_btn:
                NormalInstructionDialog.createDialog(getFragmentManager(), getString(R.string.finger_control_tip));
                break;
            case R.id.left_button:
                finish();
                break;
            case R.id.hide_view:
                // Hides the bar at once; on its next tick the timer resets cntTitle because the
                // bar is no longer visible.
                titleLayout.setVisibility(View.GONE);
                break;
            case R.id.video_take_photo:
                if (DisplayUtils.getBitmap(mVideoView)) {
                    Toast.makeText(getBaseContext(), getString(R.string.video_take_photo_text) + MainActivity.photofile_path, Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(getBaseContext(), R.string.save_fail, Toast.LENGTH_LONG).show();
                }
                break;
            default:
                break;
        }
    }


    private void postRpc(String method, int service, int[] params, String[] json_lists, float[] float_array)
    {
        String ip = "http://" + _deviceIp;
        String port = ":9030/" + "";
        ZyNetHttps.getInstances().newBuilder(ip + port, method)
                .tag(this)
                .type(service)
                .params_array(params, json_lists, float_array)
                .callBack(new StrResponseHandler() {
                    @Override
                    public void onSuccess(int code, String content) {
                    }
                    @Override
                    public void onFailure(int code, String message) {
                    }
                    @Override
                    public void onFinish(int code) {
                    }
                }).RPC();
    }

    private void SetTimerTaskShowHide() {
        // Runs on the Timer thread every 50 ms, starting at once. It reads titleLayout's
        // visibility directly but sends every view change through mHandler to the main thread.
        timerShow.schedule(new TimerTask() {
            public void run() {
                if (stopFlag == true) {
                    return;
                }

                if (titleLayout.getVisibility() == View.VISIBLE) {
                    cntTitle++;
                    // More than 500 ticks of 50 ms, reached on the 501st tick after about 25 s,
                    // hides the bar.
                    if (cntTitle > 500)// 25S
                    {
                        Message msg = new Message();
                        msg.what = MSG_HIDE_VIDEO_TITLE;
                        mHandler.sendMessage(msg);
                        cntTitle = 0;
                    }
                } else {
                    cntTitle = 0;
                }

                Message msg = new Message();
                msg.what = MSG_SEND_TASK;
                mHandler.sendMessage(msg);
                timerCnt++;

                // Every 6 ticks, or 300 ms, one MSG_HALF_SECOND is posted. The handler sends a
                // Heartbeat RPC on every 4th one, so a heartbeat goes out about every 1.2 s while
                // the activity is not stopped.
                if (timerCnt >= 6)
                {
                    msg = new Message();
                    msg.what = MSG_HALF_SECOND;
                    mHandler.sendMessage(msg);
                    timerCnt = 0;
                }

                timerURL++;
                // More than 100 ticks, about 5 s, posts MSG_HIDE_HANDSHAKE. MsgCallBack has no
                // case for it, so it falls to default and does nothing.
                if (timerURL > 100 / 1)
                {
                    Message msg2 = new Message();
                    msg2.what = MSG_HIDE_HANDSHAKE;
                    mHandler.sendMessage(msg2);
                    timerURL = 0;
                }

            }
        }, 0, 50);// 50ms
    }

    /**
     * Runs on the main thread, so it may change views and call postRpc; every message returns
     * true.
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
                    if (Heartbeat >= 4) {
                        int[] int_array = new int[0];
                        postRpc("Heartbeat", 1, int_array, null, null);
                        Heartbeat = 0;
                    }
                break;

                // MSG_PLAYTYPE_SUCCESS stores the current selectMode as the backup, and
                // MSG_PLAYTYPE_FAIL rolls selectMode back to that backup.
                case MSG_PLAYTYPE_FAIL:
                    selectMode = selectModeBck;
                    break;
                case MSG_PLAYTYPE_SUCCESS:
                    selectModeBck = selectMode;
                    break;

                default:
                    break;
            }
            return true;
        }
    }
}
