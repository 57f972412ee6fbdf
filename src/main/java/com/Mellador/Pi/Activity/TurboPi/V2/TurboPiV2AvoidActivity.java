/*
 * Runs an obstacle-avoidance screen for a robot whose IP address arrives in the launching intent.
 * The screen shows the robot's video stream from port 8080 in a WebView. Each onResume opens a new
 * websocket to port 9090 and sends a mode-enter message, and onPause sends mode-exit and closes
 * the socket. Distance and speed sliders are saved to shared preferences and sent through
 * setParams when released, while the switches send start/stop and LED colour messages. One 50 ms
 * Timer drives both the title-bar auto-hide and the half-second messages, which the UI-thread
 * handler turns into a heartbeat every two seconds.
 */
package com.Mellador.Pi.Activity.TurboPi.V2;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.Mellador.Pi.GuidanceAtivity;
import com.Mellador.Pi.MainActivity;
import com.Mellador.Pi.R;
import com.Mellador.Pi.component.VerticalSeekBar;
import com.Mellador.Pi.component.colorpicker.ColorObserver;
import com.Mellador.Pi.component.colorpicker.ColorPickerView;
import com.Mellador.Pi.connect.JWebSocketClient;
import com.Mellador.Pi.utils.DisplayUtils;
import com.Mellador.Pi.utils.JSONutils;
import com.Mellador.Pi.widget.ContactDialog;
import com.google.gson.JsonArray;
import com.suke.widget.SwitchButton;

import java.io.FileOutputStream;
import java.net.URI;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Receives view clicks through onClick and slide events from the vertical distance bar, which
 * onCreate registers with this activity.
 */
public class TurboPiV2AvoidActivity extends Activity implements View.OnClickListener, VerticalSeekBar.SlideChangeListener {
     String url;
     private WebView mVideoView;
     private VerticalSeekBar verticalSeekBar;




     /**
      * Counts MSG_HALF_SECOND messages and is reset at 4, so one heartbeat goes out about every 2
      * seconds.
      */
     private int Heartbeat = 0;
     JWebSocketClient client;
     /**
      * Node name passed to every JSONutils helper: enter, exit, heartbeat and running.
      */
     private String service = "avoidance_node";

     public static final int MSG_HIDE_VIDEO_TITLE = 0x01;
     public static final int MSG_SEND_LOAD = 0x02;
     public static final int MSG_SEND_TASK = 0x03;
     public static final int MSG_HIDE_ATTITUDE = 0x04;
     public static final int MSG_HALF_SECOND = 0x05;
     public static final int MSG_DISTANCE_UPDATA = 0x06;
     public static final int MSG_PLAYTYPE_SUCCESS = 0x07;
     public static final int MSG_PLAYTYPE_FAIL = 0X08;
     private RelativeLayout titleLayout;

    /**
     * Kept as the shown value, which is slider progress plus 10; with a maximum progress of 40
     * this gives 10 to 50.
     */
    private int distance;
    /**
     * Kept as the shown value, which is seek bar progress plus 40.
     */
    private int speed;
     private SharedPreferences sp;

     private TextView distanceValue,speedValue;
     private LinearLayout videoLayout;

    private FileOutputStream photofile;
    private Bitmap bmp;

     private SwitchButton switchButton;

     private SwitchButton switchColorButton;

     /**
      * Builds a call_service request whose args.data is [distance, speed]. A Gson JsonArray is not
      * an org.json type, so JSONObject writes it as its toString() in quotes, for example
      * "data":"[50,40]". The two replace calls remove those quotes to give "data":[50,40]. Nothing
      * is sent while the socket is closed, and any exception is swallowed.
      */
     private void setParams() {
         try {

             JSONObject jsonObject = new JSONObject();
             jsonObject.put("op", "call_service");
             jsonObject.put("service", "/avoidance_node/set_param");
             JSONObject jsonObject2 = new JSONObject();
             JsonArray jsonArray = new JsonArray();
             jsonArray.add(distance);
             jsonArray.add(speed);
             jsonObject2.put("data",jsonArray);
             jsonObject.put("args", jsonObject2);
             String str1 = jsonObject.toString();
             str1 = str1.replace("\"[", "[");
             str1 = str1.replace("]\"", "]");
             Log.i("hiwonder123",str1);
             if (client != null && client.isOpen()) {
                 client.send(str1);
             }
         } catch (Exception localException) {

         }
     }

