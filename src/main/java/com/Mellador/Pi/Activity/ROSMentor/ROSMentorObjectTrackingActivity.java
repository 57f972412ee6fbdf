/*
 * Implements the object-tracking screen: it shows the robot's processed camera stream in a
 * WebView, lets the user pick a target colour on that stream, and sends the choice to the robot
 * over a WebSocket. onResume loads the stream and opens the socket, then sends a mode-enter
 * request from a background thread. onPause closes the socket and pauses the 50 ms timer. A picked
 * point becomes a set_target_color call with coordinates scaled to 0..1, followed by repeated
 * get_target_color calls. Replies arrive on the socket thread and are passed to the UI thread
 * through mHandler, whose callback also sends a heartbeat every two seconds.
 */
package com.Mellador.Pi.Activity.ROSMentor;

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

//A controller for object tracking
public class ROSMentorObjectTrackingActivity  extends Activity implements View.OnClickListener {

    /*定义Handler*/
    private Handler mHandler;
    private WebView  mVideoView ;
    private TextView  titleTv;
    private RelativeLayout titleLayout;
    /**
     * Message codes handled by MsgCallBack; the timer task posts the hide-title and half-second
     * codes, and handleRecvMsg posts the two get-colour codes.
     */
    public static final  int  MSG_HIDE_VIDEO_TITLE = 1;
    public static final  int  MSG_HIDE_HANDSHAKE = 2;
    public static final  int  MSG_SEND_TASK = 3;
    public static final  int  MSG_HIDE_ATTITUDE = 4;
    public static final  int  MSG_HALF_SECOND = 5;
    public static final  int  MSG_DISTANCE_UPDATA = 6;
    public static final  int  MSG_PLAYTYPE_SUCCESS = 7;
    public static final  int  MSG_PLAYTYPE_FAIL = 8;
    public static final  int  MSG_COUNT_CHANGE = 9;
    public static final  int  MSG_HIDE_COUNT = 10;
    public static final  int  MSG_GET_COLOR_SUCCESS = 11;
    public static final  int  MSG_GET_COLOR_FAIL = 12;



    private String url ;
    /**
     * Flipped by each MSG_SEND_TASK message.
     */
    private boolean m_TaskFlag ;

    private String _deviceIp = "";
    private String _deviceId = "";

    /**
     * Counts 50 ms timer ticks; at 10 ticks (500 ms) MSG_HALF_SECOND is posted and the count
     * restarts. A successful colour reply also resets it.
     */
    private int timerCnt = 0;
    /**
     * Counts half-second messages; at 4 (two seconds) a heartbeat goes out and the count restarts.
     */
    private int  Heartbeat = 0;
    private int selectMode = 0;
    private int selectModeBck = 0;
    /**
     * Ticks that the title bar has been visible; touches reset it, and after more than 500 ticks
     * (about 25 s) the bar is hidden.
     */
    private int cntTitle = 0;

    Timer  timerShow = new Timer();
    /**
     * Set in onPause and cleared in onResume; while true the timer task returns at once, but the
     * Timer itself keeps running until onDestroy.
     */
    private boolean  stopFlag = false ;
    private int  timerURL = 0;
    /**
     * Set just before onResume resets the switch, so the switch listener ignores that reset and
     * does not send a stop command to the robot.
     */
    private boolean resumeSetCheck = false;
    JWebSocketClient  client ;
    /**
     * Service name passed to the JSONutils builders for mode enter, mode exit, running and
     * heartbeat messages.
     */
    private String service = "object_tracking";
    private ColorCircle  colorCircle;
    private SeekBar colorSeek;
    private TextView colorThresholdValueTv;
    private float preX = 0;
    private float preY = 0;
    private Button getColorBtn;
    /**
     * True while the colour picker is shown; only then do moves on the video move the picker.
     */
    private boolean startGetColor = false;
    private LinearLayout videoLayout;
    private ImageView circlePicker;
    private Bitmap bmp;
    private FileOutputStream photofile;

