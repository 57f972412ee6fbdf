/*
 * Shows the robot's processed camera stream in a WebView and drives a remote scene-understanding
 * function over JSON-RPC on port 9030 of the device whose IP arrives in the "deviceip" extra.
 * onResume loads the stream from port 8080 and sends LoadFunc with 17. The switch sends StartFunc
 * or StopFunc, and onStop sends UnloadFunc and finishes, so the function stays loaded only while
 * the screen is in front. A 50 ms Timer thread counts ticks and posts messages to mHandler, whose
 * MsgCallBack runs on the main thread to hide the title bar and send Heartbeat calls. Touch
 * listeners and the timer share cntTitle and the title visibility under a lock on the activity.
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

public class SceneRecognitionActivity extends Activity {

    public static final int MSG_HIDE_VIDEO_TITLE = 1;
    public static final int MSG_HIDE_HANDSHAKE = 2;
    public static final int MSG_SEND_TASK = 3;
    public static final int MSG_HIDE_ATTITUDE = 4;
    public static final int MSG_HALF_SECOND = 5;
    private WebView mVideoView;
    private Handler mHandler;
    private RelativeLayout titleLayout;
    private TextView titleTv;
    private LinearLayout videoLayout;
    private SwitchButton switchButton;
    private String _deviceIp="";
    /**
     * Fires every 50 ms on its own background thread from onCreate until onDestroy cancels it.
     */
    Timer timerShow = new Timer();
    /**
     * Counts 50 ms ticks up to 6, so MSG_HALF_SECOND is posted every 300 ms.
     */
    private int timerCnt = 0;
    private int timerURL = 0;
    /**
     * Ticks the title bar has stayed visible; each touch resets it, and both sides hold the
     * activity's monitor when changing it.
     */
    private int cntTitle = 0;
    private String url;
    private boolean m_TaskFlag;
    /**
     * Set in onPause and cleared in onResume; while true each timer tick returns at once, so no
     * title counting or heartbeat happens.
     */
    private boolean stopFlag = false;
    /**
     * Counts MSG_HALF_SECOND messages; the seventh one, about 2.1 s at 300 ms each, triggers a
     * Heartbeat RPC and resets the count.
     */
    private int Heartbeat = 0; // 心跳计数

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_switch_tipbutton_share_blue_layout);
        Log.e("VideoActivity","onCreate");
        // Built in onCreate on the main looper, so MsgCallBack can touch views even though the
        // messages come from the Timer thread.
        mHandler=new Handler(new MsgCallBack());
        titleLayout=(RelativeLayout) findViewById(R.id.titleView);
        titleTv = (TextView) findViewById(R.id.title_text);
        titleTv.setText(R.string.scene_understanding);
        // The title starts hidden; a touch on the video shows it and the timer hides it again.
        titleLayout.setVisibility(View.GONE);
        mVideoView = (WebView) findViewById(R.id.video);
        // Initial zoom in percent is the smaller of a height fit against 480 and a width fit
        // against 2880 scaled by 7/2; a 1080 high, 2400 wide screen gives min(225, 291.6), so 225.
        double scale=(GuidanceAtivity.screenHigh*100/480.0 < GuidanceAtivity.screenWidth*7/2.0*100/2880.0)?GuidanceAtivity.screenHigh*100/480.0: GuidanceAtivity.screenWidth*7/2.0*100/2880.0;
        mVideoView.setInitialScale((int)scale);
        videoLayout = (LinearLayout) findViewById(R.id.video_layout);
        switchButton=(SwitchButton) findViewById(R.id.switch_button);
        switchButton.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SwitchButton view, boolean isChecked) {
                // Both branches send a parameterless type-1 call and toast at once, since postRpc
                // registers no reply handler.
                if (isChecked) {
                            int[] params = {};
                            postRpc("StartFunc", 1, params, null, null);
                            Toast_xiaomi.setToast(getBaseContext(), R.string.start);
                } else {
                            int[] params = {};
                            postRpc("StopFunc", 1, params, null, null);
                            Toast_xiaomi.setToast(getBaseContext(), R.string.stop);
                }
            }
        });

        // Must be read before any call: postRpc and onResume build their URLs from this value.
        _deviceIp= getIntent().getStringExtra("deviceip");
        setVideoViewTouch();
        SetTimerTaskShowHide();
    }



    @Override
    protected void onResume() {
        url="http://";
        url=url+_deviceIp;
        url=url+":8080/stream?topic=/app/image_result";
        // The stream URL is rebuilt and reloaded on every resume, so the view reconnects when the
        // screen returns.
        mVideoView.loadUrl(url);
        stopFlag = false;
        super.onResume();
        int []params={17};
        // Pairs with UnloadFunc in onStop.
        postRpc("LoadFunc",1,params,null,null);
    }

    @Override
    protected void onPause() {
        stopFlag=true;
        super.onPause();
    }

    @Override
    protected void onStop() {
        // Leaving the screen unloads the remote function and finishes the activity, so coming back
        // means a fresh onCreate and another LoadFunc.
        MainActivity.needScan=false;
        int []params={};
        postRpc("UnloadFunc",1,params,null,null);
        finish();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Loads a blank page and clears the cache so the stream page is stopped before the WebView
        // is destroyed.
        mVideoView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
        mVideoView.clearCache(true);
        //销毁webview
        mVideoView.destroy();
        mVideoView=null;
        // Cancels the timer before clearing queued messages, so no new hide or heartbeat messages
        // are posted after the queue is emptied.
        timerShow.cancel();
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * Sends a JSON-RPC call to port 9030 with no callback, so replies and failures are not handled
     * here; the request is tagged with this activity.
     */
    private void postRpc(String method, int type, int[] params_array,String[] params_string,float[] params_float){
        String url = "http://" + _deviceIp+":9030/";
        ZyNetHttps.getInstances().newBuilder(url, method).tag(this)
                .type(type)
                .params_array(params_array,params_string,params_float)
                .RPC();
    }


    public void setVideoViewTouch(){
        // Both listeners return true and consume the touch, so a touch only reveals the title and
        // restarts its hide countdown.
        videoLayout.setOnTouchListener(new View.OnTouchListener(){

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Log.d("niubility","点点点");
                // Same lock as the timer task, so resetting the counter and showing the title
                // cannot interleave with a tick.
                synchronized (SceneRecognitionActivity.this) {
                    titleLayout.setVisibility(View.VISIBLE);
                    mHandler.removeMessages(MSG_HIDE_VIDEO_TITLE);
                    cntTitle = 0;
                }
                return true;
            }
        });
        mVideoView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                synchronized (SceneRecognitionActivity.this) {
                    titleLayout.setVisibility(View.VISIBLE);
                    mHandler.removeMessages(MSG_HIDE_VIDEO_TITLE);
                    cntTitle = 0;
                }
                return true;
            }
        });
    }

    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.hide_view:
                titleLayout.setVisibility(View.GONE);
                break;
            case R.id.left_button:
                finish();
                break;
            case R.id.contact_button:
                ContactDialog.createDialog(getFragmentManager());
                break;
            case R.id.tip_btn:
                NormalInstructionDialog.createDialog(getFragmentManager(),getString(R.string.scene_tip));
                break;
            case R.id.video_take_photo:
                // DisplayUtils.getBitmap reports whether the WebView capture was saved; on success
                // the toast shows MainActivity.photofile_path.
                if(DisplayUtils.getBitmap(mVideoView)){
                    Toast.makeText(getBaseContext(), getString(R.string.video_take_photo_text)+ MainActivity.photofile_path, Toast.LENGTH_LONG).show();
                }else{
                    Toast.makeText(getBaseContext(), R.string.save_photo_fail, Toast.LENGTH_LONG).show();
                }
            default:
                break;
        }
    }

    private void SetTimerTaskShowHide() {
        timerShow.schedule(new TimerTask() {
            @Override
            public void run() {
                if(stopFlag==true)return;
                synchronized (SceneRecognitionActivity.this) {
                    if(titleLayout.getVisibility()==View.VISIBLE){
                        cntTitle++;
                        // More than 500 ticks of 50 ms, about 25 s without a touch, hides the
                        // title through the main thread.
                        if(cntTitle>500){
                            Message message=new Message();
                            message.what=MSG_HIDE_VIDEO_TITLE;
                            mHandler.sendMessage(message);
                            cntTitle=0;
                        }
                    }else{
                        cntTitle=0;
                    }
                }
                Message message = new Message();
                message.what = MSG_SEND_TASK;
                mHandler.sendMessage(message);

                timerCnt++;
                if(timerCnt >= 6) {
                    message = new Message();
                    message.what = MSG_HALF_SECOND;
                    mHandler.sendMessage(message);
                    timerCnt=0;
                }
                timerURL++;
                // Every 101 ticks, about 5 s, posts MSG_HIDE_HANDSHAKE.
                if(timerURL > 100){
                    message = new Message();
                    message.what = MSG_HIDE_HANDSHAKE;
                    mHandler.sendMessage(message);
                    timerURL=0;
                }

            }
        }, 0, 50);
    }
    /**
     * Runs on the main thread and reacts to the codes posted by the timer task.
     */
    class MsgCallBack implements Handler.Callback {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_HIDE_VIDEO_TITLE:
                    titleLayout.setVisibility(View.GONE);
                    break;
                case MSG_SEND_TASK:
                    // Flips once per 50 ms tick.
                    m_TaskFlag = !m_TaskFlag;
                    break;
                case MSG_HALF_SECOND:
                    Heartbeat++;
                    if(Heartbeat>6){
                        int []params = {};
                        postRpc("Heartbeat",1,params,null,null);
                        Heartbeat = 0;
                    }
                    break;
            }
            return true;
        }
    }
}
