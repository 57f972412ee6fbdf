/*
 * Shows a robot's live camera stream in a WebView and drives a remote function on the robot
 * through HTTP RPC calls to the address passed in the launching intent. The stream and snapshots
 * come from port 8080, and LoadFunc, StartFunc, StopFunc, Heartbeat and UnloadFunc go to port
 * 9030. A Timer ticking every 50 ms posts messages to a main-thread Handler, which hides the title
 * bar after a quiet spell and sends periodic heartbeats. onResume loads the stream and the
 * function, onPause halts the timer work through stopFlag, and the back key or left button unloads
 * the function before finishing.
 */
package com.Mellador.Pi.Activity.TonyPi.TonyPiProV1;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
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
import android.widget.Toast;

import androidx.core.content.ContextCompat;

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

public class TonyPiProV1_Color_Tracking_Activity extends Activity implements View.OnTouchListener, View.OnClickListener {


    private RelativeLayout titleLayout;
    private WebView mVideoView;
    private LinearLayout videoLayout;
    /**
     * Stays empty until onCreate reads the "deviceip" extra, and every URL is built from it. If
     * the extra is absent, getStringExtra gives null and the host part of the URLs becomes the
     * text null.
     */
    private String _deviceIp = "";//小车iP
    private int first_time = 0;
    private Handler mHandler;
    private String url;
    private String urll;
    /**
     * Values for Message.what, posted to mHandler and dispatched in MsgCallBack.
     */
    public static final int MSG_HIDE_VIDEO_TITLE = 1;
    public static final int MSG_HIDE_HANDSHAKE = 2;
    public static final int MSG_SEND_TASK = 3;
    public static final int MSG_HIDE_ATTITUDE = 4;
    public static final int MSG_HALF_SECOND = 5;
    public static final int MSG_DISTANCE_UPDATA = 6;
    public static final int MSG_PLAYTYPE_SUCCESS = 7;
    public static final int MSG_PLAYTYPE_FAIL = 8;

    /**
     * Flips on every MSG_SEND_TASK, so once per 50 ms tick.
     */
    private boolean m_TaskFlag;

