/*
 * Runs a color-tracking screen: it shows the device's processed video stream from port 8080 in a
 * WebView and drives the tracker through JSON messages over a WebSocket on port 9090. onResume
 * opens a fresh connection and sends a mode-enter message, onPause closes it and pauses the 50 ms
 * timer, and back or the left button sends a mode-exit message before finishing. A target color is
 * chosen by pressing the color button, dragging a picker over the video and pressing again; the
 * point is sent as fractions of the video size, then the color is polled and shown in a swatch.
 * Socket, timer and polling threads touch widgets through mHandler and MsgCallBack, and the timer
 * also drives a two-second heartbeat and the auto-hiding title bar.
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

public class ClawPiObjectTrackingActivity extends Activity implements View.OnClickListener{
    /**
     * Values for Message.what, posted to mHandler and dispatched by MsgCallBack on the main
     * thread.
     */
    public final static int MSG_HIDE_ATTITUDE = 4;
    public static final int MSG_HIDE_HANDSHAKE = 2;
    public static final int MSG_HIDE_VIDEO_TITLE = 1;
    public static final int MSG_HALF_SECOND = 5;
    public static final int MSG_PLAYTYPE_SUCCESS = 7;
    public static final int MSG_PLAYTYPE_FAIL = 8;
    public static final int MSG_SEND_TASK = 3;
    public static final int MSG_COUNT_CHANGE = 9;
    public static final int MSG_HIDE_COUNT = 10;
    public static final int MSG_GET_COLOR_SUCCESS = 11;
    public static final int MSG_GET_COLOR_FAIL = 12;

    public static final int MSG_DISTANCE_UPDATA = 6;


    private String _deviceIp = "";
    private String _deviceId = "";
    private Handler mHandler;
    private WebView mVideoView;
    private TextView titleTv;
    private LinearLayout videoLayout;

    private LinearLayout countDownLayout;
    private ImageView circlePicker;

    private TextView countDownTv;

    /**
     * Counts 50 ms timer ticks; every 10 ticks (500 ms) a MSG_HALF_SECOND is posted. A color reply
     * resets it to 0, which delays the next half-second message.
     */
    private int timerCnt=0;
    /**
     * Counts MSG_HALF_SECOND messages; at 4 (about 2 s) a heartbeat is sent and it goes back to 0.
     */
    private int Heartbeat = 0;
    private boolean m_TaskFlag;
    private int selectMode = 0;
    /**
     * Copy of selectMode kept by MSG_PLAYTYPE_SUCCESS and restored into selectMode by
     * MSG_PLAYTYPE_FAIL.
     */
    private int selectModeBck = selectMode;
    /**
     * Timer ticks the title bar has stayed visible; touches reset it, and past 500 ticks (about 25
     * s) the bar is hidden.
     */
    private int cntTitle=0;
    Timer timerShow = new Timer();

    /**
     * Set in onPause and cleared in onResume; while true each timer tick returns at once, so title
     * hiding and heartbeats pause.
     */
    private boolean stopFlag = false;
    JWebSocketClient client;
    private int timerURL=0;
    private String url;
    /**
     * Set in onResume just before the switch is forced off; an unchecked event that arrives while
     * it is set returns early without sending a stop command, and checking the switch clears it.
     */
    private boolean resumeSetCheck = false;


    private String service = "object_tracking";
    private float preX = 0;
    private float preY = 0;

    /**
     * True while the picker is shown and drags on the video move it instead of only revealing the
     * title bar.
     */
    private boolean startGetColor = false;
    private int startGetColorCnt = 0;
    /**
     * Set by the socket thread when a color reply is parsed, and read and cleared by the polling
     * thread in onClick to end its retries early.
     */
    private boolean hasGetColor = false;
    private ColorCircle colorCircle;
    private RelativeLayout titleLayout;

    private int red, green, blue;
    private int curColor;
    /**
     * Color threshold, stored in preferences and shown with two decimals; the seek bar maps it to
     * progress minus 5.
     */
    private double colorValue = 0.35;
    private TextView colorThresholdValueTv;
    private float colorX = 0;
    private float colorY = 0;
    private int offsetX = 0;
    /**
     * Vertical shift, in pixels, between the touch point and the point that is reported and drawn.
     */
    private int offsetY = 80;
    private int videoWidth = 0;
    private int videoHeight = 0;
    private LinearLayout instructionLayout;

    private Bitmap bmp;
    private FileOutputStream photofile;
    private Button getColorBtn;
    private SeekBar colorSeek;
    private SwitchButton switchButton;

    private SharedPreferences sp;

    private double adjustValue =1.33;//宽/高
    /**
     * Camera frame size for this device, with 640 by 480 used when CalcTool returns -1.
     */
    private int video_Width = 640;
    private int video_Height = 480;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_claw_pi_object_tracking);
        mHandler = new Handler(new MsgCallBack());

        Intent intent = getIntent();
        _deviceIp = intent.getStringExtra("deviceip");
        _deviceId = intent.getStringExtra("deviceid");

        titleTv = (TextView) findViewById(R.id.title_text);
        titleTv.setText(R.string.object_track);
        titleLayout = findViewById(R.id.titleView);


        // The camera size sets both the aspect ratio used to map touches and the initial WebView
        // zoom.
        video_Width = CalcTool.getDeviceCameraWidth(_deviceId);
        video_Height = CalcTool.getDeviceCameraHeight(_deviceId);

        if(video_Width==-1) video_Width = 640;
        if(video_Height==-1)video_Height=480;

        adjustValue = (double)video_Width*1.0/(double)video_Height;
        Log.i("hiwonder333","adjustvalue:"+adjustValue);

        mVideoView = findViewById(R.id.video);
        // setInitialScale takes a percentage; the smaller of a height fit and a width fit is used.
        // For a 2340 by 1080 screen and a 640 by 480 stream: height gives 108000 / 480 = 225,
        // width gives 7020 * 100 / 2688 ≈ 261.2, so the scale is 225.
        double videoH_ZoomValue = MainActivity.screenHigh*100.0/video_Height;
        double cellW = MainActivity.screenWidth*3;
        double videoW_ZoomValue = cellW*100.0/(video_Width*4.2);
        double videoZoomValue = videoH_ZoomValue<videoW_ZoomValue?videoH_ZoomValue:videoW_ZoomValue;
        mVideoView.setInitialScale((int)videoZoomValue);

        colorCircle = findViewById(R.id.color_circle);
        videoLayout = findViewById(R.id.video_layout);
        getColorBtn = findViewById(R.id.choose_color_btn);
        countDownLayout = findViewById(R.id.count_down_layout);
        countDownTv = findViewById(R.id.count_down_tv);
        circlePicker = findViewById(R.id.circle_picker);

        instructionLayout = findViewById(R.id.instruction_layout);
        switchButton =findViewById(R.id.switch_button);
        switchButton.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SwitchButton view, boolean isChecked) {
                // Only the checked branch clears resumeSetCheck, so the flag is consumed either by
                // a later check or by the first unchecked event after resume.
                if(isChecked){
                    if (client != null && client.isOpen()) {
                        client.send(JSONutils.sendRunning(service,true));
                        Toast.makeText(getBaseContext(), R.string.start_tracking, Toast.LENGTH_SHORT).show();
                    }
                    resumeSetCheck = false;
                }else{
                    if(resumeSetCheck){
                        resumeSetCheck =false;
                        return;
                    }
                    // Turning tracking off hides the swatch even when the socket is closed and no
                    // stop command can be sent.
                    colorCircle.setVisibility(View.INVISIBLE);
                    if (client != null && client.isOpen()) {
                        client.send(JSONutils.sendRunning(service,false));
                        Toast.makeText(getBaseContext(), R.string.stop, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        sp = getSharedPreferences("rosmentor",MODE_PRIVATE);
        colorValue = sp.getFloat("rosmentor_follow_color",0.35f);
        // Stored as a float, so rounding to two decimals removes float-to-double noise before the
        // value is displayed.
        colorValue =keep2DoubleValue(colorValue);


        colorThresholdValueTv = (TextView) findViewById(R.id.color_threshold_tv);
        colorSeek = findViewById(R.id.color_seekbar);
        colorThresholdValueTv.setText(String.valueOf(colorValue));
        // Progress is the threshold in hundredths minus 5, so 0.35 gives progress 30 and
        // onProgressChanged maps 30 back to (30 + 5) / 100 = 0.35.
        colorSeek.setProgress((int)Math.round(colorValue*100.0) - 5);

        colorSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {

                // Adding 5 sets the lowest reachable threshold to 0.05 at progress 0.
                double value = (double)(i + 5) / 100.0d;
                colorThresholdValueTv.setText(String.valueOf(keep2DoubleValue(value)));
                colorValue = value;

                // Saved on every step of the drag, while the device only receives the value once,
                // when the drag ends.
                sp.edit().putFloat("rosmentor_follow_color",(float)colorValue).commit();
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

        // The stream URL and the socket are rebuilt on each resume because onPause closes the
        // client and sets it to null.
        url="http://";
        url+=_deviceIp;
        url+=":8080/stream?topic=/object_tracking/image_result";
        mVideoView.loadUrl(url);

        stopFlag = false;

        URI uri = URI.create("ws://" + _deviceIp + ":9090");
        resumeSetCheck = true;

        // Forcing the switch off puts it in the stopped state after every resume; resumeSetCheck
        // set just before keeps that change from sending a stop command.
        switchButton.setChecked(false);


        // Incoming messages arrive on the socket library's thread, so handleRecvMsg passes UI work
        // to mHandler rather than touching views itself.
        client = new JWebSocketClient(uri) {
            @Override
            public void onMessage(String message) {
                Log.e("JWebSClientService", message);

                handleRecvMsg(message);
            }
        };

        // connectBlocking waits for the handshake, so it runs off the main thread; the mode-enter
        // message is sent only if the connection opened, and any failure is just printed.
        new Thread("sendThread") {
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
        }.start();

        super.onResume();
    }

    @Override
    protected void onPause() {
        // Closing the socket first means the stopped timer and any later sends see a null client
        // and skip sending.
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
        // Loading an empty page before destroy stops the running stream; the timer is then
        // cancelled and pending handler messages dropped so none reach the destroyed views.
        mVideoView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
        mVideoView.clearCache(true);
        mVideoView.destroy();
        mVideoView = null;

        timerShow.cancel();
        mHandler.removeCallbacksAndMessages(null);

        super.onDestroy();
    }


    /**
     * Only replies whose service contains get_target_color are handled. A reply with success false
     * is ignored; success with a message that does not split into three comma-separated parts
     * posts MSG_GET_COLOR_FAIL; bad JSON, missing keys or non-integer parts throw and are only
     * printed.
     */
    private void handleRecvMsg(String msgText) {
        Log.d("hiwonder123", msgText);

        JSONObject json = null;

        try {
            json = new JSONObject(msgText);
            String service = json.getString("service");

            if (service.contains("get_target_color")){
                JSONObject valuesJson = json.getJSONObject("values");
                Boolean success = valuesJson.getBoolean("success");
                String message = valuesJson.getString("message");

                if (success) {
                    String[] sArr = message.split(",");

                    if (sArr.length == 3) {
                        int redValue = Integer.parseInt(sArr[0]);
                        int greenValue = Integer.parseInt(sArr[1]);
                        int blueValue = Integer.parseInt(sArr[2]);

                        // Packs an opaque ARGB int; for message "16,32,48" this is 0xFF102030,
                        // which onColorChanged splits back into 16, 32 and 48.
                        int alpha = 255 << 24;
                        int color = alpha | (redValue << 16) | (greenValue << 8) | blueValue;
                        // curColor is set here on the socket thread before the success message is
                        // posted, so the handler draws the new color.
                        onColorChanged(color);
                        hasGetColor = true;

                        Message m = new Message();
                        m.what = MSG_GET_COLOR_SUCCESS;
                        mHandler.sendMessage(m);

                        timerCnt =0;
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


    /**
     * Outside picking mode both listeners show the title bar and restart its hide countdown. The
     * WebView listener returns false so the WebView still gets the event for its own scrolling and
     * zooming.
     */
    public void setVideoViewTouch() {

        videoLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                titleLayout.setVisibility(View.VISIBLE);
                cntTitle =0;
                return true;
            }
        });

        mVideoView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if(!startGetColor){
                    titleLayout.setVisibility(View.VISIBLE);
                    cntTitle =0;
                    return false;
                }

                        Log.i("hiwonder5", "w:" + v.getWidth() + "----h:" + v.getHeight());
                        Log.i("hiwonder5", "x:" + event.getX() + "----y:" + event.getY());

                        Log.i("hiwonder5", "videoLeft:" + mVideoView.getLeft() + "----videoTop:" + mVideoView.getTop() + "---videoRight:" + mVideoView.getRight() + "---videoBottom:" + mVideoView.getBottom());
                        Log.i("hiwonder5", "width:" + MainActivity.screenWidth + "----height:" + MainActivity.screenHigh);

                        // The displayed video is taken to fill the WebView's height, so its width
                        // is that height times the camera aspect ratio; at a height of 480 and
                        // 640/480 that is 640.
                        videoHeight = mVideoView.getBottom() - mVideoView.getTop();
                        videoWidth = (int)((mVideoView.getBottom() - mVideoView.getTop())* adjustValue);

                        Log.i("hiwonder5", "video_width:" + videoWidth + "----video_height:" + videoHeight);

                        // Only drag moves reposition the picker; a tap alone leaves it where it
                        // was, and moves outside the rectangle are ignored.
                        if (event.getAction() == MotionEvent.ACTION_MOVE) {

                            // The allowed area stops 25 px short of the right edge and allows up
                            // to offsetY - 25 px below the video height, since the reported y is
                            // offsetY higher than the finger.
                            if(pointInRect(event.getX(),event.getY(),0,0,videoWidth-25,videoHeight+offsetY-25)){
                                colorX = event.getX();
                                // Touch y is shifted up by offsetY (80) and never goes below 25. For
                                // example, a touch at y=200 gives 120, and one at y=90 gives 25.
                                colorY = event.getY()-offsetY>25?event.getY()-offsetY:25;
                                // The picker is placed 25 px left of and above the point in parent
                                // coordinates. Below y = offsetY + 25 (105) it is pinned to the
                                // video top; at y = 200 with the video top at 0 it goes to 200 -
                                // 25 - 80 = 95.
                                float cirX = event.getX() + mVideoView.getLeft() - 25;
                                float cirY =0;
                                if (event.getY() < offsetY +25){
                                    cirY = mVideoView.getTop();
                                }else{
                                    cirY = event.getY()  + mVideoView.getTop()- 25 - offsetY;
                                }
                                // Negative positions fall back to the video's left and top edges.
                                circlePicker.setX(cirX>0? cirX :mVideoView.getLeft());
                                circlePicker.setY(cirY>0? cirY :mVideoView.getTop());
                                Log.i("hiwonder5", "区域里");
                            }else{
                                Log.i("hiwonder5", "区域外 ");
                            }
                        }
                    return false;
            }
        });
    }


    /**
     * Sends the point as fractions of the video size rounded to two decimals, so x = 320 on a 640
     * px wide video sends 0.5. hasGetColor is cleared first so the polling loop only stops on a
     * reply that arrives after this request.
     */
    private void sendColorXY(float x,float y){

        preX = x;
        preY = y;

        hasGetColor = false;

        // The size is only measured on touch, so it is measured here if no drag has happened yet;
        // with a zero size the division gives NaN or infinity, which keep2DoubleValue returns
        // unchanged.
        if(videoWidth ==0 || videoHeight==0){
            videoHeight = mVideoView.getBottom() - mVideoView.getTop();
            videoWidth = (int)((mVideoView.getBottom() - mVideoView.getTop())* adjustValue);

        }

        double valuex = 0;
        double valuey = 0;

        double tewx =  preX / videoWidth;
        valuex = keep2DoubleValue(tewx);

        double tewy = preY/videoHeight;
        valuey = keep2DoubleValue(tewy);


        JSONObject json = null;
        try{
            json = new JSONObject();
            json.put("op", "call_service");
            json.put("service", "/object_tracking/set_target_color");

            JSONObject args = new JSONObject();
            JSONObject data = new JSONObject();

            data.put("x", valuex);
            data.put("y", valuey);
            data.put("z", 0);

            args.put("data",data);

            json.put("args", args);

            Log.i("hiwonder123",json.toString());

            if (client != null && client.isOpen()) {
                client.send(json.toString());
            }

        }catch(Exception e){
        }
    }

    /**
     * Uses the same request as sendColorXY but with x and y set to -1.
     */
    private void sendClearColor(){

        JSONObject json = null;
        try{
            json = new JSONObject();
            json.put("op", "call_service");
            json.put("service", "/object_tracking/set_target_color");

            JSONObject args = new JSONObject();
            JSONObject data = new JSONObject();

            data.put("x", -1);
            data.put("y", -1);
            data.put("z", 0);

            args.put("data",data);

            json.put("args", args);

            Log.i("hiwonder123",json.toString());

            if (client != null && client.isOpen()) {
                client.send(json.toString());
            }

        }catch(Exception e){
        }
    }

    /**
     * Asks the device for the currently selected color; the answer comes back through onMessage
     * and handleRecvMsg, not as a return value.
     */
    private void sendGetColorCmd(){
        JSONObject json = null;
        try{
            json = new JSONObject();
            json.put("op", "call_service");
            json.put("service", "/object_tracking/get_target_color");

            JSONObject args = new JSONObject();

            json.put("args", args);

            Log.i("hiwonder123",json.toString());

            if (client != null && client.isOpen()) {
                client.send(json.toString());
            }

        }catch(Exception e){
        }
    }

    /**
     * Sends the threshold as args.data, a bare number rather than an object as in the color
     * requests.
     */
    private void sendColorThreshold(double threshold){

        JSONObject json = null;
        try{
            json = new JSONObject();
            json.put("op", "call_service");
            json.put("service", "/object_tracking/set_threshold");

            JSONObject args = new JSONObject();

            args.put("data",threshold);

            json.put("args", args);

            Log.i("hiwonder123",json.toString());

            if (client != null && client.isOpen()) {
                client.send(json.toString());
            }

        }catch(Exception e){
        }
    }


    /**
     * Rounds half-up to two places through BigDecimal, so 0.356 becomes 0.36. NaN or infinity
     * makes the BigDecimal constructor throw, and the input is returned as it is.
     */
    private double keep2DoubleValue(double v) {
        double value = 0;
        try {
            value = new BigDecimal(v)
                    .setScale(2, BigDecimal.ROUND_HALF_UP)
                    .doubleValue();
        } catch (Exception e) {
            e.printStackTrace();
            return v;
        }
        return value;
    }

    /**
     * The finally block sets client to null even if close throws, so every later isOpen check
     * skips sending until onResume makes a new client.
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


    @Override
    public void onBackPressed() {
        // 返回到上一界面
        if (client != null && client.isOpen()) {
            // The mode-exit message is sent only over an open socket; the screen finishes either
            // way, and the same applies to the left button in onClick.
            client.send(JSONutils.modeExit(service));
        }

        finish();
    }

    @Override
    public void onClick(View view) {

        switch (view.getId()){
            case R.id.left_button:
                if (client != null && client.isOpen()) {
                    client.send(JSONutils.modeExit(service));
                }
                finish();
                break;
            case R.id.choose_color_btn:
                // The first press enters picking mode and centres the picker on the WebView;
                // colorX and colorY start at that centre, so confirming without dragging sends the
                // middle of the view.
                if(!startGetColor ){
                    startGetColor = true;
                    getColorBtn.setText(R.string.confirm_color);
                    getColorBtn.setBackground(getDrawable(R.drawable.rec_deeper_button_pressed));
                    circlePicker.setVisibility(View.VISIBLE);


                    colorX =   mVideoView.getWidth() / 2 ;
                    colorY =   mVideoView.getHeight() / 2 ;
                    circlePicker.setX(  colorX - 25 );
                    circlePicker.setY(  colorY - 25 );
                }else{
                    circlePicker.setVisibility(View.INVISIBLE);
                    startGetColor = false;
                    getColorBtn.setBackground(getDrawable(R.drawable.rec_button_unpress_orange));
                    getColorBtn.setText(R.string.get_color);


                    // The second press sends the chosen point, then polls on a thread: after 2 s
                    // it asks for the color up to 3 times, 600 ms apart, stopping early once
                    // handleRecvMsg has set hasGetColor.
                    sendColorXY(colorX,colorY);

                    new Thread("sendThread") {
                        @Override
                        public void run() {
                            try {
                                Thread.sleep(2000);
                                for(int i = 0 ;i <3;i++){
                                    sendGetColorCmd();
                                    Thread.sleep(600);
                                    if( hasGetColor )  {
                                        hasGetColor = false;
                                        break;
                                    }
                                }
                            } catch (Exception e) {
                            }
                        }
                    }.start();
                }

                break;
            case R.id.contact_button:
                //显示联系客服
                ContactDialog.createDialog(this.getFragmentManager());
                break;
            case R.id.instruction_btn:
                //说明
                NormalInstructionDialog.createDialog(this.getFragmentManager(), getString(R.string.clawpi_tip));
                break;
            case R.id.hide_view:
                titleLayout.setVisibility(View.GONE);
                break;

            //拍照
            case R.id.video_take_photo:
                // getBitmap reports success as a boolean; on success the toast shows the save
                // path.
                if (DisplayUtils.getBitmap(mVideoView)) {
                    Toast.makeText(getBaseContext(), getString(R.string.video_take_photo_text) + MainActivity.photofile_path, Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(getBaseContext(), R.string.save_fail, Toast.LENGTH_LONG).show();
                }
                break;
        }
    }



    /**
     * Splits an ARGB int into its red, green and blue bytes, so 0xFF102030 gives 16, 32 and 48,
     * and keeps the whole value for the swatch.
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
     * A single Timer thread runs this every 50 ms from the start. It hides the title bar after 500
     * visible ticks (25 s) and posts MSG_HALF_SECOND every 10 ticks, so with the handler's count
     * of 4 a heartbeat goes out every 2 s.
     */
    private void SetTimerTaskShowHide() {
        timerShow.schedule(new TimerTask() {
            @Override
            public void run() {
                if (stopFlag)  return;

                if(titleLayout.getVisibility() == View.VISIBLE) {
                    cntTitle++;
                    if (cntTitle > 500) {
                        //消失
                        Message message = new Message();
                        message.what = MSG_HIDE_VIDEO_TITLE;
                        mHandler.sendMessage(message);
                        cntTitle = 0;
                    }
                }else {
                    cntTitle =0;
                }

                timerCnt++;
                if (timerCnt >= 10) {
                    Message message = new Message();
                    message.what = MSG_HALF_SECOND;
                    mHandler.sendMessage(message);
                    timerCnt = 0;
                }

                return;
            }
        }, 0, 50);
    }


    /**
     * Bounds are inclusive: a point exactly on any edge counts as inside.
     */
    private boolean pointInRect(float px, float py, float left,float top,float right,float bottom) {
        if (px < left)    return false;
        if (px > right)   return false;
        if (py < top)     return false;
        if (py > bottom) return false;
        return true;
    }

    /**
     * Same inclusive test against a rectangle from (0, 0) to (w, h).
     */
    private boolean pointInRect(float px, float py,int w,int h) {
        if (px < 0)    return false;
        if (px > w)   return false;
        if (py < 0)     return false;
        if (py > h) return false;
        return true;
    }

    /**
     * Runs on the main thread, so it may touch views and toasts for messages posted from the
     * timer, socket and polling threads.
     */
    class MsgCallBack implements Handler.Callback {
        @Override
        public boolean handleMessage(Message msg) {
            int M_ID = msg.what;
            switch (M_ID) {
                case MSG_PLAYTYPE_SUCCESS:
                    selectModeBck = selectMode;
                    break;
                case MSG_PLAYTYPE_FAIL:
                    selectMode = selectModeBck;
                    break;

                case MSG_SEND_TASK:
                    m_TaskFlag = !m_TaskFlag;

                    break;
                case MSG_HIDE_VIDEO_TITLE:
                    titleLayout.setVisibility(View.GONE);
                    break;

                case MSG_HALF_SECOND:
                    Heartbeat++;
                    if (Heartbeat >=4) {
                        // The heartbeat counter resets even when no socket is open, so a skipped
                        // heartbeat is not retried early.
                        if (client != null && client.isOpen())
                            client.send(JSONutils.sendHeartBeat(service));

                        Heartbeat =0;
                    }
                    break;

                case MSG_GET_COLOR_SUCCESS:
                    colorCircle.setVisibility(View.VISIBLE);
                    colorCircle.setCircleColor(curColor);
                    Toast.makeText(getBaseContext(), R.string.getting_color_success, Toast.LENGTH_SHORT).show();

                    break;
                case MSG_GET_COLOR_FAIL:
                    Toast.makeText(getBaseContext(), R.string.getting_color_failed, Toast.LENGTH_SHORT).show();
                    break;

                case MSG_COUNT_CHANGE:
                    // Integer division turns ticks into whole seconds left out of 5, so a count of
                    // 40 shows "3s".
                    countDownTv.setText(String.valueOf(5- startGetColorCnt/20)+"s");
                    break;

                case MSG_HIDE_COUNT:
                    // Hiding the countdown also brings back the instruction layout.
                    countDownLayout.setVisibility(View.GONE);
                    instructionLayout.setVisibility(View.VISIBLE);

                    break;
            }
            return true;
        }
    }
}
