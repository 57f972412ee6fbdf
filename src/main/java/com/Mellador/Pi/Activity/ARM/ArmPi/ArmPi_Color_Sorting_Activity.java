/*
 * Shows the robot arm's camera stream in a WebView and drives the arm's colour-sorting mode by
 * sending RPC calls to port 9030 on the device IP passed in the launching intent. The calls are
 * LoadFunc with {3} on resume, StartFunc or StopFunc from the switch, ColorSorting with the ticked
 * colours, a periodic Heartbeat, and UnloadFunc on leaving. A 50 ms Timer posts messages to a
 * main-thread Handler, which auto-hides the title bar, flips a task flag and paces the heartbeat.
 * The timer's work is paused by stopFlag between onPause and onResume. A photo button saves a
 * snapshot from the stream server into MainActivity.photofile_path on a background thread.
 */
package com.Mellador.Pi.Activity.ARM.ArmPi;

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
import android.widget.CheckBox;
import android.widget.CompoundButton;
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

/**
 * Activity for the colour-sorting screen; also registered as a click listener for the back, photo
 * and hide-title buttons handled in onClick.
 */
public class ArmPi_Color_Sorting_Activity extends Activity implements View.OnClickListener{

    /**
     * Read from the "deviceip" intent extra in onCreate; used as the host in the stream, snapshot
     * and RPC URLs.
     */
    private String _deviceIp = "";
    /**
     * Counts MSG_HALF_SECOND messages; reset to 0 each time a Heartbeat RPC is sent.
     */
    private int Heartbeat = 0;
    /**
     * Closed and set back to null in disconnectAllSocket on every pause.
     */
    TcpSocket playTypeSocket = null;
    private WebView mVideoView;
    /**
     * Handler message codes; MSG_SEND_TASK, MSG_HALF_SECOND and MSG_HIDE_VIDEO_TITLE come from the
     * timer, MSG_PLAYTYPE_SUCCESS from the switch.
     */
    public static final int MSG_DISTANCE_UPDATA = 6;
    public static final int MSG_HALF_SECOND = 5;
    public static final int MSG_HIDE_VIDEO_TITLE = 1;
    public static final int MSG_HIDE_HANDSHAKE = 2;
    public static final int MSG_SEND_TASK = 3;
    public static final int MSG_HIDE_ATTITUDE = 4;
    public static final int MSG_PLAYTYPE_SUCCESS = 7;
    public static final int MSG_PLAYTYPE_FAIL = 8;
    /**
     * Stream URL rebuilt on every resume; urll is the RPC base rebuilt on every postRpc call.
     */
    private String url;
    private String urll;
    private Handler mHandler;
    private RelativeLayout titleLayout;//视频界面顶部的标题
    /**
     * Timer ticks since the last MSG_HALF_SECOND, wrapping at 6.
     */
    private int timerCnt = 0;
    /**
     * Flipped on the main thread by each MSG_SEND_TASK, so it changes every 50 ms tick.
     */
    private boolean m_TaskFlag;
    private Bitmap bmp;
    private FileOutputStream photofile;

    /**
     * Set to 4 when sorting starts and 5 when it stops; a nonzero value lets MSG_PLAYTYPE_FAIL
     * show the failure toast.
     */
    private int Instruction_number = 0;
    private int selectMode = 0;
    private int selectModeBck = 0;	// 执行失败时恢复的模式
    /**
     * Timer ticks the title bar has been visible; reset by a touch on the video or when the bar is
     * hidden.
     */
    private int cntTitle = 0;

    /**
     * One background Timer thread; cancelled in onDestroy so it never posts after the activity is
     * gone.
     */
    Timer timerShow = new Timer();	// 显示定时器 每50毫秒运行一次

    private LinearLayout videoLayout;
    private SwitchButton switchButton;

    /**
     * True from onPause until onResume; while set, each timer tick returns at once and posts
     * nothing.
     */
    private boolean stopFlag = false;

    private CheckBox checkbox1;
    private CheckBox checkbox2;
    private CheckBox checkbox3;

