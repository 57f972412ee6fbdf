/*
 * Shows a robot's camera stream in a WebView and drives its color-tracking function over HTTP RPC
 * calls to the device IP passed in the "deviceip" extra. onResume loads the stream and sends
 * LoadFunc; the switch sends StartFunc or StopFunc; the color buttons send SetTargetTrackingColor;
 * back or the left button sends UnloadFunc and finishes. A 50 ms Timer posts messages to
 * MsgCallBack on the main thread, which hides the title bar after idle time, toggles a task flag
 * and sends periodic Heartbeat calls. Instruction_number records the last command, and both the UI
 * panels and the color-button guard are keyed off it.
 */
package com.Mellador.Pi.Activity.TankPi;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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
import com.Mellador.Pi.connect.TcpSocket;
import com.Mellador.Pi.utils.DisplayUtils;
import com.Mellador.Pi.utils.Toast_xiaomi;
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

public class TankPi_Color_Tracking_Activity extends Activity implements View.OnTouchListener, View.OnClickListener {

    private String _deviceIp = ""; //设备ip地址

    private WebView mVideoView;
    private String url,urll;

    private Bitmap bmp;

    private boolean m_TaskFlag;
    public static final int MSG_HIDE_VIDEO_TITLE = 1;
    public static final int MSG_HIDE_HANDSHAKE = 2;
    public static final int MSG_SEND_TASK = 3;
    public static final int MSG_HIDE_ATTITUDE = 4;//姿态标志位隐藏
    public static final int MSG_HALF_SECOND = 5;
    public static final int MSG_DISTANCE_UPDATA = 6;  //更新距离数据


    public static final int MSG_PLAYTYPE_SUCCESS = 7;//播放成功标志
    public static final int MSG_PLAYTYPE_FAIL = 8;	 //播放失败标志


    /**
     * Counts MSG_HALF_SECOND messages; a Heartbeat RPC goes out when it passes 6, so on the 7th
     * message.
     */
    private int Heartbeat = 0;  //心跳
    private RelativeLayout titleLayout;

    private Handler mHandler;
    TcpSocket playTypeSocket = null;

    /**
     * Counts 50 ms timer ticks; it reaches 6 every 300 ms, posts MSG_HALF_SECOND and resets.
     */
    private int timerCnt = 0;

    /**
     * Mirrors the switch state; color buttons only send a target color while it is true.
     */
    private boolean BooleanSwitchButton=false;
    /**
     * Last command code: 0 before anything is sent, 1/2/3 for red/green/blue, 4 for tracking
     * started, 5 for stopped. MsgCallBack picks its toast and visible panel from this value.
     */
    private int Instruction_number=0;
    private SwitchButton switchButton;

    /**
     * selectModeBck keeps selectMode's value from the last success message so a failure message
     * can put it back.
     */
    private int selectMode=0;
    private int selectModeBck=0;