    private int startGetColorCnt = 0;
    /**
     * Written by the socket thread in handleRecvMsg and read by the retry thread started on colour
     * confirm, which stops retrying once it is true.
     */
    private boolean hasGetColor = false;
    private int curColor;
    private int red;
    private int green;
    private int blue;
    /**
     * Colour threshold, 0.05 to at most 1.05 as progress+5 over 100; kept in SharedPreferences
     * under rosmentor_follow_color.
     */
    private double colorValue = 0.35;
    /**
     * Sampling point in WebView pixels, relative to its top-left; sent on confirm by sendColorXY.
     */
    private float colorX = 0;
    private float colorY = 0;
    private int offsetX = 0;

    /**
     * Vertical distance in pixels between the touch point and the point that is sampled.
     */
    private int offsetY = 80;
    private int videoWidth = 0;
    private int videoHeight = 0;
    /**
     * Width-to-height ratio of the camera image; onCreate replaces this default with
     * video_Width/video_Height.
     */
    private double adjustValue = 1.33;
    /**
     * Camera resolution, defaulting to 640x480 when CalcTool returns -1 for this device.
     */
    private int video_Width=640;
    private int video_Height=480;


    private SwitchButton switchButton;
    private LinearLayout countDownLayout;
    private TextView countDownTv;//倒计时文本
    private LinearLayout instructionLayout;
    private SharedPreferences sp;

