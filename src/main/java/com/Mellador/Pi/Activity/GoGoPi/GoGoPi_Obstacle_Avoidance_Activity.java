/*
 * Drives a remote device's sonar obstacle-avoidance function over HTTP RPC to port 9030 of the
 * address given in the "deviceip" extra, while a WebView shows the device's port-8080 camera
 * stream. onResume loads the stream and sends LoadFunc plus a default sonar colour. The switch
 * starts or stops the function, the vertical seek bar sets the distance threshold, and the colour
 * picker sets the sonar colour. A 50 ms Timer posts messages to a main-thread Handler that hide
 * the title bar after inactivity and send a periodic Heartbeat RPC. Back or the left button sends
 * UnloadFunc before finishing, and the photo button saves a camera snapshot on a background
 * thread.
 */
package com.Mellador.Pi.Activity.GoGoPi;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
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

import com.Mellador.Pi.GuidanceAtivity;
import com.Mellador.Pi.MainActivity;
import com.Mellador.Pi.R;
import com.Mellador.Pi.component.VerticalSeekBar;
import com.Mellador.Pi.component.colorpicker.ColorObserver;
import com.Mellador.Pi.component.colorpicker.ColorPickerView;
import com.Mellador.Pi.connect.TcpSocket;
import com.Mellador.Pi.utils.DisplayUtils;
import com.Mellador.Pi.utils.Toast_xiaomi;
import com.deng.netlibrary.netLib.ZyNetHttps;
import com.suke.widget.SwitchButton;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class GoGoPi_Obstacle_Avoidance_Activity extends Activity implements View.OnClickListener, VerticalSeekBar.SlideChangeListener {

    public static final int MSG_HIDE_VIDEO_TITLE    = 1;
    public static final int MSG_HIDE_HANDSHAKE      = 2;
    public static final int MSG_SEND_TASK           = 3;
    public static final int MSG_HIDE_ATTITUDE       = 4;
    public static final int MSG_HALF_SECOND         = 5;
    public static final int MSG_DISTANCE_UPDATA     = 6;
    public static final int MSG_PLAYTYPE_SUCCESS    = 7;
    public static final int MSG_PLAYTYPE_FAIL       = 8;

    private WebView mVideoView;
    private RelativeLayout titleLayout;
    private Handler  mHandler;
    private LinearLayout videoLayout;
    private VerticalSeekBar verticalSeekBar;
    /**
     * Device address used to build both the stream URL and the RPC URL; it is read from the intent
     * in onCreate.
     */
    private String _deviceIp = "";
    /**
     * Flipped on every timer tick by the MSG_SEND_TASK case, so it alternates every 50 ms.
     */
    private boolean m_TaskFlag;
    private String urll;


    TcpSocket playTypeSocket = null;

    private String url ;
    private Bitmap bmp;
    private FileOutputStream photofile;// 用于输出 拍摄的图片存放在手机里
    private int timerCnt = 0;
    /**
     * Selects the toast text in the MSG_PLAYTYPE_SUCCESS case: 0 for play, 1 after the switch is
     * turned on, 2 after it is turned off.
     */
    private int Instruction_number = 0;
    private int selectMode = 0;
    /**
     * Holds the last mode that succeeded, so a MSG_PLAYTYPE_FAIL message can restore selectMode to
     * it.
     */
    private int selectModeBck = 0;
    /**
     * Counts 50 ms ticks while the title bar is visible. It is written by the timer thread and
     * reset by the touch listener.
     */
    private int cntTitle = 0;
    Timer timerShow = new Timer();
    /**
     * When true, the timer task returns at once, so no messages or heartbeats are produced while
     * the activity is paused.
     */
    private boolean stopFlag = false;
    private int Heartbeat = 0;
    ArrayList<Actions> actionsList = new ArrayList<Actions>();

    /**
     * Raw seek-bar progress sent as the sonar distance threshold. It starts at 20 until the seek
     * bar is released.
     */
    private  int size = 20;

    private int unusedCounter = 0;

    private ColorPickerView colorPickerView;
    private SwitchButton switchButton;
    private SwitchButton switch_Color_button;

    private  TextView tv_size;

    /**
     * Tracks whether the colour switch is on, so that picking a colour can turn the switch back on
     * after it was switched off.
     */
    private boolean switch_Color = true;

    //--------onCreate---------------------------------------------------------------------------------------
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gogopi_obstacle_avoidance);
        Log.e("VideoActivity", "onCreate");

        // The Handler is built on the UI thread in onCreate, so timer-thread messages are handled
        // on the UI thread.
        mHandler = new Handler(new MsgCallBack());

        titleLayout = (RelativeLayout) findViewById(R.id.titleView);
        mVideoView = (WebView) findViewById(R.id.video);

        // The initial WebView scale is the smaller of two percentages based on screen size. For
        // example, screenHigh 1080 gives 225, and screenWidth 1920 gives 100*1920*2.8/3200 = 168,
        // so the scale is 168.
        double wid = 100.0*GuidanceAtivity.screenHigh/480.0;
        double hig = 100.0*GuidanceAtivity.screenWidth*2.8/3200.0;

        double rat = Math.min(wid,hig);
        int ratt = (int)rat;
        mVideoView.setInitialScale(ratt);
        videoLayout = (LinearLayout)findViewById(R.id.video_layout);
        switchButton = (SwitchButton) findViewById(R.id.switch_button);
        switchButton.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SwitchButton view, boolean isChecked) {
                // Turning the switch on starts the function and then resends the current
                // threshold. The order matters so the device starts with the threshold shown on
                // screen.
                if (isChecked){
                    Instruction_number = 1;
                    int[] useless = new int[]{
                    };
                    postRpc("StartFunc", 1, useless, null, null);

                    useless = new int[]{
                            size
                    };
                    postRpc("SetSonarDistanceThreshold", 1, useless, null, null);
                }else {
                    Instruction_number = 2;

                    int[] useless = new int[]{
                    };
                    postRpc("StopFunc", 1, useless, null, null);
                }
            }
        });
        switch_Color_button = findViewById(R.id.switch_Color_button);
        switch_Color_button.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SwitchButton view, boolean isChecked) {
                // Only turning the switch off sends anything: an all-zero colour. Turning it on by
                // hand sends no colour until the picker reports one.
                if (!isChecked){
                    int[] useless = new int[]{
                            0,0,0,0
                    };
                    postRpc("SetSonarRGB", 1, useless, null, null);
                    switch_Color = false;
                }
            }
        });
        colorPickerView = findViewById(R.id.colorPicker);
        colorPickerView.subscribe(new ColorObserver() {
            @Override
            public void onColor(int color, boolean fromUser) {
                // Calling setChecked(true) re-enters the switch listener with isChecked true, and
                // that path sends nothing. onColorChanged then sends the picked colour.
                if (switch_Color == false){
                    Log.d("niubility","switch_Color_button = "+switch_Color);
                    switch_Color_button.setChecked(true);
                    switch_Color = true;
                }
                GoGoPi_Obstacle_Avoidance_Activity.this.onColorChanged(color);
            }
        });
        tv_size = findViewById(R.id.tv_size);
        verticalSeekBar = findViewById(R.id.verticalSeekBar);
        verticalSeekBar.setSelectColor(Color.parseColor("#FFF99000"));
        verticalSeekBar.setThumbSize(20,20);
        verticalSeekBar.setmInnerProgressWidth(10);
        verticalSeekBar.setOnSlideChangeListener(this);


        Intent intent = getIntent();
        _deviceIp = intent.getStringExtra("deviceip");
        setVideoViewTouch();

        SetTimerTaskShowHide();

    }


    /**
     * Only updates the label while dragging. The label shows progress plus 10, so progress 15
     * shows 25.
     */
    @Override
    public void onProgress(VerticalSeekBar verticalSeekBar, int progress) {
        Log.d("niubility","progress 2: = "+progress);
        int pro = progress + 10;
        tv_size.setText(String.valueOf(pro));
    }

    @Override
    public void onStart(VerticalSeekBar verticalSeekBar, int progress) {
    }

    /**
     * The threshold RPC is sent only on release, not on every drag step. The raw progress, not the
     * labelled value, is stored in size and sent.
     */
    @Override
    public void onStop(VerticalSeekBar verticalSeekBar, int progress) {
        Log.d("niubility","progress 3: = "+progress);
        int pro = progress + 10;
        tv_size.setText(String.valueOf(pro));
        size = progress;
        int[] useless = new int[]{
                size
        };
        postRpc("SetSonarDistanceThreshold", 1, useless, null, null);
    }

    @Override
    protected void onResume() {
        Log.e("VideoActivity", "onResume");
        // The stream URL is rebuilt and reloaded on every resume, so returning from the background
        // restarts the camera view.
        url  = "http://";
        url += _deviceIp;
        url += ":8080/?action=stream";
        mVideoView.loadUrl(url);
        mVideoView.setBackgroundColor(Color.TRANSPARENT);//设置为透明
        super.onResume();
        readCustom();
        // Re-enables the timer ticks that onPause stopped.
        stopFlag = false;

        int[] useless = new int[]{
                5
        };
        postRpc("LoadFunc", 1, useless, null, null);

        useless = new int[]{
                0,160,32,240
        };
        postRpc("SetSonarRGB", 1, useless, null, null);
        // Keeps the colour switch in step with the default colour just sent.
        switch_Color_button.setChecked(true);
    }

    @Override
    protected void onPause() {
        disconnectAllSocket();
        // Stops heartbeats and title counting while the activity is not in the foreground.
        stopFlag = true;
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // The timer is cancelled first so no new messages arrive. removeCallbacksAndMessages then
        // drops any messages it already queued.
        timerShow.cancel();
        // Loads an empty page before clearing the cache and destroying the view, so the stream
        // stops before the WebView is released.
        mVideoView.loadDataWithBaseURL(null,"","text/html", "utf-8",null);
        mVideoView.clearCache(true);
        mVideoView.destroy();
        mVideoView = null;
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    public void onColorChanged(int color) {
        // Splits the colour into 0..255 channels with masks. For example, 0xFF3366CC gives r=51,
        // g=102, b=204, and the alpha byte is dropped.
        int r = (color & 16711680) >> 16;
        int g = (color & '\uff00') >> 8;
        int b = color & 255;
        int[] useless = new int[]{
                0,r,g,b
        };
        postRpc("SetSonarRGB", 1, useless, null, null);
    }

    // Interpolates each ARGB channel between the start and end colors
    private Integer evaluate(float fraction, Object startValue, Integer endValue) {
        int startInt = (Integer) startValue;
        // Each channel is shifted down to the low byte and masked to 0..255.
        int startA = (startInt >> 24) & 0xff;
        int startR = (startInt >> 16) & 0xff;
        int startG = (startInt >> 8) & 0xff;
        int startB = startInt & 0xff;

        int endInt = endValue;
        int endA = (endInt >> 24) & 0xff;
        int endR = (endInt >> 16) & 0xff;
        int endG = (endInt >> 8) & 0xff;
        int endB = endInt & 0xff;

        int ret = startA + (int)((endA - startA) * fraction)<<24
                | startR + (int)((endR - startR) * fraction)<<16
                | startG + (int)((endG - startG) * fraction)<<8
                | startB + (int)((endB - startB) * fraction);

        return ret;
    }

    public void setVideoViewTouch(){
        // Any touch on the video area shows the title bar and restarts its hide countdown.
        videoLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View arg0, MotionEvent arg1) {

                Log.d("niubility","点点点");
                titleLayout.setVisibility(View.VISIBLE);
                cntTitle = 0;
                return true;
            }
        });
    }


    // Config line format: "name:<name> action:<number>;" repeated five times
    private void readCustom(){
        // The file lives in the app's private files directory and holds a single line, which is
        // all that readLine reads.
        File file = new File(this.getFilesDir(),"config.dat");
        // Clearing first means each resume rebuilds the list from the file rather than appending
        // to it.
        actionsList.clear();
        if(file.exists()){
            try {
                FileInputStream fileInputStream = new FileInputStream(file);
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(fileInputStream));
                String config = bufferedReader.readLine();
                fileInputStream.close();
                // String.split drops trailing empty strings, so five ';'-terminated entries give
                // exactly five elements.
                String[] sourceStrArray = config.split(";");
                if(sourceStrArray.length == 5) {
                    for (int i = 0; i < sourceStrArray.length; i++) {
                            // Takes the text between the first ':' and the first space as the
                            // name. For example, "name:custom action:255" gives "custom", and the
                            // ':' after that space gives "255".
                            int begin = sourceStrArray[i].indexOf(":") + 1;
                            int end = sourceStrArray[i].indexOf(" ");
                            String name = sourceStrArray[i].substring(begin, end);
                            begin = sourceStrArray[i].indexOf(":", end) + 1;
                            String action = sourceStrArray[i].substring(begin);
                            int int_action = Integer.valueOf(action);
                            actionsList.add(new Actions(name, int_action));
                    }
                }else {
                    // For any entry count other than five, the list is filled with five
                    // "custom"/255 defaults and the file is overwritten.
                    String configCreate[] = new String[5];
                    for (int i = 0; i < configCreate.length; i++) {
                        configCreate[i] = "name:custom action:255;";
                        actionsList.add(new Actions("custom",255));
                    }
                    String newConfig = "";
                    for (int i = 0; i < configCreate.length; i++) {
                        newConfig += configCreate[i];
                    }
                    try {
                        FileOutputStream fileOutputStream = new FileOutputStream(file);
                        fileOutputStream.write(newConfig.getBytes());
                        fileOutputStream.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }catch (Exception e) {
                // An empty file (readLine gives null) or a bad number lands here. The list then
                // keeps only the entries parsed so far, and the file is not rewritten.
                e.printStackTrace();
            }
        }
        else {
            // With no file, five default entries are created both in memory and on disk.
            String configCreate[] = new String[5];
            for (int i = 0; i < configCreate.length; i++) {
                configCreate[i] = "name:custom action:255;";
            }
            String config = "";
            for (int i = 0; i < configCreate.length; i++) {
                config += configCreate[i];
                actionsList.add(new Actions("custom",255));
            }
            try {
                FileOutputStream fileOutputStream = new FileOutputStream(file);
                fileOutputStream.write(config.getBytes());
                fileOutputStream.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }



    private void getBitmap() {
        new Thread() {
            public void run() {
                // Locking the activity makes overlapping captures run one after another, because
                // they share the bmp and photofile fields.
                synchronized (GoGoPi_Obstacle_Avoidance_Activity.this) {
                try {
                    String stringURLStream = "http://";
                    stringURLStream += _deviceIp;
                    String cameraUrl_snapshot = stringURLStream + ":8080/?action=snapshot";
                    URL imgUrl = new URL(cameraUrl_snapshot);
                    InputStream inStream = imgUrl.openStream();
                    if (inStream != null) {
                        // If the snapshot cannot be decoded, the method returns without writing a
                        // file or showing a toast.
                        bmp = BitmapFactory.decodeStream(inStream);
                        inStream.close();
                        if (bmp == null) {
                            return;
                        }
                        DateFormat timeFormat = new SimpleDateFormat("HH-mm-ss");
                        String date=timeFormat.format(new Date(System.currentTimeMillis()));

                        // Names that do not hold a number between the first '_' and the first double space are
                        // skipped, and a missing directory counts as empty.
                        int maxCnt = DisplayUtils.nextPhotoNumber(new File(MainActivity.photofile_path));
                        // Numbers below 10 are zero-padded to two digits. For example, 7 with time
                        // 14-05-09 gives "IMG _07  14-05-09.jpg".
                        if(maxCnt < 10) {
                            photofile = new FileOutputStream(MainActivity.photofile_path + "/IMG _0" + maxCnt +"  " + date + ".jpg");// 创建一个输出流对象
                        }else {
                            photofile = new FileOutputStream(MainActivity.photofile_path + "/IMG _" + maxCnt +"  " + date + ".jpg");// 创建一个输出流对象
                        }
                        if (photofile != null) {
                            bmp.compress(Bitmap.CompressFormat.JPEG, 100, photofile);// 图片输出流写入
                            try {
                                photofile.flush();// 清空缓冲
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            try {
                                photofile.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            photofile = null;
                            // Toasts must be shown from the UI thread, so the confirmation is
                            // posted there from this worker thread.
                            runOnUiThread(() -> Toast.makeText(getBaseContext(),getString(R.string.video_take_photo_text) + MainActivity.photofile_path, Toast.LENGTH_LONG).show());
                        }
                    }
                } catch (Exception e) {
                }
                }
            }
        }.start();
    }

    /**
     * Every RPC goes to port 9030 of the device, with the method name, a version number and three
     * parameter arrays. Each request is tagged with this activity.
     */
    private void postRpc( String mth_name,int ver_num,int[] ints,String[] strs,float[] flts){
        urll  = "http://";
        urll += _deviceIp;
        urll += ":9030/";
        ZyNetHttps.getInstances().newBuilder(urll,mth_name)
                .tag(this)
                .type(ver_num)
                .params_array(ints,strs,flts)
                .RPC();
    }

    private void disconnectAllSocket() {
        if (playTypeSocket != null) {
            // The field is cleared after closing, so a second call does nothing.
            playTypeSocket.Close();
            playTypeSocket = null;
        }
    }

    @Override
    public void onBackPressed() {
        MainActivity.needScan = false;
        int[] useless = new int[]{
        };
        postRpc("UnloadFunc", 1, useless, null, null);
        finish();
    }

    @Override
    public void onClick(View arg0) {
        switch (arg0.getId()){
            case R.id.video_take_photo:
                getBitmap();
                // The confirmation is shown by the background thread once the photo is written.
                break;

            case R.id.left_button:
                MainActivity.needScan = false;

                int[] useless = new int[]{
                };
                postRpc("UnloadFunc", 1, useless, null, null);
                finish();
                break;

            case R.id.hide_view:
                titleLayout.setVisibility(View.GONE);
                break;

        }
    }

    private void SetTimerTaskShowHide()
    {
        // Runs every 50 ms on the Timer's thread. It only posts messages, so all UI work happens
        // in MsgCallBack on the UI thread.
        TimerTask timer_task = new TimerTask()
        {
            @Override
            public void run()
            {
                if (true == stopFlag)
                {
                    return;
                }
                else if (titleLayout.getVisibility() == View.VISIBLE)
                {
                    cntTitle++;
                    // Hides the title bar after 501 visible ticks, which is about 25 seconds
                    // without a touch.
                    if (cntTitle > 500)
                    {
                        Message msg1 = new Message();
                        msg1.what = MSG_HIDE_VIDEO_TITLE;
                        mHandler.sendMessage(msg1);
                        cntTitle = 0;
                    }
                }
                else
                {
                    cntTitle = 0;
                }

                Message msg = new Message();
                msg.what = MSG_SEND_TASK;
                mHandler.sendMessage(msg);

                timerCnt++;
                // Every sixth tick (300 ms) posts MSG_HALF_SECOND.
                if (timerCnt >= 6){

                    Message msge = new Message();
                    msge.what = MSG_HALF_SECOND;
                    mHandler.sendMessage(msge);

                    timerCnt = 0;
                }


            }
        };

        timerShow.schedule(timer_task, 0, 50);
    }
    class MsgCallBack implements Handler.Callback {

        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_HIDE_VIDEO_TITLE:

                    titleLayout.setVisibility(View.GONE);
                    break;

                case MSG_HIDE_ATTITUDE:

                    break;

                case MSG_SEND_TASK:
                    m_TaskFlag = !m_TaskFlag;

                    break;

                case MSG_HALF_SECOND:{
                    Heartbeat++;
                    // The seventh MSG_HALF_SECOND sends the heartbeat. At 300 ms each, that is
                    // about every 2.1 seconds while the activity is running.
                    if(Heartbeat>6){
                        int[] useless = new int[]{
                        };
                        postRpc("Heartbeat", 1, useless, null, null);
                        Heartbeat = 0;
                    }

                }break;

                case MSG_DISTANCE_UPDATA:

                    break;

                case MSG_PLAYTYPE_SUCCESS:

                    selectModeBck = selectMode;
                    switch(Instruction_number)
                    {
                        case 0:
                                Toast_xiaomi.setToast(getBaseContext(),R.string.play_success);
                                break;
                        case 1:
                                Toast_xiaomi.setToast(getBaseContext(),R.string.start_tracking_gesture);
                                break;
                        case 2:
                                Toast_xiaomi.setToast(getBaseContext(),R.string.stop_tracking_gesture);
                                break;
                    }
                    break;

                case MSG_PLAYTYPE_FAIL:

                    // On failure, the mode rolls back to the last one that succeeded.
                    selectMode = selectModeBck;
                    Toast_xiaomi.setToast(getBaseContext(),R.string.play_fail);
                    break;

                default:
                    break;
            }
            return true;
        }

    }
    /**
     * One configuration entry read by readCustom: a display name and an action number, where 255
     * marks the default "custom" entry.
     */
    public class Actions {
        private String name;
        private int action;

        public Actions(String name, int action){
            this.name = name;
            this.action = action;
        }

        public String getName() {
            return name;
        }

        public int getAction() {
            return action;
        }

    }
}
