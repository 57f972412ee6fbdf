/*
 * Shows the live video stream of the device whose IP arrives in the launching intent, and drives a
 * function on that device through RPC calls to port 9030: LoadFunc when the screen appears,
 * StartFunc or StopFunc from a switch, and UnloadFunc on pause, on leaving and on destroy. A 50 ms
 * Timer is the clock for everything periodic; it counts ticks and posts messages to a main-thread
 * Handler. That Handler hides the idle title bar after about 25 s, sends a Heartbeat every 2 s and
 * repeats the load about 1 s after each later resume. Touching the video area shows the title bar
 * again and restarts its idle count. The photo button fetches one snapshot frame on a background
 * thread and saves it as a numbered JPEG in the shared photo folder.
 */
package com.Mellador.Pi.Activity.TonyPi.TonyPiPro;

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

/**
 * onClick dispatches on the clicked view's id for the title-bar buttons and the photo button.
 */
public class TonypiPro_Hurdle_Activity extends Activity implements View.OnClickListener{

    private WebView mVideoView;
    /**
     * Read once in onCreate from the "deviceip" extra; the stream, snapshot and RPC URLs are all
     * built from it.
     */
    private String _deviceIp = "";
    private TextView titleText;
    private TextView instructionText;
    private RelativeLayout titleLayout;
    private TextView startFuncTv;
    private SwitchButton switchButton;
    private LinearLayout videoLayout;

    /**
     * Created in onCreate on the main thread, so messages posted from the timer thread are handled
     * where views may be changed.
     */
    private Handler mHandler;
    /**
     * Message codes shared by the timer task and MsgCallBack; MSG_HALF_SECOND and 1 are also
     * passed as the request type in postRpc.
     */
    public static final int MSG_HIDE_VIDEO_TITLE = 1;
    public static final int MSG_SEND_LOAD = 2;
    public static final int MSG_SEND_TASK = 3;
    public static final int MSG_HIDE_ATTITUDE = 4;
    public static final int MSG_HALF_SECOND = 5;
    public static final int MSG_DISTANCE_UPDATA = 6;
    public static final int MSG_PLAYTYPE_SUCCESS = 7;
    public static final int MSG_PLAYTYPE_FAIL = 8;
    /**
     * Flipped on every 50 ms tick through MSG_SEND_TASK.
     */
    private boolean m_TaskFlag;
    /**
     * Counts timer ticks from 0 to 9; the tenth tick posts MSG_HALF_SECOND and resets it.
     */
    private int timerCnt = 0;
    /**
     * Counts half-second messages; it resets at 4, which gives one Heartbeat request every 2 s.
     */
    private int Heartbeat = 0;
    private int selectMode = 0;
    /**
     * Last mode value confirmed by MSG_PLAYTYPE_SUCCESS; MSG_PLAYTYPE_FAIL copies it back into
     * selectMode.
     */
    private int selectModeBck = 0;
    private int cntTitle = 0;///< 计数器用于隐藏

