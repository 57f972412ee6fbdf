/*
 * Streams the camera's MJPEG feed from port 8080 into a WebView and drives the device's
 * line-follow function through RPC calls to port 9030. Creation loads function 4, the switch sends
 * "StartFunc" or "StopFunc", and the black and red buttons send "VisualPatrol" only while the
 * switch is on. A 50 ms Timer on its own thread reaches the UI only through mHandler: it hides the
 * idle title bar and, every tenth tick, drives a half-second step that periodically sends
 * "Heartbeat". Leaving sends "UnloadFunc", and onDestroy also stops the timer, the handler and the
 * WebView.
 */
package com.Mellador.Pi.Activity.TurboPi;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class TurboPiLineFollowActivity extends Activity implements View.OnClickListener {
    /**
     * Set in onDestroy so that any timer tick starting afterwards returns before touching views or
     * the handler.
     */
    private boolean stopFlag = false;
    private WebView mVideoView;
    private String urll;
    private Handler mHandler;
    private RelativeLayout titleLayout;
    private LinearLayout ll_color_red,ll_color_black;
    private String _deviceIp = "";
    private boolean m_TaskFlag = false;

    /**
     * A single timer for the activity, scheduled in SetTimerTaskShowHide and cancelled in
     * onDestroy; once cancelled it cannot be scheduled again.
     */
    Timer timerShow = new Timer();
    private SwitchButton switchButton;
    /**
     * Mirrors the switch state and gates the color buttons.
     */
    private boolean BooleanSwitchButton = false;

    private int selectMode = 0;
    private int selectModeBck = 0;
    /**
     * Counts 50 ms ticks while the title bar is visible; the timer thread increments it and the UI
     * thread resets it on every touch, so both threads share it.
     */
    private int cntTitle = 0;
    /**
     * Ticks since the last half-second message, running from 0 up to 10.
     */
    private int timerCnt = 0;
    LinearLayout videoLayout;
    /**
     * Half-second messages since the last heartbeat was sent.
     */
    private int Heartbeat = 0;
    /**
     * Written by the snapshot thread in getBitmap.
     */
    private Bitmap bmp;
    private FileOutputStream photofile;
    public static final int MSG_HIDE_VIDEO_TITLE = 0x01;
    public static final int MSG_HIDE_HANDSHAKE = 0x02;
    public static final int MSG_SEND_TASK = 0x03;
    public static final int MSG_HIDE_ATTITUDE = 0x04;
    public static final int MSG_HALF_SECOND = 0x05;
    public static final int MSG_DISTANCE_UPDATA = 0x06;
    public static final int MSG_PLAYTYPE_SUCCESS = 0x07;
    public static final int MSG_PLAYTYPE_FAIL = 0x08;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_truckpi_line_follow);
        Log.e("VideoActivity", "onCreate");
        mHandler = new Handler(new MsgCallBack());
        Intent intent = getIntent();
        _deviceIp = intent.getStringExtra("deviceip");
        titleLayout = findViewById(R.id.titleView);
        mVideoView = (WebView) findViewById(R.id.video);
        // The initial zoom is the smaller of two percentages derived from the screen size. For a
        // 1920 by 1080 screen, scale1 is 225 and scale2 is about 233, so the page opens at 225.
        double scale1 = 100 * GuidanceAtivity.screenHigh / 480.0;
        double scale2 = 100 * 7 * GuidanceAtivity.screenWidth / (5760.0);
        double scale = Math.min(scale1, scale2);
        mVideoView.setInitialScale((int) scale);
        mVideoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                titleLayout.setVisibility(View.VISIBLE);
                cntTitle = 0;
            }
        });
        // Consumes every touch on the video, showing the title bar and restarting its hide
        // countdown.
        mVideoView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                titleLayout.setVisibility(View.VISIBLE);
                cntTitle = 0;
                return true;
            }
        });

        videoLayout = (LinearLayout) findViewById(R.id.video_layout);
        ll_color_red = findViewById(R.id.ll_color_red);
        ll_color_black = findViewById(R.id.ll_color_black);
        switchButton = (SwitchButton) findViewById(R.id.switch_button);
        switchButton.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SwitchButton view, boolean isChecked) {
                BooleanSwitchButton = isChecked;
                if (isChecked) {
                    postRpc("StartFunc", 5, null, null, null);
                    Toast_xiaomi.setToast(getBaseContext(), R.string.start_linefollow);
                    ll_color_red.setVisibility(View.GONE);
                    ll_color_black.setVisibility(View.GONE);
                } else {
                    postRpc("StopFunc", 5, null, null, null);
                    Toast_xiaomi.setToast(getBaseContext(), R.string.stop_linefollow);
                    ll_color_red.setVisibility(View.GONE);
                    ll_color_black.setVisibility(View.GONE);
                }
            }
        });
        String webUrl = "http://";
        webUrl += _deviceIp;
        webUrl += ":8080/?action=stream?dummy=param.mjpg";
        mVideoView.loadUrl(webUrl);

        stopFlag = false;
        // Loads function 4 on the device as soon as the screen opens; the timer starts right
        // after, so heartbeats follow from then on.
        postRpc("LoadFunc", 1, new int[]{4}, null, null);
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
    protected void onDestroy() {
        // UnloadFunc is sent here as well as on back and from the left button. The WebView is
        // blanked and its cache cleared before destroy(), and the field is nulled afterwards.
        postRpc("UnloadFunc", 5, null, null, null);
        mVideoView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
        mVideoView.clearCache(true);
        mVideoView.destroy();
        mVideoView = null;
        // stopFlag and cancel() end the ticks, and removing handler messages drops any hide, task
        // or heartbeat messages already queued.
        stopFlag = true;
        timerShow.cancel();
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();

    }


    public void setVideoViewTouch() {
        // Touches anywhere on the video layout also show the title bar and restart its hide
        // countdown.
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

    /**
     * Saves one snapshot from port 8080 on a background thread, since Android forbids network
     * access on the main thread. Any failure, such as a missing folder, an undecodable image or a
     * file name outside the pattern below, silently ends the save.
     */
    private void getBitmap() {
        Thread thread = new Thread() {
            @Override
            public void run() {
                InputStream is = null;
                try {
                    String webUrl = "http://";
                    webUrl += _deviceIp;
                    webUrl += ":8080/?action=snapshot";
                    URL url = new URL(webUrl);
                    is = url.openStream();
                    // The stream is closed as soon as it has been decoded; an undecodable image
                    // leaves bmp null and ends the save.
                    if (is != null) {
                        bmp = BitmapFactory.decodeStream(is);
                        Log.d("niubility", "bmp : =" + bmp);
                        if (is != null) {
                            is.close();
                        }
                        if (bmp == null) {
                            return;
                        }
                        SimpleDateFormat format = new SimpleDateFormat("HH-mm-ss");
                        String time = format.format(new Date(System.currentTimeMillis()));
                        // The next number is one above the highest found between the first "_" and
                        // the first double space of each name. It starts at 1 in an empty or missing
                        // folder, and names that do not fit are skipped.
                        // For example, IMG _03 and IMG _07 present give j = 8.
                        int j = DisplayUtils.nextPhotoNumber(new File(MainActivity.photofile_path));
                        // Numbers below 10 get a leading zero, so j = 8 gives "IMG _08" and j = 12
                        // gives "IMG _12". Each is followed by two spaces, the HH-mm-ss time and
                        // ".jpg".
                        if (j < 10) {
                            photofile = new FileOutputStream(MainActivity.photofile_path + "/IMG _" + 0 + j + "  " + time + ".jpg");
                        } else {
                            photofile = new FileOutputStream(MainActivity.photofile_path + "/IMG _" + j + "  " + time + ".jpg");
                        }
                        if (photofile != null) {
                            // JPEG at quality 100, the highest value the encoder accepts.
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
                            // Toasts must be shown from the UI thread, so the confirmation with
                            // the folder path is posted there.
                            runOnUiThread(() -> Toast.makeText(getBaseContext(), getString(R.string.video_take_photo_text) + MainActivity.photofile_path, Toast.LENGTH_LONG).show());
                        }
                    }
                } catch (Exception e) {
                }
            }
        };
        thread.start();
    }

    /**
     * Uses the same host as the stream, on port 9030, and keeps the URL in urll; no callback is
     * set, so replies are not read here.
     */
    private void postRpc(String function, int params_type, int[] i1, String[] s1, float[] f1) {
        urll = "http://";
        urll += _deviceIp;
        urll += ":9030/";
        ZyNetHttps.getInstances().newBuilder(urll, function)
                .tag(this)
                .type(params_type)
                .params_array(i1, s1, f1)
                .RPC();
    }



    /**
     * Unloads the device function before closing, as the left button does.
     */
    @Override
    public void onBackPressed() {
        postRpc("UnloadFunc", 5, null, null, null);
        finish();
    }

    class MsgCallBack implements Handler.Callback {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                // Sent by the timer after about 25 seconds of continuous visibility.
                case MSG_HIDE_VIDEO_TITLE: {
                    titleLayout.setVisibility(View.GONE);
                    break;
                }
                // Flipped on every 50 ms tick.
                case MSG_SEND_TASK: {
                    m_TaskFlag = !m_TaskFlag;
                    break;
                }
                case MSG_PLAYTYPE_SUCCESS: {
                    selectModeBck = selectMode;
                    break;
                }
                case MSG_PLAYTYPE_FAIL: {
                    selectMode = selectModeBck;
                    break;
                }

                // A heartbeat goes out when the count passes 5, on the sixth half-second, and the
                // count then restarts. That is one heartbeat every 3 seconds, or every 60 timer
                // ticks.
                case MSG_HALF_SECOND: {
                    Heartbeat++;
                    if (Heartbeat > 5) {
                        postRpc("Heartbeat", 5, null, null, null);
                        Heartbeat = 0;
                    }
                }
            }
            return true;
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.left_button: {
                MainActivity.needScan = false;
                postRpc("UnloadFunc", 5, null, null, null);
                finish();
                break;
            }
            case R.id.contact_button: {
                ContactDialog.createDialog(getFragmentManager());
                break;
            }
            case R.id.video_take_photo: {
                getBitmap();
                // The confirmation is shown by the background thread once the photo is written.
                break;
            }
            case R.id.hide_view: {
                titleLayout.setVisibility(View.GONE);
                break;
            }
            // Only while the switch is on is "black" sent and its indicator alone shown; otherwise
            // a short toast appears and nothing is sent.
            case R.id.bt_black:{
                if(BooleanSwitchButton){
                    String[] color = {"black"};
                    postRpc("VisualPatrol", 2, null, color, null);
                    Toast_xiaomi.setToast(getBaseContext(), R.string.start_tracking_colors);
                    ll_color_red.setVisibility(View.GONE);
                    ll_color_black.setVisibility(View.VISIBLE);
                }else {
                    Toast.makeText(getBaseContext(),"请先开启玩法",Toast.LENGTH_SHORT).show();
                }
                break;
            }
            // Same as black, but with "red" and the red indicator.
            case R.id.bt_red:{
                if(BooleanSwitchButton){
                    String[] color = {"red"};
                    postRpc("VisualPatrol", 2, null, color, null);
                    Toast_xiaomi.setToast(getBaseContext(), R.string.start_tracking_colors);
                    ll_color_red.setVisibility(View.VISIBLE);
                    ll_color_black.setVisibility(View.GONE);
                }else {
                    Toast.makeText(getBaseContext(),"请先开启玩法",Toast.LENGTH_SHORT).show();
                }
                break;
            }
        }
    }

    /**
     * Runs every 50 ms from time 0 on the Timer's thread; it reads the title bar's visibility but
     * changes views only through mHandler. The bar hides once cntTitle passes 500, which takes 501
     * ticks, about 25 seconds without a touch. Ten ticks of 50 ms make the half second.
     */
    private void SetTimerTaskShowHide() {
        timerShow.schedule(new TimerTask() {
            @Override
            public void run() {
                if (stopFlag) {
                    return;
                }
                if (titleLayout.getVisibility() == View.VISIBLE) {
                    cntTitle++;
                    if (cntTitle > 500) { //25秒后隐藏
                        Message message = new Message();
                        message.what = MSG_HIDE_VIDEO_TITLE;
                        mHandler.sendMessage(message);
                        cntTitle = 0;
                    }
                } else {
                    cntTitle = 0;
                }
                // Sent on every tick, so m_TaskFlag toggles twenty times a second.
                Message messageTask = new Message();
                messageTask.what = MSG_SEND_TASK;
                mHandler.sendMessage(messageTask);
                timerCnt++;
                if (timerCnt >= 10) { //每0.5秒，下面函数被执行
                    Message message = new Message();
                    message.what = MSG_HALF_SECOND;
                    mHandler.sendMessage(message);
                    timerCnt = 0;
                }
            }
        }, 0, 50);
    }
}
