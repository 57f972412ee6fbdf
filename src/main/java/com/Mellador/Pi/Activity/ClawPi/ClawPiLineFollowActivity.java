/*
 * Shows a line-following camera stream from a device in a WebView and drives that device's
 * line-following service through JSON messages over a WebSocket. onResume loads the stream, opens
 * the socket on a background thread and sends a mode-enter message; onPause sends mode-exit and
 * drops the socket, so every send checks that the client exists and is open. The user taps a point
 * on the video to set the target color, and the reply to the color query arrives on the socket
 * thread. A 50 ms timer and a main-thread Handler carry UI changes, title auto-hide and a periodic
 * heartbeat. The color threshold is kept in SharedPreferences and pushed to the device when the
 * seek bar is released.
 */
package com.Mellador.Pi.Activity.ClawPi;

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

import com.Mellador.Pi.GuidanceAtivity;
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

public class ClawPiLineFollowActivity extends Activity implements View.OnClickListener{


    private TextView titleTv;
    private RelativeLayout titleLayout;
    private WebView mVideoView;
    /**
     * Message codes handled by MsgCallBack; worker threads post these so that view changes happen
     * on the thread that owns mHandler.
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

    private LinearLayout videoLayout;
    private String _deviceIp = "";
    private String _deviceId = "";
    /**
     * Only flipped by MSG_SEND_TASK; nothing shown here reads it.
     */
    private boolean m_TaskFlag;
    /**
     * Counts 50 ms timer ticks toward the next half-second message; handleRecvMsg also resets it
     * to 0 after a color is received.
     */
    private int timerCnt=0;
    /**
     * Counts half-second messages; a heartbeat goes out when it reaches 4.
     */
    private int Heartbeat=0;
    private int selectMode=0;
    /**
     * Last mode confirmed by MSG_PLAYTYPE_SUCCESS, restored into selectMode on MSG_PLAYTYPE_FAIL.
     */
    private int selectModeBck=0;
    /**
     * Timer ticks the title bar has stayed visible; touches reset it so the bar hides only after a
     * quiet period.
     */
    private int cntTitle = 0;
    Timer timerShow = new Timer();
    /**
     * Set in onPause and cleared in onResume; while true the timer task returns at once without
     * counting.
     */
    private boolean stopFlag = false;
    private Handler mHandler;
    private int timerURL = 0;
    /**
     * Set just before onResume unchecks the switch, so that the listener can tell this reset apart
     * from a user turning line following off.
     */
    private boolean resumeSetCheck = false;

    /**
     * Service name passed to the JSONutils builders for enter, exit, running and heartbeat
     * messages.
     */
    private String service = "line_following";

    private LinearLayout countDownLayout;
    private LinearLayout instructionLayout;
    private TextView countDownTv;
    private Button getColorBtn;
    private ImageView circlePicker;

    /**
     * Last point passed to sendColorXY, in the same coordinates as colorX and colorY.
     */
    private float preX=0;
    private float preY=0;

    /**
     * True while the user is placing the picker circle; it changes what a touch on the video does
     * and what the pick button does next.
     */
    private boolean startGetColor=false;
    /**
     * Only read by MSG_COUNT_CHANGE, which turns it into whole seconds left.
     */
    private int startGetColorCnt=0;

    /**
     * Set by handleRecvMsg when a color reply is parsed and cleared by sendColorXY and by the
     * retry thread, which stops asking once it sees true.
     */
    private boolean hasGetColor = false;
    /*颜色值，默认0.35*/
    private double colorValue=0.35;

    /**
     * Picked point relative to the video's top-left corner, with offsetY already subtracted from
     * the vertical coordinate.
     */
    private float colorX=0;
    private float colorY=0;

    private int offsetX=0;
    private int offsetY=80;

    /**
     * Filled lazily from the WebView's bounds; the width is derived from the height times 1.33,
     * not read from the view.
     */
    private int videoWidth=0;
    private int videoHeight=0;

    private int curColor=0;


    private SwitchButton switchButton;

    private ColorCircle colorCircle;

    private SeekBar colorSeek;

    private TextView colorThresholdValueTv;

