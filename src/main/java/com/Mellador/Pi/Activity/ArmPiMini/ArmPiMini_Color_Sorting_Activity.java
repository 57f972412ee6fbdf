/*
 * Shows the device's MJPEG camera stream in a WebView and drives a colour-sorting function on the
 * device through RPC calls to port 9030. A Timer thread ticks every 50 ms and posts messages to a
 * main-thread Handler; the tick counts hide the title bar, send a periodic heartbeat and send a
 * delayed reload after a later resume. onResume starts the stream and loads function mode 3, and
 * onPause and onDestroy unload it. The switch starts or stops sorting, and the photo button saves
 * a snapshot from the stream on a background thread.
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

public class ArmPiMini_Color_Sorting_Activity extends Activity implements View.OnClickListener {

    private WebView mVideoView;
    private Handler mHandler;
    private RelativeLayout titleLayout;
    private LinearLayout videoLayout;
    private FileOutputStream photofile;
    private Bitmap bmp;

    public final static int MSG_HIDE_VIDEO_TITLE = 1;
    public final static int MSG_SEND_LOAD = 2;
    public final static int MSG_SEND_TASK = 3;
    public final static int MSG_HIDE_ATTITUDE = 4;
    public final static int MSG_HALF_SECOND = 5;
    public final static int MSG_DISTANCE_UPDATA = 6;

    private String _deviceIp = "";

    private boolean m_TaskFlag;
    private int timerCnt = 0;
    private int Heartbeat = 0;
    private int selectMode = 0;
    private int selectModeBck = 0;//bck =backup（备份，支持，后备)
    /**
     * Counts 50 ms ticks while the title bar is visible; touches on the video reset it so the
     * auto-hide countdown restarts.
     */
    private int cntTitle = 0;

    /**
     * Created with the activity and cancelled only in onDestroy; between onPause and onResume it
     * keeps firing, but its task returns early while stopFlag is set.
     */
    Timer timerShow = new Timer();
    private boolean stopFlag = false;
    public static final int MSG_PLAYTYPE_SUCCESS = 7;
    public static final int MSG_PLAYTYPE_FAIL = 8;
    private int timerURL = 0;

    private boolean firstCreate = true;
    /**
     * Set by a later onResume so the timer sends LoadFunc after a short delay instead of at once.
     */
    private boolean delaySendLoad = false;

    private TextView instructionText;
    private SwitchButton switchButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_armpi_mini_color_sorting_layout);
        mHandler = new Handler(new MsgCallBack());

        _deviceIp = getIntent().getStringExtra("deviceip");
        titleLayout = (RelativeLayout) findViewById(R.id.titleView);
        mVideoView = (WebView) findViewById(R.id.video);
        // Picks the smaller of a height-based and a width-based percentage, so the stream fits
        // both ways; with screenHigh 1080 and screenWidth 2340 the values are 225 and 284.375, so
        // the scale is 225.
        double ScaleY = Math.min(GuidanceAtivity.screenHigh * 100 / 480.0, (GuidanceAtivity.screenWidth * 100) * 7.0 / (720 * 8.0));
        int iScale = (int) ScaleY;
        mVideoView.setInitialScale(iScale);
        mVideoView.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                titleLayout.setVisibility(View.VISIBLE);
                cntTitle = 0;
                return true;
            }
        });
        videoLayout = (LinearLayout) findViewById(R.id.video_layout);

        instructionText = findViewById(R.id.instruction_text);
        instructionText.setText(R.string.color_sorting_tips);

        switchButton = findViewById(R.id.switch_button);
        switchButton.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SwitchButton view, boolean isChecked) {
                if (isChecked){
                    // Turning the switch on sends StartFunc, then ColorSorting with the three
                    // colour names as string parameters; turning it off sends only StopFunc.
                    postRpc("StartFunc", 5, null, null, null);
                    String[] data = {"red", "green", "blue"};
                    postRpc("ColorSorting",2, null, data, null);
                    Toast.makeText(getBaseContext(), R.string.start_sorting,Toast.LENGTH_SHORT).show();
                }else
                {
                    postRpc("StopFunc",5,null,null,null);
                    Toast.makeText(getBaseContext(), R.string.stop_sorting,Toast.LENGTH_SHORT).show();
                }
            }
        });

        this.setVideoViewTouch();
        //初始化50ms定时器,主函数
        SetTimerTaskShowHide();

    }

    @Override
    protected void onResume() {
        final String videopath = "http://" + _deviceIp;
        mVideoView.loadUrl(videopath + ":8080/?action=stream?dummy=param.mjpg");

        stopFlag = false;
        // Only the first resume loads mode 3 at once. Later resumes follow an onPause that sent
        // UnloadFunc, so the load is deferred to the timer, and the Handler then also restarts
        // sorting if the switch is still on.
        if (firstCreate){
            firstCreate = false;
            int SelectMode = 3;
            postRpc("LoadFunc", 1, new int[]{SelectMode}, null, null);
        }
        else {
            delaySendLoad = true;
        }
        super.onResume();
    }

    @Override
    protected void onPause(){
        // Stops the timer task's work and unloads the device function whenever the screen leaves
        // the foreground.
        stopFlag = true;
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
        // Loads a blank page before destroying the WebView, which ends the stream request.
        mVideoView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
        mVideoView.clearCache(true);
        mVideoView.destroy();
        mVideoView = null;
        // Cancelling the timer and clearing the Handler queue keeps ticks and pending messages
        // from sending RPCs after the activity is gone.
        timerShow.cancel();
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * Every RPC goes to the same device IP on port 9030 and is tagged with this activity; any of
     * the three parameter arrays may be null, as most callers pass.
     */
    private void postRpc(final String method,final int TimerOutSecond,final int[] int_params,final String [] string_params,final float[] float_params){
        final String Ip = "http://" + _deviceIp;
        ZyNetHttps.getInstances()
                .newBuilder(Ip + ":9030/", method)
                .tag(this)
                .type(TimerOutSecond)
                .params_array(int_params, string_params, float_params)
                .RPC();
    }

    /**
     * Gives the surrounding layout the same touch behaviour as the WebView, so a touch anywhere on
     * the video area shows the title bar again.
     */
    public void setVideoViewTouch(){
        videoLayout.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                titleLayout.setVisibility(View.VISIBLE);
                cntTitle = 0;
                return true;
            }
        });
    };

    /**
     * Fetches one frame from the stream's snapshot action, decodes it and saves it as a JPEG at
     * quality 100. Any failure is caught and dropped without a message, and an undecodable frame
     * returns before any file is created.
     */
    private void getBitmap(){
        new Thread() {
            public void run() {
                InputStream i = null;
                try {
                    final String videopath = "http://" + _deviceIp;
                    i = new URL(videopath + ":8080/?action=snapshot").openStream();
                    if (i != null) {
                        bmp = BitmapFactory.decodeStream(i);
                        i.close();
                        if (bmp == null)
                            return;
                        String useCase = "";
                        SimpleDateFormat formatter =new SimpleDateFormat("HH-mm-ss");
                        Date curDate =new Date(System.currentTimeMillis());//获取当前时间
                        useCase = formatter.format(curDate);
                        // Each saved name looks like "IMG _07  14-05-33.jpg". The number sits
                        // between the first "_" and the double space. With files numbered 03 and
                        // 07 the next is 8, and an empty or missing folder starts at 1. Names
                        // outside this pattern are skipped.
                        int maxi = DisplayUtils.nextPhotoNumber(new File(MainActivity.photofile_path));
                        // Zero-pads numbers below 10, so number 7 saved at 14:05:33 gives "IMG _07
                        // 14-05-33.jpg", while 12 gives "IMG _12  ...".
                        if (maxi < 10)
                            photofile = new FileOutputStream(MainActivity.photofile_path + "/" + "IMG _0" + maxi + "  " + useCase + ".jpg");
                        else
                            photofile = new FileOutputStream(MainActivity.photofile_path + "/" + "IMG _" + maxi + "  " + useCase + ".jpg");
                        if(photofile != null){
                            bmp.compress(Bitmap.CompressFormat.JPEG,100,photofile);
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
                            // The toast is posted to the UI thread because this code runs on the
                            // worker thread.
                            runOnUiThread(() -> Toast.makeText(getBaseContext(), ArmPiMini_Color_Sorting_Activity.this.getString(R.string.video_take_photo_text) + MainActivity.photofile_path, Toast.LENGTH_LONG).show());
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
        switch (v.getId()){
            // Unloads the device function before closing. The back key only finishes, and then
            // relies on onPause to send the unload.
            case R.id.left_button:
                postRpc("UnloadFunc", 5, null, null, null);
                finish();
                break;
            case R.id.video_take_photo:
                getBitmap();
                // The confirmation is shown by the background thread once the photo is written.
                break;
            case R.id.contact_button:
                ContactDialog.createDialog(getFragmentManager());
                break;
            case R.id.hide_view:
                titleLayout.setVisibility(View.GONE);
                break;
            // Passes the same device IP on to the threshold screen so it can reach the same
            // device.
            case R.id.goto_threshold_btn:
                Intent intent = new Intent();
                intent.putExtra("deviceip", _deviceIp);
                intent.setClass(getBaseContext(), Tonypi_Set_Threshold_Activity.class);
                startActivity(intent);
                break;
        }
    }

    /**
     * Runs on the main thread because the Handler was created in onCreate, so these cases may
     * touch views and the switch state.
     */
    class MsgCallBack implements Handler.Callback {

        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_HIDE_VIDEO_TITLE:
                    titleLayout.setVisibility(View.GONE);
                    break;
                case MSG_SEND_LOAD:
                {
                    // Reloads mode 3 after a resume. If the switch is still checked, it resends
                    // StartFunc and ColorSorting in the same order as the switch listener.
                    int SelectMode = 3;
                    postRpc("LoadFunc", 1, new int[]{SelectMode}, null, null);
                    if (switchButton.isChecked()){
                        postRpc("StartFunc", 5, null, null, null);
                        String[] data = {"red", "green", "blue"};
                        postRpc("ColorSorting",2, null, data, null);
                    }
                }
                    break;
                case MSG_SEND_TASK:
                    m_TaskFlag = !m_TaskFlag;
                    break;
                case MSG_DISTANCE_UPDATA:
                    break;
                case MSG_HALF_SECOND:
                    // Arrives every 500 ms, so the heartbeat goes out on every sixth message,
                    // about every 3 seconds, and the counter restarts.
                    Heartbeat ++;
                    if (Heartbeat > 5) {
                        postRpc("Heartbeat", 5, null, null, null);
                        Heartbeat = 0;
                    }
                    break;
                case MSG_PLAYTYPE_SUCCESS:
                    // On success the current mode becomes the new backup, and on failure the mode
                    // is restored from that backup.
                    selectModeBck = selectMode;
                    break;
                case MSG_PLAYTYPE_FAIL :
                    selectMode = selectModeBck;
                    break;

            }
            return true;
        }
    }

    private void SetTimerTaskShowHide() {
        // Runs on the Timer's own thread from time 0 and then every 50 ms. It posts messages
        // rather than changing views directly, except for the visibility check.
        timerShow.schedule(new TimerTask() {
            @Override
            public void run() {
                if(stopFlag)
                    return;
                if (titleLayout.getVisibility() == View.VISIBLE){
                    cntTitle++;
                    // Takes 501 ticks of continuous visibility, about 25 seconds, before the title
                    // bar is hidden. The counter resets whenever the bar is found hidden.
                    if (cntTitle > 500){
                        Message msg = new Message();
                        msg.what = MSG_HIDE_VIDEO_TITLE;
                        mHandler.sendMessage(msg);
                        cntTitle = 0;
                    }
                }else {
                    cntTitle = 0;
                }
                Message msg1 = new Message();
                msg1.what = MSG_SEND_TASK;
                mHandler.sendMessage(msg1);

                timerCnt ++;
                // Every 10 ticks, that is every 500 ms, posts the half-second message that drives
                // the heartbeat.
                if (timerCnt >= 10){
                    Message msg = new Message();
                    msg.what = MSG_HALF_SECOND;
                    mHandler.sendMessage(msg);
                    timerCnt = 0;
                }

                if (delaySendLoad)
                {
                    timerURL ++;
                    // Waits 21 ticks, about 1.05 seconds after a later resume, then posts one
                    // reload and clears the flag so it is sent only once.
                    if (timerURL > 20){
                        Message msg = new Message();
                        msg.what = MSG_SEND_LOAD;
                        mHandler.sendMessage(msg);
                        delaySendLoad = false;
                        timerURL = 0;
                    }
                }
            }
        }, 0, 50);
    }
}
