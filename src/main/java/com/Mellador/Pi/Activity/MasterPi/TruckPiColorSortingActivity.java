/*
 * Runs a color-sorting screen for the device whose address comes in the "deviceip" extra. It shows
 * the device's camera stream from port 8080 in a WebView and sends RPC calls to port 9030 through
 * ZyNetHttps without reading any reply. The switch starts sorting with StartFunc and a
 * ColorSorting call for red, green and blue, and stops it with StopFunc. LoadFunc is sent on the
 * first resume and UnloadFunc on pause and destroy. A 50 ms Timer only counts ticks and posts
 * messages to mHandler, whose MsgCallBack makes the view changes and RPCs; stopFlag halts that
 * work while the activity is not in front.
 */
package com.Mellador.Pi.Activity.MasterPi;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class TruckPiColorSortingActivity extends Activity implements View.OnClickListener{

    /**
     * Set from the "deviceip" extra in onCreate; every stream, snapshot and RPC URL is built from
     * it.
     */
    private String _deviceIp = "";
    public static final int MSG_HIDE_VIDEO_TITLE = 1;
    public static final int MSG_SEND_LOAD = 2;
    public static final int MSG_SEND_TASK = 3;
    public static final int MSG_HIDE_ATTITUDE = 4;
    public static final int MSG_HALF_SECOND = 5;
    public static final int MSG_DISTANCE_UPDATA = 6;
    public static final int MSG_PLAYTYPE_SUCCESS = 7;
    public static final int MSG_PLAYTYPE_FAIL = 8;
    private Handler mHandler;
    private WebView mVideoView;
    private RelativeLayout titleLayout;
    private TextView instructionText;
    private SwitchButton switchButton;
    private LinearLayout videoLayout;
    private Bitmap bmp;
    private FileOutputStream photofile;

    /**
     * Counts 50 ms ticks up to 10, so MSG_HALF_SECOND is posted every 500 ms.
     */
    private int timerCnt = 0;

    /**
     * Counts half-second messages; passing 5 means every sixth one, so a Heartbeat RPC goes out
     * about every 3 seconds.
     */
    private int Heartbeat = 0;
    private boolean m_TaskFlag = false;
    private int selectMode = 0;
    private int selectModeBck = 0;

    /**
     * Ticks the title bar has stayed visible. A touch resets it to 0, and the timer hides the bar
     * when it passes 500, about 25 seconds later.
     */
    private int cntTitle = 0;
    Timer timerShow = new Timer();
    /**
     * True from pause until the next resume; while set, each timer tick returns without counting
     * or posting anything.
     */
    private boolean stopFlag = false;

    /**
     * Ticks since a deferred reload was requested; the reload is posted when it passes 20, about
     * 1.05 seconds after resume.
     */
    private int timerURL = 0;
    /**
     * Marks the first resume, which loads the function at once; every later resume defers the load
     * through the timer instead.
     */
    private boolean firstCreate = true;
    private boolean delaySendLoad = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_truckpi_color_sorting_layout);
        // The Handler binds to the looper of the thread running onCreate, so MsgCallBack runs
        // there even when the timer thread posts the message.
        mHandler  = new Handler(new TruckPiColorSortingActivity.MsgCallBack());
        _deviceIp = this.getIntent().getStringExtra("deviceip");

        titleLayout = (RelativeLayout) findViewById(R.id.titleView);
        mVideoView = (WebView) findViewById(R.id.video);

        // The initial zoom percentage is the smaller of two fits. For example, screenHigh 1080
        // gives 225 and screenWidth 1920 gives about 233.3, so the scale is 225.
        double sw = 100.0 * GuidanceAtivity.screenHigh / 480.0;
        double sh = 7.0 * 100.0 * GuidanceAtivity.screenWidth / 5760.0;
        double scale = Math.min(sw,sh);
        mVideoView.setInitialScale((int) scale);

        // A touch on the stream shows the title bar and restarts its hide countdown; returning
        // true consumes the event.
        mVideoView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                titleLayout.setVisibility(View.VISIBLE);
                cntTitle = 0;
                return true;
            }
        });
        videoLayout = findViewById(R.id.video_layout);
        instructionText = (TextView) findViewById(R.id.instruction_text);
        instructionText.setText(R.string.truckpi_color_sorting_tips);
        switchButton = (SwitchButton) findViewById(R.id.switch_button);
        switchButton.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SwitchButton view, boolean isChecked) {
                // Turning on sends StartFunc before ColorSorting with the three color names as
                // string parameters, and MSG_SEND_LOAD repeats this pair after a reload.
                if (isChecked) {
                    postRpc("StartFunc", 5, null, null, null);
                    String[] roi={"red", "green", "blue"};
                    postRpc("ColorSorting", 2, null, roi, null);
                    Toast.makeText(getBaseContext(), R.string.start_sorting, Toast.LENGTH_SHORT).show();
                }else {
                    postRpc("StopFunc", 5, null, null, null);
                    Toast.makeText(getBaseContext(), R.string.stop_sorting, Toast.LENGTH_SHORT).show();
                }
            }
        });
        setVideoViewTouch();
        SetTimerTaskShowHide();
    }

    @Override
    protected void onResume() {
        String url = "http://" + _deviceIp;
        // The page's base address is the device itself on port 8080. The stream is reloaded on
        // every resume, so it restarts after the activity comes back to the front.
        String videoURL = url + ":8080/?action=stream?dummy=param.mjpg";
        mVideoView.loadUrl(videoURL);
        stopFlag = false;
        // Later resumes follow an onPause that sent UnloadFunc, so the load must be repeated. It
        // is deferred to the timer, which also restores sorting if the switch is still on.
        if(firstCreate){
            firstCreate = false;
            final int[] type = {3};
            postRpc("LoadFunc", 1, type, null, null);
        }else{
            delaySendLoad = true;
        }
        super.onResume();
    }

    @Override
    protected void onPause() {
        stopFlag = true;
        postRpc("UnloadFunc", 5, null, null, null);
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
        postRpc("UnloadFunc", 5, null, null, null);
        // Blanking the page before destroy stops the stream, and mVideoView is nulled so the view
        // is not used again.
        mVideoView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
        mVideoView.clearCache(true);
        mVideoView.destroy();
        mVideoView = null;

        // Cancelling the timer and clearing queued messages keeps late ticks from touching views
        // after destroy.
        timerShow.cancel();
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * Sends a fire-and-forget RPC named method to port 9030, tagged with this activity. Tag goes
     * to the library as the request type, and each parameter array may be null.
     */
    private void postRpc(String method,int Tag, int[] intParams, String[] strParams, float[] floatParams){
        String url = "http://" + _deviceIp;
        String fullUrl = url+":9030/";

        ZyNetHttps.getInstances().newBuilder(fullUrl,method)
                .tag(this)
                .type(Tag)
                .params_array(intParams,strParams,floatParams)
                .RPC();
    }

    /**
     * Gives the whole video layout the same touch handling as the stream view, so touches around
     * the video also bring back the title bar.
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
    }

    /**
     * Saves a device snapshot on a worker thread. Any exception, such as a failed download, ends
     * the thread with nothing saved.
     */
    private void getBitmap() {
        // The download and file write run off the main thread. The result goes to the shared bmp
        // field, and the file stream to photofile.
        new Thread() {
            public void run() {
                try {
                    String url = "http://" + _deviceIp;
                    String imageURL = url + ":8080/?action=snapshot";

                    URL myFileURL = new URL(imageURL);
                    InputStream inputStream = myFileURL.openStream();
                    if (inputStream != null) {
                        bmp = BitmapFactory.decodeStream(inputStream);
                        inputStream.close();
                        // A stream that does not decode as an image ends the thread without
                        // creating a file.
                        if (bmp == null) {
                            return;
                        }
                        String saveTime = new SimpleDateFormat("HH-mm-ss").format(new Date(System.currentTimeMillis()));

                        // The new index is one above the highest "IMG _NN  ..." number found, so
                        // with 07 and 12 present the next photo is 13. Names that do not fit are
                        // skipped; an empty or missing folder gives 1.
                        int photoIndex = DisplayUtils.nextPhotoNumber(new File(MainActivity.photofile_path));
                        // Indexes below 10 get a leading zero, so index 7 at 12:30:05 is written
                        // as "IMG _07  12-30-05.jpg".
                        if (photoIndex < 10){
                            photofile = new FileOutputStream(MainActivity.photofile_path + "/IMG _0" + photoIndex  + "  " + saveTime + ".jpg");
                        }else {
                            photofile = new FileOutputStream(MainActivity.photofile_path + "/IMG _" + photoIndex  + "  " + saveTime + ".jpg");
                        }

                        if (photofile != null) {
                            // The image is written as JPEG at quality 100, and flush and close
                            // failures are only printed. photofile is nulled before the success
                            // toast.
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
                            // Toasts need the UI thread, so the confirmation with the folder path
                            // is posted back with runOnUiThread.
                            runOnUiThread(() -> Toast.makeText(getBaseContext(), getString(R.string.video_take_photo_text) + MainActivity.photofile_path, Toast.LENGTH_LONG).show());
                        }
                    }
                } catch (Exception e) {

                }
            }
        }.start();
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        switch (id) {
            case R.id.contact_button:
                ContactDialog.createDialog(getFragmentManager());
                break;
            case R.id.goto_threshold_btn:
                Intent intent_Data = new Intent();
                intent_Data.putExtra("deviceip", _deviceIp);
                intent_Data.setClass(getBaseContext(), Tonypi_Set_Threshold_Activity.class);
                startActivity(intent_Data);
                break;
            case R.id.left_button:
                // Sends UnloadFunc before finishing, so the device is told to unload at once.
                postRpc("UnloadFunc", 5, null, null, null);
                finish();
                break;
            case R.id.video_take_photo:
                getBitmap();
                // The confirmation is shown by the background thread once the photo is written.
                break;
            case R.id.hide_view:
                titleLayout.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Schedules the task on timerShow with no initial delay and a 50 ms period. All tick counts
     * here and in MsgCallBack are in these steps.
     */
    private void SetTimerTaskShowHide() {
        /// 定时器
        timerShow.schedule(new TimerTask() {
            @Override
            public void run() {
                if(stopFlag == true)
                {
                    return;
                }

                // The visibility check runs on the timer thread, and hiding is left to
                // MSG_HIDE_VIDEO_TITLE on the handler.
                if (titleLayout.getVisibility() == View.VISIBLE) {
                    cntTitle += 1;
                    if (cntTitle > 500) {
                        Message msgTitle = new Message();
                        msgTitle.what = MSG_HIDE_VIDEO_TITLE;
                        mHandler.sendMessage(msgTitle);
                        cntTitle = 0;
                    }
                }else{
                    cntTitle = 0;
                }

                Message msg = new Message();
                msg.what = MSG_SEND_TASK;
                mHandler.sendMessage(msg);
                timerCnt++;
                // After ten ticks (500 ms) it posts one half-second message and restarts the
                // count.
                if (timerCnt >= 10) {
                    Message msg1 = new Message();
                    msg1.what = MSG_HALF_SECOND;
                    mHandler.sendMessage(msg1);
                    timerCnt = 0;
                }

                // A deferred reload posts MSG_SEND_LOAD once after 21 ticks, then clears the
                // request so it is not sent again.
                if (delaySendLoad == true) {
                    timerURL++;
                    if (timerURL > 20){
                        Message msg1 = new Message();
                        msg1.what = MSG_SEND_LOAD;
                        mHandler.sendMessage(msg1);
                        delaySendLoad = false;
                        timerURL = 0;
                    }
                }
            }
        }, 0, 50);
    }

    /**
     * Carries out on the handler's thread what the timer and other posters ask for, and always
     * reports the message as handled.
     */
    class MsgCallBack implements Handler.Callback {
        @Override
        public boolean handleMessage(Message message) {
            switch (message.what) {
                case MSG_HIDE_VIDEO_TITLE:
                    titleLayout.setVisibility(View.GONE);
                    break;
                case MSG_SEND_TASK:
                    m_TaskFlag = !m_TaskFlag;
                    break;
                case MSG_HALF_SECOND: {
                    Heartbeat++;
                    if (Heartbeat > 5){
                        postRpc("Heartbeat", 5, null, null, null);
                        Heartbeat = 0;
                    }
                    break;
                }
                case MSG_SEND_LOAD:
                {
                    // Repeats the first-resume load with the same type array {3}. If the switch is
                    // still checked, StartFunc and ColorSorting are sent again so sorting resumes
                    // after returning.
                    final int[] type = {3};
                    postRpc("LoadFunc", 1, type, null, null);
                    if (switchButton.isChecked())
                    {
                        postRpc("StartFunc", 5, null, null, null);
                        String[] roi={"red", "green", "blue"};
                        postRpc("ColorSorting", 2, null, roi, null);
                    }
                }
                break;
                // On success the current selectMode becomes the saved fallback. On failure
                // selectMode is restored from that fallback, undoing the change.
                case MSG_PLAYTYPE_SUCCESS:
                    selectModeBck = selectMode;
                    break;
                case MSG_PLAYTYPE_FAIL:
                    selectMode = selectModeBck;
                    break;
            }
            return true;
        }
    }
}
