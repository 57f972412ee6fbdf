/*
 * Shows the live camera stream of a device whose IP arrives in the Intent, and drives that
 * device's line-following mode through RPC calls over HTTP on port 9030. The switch sends
 * StartFunc or StopFunc, and the black and red buttons send VisualPatrol with a colour name, but
 * only while the switch is on. A Timer ticks every 50 ms and passes messages to a Handler on the
 * UI thread: it hides the title bar after 25 s without touches, and it sends a Heartbeat RPC about
 * every three seconds. The snapshot button fetches one frame on a background thread and saves it
 * as a numbered JPEG. UnloadFunc is posted on back press, the left button and destroy.
 */
package com.Mellador.Pi.Activity.MasterPi;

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
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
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

public class TruckPiLineFollowActivity extends Activity implements View.OnClickListener {
    private String urll;
    private WebView mVideoView;
    private LinearLayout videoLayout;
    /**
     * Values for Message.what; the timer posts some of these codes to mHandler, and MsgCallBack
     * switches on them.
     */
    public static final int MSG_HIDE_VIDEO_TITLE = 0x01;
    public static final int MSG_HIDE_HANDSHAKE = 0x02 ;
    public static final int MSG_SEND_TASK = 0x03 ;
    public static final int MSG_HIDE_ATTITUDE = 0x04 ;
    public static final int MSG_HALF_SECOND = 0x05 ;
    public static final int MSG_DISTANCE_UPDATA = 0x06 ;
    public static final int MSG_PLAYTYPE_SUCCESS = 0x07 ;
    public static final int MSG_PLAYTYPE_FAIL = 0x08 ;
    private Handler mHandler;
    private RelativeLayout titleLayout; // 顶部布局对象
    private String _deviceIp = "";
    /**
     * Counts half-second messages; it wraps to 0 each time a Heartbeat RPC goes out.
     */
    private int Heartbeat = 0 ;
    /**
     * Counts 50 ms timer ticks up to 10; it is touched only on the timer thread.
     */
    private int timerCnt = 0 ;
    private boolean m_TaskFlag;                   //50毫秒周期任务标签
    private SwitchButton switchButton;//巡线开关
    /**
     * Mirrors the switch state, so the colour buttons can refuse to act until line following has
     * been started.
     */
    private boolean BooleanSwitchButton = false; //巡线模式
    private int selectMode = 0 ;
    /**
     * Last mode value accepted; MSG_PLAYTYPE_FAIL restores selectMode from it, and
     * MSG_PLAYTYPE_SUCCESS updates it.
     */
    private int selectModeBck = 0 ;
    private LinearLayout ll_color_red;
    private LinearLayout ll_color_black;
    /**
     * Number of 50 ms ticks the title bar has been visible; any touch resets it to 0, which
     * restarts the 25 s hide countdown.
     */
    private int cntTitle = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_truckpi_line_follow);//设置界面 xml
        Log.e("VideoActivity", "onCreate");
        // 接收Activity消息的Handler
        mHandler = new Handler(new MsgCallBack());
        // 从Intent中获取Ip
        _deviceIp = getIntent().getStringExtra("deviceip");
        // 顶部布局对象

        titleLayout = (RelativeLayout) findViewById(R.id.titleView);
        mVideoView = (WebView) findViewById(R.id.video);  //显示视频画面
        // Initial zoom in percent, taking the smaller of two screen-based ratios; e.g. screenHigh
        // 1080 gives 225 and screenWidth 2340 gives 284.375, so the page starts at 225%.
        double scaleW = (double) GuidanceAtivity.screenHigh * 100 / 480;
        double scaleh= (double) GuidanceAtivity.screenWidth * 100 * 7 / 5760;
        double startScale = Math.min(scaleW, scaleh);
        mVideoView.setInitialScale((int) startScale);
        mVideoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                titleLayout.setVisibility(View.VISIBLE);
                cntTitle = 0;
            }
        });
        // Returning true consumes the touch, so the WebView does not process the event itself; the
        // touch only reveals the title bar.
        mVideoView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                titleLayout.setVisibility(View.VISIBLE);
                cntTitle = 0;
                return true ;
            }
        });
        videoLayout = (LinearLayout) findViewById( R.id.video_layout);
        ll_color_red = (LinearLayout) findViewById(R.id.ll_color_red);
        ll_color_black  = (LinearLayout) findViewById(R.id.ll_color_black );
        //开关
        switchButton =(SwitchButton)findViewById(R.id.switch_button);
        switchButton.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener(){
            @Override
            public void onCheckedChanged(SwitchButton view, boolean isChecked) {
                // Stored before the RPC, so the colour buttons see the new state at once, whatever
                // the network result.
                BooleanSwitchButton = isChecked;
                if(isChecked){
                    postRpc("StartFunc", 5, null, null, null);
                    Toast_xiaomi.setToast(getBaseContext(), R.string.start_linefollow);
                    ll_color_red.setVisibility(View.GONE);
                    ll_color_black.setVisibility(View.GONE);
                }else{
                    postRpc("StopFunc", 5, null, null, null);
                    Toast_xiaomi.setToast(getBaseContext(), R.string.stop_linefollow);
                    ll_color_red.setVisibility(View.GONE);
                    ll_color_black.setVisibility(View.GONE);
                }
            }
        });
        // 打开视频
        String strOpenVideo = "http://" + _deviceIp;
        // MJPEG stream served on port 8080, shown by loading the URL straight into the WebView.
        strOpenVideo += ":8080/?action=stream?dummy=param.mjpg";
        mVideoView.loadUrl(strOpenVideo);
        // Uses type 1 with a single int parameter 5, unlike the parameterless type-5 calls
        // elsewhere.
        postRpc("LoadFunc", 1, new int[]{5}, null, null);       //具体参数看通信协议
        setVideoViewTouch();
        //率先进去之后 需要触屏才会显示上下状态栏，利用定时器 隐藏该状态栏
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
        // 关闭摄像头,通知下位机
        postRpc("UnloadFunc",5,null,null,null);
        // Loading an empty page stops the running stream before the cache is cleared and the view
        // destroyed.
        mVideoView.loadDataWithBaseURL( null, "", "text/html", "utf-8", null );
        mVideoView.clearCache(true);
        //释放占有资源
        mVideoView.destroy();
        mVideoView = null;
        // stopFlag makes a tick that is already running return early, cancel stops later ticks,
        // and removing messages drops queued work, so the Handler does not touch views or send
        // RPCs after destroy.
        stopFlag = true ;
        timerShow.cancel(); //关闭该定时器
        mHandler.removeCallbacksAndMessages(null); //清除未处理的消息
        super.onDestroy();
    }

    public void setVideoViewTouch(){
        // Touches anywhere on the video area also reveal the title bar and restart its hide
        // countdown.
        videoLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Log.d("niubility","点点点");
                titleLayout.setVisibility(View.VISIBLE);
                cntTitle = 0;
                return true;
            }
        }) ;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Runs the network fetch and file write on a new thread, because Android does not allow
     * network I/O on the main thread.
     */
    private void getBitmap() {
        new Thread() {
            public void run() {
                // Any exception, such as an unreachable device, ends the thread quietly with no
                // file and no toast.
                try {
                    String strSnapshot = "http://" + _deviceIp;                     //拍摄照片
                    strSnapshot += ":8080/?action=snapshot";
                    InputStream is = new URL(strSnapshot).openStream();
                    if (is != null) {
                        Bitmap bmp = BitmapFactory.decodeStream(is);
                        Log.d("niubility","bmp : ="+bmp);
                        is.close();
                        // A stream that cannot be decoded yields null, and the method stops before
                        // creating a file.
                        if (bmp == null) return;
                        SimpleDateFormat formatter1 = new SimpleDateFormat("HH-mm-ss");
                        Date curDate = new Date(System.currentTimeMillis());
                        String   str1 = formatter1.format(curDate);
                        // The next photo number is one more than the highest found in the folder.
                        // For example, "IMG _07  12-00-00.jpg" leads to 8.
                        int number = DisplayUtils.nextPhotoNumber( new File( MainActivity.photofile_path ) );

                        FileOutputStream photofile;
                        // Numbers below 10 are zero-padded: 7 at 12:00:00 gives "IMG _07
                        // 12-00-00.jpg", and 12 gives "IMG _12  12-00-00.jpg".
                        if ( number<10 )
                            photofile = new FileOutputStream( MainActivity.photofile_path+"/IMG _0"+number+"  "+str1+".jpg" );
                        else
                            photofile = new FileOutputStream( MainActivity.photofile_path+"/IMG _"+number+"  "+str1+".jpg" );
                        if (photofile != null) {
                            // Quality 100 writes the frame again as JPEG at the highest setting.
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
                            // The toast is posted to the UI thread, because this code runs on the
                            // worker thread.
                            runOnUiThread(() -> Toast.makeText(getBaseContext(), getString(R.string.video_take_photo_text) + MainActivity.photofile_path, Toast.LENGTH_LONG).show());
                        }
                    }
                } catch (Exception e) {
                }
            }
        }.start();
    }

    /**
     * Builds the base URL from the device IP on port 9030 and passes the method name, a numeric
     * type and optional int, string and float arrays to the RPC builder, tagged with this
     * activity.
     */
    private void postRpc(String rpcName, int type, int[] intParam, String[] stringParam, float[] floatParam) {

        urll = "http://";
        urll += _deviceIp;
        urll += ":9030/";
        ZyNetHttps.getInstances().newBuilder(urll, rpcName).tag(this).type(type).params_array(intParam, stringParam, floatParam).RPC();

    }


    /**
     * 点击返回键时的相应处理
     */
    @Override
    public void onBackPressed() { //退出之前需要通知下位机关闭摄像头
        // The device is told to release the camera before the activity finishes; onDestroy later
        // sends UnloadFunc again.
        postRpc("UnloadFunc",5,null,null,null);
        finish();
    }

    @Override
    public void onClick(View v) {
        switch (v .getId()) {
            //返回
            case R.id.left_button :
                //设置MainActivity的标志位为false，不再自动扫描连接
                MainActivity.needScan = false;
                // 关闭摄像头,通知下位机
                postRpc("UnloadFunc", 5, null, null, null);
                finish();
                break;
            //关闭顶部视图
            case R.id.hide_view:
                titleLayout.setVisibility(View.GONE );
                break;
            //联系方式
            case R.id.contact_button:
                ContactDialog .createDialog(getFragmentManager());
                break;
            //黑色按键
            case R.id.bt_black:
                // Colour selection is refused until the switch has started line following.
                if(BooleanSwitchButton) {
                    postRpc("VisualPatrol", 2, null, new String[]{"black"}, null);
                    Toast_xiaomi.setToast(getBaseContext(), R.string.start_tracking_colors);
                    ll_color_red.setVisibility(View.GONE);
                    // Only the panel for the selected colour is shown.
                    ll_color_black.setVisibility(View.VISIBLE);
                }else {
                    Toast.makeText(getBaseContext(), "请先开启玩法", Toast.LENGTH_SHORT).show();
                }
                break;
            //红色按键
            case R.id.bt_red:
                if(BooleanSwitchButton) {
                    postRpc("VisualPatrol", 2, null, new String[]{"red"}, null);
                    Toast_xiaomi.setToast(getBaseContext(), R.string.start_tracking_colors);
                    ll_color_red.setVisibility(View.VISIBLE);
                    ll_color_black.setVisibility(View.GONE);
                }else {
                    Toast.makeText(getBaseContext(), "请先开启玩法", Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.video_take_photo:                                            //拍照
                getBitmap();
                // The confirmation is shown by the background thread once the photo is written.
                break;
            default: break ;
        }
    }

    /**
     * 定时器隐藏顶部视图并发送周期消息
     */
    private boolean stopFlag = false;
    Timer timerShow = new Timer() ;
    private void SetTimerTaskShowHide()
    {
        // Starts at once and repeats every 50 ms on the Timer's own thread, so all UI work is
        // handed to mHandler as messages.
        timerShow.schedule(new TimerTask() {
            @Override
            public void run() {
                if (stopFlag)   return ;
                if(titleLayout.getVisibility() == View.VISIBLE){
                    cntTitle ++ ;
                    // 500 ticks of 50 ms is 25 s of visibility without a touch.
                    if (cntTitle > 500) {//25s
                        Message m = new Message();
                        m.what = MSG_HIDE_VIDEO_TITLE;
                        mHandler.sendMessage(m);
                        cntTitle = 0 ;
                    }
                }else
                    cntTitle = 0 ;

                // Sent on every tick, so the UI thread gets a message every 50 ms.
                Message m = new Message();
                m.what = MSG_SEND_TASK;//设置消息标志
                mHandler.sendMessage(m);
                timerCnt ++ ;
                // 10 ticks of 50 ms gives one MSG_HALF_SECOND per 500 ms.
                if(timerCnt >= 10){
                    Message n = new Message();
                    n.what = MSG_HALF_SECOND;//设置消息标志
                    mHandler.sendMessage(n);
                    timerCnt = 0 ;
                }
            }
        }, 0, 50);
    }

    /**
     * 消息处理类
     */
    class MsgCallBack implements Handler.Callback {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_HIDE_VIDEO_TITLE:
                    titleLayout.setVisibility(View.GONE);
                    break ;
                case MSG_SEND_TASK:
                    // Flips on each tick, so the flag alternates every 50 ms.
                    m_TaskFlag = !m_TaskFlag ;
                    break;
                case MSG_HALF_SECOND: //半秒
                    Heartbeat ++ ;
                    // The RPC goes out on the sixth half-second message, i.e. every 3 s, and then
                    // the count starts again.
                    if(Heartbeat > 5){
                        postRpc("Heartbeat", 5,null,null,null);
                        Heartbeat = 0 ;
                    }
                    break;
                case MSG_PLAYTYPE_SUCCESS:
                    selectModeBck = selectMode ;
                    break ;
                case MSG_PLAYTYPE_FAIL:
                    selectMode = selectModeBck ;
                    break ;
                default:
                    break;
            }
            // Every message counts as handled, including unknown codes.
            return true;
        }
    }
}
