/*
 * Color-tracking control screen for a networked device. It shows the device's MJPEG camera feed in
 * a WebView, sends RPC commands through ZyNetHttps to port 9030 of the address passed in the
 * launching Intent, and can save a camera snapshot as a JPEG. At startup it loads function 3 on
 * the device. A master switch starts or stops tracking, three buttons pick red, green or blue, and
 * a second switch turns wheel following on or off; Instruction_number decides which of these
 * actions are allowed. A 50 ms Timer posts messages to a main-thread Handler, which hides the
 * title bar after about 25 s without a touch and sends a Heartbeat RPC about every 3 s. Leaving
 * the screen sends UnloadFunc, and onDestroy shuts down the WebView, the timer and any pending
 * messages.
 */
package com.Mellador.Pi.Activity.TurboPi;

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
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.Mellador.Pi.GuidanceAtivity;
import com.Mellador.Pi.MainActivity;
import com.Mellador.Pi.R;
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

public class TurboPiObjectTrackingActivity extends Activity implements View.OnClickListener {

    private WebView mVideoView ;

    private String _deviceIp = "";

    /**
     * Counts MSG_HALF_SECOND messages. On the sixth one a Heartbeat RPC is sent and the count
     * resets, so a heartbeat goes out roughly every 3 s.
     */
    private int Heartbeat = 0 ;
    /**
     * Counts 50 ms timer ticks. Every tenth tick posts MSG_HALF_SECOND and then resets the count.
     */
    private int timerCnt = 0 ;

    /**
     * Mirrors the master tracking switch. The color buttons only act while it is true.
     */
    private boolean BooleanSwitchButton = false ;
    /**
     * Tracking state: 0 before the master switch is used, 4 after it is turned on, 5 after it is
     * turned off, and 1, 2 or 3 once red, green or blue is picked. The color buttons refuse states
     * 0 and 5, and MSG_PLAYTYPE_SUCCESS chooses its toast and color panel from this value.
     */
    private int Instruction_number = 0 ;

    /**
     * selectModeBck stores selectMode on MSG_PLAYTYPE_SUCCESS, and MSG_PLAYTYPE_FAIL copies it
     * back.
     */
    private int selectMode = 0 ;
    private int selectModeBck = 0 ;

    /**
     * Bound to the main thread's looper in onCreate, so messages posted from the timer thread
     * carry out their UI changes on the main thread.
     */
    private Handler mHandler;
    /**
     * Flipped on every MSG_SEND_TASK, which means once per 50 ms tick.
     */
    private boolean  m_TaskFlag ;

    /**
     * Message codes handled by MsgCallBack. The timer posts HIDE_VIDEO_TITLE, SEND_TASK and
     * HALF_SECOND, and turning the master switch on posts PLAYTYPE_SUCCESS.
     */
    public static final int MSG_HIDE_VIDEO_TITLE = 1 ;
    public static final int MSG_HIDE_HANDSHAKE = 2 ;
    public static final int MSG_SEND_TASK = 3 ;
    public static final int MSG_HIDE_ATTITUDE = 4 ;
    public static final int MSG_HALF_SECOND = 5 ;
    public static final int MSG_DISTANCE_UPDATA = 6 ;
    public static final int MSG_PLAYTYPE_SUCCESS = 7 ;
    public static final int MSG_PLAYTYPE_FAIL = 8 ;

    /**
     * Number of 50 ms ticks the title bar has been visible since the last touch. Any touch resets
     * it to 0.
     */
    private int cntTitle = 0;

    /**
     * ll_color is the neutral panel and the other three mark the chosen color. Every state change
     * in this screen makes exactly one of the four visible and hides the rest.
     */
    private LinearLayout ll_color , ll_color_red , ll_color_green , ll_color_blue ;

    private LinearLayout videoLayout;
    private RelativeLayout titleLayout;

    /**
     * Runs the task from SetTimerTaskShowHide on its own thread. It is cancelled in onDestroy.
     */
    Timer timerShow = new Timer();

    private SwitchButton switchButton ;

    private SwitchButton switchCarButton ;

    /**
     * Set in onDestroy so that any tick still running afterwards returns before it touches views
     * or the handler.
     */
    private boolean stopFlag = false ;

    /**
     * Base URL of the latest RPC, rebuilt by postRpc on every call.
     */
    private String urll;

    /**
     * Latest snapshot, decoded on the capture thread.
     */
    private Bitmap bmp ;

