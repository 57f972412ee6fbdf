/*
 * Shows a live camera stream from a networked device in a WebView and drives a gesture-tracking
 * function on that device through RPC calls to port 9030 of the same address. On resume the stream
 * is loaded from port 8080 and the function is loaded with parameter 4. A switch starts or stops
 * tracking, and the back or left button unloads the function before finishing. A 50 ms timer posts
 * messages to a main-thread handler, which auto-hides the title bar and sends periodic heartbeats.
 * A photo button saves a JPEG snapshot from the device on a worker thread.
 */
package com.Mellador.Pi.Activity.TankPi;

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
import com.Mellador.Pi.component.HandShake;
import com.Mellador.Pi.connect.TcpSocket;
import com.Mellador.Pi.utils.DisplayUtils;
import com.Mellador.Pi.utils.Toast_xiaomi;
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

public class TankPi_Gesture_Recognition_Activity extends Activity implements View.OnTouchListener, View.OnClickListener, HandShake.DirectionListener {
    /**
     * Filled from the "deviceip" intent extra in onCreate, and used as the host for both the
     * stream and the RPC URLs.
     */
    private String _deviceIp = "";
    private WebView mVideoView;
    private RelativeLayout titleLayout;
    private FileOutputStream photofile;
    private Bitmap bmp;
    private Handler mHandler;
    /**
     * Flipped by each MSG_SEND_TASK message, so it alternates roughly every 50 ms while the timer
     * runs.
     */
    private boolean m_TaskFlag;
    private int first_time = 0;

    private LinearLayout videoLayout;
    TcpSocket playTypeSocket = null;


    /**
     * Timer ticks since the last MSG_HALF_SECOND; it resets at 6, so that message fires every 6 ×
     * 50 ms = 300 ms.
     */
    private int timerCnt = 0;
    /**
     * Counts MSG_HALF_SECOND messages; a heartbeat RPC goes out on the 7th, about every 7 × 300 ms
     * = 2.1 s.
     */
    private int Heartbeat = 0;
    /**
     * Records which request was sent last (0 none, 1 start, 2 stop), so that MSG_PLAYTYPE_SUCCESS
     * shows the matching toast.
     */
    private int Instruction_number=0;
    private SwitchButton switchButton;


    /**
     * On MSG_PLAYTYPE_SUCCESS, selectModeBck takes the current selectMode; on MSG_PLAYTYPE_FAIL,
     * selectMode is rolled back to it.
     */
    private int selectMode = 0;
    private int selectModeBck = 0;
    /**
     * Timer ticks the title bar has stayed visible; a touch on the video resets it to keep the bar
     * shown.
     */
    private int cntTitle = 0;
    private boolean startCntFlag = false;
    private int timerCntButton = 0;
    /**
     * Single timer thread that runs the show/hide task; it is cancelled in onDestroy.
     */
    Timer timerShow = new Timer();
    /**
     * Set in onPause so the timer task returns early and posts nothing while the activity is not
     * in front.
     */
    private boolean stopFlag = false;


