/*
 * Shows a robot's processed camera stream in a WebView and drives its object-tracking mode over a
 * rosbridge WebSocket, using JSON "call_service" requests. onResume loads the stream, opens a new
 * socket client on a background thread and sends a mode-enter message. onPause sends mode-exit and
 * drops the client. Two switches turn pan-tilt and chassis following on or off, and a seek bar
 * sets a color threshold that is also saved in SharedPreferences. A pick-color flow moves a picker
 * circle over the video, sends normalized coordinates, then polls for the sampled color. A 50 ms
 * timer and socket replies reach the UI only through mHandler.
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

public class TurboPiV2ObjectTrackingActivity extends Activity implements View.OnClickListener {

    /**
     * Codes for Message.what, handled by MsgCallBack on the main thread; the timer thread and
     * socket thread post them so that views are only changed there.
     */
    public static final int MSG_HIDE_VIDEO_TITLE = 1;             //Hide title
    public static final int MSG_HIDE_HANDSHAKE = 2;
    public static final int MSG_SEND_TASK = 3;                    //Toggle task flag
    public static final int MSG_HIDE_ATTITUDE = 4;
    public static final int MSG_HALF_SECOND = 5;                 //Half second
    public static final int MSG_DISTANCE_UPDATA = 6;
    public static final int MSG_PLAYTYPE_SUCCESS = 7;             //Switching Mode Success
    public static final int MSG_PLAYTYPE_FAIL = 8;                //Switching Mode Failed
    public static final int MSG_COUNT_CHANGE = 9;                  //Update countdown
    public static final int MSG_HIDE_COUNT = 10;                  //Hide countdown
    public static final int MSG_GET_COLOR_SUCCESS = 11;
    public static final int MSG_GET_COLOR_FAIL = 12;


    private String url;
    private TextView countDownTv;
    private ImageView circlePicker;
    private WebView mVideoView;                                //WebView
    private LinearLayout videoLayout, instructionLayout, countDownLayout;
    private RelativeLayout titleLayout;
    private TextView titleTv;                                       //Title TextView
    private Handler mHandler;
    private SharedPreferences sp;
    private SwitchButton switchButton, switchButtonCarFollow;

    private Button getColorBtn;
    private SeekBar colorSeek;
    private ColorCircle colorCircle;


    private Bitmap bmp;
    private FileOutputStream photofile;
    private boolean m_TaskFlag;
    /**
     * Read from the launching Intent in onCreate; used in onResume to build both the stream URL on
     * port 8080 and the rosbridge URL on port 9090.
     */
    private String _deviceIp = "";
    private String _deviceId = "";
    /**
     * Counts 50 ms timer ticks toward the next half-second message; a successful color reply also
     * resets it to zero.
     */
    private int timerCnt = 0;
    /**
     * Counts half-second messages; at 4 a heartbeat is sent, so one goes out about every 2 s while
     * the socket is open.
     */
    private int Heartbeat = 0;
    private int selectMode = 0;
    private int selectModeBck = 0;
    /**
     * Counts timer ticks while the title bar is visible; a touch resets it, and past 500 ticks
     * (about 25 s) the bar is hidden.
     */
    private int cntTitle = 0;
    private int red, green, blue;
    Timer timerShow = new Timer();
    /**
     * Set in onPause and cleared in onResume; while true the timer task returns at once, so
     * neither title hiding nor heartbeats advance.
     */
    private boolean stopFlag = false;
    private int timerURL = 0;
    /**
     * True only between onResume's setChecked(false) and the switch callback it triggers, so that
     * callback skips the stop request and toast.
     */
    private boolean resumeSetCheck = false;
    /**
     * Used by JSONutils for mode enter, exit and heartbeat messages, and as the prefix of the
     * switch service paths.
     */
    private String service = "object_tracking";


    private float preX = 0, preY = 0;
    /**
     * True while the picker circle is shown; it changes what a touch on the video does, from
     * showing the title to moving the picker.
     */
    private boolean startGetColor = false;
    private int startGetColorCnt = 0;
    /**
     * Set by the socket thread when a color reply parses, and read and cleared by the polling
     * thread started from the confirm button.
     */
    private boolean hasGetColor = false;

    /**
     * Tracking threshold kept to two decimals; the seek bar shows it as progress = value * 100 -
     * 5, so the default 0.35 is progress 30.
     */
    private double colorValue = 0.35;
    /**
     * Picker position in WebView coordinates, sent by sendColorXY when the color is confirmed.
     */
    private float colorX = 0, colorY = 0;
    private int offsetX = 0;
    /**
     * Subtracted from the touch Y when computing colorY and the picker's screen Y, and added to
     * the allowed Y range for drags.
     */
    private int offsetY = 80;
    /**
     * Video area used to normalize picker coordinates: the WebView's height, and a width of 1.33
     * times that height, filled in on the first drag or at confirm time.
     */
    private int videoWidth = 0, videoHeight = 0;
    private TextView colorThresholdValueTv;
    private int curColor = 0;

    /**
     * Wires the views and listeners, restores the saved threshold and starts the repeating timer;
     * the stream and socket are set up later in onResume.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_object_tracking_2_switch);
        mHandler = new Handler(new MsgCallBack());
        Intent intent = this.getIntent();
        _deviceIp = intent.getStringExtra("deviceip");
        _deviceId = intent.getStringExtra("deviceid");

        titleTv = (TextView) findViewById(R.id.title_text);
        titleTv.setText(R.string.object_track);
        titleLayout = (RelativeLayout) findViewById(R.id.titleView);
        mVideoView = (WebView) findViewById(R.id.video);

        // Zoom as a percentage that fits the stream on screen. The width term is screenWidth * 300
        // / 2688 and the height term is (screenHigh - 100) * 100 / 480, and the smaller wins. For
        // 1920x1080 that is 214.28 and 204.17, so the initial scale is 204.
        double sWidth = MainActivity.screenWidth * 3 * 100d / 2688d;
        double sHeigh = (MainActivity.screenHigh - 100) * 100d / 480d;
        int min_num = (int) Math.min(sHeigh, sWidth);
        mVideoView.setInitialScale(min_num);

        colorCircle = (ColorCircle) findViewById(R.id.color_circle);

        videoLayout = (LinearLayout) findViewById(R.id.video_layout);

        getColorBtn = (Button) findViewById(R.id.choose_color_btn);
        countDownLayout = (LinearLayout) findViewById(R.id.count_down_layout);
        countDownTv = (TextView) findViewById(R.id.count_down_tv);
        circlePicker = (ImageView) findViewById(R.id.circle_picker);
        instructionLayout = (LinearLayout) findViewById(R.id.instruction_layout);

        switchButton = (SwitchButton) findViewById(R.id.switch_button);
        switchButton.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SwitchButton view, boolean b) {
                // Checked sends true to /object_tracking/set_pan_tilt, because any id other than 2
                // selects that path in setRunning.
                if (b) {
                    setRunning(1, true);
                    Toast.makeText(getBaseContext(), R.string.start_tracking, Toast.LENGTH_SHORT).show();
                    resumeSetCheck = false;
                }
                else {
                    if (resumeSetCheck){            //Ignore the uncheck triggered from onResume
                        resumeSetCheck = false;
                        return;
                    }
                    else {
                        setRunning(1,false);
                        Toast.makeText(getBaseContext(), R.string.stop, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
        // Same pattern as the first switch, but id 2 makes setRunning call
        // /object_tracking/set_chassis_following.
        switchButtonCarFollow = (SwitchButton) findViewById(R.id.switch_button2);
        switchButtonCarFollow.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SwitchButton view, boolean b) {
                if (b) {
                    setRunning(2, true);
                    Toast.makeText(getBaseContext(), R.string.start_tracking, Toast.LENGTH_SHORT).show();
                    resumeSetCheck = false;
                }
                else {
                    if (resumeSetCheck){            //Ignore the uncheck triggered from onResume
                        resumeSetCheck = false;
                        return;
                    }
                    else {
                        setRunning(2, false);
                        Toast.makeText(getBaseContext(), R.string.stop, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
        sp = getSharedPreferences("turbopi", MODE_PRIVATE);
        // The stored value is a float. Widening 0.35f gives 0.3499999940395355, and
        // keep2DoubleValue rounds it back to 0.35 before it is shown or mapped to progress.
        colorValue =  sp.getFloat("turbopi_follow_color",0.35f);
        colorValue = keep2DoubleValue(colorValue);
        colorThresholdValueTv = findViewById(R.id.color_threshold_tv);
        colorSeek = findViewById(R.id.color_seekbar);
        colorThresholdValueTv.setText(String.valueOf(colorValue));
        colorSeek.setProgress((int) Math.round(colorValue * 100)-5);//progress is offset by 5
        colorSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Inverse of the mapping above: progress 30 gives (30 + 5) / 100 = 0.35, and
                // progress 0 gives the lowest value, 0.05.
                double showValue =  (progress+5)/100.0;
                colorThresholdValueTv.setText(String.valueOf(keep2DoubleValue(showValue)));
                colorValue = showValue;
                // Saves on every progress change, but the robot gets the new threshold only once,
                // when the drag ends, in onStopTrackingTouch.
                sp.edit().putFloat("turbopi_follow_color",(float) colorValue).commit();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                sendColorThreshold(colorValue);
            }
        });
        // Touch handling must be installed after the views above are found, since the listeners
        // use titleLayout, mVideoView and circlePicker.
        setVideoViewTouch();
        SetTimerTaskShowHide();//Timed hide control page
    }


    @Override
    protected void onResume(){
        // Reloaded on every resume, so returning to the screen restarts the stream from the robot.
        url = "http://";
        url = url + _deviceIp + ":8080/stream?topic=/object_tracking/image_result";
        mVideoView.loadUrl(url);
        stopFlag = false;

        // rosbridge endpoint for all service calls; URI.create throws IllegalArgumentException if
        // the device IP makes an invalid URI.
        String ros_url = "ws://"+_deviceIp+":9090";
        URI uri = URI.create(ros_url);        //rosbridge ip and port
        // Set, when the switch is on, before setChecked(false) so the switch's unchecked branch
        // returns without calling setRunning or showing the stop toast. The next checked event or
        // handled unchecked event clears it.
        resumeSetCheck = switchButton.isChecked();
        // Only the pan-tilt switch is reset here; the car-follow switch keeps its state across a
        // resume.
        switchButton.setChecked(false);
        // A new client is made on every resume because onPause closes and nulls the old one.
        // onMessage runs on the socket's own thread, so handleRecvMsg must not touch views
        // directly.
        client = new JWebSocketClient(uri) {
            @Override
            public void onMessage(String message) {
                Log.e("JWebSClientService", message);
                handleRecvMsg(message);
            }
        };
        // connectBlocking waits until the handshake finishes, so it runs off the main thread;
        // mode-enter is sent only if the connection actually opened.
        new Thread("sendThread") {
            @Override
            public void run() {
                try {
                    client.connectBlocking();
                    if ((client != null) && client.isOpen()) {
                        client.send(JSONutils.modeEnter(service));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
        super.onResume();
    }
    /**
     * Replaced in onResume and nulled in onPause; every sender checks for null and isOpen, so
     * requests made while disconnected are dropped without error.
     */
    JWebSocketClient client;

    @Override
    protected void onPause() {

        // Mode-exit has to be sent before disconnectAllSocket, which closes the client and sets it
        // to null.
        if ((client != null) && client.isOpen()) {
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
        // Loading an empty page before destroy stops the stream from playing into a WebView that
        // is being torn down.
        mVideoView.loadDataWithBaseURL(null,"","text/html","utf-8",null);
        mVideoView.clearCache(true);
        mVideoView.destroy();
        mVideoView = null;

        // Stops the 50 ms task and drops queued messages, so no handler code runs against views
        // after destruction.
        timerShow.cancel();
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
    /**
     * Builds and sends a service call. For example, setRunning(2, true) sends
     * {"op":"call_service","service":"/object_tracking/set_chassis_following","args":{"data":true}}.
     * Any exception is printed and the request is not sent.
     */
    private void setRunning(int ids, boolean running){
        String servicePath = ids == 2 ? "/set_chassis_following" : "/set_pan_tilt";
        String service = "/" + this.service + servicePath;

        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("op", "call_service");
            jsonObject.put("service", service);
            JSONObject arg1 = new JSONObject();
            arg1.put("data", running);
            jsonObject.put("args", arg1);
            String content = jsonObject.toString();
            Log.i("robotapp123", content);
            if ((client != null) && client.isOpen()) {
                client.send(content);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * @Description:ROS receive msg handle
     */
    private void handleRecvMsg(String message) {
        Log.d("robotapp123", message);
        try {
            JSONObject jsonObject_recv = new JSONObject(message);
            // getString throws when a reply has no "service" key; the catch below then ignores
            // that message.
            String service = jsonObject_recv.getString("service");
            if (service.contains("get_target_color")) {
                JSONObject jsonObject = jsonObject_recv.getJSONObject("values");
                Boolean success = jsonObject.getBoolean("success");
                String msgResp = jsonObject.getString("message");
                // An unsuccessful reply posts nothing, so the user gets no toast for it.
                if (success) {
                    String temp[] = msgResp.split(",");
                    if (temp.length == 3){
                        // Packs "r,g,b" into an opaque ARGB int. For example, "255,128,0" gives
                        // 0xFF000000 | 0xFF0000 | 0x8000 | 0 = 0xFFFF8000. A non-numeric part
                        // throws and is caught below, so no toast appears.
                        int color = 0xff<<24 | Integer.parseInt(temp[0]) << 16 |  Integer.parseInt(temp[1]) << 8;
                        color |= Integer.parseInt(temp[2]);
                        // curColor must be set before MSG_GET_COLOR_SUCCESS is posted, because the
                        // handler paints the circle from it.
                        onColorChanged(color);
                        hasGetColor = true;

                        Message msg = new Message();
                        msg.what = MSG_GET_COLOR_SUCCESS;
                        mHandler.sendMessage(msg);
                        timerCnt = 0;

                    }else {// Reply is not in "r,g,b" form
                        Message msg = new Message();
                        msg.what = MSG_GET_COLOR_FAIL;
                        mHandler.sendMessage(msg);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    public void setVideoViewTouch(){
        // A touch outside the WebView shows the title bar and restarts its hide count; returning
        // true consumes the event.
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
                // Outside pick mode, touching the video only shows the title bar. In pick mode it
                // drags the picker.
                if (!startGetColor) {
                    titleLayout.setVisibility(View.VISIBLE);
                    cntTitle = 0;
                }else {
                    Log.i("robotapp5", "w:"+v.getWidth() + "----h:" + v.getHeight());
                    Log.i("robotapp5","x:"+event.getX() + "----y:" + event.getY());
                    Log.i("robotapp5","videoLeft:" + mVideoView.getLeft() + "----videoTop:" + mVideoView.getTop() + "---videoRight:" +mVideoView.getRight() + "---videoBottom:" + mVideoView.getBottom());
                    Log.i("robotapp5","width:"+MainActivity.screenWidth +  "----height:" + MainActivity.screenHigh);

                    // Computed on every touch in pick mode. For a view 600 px tall, the width
                    // becomes (int)(1.33 * 600) = 798.
                    videoHeight = mVideoView.getBottom()-mVideoView.getTop();
                    videoWidth = (int)(1.33*(mVideoView.getBottom()-mVideoView.getTop()));
                    Log.i("robotapp5","video_width:"+videoWidth +  "----video_height:" +videoHeight);

                    // Only moves relocate the picker, so a bare tap leaves it where it was.
                    if (event.getAction() == MotionEvent.ACTION_MOVE){
                        // Accepts x in [0, videoWidth - 25] and y in [0, videoHeight + offsetY -
                        // 25], both inclusive; drags outside that range leave the picker in place.
                        if (pointInRect(event.getX(), event.getY(), 0, 0, videoWidth-25, videoHeight+ offsetY- 25)){
                            colorX = event.getX();
                            // The sampled Y is the touch Y less offsetY, but never below 25. A
                            // touch at y = 300 gives 220, and a touch at y = 90 gives 10, which is
                            // raised to 25.
                            colorY = event.getY() - offsetY > 25 ? event.getY() - offsetY : 25;
                            // Moves the picker into parent coordinates, 25 px up-left of the
                            // point. With the view at left 100, top 0 and a touch at (300, 300),
                            // the picker goes to (375, 195); non-positive results snap to the
                            // view's left or top edge.
                            float x = event.getX()+mVideoView.getLeft()-25;
                            float y = event.getY() < offsetY + 25 ? mVideoView.getTop() : event.getY()+mVideoView.getTop()-25- offsetY;
                            circlePicker.setX(x > 0 ? x : mVideoView.getLeft());
                            circlePicker.setY(y > 0 ? y : mVideoView.getTop());
                            Log.i("robotapp5","区域里");
                        }else {
                            Log.i("robotapp5","区域外 ");
                        }
                    }
                }
                // Returning false lets the WebView still handle the touch itself.
                return false;
            }
        });
    }
    /**
     * Sends the picker point as fractions of the video area, rounded to two decimals. For example,
     * (399, 300) on 798x600 gives x = 0.5 and y = 0.5. It clears hasGetColor so the polling loop
     * waits for a fresh reply, and sizes the area first if no drag has done so yet.
     */
    private void sendColorXY(float x, float y){
        preX = x;
        preY = y;
        hasGetColor = false;
        if (videoWidth == 0 || videoHeight == 0){
            videoHeight = mVideoView.getBottom()-mVideoView.getTop();
            videoWidth = (int)(1.33*(mVideoView.getBottom()-mVideoView.getTop()));
        }
        double xx = keep2DoubleValue(x/videoWidth);
        double yy = keep2DoubleValue(y/videoHeight);
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("op", "call_service");
            jsonObject.put("service", "/object_tracking/set_target_color");
            JSONObject arg1 = new JSONObject();
            JSONObject data_arg = new JSONObject();
            data_arg.put("x", xx);
            data_arg.put("y", yy);
            data_arg.put("z", 0);
            arg1.put("data",data_arg);
            jsonObject.put("args", arg1);
            Log.i("robotapp123", jsonObject.toString());
            if ((client != null) && client.isOpen()) {
                client.send(jsonObject.toString());
            }
        } catch (Exception e) {

        }
    }
    /**
     * Same request as sendColorXY, but with fixed coordinates x = -1 and y = -1 in place of a
     * picked point.
     */
    private void sendClearColor(){
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("op", "call_service");
            jsonObject.put("service", "/object_tracking/set_target_color");
            JSONObject arg1 = new JSONObject();
            JSONObject data_arg = new JSONObject();
            data_arg.put("x", -1);
            data_arg.put("y", -1);
            data_arg.put("z", 0);
            arg1.put("data",data_arg);
            jsonObject.put("args", arg1);
            Log.i("robotapp123", jsonObject.toString());
            if ((client != null) && client.isOpen()) {
                client.send(jsonObject.toString());
            }
        } catch (Exception e) {
        }
    }
    /**
     * Requests the sampled color with empty args; handleRecvMsg handles the reply when its service
     * name contains "get_target_color".
     */
    private void sendGetColorCmd(){
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("op", "call_service");
            jsonObject.put("service", "/object_tracking/get_target_color");
            JSONObject arg1 = new JSONObject();
            jsonObject.put("args", arg1);
            Log.i("robotapp123", jsonObject.toString());
            if ((client != null) && client.isOpen()) {
                client.send(jsonObject.toString());
            }
        } catch (Exception e) {

        }
    }
    /**
     * Sends the threshold as "data". The seek bar calls it once, when a drag ends.
     */
    private void sendColorThreshold(double value){
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("op", "call_service");
            jsonObject.put("service", "/object_tracking/set_threshold");
            JSONObject arg1 = new JSONObject();
            arg1.put("data", value);
            jsonObject.put("args", arg1);
            Log.i("robotapp123", jsonObject.toString());
            if ((client != null) && client.isOpen()) {
                client.send(jsonObject.toString());
            }
        } catch (Exception e) {

        }
    }

    /**
     * Rounds to two decimals with HALF_UP on the exact binary value, so 0.125 becomes 0.13. NaN or
     * infinity makes BigDecimal throw; the exception is printed and the input is returned
     * unchanged.
     */
    private double keep2DoubleValue(double f) {
        double res = f;
        try {
            BigDecimal bigDecimal = new BigDecimal(f);
            bigDecimal = bigDecimal.setScale(2, BigDecimal.ROUND_HALF_UP);
            res = bigDecimal.doubleValue();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return res;
    }

    /**
     * The client is nulled in finally, so later senders skip it even if close throws.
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
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.video_take_photo:
                // getBitmap reports success as a boolean; on success the toast appends
                // MainActivity.photofile_path.
                if (DisplayUtils.getBitmap(mVideoView)) {
                    Toast.makeText(getBaseContext(), getString(R.string.video_take_photo_text) + MainActivity.photofile_path, Toast.LENGTH_LONG).show();

                }  else {
                    Toast.makeText(getBaseContext(), R.string.save_fail, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.contact_button:
                ContactDialog.createDialog(getFragmentManager());
                break;
            case R.id.hide_view:
                titleLayout.setVisibility(View.GONE);
                break;
            case R.id.left_button:
                this.finish();
                break;
            case R.id.instruction_btn:
                NormalInstructionDialog.createDialog(getFragmentManager(),getString(R.string.select_color_tip));
                break;
            case R.id.choose_color_btn:
                // The first press enters pick mode and centres the picker in the WebView, 25 px
                // up-left of the centre, like drag placement. The second press confirms.
                if(!startGetColor){
                    startGetColor = true;
                    getColorBtn.setText(R.string.confirm_color);
                    getColorBtn.setBackground(getDrawable(R.drawable.rec_deeper_button_pressed));

                    circlePicker.setVisibility(View.VISIBLE);
                    // These are integer divisions, so an odd width or height loses half a pixel.
                    colorX = mVideoView.getWidth()/2;
                    colorY = mVideoView.getHeight()/2;
                    circlePicker.setX(colorX - 25);
                    circlePicker.setY(colorY - 25);
                }else{
                    // Confirming hides the picker, leaves pick mode, sends the point, and then
                    // polls for the resulting color.
                    circlePicker.setVisibility(View.INVISIBLE);
                    startGetColor = false;
                    getColorBtn.setBackground(getDrawable(R.drawable.rec_button_unpress_orange));
                    getColorBtn.setText(R.string.get_color);
                    sendColorXY(colorX, colorY);

                    // Waits 2 s for the robot to sample, then sends up to 3 get requests 600 ms
                    // apart. It stops early once handleRecvMsg sets hasGetColor, so the worst case
                    // is about 3.8 s. Clearing the flag on exit readies it for the next pick.
                    new Thread("sendThread") {
                        @Override
                        public void run() {
                            try {
                                Thread.sleep(2000);
                                for (int i = 0;i<3;i++){
                                    sendGetColorCmd();
                                    Thread.sleep(600);
                                    if (hasGetColor){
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
            default:
                break;
        }
    }
    /**
     * Splits the packed color into channels; 0xFFFF8000 gives red 255, green 128 and blue 0. It
     * runs on the socket thread and stores curColor for the success handler.
     */
    public void onColorChanged(int color) {
        red = (color & 0xff0000) >> 16;
        green = (color & 0x00ff00) >> 8;
        blue = (color & 0x0000ff);
        Log.d("robotapp2", "R : = " + red);
        Log.d("robotapp2", "G : = " + green);
        Log.d("robotapp2", "B : = " + blue);
        curColor = color;
    }
    /**
     * @Description:Time to hide the control page
     */
    private void SetTimerTaskShowHide() {
        // Runs every 50 ms on the Timer's thread, starting immediately. It only reads view
        // visibility there; hiding and heartbeats are posted to mHandler so they run on the main
        // thread.
        timerShow.schedule(new TimerTask() {
            @Override
            public void run() {
                if (stopFlag){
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
                }else {
                    cntTitle = 0;
                }

                timerCnt++;

                // 10 ticks of 50 ms each make the half-second period.
                if (timerCnt >= 10) {//500ms
                    Message msg = new Message();
                    msg.what = MSG_HALF_SECOND;
                    mHandler.sendMessage(msg);

                    timerCnt = 0;
                }

            }
        }, 0, 50);
    }

    /**
     * Runs on the main thread through mHandler and returns true for every code, so no message
     * falls through to another handler.
     */
    class MsgCallBack implements Handler.Callback {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_HIDE_VIDEO_TITLE:
                    titleLayout.setVisibility(View.GONE);
                    break;
                case MSG_HALF_SECOND:
                    // Four half-second messages make a heartbeat about every 2 s; it is skipped
                    // while the client is closed or null.
                    Heartbeat++;
                    if (Heartbeat >= 4){
                        if ((client != null) && client.isOpen()) {
                            client.send(JSONutils.sendHeartBeat(service));
                        }
                        Heartbeat = 0;
                    }
                    break;
                case MSG_SEND_TASK:
                    m_TaskFlag = !m_TaskFlag;
                    break;
                case MSG_PLAYTYPE_SUCCESS:
                    // Success keeps the current mode as the new fallback, and failure reverts to
                    // the last confirmed one; neither case updates any view.
                    selectModeBck = selectMode;
                    break;
                case MSG_PLAYTYPE_FAIL:
                    selectMode = selectModeBck;
                    break;
                case MSG_COUNT_CHANGE:
                    // Integer division gives whole seconds: startGetColorCnt 40 shows "3s", and
                    // 100 shows "0s".
                    countDownTv.setText(String.valueOf(5 - startGetColorCnt/20)+"s");
                    break;
                case MSG_HIDE_COUNT:
                    countDownLayout.setVisibility(View.GONE);
                    instructionLayout.setVisibility(View.VISIBLE);
                    break;
                case MSG_GET_COLOR_SUCCESS:
                    colorCircle.setVisibility(View.VISIBLE);
                    // Shows the circle in the color that onColorChanged stored just before this
                    // message was posted.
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
     * Inclusive bounds check against the rectangle from (0, 0) to (w, h); a point exactly on an
     * edge counts as inside.
     */
    private boolean pointInRect(float x, float y, int w, int h){
        if (x < 0){
            return false;
        }
        if (x > w){
            return false;
        }
        if (y < 0){
            return false;
        }
        if (y > h){
            return false;
        }
        return true;
    }
    /**
     * Inclusive check against the rectangle from (x1, y1) to (x2, y2); the touch handler calls it
     * with the origin as the first corner.
     */
    private boolean pointInRect(float x, float y, float x1, float y1, float x2, float y2 ){
        if (x < x1){
            return false;
        }
        if (x > x2){
            return false;
        }
        if (y < y1){
            return false;
        }
        if (y > y2){
            return false;
        }
        return true;
    }
}
