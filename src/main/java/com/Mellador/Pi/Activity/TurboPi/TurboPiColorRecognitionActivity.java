/*
 * Shows the robot's camera stream in a WebView and switches color recognition on the device on and
 * off through RPC calls to port 9030, saving still frames to the shared photo folder on request.
 * The activity sends "LoadFunc" when it resumes and "UnloadFunc" when it pauses or is destroyed. A
 * 50 ms Timer thread counts ticks and posts messages to a Handler on the main thread. That Handler
 * hides the idle title bar, repeats the load after a later resume and sends a periodic heartbeat.
 * stopFlag, set in onPause and cleared in onResume, halts all timer work while the screen is not
 * in front.
 */
package com.Mellador.Pi.Activity.TurboPi;

import android.app.Activity;
import android.content.Intent;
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

import com.Mellador.Pi.Activity.TonyPi.Tonypi_Set_Threshold_Activity;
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

public class TurboPiColorRecognitionActivity extends Activity implements View.OnClickListener{
    // 设备的ip
    private String _deviceIp = "";
    private TextView startFuncTv;
    private TextView titleText;
    private TextView   instructionText;
    private WebView mVideoView;
    private RelativeLayout titleLayout;
    private LinearLayout videoLayout;
    /**
     * Last snapshot decoded by the photo thread in getBitmap; each new capture overwrites it.
     */
    private Bitmap bmp;
    /**
     * Open only while getBitmap writes one JPEG; it is set back to null after closing.
     */
    private FileOutputStream photofile;
    private SwitchButton switchButton;


    // 计时器
    private int timerCnt = 0;
    /**
     * Counts MSG_HALF_SECOND messages and is reset to 0 each time a heartbeat RPC is sent.
     */
    private int Heartbeat = 0;
    private int selectMode = 0;
    /**
     * Last mode confirmed by MSG_PLAYTYPE_SUCCESS; MSG_PLAYTYPE_FAIL copies it back into
     * selectMode.
     */
    private int selectModeBck = 0;
    /**
     * Number of 50 ms timer ticks the title bar has stayed visible; any touch on the video resets
     * it to 0.
     */
    private int cntTitle = 0;
    Timer timerShow = new Timer();


    /**
     * While true, the timer task returns at once, so no counters advance and no messages are
     * posted.
     */
    private boolean stopFlag = false;
    private boolean m_TaskFlag;
    /**
     * Ticks counted while delaySendLoad is pending; reset after the delayed load is posted.
     */
    private int timerURL = 0;
    /**
     * True only until the first onResume, which sends LoadFunc at once; later resumes delay it
     * through the timer.
     */
    private boolean firstCreate = true;
    private boolean delaySendLoad = false;

    // 信息反馈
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
        setContentView(R.layout.activity_switch_button_share_layout);

        mHandler = new Handler(new MsgCallBack());
        // 设备的ip
        _deviceIp = getIntent().getStringExtra("deviceip");

        titleLayout = findViewById(R.id.titleView);
        mVideoView = findViewById(R.id.video);

        // Initial zoom in percent is the smaller of the height and width ratios, e.g. a 1080×2340
        // screen gives h = 225 and w = 2340·700/5760 ≈ 284.4, so the page opens at 225%.
        double h = GuidanceAtivity.screenHigh*100.0/480.0;
        double w = GuidanceAtivity.screenWidth*100.0*7.0/5760.0;
        double k = Math.min(h,w);
        mVideoView.setInitialScale((int)k);

