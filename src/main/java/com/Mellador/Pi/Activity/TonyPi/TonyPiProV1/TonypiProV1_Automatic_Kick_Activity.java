/*
 * Shows the robot's camera stream in a WebView and lets the user pick a target color from it,
 * using JSON-RPC calls to port 9030 of the device. onResume loads the stream from port 8080 and
 * sends LoadFunc, onPause sends UnloadFunc, and the switch sends StartFunc or StopFunc. Picking
 * takes two presses of one button: the first shows a picker over the video, and the second sends
 * the point as SetPoint fractions and starts a thread that polls GetRGBValue until handleRecvMsg
 * reports a color. A 50 ms Timer and the RPC success callback do not touch views themselves; they
 * post codes to mHandler, and MsgCallBack updates the UI on the main thread. The threshold seek
 * bar value is kept in SharedPreferences and sent as SetThreshold when a drag ends.
 */
package com.Mellador.Pi.Activity.TonyPi.TonyPiProV1;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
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
import com.Mellador.Pi.utils.CalcTool;
import com.Mellador.Pi.utils.DisplayUtils;
import com.Mellador.Pi.utils.Toast_xiaomi;
import com.Mellador.Pi.view.ColorCircle;
import com.Mellador.Pi.widget.ContactDialog;
import com.Mellador.Pi.widget.NormalInstructionDialog;
import com.deng.netlibrary.netLib.ZyNetHttps;
import com.deng.netlibrary.netLib.response.StrResponseHandler;
import com.suke.widget.SwitchButton;

import java.io.FileOutputStream;
import java.math.BigDecimal;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Buttons are handled in onClick by view id, and the MSG_ constants are the what codes posted to
 * mHandler.
 */
