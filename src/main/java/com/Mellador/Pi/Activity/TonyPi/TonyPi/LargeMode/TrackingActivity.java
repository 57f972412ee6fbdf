/*
 * Streams live video from a device into a WebView and controls a device function through JSON RPC
 * calls to port 9030. onResume loads the stream and sends LoadFunc. The switch sends StartFunc or
 * StopFunc. onStop sends UnloadFunc and finishes the activity. A 50 ms Timer thread only counts
 * ticks and posts messages to mHandler; MsgCallBack then hides the idle title bar and sends a
 * Heartbeat RPC on the main thread. The touch listeners and the timer share cntTitle under a lock
 * on the activity, and stopFlag suspends the timer's work between onPause and onResume.
 */
package com.Mellador.Pi.Activity.TonyPi.TonyPi.LargeMode;

import android.app.Activity;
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

import com.Mellador.Pi.GuidanceAtivity;
import com.Mellador.Pi.MainActivity;
import com.Mellador.Pi.R;
import com.Mellador.Pi.utils.DisplayUtils;
import com.Mellador.Pi.utils.Toast_xiaomi;
import com.Mellador.Pi.widget.ContactDialog;
import com.Mellador.Pi.widget.NormalInstructionDialog;
import com.deng.netlibrary.netLib.ZyNetHttps;
import com.suke.widget.SwitchButton;

import java.util.Timer;
import java.util.TimerTask;

public class TrackingActivity extends Activity {
    /**
     * MsgCallBack has cases for the title, task and half-second codes.
     */
    public static final int MSG_HIDE_VIDEO_TITLE = 0x01;
    public static final int MSG_HIDE_HANDSHAKE = 0x02;
    public static final int MSG_SEND_TASK = 0x03;
    public static final int MSG_HIDE_ATTITUDE = 0x04;
    public static final int MSG_HALF_SECOND = 0x05;

    private RelativeLayout titleLayout;
    private LinearLayout videoLayout;
    private TextView titleTv;
    private WebView mVideoView;
    private SwitchButton switchButton;

