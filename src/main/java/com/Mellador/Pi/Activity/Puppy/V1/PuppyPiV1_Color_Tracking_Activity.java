/*
 * Runs the color-tracking screen for a device, showing its result video in a WebView over HTTP and
 * exchanging JSON commands over a WebSocket on port 9090. onResume builds a fresh client, connects
 * it on a background thread and sends the mode-enter command; onPause sends mode-exit and closes
 * it, so every send path checks that client is non-null and open. A 50 ms Timer posts messages to
 * a main-thread Handler that hides the title bar and sends a heartbeat. Picking a color moves an
 * overlay over the video, sends the point as fractions of the frame, then polls for the resulting
 * color, whose reply arrives on the socket thread and is shown through the Handler.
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

public class PuppyPiV1_Color_Tracking_Activity extends Activity implements View.OnClickListener {


    /**
     * Message codes handled by MsgCallBack; in this class the timer posts MSG_HIDE_VIDEO_TITLE and
     * MSG_HALF_SECOND, and handleRecvMsg posts the two color results.
     */
    public final static int MSG_HIDE_VIDEO_TITLE = 1;
    public final static int MSG_HIDE_HANDSHAKE = 2;
    public final static int MSG_SEND_TASK = 3;
    public final static int MSG_HIDE_ATTITUDE = 4;
    public final static int MSG_HALF_SECOND = 5;
    public final static int MSG_DISTANCE_UPDATA = 6;
    public final static int MSG_PLAYTYPE_SUCCESS = 7;
    public final static int MSG_PLAYTYPE_FAIL = 8;
    public final static int MSG_COUNT_CHANGE = 9;
    public final static int MSG_HIDE_COUNT = 10;
    public final static int MSG_GET_COLOR_SUCCESS = 11;
    public final static int MSG_GET_COLOR_FAIL = 12;

    private boolean m_TaskFlag = false;
    private Bitmap bmp;
    private FileOutputStream photofile;

    /**
     * Replaced with a new instance on each onResume and set to null by disconnectAllSocket in
     * onPause, so no method may assume it is non-null.
     */
    JWebSocketClient client;

    private String _deviceIp = "";
    private String _deviceId = "";

    private int  timerCnt = 0;                 //定时器的使用的计数器
    private int  Heartbeat = 0;                //定时器的使用的计数器，心跳计数（指令的发送频率 Hz）

    /**
     * selectModeBck holds the last confirmed mode, so a MSG_PLAYTYPE_FAIL can roll selectMode back
     * to it.
     */
    private int selectMode=0;
    private int selectModeBck=0;
    private int cntTitle = 0;
    /**
     * Created with the activity and cancelled only in onDestroy, so its task keeps firing while
     * paused and relies on stopFlag to do nothing.
     */
    Timer timerShow=new Timer();
    private boolean stopFlag=false;

    private int timerURL = 0;
    private int red;
    private int green;
    private int blue;
    private SharedPreferences sp;
    /**
     * True when onResume unchecks a switch that was on, so the listener skips the stop command for
     * that programmatic change.
     */
    private boolean resumeSetCheck = false;
    private WebView mVideoView;
    private String url;
    /**
     * Service name passed to the JSONutils builders for mode enter and exit, running on and off,
     * and the heartbeat.
     */
    private String service = "object_tracking";
    private float preX =0;
    private float preY =0;
    private TextView titleTv;
    private RelativeLayout titleLayout;
    private ImageView circlePicker;
    /**
     * True between the first and second press of the color button; while set, touches on the video
     * move the picker instead of showing the title.
     */
    private boolean startGetColor = false;
    private int startGetColorCnt = 0;
    private Handler mHandler;
    /**
     * Volatile because handleRecvMsg sets it on the socket thread while the polling thread in
     * onClick reads and clears it.
     */
    private volatile boolean hasGetColor = false;
    private ColorCircle colorCircle;
    /**
     * Match threshold in the range the seek bar maps to, progress plus 5 divided by 100; restored
     * from preferences in onCreate.
     */
    private double colorValue = 0.35;
    private TextView colorThresholdValueTv;
    private SeekBar colorSeek;
    private float colorX = 0;
    private float colorY = 0;
    private int offsetX = 0;
    /**
     * Vertical distance subtracted from touch y before it becomes colorY and the picker position.
     */
    private int offsetY = 80;
    private int videoWidth = 0;
    private int videoHeight = 0;
    /**
     * Written by onColorChanged on the socket thread and read by MSG_GET_COLOR_SUCCESS on the main
     * thread after that message is posted.
     */
    private int curColor = 0;
    private LinearLayout instructionLayout, countDownLayout, videoLayout;
    private TextView countDownTv;
    private SwitchButton switchButton;
    private Button getColorBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_get_color_object_tracking);

        // Created on the main thread, so MsgCallBack runs on the UI thread and is the path by
        // which timer and socket threads change views.
        mHandler =new Handler(new MsgCallBack());
        //获取其他activity传过来的 控制IP
        Intent intent = getIntent();

        // Both extras may be null if the caller omits them; the IP is concatenated into the stream
        // and socket addresses in onResume.
        _deviceIp = intent.getStringExtra("deviceip");
        _deviceId = intent.getStringExtra("deviceid");

        titleTv = (TextView)findViewById(R.id.title_text);
        titleTv.setText(R.string.object_track);
        titleLayout = (RelativeLayout)findViewById(R.id.titleView);

        mVideoView = (WebView) this.findViewById(R.id.video);
        // Zoom percent is the smaller of two fits: height less 100 over 480, and three times the
        // width over 2688. For a 1080 by 1920 screen, 980*100/480 = 204.2 and 5760*100/2688 =
        // 214.3, so setInitialScale gets 204.
        double wr = MainActivity.screenHigh-100;
        wr = wr *100/480;
        double ws = MainActivity.screenWidth*3;
        ws = ws*100/2688;
        double wScale = Math.min(wr,ws);   //自己去调wScale
        mVideoView.setInitialScale((int) wScale);

        colorCircle = (ColorCircle)findViewById(R.id.color_circle);
        videoLayout = (LinearLayout) findViewById(R.id.video_layout);

        getColorBtn = (Button)findViewById(R.id.choose_color_btn);
        countDownLayout = (LinearLayout)findViewById(R.id.count_down_layout);
        countDownTv = (TextView)findViewById(R.id.count_down_tv);
        circlePicker =(ImageView) findViewById(R.id.circle_picker);

        instructionLayout = (LinearLayout)findViewById(R.id.instruction_layout);

        switchButton = (SwitchButton)findViewById(R.id.switch_button);
        // Checking sends running true for the tracking service; unchecking sends running false and
        // hides the result circle, but only when the socket is open.
        switchButton.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SwitchButton view, boolean isChecked) {
                if (isChecked){   //开始颜色跟踪

                    if (client != null && client.isOpen()) {
                        client.send(JSONutils.sendRunning(service,true));
                        Toast.makeText(getBaseContext(),R.string.start_tracking,Toast.LENGTH_SHORT).show();
                    }

                    resumeSetCheck = false;
                } else {
                    // Consumes the flag set in onResume so that its setChecked(false) call does
                    // not send a stop command or show the stop toast.
                    if (resumeSetCheck) {
                        resumeSetCheck = false;
                        return;
                    }
                    //停止颜色跟踪
                    if (client != null && client.isOpen()) {
                        client.send(JSONutils.sendRunning(service,false));
                        colorCircle.setVisibility(View.INVISIBLE);
                        Toast.makeText(getBaseContext(),R.string.stop,Toast.LENGTH_SHORT).show();
                    }

                }
            }
        });

        // The threshold persists in private preferences under one key, written on every seek bar
        // move and read back here.
        sp = getSharedPreferences("puppypi",MODE_PRIVATE);
        colorValue = sp.getFloat("puppypi_follow_color",0.35f);
        // Reading the float back widens 0.35f to 0.3499999940395355; rounding to two places
        // restores 0.35 for the label.
        colorValue = keep2DoubleValue(colorValue);

        // 显示和设置颜色阈值
        colorThresholdValueTv = (TextView)findViewById(R.id.color_threshold_tv);
        colorSeek = (SeekBar)findViewById(R.id.color_seekbar);
        colorThresholdValueTv.setText(String.valueOf(colorValue));
        // The stored float 0.35f reads back as 0.3499999940395355, and even a rounded 0.29 times
        // 100 is 28.999999999999996, so the product is rounded, not truncated. Progress is the
        // threshold times 100 minus 5, the inverse of the listener below.
        colorSeek.setProgress((int)Math.round(colorValue*100) - 5);

        colorSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                // The label shows the rounded value, while colorValue keeps the unrounded
                // quotient, for example progress 30 gives 35/100 = 0.35.
                colorThresholdValueTv.setText(String.valueOf(keep2DoubleValue((progress + 5) / (double)100)));
                colorValue = (progress + 5) / (double)100;
                // commit writes synchronously on the UI thread for each progress step of a drag.
                sp.edit().putFloat("puppypi_follow_color",(float)colorValue).commit();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The threshold goes to the device only when the drag ends, not on each step, so
                // one drag sends one request.
                sendColorThreshold(colorValue);
            }
        });

        // Touch handlers must be installed after all views above are looked up, since both
        // listeners use titleLayout, mVideoView and circlePicker.
        setVideoViewTouch();

        // Starts the 50 ms timer once per activity; it is not restarted in onResume.
        SetTimerTaskShowHide();
    }

    @Override
    protected void onResume() {
        //数据请求地址

        url = "http://";
        // Stream address is http, the device IP and port 8080 with the tracking result topic.
        url += _deviceIp;
        url += ":8080/stream?topic=/object_tracking/image_result";

        mVideoView.loadUrl(url);  //设置Url

        stopFlag = false;
        // The command socket uses port 9090 on the same IP.
        URI uri = URI.create("ws://"+_deviceIp+":9090");
        // Remembers whether tracking was on before the pause so the listener can ignore the reset
        // to off that follows.
        resumeSetCheck = switchButton.isChecked();
        switchButton.setChecked(false);

        // Messages from the device arrive on the client's own thread and go straight to
        // handleRecvMsg.
        client  = new JWebSocketClient(uri) {
            @Override
            public void onMessage(String message) {
                Log.e("JWebSClientService", message);
                handleRecvMsg(message);
            }
        };

        // The thread keeps its own reference; if onPause or another onResume has replaced client
        // before the connect returns, the identity check stops this stale connection from sending
        // mode enter.
        final JWebSocketClient connectClient = client;
        new Thread("sendThread") {
            public void run() {
                try {
                    // connectBlocking waits for the handshake, so it runs here rather than on the
                    // UI thread.
                    connectClient.connectBlocking();

                    if (connectClient.isOpen() && connectClient == client){
                        connectClient.send(JSONutils.modeEnter(service));
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();

        super.onResume();
    }

    @Override
    protected void onPause() {
        // Mode exit must be sent before disconnectAllSocket, which closes the socket and nulls
        // client.
        if (client != null && client.isOpen()){
            client.send(JSONutils.modeExit(service));
        }
        disconnectAllSocket();
        // Tells the timer task to skip its work while paused, which stops heartbeats and title
        // hiding.
        stopFlag = true;      //停止标志
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {

        // Replaces the streaming page so the video connection stops before the WebView is
        // destroyed.
        mVideoView.loadDataWithBaseURL(null,"","text/html","utf-8",null);
        mVideoView.clearCache(true);
        mVideoView.destroy();
        mVideoView = null;

        // Stops the timer thread; after this no new messages reach mHandler.
        timerShow.cancel();

        // Drops queued messages so MsgCallBack does not touch views after destruction.
        mHandler.removeCallbacksAndMessages(null);

        super.onDestroy();
    }

    /**
     * Runs on the socket thread and only reads JSON; UI changes are posted as messages. Any parse
     * or type error is caught and logged. Only replies whose service contains get_target_color are
     * handled, and a reply with success false produces no toast.
     */
    private void handleRecvMsg(String msg){ //handle received message from web
        Log.d("hiwonder123",msg);
        try {
            JSONObject jsonObject = new JSONObject(msg);
            if(jsonObject.getString("service").contains("get_target_color")) {

                JSONObject jsonValues = jsonObject.getJSONObject("values");

                Boolean bVal = jsonValues.getBoolean("success");
                // The message is expected as "r,g,b" decimal channels.
                String colorStr = jsonValues.getString("message");


                if (bVal) {
                    String arr[] = colorStr.split(",");
                    if (arr.length == 3) {
                        int colorR = Integer.parseInt(arr[0]);
                        int colorG = Integer.parseInt(arr[1]);
                        int colotB = Integer.parseInt(arr[2]);


                        // Packs the channels with full alpha, for example "255,128,0" gives
                        // 0xFFFF8000; Integer.parseInt throws on non-numeric parts, which lands in
                        // the catch.
                        int _intColor = 0xff << 24 | colorR << 16 | colorG << 8 | colotB ;

                        // curColor must be set before the success message is posted, because the
                        // handler reads it.
                        onColorChanged(_intColor);

                        // Stops the polling thread started in onClick after its current sleep.
                        hasGetColor = true;
                        Message message = new Message();
                        message.what = MSG_GET_COLOR_SUCCESS;
                        mHandler.sendMessage(message);

                        // Restarts the half-second count, delaying the next heartbeat tick.
                        timerCnt = 0;
                    } else {

                        // Reached only for a successful reply whose message does not split into
                        // exactly three parts.
                        Message message = new Message();
                        message.what = MSG_GET_COLOR_FAIL;
                        mHandler.sendMessage(message);
                    }
                }

            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Installs two listeners: the layout shows the title bar and consumes its touches, while the
     * WebView listener also drives the color picker.
     */
    public void setVideoViewTouch() {
        videoLayout.setOnTouchListener(new View.OnTouchListener() {

            public boolean onTouch(View view, MotionEvent event) {
                titleLayout.setVisibility(View.VISIBLE);
                cntTitle = 0;
                return true;
            }
        });

        // Returns false so the WebView still gets each touch and can scroll or zoom the stream.
        mVideoView.setOnTouchListener(new View.OnTouchListener() {

            public boolean onTouch(View view, MotionEvent event) {
                if (!startGetColor) {
                    titleLayout.setVisibility(View.VISIBLE);
                    cntTitle = 0;
                } else {


                    Log.i("hiwonder5","w:" + view.getWidth() + "----h:" + view.getHeight());
                    Log.i("hiwonder5","x:" + event.getX() + "----y:" + event.getY());
                    Log.i("hiwonder5","videoLeft:" + mVideoView.getLeft() + "----videoTop:" +
                            mVideoView.getTop() + "---videoRight:" +mVideoView.getRight()+
                            "---videoBottom:"+mVideoView.getBottom());
                    Log.i("hiwonder5","width:" + MainActivity.screenWidth + "----height:" + MainActivity.screenHigh);

                    // Frame size is derived from the view height with a 1.33 width ratio, so a 600
                    // px tall view gives a 798 px wide frame; sendColorXY divides by these values.
                    videoHeight = mVideoView.getBottom() - mVideoView.getTop();
                    videoWidth = (int)((mVideoView.getBottom() - mVideoView.getTop())*1.33);

                    Log.i("hiwonder5","video_width:" + videoWidth + "----video_height:" + videoHeight);

                    // colorX and colorY are recorded only where the picker image moves, on
                    // ACTION_MOVE inside the bounds.
                    if (event.getAction() == MotionEvent.ACTION_MOVE) {

                            // Accepts x from 0 to width less 25 and y from 0 to height plus
                            // offsetY less 25, edges included; outside that the picker stays put
                            // and nothing is recorded.
                            if (pointInRect(event.getX(), event.getY(), 0.0f, 0.0f,
                                    videoWidth - 25 ,
                                    videoHeight + offsetY - 25)) {
                            colorX = event.getX();
                            // Subtracts offsetY and clamps at 25: touch y 300 gives colorY 220,
                            // touch y 90 gives 25.
                            colorY = (event.getY() - offsetY) > 25.0f ? (event.getY() - offsetY) : 25.0f;
                            float cirX = event.getX() + mVideoView.getLeft() - 25;
                            float cirY;
                            // Near the top the picker pins to the video's top edge; otherwise it
                            // sits 25 px above and left of the touch, in parent coordinates, after
                            // the same offsetY shift.
                            if (event.getY() < 25 + offsetY) {
                                cirY = mVideoView.getTop();
                            } else {
                                cirY = event.getY() + mVideoView.getTop() - 25 - offsetY;
                            }


                            // Negative positions fall back to the video's left or top edge.
                            cirX = (cirX) > 0.0f ? cirX : mVideoView.getLeft();
                            cirY = (cirY) > 0.0f ? cirY : mVideoView.getTop();


                            circlePicker.setX(cirX);
                            circlePicker.setY(cirY);

                            Log.i("hiwonder5","区域里");
                        } else {     //不在视屏区域内

                            Log.i("hiwonder5","区域外 ");
                        }

                    }
                }

                return false;
            }
        });
    }

    /**
     * Runs on the main thread, so each case may touch views. Returns true for every code, so no
     * message reaches a default handler.
     */
    class MsgCallBack implements Handler.Callback {

        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what){
                case MSG_HIDE_VIDEO_TITLE:
                    titleLayout.setVisibility(View.GONE);
                    break;
                case MSG_HIDE_HANDSHAKE:

                    break;
                // The timer sends this every 10 ticks of 50 ms; four of them, about every 2 s,
                // produce one heartbeat when the socket is open.
                case MSG_HALF_SECOND: //定时发指令   timerCnt 到10
                    Heartbeat++;

                    if(Heartbeat>=4) {
                        if (client != null && client.isOpen()){
                            client.send(JSONutils.sendHeartBeat(service));
                        }
                        Heartbeat = 0;
                    }
                    break;

                case MSG_SEND_TASK:
                    m_TaskFlag = !m_TaskFlag;

                    break;
                case MSG_PLAYTYPE_SUCCESS:

                    // Confirms the current mode as the one to restore on a later failure.
                    selectModeBck = selectMode;
                    break;
                case MSG_PLAYTYPE_FAIL:
                    selectMode =selectModeBck;
                    break;

                case MSG_COUNT_CHANGE:
                    // Seconds left from a counter that runs 20 per second: startGetColorCnt 45
                    // gives 5 - 45/20 = 3, shown as "3s", with integer division.
                    countDownTv.setText(String.valueOf(5 - ( startGetColorCnt/20)) + "s");
                    break;

                // Swaps the countdown for the instructions.
                case MSG_HIDE_COUNT:
                    countDownLayout.setVisibility(View.GONE);
                    instructionLayout.setVisibility(View.VISIBLE);
                    break;

                case MSG_GET_COLOR_SUCCESS:

                    // Shows the circle in the color that handleRecvMsg stored in curColor.
                    colorCircle.setVisibility(View.VISIBLE);
                    colorCircle.setCircleColor(curColor);
                    Toast.makeText(getBaseContext(),R.string.getting_color_success,Toast.LENGTH_SHORT).show();

                    break;


                case MSG_GET_COLOR_FAIL:

                    Toast.makeText(getBaseContext(),R.string.getting_color_failed,Toast.LENGTH_SHORT).show();
                    break;

                default:
                    break;
            }
            return true;
        }
    }

    /**
     * Sends the picked point as fractions of the frame rounded to two places, for example (400,
     * 220) in a 798 by 600 frame gives x 0.50 and y 0.37. z is always 0. Nothing is sent when the
     * socket is closed, and JSON errors are silently ignored.
     */
    private void sendColorXY(float preX, float preY) {
        this.preX = preX;
        this.preY = preY;
        // Cleared before sending so a success flag left from an earlier pick cannot end the new
        // poll.
        hasGetColor = false;

        // The frame size is set only by a picker move; a pick made without moving computes it here
        // from the view height.
        if (videoWidth == 0 || videoHeight == 0) {
            videoHeight = mVideoView.getBottom() - mVideoView.getTop();
            videoWidth = (int)((mVideoView.getBottom() - mVideoView.getTop())*1.33);
        }

        // If the frame size is still 0, 0/0 gives NaN, which keep2DoubleValue returns unchanged.
        double x = keep2DoubleValue(preX/videoWidth);
        double y = keep2DoubleValue(preY/videoHeight);

        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("op","call_service");
            jsonObject.put("service","/object_tracking/set_target_color");
            JSONObject jsonObjectMessage = new JSONObject();
            JSONObject jsonObjectData = new JSONObject();
            jsonObjectData.put("x",x);
            jsonObjectData.put("y",y);
            jsonObjectData.put("z",0);
            jsonObjectMessage.put("data",jsonObjectData);
            jsonObject.put("args",jsonObjectMessage);

            Log.i("hiwonder123",jsonObject.toString());

            if (client != null && client.isOpen()) {
                client.send(jsonObject.toString());
            }
        }catch (Exception e) {

        }

    }

    /**
     * Sends -1 for both coordinates on the same set_target_color service in place of a point.
     */
    private void sendClearColor() {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("op","call_service");
            jsonObject.put("service","/object_tracking/set_target_color");
            JSONObject jsonObjectMessage = new JSONObject();
            JSONObject jsonObjectData = new JSONObject();
            jsonObjectData.put("x",-1);
            jsonObjectData.put("y",-1);
            jsonObjectData.put("z",0);
            jsonObjectMessage.put("data",jsonObjectData);
            jsonObject.put("args",jsonObjectMessage);

            Log.i("hiwonder123",jsonObject.toString());

            if (client != null && client.isOpen()) {
                client.send(jsonObject.toString());
            }
        }catch (Exception e) {

        }
    }

    /**
     * Asks for the target color with an empty args object; the reply is handled in handleRecvMsg.
     */
    private void sendGetColorCmd() {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("op","call_service");
            jsonObject.put("service","/object_tracking/get_target_color");
            JSONObject jsonObjectMessage = new JSONObject();

            jsonObject.put("args",jsonObjectMessage);

            Log.i("hiwonder123",jsonObject.toString());
            if (client != null && client.isOpen()) {
                client.send(jsonObject.toString());
            }
        }catch (Exception e) {

        }
    }

    /**
     * Sends the threshold as args.data on the set_threshold service; skipped when the socket is
     * closed.
     */
    private void sendColorThreshold(double colorValue) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("op","call_service");
            jsonObject.put("service","/object_tracking/set_threshold");
            JSONObject jsonObjectMessage = new JSONObject();

            jsonObjectMessage.put("data",colorValue);
            jsonObject.put("args",jsonObjectMessage);

            Log.i("hiwonder123",jsonObject.toString());
            if (client != null && client.isOpen()) {
                client.send(jsonObject.toString());
            }
        }catch (Exception e) {

        }
    }

    /**
     * Rounds half-up to two decimals. new BigDecimal(double) uses the exact binary value, so
     * 0.3499999940395355 becomes 0.35.
     */
    private double keep2DoubleValue(double value) {
        try {

            BigDecimal b = new BigDecimal(value);

            double f1 = b.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();

            return f1;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return value;
    }

    /**
     * Closes the current client if any; the finally always nulls client, even if close throws, so
     * later sends are skipped.
     */
    private void disconnectAllSocket(){

        try {

            if (client != null){
                client.close();
            }
        }catch (Exception e){
            e.printStackTrace();
        }finally {
            client = null;
        }


    }

    /**
     * Dispatches by view id; the buttons must have this activity as their click handler, set in
     * the layout since onCreate sets none.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.left_button:
                finish();
                break;
            case R.id.choose_color_btn:
                // First press enters pick mode and centres the picker on the video using integer
                // halves of its size; the second press leaves pick mode and sends the point.
                if (!startGetColor) {
                    startGetColor = true;
                    getColorBtn.setText(R.string.confirm_color);
                    getColorBtn.setBackground(this.getDrawable(R.drawable.rec_deeper_button_pressed));

                    circlePicker.setVisibility(View.VISIBLE);
                    colorX = mVideoView.getWidth()/2;
                    colorY = mVideoView.getHeight()/2;
                    circlePicker.setX(colorX - 25);
                    circlePicker.setY(colorY - 25);
                } else {
                    circlePicker.setVisibility(View.INVISIBLE);
                    startGetColor = false;
                    getColorBtn.setBackground(this.getDrawable(R.drawable.rec_button_unpress_orange));
                    getColorBtn.setText(R.string.get_color);

                    // colorX and colorY hold the centre from the first press unless a move inside
                    // the bounds updated them.
                    sendColorXY(colorX, colorY);
                    // Waits 2 s for the device to sample, then asks up to three times 600 ms
                    // apart, stopping once handleRecvMsg sets hasGetColor, so it ends within 3.8
                    // s; an interrupt ends it silently.
                    new Thread("sendThread") {
                        public void run() {
                            try {
                                Thread.sleep(2000);
                                for (int i = 0; i < 3; i++) {
                                    sendGetColorCmd();
                                    Thread.sleep(600);
                                    if (hasGetColor) {
                                        hasGetColor = false;
                                        return;
                                    }
                                }

                            } catch (Exception e) {
                            }
                        }
                    }.start();
                }

                break;

            case R.id.hide_view:
                titleLayout.setVisibility(View.GONE);
                break;
            case R.id.contact_button:
                ContactDialog.createDialog(getFragmentManager());
                break;
            case R.id.instruction_btn:
                NormalInstructionDialog.createDialog(getFragmentManager(), getString(R.string.select_color_tip));
                break;
            case R.id.video_take_photo:

                // getBitmap reports success as a boolean; the toast appends the photo path from
                // MainActivity.
                if(DisplayUtils.getBitmap(mVideoView))
                    Toast.makeText(this.getBaseContext(),getString(R.string.video_take_photo_text)+MainActivity.photofile_path, Toast.LENGTH_LONG).show();
                else
                    Toast.makeText(this.getBaseContext(),R.string.save_fail, Toast.LENGTH_LONG).show();


                break;



            default:
                break;
        }

    }

    /**
     * Splits the packed color into channels, masking before shifting so alpha is dropped:
     * 0xFFFF8000 gives red 255, green 128, blue 0.
     */
    public void onColorChanged(int newColor) {
        red = (0xff0000 & newColor) >> 16;
        green = (0xff00 & newColor) >> 8;
        blue = (0xff & newColor);
        Log.d("hiwonder2","R : = " + red);
        Log.d("hiwonder2","G : = " + green);
        Log.d("hiwonder2","B : = " + blue);

        curColor = newColor;
    }

    /**
     * Schedules a task every 50 ms with no delay, running on the Timer's own thread, so view
     * changes go through mHandler.
     */
    private void SetTimerTaskShowHide(){


        timerShow.schedule(new TimerTask() {
            @Override
            public void run() {
                if (stopFlag) {
                    return;
                }

                // Reads the title's visibility from the timer thread; the counter restarts
                // whenever the title is hidden, and touch handlers also reset it.
                if(titleLayout.getVisibility() == View.VISIBLE){
                    cntTitle++;
                    if(cntTitle > 500) { //500次 × 50毫秒，约25秒后隐藏标题栏
                        Message message = new Message();
                        message.what = MSG_HIDE_VIDEO_TITLE;
                        mHandler.sendMessage(message);

                        cntTitle = 0;
                    }
                }else{
                    cntTitle = 0;
                }

                // Every 10 ticks, about half a second, posts MSG_HALF_SECOND, which paces the
                // heartbeat.
                timerCnt++;
                if(timerCnt >= 10){  //半秒发送一次指令
                    Message message = new Message();
                    message.what = MSG_HALF_SECOND;
                    mHandler.sendMessage(message);
                    timerCnt = 0;

                }

            }
        }, 0,50);  //50毫秒
    }

    /**
     * Tests whether a point lies in a rectangle with all four edges included.
     */
    private boolean pointInRect(float x, float y, float left, float top, float right, float bottom) {
        if(x<left)
        {
            return false;
        }
        if(x>right)
        {
            return false;
        }
        if(y<top)
        {
            return false;
        }
        if(y>bottom)
        {
            return false;
        }
        return true;
    }

    /**
     * Same test with the rectangle's left and top fixed at 0.
     */
    private boolean pointInRect(float x, float y, int right, int bottom) {
        if(x<0)
        {
            return false;
        }
        if(x>right)
        {
            return false;
        }
        if(y<0)
        {
            return false;
        }
        if(y>bottom)
        {
            return false;
        }
        return true;
    }
}
