/*
 * Lets the user tune per-color LAB threshold ranges on a networked device while watching its
 * camera stream in a WebView. onCreate loads and starts a device function and asks for the current
 * LAB values over JSON-RPC. handleRecvMessage turns the reply into parallel lists of colors, their
 * min/max data and their selector buttons, and hands UI work to MyHandler. Plus/minus buttons step
 * one of six bounds by one within 0..255 and send the new range with SetLABValue, and the save
 * button asks the device to keep it. A 50 ms timer drives title auto-hide, long-press repeat and a
 * two-second heartbeat, and every tick does nothing while stopFlag is set.
 */
package com.Mellador.Pi.Activity.TonyPi;

import android.app.Activity;
import android.app.ActivityManager;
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
import com.Mellador.Pi.widget.ContactDialog;
import com.Mellador.Pi.widget.ThresholdInstruction;
import com.deng.netlibrary.netLib.ZyNetHttps;
import com.deng.netlibrary.netLib.response.StrResponseHandler;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Tonypi_Set_Threshold_Activity extends Activity {

    /**
     * Message codes for MyHandler; the timer and the RPC callbacks post them so that their UI work
     * runs on the main thread.
     */
    private final static int ENTER_SET_ERROR = 101;
    private final static int GET_COLOR_LIST_ERROR = 102;
    private final static int GET_COLOR_RANGE_ERROR = 103;
    private final static int SAVE_ERROR = 104;
    private final static int SAVE_SUCCESS = 105;
    private final static int MSG_HIDE_VIDEO_TITLE = 106;
    private final static int MSG_SET_COLOR = 107;
    private final static int MSG_TWO_SECOND = 108;
    private final static int MSG_UPDATE_COLOR = 109;
    private final static int MSG_UPDATE_COLOR_VALUE = 110;
    private final static int MSG_ERROR = 111;
    private final static int MSG_LOCK_SCREEN = 112;
    /**
     * Text views showing the six bounds; each is rewritten whenever its matching int field below
     * changes.
     */
    private TextView L_min, L_max, A_min, A_max, B_min, B_max;
    /**
     * Current L, A and B bounds of the selected color, filled from the device by setMinMaxRange
     * and stepped by setColorThreshold within 0..255.
     */
    private int L_min_value, L_max_value, A_min_value, A_max_value, B_min_value, B_max_value;
    /**
     * Device address from the launching intent's "deviceip" extra; used for the stream on port
     * 8080 and for RPCs on port 9030.
     */
    private String _deviceIp = "";
    /**
     * Selector buttons for the colors the device reported, in the same order as thresholdColors
     * and colorList, each tagged with its own index.
     */
    private ArrayList<ImageButton> rgbBtn = new ArrayList<ImageButton>();
    /**
     * Plus/minus buttons: even slots lower a bound and odd slots raise it, paired in the order L
     * min, L max, A min, A max, B min, B max.
     */
    private ImageButton[] setRgbBtn = new ImageButton[12];
    /**
     * Slot of the plus/minus button last pressed, parsed from its view tag; setColorThreshold
     * switches on it.
     */
    private int setRgbBtnIndex = 0;
    /**
     * Index into colorList, thresholdColors and rgbBtn of the color being edited.
     */
    private int selectColorIndex = 0;
    private ArrayList<String> thresholdColors = new ArrayList<String>();
    /**
     * While true, timer ticks return at once; set by onPause, onStop and onDestroy, cleared in
     * onCreate and onResume.
     */
    private boolean stopFlag = false;
    private WebView mVideoView;
    private int width;
    private int height;
    public RelativeLayout allLayout;
    /**
     * Created along with the activity on the main thread, so its messages are handled on the main
     * thread.
     */
    private MyHandler handler = new MyHandler(this);
    /**
     * Timer ticks the title bar has stayed visible; touches reset it, and more than 500 ticks
     * (about 25 s) hide the bar.
     */
    private int cntTitle = 0;
    public RelativeLayout titleLayout;
    long timeDown, timeMove;
    /**
     * isLongClick turns on once a plus/minus button has been held for 11 ticks; Press is true from
     * ACTION_DOWN until release or cancel.
     */
    boolean isLongClick = false;
    boolean Press = false;
    private Vibrator mVibrator;
    /**
     * Ticks since the last heartbeat; 40 ticks of 50 ms give the two-second interval.
     */
    private int Heartbeat = 0;
    private int longClickCnt = 0;
    /**
     * Min/max JSON objects of the reported colors, in the same order as thresholdColors.
     */
    private ArrayList<JSONObject> colorList = new ArrayList<>();
    /**
     * One background timer thread runs the 50 ms task from SetTimerTaskShowHide.
     */
    Timer timerShow = new Timer();
    /**
     * False until a color button is clicked; decides whether a GetLABValue reply rebuilds the
     * color lists and buttons or only refreshes the stored ranges.
     */
    private boolean clickUpdateColorFlag = false;
    /**
     * Gate for sendColorValue; the long-press repeat flips it on every tick so only every other
     * step is sent, and each release sets it back to true.
     */
    private boolean isNeedSend = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_set_threshold_color);
        mVideoView = (WebView) this.findViewById(R.id.video);

        // Initial zoom in percent, the smaller of two ratios: with screenHigh 1080 and screenWidth
        // 1920 the terms are 100*1070/960 ≈ 111.5 and 200*1920/3200 = 120, so the scale is 111.
        double scalemin = Math.min(100.00 * (GuidanceAtivity.screenHigh - 10) / 960, 100.00 * 2 * (GuidanceAtivity.screenWidth) / 3200);
        mVideoView.setInitialScale((int) (scalemin));
        Intent intent = getIntent();
        _deviceIp = intent.getStringExtra("deviceip");

        //取屏幕属性
        WindowManager wm = getWindowManager();
        DisplayMetrics dm = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(dm);
        width = dm.widthPixels;
        // height feeds the top-fifth test in setVideoViewTouch.
        height = dm.heightPixels;
        L_min = this.findViewById(R.id.L_min_value);
        L_max = this.findViewById(R.id.L_max_value);
        A_min = this.findViewById(R.id.A_min_value);
        A_max = this.findViewById(R.id.A_max_value);
        B_min = this.findViewById(R.id.B_min_value);
        B_max = this.findViewById(R.id.B_max_value);
        // Used by playVibrator when a bound is already at its limit.
        mVibrator = (Vibrator) getSystemService(this.VIBRATOR_SERVICE);
        titleLayout = findViewById(R.id.titleView);
        allLayout = findViewById(R.id.color_set_layout);
        // Any touch on the video brings back the title bar and restarts its hide countdown;
        // returning true consumes the touch so the WebView itself does not act on it.
        mVideoView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                titleLayout.setVisibility(View.VISIBLE);
                cntTitle = 0;
                return true;
            }
        });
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
        // Each listener records the slot on press and applies one step on release; returning false
        // leaves the event to the button's own handling.
        for (int i = 0; i < setRgbBtn.length; i++) {
            setRgbBtn[i].setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    cntTitle = 0;
                    int action = event.getAction();
                    switch (action) {
                        case (MotionEvent.ACTION_DOWN):
                            isLongClick = false;
                            Press = true;
                            // Each button's tag must be a string holding its slot number, 0 to 11.
                            setRgbBtnIndex = Integer.parseInt((String) v.getTag());
                            break;
                        case (MotionEvent.ACTION_MOVE):
                            break;
                        case (MotionEvent.ACTION_UP):
                        case (MotionEvent.ACTION_CANCEL):
                            isLongClick = false;
                            // Press guards against a release with no matching press; setting
                            // isNeedSend first ensures the final step is sent even when a
                            // long-press repeat left the gate off.
                            if (Press) {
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
        // Loads function 9, starts it and requests the LAB values; the sleeps block the calling
        // thread to space the calls, and the GetLABValue reply arrives later through
        // handleRecvMessage.
        try {
            postRpc("LoadFunc", 1, new int[]{9}, null, null);
            Thread.sleep(200);
            postRpc("StartFunc", 5, null, null, null);
            postRpc("GetLABValue", 5, null, null, null);
            Thread.sleep(100);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Both flags start cleared so that the timer runs and the first GetLABValue reply builds
        // the color buttons.
        stopFlag = false;
        clickUpdateColorFlag = false;
        SetTimerTaskShowHide();
        setVideoViewTouch();
    }

    @Override
    protected void onResume() {
        // Returning from onPause or onStop reloads the function that onPause unloaded and lets the
        // timer ticks run again.
        if (stopFlag) {
            stopFlag = false;
            try {
                postRpc("LoadFunc", 1, new int[]{9}, null, null);
                Thread.sleep(200);
                postRpc("StartFunc", 5, null, null, null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Reloading the stream on every resume restarts the video after the activity was paused or
        // stopped.
        String url = "http://" + _deviceIp;
        url = url + ":8080/?action=stream";
        mVideoView.loadUrl(url);
        mVideoView.setVisibility(View.VISIBLE);
        super.onResume();

    }

    /**
     * Touches on the whole layout show the title only when they land in the top fifth of the
     * display height, for example y < 216 on a 1080-pixel-high display; integer division rounds
     * that limit down.
     */
    public void setVideoViewTouch() {
        allLayout.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                float y = event.getY();
                if (y < height / 5) {
                    titleLayout.setVisibility(View.VISIBLE);
                    cntTitle = 0;
                }
                Log.d("niubility", "y = " + y + "     height = " + height);
                return true;
            }
        });
    }

    /**
     * Expected reply shape: result is an array of [success flag, payload, function name]; replies
     * without result, or successful ones with fewer than three entries, are ignored.
     */
    private void handleRecvMessage(String msg) {
        try {
            JSONObject jsonData = new JSONObject(msg);
            if (!jsonData.has("result")) return;
            JSONArray jsonArrayResult = jsonData.getJSONArray("result");
            Boolean isSuccess = jsonArrayResult.getBoolean(0);
            Message messageSend = new Message();
            if (isSuccess) {
                if (jsonArrayResult.length() < 3) return;
                String funcName = jsonArrayResult.getString(2);
                if (funcName.equals("GetLABValue")) {//获取当前颜色阈值
                    // The payload is an array whose first object maps color names to objects
                    // holding min and max arrays of L, A, B.
                    JSONArray jsonArray = jsonArrayResult.getJSONArray(1);
                    JSONObject allColorData = jsonArray.getJSONObject(0);
                    // First load: all three parallel lists are rebuilt in the fixed order blue,
                    // black, white, green, red, skipping colors the device omits, so a reply with
                    // only red and green gives index 0 = green and 1 = red.
                    if (!clickUpdateColorFlag) {
                        colorList.clear();
                        thresholdColors.clear();
                        rgbBtn.clear();
                        if (allColorData.has("blue")) {
                            JSONObject blue = allColorData.getJSONObject("blue");
                            colorList.add(blue);
                            rgbBtn.add((ImageButton) findViewById(R.id.blue_btn));
                            // The tag is the button's list index as a boxed Integer, which the
                            // click listener in updateColors unboxes to pick the color.
                            rgbBtn.get(rgbBtn.size() - 1).setTag(rgbBtn.size() - 1);
                            thresholdColors.add("blue");
                        }
                        if (allColorData.has("black")) {
                            JSONObject black = allColorData.getJSONObject("black");
                            colorList.add(black);
                            rgbBtn.add((ImageButton) findViewById(R.id.black_btn));
                            rgbBtn.get(rgbBtn.size() - 1).setTag(rgbBtn.size() - 1);
                            thresholdColors.add("black");
                        }
                        if (allColorData.has("white")) {
                            JSONObject white = allColorData.getJSONObject("white");
                            colorList.add(white);
                            rgbBtn.add((ImageButton) findViewById(R.id.white_btn));
                            rgbBtn.get(rgbBtn.size() - 1).setTag(rgbBtn.size() - 1);
                            thresholdColors.add("white");
                        }
                        if (allColorData.has("green")) {
                            JSONObject green = allColorData.getJSONObject("green");
                            colorList.add(green);
                            rgbBtn.add((ImageButton) findViewById(R.id.green_btn));
                            rgbBtn.get(rgbBtn.size() - 1).setTag(rgbBtn.size() - 1);
                            thresholdColors.add("green");
                        }
                        if (allColorData.has("red")) {
                            JSONObject red = allColorData.getJSONObject("red");
                            colorList.add(red);
                            rgbBtn.add((ImageButton) findViewById(R.id.red_btn));
                            rgbBtn.get(rgbBtn.size() - 1).setTag(rgbBtn.size() - 1);
                            thresholdColors.add("red");
                        }
                        // Showing and wiring the buttons is posted to the handler so it runs on
                        // the main thread.
                        messageSend.what = MSG_UPDATE_COLOR;
                        handler.sendMessage(messageSend);
                    } else {
                        colorList.clear();
                        if (allColorData.has("blue")) {
                            JSONObject blue = allColorData.getJSONObject("blue");
                            colorList.add(blue);
                        }
                        if (allColorData.has("black")) {
                            JSONObject black = allColorData.getJSONObject("black");
                            colorList.add(black);
                        }
                        if (allColorData.has("white")) {
                            JSONObject white = allColorData.getJSONObject("white");
                            colorList.add(white);
                        }
                        if (allColorData.has("green")) {
                            JSONObject green = allColorData.getJSONObject("green");
                            colorList.add(green);
                        }
                        if (allColorData.has("red")) {
                            JSONObject red = allColorData.getJSONObject("red");
                            colorList.add(red);
                        }
                        // Reads the entry at selectColorIndex, which setBtnAnimation set before it
                        // sent the fetch.
                        setMinMaxRange();
                    }
                } else if (funcName.equals("SaveLABValue")) { //保存
                    messageSend.what = SAVE_SUCCESS;
                    handler.sendMessage(messageSend);
                }
            } else {
                // Any reply whose first entry is false, whatever function it answers, ends in the
                // generic error toast.
                messageSend.what = MSG_ERROR;
                handler.sendMessage(messageSend);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // 设置颜色阀值的最小值及范围并更新界面
    private void setMinMaxRange() {
        // min and max are [L, A, B] arrays; the values go into the six int fields, then are shown
        // and sent on the main thread through MSG_UPDATE_COLOR_VALUE.
        try {
            JSONArray min1 = colorList.get(selectColorIndex).getJSONArray("min");
            JSONArray max1 = colorList.get(selectColorIndex).getJSONArray("max");
            L_min_value = min1.getInt(0);
            A_min_value = min1.getInt(1);
            B_min_value = min1.getInt(2);
            L_max_value = max1.getInt(0);
            A_max_value = max1.getInt(1);
            B_max_value = max1.getInt(2);
            Message messageSend = new Message();
            messageSend.what = MSG_UPDATE_COLOR_VALUE;
            handler.sendMessage(messageSend);
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onPause() {
        // Unloads the device function and pauses the timer ticks; onResume loads and starts the
        // function again.
        stopFlag = true;
        postRpc("UnloadFunc", 5, null, null, null);
        super.onPause();

    }

    @Override
    protected void onStop() {
        // Only pauses the timer ticks; onPause, which runs before onStop, has already unloaded the
        // function.
        stopFlag = true;
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Cancelling the timer ends its thread, and removing pending messages stops queued ones
        // from reaching the handler after the activity is gone.
        stopFlag = true;
        postRpc("UnloadFunc", 5, null, null, null);
        timerShow.cancel();//停止定时器
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * Marks the color at index as selected, pulses only its button, then either refetches from the
     * device, whose reply takes the refresh branch of handleRecvMessage once clickUpdateColorFlag
     * is set, or uses the cached colorList.
     */
    private void setBtnAnimation(int index, boolean isNeedNet) {
        selectColorIndex = index;
        Animation ScaleAnim = AnimationUtils.loadAnimation(this, R.anim.rgb_btn_anim);
        for (int i = 0; i < rgbBtn.size(); i++) {
            if (i == index) {
                rgbBtn.get(i).startAnimation(ScaleAnim);
            } else {
                rgbBtn.get(i).clearAnimation();
            }
        }
        if (isNeedNet) {
            postRpc("GetLABValue", 5, null, null, null);
        } else {
            setMinMaxRange();
        }
    }

    // 发送颜色值
    private void sendColorValue() {
        // Skips when the long-press repeat turned sending off, or when no color list has arrived
        // yet, since an empty thresholdColors puts every index out of range.
        if (!isNeedSend || selectColorIndex >= thresholdColors.size()) return;
        String color = thresholdColors.get(selectColorIndex);
        Map<String, Object> params = new HashMap<>();
        // Arrays go out in L, A, B order, matching how setMinMaxRange read them.
        int[] min = new int[]{L_min_value, A_min_value, B_min_value};
        int[] max = new int[]{L_max_value, A_max_value, B_max_value};
        params.put("color", color);
        params.put("min", min);
        params.put("max", max);
        String url = "http://" + _deviceIp;
        url = url + ":9030/";
        // No callback is attached here, so nothing in this class handles the SetLABValue reply or
        // its failure.
        ZyNetHttps.getInstances().newBuilder(url, "SetLABValue").tag(this).type(4).params(params).RPC();
    }

    /**
     * A successful reply comes back through handleRecvMessage as SaveLABValue and shows the
     * success toast; a failed call shows the save error.
     */
    private void saveSettings() {
        postRpc("SaveLABValue", 5, null, null, null);
    }

    /**
     * All RPCs go to port 9030 on the device, and the timeout is passed through type(). Only
     * successful replies reach handleRecvMessage; failed saves and fetches show an error toast.
     */
    private void postRpc(final String func_name, int timeout, int[] array_i, String[] array_s, float[] array_f) {
        String url = "http://" + _deviceIp;
        url = url + ":9030/";
        ZyNetHttps.getInstances()
                .newBuilder(url, func_name)
                .tag(this)
                .type(timeout)
                .params_array(array_i, array_s, array_f)
                .callBack(new StrResponseHandler() {
                    @Override
                    public void onSuccess(int index, String response) {
                        // Replies to every function go to handleRecvMessage, which acts only on
                        // GetLABValue, SaveLABValue and a false success flag.
                        handleRecvMessage(response);
                    }

                    @Override
                    public void onFailure(int index, String error) {
                        // Failures of LoadFunc, StartFunc, UnloadFunc and Heartbeat fall through
                        // both checks and show nothing.
                        if (func_name.equals("SaveLABValue")) {
                            handler.sendEmptyMessage(SAVE_ERROR);
                        } else if (func_name.equals("GetLABValue")) {
                            handler.sendEmptyMessage(GET_COLOR_RANGE_ERROR);
                        }
                    }

                    @Override
                    public void onFinish(int index) {

                    }
                })
                .RPC();
    }

    private void SetTimerTaskShowHide() {
        // Runs every 50 ms with a fixed delay between runs, on the timer's own thread, so UI work
        // is posted to handler instead of done here.
        timerShow.schedule(new TimerTask() {
            @Override
            public void run() {
                // stopFlag is set by onPause or onStop and cleared in onCreate and onResume; while
                // it is set, the ticks do nothing.
                if (stopFlag) return;
                // Counts ticks only while the title is visible; once past 500 the hide is posted
                // and the count starts over.
                if (titleLayout.getVisibility() == View.VISIBLE) {
                    cntTitle++;
                    if (cntTitle > 500) {
                        Message msgToShowView = new Message();
                        msgToShowView.what = MSG_HIDE_VIDEO_TITLE;
                        handler.sendMessage(msgToShowView);
                        cntTitle = 0;
                    }
                } else {
                    cntTitle = 0;
                }
                // Long-press detection: the counter climbs while a button is held and on the 11th
                // tick, about 550 ms in, turns on repeat; the else branch resets it once the
                // button is released or repeat is already on.
                if (Press && !isLongClick) {
                    longClickCnt++;
                    if (longClickCnt > 10) {
                        isLongClick = true;
                        longClickCnt = 0;
                    }
                } else {
                    longClickCnt = 0;
                }
                // While repeating, every tick steps the bound once on the main thread, and
                // flipping isNeedSend lets only every second step be sent, about once every 100
                // ms.
                if (isLongClick) {
                    isNeedSend = !isNeedSend;
                    Message msgToSetColor = new Message();
                    msgToSetColor.what = MSG_SET_COLOR;
                    handler.sendMessage(msgToSetColor);
                }
                // Every 40th tick posts MSG_TWO_SECOND, which sends the Heartbeat RPC.
                Heartbeat++;
                if (Heartbeat >= 40) {
                    Message msg1 = new Message();
                    msg1.what = MSG_TWO_SECOND;
                    handler.sendMessage(msg1);
                    Heartbeat = 0;

                }
            }
        }, 0, 50);//50ms
    }

    /**
     * A 30 ms buzz signals that a bound is already at its limit.
     */
    private void playVibrator() {
        if (mVibrator != null) {
            mVibrator.vibrate(30);
        }
    }

    /**
     * Steps the bound picked by setRgbBtnIndex by one and keeps it within 0..255: slot 3 with L
     * max at 255 only vibrates, while slot 2 turns 255 into 254, shows it and sends it. Called on
     * release by the touch listener and on each repeat tick through MSG_SET_COLOR.
     */
    public void setColorThreshold() {
        switch (setRgbBtnIndex) {
            case 0:
                if (L_min_value > 0) {
                    L_min.setText(String.valueOf(--L_min_value));
                    sendColorValue();
                }
                else {
                    playVibrator();
                }
                break;
            case 1:
                if (L_min_value < 255) {
                    L_min.setText(String.valueOf(++L_min_value));
                    sendColorValue();
                }
                else {
                    playVibrator();
                }
                break;
            case 2:
                if (L_max_value > 0) {
                    L_max.setText(String.valueOf(--L_max_value));
                    sendColorValue();
                }
                else {
                    playVibrator();
                }
                break;
            case 3:
                if (L_max_value < 255) {
                    L_max.setText(String.valueOf(++L_max_value));
                    sendColorValue();
                }
                else {
                    playVibrator();
                }
                break;
            case 4:
                if (A_min_value > 0) {
                    A_min.setText(String.valueOf(--A_min_value));
                    sendColorValue();
                }
                else {
                    playVibrator();
                }
                break;
            case 5:
                if (A_min_value < 255) {
                    A_min.setText(String.valueOf(++A_min_value));
                    sendColorValue();
                }
                else {
                    playVibrator();
                }
                break;
            case 6:
                if (A_max_value > 0) {
                    A_max.setText(String.valueOf(--A_max_value));
                    sendColorValue();
                }
                else {
                    playVibrator();
                }
                break;
            case 7:
                if (A_max_value < 255) {
                    A_max.setText(String.valueOf(++A_max_value));
                    sendColorValue();
                }
                else {
                    playVibrator();
                }
                break;
            case 8:
                if (B_min_value > 0) {
                    B_min.setText(String.valueOf(--B_min_value));
                    sendColorValue();
                }
                else {
                    playVibrator();
                }
                break;
            case 9:
                if (B_min_value < 255) {
                    B_min.setText(String.valueOf(++B_min_value));
                    sendColorValue();
                }
                else {
                    playVibrator();
                }
                break;
            case 10:
                if (B_max_value > 0) {
                    B_max.setText(String.valueOf(--B_max_value));
                    sendColorValue();
                }
                else {
                    playVibrator();
                }
                break;
            case 11:
                if (B_max_value < 255) {
                    B_max.setText(String.valueOf(++B_max_value));
                    sendColorValue();
                }
                else {
                    playVibrator();
                }
                break;
            // Slots outside 0..11 change nothing.
            default:
                break;
        }
    }

    /**
     * Shows the buttons of the reported colors, wires each to select its own color with a fresh
     * fetch, and selects the first color using the data already held in colorList.
     */
    private void updateColors() {
        for (int i = 0; i < rgbBtn.size(); i++) {
            rgbBtn.get(i).setVisibility(View.VISIBLE);
            rgbBtn.get(i).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int index = (int) view.getTag();
                    // From here on, GetLABValue replies only refresh ranges instead of rebuilding
                    // the buttons.
                    clickUpdateColorFlag = true;
                    setBtnAnimation(index, true);
                }
            });
        }
        setBtnAnimation(0, false);
    }

    /**
     * Runs on the main thread after setMinMaxRange; it also sends the values just read, subject to
     * the same gate as a button step.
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

    /**
     * Looks for this package's process at foreground importance among the running processes; a
     * null process list counts as not in the foreground.
     */
    public boolean isAppOnForeground() {
        // Returns a list of application processes that are running on the device
        ActivityManager activityManager = (ActivityManager) getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
        String packageName = getApplicationContext().getPackageName();
        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
        if (appProcesses == null)
            return false;

        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            if (appProcess.processName.equals(packageName) && appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                return true;
            }
        }
        return false;
    }

    /**
     * Unloads the device function before leaving, as the left button does.
     */
    @Override
    public void onBackPressed() {
        postRpc("UnloadFunc", 5, null, null, null);
        finish();
    }

    /**
     * Dispatches taps by view id; hide_view hides the title at once instead of waiting for the
     * timer countdown.
     */
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.left_button:
                postRpc("UnloadFunc", 5, null, null, null);
                finish();
                break;
            case R.id.hide_view:
                titleLayout.setVisibility(View.GONE);
                break;
            case R.id.instruction_btn:
                ThresholdInstruction.createDialog(getFragmentManager());
                break;
            case R.id.save_btn:
                saveSettings();
                break;
            case R.id.contact_button:
                ContactDialog.createDialog(getFragmentManager());
                break;
            default:
                break;
        }
    }

    /**
     * Static and holding the activity only through a weak reference, so queued messages do not
     * keep a finished activity in memory; messages arriving after it is collected are dropped.
     */
    private static class MyHandler extends Handler {
        WeakReference<Tonypi_Set_Threshold_Activity> weakReference;

        public MyHandler(Tonypi_Set_Threshold_Activity activity) {
            this.weakReference = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            Tonypi_Set_Threshold_Activity activity = weakReference.get();
            if (activity == null) return;
            switch (msg.what) {
                case MSG_HIDE_VIDEO_TITLE:
                    activity.titleLayout.setVisibility(View.GONE);
                    break;
                // Posted every two seconds by the timer while stopFlag is clear.
                case MSG_TWO_SECOND:
                    Log.d("hiwonder2", "threshold set heartbeat");
                    activity.postRpc("Heartbeat", 5, null, null, null);
                    break;
                // Applies one repeat step for the button still held, using the slot stored on
                // press.
                case MSG_SET_COLOR:
                    activity.setColorThreshold();
                    break;
                case MSG_UPDATE_COLOR:
                    activity.updateColors();
                    break;
                case MSG_UPDATE_COLOR_VALUE:
                    activity.updateColorValue();
                    break;
                case MSG_ERROR:
                    Toast.makeText(activity.getBaseContext(), R.string.unknow_error, Toast.LENGTH_LONG).show();
                    break;
                case SAVE_SUCCESS:
                    Toast.makeText(activity.getBaseContext(), R.string.save_success, Toast.LENGTH_SHORT).show();
                    break;
                case SAVE_ERROR:
                    Toast.makeText(activity.getBaseContext(), R.string.save_fail, Toast.LENGTH_LONG).show();
                    break;
                case GET_COLOR_RANGE_ERROR:
                    Toast.makeText(activity.getBaseContext(), R.string.get_color_range_erro, Toast.LENGTH_LONG).show();
                    break;
                case GET_COLOR_LIST_ERROR:
                    Toast.makeText(activity.getBaseContext(), R.string.get_color_list_erro, Toast.LENGTH_LONG).show();
                    break;
                case ENTER_SET_ERROR:
                    Toast.makeText(activity.getBaseContext(), R.string.armpi_fpv_toast_4, Toast.LENGTH_LONG).show();
                    break;
                case MSG_LOCK_SCREEN:
                    activity.postRpc("UnloadFunc", 5, null, null, null);
                    break;
                default:
                    break;
            }
        }
    }
}
