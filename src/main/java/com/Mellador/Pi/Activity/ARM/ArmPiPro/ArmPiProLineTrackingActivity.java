/*
 * Shows a live video stream from a device in a WebView and drives the device's "visual_patrol"
 * line-following service over a WebSocket. onResume loads the stream URL on port 8080 and opens a
 * fresh client on port 9090. A background thread connects that client and sends the mode-enter
 * request, and a successful enter reply is passed through mHandler to hide the loading
 * placeholder. The switch starts or stops tracking, and the color buttons set the target line
 * color only while it is on. A 50 ms Timer posts Handler messages that hide the title bar and pace
 * heartbeats, and it does nothing while stopFlag is set between onPause and onResume.
 */
package com.Mellador.Pi.Activity.ARM.ArmPiPro;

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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.Mellador.Pi.GuidanceAtivity;
import com.Mellador.Pi.MainActivity;
import com.Mellador.Pi.R;
import com.Mellador.Pi.connect.JWebSocketClient;
import com.Mellador.Pi.utils.DisplayUtils;
import com.Mellador.Pi.utils.JSONutils;
import com.Mellador.Pi.utils.Toast_xiaomi;
import com.Mellador.Pi.widget.ContactDialog;
import com.bumptech.glide.Glide;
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

public class ArmPiProLineTrackingActivity extends Activity implements View.OnClickListener {
    private RelativeLayout titleLayout;

    private WebView mVideoView;
    private LinearLayout placeholder;
    private ImageView gifImageView;

    private LinearLayout videoLayout;
    private LinearLayout ll_color;
    private LinearLayout ll_color_red;
    private LinearLayout ll_color_black;
    private LinearLayout ll_color_white;

    /**
     * Replaced with a new instance on every onResume and set to null in onPause, so each sender
     * checks for null and isOpen before sending.
     */
    JWebSocketClient client;//socket
    /**
     * Read from the "deviceip" Intent extra and used as the host for the HTTP stream, the snapshot
     * and the WebSocket URLs.
     */
    private String _deviceIp = "";

    public static final int MSG_HIDE_VIDEO_TITLE = 1; //自动隐藏视频标题栏
    public static final int MSG_HIDE_HANDSHAKE = 2; //握手
    public static final int MSG_SEND_TASK = 3; //控制任务
    public static final int MSG_HIDE_ATTITUDE = 4;
    public static final int MSG_HALF_SECOND = 5; //心跳计时
    public static final int MSG_DISTANCE_UPDATA = 6;
    public static final int MSG_PLAYTYPE_SUCCESS = 7;
    public static final int MSG_PLAYTYPE_FAIL = 8;

    /**
     * Built in onCreate on the main thread, so every message the timer and socket threads post is
     * handled where views may be changed.
     */
    private Handler mHandler;
    private boolean m_TaskFlag; //控制任务发送的标志

    /**
     * Counts MSG_HALF_SECOND messages between heartbeats and is only touched on the main thread.
     */
    private int Heartbeat = 0;

    private int timerCnt = 0;

    private String url = null;

    private SwitchButton switchButton;
    /**
     * Mirrors the switch state and gates the three color buttons in onClick.
     */
    private boolean BooleanSwitchButton = false;

    /**
     * Number of 50 ms timer ticks the title bar has stayed visible since the last touch; the timer
     * thread and the touch listeners both write it, so every access locks on the activity.
     */
    private int cntTitle = 0;
    /**
     * Created with the activity, scheduled once in onCreate and cancelled in onDestroy; a
     * cancelled Timer cannot be scheduled again.
     */
    Timer timerShow = new Timer();

    String service = "visual_patrol";


