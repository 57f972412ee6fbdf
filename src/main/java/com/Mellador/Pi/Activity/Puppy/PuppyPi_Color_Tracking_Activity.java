/*
 * Shows a robot's color-tracking video in a WebView and drives the tracking over a WebSocket that
 * exchanges JSON commands with the device whose address arrives in the launching intent. onResume
 * loads the image stream from port 8080 and opens the socket on a background thread, sending an
 * enter request once connected. onPause and onDestroy close the socket and null the client, so
 * every send first checks that the client is non-null and open. A switch turns tracking on or off
 * and gates the red, green and blue buttons that pick a target color. A 50 ms timer feeds a
 * Handler that hides the video title after idle time and sends a periodic heartbeat.
 */
package com.Mellador.Pi.Activity.Puppy;

import android.app.Activity;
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
import android.widget.Toast;

import com.Mellador.Pi.GuidanceAtivity;
import com.Mellador.Pi.MainActivity;
import com.Mellador.Pi.R;
import com.Mellador.Pi.connect.JWebSocketClient;
import com.Mellador.Pi.connect.TcpSocket;
import com.Mellador.Pi.utils.DisplayUtils;
import com.Mellador.Pi.utils.JSONutils;
import com.Mellador.Pi.utils.Toast_xiaomi;
import com.Mellador.Pi.widget.ContactDialog;
import com.suke.widget.SwitchButton;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * State here is touched both on the main thread and on the timer thread, which reaches the views
 * only by posting messages to mHandler.
 */
public class PuppyPi_Color_Tracking_Activity extends Activity implements View.OnClickListener {

    /**
     * Message codes handled by MsgCallBack; the timer thread posts MSG_HIDE_VIDEO_TITLE,
     * MSG_SEND_TASK, MSG_HALF_SECOND and MSG_HIDE_HANDSHAKE.
     */
    public final static int MSG_HIDE_VIDEO_TITLE = 1;

    public final static int MSG_HIDE_HANDSHAKE = 2;

    public final static int MSG_SEND_TASK = 3;

    public final static int MSG_HIDE_ATTITUDE = 4;


    /**
     * Posted on every sixth 50 ms tick, that is once every 300 ms.
     */
    public final static int MSG_HALF_SECOND = 5;

    public final static int MSG_DISTANCE_UPDATA = 6;

    public final static int MSG_PLAYTYPE_SUCCESS = 7;

    public final static int MSG_PLAYTYPE_FAIL = 8;

    private RelativeLayout titleLayout;//视频顶部

    private WebView mVideoView;

    /**
     * Device address from the "deviceip" intent extra; the stream, snapshot and WebSocket
     * addresses are all built from it.
     */
    private String _deviceIp = "";

    private boolean m_TaskFlag;

    /**
     * Counts MSG_HALF_SECOND messages; the heartbeat goes out on the seventh and the count
     * restarts at zero.
     */
    private int Heartbeat = 0;

    private Handler mHandler;

    TcpSocket playTypeSocket = null;

    private LinearLayout videoLayout;
    private LinearLayout placeholder;
    private LinearLayout ll_color;

    private int timerCnt = 0;

    private int timerURL = 0;

    /**
     * Recreated in each onResume and set to null by disconnectAllSocket, so it is null while the
     * screen is paused.
     */
    JWebSocketClient client;
    private SwitchButton switchButton;

    /**
     * Mirrors the switch; the color buttons send a target only while it is true.
     */
    private boolean BooleanSwitchButton = false;


    private String url;
    private Bitmap bmp;
    private int selectMode = 0;
    private int selectModeBck = 0;

    /**
     * Ticks since the title was last shown; reset by touches on the main thread and by the timer
     * thread.
     */
    private int cntTitle = 0;

    /**
     * Runs the 50 ms task from SetTimerTaskShowHide on its own thread; it is cancelled in
     * onDestroy, after which a Timer cannot be scheduled again.
     */
    Timer timerShow = new Timer();

