/*
 * Controls a device's line-following mode: it shows the device's processed camera stream in a
 * WebView, opens a websocket on each resume and closes it on each pause, and sends JSON messages
 * to start or stop following, pick a target colour from a point on the video, read that colour
 * back, set a threshold and send heartbeats. Socket replies reach handleRecvMsg on the socket's
 * thread and touch views only through messages posted to mHandler, which runs on the main thread.
 * A Timer ticking every 50 ms drives title hiding and heartbeat pacing, and does nothing while
 * stopFlag is set.
 */
package com.Mellador.Pi.Activity.LanderPi;

import android.app.Activity;
import android.content.Context;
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

public class LanderPiDriveActivity extends Activity implements View.OnClickListener {
    /**
     * Message codes handled by MsgCallBack; the timer posts the title, half-second and handshake
     * codes, and handleRecvMsg posts the two colour-result codes.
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
     * Replaced by a new instance in every onResume and set to null in disconnectAllSocket, so
     * senders check it for null and open first.
     */
    JWebSocketClient client;
    private String _deviceIp = "";
    private String _deviceId = "";
    private WebView mVideoView;
    private Handler mHandler;
    /**
     * Flipped by each MSG_SEND_TASK message.
     */
    private boolean m_TaskFlag;

    private TextView titleTv;
    private TextView countDownTv;
    private LinearLayout videoLayout;
    private RelativeLayout titleLayout;
    private Button getColorBtn;
    private ImageView circlePicker;
    private LinearLayout countDownLayout;
    private LinearLayout instructionLayout;
    private SwitchButton switchButton;
    private ColorCircle colorCircle;
    private SeekBar colorSeek;
    private TextView colorThresholdValueTv;
    private RelativeLayout videoRl;

    private Bitmap bmp;
    private FileOutputStream photofile;

    private int timerCnt = 0;
    /**
     * Counts MSG_HALF_SECOND messages; at 4 a heartbeat is sent, so one goes out about every 2 s
     * while the timer runs.
     */
    private int Heartbeat = 0;
    private int red;
    private int green;
    private int blue;
    /**
     * selectModeBck holds the last confirmed value: MSG_PLAYTYPE_SUCCESS copies selectMode into it
     * and MSG_PLAYTYPE_FAIL restores selectMode from it.
     */
    private int selectMode = 0;
    private int selectModeBck = 0;

    /**
     * Timer ticks the title bar has stayed visible; touches on the video reset it.
     */
    private int cntTitle = 0;
    Timer timerShow = new Timer();
    /**
     * Set in onPause and cleared in onResume; while true the timer task returns at once.
     */
    private boolean stopFlag = false;
    private String url;
    private int  timerURL = 0;
    /**
     * Tells the switch listener to ignore the next unchecked event, which onResume can raise
     * itself when resetting the switch.
     */
    private boolean resumeSetCheck = false;
    /**
     * Service name passed to the JSONutils messages for entering, exiting, running and heartbeat.
     */
    private String service = "line_following";
    private float preX = 0;
    private float preY = 0;

    private SharedPreferences sp;
    /**
     * True between the first and second press of the choose-colour button; while set, touches on
     * the video move the picker instead of showing the title bar.
     */
    private boolean startGetColor = false;
    private int startGetColorCnt = 0;
    /**
     * Set by handleRecvMsg when a colour reply arrives and cleared by sendColorXY and by the
     * polling thread, so the poll loop stops only on a reply to the current request.
     */
    private boolean hasGetColor = false;
    /**
     * Colour threshold, tied to the seek bar as (progress + 5) / 100, so progress 30 gives 0.35.
     */
    private double colorValue = 0.35;
    /**
     * Point picked on the video in WebView pixels, with offsetY already taken off the Y value.
     */
    private float colorX = 0;
    private float colorY = 0;
    private int offsetX = 0;
    /**
     * Pixels subtracted from touch Y before it is used as a video coordinate; a touch at y=300
     * gives 200.
     */
    private int offsetY = 100;
    private boolean firstShowCircle = true;

