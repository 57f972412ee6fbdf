/*
 * Streams the robot camera into a WebView and lets the user mark a point on it whose color the
 * device should track, with every command going through postRpc to the device address on port
 * 9030. Picking is a two-step toggle on the choose-color button: the first press shows a picker
 * circle that touch moves, and the second sends the normalized point and polls for the sampled
 * RGB. handleRecvMsg parses that reply and hands UI work to mHandler. A 50 ms Timer drives title
 * auto-hide and a periodic heartbeat through the same handler. onResume loads the device function
 * and onPause unloads it, while the threshold seek bar persists its value in SharedPreferences.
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

/**
 * Codes posted to mHandler and handled by MsgCallBack; the timer, the RPC reply handler and the
 * switch all use them.
 */
public class TonypiProV1_Head_Tracking_Activity extends Activity implements View.OnClickListener {
    public static final int MSG_HIDE_VIDEO_TITLE = 0x01;
    public static final int MSG_HIDE_HANDSHAKE = 0x02;
    public static final int MSG_SEND_TASK = 0x03;
    public static final int MSG_HIDE_ATTITUDE = 0x04;
    public static final int MSG_HALF_SECOND = 0x05;
    public static final int MSG_DISTANCE_UPDATA = 0x06;
    public static final int MSG_PLAYTYPE_SUCCESS = 0x07;
    public static final int MSG_PLAYTYPE_FAIL = 0x08;
    public static final int MSG_COUNT_CHANGE = 0x09;
    public static final int MSG_HIDE_COUNT = 0x0A;
    public static final int MSG_GET_COLOR_SUCCESS = 0x0B;
    public static final int MSG_GET_COLOR_FAIL = 0x0C;

    private Handler mHandler;
    private ImageView circlePicker;


    /**
     * Both come from the launching Intent; _deviceIp builds the stream URL and every RPC target,
     * so a missing extra gives a URL with "null" as the host.
     */
    private String _deviceIp = "";
    private String _deviceId = "";
    private WebView mVideoView;

    /**
     * Only toggled by MSG_SEND_TASK; nothing shown reads it.
     */
    private boolean m_TaskFlag;
    private int Heartbeat = 0;

    /**
     * Counts 50 ms timer ticks toward the half-second message; also reset by a successful color
     * reply, which delays the next tick.
     */
    private int timerCnt = 0;

    private int selectMode = 0;
    private int selectModeBck = 0;


    /**
     * Ticks the title bar has been visible; any touch on the video resets it so the bar stays up.
     */
    private int cntTitle = 0;

    private RelativeLayout titleLayout;
    private TextView titleTv;


    Timer timerShow = new Timer();
    private int red, green, blue;
    /**
     * Set in onPause and cleared in onResume so the timer task does nothing while the screen is
     * paused.
     */
    private boolean stopFlag = false;
    private String urll;
    private int timerURL = 0;
    private FileOutputStream photofile;
    private Bitmap bmp;
    private String url;
    private boolean resumeSetCheck = false;
    private float preX=0, preY=0;
    /**
     * True between the first and second press of the choose-color button; while true, touches on
     * the video move the picker instead of showing the title.
     */
    private boolean startGetColor =false;
    private int startGetColorCnt =0;
    /**
     * Cleared before a point is sent, set by handleRecvMsg on a good RGB reply and polled by the
     * send thread to stop retrying; it is written from more than one thread.
     */
    private boolean hasGetColor = false;
    /**
     * Tracking threshold, kept at two decimals; the seek bar maps progress p to (p+5)/100, so
     * progress 30 means 0.35.
     */
    private double colorValue = 0.35;
    private SeekBar colorSeek ;
    private ColorCircle colorCircle;
    private TextView colorThresholdValueTv;
    private LinearLayout videoLayout;
    private Button getColorBtn;
    private LinearLayout countDownLayout;
    private TextView countDownTv;
    private LinearLayout instructionLayout;
    private SwitchButton switchButton;
    private SharedPreferences sp;
    /**
     * Last picked point in WebView coordinates, already shifted up by offsetY; sendColorXY divides
     * it by the video size.
     */
    private float colorX=0,colorY=0;
    private RelativeLayout videoRl;
    private int curColor;
    /**
     * offsetY shifts touch Y up by 100 px, and interval (25 px) is used as the picker's half size
     * when placing it and as the minimum Y.
     */
    private int offsetX=0,offsetY=100;
    private boolean firstShowCircle = true;
    /**
     * Filled on touch or lazily in sendColorXY; width is derived as height times 1.33, a 4:3
     * frame.
     */
    private int videoWidth=0;
    private int videoHeight=0;
    private int interval =25;

