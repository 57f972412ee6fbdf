/*
 * Runs a line-following mode on a robot reached by IP. The robot's processed camera stream plays
 * in a WebView, and commands go over a WebSocket on port 9090. onResume loads the stream, builds a
 * fresh client, connects it on a background thread and enters the mode; onPause exits the mode and
 * closes the client. The user drags a picker over the video and confirms; the point is sent as
 * fractions of the video size, then a thread polls for the sampled colour, which returns through
 * handleRecvMsg and reaches the UI via the Handler. A 50 ms timer drives title auto-hide and
 * heartbeats, and a seek bar sets and persists the colour threshold.
 */
package com.Mellador.Pi.Activity.Puppy.V1;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.Mellador.Pi.MainActivity;
import com.Mellador.Pi.R;
import com.Mellador.Pi.connect.JWebSocketClient;
import com.Mellador.Pi.utils.DisplayUtils;
import com.Mellador.Pi.utils.JSONutils;
import com.Mellador.Pi.view.ColorCircle;
import com.Mellador.Pi.widget.ContactDialog;
import com.Mellador.Pi.widget.NormalInstructionDialog;
import com.suke.widget.SwitchButton;

import java.io.FileOutputStream;
import java.math.BigDecimal;
import java.net.URI;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class PuppyPiV1_LineTrackingActivity extends Activity implements View.OnClickListener {

    /**
     * Replaced on every onResume and set to null by disconnectAllSocket, so each send first checks
     * it is non-null and open.
     */
    JWebSocketClient client;
    private String _deviceIp = "";
    private String _deviceId = "";
    private TextView titleTv;
    private WebView mVideoView;
    private LinearLayout videoLayout;
    private Handler mHandler;
    private LinearLayout countDownLayout;
    private LinearLayout instructionLayout;
    private TextView countDownTv;
    private boolean m_TaskFlag;
    /**
     * Counts 50 ms timer ticks; at 10 (half a second) a MSG_HALF_SECOND is posted. It is also
     * reset when a colour reply arrives.
     */
    private int timerCnt = 0;
    /**
     * Counts half-second ticks; at 4 a heartbeat is sent, giving one every two seconds.
     */
    private int Heartbeat = 0;
    /**
     * MSG_PLAYTYPE_SUCCESS copies selectMode into selectModeBck and MSG_PLAYTYPE_FAIL copies it
     * back.
     */
    private int selectMode = 0;
    private int selectModeBck = 0;
    /**
     * Counts 50 ms ticks while the title bar is visible; touches reset it, and above 500 (about 25
     * s) the bar is hidden.
     */
    private int cntTitle = 0;
    private RelativeLayout titleLayout;
    Timer timerShow = new Timer();
    private FileOutputStream photofile;
    /**
     * True from onPause until onResume; the timer task returns at once while it is set.
     */
    private boolean stopFlag = false;

    private int timerURL = 0;
    private String url;
    /**
     * Set in onResume when the switch was on, so the listener ignores the unchecked callback
     * caused by resetting the switch there.
     */
    private boolean resumeSetCheck = false;

    /**
     * Service name passed to the mode enter, exit, running and heartbeat messages; handleRecvMsg
     * declares a local of the same name that hides it.
     */
    private String service = "visual_patrol";

    private SwitchButton switchButton;
    private ImageView circlePicker;

    private float preX = 0, preY = 0; // 记录上一次发送的取色坐标
    /**
     * True while the picker is shown; it switches video touches from showing the title to moving
     * the picker.
     */
    private boolean startGetColor = false;
    private ColorCircle colorCircle;
    private int startGetColorCnt = 0;
    /**
     * Volatile because handleRecvMsg sets it on the socket thread while the polling thread in
     * onClick reads and clears it.
     */
    private volatile boolean hasGetColor = false;
    private Button getColorBtn;

    private SharedPreferences sp;
    private SeekBar colorSeek;
    private TextView colorThresholdValueTv;
    /**
     * Threshold kept in 0.01 steps; the seek bar position is this value times 100 minus 5.
     */
    private double colorValue = 0.35;

    /**
     * Point in video-view pixels that is sent when the user confirms a colour.
     */
    private float colorX = 0, colorY = 0;
    private int offsetX = 0, offsetY = 80;
    /**
     * Height is taken from the view bounds and width is derived as height times 1.33.
     */
    private int videoWidth = 0, videoHeight = 0;

    private Bitmap bmp;
    private int red;
    private int green;
    private int blue;
    private int curColor = 0;

    /**
     * Message codes posted to mHandler and dispatched by MsgCallBack on the main thread.
     */
    public static final int MSG_HIDE_VIDEO_TITLE = 1;
    public static final int MSG_HIDE_HANDSHAKE = 2;
    public static final int MSG_SEND_TASK = 3;
    public static final int MSG_HIDE_ATTITUDE = 4;
    public static final int MSG_HALF_SECOND = 5;
    public static final int MSG_DISTANCE_UPDATA = 6;
    public static final int MSG_PLAYTYPE_SUCCESS = 7;
    public static final int MSG_PLAYTYPE_FAIL = 8;
    public static final int MSG_COUNT_CHANGE = 9;
    public static final int MSG_HIDE_COUNT = 10;
    public static final int MSG_GET_COLOR_SUCCESS = 11;
    public static final int MSG_GET_COLOR_FAIL = 12;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_get_color_object_tracking);
        // Built on the main thread here, so MsgCallBack runs there and may touch views for
        // background threads.
        mHandler = new Handler(new MsgCallBack());
        // 获取ip
        Intent intent = getIntent();
        _deviceIp = intent.getStringExtra("deviceip");
        _deviceId = intent.getStringExtra("deviceid");

        titleTv = findViewById(R.id.title_text);
        titleTv.setText(R.string.color_line_follow);

        titleLayout = findViewById(R.id.titleView);
        mVideoView = findViewById(R.id.video);
        int width = MainActivity.screenWidth;
        int heigh = MainActivity.screenHigh - 50;
        // The smaller of two percentage scales wins. For a 1920 x 1080 screen, heigh is 1030,
        // widthScale is 1920*300/2688 ≈ 214.3 and heightScale is 1030*100/480 ≈ 214.6, so the
        // initial scale is 214.
        double widthScale = (double) width * 3 * 100 / 2688;
        double heightScale = (double) heigh * 100 / 480;
        int initScale = (int) Math.min(heightScale, widthScale);
        mVideoView.setInitialScale(initScale);

        colorCircle = findViewById(R.id.color_circle);

        videoLayout = findViewById(R.id.video_layout);
        getColorBtn = findViewById(R.id.choose_color_btn);

        countDownLayout = findViewById(R.id.count_down_layout);
        countDownTv = findViewById(R.id.count_down_tv);
        circlePicker = findViewById(R.id.circle_picker);
        instructionLayout = findViewById(R.id.instruction_layout);

        switchButton = findViewById(R.id.switch_button);
        switchButton.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SwitchButton view, boolean isChecked) {
                // Switching on sends running=true only when the socket is open, but always clears
                // resumeSetCheck so later off-switches are sent again.
                if (isChecked) {
                    if (client != null && client.isOpen()) {
                        client.send(JSONutils.sendRunning(service, true));
                        Toast.makeText(getBaseContext(), R.string.start_tracking, Toast.LENGTH_SHORT).show();
                    }
                    resumeSetCheck = false;

                } else {
                    // This is the reset from onResume rather than a user action, so no stop
                    // command is sent.
                    if (resumeSetCheck) {
                        resumeSetCheck = false;
                        return;
                    }
                    if (client != null && client.isOpen()) {
                        client.send(JSONutils.sendRunning(service, false));
                        colorCircle.setVisibility(View.INVISIBLE);
                        Toast.makeText(getBaseContext(), R.string.stop, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        sp = getSharedPreferences("puppypi", Activity.MODE_PRIVATE);
        colorValue = sp.getFloat("puppypi_line_color", (float) colorValue);
        // The stored float reads back as e.g. 0.3499999940395355 rather than 0.35, so it is
        // rounded first; otherwise the label below would show the unrounded value.
        colorValue = keep2DoubleValue(colorValue);
        colorThresholdValueTv = findViewById(R.id.color_threshold_tv);
        colorSeek = findViewById(R.id.color_seekbar);
        colorThresholdValueTv.setText(String.valueOf(colorValue));
        // Inverse of the mapping in onProgressChanged: 0.35 gives round(35) - 5 = progress 30.
        colorSeek.setProgress((int) Math.round(colorValue * 100) - 5);
        colorSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress 30 gives (30 + 5) / 100 = 0.35. The value is saved with a synchronous
                // commit on every change, but it reaches the robot only when the drag ends.
                colorThresholdValueTv.setText(String.valueOf(keep2DoubleValue((progress + 5) / 100.0)));
                colorValue = (double) (progress + 5) / 100;
                sp.edit().putFloat("puppypi_line_color", (float) colorValue).commit();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                sendColorThreshold(colorValue);
            }
        });

        setVideoViewTouch(); // 设置触摸事件

        SetTimerTaskShowHide();// 使用定时器隐藏标题栏
    }



    @Override
    protected void onResume() {

        url = "http://";
        url += _deviceIp;
        // MJPEG-style HTTP stream of the robot's processed image on port 8080.
        url += ":8080/stream?topic=/visual_patrol/image_result";
        mVideoView.loadUrl(url);
        stopFlag = false;
        URI uri = URI.create("ws://" + _deviceIp + ":9090");
        resumeSetCheck = switchButton.isChecked();
        // With resumeSetCheck set (only when the switch is on), the listener swallows the
        // unchecked callback from this reset instead of sending a stop; the next checked
        // callback clears the flag.
        switchButton.setChecked(false);

        // onMessage runs on the client's own thread, so handleRecvMsg must hand UI work to
        // mHandler.
        client = new JWebSocketClient(uri) {
            @Override
            public void onMessage(String message) {
                Log.e("JWebSClientService", message);
                handleRecvMsg(message);
            }
        };

        final JWebSocketClient sendClient = client;
        // connectBlocking blocks, so it runs off the main thread.
        new Thread("sendThread") {
            @Override
            public void run() {
                try {
                    sendClient.connectBlocking();
                    // The identity check stops a thread from an earlier resume from entering the
                    // mode after onPause has nulled or replaced client.
                    if (sendClient.isOpen() && sendClient == client) {
                        sendClient.send(JSONutils.modeEnter(service));
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

        }.start();
        super.onResume();
    }

    @Override
    protected void onPause() {
        if (client != null && client.isOpen()) {
            // The mode is left while the socket is still open; disconnectAllSocket then closes it.
            client.send(JSONutils.modeExit(service));
        }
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

        // Blanks and destroys the WebView, then cancels the timer and drops queued messages so
        // nothing touches views after destruction.
        mVideoView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
        mVideoView.clearCache(true);
        mVideoView.destroy();
        mVideoView = null;
        timerShow.cancel();
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }


    /**
     * Acts only on replies whose service contains "get_target_color". A success with three
     * comma-separated parts yields a colour; other part counts post a failure; success=false is
     * ignored. Parse errors, including non-numeric parts, are logged and dropped.
     */
    private void handleRecvMsg(String msg) {
        Log.d("hiwonder123", msg);
        try {
            JSONObject recvData = new JSONObject(msg);
            String service = recvData.getString("service");

            if (service.contains("get_target_color")) {
                JSONObject values = recvData.getJSONObject("values");
                Boolean success = values.getBoolean("success");
                String message = values.getString("message");

                if (success) {
                    String[] rgb = message.split(",");
                    if (rgb.length == 3) {
                        // Packs the parts into opaque ARGB: "255,128,0" becomes 0xffff8000.
                        int colorVal = 0xff000000 | (Integer.parseInt(rgb[0]) << 16) | (Integer.parseInt(rgb[1]) << 8) | Integer.parseInt(rgb[2]);
                        onColorChanged(colorVal);
                        hasGetColor = true;
                        Message message1 = new Message();
                        message1.what = MSG_GET_COLOR_SUCCESS;
                        mHandler.sendMessage(message1);
                        // Restarts the half-second count; this write happens on the socket thread.
                        timerCnt = 0;
                    } else {
                        Message message2 = new Message();
                        message2.what = MSG_GET_COLOR_FAIL;
                        mHandler.sendMessage(message2);
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void setVideoViewTouch() {

        // Touches on the surrounding layout only reveal the title and are consumed.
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

                if (!startGetColor) {
                    titleLayout.setVisibility(View.VISIBLE);
                    cntTitle = 0;
                } else {
                    Log.i("hiwonder5", "w:" + v.getWidth() + "----h:" + v.getHeight());
                    Log.i("hiwonder5", "x:" + event.getX() + "----y:" + event.getY());
                    Log.i("hiwonder5", "videoLeft:" + mVideoView.getLeft() + "----videoTop:" + mVideoView.getTop() + "---videoRight:" +
                            mVideoView.getRight() + "---videoBottom:" + mVideoView.getBottom());
                    Log.i("hiwonder5", "width:" + MainActivity.screenWidth + "----height:" + MainActivity.screenHigh);
                    // Recomputed on every event while picking, assuming a 4:3 frame: a 600 px high
                    // view gives 798 px width.
                    videoHeight = mVideoView.getBottom() - mVideoView.getTop();
                    videoWidth = (int) ((mVideoView.getBottom() - mVideoView.getTop()) * 1.33);

                    Log.i("hiwonder5", "video_width:" + videoWidth + "----video_height:" + videoHeight);

                    // colorX and colorY, like the picker, change only on a drag inside the allowed
                    // area.
                    if (event.getAction() == MotionEvent.ACTION_MOVE) {

                        // The allowed area is 25 px short of the right edge and extends offsetY -
                        // 25 px below the video height.
                        if (pointInRect(event.getX(), event.getY(), 0, 0, videoWidth - 25, videoHeight + offsetY - 25)) {

                            float circleX = (event.getX() + mVideoView.getLeft() - 25);
                            // Touches within offsetY + 25 px of the top pin the picker to the view
                            // top; otherwise it sits 25 px up and left of the finger, lifted by
                            // offsetY.
                            float circleY = (event.getY() < offsetY + 25) ? mVideoView.getTop() : (event.getY() + mVideoView.getTop() - 25 - offsetY);
                            circlePicker.setX((circleX > 0) ? circleX : mVideoView.getLeft());
                            circlePicker.setY((circleY > 0) ? circleY : mVideoView.getTop());
                            colorX = event.getX();
                            // Stored Y has offsetY removed and is floored at 25: y = 200 gives
                            // 120, y = 90 gives 25.
                            colorY = (event.getY() - offsetY) > 25 ? event.getY() - offsetY : 25;

                            Log.i("hiwonder5", "\u533a\u57df\u91cc");
                        } else {
                            Log.i("hiwonder5", "\u533a\u57df\u5916 ");
                        }

                    }
                }

                // Returning false lets the event also reach the WebView's own handling.
                return false;
            }
        });

    }

    /**
     * Clears hasGetColor so the polling thread waits for a reply to this request, not an older
     * one.
     */
    private void sendColorXY(float pointX, float pointY) {
        preX = pointX;
        preY = pointY;
        hasGetColor = false;

        // Covers a confirm without any drag, when the sizes were never measured.
        if ((videoWidth == 0) || (videoHeight == 0)) {
            videoHeight = mVideoView.getBottom() - mVideoView.getTop();
            videoWidth = (int) ((mVideoView.getBottom() - mVideoView.getTop()) * 1.33);
        }

        // Sent as fractions rounded to two places: pointX 399 over videoWidth 798 gives 0.5.
        double colorXpercent = keep2DoubleValue((pointX) / videoWidth);
        double colorYpercent = keep2DoubleValue((pointY) / videoHeight);

        try {
            JSONObject sendCmd = new JSONObject();
            sendCmd.put("op", "call_service");
            sendCmd.put("service", "/visual_patrol/set_target_color");

            JSONObject args = new JSONObject();
            JSONObject data = new JSONObject();
            data.put("x", colorXpercent);
            data.put("y", colorYpercent);
            data.put("z", 0);

            args.put("data", data);
            sendCmd.put("args", args);

            Log.i("hiwonder123", sendCmd.toString());

            if (client != null && client.isOpen()) {
                client.send(sendCmd.toString());
            }

        } catch (Exception ex) {

        }
    }

    /**
     * Sends x and y of -1 to the same service used to set the target colour.
     */
    private void sendClearColor() {
        try {
            JSONObject sendCmd = new JSONObject();
            sendCmd.put("op", "call_service");
            sendCmd.put("service", "/visual_patrol/set_target_color");

            JSONObject args = new JSONObject();
            JSONObject data = new JSONObject();
            data.put("x", -1);
            data.put("y", -1);
            data.put("z", 0);

            args.put("data", data);
            sendCmd.put("args", args);

            Log.i("hiwonder123", sendCmd.toString());

            if (client != null && client.isOpen()) {
                client.send(sendCmd.toString());
            }
        } catch (Exception ex) {

        }
    }

    /**
     * Asks the robot for its current target colour; the answer arrives asynchronously in
     * handleRecvMsg.
     */
    private void sendGetColorCmd() {
        try {
            JSONObject sendCmd = new JSONObject();
            sendCmd.put("op", "call_service");
            sendCmd.put("service", "/visual_patrol/get_target_color");

            JSONObject args = new JSONObject();
            sendCmd.put("args", args);

            Log.i("hiwonder123", sendCmd.toString());

            if (client != null && client.isOpen()) {
                client.send(sendCmd.toString());
            }

        } catch (Exception ex) {

        }
    }

    /**
     * Sends the threshold as the bare data argument of the set_threshold call.
     */
    private void sendColorThreshold(double value) {
        try {
            JSONObject sendCmd = new JSONObject();
            sendCmd.put("op", "call_service");
            sendCmd.put("service", "/visual_patrol/set_threshold");

            JSONObject args = new JSONObject();
            args.put("data", value);

            sendCmd.put("args", args);

            Log.i("hiwonder123", sendCmd.toString());

            if (client != null && client.isOpen()) {
                client.send(sendCmd.toString());
            }

        } catch (Exception ex) {

        }
    }

    /**
     * BigDecimal of the exact binary value, rounded half-up to two places: 0.3499999940395355
     * becomes 0.35. NaN or infinity throws, and the input is then returned unrounded.
     */
    private double keep2DoubleValue(double value) {
        try {
            BigDecimal b = new BigDecimal(value);
            value = b.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return value;
    }

    // 关闭所有的websocket
    private void disconnectAllSocket() {
        try {
            if (client != null) {
                client.close();
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            // Nulled in finally so later sends are skipped even if close throws.
            client = null;
        }
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.left_button: {
                finish();
                break;
            }
            case R.id.video_take_photo: {

                if (DisplayUtils.getBitmap(mVideoView)) {

                    Toast.makeText(getBaseContext(), getString(R.string.video_take_photo_text) + MainActivity.photofile_path, Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(getBaseContext(), R.string.save_fail, Toast.LENGTH_LONG).show();
                }
                break;
            }
            case R.id.contact_button: {
                ContactDialog.createDialog(getFragmentManager());
                break;
            }
            case R.id.choose_color_btn: {
                if (!startGetColor) {
                    startGetColor = true;
                    getColorBtn.setText(R.string.confirm_color);
                    getColorBtn.setBackground(getDrawable(R.drawable.rec_deeper_button_pressed));
                    circlePicker.setVisibility(View.VISIBLE);

                    // First press starts picking and centres the picker on the view's midpoint,
                    // using integer division.
                    colorX = mVideoView.getWidth() / 2;
                    colorY = mVideoView.getHeight() / 2;
                    circlePicker.setX(colorX - 25);
                    circlePicker.setY(colorY - 25);
                } else {
                    circlePicker.setVisibility(View.INVISIBLE);
                    startGetColor = false;
                    getColorBtn.setBackground(getDrawable(R.drawable.rec_button_unpress_orange));
                    getColorBtn.setText(R.string.get_color);

                    // Second press sends the chosen point, then polls for the sampled colour.
                    sendColorXY(colorX, colorY);

                    new Thread("sendThread") {
                        @Override
                        public void run() {
                            try {
                                // Waits 2 s, then makes up to three get requests 600 ms apart,
                                // stopping early once handleRecvMsg has set hasGetColor, which is
                                // cleared again for the next pick.
                                Thread.sleep(2000);
                                for (int i = 0; i < 3; i++) {
                                    sendGetColorCmd();
                                    Thread.sleep(600);

                                    if (hasGetColor) {
                                        hasGetColor = false;
                                        break;
                                    }
                                }
                            } catch (Exception e) {

                            }
                        }

                    }.start();
                }

                break;
            }
            case R.id.hide_view: {
                titleLayout.setVisibility(View.GONE);
                break;
            }
            case R.id.instruction_btn: {
                NormalInstructionDialog.createDialog(getFragmentManager(), getString(R.string.select_color_tip));
                break;
            }
        }
    }

    /**
     * Splits ARGB into channels: 0xff10a0ff gives red 16, green 160, blue 255. It is called on the
     * socket thread, and curColor is read later by MSG_GET_COLOR_SUCCESS.
     */
    public void onColorChanged(int color) {
        red = (0xff0000 & color) >> 16;
        green = (0xff00 & color) >> 8;
        blue = (0xff & color);
        Log.d("hiwonder2", "R : = " + red);
        Log.d("hiwonder2", "G : = " + green);
        Log.d("hiwonder2", "B : = " + blue);

        curColor = color;
    }

    /**
     * Runs on the Timer's thread every 50 ms from now on, so it only posts messages and lets the
     * Handler change views.
     */
    private void SetTimerTaskShowHide() {
        // 50ms
        TimerTask task = new TimerTask() {
            public void run() {
                if (stopFlag) return;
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

                timerCnt++;

                if (timerCnt >= 10) {
                    Message message = new Message();
                    message.what = MSG_HALF_SECOND;
                    mHandler.sendMessage(message);
                    timerCnt = 0;
                }
            }
        };
        timerShow.schedule(task, 0, 50);
    }

    /**
     * Edges count as inside; the test fails as soon as any bound is crossed.
     */
    private boolean pointInRect(float pointX, float pointY, float left, float top, float right, float bottom) {

        if (!(pointX < left)) {
            if (!(pointX > right)) {
                if (!(pointY < top)) {
                    if (!(pointY > bottom)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Same inclusive test with the rectangle anchored at the origin.
     */
    private boolean pointInRect(float pointX, float pointY, int width, int height) {

        if (!(pointX < 0)) {
            if (!(pointX > width)) {
                if (!(pointY < 0)) {
                    if (!(pointY > height)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Returns true for every code, marking each message handled.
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
                    Heartbeat++;
                    // 调用心跳
                    if (Heartbeat >= 4) {
                        if (client != null && client.isOpen()) {
                            client.send(JSONutils.sendHeartBeat(service));
                        }
                        Heartbeat = 0;
                    }
                    break;
                case MSG_PLAYTYPE_SUCCESS:
                    selectModeBck = selectMode;
                    break;
                case MSG_PLAYTYPE_FAIL:
                    selectMode = selectModeBck;
                    break;
                case MSG_COUNT_CHANGE: {
                    // Integer division gives whole seconds left of five: startGetColorCnt 40 shows
                    // "3s".
                    countDownTv.setText(String.valueOf(5 - startGetColorCnt / 20) + "s");
                    break;
                }
                case MSG_HIDE_COUNT: {
                    countDownLayout.setVisibility(View.GONE);
                    instructionLayout.setVisibility(View.VISIBLE);
                    break;
                }
                case MSG_GET_COLOR_SUCCESS: {
                    // Shows the circle in the colour stored by onColorChanged just before this
                    // message was posted.
                    colorCircle.setVisibility(View.VISIBLE);
                    colorCircle.setCircleColor(curColor);

                    Toast.makeText(getBaseContext(), R.string.getting_color_success, Toast.LENGTH_SHORT).show();

                    break;
                }
                case MSG_GET_COLOR_FAIL: {
                    Toast.makeText(getBaseContext(), R.string.getting_color_failed, Toast.LENGTH_SHORT).show();
                    break;
                }
                default:
                    break;
            }
            return true;
        }

    }
}
