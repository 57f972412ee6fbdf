/*
 * Shows a camera stream from the device in a WebView and drives one function on the device through
 * fire-and-forget RPC calls. onResume builds the stream URL from the "deviceip" extra, loads it
 * and posts LoadFunc; the switch posts StartFunc or StopFunc; onStop posts UnloadFunc and finishes
 * the screen. A 50 ms Timer thread counts ticks and posts messages to a main-thread Handler, which
 * hides the title bar after a long idle spell and posts Heartbeat at a fixed interval. Touch
 * listeners and the timer share cntTitle under a lock on the activity, so a touch restarts the
 * idle count.
 */
package com.Mellador.Pi.Activity.TonyPi.TonyPi.LargeMode;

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

public class WeatherActivity extends Activity {
    private SwitchButton switchButton;
    public static final int MSG_HIDE_VIDEO_TITLE = 1;
    public static final int MSG_HIDE_HANDSHAKE = 2;
    public static final int MSG_SEND_TASK = 3;
    public static final int MSG_HIDE_ATTITUDE = 4;
    /**
     * Codes the timer thread sends to mHandler; MsgCallBack acts on MSG_HALF_SECOND,
     * MSG_HIDE_VIDEO_TITLE and MSG_SEND_TASK.
     */
    public static final int MSG_HALF_SECOND = 5;

    private RelativeLayout titleLayout;
    private TextView titleTv;
    private LinearLayout videoLayout;
    private WebView mVideoView;
    private String _deviceIp = "";
    /**
     * Set in onPause and cleared in onCreate and onResume; while true the timer tick returns at
     * once, so no title hiding or heartbeats happen while paused.
     */
    private boolean stopFlag;
    private boolean m_TaskFlag;
    /**
     * These counters are all counted in 50 ms timer ticks: timerCnt wraps at 6 ticks (300 ms),
     * cntTitle fires after 501 ticks (about 25 s), timerURL after 101 ticks.
     */
    private int timerCnt = 0;
    private int timerURL = 0;
    private int cntTitle = 0;

    /**
     * Created with the activity; the task is scheduled in onCreate and the timer is cancelled in
     * onDestroy.
     */
    Timer timerShow = new Timer();

    private Handler mHandler;
    private String url;
    /**
     * Counts MSG_HALF_SECOND messages; an RPC goes out on the 7th, so roughly every 7 × 300 ms =
     * 2.1 s.
     */
    private int Heartbeat = 0;

    /**
     * Views and the handler are set up here; the stream itself is loaded later in onResume, once
     * _deviceIp has been read below.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_switch_tipbutton_share_blue_layout);
        Log.e("VideoActivity", "onCreate");
        stopFlag = false;
        mHandler = new Handler(new MsgCallBack());
        titleLayout = (RelativeLayout) findViewById(R.id.titleView);
        titleTv = (TextView) findViewById(R.id.title_text);
        titleTv.setText(R.string.weather_inquiry);
        titleLayout.setVisibility(View.GONE);
        mVideoView = (WebView) findViewById(R.id.video);
        // Initial zoom in percent, the smaller of two fits. Example: screenHigh 1080 gives
        // 1080·100/480 = 225, screenWidth 1920 gives 1920·350/2880 ≈ 233.3, so the scale is 225.
        double minScale = Math.min((double) GuidanceAtivity.screenHigh * 100 / 480.0, (double) GuidanceAtivity.screenWidth * 3.5 * 100 / 2880.0);
        mVideoView.setInitialScale((int) minScale);

        videoLayout = (LinearLayout) findViewById(R.id.video_layout);

        switchButton = (SwitchButton) findViewById(R.id.switch_button);
        switchButton.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SwitchButton view, boolean isChecked) {
                // Both branches send request type 1 with an empty int array and no strings or
                // floats; the toast only confirms the request was sent, since postRpc has no reply
                // callback.
                if (isChecked) {
                    int[] type = new int[]{};
                    postRpc("StartFunc", 1, type, null, null);
                    Toast_xiaomi.setToast(getBaseContext(), R.string.start);
                } else {
                    int[] type = new int[]{};
                    postRpc("StopFunc", 1, type, null, null);
                    Toast_xiaomi.setToast(getBaseContext(), R.string.stop);
                }
            }
        });
        // Read before onResume builds both the stream and RPC URLs from it.
        _deviceIp = getIntent().getStringExtra("deviceip");

        setVideoViewTouch();
        SetTimerTaskShowHide();
    }


    /**
     * The stream is reloaded on every resume, and LoadFunc is sent with the single int 18 each
     * time the screen comes back.
     */
    protected void onResume() {
        url = "http://";
        url += _deviceIp;
        url += ":8080/stream?topic=/app/image_result";
        mVideoView.loadUrl(url);
        stopFlag = false;
        super.onResume();
        int[] type = new int[]{18};
        postRpc("LoadFunc", 1, type, null, null);
    }

    @Override
    protected void onPause() {
        stopFlag = true;
        super.onPause();
    }

    @Override
    protected void onStop() {
        // Leaving the screen unloads the function on the device and finishes the activity, so it
        // is never kept alive in the background.
        MainActivity.needScan = false;
        int[] type = new int[]{};
        postRpc("UnloadFunc", 1, type, null, null);
        finish();
        super.onStop();
    }

