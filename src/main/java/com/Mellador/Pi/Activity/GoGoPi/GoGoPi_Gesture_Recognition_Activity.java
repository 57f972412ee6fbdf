/*
 * Shows a live video stream from a device in a WebView and sends control requests to the same
 * device by HTTP RPC on port 9030. The stream and snapshots come from port 8080 on the IP passed
 * in the "deviceip" intent extra. A joystick becomes motor commands, a switch starts or stops a
 * device function, and a button saves a snapshot as a numbered JPEG. A 50 ms Timer posts messages
 * to a main-thread Handler, which hides the title bar, sends heartbeats and opens the
 * custom-action dialog after a long press. onResume loads the stream, reloads the five custom
 * actions from config.dat and sends LoadFunc; leaving sends UnloadFunc.
 */
package com.Mellador.Pi.Activity.GoGoPi;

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

import com.Mellador.Pi.Delay;
import com.Mellador.Pi.GuidanceAtivity;
import com.Mellador.Pi.MainActivity;
import com.Mellador.Pi.R;
import com.Mellador.Pi.component.HandShake;
import com.Mellador.Pi.connect.TcpSocket;
import com.Mellador.Pi.utils.DisplayUtils;
import com.Mellador.Pi.utils.Toast_xiaomi;
import com.Mellador.Pi.widget.InputActionDialog;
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
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements three listeners: touches start and stop the long-press counter, clicks are dispatched
 * by view id, and joystick directions become motor RPCs.
 */
public class GoGoPi_Gesture_Recognition_Activity extends Activity implements View.OnTouchListener, View.OnClickListener, HandShake.DirectionListener {

    private WebView mVideoView;
    private RelativeLayout titleLayout;
    private Handler mHandler;
    /**
     * Codes for messages sent to mHandler; only those with a case in MsgCallBack change anything,
     * and the rest reach its default branch.
     */
    public static final int MSG_HIDE_VIDEO_TITLE = 0x01;
    public static final int MSG_HIDE_HANDSHAKE = 0x02;
    public static final int MSG_SEND_TASK = 0x03;
    public static final int MSG_HIDE_ATTITUDE = 0x04;
    public static final int MSG_HALF_SECOND = 0x05;
    public static final int MSG_DISTANCE_UPDATA = 0x06;
    public static final int MSG_PLAYTYPE_SUCCESS = 0x07;
    public static final int MSG_PLAYTYPE_FAIL = 0x08;
    private int first_time = 0;
    TcpSocket playTypeSocket = null;
    /**
     * Counts 50 ms timer ticks up to 6, so MSG_HALF_SECOND is posted every 300 ms.
     */
    private int timerCnt = 0;
    /**
     * Counts MSG_HALF_SECOND messages; the Heartbeat RPC goes out when it passes 6, that is on
     * every seventh message, about every 2.1 s.
     */
    private int Heartbeat = 0;
    private boolean BooleanSwitchButton = false;
    /**
     * Records which switch request was sent last (0 none, 1 StartFunc, 2 StopFunc) so
     * MSG_PLAYTYPE_SUCCESS can pick the matching toast.
     */
    private int Instruction_number = 0;
    private int selectMode = 0;
    /**
     * Last confirmed mode; MSG_PLAYTYPE_SUCCESS copies selectMode here and MSG_PLAYTYPE_FAIL
     * copies it back.
     */
    private int selectModeBck = 0;
    /**
     * Ticks the title bar has stayed visible; a touch on the video area resets it.
     */
    private int cntTitle = 0;
    private boolean m_TaskFlag;
    /**
     * Long-press state: startCntFlag is set between ACTION_DOWN and ACTION_UP, and timerCntButton
     * counts MSG_HALF_SECOND messages while it is set.
     */
    private boolean startCntFlag = false;
    private int timerCntButton = 0;

    private String url;
    private String urll;

    /**
     * One Timer for the activity's lifetime, cancelled only in onDestroy; while paused its ticks
     * return early because stopFlag is set.
     */
    Timer timerShow = new Timer();
    private boolean stopFlag = false;
    /**
     * Holds exactly five entries after readCustom succeeds; the dialog reads it at indexCustom -
     * 1, so indexCustom is 1-based.
     */
    ArrayList <Actions> actionsList = new ArrayList<>();
    private int indexCustom = 0;
    /**
     * -1 means no view owns the touch; onDirection claims it for the joystick unless another
     * positive id already holds it.
     */
    private int touchViewId = -1;