    /**
     * Wires up the views, reads the camera size for the device, scales the WebView to fit,
     * restores the saved threshold and starts the 50 ms timer. Nothing is connected here; the
     * socket and stream start in onResume.
     */
    @Override
    protected  void  onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_get_color_object_tracking);
        mHandler = new Handler(new MsgCallBack());
        Intent intent = getIntent();
        _deviceIp = intent.getStringExtra("deviceip");
        _deviceId = intent.getStringExtra("deviceid");

        titleTv = (TextView)findViewById(R.id.title_text);
        titleTv.setText(R.string.object_track);
        titleLayout = (RelativeLayout) findViewById(R.id.titleView);//标题

        video_Width = CalcTool.getDeviceCameraWidth(_deviceId);
        video_Height = CalcTool.getDeviceCameraHeight(_deviceId);
        if(video_Width==-1)video_Width=640;
        if(video_Height==-1)video_Height=480;
        // Example: 640x480 gives 1.333; this ratio turns the view's height into the video width
        // used for hit tests and coordinate scaling.
        adjustValue = video_Width*1.0/video_Height;
        Log.i("hiwonder333","adjustvalue:"+adjustValue);


        mVideoView = (WebView) findViewById(R.id.video);//直播
        // Initial WebView zoom in percent, taking the smaller of the height fit and the width fit.
        // Example: screenHigh 1080 and video height 480 give 1030*100/480 ≈ 214.6; screenWidth
        // 2340 and video width 640 give 702000/2688 ≈ 261.2; 214 is used.
        double minRate = Math.min(((MainActivity.screenHigh-50)*100.0/(video_Height)),((MainActivity.screenWidth*3)*100.0/(video_Width*4.2)));
        mVideoView.setInitialScale((int)minRate);
        colorCircle=(ColorCircle)findViewById(R.id.color_circle);//颜色选择圆圈
        videoLayout=(LinearLayout)findViewById(R.id.video_layout);//视频布局
        getColorBtn=(Button)findViewById(R.id.choose_color_btn);//取色按钮
        countDownLayout=(LinearLayout)findViewById(R.id.count_down_layout);//倒计时布局
        countDownTv=(TextView)findViewById(R.id.count_down_tv);//倒计时文本
        circlePicker=(ImageView)findViewById(R.id.circle_picker);//圆形取色器
        instructionLayout=(LinearLayout)findViewById(R.id.instruction_layout);//小提示布局
        switchButton=(SwitchButton)findViewById(R.id.switch_button);//开关按钮
        switchButton.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SwitchButton view, boolean isChecked) {
                // Switching on sends a running=true request only when the socket is open. It also
                // clears resumeSetCheck, so a later switch-off is handled as normal.
                if(isChecked){//开始追踪
                    if(client!=null&&client.isOpen()){
                        client.send(JSONutils.sendRunning(service,true));
                        Toast.makeText(getBaseContext(),R.string.start_tracking, Toast.LENGTH_SHORT).show();
                    }
                    resumeSetCheck=false;
                }else{
                    //判断resumeSetCheck为true的时候直接返回，不然会发命令给机器人
                    if(resumeSetCheck){
                        //设置false 下次开关有效
                        resumeSetCheck=false;
                        return;
                    }

                    // A real switch-off hides the colour swatch and sends running=false.
                    colorCircle.setVisibility(View.INVISIBLE);
                    if(client!=null&&client.isOpen()){
                        client.send(JSONutils.sendRunning(service,false));
                        Toast.makeText(getBaseContext(),R.string.stop, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        sp = getSharedPreferences("rosmentor",MODE_PRIVATE);
        // The stored float is widened to double and rounded to two places so the label does not
        // show float error such as 0.3499999940395355.
        colorValue = (double)sp.getFloat("rosmentor_follow_color",0.35f);
        colorValue=keep2DoubleValue(colorValue);

        colorThresholdValueTv = (TextView)findViewById(R.id.color_threshold_tv);
        colorSeek = (SeekBar) findViewById(R.id.color_seekbar);
        colorThresholdValueTv.setText(String.valueOf(colorValue));
        // Inverse of the listener's mapping: 0.35 gives round(35)-5 = progress 30. The listener
        // runs on this call too and saves the same value again.
        colorSeek.setProgress((int)Math.round(colorValue*100)-5);
        colorSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Example: progress 30 shows 0.35. Each step is committed to preferences at once,
                // but the robot gets the new value only when the drag ends.
                colorThresholdValueTv.setText(String.valueOf(keep2DoubleValue((progress+5)/100.0)));
                colorValue = (progress+5)/100.0;

                sp.edit().putFloat("rosmentor_follow_color",(float)colorValue).commit();

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                //发送颜色阈值指令
                sendColorThreshold(colorValue);

            }
        });

        setVideoViewTouch();
        SetTimerTaskShowHide();
    }

    /**
     * A new socket is built on every resume because onPause closes the old one and sets the field
     * to null.
     */
    @Override
    protected  void  onResume() {
        url = "http://" ;
        // MJPEG-style stream from the robot's web video server on port 8080; the topic is the
        // tracking result image.
        url = url + _deviceIp + ":8080/stream?topic=/object_tracking/image_result";
        mVideoView.loadUrl(url);
        stopFlag = false;
        // rosbridge-style WebSocket endpoint on port 9090 that carries the call_service requests
        // built below.
        URI uri = URI.create("ws://" + _deviceIp+ ":9090");

        //初始化socket
        resumeSetCheck=true;
        switchButton.setChecked(false);
        client = new JWebSocketClient(uri) {
            @Override
            public void onMessage(String message) {
                Log.e("JWebSClientService", message);
                // Runs on the socket's thread; handleRecvMsg only changes fields and posts
                // messages, so no views are touched here.
                handleRecvMsg(message);
            }
        };
        new Thread("sendThread"){
            public void run(){
                try{
                    // connectBlocking would stall the UI thread, so it runs here. Mode enter is
                    // sent only if the connection opened, and any failure is just logged.
                    client.connectBlocking();
                    if(client!=null&&client.isOpen()){
                        client.send(JSONutils.modeEnter(service));
                    }
                }catch(Exception e){
                    e.printStackTrace();
                }
            }
        }.start();
        super.onResume();
    }


    @Override
    protected  void  onPause() {
        // The socket is closed on pause, so no heartbeat or command goes out while the screen is
        // hidden.
        disconnectAllSocket();
        stopFlag = true;

        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();

    }

    @Override
    protected  void  onDestroy() {
        // Loading blank content before destroy ends the open stream request; the Timer is
        // cancelled and pending messages are removed so no callback runs against the destroyed
        // views.
        mVideoView.loadDataWithBaseURL(null,"","text/html", "utf-8",null);
        mVideoView.clearCache(true);
        mVideoView.destroy();
        mVideoView = null;


        timerShow.cancel();
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * Handles get_target_color replies whose message is "R,G,B" decimal text. Example: "255,128,0"
     * packs to 0xFFFF8000 with full alpha. A reply with any other number of parts posts the fail
     * message. A reply with success=false, or one that cannot be parsed, is ignored.
     */
    private void handleRecvMsg(String recvMsg)  {
        Log.d("hiwonder123",recvMsg);
        try {
            JSONObject jsonObject = new JSONObject(recvMsg);
            String service = jsonObject.getString("service");

            if(service.contains("get_target_color")){
                JSONObject jsonObjectValues = jsonObject.getJSONObject("values");
                Boolean flag = jsonObjectValues.getBoolean("success");
                String msg = jsonObjectValues.getString("message");
                if(flag){
                    //返回颜色值
                    String[]  strArray =   msg.split(",");
                    if(strArray.length==3){
                        int colorValue = 0xff000000 | ( Integer.parseInt( strArray[0]) <<16)|( Integer.parseInt( strArray[1]) <<8)
                        |  Integer.parseInt( strArray[2]);
                        onColorChanged(colorValue);
                        // Set only after curColor has been updated, so the retry thread stops and
                        // the UI handler shows the new colour.
                        hasGetColor = true;
                        Message msgg = new Message();
                        msgg.what = MSG_GET_COLOR_SUCCESS;
                        mHandler.sendMessage(msgg);
                        timerCnt=0;
                    }else {
                        Message msgg = new Message();
                        msgg.what = MSG_GET_COLOR_FAIL;
                        mHandler.sendMessage(msgg);
                    }
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Touching the layout outside the WebView shows the title bar and consumes the event. Touches
     * on the WebView show the bar unless picking is active, and always return false so the WebView
     * still gets them.
     */
    public void setVideoViewTouch(){
        videoLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                titleLayout.setVisibility(View.VISIBLE);
                cntTitle=0;
                return true;
            }
        });
        mVideoView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if(!startGetColor){
                    titleLayout.setVisibility(View.VISIBLE);
                    cntTitle=0;
                    return false;
                }
                Log.i("hiwonder5","w:"+v.getWidth()+"----h:"+v.getHeight());
                Log.i("hiwonder5","x:"+event.getX()+"----y:"+event.getY());
                Log.i("hiwonder5","videoLeft:"+mVideoView.getLeft()+"----videoTop:"+mVideoView.getTop()+
                        "---videoRight:"+mVideoView.getRight()+"---videoBottom:"+mVideoView.getBottom());
                Log.i("hiwonder5","width:"+MainActivity.screenWidth+"----height:"+MainActivity.screenHigh);

                // The drawn video width comes from the view height times the aspect ratio, not
                // from the view width, because the scaled stream may not fill the WebView across.
                videoHeight = mVideoView.getBottom()-mVideoView.getTop();
                videoWidth = (int) ((mVideoView.getBottom()-mVideoView.getTop())*adjustValue);

                Log.i("hiwonder5","video_width:"+videoWidth+"----video_height:"+videoHeight);
                switch (event.getAction()){
                    case MotionEvent.ACTION_DOWN:
                        break;
                    case MotionEvent.ACTION_MOVE:
                        //表述不恰当，实际上是减去自定义改变的offsety，因为是取色的y
                        if(pointInRect(event.getX(),event.getY(),0,0
                                ,videoWidth-25,videoHeight+offsetY-25)){
                            // The picker is drawn 25 px left of and offsetY+25 px above the touch;
                            // near the top edge it is pinned to the view's top.
                            float setX = event.getX()+ mVideoView.getLeft()-25;

                            float setY;
                            if(event.getY()<offsetY+25){
                                setY = mVideoView.getTop();
                            }else{
                                setY = event.getY()+mVideoView.getTop()-25-offsetY;
                            }
                            circlePicker.setX(setX>0?setX:mVideoView.getLeft());
                            circlePicker.setY(setY>0?setY:mVideoView.getTop());
                            colorX =event.getX();
                            // The sampled y is the touch y minus offsetY, but never less than 25.
                            // Example: y=300 gives 220, and y=90 gives 25.
                            colorY = event.getY()-offsetY>25?event.getY()-offsetY:25;
                            Log.i("hiwonder5","区域里");
                        }else {
                            Log.i("hiwonder5","区域外 ");
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        break;
                }
                return false;
            }
        });



    }

    /**
     * Turns view pixels into fractions of the drawn video, rounded to two places. Example: view
     * height 600 and ratio 1.333 give videoWidth 800, so a point at (400, 300) is sent as x=0.5,
     * y=0.5.
     */
    private void sendColorXY(float x,float y) {
        //发射颜色命令
        preX = x;
        preY = y;
        // Cleared before the request so a colour reply from an earlier pick cannot end the coming
        // retry loop.
        hasGetColor = false;
        // Sizes are filled here if no move event has set them yet.
        if(videoWidth==0||videoHeight==0){
            videoHeight = mVideoView.getBottom()-mVideoView.getTop();
            videoWidth = (int) ((mVideoView.getBottom()-mVideoView.getTop())*adjustValue);
        }
        double xx= x/videoWidth;
        double yy= y/videoHeight;


        xx=keep2DoubleValue(xx);
        yy=keep2DoubleValue(yy);
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("op", "call_service");
            jsonObject.put("service", "/object_tracking/set_target_color");

            JSONObject argsObject = new JSONObject();
            JSONObject dataObject = new JSONObject();
            dataObject.put("x",xx);
            dataObject.put("y",yy);
            dataObject.put("z", 0);
            argsObject.put("data",dataObject);

            jsonObject.put("args",argsObject);
            Log.i("hiwonder123", jsonObject.toString());

            if(client!=null&&client.isOpen()){
                client.send(jsonObject.toString());
            }

        } catch (Exception e) {
        }

    }

    /**
     * Sends set_target_color with x and y both -1 and z 0, in the same shape as sendColorXY.
     */
    private void sendClearColor() {
        //发射颜色命令
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("op", "call_service");
            jsonObject.put("service", "/object_tracking/set_target_color");

            JSONObject argsObject = new JSONObject();
            JSONObject dataObject = new JSONObject();
            dataObject.put("x",-1);
            dataObject.put("y",-1);
            dataObject.put("z", 0);
            argsObject.put("data",dataObject);

            jsonObject.put("args",argsObject);
            Log.i("hiwonder123", jsonObject.toString());

            if(client!=null&&client.isOpen()){
                client.send(jsonObject.toString());
            }

        } catch (Exception e) {

        }
    }

    /**
     * 发送获取颜色的命令
      */
    private void sendGetColorCmd() {
        //发射颜色命令
        try {
            // The request has an empty args object; the reply is handled in handleRecvMsg.
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("op", "call_service");
            jsonObject.put("service", "/object_tracking/get_target_color");

            JSONObject argsObject = new JSONObject();



            jsonObject.put("args",argsObject);
            Log.i("hiwonder123", jsonObject.toString());

            if(client!=null&&client.isOpen()){
                client.send(jsonObject.toString());
            }

        } catch (Exception e) {
        }
    }

    /**
     * Sends the threshold as a bare number in args.data; nothing is sent when the socket is
     * closed.
     */
    private void sendColorThreshold(double progress) {

        //发射颜色命令
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("op", "call_service");
            jsonObject.put("service", "/object_tracking/set_threshold");

            JSONObject argsObject = new JSONObject();

            argsObject.put("data",progress);


            jsonObject.put("args",argsObject);
            Log.i("hiwonder123", jsonObject.toString());

            if(client!=null&&client.isOpen()){
                client.send(jsonObject.toString());
            }

        } catch (Exception e) {
        }
    }



    /**
     * Rounds half-up to two decimals. new BigDecimal(x) uses the exact binary value of the double,
     * so 0.125 becomes 0.13, but a double stored just under a half rounds down. NaN or infinity
     * throw in the constructor, and x is then returned unchanged.
     */
    private double keep2DoubleValue(double x){
        double result ;
        try {
            BigDecimal b = new BigDecimal(x);
            result =  b.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
            return result;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return x;
    }

    /**
     * The field is set to null even if close throws, so every later send sees null and is skipped
     * until onResume makes a new client.
     */
    private void disconnectAllSocket(){
        try{
            if(client!=null) {
                client.close();
            }
        }catch(Exception e){
            e.printStackTrace();
        }finally{
            client = null;
        }
    }

    @Override
    public void onBackPressed() {

        // Mode exit is sent before leaving so the robot stops the tracking mode. If the socket is
        // closed, the screen still finishes.
        if(client!=null&&client.isOpen()){
            client.send(JSONutils.modeExit(service));
        }
        finish();
    }


    /**
     * Click targets are wired outside this class; the ids handled here are the back, help,
     * snapshot, colour, contact and hide-title buttons.
     */
    @Override
    public void  onClick(View v){

        switch(v.getId()){
            case R.id.left_button:
                if(client!=null&&client.isOpen()){
                    client.send(JSONutils.modeExit(service));
                }
                finish();
                break;
            case R.id.instruction_btn://打开小提示对话框
                NormalInstructionDialog.createDialog(getFragmentManager(),getString(R.string.select_color_tip));
                break;

            case R.id.video_take_photo:
                // DisplayUtils.getBitmap reports whether the WebView image was saved; the success
                // toast shows the save folder from MainActivity.
                if(DisplayUtils.getBitmap(mVideoView)){
                    Toast.makeText(getBaseContext(), getString(R.string.video_take_photo_text)+ MainActivity.photofile_path, Toast.LENGTH_LONG).show();
                }
                else {
                    Toast.makeText(getBaseContext(), R.string.save_fail, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.choose_color_btn:

                // The first press starts picking with the point at the WebView's centre, the
                // picker shifted by the same 25 px used in the touch handler. The second press
                // confirms and sends that point.
                if(!startGetColor){//开始取色
                    startGetColor = true;
                    getColorBtn.setText(R.string.confirm_color);
                    getColorBtn.setBackground(getDrawable(R.drawable.rec_deeper_button_pressed));
                    circlePicker.setVisibility(View.VISIBLE);
                    colorX = mVideoView.getWidth()/2;
                    colorY = mVideoView.getHeight()/2;
                    circlePicker.setX(colorX-25);
                    circlePicker.setY(colorY-25);
                }else{//确认颜色
                    circlePicker.setVisibility(View.INVISIBLE);
                    startGetColor = false;
                    getColorBtn.setBackground(getDrawable(R.drawable.rec_button_unpress_orange));
                    getColorBtn.setText(R.string.get_color);
                    sendColorXY(colorX,colorY);


                    // The robot is given two seconds to take the colour. Then get_target_color is
                    // asked up to three times, 600 ms apart, stopping once the reply handler sets
                    // hasGetColor. The longest wait is 2 s + 3 × 0.6 s = 3.8 s.
                    new Thread("sendThread"){
                        public void run(){
                            try{
                                Thread.sleep(2000);
                                for(int i=0;i<3;i++){
                                    sendGetColorCmd();
                                    Thread.sleep(600);
                                    if(hasGetColor){
                                        hasGetColor = false;
                                        return;
                                    }
                                }
                            }catch(Exception e){

                            }
                        }
                    }.start();
                }
                break;


            case R.id.contact_button:
                ContactDialog.createDialog(getFragmentManager());
                break;

            case R.id.hide_view:
                titleLayout.setVisibility(View.GONE);
                break;

        }
    }


    /**
     *
     * @param color  颜色 int
     */
    public void onColorChanged(int color) {

        // Unpacks the 0xAARRGGBB value into 0..255 channels. Example: 0xFFFF8000 gives 255, 128,
        // 0.
        red=(0x00ff0000 & color)>>16;
        green=(0x0000ff00 & color)>>8;
        blue=(0x000000ff & color);

        Log.d("hiwonder2","R : = "+red);
        Log.d("hiwonder2","G : = "+green);
        Log.d("hiwonder2","B : = "+blue);
        curColor = color;

    }

    /**
     * Runs on the UI thread for every message posted to mHandler. Codes that need no work just
     * break, and each message is reported as handled.
     */
    class MsgCallBack implements Handler.Callback{
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what){
                case  MSG_HIDE_VIDEO_TITLE:
                    titleLayout.setVisibility(View.GONE);
                    break;
                case  MSG_HIDE_HANDSHAKE:
                    break;
                case  MSG_SEND_TASK:
                    // Equivalent to negation: each message flips the flag.
                    m_TaskFlag =  m_TaskFlag ? false : true;
                    break;
                case  MSG_HIDE_ATTITUDE:
                    break;
                case  MSG_HALF_SECOND:

                    // A half-second message comes every 10 timer ticks and a heartbeat every 4
                    // messages, so one goes out about every two seconds while the socket is open.
                    Heartbeat++;
                    if(Heartbeat>=4){
                        //发心跳
                        if(client!=null&&client.isOpen()){
                            client.send(JSONutils.sendHeartBeat(service));
                        }
                        Heartbeat = 0;
                    }
                    break;
                case  MSG_DISTANCE_UPDATA:
                    break;
                case  MSG_PLAYTYPE_SUCCESS:
                    // A success keeps the current selectMode as the backup; a failure restores the
                    // backup.
                    selectModeBck = selectMode;
                    break;
                case  MSG_PLAYTYPE_FAIL:
                    selectMode = selectModeBck;
                    break;

                case MSG_COUNT_CHANGE:
                    // Whole seconds left from a 5 s countdown in 20-count steps. Example: 45 gives
                    // 5-2 = "3s".
                    countDownTv.setText(String.valueOf(5-(startGetColorCnt/20))+"s");
                    break;

                case MSG_HIDE_COUNT:
                    countDownLayout.setVisibility(View.GONE);
                    instructionLayout.setVisibility(View.VISIBLE);
                    break;

                case MSG_GET_COLOR_SUCCESS:
                    colorCircle.setVisibility(View.VISIBLE);
                    // curColor was set by onColorChanged on the socket thread before this message
                    // was posted.
                    colorCircle.setCircleColor(curColor);
                    Toast.makeText(getBaseContext(),R.string.getting_color_success, Toast.LENGTH_SHORT).show();
                    break;

                case MSG_GET_COLOR_FAIL:
                    Toast.makeText(getBaseContext(),R.string.getting_color_failed, Toast.LENGTH_SHORT).show();
                    break;
            }
            return true;
        }
    }

    /**
     * Starts at once and repeats every 50 ms on the Timer's own thread. It only counts and posts
     * messages to mHandler, apart from reading the title bar's visibility.
     */
    private void SetTimerTaskShowHide(){

        timerShow.schedule( new TimerTask( ) {
            @Override
            public void run ( ) {
                if(stopFlag)return;
                //隐藏视频标题


                if(titleLayout.getVisibility()==View.VISIBLE){
                    cntTitle++;
                    // More than 500 ticks of 50 ms is about 25 s of a visible title bar with no
                    // touch.
                    if(cntTitle>500){
                        Message message = new Message();
                        message.what = MSG_HIDE_VIDEO_TITLE;
                        mHandler.sendMessage(message);
                        cntTitle = 0;
                    }
                }else {
                    cntTitle  = 0;
                }


                timerCnt++;
                if(timerCnt>=10){
                    Message message = new Message();
                    message.what = MSG_HALF_SECOND;
                    mHandler.sendMessage(message);

                    timerCnt = 0;
                }


            }

        }, 0, 50 );
    }

    /**
     * 判断点是否在矩形内
     * @param x  点的x
     * @param y  点的y
     * @param left  区域左上角x
     * @param top   区域左上角y
     * @param right  区域右下角x
     * @param bottom   区域右下角y
     * @return true 点在区域内
     */
    private boolean pointInRect(float x,float y,float left,float top,float right,float bottom){
        // Bounds are inclusive, so a point on any edge counts as inside.
        if(x<left) return false;
        if(x>right) return false;
        if(y<top) return false;
        if(y>bottom) return false;
        return true;
    }

    /**
     * 判断点是否在矩形内
     * @param x  点的x
     * @param y  点的y
     * @param videoW  视频的宽
     * @param videoH  视频的高
     * @return true 点在区域内
     */
    private boolean pointInRect(float x,float y,int videoW,int videoH){
        // Same inclusive test with the rectangle anchored at 0,0 and sized videoW by videoH.
        if(x<0) return false;
        if(x>videoW) return false;
        if(y<0) return false;
        if(y>videoH) return false;
        return true;
    }


}
