/*
 * Lets the user tune a six-value color threshold (L, A and B minimum and maximum, which the
 * plus/minus buttons keep within 0–255) for named colors on a device reached by IP, while two
 * WebViews show the raw camera stream and a processed result stream. onResume opens a websocket to
 * port 9090, enters the lab_config_manager mode and asks for the color list. Replies arrive in
 * handleRecvMessage and are handed to mHandler, whose MsgCallBack does all view work. Choosing a
 * color requests its range, the reply fills the six fields, and every step sends the whole range
 * back. A 50 ms timer drives title auto-hide, press-and-hold repeat and a two-second heartbeat,
 * and onPause and onDestroy close the socket.
 */
package com.Mellador.Pi.Activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.Mellador.Pi.MainActivity;
import com.Mellador.Pi.R;
import com.Mellador.Pi.connect.JWebSocketClient;
import com.Mellador.Pi.utils.JSONutils;
import com.Mellador.Pi.widget.ContactDialog;
import com.Mellador.Pi.widget.ThresholdInstruction;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity state is shared between the main thread, the websocket thread, the connect thread and
 * the timer thread; only MsgCallBack and the touch listeners change views.
 */
public class SetThresholdArgsActivity extends Activity {
    //平台配置----------------------
    private static final String ENTER_COLOR_THRESHOLD       = "/lab_config_manager/enter";
    /**
     * Together with the constant above, these are the values the device puts in the "service"
     * field of each reply; handleRecvMessage matches on them to route results and failures.
     */
    private static final String GET_COLOR_RANGE             = "/lab_config_manager/get_range";
    private static final String GET_COLOR_NAME              = "/lab_config_manager/get_all_color_name";
    private static final String STASH_RANGE                 = "/lab_config_manager/stash_range";
    private static final String SAVE_TO_DISK                = "/lab_config_manager/save_to_disk";

    /**
     * Codes 101–105 carry reply outcomes from handleRecvMessage to MsgCallBack, each shown there
     * as a toast.
     */
    private static final int ENTER_SET_ERROR                = 101;
    private static final int GET_COLOR_LIST_ERROR           = 102;
    private static final int GET_COLOR_RANGE_ERROR          = 103;
    private static final int SAVE_ERROR                     = 104;
    private static final int SAVE_SUCCESS                   = 105;

    /**
     * Codes 106–112 are internal UI events posted by the timer, the connect thread or the reply
     * parsers, so views change only inside MsgCallBack.
     */
    private static final int MSG_HIDE_VIDEO_TITLE           = 106;
    private static final int MSG_SET_COLOR                  = 107;
    private static final int MSG_UPDATE_COLOR               = 108;
    private static final int MSG_UPDATE_COLOR_VALUE         = 109;
    private static final int MSG_TWO_SECONDS                = 110;
    private static final int MSG_SHOW_THRESHOLD             = 111;
    private static final int MSG_UPDATE_SEND                = 112;


    private WebView mVideoView;
    private WebView colorVideoView;
    /**
     * Host for both http stream URLs and the ws URL, taken from the "deviceip" extra.
     */
    private String _deviceIp = "";
    private String _deviceId = "";
    /**
     * Path and port appended to the IP for the raw stream; onCreate keeps the extra only if it
     * contains "stream", otherwise it uses the usb_cam default.
     */
    private String cameraUrl = "";

    JWebSocketClient client;

    private TextView L_min;
    private TextView L_max;
    private TextView A_min;
    private TextView A_max;
    private TextView B_min;
    private TextView B_max;

    private Handler mHandler;

    /**
     * Color buttons rebuilt by setColorsView; position i here matches position i in
     * thresholdColors and the Integer tag on the button.
     */
    private ArrayList<ImageButton> rgbBtn       = new ArrayList<>();
    /**
     * Plus/minus buttons in fixed order: even indexes decrease and odd indexes increase, in pairs
     * for L min, L max, A min, A max, B min and B max; setColorThreshold's cases use the same
     * numbering.
     */
    private ImageButton[] setRgbBtn             = new ImageButton[12];
    /**
     * Index of the last pressed plus/minus button, set on ACTION_DOWN and read by
     * setColorThreshold both on release and on each long-press tick.
     */
    private int setRgbBtnIndex                  = 0;

