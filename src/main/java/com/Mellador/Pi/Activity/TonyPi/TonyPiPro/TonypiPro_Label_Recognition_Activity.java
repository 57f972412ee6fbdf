/*
 * Shows the live camera stream of a robot at the IP passed in the "deviceip" extra, lets the user
 * switch a robot function on and off, and saves snapshots from the same camera. The video is an
 * HTTP page on port 8080 loaded into a WebView, and commands go as named RPC calls to port 9030
 * through postRpc. A Timer ticking every 50 ms posts messages to a Handler on the main thread,
 * which hides the title bar after inactivity and sends the periodic heartbeat. onResume loads the
 * stream and sends LoadFunc, and leaving through back or the left button sends UnloadFunc.
 */
package com.Mellador.Pi.Activity.TonyPi.TonyPiPro;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.Mellador.Pi.GuidanceAtivity;
import com.Mellador.Pi.MainActivity;
import com.Mellador.Pi.R;
import com.Mellador.Pi.connect.TcpSocket;
import com.Mellador.Pi.utils.DisplayUtils;
import com.Mellador.Pi.utils.Toast_xiaomi;
import com.Mellador.Pi.widget.ContactDialog;
import com.Mellador.Pi.widget.NormalInstructionDialog;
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

public class TonypiPro_Label_Recognition_Activity extends Activity implements View.OnTouchListener, View.OnClickListener {

    public static final int MSG_HIDE_VIDEO_TITLE = 1;
    public static final int MSG_HIDE_HANDSHAKE = 2;
    public static final int MSG_SEND_TASK = 3;
    public static final int MSG_HIDE_ATTITUDE = 4;
    public static final int MSG_HALF_SECOND = 5;
    public static final int MSG_DISTANCE_UPDATA = 6;
    public static final int MSG_PLAYTYPE_SUCCESS = 7;
    public static final int MSG_PLAYTYPE_FAIL = 8;
    private RelativeLayout titleLayout;
    private LinearLayout videoLayout;
    private String _deviceIp = "";
    private WebView mVideoView;
    private String url;
    private String urll;
    private Handler mHandler;
    private TextView tv1;
    private Button bt1, bt2;
    private int first_time = 0;
    private boolean m_TaskFlag;
    TcpSocket playTypeSocket = null;
    private ImageView imageView;
    private int timerCnt = 0;

    /**
     * Counts MSG_HALF_SECOND messages; it is reset to 0 each time a heartbeat is sent.
     */
    private int Heartbeat = 0;
    /**
     * Records the last switch action (0 before any toggle, 1 after switching on, 2 after switching
     * off) and picks the toast shown on MSG_PLAYTYPE_SUCCESS.
     */
    private int Instruction_number = 0;
    private SwitchButton switchButton;

    /**
     * Runs on the main thread because the Handler is built in onCreate, so its cases may touch
     * views that the timer thread must not change directly.
     */
    class MsgCallBack implements Handler.Callback {

        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                // 隐藏标题栏
                case MSG_HIDE_VIDEO_TITLE:
                    titleLayout.setVisibility(View.GONE);
                    break;
                case MSG_SEND_TASK:
                    m_TaskFlag = !m_TaskFlag;
                    break;
                case MSG_HALF_SECOND:
                    // Heartbeat is reached through the chain of timer counters: 6 ticks of 50 ms
                    // give one message every 300 ms, and 4 of those give one heartbeat roughly
                    // every 1.2 s.
                    Heartbeat++;
                    if(Heartbeat >= 4)
                    {
                        int[] args = {};
                        postRpc("Heartbeat", 1, args, null, null);
                        Heartbeat = 0;
                    }
                    break;
                case MSG_PLAYTYPE_SUCCESS:
                    // On success the current mode becomes the fallback, and MSG_PLAYTYPE_FAIL
                    // below rolls selectMode back to it.
                    selectModeBck = selectMode;
                    switch (Instruction_number)
                    {
                        case 0:
                            Toast_xiaomi.setToast(
                                    getBaseContext(),
                                    R.string.play_success);
                            break;
                        case 1:
                            Toast_xiaomi.setToast(
                                    getBaseContext(),
                                    R.string.start_tracking_gesture);
                            break;
                        case 2:
                            Toast_xiaomi.setToast(
                                    getBaseContext(),
                                    R.string.stop_tracking_gesture);
                            break;
                        default:break;
                    }

