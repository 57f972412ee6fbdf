/*
 * Shows a live camera stream from a device in a WebView and switches the device's gesture mode
 * over a TCP command socket. onResume opens the socket on port 9040 in the background and loads
 * the stream from port 8080, while onPause closes the socket and pauses the timer work. A 50 ms
 * Timer posts messages to a main-thread Handler, which hides the title bar after a while,
 * periodically sends a one-byte packet, and times held presses to open an edit dialog for saved
 * custom actions. Mode commands wait for an "OK" reply and report success or failure through the
 * same Handler. Custom actions are read from config.dat in the app's files directory, which is
 * filled with defaults when needed.
 */
package com.Mellador.Pi.Activity.VisionPiActivity_Grading;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Picture;
import android.net.Uri;
import android.os.AsyncTask;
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

/**
 * onClick routes the back, photo and hide buttons by view id, while onTouch only records press
 * state for the long-press timer.
 */
public class VisionPi_Gesture_Control_Activity extends Activity implements View.OnTouchListener, View.OnClickListener{
    /**
     * Device address from the "deviceip" intent extra, used for both the stream URL and the
     * command socket.
     */
    private String _deviceIp = "";
    private Handler mHandler;
    /**
     * Counts successful socket connections; only the first one sends the initial MODE=6=0 command,
     * and the left button resets it to zero.
     */
    private int first_time = 0;
    private  RelativeLayout titleLayout;
    private WebView mVideoView;
    private String url;
    /**
     * The single command socket; null means not connected, and connectSocket creates one only
     * while it is null.
     */
    TcpSocket playTypeSocket = null;
    private boolean m_TaskFlag;


    /**
     * Result of the last Connect call; senPlayModeCmd and senPlayModeLive send only while it is
     * true, and otherwise drop the socket and reconnect.
     */
    private boolean connectModeData = false;
    /**
     * Message codes handled by MsgCallBack; the timer thread posts some of them and the command
     * threads post others.
     */
    public static final int MSG_HIDE_VIDEO_TITLE = 1;
    public static final int MSG_HIDE_HANDSHAKE = 2;
    public static final int MSG_SEND_TASK = 3;
    public static final int MSG_HIDE_ATTITUDE = 4;
    public static final int MSG_HALF_SECOND = 5;
    public static final int MSG_DISTANCE_UPDATA = 6;
    public static final int MSG_PLAYTYPE_SUCCESS = 7;
    public static final int MSG_PLAYTYPE_FAIL = 8;
    private int timerCnt = 0;
    private int halfTimerCnt = 0;
    private LinearLayout videoLayout;
    private SwitchButton switchButton;

    private boolean BooleanSwitchButton = false;
    /**
     * Which command the switch last sent: 1 for MODE=6=1, 2 for MODE=6=0, and 0 before any toggle;
     * it picks the success toast.
     */
    private int Instruction_number = 0;
    /**
     * selectModeBck keeps the last confirmed selectMode so that a failed command can restore it.
     */
    private int selectMode = 0;
    private int selectModeBck = 0;

    //定义图像文件和图像字节流
    private Bitmap bmp;
    private FileOutputStream photofile;

    /**
     * Number of timer ticks the title has stayed visible; touching the video resets it.
     */
    private int cntTitle = 0;

    /**
     * True between ACTION_DOWN and ACTION_UP; while it is true, timerCntButton counts
     * MSG_HALF_SECOND messages toward the long-press dialog.
     */
    private boolean startCntFlag = false;
    private int timerCntButton = 0;
    Timer timerShow = new Timer();

    /**
     * Set in onPause so that the timer task skips all its work while the activity is not resumed.
     */
    private boolean stopFlag = false;

