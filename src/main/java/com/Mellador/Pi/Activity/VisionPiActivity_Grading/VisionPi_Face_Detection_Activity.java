/*
 * Shows a live video stream from a device in a WebView and drives the device's detection modes
 * over a TCP control socket on port 9040. The two switches and the mail form build "MODE=2=…" and
 * "SEND=…" text commands. senPlayModeCmd sends each command on a background task and polls for an
 * "OK" reply, then posts success or failure to the Handler. MsgCallBack turns that result into
 * toasts, using Instruction_number as the shared record of the last requested mode, and chains
 * follow-up commands. A 50 ms Timer auto-hides the title bar, sends a keep-alive byte and times
 * long presses, all through Handler messages so view changes run on the main thread.
 */
package com.Mellador.Pi.Activity.VisionPiActivity_Grading;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Picture;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.Mellador.Pi.GuidanceAtivity;
import com.Mellador.Pi.MainActivity;
import com.Mellador.Pi.R;
import com.Mellador.Pi.connect.TcpSocket;
import com.Mellador.Pi.utils.DisplayUtils;
import com.Mellador.Pi.utils.Toast_xiaomi;
import com.Mellador.Pi.widget.InputActionDialog;
import com.suke.widget.SwitchButton;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class VisionPi_Face_Detection_Activity extends Activity implements View.OnTouchListener,View.OnClickListener  {

    /**
     * Plays the device's MJPEG-style stream URL built in onResume. It is set to null in onDestroy,
     * after which no view calls may be made.
     */
    private WebView mVideoView;
    private String _deviceIp = "";
    /**
     * Counts successful connects so that only the first one sends the initial "MODE=2=0". The left
     * button resets it to 0.
     */
    private int first_time=0;
    private boolean m_TaskFlag;
    SharedPreferences sp;
    private FileOutputStream photofile;
    private boolean photoSaved;
    private String url;
    public static final int MSG_HIDE_VIDEO_TITLE = 1;
    public static final int MSG_HIDE_HANDSHAKE = 2;
    public static final int MSG_SEND_TASK = 3;
    public static final int MSG_HIDE_ATTITUDE = 4;
    public static final int MSG_HALF_SECOND = 5;
    public static final int MSG_DISTANCE_UPDATA = 6;
    public static final int MSG_PLAYTYPE_SUCCESS = 7;
    public static final int MSG_PLAYTYPE_FAIL = 8;
    /**
     * Created in onCreate on the main thread, so every message posted from the Timer thread or
     * AsyncTasks is handled on the UI thread by MsgCallBack.
     */
    private Handler mHandler;

    private LinearLayout videoLayout;
    private RelativeLayout titleLayout;
    /**
     * The control connection. It is claimed and swapped under the activity's monitor in
     * connectSocket and disconnectAllSocket so that a late connect can detect that it was
     * superseded.
     */
    TcpSocket playTypeSocket = null;

    /**
     * Set only from the result of a connect. senPlayModeCmd and senPlayModeLive send only while it
     * is true and otherwise reconnect instead.
     */
    private boolean connectModeData = false;
    private int timerCnt = 0;
    private int halfTimerCnt = 0;
    /**
     * Last requested mode as MsgCallBack interprets it: 0 nothing sent yet, 1 detection on, 2
     * detection off, 3 mail alerts on, 4 mail alerts off.
     */
    private int Instruction_number=0;
    private EditText et_receive,et_send,et_authorization;
    private int selectMode = 0;
    private int selectModeBck = 0;
    /**
     * Number of 50 ms ticks the title bar has been visible. Touches on the video reset it to 0.
     */
    private int cntTitle=0;
    private boolean startCntFlag = false;
    /**
     * Counts 300 ms MSG_HALF_SECOND steps while startCntFlag is set, to detect a long press.
     */
    private int timerCntButton = 0;
    private SwitchButton switchButton,switch_open;
    private LinearLayout qqMailboxLayout,llOpenLayout;


    Timer timerShow = new Timer();
    /**
     * Set in onPause so that Timer ticks return immediately while the activity is not in the
     * foreground. The Timer itself keeps running until onDestroy.
     */
    private boolean stopFlag = false;
    /**
     * Five custom slots loaded from config.dat by readCustom and used to prefill
     * InputActionDialog.
     */
    ArrayList<Actions> actionsList = new ArrayList<Actions>();

    /**
     * Slot number handed to InputActionDialog. The list entry read for it is indexCustom - 1.
     */
    private int indexCustom = 0;



    /**
     * Sizes the WebView from the screen dimensions, wires both switches and restores saved mail
     * fields. The socket and stream start later, in onResume. Worked example for the scale:
     * screenHigh 1080 gives 1080*100/480 = 225, and screenWidth 1920 gives 1920*250/2240 ≈ 214.3.
     * The smaller value, 214, becomes the initial zoom percentage.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vision_pi_face_detection);
        Log.e("VideoActivity", "onCreate");
        mHandler = new Handler(new MsgCallBack());

        titleLayout = (RelativeLayout)findViewById(R.id.titleView);
        mVideoView = (WebView) findViewById(R.id.video);
        double widthScale = (GuidanceAtivity.screenHigh * 100.00) / 480;
        double hightScale = (GuidanceAtivity.screenWidth * 2.5 * 100.00) / 2240;
        int scc = (int) Math.min(widthScale,hightScale);
        mVideoView.setInitialScale(scc);
        videoLayout = (LinearLayout) findViewById(R.id.video_layout);

        et_receive = (EditText)findViewById(R.id.et_receive);
        et_send = (EditText)findViewById(R.id.et_send);
        et_authorization = (EditText)findViewById(R.id.et_authorization);

        sp = getSharedPreferences("data", Context.MODE_PRIVATE);
        // The three fields are only prefilled when a receiver address was saved earlier by
        // poen_switch.
        if (!sp.getString("receive", "").equals("")) {
            et_receive.setText(sp.getString("receive", ""));
            et_send.setText(sp.getString("send", ""));
            et_authorization.setText(sp.getString("authorization", ""));
        }

        switch_open = (SwitchButton)findViewById(R.id.bt_open);
        switch_open.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SwitchButton view, boolean isChecked) {
                // Unchecking sends "MODE=2=2" only when mail alerts were on (state 3). When
                // switchButton unchecks this switch after setting state 2, no extra command goes
                // out here; MsgCallBack sends it after the detection-off reply instead.
                if (isChecked){
                    poen_switch();
                }else {
                    Log.d("niubility", "Instruction_number  := " + Instruction_number);
                    if (Instruction_number == 3) {
                        Instruction_number = 4;
                        senPlayModeCmd("MODE=2=2");
                    }
                }

            }
        });

        qqMailboxLayout = (LinearLayout)findViewById(R.id.qq_mailbox_layout);
        llOpenLayout = (LinearLayout)findViewById(R.id.ll_open);
        // The mail-alert form and its switch are only shown when MainActivity.languageType is 0.
        if (MainActivity.languageType!= 0){
            qqMailboxLayout.setVisibility(View.GONE);
            llOpenLayout.setVisibility(View.GONE);
        }

        switchButton = (SwitchButton)findViewById(R.id.switch_button);
        switchButton.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SwitchButton view, boolean isChecked) {
                // Checking turns detection on ("MODE=2=1"). Unchecking turns it off ("MODE=2=0")
                // and also unchecks the mail switch, since mail alerts depend on detection.
                if (isChecked){
                    Instruction_number = 1;
                    senPlayModeCmd("MODE=2=1");
                }else {
                    Instruction_number = 2;
                    senPlayModeCmd("MODE=2=0");
                    switch_open.setChecked(false);
                }
            }
        });

        _deviceIp = getIntent().getStringExtra("deviceip");


        setVideoViewTouch();
        SetTimerTaskShowHide();
    }
    @Override
    protected void onResume() {
        Log.e("VideoActivity", "onResume");

        connectSocket();

        url = "http://";
        url += _deviceIp;
        url += ":8080/?action=stream";
        mVideoView.loadUrl(url);
        mVideoView.setBackgroundColor(Color.TRANSPARENT);

        super.onResume();
        readCustom();
        stopFlag = false;
    }

    @Override
    protected void onPause() {
        // Closing the socket first and nulling the field makes any connect still in flight close
        // its own socket when it finishes.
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
        // Cancels the 50 ms timer before the WebView is destroyed. The timer task would otherwise
        // keep posting messages that touch the views.
        timerShow.cancel();
        mVideoView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
        mVideoView.clearCache(true);
        mVideoView.destroy();
        mVideoView = null;
        super.onDestroy();
    }
    /**
     * Tracks press and release for the long-press timer in MsgCallBack. Returning false lets the
     * event continue to other handlers.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            startCntFlag = true;
            timerCntButton = 0;
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            startCntFlag = false;
            timerCntButton = 0;
        }
        return false;
    }

    /**
     * One custom slot: a display name and an integer action code (255 in the default file).
     */
    public class Actions{
        private String name;
        private int action;

        public Actions(String name,int action){
            this.name = name;
            this.action = action;
        }

        public String getName(){
            return name;
        }
        public int getAction(){
            return action;
        }
    }

    /**
     * Any touch on the video area shows the title bar and restarts its 25 s hide countdown.
     * Returning true consumes the touch.
     */
    public void setVideoViewTouch(){
        videoLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Log.d("niubility","点点点");
                titleLayout.setVisibility(View.VISIBLE);
                cntTitle = 0;
                return true;
            }
        });
        mVideoView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                titleLayout.setVisibility(View.VISIBLE);
                cntTitle = 0;
                return true;
            }
        });
    }
    /**
     * Rebuilds actionsList from the first line of config.dat, expected as five "name:<n>
     * action:<code>;" entries. Trace for "name:custom action:255": ':' at 4 and ' ' at 11 give
     * name "custom", the next ':' is at 18, and the code is "255". When the split count is not
     * exactly five, or the file is absent, five default "custom"/255 slots are written back to the
     * file.
     */
    private void readCustom(){
        actionsList.clear();
        File file = new File(this.getFilesDir(),"config.dat");
        if (file.exists()){
            try {
                FileInputStream fis = null;
                fis = new FileInputStream(file);
                BufferedReader in = new BufferedReader(new InputStreamReader(fis));
                String line = in.readLine();
                fis.close();

                // split drops the trailing empty string after the last ';', so a well-formed line
                // yields exactly five parts. An empty file makes line null, the outer catch logs
                // the exception, and actionsList stays empty.
                String[] actionsStr = line.split(";");

                if (actionsStr.length == 5){
                    for (int i = 0; i < actionsStr.length; i++){
                        int start = actionsStr[i].indexOf(":");
                        int endName = actionsStr[i].indexOf(" ");
                        String name = actionsStr[i].substring(start + 1,endName);
                        int startAction = actionsStr[i].indexOf(":",endName);
                        String action = actionsStr[i].substring(startAction + 1);

                        // A non-numeric code throws here, leaving the list with only the entries
                        // parsed before it.
                        actionsList.add(new Actions(name,Integer.valueOf(action)));
                    }
                }else {
                    String[] actionsStr2 = new String[5];
                    String fileStr = "";
                    for (int i = 0; i < actionsStr2.length; i++){
                        actionsStr2[i] = "name:custom action:255;";
                        actionsList.add(new Actions("custom",255));
                    }
                    for (int i = 0; i < actionsStr2.length; i++){
                        fileStr += actionsStr2[i];
                    }
                    try{
                        FileOutputStream fos = new FileOutputStream(file);
                        fos.write(fileStr.getBytes());
                        fos.close();
                    } catch (Exception e){
                        e.printStackTrace();
                    }
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        } else {
            String[] actionsStr2 = new String[5];
            String fileStr = "";
            for (int i = 0; i < actionsStr2.length; i++){
                actionsStr2[i] = "name:custom action:255;";
            }
            for (int i = 0; i < actionsStr2.length; i++){
                fileStr += actionsStr2[i];
                actionsList.add(new Actions("custom",255));
            }
            try{
                FileOutputStream fos = new FileOutputStream(file);
                fos.write(fileStr.getBytes());
                fos.close();
            } catch (Exception e){
                e.printStackTrace();
            }
        }
    }
    //截屏
    private void getBitmap() {
        // Renders the WebView's current picture into an ARGB bitmap and writes it as JPEG at
        // quality 70 into MainActivity.photofile_path. It runs synchronously, so onClick can read
        // photoSaved right after the call.
        photoSaved = false;
        Picture snapShot = mVideoView.capturePicture();
        if((null != snapShot)&&(snapShot.getHeight()>0)&&(snapShot.getWidth()>0)){
            final Bitmap bmp = Bitmap.createBitmap(snapShot.getWidth(), snapShot.getHeight(),
                    Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bmp);
            snapShot.draw(canvas);
            SimpleDateFormat formatter = new SimpleDateFormat("HH-mm-ss");
            Date date = new Date(System.currentTimeMillis());
            String string = formatter.format(date);
            int max=DisplayUtils.nextPhotoNumber(new File(MainActivity.photofile_path));
            photofile = null;
            try {
                // Numbers below 10 get a leading zero. For example, max 7 at 12:30:05 gives "IMG
                // _07  12-30-05.jpg", while max 12 gives "IMG _12  12-30-05.jpg".
                if (max<10){
                    photofile = new FileOutputStream(MainActivity.photofile_path + "/IMG _0" + max + "  " + string + ".jpg");
                }else {
                    photofile = new FileOutputStream(MainActivity.photofile_path + "/IMG _" + max + "  " + string + ".jpg");
                }
                boolean ok = bmp.compress(Bitmap.CompressFormat.JPEG, 70, photofile);
                photofile.close();
                // photoSaved becomes true only when compress succeeds and close does not throw.
                photoSaved = ok;
            } catch (Exception e) {
                e.printStackTrace();
                if (photofile != null) {
                    try {
                        photofile.close();
                    } catch (Exception e1) {
                    }
                }
            }
        }
    }

    /**
     * Claims playTypeSocket under the lock before connecting, so repeated calls while a socket
     * exists do nothing. The blocking Connect runs outside the lock.
     */
    private void connectSocket()
    {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                TcpSocket socket;
                synchronized (VisionPi_Face_Detection_Activity.this) {
                    if (playTypeSocket != null) {
                        return null;
                    }
                    socket = new TcpSocket();
                    playTypeSocket = socket;
                }
                boolean connected = socket.Connect(_deviceIp, 9040);
                synchronized (VisionPi_Face_Detection_Activity.this) {
                    // If disconnectAllSocket or a reconnect replaced the field during Connect,
                    // this socket is stale and is closed instead of being published.
                    if (playTypeSocket != socket) {
                        socket.Close();
                        return null;
                    }
                    connectModeData = connected;
                }
                {
                    Log.d("connectStatus", "connectModeData  : = " + connectModeData);
                    if (connected){
                        first_time++;
                        if (first_time==1){
                            senPlayModeCmd("MODE=2=0");
                        }
                    }
                }
                return null;
            }
        }.execute();
    }
    private void disconnectAllSocket(){
        synchronized (this) {
            if (playTypeSocket != null) {
                playTypeSocket.Close();
                playTypeSocket = null;
            }
        }
    }

    /**
     * With a live connection, sends the text command and then reads up to five times, 500 ms apart
     * (about 2.5 s). A reply whose text before the first space is "OK" posts MSG_PLAYTYPE_SUCCESS.
     * If none arrives, the loop ends with i == 5 and MSG_PLAYTYPE_FAIL is posted. An exception
     * posts neither. Without a connection the command is not sent or queued; the socket is dropped
     * and a new connect is started.
     */
    private void senPlayModeCmd(final String senCmd) {
        if (connectModeData) {
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    try {
                        if (playTypeSocket != null) {
                            playTypeSocket.Send_Str(senCmd);
                        }
                        int i = 0;
                        for (; i < 5; i++) {
                            try {
                                Thread.sleep(500);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            byte[] buffer = playTypeSocket.Read();

                            // Replies shorter than two bytes are ignored and count as one of the
                            // five attempts.
                            if (buffer != null && buffer.length >= 2) {
                                String distanceStr = byte2String(buffer);

                                Log.e("niubility","distanceStr : = " + distanceStr);

                                if (distanceStr.equals("OK")) {
                                    Message msg = new Message();
                                    msg.what = MSG_PLAYTYPE_SUCCESS;
                                    mHandler.sendMessage(msg);
                                    break;
                                }
                            }
                        }

                        if (i == 5) {
                            Message msg = new Message();
                            msg.what = MSG_PLAYTYPE_FAIL;
                            mHandler.sendMessage(msg);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    return null;
                }
            }.execute();
        }
        else {
            if (playTypeSocket != null) {
                playTypeSocket.Close();
            }
            playTypeSocket = null;
            connectSocket();
            Log.i("connectStatus","连接失败2");
        }
    }

    /**
     * Keep-alive: sends the single byte '3'. MsgCallBack calls this every ninth 300 ms step, about
     * every 2.7 s. Without a connection it reconnects instead.
     */
    private void senPlayModeLive() {
        Log.d("connectStatus", "connectModeData  : = " + connectModeData);
        if (connectModeData) {
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    try {
                        byte[] bufferSend = new byte[] { '3' };
                        if (playTypeSocket != null)
                            playTypeSocket.Send(bufferSend);

                        try {
                            Thread.sleep(30);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return null;
                }
            }.execute();
        }
        else {
            if (playTypeSocket != null) {
                playTypeSocket.Close();
            }
            playTypeSocket = null;
            connectSocket();
        }
    }

    @Override
    public void onBackPressed() {
        MainActivity.needScan = false;
        finish();
    }

    @Override
    public void onClick(View v) {
        // The left button behaves like back but also resets first_time, so the next connect sends
        // the initial mode command again.
        switch (v.getId()){
            case R.id.left_button:
                MainActivity.needScan = false;
                finish();
                first_time=0;
                break;
            case R.id.hide_view:
                titleLayout.setVisibility(View.GONE);
                break;

            case R.id.video_take_photo:
                getBitmap();
                if (photoSaved) {
                    Toast.makeText(this.getBaseContext(), getString(R.string.video_take_photo_text)+MainActivity.photofile_path, Toast.LENGTH_LONG).show();
                } else {
                    Toast_xiaomi.setToast(getBaseContext(), R.string.save_fail);
                }
                break;
            default:
                break;
        }
    }



    /**
     * Requires that the detection switch was used at least once (state not 0); otherwise message
     * 10010 flips this switch back off. Each address must be at least 12 characters and end with
     * the checked suffix, and the authorization code must be non-empty. It then sends "MODE=2=3"
     * followed by the SEND command, persists the fields and records state 3.
     */
    private void poen_switch(){
        if (Instruction_number==0){
            Toast_xiaomi.setToast(this.getBaseContext(), R.string.please_open);
            Message msg = new Message();
            msg.what = 10010;
            mHandler.sendMessage(msg);
        }else{
            if (et_receive.getText().toString().length()<12 ||
                    !et_receive.getText().toString().endsWith("@qq.com")){
                Toast_xiaomi.setToast(this.getBaseContext(), R.string.email_receive_prompt);
            } else if (et_send.getText().toString().length() < 12 ||
                    !et_send.getText().toString().endsWith("@qq.com")){
                Toast_xiaomi.setToast(this.getBaseContext(), R.string.email_send_prompt);
            } else if (et_authorization.getText().toString().equals("")){
                Toast_xiaomi.setToast(this.getBaseContext(), R.string.email_authorization_prompt);
            } else {
                String ReceiverQQ= et_receive.getText().toString();
                String SenderQQ = et_send.getText().toString();
                String Authorization_code= et_authorization.getText().toString();
                // Both calls queue AsyncTasks through execute, which on the default serial
                // executor run one after another, so the mode command and its reply polling finish
                // before SEND is written.
                senPlayModeCmd("MODE=2=3");
                sendModeType(ReceiverQQ,SenderQQ,Authorization_code);
                SharedPreferences.Editor edit = getSharedPreferences("data",Context.MODE_PRIVATE).edit();
                edit.putString("receive",ReceiverQQ);
                edit.putString("send",SenderQQ);
                edit.putString("authorization",Authorization_code);
                edit.commit();
                Instruction_number=3;
            }
        }
    }

    /**
     * Builds "SEND=<receiver>=<sender>=<code>" with '=' as the field separator, so the values
     * themselves are passed unescaped.
     */
    private void sendModeType(String ReceiverQQ,String SenderQQ,String Authorization_code){
        String str="SEND="+ReceiverQQ+"="+SenderQQ+"="+Authorization_code;
        // the authorization code is left out of the log
        Log.d("指令","SEND="+ReceiverQQ+"="+SenderQQ);
        senPlayModeCmd(str);
    }
    class MsgCallBack implements Handler.Callback {
        @Override
        public boolean handleMessage(Message msg) {
            switch(msg.what){
                case MSG_PLAYTYPE_SUCCESS:{
                    // selectModeBck remembers the last confirmed selectMode, and a failure
                    // restores selectMode from it.
                    selectModeBck = selectMode;
                    switch (Instruction_number){
                        case 0:
                            Toast_xiaomi.setToast(getBaseContext(), R.string.play_success);
                            break;
                        case 1:
                            Toast_xiaomi.setToast(getBaseContext(), R.string.start_detection_testing);
                            break;
                        // Detection-off success chains a mail-off command. Trace: switchButton off
                        // sets state 2 and sends "MODE=2=0"; its OK shows the toast, sets state 4
                        // and sends "MODE=2=2", whose OK then shows the mail-ended toast.
                        case 2:
                            Toast_xiaomi.setToast(getBaseContext(), R.string.end_detection_testing);
                            Instruction_number=4;
                            senPlayModeCmd("MODE=2=2");
                            break;
                        case 3: Toast_xiaomi.setToast(getBaseContext(), R.string.start_detection_email);
                            break;
                        case 4:
                            Toast_xiaomi.setToast(getBaseContext(), R.string.end_detection_email);
                            break;
                    }
                    break;
                }
                case MSG_PLAYTYPE_FAIL:{
                    selectMode = selectModeBck;
                    Toast_xiaomi.setToast(getBaseContext(), R.string.play_fail);
                    break;
                }
                case MSG_SEND_TASK:{
                    // Toggles on every 50 ms tick.
                    m_TaskFlag = !m_TaskFlag;
                    break;
                }
                case MSG_HIDE_VIDEO_TITLE:
                {
                    titleLayout.setVisibility(View.GONE);
                    break;
                }
                case 10010:
                    // Unchecking from code also runs switch_open's listener, which sends nothing
                    // unless the state is 3.
                    switch_open.setChecked(false);
                    break;
                // Arrives every 300 ms (six 50 ms ticks). halfTimerCnt > 8 fires on the ninth
                // arrival. timerCntButton > 7 fires after eight arrivals of continuous press,
                // about 2.4 s, opening the slot editor; a successful save reloads config.dat.
                case MSG_HALF_SECOND:{
                    halfTimerCnt++;
                    if (halfTimerCnt > 8)
                    {
                        halfTimerCnt = 0;
                        senPlayModeLive();
                    }

                    if (startCntFlag){
                        timerCntButton ++;
                        if (timerCntButton > 7){
                            timerCntButton = 0;
                            InputActionDialog.createDialog(getBaseContext(), getFragmentManager(),indexCustom,
                                    actionsList.get(indexCustom - 1).getName(),actionsList.get(indexCustom - 1).getAction(),new InputActionDialog.OnInputActionDialogClickListenner(){
                                        @Override
                                        public void onInputActionDialogClick(boolean clickFlag) {
                                            if (clickFlag){
                                                readCustom();
                                                Toast_xiaomi.setToast(getBaseContext(), R.string.save_success);
                                            }else {
                                                Toast_xiaomi.setToast(getBaseContext(), R.string.save_fail);
                                            }
                                        }
                                    });
                        }
                    }else {
                        timerCntButton = 0;
                    }
                    break;
                }
                default:
                    break;
            }

            return true;
        }
    }

    /**
     * Casts each byte straight to a char, with no charset decoding, and stops at the first space
     * (byte 32). For example, bytes 'O','K',' ','1' give "OK", so trailing data after a space does
     * not affect the "OK" comparison.
     */
    public static String byte2String(byte[] rssiBytes){
        String rssiStr = "";

        for(int i=0; i<rssiBytes.length; i++){
            if (rssiBytes[i] == 32){
                break;
            }
            char charThis = (char) rssiBytes[i];
            rssiStr += charThis;
        }

        return rssiStr;
    }
    /**
     * Runs on the Timer's own thread every 50 ms, starting immediately. View changes are posted to
     * mHandler rather than made here. The title bar hides once cntTitle passes 500, that is after
     * about 25 s (501 ticks) visible without a touch.
     */
    private void SetTimerTaskShowHide() {
        TimerTask timerTask_show = new TimerTask()
        {
            @Override
            public void run()
            {
                if (stopFlag)
                {
                    return;
                }
                if (titleLayout.getVisibility() == View.VISIBLE)
                {
                    cntTitle++;

                    if (cntTitle > 500)
                    {


                        Message message = new Message();
                        message.what = MSG_HIDE_VIDEO_TITLE;
                        mHandler.sendMessage(message);

                        cntTitle = 0;
                    }
                }
                else
                {
                    cntTitle = 0;
                }

                Message message = new Message();
                message.what = MSG_SEND_TASK;
                mHandler.sendMessage(message);

                timerCnt ++;
                // Every sixth tick (6 × 50 ms = 300 ms) posts MSG_HALF_SECOND and restarts the
                // count.
                if (timerCnt >= 6)
                {


                    Message message1 = new Message();
                    message1.what = MSG_HALF_SECOND;
                    mHandler.sendMessage(message1);

                    timerCnt = 0;
                }
            }
        };
        timerShow.schedule(timerTask_show, 0, 50);
    }

}
