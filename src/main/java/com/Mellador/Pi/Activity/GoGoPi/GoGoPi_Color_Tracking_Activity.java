/*
 * Drives a color-tracking mode on a networked device while showing its camera stream in a WebView.
 * Commands go out as HTTP RPC calls through postRpc to port 9030, and the video comes from port
 * 8080. The switch starts or stops tracking, the color buttons pick a target color, and the
 * HandShake control sends motor commands. A 50 ms Timer posts messages to a main-thread Handler
 * (MsgCallBack), which auto-hides the title bar, sends a periodic Heartbeat RPC and detects long
 * presses. onResume loads the stream, reads the custom action config and sends LoadFunc. onPause
 * sets stopFlag so the timer posts nothing, and leaving through back or the left button sends
 * UnloadFunc.
 */
package com.Mellador.Pi.Activity.GoGoPi;

import android.app.Activity;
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
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class GoGoPi_Color_Tracking_Activity extends Activity implements View.OnTouchListener, View.OnClickListener, HandShake.DirectionListener {
    public static final int MSG_HIDE_VIDEO_TITLE = 0x01;
    public static final int MSG_HIDE_HANDSHAKE = 0x02;
    public static final int MSG_SEND_TASK = 0x03;
    public static final int MSG_HIDE_ATTITUDE = 0x04;
    public static final int MSG_HALF_SECOND = 0x05;
    public static final int MSG_DISTANCE_UPDATA = 0x06;
    public static final int MSG_PLAYTYPE_SUCCESS = 0x07;
    public static final int MSG_PLAYTYPE_FAIL = 0x08;

    /**
     * Shows the MJPEG-style stream from the device. It is destroyed and set to null in onDestroy,
     * so nothing may use it after that.
     */
    private WebView mVideoView;
    private RelativeLayout titleLayout;
    private String _deviceIp = "";
    private int Heartbeat = 0;
    private Handler mHandler;
    private SwitchButton switchButton;
    /**
     * Closed and cleared by disconnectAllSocket, which runs on every onPause.
     */
    TcpSocket playTypeSocket = null;
    private String url;
    private LinearLayout videoLayout;
    private LinearLayout ll_color_red;
    private LinearLayout ll_color_green;
    private LinearLayout ll_color_blue;
    private LinearLayout ll_color;
    /**
     * Tracks the state of the color-tracking flow: 0 before anything is sent, 1 to 3 after red,
     * green or blue is chosen, 4 after start and 5 after stop. The color buttons refuse to act in
     * states 0 and 5.
     */
    private boolean connectModeData = false;
    private boolean m_TaskFlag;
    /**
     * Counts 50 ms timer ticks. A MSG_HALF_SECOND is posted on every sixth tick, so that message
     * actually arrives every 300 ms.
     */
    private int timerCnt = 0;
    /**
     * Mirrors the switch's checked state, and the color buttons act only while it is true.
     */
    private boolean BooleanSwitchButton = false;
    private int Instruction_number = 0;
    private int selectMode = 0;
    private int selectModeBck = 0;
    /**
     * Counts 50 ms ticks while the title bar is visible. Any touch on the video area resets it to
     * zero.
     */
    private int cntTitle = 0;
    /**
     * Set by ACTION_DOWN and cleared by ACTION_UP in onTouch. While true, the half-second handler
     * counts toward a long press.
     */
    private boolean startCntFlag = false;
    private int timerCntButton = 0;
    Timer timerShow = new Timer();
    /**
     * Set in onPause and cleared in onResume. While set, the timer task returns at once and posts
     * no messages.
     */
    private boolean stopFlag = false;
    /**
     * Filled by readCustom from config.dat, normally with five entries, and read by the long-press
     * dialog.
     */
    ArrayList<Actions> actionsList = new ArrayList<>();
    private int indexCustom = 0;
    /**
     * Holds the id of the view that owns directional input. -1 means no view owns it, and the
     * first onDirection call claims it.
     */
    private int touchViewId = -1;
    private int cntHandShake = 0;

    private String urll;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gogopi_color_tracking);
        Log.e("VideoActivity", "onCreate");
        mHandler = new Handler(new MsgCallBack());
        titleLayout = (RelativeLayout) findViewById(R.id.titleView);
        mVideoView = (WebView) findViewById(R.id.video);
        // Picks the smaller of two zoom percentages so the stream fits both dimensions. For
        // example, a screenHigh of 1080 gives 225 and a screenWidth of 1920 gives 1920*280/3200 =
        // 168, so the initial scale is 168 percent.
        double scale = Math.min(GuidanceAtivity.screenHigh * 100.0 / 480.0, GuidanceAtivity.screenWidth * 100.0 * 2.8 / 3200.0);
        mVideoView.setInitialScale((int) scale);
        videoLayout = (LinearLayout) findViewById(R.id.video_layout);
        ll_color = (LinearLayout) findViewById(R.id.ll_color);
        ll_color_red = (LinearLayout) findViewById(R.id.ll_color_red);
        ll_color_green = (LinearLayout) findViewById(R.id.ll_color_green);
        ll_color_blue = (LinearLayout) findViewById(R.id.ll_color_blue);
        switchButton = (SwitchButton) findViewById(R.id.switch_button);
        // Starting sends StartFunc and stopping sends StopFunc. Either way, only the neutral color
        // panel ll_color is left visible.
        switchButton.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SwitchButton view, boolean isChecked) {
                BooleanSwitchButton = isChecked;
                if (isChecked) {//点击开始案件后所执行的按钮
                    // Moves to state 4 and posts MSG_PLAYTYPE_SUCCESS, so the handler's case 4
                    // runs on a later loop pass and shows the start panel as well.
                    Instruction_number = 4;
                    Message msg = new Message();
                    msg.what = MSG_PLAYTYPE_SUCCESS;
                    mHandler.sendMessage(msg);
                    int[] ins = new int[0];
                    postRpc("StartFunc", 1, ins, null, null);
                    Toast_xiaomi.setToast(getBaseContext(), R.string.start_colors);
                    ll_color.setVisibility(View.VISIBLE);
                    ll_color_red.setVisibility(View.GONE);
                    ll_color_green.setVisibility(View.GONE);
                    ll_color_blue.setVisibility(View.GONE);
                } else {
                    // State 5 makes the color buttons show the "please open" toast until tracking
                    // is started again.
                    Instruction_number = 5;
                    int[] ins = new int[0];
                    postRpc("StopFunc", 1, ins, null, null);
                    Toast_xiaomi.setToast(getBaseContext(), R.string.stop_color_tracking);
                    ll_color.setVisibility(View.VISIBLE);
                    ll_color_red.setVisibility(View.GONE);
                    ll_color_green.setVisibility(View.GONE);
                    ll_color_blue.setVisibility(View.GONE);
                }
            }
        });

        HandShake handShake = (HandShake) findViewById(R.id.hand_shake);
        // Routes joystick directions to onDirection below.
        handShake.setDirectionListener(this);
        // The device address given by the launching intent. Every stream URL and RPC URL is built
        // from it, so a missing extra gives a null address in those URLs.
        _deviceIp = getIntent().getStringExtra("deviceip");

        setVideoViewTouch();
        // Starts the 50 ms timer at once. It keeps running across pause and resume, and only
        // stopFlag mutes it.
        SetTimerTaskShowHide();
    }

    @Override
    protected void onPause() {
        // Closes the socket first, then mutes the timer, so no heartbeats or UI messages are
        // produced while the screen is not in the foreground.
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

        // Cancels the timer before the WebView is torn down, so the timer task stops posting
        // messages.
        timerShow.cancel();
        // Loading an empty page stops the running stream request before the cache is cleared and
        // the view is destroyed.
        mVideoView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
        //清除网页访问留下的缓存
        //由于内核缓存是全局的因此这个方法不仅仅针对webView而是针对整个应用程序.
        mVideoView.clearCache(true);
        //清除WebView内存占用
        mVideoView.destroy();
        mVideoView = null;

        // Drops any timer messages already queued, so the handler never touches views after
        // destruction.
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Only DOWN and UP are handled, so a gesture that is cancelled leaves startCntFlag set
        // until the next UP.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            startCntFlag = true;
            timerCntButton = 0;
        } else if (event.getAction() == MotionEvent.ACTION_UP){
            startCntFlag = false;
            timerCntButton = 0;
        }
        // Returns false so the touched view still gets the event and its normal click handling
        // runs.
        return false;
    }

    public void setVideoViewTouch() {
        // Any touch on the video area brings the title bar back and restarts the roughly 25 second
        // auto-hide countdown. Returning true consumes the touch.
        videoLayout.setOnTouchListener(new View.OnTouchListener() {

            public boolean onTouch(View v, MotionEvent event) {
                Log.d("niubility", "点点点");
                titleLayout.setVisibility(View.VISIBLE);
                cntTitle = 0;
                return true;
            }
        });

    }


    /**
     * Reloads actionsList from the first line of config.dat. The expected format is five entries,
     * each like "name:custom action:255;". A missing file or one with a different entry count is
     * replaced by five default entries of name "custom" and action 255.
     */
    private void readCustom() {
        actionsList.clear();
        File file = new File(getFilesDir(), "config.dat");
        if (file.exists()) {
            try {
                FileInputStream in = new FileInputStream(file);
                BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                // An empty file makes readLine return null, which counts as no entries, so the
                // defaults are rewritten.
                String line = reader.readLine();
                // Only the first line matters, so the stream is closed right after reading it.
                in.close();
                // String.split drops trailing empty strings, so the final ";" does not produce a
                // sixth entry.
                String[] actions = line == null ? new String[0] : line.split(";");
                if (actions.length == 5) {
                    for (int i = 0; i < actions.length; i++) {
                        // The name lies between the first ':' and the first space. For
                        // "name:custom action:255", ':' is at 4 and the space at 11, so the name
                        // is substring(5, 11), which gives "custom".
                        String name = actions[i].substring(actions[i].indexOf(":") + 1, actions[i].indexOf(" "));
                        // The action starts after the first ':' past the space. In the same
                        // example that ':' is at 18, so the action is substring(19), which gives
                        // "255". Text that is not a number throws, the outer catch handles it, and
                        // the list is left partly filled.
                        String action = actions[i].substring(actions[i].indexOf(":", actions[i].indexOf(" ")) + 1);
                        actionsList.add(new Actions(name, Integer.valueOf(action)));
                    }
                } else {
                    // 配置文件格式不对, 重写默认动作
                    String[] strings = new String[5];
                    for (int i = 0; i < 5; i++) {
                        strings[i] = "name:custom action:255;";
                        actionsList.add(new Actions("custom", 0xff));
                    }
                    // Builds a single line holding all five default entries, which matches the
                    // format the parser above expects.
                    String linesAll = "";
                    for (int i = 0; i < strings.length; i++) {
                        linesAll += strings[i];
                    }
                    try {
                        FileOutputStream out = new FileOutputStream(file);
                        out.write(linesAll.getBytes());
                        out.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // 配置文件不存在, 创建默认动作
            String[] strings = new String[5];
            for (int i = 0; i < 5; i++) {
                strings[i] = "name:custom action:255;";
            }
            String linesAll = "";
            for (int i = 0; i < strings.length; i++) {
                linesAll += strings[i];
                actionsList.add(new Actions("custom", 0xff));
            }
            try {
                FileOutputStream out = new FileOutputStream(file);
                out.write(linesAll.getBytes());
                out.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onResume() {
        Log.e("VideoActivity", "onResume");
        int[] ins;
        // The stream URL is rebuilt on every resume, so a stream stopped in onDestroy or by the
        // system is requested again.
        url = "http://";
        url += _deviceIp;
        url += ":8080/?action=stream";
        mVideoView.loadUrl(url);
        mVideoView.setBackgroundColor(Color.TRANSPARENT);
        super.onResume();
        // Runs after super.onResume. The action list is reloaded on every resume, so edits saved
        // by the dialog are picked up.
        readCustom();
        stopFlag = false;
        // LoadFunc gets one int argument, 2. It is the counterpart of the UnloadFunc sent when the
        // user leaves the screen.
        ins = new int[1];
        ins[0] = 2;
        postRpc("LoadFunc", 1, ins, null, null);

    }

    /**
     * Grabs a single snapshot frame and saves it as a JPEG in MainActivity.photofile_path. It runs
     * on a new thread because Android forbids network access on the main thread.
     */
    private void getBitmap() {
        new Thread() {
            public void run() {
                URL url = null;
                try {
                    url = new URL("http://" + _deviceIp + ":8080/?action=snapshot");
                    InputStream input = url.openStream();

                    if (null != input) {

                        Bitmap bmp = BitmapFactory.decodeStream(input);
                        Log.d("niubility", "bmp : =" + bmp);
                        input.close();
                        // A stream that cannot be decoded stops the save quietly, and no toast is
                        // shown.
                        if (bmp == null) return;
                        SimpleDateFormat formatter1 = new SimpleDateFormat("HH-mm-ss");
                        Date curDate = new Date(System.currentTimeMillis());//获取当前时间
                        String str1 = formatter1.format(curDate);
                        File fileName = new File(MainActivity.photofile_path);
                        // The photo number goes into the file name. Numbers below 10 get a leading
                        // zero, so number 7 taken at 14-05-09 is saved as "IMG _07  14-05-09.jpg".
                        int min = DisplayUtils.nextPhotoNumber(fileName);
                        FileOutputStream photofile;
                        if (min < 10) {
                            photofile = new FileOutputStream(MainActivity.photofile_path + "/IMG _0" + min + "  " + str1 + ".jpg");//创建JPG图片文件
                        } else {
                            photofile = new FileOutputStream(MainActivity.photofile_path + "/IMG _" + min + "  " + str1 + ".jpg");//创建JPG图片文件
                        }
                        if (photofile != null) {
                            // Quality 100 is the highest JPEG setting.
                            bmp.compress(Bitmap.CompressFormat.JPEG, 100, photofile);//写入文件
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
                            // Toasts must be shown on the main thread, so the confirmation with
                            // the save folder is posted there.
                            runOnUiThread(() -> Toast.makeText(getBaseContext(), getString(R.string.video_take_photo_text) + MainActivity.photofile_path, Toast.LENGTH_LONG).show());
                        }
                    }
                } catch (Exception e) {

                }
            }
        }.start();
    }

    /**
     * Sends one RPC named by function to port 9030 on the device, with the result left unread. The
     * callers use method 1 with an int array and method 2 with a string array, and pass null for
     * the unused arrays.
     */
    private void postRpc(String function, int method, int[] ins, String[] str, float[] flt) {
        // Rebuilt on each call from the current _deviceIp and kept in the urll field.
        urll = "http://";
        urll += _deviceIp;
        urll += ":9030/";
        ZyNetHttps.getInstances()
                .newBuilder(urll, function)
                .tag(this)
                .type(method)
                .params_array(ins, str, flt)
                .RPC();
    }

    private void disconnectAllSocket() {
        if (playTypeSocket != null) {
            playTypeSocket.Close();
            playTypeSocket = null;
        }
    }

    @Override
    public void onBackPressed() {
        MainActivity.needScan = false;
        int[] ins;
        ins = new int[0];
        postRpc("UnloadFunc", 1, ins, null, null);
        finish();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.left_button:
                MainActivity.needScan = false;
                int[] ins;
                ins = new int[0];
                postRpc("UnloadFunc", 1, ins, null, null);
                finish();
                break;
            case R.id.video_take_photo:
                getBitmap();
                // The confirmation is shown by the background thread once the photo is written.
                break;
            case R.id.hide_view:
                titleLayout.setVisibility(View.GONE);//全屏隐藏标题栏
                break;
            case R.id.bt_red://点击按钮发送指令
                Log.d("niubility", "Instruction_number : =" + Instruction_number);
                // Color buttons act only after tracking has been started. In states 0 and 5 they
                // show a hint toast. In other states they also need the switch to be on, and
                // otherwise do nothing.
                if (Instruction_number == 0 || Instruction_number == 5) {
                    Toast_xiaomi.setToast(getBaseContext(), R.string.please_open_color_tracking);
                } else {
                    if (BooleanSwitchButton) {
                        // Records the chosen color and sends SetTargetTrackingColor with one
                        // string argument. Only that color's panel stays visible.
                        Instruction_number = 1;
                        String[] str = new String[1];
                        str[0] = "red";
                        postRpc("SetTargetTrackingColor", 2, null, str, null);
                        Toast_xiaomi.setToast(getBaseContext(), R.string.start_tracking_colors);
                        ll_color.setVisibility(View.GONE);
                        ll_color_red.setVisibility(View.VISIBLE);
                        ll_color_green.setVisibility(View.GONE);
                        ll_color_blue.setVisibility(View.GONE);
                    }
                }
                break;
            case R.id.bt_green://点击按钮发送指令
                if (Instruction_number == 0 || Instruction_number == 5) {
                    Toast_xiaomi.setToast(getBaseContext(), R.string.please_open_color_tracking);
                } else {
                    if (BooleanSwitchButton) {
                        // Works like red but sends "green" and shows only the green panel.
                        Instruction_number = 2;
                        String[] str = new String[1];
                        str[0] = "green";
                        postRpc("SetTargetTrackingColor", 2, null, str, null);
                        Toast_xiaomi.setToast(getBaseContext(), R.string.start_tracking_colors);
                        ll_color.setVisibility(View.GONE);
                        ll_color_red.setVisibility(View.GONE);
                        ll_color_green.setVisibility(View.VISIBLE);
                        ll_color_blue.setVisibility(View.GONE);
                    }
                }
                break;
            case R.id.bt_blue://点击按钮发送指令
                if (Instruction_number == 0 || Instruction_number == 5) {
                    Toast_xiaomi.setToast(getBaseContext(), R.string.please_open_color_tracking);
                } else {
                    if (BooleanSwitchButton) {
                        // Works like the other colors, but no toast is shown for blue.
                        Instruction_number = 3;
                        String[] str = new String[1];
                        str[0] = "blue";
                        postRpc("SetTargetTrackingColor", 2, null, str, null);
                        ll_color.setVisibility(View.GONE);
                        ll_color_red.setVisibility(View.GONE);
                        ll_color_green.setVisibility(View.GONE);
                        ll_color_blue.setVisibility(View.VISIBLE);
                    }
                }
                break;
            default:
                break;
        }

    }

    /**
     * Lets only one view own directional input. The first caller claims touchViewId, and while
     * another positive id holds it the call returns without sending. Being synchronized keeps the
     * claim and the command together when calls overlap.
     */
    @Override
    synchronized public void onDirection(int direction) {
        if (touchViewId == R.id.hand_shake) {
        } else if (touchViewId > 0) {
            return;
        } else {
            touchViewId = R.id.hand_shake;
        }
        // Reset on each direction event. It is not read anywhere in this class.
        cntHandShake = 0;
        sendOrientionCmd(direction);
    }

    /**
     * Maps a direction code to a SetBrushMotor call. The four ints form two pairs, each an id
     * followed by a signed value. Forward sends +50 to both, back sends -50 to both, and the turns
     * send opposite signs. Stop and release send 0 to both.
     */
    private void sendOrientionCmd(int direction) {
        int[] intVal;
        // The direction codes are 0 forward, 1 right, 2 back, 3 left, -1 stop and -2 release, which
        // also stops. Any other value sends nothing.
        switch (direction) {
            case 0: // 前进
                Log.e("niubility", "方向前进");
                intVal = new int[4];
                intVal[0] = 0x01;
                intVal[1] = 50;
                intVal[2] = 0x02;
                intVal[3] = 50;
                postRpc("SetBrushMotor", 1, intVal, null, null);
                Delay.Delay_100();
                break;
            case 2: // 向后
                Log.e("niubility", "方向向后");
                intVal = new int[4];
                intVal[0] = 0x01;
                intVal[1] = -50;
                intVal[2] = 0x02;
                intVal[3] = -50;
                postRpc("SetBrushMotor", 1, intVal, null, null);
                Delay.Delay_100();
                break;
            case 3: // 左转
                Log.e("niubility", "方向左转");
                intVal = new int[4];
                intVal[0] = 0x01;
                intVal[1] = -50;
                intVal[2] = 0x02;
                intVal[3] = 50;
                postRpc("SetBrushMotor", 1, intVal, null, null);
                Delay.Delay_100();
                break;
            case 1: // 右转
                Log.e("niubility", "方向右转");
                intVal = new int[4];
                intVal[0] = 0x01;
                intVal[1] = 50;
                intVal[2] = 0x02;
                intVal[3] = -50;
                postRpc("SetBrushMotor", 1, intVal, null, null);
                Delay.Delay_100();
                break;
            case -2: // 松手
            case -1: // 停止
                intVal = new int[4];
                intVal[0] = 0x01;
                intVal[1] = 0;
                intVal[2] = 0x02;
                intVal[3] = 0;
                postRpc("SetBrushMotor", 1, intVal, null, null);
                Delay.Delay_100();
                break;
        }
    }

    /**
     * Runs on the main thread and does all the UI work triggered by the timer and the switch.
     */
    class MsgCallBack implements Handler.Callback {

        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                // Posted by the timer after the title bar has been visible for more than 500 ticks
                // of 50 ms, about 25 seconds.
                case MSG_HIDE_VIDEO_TITLE:
                    titleLayout.setVisibility(View.GONE);
                    break;
                case MSG_SEND_TASK:
                    // Flips on every 50 ms tick. Nothing in this class reads it.
                    m_TaskFlag = !m_TaskFlag;
                    break;
                case MSG_HALF_SECOND:
                    // MSG_HALF_SECOND arrives every 300 ms and the heartbeat fires when the count
                    // passes 6. That means every seventh message, about every 2.1 seconds, while
                    // the timer is not muted.
                    Heartbeat++;
                    if (Heartbeat > 6) {
                        int[] ins;
                        ins = new int[0];
                        postRpc("Heartbeat", 1, ins, null, null);
                        Heartbeat = 0;
                    }
                    if (startCntFlag) {
                        // The post-increment fires when the count before incrementing is 7, so on
                        // the eighth 300 ms message. A press must be held about 2.4 seconds. The
                        // counter then restarts, so a longer hold opens the dialog again.
                        if (timerCntButton++ > 6) {
                            timerCntButton = 0;
                            // Edits custom action number indexCustom, shown with the name and
                            // action of list entry indexCustom - 1. A successful save reloads the
                            // list from config.dat.
                            InputActionDialog.createDialog(
                                    getBaseContext(),
                                    getFragmentManager(),
                                    indexCustom,
                                    actionsList.get(indexCustom - 1).getName(),
                                    actionsList.get(indexCustom - 1).getAction(),
                                    new InputActionDialog.OnInputActionDialogClickListenner() {
                                        @Override
                                        public void onInputActionDialogClick(boolean isData) {
                                            if (isData) {
                                                readCustom();
                                                Toast_xiaomi.setToast(getBaseContext(), R.string.save_success);
                                            } else {
                                                Toast_xiaomi.setToast(getBaseContext(), R.string.save_fail);
                                            }
                                        }
                                    });
                        }
                    } else {
                        // Releasing the press clears the count, so short presses never add up
                        // across touches.
                        timerCntButton = 0;
                    }
                    break;
                case MSG_PLAYTYPE_SUCCESS:
                    // Saves the current mode so a later MSG_PLAYTYPE_FAIL can restore it.
                    selectModeBck = selectMode;

                    // Shows the toast and the color panel that match the current state. State 0
                    // shows the play-success toast, while states 1 to 3 show the start-tracking
                    // toast and the panel of the chosen color.
                    switch (Instruction_number) {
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
                    selectMode = selectModeBck;
                    // In state 0 a failure is silent, and once any command has set the state the
                    // play-fail toast is shown.
                    if (Instruction_number != 0) {
                        Toast_xiaomi.setToast(getBaseContext(), R.string.play_fail);
                    }
                    break;
            }
            return true;
        }
    }

    /**
     * A named custom action with an int code, parsed from or defaulted into config.dat by
     * readCustom.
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
     * The task runs on the Timer's own thread every 50 ms, starting at once. It touches views only
     * through mHandler messages, apart from reading the title bar's visibility.
     */
    private void SetTimerTaskShowHide() {
        timerShow.schedule(new TimerTask() {
            @Override
            public void run() {
                if (stopFlag) return;
                if (titleLayout.getVisibility() == View.VISIBLE) {
                    cntTitle++;
                    if (cntTitle > 500) {
                        Message msg = new Message();
                        msg.what = MSG_HIDE_VIDEO_TITLE;
                        mHandler.sendMessage(msg);
                        cntTitle = 0;
                    }
                } else {
                    cntTitle = 0;
                }

                // Posted on every tick, so m_TaskFlag flips 20 times a second.
                Message msg = new Message();
                msg.what = MSG_SEND_TASK;
                mHandler.sendMessage(msg);

                timerCnt++;
                // Every sixth 50 ms tick posts the slower MSG_HALF_SECOND, which drives the
                // heartbeat and long-press counting.
                if (timerCnt >= 6) {
                    msg = new Message();
                    msg.what = MSG_HALF_SECOND;
                    mHandler.sendMessage(msg);
                    timerCnt = 0;
                }
            }
        }, 0, 50);
    }
}
