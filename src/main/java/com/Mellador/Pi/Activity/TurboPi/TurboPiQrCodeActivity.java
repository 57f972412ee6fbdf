/*
 * Shows the robot camera's live stream in a WebView and switches the device's QR-code tracking
 * function on and off through RPC calls to port 9030. onCreate loads the stream, sends LoadFunc
 * with the int array {5} and starts a 50 ms timer. The timer thread only posts messages, and
 * MsgCallBack handles them on the UI thread: it hides the title bar after a long idle time and
 * sends a Heartbeat about every three seconds. The switch sends StartFunc or StopFunc, the qr_
 * buttons replace the video with a chosen QR picture while tracking is on, and leaving the screen
 * sends UnloadFunc.
 */
package com.Mellador.Pi.Activity.TurboPi;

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
import android.widget.TextView;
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

public class TurboPiQrCodeActivity extends Activity implements View.OnClickListener {
    private WebView mVideoView;
    private ImageView qrImg;
    private LinearLayout llQrSelect;
    private LinearLayout videoLayout;
    /**
     * Rebuilt by every postRpc call. onCreate and getBitmap declare their own local urll, so this
     * field only ever holds the RPC address.
     */
    private String urll;
    /**
     * Host from the deviceip extra, used to build the stream, snapshot and RPC URLs. If the extra
     * is missing, string concatenation puts "null" in its place.
     */
    private String _deviceIp="";
    /**
     * Message codes for MsgCallBack. Only MSG_HIDE_VIDEO_TITLE, MSG_SEND_TASK and MSG_HALF_SECOND
     * have their own branches there.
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
     * Counts half-second messages and goes back to 0 after each Heartbeat RPC.
     */
    private int Heartbeat = 0;
    private Handler mHandler;
    /**
     * Open only while a snapshot is being written, then set back to null.
     */
    private FileOutputStream photofile;
    private boolean m_TaskFlag;
    /**
     * Timer ticks since the last MSG_HALF_SECOND. Ten ticks of 50 ms make the half second.
     */
    private int timerCnt = 0;
    private int selectMode = 0;
    private int selectModeBck = 0;
    /**
     * Ticks the title bar has stayed visible. Any touch on the video resets it to 0, so the hide
     * countdown restarts. Both the UI thread and the timer thread write it.
     */
    private int cntTitle = 0;
    private RelativeLayout titleLayout;
    private Bitmap bmp;
    private SwitchButton switchButton;
    /**
     * One timer whose thread runs the 50 ms task. onDestroy cancels it and it is never scheduled
     * again.
     */
    Timer timerShow = new Timer();
    private TextView qrCodeTv;
    /**
     * Set in onDestroy so that a later timer run returns at once and posts nothing to the handler.
     */
    private boolean stopFlag = false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_turbopi_qrcode);
        Log.e("VideoActivity", "onCreate");
        // The handler is created on the UI thread, so MsgCallBack runs there even for messages
        // sent from the timer thread.
        mHandler = new Handler(new MsgCallBack());
        _deviceIp = getIntent().getStringExtra("deviceip");
        titleLayout = findViewById(R.id.titleView);
        mVideoView = findViewById(R.id.video);
        /* 根据屏幕宽窄，自动适应页面，*/
        double scale = Math.min(GuidanceAtivity.screenHigh*100.0/480, GuidanceAtivity.screenWidth*100.0*7/(8*720));
        mVideoView.setInitialScale((int)scale);
        mVideoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                titleLayout.setVisibility(View.VISIBLE);
                cntTitle = 0;
            }
        });
        // Returning true consumes the touch, so the WebView does not act on the gesture itself.
        // Each touch only shows the title bar and restarts its countdown.
        mVideoView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                titleLayout.setVisibility(View.VISIBLE);
                cntTitle = 0;
                return true;
            }
        });
        qrCodeTv = findViewById(R.id.qr_code_tv);
        qrImg = findViewById(R.id.qr_img);
        llQrSelect = (LinearLayout) findViewById(R.id.ll_color);
        videoLayout =  findViewById(R.id.video_layout);
        switchButton = findViewById(R.id.switch_button);
        switchButton.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SwitchButton view, boolean isChecked) {
                    // Switching on only asks the device to start tracking; a QR picture appears
                    // later, when a qr_ button is pressed. Switching off also brings back the live
                    // video, the default frame background and the default label.
                    if(isChecked){
                        Message msg = new Message();
                        msg.what = MSG_PLAYTYPE_SUCCESS;
                        mHandler.sendMessage(msg);
                        postRpc("StartFunc",5, null, null,null);
                        Toast_xiaomi.setToast(getBaseContext(), R.string.start_qr_tip);
                    }else{
                        postRpc("StopFunc",5, null, null,null);
                        Toast_xiaomi.setToast(getBaseContext(), R.string.stop_tracking_qr_code);
                        qrImg.setVisibility(View.GONE);
                        mVideoView.setVisibility(View.VISIBLE);
                        llQrSelect.setBackground(getDrawable(R.drawable.vision_color_shape));
                        qrCodeTv.setText(R.string.tracking_qr);

                    }
            }
        });
        String urlHead = "http://";
        urlHead += _deviceIp;
        // A local variable, not the field. The stream is served on port 8080 and the WebView
        // renders it directly.
        String urll = urlHead+":8080/?action=stream?dummy=param.mjpg";
        mVideoView.loadUrl(urll);
        stopFlag = false;
        // Passes 5 as the int parameter array with type 1, while the other calls in this screen
        // pass null arrays with type 5, apart from onBackPressed.
        postRpc("LoadFunc",1, new int[]{5}, null, null);
        setVideoViewTouch();
        // Called last because the timer's first run has no delay and needs titleLayout and
        // mHandler to exist already.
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
        // UnloadFunc goes out before the WebView and timer are torn down.
        postRpc("UnloadFunc",5, null,null,null);
        // Loading empty HTML stops the MJPEG stream before the WebView is destroyed.
        mVideoView.loadDataWithBaseURL(null, "", "text/html","utf-8", null);
        mVideoView.clearCache(true);
        mVideoView.destroy();
        mVideoView = null;
        stopFlag = true;
        timerShow.cancel();
        // Drops any hide or heartbeat message still queued, so none runs after the activity is
        // gone.
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
    /**
     * Gives the surrounding layout the same touch behaviour as the WebView, so touches outside the
     * stream also show the title bar.
     */
    public void setVideoViewTouch() {
        videoLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Log.d("niubility", "点点点" );
                titleLayout.setVisibility(View.VISIBLE);
                cntTitle = 0;
                return true;
            }
        });
    }
    @Override
    protected void onResume() {
        super.onResume();

    }

    /**
     * Fetches one snapshot on a new thread, because network and file IO cannot run on the UI
     * thread. Each press starts its own thread, and the threads share the bmp and photofile
     * fields.
     */
    private void getBitmap()
    {
        Thread workThread = new Thread()
        {
            @Override
            public void run() {
                try {
                    String urlHead = "http://";
                    urlHead += _deviceIp;
                    String urll = urlHead+":8080/?action=snapshot";
                    InputStream is = null;
                    URL imageurl = new URL(urll);
                    is = imageurl.openStream();
                    if (is != null) {
                        bmp = BitmapFactory.decodeStream(is);
                        Log.d("niubility", "bmp : ="+bmp);
                        is.close();
                        // A failed decode leaves bmp null, and then nothing is saved.
                        if (bmp == null) {
                            return;
                        }
                        SimpleDateFormat df = new SimpleDateFormat("HH-mm-ss");
                        String time = df.format(new Date(System.currentTimeMillis()));
                        // next number after the highest one already saved
                        int file_number = DisplayUtils.nextPhotoNumber(new File(MainActivity.photofile_path));
                        // Numbers under 10 are padded to two digits. The double space must stay,
                        // because nextPhotoNumber uses it to find where the number ends.
                        if(file_number < 10){
                            // For example, file_number 7 at 14:05:09 gives "IMG _07
                            // 14-05-09.jpg", and file_number 12 gives "IMG _12  14-05-09.jpg".
                            photofile = new FileOutputStream(MainActivity.photofile_path+"/IMG _0" + file_number +"  " + time +".jpg");
                        }else {
                            photofile = new FileOutputStream(MainActivity.photofile_path+"/IMG _" + file_number +"  " + time +".jpg");
                        }

                        if (photofile != null) {
                            // The decoded frame is encoded again at JPEG quality 100; the raw
                            // bytes from the device are not copied.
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
                            // A toast has to be shown on the UI thread, hence runOnUiThread. The
                            // text ends with the folder the photo was saved in.
                            runOnUiThread(() -> Toast.makeText(getBaseContext(),  getString(R.string.video_take_photo_text) + MainActivity.photofile_path, Toast.LENGTH_LONG).show());
                        }
                    }
                }catch(Exception e) {
                }
            }
        };
        workThread.start();
    }
    private void postRpc(String funcName, int times, int[] lArr, String[] sArr, float[] fArr){
        urll ="http://";
        urll += _deviceIp;
        urll += ":9030/";
        ZyNetHttps.getInstances().newBuilder(urll,funcName).tag(this)
                .type(times)
                .params_array(lArr,sArr,fArr).RPC();
    }
    @Override
    public void onBackPressed() {
        // Clears MainActivity.needScan before leaving. The left_button case does the same with
        // type 5 and a null array.
        MainActivity.needScan = false;
        postRpc("UnloadFunc",1, new int[]{}, null,null);
        finish();
    }
    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.contact_button:
                ContactDialog.createDialog(getFragmentManager());
                break;
            case R.id.left_button:
                MainActivity.needScan = false;
                postRpc("UnloadFunc",5, null, null, null);
                finish();
                break;
            // Hides the title bar at once. While it stays hidden, the timer keeps cntTitle at 0.
            case R.id.hide_view:
                titleLayout.setVisibility(View.GONE);
                break ;
            case R.id.video_take_photo:
                getBitmap();
                // The confirmation is shown by the background thread once the photo is written.
                break;
            // Each qr_ case shows its QR picture, frame colour and label in place of the video
            // only while the switch is on. Turning the switch off undoes this.
            case R.id.qr_1:
                if(switchButton.isChecked()) {
                    qrImg.setVisibility(View.VISIBLE);
                    mVideoView.setVisibility(View.GONE);
                    qrImg.setImageResource(R.drawable.qr_1);
                    llQrSelect.setBackground(getDrawable(R.drawable.fpv_color_shape_1));
                    qrCodeTv.setText(R.string.forward_2);
                }else {
                    Toast.makeText(getBaseContext(),  R.string.enable_qr_tip, Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.qr_2:
                if(switchButton.isChecked()) {
                    qrImg.setVisibility(View.VISIBLE);
                    mVideoView.setVisibility(View.GONE);
                    qrImg.setImageResource(R.drawable.qr_2);
                    llQrSelect.setBackground(getDrawable(R.drawable.fpv_color_shape_2));
                    qrCodeTv.setText(R.string.backward_2);
                }else {
                    Toast.makeText(getBaseContext(),  R.string.enable_qr_tip, Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.qr_3:
                if(switchButton.isChecked()) {
                    qrImg.setVisibility(View.VISIBLE);
                    mVideoView.setVisibility(View.GONE);
                    qrImg.setImageResource(R.drawable.qr_3);
                    llQrSelect.setBackground(getDrawable(R.drawable.fpv_color_shape_3));
                    qrCodeTv.setText(R.string.left_2);
                }else {
                    Toast.makeText(getBaseContext(),  R.string.enable_qr_tip, Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.qr_4:
                if(switchButton.isChecked()) {
                    qrImg.setVisibility(View.VISIBLE);
                    mVideoView.setVisibility(View.GONE);
                    qrImg.setImageResource(R.drawable.qr_4);
                    llQrSelect.setBackground(getDrawable(R.drawable.fpv_color_shape_4));
                    qrCodeTv.setText(R.string.right_2);
                }else {
                    Toast.makeText(getBaseContext(),  R.string.enable_qr_tip, Toast.LENGTH_SHORT).show();
                }
                break;
            default:
                break;
        }
    }
    /**
     * Returning true marks every message as handled, including codes that fall to the default
     * branch.
     */
    class MsgCallBack implements Handler.Callback{
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_HIDE_VIDEO_TITLE:
                    titleLayout.setVisibility(View.GONE);
                    break;
                case MSG_SEND_TASK:
                    m_TaskFlag =!m_TaskFlag;
                    break;
                case MSG_HALF_SECOND:
                    Heartbeat ++;
                    // Heartbeat first exceeds 5 on the sixth half-second message, so a Heartbeat
                    // RPC goes out about every 3 seconds (6 × 10 × 50 ms).
                    if(Heartbeat>5) {
                        postRpc("Heartbeat",5, null,null,null);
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
     * Runs every 50 ms on the Timer thread, starting at once. Apart from reading titleLayout's
     * visibility, it posts work to mHandler instead of changing views itself.
     */
    private void SetTimerTaskShowHide() {
        timerShow.schedule(new TimerTask() {
            @Override
            public void run() {
                if(stopFlag)
                    return;
                if(titleLayout.getVisibility() == View.VISIBLE) {   // 隐藏标题栏
                    cntTitle ++;
                    // cntTitle > 500 takes 501 ticks, about 25 seconds without a touch, before the
                    // title bar is hidden.
                    if(cntTitle > 500) {
                        Message msg = new Message();
                        msg.what = MSG_HIDE_VIDEO_TITLE;
                        mHandler.sendMessage(msg);
                        cntTitle = 0;
                    }
                }else {
                    cntTitle = 0;
                }

                Message msg = new Message();
                msg.what = MSG_SEND_TASK;
                mHandler.sendMessage(msg);
                timerCnt ++;
                // Every 10th tick, that is every 500 ms, posts MSG_HALF_SECOND.
                if(timerCnt >= 10) {
                    Message msg2 = new Message();
                    msg2.what = MSG_HALF_SECOND;
                    mHandler.sendMessage(msg2);
                    timerCnt = 0;
                }
            }
        }, 0, 50);
    }

}
