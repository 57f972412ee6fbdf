/*
 * Shows the robot's camera stream in a WebView and lets the user turn head tracking on or off and
 * pick a red, green or blue target, through HTTP RPC calls to the device address passed in the
 * "deviceip" extra. onResume loads the stream and sends LoadFunc, and leaving by back or the left
 * button sends UnloadFunc and finishes. The switch and the colour buttons send StartFunc, StopFunc
 * and SetTargetTrackingColor, while Instruction_number records the last step so that colour
 * buttons act only while tracking is on. A 50 ms Timer posts messages to mHandler, which on the
 * main thread hides the idle title bar, flips a task flag and sends periodic Heartbeat calls;
 * onPause suspends that work through stopFlag. A snapshot button saves a JPEG from the device into
 * the photo folder on a background thread.
 */
package com.Mellador.Pi.Activity.TonyPi.TonyPi;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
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

public class Tonypi_Head_Tracking_Activity extends Activity implements View.OnTouchListener, View.OnClickListener {

    /**
     * Message codes handled by MsgCallBack; the timer posts 1, 3 and 5, and switching tracking on
     * posts 7.
     */
    public static final int MSG_HIDE_VIDEO_TITLE = 1;
    public static final int MSG_HIDE_HANDSHAKE = 2;
    public static final int MSG_SEND_TASK = 3;
    public static final int MSG_HIDE_ATTITUDE = 4;
    public static final int MSG_HALF_SECOND = 5;
    public static final int MSG_DISTANCE_UPDATA = 6;
    public static final int MSG_PLAYTYPE_SUCCESS = 7;
    public static final int MSG_PLAYTYPE_FAIL = 8;


    private RelativeLayout titleLayout;
    private WebView mVideoView;
    /**
     * Created in onCreate; it carries timer messages onto the main thread, since views may only be
     * changed there.
     */
    private Handler mHandler;
    private String url;
    /**
     * Set from the intent in onCreate and used to build the stream, snapshot and RPC addresses.
     */
    private String _deviceIp = "";
    /**
     * Counts MSG_HALF_SECOND messages; once it passes 6 a Heartbeat RPC is sent and it resets to
     * 0.
     */
    private int Heartbeat = 0;
    private boolean m_TaskFlag;
    /**
     * Closed and set to null by disconnectAllSocket when the activity pauses.
     */
    TcpSocket playTypeSocket = null;
    private boolean connectModeData = false;
    private SwitchButton switchButton;
    /**
     * Timer ticks since the last MSG_HALF_SECOND; reaching 6 posts one and resets, so one goes out
     * every 6 × 50 ms = 300 ms.
     */
    private int timerCnt = 0;

    private LinearLayout videoLayout;
    /**
     * Mirrors the switch state; colour buttons need it true as well as a suitable
     * Instruction_number.
     */
    private boolean BooleanSwitchButton = false;

    /**
     * ll_color is shown when no colour is chosen; after each switch or colour step exactly one of
     * these four layouts is visible.
     */
    private LinearLayout ll_color;
    private LinearLayout ll_color_red;
    private LinearLayout ll_color_green;
    private LinearLayout ll_color_blue;
    /**
     * Last tracking step: 0 before any action, 4 after switching on, 5 after switching off, and 1,
     * 2 or 3 after picking red, green or blue. Colour buttons act only when it is neither 0 nor 5.
     */
    private int Instruction_number = 0;

    /**
     * selectModeBck keeps selectMode from the last success so that a failure message can restore
     * it.
     */
    private int selectMode = 0;
    private int selectModeBck = 0;

