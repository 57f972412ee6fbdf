/*
 * Shows the robot's camera stream in a WebView and controls an obstacle-avoidance function on the
 * device through RPC calls sent to port 9030 at the IP passed in the intent. onResume loads the
 * stream from port 8080, loads function 7 with LoadFunc and sets a default sonar light colour. The
 * switches, colour picker and seek bar each send an RPC as the user changes them. A 50 ms Timer
 * posts messages to a Handler on the main thread, which hides the title bar after inactivity and
 * sends a periodic Heartbeat. Back sends UnloadFunc before finishing, and onDestroy tears down the
 * WebView, timer and queued messages.
 */
package com.Mellador.Pi.Activity.Spider.SpiderPiPRO;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.Mellador.Pi.GuidanceAtivity;
import com.Mellador.Pi.MainActivity;
import com.Mellador.Pi.R;
import com.Mellador.Pi.component.colorpicker.ColorObserver;
import com.Mellador.Pi.component.colorpicker.ColorPickerView;
import com.Mellador.Pi.connect.TcpSocket;
import com.Mellador.Pi.utils.DisplayUtils;
import com.Mellador.Pi.utils.Parameters;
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

public class SpiderPiPRO_Obstacle_Avoidance_Activity extends Activity implements View.OnClickListener {

    private String _deviceIp = "";

    private WebView mVideoView;
    private LinearLayout videoLayout;//视频布局
    private RelativeLayout titleLayout;//标题布局
    TcpSocket playTypeSocket = null;
    private int timerCnt = 0;  //定时器
    /**
     * selectMode is the requested mode and selectModeBck the last one the device accepted;
     * MsgCallBack copies between them on success or failure.
     */
    private int selectMode = 0;  //播放的这种模式
    private int selectModeBck = 0;
    public static final int MSG_HIDE_VIDEO_TITLE = 0x01;//隐藏标题
    public static final int MSG_HIDE_HANDSHAKE = 0x02;//隐藏在握手
    public static final int MSG_SEND_TASK = 0x03;
    public static final int MSG_HIDE_ATTITUDE = 0x04;//隐藏警告
    public static final int MSG_HALF_SECOND = 0x05;
    public static final int MSG_DISTANCE_UPDATA = 0x06;
    public static final int MSG_PLAYTYPE_SUCCESS = 0x07;//播放类型成功
    public static final int MSG_PLAYTYPE_FAIL = 0x08; //播放类型失败

    /**
     * Counted in 50 ms timer ticks, so the title hides after about 501 ticks, roughly 25 s without
     * a touch.
     */
    private int cntTitle = 0;//约25s后隐藏标题布局
    private boolean m_TaskFlag;
    Timer timerShow = new Timer(); //显示布局定时器

    //视频流手势操作
    private static final int FLING_MIN_DISTANCE = 20;//最小滑动距离
    private static final int FLING_MIN_VELOCITY = 200;//x方向最小滑动速度

    /**
     * Set in onPause and cleared in onResume; while true the timer task returns at once, so no
     * title countdown or heartbeat runs while the screen is paused.
     */
    private boolean stopFlag = false;//判断此页面停止与否

    /**
     * Counts half-second messages between Heartbeat RPCs.
     */
    private int Heartbeat = 0;
    private SwitchButton switchButton,switch_Color_button;
    private ColorPickerView colorPickerView;
    /**
     * Last colour picked, reused when the light switch is turned back on.
     */
    private int red, green, blue;
    /**
     * False only after the user turns the light switch off; the colour picker checks it to turn
     * the switch back on before sending a new colour.
     */
    private boolean switch_Color = true;  //开关感应灯
    private boolean switch_Color_first = false;  //是否打开第一次感应灯
    private SeekBar seekBar;
    private TextView tv_size;


