/*
 * Shows a robot's video stream in a WebView and controls a face-following function on the robot at
 * the IP passed in the "deviceip" extra. onResume loads the stream from port 8080 and posts
 * LoadFunc with {6} to port 9030. The switch then posts StartFunc or StopFunc, and vertical flings
 * on the video step a servo angle sent with SetPWMServo. Back or the left button posts UnloadFunc
 * and finishes. A 50 ms Timer, silenced by stopFlag while paused, posts messages to a main-thread
 * Handler that hides the title bar, toggles a task flag and sends a Heartbeat RPC.
 */
package com.Mellador.Pi.Activity.TonyPi.TonyPi;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.util.Log;
import android.view.GestureDetector;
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

import com.Mellador.Pi.Delay;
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

//人脸识别
public class Tonypi_Face_Recognition_Activity extends Activity implements View.OnTouchListener, View.OnClickListener
{
    private String _deviceIp = "";
    /**
     * Only ever reset to 0 when the left button closes the screen; nothing shown reads it.
     */
    private int first_time=0;
    TcpSocket playTypeSocket= null;

    /**
     * Message codes handled by MsgCallBack; SetTimerTaskShowHide posts codes 1, 3 and 5.
     */
    public static final int MSG_HIDE_VIDEO_TITLE 	= 1;
    public static final int MSG_HIDE_HANDSHAKE 		= 2;
    public static final int MSG_SEND_TASK			= 3;
    public static final int MSG_HIDE_ATTITUDE		= 4;
    public static final int MSG_HALF_SECOND			= 5;
    public static final int MSG_DISTANCE_UPDATA		= 6;
    public static final int MSG_PLAYTYPE_SUCCESS		= 7;
    public static final int MSG_PLAYTYPE_FAIL		= 8;


    /**
     * Counts 50 ms timer ticks; every 6th tick (300 ms) it posts MSG_HALF_SECOND and restarts.
     */
    private int timerCnt = 0;			// 循环计数
    /**
     * Counts MSG_HALF_SECOND messages; the 7th posts a Heartbeat RPC, so one goes out about every
     * 7 × 300 ms = 2.1 s.
     */
    private int Heartbeat = 0;//心跳计时器

    /**
     * Selects the toast on MSG_PLAYTYPE_SUCCESS: 1 after StartFunc, 2 after StopFunc, 0 before the
     * switch is used.
     */
    private int Instruction_number=0;//指令编号


    /**
     * selectModeBck keeps the last confirmed mode so MSG_PLAYTYPE_FAIL can roll selectMode back to
     * it.
     */
    private int selectMode = 0;					//  当前模式标记
    private int selectModeBck = 0;
    private boolean m_TaskFlag;

    private RelativeLayout titleLayout;			// title
    /**
     * Written by the timer thread and reset by touch handlers; it restarts the hide countdown on
     * each touch.
     */
    private int cntTitle = 0;					// title显示计时
    private WebView mVideoView;


    Timer timerShow = new Timer();
    private boolean stopFlag = false;	// 在pause状态时置true, 屏蔽计时器的处理逻辑

    /**
     * Each fling moves servo20Angle by 50, kept within 1000..2000; 1800 is the starting and reset
     * value.
     */
    static final int servoStep = 50;
    /**
     * Goes false for one fling when the angle is already at a limit, so a vibration replaces the
     * RPC.
     */
    private boolean msgNeedSend = true;
    static final int minAngle_vertical = 1000;
    static final int maxAngle_vertical = 2000;
    private int servo20Angle = 1800;

    private String url;
    private LinearLayout videoLayout;

    private Vibrator mVibrator;

    private String urll ;
    private SwitchButton switchButton;




    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tonypi_face_recognition);
        Log.e("VideoActivity", "onCreate");
        // The Handler is bound to the main looper here and must exist before SetTimerTaskShowHide
        // starts posting to it.
        mHandler = new Handler(new MsgCallBack());

        titleLayout = (RelativeLayout)findViewById(R.id.titleView);

