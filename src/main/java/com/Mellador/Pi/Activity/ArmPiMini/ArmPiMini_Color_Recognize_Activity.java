/*
 * Shows the robot's camera stream in a WebView and controls the device's color recognition
 * function through RPC calls on port 9030. onResume loads the stream and sends LoadFunc with the
 * int parameter 2; the switch sends StartFunc or StopFunc; onPause and onDestroy send UnloadFunc.
 * A Timer ticks every 50 ms on its own thread and keeps counters for hiding the title bar, sending
 * a heartbeat and deferring LoadFunc. It reports through messages to mHandler, whose MsgCallBack
 * acts on the main thread. stopFlag freezes the timer's work from pause until the next resume, and
 * the photo button fetches a snapshot on a worker thread.
 */
package com.Mellador.Pi.Activity.ArmPiMini;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.Mellador.Pi.Activity.TonyPi.Tonypi_Set_Threshold_Activity;
import com.Mellador.Pi.GuidanceAtivity;
import com.Mellador.Pi.MainActivity;
import com.Mellador.Pi.R;
import com.Mellador.Pi.utils.DisplayUtils;
import com.Mellador.Pi.widget.ContactDialog;
import com.deng.netlibrary.netLib.ZyNetHttps;
import com.suke.widget.SwitchButton;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class ArmPiMini_Color_Recognize_Activity extends Activity implements View.OnClickListener {
    private WebView mVideoView;
    private Handler mHandler;//全局Handler,供整个类中使用
    public static final int MSG_HIDE_VIDEO_TITLE = 0x01;
    public static final int MSG_SEND_LOAD = 0x02;
    public static final int MSG_SEND_TASK = 0x03;
    public static final int MSG_HIDE_ATTITUDE = 0x04;
    public static final int MSG_HALF_SECOND = 0x05;
    public static final int MSG_DISTANCE_UPDATA = 0x06;
    public static final int MSG_PLAYTYPE_SUCCESS = 0x07;
    public static final int MSG_PLAYTYPE_FAIL = 0x08;
    private String _deviceIp = "";
    /**
     * Counts 50 ms ticks. On every tenth tick it is reset and a MSG_HALF_SECOND is sent, so one
     * message goes out about every 500 ms.
     */
    private int timerCnt = 0;
    /**
     * Counts MSG_HALF_SECOND messages. A Heartbeat RPC is sent once the count exceeds 5, which is
     * on every sixth message, roughly every 3 seconds.
     */
    private int Heartbeat = 0;
    private boolean m_TaskFlag;
    private int selectMode = 0;
    private int selectModeBck = 0;
    private TextView startFuncTv;
    private RelativeLayout titleLayout;
    /**
     * Ticks counted while the title bar is visible. Touches on the video reset it to restart the
     * hide countdown.
     */
    private int cntTitle = 0;
    /**
     * Created with the activity, so the same timer and thread serve the whole lifetime until
     * onDestroy cancels it.
     */
    Timer timerShow = new Timer();

    private TextView titleText;
    private  LinearLayout videoLayout;
    private  TextView instructionText;
    /**
     * Set true in onPause, onStop and onDestroy, and false in onResume. While it is true, timer
     * ticks return immediately and every counter holds its value.
     */
    private  boolean stopFlag = false;
    private  int timerURL = 0;
    /**
     * Lets onResume tell the first resume after creation apart from later ones.
     */
    private boolean firstCreate = true;
    /**
     * Set by a later onResume and cleared by the timer once the deferred LoadFunc message has been
     * sent.
     */
    private boolean delaySendLoad = false;
    private SwitchButton switchButton;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_switch_button_share_layout);
        // Created on the main thread in onCreate, so messages posted from the timer thread are
        // handled on the main thread. It must exist before SetTimerTaskShowHide starts the timer.
        mHandler = new Handler(new MsgCallBack());
        Intent intent = getIntent();
        _deviceIp = intent.getStringExtra("deviceip");
        titleLayout = (RelativeLayout)findViewById(R.id.titleView);

        mVideoView = (WebView) findViewById(R.id.video);
        // The initial zoom is the smaller of two percentages taken from the static screen size in
        // GuidanceAtivity. For example, a height of 720 gives scale1 = 150, and a width of 1280
        // gives scale2 = 1280·700/5760 ≈ 155.6, so setInitialScale(150) is used.
        double scale1 = GuidanceAtivity.screenHigh*100.00/480.00;
        double scale2 = GuidanceAtivity.screenWidth*100.00*7/(480.00*12);
        double min ;
        min = Math.min(scale1, scale2);
        mVideoView.setInitialScale((int)min);
        // Any touch on the video shows the title bar and restarts its hide countdown. Returning
        // true consumes the event, so the WebView itself gets no touch input.
        mVideoView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                titleLayout.setVisibility(View.VISIBLE);
                cntTitle = 0;
                return true;
            }
        });
        startFuncTv = (TextView)findViewById(R.id.start_func);
        startFuncTv.setText(R.string.start_recognition2);
        titleText = (TextView) findViewById(R.id.title_text);
        titleText.setText(R.string.armpi_mini_color_recognition);
        instructionText = (TextView) findViewById(R.id.instruction_text);
        instructionText.setText(R.string.color_recognition_tips);
        videoLayout = (LinearLayout) findViewById(R.id.video_layout);
        switchButton = (SwitchButton) findViewById(R.id.switch_button);
        switchButton.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SwitchButton view, boolean isChecked) {
                // Both branches call with type 5 and no parameters. Only the method name and the
                // toast text differ.
                if(isChecked){

                    postRpc("StartFunc",5,null,null,null);
                    Toast.makeText(getBaseContext(),R.string.start_recognition, Toast.LENGTH_SHORT).show();
                }else {

                    postRpc("StopFunc",5,null,null,null);
                    Toast.makeText(getBaseContext(),R.string.stop_recognition, Toast.LENGTH_SHORT).show();
                }
            }
        });

        setVideoViewTouch();
        SetTimerTaskShowHide();
    }


    @Override
    protected void onResume() {

        // The stream comes from port 8080 of the device, while RPC calls go to port 9030.
        String processURL = "http://" + _deviceIp;
        processURL = processURL +":8080/?action=stream?dummy=param.mjpg";
        mVideoView.loadUrl(processURL);
        stopFlag = false;
        // The first resume sends LoadFunc at once. A later resume instead sets delaySendLoad, so
        // the UnloadFunc sent in onPause goes out first and the timer sends LoadFunc about a
        // second after resuming.
        if(firstCreate) {
            firstCreate = false;
            int[] params = {2};
            postRpc("LoadFunc", 1,params ,null,null);
        }else {
            delaySendLoad = true;
        }
        super.onResume();
    }

    @Override
    protected void onPause() {
        stopFlag = true;
        postRpc("UnloadFunc",5,null,null,null);
        super.onPause();
    };

    @Override
    protected void onStop() {
        stopFlag = true;
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // stopFlag is set first so remaining timer ticks do nothing. The timer is cancelled and
        // queued handler messages are dropped after the WebView is released and set to null.
        stopFlag = true;
        postRpc("UnloadFunc",5,null,null,null);
        mVideoView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
        mVideoView.clearCache(true);
        mVideoView.destroy();
        mVideoView = null;
        timerShow.cancel();
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * Builds the URL from the device IP and port 9030, then passes the method name, this activity
     * as the tag, the numeric type and the three parameter arrays to the ZyNetHttps builder.
     * Callers pass null for unused arrays.
     */
    private void postRpc(String methodname,int type,int[] intparams,String[] strparams,float[] floatparams){
        String url = "http://" + _deviceIp;
        url = url +":9030/";
        ZyNetHttps.getInstances().newBuilder(url,methodname).tag(this).type(type)
                .params_array(intparams,strparams,floatparams).RPC();
    }

    public void setVideoViewTouch(){
        // Same behavior as the video's touch listener, applied to the surrounding layout.
        videoLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                titleLayout.setVisibility(View.VISIBLE);
                cntTitle = 0;
                return true;
            }
        });
    }

    /**
     * The next photo number is the largest number between the first "_" and the first double space
     * of each file name, plus one. For example, "IMG _07  12-30-00.jpg" gives 8. Files whose names
     * do not fit this pattern are skipped, and an empty or missing folder gives 1.
     */
    private void savePicture(){
        SimpleDateFormat formatter=new SimpleDateFormat ("HH-mm-ss");
        Date curDate=new Date(System.currentTimeMillis());
        String time = formatter.format(curDate);
        int index = DisplayUtils.nextPhotoNumber(new File(MainActivity.photofile_path));
        String picture_path = MainActivity.photofile_path +"/IMG _0"+index+"  "+time+".jpg";
        View view = getWindow().getDecorView();
        view.setDrawingCacheEnabled(true);
        view.buildDrawingCache();
        //截取欲保存的图片
        Bitmap bitmap = view.getDrawingCache();
        Rect frame = new Rect();
        getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
        int[] location = new int[2];
        mVideoView.getLocationOnScreen(location);
        try {
            bitmap = Bitmap.createBitmap(bitmap, location[0], location[1], mVideoView.getWidth(), mVideoView.getHeight());
            FileOutputStream stream = new FileOutputStream(picture_path);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
        } catch (FileNotFoundException e) {
            e.printStackTrace();

        } catch (IllegalArgumentException e) {

        }
        finally{
            view.destroyDrawingCache();
        }
    }
    private void getBitmap(){

        new Thread() {
            @Override
            public void run() {

                try {

                    // Runs on a new thread because it opens a network stream. Any exception,
                    // whether from the network, decoding or file access, is swallowed, and no
                    // toast is shown.
                    String url = "http://" + _deviceIp;
                    url = url + ":8080/?action=snapshot";
                    URL imageUrl = new URL(url);
                    InputStream is = imageUrl.openStream();
                    if (is != null) {
                        Bitmap bmp = BitmapFactory.decodeStream(is);
                        is.close();
                        // A stream that does not decode to an image ends the thread without
                        // writing a file.
                        if (bmp == null) return;

                        SimpleDateFormat formatter=new SimpleDateFormat ("HH-mm-ss");
                        Date curDate=new Date(System.currentTimeMillis());
                        String time = formatter.format(curDate);
                        int index = DisplayUtils.nextPhotoNumber(new File(MainActivity.photofile_path));
                            FileOutputStream photofile;
                            // Numbers below 10 get a leading zero. For example, 7 gives "IMG _07"
                            // and 12 gives "IMG _12". Two spaces and the HH-mm-ss time follow the
                            // number.
                            if(index <10){
                                photofile = new FileOutputStream(MainActivity.photofile_path+"/IMG _0"+ index +"  "+time+".jpg");
                            }else {
                                photofile = new FileOutputStream(MainActivity.photofile_path+"/IMG _"+ index +"  "+time+".jpg");
                            }
                        if (photofile != null) {

                            bmp.compress(Bitmap.CompressFormat.JPEG, 100, photofile);
                            try {
                                photofile.flush();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            try {
                                photofile.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            // Clears the reference once the stream is closed.
                            photofile = null;
                            // Toasts must be shown from the main thread, and this code runs on the
                            // worker thread.
                            runOnUiThread(() -> Toast.makeText(getBaseContext(),getString(R.string.video_take_photo_text) + MainActivity.photofile_path,Toast.LENGTH_LONG).show());
                        }

                    }
                } catch (Exception e) {

                }
            }
        }.start();
    }
    @Override
    public void onBackPressed() {
        // Finishing triggers onPause, which sends UnloadFunc.
        finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.left_button:
                postRpc("UnloadFunc",5,null,null,null);
                finish();
                break;
            case R.id.contact_button:
                ContactDialog.createDialog(getFragmentManager());
                break;
            // Only the IP is forwarded to the threshold screen; no device id is put in the intent.
            case R.id.goto_threshold_btn:
                Intent intent =new Intent();
                intent.putExtra("deviceip",_deviceIp);
                intent.setClass(getBaseContext(), Tonypi_Set_Threshold_Activity.class);
                startActivity(intent);
                break;
            case R.id.hide_view:
                titleLayout.setVisibility(View.GONE);
                break;
            case R.id.video_take_photo:
                getBitmap();
                // The confirmation is shown by the background thread once the photo is written.
                break;
            default:
                break;
        }

    }
    //定时任务：隐藏标题栏、心跳和延时加载
    private void SetTimerTaskShowHide() {
        // Starts at once and repeats every 50 ms on the timer's thread. View changes and RPC calls
        // are handed to mHandler as messages.
        timerShow.schedule(new TimerTask() {
            @Override
            public void run() {
                if(stopFlag)return;
                if(titleLayout.getVisibility()== View.VISIBLE) {
                    cntTitle ++;
                    // More than 500 ticks is about 25 seconds without a touch. The bar is then
                    // hidden through the handler because views may only change on the main thread.
                    if (cntTitle > 500) {
                        Message msg1 = new Message();
                        msg1.what = MSG_HIDE_VIDEO_TITLE;
                        mHandler.sendMessage(msg1);
                        cntTitle = 0;
                    }
                }else {
                    cntTitle = 0;
                }
                Message msg = new Message();
                msg.what = MSG_SEND_TASK;
                mHandler.sendMessage(msg);
                timerCnt ++;
                if (timerCnt >=10){
                    Message msg1 = new Message();
                    msg1.what = MSG_HALF_SECOND;
                    mHandler.sendMessage(msg1);
                    timerCnt = 0;
                }
                if(delaySendLoad){
                    timerURL ++;
                    // More than 20 ticks means LoadFunc is sent on the 21st tick, about 1.05 s
                    // after delaySendLoad was set.
                    if(timerURL > 20){
                        Message msg1 = new Message();
                        msg1.what = MSG_SEND_LOAD;
                        mHandler.sendMessage(msg1);
                        delaySendLoad = false;
                        timerURL = 0;
                    }
                }
            }
        }, 0, 50L);
    }

    class MsgCallBack implements Handler.Callback{
        @Override
        public boolean handleMessage(Message msg) {
            switch(msg.what){
                case MSG_HIDE_VIDEO_TITLE:
                    //关闭标题栏
                    titleLayout.setVisibility(View.GONE);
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
                case MSG_HALF_SECOND:
                    Heartbeat ++;
                    if (Heartbeat>5){
                        Log.d("hiwonder2", "color recognize heartbeat");
                        postRpc("Heartbeat",5,null,null,null);
                        Heartbeat = 0;
                    }
                    break;
                // Re-sends LoadFunc with parameter 2. If the switch is still on, it also sends
                // StartFunc, so recognition resumes in the state the switch shows.
                case MSG_SEND_LOAD:
                    int[] params = {2};
                    postRpc("LoadFunc", 1,params ,null,null);
                    if(switchButton.isChecked()){
                        postRpc("StartFunc",5,null,null,null);
                    }
                    break;
                default:
                    break;
            }
            return true;
        }
    }


}
