/*
 * Runs a robot arm's exchange mode from an Android screen, letting the user pick two of six slots
 * to swap while watching the camera feed. A WebSocket to port 9090 at Parameters.ArmPi_FPV_ip
 * enters and starts the mode. The processed camera feed comes from port 8080 at the "deviceip"
 * intent address and is shown in a WebView. The user drags six slot buttons onto a left and a
 * right drop zone, and Start sends that pair as a transfer command; Reset sends an empty one, and
 * back or the left button stop and exit the mode. A 50 ms Timer posts messages to a main-thread
 * Handler, which hides the title bar, removes the loading placeholder and sends a heartbeat.
 * stopFlag, set on pause and cleared on resume, freezes the timer and the first handshake, and the
 * WebSocket is closed only in onDestroy.
 */
package com.Mellador.Pi.Activity.ARM.ArmPiFPV;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.Mellador.Pi.GuidanceAtivity;
import com.Mellador.Pi.MainActivity;
import com.Mellador.Pi.R;
import com.Mellador.Pi.connect.JWebSocketClient;
import com.Mellador.Pi.connect.TcpSocket;
import com.Mellador.Pi.utils.DisplayUtils;
import com.Mellador.Pi.utils.DragUtils;
import com.Mellador.Pi.utils.JSONutils;
import com.Mellador.Pi.utils.Parameters;
import com.Mellador.Pi.utils.Toast_xiaomi;
import com.Mellador.Pi.widget.ContactDialog;
import com.bumptech.glide.Glide;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class ArmPi_FPV_Smart_Transfer_Activity extends Activity implements View.OnClickListener, View.OnTouchListener {
    /**
     * Built in onCreate on the main thread with MsgCallBack, so messages from the timer thread are
     * handled where views may be touched.
     */
    private Handler mHandler;
    /**
     * Message codes that the timer posts and MsgCallBack switches on.
     */
    public static final int MSG_HIDE_VIDEO_TITLE = 1;
    public static final int MSG_HIDE_HANDSHAKE = 2;
    public static final int MSG_SEND_TASK = 3;
    public static final int MSG_HIDE_ATTITUDE = 4;
    public static final int MSG_HALF_SECOND = 5;
    public static final int MSG_DISTANCE_UPDATA = 6;
    public static final int MSG_PLAYTYPE_SUCCESS = 7;
    public static final int MSG_PLAYTYPE_FAIL = 8;

    private RelativeLayout titleLayout;
    /**
     * Filled from the "deviceip" extra in onCreate and used only for the stream and snapshot URLs;
     * the WebSocket address comes from Parameters instead.
     */
    private String _deviceIp = "";
    /**
     * Counts MSG_HALF_SECOND messages between heartbeats; reset to 0 after each one.
     */
    private int Heartbeat = 0;
    private WebView mVideoView;
    private LinearLayout placeholder;
    private ImageView gifImageView;
    private RelativeLayout videoLayout;
    /**
     * Closed and set back to null by disconnectAllSocket on every pause.
     */
    TcpSocket playTypeSocket = null;

    /**
     * Tick counters for the 50 ms timer: timerCnt paces MSG_HALF_SECOND and cntTitle counts how
     * long the title bar has been shown.
     */
    private int timerCnt = 0;
    private int cntTitle = 0;
    /**
     * One background timer for the whole activity, started in onCreate and cancelled in onDestroy.
     */
    Timer timerShow = new Timer();

    private View shadowView;
    private ImageView ivA1, ivB1;
    /**
     * Drop zones: index 0 is the left zone ll1 and index 1 the right zone ll3.
     */
    private RelativeLayout[] relativeLayouts = new RelativeLayout[2];
    private String url,urll;
    /**
     * True between onPause and onResume; the timer task and the handshake thread both check it
     * before acting.
     */
    private boolean stopFlag = false;
    /**
     * Draggable labels tv1 to tv6, first labelled L1, L2, L3, R1, R2, R3. Start can swap two
     * labels, so a button's text need not match its index until Reset restores them.
     */
    private TextView[] Btn = new TextView[6];
    private boolean m_TaskFlag;
    /**
     * Keyed by ivA1 or ivB1, so it holds at most two entries and a new drop on a zone replaces
     * that zone's old name.
     */
    private Map<ImageView, String> cMap = new HashMap<>();
    String quotes = "\"";
    /**
     * One-based button numbers from data1 for each side; 0 means nothing has been dropped, and
     * Start uses them minus one as Btn indexes.
     */
    private int leftIndex = 0;
    private int rightIndex = 0;
    /**
     * Slot labels such as "L2" from data; empty means that side has no choice yet.
     */
    private String leftName = "";
    private String rightName = "";
    /**
     * Quoted, comma-separated slot list built by Start; it is null until the first Reset.
     */
    private String position;
    /**
     * True after a transfer was started, so Reset knows it must send the empty transfer command.
     */
    private boolean start = false;
    /**
     * Built once per activity instance from the address in Parameters at construction time.
     */
    URI uri = URI.create("ws://" + Parameters.ArmPi_FPV_ip + ":9090");
    /**
     * Incoming messages are only logged; all outgoing traffic is request calls built by JSONutils.
     */
    JWebSocketClient client = new JWebSocketClient(uri) {
        @Override
        public void onMessage(String message) {
            //message is the obtained message

            Log.e("JWebSClientService", message);
        }
    };

    /**
     * url_one makes the placeholder removal happen once; timerURL counts ticks toward it.
     */
    private boolean url_one = false;
    private int timerURL = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_armpi_fpv_smart_transfer);
        mHandler = new Handler(new MsgCallBack());
        // The handshake runs on its own thread, so a slow robot does not freeze the screen; the
        // mode is entered and started once the socket opens. Every send below checks isOpen()
        // first.
        final JWebSocketClient c = client;
        new Thread() {
            public void run() {
                try {
                    // connectBlocking waits until the socket opens or fails. The enter and start
                    // calls are skipped if it failed or the screen was paused meanwhile, and
                    // onResume sends them again later.
                    if (c.connectBlocking() && !stopFlag) {
                        c.send(JSONutils.send("call_service", "exchange/enter"));
                        c.send(JSONutils.send_data("call_service", "exchange/set_running", "true"));
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }.start();
        titleLayout = (RelativeLayout) findViewById(R.id.titleView);
        mVideoView = (WebView) findViewById(R.id.video);
        // The initial WebView scale is the smaller of two percentages. For example, screenHigh
        // 1080 and screenWidth 2340 give 100*(1080-120)/480 = 200 and 2340*300/3200 = 219.4, so
        // the page opens at 200.
        double osd = 120.0;
        double scale = 100.0;
        double take_photo = 3.0;
        double takePhotoDouble = take_photo * scale;
        double horizontal = Math.min((scale * (GuidanceAtivity.screenHigh - osd)) / 480.0, (GuidanceAtivity.screenWidth * takePhotoDouble) / 3200.0);
        mVideoView.setInitialScale((int) horizontal);
        placeholder = (LinearLayout) findViewById(R.id.placeholder);
        gifImageView = (ImageView) findViewById(R.id.gif_iv);
        // Glide plays the loading animation in the placeholder until MSG_HIDE_HANDSHAKE hides it.
        Glide.with(this).load(R.drawable.loading).into(gifImageView);
        videoLayout = (RelativeLayout) findViewById(R.id.video_layout);
        relativeLayouts[0] = (RelativeLayout) findViewById(R.id.ll1);
        relativeLayouts[1] = (RelativeLayout) findViewById(R.id.ll3);
        Btn[0] = (TextView) findViewById(R.id.tv1);
        Btn[1] = (TextView) findViewById(R.id.tv2);
        Btn[2] = (TextView) findViewById(R.id.tv3);
        Btn[3] = (TextView) findViewById(R.id.tv4);
        Btn[4] = (TextView) findViewById(R.id.tv5);
        Btn[5] = (TextView) findViewById(R.id.tv6);
        ivA1 = (ImageView) findViewById(R.id.ivA1);
        ivB1 = (ImageView) findViewById(R.id.ivB1);

        // Drag wiring needs Btn, the zones and both images, so it runs only after all of them are
        // looked up.
        setBtnDrag();

        Intent intent = getIntent();
        _deviceIp = intent.getStringExtra("deviceip");
        // The touch listener and the timer are set up last, because the timer's handler callbacks
        // touch titleLayout and placeholder.
        setVideoViewTouch();
        SetTimerTaskShowHide();
    }

    /**
     * A touch on any button starts a drag in onTouch, and DragUtils reports a drop on either zone
     * with the zone view and the resource name that was dragged. The drop callback updates that
     * side's image, map entry, index and label, then handleBtn hides every button whose name is in
     * use.
     */
    private void setBtnDrag() {
        Btn[0].setOnTouchListener(this);
        Btn[1].setOnTouchListener(this);
        Btn[2].setOnTouchListener(this);
        Btn[3].setOnTouchListener(this);
        Btn[4].setOnTouchListener(this);
        Btn[5].setOnTouchListener(this);

        DragUtils.getInstance().bindDragInZone(relativeLayouts[0], relativeLayouts[1]);
        DragUtils.getInstance().setDragStatusImpl((dragView, s) -> {
            Log.d("niubility11", "view.getId()  : = " + dragView.getId());
            switch (dragView.getId()) {
                case R.id.ll1:
                    ivA1.setImageResource(DragUtils.getResource(ArmPi_FPV_Smart_Transfer_Activity.this, s));
                    cMap.put(ivA1, s);
                    leftIndex = data1(s);
                    leftName = data(s);
                    break;
                case R.id.ll3:
                    ivB1.setImageResource(DragUtils.getResource(ArmPi_FPV_Smart_Transfer_Activity.this, s));
                    cMap.put(ivB1, s);
                    rightIndex = data1(s);
                    rightName = data(s);
                    break;
            }
            handleBtn();
        });
    }

    /**
     * Turns a dragged resource name into the slot label sent to the robot; any other input gives
     * the text "null".
     */
    private String data(String s) {
        String a = "";
        switch (s) {
            case "armpi_fpv_a1":
                a = "L1";
                break;
            case "armpi_fpv_a2":
                a = "L2";
                break;
            case "armpi_fpv_a3":
                a = "L3";
                break;
            case "armpi_fpv_b1":
                a = "R1";
                break;
            case "armpi_fpv_b2":
                a = "R2";
                break;
            case "armpi_fpv_b3":
                a = "R3";
                break;
            default:
                a = "null";
        }
        return a;
    }

    /**
     * Turns a resource name into the one-based button number, 1 to 6; an unknown name gives 0.
     */
    private int data1(String s) {
        int a = 0;
        switch (s) {
            case "armpi_fpv_a1":
                a = 1;
                break;
            case "armpi_fpv_a2":
                a = 2;
                break;
            case "armpi_fpv_a3":
                a = 3;
                break;
            case "armpi_fpv_b1":
                a = 4;
                break;
            case "armpi_fpv_b2":
                a = 5;
                break;
            case "armpi_fpv_b3":
                a = 6;
                break;
        }
        return a;
    }

    /**
     * Shows every button first, then hides those named in cMap. For example, dropping a1 on the
     * left and then a2 brings L1 back and hides L2.
     */
    private void handleBtn() {
        showBtnALL();
        for (ImageView im : cMap.keySet()) {
            String op = cMap.get(im);
            switch (op) {
                case "armpi_fpv_a1":
                    Btn[0].setVisibility(View.GONE);
                    break;
                case "armpi_fpv_a2":
                    Btn[1].setVisibility(View.GONE);
                    break;
                case "armpi_fpv_a3":
                    Btn[2].setVisibility(View.GONE);
                    break;
                case "armpi_fpv_b1":
                    Btn[3].setVisibility(View.GONE);
                    break;
                case "armpi_fpv_b2":
                    Btn[4].setVisibility(View.GONE);
                    break;
                case "armpi_fpv_b3":
                    Btn[5].setVisibility(View.GONE);
                    break;
            }
        }
    }

    private void showBtnALL() {
        for (int i = 0; i < Btn.length; i++) {
            Btn[i].setVisibility(View.VISIBLE);
        }
    }


    @Override
    protected void onPause() {
        // Only the TCP socket is closed here. The WebSocket stays open across pause and resume, so
        // onResume can resend enter and set_running; onDestroy closes it.
        disconnectAllSocket();
        // Freezes the timer's counters and stops the handshake thread from sending if it connects
        // after the pause.
        stopFlag = true;
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // The timer is cancelled first so it posts nothing more. Loading an empty page stops the
        // stream before the WebView is destroyed, and clearing the handler's queue drops messages
        // that would touch released views.
        timerShow.cancel();
        mVideoView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
        mVideoView.clearCache(true);
        mVideoView.destroy();
        mVideoView = null;
        mHandler.removeCallbacksAndMessages(null);
        if (client != null) client.close();
        super.onDestroy();
    }

    public void setVideoViewTouch() {
        // Any touch on the video shows the title bar and restarts its hide countdown of about 25
        // seconds; returning true consumes the touch.
        videoLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                titleLayout.setVisibility(View.VISIBLE);
                cntTitle = 0;
                return true;
            }
        });

    }

    @Override
    protected void onResume() {
        // The stream is reloaded on every resume because the WebView keeps no live connection
        // across a pause.
        url = "http://";
        url += _deviceIp;
        url += ":8080/stream?topic=/exchange/image_result";
        mVideoView.loadUrl(url);
        mVideoView.setBackgroundColor(Color.TRANSPARENT);
        super.onResume();
        stopFlag = false;
        // On first launch the socket is usually not yet open, so the handshake thread sends these
        // two calls; here they are resent only on later resumes.
        if (client != null && client.isOpen()) {

            client.send(JSONutils.send("call_service", "exchange/enter"));
            client.send(JSONutils.send_data("call_service", "exchange/set_running", "true"));
        }
    }

    /**
     * The snapshot is fetched on a worker thread because network access on the main thread is not
     * allowed. The toast appears once the file is written.
     */
    private void getBitmap() {
        new Thread() {
            @Override
            public void run() {
                try {
                    String url = "http://";
                    url += _deviceIp;
                    url += ":8080/snapshot?topic=/exchange/image_result";
                    // The snapshot endpoint returns one still frame of the same topic the WebView
                    // streams.
                    InputStream in = new URL(url).openStream();
                    if (in != null) {
                        Bitmap bmp = BitmapFactory.decodeStream(in);
                        Log.d("niubility", "bmp : =" + bmp);
                        in.close();
                        in = null;
                        // If the data cannot be decoded as an image, no file is written and no
                        // toast is shown.
                        if (bmp == null) return;
                        SimpleDateFormat formatter = new SimpleDateFormat("HH-mm-ss");
                        Date date = new Date(System.currentTimeMillis());
                        String time = formatter.format(date);
                        // Numbers below 10 get a leading zero; for example, number 7 taken at
                        // 14:05:09 is saved as "IMG _07  14-05-09.jpg" in
                        // MainActivity.photofile_path.
                        int width = DisplayUtils.nextPhotoNumber(new File(MainActivity.photofile_path));
                        FileOutputStream photofile;
                        if (width < 10) {
                            photofile = new FileOutputStream(MainActivity.photofile_path+"/IMG _0"+(width)+"  "+time+".jpg");
                        } else {
                            photofile = new FileOutputStream(MainActivity.photofile_path+"/IMG _"+(width)+"  "+time+".jpg");
                        }
                        if (photofile != null) {
                            // JPEG quality 100 keeps the frame at the highest setting the
                            // compressor offers.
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
                            // Toasts must be shown from the main thread, so the message is posted
                            // with runOnUiThread.
                            runOnUiThread(() -> Toast.makeText(getBaseContext(), getString(R.string.video_take_photo_text) + MainActivity.photofile_path, Toast.LENGTH_LONG).show());
                        }
                    }
                } catch (Exception e) {
                } catch (Throwable th) {
                    throw th;
                }
            }

            ;
        }.start();
    }


    /**
     * Closes the TCP socket if one is held and clears the field so a second call does nothing.
     */
    private void disconnectAllSocket() {
        if (playTypeSocket != null) {
            playTypeSocket.Close();
            playTypeSocket = null;
        }
    }

    @Override
    public void onBackPressed() {
        // Running is stopped before exit is called, the same order as the left button, and both
        // calls are sent only if the socket is open.
        MainActivity.needScan = false;
        if (client != null && client.isOpen()) {
            client.send(JSONutils.send_data("call_service", "exchange/set_running", "false"));
            client.send(JSONutils.send("call_service", "exchange/exit"));
        }
        this.finish();
    }

    @Override
    public void onClick(View view) {
        // Dispatches by view id; a click on a view not listed here is ignored.
        switch (view.getId()) {
            case R.id.hide_view:
                titleLayout.setVisibility(View.GONE);
                break;
            case R.id.left_button:

                MainActivity.needScan = false;
                if (client != null && client.isOpen()) {
                    client.send(JSONutils.send_data("call_service", "exchange/set_running", "false"));
                    client.send(JSONutils.send("call_service", "exchange/exit"));
                }

                this.finish();
                break;
            case R.id.contact_button:
                ContactDialog.createDialog(getFragmentManager());
                break;
            case R.id.video_take_photo:
                getBitmap();
                // The confirmation is shown by the background thread once the photo is written.
                break;
            // Clears both zones and all choice state, and restores the original button labels that
            // Start may have swapped. The empty transfer command goes out only if a transfer was
            // started, and start is cleared either way.
            case R.id.reset:
                ivA1.setImageDrawable(getResources().getDrawable(R.drawable.fpv_blank));
                ivB1.setImageDrawable(getResources().getDrawable(R.drawable.fpv_blank));
                cMap.clear();
                position = "";
                leftIndex = 0;
                rightIndex = 0;
                leftName = "";
                rightName = "";
                Btn[0].setText("L1");
                Btn[1].setText("L2");
                Btn[2].setText("L3");
                Btn[3].setText("R1");
                Btn[4].setText("R2");
                Btn[5].setText("R3");
                if (start) {
                    if (client != null && client.isOpen()) {
                        client.send(JSONutils.Smatr_Transfer_data(""));
                        Toast_xiaomi.setToast(getBaseContext(), R.string.armpi_fpv_toast_2);
                        Btn[0].setVisibility(View.VISIBLE);
                        Btn[1].setVisibility(View.VISIBLE);
                        Btn[2].setVisibility(View.VISIBLE);
                        Btn[3].setVisibility(View.VISIBLE);
                        Btn[4].setVisibility(View.VISIBLE);
                        Btn[5].setVisibility(View.VISIBLE);

                    }
                    start = false;
                }
                showBtnALL();
                break;
            // Builds the pair from leftName and rightName. With L2 on the left (index 2) and R1 on
            // the right (index 4), position goes from null to "null\"L2\",\"R1\",". The "null" is
            // stripped and the last comma dropped, so "\"L2\",\"R1\"" is sent. Button L2 is then
            // relabelled R1 and button R1 relabelled L2.
            case R.id.start:
                if (leftName.equals("") || rightName.equals("")) {
                    Toast_xiaomi.setToast(getBaseContext(), R.string.armpi_fpv_toast_5);
                    return;
                }
                // position is not cleared here, only by Reset, so a second Start without Reset
                // appends another pair to the list.
                position += quotes + leftName + quotes + ",";
                Btn[leftIndex - 1].setText(rightName);
                if (rightName.equals("")) {
                    Toast_xiaomi.setToast(getBaseContext(), R.string.armpi_fpv_toast_5);
                    return;
                }
                position += quotes + rightName + quotes + ",";
                Btn[rightIndex - 1].setText(leftName);
                if (TextUtils.isEmpty(position)) {
                    Toast_xiaomi.setToast(getBaseContext(), R.string.armpi_fpv_toast_5);
                    return;
                }
                // An unset position starts as null, which concatenation turns into a leading "null"
                if (position.contains("null")) {
                    position = position.substring(4, position.length());
                }
                Log.d("JWebSocketClient", "json : = " + JSONutils.Smatr_Transfer_data((position.substring(0, position.length() - 1))));
                // The buttons are hidden only when the command was sent; with the socket closed
                // they stay visible but start is still set.
                if (client != null && client.isOpen()) {
                    client.send(JSONutils.Smatr_Transfer_data(position.substring(0, position.length() - 1)));
                    Toast_xiaomi.setToast(getBaseContext(), R.string.armpi_fpv_toast_1);
                    Btn[0].setVisibility(View.GONE);
                    Btn[1].setVisibility(View.GONE);
                    Btn[2].setVisibility(View.GONE);
                    Btn[3].setVisibility(View.GONE);
                    Btn[4].setVisibility(View.GONE);
                    Btn[5].setVisibility(View.GONE);
                }
                // Clearing the names means another Start needs new drops, while the indexes and
                // zone images stay until Reset.
                leftName = "";
                rightName = "";
                start = true;
                break;
            case R.id.instructions:
                ll2dialog();
                break;
        }
    }

    /**
     * Shows a full-screen help dialog with three pages, rl1, rl2 and rl4. Buttons 0 and 3 show
     * rl2, button 1 shows rl1, button 2 shows rl4 and button 4 closes it; k copies i because the
     * listener needs a fixed value.
     */
    private void ll2dialog() {
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_armpi_fpv_smart_transfer_instructions, null);
        AlertDialog dialog = new AlertDialog.Builder(this, R.style.Dialog_Fullscreen)
                .setView(view).create();
        Button[] button = new Button[5];
        RelativeLayout[] rl = new RelativeLayout[3];
        button[0] = (Button) view.findViewById(R.id.bt1);
        button[1] = (Button) view.findViewById(R.id.bt2);
        button[2] = (Button) view.findViewById(R.id.bt3);
        button[3] = (Button) view.findViewById(R.id.bt6);
        button[4] = (Button) view.findViewById(R.id.bt7);
        rl[0] = (RelativeLayout) view.findViewById(R.id.rl1);
        rl[1] = (RelativeLayout) view.findViewById(R.id.rl2);
        rl[2] = (RelativeLayout) view.findViewById(R.id.rl4);
        for (int i = 0; i < 5; i++) {
            int k = i;
            button[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.d("niubility", "k : =" + k);
                    switch (k) {
                        case 0:
                        case 3:
                            rl[0].setVisibility(View.GONE);
                            rl[1].setVisibility(View.VISIBLE);
                            rl[2].setVisibility(View.GONE);
                            break;
                        case 1:
                            rl[0].setVisibility(View.VISIBLE);
                            rl[1].setVisibility(View.GONE);
                            rl[2].setVisibility(View.GONE);
                            break;
                        case 2:
                            rl[0].setVisibility(View.GONE);
                            rl[1].setVisibility(View.GONE);
                            rl[2].setVisibility(View.VISIBLE);
                            break;
                        case 4:
                            dialog.dismiss();
                            break;
                    }
                }
            });
        }
        dialog.show();
    }

    private void SetTimerTaskShowHide() {
        // Runs on the Timer's own thread every 50 ms from the start, and passes work to mHandler
        // instead of touching views itself except for reading titleLayout's visibility.
        timerShow.schedule(new TimerTask() {
            @Override
            public void run() {
                if (stopFlag)
                    return;
                if (titleLayout.getVisibility() == View.VISIBLE) {
                    cntTitle++;
                    // Each tick is 50 ms, so 501 ticks of a visible title bar (about 25 seconds)
                    // hide it.
                    if (cntTitle > 500) {
                        Message message = new Message();
                        message.what = MSG_HIDE_VIDEO_TITLE;
                        mHandler.sendMessage(message);
                        cntTitle = 0;
                    }
                } else {
                    cntTitle = 0;
                }

                Message message = new Message();
                message.what = MSG_SEND_TASK;
                mHandler.sendMessage(message);
                timerCnt++;
                // Every 6th tick, about every 300 ms, MSG_HALF_SECOND drives the heartbeat count.
                if (timerCnt >= 6) {
                    message = new Message();
                    message.what = MSG_HALF_SECOND;
                    mHandler.sendMessage(message);
                    timerCnt = 0;
                }
                timerURL++;
                // After 101 unpaused ticks, about 5 seconds, the placeholder is removed; later
                // repeats do nothing because url_one is set.
                if (timerURL > 100) {
                    message = new Message();
                    message.what = MSG_HIDE_HANDSHAKE;
                    mHandler.sendMessage(message);
                    timerURL = 0;
                }
            }
        }, 0, 50);
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // Every touch event on a button, not only the first press, vibrates and starts a drag, and
        // returning true consumes it.
        view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS, HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);
        String name = null;
        String tags = (String) view.getTag();
        String texts = null;
        switch (view.getId()) {
            case R.id.tv1:
                // The resource name comes from the button's current text, so after Start a
                // relabelled button drags the slot its label now shows.
                texts = Btn[0].getText().toString();
                name = TextPicture(texts);
                break;
            case R.id.tv2:
                texts = Btn[1].getText().toString();
                name = TextPicture(texts);
                break;
            case R.id.tv3:
                texts = Btn[2].getText().toString();
                name = TextPicture(texts);
                break;
            case R.id.tv4:
                texts = Btn[3].getText().toString();
                name = TextPicture(texts);
                break;
            case R.id.tv5:
                texts = Btn[4].getText().toString();
                name = TextPicture(texts);
                break;
            case R.id.tv6:
                texts = Btn[5].getText().toString();
                name = TextPicture(texts);
                break;
        }
        // The view's tag travels as the clip item. The resource name is the second MIME type of
        // the description and also the local state.
        ClipData.Item item = new ClipData.Item((CharSequence) tags);
        ClipData dragData = new ClipData("data",
                new String[]{ClipDescription.MIMETYPE_TEXT_PLAIN, name}, item);
        View.DragShadowBuilder myShadow = new View.DragShadowBuilder(view);
        view.startDrag(dragData,  // the data to be dragged
                myShadow,  // the drag shadow builder
                name,      // local state handed to the drop target
                0          // flags
        );
        return true;
    }

    /**
     * Maps a label back to its resource name, the reverse of data; unknown text gives an empty
     * string.
     */
    private String TextPicture(String texts) {
        String v = "";
        switch (texts) {
            case "L1":
                v = "armpi_fpv_a1";
                break;
            case "L2":
                v = "armpi_fpv_a2";
                break;
            case "L3":
                v = "armpi_fpv_a3";
                break;
            case "R1":
                v = "armpi_fpv_b1";
                break;
            case "R2":
                v = "armpi_fpv_b2";
                break;
            case "R3":
                v = "armpi_fpv_b3";
                break;
        }
        return v;
    }


    /**
     * Runs on the main thread, where handleMessage applies the timer's requests to views and the
     * socket.
     */
    class MsgCallBack implements Handler.Callback {

        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_HIDE_HANDSHAKE:
                    if (!url_one) {
                        placeholder.setVisibility(View.GONE);
                        url_one = true;
                    }
                    break;
                case MSG_SEND_TASK:
                    // Flips m_TaskFlag on every 50 ms tick.
                    m_TaskFlag = !m_TaskFlag;
                    break;
                case MSG_HALF_SECOND:
                    Heartbeat++;
                    // A heartbeat goes out on every 7th MSG_HALF_SECOND, about every 2.1 seconds,
                    // and only while the socket is open; the count resets even when nothing is
                    // sent.
                    if (Heartbeat > 6) {
                        if (client != null && client.isOpen()) {
                            client.send(JSONutils.Heartbeat_data("call_service", "exchange/heartbeat", "true"));
                        }
                        Heartbeat = 0;
                    }
                    break;
                case MSG_PLAYTYPE_SUCCESS:
                    break;
                case MSG_PLAYTYPE_FAIL:
                    break;
                case MSG_HIDE_VIDEO_TITLE:
                    titleLayout.setVisibility(View.GONE);
                    break;
            }
            return true;
        }

    }
}