    /**
     * Counts 50 ms timer ticks; 10 ticks make one half-second message.
     */
    private int timerCnt = 0;
    @Override
    public void onProgress(VerticalSeekBar verticalSeekBar, int progress) {

            // Only updates the label while dragging; the value is sent and saved in onStop when
            // the thumb is released.
            distanceValue.setText(String.valueOf(progress+10));
    }

    @Override
    public void onStart(VerticalSeekBar verticalSeekBar, int progress) {

    }

    @Override
    public void onStop(VerticalSeekBar verticalSeekBar, int progress) {
        distanceValue.setText(String.valueOf(progress+10));
        distance = progress+10;
        setParams();
        // commit writes synchronously; onCreate reads this key back as the starting distance.
        sp.edit().putInt("turbopi_distance",distance).commit();
    }

    /**
     * The Handler is built on the main thread, so these cases run there even when the Timer thread
     * posts the message.
     */
    class MsgCallBack implements Handler.Callback {
        @Override
        public boolean handleMessage(Message message) {
            switch (message.what) {
                case MSG_HIDE_VIDEO_TITLE:
                    titleLayout.setVisibility(View.GONE);

                    break;
                case MSG_SEND_LOAD:

                    break;
                case MSG_SEND_TASK:



                    break;
                case MSG_HIDE_ATTITUDE:

                    break;
                case MSG_HALF_SECOND:
                    // Four half-second messages make about 2 s between heartbeats.
                    Heartbeat++;
                    if(Heartbeat >= 4){
                        if (client != null && client.isOpen()) {
                            client.send(JSONutils.sendHeartBeat(service));
                        }
                        Heartbeat = 0;
                    }
                    break;
                case MSG_DISTANCE_UPDATA:


                    break;
                case MSG_PLAYTYPE_SUCCESS:
                    // Accepts the current mode by copying it into the backup.
                    selectModeBck = selectMode;
                    break;
                case MSG_PLAYTYPE_FAIL:
                    // Rolls the mode back to the last accepted value.
                    selectMode = selectModeBck;
                    break;

            }
            return true;
        }
    }



    private Handler mHandler;

    private String _deviceIp = "";

