/*
 * Shows a live AprilTag detection image from the device in a WebView and controls the detector
 * over a JSON WebSocket on port 9090. Each resume loads the port 8080 stream and connects a fresh
 * socket on a background thread before sending the enter call; each pause closes that socket and
 * halts the timer's work. A 50 ms timer thread posts tick messages to a main-thread handler, which
 * auto-hides the title bar and sends heartbeats, while touches keep the bar visible. Leaving stops
 * motion and exits the detector, and a photo button saves one HTTP snapshot as a JPEG.
 */
package com.Mellador.Pi.Activity.Puppy;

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
import android.webkit.WebViewClient;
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
import com.Mellador.Pi.widget.NormalInstructionDialog;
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

public class PuppyPi_Tag_Recognition_Activity extends Activity implements View.OnClickListener {
    private LinearLayout videoLayout;
    private String url;
    private String urll;

    private WebView mVideoView;
    private RelativeLayout titleLayout;

    /**
     * Replaced with a new instance on every resume and set to null on every pause, so each send
     * first checks both null and isOpen; the connect thread, the handler and UI callbacks all read
     * it.
     */
    JWebSocketClient client;
    private LinearLayout placeholder;
    private String _deviceIp = "";

    /**
     * Counts MSG_HALF_SECOND messages since the last heartbeat; only the handler changes it.
     */
    private int Heartbeat = 0;
    /**
     * Timer ticks since the last MSG_HALF_SECOND; six 50 ms ticks make one message, so it fires
     * every 300 ms.
     */
    private int timerCnt = 0;
    /**
     * Starts at 0 and becomes 4 or 5 from the recognition switch; nothing sets it back to 0.
     */
    private int Instruction_number = 0;
    private int selectMode = 0;
    private int selectModeBck = 0;
    public final static int MSG_HIDE_VIDEO_TITLE = 1;
    public final static int MSG_HIDE_HANDSHAKE = 2;
    public final static int MSG_SEND_TASK = 3;
    public final static int MSG_HIDE_ATTITUDE = 4;
    public final static int MSG_HALF_SECOND = 5;
    public static final int MSG_DISTANCE_UPDATA = 6;
    public static final int MSG_PLAYTYPE_SUCCESS = 7;
    public static final int MSG_PLAYTYPE_FAIL = 8;
    private Handler mHandler;
    private boolean m_TaskFlag;

    /**
     * Timer ticks the title bar has stayed visible; touches on the video reset it, and it is
     * written from both the UI thread and the timer thread.
     */
    private int cntTitle = 0;
    Timer timerShow = new Timer();

    private SwitchButton switchButton;
    private ImageView gifImageView;

    private Bitmap bmp;
    private FileOutputStream photofile;


