package com.Mellador.Pi.Activity.ARM.ArmPiFPV;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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

import com.Mellador.Pi.GuidanceAtivity;
import com.Mellador.Pi.MainActivity;
import com.Mellador.Pi.R;
import com.Mellador.Pi.connect.JWebSocketClient;
import com.Mellador.Pi.utils.DisplayUtils;
import com.Mellador.Pi.utils.JSONutils;
import com.Mellador.Pi.utils.Parameters;
import com.Mellador.Pi.utils.Toast_xiaomi;
import com.Mellador.Pi.widget.ContactDialog;
import com.bumptech.glide.Glide;
import com.suke.widget.SwitchButton;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Object sorting screen for the ArmPi FPV: shows the robot's video stream in a WebView and drives
 * the object_sorting service over a websocket on port 9090, the switch starting and stopping the
 * sorting. It shares its screen layout with face recognition. One 50 ms timer feeds the handler,
 * which hides the title bar, sends heartbeats and hides the loading placeholder.
 */
public class ArmPi_FPV_Object_Sorting_Activity extends Activity implements View.OnClickListener {
    private static final String SERVICE = "object_sorting";

    public static final int MSG_HIDE_VIDEO_TITLE = 1;  //隐藏标题
    public static final int MSG_HIDE_HANDSHAKE = 2;    //隐藏加载提示
    public static final int MSG_HALF_SECOND = 5;       //定时消息

    private RelativeLayout titleLayout;
    private WebView mVideoView;
    private LinearLayout placeholder;
    private LinearLayout videoLayout;
    private SwitchButton switchButton;
    private String _deviceIp = "";

    private int timerCnt = 0;
    private int Heartbeat = 0;
    private int cntTitle = 0;
    private int timerURL = 0;
    private boolean url_one = false;
    private boolean stopFlag = false;

    private Handler mHandler;
    Timer timerShow = new Timer();

    /**
     * As in the sibling screens, the socket host comes from Parameters.ArmPi_FPV_ip while the
     * video and snapshot URLs use the "deviceip" extra.
     */
    URI uri = URI.create("ws://" + Parameters.ArmPi_FPV_ip + ":9090");

    JWebSocketClient client = new JWebSocketClient(uri) {
        @Override
        public void onMessage(String message) {
            Log.e("JWebSClientService", message);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_armpi_fpv_face_recognition);
        mHandler = new Handler(new MsgCallBack());
        // The handshake runs on its own thread, so a slow robot does not freeze the screen; enter
        // goes out once the socket opens.
        final JWebSocketClient c = client;
        new Thread() {
            public void run() {
                try {
                    if (c.connectBlocking() && !stopFlag) {
                        c.send(JSONutils.send("call_service", SERVICE + "/enter"));
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }.start();

        titleLayout = (RelativeLayout) findViewById(R.id.titleView);
        mVideoView = (WebView) findViewById(R.id.video);
        // Same fit as face recognition: the smaller of a 480-high and an about 875-wide page.
        double bl1 = (GuidanceAtivity.screenHigh * 100.0) / 480.0;
        double bl2 = (GuidanceAtivity.screenWidth * 100.0) * 3 / 2624.0;
        mVideoView.setInitialScale((int) Math.min(bl1, bl2));
        placeholder = (LinearLayout) findViewById(R.id.placeholder);
        ImageView gifImageView = (ImageView) findViewById(R.id.gif_iv);
        Glide.with(this).load(R.drawable.loading).into(gifImageView);
        videoLayout = (LinearLayout) findViewById(R.id.video_layout);

        switchButton = (SwitchButton) findViewById(R.id.switch_button);
        switchButton.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SwitchButton view, boolean isChecked) {
                if (client != null && client.isOpen()) {
                    client.send(JSONutils.send_data("call_service", SERVICE + "/set_running", isChecked ? "true" : "false"));
                }
                Toast_xiaomi.setToast(getBaseContext(),
                        isChecked ? R.string.armpi_switch_sorting_begin_tip : R.string.armpi_switch_sorting_end_tip);
            }
        });

        Intent intent = getIntent();
        _deviceIp = intent.getStringExtra("deviceip");

        setVideoViewTouch();
        SetTimerTaskShowHide();
    }

    @Override
    protected void onResume() {
        mVideoView.loadUrl("http://" + _deviceIp + ":8080/stream?topic=/" + SERVICE + "/image_result");
        mVideoView.setBackgroundColor(0);
        super.onResume();
        stopFlag = false;
        if (client != null && client.isOpen()) {
            client.send(JSONutils.send("call_service", SERVICE + "/enter"));
        }
    }

    @Override
    protected void onPause() {
        stopFlag = true;
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        timerShow.cancel();
        // Loading an empty page first stops the stream before the WebView is destroyed.
        mVideoView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
        mVideoView.clearCache(true);
        mVideoView.destroy();
        mVideoView = null;
        mHandler.removeCallbacksAndMessages(null);
        // Closes and nulls the client, so every later send is skipped.
        disconnectAllSocket();
        super.onDestroy();
    }