//声明webview
        mVideoView = findViewById(R.id.video);

        int mScale = 0;

        // Example: screenHigh 1080 gives 1080*100/480 = 225, and screenWidth 2340 gives
        // 2340*300/2688 ≈ 261.2. The smaller, 225, becomes the WebView's initial scale in percent.
        double mbili = GuidanceAtivity.screenHigh * 100 / 480.0;
        double mbili2 = GuidanceAtivity.screenWidth * 3 * 100 / 2688.0;

        mScale = (int) Math.min(mbili, mbili2);
        mVideoView.setInitialScale(mScale);//设置自适应

        videoLayout = findViewById(R.id.video_layout);
        switchButton = findViewById(R.id.switch_button);
        switchButton.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() //跟随按钮
        {
            @Override
            public void onCheckedChanged(SwitchButton view, boolean isChecked) {
                if(isChecked){

                    // Set before the RPC so a later MSG_PLAYTYPE_SUCCESS shows the matching start
                    // message.
                    Instruction_number = 1;

                    int[] nums = new int[0];
                    postRpc("StartFunc", 1, nums, null, null);
                    Toast_xiaomi.setToast(Tonypi_Face_Recognition_Activity.this.getBaseContext(),
                            R.string.tonypi_start_face);

                }
                else//关闭指令, 复位
                {

                    Instruction_number = 2;
                    int[] nums = new int[0];
                    postRpc("StopFunc", 1, nums, null, null);
                    Toast_xiaomi.setToast(Tonypi_Face_Recognition_Activity.this.getBaseContext(),
                            R.string.tonypi_end_face);
                    // Only the local value returns to 1800; no SetPWMServo is sent here, so the
                    // next fling steps from 1800.
                    servo20Angle = 1800;

                }
            }
        });
        // Read after the switch listener is attached; every URL built later is formed from this
        // value.
        _deviceIp = getIntent().getStringExtra("deviceip");
        mGestureDetector = new GestureDetector(this, mOnGestureListener);
        mGestureDetector.setOnDoubleTapListener(mDoubleTapListener);
        setVideoViewTouch();
        // Started last, once mHandler, titleLayout and the gesture detector all exist.
        SetTimerTaskShowHide();
    }

    @Override
    protected void onResume()
    {
        Log.e("VideoActivity", "onResume");
        url = "http://";
        url = url + _deviceIp;
        url = url + ":8080/?action=stream";
        Uri uri = Uri.parse(url);
        mVideoView.loadUrl(url);

        mVideoView.setBackgroundColor(Color.TRANSPARENT);


        super.onResume();
        super.onResume();
        // Re-enables the timer logic that onPause switched off; the timer kept running in between.
        stopFlag = false;
        int[] nums = new int[] {6};//加载人脸跟随功能
        postRpc("LoadFunc", 1, nums, null, null);
    }

    @Override
    protected void onPause()
    {
        // Closing the socket before setting stopFlag means nothing is left open while the screen
        // is hidden.
        disconnectAllSocket();
        stopFlag = true;
        super.onPause();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
    }

    @Override
    protected void onDestroy()
    {
        // The timer is cancelled first so no new messages arrive while the views are torn down.
        timerShow.cancel();

        // Loading blank HTML ends the stream before the WebView is destroyed.
        mVideoView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);//关闭视频
        mVideoView.clearCache(true);//清空缓存
        mVideoView.destroy();//销毁视频
        mVideoView=null;//置空
        // Drops messages still queued so none reach titleLayout after the activity is gone.
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /*********************************** Touch事件监控开始 ***********************************/
    private static final int FLING_MIN_DISTANCE = 20;
    private static final int FLING_MIN_VELOCITY = 200;
    private GestureDetector mGestureDetector = null;
    private GestureDetector.OnGestureListener mOnGestureListener = new GestureDetector.OnGestureListener() // 单点操作
    {

        @Override
        public boolean onDown(MotionEvent e)
        {
            // Any touch on the video shows the title bar and restarts its hide countdown.
            titleLayout.setVisibility(View.VISIBLE);
            cntTitle = 0;
            return false;
        }

        @Override
        public void onShowPress(MotionEvent e)
        {
            Log.i("VideoPlay", "onShowPress: " + e.toString());
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e)
        {
            Log.i("VideoPlay", "onSingleTapUp: " + e.toString());
            titleLayout.setVisibility(View.VISIBLE);
            cntTitle = 0;
            return false;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,float distanceY)
        {
            Log.i("VideoPlay", "onScroll: " + e1.toString()+", "+ e2.toString());
            return false;
        }

        @Override
        public void onLongPress(MotionEvent e)
        {
            Log.i("VideoPlay", "onLongPress: " + e.toString());



        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                               float velocityY) {
            Log.i("VideoPlay", "onFling: " + e1.toString() + ", "+ e2.toString());
            // A fling counts only if it is mostly vertical, covers more than 20 px and moves
            // faster than 200 px/s vertically. Example: y 500→600 with x moving 10 px and
            // velocityY 800 is a downward fling, so the angle goes 1800→1750.
            if (absDiff(e1.getY(), e2.getY()) > absDiff(e2.getX(), e1.getX())
                    && absDiff(e2.getY(), e1.getY()) > FLING_MIN_DISTANCE
                    && Math.abs(velocityY) > FLING_MIN_VELOCITY) {
                //向下滑动
                if (e2.getY() > e1.getY()) {
                    // Already at the lower limit: 1000−50 is clamped back to 1000, and no RPC is
                    // sent for the unchanged angle.
                    if(servo20Angle==1000)
                        msgNeedSend = false;
                    servo20Angle -=servoStep;
                    if(servo20Angle<minAngle_vertical)
                        servo20Angle=minAngle_vertical;
                }
                //向上滑动
                else {
                    // Already at the upper limit: 2050 is clamped back to 2000 and only the
                    // vibration runs.
                    if(servo20Angle==2000)
                        msgNeedSend = false;
                    servo20Angle +=servoStep;
                    if(servo20Angle > maxAngle_vertical)
                        servo20Angle=maxAngle_vertical;
                }
                // The flag is set back to true at once, so only the fling that hit the limit skips
                // the RPC.
                if (!msgNeedSend) {
                    msgNeedSend = true;
                    playVibrator();
                }
                else{
                    // The array sent is {20, 1, 1, angle}.
                    int[] nums = new int[] {20,1, 1,servo20Angle};
                    postRpc("SetPWMServo", 1, nums, null, null);
                    Log.d("niubility","走了头部"+servo20Angle);
                }
            }
            return false;
        }

    };

    /**
     * Unsigned distance between two coordinates, the same as Math.abs(a - b).
     */
    private float absDiff(float a, float b) {
        return a > b ? a - b : b - a;
    }
    private GestureDetector.OnDoubleTapListener mDoubleTapListener = new GestureDetector.OnDoubleTapListener()
    {
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e)
        {
            Log.i("LOG_TAG", "onSingleTapConfirmed: " + e.toString());
            return false;
        }

        @Override
        public boolean onDoubleTapEvent(MotionEvent e)
        {
            // GestureDetector calls this for each event of the second tap (down, any moves, up),
            // so one double tap can post the reset RPC more than once.
            Log.i("LOG_TAG", "onDoubleTapEvent: " + e.toString());
            resetAllServo();
            return false;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e)
        {
            Log.i("LOG_TAG", "onDoubleTap: " + e.toString());
            return false;
        }
    };
    private Handler mHandler;

    @Override
    public boolean onTouch(View v, MotionEvent event)
    {
        // Both branches are empty and it returns false, so the touch is never consumed here.
        if(event.getAction() == MotionEvent.ACTION_DOWN)
        {

        }
        else if(event.getAction() == MotionEvent.ACTION_UP)
        {

        }
        return false;
    }
    public void setVideoViewTouch(){
        //此层全部手势
        videoLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, final MotionEvent event) {
                Log.d("niubility", "点点点");
                titleLayout.setVisibility(View.VISIBLE);
                cntTitle = 0;

                return true;
            }
        });
        //视频层手势交给mGestureDetector处理
        mVideoView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Log.d("niubility","点点点");
                // Returning true stops the WebView from handling these events itself, so gestures
                // go only to mGestureDetector.
                mGestureDetector.onTouchEvent(event);
                return true;
            }
        });
    }
    private void resetAllServo(){
        // The fling angle returns to 1800, matching the value sent in the last array element.
        servo20Angle = 1800;
        int[] nums = new int[] {1000,1, 1,1800 };
        postRpc("SetPWMServo", 1, nums, null, null);

        // This runs on the main thread from the double-tap callback, so the UI waits until
        // Delay_100 returns.
        Delay.Delay_100();

    }
    /*********************************** Touch事件监控结束 ***********************************/

    /********************************** 消息处理函数 ************************************/
    class MsgCallBack implements Handler.Callback
    {
        @Override
        public boolean handleMessage(Message msg)
        {
            // Runs on the main thread, which is why the timer thread passes view changes through
            // here.
            switch(msg.what)
            {
                case MSG_HIDE_ATTITUDE:
                    break;

                case MSG_HIDE_VIDEO_TITLE:		// 隐藏title
                    titleLayout.setVisibility(View.GONE);
                    break;

                case MSG_SEND_TASK:
                    // Toggled every 50 ms tick; nothing shown reads it.
                    m_TaskFlag = !m_TaskFlag;

                    break;

                case MSG_PLAYTYPE_SUCCESS:		// 设置播放模式成功

                    // Success makes the current mode the one to fall back to.
                    selectModeBck = selectMode;
                    switch(Instruction_number){
                        case 1:
                            Toast_xiaomi.setToast(getBaseContext(), R.string.start_tracking_gesture);
                            break;

                        case 2:
                            Toast_xiaomi.setToast(getBaseContext(), R.string.stop_tracking_gesture);
                            break;


                        case 0:
                            Toast_xiaomi.setToast(getBaseContext(), R.string.play_success);
                            break;
                        default:
                            break;
                    }
                    break;

                case MSG_PLAYTYPE_FAIL:			// 设置播放模式失败
                    selectMode = selectModeBck;
                    Toast_xiaomi.setToast(getBaseContext(), R.string.play_fail);
                    break;

                case MSG_HALF_SECOND:
                // 心跳
                    Heartbeat++;
                    // With 300 ms between MSG_HALF_SECOND messages, the count passes 6 on the 7th
                    // message.
                    if(Heartbeat > 6)
                    {
                        int[] nums = new int[0];
                        postRpc("Heartbeat", 1, nums, null, null);
                        Heartbeat = 0;
                    }
                    break;

                default:
                    break;
            }
            return true;
        }
    }
    /********************************** 消息处理函数 结束***********************************/

    /********************************** 网络部分 ************************************/
    private void getBitmap(){
        // A network read cannot run on the main thread, so the snapshot is fetched and saved on a
        // worker thread.
        new Thread(){
            public void run(){
                InputStream is = null;
                try {
                    // The snapshot is fetched from the stream server's port, not the RPC port.
                    String url = "http://";
                    url = url + _deviceIp;
                    url = url + ":8080/?action=snapshot";

                    is = new URL(url).openStream();
                    if (is != null) {
                        Bitmap bmp = BitmapFactory.decodeStream(is);
                        is.close();
                        // If decoding fails the method ends without writing a file or showing a
                        // toast.
                        if (bmp == null) return;

                        SimpleDateFormat format = new SimpleDateFormat("HH-mm-ss");//获取当前时间，作为图片命名


                        long millis = System.currentTimeMillis();
                        Date date = new Date(millis);
                        String  s = format.format(date);

                        // The returned number forms the file name, not a separate index.
                        int max = DisplayUtils.nextPhotoNumber(new File( MainActivity.photofile_path ));//存储文件最大的序号值

                        FileOutputStream photofile;
                        // Numbers below 10 get a leading zero. Example: max 7 at 14:05:09 gives
                        // "IMG _07  14-05-09.jpg", and max 12 gives "IMG _12  14-05-09.jpg".
                        if (max < 10) {//注意两位数与一位数的命名
                            photofile = new FileOutputStream( MainActivity.photofile_path +"/" +"IMG _0"+ max+"  "+ s + ".jpg");
                        } else {
                            photofile = new FileOutputStream( MainActivity.photofile_path + "/IMG _" + max + "  "+ s + ".jpg");
                        }
                        if(photofile != null)
                        {
                            // Quality 100 is the highest JPEG quality.
                            bmp.compress(Bitmap.CompressFormat.JPEG, 100, photofile);
                            try {
                                photofile.flush();//刷新图片
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            try {
                                photofile.close();//关闭文件fos
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            photofile = null;
                            // Toasts must run on the UI thread, so the message is posted from the
                            // worker thread.
                            runOnUiThread(() -> Toast.makeText( getBaseContext(), getString(R.string.video_take_photo_text)+MainActivity.photofile_path, Toast.LENGTH_LONG).show());
                        }
                    }


                } catch (Exception e) {
                }


            }
        }.start();
    }
    private void postRpc(String funcName, int service_id, int[] nums, String[] strs, float[] floats)
    {
        // urll is rebuilt on every call, so a changed _deviceIp takes effect for the next RPC.
        urll = "http://";
        urll = urll + _deviceIp;
        urll = urll + ":9030/";
        // The request is tagged with this activity. No result is read back here, and success or
        // failure is not reported to the caller.
        ZyNetHttps.getInstances()
                .newBuilder(urll, funcName)
                .tag(Tonypi_Face_Recognition_Activity.this)
                .type(service_id)
                .params_array(nums, strs, floats)
                .RPC();
    }
    /********************************** 网络部分END ************************************/

    /********************************** 设备通讯部分 ************************************/
    private void disconnectAllSocket()
    {
        // 断开播放控制通道
        if(playTypeSocket != null)
        {
            // Nulling the field after closing means a second pause does not close it again.
            playTypeSocket.Close();
            playTypeSocket = null;
        }
    }
    /********************************** 设备通讯部分END ************************************/

    @Override
    public void onBackPressed()
    {
        // Cleared before the function is unloaded and the screen closed; super.onBackPressed is
        // not called, and finish() does the closing.
        MainActivity.needScan = false;
        int[] nums = new int[0];

        // Ends the function loaded in onResume before leaving the screen.
        postRpc("UnloadFunc", 1, nums, null, null);
        finish();
    }

    @Override
    public void onClick(View view)
    {
        switch (view.getId()) {
            case R.id.left_button:
                MainActivity.needScan = false;
                int[] nums = new int[0];

                postRpc("UnloadFunc", 1, nums, null, null);
                finish();

                // finish() does not stop this method, so this still runs.
                first_time=0;
                break;

            case R.id.contact_button:
                ContactDialog.createDialog(getFragmentManager());
                break;

            case R.id.hide_view:
                titleLayout.setVisibility(View.GONE);
                break;

            case R.id.bt_1:
            {

                LayoutInflater inflaterDl = LayoutInflater.from(Tonypi_Face_Recognition_Activity.this);
                //获得布局
                View layout = inflaterDl.inflate(R.layout.dialog_tankpi_instructions, null);
                // A full-screen dialog showing one image; its only button dismisses it.
                AlertDialog dialog = new AlertDialog.Builder(this,R.style.Dialog_Fullscreen)
                        .setView(layout)
                        .create();
                Button btn1 = (Button)layout.findViewById(R.id.bt1);
                ImageView img1 = (ImageView)layout.findViewById(R.id.im1);
                img1.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(),R.drawable.tankpi_instructions_dialog));
                btn1.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        dialog.dismiss();
                    }

                });
                dialog.show();
                break;
            }
            case R.id.video_take_photo:
            { ///拍摄图片
                getBitmap();
                // The confirmation is shown by the background thread once the photo is written.
                break;
            }

            default:
                break;
        }
    }