    private ColorPickerView colorPickerView;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_turbopi_avoid_obstacle);
        // Handler without an explicit Looper binds to the calling thread's looper, here the main
        // thread.
        mHandler = new Handler(new MsgCallBack());


        // Used to build both the stream URL and the websocket URI in onResume.
        _deviceIp = getIntent().getStringExtra("deviceip");



        titleLayout = (RelativeLayout) findViewById(R.id.titleView);
        mVideoView = (WebView) this.findViewById(R.id.video);

        double pow1 = 100;
        double pow2 = 100;
        double pow3;
        double pow4;
        pow3 = 480;
        pow4 = 1280;
        // Scales the page so a 1280x480 frame fits the screen, taking the smaller percentage. For
        // example, a 1080 x 2340 screen gives 100*1080/480 = 225 and 100*2340/1280 = 182.8, so the
        // scale is 182.
        int i = (int) Math.min(pow1 * GuidanceAtivity.screenHigh / pow3, pow2 * GuidanceAtivity.screenWidth / pow4);
        mVideoView.setInitialScale(i);



        speedValue = (TextView) findViewById(R.id.speed_value_tv);

        distanceValue = (TextView) findViewById(R.id.distance_tv);


        // Any touch on the video shows the title bar and restarts its hide countdown; returning
        // true consumes the event.
        mVideoView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {


                titleLayout.setVisibility(View.VISIBLE);

                cntTitle = 0;
                return true;
            }
        });
        videoLayout = (LinearLayout) findViewById(R.id.video_layout);

        switchButton = findViewById(R.id.switch_button);


        switchButton.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SwitchButton view, boolean isChecked) {

                // The start message and toast need an open socket. resumeSetCheck is cleared
                // either way so that a later uncheck is treated as a user action.
                if(isChecked){

                    if (client != null && client.isOpen()) {


                        client.send(JSONutils.sendRunning(service,true));
                        Toast.makeText(getBaseContext(), R.string.start_tracking, Toast.LENGTH_SHORT).show();
                    }
                    resumeSetCheck = false;
                }else{

                    // onResume sets resumeSetCheck just before forcing the switch off, so that
                    // reset sends no stop message or toast.
                    if(resumeSetCheck){
                        resumeSetCheck = false;
                        return;
                    }
                    if (client != null && client.isOpen()) {


                        client.send(JSONutils.sendRunning(service,false));
                        Toast.makeText(getBaseContext(), R.string.stop, Toast.LENGTH_SHORT).show();
                    }

                }
            }
        });

        switchColorButton = findViewById(R.id.switch_Color_button);
        switchColorButton.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SwitchButton view, boolean isChecked) {

                // Turning the switch on sends the picker's current colour. Turning it off sends 0,
                // so red, green and blue are all 0.
                if(isChecked){
                    switchColorOpen = true;
                    onColorChanged(colorPickerView.getColor());
                }else{
                    switchColorOpen = false;
                    onColorChanged(0);
                }

            }
        });



        SeekBar seekBar = findViewById(R.id.seekbar);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            /**seekBar：控件对象
             * progress：实时  当前的SeekBar进度值
             * fromUser：判断是否是用户操作SeekBar的，不是代码中设置的，若是用户操作SeekBar则返回true，程序中设置则是false*/
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                // Shows 40 + progress, so progress 0 shows speed 40.
                int s = 40 + progress;
                speedValue.setText(String.valueOf(s));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                int s = 40 + seekBar.getProgress();
                speed = s;
                setParams();
                sp.edit().putInt("turbopi_speed",s).commit();

            }
        });
        colorPickerView = findViewById(R.id.colorPicker);
        // Starts the picker at white.
        colorPickerView.setInitialColor(0xFFFFFF);
        colorPickerView.subscribe(new ColorObserver() {
            @Override
            public void onColor(int color, boolean fromUser) {

                // While the colour switch is off, the picker's first callback only clears
                // firstColorChange. Every later callback turns the switch on. In both cases the
                // colour is sent below.
                if(!switchColorOpen){
                    if(!firstColorChange){
                        switchColorButton.setChecked(true);
                        switchColorOpen = true;
                    }else{
                        firstColorChange = false;
                    }

                }


                onColorChanged(color);
            }
        });



        verticalSeekBar = findViewById(R.id.verticalSeekBar);




        // Maximum progress 40 gives distances 10 to 50. The setProgress(20) below is replaced by
        // the saved value once the preferences are read.
        verticalSeekBar.setMaxProgress(40);
        verticalSeekBar.setThumbSize(20,20);
        verticalSeekBar.setmInnerProgressWidth(10);
        verticalSeekBar.setOnSlideChangeListener(this);
        verticalSeekBar.setProgress(20);


        sp = getSharedPreferences("turbopi_avoid", Context.MODE_PRIVATE);

        // Defaults are 50 and 40 when nothing is saved. A saved value can never be 0 because of
        // the +10 and +40 offsets.
        distance = sp.getInt("turbopi_distance", 50);
        speed = sp.getInt("turbopi_speed", 40);
        if(distance != 0){
            distanceValue.setText(String.valueOf(distance));
            // Converts the stored distance back to slider progress, so 50 becomes 40.
            verticalSeekBar.setProgress(distance-10);
        }
        if(speed != 0){
           speedValue.setText(String.valueOf(speed));
            seekBar.setProgress(speed-40);
        }



        setVideoViewTouch();
        // Starts the shared 50 ms timer once per activity instance; onDestroy cancels it.
        SetTimerTaskShowHide();
    }

    /**
     * Set by onResume and consumed by the first unchecked event that follows, so the forced reset
     * is not reported to the robot.
     */
    private boolean resumeSetCheck = false;


    @Override
    protected void onResume() {
        url = "http://";
        url += _deviceIp;
        // Stream of the avoidance node's result image, loaded again on each resume.
        url += ":8080/stream?topic=/avoidance_node/image_result";
        mVideoView.loadUrl(url);
        stopFlag = false;



        URI uri = URI.create("ws://"+_deviceIp+":9090");

        resumeSetCheck = true;
        // Each resume starts with a fresh connection, so the running switch is shown as off.
        switchButton.setChecked(false);

        // A new client is made on every resume; incoming messages are only logged.
        client = new JWebSocketClient(uri) {
            @Override
            public void onMessage(String message) {
                Log.e("JWebSClientService", message);
            }
        };
        // Captured so the background thread can check, after connecting, that this client is still
        // the current one. If onPause has nulled it or a newer resume has replaced it, no
        // mode-enter is sent.
        final JWebSocketClient connectClient = client;
        new Thread("sendThread") {
            public void run() {
                try {

                    // connectBlocking waits for the handshake, so it runs on its own thread rather
                    // than the UI thread.
                    connectClient.connectBlocking();
                    if (connectClient.isOpen() && connectClient == client) {


                        connectClient.send(JSONutils.modeEnter(service));
                    }
                } catch (Exception localException) {
                    localException.printStackTrace();
                }
            }
        }.start();

        super.onResume();
    }
    @Override
    protected void onPause() {
        if (client != null && client.isOpen()) {
            // Exit is sent before the socket is closed, because disconnectAllSocket nulls the
            // client.
            client.send(JSONutils.modeExit(service));

        }
        disconnectAllSocket();
        // The timer keeps ticking while paused, but its task returns at once, so no title
        // countdown or heartbeat runs.
        stopFlag = true;
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Loads a blank page to stop the stream before the WebView is destroyed.
        mVideoView.loadDataWithBaseURL(null, "","text/html", "utf-8",null);
        mVideoView.clearCache(true);
        mVideoView.destroy();
        mVideoView = null;
        // The timer is cancelled only here; onPause just sets stopFlag.
        timerShow.cancel();
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * Closes the current socket, and the finally block nulls it even if close throws, so later
     * isOpen checks see no client.
     */
    private void disconnectAllSocket() {
        try {
            if (client != null) {
                client.close();
            }
        } catch (Exception e){
            e.printStackTrace();
        } finally {
            client = null;
        }
    }



    /**
     * Gives the surrounding layout the same show-title-and-reset-countdown behaviour as the
     * WebView.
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
    }



    @Override
    public void onBackPressed() {

        finish();
    }

    @Override
    public void onClick(View view) {


        switch (view.getId()) {
            case R.id.hide_view:
                titleLayout.setVisibility(View.GONE);

                break;
            case R.id.left_button:

                finish();
                break;
            case R.id.video_take_photo:
                // getBitmap reports success as a boolean; on success the toast shows the save
                // folder from MainActivity.
                if(DisplayUtils.getBitmap(mVideoView))
                    Toast.makeText(getBaseContext(), getString(R.string.video_take_photo_text)+ MainActivity.photofile_path,Toast.LENGTH_LONG).show();
                else
                    Toast.makeText(getBaseContext(), R.string.save_fail,Toast.LENGTH_LONG).show();
                break;
            case R.id.contact_button:
                ContactDialog.createDialog(getFragmentManager());
                break;

        }
    }

    private boolean stopFlag = false;
    private int timerURL = 0;
    private boolean switchColorOpen = false;

    private boolean firstColorChange = true;

    private int cntTitle = 0;
    /**
     * Schedules a task on the Timer thread every 50 ms, starting immediately. After more than 500
     * ticks of visibility (about 25 s without a touch) it asks the handler to hide the title.
     * Every 10 ticks (500 ms) it posts MSG_HALF_SECOND.
     */
    private void SetTimerTaskShowHide(){
        timerShow.schedule(new TimerTask() {
            @Override
            public void run() {
                if(stopFlag){
                    return;
                }

                if (titleLayout.getVisibility() == View.VISIBLE) {
                    cntTitle++;
                    if (cntTitle > 500) {
                        Message message = new Message();
                        message.what = MSG_HIDE_VIDEO_TITLE;
                        mHandler.sendMessage(message);
                        cntTitle = 0;
                    }
                } else
                    cntTitle = 0;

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
     * The field initializer runs at construction, before onCreate schedules the task.
     */
    Timer timerShow = new Timer();
    private int selectMode = 0;
    private int selectModeBck = 0;


    /**
     * Splits the colour into 8-bit channels and ignores alpha. For example, 0xFF3366CC gives red
     * 51, green 102 and blue 204. It then publishes the same colour for LED indexes 0 and 1 in one
     * message.
     */
    private void onColorChanged(int color){


        int r = (color & 0xff0000) >> 16;
        int g = (color & 0xff00) >> 8;
        int b = (color & 0xff);

        try {

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("op", "publish");
            jsonObject.put("topic", "/sonar_controller/set_rgb");
            JSONObject jsonObject2 = new JSONObject();
            JSONArray jsonArray = new JSONArray();
            JSONObject jsonObject3 = new JSONObject();
            JSONObject jsonObject4 = new JSONObject();
            jsonObject3.put("index",0);
            jsonObject3.put("red",r);
            jsonObject3.put("green",g);
            jsonObject3.put("blue",b);
            jsonObject4.put("index",1);
            jsonObject4.put("red",r);
            jsonObject4.put("green",g);
            jsonObject4.put("blue",b);
            jsonArray.put(jsonObject3);
            jsonArray.put(jsonObject4);

            jsonObject2.put("states",jsonArray);
            jsonObject.put("msg", jsonObject2);
            String msg = jsonObject.toString();
            Log.i("hiwonder123",msg);
            client.send(msg);

        } catch (Exception localException) {

            localException.printStackTrace();
        }

    }


}
