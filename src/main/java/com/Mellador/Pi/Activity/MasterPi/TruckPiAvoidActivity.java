/*
 * Runs a robot's obstacle-avoidance mode while showing its camera stream in a WebView. Commands go
 * over HTTP RPC to port 9030 of the device IP through postRpc. Two switches start or stop
 * avoidance and turn the sonar light on or off, and a color picker sets that light. A seek bar
 * sets speed and a vertical slider sets the distance threshold; both values are saved in the
 * "avoid" preferences and restored in onCreate. A Timer ticking every 50 ms posts messages to a
 * main-thread Handler that hides the title bar after idle time and sends a periodic heartbeat.
 * onDestroy stops the timer and stream and unloads the function.
 */
package com.Mellador.Pi.Activity.MasterPi;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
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
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.Mellador.Pi.GuidanceAtivity;
import com.Mellador.Pi.MainActivity;
import com.Mellador.Pi.R;
import com.Mellador.Pi.component.VerticalSeekBar;
import com.Mellador.Pi.component.colorpicker.ColorObserver;
import com.Mellador.Pi.component.colorpicker.ColorPickerView;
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

public class TruckPiAvoidActivity extends Activity implements VerticalSeekBar.SlideChangeListener, View.OnClickListener {

    private WebView mVideoView;
    private String _deviceIp = "";
    private Handler mHandler;

    private LinearLayout videoLayout;
    private RelativeLayout titleLayout;
    private SwitchButton switchButton, switchColorButton;
    private ColorPickerView colorPickerView;
    private VerticalSeekBar verticalSeekBar;
    private TextView speedValue, distanceValue;

    private int timerCnt = 0, Heartbeat = 0;
    /**
     * Success records selectMode as the last good mode in selectModeBck, and failure rolls
     * selectMode back to it.
     */
    private int selectMode = 0, selectModeBck = 0;
    private int cntTitle = 0;

    // 定时器流程控制
    Timer timerShow = new Timer();
    /**
     * Set in onDestroy so any timer run already in progress returns before touching views or the
     * handler.
     */
    private boolean stopFlag = false;
    private int timerURL = 0;

    public static final int MSG_HIDE_VIDEO_TITLE = 1;
    public static final int MSG_SEND_LOAD = 2;
    public static final int MSG_SEND_TASK = 3;
    public static final int MSG_HIDE_ATTITUDE = 4;
    public static final int MSG_HALF_SECOND = 5;
    public static final int MSG_DISTANCE_UPDATA = 6;
    public static final int MSG_PLAYTYPE_SUCCESS = 7;
    public static final int MSG_PLAYTYPE_FAIL = 8;

    private boolean m_TaskFlag;
    private Bitmap bmp;

    private SharedPreferences sp;

