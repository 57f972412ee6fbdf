/*
 * Shows a robot's object-tracking video stream in a WebView and controls tracking over a WebSocket
 * by sending JSON service calls built with JSONutils or sendTrackColor. The lifecycle frames each
 * session: onResume loads the stream, opens a new socket on a background thread and sends the
 * mode-enter request, and onPause sends mode-exit, closes the socket and sets stopFlag. Two
 * switches turn color tracking and face tracking on and off, and turning one on unchecks the
 * other. The three color buttons choose the target color. A 50 ms Timer posts messages to
 * MsgCallBack on the main thread, which hides the title bar after a period of inactivity and sends
 * periodic heartbeats.
 */
package com.Mellador.Pi.Activity.ARM.ArmPiUltra;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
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
import android.widget.TextView;
import android.widget.Toast;

import com.Mellador.Pi.Activity.SetThresholdArgsActivity;
import com.Mellador.Pi.MainActivity;
import com.Mellador.Pi.R;
import com.Mellador.Pi.connect.JWebSocketClient;
import com.Mellador.Pi.utils.DisplayUtils;
import com.Mellador.Pi.utils.JSONutils;
import com.Mellador.Pi.widget.ContactDialog;
import com.suke.widget.SwitchButton;

import java.io.FileOutputStream;
import java.net.URI;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class ArmPiUltraObjectTrackActivity extends Activity implements View.OnClickListener {

    // Control related variables
    private boolean m_TaskFlag = false;

    /**
     * Message codes handled by MsgCallBack. The timer in SetTimerTaskShowHide posts
     * MSG_HIDE_VIDEO_TITLE, MSG_SEND_TASK and MSG_HALF_SECOND.
     */
    public static final int MSG_HIDE_VIDEO_TITLE = 1;
    public static final int MSG_HIDE_HANDSHAKE = 2;
    public static final int MSG_SEND_TASK = 3;
    public static final int MSG_HIDE_ATTITUDE = 4;
    public static final int MSG_HALF_SECOND = 5;
    public static final int MSG_DISTANCE_UPDATA = 6;
    public static final int MSG_PLAYTYPE_SUCCESS = 7;
    public static final int MSG_PLAYTYPE_FAIL = 8;

    private ImageView redImg;
    private ImageView greenImg;
    private ImageView blueImg;

    private FileOutputStream photofile;

    private WebView mVideoView;
    private SwitchButton colorSwitchButton;
    private SwitchButton faceSwitchButton;
    Timer timerShow = new Timer();
    private Handler mHandler;
    private Bitmap bmp;
    private RelativeLayout titleLayout;
    JWebSocketClient client;
    private LinearLayout videoLayout;
    private TextView startFuncTv;
    private String url;
    private String _deviceIp = "";
    private String _deviceId = "";
    /**
     * Counts 50 ms timer ticks and resets at 6, so MSG_HALF_SECOND is posted every 300 ms.
     */
    private int timerCnt = 0;
    /**
     * Counts MSG_HALF_SECOND messages. When it passes 6 (the 7th one, about 2.1 s), a heartbeat is
     * sent and the count resets.
     */
    private int Heartbeat = 0;
    private int selectMode = 0;
    private int selectModeBck = 0;
    /**
     * Timer ticks the title bar has stayed visible. Touches on the video reset it to 0.
     */
    private int cntTitle = 0;
    /**
     * Set in onPause and cleared in onResume. While it is true, each timer tick returns at once
     * and posts nothing.
     */
    private boolean stopFlag = false;
    private int timerURL = 0;
    private int currentColor = 0;//0:no color、1:red、2:green、3:blue
    /**
     * True while onResume is unchecking a switch that was on. The off-callback that follows then
     * returns early instead of sending a disable request.
     */
    private boolean resumeSetCheck = false;
    private String service = "object_tracking";
    /**
     * Camera frame width used to scale the WebView. It stays 480 for a usb_cam device and is set
     * to 400 for any other.
     */
    private int camWidth = 480;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_armpiultra_object_tracking);
        // The Handler is built on the main thread, so MsgCallBack runs there even though the Timer
        // thread posts the messages.
        mHandler = new Handler(new MsgCallBack());

        Intent intent1 = getIntent();
        _deviceIp = intent1.getStringExtra("deviceip");
        // The intent must carry "deviceid"; a missing extra leaves this null and the contains()
        // check below throws.
        _deviceId = intent1.getStringExtra("deviceid");

        //check camera w
        if(!_deviceId.contains("usb_cam"))
            camWidth = 400;

        titleLayout = (RelativeLayout) findViewById(R.id.titleView);

        mVideoView = (WebView) findViewById(R.id.video);

        //set size
        double d = Math.min(MainActivity.screenHigh*100.0 / camWidth, MainActivity.screenWidth*100.0 *7/5760);
        // The initial zoom is the smaller of a height-based and a width-based percentage. For
        // example, screenHigh 1080 with camWidth 480 gives 225, and screenWidth 1920 gives
        // 1920*700/5760 ≈ 233.3, so the scale is 225%.
        mVideoView.setInitialScale((int)d);

        redImg = findViewById(R.id.red_color_iv);
        greenImg = findViewById(R.id.green_color_iv);
        blueImg = findViewById(R.id.blue_color_iv);

        redImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Records the choice and updates the button images even when offline or when color
                // tracking is off. The stored color is sent later, when the color switch is turned
                // on.
                currentColor = 1;
                redImg.setImageResource(R.drawable.red_press);
                greenImg.setImageResource(R.drawable.green_unpressed);
                blueImg.setImageResource(R.drawable.blue_unpressed);
                if (client != null && client.isOpen()) {
                    if(colorSwitchButton.isChecked())
                        client.send(sendTrackColor(currentColor));
                }
            }
        });

        greenImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                currentColor = 2;
                greenImg.setImageResource(R.drawable.green_press);
                redImg.setImageResource(R.drawable.red_unpressed);
                blueImg.setImageResource(R.drawable.blue_unpressed);
                sendTrackColor(currentColor);
                if (client != null && client.isOpen()) {
                    if(colorSwitchButton.isChecked())
                        client.send(sendTrackColor(currentColor));
                }
            }
        });

        blueImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                currentColor = 3;
                redImg.setImageResource(R.drawable.red_unpressed);
                greenImg.setImageResource(R.drawable.green_unpressed);
                blueImg.setImageResource(R.drawable.blue_press);
                if (client != null && client.isOpen()) {
                    if(colorSwitchButton.isChecked())
                        client.send(sendTrackColor(currentColor));
                }
            }
        });

        videoLayout = (LinearLayout) findViewById(R.id.video_layout);

        // find button by view id
        colorSwitchButton = (SwitchButton)findViewById(R.id.color_switch_button);
        colorSwitchButton.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SwitchButton view, boolean isChecked) {
                // Turning on enables color tracking, then sends the current color. If currentColor
                // is still 0, 0 is sent and a toast asks the user to pick a color.
                if (isChecked) {
                    if (client != null && client.isOpen()) {
                        String enter = JSONutils.send_data("call_service", service+"/enable_color_tracking", "true");
                        client.send(enter);

                        client.send(sendTrackColor(currentColor));

                        if (currentColor == 0) {
                            Toast.makeText(getBaseContext(), R.string.start_tracking_select_color, Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(getBaseContext(), R.string.start_tracking, Toast.LENGTH_SHORT).show();
                        }
                    }

                    // Color and face tracking exclude each other. Unchecking the face switch runs
                    // its own off-callback, which sends the face-tracking disable request.
                    if (faceSwitchButton.isChecked()){
                        faceSwitchButton.setChecked(false);
                    }

                    resumeSetCheck = false;
                } else {
                    // Skips the disable request once after onResume's reset and clears the flag,
                    // so a later user toggle-off is sent normally.
                    if (resumeSetCheck) {
                        resumeSetCheck = false;
                        return;
                    }

                    if (client != null && client.isOpen()) {
                        String enter = JSONutils.send_data("call_service", service+"/enable_color_tracking", "false");
                        client.send(enter);
                        Toast.makeText(getBaseContext(), R.string.stop, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        // find button by view id
        faceSwitchButton = (SwitchButton)findViewById(R.id.face_switch_button);
        faceSwitchButton.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SwitchButton view, boolean isChecked) {
                if (isChecked) {
                    if (client != null && client.isOpen()) {
                        String enter = JSONutils.send_data("call_service", service+"/enable_face_tracking", "true");
                        client.send(enter);
                        Toast.makeText(getBaseContext(), R.string.start_tracking, Toast.LENGTH_SHORT).show();
                    }

                    // Mirrors the color switch: turning face tracking on unchecks color tracking,
                    // and that switch's callback sends the color disable request.
                    if (colorSwitchButton.isChecked()){
                        colorSwitchButton.setChecked(false);
                    }

                    resumeSetCheck = false;
                } else {
                    if (resumeSetCheck) {
                        resumeSetCheck = false;
                        return;
                    }

                    if (client != null && client.isOpen()) {
                        String enter = JSONutils.send_data("call_service", service+"/enable_face_tracking", "false");
                        client.send(enter);
                        Toast.makeText(getBaseContext(), R.string.stop, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        setVideoViewTouch();
        SetTimerTaskShowHide();
    }

    @Override
    protected void onResume() {
        // The stream URL is rebuilt and reloaded on every resume, so the video restarts after the
        // activity returns to the foreground.
        url = "http://";
        url += _deviceIp;
        url += ":8080/stream?topic=/object_tracking/image_result";
        mVideoView.loadUrl(url);

        //画面回復
        stopFlag = false;
        // Both switches are reset to off because a new socket starts with no tracking enabled. The
        // flag stops the resulting off-callbacks from sending disable requests.
        resumeSetCheck = colorSwitchButton.isChecked() || faceSwitchButton.isChecked();
        colorSwitchButton.setChecked(false);
        faceSwitchButton.setChecked(false);

        //Websocket接続
        URI uri = URI.create("ws://"+_deviceIp+":9090");
        // Incoming messages are only logged. A new client is created on each resume because
        // onPause closes and clears the previous one.
        client = new JWebSocketClient(uri) {
            @Override
            public void onMessage(String message) {
                Log.e("JWebSClientService", message);
            }
        };

        // connectBlocking waits for the handshake, so it runs on its own thread rather than the
        // main thread. The local copy pins the client this thread connects.
        final JWebSocketClient c = client;
        new Thread("sendThread"){
            @Override
            public void run() {
                try {
                    c.connectBlocking();
                    // If a pause cleared client, or a later resume replaced it, before this
                    // connection finished, the stale connection is closed instead of entering the
                    // mode.
                    if (c != client) {
                        c.close();
                    } else if (c.isOpen()) {
                        // send enter mode
                        c.send(JSONutils.modeEnter(service));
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
        // Mode-exit must be sent before disconnectAllSocket, which closes the socket and sets
        // client to null.
        if (client != null && client.isOpen())
            client.send(JSONutils.modeExit(service));

        //websocket切断
        disconnectAllSocket();

        //タスク停止
        stopFlag = true;
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Loading an empty page, clearing the cache and destroying the WebView stops the stream
        // before the view reference is dropped.
        mVideoView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
        mVideoView.clearCache(true);
        mVideoView.destroy();
        mVideoView = null;

        timerShow.cancel();
        // Cancelling the timer and removing queued messages keeps a pending MSG_HIDE_VIDEO_TITLE
        // or heartbeat from running after destruction.
        mHandler.removeCallbacksAndMessages(null);

        super.onDestroy();
    }

    //send selected color
    public String sendTrackColor(int  i) {
        // Builds
        // {"op":"call_service","service":"/object_tracking/set_target_color","args":{"data":i}},
        // where i is 0 to 3 as in currentColor.
        String service_path = "/"+service+"/set_target_color";
        String msg = "";
        try {
            JSONObject openfunc = new JSONObject();
            openfunc.put("op", "call_service");
            openfunc.put("service", service_path);
            JSONObject data = new JSONObject();
            data.put("data", i);
            openfunc.put("args", data);

            System.out.println(openfunc.toString());
            Log.i("trackapp"+3,openfunc.toString());

            msg= openfunc.toString();
        } catch (Exception e) {
        }

        // Returns an empty string if building the JSON throws.
        return msg;
    }

    /**
     * Both the layout and the WebView get the same handler: a touch shows the title bar and
     * restarts the auto-hide count.
     */
    public void setVideoViewTouch(){
        videoLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                titleLayout.setVisibility(View.VISIBLE);
                cntTitle = 0;

                // Returning true consumes the touch, so the WebView's own touch handling does not
                // run.
                return true;
            }
        });

        mVideoView .setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                titleLayout.setVisibility(View.VISIBLE);
                cntTitle = 0;

                return true;
            }
        });
    }

    private void disconnectAllSocket() {
        // client is set to null in finally even if close() throws, which lets the connect thread's
        // c != client check detect the change.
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
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.hide_view:
                titleLayout.setVisibility(View.GONE);
                break;
            case R.id.video_take_photo:
                // getBitmap returns whether capturing and saving the WebView image succeeded. The
                // toast shows the save path only on success.
                if(DisplayUtils.getBitmap(mVideoView)) {
                    Toast.makeText(getBaseContext(), getString(R.string.video_take_photo_text) + MainActivity.photofile_path, Toast.LENGTH_LONG).show();
                }
                else {
                    Toast.makeText(getBaseContext(), R.string.save_photo_fail, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.left_button:
                finish();
                break;
            case R.id.goto_threshold_btn:
                //コントロール停止
                colorSwitchButton.setChecked(false);
                // Unchecking the color switch first sends the color disable request through its
                // listener, then mode-exit is sent before leaving.
                if (client != null && client.isOpen()) {
                    client.send(JSONutils.modeExit(service));
                }

                Intent intent = new Intent();
                intent.setClass(getBaseContext(), SetThresholdArgsActivity.class);
                intent.putExtra("deviceid", _deviceId);
                intent.putExtra("deviceip", _deviceIp);
                // Only a path suffix is passed. SetThresholdArgsActivity combines it with the
                // device IP to open the raw camera stream rather than the tracking result.
                intent.putExtra("cameraUrl", ":8080/stream?topic=/depth_cam/rgb/image_raw");
                startActivity(intent);
                break;
            case R.id.contact_button:
                ContactDialog.createDialog(getFragmentManager());
                break;
            default:
                break;
        }
    }

    private void SetTimerTaskShowHide() {
        // Runs every 50 ms starting at once on the Timer thread. UI work is posted to mHandler
        // instead of being done on this thread.
        timerShow.schedule(new TimerTask() {
            @Override
            public void run() {
                if (stopFlag) return;

                //メッセージバー自動的削除
                if (titleLayout.getVisibility() == View.VISIBLE) {
                    cntTitle++;
                    // The bar hides on the 501st visible tick, about 25 s after the last touch.
                    if (cntTitle > 500) {
                        Message msg = new Message();
                        msg.what = MSG_HIDE_VIDEO_TITLE;
                        mHandler.sendMessage(msg);
                        cntTitle = 0;
                    }
                } else {
                    cntTitle = 0;
                }

                //コントロールパラメタ更送信タスク
                Message msg = new Message();
                msg.what = MSG_SEND_TASK;
                mHandler.sendMessage(msg);

                //ハートビート
                timerCnt++;
                if (timerCnt >= 6) {
                    Message msg1 = new Message();
                    msg1.what = MSG_HALF_SECOND;
                    mHandler.sendMessage(msg1);
                    timerCnt = 0;
                }
            }
        }, 0, 50);
    }


    //スレーブからのコントロールメッセージ受信、メインスレッドからタイマ発送信号受信
    class MsgCallBack implements Handler.Callback {
        @Override
        public boolean handleMessage(Message msg) {

            switch (msg.what) {
                case MSG_HIDE_VIDEO_TITLE:
                    titleLayout.setVisibility(View.GONE);
                    break;

                case MSG_SEND_TASK:
                    // Flips on every 50 ms tick.
                    m_TaskFlag = !m_TaskFlag;
                    break;

                case MSG_HIDE_HANDSHAKE:
                    break;

                case MSG_HIDE_ATTITUDE:
                    break;

                case MSG_DISTANCE_UPDATA:
                    break;

                case MSG_HALF_SECOND:
                    Heartbeat++;
                    // Sent only while the socket is open. When it is closed, the counter still
                    // resets and no heartbeat is queued.
                    if (Heartbeat > 6) {
                        if (client != null && client.isOpen())
                           client.send(JSONutils.sendHeartBeat(service));
                        Heartbeat = 0;
                    }
                    break;

                case MSG_PLAYTYPE_SUCCESS:
                    // Success keeps the current mode as the fallback, and failure restores that
                    // fallback to selectMode.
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
}
