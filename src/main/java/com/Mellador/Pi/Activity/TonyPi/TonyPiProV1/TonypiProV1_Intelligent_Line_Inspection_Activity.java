/*
 * Shows a robot's video stream from port 8080 of the device IP in a WebView and runs a
 * line-following function on the robot through RPC calls to port 9030 of the same IP. onResume
 * loads the function with pin 4 and onPause unloads it. A switch starts and stops the function,
 * and a seek bar sets and stores a color threshold. A draggable picker chooses a point whose RGB
 * value the robot reports back. RPC replies reach handleRecvMsg, which posts codes to mHandler so
 * that view updates run on the main thread. A 50 ms Timer shares tick counters with the handler to
 * hide the title bar and send a heartbeat.
 */
package com.Mellador.Pi.Activity.TonyPi.TonyPiProV1;

import android.app.Activity;
import android.content.Context;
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

public class TonypiProV1_Intelligent_Line_Inspection_Activity extends Activity implements View.OnClickListener {
    /**
     * Comes from the "deviceip" intent extra and builds both the stream URL and the RPC endpoint,
     * so a missing extra gives the host "null".
     */
    private String _deviceIp = "";
    private String _deviceId = "";

    private WebView mVideoView;
    /**
     * Counts half-second messages. A Heartbeat RPC goes out each time this reaches 4, which is
     * every two seconds.
     */
    private int Heartbeat = 0;
    private Handler mHandler;
    /**
     * Counts 50 ms timer ticks toward the next half-second message. A successful color read also
     * resets it, which delays that tick.
     */
    private int timerCnt = 0;

    private boolean m_TaskFlag;

    private int selectMode = 0;
    /**
     * Holds the last mode confirmed by MSG_PLAYTYPE_SUCCESS, and MSG_PLAYTYPE_FAIL restores
     * selectMode from it.
     */
    private int selectModeBck = 0;
    /**
     * Counts timer ticks while the title bar is visible. Touches reset it, and the bar hides after
     * more than 500 ticks, about 25 s.
     */
    private int cntTitle = 0;
    private RelativeLayout titleLayout;
    Timer timerShow = new Timer();
    /**
     * Set in onPause and cleared in onResume. While it is true the timer task returns at once, so
     * no counter advances and no heartbeat is sent.
     */
    private boolean stopFlag = false;

    private String url;
    private String urll;
    private int timerURL = 0;
    private boolean resumeSetCheck = false;
    private float preX = 0.0f;
    private float preY = 0.0f;

    private ColorCircle colorCircle;
    private Button getColorBtn;
    private LinearLayout videoLayout;
    private LinearLayout countDownLayout;
    private LinearLayout instructionLayout;
    private TextView countDownTv;
    private ImageView circlePicker;
    private SwitchButton switchButton;
    private SeekBar colorSeek;
    private RelativeLayout videoRl;
    private TextView titleTv;

    /**
     * While true, touches on the video move the color picker instead of showing the title bar.
     */
    private boolean startGetColor = false;
    private int startGetColorCnt = 0;
    /**
     * Volatile because the RPC reply sets it while the sendThread loop polls it from another
     * thread.
     */
    private volatile boolean hasGetColor = false;
    private int curColor;
    private int red;
    private int blue;
    private int green;
    private Bitmap bmp;
    private FileOutputStream photofile;
    /**
     * Matches the seek bar as (progress + 5) / 100, so progress 30 gives 0.35.
     */
    private double colorValue = 0.35;
    /**
     * colorX and colorY are the picker point in WebView coordinates, which sendColorXY turns into
     * fractions.
     */
    private float colorX = 0.0f;
    private float colorY = 0.0f;
    private TextView colorThresholdValueTv;
    private int offsetX = 0;
    /**
     * Subtracted from the touch Y before it is stored in colorY and when the picker is placed.
     */
    private int offsetY = 100;
    private boolean firstShowCircle = true;
    /**
     * Estimated as the WebView height times 1.33, a 4:3 frame, and recomputed on each picker
     * touch.
     */
    private int videoWidth = 0;
    private int videoHeight = 0;
    private SharedPreferences sp;
    /**
     * Pixel margin used as the lowest colorY, the inset of the drag area and the shift applied
     * when the picker is positioned.
     */
    private int interval = 25;