/********************************** Timer部分 ************************************/
    /*
     * 设置Timer处理: 定时隐藏title, 定时发送队列任务
     */
    private void SetTimerTaskShowHide()
    {
        // Runs on the Timer thread with a fixed 50 ms delay and no initial wait. View changes are
        // posted to mHandler instead of being made here.
        timerShow.schedule(new TimerTask()
        {
            @Override
            public void run()
            {
                // While paused each tick returns at once, so all three counters stay frozen until
                // onResume.
                if(stopFlag)
                    return;

                if(titleLayout.getVisibility() == View.VISIBLE)
                {
                    cntTitle++;
                    // About 501 ticks × 50 ms ≈ 25 s of visibility without a touch hides the
                    // title.
                    if(cntTitle > 500)
                    {
                        Message message = new Message();
                        message.what = MSG_HIDE_VIDEO_TITLE;
                        mHandler.sendMessage(message);
                        cntTitle = 0;
                    }
                }
                else
                    cntTitle = 0;

                Message message = new Message();
                message.what = MSG_SEND_TASK;
                mHandler.sendMessage(message);

                // 定时触发心跳处理
                timerCnt++;
                // Six ticks of 50 ms make the 300 ms step behind the heartbeat count.
                if(timerCnt >= 6)
                {
                    Message messageTmp = new Message();
                    messageTmp.what = MSG_HALF_SECOND;
                    mHandler.sendMessage(messageTmp);
                    timerCnt = 0;
                }
            }
        }, 0, 50);
    }

    private void playVibrator(){
        // A 30 ms vibration runs only when mVibrator has been set.
        if (mVibrator != null) {
            mVibrator.vibrate(30);
        }
    }

}