    /**
     * True between onPause and the next onResume; while set, every timer tick returns before
     * posting anything.
     */
    private boolean stopFlag = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_puppypi_tag_recognition);
        // The handler binds to the looper of the thread running onCreate, the main thread, so
        // MsgCallBack may change views even though the timer thread posts to it.
        mHandler = new Handler(new MsgCallBack());

        titleLayout = (RelativeLayout) findViewById(R.id.titleView);
        mVideoView = (WebView) findViewById(R.id.video);

        // The initial scale is a percentage that fits 480 px of height and 5760/7 (about 823) px
        // of width; for screenHigh 1080 and screenWidth 2340, v1 = 225 and v2 = 7*2340*100/5760 =
        // 284.375, so 225 is used.
        double v1 = GuidanceAtivity.screenHigh * 100 / 480.0;
        double v2 = 7 * GuidanceAtivity.screenWidth * 100 / 5760.0;
        int max = (int) Math.min(v1, v2);
        mVideoView.setInitialScale(max);
        mVideoView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Keeps any navigation inside this WebView instead of handing the link to another
                // app.
                view.loadUrl(url);
                return true;
            }
        });
        videoLayout = (LinearLayout) this.findViewById(R.id.video_layout);
        switchButton = (SwitchButton) findViewById(R.id.switch_button);

        switchButton.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SwitchButton view, boolean isChecked) {
                // Each toggle sends set_running true or false only while the socket is open; the
                // toast appears either way, even when nothing was sent.
                if(isChecked){
                    Instruction_number = 4;
                    Message msg = new Message();
                    msg.what = MSG_PLAYTYPE_SUCCESS;
                    mHandler.sendMessage(msg);
                    if (client != null && client.isOpen()) {
                        client.send(JSONutils.send_data("call_service", "apriltag_detect/set_running", "true"));
                    }
                    Toast.makeText(getBaseContext(), R.string.start_recognition,Toast.LENGTH_SHORT).show();
                }
                else{
                    Instruction_number = 5;
                    if (client != null && client.isOpen()) {
                        client.send(JSONutils.send_data("call_service", "apriltag_detect/set_running", "false"));
                    }
                    Toast.makeText(getBaseContext(), R.string.stop_recognition,Toast.LENGTH_SHORT).show();
                }
            }
        });
        Intent intent = getIntent();
        // Both the stream URL and the socket URI built in onResume come from this address.
        _deviceIp = intent.getStringExtra("deviceip");

        setVideoViewTouch();
        SetTimerTaskShowHide();
    }

    @Override
    protected void onPause() {
        // Closing here and rebuilding in onResume means returning from the background opens a new
        // connection and enters the detector again.
        disconnectAllSocket();
        stopFlag = true;
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }


    protected void onDestroy() {
        // Blanking the page before destroying the WebView stops the stream it was loading; the
        // timer is then cancelled and queued messages removed so no tick or message reaches the
        // destroyed views.
        mVideoView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
        mVideoView.clearCache(true);
        mVideoView.destroy();
        mVideoView = null;
        timerShow.cancel();
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    public void setVideoViewTouch() {
        // Both listeners consume the touch and restart the title's idle count, so touching the
        // video keeps the title bar up for another 25 s or so.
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

    protected void onResume() {
        // The WebView reloads the detector's result image stream from port 8080 every time the
        // activity comes to the front.
        url = "http://";
        url += _deviceIp;
        url += ":8080/stream?topic=/apriltag_detect/image_result";
        mVideoView.loadUrl(url);

        stopFlag = false;
        URI uri1 = URI.create("ws://" + _deviceIp + ":9090");
        // Incoming messages are only logged; nothing in the activity reacts to replies.
        client = new JWebSocketClient(uri1) {
            @Override
            public void onMessage(String message) {
                Log.e("JWebSClientService", message);
            }
        };
        // connectBlocking waits for the handshake, so it runs off the main thread, and the enter
        // call is sent only once the socket reports open.
        new Thread("sendThread") {
            public void run() {
                try {
                    client.connectBlocking();
                    if (client != null && client.isOpen()) {
                        client.send(JSONutils.send("call_service", "apriltag_detect/enter"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
        super.onResume();
    }

    private void getBitmap() {
        new Thread() {
            public void run() {
                // Locking on the class object makes snapshot saves run one after another across
                // all instances, so two quick taps never write at the same time.
                synchronized (PuppyPi_Tag_Recognition_Activity.class) {
                InputStream input = null;
                try {
                    String tmpurl = "http://";
                    tmpurl += _deviceIp;
                    tmpurl += ":8080/snapshot?topic=/tag_detections_image";
                    URL url = new URL(tmpurl);
                    // Fetches one still image from the snapshot endpoint; data that does not
                    // decode gives null and ends the thread without a file.
                    input = url.openStream();
                    if (null != input) {
                        bmp = BitmapFactory.decodeStream(input);
                        Log.d("niubility", "bmp : =" + String.valueOf(bmp));
                        input.close();
                        if (bmp == null) return;
                        SimpleDateFormat formatter;
                        // Formats with the device's default time zone, so the time in the file
                        // name is local time.
                        formatter = new SimpleDateFormat("HH-mm-ss");
                        Date date = new Date(System.currentTimeMillis());
                        String string_name = formatter.format(date);
                        // The next number is one above the highest "IMG _NN" found; with IMG _03
                        // and IMG _07 present, test becomes 8.
                        int test = DisplayUtils.nextPhotoNumber(new File(MainActivity.photofile_path));
                        // Numbers below 10 get a leading zero, so 8 gives "IMG _08  12-30-05.jpg".
                        // Two spaces separate number and time, which nextPhotoNumber relies on.
                        if (test < 10) {
                            photofile = new FileOutputStream(MainActivity.photofile_path + "/IMG _0" + test + "  " + string_name + ".jpg");
                        } else
                            photofile = new FileOutputStream(MainActivity.photofile_path + "/IMG _" + test + "  " + string_name + ".jpg");
                        if (photofile != null) {
                            // Quality 100 asks the JPEG encoder for its highest quality; flush and
                            // close are tried separately so a failed flush still closes the file.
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
                            // Clears the shared field after closing; the toast is posted to the UI
                            // thread because this code runs on the background thread.
                            photofile = null;
                            runOnUiThread(() -> Toast.makeText(getBaseContext(), getString(R.string.video_take_photo_text) + MainActivity.photofile_path, Toast.LENGTH_LONG).show());
                        }
                    }
                } catch (Exception e) {
                }
                }
            }
        }.start();
    }

    private void disconnectAllSocket() {
        try {
            // The finally block nulls the field even if close throws, so every later send sees
            // null and is skipped.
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
        // Sends zero motion first, then the exit call, both only while the socket is open; the
        // activity finishes regardless.
        MainActivity.needScan = false;
        if (client != null && client.isOpen()) {
            controlAheadCmd(0.000, 0.000, 0.000);
            client.send(JSONutils.send("call_service", "apriltag_detect/exit"));
        }
        finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.left_button:
                // Same shutdown as onBackPressed: clear needScan, stop motion, exit the detector,
                // then finish.
                MainActivity.needScan = false;
                if (client != null && client.isOpen()) {
                    controlAheadCmd(0.000, 0.000, 0.000);
                    client.send(JSONutils.send("call_service", "apriltag_detect/exit"));
                }
                finish();
                break;

            case R.id.hide_view:
                // Hides the title bar at once; the timer then keeps its count at 0 until the bar
                // is shown again.
                titleLayout.setVisibility(View.GONE);
                break;
            case R.id.video_take_photo:
                // The save runs on a background thread, and any failure ends that thread silently.
                getBitmap();
                // The confirmation is shown by the background thread once the photo is written.
                break;
            case R.id.contact_button:
                ContactDialog.createDialog(getFragmentManager());
                break;
            case R.id.instruction_btn:
                NormalInstructionDialog.createDialog(getFragmentManager(),getString(R.string.puppy_apirl_tag_tip));
                break;
            default:
                break;
        }
    }

    /**
     * Publishes a velocity message on /puppy_control/velocity/autogait: an object with op publish,
     * the topic, and msg holding x, y and yaw_rate, where z becomes yaw_rate. JSON and send errors
     * are swallowed, and nothing is sent unless the socket is open.
     */
    private void controlAheadCmd(double x, double y, double z) {
        Log.e("hiwonder2", "发送控制指令");
        final JSONObject cmd = new JSONObject();
        try {
            cmd.put("op", "publish");
            cmd.put("topic", "/puppy_control/velocity/autogait");
            JSONObject cmdMessage = new JSONObject();
            cmdMessage.put("x", x);
            cmdMessage.put("y", y);
            cmdMessage.put("yaw_rate", z);
            cmd.put("msg", cmdMessage);
            System.out.println(cmd.toString());
            try {
                if (client != null && client.isOpen()) {
                    client.send(cmd.toString());
                }
            } catch (Exception e) {

            }
        } catch (Exception e) {

        }
    }

    private void SetTimerTaskShowHide() {
        // Runs on the Timer's own thread every 50 ms from the start, so it only reads the title's
        // visibility and leaves every view change to mHandler.
        timerShow.schedule(new TimerTask() {
            @Override
            public void run() {
                if (stopFlag) return;
                if (titleLayout.getVisibility() == View.VISIBLE) {
                    cntTitle++;
                    // Greater than 500 means the bar hides after 501 ticks, about 25 s without a
                    // touch.
                    if (cntTitle > 500) {
                        Message msg = new Message();
                        msg.what = MSG_HIDE_VIDEO_TITLE;
                        mHandler.sendMessage(msg);
                        cntTitle = 0;
                    }
                } else cntTitle = 0;

                // Posted on every tick, so m_TaskFlag flips 20 times a second while the timer
                // runs.
                Message msg = new Message();
                msg.what = MSG_SEND_TASK;
                mHandler.sendMessage(msg);

                timerCnt++;
                if (timerCnt >= 6) {
                    Message mesg2 = new Message();
                    mesg2.what = MSG_HALF_SECOND;
                    mHandler.sendMessage(mesg2);
                    timerCnt = 0;
                }

                // After 101 ticks, about 5 s, MSG_HIDE_HANDSHAKE is posted and the count starts
                // again.
                timerURL++;
                if (timerURL > 100) {
                    Message mesg2 = new Message();
                    mesg2.what = MSG_HIDE_HANDSHAKE;
                    mHandler.sendMessage(mesg2);
                    timerURL = 0;
                }
            }
        }, 0, 50);
    }

    /**
     * Tick counter for MSG_HIDE_HANDSHAKE, read and written only inside the timer task.
     */
    private int timerURL = 0;
    private boolean startReloadWeb = false;
    private int reloadCnt = 0;
    private boolean url_one = false;

    /**
     * Runs each message on the main thread; every case returns true, so the Handler's own
     * handleMessage is never called.
     */
    class MsgCallBack implements Handler.Callback {
        //处理消息
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_HALF_SECOND:
                    Heartbeat += 1;
                    // The seventh half-second message sends the heartbeat, so heartbeats go out
                    // every 7 x 300 ms = 2.1 s while the timer runs and the socket is open.
                    if (Heartbeat > 6) {
                        if (client != null && client.isOpen()) {
                            client.send(JSONutils.Heartbeat_data("call_service", "apriltag_detect/heartbeat", "true"));
                        }
                        Heartbeat = 0;
                    }
                    break;
                case MSG_PLAYTYPE_FAIL:
                    // Restores the mode saved in selectModeBck; the failure toast shows only after
                    // the recognition switch has been used at least once.
                    selectMode = selectModeBck;
                    if (Instruction_number != 0) {
                        Toast_xiaomi.setToast(getBaseContext(), R.string.play_fail);
                    }
                    break;
                case MSG_SEND_TASK:
                    m_TaskFlag = !m_TaskFlag;
                    break;
                case MSG_HIDE_VIDEO_TITLE:
                    titleLayout.setVisibility(View.GONE);
                    break;
                default:
                    break;
            }
            return true;
        }
    }

}