    /**
     * Displayed video size, measured from the WebView height, with the width taken as height times
     * adjustValue.
     */
    private int videoWidth = 0;
    private int videoHeight = 0;
    /**
     * Camera stream size, replaced in onCreate by CalcTool's per-device values unless those are
     * -1.
     */
    private int video_Width = 640;
    private int video_Height = 400;
    private double adjustValue = 1.6; //320:200=1.6
    /**
     * Packed ARGB of the last colour read back, set in onColorChanged and painted by
     * MSG_GET_COLOR_SUCCESS.
     */
    private int getColor = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_get_color_object_tracking);

        // Created on the main thread, so its callback runs there even when messages come from the
        // timer or socket threads.
        mHandler = new Handler(new MsgCallBack());

        Intent intent = getIntent();
        _deviceIp = intent.getStringExtra("deviceip");
        _deviceId = intent.getStringExtra("deviceid");
        titleTv = (TextView) findViewById(R.id.title_text);
        titleTv.setText(R.string.color_line_follow);

        titleLayout = (RelativeLayout) findViewById(R.id.titleView);
        mVideoView = (WebView) findViewById(R.id.video);
        video_Width = CalcTool.getDeviceCameraWidth(_deviceId);
        video_Height = CalcTool.getDeviceCameraHeight(_deviceId);
        if (video_Width == -1)
            video_Width = 640;
        if (video_Height == -1)
            video_Height = 400;
        // Stream aspect ratio, used to turn the measured view height into a width, e.g. 640 / 400
        // = 1.6.
        adjustValue = video_Width * 1.0 / video_Height;
        // Zoom in percent that fits the stream both to the screen height less 100 px and to 3/4.2
        // of the screen width; on a 2340 x 1080 screen with a 640 x 400 stream, 980*100/400 = 245
        // and 2340*300/2688 ≈ 261, so 245 is used.
        double initValue = Math.min((MainActivity.screenHigh - 100) * 100.0 / video_Height, MainActivity.screenWidth * 3 * 100.0 / (4.2 * video_Width));
        mVideoView.setInitialScale((int) initValue);
        colorCircle = findViewById(R.id.color_circle);
        videoLayout = (LinearLayout) findViewById(R.id.video_layout);
        getColorBtn = findViewById(R.id.choose_color_btn);
        countDownLayout = (LinearLayout) findViewById(R.id.count_down_layout);
        countDownTv = (TextView) findViewById(R.id.count_down_tv);
        circlePicker = (ImageView) findViewById(R.id.circle_picker);
        instructionLayout = (LinearLayout) findViewById(R.id.instruction_layout);
        videoRl = (RelativeLayout) findViewById(R.id.video_relativelayout);

        switchButton = findViewById(R.id.switch_button);
        switchButton.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SwitchButton view, boolean isChecked) {
                // Turning on sends the run command only if the socket is open, but always clears
                // resumeSetCheck, so a switch-on ends any pending suppression.
                if (isChecked) {
                    if (client!=null && client.isOpen()) {
                        client.send(JSONutils.sendRunning(service, true));
                        Toast.makeText(getBaseContext(), R.string.start_line_follow, Toast.LENGTH_SHORT).show();
                    }
                    resumeSetCheck = false;
                } else {
                    // An unchecked event caused by onResume's reset is swallowed here: no stop
                    // command is sent and the colour circle stays as it was.
                    if (resumeSetCheck) {
                        resumeSetCheck = false;
                        return;
                    }
                    colorCircle.setVisibility(View.INVISIBLE);
                    if (client!=null && client.isOpen()) {
                        client.send(JSONutils.sendRunning(service, false));
                        Toast.makeText(getBaseContext(), R.string.stop_line_following, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
        sp = getSharedPreferences("jetrover", Context.MODE_PRIVATE);
        // Stored as a float, so it is rounded back to two places; 0.35f reads as about
        // 0.3499999940 and rounds to 0.35.
        colorValue = sp.getFloat("jetrover_drive_color", 0.35f);
        colorValue = keep2DoubleValue(colorValue);

        colorThresholdValueTv = findViewById(R.id.color_threshold_tv);
        colorSeek = findViewById(R.id.color_seekbar);
        colorThresholdValueTv.setText(String.valueOf(colorValue));
        // Progress is the threshold in hundredths minus 5, the inverse of the mapping in
        // onProgressChanged; 0.35 gives 30.
        colorSeek.setProgress((int)Math.round(colorValue*100.0) - 5);
        colorSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                colorThresholdValueTv.setText(String.valueOf(keep2DoubleValue((progress+5)/100.0)));
                colorValue = ((progress+5)/100.0);
                // Saved synchronously on every step, but sent to the device only when the drag
                // ends in onStopTrackingTouch.
                sp.edit().putFloat("jetrover_drive_color",(float)colorValue).commit();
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
        String VideoURL = "http://";
        VideoURL += _deviceIp;
        // Stream of the processed line-following image from port 8080, rebuilt each resume from
        // the IP passed in the intent.
        VideoURL += ":8080/stream?topic=/line_following/image_result";
        url = VideoURL;
        mVideoView.loadUrl(url);
        stopFlag = false;
        URI uri = URI.create("ws://" + _deviceIp + ":9090");
        // Set before resetting the switch so that the unchecked event this may raise sends no stop
        // command; the switch starts off after every resume.
        resumeSetCheck = true;
        switchButton.setChecked(false);
        // A fresh client each resume, since onPause closes and discards the old one; each text
        // message goes to handleRecvMsg on the socket's thread.
        client = new JWebSocketClient(uri) {
            @Override
            public void onMessage(String message) {
                Log.e("JWebSClientService", message);
                handleRecvMsg(message);
            }
        };

        // Connecting blocks, so it runs off the main thread; once open, the device is told to
        // enter line-following mode. Errors are only printed.
        new Thread("sendThread") {
            @Override
            public void run() {
                try {
                    client.connectBlocking();
                    if (client!=null && client.isOpen())
                        client.send(JSONutils.modeEnter(service));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
        super.onResume();
    }

    @Override
    protected void onPause() {
        // Closing the socket and setting stopFlag stops heartbeats and timer work while the
        // activity is hidden; onResume reconnects.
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
        // Loads an empty page in place of the stream before the cache is cleared and the view
        // destroyed.
        mVideoView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
        //清除网页访问留下的缓存
        //由于内核缓存是全局的因此这个方法不仅仅针对webview而是针对整个应用程序.
        mVideoView.clearCache(true);

        mVideoView.destroy();

        mVideoView = null;

        // Cancels the 50 ms timer and drops queued handler messages so neither reaches the views
        // after destruction.
        timerShow.cancel();
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * Acts only on replies whose service contains get_target_color; a successful reply carries the
     * colour as "r,g,b" in values.message. Other services and failed replies are ignored, and
     * malformed JSON is only printed.
     */
    private void handleRecvMsg(String msg){
        Log.d("drive4", msg);
        try {
            JSONObject responseObject = new JSONObject(msg);
            String service = responseObject.getString("service");
            if (service.contains("get_target_color")) {
                JSONObject values = responseObject.getJSONObject("values");
                Boolean success = values.getBoolean("success");
                String message = values.getString("message");
                if (success) {
                    String[] colorstr = message.split(",");
                    if (colorstr.length == 3) {
                        // Packs the three channels into opaque ARGB: "255,128,0" gives 0xFFFF8000.
                        // A part that is not a number throws into the catch, and no result message
                        // is posted.
                        int color = 0xff000000 | Integer.parseInt(colorstr[0]) << 16 | Integer.parseInt(colorstr[1]) << 8 | Integer.parseInt(colorstr[2]);
                        onColorChanged(color);
                        // Lets the polling thread in onClick stop early.
                        hasGetColor = true;
                        Message msg2 = new Message();
                        msg2.what = MSG_GET_COLOR_SUCCESS;
                        mHandler.sendMessage(msg2);
                        // Restarting the tick count delays the next MSG_HALF_SECOND by up to 500
                        // ms.
                        timerCnt = 0;
                    } else {
                        // A successful reply without exactly three parts is reported as a failure.
                        Message msg2 = new Message();
                        msg2.what = MSG_GET_COLOR_FAIL;
                        mHandler.sendMessage(msg2);
                    }
                }
            }
        } catch (Exception ex) { ex.printStackTrace(); }
    }

    /**
     * The outer layout always reveals the title bar and consumes the touch; the WebView does the
     * same unless pick mode is on, in which case it tracks the finger with the picker.
     */
    public void  setVideoViewTouch() {
        videoLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                titleLayout.setVisibility(View.VISIBLE);
                cntTitle = 0;
                return true;
            }
        });
        mVideoView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (!startGetColor) {
                    titleLayout.setVisibility(View.VISIBLE);
                    cntTitle = 0;
                } else {
                    Log.i("drive5", "w:" + view.getWidth() + "----h:" + view.getHeight());

                    Log.i("drive5", "x:" + event.getX() + "----y:" + event.getY());

                    Log.i("drive5", "videoLeft:" + mVideoView.getLeft() + "----videoTop:" + mVideoView.getTop() + "---videoRight:" + mVideoView.getRight() + "---videoBottom:" + mVideoView.getBottom());
                    Log.i("drive5", "width:" + MainActivity.screenWidth + "----height:" + MainActivity.screenHigh);
                    // Updated on every touch event, even outside the drag area, so the point
                    // confirmed later is the last touch, not necessarily where the picker sits. Y
                    // is touch Y minus offsetY but never below 25: y=300 gives 200, y=110 gives
                    // 25.
                    colorX = event.getX();
                    colorY = event.getY()-offsetY>25?event.getY()-offsetY:25;
                    // Re-measured on every event so a layout change between touches is picked up.
                    videoHeight = mVideoView.getBottom() - mVideoView.getTop();
                    videoWidth = (int) ((mVideoView.getBottom() - mVideoView.getTop()) * adjustValue);
                    Log.i("drive5", "video_width:" + videoWidth + "----video_height:" + videoHeight);
                    //区域处理
                    if (event.getAction() == MotionEvent.ACTION_MOVE) {
                        // Drags are followed only within 0..videoWidth-25 across and
                        // 0..videoHeight+offsetY-25 down; outside that the picker stays put.
                        if (pointInRect(event.getX(), event.getY(), 0, 0, videoWidth - 25, videoHeight + offsetY - 25)) {
                            // Converts to the picker's parent coordinates, shifted 25 px up and
                            // left; touches within offsetY+25 of the top pin the picker to the
                            // video's top edge.
                            float curX = event.getX() + mVideoView.getLeft() - 25;
                            float curY = 0;
                            if (event.getY() < offsetY + 25)
                                curY = (float) (mVideoView.getTop());
                            else
                                curY = event.getY() + mVideoView.getTop() - 25 - offsetY;
                            // Positions that are not positive are clamped to the video's left or
                            // top edge.
                            if (curX > 0) {
                                circlePicker.setX(curX);
                            } else {
                                circlePicker.setX(mVideoView.getLeft());
                            }

                            if (curY > 0) {
                                circlePicker.setY(curY);
                            } else {
                                circlePicker.setY(mVideoView.getTop());
                            }
                            Log.i("drive5", "区域里");
                        } else {
                            Log.i("drive5", "区域外 ");
                        }
                    }
                }
                // Returning false leaves the touch to the WebView as well.
                return false;
            }
        });
    }

    /**
     * Sends the picked point to set_target_color as fractions of the displayed video, rounded to
     * two places; at 640 x 400, (320, 200) becomes x=0.5, y=0.5. Clears hasGetColor first, so a
     * stale reply cannot end the following poll. JSON errors are swallowed, and nothing is sent
     * when the socket is closed.
     */
    private void sendColorXY(float x,float y){
        preX = x;
        preY = y;
        hasGetColor = false;
        // Sizes are measured here only if no touch or button press has measured them yet.
        if (videoWidth == 0 || videoHeight == 0) {
            videoHeight = mVideoView.getBottom() - mVideoView.getTop();
            videoWidth = (int) ((mVideoView.getBottom() - mVideoView.getTop()) * adjustValue);
        }
        double xPercent = keep2DoubleValue(x/videoWidth);
        double yPercent = keep2DoubleValue(y/videoHeight);
        try{
            JSONObject obj = new JSONObject();
            obj.put("op","call_service");
            obj.put("service","/line_following/set_target_color");
            JSONObject arg = new JSONObject();
            JSONObject data = new JSONObject();
            data.put("x",xPercent);
            data.put("y",yPercent);
            data.put("z",0);
            arg.put("data",data);
            obj.put("args",arg);
            Log.i("drive123",obj.toString());
            if (client!=null && client.isOpen()) {
                client.send(obj.toString());
            }
        }catch (Exception e){
        }
    }

    /**
     * Same set_target_color call as sendColorXY, but with fixed coordinates -1, -1; preX, preY and
     * hasGetColor are left alone.
     */
    private void sendClearColor(){
        try{
            JSONObject obj = new JSONObject();
            obj.put("op","call_service");
            obj.put("service","/line_following/set_target_color");
            JSONObject arg = new JSONObject();
            JSONObject data = new JSONObject();
            data.put("x",-1);
            data.put("y",-1);
            data.put("z",0);
            arg.put("data",data);
            obj.put("args",arg);
            Log.i("drive123",obj.toString());
            if (client!=null && client.isOpen()) {
                client.send(obj.toString());
            }
        }catch (Exception e){
        }
    }

    /**
     * Requests the current target colour with empty args; the answer arrives asynchronously
     * through handleRecvMsg.
     */
    private void sendGetColorCmd(){
        try{
            JSONObject obj = new JSONObject();
            obj.put("op","call_service");
            obj.put("service","/line_following/get_target_color");
            JSONObject arg = new JSONObject();
            obj.put("args",arg);
            Log.i("drive123",obj.toString());
            if (client!=null && client.isOpen()) {
                client.send(obj.toString());
            }
        }catch (Exception e){
        }
    }
    /**
     * Sends the threshold as args.data to set_threshold; called when a seek-bar drag ends.
     */
    private void sendColorThreshold(double colorValue){
        try{
            JSONObject obj = new JSONObject();
            obj.put("op","call_service");
            obj.put("service","/line_following/set_threshold");
            JSONObject arg = new JSONObject();
            arg.put("data",colorValue);
            obj.put("args",arg);
            Log.i("drive123",obj.toString());
            if (client!=null && client.isOpen()) {
                client.send(obj.toString());
            }
        }catch (Exception e){
        }
    }

    /**
     * Rounds half up to two decimals using the exact binary value of x, so 0.125 gives 0.13. NaN
     * or infinite input makes BigDecimal throw, and x is then returned unchanged.
     */
    private double keep2DoubleValue(double x){
        try{

            BigDecimal big  =  new  BigDecimal(x);
            return big.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();

        }catch (Exception e){
            e.printStackTrace();
        }
        return x;
    }

    /**
     * The reference is cleared in finally, so even when close throws, later sends see null and
     * skip.
     */
    private void disconnectAllSocket(){
        try {
            if (client!=null){
                client.close();
            }

        }catch(Exception e){
            e.printStackTrace();
        }finally {
            client = null;
        }
    }


    /**
     * Runs each posted message on the main thread, where view changes are allowed; unlisted codes
     * are ignored and every message is reported as handled.
     */
    class MsgCallBack implements Handler.Callback{

        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what){
                case MSG_HIDE_VIDEO_TITLE:
                    titleLayout.setVisibility(View.GONE);
                    break;
                case MSG_HIDE_HANDSHAKE:
                    ;
                    break;
                case MSG_SEND_TASK:
                    m_TaskFlag = !m_TaskFlag;
                    break;
                case MSG_HIDE_ATTITUDE:
                    ;
                    break;
                case MSG_HALF_SECOND:
                    // Four half-second messages make one 2 s heartbeat, sent only while the socket
                    // is open; the count resets even if it is not.
                    Heartbeat++;
                    if(Heartbeat >= 4){
                        //发心跳包
                        if (client!=null && client.isOpen())
                            client.send(JSONutils.sendHeartBeat(service));

                        Heartbeat = 0;
                    }
                    break;
                case MSG_DISTANCE_UPDATA:
                    break;
                case MSG_PLAYTYPE_SUCCESS:
                    selectModeBck = selectMode;
                    break;
                case MSG_PLAYTYPE_FAIL:
                    selectMode = selectModeBck;
                    break;
                case MSG_COUNT_CHANGE:
                    break;
                case MSG_HIDE_COUNT:
                    countDownLayout.setVisibility(View.GONE);
                    instructionLayout.setVisibility(View.VISIBLE);
                    break;
                // Shows the circle in the colour stored by onColorChanged before this message was
                // posted.
                case MSG_GET_COLOR_SUCCESS:
                    colorCircle.setVisibility(View.VISIBLE);
                    colorCircle.setCircleColor(getColor);
                    Toast.makeText(getBaseContext(), R.string.getting_color_success, Toast.LENGTH_SHORT).show();
                    break;
                case MSG_GET_COLOR_FAIL:
                    Toast.makeText(getBaseContext(), R.string.getting_color_failed, Toast.LENGTH_SHORT).show();
                    break;
            }
            return true;
        }
    }

    @Override
    public void onBackPressed() {
        // Tells the device to leave line-following mode, if connected, before closing; the socket
        // itself is closed by onPause.
        if (client!=null && client.isOpen())
            client.send(JSONutils.modeExit(service));
        finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.hide_view:
                titleLayout.setVisibility(View.GONE);
                break;
            case R.id.left_button:
                if (client!=null && client.isOpen())
                    client.send(JSONutils.modeExit(service));
                finish();
                break;
            case R.id.contact_button:
                ContactDialog.createDialog(getFragmentManager());
                break;
            case R.id.video_take_photo:
                // Saves a snapshot of the WebView through DisplayUtils; on success, the toast
                // shows MainActivity.photofile_path.
                boolean isOk = DisplayUtils.getBitmap(mVideoView);
                if (isOk){
                    Toast.makeText(getBaseContext(), getString(R.string.video_take_photo_text)+MainActivity.photofile_path, Toast.LENGTH_LONG).show();
                }else {
                    Toast.makeText(getBaseContext(), R.string.save_photo_fail, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.choose_color_btn:
                // First press enters pick mode and centres the picker on the video: with height
                // 400 and aspect 1.6 the centre is (320, 200), and the picker is placed 25 px up
                // and left of it.
                if (!startGetColor) {
                    startGetColor = true;
                    getColorBtn.setText(R.string.confirm_color);
                    getColorBtn.setBackground(getDrawable(R.drawable.rec_deeper_button_pressed));
                    circlePicker.setVisibility(View.VISIBLE);
                    videoHeight = mVideoView.getBottom() - mVideoView.getTop();
                    videoWidth = (int) (videoHeight * adjustValue);
                    colorX = videoWidth / 2f;
                    colorY = videoHeight / 2f;
                    circlePicker.setX(colorX + mVideoView.getLeft() - 25);
                    circlePicker.setY(colorY + mVideoView.getTop() - 25);
                    if(firstShowCircle)
                    {
                        firstShowCircle = false;
                    }
                } else {
                    // Second press leaves pick mode, sends the chosen point, then polls for the
                    // result on a background thread.
                    circlePicker.setVisibility(View.INVISIBLE);
                    startGetColor = false;
                    getColorBtn.setBackground(getDrawable(R.drawable.rec_button_unpress_orange));
                    getColorBtn.setText(R.string.get_color);
                    sendColorXY(colorX,colorY);
                    new Thread("sendThread") {
                        @Override
                        public void run() {
                            try {
                                Thread.sleep(2000);//等待2s等在摄像头中体现出来
                                // Up to three requests 600 ms apart; the loop ends as soon as
                                // handleRecvMsg has set hasGetColor, and clears the flag. If no
                                // reply comes, nothing further is shown.
                                for (int i = 0; i < 3; i++) {
                                    sendGetColorCmd();
                                    Thread.sleep(600);
                                    if(hasGetColor) {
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
            case R.id.instruction_btn:
                NormalInstructionDialog.createDialog(getFragmentManager(), getString(R.string.select_color_tip));
                break;
            default:
                break;
        }
    }

    /**
     * Splits a packed ARGB value into the red, green and blue fields, e.g. 0xFFFF8000 gives 255,
     * 128, 0, and keeps the whole value for the success message.
     */
    public void onColorChanged(int getColor) {
        red = (getColor & 0x00FF0000) >> 16;
        green = (getColor & 0x0000FF00) >> 8;
        blue = getColor & 0x000000FF;
        Log.d("drive2","R : = " + red);
        Log.d("drive2","G : = " + green);
        Log.d("drive2","B : = " + blue);

        this.getColor = getColor;
    }

    /**
     * Schedules one task every 50 ms on the Timer's own thread, starting at once; it only counts
     * and posts messages, leaving view changes to mHandler.
     */
    private void SetTimerTaskShowHide() {
        //设置定时任务
        timerShow.schedule(new TimerTask() {
            public void run() {
                if (stopFlag)
                    return;

                // The title bar hides after more than 500 ticks, about 25 s, of staying visible
                // without a touch; the counter resets whenever the bar is already hidden.
                if(titleLayout.getVisibility() == View.VISIBLE){
                    cntTitle++;
                    if(cntTitle > 500){
                        Message msg = new Message();
                        msg.what = MSG_HIDE_VIDEO_TITLE;
                        mHandler.sendMessage(msg);

                        cntTitle = 0;
                    }
                } else {
                    cntTitle = 0;
                }

                timerCnt++;
                // Ten ticks make the half-second message that paces heartbeats.
                if(timerCnt >= 10){
                    Message msg1 = new Message();
                    msg1.what = MSG_HALF_SECOND;
                    mHandler.sendMessage(msg1);

                    timerCnt = 0;
                }
                timerURL++;
                // Posts MSG_HIDE_HANDSHAKE once every 101 ticks, about 5 s.
                if(timerURL > 100) {
                    Message msg6 = new Message();
                    msg6.what = MSG_HIDE_HANDSHAKE;
                    mHandler.sendMessage(msg6);

                    timerURL = 0;
                }
            }
        }, 0,50);

    }

    /**
     * Bounds are inclusive on all four sides, so a point on an edge counts as inside.
     */
    private boolean pointInRect(float px, float py, float X1rect, float Y1rect, float X2rect, float Y2rect){
        if(px < X1rect)
        {
            return false;
        }
        if(px > X2rect)
        {
            return false;
        }
        if(py < Y1rect)
        {
            return false;
        }
        if(py > Y2rect)
        {
            return false;
        }
        return true;
    }

}
