/*
 * Shows a device's MJPEG camera stream in a WebView and drives a stacking function on that device
 * through RPC calls to port 9030 at the IP given in the "deviceip" extra. onCreate wires the views
 * and starts a 50 ms Timer whose task posts messages to a main-thread Handler, and MsgCallBack
 * turns those into title hiding, a periodic Heartbeat RPC and a delayed reload of the function.
 * Resume sends LoadFunc and pause and destroy send UnloadFunc, while stopFlag, set by the
 * lifecycle methods and read by the timer task, stops the timer's work while the screen is not
 * resumed. A switch sends StartFunc or StopFunc, and a photo button saves a stream snapshot on a
 * background thread.
 */
package com.Mellador.Pi.Activity.ArmPiMini;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.Mellador.Pi.Activity.TonyPi.Tonypi_Set_Threshold_Activity;
import com.Mellador.Pi.GuidanceAtivity;
import com.Mellador.Pi.MainActivity;
import com.Mellador.Pi.R;
import com.Mellador.Pi.utils.DisplayUtils;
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

public class ArmPiMini_Intelligent_Stacking_Activity extends Activity implements View.OnClickListener{
    /**
     * Codes handled by MsgCallBack; the value of MSG_HALF_SECOND is also passed as the request
     * type to several postRpc calls.
     */
    public static final int MSG_HIDE_VIDEO_TITLE = 1;
    public static final int MSG_SEND_LOAD = 2;
    public static final int MSG_SEND_TASK = 3;
    public static final int MSG_HIDE_ATTITUDE = 4;
    public static final int MSG_HALF_SECOND = 5;
    public static final int MSG_DISTANCE_UPDATA = 6;
    public static final int MSG_PLAYTYPE_SUCCESS = 7;
    public static final int MSG_PLAYTYPE_FAIL = 8;

    private String _deviceIp = "";
    /**
     * Counts 50 ms timer ticks and is reset at 10, so MSG_HALF_SECOND goes out every 500 ms.
     */
    private int timerCnt = 0;
    /**
     * Counts MSG_HALF_SECOND messages between Heartbeat RPCs.
     */
    private int Heartbeat = 0;              //获取心跳包间隔
    private boolean m_TaskFlag;
    private int selectMode = 0;
    private int selectModeBck = 0;
    /**
     * Counts timer ticks while the title bar is visible; any touch on the video resets it,
     * postponing the auto-hide.
     */
    private int cntTitle = 0;

    private WebView mVideoView;
    private Handler mHandler;
    Timer timerShow = new Timer();
    private RelativeLayout titleLayout;
    private boolean stopFlag = false;
    /**
     * Ticks elapsed since a deferred LoadFunc was requested, used only while delaySendLoad is
     * true.
     */
    private int timerURL = 0;
    /**
     * Lets the first onResume send LoadFunc at once, while later resumes defer it through the
     * timer.
     */
    private boolean firstCreate = true;
    private boolean delaySendLoad = false;