    private LinearLayout ll_color,ll_color_red,ll_color_green,ll_color_blue;
    /**
     * Timer ticks the title bar has been visible; a touch on the video layout sets it back to 0.
     */
    private int cntTitle = 0;
    /**
     * Background timer created with the activity; it is only cancelled in onDestroy, so it keeps
     * running while paused and relies on stopFlag to idle.
     */
    Timer timerShow = new Timer();
    /**
     * Set in onPause and cleared in onResume; while true the timer tick returns at once and posts
     * no messages.
     */
    private boolean stopFlag=false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tankpi_color_tracking);
        Log.e("VideoActivity", "onCreate");


        // Handler is built in onCreate on the main thread, so messages posted from the Timer
        // thread are handled on the UI thread where views may be touched.
        mHandler = new Handler(new MsgCallBack());
        titleLayout = (RelativeLayout) findViewById(R.id.titleView);
        mVideoView = (WebView) findViewById(R.id.video);
        // Scale is the smaller of height-based and width-based percentages so the stream fits both
        // ways; e.g. 1080 high gives 225, 1920 wide gives 1920*280/2432 ≈ 221, so the initial
        // scale is 221.
        double rate1 = GuidanceAtivity.screenHigh * 100.0 / 480;
        double rate2 = GuidanceAtivity.screenWidth * 100.0 * 2.8 / 2432;

        mVideoView.setInitialScale((int) Math.min(rate1, rate2));

        videoLayout = (LinearLayout) findViewById(R.id.video_layout);

        ll_color= (LinearLayout) findViewById(R.id.ll_color);
        ll_color_red= (LinearLayout) findViewById(R.id.ll_color_red);
        ll_color_green= (LinearLayout) findViewById(R.id.ll_color_green);
        ll_color_blue= (LinearLayout) findViewById(R.id.ll_color_blue);
        switchButton = (SwitchButton) findViewById(R.id.switch_button);
        switchButton.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SwitchButton view, boolean isChecked) {
                // Turning on sets code 4, posts MSG_PLAYTYPE_SUCCESS (shows the start toast and
                // the color-choice panel) and sends StartFunc with no parameters; turning off sets
                // code 5 and sends StopFunc.
                BooleanSwitchButton=isChecked;
                if(isChecked) {

                    Instruction_number=4;
                    Message msg = new Message();
                    msg.what = MSG_PLAYTYPE_SUCCESS;
                    mHandler.sendMessage(msg);

                    int[] DATA_int = {};
                    postRpc("StartFunc", 1, DATA_int, null, null);


                    Toast_xiaomi.setToast(getBaseContext(), R.string.start_colors);
                    ll_color.setVisibility(View.VISIBLE);
                    ll_color_red.setVisibility(View.GONE);
                    ll_color_green.setVisibility(View.GONE);
                    ll_color_blue.setVisibility(View.GONE);


                }else {

                    Instruction_number=5;

                    int[] DATA_int = {};
                    postRpc("StopFunc", 1, DATA_int, null, null);


                    Toast_xiaomi.setToast(getBaseContext(), R.string.stop_color_tracking);
                    ll_color.setVisibility(View.VISIBLE);
                    ll_color_red.setVisibility(View.GONE);
                    ll_color_green.setVisibility(View.GONE);
                    ll_color_blue.setVisibility(View.GONE);
                }






            }
        });

        // Read before setVideoViewTouch and the timer start; onResume builds the stream URL from
        // it, and every RPC uses it for its host.
        _deviceIp = getIntent().getStringExtra("deviceip");
        setVideoViewTouch();
        SetTimerTaskShowHide();
    }

    @Override
    protected void onPause() {
        // Pausing closes the socket and raises stopFlag so timer ticks, and with them heartbeats,
        // stop while the activity is not in the foreground.
        disconnectAllSocket();
        stopFlag=true;

        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();

    }

    @Override
    protected void onDestroy() {
        // Timer is cancelled first so no new messages are posted; removeCallbacksAndMessages then
        // drops any already queued before the activity goes away.
        timerShow.cancel();
        // Loading an empty page stops the stream before the WebView is destroyed and released.
        mVideoView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
        mVideoView.clearCache(true);
        mVideoView.destroy();
        mVideoView = null;
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();

    }

    /**
     * Runs on the main thread for every message posted by the timer and the switch listener.
     */
    class MsgCallBack implements Handler.Callback {
        @Override
        public boolean handleMessage(Message msg) {


            switch (msg.what) {



                case MSG_HIDE_VIDEO_TITLE:
                    titleLayout.setVisibility(View.GONE);
                    break;

                case MSG_SEND_TASK:
                    // Flipped on every 50 ms tick.
                    m_TaskFlag = !m_TaskFlag;
                    break;

                case MSG_HALF_SECOND:
                    Heartbeat++;
                    // Posted every 300 ms, so the Heartbeat RPC goes out on every 7th message,
                    // about every 2.1 s.
                    if (Heartbeat > 6) {
                        int[] DATA_int = {};
                        postRpc("Heartbeat", 1, DATA_int, null, null);
                        Heartbeat = 0;
                    }
                    break;


                case MSG_PLAYTYPE_SUCCESS:
                    // Success remembers selectMode as the restore point, then picks a toast and
                    // which one of the four panels is visible from Instruction_number; codes 0, 4
                    // and 5 show the color-choice panel, 1 to 3 show the matching color panel.
                    selectModeBck=selectMode;

                    switch (Instruction_number){
                        case 0:
                            Toast_xiaomi.setToast(getBaseContext(), R.string.play_success);
                            ll_color.setVisibility(View.VISIBLE);
                            ll_color_red.setVisibility(View.GONE);
                            ll_color_green.setVisibility(View.GONE);
                            ll_color_blue.setVisibility(View.GONE);
                            break;
                        case 1:
                            Toast_xiaomi.setToast(getBaseContext(), R.string.start_tracking_colors);
                            ll_color.setVisibility(View.GONE);
                            ll_color_red.setVisibility(View.VISIBLE);
                            ll_color_green.setVisibility(View.GONE);
                            ll_color_blue.setVisibility(View.GONE);
                            break;
                        case 2:
                            Toast_xiaomi.setToast(getBaseContext(), R.string.start_tracking_colors);
                            ll_color.setVisibility(View.GONE);
                            ll_color_red.setVisibility(View.GONE);
                            ll_color_green.setVisibility(View.VISIBLE);
                            ll_color_blue.setVisibility(View.GONE);
                            break;
                        case 3:
                            Toast_xiaomi.setToast(getBaseContext(), R.string.start_tracking_colors);
                            ll_color.setVisibility(View.GONE);
                            ll_color_red.setVisibility(View.GONE);
                            ll_color_green.setVisibility(View.GONE);
                            ll_color_blue.setVisibility(View.VISIBLE);
                            break;
                        case 4:
                            Toast_xiaomi.setToast(getBaseContext(), R.string.start_colors);
                            ll_color.setVisibility(View.VISIBLE);
                            ll_color_red.setVisibility(View.GONE);
                            ll_color_green.setVisibility(View.GONE);
                            ll_color_blue.setVisibility(View.GONE);
                            break;
                        case 5:
                            Toast_xiaomi.setToast(getBaseContext(), R.string.stop_color_tracking);
                            ll_color.setVisibility(View.VISIBLE);
                            ll_color_red.setVisibility(View.GONE);
                            ll_color_green.setVisibility(View.GONE);
                            ll_color_blue.setVisibility(View.GONE);
                            break;
                    }

                    break;

                case MSG_PLAYTYPE_FAIL:
                    selectMode=selectModeBck;

                    // Failure restores selectMode; the failure toast is suppressed while no
                    // command has been sent yet (code 0).
                    if(Instruction_number!=0){
                        Toast_xiaomi.setToast(getBaseContext(), R.string.play_fail);
                    }


                    break;


            }
            return true;
        }
    }


    //触屏处理函数
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) { //根据动作来执行代码
            case MotionEvent.ACTION_DOWN: //按下事件
                break;
            default:
                break;
        }

        // Returning false leaves the event unconsumed so other handlers still receive it.
        return false;
    }


    private LinearLayout videoLayout;

    public void setVideoViewTouch() {
        // Any touch on the video area shows the title bar and restarts its idle count; returning
        // true consumes the event.
        videoLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {  //显示标题

                Log.d("niubility", "点点点");
                titleLayout.setVisibility(View.VISIBLE);
                cntTitle = 0;

                return true;
            }
        });
    }


    @Override
    protected void onResume() {

        Log.d("niubility", "onResume : = " + _deviceIp);
        url = "http://";
        url += _deviceIp;
        url += ":8080/?action=stream";

        mVideoView.loadUrl(url);
        mVideoView.setBackgroundColor(0x00000000);
        super.onResume();
        // Clearing stopFlag lets the timer resume posting title, task and heartbeat messages.
        stopFlag=false;


        // LoadFunc is sent with the single parameter 2 each time the activity resumes.
        int[] DATA_int = {2};
        postRpc("LoadFunc", 1, DATA_int, null, null);
    }

    private void getBitmap() {
        // Network and file work run on a new thread; the saved-photo toast is posted back with
        // runOnUiThread, and any exception ends the thread with no message.
        new Thread() {
            public void run() {
                URL imgUrl = null;
                InputStream is = null;
                Bitmap bmp;
                FileOutputStream photofile;
                try {
                    String url = "http://";
                    url += _deviceIp;
                    // Snapshot uses the same port 8080 as the stream but action=snapshot,
                    // returning one frame.
                    url += ":8080/?action=snapshot";
                    imgUrl = new URL(url);
                    is = imgUrl.openStream();
                    if (is != null) {
                        bmp = BitmapFactory.decodeStream(is);
                        Log.d("niubility", "bmp : =" + bmp);
                        is.close();
                        // A stream that does not decode as an image yields null, and no file is
                        // written.
                        if (bmp == null) {
                            return;
                        }

                        SimpleDateFormat sdf = new SimpleDateFormat("HH-mm-ss");
                        Date curDate = new Date(System.currentTimeMillis());//获取当前时间
                        String strTime = sdf.format(curDate);
                        // 取已有照片的最大序号加一作为新照片序号
                        // Names look like "IMG _07  12-30-05.jpg"; 7 is read, so the next photo gets 8.
                        // Names without both markers are skipped, and a missing folder gives 1.
                        int number = DisplayUtils.nextPhotoNumber(new File(MainActivity.photofile_path));

                        // Numbers below 10 get a leading zero, e.g. 7 becomes "IMG _07", while 12
                        // stays "IMG _12"; the time follows after two spaces.
                        if (number < 10) {
                            photofile = new FileOutputStream(MainActivity.photofile_path + "/IMG _0" + number + "  " + strTime + ".jpg");
                        } else {
                            photofile = new FileOutputStream(MainActivity.photofile_path + "/IMG _" + number + "  " + strTime + ".jpg");
                        }
                        if (photofile != null) {
                            // JPEG quality 100; the stream is flushed and closed separately so a
                            // flush error still lets close run.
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
                            runOnUiThread(() -> Toast.makeText(getBaseContext(), getString(R.string.video_take_photo_text) + MainActivity.photofile_path, Toast.LENGTH_LONG).show());
                        }
                    }
                } catch (Exception e) {
                }

            }
        }.start();
    }

    /**
     * RPC calls go to port 9030 of the device with the command name as the method; RPC_id 1 is
     * used for integer parameters and 2 for the string color name, with unused arrays passed as
     * null.
     */
    private void postRpc(String type, int RPC_id, int[] params, String[] dataString, float[] DataFloat) {
        urll = "http://";
        urll += _deviceIp;
        urll += ":9030/";
        ZyNetHttps.getInstances()
                .newBuilder(urll, type)
                .tag(this)
                .type(RPC_id)
                .params_array(params, dataString, DataFloat)
                .RPC();
    }


    private void disconnectAllSocket() {


        // Closing and nulling the socket makes a second call a no-op.
        if (playTypeSocket != null) {
            playTypeSocket.Close();
            playTypeSocket = null;
        }

    }


    @Override
    public void onBackPressed() {
        // Leaving clears MainActivity.needScan and sends UnloadFunc before finishing; the left
        // button does the same.
        MainActivity.needScan = false;
        int[] DATA_int = {};
        postRpc("UnloadFunc", 1, DATA_int, null, null);
        finish();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {

            case R.id.left_button:
                MainActivity.needScan = false;
                int[] DATA_int = {};
                postRpc("UnloadFunc", 1, DATA_int, null, null);
                finish();


                break;



            case R.id.video_take_photo:
                getBitmap();
                // The confirmation is shown by the background thread once the photo is written.



                break;
            case R.id.hide_view:
                titleLayout.setVisibility(View.GONE);
                break;




            case R.id.bt_red: //红色
                Log.d("niubility", "Instruction_number : ="+Instruction_number);
                // Color choice is refused with a prompt before tracking is started (code 0) or
                // after it is stopped (code 5); codes 1 to 4 pass on to the switch check.
                if(Instruction_number==0||Instruction_number==5){
                    Toast_xiaomi.setToast(getBaseContext(), R.string.please_open_color_tracking);
                    return;
                }

                if(BooleanSwitchButton){
                    // Code 1 makes a later success message show the red panel.
                    Instruction_number=1;
                    postRpc("SetTargetTrackingColor", 2, null, new String[]{"red"}, null);
                    Toast_xiaomi.setToast(getBaseContext(), R.string.start_tracking_colors);
                    ll_color.setVisibility(View.GONE);
                    ll_color_red.setVisibility(View.VISIBLE);
                    ll_color_green.setVisibility(View.GONE);
                    ll_color_blue.setVisibility(View.GONE);
                }

                break;
            case R.id.bt_green: //绿色


                if(Instruction_number==0||Instruction_number==5){
                    Toast_xiaomi.setToast(getBaseContext(), R.string.please_open_color_tracking);
                    return;
                }


                if(BooleanSwitchButton){
                    // Code 2 maps to the green panel in MsgCallBack.
                    Instruction_number=2;
                    postRpc("SetTargetTrackingColor", 2, null, new String[]{"green"}, null);
                    Toast_xiaomi.setToast(getBaseContext(), R.string.start_tracking_colors);
                    ll_color.setVisibility(View.GONE);
                    ll_color_red.setVisibility(View.GONE);
                    ll_color_green.setVisibility(View.VISIBLE);
                    ll_color_blue.setVisibility(View.GONE);

                }
                break;
            case R.id.bt_blue: //蓝色


                if(Instruction_number==0||Instruction_number==5){
                    Toast_xiaomi.setToast(getBaseContext(), R.string.please_open_color_tracking);
                    return;
                }
                if(BooleanSwitchButton){
                    // Code 3 maps to the blue panel in MsgCallBack.
                    Instruction_number=3;
                    postRpc("SetTargetTrackingColor", 2, null, new String[]{"blue"}, null);
                    ll_color.setVisibility(View.GONE);
                    ll_color_red.setVisibility(View.GONE);
                    ll_color_green.setVisibility(View.GONE);
                    ll_color_blue.setVisibility(View.VISIBLE);
                }

                break;

        }
    }

    //添加定时任务，定时隐藏标题并触发心跳
    private void SetTimerTaskShowHide() {
        // Ticks every 1000/20 = 50 ms from the start; the title bar hides after more than 500
        // ticks of being visible, and every 6 ticks a half-second message is posted.
        timerShow.schedule(new TimerTask() {

            @Override
            public void run() {
                if (stopFlag) //退出不处理
                    return;

                // This visibility read runs on the Timer thread; only the hide itself goes through
                // the handler.
                if (titleLayout.getVisibility() == View.VISIBLE) {
                    cntTitle++;
                    // 10000/20 = 500 ticks, and 501 ticks of 50 ms is about 25 s.
                    if (cntTitle > 10000 / 20)   //隐藏标题细节,25s 后
                    {
                        Message msg = new Message();
                        msg.what = MSG_HIDE_VIDEO_TITLE;
                        mHandler.sendMessage(msg);
                        cntTitle = 0;
                    }
                } else
                    cntTitle = 0;
                // MSG_SEND_TASK is posted on every tick, whether the title is shown or not.
                Message msg = new Message();
                msg.what = MSG_SEND_TASK;
                mHandler.sendMessage(msg);

                timerCnt++;
                if (timerCnt >= 300 / 50)  //现在用的50ms 跑
                {
                    Message msg1 = new Message();
                    msg1.what = MSG_HALF_SECOND;
                    mHandler.sendMessage(msg1);
                    timerCnt = 0;
                }
            }
        }, 0, 1000 / 20);
    }
}
