/*
 * Shows the robot's hand-trajectory camera stream in a WebView and drives a gesture-control
 * service on the robot over a WebSocket on port 9090, using JSON commands built by JSONutils for
 * the "hand_gesture" service. onResume loads the stream, opens a fresh socket and, once it
 * connects, sends a mode-enter command; onPause closes the socket and sets stopFlag so the timer
 * goes idle. The switch button sends run or stop commands, and back or the left button sends
 * mode-exit before finishing. A 50 ms Timer counts ticks on its own thread and posts message codes
 * to mHandler, whose MsgCallBack hides the title bar and sends heartbeats on the handler's thread.
 */
package com.Mellador.Pi.Activity.LanderPi;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.Mellador.Pi.MainActivity;
import com.Mellador.Pi.R;
import com.Mellador.Pi.connect.JWebSocketClient;
import com.Mellador.Pi.utils.CalcTool;
import com.Mellador.Pi.utils.DisplayUtils;
import com.Mellador.Pi.utils.JSONutils;
import com.Mellador.Pi.widget.ContactDialog;
import com.Mellador.Pi.widget.GestureTipPromptDialog;
import com.suke.widget.SwitchButton;

import java.io.FileOutputStream;
import java.net.URI;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class LanderPiGestureControlActivity extends Activity implements View.OnClickListener{

    /*
     * url
     */
    private String url;

    /*
     * 设备ip地址
     */
    private String _deviceIp = "";

    /*
     * 设备标识
     */
    private String _deviceId = "";

    // 定义的消息码
    public static final int MSG_HIDE_VIDEO_TITLE = 1;
    /**
     * Codes 1, 2, 3 and 5 are posted from the timer task; 7 and 8 are handled by MsgCallBack to
     * commit or roll back selectMode.
     */
    public static final int MSG_HIDE_HANDSHAKE = 2;
    public static final int MSG_SEND_TASK = 3;
    public static final int MSG_HIDE_ATTITUDE = 4;
    public static final int MSG_HALF_SECOND = 5;
    public static final int MSG_DISTANCE_UPDATA = 6;

    public static final int MSG_PLAYTYPE_SUCCESS = 7;
    public static final int MSG_PLAYTYPE_FAIL = 8;

    /**
     * Counts 50 ms timer ticks and resets at 6, so MSG_HALF_SECOND is posted every 300 ms.
     */
    private int timerCnt = 0;
    /**
     * Counts MSG_HALF_SECOND messages; a heartbeat is sent when it passes 6, that is on every
     * seventh message.
     */
    private int Heartbeat = 0;    //心跳包
    private int selectMode = 0;   //UI
    /**
     * Last confirmed selectMode: MSG_PLAYTYPE_SUCCESS copies selectMode into it and
     * MSG_PLAYTYPE_FAIL restores selectMode from it.
     */
    private int selectModeBck = 0;//modo anterior
    /**
     * Timer ticks since the title bar was last shown or touched; the timer thread increments it
     * and the touch listeners on the UI thread reset it.
     */
    private int cntTitle = 0;    //UI

    private boolean m_TaskFlag;//alterna en cada tick del temporizador
    private Handler mHandler;
    private WebView mVideoView;//web
    private RelativeLayout titleLayout;// UI
    private TextView titleText;
    private SwitchButton switchButton;
    private TextView startFuncTv;
    private TextView tipText;


    private LinearLayout videoLayout;

    private Bitmap bmp;
    private FileOutputStream photofile;

    /**
     * Set in onPause and cleared in onResume; while true each timer tick returns at once, so the
     * counters freeze and no messages are posted.
     */
    private boolean stopFlag = false;

    /**
     * Timer tick counter that posts MSG_HIDE_HANDSHAKE every 101 ticks, about 5 s.
     */
    private int timerURL = 0;
    /**
     * Set in onResume just before the switch is forced off, so the listener skips the stop command
     * for that forced change; the next checked or unchecked event clears it.
     */
    private boolean resumeSetCheck = false;

    /**
     * Service name passed to every JSONutils command builder in this class.
     */
    private String service = "hand_gesture"; //service
    /**
     * Defaults kept when CalcTool returns -1 for the device's camera size.
     */
    private int video_Width  = 640;//resolución de video
    private int video_Height = 400;

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_switch_tipbutton_share_layout);//establecer layout vista
        mHandler = new Handler(new MsgCallBack());//创建handler对象

        Intent intent = getIntent();
        _deviceIp = intent.getStringExtra("deviceip");//obtener deviceid,deviceip
        _deviceId = intent.getStringExtra("deviceid");

        /**
         * annotaion 通过CalcTool.getDeviceCameraWidth获得视频宽高
         */
        video_Width  = CalcTool.getDeviceCameraWidth(_deviceId);
        video_Height = CalcTool.getDeviceCameraHeight(_deviceId);
        // CalcTool signals an unknown size with -1, so each dimension falls back to 640x400 on its
        // own.
        if(video_Width == -1)video_Width = 640;
        if(video_Height == -1)video_Height = 400;

        titleLayout = (RelativeLayout)findViewById(R.id.titleView);//titleView
        mVideoView = findViewById(R.id.video);//控件wevView

        /**
         * Configure la escala inicial de la página:
         * se usa el menor de los factores de escala de alto y de ancho.
         */
        double d1 = MainActivity.screenHigh * 100.0 / video_Height;
        // The width term fits the video into 7/9 of the screen width. Example: a 1080x2340 screen
        // with a 640x400 video gives 1080*100/400 = 270 and 2340*700/5760 ≈ 284.4; the smaller
        // value, 270, becomes the initial scale in percent.
        double d2 = MainActivity.screenWidth * 100.0 * 7 / (video_Width * 9);
        d1 = Math.min(d1, d2);
        mVideoView.setInitialScale((int) d1);

        startFuncTv = (TextView)findViewById(R.id.start_func);//begin function
        startFuncTv.setText(R.string.start);//字符串

        titleText = (TextView)findViewById(R.id.title_text);//titel
        titleText.setText(R.string.gesture_control);//字符串

        videoLayout = findViewById(R.id.video_layout);//video containes layout


        switchButton = (SwitchButton)findViewById(R.id.switch_button);
        // Checking sends the run command with true and unchecking sends it with false, both only
        // while the socket is open, so toggling while disconnected changes only the switch.
        switchButton.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(SwitchButton view, boolean isChecked)
            {
                if (isChecked)      //判断按钮是否被选择
                {
                    // 控制
                    if(client != null && client.isOpen())
                    {
                        String str = JSONutils.sendRunning(service,true);
                        client.send(str);
                        Toast.makeText(LanderPiGestureControlActivity.this.getBaseContext(),R.string.start_control,Toast.LENGTH_SHORT).show();

                    }

                    resumeSetCheck = false;
                }
                else
                {
                    // Swallows the one unchecked event caused by onResume's setChecked(false), so
                    // resuming never sends a stop command.
                    if(resumeSetCheck)
                    {
                        resumeSetCheck = false;
                        return;
                    }
                    if(client != null && client.isOpen())
                    {
                        // 暂停控制
                        String str = JSONutils.sendRunning(service,false);
                        client.send(str);
                        Toast.makeText(LanderPiGestureControlActivity.this.getBaseContext(),R.string.stop_control,Toast.LENGTH_SHORT).show();

                    }
                }
            }
        });

        setVideoViewTouch();




        // Scheduled once per activity instance; the same Timer keeps running across pause and
        // resume and is cancelled only in onDestroy.
        SetTimerTaskShowHide();
    }

    // Gestion de la recreación de actividad
    @Override
    protected void onResume()
    {
		url = "http://";
		url += _deviceIp;
		// The stream address is rebuilt on each resume from the device IP, port 8080 and the
		// hand_trajectory image topic.
		url += ":8080/stream?topic=/hand_trajectory/image_result";
        mVideoView.loadUrl(url);
        stopFlag = false;
		final URI uri = URI.create("ws://" + _deviceIp +":9090");

        resumeSetCheck = true;
        switchButton.setChecked(false);

        // A new client is created on each resume because onPause closes and drops the previous
        // one; incoming messages are only logged.
        client = new JWebSocketClient(uri) {

            @Override
            public void onMessage(String message) {
                Log.e("JWebSClientService", message);


            }

        };

        // The thread keeps its own reference so that after connecting it can tell whether client
        // has since been replaced or cleared.
        final JWebSocketClient wsClient = client;
        new Thread("sendThread")
        {
            public void run()
            {
                try
                {
                    // connectBlocking waits for the handshake, so it runs off the UI thread; the
                    // identity check below skips mode-enter if onPause ran in the meantime.
                    wsClient.connectBlocking();
                    //判断是否打开了建立连接
                    if(wsClient.isOpen() && wsClient == client){
                        //发送进入手势模式

                        String str = JSONutils.modeEnter(service);
                        wsClient.send(str);
                        Thread.sleep(100);
                    }

                }catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();

        super.onResume();
    }

    @Override
    protected void onPause()
    {
        // Closing here pairs with the new connection that each onResume opens.
        disconnectAllSocket();
        stopFlag = true;

        super.onPause();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
    }

    @Override
    protected void onDestroy()
    {
        // Blanks the page and clears the cache before destroying the WebView so the stream stops
        // loading; the field is nulled afterwards.
        mVideoView.loadDataWithBaseURL(null,"", "text/html", "utf-8",null);
        mVideoView.clearCache(true);
        mVideoView.destroy();
        mVideoView = null;
        // Cancelling the timer and dropping queued messages keeps any later tick or handler
        // callback from touching views after destruction.
        timerShow.cancel();
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }



    /**
     * annotaion  establecer el evento de toque: al tocar el video aparece el cuadro de título/transmitir/compartir
     */
    public void setVideoViewTouch()
    {
        // Both listeners return true and so consume the touch, which keeps the views' own touch
        // handling from running; each touch shows the title bar and restarts its 25 s hide
        // countdown.
        videoLayout.setOnTouchListener(new View.OnTouchListener()
        {

            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                titleLayout.setVisibility(View.VISIBLE);
                cntTitle = 0;
                return true;
            }

        });
        mVideoView.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                titleLayout.setVisibility(View.VISIBLE);
                cntTitle = 0;
                return true;
            }

        });

    }

    // conexión websocket
    JWebSocketClient client;

    private void disconnectAllSocket()
    {
        try{
            if(client != null){
                client.close();
            }
        }catch (Exception e){
            e.printStackTrace();
        }finally {
            // Nulling in finally, even when close throws, makes every isOpen guard skip sending
            // and makes the connect thread's identity check fail.
            client = null;
        }
    }

    /**
     * Builds a call_service JSON request to /hand_gesture/set_running with args.data set to enable
     * and sends it only while the socket is open; JSON errors are ignored.
     */
    public void sendRunningCmd(boolean enable)
    {
        JSONObject post = new JSONObject();
        try {
            post.put("op", "call_service");
            post.put("service", "/hand_gesture/set_running");
            JSONObject args=new JSONObject();
            args.put("data", enable);
            post.put("args", args);
            System.out.println(post.toString());
            if(client != null && client.isOpen()){
                client.send(post.toString());
            }
        }catch (Exception e){

        }
    }


    /**
     * Publishes an absolute head pose with rotation (0, 0.3, 0) and a 0.5 duration to the
     * controller topic, sent only while the socket is open.
     */
    public void sendRestHeadCmd()
    {
        JSONObject post = new JSONObject();
        try {
            post.put("op", "publish");
            post.put("topic", "/hiwonder_controller/set_head_absolute");
            JSONObject args=new JSONObject();

            JSONObject rotation=new JSONObject();
            rotation.put("x",0.0);
            rotation.put("y",0.3);
            rotation.put("z",0.0);
            args.put("rotation",rotation);
            args.put("duration", 0.5);
            post.put("msg", args);
            Log.i("hiwonder3",post.toString());
            if(client != null && client.isOpen()){
                client.send(post.toString());
            }
        }catch (Exception e){
        }
    }
    /**
     * Sends mode-exit before finishing so the robot leaves gesture mode; with a closed socket the
     * activity just finishes.
     */
    @Override
    public void onBackPressed()
    {
        if(client != null && client.isOpen())
        {
            String str = JSONutils.modeExit(service);
            client.send(str);
        }
        finish();
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onClick(View v)
    {
        // left_button repeats the back-press behaviour; video_take_photo reports
        // MainActivity.photofile_path on a successful save.
        switch(v.getId())
        {
            case R.id.left_button:
            {
                if(client != null && client.isOpen())
                {
                    String str = JSONutils.modeExit(service);
                    client.send(str);
                }
                finish();
            }
            break;
            case R.id.contact_button:
            {
                ContactDialog.createDialog(getFragmentManager());
            }
            break;
            case R.id.hide_view:
                titleLayout.setVisibility(View.GONE);
                break;
            case R.id.tip_btn:
            {
                GestureTipPromptDialog.createDialog(getFragmentManager(), 2);
            }
            break;
            case R.id.video_take_photo://foto
            {
                if(DisplayUtils.getBitmap(mVideoView))
                {
                    Toast.makeText(this.getBaseContext(),getString(R.string.video_take_photo_text) + MainActivity.photofile_path,Toast.LENGTH_LONG).show();
                }
                else
                {
                    Toast.makeText(this.getBaseContext(),R.string.save_photo_fail,Toast.LENGTH_LONG).show();
                }

            }
            break;
            default:
                break;
        }

    }

    /**
     * annotaion Establecer tarea periódica, se ejecuta cada 50 ms
     */
    Timer timerShow = new Timer();
    /**
     * Runs immediately and then every 50 ms on the Timer's thread, so it posts messages to
     * mHandler for view changes instead of changing views itself. Timings: the title hides after
     * 501 ticks (about 25 s), MSG_HALF_SECOND fires every 6 ticks (300 ms) and MSG_HIDE_HANDSHAKE
     * every 101 ticks.
     */
    private void SetTimerTaskShowHide()
    {
        timerShow.schedule
        (
                new TimerTask()
                {

                    @Override
                    public void run()
                    {
                        if(stopFlag)
                        {
                            return;
                        }

                        if(titleLayout.getVisibility() == View.VISIBLE)
                        {
                            cntTitle ++;
                            // More than 500 ticks of 50 ms, about 25 s without a touch, hides the
                            // title.
                            if(cntTitle> 500)
                            {
                                Message m = new Message();
                                m.what = MSG_HIDE_VIDEO_TITLE;
                                mHandler.sendMessage(m);
                                cntTitle = 0;
                            }
                        }
                        else
                        {
                            cntTitle = 0;
                        }

                        Message m = new Message();
                        m.what = MSG_SEND_TASK;//3
                        mHandler.sendMessage(m);

                        timerCnt++;
                        if(timerCnt >= 6)
                        {
                            Message mm = new Message();
                            mm.what = MSG_HALF_SECOND;//5
                            mHandler.sendMessage(mm);

                            timerCnt = 0;
                        }

                        timerURL = timerURL + 1;
                        if(timerURL > 100)
                        {
                            Message mm = new Message();
                            mm.what = MSG_HIDE_HANDSHAKE;//2
                            mHandler.sendMessage(mm);

                            timerURL = 0;
                        }

                    }

                },
                0,
                50
        );
    }

    /**
     * annotaion Crea una clase interna MsgCallBack que implementa la interfaz Handler.Callback
     */
    class MsgCallBack implements Handler.Callback
    {
        @Override
        public boolean handleMessage(Message msg)
        {
            // Runs on the looper that mHandler was created on in onCreate and returns true for
            // every code, marking the message handled.
            switch(msg.what)
            {
                /**
                 * annotaion MSG_HIDE_VIDEO_TITLE//1: eliminar la información del video después del tiempo de espera
                 */
                    case MSG_HIDE_VIDEO_TITLE:
                    {   // esconder
                    titleLayout.setVisibility(View.GONE);
                }
                break;
                case MSG_HIDE_HANDSHAKE:
                {
                }
                break;
                /**
                 * annotaion MSG_SEND_TASK//3: alternar el valor de m_TaskFlag
                 */
                case MSG_SEND_TASK:
                {
                    m_TaskFlag = !m_TaskFlag;
                }
                break;
                case MSG_HALF_SECOND:
                {
                    // On the seventh 300 ms message, about every 2.1 s, a heartbeat is sent if the
                    // socket is open, and the count restarts either way.
                    Heartbeat++;
                    if(Heartbeat > 6)
                    {
                        if(client != null && client.isOpen())
                        {
                            client.send(JSONutils.sendHeartBeat(service));
                        }
                        Heartbeat = 0;

                    }


                }
                break;
                case MSG_DISTANCE_UPDATA:
                {

                }
                break;
                case MSG_PLAYTYPE_SUCCESS:
                {
                    selectModeBck = selectMode;

                }
                break;
                case MSG_PLAYTYPE_FAIL:
                {
                    selectMode = selectModeBck;
                }
                break;
                default:
                    break;
            }

            return true;
        }
    }


}
