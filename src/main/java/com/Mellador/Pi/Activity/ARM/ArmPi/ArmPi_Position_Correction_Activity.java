/*
 * Shows a live camera stream from the device whose IP arrives in the intent, and controls a
 * function on that device through RPC calls to its port 9030. onResume loads the stream and sends
 * LoadFunc, the switch sends StartFunc or StopFunc, the ll_1 view sends FinishFunc once started,
 * and leaving by back or the left button sends UnloadFunc before finishing. A Timer ticking every
 * 50 ms posts messages to a main-thread Handler, which sends a periodic Heartbeat RPC and hides
 * the title bar after it has stayed visible for a while. stopFlag halts those ticks between
 * onPause and onResume. A photo button saves a camera snapshot on a worker thread, and ll_2 opens
 * a full-screen dialog whose buttons switch between four panels.
 */
package com.Mellador.Pi.Activity.ARM.ArmPi;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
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

public class ArmPi_Position_Correction_Activity extends Activity implements View.OnTouchListener, View.OnClickListener {
    /**
     * Message codes for mHandler; MsgCallBack decides what each one does on the main thread.
     */
    public static final int MSG_HIDE_VIDEO_TITLE = 1;
    public static final int MSG_HIDE_HANDSHAKE = 2;
    public static final int MSG_SEND_TASK = 3;
    public static final int MSG_HIDE_ATTITUDE = 4;
    public static final int MSG_HALF_SECOND = 5;
    public static final int MSG_DISTANCE_UPDATA = 6;
    public static final int MSG_PLAYTYPE_SUCCESS = 7;
    public static final int MSG_PLAYTYPE_FAIL = 8;

    private String _deviceIp = "";
    private WebView mVideoView;
    private String url;
    private String urll;
    private Handler mHandler;
    /**
     * Counts MSG_HALF_SECOND messages, and a Heartbeat RPC is sent each time it passes 6.
     */
    private int Heartbeat = 0;
    TcpSocket playTypeSocket = null;
    private boolean m_TaskFlag;
    private int timerCnt = 0;

    private boolean BooleanSwitchButton = false;
    /**
     * Records the last switch action: 0 before any toggle, 4 after switching on, 5 after switching
     * off. onClick and MSG_PLAYTYPE_FAIL both read it.
     */
    private int Instruction_number = 0;
    private SwitchButton switchButton;
    /**
     * selectMode and selectModeBck form a backup pair: MSG_PLAYTYPE_SUCCESS copies the current
     * mode into the backup, and MSG_PLAYTYPE_FAIL restores it.
     */
    private int selectMode = 0;

    private int selectModeBck = 0;

    private Bitmap bmp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_armpi_position_correction);
        Log.e("VideoActivity", "onCreate");

        // The Handler is built on the thread running onCreate, so MsgCallBack runs on the main
        // thread even though the Timer posts from its own thread.
        mHandler = new Handler(new MsgCallBack());
        titleLayout = (RelativeLayout) this.findViewById(R.id.titleView);

        mVideoView = (WebView) this.findViewById(R.id.video);

        // Initial zoom as a percentage, limited by both screen height and width. For a 1080 x 2340
        // screen, height gives 1080*100/480 = 225 and width gives 2340*700/5760 ≈ 284.4, so the
        // stream starts at 225%.
        double scale = Math.min(GuidanceAtivity.screenHigh * 100 / 480.0,GuidanceAtivity.screenWidth * 100 * 7 / 5760.0);
        mVideoView.setInitialScale((int) scale);

        videoLayout = (LinearLayout) this.findViewById(R.id.video_layout);
