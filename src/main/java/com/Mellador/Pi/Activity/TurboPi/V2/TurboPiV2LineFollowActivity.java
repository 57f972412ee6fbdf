/*
 * Shows a robot's line-following camera stream in a WebView and controls the robot's
 * line_following service over a websocket using JSON "op"/"call_service" messages. onResume loads
 * the stream, then opens the socket on a background thread and announces mode entry; onPause
 * announces exit and closes it. A 50 ms timer, started in onCreate, counts ticks for title
 * auto-hide and a heartbeat, and hands all view work to mHandler on the main thread. Picking a
 * line color is a two-press cycle: the first press shows a draggable picker over the video, the
 * second sends the point as fractions of the frame and polls for the detected color. Replies are
 * parsed in handleRecvMsg. The seek bar threshold is saved in SharedPreferences and sent to the
 * robot when the drag ends.
 */
package com.Mellador.Pi.Activity.TurboPi.V2;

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

/**
 * Handles its own button clicks in onClick by switching on view id.
 */
public class TurboPiV2LineFollowActivity extends Activity implements View.OnClickListener {

    private RelativeLayout titleLayout;
    private TextView titleTv;
    private WebView mVideoView;
    /**
     * Device address from the launching intent; used for both the stream URL and the websocket
     * URI.
     */
    private String _deviceIp = "";
    private String _deviceId = "";
    private boolean m_TaskFlag;
    /**
     * Counts 50 ms timer ticks; at 10 (about half a second) a MSG_HALF_SECOND is posted and the
     * count restarts.
     */
    private int timerCnt = 0;
    /**
     * Counts half-second messages; at 4 (about every 2 s) a heartbeat is sent.
     */
    private int Heartbeat = 0;

    /**
     * selectMode is committed to selectModeBck on MSG_PLAYTYPE_SUCCESS and rolled back from it on
     * MSG_PLAYTYPE_FAIL.
     */
    private int selectMode = 0;
    private int selectModeBck = 0;
    /**
     * Message codes handled by MsgCallBack.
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

    /**
     * Built in onCreate, so it dispatches on the main thread; the timer and socket threads post to
     * it rather than touching views.
     */
    private Handler mHandler;

    private Button getColorBtn;
    /**
     * Timer ticks while the title bar is visible; touches reset it, and past 500 ticks (about 25
     * s) the bar is hidden.
     */
    private int cntTitle = 0;

    /**
     * Runs every 50 ms from onCreate until onDestroy cancels it.
     */
    Timer timerShow = new Timer();
    /**
     * Set in onPause so the timer task does nothing while paused; cleared again in onResume.
     */
    private boolean stopFlag = false;
    private int timerURL = 0;
    /**
     * Set just before onResume unchecks the switch so the listener ignores that programmatic
     * change instead of sending a stop; either branch of the listener clears it.
     */
    private boolean resumeSetCheck = false;
    private String url;
    /**
     * Created fresh in each onResume and nulled in onPause; every sender checks it is non-null and
     * open before sending.
     */
    JWebSocketClient client;
    private String service = "line_following";

    private Bitmap bmp;
    private FileOutputStream photofile;