	/***********************************   函数   ***********************************/

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_get_color_object_tracking);

        // The Handler is created on the main thread, so handleMessage runs there even when the
        // Timer thread or RPC callbacks post to it.
        mHandler = new Handler(new MsgCallBack());
        Intent intent = getIntent();
        _deviceIp	= intent.getStringExtra("deviceip");
        _deviceId	= intent.getStringExtra("deviceid");

        titleTv = (TextView) findViewById(R.id.title_text);
        titleTv.setText(R.string.color_line_follow);
        titleLayout = (RelativeLayout) findViewById(R.id.titleView);

        //set video size
        mVideoView = (WebView) findViewById(R.id.video);

        // The scale is a percentage that fits a 480-pixel-tall frame into the screen height minus
        // 50, capped at screenWidth*300/2688. For example, 1080 high gives 1030*100/480 = 214.58,
        // and 2340 wide gives a cap of 261.16, so the scale is 214.
        int tempHeight = MainActivity.screenHigh - 50;
        double rate = tempHeight * 100 / (double) 480;
        if (rate > (double) MainActivity.screenWidth * 3 * 100 / 2688.0)
            rate = (double) MainActivity.screenWidth * 3 * 100 / 2688.0;
        mVideoView.setInitialScale((int) rate);
        //set color
        colorCircle = (ColorCircle) findViewById(R.id.color_circle);

        videoLayout = (LinearLayout) findViewById(R.id.video_layout);
        getColorBtn = (Button) findViewById(R.id.choose_color_btn);
        countDownLayout = (LinearLayout) findViewById(R.id.count_down_layout);
        countDownTv = (TextView) findViewById(R.id.count_down_tv);
        circlePicker = (ImageView) findViewById(R.id.circle_picker);
        instructionLayout = (LinearLayout) findViewById(R.id.instruction_layout);

        videoRl = (RelativeLayout) findViewById(R.id.video_relativelayout);

        switchButton = (SwitchButton) findViewById(R.id.switch_button);
        switchButton.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SwitchButton view, boolean isChecked) {
                // Turning the switch on first records selectMode as the backup through
                // MSG_PLAYTYPE_SUCCESS and then calls StartFunc. Turning it off calls StopFunc and
                // hides the color swatch.
                if (isChecked) {
                    Message msg = new Message();
                    msg.what = MSG_PLAYTYPE_SUCCESS;
                    mHandler.sendMessage(msg);
                    int[] pin = new int[0];
                    postRpc("StartFunc", 1, pin, null, null);
                    Toast.makeText(getBaseContext(), R.string.start, Toast.LENGTH_SHORT).show();
                } else {
                    int[] pin = new int[0];
                    postRpc("StopFunc", 1, pin, null, null);
                    colorCircle.setVisibility(View.INVISIBLE);
                    Toast.makeText(getBaseContext(), R.string.stop, Toast.LENGTH_SHORT).show();
                }
            }
        });

        sp = getSharedPreferences("tonypiprov1_line_color", Context.MODE_PRIVATE);
        // The threshold is stored as a float, so 0.35 reads back as 0.3499999940…. Rounding to two
        // places restores 0.35. Without it, the label below would show the unrounded value.
        colorValue = sp.getFloat("tonypiprov1_line_color", (float) 0.35);
        // keep2DoubleValue also rounds half up, so a stored 0.125 would read back as 0.13.
        colorValue = keep2DoubleValue(colorValue);
        colorThresholdValueTv = (TextView) findViewById(R.id.color_threshold_tv);
        colorSeek = (SeekBar) findViewById(R.id.color_seekbar);

        colorThresholdValueTv.setText(String.valueOf(colorValue));
        // This inverts the listener's mapping: 0.35 gives round(35) - 5 = 30. The listener is
        // attached after this call, so the initial setting neither writes preferences nor sends
        // anything.
        colorSeek.setProgress((int) Math.round(colorValue * 100) - 5);
        colorSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // The label shows the rounded value while colorValue keeps the raw quotient.
                // Progress 30 gives (30+5)/100 = 0.35.
                colorThresholdValueTv.setText(String.valueOf(keep2DoubleValue((i + 5) / (double) 100)));
                colorValue = (i + 5) / (double) 100;
                // commit() writes synchronously on every progress step, so the stored threshold
                // follows the bar while it is dragged.
                sp.edit().putFloat("tonypiprov1_line_color", (float) colorValue).commit();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The threshold reaches the robot only when a drag ends, so there is one
                // SetThreshold call per gesture.
                sendColorThreshold(colorValue);
            }
        });
        setVideoViewTouch();

        // The timer starts here and is cancelled only in onDestroy. Between onPause and onResume
        // it keeps firing, but stopFlag makes each run return early.
        SetTimerTaskShowHide();
    }

    @Override
    protected void onResume() {
        Log.e("VideoActivity", "onResume");
        url = "http://";
        url += _deviceIp;
        url += ":8080/?action=stream";
        Uri.parse(url);
        mVideoView.loadUrl(url);
        // Color 0 makes the WebView background transparent.
        mVideoView.setBackgroundColor(0);

        super.onResume();
        stopFlag = false;
        int[] pin = {4};
        // Each resume loads the function with pin 4. It is paired with UnloadFunc in onPause.
        postRpc("LoadFunc", 1, pin, null, null);
    }

    @Override
    protected void onPause() {
        MainActivity.needScan = false;
        int[] pin = new int[0];
        postRpc("UnloadFunc", 1, pin, null, null);
        stopFlag = true;
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // The timer is cancelled and queued messages are dropped before the WebView is torn down.
        // This stops posted codes from touching views that are being destroyed.
        timerShow.cancel();
        mHandler.removeCallbacksAndMessages(null);
        // Loading an empty page ends the stream before the cache is cleared and the view is
        // destroyed.
        mVideoView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
        mVideoView.clearCache(true);
        mVideoView.removeAllViews();
        mVideoView.destroy();
        mVideoView = null;
        super.onDestroy();
    }

    private void postRpc(String methodName, int Function, int[] pin, String[] strValue, float[] floatValue) {
        String url =    "http://" + _deviceIp;
        url = url + ":9030/";

        ZyNetHttps
                .getInstances()
                .newBuilder(url, methodName)
                .tag(this)
                .type(Function)
                .params_array(pin, strValue, floatValue)
                .callBack(new StrResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, String responseString) {
                        handleRecvMsg(responseString);

                    }

                    @Override
                    public void onFailure(int statusCode, String error_msg) {
                    }

                    @Override
                    public void onFinish(int statusCode) {
                    }
                })
                .RPC();
    }

    private void handleRecvMsg(String message) {
        Log.d("devlog123",message);

        // The substring check skips parsing for replies to other calls such as Heartbeat. The
        // command name at result[2] is then checked again after parsing.
        if(message.contains("GetRGBValue")){
            try {
                JSONObject json = new JSONObject(message);
                JSONArray resultRpc = json.getJSONArray("result");

                // The reply's result array is read as [ok flag, data array, command name].
                boolean flag = resultRpc.getBoolean(0); //结果
                String command = resultRpc.getString(2);
                if (command.equals("GetRGBValue")){
                    JSONArray dataArray = resultRpc.getJSONArray(1); //返回值
                    int[] rgb = new int[3];
                    // A reply counts as success only if the flag is true and exactly three values
                    // come back. Any other shape posts MSG_GET_COLOR_FAIL.
                    if(dataArray.length() == 3 && flag){
                        rgb[0] = dataArray.getInt(0);
                        rgb[1] = dataArray.getInt(1);
                        rgb[2] = dataArray.getInt(2);
                        // The channels are packed with alpha 0xff: [255, 128, 0] becomes
                        // 0xFFFF8000. This runs before the success message so that curColor is set
                        // when the handler draws the swatch.
                        onColorChanged(0xff000000 | rgb[0] << 16 | rgb[1] << 8 | rgb[2]);
                        // Stops the polling loop in onClick's sendThread after its current wait.
                        hasGetColor = true;
                        Message msg = new Message();
                        msg.what = MSG_GET_COLOR_SUCCESS;
                        mHandler.sendMessage(msg);
                        timerCnt = 0;
                    }else {
                        Message msg = new Message();
                        msg.what = MSG_GET_COLOR_FAIL;
                        mHandler.sendMessage(msg);
                    }
                }
            } catch (Exception e) {
                // A parse error posts neither success nor failure, so the user sees no toast for
                // that reply.
                e.printStackTrace();
            }
        }
    }

    //video 的touch事件
    public void setVideoViewTouch(){
        // Touches on the layout around the video show the title bar and restart its hide
        // countdown. Returning true consumes them.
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

                // Outside picker mode a video touch only reveals the title bar.
                if(!startGetColor){
                    titleLayout.setVisibility(View.VISIBLE);
                    cntTitle = 0;
                }else {
                    Log.i("devlog5", "w:" + v.getWidth() + "----h:" + v.getHeight());
                    Log.i("devlog5", "x:" + event.getX() + "----y:" + event.getY());
                    Log.i("devlog5", "videoLeft:" + mVideoView.getLeft() + "----videoTop:" + mVideoView.getTop() + "---videoRight:" + mVideoView.getRight() + "---videoBottom:" + mVideoView.getBottom());
                    Log.i("devlog5", "width:" + MainActivity.screenWidth + "----height:" + MainActivity.screenHigh);
                    colorX = event.getX();
                    // colorY is the touch Y minus offsetY, but never below interval. With offsetY
                    // 100 and interval 25, a touch at 80 gives 25 and a touch at 300 gives 200.
                    colorY = event.getY() -  offsetY> interval ? event.getY() -  offsetY: interval;

                    videoHeight = mVideoView.getBottom() - mVideoView.getTop();
                    // Width is taken as 1.33 times the height, so a height of 720 gives 957.
                    videoWidth = (int) ((mVideoView.getBottom() - mVideoView.getTop()) * 1.33);
                    Log.i("devlog5", "video_width:" + videoWidth + "----video_height:" + videoHeight);

                    // Only drag moves reposition the picker, and only inside x
                    // 0..videoWidth-interval and y 0..videoHeight+offsetY-interval. Touches
                    // outside this area still update colorX and colorY above.
                    if (event.getAction() == MotionEvent.ACTION_MOVE){
                        //移动circlePicker的位置
                        if(pointInRect(event.getX(), event.getY(), 0, 0, videoWidth - interval, videoHeight + offsetY - interval)){
                            float x = event.getX() + mVideoView.getLeft() - interval;
                            // A touch within interval+offsetY of the top pins the picker to the
                            // WebView's top edge. Otherwise the picker is shifted up by
                            // interval+offsetY.
                            float y = event.getY() < interval + offsetY ? mVideoView.getTop() : (event.getY() + mVideoView.getTop() - interval - offsetY);

                            circlePicker.setX(x > 0 ? x : mVideoView.getLeft());
                            circlePicker.setY(y > 0 ? y : mVideoView.getTop());
                            Log.i("devlog5", "\u533a\u57df\u91cc");
                        }else {
                            Log.i("devlog5", "\u533a\u57df\u5916 ");
                        }
                    }
                }
                // Returning false lets the WebView still receive the touch.
                return false;
            }
        });
    }

    /**
     * Turns the picker point into fractions of the estimated frame, rounded to two places, and
     * sends them with id 4 through SetPoint. If no picker touch has happened yet, the frame size
     * is computed here. For example, x=478 on a width of 957 gives 0.4994, sent as 0.50.
     */
    private void sendColorXY(float x, float y){
        preX = x;
        preY = y;
        // Cleared before the new point is sent, so only a reply that comes after this request can
        // end the polling loop.
        hasGetColor = false;

        if(videoWidth == 0 || videoHeight == 0){
            videoHeight = mVideoView.getBottom() - mVideoView.getTop();
            videoWidth = (int) ((mVideoView.getBottom() - mVideoView.getTop()) * 1.33);
        }

        double valueX = x / videoWidth;
        double valueY = y / videoHeight;

        postRpc("SetPoint", 6, null, new String[]{CalcTool.generateColorSendPointStr(4,keep2DoubleValue(valueX),keep2DoubleValue(valueY))}, null);
    }
    private void sendClearColor(){
        try{
            JSONObject json = new JSONObject();
            json.put("op","call_service");
            json.put("service","/line_following/set_target_color");

            JSONObject args = new JSONObject();
            JSONObject data= new JSONObject();

            data.put("x", -1);
            data.put("y", -1);
            data.put("z", 0);
            args.put("data",data);
            json.put("args",args);
            Log.i("devlog123", json.toString());
        }catch (Exception e){}
    }
    private void sendGetColorCmd(){
        int[] pin = {4};
        // The reply comes back through postRpc into handleRecvMsg, which sets hasGetColor and
        // curColor.
        postRpc("GetRGBValue", 1, pin, null, null);
    }

    private void sendColorThreshold(double value){
        int[] pin = {4};
        // The payload is a float array of [4, threshold], sent with type code 7.
        float[] pid = {pin[0], (float) value};
        postRpc("SetThreshold", 7, null , null, pid);
    }

    /**
     * new BigDecimal(double) takes the exact binary value and then rounds half up to two places.
     * 0.34999999 becomes 0.35, but 2.675, stored just below, becomes 2.67. If an exception occurs,
     * the input is returned unchanged.
     */
    private double keep2DoubleValue(double pw){
        try{
            BigDecimal b  =  new  BigDecimal(pw);
            return  b.setScale(2,BigDecimal.ROUND_HALF_UP).doubleValue();
        }catch (Exception e){
            e.printStackTrace();
            return pw;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.contact_button:
                ContactDialog.createDialog(getFragmentManager());
                break;
            case R.id.hide_view://隐藏顶栏
                titleLayout.setVisibility(View.GONE);
                break;
            case R.id.left_button://返回
                finish();
                break;
            case R.id.instruction_btn:
                NormalInstructionDialog.createDialog(getFragmentManager(), getString(R.string.select_color_tip));
                break;
            case R.id.video_take_photo:
                // DisplayUtils.getBitmap reports through its boolean whether the WebView image was
                // saved under MainActivity.photofile_path.
                if (DisplayUtils.getBitmap(mVideoView)) {
                    Toast.makeText(getBaseContext(), getString(R.string.video_take_photo_text) + MainActivity.photofile_path, Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(getBaseContext(), R.string.save_fail,	Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.choose_color_btn:
                // The first press enters picker mode and centers the picker on the WebView, moved
                // up and left by interval. The second press confirms the point.
                if(!startGetColor){
                    startGetColor = true;
                    getColorBtn.setText(R.string.confirm_color);
                    getColorBtn.setBackground(getDrawable(R.drawable.rec_deeper_button_pressed));
                    circlePicker.setVisibility(View.VISIBLE);
                    colorX = mVideoView.getWidth()/2 - interval;
                    colorY = mVideoView.getHeight()/2 - interval;

                    circlePicker.setX(colorX);
                    circlePicker.setY(colorY);
                    if(firstShowCircle){
                        firstShowCircle = false;
                    }

                }else {
                    circlePicker.setVisibility(View.INVISIBLE);
                    startGetColor = false;
                    getColorBtn.setBackground(getDrawable(R.drawable.rec_button_unpress_orange));
                    getColorBtn.setText(R.string.get_color);
                    // The point is sent from the main thread. The RGB value is then polled on a
                    // background thread so that the sleeps do not block the UI.
                    sendColorXY(colorX,colorY);

                    new Thread("sendThread"){
                        @Override
                        public void run() {
                            Looper.prepare();
                            try{
                                // The thread waits 1 s after SetPoint, then sends up to three
                                // GetRGBValue requests 500 ms apart. It stops early once
                                // hasGetColor is set, so the whole run takes at most about 2.5 s.
                                Thread.sleep(1000);
                                for(int i =0; i < 3; i++) {
                                    sendGetColorCmd();
                                    Thread.sleep(500);
                                    if(hasGetColor){
                                        hasGetColor = false;
                                        break;
                                    }
                                }
                            }catch (Exception e){}
                            Looper.myLooper().quitSafely();
                            Looper.loop();
                        }
                    }.start();
                }

                break;
            default:break;
        }
    }

    /**
     * Splits an ARGB int into channels: 0xFFFF8000 gives red 255, green 128 and blue 0. The whole
     * value is kept in curColor for the swatch.
     */
    public void onColorChanged(int x) {
        /* 拆分出 RGB 分量 */
        red = (0xff0000 & x) >> 16;
        green = (0x00ff00 & x) >> 8;
        blue = (0x0000ff & x);
        Log.d("devlog2","R : = " + red);
        Log.d("devlog2","G : = " + green);
        Log.d("devlog2","B : = " + blue);
        curColor = x;
    }

    /**
     * Runs on the main thread and returns true for every code, including codes it has no case for.
     */
    class MsgCallBack implements Handler.Callback {
        @Override
        public boolean handleMessage(Message msg) {
            int MsgID = msg.what;
            switch(MsgID) {
                case MSG_HIDE_VIDEO_TITLE:
                    titleLayout.setVisibility(View.GONE);
                    break;
                case MSG_HALF_SECOND:
                    Heartbeat++;
                    //发送心跳
                    if(Heartbeat >= 4) {
                        int[] pin = new int[0];
                        postRpc("Heartbeat", 1, pin, null, null);
                        Heartbeat = 0;
                    }
                    break;
                case MSG_SEND_TASK:
                    m_TaskFlag = !m_TaskFlag;
                    break;
                case MSG_PLAYTYPE_SUCCESS:
                    selectModeBck = selectMode;
                    break;
                case MSG_PLAYTYPE_FAIL:
                    selectMode = selectModeBck;
                    break;
                case MSG_GET_COLOR_SUCCESS:
                    colorCircle.setVisibility(View.VISIBLE);
                    // curColor was set by onColorChanged before this message was posted.
                    colorCircle.setCircleColor(curColor);
                    Toast_xiaomi.setToast(getBaseContext(), R.string.getting_color_success);
                    break;
                case MSG_GET_COLOR_FAIL:
                    Toast_xiaomi.setToast(getBaseContext(), R.string.getting_color_failed);
                    break;
                case MSG_HIDE_COUNT:
                    // Swaps the countdown panel for the instruction panel.
                    countDownLayout.setVisibility(View.GONE);
                    instructionLayout.setVisibility(View.VISIBLE);
                    break;
            }

            return true;
        }
    }


	/***********************************   定时器   ***********************************/

    private void SetTimerTaskShowHide() {
        // Runs every 50 ms on the Timer's thread, starting at once. It only counts ticks and posts
        // codes to mHandler, leaving view changes to the handler.
        timerShow.schedule(new TimerTask() {
            public void run() {
                if (stopFlag)
                    return;

                if(titleLayout.getVisibility() == View.VISIBLE){
                    cntTitle++;
                    // The title bar hides after 501 ticks, about 25 s, without a touch.
                    if( cntTitle > 500) {
                        Message msg = new Message();
                        msg.what = MSG_HIDE_VIDEO_TITLE;
                        mHandler.sendMessage(msg);
                        cntTitle = 0;
                    }
                } else {
                    cntTitle = 0;
                }

                timerCnt++;
                if( timerCnt >= 10) {
                    Message msg5 = new Message();
                    msg5.what = MSG_HALF_SECOND;
                    mHandler.sendMessage(msg5);
                    timerCnt = 0;
                }

                timerURL++;
                // MSG_HIDE_HANDSHAKE is posted once every 101 ticks, about 5 s.
                if(timerURL > 100) {
                    Message msgHand = new Message();
                    msgHand.what = MSG_HIDE_HANDSHAKE;
                    mHandler.sendMessage(msgHand);
                    timerURL = 0;
                }
            }
        }, 0, 50);
    }

    /**
     * Bounds are inclusive, so a point exactly on an edge counts as inside.
     */
    private boolean pointInRect(float px, float py, float minX, float minY, float maxX, float maxY){
        if(px < minX || px > maxX)
            return false;
        if(py < minY || py > maxY)
            return false;
        return true;
    }


	/***********************************   消息   ***********************************/

    public static final int MSG_HIDE_VIDEO_TITLE 	= 1;
    public static final int MSG_HIDE_HANDSHAKE 	= 2;
    public static final int MSG_SEND_TASK 			= 3;
    public static final int MSG_HIDE_ATTITUDE 		= 4;
    public static final int MSG_HALF_SECOND 		= 5;
    public static final int MSG_DISTANCE_UPDATA 	= 6;
    /**
     * Posted when the switch turns on.
     */
    public static final int MSG_PLAYTYPE_SUCCESS 	= 7;
    public static final int MSG_PLAYTYPE_FAIL 		= 8;
    public static final int MSG_COUNT_CHANGE 		= 9;
    public static final int MSG_HIDE_COUNT 		= 10;
    /**
     * The success and fail codes are posted by handleRecvMsg after a GetRGBValue reply.
     */
    public static final int MSG_GET_COLOR_SUCCESS 		= 11;
    public static final int MSG_GET_COLOR_FAIL 		= 12;
}
