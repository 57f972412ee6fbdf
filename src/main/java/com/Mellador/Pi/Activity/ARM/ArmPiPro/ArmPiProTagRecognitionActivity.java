/*
 * Shows a robot camera's live AprilTag detection stream in a WebView and drives the matching
 * detection service over a WebSocket to the same device. onResume loads the stream and opens a
 * fresh socket, which sends a mode-enter request once connected; onPause and onDestroy close it
 * again. A 50 ms Timer task only counts ticks and posts messages, and MsgCallBack turns them into
 * UI changes and periodic heartbeats on the main thread. A switch starts or stops recognition, and
 * a button saves a snapshot from the device as a numbered JPEG.
 */
package com.Mellador.Pi.Activity.ARM.ArmPiPro;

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

public class ArmPiProTagRecognitionActivity extends Activity implements View.OnClickListener {
    /**
     * Message codes posted to mHandler; the timer task and the socket callback produce them and
     * MsgCallBack acts on them on the main thread.
     */
    public static final int MSG_HIDE_VIDEO_TITLE = 0x01;
    public static final int MSG_HIDE_HANDSHAKE = 0x02;
    public static final int MSG_SEND_TASK = 0x03;
    public static final int MSG_HIDE_ATTITUDE = 0x04;
    public static final int MSG_HALF_SECOND = 0x05;
    public static final int MSG_DISTANCE_UPDATA = 0x06;
    public static final int MSG_PLAYTYPE_SUCCESS = 0x07;
    public static final int MSG_PLAYTYPE_FAIL = 0x08;
    private Handler mHandler;
    private RelativeLayout titleLayout;
    private WebView mVideoView;

    private LinearLayout videoLayout;
    private SwitchButton switchButton;

    /**
     * Device address from the "deviceip" extra; port 8080 serves the video stream and snapshots,
     * port 9090 the WebSocket.
     */
    private String _deviceIp = "";
    /**
     * Counts MSG_HALF_SECOND messages between heartbeats.
     */
    private int Heartbeat = 0;
    private String url;
    /**
     * timerCnt, timerURL and cntTitle each count 50 ms timer ticks toward their own threshold.
     */
    private int timerCnt = 0;
    private int timerURL = 0;
    private boolean m_TaskFlag;
    private int selectMode = 0;
    private int selectModeBck = 0;
    private int cntTitle = 0;
    private LinearLayout ll_color;
    private ImageView gifImageView;
    private LinearLayout placeholder;
    private Bitmap bmp;
    Timer timerShow = new Timer();
    /**
     * Set in onPause so the timer task posts nothing while the screen is paused; cleared again in
     * onResume.
     */
    private boolean stopFlag = false;
    //websocket
    JWebSocketClient client;

