/*
 * Shows the robot's processed camera stream in a WebView and drives a remote color-tracking
 * service over a WebSocket. onResume builds the stream URL and a new socket from the device IP
 * passed in the intent, then connects on a background thread and sends a mode-enter request.
 * Replies are parsed in handleRecvMsg and posted to the main-thread handler. The switch starts or
 * stops tracking, and the color buttons send a target only while it is on. A 50 ms timer feeds
 * counters that auto-hide the title bar and send heartbeats, all routed through MsgCallBack;
 * onPause closes the socket and idles the timer, and onDestroy tears everything down.
 */
package com.Mellador.Pi.Activity.ARM.ArmPiPro;

import android.app.Activity;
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
import android.widget.ImageView;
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

public class ArmPiProColorTrackingActivity extends Activity implements View.OnClickListener {
    /**
     * Codes handled by MsgCallBack: the timer task posts MSG_SEND_TASK, MSG_HALF_SECOND,
     * MSG_HIDE_HANDSHAKE and MSG_HIDE_VIDEO_TITLE, and handleRecvMsg posts MSG_PLAYTYPE_SUCCESS.
     */
    public static final int MSG_HIDE_VIDEO_TITLE = 1;
    public static final int MSG_HIDE_HANDSHAKE = 2;
    public static final int MSG_SEND_TASK = 3;
    public static final int MSG_HIDE_ATTITUDE = 4;
    public static final int MSG_HALF_SECOND = 5;
    public static final int MSG_DISTANCE_UPDATA = 6;
    public static final int MSG_PLAYTYPE_SUCCESS = 7;
    public static final int MSG_PLAYTYPE_FAIL=8;
    /**
     * Created anew in every onResume and set to null in disconnectAllSocket, so each use first
     * checks both null and isOpen; it is read from the UI, socket and timer-driven paths.
     */
    JWebSocketClient client;
    private SwitchButton switchButton;
    private WebView mVideoView;
    private ImageView imageView;
    private LinearLayout ll_color;
    private LinearLayout videoLayout;
    private RelativeLayout titleLayout;
    private LinearLayout placeholder;
    private Handler mHandler;
    private String _deviceIp = "";
    /**
     * Counts MSG_HALF_SECOND messages; a heartbeat goes out when it passes 6, so on every 7th
     * message.
     */
    private int Heartbeat = 0;  // 心跳计数
    TcpSocket playTypeSocket = null;
    private boolean m_TaskFlag;
    /**
     * Timer ticks since the last MSG_HALF_SECOND; resetting at 6 means one message per 6 × 50 =
     * 300 ms.
     */
    private int timerCnt = 0;
    private String url;
    /**
     * Timer ticks since the last MSG_HIDE_HANDSHAKE; it fires after 101 ticks, about every 5.05 s.
     */
    private int timerURL = 0;
    /**
     * Mirrors the switch state; the color buttons refuse to send a target while it is false.
     */
    private boolean BooleanSwitchButton = false;
    private int selectMode = 0;
    private int selectModeBck = 0;
    private Bitmap bmp;
    private FileOutputStream photofile;
    /**
     * Timer ticks the title bar has stayed visible; any touch on the video resets it, and it is
     * hidden after 501 ticks, about 25 s.
     */
    private int cntTitle = 0;
    /**
     * Started once in onCreate and cancelled only in onDestroy; its task runs on the Timer's own
     * thread, not the UI thread.
     */
    Timer timerShow = new Timer();
    /**
     * Set in onPause and cleared in onResume; while true the timer task returns at once, so no
     * counters advance and no messages are posted.
     */
    private boolean stopFlag = false;
    /**
     * Service name passed to every JSONutils builder (enter, exit, running, heartbeat) so all
     * requests address the same remote mode.
     */
    String service = "color_tracking";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_armpipro_color_tracking);
        Log.e("VideoActivity", "onCreate");
        // Built on the main thread, so MsgCallBack runs there; the timer and socket threads post
        // messages instead of changing views themselves.
        mHandler = new Handler(new MsgCallBack());
        titleLayout = findViewById(R.id.titleView);
        mVideoView = findViewById(R.id.video);
        // Initial zoom is the smaller of two percentages. Example: screenHigh 1080 and screenWidth
        // 2340 give 225 and about 261.2, so the scale is 225.
        double screenScale = Math.min((100.0*GuidanceAtivity.screenHigh/480),(3*100.0*GuidanceAtivity.screenWidth/2688));
        mVideoView.setInitialScale((int)screenScale);
        videoLayout = (LinearLayout) findViewById(R.id.video_layout);
        ll_color = findViewById(R.id.ll_color);
        placeholder = findViewById(R.id.placeholder);
        imageView = findViewById(R.id.gif_iv);
        Glide.with(this).load(R.drawable.loading).into(imageView);//加载gif图片
        switchButton = findViewById(R.id.switch_button);
        switchButton.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SwitchButton view, boolean isChecked) {
                // Stored before anything else so later color clicks see the new state; each toggle
                // also resets the frame to the neutral shape, clearing any color highlight.
                BooleanSwitchButton = isChecked;
                ll_color.setBackground(getDrawable(R.drawable.vision_color_shape));
                if (isChecked) {
                    // When the socket is not open the running command is dropped, but the state is
                    // still recorded and the toast still shown.
                    if (client != null && client.isOpen()){
                        client.send(JSONutils.sendRunning(service,true));
                    }
                    Toast.makeText(getBaseContext(), R.string.start_tracking, Toast.LENGTH_SHORT).show();
                } else {
                    if (client != null && client.isOpen()){
                        client.send(JSONutils.sendRunning(service,false));
                    }
                    Toast.makeText(getBaseContext(), R.string.stop_target_tracking, Toast.LENGTH_SHORT).show();
                }
            }
        });
        _deviceIp = getIntent().getStringExtra("deviceip");
        // Touch handling and the timer are set up once per activity, while the socket and stream
        // are rebuilt in each onResume.
        setVideoViewTouch();
        SetTimerTaskShowHide();
    }

    @Override
    protected void onPause() {
        // The socket is closed first; the timer itself keeps running but stays idle through
        // stopFlag until onResume.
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
        // Loading an empty page before destroy stops the stream; the field is nulled afterwards,
        // so nothing may touch the WebView after this point.
        mVideoView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
        mVideoView.clearCache(true);
        mVideoView.destroy();
        mVideoView = null;
        // Cancelling the timer stops new messages, and removeCallbacksAndMessages drops queued
        // ones that would otherwise touch views of a destroyed activity.
        timerShow.cancel();
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * Both listeners return true, so the touch is consumed and the WebView's own touch handling
     * does not run; each touch shows the title bar and restarts its auto-hide count.
     */
    public void setVideoViewTouch() {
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
        //video view
        url = "http://";
        // The stream URL is rebuilt on each resume from the IP given in the intent.
        url += _deviceIp;
        url += ":8080/stream?topic=/visual_processing/image_result";
        mVideoView.loadUrl(url);
        mVideoView.setBackgroundColor(Color.TRANSPARENT);
        stopFlag = false;
        // A fresh client is made each time because onPause closes and discards the previous one.
        URI uri = URI.create("ws://" + _deviceIp + ":9090");
        client = new JWebSocketClient(uri) {
            @Override
            public void onMessage(String message) {
                Log.e("JWebSClientService", message);
                handleRecvMsg(message);
            }
        };
        // connectBlocking waits for the handshake, so it runs off the UI thread; the enter request
        // is sent only once the connection is open, and any failure is only printed.
        new Thread("sendThread") {
            @Override
            public void run() {
                try {
                    client.connectBlocking();
                    if (client != null && client.isOpen()) {
                        client.send(JSONutils.modeEnter(service));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
        super.onResume();
    }

    /**
     * 处理接收的信息
     * */
    private void handleRecvMsg(String message) {
        // Runs on the socket's thread. Only a reply whose service contains "/color_tracking/enter"
        // with values.success true is acted on; other replies, false success and malformed JSON
        // (caught below) are ignored.
        Log.d("robotlog4", message);
        try {
            JSONObject json = new JSONObject(message);
            String service = json.getString("service");
            if (service.contains("/color_tracking/enter")) {
                JSONObject values = json.getJSONObject("values");
                Boolean success = Boolean.valueOf(values.getBoolean("success"));
                if (success){
                    // Posted to the handler so the placeholder is hidden on the UI thread.
                    Message msg = new Message();
                    msg.what = MSG_PLAYTYPE_SUCCESS;
                    mHandler.sendMessage(msg);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a call_service request: for "red" the object carries op call_service, type
     * /color_tracking/SetTarget, service /color_tracking/set_target and args {"data":"red"}. JSON
     * errors are swallowed and nothing is sent if the socket is closed.
     */
    private void sendColorTargetCmd(String cmd) {

        try {
            JSONObject json_sendcmd = new JSONObject();
            json_sendcmd.put("op", "call_service");
            json_sendcmd.put("type", "/color_tracking/SetTarget");
            json_sendcmd.put("service", "/color_tracking/set_target");

            JSONObject json_args = new JSONObject();
            json_args.put("data", cmd);
            json_sendcmd.put("args",json_args);

            System.out.println(json_sendcmd.toString() );
            if (client != null && client.isOpen()){
                client.send(json_sendcmd.toString());
            }
        } catch (Exception e) {
        }
    }
    /**
     * The finally block nulls the client even if close throws, so every later null check treats
     * the socket as gone.
     */
    private void disconnectAllSocket() {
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
     * Fetches one snapshot on a new thread and saves it as a JPEG; locking on the activity makes
     * rapid taps run one after another, so the shared bmp and photofile fields and the numbering
     * are not interleaved. Network and file errors are swallowed silently.
     */
    private void getBitmap() {

        new Thread() {
            @Override
            public void run() {
                synchronized (ArmPiProColorTrackingActivity.this) {
                try {
                    String imageUrl = "http://"+_deviceIp;
                    imageUrl += ":8080/snapshot?topic=/visual_processing/image_result";
                    URL url = new URL(imageUrl);
                    InputStream is = url.openStream();
                    if (is != null) {
                        bmp = BitmapFactory.decodeStream(is);
                        Log.d("niubility", "bmp : =" + bmp);
                        is.close();
                        // A failed decode yields null, and no file is created in that case.
                        if (bmp == null) {
                            return;
                        }
                        SimpleDateFormat sDateFormat = new SimpleDateFormat("HH-mm-ss");
                        String date = sDateFormat.format(new Date(System.currentTimeMillis()));

                        //--------获取序号--------
                        // The next number is one above the highest in the folder. Example: files
                        // numbered 03 and 07 give 8. Files of other names are skipped.
                        int temp = DisplayUtils.nextPhotoNumber(new File(MainActivity.photofile_path));
                        // Pads the number to two digits. Example: number 8 at 14:05:09 gives "IMG
                        // _08  14-05-09.jpg", while 12 gives "IMG _12  …".
                        if (temp < 10) {
                            photofile = new FileOutputStream(MainActivity.photofile_path + "/IMG _0" + temp + "  " + date + ".jpg");
                        } else {
                            photofile = new FileOutputStream(MainActivity.photofile_path + "/IMG _" + temp + "  " + date + ".jpg");
                        }

                        if (photofile != null) {
                            // Quality 100 is the highest JPEG setting; flush and close are
                            // attempted separately so a flush error still lets the stream close.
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
                            // The toast is posted to the UI thread because this code runs on the
                            // worker thread.
                            runOnUiThread(() -> Toast.makeText(getBaseContext(), getString(R.string.video_take_photo_text) + MainActivity.photofile_path, Toast.LENGTH_LONG).show());
                        }
                    }
                } catch (Exception e) {

                }
                }
            }
        }.start();

    }
    @Override
    public void onBackPressed() {
        // Tells the robot to leave the mode before finishing; if the socket is not open the
        // activity finishes anyway.
        if (client != null && client.isOpen()) {
            client.send(JSONutils.modeExit(service));
        }
        finish();
    }


    @Override
    public void onClick(View view) {
        // Dispatches by clicked view id; each of the three color cases highlights the frame in its
        // color and sends that color as the tracking target.
        switch (view.getId()) {
            case R.id.hide_view:
                titleLayout.setVisibility(View.GONE);
                break;
            case R.id.bt_red:
                // A target is accepted only while tracking is switched on; otherwise the user is
                // asked to enable it first.
                if (BooleanSwitchButton) {
                    Toast_xiaomi.setToast(getBaseContext(), R.string.start_tracking_target);
                    ll_color.setBackground(getDrawable(R.drawable.fpv_color_shape_red));
                    if (client != null && client.isOpen()){
                        sendColorTargetCmd("red");
                    }
                } else {
                    Toast.makeText(getBaseContext(), R.string.please_open_color_tracking, Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.bt_green:
                if (BooleanSwitchButton) {
                    Toast_xiaomi.setToast(getBaseContext(), R.string.start_tracking_target);
                    ll_color.setBackground(getDrawable(R.drawable.fpv_color_shape_green));
                    if (client != null && client.isOpen()){
                        sendColorTargetCmd("green");
                    }
                } else {
                    Toast.makeText(getBaseContext(), R.string.please_open_color_tracking, Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.bt_blue:
                if (BooleanSwitchButton) {
                    Toast_xiaomi.setToast(getBaseContext(), R.string.start_tracking_target);
                    ll_color.setBackground(getDrawable(R.drawable.fpv_color_shape_blue));
                    if (client != null && client.isOpen()){
                        sendColorTargetCmd("blue");
                    }
                } else {
                    Toast.makeText(getBaseContext(), R.string.please_open_color_tracking, Toast.LENGTH_SHORT).show();
                }
                break;
            // Same exit sequence as onBackPressed: exit request first, then finish.
            case R.id.left_button:
                if (client != null && client.isOpen()){
                    client.send(JSONutils.modeExit(service));
                }
                finish();
                break;
            case R.id.contact_button:
                //联系我们
                ContactDialog.createDialog(getFragmentManager());
                break;

            case R.id.video_take_photo:
                getBitmap();
                // The confirmation is shown by the background thread once the photo is written.
                break;
        }
    }
    /**
     * Runs every 50 ms from the start on the Timer thread. Per tick it advances three counters
     * (title hide after 501 ticks, MSG_HALF_SECOND every 6, MSG_HIDE_HANDSHAKE every 101) and
     * always posts MSG_SEND_TASK.
     */
    private void SetTimerTaskShowHide() {
        timerShow.schedule(new TimerTask() {
            @Override
            public void run() {

                if(stopFlag) {
                    return;
                }

                // Visibility is read here off the UI thread; a hidden bar keeps the count at zero,
                // so the 25 s countdown starts only when the bar is shown.
                if (titleLayout.getVisibility() == View.VISIBLE) {
                    cntTitle++;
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
                timerCnt++;
                if (timerCnt >= 6) {
                    Message msg1 = new Message();
                    msg1.what = MSG_HALF_SECOND;
                    mHandler.sendMessage(msg1);
                    timerCnt = 0;
                }
                timerURL++;
                if (timerURL > 100) {
                    Message msg2 = new Message();
                    msg2.what = MSG_HIDE_HANDSHAKE;
                    mHandler.sendMessage(msg2);
                    timerURL = 0;
                }
            }
        }, 0, 50);
    }
    /**
     * Handles messages on the main thread and always returns true, marking each one as handled;
     * MSG_HIDE_HANDSHAKE and MSG_HIDE_ATTITUDE take no action.
     */
    class MsgCallBack implements Handler.Callback {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_HIDE_VIDEO_TITLE:
                    titleLayout.setVisibility(View.GONE);
                    break;
                case MSG_PLAYTYPE_SUCCESS:
                    placeholder.setVisibility(View.GONE);
                    Toast_xiaomi.setToast(getBaseContext(), R.string.armpi_fpv_toast_3);
                    break;
                case MSG_PLAYTYPE_FAIL:
                    // Restores the mode saved in selectModeBck.
                    selectMode = selectModeBck;
                    break;
                case MSG_HIDE_HANDSHAKE:
                    break;
                case MSG_SEND_TASK:
                    // Flips once per 50 ms tick.
                    m_TaskFlag = !m_TaskFlag;
                    break;
                case MSG_HALF_SECOND:
                    Heartbeat ++;
                    // With MSG_HALF_SECOND every 300 ms, the heartbeat goes out every 7 × 300 =
                    // 2100 ms; it is skipped if the socket is closed, but the count still resets.
                    if (Heartbeat > 6){
                        if (client != null && client.isOpen()) {
                            client.send(JSONutils.sendHeartBeat(service));
                        }
                        Heartbeat = 0;
                    }
                    break;
                case MSG_HIDE_ATTITUDE:
                    break;
                default:
                    break;
            }
            return true;
        }
    }




}
