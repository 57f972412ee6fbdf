/*
 * Drives an object-tracking screen: it shows the processed camera stream from deviceIp in a
 * WebView and talks to the robot over a WebSocket whose host comes from Parameters. A 50 ms Timer
 * counts ticks and posts messages to a main-thread Handler, which hides the title bar after idle
 * time, hides the loading placeholder once, and sends a periodic heartbeat. The switch starts or
 * stops tracking, and the colour and target buttons choose what to track; each sends a service
 * call and shows one matching panel, and Instruction_number records the last choice and gates the
 * target buttons. onCreate must run first because it creates the Handler the timer posts to;
 * onPause and onResume pause the timer work through stopFlag, and onDestroy tears down the timer,
 * view and socket.
 */
package com.Mellador.Pi.Activity.ARM.ArmPiFPV;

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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.Mellador.Pi.GuidanceAtivity;
import com.Mellador.Pi.MainActivity;
import com.Mellador.Pi.R;
import com.Mellador.Pi.connect.JWebSocketClient;
import com.Mellador.Pi.connect.TcpSocket;
import com.Mellador.Pi.utils.DisplayUtils;
import com.Mellador.Pi.utils.JSONutils;
import com.Mellador.Pi.utils.Parameters;
import com.Mellador.Pi.utils.Toast_xiaomi;
import com.Mellador.Pi.widget.ContactDialog;
import com.bumptech.glide.Glide;
import com.suke.widget.SwitchButton;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class ArmPi_FPV_Object_Tracking_Activity extends Activity implements View.OnClickListener {

    /**
     * Codes for Message.what, which MsgCallBack switches on. The timer posts MSG_HIDE_VIDEO_TITLE,
     * MSG_HIDE_HANDSHAKE, MSG_SEND_TASK and MSG_HALF_SECOND, and the switch listener posts
     * MSG_PLAYTYPE_SUCCESS.
     */
    public static final int MSG_HIDE_VIDEO_TITLE = 1;
    public static final int MSG_HIDE_HANDSHAKE = 2;
    public static final int MSG_SEND_TASK = 3;
    public static final int MSG_HIDE_ATTITUDE = 4;
    public static final int MSG_HALF_SECOND = 5;
    public static final int MSG_DISTANCE_UPDATA = 6;
    public static final int MSG_PLAYTYPE_SUCCESS = 7;
    public static final int MSG_PLAYTYPE_FAIL = 8;


    private WebView mVideoView;
    private Handler mHandler;
    private RelativeLayout titleLayout;
    /**
     * Set from the "deviceip" intent extra in onCreate and used only to build the HTTP stream and
     * snapshot URLs; the WebSocket host is taken from Parameters instead.
     */
    private String deviceIp = "";
    private String url;
    private boolean m_TaskFlag;
    /**
     * Counts MSG_HALF_SECOND messages; when it passes 6, a heartbeat is sent and it drops back to
     * 0.
     */
    private int heartbeat = 0;
    TcpSocket playTypeSocket = null;

    private LinearLayout placeholder;
    private ImageView gifImageView;
    private LinearLayout videoLayout;

    private LinearLayout ll_color;
    private LinearLayout ll_color_red;
    private LinearLayout ll_color_green;
    private LinearLayout ll_color_blue;
    private LinearLayout ll_1;
    private LinearLayout ll_2;
    private LinearLayout ll_3;


    /**
     * Counts timer ticks up to 6; each time it gets there one MSG_HALF_SECOND is posted, so that
     * message arrives every 6 × 50 = 300 ms.
     */
    private int timerCnt = 0;
    /**
     * Counts timer ticks; past 100 (the 101st tick, about 5.05 s of unpaused time)
     * MSG_HIDE_HANDSHAKE is posted and the count restarts.
     */
    private int timerUrl = 0;
    /**
     * Mirrors the switch state; the colour and target buttons change nothing unless it is true.
     */
    private boolean BooleanSwitchButton = false;

    /**
     * Last command issued from this screen: 0 before any, 1 tracking switched on, 2 switched off,
     * 3 to 5 red, green or blue chosen, 6 to 8 targets #1 to #3 chosen. MsgCallBack picks its
     * toast and panel from it, and the target buttons refuse to act while it is 0 or 2.
     */
    private int Instruction_number = 0;

    private SwitchButton switchButton;

    /**
     * On MSG_PLAYTYPE_SUCCESS selectModeBck takes the value of selectMode, and on
     * MSG_PLAYTYPE_FAIL selectMode is set back to it, so a failed change returns to the last
     * accepted value.
     */
    private int selectMode = 0;
    private int selectModeBck = 0;

    /**
     * Ticks the title bar has been visible without a touch; the touch listener and any tick with
     * the bar hidden reset it to 0.
     */
    private int cntTitle = 0;

    // 消息处理
    class MsgCallBack implements Handler.Callback{

        /**
         * Runs on the main thread, because mHandler is created in onCreate on that thread's
         * Looper, so the view changes below happen on the UI thread even though the messages come
         * from the Timer thread.
         */
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_HIDE_VIDEO_TITLE:  // 隐藏标题栏
                    titleLayout.setVisibility(View.GONE);
                    break;


                // Flips on every timer tick, so m_TaskFlag alternates every 50 ms while the screen
                // is not paused.
                case MSG_SEND_TASK:    // 任务
                    m_TaskFlag = !m_TaskFlag;
                    break;

                // MSG_HALF_SECOND arrives every 300 ms and the heartbeat goes out on the 7th
                // arrival, so once every 7 × 300 = 2100 ms. When the socket is not open the send
                // is skipped, but the counter still resets and the log line still runs.
                case MSG_HALF_SECOND:
                    heartbeat++;
                    if (heartbeat > 6) {

                        if(client!=null && client.isOpen()){
                            client.send(JSONutils.Heartbeat_data("call_service", "object_tracking/heartbeat", "true"));
                        }
                        Log.d("niubility心跳","cmd : =" + JSONutils.Heartbeat_data("call_service", "object_tracking/heartbeat", "true"));
                        heartbeat = 0;
                    }
                    break;

                // The timer posts this every 101 ticks, but url_one lets only the first one hide
                // the placeholder; later ones do nothing.
                case MSG_HIDE_HANDSHAKE:
                    if(!url_one) {
                        placeholder.setVisibility(View.GONE);
                        url_one=true;
                    }
                    break;

                // The switch listener posts this right after setting Instruction_number to 1, so
                // from there case 1 is taken. Every case makes exactly one of the seven panels
                // visible and hides the other six.
                case MSG_PLAYTYPE_SUCCESS:

                    selectModeBck = selectMode;

                    switch (Instruction_number)
                    {
                        case 0:
                            Toast_xiaomi.setToast(getBaseContext(), R.string.play_success);
                            ll_color.setVisibility(View.VISIBLE);

                            ll_color_red.setVisibility(View.GONE);
                            ll_color_green.setVisibility(View.GONE);
                            ll_color_blue.setVisibility(View.GONE);

                            ll_1.setVisibility(View.GONE);
                            ll_2.setVisibility(View.GONE);
                            ll_3.setVisibility(View.GONE);
                            break;

                        case 1:
                            Toast_xiaomi.setToast(getBaseContext(), R.string.armpi_fpv_switch_title1);
                            ll_color.setVisibility(View.VISIBLE);

                            ll_color_red.setVisibility(View.GONE);
                            ll_color_green.setVisibility(View.GONE);
                            ll_color_blue.setVisibility(View.GONE);

                            ll_1.setVisibility(View.GONE);
                            ll_2.setVisibility(View.GONE);
                            ll_3.setVisibility(View.GONE);
                            break;

                        case 2:
                            Toast_xiaomi.setToast(getBaseContext(), R.string.armpi_fpv_switch_title5);

                            ll_color.setVisibility(View.VISIBLE);

                            ll_color_red.setVisibility(View.GONE);
                            ll_color_green.setVisibility(View.GONE);
                            ll_color_blue.setVisibility(View.GONE);

                            ll_1.setVisibility(View.GONE);
                            ll_2.setVisibility(View.GONE);
                            ll_3.setVisibility(View.GONE);
                            break;

                        case 3:  // 红色

                            Toast_xiaomi.setToast(getBaseContext(), R.string.armpi_fpv_switch_title1);
                            ll_color.setVisibility(View.GONE);

                            ll_color_red.setVisibility(View.VISIBLE);
                            ll_color_green.setVisibility(View.GONE);
                            ll_color_blue.setVisibility(View.GONE);

                            ll_1.setVisibility(View.GONE);
                            ll_2.setVisibility(View.GONE);
                            ll_3.setVisibility(View.GONE);
                            break;

                        case 4:  // 绿色
                            Toast_xiaomi.setToast(getBaseContext(), R.string.armpi_fpv_switch_title1);
                            ll_color.setVisibility(View.GONE);

                            ll_color_red.setVisibility(View.GONE);
                            ll_color_green.setVisibility(View.VISIBLE);
                            ll_color_blue.setVisibility(View.GONE);

                            ll_1.setVisibility(View.GONE);
                            ll_2.setVisibility(View.GONE);
                            ll_3.setVisibility(View.GONE);
                            break;

                        case 5:  // 蓝色
                            Toast_xiaomi.setToast(getBaseContext(), R.string.armpi_fpv_switch_title1);
                            ll_color.setVisibility(View.GONE);

                            ll_color_red.setVisibility(View.GONE);
                            ll_color_green.setVisibility(View.GONE);
                            ll_color_blue.setVisibility(View.VISIBLE);

                            ll_1.setVisibility(View.GONE);
                            ll_2.setVisibility(View.GONE);
                            ll_3.setVisibility(View.GONE);
                            break;

                        case 6:  // 目标 #1
                            Toast_xiaomi.setToast(getBaseContext(), R.string.armpi_fpv_switch_title1);
                            ll_color.setVisibility(View.GONE);

                            ll_color_red.setVisibility(View.GONE);
                            ll_color_green.setVisibility(View.GONE);
                            ll_color_blue.setVisibility(View.GONE);

                            ll_1.setVisibility(View.VISIBLE);
                            ll_2.setVisibility(View.GONE);
                            ll_3.setVisibility(View.GONE);
                            break;

                        case 7:  // 目标 #2
                            Toast_xiaomi.setToast(getBaseContext(), R.string.armpi_fpv_switch_title1);
                            ll_color.setVisibility(View.GONE);

                            ll_color_red.setVisibility(View.GONE);
                            ll_color_green.setVisibility(View.GONE);
                            ll_color_blue.setVisibility(View.GONE);

                            ll_1.setVisibility(View.GONE);
                            ll_2.setVisibility(View.VISIBLE);
                            ll_3.setVisibility(View.GONE);
                            break;

                        case 8:  // 目标 #3
                            Toast_xiaomi.setToast(getBaseContext(), R.string.armpi_fpv_switch_title1);
                            ll_color.setVisibility(View.GONE);

                            ll_color_red.setVisibility(View.GONE);
                            ll_color_green.setVisibility(View.GONE);
                            ll_color_blue.setVisibility(View.GONE);

                            ll_1.setVisibility(View.GONE);
                            ll_2.setVisibility(View.GONE);
                            ll_3.setVisibility(View.VISIBLE);
                            break;
                    }


                    break;

                // Sets selectMode back to the value saved by the last success; the failure toast
                // is skipped while Instruction_number is 0, that is, before any command.
                case MSG_PLAYTYPE_FAIL:
                    selectMode = selectModeBck;

                    if(Instruction_number!=0) {
                        Toast_xiaomi.setToast(getBaseContext(), R.string.play_fail);
                    }
                    break;

            }

            // Returning true tells the Handler the message is handled, so its own handleMessage is
            // not called.
            return true;
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_armpi_fpv_object_tracking);
        Log.e("VideoActivity", "onCreate");
        // The Handler binds to the current thread's Looper, here the main one; it must exist
        // before SetTimerTaskShowHide starts, because the first tick runs at once and posts to it.
        mHandler = new Handler(new ArmPi_FPV_Object_Tracking_Activity.MsgCallBack());

        titleLayout = (RelativeLayout) findViewById(R.id.titleView);
        mVideoView = (WebView) findViewById(R.id.video);
        // The initial zoom is the smaller of two percentages, one from the screen height and one
        // from the width. Example: height 1080 gives 1080 × 100 / 480 = 225 and width 2340 gives
        // 2340 × 700 / 5760 = 284.375, so 225 is used.
        double min = Math.min(GuidanceAtivity.screenHigh * 100.0 / 480.0,
                GuidanceAtivity.screenWidth * 100.0 * 7.0 / 5760.0);
        mVideoView.setInitialScale((int) min);

        // 占位图
        placeholder = findViewById(R.id.placeholder);
        gifImageView = findViewById(R.id.gif_iv);
        // Glide loads the loading animation into the placeholder image; the placeholder stays up
        // until the first MSG_HIDE_HANDSHAKE, about 5 s of unpaused time after onCreate.
        Glide.with(this).load(R.drawable.loading).into(gifImageView);
        videoLayout = findViewById(R.id.video_layout);

        ll_color = (LinearLayout) findViewById(R.id.ll_color);
        ll_color_red = (LinearLayout) findViewById(R.id.ll_color_red);
        ll_color_green = (LinearLayout) findViewById(R.id.ll_color_green);
        ll_color_blue = (LinearLayout) findViewById(R.id.ll_color_blue);
        ll_1 = (LinearLayout) findViewById(R.id.ll_1);
        ll_2 = (LinearLayout) findViewById(R.id.ll_2);
        ll_3 = (LinearLayout) findViewById(R.id.ll_3);

        switchButton = findViewById(R.id.switch_button);
        // Turning the switch on or off sends set_running true or false, records the state in
        // BooleanSwitchButton and Instruction_number, and shows the colour panel either way. The
        // send is skipped if the socket is not open yet, but the on-screen state still changes.
        switchButton.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SwitchButton view, boolean isChecked) {

                BooleanSwitchButton = isChecked;

                if (isChecked) {
                    Instruction_number = 1;

                    // sendMessage only queues the message, so MsgCallBack handles it after this
                    // listener returns, and its panel changes repeat the ones made below.
                    Message msg = new Message();
                    msg.what = MSG_PLAYTYPE_SUCCESS;
                    mHandler.sendMessage(msg);

                    //start
                    if(client != null &&  client.isOpen()) {
                        client.send(JSONutils.send_data("call_service", "object_tracking/set_running", "true"));
                    }

                    Toast_xiaomi.setToast(getBaseContext(), R.string.start_colors);
                    ll_color.setVisibility(View.VISIBLE);

                    ll_color_red.setVisibility(View.GONE);
                    ll_color_green.setVisibility(View.GONE);
                    ll_color_blue.setVisibility(View.GONE);

                    ll_1.setVisibility(View.GONE);
                    ll_2.setVisibility(View.GONE);
                    ll_3.setVisibility(View.GONE);


                } else {
                    // Setting 2 rather than 0 still blocks the target buttons, but unlike 0 it
                    // lets MsgCallBack show the failure toast.
                    Instruction_number = 2;

                    //stop
                    if(client != null &&  client.isOpen()) {
                        client.send(JSONutils.send_data("call_service", "object_tracking/set_running", "false"));
                    }
                    Log.d("JWebSocketClient","json : ="+JSONutils.send_data("call_service", "object_tracking/set_running", "false"));

                    Toast_xiaomi.setToast(getBaseContext(), R.string.stop_color_tracking);

                    ll_color.setVisibility(View.VISIBLE);

                    ll_color_red.setVisibility(View.GONE);
                    ll_color_green.setVisibility(View.GONE);
                    ll_color_blue.setVisibility(View.GONE);

                    ll_1.setVisibility(View.GONE);
                    ll_2.setVisibility(View.GONE);
                    ll_3.setVisibility(View.GONE);
                }

            }
        });


        // Must be read here because onResume, which runs after onCreate, builds the stream URL
        // from it.
        deviceIp = getIntent().getStringExtra("deviceip");
        setVideoViewTouch();

        // The first tick runs right away, before the connect below has finished.
        SetTimerTaskShowHide();

        // The connect attempt runs on its own thread, so a slow robot does not freeze the screen;
        // enter goes out once the socket opens. The socket host comes from Parameters, not from
        // deviceIp.
        final JWebSocketClient c = client;
        // The thread uses the local c, so it keeps this client even after disconnectAllSocket sets
        // the field to null.
        new Thread() {
            public void run() {
                try {
                    // connectBlocking waits until the handshake ends; enter is sent only if the
                    // handshake succeeded and the screen was not paused meanwhile. After a pause,
                    // onResume sends enter if the socket is open by then.
                    if (c.connectBlocking() && !stopFlag) {
                        c.send(JSONutils.send("call_service", "object_tracking/enter"));
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }.start();

    }

    @Override
    protected void onPause() {
        // Stops the timer work (title count, task toggle, heartbeat trigger, placeholder count)
        // without cancelling the Timer; onResume clears the flag again.
        stopFlag = true;

        super.onPause();
    }

    @Override
    protected void onStop() {

        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Cancelling the timer first stops new messages, and removeCallbacksAndMessages(null) then
        // drops the ones already queued, so no handler case runs against the views of a destroyed
        // screen.
        timerShow.cancel();

        // Loading an empty page stops the running stream before the WebView is destroyed; the
        // field is nulled because a destroyed WebView cannot be used again.
        mVideoView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
        mVideoView.clearCache(true);
        mVideoView.destroy();
        mVideoView = null;
        mHandler.removeCallbacksAndMessages(null);
        // 断开 WebSocket 连接
        disconnectAllSocket();
        closeConnect();
        super.onDestroy();
    }


    /**
     * A touch anywhere on the video area shows the title bar and restarts its idle count, so the
     * bar hides again about 25 s after the last touch.
     */
    public void setVideoViewTouch() {
        videoLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Log.d("niubility", "点点点");
                titleLayout.setVisibility(View.VISIBLE);
                cntTitle = 0;
                // Returning true consumes the touch, so the event goes no further.
                return true;
            }
        });
    }


    @Override
    protected void onResume() {

        url = "http://";


        url = url + deviceIp;
        url = url + ":8080/stream?topic=/object_tracking/image_result";
        mVideoView.loadUrl(url);
        // As an ARGB int, 0x000000 has alpha 0, so the WebView background is transparent rather
        // than opaque black.
        mVideoView.setBackgroundColor(0x000000);
        super.onResume();

        // Cleared after super.onResume so the timer ticks do their work again.
        stopFlag = false;

        // client is closed and set to null only in onDestroy, so after a pause the same client
        // sends enter again.
        if (client != null && client.isOpen()) {
            client.send(JSONutils.send("call_service", "object_tracking/enter"));
        }

    }

    private void getBitmap() {
        // The fetch runs off the main thread because Android forbids network I/O there. Any
        // exception in fetching, decoding or writing is caught and dropped, and the user then gets
        // no toast.
        new Thread() {
            @Override
            public void run() {
                try {
                    String url = "http://";
                    url = url + deviceIp;
                    url = url + ":8080/snapshot?topic=/object_tracking/image_result";
                    URL imageUrl = new URL(url);
                    InputStream inputStream = imageUrl.openStream();
                    if (inputStream != null) {
                        // decodeStream returns null when the bytes are not a decodable image; the
                        // method then returns without creating a file.
                        Bitmap bmp = BitmapFactory.decodeStream(inputStream);
                        Log.d("niubility", "bmp : =" + bmp);
                        inputStream.close();
                        if (bmp == null) return;

                        long time = System.currentTimeMillis();
                        // Formats the current time in the device's default time zone as
                        // hours-minutes-seconds, for example 14-05-09.
                        SimpleDateFormat format = new SimpleDateFormat("HH-mm-ss");
                        String date = format.format(new Date(time));
                        File file = new File(MainActivity.photofile_path);
                        // 下一个照片序号取已有文件中的最大序号加一
                        int m = DisplayUtils.nextPhotoNumber(file);
                        FileOutputStream photofile;
                        // Numbers below 10 get a leading zero. With m = 7 at 14:05:09 the file is
                        // "IMG _07  14-05-09.jpg", and with m = 12 it is "IMG _12  14-05-09.jpg".
                        // The space after IMG and the two spaces before the time are part of the
                        // name.
                        if (m < 10)
                            photofile = new FileOutputStream(MainActivity.photofile_path + "/IMG _" + "0" + m + "  " + date + ".jpg");
                        else
                            photofile = new FileOutputStream(MainActivity.photofile_path + "/IMG _" + m + "  " + date + ".jpg");
                        if (photofile != null) {
                            // Quality 100 is the JPEG encoder's highest setting.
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
                            // A Toast must be shown from a thread with a Looper, so it is posted
                            // to the UI thread.
                            runOnUiThread(() -> Toast.makeText(getBaseContext(), getString(R.string.video_take_photo_text) + MainActivity.photofile_path, Toast.LENGTH_LONG).show());
                        }
                    }
                } catch (Exception e) {

                }
            }
        }.start();
    }


    // 断开全部TCP的链接
    private void disconnectAllSocket() {
        try {
            // finally sets client to null even if close throws, and the null-guarded sends
            // elsewhere then skip sending.
            if (client != null) client.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            client = null;
        }
    }

    @Override
    public void onBackPressed() {
        // Back and the left title button behave the same way: clear MainActivity.needScan, send
        // exit if the socket is open, then finish. The socket itself is closed later in onDestroy.
        MainActivity.needScan = false;

        if (client != null && client.isOpen()) {
            client.send(JSONutils.send("call_service", "object_tracking/exit"));
        }
        finish();
    }

    @Override
    public void onClick(View v) {
        // Ids not listed here do nothing.
        switch (v.getId()) {

            case R.id.left_button: {
                MainActivity.needScan = false;

                if (client != null && client.isOpen()) {
                    client.send(JSONutils.send("call_service", "object_tracking/exit"));
                }
                finish();
                break;
            }

            case R.id.hide_view:
                titleLayout.setVisibility(View.GONE);
                break;

            case R.id.video_take_photo:
                getBitmap();

                // The confirmation is shown by the background thread once the photo is written.
                break;

            case R.id.contact_button:
                ContactDialog.createDialog(getFragmentManager());
                break;

            case R.id.bt_red: {
                Log.d("niubility","Instruction_number : ="+Instruction_number);
                // 0 means tracking was never switched on and 2 means it was switched off; in both
                // cases the user is told to turn it on and nothing is sent. Every colour and
                // target button below repeats this gate.
                if(Instruction_number==0 || Instruction_number==2)
                {
                    Toast_xiaomi.setToast(getBaseContext(), R.string.please_open_color_tracking);
                    return;
                }


                // Sends set_target with the chosen value, then leaves only the matching panel
                // visible. The socket check skips only the send; the panel still changes.
                if (BooleanSwitchButton) {
                    Instruction_number = 3;

                    if(client != null &&  client.isOpen()) {
                        client.send(JSONutils.object_tracking_data("call_service", "object_tracking/set_target","red"));
                    }
                    Log.d("niubility","JSONutils : = "+ JSONutils.object_tracking_data("call_service", "object_tracking/set_target","red"));

                    Toast_xiaomi.setToast(getBaseContext(), R.string.start_tracking_colors);
                    ll_color.setVisibility(View.GONE);

                    ll_color_red.setVisibility(View.VISIBLE);
                    ll_color_green.setVisibility(View.GONE);
                    ll_color_blue.setVisibility(View.GONE);

                    ll_1.setVisibility(View.GONE);
                    ll_2.setVisibility(View.GONE);
                    ll_3.setVisibility(View.GONE);
                }
                break;
            }

            case R.id.bt_green:
            {
                if(Instruction_number==0 || Instruction_number==2)
                {
                    Toast_xiaomi.setToast(getBaseContext(), R.string.please_open_color_tracking);
                    return;
                }

                if (BooleanSwitchButton) {
                    Instruction_number = 4;

                    if(client != null &&  client.isOpen()) {
                        client.send(JSONutils.object_tracking_data("call_service", "object_tracking/set_target","green"));
                    }

                    Toast_xiaomi.setToast(getBaseContext(), R.string.start_tracking_colors);
                    ll_color.setVisibility(View.GONE);

                    ll_color_red.setVisibility(View.GONE);
                    ll_color_green.setVisibility(View.VISIBLE);
                    ll_color_blue.setVisibility(View.GONE);

                    ll_1.setVisibility(View.GONE);
                    ll_2.setVisibility(View.GONE);
                    ll_3.setVisibility(View.GONE);
                }

                break;
            }

            case R.id.bt_blue:
            {
                if(Instruction_number==0 || Instruction_number==2)
                {
                    Toast_xiaomi.setToast(getBaseContext(), R.string.please_open_color_tracking);
                    return;
                }

                if (BooleanSwitchButton) {
                    Instruction_number = 5;

                    if(client != null &&  client.isOpen()) {
                        client.send(JSONutils.object_tracking_data("call_service", "object_tracking/set_target","blue"));
                    }

                    // Unlike red and green, blue and the numbered targets change the panel without
                    // a toast.
                    ll_color.setVisibility(View.GONE);

                    ll_color_red.setVisibility(View.GONE);
                    ll_color_green.setVisibility(View.GONE);
                    ll_color_blue.setVisibility(View.VISIBLE);

                    ll_1.setVisibility(View.GONE);
                    ll_2.setVisibility(View.GONE);
                    ll_3.setVisibility(View.GONE);
                }

                break;
            }

            case R.id.bt_1:
            {
                if(Instruction_number==0 || Instruction_number==2)
                {
                    Toast_xiaomi.setToast(getBaseContext(), R.string.please_open_color_tracking);
                    return;
                }

                if (BooleanSwitchButton) {
                    Instruction_number = 6;

                    if(client != null &&  client.isOpen()) {
                        client.send(JSONutils.object_tracking_data("call_service", "object_tracking/set_target","#1"));
                    }

                    ll_color.setVisibility(View.GONE);

                    ll_color_red.setVisibility(View.GONE);
                    ll_color_green.setVisibility(View.GONE);
                    ll_color_blue.setVisibility(View.GONE);

                    ll_1.setVisibility(View.VISIBLE);
                    ll_2.setVisibility(View.GONE);
                    ll_3.setVisibility(View.GONE);
                }

                break;
            }

            case R.id.bt_2:
            {
                if(Instruction_number==0 || Instruction_number==2)
                {
                    Toast_xiaomi.setToast(getBaseContext(), R.string.please_open_color_tracking);
                    return;
                }

                if (BooleanSwitchButton) {
                    Instruction_number = 7;

                    if(client != null &&  client.isOpen()) {
                        client.send(JSONutils.object_tracking_data("call_service", "object_tracking/set_target","#2"));
                    }

                    ll_color.setVisibility(View.GONE);

                    ll_color_red.setVisibility(View.GONE);
                    ll_color_green.setVisibility(View.GONE);
                    ll_color_blue.setVisibility(View.GONE);

                    ll_1.setVisibility(View.GONE);
                    ll_2.setVisibility(View.VISIBLE);
                    ll_3.setVisibility(View.GONE);
                }

                break;
            }

            case R.id.bt_3:
            {
                if(Instruction_number==0 || Instruction_number==2)
                {
                    Toast_xiaomi.setToast(getBaseContext(), R.string.please_open_color_tracking);
                    return;
                }

                if (BooleanSwitchButton) {
                    Instruction_number = 8;

                    if(client != null &&  client.isOpen()) {
                        client.send(JSONutils.object_tracking_data("call_service", "object_tracking/set_target","#3"));
                    }

                    ll_color.setVisibility(View.GONE);

                    ll_color_red.setVisibility(View.GONE);
                    ll_color_green.setVisibility(View.GONE);
                    ll_color_blue.setVisibility(View.GONE);

                    ll_1.setVisibility(View.GONE);
                    ll_2.setVisibility(View.GONE);
                    ll_3.setVisibility(View.VISIBLE);
                }

                break;
            }

        }
    }

    private void SetTimerTaskShowHide() {
        // Ticks every 50 ms, starting at once, on the Timer's own thread; view changes are handed
        // to mHandler rather than made here.
        timerShow.schedule(new TimerTask() {

            @Override
            public void run() {
                if (stopFlag) {
                    return;
                }

                if (titleLayout.getVisibility() == View.VISIBLE) {
                    cntTitle++;

                    // More than 500 ticks of 50 ms each: the title hides on the 501st visible
                    // tick, about 25.05 s after it last appeared or was touched.
                    if (cntTitle > 25 * 20)  // 约25秒
                    {
                        Message msgp = new Message();
                        msgp.what = MSG_HIDE_VIDEO_TITLE;
                        mHandler.sendMessage(msgp);
                        cntTitle = 0;
                    }
                } else {
                    cntTitle = 0;
                }


                // Posted on every tick, so the main thread gets 20 of these a second.
                Message msg = new Message();
                msg.what = MSG_SEND_TASK;
                mHandler.sendMessage(msg);


                timerCnt++;
                // Reached on every 6th tick, so MSG_HALF_SECOND goes out every 300 ms.
                if (timerCnt >= 6) {
                    Message msgp = new Message();
                    msgp.what = MSG_HALF_SECOND;
                    mHandler.sendMessage(msgp);
                    timerCnt = 0;
                }


                timerUrl++;
                // First fires on the 101st tick, about 5.05 s after start, then every 101 ticks.
                if (timerUrl > 5 * 20) {
                    Message msgp = new Message();
                    msgp.what = MSG_HIDE_HANDSHAKE;
                    mHandler.sendMessage(msgp);
                    timerUrl = 0;
                }


            }

        }, 0, 50);

    }

    /**
     * Written on the main thread by onPause and onResume, and read by the timer thread and the
     * connect thread.
     */
    private boolean stopFlag = false;

    /**
     * One Timer serves the whole activity: it is started in onCreate and cancelled in onDestroy. A
     * cancelled Timer cannot be scheduled again, so the task is not restarted on resume.
     */
    Timer timerShow = new Timer();

    private void closeConnect() {

    }


    /**
     * Turns true the first time MSG_HIDE_HANDSHAKE is handled, which keeps later messages from
     * touching the placeholder.
     */
    private boolean url_one=false;

    /**
     * Field initializers run in textual order when the activity object is built, so uri is ready
     * for client below, and Parameters.ArmPi_FPV_ip is read at that point, before onCreate.
     */
    URI uri = URI.create("ws://" + Parameters.ArmPi_FPV_ip +":9090" );

    /**
     * Created with the activity but connected only by the thread started in onCreate; incoming
     * text is just logged, so no reply changes the screen.
     */
    JWebSocketClient client = new JWebSocketClient(uri) {
        @Override
        public void onMessage(String message) {
            Log.e("JWebSClientService", message);

        }
    };


    }