                    break;
                case MSG_PLAYTYPE_FAIL:
                    selectMode = selectModeBck;
                    Toast_xiaomi.setToast(
                            getBaseContext(),
                            R.string.play_fail);
                    break;
            }
            return true;
        }
    }

    /**
     * selectModeBck keeps the last mode that succeeded so a failed request can restore it.
     */
    private int selectMode = 0;
    private int selectModeBck = 0;
    /**
     * Number of 50 ms ticks the title bar has stayed visible without a touch; both the timer and
     * the touch listeners write it.
     */
    private int cntTitle = 0;
    /**
     * Set in onPause and cleared in onResume, so timer ticks do nothing while the screen is not in
     * front.
     */
    private boolean stopFlag = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tonypi_label_recognition);
        Log.e("VideoActivity", "onCreate");
        // Created on the main thread so that messages sent from the Timer thread are handled on
        // the UI looper.
        mHandler = new Handler(new MsgCallBack());
        titleLayout = (RelativeLayout) findViewById(R.id.titleView);
        mVideoView = (WebView) findViewById(R.id.video);
        // The WebView zoom is the smaller of two percentages taken from the screen size, for
        // example a height of 1080 gives 225, a width of 2400 gives about 267, so the initial
        // scale is 225.
        double xScale = ((double) GuidanceAtivity.screenHigh) * 100 / 480;
        double yScale = ((double) GuidanceAtivity.screenWidth) * 3 * 100 / 2688;
        mVideoView.setInitialScale((int) Math.min(xScale, yScale));
        videoLayout = (LinearLayout) findViewById(R.id.video_layout);
        imageView = (ImageView) findViewById(R.id.iv1);
        tv1 = (TextView) findViewById(R.id.tv1);
        bt1 = (Button) findViewById(R.id.bt1);
        bt2 = (Button) findViewById(R.id.bt2);
        switchButton = (SwitchButton) findViewById(R.id.switch_button);
        switchButton.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SwitchButton view, boolean isChecked) {
                // Each toggle sends StartFunc or StopFunc with no arguments and sets
                // Instruction_number first, so a later success message can name the right action.
                if(isChecked){
                    Instruction_number = 1;
                    int[] args = {};
                    postRpc("StartFunc", 1, args, null, null);
                    Toast_xiaomi.setToast(
                            getBaseContext(),
                            R.string.tonypi_start_finger);
                }
                else
                {
                    Instruction_number = 2;
                    int[] args = {};
                    postRpc("StopFunc", 1, args, null, null);
                    Toast_xiaomi.setToast(
                            getBaseContext(),
                            R.string.tonypi_end_finger);
                }
            }
        });
        _deviceIp = getIntent().getStringExtra("deviceip");
        // Touch listeners and the timer both need the views found above, so they are set up after
        // all findViewById calls.
        setVideoViewTouch();
        SetTimerTaskShowHide(); //设置定时隐藏时间器
    }

    protected void onResume() {
        Log.e("VideoActivity", "onResume");
        // The stream URL is rebuilt on every resume from the saved IP and reloaded, because
        // onPause does not keep a connection open.
        url = "http://";
        url += _deviceIp;
        url += ":8080/?action=stream";
        Uri uri = Uri.parse(url);
        mVideoView.loadUrl(url);
        mVideoView.setBackgroundColor(0);
        super.onResume();
        stopFlag = false;
        // LoadFunc is sent each time the screen returns to the front, after stopFlag is cleared so
        // the heartbeat ticks resume at the same moment.
        int[] args = {7};
        postRpc("LoadFunc", 1, args, null, null);
    }

    protected void onPause() {
        // Closes the TcpSocket if one was opened and sets stopFlag; the Timer itself keeps
        // running, but each tick returns at once.
        disconnectAllSocket();
        stopFlag = true;
        super.onPause();
    }

    protected void onStop() {
        super.onStop();
    }

    protected void onDestroy() {
        // The timer is cancelled before the Handler is cleared so no new message can arrive after
        // removeCallbacksAndMessages, and the WebView is emptied before destroy so the stream
        // stops loading.
        timerShow.cancel();
        mHandler.removeCallbacksAndMessages(null);
        mVideoView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
        mVideoView.clearCache(true);
        mVideoView.removeAllViews();
        mVideoView.destroy();
        mVideoView = null;
        super.onDestroy();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Every branch falls through to return false, so this listener never consumes an event.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:

                break;
            case MotionEvent.ACTION_MOVE:
                break;
            case MotionEvent.ACTION_UP:
                break;
            default:
                break;
        }
        return false;
    }

    /**
     * Any touch on the video area shows the title bar and resets cntTitle, restarting the 25
     * second hide countdown. Returning true consumes the event, so the WebView does not receive
     * scroll or zoom gestures.
     */
    public void setVideoViewTouch() {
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

    /**
     * Downloads one JPEG frame from the snapshot URL on a background thread and writes it to
     * MainActivity.photofile_path. The name joins the next photo number with the current time in
     * HH-mm-ss form. If decoding yields no bitmap the thread returns, and any exception ends the
     * attempt without a message.
     */
    private void getBitmap() {
        new Thread() {
            public void run() {
                try {
                    InputStream in;
                    String url = "http://";
                    url += _deviceIp;
                    url += ":8080/?action=snapshot";
                    URL ImgURL = new URL(url);
                    in = ImgURL.openStream();
                    if (in != null) {
                        Bitmap bmp = BitmapFactory.decodeStream(in);
                        in.close();
                        if (bmp == null) return;
                        SimpleDateFormat f = new SimpleDateFormat("HH-mm-ss");
                        String date = f.format(new Date(System.currentTimeMillis()));
                        File GuidePhoto = new File(MainActivity.photofile_path);
                        // 取已有照片的最大序号加一
                        int count = DisplayUtils.nextPhotoNumber(GuidePhoto);
                        FileOutputStream photofile;
                        // Numbers below 10 are zero-padded to two digits so "IMG _07" sorts before
                        // "IMG _12". The double space before the time must stay, because
                        // DisplayUtils.nextPhotoNumber finds the number by it.
                        if (count < 10) {
                            photofile = new FileOutputStream(MainActivity.photofile_path + "/IMG _" + "0" + count + "  " + date + ".jpg");

                        } else {
                            photofile = new FileOutputStream(MainActivity.photofile_path + "/IMG _" + count + "  " + date + ".jpg");
                        }
                        if (photofile != null) {
                            // Quality 100 keeps the snapshot at the highest JPEG quality; the
                            // stream is flushed and closed in separate try blocks so a flush
                            // failure still reaches close.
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
                            // Toasts must be shown on the UI thread, so the confirmation with the
                            // folder path is posted through runOnUiThread.
                            runOnUiThread(() -> Toast.makeText(getBaseContext(), getString(R.string.video_take_photo_text) + MainActivity.photofile_path, Toast.LENGTH_LONG).show());
                        }
                    }
                } catch (Exception e) {
                }
            }

        }.start();
    }

    /**
     * The base URL is rebuilt from _deviceIp on each call and the action name selects the remote
     * function. Every call in this class passes type 1, an int array and null tag and value
     * arrays.
     */
    private void postRpc(final String action, final int type, final int[] params_array, final String[] tag_array, final float[] value_array) {
        urll = "http://";
        urll += _deviceIp;
        urll += ":9030/";

        ZyNetHttps.getInstances().newBuilder(urll, action)
                .tag(this)
                .type(type)
                .params_array(params_array, tag_array, value_array)
                .RPC();
    }

    private void disconnectAllSocket() {
        if (playTypeSocket != null) {
            playTypeSocket.Close();
            playTypeSocket = null;
        }
    }

    public void onBackPressed() {
        // Leaving by back clears MainActivity.needScan and asks the robot to unload the function
        // before finishing, the same steps as the left title button.
        MainActivity.needScan = false;
        int[] unload = {};
        postRpc("UnloadFunc", 1, unload, null, null);
        finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.left_button:
                MainActivity.needScan = false;
                int[] unload = {};
                postRpc("UnloadFunc", 1, unload, null, null);
                finish();
                // first_time is reset after finish() has been requested; the activity still runs
                // to the end of this method.
                first_time = 0;
                break;
            case R.id.video_take_photo:
                getBitmap();
                // The confirmation is shown by the background thread once the photo is written.
                break;
            case R.id.contact_button:
                ContactDialog.createDialog(getFragmentManager());
                break;
            case R.id.instruction_btn:
                NormalInstructionDialog.createDialog(
                        getFragmentManager(),
                        getString(R.string.tonypi_apirl_tag_tip));
                break;
            case R.id.hide_view:
                titleLayout.setVisibility(View.GONE);
                break;
            case R.id.bt_1:
                // Builds a full-screen dialog from its own layout each time; its button only
                // dismisses it.
                final View itemView = LayoutInflater.from(this).inflate(R.layout.dialog_tankpi_instructions, null);
                final AlertDialog builder = new AlertDialog.Builder(this,R.style.Dialog_Fullscreen)
                        .setView(itemView)
                        .create();
                Button bt1 = (Button) itemView.findViewById(R.id.bt1);
                ImageView iv1 = (ImageView) itemView.findViewById(R.id.im1);
                iv1.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(),R.drawable.tankpi_instructions_dialog));
                bt1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        builder.dismiss();
                    }
                });
                builder.show();
                break;
        }
    }

    /**
     * Sets the image and tip text for steps 1 to 5. bt1 is hidden on step 1 and shown on step 2,
     * bt2 is shown on step 4 and hidden on step 5, step 3 leaves both buttons as they were, and
     * any other value changes nothing.
     */
    private void picture(int type){
        switch (type){
            case 1:
                imageView.setImageResource(R.drawable.tonypi_7_1);
                tv1.setText(R.string.tonypi_finger_tip_1);
                bt1.setVisibility(View.GONE);
                break;
            case 2:
                imageView.setImageResource(R.drawable.tonypi_7_2);
                tv1.setText(R.string.tonypi_finger_tip_2);
                bt1.setVisibility(View.VISIBLE);
                break;
            case 3:
                imageView.setImageResource(R.drawable.tonypi_7_3);
                tv1.setText(R.string.tonypi_finger_tip_3);
                break;
            case 4:
                imageView.setImageResource(R.drawable.tonypi_7_4);
                tv1.setText(R.string.tonypi_finger_tip_4);
                bt2.setVisibility(View.VISIBLE);
                break;
            case 5:
                imageView.setImageResource(R.drawable.tonypi_7_5);
                tv1.setText(R.string.tonypi_finger_tip_5);
                bt2.setVisibility(View.GONE);
                break;
        }
    }


    /**
     * Created with the activity, scheduled once in onCreate and cancelled in onDestroy; a
     * cancelled Timer cannot be scheduled again.
     */
    Timer timerShow = new Timer();

    /**
     * Runs every 50 ms on the Timer's own thread, so it reports to the UI only through mHandler
     * messages.
     */
    private void SetTimerTaskShowHide() {

        timerShow.schedule(new TimerTask() {
            @Override
            public void run() {
                if (stopFlag) {
                    return;
                }
                // 501 ticks of 50 ms, about 25 seconds of visible title without a touch, send
                // MSG_HIDE_VIDEO_TITLE. A hidden title keeps the counter at zero so the countdown
                // starts fresh when it is shown again.
                if (titleLayout.getVisibility() == View.VISIBLE) {
                    cntTitle++;
                    if (cntTitle > 500) { //25秒
                        Message msg = new Message();
                        msg.what = MSG_HIDE_VIDEO_TITLE;
                        mHandler.sendMessage(msg);
                        cntTitle = 0;
                    }
                } else {
                    cntTitle = 0;
                }
                // MSG_SEND_TASK is sent on every tick, flipping m_TaskFlag 20 times per second.
                Message msg = new Message();
                msg.what = MSG_SEND_TASK;
                mHandler.sendMessage(msg);

                // Every sixth tick (6 × 50 ms = 300 ms) sends MSG_HALF_SECOND, which drives the
                // heartbeat count in the handler.
                timerCnt++;
                if (timerCnt >= 6) { //0.3秒
                    msg = new Message();
                    msg.what = MSG_HALF_SECOND;
                    mHandler.sendMessage(msg);
                    timerCnt = 0;
                }


            }
        }, 0, 50);
    }
}
