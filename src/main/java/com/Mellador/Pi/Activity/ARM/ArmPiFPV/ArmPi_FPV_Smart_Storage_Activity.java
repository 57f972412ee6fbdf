/*
 * Runs a robot arm storage screen: the user drags six item buttons onto six shelf slots, presses
 * start to send the filled slots to the robot over a WebSocket, and watches the result as an MJPEG
 * stream in a WebView. The drop callback in setBtnDrag fills the per-slot goods strings and
 * images, and onClick's start case joins them into one request and locks the slots it sent. A 50
 * ms Timer thread advances counters and posts messages to MsgCallBack, which hides the title bar,
 * hides the loading placeholder and sends heartbeats on the main thread. onPause pauses that timer
 * work through stopFlag, and onDestroy cancels the timer, tears down the WebView and closes the
 * socket.
 */
package com.Mellador.Pi.Activity.ARM.ArmPiFPV;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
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
import android.widget.Toast;

import com.Mellador.Pi.GuidanceAtivity;
import com.Mellador.Pi.MainActivity;
import com.Mellador.Pi.R;
import com.Mellador.Pi.connect.JWebSocketClient;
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

public class ArmPi_FPV_Smart_Storage_Activity extends Activity implements View.OnClickListener, View.OnTouchListener {

    private WebView mVideoView;
    private RelativeLayout titleLayout;

    /**
     * Message codes for mHandler. Only the title-hide, placeholder-hide, task-toggle and
     * half-second codes are posted by the timer below; the other cases in MsgCallBack do nothing.
     */
    public static final int MSG_HIDE_VIDEO_TITLE = 1;
    public static final int MSG_HIDE_HANDSHAKE = 2;
    public static final int MSG_SEND_TASK = 3;
    public static final int MSG_HIDE_ATTITUDE = 4;
    public static final int MSG_HALF_SECOND = 5;
    public static final int MSG_DISTANCE_UPDATA = 6;
    public static final int MSG_PLAYTYPE_SUCCESS = 7;
    public static final int MSG_PLAYTYPE_FAIL = 8;

    /**
     * Created in onCreate on the main thread, so its callback runs there even though the Timer
     * thread posts to it.
     */
    private Handler mHandler;
    private boolean m_TaskFlag;

    private String _deviceIp = "";

    /**
     * Counts MSG_HALF_SECOND messages; a heartbeat goes out when it passes 6, i.e. on every
     * seventh message.
     */
    private int Heartbeat = 0;

    /**
     * Timer ticks since the last MSG_HALF_SECOND; six 50 ms ticks make one message every 300 ms.
     */
    private int timerCnt = 0;
    /**
     * Ticks the title bar has stayed visible; reset by a touch on the video area or when the bar
     * is hidden.
     */
    private int cntTitle = 0;


    //Timer_video
    Timer timerShow = new Timer();

    /**
     * True between onPause and onResume. While set, the timer task returns at once and the connect
     * thread skips entering the mode.
     */
    private boolean stopFlag = false;

    /**
     * Index i holds button bt(i+1), which carries sort tag fpv_color_sorting_(i+1); handleBtn
     * relies on that order.
     */
    private Button[] Btn = new Button[6];
    private RelativeLayout[] relativeLayouts = new RelativeLayout[6];
    /**
     * Slot image to the sort tag dropped on it. Keyed by slot, so a new drop on a filled slot
     * replaces the old tag and that tag's button shows again.
     */
    private Map<ImageView, String> cMap = new HashMap<>();

    /**
     * The socket address comes from Parameters, while the video and snapshot URLs use the IP
     * passed in the intent.
     */
    URI uri = URI.create("ws://" + Parameters.ArmPi_FPV_ip + ":9090");
    /**
     * Incoming messages are only logged; the screen never reacts to replies.
     */
    JWebSocketClient client = new JWebSocketClient(uri) {
        @Override
        public void onMessage(String message) {
            Log.e("JWebSClientService", message);
        }
    };
    /**
     * Wraps each name in double quotes so goods and position read as lists of JSON strings.
     */
    String quotes = "\"";
    /**
     * Colour or tag name per slot as returned by data1; an empty string means the slot is empty
     * and is skipped on start.
     */
    private String goodsL3 = "", goodsL2 = "", goodsL1 = "", goodsR3 = "", goodsR2 = "", goodsR1 = "";