    @Override
    protected void onDestroy() {

        // Loads an empty page first so the stream stops before the WebView is cleared and
        // destroyed.
        mVideoView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
        mVideoView.clearCache(true);

        mVideoView.destroy();
        mVideoView = null;

        // Stopping the timer and dropping queued messages keeps the handler from touching views
        // after the activity is gone.
        timerShow.cancel();
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }


    private void postRpc(String methodName, int requestType, int[] intInput, String[] stringInput, float[] floatInput) {
        String _url = "http://" + _deviceIp;
        _url += ":9030/";
        ZyNetHttps.getInstances().newBuilder(_url, methodName).tag(this).type(requestType).params_array(intInput, stringInput, floatInput).RPC();
    }

    public void setVideoViewTouch() {

        // Both the layout and the WebView listeners bring back the title bar and restart its idle
        // count; returning true consumes the touch, so the WebView does not handle it itself.
        videoLayout.setOnTouchListener(new View.OnTouchListener() {
                                           @Override
                                           public boolean onTouch(View v, MotionEvent event) {
                                               Log.d("niubility", "点点点");
                                               titleLayout.setVisibility(View.VISIBLE);
                                               synchronized (WeatherActivity.this) {
                                                   cntTitle = 0;
                                               }
                                               return true;
                                           }
                                       }

        );
        mVideoView.setOnTouchListener(new View.OnTouchListener() {
                                          @Override
                                          public boolean onTouch(View v, MotionEvent event) {
                                              titleLayout.setVisibility(View.VISIBLE);
                                              synchronized (WeatherActivity.this) {
                                                  cntTitle = 0;
                                              }
                                              return true;
                                          }
                                      }

        );

    }

    /**
     * Dispatches by view id; hide_view hides the title bar at once instead of waiting for the
     * timer.
     */
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tip_btn:
                int tips_id = R.string.weather_tip;
                NormalInstructionDialog.createDialog(getFragmentManager(), getString(tips_id));
                break;
            case R.id.hide_view:

                titleLayout.setVisibility(View.GONE);

                break;
            case R.id.video_take_photo:
                // DisplayUtils.getBitmap reports success as a boolean; on success the toast shows
                // the save folder taken from MainActivity.photofile_path.
                if (DisplayUtils.getBitmap(mVideoView))
                    Toast.makeText(getBaseContext(), getString(R.string.video_take_photo_text) + MainActivity.photofile_path, Toast.LENGTH_LONG).show();
                else Toast.makeText(getBaseContext(), R.string.save_photo_fail, Toast.LENGTH_LONG).show();
                break;

            case R.id.left_button:
                finish();
                break;
            case R.id.contact_button:
                ContactDialog.createDialog(getFragmentManager());
                break;
        }
    }

    // 模拟定时器功能，防止视频控制栏长时间占据屏幕
    private void SetTimerTaskShowHide() {
        // Runs on the Timer's own thread starting at once, every 50 ms; work on views is handed to
        // mHandler, which runs on the main thread.
        timerShow.schedule(new TimerTask() {
            @Override
            public void run() {
                if (stopFlag) {
                    return;
                }
                synchronized (WeatherActivity.this) {
                    if (titleLayout.getVisibility() == View.VISIBLE) {
                        cntTitle++;
                        // The title counts only while visible; after 501 visible ticks with no
                        // touch (about 25 s) a hide message is sent and the count restarts.
                        if (cntTitle > 500) {
                            Message message = new Message();
                            message.what = MSG_HIDE_VIDEO_TITLE;
                            mHandler.sendMessage(message);
                            cntTitle = 0;
                        }
                    } else {
                        cntTitle = 0;
                    }
                }
                // Sent every tick; the handler only flips m_TaskFlag in response.
                Message message = new Message();
                message.what = MSG_SEND_TASK;
                mHandler.sendMessage(message);
                timerCnt++;
                // Every 6th tick (300 ms) feeds the heartbeat counter in the handler.
                if (timerCnt >= 6) {
                    Message messages = new Message();
                    messages.what = MSG_HALF_SECOND;
                    mHandler.sendMessage(messages);
                    timerCnt = 0;
                }
                timerURL++;
                if (timerURL > 100) {
                    Message messag = new Message();
                    messag.what = MSG_HIDE_HANDSHAKE;
                    mHandler.sendMessage(messag);
                    timerURL = 0;
                }
            }
        }, 0, 50);
    }

    // 消息处理器&消息回调
    class MsgCallBack implements Handler.Callback {
        @Override
        public boolean handleMessage(Message p1) {
            // Runs on the main thread, because the Handler was created in onCreate with that
            // thread's looper.
            switch (p1.what) {
                case MSG_HALF_SECOND:
                    Heartbeat++;
                    // Example: the 7th MSG_HALF_SECOND makes Heartbeat 7, which is greater than 6,
                    // so one Heartbeat RPC is posted and the count resets to 0.
                    if (Heartbeat > 6) {
                        int[] type = new int[]{};
                        postRpc("Heartbeat", 1, type, null, null);
                        Heartbeat = 0;
                    }
                    break;
                case MSG_HIDE_VIDEO_TITLE:
                    titleLayout.setVisibility(View.GONE);
                    break;
                case MSG_SEND_TASK:                //定时
                    m_TaskFlag = !m_TaskFlag;
                    break;
            }
            return true;
        }
    }

}