    /**
     * Five custom entries as read by readCustom, rebuilt from config.dat on every resume and after
     * a successful edit.
     */
    ArrayList<Actions> actionsList = new ArrayList<>();
    private int indexCustom = 0;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_vision_pi_gesture_control);
        Log.e("VideoActivity","onCreate");

        mHandler = new Handler(new MsgCallBack());
        titleLayout = (RelativeLayout) findViewById(R.id.titleView);
        mVideoView = (WebView) findViewById(R.id.video);

        // The initial zoom percentage must fit the stream in both directions: a screen 1080 px
        // high and 2340 px wide gives 1080*100/480 = 225 and 2340*2.8*100/2432 ≈ 269.4, so the
        // smaller value, 225, is used.
        double scale1 = GuidanceAtivity.screenHigh*100.0/480;
        double scale2 = GuidanceAtivity.screenWidth*2.8*100/2432;
        double scale = Math.min(scale1,scale2);
        mVideoView.setInitialScale((int)scale);

        videoLayout = (LinearLayout) findViewById(R.id.video_layout);
        switchButton = (SwitchButton)findViewById(R.id.switch_button);
        // Instruction_number is set before the command goes out so that the reply handler shows
        // the matching start or stop toast.
        switchButton.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SwitchButton view, boolean isChecked) {
                if(isChecked){
                    Instruction_number = 1;
                    senPlayModeCmd("MODE=6=1");

                }else{
                    Instruction_number = 2;
                    senPlayModeCmd("MODE=6=0");
                }
            }
        });
        _deviceIp = getIntent().getStringExtra("deviceip");
        // Touch handlers and the 50 ms timer are set up once here, while the socket and stream
        // start in onResume.
        setVideoViewTouch();

        SetTimerTaskShowHide();
    }

    @Override
    protected void onResume(){
        Log.e("VideoActivity","onResume");

        // The connection runs on a background thread, so the socket may not be ready yet when the
        // stream starts loading.
        connectSocket();

        url = "http://";
        url += _deviceIp;
        url += ":8080/"  + "?action=stream";
        mVideoView.loadUrl(Uri.parse(url).toString());
        // Zero is fully transparent, so the layout behind the WebView shows until content arrives.
        mVideoView.setBackgroundColor(0);
        super.onResume();
        // readCustom runs on the main thread and rewrites config.dat when the file is missing or
        // does not hold five entries.
        readCustom();
        stopFlag = false;
    }

    @Override
    protected void onPause() {
        // Closing the socket here means the next onResume builds a new one through connectSocket.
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
        // Stops the 50 ms timer thread, then blanks the WebView, clears its cache and destroys it.
        timerShow.cancel();
        mVideoView.loadDataWithBaseURL(null,"","text/html","utf-8",null);
        mVideoView.clearCache(true);
        mVideoView.destroy();
        mVideoView = null;
        super.onDestroy();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Only records press state, because the long press itself is detected by the
        // MSG_HALF_SECOND counter. Returning false lets the event go on to other handlers.
        if(event.getAction() == MotionEvent.ACTION_DOWN){
            startCntFlag = true;
            timerCntButton = 0;
        }else if(event.getAction() == MotionEvent.ACTION_UP){
            startCntFlag = false;
            timerCntButton = 0;
        }
        return false;
    }

    public void  setVideoViewTouch()
    {
        // Any touch on the video area shows the title bar again and restarts its hide countdown;
        // returning true consumes the event.
        videoLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Log.d("niubility", "点点点");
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
     * Expects the first line of config.dat to hold exactly five entries of the form "name:<name>
     * action:<number>;". For "name:custom action:255" the name runs from after the first colon to
     * the first space ("custom"), and the action runs from after the next colon to the end
     * ("255").
     */
    private void readCustom(){
        actionsList.clear();
        File configFilePath  = new File(getFilesDir(),"config.dat");
        if(configFilePath.exists() == true) {
            try {
                FileInputStream fis = new FileInputStream(configFilePath);
                BufferedReader br = new BufferedReader(new InputStreamReader(fis));
                String countextString = br.readLine();
                // Only the first line is read, and any further lines are ignored.
                fis.close();

                // The trailing semicolon does not leave an empty last part, because split drops
                // trailing empty strings, so five entries give exactly five parts.
                String[] parts = countextString.split(";");
                if (parts.length == 5) {
                    for (int i = 0; i < parts.length; i++) {
                        int index1 = parts[i].indexOf(":") + 1;
                        int index2 = parts[i].indexOf(" ");
                        String name = parts[i].substring(index1, index2);
                        int index3 = parts[i].indexOf(":", index2) + 1;
                        String sAction = parts[i].substring(index3);
                        // A missing space or colon, or a non-numeric action, throws here and is
                        // only printed by the outer catch, so actionsList keeps just the entries
                        // added before it.
                        int nAction = Integer.valueOf(sAction).intValue();
                        actionsList.add(new Actions(name, nAction));
                    }
                } else {
                    // Any other part count replaces the file with five default entries named
                    // custom with action 255.
                    String[] countext = new String[5];
                    String text = "";
                    for (int i = 0; i < 5; i++) {
                        countext[i] = "name:custom action:255;";
                        actionsList.add(new Actions("custom",255));
                    }
                    for (int i = 0; i < 5; i++) {
                        text += countext[i];
                    }
                    try {
                        FileOutputStream fos = new FileOutputStream(configFilePath);
                        fos.write(text.getBytes());
                        fos.close();
                    } catch (Exception e){
                        e.printStackTrace();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }else{
            // With no file yet, it is created with the same five defaults, so later reads find
            // five parts.
            String[] countext = new String[5];
            String text = "";
            for(int i = 0; i < 5; i++){
                countext[i] =  "name:custom action:255;";
            }
            for(int i = 0; i < 5; i++){
                text += countext[i];
                actionsList.add(new Actions("custom",255));
            }

            try
            {
                FileOutputStream fos = new FileOutputStream(configFilePath);
                fos.write(text.getBytes());
                fos.close();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Saves the current WebView content as a JPEG in MainActivity.photofile_path; nothing is saved
     * when the captured picture has no size.
     */
    private void getBitmap() {

        //初始化截图
        Picture picture = mVideoView.capturePicture();
        if (picture != null && picture.getHeight() > 0 && picture.getWidth() > 0) {
            //创建位图
            Bitmap bitmap = Bitmap.createBitmap(picture.getWidth(), picture.getHeight(),
                    Bitmap.Config.ARGB_8888);
            //把图片画到画布上
            Canvas canvas = new Canvas(bitmap);
            picture.draw(canvas);

            // The time of day is added to the name, for example 14-05-09, while the number keeps
            // names distinct within the folder.
            SimpleDateFormat format = new SimpleDateFormat("HH-mm-ss");
            Date date = new Date(System.currentTimeMillis());
            String hour = format.format(date);

            File f = new File(MainActivity.photofile_path);
            // The next photo number comes from DisplayUtils.nextPhotoNumber: the highest "IMG _NN"
            // number plus one, e.g. "IMG _07  ..." and "IMG _12  ..." give 13; an empty folder
            // gives 1.
            int number = DisplayUtils.nextPhotoNumber(f);

            try
            {
                // Numbers below 10 are zero-padded, for example "IMG _01  14-05-09.jpg", so the
                // name pattern nextPhotoNumber relies on stays the same.
                if(number < 10){
                    photofile = new FileOutputStream(MainActivity.photofile_path + "/IMG _0"+ number +"  " + hour + ".jpg");
                }else{
                    photofile = new FileOutputStream(MainActivity.photofile_path + "/IMG _"+ number +"  " + hour + ".jpg");
                }
                // Quality is 70 out of 100. If opening or writing the file throws, the exception
                // is dropped and no toast appears.
                bitmap.compress(Bitmap.CompressFormat.JPEG,  70, photofile);
                photofile.close();
                Toast.makeText(getBaseContext(), getString(R.string.video_take_photo_text)+MainActivity.photofile_path, Toast.LENGTH_LONG).show();
            }
            catch (Exception e)
            {
            }
        }
    }

    /**
     * Runs Connect off the main thread, where blocking network calls are not allowed, and does
     * nothing while a socket already exists.
     */
    private void connectSocket()
    {
        new AsyncTask<Void, Void, Void>()
        {
            @Override
            protected Void doInBackground(Void... params)
            {
                if(playTypeSocket == null)
                {
                    playTypeSocket = new TcpSocket();               //new tcp obj
                    connectModeData = playTypeSocket.Connect(_deviceIp,9040);  //connect
                    Log.d("connectStatus","connectModeData  : = "+connectModeData);
                    if(connectModeData)
                    {
                        // first_time keeps growing on later reconnects, so MODE=6=0 is sent only
                        // after the first successful connect, until the left button clears the
                        // count.
                        first_time = first_time +1;
                        if (first_time ==1)
                            senPlayModeCmd("MODE=6=0");
                    }
                }
                return null;
            }
        }.execute();
    }

    /**
     * Closing the socket and clearing the reference lets connectSocket create a fresh socket
     * later.
     */
    private void disconnectAllSocket()
    {
        if(playTypeSocket != null)
        {
            playTypeSocket.Close();
            playTypeSocket = null;
        }
    }

    /**
     * Sends a text command, then polls for the reply up to five times, 500 ms apart, about 2.5 s
     * in all. The first reply whose text up to the first space is "OK" posts MSG_PLAYTYPE_SUCCESS;
     * if none arrives, MSG_PLAYTYPE_FAIL is posted.
     */
    private void senPlayModeCmd(String cmd)
    {
        if(connectModeData)
        {
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    try {
                        if (playTypeSocket != null)
                            playTypeSocket.Send_Str(cmd);
                        int i=0;
                        for(i=0;i<5;i++) {

                            try {
                                Thread.sleep(500);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            byte[] readArray = playTypeSocket.Read();
                            if (readArray != null) {
                                // Replies shorter than two bytes are skipped, since "OK" needs
                                // two.
                                if (readArray.length >= 2) {
                                    String distanceStr = byte2String(readArray);
                                    Log.e("niubility","distanceStr : = " + distanceStr);
                                    if (distanceStr.equals("OK"))
                                    {
                                        Message msg = new Message();
                                        msg.what = MSG_PLAYTYPE_SUCCESS;
                                        mHandler.sendMessage(msg);
                                        break;
                                    }
                                }
                            }
                        }
                        // i reaches 5 only when the loop ran out without a break, so a success
                        // never also reports failure.
                        if(i==5)
                        {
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
        }else {
            // Without a connection the command is not sent. The socket is reset and a reconnect is
            // started, and the command is not repeated once the reconnect succeeds.
            if(playTypeSocket != null) {
                playTypeSocket.Close();
            }
            playTypeSocket = null;
            connectSocket();
            Log.i("connectStatus", "连接失败2");
        }

    }

    /**
     * Sends one fixed byte and expects no reply; MsgCallBack calls it about every 2.7 s. When
     * there is no connection it resets the socket and reconnects instead, so each periodic call
     * also retries the connection.
     */
    private void senPlayModeLive()
    {
        Log.d("connectStatus","connectModeData  : = "+connectModeData);
        if(connectModeData)
        {
            new AsyncTask<Void, Void, Void>()
            {
                @Override
                protected Void doInBackground(Void... params)
                {
                    try {
                        byte[] sendtask = new byte[1];
                        sendtask[0] = 0x33;
                        if (playTypeSocket != null)
                            playTypeSocket.Send(sendtask);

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
        }else
        {
            if(playTypeSocket != null)
                playTypeSocket.Close();
            playTypeSocket = null;
            connectSocket();
        }
    }

    @Override
    public void onBackPressed() {
        // needScan is cleared before finishing, the same as the left button does.
        MainActivity.needScan = false;
        finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.left_button:
                MainActivity.needScan = false;
                finish();
                first_time = 0; //需要清零
                break;
            case R.id.video_take_photo:
                getBitmap();
                break;
            case R.id.hide_view:
                titleLayout.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Runs on the main thread, where every view change and toast requested by the timer and socket
     * threads is carried out.
     */
    class MsgCallBack implements Handler.Callback {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_HIDE_VIDEO_TITLE
                        :
                    titleLayout.setVisibility(View.GONE);
                    break;

                case MSG_HIDE_HANDSHAKE
                        :
                    break;

                case MSG_SEND_TASK:
                    // Toggled on every 50 ms tick.
                    m_TaskFlag = !m_TaskFlag;
                    break;

                case MSG_HIDE_ATTITUDE:
                    break;

                // Posted on every sixth 50 ms tick, so every 300 ms. halfTimerCnt calls
                // senPlayModeLive on every ninth message, about every 2.7 s.
                case MSG_HALF_SECOND:
                    halfTimerCnt++;
                    if(halfTimerCnt > 8)
                    {
                        halfTimerCnt = 0;
                        senPlayModeLive();
                    }
                    if(startCntFlag)
                    {
                        // The post-increment compares the old value, so the dialog opens on the
                        // eighth message of a held press, about 2.4 s, and then the count
                        // restarts.
                        if(timerCntButton++ > 6)
                        {
                            timerCntButton = 0;
                            // Opens the edit dialog for one custom entry; the list lookup
                            // subtracts one from indexCustom. After a successful save the list is
                            // reloaded from config.dat.
                            InputActionDialog.createDialog(getBaseContext(), getFragmentManager(),indexCustom,actionsList.get(indexCustom - 1).getName(),actionsList.get(indexCustom - 1).getAction(),new InputActionDialog.OnInputActionDialogClickListenner() {
                                @Override
                                public void onInputActionDialogClick(boolean isEditSuccess) {
                                     if(isEditSuccess)
                                     {
                                         readCustom();
                                         Toast_xiaomi.setToast(getBaseContext(), R.string.save_success);
                                     }
                                     else
                                         Toast_xiaomi.setToast(getBaseContext(), R.string.save_fail);
                                }
                            });
                        }
                    }
                    else
                        timerCntButton = 0;
                    break;

                case MSG_DISTANCE_UPDATA:
                    break;
                case MSG_PLAYTYPE_SUCCESS:
                    // A confirmed command makes the current selectMode the new fallback.
                    selectModeBck = selectMode;
                    switch(Instruction_number){
                        case 1:
                            Toast_xiaomi.setToast(getBaseContext(), R.string.start_tracking_gesture);
                            break;
                        case 2:
                            Toast_xiaomi.setToast(getBaseContext(), R.string.stop_tracking_gesture);
                            break;
                        case 0:
                            Toast_xiaomi.setToast(getBaseContext(), R.string.play_success);
                            break;
                        default:
                            break;
                    }
                    break;
                case MSG_PLAYTYPE_FAIL:
                    // A failed command restores the last confirmed selectMode.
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
     * Turns each byte into one char until the first space or the end; for example, the bytes
     * 'O','K',' ','1' give "OK", and an empty array gives an empty string.
     */
    public static String byte2String(byte[] b) {
        String str = "";
        for (int i = 0; i<b.length;i++){
            if (b[i] == 0x20){
                break;
            }
            str += (char)b[i];
        }
        return str;
    }

    /**
     * Runs every 50 ms on the Timer's own thread, starting at once, and posts messages so that the
     * view changes happen in MsgCallBack.
     */
    private void SetTimerTaskShowHide() {
        timerShow.schedule(new TimerTask() {
            @Override
            public void run() {
                //if need stop return
                if(stopFlag)
                    return;

                //hide title
                if(titleLayout.getVisibility() == View.VISIBLE) {
                    cntTitle++;
                    // More than 500 ticks of 50 ms, about 25 s, without a touch hides the title
                    // bar.
                    if (cntTitle > 500) {
                        Message msg = new Message();
                        msg.what = MSG_HIDE_VIDEO_TITLE;
                        mHandler.sendMessage(msg);
                        cntTitle = 0;
                    }
                }
                else
                    cntTitle = 0;

                //update task
                Message msg = new Message();
                msg.what = MSG_SEND_TASK;
                mHandler.sendMessage(msg);

                timerCnt++;
                // Every sixth tick posts MSG_HALF_SECOND, that is, every 300 ms.
                if(timerCnt >= 6)
                {
                    Message msgVersion = new Message();
                    msgVersion.what = MSG_HALF_SECOND;
                    mHandler.sendMessage(msgVersion);
                    timerCnt = 0;
                }
            }
        },0,50);
    }

    /**
     * Name and action number of one custom entry; the defaults written by readCustom are "custom"
     * and 255.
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
}
