/*
 * A device-control screen that shows the camera stream from the device address passed in the
 * launch intent, in a WebView, and drives face tracking through RPC calls to port 9030 of the same
 * address. Two switches start or stop tracking and wheel following, a hand-shake control sends
 * motor commands, and a snapshot button saves a JPEG in the background. A Timer that ticks every
 * 50 ms posts messages to a main-thread Handler, which hides the title bar, sends heartbeats and
 * times long presses. Instruction_number is shared by the listeners and the Handler and picks
 * which result toast appears. onResume builds the stream URL, reloads config.dat and sends
 * LoadFunc; back and the left button send UnloadFunc before finishing.
 */
package com.Mellador.Pi.Activity.GoGoPi;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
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
import com.Mellador.Pi.utils.VisionFaceTrackingListItemAdapter;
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
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class GoGoPi_Face_Tracking_Activity extends Activity implements View.OnTouchListener, View.OnClickListener , HandShake.DirectionListener {

    public final static int MSG_HIDE_VIDEO_TITLE = 1;
    public final static int MSG_HIDE_HANDSHAKE = 2;
    public final static int MSG_SEND_TASK = 3;
    public final static int MSG_HIDE_ATTITUDE = 4;
    public final static int MSG_HALF_SECOND = 5;
    public final static int MSG_DISTANCE_UPDATA = 6;
    public final static int MSG_PLAYTYPE_SUCCESS = 7;
    public final static int MSG_PLAYTYPE_FAIL = 8;
    private WebView mVideoView;
    private RelativeLayout titleLayout;
    private LinearLayout videoLayout;
    private String _deviceIp = "";
    /**
     * Last decoded snapshot, written by the capture thread.
     */
    private Bitmap bmp;

    private FileOutputStream photofile;
    private Handler mHandler;
    private String url;
    private String urll;
    /**
     * Set back to 0 by the left button after finish; otherwise not read in this class.
     */
    private int first_time = 0;
    TcpSocket playTypeSocket = null;
    /**
     * Flipped on every MSG_SEND_TASK, so it alternates every 50 ms tick.
     */
    private boolean m_TaskFlag;
    /**
     * Timer ticks since the last MSG_HALF_SECOND; reaches 6, so one is sent every 300 ms.
     */
    private int timerCnt=0;
    /**
     * Counts MSG_HALF_SECOND messages; passing 6 sends a Heartbeat RPC, so about every 7 × 300 =
     * 2100 ms.
     */
    private int Heartbeat=0;
    /**
     * Last user action, read when a success message picks its toast: 0 initial, 1 tracking
     * started, 2 stopped, 3 list item picked, 4 delete pressed, 6 stopping while the wheel switch
     * is still on.
     */
    private int Instruction_number=0;
    /**
     * 1 while the wheel-following switch is on, 0 otherwise.
     */
    private int Instruction_number1=0;
    private int selectMode = 0;
    /**
     * Copy of selectMode taken on success and restored on failure.
     */
    private int selectModeBck = 0;
    /**
     * Ticks the title bar has stayed visible; reset by any touch on the video.
     */
    private int cntTitle = 0;
    private boolean startCntFlag = false;
    /**
     * Counts MSG_HALF_SECOND messages while a press is held, for the long-press dialog.
     */
    private int timerCntButton = 0;
    /**
     * Runs the 50 ms task from SetTimerTaskShowHide on its own thread until onDestroy cancels it.
     */
    Timer timerShow = new Timer();
    private boolean stopFlag = false;
    /**
     * Five name and action pairs loaded from config.dat by readCustom.
     */
    ArrayList<Actions> actionsList = new ArrayList<>();
    private  LinearLayout      ll_delete_tracking;
    private  SwitchButton      switchButton,switchButton1;
    private int indexCustom = 0;
    /**
     * View that owns direction input, -1 until the first direction event.
     */
    private int touchViewId = -1,cntHandShake = 0;
    private List<Integer> dataList;
    private ListView listView;
    private VisionFaceTrackingListItemAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gogopi_face_tracking);
        Log.e("VideoActivity", "onCreate");

        mHandler = new Handler(new MsgCallBack());
        titleLayout = findViewById(R.id.titleView);
        mVideoView = findViewById(R.id.video);
        // Initial zoom is the smaller of two ratios from the static screen sizes; for example, a
        // height of 1080 gives 1080*100/480 = 225 and a width of 2400 gives 2400*100*2.8/3200 =
        // 210, so the scale is 210.
        int scale = (int) Math.min((double) GuidanceAtivity.screenHigh * 100/ 480, (double) GuidanceAtivity.screenWidth * 100 *2.8/ 3200);
        mVideoView.setInitialScale(scale);
        videoLayout = findViewById(R.id.video_layout);
        ll_delete_tracking = findViewById(R.id.ll_delete_tracking);
        switchButton = findViewById(R.id.switch_button);
        switchButton.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SwitchButton view, boolean isChecked) {
                // StartFunc and StopFunc take no numeric arguments, so an empty array is sent.
                int[] Switch_Arr = {};
                if(isChecked){
                    Instruction_number = 1;
                    postRpc("StartFunc", 1, Switch_Arr, null, null);
                }
                else{
                    Log.d("niubility","按钮");
                    Instruction_number = 2;
                    postRpc("StopFunc", 1, Switch_Arr, null, null);
                    // Instruction_number becomes 6 before the wheel switch is cleared. The wheel
                    // listener then skips the distance tip, because 6 is neither 0 nor 2, sends
                    // SetFaceTrackingWheel {0} and sets the state back to 2.
                    if (Instruction_number1 == 1){
                        Instruction_number = 6;
                        switchButton1.setChecked(false);
                    }
                }
            }
        });
        switchButton1 = findViewById(R.id.switch_button1);
        switchButton1.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SwitchButton view, boolean isChecked) {
                Message message = new Message();
                // Turning on wheel following while tracking is off (0 or 2) queues
                // MSG_DISTANCE_UPDATA. This listener still sends {1} first; the Handler later
                // clears the switch, which re-enters here with isChecked false and sends {0}.
                if(Instruction_number==0||Instruction_number==2){
                    message.what = MSG_DISTANCE_UPDATA;
                    mHandler.sendMessage(message);
                }
                if(isChecked){
                    Instruction_number1 = 1;
                    int[] Switch_Arr = {1};
                    postRpc("SetFaceTrackingWheel", 1, Switch_Arr, null, null);
                }
                else{
                    Log.d("niubility","11");
                    Instruction_number1 = 0;
                    int[] Switch_Arr = {0};
                    postRpc("SetFaceTrackingWheel", 1, Switch_Arr, null, null);
                    if(Instruction_number==6){
                        Instruction_number = 2;
                    }
                }
            }
        });
        HandShake handShake = findViewById(R.id.hand_shake);
        handShake.setDirectionListener(this);

        dataList = new ArrayList<Integer>();
        dataList.add(R.drawable.tracking_1);
        dataList.add(R.drawable.tracking_2);
        dataList.add(R.drawable.tracking_3);
        dataList.add(R.drawable.tracking_4);
        dataList.add(R.drawable.tracking_5);
        dataList.add(R.drawable.tracking_6);

        listView = (ListView)findViewById(R.id.lv_tracking); //找到listView的id
        adapter = new VisionFaceTrackingListItemAdapter(this,dataList);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                Log.d("niubiltiy",""+i);
                adapter.setSelectedPosition(i) ;
                adapter.notifyDataSetInvalidated() ;
                Instruction_number=3;
            }
        });

        Intent intent = getIntent();
        // The device address stays in _deviceIp for the stream, snapshot and RPC URLs; if the
        // extra is absent, getStringExtra returns null and the URLs hold the text "null".
        _deviceIp = intent.getStringExtra("deviceip");
        setVideoViewTouch();
        // Starts the timer in onCreate, so it keeps running through pause and resume; stopFlag
        // only makes each tick return early.
        SetTimerTaskShowHide();
    }

    @Override
    protected void onResume() {
        Log.e("VideoActivity", "onResume");
        // The stream is reloaded on every resume because onPause sets stopFlag and closes the
        // socket.
        url = "http://";
        url += _deviceIp;
        url += ":8080/?action=stream";
        mVideoView.loadUrl(url);
        mVideoView.setBackgroundColor(0);
        super.onResume();
        // Reloads the custom actions before the timer may use actionsList again.
        readCustom();
        stopFlag = false;
        int [] modeSendArr={3};
        // LoadFunc gets {3} on every resume; UnloadFunc on exit undoes it.
        postRpc("LoadFunc", 1, modeSendArr,null,null);

    }

    @Override
    protected void onPause() {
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
        // Cancels the timer first so no tick posts to a Handler whose views are being torn down.
        timerShow.cancel();
        // Loads an empty page to stop the stream before the WebView is destroyed.
        mVideoView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
        mVideoView.clearCache(true);
        mVideoView.destroy();
        mVideoView = null;
        // Drops queued messages, since their handlers use views and mVideoView is now null.
        mHandler.removeCallbacksAndMessages(null);

        super.onDestroy();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {

        Log.d("niubility","走了0");
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            startCntFlag = true;
            timerCntButton = 0;
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            startCntFlag = false;
            timerCntButton = 0;
        }
        return false;
    }

    @Override
    public synchronized void onDirection(int direction) {
        if ( touchViewId != R.id.hand_shake ) {
            if ( touchViewId > 0 ) {
                return;
            }
            touchViewId = R.id.hand_shake;
        }
        // Resets the hand-shake counter on every direction event.
        cntHandShake = 0;
        sendOrientionCmd(direction);
    }

    private void sendOrientionCmd( int cmd ) {
        // Arrays alternate an index and a signed value: forward gives both +50, reverse both -50,
        // turns give them opposite signs, and -1 or -2 (release) sets both to 0. Other codes send
        // nothing.
        switch ( cmd ) {
            case 0:
                Log.e("niubility", "方向前进");
                int[] modeSendArr1 = {1, 50, 2, 50};
                postRpc("SetBrushMotor", 1, modeSendArr1, null, null);
                Delay.Delay_100();
                break;
            case 1:
                Log.e("niubility", "方向右转");
                int[] modeSendArr2 = {1, 50, 2, -50};
                postRpc("SetBrushMotor", 1, modeSendArr2, null, null);
                Delay.Delay_100();
                break;
            case 2:
                Log.e("niubility", "方向向后");
                int[] modeSendArr3 = {1, -50, 2, -50};
                postRpc("SetBrushMotor", 1, modeSendArr3, null, null);
                Delay.Delay_100();
                break;
            case 3:
                Log.e("niubility", "方向左转");
                int[] modeSendArr4 = {1, -50, 2, 50};
                postRpc("SetBrushMotor", 1, modeSendArr4, null, null);
                Delay.Delay_100();
                break;
            case -2:
            case -1:
                int[] modeSendArr5 = {1, 0, 2, 0};
                postRpc("SetBrushMotor", 1, modeSendArr5, null, null);
                Delay.Delay_100();
                break;
            default:
                break;
        }
    }

    /**
     * Any touch on the video area shows the title bar and restarts its hide count; returning true
     * consumes the event.
     */
    public  void setVideoViewTouch() {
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
     * Fills actionsList from the single line of config.dat, written as "name:X action:N;" five
     * times. Splitting on ";" drops the trailing empty part, so a valid file gives exactly five
     * parts.
     */
    private void readCustom() {
        actionsList.clear();
        File fCar = new File(getFilesDir(), "config.dat");
        if (fCar.exists()) {
            try {
                FileInputStream inputStream = new FileInputStream(fCar);
                BufferedReader br = new BufferedReader(new InputStreamReader(inputStream));
                String line = br.readLine();
                // An empty file reads as null; using "" gives one part, so the defaults are
                // written.
                if (line == null) {
                    line = "";
                }
                inputStream.close();
                String separator = ";";
                String []parts = line.split(separator);
                if (parts.length == 5) {
                    try {
                        for (int i = 0; i < parts.length; i++) {
                            // For "name:custom action:255", sindex is 4, nindex is 11, name is
                            // "custom", aindex is 18 and action is "255".
                            int sindex = parts[i].indexOf(":");
                            int nindex = parts[i].indexOf(" ");

                            String name = parts[i].substring(sindex + 1, nindex);

                            int aindex = parts[i].indexOf(":", nindex);
                            String action = parts[i].substring(aindex + 1);
                            // A part with no space (nindex -1) or a non-numeric action throws a
                            // RuntimeException, which is caught just below.
                            actionsList.add(new Actions(name, Integer.valueOf(action).intValue()));
                        }
                    } catch (RuntimeException e) {
                        // Other screens share config.dat (text actions), so the file is left as
                        // it is; only the list falls back to the five defaults.
                        actionsList.clear();
                        for (int j = 0; j < 5; j++) {
                            actionsList.add(new Actions("custom", 255));
                        }
                    }
                }
                // Also runs when the parse above succeeded, but then parts.length is 5 and nothing
                // happens.
                if (parts.length != 5) {
                    int len = 5;
                    // Rewrite the file with the default entries
                    String []defaults = new String[len];
                    for (int i = 0; i < len; i++) {
                        defaults[i] = "name:custom" + " " + "action:" + "255" + ";";
                        actionsList.add(new Actions("custom", 255));
                    }
                    line = "";
                    for (int j = 0; j < len; j++) {
                        line += defaults[j];
                    }
                    try {
                        FileOutputStream  out = new FileOutputStream (fCar);
                        out.write(line.getBytes());
                        out.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        } else {
            // With no file, five default entries are built and written, and actionsList gets five
            // "custom", 255 pairs.
            String []parts = new String[5];
            int len = parts.length;
            for (int i = 0; i < len; i++) {
                parts[i] = "name:custom" + " " + "action:" + "255" + ";";
            }
            String line = "";
            for (int j = 0; j < len; j++) {
                line += parts[j];
                actionsList.add(new Actions("custom", 255));
            }
            try {
                FileOutputStream out = new FileOutputStream (fCar);
                out.write(line.getBytes());
                out.close();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Runs on a new thread because it opens a network stream. Any exception ends the thread
     * without a message, and a null decode returns before a file is made.
     */
    private void getBitmap() {
        new Thread() {
            @Override
            public void run() {
                try {
                    String url = "http://";
                    url += _deviceIp;
                    url += ":8080/?action=snapshot";
                    URL imageUrl = new URL(url);
                    InputStream in = imageUrl.openStream();
                    if (in != null) {
                        bmp = BitmapFactory.decodeStream(in);
                        in.close();
                        if (bmp == null) {
                            return;
                        }
                        SimpleDateFormat sdf = new SimpleDateFormat("HH-mm-ss");
                        String curTime = sdf.format(new Date(System.currentTimeMillis()));
                        // Next photo number is one past the highest existing number
                        int count = DisplayUtils.nextPhotoNumber(new File(MainActivity.photofile_path));
                        if (count < 10) {
                            photofile = new FileOutputStream (MainActivity.photofile_path + "/IMG _0" + count + "  " + curTime + ".jpg");
                        } else {
                            photofile = new FileOutputStream (MainActivity.photofile_path + "/IMG _" + count + "  " + curTime + ".jpg");
                        }
                        if (photofile != null) {
                            // Quality 100 is the highest JPEG setting; flush and close each catch
                            // their own IOException, so a flush failure still leads to close.
                            bmp.compress(Bitmap.CompressFormat.JPEG, 100, photofile);// 把数据写入文件
                            try {
                                photofile.flush();
                            } catch (IOException e1) {
                                e1.printStackTrace();
                            }
                            try {
                                photofile.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            photofile = null;
                            // The toast is posted to the UI thread because this code runs on the
                            // capture thread.
                            runOnUiThread(() -> Toast.makeText(getBaseContext(), getString(R.string.video_take_photo_text) + MainActivity.photofile_path, Toast.LENGTH_LONG).show());
                        }
                    }
                } catch (Exception e) {

                }
            }
        }.start();
    }

    private void postRpc(String method, int id, int[] arraynumber, String[] arraystring, float[] arrayfloat) {
        urll = "http://";
        urll += _deviceIp;
        urll += ":9030/";
        ZyNetHttps.getInstances()
                .newBuilder(urll, method)
                .tag(GoGoPi_Face_Tracking_Activity.this)
                .type(id)
                .params_array(arraynumber, arraystring, arrayfloat)
                .RPC();
        // Only SetPWMServo is followed by Delay.Delay_100 here; the motor commands call it in
        // sendOrientionCmd.
        if (method.equals("SetPWMServo") == true) {
            Delay.Delay_100();
        }
    }

    private void disconnectAllSocket() {
        // Null-checked because nothing in this class assigns playTypeSocket, and it is nulled
        // after closing so a second pause does not close it twice.
        if (playTypeSocket != null) {
            playTypeSocket.Close();
            playTypeSocket = null;
        }
    }

    @Override
    public void onBackPressed() {
        // needScan is cleared before leaving, together with UnloadFunc, just as the left button
        // does.
        MainActivity.needScan = false;
        int [] modeSendArr={};
        postRpc("UnloadFunc", 1, modeSendArr,null,null);
        finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.hide_view:
                titleLayout.setVisibility(View.GONE);
                break;
            case R.id.left_button:
                MainActivity.needScan = false;
                int [] modeSendArr={};
                postRpc("UnloadFunc", 1, modeSendArr,null,null);
                finish();
                first_time = 0;
                break;
            case R.id.video_take_photo:
                getBitmap();
                // The confirmation is shown by the background thread once the photo is written.
                break;
            case R.id.ll_delete_tracking:
                Instruction_number=4;
                break;
            default:
                break;
        }
    }

    /**
     * Turns each byte into a char on its own, with no charset decoding, and stops at the first
     * space: {'a','b',' ','c'} gives "ab", and an empty array gives "".
     */
    public static String byte2String(byte[] b) {
        String result = "";
        for (int i = 0; i < b.length; i++) {
            if (b[i] == ' ')
                break;
            result += (char) b[i];
        }
        return result;
    }

    /**
     * Runs on the main thread, so it may touch views that the Timer thread must not change
     * directly.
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
                    Heartbeat = Heartbeat + 1;
                    // Heartbeat goes 1 to 7 before the RPC, so one is sent every seventh 300 ms
                    // message.
                    if(Heartbeat>6) {
                        postRpc("Heartbeat", 1, new int[]{}, null, null);
                        Heartbeat = 0;
                    }
                    if (startCntFlag) {
                        // The counter is post-incremented, so the dialog opens when it was 7, on
                        // the eighth message, about 2.4 s into a held press. It then restarts from
                        // 0.
                        if (timerCntButton++ > 6) {
                            timerCntButton = 0;
                            InputActionDialog.createDialog(getBaseContext(),
                                    getFragmentManager(),
                                    indexCustom,
                                    actionsList.get(indexCustom - 1).getName(),
                                    actionsList.get(indexCustom - 1).getAction(),
                                    new InputActionDialog.OnInputActionDialogClickListenner() {
                                        @Override
                                        public void onInputActionDialogClick(boolean confirm) {
                                            if (confirm) {
                                                // A confirmed dialog reloads config.dat so
                                                // actionsList matches what was saved.
                                                readCustom();
                                                Toast_xiaomi.setToast(getBaseContext(), R.string.save_success);
                                            } else {
                                                Toast_xiaomi.setToast(getBaseContext(), R.string.save_fail);
                                            }
                                        }
                                    }
                            );
                        }
                    } else {
                        timerCntButton = 0;
                    }
                    break;
                case MSG_DISTANCE_UPDATA:
                    Log.d("niubility","走了1");
                    // Clears the wheel switch that was turned on while tracking was off, then
                    // shows why.
                    switchButton1.setChecked(false);
                    Toast_xiaomi.setToast(getBaseContext(), R.string.body_following_tip);
                    break;
                case MSG_PLAYTYPE_SUCCESS:
                    // Success keeps the current mode as the backup, and failure restores it.
                    selectModeBck = selectMode;
                    switch (Instruction_number){
                        case 0:
                            Toast_xiaomi.setToast(getBaseContext(), R.string.play_success);
                            break;
                        case 1:
                            Toast_xiaomi.setToast(getBaseContext(), R.string.start_tracking_testing);
                            break;
                        case 2:
                            Toast_xiaomi.setToast(getBaseContext(), R.string.end_tracking_testing);
                            break;
                        case 3:
                            Toast_xiaomi.setToast(getBaseContext(), R.string.add_tracking_ok);
                            break;
                        case 4:
                            Toast_xiaomi.setToast(getBaseContext(), R.string.delete_tracking_ok);
                            // After a delete, -1 clears the highlighted row in the list.
                            adapter.setSelectedPosition(-1) ;
                            adapter.notifyDataSetInvalidated() ;
                            break;
                    }
                    break;
                case MSG_PLAYTYPE_FAIL:
                    selectMode = selectModeBck;
                    Toast_xiaomi.setToast(getBaseContext(), R.string.play_fail);
                    break;
                default:
                    break;
            }
            return true;
        }
    }

    /**
     * Each 50 ms tick runs on the Timer thread and only counts and posts messages. A title visible
     * for more than 500 ticks (about 25 s) is hidden, MSG_SEND_TASK goes out every tick and
     * MSG_HALF_SECOND goes out every sixth tick.
     */
    private void SetTimerTaskShowHide(){
        timerShow.schedule(new TimerTask() {
            @Override
            public void run() {
                // While paused, the tick returns before posting anything, so counters stop too.
                if (stopFlag == true) {
                    return;
                }
                if (titleLayout.getVisibility() == View.VISIBLE) {
                    cntTitle++;
                    if (cntTitle > 500) {
                        Message message = new Message();
                        message.what = MSG_HIDE_VIDEO_TITLE;
                        mHandler.sendMessage(message);
                        cntTitle = 0;
                    }
                } else {
                    cntTitle = 0;
                }
                Message message = new Message();
                message.what = MSG_SEND_TASK;
                mHandler.sendMessage(message);
                timerCnt++;
                if (timerCnt >= 6) {
                    Message message2= new Message();
                    message2.what = MSG_HALF_SECOND;
                    mHandler.sendMessage(message2);
                    timerCnt = 0;
                }
            }
        }, 0, 50);
    }

    /**
     * Holds one custom entry as read from config.dat; the defaults are "custom" and 255.
     */
    public class Actions {
        private String name;
        private int action;
        public Actions (String name, int action) {
            this.name = name;
            this.action = action;
        }

        public String getName() {
            return this.name;
        }

        public int getAction() {
            return this.action;
        }
    }

}
