/*
 * Remote-controls a robot through RPC calls to port 9030 of the address passed as the "deviceip"
 * extra, while a WebView shows the picture served on port 8080 of the same address. A 100 ms Timer
 * posts every tick to the main-thread Handler, whose MsgCallBack hides the idle title bar, sends a
 * heartbeat, repeats the joystick's RunAction and opens the editor when a custom action slot is
 * held. Joystick callbacks only record state in HandShakeMsgType, control and one; the tick turns
 * that state into commands. Flings on the video step two servo values within fixed limits, double
 * taps recentre them, and buttons fire fixed actions or five user-configured ones kept in
 * config.dat. onResume loads the stream and sends LoadFunc; onPause sends UnloadFunc and sets
 * stopFlag, which mutes the ticks until the next onResume.
 */
package com.Mellador.Pi.Activity.TonyPi.TonyPiPro;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.Mellador.Pi.Delay;
import com.Mellador.Pi.GuidanceAtivity;
import com.Mellador.Pi.MainActivity;
import com.Mellador.Pi.R;
import com.Mellador.Pi.component.HandShake;
import com.Mellador.Pi.connect.TcpSocket;
import com.Mellador.Pi.utils.DisplayUtils;
import com.Mellador.Pi.utils.RemoteControlView;
import com.Mellador.Pi.utils.Toast_xiaomi;
import com.Mellador.Pi.widget.ContactDialog;
import com.Mellador.Pi.widget.InputActionDialog;
import com.deng.netlibrary.netLib.ZyNetHttps;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class TonyPiPro_Control_Activity extends Activity implements HandShake.DirectionListener, View.OnTouchListener, View.OnClickListener
{
    /**
     * Handles the messages the 100 ms ticks in SetTimerTaskShowHide queue on mHandler, so every
     * case runs on the main thread and may touch views directly.
     */
    class MsgCallBack implements Handler.Callback
    {
        public boolean handleMessage(Message msg)
        {
            switch (msg.what)
            {
                // Sent once the title bar has stayed visible for more than 250 ticks; a touch on
                // the video shows it again and restarts the count.
                case MSG_HIDE_VIDEO_TITLE: {
                    titleLayout.setVisibility(View.GONE);
                    break;
                }
                // Arrives every third tick, about every 300 ms, unless a side button resets
                // timerCnt and pushes it back.
                case MSG_HALF_SECOND:
                {
                    // Every fourth arrival posts a Heartbeat RPC with an empty int array, so about
                    // every 1.2 s at the normal spacing.
                    Heartbeat += 1;
                    if (Heartbeat >= 4)
                    {
                        int[] heartbeatParams = new int[]{};
                        postRpc("Heartbeat", 1, heartbeatParams, null, null);
                        Heartbeat = 0;
                    }

                    // startCntFlag is raised by a custom slot's ACTION_DOWN in onTouch and dropped
                    // on its ACTION_UP, so only an unbroken hold reaches the count.
                    if (startCntFlag) {
                        // compares the count before incrementing
                        if (timerCntButton++ > 3) {
                            // Worked count: the test sees 0, 1, 2 and 3 and fails, then sees 4 and
                            // passes, so the fifth arrival, roughly 1.5 s into the hold, opens the
                            // editor; clearing startCntFlag makes onTouch turn the later release
                            // into a cancel.
                            timerCntButton = 0;
                            startCntFlag = false;
                            // indexCustom is 1 to 5 from getActionIndex, one above the slot's
                            // position in actionsList, and 0 before any slot has been pressed.
                            if (indexCustom != 0)
                            {
                                Log.d("niubility","indexCustom : = "+indexCustom);

                                // Opens the editor for that slot with its current name and action;
                                // on a confirmed save, readCustom re-reads config.dat and relabels
                                // the buttons held in customViewList, which belong to the most
                                // recently opened action dialog.
                                InputActionDialog.createDialog(getBaseContext(),getFragmentManager(),indexCustom, actionsList.get(indexCustom-1).getName(), actionsList.get(indexCustom-1).getAction(),new InputActionDialog.OnInputActionDialogClickListenner() {
                                    @Override
                                    public void onInputActionDialogClick(boolean action) {
                                        if(action)
                                        {
                                            readCustom(customViewList);
                                            Toast.makeText(getBaseContext(),R.string.save_success,Toast.LENGTH_SHORT).show();
                                        }
                                        else
                                        {
                                            Toast.makeText(getBaseContext(),R.string.save_fail,Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                });
                            }
                        }
                    } else {
                        // Keeps a partial hold count from carrying over to the next press.
                        timerCntButton = 0;
                    }
                    break;
                }

                // Sent on every tick, so m_TaskFlag flips every 100 ms.
                case MSG_SEND_TASK:
                {
                    m_TaskFlag = !m_TaskFlag;

                    break;
                }
                // MSG_HALF_SECOND + 1 is 6, the what value each tick sends as msg2, so this
                // joystick step runs every 100 ms.
                case MSG_HALF_SECOND +1:
                {
                    // If the stick moves straight from one direction to another, one is still true
                    // and the recorded type changed, so "0","1" (the pair the release path sends)
                    // goes out first. Example: last 0 and now 1 posts "0","1" and then "4","0" in
                    // this same pass.
                    if(one && lastHandShakeMsgType != HandShakeMsgType)
                    {
                        String[] RpcParam_StrArrar = new String[]{"0","1"};
                        postRpc("RunAction",2,null,RpcParam_StrArrar,null);
                    }
                    // While control is set, the direction's RunAction is posted again on every
                    // tick, not just once. Types 0 to 3 map to action ids 1, 4, 2 and 3, each with
                    // "0"; -2 and any other value send nothing.
                    if(control)
                    {
                        switch (HandShakeMsgType)
                        {
                            case -2:
                                break;
                            case 0:
                                Log.d("niubility","HandShakeMsgType  : = "+HandShakeMsgType);
                                String[] parameters = new String[]{"1","0"};
                                postRpc("RunAction",2,null,parameters,null);
                                break;
                            case 1:
                                Log.d("niubility","HandShakeMsgType  : = "+HandShakeMsgType);
                                String[] parameters_ = new String[]{"4","0"};
                                postRpc("RunAction",2,null,parameters_,null);
                                break;
                            case 2:
                                Log.d("niubility","HandShakeMsgType  : = "+HandShakeMsgType);
                                String[] parameters0 = new String[]{"2","0"};
                                postRpc("RunAction",2,null,parameters0,null);
                                break;
                            case 3:
                                Log.d("niubility","HandShakeMsgType  : = "+HandShakeMsgType);
                                String[] parameters1 = new String[]{"3","0"};
                                postRpc("RunAction",2,null,parameters1,null);
                                break;
                        }
                    }
                    // Recording the type after the checks lets the next tick tell whether it
                    // changed.
                    lastHandShakeMsgType = HandShakeMsgType;
                    break;
                }

                // Keeps the newly chosen mode as the fallback; toast picks which success message
                // appears, and any value other than 0 or 1 shows none.
                case MSG_PLAYTYPE_SUCCESS: {

                    selectModeBck = selectMode;
                    if(toast == 0)
                    {
                        Toast_xiaomi.setToast(getBaseContext(),R.string.play_success);
                    }
                    else if(toast == 1)
                    {
                        Toast_xiaomi.setToast(getBaseContext(),R.string.email_set_ok);
                    }
                    break;
                }
                // Rolls selectMode back to the last mode that succeeded.
                case MSG_PLAYTYPE_FAIL: {
                    selectMode = selectModeBck;
                    Toast_xiaomi.setToast(getBaseContext(),R.string.play_fail);
                    break;
                }
            }

            // Returning true tells Handler that the message was consumed.
            return true;
        }
    }

    /**
     * A fling must travel more than 20 px along its main axis and move faster than 200 px/s on
     * that axis before it steps a servo.
     */
    private static final int FLING_MIN_DISTANCE = 20;
    private static final int FLING_MIN_VELOCITY = 200;
    /**
     * 6 equals MSG_HALF_SECOND + 1, the value each tick sends and MsgCallBack treats as the
     * joystick step.
     */
    public static final int MSG_DISTANCE_UPDATA = 6;
    public static final int MSG_HALF_SECOND = 5;
    public static final int MSG_HIDE_ATTITUDE = 4;
    public static final int MSG_HIDE_HANDSHAKE = 2;
    public static final int MSG_HIDE_VIDEO_TITLE = 1;
    public static final int MSG_PLAYTYPE_FAIL = 8;
    public static final int MSG_PLAYTYPE_SUCCESS = 7;
    public static final int MSG_SEND_TASK = 3;
    /**
     * Limits and step for the two servo values; onFling writes the same numbers as literals, so
     * changing these constants alone does not move its limits.
     */
    static final int maxAngle_horizontal = 2500;
    static final int maxAngle_vertical = 2000;
    static final int minAngle_horizontal = 500;
    static final int minAngle_vertical = 1000;
    static final int servoStep = 50;

    private WebView mVideoView;
    private WebView mFullScreenVideoView;
    private ImageView imageView;
    private Handler mHandler;
    private Vibrator mVibrator;
    private RelativeLayout titleLayout;
    private RelativeLayout fullScreenLayout;
    private LinearLayout videoLayout;
    /**
     * Written in onCreate from the display metrics; being public static, they hold the screen size
     * seen by the last created instance.
     */
    public static int screenWidth = 0;
    public static int screenHight = 0;

    private Button ibtn_right1;
    private Button ibtn_left1;

    private String _deviceIp = "";
    private String url;

    /**
     * Rebuilt from _deviceIp on every postRpc call.
     */
    private String urll;
    /**
     * Set by joystick directions 0 to 2 and cleared on release; it lets the tick send "0","1" once
     * when the direction changes while the stick is held.
     */
    boolean one = false;
    /**
     * Starts at 5, a value the stick never reports, so it differs from HandShakeMsgType until the
     * first tick records a real type.
     */
    int lastHandShakeMsgType = 5;

    /**
     * Shared by both side buttons, so the press flag, long-press flag and down time belong to
     * whichever button was touched last.
     */
    boolean Press;
    boolean isLongClick;
    long timeDown;
    long timeMove;

    TcpSocket playTypeSocket = null;
    TcpSocket dataSocket = null;
    /**
     * Chooses the message MSG_PLAYTYPE_SUCCESS shows: 0 for play success, 1 for email set.
     */
    private int toast = 0;          
    /**
     * Ticks since the last MSG_HALF_SECOND; the side buttons reset it to 0 on down and on
     * long-press moves.
     */
    private int timerCnt = 0;
    private int selectMode = 0;
    private int selectModeBck = 0;
    /**
     * Ticks the title bar has stayed visible without a touch; it is hidden once this passes 250.
     */
    private int cntTitle = 0;
    /**
     * Set while a custom slot is held; together with timerCntButton it times the long press that
     * opens the editor.
     */
    private boolean startCntFlag = false;
    private int timerCntButton = 0;
    /**
     * Latest joystick state: -1 and -2 are the two non-moving values the stick reports, and 0 to 3
     * are the directions logged as forward, right, back and left.
     */
    private int HandShakeMsgType;
    private int Heartbeat = 0;
    /**
     * A single timer for the whole activity, cancelled in onDestroy; a cancelled Timer cannot be
     * scheduled again.
     */
    Timer timerShow = new Timer();
    /**
     * Set in onPause and cleared in onResume; while it is set, timer ticks return early.
     */
    private boolean stopFlag = false;
    private int indexCustom = 0;
    private Locale locale;

    private boolean m_TaskFlag;
    /**
     * Cleared in onFling when a servo is already at its limit, then restored at once after the
     * vibration.
     */
    private boolean msgNeedSend = true;
    /**
     * Last values sent for the horizontal (servo19Angle) and vertical (servo20Angle) servo; both
     * start at 1500 and are reset to it, inside both ranges.
     */
    private int servo19Angle = 1500;
    private int servo20Angle = 1500;

    private GestureDetector mGestureDetector = null;
    /**
     * -1 until the joystick's first onDirection claims it; any other positive id would block
     * joystick input.
     */
    private int touchViewId = -1;
    private int cntHandShake = 0;
    private int longPressState = 0;
    /**
     * Holds exactly five entries after readCustom, one per custom slot in dialog order.
     */
    ArrayList<Actions> actionsList = new ArrayList<>();
    /**
     * Buttons of the most recently opened action-list dialog, filled in onClick before readCustom
     * labels them.
     */
    private Button[] customViewList = new Button[5];
    /**
     * True while the joystick points in one of directions 0 to 3; it makes each tick repeat that
     * direction's RunAction.
     */
    private boolean control = false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tonypi_pro_control);

        Log.e("VideoActivity","onCreate");
        // The Handler and titleLayout must both exist before SetTimerTaskShowHide starts the
        // timer, because its first tick runs at once and uses both.
        mHandler = new Handler(new MsgCallBack());

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        screenWidth = dm.widthPixels;
        screenHight = dm.heightPixels;
        Log.e("niubility", "屏幕高："+screenHight);

        mVibrator = (Vibrator)getSystemService(TonyPiPro_Control_Activity.VIBRATOR_SERVICE);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);

        titleLayout = (RelativeLayout) findViewById(R.id.titleView);


        mVideoView = (WebView)findViewById(R.id.video);
        // The initial zoom in percent is the smaller of two ratios. Example: with
        // GuidanceAtivity.screenHigh 1080 and screenWidth 2340, 1080*100/480 = 225 and
        // 2340*300/2688 ≈ 261, so 225 is used.
        double initialWebViewScale = Math.min(GuidanceAtivity.screenHigh*100.0/480.0,GuidanceAtivity.screenWidth*3*100.0/2688.0);
        mVideoView.setInitialScale((int)initialWebViewScale);
        videoLayout = (LinearLayout) findViewById(R.id.video_layout);

        RemoteControlView remoteControlView = (RemoteControlView) findViewById(R.id.rcv_remote);
        fullScreenLayout = (RelativeLayout) findViewById(R.id.fullscreen_layout);
        mFullScreenVideoView = (WebView)findViewById(R.id.fullscreen_video);
        // The full-screen view takes the larger ratio from MainActivity's sizes; 1080 by 2340
        // gives max(225, 365.6), which becomes 365 after the cast. Wide viewport and overview mode
        // let the page fit that zoom.
        double maxWebViewScale = Math.max(MainActivity.screenHigh*100.0/480.0,MainActivity.screenWidth*100.0/640.0);
        mFullScreenVideoView.setInitialScale((int) maxWebViewScale);
        WebSettings setting = mFullScreenVideoView.getSettings();
        setting.setUseWideViewPort(true);
        setting.setLoadWithOverviewMode(true);
        // Consumes only ACTION_MOVE so the picture cannot be dragged, while other events still
        // reach the WebView.
        mFullScreenVideoView.setOnTouchListener((view,motionEvent)->{
            int action = motionEvent.getAction();
            return action == MotionEvent.ACTION_MOVE;
        });
        HandShake handShake = (HandShake) findViewById(R.id.hand_shake);
        // Starts idle, so ticks send nothing until the stick moves.
        HandShakeMsgType = -2;
        handShake.setDirectionListener(this);

        imageView = (ImageView)findViewById(R.id.iv_remote);

        // Every URL built later, for the stream, the snapshot and the RPCs, uses this address.
        _deviceIp = getIntent().getStringExtra("deviceip");

        setVideoViewTouch();



        // Starts the 100 ms ticks, which run from now until onDestroy and are muted only by
        // stopFlag.
        SetTimerTaskShowHide();

        // Fed only by touches on mVideoView (see setVideoViewTouch): flings move the servos and
        // double taps reset them.
        mGestureDetector = new GestureDetector(this,mOnGestureListener);
        mGestureDetector.setOnDoubleTapListener(mDoubleTapListener);
        
        // getLocales exists from API 24; older releases read the single locale field. The bt_2
        // instructions dialog uses the result.
        if (Build.VERSION.SDK_INT>=24){
            locale = getResources().getConfiguration().getLocales().get(0);
        }else{
            locale = getResources().getConfiguration().locale;
        }


        ibtn_left1 = findViewById(R.id.ibtn_left1);
        // Left button: down sends action 7 with "1", and release or cancel sends "0","1".
        // Returning false leaves the Button's own handling in place; because it consumes
        // ACTION_DOWN, the MOVE and UP events still arrive here.
        ibtn_left1.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        timeDown = System.currentTimeMillis();
                        isLongClick = false;
                        String[] parameters1 = new String[]{"7", "1"};
                        postRpc("RunAction", 2, null, parameters1, null);
                        Log.d("niubility", "短按");
                        timerCnt = 0;
                        Press = true;
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        Press = false;
                        String[] parameters0 = new String[]{"0", "1"};
                        postRpc("RunAction", 2, null, parameters0, null);
                        Log.d("niubility", "停止");
                        isLongClick = false;
                        longPressState = 0;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        Log.d("niubility","s  : ="+longPressState);
                        timeMove = System.currentTimeMillis();
                        // Once the hold passes 500 ms, every further move event posts "7","0"
                        // again and resets timerCnt, so a long press with a moving finger sends
                        // repeated requests.
                        if(timeMove - timeDown > 500){
                            isLongClick = true;
                            String[] parameters = new String[]{"7", "0"};
                            postRpc("RunAction", 2, null, parameters, null);
                            Log.d("niubility", "长按");
                            timerCnt = 0;
                            longPressState = 1;
                        }
                        break;
                }
            return false;
            }
    });

        ibtn_right1 = findViewById(R.id.ibtn_right1);
        // Mirrors the left button with action 8, sharing the same timing fields.
        ibtn_right1.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        timeDown = System.currentTimeMillis();
                        isLongClick = false;
                        String[] parameters1 = new String[]{"8", "1"};
                        postRpc("RunAction", 2, null, parameters1, null);
                        timerCnt = 0;
                        Press = true;
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        Press = false;
                        String[] parameters0 = new String[]{"0", "1"};
                        postRpc("RunAction", 2, null, parameters0, null);
                        isLongClick = false;
                        longPressState = 0;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        timeMove = System.currentTimeMillis();
                        if(timeMove - timeDown > 500){
                            isLongClick = true;
                            String[] parameters = new String[]{"8", "0"};
                            postRpc("RunAction", 2, null, parameters, null);
                            timerCnt = 0;
                            longPressState = 1;
                        }
                        break;
                }
                return false;
            }
        });

    }
    /**
     * A 30 ms buzz marks a fling that hit a servo limit; it is skipped if the vibrator service was
     * not available.
     */
    private void playVibrator()
    {
        if (mVibrator!=null)
        {
            mVibrator.vibrate(30);
        }
    }

    @Override
    public synchronized void onDirection(int direction)
    {
        // The first call claims touchViewId for the joystick; while another positive id holds it,
        // directions are ignored. synchronized keeps the claim and the state update together if
        // calls overlap.
        if (touchViewId != R.id.hand_shake)
        {            
            if (touchViewId >0)
            {
               return;
            }
            touchViewId = R.id.hand_shake;
        }
        cntHandShake = 0;

        // Only records state; the RPCs for a held direction are sent by the 100 ms tick.
        sendOrientionCmd(direction);

    }
 
    /**
     * Release values -1 and -2 stop a running move at once with "0","1" and clear control and one;
     * a release while already idle sends nothing. Directions 0 to 2 set control and one, while
     * direction 3 sets control and leaves one as it was.
     */
    private void sendOrientionCmd(int direction)
    {
        switch (direction) {
            case -1: {
                if (HandShakeMsgType == 0 || HandShakeMsgType == 1 || HandShakeMsgType == 2 || HandShakeMsgType == 3) {
                    control = false;
                    one = false;
                    String[] parameters = new String[]{"0", "1"};
                    postRpc("RunAction", 2, null, parameters, null);
                }
                HandShakeMsgType = -1;
                break;
            }
            case -2: {
                if (HandShakeMsgType == 0 || HandShakeMsgType == 1 || HandShakeMsgType == 2 || HandShakeMsgType == 3) {
                    control = false;
                    one = false;
                    String[] parameters = new String[]{"0", "1"};
                    postRpc("RunAction", 2, null, parameters, null);
                }
                HandShakeMsgType = -2;
                break;
            }
            case 0: {
                Log.e("niubility", "方向前进");
                control = true;
                one = true;
                HandShakeMsgType = 0;
                break;
            }
            case 1: {
                Log.e("niubility", "方向右转");
                control = true;
                one = true;
                HandShakeMsgType = 1;
                break;
            }
            case 2: {
                Log.e("niubility", "方向向后");
                control = true;
                one = true;
                HandShakeMsgType = 2;
                break;
            }
            case 3: {
                Log.e("niubility", "方向左转");
                control = true;
                HandShakeMsgType = 3;
                break;
            }
        }

    }

    @Override
    protected void onResume() {
        Log.e("VideoActivity","onResume");
        // Rebuilt on each resume so the view reloads the live stream from port 8080; the
        // full-screen view reuses the same url.
        url = "http://";
        url += _deviceIp;
        url += ":8080/?action=stream";
        Uri.parse(url);
        mVideoView.loadUrl(url);
        // Colour 0 is fully transparent, so the layout behind shows until the first frames arrive.
        mVideoView.setBackgroundColor(0);

        super.onResume();
        // Re-enables the ticks that onPause muted.
        stopFlag = false;
        int[] parameterArray_0 = new int[]{1};
        // LoadFunc with [1] is sent on every resume and paired with the UnloadFunc in onPause.
        postRpc("LoadFunc",1, parameterArray_0,null,null);
    }

    @Override
    protected void onPause() {
        // UnloadFunc goes out before stopFlag mutes the ticks, and muting them also stops the
        // heartbeat until onResume.
        int[] parameterArray_1 = new int[]{};
        postRpc("UnloadFunc",1, parameterArray_1, null, null);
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
        // Cancelling the timer first stops new ticks; removeCallbacksAndMessages below drops ticks
        // already queued, so none run after the views are torn down.
        timerShow.cancel();
        // Replaces the stream with a blank page before the WebView is destroyed; the full-screen
        // view is handled the same way.
        mVideoView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
        mVideoView.clearCache(true);
        mVideoView.removeAllViews();
        mVideoView.destroy();
        mVideoView = null;

        mFullScreenVideoView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
        mFullScreenVideoView.clearCache(true);
        mFullScreenVideoView.removeAllViews();
        mFullScreenVideoView.destroy();
        mFullScreenVideoView = null;

        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    public void setVideoViewTouch()
    {


        // Touching the area around the video shows the title bar and restarts its hide count of
        // about 25 s.
        videoLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Log.d("niubility","点点点");
                titleLayout.setVisibility(View.VISIBLE);
                cntTitle = 0;
                return true;
            }
        });
        // Touches on the video go only to the gesture detector; returning true keeps the WebView
        // from scrolling and keeps the rest of the gesture coming here.
        mVideoView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                mGestureDetector.onTouchEvent(event);
                return true;
            }
        });
    }

    private void resetAllServo()
    {
        // The stored angles are reset before sending, so the next fling steps from 1500.
        servo20Angle = 1500;
        servo19Angle = 1500;
        // Ids 1 and 2 in this array are the ids the vertical and horizontal fling commands use,
        // each given 1500.
        int[] parameterArray_3 = new int[]{1000,2,1,1500,2,1500};
        postRpc("SetPWMServo",1, parameterArray_3, null, null);

        // postRpc has already delayed once for this SetPWMServo; this adds a second Delay_100 on
        // the calling thread.
        Delay.Delay_100();
    }
    
    /**
     * The return values in this listener are not used, since the video view's touch listener
     * discards onTouchEvent's result; only onFling does work beyond logging and showing the title.
     */
    private GestureDetector.OnGestureListener mOnGestureListener = new GestureDetector.OnGestureListener(){

        @Override
        public boolean onDown(MotionEvent e) {
            titleLayout.setVisibility(View.VISIBLE);
            cntTitle = 0;
            return false;
        }

        @Override
        public void onShowPress(MotionEvent e) {
            Log.i("VideoPlay", "onShowPress: " + e.toString());
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            Log.i("VideoPlay", "onSingleTapUp: " + e.toString());

            titleLayout.setVisibility(View.VISIBLE);
            cntTitle = 0;
            return false;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            Log.i("VideoPlay", "onScroll: " + e1.toString() + ", " + e2.toString());
            return false;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            Log.i("VideoPlay", "onLongPress: " + e.toString());

        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            Log.i("VideoPlay", "onFling: " + e1.toString() + ", " + e2.toString());
            // vertical fling tilts the head servo, horizontal fling turns it
            if (absDiff(e1.getY(), e2.getY()) > absDiff(e2.getX(), e1.getX()))
            {
                // A down swipe (e2 below e1) lowers servo20Angle by 50 and an up swipe raises it,
                // clamped to 1000..2000. Example: at 1050 a down swipe sends 1000; the next down
                // swipe finds it already at 1000, so nothing is sent and the phone vibrates.
                if (absDiff(e2.getY(), e1.getY()) > FLING_MIN_DISTANCE
                        && Math.abs(velocityY) > FLING_MIN_VELOCITY) {
                    if (e2.getY() > e1.getY())
                    {
                        if (servo20Angle == 1000)
                        {
                            msgNeedSend = false;
                        }
                        servo20Angle -= 50;
                        if (servo20Angle < 1000) {
                            servo20Angle = 1000;
                        }

                    }
                    else
                    {
                        if (servo20Angle == 2000)
                        {
                            msgNeedSend = false;
                        }
                        servo20Angle += 50;
                        if (servo20Angle > 2000) {
                            servo20Angle = 2000;
                        }
                    }

                    // msgNeedSend is restored here, so the next fling away from the limit is sent
                    // normally.
                    if (!msgNeedSend)
                    {
                        msgNeedSend = true;
                        playVibrator();
                        return false;
                    }

                    // Carries id 1 at index 2 with the new vertical value; the horizontal branch
                    // uses id 2.
                    int[] parameterArray38 = new int[]{20, 1,1,servo20Angle};

                    postRpc("SetPWMServo",1, parameterArray38, null, null);
                    Log.d("niubility","走了头部"+servo20Angle);

                }
            } else {
                // Horizontal: a right swipe lowers servo19Angle by 50 and a left swipe raises it,
                // clamped to 500..2500, with the same vibrate-and-skip at a limit. Example: from
                // 1500, three right swipes send 1450, 1400 and 1350.
                if (absDiff(e1.getX(), e2.getX()) > FLING_MIN_DISTANCE && Math.abs(velocityX) > FLING_MIN_VELOCITY) {

                    if (e2.getX() > e1.getX())
                    {
                        if (servo19Angle == 500)
                        {
                            msgNeedSend = false;
                        }
                        servo19Angle -= 50;
                        if (servo19Angle < 500)
                        {
                            servo19Angle = 500;
                        }
                    }
                    else
                    {
                        if (servo19Angle == 2500)
                        {
                            msgNeedSend = false;
                        }
                        servo19Angle += 50;
                        if (servo19Angle > 2500) {
                            servo19Angle = 2500;
                        }
                    }

                    if (!msgNeedSend)
                    {
                        msgNeedSend = true;
                        playVibrator();
                        return false;

                    }

                    int[] parameterArray39 = new int[]{20, 1,2,servo19Angle};
                    postRpc("SetPWMServo",1, parameterArray39, null, null);

                }
            }
            return false;
        }
    };
    
    private GestureDetector.OnDoubleTapListener mDoubleTapListener = new GestureDetector.OnDoubleTapListener()
    {

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            Log.i("LOG_TAG", "onDoubleTap: " + e.toString());
            return false;
        }

        // The only double-tap callback that acts: it recentres both servos through resetAllServo.
        @Override
        public boolean onDoubleTapEvent(MotionEvent e) {
            Log.i("LOG_TAG", "onDoubleTapEvent: " + e.toString());
            resetAllServo();
            return false;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            Log.i("LOG_TAG", "onSingleTapConfirmed: " + e.toString());
            return false;
        }
    };

    private void getBitmap()
    {

        // Network and file work run off the main thread.
        new Thread()
        {
            public void run()
            {
                String uri, path;
                InputStream inputstream = null;

                try {
                    // Fetches one frame from the snapshot action on port 8080; the picture shown
                    // in the WebView is not used.
                    uri = "http://" + _deviceIp;
                    uri += ":8080/?action=snapshot";
                    path = uri;
                    URL URL = new URL(path);
                    inputstream = URL.openStream();
                    Log.d("niubility","inputstream  : = "+(inputstream == null));
                    if (inputstream != null)
                    {
                        // decodeStream returns null for data it cannot decode, which ends the
                        // thread with no file and no message.
                        Bitmap bmp = BitmapFactory.decodeStream(inputstream);
                        inputstream.close();
                        if (bmp == null)
                        {
                            return;
                        }

                        Date day = new Date(System.currentTimeMillis());
                        // Time of capture in 24-hour form, for example 14-03-22, placed after the
                        // photo number in the file name.
                        SimpleDateFormat bartDateFormat = new SimpleDateFormat("HH-mm-ss");
                        String fileTime = bartDateFormat.format(day);

                        // next photo number is one above the highest number already saved
                        File f =new File(MainActivity.photofile_path);
                        f.mkdirs();
                        // Example: files 02 and 05 give 6; an empty folder gives 1.
                        int biggest = DisplayUtils.nextPhotoNumber(f);

                        // Numbers below 10 get a leading zero, e.g. "IMG _06  14-03-22.jpg". The
                        // number sits between "_" and the double space, where nextPhotoNumber
                        // parses it.
                        FileOutputStream photofile;
                        if (biggest<10){
                            photofile = new FileOutputStream(MainActivity.photofile_path+"/IMG _0" + biggest +"  "+ fileTime  + ".jpg");
                        }
                        else{
                            photofile = new FileOutputStream(MainActivity.photofile_path+"/IMG _" + biggest +"  "+ fileTime + ".jpg");
                        }
                        if (photofile!= null)
                        {
                            // Quality 100 is the highest value Bitmap.compress accepts for JPEG.
                            bmp.compress(Bitmap.CompressFormat.JPEG,100,photofile);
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
                            // The toast must be shown from the UI thread, hence runOnUiThread; it
                            // shows the folder path, not the file name.
                            runOnUiThread(() -> Toast.makeText(getBaseContext() ,getString(R.string.video_take_photo_text)+MainActivity.photofile_path,Toast.LENGTH_LONG).show());

                        }

                    }
                } catch (Exception e) {

                }
            }
        }.start();
    }

    /**
     * Closes each socket that is set and nulls its field, so a second call closes nothing.
     */
    private void disconnectAllSocket()
    {
        if (playTypeSocket != null)
        {
            playTypeSocket.Close();
            playTypeSocket = null;
        }
        if (dataSocket != null)
        {
            dataSocket.Close();
            dataSocket = null;
        }
    }

        /**
         * Every robot command goes through here as an RPC named uri to port 9030 of _deviceIp,
         * tagged with this activity. In this file id 1 is always paired with an int array and id 2
         * with a String array, and the float array is always null.
         */
        private void postRpc(String uri,int id, int[] parameterArray, String[] parameterArray_String, float[] parameterArray_Float)
    {
        urll = "http://";
        urll += _deviceIp;
        urll += ":9030/";
        ZyNetHttps.getInstances().newBuilder(urll,uri).tag(this).type(id).params_array(parameterArray,parameterArray_String,parameterArray_Float).RPC();
        // Each SetPWMServo call then waits in Delay_100 on the caller's thread, which for flings
        // and double taps is the main thread.
        if(uri.equals("SetPWMServo"))
        {
            Delay.Delay_100();
        }
    }


    @Override
    public void onBackPressed() {
        MainActivity.needScan = false;
        finish();
    }

    @Override
    public void onClick(View view)
    {
        switch (view.getId())
        {
            case R.id.video_take_photo:
                // Returns at once; capture and saving run on a background thread.
                getBitmap();
                // The confirmation is shown by the background thread once the photo is written.
                break;
            // Only one WebView streams at a time: the full-screen view loads the same url and the
            // small view is paused.
            case R.id.fullscreen:
                videoLayout.setVisibility(View.GONE);
                titleLayout.setVisibility(View.GONE);
                fullScreenLayout.setVisibility(View.VISIBLE);
                mFullScreenVideoView.loadUrl(url);
                mVideoView.onPause();
                break;
            // The reverse: blanking the full-screen page ends its stream, then the small view
            // resumes and reloads.
            case R.id.fullscreen_back_button:
                mFullScreenVideoView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
                mVideoView.onResume();
                mVideoView.loadUrl(url);                
                videoLayout.setVisibility(View.VISIBLE);
                titleLayout.setVisibility(View.VISIBLE);
                fullScreenLayout.setVisibility(View.GONE);
                break;
            case R.id.bt_1:
                // Builds a fresh dialog on each click, with three fixed actions (9, 10 and 22) and
                // five custom slots whose ids come from actionsList.
                View this_view = LayoutInflater.from(this).inflate(R.layout.dialog_tonypi_control_list, null);
                final AlertDialog dialog = new AlertDialog.Builder(this).setView(this_view).create();
                Button bt_1 = (Button)this_view.findViewById(R.id.bt1);
                bt_1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v)
                    {
                        String[] RpcParameter;
                        RpcParameter = new String[]{"9", "1"};
                        postRpc("RunAction",2,null,RpcParameter, null);
                        dialog.dismiss();
                    }
                });
                Button bt_2 = (Button)this_view.findViewById(R.id.bt2);
                bt_2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v)
                    {
                        String[] RpcParameter;
                        RpcParameter = new String[]{"10", "1"};
                        postRpc("RunAction",2,null,RpcParameter, null);
                        dialog.dismiss();
                    }
                });

                Button bt_3 = (Button)this_view.findViewById(R.id.bt3);
                bt_3.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v)
                    {
                        String[] RpcParameter;
                        RpcParameter = new String[]{"22", "1"};
                        postRpc("RunAction",2,null,RpcParameter, null);
                        dialog.dismiss();
                    }
                });


                customViewList[0] = (Button)this_view.findViewById(R.id.bt4);
                customViewList[1] = (Button)this_view.findViewById(R.id.bt5);
                customViewList[2] = (Button)this_view.findViewById(R.id.bt6);
                customViewList[3] = (Button)this_view.findViewById(R.id.bt7);
                customViewList[4] = (Button)this_view.findViewById(R.id.bt8);
                // Must run before any slot listener can fire, because those listeners read
                // actionsList by positions 0 to 4.
                readCustom(customViewList);
                // onTouch handles the long press that edits a slot, and the click listeners below
                // run the stored action on a short tap.
                for (int i = 0; i < customViewList.length; i++) {
                    customViewList[i].setOnTouchListener(this);
                }
                customViewList[0].setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v)
                    {
                        String[] RpcParameter;
                        // Reads the slot's action at click time, so an edit saved through the
                        // long-press dialog takes effect without reopening; an unedited slot sends
                        // "255".
                        RpcParameter = new String[]{String.valueOf(actionsList.get(0).getAction()), "1"};
                        postRpc("RunAction",2,null,RpcParameter, null);
                        dialog.dismiss();
                    }
                });

                customViewList[1].setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v)
                    {
                        String[] RpcParameter;
                        RpcParameter = new String[]{String.valueOf(actionsList.get(1).getAction()), "1"};
                        postRpc("RunAction",2,null,RpcParameter, null);
                        dialog.dismiss();
                    }
                });

                customViewList[2].setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v)
                    {
                        String[] RpcParameter;
                        RpcParameter = new String[]{String.valueOf(actionsList.get(2).getAction()), "1"};
                        postRpc("RunAction",2,null,RpcParameter, null);
                        dialog.dismiss();
                    }
                });

                customViewList[3].setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v)
                    {
                        String[] RpcParameter;
                        RpcParameter = new String[]{String.valueOf(actionsList.get(3).getAction()), "1"};
                        postRpc("RunAction",2, null, RpcParameter, null);
                        dialog.dismiss();
                    }
                });

                customViewList[4].setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v)
                    {
                        String[] RpcParameter;
                        RpcParameter = new String[]{String.valueOf(actionsList.get(4).getAction()), "1"};
                        postRpc("RunAction", 2, null, RpcParameter, null);
                        dialog.dismiss();
                    }
                });

                // The size is set after show(), once the dialog window exists; 800 and 900 are
                // pixels.
                dialog.show();
                WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
                params.width=800;
                params.height=900;
                dialog.getWindow().setAttributes(params);
                break;
            case R.id.bt_2:

                View this_view_action = LayoutInflater.from(this).inflate(R.layout.dialog_tankpi_instructions, null);
                final AlertDialog dialog_action = new AlertDialog.Builder(this,R.style.Dialog_Fullscreen).setView(this_view_action).create();
                ImageView im1 = (ImageView) this_view_action.findViewById(R.id.im1);
                // Chinese-language locales get tonypi_instructions_dialog whatever the country,
                // and every other language gets the _en image. The language comes from the current
                // configuration, the country from the locale read in onCreate.
                if (getResources().getConfiguration().locale.getLanguage().equals("zh"))
                {
                    if (locale.getCountry().equals("CN"))
                    {
                        im1.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.tonypi_instructions_dialog));
                    } else {
                        im1.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.tonypi_instructions_dialog));
                    }
                } else {
                    im1.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.tonypi_instructions_dialog_en));
                }
                Button bt_1_action = (Button)this_view_action.findViewById(R.id.bt1);
                bt_1_action.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v)
                    {
                        dialog_action.dismiss();

                    }
                });
                dialog_action.show();
                break;
            case R.id.bt_3:
                int[] parameterArray= new int[]{};
                // StandUp takes no parameters, so an empty int array is sent.
                postRpc("StandUp",1, parameterArray,null, null);
                break;
            case R.id.ibtn_middle1:
                // Action 23 with "1", in the same form as the fixed actions in the list dialog.
                String[] RpcParam_StrArrar = new String[]{"23","1"};
                postRpc("RunAction",2,null,RpcParam_StrArrar,null);
                Log.d("niubility","立正");
                break;
            case R.id.contact_button:
            {
                ContactDialog.createDialog(getFragmentManager());
                break;
            }
            case R.id.hide_view:
            {
                titleLayout.setVisibility(View.GONE);
                break;
            }
            case R.id.left_button:
            {
                // Same as onBackPressed.
                MainActivity.needScan = false;

                finish();
                break;
            }
            default:
                break;
        }
    }
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        final int id = v.getId();

        // Stops parent views from taking over the gesture, so a hold on a slot is not turned into
        // a scroll that cancels the count.
        v.getParent().requestDisallowInterceptTouchEvent(true);
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                Log.d("niubility","开始");
                // Sets indexCustom for the slot before the count starts; MsgCallBack reads it when
                // the hold completes.
                getActionIndex(id);
                startCntFlag = true;
                timerCntButton = 0;
                break;
            case MotionEvent.ACTION_UP:
                Log.d("niubility","停下来");
                if (!startCntFlag) {
                    // The hold already opened the edit dialog, so the release is not a click.
                    event.setAction(MotionEvent.ACTION_CANCEL);
                }
                startCntFlag = false;
                timerCntButton = 0;
                break;

        }
        // Always false, so the Button still receives the events and a short tap reaches its click
        // listener.
        return false;
    }
    /**
     * Maps the five slot buttons to indexes 1 to 5; any other id leaves indexCustom unchanged.
     */
    public void getActionIndex(int id)
    {
        switch (id)
        {
            case R.id.bt4:
                Log.d("niubility","bt4");
                indexCustom = 1;break;
            case R.id.bt5:
                Log.d("niubility","bt5");
                indexCustom = 2;break;
            case R.id.bt6:
                indexCustom = 3;break;
            case R.id.bt7:
                indexCustom = 4;break;
            case R.id.bt8:
                indexCustom = 5;break;
        }
    }
    // config.dat holds five entries of the form "name:<name> action:<id>;"
    private void readCustom(TextView[] customButtonList)
    {
        // Every path below leaves exactly five entries, which the labelling loop at the end and
        // the slot click listeners rely on.
        actionsList.clear();
        String content = "";
        String[] contentWrite = new String[5];
        String[] contentRead = new String[5];
        String[] para_name = new String[5];
        int[] para_value = new int[5];
       File configFile = new File(getFilesDir(), "config.dat");
        if (configFile.exists()) {

            try {
                FileInputStream readFromFile = new FileInputStream(configFile);
                BufferedReader reader = new BufferedReader(new InputStreamReader(readFromFile));
                // Only the first line is read, so all five entries are expected on it.
                String lineRead = reader.readLine();
                readFromFile.close();
                // split drops the trailing empty piece after the last ";", so a well-formed line
                // gives exactly 5 pieces.
                contentRead = lineRead.split(";");
                Log.d("hh_q","content.length : = "+contentRead.length);
                if (contentRead.length == 5)
                {
                    for (int i = 0; i < contentRead.length; i++)
                    {
                        // The name is the text from the first ":" to the first space, so a name is
                        // cut at its first space. Example: "name:wave action:12" gives "wave".
                        para_name[i] = contentRead[i].substring(contentRead[i].indexOf(":")+1,contentRead[i].indexOf(" ")).toString();
                        // The action is the number after the first ":" that follows that space,
                        // giving 12 in the same example; a non-number throws and lands in the
                        // catch.
                        para_value[i] = Integer.valueOf(contentRead[i].substring(contentRead[i].indexOf(":",contentRead[i].indexOf(" "))+1).toString());
                        actionsList.add(actionsList.size(),new Actions(para_name[i],para_value[i]));
                    }
                }
                else
                {
                    // A readable line with the wrong number of entries is replaced on disk by five
                    // defaults, whereas a parse failure leaves the file as it is.
                    contentWrite[0] = "name:custom action:255;";
                    contentWrite[1] = "name:custom action:255;";
                    contentWrite[2] = "name:custom action:255;";
                    contentWrite[3] = "name:custom action:255;";
                    contentWrite[4] = "name:custom action:255;";
                    Log.d("hh_q","contentWirte.length : = "+contentWrite.length);
                    for (int i = 0; i < contentWrite.length; i++)
                    {
                        actionsList.add(actionsList.size(),new Actions("custom",255));
                    }
                    for (int i = 0; i < contentWrite.length; i++)
                    {
                        content = content + contentWrite[i];
                    }
                    try {
                        FileOutputStream writeToFile = new FileOutputStream(configFile);
                        writeToFile.write(content.getBytes());
                        writeToFile.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                // An empty file or an entry that does not parse, such as a text action saved by
                // the TonyPi AI screen, leaves the list short; the five slots fall back to the
                // default and the file is left as it is.
                actionsList.clear();
                for (int i = 0; i < 5; i++) {
                    actionsList.add(new Actions("custom", 255));
                }
            }
        }
        else {
            // With no file yet, five defaults are written so later reads find five entries.
            for (int i = 0; i < 5; i++)
            {
                contentWrite[i] = "name:custom action:255;";
            }
            for (int i = 0; i < contentWrite.length; i++)
            {
                content = content + contentWrite[i];
                actionsList.add(new Actions("custom",255));
            }
            try {
                FileOutputStream writeToFile = new FileOutputStream(configFile);
                writeToFile.write(content.getBytes());
                writeToFile.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        Log.d("hh","actionsList  : ="+actionsList.size());
        // Slots still named "custom" show the localized R.string.custom label; all others show the
        // saved name.
        for (int i = 0;i<5;i++){
            if (actionsList.get(i).getName() .equals( "custom")){
                customButtonList[i].setText(R.string.custom);
            }
            else {
                customButtonList[i].setText(actionsList.get(i).getName());
            }
        }
    }


    private void SetTimerTaskShowHide()
    {
        // Ticks on the Timer thread every 100 ms, starting at once, and posts each tick's counting
        // to the main thread through mHandler, so all UI work happens there. After onPause sets
        // stopFlag, ticks still fire but do nothing.
        timerShow.schedule(new TimerTask() {
            @Override
            public void run() {
                mHandler.post(() -> {
                if (stopFlag)
                {
                    return;
                }

                if (titleLayout.getVisibility() == View.VISIBLE) {
                    cntTitle += 1;
                    // Hides the title after 251 visible ticks, about 25 s, unless a touch resets
                    // cntTitle first.
                    if (cntTitle > 250) {
                        // Queued rather than done here, so the hide runs after this runnable
                        // returns, through the same MsgCallBack case.
                        Message msg = new Message();
                        msg.what = MSG_HIDE_VIDEO_TITLE;
                        mHandler.sendMessage(msg);
                        cntTitle = 0;
                    }

                } else {
                    cntTitle = 0;
                }

                Message msg = new Message();
                msg.what = MSG_SEND_TASK;
                mHandler.sendMessage(msg);
                // Every third tick sends MSG_HALF_SECOND, so that message comes about every 300
                // ms; side-button resets of timerCnt push it back.
                timerCnt = timerCnt + 1;
                if (timerCnt >=3)
                {
                    Message msg1 = new Message();
                    msg1.what = MSG_HALF_SECOND;
                    mHandler.sendMessage(msg1);
                    timerCnt = 0;
                }
                Message msg2 = new Message();
                // 6 is the MSG_HALF_SECOND + 1 case in MsgCallBack, the joystick step, sent on
                // every tick.
                msg2.what = 6;
                mHandler.sendMessage(msg2);
                });
            }
        }, 0, 100);
    }

    /**
     * Absolute difference of two floats; the fling checks use it to compare distances on each
     * axis.
     */
    private float absDiff(float a, float b) {
        return a>b?a-b:b-a;
    }
    /**
     * One custom slot: the label and the action id that RunAction sends. ("custom", 255) is the
     * default that a missing, miscounted or unparsable config.dat falls back to.
     */
    public class Actions{
        private String name;
        private int action;

        public Actions(String name, int action) {
            this.name = name;
            this.action = action;
        }

        public String getName() {
            return name;
        }

        public int getAction() {
            return action;
        }
    }
}
