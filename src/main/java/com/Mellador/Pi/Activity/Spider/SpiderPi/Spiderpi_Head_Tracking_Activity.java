/*
 * Shows the robot camera's live stream from port 8080 in a WebView and drives the head-tracking
 * function through RPC calls to port 9030: LoadFunc on each resume, StartFunc or StopFunc from the
 * switch, SetTargetTrackingColor from the colour buttons, and UnloadFunc on leaving. A 50 ms Timer
 * runs on its own thread and talks to the UI through mHandler messages, which MsgCallBack handles
 * on the main thread. Those messages hide the title bar after about 25 s and send a Heartbeat RPC
 * about every 2.1 s. Instruction_number is the state shared by the switch, the colour buttons and
 * the handler. A snapshot button saves a JPEG from the camera's snapshot URL on a background
 * thread.
 */
package com.Mellador.Pi.Activity.Spider.SpiderPi;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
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
import com.Mellador.Pi.connect.TcpSocket;
import com.Mellador.Pi.utils.DisplayUtils;
import com.Mellador.Pi.utils.Toast_xiaomi;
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

public class Spiderpi_Head_Tracking_Activity extends Activity implements View.OnTouchListener, View.OnClickListener {

    /**
     * MsgCallBack has cases for HIDE_VIDEO_TITLE, PLAYTYPE_SUCCESS, PLAYTYPE_FAIL, SEND_TASK and
     * HALF_SECOND; a message with any other code passes through the switch with no effect.
     */
    public static final int MSG_HIDE_VIDEO_TITLE = 0x001;
    public static final int MSG_HIDE_HANDSHAKE = 0x002;
    public static final int MSG_SEND_TASK = 0x003;
    public static final int MSG_HIDE_ATTITUDE = 0x004;
    public static final int MSG_HALF_SECOND = 0x005;
    public static final int MSG_DISTANCE_UPDATA = 0x006;
    public static final int MSG_PLAYTYPE_SUCCESS = 0x007;
    public static final int MSG_PLAYTYPE_FAIL = 0x008;


    /**
     * Taken from the "deviceip" intent extra and used as the host of the stream, snapshot and RPC
     * URLs.
     */
    private String _deviceIp = "";
    private WebView mVideoView;
    private Handler mHandler;
    /**
     * Counts MSG_HALF_SECOND messages between Heartbeat RPCs.
     */
    private int Heartbeat = 0;
    /**
     * Closed and cleared by disconnectAllSocket when the activity pauses.
     */
    TcpSocket playTypeSocket = null;
    private boolean m_TaskFlag;

    private RelativeLayout titleLayout;
    private LinearLayout videoLayout;
    private LinearLayout ll_color, ll_color_red, ll_color_green, ll_color_blue;
    private boolean connectModeData = false;
    private Bitmap bmp;
    private String url;
    private String urll;
    private int timerCnt = 0;
    private SwitchButton switchButton;
    /**
     * Mirrors the switch state; the colour buttons act only while it is true.
     */
    private boolean BooleanSwitchButton = false;
    /**
     * Values 0 and 5 make the colour buttons show the please_open_tracking toast instead of
     * sending a colour.
     */
    private int Instruction_number = 0;//记录用户操作步骤  0：默认  1：红色识别   2：绿色识别   3：蓝色识别    4：开启颜色追踪   5：关闭颜色追踪
    private int selectMode = 0;
    /**
     * Copy of selectMode taken on MSG_PLAYTYPE_SUCCESS and restored into selectMode on
     * MSG_PLAYTYPE_FAIL.
     */
    private int selectModeBck = 0;
    /**
     * Opened for each snapshot and set back to null once it is closed.
     */
    private FileOutputStream photofile;

