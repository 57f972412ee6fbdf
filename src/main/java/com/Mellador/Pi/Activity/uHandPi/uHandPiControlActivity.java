/*
 * Drives one servo on the device at deviceIp over RPC while showing that device's camera stream in
 * a WebView. onCreate posts LoadFunc, loads the stream and starts one 50 ms Timer. The Timer
 * thread only counts ticks and posts messages; MsgCallBack then runs on the main thread to hide
 * the title bar, post a Heartbeat or step the servo. The step buttons share pressed, pressId,
 * isLongClick and longPressCnt between their touch listener and that timer. setServo is the one
 * path that moves pos in steps and sends SetServo. onDestroy posts UnloadFunc and tears down the
 * view, timer and handler.
 */
package com.Mellador.Pi.Activity.uHandPi;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.Mellador.Pi.GuidanceAtivity;
import com.Mellador.Pi.MainActivity;
import com.Mellador.Pi.R;
import com.Mellador.Pi.utils.DisplayUtils;
import com.Mellador.Pi.utils.RpcSend;
import com.Mellador.Pi.widget.ContactDialog;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class uHandPiControlActivity extends Activity {

    /**
     * Message codes posted by the Timer thread and dispatched in MsgCallBack on the main thread.
     */
    private final static int MSG_HIDE_VIDEO_TITLE = 0;
    private final static int MSG_HALF_SECOND = 1;
    private final static int MSG_SERVO_CONTROL = 2;

    private ArrayList<ImageButton> imageButtons;
    private String _deviceIp = "";
    private String _deviceId = "";
    /**
     * Counts 50 ms ticks while the title bar is visible; a touch on the video resets it, and once
     * it passes 500 the bar is hidden.
     */
    private int cntTitle = 0;
    Timer timerShow = new Timer();
    private Handler mHandler;
    private Vibrator mVibrator;
    private WebView mVideoView;
    private boolean stopFlag = false;
    private RelativeLayout titleLayout;
    /**
     * Counts timer ticks up to 10, so MSG_HALF_SECOND goes out once per 500 ms.
     */
    private int timerCnt = 0;
    private TextView ptzAngleTv;
    /**
     * Limits that setServo pins pos to; starting from 1500 in steps of 20, pos lands exactly on
     * either limit after 50 steps.
     */
    private final static int MIN_POS = 500;
    private final static int MAX_POS = 2500;
    /**
     * Set by the timer once a press has lasted more than 8 ticks; while it stays true, each tick
     * sends one servo step. A release clears it under the activity lock.
     */
    private boolean isLongClick = false;
    private boolean pressed = false;
    /**
     * Parsed from the pressed button's tag; 0 makes setServo raise pos and 1 lowers it, while any
     * other value leaves pos unchanged but still resends it.
     */
    private int pressId = 0;
    private int longPressCnt = 0;

    /**
     * Current servo position, shown in ptzAngleTv and sent with every SetServo; middle_btn resets
     * it to 1500.
     */
    private int pos = 1500;
    /**
     * Counts MSG_HALF_SECOND messages and is reset after each Heartbeat RPC.
     */
    private int Heartbeat = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_uhandpi_control);
        imageButtons = new ArrayList<>();
        // The Handler is built on the main thread, so it uses the main looper and MsgCallBack may
        // touch views even though the messages come from the Timer thread.
        mHandler = new Handler(new MsgCallBack());

        titleLayout = findViewById(R.id.titleView);
        ptzAngleTv = findViewById(R.id.ptz_angle);
        mVibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        mVideoView = findViewById(R.id.video);

        // Takes the smaller of two screen ratios and uses it as a percentage scale; for a 1080 by
        // 2340 screen, 1080/480 = 2.25 and 2340*2/1920 = 2.4375, giving 225.
        int initWidth = (int) (100 * Math.min((double)GuidanceAtivity.screenHigh / 480, (double)GuidanceAtivity.screenWidth * 2 / 1920));
        mVideoView.setInitialScale(initWidth);

        Intent intent = getIntent();
        _deviceIp = intent.getStringExtra("deviceip");
        _deviceId = intent.getStringExtra("deviceid");

        int[] runId = new int[1];
        runId[0] = 1;
        // Posts LoadFunc with a single int id before the stream is opened; every RPC in this
        // activity goes to this same device address.
        RpcSend.postRpc(_deviceIp, this, "LoadFunc", 1, runId, null, null);
        // The camera stream is served on port 8080 of the device address.
        String url = "http://" + _deviceIp;
        url = url + ":8080/?action=stream";

        mVideoView.loadUrl(url);
        mVideoView.getBackground();

        imageButtons.add((ImageButton) findViewById(R.id.turn_left_btn));
        imageButtons.add((ImageButton) findViewById(R.id.right_btn));

        for (ImageButton imageButton : imageButtons) {
            imageButton.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Tags hold decimal strings; the value becomes pressId so that repeated steps
                    // from the timer know their direction.
                    int tag = Integer.parseInt((String) v.getTag());
                    switch (event.getAction()) {
                        // A new press restarts long-press detection; pressed is the flag the timer
                        // polls.
                        case MotionEvent.ACTION_DOWN:
                            isLongClick = false;
                            longPressCnt = 0;
                            pressId = tag;
                            pressed = true;
                            break;
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL:
                            // Taken under the same lock as the timer's counter, so a release
                            // cannot be undone by a tick that is halfway through setting
                            // isLongClick.
                            synchronized (uHandPiControlActivity.this) {
                            isLongClick = false;
                            pressed = false;
                            }
                            break;
                        default:
                            break;
                    }
                    // Returning false leaves the event to the button's own handling as well, so a
                    // tap can still reach onClick.
                    return false;
                }
            });
        }

        setVideoViewTouch();
        SetTimerTaskShowHide();
    }

    @Override
    protected void onResume() {
        super.onResume();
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
        // Set first, so any timer tick that still runs returns at once.
        stopFlag = true;
        {
            RpcSend.postRpc(_deviceIp, this, "UnloadFunc", 5, null, null, null);
        }
        // Replacing the stream with empty content stops it loading before the cache is cleared and
        // the WebView destroyed.
        mVideoView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
        mVideoView.clearCache(true);
        mVideoView.destroy();
        mVideoView = null;

        // The timer is cancelled and queued messages removed, so no hide, heartbeat or servo
        // message is handled after teardown.
        timerShow.cancel();
        mHandler.removeCallbacksAndMessages(null);

        super.onDestroy();
    }

    private void playVibrator() {
        if (mVibrator != null) {
            // A 30 ms buzz, used by setServo to signal that pos is already at a limit.
            mVibrator.vibrate(30);
        }
    }

    /**
     * Touching the video shows the title bar and restarts its hide countdown; returning true
     * consumes the touch, so the WebView itself receives none of it.
     */
    public void setVideoViewTouch() {
        mVideoView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                titleLayout.setVisibility(View.VISIBLE);
                cntTitle = 0;
                return true;
            }
        });
    }

    /**
     * Dispatches clicks by view id; the step buttons move the servo once per click, while holding
     * them is handled through the timer.
     */
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.left_button:
                finish();
                break;
            case R.id.hide_view:
                titleLayout.setVisibility(View.GONE);
                break;
            case R.id.contact_button:
                //联系我们
                android.app.FragmentManager fragmentManager = getFragmentManager();
                ContactDialog.createDialog(fragmentManager);
                break;
            case R.id.video_take_photo:
                //拍照
                if (DisplayUtils.getBitmap(mVideoView)) {
                    Toast.makeText(getBaseContext(), getString(R.string.video_take_photo_text)+ MainActivity.photofile_path, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.choose_action:
                // Builds a dialog of three buttons, each posting RunAction with two string
                // arguments and then dismissing the dialog.
                View view1 = LayoutInflater.from(this).inflate(R.layout.action_choose_layout, null);
                final AlertDialog dialog = new AlertDialog.Builder(this).setView(view1).create();
                Button rockBtn = view1.findViewById(R.id.rock_btn);
                Button paperBtn = view1.findViewById(R.id.paper_btn);
                Button scissorsBtn = view1.findViewById(R.id.scissors_btn);
                ArrayList<Button> buttons = new ArrayList<>();
                buttons.add(rockBtn);
                buttons.add(paperBtn);
                buttons.add(scissorsBtn);
                for (Button button : buttons) {
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            int id = v.getId();
                            String[] args;
                            switch (id) {

                                case R.id.rock_btn:
                                    args = new String[]{"0", "1"};
                                    RpcSend.postRpc(_deviceIp, uHandPiControlActivity.this, "RunAction", 2, null, args, null);
                                    break;

                                case R.id.paper_btn:
                                    args = new String[]{"15", "1"};
                                    RpcSend.postRpc(_deviceIp, uHandPiControlActivity.this, "RunAction", 2, null, args, null);
                                    break;

                                case R.id.scissors_btn:
                                    args = new String[]{"6", "1"};
                                    RpcSend.postRpc(_deviceIp, uHandPiControlActivity.this, "RunAction", 2, null, args, null);
                                    break;
                            }
                            // Runs after any of the three buttons, whatever the RPC does.
                            dialog.dismiss();
                        }
                    });
                }

                dialog.show();
                Window window = dialog.getWindow();
                int width = getResources().getDisplayMetrics().widthPixels;
                int height = getResources().getDisplayMetrics().heightPixels;
                // Sized after show to a third of the screen width and two thirds of its height,
                // e.g. 780 by 720 on a 2340 by 1080 display.
                window.setLayout(width / 3, height * 2 / 3);
                break;
            case R.id.middle_btn:
                // Centers pos and sends it with a time of 1000, in place of the 20 that each step
                // uses.
                pos = 1500;
                ptzAngleTv.setText(String.valueOf(pos));

                int time = 1000;
                int index = 1;
                int id = 6;
                // SetServo takes its ints in this order: time, index, id, position.
                int[] args = new int[]{time, index, id, pos};
                RpcSend.postRpc(_deviceIp, this, "SetServo", 1, args, null, null);
                break;
            case R.id.turn_left_btn:
            case R.id.right_btn:
                // A short tap moves one step, using the same tag parsing as the touch listener.
                pressId = Integer.parseInt((String) view.getTag());
                setServo();
                break;
        }
    }

    /**
     * Moves pos 20 units toward the limit for pressId, or pins it and vibrates when it is already
     * there, then shows and sends it. For pressId 0 at 2480: 2480 < 2500, so pos becomes 2500; the
     * next call finds 2500, keeps it and vibrates. Called from onClick, and during a long press
     * from MsgCallBack every 50 ms, which gives 20 steps or 400 units per second.
     */
    private void setServo() {
        switch (pressId) {
            case 0:
                if (pos < MAX_POS) {
                    pos += 20;
                } else {
                    pos = MAX_POS;
                    playVibrator();
                }
                break;
            case 1:
                if (pos > MIN_POS) {
                    pos -= 20;
                } else {
                    pos = MIN_POS;
                    playVibrator();
                }
                break;
        }

        ptzAngleTv.setText(String.valueOf(pos));
        Log.i("servo", "pos:" + pos);

        int time = 20;
        int index = 1;
        int id = 6;
        int[] args = new int[]{time, index, id, pos};
        RpcSend.postRpc(_deviceIp, this, "SetServo", 1, args, null, null);
    }

    /**
     * Schedules one task at a 50 ms period, starting at time zero; it runs on the Timer thread, so
     * every view change goes through mHandler.
     */
    private void SetTimerTaskShowHide()
    {
        timerShow.schedule(new TimerTask()
        {
            @Override
            public void run()
            {
                if (stopFlag)
                {
                    return;
                }
                if (titleLayout.getVisibility() == View.VISIBLE)
                {
                    cntTitle++;
                    // 501 ticks of 50 ms, about 25 seconds without a touch, pass before the bar is
                    // hidden.
                    if (cntTitle > 500)
                    {
                        Message msg = new Message();
                        msg.what = MSG_HIDE_VIDEO_TITLE;
                        mHandler.sendMessage(msg);
                        cntTitle = 0;
                    }
                }
                else
                {
                    cntTitle = 0;
                }

                timerCnt++;
                if (timerCnt >= 10)
                {
                    Message msg = new Message();
                    msg.what = MSG_HALF_SECOND;
                    mHandler.sendMessage(msg);
                    timerCnt = 0;
                }

                synchronized (uHandPiControlActivity.this) {
                // A held press counts up each tick and becomes a long press after 9 ticks, about
                // 450 ms. A release, or a long press already in effect, keeps the counter at zero.
                if (pressed && !isLongClick) {
                    longPressCnt += 1;
                    if (longPressCnt > 8) {
                        isLongClick = true;
                        longPressCnt = 0;
                    }
                } else {
                    longPressCnt = 0;
                }
                }

                // Read outside the lock; one step is sent per tick until a release clears the
                // flag.
                if (isLongClick) {
                    Message msg = new Message();
                    msg.what = MSG_SERVO_CONTROL;
                    mHandler.sendMessage(msg);
                }
            }
        }, 0, 50);
    }

    class MsgCallBack implements Handler.Callback
    {
        @Override
        public boolean handleMessage(Message msg) {
            // The heartbeat fires when the counter exceeds this value, i.e. on every sixth
            // half-second message, about every 3 seconds.
            int heartSec = 5;
            switch (msg.what) {
                case MSG_HIDE_VIDEO_TITLE:
                    titleLayout.setVisibility(View.GONE);
                    break;

                case MSG_HALF_SECOND:
                    Heartbeat += 1;
                    if (Heartbeat > heartSec) {
                        Log.d("hiwonder2", "color recognize heartbeat");
                    {
                        RpcSend.postRpc(_deviceIp, uHandPiControlActivity.this, "Heartbeat", 5, null, null, null);
                    }
                        Heartbeat = 0;
                    }
                    break;

                case MSG_SERVO_CONTROL:
                    setServo();
                    break;
            }
            return true;
        }
    }
}
