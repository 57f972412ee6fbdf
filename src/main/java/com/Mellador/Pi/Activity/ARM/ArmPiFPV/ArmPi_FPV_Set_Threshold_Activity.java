/*
 * Lets the user tune, per color, the lower and upper bounds of three channels (L, A, B) kept by a
 * remote lab_config_manager service, while a WebView shows that service's image result stream.
 * onResume connects the WebSocket client, enters the setting mode and asks for the color names.
 * Each reply goes to handleRecvMessage, which stores data in fields and posts a code to MyHandler
 * so views change on the main thread. Picking a color requests its range, and the reply fills the
 * six values. Each step from the twelve plus and minus buttons sends all six back, unless
 * isNeedSend is off. A 50 ms timer drives long-press repetition, auto-hiding of the title bar and
 * a heartbeat every two seconds, and does no work between onPause and onResume.
 */
package com.Mellador.Pi.Activity.ARM.ArmPiFPV;

import android.app.Activity;
import android.content.Context;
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

public class ArmPi_FPV_Set_Threshold_Activity extends Activity {
    // 连接的IP
    private String _deviceIp = "";

    /**
     * Labels for the six bounds, filled from the matching *_value fields by updateColorValue and
     * by each step of setColorThreshold.
     */
    private TextView L_min;
    private TextView L_max;
    private TextView A_min;
    private TextView A_max;
    private TextView B_min;
    private TextView B_max;

    /**
     * Current bounds as this screen knows them. setColorThreshold keeps each one within 0 to 255
     * on its own, with nothing tying a min to its max, and the whole set is always sent together
     * in one message.
     */
    private int L_min_value;
    private int L_max_value;
    private int A_min_value;
    private int A_max_value;
    private int B_min_value;
    private int B_max_value;

    private Vibrator mVibrator;
    private WebView colorVideoView;
    /**
     * Color buttons present in the current color list, in the fixed order blue, black, white,
     * green, red. Each button's tag is its index here, and the same index in thresholdColors gives
     * its name.
     */
    private ArrayList<ImageButton> rgbBtn = new ArrayList<>();
    /**
     * The twelve step buttons. The touch listener reads each one's layout tag as a decimal string
     * from 0 to 11, which must match the case numbers in setColorThreshold.
     */
    private ImageButton[] setRgbBtn = new ImageButton[12];
    /**
     * Tag of the step button last pressed. It is set on ACTION_DOWN and used by every later repeat
     * until the next press.
     */
    private int setRgbBtnIndex = 0;
    /**
     * Index into thresholdColors of the color being edited; saveSettings checks it against the
     * list size before use.
     */
    private int selectColorIndex = 0;
    private ArrayList<String> thresholdColors = new ArrayList<>();

    /**
     * Set in onPause and cleared in onResume. While it is set, each timer tick returns at once, so
     * there is no title countdown, no long-press step and no heartbeat.
     */
    private boolean stopFlag = false;

    /**
     * Service names matched against the "service" field of each reply in handleRecvMessage.
     */
    private static final String ENTER_COLOR_THRESHOLD = "/lab_config_manager/enter";
    private static final String GET_COLOR_NAME = "/lab_config_manager/get_all_color_name";
    private static final String STASH_RANGE = "/lab_config_manager/stash_range";
    private static final String SAVE_TO_DISK = "/lab_config_manager/save_to_disk";
    private static final String EXIT_COLOR_THRESHOLD = "/lab_config_manager/exit";
    private static final String GET_COLOR_RANGE = "/lab_config_manager/get_range";

    /**
     * Message codes posted to MyHandler; the error and success codes only show toasts.
     */
    private static final int ENTER_SET_ERROR = 101;
    private static final int GET_COLOR_LIST_ERROR = 102;
    private static final int GET_COLOR_RANGE_ERROR = 103;
    private static final int SAVE_ERROR = 104;
    private static final int SAVE_SUCCESS = 105;
    private static final int MSG_HIDE_VIDEO_TITLE = 106;
    private static final int MSG_SET_COLOR = 107;
    private static final int MSG_UPDATE_COLOR = 108;
    private static final int MSG_UPDATE_COLOR_VALUE = 109;
    private static final int MSG_TWO_SECONDS = 110;

