/*
 * Lets the user tune six L, A and B threshold values per color on a robot while watching its
 * processed video, talking to the device over a JSON WebSocket on port 9090. onResume loads the
 * stream into the WebView and, on a background thread, connects, sends enter and asks for the
 * color list. Each reply goes through handleRecvMessage, which only parses and stores data and
 * then posts a code to MyHandler so that views change on the main thread. The color list builds
 * the color buttons, picking a color requests its range, and the range fills the six fields and is
 * sent straight back. A 50 ms timer drives title auto-hide, long-press repeat and a heartbeat
 * every two seconds.
 */
package com.Mellador.Pi.Activity.ARM.ArmPiPro;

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

import com.Mellador.Pi.GuidanceAtivity;
import com.Mellador.Pi.R;
import com.Mellador.Pi.connect.JWebSocketClient;
import com.Mellador.Pi.utils.JSONutils;
import com.Mellador.Pi.utils.Parameters;
import com.Mellador.Pi.widget.ContactDialog;
import com.Mellador.Pi.widget.ThresholdInstruction;

import java.lang.ref.WeakReference;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ArmPiProSetThresholdActivity extends Activity {
    /**
     * Codes 101 to 105 make MyHandler show a toast; they are chosen in handleRecvMessage from the
     * service named in a reply.
     */
    private static final int ENTER_SET_ERROR = 101;
    private static final int GET_COLOR_LIST_ERROR = 102;
    private static final int GET_COLOR_RANGE_ERROR = 103;
    private static final int SAVE_ERROR = 104;
    private static final int SAVE_SUCCESS = 105;

    /**
     * Each constant is compared with the "service" field of an incoming reply, so it must match
     * the device's text exactly.
     */
    private static final String ENTER_COLOR_THRESHOLD = "/lab_config_manager/enter";
    private static final String EXIT_COLOR_THRESHOLD = "/lab_config_manager/exit";
    private static final String GET_COLOR_NAME = "/lab_config_manager/get_all_color_name";
    private static final String GET_COLOR_RANGE = "/lab_config_manager/get_range";
    private static final String STASH_RANGE = "/lab_config_manager/stash_range";
    private static final String SAVE_TO_DISK = "/lab_config_manager/save_to_disk";

    /**
     * Codes posted by the timer and by the parsing methods so that the matching work runs on the
     * handler's thread.
     */
    private static final int MSG_HIDE_VIDEO_TITLE = 106;
    private static final int MSG_SET_COLOR = 107;
    private static final int MSG_UPDATE_COLOR = 108;
    private static final int MSG_UPDATE_COLOR_VALUE = 109;
    private static final int MSG_TWO_SECONDS = 110;

    /**
     * Host for the video stream only, read from the "deviceip" extra in onCreate; the socket
     * address comes from Parameters instead.
     */
    private String _deviceIp = "";

    private int width;
    private int height;

    long timeDown;
    long timeMove;

    private WebView mVideoView;
    /**
     * Kept in step with thresholdColors: entry n of each list is the same color, and each button's
     * tag holds n.
     */
    private ArrayList<ImageButton> rgbBtn = new ArrayList<>();
    /**
     * Twelve plus and minus buttons; setColorThreshold reads their tag values 0 to 11 as even for
     * minus and odd for plus, in pairs L min, L max, A min, A max, B min, B max.
     */
    private ImageButton[] setRgbBtn = new ImageButton[12];
    /**
     * Set on ACTION_DOWN from the pressed button's tag and read by setColorThreshold for both
     * single taps and long-press repeats.
     */
    private int setRgbBtnIndex = 0;
    /**
     * Index into thresholdColors of the color whose range is being edited; saveSettings uses it to
     * name the color to save.
     */
    private int selectColorIndex = 0;

    private ArrayList<String> thresholdColors = new ArrayList<>(); // get color list data

    /**
     * True between onPause and onResume; while set, each timer tick returns at once, so there is
     * no title hiding, long-press repeat or heartbeat.
     */
    private boolean stopFlag = false;


    /**
     * Created while the activity is being constructed, so it handles messages on the main thread,
     * where view changes must run.
     */
    private MyHandler handler = new MyHandler(this);

    /**
     * Counts 50 ms timer ticks while the title bar is shown; touching a threshold button or the
     * top of the screen sets it back to zero.
     */
    private int cntTitle = 0;

    /**
     * Holds the activity only weakly, so queued messages don't keep a finished activity in memory;
     * a message that arrives after the activity is collected is dropped.
     */
    private static class MyHandler extends Handler {
        WeakReference<ArmPiProSetThresholdActivity> weakReference;

        public MyHandler(ArmPiProSetThresholdActivity activity) {
            weakReference = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            ArmPiProSetThresholdActivity activity = weakReference.get();
            if (activity == null) return;

            switch (msg.what) {
                case ENTER_SET_ERROR:
                    Toast.makeText(activity.getBaseContext(), R.string.armpi_fpv_toast_4, Toast.LENGTH_LONG).show();
                    break;
                case GET_COLOR_LIST_ERROR:
                    Toast.makeText(activity.getBaseContext(), R.string.get_color_list_erro, Toast.LENGTH_LONG).show();
                    break;
                case GET_COLOR_RANGE_ERROR:
                    Toast.makeText(activity.getBaseContext(), R.string.get_color_range_erro, Toast.LENGTH_LONG).show();
                    break;
                case SAVE_ERROR:
                    Toast.makeText(activity.getBaseContext(), R.string.save_fail, Toast.LENGTH_LONG).show();
                    break;
                case SAVE_SUCCESS:
                    Toast.makeText(activity.getBaseContext(), R.string.save_success, Toast.LENGTH_SHORT).show();
                    break;
                // Posted by the timer after about 25 s of an untouched title bar.
                case MSG_HIDE_VIDEO_TITLE:
                    activity.titleLayout.setVisibility(View.GONE);
                    break;
                case MSG_SET_COLOR:
                    activity.setColorThreshold();
                    break;
                case MSG_UPDATE_COLOR:
                    activity.updateColors();
                    break;
                case MSG_UPDATE_COLOR_VALUE:
                    activity.updateColorValue();
                    break;
                // Sent every 40 ticks of 50 ms, which is every 2 s, and only while the socket is
                // open.
                case MSG_TWO_SECONDS:
                    if (activity.client != null && activity.client.isOpen()) {
                        activity.client.send(JSONutils.Heartbeat_data("call_service","lab_config_manager/heartbeat","true"));
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Built when the activity object is created, so it uses whatever Parameters.ArmPi_FPV_ip holds
     * at that moment.
     */
    URI uri = URI.create("ws://" + Parameters.ArmPi_FPV_ip + ":9090");
    /**
     * Every incoming text frame is logged and then parsed by handleRecvMessage.
     */
    JWebSocketClient client = new JWebSocketClient(uri) {
        @Override
        public void onMessage(String message) {
            Log.e("JWebSClientService", message);
            handleRecvMessage(message);
        }
    };

    /**
     * Gates sendColorValue. A long press flips it on every tick so that only every other step is
     * sent, and releasing the button sets it back to true.
     */
    private boolean isNeedSend = true;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_armpi_pro_color);
        // onResume connects off the UI thread; every send checks isOpen first.

        WindowManager wm = this.getWindowManager();

        DisplayMetrics dm = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(dm);

        width = dm.widthPixels;
        height = dm.heightPixels;

        mVibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);

        mVideoView = findViewById(R.id.video);


        // Initial WebView scale in percent, the smaller of two ratios; for example with screenHigh
        // 1080 and screenWidth 1920 that is min(225, 120), so 120.
        double pp = Math.min(GuidanceAtivity.screenHigh * 100.0 / 480.0,
                GuidanceAtivity.screenWidth * 100.0 * 2 / 3200.0);
        mVideoView.setInitialScale((int) pp);

        Intent intent = getIntent();
        _deviceIp = intent.getStringExtra("deviceip");


        L_min = findViewById(R.id.L_min_value);
        L_max = findViewById(R.id.L_max_value);
        A_min = findViewById(R.id.A_min_value);
        A_max = findViewById(R.id.A_max_value);
        B_min = findViewById(R.id.B_min_value);
        B_max = findViewById(R.id.B_max_value);

        titleLayout = findViewById(R.id.titleView);
        allLayout = findViewById(R.id.color_set_layout);

        setRgbBtn[0] = findViewById(R.id.L_min_minus);
        setRgbBtn[1] = findViewById(R.id.L_min_add);
        setRgbBtn[2] = findViewById(R.id.L_max_minus);
        setRgbBtn[3] = findViewById(R.id.L_max_add);
        setRgbBtn[4] = findViewById(R.id.A_min_minus);
        setRgbBtn[5] = findViewById(R.id.A_min_add);
        setRgbBtn[6] = findViewById(R.id.A_max_minus);
        setRgbBtn[7] = findViewById(R.id.A_max_add);
        setRgbBtn[8] = findViewById(R.id.B_min_minus);
        setRgbBtn[9] = findViewById(R.id.B_min_add);
        setRgbBtn[10] = findViewById(R.id.B_max_minus);
        setRgbBtn[11] = findViewById(R.id.B_max_add);


        // Tracks each press for the timer: DOWN records which button and sets Press, UP applies
        // one step when the press was still live, and CANCEL drops it without a step.
        for (int i = 0; i < setRgbBtn.length; i++) {
            setRgbBtn[i].setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    cntTitle = 0;
                    switch (motionEvent.getAction()) {
                        case MotionEvent.ACTION_UP:
                            isLongClick = false;
                            if (Press) {
                                // Sets isNeedSend back to true so the release step is always sent,
                                // even if a long press left the flag false.
                                isNeedSend = true;
                                setColorThreshold();
                            }
                            Press = false;
                            break;
                        case MotionEvent.ACTION_CANCEL:
                            isLongClick = false;
                            Press = false;
                            break;
                        case MotionEvent.ACTION_DOWN:
                            isLongClick = false;
                            Press = true;
                            // The tag must be a numeric string; a missing or non-numeric tag
                            // throws here.
                            setRgbBtnIndex = Integer.parseInt((String) view.getTag());
                            break;
                    }
                    // Returns false so the event is not consumed and the button's normal press
                    // handling still runs.
                    return false;
                }
            });
        }


        SetTimerTaskShowHide();

        setVideoViewTouch();

    }

    @Override
    protected void onResume() {
        //load color stream Video
        Log.d("niubility", "ip : =" + Parameters.ArmPi_FPV_ip);

        String videoUrl = "http://" + _deviceIp;
        String endurl = ":8080/stream?topic=/lab_config_manager/image_result";

        String fullUrl = videoUrl + endurl;
        mVideoView.loadUrl(fullUrl);
        mVideoView.setBackgroundColor(0);

        // Cleared before the socket thread starts, so heartbeats resume as soon as the connection
        // is up.
        stopFlag = false;
        super.onResume();
        // Connects if needed, sends enter, and requests the color list 200 ms later. This runs on
        // its own thread so the handshake and the delay don't block the UI.
        new Thread("sendThread"){
            @Override
            public void run() {
                try {
                    // Reconnects only when the socket is not open, so a resume with a live
                    // connection just sends enter and the list request again.
                    if (client != null && !client.isOpen()) {
                        client.connectBlocking();
                    }
                    if (client != null && client.isOpen()) {
                        client.send(JSONutils.enter_color_threshold());
                    }
                    sleep(200);
                    if (client != null && client.isOpen()) {
                        client.send(JSONutils.get_color_list_data());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    public RelativeLayout titleLayout;
    public RelativeLayout allLayout;

    // Show the title bar when the top fifth of the screen is touched
    public void setVideoViewTouch() {

        allLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {

                float y = motionEvent.getY();
                // Compares the touch's y inside allLayout with a fifth of the screen height using
                // integer division; with height 1080 the limit is 216 px.
                if (y < height / 5) {
                    titleLayout.setVisibility(View.VISIBLE);
                    cntTitle = 0;
                }
                Log.d("niubility", "y = " + y + "     height = " + height);
                return true;
            }
        });

    }

    private Vibrator mVibrator;

    /**
     * Gives a 30 ms buzz when a value is already at 0 or 255 and can't move further.
     */
    private void playVibrator() {
        if (mVibrator != null)
            mVibrator.vibrate(30);
    }

    /**
     * Parses one reply. A false "result" only maps the service to an error toast; a true one reads
     * "values" and updates state. Any missing key or malformed JSON throws, is caught, and drops
     * the message.
     */
    private void handleRecvMessage(String msg) {
        try {
            JSONObject jsonObject = new JSONObject(msg);
            String service = jsonObject.getString("service");
            Log.d("niubility", jsonObject.toString());
            // A failed stash is silent and a failed exit or unknown service does nothing, because
            // those cases post no code.
            if (!jsonObject.getBoolean("result")) {
                Message message = new Message();
                switch (service) {
                    case ENTER_COLOR_THRESHOLD:
                        message.what = ENTER_SET_ERROR;
                        handler.sendMessage(message);
                        break;
                    case GET_COLOR_NAME:
                        message.what = GET_COLOR_LIST_ERROR;
                        handler.sendMessage(message);
                        break;
                    case GET_COLOR_RANGE:
                        message.what = GET_COLOR_RANGE_ERROR;
                        handler.sendMessage(message);
                        break;
                    case STASH_RANGE:
                        break;
                    case SAVE_TO_DISK:
                        message.what = SAVE_ERROR;
                        handler.sendMessage(message);
                        break;
                }
                return;
            }
            // Read before the switch, so a successful reply without a "values" object is dropped,
            // even for enter and exit.
            JSONObject values = jsonObject.getJSONObject("values");
            switch (service) {
                case ENTER_COLOR_THRESHOLD:
                    break;
                case EXIT_COLOR_THRESHOLD:
                    break;
                case GET_COLOR_NAME:
                    JSONArray js = values.getJSONArray("color_names");
                    if (js != null) {
                        setColorsView(js);
                    }
                    break;
                case GET_COLOR_RANGE:
                    JSONArray js_max = values.getJSONArray("max");
                    JSONArray js_min = values.getJSONArray("min");
                    // A range is used only when both arrays have exactly three entries, in L, A, B
                    // order.
                    if (js_max.length() == 3 && js_min.length() == 3) {
                        setMinMaxRange(js_min, js_max);
                    }
                    break;
                // Both stash and save success show the same toast, so a save whose two replies
                // both succeed shows it twice.
                case STASH_RANGE:
                case SAVE_TO_DISK:
                    Message message = new Message();
                    message.what = SAVE_SUCCESS;
                    handler.sendMessage(message);
                    break;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Keeps only the five known colors and adds them in a fixed order (blue, black, white, green,
     * red), whatever order the device lists them in. It ignores any other name and reuses the same
     * buttons on each call.
     */
    private void setColorsView(JSONArray js) {
        Log.d("niubility", "setColorsView:" + js.toString());
        try {
            String thresholdColor[] = new String[js.length()];
            for (int i = 0; i < js.length(); i++) {
                thresholdColor[i] = js.getString(i);
            }
            thresholdColors.clear();
            rgbBtn.clear();
            if (Arrays.asList(thresholdColor).contains("blue")) {
                rgbBtn.add((ImageButton) findViewById(R.id.blue_btn));
                // The tag is the button's index as an Integer, which updateColors later reads back
                // with an int cast.
                rgbBtn.get(rgbBtn.size() - 1).setTag(rgbBtn.size() - 1);
                thresholdColors.add("blue");
            }
            if (Arrays.asList(thresholdColor).contains("black")) {
                rgbBtn.add((ImageButton) findViewById(R.id.black_btn));
                rgbBtn.get(rgbBtn.size() - 1).setTag(rgbBtn.size() - 1);
                thresholdColors.add("black");
            }
            if (Arrays.asList(thresholdColor).contains("white")) {
                rgbBtn.add((ImageButton) findViewById(R.id.white_btn));
                rgbBtn.get(rgbBtn.size() - 1).setTag(rgbBtn.size() - 1);
                thresholdColors.add("white");
            }
            if (Arrays.asList(thresholdColor).contains("green")) {
                rgbBtn.add((ImageButton) findViewById(R.id.green_btn));
                rgbBtn.get(rgbBtn.size() - 1).setTag(rgbBtn.size() - 1);
                thresholdColors.add("green");
            }
            if (Arrays.asList(thresholdColor).contains("red")) {
                rgbBtn.add((ImageButton) findViewById(R.id.red_btn));
                rgbBtn.get(rgbBtn.size() - 1).setTag(rgbBtn.size() - 1);
                thresholdColors.add("red");
            }

            // Button visibility and listeners are set in updateColors on the handler's thread;
            // this method only fills the lists.
            Message message = new Message();
            message.what = MSG_UPDATE_COLOR;
            handler.sendMessage(message);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows each listed button and wires its click to select that color. It then selects the first
     * one, which sends a range request for it; with an empty list nothing is requested.
     */
    private void updateColors() {
        for (int i = 0; i < rgbBtn.size(); i++) {
            rgbBtn.get(i).setVisibility(View.VISIBLE);
            rgbBtn.get(i).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Reads the Integer index set in setColorsView, so a click picks the same
                    // color in rgbBtn and in thresholdColors.
                    int i = (int) view.getTag();
                    setBtnAnimation(i);

                }
            });
        }
        if (!rgbBtn.isEmpty()) {
            setBtnAnimation(0);
        }
    }


    /**
     * Current threshold values; setColorThreshold keeps each step inside 0 to 255, and a range
     * from the device is stored unchecked.
     */
    private int L_min_value;
    private int A_min_value;
    private int B_min_value;
    private int L_max_value;
    private int A_max_value;
    private int B_max_value;
    private TextView L_min, A_min, B_min, L_max, A_max, B_max;

    /**
     * Stores entries 0, 1 and 2 of each array as L, A and B; for example min [0,120,130] and max
     * [255,150,160] set L_min 0, A_min 120, B_min 130, L_max 255, A_max 150, B_max 160.
     */
    private void setMinMaxRange(JSONArray js_min, JSONArray js_max) {
        try {
            L_min_value = js_min.getInt(0);
            A_min_value = js_min.getInt(1);
            B_min_value = js_min.getInt(2);
            L_max_value = js_max.getInt(0);
            A_max_value = js_max.getInt(1);
            B_max_value = js_max.getInt(2);
            Message message = new Message();
            message.what = MSG_UPDATE_COLOR_VALUE;
            handler.sendMessage(message);

        } catch (JSONException e) {
            e.printStackTrace();
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the newly loaded range and then sends it straight back, so the device's working range
     * is reset to what is shown whenever a color is selected.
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
        // Halts timer work while paused; the socket stays open and is closed only in onDestroy.
        stopFlag = true;
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Closes the socket first so that handler work still queued sends nothing. It then blanks
        // and destroys the WebView and stops the timer, and removes queued messages so none reach
        // views after destruction.
        disconnectAllSocket();
        mVideoView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
        mVideoView.clearCache(true);
        mVideoView.destroy();
        mVideoView = null;

        timerShow.cancel();
        handler.removeCallbacksAndMessages(null);

        super.onDestroy();
    }


    /**
     * Called from onDestroy. Nulling client in finally makes a second call do nothing and turns
     * every later send into a no-op.
     */
    private void disconnectAllSocket() {
        try {
            if (null != client) {
                client.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }finally {
            client = null;
        }
    }

    /**
     * Marks button i with the animation and clears it on all others. It records i as the selected
     * color and asks the device for that color's range, whose reply arrives as GET_COLOR_RANGE.
     */
    private void setBtnAnimation(int i) {
        Animation animation = AnimationUtils.loadAnimation(this, R.anim.rgb_btn_anim);
        for (int j = 0; j < rgbBtn.size(); j++) {
            if (i == j) {
                rgbBtn.get(j).startAnimation(animation);
            } else {
                rgbBtn.get(j).clearAnimation();
            }
        }
        selectColorIndex = i;
        // If the socket is closed, only the selection changes and the fields keep the previous
        // color's values.
        if (client != null && client.isOpen()) {
            client.send(JSONutils.get_color_threshold_data(thresholdColors.get(selectColorIndex)));
        }
    }

    /**
     * Sends all six current values together, so each step resends the full range and not just one
     * field.
     */
    private void sendColorValue() {
        if (!isNeedSend) return;
        if (client != null && client.isOpen()) {
            client.send(JSONutils.change_color_value(L_min_value, L_max_value, A_min_value, A_max_value, B_min_value, B_max_value));
        }
    }

    /**
     * Sends two requests, both naming the selected color or following it, so the values last sent
     * for it are stored and then saved; the replies come back as stash and save results.
     */
    private void saveSettings() {
        if (client != null && client.isOpen()) {
            client.send(JSONutils.save1_color_threshold_data(thresholdColors.get(selectColorIndex)));
            client.send(JSONutils.save2_color_threshold_data());
        }
    }

    /**
     * Press is set by button touches on the main thread and read by the timer thread; isLongClick
     * becomes true once the timer has seen Press for 11 ticks.
     */
    Timer timerShow = new Timer();
    boolean isLongClick = false;
    boolean Press = false;
    private int longClickCnt = 0;


    /**
     * Runs every 50 ms from the start. Each tick counts title time, detects and repeats long
     * presses, and counts toward the 2 s heartbeat, in that order.
     */
    private void SetTimerTaskShowHide() {
        timerShow.schedule(new TimerTask() {
            @Override
            public void run() {
                if (stopFlag) return;
                if (titleLayout.getVisibility() == View.VISIBLE) {
                    cntTitle++;
                    // More than 500 ticks of 50 ms is about 25 s of title bar shown without a
                    // reset.
                    if (cntTitle > 500) {       //25 seconds
                        Message message = new Message();
                        message.what = MSG_HIDE_VIDEO_TITLE;
                        handler.sendMessage(message);
                        cntTitle = 0;
                    }
                } else {
                    cntTitle = 0;
                }

                // A held button counts ticks; on the 11th tick, about 550 ms, it becomes a long
                // press, and the check below repeats a step on that same tick.
                if (Press && !isLongClick) {
                    longClickCnt++;
                    if (longClickCnt > 10)
                    {
                        isLongClick = true;
                        longClickCnt = 0;
                    }
                } else {
                    longClickCnt = 0;
                }
                // While the long press lasts, a step is posted every tick, so values change every
                // 50 ms and are sent every 100 ms because isNeedSend flips each time.
                if (isLongClick) {
                    isNeedSend = !isNeedSend;
                    Message message = new Message();
                    message.what = MSG_SET_COLOR;
                    handler.sendMessage(message);
                }

                timeCnt++;
                // 40 ticks of 50 ms make the 2 s heartbeat interval.
                if (timeCnt >= 40) {
                    Message message = new Message();
                    message.what = MSG_TWO_SECONDS;
                    handler.sendMessage(message);
                    timeCnt = 0;
                }
            }
        }, 0, 50);
    }

    private int timeCnt = 0;

    /**
     * Applies one step to the value chosen by setRgbBtnIndex and shows it. For example, with index
     * 1 and L_min 254 it becomes 255 and is sent; a second step only vibrates, because 255 is the
     * upper limit and 0 the lower.
     */
    public void setColorThreshold() {
        switch (setRgbBtnIndex) {
            case 0:
                if (L_min_value > 0) {
                    L_min_value--;
                    L_min.setText(String.valueOf(L_min_value));
                    sendColorValue();

                } else {
                    playVibrator();
                }
                break;
            case 1:
                if (L_min_value < 255) {
                    L_min_value++;
                    L_min.setText(String.valueOf(L_min_value));
                    sendColorValue();
                } else {
                    playVibrator();
                }
                break;
            case 2:
                if (L_max_value > 0) {
                    L_max_value--;
                    L_max.setText(String.valueOf(L_max_value));
                    sendColorValue();
                } else {
                    playVibrator();
                }
                break;
            case 3:
                if (L_max_value < 255) {
                    L_max_value++;
                    L_max.setText(String.valueOf(L_max_value));
                    sendColorValue();
                } else {
                    playVibrator();
                }
                break;
            case 4:
                if (A_min_value > 0) {
                    A_min_value--;
                    A_min.setText(String.valueOf(A_min_value));
                    sendColorValue();
                } else {
                    playVibrator();
                }
                break;
            case 5:
                if (A_min_value < 255) {
                    A_min_value++;
                    A_min.setText(String.valueOf(A_min_value));
                    sendColorValue();
                } else {
                    playVibrator();
                }
                break;
            case 6:
                if (A_max_value > 0) {
                    A_max_value--;
                    A_max.setText(String.valueOf(A_max_value));
                    sendColorValue();
                } else {
                    playVibrator();
                }
                break;
            case 7:
                if (A_max_value < 255) {
                    A_max_value++;
                    A_max.setText(String.valueOf(A_max_value));
                    sendColorValue();
                } else {
                    playVibrator();
                }
                break;
            case 8:
                if (B_min_value > 0) {
                    B_min_value--;
                    B_min.setText(String.valueOf(B_min_value));
                    sendColorValue();
                } else {
                    playVibrator();
                }
                break;
            case 9:
                if (B_min_value < 255) {
                    B_min_value++;
                    B_min.setText(String.valueOf(B_min_value));
                    sendColorValue();
                } else {
                    playVibrator();
                }
                break;
            case 10:
                if (B_max_value > 0) {
                    B_max_value--;
                    B_max.setText(String.valueOf(B_max_value));
                    sendColorValue();
                } else {
                    playVibrator();
                }
                break;
            case 11:
                if (B_max_value < 255) {
                    B_max_value++;
                    B_max.setText(String.valueOf(B_max_value));
                    sendColorValue();
                } else {
                    playVibrator();
                }
                break;

        }
    }

    //监听返回键
    @Override
    public void onBackPressed() {
        // Tells the device to leave threshold mode before closing, if the socket is still open;
        // finish leads on to onDestroy, which closes the socket.
        if (client != null && client.isOpen()) {
            client.send(JSONutils.exit_color_threshold());
        }
        finish();
    }

    /**
     * Handles clicks by view id: the left button exits like back, save stores the selected color,
     * hide_view hides the title bar, and the last two open dialogs.
     */
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.left_button:
                if (client != null && client.isOpen()) {
                    client.send(JSONutils.exit_color_threshold());
                }
                ArmPiProSetThresholdActivity.this.finish();
                break;
            case R.id.save_btn:
                saveSettings();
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
                break;
        }
    }
}
