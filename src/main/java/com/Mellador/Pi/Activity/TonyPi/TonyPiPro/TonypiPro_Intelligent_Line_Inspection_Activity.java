/*
 * Shows the robot camera stream in a WebView, from port 8080 of the address passed in the
 * "deviceip" extra, and drives a line-following function on the same host through RPC calls to
 * port 9030. onResume loads the stream and sends LoadFunc with 4, the switch sends StartFunc or
 * StopFunc, the colour buttons send SetVisualPatrolColor, and leaving by back or the left button
 * sends UnloadFunc. Instruction_number and BooleanSwitchButton are the shared state that decide
 * whether a colour pick is accepted and which colour panel is shown. A 50 ms Timer thread posts
 * messages to a Handler built on the UI thread. Those messages hide the title bar after a stretch
 * without touches and send a Heartbeat RPC about every 2.1 seconds. onPause halts that work
 * through stopFlag, and onResume clears it again.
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

public class TonypiPro_Intelligent_Line_Inspection_Activity  extends Activity implements View.OnClickListener {

    public static final int MSG_HIDE_ATTITUDE = 4;
    public static final int MSG_HALF_SECOND = 5;

    private LinearLayout videoLayout;
    private RelativeLayout titleLayout;
    private WebView mVideoView;
    private SwitchButton switchButton;
    private LinearLayout ll_color;
    private LinearLayout ll_color_red;
    private LinearLayout ll_color_green;
    private LinearLayout ll_color_blue;

    public final static int MSG_HIDE_VIDEO_TITLE = 1;
    public final static int MSG_HIDE_HANDSHAKE = 2;
    public final static int MSG_SEND_TASK = 3;
    public final static int MSG_DISTANCE_UPDATA = 6;
    public final static int MSG_PLAYTYPE_SUCCESS = 7;
    public final static int MSG_PLAYTYPE_FAIL = 8;
    /**
     * Counts MSG_HALF_SECOND messages; a Heartbeat RPC goes out on the seventh one, and the count
     * then restarts at zero.
     */
    private int Heartbeat = 0;
    /**
     * Flipped on every timer tick by MSG_SEND_TASK.
     */
    private boolean m_TaskFlag;
    private String _deviceIp = "";
    private String url;
    private Handler mHandler;

    /**
     * Closed and cleared by disconnectAllSocket when the activity pauses.
     */
    TcpSocket playTypeSocket = null;
    /**
     * Counts 50 ms timer ticks and is reset after reaching 6, so MSG_HALF_SECOND is posted every
     * 300 ms.
     */
    private int timerCnt = 0;
    private String urll;
    private boolean BooleanSwitchButton = false;//巡线开关状态
    private int Instruction_number = 0;//发送指令值 1:红色追踪 2：绿色追踪 3：蓝色追踪 4：开启巡线开关 5：关闭巡线开关
    /**
     * selectModeBck holds selectMode's value when a play succeeds, and MSG_PLAYTYPE_FAIL copies
     * that value back into selectMode.
     */
    private int selectMode =0  ;                            //当前模式
    private int selectModeBck =0  ;                        //记录切换模式时当前模式

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tonypi_intelligent_line_inspection);
        Log.e("VideoActivity", "onCreate");
        // The Handler is created here on the UI thread, so MsgCallBack runs there and may touch
        // views even though the timer posts from its own thread.
        mHandler = new Handler(new MsgCallBack());
        titleLayout = (RelativeLayout) findViewById(R.id.titleView);
        mVideoView = (WebView) findViewById(R.id.video);
        // The initial zoom is the smaller of two percentages. With screenHigh 1080 and screenWidth
        // 2400 they are 225 and about 267.9, so 225 is chosen, and the int cast drops any
        // fraction.
        double videoscale=Math.min((double) GuidanceAtivity.screenHigh *100.0/480,
                (double) GuidanceAtivity.screenWidth *3*100.0/2688);
        mVideoView.setInitialScale((int) videoscale);//设置初始放大倍数
        videoLayout = (LinearLayout) findViewById(R.id.video_layout);
        ll_color = (LinearLayout) findViewById(R.id.ll_color);
        ll_color_red = (LinearLayout) findViewById(R.id.ll_color_red);
        ll_color_green = (LinearLayout) findViewById(R.id.ll_color_green);
        ll_color_blue = (LinearLayout) findViewById(R.id.ll_color_blue);
        switchButton = (SwitchButton) findViewById(R.id.switch_button);
        switchButton.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SwitchButton view, boolean isChecked) {
                BooleanSwitchButton = isChecked;
                // Turning the switch on sets Instruction_number to 4, which unlocks the colour
                // buttons. The posted success message then lands in case 4 of MsgCallBack and
                // shows the colour chooser again.
                if (isChecked) {
                    Instruction_number = 4;
                    Message message=new Message();
                    message.what=MSG_PLAYTYPE_SUCCESS;
                    mHandler.sendMessage(message);
                    int [] intParams=new int[0];
                    // Type 1 calls carry the int array; here it is empty, so StartFunc is sent
                    // with no arguments.
                    postRpc("StartFunc",1,intParams,null,null);
                    Toast_xiaomi.setToast(getBaseContext(), R.string.tonypi_start_line);
                    ll_color.setVisibility(View.VISIBLE);
                    ll_color_red.setVisibility(View.GONE);
                    ll_color_green.setVisibility(View.GONE);
                    ll_color_blue.setVisibility(View.GONE);
                } else {
                    // The value 5 makes the colour buttons refuse picks until the switch is turned
                    // on again.
                    Instruction_number = 5;
                    int [] intParams=new int[0];
                    postRpc("StopFunc",1,intParams,null,null);
                    Toast_xiaomi.setToast(getBaseContext(), R.string.tonypi_end_line);
                    ll_color.setVisibility(View.VISIBLE);
                    ll_color_red.setVisibility(View.GONE);
                    ll_color_green.setVisibility(View.GONE);
                    ll_color_blue.setVisibility(View.GONE);
                }
            }
        });
        Intent intent = getIntent();
        // Every stream, snapshot and RPC address is built from this value, so it must be present
        // before onResume runs.
        _deviceIp = intent.getStringExtra("deviceip");
        setVideoViewTouch();
        // Starts the repeating timer once; it keeps running until onDestroy cancels it.
        SetTimerTaskShowHide();
    }

    @Override
    protected void onPause() {
        // playTypeSocket is set back to null after closing, so a second pause does not close it
        // twice.
        disconnectAllSocket();
        // The timer keeps firing while paused, but each tick returns early, so the title countdown
        // and the heartbeat both stop.
        stopFlag = true;
        super.onPause();
    }
    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // The timer is cancelled before the handler queue is cleared, so scheduled ticks stop
        // adding new messages to a destroyed activity.
        timerShow.cancel();
        // Loading an empty page stops the stream before the WebView is cleared and destroyed.
        mVideoView.loadDataWithBaseURL(null,"","text/html","utf-8",null);
        mVideoView.clearCache(true);
        mVideoView.destroy();
        mVideoView = null;
        mHandler.removeCallbacksAndMessages(null);

        super.onDestroy();
    }

    public void setVideoViewTouch()
    {
        // Both the layout and the WebView get the same listener, so a touch on either shows the
        // title bar and restarts its 25 second countdown.
        videoLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                Log.d("niubility", "点点点");
                titleLayout.setVisibility(View.VISIBLE);
                cntTitle = 0;
                // Returning true consumes the touch, so the WebView itself does not scroll or zoom
                // in response.
                return true;
            }
        });
        mVideoView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                Log.d("niubility", "点点点");
                titleLayout.setVisibility(View.VISIBLE);
                cntTitle = 0;
                return true;
            }
        });
       }

    @Override
    protected void onResume() {
        Log.e("VideoActivity", "onResume");
        url = "http://";
        url += _deviceIp;
        url += ":8080/?action=stream";
        Uri uri = Uri.parse(url);
        // The stream is reloaded on every resume, so returning from the background reconnects to
        // the camera.
        mVideoView.loadUrl(url);
        mVideoView.setBackgroundColor(0);
        super.onResume();

        stopFlag = false;

        int [] intvalue=new int[1];
        intvalue[0]=4;
        // LoadFunc is sent with the single int 4 on every resume, including the first one after
        // onCreate.
        postRpc("LoadFunc",1,intvalue,null,null);

    }
    private void getBitmap() {


        // The download and file write run on a worker thread, which keeps network and disk work
        // off the UI thread.
        new Thread() {
            @Override
            public void run() {
                // Any failure below ends the capture with no file and no message, because the
                // catch at the end swallows it. That covers an unreachable snapshot, a bitmap that
                // fails to decode, or a missing photo folder. An existing file whose name lacks
                // "_" or the double space is skipped.
                try {
                    String url1 = "http://";
                    url1 += _deviceIp;
                    url1 += ":8080/?action=snapshot";

                    URL url = new URL(url1);

                    // openStream fetches one still frame from the snapshot endpoint on the same
                    // port as the stream.
                    InputStream is = url.openStream();

                    if (is != null) {
                        Bitmap bmp = BitmapFactory.decodeStream(is);
                        Log.d("niubility", "bmp : =" + bmp);
                        is.close();
                        // A null result means the bytes did not decode as an image, so nothing is
                        // written.
                        if (bmp == null) return;
                        // The name carries only the time of day, and the picture number keeps
                        // names on the same day apart.
                        SimpleDateFormat formatter = new SimpleDateFormat("HH-mm-ss");
                        Date date = new Date(System.currentTimeMillis());
                        String formatdate = formatter.format(date);
                        //region  标题 即文件名
                        //定义最新文件名
                        // Names look like "IMG _07  12-30-05.jpg": DisplayUtils.nextPhotoNumber
                        // reads the number between the first "_" and the first double space, so 7
                        // here makes the next picture 8.
                        int pictureID = DisplayUtils.nextPhotoNumber(new File(MainActivity.photofile_path));
                        //endregion
                        FileOutputStream photofile;
                        // Numbers below 10 get a leading zero, so 7 becomes "_07" while 12 stays
                        // "_12" and 123 stays "_123".
                        if (pictureID<10)
                            photofile = new FileOutputStream(MainActivity.photofile_path + "/IMG _0"+pictureID+"  " + formatdate + ".jpg");
                        else
                            photofile = new FileOutputStream(MainActivity.photofile_path + "/IMG _"+pictureID+"  " + formatdate + ".jpg");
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
                            photofile = null;
                            // The toast goes through runOnUiThread because a toast cannot be shown
                            // from this worker thread.
                            runOnUiThread(() -> Toast.makeText(getBaseContext(), getString(R.string.video_take_photo_text)+MainActivity.photofile_path, Toast.LENGTH_LONG).show());
                        }


                    }

                } catch (Exception e) {
                    //拍照失败时忽略
                }


            }
        }.start();


    }
    //发送rpc请求
    private void postRpc(String method, int type, int [] intValue,String[] stringvalue,float[] floatvalue){
        // The RPC address is rebuilt on each call from _deviceIp, so it always targets port 9030
        // of the current device.
        urll="http://";
        urll+=_deviceIp;
        urll+=":9030/";
        // type says which argument array matters: calls in this class pass 1 with an int array and
        // 2 with a string array, leaving the other arrays null.
        ZyNetHttps.getInstances()
                .newBuilder(urll,method)
                .tag(this)
                .type(type)
                .params_array(intValue,stringvalue,floatvalue)
                .RPC();
    }
    private void disconnectAllSocket()
    {

        if (playTypeSocket != null) {
            playTypeSocket.Close();
            playTypeSocket = null;
        }
    }
    @Override
    public void onBackPressed() {
        // Clears MainActivity.needScan, then asks the device to unload the function before the
        // activity finishes.
        MainActivity.needScan = false;
        int [] intParams=new int[0];
        postRpc("UnloadFunc",1,intParams,null,null);
        finish();
    }

    /**
     * Counts 50 ms ticks while the title bar is visible; touches and the hidden state reset it to
     * zero.
     */
    private int cntTitle = 0;//控制头视图停留时间

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // Leaves the same way as onBackPressed.
            case R.id.left_button:
                MainActivity.needScan = false;
                int [] intParams=new int[0];
                postRpc("UnloadFunc",1,intParams,null,null);
                finish();
                break;
            case R.id.video_take_photo://拍照
                getBitmap();
                // The confirmation is shown by the background thread once the photo is written.
                break;
            case R.id.hide_view:
                // Hides the title bar at once instead of waiting for the timer.
                titleLayout.setVisibility(View.GONE);
                break;
            case R.id.contact_button:
                ContactDialog.createDialog(getFragmentManager());
                break;
            //选中红色追踪
            case R.id.bt_red:
                Log.d("niubility", "Instruction_number : =" + (Instruction_number));
                // Picks are accepted only while Instruction_number is 1 to 4, meaning the switch
                // has been turned on and not off since. Before that, or after it is turned off,
                // the user is told to enable line tracking.
                if(Instruction_number!=0&&Instruction_number!=5) {
                    if (BooleanSwitchButton) {
                        Instruction_number = 1;
                        String [] strParams=new String[1];
                        strParams[0]="red";
                        // Type 2 sends the string array. The red button sends "red", and the
                        // selected state is shown by showing only the red panel.
                        postRpc("SetVisualPatrolColor",2,null,strParams,null);
                        Toast_xiaomi.setToast(getBaseContext(), R.string.tonypi_start_line_toast);
                        ll_color.setVisibility(View.GONE);
                        ll_color_red.setVisibility(View.VISIBLE);
                        ll_color_green.setVisibility(View.GONE);
                        ll_color_blue.setVisibility(View.GONE);
                    }
                }else{
                    Toast_xiaomi.setToast(getBaseContext(), R.string.please_open_line_tracking);
                }
                break;
            //选中绿色追踪
            case R.id.bt_green:
                // Same gate as the red button: a pick is refused while Instruction_number is 0 or
                // 5.
                if(Instruction_number!=0&&Instruction_number!=5) {
                    if (BooleanSwitchButton) {
                        Instruction_number = 2;
                        String [] strParams=new String[1];
                        strParams[0]="black";
                        // This button sends the string "black" and shows the green panel.
                        postRpc("SetVisualPatrolColor",2,null,strParams,null);
                        Toast_xiaomi.setToast(getBaseContext(), R.string.tonypi_start_line_toast);
                        ll_color.setVisibility(View.GONE);
                        ll_color_red.setVisibility(View.GONE);
                        ll_color_green.setVisibility(View.VISIBLE);
                        ll_color_blue.setVisibility(View.GONE);
                    }
                }else{
                    Toast_xiaomi.setToast(getBaseContext(), R.string.please_open_line_tracking);
                    // Returning here has the same effect as break, since nothing runs after the
                    // switch.
                    return;
                }
                break;
            //选中蓝色追踪
            case R.id.bt_blue:
                if(Instruction_number!=0&&Instruction_number!=5) {
                    if (BooleanSwitchButton) {
                        Instruction_number = 3;
                        String [] strParams=new String[1];
                        // This button sends the string "white" and shows the blue panel.
                        strParams[0]="white";

                        postRpc("SetVisualPatrolColor",2,null,strParams,null);
                        Toast_xiaomi.setToast(getBaseContext(), R.string.tonypi_start_line_toast);
                        ll_color.setVisibility(View.GONE);
                        ll_color_red.setVisibility(View.GONE);
                        ll_color_green.setVisibility(View.GONE);
                        ll_color_blue.setVisibility(View.VISIBLE);
                    }
                }else{
                    Toast_xiaomi.setToast(getBaseContext(), R.string.please_open_line_tracking);
                }
                break;

        }
    }
    /**
     * Runs on the UI thread and handles every message the timer and the switch post.
     */
    class MsgCallBack implements Handler.Callback {
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_HIDE_VIDEO_TITLE:
                    titleLayout.setVisibility(View.GONE);
                    break;

                case MSG_SEND_TASK:
                    // The flag flips on every 50 ms tick that is not stopped.
                    m_TaskFlag = !m_TaskFlag;

                    break;
                case MSG_PLAYTYPE_SUCCESS:
                    // Keeps the current mode so a later MSG_PLAYTYPE_FAIL can restore it.
                    selectModeBck = selectMode;
                    switch (Instruction_number){
                        case 1://选中红色动态追踪
                            Toast_xiaomi.setToast(getBaseContext(), R.string.start_tracking_colors);
                            ll_color.setVisibility(View.GONE);
                            ll_color_red.setVisibility(View.VISIBLE);
                            ll_color_green.setVisibility(View.GONE);
                            ll_color_blue.setVisibility(View.GONE);
                            break;
                        case 2://选中绿色动态追踪
                            Toast_xiaomi.setToast(getBaseContext(), R.string.start_tracking_colors);
                            ll_color.setVisibility(View.GONE);
                            ll_color_red.setVisibility(View.GONE);
                            ll_color_green.setVisibility(View.VISIBLE);
                            ll_color_blue.setVisibility(View.GONE);
                            break;
                        case 3://选中蓝色动态追踪
                            Toast_xiaomi.setToast(getBaseContext(), R.string.start_tracking_colors);
                            ll_color.setVisibility(View.GONE);
                            ll_color_red.setVisibility(View.GONE);
                            ll_color_green.setVisibility(View.GONE);
                            ll_color_blue.setVisibility(View.VISIBLE);
                            break;
                        // Instruction_number is 0 only before the switch has ever been used, so
                        // this is the first success after entering the screen.
                        case 0:
                            Toast_xiaomi.setToast(getBaseContext(), R.string.play_success);
                            ll_color.setVisibility(View.VISIBLE);
                            ll_color_red.setVisibility(View.GONE);
                            ll_color_green.setVisibility(View.GONE);
                            ll_color_blue.setVisibility(View.GONE);
                            break;
                        // Switch on or off both show the colour chooser with every colour panel
                        // hidden.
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
                    // Puts back the mode saved on the last success. The failure toast is skipped
                    // while Instruction_number is still 0.
                    selectMode = selectModeBck;
                    if(Instruction_number!=0)
                        Toast_xiaomi.setToast(getBaseContext(), R.string.play_fail);
                    break;
                case MSG_HALF_SECOND:
                    Heartbeat++;
                    // Heartbeat goes above 6 on the seventh 300 ms message, so the RPC is sent
                    // about every 2.1 seconds.
                    if (Heartbeat>6){
                        int [] intParams=new int[0];
                        postRpc("Heartbeat",1,intParams,null,null);
                        Heartbeat=0;
                    }
                    break;
            }
            return true;
        }
    }
    /**
     * TimerTask runs on the Timer's own thread, so it only posts messages and never changes views
     * itself.
     */
    Timer timerShow = new Timer();
    private boolean stopFlag = false;
    private void SetTimerTaskShowHide() {
        // Schedules the task with no delay and a 50 ms period.
        timerShow.schedule(new TimerTask() {
            @Override
            public void run() {

                // Set by onPause and cleared by onResume, so each tick does nothing while the
                // activity is in the background.
                if (stopFlag) {
                    return;
                }

                if (titleLayout.getVisibility() == View.VISIBLE) {
                    cntTitle++;
                    // The bar hides on the 501st visible tick, which is about 25 seconds after the
                    // last touch or reset.
                    if (cntTitle > (10 * 50)) {
                        Message msg1 = new Message();
                        msg1.what = MSG_HIDE_VIDEO_TITLE;
                        mHandler.sendMessage(msg1);
                        cntTitle = 0;
                    }
                } else {
                    cntTitle = 0;
                }


                // Posted on every tick, so m_TaskFlag changes state every 50 ms.
                Message msg1 = new Message();
                msg1.what = MSG_SEND_TASK;
                mHandler.sendMessage(msg1);



                timerCnt++;
                // Every sixth tick, 300 ms apart, posts MSG_HALF_SECOND to drive the heartbeat
                // count.
                if (timerCnt >= 6) {
                    Message msg = new Message();
                    msg.what = MSG_HALF_SECOND;
                    mHandler.sendMessage(msg);
                    timerCnt = 0;
                }
            }
        }, 0, 50);

    }
}