    /**
     * Service name placed in every JSON request sent over the socket.
     */
    private String service = "apriltag_detect";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_armpipro_tag_recognition);
        Log.e("VideoActivity", "onCreate");
        mHandler = new Handler(new MsgCallBack());
        titleLayout = (RelativeLayout) findViewById(R.id.titleView);
        mVideoView = (WebView) findViewById(R.id.video);
        // Fits the 640x480 stream into the full screen height and 70% of the width, as a percent
        // scale; for a 1920x1080 screen the values are 225 and 210, so 210% is used.
        double screenSzie = Math.min((GuidanceAtivity.screenHigh * 100.0) / 480.0, (GuidanceAtivity.screenWidth * 7 * 100.0) / (640 * 10.0));
        mVideoView.setInitialScale((int) screenSzie);
        videoLayout = (LinearLayout) findViewById(R.id.video_layout);
        ll_color = (LinearLayout) findViewById(R.id.ll_color);
        placeholder = findViewById(R.id.placeholder);
        gifImageView = findViewById(R.id.gif_iv);
        Glide.with(this).load(R.drawable.loading).into(gifImageView);

        switchButton = findViewById(R.id.switch_button);
        switchButton.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SwitchButton view, boolean isChecked) {
                // The toast below is shown even when no open socket exists and the request is
                // dropped.
                if (client != null && client.isOpen()) {
                    // Tell the service to start or stop recognition
                    client.send(JSONutils.sendRunning(service, isChecked));
                }
                if (isChecked) {
                    Toast.makeText(getBaseContext(), R.string.start_recognition, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(getBaseContext(), R.string.stop_recognition, Toast.LENGTH_SHORT).show();
                }
            }
        });

        _deviceIp = getIntent().getStringExtra("deviceip");
        setVideoViewTouch();
        // Started once here and cancelled only in onDestroy, so the timer keeps running across
        // pause and resume.
        SetTimerTaskShowHide();
    }

    @Override
    protected void onResume() {
        // Runs on every resume because onPause has closed the previous socket.
        url = "http://";
        url = url + _deviceIp + ":8080/stream?topic=/visual_processing/image_result";
        mVideoView.loadUrl(url);
        stopFlag = false;
        URI uri = URI.create("ws://" + _deviceIp + ":9090");
        final JWebSocketClient newClient = new JWebSocketClient(uri) {
            @Override
            public void onMessage(String message) {
                Log.e("JWebSClientService", message);
                handleRecvMsg(message);
            }
        };
        // Publishing the new client here lets onPause close it even before it has connected.
        client = newClient;
        new Thread("sendThread") {
            @Override
            public void run() {
                try {
                    // connectBlocking waits for the handshake, so it runs off the main thread.
                    newClient.connectBlocking();
                    // If the screen was paused or resumed again while connecting, client no longer
                    // refers to this socket and the mode-enter request is not sent.
                    if (newClient.isOpen() && newClient == client) {
                        newClient.send(JSONutils.modeEnter(service));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
        super.onResume();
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
        // Replaces the stream page with an empty document before the view is destroyed.
        mVideoView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
        mVideoView.clearCache(true);
        mVideoView.destroy();
        mVideoView = null;
        timerShow.cancel();
        disconnectAllSocket();
        // Drops messages the timer posted before it was cancelled, so none reach the destroyed
        // views.
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }


    /**
     * Called on the socket's thread, so it only posts a message; MsgCallBack does the UI work on
     * the main thread. Replies that fail to parse are logged and ignored.
     */
    private void handleRecvMsg(String msg) {
        Log.d("hiwonder4", msg);
        try {
            JSONObject jsonObject = new JSONObject(msg);
            final String service = jsonObject.getString("service");
            // Only a successful reply to the mode-enter request is acted on; other services and a
            // false success value are ignored.
            if (service.contains("/apriltag_detect/enter")) {
                final boolean isSuccess = Boolean.valueOf(jsonObject.getJSONObject("values").getBoolean("success"));
                if (isSuccess) {
                    Message message = new Message();
                    message.what = MSG_PLAYTYPE_SUCCESS;
                    mHandler.sendMessage(message);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    public void setVideoViewTouch() {
        videoLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Log.d("niubility", "点点点");
                titleLayout.setVisibility(View.VISIBLE);
                cntTitle = 0;
                // Returning true consumes the touch, so touches on the video only reveal the title
                // bar and restart its hide countdown.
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

    class MsgCallBack implements Handler.Callback{
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what){
                case MSG_HIDE_VIDEO_TITLE:
                    titleLayout.setVisibility(View.GONE);
                    break;
                case MSG_HALF_SECOND:
                    // With one MSG_HALF_SECOND every 6 ticks, the 7th one sends a heartbeat: 7 x 6
                    // x 50 ms, about 2.1 s apart.
                    Heartbeat++;
                    if (Heartbeat > 6) {
                        if (client != null && client.isOpen()) {
                            client.send(JSONutils.sendHeartBeat(service));
                        }
                        Heartbeat = 0;
                    }

                    break;
                case MSG_SEND_TASK:
                    // Flips on every tick, about 20 times per second.
                    m_TaskFlag = !m_TaskFlag;

                    break;
                case MSG_PLAYTYPE_SUCCESS:
                    // Hides the loading placeholder once the device confirms it entered detection
                    // mode.
                    placeholder.setVisibility(View.GONE);
                    Toast_xiaomi.setToast(getBaseContext(), R.string.armpi_fpv_toast_3);
                    break;
                case MSG_PLAYTYPE_FAIL:
                    // Restores the previous mode from selectModeBck.
                    selectMode = selectModeBck;
                    break;
            }
            return true;
        }
    }

    /**
     * Downloads one frame and writes it on a new thread, since network and file work cannot run on
     * the main thread.
     */
    private void getBitmap() {
        new Thread() {
            @Override
            public void run() {
                InputStream stream = null;
                URL picurl = null;
                Bitmap bmp = null;
                FileOutputStream photofile = null;
                try {
                    String url;
                    url = "http://"+_deviceIp+":8080/snapshot?topic=/visual_processing/image_result";
                    picurl = new URL(url);
                    stream = picurl.openStream();
                    if (stream != null) {
                        bmp = BitmapFactory.decodeStream(stream);
                        Log.d("niubility", "bmp : =" + bmp);
                        stream.close();
                        SimpleDateFormat dateFormat = new SimpleDateFormat("HH-mm-ss");
                        String date = dateFormat.format(new Date(System.currentTimeMillis()));
                        // Next photo number is one above the highest existing one; names of
                        // another form are skipped and a missing folder gives 1.
                        int findPhotoNumFlag = DisplayUtils.nextPhotoNumber(new File(MainActivity.photofile_path));
                        // Pads single-digit numbers with a zero: number 7 at 14-05-09 gives "IMG
                        // _07  14-05-09.jpg", number 12 gives "IMG _12 ...".
                        if (findPhotoNumFlag < 10) {
                            photofile = new FileOutputStream(MainActivity.photofile_path + "/IMG _0" + findPhotoNumFlag + "  " + date + ".jpg");
                        } else {
                            photofile = new FileOutputStream(MainActivity.photofile_path + "/IMG _" + findPhotoNumFlag + "  " + date + ".jpg");
                        }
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
                            // Toasts must be shown on the main thread, so the confirmation is
                            // posted back to it.
                            runOnUiThread(() -> Toast.makeText(getBaseContext(), getString(R.string.video_take_photo_text) + MainActivity.photofile_path, Toast.LENGTH_LONG).show());
                        }
                    }
                } catch (Exception e) {
                } finally {
                    if (photofile != null) {
                        try {
                            photofile.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }.start();

    }

    /**
     * Closing errors are only logged; the finally block clears client either way, so every later
     * send is skipped until onResume builds a new one.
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

    @Override
    public void onBackPressed() {
        // The exit request is sent before finish, while the socket is still open; onPause then
        // closes it.
        if (client != null && client.isOpen()) {
            client.send(JSONutils.modeExit(service));
        }
        finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Same exit path as the back key.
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
        }
    }

    private void SetTimerTaskShowHide() {
        // Runs on the Timer's own thread every 50 ms starting immediately; it only counts and
        // posts messages, leaving view changes to the handler.
        timerShow.schedule(new TimerTask() {
            @Override
            public void run() {
                if (stopFlag) {
                    return ;
                }
                if (titleLayout.getVisibility() == View.VISIBLE) {
                    cntTitle++;
                    // The title bar hides after 501 ticks, about 25 s, of being visible without a
                    // touch resetting cntTitle.
                    if (cntTitle > 500) {
                        Message ms = new Message();
                        ms.what = MSG_HIDE_VIDEO_TITLE;
                        mHandler.sendMessage(ms);
                        cntTitle = 0;
                    }
                } else {
                    cntTitle = 0;
                }

                Message ms = new Message();
                ms.what = MSG_SEND_TASK;
                mHandler.sendMessage(ms);
                timerCnt++;
                // Fires every 6 ticks, about 300 ms apart.
                if(timerCnt >= 6) {    //every 6 ticks of 50 ms

                    Message ms2 = new Message();
                    ms2.what = MSG_HALF_SECOND;
                    mHandler.sendMessage(ms2);
                    timerCnt = 0;
                }
                timerURL++;
                // Posts MSG_HIDE_HANDSHAKE every 101 ticks, about 5 s.
                if (timerURL > 100) {
                    Message ms4 = new Message();
                    ms4.what = MSG_HIDE_HANDSHAKE;
                    mHandler.sendMessage(ms4);
                    timerURL = 0;
                }
            }
        }, 0, 50);
    }
}