    /**
     * Set in onPause and cleared in onResume; while set, each timer tick returns at once, so no
     * title or heartbeat messages are posted.
     */
    private boolean stopFlag = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_armpipro_line_tracking);

        Log.e("VideoActivity", "onCreate");
        mHandler = new Handler(new MsgCallBack());
        titleLayout = findViewById(R.id.titleView);
        mVideoView = findViewById(R.id.video);

        // The zoom is the smaller of the two ratios, as a percentage, so the whole image fits; for
        // a 1080 x 2340 screen value1 = 225 and value2 ≈ 261.2, giving an initial scale of 225.
        double value1 = GuidanceAtivity.screenHigh * 100.0 / 480;   // 图像原始高度
        double value2 = GuidanceAtivity.screenWidth * 3 * 100.0 / 2688;   // 图像原始宽度
        double minPercent = Math.min(value1, value2);
        mVideoView.setInitialScale((int) minPercent);
        placeholder = findViewById(R.id.placeholder);
        gifImageView = findViewById(R.id.gif_iv);
        Glide.with(this).load(R.drawable.loading).into(gifImageView);

        videoLayout = findViewById(R.id.video_layout);


        ll_color = findViewById(R.id.ll_color);
        ll_color_red = findViewById(R.id.ll_color_red);
        ll_color_black = findViewById(R.id.ll_color_black);
        ll_color_white = findViewById(R.id.ll_color_white);

        switchButton = (SwitchButton) findViewById(R.id.switch_button);
        switchButton.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SwitchButton view, boolean isChecked) {
                // Stored before anything else so the color buttons see the new state at once.
                BooleanSwitchButton = isChecked;
                if (isChecked == true) {
                    if (client != null && client.isOpen()) {
                        client.send(JSONutils.sendRunning(service, true));
                    }
                    // The start toast shows even when no command could be sent, while the stop
                    // toast appears only after the stop command was sent.
                    Toast_xiaomi.setToast(getBaseContext(), R.string.tonypi_start_line);
                } else {
                    if (client != null && client.isOpen()) {
                        client.send(JSONutils.sendRunning(service, false));
                        Toast_xiaomi.setToast(getBaseContext(), R.string.tonypi_end_line);
                    }
                }
                // Any switch change resets the color indicators to the default panel, hiding the
                // red, black and white ones.
                ll_color.setVisibility(View.VISIBLE);
                ll_color_red.setVisibility(View.GONE);
                ll_color_black.setVisibility(View.GONE);
                ll_color_white.setVisibility(View.GONE);
            }
        });

        Intent intent = getIntent();
        _deviceIp = intent.getStringExtra("deviceip");

        setVideoViewTouch();
        SetTimerTaskShowHide();
    }

    @Override
    protected void onPause() {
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
        timerShow.cancel();
        mHandler.removeCallbacksAndMessages(null); //清空Handler缓存中的message对象
        super.onDestroy();
    }

    public void setVideoViewTouch() {
        // Both listeners return true, which consumes the touch, so a touch only shows the title
        // bar and restarts its hide countdown and the WebView gets no touch input of its own.
        videoLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Log.d("niubility", "点点点");
                titleLayout.setVisibility(View.VISIBLE);
                synchronized (ArmPiProLineTrackingActivity.this) {
                    cntTitle = 0;
                }
                return true;
            }
        });

        mVideoView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Log.d("niubility", "点点点");
                titleLayout.setVisibility(View.VISIBLE);
                synchronized (ArmPiProLineTrackingActivity.this) {
                    cntTitle = 0;
                }
                return true;
            }
        });
    }

    @Override
    protected void onResume() {
        url = "http://";
        url = url + _deviceIp + ":8080/stream?topic=/visual_processing/image_result";

        // The stream is reloaded on each resume, because onPause does not stop it but the socket
        // is rebuilt here.
        mVideoView.loadUrl(url);
        stopFlag = false;
        URI uri = URI.create("ws://" + _deviceIp + ":9090");
        client = new JWebSocketClient(uri) {
            @Override
            public void onMessage(String message) {
                Log.e("JWebSClientService", message);
                handleRecvMsg(message);
            }
        };
        // Captured locally so the thread keeps its own client; the later check against the field
        // skips the enter request when onPause has since nulled client or another resume has
        // replaced it.
        final JWebSocketClient sendClient = client;
        new Thread("sendThread") {
            @Override
            public void run() {
                try {
                    // Blocks this thread until the connection opens or fails, which is why it does
                    // not run on the main thread.
                    sendClient.connectBlocking();//连接服务器
                    if (sendClient.isOpen() && sendClient == client) {
                        sendClient.send(JSONutils.modeEnter(service));
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();

        super.onResume();
    }

    /**
     * Runs on the socket's thread, so it changes no views and posts MSG_PLAYTYPE_SUCCESS instead.
     * Only replies whose service contains "/visual_patrol/enter" and whose values.success is true
     * have any effect; other messages are ignored, and malformed JSON or a missing key is caught
     * and printed.
     */
    private void handleRecvMsg(String jsonStr) {
        try {
            JSONObject msg = new JSONObject(jsonStr);

            String serviceRecv = msg.getString("service");
            if (serviceRecv.contains("/visual_patrol/enter")) {
                JSONObject data = msg.getJSONObject("values");
                if (Boolean.valueOf(data.getBoolean("success"))) {
                    Message uiMsg = new Message();
                    uiMsg.what = MSG_PLAYTYPE_SUCCESS;
                    mHandler.sendMessage(uiMsg);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fetches a single frame from the snapshot endpoint of the same topic as the live stream and
     * saves it as a numbered JPEG in MainActivity.photofile_path.
     */
    private void getBitmap() {
        new Thread() {
            @Override
            public void run() {
                try {
                    String ip = "http://" + _deviceIp + ":8080/snapshot?topic=/visual_processing/image_result";
                    InputStream inputStream = new URL(ip).openStream();
                    if (inputStream != null) {
                        Bitmap bmp = BitmapFactory.decodeStream(inputStream);
                        Log.d("niubility", "bmp : =" + bmp);
                        inputStream.close();
                        // A stream that does not decode gives null, and the thread ends with no
                        // file and no toast.
                        if (bmp == null) return;

                        try {
                            SimpleDateFormat formatter = new SimpleDateFormat("HH-mm-ss");
                            Date curDate = new Date(System.currentTimeMillis());//获取当前时间
                            String timeStamp = formatter.format(curDate);
                            // 取已有照片的最大序号加一作为新序号
                            int count = DisplayUtils.nextPhotoNumber(new File(MainActivity.photofile_path));

                            // Numbers below 10 get a leading zero, so 9 becomes "IMG _09" and 12
                            // becomes "IMG _12". The two spaces before the time must stay, because
                            // DisplayUtils.nextPhotoNumber depends on them.
                            FileOutputStream photofile;
                            if (count < 10) {
                                photofile = new FileOutputStream(MainActivity.photofile_path + "/IMG _0" + count + "  " + timeStamp + ".jpg");
                            } else {
                                photofile = new FileOutputStream(MainActivity.photofile_path + "/IMG _" + count + "  " + timeStamp + ".jpg");
                            }

                            if (!(photofile == null)) {
                                // Quality 100 is the highest JPEG setting.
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
                                // The toast is posted to the main thread because this code runs on
                                // the download thread. Any exception in the download or the write
                                // ends the thread without a message.
                                runOnUiThread(() -> Toast.makeText(getBaseContext(), getString(R.string.video_take_photo_text) + MainActivity.photofile_path, Toast.LENGTH_LONG).show());
                            }
                        } catch (Exception e) {
                        }
                    }
                } catch (Exception e) {
                }
            }
        }.start();
    }

    private void disconnectAllSocket() {
        //Socket 断开
        try {
            if (client != null)
                client.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Done in finally so the field is cleared even if close throws, and later null checks
            // skip the old connection.
            client = null;
        }

    }

    /**
     * Sends
     * {"op":"call_service","type":"/visual_patrol/SetTarget","service":"/visual_patrol/set_target","args":{"data":<color>}};
     * if the socket is not open, the command is dropped and nothing is reported.
     */
    private void sendColorTargetCmd(String data) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("op", "call_service");
            jsonObject.put("type", "/visual_patrol/SetTarget");
            jsonObject.put("service", "/visual_patrol/set_target");
            JSONObject jsonData = new JSONObject();
            jsonData.put("data", data);
            jsonObject.put("args", jsonData);
            System.out.println(jsonObject.toString());
            if (client != null && client.isOpen()) {
                client.send(jsonObject.toString());
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void onBackPressed() {
        // The exit request is sent only while the socket is open; the socket itself is closed
        // afterwards in onPause.
        if (client != null && client.isOpen()) {
            client.send(JSONutils.modeExit(service));
        }
        finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.left_button:
                if (client != null && client.isOpen()) {
                    client.send(JSONutils.modeExit(service));
                }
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

            case R.id.bt_red:
                // With tracking on, the color is sent and only the matching indicator panel is
                // shown. With tracking off, nothing is sent and the user is asked to turn tracking
                // on first.
                if (BooleanSwitchButton == true) {
                    if (client != null && client.isOpen()) {
                        sendColorTargetCmd("red");
                    }
                    Toast_xiaomi.setToast(getBaseContext(), R.string.tonypi_start_line_toast);
                    ll_color.setVisibility(View.GONE);
                    ll_color_red.setVisibility(View.VISIBLE);
                    ll_color_black.setVisibility(View.GONE);
                    ll_color_white.setVisibility(View.GONE);
                } else {
                    Toast.makeText(getBaseContext(), R.string.please_open_line_tracking, Toast.LENGTH_SHORT).show();

                }
                break;

            case R.id.bt_black:
                if (BooleanSwitchButton == true) {
                    if (client != null && client.isOpen()) {
                        sendColorTargetCmd("black");
                    }
                    Toast_xiaomi.setToast(getBaseContext(), R.string.tonypi_start_line_toast);
                    ll_color.setVisibility(View.GONE);
                    ll_color_red.setVisibility(View.GONE);
                    ll_color_black.setVisibility(View.VISIBLE);
                    ll_color_white.setVisibility(View.GONE);
                } else {
                    Toast.makeText(getBaseContext(), R.string.please_open_line_tracking, Toast.LENGTH_SHORT).show();
                }

                break;
            case R.id.bt_white:
                if (BooleanSwitchButton == true) {
                    if (client != null && client.isOpen()) {
                        sendColorTargetCmd("white");
                    }
                    Toast_xiaomi.setToast(getBaseContext(), R.string.tonypi_start_line_toast);
                    ll_color.setVisibility(View.GONE);
                    ll_color_red.setVisibility(View.GONE);
                    ll_color_black.setVisibility(View.GONE);
                    ll_color_white.setVisibility(View.VISIBLE);
                } else {
                    Toast.makeText(getBaseContext(), R.string.please_open_line_tracking, Toast.LENGTH_SHORT).show();
                }

                break;

        }
    }

    /**
     * Handles, on the main thread, the messages posted by the timer and the socket thread.
     */
    class MsgCallBack implements Handler.Callback {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_HIDE_VIDEO_TITLE:
                    titleLayout.setVisibility(View.GONE);
                    break;
                case MSG_HIDE_HANDSHAKE:
                    break;
                case MSG_SEND_TASK:
                    m_TaskFlag = !m_TaskFlag;
                    break;
                case MSG_HIDE_ATTITUDE:
                    break;
                case MSG_PLAYTYPE_SUCCESS:
                    // Hides the loading placeholder once the device has confirmed the enter
                    // request.
                    placeholder.setVisibility(View.GONE);
                    Toast_xiaomi.setToast(getBaseContext(), R.string.armpi_fpv_toast_3);
                    break;
                case MSG_PLAYTYPE_FAIL:
                    break;
                case MSG_HALF_SECOND:
                    Heartbeat++;
                    // MSG_HALF_SECOND arrives every 300 ms and the counter resets when it passes
                    // 6, so a heartbeat goes out on every 7th message, about every 2.1 s.
                    if (Heartbeat > 6) {
                        Heartbeat = 0;
                        if (client != null && client.isOpen()) {
                            client.send(JSONutils.sendHeartBeat(service));
                        }
                    }
                    break;
            }
            return true;
        }
    }

    /**
     * A single 50 ms task drives two counters: the title bar hides after 501 ticks in a row while
     * it is visible, about 25 s with no touch, and a heartbeat tick is posted every 6 ticks.
     */
    private void SetTimerTaskShowHide() {
        timerShow.schedule(new TimerTask() {
            @Override
            public void run() {
                if (stopFlag) {
                    return;
                }
                synchronized (ArmPiProLineTrackingActivity.this) {
                    if (titleLayout.getVisibility() == View.VISIBLE) {
                        cntTitle++;
                        // The counter is reset here and by each touch, so only an untouched
                        // stretch leads to a hide.
                        if (cntTitle > 500) {
                            Message uiMsg = new Message();
                            uiMsg.what = MSG_HIDE_VIDEO_TITLE;
                            mHandler.sendMessage(uiMsg);
                            cntTitle = 0;
                        }
                    } else {
                        // A hidden title restarts the count, so the next time it is shown it gets
                        // the full delay.
                        cntTitle = 0;
                    }
                }

                // Posted on every tick, so the task flag flips every 50 ms.
                Message uiMsg = new Message();
                uiMsg.what = MSG_SEND_TASK;
                mHandler.sendMessage(uiMsg);

                timerCnt++;
                // 6 ticks × 50 ms = 300 ms between MSG_HALF_SECOND messages.
                if (timerCnt >= 6) {
                    Message heartbeat = new Message();
                    heartbeat.what = MSG_HALF_SECOND;
                    mHandler.sendMessage(heartbeat);
                    timerCnt = 0;
                }
            }
        }, 0, 50);
    }
}
