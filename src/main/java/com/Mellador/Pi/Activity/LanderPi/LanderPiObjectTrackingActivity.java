/*
 * Shows the robot's processed object-tracking camera stream in a WebView and drives the tracking
 * service over a WebSocket with JSON call_service requests. The user taps "get colour" to show a
 * picker over the video, drags it, then taps again. That sends the picker point as fractions of
 * the video size, and a background thread then polls the robot for the colour it sampled. The RGB
 * reply fills a colour circle. A seek bar sets and stores the colour threshold, and a switch
 * starts or stops tracking. A 50 ms Timer posts messages to a main-thread Handler for title
 * auto-hide and a heartbeat, while stopFlag mutes it between onPause and the next onResume.
 */
package com.Mellador.Pi.Activity.LanderPi;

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
import com.Mellador.Pi.utils.CalcTool;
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

public class LanderPiObjectTrackingActivity extends Activity implements View.OnClickListener{
    /**
     * Message codes switched on in MsgCallBack; the Timer, the socket thread and the picker logic
     * post them to mHandler so that view changes run on the main thread.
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
    private WebView mVideoView;
    private FileOutputStream photofile;
    private Handler mHandler;
    private Bitmap bmp;
    private TextView titleTv;
    private RelativeLayout titleLayout;
    private LinearLayout videoLayout;
    private LinearLayout countDownLayout,instructionLayout;
    private TextView countDownTv;
    private Button getColorBtn;
    private ImageView circlePicker;
    private ColorCircle colorCircle;
    private SwitchButton switchButton;
    private SeekBar colorSeek;
    private TextView colorThresholdValueTv;
    private int red, green, blue;
    JWebSocketClient client;
    private boolean m_TaskFlag;
    private String _deviceIp = "";
    private String _deviceId = "";
    /**
     * Counts 50 ms timer ticks toward the half-second message; written by the Timer thread and
     * reset by the socket thread, hence volatile.
     */
    private volatile int timerCnt = 0;
    /**
     * Counts half-second messages; every fourth one sends a heartbeat, so one goes out about every
     * 2 s.
     */
    private int Heartbeat = 0;
    private int selectMode = 0;
    private int selectModeBck = 0;
    /**
     * Ticks the title bar has been visible; touches reset it, and past 500 ticks (about 25 s) the
     * title is hidden.
     */
    private volatile int cntTitle = 0;
    /**
     * Created once per activity and cancelled only in onDestroy; while paused it keeps firing, but
     * each tick returns early on stopFlag.
     */
    Timer timerShow = new Timer();
    private boolean stopFlag = false;
    private int timerURL = 0;
    /**
     * Set just before onResume unchecks the switch, so the listener can tell that programmatic
     * call from a user switching tracking off.
     */
    private boolean resumeSetCheck = false;
    private String service = "object_tracking";
    private float preX = 0,preY = 0;
    /**
     * True while the picker is shown and touches on the video move it instead of revealing the
     * title.
     */
    private boolean startGetColor = false;
    private int startGetColorCnt = 0;
    /**
     * Set by the socket thread when a colour reply is parsed and read by the polling thread in
     * onClick, so it is volatile.
     */
    private volatile boolean hasGetColor = false;
    /**
     * Colour threshold, kept between progress + 5 over 100, so 0.05 at progress 0.
     */
    private double colorValue = 0.35;
    private SharedPreferences sp;
    private float colorX = 0,colorY = 0;
    /**
     * Vertical shift subtracted from touch y before it is used as a video coordinate and added
     * back when bounding the picker.
     */
    private int offsetX = 0,offsetY = 80;
    private int videoWidth = 0, videoHeight = 0;
    /**
     * Fallback stream size used when CalcTool reports -1 for this device id.
     */
    private int video_Width = 640 ,video_Height = 400;
    /**
     * Width over height of the stream; 640/400 gives 1.6, and it turns the view's pixel height
     * into the video's width.
     */
    private double adjustValue = 1.6;
    private String url;
    private int getColor = 0;
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_get_color_object_tracking);

        mHandler = new Handler(new MsgCallBack());
        Intent intent = getIntent();
        _deviceIp = intent.getStringExtra("deviceip");
        _deviceId = intent.getStringExtra("deviceid");
        video_Width = CalcTool.getDeviceCameraWidth(_deviceId);
        video_Height = CalcTool.getDeviceCameraHeight(_deviceId);
        if(video_Width == -1){
            video_Width = 640;
        }
        if(video_Height == -1){
            video_Height = 400;
        }
        // Recomputed from the device's real camera size, e.g. 640/480 gives about 1.333.
        adjustValue = (double) video_Width/(double) video_Height;
        titleTv = (TextView)findViewById(R.id.title_text);
        titleTv.setText(R.string.object_track);
        titleLayout = (RelativeLayout)findViewById(R.id.titleView);
        mVideoView = (WebView)findViewById(R.id.video);
        // Initial WebView zoom in percent: the smaller of a height fit and a width fit using 3/4.2
        // of the screen width. With a screen of 2400x1080 and a 640x400 stream: (1080-100)*100/400
        // = 245 and 2400*300/(640*4.2) ≈ 267.9, so the scale is 245.
        double scale = Math.min(((double)MainActivity.screenHigh-100)*100/video_Height, (double)MainActivity.screenWidth*3*100/(video_Width*4.2));
        mVideoView.setInitialScale((int)scale);
        colorCircle =(ColorCircle) findViewById(R.id.color_circle);
        videoLayout = (LinearLayout)findViewById(R.id.video_layout);
        getColorBtn = (Button)findViewById(R.id.choose_color_btn);
        countDownLayout = (LinearLayout)findViewById(R.id.count_down_layout);
        countDownTv = (TextView)findViewById(R.id.count_down_tv);
        circlePicker = (ImageView)findViewById(R.id.circle_picker);
        instructionLayout = (LinearLayout)findViewById(R.id.instruction_layout);
        switchButton = (SwitchButton)findViewById(R.id.switch_button);
        // Switch on asks the robot to run tracking, and switch off asks it to stop and hides the
        // colour circle; both only send if the socket is open, but the switch still toggles either
        // way.
        switchButton.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SwitchButton view, boolean isChecked) {
                if (isChecked) {
                    if (client != null && client.isOpen()) {
                        client.send(JSONutils.sendRunning(service, true));
                        Toast.makeText(getBaseContext(), R.string.start_tracking, Toast.LENGTH_SHORT).show();
                    }
                    // Clearing here means a flag left set, when onResume's setChecked(false) fired
                    // no callback, cannot swallow a later real switch-off.
                    resumeSetCheck = false;
                } else {
                    if (resumeSetCheck) {
                        //onResume中setChecked(false)触发的回调，忽略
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

        sp = getSharedPreferences("jetrover",MODE_PRIVATE);
        colorValue = sp.getFloat("jetrover_follow_color",0.35f);
        // The stored float widens to a double with noise, e.g. 0.35f becomes 0.3499999940395355,
        // so it is rounded back to 0.35 for display.
        colorValue = keep2DoubleValue(colorValue);
        colorThresholdValueTv = (TextView) findViewById(R.id.color_threshold_tv);
        colorSeek = (SeekBar) findViewById(R.id.color_seekbar);

        colorThresholdValueTv.setText(String.valueOf(colorValue));
        // Inverse of the mapping in onProgressChanged: 0.35 gives round(35) - 5 = 30.
        colorSeek.setProgress((int)Math.round(colorValue*100) - 5);
        colorSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                colorThresholdValueTv.setText(String.valueOf(
                        keep2DoubleValue(((double)(progress + 5) / 100.0))));
                // Progress 30 gives 0.35. The value is saved with a synchronous commit on every
                // change, but it reaches the robot only when the drag ends.
                colorValue = ((double)(progress + 5) / 100.0);
                sp.edit().putFloat("jetrover_follow_color",(float)colorValue).commit();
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

    @Override
    protected void onResume() {
        // Rebuilt on each resume from the device IP; the stream is reloaded because onPause does
        // not keep it.
        url = "http://";
        url += _deviceIp;
        url += ":8080/stream?topic=/object_tracking/image_result";
        mVideoView.loadUrl(url);
        stopFlag = false;
        URI uri = URI.create("ws://" + _deviceIp+":9090");
        // Must be set before setChecked(false) so the listener's off branch can skip sending a
        // stop request.
        resumeSetCheck = true;
        switchButton.setChecked(false);
        // A fresh client is needed on each resume because onPause closes the old one and sets it
        // to null.
        client = new JWebSocketClient(uri) {
            @Override
            public void onMessage(String message) {
                Log.e("JWebSClientService", message);
                handleRecvMsg(message);
            }
        };

        // connectBlocking waits for the handshake, so it runs off the main thread; mode-enter is
        // sent only once the socket is open.
        new Thread("sendThread") {
            @Override
            public void run() {
                try {
                    client.connectBlocking();
                    if (client != null && client.isOpen()) {
                        client.send(JSONutils.modeEnter(service));
                    }
                } catch (Exception e) {e.printStackTrace();}
            }
        }.start();
        super.onResume();
    }

    @Override
    protected void onPause() {
        // Closes the socket first, so timer-driven heartbeats and any sends see a null client.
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
        // Blanks the page before destroy so the stream stops loading. Then the timer is cancelled
        // and queued messages are dropped so none reach views after destruction.
        mVideoView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
        mVideoView.clearCache(true);
        mVideoView.destroy();
        mVideoView = null;
        timerShow.cancel();
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    //==============================处理服务器返回数据===========================================
    private void handleRecvMsg(String value) {
        Log.d("hiwonder123", value);
        try {
            JSONObject jsonObj = new JSONObject(value);
            String service = jsonObj.getString("service");
            // contains, not equals, so any service name that includes this text matches.
            if(service.contains("get_target_color")){
                JSONObject valueObj = jsonObj.getJSONObject("values");
                Boolean success = valueObj.getBoolean("success");
                String message = valueObj.getString("message");
                if(success){
                    String[] color = message.split(",");
                    // A successful reply without exactly three parts is reported as a failure to
                    // the user.
                    if(color.length == 3){
                        // The alpha is forced to 0xff so the colour circle is drawn opaque.
                        int getRGB = 0xff000000 | (Integer.parseInt(color[0]) << 16) |
                                (Integer.parseInt(color[1]) << 8) | Integer.parseInt(color[2]);
                        onColorChanged(getRGB);
                        hasGetColor = true;
                        Message m = new Message();
                        m.what = MSG_GET_COLOR_SUCCESS;
                        mHandler.sendMessage(m);
                        // Restarts the half-second count from this reply.
                        timerCnt = 0;
                    }else {
                        Message m = new Message();
                        m.what = MSG_GET_COLOR_FAIL;
                        mHandler.sendMessage(m);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

//================================视频区域触摸处理==============================================
    public void setVideoViewTouch() {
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
                if(startGetColor){
                    Log.i("hiwonder5","w:" + v.getWidth() + "----h:" + v.getHeight());
                    Log.i("hiwonder5", "x:" + event.getX() + "----y:" + event.getY());
                    Log.i("hiwonder5", "videoLeft:" + mVideoView.getLeft()+"----videoTop:"+mVideoView.getTop()+
                            "---videoRight:" + mVideoView.getRight()+"---videoBottom:" + mVideoView.getBottom());
                    Log.i("hiwonder5", "width:" + MainActivity.screenWidth + "----height:" + MainActivity.screenHigh);
                    // colorX/colorY track every touch event, not just moves, so the last position
                    // before confirming is what gets sent.
                    colorX = event.getX();
                    // The y is shifted up by offsetY and floored at 25: touch y 300 gives 220,
                    // touch y 90 gives 10, which is raised to 25.
                    colorY = event.getY() - offsetY > 25 ? event.getY() - offsetY : 25;
                    videoHeight = mVideoView.getBottom()-mVideoView.getTop();
                    // Width is derived from the view height and the stream aspect: height 600 ×
                    // 1.6 = 960.
                    videoWidth = (int)((mVideoView.getBottom()-mVideoView.getTop())*adjustValue);
                    Log.i("hiwonder5", "video_width:" + videoWidth+"----video_height:"+videoHeight);
                    if(event.getAction() == MotionEvent.ACTION_MOVE){
                        // The picker moves only while the finger is within x 0..videoWidth-25 and
                        // y 0..videoHeight+offsetY-25, bounds included.
                        if(pointInRect(event.getX(),event.getY(),0,0,videoWidth-25,videoHeight+offsetY-25)){
                            // The 25 offset matches the one used when onClick first places the
                            // picker, so the touch point stays at the same place on the picker.
                            float x = event.getX() + mVideoView.getLeft()-25;
                            float y = 0;
                            // Touches in the top offsetY+25 band pin the picker to the video's top
                            // edge instead of going above it.
                            if(event.getY() < offsetY + 25){
                                y = mVideoView.getTop();
                            }else {
                                y = event.getY() + mVideoView.getTop()-25 - offsetY;
                            }
                            circlePicker.setX(x>0 ? x : mVideoView.getLeft());
                            circlePicker.setY(y>0 ? y : mVideoView.getTop());
                            Log.i("hiwonder5","区域里");
                        }else {
                            Log.i("hiwonder5","区域外 ");
                        }
                    }
                }else {
                    titleLayout.setVisibility(View.VISIBLE);
                    cntTitle = 0;
                }
                return false;
            }
        });


    }
    /**
     * Sends the point as fractions of the video size, rounded to two decimals. With x 480 and
     * width 960 the result is 0.5, and with y 220 and height 600 it is 0.37. The size is measured
     * here when no touch has set it yet, e.g. confirming without dragging. hasGetColor is cleared
     * first so the polling loop waits for a fresh reply.
     */
    private void sendColorXY(float x, float y){
        preX = x;
        preY = y;
        hasGetColor = false;
        if(videoWidth == 0 || videoHeight == 0){
            videoHeight = mVideoView.getBottom()-mVideoView.getTop();
            videoWidth = (int)((mVideoView.getBottom()-mVideoView.getTop())*adjustValue);
        }
        double msgx = keep2DoubleValue(x/videoWidth);
        double msgy = keep2DoubleValue(y/videoHeight);
        try {
            JSONObject signalMsg = new JSONObject();
            signalMsg.put("op", "call_service");
            signalMsg.put("service", "/object_tracking/set_target_color");
            JSONObject argsMsg = new JSONObject();
            JSONObject dataMsg = new JSONObject();
            dataMsg.put("x",msgx);
            dataMsg.put("y",msgy);
            dataMsg.put("z", 0);
            argsMsg.put("data",dataMsg);
            signalMsg.put("args", argsMsg);
            Log.i("hiwonder123", signalMsg.toString());
            if(client != null && client.isOpen()) {
                client.send(signalMsg.toString());
            }
        }catch (Exception e){

        }
    }
    /**
     * Same request as sendColorXY but with -1 for both coordinates in place of a point.
     */
    private void sendClearColor(){
        try {
            JSONObject signalMsg = new JSONObject();
            signalMsg.put("op", "call_service");
            signalMsg.put("service", "/object_tracking/set_target_color");
            JSONObject argsMsg = new JSONObject();
            JSONObject dataMsg = new JSONObject();
            dataMsg.put("x",-1);
            dataMsg.put("y",-1);
            dataMsg.put("z", 0);
            argsMsg.put("data",dataMsg);
            signalMsg.put("args", argsMsg);
            Log.i("hiwonder123", signalMsg.toString());
            if(client != null && client.isOpen()) {
                client.send(signalMsg.toString());
            }
        }catch (Exception e){

        }
    }
    /**
     * Empty args; the answer comes back asynchronously through onMessage and handleRecvMsg.
     */
    private void sendGetColorCmd(){
        try {
            JSONObject signalMsg = new JSONObject();
            signalMsg.put("op", "call_service");
            signalMsg.put("service", "/object_tracking/get_target_color");
            JSONObject argsMsg = new JSONObject();
            signalMsg.put("args", argsMsg);
            Log.i("hiwonder123", signalMsg.toString());
            if(client != null && client.isOpen()) {
                client.send(signalMsg.toString());
            }
        }catch (Exception e){

        }
    }
    /**
     * Sends the threshold as args.data; only called when a seek bar drag ends.
     */
    private void sendColorThreshold(double value){
        try {
            JSONObject signalMsg = new JSONObject();
            signalMsg.put("op", "call_service");
            signalMsg.put("service", "/object_tracking/set_threshold");
            JSONObject argsMsg = new JSONObject();
            argsMsg.put("data",value);
            signalMsg.put("args", argsMsg);
            Log.i("hiwonder123", signalMsg.toString());
            if(client != null && client.isOpen()) {
                client.send(signalMsg.toString());
            }
        }catch (Exception e){

        }
    }
    /**
     * Rounds half-up at two decimals using the exact binary value, e.g. 0.125 gives 0.13. NaN or
     * infinity, as from dividing by a zero size, makes BigDecimal throw, and then the raw value is
     * returned.
     */
    private double keep2DoubleValue(double value){
        try{
            BigDecimal b=new BigDecimal(value);
            return b.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
        }catch (Exception e){
            e.printStackTrace();
        }
        return value;
    }
  //===============================断开连接=====================================================
    private void disconnectAllSocket() {
        try{
            if (null != client){
                client.close();
            }
        }catch (Exception e){
            e.printStackTrace();
        }finally {
            client = null;
        }
    }
   //==============================退出这个页面============================================================
    @Override
    public void onBackPressed() {
        if (client != null && client.isOpen()) {
            client.send(JSONutils.modeExit(service));
        }
        finish();
    }
    //================================处理相关点击事件=========================================
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.left_button://返回
                if (client != null && client.isOpen()) {
                    client.send(JSONutils.modeExit(service));
                }
                finish();
                break;
            case R.id.video_take_photo:
                // getBitmap reports success as a boolean; the path in the toast comes from
                // MainActivity.
                if (DisplayUtils.getBitmap(mVideoView)) {
                    Toast.makeText(getBaseContext(), getString(R.string.video_take_photo_text)+ MainActivity.photofile_path, Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(getBaseContext(), R.string.save_photo_fail, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.choose_color_btn:
                // The first press enters picking mode and centres the picker on the video view.
                // The second press hides it, sends the point and starts polling.
                if(!startGetColor){
                    startGetColor = true;
                    getColorBtn.setText(R.string.confirm_color);
                    getColorBtn.setBackground(getDrawable(R.drawable.rec_deeper_button_pressed));
                    circlePicker.setVisibility(View.VISIBLE);
                    // Integer division of the view size, so odd sizes drop the half pixel.
                    colorX = mVideoView.getWidth()/2;
                    colorY = mVideoView.getHeight()/2;
                    circlePicker.setX(colorX - 25);
                    circlePicker.setY(colorY - 25);
                }else {
                    circlePicker.setVisibility(View.INVISIBLE);
                    startGetColor = false;
                    getColorBtn.setBackground(getDrawable(R.drawable.rec_button_unpress_orange));
                    getColorBtn.setText(R.string.get_color);
                    sendColorXY(colorX,colorY);//发送给服务器
                    // Waits 2 s for the robot to sample, then asks up to three times 600 ms apart
                    // and stops early once handleRecvMsg sets hasGetColor. The worst case is 3.8
                    // s, and if no reply arrives no toast is shown.
                    new Thread("sendThread") {
                        @Override
                        public void run() {
                            try {
                                Thread.sleep(2000);
                                for(int i = 0;i < 3; i++){
                                    sendGetColorCmd();//获取服务器的转换后的颜色值
                                    Thread.sleep(600);
                                    if(hasGetColor){
                                        // Reset so a later confirm does not exit its loop on this
                                        // reply.
                                        hasGetColor = false;
                                        break;
                                    }
                                }
                            }catch (Exception e){

                            }

                        }
                    }.start();
                }
                break;
            case R.id.contact_button: //联系作者
                ContactDialog.createDialog(getFragmentManager());
                break;
            case R.id.instruction_btn:
                NormalInstructionDialog.createDialog(getFragmentManager(),getString(R.string.select_color_tip));
                break;
            case R.id.hide_view: //点击控制界面视频隐藏界面
                titleLayout.setVisibility(View.GONE);
                break;
        }
    }

    //===============================获取摄像头区域的颜色===================================================
    public void onColorChanged(int color) {
        final int R = (0xff0000 & color) >> 16;
        final int G = (0x00ff00 & color) >> 8;
        final int B = 0x0000ff & color;
        red = R;
        green = G;
        blue = B;
        Log.d("hiwonder2", "R : = " + R);
        Log.d("hiwonder2", "G : = " + G);
        Log.d("hiwonder2", "B : = " + B);
        getColor = color;
    }

    /***************************************************************************
     * 定时任务，每50ms执行一次
     ****************************************************************************/
    private void SetTimerTaskShowHide() {
        timerShow.schedule(new TimerTask() {
            public void run() {
                if (stopFlag) {
                    return;
                }

                if (titleLayout.getVisibility() == View.VISIBLE) {
                    ++cntTitle;
                    // More than 500 ticks of 50 ms is about 25 s of an untouched title bar.
                    if (cntTitle > 500) {
                        Message m = new Message();
                        m.what = MSG_HIDE_VIDEO_TITLE;
                        mHandler.sendMessage(m);
                        cntTitle = 0;
                    }
                } else {
                    cntTitle = 0;
                }

                ++timerCnt;
                // Ten ticks of 50 ms give the 500 ms pulse used for the heartbeat.
                if (timerCnt >= 10) {//每500ms发送一次
                    Message m = new Message();
                    m.what = MSG_HALF_SECOND;
                    mHandler.sendMessage(m);
                    timerCnt = 0;
                }

            }
        }, 0, 50);
    }
    /***************************************************************************
     * msg 回调
     ****************************************************************************/
    class MsgCallBack implements Handler.Callback {
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_SEND_TASK:
                    m_TaskFlag = !m_TaskFlag;
                    break;
                case MSG_HALF_SECOND:
                    Heartbeat++;
                    //间隔2s发送一个心跳包
                    if (Heartbeat >= 4) {
                        if (client != null && client.isOpen()) {
                            client.send(JSONutils.sendHeartBeat(service));
                        }
                        Heartbeat = 0;
                    }
                    break;
                case MSG_HIDE_VIDEO_TITLE:
                    titleLayout.setVisibility(View.GONE);
                    break;
                case LanderPiObjectTrackingActivity.MSG_COUNT_CHANGE:
                    // Integer countdown from 5 s, one second per 20 counts: 0 shows 5s, 20 shows
                    // 4s, 40 shows 3s.
                    countDownTv.setText((5-startGetColorCnt/20) +"s");
                    break;
                case LanderPiObjectTrackingActivity.MSG_HIDE_COUNT:
                    countDownLayout.setVisibility(View.GONE);
                    instructionLayout.setVisibility(View.VISIBLE);
                    break;
                case LanderPiObjectTrackingActivity.MSG_GET_COLOR_SUCCESS:
                    colorCircle.setVisibility(View.VISIBLE);//获取成功
                    colorCircle.setCircleColor(getColor);
                    Toast.makeText(getBaseContext(), R.string.getting_color_success, Toast.LENGTH_SHORT).show();
                    break;
                case LanderPiObjectTrackingActivity.MSG_GET_COLOR_FAIL:
                    Toast.makeText(getBaseContext(), R.string.getting_color_failed, Toast.LENGTH_SHORT).show();
                    break;
                case MSG_PLAYTYPE_SUCCESS:
                    // On success the current mode becomes the backup, and on failure the mode is
                    // restored from it.
                    selectModeBck = selectMode;
                    break;
                case MSG_PLAYTYPE_FAIL:
                    selectMode = selectModeBck;
                    break;
            }
            return true;
        }
    }
    /**
     * Bounds are inclusive on every side, so a point exactly on an edge counts as inside.
     */
    private boolean pointInRect(float x,float y,float left,float top,float right,float bottom) {
        if (x < left) {
            return false;
        }
        if (x > right) {
            return false;
        }
        if (y < top) {
            return false;
        }
        if (y > bottom) {
            return false;
        }
        return true;
    }
    /**
     * Same inclusive test with the rectangle anchored at 0,0.
     */
    private boolean pointInRect(float x,float y,int width,int height) {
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
