/*
 * Streams the device camera into a WebView and drives six joint topics of an arm over a WebSocket.
 * Dragging one of three joint images makes computeAngle turn the touch into an angle around a
 * pivot kept in a CircleElement_FPV; startRotateAnimate then rotates the image, and its end
 * callback sends the angle in radians. The plus and minus buttons step three other joints by 2
 * degrees in SteeringInstructions, and the 50 ms timer repeats the step during a long press. The
 * drag handlers, the animator callbacks and the timer share the last angles (agle_old_1..3),
 * isAnimating, isClockwise, isInLimitArea and the points list. The circle elements are built at
 * the first window focus, after layout; the socket is opened on a background thread in onCreate
 * and closed in onDestroy.
 */
package com.Mellador.Pi.Activity.ARM.ArmPiFPV;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.Mellador.Pi.GuidanceAtivity;
import com.Mellador.Pi.MainActivity;
import com.Mellador.Pi.R;
import com.Mellador.Pi.connect.JWebSocketClient;
import com.Mellador.Pi.utils.CircleElement_FPV;
import com.Mellador.Pi.utils.DisplayUtils;
import com.Mellador.Pi.utils.JSONutils;
import com.Mellador.Pi.utils.Parameters;
import com.Mellador.Pi.widget.ContactDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Also serves as its own touch and click listener: onClick dispatches on the view id, and onTouch
 * only logs.
 */
public class ArmPi_FPV_Control_Activity extends Activity implements View.OnTouchListener, View.OnClickListener {
    // 隐藏标题栏
    public static final int MSG_HIDE_VIDEO_TITLE = 1;
    /**
     * Message codes posted to mHandler. MsgCallBack acts only on MSG_HIDE_VIDEO_TITLE and
     * MSG_DISTANCE_UPDATA. The timer also posts MSG_SEND_TASK, MSG_PLAYTYPE_FAIL and
     * MSG_TWO_SECOND, and those fall to its default branch.
     */
    public static final int MSG_HIDE_HANDSHAKE = 2;
    //发送任务
    public static final int MSG_SEND_TASK = 3;
    public static final int MSG_HIDE_ATTITUDE = 4;
    public static final int MSG_TWO_SECOND = 5;
    //长按加减更新
    public static final int MSG_DISTANCE_UPDATA = 6;
    public static final int MSG_PLAYTYPE_SUCCESS = 7;
    public static final int MSG_PLAYTYPE_FAIL = 8;

    /**
     * The drag handlers go on only when the computed absolute angle is at least 2 degrees from the
     * joint's starting direction. A touch within 1 degree of straight up is therefore ignored.
     */
    private static final int JUDGE_VALID_ANGLE = 2;         //有效角度
    /**
     * In pixels. Small moves are measured from the last accepted touch point, not from the
     * previous event, so they add up until one of them reaches 2 px.
     */
    private static final int JUDGE_VALID_MOVE_LENGTH = 2;   //有效移动距离
    /**
     * Lower bound for joint 3. It applies only when the last stored angle has gone past it, and
     * the next accepted move is then pinned to it.
     */
    private static final int DEFINITE_ANGLE_3_LEFT = -90;   //3号舵机向左的极限角度
    /**
     * Pivot of each joint image, as fractions of its measured width and height. initCircleElement
     * uses them to place the on-screen pivot, and setPivotX/Y use them to rotate about the same
     * point. For a 80x200 view, joint 1's pivot is 40 px across and 170 px down.
     */
    private static final float STEERING_ENGINE_1_CENTER_WIDTH = 0.5f;   //幅宽
    private static final float STEERING_ENGINE_1_CENTER_HEIGHT = 0.85f; //高度
    private static final float STEERING_ENGINE_2_CENTER_WIDTH = 0.5f;   //幅宽
    private static final float STEERING_ENGINE_2_CENTER_HEIGHT = 0.95f; //高度
    private static final float STEERING_ENGINE_3_CENTER_WIDTH = 0.5f;   //幅宽
    private static final float STEERING_ENGINE_3_CENTER_HEIGHT = 0.95f; //高度

    /**
     * Created in onCreate on the UI thread, so it runs MsgCallBack there even for messages posted
     * by the timer thread.
     */
    private Handler mHandler;

    private WebView mVideoView;

    /**
     * Both come from the intent extras. The stream and snapshot URLs use _deviceIp, while the
     * socket address uses Parameters.ArmPi_FPV_ip. An id containing "1.0" picks the _s variants of
     * every JSONutils command.
     */
    private String _deviceIp = "";
    private String _deviceId = "";

    private String url;
    /**
     * Counts timer ticks and posts MSG_TWO_SECOND on every fourth one.
     */
    private int Heartbeat = 0;

    private LinearLayout videoLayout;

    /**
     * Counts timer ticks while the title bar is visible. Touching the video and each button step
     * reset it to 0; after 500 ticks the title is hidden.
     */
    private int cntTitle = 0;
    private RelativeLayout titleLayout;
    /**
     * Cancelled in onDestroy before the WebView is torn down.
     */
    Timer timerShow = new Timer(); //计时器，每50ms执行一次
    /**
     * Set true in onPause and never cleared in this class. After the first pause, every timer tick
     * returns at once, and the connect thread skips its initial sends if it opens later.
     */
    private boolean stopFlag = false;
    private Vibrator mVibrator;     //震动

    /**
     * Indexed 0..2 per stepped joint. tv holds each joint's angle in degrees as text, and
     * SteeringInstructions parses it back, so it must always be an integer string.
     */
    private Button[] leftBtn = new Button[3];
    private Button[] rightBtn = new Button[3];
    private TextView[] tv = new TextView[3];

    /**
     * 255 means no button. The touch handlers always set the other one to 255, so at most one of
     * idPlus and idMinus names a joint.
     */
    private int idPlus = 255;
    private int idMinus = 255;
    /**
     * Both are incremented before their checks against 1, so each of their branches fires on every
     * tick.
     */
    private int timerCnt = 0;
    private int timerCnt1 = 0;

    /**
     * Set when a step lands exactly on the cap or floor. While set, steps in that direction send
     * no command. They are shared by all three stepped joints, and a step that stays inside the
     * range clears both.
     */
    boolean limit_Plus = false;            //增加
    boolean limit_Minus = false;           //减少

    private RelativeLayout rl_1;
    private RelativeLayout rl2;
    private RelativeLayout rl3;

    private Button bt2;
    private LinearLayout videoll1;

    private ImageButton video_take_photo;

    /**
     * Drag bounds in degrees for joints 1 and 2. DEFINITE_ANGLE_3_RIGHT is replaced in
     * initCircleElement by a value worked out from the layout.
     */
    private int DEFINITE_ANGLE_1_RIGHT = 102;  //向右到此角度震动提醒
    private int DEFINITE_ANGLE_1_LEFT = -110;    //向左到此角度震动提醒
    private int DEFINITE_ANGLE_2_RIGHT = 120;
    private int DEFINITE_ANGLE_2_LEFT = -120;
    private int DEFINITE_ANGLE_3_RIGHT = 90;

    /**
     * Duration in ms is the drag length in px times 1.5, so a 10 px move animates for 15 ms. Each
     * rotation also starts 5 ms after it is requested.
     */
    private final static float ANIMATE_TIME_COEFFICIENT = 1.5f;//动画时间系数 ,越大,动画速度越慢
    private final static int ANIMATE_DELAY_TIME = 5;//动画延迟时间,越小,动画反馈越快
    private int animate_duration_time = 1000;//动画时间
    /**
     * The rotation started last. The update listener pauses it through this field.
     */
    private ObjectAnimator objectAnimator;

    /**
     * True from the start of a drag rotation until it ends or is paused in the limit area. Every
     * drag handler ignores ACTION_MOVE while it is true.
     */
    boolean isAnimating = false;
    int[] iv1Location = new int[2];
    int[] rl2Location = new int[2];
    int[] rl3Location = new int[2];

    /**
     * Set by judgeMoveDirection in every drag handler. It is shared by all three joints and read
     * again by the animation callbacks.
     */
    private boolean isClockwise = true; //判断角度变化 正顺逆
    //限位区域rlLimitArea
    private RelativeLayout rlLimitArea;
    //判断坐标
    private Point pointLimitArea;
    //标识是否进入限制区域
    private boolean isInLimitArea = false;
    //抬起时重置
    List<Point> points = new ArrayList<>();

    //圆心的坐标
    CircleElement_FPV circleElement1;
    /**
     * All three stay null until the first window focus, so the code that reads them (servosCenter,
     * computeAngle) needs layout to have finished.
     */
    CircleElement_FPV circleElement2;
    CircleElement_FPV circleElement3;
    /**
     * Set in the animation end callback to the final angle sent and the tab of the joint that sent
     * it.
     */
    int Angle = 0;
    int Tab_id = 0;
    //屏幕宽
    int screenWidth;
    //屏幕高
    int screenHeight;
    //WebSocket连接地址
    URI uri = URI.create("ws:" +
            "//" + Parameters.ArmPi_FPV_ip+
            ":9090");

    /**
     * Replies from the device are only logged; nothing in this class reads them. The field is set
     * to null in onDestroy, so every send first checks that it is non-null and open.
     */
    JWebSocketClient client = new JWebSocketClient(uri) {
        @Override
        public void onMessage(String message) {
            Log.e("JWebSClientService", message);
        }
    };

    /**
     * Topics for the six joints. Dragging iv_1 sends on Steering3, rl2 on Steering4 and rl3 on
     * Steering5. The stepped buttons at index 0, 1 and 2 send on Steering1, Steering2 and
     * Steering6.
     */
    private String Steering1 = "/r_joint_controller/command_duration";
    private String Steering2 = "/joint5_controller/command_duration";
    private String Steering3 = "/joint4_controller/command_duration";
    private String Steering4 = "/joint3_controller/command_duration";
    private String Steering5 = "/joint2_controller/command_duration";
    private String Steering6 = "/joint1_controller/command_duration";



