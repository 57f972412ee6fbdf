/*
 * Screen for a robot's line-following mode. It plays the device's camera stream from port 8080 in
 * a WebView and sends named RPC calls to port 9030 to load, start, stop and unload the function
 * and to pick the line colour. The device address arrives in the launching intent, and the stream,
 * snapshot and RPC URLs are all rebuilt from it. Instruction_number records the mode and gates the
 * colour buttons, while a 50 ms Timer feeds Handler messages that auto-hide the title bar and send
 * heartbeats. onResume loads the function, the back paths unload it, and onPause freezes the timer
 * loop until the next resume.
 */
package com.Mellador.Pi.Activity.Spider.SpiderPiPRO;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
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

import com.Mellador.Pi.MainActivity;
import com.Mellador.Pi.R;
import com.Mellador.Pi.connect.TcpSocket;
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

public class SpiderPiPRO_Line_Tracking_Activity extends Activity implements View.OnClickListener {

    /**
     * Created in onCreate on the main thread; the timer task posts its messages here so that view
     * changes run on the UI thread.
     */
    private Handler mHandler;
    public final static int MSG_HIDE_VIDEO_TITLE = 0x01;                // 隐藏标题栏
    public final static int MSG_HIDE_HANDSHAKE = 0x02;
    public final static int MSG_SEND_TASK = 0x03;
    public final static int MSG_HIDE_ATTITUDE = 0x04;                   // 隐藏姿态指示球
    /**
     * Sent by the timer once every 6 ticks of 50 ms, so every 300 ms; the handler counts these
     * toward heartbeats.
     */
    public static final int MSG_HALF_SECOND    = 0x05;
    public static final int MSG_DISTANCE_UPDATA = 0x06;
    public final static int MSG_PLAYTYPE_SUCCESS        = 0x07;             // 播放成功
    public final static int MSG_PLAYTYPE_FAIL           = 0x08;             // 播放失败
    private  RelativeLayout titleLayout;
    private WebView mVideoView;
    /**
     * Read from the intent extra "deviceip" in onCreate; the stream, snapshot and RPC URLs are
     * each built from it, so it must be set before onResume runs.
     */
    private String _deviceIp = "";
    private String url, urll;
    /**
     * Counts MSG_HALF_SECOND messages; a Heartbeat RPC goes out when it passes 6, that is every 7
     * × 300 ms = 2.1 s.
     */
    private int Heartbeat = 0;
    TcpSocket playTypeSocket = null;
    /**
     * Counts 50 ms timer ticks; at 6 a MSG_HALF_SECOND is posted and it restarts at 0.
     */
    private int timerCnt = 0;
    private LinearLayout videoLayout;
    private SwitchButton switchButton;
    private LinearLayout ll_color,ll_color_red,ll_color_green,ll_color_blue;
    /**
     * Mirrors the switch; the colour buttons only send a colour while it is true.
     */
    private boolean BooleanSwitchButton = false;
    /**
     * Mode code: 0 before any action, 4 after switching on, 5 after switching off, and 1, 2 or 3
     * after the red, green or blue button.
     */
    private int Instruction_number = 0;
    /**
     * selectMode is copied into selectModeBck on a success message and restored from it on a
     * failure message.
     */
    private int selectMode = 0;
    private int selectModeBck = 0;
    /**
     * Ticks since the title bar was last shown or touched; touches reset it, and passing 500 ticks
     * hides the bar.
     */
    private int cntTitle = 0;

