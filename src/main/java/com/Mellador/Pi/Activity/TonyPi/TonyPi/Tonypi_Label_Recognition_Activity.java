/*
 * Shows a robot camera stream and drives a remote recognition function over HTTP RPC, for a device
 * whose IP arrives in the launching intent. onResume loads the stream page into a WebView and
 * sends LoadFunc; leaving by back or the left button sends UnloadFunc, and a switch sends
 * StartFunc or StopFunc. A 50 ms Timer feeds messages to a main-thread Handler, which hides the
 * title bar after a stretch without touches and sends a periodic Heartbeat RPC. A snapshot button
 * downloads one frame on a background thread and saves it as a numbered JPEG. The stopFlag set in
 * onPause halts the timer's work until the next onResume.
 */
package com.Mellador.Pi.Activity.TonyPi.TonyPi;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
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

public class Tonypi_Label_Recognition_Activity extends Activity implements View.OnTouchListener , View.OnClickListener  {

    /**
     * Message codes handled by MsgCallBack; the timer posts the title-hide, task and half-second
     * codes, while the play-type success and fail codes only choose a toast and set or restore
     * selectMode.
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
    private ImageView imageView;
    private TextView tv1;
    private Button bt1;
    private Button bt2;
    /**
     * Flipped on every MSG_SEND_TASK, so it changes value every 50 ms timer tick.
     */
    private boolean m_TaskFlag;
    private String url;
    private String urll;
    private SwitchButton switchButton;
    /**
     * Holds the IP from the "deviceip" intent extra; every stream, snapshot and RPC URL is built
     * from it.
     */
    private String _deviceIp = "";
    /**
     * Created in onCreate on the main thread, so MsgCallBack runs there and may touch views even
     * though the Timer thread sends the messages.
     */
    private Handler mHandler;
    private RelativeLayout titleLayout;
    private LinearLayout videoLayout;
    private int first_time = 0;
    TcpSocket playTypeSocket = null;
    /**
     * Counts timer ticks up to 6, so MSG_HALF_SECOND is posted once every 6 × 50 ms = 300 ms.
     */
    private int timerCnt = 0;
    /**
     * Counts MSG_HALF_SECOND messages; the Heartbeat RPC goes out when it passes 6, that is on the
     * 7th, about every 7 × 300 ms = 2.1 s.
     */
    private int Heartbeat = 0;
    /**
     * Chooses the toast shown on MSG_PLAYTYPE_SUCCESS: 0 is the initial value, 1 is set on switch
     * on, 2 on switch off.
     */
    private int Instruction_number = 0;
    private int selectMode = 0;
    /**
     * Last selectMode that was confirmed by MSG_PLAYTYPE_SUCCESS; MSG_PLAYTYPE_FAIL copies it back
     * into selectMode.
     */
    private int selectModeBck = 0;
    /**
     * Ticks counted while the title bar is visible; both touch listeners and the timer reset it,
     * so touching restarts the hide countdown.
     */
    private int cntTitle = 0;
    Timer timerShow = new Timer();
    /**
     * Set in onPause and cleared in onResume; while true, each timer run returns at once, so no
     * counters advance and no messages are posted.
     */
    private boolean stopFlag = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tonypi_label_recognition);

        Log.e("VideoActivity", "onCreate");
        mHandler = new Handler(new MsgCallBack());
        titleLayout = findViewById(R.id.titleView);

        mVideoView = findViewById(R.id.video);
        double Validate = GuidanceAtivity.screenHigh;
        double windght = GuidanceAtivity.screenWidth;

        // Example: screenHigh 1080 gives uu = 108000 / 480 = 225, screenWidth 2340 gives rr =
        // 702000 / 2688 ≈ 261.2, so the minimum 225 is truncated to an initial scale of 225
        // percent.
        double uu = ((Validate *100 ) /480);
        double mm_Validate = windght*3;
        double rr =  ((mm_Validate*100)/2688);

        // Scale the stream to fit the smaller of the two screen ratios
        double getvalidate = Math.min(uu,rr);
        int mm = (int) getvalidate;
        mVideoView.setInitialScale(mm);

        videoLayout = findViewById(R.id.video_layout);
        imageView = findViewById(R.id.iv1);
        tv1 = findViewById(R.id.tv1);
        bt1 = findViewById(R.id.bt1);
        bt2 = findViewById(R.id.bt2);
        switchButton = findViewById(R.id.switch_button);
        switchButton.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SwitchButton view, boolean isChecked) {
                // StartFunc and StopFunc both go out with an empty int array; Instruction_number
                // is set first so that a later success message shows the matching start or stop
                // toast.
                int buf[] = {};
                if(isChecked) {
                    Instruction_number = 1;

                    postRpc("StartFunc", 1, buf, null, null);
                    Toast_xiaomi.setToast(getBaseContext(), R.string.tonypi_start_finger);
                } else {
                    Instruction_number = 2;

                    postRpc("StopFunc", 1, buf, null, null);
                    Toast_xiaomi.setToast(getBaseContext(), R.string.tonypi_end_finger);
                }
            }
        });

        Intent intent = getIntent();
        _deviceIp = intent.getStringExtra("deviceip");

        // Touch handling and the timer both depend on titleLayout, mVideoView and videoLayout,
        // which are looked up above, so these calls must come after the findViewById lines.
        setVideoViewTouch();

        SetTimerTaskShowHide();
    }

    @Override
    protected void onResume() {
        Log.e("VideoActivity", "onResume");

        // The URL is rebuilt on each resume, so the stream reloads whenever the activity comes
        // back to the foreground.
        url = "http://";
        url += _deviceIp;
        url += ":8080/?action=stream";

        Uri uri = Uri.parse(url);


        mVideoView.loadUrl(url);

        // A background color of 0 makes the WebView transparent until the stream draws.
        mVideoView.setBackgroundColor(0);

        super.onResume();

        stopFlag = false;

        // LoadFunc is sent with the single int parameter 7 on every resume, not just the first
        // one.
        int buf[] = new int[1];
        buf[0] = 7;
        postRpc("LoadFunc", 1, buf, null, null);
    }

    @Override
    protected void onPause() {

        // Closes the play-type socket if one is open and clears the reference, so a second pause
        // does nothing.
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
        // Cancelling the timer first stops any new messages from reaching the handler once the
        // views are torn down.
        timerShow.cancel();

        // Loading empty HTML before clearCache and destroy replaces the stream page; the field is
        // then nulled, so the WebView must not be used after this point.
        mVideoView.loadDataWithBaseURL(null, "","text/html", "utf-8",null);
        mVideoView.clearCache(true);
        mVideoView.destroy();
        mVideoView  =null;

        // Drops any queued messages, such as a pending title hide, so none of them runs against a
        // destroyed activity.
        mHandler.removeCallbacksAndMessages(null);

        super.onDestroy();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {

        if(event.getAction() != MotionEvent.ACTION_DOWN)
        {
            event.getAction();
        }

        return false;
    }

    /**
     * Both listeners show the title bar and restart its countdown; because they return true, the
     * view's own touch handling never runs, so the stream page does not receive touches.
     */
    public void setVideoViewTouch() {
        videoLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Log.d("niubility","点点点");
                titleLayout.setVisibility(View.VISIBLE);
                cntTitle = 0;
                return true;//如果返回false,把事件传递下去,事件继续传递
            }
        });
        mVideoView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Log.d("niubility","点点点");
                titleLayout.setVisibility(View.VISIBLE);
                cntTitle = 0;
                return true;//如果返回false,把事件传递下去,事件继续传递
            }
        });

    }

    /**
     * Any exception while fetching or writing, including a failed connection or open, is caught at
     * the end of run, so no photo is saved and no message is shown.
     */
    private void getBitmap(){
        //此处也是新开线程读取，不能在android主线程实现
        new Thread(){
            public void run(){
                try {
                    String url1 = "http://";
                    url1 += _deviceIp;
                    String url2 = ":8080/?action=snapshot";
                    String snapshotUrl = url1 + url2;
                    //网址链接
                    URL url3 = new URL(snapshotUrl);
                    InputStream img = url3.openStream();
                    if (img != null) {
                        // A null result from decodeStream means the bytes were not an image, and
                        // the method returns without writing a file.
                        Bitmap bmp = BitmapFactory.decodeStream(img);
                        img.close();
                        if (bmp == null) return;

                        SimpleDateFormat formatter = new SimpleDateFormat("HH-mm-ss");
                        Date curDate = new Date(System.currentTimeMillis());//获取当前时间
                        String Time = formatter.format(curDate);
                        // Photos are named "IMG _NN  HH-mm-ss.jpg". DisplayUtils.nextPhotoNumber
                        // gives one more than the highest NN. For example, existing IMG _03 and IMG
                        // _07 give IMG _08.
                        int num = DisplayUtils.nextPhotoNumber(new File(MainActivity.photofile_path));

                        FileOutputStream photofile;
                        // Numbers below 10 get a leading zero: num 3 with time 14-05-09 gives "IMG
                        // _03  14-05-09.jpg", while num 12 gives "IMG _12  14-05-09.jpg".
                        if(num<10){
                            photofile = new FileOutputStream(MainActivity.photofile_path+"/IMG _0"+num+"  "+Time+".jpg" );
                        }else{
                            photofile = new FileOutputStream(MainActivity.photofile_path+"/IMG _" + num + "  "+Time+".jpg" );
                        }
                        if (photofile != null) {
                            // JPEG quality 100 is the highest setting for this compressor.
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
                            // Toasts must be shown from the UI thread, so the confirmation, which
                            // includes the photo folder path, is posted with runOnUiThread.
                            runOnUiThread(() -> Toast.makeText(getBaseContext(), getString(R.string.video_take_photo_text)+MainActivity.photofile_path, Toast.LENGTH_LONG).show());
                        }
                    }
                } catch (Exception e) {

                }
            }
        }.start();
    }

    class MsgCallBack implements Handler.Callback {

        @Override
        public boolean handleMessage(Message msg) {

            switch (msg.what) {
                case MSG_HIDE_VIDEO_TITLE:
                    titleLayout.setVisibility(View.GONE);
                    break;
                case MSG_HIDE_HANDSHAKE:
                    break;
                case MSG_SEND_TASK:
                    m_TaskFlag = !m_TaskFlag;
                    break;
                case MSG_HIDE_ATTITUDE:
                    break;
                case MSG_HALF_SECOND:

                    // Fires once every 300 ms, so the heartbeat goes out about every 2.1 s while
                    // the activity is not paused.
                    Heartbeat ++;
                    if(Heartbeat > 6){
                        int buf[] = {};

                        postRpc("Heartbeat", 1, buf, null, null);
                        Heartbeat = 0;
                    }

                    break;
                case MSG_DISTANCE_UPDATA:

                    break;
                case MSG_PLAYTYPE_SUCCESS:
                    // Success keeps the current selectMode as the new fallback; MSG_PLAYTYPE_FAIL
                    // below restores that fallback.
                    selectModeBck = selectMode;

                    // Values of Instruction_number other than 0, 1 or 2 show no toast.
                    switch (Instruction_number){
                        case 0:
                            Toast_xiaomi.setToast(getBaseContext(), R.string.play_success);
                            break;
                        case 1:
                            Toast_xiaomi.setToast(getBaseContext(), R.string.start_tracking_gesture);
                            break;
                        case 2:
                            Toast_xiaomi.setToast(getBaseContext(), R.string.stop_tracking_gesture);
                            break;
                    }

                    break;
                case MSG_PLAYTYPE_FAIL:
                    selectMode = selectModeBck;
                    Toast_xiaomi.setToast(getBaseContext(), R.string.play_fail);
                    break;
                default:
                    break;
            }

            return true;
        }

    }

    /**
     * The RPC endpoint is port 9030 on the device, built again on every call; mode and the three
     * parameter arrays are passed unchanged to ZyNetHttps, tagged with this activity.
     */
    private void postRpc(String cmd,int mode,int[]intParam,String[]stringParam,float[]floatParam) {


        urll = "http://";
        urll += _deviceIp;
        urll += ":9030/";

        ZyNetHttps.getInstances().newBuilder(urll,cmd).tag(this).type(mode)
                .params_array(intParam,stringParam,floatParam).RPC();

    }

    private void disconnectAllSocket() {

        if (playTypeSocket != null) {
            playTypeSocket.Close();
            playTypeSocket = null;
        }
    }

    @Override
    public void onBackPressed() {
        // The back key and the left button both clear needScan, send UnloadFunc with an empty
        // parameter array, and finish the activity.
        MainActivity.needScan = false;
        int buf[];
        buf = new int[0];
        postRpc("UnloadFunc", 1, buf, null, null);

        this.finish();
    }

    @Override
    public void onClick(View v) {
        int buf[] = {};

        switch (v.getId()){
            case R.id.left_button:
                MainActivity.needScan = false;

                postRpc("UnloadFunc", 1, buf, null, null);

                this.finish();
                first_time = 0;
                break;
            case R.id.contact_button:
                ContactDialog.createDialog(getFragmentManager());
                break;
            case R.id.instruction_btn:
                NormalInstructionDialog.createDialog(getFragmentManager(), getString(R.string.tonypi_apirl_tag_tip));
                break;
            case R.id.bt_1:
                // The dialog's close button is looked up inside dialog_view, so this bt1 is not
                // the activity's bt1 field.
                View dialog_view = LayoutInflater.from(this).inflate(R.layout.dialog_tankpi_instructions, null);

                final AlertDialog mAlertDialog = new AlertDialog.Builder(this,R.style.Dialog_Fullscreen)
                        .setView(dialog_view).create();

                Button btn_2 = (Button) dialog_view.findViewById(R.id.bt1);
                ImageView imageView_video = (ImageView) dialog_view.findViewById(R.id.im1);
                imageView_video.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.tankpi_instructions_dialog));

                btn_2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mAlertDialog.dismiss();
                    }
                });

                mAlertDialog.show();
                break;


            /////截图
            case R.id.video_take_photo:
                getBitmap();
                // The confirmation is shown by the background thread once the photo is written.
                break;

            case R.id.hide_view:
                titleLayout.setVisibility(View.GONE);
                break;

            default:
                break;
        }
    }

    /**
     * Steps 1 to 5 set the tip image and text; bt1 is hidden on step 1 and shown on step 2, bt2 is
     * shown on step 4 and hidden on step 5, and any other value changes nothing.
     */
    private void picture(int a){
        switch (a){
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

    private void SetTimerTaskShowHide() {

        timerShow.schedule(new TimerTask() {
            @Override
            public void run() {

                // Runs on the Timer's own thread, so view work is sent to the handler except for
                // this visibility read.
                if(stopFlag) return;

                if (titleLayout.getVisibility() == View.VISIBLE) {
                    cntTitle ++;

                    // The bar hides after 501 visible ticks, about 501 × 50 ms ≈ 25 s without a
                    // touch.
                    if (cntTitle > 500) {
                        Message msg = new Message();
                        msg.what = MSG_HIDE_VIDEO_TITLE;
                        mHandler.sendMessage(msg);

                        cntTitle = 0;
                    }

                } else {
                    cntTitle = 0;
                }

                // A MSG_SEND_TASK is posted on every tick, whether or not the title bar is shown.
                Message msg = new Message();
                msg.what = MSG_SEND_TASK;
                mHandler.sendMessage(msg);

                if (++timerCnt >= 6) {

                    Message msg1 = new Message();
                    msg1.what = MSG_HALF_SECOND;
                    mHandler.sendMessage(msg1);

                    timerCnt = 0;
                }
            }
        }, 0, 50); //每50ms执行一次run()
    }
}
