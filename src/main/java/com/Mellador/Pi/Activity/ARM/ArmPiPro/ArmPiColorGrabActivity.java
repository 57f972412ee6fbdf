/*
 * Shows a live image stream from the device in a WebView and drives a remote "intelligent_grasp"
 * service over a WebSocket. Each time the screen resumes it loads the stream from port 8080 and
 * opens a new WebSocket to port 9090, sending a mode-enter request once connected. It hides the
 * loading placeholder when the device confirms the enter. The switch sends start or stop requests,
 * and back or the left button sends mode-exit before finishing. A 50 ms timer thread posts
 * messages to a main-thread Handler that auto-hide the title bar and send periodic heartbeats, and
 * a snapshot button saves a JPEG to the photo folder.
 */
package com.Mellador.Pi.Activity.ARM.ArmPiPro;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.Mellador.Pi.GuidanceAtivity;
import com.Mellador.Pi.MainActivity;
import com.Mellador.Pi.R;
import com.Mellador.Pi.connect.JWebSocketClient;
import com.Mellador.Pi.connect.TcpSocket;
import com.Mellador.Pi.utils.DisplayUtils;
import com.Mellador.Pi.utils.JSONutils;
import com.Mellador.Pi.utils.Toast_xiaomi;
import com.Mellador.Pi.widget.ContactDialog;
import com.bumptech.glide.Glide;
import com.google.gson.JsonArray;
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

public class ArmPiColorGrabActivity extends Activity implements View.OnClickListener {
    private WebView mVideoView;
    private LinearLayout placeholder;
    private ImageView gifImageView;
    /**
     * Read from the "deviceip" intent extra in onCreate and used to build the stream URL, the
     * snapshot URL and the WebSocket URI; if the extra is missing, concatenation puts the text
     * "null" into those addresses.
     */
    private String _deviceIp = "";
    private LinearLayout videoLayout;
    /**
     * Replaced by a new client on every onResume and set to null in onPause, so every sender
     * checks for null and isOpen before sending.
     */
    JWebSocketClient client;

    /**
     * Counts MSG_HALF_SECOND messages on the main thread; a heartbeat goes out when it passes 6.
     */
    private int Heartbeat = 0;
    TcpSocket playTypeSocket = null;
    public static final int MSG_HIDE_VIDEO_TITLE = 1;
    public static final int MSG_HIDE_HANDSHAKE = 2;
    public static final int MSG_SEND_TASK = 3;
    public static final int MSG_HIDE_ATTITUDE = 4;
    public static final int MSG_HALF_SECOND = 5;
    public static final int MSG_DISTANCE_UPDATA = 6;
    public static final int MSG_PLAYTYPE_SUCCESS = 7;
    public static final int MSG_PLAYTYPE_FAIL = 8;

    private TextView titleTv;
    private TextView startTv;
    private TextView instructionTv;
    private SwitchButton switchButton;
    private LinearLayout ll_color;

    /**
     * Timer-thread tick counter that triggers MSG_HALF_SECOND every 6 ticks.
     */
    private int timerCnt = 0;
    private int timerURL = 0;
    private boolean m_TaskFlag;
    private boolean BooleanSwitchButton = false;
    private int selectMode = 0;
    private int selectModeBck = 0;
    /**
     * Timer ticks the title bar has stayed visible; it is shared by the timer thread and the touch
     * listeners, so both sides change it only while synchronized on the activity.
     */
    private int cntTitle = 0;
    private RelativeLayout titleLayout;