    private MyHandler handler = new MyHandler(this);

    /**
     * Timer ticks the title bar has stayed visible. Any touch resets it, and above 500 ticks
     * (about 25 seconds at 50 ms each) the bar is hidden.
     */
    private int cntTitle = 0;
    /**
     * isLongClick turns true once a press has lasted past the long-press count. Press is true from
     * ACTION_DOWN until ACTION_UP or ACTION_CANCEL.
     */
    boolean isLongClick = false;
    boolean Press = false;//for timerTask
    /**
     * Ticks a press has been held so far; reaching 11 (about 550 ms) makes it a long press.
     */
    private int longClickCnt = 0;

    /**
     * One timer thread runs the task from SetTimerTaskShowHide for the whole life of the activity
     * and is cancelled only in onDestroy.
     */
    Timer timerShow = new Timer();
    private int width;
    private int height;
    /**
     * Counts ticks toward the heartbeat; 40 ticks of 50 ms give two seconds.
     */
    private int timeCnt = 0;

    public RelativeLayout titleLayout;
    public RelativeLayout allLayout;
    // run in main thread
    private static class MyHandler extends Handler {
        /**
         * Holds the activity weakly so queued messages do not keep a finished activity alive;
         * handleMessage drops a message once the activity has been collected.
         */
        WeakReference<ArmPi_FPV_Set_Threshold_Activity> weakReference;

