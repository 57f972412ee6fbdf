/*
 * Shows a robot's camera stream in a WebView and turns its colour-tracking function on and off
 * through RPC calls to port 9030 of the IP passed in the "deviceip" intent extra. onResume loads
 * the stream and sends LoadFunc with argument 3, the switch sends StartFunc or StopFunc, and back
 * or the left button sends UnloadFunc before finishing. A 50 ms Timer runs on its own thread and
 * posts messages to a Handler on the main thread, which hides the title bar after about 25 seconds
 * without touches and sends a Heartbeat call. Touching the video shows the title bar again, and
 * snapshots are downloaded on a worker thread and saved to the photo folder.
 */
package com.Mellador.Pi.Activity.TonyPi.TonyPiPro;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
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

/**
 * The click handler is shared by the title-bar buttons, the photo button and the instructions
 * button, told apart by view id.
 */
public class TonyPiPro_Color_Tracking_Activity extends Activity implements View.OnTouchListener,View.OnClickListener
{
    private WebView mVideoView;
    private LinearLayout videoLayout;
    private String url;
    private String urll;
    private String _deviceIp = "";
    private RelativeLayout titleLayout;

    private SwitchButton switchButton;

    /**
     * Only reset to 0 here, when the left button closes the screen.
     */
    private int first_time = 0;

    private boolean m_TaskFlag;//数据任务标志
    public static final int MSG_HIDE_VIDEO_TITLE   = 0x01;
    public static final int MSG_HIDE_HANDSHAKE     = 0x02;
    public static final int MSG_SEND_TASK          = 0x03;
    public static final int MSG_HIDE_ATTITUDE      = 0x04;
    public static final int MSG_HALF_SECOND        = 0x05;
    public static final int MSG_DISTANCE_UPDATA    = 0x06;
    public static final int MSG_PLAYTYPE_SUCCESS    = 0x07;//播放模式成功
    public static final int MSG_PLAYTYPE_FAIL    = 0x08;   //播放模式失败
    private Handler mHandler;

    TcpSocket playTypeSocket=null;

    private int timerCnt = 0;
    private int Heartbeat = 0;
    private int Instruction_number=0;//指令的序号
    /**
     * Rolled back from selectModeBck when a play-mode request fails and copied into it when one
     * succeeds.
     */
    private int selectMode = 0;      //选择的播放模式
    private int selectModeBck = 0;      //选择的播放模式备份

    /**
     * Counts 50 ms timer ticks while the title bar is visible and is reset to 0 by any touch on
     * the video.
     */
    private int cntTitle = 0;      //用于控制标题栏的显示隐藏

