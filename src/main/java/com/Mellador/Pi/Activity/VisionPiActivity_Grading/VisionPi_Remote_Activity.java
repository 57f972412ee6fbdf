/*
 * Drives a remote camera view on an Android device: it shows the video stream from the device
 * address passed in the intent in a WebView, and turns remote-control menu clicks into servo angle
 * updates sent over a TCP data socket. Two sockets are opened on resume by connectSocket, on ports
 * 9029 and 9040, and closed on pause; the send methods reconnect when their connected flag is
 * false. A Timer on its own thread ticks every 50 ms and posts messages to a main-thread Handler,
 * which hides the title bar after idle time and, on a slower cadence, sends keep-alive traffic on
 * both sockets. Custom action names and codes are loaded from config.dat into actionsList, and
 * snapshots of the video are saved as JPEG files.
 */
package com.Mellador.Pi.Activity.VisionPiActivity_Grading;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Picture;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.Mellador.Pi.Delay;
import com.Mellador.Pi.GuidanceAtivity;
import com.Mellador.Pi.MainActivity;
import com.Mellador.Pi.R;
import com.Mellador.Pi.connect.TcpSocket;
import com.Mellador.Pi.utils.DisplayUtils;
import com.Mellador.Pi.utils.RemoteControlView;
import com.Mellador.Pi.utils.Toast_xiaomi;
import com.Mellador.Pi.widget.InputActionDialog;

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

public class VisionPi_Remote_Activity extends Activity implements RemoteControlView.MenuListener, View.OnTouchListener, View.OnClickListener{
    private static final int FLING_MIN_DISTANCE = 20;
    private static final int FLING_MIN_VELOCITY = 200;
    private WebView mVideoView;
    private RelativeLayout titleLayout;
    private String url;
    private String number;
    private LinearLayout videoLayout;
    private Bitmap bmp;
    private Handler mHandler;
    private boolean m_TaskFlag;
    private FileOutputStream photofile;
    private boolean photoSaved;
    /**
     * Both sockets are created, swapped and nulled under a lock on the activity inside
     * connectSocket and disconnectAllSocket, so a background connect can tell whether its socket
     * was replaced while it was connecting.
     */
    TcpSocket playTypeSocket = null;
    TcpSocket dataSocket = null;
    /**
     * Each flag holds the result of the latest connect; the send methods check it to choose
     * between sending and reconnecting.
     */
    private boolean connectModeData = false;
    private boolean connectData = false;
    public static final int MSG_HIDE_VIDEO_TITLE = 1;
    public static final int MSG_HIDE_HANDSHAKE = 2;
    public static final int MSG_SEND_TASK = 3;
    public static final int MSG_HIDE_ATTITUDE = 4;
    public static final int MSG_HALF_SECOND = 5;
    public static final int MSG_DISTANCE_UPDATA = 6;
    public static final int MSG_PLAYTYPE_SUCCESS = 7;
    public static final int MSG_PLAYTYPE_FAIL = 8;
    public static final int MSG_UPDATE_CAMERA = 9;
    /**
     * Public statics, overwritten by each onCreate with the current display size in pixels.
     */
    public static int screenWidth;
    public static int screenHight;
    private Vibrator mVibrator;
    private ImageView imageView;
    /**
     * Selects which success string MSG_PLAYTYPE_SUCCESS shows, 0 or 1; senPlayModeCmd writes it on
     * a background thread before posting the message.
     */
    private int toast = 0;