//标定
        switchButton = (SwitchButton) this.findViewById(R.id.switch_button);
        switchButton.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SwitchButton view, boolean isChecked) {
                // Turning on marks the action as 4, takes a mode backup through
                // MSG_PLAYTYPE_SUCCESS, and then asks the device to start the function. Turning
                // off marks 5 and asks it to stop.
                if (isChecked) {
                    BooleanSwitchButton = true;
                    Instruction_number = 4;
                    Message message = new Message();
                    message.what = MSG_PLAYTYPE_SUCCESS;
                    mHandler.sendMessage(message);

                    int[] intParams = new int[0];
                    postRpc("StartFunc",1,intParams,null,null);
                } else {
                    BooleanSwitchButton = false;
                    Instruction_number = 5;

                    int[] intParams = new int[0];
                    postRpc("StopFunc",1,intParams,null,null);

                }
            }
        });

        Intent intent = getIntent();
        // The device address used for the stream, snapshot and RPC URLs comes only from this
        // extra.
        _deviceIp = intent.getStringExtra("deviceip");

        setVideoViewTouch();
        SetTimerTaskShowHide();
    }

    @Override
    protected void onPause() {
        // Setting stopFlag here makes timer ticks return at once, so no Heartbeat is sent while
        // the activity is paused; onResume clears it again.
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
        // The timer is cancelled and queued messages are removed before the WebView is torn down,
        // so no late message touches the destroyed views.
        timerShow.cancel();
        mHandler.removeCallbacksAndMessages(null);

        // Loading an empty page before clearCache and destroy replaces the camera stream, so the
        // WebView stops pulling it.
        mVideoView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
        mVideoView.clearCache(true);
        mVideoView.destroy();
        mVideoView = null;

        super.onDestroy();
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        int masked = event.getAction() & event.ACTION_MASK;
        switch (masked) {
            case MotionEvent.ACTION_DOWN:
                break;
            case MotionEvent.ACTION_MOVE:

                break;
            case MotionEvent.ACTION_UP:

                break;
        }
        return false;
    }

    private LinearLayout videoLayout;
    /**
     * Any touch on the video area shows the title bar and restarts its hide countdown. Returning
     * true consumes the event.
     */
    public void setVideoViewTouch(){
        videoLayout.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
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
        // The stream URL is rebuilt on every resume from _deviceIp, port 8080 and action=stream.
        url = "http://";
        url += _deviceIp;
        url += ":8080/?action=stream";
        mVideoView.loadUrl(url);
        // A background color of 0 is fully transparent.
        mVideoView.setBackgroundColor(0);

        super.onResume();
        stopFlag = false;

        {
            int[] intParams = new int[1];

            intParams[0]=6;//funcsn
            // LoadFunc is sent with a single int argument, 6, on every resume.
            postRpc("LoadFunc", 1, intParams, null, null);
        }
    }

    private RelativeLayout titleLayout;

    /**
     * Fetches one JPEG frame from the device's snapshot URL on a new thread and writes it into the
     * photo folder. Any exception ends the thread quietly, so the user then sees no toast.
     */
    private void getBitmap() {
        Thread thread = new Thread() {
            @Override
            public void run() {
                try {
                    String url = "http://";
                    url += _deviceIp;
                    url += ":8080/?action=snapshot";
                    // 根据url获取视频截图
                    InputStream inputStream = new URL(url).openStream();
                    if (inputStream != null) {
                        // 在子线程无法更新UI   如有需要使用post 到主线程
                        bmp = BitmapFactory.decodeStream(inputStream);
                        Log.d("niubility","bmp : ="+bmp);
                        inputStream.close();
                        // A stream that cannot be decoded yields null, and nothing is saved.
                        if (bmp == null) return;
                        SimpleDateFormat df = new SimpleDateFormat("HH-mm-ss");
                        long nowDate = System.currentTimeMillis();// 系统当前时间为毫秒数
                        String curTime = df.format(new Date(nowDate)); // 将毫秒数转换为指定格式显示
                        // Existing names look like "IMG _07  12-30-05.jpg". The number sits
                        // between the first "_" and the first double space, and the new file gets
                        // one more than the largest found, starting at 1. Names without that
                        // pattern are skipped, and a missing folder gives 1.
                        int maxIndex = DisplayUtils.nextPhotoNumber(new File(MainActivity.photofile_path));
                        FileOutputStream photofile;
                        // Index numbers below 10 get a leading zero: 7 gives "IMG _07
                        // 12-30-05.jpg", while 12 gives "IMG _12  12-30-05.jpg".
                        if(maxIndex < 10){
                            photofile = new FileOutputStream(MainActivity.photofile_path  + "/IMG "+"_0"+maxIndex+"  "+curTime+".jpg");
                        }else{
                            photofile = new FileOutputStream(MainActivity.photofile_path  + "/IMG "+"_"+maxIndex+"  "+curTime+".jpg");
                        }
                        if (photofile != null) {
                            bmp.compress(Bitmap.CompressFormat.JPEG, 100, photofile);
                            try {
                                photofile.flush();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            try {
                                photofile.close();//关闭流
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            photofile = null;
                            // The toast must be posted to the UI thread because this code runs on
                            // the worker thread.
                            runOnUiThread(() -> Toast.makeText(getBaseContext(),getString(R.string.video_take_photo_text)+MainActivity.photofile_path, Toast.LENGTH_LONG).show());
                        }
                    }
                } catch (Exception e) {
                }
            }
        };
        thread.start();
    }

    private void postRpc(String value, int i, int[] intParams, String[] stringParams, float[] floatParams) {

        urll = "http://";
        urll += _deviceIp;
        urll += ":9030/";

        ZyNetHttps.getInstances().newBuilder(urll, value)
                .tag(this).type(i).params_array(intParams, stringParams, floatParams).RPC();


    }

    /**
     * Closes the play-type socket if one is open and clears the reference, so a second call does
     * nothing.
     */
    private void disconnectAllSocket() {
        if (playTypeSocket != null){
            playTypeSocket.Close();
            playTypeSocket = null;
        }
    }

    @Override
    public void onBackPressed() {
        // Back and the left title button share the same exit path: clear MainActivity.needScan,
        // send UnloadFunc, then finish.
        MainActivity.needScan = false;
        {
            int[] intParams = new int[0];
            postRpc("UnloadFunc",1,intParams,null,null);
        }
        finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.left_button:
                MainActivity.needScan = false;
                {
                    int[] intParams = new int[0];
                    postRpc("UnloadFunc",1,intParams,null,null);
                }
                finish();
                break;
            case R.id.hide_view:
                titleLayout.setVisibility(View.GONE);
                break;
            case R.id.ll_1:
                Log.d("niubility","Instruction_number : ="+Instruction_number);
                // FinishFunc is sent only after the switch has been turned on (value 4). Before
                // any toggle (0) or after switching off (5), the click does nothing.
                if (Instruction_number != 0 && Instruction_number!=5){
                    int[] intParams = new int[0];
                    postRpc("FinishFunc",1,intParams,null,null);
                    return;
                }

                break;
            case R.id.ll_2:
                ll2dialog();
                break;

            case R.id.video_take_photo:

                // The snapshot is fetched and saved on a worker thread.
                getBitmap();

                // The confirmation is shown by the background thread once the photo is written.

                break;
            default:
                break;
        }
    }
    /**
     * Builds a full-screen dialog with seven buttons and four panels. Each of the first six
     * buttons shows exactly one panel and hides the other three: bt1 and bt4 show rl2, bt2 shows
     * rl1, bt3 and bt6 show rl3, and bt5 shows rl4. bt7 closes the dialog.
     */
    private void ll2dialog(){
        View vv = LayoutInflater.from(ArmPi_Position_Correction_Activity.this).inflate(R.layout.dialog_armpi_position_correction,null);

        AlertDialog alertDialog = new AlertDialog.Builder(this, R.style.Dialog_Fullscreen)
                .setView(vv)
                .create();

        Button[] btnArr = new Button[7];
        RelativeLayout[] rl = new RelativeLayout[4];

        btnArr[0] = (Button) vv.findViewById(R.id.bt1);
        btnArr[1] = (Button) vv.findViewById(R.id.bt2);
        btnArr[2] = (Button) vv.findViewById(R.id.bt3);
        btnArr[3] = (Button) vv.findViewById(R.id.bt4);
        btnArr[4] = (Button) vv.findViewById(R.id.bt5);
        btnArr[5] = (Button) vv.findViewById(R.id.bt6);
        btnArr[6] = (Button) vv.findViewById(R.id.bt7);

        rl[0] = (RelativeLayout) vv.findViewById(R.id.rl1);
        rl[1] = (RelativeLayout) vv.findViewById(R.id.rl2);
        rl[2] = (RelativeLayout) vv.findViewById(R.id.rl3);
        rl[3] = (RelativeLayout) vv.findViewById(R.id.rl4);

        for (int i=0;i<7;i++) {
            // A copy of the loop index is needed because the listener can only capture an
            // effectively final variable.
            int finalI = i;
            btnArr[i].setOnClickListener(new View.OnClickListener(){

                @Override
                public void onClick(View view) {

                    switch(finalI){
                        case 0:
                            rl[1].setVisibility(View.VISIBLE);
                            rl[0].setVisibility(View.GONE);
                            rl[2].setVisibility(View.GONE);
                            rl[3].setVisibility(View.GONE);
                            break;
                        case 1:
                            rl[0].setVisibility(View.VISIBLE);

                            rl[1].setVisibility(View.GONE);
                            rl[2].setVisibility(View.GONE);
                            rl[3].setVisibility(View.GONE);
                            break;
                        case 2:
                            rl[2].setVisibility(View.VISIBLE);
                            rl[0].setVisibility(View.GONE);
                            rl[1].setVisibility(View.GONE);
                            rl[3].setVisibility(View.GONE);
                            break;
                        case 3:
                            rl[1].setVisibility(View.VISIBLE);
                            rl[0].setVisibility(View.GONE);
                            rl[2].setVisibility(View.GONE);
                            rl[3].setVisibility(View.GONE);
                            break;
                        case 4:
                            rl[3].setVisibility(View.VISIBLE);
                            rl[0].setVisibility(View.GONE);
                            rl[1].setVisibility(View.GONE);
                            rl[2].setVisibility(View.GONE);
                            break;
                        case 5:
                            rl[2].setVisibility(View.VISIBLE);

                            rl[0].setVisibility(View.GONE);
                            rl[1].setVisibility(View.GONE);
                            rl[3].setVisibility(View.GONE);
                            break;
                        case 6:
                            alertDialog.dismiss();
                            break;
                        default:
                            break;
                    }
                }
            });
        }

        alertDialog.show();



    }


    /**
     * Counts 50 ms ticks while the title bar is visible. A touch on the video area resets it to 0.
     */
    private int cntTitle = 0;
    Timer timerShow = new Timer();

    private boolean stopFlag = false;

    /**
     * Each 50 ms tick does three things. It advances the title countdown, hiding the bar after 501
     * visible ticks (about 25 s). It toggles m_TaskFlag. Every sixth tick (300 ms) it posts
     * MSG_HALF_SECOND, so Heartbeat reaches 7 and sends an RPC about every 2.1 s.
     */
    private void SetTimerTaskShowHide() {
        timerShow.schedule(new TimerTask() {
            @Override
            public void run() {
                if (stopFlag)return;
                if (titleLayout.getVisibility() == View.VISIBLE){
                    cntTitle++;
                    if (cntTitle > 500){
                        Message message = new Message();
                        message.what = MSG_HIDE_VIDEO_TITLE;
                        mHandler.sendMessage(message);
                        cntTitle = 0;
                    }
                }
                else{
                    // Hiding the bar any other way also resets the countdown, so the next showing
                    // gets the full delay.
                    cntTitle = 0;
                }

                Message message = new Message();
                message.what = MSG_SEND_TASK;
                mHandler.sendMessage(message);

                timerCnt++;
                if (timerCnt >= 6){
                    Message message1 = new Message();
                    message1.what = MSG_HALF_SECOND;
                    mHandler.sendMessage(message1);
                    timerCnt = 0;
                }
            }
        }, 0, 50);
    }

    class MsgCallBack implements Handler.Callback{
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what){
                case MSG_SEND_TASK:
                    m_TaskFlag = !m_TaskFlag;
                    break;
                case MSG_HALF_SECOND:
                    Heartbeat++;
                    // The check is > 6, so the RPC goes out on the seventh MSG_HALF_SECOND, and
                    // the counter then starts again from 0.
                    if (Heartbeat > 6) {
                        int[] intParams = new int[0];
                        postRpc("Heartbeat", 1, intParams, null, null);
                        Heartbeat = 0;
                        break;
                    }

                    break;

                case MSG_PLAYTYPE_SUCCESS:
                    selectModeBck = selectMode;
                    break;
                case MSG_HIDE_VIDEO_TITLE:
                    titleLayout.setVisibility(View.GONE);
                    break;
                case MSG_PLAYTYPE_FAIL:
                    selectMode = selectModeBck;
                    // The failure toast is skipped while the switch has never been touched.
                    if (Instruction_number != 0){
                        Toast_xiaomi.setToast(getBaseContext(), R.string.play_fail);
                    }

                    break;
            }
            return true;
        }
    }
    /**
     * Simple holder pairing a display name with an int action code; both are set once in the
     * constructor and only read afterwards.
     */
    public class Actions{
        private String name;

        /** 动话或动作*/
        private int action;

        public Actions(String name, int action)
        {
            this.name = name;
            this.action = action;
        }

        public String getName()
        {
            return name;
        }

        public int getAction()
        {
            return action;
        }

    }
}
