/*
 * Shows the robot's camera stream from port 8080 in a WebView and drives a feature on the device
 * through RPC calls to port 9030. The feature is loaded with LoadFunc and parameter 11, started or
 * stopped by the switch, and unloaded on pause, destroy and the back button. A 50 ms Timer thread
 * counts ticks and posts messages to a main-thread Handler. The Handler hides the idle title bar,
 * sends a heartbeat about every two seconds and sends LoadFunc again shortly after a later resume.
 * stopFlag, set in onPause and onStop and cleared in onResume, freezes those counters while the
 * screen is away.
 */
package com.Mellador.Pi.Activity.TonyPi.TonyPiPro;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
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
import com.Mellador.Pi.widget.ContactDialog;
import com.deng.netlibrary.netLib.ZyNetHttps;
import com.suke.widget.SwitchButton;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class TonypiPro_Up_Down_Activity extends Activity implements View.OnClickListener {
    /**
     * Built in onCreate on the main thread, so messages posted from the timer thread are handled
     * on the UI thread.
     */
    private Handler mHandler;
    private RelativeLayout titleLayout; //标题布局
    private WebView mVideoView; //视频流
    private LinearLayout videoLayout;
    private TextView startFuncTv;
    private TextView instructionText; //说明文字
    private TextView titleText; //标题文字
    private SwitchButton switchButton;

    private String _deviceIp = "";
    /**
     * Counts 50 ms timer ticks and goes back to zero at 10, which turns ticks into half-second
     * events.
     */
    private int timerCnt = 0;
    /**
     * Counts half-second events and goes back to zero at 4, so a Heartbeat goes out about every 2
     * seconds.
     */
    private int Heartbeat = 0;
    /**
     * A PLAYTYPE success copies selectMode into selectModeBck, and a failure copies it back.
     */
    private int selectMode = 0;
    private int selectModeBck = 0;

    /**
     * Flipped once per timer tick by MSG_SEND_TASK.
     */
    private boolean m_TaskFlag;
    /**
     * Timer ticks the title bar has stayed visible; every touch on the video resets it to zero.
     */
    private int cntTitle = 0;
    /**
     * Scheduled in onCreate and cancelled in onDestroy, so it runs for the activity's whole life
     * and only pauses through stopFlag.
     */
    Timer timerShow = new Timer(); //隐藏显示计时器

    private boolean stopFlag = false; //暂停计时任务的标记

    /**
     * Ticks counted while delaySendLoad is set; both go back to their start values when LoadFunc
     * is sent.
     */
    private int timerURL = 0;
    private boolean firstCreate = true; //首次onResume标记
    private boolean delaySendLoad = false; //发送加载指令的延时
    public static final int MSG_HIDE_VIDEO_TITLE = 1;
    public static final int MSG_SEND_LOAD = 2;
    public static final int MSG_SEND_TASK = 3;
    public static final int MSG_HIDE_ATTITUDE = 4;
    public static final int MSG_HALF_SECOND = 5;
    public static final int MSG_DISTANCE_UPDATA = 6;
    public static final int MSG_PLAYTYPE_SUCCESS = 7;
    public static final int MSG_PLAYTYPE_FAIL = 8;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tonipy_switch_button_share);
        mHandler = new Handler(new MsgCallBack());
        _deviceIp = getIntent().getStringExtra("deviceip");
        titleLayout = findViewById(R.id.titleView);
        mVideoView = findViewById(R.id.video);
        // Initial zoom in percent, the smaller of two ratios; e.g. screenHigh 1080 gives 225 and
        // screenWidth 1920 gives 1920*300/2688 ≈ 214.3, so the scale is 214.
        double scale = Math.min(GuidanceAtivity.screenHigh * 100.0 / 480, GuidanceAtivity.screenWidth * 3 * 100.0 / 2688);
        mVideoView.setInitialScale((int) scale);
        // setVideoViewTouch below replaces this listener with one that does the same and also
        // logs.
        mVideoView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                titleLayout.setVisibility(View.VISIBLE);
                cntTitle = 0;
                return true;
            }
        });
        startFuncTv = findViewById(R.id.start_func);
        startFuncTv.setText(R.string.start);
        titleText = findViewById(R.id.title_text);
        titleText.setText(R.string.up_down_steps);
        instructionText = findViewById(R.id.instruction_text);
        instructionText.setText(R.string.form_tip);
        videoLayout = findViewById(R.id.video_layout);
        switchButton = findViewById(R.id.switch_button);
        // Each toggle sends StartFunc or StopFunc at once; MSG_SEND_LOAD later reads isChecked to
        // start the feature again after a resume.
        switchButton.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SwitchButton view, boolean isChecked) {
                if (isChecked){
                    postRpc("StartFunc", 5, null, null, null);
                    Toast.makeText(getBaseContext(), R.string.start_up_down, Toast.LENGTH_SHORT).show();
                }
                else{
                    postRpc("StopFunc", 5, null, null, null);
                    Toast.makeText(getBaseContext(), R.string.stop, Toast.LENGTH_SHORT).show();
                }
            }
        });
        setVideoViewTouch();
        SetTimerTaskShowHide(); //设置计时器隐藏显示
    }

    @Override
    protected void onResume() {
        // The stream is reloaded on every resume, including the first.
        String url = "http://" + _deviceIp + ":" + "8080/?action=stream";
        mVideoView.loadUrl(url);
        stopFlag = false;
        // Only the first resume sends LoadFunc at once, with parameter 11. Later resumes set
        // delaySendLoad, so the timer sends LoadFunc with 11 again about a second later.
        if(firstCreate == true) {
            firstCreate = false;
            int[] iParam = {11};
            postRpc("LoadFunc", 1, iParam, null, null);
        }else{
            delaySendLoad = true;
        }
        super.onResume();
    }

    @Override
    protected void onPause() {
        // Stops the timer task from counting, hiding the title or sending heartbeats until
        // onResume clears the flag.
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
        // 释放资源
        mVideoView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
        mVideoView.clearCache(true);
        mVideoView.removeAllViews();
        mVideoView.destroy();
        mVideoView = null;
        // The timer is cancelled before the queue is cleared, so messages from its last ticks are
        // dropped and none reach views after destroy.
        timerShow.cancel();
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * Every call goes to the same device on port 9030 with the function name, a type code and up
     * to three parameter arrays, and is tagged with this activity.
     */
    private void postRpc(String funcName, int type, int[] iParams, String[] sParams, float[] fParams) {
        String url = "http://" + _deviceIp + ":" + "9030/";
        ZyNetHttps.getInstances().newBuilder(url, funcName).tag(this)
                .type(type).params_array(iParams, sParams, fParams).RPC();
    }

    /**
     * Both listeners return true, which consumes the touch, and show the title bar again with its
     * idle count back at zero.
     */
    public void setVideoViewTouch() {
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
                Log.d("niubility", "点点点");
                titleLayout.setVisibility(View.VISIBLE);
                cntTitle = 0;

                return true;
            }
        });
    }

    //视频流截图
    private void savePicture() {
        SimpleDateFormat sDateFormat = new SimpleDateFormat("HH-mm-ss");
        String date = sDateFormat.format(new Date(System.currentTimeMillis())); //当前时间
        //photofile_path路径下已有图片的最大序号加一，不合格式的文件名跳过
        int renumber = DisplayUtils.nextPhotoNumber(new File(MainActivity.photofile_path));
        // Unlike getBitmap, the zero is always added, so number 12 gives "IMG _012" here but "IMG
        // _12" there.
        String path = MainActivity.photofile_path + "/IMG _0" + renumber + "  " + date + ".jpg";


        // 获取windows中最顶层的view
        View view = getWindow().getDecorView();
        view.setDrawingCacheEnabled(true);
        view.buildDrawingCache();
        Bitmap b1 = view.getDrawingCache();

        // 获取可见区域
        Rect frame = new Rect();
        getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);

        // 获取视频控件在屏幕上的位置
        int[] l = new int[2];
        mVideoView.getLocationOnScreen(l);

        Bitmap b = null;
        FileOutputStream fos = null;
        try {
            // The crop uses the video view's screen position as its offset into the window's
            // drawing cache; if that area does not fit inside the cache, createBitmap throws
            // IllegalArgumentException, which is caught, and no file is written.
            b = Bitmap.createBitmap(b1, l[0], l[1], mVideoView.getWidth(), mVideoView.getHeight());
            fos = new FileOutputStream(path);
            // 保存图片到SD卡
            b.compress(Bitmap.CompressFormat.JPEG, 100, fos);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
        } finally {
            // 回收资源
            view.destroyDrawingCache();
        }
    }

    private void getBitmap() {
        // The snapshot is fetched and written on a background thread because network and file work
        // are not allowed on the main thread.
        Thread thread = new Thread() {
            public void run() {
                try {
                    String netURL = "http://" + _deviceIp + ":" + "8080/?action=snapshot";
                    InputStream inputStream = new URL(netURL).openStream();
                    if (inputStream != null) {
                        Bitmap bmp = BitmapFactory.decodeStream(inputStream);
                        inputStream.close();
                        // A response that BitmapFactory cannot decode gives null, and the thread
                        // ends without writing a file.
                        if (bmp == null)
                            return;

                        SimpleDateFormat sDateFormat = new SimpleDateFormat("HH-mm-ss");
                        String date = sDateFormat.format(new Date(System.currentTimeMillis())); //当前时间
                        // The new number is one above the highest found in existing names, so "IMG _07
                        // 12-30-05.jpg" gives 8. Other names and a missing folder are skipped.
                        int renumber = DisplayUtils.nextPhotoNumber(new File(MainActivity.photofile_path));
                        FileOutputStream photofile;
                        // Numbers below 10 get a leading zero, so 7 gives "IMG _07" and 12 gives
                        // "IMG _12".
                        if (renumber < 10)
                            photofile = new FileOutputStream(MainActivity.photofile_path + "/IMG _0" + renumber + "  " + date + ".jpg");
                        else
                            photofile = new FileOutputStream(MainActivity.photofile_path + "/IMG _" + renumber + "  " + date + ".jpg");
                        if (photofile != null) {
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
                            // The Toast must be posted to the UI thread because this code runs on
                            // the worker thread.
                            runOnUiThread(() -> Toast.makeText(getBaseContext(), getString(R.string.video_take_photo_text) + MainActivity.photofile_path, Toast.LENGTH_LONG).show());
                        }
                    }
                } catch (Exception e) {
                }
            }
        };
        thread.start();
    }

    @Override
    public void onBackPressed() {
        // finish still runs onPause, which sends UnloadFunc.
        finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.left_button:
                // UnloadFunc is sent here and again from onPause during finish.
                postRpc("UnloadFunc", 5, null, null, null);
                finish();
                break;
            case R.id.hide_view:
                titleLayout.setVisibility(View.GONE);
                break;
            case R.id.video_take_photo:
                getBitmap();
                // The confirmation is shown by the background thread once the photo is written.
                break;
            case R.id.contact_button:
                ContactDialog.createDialog(getFragmentManager());
                break;

        }
    }

    private void SetTimerTaskShowHide() {
        //定义延时
        final int START_MSSEC = 0;
        //每n毫秒执行一次
        final int PERIOD_MSSEC = 50;

        // The task runs on the Timer's own thread; the view changes it causes are done through
        // mHandler, not here.
        timerShow.schedule(new TimerTask() {
            @Override
            public void run() {
                if (stopFlag)
                    return;

                if (titleLayout.getVisibility() == View.VISIBLE) {
                    cntTitle++;
                    // The title hides after 501 ticks, about 25 seconds of no touch while it is
                    // visible.
                    if (cntTitle > 500) {
                        cntTitle = 0;
                        Message message = new Message();
                        message.what = MSG_HIDE_VIDEO_TITLE;
                        mHandler.sendMessage(message);
                    }
                } else {
                    cntTitle = 0;
                }

                // Sent on every tick, about 20 times a second.
                Message message = new Message();
                message.what = MSG_SEND_TASK;
                mHandler.sendMessage(message);

                timerCnt++;
                //发送心跳包 0.5S
                if (timerCnt >= 10) {
                    Message message2 = new Message();
                    message2.what = MSG_HALF_SECOND;
                    mHandler.sendMessage(message2);
                    timerCnt = 0;
                }

                if(delaySendLoad == true){
                    timerURL++;
                    // LoadFunc is sent again after 21 ticks, about 1.05 seconds after the resume
                    // that set delaySendLoad.
                    if(timerURL > 20){
                        Message message3 = new Message();
                        message3.what = MSG_SEND_LOAD;
                        mHandler.sendMessage(message3);
                        delaySendLoad = false;
                        timerURL = 0;
                    }

                }
            }
        }, START_MSSEC, PERIOD_MSSEC);
    }

    /**
     * Runs on the main thread through mHandler, so it is the single place where timer events
     * change views or send the periodic RPCs.
     */
    class MsgCallBack implements Handler.Callback {

        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_HIDE_VIDEO_TITLE:
                    titleLayout.setVisibility(View.GONE);
                    break;

                case MSG_SEND_LOAD: {
                    int[] iParam = {11};
                    // onPause sent UnloadFunc, so the feature is loaded again, and started again
                    // only if the switch is still on.
                    postRpc("LoadFunc", 1, iParam, null, null);
                    if(switchButton.isChecked())
                        postRpc("StartFunc", 5, null, null, null);
                    break;
                }
                case MSG_SEND_TASK:
                    m_TaskFlag = !m_TaskFlag;
                    break;

                case MSG_HALF_SECOND: {

                    Heartbeat++;
                    // Four half-second events make the 2-second heartbeat period.
                    if (Heartbeat >= 4) {
                        Log.d("hiwonder2", "color recognize heartbeat");
                        postRpc("Heartbeat", 5, null, null, null);
                        Heartbeat = 0;
                    }
                    break;
                }

                // Success keeps the current mode as the one to fall back to, and failure goes back
                // to it.
                case MSG_PLAYTYPE_SUCCESS:
                    selectModeBck = selectMode;
                    break;
                case MSG_PLAYTYPE_FAIL:
                    selectMode = selectModeBck;
                    break;
            }

            // Returning true marks every message as handled, so the Handler does not call its own
            // handleMessage.
            return true;
        }
    }
}