    /**
     * Each holds its colour name while its checkbox is ticked, else an empty string;
     * post_instruction rebuilds the RPC list from them.
     */
    String redSelection = "";
    String greenSelection = "";
    String blueSelection = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_armpi_color_sorting);
        Log.e("VideoActivity", "onCreate");

        // The handler runs on the main thread, so timer ticks reach the views only through it.
        mHandler = new Handler(new MsgCallBack());
        titleLayout = (RelativeLayout) findViewById(R.id.titleView);
        mVideoView = (WebView) findViewById(R.id.video);

        // Picks an initial WebView zoom percentage as the smaller of two screen ratios. For a 1080
        // x 2340 screen, rate1 = 100*1080/480 = 225 and rate2 = 100*2340*7/5760 ≈ 284.4, so the
        // scale is 225.
        double screen_rate1=100.0*GuidanceAtivity.screenHigh/480.0;
        double screen_rate2=100.0*GuidanceAtivity.screenWidth*7.0/5760.0;
        screen_rate1=Math.min(screen_rate1,screen_rate2);
        int initscaal=(int)screen_rate1;

        mVideoView.setInitialScale(initscaal);

        videoLayout =  (LinearLayout) findViewById(R.id.video_layout);
        switchButton = (SwitchButton) findViewById(R.id.switch_button);
        switchButton.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SwitchButton view, boolean isChecked) {
                // Switching on sends StartFunc and then post_instruction(0, true). Code 0 matches
                // no colour branch, so it only resends the colours already ticked.
                if (isChecked) {
                    Instruction_number = 4;
                    Message msg = new Message();
                    // MSG_PLAYTYPE_SUCCESS is handled with no action in MsgCallBack.
                    msg.what = MSG_PLAYTYPE_SUCCESS;
                    mHandler.sendMessage(msg);
                    int[] integerArray = new int[]{};
                    // 请求数据
                    postRpc("StartFunc", 1, integerArray, null, null);

                    // 显示信息
                    Toast_xiaomi.setToast(getBaseContext(), R.string.armpi_switch_sorting_begin_tip);

                    post_instruction(0, true);
                } else {
                    // Switching off sends StopFunc only; the colour selections are kept and resent
                    // on the next start.
                    Instruction_number = 5;
                    int[] integerArray = new int[]{};
                    // 请求数据
                    postRpc("StopFunc", 1, integerArray, null, null);

                    // 显示信息
                    Toast_xiaomi.setToast(getBaseContext(), R.string.armpi_switch_sorting_end_tip);
                }
            }
        });

        checkbox1 = (CheckBox) findViewById(R.id.checkbox1);
        checkbox1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton checkBox, boolean isChecked) {
                // Each checkbox passes its fixed colour code (1 red, 2 green, 3 blue) to
                // post_instruction, which sends the whole current selection, not just this change.
                if (isChecked) {
                    // 颜色1选中
                    post_instruction(1, true);
                } else {
                    // 颜色1未选中
                    post_instruction(1, false);
                }
            }
        });
        checkbox2 = (CheckBox) findViewById(R.id.checkbox2);
        checkbox2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton checkBox, boolean isChecked) {
                if (isChecked) {
                    // 颜色2选中
                    post_instruction(2, true);
                } else {
                    // 颜色2未选中
                    post_instruction(2, false);
                }
            }
        });
        checkbox3 = (CheckBox) findViewById(R.id.checkbox3);
        checkbox3.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton checkBox, boolean isChecked) {
                if (isChecked) {
                    // 颜色3选中
                    post_instruction(3, true);
                } else {
                    // 颜色3未选中
                    post_instruction(3, false);
                }
            }
        });

        Intent intent = getIntent();// 获取已有的intent对象
        _deviceIp = intent.getStringExtra("deviceip");

        // The touch listener and timer are set up after the views they use have been looked up.
        setVideoViewTouch();

        // 开启定时监听器
        SetTimerTaskShowHide();
    }

    /**
     * The parameter shadows the field of the same name, so this method never changes the field.
     * The selection is sent in fixed red, green, blue order. For example, ticking blue while red
     * is ticked gives {"red","blue"}, and clearing all boxes sends an empty array.
     */
    public void post_instruction(int Instruction_number, boolean isChecked) {
        if (isChecked) {
            // 选中
            if (Instruction_number == 1)
                redSelection = "red";
            else if (Instruction_number == 2)
                greenSelection = "green";
            else if (Instruction_number == 3)
                blueSelection = "blue";
        } else {
            // 取消
            if (Instruction_number == 1)
                redSelection = "";
            else if (Instruction_number == 2)
                greenSelection = "";
            else if (Instruction_number == 3)
                blueSelection = "";
        }
        // Unticked colours add nothing, so the joined string holds only the ticked names, e.g.
        // "redblue".
        String combinedString = redSelection + greenSelection + blueSelection;
        if (combinedString.contains("red") && combinedString.contains("green") && combinedString.contains("blue")) {
            // 红绿蓝 同时有
            postRpc("ColorSorting", 2, null, new String[]{redSelection, greenSelection, blueSelection}, null);
        } else if (combinedString.contains("red") && combinedString.contains("green")) {
            // 红绿 同时有
            postRpc("ColorSorting", 2, null, new String[]{redSelection, greenSelection}, null);
        } else if (combinedString.contains("red") && combinedString.contains("blue")) {
            // 红蓝 同时有
            postRpc("ColorSorting", 2, null, new String[]{redSelection, blueSelection}, null);
        } else if (combinedString.contains("green") && combinedString.contains("blue")) {
            // 绿蓝 同时有
            postRpc("ColorSorting", 2, null, new String[]{greenSelection, blueSelection}, null);
        } else if (combinedString.contains("red")) {
            // 仅有红色
            postRpc("ColorSorting", 2, null, new String[]{redSelection}, null);
        } else if (combinedString.contains("green")) {
            // 仅有绿色
            postRpc("ColorSorting", 2, null, new String[]{greenSelection}, null);
        } else if (combinedString.contains("blue")) {
            // 仅有蓝色
            postRpc("ColorSorting", 2, null, new String[]{blueSelection}, null);
        } else {
            // 空字符串
            postRpc("ColorSorting", 2, null, new String[]{}, null);
        }
    }

    @Override
    protected void onPause() {
        // Closing the socket and setting stopFlag here halts the timer's message traffic,
        // including heartbeats, while the screen is not visible.
        disconnectAllSocket();
        stopFlag =  true;
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // The timer is cancelled before the WebView is nulled, and pending handler messages are
        // removed afterwards. No queued MSG_HIDE_VIDEO_TITLE or heartbeat then runs on a destroyed
        // activity.
        timerShow.cancel();
        // Loading an empty page stops the MJPEG stream before the WebView is destroyed.
        mVideoView.loadDataWithBaseURL(null,"","text/html","utf-8",null);
        mVideoView.clearCache(true);
        mVideoView.destroy();
        mVideoView = null;

        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    public void setVideoViewTouch() {
        // A touch anywhere on the video shows the title bar and restarts its countdown; returning
        // true consumes the event.
        videoLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View arg0, MotionEvent event) {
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
        // The stream URL is rebuilt on each resume so the video restarts after every pause.
        url = "http://";
        url += _deviceIp;
        url += ":8080/?action=stream";
        mVideoView.loadUrl(url);
        mVideoView.setBackgroundColor(0);

        super.onResume();

        // Cleared after super.onResume so the timer resumes posting only once the activity is
        // running again.
        stopFlag = false;

        //载入色彩分拣
        int[] integerArray = new int[]{3};
        // Sends LoadFunc with the single int parameter 3 each time the screen becomes visible.
        // UnloadFunc is sent on back or the left button.
        postRpc("LoadFunc", 1, integerArray, null, null);
    }

    /**
     * 拍照
     */
    private void getBitmap() {

        // Network and file I/O run off the main thread; the toast is posted back with
        // runOnUiThread.
        new Thread() {
            public void run() {
                // Locking on the activity serialises overlapping snapshot requests, so two quick
                // presses cannot write through the shared bmp and photofile fields at once.
                synchronized (ArmPi_Color_Sorting_Activity.this) {
                try {
                    String photoUrl = "http://";
                    photoUrl += _deviceIp;
                    photoUrl += ":8080/?action=snapshot";

                    // The snapshot comes from the same port 8080 server as the stream, using
                    // action=snapshot.
                    URL url = new URL(photoUrl);
                    InputStream is = url.openStream();
                    if (is != null) {
                        bmp = BitmapFactory.decodeStream(is);
                        Log.d("niubility", "bmp : =" + bmp);

                        is.close();
                        // If the response cannot be decoded as an image, no file is created.
                        if (bmp == null)
                            return;

                        //获取时间戳，如：13-12-38
                        SimpleDateFormat Hour_format = new SimpleDateFormat("HH-mm-ss");
                        // The current time becomes part of the file name after the sequence
                        // number.
                        String Hour_str = Hour_format.format(new Date(System.currentTimeMillis()));


                        // The next number is the highest existing "IMG _N" one plus 1, starting at 1. For example,
                        // if IMG _03 and IMG _07 exist, the new file is "IMG _08  13-12-38.jpg". Names of another
                        // form are skipped, and a missing folder gives 1.
                        int number = DisplayUtils.nextPhotoNumber(new File(MainActivity.photofile_path));
                        // Numbers below 10 are padded to two digits. This keeps the format the
                        // number scan parses.
                        if (number < 10)
                            photofile = new FileOutputStream(MainActivity.photofile_path + "/IMG _0" + number + "  " + Hour_str + ".jpg");
                        else
                            photofile = new FileOutputStream(MainActivity.photofile_path + "/IMG _" + number + "  " + Hour_str + ".jpg");

                        // The toast is shown only after the JPEG (quality 100) is flushed and
                        // closed, so the file is complete when the user sees it.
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
                            runOnUiThread(() -> Toast.makeText(getBaseContext(), getString(R.string.video_take_photo_text)+MainActivity.photofile_path, Toast.LENGTH_LONG).show());
                        }

                    }
                } catch (Exception e) {

                }
                }
            };
        }.start();
    }

    /**
     * 发送RPC请求
     */
    private void postRpc(String function, int type, int[] params_int_array, String[] params_string_array, float[] params_float_array) {

        urll = "http://";
        urll += _deviceIp;
        urll += ":9030/";

        ZyNetHttps.getInstances().newBuilder(urll, function).tag(this).type(type).params_array(params_int_array, params_string_array, params_float_array).RPC();
    }

    private void disconnectAllSocket() {
        if (playTypeSocket != null) {
            playTypeSocket.Close();
            playTypeSocket = null;
        }
    }

    @Override
    public void onBackPressed() {
        // Back and the left button both clear MainActivity.needScan and send UnloadFunc before
        // finishing.
        MainActivity.needScan = false;
        postRpc("UnloadFunc", 1, new int[]{}, null, null);
        finish();
    }

    @Override
    public void onClick(View arg0) {
        switch (arg0.getId()) {
            case R.id.left_button:
                MainActivity.needScan = false;
                postRpc("UnloadFunc", 1, new int[]{}, null, null);
                finish();
                break;
            case R.id.video_take_photo://拍照
                // Returns at once; the photo is saved on a background thread.
                getBitmap();
                // The confirmation is shown by the background thread once the photo is written.
                break;
            case R.id.hide_view:
                titleLayout.setVisibility(View.GONE);
                break;
            default:
                break;
        }
    }

    private void SetTimerTaskShowHide() {
        timerShow.schedule(new TimerTask() {
            @Override
            public void run() {
                // Runs on the Timer thread every 50 ms and only posts messages; all view changes
                // happen in MsgCallBack.
                Message msg;
                if (stopFlag)
                    return;

                if (titleLayout.getVisibility() == View.VISIBLE) {    //标题
                    cntTitle++;
                    // The title hides after 501 visible ticks, about 501 × 50 ms ≈ 25 s without a
                    // touch.
                    if (cntTitle > 500) {
                        msg = new Message();
                        msg.what = MSG_HIDE_VIDEO_TITLE;
                        mHandler.sendMessage(msg);
                        cntTitle = 0;
                    }
                } else {
                    cntTitle = 0;
                }
                msg = new Message();

                msg.what = MSG_SEND_TASK;
                mHandler.sendMessage(msg);

                timerCnt++;
                // MSG_HALF_SECOND goes out every 6 ticks, i.e. every 300 ms.
                if (timerCnt >= 6) {
                    msg = new Message();
                    msg.what = MSG_HALF_SECOND;
                    mHandler.sendMessage(msg);
                    timerCnt = 0;
                }
            }
        }, 0, 50);
    }

    /**
     * Main-thread handler for timer, switch and failure messages; it always returns true, so
     * unknown codes are consumed too.
     */
    class MsgCallBack implements Handler.Callback {
        @Override
        public boolean handleMessage(Message arg0) {
            switch (arg0.what) {
                case MSG_HIDE_VIDEO_TITLE:
                    titleLayout.setVisibility(View.GONE);
                    break;

                case MSG_SEND_TASK:
                    m_TaskFlag = !m_TaskFlag;
                    break;
                case MSG_PLAYTYPE_FAIL:
                    // Puts selectMode back to the value saved in selectModeBck.
                    selectMode = selectModeBck;
                    if(Instruction_number != 0 ){
                        Toast_xiaomi.setToast(getBaseContext(), R.string.play_fail);
                    }
                    break;
                case MSG_PLAYTYPE_SUCCESS:
                    break;
                case MSG_HALF_SECOND:
                    Heartbeat = Heartbeat + 1;
                    // A Heartbeat RPC goes out on the 7th MSG_HALF_SECOND, i.e. 7 × 300 ms ≈ 2.1
                    // s, while the activity is not paused.
                    if (Heartbeat > 6) {  // 定期发送心跳包
                        int[] integerArray = new int[]{};
                        // 请求数据
                        postRpc("Heartbeat", 1, integerArray, null, null);
                        Heartbeat = 0;
                    }
                    break;
            }
            return true;
        }
    }

    /**
     * Immutable pair of a name and an int action code, set once in the constructor.
     */
    public class Actions{
        private String name;
        private int action;
        public Actions(String _name, int _action) {
            this.name = _name;
            this.action = _action;
        }
        public String getName() {
            return name;
        }
        public int getAction() {
            return action;
        }
    }
}