    /**
     * Set in onPause and cleared in onResume; while it is set, each timer tick returns at once.
     */
    private boolean stopFlag = false;
    private boolean url_one = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_puppypi_color_tracking);

        Log.e("VideoActivity", "onCreate");

        // Messages posted by the timer thread are handled here on the main thread, where views may
        // be changed.
        mHandler = new Handler(new MsgCallBack());

        titleLayout = (RelativeLayout) findViewById(R.id.titleView);

        mVideoView = (WebView) findViewById(R.id.video);
        // 手机适配
        double initialScale = Math.min(GuidanceAtivity.screenHigh * 100. / 480., (GuidanceAtivity.screenWidth * 7) * 100. / 6400.);

        // The scale is the smaller of screenHigh*100/480 and screenWidth*700/6400; for a screen
        // 1080 high and 1920 wide that is min(225, 210) = 210, truncated to an int percentage.
        mVideoView.setInitialScale((int) initialScale);//缩放百分比

        videoLayout = (LinearLayout) findViewById(R.id.video_layout);

        ll_color = (LinearLayout) findViewById(R.id.ll_color);

        switchButton = (SwitchButton) findViewById(R.id.switch_button);

        // Each toggle resets the color panel to its neutral background, since no target is chosen
        // yet, and sends set_running true or false only if the socket is open; the toast shows
        // either way.
        switchButton.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SwitchButton view, boolean isChecked) {
                BooleanSwitchButton = isChecked;
                ll_color.setBackground(getDrawable(R.drawable.vision_color_shape));

                if (isChecked) {
                    if (client != null && client.isOpen()) {
                        client.send(JSONutils.send_data("call_service", "object_tracking/set_running", "true"));
                    }
                    Toast.makeText(getBaseContext(), R.string.start_tracking, Toast.LENGTH_SHORT).show();

                } else {
                    if (client != null && client.isOpen()) {
                        client.send(JSONutils.send_data("call_service", "object_tracking/set_running", "false"));
                    }
                    Log.d("JWebSocketClient", "json : =" + JSONutils.send_data("call_service", "object_tracking/set_running", "false"));
                    Toast.makeText(getBaseContext(), R.string.stop_target_tracking, Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Read in onCreate so it is set before onResume, which builds every address from it.
        _deviceIp = getIntent().getStringExtra("deviceip");

        setVideoViewTouch();

        // The timer is started once for the activity's life; pausing only makes its ticks return
        // early.
        SetTimerTaskShowHide();
    }


    //当前界面失去焦点、切换成后台运行、锁屏
    @Override
    protected void onPause() {
        // Closing here, with a fresh client made in onResume, keeps one connection per visible
        // period.
        disconnectAllSocket();
        stopFlag = true;

        super.onPause();
    }

    @Override
    protected void onStop() {

        super.onStop();
    }

    //当前界面销毁
    @Override
    protected void onDestroy() {
        // Replaces the streaming page with empty content before the WebView is destroyed;
        // mVideoView is then nulled.
        mVideoView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
        mVideoView.clearCache(true);
        mVideoView.destroy();
        mVideoView = null;

        // Cancelling the timer first stops further ticks from scheduling messages before the
        // handler queue is cleared.
        timerShow.cancel();
        disconnectAllSocket();

        // A null token removes every pending callback and message for this handler.
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * 设置视频区域的触摸事件，用于显示视频上方标题
     **/
    public void setVideoViewTouch() {
        // Both listeners consume the touch by returning true, show the title and restart its hide
        // countdown.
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

                titleLayout.setVisibility(View.VISIBLE);

                cntTitle = 0;

                return true;
            }
        });
    }


    @Override
    protected void onResume() {
        // Rebuilt on each resume from _deviceIp; the WebView shows the result image topic served
        // on port 8080.
        url = "http://";
        url += _deviceIp;
        url += ":8080/stream?topic=/object_tracking/image_result";
        mVideoView.loadUrl(url);
        stopFlag = false;

        //嵌入式  ws 连接
        URI uri = URI.create("ws://" + _deviceIp +":9090");

        client = new JWebSocketClient(uri) {
            @Override
            public void onMessage(String message) {
                // Incoming messages are only logged; nothing on this screen reacts to replies.
                Log.e("JWebSClientService", message);
            }
        };

        //连接
        new Thread("sendThread") {
            public void run() {
                try {
                    // connectBlocking waits for the handshake, so it runs off the main thread; the
                    // enter request is sent only if the connection opened. A connect failure is
                    // printed and leaves the client unopened, so later sends are skipped.
                    client.connectBlocking();
                    if (client != null && client.isOpen()) {
                        client.send(JSONutils.send("call_service", "object_tracking/enter"));
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();

        super.onResume();
    }

    /**
     * Fetches one snapshot of the same image topic on a new thread, decodes it into bmp and writes
     * it as a JPEG at quality 100 into MainActivity.photofile_path. Any failure in download,
     * decode or write reaches the empty outer catch, so no toast appears.
     */
    private void getBitmap() {
        new Thread() {
            public void run() {
                try {
                    String url = "http://";
                    url += _deviceIp;
                    url += ":8080/snapshot?topic=/object_tracking/image_result";
                    InputStream ins = new URL(url).openStream();
                    if (ins != null) {
                        bmp = BitmapFactory.decodeStream(ins);
                        Log.d("niubility", "bmp : =" + bmp);
                        ins.close();
                        // The time part uses 24-hour hours with dashes, such as 10-20-30.
                        SimpleDateFormat dataFormat = new SimpleDateFormat("HH-mm-ss");
                        long lcc_time = System.currentTimeMillis();
                        String time = dataFormat.format(new Date(lcc_time));
                        // The new photo number is the highest existing one plus 1, e.g.
                        // "IMG _07  10-20-30.jpg" gives 8; names that do not fit are skipped.
                        int one = DisplayUtils.nextPhotoNumber(new File(MainActivity.photofile_path));
                        FileOutputStream photofile;
                        // Numbers below 10 get a leading zero: 8 gives "IMG _08  10-20-30.jpg",
                        // while 12 gives "IMG _12  10-20-30.jpg".
                        if (one < 10) {
                            photofile = new FileOutputStream(MainActivity.photofile_path + "/" + "IMG " + "_0" + one + "  " + time + ".jpg");
                        } else {
                            photofile = new FileOutputStream(MainActivity.photofile_path + "/" + "IMG " + "_" + one + "  " + time + ".jpg");
                        }
                        if (photofile != null) {
                            // close runs in finally, so the file handle is released even if
                            // compress throws; a flush failure is only printed.
                            try {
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
                            // Toasts must be shown from the main thread, so the message is posted
                            // with runOnUiThread.
                            runOnUiThread(() -> Toast.makeText(getBaseContext(), getString(R.string.video_take_photo_text) + MainActivity.photofile_path, Toast.LENGTH_LONG).show());
                        }
                    }
                } catch (Exception e) {
                }
            }
        }.start();
    }


    //关闭socket连接方法
    private void disconnectAllSocket() {

        // client is nulled in finally even when close throws, so every later send check sees null.
        try {
            if (client != null) {
                client.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            client = null;
        }

    }


    /**
     * 设置返回给用户。
     **/
    @Override
    public void onBackPressed() {
        // A zero x, y and yaw_rate velocity is published before the exit request; both are skipped
        // if the socket is closed, and the screen finishes either way.
        MainActivity.needScan = false;
        if (client != null && client.isOpen()) {
            controlAheadCmd(0, 0, 0);
            client.send(JSONutils.send("call_service", "object_tracking/exit"));
        }

        finish();
    }



    /**
     * 点击事件回调方法
     **/
    @Override
    public void onClick(View v) {
        // The color buttons send set_target with the color name only while tracking is switched
        // on, and tint the color panel to match; otherwise a toast asks to enable tracking first.
        switch (v.getId()) {

            case R.id.bt_red://按钮被点击了
                if (BooleanSwitchButton) {
                    if (client != null && client.isOpen()) {
                        client.send(JSONutils.object_tracking_data("call_service", "object_tracking/set_target", "red"));
                    }
                    Log.d("niubility", "JSONutils : = " + JSONutils.object_tracking_data("call_service", "object_tracking/set_target", "red"));
                    Toast_xiaomi.setToast(getBaseContext(), R.string.start_tracking_target);
                    ll_color.setBackground(getDrawable(R.drawable.fpv_color_shape_red));
                } else {
                    Toast.makeText(getBaseContext(), R.string.please_open_color_tracking, Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.bt_green://按钮被点击了
                if (BooleanSwitchButton) {
                    if (client != null && client.isOpen()) {
                        client.send(JSONutils.object_tracking_data("call_service", "object_tracking/set_target", "green"));
                    }
                    Toast_xiaomi.setToast(getBaseContext(), R.string.start_tracking_target);
                    ll_color.setBackground(getDrawable(R.drawable.fpv_color_shape_green));

                } else {
                    Toast.makeText(getBaseContext(), R.string.please_open_color_tracking, Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.bt_blue://按钮被点击了
                if (BooleanSwitchButton) {
                    if (client != null && client.isOpen()) {
                        client.send(JSONutils.object_tracking_data("call_service", "object_tracking/set_target", "blue"));
                    }
                    Toast_xiaomi.setToast(getBaseContext(), R.string.start_tracking_target);
                    ll_color.setBackground(getDrawable(R.drawable.fpv_color_shape_blue));

                } else {
                    Toast.makeText(getBaseContext(), R.string.please_open_color_tracking, Toast.LENGTH_SHORT).show();
                }
                break;

            case R.id.left_button://返回按钮被点击了

                // Same shutdown order as onBackPressed: zero velocity, exit request, then finish.
                MainActivity.needScan = false;
                if (client != null && client.isOpen()) {
                    controlAheadCmd(0, 0, 0);
                    client.send(JSONutils.send("call_service", "object_tracking/exit"));
                }
                finish();

                break;
            case R.id.video_take_photo://拍照情况下
                getBitmap();
                // The confirmation is shown by the background thread once the photo is written.
                break;
            case R.id.hide_view:
                titleLayout.setVisibility(View.GONE);

                break;

            case R.id.contact_button:
                ContactDialog.createDialog(getFragmentManager());
                break;

        }
    }


    /*
     * 发送控制指令
     */
    private void controlAheadCmd(double x, double y, double yaw_rate) {
        // Publishes a JSON object with op "publish" on the autogait velocity topic, whose msg
        // holds x, y and yaw_rate. It is sent only if the socket is open, and any JSON error is
        // ignored.
        Log.e("hiwonder2", "发送控制指令");

        try {
            JSONObject send_jsonObject = new JSONObject();

            send_jsonObject.put("op", "publish");

            send_jsonObject.put("topic", "/puppy_control/velocity/autogait");

            JSONObject msg = new JSONObject();

            msg.put("x", x);
            msg.put("y", y);
            msg.put("yaw_rate", yaw_rate);

            send_jsonObject.put("msg", msg);

            System.out.println(send_jsonObject.toString());

            if (client != null && client.isOpen()) {
                client.send(send_jsonObject.toString());
            }
        } catch (Exception e) {
        }

    }

    private void SetTimerTaskShowHide() {
        // Fires immediately and then every 50 ms. MSG_SEND_TASK goes out on every tick,
        // MSG_HALF_SECOND on every 6th (300 ms) and MSG_HIDE_HANDSHAKE on every 101st (about 5 s).
        timerShow.schedule(new TimerTask() {
            public void run() {
                if (stopFlag == true) {
                    return;
                }

                // The count runs only while the title is visible; after 501 visible ticks, about
                // 25 s, the hide message is posted. Any tick with the title hidden resets the
                // count.
                if (titleLayout.getVisibility() == View.VISIBLE) {
                    cntTitle++;
                    if (cntTitle > 500) {
                        Message message = new Message();
                        message.what = MSG_HIDE_VIDEO_TITLE;
                        mHandler.sendMessage(message);
                        cntTitle = 0;
                    }
                } else {
                    cntTitle = 0;
                }

                Message m = new Message();
                m.what = MSG_SEND_TASK;
                mHandler.sendMessage(m);

                timerCnt++;

                if (timerCnt >= 6) {
                    m = new Message();
                    m.what = MSG_HALF_SECOND;
                    mHandler.sendMessage(m);
                    timerCnt = 0;
                }

                timerURL++;

                if (timerURL > 100) {
                    m = new Message();
                    m.what = MSG_HIDE_HANDSHAKE;
                    mHandler.sendMessage(m);
                    timerURL = 0;
                }

            }
        }, 0, 50);
    }

    class MsgCallBack implements Handler.Callback {

        /**
         * Runs on the main thread; each case updates only counters, flags or the title view, and
         * returning true marks the message handled.
         */
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_SEND_TASK:
                    // Flips on every 50 ms tick.
                    m_TaskFlag = !m_TaskFlag;
                    break;
                case MSG_HALF_SECOND:
                    Heartbeat++;

                    // The seventh MSG_HALF_SECOND sends the heartbeat: 7 × 300 ms gives one
                    // heartbeat about every 2.1 s, skipped while the socket is closed.
                    if (Heartbeat > 6) {
                        if (client != null && client.isOpen()) {
                            client.send(JSONutils.Heartbeat_data("call_service", "object_tracking/heartbeat", "true"));
                        }
                        Log.d("niubility心跳", "cmd : =" + JSONutils.Heartbeat_data("call_service", "object_tracking/heartbeat", "true"));
                        Heartbeat = 0;
                    }
                    break;
                case MSG_PLAYTYPE_SUCCESS:
                    // On success the chosen mode becomes the backup; on failure the backup is
                    // restored into selectMode.
                    selectModeBck = selectMode;
                    break;
                case MSG_PLAYTYPE_FAIL:
                    selectMode = selectModeBck;
                    break;
                case MSG_HIDE_VIDEO_TITLE:
                    // Hides the title once it has stayed visible without a touch for the timer's
                    // count.
                    titleLayout.setVisibility(View.GONE);
                default:
                    break;
            }
            return true;
        }
    }


}