    private String url;
    private String urll;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tankpi_gesture_recognition);
        Log.e("VideoActivity","onCreate");

        mHandler = new Handler(new MsgCallBack());
        titleLayout = (RelativeLayout) findViewById(R.id.titleView);
        mVideoView = (WebView) findViewById(R.id.video);
        videoLayout = (LinearLayout) findViewById(R.id.video_layout);

        // Two candidate zoom percentages come from screen height against 480 and from width × 2.8
        // against 3200. For example, height 1080 and width 1920 give 108000 / 480 = 225 and 537600
        // / 3200 = 168.
        double xx = (double) GuidanceAtivity.screenHigh * 100;
        double yy = (double) GuidanceAtivity.screenWidth * 100 * 2.8;
        int zoom1 = (int) (xx / 480);
        int zoom2 = (int) (yy / 3200);
        // scale the stream to fit the smaller of the two screen ratios
        mVideoView.setInitialScale(Math.min(zoom1, zoom2));

        switchButton = (SwitchButton) findViewById(R.id.switch_button);
        switchButton.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SwitchButton view, boolean isChecked) {
                // Sets Instruction_number before posting, so a later success message can report
                // start or stop tracking.
                if (isChecked) {
                    Instruction_number = 1;
                    int[] i_array_1 = {};
                    postRpc("StartFunc", 1, i_array_1, null, null);
                } else {
                    Instruction_number = 2;
                    int[] i_array_1 = {};
                    postRpc("StopFunc", 1, i_array_1, null, null);
                }
            }
        });


        Intent intent = getIntent();
        _deviceIp = intent.getStringExtra("deviceip");
        setVideoViewTouch();
        SetTimerTaskShowHide();


    }

    @Override
    protected void onResume() {
        Log.e("VideoActivity","onResume");
        url = "http://";
        url += _deviceIp;
        url += ":8080/?action=stream";
        // The stream is reloaded on every resume, because onPause tears down the connection state.
        mVideoView.loadUrl(url);
        // Colour 0 is fully transparent, so the layout behind shows until frames arrive.
        mVideoView.setBackgroundColor(0);
        super.onResume();
        // Cleared after super.onResume so the timer task starts posting title and heartbeat
        // messages again.
        stopFlag = false;

        int param = 4;
        int[] i_array = {param};
        // Asks the device to load function 4; onBackPressed and the left button send the matching
        // UnloadFunc.
        postRpc("LoadFunc", 1, i_array, null, null);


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
        // The timer is cancelled first so no new messages are queued while the WebView is being
        // torn down.
        timerShow.cancel();

        // Loading an empty page stops the stream before the cache is cleared and the view
        // destroyed.
        mVideoView.loadDataWithBaseURL(null,"","text/html","utf-8",null);
        mVideoView.clearCache(true);
        mVideoView.destroy();
        mVideoView = null;

        // Drops any queued messages so none is handled after the activity is destroyed.
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    public static final int MSG_HIDE_VIDEO_TITLE = 1;
    public static final int MSG_HIDE_HANDSHAKE = 2;
    public static final int MSG_SEND_TASK = 3;
    public static final int MSG_HIDE_ATTITUDE = 4;
    public static final int MSG_HALF_SECOND = 5;
    public static final int MSG_DISTANCE_UPDATA = 6;
    public static final int MSG_PLAYTYPE_SUCCESS = 7;
    public static final int MSG_PLAYTYPE_FAIL = 8;

    /**
     * Runs on the main thread, so it may touch views that the timer thread must not touch
     * directly.
     */
    class MsgCallBack implements Handler.Callback {

        @Override
        public boolean handleMessage(Message msg) {


            // Every case returns true, so no message is passed on to the Handler's own
            // handleMessage.
            switch (msg.what) {
                case MSG_SEND_TASK:
                    m_TaskFlag = !m_TaskFlag;
                    break;
                case MSG_PLAYTYPE_SUCCESS:
                    selectModeBck = selectMode;
                    switch (Instruction_number){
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
                case MSG_HIDE_VIDEO_TITLE:
                    titleLayout.setVisibility(View.GONE);
                    break;
                case MSG_HALF_SECOND:
                    Heartbeat++;
                    // Heartbeat is reset right after sending, so the count starts again from zero.
                    if (Heartbeat > 6) {
                        int[] i_array = {};
                        postRpc("Heartbeat", 1, i_array, null, null);
                        Heartbeat = 0;
                    }
                    break;

                default:
                    break;
            }
            return true;
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Down and up only reset the press counter and flag; returning false lets the view still
        // handle the touch itself.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            startCntFlag = true;
            timerCntButton = 0;
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            startCntFlag = false;
            timerCntButton = 0;
        }
        return false;
    }

    private int touchViewId = -1;

    @Override
    public synchronized void onDirection(int direction) {
        if (touchViewId != R.id.hand_shake) {
            if (touchViewId > 0) {
                return;
            }
            touchViewId = R.id.hand_shake;
        }
    }

    public void setVideoViewTouch() {
        videoLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                Log.d("niubility", "点点点");
                // Any touch on the video shows the title bar and restarts its 25 s auto-hide
                // count; returning true consumes the touch.
                titleLayout.setVisibility(View.VISIBLE);
                cntTitle = 0;
                return true;
            }
        });
    }

    private void getBitmap() {
        // Network and file work run off the main thread. Locking on the class object lets only one
        // snapshot run at a time.
        new Thread() {
            @Override
            public void run() {
                synchronized (TankPi_Gesture_Recognition_Activity.class) {
                try {
                    String httppPrefix = "http://";
                    String deviceIp = _deviceIp;
                    String postfix = ":8080/?action=snapshot";
                    String urll = httppPrefix + deviceIp + postfix;
                    URL url = new URL(urll);
                    InputStream is = url.openStream();
                    if (is != null) {
                        bmp = BitmapFactory.decodeStream(is);
                        is.close();
                        // A stream that cannot be decoded ends the thread with no file written and
                        // no message shown.
                        if (bmp == null) {
                            return;
                        }
                        String sceneLabel = new SimpleDateFormat("HH-mm-ss").format(new Date(System.currentTimeMillis()));
                        // next photo number follows the highest one already saved; a missing
                        // directory or a name without "_" and a double space is skipped.
                        int sceneTemp = DisplayUtils.nextPhotoNumber(new File(MainActivity.photofile_path));
                        // Numbers below 10 are zero-padded to two digits, so number 7 at 12:30:05
                        // gives "IMG _07  12-30-05.jpg".
                        if (sceneTemp < 10) {
                            photofile = new FileOutputStream(MainActivity.photofile_path + "/IMG _0" + sceneTemp + "  " + sceneLabel + ".jpg");
                        } else {
                            photofile = new FileOutputStream(MainActivity.photofile_path + "/IMG _" + sceneTemp + "  " + sceneLabel + ".jpg");
                        }
                        if (photofile != null) {
                            // Quality 100 is the highest JPEG setting; flush and close are each
                            // tried separately, so a failed flush still closes the file.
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
                            // Toast is shown through runOnUiThread because this code runs on the
                            // worker thread.
                            runOnUiThread(() -> Toast.makeText(getBaseContext(), getResources().getString(R.string.video_take_photo_text) + MainActivity.photofile_path, Toast.LENGTH_LONG).show());
                        }
                    }
                } catch (Exception e2) {
                }
                }
            }
        }.start();
    }

    private void postRpc(String module, int paraLen, int[] i_array,
                         String[] str_array, float[] f_array) {
        // The RPC URL is rebuilt on each call from _deviceIp, so it follows whatever address the
        // intent supplied.
        urll = "http://";
        urll += _deviceIp;
        urll += ":9030/";
        // The activity is passed as the request tag and paraLen as the call type; the three arrays
        // go to params_array as given.
        ZyNetHttps.getInstances().newBuilder(urll, module)
                .tag(TankPi_Gesture_Recognition_Activity.this).type(paraLen)
                .params_array(i_array, str_array, f_array).RPC();
    }

    private void disconnectAllSocket() {
        if (playTypeSocket != null) {
            playTypeSocket.Close();
            playTypeSocket = null;
        }
    }

    @Override
    public void onBackPressed() {
        // needScan is set to false before finishing, together with the unload request that
        // releases the function loaded in onResume.
        MainActivity.needScan = false;
        int[] i_array = {};
        postRpc("UnloadFunc", 1, i_array, null, null);
        finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.left_button:
                MainActivity.needScan = false;
                int[] i_array = {};
                postRpc("UnloadFunc", 1, i_array, null, null);
                finish();
                first_time = 0;
                break;
            case R.id.video_take_photo:
                getBitmap();
                // The confirmation is shown by the background thread once the photo is written.
                break;
            case R.id.hide_view:
                titleLayout.setVisibility(View.GONE);
            default:
                break;
        }
    }

    /**
     * The task runs every 50 ms from the start. The title bar hides after cntTitle passes 500
     * ticks, about 25 s of visibility.
     */
    private void SetTimerTaskShowHide() {
        TimerTask task = new TimerTask() {
            public void run() {

                if (stopFlag) {
                    return;
                }
                // Reads the view's visibility from the timer thread; the actual hiding is sent to
                // the handler as MSG_HIDE_VIDEO_TITLE.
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

                // One MSG_SEND_TASK is posted on every tick, before the slower half-second count
                // is advanced.
                Message messageL = new Message();
                messageL.what = MSG_SEND_TASK;
                mHandler.sendMessage(messageL);

                timerCnt++;
                if (timerCnt >= 6) {
                    Message message = new Message();
                    message.what = MSG_HALF_SECOND;
                    mHandler.sendMessage(message);
                    timerCnt = 0;
                }
            }
        };
        timerShow.schedule(task, 0, 50);
    }
}