    private SharedPreferences sp;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_claw_pi_line_follow);
        mHandler = new Handler(new MsgCallBack());
        Intent intent = getIntent();
        _deviceIp = intent.getStringExtra("deviceip");
        _deviceId = intent.getStringExtra("deviceid");
        titleTv = findViewById(R.id.title_text);
        titleTv.setText(R.string.color_line_follow);
        titleLayout = findViewById(R.id.titleView);

        mVideoView =  findViewById(R.id.video);
        // Initial zoom as a percentage, taken as the smaller of two screen-based ratios. For
        // example, a 1080 px height gives 1080*100/480 = 225 and a 1920 px width gives
        // 1920*700/5760 ≈ 233.3, so the scale is 225.
        double scale = Math.min(GuidanceAtivity.screenHigh*100.0/480.0,GuidanceAtivity.screenWidth*100.0*7/(16*360));
        mVideoView.setInitialScale((int)scale);

        colorCircle = findViewById(R.id.color_circle);
        videoLayout = findViewById(R.id.video_layout);
        getColorBtn = findViewById(R.id.choose_color_btn);

        countDownLayout = findViewById(R.id.count_down_layout);

        countDownTv = findViewById(R.id.count_down_tv);

        circlePicker = findViewById(R.id.circle_picker);

        instructionLayout = findViewById(R.id.instruction_layout);

        switchButton = (SwitchButton) findViewById(R.id.switch_button);
        switchButton.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SwitchButton view, boolean isChecked) {
                // Checking sends a start-running message if the socket is open, and it also clears
                // any leftover resume flag.
                if(isChecked) {
                    if(client!=null&&client.isOpen()){
                        client.send(JSONutils.sendRunning(service,true));
                        Toast.makeText(getBaseContext(),R.string.start_linefollow,Toast.LENGTH_SHORT).show();
                    }
                    resumeSetCheck = false;
                }else{
                    // Unchecking caused by onResume is swallowed here, so no stop message and no
                    // hiding of the color circle happen on resume.
                    if(resumeSetCheck){
                        resumeSetCheck=false;
                        return;
                    }else{
                        if(client!=null&&client.isOpen()){
                            client.send(JSONutils.sendRunning(service,false));
                            colorCircle.setVisibility(View.INVISIBLE);
                            Toast.makeText(getBaseContext(),R.string.stop_linefollow,Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            }
        });

        sp =  getSharedPreferences("turpopi", MODE_PRIVATE);
        // The value is stored as a float, so the default 0.35f widens to about 0.3499999940 as a
        // double; rounding on the next line brings it back to 0.35.
        colorValue = sp.getFloat("turpopi_line_color",0.35f);
        colorValue = keep2DoubleValue(colorValue);

        colorThresholdValueTv = findViewById(R.id.color_threshold_tv);

        colorSeek  = findViewById(R.id.color_seekbar);

        colorThresholdValueTv.setText(String.valueOf(colorValue));
        // The seek bar is offset by 5 from the threshold in hundredths, so 0.35 gives progress 30.
        // onProgressChanged maps it back as (30+5)/100 = 0.35.
        colorSeek.setProgress((int)Math.round(colorValue*100)-5);


        colorSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Shows the rounded value, but colorValue keeps the unrounded quotient, and that
                // is what gets stored and later sent.
                colorThresholdValueTv.setText(String.valueOf(keep2DoubleValue((progress+5)/100.0d)));
                colorValue=(progress+5)/100.0d;
                // commit() writes synchronously on every progress step while dragging, so the last
                // position survives even if the socket send never happens.
                sp.edit().putFloat("turpopi_line_color",(float)colorValue).commit();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The threshold goes to the device only when the drag ends, not on each step.
                sendColorThreshold(colorValue);
            }
        });



        setVideoViewTouch();
        SetTimerTaskShowHide();
    }

    @Override
    protected void onResume() {
        // The stream URL is rebuilt on each resume from the device IP passed in the launch Intent.
        url = "http://";
        url +=  _deviceIp;
        url += ":8080/stream?topic=/line_following/image_result";
        mVideoView.loadUrl(url);
        stopFlag = false;

        // The WebSocket endpoint sits on the same host as the stream, on port 9090.
        final URI uri= java.net.URI.create("ws://" + _deviceIp + ":9090");


        // Setting the flag first lets the listener ignore the unchecking done on the next line.
        resumeSetCheck = true;
        switchButton.setChecked(false);


        // A new client is made on every resume because onPause closes the old one and sets it to
        // null; onMessage runs on the socket's thread and hands the text to handleRecvMsg.
        client = new JWebSocketClient(uri) {
            @Override
            public void onMessage(String message) {
                Log.e("JWebSClientService", message);
                handleRecvMsg(message);

            }
        };


        new Thread("sendThread"){
            @Override
            public void run() {
                try {
                    // connectBlocking waits for the handshake, which is why this runs off the main
                    // thread; mode-enter is sent only if the connection opened.
                    client.connectBlocking();
                    if(client!=null&&client.isOpen()){
                        client.send(JSONutils.modeEnter(service));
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
        // Mode-exit has to be sent before disconnectAllSocket, because that method closes the
        // client and sets it to null.
        if(client!=null&&client.isOpen()){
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
        // Loading an empty page first stops the stream before the cache is cleared and the WebView
        // is destroyed.
        mVideoView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
        mVideoView.clearCache(true);
        mVideoView.destroy();
        mVideoView = null;
        timerShow.cancel();
        // Removes pending timer messages so that none reach views after destroy.
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * Runs on the WebSocket thread. Only replies whose service contains get_target_color are
     * handled, and UI work goes through mHandler. Malformed JSON or a non-numeric channel throws
     * and is only printed.
     */
    private void handleRecvMsg(String message) {
        Log.d("hiwonder123",message);
        try{
            JSONObject json = new JSONObject(message);
            String recv_service = json.getString("service");
            if(recv_service.contains("get_target_color")){
                JSONObject jsonObj = json.getJSONObject("values");
                Boolean success = jsonObj.getBoolean("success");
                String rgb = jsonObj.getString("message");
                // A reply with success false is ignored here, with no toast; the retry thread then
                // asks again.
                if(success){
                    String colors[] = rgb.split(",");
                    if(colors.length==3){
                        // Packs the "r,g,b" text into an opaque ARGB int. For example, "255,128,0"
                        // gives 0xFFFF8000.
                        int color = (255<<24) | (Integer.parseInt(colors[0])<<16) | (Integer.parseInt(colors[1])<<8 )| Integer.parseInt(colors[2]);
                        onColorChanged(color);

                        // This must happen after onColorChanged stores curColor, because
                        // MSG_GET_COLOR_SUCCESS reads curColor to paint the circle.
                        hasGetColor = true;
                        Message msg = new Message();
                        msg.what = MSG_GET_COLOR_SUCCESS;
                        mHandler.sendMessage(msg);
                        timerCnt = 0;

                    }else{


                        Message msg = new Message();
                        msg.what = MSG_GET_COLOR_FAIL;
                        mHandler.sendMessage(msg);

                    }
                }

            }

        }catch(Exception e){
            e.printStackTrace();
        }

    }

    /**
     * Touches on the surrounding layout and on the video both show the title bar and restart its
     * hide countdown, but in pick mode a touch on the video moves the picker instead.
     */
    public void setVideoViewTouch(){
        videoLayout.setOnTouchListener(new View.OnTouchListener(){

            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {

                titleLayout.setVisibility(View.VISIBLE);
                cntTitle = 0;
                // Returning true consumes the touch on the layout.
                return true;
            }
        });

        mVideoView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if(!startGetColor) {
                    titleLayout.setVisibility(View.VISIBLE);
                    cntTitle = 0;
                }else{
                    Log.i("hiwonder5","w:"+view.getWidth()+"----h:"+view.getHeight());
                    Log.i("hiwonder5","x:"+motionEvent.getX()+"----y:"+motionEvent.getY());
                    Log.i("hiwonder5","videoLeft:"+mVideoView.getLeft()+"----videoTop:"+mVideoView.getTop()+"---videoRight:"+mVideoView.getRight()+"---videoBottom:"+mVideoView.getBottom());
                    Log.i("hiwonder5","width:"+MainActivity.screenWidth+"----height:"+MainActivity.screenHigh);

                    // Video size is measured from the WebView's bounds at touch time; for example,
                    // a 480 px tall view gives a width of (int)(480*1.33) = 638.
                    videoHeight = mVideoView.getBottom()-mVideoView.getTop();
                    videoWidth = (int)((mVideoView.getBottom()-mVideoView.getTop())*1.33);

                    Log.i("hiwonder5","video_width:"+videoWidth+"----video_height:"+videoHeight);

                    if(motionEvent.getAction()==MotionEvent.ACTION_MOVE){
                        // Only drag moves are handled, and only inside the video, with 25 px
                        // trimmed from the right and bottom and the bottom extended by offsetY.
                        if(pointInRect(motionEvent.getX(),motionEvent.getY(), 0,0, videoWidth -25, videoHeight +offsetY-25 )){
                            colorX = motionEvent.getX();
                            // Vertical position is shifted up by offsetY and clamped to at least
                            // 25. With offsetY 80, a touch at y=200 gives 120, and a touch at y=90
                            // gives 25.
                            colorY = motionEvent.getY()-offsetY>25?(motionEvent.getY()-offsetY):25;
                            float sx = motionEvent.getX()+mVideoView.getLeft()-25;
                            // The picker is drawn at the touch point minus 25 on each axis, in
                            // parent coordinates; touches above offsetY+25 pin it to the video's
                            // top edge.
                            float sy = motionEvent.getY()<offsetY+25?mVideoView.getTop():(motionEvent.getY()+mVideoView.getTop()-25-offsetY);


                            circlePicker.setX(sx>0?sx:mVideoView.getLeft() );
                            circlePicker.setY(sy>0?sy:mVideoView.getTop() );
                            Log.i("hiwonder5","区域里");
                        }else{
                            Log.i("hiwonder5","区域外 ");
                        }
                    }

                }

                // Returning false lets the WebView still receive the event.
                return false;
            }
        });

    }

    /**
     * Sends the picked point as fractions of the video size. For example, (319, 120) on a 638x480
     * video gives x=0.5 and y=0.25, with z fixed at 0.
     */
    private void sendColorXY(float x,float y){

        preX = x;
        preY = y;

        // Clearing the flag here means only a reply that arrives after this request can stop the
        // retry loop.
        hasGetColor = false;

        // Size is measured here if no drag has measured it yet, for example when the user confirms
        // the centered picker without moving it.
        if(videoWidth==0||videoHeight==0){
            videoHeight = mVideoView.getBottom()-mVideoView.getTop();
            videoWidth = (int)((mVideoView.getBottom()-mVideoView.getTop())*1.33);
        }

        // If the size is still 0, the division is infinite or NaN; keep2DoubleValue then returns
        // it unrounded, because BigDecimal rejects such values.
        double pencentW = keep2DoubleValue(x/videoWidth);
        double pencentH = keep2DoubleValue(y/videoHeight);

        try{
            JSONObject json = new JSONObject();
            json.put("op","call_service");
            json.put("service","/line_following/set_target_color");

            JSONObject json_args = new JSONObject();
            JSONObject json_data = new JSONObject();
            json_data.put("x",pencentW);
            json_data.put("y", pencentH);
            json_data.put("z",0);
            json_args.put("data",json_data);
            json.put("args",json_args);

            Log.i("hiwonder123",json.toString());
            if(client!=null&&client.isOpen()){
                client.send(json.toString());
            }

        } catch (Exception e) {




        }


    }

    /**
     * Uses the same set-target service as sendColorXY, but with x and y set to -1 in place of a
     * point.
     */
    private void sendClearColor(){

        try{
            JSONObject json = new JSONObject();
            json.put("op","call_service");
            json.put("service","/line_following/set_target_color");

            JSONObject json_args = new JSONObject();
            JSONObject json_data = new JSONObject();
            json_data.put("x",-1);
            json_data.put("y",-1);
            json_data.put("z",0);
            json_args.put("data",json_data);
            json.put("args",json_args);

            Log.i("hiwonder123",json.toString());
            if(client!=null&&client.isOpen()){
                client.send(json.toString());
            }

        } catch (Exception e) {




        }


    }

    /**
     * Asks the device for the color at the last set point; the answer comes back through
     * handleRecvMsg.
     */
    private void sendGetColorCmd(){
        try{
            JSONObject json = new JSONObject();
            json.put("op","call_service");
            json.put("service","/line_following/get_target_color");

            json.put("args",new JSONObject());

            Log.i("hiwonder123",json.toString());
            if(client!=null&&client.isOpen()){
                client.send(json.toString());
            }

        } catch (Exception e) {




        }
    }

    /**
     * Sends the threshold as a bare number under args.data.
     */
    private void sendColorThreshold(double threshold){

        try {
            JSONObject json = new JSONObject();
            json.put("op", "call_service");
            json.put("service", "/line_following/set_threshold");

            JSONObject json_args = new JSONObject();
            json_args.put("data", threshold);
            json.put("args", json_args);

            Log.i("hiwonder123", json.toString());
            if (client != null && client.isOpen()) {
                client.send(json.toString());
            }

        }catch (Exception e){

        }
    }


    /**
     * Rounds half-up to two decimals through the double's exact binary value, so 0.356 gives 0.36
     * and 0.35f widened gives 0.35. On NaN or infinity it returns the input unchanged.
     */
    private double keep2DoubleValue(double value) {

        try{
            BigDecimal bd = new BigDecimal(value);
            bd = bd.setScale(2, BigDecimal.ROUND_HALF_UP);
            return bd.doubleValue();

        }catch(Exception e){
            e.printStackTrace();

            return value;
        }


    }


    JWebSocketClient client;
    private Bitmap bmp;


    private FileOutputStream photofile;
    private String url;

    /**
     * The finally block sets client to null even if close throws, so later sends skip it through
     * their null checks.
     */
    private void disconnectAllSocket(){

        try{
            if(null != client){

                client.close();
            }


        }catch(Exception e){
            e.printStackTrace();
        }finally{
            client = null;
        }


    }
    @Override
    public void onClick(View view){
        switch (view.getId()){


            // Back button: leaves the mode on the device, if connected, before closing the screen.
            case R.id.left_button:
                if(client!=null&&client.isOpen()){
                    client.send(JSONutils.modeExit(service));
                }
                finish();
                break;
            case R.id.choose_color_btn:

                // First tap enters pick mode and centers the picker on the video; the second tap
                // confirms, hides the picker and sends the point.
                if(!startGetColor){
                    startGetColor = true;

                    getColorBtn.setText(R.string.confirm_color);
                    getColorBtn.setBackground(getDrawable(R.drawable.rec_deeper_button_pressed));

                    circlePicker.setVisibility(View.VISIBLE);
                    colorX = mVideoView.getWidth()/2;
                    colorY = mVideoView.getHeight()/2;
                    // The 25 px shift places the picker's top-left so that it is centered on
                    // colorX, colorY, matching the offset used while dragging.
                    circlePicker.setX(colorX - 25);
                    circlePicker.setY(colorY - 25);
                }else{
                    circlePicker.setVisibility(View.INVISIBLE);
                    startGetColor = false;

                    getColorBtn.setBackground(getDrawable(R.drawable.rec_button_unpress_orange));
                    getColorBtn.setText(R.string.get_color);

                    sendColorXY(colorX,colorY);

                    // Ask for the picked color up to three times
                    new Thread("sendThread"){
                        @Override
                        public void run() {
                            try {
                                // The first query waits 2 s after the point is sent. Each later
                                // query waits 600 ms more, so the loop gives up after about 3.8 s
                                // with no success toast.
                                Thread.sleep(2000);

                                for(int i =0;i<3;i++){
                                    sendGetColorCmd();
                                    Thread.sleep(600);
                                    if(hasGetColor){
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
            case R.id.contact_button:

                ContactDialog.createDialog(getFragmentManager());
                break;
            case R.id.instruction_btn:
                String contentString = this.getString(R.string.clawpi_tip);
                NormalInstructionDialog.createDialog(getFragmentManager(),contentString);
                break;
            case R.id.hide_view:
                titleLayout.setVisibility(View.GONE);
                break;
            case R.id.video_take_photo:
                // DisplayUtils.getBitmap reports whether the snapshot was saved, and the toast
                // shows the save path on success.
                if(DisplayUtils.getBitmap(mVideoView))
                {
                    Toast.makeText(getBaseContext(),getString(R.string.video_take_photo_text)+MainActivity.photofile_path,Toast.LENGTH_LONG).show();
                }
                else
                {
                    Toast.makeText(getBaseContext(), R.string.save_fail, Toast.LENGTH_LONG).show();
                }

                break;

            default:break;
        }
    }

    /**
     * Splits the ARGB int into channels and keeps the whole value in curColor, which the success
     * message reads on the main thread.
     */
    public void onColorChanged(int color) {
        int mRed = (color & 0x00ff0000) >> 16;
        int mGreen = (color & 0x0000ff00) >> 8;
        int mBlue = (color & 0x000000ff);
        Log.d("hiwonder2", "R : = " + mRed);
        Log.d("hiwonder2", "G : = " + mGreen);
        Log.d("hiwonder2", "B : = " + mBlue);
        red = mRed;
        green = mGreen;
        blue = mBlue;

        curColor = color;

    }
    private int red;
    private int green;
    private int blue;

    /**
     * Runs on the Timer's own thread every 50 ms. The title hides after more than 500 visible
     * ticks, about 25 s, and a half-second message goes out every 10 ticks. It reads view
     * visibility here but changes views only through mHandler.
     */
    private void SetTimerTaskShowHide(){
        timerShow.schedule(new TimerTask() {
            @Override
            public void run() {


                if (stopFlag)
                    return;

                if(titleLayout.getVisibility()==View.VISIBLE){
                    cntTitle++;
                    if(cntTitle>500){
                        Message msg = new Message();
                        msg.what = MSG_HIDE_VIDEO_TITLE;
                        mHandler.sendMessage(msg);
                        cntTitle = 0;
                    }
                }
                else
                {
                    cntTitle = 0;
                }

                timerCnt++;
                if(timerCnt>=10){
                    Message msg = new Message();
                    msg.what = MSG_HALF_SECOND;
                    mHandler.sendMessage(msg);
                    timerCnt=0;
                }

            }
        }, 0, 50);
    }

    /**
     * Runs on the thread whose looper mHandler was created on in onCreate, so it may touch views;
     * every message code returns true as handled.
     */
    class MsgCallBack implements Handler.Callback{

        @Override
        public boolean handleMessage(Message msg) {



            switch (msg.what)
            {
                case MSG_HIDE_VIDEO_TITLE:
                    titleLayout.setVisibility(View.GONE);
                    break;

                case MSG_HALF_SECOND:

                    // Send a heartbeat every fourth half-second tick
                    Heartbeat++;
                    // Four half-second ticks make one heartbeat every 2 s while the socket is
                    // open.
                    if(Heartbeat>=4){
                        if(client!=null&&client.isOpen()){
                            client.send(JSONutils.sendHeartBeat(service));
                        }
                        Heartbeat=0;
                    }

                    break;

                case MSG_PLAYTYPE_SUCCESS:
                    selectModeBck = selectMode;
                    break;
                case MSG_PLAYTYPE_FAIL:
                    selectMode = selectModeBck;
                    break;
                case MSG_SEND_TASK:

                    m_TaskFlag = !m_TaskFlag;
                    break;

                case MSG_COUNT_CHANGE:

                    // Shows whole seconds left out of 5, taking 20 counts as one second; for
                    // example, a count of 45 shows "3s".
                    countDownTv.setText(String.valueOf(5-startGetColorCnt/20)+"s");
                    break;

                case MSG_HIDE_COUNT:
                    countDownLayout.setVisibility(View.GONE);
                    instructionLayout.setVisibility(View.VISIBLE);
                    break;

                case MSG_GET_COLOR_SUCCESS:
                    colorCircle.setVisibility(View.VISIBLE);
                    colorCircle.setCircleColor(curColor);
                    Toast.makeText(getBaseContext(),R.string.getting_color_success,Toast.LENGTH_SHORT).show();
                    break;

                case MSG_GET_COLOR_FAIL:
                    Toast.makeText(getBaseContext(),R.string.getting_color_failed,Toast.LENGTH_SHORT).show();


                    break;

            }
            return true;
        }

    }

    /*
    判断指定点(x, y)是否在指定矩形区域内。
     */
    private boolean pointInRect(float totalX, float totalY, float x, float y, float width, float height) {
        // The bounds are inclusive: a point exactly on any edge counts as inside. The last two
        // parameters are the right and bottom coordinates, not a width and height measured from x
        // and y.
        if (totalX < x)
            return false;
        if (totalX > width)
            return false;
        if (totalY < y)
            return false;
        if (totalY > height)
            return false;
        return true;
    }

    /**
     * Same inclusive test with the rectangle anchored at (0, 0).
     */
    private boolean pointInRect(float totalX, float totalY,  int width, int height) {

        if (totalX <0)
            return false;
        if (totalX > width)
            return false;
        if (totalY < 0)
            return false;
        if (totalY > height)
            return false;
        return true;
    }

}