    /**
     * Working copy of the selected color's range: filled from the device by setMinMaxRange,
     * stepped by setColorThreshold and sent whole by sendColorValue.
     */
    private int L_min_value;
    private int L_max_value;
    private int A_min_value;
    private int A_max_value;
    private int B_min_value;
    private int B_max_value;
    /**
     * Position in rgbBtn and thresholdColors of the color being edited and saved.
     */
    private int selectColorIndex                = 0;

    public RelativeLayout titleLayout;
    public RelativeLayout allLayout;

    private ArrayList<String> thresholdColors   = new ArrayList<>();
    private Vibrator mVibrator;

    private int width;
    private int height;

    /**
     * Set in onPause so the timer task returns at once while the socket is closed; cleared again
     * in onResume.
     */
    private boolean stopFlag = false;
    /**
     * Timer ticks since the title bar was last shown or touched; any touch on a control or stream
     * resets it to 0.
     */
    private int cntTitle = 0;
    long timeDown;
    long timeMove;
    /**
     * Press is true from ACTION_DOWN to release on a plus/minus button; isLongClick becomes true
     * once the timer has counted more than 10 held ticks and makes the timer repeat the step.
     */
    boolean isLongClick = false;
    boolean Press = false;
    private int longClickCnt = 0;

    /**
     * A single timer for the activity's life, scheduled in onCreate and cancelled in onDestroy;
     * its task runs on the timer's own thread.
     */
    Timer timerShow = new Timer();

    /**
     * Counts 50 ms ticks; reaching 40 (2 s) posts the heartbeat message.
     */
    private int sendTick = 0;
    /**
     * Gate read by sendColorValue. During a long press the timer flips it every tick, so only
     * every second step is sent; release sets it back to true so the final value always goes out.
     */
    private boolean isNeedSend = true;

