/*
 * Shows a robot's face-detection video and controls its face_detect service over a WebSocket.
 * onResume loads the camera stream into a WebView and opens a new WebSocket on port 9090. Once
 * that socket connects, a background thread sends the enter call. The detection switch sends
 * set_running true or false, and leaving the screen by back or the left button first sends a
 * zero-velocity command and then the exit call. A 50 ms Timer posts messages to a main-thread
 * Handler, which hides the title bar after a period without touches and sends periodic heartbeats.
 * The photo button fetches one snapshot frame and writes it as a numbered JPEG into the app's
 * photo folder.
 */
package com.Mellador.Pi.Activity.Puppy;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.Mellador.Pi.GuidanceAtivity;
import com.Mellador.Pi.MainActivity;
import com.Mellador.Pi.R;
import com.Mellador.Pi.connect.JWebSocketClient;
import com.Mellador.Pi.utils.DisplayUtils;
import com.Mellador.Pi.utils.JSONutils;
import com.Mellador.Pi.utils.Toast_xiaomi;
import com.Mellador.Pi.widget.ContactDialog;
import com.suke.widget.SwitchButton;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class PuppyPi_Face_Detection_Activity extends Activity implements View.OnTouchListener,View.OnClickListener {
    private EditText et_send;
    private EditText et_receive;
    private boolean m_TaskFlag;
    /**
     * Message codes for mHandler. The timer posts MSG_HIDE_VIDEO_TITLE, MSG_SEND_TASK,
     * MSG_HALF_SECOND and MSG_HIDE_HANDSHAKE, and MsgCallBack acts on codes 1, 3, 5, 7 and 8.
     */
    public static final int MSG_HIDE_VIDEO_TITLE = 1;
    public static final int MSG_HIDE_HANDSHAKE = 2;
    public static final int MSG_SEND_TASK = 3;
    public static final int MSG_HIDE_ATTITUDE = 4;
    public static final int MSG_HALF_SECOND = 5;
    public static final int MSG_DISTANCE_UPDATA = 6;
    public static final int MSG_PLAYTYPE_SUCCESS = 7;
    public static final int MSG_PLAYTYPE_FAIL = 8;
    private WebView mVideoView;
    private EditText et_authorization;
    /**
     * Filled from the "deviceip" intent extra in onCreate and used to build the stream, snapshot
     * and WebSocket addresses.
     */
    private String _deviceIp = ""; // 设备IP
    private ImageView gifImageView;
    private Handler mHandler;
    private int first_time=0;
    private LinearLayout placeholder;
    private SwitchButton switch_open;
    /**
     * Replaced with a new instance on every onResume and closed in onPause. The connection opens
     * asynchronously, so every send first checks for null and isOpen, and a command sent before
     * the socket connects is dropped.
     */
    JWebSocketClient client;
    SharedPreferences sp;
    private RelativeLayout titleLayout;

    private SwitchButton switchButton;
    private LinearLayout videoLayout;
    private boolean connectModeData=false;
    private int timerCnt=0;
    private int timerURL=0;
    private int halfTimerCnt=0;
    private int Instruction_number=0;
    /**
     * MSG_PLAYTYPE_SUCCESS copies selectMode into selectModeBck, and MSG_PLAYTYPE_FAIL restores
     * selectMode from it.
     */
    private int selectMode=0;
    private int selectModeBck=0;
    private int cntTitle=0;
    private boolean startCntFlag=false;
    private int timerCntButton=0;
    /**
     * One timer is created with the activity and cancelled only in onDestroy. While paused it
     * keeps ticking, but stopFlag makes each tick return at once.
     */
    Timer timerShow = new Timer();
    private boolean stopFlag=false;
    private int indexCustom=0;//自定义编号
    private int Heartbeat=0;
    private boolean url_one=false;
    private String url;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_puppypi_face_detection);
        Log.e( "VideoActivity", "onCreate");
        mHandler = new Handler(new MsgCallBack());
        titleLayout = (RelativeLayout) findViewById(R.id.titleView);
        mVideoView = (WebView) findViewById(R.id.video);
        // For example, screenHigh 1080 gives 1080*100/480 = 225, and screenWidth 2400 gives
        // 2400*700/5760 ≈ 291.7. The smaller value, 225, becomes the initial scale in percent.
        double zoom = (Math.min(((double) GuidanceAtivity.screenHigh * 100)/480,((double) GuidanceAtivity.screenWidth * 7 *100)/((double)5760)));
        mVideoView.setInitialScale((int)zoom);//自适应屏幕
        videoLayout = (LinearLayout) findViewById(R.id.video_layout);
        switchButton = (SwitchButton) findViewById(R.id.switch_button);
        //视频识别开关
        switchButton.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SwitchButton view, boolean isChecked) {
                if (isChecked){
                    // 开始识别
                    if (null != client && client.isOpen()){
                        client.send(JSONutils.send_data( "call_service", "face_detect/set_running","true"));
                    }
                    Toast.makeText(getBaseContext(), R.string.start_detect, Toast.LENGTH_SHORT).show();
                }else {
                    //关闭识别
                    if (null != client && client.isOpen()){
                        client.send(JSONutils.send_data( "call_service", "face_detect/set_running","false"));
                    }
                    Toast.makeText(getBaseContext(), R.string.stop_detect, Toast.LENGTH_SHORT).show();
                }
            }
        });

        _deviceIp = getIntent().getStringExtra("deviceip");
        setVideoViewTouch();
        // Starts the 50 ms tick before the first onResume. stopFlag starts false, so ticks do
        // their work right away.
        SetTimerTaskShowHide();//设置时间定时器

    }
    @Override
    protected void onResume() {
        // Rebuilt from scratch on each resume, so the address is not appended to twice after pause
        // and resume.
        url="http://";

        url+=_deviceIp;
        url+=":8080/stream?topic=/face_detect/image_result";
        mVideoView.loadUrl(url);
        stopFlag=false;
        URI uri = URI.create("ws://" + _deviceIp + ":9090");
        client = new JWebSocketClient(uri) {
            @Override
            public void onMessage(String message) {
                Log.e("JWebSClientService", message);
            }
        };
        // connectBlocking waits for the handshake, so it runs off the main thread. The enter call
        // is only sent once the socket is open.
        new Thread("sendThread") {
            public void run() {
                try {
                    client.connectBlocking();
                    if (null != client && client.isOpen()){
                        client.send(JSONutils.send( "call_service", "face_detect/enter"));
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
        // Closing here, together with stopFlag, stops heartbeats and sends while the activity is
        // in the background. onResume then opens a fresh client.
        if (client != null) client.close();
        stopFlag=true;
        super.onPause();

    }
    @Override
    protected void onStop() {
        super.onStop();
    }
    @Override
    protected void onDestroy() {

        // Loading an empty page stops the stream before the WebView is destroyed.
        mVideoView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
        mVideoView.clearCache(true);
        mVideoView.destroy();
        mVideoView = null;
        // Cancelling the timer and clearing pending messages keeps a queued message from touching
        // views after destroy.
        timerShow.cancel ();
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }



    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Pressing resets timerCntButton and starts the press state, and releasing clears it.
        // Returning false leaves the event to other handlers.
        if (event.getAction() == MotionEvent.ACTION_DOWN){
            startCntFlag=true;
            timerCntButton=0;
        }else  if (event.getAction() == MotionEvent.ACTION_UP){
            startCntFlag=false;
            timerCntButton=0;
        }

        return false;
    }

    public void setVideoViewTouch(){
        // A touch anywhere on the video area shows the title bar and restarts its hide countdown.
        // Returning true consumes the event, so the WebView does not scroll or zoom.
        videoLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Log.d("niubility", "点点点");
                titleLayout.setVisibility(View.VISIBLE);
                cntTitle=0;
                return true;
            }
        });
        mVideoView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                titleLayout.setVisibility(View.VISIBLE);
                cntTitle=0;
                return true;
            }
        });
    }
    private void getBitmap() {
        //开启图像截取线程
        Thread thread = new Thread() {
            @Override
            public void run() {
                try {
                    String path7="http://";
                    path7+=_deviceIp;
                    path7+=":8080/snapshot?topic=/face_detect/image_result";
                    URL imgurl = new URL(path7);
                    InputStream is = imgurl.openStream();
                    if(null != is){
                        Bitmap bmp = BitmapFactory.decodeStream(is);
                        is.close();
                        // If the response cannot be decoded as an image, nothing is saved and no
                        // toast is shown.
                        if (null == bmp) return;
                        /*** 获取系统时间 **/
                        SimpleDateFormat format = new SimpleDateFormat("HH-mm-ss");
                        Date curDate = new Date (System.currentTimeMillis());//获取当前时间
                        String strDate = format.format(curDate);
                        // The new photo number is one more than the highest existing number,
                        // starting at 1. For example, existing _03 and _07 give 8.
                        int index = DisplayUtils.nextPhotoNumber(new File(MainActivity.photofile_path));
                        /*** 设置要保存的图片的路径以及图片名称 **/
                        FileOutputStream photofile;
                        // Pads the number to two digits. Index 7 gives a name like "IMG _07
                        // 14-03-59.jpg", and index 12 gives "_12".
                        if (index<10){
                            photofile = new FileOutputStream(MainActivity.photofile_path + "/IMG "+"_0"+index+"  "+ strDate + ".jpg");
                        } else {
                            photofile = new FileOutputStream(MainActivity.photofile_path + "/IMG "+"_"+index+"  "+ strDate + ".jpg");
                        }
                        if(null != photofile){
                            // Quality 100 is the maximum JPEG quality setting.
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
                            photofile = null;
                            // Toasts must be shown from the UI thread, so the message is posted
                            // there from this worker thread.
                            runOnUiThread(() -> Toast.makeText(getBaseContext(), getString(R.string.video_take_photo_text) + MainActivity.photofile_path, Toast.LENGTH_LONG).show());
                        }
                    }
                } catch (Exception e) {

                }
            }
        };
        thread.start();
    }


    @Override
    public void onBackPressed() {

        // A zero-velocity command is sent before exit so the robot stops moving before the service
        // is left.
        if (null != client && client.isOpen()){
            // 停止移动
            controlAheadCmd(0.0,0.0,0.0);
            client.send(JSONutils.send( "call_service", "face_detect/exit"));
        }
        finish();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.video_take_photo:
                getBitmap();
                // The confirmation is shown by the background thread once the photo is written.
                break;
            case R.id.left_button:
                if (null != client && client.isOpen()){
                    controlAheadCmd(0.0,0.0,0.0);
                    client.send(JSONutils.send( "call_service", "face_detect/exit"));
                }
                finish();
                // The exit is sent only if the socket is open. finish still runs either way.
                first_time=0;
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
     * Publishes a velocity message shaped like
     * {"op":"publish","topic":"/puppy_control/velocity/autogait","msg":{"x":…,"y":…,"yaw_rate":…}}.
     * Calling it with all zeros stops motion, and a JSON error is swallowed without sending.
     */
    private void controlAheadCmd(double x_Linear,double y_Linear,double z_Angle){
        Log.e("hiwonder2", "发送控制指令");
        try {
            JSONObject obj = new JSONObject();
            obj.put("op","publish");
            obj.put("topic", "/puppy_control/velocity/autogait");
            JSONObject obj1 = new JSONObject();
            obj1.put("x",x_Linear);
            obj1.put("y",y_Linear);
            obj1.put("yaw_rate",z_Angle);
            obj.put("msg",obj1);
            System.out.println(obj.toString());
            if (null != client && client.isOpen()){
                client.send(obj.toString());
            }
        } catch (Exception e) {
        }
    }


    /**
     * Each tick runs on the Timer's own thread. Work that touches views is handed to mHandler as a
     * message instead of being done here.
     */
    private void SetTimerTaskShowHide()
    {

        // 定时器
        timerShow.schedule(new TimerTask() {
            @Override
            public void run() {
                // Set in onPause and cleared in onResume, so a paused screen neither hides its
                // title nor sends heartbeats.
                if (stopFlag) return;
                if (titleLayout.getVisibility() == View.VISIBLE){
                    cntTitle++;
                    // With a 50 ms period, 501 ticks without a touch, about 25 s, hide the title
                    // bar. When the bar is already hidden, the count stays at zero.
                    if (cntTitle > 500){
                        Message message = new Message();
                        message.what = MSG_HIDE_VIDEO_TITLE;
                        mHandler.sendMessage(message);
                        cntTitle = 0;
                    }
                }else {
                    cntTitle=0;
                }

                Message message = new Message();
                message.what = MSG_SEND_TASK;
                mHandler.sendMessage(message);

                timerCnt ++;
                // Six ticks, so MSG_HALF_SECOND arrives about every 300 ms.
                if (timerCnt >= 6){
                    Message message75 = new Message();
                    message75.what = MSG_HALF_SECOND;
                    mHandler.sendMessage(message75);
                    timerCnt = 0;
                }
                timerURL ++;
                // 101 ticks, about 5.05 s. MsgCallBack has no case for MSG_HIDE_HANDSHAKE, so it
                // falls to the default branch.
                if(timerURL > 100)//每隔5s
                {
                    Message message1 = new Message();
                    message1.what = MSG_HIDE_HANDSHAKE;
                    mHandler.sendMessage(message1);
                    timerURL = 0;
                }
            }

        }, 0, 50);
    }


    /**
     * The Handler is built in onCreate without a Looper argument, so these messages run on the
     * main thread, where changing views is allowed.
     */
    class MsgCallBack implements Handler.Callback
    {

        @Override
        public boolean handleMessage(Message msg)
        {
            switch (msg.what)
            {
                case MSG_SEND_TASK:
                    // Flips once per 50 ms tick, since the timer posts MSG_SEND_TASK on every run.
                    m_TaskFlag = !m_TaskFlag;
                    break;
                case MSG_HIDE_VIDEO_TITLE:
                    titleLayout.setVisibility(View.GONE);
                    break;
                case MSG_HALF_SECOND:
                    Heartbeat++;
                    // Counts MSG_HALF_SECOND messages. The heartbeat goes out on the 7th, so 7 ×
                    // 300 ms is about 2.1 s between heartbeats.
                    if (Heartbeat > 6){
                        if (null != client && client.isOpen()){
                            client.send(JSONutils.Heartbeat_data( "call_service", "face_detect/heartbeat", "true"));
                        }
                        Heartbeat = 0;
                    }
                    break;
                case MSG_PLAYTYPE_SUCCESS:
                    selectModeBck = selectMode;
                    break;
                case MSG_PLAYTYPE_FAIL:
                    selectMode = selectModeBck;
                    // Rolls the mode back to the last value confirmed by MSG_PLAYTYPE_SUCCESS
                    // before telling the user that the change failed.
                    Toast_xiaomi.setToast(getBaseContext(), R.string.play_fail);
                    break;
                default:
                    break;
            }
            // Returning true marks every message, known or not, as handled.
            return true;
        }
    }
}
