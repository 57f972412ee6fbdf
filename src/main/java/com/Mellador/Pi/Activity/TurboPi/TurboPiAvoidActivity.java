/*
 * Runs the robot's obstacle-avoidance screen. It shows the device's MJPEG stream from port 8080 in
 * a WebView and sends commands as RPC calls to port 9030: loading function 6 on create, starting
 * or stopping avoidance, setting the sonar distance threshold, speed and light color, and
 * unloading on destroy. The distance and speed sliders save their values in SharedPreferences, and
 * onCreate restores them. A 50 ms Timer posts messages to a Handler on the UI thread, which hides
 * the idle title bar and sends periodic heartbeats. The timer task and the touch listeners share
 * the cntTitle counter.
 */
package com.Mellador.Pi.Activity.TurboPi;

import android.app.Activity;
import android.content.SharedPreferences;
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
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.Mellador.Pi.GuidanceAtivity;
import com.Mellador.Pi.MainActivity;
import com.Mellador.Pi.R;
import com.Mellador.Pi.component.VerticalSeekBar;
import com.Mellador.Pi.component.colorpicker.ColorObserver;
import com.Mellador.Pi.component.colorpicker.ColorPickerView;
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

public class TurboPiAvoidActivity extends Activity implements View.OnClickListener, VerticalSeekBar.SlideChangeListener   {
    private WebView mVideoView;
    private TextView distanceValue, speedValue;
    private SwitchButton switchButton, switchColorButton;
    private VerticalSeekBar verticalSeekBar;
    private RelativeLayout titleLayout;
    private SharedPreferences sp;
    private LinearLayout videoLayout;
    private ColorPickerView colorPickerView;
    private String _deviceIp = "";
    /**
     * timerCnt and Heartbeat count timer ticks toward the half-second and heartbeat messages.
     * cntTitle counts ticks since the title bar was last shown or touched.
     */
    private int timerCnt = 0, Heartbeat = 0, selectMode = 0, selectModeBck = 0, cntTitle = 0;
    private boolean m_TaskFlag;
    Timer timerShow = new Timer();
    /**
     * Set in onDestroy so that timer ticks still queued after that point do nothing.
     */
    private boolean stopFlag = false;
    private int timerURL = 0;
    /**
     * switchColorOpen mirrors the color switch. firstColorChange lets the first picker callback
     * pass without turning that switch on.
     */
    private boolean switchColorOpen = false, firstColorChange = true;
    /**
     * Last picker color as 0xRRGGBB. It is resent when the color switch is turned back on.
     */
    private int curColor = 0;
    private Handler mHandler;
    /**
     * what codes understood by MsgCallBack. Only the hide, task and half-second codes are posted
     * by the timer here.
     */
    public static   final    int     MSG_HIDE_VIDEO_TITLE      = 1;
    public static   final    int     MSG_SEND_LOAD             = 2;
    public static   final    int     MSG_SEND_TASK             = 3;
    public static   final    int     MSG_HIDE_ATTITUDE         = 4;
    public static   final    int     MSG_HALF_SECOND           = 5;
    public static   final    int     MSG_DISTANCE_UPDATA       = 6;
    public static   final    int     MSG_PLAYTYPE_SUCCESS      = 7;
    public static   final    int     MSG_PLAYTYPE_FAIL         = 8;


    @Override
    protected void onCreate( Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_turbopi_avoid_obstacle);
        mHandler     = new Handler(new MsgCallBack());
        _deviceIp    =  this.getIntent().getStringExtra("deviceip");

        titleLayout  = (RelativeLayout)findViewById(R.id.titleView);
        mVideoView   = (WebView) findViewById(R.id.video);
        // The zoom is the smaller of two percentages, so the stream fits both ways. A screenHigh
        // of 1080 and a screenWidth of 2400 give 225 and 187.5, so the initial scale is 187.
        double x     = GuidanceAtivity.screenHigh * 100.0/480;
        double y     = GuidanceAtivity.screenWidth * 100.0/1280;
        double scalw = Math.min(x, y);
        mVideoView.setInitialScale((int) scalw);

        speedValue    = findViewById(R.id.speed_value_tv);
        distanceValue = findViewById(R.id.distance_tv);