    /**
     * Stream width used as the divisor for the WebView initial scale; 400 when the device id lacks
     * "usb_cam".
     */
    private int camWidth = 480;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_threshold2_color);
        // Created on the main thread, so messages posted from the socket and timer threads run in
        // MsgCallBack on this thread.
        mHandler = new Handler(new MsgCallBack());

        WindowManager wm = this.getWindowManager();
        DisplayMetrics dm = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(dm);
        // Only height is read later, by the top-fifth test in setVideoViewTouch.
        width = dm.widthPixels;
        height = dm.heightPixels;

        mVibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        mVideoView = (WebView) findViewById(R.id.video);
        colorVideoView = (WebView) findViewById(R.id.colorVideo);
        Intent intent = this.getIntent();
        _deviceIp = intent.getStringExtra("deviceip");
        _deviceId = intent.getStringExtra("deviceid");
        String sUrl = intent.getStringExtra("cameraUrl");
        // Keeps the supplied camera path only when it looks like a stream URL; null or any other
        // value falls back to the usb_cam topic on port 8080.
        if (sUrl != null && sUrl.contains("stream")) {
            cameraUrl = sUrl;
        } else {
            cameraUrl = ":8080/stream?topic=/usb_cam/image_raw";
        }
        // The smaller 400 divisor raises the scale; with the example below 530*100/400 = 132.5
        // instead of about 110.4.
        if (!_deviceId.contains("usb_cam")) {
            camWidth = 400;
        }

        L_min = (TextView) findViewById(R.id.L_min_value);
        L_max = (TextView) findViewById(R.id.L_max_value);
        A_min = (TextView) findViewById(R.id.A_min_value);
        A_max = (TextView) findViewById(R.id.A_max_value);
        B_min = (TextView) findViewById(R.id.B_min_value);
        B_max = (TextView) findViewById(R.id.B_max_value);

        titleLayout = (RelativeLayout) findViewById(R.id.titleView);
        allLayout = (RelativeLayout) findViewById(R.id.color_set_layout);

        setRgbBtn[0] = (ImageButton) findViewById(R.id.L_min_minus);
        setRgbBtn[1] = (ImageButton) findViewById(R.id.L_min_add);
        setRgbBtn[2] = (ImageButton) findViewById(R.id.L_max_minus);
        setRgbBtn[3] = (ImageButton) findViewById(R.id.L_max_add);
        setRgbBtn[4] = (ImageButton) findViewById(R.id.A_min_minus);
        setRgbBtn[5] = (ImageButton) findViewById(R.id.A_min_add);
        setRgbBtn[6] = (ImageButton) findViewById(R.id.A_max_minus);
        setRgbBtn[7] = (ImageButton) findViewById(R.id.A_max_add);
        setRgbBtn[8] = (ImageButton) findViewById(R.id.B_min_minus);
        setRgbBtn[9] = (ImageButton) findViewById(R.id.B_min_add);
        setRgbBtn[10] = (ImageButton) findViewById(R.id.B_max_minus);
        setRgbBtn[11] = (ImageButton) findViewById(R.id.B_max_add);
        for (int i = 0; i < setRgbBtn.length; i++) {
            // The same listener serves all twelve buttons; it returns false so the button's own
            // press handling still runs.
            setRgbBtn[i].setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Touching a control also restarts the title bar's hide countdown.
                    cntTitle = 0;
                    int action = event.getAction();
                    switch (action) {
                        case MotionEvent.ACTION_DOWN:
                            isLongClick = false;
                            Press = true;
                            // The tag must be a String holding the button's index 0–11; parseInt
                            // throws on anything else.
                            setRgbBtnIndex = Integer.parseInt((String) v.getTag());
                            break;
                        case MotionEvent.ACTION_MOVE:
                            break;
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL:
                            isLongClick = false;
                            // Every release or cancel applies one step because Press is still
                            // true, so a long press ends with one more step beyond the repeated
                            // ones.
                            if (Press == true) {
                                isNeedSend = true;
                                setColorThreshold();
                            }
                            Press = false;
                            break;
                    }
                    return false;
                }
            });
        }

        // The timer starts before onResume connects; each of its sends checks that client is open
        // first.
        SetTimerTaskShowHide();
        setVideoViewTouch();
    }

    @Override
    protected void onResume() {
        String deviceUrl = "http://" + _deviceIp;
        deviceUrl += cameraUrl;
        mVideoView.loadUrl(deviceUrl);

        // Initial scale in percent is the smaller of (half the screen height minus 10) × 100 /
        // camWidth and screen width × 200 / 3200; e.g. height 1080 and width 2400 give 530*100/480
        // ≈ 110.4 and 150, so 110 %.
        double screenRatio = (MainActivity.screenHigh / 2 - 10) * 100.0 / camWidth;
        double screenRatio2 = MainActivity.screenWidth * 100.0 * 2.0 / 3200.0;
        screenRatio = Math.min(screenRatio, screenRatio2);
        mVideoView.setInitialScale((int) screenRatio);

        stopFlag = false;
        URI url = null;
        String roboteUrl = _deviceIp;
        String surl = "ws://" + roboteUrl;
        int dport = 9090;
        url = URI.create(surl + ":" + dport);
        // A new client is built on each resume because onPause closes and nulls the old one; each
        // incoming text frame goes straight to handleRecvMessage.
        client = new JWebSocketClient(url) {
            @Override
            public void onMessage(String message) {
                handleRecvMessage(message);
            }
        };
        // connectBlocking waits for the connection, so this runs off the main thread. Order
        // matters: enter config mode, wait 200 ms, show the result stream, then request the color
        // names that start the reply chain.
        Thread sendThread = new Thread("sendThread") {
            @Override
            public void run() {
                try{
                    client.connectBlocking();
                    if(client != null && client.isOpen()){
                        String sending = JSONutils.enter_color_threshold();
                        client.send(sending);
                        Thread.sleep(200);
                        Message msg = new Message();
                        msg.what = MSG_SHOW_THRESHOLD;
                        mHandler.sendMessage(msg);
                        sending = JSONutils.get_color_list_data();
                        client.send(sending);
                    }
                }catch (Exception ex){
                    // A failed connect or an interrupted sleep is only printed; nothing is retried
                    // until the next onResume.
                    ex.printStackTrace();
                }
            }
        };
        sendThread.start();

        super.onResume();
    }

    /**
     * A touch on either stream, or a touch in the top fifth of the screen on the background
     * layout, shows the title bar and restarts its hide countdown.
     */
    public void setVideoViewTouch() {
        allLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                float y = event.getY();
                // height / 5 is integer division; with height 1080 only touches above y = 216
                // count. This listener returns true and consumes the touch, while the WebView
                // listeners return false so the WebViews still receive theirs.
                if (y < height / 5) {
                    titleLayout.setVisibility(View.VISIBLE);
                    cntTitle = 0;
                }
                Log.d("hiwonder", "y = " + y + "     height = " + height);
                return true;
            }
        });
        mVideoView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                titleLayout.setVisibility(View.VISIBLE);
                cntTitle = 0;
                return false;
            }
        });
        colorVideoView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                titleLayout.setVisibility(View.VISIBLE);
                cntTitle = 0;
                return false;
            }
        });
    }

    /**
     * 30 ms buzz, used when a step would leave the 0–255 range.
     */
    private void playVibrator() {
        if (mVibrator != null) {
            mVibrator.vibrate(30);
        }
    }

    /**
     * Called for each text frame. Every reply needs a "service" string and a boolean "result"; if
     * either is missing the JSONException is printed and the frame is ignored.
     */
    private void handleRecvMessage(String message) {
        try {
            JSONObject recvMsg = new JSONObject(message);
            String service = recvMsg.getString("service");
            Log.d("hiwonder", recvMsg.toString());
            Boolean result = recvMsg.getBoolean("result");
            Message msg = new Message();
            // Failures become toasts for four services only; a failed stash_range reply or an
            // unknown service shows nothing.
            if (!result) {
                int resultType = -1;
                switch (service) {
                    case ENTER_COLOR_THRESHOLD:
                        resultType = 0;
                        break;
                    case GET_COLOR_NAME:
                        resultType = 1;
                        break;
                    case GET_COLOR_RANGE:
                        resultType = 2;
                        break;
                    case SAVE_TO_DISK:
                        resultType = 3;
                        break;
                }
                switch (resultType) {
                    case 0:
                        msg.what = ENTER_SET_ERROR;
                        mHandler.sendMessage(msg);
                        break;
                    case 1:
                        msg.what = GET_COLOR_LIST_ERROR;
                        mHandler.sendMessage(msg);
                        break;
                    case 2:
                        msg.what = GET_COLOR_RANGE_ERROR;
                        mHandler.sendMessage(msg);
                        break;
                    case 3:
                        msg.what = SAVE_ERROR;
                        mHandler.sendMessage(msg);
                        break;
                    default:
                        break;
                }
                return;
            }
            // A success reply must also carry a "values" object, read before the service is
            // checked, so a successful reply without it is dropped.
            JSONObject jsonObj = recvMsg.getJSONObject("values");
            int resultType = -1;
            switch (service) {
                case ENTER_COLOR_THRESHOLD:
                    resultType = 0;
                    break;
                case GET_COLOR_NAME:
                    resultType = 1;
                    break;
                case GET_COLOR_RANGE:
                    resultType = 2;
                    break;
                case STASH_RANGE:
                    resultType = 3;
                    break;
                case SAVE_TO_DISK:
                    resultType = 4;
                    break;
            }
            // An enter success needs no action. A name list rebuilds the buttons, a min and max
            // pair of exactly three elements each sets the range (other lengths are ignored), and
            // a stash or save success toasts.
            switch (resultType) {
                case 1:
                    JSONArray colorsArray = jsonObj.getJSONArray("color_names");
                    if (colorsArray != null) {
                        setColorsView(colorsArray);
                    }
                    break;
                case 2:
                    JSONArray maxRGB = jsonObj.getJSONArray("max");
                    JSONArray minRGB = jsonObj.getJSONArray("min");
                    if (maxRGB.length() == 3 && minRGB.length() == 3) {
                        setMinMaxRange(minRGB, maxRGB);
                    }
                    break;
                case 3:
                case 4:
                    msg.what = SAVE_SUCCESS;
                    mHandler.sendMessage(msg);
                    break;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs on the websocket thread; it only fills the lists and tags, and leaves visibility and
     * listeners to updateColors through MSG_UPDATE_COLOR.
     */
    private void setColorsView(JSONArray colorsArray) {
        Log.d("hiwonder", "setColorsView:" + colorsArray.toString());
        try {
            String[] colors = new String[colorsArray.length()];
            for (int i = 0; i < colorsArray.length(); i++) {
                colors[i] = colorsArray.getString(i);
            }
            thresholdColors.clear();
            rgbBtn.clear();
            // Only the five known names get buttons, always in the order blue, black, white,
            // green, red, whatever order the device sends; other names are skipped and a repeated
            // name still yields one button. E.g. ["red","blue"] gives rgbBtn [blue_btn, red_btn]
            // with tags 0 and 1.
            if (Arrays.asList(colors).contains("blue")) {
                rgbBtn.add((ImageButton) findViewById(R.id.blue_btn));
                rgbBtn.get(rgbBtn.size() - 1).setTag(rgbBtn.size() - 1);
                thresholdColors.add("blue");
            }
            if (Arrays.asList(colors).contains("black")) {
                rgbBtn.add((ImageButton) findViewById(R.id.black_btn));
                rgbBtn.get(rgbBtn.size() - 1).setTag(rgbBtn.size() - 1);
                thresholdColors.add("black");
            }
            if (Arrays.asList(colors).contains("white")) {
                rgbBtn.add((ImageButton) findViewById(R.id.white_btn));
                rgbBtn.get(rgbBtn.size() - 1).setTag(rgbBtn.size() - 1);
                thresholdColors.add("white");
            }
            if (Arrays.asList(colors).contains("green")) {
                rgbBtn.add((ImageButton) findViewById(R.id.green_btn));
                rgbBtn.get(rgbBtn.size() - 1).setTag(rgbBtn.size() - 1);
                thresholdColors.add("green");
            }
            if (Arrays.asList(colors).contains("red")) {
                rgbBtn.add((ImageButton) findViewById(R.id.red_btn));
                rgbBtn.get(rgbBtn.size() - 1).setTag(rgbBtn.size() - 1);
                thresholdColors.add("red");
            }
            Message msg = new Message();
            msg.what = MSG_UPDATE_COLOR;
            mHandler.sendMessage(msg);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows and wires each listed button, then selects the first one, which also requests its
     * range from the device.
     */
    private void updateColors() {
        for (int i = 0; i < rgbBtn.size(); i++) {
            rgbBtn.get(i).setVisibility(View.VISIBLE);
            rgbBtn.get(i).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The Integer tag set in setColorsView is the button's index into
                    // thresholdColors.
                    int index = (int) v.getTag();
                    setBtnAnimation(index);
                }
            });
        }
        setBtnAnimation(0);
    }

    /**
     * Both arrays are ordered L, A, B. Values are stored on the socket thread and drawn later by
     * MSG_UPDATE_COLOR_VALUE on the main thread.
     */
    private void setMinMaxRange(JSONArray minRGB, JSONArray maxRGB) {
        try {
            L_min_value = minRGB.getInt(0);
            A_min_value = minRGB.getInt(1);
            B_min_value = minRGB.getInt(2);
            L_max_value = maxRGB.getInt(0);
            A_max_value = maxRGB.getInt(1);
            B_max_value = maxRGB.getInt(2);
            Message msg = new Message();
            msg.what = MSG_UPDATE_COLOR_VALUE;
            mHandler.sendMessage(msg);
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
    }

    /**
     * After drawing the range it sends it straight back through sendColorValue, so the device
     * receives the range it just reported whenever isNeedSend is true.
     */
    private void updateColorValue() {
        L_min.setText(String.valueOf(L_min_value));
        A_min.setText(String.valueOf(A_min_value));
        B_min.setText(String.valueOf(B_min_value));
        L_max.setText(String.valueOf(L_max_value));
        A_max.setText(String.valueOf(A_max_value));
        B_max.setText(String.valueOf(B_max_value));
        sendColorValue();
    }

    @Override
    protected void onPause() {
        // Closing here and reconnecting in onResume gives one connection per visible period;
        // stopFlag halts the timer's counters and heartbeat.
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
        // Replaces each stream with an empty page before its WebView is destroyed.
        mVideoView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
        mVideoView.clearCache(true);
        mVideoView.destroy();
        mVideoView = null;
        colorVideoView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
        colorVideoView.clearCache(true);
        colorVideoView.destroy();
        // Closes the socket and stops the timer, then drops queued handler messages, which would
        // otherwise touch the destroyed views.
        disconnectAllSocket();
        timerShow.cancel();
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * A second call with client already null does nothing; the finally clears client even if close
     * throws, so later isOpen checks see null.
     */
    private void disconnectAllSocket() {
        try {
            if (client != null) client.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            client = null;
        }
    }

    /**
     * Animates the chosen button, clears the others, records the selection and asks the device for
     * that color's range; the reply reaches setMinMaxRange. When connected, index must be below
     * thresholdColors.size().
     */
    private void setBtnAnimation(int index) {
        Animation animation = AnimationUtils.loadAnimation(this, R.anim.rgb_btn_anim);
        for (int i = 0; i < rgbBtn.size(); i++) {
            if (i == index) {
                rgbBtn.get(i).startAnimation(animation);
            } else {
                rgbBtn.get(i).clearAnimation();
            }
        }
        selectColorIndex = index;
        if (client != null && client.isOpen()) {
            String sending = JSONutils.get_color_threshold_data(thresholdColors.get(selectColorIndex));
            client.send(sending);
        }
    }

    /**
     * Sends all six values in one message in the order L min, L max, A min, A max, B min, B max;
     * nothing is sent while the gate is closed or the socket is not open.
     */
    private void sendColorValue() {
        if (!isNeedSend) {
            return;
        }
        if (client != null && client.isOpen()) {
            String sending = JSONutils.change_color_value(L_min_value, L_max_value, A_min_value, A_max_value, B_min_value, B_max_value);
            client.send(sending);;
        }
    }

    /**
     * Sends two messages in order: save1 with the selected color name, then save2 without
     * arguments. Nothing is sent when disconnected or when no color is listed. Each stash_range or
     * save_to_disk success reply posts its own save toast.
     */
    private void saveSettings() {
        if (client != null && client.isOpen() && selectColorIndex < thresholdColors.size()) {
            String sending = JSONutils.save1_color_threshold_data(thresholdColors.get(selectColorIndex));
            client.send(sending);
            sending = JSONutils.save2_color_threshold_data();
            client.send(sending);
        }
    }

    // 50 ms tick: auto-hides the title bar, detects long presses and triggers the heartbeat
    private void SetTimerTaskShowHide() {
        // Runs first immediately, then every 50 ms.
        timerShow.schedule(new TimerTask() {
            @Override
            public void run() {
                if (stopFlag) return;
                // The title hides after 501 visible ticks, about 25 s; the count runs on the timer
                // thread and the hide goes through the handler.
                if (titleLayout.getVisibility() == View.VISIBLE) {
                    cntTitle += 1;
                    if (cntTitle > 500) {
                        Message msg = new Message();
                        msg.what = MSG_HIDE_VIDEO_TITLE;
                        mHandler.sendMessage(msg);
                        cntTitle = 0;
                    }
                } else {
                    cntTitle = 0;
                }
                // Holding for more than 10 ticks (about 550 ms) sets isLongClick; the counter
                // resets whenever the button is not held.
                if (Press && !isLongClick) {
                    longClickCnt++;
                    if (longClickCnt > 10) {
                        isLongClick = true;
                        longClickCnt = 0;
                    }
                } else {
                    longClickCnt = 0;
                }

                // While the long press lasts, each tick posts one step, about 20 per second, and
                // the toggle lets about 10 of them per second be sent.
                if (isLongClick) {
                    isNeedSend = !isNeedSend;
					Message msg = new Message();
					msg.what = MSG_SET_COLOR;
					mHandler.sendMessage(msg);
                }

                // This counter runs whether or not the socket is open; 40 ticks × 50 ms = 2 s.
                sendTick++;
                if (sendTick >= 40) {
                    sendTick = 0;
                    Message msg = new Message();
                    msg.what = MSG_TWO_SECONDS;
                    mHandler.sendMessage(msg);
                }
            }
        }, 0, 50);
    }

    /**
     * Applies one step to the field chosen by setRgbBtnIndex: even cases subtract 1 and odd cases
     * add 1, bounded to 0–255, with a buzz at the limit. Only the changed label is redrawn, but
     * the full range is sent. It runs on the main thread, from the touch listener and from
     * MSG_SET_COLOR.
     */
    public void setColorThreshold() {
        switch (setRgbBtnIndex) {
            case 0:
                if (L_min_value > 0) {
                    L_min_value -= 1;
                    L_min.setText(String.valueOf(L_min_value));
                    sendColorValue();
                } else {
                    playVibrator();
                }
                break;
            case 1:
                if (L_min_value < 255) {
                    L_min_value += 1;
                    L_min.setText(String.valueOf(L_min_value));
                    sendColorValue();
                } else {
                    playVibrator();
                }
                break;
            case 2:
                if (L_max_value > 0) {
                    L_max_value -= 1;
                    L_max.setText(String.valueOf(L_max_value));
                    sendColorValue();
                } else {
                    playVibrator();
                }
                break;
            case 3:
                if (L_max_value < 255) {
                    L_max_value += 1;
                    L_max.setText(String.valueOf(L_max_value));
                    sendColorValue();
                } else {
                    playVibrator();
                }
                break;
            case 4:
                if (A_min_value > 0) {
                    A_min_value -= 1;
                    A_min.setText(String.valueOf(A_min_value));
                    sendColorValue();
                } else {
                    playVibrator();
                }
                break;
            case 5:
                if (A_min_value < 255) {
                    A_min_value += 1;
                    A_min.setText(String.valueOf(A_min_value));
                    sendColorValue();
                } else {
                    playVibrator();
                }
                break;
            case 6:
                if (A_max_value > 0) {
                    A_max_value -= 1;
                    A_max.setText(String.valueOf(A_max_value));
                    sendColorValue();
                } else {
                    playVibrator();
                }
                break;
            case 7:
                if (A_max_value < 255) {
                    A_max_value += 1;
                    A_max.setText(String.valueOf(A_max_value));
                    sendColorValue();
                } else {
                    playVibrator();
                }
                break;
            case 8:
                if (B_min_value > 0) {
                    B_min_value -= 1;
                    B_min.setText(String.valueOf(B_min_value));
                    sendColorValue();
                } else {
                    playVibrator();
                }
                break;
            case 9:
                if (B_min_value < 255) {
                    B_min_value += 1;
                    B_min.setText(String.valueOf(B_min_value));
                    sendColorValue();
                } else {
                    playVibrator();
                }
                break;
            case 10:
                if (B_max_value > 0) {
                    B_max_value -= 1;
                    B_max.setText(String.valueOf(B_max_value));
                    sendColorValue();
                } else {
                    playVibrator();
                }
                break;
            case 11:
                if (B_max_value < 255) {
                    B_max_value += 1;
                    B_max.setText(String.valueOf(B_max_value));
                    sendColorValue();
                } else {
                    playVibrator();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Runs on the main thread and carries out every event posted by the worker and timer threads.
     */
    class MsgCallBack implements Handler.Callback {

        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case ENTER_SET_ERROR:
                    Toast.makeText(getBaseContext(), R.string.armpi_fpv_toast_4, Toast.LENGTH_LONG).show();
                    break;
                case GET_COLOR_LIST_ERROR:
                    Toast.makeText(getBaseContext(), R.string.get_color_list_erro, Toast.LENGTH_LONG).show();
                    break;
                case GET_COLOR_RANGE_ERROR:
                    Toast.makeText(getBaseContext(), R.string.get_color_range_erro, Toast.LENGTH_LONG).show();
                    break;
                case SAVE_ERROR:
                    Toast.makeText(getBaseContext(), R.string.save_fail, Toast.LENGTH_LONG).show();
                    break;
                case SAVE_SUCCESS:
                    Toast.makeText(getBaseContext(), R.string.save_success, Toast.LENGTH_SHORT).show();
                    break;
                case MSG_HIDE_VIDEO_TITLE:
                    titleLayout.setVisibility(View.GONE);
                    break;
                case MSG_SET_COLOR:
                    setColorThreshold();
                    break;
                case MSG_UPDATE_COLOR:
                    updateColors();
                    break;
                case MSG_UPDATE_COLOR_VALUE:
                    updateColorValue();
                    break;
                case MSG_TWO_SECONDS:
                    if (client != null && client.isOpen()) {
                        // Heartbeat message sent every 2 s while the socket is open.
                        String sending = JSONutils.Heartbeat_data("call_service", "lab_config_manager/heartbeat", "true");
                        client.send(sending);
                    }
                    break;
                case MSG_SHOW_THRESHOLD:
                    // The processed result stream is always on port 8080 with a fixed topic; it
                    // loads only after the enter request was sent, using the same scale formula as
                    // the raw stream.
                    String colorDeviceUrl = "http://" + _deviceIp;
                    colorDeviceUrl += ":8080/stream?topic=/lab_config_manager/image_result";
                    colorVideoView.loadUrl(colorDeviceUrl);
                    double screenRatio = (MainActivity.screenHigh / 2 - 10) * 100.0 / camWidth;
                    double screenRatio2 = MainActivity.screenWidth * 100.0 * 2.0 / 3200.0;
                    screenRatio = Math.min(screenRatio, screenRatio2);
                    colorVideoView.setInitialScale((int) screenRatio);
                default:
                    break;
            }
            return true;
        }
    }

    @Override
    public void onBackPressed() {
        // Tells the device to leave config mode before finishing when connected; otherwise it just
        // finishes.
        if (client != null && client.isOpen()) {
            String sending = JSONutils.exit_color_threshold();
            client.send(sending);
        }
        finish();
    }

    /**
     * Dispatches by view id; left_button does the same as back, and unlisted ids return without
     * action.
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.save_btn:
                saveSettings();
                break;
            case R.id.left_button:
                if (client != null && client.isOpen()) {
                    String sending = JSONutils.exit_color_threshold();
                    client.send(sending);
                }
                finish();
                break;
            case R.id.hide_view:
                titleLayout.setVisibility(View.GONE);
                break;
            case R.id.instruction_btn:
                ThresholdInstruction.createDialog(getFragmentManager());
                break;
            case R.id.contact_button:
                ContactDialog.createDialog(getFragmentManager());
                break;
            default:
                return;
        }
    }
}
