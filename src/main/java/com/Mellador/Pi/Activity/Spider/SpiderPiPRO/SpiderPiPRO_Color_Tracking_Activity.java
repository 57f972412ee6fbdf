/*
 * Shows a robot's live camera stream and lets the user switch colour tracking on and off and
 * choose the target colour, sending each command as an RPC to the device on port 9030 while the
 * video comes from port 8080 on the same IP. A 50 ms Timer posts messages to a Handler on the main
 * thread, which hides the idle title bar, sends periodic heartbeats and handles mode-change
 * results. onResume loads the stream and sends LoadFunc with 3; leaving through back or the left
 * button sends UnloadFunc first. A photo button saves a snapshot from the device to the photo
 * folder on a background thread.
 */
package com.Mellador.Pi.Activity.Spider.SpiderPiPRO;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.Mellador.Pi.GuidanceAtivity;
import com.Mellador.Pi.MainActivity;
import com.Mellador.Pi.R;
import com.Mellador.Pi.connect.JWebSocketClient;
import com.Mellador.Pi.connect.TcpSocket;
import com.Mellador.Pi.utils.DisplayUtils;
import com.Mellador.Pi.utils.Toast_xiaomi;
import com.Mellador.Pi.widget.ContactDialog;
import com.deng.netlibrary.netLib.ZyNetHttps;
import com.suke.widget.SwitchButton;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class SpiderPiPRO_Color_Tracking_Activity extends Activity implements View.OnClickListener {
    JWebSocketClient client;
    private WebView mVideoView;
    private String _deviceIp = "";
    private String urll;
    /**
     * Stream address built in onResume from the device IP read in onCreate, so onCreate must run
     * before onResume.
     */
    private String url;
    private LinearLayout videoLayout;
    private RelativeLayout titleLayout;
    private Handler mHandler;

    public static final int MSG_HIDE_VIDEO_TITLE = 1;//隐藏视频标题
    public static final int MSG_HIDE_HANDSHAKE   = 2;
    public static final int MSG_SEND_TASK        = 3;
    public static final int MSG_HIDE_ATTITUDE    = 4;
    public static final int MSG_HALF_SECOND      = 5;//心跳计数
    public static final int MSG_DISTANCE_UPDATA  = 6;
    public static final int MSG_PLAYTYPE_SUCCESS = 7;
    public static final int MSG_PLAYTYPE_FAIL    = 8;

    private LinearLayout ll_color;

    /**
     * Counts MSG_HALF_SECOND messages; it is read and reset only on the main thread inside
     * MsgCallBack.
     */
    private int Heartbeat = 0; // 心跳计数值

    private boolean m_TaskFlag;

    TcpSocket playTypeSocket = null;

    private int timerCnt = 0;//定时器计数
    private int timerURL = 0;
    private SwitchButton switchButton;
    private boolean BooleanSwitchButton = false;
    /**
     * selectMode is the requested mode and selectModeBck the last one the device confirmed, so a
     * failed change can be rolled back.
     */
    private int selectMode = 0;
    private int selectModeBck = 0;
    private int cntTitle = 0;//无操作计数，超过后隐藏标题

    /**
     * A single Timer created with the activity; it is cancelled in onDestroy and not restarted, so
     * it drives the periodic messages for this instance only.
     */
    Timer timerShow = new Timer();//无任何操作一段时间后隐藏标题
    private LinearLayout placeholder;
    /**
     * Set in onPause and cleared in onResume; while true each timer tick returns at once, so no
     * title hiding or heartbeat happens in the background.
     */
    private boolean stopFlag=false;
    private boolean url_one=false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_spiderpipro_color_tracking);
        Log.e("VideoActivity", "onCreate");

        mHandler = new Handler(new SpiderPiPRO_Color_Tracking_Activity.MsgCallBack());

        titleLayout = (RelativeLayout) findViewById(R.id.titleView);
        mVideoView = (WebView) findViewById(R.id.video);

        // The scale is the smaller of two percentages so the stream fits both ways; for example a
        // 1080-high, 1920-wide screen gives min(1080*100/480 = 225, 1920*700/6400 = 210) = 210
        // percent.
        double pro = Math.min(GuidanceAtivity.screenHigh*100.0/480.0,GuidanceAtivity.screenWidth*7*100.0/6400.0);
        mVideoView.setInitialScale((int)pro);

        videoLayout = (LinearLayout) findViewById(R.id.video_layout);

        ll_color = (LinearLayout) findViewById(R.id.ll_color);

        switchButton = (SwitchButton) findViewById(R.id.switch_button);
        switchButton.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SwitchButton view, boolean isChecked) {
                // Kept in a field because the colour buttons in onClick only send a colour while
                // this is true.
                BooleanSwitchButton = isChecked;
                // Resets the colour frame to the neutral shape whether tracking turns on or off,
                // which clears any colour chosen before.
                ll_color.setBackground(getDrawable(R.drawable.vision_color_shape));
                if(isChecked){
                    int params[] = {};
                    postRpc("StartFunc", 1, params, null, null );
                    Toast.makeText(getBaseContext(), R.string.start_tracking, Toast.LENGTH_SHORT).show();
                }else {
                    int params[] = {};
                    postRpc("StopFunc", 1, params, null, null );
                    Toast.makeText(getBaseContext(),R.string.stop_target_tracking,Toast.LENGTH_SHORT).show();
                }
            }
        });


        // May be null if the intent lacks the extra; it is then concatenated into every URL as the
        // text "null".
        _deviceIp = getIntent().getStringExtra("deviceip");

        setVideoViewTouch();

        SetTimerTaskShowHide();
    }

    @Override
    protected void onPause() {
        stopFlag=true;
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Replaces the stream page with empty content before the WebView is destroyed and the
        // field cleared.
        mVideoView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
        mVideoView.clearCache(true);
        mVideoView.destroy();
        mVideoView = null;
        timerShow.cancel();
        // Drops messages the timer has already queued so none reach the callback after the
        // activity is gone.
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * Runs on the thread that created mHandler (the main thread), so view changes here are allowed
     * even though the messages come from the Timer thread.
     */
    class MsgCallBack implements Handler.Callback {

        @Override
        public boolean handleMessage(Message msg) {

            switch (msg.what){
                case MSG_HIDE_VIDEO_TITLE:
                    titleLayout.setVisibility(View.GONE);
                    break;
                case MSG_SEND_TASK:
                    // Flipped on every 50 ms tick, so it alternates twenty times a second.
                    m_TaskFlag = !m_TaskFlag;
                    break;
                case MSG_HALF_SECOND:
                    // 计数达到阈值后发送一次心跳
                    Heartbeat++;
                    // MSG_HALF_SECOND comes every 6 ticks (300 ms), so the heartbeat goes out on
                    // the seventh one, about every 2.1 s.
                    if(Heartbeat > 6) {
                        int params[] = {};
                        postRpc("Heartbeat", 1, params, null, null );
                        Heartbeat = 0;
                    }
                    break;
                case MSG_PLAYTYPE_SUCCESS:
                    // A confirmed change becomes the new fallback; a later failure then restores
                    // this value.
                    selectModeBck = selectMode;
                    break;
                case MSG_PLAYTYPE_FAIL:
                    //失败时退回到上一种模式
                    selectMode = selectModeBck;
                    break;

                default:
                    break;
            }
            return true;
        }
    }

    /**
     * Both listeners return true, consuming every touch, so any tap on the video area shows the
     * title again and restarts the roughly 25 s idle count.
     */
    public void setVideoViewTouch(){
        videoLayout.setOnTouchListener(new View.OnTouchListener(){
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Log.d("niubility", "点点点");
                titleLayout.setVisibility(View.VISIBLE);//视频中有触屏操作，显示隐藏的标题
                cntTitle = 0;//计数器清零
                return true;
            }
        });
        mVideoView.setOnTouchListener(new View.OnTouchListener(){
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                titleLayout.setVisibility(View.VISIBLE);//视频中有触屏操作，显示隐藏的标题
                cntTitle = 0;//计数器清零
                return true;
            }
        });
    }

    @Override
    protected void onResume() {
        //显示摄像头界面，加载视频播放地址
        url = "http://";
        url = url + _deviceIp;
        url = url + ":8080/?action=stream";
        Uri uri = Uri.parse(url);
        // The stream is loaded again on every resume, so returning from the background restarts
        // the video.
        mVideoView.loadUrl(url);
        //设置透明，使启动时的背景图显示出来
        mVideoView.setBackgroundColor(Color.TRANSPARENT);

        stopFlag = false;

        // LoadFunc is sent with the single integer 3 each time the screen resumes.
        int[] param = new int[1];
        param[0] = 3;
        postRpc("LoadFunc", 1, param, null, null);
        super.onResume();
    }


    /**
     * Network and file work run on a new thread because openStream blocks; any exception is caught
     * and dropped, so a failed snapshot shows no message.
     */
    private void getBitmap() {
        new Thread() {
            public void run() {
                try {
                    String urll = "http://";
                    urll = urll + _deviceIp;
                    urll = urll + ":8080/snapshot?topic=/object_tracking/image_result";
                    URL url = new URL(urll);
                    InputStream in;//用于获取图片网络输入流
                    in = url.openStream();
                    if (in != null){
                        Bitmap bmp = BitmapFactory.decodeStream(in);
                        Log.d("niubility","bmp : ="+ bmp);
                        in.close();
                        // A response that does not decode as an image stops here, and no file or
                        // message is produced.
                        if (bmp == null) return;
                        // 拍照的时间
                        String timestamp = new SimpleDateFormat("HH-mm-ss").format(new Date(System.currentTimeMillis()));
                        // The next photo number is one above the highest "IMG _NN" in the folder;
                        // for example, after "IMG _07  12-30-05.jpg" the next photo is number 8.
                        int a = DisplayUtils.nextPhotoNumber(new File(MainActivity.photofile_path));
                        FileOutputStream photofile;
                        // Numbers under 10 get a leading zero, so photo 8 taken at 14-02-33
                        // becomes "IMG _08  14-02-33.jpg" and names sort in order up to 99.
                        if (a < 10) {
                            photofile = new FileOutputStream(MainActivity.photofile_path + "/IMG _0" + a + "  " + timestamp + ".jpg");
                        } else {
                            photofile = new FileOutputStream(MainActivity.photofile_path + "/IMG _" + a + "  " + timestamp + ".jpg");
                        }
                        if (photofile != null) {
                            // Quality 100 is the highest JPEG setting; compress writes straight
                            // into the open file stream.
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
                            // The Toast must be posted to the UI thread since this code runs on
                            // the worker thread.
                            runOnUiThread(() -> Toast.makeText(getBaseContext(), getString(R.string.video_take_photo_text) + MainActivity.photofile_path, Toast.LENGTH_LONG).show());
                        }
                    }
                } catch (Exception e) {
                }
            }
        }.start();
    }


    /**
     * Builds the device RPC address and hands the request to ZyNetHttps tagged with this activity;
     * in this class version 1 calls carry an int array and version 2 calls a single string in str.
     */
    private void postRpc(String topic, int version, int params[], String str[], float fParam[]) {

        String rpcUrl = "http://";
        rpcUrl = rpcUrl + _deviceIp;
        rpcUrl = rpcUrl + ":9030/";
        ZyNetHttps.getInstances().newBuilder(rpcUrl, topic).tag(this).type(version).params_array(params, str, fParam).RPC();
    }

    @Override
    public void onBackPressed() {

        //发送返回指令
        int params[] = {};
        // The device is told to unload before finish, so leaving by back and by the left button
        // both end the function.
        postRpc("UnloadFunc", 1, params, null, null );
        finish();
    }

    @Override
    public void onClick(View v) {
        String name;
        switch (v.getId()) {
            case R.id.left_button:
                //发送返回指令
                int params1[] = {};
                postRpc("UnloadFunc", 1, params1, null, null );
                finish();
                break;
            case R.id.bt_red:
                // A colour is sent only after tracking has been switched on; otherwise the user is
                // asked to enable it and nothing is sent.
                if(BooleanSwitchButton){
                        name="red";
                        postRpc("SetTargetTrackingColor", 2, null, new String[]{name}, null);
                        Toast_xiaomi.setToast(getBaseContext(),R.string.start_tracking_target);
                        // The frame colour reflects the last colour requested, not a reply from
                        // the device.
                        ll_color.setBackground(getDrawable(R.drawable.fpv_color_shape_red));
                }else
                    Toast.makeText(getBaseContext(), R.string.please_open_color_tracking, Toast.LENGTH_SHORT).show();
                break;
            case R.id.bt_green:
                if(BooleanSwitchButton){
                        name="green";
                        postRpc("SetTargetTrackingColor", 2, null, new String[]{name}, null);
                        Toast_xiaomi.setToast(getBaseContext(),R.string.start_tracking_target);
                        ll_color.setBackground(getDrawable(R.drawable.fpv_color_shape_green));
                }else
                    Toast.makeText(getBaseContext(), R.string.please_open_color_tracking, Toast.LENGTH_SHORT).show();
                break;
            case R.id.bt_blue:
                if(BooleanSwitchButton){
                        name="blue";
                        postRpc("SetTargetTrackingColor", 2, null, new String[]{name}, null);
                        Toast_xiaomi.setToast(getBaseContext(),R.string.start_tracking_target);
                        ll_color.setBackground(getDrawable(R.drawable.fpv_color_shape_blue));
                }else
                    Toast.makeText(getBaseContext(), R.string.please_open_color_tracking, Toast.LENGTH_SHORT).show();
                break;
            case R.id.contact_button:
                ContactDialog.createDialog(getFragmentManager());
                break;
            case R.id.video_take_photo:
                //拍照保存
                getBitmap();
                // The confirmation is shown by the background thread once the photo is written.
                break;
            case R.id.hide_view:
                //隐藏菜单栏
                titleLayout.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * 定时器（50ms）控制视频标题栏隐藏，并向Handler发送周期消息
     */
    private void SetTimerTaskShowHide() {
        // Runs every 50 ms on the Timer thread starting at once; it only posts messages, and the
        // Handler applies them on the main thread.
        timerShow.schedule(new TimerTask() {
            @Override
            public void run() {
                if(stopFlag){
                    return;
                }
                //如果无任何触屏操作，计数超过500次后隐藏
                if(titleLayout.getVisibility() == View.VISIBLE) {
                    cntTitle++;
                    // 501 ticks of 50 ms, about 25 s without a touch, before the title is hidden.
                    if(cntTitle > 500){
                        Message message =  new Message();
                        message.what = MSG_HIDE_VIDEO_TITLE;//通知ui界面更新
                        mHandler.sendMessage(message);
                        cntTitle = 0;
                    }
                }
                else{
                    // Reset while hidden so that the count starts from zero once a touch shows the
                    // title again.
                    cntTitle = 0;
                }

                Message message3 =  new Message();
                message3.what = MSG_SEND_TASK;//通知ui界面更新
                mHandler.sendMessage(message3);

                timerCnt++;
                // Six ticks of 50 ms give the 300 ms period of MSG_HALF_SECOND.
                if(timerCnt >= 6){
                    Message message5 =  new Message();
                    message5.what = MSG_HALF_SECOND;//通知ui界面更新
                    mHandler.sendMessage(message5);
                    timerCnt = 0;
                }

                timerURL++;
                // Sent once every 101 ticks, about 5 s.
                if(timerURL > 100){
                    Message message10 =  new Message();
                    message10.what = MSG_HIDE_HANDSHAKE;//通知ui界面更新
                    mHandler.sendMessage(message10);
                    timerURL = 0;
                }

            }
        },0,50);

    }

}
