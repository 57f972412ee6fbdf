/*
 * Shows the arm's camera stream in a WebView and lets the user turn the device's voice-command
 * mode on and off, sending HTTP RPC calls to port 9030 of the IP passed in the launching intent.
 * onResume loads the stream and posts LoadFunc, the switch posts StartFunc or StopFunc, and back
 * or the left button post UnloadFunc and finish. A 50 ms Timer feeds messages to a main-thread
 * Handler, which hides the title bar after inactivity and posts a periodic Heartbeat RPC. onPause
 * sets stopFlag to pause the timer ticks and onResume clears it, while a photo button saves a port
 * 8080 snapshot as a JPEG on a background thread.
 */
package com.Mellador.Pi.Activity.ARM.ArmPi;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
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

public class ArmPi_Voice_Control_Activity extends Activity implements View.OnTouchListener, View.OnClickListener {
    /**
     * Values for Message.what; the timer and the switch listener send them and MsgCallBack
     * dispatches on them.
     */
    public static final int MSG_DISTANCE_UPDATA = 6;
    public static final int MSG_PLAYTYPE_FAIL = 8;
    public static final int MSG_PLAYTYPE_SUCCESS = 7;
    public static final int MSG_HIDE_VIDEO_TITLE = 1;
    public static final int MSG_HIDE_HANDSHAKE = 2;
    public static final int MSG_SEND_TASK = 3;
    public static final int MSG_HIDE_ATTITUDE = 4;
    public static final int MSG_HALF_SECOND = 5;
    private String _deviceIp = "";
    private WebView mVideoView;
    private Handler mHandler;
    private boolean m_TaskFlag;
    /**
     * Counts MSG_HALF_SECOND messages and is reset to 0 each time the Heartbeat RPC is posted.
     */
    private int Heartbeat = 0;
    TcpSocket playTypeSocket = null;
    /**
     * Counts 50 ms timer ticks between MSG_HALF_SECOND messages, running 0 to 5 before wrapping.
     */
    private int timerCnt = 0;
    private RelativeLayout titleLayout;
    private String url, urll;
    private LinearLayout videoLayout;
    private SwitchButton switchButton;
    private boolean BooleanSwitchButton = false;//开始获取语音指令按钮
    /**
     * Stays 0 until the switch is first toggled, then becomes 4 when turned on and 5 when turned
     * off; MSG_PLAYTYPE_FAIL shows its toast only when it is nonzero.
     */
    private int Instruction_number = 0;
    private int selectMode = 0;
    private int selectModeBck = 0;
    private Bitmap bmp;
    private FileOutputStream photofile;
    /**
     * Ticks the title bar has stayed visible since the last touch on the video area.
     */
    private int cntTitle = 0;
    Timer timerShow = new Timer();
    /**
     * Set in onPause so the timer task returns at once, and cleared in onResume; the Timer itself
     * keeps running until onDestroy.
     */
    private boolean stopFlag = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_armpi_voice_control);
        Log.e("VideoActivity", "onCreate");

        mHandler = new Handler(new MsgCallBack());
        titleLayout = findViewById(R.id.titleView);


        mVideoView = findViewById(R.id.video);
        // setInitialScale takes a percentage, so the smaller fit wins: a 1080 by 2340 screen gives
        // h = 225 and w = 2340 * 700 / 5760 ≈ 284.4, so the page starts at 225%.
        double h = GuidanceAtivity.screenHigh * 100.0 / 480;
        double w = GuidanceAtivity.screenWidth * 100.0 * 7 / 5760;
        mVideoView.setInitialScale((int) (Math.min(h, w)));

        videoLayout = findViewById(R.id.video_layout);

        switchButton = findViewById(R.id.switch_button);//开始语音指令
        // Each toggle records the new state, sets Instruction_number and posts StartFunc or
        // StopFunc with an empty index array, then shows a begin or end toast.
        switchButton.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SwitchButton view, boolean isChecked) {
                BooleanSwitchButton = isChecked;
                if (isChecked) {
                    Instruction_number = 4;
                    Message msg = new Message();
                    msg.what = MSG_PLAYTYPE_SUCCESS;
                    mHandler.sendMessage(msg);
                    int[] index = {};
                    postRpc("StartFunc", 1, index, null, null);
                    Toast_xiaomi.setToast(ArmPi_Voice_Control_Activity.this.getBaseContext(), R.string.armpi_switch_voice_begin_tip);
                } else {
                    Instruction_number = 5;
                    int[] index = {};
                    postRpc("StopFunc", 1, index, null, null);
                    Toast_xiaomi.setToast(ArmPi_Voice_Control_Activity.this.getBaseContext(), R.string.armpi_switch_voice_end_tip);
                }
            }
        });
        Intent intent = getIntent();
        // The device IP feeds every URL built later, the stream, snapshot and RPC ones alike.
        _deviceIp = intent.getStringExtra("deviceip");
        // Touch handling and the timer are set up only after all views are found, because both use
        // titleLayout.
        setVideoViewTouch();
        SetTimerTaskShowHide();


    }

    @Override
    protected void onPause() {
        // Closing sockets before setting stopFlag leaves nothing open while the activity is
        // paused.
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
        // The timer is cancelled first so no new messages are queued while the WebView is torn
        // down.
        timerShow.cancel();
        // Loading blank content stops the running stream before the WebView is destroyed.
        mVideoView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
        mVideoView.clearCache(true);
        mVideoView.destroy();
        mVideoView = null;
        // Drops queued messages so a pending MSG_HIDE_VIDEO_TITLE cannot touch views after
        // destruction.
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        if (event.getAction() != MotionEvent.ACTION_DOWN) {
            event.getAction();
        }
        // Returning false leaves the event unconsumed, so other listeners still receive it.
        return false;

    }


    public void setVideoViewTouch() {
        videoLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Any touch on the video area shows the title bar and restarts its hide countdown;
                // returning true consumes the event.
                titleLayout.setVisibility(View.VISIBLE);
                cntTitle = 0;
                return true;
            }
        });
    }

    /**
     * 加载视频流，并通知设备加载语音控制功能
     */
    @Override
    protected void onResume() {
        Log.e("VideoActivity", "onResume");
        url = "http://";
        url += _deviceIp;
        url += ":8080/?action=stream";
        // The stream is reloaded on every resume, so it restarts after the activity returns from
        // the background.
        mVideoView.loadUrl(url);
        mVideoView.setBackgroundColor(0);
        super.onResume();

        stopFlag = false;
        int[] i = {5};
        // Tells the device which function to load; the RPC is posted on every resume, not only the
        // first.
        postRpc("LoadFunc", 1, i, null, null);


    }

    /**
     * Runs on its own thread because it opens a network stream. Any exception ends the thread
     * silently and no photo is saved; files of other names in the photo folder are skipped.
     */
    private void getBitmap() {
        new Thread() {
            public void run() {
                // Locking on the activity makes repeated photo taps run one after another, so they
                // do not share bmp and photofile at the same time.
                synchronized (ArmPi_Voice_Control_Activity.this) {
                try {
                    URL urlT;
                    String url2 = "http://";
                    url2 += _deviceIp;
                    url2 += ":8080/?action=snapshot";
                    urlT = new URL(url2);
                    InputStream is = urlT.openStream();
                    if (is != null) {
                        bmp = BitmapFactory.decodeStream(is);
                        Log.d("niubility", "bmp : =" + bmp);
                        is.close();
                        // If the stream cannot be decoded, the thread ends here and no file is
                        // created.
                        if (bmp == null) return;
                        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH-mm-ss");
                        String filename = simpleDateFormat.format(new Date(System.currentTimeMillis()));
                        // 取已有照片的最大序号加一作为新序号
                        // The number is read between the first "_" and the first double space,
                        // so new names must keep that exact layout; other names are skipped.
                        int filecount = DisplayUtils.nextPhotoNumber(new File(MainActivity.photofile_path));
                        // Numbers below 10 get a leading zero: 7 gives "IMG _07  14-05-33.jpg",
                        // while 12 gives "IMG _12  14-05-33.jpg".
                        if (filecount < 10)
                            photofile = new FileOutputStream(MainActivity.photofile_path + "/IMG _" + 0 + filecount + "  " + filename + ".jpg");
                        else
                            photofile = new FileOutputStream(MainActivity.photofile_path + "/IMG _" + filecount + "  " + filename + ".jpg");
                        if (photofile != null) {
                            // Quality 100 writes the JPEG with the least compression.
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
                            // Toasts must be shown on the main thread, so the message is posted
                            // there from the worker.
                            runOnUiThread(() -> Toast.makeText(ArmPi_Voice_Control_Activity.this.getBaseContext(), getString(R.string.video_take_photo_text) + MainActivity.photofile_path, Toast.LENGTH_LONG).show());
                        }

                    }

                } catch (Exception e) {
                }
                }

            }
        }.start();

    }

    /**
     * Rebuilds the base URL from _deviceIp on each call, then sends func with the given arrays
     * through ZyNetHttps, tagged with this activity; every caller shown passes type 1 and null str
     * and pwm.
     */
    private void postRpc(String func, int type, int[] index, String[] str, float[] pwm) {
        urll = "http://";
        urll += _deviceIp;
        urll += ":9030/";
        ZyNetHttps.getInstances().newBuilder(urll, func)
                .tag(this)
                .type(type)
                .params_array(index, str, pwm)
                .RPC();
    }

    private void disconnectAllSocket() {
        if (playTypeSocket != null) {
            // Nulling the reference after Close makes a second call do nothing.
            playTypeSocket.Close();
            playTypeSocket = null;
        }
    }


    @Override
    public void onBackPressed() {
        // Does not call super; finish ends the activity after UnloadFunc is posted, the same steps
        // the left button takes.
        MainActivity.needScan = false;//关闭扫描线程
        int[] i = {};
        postRpc("UnloadFunc", 1, i, null, null);


        finish();
    }

    /**
     * 自定义消息回调接口
     */
    class MsgCallBack implements Handler.Callback {
        @Override
        public boolean handleMessage(Message msg) {

            switch (msg.what) {
                case MSG_SEND_TASK:
                    // Flips on every 50 ms tick.
                    m_TaskFlag = !m_TaskFlag;
                    break;
                case MSG_HALF_SECOND:
                    Heartbeat++;
                    // MSG_HALF_SECOND arrives every 300 ms, so the RPC goes out on the seventh
                    // message, about every 2.1 seconds.
                    if (Heartbeat > 6) {
                        int[] i = {};
                        postRpc("Heartbeat", 1, i, null, null);
                        Heartbeat = 0;
                    }
                    break;
                case MSG_HIDE_VIDEO_TITLE:
                    titleLayout.setVisibility(View.GONE);
                    break;

                case MSG_PLAYTYPE_SUCCESS:


                    break;
                case MSG_PLAYTYPE_FAIL:
                    // Puts back the saved mode, since the play request did not take effect.
                    selectMode = selectModeBck;
                    if (Instruction_number != 0)
                        Toast_xiaomi.setToast(ArmPi_Voice_Control_Activity.this.getBaseContext(), R.string.play_fail);
                    break;
                case MSG_HIDE_HANDSHAKE:

                    break;
                default:
                    break;
            }
            return true;
        }
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Same exit path as onBackPressed.
            case R.id.left_button:
                MainActivity.needScan = false;//关闭扫描线程
                int[] i = {};
                postRpc("UnloadFunc", 1, i, null, null);

                finish();

                break;
            case R.id.hide_view:
                titleLayout.setVisibility(View.GONE);
                break;
            case R.id.video_take_photo:
                getBitmap();
                // The confirmation is shown by the background thread once the photo is written.
                break;
            case R.id.bt_voice:
                //弹出语音指令提示框
                LayoutInflater inflater = LayoutInflater.from(this);
                View dialogView = inflater.inflate(R.layout.dialog_armpi_voice_instruction, null);
                // A new dialog is built on every tap from the voice-instruction layout.
                AlertDialog myDialog = new AlertDialog.Builder(this).setView(dialogView).create();
                myDialog.show();
                break;
            default:
                break;
        }
    }


    private void SetTimerTaskShowHide() {
        // Starts at once and repeats every 50 ms on the Timer's own thread, so it changes views
        // only by sending messages to mHandler.
        timerShow.schedule(new TimerTask() {
            @Override
            public void run() {
                if (stopFlag) return;
                if (titleLayout.getVisibility() == View.VISIBLE) {
                    cntTitle++;

                    // At 50 ms a tick, the bar hides after 501 ticks, about 25 seconds without a
                    // touch.
                    if (cntTitle > 500) {
                        Message m = new Message();
                        m.what = MSG_HIDE_VIDEO_TITLE;
                        mHandler.sendMessage(m);
                        cntTitle = 0;
                    }
                } else {
                    cntTitle = 0;
                }

                Message msg = new Message();
                msg.what = MSG_SEND_TASK;
                mHandler.sendMessage(msg);

                timerCnt++;
                // Six 50 ms ticks make the 300 ms period of MSG_HALF_SECOND.
                if (timerCnt >= 6) {//300ms
                    Message msg2 = new Message();
                    msg2.what = MSG_HALF_SECOND;
                    mHandler.sendMessage(msg2);
                    timerCnt = 0;
                }

            }
        }, 0L, 50L);
    }

    /**
     * Pairs a name with an integer action code; both are set once in the constructor and only read
     * after that.
     */
    public class Actions {
        private String name;
        private int action;

        public Actions(String name, int action) {
            this.name = name;
            this.action = action;
        }

        public String getName() {
            return name;
        }


        public int getAction() {
            return action;
        }

    }
}
