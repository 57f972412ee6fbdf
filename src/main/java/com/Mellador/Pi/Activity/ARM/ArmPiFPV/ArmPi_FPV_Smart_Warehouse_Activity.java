/*
 * Lets the user drag six labelled tiles into six slots, locks the filled slots on Start and sends
 * their labels to the robot over a rosbridge-style WebSocket, while a WebView plays the robot's
 * camera stream. onCreate wires the views and drag zones and opens the socket on a worker thread,
 * which then sends the mode's enter and set_running=true calls. A 50 ms Timer posts messages to
 * MsgCallBack on the main thread; these hide the title bar, remove the loading placeholder and
 * send a heartbeat. Leaving through back or the left button sends set_running=false and then exit,
 * and onDestroy closes the socket.
 */
package com.Mellador.Pi.Activity.ARM.ArmPiFPV;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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

public class ArmPi_FPV_Smart_Warehouse_Activity extends Activity implements View.OnClickListener, View.OnTouchListener {
    /**
     * Message codes for MsgCallBack. The timer posts codes 1, 2, 3 and 5, and the handler switch
     * also accepts 4.
     */
    public static final int MSG_HIDE_VIDEO_TITLE = 1;
    public static final int MSG_PLAYTYPE_FAIL = 8;
    public static final int MSG_PLAYTYPE_SUCCESS = 7;
    public static final int MSG_DISTANCE_UPDATA = 6;
    public static final int MSG_HALF_SECOND = 5;
    public static final int MSG_HIDE_ATTITUDE = 4;
    public static final int MSG_SEND_TASK = 3;
    public static final int MSG_HIDE_HANDSHAKE = 2;
    private String _deviceIp = "";
    /**
     * Counts MSG_HALF_SECOND messages and is reset to 0 each time a heartbeat is sent.
     */
    private int Heartbeat = 0;
    TcpSocket playTypeSocket = null;

    /**
     * Timer ticks since the last MSG_HALF_SECOND post; it wraps at 6.
     */
    private int timerCnt = 0;
    /**
     * Timer ticks the title bar has stayed visible. A touch on the video area resets it to 0.
     */
    private int cntTitle = 0;