    Timer timerShow = new Timer();///< 定时器显示和隐藏widget
    /**
     * Set from onPause, onStop and onDestroy and cleared in onResume; while it is true, the timer
     * task returns at once and posts nothing.
     */
    private boolean stopFlag = false;
    private int timerURL = 0;///< 用于等待一段时间后发送载入
    private boolean firstCreate = true;///< 标志第一次启动
    /**
     * Set by every resume after the first; the timer counts timerURL only while it is set, and
     * clears it once MSG_SEND_LOAD is posted.
     */
    private boolean delaySendLoad = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tonipy_switch_button_share);
        mHandler = new Handler(new MsgCallBack());
        //获取设备ip
        Intent _intent = this.getIntent();
        _deviceIp = _intent.getStringExtra("deviceip");

        titleLayout = (RelativeLayout) findViewById(R.id.titleView);
        //视频相关设置部分
        mVideoView = (WebView) findViewById(R.id.video);
        // Fits the stream to whichever screen dimension is tighter: with a height of 1080 and a
        // width of 1920, 1080/480 = 2.25 and 1920*7/5760 ≈ 2.33, so the initial scale is 225
        // percent.
        double scale = 100*Math.min(1.0*GuidanceAtivity.screenHigh/480,1.0*GuidanceAtivity.screenWidth*7/5760f);   //要放大的倍数,参数为int类型,100表示放大到100%;
        mVideoView.setInitialScale((int)scale);
        // setVideoViewTouch, called at the end of onCreate, replaces this listener; returning true
        // consumes the touch, so the WebView does not handle it itself.
        mVideoView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                titleLayout.setVisibility(View.VISIBLE);
                cntTitle = 0;
                return true;
            }
        });

        //获取widget
        startFuncTv = (TextView)findViewById(R.id.start_func);
        startFuncTv.setText(R.string.start_hurdle);
        titleText = (TextView)findViewById(R.id.title_text);
        titleText.setText(R.string.hurdle);
        instructionText = (TextView)findViewById(R.id.instruction_text);
        instructionText.setText(R.string.form_tip);
        videoLayout = (LinearLayout)findViewById(R.id.video_layout);
        switchButton = (SwitchButton)findViewById(R.id.switch_button);
        // Each toggle sends a single request; MSG_SEND_LOAD also reads the checked state to send
        // StartFunc again after a delayed reload.
        switchButton.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SwitchButton view, boolean isChecked) {
                if (isChecked) {
                    //开始运行
                    postRpc("StartFunc", MSG_HALF_SECOND, null, null, null);
                    Toast.makeText(getBaseContext(), R.string.start_hurdle, Toast.LENGTH_SHORT).show();
                }else {
                    postRpc("StopFunc", MSG_HALF_SECOND, null, null, null);
                    Toast.makeText(getBaseContext(), R.string.stop_hurdle, Toast.LENGTH_SHORT).show();
                }
            }
        });
        setVideoViewTouch();
        SetTimerTaskShowHide();
    }

    @Override
    protected void onResume() {
        String _rtspServer = "http://" + _deviceIp;
        String m_url = _rtspServer + ":8080/?action=stream";
        // The stream URL is loaded on every resume, not only on the first.
        mVideoView.loadUrl(m_url);
        stopFlag = false;
        // On the first resume LoadFunc goes out at once with the int array {10}; later resumes
        // leave it to the timer, which sends it about 1 s later together with StartFunc if the
        // switch is on.
        if(firstCreate)///< 进入界面无需等待自动载入
        {
            firstCreate = false;
            int [] a = new int []{10};
            postRpc("LoadFunc", 1, a, null, null);
        }
        else
        {
            delaySendLoad = true;///< 延时发送载入
        }
        super.onResume();
    }

    @Override
    protected void onPause() {
        stopFlag = true;
        // Sent on every pause, which is why each later resume has to load the function again.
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
        // The device is told to unload first, while the IP and postRpc are still usable; the
        // WebView is then blanked, cleared and destroyed before the field is nulled.
        postRpc("UnloadFunc", MSG_HALF_SECOND, null, null, null);
        mVideoView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
        mVideoView.clearCache(true);
        mVideoView.removeAllViews();
        mVideoView.destroy();
        mVideoView = null;
        // Cancelling the timer and dropping the queued messages keeps late ticks from reaching
        // views that are being torn down.
        timerShow.cancel();
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * Runs on the main thread and acts on the codes posted by the timer task; it returns true for
     * every code, so no message falls through to another handler.
     */
    class MsgCallBack implements Handler.Callback {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what)
            {
                case MSG_SEND_LOAD://发送载入点
                    int [] a = new int []{10};
                    postRpc("LoadFunc", 1, a, null, null);
                    // The switch may have been left on across a pause, so the function is started
                    // again right after the load.
                    if(switchButton.isChecked())
                    {
                        //开始运行
                        postRpc("StartFunc", MSG_HALF_SECOND, null, null, null);
                    }
                    break;
                case MSG_HIDE_VIDEO_TITLE:
                    titleLayout.setVisibility(View.GONE);
                    break;
                case MSG_SEND_TASK:
                    m_TaskFlag = !m_TaskFlag;//每50ms翻转一次
                    break;
                case MSG_HALF_SECOND:
                {
                    Heartbeat++;
                    // Half-second messages arrive every 10 ticks, so this branch fires every 40
                    // ticks: 4 × 0.5 s = 2 s.
                    if(Heartbeat>=4) //0.5s*4
                    {
                        Log.d("hiwonder2", "color recognize heartbeat");
                        //发送心跳
                        postRpc("Heartbeat", MSG_HALF_SECOND, null, null, null);
                        Heartbeat = 0;
                    }
                }
                break;
                case MSG_HIDE_ATTITUDE:
                    break;
                case MSG_PLAYTYPE_SUCCESS:
                    selectModeBck = selectMode;
                    break;
                case MSG_PLAYTYPE_FAIL:
                    selectMode = selectModeBck;
                    break;
                default:break;
            }
            return true;
        }
    }

    //发送RPC请求
    private void postRpc(String Func, int type, int[] params1, String[] params2, float[] params3)
    {
        // Every request is sent to port 9030 of the device, with Func as the method name, this
        // activity as the tag, and one of three optional parameter arrays; only LoadFunc passes an
        // array here.
        String url = "http://" + _deviceIp + ":9030/";
        ZyNetHttps.getInstances()
                .newBuilder(url, Func)
                .tag(this)
                .type(type)
                .params_array(params1, params2, params3)
                .RPC();
    }

    public void setVideoViewTouch() {
        // Touching either the layout or the video shows the title bar and sets cntTitle to zero,
        // so the 25 s hide countdown starts over.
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
                Log.d("niubility","点点点");
                titleLayout.setVisibility(View.VISIBLE);
                cntTitle = 0;
                return true;
            }
        });
    }

    //拍照功能(网页截图)
    private void savePicture(){
        // Captures the whole window's drawing cache, crops it to the WebView's on-screen position
        // and size, and writes a JPEG whose name always carries the "IMG _0" prefix.
        SimpleDateFormat format = new SimpleDateFormat("HH-mm-ss");
        Date currentTime= new Date(System.currentTimeMillis());
        String time =  format.format(currentTime);

        //获取已有图片文件的长度
        // The next number is one above the largest "IMG _NN  ..." number found: "IMG _07  12-30-45.jpg"
        // gives 8. Names of another form are skipped; an empty or missing folder gives 1.
        int img_name = DisplayUtils.nextPhotoNumber(new File(MainActivity.photofile_path));

        //获取文件名，设置格式
        String filename = MainActivity.photofile_path +"/"+"IMG _0" +img_name +"  " + time+".jpg";
        //存储
        View view = getWindow().getDecorView();
        view.setDrawingCacheEnabled(true);
        view.buildDrawingCache();
        Bitmap bitmap = view.getDrawingCache();

        Rect frame = new Rect();
        getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
        int [] wbLocation = new int[2];
        mVideoView.getLocationOnScreen(wbLocation);

        FileOutputStream fos = null;
        try {
            // If the crop rectangle falls outside the captured bitmap, createBitmap throws
            // IllegalArgumentException, which is caught, and no file is written.
            Bitmap bitmap2 = Bitmap.createBitmap(bitmap, wbLocation[0],wbLocation[1], mVideoView.getWidth(), mVideoView.getHeight());
            fos = new FileOutputStream(filename);
            bitmap2.compress(Bitmap.CompressFormat.JPEG, 100, fos);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }catch (IllegalArgumentException e) {
        } finally {
            // Runs on every path, so the cached window bitmap is freed even when saving fails.
            view.destroyDrawingCache();
        }
    }

    private void getBitmap() {
        // Android forbids network I/O on the main thread, so the snapshot is fetched on its own
        // thread; any exception in it is caught and dropped without a message.
        new Thread() {
            public void run() {
                try {
                    String _rtspServer = "http://" + _deviceIp;
                    String m_url = _rtspServer + ":8080/?action=snapshot";
                    URL imageUrl = new URL(m_url);
                    InputStream is = imageUrl.openStream();
                    if(is != null) {
                        Bitmap bmp=BitmapFactory.decodeStream(is);
                        is.close();
                        // A response that cannot be decoded as an image ends the thread before any
                        // file is created.
                        if (bmp == null) return;
                        SimpleDateFormat format = new SimpleDateFormat("HH-mm-ss");
                        Date currentTime= new Date(System.currentTimeMillis());
                        String time =  format.format(currentTime);

                        //获取已有图片文件的长度
                        int img_name = DisplayUtils.nextPhotoNumber(new File(MainActivity.photofile_path));
                        FileOutputStream photofile;
                        // Numbers below 10 get a leading zero: 7 gives "IMG _07", while 12 gives
                        // "IMG _12".
                        if(img_name<10)
                            photofile = new FileOutputStream(MainActivity.photofile_path+"/"+"IMG _0" +img_name +"  " + time+".jpg");
                        else
                            photofile = new FileOutputStream(MainActivity.photofile_path+"/"+"IMG _" +img_name +"  " + time+".jpg");


                        if(photofile != null) {
                            bmp.compress(Bitmap.CompressFormat.JPEG, 100,
                                    photofile);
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
                            // Toasts must be shown on the UI thread, so the confirmation with the
                            // folder path is posted there.
                            runOnUiThread(() -> Toast.makeText(getBaseContext(),TonypiPro_Hurdle_Activity.this.getString(R.string.video_take_photo_text) + MainActivity.photofile_path,Toast.LENGTH_LONG).show());
                        }
                    }
                } catch (Exception e) {
                }

            }
        }.start();
    }

    @Override
    public void onBackPressed() {
        // Closes at once; the UnloadFunc request still goes out from onPause and onDestroy as the
        // activity closes.
        finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.left_button:
                // Sent explicitly before finish, and sent again by onPause and onDestroy as the
                // activity closes.
                postRpc("UnloadFunc",MSG_HALF_SECOND, null, null, null);
                finish();
                break;
            case R.id.contact_button:
                ContactDialog.createDialog(getFragmentManager());
                break;
            case R.id.hide_view:
                    titleLayout.setVisibility(View.GONE);
                break;
            case R.id.video_take_photo:
                getBitmap();
                // The confirmation is shown by the background thread once the photo is written.
                break;
        }
    }

    /**
     * 定时器确认界面显示
     * 定时器每50ms执行一次
     */
    private void SetTimerTaskShowHide(){
        // Starts with no delay and runs every 50 ms on the Timer's own thread until onDestroy
        // cancels it; it only posts messages, and the views are changed on the main thread.
        timerShow.schedule(new TimerTask() {
            @Override
            public void run() {
                // Returning here also freezes the counters, so a countdown in progress resumes
                // where it stopped after onResume.
                if(stopFlag)
                {
                    return;
                }
                if(titleLayout.getVisibility() == View.VISIBLE)
                {
                    cntTitle++;
                    // cntTitle must pass 500, so the hide fires on the 501st tick of visibility,
                    // about 25.05 s.
                    if(cntTitle > 500)//每50ms记1数, 约25s后隐藏界面
                    {
                        Message msg_t = new Message();
                        msg_t.what = MSG_HIDE_VIDEO_TITLE;
                        mHandler.sendMessage(msg_t);
                        cntTitle = 0;
                    }
                }else
                {
                    cntTitle = 0;
                }
                // Posted on every tick, so m_TaskFlag flips 20 times a second.
                Message msg = new Message();
                msg.what = MSG_SEND_TASK;
                mHandler.sendMessage(msg);
                timerCnt++;
                if(timerCnt>=10)//500mS记一数
                {
                    Message msg2 = new Message();
                    msg2.what = MSG_HALF_SECOND;
                    mHandler.sendMessage(msg2);
                    timerCnt = 0;
                }
                if(delaySendLoad)
                {
                    timerURL ++;
                    // The count must pass 20, so the load is posted on the 21st tick after a
                    // resume, about 1.05 s.
                    if(timerURL>20)//1s
                    {
                        Message msg4 = new Message();
                        msg4.what = MSG_SEND_LOAD;
                        mHandler.sendMessage(msg4);
                        delaySendLoad = false;
                        timerURL = 0;
                    }
                }
            }
        }, 0, 50);
    }

}