        // Touching the video shows the title bar and restarts its 25-second auto-hide count.
        // Returning true consumes the event.
        mVideoView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                titleLayout.setVisibility(View.VISIBLE);
                cntTitle = 0;
                return true;
            }
        });
        videoLayout = (LinearLayout) findViewById(R.id.video_layout);

        /* avoid switch button */
        switchButton = (SwitchButton) findViewById(R.id.switch_button);
        // Turning avoidance on sends StartFunc, then sends the threshold and speed currently
        // shown, so the device starts with the slider values. The labels always hold digit strings
        // set by the sliders or by the saved values.
        switchButton.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SwitchButton view, boolean isChecked) {
                if(isChecked) {
                    postRpc("StartFunc", 5, null, null, null);
                    int SonarDistance[] =new int[1];
                    SonarDistance[0] = Integer.parseInt((String) distanceValue.getText());
                    postRpc("SetSonarDistanceThreshold", 1, SonarDistance, null, null);
                    int AvoidanceSpeed[] =new int[1];
                    AvoidanceSpeed[0] = Integer.parseInt((String) speedValue.getText());
                    postRpc("SetAvoidanceSpeed", 1, AvoidanceSpeed, null, null);
                    Toast.makeText(getBaseContext(), R.string.start_avoid ,Toast.LENGTH_SHORT).show();
                } else {
                    postRpc("StopFunc", 5, null, null, null);
                    Toast.makeText(getBaseContext(), R.string.stop_avoid ,Toast.LENGTH_SHORT).show();
                }
            }
        });

        /* color switch button */
        switchColorButton = (SwitchButton) findViewById(R.id.switch_Color_button);
        // Off sends four zeros, which clears the light. On resends the last picked color.
        switchColorButton.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SwitchButton view, boolean isChecked) {
                if(isChecked) {
                    switchColorOpen = true;
                    onColorChanged(curColor);
                }else {
                    switchColorOpen = false;
                    int sonarRGB[] = new int[4];
                    sonarRGB[0] = 0;
                    sonarRGB[1] = 0;
                    sonarRGB[2] = 0;
                    sonarRGB[3] = 0;
                    postRpc("SetSonarRGB", 1, sonarRGB,null,null);
                }
            }
        });
        /* init speed progress */
        SeekBar seekBarSpeed;
        seekBarSpeed = (SeekBar) findViewById(R.id.seekbar);
        seekBarSpeed.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // Progress maps to speed by adding 40, so progress 0 shows a speed of 40.
                speedValue.setText(String.valueOf(i + 40));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The speed is sent and saved only when the drag ends, not on every step, and
                // commit writes the preference synchronously.
                int AvoidanceSpeed[] =new int[1];
                AvoidanceSpeed[0] = seekBarSpeed.getProgress() + 40;
                postRpc("SetAvoidanceSpeed", 1, AvoidanceSpeed, null, null);
                sp.edit().putInt("turbopi_speed", AvoidanceSpeed[0]).commit();
            }
        });

        /* color picker */
        colorPickerView = (ColorPickerView) findViewById(R.id.colorPicker);
        // The initial color is set before subscribing, so any callback it raises goes nowhere. The
        // first observed color only clears firstColorChange; later colors turn the color switch on
        // before they are sent.
        colorPickerView.setInitialColor(0xFFFFFF);
        colorPickerView.subscribe(new ColorObserver() {
            @Override
            public void onColor(int color, boolean fromUser) {
                if (!switchColorOpen) {
                    if(!firstColorChange) {
                        switchColorButton.setChecked(true);
                        switchColorOpen = true;
                    } else {
                        firstColorChange = false;
                    }

                }
                onColorChanged(color);
            }
        });

        /* init ultrasonic progress */
        verticalSeekBar =  findViewById(R.id.verticalSeekBar);
        // The slider runs from 0 to 40, so after the +10 offset in onProgress the distance runs
        // from 10 to 50. The default progress of 20 stands for a distance of 30.
        verticalSeekBar.setMaxProgress(40);// 设置最大滑动值
        verticalSeekBar.setThumbSize(20, 20);// 设置滑块大小
        verticalSeekBar.setmInnerProgressWidth(10);// 设置内部进度条宽度
        verticalSeekBar.setOnSlideChangeListener(this);// 设置滑动监听器
        verticalSeekBar.setProgress(20);// 设置滑动默认值

        // Stored values can never be 0, because the distance starts at 10 and the speed at 40. A 0
        // therefore means nothing is saved yet and the defaults stay. Saved 35 and 60 restore
        // progress 25 and 20.
        sp = getSharedPreferences("turbopi_avoid", Activity.MODE_PRIVATE);
        int distance_value = sp.getInt("turbopi_distance", 0);
        int speed_value = sp.getInt("turbopi_speed", 0);
        if (distance_value != 0) {
            distanceValue.setText(String.valueOf(distance_value));
            verticalSeekBar.setProgress(distance_value - 10);
        }
        if (speed_value != 0) {
            speedValue.setText(String.valueOf(speed_value));
            seekBarSpeed.setProgress(speed_value - 40);
        }

        // The stream is loaded as a page in the WebView, which holds the MJPEG connection open
        // until onDestroy blanks it.
        String stringUrl = "http://" + _deviceIp + ":8080/?action=stream?dummy=param.mjpg";
        mVideoView.loadUrl(stringUrl);
        stopFlag = false;

        // LoadFunc with id 6 selects this function on the device before any avoidance command is
        // sent.
        int id[]  =new int[1];
        id[0]      =  6;
        postRpc("LoadFunc", 1, id, null, null);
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
        // Loading an empty page first drops the stream connection, before the view is destroyed.
        mVideoView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
        mVideoView.clearCache(true);
        mVideoView.destroy();
        mVideoView = null;
        // Stopping the tick body, cancelling the timer and removing pending messages keeps the
        // handler from touching views after the activity is gone.
        stopFlag = true;
        postRpc("UnloadFunc", 5, null, null, null);
        timerShow.cancel();
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }


    /**
     * Converts a picker color to the device's four-slot RGB array. Slot 0 is always 0 and slots 1
     * to 3 hold red, green and blue; 0xFF8040 gives [0, 255, 128, 64].
     */
    public void onColorChanged(int color) {
        int sonarRGB[] = new int[4];
        curColor = color;
        sonarRGB[0] = 0;
        // Masking before shifting keeps any alpha byte out of the red value.
        sonarRGB[1] = (curColor & 0x00FF0000 ) >> 16;
        sonarRGB[2] = (curColor & 0x0000FF00 ) >> 8;
        sonarRGB[3] = (curColor & 0x000000FF);
        postRpc("SetSonarRGB", 1, sonarRGB,null,null);
    }


    @Override
    public void onStart(VerticalSeekBar verticalSeekBar, int progress) { }
    @Override
    public void onProgress(VerticalSeekBar verticalSeekBar, int progress) {
        // Updates only the label while dragging; the device is told in onStop.
        distanceValue.setText(String.valueOf(progress + 10));
    }
    @Override
    public void onStop(VerticalSeekBar verticalSeekBar, int progress) {
        // On release, the threshold is progress plus 10, is sent to the device and is saved, so
        // the next launch restores it.
        int SonarDistance[] =new int[1];
        distanceValue.setText(String.valueOf(progress + 10));
        SonarDistance[0] = progress + 10;
        postRpc("SetSonarDistanceThreshold", 1, SonarDistance, null, null);
        sp.edit().putInt("turbopi_distance" , SonarDistance[0]).commit();
    }

    /**
     * Every command goes to the same port on the device, named by event. report is passed as the
     * call type, and the three arrays are passed as parameters, with null where unused. Tagging
     * with the activity links the request to this screen.
     */
    private void postRpc(String event, int report, int [] id, String [] gid, float [] loc) {
        String rpc_string = "http://" + _deviceIp + ":9030/";
        ZyNetHttps.getInstances().newBuilder(rpc_string, event)
                .tag(this)
                .type(report)
                .params_array(id, gid, loc)
                .RPC();
    }

    /**
     * Gives the layout around the video the same show-title behaviour as the WebView itself.
     */
    public void setVideoViewTouch(){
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
     * Network and file work run on a new thread, because they must not block the UI thread. Any
     * exception ends the attempt with no message to the user.
     */
    private void getBitmap() {
        Thread thread = new Thread() {
            @Override
            public void run() {
                InputStream in = null;
                try {
                    String stringUrl = "http://" + _deviceIp + ":8080/?action=snapshot";
                    in = new URL(stringUrl).openStream();// 获取网络输入流
                    // The stream is closed right after decoding. A null bitmap, which means the
                    // snapshot could not be decoded, ends the attempt before any file is created.
                    if (in != null) {
                        Bitmap bmp = BitmapFactory.decodeStream(in);// 从流中读取图像对象
                        in.close();
                        if (bmp == null) {
                            return;
                        }
                        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH-mm-ss");
                        String timeString = simpleDateFormat.format(new Date(System.currentTimeMillis()));
                        // Photos are named "IMG _NN  HH-mm-ss.jpg" with two spaces. The next number is the highest
                        // found plus one: IMG _07 and IMG _12 give 13. Names of another form are skipped, and an
                        // empty or missing folder gives 1.
                        int maxPhotoNumber = DisplayUtils.nextPhotoNumber(new File(MainActivity.photofile_path));

                        FileOutputStream photofile;
                        // Numbers below 10 get a leading zero, so 7 gives "IMG _07" and 12 gives
                        // "IMG _12", keeping names two digits wide up to 99. The false flag
                        // overwrites any file of the same name.
                        if (maxPhotoNumber < 10) {
                            photofile = new FileOutputStream(MainActivity.photofile_path + "/IMG _0" + maxPhotoNumber + "  " + timeString + ".jpg", false);
                        } else {
                            photofile = new FileOutputStream(MainActivity.photofile_path + "/IMG _" + maxPhotoNumber + "  " + timeString + ".jpg", false);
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
                            // Toasts must be shown on the UI thread, so the message is posted
                            // there with the save folder appended.
                            runOnUiThread(() -> Toast.makeText(getBaseContext(), getString(R.string.video_take_photo_text)+MainActivity.photofile_path, Toast.LENGTH_LONG).show());
                        }
                    }
                } catch (Exception e) {

                }
            }
        };
        thread.start();
    }

    public void onBackPressed() {
        finish();
    }

    @Override
    public void onClick(View view) {
        // The back arrow unloads the function before finishing. onDestroy also sends UnloadFunc.
        switch (view.getId()){
            case R.id.left_button:
                postRpc("UnloadFunc", 5, null, null, null);
                finish();
                break;
            case R.id.video_take_photo:
                getBitmap();
                // The confirmation is shown by the background thread once the photo is written.
                break;
            case R.id.contact_button:
                ContactDialog.createDialog(getFragmentManager());
                break;
            case R.id.hide_view:
                titleLayout.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Ticks every 50 ms from now on a Timer thread, and hands UI work to mHandler. It hides the
     * title after 501 idle ticks (about 25 s), posts a task toggle each tick and a half-second
     * message every 10 ticks.
     */
    private void SetTimerTaskShowHide()
    {
        timerShow.schedule(new TimerTask() {
            @Override
            public void run() {

                Message message;
                // After onDestroy the task does nothing more until the cancelled timer stops.
                if (stopFlag ==true) {
                    return;
                }
                // The count rises only while the title bar is visible and resets whenever it is
                // hidden, so each showing gets the full delay.
                if (titleLayout.getVisibility() == View.VISIBLE) {
                    cntTitle++;
                    if (cntTitle > 500) {
                        message = new Message();
                        message.what = MSG_HIDE_VIDEO_TITLE;
                        mHandler.sendMessage(message);
                        cntTitle = 0;
                    }
                } else {
                    cntTitle = 0 ;
                }

                // Sent on every tick, so the task flag flips every 50 ms.
                message = new Message();
                message.what = MSG_SEND_TASK;
                mHandler.sendMessage(message);

                // 10 ticks of 50 ms make the half-second message.
                timerCnt++;
                if (timerCnt >= 10) {
                    message = new Message();
                    message.what = MSG_HALF_SECOND;
                    mHandler.sendMessage(message);
                    timerCnt = 0 ;
                }
            }
        }, 0, 50);
    }

    /**
     * Runs on the thread that created mHandler in onCreate, the UI thread, so view changes here
     * are allowed. Returning true marks each message as handled.
     */
    class MsgCallBack implements Handler.Callback {

        public boolean handleMessage( Message msg) {
            switch (msg.what) {

                case MSG_HIDE_VIDEO_TITLE :
                    titleLayout.setVisibility(View.GONE);
                    break;

                case MSG_SEND_TASK:
                    m_TaskFlag = !m_TaskFlag;
                    break;

                // Heartbeat goes above 5 on the sixth half-second, so the device gets a Heartbeat
                // call about every 3 s while the screen is open.
                case MSG_HALF_SECOND:
                    Heartbeat++;
                    if(Heartbeat > 5) {
                        Log.d("devapp2", "color recognize heartbeat");
                        postRpc("Heartbeat", 5, null, null, null);
                        Heartbeat = 0;
                    }
                    break;

                // Success keeps the current mode as the backup, and failure restores that backup,
                // undoing a mode change the device refused.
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