    /**
     * Sets the WebView zoom so a 480-pixel-high frame fits; for example a 2340x1080 screen gives
     * (1080-50)*100/480 = 214.6 and 2340*300/2688 = 261.2, so the smaller value makes an initial
     * scale of 214.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_get_color_object_tracking);
        mHandler = new Handler(new MsgCallBack());
        Intent it = getIntent();
        _deviceIp = it.getStringExtra("deviceip");
        _deviceId = it.getStringExtra("deviceid");
        titleTv = (TextView) findViewById(R.id.title_text);
        titleTv.setText(R.string.object_track);
        titleLayout = (RelativeLayout)findViewById(R.id.titleView);
        mVideoView = (WebView)findViewById(R.id.video);
        double scale = (MainActivity.screenHigh-50)*100/(480.0);
        double scaleWidth = MainActivity.screenWidth*3*100/(2688.0);
        scale = Math.min(scale,scaleWidth);
        mVideoView.setInitialScale((int)scale);
        colorCircle = (ColorCircle) findViewById(R.id.color_circle);
        videoLayout = (LinearLayout)findViewById(R.id.video_layout);
        getColorBtn = (Button)findViewById(R.id.choose_color_btn);
        countDownLayout = (LinearLayout)findViewById(R.id.count_down_layout);
        countDownTv = (TextView)findViewById(R.id.count_down_tv);
        circlePicker = (ImageView)findViewById(R.id.circle_picker);
        instructionLayout = (LinearLayout)findViewById(R.id.instruction_layout);
        videoRl = (RelativeLayout) findViewById(R.id.video_relativelayout);
        switchButton = (SwitchButton) findViewById(R.id.switch_button);
        // Turning tracking on first records selectMode as the fallback mode through
        // MSG_PLAYTYPE_SUCCESS, then asks the device to start; turning it off stops it and hides
        // the shown color swatch.
        switchButton.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SwitchButton view, boolean isChecked) {
                if(isChecked ){
                    Message msg2 = new Message();
                    msg2.what = MSG_PLAYTYPE_SUCCESS;
                    mHandler.sendMessage(msg2);

                    int[] int_params = {};
                    postRpc("StartFunc", 1, int_params, null, null);
                    Toast.makeText(getBaseContext(),R.string.start, Toast.LENGTH_SHORT).show();
                }else{
                    int[] int_params = {};
                    postRpc("StopFunc", 1, int_params, null, null);
                    colorCircle.setVisibility(View.INVISIBLE);
                    Toast.makeText(getBaseContext(),R.string.stop,Toast.LENGTH_SHORT).show();
                }
            }
        });
        // Restores the saved threshold, rounded to two decimals, and inverts the seek bar mapping:
        // 0.35 gives progress round(35)-5 = 30.
        sp = getSharedPreferences("tonypiprov1_track_color",Context.MODE_PRIVATE);
        colorValue = keep2DoubleValue(sp.getFloat("tonypiprov1_track_color",0.35f));
        colorThresholdValueTv = (TextView)findViewById(R.id.color_threshold_tv);
        colorSeek = (SeekBar)findViewById(R.id.color_seekbar);
        colorThresholdValueTv.setText(String.valueOf(colorValue));
        colorSeek.setProgress((int)Math.round(colorValue*100) - 5);
        // Each move updates the label and saves the value with a synchronous commit, but the
        // device only receives the threshold when the finger lifts, so one drag sends one RPC.
        colorSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                colorThresholdValueTv.setText(String.valueOf(keep2DoubleValue((i+5)/100.0)));
                colorValue = (i+5)/100.0;
                sp.edit().putFloat("tonypiprov1_track_color",(float)colorValue).commit();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                sendColorThreshold(colorValue);
            }
        });
        setVideoViewTouch();
        SetTimerTaskShowHide();
    }

    /**
     * Reloads the stream each time the screen returns, because the page is left running while
     * paused, then loads the device function with parameter 5 and restarts the timer's counting.
     */
    @Override
    protected void onResume() {
        Log.e("VideoActivity", "onResume");
        url = "http://";
        url += _deviceIp;
        url += ":8080/?action=stream";
        Uri httpurl = Uri.parse(url);
        mVideoView.loadUrl(url);
        mVideoView.setBackgroundColor(0x00000000);
        super.onResume();
        stopFlag = false;

        int[] int_params = {5};
        postRpc("LoadFunc", 1, int_params, null, null);
    }