        // Returning true consumes the touch, so the WebView itself gets no scroll or zoom
        // gestures; the touch only brings back the title bar and restarts its hide countdown.
        mVideoView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                titleLayout.setVisibility(View.VISIBLE);
                cntTitle = 0;
                return true;
            }
        });

        startFuncTv = findViewById(R.id.start_func);
        startFuncTv.setText(R.string.start_recognition2);

        titleText = findViewById(R.id.title_text);
        titleText.setText(R.string.armpi_mini_color_recognition);

        instructionText = findViewById(R.id.instruction_text);
        instructionText.setText(R.string.color_recognition_tips);

        videoLayout = findViewById(R.id.video_layout);
        switchButton = findViewById(R.id.switch_button);
        // Each toggle sends one RPC (StartFunc when on, StopFunc when off) and shows a toast; the
        // checked state is also read later to restart recognition after a delayed reload.
        switchButton.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SwitchButton view, boolean isChecked) {
                if (isChecked) {
                    postRpc("StartFunc",MSG_HALF_SECOND, null, null, null);
                    Toast.makeText(getBaseContext(), R.string.start_recognition, Toast.LENGTH_SHORT).show();
                } else {
                    postRpc("StopFunc",MSG_HALF_SECOND, null, null, null);
                    Toast.makeText(getBaseContext(), R.string.stop_recognition, Toast.LENGTH_SHORT).show();
                }
            }
        });

        setVideoViewTouch();
        // 定时任务
        SetTimerTaskShowHide();
    }

    @Override
    protected void onResume(){
        // The stream is reloaded on every resume; the MJPEG stream comes from port 8080, while RPC
        // calls go to port 9030.
        String rpcURL = "http://"+_deviceIp;
        String camURL = rpcURL+":8080/?action=stream?dummy=param.mjpg";
        mVideoView.loadUrl(camURL);
        stopFlag = false;
        // On later resumes delaySendLoad makes the timer post MSG_SEND_LOAD about one second after
        // resuming, and that handler also resends StartFunc if the switch is on.
        if(firstCreate){
            firstCreate = false;
            postRpc("LoadFunc",1, new int[]{2}, null, null);
        } else {
            delaySendLoad = true;
        }
        super.onResume();
    }

    protected void onPause()
    {
        // Stops timer work and tells the device to unload the function whenever the screen leaves
        // the foreground.
        stopFlag = true;
        postRpc("UnloadFunc",MSG_HALF_SECOND, null, null, null);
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
        postRpc("UnloadFunc",MSG_HALF_SECOND, null, null, null);

        // Blanks the page before destroying the WebView so the MJPEG stream stops loading; the
        // field is nulled afterwards.
        mVideoView.loadDataWithBaseURL(null, "", "text/html", "utf-8",null);
        mVideoView.clearCache(true);
        mVideoView.destroy();
        mVideoView = null;
        // Cancels the 50 ms timer so it posts no more messages, then drops any messages still
        // queued for the Handler.
        timerShow.cancel();
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * Sends one RPC named by function to port 9030 of the device, tagged with this activity. msg
     * is passed as the request type, and the three optional arrays carry int, String and float
     * parameters; null means none of that kind.
     */
    private void postRpc(String function, int msg, final int[] params_int, final String[] params_String, final float[] params_float) {
        String rpcURL = "http://"+_deviceIp+":9030/";
        ZyNetHttps.getInstances()
                .newBuilder(rpcURL, function) // params : 网络地址及调用的函数名
                .tag(this)  // params : 该网络请求的标记
                .type(msg)
                .params_array(params_int,params_String,params_float)
                .RPC();
    }

    public void setVideoViewTouch(){
        videoLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                titleLayout.setVisibility(View.VISIBLE);
                cntTitle = 0;
                return true;
            }
        });
    }

    /**
     * Saves a screenshot of the window cropped to the video view's on-screen rectangle, named with
     * the next photo number and the current time.
     */
    private void savePicture() {
        //截圖時間
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH-mm-ss");
        String time = simpleDateFormat.format(new Date(System.currentTimeMillis()));

        int NUM = DisplayUtils.nextPhotoNumber(new File(MainActivity.photofile_path));
        String img = "/IMG _0" + NUM + "  " + time + ".jpg";

        View view = getWindow().getDecorView();
        //啟動繪圖快取
        view.setDrawingCacheEnabled(true);
        view.buildDrawingCache();
        //獲取螢幕截圖
        Bitmap bitmap = view.getDrawingCache();

        //獲取圖片寬度
        int width = mVideoView.getWidth();
        //獲取圖片高度
        int height = mVideoView.getHeight();

        Rect rect = new Rect();
        getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);

        int[] location = new int[2];
        mVideoView.getLocationOnScreen(location);

        try {
            // The crop starts at the view's screen position; if that rectangle runs past the
            // screenshot, createBitmap throws IllegalArgumentException, which is caught without a
            // message and nothing is saved.
            Bitmap mbitmap = Bitmap.createBitmap(bitmap, location[0], location[1], width, height);
            FileOutputStream fs = new FileOutputStream(MainActivity.photofile_path + img);
            mbitmap.compress(Bitmap.CompressFormat.JPEG, 100, fs);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {

        } finally {
            // Runs after success or failure so the drawing cache enabled above is always released.
            view.destroyDrawingCache();
        }

    }

    /**
     * Fetches one still frame on a worker thread and writes it as the next numbered JPEG. Every
     * exception is swallowed, so a failed fetch or save leaves no file and gives no message. The
     * toast is shown only after the file is written.
     */
    private void getBitmap() {
        new Thread() {
            public void run() {
                try {
                    String rpcURL = "http://"+_deviceIp;
                    String camURL = rpcURL+":8080/?action=snapshot";
                    URL url = new URL(camURL);
                    InputStream inputStream = url.openStream();
                    if (inputStream != null) {
                        bmp = BitmapFactory.decodeStream(inputStream);
                        inputStream.close();
                        if (bmp == null) return;

                        //截圖時間
                        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH-mm-ss");
                        // The time and number form the file name, and numbers below 10 get a
                        // leading zero: number 7 at 14:03:22 gives "/IMG _07  14-03-22.jpg", while
                        // 12 gives "/IMG _12  14-03-22.jpg".
                        String time = simpleDateFormat.format(new Date(System.currentTimeMillis()));

                        // One above the highest number among the existing "IMG _NN  ..." names;
                        // names that do not fit are skipped, an empty or missing folder gives 1.
                        int NUM = DisplayUtils.nextPhotoNumber(new File(MainActivity.photofile_path));

                        // 开启文件流用于保存图片
                        if (NUM < 10)//img命名
                            photofile = new FileOutputStream(MainActivity.photofile_path + "/IMG _0" + NUM + "  " + time + ".jpg");
                        else
                            photofile = new FileOutputStream(MainActivity.photofile_path + "/IMG _" + NUM + "  " + time + ".jpg");
                        if (photofile != null) {
                            // flush and close each have their own try, so a failed flush still
                            // lets the stream be closed.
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
                            // The toast must run on the UI thread because this code runs on the
                            // worker thread.
                            runOnUiThread(() -> Toast.makeText(getBaseContext(), getString(R.string.video_take_photo_text) + MainActivity.photofile_path, Toast.LENGTH_LONG).show());
                        }
                    }
                } catch (Exception e) {
                }

            }
        }.start();
    }

    @Override
    public void onBackPressed()
    {
        // No UnloadFunc is sent here; onPause sends it as the activity finishes.
        finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId())
        {
            // Opens the threshold screen for the same device, passing the IP under the same
            // "deviceip" key this activity reads.
            case R.id.goto_threshold_btn:
                Intent intent = new Intent();
                intent.putExtra("deviceip", _deviceIp);
                intent.setClass(getBaseContext(), Tonypi_Set_Threshold_Activity.class);
                startActivity(intent);
                break;
            // Sends UnloadFunc before closing; onPause and onDestroy send it again as the activity
            // finishes.
            case R.id.left_button:
                postRpc("UnloadFunc",MSG_HALF_SECOND, null, null, null);
                finish();
                break;
            case R.id.video_take_photo:
                getBitmap();
                // The confirmation is shown by the background thread once the photo is written.
                break;
            // Hides the title bar at once instead of waiting for the timer timeout.
            case R.id.hide_view:
                titleLayout.setVisibility(View.GONE);
                break;
            case R.id.contact_button:
                ContactDialog.createDialog(getFragmentManager());
                break;
        }
    }

    private void SetTimerTaskShowHide() {
        // Runs every 50 ms on the Timer's own thread from the start, so UI changes go through
        // mHandler messages.
        timerShow.schedule(new java.util.TimerTask() {
            @Override
            public void run() {
                if(stopFlag)return;
                if(titleLayout.getVisibility()== View.VISIBLE){
                    cntTitle++;
                    // The title hides after 501 ticks of staying visible, about 25 seconds without
                    // a touch.
                    if(cntTitle>500){
                        Message message = new Message();
                        message.what = MSG_HIDE_VIDEO_TITLE;
                        mHandler.sendMessage(message);
                        cntTitle = 0;
                    }
                } else {
                    cntTitle = 0;
                }
                // MSG_SEND_TASK 标志反转
                {
                    Message message = new Message();
                    message.what = MSG_SEND_TASK;
                    mHandler.sendMessage(message);
                }
                // 每half-second MSG_HALF_SECOND 一次
                timerCnt++;
                // Ten 50 ms ticks make the 500 ms period of MSG_HALF_SECOND.
                if (timerCnt >= 10) {
                    Message message = new Message();
                    message.what = MSG_HALF_SECOND;
                    mHandler.sendMessage(message);
                    timerCnt = 0;
                }
                if(delaySendLoad){
                    timerURL++;
                    // The load is posted on the 21st tick after a later onResume, about 1.05 s.
                    if(timerURL>20){
                        Message message = new Message();
                        message.what = MSG_SEND_LOAD;
                        mHandler.sendMessage(message);
                        delaySendLoad = false;
                        timerURL = 0;
                    }
                }
            }
        }, 0, 50);
    }

    /**
     * Runs on the main thread, because mHandler was created in onCreate, so every case may touch
     * views directly.
     */
    class MsgCallBack implements Handler.Callback {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_HIDE_VIDEO_TITLE:
                    titleLayout.setVisibility(View.GONE);
                    break;
                case MSG_SEND_LOAD:
                    // Same LoadFunc call, parameter 2 and type 1, as the first onResume. If the
                    // switch is still on, StartFunc follows, because the device was unloaded in
                    // onPause.
                    int []params = {2};
                    postRpc("LoadFunc",1, params, null, null);
                    if(switchButton.isChecked()){
                        postRpc("StartFunc",MSG_HALF_SECOND, null, null, null);
                    }
                    break;
                case MSG_SEND_TASK:
                    // Flipped on every 50 ms tick.
                    m_TaskFlag = !m_TaskFlag;
                    break;
                case MSG_PLAYTYPE_SUCCESS:
                    // Records the current mode as the confirmed one, so a later failure can roll
                    // back to it.
                    selectModeBck = selectMode;
                    break;
                case MSG_PLAYTYPE_FAIL:
                    // Restores the last confirmed mode after a failed change.
                    selectMode = selectModeBck;
                    break;
                case MSG_HALF_SECOND:
                    // 发送心跳
                    Heartbeat++;
                    // The heartbeat goes out on the 6th half-second message, about every 3 seconds
                    // while the screen is active.
                    if(Heartbeat>5){
                        Heartbeat = 0;
                        Log.d("robotlink2","color recognize heartbeat");
                        postRpc("Heartbeat",MSG_HALF_SECOND, null, null, null);
                    }
                    break;
                default:
                    break;
            }
            return true;
        }
    }
}