    public void setVideoViewTouch() {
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
     * Saves a snapshot as "IMG _NN  HH-mm-ss.jpg" in the photo folder, NN being one more than the
     * highest number there. Any failure drops the photo silently.
     */
    private void getBitmap() {
        new Thread() {
            public void run() {
                try {
                    URL url = new URL("http://" + _deviceIp + ":8080/snapshot?topic=/" + SERVICE + "/image_result");
                    InputStream is = url.openStream();
                    Bitmap bmp = BitmapFactory.decodeStream(is);
                    is.close();
                    String time = new SimpleDateFormat("HH-mm-ss").format(new Date(System.currentTimeMillis()));
                    int num = DisplayUtils.nextPhotoNumber(new File(MainActivity.photofile_path));
                    String numStr = num < 10 ? "0" + num : String.valueOf(num);
                    File outFile = new File(MainActivity.photofile_path + "/IMG _" + numStr + "  " + time + ".jpg");
                    FileOutputStream photofile = new FileOutputStream(outFile);
                    boolean saved = false;
                    try {
                        saved = bmp.compress(Bitmap.CompressFormat.JPEG, 100, photofile);
                        photofile.flush();
                    } finally {
                        photofile.close();
                        if (!saved) {
                            outFile.delete();
                        }
                    }
                    if (saved) {
                        runOnUiThread(() -> Toast.makeText(getBaseContext(), getString(R.string.video_take_photo_text) + MainActivity.photofile_path, Toast.LENGTH_LONG).show());
                    }
                } catch (Exception ex) {
                }
            }
        }.start();
    }

    private void disconnectAllSocket() {
        try {
            if (client != null) {
                client.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            client = null;
        }
    }

    /**
     * Tells the robot to leave object sorting, then closes the screen.
     */
    private void exitMode() {
        MainActivity.needScan = false;
        if (client != null && client.isOpen()) {
            client.send(JSONutils.send("call_service", SERVICE + "/exit"));
        }
        finish();
    }

    @Override
    public void onBackPressed() {
        exitMode();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.contact_button:
                ContactDialog.createDialog(getFragmentManager());
                break;
            case R.id.bt_1:
                View view = LayoutInflater.from(this).inflate(R.layout.dialog_armpi_fpv_instructions, null);
                ImageView imageView = (ImageView) view.findViewById(R.id.im1);
                // Chinese locales get the Chinese picture, all others the English one.
                if (getResources().getConfiguration().locale.getLanguage().equals("zh")) {
                    imageView.setImageResource(R.drawable.armpi_fpv_instructions_dialog);
                } else {
                    imageView.setImageResource(R.drawable.armpi_fpv_instructions_dialog_en);
                }
                final AlertDialog dialog = new AlertDialog.Builder(this, R.style.Dialog_Fullscreen)
                        .setView(view)
                        .create();
                Button bt1 = (Button) view.findViewById(R.id.bt1);
                bt1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                    }
                });
                dialog.show();
                break;
            case R.id.left_button:
                exitMode();
                break;
            case R.id.hide_view:
                titleLayout.setVisibility(View.GONE);
                break;
            case R.id.video_take_photo:
                getBitmap();
                // The confirmation is shown by the background thread once the photo is written.
                break;
            default:
                break;
        }
    }

    class MsgCallBack implements Handler.Callback {

        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_HIDE_VIDEO_TITLE:
                    titleLayout.setVisibility(View.GONE);
                    break;
                case MSG_HIDE_HANDSHAKE:
                    // The placeholder is hidden only once, though this message repeats.
                    if (!url_one) {
                        placeholder.setVisibility(View.GONE);
                        url_one = true;
                    }
                    break;
                case MSG_HALF_SECOND:
                    Heartbeat++;
                    // On the 7th 300 ms message, so about every 2.1 s.
                    if (Heartbeat > 6) {
                        if (client != null && client.isOpen()) {
                            client.send(JSONutils.Heartbeat_data("call_service", SERVICE + "/heartbeat", "true"));
                        }
                        Heartbeat = 0;
                    }
                    break;
            }
            return true;
        }
    }

    private void SetTimerTaskShowHide() {
        // Runs every 50 ms on the Timer thread; view changes go through mHandler to the main
        // thread.
        timerShow.schedule(new TimerTask() {
            @Override
            public void run() {
                if (stopFlag) {
                    return;
                }
                if (titleLayout.getVisibility() == View.VISIBLE) {
                    cntTitle++;
                    // About 25 s with the title visible.
                    if (cntTitle > 500) {
                        mHandler.sendEmptyMessage(MSG_HIDE_VIDEO_TITLE);
                        cntTitle = 0;
                    }
                } else {
                    cntTitle = 0;
                }
                timerCnt++;
                if (timerCnt >= 6) {
                    mHandler.sendEmptyMessage(MSG_HALF_SECOND);
                    timerCnt = 0;
                }
                timerURL++;
                // About 5 s after start the loading placeholder goes.
                if (timerURL > 100) {
                    mHandler.sendEmptyMessage(MSG_HIDE_HANDSHAKE);
                    timerURL = 0;
                }
            }
        }, 0, 50);
    }
}