    private boolean m_TaskFlag;
    private String _deviceIp="";
    /**
     * Ticks since the last MSG_HALF_SECOND, counted from 0 up to 6.
     */
    private int timerCnt = 0;
    private int timerURL = 0;
    private Handler mHandler;
    /**
     * Ticks the title bar has stayed visible without a touch; reset by either touch listener and
     * whenever the bar is not visible.
     */
    private int cntTitle = 0;
    Timer timerShow = new Timer();
    /**
     * True from onPause until onResume; while set, each tick returns at once, so neither title
     * timing nor heartbeats run in the background.
     */
    private boolean stopFlag = false;
    private int Heartbeat = 0;
    private String url;


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_switch_tipbutton_share_blue_layout);
        Log.e("VideoActivity", "onCreate");

        mHandler = new Handler(new MsgCallBack());

        titleLayout=findViewById(R.id.titleView);
        titleTv=findViewById(R.id.title_text);
        titleTv.setText(R.string.real_time_tracking);
        titleLayout.setVisibility(View.GONE);
        mVideoView = findViewById(R.id.video);
        // setInitialScale takes a percentage, and the smaller of the height and width factors
        // wins; e.g. screenHigh 1080 gives 225, screenWidth 1920 gives about 233, so 225 is
        // applied.
        double scale = Math.min(100*GuidanceAtivity.screenHigh/480.0, 100*3.5*GuidanceAtivity.screenWidth/2880.0);
        mVideoView.setInitialScale((int) scale);
        videoLayout=findViewById(R.id.video_layout);
        switchButton=findViewById(R.id.switch_button);
        // Each toggle sends one argument-less RPC and confirms it with a toast.
        switchButton.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SwitchButton view, boolean isChecked) {
                if(isChecked)
                {
                    int[] param_int={};
                    postRpc("StartFunc",1,param_int,null,null);
                    Toast_xiaomi.setToast(getBaseContext(),R.string.start);
                }
                else
                {
                    int[] param_int={};
                    postRpc("StopFunc",1,param_int,null,null);
                    Toast_xiaomi.setToast(getBaseContext(),R.string.stop);
                }
            }
        });

        // The launching Intent must carry the device address under "deviceip"; the stream URL and
        // every RPC URL are built from it.
        _deviceIp = getIntent().getStringExtra("deviceip");
        setVideoViewTouch();
        // Started once per instance, since the Timer is only cancelled in onDestroy.
        SetTimerTaskShowHide();
    }

    @Override
    protected void onResume()
    {
        // Rebuilt and reloaded on every resume so the WebView requests the stream again after
        // returning from the background.
        url = "http://";
        url += _deviceIp;
        url += ":8080/stream?topic=/app/image_result";
        mVideoView.loadUrl(url);//开始播放视频，通过浏览器拿到视频
        stopFlag = false;
        super.onResume();
        // LoadFunc is sent with the single argument 16 on each resume, pairing with UnloadFunc in
        // onStop.
        int[] param_int={16};
        postRpc("LoadFunc",1,param_int,null,null);

    }

    @Override
    protected void onPause()
    {

        stopFlag = true;
        super.onPause();
    }

    @Override
    protected void onStop()
    {
        MainActivity.needScan = false;
        int[] param_int={};
        postRpc("UnloadFunc",1,param_int,null,null);
        // finish() ends the activity as soon as it is hidden, so a later visit goes through
        // onCreate again rather than onResume.
        finish();
        super.onStop();
    }

    @Override
    protected void onDestroy()
    {
        // The page is blanked before the cache is cleared and the WebView destroyed, and the field
        // is nulled so it is not used afterwards.
        mVideoView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
        mVideoView.clearCache(true);
        mVideoView.destroy();
        mVideoView = null;
        // Cancelling the timer stops new ticks; dropping all queued messages keeps MsgCallBack
        // from acting after destruction.
        timerShow.cancel();
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /** Post a JSON RPC request to the device
     * 		@param method - JSON RPC method name
     *  	@param num - request type
     * 		@param int_args - array containing integer list arguments
     * 		@param str_args - array containing string list arguments
     * 		@param float_args - array containing float list arguments
     */
    private void postRpc(String method, int num, int[] int_args, String[] str_args, float[] float_args)
    {
        String _deviceurl = "http://";
        _deviceurl += _deviceIp;
        _deviceurl += ":9030/";
        ZyNetHttps.getInstances()
                .newBuilder(_deviceurl,method)
                .tag(this)
                .type(num)
                .params_array(int_args,str_args, float_args)
                .RPC();
    }

    public void setVideoViewTouch() {
        videoLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Log.d("niubility","点点点");
                // Same lock as the tick task, so this reset cannot interleave with its increment.
                // Removing a queued MSG_HIDE_VIDEO_TITLE stops an already-posted hide from
                // removing the bar just shown. Returning true consumes the touch.
                synchronized (TrackingActivity.this) {
                    titleLayout.setVisibility(View.VISIBLE);
                    mHandler.removeMessages(MSG_HIDE_VIDEO_TITLE);
                    cntTitle =0;
                }
                return true;
            }
        });

        mVideoView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                synchronized (TrackingActivity.this) {
                    titleLayout.setVisibility(View.VISIBLE);
                    mHandler.removeMessages(MSG_HIDE_VIDEO_TITLE);
                    cntTitle=0;
                }
                return true;
            }
        });
    }

    public void onClick(View view) {
        switch (view.getId()){
            case R.id.left_button:
                this.finish();
                break;
            case R.id.hide_view:
                titleLayout.setVisibility(View.GONE);
                break;
            case R.id.contact_button:
                ContactDialog.createDialog(getFragmentManager());
                break;
            case R.id.tip_btn:
                NormalInstructionDialog.createDialog(getFragmentManager(),getString(R.string.tracking_tip));
                break;
            case R.id.video_take_photo:
                // getBitmap reports success as a boolean; on success the toast shows
                // MainActivity.photofile_path.
                if(DisplayUtils.getBitmap(mVideoView)){
                    Toast.makeText(getBaseContext(),getString(R.string.video_take_photo_text)+ MainActivity.photofile_path, Toast.LENGTH_LONG).show();
                }else {
                    Toast.makeText(getBaseContext(),R.string.save_photo_fail, Toast.LENGTH_LONG).show();
                }
                break;
            default:
                break;
        }
    }

    private void SetTimerTaskShowHide()
    {
        // Runs every 50 ms from time 0 on the Timer thread and only posts messages; view changes
        // and RPCs happen in MsgCallBack.
        timerShow.schedule(new TimerTask() {
            @Override
            public void run() {
                if(stopFlag == true) return ;
                synchronized (TrackingActivity.this) {
                    if(titleLayout.getVisibility()== View.VISIBLE) {
                        cntTitle++;
                        // The bar is hidden after 501 ticks, about 25 seconds without a touch.
                        if(cntTitle > 500){
                            Message m = new Message();
                            m.what = MSG_HIDE_VIDEO_TITLE;
                            mHandler.sendMessage(m);
                            cntTitle = 0;
                        }
                    }else {
                        cntTitle = 0;
                    }
                }

                Message message = new Message();
                message.what = MSG_SEND_TASK;
                mHandler.sendMessage(message);
                timerCnt ++;
                // Six 50 ms ticks post one MSG_HALF_SECOND every 300 ms.
                if(timerCnt >= 6){
                    Message message2 = new Message();
                    message2.what = MSG_HALF_SECOND;
                    mHandler.sendMessage(message2);
                    timerCnt = 0;
                }
                timerURL ++;
                // Posted after 101 ticks, roughly every 5 seconds.
                if(timerURL > 100){
                    Message message1 = new Message();
                    message1.what = MSG_HIDE_HANDSHAKE;
                    mHandler.sendMessage(message1);
                    timerURL = 0;
                }
            }
        }, 0, 50);

    }

    /**
     * Runs on the main thread that created mHandler, and returns true for every message code.
     */
    class MsgCallBack implements Handler.Callback {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_HIDE_VIDEO_TITLE:
                    titleLayout.setVisibility(View.GONE);
                    break;
                case MSG_SEND_TASK:
                    m_TaskFlag = !m_TaskFlag;
                    break;
                case MSG_HALF_SECOND:
                    Heartbeat++;
                    // The RPC goes out on every seventh half-second message, 7 × 300 ms = 2.1 s
                    // apart, while the activity is resumed.
                    if(Heartbeat > 6)
                    {
                        int[] param_int={};
                        postRpc("Heartbeat",1,param_int,null,null);
                        Heartbeat = 0;
                    }
                    break;
            }
            return true;
        }
    }


}