    private Vibrator mVibrator;//震动器
    private Handler mHandler;
    private String url;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_spiderpipro_obstacle_avoidance);
        Log.e("VideoActivity", "onCreate");
        // The Handler is created on the main thread here, so MsgCallBack runs there and can touch
        // views even though the timer posts from its own thread.
        mHandler = new Handler(new MsgCallBack());
        titleLayout = (RelativeLayout) findViewById(R.id.titleView);
        mVideoView = (WebView) findViewById(R.id.video);
        videoLayout = (LinearLayout) findViewById(R.id.video_layout);


        //设置视频压缩的大小
        double width = 480;  //摄像头默认的高度
        double width_now = GuidanceAtivity.screenHigh;  //屏幕的高度

        double Size = (double) (GuidanceAtivity.screenWidth - 50) * 3;

        // setInitialScale takes a percentage. Fitting height: a 1080 px screen height gives
        // 1080*100/480 = 225.
        double rate = width_now * 100 / width;
        // Fitting width: a 2340 px screen width gives (2340-50)*3*100/2560 ≈ 268. The smaller
        // value, 225 here, is used so the frame fits both ways.
        double rate1 = Size * 100 / 2560;  //摄像头默认的宽度
        rate = Math.min(rate, rate1);

        mVideoView.setInitialScale((int) rate);

        mVibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

        switchButton = (SwitchButton) findViewById(R.id.switch_button);  //开关
        switchButton.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SwitchButton view, boolean isChecked) {
                // Turning on starts the function and then sends the current distance threshold.
                // Turning off sends StopFunc only if the switch has been on at least once in this
                // activity.
                if (isChecked) {
                    int[] args_type = {};
                    postRpc("StartFunc", 1, args_type, null, null);
                    args_type = new int[]{Parameters.size};
                    postRpc("SetSonarDistanceThreshold", 1, args_type, null, null);
                    switch_Color_first = true;
                } else if (switch_Color_first) {
                    int[] args_type = {};
                    postRpc("StopFunc", 1, args_type, null, null);
                }
            }
        });
        //关掉感应灯
        switch_Color_button = (SwitchButton) findViewById(R.id.switch_Color_button);
        switch_Color_button.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SwitchButton view, boolean isChecked) {
                // Off sends all-zero colour channels. On resends the last picked red, green and
                // blue, which start at 0 until a colour is chosen.
                if (!isChecked) {
                    //关闭颜色感应灯
                    int[] args_type = new int[]{0, 0, 0, 0};
                    postRpc("SetSonarRGB", 1, args_type, null, null);
                    switch_Color = false;
                } else {
                    //打开颜色感应灯
                    int[] args_type = new int[]{0, red, green, blue};
                    postRpc("SetSonarRGB", 1, args_type, null, null);
                }
            }
        });
        //颜色选择器
        colorPickerView = (ColorPickerView) findViewById(R.id.colorPicker);
        colorPickerView.subscribe(new ColorObserver() {
            @Override
            public void onColor(int color, boolean fromUser) {
                // Picking a colour while the light is off turns the switch back on first, then
                // sends the new colour.
                if (!switch_Color) {
                    Log.d(DEBUG_TAG2, "switch_Color_button = " + switch_Color);
                    switch_Color_button.setChecked(true);
                    switch_Color = true;
                }
                onColorChanged(color);
            }
        });

        tv_size = (TextView) findViewById(R.id.tv_size);
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        // The seek bar starts at 0 and the threshold is progress + 30, so a stored size of 50 puts
        // the bar at 20.
        tv_size.setText(String.valueOf(Parameters.size));
        seekBar.setProgress(Parameters.size - 30);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                tv_size.setText(String.valueOf(seekBar.getProgress() + 30));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            // The threshold is stored and sent only when the drag ends, not on each progress step,
            // so one RPC is sent per adjustment.
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                tv_size.setText(String.valueOf(seekBar.getProgress() + 30));
                Parameters.size = seekBar.getProgress() + 30;

                int[] args_type = new int[]{Parameters.size};
                postRpc("SetSonarDistanceThreshold", 1, args_type, null, null);
            }
        });

        // Every stream, snapshot and RPC URL is built from this IP.
        _deviceIp = getIntent().getStringExtra("deviceip");
        setVideoViewTouch();
        SetTimerTaskShowHide();

    }

    //屏幕适配
    public BitmapDrawable getNewDrawable(Activity mContext, int id, int w, int h) {
        Bitmap b = BitmapFactory.decodeResource(mContext.getResources(), id);
        Bitmap b1 = Bitmap.createScaledBitmap(b, w, h, true);
        BitmapDrawable db = new BitmapDrawable(b1);
        if (db.getBitmap().getDensity() == Bitmap.DENSITY_NONE) {
            db.setTargetDensity(mContext.getResources().getDisplayMetrics());
        }
        return db;
    }

    /**
     * Vibrates for 30 ms if a vibrator service was found.
     */
    private void playVibrator() {
        if (mVibrator != null)
            mVibrator.vibrate(30);
    }

    @Override
    protected void onResume() {
        Log.e("VideoActivity", "onResume");

        //打开视频流
        url = "http://";
        url += _deviceIp;
        url += ":8080/?action=stream";
        Uri uri = Uri.parse(url);
        mVideoView.loadUrl(url);
        // A colour of 0 is fully transparent, so the layout behind the WebView shows until frames
        // arrive.
        mVideoView.setBackgroundColor(0);

        super.onResume();
        // Lets the timer task resume counting.
        stopFlag = false;

        // The function is loaded on each resume and unloaded only in onBackPressed.
        int[] args_type = { 7 };
        postRpc("LoadFunc", 1, args_type, null, null);


        // Default light colour with channels 160, 32 and 240. Checking the switch keeps its state
        // in line with a lit sonar.
        int[] args_type1 = new int[]{0, 160, 32, 240};
        postRpc("SetSonarRGB", 1, args_type1, null, null);
        switch_Color_button.setChecked(true);
    }

    @Override
    protected void onPause() {
        // The Timer is not stopped here; stopFlag only makes its task skip work until onResume.
        disconnectAllSocket();
        stopFlag = true;
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        //关闭视频流
        mVideoView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
        mVideoView.clearCache(true);
        mVideoView.destroy();
        mVideoView = null;

        // Cancelling the timer and then clearing the Handler queue ensures no message queued
        // before destroy touches views afterwards.
        timerShow.cancel();
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    private static final String DEBUG_TAG2 = "niubility";

    /**
     * 监听颜色变化
     */
    public void onColorChanged(int color) {
        red = (color & 0x00ff0000) >> 16;
        green = (color & 0x0000ff00) >> 8;
        blue = (color & 0x000000ff);
        Log.d(DEBUG_TAG2, "R : = " + red);
        Log.d(DEBUG_TAG2, "G : = " + green);
        Log.d(DEBUG_TAG2, "B : = " + blue);
        int[] args_type = new int[]{0, red, green, blue};
        postRpc("SetSonarRGB", 1, args_type, null, null);
    }


    /**
     * Interpolates each ARGB channel separately as start + (end - start) * fraction, with the int
     * cast truncating. For example, red going from 0 to 255 at fraction 0.5 gives 127. Fractions
     * outside 0 to 1 can push a channel out of byte range and into its neighbour.
     */
    private Integer evaluate(float fraction, Object startValue, Integer endValue) {
        int startInt = (Integer) startValue;

        int startA = (startInt >> 24) & 0xff;
        int startR = (startInt >> 16) & 0xff;
        int startG = (startInt >> 8) & 0xff;
        int startB = startInt  & 0xff;

        int endInt = endValue;

        int endA = (endInt >> 24) & 0xff;
        int endR = (endInt >> 16) & 0xff;
        int endG = (endInt >> 8) & 0xff;
        int endB = endInt  & 0xff;

        //当前动画颜色分量 = 之前颜色的分量+（差值 * 进度百分比
        return ((startA + (int) ((endA - startA) * fraction)) << 24) |
                ((startR + (int) ((endR - startR) * fraction)) << 16) |
                ((startG + (int) ((endG - startG) * fraction)) << 8)  |
                ((startB + (int) ((endB - startB) * fraction)));
    }

    //视频流手势操作-触摸事件
    public void setVideoViewTouch() {
        // Returning true consumes every touch, so the WebView gets no scroll or zoom gestures; a
        // touch only shows the title bar and restarts its countdown.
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


    /**
     * Runs on a separate thread because it opens a network stream. Any exception, such as no
     * network or a missing folder, ends the capture with no file and no message.
     */
    private void getBitmap() {
        Thread getimage = new Thread() {
            public void run() {
                try {
                    String url = "http://";
                    url += _deviceIp;
                    // The snapshot endpoint on the stream port returns a single frame.
                    String url2 = url + ":8080/?action=snapshot";

                    URL mapurl = new URL(url2);
                    InputStream inputstream = mapurl.openStream();
                    if (inputstream != null) {
                        Bitmap bmp    = BitmapFactory.decodeStream(inputstream);

                        inputstream.close();
                        // A response that is not a decodable image ends the capture without
                        // writing a file.
                        if (bmp == null) return;
                        //截取时间
                        long systemTime = System.currentTimeMillis();
                        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH-mm-ss");
                        String time = simpleDateFormat.format(new Date(systemTime));

                        //通过比较已有文件名中的序号得到新图片的序号
                        int max = DisplayUtils.nextPhotoNumber(new File(MainActivity.photofile_path));
                        int newName = max;
                        FileOutputStream photofile;
                        if (newName < 10){
                            photofile = new FileOutputStream(MainActivity.photofile_path+ "/IMG _0"   + newName+ "  " + time + ".jpg");
                        }else {
                            photofile = new FileOutputStream(MainActivity.photofile_path+ "/IMG _"   + newName + "  " + time + ".jpg");
                        }

                        if (photofile != null) {
                            // Quality 100 is the highest JPEG quality Bitmap.compress accepts.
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
                            // A Toast must be shown on the main thread, so it is posted there from
                            // this worker thread.
                            runOnUiThread(() -> Toast.makeText(getBaseContext(), getString(R.string.video_take_photo_text) + MainActivity.photofile_path, Toast.LENGTH_LONG).show());
                        }

                    }
                } catch (Exception e) {
                }
            };
        };
        getimage.start();
    }

    //远程调用RPC的操作
    private String urll;

    private void postRpc(String action, int Bracelet_RequestType, int[] data_int, String[] data_string, float[] data_float) {
        urll = "http://";
        urll += _deviceIp;
        urll += ":";
        urll += 9030; // Default&Constant RPC Port
        urll += "/";
        ZyNetHttps.getInstances()
                .newBuilder(urll, action)
                .tag(this)
                .type(Bracelet_RequestType)
                .params_array(data_int, data_string, data_float)
                .RPC();
    }


    //取消socket连接
    private void disconnectAllSocket() {
        // Clearing the field after closing makes repeated calls, for example on each pause, do
        // nothing.
        if (playTypeSocket != null) {
            playTypeSocket.Close();
            playTypeSocket = null;
        }
    }

    //点击后退按钮
    @Override
    public void onBackPressed() {
        // UnloadFunc is sent before finish so the function loaded in onResume is released on the
        // device.
        MainActivity.needScan = false;
        int[] args_type = {};
        postRpc("UnloadFunc", 1, args_type, null, null);
        finish();
    }

    //点击事件的监听
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.left_button:
                onBackPressed();
                break;
            case R.id.hide_view:
                // Hides the title bar at once instead of waiting for the countdown.
                titleLayout.setVisibility(View.GONE);
                break;
            case R.id.contact_button:
                ContactDialog.createDialog(getFragmentManager());
                break;

            case R.id.video_take_photo:
                getBitmap();
                // The confirmation is shown by the background thread once the photo is written.

                break;
        }
    }

    //设置计时器任务，时间间隔为50毫秒
    private void SetTimerTaskShowHide() {  //显示类型
        // Runs on the Timer's own thread every 50 ms, starting immediately. Work that touches
        // views is sent to mHandler, and only counters are changed here.
        timerShow.schedule(new TimerTask() {
            @Override
            public void run() {
                if (stopFlag == true) return;

                if (titleLayout.getVisibility() == View.VISIBLE) { //标题的隐藏判断（约25s后隐藏）
                    cntTitle++;
                    if (cntTitle > 500) {
                        Message msg = new Message();
                        msg.what = MSG_HIDE_VIDEO_TITLE;
                        mHandler.sendMessage(msg);
                        cntTitle = 0;
                    }
                } else cntTitle = 0;

                Message msg = new Message();
                msg.what = MSG_SEND_TASK;
                mHandler.sendMessage(msg);
                timerCnt++;
                // Every 6 ticks, which is 300 ms, a MSG_HALF_SECOND message is posted.
                if (timerCnt >= 6) {
                    Message msg2 = new Message();
                    msg2.what = MSG_HALF_SECOND;
                    mHandler.sendMessage(msg2);
                    timerCnt = 0;
                }
            }
        }, 0, 50);
    }

    /**
     * Handles the timer's messages and the play-type results on the main thread; returning true
     * marks each message as handled.
     */
    class MsgCallBack implements Handler.Callback {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_HIDE_VIDEO_TITLE: {
                    titleLayout.setVisibility(View.GONE);
                    break;
                }
                case MSG_SEND_TASK: {
                    // Flips on every 50 ms tick.
                    m_TaskFlag = !m_TaskFlag;
                    break;
                }
                case MSG_HALF_SECOND: {
                    /*
                     * Periodically sends a heartbeat so the Pi keeps the connection alive.
                     */
                    Heartbeat++;
                    // A Heartbeat is sent on every seventh message, which is about every 2.1 s at
                    // 300 ms per message.
                    if (Heartbeat > 6){
                        int[] args_type = {};
                        postRpc("Heartbeat", 1, args_type, null, null);
                        Heartbeat = 0;
                    }

                    break;
                }
                case MSG_PLAYTYPE_SUCCESS: {
                    // Accepting the mode makes it the value to fall back to later.
                    selectModeBck = selectMode;
                    break;
                }
                case MSG_PLAYTYPE_FAIL: {
                    // On failure the previous accepted mode is restored and the user is told.
                    selectMode = selectModeBck;
                    Toast_xiaomi.setToast(getBaseContext(),R.string.play_fail);
                    break;
                }
            }
            return true;
        }

    }
}