    /**
     * Base of every stream, snapshot and RPC URL, filled in onCreate from the intent.
     */
    private String _deviceIp = "";

    private LinearLayout videoLayout;

    private SwitchButton switchButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gogopi_gesture_recognition);
        Log.e("VideoActivity", "onCreate");

        // Created on the main thread, so messages sent from the Timer thread are handled on the UI
        // thread, where view changes are allowed.
        mHandler = new Handler(new MsgCallBack());
        titleLayout = (RelativeLayout) findViewById(R.id.titleView);
        mVideoView = (WebView) findViewById(R.id.video);

        //设置视频显示的宽高
        double rateHigh = 100.0 *GuidanceAtivity.screenHigh/480.0;
        double rateWidth = 100.0*2.8*GuidanceAtivity.screenWidth/3200.0;
        // The smaller of two percent scales is used so the video fits both ways; with screenHigh
        // 1080 and screenWidth 2340, rateHigh is 225, rateWidth is 204.75, and the scale is 204.
        double finalRate = Math.min(rateHigh,rateWidth);
        mVideoView.setInitialScale((int) finalRate);

        videoLayout = (LinearLayout) findViewById(R.id.video_layout);

        HandShake mHandShake = (HandShake) findViewById(R.id.hand_shake);
        mHandShake.setDirectionListener(this);

        switchButton = (SwitchButton) findViewById(R.id.switch_button);
        switchButton.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged (SwitchButton view,boolean isChecked) {
                // Both RPCs carry no integer parameters.
                int [] params = new int [0];
                if(isChecked){
                    // Set before the request so the result message can show the matching toast.
                    Instruction_number = 1;
                    postRpc("StartFunc", 1, params, null, null);//发送rpc指令
                }else{
                    Instruction_number = 2;
                    postRpc("StopFunc", 1, params, null, null);//发送rpc指令
                }
            }
        });

        _deviceIp = getIntent().getStringExtra("deviceip");

        setVideoViewTouch(); // 设置触摸监听
        // The timer starts ticking at once with no delay, and stopFlag is still false, so title
        // hiding and heartbeats run from creation.
        SetTimerTaskShowHide();
    }
    //触摸视频区域时显示标题栏
    public void setVideoViewTouch () {

        videoLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                //显示顶层layout
                Log.d("niubility","点点点");
                // Returning true consumes the touch, so each touch shows the title bar and
                // restarts its hide countdown at cntTitle 0.
                titleLayout.setVisibility(View.VISIBLE);

                cntTitle = 0;
                return true;
            }
        });
    }

    @Override
    protected void onResume() {
        Log.e("VideoActivity", "onResume");

        //需要返回videoview所在界面再加载
        url = "http://";
        // The stream URL is the device IP followed by port 8080 and the stream query; it is
        // reloaded on every resume because onPause closes the connections.
        url+=_deviceIp;
        url=url+":8080/?action=stream";
        mVideoView.loadUrl(url); //需要加载的控件，以及需要加载的url的地址
        // A colour of 0 is fully transparent ARGB, so the layout behind shows through around the
        // video.
        mVideoView.setBackgroundColor(0);//设置背景色透明

        super.onResume();

        // Reloading here picks up actions changed in the dialog or in the file while the activity
        // was away.
        readCustom();

        stopFlag = false;
        // Clearing stopFlag lets timer ticks work again; LoadFunc is the counterpart of the
        // UnloadFunc sent when leaving.
        postRpc("LoadFunc", 1, new int []{4}, null, null);
    }

    @Override
    protected void onPause() {

        disconnectAllSocket();

        // The timer thread keeps running after this; each tick only checks stopFlag and returns.
        stopFlag = true;

        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // The timer is cancelled first so no new message can be posted after the handler queue is
        // cleared below.
        timerShow.cancel();

        // An empty page ends the stream load before the WebView is destroyed.
        mVideoView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
        mVideoView.clearCache(true);
        mVideoView.destroy();
        mVideoView = null;

        mHandler.removeCallbacksAndMessages(null);

        super.onDestroy();
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {

        // Returns false so the view's own click and other handling still take place after the
        // long-press counter is updated.
        if(event.getAction() == MotionEvent.ACTION_DOWN){
            startCntFlag = true;
            timerCntButton = 0;
        }else if(event.getAction() == MotionEvent.ACTION_UP){
            startCntFlag = false;
            timerCntButton = 0;
        }

        return false;
    }

    @Override
    public synchronized void onDirection(int direction) {
        // 其他控件正在被触摸时忽略摇杆方向
        if (touchViewId != R.id.hand_shake) {
            if (touchViewId > 0) {
                return;
            }
            touchViewId = R.id.hand_shake;
        }
        sendOrientionCmd(direction);
    }

    private void sendOrientionCmd(int direction) {
        // Params are motor/speed pairs: {1, speed1, 2, speed2}. -1 and -2 (release) stop both
        // motors, 0 is forward and 2 is back. 1 and 3 turn by running the motors in opposite
        // directions. Any other code sends nothing.
        switch (direction) {
            case -2:
            case -1:
                postRpc("SetBrushMotor",1,new int[]{1,0,2,0},null,null);
                Delay.Delay_100();
                break;
            case 0:
                Log.e("niubility","方向前进");
                postRpc("SetBrushMotor",1,new int[]{1,50,2,50},null,null);
                Delay.Delay_100();
                break;
            case 2:
                Log.e("niubility","方向向后");
                postRpc("SetBrushMotor",1,new int[]{1,-50,2,-50},null,null);
                Delay.Delay_100();
                break;
            case 1:
                Log.e("niubility","方向右转");
                postRpc("SetBrushMotor",1,new int[]{1,50,2,-50},null,null);
                Delay.Delay_100();
                break;
            case 3:
                Log.e("niubility","方向左转");
                postRpc("SetBrushMotor",1,new int[]{1,-50,2,50},null,null);
                Delay.Delay_100();
                break;
            default:
                break;

        }
    }

    /**
     * The file holds one line of five entries, each "name:<name> action:<number>;". A missing
     * file, an empty file or any count other than five makes the method write five default entries
     * and fill the list with ("custom", 255).
     */
    private void readCustom(){
        actionsList.clear();

        File file = new File(getFilesDir(), "config.dat");
        String saveEnd = "";
        if(file.exists()) {
            try {
                FileInputStream inStream = new FileInputStream(file);
                BufferedReader reader = new BufferedReader(new InputStreamReader(inStream));
                String item = reader.readLine();
                // Only the first line is read; closing the file stream ends the reader too.
                inStream.close();

                // split drops the trailing empty string after the last ';', so five entries ending
                // in ';' give exactly five items; a null line gives zero items and triggers the
                // rewrite.
                String [] itemArr = item == null ? new String[0] : item.split(";");

                if (itemArr.length != 5) {
                    String[] itemArrSave = new String[5];
                    Arrays.fill(itemArrSave,"name:custom action:255;");
                    for (int j = 0; j< 5; j++)
                        actionsList.add(new Actions("custom", 255));
                    // 重新写入config.dat
                    for (int i = 0; i < itemArrSave.length; i++) {
                        saveEnd += itemArrSave[i];
                    }
                    //写入手机
                    try {
                        FileOutputStream fileOutput = new FileOutputStream(file);
                        byte[] bytes = saveEnd.getBytes();
                        fileOutput.write(bytes);
                        fileOutput.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }else{
                    for(int i =0;i<itemArr.length;i++) {
                        // For "name:custom action:255" the name runs from index 5 up to the first
                        // space at 11, giving "custom", and the action starts after the ':' at 18,
                        // giving "255"; a name therefore ends at its first space.
                        int bracketBegin = itemArr[i].indexOf(":")+1;
                        int bracketEnd = itemArr[i].indexOf(" ");
                        String nameStr = itemArr[i].substring(bracketBegin, bracketEnd);
                        int bracketBegin1 = itemArr[i].indexOf(":",bracketEnd)+1;
                        String actionStr = itemArr[i].substring(bracketBegin1);
                        // A parse error here is caught below, leaving the list with only the
                        // entries read before it and the file unchanged.
                        actionsList.add(new Actions(nameStr, Integer.valueOf(actionStr)));
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }else{
            // A missing file is created with the same five defaults that a malformed file gets.
            String[] itemArrSave = new String[5];
            Arrays.fill(itemArrSave,"name:custom action:255;");
            for (int i=0;i<itemArrSave.length;i++) {
                saveEnd += itemArrSave[i];
                actionsList.add(new Actions("custom", 255));
            }
            //写入手机
            try {
                FileOutputStream fileOutput = new FileOutputStream(file);
                byte[] bytes = saveEnd.getBytes();
                fileOutput.write(bytes);
                fileOutput.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onBackPressed() {
        MainActivity.needScan = false;

        // Tells the device to unload the function loaded in onResume before the activity finishes.
        postRpc("UnloadFunc", 1, new int[]{}, null, null);//发送rpc指令
        finish();
    }

    @Override
    public void onClick(View view) {
        switch(view.getId()) {
            case R.id.hide_view:
                titleLayout.setVisibility(View.GONE);
                break;
            case R.id.left_button:
                MainActivity.needScan = false;

                postRpc("UnloadFunc",1,new int [0],null,null); //发送rpc指令

                finish();
                // finish only schedules the close, so this line still runs.
                first_time = 0;
                break;
            case R.id.video_take_photo://拍照
                getBitmap();
                // The confirmation is shown by the background thread once the photo is written.
                break;
            default:
                break;
        }
    }

    /**
     * Written by the snapshot worker thread; photofile is set back to null once the file is
     * closed.
     */
    private Bitmap bmp;
    private FileOutputStream photofile;
    private void getBitmap(){
        // Network access runs on a worker thread because Android refuses it on the main thread.
        // The confirmation toast is shown from here once the photo is written.
        new Thread() {
            public void run() {    //网络操作要放到子线程中
                try {

                    String url;
                    url = "http://";
                    url=url+_deviceIp;
                    url=url+":8080/?action=snapshot";
                    URL uri = new URL(url);
                    InputStream in = uri.openStream();
                    if (in != null) {
                        // If the stream cannot be decoded, bmp is null and the thread returns
                        // without writing a file or showing a toast.
                        bmp = BitmapFactory.decodeStream(in);
                        in.close();
                        if (bmp == null) return;

                        //定义文件保存的路径
                        SimpleDateFormat format = new SimpleDateFormat("HH-mm-ss");
                        Date curDate = new Date(System.currentTimeMillis());
                        String curTime = format.format(curDate);

                        // The next photo number is one more than the largest number found between
                        // the first '_' and the first double space of any file name. Example: "IMG
                        // _07  ..." and "IMG _12  ..." give 13. File names without that pattern
                        // are skipped.
                        int photoNumTmp = DisplayUtils.nextPhotoNumber(new File(MainActivity.photofile_path));

                        // Numbers below 10 are zero-padded to two digits, and the two spaces
                        // before the time are what the numbering search looks for; number 7 at
                        // 14:05:09 gives "IMG _07  14-05-09.jpg".
                        if (photoNumTmp<10)
                            photofile = new FileOutputStream(MainActivity.photofile_path+"/IMG _0" +photoNumTmp+"  "+curTime+".jpg");
                        else
                            photofile = new FileOutputStream(MainActivity.photofile_path+"/IMG _" +photoNumTmp+"  "+curTime+".jpg");
                        if(photofile != null){
                            // Quality 100 is the highest JPEG quality the compressor accepts.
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
                            // The toast is posted to the UI thread because this code runs on the
                            // worker thread.
                            runOnUiThread(() -> Toast.makeText(getBaseContext(), getString(R.string.video_take_photo_text)+MainActivity.photofile_path, Toast.LENGTH_LONG).show());
                        }

                    }
                } catch (Exception e) {

                }
            }
        }.start();
    }

    /**
     * Runs on the main thread; returning true marks every message, known or not, as handled.
     */
    class MsgCallBack implements Handler.Callback {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_HIDE_VIDEO_TITLE:
                    titleLayout.setVisibility(View.GONE);
                    break;
                case MSG_SEND_TASK:
                    m_TaskFlag = !m_TaskFlag;
                    break;
                case MSG_HALF_SECOND:
                    Heartbeat++;
                    if (Heartbeat > 6) {
                        int [] params = new int [0];
                        postRpc("Heartbeat",1,params,null,null);
                        Heartbeat = 0;
                    }

                    if(startCntFlag){
                        // The post-increment compares the old value, so the dialog opens on the
                        // eighth MSG_HALF_SECOND of a press, about 2.4 s, and again every eight
                        // messages while held.
                        if(timerCntButton++ > 6) {
                            timerCntButton = 0;
                            // The dialog is given the 1-based slot and that slot's current name
                            // and action; after a save, readCustom rebuilds the list from the
                            // file.
                            InputActionDialog.createDialog(getBaseContext(), getFragmentManager(), indexCustom, actionsList.get(indexCustom-1).getName(),actionsList.get(indexCustom-1).getAction(), new InputActionDialog.OnInputActionDialogClickListenner() {
                                @Override
                                public void onInputActionDialogClick(boolean save) {
                                    if (save) {
                                        readCustom();
                                        Toast_xiaomi.setToast(getBaseContext(), R.string.save_success);
                                    } else {
                                        Toast_xiaomi.setToast(getBaseContext(), R.string.save_fail);
                                    }
                                }
                            });
                        }
                    }else{
                        timerCntButton = 0;
                    }

                    break;
                case MSG_PLAYTYPE_SUCCESS:
                    // A success makes the current mode the fallback for a later failure.
                    selectModeBck = selectMode;

                    switch(Instruction_number){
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
                    selectMode = selectModeBck;
                    Toast_xiaomi.setToast(getBaseContext(),R.string.play_fail);
                    break;
                case MSG_DISTANCE_UPDATA:
                    break;
                default:
                    break;
            }
            return true;
        }
    }


    private void SetTimerTaskShowHide() {
        // Every 50 ms this tick runs on the Timer thread; it only counts and posts messages, and
        // all view changes happen in MsgCallBack.
        timerShow.schedule(new TimerTask() {
            @Override
            public void run() {
                if (stopFlag)
                    return;

                if (titleLayout.getVisibility() == View.VISIBLE) {
                    cntTitle++;
                    // More than 500 ticks, about 25 s, with no touch on the video area hides the
                    // title bar.
                    if (cntTitle > 500) {
                        Message msg = new Message();
                        msg.what = MSG_HIDE_VIDEO_TITLE;
                        mHandler.sendMessage(msg);
                        cntTitle = 0;
                    }
                }else
                    cntTitle = 0;

                Message msg = new Message();
                msg.what = MSG_SEND_TASK;
                // Posted on every tick, so m_TaskFlag flips every 50 ms.
                mHandler.sendMessage(msg);

                timerCnt++;

                // Every sixth tick, every 300 ms, drives the heartbeat and long-press counters.
                if (timerCnt >= 6) {
                    msg = new Message();
                    msg.what = MSG_HALF_SECOND;
                    mHandler.sendMessage(msg);
                    timerCnt = 0;
                }
            }
        }, 0, 50);
    }

    /**
     * The base URL is rebuilt from the device IP on each call; the RPC name, request type and
     * three parameter arrays go to the ZyNetHttps builder, tagged with this activity. Every caller
     * here passes type 1 and null string and float arrays.
     */
    private void postRpc(String rpcName, int reqType, int [] params,String [] paramstr,float [] paramsf){//rpc post
        urll = "http://";
        urll+=_deviceIp;
        urll=urll+":9030/";
        ZyNetHttps.getInstances().newBuilder(urll,rpcName).tag(this).type(reqType).params_array(params,paramstr,paramsf).RPC();
    }

    private void disconnectAllSocket(){
        // Setting the field to null after closing makes a second call a no-op.
        if (playTypeSocket != null){
            playTypeSocket.Close();
            playTypeSocket = null;
        }
    }

    /**
     * A name and action code pair parsed from config.dat; the default entry is ("custom", 255).
     */
    public class Actions {
        private String name;
        private int action;
        public Actions(String name, int action) {
            this.name = name;
            this.action = action;
        }
        public String getName(){return name;}
        public int getAction(){return  action;}
    }

}