    private TextView titleText,instructionText;
    private TextView startFuncTv;
    private SwitchButton switchButton;
    private LinearLayout videoLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_switch_button_share_layout);
        mHandler = new Handler(new MsgCallBack());

        _deviceIp = this.getIntent().getStringExtra("deviceip");
        titleLayout = (RelativeLayout) findViewById(R.id.titleView);
        //初始化视频显示区域
        mVideoView = (WebView)findViewById(R.id.video);
        // Scales the page so the stream fits the screen. With screenHigh 1080 and screenWidth 2340
        // the height term is 225 and the width term 284.375, so the initial scale is 225.
        double ratioMini = Math.min(GuidanceAtivity.screenHigh * 100.0 / 480.0, GuidanceAtivity.screenWidth * 100.0 * 7.0 / 5760.0);
        mVideoView.setInitialScale((int) ratioMini);
        mVideoView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                titleLayout.setVisibility(View.VISIBLE);    //显示title
                cntTitle = 0;
                // Returning true consumes the touch, so the WebView does not handle the gesture
                // itself.
                return true;
            }
        });

        startFuncTv = findViewById(R.id.start_func);
        startFuncTv.setText(R.string.start_stacking2);
        titleText = findViewById(R.id.title_text);
        titleText.setText(R.string.armpi_mini_stacking);
        instructionText = findViewById(R.id.instruction_text);
        instructionText.setText(R.string.stacking_tips);
        videoLayout = findViewById(R.id.video_layout);
        switchButton = findViewById(R.id.switch_button);
        switchButton.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SwitchButton view, boolean isChecked) {
                if (isChecked) {
                    // The switch state is read again in MSG_SEND_LOAD, so a function switched on
                    // is restarted after a deferred reload.
                    postRpc("StartFunc", MSG_HALF_SECOND, null, null, null);
                    Toast.makeText(getBaseContext(), R.string.start_stacking, Toast.LENGTH_SHORT).show();
                } else {
                    postRpc("StopFunc", MSG_HALF_SECOND, null, null, null);
                    Toast.makeText(getBaseContext(), R.string.stop_stacking, Toast.LENGTH_SHORT).show();
                }
            }
        });

        setVideoViewTouch();

        SetTimerTaskShowHide();
    }

    @Override
    protected void onResume() {
        String ipStr = "http://" + _deviceIp;
        // The stream is reloaded on every resume because the WebView keeps nothing useful after
        // pause.
        String ipStrMjpgWeb = ipStr + ":8080/?action=stream?dummy=param.mjpg";
        mVideoView.loadUrl(ipStrMjpgWeb);

        stopFlag = false;
        // On later resumes the timer sends LoadFunc about 1.05 s after delaySendLoad is set,
        // rather than doing it here.
        if (firstCreate) {
            firstCreate = false;
            int[] _params = {5};
            postRpc("LoadFunc", 1, _params, null, null);
        } else {
            delaySendLoad = true;
        }
        super.onResume();
    }

    @Override
    protected void onPause() {
        stopFlag = true;
        // Pairs with the LoadFunc of onResume so the device function is unloaded whenever the
        // screen leaves the foreground.
        postRpc("UnloadFunc", 5, null, null, null);
        super.onPause();
    }

    @Override
    protected void onStop() {
        stopFlag = true;
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        stopFlag = true;
        postRpc("UnloadFunc", 5, null, null, null);
        // Blanks the page and clears the cache before destroying the WebView so the stream
        // connection is dropped.
        mVideoView.loadDataWithBaseURL(null,"","text/html","utf-8",null);
        mVideoView.clearCache(true);
        mVideoView.destroy();
        mVideoView = null;
        // Stops the timer and drops queued messages, so no callback touches the views after the
        // WebView reference is nulled.
        timerShow.cancel();mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }


    /**
     * Every RPC goes to port 9030 of the device and is tagged with this activity; all three
     * parameter arrays may be null.
     */
    private void postRpc(String func, int type, int[] _params, String[] _strParams, float[] _paramf) {
        String ipStr = "http://" + _deviceIp;
        String ipStrRpc = ipStr + ":9030/";
        ZyNetHttps.getInstances().newBuilder(ipStrRpc, func).tag(this).type(type).params_array(_params, _strParams, _paramf).RPC();
    }

    class MsgCallBack implements Handler.Callback {

        @Override
        public boolean handleMessage(Message msg) {

            switch (msg.what) {
                case MSG_HIDE_VIDEO_TITLE: {
                    titleLayout.setVisibility(View.GONE);
                    break;
                }
                case MSG_HALF_SECOND: {
                    Heartbeat++;
                    // Heartbeat exceeds 5 on the sixth half-second message, so a Heartbeat RPC
                    // goes out about every 3 s.
                    if (Heartbeat > 5) {
                        postRpc("Heartbeat", MSG_HALF_SECOND, null, null, null);
                        Heartbeat = 0;
                    }
                    break;
                }
                case MSG_SEND_TASK: {
                    // Flips on every 50 ms tick.
                    m_TaskFlag = !m_TaskFlag;
                    break;
                }
                case MSG_SEND_LOAD: {
                    int[] _params = {5};
                    postRpc("LoadFunc", 1, _params, null, null);
                    // LoadFunc alone leaves the function stopped, so StartFunc is resent when the
                    // switch is still on.
                    if (switchButton.isChecked()) {
                        postRpc("StartFunc", 5, null, null, null);
                    }
                    break;
                }
                case MSG_HIDE_ATTITUDE:
                    break;
                case MSG_DISTANCE_UPDATA:
                    break;
                case MSG_PLAYTYPE_SUCCESS: {
                    // On success the chosen mode becomes the fallback; on failure the mode reverts
                    // to that fallback.
                    selectModeBck = selectMode;
                    break;
                }
                case MSG_PLAYTYPE_FAIL: {
                    selectMode = selectModeBck;
                    break;
                }
                default:
                    break;
            }
            return true;
        }
    }

    /**
     * Same behaviour as the WebView's own touch listener, applied to the surrounding layout.
     */
    public void setVideoViewTouch() {
        videoLayout.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                titleLayout.setVisibility(View.VISIBLE);    //显示title
                cntTitle = 0;
                return true;
            }
        });
    }

    //拍照
    private Bitmap bmp;
    private void getBitmap() {
        new Thread() {
            public void run() {
                try {
                    String ipStr = "http://" + _deviceIp;
                    String ipSnap = ipStr + ":8080/?action=snapshot";
                    Bitmap bmp;
                    FileOutputStream photofile;
                    // Fetches a single frame from the stream server's snapshot action.
                    URL URL = new URL(ipSnap);
                    InputStream inputstream = URL.openStream();
                    if (inputstream != null) {
                        bmp = BitmapFactory.decodeStream(inputstream);
                        inputstream.close();
                        // If the bytes cannot be decoded as an image, nothing is written and no
                        // toast is shown.
                        if (bmp == null) return;

                        SimpleDateFormat sdf = new SimpleDateFormat("HH-mm-ss");
                        String str = sdf.format(new Date(System.currentTimeMillis()));
                        // The next photo number is one more than the largest existing number
                        // between the first "_" and the first double space
                        // (DisplayUtils.nextPhotoNumber). With _07 and _12 present, it is 13.
                        int photoNo = DisplayUtils.nextPhotoNumber(new File(MainActivity.photofile_path));
                        // Numbers below 10 get a leading zero, so 7 gives "IMG _07  12-30-05.jpg"
                        // while 13 gives "IMG _13  12-30-05.jpg", keeping the number readable
                        // between "_" and the double space.
                        if (photoNo < 10) {
                            photofile = new FileOutputStream(MainActivity.photofile_path + "/IMG " + "_" + "0" + photoNo + "  " + str + ".jpg");   //查看目录下数量最大标识，创建下一张图标题
                        } else {
                            photofile = new FileOutputStream(MainActivity.photofile_path + "/IMG " + "_" + photoNo + "  " + str + ".jpg");
                        }
                        if (photofile != null) {                                                //保存照片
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
                            // The toast must be posted to the UI thread because this code runs on
                            // the worker thread.
                            runOnUiThread(() -> Toast.makeText(getBaseContext(), getString(R.string.video_take_photo_text) + MainActivity.photofile_path, Toast.LENGTH_LONG).show());
                        }
                    }
                } catch (Exception e) {
                }
            }
        }.start();
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent();
        switch (v.getId()) {
            case R.id.hide_view:
                titleLayout.setVisibility(View.GONE);
                break;
            case R.id.left_button:      //点击退出“页面”
                // UnloadFunc is sent here as well as in onPause, so the device receives it twice
                // on this path.
                postRpc("UnloadFunc", 5, null, null, null);
                finish();
                break;
            case R.id.video_take_photo: //点击拍照
                getBitmap();
                // The confirmation is shown by the background thread once the photo is written.
                break;
            case R.id.goto_threshold_btn: //点击去设置阈值的页面
                // The threshold screen needs the same device IP to reach the device.
                intent.putExtra("deviceip", _deviceIp);
                intent.setClass(getBaseContext(), Tonypi_Set_Threshold_Activity.class);
                startActivity(intent);
                break;
            case R.id.contact_button:
                ContactDialog.createDialog(getFragmentManager());
                break;
            default:
                break;
        }
    }

    private void SetTimerTaskShowHide() {
        timerShow.schedule(new TimerTask() {
            @Override
            public void run() {
                // While paused, stopped or destroyed the task does nothing, so counters freeze and
                // no messages are posted.
                if (stopFlag) return;
                if (titleLayout.getVisibility() == View.VISIBLE) {
                    cntTitle++;
                    // More than 500 ticks of 50 ms means the title hides about 25 s after the last
                    // touch.
                    if (cntTitle > 500) {
                        Message message1 = new Message();
                        message1.what = MSG_HIDE_VIDEO_TITLE;
                        mHandler.sendMessage(message1);
                        cntTitle = 0;
                    }
                } else {
                    cntTitle = 0;
                }

                Message message = new Message();
                message.what = MSG_SEND_TASK;
                mHandler.sendMessage(message);

                timerCnt++;
                // Ten ticks of 50 ms make the 500 ms period of MSG_HALF_SECOND.
                if (timerCnt >= 10) {
                    Message message2 = new Message();
                    message2.what = MSG_HALF_SECOND;
                    mHandler.sendMessage(message2);
                    timerCnt = 0;
                }

                if (delaySendLoad) {
                    timerURL++;
                    // More than 20 ticks means the deferred LoadFunc goes out about 1.05 s after
                    // onResume set the flag.
                    if (timerURL > 20) {
                        Message message3 = new Message();
                        message3.what = MSG_SEND_LOAD;
                        mHandler.sendMessage(message3);
                        delaySendLoad = false;
                        timerURL = 0;
                    }
                }
            }
        }, 0, 50);
    }
}