    /**
     * firstColorChange lets the picker's first callback pass without switching the light on; later
     * picks turn the switch on automatically.
     */
    private boolean switchColorOpen = false, firstColorChange = true;
    private int curColor = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_truckpi_avoid_obstacle);
        mHandler = new Handler(new MsgCallBack());

        //获取跳转过来的数据
        Intent intent = this.getIntent();
        _deviceIp = intent.getStringExtra("deviceip");

        //显示控制页面头部
        titleLayout = (RelativeLayout) findViewById(R.id.titleView);

        //显示视频
        mVideoView = (WebView) findViewById(R.id.video);

        // 根据屏幕尺寸设置视频初始缩放
        double minSize = Math.min(GuidanceAtivity.screenHigh * 100.0 / 480.0, GuidanceAtivity.screenWidth * 100.0 / 1280.0);
        // setInitialScale takes a percentage, and the smaller ratio keeps both dimensions in view.
        // For example, a 1080×2340 screen gives min(225, 182.8), so the scale is 182%.
        mVideoView.setInitialScale((int) minSize);

        speedValue = (TextView) findViewById(R.id.speed_value_tv);
        distanceValue = (TextView) findViewById(R.id.distance_tv);

        mVideoView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                titleLayout.setVisibility(View.VISIBLE);
                cntTitle = 0;
                // Returning true consumes the touch, so the WebView does not scroll or zoom.
                // Resetting cntTitle restarts the auto-hide countdown.
                return true;
            }
        });

        videoLayout = (LinearLayout) findViewById(R.id.video_layout);

        switchButton = (SwitchButton) findViewById(R.id.switch_button);
        switchButton.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SwitchButton view, boolean isChecked) {
                if (isChecked) {
                    // 开启自动避障
                    postRpc("StartFunc", 5, null, null, null);
                    int[] distance = new int[1];
                    // The threshold and speed are read back from the labels, which the sliders
                    // keep in sync, so turning avoidance on sends the last values shown.
                    distance[0] = Integer.parseInt((String) distanceValue.getText());
                    postRpc("SetSonarDistanceThreshold", 1, distance, null, null);

                    //设置速度
                    int[] speed = new int[1];
                    speed[0] = Integer.parseInt((String) speedValue.getText());
                    postRpc("SetAvoidanceSpeed", 1, speed, null, null);
                    Toast.makeText(getBaseContext(), R.string.start_avoid, Toast.LENGTH_SHORT).show();
                } else {
                    //关闭自动避障
                    postRpc("StopFunc", 5, null, null, null);
                    Toast.makeText(getBaseContext(), R.string.stop_avoid, Toast.LENGTH_SHORT).show();
                }
            }
        });

        switchColorButton = findViewById(R.id.switch_Color_button);
        switchColorButton.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SwitchButton view, boolean isChecked) {
                if (isChecked) {
                    switchColorOpen = true;
                    onColorChanged(curColor);
                } else {
                    switchColorOpen = false;
                    //灯带颜色改为灭
                    int[] rgb = new int[4];
                    rgb[0] = 0;
                    rgb[1] = 0;
                    rgb[2] = 0;
                    rgb[3] = 0;
                    postRpc("SetSonarRGB", 1, rgb, null, null);
                }
            }
        });

        SeekBar speedSlider = (SeekBar) findViewById(R.id.seekbar);
        speedSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // The seek bar starts at 0, so speeds begin at 40: progress 15 shows 55. The saved
                // value and the restore in onCreate use the same offset.
                speedValue.setText(String.valueOf(i + 40));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                //设置速度
                int[] speed = new int[1];
                speed[0] = speedSlider.getProgress() + 40;
                postRpc("SetAvoidanceSpeed", 1, speed, null, null);
                // Saved only when the drag ends, so the preference and the robot receive one value
                // per gesture rather than every step.
                sp.edit().putInt("speed", speedSlider.getProgress() + 40).commit();
            }
        });

        colorPickerView = findViewById(R.id.colorPicker);
        colorPickerView.setInitialColor(0x00ffffff);
        colorPickerView.subscribe(new ColorObserver() {
            @Override
            public void onColor(int color, boolean fromUser) {
                if (!switchColorOpen) {
                    if (!firstColorChange) {
                        switchColorButton.setChecked(true);
                        switchColorOpen = true;
                    } else {
                        firstColorChange = false;
                    }
                }
                onColorChanged(color);
            }
        });

        verticalSeekBar = (VerticalSeekBar) findViewById(R.id.verticalSeekBar);
        verticalSeekBar.setMaxProgress(40);
        verticalSeekBar.setThumbSize(20, 20);
        verticalSeekBar.setmInnerProgressWidth(10);
        verticalSeekBar.setOnSlideChangeListener(this);
        // A progress of 20 is the default when nothing is saved, which gives a threshold of 30
        // through the +10 offset in onProgress.
        verticalSeekBar.setProgress(20);
        sp = getSharedPreferences("avoid", MODE_PRIVATE);
        int distance = sp.getInt("distance", 0);
        int speed = sp.getInt("speed", 0);

        // getInt returns 0 for a missing key. Saved values are never 0 because distance is at
        // least 10 and speed at least 40, so 0 always means nothing was stored. For example, a
        // saved distance of 35 restores slider progress 25.
        if (distance != 0) {
            distanceValue.setText(String.valueOf(distance));
            verticalSeekBar.setProgress(distance - 10);
        }
        if (speed != 0) {
            speedValue.setText(String.valueOf(speed));
            speedSlider.setProgress(speed - 40);
        }

        String url = "http://" + _deviceIp + ":8080/?action=stream?dummy=param.mjpg";
        // The stream is loaded right after the listeners are attached. Then LoadFunc is sent,
        // followed by the touch setup and the timer start.
        mVideoView.loadUrl(url);
        stopFlag = false;
        postRpc("LoadFunc", 1, new int[]{6}, null, null);
        setVideoViewTouch();
        SetTimerTaskShowHide();
    }

    @Override
    protected void onResume() {
        super.onResume();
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
        /*退出停止播放*/
        mVideoView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
        mVideoView.clearCache(true);// 清空缓存
        mVideoView.destroy();
        mVideoView = null;
        stopFlag = true;
        //移除任务
        postRpc("UnloadFunc", 5, null, null, null);
        timerShow.cancel();
        // Drops any queued messages so none reach handleMessage after the views are gone. The
        // timer is cancelled first so no new messages arrive.
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    class MsgCallBack implements Handler.Callback {
        /**
         * Runs on the main thread, which is why the timer posts its view changes here instead of
         * making them itself.
         */
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_SEND_TASK:
                    m_TaskFlag = !m_TaskFlag;
                    break;
                case MSG_HALF_SECOND:
                    Heartbeat++;
                    // A MSG_HALF_SECOND message comes every 10 ticks (500 ms), and the RPC goes
                    // out on every sixth message, roughly every 3 seconds.
                    if (Heartbeat > 5) {
                        Log.d("hiwonder2", "color recognize heartbeat");
                        postRpc("Heartbeat", 5, null, null, null);
                        Heartbeat = 0;
                    }
                    break;
                case MSG_HIDE_VIDEO_TITLE:
                    titleLayout.setVisibility(View.GONE);
                    break;
                case MSG_PLAYTYPE_SUCCESS:
                    selectModeBck = selectMode;
                    break;
                case MSG_PLAYTYPE_FAIL:
                    selectMode = selectModeBck;
                    break;
                default:
                    break;
            }
            return true;
        }
    }


    /**
     * Only the RGB bytes are sent; alpha is dropped. For example, 0x12AB34 becomes {0, 18, 171,
     * 52}.
     */
    public void onColorChanged(int color) {
        curColor = color;
        //灯带颜色参数：首位为0，后接R、G、B
        int[] rgb = new int[4];
        rgb[0] = 0;
        rgb[1] = (0xff0000 & color) >> 16;
        rgb[2] = (0xff00 & color) >> 8;
        rgb[3] = 0x0000ff & color;
        postRpc("SetSonarRGB", 1, rgb, null, null);
    }

    @Override
    public void onStart(VerticalSeekBar v, int progress) {

    }

    @Override
    public void onProgress(VerticalSeekBar v, int progress) {
        // Shows the value while dragging without sending it. With a maximum progress of 40 the
        // threshold ranges from 10 to 50.
        distanceValue.setText(String.valueOf(progress + 10));
    }

    @Override
    public void onStop(VerticalSeekBar v, int progress) {
        distanceValue.setText(String.valueOf(progress+10));
        int[] distance = new int[1];
        distance[0] = progress + 10;
        postRpc("SetSonarDistanceThreshold", 1, distance, null, null);
        sp.edit().putInt("distance", distance[0]).commit();
    }

    /**
     * Every command targets port 9030 on the device. The int, string and float arrays become the
     * call's parameters and may be null, as most callers here pass.
     */
    private void postRpc(String RpcCmd, int _type, int[] numses, String[] strses, float[] fltses) {
        String url = "http://" + _deviceIp + ":9030/";
        ZyNetHttps.getInstances().newBuilder(url, RpcCmd).tag(this).type(_type).params_array(numses, strses, fltses).RPC();
    }

    public void setVideoViewTouch() {
        // Same behavior as the WebView's touch listener, so touching anywhere in the video area
        // also shows the title bar and restarts its countdown.
        videoLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                titleLayout.setVisibility(View.VISIBLE);
                cntTitle = 0;
                return true;
            }
        });
    }

    private void getBitmap() {
        // Runs off the main thread because Android forbids network access there. Both the snapshot
        // fetch and the file write happen on this thread.
        Thread thread = new Thread() {
            @Override
            public void run() {
                try {
                    // Fetches a single frame from the port 8080 snapshot endpoint instead of
                    // reading the MJPEG stream.
                    String url = "http://" + _deviceIp + ":8080/?action=snapshot";
                    URL realUrl = new URL(url);
                    InputStream iStream = realUrl.openStream();//获取输入流
                    if (null == iStream) {
                        return;
                    }
                    Bitmap bmp;
                    try {
                        bmp = BitmapFactory.decodeStream(iStream); //读取图片
                    } finally {
                        iStream.close();
                    }
                    SimpleDateFormat formatter1 = new SimpleDateFormat("HH-mm-ss");
                    Date curDate0 = new Date(System.currentTimeMillis());//获取当前时间
                    String time2 = formatter1.format(curDate0);// 可以方便地修改日期格式
                    // The sequence number is the text between the first "_" and the double
                    // space, so "IMG _07  12-30-05.jpg" yields 7 and the next photo gets 8. An
                    // empty or missing folder starts at 1, and names without that pattern are skipped.
                    int count = DisplayUtils.nextPhotoNumber(new File(MainActivity.photofile_path));
                    String fileName;
                    FileOutputStream photofile;
                    // Numbers below 10 get a leading zero and larger ones are written as is. For
                    // example, count 12 with time 14-05-09 gives "/IMG _12  14-05-09.jpg".
                    if (count < 10) {
                        fileName = "/IMG _0" + count + "  " + time2 + ".jpg";
                        photofile = new FileOutputStream(MainActivity.photofile_path + fileName);
                    } else {
                        fileName = "/IMG _" + count + "  " + time2 + ".jpg";
                        photofile = new FileOutputStream(MainActivity.photofile_path + fileName);
                    }

                    if (photofile != null) {
                        try {
                            // JPEG quality 100 keeps the snapshot at the highest compression
                            // quality.
                            bmp.compress(Bitmap.CompressFormat.JPEG, 100, photofile);
                            try {
                                photofile.flush();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        } finally {
                            try {
                                photofile.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                        photofile = null;
                        // Toast must be shown on a thread with a Looper, so it is posted to the UI
                        // thread.
                        runOnUiThread(() -> Toast.makeText(getBaseContext(), getString(R.string.video_take_photo_text) + MainActivity.photofile_path, Toast.LENGTH_LONG).show());
                    }
                } catch (Exception e) {
                }
            }
        };
        thread.start();
    }

    @Override
    public void onBackPressed() {
        // finish leads to onDestroy, which stops the stream and sends UnloadFunc.
        finish();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.left_button:
                // UnloadFunc is sent before finish so the device function is unloaded even before
                // onDestroy runs.
                postRpc("UnloadFunc", 5, null, null, null);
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
            default:
                break;
        }
    }

    private void SetTimerTaskShowHide() {

        // 定时器，每50毫秒执行一次
        timerShow.schedule(new TimerTask() {
            @Override
            public void run() {
                if (stopFlag) {
                    return;
                }
                //隐藏控制页面头部，计数超过500次后隐藏
                if (titleLayout.getVisibility() == View.VISIBLE) {
                    cntTitle++;
                    // Each tick is 50 ms, so the title bar hides after 501 ticks, about 25
                    // seconds, without a touch. Any touch resets the count to 0.
                    if (cntTitle > 500) {
                        Message msg = new Message();
                        msg.what = MSG_HIDE_VIDEO_TITLE;
                        mHandler.sendMessage(msg);
                        cntTitle = 0;
                    }
                } else {
                    // Resetting while hidden makes the next showing start a full countdown.
                    cntTitle = 0;
                }
                Message msg = new Message();
                msg.what = MSG_SEND_TASK;
                mHandler.sendMessage(msg);

                timerCnt++;
                // Ten 50 ms ticks equal 500 ms, which drives the heartbeat counter in MsgCallBack.
                if (timerCnt >= 10) {
                    //0.5秒心跳
                    Message msg1 = new Message();
                    msg1.what = MSG_HALF_SECOND;
                    mHandler.sendMessage(msg1);
                    timerCnt = 0;
                }

            }
        }, 0, 50);
    }

}