    private String url;
    private Handler mHandler;
    /**
     * One Timer for the activity's whole life: it is started in onCreate and cancelled in
     * onDestroy, and a cancelled Timer cannot be scheduled again.
     */
    Timer timerShow = new Timer();
    /**
     * Set in onPause and cleared in onResume; while true, the timer task returns at once, so no
     * title-hide or heartbeat messages are produced.
     */
    private boolean stopFlag = false;
    /**
     * Service name passed to the enter, exit, running and heartbeat request builders.
     */
    private String service = "intelligent_grasp";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_switch_button_tips_share_layout);
        Log.e("VideoActivity", "onCreate");
        mHandler = new Handler(new MsgCallBack());
        titleLayout = findViewById(R.id.titleView);
        mVideoView = findViewById(R.id.video);
        // The WebView zoom is the smaller of two percentages, for example a 1080-high, 2400-wide
        // screen gives 225 and 267.857, so the initial scale is 225.
        double scale1 = 100.0 * GuidanceAtivity.screenHigh / 480;
        double scale2 = 100.0 * GuidanceAtivity.screenWidth * 3 / 2688;
        int scale = (int) Math.min(scale1, scale2);
        mVideoView.setInitialScale(scale);
        placeholder = findViewById(R.id.placeholder);
        gifImageView = findViewById(R.id.gif_iv);
        Glide.with(this).load(R.drawable.loading).into(gifImageView);
        titleTv = findViewById(R.id.title_text);
        titleTv.setText(R.string.armpi_pro_title5);
        startTv = findViewById(R.id.start_func);
        startTv.setText(R.string.start_grab);
        instructionTv = findViewById(R.id.instruction_text);
        instructionTv.setText(R.string.truckpi_color_sorting_tips);
        videoLayout = findViewById(R.id.video_layout);
        ll_color = findViewById(R.id.ll_color);
        switchButton = findViewById(R.id.switch_button);
        // The start or stop request is sent only over an open connection, but the toast is shown
        // either way, so the toast does not confirm that the device received anything.
        switchButton.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SwitchButton view, boolean isChecked) {
                if (isChecked){
                    if (client != null && client.isOpen()) {
                        client.send(JSONutils.sendRunning(service, true));
                    }
                    Toast.makeText(getBaseContext(), R.string.start_grab, Toast.LENGTH_SHORT).show();
                }else {
                    if (client != null && client.isOpen()) {
                        client.send(JSONutils.sendRunning(service, false));
                    }
                    Toast.makeText(getBaseContext(), R.string.stop_grab, Toast.LENGTH_SHORT).show();
                }
            }
        });
        _deviceIp = getIntent().getStringExtra("deviceip");
        setVideoViewTouch();
        // The timer is started here rather than in onResume, so it keeps running across pause and
        // resume and is only gated by stopFlag.
        SetTimerTaskShowHide();
    }

    private void sendParameters(){

        try {
            String service = "/intelligent_grasp/set_target";
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("op",       "intelligent_grasp");
            jsonObject.put("service",  service);
            JSONObject jsonObject1 = new JSONObject();
            JsonArray jsonArray=new JsonArray();
            jsonArray.add("red");
            jsonArray.add("green");
            jsonArray.add("blue");
            jsonObject1.put("data",jsonArray);
            jsonObject.put("args", jsonObject1);
            String sendJson = jsonObject.toString().replace("\"[", "[").replace("]\"", "]");
            System.out.println(sendJson);
            if (client != null && client.isOpen()) {
                client.send(sendJson);
            }
        } catch (Exception e) {}
    }
    @Override
    protected void onPause() {
        // Closing the socket here means a paused screen sends nothing; onResume builds a fresh
        // client.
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
        // Loading an empty page before destroy stops the stream, and nulling the field prevents
        // the destroyed WebView from being reached again.
        mVideoView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
        mVideoView.clearCache(true);
        mVideoView.destroy();
        mVideoView = null;
        // Cancelling the timer and then removing every queued message keeps already-posted
        // messages from touching views after the activity is gone.
        timerShow.cancel();
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    public void setVideoViewTouch() {
        videoLayout.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Log.d("niubility", "点点点");
                // Showing the title and resetting cntTitle under the same lock as the timer task
                // keeps a tick from hiding the bar right after a touch.
                synchronized (ArmPiColorGrabActivity.this) {
                    titleLayout.setVisibility(View.VISIBLE);
                    mHandler.removeMessages(MSG_HIDE_VIDEO_TITLE);
                    cntTitle = 0;
                }
                // Returning true consumes the touch, so the view does not get it for scrolling or
                // zooming.
                return true;
            }
        });
        mVideoView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                synchronized (ArmPiColorGrabActivity.this) {
                    titleLayout.setVisibility(View.VISIBLE);
                    mHandler.removeMessages(MSG_HIDE_VIDEO_TITLE);
                    cntTitle = 0;
                }
                return true;
            }
        });

    }
    @Override
    protected void onResume() {
        url = "http://";
        url += _deviceIp;
        url += ":8080" + "/stream?topic=/visual_processing/image_result";
        Uri uri = Uri.parse(url);
        mVideoView.loadUrl(url);
        
        stopFlag = false;
        

        //客户端
        URI uri2 = URI.create("ws://"+_deviceIp+":9090");
        // onMessage runs on the WebSocket library's thread, so handleRecvMsg must hand UI work to
        // mHandler.
        client = new JWebSocketClient(uri2) {
            @Override
            public void onMessage(String message){
                Log.e("JWebSClientService", message);
                handleRecvMsg(message);
            }
        };

        final JWebSocketClient sendClient = client;
        // connectBlocking waits for the handshake, so it runs on its own thread instead of the
        // main thread.
        new Thread("sendThread") {
            @Override
            public void run() {
                try {
                    sendClient.connectBlocking();
                    // If onPause has meanwhile nulled or replaced client, this stale connection
                    // does not send the enter request.
                    if (sendClient.isOpen() && sendClient == client) {
                        sendClient.send(JSONutils.modeEnter(service));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
        super.onResume();
    }

    /**
     * Only replies whose "service" contains "/intelligent_grasp/enter" and whose values.success is
     * true have an effect; a message without those keys throws a JSONException that is caught and
     * logged.
     */
    private void handleRecvMsg(String message) {
        Log.d("hiwonder4", message);
        try {
            JSONObject jsonObject = new JSONObject(message);
            String recServ = jsonObject.getString("service");
            if(recServ.contains("/intelligent_grasp/enter")){
                JSONObject jsonObject2 = jsonObject.getJSONObject("values");
                Boolean aiEnterSuccess = jsonObject2.getBoolean("success");
                if(aiEnterSuccess){
                    // The success is posted to mHandler because placeholder and Toast must be
                    // touched on the main thread.
                    Message msgg = new Message();
                    msgg.what = MSG_PLAYTYPE_SUCCESS;
                    mHandler.sendMessage(msgg);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    private void disconnectAllSocket() {
        try {
            if (client != null)
                client.close();

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The field is cleared even when close throws, so later senders see null instead of a
            // broken client.
            client = null;
        }
    }

    private void getBitmap() {
        // The snapshot is fetched and written on a worker thread because network access is not
        // allowed on the main thread.
        new Thread() {
            @Override
            public void run() {
                try {
                    String url = "http://";
                    url += _deviceIp;
                    url += ":8080" + "/snapshot?topic=/visual_processing/image_result";
                    URL imageURL = new URL(url);
                    //从网络上获取图片
                    InputStream is = imageURL.openStream();

                    if (is != null) {
                        //将图片转化为bmp
                        Bitmap bmp = BitmapFactory.decodeStream(is);
                        Log.d("niubility", "bmp : =" + bmp);
                        is.close();  //将网络的数据流关掉
                        // A response that is not a decodable image gives a null bitmap and ends
                        // the thread without creating a file.
                        if (bmp == null) return;
                        //显示当前的时间
                        SimpleDateFormat formatter = new SimpleDateFormat("HH-mm-ss");
                        Date curDate =new Date(System.currentTimeMillis());
                        String time = formatter.format(curDate);
                        //写入sd卡
                        //查询存放的图片的文件
                        // Photos are named "IMG _NN  HH-mm-ss.jpg", and the new photo takes one more
                        // than the highest. For example, with IMG _03 and IMG _07 present, max
                        // becomes 8 and the file is "IMG _08  14-05-09.jpg".
                        int max = DisplayUtils.nextPhotoNumber(new File(MainActivity.photofile_path));
                        FileOutputStream photofile;
                        // Numbers below 10 get a leading zero, so 8 becomes "08", while 12 stays
                        // "12" and 123 stays three digits.
                        if(max<10){
                            photofile = new FileOutputStream(MainActivity.photofile_path + "/IMG _" + "0" +max + "  " + time + ".jpg");
                        }else {
                            photofile = new FileOutputStream(MainActivity.photofile_path + "/IMG _" + max + "  " + time + ".jpg");
                        }

                        if (photofile != null) {
                            bmp.compress(Bitmap.CompressFormat.JPEG, 100, photofile);//把图片转化为jpg格式，质量是100，写入photofile
                            //向磁盘写数据
                            try {
                                photofile.flush();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            //关闭流
                            try {
                                photofile.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            photofile = null;
                            // The toast is posted with runOnUiThread because this code runs on the
                            // worker thread.
                            runOnUiThread(() -> Toast.makeText(getBaseContext(), getString(R.string.video_take_photo_text) + MainActivity.photofile_path , Toast.LENGTH_LONG).show());
                        }
                    }
                } catch (Exception e) {
                }
            }
        }.start();

    }


    @Override
    public void onBackPressed() {
        // Exit is sent before finish only while connected; onPause then closes the socket.
        if (client != null && client.isOpen()) {
            client.send(JSONutils.modeExit(service));
        }
        finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.left_button:
                if (client != null && client.isOpen()) {
                    client.send(JSONutils.modeExit(service));
                }
                finish();
                break;
            case R.id.contact_button:
                ContactDialog.createDialog(getFragmentManager());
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
    private void SetTimerTaskShowHide(){
        // The task runs every 50 ms on the Timer thread, starting immediately; every view change
        // it causes goes through mHandler to the main thread.
        timerShow.schedule(new TimerTask() {
            public void run() {
                if(stopFlag) return;

                synchronized (ArmPiColorGrabActivity.this) {
                    if(titleLayout.getVisibility() == View.VISIBLE){
                        cntTitle++;
                        // More than 500 ticks of 50 ms means the title hides about 25 seconds
                        // after it was last shown or touched.
                        if(cntTitle > 500){
                            Message msg = new Message();
                            msg.what = MSG_HIDE_VIDEO_TITLE;
                            mHandler.sendMessage(msg);
                            cntTitle = 0;
                        }
                    }else {
                        cntTitle = 0;
                    }
                }
                Message msg = new Message();
                msg.what = MSG_SEND_TASK;
                mHandler.sendMessage(msg);
                timerCnt++;
                // Six ticks of 50 ms means MSG_HALF_SECOND is actually posted every 300 ms.
                if(timerCnt >= 6){
                    Message msgg = new Message();
                    msgg.what = MSG_HALF_SECOND;
                    mHandler.sendMessage(msgg);
                    timerCnt = 0;
                }
                //握手
                timerURL++;
                // The counter resets after 101 ticks, so this message is posted about every 5.05
                // seconds.
                if(timerURL > 100){
                    Message msgg = new Message();
                    msgg.what = MSG_HIDE_HANDSHAKE;
                    mHandler.sendMessage(msgg);
                    timerURL = 0;
                }
            }
        }, 0, 50);
    }
    /**
     * Runs on the main thread, since mHandler was created in onCreate, so its cases can change
     * views directly.
     */
    class MsgCallBack implements Handler.Callback {
        public boolean handleMessage(Message msg) {
            switch(msg.what)
            {
                case MSG_HIDE_VIDEO_TITLE:
                    titleLayout.setVisibility(View.GONE);
                    break;
                case MSG_SEND_TASK:
                    m_TaskFlag = !m_TaskFlag;
                    break;
                case MSG_HALF_SECOND:
                    Heartbeat++;
                    // Heartbeat must pass 6, so a heartbeat goes out on every 7th MSG_HALF_SECOND,
                    // that is every 7 × 300 ms = 2.1 seconds while connected.
                    if(Heartbeat > 6){
                        Heartbeat = 0;
                        if (client != null && client.isOpen()) {
                            client.send(JSONutils.sendHeartBeat(service));
                        }
                    }
                    break;
                case MSG_PLAYTYPE_SUCCESS:
                    // Hiding the placeholder uncovers the stream once the device has confirmed the
                    // mode enter.
                    placeholder.setVisibility(View.GONE);
                    Toast_xiaomi.setToast(getBaseContext(), R.string.armpi_fpv_toast_3);
                    break;
                case MSG_PLAYTYPE_FAIL:
                    selectMode = selectModeBck;
                    break;
            }
            return true;
        }
    }

}