    private float preX = 0;
    private float preY = 0;
    /**
     * True while in color-pick mode; changes how touches on the WebView are handled.
     */
    private boolean startGetColor = false;
    private int startGetColorCnt = 0;
    private LinearLayout countDownLayout ;
    private TextView countDownTv ;
    private ImageView circlePicker ;
    private LinearLayout instructionLayout ;
    private LinearLayout videoLayout ;
    /**
     * Set by the socket thread when a color reply is parsed, and polled and cleared by the retry
     * thread started in onClick.
     */
    private boolean hasGetColor = false ;
    private SwitchButton switchButton ;
    /**
     * Line color threshold; the seek bar maps progress p to (p + 5) / 100, so the lowest value is
     * 0.05.
     */
    private double colorValue = 0.35 ;
    private TextView colorThresholdValueTv ;
    private SeekBar colorSeek ;
    private SharedPreferences sp ;
    private float colorX = 0 ;
    private float colorY = 0 ;
    private int offsetX = 0 ;
    /**
     * Vertical offset subtracted from touch y when turning a touch into a pick point.
     */
    private int offsetY = 80 ;
    /**
     * Derived from the WebView's on-screen height, with width taken as height × 1.33.
     */
    private int videoWidth = 0 ;
    private int videoHeight = 0 ;
    private ColorCircle colorCircle ;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_get_color_object_tracking);
        //  init msg handle
        mHandler = new Handler(new MsgCallBack());

        Intent intent = getIntent();
        _deviceIp = intent.getStringExtra("deviceip");
        _deviceId = intent.getStringExtra("deviceid");

        titleTv = findViewById(R.id.title_text);
        titleTv.setText(R.string.color_line_follow);
        titleLayout = (RelativeLayout) findViewById(R.id.titleView);

        mVideoView = (WebView) findViewById(R.id.video);
        // Initial zoom percent, the smaller of two fits; e.g. screenHigh 1080 gives 1030×100/480 ≈
        // 214.6, and screenWidth 1920 gives 5760×100/2688 ≈ 214.3, so the scale is 214.
        double rate = Math.min((MainActivity.screenHigh - 50) * 100.0 / 480.0,
            (MainActivity.screenWidth * 3) * 100.0 / 2688.0);
        mVideoView.setInitialScale((int) rate);
        colorCircle = findViewById(R.id.color_circle);
        videoLayout = findViewById(R.id.video_layout);
        getColorBtn = findViewById(R.id.choose_color_btn) ;
        countDownLayout = findViewById(R.id.count_down_layout) ;
        countDownTv = findViewById(R.id.count_down_tv) ;
        circlePicker = findViewById(R.id.circle_picker) ;
        instructionLayout = findViewById(R.id.instruction_layout);

        //init switch button
        switchButton = (SwitchButton) findViewById(R.id.switch_button);
        // Turning the switch on starts line following; turning it off stops it and hides the color
        // circle.
        switchButton.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SwitchButton view, boolean isChecked) {
                if (isChecked) {
                    // Nothing is sent and no toast appears if the socket is not open, so the
                    // switch can show on while the robot was never told.
                    if(client != null && client.isOpen()){
                        client.send(JSONutils.sendRunning(service,true));
                        Toast toast = Toast.makeText(getBaseContext(), R.string.start_tracking, Toast.LENGTH_SHORT);
                        toast.show();
                    }
                    resumeSetCheck = false ;
                } else {
                    // Swallows the uncheck done by onResume so no stop command or toast results.
                    if(resumeSetCheck) {
                        resumeSetCheck = false;
                        return;
                    }
                    if(client != null && client.isOpen()){
                        client.send(JSONutils.sendRunning(service,false));
                        colorCircle.setVisibility(View.INVISIBLE);
                        Toast toast = Toast.makeText(getBaseContext(), R.string.stop, Toast.LENGTH_SHORT);
                        toast.show();
                    }
                }
            }
        });



        // Threshold persists across sessions under this file and key.
        sp = getSharedPreferences("turpopi", MODE_PRIVATE);
        colorValue = sp.getFloat("turpopi_line_color", (float) colorValue) ;
        // The stored float widens to a double with a tail, e.g. 0.35f becomes 0.3499999940395355,
        // so it is rounded back to 0.35.
        colorValue = keep2DoubleValue(colorValue) ;
        colorThresholdValueTv = findViewById(R.id.color_threshold_tv) ;
        colorSeek = findViewById(R.id.color_seekbar) ;
        colorThresholdValueTv.setText(String.valueOf(colorValue));
        // Inverse of the progress mapping: 0.35 gives 35 − 5 = 30.
        colorSeek.setProgress((int) Math.round(colorValue * 100) - 5);
        colorSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Also fires for the setProgress call above, which just writes the same value
                // back; commit writes synchronously on each step.
                colorThresholdValueTv.setText(String.valueOf(keep2DoubleValue((double)(progress+5) / 100)));
                colorValue = (double)(progress+5) / 100;
                sp.edit().putFloat("turpopi_line_color",(float)colorValue).commit();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Only the final value of a drag is sent to the robot.
                sendColorThreshold(colorValue);
            }
        });

        setVideoViewTouch() ;

        SetTimerTaskShowHide();
    }

    @Override
    protected void onResume() {
        url = "http://";
        url += _deviceIp;
        // The stream server on port 8080 serves the processed image topic, so the WebView shows
        // the robot's result frames.
        url += ":8080/stream?topic=/line_following/image_result";
        mVideoView.loadUrl(url);
        stopFlag = false;

        // client init
        URI uri = URI.create("ws://" + _deviceIp + ":9090");
        // Each resume starts with the switch off, matching a fresh session on the robot.
        resumeSetCheck = true ;
        switchButton.setChecked(false);
        // onMessage runs on the socket's own thread; handleRecvMsg only posts messages for any UI
        // change.
        client = new JWebSocketClient(uri) {
            @Override
            public void onMessage(String message) {
                Log.e("JWebSClientService", message);
                handleRecvMsg(message);
            }
        };

        // connectBlocking waits for the handshake, so it runs off the main thread; mode entry is
        // sent only if the connection opened, and failures are just printed.
        Thread sendThread = new Thread("sendThread") {
            @Override
            public void run() {
                try {
                    client.connectBlocking();
                    if (client != null && client.isOpen()) {
                        client.send(JSONutils.modeEnter(service));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        sendThread.start();
        super.onResume();
    }

    @Override
    protected void onPause() {
        // Exit is sent before the socket is closed, while it can still deliver.
        if (client != null && client.isOpen()) {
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
        // Blanks and destroys the WebView, then stops the timer and drops queued messages so
        // nothing runs against torn-down views.
        mVideoView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
        mVideoView.clearCache(true);
        mVideoView.destroy();
        mVideoView = null;
        timerShow.cancel();
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * Applies on the main thread every view change requested by the timer and socket threads.
     */
    class MsgCallBack implements Handler.Callback {
        @Override
        public boolean handleMessage(Message message) {
            switch (message.what) {
                case MSG_HIDE_VIDEO_TITLE:
                    titleLayout.setVisibility(View.GONE);
                    break;
                case MSG_HALF_SECOND:
                    Heartbeat++;
                    // With MSG_HALF_SECOND every 10 ticks of 50 ms, reaching 4 means one heartbeat
                    // about every 2 s.
                    if (Heartbeat >= 4) {
                        if(client != null && client.isOpen()) {
                            client.send(JSONutils.sendHeartBeat(service));
                        }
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
                case MSG_COUNT_CHANGE:
                    // Shows whole seconds left from a 5 s countdown at 20 counts per second, e.g.
                    // a count of 40 shows "3s".
                    countDownTv.setText(String.valueOf(5 - startGetColorCnt / 20) + "s");
                    break ;
                case MSG_HIDE_COUNT:
                    countDownLayout.setVisibility(View.GONE);
                    instructionLayout.setVisibility(View.VISIBLE);
                    break;
                case MSG_GET_COLOR_SUCCESS:
                    colorCircle.setVisibility(View.VISIBLE);
                    // curColor was set by onColorChanged before this message was posted, so the
                    // circle shows the reported color.
                    colorCircle.setCircleColor(curColor);
                    Toast toast = Toast.makeText(getBaseContext(),R.string.getting_color_success, Toast.LENGTH_SHORT);
                    toast.show();
                    break ;
                case MSG_GET_COLOR_FAIL:
                    toast = Toast.makeText(getBaseContext(),R.string.getting_color_failed, Toast.LENGTH_SHORT);
                    toast.show();
                    break ;
            }
            return true;
        }
    }

    /**
     * Reacts only to get_target_color replies, whose values carry a success flag and a message of
     * "r,g,b".
     */
    private void handleRecvMsg(String message) {
        Log.d("hiwonder123", message);
        try {
            JSONObject dataJson = new JSONObject(message);
            if (dataJson.getString("service").contains("get_target_color")) {
                JSONObject valuesJson = dataJson.getJSONObject("values") ;
                Boolean success = valuesJson.getBoolean("success") ;
                String messageStr = valuesJson.getString("message") ;
                // An unsuccessful reply posts nothing, so no toast is shown.
                if(success) {
                    String[] msgSplit = messageStr.split(",");
                    if(msgSplit.length == 3){
                        // Builds an opaque ARGB int, e.g. "255,0,0" gives 0xFFFF0000; a
                        // non-numeric part throws and is caught below without a toast.
                        int color = (255 << 24) | (Integer.parseInt(msgSplit[0]) << 16) | (Integer.parseInt(msgSplit[1]) << 8) | (Integer.parseInt(msgSplit[2]));
                        onColorChanged(color);
                        hasGetColor = true ;
                        Message msg =new Message();
                        msg.what = MSG_GET_COLOR_SUCCESS ;
                        mHandler.sendMessage(msg);
                        // Restarts the half-second tick count, delaying the next heartbeat tick.
                        timerCnt = 0 ;
                    }else{
                        Message msg =new Message();
                        msg.what = MSG_GET_COLOR_FAIL ;
                        mHandler.sendMessage(msg);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //  set video view touch 
    public void setVideoViewTouch() {
        // Touches on the layout around the video bring back the title bar and restart its hide
        // countdown.
        videoLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                titleLayout.setVisibility(View.VISIBLE);
                cntTitle = 0;
                return true;
            }
        });
        mVideoView.setOnTouchListener(
                new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent ev) {
                        // Outside pick mode a touch only shows the title bar; in pick mode it
                        // moves the picker.
                        if(!startGetColor){
                            titleLayout.setVisibility(View.VISIBLE);
                            cntTitle = 0;
                        }else {
                            Log.i("hiwonder5", "w:" + view.getWidth() + "----h:" + view.getHeight());
                            Log.i("hiwonder5", "x:" + ev.getX() + "----y:" + ev.getY());
                            Log.i("hiwonder5", "videoLeft:"+mVideoView.getLeft()+"----videoTop:"+mVideoView.getTop()+
                                "---videoRight:"+mVideoView.getRight()+"---videoBottom:"+mVideoView.getBottom());
                            Log.i("hiwonder5","width:"+MainActivity.screenWidth+"----height:"+MainActivity.screenHigh);
                            colorX = ev.getX();
                            // Shifts up by offsetY with a floor of 25, e.g. y = 200 gives 120 and
                            // y = 90 gives 25.
                            colorY = (ev.getY() - offsetY > 25) ?  (ev.getY() - offsetY) :25 ;
                            videoHeight = mVideoView.getBottom() - mVideoView.getTop() ;
                            // Width is not measured; it is taken as height × 1.33.
                            videoWidth = (int) ((mVideoView.getBottom() - mVideoView.getTop()) * 1.33) ;
                            Log.i("hiwonder5","video_width:"+videoWidth+"----video_height:"+videoHeight);
                            // Only drags move the picker, inside a box from 0,0 to width − 25 by
                            // height + offsetY − 25.
                            if(ev.getAction() == MotionEvent.ACTION_MOVE){
                                if(pointInRect(ev.getX(),ev.getY(),0,0,videoWidth - 25,videoHeight + offsetY - 25)){

                                    // Moves the picker back 25 px, as in the initial placement in
                                    // onClick.
                                    float circlePickerX = ev.getX() + mVideoView.getLeft() - 25 ;
                                    float circlePickerY ;
                                    // Near the top edge the picker is pinned to the video's top.
                                    if(ev.getY() < offsetY + 25){
                                        circlePickerY = mVideoView.getTop() ;
                                    }else{
                                        circlePickerY = ev.getY() + mVideoView.getTop() - 25 - offsetY ;
                                    }
                                    // Negative positions fall back to the video's left or top
                                    // edge.
                                    circlePicker.setX(circlePickerX > 0 ? circlePickerX : mVideoView.getLeft());
                                    circlePicker.setY(circlePickerY > 0 ? circlePickerY : mVideoView.getTop());
                                    Log.i("hiwonder5","区域里");
                                }else{
                                    Log.i("hiwonder5","区域外 ");
                                }
                            }
                        }
                        // Returning false lets the WebView still receive the touch.
                        return false;
                    }
                }) ;
    }

    /**
     * Sends the pick point as fractions of the frame, e.g. x 320 of width 640 gives 0.5 and y 120
     * of height 480 gives 0.25.
     */
    private void sendColorXY(float x, float y) {
        preX = x;
        preY = y;
        // Cleared so the retry loop waits for a reply to this pick, not an earlier one.
        hasGetColor = false ;
        // Sizes are only set by a drag, so a pick confirmed without dragging measures them here.
        if(videoWidth == 0 || videoHeight == 0){
            videoHeight = mVideoView.getBottom() - mVideoView.getTop() ;
            videoWidth = (int) ((mVideoView.getBottom() - mVideoView.getTop()) * 1.33) ;
        }
        double pointX = keep2DoubleValue(x / videoWidth);
        double pointY = keep2DoubleValue(y / videoHeight);
        try {
            JSONObject json = new JSONObject();
            json.put("op", "call_service");
            json.put("service", "/line_following/set_target_color");
            JSONObject argsData = new JSONObject();
            JSONObject pointData = new JSONObject();
            pointData.put("x", pointX);
            pointData.put("y", pointY);
            pointData.put("z", 0);
            argsData.put("data", pointData);
            json.put("args", argsData);
            Log.i("hiwonder123", json.toString());
            // If not connected the request is silently dropped; JSON errors are swallowed.
            if (client != null && client.isOpen())
                client.send(json.toString());
        } catch (Exception e) {
        }
    }

    /**
     * Sends the same set_target_color call with x and y as −1.
     */
    private void sendClearColor() {
        try {
            JSONObject json = new JSONObject();
            json.put("op", "call_service");
            json.put("service", "/line_following/set_target_color");
            JSONObject argsData = new JSONObject();
            JSONObject pointData = new JSONObject();
            pointData.put("x", -1);
            pointData.put("y", -1);
            pointData.put("z", 0);
            argsData.put("data", pointData);
            json.put("args", argsData);
            Log.i("hiwonder123", json.toString());
            if (client != null && client.isOpen())
                client.send(json.toString());
        } catch (Exception e) {
        }
    }

    /**
     * Asks for the current target color with empty args; the reply arrives through handleRecvMsg.
     */
    private void sendGetColorCmd() {
        try {
            JSONObject json = new JSONObject();
            json.put("op", "call_service");
            json.put("service", "/line_following/get_target_color");
            JSONObject argsData = new JSONObject();
            json.put("args", argsData);
            Log.i("hiwonder123", json.toString());
            if (client != null && client.isOpen())
                client.send(json.toString());
        } catch (Exception e) {
        }
    }

    /**
     * Sends the threshold as the call's single data value.
     */
    private void sendColorThreshold(double value){
        try {
            JSONObject json = new JSONObject();
            json.put("op", "call_service");
            json.put("service", "/line_following/set_threshold");
            JSONObject argsData = new JSONObject();
            argsData.put("data", value);
            json.put("args", argsData);
            Log.i("hiwonder123", json.toString());
            if (client != null && client.isOpen())
                client.send(json.toString());
        } catch (Exception e) {
        }
    }

    /**
     * Rounds half-up to two places from the exact binary value, e.g. 1/3 gives 0.33; NaN or
     * infinity makes BigDecimal throw, and the input is returned unchanged.
     */
    private double keep2DoubleValue(double value){
        try {
            return new BigDecimal(value).setScale(2,BigDecimal.ROUND_HALF_UP).doubleValue() ;
        }catch (Exception e){
            e.printStackTrace();
        }
        return value ;
    }

    /**
     * The field is nulled even if close throws, so later senders see no client.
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


    // 处理按钮的点击事件
    @Override
    public void onClick(View v) {
        // The video_take_photo case saves a WebView snapshot and reports the save path or a
        // failure.
        switch (v.getId()) {
            case R.id.left_button:
                finish();
                break;
            case R.id.contact_button:
                ContactDialog.createDialog(this.getFragmentManager());
                break;
            case R.id.video_take_photo:
                if (DisplayUtils.getBitmap(mVideoView)) {
                    Toast toast = Toast.makeText(getBaseContext(), getString(R.string.video_take_photo_text) + MainActivity.photofile_path, Toast.LENGTH_LONG);
                    toast.show();
                } else {
                    Toast.makeText(getBaseContext(), R.string.save_fail, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.hide_view :
                titleLayout.setVisibility(View.GONE);
                break ;
            case R.id.instruction_btn :
                NormalInstructionDialog.createDialog(getFragmentManager(),getString(R.string.select_color_tip));
                break;
            case R.id.choose_color_btn:
                // First press enters pick mode and centers the picker on the WebView.
                if (!startGetColor) {
                    startGetColor = true;
                    getColorBtn.setText(R.string.confirm_color);
                    getColorBtn.setBackground(getDrawable(R.drawable.rec_deeper_button_pressed));
                    circlePicker.setVisibility(View.VISIBLE);
                    // Integer halves of the WebView size, e.g. 1081 wide gives 540.
                    colorX = mVideoView.getWidth() / 2;
                    colorY = mVideoView.getHeight() / 2;
                    circlePicker.setX(colorX - 25);
                    circlePicker.setY(colorY - 25);
                }else{
                    circlePicker.setVisibility(View.INVISIBLE);
                    startGetColor = false;
                    getColorBtn.setBackground(getDrawable(R.drawable.rec_button_unpress_orange));
                    getColorBtn.setText(R.string.get_color);
                    sendColorXY(colorX, colorY);

                    // Waits 2 s, then asks up to three times 600 ms apart, stopping once a reply
                    // sets hasGetColor; an interrupt ends it silently.
                    Thread sendThread = new Thread("sendThread") {
                        @Override
                        public void run() {
                            try{
                                Thread.sleep(2000);
                                for(int i = 0 ;i < 3;i++){
                                    sendGetColorCmd();
                                    Thread.sleep(600);
                                    if(hasGetColor){
                                        hasGetColor = false ;
                                        return;
                                    }
                                }
                            }catch (Exception e){

                            }
                        }
                    };
                    sendThread.start();
                }
                break ;

        }

    }

    /**
     * Last received color and its channels, kept for the color circle.
     */
    private int curColor = 0;
    private int red;
    private int green;
    private int blue;

    /**
     * Splits out channels and ignores alpha, e.g. 0xFFFF8000 gives R 255, G 128, B 0.
     */
    public void onColorChanged(int color) {
        red = (color & 0xff0000) >> 16;
        green = (color & 0x00ff00) >> 8;
        blue = (color & 0x0000ff);
        Log.d("hiwonder2", "R : = " + red);
        Log.d("hiwonder2", "G : = " + green);
        Log.d("hiwonder2", "B : = " + blue);
        curColor = color;
    }

    /**
     * Starts at once and repeats every 50 ms on the Timer's thread, so view changes go through
     * mHandler.
     */
    private void SetTimerTaskShowHide() {
        timerShow.schedule(new TimerTask() {
            @Override
            public void run() {
                if (stopFlag) return;
                // Counts only while the title bar is visible; a hidden bar restarts the count.
                if (titleLayout.getVisibility() == View.VISIBLE) {
                    cntTitle++;
                    if (cntTitle > 500) {
                        Message message = new Message();
                        message.what = MSG_HIDE_VIDEO_TITLE;
                        // Send message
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
        }, 0, 50);
    }

    /**
     * Bounds are inclusive, so points on an edge count as inside.
     */
    private boolean pointInRect(float x, float y, float xMin, float yMin, float xMax, float yMax) {
        if (x < xMin) {
            return false;
        }
        if (x > xMax) {
            return false;
        }
        if (y < yMin) {
            return false;
        }
        if (y > yMax) {
            return false;
        }

        return true;
    }

    /**
     * Same inclusive test for a rectangle anchored at the origin.
     */
    private boolean pointInRect(float x, float y, int width, int height) {
        if (x < 0) {
            return false;
        }
        if (x > width) {
            return false;
        }
        if (y < 0) {
            return false;
        }
        if (y > height) {
            return false;
        }
        return true;
    }

}
