/*
 * Shows a live video stream from a device in a WebView and talks to the same device over a TCP
 * socket on port 9040, where a switch sends text mode commands that turn tracking on or off. A
 * Timer ticking every 50 ms on a background thread drives all periodic work by posting messages to
 * mHandler, whose MsgCallBack runs them on the main thread: hiding the title bar, sending
 * keep-alives, opening the custom-action dialog after a long press and showing toasts for command
 * results. Socket calls run in AsyncTasks that report back through the same Handler. The socket is
 * opened in onResume and closed in onPause, and stopFlag idles the timer task in between. Custom
 * actions live in the app's config.dat and are reloaded into actionsList on every resume and after
 * each dialog save.
 */
package com.Mellador.Pi.Activity.VisionPiActivity_Grading;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Picture;
import android.os.AsyncTask;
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
import com.Mellador.Pi.connect.TcpSocket;
import com.Mellador.Pi.utils.DisplayUtils;
import com.Mellador.Pi.utils.Toast_xiaomi;
import com.Mellador.Pi.widget.InputActionDialog;
import com.suke.widget.SwitchButton;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class VisionPi_Qbject_Tracking_Activity extends Activity implements View.OnTouchListener, View.OnClickListener {
    /**
     * Message codes posted to mHandler by the timer task and the AsyncTasks, and dispatched in
     * MsgCallBack.
     */
    public static final int MSG_DISTANCE_UPDATA = 6;
    public static final int MSG_HALF_SECOND = 5;
    public static final int MSG_HIDE_ATTITUDE = 4;
    public static final int MSG_HIDE_HANDSHAKE = 2;
    public static final int MSG_HIDE_VIDEO_TITLE = 1;
    public static final int MSG_PLAYTYPE_FAIL = 8;
    public static final int MSG_PLAYTYPE_SUCCESS = 7;
    public static final int MSG_SEND_TASK = 3;
    private Bitmap bmp;
    private Handler mHandler;
    private WebView mVideoView;
    private boolean m_TaskFlag;
    /**
     * Output stream for the photo being written; getBitmap opens and closes it within one call.
     */
    private FileOutputStream photofile;
    private SwitchButton switchButton;
    private RelativeLayout titleLayout;
    private String url;
    private LinearLayout videoLayout;
    private String _deviceIp = "";
    /**
     * Counts successful connections since the last left-button exit; the initial "MODE=3=0" is
     * sent only when this reaches 1, so a reconnect after a pause sends nothing.
     */
    private int first_time = 0;
    /**
     * Shared by the main thread and the AsyncTasks; null means no socket, and connectSocket only
     * connects when it is null.
     */
    TcpSocket playTypeSocket = null;
    /**
     * Result of the last Connect call; the send methods check it before using the socket and
     * otherwise start a reconnect.
     */
    private boolean connectModeData = false;
    /**
     * Counts 50 ms ticks from 0 to 5; it wraps on the sixth.
     */
    private int timerCnt = 0;
    /**
     * Counts 300 ms messages toward the next keep-alive.
     */
    private int halfTimerCnt = 0;
    private boolean BooleanSwitchButton = false;
    /**
     * Chooses the success toast: 0 for the initial command, 1 after switching on, 2 after
     * switching off.
     */
    private int Instruction_number = 0;
    /**
     * On success selectModeBck takes selectMode; on failure selectMode is restored from
     * selectModeBck.
     */
    private int selectMode = 0;
    private int selectModeBck = 0;
    /**
     * Ticks the title bar has been visible; reset by any touch on the video.
     */
    private int cntTitle = 0;
    /**
     * True while a press is held; only then does MsgCallBack advance timerCntButton.
     */
    private boolean startCntFlag = false;
    private int timerCntButton = 0;
    Timer timerShow = new Timer();
    private boolean stopFlag = false;
    /**
     * Used as a one-based slot number: the dialog reads actionsList at indexCustom - 1.
     */
    private int indexCustom = 0;
    /**
     * Five name and action-code pairs filled by readCustom; it is cleared first, so a reload
     * replaces the old list.
     */
    ArrayList<Actions> actionsList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vision_pi_qbject_tracking);
        Log.e("VideoActivity", "onCreate");
        // The Handler is created on the main thread with no Looper argument, so it binds to the
        // main looper and MsgCallBack runs on the UI thread whichever thread sends.
        this.mHandler = new Handler(new MsgCallBack());
        this.titleLayout = (RelativeLayout) findViewById(R.id.titleView);
        this.mVideoView = (WebView) findViewById(R.id.video);
        // The initial zoom is the smaller of a height-based and a width-based percentage; for a
        // 1080 by 1920 screen, sa is 225 and sb is 2.8 * 1920 * 100 / 2432, about 221.05, so the
        // scale is 221.
        double sa = (GuidanceAtivity.screenHigh * 100.0d) / 480.0d;
        double sb = (2.8d * GuidanceAtivity.screenWidth * 100.0d) / 2432.0d;
        this.mVideoView.setInitialScale((int) Math.min(sa, sb));
        this.videoLayout = (LinearLayout) findViewById(R.id.video_layout);
        this.switchButton = (SwitchButton) findViewById(R.id.switch_button);
        this.switchButton.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SwitchButton view, boolean isChecked) {
                // The number is set before sending so that the success toast, which reads it
                // later, matches this command.
                if (isChecked) {
                    Instruction_number = 1;
                    senPlayModeCmd("MODE=3=1");
                    return;
                }
                Instruction_number = 2;
                senPlayModeCmd("MODE=3=0");
            }
        });
        // The device address must be set here, before onResume builds the stream URL and
        // connectSocket dials the device.
        this._deviceIp = getIntent().getStringExtra("deviceip");
        setVideoViewTouch();
        // The timer starts at once with delay 0, so it begins ticking even before onResume runs.
        SetTimerTaskShowHide();
    }

    @Override
    protected void onResume() {
        Log.e("VideoActivity", "onResume");
        // The connect runs in the background, so the stream starts loading without waiting for the
        // socket.
        connectSocket();
        this.url = "http://";
        this.url += this._deviceIp;
        this.url += ":8080/?action=stream";
        this.mVideoView.loadUrl(this.url);
        // A background color of 0 is fully transparent.
        this.mVideoView.setBackgroundColor(0);
        super.onResume();
        readCustom();
        // Clearing the flag lets the timer task resume the work it skipped while paused.
        this.stopFlag = false;
    }

    @Override
    protected void onPause() {
        // The socket is closed and set to null here, so the next onResume opens a fresh
        // connection.
        disconnectAllSocket();
        this.stopFlag = true;
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // The timer is cancelled first, so no further ticks post messages once the views are gone.
        this.timerShow.cancel();
        // Loading an empty page stops the stream before the cache is cleared and the WebView
        // destroyed.
        this.mVideoView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
        this.mVideoView.clearCache(true);
        this.mVideoView.destroy();
        this.mVideoView = null;
        super.onDestroy();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // A press starts the long-press count and a release cancels it. Returning false leaves
        // the event to other handlers.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            this.startCntFlag = true;
            this.timerCntButton = 0;
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            this.startCntFlag = false;
            this.timerCntButton = 0;
        }
        return false;
    }

    public void setVideoViewTouch() {
        this.videoLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Log.d("niubility", "点点点");
                // Any touch shows the title bar and restarts its 25 s hide count.
                titleLayout.setVisibility(View.VISIBLE);
                cntTitle = 0;
                // Returning true consumes the touch, so neither view receives it as a scroll or
                // click.
                return true;
            }
        });
        this.mVideoView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                titleLayout.setVisibility(View.VISIBLE);
                cntTitle = 0;
                return true;
            }
        });
    }

    // Loads the five custom actions from config.dat, writing defaults when the file is missing or malformed.
    private void readCustom() {
        this.actionsList.clear();
        File file = new File(getFilesDir(), "config.dat");
        if (file.exists()) {
            try {
                FileInputStream fReader = new FileInputStream(file);
                InputStreamReader iReader = new InputStreamReader(fReader);
                BufferedReader bReader = new BufferedReader(iReader);
                String buf = bReader.readLine();
                fReader.close();
                // Each entry reads like "name:custom action:255;". split drops the trailing empty
                // string, so five entries that each end in ";" give exactly five parts.
                String[] sList = buf.split(";");
                if (sList.length == 5) {
                    for (int i = 0; i < sList.length; i++) {
                        int firstColonIndex = sList[i].indexOf(":");
                        int firstBrankIndex = sList[i].indexOf(" ");
                        // For "name:custom action:255" the first colon is at 4 and the first space
                        // at 11, so the name is "custom"; the colon after the space is at 18, so
                        // the action is "255".
                        String name = sList[i].substring(firstColonIndex + 1, firstBrankIndex);
                        int secondColonIndex = sList[i].indexOf(":", firstBrankIndex);
                        String action = sList[i].substring(secondColonIndex + 1);
                        this.actionsList.add(new Actions(name, Integer.valueOf(action).intValue()));
                    }
                    return;
                }
                // Any count other than five is replaced by five default entries, which are written
                // back to the file as well as added to the list.
                String[] sList2 = new String[5];
                for (int i2 = 0; i2 < 5; i2++) {
                    sList2[i2] = "name:custom action:255;";
                    this.actionsList.add(new Actions("custom", 255));
                }
                String buf2 = "";
                for (int i3 = 0; i3 < 5; i3++) {
                    buf2 = buf2 + sList2[i3];
                }
                try {
                    FileOutputStream fWriter = new FileOutputStream(file);
                    fWriter.write(buf2.getBytes());
                    fWriter.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        } else {
            // When there is no file, five defaults are added to the list and saved, so the next
            // read takes the five-part branch.
            String[] sList3 = new String[5];
            for (int i4 = 0; i4 < 5; i4++) {
                sList3[i4] = "name:custom action:255;";
            }
            String buf3 = "";
            for (int i5 = 0; i5 < 5; i5++) {
                buf3 = buf3 + sList3[i5];
                this.actionsList.add(new Actions("custom", 255));
            }
            try {
                FileOutputStream fWriter2 = new FileOutputStream(file);
                fWriter2.write(buf3.getBytes());
                fWriter2.close();
            } catch (Exception e3) {
                e3.printStackTrace();
            }
        }
    }

    // Saves the current video frame as a JPEG numbered after the highest existing photo index.
    private void getBitmap() {
        Picture picture = this.mVideoView.capturePicture();
        // An empty or zero-sized capture gives no file and no toast.
        if (picture == null || picture.getHeight() <= 0 || picture.getWidth() <= 0) {
            return;
        }
        Bitmap bitmap = Bitmap.createBitmap(picture.getWidth(), picture.getHeight(), Bitmap.Config.ARGB_8888);
        picture.draw(new Canvas(bitmap));
        SimpleDateFormat formatter = new SimpleDateFormat("HH-mm-ss");
        String str = formatter.format(new Date(System.currentTimeMillis()));
        File file = new File(MainActivity.photofile_path);
        // The index is one above the highest existing one, so an empty folder gives "IMG _01"
        // and "IMG _07  12-30-05.jpg" makes the next photo 8.
        int maxIndex = DisplayUtils.nextPhotoNumber(file);
        try {
            // Indexes below 10 get a leading zero, so index 3 gives "IMG _03", while index 12
            // gives "IMG _12" followed by two spaces and the HH-mm-ss time.
            if (maxIndex < 10) {
                this.photofile = new FileOutputStream(MainActivity.photofile_path + "/IMG _0" + maxIndex + "  " + str + ".jpg");
            } else {
                this.photofile = new FileOutputStream(MainActivity.photofile_path + "/IMG _" + maxIndex + "  " + str + ".jpg");
            }
            // Quality 70 trades file size for detail. A write failure is swallowed, and no toast
            // is shown.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 70, this.photofile);
            this.photofile.close();
            Toast.makeText(getBaseContext(), getString(R.string.video_take_photo_text) + MainActivity.photofile_path, Toast.LENGTH_LONG).show();
        } catch (Exception e) {
        }
    }

    private void connectSocket() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... arg0) {
                // A live socket is left alone, so repeated calls open at most one connection.
                if (playTypeSocket == null) {
                    playTypeSocket = new TcpSocket();
                    connectModeData = playTypeSocket.Connect(_deviceIp, 9040);
                    Log.d("connectStatus", "connectModeData  : = " + connectModeData);
                    if (connectModeData) {
                        first_time++;
                        if (first_time == 1) {
                            // The first command is sent from this background thread;
                            // senPlayModeCmd then starts a second AsyncTask for the reply.
                            senPlayModeCmd("MODE=3=0");
                        }
                    }
                }
                return null;
            }
        }.execute(new Void[0]);
    }

    private void disconnectAllSocket() {
        if (this.playTypeSocket != null) {
            this.playTypeSocket.Close();
            this.playTypeSocket = null;
        }
    }

    // Sends a mode command and polls up to five times for an "OK" reply.
    private void senPlayModeCmd(final String str) {
        // When the last connect failed, the command is dropped and a fresh connect is started
        // instead; the caller gets no result message in that case.
        if (this.connectModeData) {
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... arg0) {
                    try {
                        if (playTypeSocket != null) {
                            playTypeSocket.Send_Str(str);
                        }
                        int i = 0;
                        // The reply is polled at most five times with a 500 ms sleep before each
                        // read, so failure is reported after about 2.5 s.
                        while (i < 5) {
                            try {
                                Thread.sleep(500L);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            byte[] buffer = playTypeSocket.Read();
                            if (buffer != null && buffer.length >= 2) {
                                // Only the text before the first space is compared, so a reply of
                                // "OK 1" still counts as success.
                                String distanceStr = VisionPi_Qbject_Tracking_Activity.byte2String(buffer);
                                Log.e("niubility", "distanceStr : = " + distanceStr);
                                if (distanceStr.equals("OK")) {
                                    Message msg = new Message();
                                    msg.what = MSG_PLAYTYPE_SUCCESS;
                                    mHandler.sendMessage(msg);
                                    break;
                                }
                            }
                            i++;
                        }
                        // i reaches 5 only when the loop ends without the break, that is when no
                        // read returned "OK".
                        if (i == 5) {
                            Message msg2 = new Message();
                            msg2.what = MSG_PLAYTYPE_FAIL;
                            mHandler.sendMessage(msg2);
                            return null;
                        }
                        return null;
                    } catch (Exception e2) {
                        e2.printStackTrace();
                        return null;
                    }
                }
            }.execute(new Void[0]);
            return;
        }
        if (this.playTypeSocket != null) {
            this.playTypeSocket.Close();
        }
        this.playTypeSocket = null;
        connectSocket();
        Log.i("connectStatus", "连接失败2");
    }

    // Keep-alive byte sent periodically to the device.
    private void senPlayModeLive() {
        // Called from MsgCallBack on the main thread, so the send itself is moved to an AsyncTask.
        Log.d("connectStatus", "connectModeData  : = " + this.connectModeData);
        if (this.connectModeData) {
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... arg0) {
                    try {
                        byte[] tmp = {51};
                        if (playTypeSocket != null) {
                            playTypeSocket.Send(tmp);
                        }
                        try {
                            // The short sleep holds this background task briefly after the send;
                            // nothing else runs in it.
                            Thread.sleep(30L);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    } catch (Exception e2) {
                        e2.printStackTrace();
                    }
                    return null;
                }
            }.execute(new Void[0]);
            return;
        }
        if (this.playTypeSocket != null) {
            this.playTypeSocket.Close();
        }
        this.playTypeSocket = null;
        connectSocket();
    }

    @Override
    public void onBackPressed() {
        // MainActivity.needScan is cleared before closing, the same as with the left button.
        MainActivity.needScan = false;
        finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.hide_view:
                this.titleLayout.setVisibility(View.GONE);
                return;
            case R.id.left_button:
                MainActivity.needScan = false;
                finish();
                // Resetting the counter makes the next first connection send the initial
                // "MODE=3=0" again.
                this.first_time = 0;
                return;
            case R.id.video_take_photo:
                getBitmap();
                return;
            default:
                return;
        }
    }

    class MsgCallBack implements Handler.Callback {
        @Override
        public boolean handleMessage(Message message) {
            switch (message.what) {
                case MSG_HIDE_VIDEO_TITLE:
                    titleLayout.setVisibility(View.GONE);
                    break;
                case MSG_SEND_TASK:
                    // Flipped on every 50 ms tick.
                    m_TaskFlag = !m_TaskFlag;
                    break;
                case MSG_HALF_SECOND:
                    halfTimerCnt++;
                    // MSG_HALF_SECOND comes every 300 ms, and the keep-alive fires on every ninth
                    // one, so about every 2.7 s.
                    if (halfTimerCnt > 8) {
                        halfTimerCnt = 0;
                        senPlayModeLive();
                    }
                    if (startCntFlag) {
                        // The count is post-incremented, so the dialog opens on the eighth 300 ms
                        // message after a press, about 2.4 s; it then resets, so holding longer
                        // opens it again every eight messages.
                        if (timerCntButton++ > 6) {
                            timerCntButton = 0;
                            InputActionDialog.createDialog(getBaseContext(), getFragmentManager(), indexCustom, actionsList.get(indexCustom - 1).getName(), actionsList.get(indexCustom - 1).getAction(), new InputActionDialog.OnInputActionDialogClickListenner() {
                                @Override
                                public void onInputActionDialogClick(boolean istrue) {
                                    if (istrue) {
                                        // After a save the list is reloaded from config.dat, so it
                                        // shows what the dialog wrote.
                                        readCustom();
                                        Toast_xiaomi.setToast(getBaseContext(), R.string.save_success);
                                        return;
                                    }
                                    Toast_xiaomi.setToast(getBaseContext(), R.string.save_fail);
                                }
                            });
                            break;
                        }
                    } else {
                        timerCntButton = 0;
                        break;
                    }
                    break;
                case MSG_PLAYTYPE_SUCCESS:
                    // A confirmed command makes the current mode the one to fall back to on a
                    // later failure.
                    selectModeBck = selectMode;
                    switch (Instruction_number) {
                        case 0:
                            Toast_xiaomi.setToast(getBaseContext(), R.string.play_success);
                            break;
                        case 1:
                            Toast_xiaomi.setToast(getBaseContext(), R.string.start_tracking_qbject);
                            break;
                        case 2:
                            Toast_xiaomi.setToast(getBaseContext(), R.string.stop_qbject_tracking);
                            break;
                    }
                    break;
                case MSG_PLAYTYPE_FAIL:
                    // A failed command puts selectMode back to the last confirmed value.
                    selectMode = selectModeBck;
                    Toast_xiaomi.setToast(getBaseContext(), R.string.play_fail);
                    break;
            }
            return true;
        }
    }

    // Converts bytes to a string, stopping at the first space.
    public static String byte2String(byte[] bStr) {
        String info = "";
        // Bytes are cast one by one to chars until the first space (32) or the end; {'O','K','
        // ','1'} gives "OK", and an empty array gives "".
        for (int i = 0; i < bStr.length && bStr[i] != 32; i++) {
            info = info + ((char) bStr[i]);
        }
        return info;
    }

    // 50 ms tick: hides the title bar after inactivity and drives the periodic messages.
    private void SetTimerTaskShowHide() {
        // The timer fires every 50 ms from the start. It sends MSG_SEND_TASK on each tick and
        // MSG_HALF_SECOND on every sixth tick, so every 300 ms.
        this.timerShow.schedule(new TimerTask() {
            @Override
            public void run() {
                // While paused the task does nothing, so counters and messages hold still until
                // onResume clears the flag.
                if (stopFlag) {
                    return;
                }
                if (titleLayout.getVisibility() == View.VISIBLE) {
                    cntTitle++;
                    // The bar hides on the 501st visible tick, about 25 s at 50 ms, and the count
                    // starts again from zero.
                    if (cntTitle > 500) {
                        Message mt = new Message();
                        mt.what = MSG_HIDE_VIDEO_TITLE;
                        mHandler.sendMessage(mt);
                        cntTitle = 0;
                    }
                } else {
                    cntTitle = 0;
                }
                Message msg = new Message();
                msg.what = MSG_SEND_TASK;
                mHandler.sendMessage(msg);
                timerCnt++;
                // With timerCnt reset on the sixth tick, MSG_HALF_SECOND goes out once every six
                // ticks.
                if (timerCnt >= 6) {
                    Message mt2 = new Message();
                    mt2.what = MSG_HALF_SECOND;
                    mHandler.sendMessage(mt2);
                    timerCnt = 0;
                }
            }
        }, 0L, 50L);
    }

    /**
     * Holds one custom action: a display name and an integer action code, as parsed from
     * config.dat and passed to the dialog.
     */
    public class Actions {
        private int action;
        private String name;

        public Actions(String n, int a) {
            this.name = n;
            this.action = a;
        }

        public String getName() {
            return this.name;
        }

        public int getAction() {
            return this.action;
        }
    }
}