public class TonypiProV1_Automatic_Kick_Activity extends Activity implements View.OnClickListener {
    /**
     * MsgCallBack has a case for only some of these codes and consumes the rest without acting on
     * them.
     */
    public static final int MSG_COUNT_CHANGE = 9;
    public static final int MSG_DISTANCE_UPDATA = 6;
    public static final int MSG_GET_COLOR_FAIL = 12;
    public static final int MSG_GET_COLOR_SUCCESS = 11;
    public static final int MSG_HALF_SECOND = 5;
    public static final int MSG_HIDE_ATTITUDE = 4;
    public static final int MSG_HIDE_COUNT = 10;
    public static final int MSG_HIDE_HANDSHAKE = 2;
    public static final int MSG_HIDE_VIDEO_TITLE = 1;
    public static final int MSG_PLAYTYPE_FAIL = 8;
    public static final int MSG_PLAYTYPE_SUCCESS = 7;
    public static final int MSG_SEND_TASK = 3;
    private int blue;
    private Bitmap bmp;
    private ImageView circlePicker;
    private ColorCircle colorCircle;
    private SeekBar colorSeek;
    private TextView colorThresholdValueTv;
    private LinearLayout countDownLayout;
    private TextView countDownTv;
    private int curColor;
    private Button getColorBtn;
    private int green;
    private LinearLayout instructionLayout;
    private Handler mHandler;
    private WebView mVideoView;
    private boolean m_TaskFlag;
    private FileOutputStream photofile;
    private int red;
    private SharedPreferences sp;
    private SwitchButton switchButton;
    private RelativeLayout titleLayout;
    private TextView titleTv;
    private String url;
    private LinearLayout videoLayout;
    private RelativeLayout videoRl;
    /**
     * Read from the deviceip extra in onCreate and used to build both the stream URL and every RPC
     * URL.
     */
    private String _deviceIp = "";
    private String _deviceId = "";
    /**
     * Counts MSG_HALF_SECOND messages on the main thread, not timer ticks.
     */
    private int Heartbeat = 0;
    /**
     * Counts 50 ms timer ticks and is written both by the Timer thread and by handleRecvMsg.
     */
    private int timerCnt = 0;
    private int selectMode = 0;
    private int selectModeBck = 0;
    private int cntTitle = 0;
    Timer timerShow = new Timer();
    /**
     * Set in onPause and cleared in onResume; while true, each timer tick returns at once, so
     * heartbeats and title hiding pause.
     */
    private boolean stopFlag = false;
    private int timerURL = 0;
    private boolean resumeSetCheck = false;
    private String service = "line_following";
    private float preX = 0.0f;
    private float preY = 0.0f;
    /**
     * True while the picker is shown; it makes video touches move the picker instead of showing
     * the title.
     */
    private boolean startGetColor = false;
    private int startGetColorCnt = 0;
    /**
     * Set by handleRecvMsg when a color reply arrives, then read and cleared by the polling
     * thread.
     */
    private boolean hasGetColor = false;
    /**
     * Threshold sent with SetThreshold, kept as (progress + 5) / 100, so progress 0 is 0.05.
     */
    private double colorValue = 0.35d;
    private float colorX = 0.0f;
    private float colorY = 0.0f;
    private int offsetX = 0;
    /**
     * Vertical shift in pixels between the touch point and the point sent, so the finger does not
     * cover the picker.
     */
    private int offsetY = 100;
    private boolean firstShowCircle = true;
    private int videoWidth = 0;
    private int videoHeight = 0;
    /**
     * Pixel margin used both to offset the picker image from the touch point and to keep it away
     * from the video edges.
     */
    private int interval = 25;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_get_color_object_tracking);
        // Built on the main thread in onCreate, so handleMessage runs there even when the Timer
        // thread or an RPC callback sends the message.
        this.mHandler = new Handler(new MsgCallBack());
        Intent intent = getIntent();
        this._deviceIp = intent.getStringExtra("deviceip");
        this._deviceId = intent.getStringExtra("deviceid");
        this.titleTv = (TextView) findViewById(R.id.title_text);
        this.titleTv.setText(R.string.tonypi_automatic_kick);
        this.titleLayout = (RelativeLayout) findViewById(R.id.titleView);
        this.mVideoView = (WebView) findViewById(R.id.video);
        // setInitialScale takes a percentage, and the smaller of the two ratios is used. Example:
        // screenHigh 1080 gives 1030 * 100 / 480 = 214.58, screenWidth 1920 gives 5760 * 100 /
        // 2688 = 214.28, so the scale is 214.
        double proportion = Math.min((MainActivity.screenHigh - 50) * 100.0d / 480.0d, MainActivity.screenWidth * 3 * 100.0d / 2688.0d);
        this.mVideoView.setInitialScale((int) proportion);
        this.colorCircle = (ColorCircle) findViewById(R.id.color_circle);
        this.videoLayout = (LinearLayout) findViewById(R.id.video_layout);
        this.getColorBtn = (Button) findViewById(R.id.choose_color_btn);
        this.countDownLayout = (LinearLayout) findViewById(R.id.count_down_layout);
        this.countDownTv = (TextView) findViewById(R.id.count_down_tv);
        this.circlePicker = (ImageView) findViewById(R.id.circle_picker);
        this.instructionLayout = (LinearLayout) findViewById(R.id.instruction_layout);
        this.videoRl = (RelativeLayout) findViewById(R.id.video_relativelayout);
        this.switchButton = (SwitchButton) findViewById(R.id.switch_button);
        this.switchButton.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SwitchButton view, boolean isChecked) {
                if (isChecked) {
                    Message msg = new Message();
                    msg.what = MSG_PLAYTYPE_SUCCESS;
                    mHandler.sendMessage(msg);
                    // Switching on first sends MSG_PLAYTYPE_SUCCESS to save selectMode, then starts
                    // the function on the robot. Switching off also hides the color circle.
                    int[] params = new int[0];
                    // The reply reaches handleRecvMsg, which only acts on GetRGBValue replies, so
                    // start and stop answers are just logged.
                    postRpc("StartFunc", 1, params, null, null);
                    Toast.makeText(getBaseContext(), R.string.start, Toast.LENGTH_SHORT).show();
                    return;
                }
                int[] params2 = new int[0];
                postRpc("StopFunc", 1, params2, null, null);
                colorCircle.setVisibility(View.INVISIBLE);
                Toast.makeText(getBaseContext(), R.string.stop, Toast.LENGTH_SHORT).show();
            }
        });
        this.sp = getSharedPreferences("tonypiprov1_kick_color", MODE_PRIVATE);
        // The value is stored as a float, so widening 0.35f gives 0.3499999940395355; rounding to
        // two places brings it back to 0.35.
        this.colorValue = this.sp.getFloat("tonypiprov1_kick_color", 0.35f);
        this.colorValue = keep2DoubleValue(this.colorValue);
        this.colorThresholdValueTv = (TextView) findViewById(R.id.color_threshold_tv);
        this.colorSeek = (SeekBar) findViewById(R.id.color_seekbar);
        this.colorThresholdValueTv.setText(String.valueOf(this.colorValue));
        // Inverse of the listener's mapping: 0.35 gives 35 - 5, so progress 30.
        this.colorSeek.setProgress(((int) (this.colorValue * 100.0d)) - 5);
        this.colorSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress 30 shows and stores 0.35. commit() writes on every step of a drag, but
                // the device only hears the value when the drag ends.
                colorThresholdValueTv.setText(String.valueOf(keep2DoubleValue((progress + 5) / 100.0d)));
                colorValue = (progress + 5) / 100.0d;
                sp.edit().putFloat("tonypiprov1_kick_color", (float) colorValue).commit();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                sendColorThreshold(colorValue);
            }
        });
        // The timer starts with no delay, so ticks begin before onResume has loaded the stream.
        setVideoViewTouch();
        SetTimerTaskShowHide();
    }

    @Override
    protected void onResume() {
        Log.e("VideoActivity", "onResume");
        this.url = "http://";
        this.url += this._deviceIp;
        this.url = (this.url + ":8080") + "/?action=stream";
        Uri.parse(this.url);
        this.mVideoView.loadUrl(this.url);
        // Colour 0 is fully transparent, so the layout shows behind the WebView until frames
        // arrive.
        this.mVideoView.setBackgroundColor(0);
        super.onResume();
        this.stopFlag = false;
        // LoadFunc, GetRGBValue and SetThreshold all send 2 as their first parameter, and SetPoint
        // passes 2 when it builds the point string.
        int[] params = {2};
        postRpc("LoadFunc", 1, params, null, null);
    }

    @Override
    protected void onPause() {
        this.stopFlag = true;
        // Clears a static flag on MainActivity before leaving this screen.
        MainActivity.needScan = false;
        int[] params = new int[0];
        postRpc("UnloadFunc", 1, params, null, null);
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Cancelling the timer first stops new messages. Removing the queued ones keeps the
        // handler from touching views after the WebView is destroyed.
        this.timerShow.cancel();
        this.mHandler.removeCallbacksAndMessages(null);
        // Loading empty HTML stops the MJPEG stream before the cache is cleared and the WebView is
        // destroyed.
        this.mVideoView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
        this.mVideoView.clearCache(true);
        this.mVideoView.removeAllViews();
        this.mVideoView.destroy();
        this.mVideoView = null;
        super.onDestroy();
    }

    class MsgCallBack implements Handler.Callback {
        MsgCallBack() {
        }

        @Override
        public boolean handleMessage(Message msg) {
            // Runs on the main thread; every view change driven by the timer or by RPC replies
            // goes through here.
            switch (msg.what) {
                case MSG_HIDE_VIDEO_TITLE:
                    titleLayout.setVisibility(View.GONE);
                    break;
                case MSG_SEND_TASK:
                    m_TaskFlag = !m_TaskFlag;
                    break;
                case MSG_HALF_SECOND:
                    // MSG_HALF_SECOND arrives every 500 ms, so a Heartbeat RPC goes out on every
                    // 4th one, about every 2 s. handleRecvMsg resetting timerCnt pushes the next
                    // tick back.
                    Heartbeat++;
                    if (Heartbeat >= 4) {
                        int[] params = new int[0];
                        postRpc("Heartbeat", 1, params, null, null);
                        Heartbeat = 0;
                        break;
                    }
                    break;
                case MSG_PLAYTYPE_SUCCESS:
                    // MSG_PLAYTYPE_SUCCESS saves selectMode so that MSG_PLAYTYPE_FAIL can restore
                    // it.
                    selectModeBck = selectMode;
                    break;
                case MSG_PLAYTYPE_FAIL:
                    // Restores the mode saved by the last MSG_PLAYTYPE_SUCCESS.
                    selectMode = selectModeBck;
                    break;
                case MSG_HIDE_COUNT:
                    countDownLayout.setVisibility(View.GONE);
                    instructionLayout.setVisibility(View.VISIBLE);
                    break;
                case MSG_GET_COLOR_SUCCESS:
                    // curColor was set by onColorChanged before this message was posted, so the
                    // circle shows the color just received.
                    colorCircle.setVisibility(View.VISIBLE);
                    colorCircle.setCircleColor(curColor);
                    Toast_xiaomi.setToast(getBaseContext(), R.string.getting_color_success);
                    break;
                case MSG_GET_COLOR_FAIL:
                    Toast_xiaomi.setToast(getBaseContext(), R.string.getting_color_failed);
                    break;
            }
            // Returns true for every code, so the handler treats each message as consumed,
            // including codes with no case.
            return true;
        }
    }

    private void postRpc(String fun, int num, int[] params, String[] pStr, float[] value) {
        String ip = "http://" + this._deviceIp;
        String ip2 = ip + ":9030/";
        // tag(this) marks each request with this activity.
        ZyNetHttps.getInstances().newBuilder(ip2, fun).tag(this).type(num).params_array(params, pStr, value).callBack(new StrResponseHandler() {
            @Override
            public void onFailure(int type, String errorMsg) {
            }

            @Override
            public void onSuccess(int type, String data) {
                handleRecvMsg(data);
            }

            @Override
            public void onFinish(int type) {
            }
        }).RPC();
    }

    /**
     * Expects a reply whose "result" array holds a success flag, the [r, g, b] values and the
     * command name, in that order.
     */
    private void handleRecvMsg(String data) {
        Log.d("kicklog123", data);
        // The substring check skips JSON parsing for every reply that is not a GetRGBValue answer.
        if (data.contains("GetRGBValue")) {
            try {
                JSONObject jsonObj = new JSONObject(data);
                JSONArray resultArray = jsonObj.getJSONArray("result");
                boolean flag = resultArray.getBoolean(0);
                String cmd = resultArray.getString(2);
                if (cmd.equals("GetRGBValue")) {
                    JSONArray colorValueArray = resultArray.getJSONArray(1);
                    int[] colorInts = new int[3];
                    // A false flag or a color array that is not exactly three long gives a failure
                    // toast and leaves the last color unchanged.
                    if (colorValueArray.length() != 3 || !flag) {
                        Message msg = new Message();
                        msg.what = MSG_GET_COLOR_FAIL;
                        this.mHandler.sendMessage(msg);
                        return;
                    }
                    colorInts[0] = colorValueArray.getInt(0);
                    colorInts[1] = colorValueArray.getInt(1);
                    colorInts[2] = colorValueArray.getInt(2);
                    // Packs an opaque ARGB int, assuming each value is 0 to 255. Example: [255,
                    // 128, 0] gives 0xFFFF8000.
                    int curColor = (-16777216) | (colorInts[0] << 16) | (colorInts[1] << 8) | colorInts[2];
                    onColorChanged(curColor);
                    // Set before the success message is posted; the polling thread checks it to
                    // stop sending requests.
                    this.hasGetColor = true;
                    Message msg2 = new Message();
                    msg2.what = MSG_GET_COLOR_SUCCESS;
                    this.mHandler.sendMessage(msg2);
                    this.timerCnt = 0;
                }
            } catch (Exception e) {
                // A malformed reply is only logged, so no failure message is posted and the user
                // sees no toast.
                e.printStackTrace();
            }
        }
    }

    /**
     * The outer layout always shows the title and consumes the touch. The video view shows the
     * title only when no color is being picked.
     */
    public void setVideoViewTouch() {
        this.videoLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                titleLayout.setVisibility(View.VISIBLE);
                cntTitle = 0;
                return true;
            }
        });
        this.mVideoView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // Returning false lets the WebView handle the touch as usual.
                if (!startGetColor) {
                    titleLayout.setVisibility(View.VISIBLE);
                    cntTitle = 0;
                    return false;
                }
                Log.i("kicklog5", "w:" + view.getWidth() + "----h:" + view.getHeight());
                Log.i("kicklog5", "x:" + event.getX() + "----y:" + event.getY());
                Log.i("kicklog5", "videoLeft:" + mVideoView.getLeft() + "----videoTop:" + mVideoView.getTop() + "---videoRight:" + mVideoView.getRight() + "---videoBottom:" + mVideoView.getBottom());
                Log.i("kicklog5", "width:" + MainActivity.screenWidth + "----height:" + MainActivity.screenHigh);
                colorX = event.getX();
                // The sent point is the touch moved up by offsetY, but never above interval.
                // Example: y 300 gives 200, and y 110 gives 25.
                colorY = event.getY() - offsetY > ((float) interval) ? event.getY() - offsetY : interval;
                videoHeight = mVideoView.getBottom() - mVideoView.getTop();
                // Width is taken as 1.33 times the view height, not the view's own width. Example:
                // height 600 gives width 798.
                videoWidth = (int) ((mVideoView.getBottom() - mVideoView.getTop()) * 1.33d);
                Log.i("kicklog5", "video_width:" + videoWidth + "----video_height:" + videoHeight);
                // Only ACTION_MOVE moves the picker. A plain tap still updates colorX and
                // colorY but leaves the picker where it was.
                if (event.getAction() != MotionEvent.ACTION_MOVE) {
                    return false;
                }
                // The picker moves only while the finger stays within the derived video width,
                // less the margin, and the height plus offsetY, less the margin.
                if (pointInRect(event.getX(), event.getY(), 0.0f, 0.0f, videoWidth - interval, (videoHeight + offsetY) - interval)) {
                    float X = (event.getX() + mVideoView.getLeft()) - interval;
                    // Example with top 0: y 300 places the picker at 300 - 25 - 100 = 175, and any
                    // y below 125 places it at the top edge.
                    float Y = event.getY() < ((float) (interval + offsetY)) ? mVideoView.getTop() : ((event.getY() + mVideoView.getTop()) - interval) - offsetY;
                    // Non-positive positions are clamped to the video's left or top edge, so the
                    // picker never leaves the view.
                    circlePicker.setX(X > 0.0f ? X : mVideoView.getLeft());
                    ImageView picker = circlePicker;
                    if (Y <= 0.0f) {
                        Y = mVideoView.getTop();
                    }
                    picker.setY(Y);
                    Log.i("kicklog5", "区域里");
                    return false;
                }
                Log.i("kicklog5", "区域外 ");
                return false;
            }
        });
    }

    /**
     * preX and preY keep the last point sent.
     */
    private void sendColorXY(float x, float y) {
        this.preX = x;
        this.preY = y;
        // Cleared before sending, so the polling thread waits for a reply to this point and not to
        // an earlier one.
        this.hasGetColor = false;
        // Covers confirming without having dragged, when the touch handler never filled these
        // sizes in.
        if (this.videoWidth == 0 || this.videoHeight == 0) {
            this.videoHeight = this.mVideoView.getBottom() - this.mVideoView.getTop();
            this.videoWidth = (int) ((this.mVideoView.getBottom() - this.mVideoView.getTop()) * 1.33d);
        }
        // The point is sent as a fraction of the derived video size. Example: x 399 with width 798
        // gives 0.5.
        float X = x / this.videoWidth;
        float Y = y / this.videoHeight;
        double X2 = keep2DoubleValue(X);
        double Y2 = keep2DoubleValue(Y);
        String colorPoint = CalcTool.generateColorSendPointStr(2, X2, Y2);
        // SetPoint uses request type 6 and sends only the string array.
        postRpc("SetPoint", 6, null, new String[]{colorPoint}, null);
    }

    private void sendClearColor() {
        try {
            JSONObject sendJsonObj = new JSONObject();
            sendJsonObj.put("op", "call_service");
            sendJsonObj.put("service", "/line_following/set_target_color");
            JSONObject argsJsonObject = new JSONObject();
            JSONObject dataJsonObject = new JSONObject();
            dataJsonObject.put("x", -1);
            dataJsonObject.put("y", -1);
            dataJsonObject.put("z", 0);
            argsJsonObject.put("data", dataJsonObject);
            sendJsonObj.put("args", argsJsonObject);
            Log.i("kicklog123", sendJsonObj.toString());
        } catch (Exception ex) {
        }
    }

    private void sendGetColorCmd() {
        int[] params = {2};
        // The answer comes back through handleRecvMsg, which sets hasGetColor and curColor.
        postRpc("GetRGBValue", 1, params, null, null);
    }

    private void sendColorThreshold(double value) {
        float[] paramFloats = {2.0f, (float) value};
        // SetThreshold uses request type 7 and sends only floats.
        postRpc("SetThreshold", 7, null, null, paramFloats);
    }

    /**
     * All four edges count as inside.
     */
    private boolean pointInRect(float pointX, float pointY, float rectLeft, float rectTop, float rectRight, float rectBottom) {
        return pointX >= rectLeft && pointX <= rectRight && pointY >= rectTop && pointY <= rectBottom;
    }

    /**
     * Rounds half up on the exact binary value of the double. Example: 0.125 gives 0.13.
     * BigDecimal rejects NaN and infinities, and those come back unrounded through the catch.
     */
    private double keep2DoubleValue(double value) {
        try {
            return new BigDecimal(value).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
        } catch (Exception e) {
            e.printStackTrace();
            return value;
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.choose_color_btn:
                // The first press enters picking mode. The second press confirms, sends the point
                // and starts polling for its color.
                if (!this.startGetColor) {
                    this.startGetColor = true;
                    this.getColorBtn.setText(R.string.confirm_color);
                    this.getColorBtn.setBackground(getDrawable(R.drawable.rec_deeper_button_pressed));
                    this.circlePicker.setVisibility(View.VISIBLE);
                    // Example: an 800 by 600 view starts the picker at 375, 275, so its image sits
                    // near the centre.
                    this.colorX = (this.mVideoView.getWidth() / 2) - this.interval;
                    this.colorY = (this.mVideoView.getHeight() / 2) - this.interval;
                    this.circlePicker.setX(this.colorX);
                    this.circlePicker.setY(this.colorY);
                    if (this.firstShowCircle) {
                        this.firstShowCircle = false;
                        return;
                    }
                    return;
                }
                // Leaving picking mode first stops touches from moving the picker or changing
                // colorX and colorY.
                this.circlePicker.setVisibility(View.INVISIBLE);
                this.startGetColor = false;
                this.getColorBtn.setBackground(getDrawable(R.drawable.rec_button_unpress_orange));
                this.getColorBtn.setText(R.string.get_color);
                // Sends the last touch point, or the centre if the user never touched the video.
                sendColorXY(this.colorX, this.colorY);
                // Poll the device for the picked color up to three times
                new Thread("sendThread") {
                    @Override
                    public void run() {
                        Looper.prepare();
                        try {
                            // The first request waits one second so the device can handle
                            // SetPoint. At most three requests follow, 500 ms apart.
                            sleep(1000L);
                            for (int i = 0; i < 3; i++) {
                                sendGetColorCmd();
                                sleep(500L);
                                // A reply that arrives after the 500 ms wait is only seen in the
                                // next round, after another request has gone out.
                                if (hasGetColor) {
                                    hasGetColor = false;
                                    break;
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        Looper.myLooper().quitSafely();
                        Looper.loop();
                    }
                }.start();
                return;
            case R.id.contact_button:
                // Opens the contact dialog.
                ContactDialog.createDialog(getFragmentManager());
                return;
            case R.id.hide_view:
                // Hides the title bar at once instead of waiting for the timer.
                this.titleLayout.setVisibility(View.GONE);
                return;
            case R.id.instruction_btn:
                // Shows the color picking tips.
                NormalInstructionDialog.createDialog(getFragmentManager(), getString(R.string.select_color_tip));
                return;
            case R.id.left_button:
                finish();
                return;
            case R.id.video_take_photo:
                // DisplayUtils.getBitmap reports success as a boolean. On success the toast names
                // the folder path held by MainActivity.
                if (DisplayUtils.getBitmap(this.mVideoView)) {
                    Toast.makeText(getBaseContext(), getString(R.string.video_take_photo_text) + MainActivity.photofile_path, Toast.LENGTH_LONG).show();
                    return;
                } else {
                    Toast.makeText(getBaseContext(), R.string.save_fail, Toast.LENGTH_LONG).show();
                    return;
                }
            default:
                return;
        }
    }

    /**
     * Splits an ARGB int into its channels. The masks clear the sign bit before shifting, so
     * 0xFFFF8000 gives 255, 128 and 0.
     */
    public void onColorChanged(int color) {
        this.red = (16711680 & color) >> 16;
        this.green = (65280 & color) >> 8;
        this.blue = color & 255;
        Log.d("kicklog2", "R : = " + this.red);
        Log.d("kicklog2", "G : = " + this.green);
        Log.d("kicklog2", "B : = " + this.blue);
        // The colour circle reads this field when MSG_GET_COLOR_SUCCESS is handled.
        this.curColor = color;
    }

    /**
     * Fires every 50 ms on the Timer thread, so view changes are posted to mHandler. The title
     * hides after more than 500 ticks, about 25 s. Ten ticks make one half-second message, and
     * timerURL posts MSG_HIDE_HANDSHAKE after more than 100 ticks.
     */
    private void SetTimerTaskShowHide() {
        // Runs on the Timer thread, so it only counts and posts messages and never touches views
        // except to read the title's visibility.
        this.timerShow.schedule(new TimerTask() {
            @Override
            public void run() {
                if (stopFlag) {
                    return;
                }
                // Touch handlers set cntTitle back to 0, so each touch restarts the hide
                // countdown.
                if (titleLayout.getVisibility() == View.VISIBLE) {
                    cntTitle++;
                    if (cntTitle > 500) {
                        Message msg = new Message();
                        msg.what = MSG_HIDE_VIDEO_TITLE;
                        mHandler.sendMessage(msg);
                        cntTitle = 0;
                    }
                } else {
                    // While the title is hidden the count stays at zero, so showing it again
                    // starts a fresh countdown.
                    cntTitle = 0;
                }
                timerCnt++;
                if (timerCnt >= 10) {
                    Message msg2 = new Message();
                    msg2.what = MSG_HALF_SECOND;
                    mHandler.sendMessage(msg2);
                    timerCnt = 0;
                }
                timerURL++;
                if (timerURL > 100) {
                    Message msg3 = new Message();
                    msg3.what = MSG_HIDE_HANDSHAKE;
                    mHandler.sendMessage(msg3);
                    timerURL = 0;
                }
            }
        }, 0L, 50L);
    }
}
