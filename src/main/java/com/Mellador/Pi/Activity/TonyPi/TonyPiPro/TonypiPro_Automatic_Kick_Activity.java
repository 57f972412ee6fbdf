/*
 * Shows the robot's camera stream in a WebView and runs an automatic ball-kicking mode through RPC
 * calls to the device address passed in the launching Intent. A switch starts or stops the mode,
 * and three colour buttons pick the ball colour, but only once the switch is on.
 * Instruction_number records which of these steps came last, and both the buttons and the message
 * handler branch on it. A 50 ms Timer posts messages to mHandler, whose callback runs on the main
 * thread, hides the idle title bar and sends periodic heartbeats. onResume loads the stream and
 * the kick function, back navigation unloads it, and a snapshot can be saved as a JPEG from a
 * background thread.
 */
package com.Mellador.Pi.Activity.TonyPi.TonyPiPro;

import android.app.Activity;
import android.content.Intent;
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
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.Mellador.Pi.GuidanceAtivity;
import com.Mellador.Pi.MainActivity;
import com.Mellador.Pi.R;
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

public class TonypiPro_Automatic_Kick_Activity extends Activity implements View.OnTouchListener, View.OnClickListener {
    /**
     * Values for Message.what. MsgCallBack has cases for 1, 3, 5, 7 and 8, and any other value
     * falls through its switch with no effect.
     */
    public static final int MSG_HIDE_VIDEO_TITLE = 1;
    public static final int MSG_HIDE_HANDSHAKE = 2;
    public static final int MSG_SEND_TASK = 3;
    public static final int MSG_HIDE_ATTITUDE = 4;
    public static final int MSG_HALF_SECOND = 5;
    public static final int MSG_DISTANCE_UPDATA = 6;
    public static final int MSG_PLAYTYPE_SUCCESS = 7;
    public static final int MSG_PLAYTYPE_FAIL = 8;

    private RelativeLayout titleLayout;
    private WebView mVideoView;
    private String _deviceIp = "";
    private String url;    //图传地址
    private String urll;    //指令地址
    private Handler mHandler;
    /**
     * Flipped on each MSG_SEND_TASK, which the timer posts once per 50 ms tick.
     */
    private boolean m_TaskFlag;
    /**
     * Counts MSG_HALF_SECOND messages and is reset to 0 after each Heartbeat RPC.
     */
    private int Heartbeat = 0;

    TcpSocket playTypeSocket = null;
    private boolean connectModeData = false;
    /**
     * Counts 50 ms ticks up to 6 to derive the slower MSG_HALF_SECOND pulse.
     */
    private int timerCnt=0;
    private LinearLayout videoLayout,ll_color,ll_color_red,ll_color_green,ll_color_blue;
    private SwitchButton switchButton;
    /**
     * Mirrors the switch state; while it is false the colour buttons send nothing.
     */
    private boolean BooleanSwitchButton=false;
    private Bitmap bmp;
    private FileOutputStream photofile;
    /**
     * Last step taken: 0 before any step, 4 after switching on, 5 after switching off, and 1, 2 or
     * 3 after choosing red, green or blue. The colour buttons are refused while it is 0 or 5.
     */
    private int Instruction_number = 0;
    /**
     * selectModeBck holds selectMode as it was at the last success message, so a failure message
     * can roll it back.
     */
    private int selectMode=0;
    private int selectModeBck=0;

    /**
     * Number of ticks the title bar has stayed visible; any touch on the video resets it to 0.
     */
    private int cntTitle=0;

    /**
     * java.util.Timer runs its task on its own thread, so UI changes are handed to mHandler; it is
     * cancelled only in onDestroy.
     */
    Timer timerShow = new Timer();
    /**
     * Set in onPause and cleared in onResume; while it is true each timer tick returns at once, so
     * nothing is posted while the screen is paused.
     */
    private boolean stopFlag=false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tonypi_automatic_kick);

        Log.e("VideoActivity", "onCreate");

        // The Handler is created on the main thread, so MsgCallBack runs there even for messages
        // sent from the timer thread.
        mHandler = new Handler(new MsgCallBack());

        titleLayout = (RelativeLayout) findViewById(R.id.titleView);

        mVideoView = (WebView) findViewById(R.id.video);

        // The zoom percent is the smaller of the height and width ratios. Example: height 1080
        // gives 1080*100/480 = 225, width 2340 gives 2340*300/2688 ≈ 261.2, so the initial scale
        // is 225.
        double scale1 = GuidanceAtivity.screenHigh*100.0/480.0;
        double scale2 = GuidanceAtivity.screenWidth*3*100.0/2688.0;
        double scale = Math.min(scale1,scale2);
        int finalScale = (int)scale ;