    /**
     * Degrees are sent as radians, PI * degrees / 180. For example, 30 degrees gives the string
     * "0.5235987755982988".
     */
    private double PI = Math.PI;
    /**
     * Tracks whether videoll1 is shown. bt_2 flips it together with the button label.
     */
    private boolean Switch = false;
    /**
     * Last angle in degrees for each dragged joint. Each accepted move changes it by at most 3
     * degrees for joint 1 and 2 degrees for joints 2 and 3. onResume and the reset button set them
     * back to 0.
     */
    private int agle_old_1 = 0;
    private int agle_old_2 = 0;
    private int agle_old_3 = 0;
    //长按时x，y，时间
    int actionDownX, actionDownY;
    /**
     * Shared by all six step buttons, since only one is expected to be pressed at a time.
     */
    long timeDown, timeMove;
    /**
     * Lets ACTION_UP or CANCEL perform a step only after an ACTION_DOWN on one of the step
     * buttons.
     */
    boolean Press;

    boolean isLongClick;

    String TAG = "armpi";

    /**
     * Screen positions of iv_1 (ax, ay) and iv_2 (bx, by), refreshed on each drag move and tested
     * against the limit point.
     */
    private int ax = 0 ;
    private  int ay = 0;
    private  int bx = 0;
    private  int by = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_armpi_fpv_control);
        //初始化句柄
        mHandler = new Handler(new MsgCallBack());
        //连接
        // The handshake runs off the UI thread, so a slow or unreachable robot does not freeze the
        // screen. onResume sends only while the socket is open, so once it opens the same
        // Into_Control messages and returns to zero go out here, on the UI thread after onCreate
        // has set _deviceId. A failure is only printed, and every send is then skipped.
        final JWebSocketClient c = client;
        new Thread() {
            public void run() {
                try {
                    if (c.connectBlocking()) {
                        runOnUiThread(() -> {
                            if (stopFlag) return;
                            String[] topics = {Steering1, Steering2, Steering3, Steering4, Steering5, Steering6};
                            for (String topic : topics) c.send(JSONutils.Into_Control(topic));
                            for (String topic : topics) {
                                c.send(_deviceId.contains("1.0") ? JSONutils.Into_Control_parameter_back_s(topic, "0.0")
                                        : JSONutils.Into_Control_parameter_back(topic, "0.0"));
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
        //震动
        mVibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        //视频画面
        mVideoView = (WebView) findViewById(R.id.video);
        // The initial scale is the smaller of the two percentages. For a 1080-high and 2340-wide
        // screen, Scaling is 225.0 and Scaling1 is about 274.2, so the page opens at 225%.
        double Scaling = GuidanceAtivity.screenHigh * 100.0 / 480.0;
        double Scaling1 = GuidanceAtivity.screenWidth * 100.0 * 3.0 / 2560.0;
        mVideoView.setInitialScale((int)Math.min(Scaling,Scaling1));
        titleLayout = (RelativeLayout) findViewById(R.id.titleView); //获取对应ID的布局文件
        videoLayout = (LinearLayout) findViewById(R.id.video_layout); //获取对应ID的布局文件

        rl_1 = (RelativeLayout) findViewById(R.id.rl_1);

        bt2 = (Button) findViewById(R.id.bt_2);
        videoll1 = (LinearLayout) findViewById(R.id.videoll1);

        video_take_photo = (ImageButton) findViewById(R.id.video_take_photo);

        // Index 1 pairs ibtn_right2 with the plus role and ibtn_left2 with the minus role, the
        // reverse of rows 0 and 2.
        leftBtn[0] = (Button) findViewById(R.id.ibtn_left1);
        leftBtn[1] = (Button) findViewById(R.id.ibtn_right2);
        leftBtn[2] = (Button) findViewById(R.id.ibtn_left3);
        rightBtn[0] = (Button) findViewById(R.id.ibtn_right1);
        rightBtn[1] = (Button) findViewById(R.id.ibtn_left2);
        rightBtn[2] = (Button) findViewById(R.id.ibtn_right3);
        tv[0] = (TextView) findViewById(R.id.tv1);
        tv[1] = (TextView) findViewById(R.id.tv2);
        tv[2] = (TextView) findViewById(R.id.tv3);

        // leftBtn buttons step up. ACTION_DOWN picks the joint, ACTION_UP performs one step, and
        // an ACTION_MOVE more than 500 ms after the down sets isLongClick so the timer repeats
        // steps. Because Press stays true, releasing after a long press still adds one final step.
        for(int i = 0; i<leftBtn.length; i++){
            // A separate copy per pass, so each listener keeps its own joint index.
            int index = i;
            leftBtn[i].setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {

                    switch(motionEvent.getAction()){
                        case MotionEvent.ACTION_DOWN:
                            timeDown = System.currentTimeMillis();
                            isLongClick = false;
                            idPlus = index;
                            idMinus = 255;
                            timerCnt = 0;
                            Press = true;
                            break;
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL:
                            if(Press){
                            SteeringInstructions();}
                            Press = false;
                            idPlus = 255;
                            isLongClick = false;
                            break;
                        case MotionEvent.ACTION_MOVE:
                            timeMove = System.currentTimeMillis();
                            // A long press is noticed only when a move event arrives after 500 ms.
                            // Each such event also restarts timerCnt.
                            if ((timeMove - timeDown) > 500){//按下超过500ms视为长按
                                isLongClick = true;
                                idPlus = index;
                                idMinus = 255;
                                timerCnt = 0;
                            }
                            break;
                    }
                    // Returning false leaves the event unconsumed, so the button's own
                    // pressed-state handling still runs.
                    return false;
                }
            });
        }

        // rightBtn buttons step down in the same way, using idMinus.
        for(int i = 0; i<rightBtn.length; i++){
            int index = i;
            rightBtn[i].setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {

                    switch(motionEvent.getAction()){
                        case MotionEvent.ACTION_DOWN:
                            timeDown = System.currentTimeMillis();
                            isLongClick = false;
                            idPlus = 255;
                            idMinus = index;
                            timerCnt = 0;
                            Press = true;
                            break;
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL:
                            if(Press){
                                SteeringInstructions();}
                            Press = false;
                            idMinus = 255;
                            isLongClick = false;
                            break;
                        case MotionEvent.ACTION_MOVE:
                            timeMove = System.currentTimeMillis();
                            if ((timeMove - timeDown) > 500){//按下超过500ms视为长按
                                isLongClick = true;
                                idMinus = index;
                                idPlus = 255;
                                timerCnt = 0;
                            }
                            break;
                    }
                    return false;
                }
            });
        }

        // iv_1 rotates itself, but drags on iv_2 and iv_3 rotate their containers rl2 and rl3.
        iv_1 = (ImageView) findViewById(R.id.iv_1);
        iv_2 = (ImageView) findViewById(R.id.iv_2);
        iv_3 = (ImageView) findViewById(R.id.iv_3);

        rl2 = (RelativeLayout) findViewById(R.id.rl_2);
        rl3 = (RelativeLayout) findViewById(R.id.rl_3);

        iv_1.setOnTouchListener(ontouchListener1);
        iv_2.setOnTouchListener(ontouchListener2);
        iv_3.setOnTouchListener(ontouchListener3);

        // Its top-left corner becomes pointLimitArea, the point all limit-area checks compare
        // against.
        rlLimitArea = (RelativeLayout) findViewById(R.id.iv_limit_area);

        //获取上一个界面传递的Ip和Id
        Intent intent = getIntent();
        _deviceIp = intent.getStringExtra("deviceip");
        _deviceId = intent.getStringExtra("deviceid");


        // Views and listeners must exist before the timer starts, because its first tick runs
        // right away and reads titleLayout.
        setVideoViewTouch();

        Set_rl_1ViewTouch();

        SetTimerTaskShowHide();
    }

    @Override
    protected void onPause() {
        // The timer and the connect callback read stopFlag to stop work while the activity is in
        // the background.
        stopFlag = true;
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // The timer is cancelled first, so no tick reads views after they are torn down. The blank
        // page is loaded before destroy, which stops the stream, and queued handler messages are
        // dropped.
        timerShow.cancel();
        mVideoView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
        mVideoView.clearCache(true);
        mVideoView.destroy();
        mVideoView = null;
        mHandler.removeCallbacksAndMessages(null);
        // Closes the socket and sets client to null, only when the screen is destroyed.
        disconnectAllSocket();
        super.onDestroy();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Views report size and screen position only after layout, so all three circle elements
        // are built once, from the on-screen pose at the first focus gain.
        if (hasFocus && circleElement1 == null) {
            initCircleElement();
        }
    }

    //初始化转动圆心坐标及初始化坐标
    private void initCircleElement(){
        //获取舵机图片对象
        int circleElementRadius;
        // Builds the three joint models from where the views sit on screen right now. Each pivot
        // is the view's top-left corner plus the pivot fractions of its size, and each initial
        // point is the top centre. Example: iv_1 at (100,400) and 80x200 gives pivot (140,570),
        // radius 170 and initial point (140,400).
        iv_1.getLocationOnScreen(iv1Location);
        int width;
        int height;
        int initial_x;
        int initial_y;
        //舵机1圆心坐标（知道图片的左上角坐标）
        width = iv_1.getMeasuredWidth();
        height = iv_1.getMeasuredHeight();
        int dot_x = (int) (iv1Location[0] + width * STEERING_ENGINE_1_CENTER_WIDTH);
        int dot_y = (int) (iv1Location[1] + height * STEERING_ENGINE_1_CENTER_HEIGHT);
        //半径：圆心到图片顶部的距离
        circleElementRadius = (int) (height * STEERING_ENGINE_1_CENTER_HEIGHT);
        //舵机1初始坐标，即竖直向上的坐标（知道图片的顶部中间坐标）
        initial_x = (int) (iv1Location[0] + width * STEERING_ENGINE_1_CENTER_WIDTH);
        initial_y = iv1Location[1];
        // Joint 1 passes the pivot-to-top distance for both size arguments and starts at angle 0.
        circleElement1 = new CircleElement_FPV(1, circleElementRadius, circleElementRadius, new Point(dot_x, dot_y), new Point(initial_x, initial_y), 0);


        //舵机2圆心坐标
        int last_dot_x = dot_x;
        int last_dot_y = dot_y;
        rl2.getLocationOnScreen(rl2Location);
        width = rl2.getMeasuredWidth();
        height = rl2.getMeasuredHeight();
        dot_x = (int) (rl2Location[0] + width * STEERING_ENGINE_2_CENTER_WIDTH);
        dot_y = (int) (rl2Location[1] + height * STEERING_ENGINE_2_CENTER_HEIGHT);
        //节长：与舵机1圆心的距离
        circleElementRadius = (int) Math.sqrt(Math.pow((last_dot_x - dot_x), 2) + Math.pow((last_dot_y - dot_y), 2));
        //舵机2初始坐标，即竖直向上的坐标
        initial_x = dot_x;
        initial_y = rl2Location[1];
        // Unlike joints 1 and 3, joint 2 passes its full measured height as the first size.
        circleElement2 = new CircleElement_FPV(2, height, circleElementRadius, new Point(dot_x, dot_y), new Point(initial_x, initial_y), 0);


        //舵机3圆心坐标
        last_dot_x = dot_x;
        last_dot_y = dot_y;
        rl3.getLocationOnScreen(rl3Location);
        width = rl3.getMeasuredWidth();
        height = rl3.getMeasuredHeight();
        dot_x = (int) (rl3Location[0] + width * STEERING_ENGINE_3_CENTER_WIDTH);
        dot_y = (int) (rl3Location[1] + height * STEERING_ENGINE_3_CENTER_HEIGHT);
        //节长：与舵机2圆心的距离
        circleElementRadius = (int) Math.sqrt(Math.pow((dot_x - last_dot_x), 2) + Math.pow((dot_y - last_dot_y), 2));
        //舵机3初始坐标，即竖直向上的坐标
        initial_x = (int) (rl3Location[0] + width * STEERING_ENGINE_3_CENTER_WIDTH);
        initial_y = rl3Location[1];
        circleElement3 = new CircleElement_FPV(3, (int) (height * STEERING_ENGINE_3_CENTER_HEIGHT), circleElementRadius, new Point(dot_x, dot_y), new Point(initial_x, initial_y), 0);

        //限制圈数据
        int[] arr = new int[2];
        rlLimitArea.getLocationOnScreen(arr);
        //判断点
        pointLimitArea = new Point(arr[0], arr[1]);

        //判断3号舵机右转角度
        //向量1：参考向量（3号舵机图片半宽, -节长）
        Point point1 = new Point(
                (int) (iv_3.getMeasuredWidth() * STEERING_ENGINE_3_CENTER_WIDTH),
                -circleElement3.getNodeLength()
        );
        //向量2：3号舵机的圆心坐标 -> 限制区域的判断点
        Point point2 = new Point((pointLimitArea.x - circleElement3.getDotCoordinates().x), (pointLimitArea.y - circleElement3.getDotCoordinates().y));
        //两向量夹角加3°作为3号舵机向右的极限角度
        DEFINITE_ANGLE_3_RIGHT = (int) Math.toDegrees(Math.acos((point1.x * point2.x + point1.y * point2.y) / (Math.sqrt((point1.x * point1.x) + (point1.y * point1.y)) * Math.sqrt((point2.x * point2.x) + (point2.y * point2.y))))) + 3;
        Log.e(TAG, "onWindowFocusChanged: 角度：" + DEFINITE_ANGLE_3_RIGHT);
    }

    /**
     * Animates all three joint views back to rotation 0 over 500 ms, using the same pivots as the
     * drags. AnimatorSet runs iv_1's animation after both of the others, which start together.
     * When the set ends, initCircleElement builds fresh elements at angle 0 from the reset layout.
     * All three circle elements must be non-null before this is called.
     */
    private void servosCenter(){
        ObjectAnimator animator1 = ObjectAnimator.ofFloat(rl3,"rotation", circleElement3.getAfterAngle(),0);
        rl3.setPivotX(rl3.getMeasuredWidth() * STEERING_ENGINE_3_CENTER_WIDTH);
        rl3.setPivotY(rl3.getMeasuredHeight() * STEERING_ENGINE_3_CENTER_HEIGHT);
        ObjectAnimator animator2 = ObjectAnimator.ofFloat(rl2,"rotation", circleElement2.getAfterAngle(),0);
        rl2.setPivotX(rl2.getMeasuredWidth() * STEERING_ENGINE_2_CENTER_WIDTH);
        rl2.setPivotY(rl2.getMeasuredHeight() * STEERING_ENGINE_2_CENTER_HEIGHT);
        ObjectAnimator animator3 = ObjectAnimator.ofFloat(iv_1,"rotation",circleElement1.getAfterAngle(),0);
        iv_1.setPivotX(iv_1.getMeasuredWidth() * STEERING_ENGINE_1_CENTER_WIDTH);
        iv_1.setPivotY(iv_1.getMeasuredHeight() * STEERING_ENGINE_1_CENTER_HEIGHT);
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.play(animator3).after(animator2).after(animator1);
        animatorSet.setDuration(500);
        animatorSet.start();
        // The listener is added after start(), but the set runs for 500 ms, so its end callback
        // still fires.
        animatorSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animationBase) {

            }

            @Override
            public void onAnimationEnd(Animator animationBase) {
                initCircleElement();
            }

            @Override
            public void onAnimationCancel(Animator animationBase) {

            }

            @Override
            public void onAnimationRepeat(Animator animationBase) {

            }
        });
    }
    private ImageView iv_1;
    private ImageView iv_2;
    private ImageView iv_3;

    /**
     * Drag handler for joint 1. Each accepted move works out a target angle, keeps it within 3
     * degrees of the last one, and starts a rotation; the device command is sent when the rotation
     * ends. Returning true keeps MOVE and UP events coming to this view.
     */
    View.OnTouchListener ontouchListener1 = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    actionDownX = (int) event.getRawX();
                    actionDownY = (int) event.getRawY();
                    points.add(new Point(actionDownX, actionDownY));
                    Log.e("armpi", "onTouch: ACITON_DOWN ------------");
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (!isAnimating) {
                        int moveLength;         //滑动的距离
                        int moveAngle;          //滑动的角度
                        int[] arr = new int[2];
                        iv_1.getLocationOnScreen(arr);
                        ax = arr[0];
                        ay = arr[1];
                        //限制圈数据
                        int[] arrlimit = new int[2];
                        rlLimitArea.getLocationOnScreen(arrlimit);
                        Log.d("niubility舵机12qqq", "ax1 = : " + ax + "    ay1" + ay);
                        Log.d("niubility舵机12qqq", "lx1 = : " + arrlimit[0] + "    ly1" + arrlimit[1]);
                        int moveCoordinateX = (int) event.getRawX();
                        int moveCoordinateY = (int) event.getRawY();
                        Point point = new Point(moveCoordinateX, moveCoordinateY);
                        // ACTION_DOWN always adds a point first, so the list is never empty during
                        // a gesture that starts here.
                        final Point pointOld = points.get(points.size() - 1);
                        moveLength = (int) Math.sqrt(Math.pow((pointOld.x - point.x), 2) + Math.pow((pointOld.y - point.y), 2));
                        if (moveLength >= JUDGE_VALID_MOVE_LENGTH) {//如果大于有效移动距离
                            moveAngle = computeAngle(circleElement1, moveCoordinateX, moveCoordinateY);
                            // The target must be at least 2 degrees off vertical, and the last
                            // angle must still be within -110..102. Otherwise the else branch
                            // pulls agle_old_1 back to the bound it passed.
                            if (Math.abs(moveAngle) >= JUDGE_VALID_ANGLE && agle_old_1 >= DEFINITE_ANGLE_1_LEFT && agle_old_1 <= DEFINITE_ANGLE_1_RIGHT) {
                                // The limit area counts as entered when joint 1's top-left corner
                                // is right of the limit point and lower than 120 px above it. A
                                // move there only vibrates and is not recorded.
                                if ((ax > pointLimitArea.x && ay > (pointLimitArea.y - 120))) {
                                    Log.d("niubility舵机12", "进入限位区 = : ");
                                    //震动提醒
                                    playVibrator();
                                } else {
                                    //添加当前的触点到list中
                                    points.add(point);
                                    //判断是否顺时针
                                    isClockwise = judgeMoveDirection(circleElement1, points);
                                    //Rotate
                                    if (Math.abs(moveAngle - agle_old_1) > 3) {   //一步之内的最大角度
                                        // Example: with agle_old_1 at 10 and a computed 25 while
                                        // clockwise, the target becomes 13.
                                        if (isClockwise) {
                                            moveAngle = agle_old_1 + 3;
                                        } else {
                                            moveAngle = agle_old_1 - 3;
                                        }
                                    }
                                    Log.e("niubility舵机2", "onTouch: 之前的角度/之后的角度：" + circleElement1.getBeforeAngle() + "/" + circleElement1.getAfterAngle());
                                    //顺时针且未进入限制区，或逆时针时转动
                                    if ((isClockwise && !isInLimitArea) || !isClockwise) {
                                        isAnimating = true;
                                        animate_duration_time = (int) (moveLength * ANIMATE_TIME_COEFFICIENT);
                                        circleElement1.setAfterAngle(moveAngle);
                                        startRotateAnimate(iv_1, circleElement1,
                                                iv_1.getMeasuredWidth() * STEERING_ENGINE_1_CENTER_WIDTH,
                                                iv_1.getMeasuredHeight() * STEERING_ENGINE_1_CENTER_HEIGHT,
                                                circleElement1.getBeforeAngle(),
                                                circleElement1.getAfterAngle(),
                                                animate_duration_time,
                                                ANIMATE_DELAY_TIME);
                                    }
                                    // Stored even when no rotation started, so the next step is
                                    // measured from here.
                                    agle_old_1 = moveAngle;
                                }
                            } else {
                                if (isClockwise) {
                                    if (agle_old_1 > DEFINITE_ANGLE_1_RIGHT) {
                                        agle_old_1 = DEFINITE_ANGLE_1_RIGHT;
                                        //震动提醒
                                        playVibrator();
                                    }
                                } else {
                                    if (agle_old_1 < DEFINITE_ANGLE_1_LEFT) {
                                        agle_old_1 = DEFINITE_ANGLE_1_LEFT;
                                        //震动提醒
                                        playVibrator();
                                    }
                                }
                            }
                        }
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    // Clearing the points makes the next gesture measure its first move from its
                    // own down point.
                    points.clear();
                    b = 0;
                    c = 0;
                    Log.e(TAG, "onTouch: ACTION_UP---------------------------");
                    break;
                default:
                    break;
            }
            return true;
        }
    };

    private int b = 0;
    private int c = 0;

    /**
     * Drag handler for joint 2, which rotates rl2. It follows the same steps as joint 1, but the
     * step limit is 2 degrees and the bounds are -120..120. It also tests iv_2's corner against
     * the limit point.
     */
    View.OnTouchListener ontouchListener2 = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    actionDownX = (int) event.getRawX();
                    actionDownY = (int) event.getRawY();
                    points.add(new Point(actionDownX, actionDownY));
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (!isAnimating) {
                        int moveLength;         //滑动的距离
                        int moveAngle;          //滑动的角度
                        int[] arr = new int[2];
                        iv_1.getLocationOnScreen(arr);
                        ax = arr[0];
                        ay = arr[1];
                        int[] arr3 = new int[2];
                        iv_2.getLocationOnScreen(arr3);
                        bx = arr3[0];
                        by = arr3[1];
                        //限制圈数据
                        int[] arrlimit = new int[2];
                        rlLimitArea.getLocationOnScreen(arrlimit);
                        Log.d("niubility舵机12qqq", "ax1 = : " + ax + "    ay1" + ay);
                        Log.d("niubility舵机12qqq", "bx2 = : " + bx + "    by2" + by);
                        Log.d("niubility舵机12qqq", "lx1 = : " + arrlimit[0] + "    ly1" + arrlimit[1]);
                        int moveCoordinateX = (int) event.getRawX();
                        int moveCoordinateY = (int) event.getRawY();
                        Point point = new Point(moveCoordinateX, moveCoordinateY);
                        final Point pointOld = points.get(points.size() - 1);
                        moveLength = (int) Math.sqrt(Math.pow((pointOld.x - point.x), 2) + Math.pow((pointOld.y - point.y), 2));
                        if (moveLength >= JUDGE_VALID_MOVE_LENGTH) {//如果大于有效移动距离
                            moveAngle = computeAngle(circleElement2, moveCoordinateX, moveCoordinateY);
                            if (Math.abs(moveAngle) >= JUDGE_VALID_ANGLE && agle_old_2 >= DEFINITE_ANGLE_2_LEFT && agle_old_2 <= DEFINITE_ANGLE_2_RIGHT) {
                                // && binds tighter than ||, so this is true when either iv_1 is
                                // within 120 px of the limit point or iv_2 is within 150 px of it.
                                if (ax > pointLimitArea.x && ay > (pointLimitArea.y - 120) || (bx > pointLimitArea.x && by > (pointLimitArea.y - 150))) {
                                    Log.d("niubility舵机123", "进入限位区 = : ");
                                    //震动提醒
                                    playVibrator();
                                } else {
                                    //添加当前的触点到list中
                                    points.add(point);
                                    //判断是否顺时针
                                    isClockwise = judgeMoveDirection(circleElement2, points);
                                    //Rotate
                                    if (Math.abs(moveAngle - agle_old_2) > 2) {   //一步之内的最大角度
                                        if (isClockwise) {
                                            moveAngle = agle_old_2 + 2;
                                        } else {
                                            moveAngle = agle_old_2 - 2;
                                        }
                                    }
                                    //顺时针未进入限制区且角度增大，或逆时针且角度减小时转动
                                    if ((isClockwise && moveAngle > circleElement2.getBeforeAngle() && !isInLimitArea) || (!isClockwise && moveAngle < circleElement2.getBeforeAngle())) {
                                        isAnimating = true;
                                        animate_duration_time = (int) (moveLength * ANIMATE_TIME_COEFFICIENT);
                                        circleElement2.setAfterAngle(moveAngle);
                                        startRotateAnimate(rl2, circleElement2,
                                                rl2.getMeasuredWidth() * STEERING_ENGINE_2_CENTER_WIDTH,
                                                rl2.getMeasuredHeight() * STEERING_ENGINE_2_CENTER_HEIGHT,
                                                circleElement2.getBeforeAngle(),
                                                circleElement2.getAfterAngle(),
                                                animate_duration_time,
                                                ANIMATE_DELAY_TIME);
                                    }
                                    agle_old_2 = moveAngle;
                                }
                            } else {
                                if (isClockwise) {
                                    if (agle_old_2 > DEFINITE_ANGLE_2_RIGHT) {
                                        agle_old_2 = DEFINITE_ANGLE_2_RIGHT;
                                        //震动提醒
                                        playVibrator();
                                    }
                                } else {
                                    if (agle_old_2 < DEFINITE_ANGLE_2_LEFT) {
                                        agle_old_2 = DEFINITE_ANGLE_2_LEFT;
                                        //震动提醒
                                        playVibrator();
                                    }
                                }
                            }
                        }
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    points.clear();
                    b = 0;
                    c = 0;
                    break;
                default:
                    break;
            }
            return true;
        }

    };

    /**
     * Drag handler for joint 3, which rotates rl3. Its bounds are checked against the last angle
     * inside the accepted branch: one past a bound pins the target to that bound and vibrates. The
     * limit area here blocks clockwise moves only.
     */
    View.OnTouchListener ontouchListener3 = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    actionDownX = (int) event.getRawX();
                    actionDownY = (int) event.getRawY();
                    points.add(new Point(actionDownX, actionDownY));
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (!isAnimating) {
                        int moveLength;         //滑动的距离
                        int moveAngle;          //滑动的角度
                        int[] arr = new int[2];
                        iv_1.getLocationOnScreen(arr);
                        ax = arr[0];
                        ay = arr[1];
                        //限制圈数据
                        int[] arrlimit = new int[2];
                        rlLimitArea.getLocationOnScreen(arrlimit);
                        int moveCoordinateX = (int) event.getRawX();
                        int moveCoordinateY = (int) event.getRawY();
                        Point point = new Point(moveCoordinateX, moveCoordinateY);
                        final Point pointOld = points.get(points.size() - 1);
                        moveLength = (int) Math.sqrt(Math.pow((pointOld.x - point.x), 2) + Math.pow((pointOld.y - point.y), 2));
                        if (moveLength >= JUDGE_VALID_MOVE_LENGTH) {//如果大于有效移动距离
                            moveAngle = computeAngle(circleElement3, moveCoordinateX, moveCoordinateY);
                            Log.d("niubility舵机", "agle_old_3 : =" + agle_old_3);
                            if (Math.abs(moveAngle) >= JUDGE_VALID_ANGLE) {
                                // Pinning happens only when the previous angle is already beyond
                                // the bound. The next move then starts from the bound and goes
                                // through the normal path.
                                if (agle_old_3 < DEFINITE_ANGLE_3_LEFT) {
                                    //如果上次角度 小于 最小角度 则将触点的x和y设置为最小角度对应点的坐标
                                    moveAngle = DEFINITE_ANGLE_3_LEFT;
                                    point.x = circleElement3.getDotCoordinates().x - circleElement3.getNodeLength();
                                    point.y = circleElement3.getDotCoordinates().y;
                                    playVibrator();
                                } else if (agle_old_3 > DEFINITE_ANGLE_3_RIGHT) {
                                    //如果上次角度 大于 最大角度 则将触点的x和y设置为最大角度对应点的坐标
                                    moveAngle = DEFINITE_ANGLE_3_RIGHT;
                                    point.x = (int) (circleElement3.getDotCoordinates().x + circleElement3.getNodeLength() * Math.sin(Math.toRadians(moveAngle)));
                                    point.y = (int) (circleElement3.getDotCoordinates().y - circleElement3.getNodeLength() * Math.cos(Math.toRadians(moveAngle)));
                                    playVibrator();
                                } else {
                                    //其他情况下，将当前触点添加到List中
                                    points.add(point);
                                    isClockwise = judgeMoveDirection(circleElement3, points);
                                    // Only joint 1's position is tested here, the same test as in
                                    // joint 1's handler.
                                    if (isClockwise && ax > pointLimitArea.x && ay > (pointLimitArea.y - 120)) {
                                        Log.d("niubility舵机12ww", "isClockwise = : " + isClockwise);
                                        Log.d("niubility舵机12ww", "(ax > pointLimitArea.x) = : " + (ax > pointLimitArea.x));
                                        Log.d("niubility舵机12ww", "(ay > (pointLimitArea.y - 120)) = : " + (ay > (pointLimitArea.y - 120)));
                                        Log.d("niubility舵机12qqq", "ax3 = : " + ax + "    ay3= :" + ay);
                                        Log.d("niubility舵机12qqq", "lx1 = : " + arrlimit[0] + "    ly1= :" + arrlimit[1]);
                                        Log.d("niubility舵机12", "进入限位区 = : ");
                                        //震动提醒
                                        playVibrator();
                                    } else {
                                        //Rotate
                                        Log.d("niubility舵机", "angle : =" + moveAngle);

                                        if (Math.abs(moveAngle - agle_old_3) > 2) {
                                            if (isClockwise) {
                                                moveAngle = agle_old_3 + 2;
                                            } else {
                                                moveAngle = agle_old_3 - 2;
                                            }
                                        }
                                        if ((isClockwise && moveAngle > circleElement3.getBeforeAngle() && !isInLimitArea) || (!isClockwise && moveAngle < circleElement3.getBeforeAngle())) {
                                            isAnimating = true;
                                            animate_duration_time = (int) (moveLength * ANIMATE_TIME_COEFFICIENT);
                                            circleElement3.setAfterAngle(moveAngle);
                                            startRotateAnimate(rl3, circleElement3,
                                                    rl3.getMeasuredWidth() * STEERING_ENGINE_3_CENTER_WIDTH,
                                                    rl3.getMeasuredHeight() * STEERING_ENGINE_3_CENTER_HEIGHT,
                                                    circleElement3.getBeforeAngle(),
                                                    circleElement3.getAfterAngle(),
                                                    animate_duration_time,
                                                    ANIMATE_DELAY_TIME);
                                        }
                                    }
                                }
                                // Runs for all three branches above, so a pinned bound also
                                // becomes the stored angle.
                                agle_old_3 = moveAngle;
                            } else {
                                if (isClockwise) {
                                    // These clamps use the fixed ±90, not the computed right
                                    // bound.
                                    if (agle_old_3 > 90) {
                                        agle_old_3 = 90;
                                    }
                                } else {
                                    if (agle_old_3 < -90) {
                                        agle_old_3 = -90;
                                    }
                                }
                            }
                        }

                    }
                    break;
                case MotionEvent.ACTION_UP:
                    points.clear();
                    b = 0;
                    c = 0;
                    break;
                default:
                    break;
            }
            return true;

        }

    };


    /**
     * 计算触点相对于舵机初始方向转过的角度
     *
     * @param circleElement 舵机元素
     * @param touchPoint_x 触点X坐标
     * @param touchPoint_y 触点Y坐标
     * @return 角度值
     */
    private int computeAngle(CircleElement_FPV circleElement, int touchPoint_x, int touchPoint_y) {
        // Returns the touch's angle in degrees from the joint's initial direction, positive when
        // the touch is clockwise on screen. angleX is the angle between straight up and the
        // initial point, angleX1 the angle between straight up and the touch, each 0..180 and
        // truncated. The branch chosen by where the two points lie combines them. A touch exactly
        // on the pivot gives a NaN cosine, which the int cast turns into 0.
        Log.e(TAG, "computeAngle: 几号舵机：" + circleElement.getTab());
        Log.e(TAG, "computeAngle: X0:" + touchPoint_x);
        Log.e(TAG, "computeAngle: 舵机圆心X：" + circleElement.getDotCoordinates().x);
        float x;                //圆心 或对称中心 x坐标
        float y;                //圆心 或对称中心 y坐标
        int startX;             //初始X坐标
        int startY;             //初始Y坐标
        x = circleElement.getDotCoordinates().x;
        y = circleElement.getDotCoordinates().y;
        startX = circleElement.getInitialCoordinates().x;
        startY = circleElement.getInitialCoordinates().y;

        //向量1：圆心竖直向上，长度为半径
        Point point1 = new Point(circleElement.getDotCoordinates().x - circleElement.getDotCoordinates().x,
                circleElement.getDotCoordinates().y - circleElement.getRadius() - circleElement.getDotCoordinates().y);
        //向量2：当前舵机的圆心坐标 -> 当前舵机的初始坐标
        Point point2 = new Point(circleElement.getInitialCoordinates().x - circleElement.getDotCoordinates().x,
                circleElement.getInitialCoordinates().y - circleElement.getDotCoordinates().y);
        //向量3：当前舵机的圆心坐标 -> 触点
        Point ADPoint = new Point(touchPoint_x - circleElement.getDotCoordinates().x,
                touchPoint_y - circleElement.getDotCoordinates().y);

        Log.e("niubility舵机12", "computeAngle: X0:" + circleElement1.getDotCoordinates().x);
        Log.e("niubility舵机12", "computeAngle: y0:" + circleElement1.getDotCoordinates().y);
        Log.e("niubility舵机12", "ADPoint.x:  " + ADPoint.x);
        Log.e("niubility舵机12", "ADPoint.y:  " + ADPoint.y);
        //点乘公式：夹角 之 cos = 向量1*向量2 / Math.sqrt（向量1）*Math.sqrt（向量2）
        //向量1*向量2向量相乘 再除以 【向量1取模*向量2取模】
        double AAABBB = (point1.x * point2.x + point1.y * point2.y) / (Math.sqrt((point1.x * point1.x) + (point1.y * point1.y)) * Math.sqrt((point2.x * point2.x) + (point2.y * point2.y)));
        double ccccdddd = (point1.x * ADPoint.x + point1.y * ADPoint.y) / (Math.sqrt((point1.x * point1.x) + (point1.y * point1.y)) * Math.sqrt((ADPoint.x * ADPoint.x) + (ADPoint.y * ADPoint.y)));

        int angleX = (int) Math.toDegrees(Math.acos(AAABBB));
        int angleX1 = (int) Math.toDegrees(Math.acos(ccccdddd));

        // Screen y grows downward, so touchPoint_y <= y means above the pivot. With the initial
        // point straight above, startX == x matches both the >= and <= tests, and the first
        // matching branch wins. For pivot (140,570) and initial point (140,400), a touch at
        // (240,470) gives 45, (40,470) gives -45, (240,670) gives 135 and (40,670) gives -135.
        int degrees;
        //根据触点和初始点相对圆心所在的象限确定角度
        if (touchPoint_x >= x && touchPoint_y <= y && startX >= x && startY <= y) {
            Log.e(TAG, "computeAngle: 第一象限");
            degrees = angleX1 - angleX;
        }
        else if (touchPoint_x <= x && touchPoint_y <= y && startX >= x && startY <= y) {
            Log.e(TAG, "computeAngle: 第一和第二象限111");
            degrees = -(angleX + angleX1);
        }
        else if (touchPoint_x >= x && touchPoint_y <= y && startX <= x && startY <= y) {
            Log.e(TAG, "computeAngle: 第一和第二象限222");
            degrees = angleX1 + angleX;
        }
        else if (touchPoint_x >= x && touchPoint_y >= y && startX >= x && startY <= y) {
            Log.e(TAG, "computeAngle: 第一和第四象限111");
            degrees = angleX1 - angleX;
        }
        else if (touchPoint_x >= x && touchPoint_y <= y && startX >= x && startY >= y) {
            Log.e(TAG, "computeAngle: 第一和第四象限222");
            degrees = angleX1 - angleX;
        }
        else if (touchPoint_x <= x && touchPoint_y >= y && startX >= x && startY <= y) {
            Log.e(TAG, "computeAngle: 第一和第三象限111");
            degrees = -(angleX1 + angleX);
        }
        else if (touchPoint_x >= x && touchPoint_y <= y && startX <= x && startY >= y) {
            Log.e(TAG, "computeAngle: 第一和第三象限222");
            degrees = angleX1 + angleX;
        }
        else if (touchPoint_x <= x && touchPoint_y <= y && startX <= x && startY <= y) {
            Log.e(TAG, "computeAngle: 第二象限");
            degrees = -(angleX1 - angleX);
        }
        else if (touchPoint_x <= x && touchPoint_y >= y && startX <= x && startY <= y) {
            Log.e(TAG, "computeAngle: 第二和第三象限111");
            degrees = -(angleX1 - angleX);
        }
        else if (touchPoint_x <= x && touchPoint_y <= y && startX <= x && startY >= y) {
            Log.e(TAG, "computeAngle: 第二和第三象限222");
            degrees = -(angleX1 - angleX);
        }
        else if (touchPoint_x >= x && touchPoint_y >= y && startX <= x && startY <= y) {
            Log.e(TAG, "computeAngle: 第二和第四象限111");
            degrees = -(angleX1 - angleX);
        }
        else if (touchPoint_x <= x && touchPoint_y <= y && startX >= x && startY >= y) {
            Log.e(TAG, "computeAngle: 第二和第四象限222");
            degrees = -(angleX1 - angleX);
        }
        else if (touchPoint_x <= x && touchPoint_y >= y && startX <= x && startY >= y) {
            Log.e(TAG, "computeAngle: 第三象限");
            degrees = -(angleX1 - angleX);
        }
        else if (touchPoint_x >= x && touchPoint_y >= y && startX <= x && startY >= y) {
            Log.e(TAG, "computeAngle: 第三和第四象限111");
            degrees = -(angleX1 - angleX);
        }
        else if (touchPoint_x <= x && touchPoint_y >= y && startX >= x && startY >= y) {
            Log.e(TAG, "computeAngle: 第三和第四象限222");
            degrees = -(angleX1 - angleX);
        }
        else if (touchPoint_x >= x && touchPoint_y >= y && startX >= x && startY >= y) {
            Log.e(TAG, "computeAngle: 第四象限");
            degrees = -(angleX1 - angleX);
        }
        else {
            // Reached only if none of the side combinations match, and then the angle is 0.
            degrees = 0;
        }

        Log.e(TAG, "computeAngle: angle = " + degrees);
        return degrees;
    }

    /**
     * Rotates the view from beforeAngle to afterAngle around the given pivot. The update listener
     * checks the limit area on every frame, and the end listener records the angle and sends the
     * command. Both listeners are attached after start(); the start delay means no frame has run
     * yet at that point.
     */
    private void startRotateAnimate(View view, final CircleElement_FPV circleElement, float pivotX, float pivotY, float beforeAngle, float afterAngle, long duration, long startTime) {
        objectAnimator = ObjectAnimator.ofFloat(view, "rotation", beforeAngle, afterAngle);
        view.setPivotX(pivotX);
        view.setPivotY(pivotY);
        objectAnimator.setDuration(duration);
        objectAnimator.setStartDelay(startTime);//延迟
        objectAnimator.start();

        objectAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                //舵机1图片左上角点
                iv_1.getLocationOnScreen(iv1Location);
                Log.e(TAG, "onAnimationUpdate: 左上角点：" + iv1Location[0] + "," + iv1Location[1]);
                Log.e(TAG, "onAnimationUpdate: 左上角点1：" + pointLimitArea.x + "," + (pointLimitArea.y - 50));
                Log.e(TAG, "onAnimationUpdate: isClockwise:" + isClockwise);
                // Uses its own margins: joint 1's corner below the limit point's y and more than
                // 50 px left of its x still counts.
                if (iv1Location[1] > pointLimitArea.y && (iv1Location[0]) > (pointLimitArea.x - 50)) {
                    isInLimitArea = true;
                } else {
                    isInLimitArea = false;
                }

                if(isInLimitArea && isClockwise){
                    // A paused animation does not fire onAnimationEnd. The angle is then neither
                    // stored in the element nor sent, and dragging resumes because isAnimating is
                    // cleared.
                    objectAnimator.pause();
                    isAnimating = false;
                }
            }
        });

        objectAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                Log.e(TAG, "onAnimationStart: 动画开始");
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                Log.e(TAG, "onAnimationEnd: 动画结束");
                // Clearing the flag lets the next drag move in. Storing after as before makes the
                // next rotation start where this one stopped.
                isAnimating = false;
                circleElement.setBeforeAngle(circleElement.getAfterAngle());
                // Joints closer to the end must follow before any later computeAngle call uses
                // their pivots.
                updateCircleCenterDots(circleElement);
                Angle = circleElement.getAfterAngle();
                Tab_id = circleElement.getTab();
                switch (Tab_id) {
                    case 1:
                        // The touch handler already stored this angle in agle_old_1, so the clamp
                        // acts only if something changed agle_old_1 meanwhile. Example: the reset
                        // button sets it to 0, this rotation ends at 30 clockwise, and 3 is sent.
                        if (Math.abs(Angle - agle_old_1) > 3) {   //一步之内的最大角度
                            if (isClockwise) {
                                Angle = agle_old_1 + 3;
                                if (Angle > DEFINITE_ANGLE_1_RIGHT) {
                                    Angle = DEFINITE_ANGLE_1_RIGHT;}
                            } else {
                                Angle = agle_old_1 - 3;
                                if (Angle < DEFINITE_ANGLE_1_LEFT) {
                                    Angle = DEFINITE_ANGLE_1_LEFT;}
                            }
                        }
                        double param = 0;
                        param = PI * Angle / 180;
                        if (client != null && client.isOpen()) {
                            if(_deviceId.contains("1.0")){
                                // Joint 1's drag drives the Steering3 topic.
                                client.send(JSONutils.Into_Control_parameter_s(Steering3, param + ""));
                            }
                            else{
                                client.send(JSONutils.Into_Control_parameter(Steering3, param + ""));
                            }
                        }
                        agle_old_1 = Angle;
                        try {
                            // Blocks the thread running this callback, the UI thread, for 25 ms
                            // after each command.
                            Thread.sleep(25);
                        } catch (InterruptedException e) {
                        }
                        break;
                    case 2:
                        // Joint 2 uses a 2 degree step and its ±120 bounds, and sends on
                        // Steering4.
                        if (Math.abs(Angle - agle_old_2) > 2) {
                            if (isClockwise) {
                                Angle = agle_old_2 + 2;
                                if (Angle >= DEFINITE_ANGLE_2_RIGHT) {
                                    Angle = DEFINITE_ANGLE_2_RIGHT;
                                }
                            } else {
                                Angle = agle_old_2 - 2;
                                if (Angle <= DEFINITE_ANGLE_2_LEFT) {
                                    Angle = DEFINITE_ANGLE_2_LEFT;
                                }
                            }
                        }
                        Log.d("niubility舵机", "Angle  : =" + Angle);
                        param = PI * Angle / 180;
                        if (client != null && client.isOpen()) {
                            if(_deviceId.contains("1.0") ){
                                client.send(JSONutils.Into_Control_parameter_s(Steering4, param + ""));
                            }
                            else{
                                client.send(JSONutils.Into_Control_parameter(Steering4, param + ""));
                            }
                        }
                        agle_old_2 = Angle;
                        try {
                            Thread.sleep(35);
                        } catch (InterruptedException e) {
                        }
                        break;
                    case 3:
                        // Joint 3 uses a 2 degree step and fixed ±90 bounds, not the computed
                        // right bound, and sends on Steering5.
                        if (Math.abs(Angle - agle_old_3) > 2) {   //一步之内的最大角度
                            if (isClockwise) {
                                Angle = agle_old_3 + 2;
                                if (Angle >= 90) {
                                    Angle = 90;
                                }
                            } else {
                                Angle = agle_old_3 - 2;
                                if (Angle <= -90) {
                                    Angle = -90;
                                }
                            }
                        }
                        param = PI * Angle / 180;
                        //指令   角度
                        if (client != null && client.isOpen()) {
                            if(_deviceId.contains("1.0")){
                                client.send(JSONutils.Into_Control_parameter_s(Steering5, param + ""));
                            }
                            else{
                                client.send(JSONutils.Into_Control_parameter(Steering5, param + ""));
                            }
                        }
                        agle_old_3 = Angle;
                        try {
                            Thread.sleep(35);
                        } catch (InterruptedException e) {
                        }
                        break;
                }

            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });

    }

    /**
     * After joint 2 or 3 turns, moves the pivot and initial point of the joint next out along the
     * new direction. The new pivot lies r0 from this pivot, and the new initial point lies r0 + r1
     * from it. All four branches reduce to x + r·sin(a), y − r·cos(a). Joint 3 then recurses so
     * joint 1 follows joint 2's new pivot; joint 1 has nothing further out.
     */
    private void updateCircleCenterDots(CircleElement_FPV circleElement) {
        int x0 = 0;
        int y0 = 0;
        int x1 = 0;
        int y1 = 0;
        if (circleElement.getTab() == 1) {
            return;
        }
        if (circleElement.getTab() == 2) {
            x0 = circleElement.getDotCoordinates().x;
            y0 = circleElement.getDotCoordinates().y;
            float angle1 = circleElement.getAfterAngle();
            int r0 = circleElement.getNodeLength();
            int r1 = circleElement1.getNodeLength();
            // Example: pivot (200,600), r0 150, r1 170, angle 30. The new pivot is (275,470) and
            // the new initial point is (360,322), each truncated toward zero.
            if (angle1 > 0 && angle1 <= 90) {
                x1 = (int) (x0 + r0 * Math.sin(Math.toRadians(angle1)));
                y1 = (int) (y0 - r0 * Math.cos(Math.toRadians(angle1)));
                x0 = (int) (x0 + (r0 + r1) * Math.sin(Math.toRadians(angle1)));
                y0 = (int) (y0 - (r0 + r1) * Math.cos(Math.toRadians(angle1)));
            } else if (angle1 > 90 && angle1 <= 180) {
                x1 = (int) (x0 + r0 * Math.sin(Math.toRadians(180 - angle1)));
                y1 = (int) (y0 + r0 * Math.cos(Math.toRadians(180 - angle1)));
                x0 = (int) (x0 + (r0 + r1) * Math.sin(Math.toRadians(180 - angle1)));
                y0 = (int) (y0 + (r0 + r1) * Math.cos(Math.toRadians(180 - angle1)));
            } else if (angle1 <= 0 && angle1 > -90) {
                x1 = (int) (x0 - r0 * Math.sin(Math.toRadians(-angle1)));
                y1 = (int) (y0 - r0 * Math.cos(Math.toRadians(-angle1)));
                x0 = (int) (x0 - (r0 + r1) * Math.sin(Math.toRadians(-angle1)));
                y0 = (int) (y0 - (r0 + r1) * Math.cos(Math.toRadians(-angle1)));
            } else if (angle1 <= -90 && angle1 >= -180) {
                x1 = (int) (x0 - r0 * Math.sin(Math.toRadians(180 + angle1)));
                y1 = (int) (y0 + r0 * Math.cos(Math.toRadians(180 + angle1)));
                x0 = (int) (x0 - (r0 + r1) * Math.sin(Math.toRadians(180 + angle1)));
                y0 = (int) (y0 + (r0 + r1) * Math.cos(Math.toRadians(180 + angle1)));
            } else {
                // An angle outside -180..180 leaves x1 and y1 at 0 too, so both points become
                // (0,0).
                x0 = 0;
                y0 = 0;
            }
            circleElement1.setDotCoordinates(new Point(x1, y1));
            circleElement1.setInitialCoordinates(new Point(x0, y0));

        } else if (circleElement.getTab() == 3) {
            //x0,y0 转动的圆心的坐标
            x0 = circleElement.getDotCoordinates().x;
            y0 = circleElement.getDotCoordinates().y;
            float angle1 = circleElement.getAfterAngle();
            //x1,y1 需要计算的圆心的坐标
            int r0 = circleElement.getNodeLength();
            int r1 = circleElement2.getNodeLength();
            if (angle1 > 0 && angle1 <= 90) {
                x1 = (int) (x0 + r0 * Math.sin(Math.toRadians(angle1)));
                y1 = (int) (y0 - r0 * Math.cos(Math.toRadians(angle1)));
                x0 = (int) (x0 + (r0 + r1) * Math.sin(Math.toRadians(angle1)));
                y0 = (int) (y0 - (r0 + r1) * Math.cos(Math.toRadians(angle1)));
            } else if (angle1 > 90 && angle1 <= 180) {
                x1 = (int) (x0 + r0 * Math.sin(Math.toRadians(180 - angle1)));
                y1 = (int) (y0 + r0 * Math.cos(Math.toRadians(180 - angle1)));
                x0 = (int) (x0 + (r0 + r1) * Math.sin(Math.toRadians(180 - angle1)));
                y0 = (int) (y0 + (r0 + r1) * Math.cos(Math.toRadians(180 - angle1)));
            } else if (angle1 <= 0 && angle1 > -90) {
                x1 = (int) (x0 - r0 * Math.sin(Math.toRadians(-angle1)));
                y1 = (int) (y0 - r0 * Math.cos(Math.toRadians(-angle1)));
                x0 = (int) (x0 - (r0 + r1) * Math.sin(Math.toRadians(-angle1)));
                y0 = (int) (y0 - (r0 + r1) * Math.cos(Math.toRadians(-angle1)));
            } else if (angle1 <= -90 && angle1 >= -180) {
                x1 = (int) (x0 - r0 * Math.sin(Math.toRadians(180 + angle1)));
                y1 = (int) (y0 + r0 * Math.cos(Math.toRadians(180 + angle1)));
                x0 = (int) (x0 - (r0 + r1) * Math.sin(Math.toRadians(180 + angle1)));
                y0 = (int) (y0 + (r0 + r1) * Math.cos(Math.toRadians(180 + angle1)));
            } else {
                x0 = 0;
                y0 = 0;
            }
            circleElement2.setDotCoordinates(new Point(x1, y1));
            circleElement2.setInitialCoordinates(new Point(x0, y0));
            updateCircleCenterDots(circleElement2);
        }
    }

    //判断滑动方向（true代表顺时针，false代表逆时针）
    private boolean judgeMoveDirection(CircleElement_FPV circleElement, List<Point> points) {
        // Takes the 2D cross product of pivot→previous point and pivot→new point. Since screen y
        // points down, a positive value is a clockwise turn. Example: pivot (0,0), previous point
        // (0,-100), new point (10,-100) gives 1000, so true. A collinear move gives 0, so false.
        // The list needs at least two points.
        boolean is;
        Point originPoint = circleElement.getDotCoordinates();
        Point lastPoint = points.get(points.size() - 2);
        Point newPoint = points.get(points.size() - 1);
        Point p1 = new Point(lastPoint.x - originPoint.x, lastPoint.y - originPoint.y);
        Point p2 = new Point(newPoint.x - originPoint.x, newPoint.y - originPoint.y);
        is = (p1.x * p2.y - p1.y * p2.x) > 0;
        return is;
    }

    /**
     * Logs down and up, then returns false so the event is not consumed.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            Log.d("niubility", "dianji1");
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            Log.d("niubility", "dianji2");
        }
        return false;
    }

    public void setVideoViewTouch() {
        // Any touch on the video area shows the title bar and restarts its 25 s countdown. The
        // touch is consumed here.
        videoLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                titleLayout.setVisibility(View.VISIBLE);
                cntTitle = 0;
                return true;
            }
        });
    }

    public void Set_rl_1ViewTouch() {
        // Touches that reach rl_1 stop here and do not pass on to its parents.
        rl_1.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                //拦截触摸事件
                return true;
            }
        });
    }

    @Override
    protected void onResume() {
        Log.d("niubility", "ip : =" + Parameters.ArmPi_FPV_ip);

        // Reloaded on every resume, so the stream restarts after the activity returns from the
        // background.
        url = "http://";
        url += _deviceIp;
        url += ":8080/stream?topic=/usb_cam/image_raw";
        mVideoView.loadUrl(url);

        // 0 is fully transparent ARGB, so the layout behind shows until frames arrive.
        mVideoView.setBackgroundColor(0);

        super.onResume();

        // Sends only while the socket is open; until the connect thread in onCreate has opened
        // it, that thread sends these. Each topic first gets an Into_Control message, then a
        // return-to-zero command of 0.0 radians.
        if (client != null && client.isOpen()) {

            Log.d("JSONutils", "JSONutils : = " + JSONutils.Into_Control(Steering1));
            client.send(JSONutils.Into_Control(Steering1));
            client.send(JSONutils.Into_Control(Steering2));
            client.send(JSONutils.Into_Control(Steering3));
            client.send(JSONutils.Into_Control(Steering4));
            client.send(JSONutils.Into_Control(Steering5));
            client.send(JSONutils.Into_Control(Steering6));
            // This evaluates to 0.0, so every topic gets "0.0".
            double param = PI * 0 / 180;
            if(_deviceId.contains("1.0")){
                client.send(JSONutils.Into_Control_parameter_back_s(Steering1, param + ""));
                client.send(JSONutils.Into_Control_parameter_back_s(Steering2, param + ""));
                client.send(JSONutils.Into_Control_parameter_back_s(Steering3, param + ""));
                client.send(JSONutils.Into_Control_parameter_back_s(Steering4, param + ""));
                client.send(JSONutils.Into_Control_parameter_back_s(Steering5, param + ""));
                client.send(JSONutils.Into_Control_parameter_back_s(Steering6, param + ""));
            }
            else {
                client.send(JSONutils.Into_Control_parameter_back(Steering1, param + ""));
                client.send(JSONutils.Into_Control_parameter_back(Steering2, param + ""));
                client.send(JSONutils.Into_Control_parameter_back(Steering3, param + ""));
                client.send(JSONutils.Into_Control_parameter_back(Steering4, param + ""));
                client.send(JSONutils.Into_Control_parameter_back(Steering5, param + ""));
                client.send(JSONutils.Into_Control_parameter_back(Steering6, param + ""));
            }
            // The joints are back at zero, so the labels and the drag views follow, as on reset.
            tv[0].setText("0");
            tv[1].setText("0");
            tv[2].setText("0");
            agle_old_1 = 0;
            agle_old_2 = 0;
            agle_old_3 = 0;
            // servosCenter reads the circle elements, so it is skipped before the first window
            // focus has built them.
            if (circleElement1 != null) servosCenter();
        }

    }


    /**
     * Fetches one frame from the device's snapshot endpoint on a new thread and writes it as JPEG
     * into MainActivity.photofile_path. Any exception ends the thread with no file written.
     */
    private void getBitmap() {
        new Thread() {
            @Override
            public void run() {
                try {
                    //从设备获取快照并保存到本地
                    String httpUrl = "http://" + _deviceIp;
                    httpUrl += ":8080/snapshot?topic=/usb_cam/image_rect_color";
                    // Network, decode and file errors all fall to the empty catch at the end of
                    // run.
                    InputStream is = new URL(httpUrl).openStream();
                    if (is != null){
                        //将is  流  转换成  bitmap类型
                        Bitmap bmp = BitmapFactory.decodeStream(is);
                        Log.d("niubility", "bmp : =" + String.valueOf(bmp));
                        is.close();
                        if (bmp == null) return;
                        //当前时间
                        String getCurrentTime = (new SimpleDateFormat("HH-mm-ss")).format(new Date(System.currentTimeMillis()));
                        //找出已有照片的最大序号
                        // "IMG _07  12-30-05.jpg" yields 7, so the next photo gets 8; an empty folder gives 1.
                        int maxindex = DisplayUtils.nextPhotoNumber(new File(MainActivity.photofile_path));
                        //在指定的目录创建本地文件
                        FileOutputStream photofile;
                        // Indices below 10 get a leading 0. From 10 up the number is written as
                        // is, so 12 gives "IMG _12  …".
                        if (maxindex < 10)  {
                            photofile = new FileOutputStream(MainActivity.photofile_path + "/IMG _0" + maxindex + "  " + getCurrentTime + ".jpg");
                        }else {
                            photofile = new FileOutputStream(MainActivity.photofile_path + "/IMG _" + maxindex + "  " + getCurrentTime + ".jpg");
                        }
                        if (photofile != null) {
                            //压缩成.jpg格式，质量为100%保存
                            bmp.compress(Bitmap.CompressFormat.JPEG, 100, photofile);
                            try {
                                //写入数据
                                photofile.flush();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            try {
                                //写入结束关闭流
                                photofile.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            photofile = null;
                            // The Toast is posted to the UI thread because this runs on a
                            // background thread.
                            runOnUiThread(() -> Toast.makeText(getBaseContext(), getString(R.string.video_take_photo_text) + MainActivity.photofile_path, Toast.LENGTH_LONG).show());
                        }
                    }
                } catch (Exception e) {
                }
            }
        }.start();
    }
    /**
     * Closes the socket and prints any failure. The finally block nulls client in every case, so
     * every later send guard skips.
     */
    private void disconnectAllSocket()
    {
        try
        {
            if (client != null)
                client.close();
        }
        catch (Exception ioe)
        {
            ioe.printStackTrace();
        }
        finally
        {
            client = null;
        }
    }

    /**
     * Clears MainActivity.needScan before finishing, as left_button does.
     */
    @Override
    public void onBackPressed() {
        MainActivity.needScan = false;
        finish();
    }

    @Override
    public void onClick(View v) {
        // Dispatch is by view id. Ids not listed here, and video_take_photo after its capture, end
        // at default.
        switch (v.getId()) {
            case R.id.bt_1:
                View dialogView = LayoutInflater.from(ArmPi_FPV_Control_Activity.this).inflate(R.layout.dialog_armpi_fpv_instructions, null);
                ImageView im1 = (ImageView) dialogView.findViewById(R.id.im1);
                Locale locale;
                //区分手机系统版本
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    locale = getResources().getConfiguration().getLocales().get(0);
                } else {
                    locale = getResources().getConfiguration().locale;
                }
                String languageTag = locale.toLanguageTag();
                // Any language tag containing "zh" gets the Chinese image; every other tag gets
                // the English one.
                if(languageTag.contains("zh")){
                    im1.setImageResource(R.drawable.armpi_fpv_instructions_dialog);
                }
                else{
                    im1.setImageResource(R.drawable.armpi_fpv_instructions_dialog_en);
                }
                AlertDialog dialog = new AlertDialog.Builder(ArmPi_FPV_Control_Activity.this, R.style.Dialog_Fullscreen)
                        .setView(dialogView).create();
                Button btn = (Button) dialogView.findViewById(R.id.bt1);
                btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                    }
                });
                dialog.show();
                break;
            case R.id.bt_2:
                if (!Switch) {
                    videoll1.setVisibility(View.VISIBLE);
                    Switch = true;
                    bt2.setText(R.string.armpi_fpv_control_switch2);
                } else{
                    videoll1.setVisibility(View.GONE);
                    Switch = false;
                    bt2.setText(R.string.armpi_fpv_control_switch1);
                }
                break;
            // Zeroes all six topics and all three labels, then animates the drag views back.
            // servosCenter needs the circle elements, so this relies on the window having had
            // focus once.
            case R.id.bt_:
                //恢复角度到0度
                tv[0].setText("0");
                tv[1].setText("0");
                tv[2].setText("0");
                double param = PI * 0 / 180;
                if (client != null && client.isOpen()) {
                    if(_deviceId.contains("1.0")){
                        client.send(JSONutils.Into_Control_parameter_back_s(Steering1, param + ""));
                        client.send(JSONutils.Into_Control_parameter_back_s(Steering2, param + ""));
                        client.send(JSONutils.Into_Control_parameter_back_s(Steering3, param + ""));
                        client.send(JSONutils.Into_Control_parameter_back_s(Steering4, param + ""));
                        client.send(JSONutils.Into_Control_parameter_back_s(Steering5, param + ""));
                        client.send(JSONutils.Into_Control_parameter_back_s(Steering6, param + ""));
                    }
                    else {
                        client.send(JSONutils.Into_Control_parameter_back(Steering1, param + ""));
                        client.send(JSONutils.Into_Control_parameter_back(Steering2, param + ""));
                        client.send(JSONutils.Into_Control_parameter_back(Steering3, param + ""));
                        client.send(JSONutils.Into_Control_parameter_back(Steering4, param + ""));
                        client.send(JSONutils.Into_Control_parameter_back(Steering5, param + ""));
                        client.send(JSONutils.Into_Control_parameter_back(Steering6, param + ""));
                    }
                }
                agle_old_1 = 0;
                agle_old_2 = 0;
                agle_old_3 = 0;
                servosCenter();
                break;
            case R.id.left_button:
                MainActivity.needScan = false;
                ArmPi_FPV_Control_Activity.this.finish();
                break;
            case R.id.contact_button:
                ContactDialog.createDialog(getFragmentManager());
                break;
            case R.id.hide_view:
                titleLayout.setVisibility(View.GONE);
                break;
            // Zeroes only stepped joint 0 and its label and leaves the limit flags as they are.
            // Example: after stopping at the 20 cap, the next plus step computes 2, clears the
            // flags and sends.
            case R.id.ibtn_middle1:
                //恢复角度到0度
                tv[0].setText("0");
                param = PI * 0 / 180;
                if (client != null && client.isOpen()) {
                    if(_deviceId.contains("1.0")){
                        client.send(JSONutils.Into_Control_parameter_back_s(Steering1, param + ""));
                    }
                    else {
                        client.send(JSONutils.Into_Control_parameter_back(Steering1, param + ""));
                    }
                }
                break;
            case R.id.ibtn_middle2:
                //恢复角度到0度
                tv[1].setText("0");
                param = PI * 0 / 180;
                if (client != null && client.isOpen()) {
                    if(_deviceId.contains("1.0")){
                        client.send(JSONutils.Into_Control_parameter_back_s(Steering2, param + ""));
                    }
                    else {
                        client.send(JSONutils.Into_Control_parameter_back(Steering2, param + ""));
                    }
                }
                break;
            // Label 2 belongs to the joint on Steering6, matching the stepped mapping.
            case R.id.ibtn_middle3:
                //恢复角度到0度
                tv[2].setText("0");
                param = PI * 0 / 180;
                if (client != null && client.isOpen()) {
                    if(_deviceId.contains("1.0")){
                        client.send(JSONutils.Into_Control_parameter_back_s(Steering6, param + ""));
                    }
                    else {
                        client.send(JSONutils.Into_Control_parameter_back(Steering6, param + ""));
                    }
                }
                break;
            case R.id.video_take_photo:
                getBitmap();
                // The confirmation is shown by the background thread once the photo is written.
            default:
                break;
        }
    }

    // 计时器处理程序，每50ms执行一次
    private void SetTimerTaskShowHide() {

        // Runs on the Timer's own thread every 50 ms from the start. Apart from reading
        // titleLayout's visibility, it reaches the UI only through mHandler messages. Each tick
        // sleeps at least 30 ms, and 60 ms during a long press. Since that exceeds the period,
        // ticks then run back to back.
        timerShow.schedule(new TimerTask() {

            @Override
            public void run() {
                if (stopFlag){return; }
                if (titleLayout.getVisibility() == View.VISIBLE) {
                    cntTitle ++;
                    // At 50 ms per tick, 500 ticks is 25 s.
                    if (cntTitle > 500){            //25s
                        Message msg = new Message();
                        msg.what = MSG_HIDE_VIDEO_TITLE;
                        mHandler.sendMessage(msg);
                        cntTitle = 0;
                    }
                }
                else {
                    cntTitle = 0;
                }
                Message msg = new Message();
                msg.what = MSG_SEND_TASK;
                mHandler.sendMessage(msg);

                //实现长按加减
                timerCnt++;
                // During a long press one step is posted per tick. A stepped joint going from 0 to
                // its 120 cap takes 60 steps of 2 degrees.
                if (timerCnt >= 1 && isLongClick) {
                    Message msg1 = new Message();
                    msg1.what = MSG_DISTANCE_UPDATA;
                    mHandler.sendMessage(msg1);
                    timerCnt = 0;
                    try {
                        Thread.sleep(30);
                    } catch (InterruptedException e) {
                    }
                }
                timerCnt1++;
                if (timerCnt1 >=1){
                    Message msg2 = new Message();
                    msg2.what = MSG_PLAYTYPE_FAIL;
                    mHandler.sendMessage(msg2);
                    timerCnt1 = 0;
                    try {
                        Thread.sleep(30);
                    } catch (InterruptedException e) {
                    }
                }
                Heartbeat++;
                // Every fourth tick, about 200 ms at the nominal period.
                if(Heartbeat >= 4 ){
                    Log.d("niubility", "");
                    Heartbeat = 0;
                    Message msg1 = new Message();
                    msg1.what = MSG_TWO_SECOND;
                    mHandler.sendMessage(msg1);
                }
            }
        }, 0, 50);
    }

    /**
     * A 30 ms buzz, skipped when the system has no vibrator service.
     */
    private void playVibrator() {
        if(mVibrator != null){
            mVibrator.vibrate(30);
        }
    }

    /**
     * Topic of the joint stepped last, picked from the button index on each step.
     */
    String id ="";
    /**
     * Applies one 2-degree step to the joint in idPlus or idMinus, from its label's current value.
     * Joint 0 is capped at 20 upward and -90 downward; joints 1 and 2 are capped at 120 and -120.
     * The command is sent unless that direction's limit flag is set. Then the flag is updated and
     * the label shows the new value.
     */
    private void SteeringInstructions(){
        //舵机加
        if(idPlus != 255){
            // parseInt throws if the label does not hold a plain integer.
            int old_angle = Integer.parseInt(tv[idPlus].getText().toString());
            int new_angle;
            if(idPlus == 0){
                new_angle = old_angle + 2;
                // Reaching the cap sets limit_Plus further down, and while it is set no command is
                // sent. It is cleared by a plus step that lands below the cap or by a minus step. Example: 18
                // goes to 20 and is sent; the next press computes 22, holds at 20 and sends
                // nothing.
                if(new_angle < 20 ){ limit_Plus = false;limit_Minus = false;}
                else{new_angle = 20;}
            }
            else{
                new_angle = old_angle + 2;
                // Joints 1 and 2 share the 120 cap and the same flag behaviour as joint 0.
                if(new_angle < 120){ limit_Plus = false;limit_Minus = false;}
                else{new_angle = 120;}
            }

            switch (idPlus){
                case 0:
                    id = Steering1;
                    break;
                case 1:
                    id = Steering2;
                    break;
                case 2:
                    id = Steering6;
                    break;
            }
            if(!limit_Plus){
                double param = PI * new_angle / 180;
                if (client != null && client.isOpen()) {
                    if(_deviceId.contains("1.0")){
                        client.send(JSONutils.Into_Control_parameter_s(id, param + ""));
                    }
                    else{
                        client.send(JSONutils.Into_Control_parameter(id, param + ""));
                    }
                }
                Log.d("JWebSClientService", "json : = " + JSONutils.Into_Control_parameter(id, param + ""));
            }
            switch (idPlus){
                case 0:
                    if(new_angle == 20){
                        limit_Plus = true;
                        playVibrator();
                    }
                    break;
                case 1:
                    if(new_angle == 120){
                        limit_Plus = true;
                        playVibrator();
                    }
                    break;
                case 2:
                    if(new_angle == 120){
                        limit_Plus = true;
                        playVibrator();
                    }
                    break;
            }
            String tv_ = String.valueOf(new_angle);
            tv[idPlus].setText(tv_);
            // Resetting the title countdown keeps the title bar visible while the buttons are
            // used.
            cntTitle = 0;
        }
        else if(idMinus != 255){
            int old_angle = Integer.parseInt(tv[idMinus].getText().toString());
            int new_angle;
            if(idMinus == 0){
                // Example: -88 gives -90, which is still sent if limit_Minus was clear and then
                // sets it. From then on, minus steps send nothing until a plus step or a minus step
                // that lands above the floor clears it.
                if((old_angle - 2) > -90){ new_angle = old_angle - 2;limit_Minus = false;limit_Plus = false;}
                    else{ new_angle = -90;}
            }
            else{
                // Example: -118 gives -120, which is sent if limit_Minus was clear, and then sets
                // the flag.
                if((old_angle - 2) > -120){ new_angle = old_angle - 2;limit_Minus = false;limit_Plus = false;}
                    else{ new_angle = -120;}
            }

            switch (idMinus){
                case 0:
                    id = Steering1;
                    break;
                case 1:
                    id = Steering2;
                    break;
                case 2:
                    id = Steering6;
                    break;
            }
            if(!limit_Minus){
                double param = PI * new_angle / 180;
                if (client != null && client.isOpen()) {
                    if(_deviceId.contains("1.0")){
                        client.send(JSONutils.Into_Control_parameter_s(id, param + ""));
                    }
                    else{
                        client.send(JSONutils.Into_Control_parameter(id, param + ""));
                    }
                }
                Log.d("JWebSClientService", "json : = " + JSONutils.Into_Control_parameter(id, param + ""));
            }
            switch (idMinus){
                case 0:
                    if(new_angle == -90){
                        limit_Minus = true;
                        playVibrator();
                    }
                    break;
                case 1:
                    if(new_angle == -120){
                        limit_Minus = true;
                        playVibrator();
                    }
                    break;
                case 2:
                    if(new_angle == -120){
                        limit_Minus = true;
                        playVibrator();
                    }
                    break;
            }
            String tv_ = String.valueOf(new_angle);
            tv[idMinus].setText(tv_);
            cntTitle = 0;
        }
    }
    // 消息处理回调类对象
    class MsgCallBack implements Handler.Callback {
        /**
         * Returns true for every message, so the Handler's own handleMessage is never called.
         */
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_HIDE_VIDEO_TITLE:
                    titleLayout.setVisibility(View.GONE);
                    break;
                case ArmPi_FPV_Control_Activity.MSG_DISTANCE_UPDATA:
                    SteeringInstructions();
                    break;
                default:
                    break;
            }

            return true;
        }
    }

    /**
     * A non-static inner class pairing a name with an int action code; each instance holds a
     * reference to the activity.
     */
    public class Actions {
        private int action;
        private String name;

        public Actions(String name, int action) {
            this.name = name;
            this.action = action;
        }

        public String getName() {
            return name;
        }

        public int getAction() {
            return action;
        }
    }
}