        public MyHandler(ArmPi_FPV_Set_Threshold_Activity activity) {
            weakReference = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            ArmPi_FPV_Set_Threshold_Activity activity = weakReference.get();
            if (activity == null) {
                return;
            }
            // Each code maps to one UI action, toasts use the base context, and unknown codes are
            // ignored.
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
                case MSG_HIDE_VIDEO_TITLE:
                    activity.titleLayout.setVisibility(View.GONE);
                    break;
                case MSG_UPDATE_COLOR:
                    activity.updateColors();
                    break;
                case MSG_UPDATE_COLOR_VALUE:{
                    activity.updateColorValue();
                    break;
                }
                case MSG_SET_COLOR: {
                    activity.setColorThreshold();
                    break;
                }
                case MSG_TWO_SECONDS: {
                    // The heartbeat is skipped, not queued, while the client is null after onPause
                    // or not yet open.
                    if (null == activity.client || !activity.client.isOpen()) {
                        break;
                    }
                    if (null != activity.client && activity.client.isOpen()) {
                        activity.client.send(JSONutils.Heartbeat_data("call_service", "lab_config_manager/heartbeat", "true"));
                    }
                    break;
                }
            }
        }
    }


    /**
     * Built when the activity instance is created, and again in onResume after a pause, from
     * Parameters.ArmPi_FPV_ip, while the video
     * stream in onResume uses the "deviceip" extra instead. Every send in this class checks that
     * client is non-null and open, because disconnectAllSocket sets it to null in onPause.
     */
    URI uri = URI.create("ws://" + Parameters.ArmPi_FPV_ip + ":9090");
    JWebSocketClient client = createClient();

    /**
     * Wraps the URI in a client whose only override logs each text reply and forwards it to
     * handleRecvMessage. onResume calls this again whenever the field has been nulled, since each
     * pause closes and drops the old client.
     */
    private JWebSocketClient createClient() {
        return new JWebSocketClient(uri) {
            @Override
            public void onMessage(String message) {
                Log.e("JWebSClientService", message);
                handleRecvMessage(message);
            }
        };
    }

    /**
     * 是否需要send
     */
    private boolean isNeedSend = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_arm_pi_fpv_color);
        WindowManager wm = this.getWindowManager();
        DisplayMetrics dm = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(dm);
        width = dm.widthPixels;
        height = dm.heightPixels;

        mVibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        colorVideoView = (WebView) findViewById(R.id.colorVideo);
        // Zoom percent at which 600 page pixels fill the screen height or 1000 fill its width,
        // whichever is smaller. If screenHigh is 1080 and screenWidth is 2340, a is 180 and b is
        // 234, so the scale is 180.
        double a = 100.0 * GuidanceAtivity.screenHigh / 600.0;
        double b = 100.0 * GuidanceAtivity.screenWidth * 2 / 2000.0;
        int scale =(int)Math .min(a,b);
        colorVideoView.setInitialScale(scale);
        Intent intent = getIntent();
        _deviceIp = intent.getStringExtra("deviceip");
        L_min = (TextView) findViewById(R.id.L_min_value);
        L_max = (TextView) findViewById(R.id.L_max_value);
        A_min = (TextView) findViewById(R.id.A_min_value);
        A_max = (TextView) findViewById(R.id.A_max_value);
        B_min = (TextView) findViewById(R.id.B_min_value);
        B_max = (TextView) findViewById(R.id.B_max_value);

        titleLayout = (RelativeLayout)findViewById(R.id.titleView);
        allLayout = (RelativeLayout)findViewById(R.id.color_set_layout);

        // The order here matches the tag numbers. For index k, k/4 picks L, A or B, (k/2)%2 picks
        // min or max, and an even k steps down while an odd one steps up. For example, 7 gives 1,
        // 1 and odd, which is A max plus one.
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
            setRgbBtn[i].setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    // Any touch on a step button restarts the title bar's hide countdown.
                    cntTitle = 0;
                    switch (motionEvent.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            isLongClick = false;
                            Press = true;
                            // Only records which bound is pressed; nothing changes until release
                            // or until the timer marks a long press.
                            setRgbBtnIndex = Integer.parseInt((String) view.getTag());
                            break;
                        case MotionEvent.ACTION_UP:
                            isLongClick = false;
                            if (Press) {
                                // Release makes one more step and sends it. isNeedSend is forced
                                // on first because long-press repetition may have left it off, so
                                // a short tap moves a bound by exactly one and always sends it if
                                // connected.
                                isNeedSend = true;
                                setColorThreshold();
                            }
                            Press = false;
                            break;
                        case MotionEvent.ACTION_CANCEL:
                            isLongClick = false;
                            Press = false;
                            break;
                    }
                    // Returning false leaves the event to the button's own handling as well.
                    return false;
                }
            });
        }
        SetTimerTaskShowHide();
        setVideoViewTouch();
    }


    /**
     * 进入颜色阈值设置并加载视频流
     */
    @Override
    protected void onResume() {
        Log.d("niubility", "ip : =" + Parameters.ArmPi_FPV_ip);
        // onPause closes and nulls the client, so a new one is built after each pause.
        if (null == client) {
            client = createClient();
        }
        // The background thread works on this local copy, so a later onPause nulling the field
        // does not reach it mid-sequence.
        final JWebSocketClient resumeClient = client;
        String URLs = "http://" + _deviceIp;
        // The video comes from port 8080 of the host given in the intent extra, showing the
        // image_result topic.
        String url = URLs + ":8080/stream?topic=/lab_config_manager/image_result";
        colorVideoView.loadUrl(url);
        colorVideoView.setBackgroundColor(0); // 设置背景色
        // Lets timer ticks do work again after a pause.
        stopFlag = false;

        super.onResume();

        // Connects off the main thread because connectBlocking waits. It then enters the setting
        // mode and, after 200 ms, asks for the color names, whose reply leads to setColorsView.
        // Each send is skipped if the connection is not open, and any exception is only printed.
        Thread sendThread = new Thread("sendThread") {
            @Override
            public void run() {
                try {
                    if (!resumeClient.isOpen()) {
                        resumeClient.connectBlocking();
                    }
                    if (resumeClient.isOpen()) {
                        resumeClient.send(JSONutils.enter_color_threshold());
                    }
                    Thread.sleep(200);
                    if (resumeClient.isOpen()) {
                        resumeClient.send(JSONutils.get_color_list_data());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        sendThread.start();
    }

    /**
     * A touch in the top fifth of the layout, for example above 216 px on a screen 1080 px tall,
     * shows the title bar, and any touch on the video shows it. Both reset the hide countdown and
     * consume the event.
     */
    public void setVideoViewTouch() {
        allLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getY()<height/5){
                    titleLayout.setVisibility(View.VISIBLE);
                    cntTitle = 0;
                }
                return true;
            }
        });
        colorVideoView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                titleLayout.setVisibility(View.VISIBLE);
                cntTitle = 0;
                return true;
            }
        });
    }

    /**
     * Short 30 ms buzz telling the user a bound is already at 0 or 255.
     */
    private void playVibrator() {
        if (mVibrator != null) {
            mVibrator.vibrate(30);
        }
    }

    /**
     * Parses one JSON reply with "service", "result" and, on success, "values". A reply lacking
     * "service" or "result" throws and is only printed. A false result maps four services to error
     * toasts and ignores the rest, such as stash_range and exit. On success, "values" is read
     * before the switch, so a reply without it is dropped by the catch even for services that
     * never use it. Visibility, text and toasts are left to handler.
     */
    private void handleRecvMessage(String message) {
        try {
            JSONObject obj = new JSONObject(message);
            String service = obj.getString("service");
            Log.d("niubility",obj.toString());
            boolean result = obj.getBoolean("result");
            Message msg = new Message();
            if (!result) {
                switch (service) {
                    case ENTER_COLOR_THRESHOLD:
                        msg.what = ENTER_SET_ERROR;
                        handler.sendMessage(msg);
                        break;
                    case GET_COLOR_NAME:
                        msg.what = GET_COLOR_LIST_ERROR;
                        handler.sendMessage(msg);
                        break;
                    case GET_COLOR_RANGE:
                        msg.what = GET_COLOR_RANGE_ERROR;
                        handler.sendMessage(msg);
                        break;
                    case SAVE_TO_DISK:
                        msg.what = SAVE_ERROR;
                        handler.sendMessage(msg);
                        break;
                    default:
                        break;
                }
                return;
            }
            JSONObject values = obj.getJSONObject("values");
            switch (service) {
                case ENTER_COLOR_THRESHOLD:
                    break;
                case GET_COLOR_NAME:
                    JSONArray colorArray = values.getJSONArray("color_names");
                    if (null != colorArray) {
                        setColorsView(colorArray);
                    }
                    break;
                // A range is used only when both arrays have exactly three entries, taken as L, A,
                // B in that order.
                case GET_COLOR_RANGE:
                    JSONArray maxArray = values.getJSONArray("max");
                    JSONArray minArray = values.getJSONArray("min");
                    if (maxArray.length() == 3 && minArray.length() == 3) {
                        setMinMaxRange(minArray, maxArray);
                    }
                    break;
                // A success reply to either save_to_disk or stash_range posts the same success
                // toast.
                case SAVE_TO_DISK:
                    msg.what = SAVE_SUCCESS;
                    handler.sendMessage(msg);
                    break;
                case STASH_RANGE:
                    msg.what = SAVE_SUCCESS;
                    handler.sendMessage(msg);
                    break;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds rgbBtn and thresholdColors from the server's list. It keeps only the five names it
     * knows, always in the order blue, black, white, green, red, whatever order the server used,
     * and adds a name listed twice only once. For ["red","blue"], blue gets tag 0 and red tag 1.
     * Showing and selecting the buttons is posted to handler.
     */
    private void setColorsView(JSONArray array) {
        Log.d("niubility","setColorsView:"+array.toString());
        try {
            String[] colors = new String[array.length()];
            for (int i = 0; i < array.length(); i++) {
                colors[i] = array.getString(i);
            }
            thresholdColors.clear();
            rgbBtn.clear();
            if (Arrays.asList(colors).contains("blue")) {
                rgbBtn.add((ImageButton) findViewById(R.id.blue_btn));
                rgbBtn.get(rgbBtn.size() - 1).setTag(rgbBtn.size() - 1);
                thresholdColors.add("blue");
            }
            if (Arrays.asList(colors).contains("black")){
                rgbBtn.add((ImageButton) findViewById(R.id.black_btn));
                rgbBtn.get(rgbBtn.size() - 1).setTag(rgbBtn.size() - 1);
                thresholdColors.add("black");
            }
            if (Arrays.asList(colors).contains("white")) {
                rgbBtn.add((ImageButton) findViewById(R.id.white_btn));
                rgbBtn.get(rgbBtn.size() - 1).setTag(rgbBtn.size() - 1);
                thresholdColors.add("white");
            }
            if (Arrays.asList(colors).contains("green")){
                rgbBtn.add((ImageButton) findViewById(R.id.green_btn));
                rgbBtn.get(rgbBtn.size() - 1).setTag(rgbBtn.size() - 1);
                thresholdColors.add("green");
            }
            if (Arrays.asList(colors).contains("red")){
                rgbBtn.add((ImageButton) findViewById(R.id.red_btn));
                rgbBtn.get(rgbBtn.size() - 1).setTag(rgbBtn.size() - 1);
                thresholdColors.add("red");
            }
            Message msg = new Message();
            msg.what = MSG_UPDATE_COLOR;
            handler.sendMessage(msg);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs on the main thread. It shows each listed color button, wires its click to select by
     * tag, and selects index 0, which also asks the server for that color's range. Buttons for
     * colors no longer listed keep whatever visibility they had.
     */
    private void updateColors() {
        for (int i = 0; i < rgbBtn.size(); i++) {
            rgbBtn.get(i).setVisibility(View.VISIBLE);
            rgbBtn.get(i).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int index = (Integer) view.getTag();
                    setBtnAnimation(index);
                }
            });
        }
        setBtnAnimation(0);
    }

    /**
     * Copies the three-entry min and max arrays into the six fields, then posts
     * MSG_UPDATE_COLOR_VALUE so the labels change on the main thread. A non-integer entry throws
     * partway, which leaves the earlier fields updated and posts no message.
     */
    private void setMinMaxRange(JSONArray minArray, JSONArray maxArray) {
        try {
            L_min_value = minArray.getInt(0);
            A_min_value = minArray.getInt(1);
            B_min_value = minArray.getInt(2);
            L_max_value = maxArray.getInt(0);
            A_max_value = maxArray.getInt(1);
            B_max_value = maxArray.getInt(2);
            Message msg = new Message();
            msg.what = MSG_UPDATE_COLOR_VALUE;
            handler.sendMessage(msg);
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the six fields and sends them straight back, so each received range is echoed to the
     * server as the working values unless isNeedSend is false.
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
        // Closing the socket on pause means nothing is sent while the activity is hidden; stopFlag
        // also halts the timer's work, including the heartbeat.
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
        // After onPause the client is already null, so this call then does nothing. The WebView is
        // blanked, cleared and destroyed, the timer is cancelled, and pending handler messages are
        // dropped so none reach the torn-down views.
        disconnectAllSocket();
        colorVideoView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
        colorVideoView.clearCache(true);
        colorVideoView.destroy();
        colorVideoView = null;
        timerShow.cancel();
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * Close errors are only printed. The finally block nulls the field in every case, which every
     * sender's null check relies on and which makes onResume build a new client.
     */
    private void disconnectAllSocket() {
        try {
            if (null != client) {
                client.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            client = null;
        }
    }

    /**
     * Plays rgb_btn_anim on the selected color button, clears the animation on the others, records
     * the choice and requests that color's stored range; the GET_COLOR_RANGE reply then fills the
     * six values. Nothing is requested while the client is null or closed.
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
        if (null != client && client.isOpen()) {
            client.send(JSONutils.get_color_threshold_data(thresholdColors.get(selectColorIndex)));
        }
    }

    /**
     * Sends all six bounds in one message, or nothing while isNeedSend is false or the client is
     * not open. During a long press every other step is skipped this way.
     */
    private void sendColorValue() {
        if(!isNeedSend){
            return;
        }
        if (null != client && client.isOpen()) {
            client.send(JSONutils.change_color_value(L_min_value, L_max_value, A_min_value, A_max_value, B_min_value, B_max_value));
        }
    }

    /**
     * Sends two save requests in a row for the selected color. Nothing is sent if the client is
     * closed or no color has been listed, since 0 < 0 fails on an empty list.
     */
    private void saveSettings() {

        if (null != client && client.isOpen() && selectColorIndex < thresholdColors.size()) {
            client.send(JSONutils.save1_color_threshold_data(thresholdColors.get(selectColorIndex)));
            client.send(JSONutils.save2_color_threshold_data());
        }
    }

    /**
     * Schedules one task every 50 ms on timerShow's thread, starting at once. Each tick advances
     * the title hide countdown, the long-press detector and the heartbeat count. It touches the UI
     * only by posting codes to handler, while reading Press, isLongClick and cntTitle, which the
     * touch listeners change on the main thread.
     */
    private void SetTimerTaskShowHide() {
        timerShow.schedule(new TimerTask() {
            public void run() {
                if (stopFlag) {
                    return;
                }
                if (titleLayout.getVisibility() == View.VISIBLE) {
                    cntTitle++;
                    if (cntTitle > 500) {
                        Message msg = new Message();
                        msg.what = MSG_HIDE_VIDEO_TITLE;
                        handler.sendMessage(msg);
                        cntTitle = 0;
                    }
                } else {
                    cntTitle = 0;
                }

                /**
                 * 长按时连续调整，发送隔次进行
                 */
                if (Press && !isLongClick) {
                    // The eleventh held tick starts the long press, and the check below runs in
                    // that same tick.
                    longClickCnt++;
                    if (longClickCnt > 10) {
                        isLongClick = true;
                        longClickCnt = 0;
                    }
                } else {
                    longClickCnt = 0;
                }
                // Each tick of a long press flips isNeedSend and posts one step, so the bound
                // moves every 50 ms but is sent every 100 ms. On the first repeat isNeedSend goes
                // from true to false, so that step is not sent and the next one is.
                if (isLongClick) {
                    isNeedSend = !isNeedSend;
                    Message msg = new Message();
                    msg.what = MSG_SET_COLOR;
                    handler.sendMessage(msg);
                }
                timeCnt++;
                if (timeCnt >= 40) {
                    Message msg = new Message();
                    msg.what = MSG_TWO_SECONDS;
                    handler.sendMessage(msg);
                    timeCnt = 0;
                }
            }
        }, 0, 50);
    }

    /**
     * Applies one step to the bound chosen by setRgbBtnIndex, updates its label and sends all six.
     * If a minus would go below 0 or a plus above 255, it only vibrates. It is called on the main
     * thread both on release and on each long-press tick through handler. An index outside 0 to 11
     * does nothing.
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

    /**
     * Asks the server to leave the setting mode, if connected, before finishing; the left title
     * button does the same.
     */
    @Override
    public void onBackPressed() {
        if (null != client && client.isOpen()) {
            client.send(JSONutils.exit_color_threshold());
        }
        finish();
    }

    /**
     * Dispatches clicks by view id. The left button leaves the same way as back, hide_view hides
     * the title bar at once, and the contact and instruction buttons each open a dialog through
     * the fragment manager.
     */
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.left_button: {
                if (null != client && client.isOpen()) {
                    client.send(JSONutils.exit_color_threshold());
                }
                finish();
                break;
            }
            case R.id.hide_view:
                titleLayout.setVisibility(View.GONE);
                break;
            case R.id.save_btn: {
                saveSettings();
                break;
            }
            case R.id.contact_button:
                ContactDialog.createDialog(getFragmentManager());
                break;
            case R.id.instruction_btn:
                ThresholdInstruction.createDialog(getFragmentManager());
                break;
        }
    }

}