//      设置针对布局边框缩放的初始大小
        mVideoView.setInitialScale(finalScale);

        videoLayout = (LinearLayout) findViewById(R.id.video_layout);
        ll_color = (LinearLayout) findViewById(R.id.ll_color);
        ll_color_red = (LinearLayout) findViewById(R.id.ll_color_red);
        ll_color_green = (LinearLayout) findViewById(R.id.ll_color_green);
        ll_color_blue = (LinearLayout) findViewById(R.id.ll_color_blue);




        switchButton =  (SwitchButton) findViewById(R.id.switch_button1);
        switchButton.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SwitchButton view, boolean isChecked) {
                BooleanSwitchButton =isChecked;
                // The success message is only queued here, so its case 4 branch runs after this
                // listener returns and shows the colour prompt row again.
                if (isChecked){
                    Instruction_number=4;
                    Message message = new Message();
                    message.what = MSG_PLAYTYPE_SUCCESS;
                    mHandler.sendMessage(message);
                    int[] array = {};
                    postRpc("StartFunc",1,array, null, null);
                    Toast_xiaomi.setToast(getBaseContext(),R.string.tonypi_start_kick_select_color);
                    ll_color.setVisibility(View.VISIBLE);
                    ll_color_red.setVisibility(View.GONE);
                    ll_color_green.setVisibility(View.GONE);
                    ll_color_blue.setVisibility(View.GONE);
                }else {
                    // Setting 5 makes the colour buttons refuse input until the switch is turned
                    // on again.
                    Instruction_number=5;
                    int[] array = {};
                    postRpc("StopFunc",1,array, null, null);
                    Toast_xiaomi.setToast(getBaseContext(),R.string.tonypi_end_kick);
                    ll_color.setVisibility(View.VISIBLE);
                    ll_color_red.setVisibility(View.GONE);
                    ll_color_green.setVisibility(View.GONE);
                    ll_color_blue.setVisibility(View.GONE);
                }

            }
        });

        Intent intent = getIntent();
        // getStringExtra returns null when the extra is missing, and string concatenation would
        // then put the text "null" into every URL built from it.
        _deviceIp = intent.getStringExtra("deviceip");

        setVideoViewTouch();
        // The timer starts here, before onResume runs, and its first tick fires at once because
        // the delay is 0.
        SetTimerTaskShowHide();
    }


    @Override
    protected void onPause() {
        // Clears playTypeSocket only when it is set; with null it does nothing.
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
        // The timer is cancelled first so no new messages are queued while the views are being
        // torn down.
        timerShow.cancel();

        // Loading an empty page and clearing the cache stops the stream before the WebView is
        // destroyed and its field set to null.
        mVideoView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
        mVideoView.clearCache(true);
        mVideoView.destroy();
        mVideoView = null;
        // Drops messages that are still queued, so none of them runs against this Activity after
        // it is destroyed.
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * Returns false, so touch events are never consumed by this listener.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                break;
            case MotionEvent.ACTION_MOVE:
                break;
        }
        return false;
    }

    class MsgCallBack implements Handler.Callback{

        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what){
                case MSG_HIDE_VIDEO_TITLE:
                    titleLayout.setVisibility(View.GONE);
                    break;

                case MSG_SEND_TASK:
                    m_TaskFlag = !m_TaskFlag;
                    break;
                case MSG_HALF_SECOND:
                    Heartbeat++;
                    // With MSG_HALF_SECOND every 6 ticks of 50 ms (300 ms), the counter reaches 7
                    // on the seventh message, so one Heartbeat RPC goes out about every 2.1 s.
                    if (Heartbeat>6){
                        int[] array = {};
                        postRpc("Heartbeat",1,array, null, null);
                        Heartbeat=0;
                    }
                    break;
                case MSG_PLAYTYPE_SUCCESS:
                    // The backup is taken before the branch, so a later MSG_PLAYTYPE_FAIL restores
                    // the mode in force at this success.
                    selectModeBck=selectMode;   // 备份一下原有的模式
                    // Cases 1 to 3 show only the row for the chosen colour, while 0, 4 and 5 show
                    // the colour prompt row; any other value changes nothing.
                    switch (Instruction_number){
                        case 0:
                            Toast_xiaomi.setToast(getBaseContext(),R.string.play_success);
                            ll_color.setVisibility(View.VISIBLE);
                            ll_color_red.setVisibility(View.GONE);
                            ll_color_green.setVisibility(View.GONE);
                            ll_color_blue.setVisibility(View.GONE);
                            break;
                        case 1:
                            Toast_xiaomi.setToast(getBaseContext(),R.string.start_tracking_colors);
                            ll_color.setVisibility(View.GONE);
                            ll_color_red.setVisibility(View.VISIBLE);
                            ll_color_green.setVisibility(View.GONE);
                            ll_color_blue.setVisibility(View.GONE);
                            break;
                        case 2:
                            Toast_xiaomi.setToast(getBaseContext(),R.string.start_tracking_colors);
                            ll_color.setVisibility(View.GONE);
                            ll_color_red.setVisibility(View.GONE);
                            ll_color_green.setVisibility(View.VISIBLE);
                            ll_color_blue.setVisibility(View.GONE);
                            break;
                        case 3:
                            Toast_xiaomi.setToast(getBaseContext(),R.string.start_tracking_colors);
                            ll_color.setVisibility(View.GONE);
                            ll_color_red.setVisibility(View.GONE);
                            ll_color_green.setVisibility(View.GONE);
                            ll_color_blue.setVisibility(View.VISIBLE);
                            break;
                        case 4:
                        case 5:
                            ll_color.setVisibility(View.VISIBLE);
                            ll_color_red.setVisibility(View.GONE);
                            ll_color_green.setVisibility(View.GONE);
                            ll_color_blue.setVisibility(View.GONE);
                            break;
                    }
                    break;
                case MSG_PLAYTYPE_FAIL:
                    // Rolls selectMode back to the value saved by the last success message.
                    selectMode=selectModeBck;
                    // No failure toast is shown while no step has been taken yet.
                    if (Instruction_number!=0){
                        Toast_xiaomi.setToast(getBaseContext(),R.string.play_fail);
                    }
                    break;
            }
            return true;
        }
    }


    /**
     * Both listeners return true and consume the touch, so the WebView gets no touch input of its
     * own; a touch only shows the title bar and restarts its hide countdown.
     */
    public void setVideoViewTouch() {
        videoLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                Log.d("niubility","点点点");
                titleLayout.setVisibility(View.VISIBLE);
                cntTitle=0;
                return true;
            }
        });

        mVideoView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                Log.d("niubility","点点点");
                titleLayout.setVisibility(View.VISIBLE);
                cntTitle=0;
                return true;
            }
        });

    }


    @Override
    protected void onResume() {
        Log.e("VideoActivity", "onResume");
        url = "http://";
        url+=_deviceIp;
        url+=":8080/?action=stream";

        Uri uri = Uri.parse(url);
        mVideoView.loadUrl(url);
        // A zero colour value makes the WebView background fully transparent.
        mVideoView.setBackgroundColor(0x00000000);

        super.onResume();

        // Clearing the flag lets the timer post messages again after a pause.
        stopFlag=false;
        // Sends LoadFunc with a single int argument, RPC type 1; leaving through back or the left
        // button sends UnloadFunc.
        int[] senddata = {2};
        postRpc("LoadFunc",1,senddata, null, null);
    }


    private void getBitmap() {
        // Runs on its own thread because Android does not allow network access on the main thread.
        new Thread() {
            public void run() {
                InputStream in = null;
                try {
                    String snapshotUrl = "http://";
                    snapshotUrl+=_deviceIp;
                    snapshotUrl+=":8080/?action=snapshot";

                    in = new URL(snapshotUrl).openStream();   //获取的图片
                    if (in != null) {
                        bmp = BitmapFactory.decodeStream(in);
                        Log.d("niubility","bmp : =" +bmp);
                        in.close();
                        // decodeStream returns null for data it cannot decode; throwing sends
                        // control to the outer catch, which ends the thread with no file and no
                        // toast.
                        if (bmp == null) {
                            throw new IOException("snapshot could not be decoded");
                        }
                        Date dateNow = new Date(System.currentTimeMillis());
                        SimpleDateFormat sdf = new SimpleDateFormat("HH-mm-ss");
                        String filename = sdf.format(dateNow);
                        // 取已有图片的最大编号加一作为新编号
                        int fileNumber = DisplayUtils.nextPhotoNumber(new File(MainActivity.photofile_path));

                        // Numbers below 10 get a leading zero. Example: number 7 at 14:05:09 gives
                        // "IMG _07  14-05-09.jpg", and 12 gives "IMG _12  14-05-09.jpg".
                        if(fileNumber<10) {
                            photofile = new FileOutputStream(MainActivity.photofile_path + "/IMG _0" + fileNumber + "  " + filename + ".jpg");
                        }
                        else {
                            photofile = new FileOutputStream(MainActivity.photofile_path + "/IMG _" + fileNumber + "  " + filename + ".jpg");
                        }
                        if (photofile != null) {
                            // Compresses the decoded bitmap into the open file, and the stream is
                            // then flushed and closed with each step's IOException caught on its
                            // own.
                            bmp.compress(Bitmap.CompressFormat.JPEG, 100, photofile);    //JPG图片的质量[0-100]，100最高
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
                            // A Toast must be shown from the main thread, so the message is posted
                            // back with runOnUiThread.
                            runOnUiThread(() -> Toast.makeText(getBaseContext(), getString(R.string.video_take_photo_text) + MainActivity.photofile_path, Toast.LENGTH_LONG).show());
                        }
                    }
                } catch (Exception e) {
                }
            };
        }.start();
    }

    /**
     * Sends one RPC to port 9030 of the device. In this file, type 1 is paired with an int array
     * and type 2 with a one-element string array, and the unused arguments are passed as null.
     */
    private void postRpc(String postfunc ,int valuetype, int[] array, String[] string, float[] floats){

        urll = "http://";
        urll+=_deviceIp;
        urll+=":9030/";

        // The request is tagged with this Activity and fired through the library's RPC call; no
        // result is handled here.
        ZyNetHttps.getInstances().newBuilder(urll, postfunc)
                .tag(this)                            // 网络请求标记
                .type(valuetype)                           // 设置使用RPC
                .params_array(array, string, floats)    // RPC设置传参
                .RPC();
    }


    /**
     * Closes the socket only if one is held and nulls the field so a second call does nothing.
     */
    private void disconnectAllSocket()
    {
        if(playTypeSocket != null)
        {
            playTypeSocket.Close();
            playTypeSocket = null;
        }
    }

    @Override
    public void onBackPressed() {
        // Clears MainActivity.needScan and sends UnloadFunc before closing the screen, the same
        // steps as the left button.
        MainActivity.needScan = false;
        int[] senddata = {};
        postRpc("UnloadFunc",1,senddata, null, null);
        finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.left_button: // 返回按钮
                MainActivity.needScan = false;
                int[] senddata = {};
                postRpc("UnloadFunc",1,senddata, null, null);
                finish();
                break;

            case R.id.contact_button: {
                ContactDialog.createDialog(getFragmentManager());
                break;
            }
            case R.id.hide_view: {

                titleLayout.setVisibility(View.GONE);
                break;
            }
            case R.id.bt_red:
                Log.d("niubility","Instruction_number : =" + Instruction_number);
                // Colour buttons work only after the switch has been turned on and before it is
                // turned off; switching between colours while it is on is allowed.
                if (Instruction_number !=0&&Instruction_number !=5){
                    if (BooleanSwitchButton){
                        Instruction_number=1;
                        String postfuncs= "red";
                        String postfunc2= "SetBallColor";
                        // Sends SetBallColor as RPC type 2 with the colour name as its only string
                        // argument, and shows only the red row.
                        postRpc(postfunc2,2, null, new String[]{postfuncs}, null);
                        Toast_xiaomi.setToast(getBaseContext(),R.string.tonypi_start_kick);
                        ll_color.setVisibility(View.GONE);
                        ll_color_red.setVisibility(View.VISIBLE);
                        ll_color_green.setVisibility(View.GONE);
                        ll_color_blue.setVisibility(View.GONE);
                    }
                }else {
                    Toast_xiaomi.setToast(getBaseContext(),R.string.please_open_kick);
                }

                break;

            case R.id.bt_green:
                // Same guard and call as the red button, with "green" as the argument and 2 as the
                // new step.
                if (Instruction_number !=0&&Instruction_number !=5){
                    if (BooleanSwitchButton){
                        Instruction_number=2;
                        String postfunsc= "green";
                        String postfunc= "SetBallColor";
                        postRpc(postfunc,2, null, new String[]{postfunsc}, null);
                        Toast_xiaomi.setToast(getBaseContext(),R.string.tonypi_start_kick);
                        ll_color.setVisibility(View.GONE);
                        ll_color_red.setVisibility(View.GONE);
                        ll_color_green.setVisibility(View.VISIBLE);
                        ll_color_blue.setVisibility(View.GONE);
                    }
                }else {
                    Toast_xiaomi.setToast(getBaseContext(),R.string.please_open_kick);
                }
                break;
            case R.id.bt_blue:
                // Same guard and call as the red button, with "blue" as the argument and 3 as the
                // new step.
                if (Instruction_number !=0&&Instruction_number !=5){
                    if (BooleanSwitchButton){
                        Instruction_number=3;
                        String postfunc= "blue";
                        String postfunc2= "SetBallColor";
                        postRpc(postfunc2,2, null, new String[]{postfunc}, null);
                        Toast_xiaomi.setToast(getBaseContext(),R.string.tonypi_start_kick);
                        ll_color.setVisibility(View.GONE);
                        ll_color_red.setVisibility(View.GONE);
                        ll_color_green.setVisibility(View.GONE);
                        ll_color_blue.setVisibility(View.VISIBLE);
                    }
                }else {
                    Toast_xiaomi.setToast(getBaseContext(),R.string.please_open_kick);
                }
                break;
            case R.id.video_take_photo:
                getBitmap();
                // The confirmation is shown by the background thread once the photo is written.
                break;

        }
    }



    /**
     * Every 50 ms tick counts title visibility, posts MSG_SEND_TASK and, every sixth tick,
     * MSG_HALF_SECOND.
     */
    private void SetTimerTaskShowHide() {
        timerShow.schedule(new TimerTask() {
            @Override
            public void run() {
                if (stopFlag) return;
                if (titleLayout.getVisibility() == View.VISIBLE) {
                    cntTitle++;
                    // The bar is hidden after 501 ticks without a touch, about 25 s, and the count
                    // starts again at 0.
                    if (cntTitle > 500) {
                        Message message = new Message();
                        message.what = MSG_HIDE_VIDEO_TITLE;
                        mHandler.sendMessage(message);
                        cntTitle = 0;
                    }
                } else {
                    // Keeps the count at 0 while the bar is hidden, so each showing starts a full
                    // countdown.
                    cntTitle = 0;
                }

                Message message = new Message();
                message.what = MSG_SEND_TASK;
                mHandler.sendMessage(message);

                // timerCnt is reset after each MSG_HALF_SECOND, so that message goes out once
                // every six ticks.
                timerCnt++;
                if(timerCnt >= 6) {//50ms执行一次，6次后为300ms
                    Message message_half_second = new Message();
                    message_half_second.what = MSG_HALF_SECOND;
                    mHandler.sendMessage(message_half_second);
                    timerCnt = 0;
                }
            }
        }, 0, 50);
    }

}
