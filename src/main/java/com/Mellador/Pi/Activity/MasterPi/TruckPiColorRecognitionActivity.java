/*
 * Shows a device's MJPEG video in a WebView and drives a remote color-recognition function through
 * RPC calls to the same host on port 9030. onResume loads the stream and sends LoadFunc, the
 * switch sends StartFunc or StopFunc, and onPause, onDestroy and the left button send UnloadFunc.
 * A 50 ms Timer on its own thread posts messages to the main-thread Handler, which hides the title
 * bar, sends heartbeats and replays LoadFunc after a later resume. stopFlag idles the timer's work
 * between onPause and onResume, and photos are fetched from the stream's snapshot URL on a
 * separate thread.
 */
package com.Mellador.Pi.Activity.MasterPi;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.Mellador.Pi.Activity.TonyPi.Tonypi_Set_Threshold_Activity;
import com.Mellador.Pi.GuidanceAtivity;
import com.Mellador.Pi.MainActivity;
import com.Mellador.Pi.R;
import com.Mellador.Pi.utils.DisplayUtils;
import com.Mellador.Pi.widget.ContactDialog;
import com.deng.netlibrary.netLib.ZyNetHttps;
import com.suke.widget.SwitchButton;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class TruckPiColorRecognitionActivity extends Activity implements View.OnClickListener {
    /**
     * Message codes handled by MsgCallBack; MSG_HALF_SECOND is also passed as the RPC type in most
     * postRpc calls.
     */
    public final static int MSG_HIDE_VIDEO_TITLE = 1;
    public final static int MSG_SEND_LOAD = 2;
    public final static int MSG_SEND_TASK = 3;
    public final static int MSG_HIDE_ATTITUDE = 4;
    public final static int MSG_HALF_SECOND = 5;
    public final static int MSG_DISTANCE_UPDATA = 6;
    public final static int MSG_PLAYTYPE_SUCCESS = 7;
    public final static int MSG_PLAYTYPE_FAIL = 8;
    /**
     * Host from the "deviceip" extra; every stream, snapshot and RPC URL is built from it, and it
     * is handed on to the threshold screen.
     */
    private String _deviceIp = "";
    private WebView mVideoView;

    private SwitchButton switchButton;
    private LinearLayout videoLayout;
    /**
     * True only until the first onResume, which sends LoadFunc at once; later resumes defer it
     * through delaySendLoad.
     */
    private boolean firstCreate = true;

    /**
     * Counts 50 ms ticks; each 10th tick becomes one MSG_HALF_SECOND message, so one is posted per
     * 500 ms.
     */
    private int timerCnt = 0;

    /**
     * Counts MSG_HALF_SECOND messages; the sixth sends a Heartbeat RPC and resets to 0, so one
     * goes out every 6 × 0.5 s = 3 s while the timer runs.
     */
    private int Heartbeat = 0;
    private boolean m_TaskFlag;
    /**
     * Built in onCreate with the main thread's looper, so messages posted from the timer thread
     * are handled on the main thread, where views may be changed.
     */
    private Handler mHandler;

    private RelativeLayout titleLayout;

    private TextView startFuncTv;
    private TextView titleText;
    private TextView instructionText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_switch_button_share_layout);
        mHandler = new Handler(new MsgCallBack());
        Intent intent = getIntent();
        _deviceIp = intent.getStringExtra("deviceip");

        titleLayout = findViewById(R.id.titleView);

        mVideoView = findViewById(R.id.video);
        // The smaller of two zoom percentages is used: for a 1920 × 1080 screen, h = 100 × 1080 /
        // 480 = 225 and w = 100 × 1920 × 7 / 5760 ≈ 233, so the initial scale is 225.
        double h = 100 * GuidanceAtivity.screenHigh / 480.0;
        double w = 100 * GuidanceAtivity.screenWidth * 7 / 5760.0;
        double scale = Math.min(h, w);

        mVideoView.setInitialScale((int) scale);
        // Returning true consumes the touch, so the WebView itself never sees it; a touch only
        // shows the title bar and restarts its hide countdown.
        mVideoView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                titleLayout.setVisibility(View.VISIBLE);
                cntTitle = 0;
                return true;
            }
        });
        startFuncTv = (TextView) findViewById(R.id.start_func);
        startFuncTv.setText(R.string.start_recognition2);
        titleText = (TextView) findViewById(R.id.title_text);
        titleText.setText(R.string.armpi_mini_color_recognition);
        instructionText = (TextView) findViewById(R.id.instruction_text);
        instructionText.setText(R.string.color_recognition_tips);

        videoLayout = (LinearLayout) findViewById(R.id.video_layout);
        switchButton = (SwitchButton) findViewById(R.id.switch_button);
        switchButton.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SwitchButton view, boolean isChecked) {
                // Only the RPC is sent here; the switch state is read again by MSG_SEND_LOAD to
                // restart recognition after a later resume.
                if (isChecked) {//turn ON
                    postRpc("StartFunc", MSG_HALF_SECOND, null, null, null);
                    Toast.makeText(getBaseContext(), R.string.start_recognition, Toast.LENGTH_SHORT).show();
                } else {//turn OFF
                    postRpc("StopFunc", MSG_HALF_SECOND, null, null, null);
                    Toast.makeText(getBaseContext(), R.string.stop_recognition, Toast.LENGTH_SHORT).show();
                }
            }
        });

        setVideoViewTouch();
        SetTimerTaskShowHide();
    }

    @Override
    protected void onResume() {

        // The stream is reloaded on every resume, since onPause does not keep it running on the
        // device side.
        String url = "http://" + _deviceIp;
        url = url + ":8080/?action=stream?dummy=param.mjpg";
        mVideoView.loadUrl(url);
        stopFlag = false;
        // On the first resume LoadFunc with argument 2 is sent now; on later ones the timer sends
        // it about 1 s later, after the UnloadFunc from onPause.
        if (firstCreate) {
            firstCreate = false;
            int[] param = {2};
            postRpc("LoadFunc", 1, param, null, null);
        } else {
            delaySendLoad = true;
        }

        super.onResume();
    }

    @Override
    protected void onPause() {

        // Makes the timer task return at once until onResume clears the flag; the Timer itself
        // keeps running.
        stopFlag = true;
        postRpc("UnloadFunc", MSG_HALF_SECOND, null, null, null);
        super.onPause();
    }

    @Override
    protected void onStop() {
        stopFlag = true;
        super.onStop();
    }

    @Override
    protected void onDestroy() {


        stopFlag = true;
        postRpc("UnloadFunc", MSG_HALF_SECOND, null, null, null);
        // Blank content is loaded and the cache cleared before destroy(), and the field is nulled
        // so later code cannot reach the destroyed view.
        mVideoView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
        mVideoView.clearCache(true);
        mVideoView.destroy();
        mVideoView = null;
        // Cancelling the timer and then dropping queued messages keeps any pending tick or message
        // from touching views after destruction.
        timerShow.cancel();
        mHandler.removeCallbacksAndMessages(null);


        super.onDestroy();
    }


    /* post by rpc，
     * @param functionName-futcion name*
     * @param type－rpc type《-- receive msg type
     * @param param_int_array 《--- int array
     * @param param_String_array 《---string array
     * @param param_float_array《--- float array */
    private void postRpc(String functionName, int type, int[] param_int_array, String[] param_String_array, float[] param_float_array) {
        // The RPC endpoint is the same host as the stream, on port 9030; any of the three argument
        // arrays may be null, as most callers pass.
        String url = "http://" + _deviceIp;
        url = url + ":9030/";
        ZyNetHttps.getInstances().newBuilder(url, functionName).tag(this).type(type).params_array(param_int_array, param_String_array, param_float_array).RPC();
    }


    public void setVideoViewTouch() {
        // Touches on the layout around the video behave like touches on the video itself.
        videoLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                titleLayout.setVisibility(View.VISIBLE);
                cntTitle = 0;
                return true;
            }
        });
    }

    class MsgCallBack implements Handler.Callback {
        @Override
        public boolean handleMessage(Message msg) {
            // Runs on the main thread; every message is reported as handled, including unknown
            // codes.
            int ncmd = msg.what;

            switch (ncmd) {
                case MSG_HIDE_VIDEO_TITLE:
                    titleLayout.setVisibility(View.GONE);
                    break;
                case MSG_SEND_LOAD:
                    // Replays the load that onResume deferred, then restarts recognition if the
                    // switch was left on, as onPause unloaded it.
                    int[] param = {2};
                    postRpc("LoadFunc", 1, param, null, null);
                    if (switchButton.isChecked()) {
                        postRpc("StartFunc", MSG_HALF_SECOND, null, null, null);
                    }
                    break;
                case MSG_SEND_TASK:
                    m_TaskFlag = !m_TaskFlag;
                    break;

                case MSG_PLAYTYPE_SUCCESS:
                    // A success keeps the current mode as the backup; a failure restores the last
                    // backup.
                    selectModeBck = selectMode;
                    break;
                case MSG_PLAYTYPE_FAIL:
                    selectMode = selectModeBck;
                    break;
                case MSG_HALF_SECOND:
                    // Increments per half-second message; see the Heartbeat field for the 3 s
                    // cycle.
                    Heartbeat++;
                    if (Heartbeat > 5) {
                        Log.d("hiwonder2", "color recognize heartbeat");
                        postRpc("Heartbeat", MSG_HALF_SECOND, null, null, null);
                        Heartbeat = 0;
                    }
                    break;
                default:
                    break;
            }
            return true;
        }
    }

    /**
     * Ticks the title bar has been visible; touches reset it to 0.
     */
    private int cntTitle = 0;
    Timer timerShow = new Timer();
    /**
     * Read by the timer thread and written by the main thread in the lifecycle methods.
     */
    private boolean stopFlag = false;

    private void SetTimerTaskShowHide() {
        // Runs first at once and then every 50 ms on the Timer's own thread, so it only counts and
        // posts messages, except for reading the title bar's visibility.
        timerShow.schedule(new TimerTask() {
            @Override
            public void run() {

                if (stopFlag == true) return;

                // After 501 visible ticks, about 25 s, a hide message is posted; while hidden the
                // count stays at 0.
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

                // Posted on every tick, toggling m_TaskFlag 20 times a second.
                Message msg = new Message();
                msg.what = MSG_SEND_TASK;
                mHandler.sendMessage(msg);


                timerCnt++;
                if (timerCnt >= 10) {
                    msg = new Message();
                    msg.what = MSG_HALF_SECOND;
                    mHandler.sendMessage(msg);
                    timerCnt = 0;
                }

                // send LoadFunc again a while after resuming
                if (delaySendLoad) {
                    // After 21 ticks, about 1.05 s, a single MSG_SEND_LOAD is posted and the flag
                    // cleared, so the reload is sent once per resume.
                    timerURL++;
                    if (timerURL > 20) {
                        msg = new Message();
                        msg.what = MSG_SEND_LOAD;
                        mHandler.sendMessage(msg);
                        delaySendLoad = false;
                        timerURL = 0;
                    }
                }
            }
        }, 0, 50);
    }


    private void savePicture() {
        String str;
        // Hours, minutes and seconds only, so names stay distinct through the index, not the time.
        SimpleDateFormat formatter = new SimpleDateFormat("HH-mm-ss");
        Date date = new Date(System.currentTimeMillis());
        str = (formatter.format(date));
        // Names look like "IMG _07  10-15-30.jpg". The text between the first "_" and the first
        // double space is the index, so 07 gives 8 next. Files of other names are skipped.
        int xuhao = DisplayUtils.nextPhotoNumber(new File(MainActivity.photofile_path));
        String strFileName = MainActivity.photofile_path;
        // The index is always written after "_0", so 7 gives "IMG _07" and 12 gives "IMG _012".
        String picturefile = strFileName + "/" + "IMG _0" + xuhao + "  " + str + ".jpg";
        FileOutputStream stream = null;

        // Captures the whole window through the drawing cache, then crops out the video's
        // on-screen rectangle.
        View view = getWindow().getDecorView();
        view.setDrawingCacheEnabled(true);
        view.buildDrawingCache();
        Bitmap bmp = view.getDrawingCache();
        Rect frame = new Rect();
        getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);

        int[] loc = new int[2];
        mVideoView.getLocationOnScreen(loc);

        try {
            // createBitmap throws IllegalArgumentException if the crop rectangle falls outside the
            // captured bitmap; that case is caught below and nothing is written.
            Bitmap bitmap = Bitmap.createBitmap(bmp, loc[0], loc[1], mVideoView.getWidth(), mVideoView.getHeight());
            stream = new FileOutputStream(picturefile);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e1) {
        } finally {
            // The drawing cache is released whether or not the save succeeded.
            view.destroyDrawingCache();
        }

    }

    private int selectMode = 0;
    private int selectModeBck = 0;


    /**
     * Runs off the main thread because Android forbids network access there. Any failure,
     * including a null decode, is swallowed and nothing is saved.
     */
    private void getBitmap() {
        new Thread() {
            @Override
            public void run() {
                try {
                    String url = "http://" + _deviceIp;
                    // Fetches one frame from the device rather than capturing the screen, so
                    // overlays are not in the photo.
                    url = url + ":8080/?action=snapshot";
                    URL myFileUrl = new URL(url);
                    InputStream is = myFileUrl.openStream();
                    if (is != null) {
                        Bitmap bmp = BitmapFactory.decodeStream(is);
                        is.close();
                        if (bmp == null) {
                            return;
                        }

                        String str;
                        SimpleDateFormat formatter = new SimpleDateFormat("HH-mm-ss");
                        Date date = new Date(System.currentTimeMillis());
                        str = (formatter.format(date));
                        int xuhao = DisplayUtils.nextPhotoNumber(new File(MainActivity.photofile_path));
                        String strFileName = MainActivity.photofile_path;

                        FileOutputStream photofile;
                        // Keeps two-digit indices: 7 becomes "IMG _07", while 12 stays "IMG _12".
                        if (xuhao < 10) {
                            photofile = new FileOutputStream(strFileName + "/" + "IMG _0" + xuhao + "  " + str + ".jpg");
                        } else {
                            photofile = new FileOutputStream(strFileName + "/" + "IMG _" + xuhao + "  " + str + ".jpg");
                        }

                        if (photofile != null) {
                            bmp.compress(Bitmap.CompressFormat.JPEG, 100, photofile);
                            // Flush and close are tried separately, so a failed flush still lets
                            // the file be closed.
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
                            // Toast must be shown from the main thread, so it is posted there with
                            // the folder path appended to the message.
                            runOnUiThread(() -> Toast.makeText(getBaseContext(), getString(R.string.video_take_photo_text) + MainActivity.photofile_path, Toast.LENGTH_LONG).show());


                        }
                    }
                } catch (Exception e) {
                }
            }
        }.start();
    }

    /**
     * Ticks counted since delaySendLoad was set; reset to 0 once the deferred load is posted.
     */
    private int timerURL = 0;
    /**
     * Set by every resume after the first, and cleared by the timer when it posts MSG_SEND_LOAD.
     */
    private boolean delaySendLoad = false;

    @Override
    public void onBackPressed() {

        // No RPC is sent here; finishing leads to onPause, which sends UnloadFunc.
        finish();
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.left_button:

                // UnloadFunc is sent here and once more by onPause when finish() takes effect.
                postRpc("UnloadFunc", MSG_HALF_SECOND, null, null, null);
                finish();
                break;
            case R.id.hide_view:
                titleLayout.setVisibility(View.GONE);
                break;
            case R.id.video_take_photo:
                getBitmap();
                // The confirmation is shown by the background thread once the photo is written.
                break;
             case R.id.goto_threshold_btn:
                    Intent intent = new Intent();
                    // Uses the same "deviceip" extra key that onCreate reads, so the threshold
                    // screen talks to the same device.
                    intent.putExtra("deviceip", _deviceIp);
                    intent.setClass(getBaseContext(), Tonypi_Set_Threshold_Activity.class);
                    startActivity(intent);
                    break;
            case R.id.contact_button:
                ContactDialog.createDialog(getFragmentManager());
                break;
            default:
                break;
        }
    }
}