    /**
     * Timer ticks during which the title bar has been visible; a touch on the video resets it.
     */
    private int cntTitle = 0;
    /**
     * Single timer for the activity's lifetime, started in onCreate and cancelled in onDestroy.
     */
    Timer timerShow = new Timer();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_spiderpi_head_tracking);
        Log.e("VideoActivity", "onCreate");
        mHandler = new Handler(new MsgCallBack());

        titleLayout = (RelativeLayout) findViewById(R.id.titleView);
        mVideoView = (WebView) findViewById(R.id.video);
        // setInitialScale takes a percentage, and the smaller of two screen-derived scales is
        // used. Example: a 1080-high, 2400-wide screen gives v1 = 225 and v2 ≈ 276.3, so the page
        // opens at 225 percent.
        double v1 = 100.0 * GuidanceAtivity.screenHigh / 480;
        double v2 = 100.0 * GuidanceAtivity.screenWidth * 2.8 / 2432;
        double v = Math.min(v1, v2);
        mVideoView.setInitialScale((int) v);
        videoLayout = (LinearLayout) findViewById(R.id.video_layout);
        ll_color = (LinearLayout) findViewById(R.id.ll_color);
        ll_color_red = (LinearLayout) findViewById(R.id.ll_color_red);
        ll_color_green = (LinearLayout) findViewById(R.id.ll_color_green);
        ll_color_blue = (LinearLayout) findViewById(R.id.ll_color_blue);


        switchButton = (SwitchButton) findViewById(R.id.switch_button);
        // Turning the switch on sets step 4, queues MSG_PLAYTYPE_SUCCESS (its case 4 shows a
        // second toast later on the main loop) and sends StartFunc. Turning it off sets step 5 and
        // sends StopFunc. Both paths show the neutral colour panel.
        switchButton.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SwitchButton view, boolean isChecked) {

                BooleanSwitchButton = isChecked;
                if (isChecked) {
                    Instruction_number = 4;
                    Message msg = new Message();
                    msg.what = MSG_PLAYTYPE_SUCCESS;
                    mHandler.sendMessage(msg);
                    // An empty int array sends the RPC with no arguments.
                    int[] parm1 = new int[0];
                    postRpc("StartFunc", 1, parm1, null, null);
                    Toast_xiaomi.setToast(getBaseContext(), R.string.spiderpi_head_tracking_4);
                    ll_color.setVisibility(View.VISIBLE);
                    ll_color_red.setVisibility(View.GONE);
                    ll_color_green.setVisibility(View.GONE);
                    ll_color_blue.setVisibility(View.GONE);
                } else {
                    Instruction_number = 5;
                    int[] parm1 = new int[0];
                    postRpc("StopFunc", 1, parm1, null, null);
                    Toast_xiaomi.setToast(getBaseContext(), R.string.spiderpi_head_tracking_5);
                    ll_color.setVisibility(View.VISIBLE);
                    ll_color_red.setVisibility(View.GONE);
                    ll_color_green.setVisibility(View.GONE);
                    ll_color_blue.setVisibility(View.GONE);
                }
            }
        });

        Intent intent = getIntent();
        _deviceIp = intent.getStringExtra("deviceip");
        // The touch listener and the timer are set up once here, while the stream and LoadFunc are
        // sent again on every resume.
        setVideoViewTouch();
        //SetTimerTaskShowHide
        SetTimerTaskShowHide();
    }

    @Override
    protected void onPause() {
        // The timer keeps running while paused, but stopFlag makes each tick return at once.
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
        // The timer is cancelled first so no further tick posts messages while the views are torn
        // down.
        timerShow.cancel();

        // Loading an empty page before destroy stops the running MJPEG stream.
        mVideoView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
        mVideoView.clearCache(true);
        mVideoView.destroy();
        mVideoView = null;

        // Drops any queued title, heartbeat or status messages so none reach views after destroy.
        mHandler.removeCallbacksAndMessages(null);

        super.onDestroy();
    }

    /**
     * Takes no action and returns false, so the event is not consumed.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        final int sequestAction = event.getAction();
        if (sequestAction == MotionEvent.ACTION_DOWN) {
        } else if (sequestAction != sequestAction) {
        }
        return false;
    }

    public void setVideoViewTouch() {
        // A touch anywhere on the video shows the title bar and restarts its auto-hide count;
        // returning true consumes the touch.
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
        Log.e("VideoActivity", "onResume");
        url = "http://";
        url = url + _deviceIp;
        url = url + ":8080/?action=stream";
        mVideoView.loadUrl(url);
        mVideoView.setBackgroundColor(Color.TRANSPARENT);//设置android webview背景透明的方法：
        super.onResume();
        // Clearing the flag lets timer ticks do work again.
        stopFlag = false;
        // LoadFunc is sent with the single int 5 on each resume; UnloadFunc is sent only when the
        // user leaves by Back or the left button.
        int[] a = new int[1];
        a[0] = 5;
        postRpc("LoadFunc", 1, a, null, null);
    }

    /**
     * This runs on a new thread because the network read and the file write must stay off the UI
     * thread. The toast is shown from this thread once the file is written.
     */
    private void getBitmap() {
        new Thread() {
            @Override
            public void run() {
                // Locking on the class makes repeated taps run one after another, so each thread
                // counts the folder only after the previous photo is written and closed, and two
                // photos cannot get the same number.
                synchronized (Spiderpi_Head_Tracking_Activity.class) {
                // Any exception from the network read or the file write ends up in the empty catch
                // below, so a failed snapshot shows no toast.
                try {
                    String snapshotUrl = "http://";
                    snapshotUrl = snapshotUrl + _deviceIp;
                    snapshotUrl = snapshotUrl + ":8080/?action=snapshot";
                    InputStream in = null;
                    URL url1 = new URL(snapshotUrl);
                    in = url1.openStream();
                    if (in != null) {
                        bmp = BitmapFactory.decodeStream(in);
                        Log.d("niubility", "bmp : =" + bmp);
                        in.close();
                        // decodeStream gives null for data it cannot decode; then no file is
                        // created and no toast is shown.
                        if (bmp == null) {
                            return;
                        }
                        //把位图保存到内存卡中

                        //获取系统时间
                        Date date = new Date(System.currentTimeMillis());//获取当前时间
                        // The time part of the file name, for example "10-15-30".
                        SimpleDateFormat formatter = new SimpleDateFormat("HH-mm-ss");
                        String time = formatter.format(date);
                        // Names look like "IMG _07  10-15-30.jpg"; the new photo gets the highest number plus 1, so
                        // that file yields 8. Other names are skipped, and a missing folder gives 1.
                        int number = DisplayUtils.nextPhotoNumber(new File(MainActivity.photofile_path));
                        // Numbers below 10 get a leading zero; from 10 on the number is written as
                        // is, so 12 gives "IMG _12".
                        if (number < 10) {
                            photofile = new FileOutputStream(MainActivity.photofile_path + "/IMG _0" + number + "  " + time + ".jpg");
                        } else {
                            photofile = new FileOutputStream(MainActivity.photofile_path + "/IMG _" + number + "  " + time + ".jpg");
                        }

                        if (photofile != null) {
                            //获取输出流，向SD卡中写数据
                            bmp.compress(Bitmap.CompressFormat.JPEG, 100, photofile);

                            //刷新我的输出流
                            try {
                                photofile.flush();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }

                            //关闭输出流
                            try {
                                photofile.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            // Cleared so the next snapshot starts with a fresh stream.
                            photofile = null;
                            // Toasts must be shown on the main thread, so this is posted with
                            // runOnUiThread.
                            runOnUiThread(() -> Toast.makeText(getBaseContext(), getString(R.string.video_take_photo_text) + MainActivity.photofile_path, Toast.LENGTH_LONG).show());
                        }

                    }

                } catch (Exception e) {
                }
                }
            }

        }.start(); // 启动任务
    }

    private void postRpc(String rpc, int type, int[] params, String[] strings, float[] floats) {
        urll = "http://";
        urll = urll + _deviceIp;
        urll = urll + ":9030/";
        ZyNetHttps.getInstances()
                .newBuilder(urll, rpc)
                .tag(this)
                .type(type)
                .params_array(params, strings, floats)
                .RPC();
    }

    private void disconnectAllSocket() {
        if (playTypeSocket != null) {
            playTypeSocket.Close();
            playTypeSocket = null;
        }
    }

    @Override
    public void onBackPressed() {
        // Same exit path as the left title button: clear MainActivity.needScan, send UnloadFunc,
        // then finish.
        MainActivity.needScan = false;
        int[] a = new int[0];
        postRpc("UnloadFunc", 1, a, null, null);
        finish();
    }

    /**
     * The Handler is created in onCreate on the main thread, so these cases may touch views.
     */
    class MsgCallBack implements Handler.Callback {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_HIDE_VIDEO_TITLE:
                    titleLayout.setVisibility(View.GONE);
                    break;
                case MSG_PLAYTYPE_SUCCESS:
                    // In this file the success message is sent only by the switch with step 4,
                    // which shows start_colors and the neutral panel. The other cases show the
                    // panel for the chosen colour.
                    selectModeBck = selectMode;
                    switch (Instruction_number) {
                        case 0:
                            Toast_xiaomi.setToast(getBaseContext(), R.string.play_success);
                            ll_color.setVisibility(View.VISIBLE);
                            ll_color_red.setVisibility(View.GONE);
                            ll_color_green.setVisibility(View.GONE);
                            ll_color_blue.setVisibility(View.GONE);
                            break;
                        case 1://红色识别
                            Toast_xiaomi.setToast(getBaseContext(), R.string.start_tracking_colors);
                            ll_color.setVisibility(View.GONE);
                            ll_color_red.setVisibility(View.VISIBLE);
                            ll_color_green.setVisibility(View.GONE);
                            ll_color_blue.setVisibility(View.GONE);
                            break;
                        case 2://绿色识别
                            Toast_xiaomi.setToast(getBaseContext(), R.string.start_tracking_colors);
                            ll_color.setVisibility(View.GONE);
                            ll_color_red.setVisibility(View.GONE);
                            ll_color_green.setVisibility(View.VISIBLE);
                            ll_color_blue.setVisibility(View.GONE);
                            break;
                        case 3://蓝色识别
                            Toast_xiaomi.setToast(getBaseContext(), R.string.start_tracking_colors);
                            ll_color.setVisibility(View.GONE);
                            ll_color_red.setVisibility(View.GONE);
                            ll_color_green.setVisibility(View.GONE);
                            ll_color_blue.setVisibility(View.VISIBLE);
                            break;
                        case 4:
                            Toast_xiaomi.setToast(getBaseContext(), R.string.start_colors);
                            ll_color.setVisibility(View.VISIBLE);
                            ll_color_red.setVisibility(View.GONE);
                            ll_color_green.setVisibility(View.GONE);
                            ll_color_blue.setVisibility(View.GONE);
                            break;
                        case 5:
                            Toast_xiaomi.setToast(getBaseContext(), R.string.stop_color_tracking);
                            ll_color.setVisibility(View.VISIBLE);
                            ll_color_red.setVisibility(View.GONE);
                            ll_color_green.setVisibility(View.GONE);
                            ll_color_blue.setVisibility(View.GONE);
                            break;
                    }
                    break;
                case MSG_PLAYTYPE_FAIL:
                    // Rolls selectMode back to the last successful value; the failure toast is
                    // skipped while still at step 0.
                    selectMode = selectModeBck;
                    if (Instruction_number != 0) {
                        Toast_xiaomi.setToast(Spiderpi_Head_Tracking_Activity.this.getBaseContext(), R.string.play_fail);
                    }
                    break;
                case MSG_SEND_TASK:
                    // Flips on every 50 ms timer tick.
                    m_TaskFlag = !m_TaskFlag;
                    break;
                case MSG_HALF_SECOND:
                    // A Heartbeat RPC goes out on every 7th half-second message. Since each of
                    // those comes every 6 ticks of 50 ms, that is 7 × 300 ms = 2100 ms.
                    Heartbeat++;
                    if (Heartbeat > 6) {
                        int[] a = new int[0];
                        postRpc("Heartbeat", 1, a, null, null);
                        Heartbeat = 0;
                    }
                    break;
            }
            // Returning true marks every message as handled.
            return true;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bt_red://识别红色
                Log.d("niubility", "Instruction_number : =" + Instruction_number);
                // A colour is sent only after the switch has turned tracking on (step not 0 or 5)
                // and while it is still on.
                if (Instruction_number != 0 && Instruction_number != 5) {
                    if (BooleanSwitchButton) {
                        Instruction_number = 1;
                        // Type 2 sends the colour name as the only string argument.
                        postRpc("SetTargetTrackingColor", 2, null, new String[]{"red"}, null);
                        Toast_xiaomi.setToast(getBaseContext(), R.string.spiderpi_head_tracking_6);
                        ll_color.setVisibility(View.GONE);
                        ll_color_red.setVisibility(View.VISIBLE);
                        ll_color_green.setVisibility(View.GONE);
                        ll_color_blue.setVisibility(View.GONE);
                    }

                } else {
                    Toast_xiaomi.setToast(getBaseContext(), R.string.please_open_tracking);
                }
                break;
            case R.id.bt_green://识别绿色
                if (Instruction_number != 0 && Instruction_number != 5) {
                    if (BooleanSwitchButton) {
                        Instruction_number = 2;
                        postRpc("SetTargetTrackingColor", 2, null, new String[]{"green"}, null);
                        Toast_xiaomi.setToast(getBaseContext(), R.string.spiderpi_head_tracking_6);
                        ll_color.setVisibility(View.GONE);
                        ll_color_red.setVisibility(View.GONE);
                        ll_color_green.setVisibility(View.VISIBLE);
                        ll_color_blue.setVisibility(View.GONE);
                    }
                } else {
                    Toast_xiaomi.setToast(getBaseContext(), R.string.please_open_tracking);
                }
                break;
            case R.id.bt_blue://识别蓝色
                if (Instruction_number != 0 && Instruction_number != 5) {
                    if (BooleanSwitchButton) {
                        Instruction_number = 3;
                        postRpc("SetTargetTrackingColor", 2, null, new String[]{"blue"}, null);
                        Toast_xiaomi.setToast(getBaseContext(), R.string.spiderpi_head_tracking_6);
                        ll_color.setVisibility(View.GONE);
                        ll_color_red.setVisibility(View.GONE);
                        ll_color_green.setVisibility(View.GONE);
                        ll_color_blue.setVisibility(View.VISIBLE);
                    }
                } else {
                    Toast_xiaomi.setToast(getBaseContext(), R.string.please_open_tracking);
                }
                break;
            case R.id.hide_view:
                // Hides the title bar at once instead of waiting for the timer.
                titleLayout.setVisibility(View.GONE);
                break;
            case R.id.left_button:
                MainActivity.needScan = false;
                int[] a = new int[0];
                postRpc("UnloadFunc", 1, a, null, null);
                finish();
                break;
            case R.id.video_take_photo:
                // Returns immediately; the photo is fetched and saved on its own thread.
                getBitmap();
                // The confirmation is shown by the background thread once the photo is written.

                break;
        }
    }

    /**
     * Set in onPause and cleared in onResume.
     */
    private boolean stopFlag = false;

    /**
     * Runs on the Timer's thread every 50 ms from the first tick with no delay. Apart from reading
     * the title bar's visibility, it affects the UI only by posting messages to mHandler.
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
                    // More than 500 ticks means 501 × 50 ms, about 25 s of visibility before the
                    // title bar is hidden.
                    if (cntTitle > 500) {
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
                //time cnt
                timerCnt++;
                // Six ticks of 50 ms give a message every 300 ms.
                if (timerCnt >= 6) {
                    Message msg2 = new Message();
                    msg2.what = MSG_HALF_SECOND;
                    mHandler.sendMessage(msg2);
                    timerCnt = 0;
                }

            }
        }, 0, 50);
    }
}