    Timer timerShow = new Timer();
    /**
     * Set in onPause and cleared in onResume, so the timer keeps running but does nothing while
     * the screen is paused.
     */
    private boolean stopFlag = false;//停止标志位

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tonypi_color_tracking);

        Log.e("VideoActivity", "onCreate");

        // The Handler is created in onCreate, so it is bound to the main looper and its callback
        // may touch views.
        mHandler = new Handler(new MsgCallBack());

        titleLayout = (RelativeLayout) findViewById(R.id.titleView);
        mVideoView = (WebView) findViewById(R.id.video);
        // setInitialScale takes a percentage, so the smaller of the two ratios makes a page 896
        // wide and 480 high fit both screen dimensions; a 2340 by 1080 screen gives 225 and about
        // 261, so 225 is used.
        double scale = GuidanceAtivity.screenHigh * 100.0 / 480.0;
        double scale2 = GuidanceAtivity.screenWidth * 3 * 100.0 / (896.0 * 3.0);
        scale =Math.min(scale,scale2);
        mVideoView.setInitialScale((int) (scale));

        videoLayout = (LinearLayout) findViewById(R.id.video_layout);

        switchButton = (SwitchButton)this.findViewById(R.id.switch_button);
        switchButton.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SwitchButton view, boolean isChecked) {
                // Instruction_number records which toast the play-mode success message should
                // show: 1 for start and 2 for stop.
                if (isChecked==true){
                    Instruction_number=1;
                    postRpc("StartFunc",1,new int[]{},null,null);
                    Toast_xiaomi.setToast(getBaseContext(),R.string.tonypi_start_color);
                }else{
                    Instruction_number=2;
                    postRpc("StopFunc",1,new int[]{},null,null);
                    Toast_xiaomi.setToast(getBaseContext(),R.string.tonypi_end_color);
                }
            }
        });
        Intent mIntent = getIntent();
        // With no extra this is null, and the URLs built later then contain the text "null" as
        // host.
        _deviceIp = mIntent.getStringExtra("deviceip");//设备的IP地址

        setVideoViewTouch();//设置控制界面隐藏方法

        SetTimerTaskShowHide();//定时控制显示隐藏
    }
    @Override
    protected void onResume() {
        Log.e("VideoActivity","onResume");

        // The stream URL is rebuilt on every resume so returning to the screen restarts the
        // stream.
        url = "http://";
        url += _deviceIp;
        url += ":8080/?action=stream";
        Uri uri = Uri.parse(url);
        mVideoView.loadUrl(url);
        // A background colour of 0 is fully transparent.
        mVideoView.setBackgroundColor(0);

        super.onResume();
        stopFlag = false;

        // Sent on every resume; UnloadFunc is sent only on back or the left button, not on pause.
        postRpc("LoadFunc",1,new int[]{3},null,null);
    }

    @Override
    protected void onPause() {
        // Closes and clears the socket if one is open; setting stopFlag then silences the timer
        // ticks.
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
        // The timer is cancelled first so no further ticks post messages after the views are
        // released.
        timerShow.cancel();

        // Blank content is loaded before destroy so the stream stops loading; the queued handler
        // messages are then dropped so none reach a destroyed view.
        mVideoView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
        mVideoView.clearCache(true);
        mVideoView.destroy();
        mVideoView = null;
        mHandler.removeCallbacksAndMessages(null);

        super.onDestroy();
    }

    /**
     * Returns false so the touch is never consumed here.
     */
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {

        } else if (event.getAction() == MotionEvent.ACTION_UP) {

        }
        return false;
    }

    public void setVideoViewTouch(){
        videoLayout.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                android.util.Log.d("niubility", "点点点");
                titleLayout.setVisibility(View.VISIBLE);//设置显示标题栏
                cntTitle=0;

                // Returning true consumes the touch, so the view's own handling such as WebView
                // scrolling or zooming never runs.
                return true;
            }
        });

        mVideoView.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                android.util.Log.d("niubility", "点点点");
                titleLayout.setVisibility(View.VISIBLE);//设置显示标题栏
                cntTitle=0;
                return true;
            }
        });
    }

    /**
     * The snapshot is fetched on a worker thread because Android forbids network I/O on the main
     * thread. Any exception, including a failed download, drops the photo without notice. File
     * names without "_" and a double space, or with no number between them, are skipped.
     */
    private void getBitmap() {
        new Thread() {
            public void run() {
                try {
                    String urll = "http://";
                    urll += _deviceIp;
                    urll += ":8080/?action=snapshot";
                    URL url1 = new URL(urll);
                    InputStream in = url1.openStream();
                    if (in != null) {
                        Bitmap bmp = BitmapFactory.decodeStream(in);
                        in.close();
                        // An undecodable stream ends the thread without writing a file.
                        if (bmp == null) return;

                        Date time = new Date(System.currentTimeMillis());
                        SimpleDateFormat Format = new SimpleDateFormat("HH-mm-ss");
                        String TIME = Format.format(time);

                        // 找到已有的最大的数字，然后把该数字+1，来作为最新的图片名称前的数字
                        int index = DisplayUtils.nextPhotoNumber(new File(MainActivity.photofile_path));
                        FileOutputStream photofile;
                        // Numbers below 10 get a leading zero, so 7 gives "IMG _07  14-05-09.jpg"
                        // and 12 gives "IMG _12  14-05-09.jpg".
                        if (index < 10) {
                            photofile = new FileOutputStream(MainActivity.photofile_path + "/IMG _0" + index + "  " + TIME + ".jpg");
                        } else {
                            photofile = new FileOutputStream(MainActivity.photofile_path + "/IMG _" + index + "  " + TIME + ".jpg");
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
                            // The toast is posted to the UI thread because this code runs on the
                            // download thread.
                            runOnUiThread(() -> Toast.makeText(getBaseContext(),getString(R.string.video_take_photo_text) +MainActivity.photofile_path, Toast.LENGTH_LONG).show());
                        }
                    }
                } catch (Exception e) {
                }
            }

        }.start();
    }

    /**
     * The base URL is rebuilt from _deviceIp on each call; id is passed as the request type and
     * the three arrays as parameters, and the activity is the request tag.
     */
    private void postRpc(String mode,int id,int [] arg2,String[] arg3,float[] arg4)
    {
        urll = "http://";
        urll += _deviceIp;
        urll += ":9030/";

        ZyNetHttps.getInstances().newBuilder(urll,mode).tag(this).type(id).params_array(arg2,arg3,arg4).RPC();
    }

    private void disconnectAllSocket(){
        if(playTypeSocket !=null){
            playTypeSocket.Close();
            playTypeSocket=null;
        }
    }

    @Override
    public void onBackPressed() {
        MainActivity.needScan = false;//不需要扫一扫
        // The unload request is issued without waiting for a reply before the activity finishes.
        postRpc("UnloadFunc",1,new int[]{},null,null);

        this.finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.left_button:
                MainActivity.needScan = false;//不需要扫一扫
                postRpc("UnloadFunc",1,new int[]{},null,null);

                this.finish();
                // finish() only schedules closing, so the statements after it still run.
                first_time = 0;
                break;
            case R.id.video_take_photo:
                getBitmap();
                // The confirmation is shown by the background thread once the photo is written.
                break;
            case R.id.hide_view:
                titleLayout.setVisibility(View.GONE);
                break;
            case R.id.contact_button:
                ContactDialog.createDialog(getFragmentManager());
                break;
            case R.id.bt_1:
                View view = LayoutInflater.from(this).inflate(R.layout.dialog_tankpi_instructions,null);
                // A full-screen dialog shows the instructions image and is closed only by its own
                // button.
                final AlertDialog dialog = new AlertDialog.Builder(this,R.style.Dialog_Fullscreen).setView(view).create();
                Button bt1 = (Button)view.findViewById(R.id.bt1);
                ImageView im1 = (ImageView)view.findViewById(R.id.im1);
                Drawable drawable = ContextCompat.getDrawable(getApplicationContext(), R.drawable.tankpi_instructions_dialog);
                im1.setImageDrawable(drawable);
                bt1.setOnClickListener(new View.OnClickListener() {//确定

                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();//关闭对话框
                    }
                });
                dialog.show();
                break;
            default:
        }
    }
    //每50ms执行一次，控制标题栏的显示隐藏并发送定时消息
    private void SetTimerTaskShowHide(){
        // schedule with delay 0 and period 50 starts at once and waits 50 ms after each run, so
        // slow runs push later ticks back.
        timerShow.schedule(new TimerTask() {
            @Override
            public void run() {
                // Returning early also stops the heartbeat count, so no Heartbeat call is sent
                // while paused.
                if(stopFlag==true) return;

                // Visibility is only read on the timer thread; hiding is left to the handler on
                // the main thread.
                if(titleLayout.getVisibility()==View.VISIBLE)
                {
                    cntTitle++;
                    if(cntTitle>500)//约25秒
                    {
                        Message message = new Message();
                        message.what = MSG_HIDE_VIDEO_TITLE;
                        mHandler.sendMessage(message);
                        cntTitle = 0 ;
                    }
                }
                else
                {
                    cntTitle = 0 ;
                }
                // A task message is posted on every tick, 20 times a second.
                Message message = new Message();
                message.what = MSG_SEND_TASK;
                mHandler.sendMessage(message);
                timerCnt++;
                // Every sixth tick, 6 × 50 ms = 300 ms, posts MSG_HALF_SECOND.
                if (timerCnt >= 6)
                {//300ms
                    Message message1 = new Message();
                    message1.what = MSG_HALF_SECOND;
                    mHandler.sendMessage(message1);
                    timerCnt = 0;
                }
            }
        },0, 50);
    }

    /**
     * Runs on the main thread and returns true for every message, so the Handler does no further
     * handling.
     */
    class MsgCallBack implements Handler.Callback {
        public boolean handleMessage(Message msg) {
            switch(msg.what)
            {
                case MSG_HIDE_VIDEO_TITLE:
                    titleLayout.setVisibility(View.GONE);
                    break;

                case MSG_HALF_SECOND:
                    Heartbeat++;
                    // The counter must pass 6, so a Heartbeat call goes out on every seventh 300
                    // ms message, about every 2.1 seconds.
                    if(Heartbeat>6) {
                        postRpc("Heartbeat",1,new int[]{},null,null);
                        Heartbeat=0;
                    }
                    break;

                case MSG_SEND_TASK:
                    m_TaskFlag = !m_TaskFlag;
                    break;

                case MSG_PLAYTYPE_SUCCESS:
                    // A success makes the current mode the new fallback; the toast follows
                    // Instruction_number, and 0 gives the generic play-success text.
                    selectModeBck =selectMode;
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
                    // A failure restores the last confirmed mode.
                    selectMode = selectModeBck;
                    Toast_xiaomi.setToast(getBaseContext(),R.string.play_fail);//播放失败
                    break;
            }
            return true;
        }
    }
}