    //Merchandise sorting logic
    private String goods, position;
    /**
     * start is true once a request was sent, so reset knows to send the empty request. A locked
     * slot ignores further drops until reset.
     */
    private boolean start = false, lockedL3 = false, lockedL2 = false, lockedL1 = false, lockedR3 = false, lockedR2 = false, lockedR1 = false;

    private String url;
    private String urll;

    /**
     * Makes the placeholder hide only on the first MSG_HIDE_HANDSHAKE; later ones are ignored.
     */
    private boolean url_one = false;
    private LinearLayout placeholder;


    private ImageView ivA1, ivA2, ivA3, ivB1, ivB2, ivB3;
    private RelativeLayout videoLayout;


    private ImageView gifImageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_armpi_fpv_smart_storage);

        mHandler = new Handler(new MsgCallBack());

        // The socket connects on its own thread, so a slow robot does not freeze the screen; the
        // mode is entered and started once it opens. Until then every send is skipped by its
        // isOpen check.
        final JWebSocketClient c = client;
        new Thread() {
            public void run() {
                try {
                    // connectBlocking returns false when the connection fails, and then nothing is
                    // sent here. onResume sends the same enter and start pair later, but only if
                    // the socket is open by then.
                    if (c.connectBlocking() && !stopFlag) {
                        c.send(JSONutils.send("call_service", "in/enter"));
                        c.send(JSONutils.send_data("call_service", "in/set_running", "true"));
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }.start();

        titleLayout = (RelativeLayout) findViewById(R.id.titleView);
        mVideoView = (WebView) findViewById(R.id.video);

        //Video screen setup Screen size
        double ww = (GuidanceAtivity.screenHigh - 120) * 100.0 / 480;
        double hh = GuidanceAtivity.screenWidth * 100.0 * 3 / 3200;
        double k = Math.min(ww, hh);
        // Initial zoom in percent is the smaller of two ratios. For example screenHigh 1080 and
        // screenWidth 1920 give ww = 960*100/480 = 200 and hh = 1920*300/3200 = 180, so the scale
        // is 180.
        mVideoView.setInitialScale((int) (k));

        placeholder = (LinearLayout) findViewById(R.id.placeholder);

        gifImageView = findViewById(R.id.gif_iv);
        // Glide plays the animated loading drawable until the placeholder is hidden about five
        // seconds after the timer starts.
        Glide.with(this)
                .load(R.drawable.loading)
                .into(gifImageView);
        videoLayout = findViewById(R.id.video_layout);

        // Drop zones rl1 to rl6 map in setBtnDrag to slots L3, L2, L1, R3, R2, R1, in that order.
        relativeLayouts[0] = findViewById(R.id.rl1);
        relativeLayouts[1] = findViewById(R.id.rl2);
        relativeLayouts[2] = findViewById(R.id.rl3);
        relativeLayouts[3] = findViewById(R.id.rl4);
        relativeLayouts[4] = findViewById(R.id.rl5);
        relativeLayouts[5] = findViewById(R.id.rl6);

        Btn[0] = (Button) findViewById(R.id.bt1);
        Btn[1] = (Button) findViewById(R.id.bt2);
        Btn[2] = (Button) findViewById(R.id.bt3);
        Btn[3] = (Button) findViewById(R.id.bt4);
        Btn[4] = (Button) findViewById(R.id.bt5);
        Btn[5] = (Button) findViewById(R.id.bt6);

        ivA1 = findViewById(R.id.ivA1);
        ivA2 = findViewById(R.id.ivA2);
        ivA3 = findViewById(R.id.ivA3);
        ivB1 = findViewById(R.id.ivB1);
        ivB2 = findViewById(R.id.ivB2);
        ivB3 = findViewById(R.id.ivB3);

        setBtnDrag();

        Intent intent = getIntent();
        // Read before onResume, which builds the stream URL from it.
        _deviceIp = intent.getStringExtra("deviceip");

        setVideoViewTouch();

        // Started last, after every view it touches has been looked up.
        SetTimerTaskShowHide();
    }

    /**
     * Each button starts a drag from onTouch; DragUtils reports each drop on one of the six zones
     * to the callback with the zone view and the dropped sort tag.
     */
    private void setBtnDrag() {
        Btn[0].setOnTouchListener(this);
        Btn[1].setOnTouchListener(this);
        Btn[2].setOnTouchListener(this);
        Btn[3].setOnTouchListener(this);
        Btn[4].setOnTouchListener(this);
        Btn[5].setOnTouchListener(this);
        DragUtils.getInstance()
                .bindDragInZone(relativeLayouts[0], relativeLayouts[1], relativeLayouts[2], relativeLayouts[3], relativeLayouts[4], relativeLayouts[5]
                );
        DragUtils.getInstance()
                .setDragStatusImpl((view, sortTag) -> {
                    Log.d("JWebSocketClient", "l1  : = " + lockedL3);
                    switch (view.getId()) {
                        case R.id.rl1:
                            if (!lockedL3) {
                                //The current view can be dragged
                                ivA3.setImageResource(DragUtils.getResource(ArmPi_FPV_Smart_Storage_Activity.this, sortTag));
                                cMap.put(ivA3, sortTag);
                                goodsL3 = data1(sortTag);
                            }

                            break;
                        case R.id.rl2:
                            if (!lockedL2) {
                                ivA2.setImageResource(DragUtils.getResource(ArmPi_FPV_Smart_Storage_Activity.this, sortTag));
                                cMap.put(ivA2, sortTag);
                                goodsL2 = data1(sortTag);
                            }

                            break;
                        case R.id.rl3:
                            if (!lockedL1) {
                                ivA1.setImageResource(DragUtils.getResource(ArmPi_FPV_Smart_Storage_Activity.this, sortTag));
                                cMap.put(ivA1, sortTag);
                                goodsL1 =data1(sortTag);
                            }

                            break;
                        case R.id.rl4:
                            if (!lockedR3) {
                                ivB3.setImageResource(DragUtils.getResource(ArmPi_FPV_Smart_Storage_Activity.this, sortTag));
                                cMap.put(ivB3, sortTag);
                                goodsR3 = data1(sortTag);
                            }

                            break;
                        case R.id.rl5:
                            if (!lockedR2) {
                                ivB2.setImageResource(DragUtils.getResource(ArmPi_FPV_Smart_Storage_Activity.this, sortTag));
                                cMap.put(ivB2, sortTag);
                                goodsR2 = data1(sortTag);
                            }

                            break;
                        case R.id.rl6:
                            if (!lockedR1) {
                                ivB1.setImageResource(DragUtils.getResource(ArmPi_FPV_Smart_Storage_Activity.this, sortTag));
                                cMap.put(ivB1, sortTag);
                                goodsR1 = data1(sortTag);
                            }

                            break;
                    }
                    // Placed items vanish from the button row, so each item can sit in one slot at
                    // a time.
                    handleBtn();
                });
    }

    /**
     * Maps a sort tag to the name the robot receives: tags 1 to 3 give red, green and blue; 4 to 6
     * give tag1 to tag3.
     */
    private String data1(String sortTag1) {
        // Any other tag yields the text "null", which counts as a filled slot on start.
        String s = "null";
        switch (sortTag1) {
            case "fpv_color_sorting_1":
                s = "red";
                break;
            case "fpv_color_sorting_2":
                s = "green";
                break;
            case "fpv_color_sorting_3":
                s = "blue";
                break;
            case "fpv_color_sorting_4":
                s = "tag1";
                break;
            case "fpv_color_sorting_5":
                s = "tag2";
                break;
            case "fpv_color_sorting_6":
                s = "tag3";
                break;
        }
        return s;
    }

    /**
     * Shows all six buttons, then hides each one whose tag sits in some slot. Rebuilding from cMap
     * each time makes a replaced tag's button come back.
     */
    private void handleBtn() {
        showBtnALL();
        for (ImageView imageView : cMap.keySet()) {
            String sortTag = cMap.get(imageView);
            switch (sortTag) {
                case "fpv_color_sorting_1":
                    Btn[0].setVisibility(View.GONE);
                    break;
                case "fpv_color_sorting_2":
                    Btn[1].setVisibility(View.GONE);
                    break;
                case "fpv_color_sorting_3":
                    Btn[2].setVisibility(View.GONE);
                    break;
                case "fpv_color_sorting_4":
                    Btn[3].setVisibility(View.GONE);
                    break;
                case "fpv_color_sorting_5":
                    Btn[4].setVisibility(View.GONE);
                    break;
                case "fpv_color_sorting_6":
                    Btn[5].setVisibility(View.GONE);
                    break;
            }
        }
    }

    /**
     * Used by handleBtn and by reset.
     */
    private void showBtnALL() {
        for (int i = 0; i < Btn.length; i++) {
            Btn[i].setVisibility(View.VISIBLE);
        }
    }


    @Override
    protected void onPause() {

        // Set before the superclass call so the timer and connect thread stop acting as soon as
        // the screen leaves the foreground.
        stopFlag = true;
        super.onPause();
    }

    @Override
    protected void onStop() {

        super.onStop();
    }

    @Override
    protected void onDestroy() {

        // The timer is cancelled first so it stops posting to the handler whose queue is cleared
        // below.
        timerShow.cancel();
        // Loads an empty page so the stream stops before the WebView is destroyed.
        mVideoView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
        mVideoView.clearCache(true);
        mVideoView.destroy();
        mVideoView = null;
        // Drops messages the timer had already queued, which would otherwise touch views after
        // destroy.
        mHandler.removeCallbacksAndMessages(null);
        // The client is closed and cleared only when the screen is destroyed.
        disconnectAllSocket();
        super.onDestroy();
    }

    /**
     * Any touch on the video area shows the title bar again and restarts its hide countdown of 501
     * ticks, about 25 seconds.
     */
    public void setVideoViewTouch() {
        videoLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                titleLayout.setVisibility(View.VISIBLE);
                cntTitle = 0;
                // Consumes the event so the video area does not pass touches on.
                return true;
            }
        });
    }

    @Override
    protected void onResume() {
        url = "http://";

        url += _deviceIp;
        url += ":8080/stream?topic=/in/image_result";
        //Send the url to the web view and play it
        mVideoView.loadUrl(url);
        // Colour 0 is transparent, so the layout behind shows until frames arrive.
        mVideoView.setBackgroundColor(0);
        super.onResume();

        stopFlag = false;
        // Re-enters and starts the mode after a pause; skipped when the socket is not yet open or
        // was already closed.
        if (client != null && client.isOpen()) {
            client.send(JSONutils.send("call_service", "in/enter"));
            client.send(JSONutils.send_data("call_service", "in/set_running", "true"));
        }
    }

    private Bitmap bmp;

    /**
     * Fetches one frame from the snapshot endpoint on a background thread, saves it as a numbered
     * JPEG in MainActivity.photofile_path and toasts the folder. Any exception, including a failed
     * download or decode, is printed and nothing is saved.
     */
    private void getBitmap() {
        new Thread() {
            public void run() {

                try {
                    //get http images
                    String url = "http://";
                    url += _deviceIp;
                    url += ":8080/snapshot?topic=/in/image_result";
                    //Connect to the url address
                    InputStream in = new URL(url).openStream();
                    if (in != null) {

                        //Connect to the network and use it as a bitmap input stream
                        bmp = BitmapFactory.decodeStream(in);

                        Log.d("niubility", "bmp : =" + bmp);

                        //close stream
                        in.close();
                        // A stream that BitmapFactory cannot decode gives null; throwing sends it
                        // to the catch below so no empty file is written.
                        if (bmp == null) {
                            throw new IOException("snapshot could not be decoded");
                        }

                        SimpleDateFormat format = new SimpleDateFormat("HH-mm-ss");
                        String time = format.format(new Date(System.currentTimeMillis()));
                        File dir = new File(MainActivity.photofile_path);
                        // count is the highest serial plus one: files with serials 07 and 12
                        // give 13. Names that do not fit "IMG _NN  HH-mm-ss.jpg" are skipped.
                        int count = DisplayUtils.nextPhotoNumber(dir);
                        FileOutputStream photofile;
                        // Serials below ten get a leading zero: count 7 at 14:03:09 writes "IMG
                        // _07  14-03-09.jpg", count 13 writes "IMG _13  14-03-09.jpg".
                        if (count < 10) {
                            photofile = new FileOutputStream(MainActivity.photofile_path + "/IMG _0" + count + "  " + time + ".jpg");

                        } else {
                            photofile = new FileOutputStream(MainActivity.photofile_path + "/IMG _" + count + "  " + time + ".jpg");

                        }
                        if (photofile != null) {
                            try {
                                // Quality 100 is the highest JPEG quality; the file is closed in
                                // the finally block even if compress or flush fails.
                                bmp.compress(Bitmap.CompressFormat.JPEG, 100, photofile);
                                try {
                                    photofile.flush();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            } finally {
                                try {
                                    photofile.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                            photofile = null;
                            // Toasts must run on the main thread, so the message is posted there
                            // from the download thread.
                            ArmPi_FPV_Smart_Storage_Activity.this.runOnUiThread(() -> Toast.makeText(ArmPi_FPV_Smart_Storage_Activity.this.getBaseContext(), ArmPi_FPV_Smart_Storage_Activity.this.getString(R.string.video_take_photo_text) + MainActivity.photofile_path, Toast.LENGTH_LONG).show());
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    /**
     * Called from onDestroy. Nulling the client in finally, even when close throws, makes every
     * later isOpen check skip sending.
     */
    private void disconnectAllSocket() {
        try {
            if (client != null) {

                client.close();

            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // From here on, the heartbeat and button handlers see a null client and send nothing.
            client = null;
        }
    }

    @Override
    public void onBackPressed() {
        // Stops running and exits the mode on the robot before leaving, in that order; the same
        // steps as the left button in onClick.
        MainActivity.needScan = false;

        if (client != null && client.isOpen()) {
            client.send(JSONutils.send_data("call_service", "in/set_running", "false"));
            client.send(JSONutils.send("call_service", "in/exit"));
        }
        finish();
    }

    @Override
    public void onClick(View view) {
        // Handles the instructions, back, photo, contact, hide-title, reset and start buttons.
        switch (view.getId()) {
            case R.id.instructions://about tutorial
                LayoutInflater inflater1 = LayoutInflater.from(this);
                View v1 = inflater1.inflate(R.layout.dialog_armpi_instructions, null);
                // The full-screen dialog shows one instruction image and closes from its own bt1
                // button.
                AlertDialog dialog1 = new AlertDialog.Builder(this, R.style.Dialog_Fullscreen).setView(v1).create();

                ImageView im1 = v1.findViewById(R.id.im1);
                im1.setImageDrawable(getResources().getDrawable(R.drawable.armpi_fpv_smart_storage_dialog));

                Button bt_ok = v1.findViewById(R.id.bt1);
                bt_ok.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog1.dismiss();
                    }
                });
                dialog1.show();
                break;
            case R.id.left_button:
                MainActivity.needScan = false;

                if (client != null && client.isOpen()) {
                    client.send(JSONutils.send_data("call_service", "in/set_running", "false"));
                    client.send(JSONutils.send("call_service", "in/exit"));
                }
                finish();
                break;
            case R.id.video_take_photo:
                getBitmap();//Photograph Call Take a Photo Method
                // The toast naming the folder is shown by the background save once the photo is written.
                break;
            case R.id.contact_button:
                ContactDialog.createDialog(getFragmentManager());
                break;
            case R.id.hide_view:
                titleLayout.setVisibility(View.GONE);
                break;
            // Clears every slot, its tag and name, unlocks all slots and brings all buttons back.
            case R.id.reset:
                ivA1.setImageDrawable(null);
                ivA2.setImageDrawable(null);
                ivA3.setImageDrawable(null);
                ivB1.setImageDrawable(null);
                ivB2.setImageDrawable(null);
                ivB3.setImageDrawable(null);
                cMap.clear();
                goods = "";
                position = "";
                goodsL3 = "";
                goodsL2 = "";
                goodsL1 = "";
                goodsR3 = "";
                goodsR2 = "";
                goodsR1 = "";

                lockedL3 = false;
                lockedL2 = false;
                lockedL1 = false;
                lockedR3 = false;
                lockedR2 = false;
                lockedR1 = false;

                showBtnALL();

                // The empty request goes out only if a start was sent before; start is cleared
                // even when the socket is closed.
                if (start) {
                    if (client != null && client.isOpen()) {
                        client.send(JSONutils.Smatr_Storage_data("", ""));
                        Toast_xiaomi.setToast(getBaseContext(), R.string.armpi_fpv_toast_2);
                    }
                    start = false;
                }
                break;
            // Builds the request from filled slots in the order L3, L2, L1, R3, R2, R1, locking
            // each one used. Slots already locked still have their names, so a second press sends
            // them again.
            case R.id.start:

                if (!goodsL3.equals("")) {
                    goods = goods + quotes + goodsL3 + quotes + ",";
                    position = position + quotes + "L3" + quotes + ",";
                    lockedL3 = true;
                }
                if (!goodsL2.equals("")) {
                    goods = goods + quotes + goodsL2 + quotes + ",";
                    position = position + quotes + "L2" + quotes + ",";
                    lockedL2 = true;
                }
                if (!goodsL1.equals("")) {
                    goods = goods + quotes + goodsL1 + quotes + ",";
                    position = position + quotes + "L1" + quotes + ",";
                    lockedL1 = true;
                }
                if (!goodsR3.equals("")) {
                    goods = goods + quotes + goodsR3 + quotes + ",";
                    position = position + quotes + "R3" + quotes + ",";
                    lockedR3 = true;
                }
                if (!goodsR2.equals("")) {
                    goods = goods + quotes + goodsR2 + quotes + ",";
                    position = position + quotes + "R2" + quotes + ",";
                    lockedR2 = true;
                }
                if (!goodsR1.equals("")) {
                    goods = goods + quotes + goodsR1 + quotes + ",";
                    position = position + quotes + "R1" + quotes + ",";
                    lockedR1 = true;
                }
                // With no filled slot nothing is appended, so goods stays null on the first press
                // or "" after, and only a toast is shown; no slot is locked.
                if (TextUtils.isEmpty(goods) || TextUtils.isEmpty(position)) {
                    Toast_xiaomi.setToast(getBaseContext(), R.string.armpi_fpv_toast_5);
                    return;
                } else {
                    // goods and position start as null, so the first press builds "null" plus the
                    // list; cutting the first four characters removes it. Later presses start from
                    // "".
                    if (goods.startsWith("null")) {
                        goods = goods.substring(4, goods.length());
                    }
                    if (position.startsWith("null")) {
                        position = position.substring(4, position.length());
                    }
                    Log.d("niubility", ("client : =" + (client != null)));
                    Log.d("niubility", ("client1 : =" + (client != null && client.isOpen())));
                }
                if (client != null && client.isOpen()) {
                    Log.d("niubility", ("client : =" + (client != null)));
                    Log.d("niubility", ("client1 : =" + client.isOpen()));
                    // The trailing comma is cut off: L3 red and R1 tag2 send goods "red","tag2"
                    // and positions "L3","R1".
                    client.send(JSONutils.Smatr_Storage_data(goods.substring(0, goods.length() - 1), position.substring(0, position.length() - 1)));
                    Log.d("niubility", ("JSONutils : =" + JSONutils.Smatr_Storage_data(goods.substring(0, goods.length() - 1), position.substring(0, position.length() - 1))));
                    Toast_xiaomi.setToast(getBaseContext(), R.string.armpi_fpv_toast_1);
                }
                // Cleared and start set whether or not the request was sent, so the next press
                // builds a fresh list.
                goods = "";
                position = "";
                start = true;
                break;
        }
    }

    /**
     * Runs on the main thread and does all view changes the timer thread asks for.
     */
    class MsgCallBack implements Handler.Callback {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_HIDE_VIDEO_TITLE:
                    //Hide header
                    titleLayout.setVisibility(View.GONE);
                    break;
                case MSG_HIDE_HANDSHAKE:
                    //Hide load animation
                    if (!url_one) {
                        placeholder.setVisibility(View.GONE);
                        url_one = true;
                    }
                    break;
                case MSG_SEND_TASK:
                    // Toggled on every 50 ms tick.
                    m_TaskFlag = !m_TaskFlag;
                    break;
                case MSG_HIDE_ATTITUDE:
                    break;

                case MSG_HALF_SECOND:

                    // Send heartbeat
                    Heartbeat += 1;
                    // With one MSG_HALF_SECOND every 300 ms, a heartbeat goes out every seventh,
                    // about every 2.1 seconds, and only while the socket is open.
                    if (Heartbeat > 6) {
                        if (client != null && client.isOpen()) {
                            client.send(JSONutils.Heartbeat_data("call_service", "in/heartbeat", "true"));
                        }
                        Heartbeat = 0;
                    }

                    break;

                case MSG_DISTANCE_UPDATA:


                    break;
            }
            return true;
        }
    }

    /**
     * Timer ticks since the last MSG_HIDE_HANDSHAKE; passing 100 means one message every 101
     * ticks, about 5 seconds.
     */
    private int timerURL = 0;

    //Timer
    private void SetTimerTaskShowHide() {

        // Runs on the Timer's own thread every 50 ms from the start. It only counts and posts
        // messages; the handler does the work on the main thread.
        timerShow.schedule(new TimerTask() {
            public void run() {
                // While paused no counter advances, so the title, placeholder and heartbeat
                // timings resume where they stopped.
                if (stopFlag) return;

                if (titleLayout.getVisibility() == View.VISIBLE) {
                    cntTitle++;
                    // The 501st visible tick, about 25 seconds, asks the handler to hide the bar.
                    if (cntTitle > 500) {
                        Message msg = new Message();
                        msg.what = MSG_HIDE_VIDEO_TITLE;
                        mHandler.sendMessage(msg);
                        cntTitle = 0;
                    }
                    // Timeout, close the title bar

                } else {
                    cntTitle = 0;
                }
                // Handshake packets

                Message msg = new Message();
                msg.what = MSG_SEND_TASK;
                mHandler.sendMessage(msg);

                timerCnt++;
                // Every sixth tick, i.e. each 300 ms, drives the heartbeat counter.
                if (timerCnt >= 6) {
                    Message msg2 = new Message();
                    msg2.what = MSG_HALF_SECOND;
                    mHandler.sendMessage(msg2);
                    timerCnt = 0;
                }
                timerURL++;
                // Reset after posting, so the placeholder-hide message repeats about every five
                // seconds even though only the first has an effect.
                if (timerURL > 100) {
                    Message msg3 = new Message();
                    msg3.what = MSG_HIDE_HANDSHAKE;
                    mHandler.sendMessage(msg3);
                    timerURL = 0;
                }

            }
        }, 0, 50);
    }

    /**
     * Every touch event on a button, not only a press, vibrates and starts a drag carrying that
     * button's sort tag.
     */
    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
//Vibrate on press, ignoring the global haptic setting
        view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS,
                HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);

        // Stays null for a view other than bt1 to bt6.
        String sortTag = null;
        switch (view.getId()) {
            case R.id.bt1:
                sortTag = "fpv_color_sorting_1";
                break;
            case R.id.bt2:
                sortTag = "fpv_color_sorting_2";
                break;
            case R.id.bt3:
                sortTag = "fpv_color_sorting_3";
                break;
            case R.id.bt4:
                sortTag = "fpv_color_sorting_4";
                break;
            case R.id.bt5:
                sortTag = "fpv_color_sorting_5";
                break;
            case R.id.bt6:
                sortTag = "fpv_color_sorting_6";
                break;
        }

        // The clip text is the button's view tag and the sort tag is added as a MIME type; the
        // sort tag also goes as the drag's local state.
        ClipData.Item item = new ClipData.Item((String) view.getTag());
        ClipData dragData = new ClipData("data", new String[]{"text/plain", sortTag}, item);
        //Set Drag Components
        View.DragShadowBuilder myShadow = new View.DragShadowBuilder(view);
        //Drag out data
        view.startDrag(dragData, myShadow, sortTag, 0);

        // Consumes the touch so the button gets no click.
        return true;
    }
}