    /**
     * Unloads the device function and pauses the timer work; the stream page itself keeps its
     * state until onDestroy.
     */
    @Override
    protected void onPause() {
        MainActivity.needScan = false;
        int[] int_params = {};
        postRpc("UnloadFunc", 1, int_params, null, null);
        stopFlag = true;
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * The timer is cancelled and queued messages are removed first so no callback touches views
     * after they are torn down; the WebView is blanked, cleared and destroyed before the reference
     * is dropped.
     */
    @Override
    protected void onDestroy() {
        timerShow.cancel();
        mHandler.removeCallbacksAndMessages(null);

        mVideoView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
        mVideoView.clearCache(true);
        mVideoView.removeAllViews();
        mVideoView.destroy();
        mVideoView = null;
        super.onDestroy();
    }


    /**
     * Sends one RPC to port 9030 with the given method and call type; the shown callers use type 1
     * with int params, 6 with string params and 7 with float params. The request is tagged with
     * this activity, only successful replies are handled and failures are ignored.
     */
    private void postRpc(String method, int type, int[] int_params, String[] string_params, float[] float_params){

        String targetUrl = "http://"+ _deviceIp;
        targetUrl += ":9030/";

        ZyNetHttps.getInstances()
                .newBuilder(targetUrl,method)
                .tag(this)
                .type(type)
                .params_array(int_params,string_params,float_params)
                .callBack(new StrResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, String response) {
                        handleRecvMsg(response);
                    }

                    @Override
                    public void onFailure(int statusCode, String error_msg) {
                    }

                    @Override
                    public void onFinish(int type) {
                    }
                })
                .RPC();
    }

    /**
     * Expects a JSON reply whose "result" array holds a success flag, a value and the command
     * name, as in [true,[255,128,0],"GetRGBValue"]. The contains check skips parsing replies to
     * other commands.
     */
    private void handleRecvMsg(String recvMsg){
        Log.d("hiwonder123",recvMsg);
        if(recvMsg.contains("GetRGBValue")){
            try{
                JSONObject j_obj = new JSONObject(recvMsg);
                JSONArray j_array = j_obj.getJSONArray("result");
                boolean r_state = j_array.getBoolean(0);
                String cmdStr = j_array.getString(2);

                if(cmdStr.equals("GetRGBValue")){
                    JSONArray rgbArray = j_array.getJSONArray(1);
                    int []rgb = new int[3];
                    if(rgbArray.length() == 3 && r_state){
                        rgb[0] = rgbArray.getInt(0);
                        rgb[1] = rgbArray.getInt(1);
                        rgb[2] = rgbArray.getInt(2);
                        // Packs the channels as opaque ARGB: (255,128,0) becomes 0xFFFF8000, which
                        // onColorChanged splits back apart.
                        onColorChanged(0xff000000 | rgb[0] << 16 | rgb[1] << 8 | rgb[2]);
                        // Signals the polling send thread to stop; the swatch update is posted to
                        // mHandler rather than done here.
                        hasGetColor = true;
                        Message msg3 = new Message();
                        msg3.what = MSG_GET_COLOR_SUCCESS;
                        mHandler.sendMessage(msg3);
                        timerCnt = 0;
                    }else{
                        Message msg2 = new Message();
                        msg2.what = MSG_GET_COLOR_FAIL;
                        mHandler.sendMessage(msg2);
                    }
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Touches on the outer layout only show the title bar and are consumed; touches on the video
     * pick a color when picking is active.
     */
    public void setVideoViewTouch(){
        videoLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                titleLayout.setVisibility(View.VISIBLE);
                cntTitle = 0;
                return true;
            }
        });
        mVideoView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if(!startGetColor){
                    titleLayout.setVisibility(View.VISIBLE);
                    cntTitle = 0;
                }else{
                    Log.i("hiwonder5", "w:" + view.getWidth() + "----h:" + view.getHeight() );
                    Log.i("hiwonder5", "x:" + motionEvent.getX() + "----y:" + motionEvent.getY() );
                    Log.i("hiwonder5", "videoLeft:" + mVideoView.getLeft() + "----videoTop:" + mVideoView.getTop()
                                                                 + "---videoRight:" + mVideoView.getRight() + "---videoBottom:" + mVideoView.getBottom());
                    Log.i("hiwonder5", "width:" + MainActivity.screenWidth + "----height:" + MainActivity.screenHigh);
                    colorX = motionEvent.getX() ;
                    // Stores Y shifted up by offsetY with a floor of interval: a touch at y=300
                    // stores 200, one at y=110 would give 10 and stores 25.
                    colorY = motionEvent.getY()-offsetY>interval ? motionEvent.getY()-offsetY:interval;
                    videoHeight = mVideoView.getBottom()-mVideoView.getTop();
                    videoWidth = (int)((mVideoView.getBottom()-mVideoView.getTop())*1.33);
                    Log.i("hiwonder5", "video_width:" + videoWidth + "----video_height:" + videoHeight);
                    // Only drags move the picker, although every event updates colorX and colorY,
                    // so a tap changes the sent point without moving the circle.
                    if(motionEvent.getAction() == MotionEvent.ACTION_MOVE ){
                        // Accepts touches with x from 0 to videoWidth-25 and y from 0 to
                        // videoHeight+75, the frame extended by the offset.
                        boolean isinrect = pointInRect(motionEvent.getX(),motionEvent.getY(),0,
                                                        0, videoWidth-interval, videoHeight + offsetY - interval);
                        if(isinrect){
                            // Places the circle's top-left 25 px left of the finger; above y=125
                            // it is pinned to the video top, otherwise it sits at touch y+top-125.
                            float x = motionEvent.getX() + mVideoView.getLeft()-interval;
                            float y = 0;
                            if(motionEvent.getY()<interval+offsetY){
                                y = mVideoView.getTop();
                            }else{
                                y = motionEvent.getY() +mVideoView.getTop() - interval - offsetY;
                            }
                            circlePicker.setX(x > 0 ? x : mVideoView.getLeft());
                            circlePicker.setY(y > 0? y:mVideoView.getTop());
                            Log.i("hiwonder5","区域里");
                        }else{
                            Log.i("hiwonder5","区域外 ");
                        }
                    }
                }
                // Returning false lets the WebView still receive the event after this listener
                // runs.
                return false;
            }
        });
    }

    /**
     * Converts the point to fractions of the frame, rounded to two decimals: with a 480 px high
     * view, width is (int)638.4 = 638, so point (320,200) is sent as 0.5 and 0.42. The size is
     * recomputed if no touch has set it yet.
     */
    private void sendColorXY(float x,float y){
        preX = x;
        preY = y;
        hasGetColor = false;
        if(videoWidth ==0 || videoHeight == 0){
            videoHeight = mVideoView.getBottom()-mVideoView.getTop();
            videoWidth = (int)((mVideoView.getBottom()-mVideoView.getTop())*1.33);
        }
        postRpc("SetPoint", 6, null,
                new String[]{CalcTool.generateColorSendPointStr(5,
                        keep2DoubleValue(x / videoWidth),
                        keep2DoubleValue(y / videoHeight))},
                null);
    }

    private void sendClearColor(){
        try {
            JSONObject unSubUp = new JSONObject();
            unSubUp.put("op", "call_service");
            unSubUp.put("service", "/line_following/set_target_color");
            JSONObject unSubArgs = new JSONObject();

            JSONObject unSubData = new JSONObject();
            unSubData.put("x", -1);
            unSubData.put("y", -1);
            unSubData.put("z", 0);
            unSubArgs.put("data",unSubData);

            unSubUp.put("args",unSubArgs);
            Log.i("hiwonder123",unSubUp.toString());
        }catch (Exception e){

        }
    }

    /**
     * Requests the sampled RGB value; the reply arrives through handleRecvMsg.
     */
    private void sendGetColorCmd(){
        int[] int_params = {5};
        postRpc("GetRGBValue", 1, int_params, null, null);
    }

    /**
     * Sends the threshold as two floats, 5.0 followed by the value, using call type 7.
     */
    private void sendColorThreshold(double thre){
        float[] float_params = {5.0f,(float)thre};
        postRpc("SetThreshold", 7, null, null, float_params);
    }

    /**
     * Rounds half up to two places, e.g. 0.357 becomes 0.36; a value BigDecimal cannot hold, such
     * as NaN, is returned unchanged.
     */
    private double keep2DoubleValue(double value){
        try {
            BigDecimal bd1 = new BigDecimal(value);
            bd1 = bd1.setScale(2, BigDecimal.ROUND_HALF_UP);
            double returnDout = bd1.doubleValue();
            return returnDout;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return value;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.choose_color_btn:
                // The first press enters picking mode and centres the picker by its top-left, so
                // confirming without touching sends the view centre minus 25 px.
                if(!startGetColor){
                    startGetColor = true;
                    getColorBtn.setText(R.string.confirm_color);
                    getColorBtn.setBackground(getDrawable(R.drawable.rec_deeper_button_pressed));
                    circlePicker.setVisibility(View.VISIBLE);
                    colorX =mVideoView.getWidth()/2 - interval;
                    colorY = mVideoView.getHeight()/2 - interval;
                    circlePicker.setX(colorX);
                    circlePicker.setY(colorY);
                    if(firstShowCircle){
                        firstShowCircle = false;
                    }
                }else{
                    circlePicker.setVisibility(View.INVISIBLE);
                    startGetColor = false;
                    getColorBtn.setBackground(getDrawable(R.drawable.rec_button_unpress_orange));
                    getColorBtn.setText(R.string.get_color);
                    // Confirming sends the point first, then a background thread waits one second
                    // and tries GetRGBValue up to three times 500 ms apart, about 1.0, 1.5 and 2.0
                    // s after the point, stopping early once a reply sets hasGetColor.
                    sendColorXY(colorX,colorY);
                    Thread sendColorThread = new Thread("sendThread"){
                        @Override
                        public void run() {
                            Looper.prepare();
                            try{
                                Thread.sleep(1000);
                                for(int i=0;i<3;i++){
                                    sendGetColorCmd();
                                    Thread.sleep(500);
                                    if(hasGetColor){
                                        hasGetColor = false;
                                        break;
                                    }
                                }
                            }catch (Exception e){

                            }
                            Looper.myLooper().quitSafely();
                            Looper.loop();
                        }
                    };

                    sendColorThread.start();
                }
                break;
            case R.id.left_button:
                finish();
                break;
            case R.id.contact_button:
                ContactDialog.createDialog(getFragmentManager());
                break;
            case R.id.instruction_btn:
                NormalInstructionDialog.createDialog(getFragmentManager(),getString(R.string.select_color_tip));
                break;
            case R.id.video_take_photo:
                // DisplayUtils.getBitmap reports success as a boolean; the toast shows the save
                // path held by MainActivity.
                boolean result = DisplayUtils.getBitmap(mVideoView);
                if (result) {

                    Toast.makeText(getBaseContext(), getString(R.string.video_take_photo_text) + MainActivity.photofile_path, Toast.LENGTH_LONG).show();
                } else {

                    Toast.makeText(getBaseContext(), R.string.save_fail, Toast.LENGTH_LONG).show();

                }
                break;
            case R.id.hide_view:
                titleLayout.setVisibility(View.GONE);
                break;
        }
    }

        /**
         * Runs on the main thread and does the UI work for messages from the timer, the RPC
         * callbacks and the switch; every message returns true.
         */
        class MsgCallBack implements Handler.Callback {

        @Override
        public boolean handleMessage(Message message) {
            switch (message.what){

                case MSG_HIDE_VIDEO_TITLE:
                    titleLayout.setVisibility(View.GONE);
                    break;
                case MSG_SEND_TASK:
                    m_TaskFlag = !m_TaskFlag;
                    break;
                case MSG_PLAYTYPE_FAIL:
                    // A failure restores the last mode saved on success, so selectMode and
                    // selectModeBck act as a commit and rollback pair.
                    selectMode = selectModeBck;
                    break;
                case MSG_PLAYTYPE_SUCCESS:
                    selectModeBck = selectMode;
                    break;
                case MSG_HALF_SECOND:
                    // MSG_HALF_SECOND arrives every 500 ms, so a Heartbeat RPC goes out on every
                    // fourth one, roughly every 2 s.
                    Heartbeat++;
                    if (Heartbeat >= 4) {
                        int[] int_params = {};
                        postRpc("Heartbeat", 1, int_params, null, null);
                        Heartbeat = 0;
                    }
                    break;
                case MSG_HIDE_COUNT:
                    countDownLayout.setVisibility(View.GONE);
                    instructionLayout.setVisibility(View.VISIBLE);
                    break;
                case MSG_GET_COLOR_SUCCESS:
                    colorCircle.setVisibility(View.VISIBLE);
                    // Uses curColor stored by onColorChanged before this message was posted.
                    colorCircle.setCircleColor(curColor);
                    Toast_xiaomi.setToast(getBaseContext(),R.string.getting_color_success);
                    break;
                case MSG_GET_COLOR_FAIL:
                    Toast_xiaomi.setToast(getBaseContext(),R.string.getting_color_failed);
                    break;
                default:
                    break;

            }
            return true;
        }
    }

    /**
     * Stores the packed color for the swatch and splits it into red, green and blue fields for
     * logging.
     */
    public void onColorChanged(int curColor) {

        //得到RGB色彩值，0xff000000是透明值，在具体处理中，可以先忽略
        red = (0x00FF0000 & curColor) >> 16;
        green = (0x0000FF00 & curColor) >> 8;
        blue = (0x000000FF & curColor);
        Log.d("hiwonder2", "R : = " + red);
        Log.d("hiwonder2", "G : = " + green);
        Log.d("hiwonder2", "B : = " + blue);
        this.curColor = curColor;
    }
    //声明一个TimerTask用于更新UI
    private void SetTimerTaskShowHide() {
        // Runs every 50 ms on the Timer's own thread and only posts messages, leaving view changes
        // to mHandler. A visible title is hidden after 501 ticks, about 25 s, and the half-second
        // message fires every 10 ticks.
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
                        mHandler.sendMessage(msg);
                        cntTitle = 0;
                    }
                } else {
                    cntTitle = 0;
                }

                timerCnt++;
                if (timerCnt >= 10) {
                    Message msg = new Message();
                    msg.what = MSG_HALF_SECOND;
                    mHandler.sendMessage(msg);
                    timerCnt = 0;
                }

                timerURL++;
                // Posts MSG_HIDE_HANDSHAKE every 101 ticks, about 5 s.
                if (timerURL > 100) {

                    Message msg = new Message();
                    msg.what = MSG_HIDE_HANDSHAKE;
                    mHandler.sendMessage(msg);

                    timerURL = 0;
                }
            }
        }, 0, 50);
    }

    /**
     * Bounds are inclusive, so a point exactly on an edge counts as inside.
     */
    private boolean pointInRect(float x,
                                float y, float minX, float minY, float maxX, float maxY) {

        if (x < minX) {
            return false;
        }

        if (x > maxX) {
            return false;
        }

        if (y < minY) {
            return false;
        }

        if (y > maxY) {
            return false;
        }

        return true;
    }

}