    /**
     * Open only while a snapshot is being written, and set back to null once it is closed.
     */
    private FileOutputStream photofile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_truckpi_object_tracking);

        Log.e("VideoActivity", "onCreate");

        // Handler(Callback) takes the looper of the thread that creates it, which here is the main
        // thread.
        mHandler = new Handler(new MsgCallBack());

        Intent intent = getIntent();

        // Every URL on this screen, for both the stream and the RPC calls, is built from this
        // address.
        _deviceIp = intent.getStringExtra("deviceip");

        titleLayout = (RelativeLayout) findViewById(R.id.titleView);

        mVideoView = (WebView) findViewById(R.id.video);

        // The initial WebView zoom, in percent, is the smaller of two ratios based on screen size.
        // Example: screenHigh 1080 and screenWidth 2340 give 1080*100/480 = 225 and 2340*700/5760
        // = 284.375, so the scale is 225.
        double scaleW = GuidanceAtivity.screenHigh * 100.0 / 480.0;
        double scaleH = GuidanceAtivity.screenWidth * 100.0 * 7.0 / 5760.0;
        int xx = (int) Math.min(scaleW , scaleH);
        mVideoView.setInitialScale(xx);

        mVideoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                titleLayout.setVisibility(View.VISIBLE);
                cntTitle = 0 ;
            }
        });

        // Returning true consumes the touch. Every touch on the video shows the title bar and
        // restarts its hide countdown.
        mVideoView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                titleLayout.setVisibility(View.VISIBLE);
                cntTitle = 0 ;
                return true;
            }
        });

        videoLayout = (LinearLayout) findViewById(R.id.video_layout) ;

        ll_color = (LinearLayout) findViewById(R.id.ll_color) ;
        ll_color_red = (LinearLayout) findViewById(R.id.ll_color_red) ;
        ll_color_green = (LinearLayout) findViewById(R.id.ll_color_green) ;
        ll_color_blue = (LinearLayout) findViewById(R.id.ll_color_blue) ;

        switchButton = (SwitchButton) findViewById(R.id.switch_button) ;
        // Turning the master switch on sends StartFunc, sets state 4, posts MSG_PLAYTYPE_SUCCESS
        // and enables the wheel switch. Turning it off sends StopFunc, sets state 5, unchecks the
        // wheel switch and disables it.
        switchButton.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SwitchButton view, boolean isChecked) {
                BooleanSwitchButton = isChecked ;
                if( isChecked )
                {
                    Instruction_number = 4 ;
                    Message msg_color = new Message();
                    msg_color.what = MSG_PLAYTYPE_SUCCESS ;
                    mHandler.sendMessage(msg_color);

                    postRpc("StartFunc" , 5 , null , null ,null);

                    Toast_xiaomi.setToast(getBaseContext() , R.string.start_colors);
                    ll_color.setVisibility(View.VISIBLE);
                    ll_color_red.setVisibility(View.GONE);
                    ll_color_green.setVisibility(View.GONE);
                    ll_color_blue.setVisibility(View.GONE);

                    // switchCarButton is assigned further down in onCreate. This listener only
                    // runs on later user toggles, by which time the field is set.
                    switchCarButton.setEnabled(true);
                }
                else
                {
                    Instruction_number = 5 ;
                    postRpc("StopFunc" , 5 , null , null ,null);

                    Toast_xiaomi.setToast(getBaseContext() , R.string.stop_color_tracking);
                    ll_color.setVisibility(View.VISIBLE);
                    ll_color_red.setVisibility(View.GONE);
                    ll_color_green.setVisibility(View.GONE);
                    ll_color_blue.setVisibility(View.GONE);

                    // Cleared before it is disabled, so the wheel switch is not left on while
                    // tracking is stopped.
                    if ( switchCarButton.isChecked()) {
                        switchCarButton.setChecked(false);
                    }
                    switchCarButton.setEnabled(false);

                }
            }
        });

        switchCarButton = (SwitchButton) findViewById(R.id.car_switch_button) ;
        // The wheel switch sends ColorTrackingWheel with a one-element int array: 1 for on, 0 for
        // off. Type 1 is the call style that carries int parameters on this screen.
        switchCarButton.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SwitchButton view, boolean isChecked) {
                if( isChecked )
                {
                    int[] a = {1};
                    postRpc("ColorTrackingWheel", 1 , a , null ,null);
                }
                else
                {
                    int a[] = {0};
                    postRpc("ColorTrackingWheel", 1 , a , null ,null);
                }

            }
        });
        // Stays disabled until the master switch is turned on.
        switchCarButton.setEnabled(false);

        // The stream is served on port 8080 of the device. getBitmap fetches its snapshot from the
        // same host and port.
        String url = "http";
        url += "://";
        url += _deviceIp;
        url += ":8080/?action=stream?dummy=param.mjpg";
        mVideoView.loadUrl(url);

        stopFlag = false ;

        // Loads function 3 on the device when the screen opens. UnloadFunc is sent when leaving
        // the screen.
        int[] taskList = {3 } ;
        postRpc("LoadFunc" , 1 , taskList , null ,null);

        setVideoViewTouch();

        // Started last because the first tick runs immediately and needs the views and the handler
        // to exist.
        SetTimerTaskShowHide();
    }

    @Override
    protected void onPause() {

        super.onPause();
    }

    @Override
    protected void onStop() {

        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Tells the device to unload the tracking function before the screen is torn down.
        postRpc("UnloadFunc" , 5 , null , null ,null);

        // Loading empty HTML stops the MJPEG stream before the WebView is destroyed. The field is
        // then nulled so the destroyed view cannot be reused.
        mVideoView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
        mVideoView.clearCache(true);
        mVideoView.destroy();
        mVideoView = null;

        // The order matters. First the flag makes any remaining tick return early, then the timer
        // is cancelled, then queued messages are dropped, so no handler code touches views after
        // destroy.
        stopFlag = true ;

        timerShow.cancel();

        mHandler.removeCallbacksAndMessages(null);

        super.onDestroy();
    }

    /**
     * Gives the layout around the video the same behavior, so touches outside the WebView also
     * show the title bar and reset its countdown.
     */
    public void setVideoViewTouch(){
        videoLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Log.d("niubility","点点点");
                titleLayout.setVisibility(View.VISIBLE);
                cntTitle = 0 ;
                return true;
            }
        });
    }

    @Override
    protected void onResume() {

        super.onResume();
    }

    /**
     * Fetches one snapshot from the device on a background thread, because Android forbids network
     * I/O on the main thread, and saves it as a JPEG under MainActivity.photofile_path.
     */
    private void getBitmap(){

        new Thread() {
            public void run() {
                try {
                    String url = "http";
                    url += "://";
                    url += _deviceIp;
                    url += ":8080/?action=snapshot";
                    InputStream input = new URL(url).openStream();

                    if (input != null) {

                        bmp = BitmapFactory.decodeStream(input);
                        Log.d("niubility", "bmp : ="+bmp);
                        input.close();

                        // The file name is "IMG _", then the number padded to two digits, then two
                        // spaces, the HH-mm-ss time and ".jpg". Number 7 taken at 14:05:09 gives
                        // "IMG _07  14-05-09.jpg", and number 12 gives "IMG _12  14-05-09.jpg".
                        String currentTime = null;
                        SimpleDateFormat formatter = new SimpleDateFormat("HH-mm-ss");
                        Date curDate = new Date(System.currentTimeMillis());//获取当前时间
                        currentTime = formatter.format(curDate);

                        // next image number is one above the highest existing "IMG _<n>  ..." file
                        int f_cnt = DisplayUtils.nextPhotoNumber(new File(MainActivity.photofile_path));

                        if (f_cnt < 10)
                            photofile = new FileOutputStream(MainActivity.photofile_path + "/IMG _0" + f_cnt + "  " + currentTime + ".jpg");
                        else
                            photofile = new FileOutputStream(MainActivity.photofile_path + "/IMG _" + f_cnt + "  " + currentTime + ".jpg");
                        if (photofile != null) {
                            try {
                                // Quality 100 is the highest JPEG quality. The finally block
                                // closes the file even if compress or flush throws.
                                bmp.compress(Bitmap.CompressFormat.JPEG, 100, photofile);
                                try {
                                    photofile.flush();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            } finally {
                                try {
                                    photofile.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                                photofile = null;
                            }
                            // Toasts have to be shown on the UI thread, so the message, which
                            // includes the save folder, is posted back with runOnUiThread.
                            runOnUiThread(() -> Toast.makeText(getBaseContext(), TurboPiObjectTrackingActivity.this.getString(R.string.video_take_photo_text) + MainActivity.photofile_path, Toast.LENGTH_LONG).show());
                        }
                    }
                } catch (Exception e) {
                }
            }
        }.start();
    }
    
    /**
     * Sends one RPC naming the method to port 9030 of the device. The type selects which of the
     * three arrays carries the parameters; on this screen 1 goes with ints, 2 with strings and 5
     * with none. Every caller here runs on the main thread, including MsgCallBack.
     */
    private void postRpc( String method , int type , int []values  , String []strValue , float[] floatValue ){

        urll = "http";
        urll += "://";
        urll += _deviceIp;
        urll += ":9030/";

        ZyNetHttps.getInstances().newBuilder(urll, method)
                .tag(this)
                .type(type)
                .params_array(values  , strValue , floatValue)
                .RPC();
    }

    /**
     * Clears MainActivity.needScan, unloads the device function with an empty int array and
     * finishes. onDestroy then handles the rest of the teardown.
     */
    @Override
    public void onBackPressed() {

        MainActivity.needScan = false ;

        postRpc("UnloadFunc" , 1 , new int[0] , null ,null);

        finish() ;
    }

    /**
     * Dispatches by view id for the title-bar buttons, the snapshot button, the contact dialog and
     * the three color buttons.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.left_button:
                {
                    MainActivity.needScan = false ;

                    postRpc("UnloadFunc" , 5 , null , null ,null);

                    finish();
                }
                break ;
            case R.id.video_take_photo:
                {
                    getBitmap();
                    // The confirmation is shown by the background thread once the photo is written.
                }
                break ;
            case R.id.hide_view:
                {
                    titleLayout.setVisibility(View.GONE);
                }
                break ;
            case R.id.contact_button:
                {
                    ContactDialog.createDialog(getFragmentManager());
                }
                break ;
            case R.id.bt_red:
                {
                    Log.d("niubility", "Instruction_number : =" + Instruction_number);

                    // While tracking is off (state 0 or 5), a color button only shows a hint.
                    // Otherwise it sends ColorTracking with the color name as a string parameter
                    // and shows only that color's panel.
                    if ((Instruction_number == 0) || (Instruction_number == 5)) {
                        Toast_xiaomi.setToast(getBaseContext(), R.string.please_open_color_tracking);
                        return;
                    }

                    if (BooleanSwitchButton) {
                        Instruction_number = 1 ;
                        postRpc("ColorTracking", 2 , null , new String[] {"red"} ,null);

                        Toast_xiaomi.setToast(getBaseContext(), R.string.start_tracking_colors);

                        ll_color.setVisibility(View.GONE);
                        ll_color_red.setVisibility(View.VISIBLE);
                        ll_color_green.setVisibility(View.GONE);
                        ll_color_blue.setVisibility(View.GONE);
                    }
                }
                break ;
            case R.id.bt_green:
                {
                    if( (Instruction_number == 0 ) || (Instruction_number == 5)) {
                        Toast_xiaomi.setToast(getBaseContext() , R.string.please_open_color_tracking);
                        return;
                    }

                    if (BooleanSwitchButton) {
                        Instruction_number = 2 ;
                        postRpc("ColorTracking", 2 , null , new String[] {"green"} ,null);
                        Toast_xiaomi.setToast(getBaseContext(), R.string.start_tracking_colors);

                        ll_color.setVisibility(View.GONE);
                        ll_color_red.setVisibility(View.GONE);
                        ll_color_green.setVisibility(View.VISIBLE);
                        ll_color_blue.setVisibility(View.GONE);
                    }
                }
                break ;
            case R.id.bt_blue:
                {
                    if ((Instruction_number == 0) || (Instruction_number == 5)) {
                        Toast_xiaomi.setToast(getBaseContext(), R.string.please_open_color_tracking);
                        return;
                    }

                    if (BooleanSwitchButton) {
                        Instruction_number = 3 ;
                        postRpc("ColorTracking", 2 , null , new String[] {"blue"} ,null);

                        ll_color.setVisibility(View.GONE);
                        ll_color_red.setVisibility(View.GONE);
                        ll_color_green.setVisibility(View.GONE);
                        ll_color_blue.setVisibility(View.VISIBLE);
                    }
                }
                break ;
        }
    }

    /**
     * Runs on the main thread. Returning true marks every message as handled.
     */
    class MsgCallBack implements Handler.Callback {
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_HALF_SECOND:
                    {
                        // MSG_HALF_SECOND arrives every 500 ms, so Heartbeat reaches 6 after 3 s
                        // and the Heartbeat RPC goes out about every 3 s.
                        Heartbeat++ ;

                        if( Heartbeat > 5 ) {
                            postRpc("Heartbeat" , 5 , null , null ,null);
                            Heartbeat = 0 ;
                        }
                    }
                    break ;
                case MSG_HIDE_VIDEO_TITLE:

                    titleLayout.setVisibility(View.GONE);

                    break ;
                case MSG_SEND_TASK:
                    {
                        m_TaskFlag = ! m_TaskFlag ;
                    }
                    break ;
                case MSG_PLAYTYPE_SUCCESS:
                    {
                        // Stores the current mode so MSG_PLAYTYPE_FAIL can restore it, then
                        // redraws the toast and color panel for the current state.
                        selectModeBck = selectMode ;
                        switch (Instruction_number){
                            case 0:{
                                Toast_xiaomi.setToast(getBaseContext() , R.string.play_success);
                                ll_color.setVisibility(View.VISIBLE);
                                ll_color_red.setVisibility(View.GONE);
                                ll_color_green.setVisibility(View.GONE);
                                ll_color_blue.setVisibility(View.GONE);
                            }
                            break ;
                            case 1:{
                                Toast_xiaomi.setToast(getBaseContext() , R.string.start_tracking_colors);
                                ll_color.setVisibility(View.GONE);
                                ll_color_red.setVisibility(View.VISIBLE);
                                ll_color_green.setVisibility(View.GONE);
                                ll_color_blue.setVisibility(View.GONE);
                            }
                            break ;
                            case 2:{
                                Toast_xiaomi.setToast(getBaseContext() , R.string.start_tracking_colors);
                                ll_color.setVisibility(View.GONE);
                                ll_color_red.setVisibility(View.GONE);
                                ll_color_green.setVisibility(View.VISIBLE);
                                ll_color_blue.setVisibility(View.GONE);
                            }
                            break ;
                            case 3:{
                                Toast_xiaomi.setToast(getBaseContext() , R.string.start_tracking_colors);
                                ll_color.setVisibility(View.GONE);
                                ll_color_red.setVisibility(View.GONE);
                                ll_color_green.setVisibility(View.GONE);
                                ll_color_blue.setVisibility(View.VISIBLE);
                            }
                            break ;
                            case 4:{
                                Toast_xiaomi.setToast(getBaseContext() , R.string.start_colors);
                                ll_color.setVisibility(View.VISIBLE);
                                ll_color_red.setVisibility(View.GONE);
                                ll_color_green.setVisibility(View.GONE);
                                ll_color_blue.setVisibility(View.GONE);
                            }
                            break ;
                            case 5:{
                                Toast_xiaomi.setToast(getBaseContext() , R.string.stop_color_tracking);
                                ll_color.setVisibility(View.VISIBLE);
                                ll_color_red.setVisibility(View.GONE);
                                ll_color_green.setVisibility(View.GONE);
                                ll_color_blue.setVisibility(View.GONE);
                            }
                            break ;
                        }
                    }
                    break ;
                case MSG_PLAYTYPE_FAIL:
                    {
                        // Restores the mode saved on the last success. No failure toast is shown
                        // while still in state 0.
                        selectMode = selectModeBck ;
                        if( Instruction_number != 0 ) {
                            Toast_xiaomi.setToast(getBaseContext(), R.string.play_fail);
                        }
                    }
                    break ;
            }
            return true;
        }
    }

    /**
     * Schedules a task every 50 ms on the Timer thread, starting at once. The task only counts
     * ticks and posts messages, leaving view changes to the handler.
     */
    private void SetTimerTaskShowHide(){

        timerShow.schedule(new TimerTask() {
            public void run() {
                if( stopFlag ) return ;

                if ( titleLayout.getVisibility() == View.VISIBLE ) {
                    cntTitle++;
                    // More than 500 ticks of 50 ms means the title bar has stayed up for about 25
                    // s without a touch.
                    if ( cntTitle > 500 ) {
                        Message msg = new Message();
                        msg.what = MSG_HIDE_VIDEO_TITLE;
                        mHandler.sendMessage(msg);
                        cntTitle = 0;
                    }
                } else {
                    cntTitle = 0;
                }

                Message msg = new Message();
                msg.what = MSG_SEND_TASK;
                mHandler.sendMessage(msg);

                // Ten 50 ms ticks make up the 500 ms MSG_HALF_SECOND.
                timerCnt++ ;
                if ( timerCnt >= 10 )
                {
                    msg = new Message();
                    msg.what = MSG_HALF_SECOND;
                    mHandler.sendMessage(msg);
                    timerCnt = 0 ;
                }
            }
        }, 0, 50);
    }
}