    /**
     * Single background timer with a 50 ms period. It is cancelled only in onDestroy.
     */
    Timer timerShow = new Timer();
    private boolean m_TaskFlag;
    private boolean stopFlag = false;
    private WebView mVideoView;
    private String url;
    private View shadowView;
    private RelativeLayout titleLayout, videoLayout;
    private Handler mHandler;
    /**
     * Drag sources tv1..tv6. Each one is hidden while its tile sits in any slot.
     */
    private TextView[] Btn = new TextView[6];
    /**
     * Drop zones ll1..ll6, matched to the slot images ivA1..ivB3 in the drop callback.
     */
    private RelativeLayout[] relativeLayouts = new RelativeLayout[6];
    private ImageView gifImageView, ivA1, ivA2, ivA3, ivB1, ivB2, ivB3;
    /**
     * Maps a slot image to the tile tag it currently shows. Each slot holds at most one entry, so
     * a new drop overwrites the old tag.
     */
    private Map<ImageView, String> cMap = new HashMap<ImageView, String>();
    /**
     * The command socket uses Parameters.ArmPi_FPV_ip on port 9090, while the video and snapshot
     * URLs use the "deviceip" intent extra.
     */
    URI uri = URI.create("ws://" + Parameters.ArmPi_FPV_ip + ":9090");
    /**
     * Replies from the robot are only logged. Nothing here parses them.
     */
    JWebSocketClient client = new JWebSocketClient(uri) {
        @Override
        public void onMessage(String message) {
            Log.e("JWebSClientService", message);
        }
    };
    String quotes = "\"";
    /**
     * Per-slot labels such as "L2" or "R1" made by data1. An empty string means the slot is empty.
     */
    private String pickA1 = "", pickA2 = "", pickA3 = "", pickB1 = "", pickB2 = "", pickB3 = "";
    /**
     * Starts as null and gathers the quoted, comma-terminated labels while Start is handled.
     */
    private String position;
    /**
     * The placed flags lock a slot once Start has sent it, so later drops there change nothing
     * until reset. start records that a task was sent.
     */
    private boolean start = false, placedA1 = false,
            placedA2 = false, placedA3 = false, placedB1 = false, placedB2 = false, placedB3 = false;
    private LinearLayout placeholder;
    private String urll;
    /**
     * Set once the placeholder has been hidden, so later MSG_HIDE_HANDSHAKE messages do nothing.
     */
    private boolean url_one = false;
    /**
     * Timer ticks counted toward hiding the loading placeholder.
     */
    private int timerURL = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_armpi_fpv_smart_warehouse);
        // A Handler built here uses the main thread's looper. This lets the timer thread hand UI
        // changes to MsgCallBack.
        mHandler = new Handler(new MsgCallBack());
        // The handshake runs on its own thread, so a slow robot does not freeze the screen; the
        // mode is entered and started once the socket opens. Every other send checks isOpen first.
        final JWebSocketClient c = client;
        new Thread() {
            public void run() {
                try {
                    // connectBlocking waits until the open succeeds or fails. stopFlag skips the
                    // handshake if the screen was paused during the wait, and onResume then
                    // repeats it.
                    if (c.connectBlocking() && !stopFlag) {
                        c.send(JSONutils.send("call_service", "out/enter"));
                        c.send(JSONutils.send_data("call_service", "out/set_running", "true"));
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }.start();
        titleLayout = (RelativeLayout) findViewById(R.id.titleView);

        mVideoView = findViewById(R.id.video);
        //控制缩放的方式：scale是x和y的缩放百分比
        double mJsonScaleX = (GuidanceAtivity.screenHigh - 120) * 100d / 480d;
        double mJsonScaleY = 3d * GuidanceAtivity.screenWidth * 100d / 3200d;
        double min = Math.min(mJsonScaleX, mJsonScaleY);
        mVideoView.setInitialScale((int) min);
        placeholder = findViewById(R.id.placeholder);
        gifImageView = findViewById(R.id.gif_iv);
        Glide.with(this).load(R.drawable.loading).into(gifImageView);
        videoLayout = (RelativeLayout) findViewById(R.id.video_layout);
        relativeLayouts[0] = findViewById(R.id.ll1);
        relativeLayouts[1] = findViewById(R.id.ll2);
        relativeLayouts[2] = findViewById(R.id.ll3);
        relativeLayouts[3] = findViewById(R.id.ll4);
        relativeLayouts[4] = findViewById(R.id.ll5);
        relativeLayouts[5] = findViewById(R.id.ll6);
        Btn[0] = findViewById(R.id.tv1);
        Btn[1] = findViewById(R.id.tv2);
        Btn[2] = findViewById(R.id.tv3);
        Btn[3] = findViewById(R.id.tv4);
        Btn[4] = findViewById(R.id.tv5);
        Btn[5] = findViewById(R.id.tv6);
        ivA1 = findViewById(R.id.ivA1);
        ivA2 = findViewById(R.id.ivA2);
        ivA3 = findViewById(R.id.ivA3);
        ivB1 = findViewById(R.id.ivB1);
        ivB2 = findViewById(R.id.ivB2);
        ivB3 = findViewById(R.id.ivB3);
        // This must run after all Btn, relativeLayouts and slot images are found, because the
        // listeners and drop callback use them.
        setBtnDrag();

        Intent extraIntent = getIntent();
        // This runs after setBtnDrag but before onResume, which builds the stream URL from
        // _deviceIp.
        _deviceIp = extraIntent.getStringExtra("deviceip");
        setVideoViewTouch();
        // Starts the timer at once. It runs before the placeholder or stream has loaded, so the
        // 5-second placeholder countdown begins here.
        SetTimerTaskShowHide();
    }

    private void setBtnDrag() {
        Btn[0].setOnTouchListener(this);
        Btn[1].setOnTouchListener(this);
        Btn[2].setOnTouchListener(this);
        Btn[3].setOnTouchListener(this);
        Btn[4].setOnTouchListener(this);
        Btn[5].setOnTouchListener(this);

        // Registers the six slots as drop zones. The callback below receives the zone view and the
        // dropped tile's tag.
        DragUtils.getInstance().bindDragInZone(
                relativeLayouts[0],
                relativeLayouts[1],
                relativeLayouts[2],
                relativeLayouts[3],
                relativeLayouts[4],
                relativeLayouts[5]);
        // A drop updates the slot image, its cMap entry and its pick label only while that slot is
        // not locked by Start. handleBtn then runs for every drop, even a refused one.
        DragUtils.getInstance().setDragStatusImpl((v, tag) -> {
            switch (v.getId()) {
                case R.id.ll1:
                    if (!placedA1) {
                        ivA1.setImageResource(DragUtils.getResource(this, tag));
                        cMap.put(ivA1, tag);
                        pickA1 = data1(tag);
                    }
                    break;
                case R.id.ll2:
                    if (!placedA2) {
                        ivA2.setImageResource(DragUtils.getResource(this, tag));
                        cMap.put(ivA2, tag);
                        pickA2 = data1(tag);
                    }
                    break;
                case R.id.ll3:
                    if (!placedA3) {
                        ivA3.setImageResource(DragUtils.getResource(this, tag));
                        cMap.put(ivA3, tag);
                        pickA3 = data1(tag);
                    }
                    break;
                case R.id.ll4:
                    if (!placedB1) {
                        ivB1.setImageResource(DragUtils.getResource(this, tag));
                        cMap.put(ivB1, tag);
                        pickB1 = data1(tag);
                    }
                    break;
                case R.id.ll5:
                    if (!placedB2) {
                        ivB2.setImageResource(DragUtils.getResource(this, tag));
                        cMap.put(ivB2, tag);
                        pickB2 = data1(tag);
                    }
                    break;
                case R.id.ll6:
                    if (!placedB3) {
                        ivB3.setImageResource(DragUtils.getResource(this, tag));
                        cMap.put(ivB3, tag);
                        pickB3 = data1(tag);
                    }
                    break;
            }
            handleBtn();
        });
    }

    /**
     * Turns a tile tag into the label sent to the robot. The a-tiles map to L1-L3 and the b-tiles
     * to R1-R3; any other tag gives the text "null".
     */
    private String data1(String tag) {
        String showString = "null";
        switch (tag) {
            case "armpi_fpv_a1":
                showString = "L1";
                break;
            case "armpi_fpv_a2":
                showString = "L2";
                break;
            case "armpi_fpv_a3":
                showString = "L3";
                break;
            case "armpi_fpv_b1":
                showString = "R1";
                break;
            case "armpi_fpv_b2":
                showString = "R2";
                break;
            case "armpi_fpv_b3":
                showString = "R3";
                break;
        }
        return showString;
    }

    /**
     * Rebuilds the visibility of the tiles from cMap: it shows all six, then hides each tile whose
     * tag sits in a slot. If ll1 held armpi_fpv_a2 and armpi_fpv_a3 is then dropped there, tv2
     * reappears and tv3 hides.
     */
    private void handleBtn() {
        showBtnALL();
        for (ImageView image : cMap.keySet()) {
            String data = cMap.get(image);
            switch (data) {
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
        // While stopFlag is true, the timer task returns at once, so every counter holds still
        // until onResume clears it.
        stopFlag = true;
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Cancelling the timer first stops new messages. The pending messages are then removed so
        // that none runs after the views and socket are torn down.
        timerShow.cancel();
        // The stream page is swapped for an empty one before the WebView is destroyed and the
        // field is cleared.
        mVideoView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
        mVideoView.clearCache(true);
        mVideoView.destroy();
        mVideoView = null;
        mHandler.removeCallbacksAndMessages(null);
        // The client is closed and set to null only when the screen is destroyed.
        disconnectAllSocket();
        super.onDestroy();
    }

    public void setVideoViewTouch() {
        // Any touch on the video area shows the title bar and restarts its hide countdown.
        // Returning true consumes the event.
        videoLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                titleLayout.setVisibility(View.VISIBLE);
                cntTitle = 0;
                return true;
            }
        });
    }

    @Override
    protected void onResume() {
        // The stream URL is rebuilt on every resume from _deviceIp, so a null extra gives the host
        // "null".
        url = "http://";
        url += _deviceIp;
        url += ":8080/stream?topic=/out/image_result";
        mVideoView.loadUrl(url);
        mVideoView.setBackgroundColor(0);
        super.onResume();
        stopFlag = false;
        // On a later resume the socket is already open, so the mode is entered and started again
        // here. On the first resume the worker thread in onCreate does it.
        if (client != null && client.isOpen()) {
            client.send(JSONutils.send("call_service", "out/enter"));
            client.send(JSONutils.send_data("call_service", "out/set_running", "true"));
        }
    }

    /**
     * The network fetch and file write run on a worker thread. Any exception, such as a missing
     * photo folder, drops the photo silently. File names without "_" and a double space, or with
     * no number between them, are skipped.
     */
    private void getBitmap() {
        // If the fetch or decode yields no bitmap, the method returns without writing a file or
        // showing a toast.
        Thread thread = new Thread() {
            @Override
            public void run() {
                try {
                    String url1 = "http://";
                    url1 += _deviceIp;
                    url1 += ":8080/snapshot?topic=/out/image_result";
                    URL url = new URL(url1);
                    InputStream inputStream = url.openStream();
                    if (inputStream != null) {
                        Bitmap bmp = BitmapFactory.decodeStream(inputStream);
                        Log.d("niubility", "bmp : =" + bmp);
                        inputStream.close();
                        if (bmp == null) return;
                        SimpleDateFormat formatter = new SimpleDateFormat("HH-mm-ss");
                        Date curDate = new Date(System.currentTimeMillis());// 获取当前时间
                        String str = formatter.format(curDate);
                        // The next number is one past the largest existing "IMG _NN" number, e.g.
                        // IMG _03 and IMG _07 give 8. An empty folder starts at 1.
                        int max = DisplayUtils.nextPhotoNumber(new File(MainActivity.photofile_path));
                        FileOutputStream photofile;
                        if (max < 10)
                            photofile = new FileOutputStream(MainActivity.photofile_path + "/IMG _0" + max + "  " + str + ".jpg");
                        else
                            photofile = new FileOutputStream(MainActivity.photofile_path + "/IMG _" + max + "  " + str + ".jpg");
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
                            // Toasts must be shown from the UI thread, so the confirmation is
                            // posted there from the worker.
                            runOnUiThread(() -> Toast.makeText(getBaseContext(), getString(R.string.video_take_photo_text) + MainActivity.photofile_path, Toast.LENGTH_LONG).show());

                        }
                    }
                } catch (Exception e) {
                }
            }
        };
        thread.start();
    }

    /**
     * The field is set to null even if close throws. Every later send checks for null, so it is
     * skipped.
     */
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

    @Override
    public void onBackPressed() {
        // Back does the same as the left button: it clears needScan and, if the socket is open,
        // stops running and exits the mode before finishing.
        MainActivity.needScan = false;
        if (client != null && client.isOpen()) {
            client.send(JSONutils.send_data("call_service", "out/set_running", "false"));
            client.send(JSONutils.send("call_service", "out/exit"));
        }
        finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.left_button:
                MainActivity.needScan = false;
                if (client != null && client.isOpen()) {
                    // set_running=false is sent before exit, which is the reverse of the entry
                    // order.
                    client.send(JSONutils.send_data("call_service", "out/set_running", "false"));
                    client.send(JSONutils.send("call_service", "out/exit"));
                }
                finish();
                break;
            case R.id.hide_view:
                titleLayout.setVisibility(View.GONE);
                break;
            case R.id.video_take_photo:
                getBitmap();
                // The confirmation is shown by the background thread once the photo is written.
                break;
            case R.id.contact_button:
                ContactDialog.createDialog(getFragmentManager());
                break;
            case R.id.instructions:
                ll2dialog();
                break;
            // Each filled slot adds its label in the fixed order A1, A2, A3, B1, B2, B3 and is
            // locked. With only A1="L2" and B3="R1", position becomes "null\"L2\",\"R1\",".
            case R.id.start:
                if (!pickA1.equals("")) {
                    position += quotes + pickA1 + quotes + ",";
                    placedA1 = true;
                }
                if (!pickA2.equals("")) {
                    position += quotes + pickA2 + quotes + ",";
                    placedA2 = true;
                }
                if (!pickA3.equals("")) {
                    position += quotes + pickA3 + quotes + ",";
                    placedA3 = true;
                }
                if (!pickB1.equals("")) {
                    position += quotes + pickB1 + quotes + ",";
                    placedB1 = true;
                }
                if (!pickB2.equals("")) {
                    position += quotes + pickB2 + quotes + ",";
                    placedB2 = true;
                }
                if (!pickB3.equals("")) {
                    position += quotes + pickB3 + quotes + ",";
                    placedB3 = true;
                }
                // This catches the case where nothing is filled. Both null and "" count as empty,
                // so no message is sent and the slots stay unlocked.
                if (TextUtils.isEmpty(position)){
                    Toast_xiaomi.setToast(getBaseContext(), R.string.armpi_fpv_toast_5);
                    return;
                }
                // an unset position field concatenates as a leading "null"
                if (position.startsWith("null")){
                    position = position.substring(4, position.length());
                }
                Log.d("JWebSocketClient", "json : = " + position);
                if (client != null && client.isOpen()) {
                    // The trailing comma is cut off, so the example above sends "\"L2\",\"R1\"".
                    // If the socket is closed, nothing is sent, but the slots stay locked and
                    // start is still set.
                    client.send(JSONutils.Smatr_Warehouse_data(position.substring(0, position.length() - 1)));
                    Toast_xiaomi.setToast(getBaseContext(), R.string.armpi_fpv_toast_1);
                }
                Log.d("JWebSocketClient", "json : = " + JSONutils.Smatr_Warehouse_data(position.substring(0, position.length() - 1)));
                // position is cleared to "", not null, so the next Start appends with no "null"
                // prefix.
                position = "";
                start = true;
                break;
            case R.id.reset:
                // Blanks all slots, clears cMap and the labels, and unlocks every slot, so drops
                // work again.
                ivA1.setImageDrawable(getResources().getDrawable(R.drawable.fpv_blank));
                ivA2.setImageDrawable(getResources().getDrawable(R.drawable.fpv_blank));
                ivA3.setImageDrawable(getResources().getDrawable(R.drawable.fpv_blank));
                ivB1.setImageDrawable(getResources().getDrawable(R.drawable.fpv_blank));
                ivB2.setImageDrawable(getResources().getDrawable(R.drawable.fpv_blank));
                ivB3.setImageDrawable(getResources().getDrawable(R.drawable.fpv_blank));
                cMap.clear();
                position = "";
                pickA1 = "";
                pickA2 = "";
                pickA3 = "";
                pickB1 = "";
                pickB2 = "";
                pickB3 = "";
                placedA1 = false;
                placedA2 = false;
                placedA3 = false;
                placedB1 = false;
                placedB2 = false;
                placedB3 = false;
                // The robot gets an empty task list only if a Start was sent since the last reset.
                // The toast appears only when the socket is open.
                if (start) {
                    if (client != null && client.isOpen()) {
                        client.send(JSONutils.Smatr_Warehouse_data(""));
                        Toast_xiaomi.setToast(getBaseContext(), R.string.armpi_fpv_toast_2);
                    }
                    start = false;
                }
                showBtnALL();
                break;
        }
    }

    /**
     * Shows a full-screen instructions dialog with two pages: bt1 moves to the second page, bt6
     * goes back to the first, and bt7 closes it.
     */
    private void ll2dialog() {
        View inflate = LayoutInflater.from(this).inflate(R.layout.dialog_armpi_fpv_smart_warehouse_instructions, null);
        final AlertDialog dialog = new AlertDialog.Builder(this, R.style.Dialog_Fullscreen).setView(inflate).create();

        Button[] buttons = new Button[3];
        RelativeLayout[] rl = new RelativeLayout[2];

        buttons[0] = (Button) inflate.findViewById(R.id.bt1);
        buttons[1] = (Button) inflate.findViewById(R.id.bt6);
        buttons[2] = (Button) inflate.findViewById(R.id.bt7);
        rl[0] = (RelativeLayout) inflate.findViewById(R.id.rl1);
        rl[1] = (RelativeLayout) inflate.findViewById(R.id.rl4);
        for (int i = 0; i < buttons.length; i++) {
            // The loop index is copied into a final local so that each listener keeps its own
            // case.
            final int k = i;
            buttons[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    switch (k) {
                        case 0:
                            rl[0].setVisibility(View.GONE);
                            rl[1].setVisibility(View.VISIBLE);
                            break;
                        case 1:
                            rl[0].setVisibility(View.VISIBLE);
                            rl[1].setVisibility(View.GONE);
                            break;
                        case 2:
                            dialog.dismiss();
                            break;
                    }
                }
            });
        }
        dialog.show();

    }

    /**
     * The schedule starts with no delay and a 50 ms period. The task runs on the timer thread, so
     * it only posts messages and never touches views itself, apart from reading the title bar's
     * visibility.
     */
    private void SetTimerTaskShowHide() {
        timerShow.schedule(new TimerTask() {
            @Override
            public void run() {
                if (stopFlag)
                    return;
                if (titleLayout.getVisibility() == View.VISIBLE) {
                    cntTitle++;
                    // The title hides after 501 ticks of 50 ms, which is about 25 seconds of being
                    // visible.
                    if (cntTitle > 500) {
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

                timerCnt++;
                // Every 6 ticks, or 300 ms, a MSG_HALF_SECOND is posted.
                if (timerCnt >= 6) {
                    Message msg1 = new Message();
                    msg1.what = MSG_HALF_SECOND;
                    mHandler.sendMessage(msg1);
                    timerCnt = 0;
                }
                timerURL++;
                // The limit is 2000 / 20 = 100, so the placeholder message is first posted after
                // 101 ticks, about 5 seconds. Later posts change nothing.
                if (timerURL > (2000 / 20)) {
                    Message msg1 = new Message();
                    msg1.what = MSG_HIDE_HANDSHAKE;
                    mHandler.sendMessage(msg1);
                    timerURL = 0;
                }
            }
        }, 0, 50);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Vibrates on each touch event and starts a drag from it, returning true so the tile takes
        // the whole gesture.
        v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS, HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);
        String data = null;
        switch (v.getId()) {
            case R.id.tv1:
                data = "armpi_fpv_a1";
                break;
            case R.id.tv2:
                data = "armpi_fpv_a2";
                break;
            case R.id.tv3:
                data = "armpi_fpv_a3";
                break;
            case R.id.tv4:
                data = "armpi_fpv_b1";
                break;
            case R.id.tv5:
                data = "armpi_fpv_b2";
                break;
            case R.id.tv6:
                data = "armpi_fpv_b3";
                break;
        }
        // The clip item carries the view's own tag. The tile's tag string is passed as the second
        // MIME entry and as the drag's local state.
        ClipData.Item item = new ClipData.Item((String) v.getTag());
        ClipData dragData = new ClipData("data",
                new String[]{ClipDescription.MIMETYPE_TEXT_PLAIN, data},
                item);
        View.DragShadowBuilder myShadow = new View.DragShadowBuilder(v);
        v.startDrag(dragData, myShadow, data, 0);
        return true;
    }

    /**
     * Runs on the main thread and applies the UI and socket work that the timer thread requests.
     */
    class MsgCallBack implements Handler.Callback {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_HIDE_VIDEO_TITLE:
                    titleLayout.setVisibility(View.GONE);
                    break;
                case MSG_HIDE_HANDSHAKE:
                    // The placeholder is hidden only once. Later messages are ignored because
                    // url_one stays true.
                    if (!url_one) {
                        placeholder.setVisibility(View.GONE);
                        url_one = true;
                    }
                    break;
                case MSG_SEND_TASK:
                    m_TaskFlag = !m_TaskFlag;
                    break;
                case MSG_HIDE_ATTITUDE:
                    break;
                case MSG_HALF_SECOND:
                    Heartbeat += 1;
                    // The heartbeat goes out on the seventh 300 ms message, so about every 2.1
                    // seconds. The counter resets even when the socket is closed and nothing is
                    // sent.
                    if (Heartbeat > 6) {
                        if (Heartbeat > 6) {
                            if (client != null && client.isOpen())
                                client.send(JSONutils.Heartbeat_data("call_service", "out/heartbeat", "true"));
                            Heartbeat = 0;
                        }
                    }
                    break;
            }
            return true;
        }
    }
}