    TcpSocket playTypeSocket = null;
    private SwitchButton switchButton;
    /**
     * Counts timer ticks from 0 to 6, so MSG_HALF_SECOND goes out every 6 × 50 = 300 ms.
     */
    private int timerCnt = 0;
    private int Heartbeat = 0;
    /**
     * Stays 0 until the switch is used, then becomes 1 after switching on and 2 after switching
     * off. MsgCallBack uses it to pick the success toast.
     */
    private int Instruction_number = 0;
    private int selectMode = 0;
    /**
     * Holds the last selectMode confirmed by MSG_PLAYTYPE_SUCCESS, which MSG_PLAYTYPE_FAIL
     * restores.
     */
    private int selectModeBck = 0;
    /**
     * Counts ticks while the title is visible, and touches on the video reset it to 0.
     */
    private int cntTitle = 0;
    Timer timerShow = new Timer();
    /**
     * Is true from onPause until onResume, which makes each timer tick return at once. The Timer
     * thread itself keeps running until onDestroy.
     */
    private boolean stopFlag = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tonypi_color_tracking);
        Log.e("VideoActivity", "onCreate");
        // Created on the main thread, so messages posted from the Timer thread are handled where
        // views may be changed.
        mHandler = new Handler(new MsgCallBack());
        titleLayout = findViewById(R.id.titleView);
        mVideoView = findViewById(R.id.video);
        // scale the stream page to fit the screen
        double videoScreenScale = Math.min((100 * GuidanceAtivity.screenHigh / 480.0), (100 * GuidanceAtivity.screenWidth * 3 / 2688.0));
        // For example, a screen 1080 high and 2400 wide gives min(100×1080/480, 100×2400×3/2688) =
        // min(225, 267.9), so the page opens at 225%.
        mVideoView.setInitialScale((int) videoScreenScale);
        videoLayout = findViewById(R.id.video_layout);

        switchButton = findViewById(R.id.switch_button);
        switchButton.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SwitchButton view, boolean isChecked) {
                if (isChecked) {
                    // Set before the RPC, so a later MSG_PLAYTYPE_SUCCESS shows the toast for this
                    // action.
                    Instruction_number = 1;
                    postRpc("StartFunc", 1, new int[]{}, null, null);
                    Toast_xiaomi.setToast(getBaseContext(), R.string.tonypi_start_color);
                } else {
                    Instruction_number = 2;
                    postRpc("StopFunc", 1, new int[]{}, null, null);
                    Toast_xiaomi.setToast(getBaseContext(), R.string.tonypi_end_color);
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
        // Rebuilt on each resume so the stream reloads after the activity comes back to the front.
        url = "http://";
        url += _deviceIp;
        url += ":8080/?action=stream";
        Uri uri = Uri.parse(url);
        mVideoView.loadUrl(url);
        mVideoView.setBackgroundColor(Color.TRANSPARENT);
        super.onResume();
        stopFlag = false;
        // Loads the function with the single parameter 3 on every resume. UnloadFunc on leaving is
        // its counterpart.
        postRpc("LoadFunc", 1, new int[]{3}, null, null);
    }

    @Override
    protected void onPause() {
        // Closes the socket if one is open, and stopFlag makes the pending ticks do nothing while
        // paused.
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
        // Cancelled first so no later tick posts to the handler. The WebView is then blanked, its
        // cache cleared and the view destroyed.
        timerShow.cancel();
        mVideoView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
        mVideoView.clearCache(true);
        mVideoView.destroy();
        mVideoView = null;
        // Drops queued messages, such as a pending MSG_HIDE_VIDEO_TITLE, so none reaches the views
        // after destruction.
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {//点下

        } else if (event.getAction() == MotionEvent.ACTION_UP) {
        }
        // Returning false leaves the event unconsumed.
        return false;
    }

    public void setVideoViewTouch() {
        videoLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Log.d("niubility", "点点点");
                // Returning true consumes the touch. Resetting cntTitle restarts the roughly 25 s
                // countdown to hiding the title.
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

    private void getBitmap() {
        // Network and file work run off the main thread, where Android throws
        // NetworkOnMainThreadException for network access.
        new Thread() {
            public void run() {
                // Every exception is swallowed, so a failed fetch, decode or write produces no
                // message.
                try {
                    String urlre = "http://";
                    urlre += _deviceIp;
                    urlre += ":8080/?action=snapshot";
                    URL imageURL = new URL(urlre);
                    InputStream imageinputStream = imageURL.openStream();
                    if (imageinputStream != null) {
                        Bitmap bmp = BitmapFactory.decodeStream(imageinputStream);
                        imageinputStream.close();
                        // An undecodable response creates no file.
                        if (bmp == null) return;
                        SimpleDateFormat sdf = new SimpleDateFormat("HH-mm-ss");
                        String date = sdf.format(new Date(System.currentTimeMillis()));
                        // next number after the highest one already saved; with the folder absent it
                        // is 1, and the save fails silently when the file is opened.
                        int photofile_number = DisplayUtils.nextPhotoNumber(new File(MainActivity.photofile_path));
                        FileOutputStream photofile;
                        // Numbers below 10 get a leading zero, so 7 at 14-05-09 gives "IMG _07
                        // 14-05-09.jpg" and 12 gives "IMG _12  14-05-09.jpg".
                        if (photofile_number < 10) {
                            photofile = new FileOutputStream(MainActivity.photofile_path + "/" + "IMG _0" + photofile_number + "  " + date + ".jpg");
                        } else {
                            photofile = new FileOutputStream(MainActivity.photofile_path + "/" + "IMG _" + photofile_number + "  " + date + ".jpg");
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
                            // The toast is posted with runOnUiThread because this worker thread
                            // has no Looper.
                            runOnUiThread(() -> Toast.makeText(getBaseContext(), getString(R.string.video_take_photo_text) + MainActivity.photofile_path, Toast.LENGTH_LONG).show());
                        }
                    }
                } catch (Exception e) {
                }
            }
        }.start();
    }


    /**
     * Runs on the main thread and handles the codes posted by the timer task.
     */
    class MsgCallBack implements Handler.Callback {

        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_HIDE_VIDEO_TITLE: {
                    titleLayout.setVisibility(View.GONE);
                    break;
                }
                case MSG_HIDE_ATTITUDE: {

                    break;
                }
                case MSG_SEND_TASK: {
                    m_TaskFlag = !m_TaskFlag;
                    break;
                }
                case MSG_HALF_SECOND: {
                    Heartbeat = Heartbeat + 1;
                    // MSG_HALF_SECOND comes every 300 ms and the RPC fires when the count reaches
                    // 7, so a Heartbeat goes out about every 2.1 s.
                    if (Heartbeat > 6) {
                        postRpc("Heartbeat", 1, new int[]{}, null, null);
                        Heartbeat = 0;
                    }
                    break;
                }
                case MSG_DISTANCE_UPDATA: {
                    break;
                }
                case MSG_PLAYTYPE_SUCCESS: {
                    // Records the confirmed mode as the fallback for a later failure.
                    selectModeBck = selectMode;
                    switch (Instruction_number) {
                        case 0: {
                            Toast_xiaomi.setToast(getBaseContext(), R.string.play_success);
                            break;
                        }
                        case 1: {
                            Toast_xiaomi.setToast(getBaseContext(), R.string.start_tracking_gesture);
                            break;
                        }
                        case 2: {
                            Toast_xiaomi.setToast(getBaseContext(), R.string.stop_tracking_gesture);
                            break;
                        }
                    }

                    break;
                }
                case MSG_PLAYTYPE_FAIL: {
                    // Rolls selectMode back to the last confirmed value.
                    selectMode = selectModeBck;
                    Toast_xiaomi.setToast(getBaseContext(), R.string.play_fail);
                    break;
                }
            }
            return true;
        }
    }

    //robot 请求
    private void postRpc(String func, int type, int[] params_array0, String[] params_array1, float[] params_array2) {
        // The base URL is rebuilt on every call from the current _deviceIp. Every call in this
        // class passes type 1, one int array and two nulls.
        urll = "http://";
        urll += _deviceIp;
        urll += ":9030/";
        ZyNetHttps.getInstances().newBuilder(urll, func).tag(this).type(type)
                .params_array(params_array0, params_array1, params_array2).RPC();
    }

    //断开所有远程TCP
    private void disconnectAllSocket() {
        // Nulled after closing so a second onPause does not close it again.
        if (playTypeSocket != null) {
            playTypeSocket.Close();
            playTypeSocket = null;
        }
    }

    @Override
    public void onBackPressed() {
        // Clears needScan and unloads the remote function before leaving, the same steps as the
        // left button.
        MainActivity.needScan = false;
        postRpc("UnloadFunc", 1, new int[]{}, null, null);
        finish();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.contact_button: {
                ContactDialog.createDialog(getFragmentManager());
                break;
            }
            case R.id.left_button: {
                MainActivity.needScan = false;
                postRpc("UnloadFunc", 1, new int[]{}, null, null);
                finish();
                // finish only schedules the close, so this line and the break still run.
                first_time = 0;
                break;
            }
            case R.id.hide_view: {
                // Hides the title at once instead of waiting for the timer countdown.
                titleLayout.setVisibility(View.GONE);

                break;
            }
            case R.id.video_take_photo: {
                getBitmap();
                // The confirmation is shown by the background thread once the photo is written.
                break;
            }
            case R.id.bt_1: {
                View view1;
                view1 = LayoutInflater.from(this).inflate(R.layout.dialog_tankpi_instructions, null);
                // Uses a fullscreen dialog style around the inflated instructions layout, and its
                // button only dismisses the dialog.
                AlertDialog dialog = new AlertDialog.Builder(this, R.style.Dialog_Fullscreen)
                        .setView(view1)
                        .create();
                Button bt1 = (Button) view1.findViewById(R.id.bt1);
                ImageView im1 = (ImageView) view1.findViewById(R.id.im1);
                im1.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.tankpi_instructions_dialog));
                bt1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                dialog.show();
                break;
            }
        }
    }

    private void SetTimerTaskShowHide() {
        // Starts with no delay and repeats every 50 ms on the Timer's own thread. View changes are
        // handed to mHandler as messages.
        timerShow.schedule(new TimerTask() {
            @Override
            public void run() {
                if (stopFlag) {
                    return;
                }

                if (titleLayout.getVisibility() == View.VISIBLE) {
                    cntTitle = cntTitle + 1;
                    // More than 500 ticks means 501 × 50 ms, about 25 s without a touch.
                    if (cntTitle > 500) {
                        Message msg = new Message();
                        msg.what = MSG_HIDE_VIDEO_TITLE;
                        mHandler.sendMessage(msg);
                        cntTitle = 0;
                    }
                } else {
                    cntTitle = 0;
                }

                // Sent on every tick, so m_TaskFlag flips every 50 ms.
                Message msg = new Message();
                msg.what = MSG_SEND_TASK;
                mHandler.sendMessage(msg);

                timerCnt++;
                if (timerCnt >= 6) {
                    Message msg1 = new Message();
                    msg1.what = MSG_HALF_SECOND;
                    mHandler.sendMessage(msg1);
                    timerCnt = 0;
                }
            }
        }, 0, 50);
    }

}