    /**
     * Timer ticks the title bar has stayed visible; any touch on the video resets it to 0.
     */
    private int cntTitle = 0;
    /**
     * A single Timer thread for the activity's whole life, cancelled in onDestroy; its task runs
     * off the main thread.
     */
    Timer timerShow = new Timer();
    private String urll;
    /**
     * Set in onPause and cleared in onResume; while it is true each timer tick returns at once.
     */
    private boolean stopFlag = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tonypi_head_tracking);

        Log.e("VideoActivity", "onCreate");
        // MsgCallBack handles messages on the thread that creates this handler, here the main
        // thread.
        mHandler = new Handler(new MsgCallBack());

        titleLayout = (RelativeLayout) findViewById(R.id.titleView);
        mVideoView = (WebView) findViewById(R.id.video);

        // The initial zoom is the smaller of a height-based and a width-based percentage; for
        // example a screenHigh of 1080 gives 225 and a screenWidth of 1920 gives 100×3×1920/2688 ≈
        // 214.3, so setInitialScale(214).
        double scanp = 100 * GuidanceAtivity.screenHigh / 480.0;
        double scanp1 = 100 * 3 * GuidanceAtivity.screenWidth / 2688.0;
        double scanp_min = Math.min(scanp, scanp1);
        mVideoView.setInitialScale((int) scanp_min);
        videoLayout = (LinearLayout) findViewById(R.id.video_layout);
        ll_color = (LinearLayout) findViewById(R.id.ll_color);
        ll_color_red = (LinearLayout) findViewById(R.id.ll_color_red);
        ll_color_green = (LinearLayout) findViewById(R.id.ll_color_green);
        ll_color_blue = (LinearLayout) findViewById(R.id.ll_color_blue);
        switchButton = findViewById(R.id.switch_button);
        switchButton.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SwitchButton view, boolean isChecked) {
                BooleanSwitchButton = isChecked;
                // Switching on records step 4, posts MSG_PLAYTYPE_SUCCESS so the handler shows its
                // start toast, and asks the device for StartFunc with an empty int array as type
                // 1.
                if (isChecked) {
                    //  状态切换为开启
                    Instruction_number = 4;
                    Message msg = new Message();
                    msg.what = MSG_PLAYTYPE_SUCCESS;
                    mHandler.sendMessage(msg);
                    int[] param = {};
                    postRpc("StartFunc", 1, param, null, null);
                    Toast.makeText(getBaseContext(), R.string.tonypi_start_head, Toast.LENGTH_SHORT).show();

                    ll_color.setVisibility(View.VISIBLE);
                    ll_color_red.setVisibility(View.GONE);
                    ll_color_green.setVisibility(View.GONE);
                    ll_color_blue.setVisibility(View.GONE);

                } else {
                    //  状态切换为关闭
                    Instruction_number = 5;
                    // With step 5 now set, the colour buttons only show a prompt until tracking is
                    // switched on again.
                    int[] param = {};
                    postRpc("StopFunc", 1, param, null, null);
                    Toast_xiaomi.setToast(getBaseContext(), R.string.tonypi_end_head);

                    ll_color.setVisibility(View.VISIBLE);
                    ll_color_red.setVisibility(View.GONE);
                    ll_color_green.setVisibility(View.GONE);
                    ll_color_blue.setVisibility(View.GONE);
                }


            }
        });

        // onResume builds its URLs from this, so it must be read here first; if the extra is
        // missing, string concatenation puts "null" into every address.
        _deviceIp = getIntent().getStringExtra("deviceip");
        setVideoViewTouch();
        // Starts the 50 ms timer immediately, with no initial delay.
        SetTimerTaskShowHide();
    }

    @Override
    protected void onPause() {
        // Pausing closes the socket and halts timer work, but the Timer thread itself keeps
        // running until onDestroy.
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
        // Cancelling the timer and then clearing queued messages keeps any pending message from
        // reaching views after destroy.
        timerShow.cancel();
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }


    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Both branches are empty; returning false leaves the event for other handlers.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {

        } else if (event.getAction() == MotionEvent.ACTION_UP) {

        }
        return false;
    }

    public void setVideoViewTouch() {
        // Any touch on the video area shows the title bar and restarts its hide countdown;
        // returning true consumes the event, so the WebView does not get it for its own scrolling
        // or zooming.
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
        url = "http://";
        url += _deviceIp;
        url += ":8080/?action=stream";
        Uri uri = Uri.parse(url);
        mVideoView.loadUrl(url);
        // Colour 0 is fully transparent, so the layout behind the WebView shows until frames
        // arrive.
        mVideoView.setBackgroundColor(0);
        super.onResume();
        // Clearing stopFlag lets the timer resume hiding the title and sending heartbeats.
        stopFlag = false;
        // LoadFunc is sent on every resume with one int argument; UnloadFunc on leaving is its
        // counterpart.
        int[] param = {5};
        postRpc("LoadFunc", 1, param, null, null);
    }

    private void getBitmap() {
        // Runs off the main thread because it opens a network stream. Any exception drops the
        // photo with no message.
        new Thread() {
            @Override
            public void run() {
                try {
                    String url = "http://";
                    url += _deviceIp;
                    url += ":8080/?action=snapshot";

                    // Snapshot comes from the same port as the stream, only with a different
                    // action.
                    URL myFileUri = new URL(url);
                    InputStream is = myFileUri.openStream();
                    if (is != null) {
                        Bitmap bmp = BitmapFactory.decodeStream(is);
                        //Save Photo
                        Log.d("niubility", "bmp : =" + bmp);
                        is.close();
                        // A body that cannot be decoded gives null, and then nothing is written.
                        if (bmp == null) return;
                        // Only hours, minutes and seconds go into the name; the number in front
                        // keeps names apart.
                        SimpleDateFormat formatter = new SimpleDateFormat("HH-mm-ss");
                        Date curDate = new Date(System.currentTimeMillis());//获取当前时间
                        String str = formatter.format(curDate);
                        // Names look like "IMG _08  14-03-22.jpg"; the new number is the highest
                        // one found plus 1.
                        int cnt = DisplayUtils.nextPhotoNumber(new File(MainActivity.photofile_path));
                        FileOutputStream photofile;
                        // Numbers below 10 get a leading 0; for example, cnt 12 gives "IMG _12
                        // <time>.jpg" without padding.
                        if (cnt < 10) {
                            photofile = new FileOutputStream(MainActivity.photofile_path + "/IMG _0" + cnt + "  " + str + ".jpg");
                        } else {
                            photofile = new FileOutputStream(MainActivity.photofile_path + "/IMG _" + cnt + "  " + str + ".jpg");
                        }
                        if (photofile != null) {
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
                            // Toasts must be shown on the UI thread, hence runOnUiThread from this
                            // worker.
                            runOnUiThread(() -> Toast.makeText(getBaseContext(), getString(R.string.video_take_photo_text) + MainActivity.photofile_path, Toast.LENGTH_LONG).show());
                        }
                    }
                } catch (
                        Exception e) {
                }

            }
        }.
                start();
    }

    /**
     * Sends one RPC to port 9030 of the device with a function name and a type; callers use type 1
     * with an int array and type 2 with a string array, passing null for the arrays they do not
     * use. The result is not checked here.
     */
    private void postRpc(String func, int id, int[] param, String[] param1, float[] param2) {
        urll = "http://";
        urll += _deviceIp;
        urll += ":9030/";

        ZyNetHttps.getInstances().newBuilder(urll, func)
                .tag(this)
                .type(id)
                .params_array(param, param1, param2)
                .RPC();
    }

    /**
     * Runs on the main thread; every case returns true, so each message counts as handled.
     */
    class MsgCallBack implements Handler.Callback {
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_HIDE_VIDEO_TITLE:
                    titleLayout.setVisibility(View.GONE);
                    break;
                case MSG_HIDE_HANDSHAKE:
                    break;
                case MSG_SEND_TASK:
                    // Flips on every 50 ms tick.
                    m_TaskFlag = !m_TaskFlag;
                    break;
                case MSG_HIDE_ATTITUDE:
                    break;
                case MSG_HALF_SECOND:
                    // With a message every 300 ms, the 7th one triggers the call, so a Heartbeat
                    // goes out about every 2.1 s.
                    Heartbeat++;
                    if (Heartbeat > 6) {
                        int[] param = {};
                        postRpc("Heartbeat", 1, param, null, null);
                        Heartbeat = 0;
                    }
                    break;
                case MSG_PLAYTYPE_SUCCESS:

                    // Keeps the current mode so a later MSG_PLAYTYPE_FAIL can roll back to it; the
                    // panel shown then follows Instruction_number.
                    selectModeBck = selectMode;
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
                    // At step 0 a failure shows no toast.
                    if (Instruction_number != 0)
                        Toast_xiaomi.setToast(getBaseContext(), R.string.play_fail);
                    break;
                default:
                    break;
            }
            return true;
        }
    }

    /*
    断开连接
     */
    private void disconnectAllSocket() {
        // The null check makes repeated pauses harmless.
        if (playTypeSocket != null) {
            playTypeSocket.Close();
            playTypeSocket = null;
        }
    }


    @Override
    public void onBackPressed() {
        // Leaving clears MainActivity.needScan and tells the device to unload before finishing;
        // the left button does the same.
        MainActivity.needScan = false;
        int[] param = {};
        postRpc("UnloadFunc", 1, param, null, null);
        finish();
    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.left_button:
                MainActivity.needScan = false;
                int[] param = {};
                postRpc("UnloadFunc", 1, param, null, null);
                finish();
                break;
            case R.id.hide_view:
                titleLayout.setVisibility(View.GONE);
                break;
            case R.id.contact_button:
                ContactDialog.createDialog(getFragmentManager());
                break;
            case R.id.video_take_photo:
                // getBitmap returns at once, and the download runs on its own thread.
                getBitmap();
                // The confirmation is shown by the background thread once the photo is written.
                break;
            case R.id.bt_red:
                Log.d("niubility", "Instruction_number : =" + Instruction_number);
                // Step 0 or 5 shows a prompt to switch tracking on; otherwise nothing happens
                // unless the switch flag is also true.
                if (Instruction_number != 0 && Instruction_number != 5) {
                    if (BooleanSwitchButton) {
                        Instruction_number = 1;

                        String[] param1 = {"red"};
                        // The colour name goes as a one-element string array with type 2.
                        postRpc("SetTargetTrackingColor", 2, null, param1, null);

                        Toast_xiaomi.setToast(getBaseContext(), R.string.tonypi_start_head_toast);

                        ll_color.setVisibility(View.GONE);
                        ll_color_red.setVisibility(View.VISIBLE);
                        ll_color_green.setVisibility(View.GONE);
                        ll_color_blue.setVisibility(View.GONE);
                    }

                } else {
                    Toast_xiaomi.setToast(getBaseContext(), R.string.please_open_tracking);
                }
                break;
            case R.id.bt_green:
                // Same checks and panel update as red, sending "green".
                if (Instruction_number != 0 && Instruction_number != 5) {
                    if (BooleanSwitchButton) {
                        Instruction_number = 2;
                        String[] param2 = {"green"};
                        postRpc("SetTargetTrackingColor", 2, null, param2, null);

                        Toast_xiaomi.setToast(getBaseContext(), R.string.tonypi_start_head_toast);

                        ll_color.setVisibility(View.GONE);
                        ll_color_red.setVisibility(View.GONE);
                        ll_color_green.setVisibility(View.VISIBLE);
                        ll_color_blue.setVisibility(View.GONE);
                    }

                } else {
                    Toast_xiaomi.setToast(getBaseContext(), R.string.please_open_tracking);
                }
                break;
            case R.id.bt_blue:
                // Same checks and panel update as red, sending "blue".
                if (Instruction_number != 0 && Instruction_number != 5) {

                    if (BooleanSwitchButton) {
                        Instruction_number = 3;
                        String[] param3 = {"blue"};
                        postRpc("SetTargetTrackingColor", 2, null, param3, null);

                        Toast_xiaomi.setToast(getBaseContext(), R.string.tonypi_start_head_toast);

                        ll_color.setVisibility(View.GONE);
                        ll_color_red.setVisibility(View.GONE);
                        ll_color_green.setVisibility(View.GONE);
                        ll_color_blue.setVisibility(View.VISIBLE);
                    }

                } else {
                    Toast_xiaomi.setToast(getBaseContext(), R.string.please_open_tracking);
                }
                break;
            default:
                break;
        }
    }


    private void SetTimerTaskShowHide() {
        // Runs every 50 ms from the start; a paused tick returns early and leaves both counters
        // where they were.
        timerShow.schedule(new TimerTask() {
            @Override
            public void run() {
                if (stopFlag) return;

                Message msg;
                if (titleLayout.getVisibility() == View.VISIBLE) {
                    cntTitle++;
                    // 501 visible ticks, about 25 s without a touch, before the hide message is
                    // posted.
                    if (cntTitle > 500) {
                        msg = new Message();
                        msg.what = MSG_HIDE_VIDEO_TITLE;
                        mHandler.sendMessage(msg);
                        cntTitle = 0;
                    }
                } else {
                    cntTitle = 0;
                }

                msg = new Message();
                msg.what = MSG_SEND_TASK;
                // Posted on every tick, that is 20 per second.
                mHandler.sendMessage(msg);
                timerCnt++;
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
