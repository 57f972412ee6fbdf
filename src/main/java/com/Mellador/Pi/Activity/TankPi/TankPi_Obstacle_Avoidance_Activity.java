/*
 * Shows the device's camera stream in a WebView and lets the user turn the device's
 * obstacle-avoidance function on and off, set its sonar distance threshold and avoidance speed,
 * and pick the sonar light color. Every command goes through postRpc, which posts a named function
 * with integer parameters to port 9030 at the IP from the "deviceip" intent extra. onResume loads
 * function 4 and sets a default light color, and the back and left buttons unload it. A 50 ms
 * Timer posts messages to a main-thread Handler that hides the title bar after inactivity and
 * sends a periodic Heartbeat RPC. Parameters.TankPi_size and TankPi_speed hold the threshold and
 * speed between visits.
 */
package com.Mellador.Pi.Activity.TankPi;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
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
import com.Mellador.Pi.connect.TcpSocket;
import com.Mellador.Pi.utils.DisplayUtils;
import com.Mellador.Pi.utils.Parameters;
import com.Mellador.Pi.utils.Toast_xiaomi;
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

public class TankPi_Obstacle_Avoidance_Activity extends Activity implements View.OnClickListener,VerticalSeekBar.SlideChangeListener{
    private LinearLayout videoLayout;
    private RelativeLayout titleLayout;
    private WebView mVideoView;
    private String url;
    private SwitchButton switchButton,switch_Color_button;
    private ColorPickerView colorPickerView;
    private TextView tv_size,tv_size1;
    private SeekBar seekBar;
    private VerticalSeekBar verticalSeekBar;
    private String _deviceIp = "", urll;
    TcpSocket playTypeSocket = null;
    /**
     * Flipped by every MSG_SEND_TASK, so it alternates on each 50 ms tick.
     */
    private boolean m_TaskFlag;
    /**
     * timerCnt and cntTitle count timer ticks. Instruction_number picks the toast for
     * MSG_PLAYTYPE_SUCCESS. selectModeBck keeps the last confirmed selectMode so that a failure
     * can restore it.
     */
    private int timerCnt = 0,Instruction_number = 0,selectMode = 0,selectModeBck = 0,cntTitle = 0;
    public static final int MSG_HIDE_VIDEO_TITLE = 1;
    public static final int MSG_HIDE_HANDSHAKE = 2;
    public static final int MSG_SEND_TASK = 3;
    public static final int MSG_HIDE_ATTITUDE = 4;
    public static final int MSG_HALF_SECOND = 5;
    public static final int MSG_DISTANCE_UPDATA = 6;
    public static final int MSG_PLAYTYPE_SUCCESS = 7;
    public static final int MSG_PLAYTYPE_FAIL = 8;
    /**
     * Created with the activity and started in onCreate. It runs until onDestroy cancels it, and
     * stopFlag only makes its ticks do nothing.
     */
    Timer timerShow = new Timer();
    private Handler mHandler;
    private boolean stopFlag = false;
    private int Heartbeat = 0;
    private Bitmap bmp;
    /**
     * Tracks whether the sonar light is on, so that picking a color can switch it back on.
     */
    private boolean switch_Color = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_tankpi_obstacle_avoidance);
        Log.e("VideoActivity", "onCreate");
        mHandler = new Handler(new MsgCallBack());
        titleLayout = (RelativeLayout)findViewById(R.id.titleView);
        mVideoView = (WebView)findViewById(R.id.video);
        // The smaller of the two percentages keeps the stream inside both limits. For example,
        // screenHigh 1080 gives 225, and screenWidth 1920 gives 168, so the initial scale is 168%.
        double ratioA = (double) (100 * GuidanceAtivity.screenHigh) / 480;
        double ratioB = (100 * 2.8 * GuidanceAtivity.screenWidth) / 3200;
        double ratio = Math.min(ratioA, ratioB);
        mVideoView.setInitialScale((int) ratio);
        videoLayout = (LinearLayout)findViewById(R.id.video_layout);
        switchButton = (SwitchButton)findViewById(R.id.switch_button);
        switchButton.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SwitchButton view, boolean isChecked) {
                // Starting the function also re-sends the stored threshold, so the device uses the
                // value the slider shows.
                if(isChecked){
                    Instruction_number = 1;
                    postRpc("StartFunc", 1, new int[]{}, null, null);
                    postRpc("SetSonarDistanceThreshold", 1, new int[]{Parameters.TankPi_size}, null, null);
                } else {
                    Instruction_number = 2;
                    postRpc("StopFunc", 1, new int[]{}, null, null);
                }
            }
        });

        switch_Color_button = (SwitchButton) findViewById(R.id.switch_Color_button);
        switch_Color_button.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SwitchButton view,boolean isChecked) {
                // Only turning the switch off sends a command, an all-zero color. Turning it on
                // sends nothing until the picker next reports a color.
                if (!isChecked) {
                    postRpc("SetSonarRGB", 1, new int[]{0, 0, 0, 0}, null, null);
                    switch_Color = false;
                }
            }
        });

        colorPickerView = (ColorPickerView) findViewById(R.id.colorPicker);

        colorPickerView.subscribe(new ColorObserver() {
            @Override
            public void onColor(int color, boolean fromUser) {
                // Picking a color while the light is off sets the switch back to checked. The
                // switch listener acts only on unchecked, so no extra command is sent.
                if (switch_Color == false) {
                    Log.d("niubility","switch_Color_button = " + switch_Color);
                    switch_Color_button.setChecked(true);
                    switch_Color = true;
                }
                onColorChanged(color);
            }
        });

        tv_size = (TextView) findViewById(R.id.tv_size);
        tv_size.setText(String.valueOf(Parameters.TankPi_size));
        verticalSeekBar = (VerticalSeekBar) findViewById(R.id.verticalSeekBar);
        verticalSeekBar.setSelectColor(Color.parseColor("#FFF99000"));
        verticalSeekBar.setmInnerProgressWidthPx(50);//设置进度的宽度 单位是像素
        verticalSeekBar.setThumbSize(20, 20);
        verticalSeekBar.setmInnerProgressWidth(10);
        verticalSeekBar.setOnSlideChangeListener(this);
        // Progress 0..30 maps to a threshold of 50..80. A stored size of 65 becomes progress 15.
        verticalSeekBar.setMaxProgress(30);//实际距离为progress+50,即50~80
        verticalSeekBar.setProgress(Parameters.TankPi_size - 50);//当前的progress  自己计算出 实际的progress再+50即为实际设定距离
        Intent mIntent = getIntent();
        _deviceIp = mIntent.getStringExtra("deviceip");

        tv_size1 = (TextView) findViewById(R.id.tv_size1);
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        tv_size1.setText(String.valueOf(Parameters.TankPi_speed));
        // Speed is stored with an offset of 40 from the bar, so a speed of 60 sets progress 20.
        seekBar.setProgress(Parameters.TankPi_speed - 40);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {//拖动条进度改变的时候调用的方法
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                tv_size1.setText(String.valueOf(seekBar.getProgress() + 40));
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The speed is stored and sent only when the finger is lifted. While dragging,
                // only the label changes, so the device gets one command per adjustment.
                tv_size1.setText(String.valueOf(seekBar.getProgress() + 40));
                Parameters.TankPi_speed =  seekBar.getProgress() + 40;
                postRpc("SetAvoidanceSpeed", 1, new int[]{Parameters.TankPi_speed}, null, null);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
        });
        setVideoViewTouch();
        SetTimerTaskShowHide();
    }

    /**
     * Blends two ARGB colors channel by channel at the given fraction. For example, fraction 0.5
     * from 0xFF000000 to 0xFF00FF00 gives green 0 + (int)(0.5*255) = 127, which is 0xFF007F00.
     * startValue must be an Integer or the cast throws ClassCastException.
     */
    private Integer evaluate(float fraction, Object startValue, Integer endValue) {
        Integer startA = ((Integer) startValue >> 24) & 255;
        Integer endA = (endValue >> 24) & 255;
        Integer startR = ((Integer) startValue >> 16) & 255;
        Integer endR = (endValue >> 16) & 255;
        Integer startG = ((Integer) startValue >> 8) & 255;
        Integer endG = (endValue >> 8) & 255;
        Integer startB = (Integer) startValue & 255;
        Integer endB = endValue & 255;

        return (startA + (int) (fraction * (endA - startA))) << 24 |
                (startR + (int) (fraction * (endR - startR))) << 16 |
                (startG + (int) (fraction * (endG - startG))) << 8 |
                (startB + (int) (fraction * (endB - startB)));
    }

    @Override
    public void onStart(VerticalSeekBar VerticalSeekBar, int progress) {
    }

    @Override
    public void onProgress(VerticalSeekBar VerticalSeekBar, int progress) {
        Log.d("niubility", "progress 2: = " + progress);
        // During a drag only the label follows the thumb. Nothing is stored or sent until onStop.
        tv_size.setText(String.valueOf(50 + progress));
    }

    @Override
    public void onStop(VerticalSeekBar VerticalSeekBar,int progress) {
        Log.d("niubility","progress 3: = " + progress);
        tv_size.setText(String.valueOf(50 + progress));
        // The slider's offset of 50 is added back before storing. Progress 20 stores and sends 70.
        Parameters.TankPi_size = 50 + progress;
        postRpc("SetSonarDistanceThreshold", 1, new int[]{Parameters.TankPi_size}, null, null);
    }

    @Override
    protected void onResume(){
        Log.e("VideoActivity", "onResume");
        url = "http://";
        url += _deviceIp;
        url += ":8080/?action=stream";
        mVideoView.loadUrl(url);
        mVideoView.setBackgroundColor(0);
        super.onResume();
        // Clearing stopFlag lets the running timer resume hiding the title and sending heartbeats.
        stopFlag = false;
        postRpc("LoadFunc", 1, new int[]{4}, null, null);//Object obstacle avoidance

        // The default color is applied after loading the function, and the color switch is checked
        // to match a light that is on.
        postRpc("SetSonarRGB", 1, new int[]{0, 160, 32, 240}, null, null);
        switch_Color_button.setChecked(true);
    }

    @Override
    protected void onPause() {
        disconnectAllSocket();
        // While paused, every timer tick returns at once, so no heartbeat or title hiding happens.
        stopFlag = true;
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // The timer is cancelled first so that no new messages reach the handler during teardown.
        // Messages already queued are dropped below.
        timerShow.cancel();
        // An empty page replaces the stream before the WebView is destroyed, which ends its
        // connection to the device.
        mVideoView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
        mVideoView.clearCache(true);
        mVideoView.destroy();
        mVideoView = null;
        mHandler.removeCallbacksAndMessages(null);

        super.onDestroy();
    }

    public void onColorChanged(int color) {
        // The alpha byte is dropped and the RGB bytes are sent after a leading 0. For example,
        // 0xFFFF8000 sends 0, 255, 128, 0.
        postRpc("SetSonarRGB", 1, new int[]{0, (color & 0xFF0000) >> 16, (color & 0xFF00) >> 8, (color & 0xFF)}, null, null);
    }

    public void setVideoViewTouch() {
        videoLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Any touch on the video area shows the title bar and restarts its 25 s countdown.
                // Returning true consumes the event.
                titleLayout.setVisibility(View.VISIBLE);
                cntTitle = 0;
                return true;
            }
        });
    }

    private void getBitmap() {
        // The snapshot is fetched on a separate thread because network I/O is not allowed on the
        // main thread.
        new Thread() {
            public void run() {
                InputStream is;
                Bitmap bmp;
                FileOutputStream photofile = null;
                try {
                    // Uses the stream server's snapshot action on port 8080, which returns a
                    // single image.
                    String Snap_shot = "http://" + _deviceIp;
                    Snap_shot = Snap_shot + ":" + 8080 + "/?action=snapshot";
                    URL httpurl = new URL(Snap_shot);
                    is = httpurl.openStream();
                    if (is != null) {
                        bmp = BitmapFactory.decodeStream(is);
                        is.close();
                        // A response that does not decode as an image ends the thread without
                        // writing a file.
                        if (bmp == null) return;
                        SimpleDateFormat df = new SimpleDateFormat("HH-mm-ss");
                        Date date = new Date(System.currentTimeMillis());
                        String time = df.format(date);
                        // The new photo takes the highest "IMG _NN" number plus one: "IMG _07  12-30-05.jpg" gives
                        // 7, so the next file is "IMG _08 ...". Other names are skipped; a missing folder gives 1.
                        int photofileName = DisplayUtils.nextPhotoNumber(new File(MainActivity.photofile_path));
                        // Numbers below 10 get a leading zero, so the name is "IMG _07 …", while
                        // 12 gives "IMG _12 …".
                        if(photofileName < 10){
                            photofile = new FileOutputStream(MainActivity.photofile_path + "/IMG _0" + photofileName + "  " + time + ".jpg");
                        } else {
                            photofile = new FileOutputStream(MainActivity.photofile_path + "/IMG _" + photofileName + "  " + time + ".jpg");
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
                            // Setting the stream to null after a normal close keeps the finally
                            // block from closing it again.
                            photofile = null;
                            // A Toast must be shown on the UI thread, so it is posted there from
                            // this background thread.
                            runOnUiThread(() -> Toast.makeText(getBaseContext(),getString(R.string.video_take_photo_text) + MainActivity.photofile_path, Toast.LENGTH_LONG).show());
                        }

                    }
                } catch (Exception e) {
                } finally {
                    // This closes the file only when an exception left it open after it was
                    // created.
                    if (photofile != null) {
                        try {
                            photofile.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }.start();
    }

    private void postRpc(String functionName, int id, int[] intParams, String[] strParams, float[] floatParams) {
        // The URL is rebuilt on each call from the current _deviceIp. Every call in this class
        // passes id 1.
        urll = "http://";
		urll += _deviceIp;
		urll += ":9030/";
        ZyNetHttps zyNetHttps = ZyNetHttps.getInstances();
        zyNetHttps.newBuilder(urll, functionName)
                .tag(this)
                .type(id)
                .params_array(intParams, strParams, floatParams)
                .RPC();
    }

    private void disconnectAllSocket() {

        // Nulling the socket after Close makes a second call do nothing.
        if(playTypeSocket != null) {
            playTypeSocket.Close();
            playTypeSocket = null;
        }
    }

    @Override
    public void onBackPressed() {//点击手机返回键的动作
        // Matches the left_button case: clears MainActivity.needScan, asks the device to unload
        // the function, then closes the screen.
        MainActivity.needScan = false;
        postRpc("UnloadFunc", 1, new int[]{}, null, null);
        finish();
    }

    @Override
    public void onClick(View v) {//点击控件触发的动作
        switch (v.getId()){
            case R.id.left_button:
                MainActivity.needScan = false;
                postRpc("UnloadFunc", 1, new int[]{}, null, null);
                finish();
                break;
            case R.id.hide_view:
                // Hides the title bar at once instead of waiting for the 25 s timeout.
                titleLayout.setVisibility(View.GONE);
                break;
            case R.id.video_take_photo:
                getBitmap();
                // The confirmation is shown by the background thread once the photo is written.
                break;
        }

    }

    private void SetTimerTaskShowHide() {//定时器动作

        timerShow.schedule(new TimerTask() {
            public void run() {
                // The timer keeps ticking while paused. This check makes those ticks do no work.
                if (stopFlag)
                    return;

                // 自动隐藏视频名称条
                if (titleLayout.getVisibility() == View.VISIBLE) {
                    cntTitle++;
                    // The count must pass 500 ticks of 50 ms each, which is 501 × 50 ms ≈ 25 s of
                    // the bar staying visible with no touch.
                    if (cntTitle > 500) { // 25s
                        Message msg = new Message();
                        msg.what = MSG_HIDE_VIDEO_TITLE;
                        mHandler.sendMessage(msg);
                        cntTitle = 0;
                    }
                } else {
                    cntTitle = 0;
                }

                // Sent on every 50 ms tick.
                Message msg = new Message();
                msg.what = MSG_SEND_TASK;
                mHandler.sendMessage(msg);

                timerCnt++;
                // Every 6 ticks, or every 300 ms, a MSG_HALF_SECOND is posted.
                if (timerCnt >= 6) {
                    msg = new Message();
                    msg.what = MSG_HALF_SECOND;
                    mHandler.sendMessage(msg);
                    timerCnt = 0;
                }// END IF
            }// END RUN
        }, 0, 50);
    }


    /**
     * Runs on the main thread, since mHandler was created in onCreate, so view changes are allowed
     * here.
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
                    Heartbeat ++;
                    // Heartbeat must reach 7 before the RPC is sent, so it goes out every 7 × 300
                    // ms = 2.1 s.
                    if (Heartbeat > 6) {
                        postRpc("Heartbeat", 1, new int[]{}, null, null);
                        Heartbeat = 0;
                    }
                    break;
                case MSG_PLAYTYPE_SUCCESS:
                    // A success makes the current mode the new fallback. A failure below restores
                    // that fallback and shows the failure toast.
                    selectModeBck = selectMode;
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
            }

            return true;
        }
    }
}