    /**
     * Reads the screen size, sets the WebView zoom, wires the remote-control and video touch
     * listeners and starts the timer; sockets and stream loading are left to onResume.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vision_pi_remote);
        Log.e("VideoActivity", "onCreate");
        // Every message from the timer and from background tasks lands in MsgCallBack on the main
        // thread, so view changes happen there.
        mHandler = new Handler(new MsgCallBack());
        // 得到屏幕宽度
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        screenWidth = dm.widthPixels;
        screenHight = dm.heightPixels;
        Log.e("niubility", "" + screenHight);
        mVibrator = (Vibrator) this.getSystemService(Context.VIBRATOR_SERVICE);

        titleLayout = (RelativeLayout) findViewById(R.id.titleView);
        mVideoView = (WebView) findViewById(R.id.video);

        // The initial WebView zoom percentage is the smaller of two ratios, so the stream fits
        // both dimensions; e.g. a screen 1080 high and 1920 wide gives 1080*100/480 = 225 and
        // 1920*280/2560 = 210, so the scale is 210.
        double screenLen0 = GuidanceAtivity.screenHigh * 100.0 /480.0;
        double screenLen1 = GuidanceAtivity.screenWidth * 2.8 * 100.0 /2560.0;
        double screenLen = Math.min(screenLen0, screenLen1);
        mVideoView.setInitialScale((int)screenLen);
        videoLayout = (LinearLayout) findViewById(R.id.video_layout);
        RemoteControlView mRemoteControlView = (RemoteControlView) this.findViewById(R.id.rcv_remote);
        imageView = (ImageView) this.findViewById(R.id.iv_remote);
        // This address is used for the stream URL and for both socket connections; getStringExtra
        // returns null if the extra is absent.
        _deviceIp = getIntent().getStringExtra("deviceip");
        Log.d("niubility", "_deviceIp  :=  " + _deviceIp);

        // The timer starts here, once per activity instance; onPause only sets stopFlag, and
        // onDestroy cancels the timer.
        setVideoViewTouch();
        SetTimerTaskShowHide();
        mRemoteControlView.setListener(this);
    }

    /**
     * Short haptic tick, used by cameraMove when a servo is already at its limit.
     */
    private void playVibrator() {
        if (mVibrator != null){
            mVibrator.vibrate(30);
        }
    }

