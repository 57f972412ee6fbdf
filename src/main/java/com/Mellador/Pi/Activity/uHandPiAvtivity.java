/*
 * Shows a live video stream from the device whose IP address arrives in the launching intent, with
 * overlay controls to pick a play mode, send action commands and save snapshots. Two TCP sockets
 * are opened on resume and closed on pause: one on port 9029 carries raw byte commands, the other
 * on port 9040 carries text "MODE=" commands whose replies start with "OK". A Timer firing every
 * 50 ms counts how long the title overlay has been visible and posts messages to a main-thread
 * Handler, which sends keep-alive bytes on both sockets about every 2.7 s. Touches and clicks
 * reset the overlay counter cntTitle so the overlay stays up while in use.
 */
package com.Mellador.Pi.Activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.Mellador.Pi.Delay;
import com.Mellador.Pi.MainActivity;
import com.Mellador.Pi.R;
import com.Mellador.Pi.connect.TcpSocket;
import com.Mellador.Pi.utils.DisplayUtils;
import com.Mellador.Pi.utils.ItonAdecimalConver;
import com.Mellador.Pi.utils.ListItemAdapter;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class uHandPiAvtivity extends Activity implements View.OnTouchListener , View.OnClickListener{
    /**
     * Values of Message.what handled by MsgCallBack.handleMessage; the timer task and
     * senPlayModeCmd post them from background threads.
     */
    public static final int MSG_HIDE_VIDEO_TITLE = 1 ;
    public static final int MSG_HIDE_HANDSHAKE = 2 ;
    public static final int MSG_SEND_TASK = 3 ;
    public static final int MSG_HIDE_ATTITUDE = 4 ;
    public static final int MSG_HALF_SECOND = 5 ;
    public static final int MSG_DISTANCE_UPDATA = 6 ;
    public static final int MSG_PLAYTYPE_SUCCESS = 7 ;
    public static final int MSG_PLAYTYPE_FAIL = 8 ;
    /**
     * Filled from the display metrics in pixels in onCreate; setDropDownBoxPosition sizes the
     * overlays from screenWidth.
     */
    public static int screenWidth;
    public static int screenHight;
    /**
     * Lookup table for bytes2HexString, indexed by a nibble value 0–15, so output is uppercase.
     */
    private static final char[] hexDigits = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E',
            'F'};
    private LinearLayout titleLayout , playTypeLayout , actionList , layout1 ,layout2;
    private WebView mVideoView;
    private RelativeLayout videoLayout ;
    private String url;
    private Handler mHandler;
    private Vibrator mVibrator;

    private ListView listView;
    private ListItemAdapter adapter;
    private List<String> dataList ;

    /**
     * Set from the "deviceip" extra in onCreate, before the first onResume builds the stream URL
     * and socket targets from it.
     */
    private String _deviceIp = "" ;
    /**
     * playTypeSocket carries mode commands on port 9040, dataSocket byte commands on port 9029;
     * both are created only in connectSocket and nulled by disconnectAllSocket or by a send made
     * while not connected.
     */
    TcpSocket playTypeSocket = null;
    TcpSocket dataSocket = null;
    /**
     * Results of the last Connect on each socket; senPlayModeCmd and senCmd send only while their
     * flag is true, and otherwise drop the socket and call connectSocket again.
     */
    private boolean connectModeData = false;
    private boolean connectData = false;
    /**
     * Flipped on every 50 ms tick through MSG_SEND_TASK.
     */
    private boolean m_TaskFlag ;
    /**
     * Set to 1 when a mode reply starts with "OK11" and to 0 for any other "OK" reply;
     * MSG_PLAYTYPE_SUCCESS uses it to pick which toast to show.
     */
    private int toast = 0;
    /**
     * timerCnt counts 50 ms ticks up to 6; halfTimerCnt counts the resulting 300 ms messages up to
     * 9.
     */
    private int timerCnt = 0 ;
    private int halfTimerCnt = 0 ;
    /**
     * selectMode is the mode last requested, selectModeBck the last one the device confirmed; a
     * failed request copies the backup back into selectMode.
     */
    private int selectMode = 0 ;
    private int selectModeBck = 0 ;
    private GestureDetector mGestureDetector = null;
    /**
     * Counts 50 ms ticks while the title overlay is visible; every touch or control click sets it
     * back to 0, and past 500 ticks (about 25 s) the overlays are hidden.
     */
    private int cntTitle = 0 ;
    /**
     * startCntFlag is true between ACTION_DOWN and ACTION_UP in onTouch; while it is true
     * timerCntButton cycles 0 to 7 on each 300 ms message.
     */
    private boolean startCntFlag = false ;
    private int  timerCntButton = 0;
    private TextView playTypeText ;
    private String Play_prompt ;
    /**
     * Runs its task on the Timer's own background thread, not the UI thread; cancelled in
     * onDestroy.
     */
    Timer timerShow = new Timer();
    /**
     * True between onPause and onResume so the timer task returns at once and posts nothing while
     * paused.
     */
    private boolean stopFlag = false ;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_uhand_pi);
        // The Handler binds to the main looper here, so messages posted from the Timer thread and
        // AsyncTasks run handleMessage on the UI thread.
        mHandler = new Handler(new MsgCallBack());
        DisplayMetrics dm = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(dm);
        screenWidth = dm.widthPixels;
        screenHight = dm.heightPixels;
        Log.e("niubility", "屏幕宽高：         " + screenWidth + "      /          " + screenHight);
        titleLayout = (LinearLayout) findViewById(R.id.titleView);
        mVideoView = (WebView) findViewById(R.id.video);
        // setInitialScale takes a percentage; the smaller of the height relative to 480 and twice
        // the width relative to 1920 is used, e.g. height 1080 gives 225 and width 1920 gives 200,
        // so the scale is 200.
        double h = MainActivity.screenHigh * 100.0 / 480.0;
        double w = MainActivity.screenWidth * 100.0 * 2.0 / 1920.0;
        double result = Math.min(h , w);
        mVideoView.setInitialScale((int) result);  //初始化缩放比例


        playTypeLayout = findViewById(R.id.play_type_list);
        actionList = findViewById(R.id.action_list);
        videoLayout = findViewById(R.id.video_layout);
        layout1 = findViewById(R.id.layout_1);
        layout2 = findViewById(R.id.layout_2);
        playTypeText = findViewById(R.id.playTypeText);

        // 要显示的数据
        dataList = new ArrayList<>();
        // List position is sent as the mode number, so order matters: position 0 sends "MODE=0",
        // position 5 sends "MODE=5", and reordering these lines changes the commands sent.
        dataList.add(getString(R.string.quit_gameplay_uHandPi));
        dataList.add(getString(R.string.color_classification));
        dataList.add(getString(R.string.color_tracking_uHandPi));
        dataList.add(getString(R.string.face_detection_uHandPi));
        dataList.add(getString(R.string.rock_paper_scissors));
        dataList.add(getString(R.string.gesture_recognition));
        listView = findViewById(R.id.playlist);
        adapter = new ListItemAdapter(this , dataList);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Log.d("List调试",position+"");
                // The command goes out before the device answers; the highlight and label change
                // right away, and only selectMode is rolled back if the device rejects it.
                sendModeType(position);
                adapter.setSelectedPosition(position);
                adapter.notifyDataSetInvalidated();
                switch (position){
                    // Position 0 shows the generic play_type label instead of its own list text.
                    case 0 :
                        Play_prompt = getString(R.string.play_type);
                        break;
                    case 1 :
                        Play_prompt = getString(R.string.color_classification);
                        break;
                    case 2 :
                        Play_prompt = getString(R.string.color_tracking_uHandPi);
                        break;
                    case 3 :
                        Play_prompt = getString(R.string.face_detection_uHandPi);
                        break;
                    case 4 :
                        Play_prompt = getString(R.string.rock_paper_scissors);
                        break;
                    case 5 :
                        Play_prompt = getString(R.string.gesture_recognition);
                        break;
                    default:
                        break;
                }
                // With six list entries every position hits a case, so the default branch never
                // leaves Play_prompt stale in practice.
                playTypeText.setText(Play_prompt);
            }
        });


        Intent intent = getIntent();
        _deviceIp = intent.getStringExtra("deviceip");
        setVideoViewTouch();
        mGestureDetector = new GestureDetector(uHandPiAvtivity.this,mOnGestureListener);
        mGestureDetector.setOnDoubleTapListener(mDoubleTapListener);
        // Started once per activity and keeps running across pause and resume until onDestroy
        // cancels it; stopFlag makes it idle while paused.
        SetTimerTaskShowHide();
        setDropDownBoxPosition();
    }

    /**
     * Positions both drop-downs from screenWidth; e.g. width 1920 gives the play-type list a right
     * margin of 76 plus custom_margin1 and width 384, and the action list a right margin of 640
     * plus custom_margin2 and width 274.
     */
    private void setDropDownBoxPosition(){
        RelativeLayout.LayoutParams playTypeLayoutLP =(RelativeLayout.LayoutParams) playTypeLayout.getLayoutParams();
        playTypeLayoutLP.setMargins(0 , 0, screenWidth/25+(int)getResources().getDimension(R.dimen.custom_margin1),0);
        playTypeLayoutLP.width = (int) (screenWidth * 1.8/9);
        // -1 is RelativeLayout.TRUE, which switches the centring rule on.
        playTypeLayoutLP.addRule(RelativeLayout.CENTER_IN_PARENT, -1);//设置相对于父布局的排版
        playTypeLayout.setLayoutParams(playTypeLayoutLP);

        RelativeLayout.LayoutParams actionListLP =(RelativeLayout.LayoutParams) actionList.getLayoutParams();
        actionListLP.setMargins(0 , 0, screenWidth/3+(int)getResources().getDimension(R.dimen.custom_margin2),0);
        actionListLP.width = screenWidth/7;
        actionListLP.addRule(RelativeLayout.CENTER_IN_PARENT, -1);//设置相对于父布局的排版
        actionList.setLayoutParams(actionListLP);
    }


    @Override
    protected void onResume() {
        Log.e("VideoActivity", "onResume");
        // Connecting happens in the background, so a command sent before Connect returns sees its
        // flag false and takes the reconnect branch.
        connectSocket();
        url = "http://";
        url += _deviceIp;
        url += ":8080/?action=stream";
        Uri uri = Uri.parse(url);
        mVideoView.loadUrl(url);
        mVideoView.setBackgroundColor(Color.TRANSPARENT);
        super.onResume();
        stopFlag = false ;
    }


    @Override
    protected void onPause() {
        // Sockets are closed on every pause so nothing stays connected in the background; onResume
        // opens new ones through connectSocket.
        disconnectAllSocket();
        stopFlag = true ;
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // The timer is cancelled first so no more messages are posted while the views are being
        // torn down; loading an empty page stops the stream before the WebView is destroyed.
        timerShow.cancel();
        mVideoView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
        mVideoView.clearCache(true);
        mVideoView.destroy();
        mVideoView = null;
        super.onDestroy();
    }


    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Only records press state for the timerCntButton counter; returning false leaves the
        // event to the view's own handling.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            startCntFlag = true;
            timerCntButton = 0 ;
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            startCntFlag = false;
            timerCntButton = 0 ;
        }
        return false;
    }


    /**
     * All four listeners show the title overlay and restart its hide countdown; returning true
     * consumes the touch, so the WebView does not scroll or zoom on it.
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
        mVideoView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                titleLayout.setVisibility(View.VISIBLE);
                cntTitle = 0;
                return true;
            }
        });
        layout1.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                titleLayout.setVisibility(View.VISIBLE);
                cntTitle = 0;
                return true;
            }
        });
        layout2.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                titleLayout.setVisibility(View.VISIBLE);
                cntTitle = 0;
                return true;
            }
        });
    }

    private void getBitmap() {
        Thread th = new Thread() {
            @Override
            public void run() {
                try {
                    String photourl = "http://";
                    photourl += _deviceIp;
                    photourl += ":8080/?action=snapshot";
                    URL url = new URL(photourl);
                    InputStream is = url.openStream();
                    if (is != null) {
                        Bitmap bmp = BitmapFactory.decodeStream(is);
                        is.close();
                        // A response that does not decode as an image ends the thread with no file
                        // and no toast.
                        if (bmp == null) return;
                        /**
                         * 获取当前时间
                         */
                        SimpleDateFormat formatter = new SimpleDateFormat("HH-mm-ss");
                        Date curDate = new Date(System.currentTimeMillis());//获取当前时间
                        String str = formatter.format(curDate);
                        /**
                         * 拿到目录的所有名字
                         */
                        File file = new File(MainActivity.photofile_path);
                        Log.d("niubility", "file   : = " + file);
                        // Next photo number is one more than the highest number found, starting at
                        // 1, so files named "IMG _03  …" and "IMG _07  …" give 8.
                        int f = DisplayUtils.nextPhotoNumber(file);
                        FileOutputStream photofile;
                        // Pads the number to two digits: 8 gives "IMG _08  14-03-22.jpg", 12 gives
                        // "IMG _12  14-03-22.jpg"; spacing in the name is kept as written.
                        if (f < 10) {
                            photofile = new FileOutputStream(MainActivity.photofile_path + "/IMG _0" + f + "  " + str + ".jpg");
                        } else {
                            photofile = new FileOutputStream(MainActivity.photofile_path + "/IMG _" + f + "  " + str + ".jpg");
                        }
                        Log.d("niubility", "photofile   : = " + photofile);
                        if (photofile != null) {
                            // The decoded frame is re-encoded as JPEG at quality 100.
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
                            // there after the file is closed.
                            runOnUiThread(() -> Toast.makeText(getBaseContext(), getString(R.string.video_take_photo_text) + MainActivity.photofile_path, Toast.LENGTH_LONG).show());
                        }
                    }
                } catch(Exception e) {
                    e.printStackTrace();
                }
            }
        };
        th.start();
    }

    /**
     * Each byte becomes two uppercase hex characters, high nibble first; masking with 0x0f drops
     * the sign extension of negative bytes, so (byte)0xFF gives 15 and 15, i.e. "FF", and {0x0A,
     * (byte)0xFF} gives "0AFF". Null or empty input gives "".
     */
    public static String bytes2HexString(byte[] b) {
        if (b == null) {
            return "";
        }
        int len = b.length;
        if (len <= 0) {
            return "";
        }
        char[] ascii = new char[len << 1];
        for (int i = 0, j = 0; i < len; i++) {
            ascii[j++] = hexDigits[(b[i] >> 4) & 0x0f];
            ascii[j++] = hexDigits[b[i] & 0x0f];
        }
        return new String(ascii);
    }

    /**
     * Creates only sockets that are currently null, so calling it while both exist does nothing;
     * the Connect calls run off the UI thread and their results set connectData and
     * connectModeData.
     */
    private void connectSocket() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                if(dataSocket == null)
                {
                    dataSocket = new TcpSocket();
                    connectData = dataSocket.Connect(_deviceIp,9029);


                }

                if(playTypeSocket == null)
                {
                    playTypeSocket = new TcpSocket();
                    connectModeData = playTypeSocket.Connect(_deviceIp, 9040);
                    Log.d("connectStatus" , "connectModeData  : = " + connectModeData);
                }
                return null;
            }
        }.execute();
    }

    //十六进制转换为字节数组
    public static byte[] hexString2Bytes(String hex) {
        if (hex.equals(""))
            return null;
        int len = hex.length();
        if (len % 2 != 0) {
            hex = "0" + hex;
            len = len + 1;
        }
        char[] hexChars = hex.toUpperCase().toCharArray();
        byte[] b = new byte[len >> 1];
        for (int p = 0; p < len; p += 2) {
            int i = p >> 1;
            // The first character fills the high nibble and the second the low one; the byte cast
            // keeps the low 8 bits, so "FF" is 255 and becomes -1.
            b[i] = (byte) (hex2Int(hexChars[p]) << 4 | hex2Int(hexChars[p + 1]));
        }
        return b;
    }

    /**
     * Maps '0'–'9' to 0–9 and 'A'–'F' to 10–15; hexString2Bytes uppercases first, so lowercase
     * letters arrive here as 'A'–'F'.
     */
    private static int hex2Int(final char hex) {
        int val;
        if (hex >= '0' && hex <= '9') {
            val = hex - '0';
        } else if (hex >= 'A' && hex <= 'F') {
            val = hex - 'A' + 10;
        } else {
            val = hex - '0';
        }
        return val;
    }

    /**
     * Appends hex text to stringBuilder and splits at "FFD9FFD8", where a JPEG end-of-image marker
     * meets the next start-of-image marker. Only segments lying between two splits are decoded;
     * e.g. "A FFD9FFD8 B FFD9FFD8 C" splits into A, B, C, B is decoded, and the buffer restarts as
     * "FFD8FF" plus C. With two or fewer segments the text simply accumulates until a later call.
     */
    private void strToBytes(String str) {
        stringBuilder.append(str);
        String[] s = stringBuilder.toString().split("FFD9FFD8");
        if(s.length > 2) {
            for(int i = 1;i < s.length-1;i++) {
                byte[] img = hexString2Bytes("FFD8FF"+s[i]+"FFD9");
                runOnUiThread(() -> Log.e("niubility","得到一次图片"));
            }
            stringBuilder = new StringBuilder().append("FFD8FF").append(s[s.length-1]);
        }
    }

    // 保存图片到SD卡上
    public void saveBitmap(Bitmap bitmap) {
        Log.e("niubility", "开始上图");
        File f = new File("/sdcard/图片/图片.png");
        try {
            f.createNewFile();
        } catch (IOException e) {
            Log.d("GetPhoto1", " 出错了" + e.toString());
        }
        FileOutputStream fOut = null;
        try {
            fOut = new FileOutputStream(f);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut);
        try {
            fOut.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            fOut.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    /**
     * Hex text buffer for strToBytes; replaced whenever complete frames are cut out of it.
     */
    StringBuilder stringBuilder = new StringBuilder();
    boolean unusedFlag = false;

    /**
     * Closing and nulling both sockets means the next connectSocket builds fresh ones instead of
     * reusing closed objects.
     */
    private void disconnectAllSocket() {
        if(playTypeSocket != null){
            playTypeSocket.Close();
            playTypeSocket = null;
        }

        if(dataSocket != null){
            dataSocket.Close();
            dataSocket = null;
        }
    }


    /**
     * Sends the whole buffer on dataSocket in an AsyncTask and then sleeps delayTime ms; execute()
     * runs tasks one at a time on AsyncTask's serial executor, so the sleep spaces out
     * back-to-back commands. When not connected the buffer is dropped, not queued, and the socket
     * is rebuilt.
     */
    private void senCmd(byte[] buf,int delayTime){
        if(connectData){
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... voids) {
                    try {
                        if (dataSocket != null) {
                            dataSocket.Send_Byte(buf, 0, buf.length);
                        }
                        try {
                            Thread.sleep(delayTime);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                    return null;
                }
            }.execute();
        }else{
            if (dataSocket != null) {
                dataSocket.Close();
            }
            dataSocket = null;
            connectSocket();
            Log.i("connectStatus", "连接失败");
        }
    }

    /**
     * Hides the drop-down and records the requested mode before the device answers; MsgCallBack
     * later keeps it or restores the previous one.
     */
    private void sendModeType(int mode){
        playTypeLayout.setVisibility(View.GONE);
        selectMode = mode;
        String modeMsg = "MODE="+selectMode;
        Log.d("指令", modeMsg);
        senPlayModeCmd(modeMsg);
    }

    /**
     * Makes up to five attempts: send, wait 500 ms, read. A reply starting with "OK11" or with
     * "OK" posts success and stops; anything shorter than two bytes or different is retried, and
     * after the fifth try i equals 5 and failure is posted. If Read throws, the exception is
     * printed and neither message is posted.
     */
    private void senPlayModeCmd(String cmd){
        if(connectModeData){
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... voids) {
                    try {
                        byte[] recbuf = new byte[32];
                        String distanceStr = "OK";
                        int i = 0;
                        for(;i < 5; i++) {
                            if (playTypeSocket != null) {
                                playTypeSocket.Send_Str(cmd);
                            }
                            try {
                                Thread.sleep(500);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            recbuf = playTypeSocket.Read();
                            if (recbuf != null && recbuf.length >= 2) {
                                distanceStr = byte2String(recbuf);
                                Log.e("9040", "distanceStr : = " + distanceStr);
                                // "OK11" is tested first because it also starts with "OK";
                                // reversing the tests would never set toast to 1.
                                if (distanceStr.startsWith("OK11")) {
                                    toast = 1;
                                    Message msg = new Message();
                                    msg.what = MSG_PLAYTYPE_SUCCESS;
                                    mHandler.sendMessage(msg);
                                    break;
                                }else if(distanceStr.startsWith("OK")){
                                    toast = 0;
                                    Message msg = new Message();
                                    msg.what = MSG_PLAYTYPE_SUCCESS;
                                    mHandler.sendMessage(msg);
                                    break;
                                }
                            }
                        }
                        if(i == 5) {
                            Message msg = new Message();
                            msg.what = MSG_PLAYTYPE_FAIL;
                            mHandler.sendMessage(msg);
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                    return null;
                }
            }.execute();
        }else{
            if (playTypeSocket != null) {
                playTypeSocket.Close();
            }
            playTypeSocket = null;
            connectSocket();
            Log.i("connectStatus", "连接失败2");
        }
    }

    /**
     * One byte on the data socket with 20 ms spacing; Delay.Delay_100 then runs on the calling
     * thread, which from MsgCallBack is the main thread.
     */
    private void sendKeepAliveCmd(){
        byte[] data = new byte[1];
        data[0] = 0x33;
        senCmd(data,20);
        Delay.Delay_100();
        Log.d("心跳","sendKeepAliveCmd  : = ");
    }

    /**
     * Sends the same single byte on the mode socket with a 30 ms pause; no reply is read here.
     */
    private void senPlayModeLive(){
        Log.d("connectStatus" , "connectModeData  : = " + connectModeData);
        if(connectModeData){
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... voids) {
                    try {
                        byte[] liveByte = new byte[1];
                        liveByte[0] = 0x33;
                        if (playTypeSocket != null) {
                            playTypeSocket.Send(liveByte);
                        }
                        try {
                            Thread.sleep(30);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                    return null;
                }
            }.execute();
        }else{
            if (playTypeSocket != null) {
                playTypeSocket.Close();
            }
            playTypeSocket = null;
            connectSocket();
            Log.i("connectStatus", "连接失败2");
        }
    }
    /**
     * Turns each byte into a char until the first space or the end, so the bytes of "OK 1" give
     * "OK" and an empty array gives "".
     */
    public static String byte2String(byte[] recbuf){
        String s = "";
        int i = 0;
        while ((i < recbuf.length) && (recbuf[i] != ' ')) {
            s = s + ((char) recbuf[i]);
            i++;
        }
        return s;
    }
    @Override
    public void onBackPressed() {
        // Cleared before finishing, as the left_button click also does.
        MainActivity.needScan = false;
        finish();
    }

    /**
     * Runs on the main thread; returning true marks every message as handled, including unknown
     * codes.
     */
    class  MsgCallBack implements  Handler.Callback{
        @Override
        public boolean handleMessage(Message msg) {
            switch(msg.what)
            {
                // Hides the title and both drop-downs together once the timer sees the overlay
                // idle past 500 ticks.
                case MSG_HIDE_VIDEO_TITLE:
                    actionList.setVisibility(View.GONE);
                    playTypeLayout.setVisibility(View.GONE);
                    titleLayout.setVisibility(View.GONE);
                    Log.d("VideoPlay", "111");
                    break;
                case MSG_HIDE_HANDSHAKE:
                    break;
                case MSG_SEND_TASK:
                    m_TaskFlag =!m_TaskFlag;
                    break;
                case MSG_DISTANCE_UPDATA:
                    break;
                // Arrives every 300 ms; halfTimerCnt passes 8 on the ninth arrival, so keep-alives
                // go out on both sockets about every 2.7 s.
                case MSG_HALF_SECOND:
                    halfTimerCnt ++ ;
                    if(halfTimerCnt > 8){
                        halfTimerCnt = 0;
                        sendKeepAliveCmd();
                        senPlayModeLive();
                    }
                    if(startCntFlag){
                        if(timerCntButton++ > 6){
                            timerCntButton = 0;
                        }
                    }else{
                        timerCntButton = 0;
                    }
                    break;
                // The confirmed mode becomes the new fallback; toast, set by the background reply
                // parser, picks the message.
                case MSG_PLAYTYPE_SUCCESS:
                    selectModeBck = selectMode;
                    if(toast == 0) {
                        Toast.makeText(getBaseContext(), R.string.play_success, Toast.LENGTH_SHORT).show();
                    }else if(toast == 1) {
                        Toast.makeText(getBaseContext(), R.string.email_set_ok, Toast.LENGTH_SHORT).show();
                    }
                    break;
                // Only selectMode reverts; the list highlight and playTypeText keep the rejected
                // choice.
                case MSG_PLAYTYPE_FAIL:
                    selectMode = selectModeBck;
                    Toast.makeText(getBaseContext(), R.string.play_fail, Toast.LENGTH_SHORT).show();
                    break;
                default:
                    break;
            }
            return true;
        }
    }

    /**
     * Control clicks, apart from the back and photo buttons, reset cntTitle so the overlay's 25 s
     * hide countdown restarts.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()){
            //返回
            case R.id.left_button:
                MainActivity.needScan = false;
                finish();
                break;
            //照相机
            case R.id.video_take_photo:
                getBitmap();
                // The confirmation is shown by the background thread once the photo is written.
                break;
            // Opening the play-type list closes the action list, so at most one drop-down is
            // visible.
            case R.id.playTypeText:
                Log.e("TAG", "onClick: ----------" + (playTypeLayout.getVisibility() == View.GONE));
                cntTitle = 0;
                if (playTypeLayout.getVisibility() == View.GONE){
                    playTypeLayout.setVisibility(View.VISIBLE);
                    actionList.setVisibility(View.GONE);
                } else {
                    playTypeLayout.setVisibility(View.GONE);
                }

                break;
            //隐藏选择控件
            case R.id.hide_view:
                playTypeLayout.setVisibility(View.GONE);
                titleLayout.setVisibility(View.GONE);
                actionList.setVisibility(View.GONE);
                break;

            case R.id.actionText:
                if (actionList.getVisibility() == View.GONE){
                    actionList.setVisibility(View.VISIBLE);
                    playTypeLayout.setVisibility(View.GONE);
                } else {
                    actionList.setVisibility(View.GONE);
                }
                cntTitle = 0;
                break;
            // Each action button sends its own number in byte 4 of sendActionCmd's frame and then
            // closes the action list.
            case R.id.turn_around:
                cntTitle = 0;
                sendActionCmd(15);
                actionList.setVisibility(View.GONE);
                break;
            case R.id.front_catch:
                cntTitle = 0;
                sendActionCmd(0);
                actionList.setVisibility(View.GONE);
                break;
            case R.id.back_catch:
                cntTitle = 0;
                sendActionCmd(6);
                actionList.setVisibility(View.GONE);
                break;

            default:
                break;
        }
    }

    /**
     * Builds a fixed 7-byte frame in which only byte 4 varies; mode is cast to byte, so values
     * above 255 wrap. E.g. mode 15 gives 55 55 05 06 0F 01 00, which is logged in hex and sent
     * with 20 ms spacing.
     */
    private void sendActionCmd(int mode) {
        byte[] bytes = new byte[7];
        bytes[0] = (byte) 0x55;
        bytes[1] = (byte) 0x55;
        bytes[2] = (byte) 0x05;
        bytes[3] = (byte) 0x06;
        bytes[4] = (byte) mode;
        bytes[5] = (byte) 0x01;
        bytes[6] = (byte) 0x00;
        Log.e("TAG", "sendActionCmd: " + ItonAdecimalConver.bytesToHexString(bytes));
        senCmd(bytes,20);
        Delay.Delay_100();
    }
    /**
     * onDown and onSingleTapUp show the title and restart its countdown; the other callbacks only
     * log, and every boolean callback returns false.
     */
    private GestureDetector.OnGestureListener mOnGestureListener = new GestureDetector.OnGestureListener(){

        @Override
        public boolean onDown(MotionEvent e)
        {
            titleLayout.setVisibility(View.VISIBLE);
            cntTitle = 0;
            return false;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                               float velocityY) {
            return false;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            Log.i("VideoPlay", "onLongPress: " + e.toString());
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
                                float distanceY) {
            Log.i("VideoPlay", "onScroll: " + e1.toString() + ", " + e2.toString());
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

    };

    /**
     * Logs double-tap events only; returning false reports none of them as consumed.
     */
    private GestureDetector.OnDoubleTapListener	mDoubleTapListener = new GestureDetector.OnDoubleTapListener(){

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            Log.i("LOG_TAG", "onDoubleTap: " + e.toString());
            return false;
        }

        @Override
        public boolean onDoubleTapEvent(MotionEvent e) {
            Log.i("LOG_TAG", "onDoubleTapEvent: " + e.toString());
            return false;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            Log.i("LOG_TAG", "onSingleTapConfirmed: " + e.toString());
            return false;
        }

    };

    /**
     * Runs every 50 ms from the first tick on the Timer thread: it ages the overlay counter, posts
     * MSG_SEND_TASK on each tick and MSG_HALF_SECOND on every sixth.
     */
    private void SetTimerTaskShowHide() {
        timerShow.schedule(new TimerTask() {

            @Override
            public void run() {
                if(stopFlag)
                {
                    return ;
                }
                if(titleLayout.getVisibility() == View.VISIBLE)
                {
                    cntTitle ++;
                    // The message is posted on the tick that makes cntTitle 501, about 25 s after
                    // the last reset.
                    if(cntTitle > 500)
                    {
                        Message msg = new Message();
                        msg.what = MSG_HIDE_VIDEO_TITLE;
                        mHandler.sendMessage(msg);
                        cntTitle = 0;
                    }
                }
                else
                    cntTitle = 0 ;

                Message msg = new Message();
                msg.what = MSG_SEND_TASK;
                mHandler.sendMessage(msg);

                timerCnt ++ ;
                // timerCnt reaches 6 on the sixth tick, 6 × 50 ms = 300 ms, and restarts from 0.
                if (timerCnt >= 6) { // 每300MS一次
                    msg = new Message();
                    msg.what = MSG_HALF_SECOND;
                    mHandler.sendMessage(msg);
                    timerCnt = 0;
                }
            }
        }, 0L, 50);
    }

}