    /**
     * Drives the 50 ms loop on its own background thread; it is cancelled in onDestroy and cannot
     * be scheduled again after that.
     */
    Timer timerShow = new Timer();
    /**
     * Set in onPause and cleared in onResume; while true each timer tick returns at once, so there
     * is no title countdown, task message or heartbeat.
     */
    private boolean stopFlag = false;
    /**
     * Flipped on each MSG_SEND_TASK, so twenty times a second while the timer runs.
     */
    private boolean m_TaskFlag;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_spiderpipro_line_inspection);
        Log.e("VideoActivity","onCreate");
        mHandler = new Handler(new MsgCallBack());
        titleLayout = findViewById(R.id.titleView);
        mVideoView = findViewById(R.id.video);
        videoLayout = findViewById(R.id.video_layout);
        ll_color = findViewById(R.id.ll_color);
        ll_color_red = findViewById(R.id.ll_color_red);
        ll_color_green = findViewById(R.id.ll_color_green);
        ll_color_blue = findViewById(R.id.ll_color_blue);
        switchButton = findViewById(R.id.switch_button);

        switchButton.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SwitchButton view, boolean isChecked) {
                BooleanSwitchButton = isChecked;

                // Off: mode 5 makes the colour buttons refuse input until the switch is turned on
                // again, and StopFunc tells the device to stop.
                if (!isChecked){
                    Instruction_number = 5;
                    int[] i_params = {};
                    postRpc("StopFunc", 1, i_params, null, null);
                    Toast_xiaomi.setToast(getBaseContext(), R.string.tonypi_end_line);
                    ll_color.setVisibility(View.VISIBLE);
                    ll_color_red.setVisibility(View.GONE);
                    ll_color_green.setVisibility(View.GONE);
                    ll_color_blue.setVisibility(View.GONE);

                }else {
                    // The mode is set to 4 before the message is queued because the handler picks
                    // its toast and panel from Instruction_number; the queued toast shows after
                    // the start toast below.
                    Instruction_number = 4;
                    Message message = new Message();
                    message.what = MSG_PLAYTYPE_SUCCESS;
                    mHandler.sendMessage(message);
                    int[] i_params = {};
                    postRpc("StartFunc", 1, i_params, null, null);
                    Toast_xiaomi.setToast(getBaseContext(), R.string.tonypi_start_line);
                    ll_color.setVisibility(View.VISIBLE);
                    ll_color_red.setVisibility(View.GONE);
                    ll_color_green.setVisibility(View.GONE);
                    ll_color_blue.setVisibility(View.GONE);

                }
            }
        });

        // 地址
        _deviceIp = getIntent().getStringExtra("deviceip");

        //点击事件
        setVideoViewTouch();

        //先启动标题栏自动隐藏线程
        SetTimerTaskShowHide();
    }


    @Override
    protected void onPause() {
        // Closes any open socket before the pause; stopFlag then halts the timer's work while the
        // activity is hidden.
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
        // The timer is cancelled first so that no tick can post a message after the handler's
        // queue is cleared on the next line.
        timerShow.cancel();
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    public void setVideoViewTouch() {

        // Touching either the layout or the video shows the title bar and restarts its hide
        // countdown. Returning true consumes the event, so the view's own touch handling does not
        // run.
        videoLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Log.d("niubility", "点点点");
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

    @Override
    protected void onResume() {
        Log.e("VideoActivity","onResume");
        url = "http://";
        url = url + _deviceIp;
        url = url + ":8080/?action=stream";
        Uri uri = Uri.parse(url);
            mVideoView.loadUrl(url);

        mVideoView.setBackgroundColor(Color.TRANSPARENT);
        super.onResume();

        // Re-enables the timer loop that onPause froze.
        stopFlag = false;

        // LoadFunc with the integer parameter 4 is sent on every resume, so coming back from the
        // background loads the function again.
        int[] i_params = { 4};
        postRpc("LoadFunc", 1, i_params, null, null);

    }

    /**
     * Runs on the main thread. It returns true for every message, including codes that have no
     * case.
     */
    class MsgCallBack implements Handler.Callback {

        @Override
        public boolean handleMessage(Message msg) {

            switch (msg.what) {

                case MSG_HIDE_VIDEO_TITLE:
                    titleLayout.setVisibility(View.GONE);
                    break;

                case MSG_SEND_TASK:
                    m_TaskFlag = !m_TaskFlag;

                    break;
                case MSG_HALF_SECOND:


                    // Heartbeat has to reach 7 before sending, so with one message every 300 ms
                    // the RPC goes out every 2.1 s.
                    Heartbeat++;
                    if (Heartbeat > 6) {
                        int[] i_params = {};
                        postRpc("Heartbeat", 1, i_params, null, null);
                        Heartbeat = 0;
                    }

                    break;
                case MSG_PLAYTYPE_SUCCESS:
                    // Saves the current selection so that a later MSG_PLAYTYPE_FAIL can roll
                    // selectMode back to it.
                    selectModeBck = selectMode;
                    // Chooses the toast and panel from the mode: 1, 2 and 3 show the red, green or
                    // blue panel, while 0, 4 and 5 show the neutral panel.
                    switch(Instruction_number) {
                        case 0:
                            Toast_xiaomi.setToast(getBaseContext(), R.string.play_success);
                            ll_color.setVisibility(View.VISIBLE);
                            ll_color_red.setVisibility(View.GONE);
                            ll_color_green.setVisibility(View.GONE);
                            ll_color_blue.setVisibility(View.GONE);
                            break;
                        case 1:
                            Toast_xiaomi.setToast(getBaseContext(), R.string.start_tracking_colors);
                            ll_color.setVisibility(View.GONE);
                            ll_color_red.setVisibility(View.VISIBLE);
                            ll_color_green.setVisibility(View.GONE);
                            ll_color_blue.setVisibility(View.GONE);
                            break;
                        case 2:
                            Toast_xiaomi.setToast(getBaseContext(), R.string.start_tracking_colors);
                            ll_color.setVisibility(View.GONE);
                            ll_color_red.setVisibility(View.GONE);
                            ll_color_green.setVisibility(View.VISIBLE);
                            ll_color_blue.setVisibility(View.GONE);
                            break;
                        case 3:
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
                    // Restores the selection saved on the last success; the failure toast is
                    // skipped while the mode is still 0.
                    selectMode = selectModeBck;
                    if( Instruction_number != 0){
                        Toast_xiaomi.setToast(getBaseContext(), R.string.play_fail);
                    }
                    break;

            }
            return true;
        }
    }

    /**
     * Fetches one snapshot from port 8080 on a new thread, keeping network and file work off the
     * UI thread, and saves it as a JPEG under MainActivity.photofile_path.
     */
    private void getBitmap() {
        new Thread() {
            public void run() {
                try {
                    String url = "http://";
                    String url_bmp = url + _deviceIp;
                    url_bmp = url_bmp + ":8080/?action=snapshot";
                    URL url1 = new URL(url_bmp);
                    // 在定义的对象上调用openStream()返回一个 InputStream 对象。
                    InputStream ism = url1.openStream();
                    // 根据流生成图片
                    if (ism != null) {
                        // 将它解码为 Bitmap 对象
                        Bitmap bmp = BitmapFactory.decodeStream(ism);
                        Log.d("niubility", "bmp : =" + bmp);
                        ism.close();
                        // Nothing is written when the stream does not decode into an image.
                        if (bmp == null) return;
                        // Time part of the file name, hours-minutes-seconds; for example 12:30:05
                        // becomes 12-30-05.
                        SimpleDateFormat sdf = new SimpleDateFormat("HH-mm-ss");
                        String date = sdf.format(new Date(System.currentTimeMillis()));
                        File file = new File(MainActivity.photofile_path);
                        // The next index is one more than the highest one already in the folder.
                        // For example, "IMG _07  12-30-05.jpg" gives "07", so n becomes 8.
                        int n = DisplayUtils.nextPhotoNumber(file);
                        FileOutputStream photofile;
                        // Pads one-digit numbers with a zero: n = 7 gives "IMG _07", n = 12 gives
                        // "IMG _12", each followed by two spaces, the time and ".jpg".
                        if (n < 10) {
                            photofile = new FileOutputStream(MainActivity.photofile_path + "/IMG _0" + n + "  " + date + ".jpg");
                        } else {
                            photofile = new FileOutputStream(MainActivity.photofile_path + "/IMG _" + n + "  " + date + ".jpg");
                        }
                        if (photofile != null) {
                            // Quality 100 is the highest JPEG quality setting.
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
                            // A toast has to be shown on the UI thread, so this worker hands it
                            // over with runOnUiThread.
                            runOnUiThread(() -> Toast.makeText(getBaseContext(), getString(R.string.video_take_photo_text) + MainActivity.photofile_path, Toast.LENGTH_LONG).show());
                        }
                    }
                } catch (Exception e) {
                }
            }
        }.start();

    }

    private void postRpc(String method, int type, int[] i_params, String[] s_params, float[] f_params) {
        urll = "http://";
        urll = urll + _deviceIp;
        urll = urll + ":9030/";
        ZyNetHttps.getInstances().
                newBuilder(urll, method).
                tag(this).type(type).
                params_array(i_params, s_params, f_params).
                RPC();
    }

    /**
     * Closes and clears playTypeSocket when it is set, so a second call does nothing.
     */
    private void disconnectAllSocket() {

        if(playTypeSocket != null) {
            playTypeSocket.Close();
            playTypeSocket = null;
        }

    }

    @Override
    public void onBackPressed() {
        // Same steps as the left button: clear needScan, tell the device to unload, then close the
        // screen.
        MainActivity.needScan = false;
        postRpc("UnloadFunc", 1, new int[]{}, null, null);
        finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.left_button:
                MainActivity.needScan = false;
                postRpc("UnloadFunc", 1, new int[]{}, null, null);
                finish();
                break;
            case R.id.video_take_photo:
                getBitmap();
                // The confirmation is shown by the background thread once the photo is written.
                break;
            case R.id.hide_view:
                titleLayout.setVisibility(View.GONE);
                break;
            case R.id.contact_button:
                ContactDialog.createDialog(getFragmentManager());
                break;
            case R.id.bt_red:
                Log.d("niubility", "Instruction_number : ="+Instruction_number);
                // A colour is sent only when the mode is 1 to 4 and the switch is on; modes 0 and
                // 5 get a prompt to start line tracking first.
                if (Instruction_number == 0 || Instruction_number == 5){
                    Toast_xiaomi.setToast(getBaseContext(), R.string.please_open_line_tracking);
                }else {
                    if (BooleanSwitchButton){
                        // Mode 1 makes any later success message show the red panel again.
                        Instruction_number = 1;
                        String[] s_params = {"red"};
                        postRpc("SetVisualPatrolColor", 2, null, s_params, null);
                        Toast_xiaomi.setToast(getBaseContext(), R.string.tonypi_start_line_toast);
                        ll_color.setVisibility(View.GONE);
                        ll_color_red.setVisibility(View.VISIBLE);
                        ll_color_green.setVisibility(View.GONE);
                        ll_color_blue.setVisibility(View.GONE);
                    }

                }
                break;
            case R.id.bt_green:
                if (Instruction_number == 0 || Instruction_number == 5){
                    Toast_xiaomi.setToast(getBaseContext(), R.string.please_open_line_tracking);
                }else {
                    if (BooleanSwitchButton){
                        Instruction_number = 2;
                        // The green button sends the colour name "black" while showing the green
                        // panel.
                        String[] s_params = {"black"};
                        postRpc("SetVisualPatrolColor", 2, null, s_params, null);
                        Toast_xiaomi.setToast(getBaseContext(), R.string.tonypi_start_line_toast);
                        ll_color.setVisibility(View.GONE);
                        ll_color_red.setVisibility(View.GONE);
                        ll_color_green.setVisibility(View.VISIBLE);
                        ll_color_blue.setVisibility(View.GONE);
                    }

                }
                break;
            case R.id.bt_blue:
                if (Instruction_number == 0 || Instruction_number == 5){
                    Toast_xiaomi.setToast(getBaseContext(), R.string.please_open_line_tracking);
                    // Returning here leaves onClick just as the break does for the other buttons.
                    return;
                }else {
                    if (BooleanSwitchButton){
                        Instruction_number = 3;
                        // The blue button sends the colour name "white" while showing the blue
                        // panel.
                        String[] s_params = {"white"};
                        postRpc("SetVisualPatrolColor", 2, null, s_params, null);
                        Toast_xiaomi.setToast(getBaseContext(), R.string.tonypi_start_line_toast);
                        ll_color.setVisibility(View.GONE);
                        ll_color_red.setVisibility(View.GONE);
                        ll_color_green.setVisibility(View.GONE);
                        ll_color_blue.setVisibility(View.VISIBLE);
                    }

                }
                break;

        }
    }

    /**
     * Starts the task at once and repeats it every 50 ms on the Timer thread; any change to the
     * views is handed to mHandler.
     */
    private void SetTimerTaskShowHide() {
        timerShow.schedule(new TimerTask() {
            @Override
            public void run() {

                if (stopFlag) { return; }

                if( titleLayout.getVisibility() == View.VISIBLE){
                    cntTitle++;
                    // 10 * 50 = 500 ticks; the bar hides on tick 501, about 25 s after it was last
                    // shown or touched.
                    if (cntTitle > 10 * 50){
                        Message message = new Message();
                        message.what = MSG_HIDE_VIDEO_TITLE;
                        mHandler.sendMessage(message);
                        cntTitle = 0;
                    }
                }else{
                    cntTitle = 0;
                }

                // 发送任务
                Message message2 = new Message();
                // Posted on every tick that is not stopped.
                message2.what = MSG_SEND_TASK;
                mHandler.sendMessage(message2);

                timerCnt++;
                // 每6个计时周期通知一次心跳计数
                if (timerCnt >= 3 * 2) {
                    Message message3 = new Message();
                    message3.what = MSG_HALF_SECOND;
                    mHandler.sendMessage(message3);
                    // Restarting at 0 keeps the interval between MSG_HALF_SECOND posts fixed at 6
                    // ticks, or 300 ms.
                    timerCnt = 0;
                }

            }
        }, 0, 50);
    }
}