    /**
     * When a direction is selected, stores its type and posts MSG_UPDATE_CAMERA so that cameraMove
     * runs on the main thread, then shows the matching highlighted remote image; deselection shows
     * the neutral image. The mapping is not in numeric order: type 1 shows image 3, 2 shows 1, 3
     * shows 4, 4 shows 2 and 5 shows 5.
     */
    @Override
    public void onMenuClicked(int type, boolean isSelected) {
        if (isSelected){
            Log.w("niubility", "type: =" + type + "     isSelected  : = " + isSelected);
            cameraMoveIndex = type;
            Message message = new Message();
            message.what = MSG_UPDATE_CAMERA;
            mHandler.sendMessage(message);
            switch (type) {
                case 1:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.vision_pi_remote_3));
                    break;
                case 2:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.vision_pi_remote_1));
                    break;
                case 3:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.vision_pi_remote_4));
                    break;
                case 4:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.vision_pi_remote_2));
                    break;
                case 5:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.vision_pi_remote_5));
                    break;
            }
        }else {
            imageView.setImageDrawable(getResources().getDrawable(R.drawable.vision_pi_remote_0));
        }
    }

    final static int servoStep = 50;
    /**
     * Current angle values for the two servos, starting centred at 1500; cameraMove moves them in
     * steps of 50 and clamps them to the min/max pairs below.
     */
    private int servo19Angle = 1500;
    private int servo20Angle = 1500;
    private int maxAngle_vertical = 1950;
    private int minAngle_vertical = 500;
    private int maxAngle_horizontal = 2500;
    private int minAngle_horizontal = 500;
    private String _deviceIp = "";
    /**
     * Counts successful connects of the mode socket; only the first one sends the initial mode
     * command, and only the back button in onClick resets it.
     */
    private int first_time = 0;
    /**
     * Queues a send through senCmd with the given delay, then calls Delay.Delay_100 on the calling
     * thread; cameraMove calls it from the main thread.
     */
    private void sendAnglCmd(byte servoId, int angle, int delayTime){
        senCmd(new byte[]{}, delayTime);
        Delay.Delay_100();
    }

    @Override
    protected void onResume() {
        Log.e("VideoActivity", "onResume");
        connectSocket();

        url = "http://";
        url += _deviceIp;
        url +=":8080/?action=stream";

        mVideoView.loadUrl(url);
        mVideoView.setBackgroundColor(00000000);
        super.onResume();
        readCustom();
        stopFlag = false;
    }

    /**
     * Closing the sockets here makes any connect still in progress close its own socket; stopFlag
     * makes the timer task return early, so no title countdown or keep-alive messages are posted
     * while paused.
     */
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

    /**
     * Cancels the timer before the WebView is torn down so that no more ticks are posted; the
     * WebView is then blanked, its cache cleared, destroyed and nulled.
     */
    @Override
    protected void onDestroy() {
        timerShow.cancel();
        mVideoView.loadDataWithBaseURL(null,"", "text/html", "utf-8",null);
        mVideoView.clearCache(true);
        mVideoView.destroy();
        mVideoView = null;
        super.onDestroy();
    }

    /**
     * Runs on the main thread for every message that the timer and background tasks post;
     * returning true marks each message handled.
     */
    class MsgCallBack implements Handler.Callback {

        @Override
        public boolean handleMessage(Message msg) {

            switch (msg.what) {
                case MSG_UPDATE_CAMERA:
                    cameraMove();
                    break;
                case MSG_HIDE_VIDEO_TITLE:
                    titleLayout.setVisibility(View.GONE);
                    break;
                // MSG_HALF_SECOND arrives every 6 timer ticks (300 ms); halfTimerCnt exceeds 8 on
                // the ninth arrival, so keep-alives go out about every 2.7 s.
                case MSG_HALF_SECOND:
                    halfTimerCnt++;
                    if (halfTimerCnt > 8)
                    {
                        halfTimerCnt = 0;
                        sendKeepAliveCmd();
                        senPlayModeLive();
                    }
                    // While a touch is held (startCntFlag), the post-incremented counter passes 6
                    // on the eighth MSG_HALF_SECOND, about 2.4 s. It then opens the edit dialog
                    // for the custom action at indexCustom and restarts counting; a successful
                    // save reloads config.dat.
                    if (startCntFlag){
                        if (timerCntButton++ > 6){
                            timerCntButton = 0;
                            InputActionDialog.createDialog(getBaseContext(), getFragmentManager(), indexCustom, actionsList.get(indexCustom - 1).getName() ,actionsList.get(indexCustom - 1).getAction(), new InputActionDialog.OnInputActionDialogClickListenner() {
                                @Override
                                public void onInputActionDialogClick(boolean isSaveSuccess) {
                                    if (isSaveSuccess){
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
                // Toggled on every 50 ms tick.
                case MSG_SEND_TASK:
                    m_TaskFlag = !m_TaskFlag;

                    break;
                // A confirmed mode change keeps selectMode as the new backup; a failure below
                // rolls selectMode back to that backup.
                case MSG_PLAYTYPE_SUCCESS:
                    selectModeBck = selectMode;
                    if (toast == 0){
                        Toast_xiaomi.setToast(getBaseContext(), R.string.play_success);
                    }else if (toast == 1){
                        Toast_xiaomi.setToast(getBaseContext(), R.string.email_set_ok);
                    }
                    break;
                case MSG_PLAYTYPE_FAIL:
                    selectMode = selectModeBck;
                    Toast_xiaomi.setToast(getBaseContext(), R.string.play_fail);
                    break;
            }
            return true;
        }
    }

    /**
     * Long-press state shared by onTouch and the MSG_HALF_SECOND handler, both on the main thread.
     */
    private boolean startCntFlag = false;
    private int timerCntButton = 0;
    /**
     * Pressing starts the long-press counter and releasing stops it; returning false leaves the
     * event to the view itself.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() ==MotionEvent.ACTION_DOWN)
        {
            startCntFlag = true;
            timerCntButton = 0;
        }
        else if (event.getAction() ==MotionEvent.ACTION_UP) {
            startCntFlag = false;
            timerCntButton = 0;
        }
        return false;
    }

    /**
     * Any touch on the video area shows the title bar and restarts its hide countdown. Returning
     * true consumes the event, so the WebView's own touch handling does not run.
     */
    public void setVideoViewTouch() {
        videoLayout.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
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
     * timerCnt counts 50 ms ticks toward MSG_HALF_SECOND, halfTimerCnt counts those messages
     * toward keep-alives, and cntTitle counts the ticks the title bar has been visible.
     */
    private int timerCnt = 0;
    private int halfTimerCnt = 0;
    private int selectMode = 0;
    private int selectModeBck = 0;
    private int cntTitle = 0;


    /**
     * Rebuilds actionsList from the first line of config.dat, expected as five entries of the form
     * name:<name> action:<number> separated by ';'. Each name is the text between the first ':'
     * and the first space, and the code is the text after the next ':'; e.g. "name:custom
     * action:255" gives ("custom", 255).
     */
    private void readCustom(){
        actionsList.clear();
        File file = new File(getFilesDir(), "config.dat");
        String fileContent = "";
        if (file.exists()) {
            try {
                FileInputStream fileInputStream = new FileInputStream(file);
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(fileInputStream));
                // If the file is empty, readLine returns null and the split throws; the outer
                // catch then leaves actionsList empty and the file unchanged.
                fileContent = bufferedReader.readLine();
                fileInputStream.close();
                String[] strings = fileContent.split(";");
                // Any other entry count replaces the file with five default entries; split drops
                // the trailing empty piece after the last ';', so the written form splits back
                // into exactly five.
                if (strings.length == 5){
                    for (int i = 0; i < strings.length; i++){
                        int index1 = strings[i].indexOf(":");
                        int index2 = strings[i].indexOf(" ");
                        String actionName = strings[i].substring(index1 + 1, index2);
                        int index3 = strings[i].indexOf(":", index2);
                        String action = strings[i].substring(index3 + 1);
                        // A non-numeric code throws here, and the outer catch keeps only the
                        // entries parsed so far.
                        actionsList.add(new Actions(actionName, Integer.valueOf(action)));
                    }
                }else {
                    strings = new String[5];
                    for (int i = 0; i < strings.length; i++){
                        strings[i] = "name:" + "custom" + " action:" + 255 + ";";
                        actionsList.add(new Actions("custom", 255));
                    }
                    String str = "";
                    for (int i = 0; i < strings.length; i++){
                        str = str + strings[i];
                    }
                    try {
                        FileOutputStream outputStream = new FileOutputStream(file);
                        outputStream.write(str.getBytes());
                        outputStream.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }else { // 不存在
            // A missing file is created with the same five default entries.
            String[] strings = new String[5];
            for (int i = 0; i < strings.length; i++){
                strings[i] = "name:" + "custom" + " action:" + 255 + ";";
            }
            String str = "";
            for (int i = 0; i < strings.length; i++){
                str = str + strings[i];
                actionsList.add(new Actions("custom", 255));
            }
            // 在指定目录创建一个文件
            try {
                FileOutputStream outputStream = new FileOutputStream(file);
                // 写入文件
                outputStream.write(str.getBytes());
                outputStream.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Renders the WebView's current picture into an ARGB bitmap and writes it as a JPEG at quality
     * 70 under MainActivity.photofile_path. photoSaved is reset first and becomes true only when
     * compress reports success and close does not throw; an empty picture leaves it false.
     */
    private void getBitmap(){
        photoSaved = false;
        Picture snapShot = mVideoView.capturePicture();
        Bitmap bitmap = null;
        if(snapShot != null) {
            if(snapShot.getHeight() >0&& snapShot.getWidth() > 0) {
                bitmap = Bitmap.createBitmap(snapShot.getWidth(),
                        snapShot.getHeight(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                snapShot.draw(canvas);
                SimpleDateFormat format=new SimpleDateFormat("");
                Date date=new Date(System.currentTimeMillis());
                String time=format.format(date);

                // Numbers below 10 get a leading zero, so photo 7 becomes "IMG _07" followed by
                // two spaces and the formatted time.
                int number = DisplayUtils.nextPhotoNumber(new File(MainActivity.photofile_path));

                try {
                    if(number<10){
                        photofile = new FileOutputStream(MainActivity.photofile_path + "/IMG _0" +number+"  "+ time + ".jpg");
                    }
                    else{
                        photofile =new FileOutputStream(MainActivity.photofile_path + "/IMG _"+number+"  " +time +".jpg");
                    }
                    boolean ok = bitmap.compress(Bitmap.CompressFormat.JPEG, 70, photofile);
                    photofile.close();
                    photoSaved = ok;
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Connects in a background task, first the data socket on port 9029 if none exists, then the
     * mode socket on port 9040 if none exists. Each socket is stored under the lock before the
     * blocking connect, so a second call skips it. After connecting, if the field no longer holds
     * that socket because disconnectAllSocket ran meanwhile, the new socket is closed and its
     * result dropped.
     */
    private void connectSocket() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {

                TcpSocket data = null;
                synchronized (VisionPi_Remote_Activity.this) {
                    if (dataSocket == null) {
                        data = new TcpSocket();
                        dataSocket = data;
                    }
                }
                if (data != null) {
                    boolean connected = data.Connect(_deviceIp, 9029);
                    synchronized (VisionPi_Remote_Activity.this) {
                        if (dataSocket != data) {
                            data.Close();
                        } else {
                            connectData = connected;
                        }
                    }
                }
                TcpSocket socket;
                synchronized (VisionPi_Remote_Activity.this) {
                    if (playTypeSocket != null) {
                        return null;
                    }
                    socket = new TcpSocket();
                    playTypeSocket = socket;
                }
                boolean connected = socket.Connect(_deviceIp, 9040);
                synchronized (VisionPi_Remote_Activity.this) {
                    if (playTypeSocket != socket) {
                        socket.Close();
                        return null;
                    }
                    connectModeData = connected;
                }
                {
                    Log.d("connectStatus", "connectModeData  : = " + connectModeData);
                    // Only the first successful mode connection in this activity's life sends the
                    // initial mode command; later reconnects do not.
                    if (connected) {
                        first_time++;
                        if (first_time == 1) {
                            senPlayModeCmd("MODE=0=0");
                        }
                    }
                }

                return null;
            }

        }.execute();
    }

    /**
     * Closes and clears both sockets under the same lock that connectSocket uses.
     */
    private void disconnectAllSocket() {
        synchronized (this) {
            if (playTypeSocket != null) {
                playTypeSocket.Close();
                playTypeSocket = null;
            }
            if (dataSocket != null) {
                dataSocket.Close();
                dataSocket = null;
            }
        }
    }

    /**
     * When the data socket is connected, sends buf and then sleeps delayTime in a background task.
     * AsyncTask.execute runs tasks one at a time, so the sleep spaces out the sends queued after
     * it. When not connected, it drops the data socket, starts a reconnect and does not send buf.
     */
    private void senCmd(final byte[] buf, final int delayTime) {
        if (connectData) {
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    try {
                        if (dataSocket != null) {
                            dataSocket.Send_Byte(buf, 0, buf.length);
                        }
                        try {
                            Thread.sleep(delayTime);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return null;
                }
            }.execute();
        } else {
            if (dataSocket != null) {
                dataSocket.Close();
            }
            dataSocket = null;
            connectSocket();
            Log.i("connectStatus", "");
        }
    }

    /**
     * Sends a mode command on the mode socket, then reads up to five replies 500 ms apart, cutting
     * each at its first space with byte2String before comparing. The branch that breaks posts
     * MSG_PLAYTYPE_SUCCESS with toast 0. Only that break leaves cnt below 5, so every other
     * outcome, including a reply matched by the second comparison, ends with MSG_PLAYTYPE_FAIL.
     * When not connected, it drops the mode socket and reconnects instead.
     */
    private void senPlayModeCmd(final String command)
    {
        Log.d("niubility","走了一次发生MODE=0=0");
        if (connectModeData)
        {
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    try {
                        int cnt = 0;
                        // Reading the field into a local means that disconnectAllSocket nulling
                        // the field cannot cause a null dereference partway through the loop.
                        TcpSocket socket = playTypeSocket;
                        if (socket != null)
                        {
                            socket.Send_Str(command);
                        }

                        for (cnt = 0 ; cnt < 5 ; cnt++)
                        {
                            try {
                                Thread.sleep(500);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            byte[] distanceBuf = (socket != null) ? socket.Read() : null;
                            if (null != distanceBuf  && distanceBuf.length >=2)
                            {
                                String distanceStr = byte2String(distanceBuf);
                                Log.e("niubility", "distanceStr : = " + distanceStr);
                                if(distanceStr.equals(""))
                                {
                                    toast = 0;
                                    Message message = new Message();
                                    message.what = MSG_PLAYTYPE_SUCCESS;
                                    mHandler.sendMessage(message);
                                    break;
                                }
                                if(distanceStr.equals(""))
                                {
                                    toast = 1;
                                    Message message = new Message();
                                    message.what = MSG_PLAYTYPE_SUCCESS;
                                    mHandler.sendMessage(message);
                                }
                            }
                        }
                        if (cnt == 5)
                        {
                            Message message = new Message();
                            message.what = MSG_PLAYTYPE_FAIL;
                            mHandler.sendMessage(message);
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return null;
                }

            }.execute();
        } else {
            if (playTypeSocket != null) {
                playTypeSocket.Close();
            }
            playTypeSocket = null;
            connectSocket();
            Log.i("connectStatus", "");
        }
    }



    /**
     * Keep-alive on the data socket, called from MsgCallBack on every ninth MSG_HALF_SECOND.
     */
    private void sendKeepAliveCmd(){
        senCmd(new byte[]{}, 20);
        Delay.Delay_100();
        Log.d("","sendKeepAliveCmd  : = ");
    }

    /**
     * Keep-alive on the mode socket: sends a one-byte buffer and holds the task for 30 ms; if not
     * connected, it drops the socket and reconnects.
     */
    private void senPlayModeLive()
    {
        Log.d("connectStatus", "connectModeData  : = " + connectModeData);
        if (connectModeData) {
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    try {
                        byte[] sendBuffer3= new byte[1];
                        sendBuffer3[0] = 0x33;
                        if (playTypeSocket != null)
                        {
                            playTypeSocket.Send(sendBuffer3);
                        }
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
        } else {
            if (playTypeSocket != null) {
                playTypeSocket.Close();
            }
            playTypeSocket = null;
            connectSocket();
        }
    }

    /**
     * Filled by readCustom with one entry per configured custom action; MsgCallBack reads entry
     * indexCustom - 1 for the edit dialog.
     */
    ArrayList<Actions> actionsList = new ArrayList<>();
    /**
     * Pair of a custom action's display name and its numeric code, set only in the constructor.
     */
    public class Actions {

        private String name;

        private int action;


        public Actions(String name, int action) {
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

    /**
     * Clears MainActivity.needScan before finishing.
     */
    @Override
    public void onBackPressed() {
        MainActivity.needScan = false;
        finish();
    }

    /**
     * The back button does what onBackPressed does and also resets first_time. The photo button
     * captures synchronously, so photoSaved already holds this capture's result when the toast is
     * chosen.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.left_button:
                MainActivity.needScan = false;
                finish();
                first_time = 0;
                break;
            case R.id.video_take_photo:
                getBitmap();
                if (photoSaved) {
                    Toast.makeText(getBaseContext(), getString(R.string.video_take_photo_text)+MainActivity.photofile_path,  Toast.LENGTH_LONG).show();
                } else {
                    Toast_xiaomi.setToast(getBaseContext(), R.string.save_fail);
                }
                break;

            case R.id.hide_view:
                titleLayout.setVisibility(View.GONE);
                break;
            default:break;
        }
    }

    private int indexCustom = 0;
    /**
     * Builds a string from the bytes before the first space (byte 32), casting each byte to a
     * char; e.g. the bytes 'O','K',' ','X' give "OK". A buffer with no space is converted whole.
     */
    public static String byte2String(byte[] buff) {
        String sendMSg = "";
        // 遇到空格即停止
        for (int i = 0; i < buff.length; i++) {
            if(buff[i] == 32)
                break;
            else {
                char c = (char) buff[i];
                sendMSg = sendMSg + c;
            }
        }
        return sendMSg;
    }

    private int cameraMoveIndex = 0;
    /**
     * Moves one servo by 50 in the direction stored by onMenuClicked: 1 raises servo19 and 3
     * lowers it within 500..2500; 4 raises servo20 and 2 lowers it within 500..1950. If the angle
     * was already at the limit, it is pushed and clamped back, no command is sent, and the device
     * vibrates instead. E.g. a servo19Angle of 2450 becomes 2500 and is sent, while the next press
     * finds 2500 and only vibrates. Type 5 recentres both servos at 1500.
     */
    private void cameraMove() {
        switch (cameraMoveIndex){
            case 1:
                if (servo19Angle == maxAngle_horizontal)
                {
                    msgNeedSend = false;
                }
                servo19Angle += 50;
                if (servo19Angle > maxAngle_horizontal) servo19Angle = maxAngle_horizontal;
                if (!msgNeedSend){
                    msgNeedSend = true;
                    playVibrator();
                }else {
                    sendAnglCmd((byte)2, servo19Angle, 20);
                }
                break;
            case 2:
                if (servo20Angle == minAngle_vertical)
                {
                    msgNeedSend = false;
                }
                servo20Angle -= 50;
                if (servo20Angle < minAngle_vertical) servo20Angle = minAngle_vertical;
                if (!msgNeedSend){
                    msgNeedSend = true;
                    playVibrator();
                }else {
                    sendAnglCmd((byte)1, servo20Angle, 20);
                }
                break;
            case 3:
                if (servo19Angle == minAngle_horizontal)
                {
                    msgNeedSend = false;
                }
                servo19Angle -= 50;
                if (servo19Angle < minAngle_horizontal) servo19Angle = minAngle_horizontal;
                if (!msgNeedSend){
                    msgNeedSend = true;
                    playVibrator();
                }else {
                    sendAnglCmd((byte)2, servo19Angle, 0);
                }
                break;
            case 4:
                if (servo20Angle == maxAngle_vertical)
                {
                    msgNeedSend = false;
                }
                servo20Angle += 50;
                if (servo20Angle > maxAngle_vertical) servo20Angle = maxAngle_vertical;
                if (!msgNeedSend){
                    msgNeedSend = true;
                    playVibrator();
                }else {
                    sendAnglCmd((byte)1, servo20Angle, 20);
                }
                break;
            case 5:
                servo20Angle = 1500;
                servo19Angle = 1500;
                senCmd(new byte[]{}, 50);
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.vision_pi_remote_5));
                break;
        }

    }

    /**
     * Every 50 ms from the start, on the Timer's own thread, posts MSG_SEND_TASK and, on every
     * sixth tick, MSG_HALF_SECOND. While the title bar stays visible, cntTitle passes 500 on the
     * 501st tick, about 25 s, and MSG_HIDE_VIDEO_TITLE is posted. Nothing happens while stopFlag
     * is set.
     */
    private void SetTimerTaskShowHide() {

        timerShow.schedule(new TimerTask() {
            @Override
            public void run() {
                if (stopFlag)
                    return;
                if (titleLayout.getVisibility() == View.VISIBLE){
                    cntTitle ++;
                    if (cntTitle > 500){
                        Message message = new Message();
                        message.what = MSG_HIDE_VIDEO_TITLE;
                        mHandler.sendMessage(message);
                        cntTitle = 0;
                    }
                }else {
                    cntTitle = 0;
                }
                // 发消息给主线程
                Message message = new Message();
                message.what = MSG_SEND_TASK;
                mHandler.sendMessage(message);
                timerCnt++;
                if (timerCnt >= 6)
                {
                    Message message4 = new Message();
                    message4.what = MSG_HALF_SECOND;
                    mHandler.sendMessage(message4);
                    timerCnt = 0;
                }
            }
        }, 0, 50);
    }

    /**
     * stopFlag is set in onPause and cleared in onResume; cameraMove clears msgNeedSend when a
     * servo is already at a limit.
     */
    Timer timerShow = new Timer();
    private boolean stopFlag = false;
    private boolean msgNeedSend = true;
}
