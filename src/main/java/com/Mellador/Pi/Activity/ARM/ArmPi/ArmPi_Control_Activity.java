/*
 * Drives a three-joint arm screen and sends each change as an HTTP RPC to the device whose IP
 * comes from the launching intent. Dragging one of three arm images rotates that joint around a
 * pivot, and when the animation ends the final angle becomes a servo pulse. Plus and minus buttons
 * step three numeric readouts by 10 within clamps and send each new value. A 50 ms Timer repeats
 * the step while a button is long-pressed and auto-hides the title bar; it only posts messages,
 * which the Handler runs on the main thread. Three CircleElement objects, built once after layout,
 * hold each joint's pivot, reference point and before/after angles; the touch handlers,
 * computeAngle, judgeMoveDirection and updateCircleCenterDots all read and update them.
 */
package com.Mellador.Pi.Activity.ARM.ArmPi;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.Mellador.Pi.MainActivity;
import com.Mellador.Pi.R;
import com.Mellador.Pi.connect.TcpSocket;
import com.Mellador.Pi.utils.CircleElement;
import com.deng.netlibrary.netLib.ZyNetHttps;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class ArmPi_Control_Activity extends Activity implements View.OnTouchListener,View.OnClickListener{
    private RelativeLayout titleLayout;
    private LinearLayout videoLayout;
    private String _deviceIp = "";
    /**
     * Counts MSG_HALF_SECOND messages: on counts 1 to 6 nothing happens, the seventh exceeds 6,
     * sends the Heartbeat RPC and resets the count to 0.
     */
    private int Heartbeat = 0;

    //消息更新减频控制
    private Handler mHandler;
    public static final int MSG_HIDE_VIDEO_TITLE = 1;
    public static final int MSG_HIDE_HANDSHAKE = 2;
    public static final int MSG_SEND_TASK = 3;
    public static final int MSG_HIDE_ATTITUDE = 4;
    public static final int MSG_HALF_SECOND = 5;
    public static final int MSG_DISTANCE_UPDATA = 6;
    public static final int MSG_PLAYTYPE_SUCCESS = 7;
    public static final int MSG_PLAYTYPE_FAIL = 8;
    /**
     * mHandler is built in onCreate on the main thread, so these cases run there even when the
     * timer thread posted them. That lets the timer's messages touch views and call
     * SteeringInstructions. Codes with no case are still consumed, since every message returns
     * true.
     */
    class MsgCallBack implements Handler.Callback {
        @Override
        public boolean handleMessage(Message msg) {
            switch(msg.what) {
                case MSG_SEND_TASK:{
                    // The timer sends MSG_SEND_TASK on every 50 ms tick, so this flag flips once
                    // per tick.
                    m_TaskFlag = !m_TaskFlag;
                    break;
                }
                case MSG_HIDE_VIDEO_TITLE:
                    titleLayout.setVisibility(View.GONE);
                    break;
                case MSG_HALF_SECOND:
                    Heartbeat++;
                    if (Heartbeat > 6) {
                        Log.d("niubility","");
                        postRpc("Heartbeat", 1, new int[]{}, null,null);
                        Heartbeat = 0;
                    }
                    break;
                case MSG_DISTANCE_UPDATA:
                    // Posted by the timer on each tick while isLongClick is set, so a held button
                    // keeps stepping its readout by 10.
                    SteeringInstructions();
                    break;
            }
            return true;
        }
    }
    //连接控制
    TcpSocket playTypeSocket = null;
    /**
     * Number of 50 ms timer ticks the title bar has stayed visible; touching the video area or any
     * plus/minus step resets it to 0, which pushes back the auto-hide.
     */
    private int cntTitle = 0;
    /**
     * One Timer for the whole activity: scheduled in onCreate and cancelled only in onDestroy.
     */
    Timer timerShow = new Timer();
    private boolean m_TaskFlag;
    /**
     * Set in onPause and cleared in onResume; while true the timer task returns at once and posts
     * nothing.
     */
    private boolean stopFlag=false;
    //舵机加减按钮
    private Button[] leftBtn = new Button[3];
    /**
     * Index i of leftBtn, rightBtn and tv belong together: a leftBtn touch raises tv[i], a
     * rightBtn touch lowers it. SteeringInstructions maps indices 0, 1 and 2 to servo ids 1, 2 and
     * 6.
     */
    private Button[] rightBtn = new Button[3];
    private TextView[] tv = new TextView[3];

    private RelativeLayout rl_1;
    private ImageView iv_1;
    private ImageView iv_2;
    private ImageView iv_3;

    //检测是否按下
    boolean Press;
    //长按控制
    private int idPlus = 0xFF;      //+按键索引
    /**
     * 0xFF in idPlus or idMinus means no button. Every button-down sets one index and resets the
     * other to 0xFF, so SteeringInstructions sees at most one of them.
     */
    private int idMinus = 0xFF;  //-按键索引
    /**
     * Reset on button-down and when a long press starts, and incremented by the timer on each
     * tick.
     */
    private int timerCnt = 0;
    long timeMove;
    long timeDown;
    /**
     * Becomes true on a move event more than 500 ms after the button went down; while it stays
     * true the timer posts a step on every tick.
     */
    boolean isLongClick;
    private Vibrator mVibrator;  //声明一个振动器对象
    // 准备ImageView的触摸滑动
    int actionDownX;
    /**
     * Written by the down case of all three joint listeners.
     */
    int actionDownY;
    int screenWidth;
    int screenHeight;


    /**
     * Both thresholds are 0, so the length check and the absolute-angle check never reject a move;
     * raising them would filter out small jitters.
     */
    private static final int JUDGE_VALID_ANGLE = 0;//角度差值变化的大小
    private static final int JUDGE_VALID_MOVE_LENGTH = 0;
    /**
     * Milliseconds of animation per pixel of finger travel, for example a 40 px move gives a 60 ms
     * rotation.
     */
    private static final float ANIMATE_TIME_COEFFICIENT = 1.5f;//动画时间与距离的系数
    //舵机轴心
    private static final float STEERING_ENGINE_1_CENTER_WIDTH = 0.5f;
    /**
     * Each pivot is stored as a fraction of the view's measured width and height. The same
     * constants set the animation pivot and the screen centre used in initCircleElement, so the
     * drawn rotation and the angle maths share one centre.
     */
    private static final float STEERING_ENGINE_1_CENTER_HEIGHT = 0.85f;
    private static final float STEERING_ENGINE_2_CENTER_WIDTH = 0.5f;
    private static final float STEERING_ENGINE_2_CENTER_HEIGHT = 0.95f;
    private static final float STEERING_ENGINE_3_CENTER_WIDTH = 0.5f;
    private static final float STEERING_ENGINE_3_CENTER_HEIGHT = 0.95f;

    /**
     * Start delay in ms applied to every drag rotation.
     */
    private static final int ANIMATE_DELAY_TIME = 10;//一些数据的设置
    /**
     * Lower angle limit for joint 3; moves past it are clamped to it rather than dropped.
     */
    private static final int DEFINITE_ANGLE_3_LEFT = -90;


    /**
     * Holds the most recent rotation animator, so its update listener can pause it through this
     * field.
     */
    private ObjectAnimator objectAnimator;
    /**
     * Starting value only; initCircleElement replaces it with an angle measured from the limit
     * area's position.
     */
    private int DEFINITE_ANGLE_3_RIGHT = 90;//第三个舵机旋转的最大角度是由该机械臂的最大高度决定的

    /**
     * Limits for joints 1 and 2 in degrees from their initial direction; moves outside these
     * ranges are ignored and not added to points.
     */
    private int DEFINITE_ANGLE_1_RIGHT=120;//由自定义数据得出的角度
    private int DEFINITE_ANGLE_1_LEFT=-120;
    private int DEFINITE_ANGLE_2_RIGHT=110;
    private int DEFINITE_ANGLE_2_LEFT = -120;
    /**
     * Recomputed from the move length before each drag rotation.
     */
    private int animate_duration_time=800;//动画时长
    /**
     * Screen position of the top-left corner of rlLimitArea, filled in initCircleElement and
     * compared with iv_1's corner on every animation frame.
     */
    private Point pointLimitArea;//区域
    private RelativeLayout rlLimitArea;//外层区域

    /**
     * True from the start of a drag rotation until it ends or is paused at the limit area; move
     * events are ignored while it is set, so only one rotation runs at a time.
     */
    boolean isAnimating = false;//动画是否正在执行
    //舵机
    private RelativeLayout rl2;
    private RelativeLayout rl3;

    /**
     * Filled by getLocationOnScreen; iv1Location is also refreshed on every animation frame for
     * the limit-area test.
     */
    int[] iv1Location = new int[2];//第一个位置
    int[] rl2Location = new int[2];// 第二个位置
    int[] rl3Location = new int[2];// 第三个位置

    //三个圆圈
    CircleElement circleElement1;
    /**
     * Null until the first window-focus callback, so the joint listeners and servosCenter need it
     * to have happened.
     */
    CircleElement circleElement2;
    CircleElement circleElement3;
    /**
     * Last direction from judgeMoveDirection; the update listener reads it to pause only clockwise
     * rotations.
     */
    private boolean isClockwise = true;
    //是否在区域内，如果在区域内，必须再不能移动
    private boolean isInLimitArea = false;
    /**
     * Touch trail shared by all three joint listeners: a down adds one point, each accepted move
     * adds another, and an up clears it.
     */
    List<Point> points = new ArrayList<Point>();
    /**
     * Angle, Tab_id and servoPulse are only written in the animation-end callback, just before the
     * servo request is sent.
     */
    int Angle =0;
    int Tab_id=0;
    //发送给舵机的脉宽
    int servoPulse = 0;
    //控制地址
    private String urll;


    //Log查看
    String TAG = "ArmPi";


    //第一个触摸事件
    View.OnTouchListener ontouchListener1 = new View.OnTouchListener() {
        // Joint 1: a drag is turned into an angle around circleElement1's pivot, and if it moves
        // in the allowed direction iv_1 is animated from its before angle to the new one.
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN://记录按下的位置
                    actionDownX = (int) event.getRawX();//记录按下的位置
                    actionDownY = (int) event.getRawY();
                    // Seeds the trail so the move case always has a last point, and
                    // judgeMoveDirection has two points once the move point is added.
                    points.add(new Point(actionDownX,actionDownY));
                    Log.e(TAG, "onTouch: ACITON_DOWN ------------");
                    break;
                case MotionEvent.ACTION_MOVE:
                    if(isAnimating){
                        return true;
                    }
                    int moveX = (int) event.getRawX();
                    int moveY = (int) event.getRawY();
                    Point presentPoint = new Point(moveX, moveY);//记录第二次旋转到的点
                    Point lastPoint = points.get(points.size()-1); // 上一个点
                    //  旋转的线段长度
                    int rotateLineLength = (int) Math.sqrt(Math.pow(lastPoint.x - presentPoint.x, 2) + Math.pow(lastPoint.y - presentPoint.y, 2));
                    //若线段长度小于JUDGE_VALID_MOVE_LENGTH不予处理
                    if (rotateLineLength < JUDGE_VALID_MOVE_LENGTH) {
                        return true;
                    }
                    int presentAngle = computeAngle(circleElement1, moveX, moveY);//计算角度
                    if(Math.abs(presentAngle)<JUDGE_VALID_ANGLE){
                        return true;
                    }
                    // A point outside -120..120 is dropped without being added to the trail, so
                    // the next move is measured from the last accepted point.
                    if (presentAngle < DEFINITE_ANGLE_1_LEFT || presentAngle > DEFINITE_ANGLE_1_RIGHT) {
                        return true;
                    }
                    // Must come before judgeMoveDirection, which compares the last two points of
                    // the list.
                    points.add(presentPoint);
                    isClockwise = judgeMoveDirection(circleElement1,points);//判断移动的方向
                    // A clockwise move needs a larger angle and must be outside the limit area; a
                    // counter-clockwise move needs a smaller angle and may start inside the area,
                    // which lets the arm back out of it.
                    if (isClockwise && presentAngle > circleElement1.getBeforeAngle() && !isInLimitArea||
                            (!isClockwise && presentAngle < circleElement1.getBeforeAngle())) {
                        isAnimating = true;
                        // Example: moving 40 px from the previous point gives 40 * 1.5 = 60 ms.
                        animate_duration_time = (int) (rotateLineLength * ANIMATE_TIME_COEFFICIENT);//定义时间
                        //存储动画后的角度
                        circleElement1.setAfterAngle(presentAngle);
                        // The pivot is passed in view coordinates (width times 0.5, height times
                        // 0.85), while circleElement1 holds the same point in screen coordinates.
                        startRotateAnimate(iv_1, circleElement1, iv_1.getMeasuredWidth() * STEERING_ENGINE_1_CENTER_WIDTH, iv_1.getMeasuredHeight() * STEERING_ENGINE_1_CENTER_HEIGHT, circleElement1.getBeforeAngle(),
                                circleElement1.getAfterAngle(), animate_duration_time,
                                ANIMATE_DELAY_TIME);
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    // Ends the gesture; the next down starts a new trail.
                    points.clear();
                    Log.e(TAG, "onTouch: ACTION_UP---------------------------");

                    break;

            }

            return true;
        }
    };


    //第二个触摸事件
    View.OnTouchListener ontouchListener2 = new View.OnTouchListener() {
        // Joint 2 follows the same steps as joint 1, but uses circleElement2, the range -120..110
        // and rotates the container rl2.
        @SuppressLint("CheckResult")
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN://记录按下的位置
                    actionDownX = (int) event.getRawX();//记录按下的位置
                    actionDownY = (int) event.getRawY();
                    points.add(new Point(actionDownX,actionDownY));
                    break;
                case MotionEvent.ACTION_MOVE:

                    if(isAnimating){
                        return true;
                    }
                    int moveX = (int) event.getRawX();
                    int moveY = (int) event.getRawY();
                    Point presentPoint = new Point(moveX, moveY);//记录第二次旋转到的点

                    Point lastPoint = points.get(points.size()-1); // 上一个点

                    //  旋转的线段长度
                    int rotateLineLength = (int) Math.sqrt(Math.pow(lastPoint.x - presentPoint.x, 2) + Math.pow(lastPoint.y - presentPoint.y, 2));
                    //若线段长度小于JUDGE_VALID_MOVE_LENGTH不予处理
                    if (rotateLineLength < JUDGE_VALID_MOVE_LENGTH) {
                        return true;
                    }
                    int presentAngle = computeAngle(circleElement2, moveX, moveY);//计算角度
                    if(Math.abs(presentAngle)<JUDGE_VALID_ANGLE){
                        return true;
                    }
                    if (presentAngle < DEFINITE_ANGLE_2_LEFT || presentAngle > DEFINITE_ANGLE_2_RIGHT) {
                        return true;
                    }

                    points.add(presentPoint);

                    isClockwise = judgeMoveDirection(circleElement2,points);//判断移动的方向

                    if (isClockwise && presentAngle > circleElement2.getBeforeAngle() && !isInLimitArea||
                            (!isClockwise && presentAngle < circleElement2.getBeforeAngle())) {
                        isAnimating = true;
                        animate_duration_time = (int) (rotateLineLength * ANIMATE_TIME_COEFFICIENT);//定义时间
                        //存储动画后的角度
                        circleElement2.setAfterAngle(presentAngle);
                        startRotateAnimate(rl2, circleElement2, rl2.getMeasuredWidth() * STEERING_ENGINE_2_CENTER_WIDTH, rl2.getMeasuredHeight() * STEERING_ENGINE_2_CENTER_HEIGHT, circleElement2.getBeforeAngle(),
                                circleElement2.getAfterAngle(), animate_duration_time,
                                ANIMATE_DELAY_TIME);
                    }


                    break;
                case MotionEvent.ACTION_UP:
                    points.clear();

                    break;
            }

            return true;
        }
    };


    //第三个触摸事件
    View.OnTouchListener ontouchListener3 = new View.OnTouchListener() {
        // Joint 3 uses circleElement3 and rotates rl3. Unlike the other two joints, it clamps an
        // out-of-range angle to the nearest limit instead of ignoring the move.
        @SuppressLint("CheckResult")
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN://记录按下的位置
                    actionDownX = (int) event.getRawX();//记录按下的位置
                    actionDownY = (int) event.getRawY();
                    points.add(new Point(actionDownX,actionDownY));
                    break;
                case MotionEvent.ACTION_MOVE:
                    if(isAnimating){
                        return true;
                    }
                    int moveX = (int) event.getRawX();
                    int moveY = (int) event.getRawY();
                    Point presentPoint = new Point(moveX, moveY);//记录第二次旋转到的点
                    Point lastPoint = points.get(points.size()-1); // 上一个点


                    //  旋转的线段长度
                    int rotateLineLength = (int) Math.sqrt(Math.pow(lastPoint.x - presentPoint.x, 2) + Math.pow(lastPoint.y - presentPoint.y, 2));
                    //若线段长度小于JUDGE_VALID_MOVE_LENGTH不予处理
                    if (rotateLineLength < JUDGE_VALID_MOVE_LENGTH) {
                        return true;
                    }
                    int presentAngle = computeAngle(circleElement3, moveX, moveY);//计算角度
                    if(Math.abs(presentAngle)<JUDGE_VALID_ANGLE){
                        return true;
                    }
                    if (presentAngle < DEFINITE_ANGLE_3_LEFT) {
                        // The replacement point lies nodeLength to the left of the pivot, which is
                        // the position at -90 degrees, so the direction test sees the clamped
                        // position.
                        presentAngle = DEFINITE_ANGLE_3_LEFT;
                        presentPoint.x = circleElement3.getDotCoordinates().x - circleElement3.getNodeLength();
                        presentPoint.y = circleElement3.getDotCoordinates().y;

                    } else if (presentAngle > DEFINITE_ANGLE_3_RIGHT) {
                        // Places the point on the circle at the clamped angle; with a limit of 90,
                        // sin is 1 and cos is 0, giving (dotX + nodeLength, dotY).
                        presentAngle = DEFINITE_ANGLE_3_RIGHT;
                        presentPoint.x = (int) (circleElement3.getDotCoordinates().x + circleElement3.getNodeLength() * Math.sin(Math.toRadians(presentAngle)));
                        presentPoint.y = (int) (circleElement3.getDotCoordinates().y - circleElement3.getNodeLength() * Math.cos(Math.toRadians(presentAngle)));
                    }
                    points.add(presentPoint);
                    isClockwise = judgeMoveDirection(circleElement3,points);//判断移动的方向

                    if (isClockwise && presentAngle > circleElement3.getBeforeAngle() && !isInLimitArea||
                            (!isClockwise && presentAngle < circleElement3.getBeforeAngle())) {
                        isAnimating = true;
                        animate_duration_time = (int) (rotateLineLength * ANIMATE_TIME_COEFFICIENT);//定义时间
                        //存储动画后的角度
                        circleElement3.setAfterAngle(presentAngle);
                        startRotateAnimate(rl3, circleElement3, rl3.getMeasuredWidth() * STEERING_ENGINE_3_CENTER_WIDTH, rl3.getMeasuredHeight() * STEERING_ENGINE_3_CENTER_HEIGHT, circleElement3.getBeforeAngle(),
                                circleElement3.getAfterAngle(), animate_duration_time,
                                ANIMATE_DELAY_TIME);
                    }


                    break;
                case MotionEvent.ACTION_UP:
                    points.clear();


                    break;

            }

            return true;
        }
    };

    /**
     * Immutable pair of a display name and an int action code.
     */
    public class Actions{
        private String name;
        private int action;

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


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_armpi_control);
        Log.e("VideoActivity","onCreate");

        // Created on the main thread, so its messages are handled there.
        mHandler = new Handler(new MsgCallBack());
        mVibrator = (Vibrator) this.getSystemService(VIBRATOR_SERVICE);
        titleLayout = (RelativeLayout) findViewById(R.id.titleView);
        videoLayout = (LinearLayout) findViewById(R.id.video_layout);
        rl_1 = (RelativeLayout) findViewById(R.id.rl_1);
        leftBtn[0] = (Button) findViewById(R.id.ibtn_left1);
        leftBtn[1] = (Button) findViewById(R.id.ibtn_right2);
        leftBtn[2] = (Button) findViewById(R.id.ibtn_left3);

        rightBtn[0] = (Button) findViewById(R.id.ibtn_right1);
        rightBtn[1] = (Button) findViewById(R.id.ibtn_left2);
        rightBtn[2] = (Button) findViewById(R.id.ibtn_right3);

        tv[0] = (TextView) findViewById(R.id.tv1);
        tv[1] = (TextView) findViewById(R.id.tv2);
        tv[2] = (TextView) findViewById(R.id.tv3);

        for (int j = 0; j < leftBtn.length; j++) {
            // Final copy of the loop index for the listener to capture.
            final int btnIndex = j;
            leftBtn[j].setOnTouchListener(new View.OnTouchListener(){
                @SuppressLint("ClickableViewAccessibility")
                @Override
                public boolean onTouch(View v, MotionEvent event) {

                    switch (event.getAction()){
                        case MotionEvent.ACTION_DOWN:
                            // A press selects this button as the plus index and clears the minus
                            // index and the long-press state.
                            timeDown = System.currentTimeMillis();
                            isLongClick = false;
                            idPlus = btnIndex;
                            idMinus = 0xFF;
                            timerCnt = 0;
                            Press = true;

                            break;
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL:
                            // On release or cancel the step is applied once, then the selection is
                            // cleared so the timer stops repeating.
                            if (Press){
                                SteeringInstructions();
                            }
                            Press = false;
                            idPlus = 0xFF;
                            isLongClick = false;
                            break;
                        case MotionEvent.ACTION_MOVE:
                            //滑动
                            timeMove = System.currentTimeMillis();

                            // A move event more than 500 ms after down turns on the timer's
                            // repeat.
                            if ((timeMove - timeDown) > 500) {
                                isLongClick = true;
                                idPlus = btnIndex;
                                idMinus = 0xFF;
                                timerCnt = 0;
                            }
                            break;
                        default:
                            break;
                    }

                    // Returning false leaves the event to the button's own touch handling.
                    return false;
                }
            });
        }


        for (int j=0;j<rightBtn.length;j++) {
            final int btnIndex = j;
            rightBtn[j].setOnTouchListener(new View.OnTouchListener(){
                @SuppressLint("ClickableViewAccessibility")
                @Override
                public boolean onTouch(View v, MotionEvent event) {

                    switch (event.getAction()){
                        case MotionEvent.ACTION_DOWN:
                            timeDown = System.currentTimeMillis();
                            isLongClick = false;
                            // Mirror of the left buttons, but selecting the minus index.
                            idMinus = btnIndex;
                            idPlus =  0xFF;
                            timerCnt = 0;
                            Press = true;
                            break;
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL:
                            if (Press){
                                SteeringInstructions();
                            }
                            Press = false;
                            isLongClick = false;
                            idMinus = 0xFF;
                            break;
                        case MotionEvent.ACTION_MOVE:
                            //滑动
                            timeMove = System.currentTimeMillis();

                            if ((timeMove - timeDown) > 500) {
                                isLongClick = true;
                                idMinus = btnIndex;
                                idPlus =  0xFF;
                                timerCnt = 0;
                            }
                            break;
                        default:
                            break;
                    }

                    return false;
                }
            });
        }

        //三个舵机
        iv_1 = (ImageView) findViewById(R.id.iv_1);
        iv_2 = (ImageView) findViewById(R.id.iv_2);
        iv_3 = (ImageView) findViewById(R.id.iv_3);

        rl2 = (RelativeLayout) findViewById(R.id.rl_2);
        rl3 = (RelativeLayout) findViewById(R.id.rl_3);


        // Touches are taken on the three images, while joints 2 and 3 rotate their containers rl2
        // and rl3.
        iv_1.setOnTouchListener(ontouchListener1);
        iv_2.setOnTouchListener(ontouchListener2);
        iv_3.setOnTouchListener(ontouchListener3);
        rlLimitArea = (RelativeLayout) findViewById(R.id.iv_limit_area);

        // Host used by every postRpc call.
        _deviceIp = getIntent().getStringExtra("deviceip");


        // SetTimerTaskShowHide starts the 50 ms timer here, which keeps running until onDestroy.
        setVideoViewTouch();
        Set_rl_1ViewTouch();
        SetTimerTaskShowHide();

    }

    @Override
    protected void onPause() {
        // Closes the socket if one is open and mutes the timer task until onResume.
        disconnectAllSocket();
        stopFlag=true;
        super.onPause();

    }



    @Override
    protected void onStop() {
        super.onStop();
    }



    @Override
    protected void onDestroy() {
        // Cancelling the timer and dropping queued messages stops any late tick or message from
        // touching views after destroy.
        timerShow.cancel();
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    //在所有的测量完成后使用
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Runs only once, on the first focus, because measured sizes and screen locations are
        // known only after layout; servosCenter rebuilds the elements itself.
        if (circleElement1 == null) {
            initCircleElement();
        }
    }

    /**
     * Builds the three joint elements from the views' screen positions, each with angle 0. Each
     * pivot is location plus size times the pivot fractions, and each initial point lies straight
     * above the pivot at the view's top edge. It then derives joint 3's right-hand limit from
     * where the limit area sits.
     */
    @SuppressLint("LongLogTag")
    private void initCircleElement() {
        iv_1.getLocationOnScreen(iv1Location);
        float armpiCenterWidth1;
        float armpiCenterHeight1;
        armpiCenterWidth1 = iv_1.getMeasuredWidth();
        armpiCenterHeight1 = iv_1.getMeasuredHeight();
        // Joint 1 uses 0.85 of iv_1's height for both of its length values, the distance from the
        // pivot up to the top edge.
        circleElement1 = new CircleElement(
                1,
                (int) (armpiCenterHeight1 * STEERING_ENGINE_1_CENTER_HEIGHT),
                (int) (armpiCenterHeight1 * STEERING_ENGINE_1_CENTER_HEIGHT),
                new Point(
                        (int) (iv1Location[0] + armpiCenterWidth1 * STEERING_ENGINE_1_CENTER_WIDTH),
                        (int) (iv1Location[1] + armpiCenterHeight1 * STEERING_ENGINE_1_CENTER_HEIGHT)),
                new Point(
                        (int) (iv1Location[0] + armpiCenterWidth1 * STEERING_ENGINE_1_CENTER_WIDTH),
                        iv1Location[1]), 0);

        rl2.getLocationOnScreen(rl2Location);
        float armpiCenterWidth2;
        float armpiCenterHeight2;
        armpiCenterWidth2 = rl2.getMeasuredWidth();
        armpiCenterHeight2 = rl2.getMeasuredHeight();

        // Joint 2's second length is the straight-line distance between joint 1's pivot and joint
        // 2's pivot.
        circleElement2 = new CircleElement(2,
                (int) (armpiCenterHeight2),
                (int) Math.sqrt(
                        Math.pow((int) (iv1Location[0] + armpiCenterWidth1 * STEERING_ENGINE_1_CENTER_WIDTH) - (int) (rl2Location[0] + armpiCenterWidth2 * STEERING_ENGINE_2_CENTER_WIDTH), 2) +
                                Math.pow((int) (iv1Location[1] + armpiCenterHeight1 * STEERING_ENGINE_1_CENTER_HEIGHT) - (int) (rl2Location[1] + armpiCenterHeight2 * STEERING_ENGINE_2_CENTER_HEIGHT), 2)),
                new Point((int) (rl2Location[0] + STEERING_ENGINE_2_CENTER_WIDTH * armpiCenterWidth2),
                        (int) (rl2Location[1] + STEERING_ENGINE_2_CENTER_HEIGHT * armpiCenterHeight2)),
                new Point(
                        (int) (rl2Location[0] + STEERING_ENGINE_2_CENTER_WIDTH * armpiCenterWidth2),
                        rl2Location[1]), 0);

        rl3.getLocationOnScreen(rl3Location);
        float armpiCenterWidth3;
        float armpiCenterHeight3;
        armpiCenterWidth3 = rl3.getMeasuredWidth();
        armpiCenterHeight3 = rl3.getMeasuredHeight();
        // Joint 3's second length is the distance between joint 2's pivot and joint 3's pivot.
        circleElement3 = new CircleElement(3,
                (int) (armpiCenterHeight3 * STEERING_ENGINE_3_CENTER_HEIGHT),
                (int) Math.sqrt(
                        Math.pow((int) (rl2Location[0] + armpiCenterWidth2 * STEERING_ENGINE_2_CENTER_WIDTH) - (int) (rl3Location[0] + armpiCenterWidth3 * STEERING_ENGINE_3_CENTER_WIDTH), 2) +
                                Math.pow((int) (rl2Location[1] + armpiCenterHeight2 * STEERING_ENGINE_2_CENTER_HEIGHT) - (int) (rl3Location[1] + armpiCenterHeight3 * STEERING_ENGINE_3_CENTER_HEIGHT), 2)),
                new Point((int) (rl3Location[0] + STEERING_ENGINE_3_CENTER_WIDTH * armpiCenterWidth3),
                        (int) (rl3Location[1] + STEERING_ENGINE_3_CENTER_HEIGHT * armpiCenterHeight3)),
                new Point(
                        (int) (rl3Location[0] + STEERING_ENGINE_3_CENTER_WIDTH * armpiCenterWidth3),
                        rl3Location[1]), 0);

        int[] locaionArea = new int[2];
        rlLimitArea.getLocationOnScreen(locaionArea);
        pointLimitArea = new Point(locaionArea[0], locaionArea[1]);
        // Reference vector with x set to half of iv_3's width and y pointing up by joint 3's node
        // length.
        Point pointVertical = new Point(
                (int) (iv_3.getMeasuredWidth() * STEERING_ENGINE_3_CENTER_WIDTH),
                -circleElement3.getNodeLength());
        Point pointArea = new Point(pointLimitArea.x - circleElement3.getDotCoordinates().x, pointLimitArea.y - circleElement3.getDotCoordinates().y);

        // Angle in degrees between the reference vector and the vector from joint 3's pivot to the
        // limit area's corner, plus 3. For example, perpendicular vectors give acos(0) = 90, so
        // the limit becomes 93.
        DEFINITE_ANGLE_3_RIGHT = (int) Math.toDegrees(Math.acos(
                (pointVertical.x * pointArea.x + pointVertical.y * pointArea.y) /
                        (Math.sqrt(pointVertical.x * pointVertical.x + pointVertical.y * pointVertical.y) *
                                Math.sqrt(pointArea.x * pointArea.x + pointArea.y * pointArea.y))))+3;

        Log.e(TAG, "onWindowFocusChanged: 角度："+ DEFINITE_ANGLE_3_RIGHT);

    }
    /**
     * Rotates the three joint views from their last after angles back to 0 over 500 ms each. When
     * the set ends, the joint elements are rebuilt from the new screen positions.
     */
    private void servosCenter(){
        ObjectAnimator rl3ObjectAnimator =
                ObjectAnimator.ofFloat(rl3, "rotation",
                        circleElement3.getAfterAngle(),
                        0);
        rl3.setPivotX(rl3.getMeasuredWidth() * STEERING_ENGINE_3_CENTER_WIDTH);
        rl3.setPivotY(rl3.getMeasuredHeight() * STEERING_ENGINE_3_CENTER_HEIGHT);

        ObjectAnimator rl2ObjectAnimator =
                ObjectAnimator.ofFloat(rl2,
                        "rotation",
                        circleElement2.getAfterAngle(), 0);
        rl2.setPivotX(rl2.getMeasuredWidth() * STEERING_ENGINE_2_CENTER_WIDTH);
        rl2.setPivotY(rl2.getMeasuredHeight() * STEERING_ENGINE_2_CENTER_HEIGHT);

        ObjectAnimator rl1ObjectAnimator =
                ObjectAnimator.ofFloat(iv_1,
                        "rotation",
                        circleElement1.getAfterAngle(), 0);
        iv_1.setPivotX(iv_1.getMeasuredWidth() * STEERING_ENGINE_1_CENTER_WIDTH);
        iv_1.setPivotY(iv_1.getMeasuredHeight() * STEERING_ENGINE_1_CENTER_HEIGHT);
        //组合动画
        AnimatorSet animatorSet = new AnimatorSet();
        // Both after calls chain onto the iv_1 animation: rl2 and rl3 have no order between them
        // and run together, then iv_1 runs.
        animatorSet.play(rl1ObjectAnimator).after(rl2ObjectAnimator).after(rl3ObjectAnimator);//三个控件衔接性
        animatorSet.setDuration(500);//持续时间

        animatorSet.start();//开始执行

        // Adding the listener just after start still catches the end event, which arrives on a
        // later frame.
        animatorSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Replaces all three elements, which resets their angles to 0 to match the views.
                initCircleElement();
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });

    }





//第一个点击事件触发
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Activity-level listener: it only logs down and up and returns false, so the event is not
        // consumed.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            Log.d("niubility","dianji1");
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            Log.d("niubility","dianji2");
        }
        return false;
    }
    //触摸隐藏显示
    public void setVideoViewTouch() {
        // Any touch on the video area shows the title bar and restarts its 25-second hide
        // countdown.
        videoLayout.setOnTouchListener(new View.OnTouchListener(){

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Log.d("niubility","出来");
                titleLayout.setVisibility(View.VISIBLE);
                cntTitle = 0;
                return true;
            }
        });
    }

    //界面触摸
    @SuppressLint("ClickableViewAccessibility")
    public void Set_rl_1ViewTouch() {
        // Consumes every touch on rl_1 so it goes no further, and does nothing else.
        rl_1.setOnTouchListener(new View.OnTouchListener(){
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {

                } else if (event.getAction() == MotionEvent.ACTION_UP) {

                } else {
                    event.getAction();
                }
                return true;
            }
        });
    }


    @Override
    protected void onResume() {
        Log.e("VideoActivity","onResume");
        super.onResume();
        // Re-enables the timer task before the requests below are sent.
        stopFlag=false;
        // Same layout as the single-servo calls: the second value equals the number of id/value
        // pairs that follow, here six pairs, for ids 1 to 6.
        int[] aTab = {1000,6,1,500,2,500,3,500,4,500,5,500,6,500};
        postRpc("SetBusServoPulse",1,aTab,null,null);
        int[] aaTab = {1};
        postRpc("LoadFunc",1,aaTab,null,null);

    }






    /**
     * Sends the named RPC to port 9030 of the device IP. requestId is passed as the request type,
     * the three arrays are passed through as parameters, and the activity is the request tag.
     */
    private void postRpc(String name, int requestId,int[] int_array,String[] string_params_array,float[] float_array) {
        urll = "http://";
        urll += _deviceIp;
        urll += ":9030/";
        ZyNetHttps.getInstances().newBuilder(urll, name).tag(this).type(requestId).params_array(int_array,string_params_array,float_array).RPC();
    }

    //断开与PI的连接
    private void disconnectAllSocket(){
        // Closes and drops the socket if one is open; calling it again does nothing.
        if(playTypeSocket!=null)
        {
            playTypeSocket.Close();
            playTypeSocket = null;
        }

    }
    @Override
    public void onBackPressed() {
        // Leaving by back clears MainActivity.needScan, sends UnloadFunc and finishes, the same
        // path as the left_button click.
        MainActivity.needScan = false;
        postRpc("UnloadFunc",1,new int[]{},null,null);
        finish();
    }

    //点击事件
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            //恢复图标为中立姿态
            case R.id.bt_:
                // Resets all three readouts and every servo to 500, then animates the joint images
                // back to 0.
                tv[0].setText("500");
                tv[1].setText("500");
                tv[2].setText("500");
                postRpc("SetBusServoPulse",1,new int[]{1000,6,1,500,2,500,3,500,4,500,5,500,6,500},null,null);
                servosCenter();
                break;
            case R.id.hide_view:
                titleLayout.setVisibility(View.GONE);
                break;
            case R.id.ibtn_middle1:
                tv[0].setText("500");
                // Centres one servo; ids 1, 2 and 6 match the ids SteeringInstructions derives
                // from indices 0, 1 and 2.
                postRpc("SetBusServoPulse",1,new int[]{500,1,1,500},null,null);
                break;
            case R.id.ibtn_middle2:
                tv[1].setText("500");
                postRpc("SetBusServoPulse",1,new int[]{500,1,2,500},null,null);
                break;
            case R.id.ibtn_middle3:
                tv[2].setText("500");
                postRpc("SetBusServoPulse",1,new int[]{500,1,6,500},null,null);
                break;
            case R.id.left_button:
                MainActivity.needScan = false;
                postRpc("UnloadFunc",1,new int[]{},null,null);
                finish();
                break;
            //使用说明
            case R.id.bt_1:
                // Shows a full-screen help dialog whose only button closes it.
                LayoutInflater inflater = LayoutInflater.from(this);   //加載dialog的佈局文件
                View dialog_armpi_instructions;                        //要加載的佈局
                dialog_armpi_instructions = inflater.inflate(R.layout.dialog_armpi_instructions, null);
                final AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.Dialog_Fullscreen)
                        .setView(dialog_armpi_instructions);
                final AlertDialog dialog = builder.create();
                ImageView imADInstructions = (ImageView) dialog_armpi_instructions.findViewById(R.id.im1);
                imADInstructions.setImageDrawable(getResources().getDrawable(R.drawable.armpi_instructions_dialog));
                Button btfu1 = (Button) dialog_armpi_instructions.findViewById(R.id.bt1);
                btfu1.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                dialog.show();

                break;
            default:
                break;
        }
    }
    /**
     * Returns the signed angle in degrees from the element's initial direction to the touch point,
     * measured around its pivot. Both directions are first measured from straight up with acos
     * (0..180), then combined according to the quadrants of the touch and of the initial point.
     * Positive means clockwise on screen.
     */
    private int computeAngle(CircleElement circleElement, int axisX, int axisY) {//计算角度
        //轴心坐标
        Log.e(TAG, "computeAngle: 几号舵机："+circleElement.getTab() );
        Log.e(TAG, "computeAngle: X0:"+axisX);
        Log.e(TAG, "computeAngle: 舵机圆心X："+circleElement.getDotCoordinates().x );
        int dotX = circleElement.getDotCoordinates().x;
        int dotY = circleElement.getDotCoordinates().y;
        int initialX = circleElement.getInitialCoordinates().x;
        int initialY = circleElement.getInitialCoordinates().y;
        //模拟向量
        Point reference = new Point(circleElement.getDotCoordinates().x - circleElement.getDotCoordinates().x,
                circleElement.getDotCoordinates().y - circleElement.getRadius() - circleElement.getDotCoordinates().y);
        Point initial = new Point(circleElement.getInitialCoordinates().x - circleElement.getDotCoordinates().x, circleElement.getInitialCoordinates().y - circleElement.getDotCoordinates().y);
        Point after = new Point(axisX - circleElement.getDotCoordinates().x, axisY - circleElement.getDotCoordinates().y);
        //向量乘法
        double cosInitial = (reference.x * initial.x + reference.y * initial.y) /
                (Math.sqrt(reference.x * reference.x + reference.y * reference.y) *
                        Math.sqrt(initial.x * initial.x + initial.y * initial.y));
        double cosAfter;
        cosAfter = (reference.x * after.x + reference.y * after.y) /
                (Math.sqrt(reference.x * reference.x + reference.y * reference.y) *
                        Math.sqrt(after.x * after.x + after.y * after.y));
        int angle = 0;
        int initialAngle = (int) Math.toDegrees(Math.acos(cosInitial));
        // Example: pivot (100,200), initial (100,100) gives initialAngle 0. A touch at (150,150)
        // gives after (50,-50) and afterAngle 45, which matches the first branch, so the result is
        // 45; a touch at (50,150) matches the second, so the result is -45. The sixteen branches
        // cover every pairing of the touch's and the initial point's quadrant, and on a boundary
        // the first match wins.
        int afterAngle = (int) Math.toDegrees(Math.acos(cosAfter));
        //判断位置
        //点所在象限

        if(axisX >= dotX && axisY <= dotY && initialX >= dotX && initialY <= dotY){
            Log.e(TAG, "computeAngle: 第一象限" );
            angle = afterAngle-initialAngle;
        }else if(axisX <= dotX && axisY <= dotY && initialX >= dotX && initialY <= dotY){
            Log.e(TAG, "computeAngle: 第一和第二象限111" );
            angle = -(initialAngle+afterAngle);
        }else if(axisX >= dotX && axisY <= dotY && initialX <= dotX && initialY <= dotY){
            Log.e(TAG, "computeAngle: 第一和第二象限222" );
            angle = afterAngle+initialAngle;
        }else if(axisX >= dotX && axisY >= dotY && initialX >= dotX && initialY <= dotY){
            Log.e(TAG, "computeAngle: 第一和第四象限111" );
            angle = afterAngle-initialAngle;
        }else if(axisX >= dotX && axisY <= dotY && initialX >= dotX && initialY >= dotY){
            Log.e(TAG, "computeAngle: 第一和第四象限222" );
            angle = afterAngle-initialAngle;
        }else if(axisX <= dotX && axisY >= dotY && initialX >= dotX && initialY <= dotY){
            Log.e(TAG, "computeAngle: 第一和第三象限111" );
            angle = -(afterAngle+initialAngle);
        }else if(axisX >= dotX && axisY <= dotY && initialX <= dotX && initialY >= dotY){
            Log.e(TAG, "computeAngle: 第一和第三象限222" );
            angle = afterAngle+initialAngle;
        }else if(axisX <= dotX && axisY <= dotY && initialX <= dotX && initialY <= dotY){
            Log.e(TAG, "computeAngle: 第二象限" );
            angle = -(afterAngle-initialAngle);
        }else if(axisX <= dotX && axisY >= dotY && initialX <= dotX && initialY <= dotY){
            Log.e(TAG, "computeAngle: 第二和第三象限111" );
            angle = -(afterAngle-initialAngle);
        }else if(axisX <= dotX && axisY <= dotY && initialX <= dotX && initialY >= dotY){
            Log.e(TAG, "computeAngle: 第二和第三象限222" );
            angle = -(afterAngle-initialAngle);
        }else if(axisX >= dotX && axisY >= dotY && initialX <= dotX && initialY <= dotY){
            Log.e(TAG, "computeAngle: 第二和第四象限111" );
            angle = -(afterAngle-initialAngle);
        }else if(axisX <= dotX && axisY <= dotY && initialX >= dotX && initialY >= dotY){
            Log.e(TAG, "computeAngle: 第二和第四象限222" );
            angle = -(afterAngle-initialAngle);
        }else if(axisX <= dotX && axisY >= dotY && initialX <= dotX && initialY >= dotY){
            Log.e(TAG, "computeAngle: 第三象限" );
            angle = -(afterAngle-initialAngle);
        }else if(axisX >= dotX && axisY >= dotY && initialX <= dotX && initialY >= dotY){
            Log.e(TAG, "computeAngle: 第三和第四象限111" );
            angle = -(afterAngle-initialAngle);
        }else if(axisX <= dotX && axisY >= dotY && initialX >= dotX && initialY >= dotY){
            Log.e(TAG, "computeAngle: 第三和第四象限222" );
            angle = -(afterAngle-initialAngle);
        }else if(axisX >= dotX && axisY >= dotY && initialX >= dotX && initialY >= dotY){
            Log.e(TAG, "computeAngle: 第四象限" );
            angle = -(afterAngle-initialAngle);
        }

        Log.e(TAG, "computeAngle: angle = "+ angle );
        return angle;
    }

    //开始旋转动画
    private void startRotateAnimate(View view, final CircleElement circleElement, float pivotX, float pivotY, float start, float end, long duration, long delay) {
        // Rotates the view from start to end degrees around the given pivot. The update listener
        // can pause it at the limit area, and the end listener commits the angle, moves the
        // dependent pivots and sends the servo pulse.
        objectAnimator =
                ObjectAnimator.ofFloat(view, "rotation",
                        start,
                        end);
        view.setPivotX(pivotX);//基准点位置
        view.setPivotY(pivotY);

        objectAnimator.setDuration(duration);
        objectAnimator.setStartDelay(delay);
        objectAnimator.start();
        // Registered after start; updates arrive on later frames, so none are missed.
        objectAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            //监听动画位置，进入限制区域时暂停
            @SuppressLint("LongLogTag")
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                    iv_1.getLocationOnScreen(iv1Location);
                    Log.e(TAG, "onAnimationUpdate: 左上角点："+iv1Location[0]+","+iv1Location[1]);
                    Log.e(TAG, "onAnimationUpdate: 左上角点1："+pointLimitArea.x+","+(pointLimitArea.y-50));
                    Log.e(TAG, "onAnimationUpdate: isClockwise:"+isClockwise);
                // Inside means iv_1's top-left corner is below the area's top and to the right of
                // 50 px left of its left edge.
                if(iv1Location[1]>pointLimitArea.y && iv1Location[0]>pointLimitArea.x-50){
                    isInLimitArea = true;
                }else{
                    isInLimitArea = false;
                }
                // Only a clockwise rotation is stopped here. Pausing does not fire onAnimationEnd,
                // so on this path the before angle and the servo are left unchanged, and clearing
                // isAnimating lets new moves start.
                if(isInLimitArea && isClockwise){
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
            @SuppressLint("LongLogTag")
            @Override
            public void onAnimationEnd(Animator animation) {
                Log.e(TAG, "onAnimationEnd: 动画结束");
                isAnimating = false;
                // Commits the angle so the next drag compares against it.
                circleElement.setBeforeAngle(circleElement.getAfterAngle());
                updateCircleCenterDots(circleElement);
                Angle = circleElement.getAfterAngle();
                Tab_id = circleElement.getTab();
                switch (Tab_id) {
                    case 1:
                        // Integer maths: angle 60 gives 60 * 500 / 120 + 500 = 750, and -30 gives
                        // -125 + 500 = 375. Joint 1 drives servo id 3.
                        servoPulse = (Angle * 500 / 120) + 500;
                        int[] aTab1 = {20, 1, 3, servoPulse};
                        postRpc("SetBusServoPulse", 1, aTab1, null,null);
                        break;
                    case 2:
                        // Joint 2 drives servo id 4 in the opposite sense: angle 60 gives 500 -
                        // 250 = 250.
                        servoPulse = 500 - (Angle * 500 / 120);
                        int[] aTab2 = {20, 1, 4, servoPulse};
                        Log.d("niuvility",  "a:  ="+  servoPulse);
                        postRpc("SetBusServoPulse", 1, aTab2, null,null);
                        break;

                    case 3:
                        servoPulse = (Angle * 500 / 120) + 500;
                        // Joint 3 drives servo id 5, with the same formula as joint 1.
                        int[] aTab3 = {20, 1, 5, servoPulse};
                        postRpc("SetBusServoPulse", 1, aTab3, null,null);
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
     * After a joint rotates, moves the pivot and initial point of the element it carries. Joint 2
     * moves joint 1's points, and joint 3 moves joint 2's points and then recurses to move joint
     * 1's as well. Joint 1 changes nothing.
     */
    private void updateCircleCenterDots(CircleElement circleElement) {
        int newDotX = 0;
        int newDotY = 0;
        int newInitialX = 0;
        int newInitialY = 0;
        if (circleElement.getTab() == 1) {
            //圆心不用动
        } else if (circleElement.getTab() == 2) {
            int presentDotX = circleElement.getDotCoordinates().x;
            int presentDotY = circleElement.getDotCoordinates().y;
            int presentAfterAngle = circleElement.getAfterAngle();
            int presentNodeLength = circleElement.getNodeLength();
            int sumNodeLength = presentNodeLength + circleElement1.getNodeLength();
            // Example: pivot (200,300), length 100, angle 30 gives new pivot (200 + 50, 300 - 86)
            // = (250,214). The initial point goes the same way at the summed length.
            if (presentAfterAngle > 0 && presentAfterAngle <= 90) {
                newDotX = (int) (presentDotX + presentNodeLength * Math.sin(Math.toRadians(presentAfterAngle)));
                newDotY = (int) (presentDotY - presentNodeLength * Math.cos(Math.toRadians(presentAfterAngle)));
                newInitialX = (int) (presentDotX + sumNodeLength * Math.sin(Math.toRadians(presentAfterAngle)));
                newInitialY = (int) (presentDotY - sumNodeLength * Math.cos(Math.toRadians(presentAfterAngle)));
            } else if (presentAfterAngle > 90 && presentAfterAngle <= 180) {
                newDotX = (int) (presentDotX + presentNodeLength * Math.sin(Math.toRadians(180 - presentAfterAngle)));
                newDotY = (int) (presentDotY + presentNodeLength * Math.cos(Math.toRadians(180 - presentAfterAngle)));
                newInitialX = (int) (presentDotX + sumNodeLength * Math.sin(Math.toRadians(180 - presentAfterAngle)));
                newInitialY = (int) (presentDotY + sumNodeLength * Math.cos(Math.toRadians(180 - presentAfterAngle)));
            } else if (presentAfterAngle <= 0 && presentAfterAngle > - 90) {
                newDotX = (int) (presentDotX - presentNodeLength * Math.sin(Math.toRadians( - presentAfterAngle)));
                newDotY = (int) (presentDotY - presentNodeLength * Math.cos(Math.toRadians( - presentAfterAngle)));
                newInitialX = (int) (presentDotX - sumNodeLength * Math.sin(Math.toRadians( - presentAfterAngle)));
                newInitialY = (int) (presentDotY - sumNodeLength * Math.cos(Math.toRadians( - presentAfterAngle)));
            } else if (presentAfterAngle <= -90 && presentAfterAngle >= -180) {
                newDotX = (int) (presentDotX - presentNodeLength * Math.sin(Math.toRadians(180 + presentAfterAngle)));
                newDotY = (int) (presentDotY + presentNodeLength * Math.cos(Math.toRadians(180 + presentAfterAngle)));
                newInitialX = (int) (presentDotX - sumNodeLength * Math.sin(Math.toRadians(180 + presentAfterAngle)));
                newInitialY = (int) (presentDotY + sumNodeLength * Math.cos(Math.toRadians(180 + presentAfterAngle)));
            }
            // Replaces joint 1's points, so its next computeAngle measures from the moved pivot.
            circleElement1.setDotCoordinates(new Point(newDotX, newDotY));
            circleElement1.setInitialCoordinates(new Point(newInitialX, newInitialY));
        } else if (circleElement.getTab() == 3) {
            int presentDotX = circleElement.getDotCoordinates().x;
            int presentDotY = circleElement.getDotCoordinates().y;
            int presentAfterAngle = circleElement.getAfterAngle();
            int presentNodeLength = circleElement.getNodeLength();
            int sumNodeLength = presentNodeLength + circleElement2.getNodeLength();
            if (presentAfterAngle > 0 && presentAfterAngle <= 90) {
                newDotX = (int) (presentDotX + presentNodeLength * Math.sin(Math.toRadians(presentAfterAngle)));
                newDotY = (int) (presentDotY - presentNodeLength * Math.cos(Math.toRadians(presentAfterAngle)));
                newInitialX = (int) (presentDotX + sumNodeLength * Math.sin(Math.toRadians(presentAfterAngle)));
                newInitialY = (int) (presentDotY - sumNodeLength * Math.cos(Math.toRadians(presentAfterAngle)));
            } else if (presentAfterAngle > 90 && presentAfterAngle <= 180) {
                newDotX = (int) (presentDotX + presentNodeLength * Math.sin(Math.toRadians(180 - presentAfterAngle)));
                newDotY = (int) (presentDotY + presentNodeLength * Math.cos(Math.toRadians(180 - presentAfterAngle)));
                newInitialX = (int) (presentDotX + sumNodeLength * Math.sin(Math.toRadians(180 - presentAfterAngle)));
                newInitialY = (int) (presentDotY + sumNodeLength * Math.cos(Math.toRadians(180 - presentAfterAngle)));
            } else if (presentAfterAngle <= 0 && presentAfterAngle > - 90) {
                newDotX = (int) (presentDotX - presentNodeLength * Math.sin(Math.toRadians( - presentAfterAngle)));
                newDotY = (int) (presentDotY - presentNodeLength * Math.cos(Math.toRadians( - presentAfterAngle)));
                newInitialX = (int) (presentDotX - sumNodeLength * Math.sin(Math.toRadians( - presentAfterAngle)));
                newInitialY = (int) (presentDotY - sumNodeLength * Math.cos(Math.toRadians( - presentAfterAngle)));
            } else if (presentAfterAngle <= -90 && presentAfterAngle >= -180) {
                newDotX = (int) (presentDotX - presentNodeLength * Math.sin(Math.toRadians(180 + presentAfterAngle)));
                newDotY = (int) (presentDotY + presentNodeLength * Math.cos(Math.toRadians(180 + presentAfterAngle)));
                newInitialX = (int) (presentDotX - sumNodeLength * Math.sin(Math.toRadians(180 + presentAfterAngle)));
                newInitialY = (int) (presentDotY + sumNodeLength * Math.cos(Math.toRadians(180 + presentAfterAngle)));
            }
            circleElement2.setDotCoordinates(new Point(newDotX, newDotY));
            circleElement2.setInitialCoordinates(new Point(newInitialX, newInitialY));
            // Passes the moved joint 2 on, so joint 1 follows joint 3's rotation through joint 2.
            updateCircleCenterDots(circleElement2);
        }
    }

    //判断旋转的方向
    private boolean judgeMoveDirection(CircleElement circleElement, List<Point> points) {
        // Needs at least two points; the move cases add the current point first, so the down point
        // and the current point are always there.
        Point dotCoordinate = circleElement.getDotCoordinates();
        Point pointPreview = points.get(points.size() - 2);
        Point pointPresent = points.get(points.size() - 1);
        Point departVectorPreview = new Point(pointPreview.x - dotCoordinate.x, pointPreview.y - dotCoordinate.y);//前一个向量
        Point departVectorPresent = new Point(pointPresent.x - dotCoordinate.x, pointPresent.y - dotCoordinate.y);//后一个向量
        // Cross product of the two pivot-to-point vectors. With y pointing down, a positive value
        // means clockwise: pivot (0,0), previous (0,-10), current (10,-10) gives 0 * -10 - (-10 *
        // 10) = 100, so the result is clockwise.
        double crossValue = departVectorPreview.x * departVectorPresent.y - departVectorPreview.y * departVectorPresent.x;//前后两个向量乘积值
        if (crossValue > 0) {
            return true;//顺时针
        } else {
            return false;//逆时针
        }
    }




    /**
     * Schedules a task every 50 ms from now on the timer thread. It counts how long the title bar
     * has been visible, sends MSG_SEND_TASK each tick, and posts a step while a long press is
     * active. All view and RPC work is left to the Handler.
     */
    private void SetTimerTaskShowHide() {
        timerShow.schedule(new TimerTask() {
            @Override
            public void run() {
                // Paused activity: nothing is counted or posted.
                if(stopFlag==true)
                    return;
                //隐藏顶部栏
                if (titleLayout.getVisibility() == View.VISIBLE) {
                    cntTitle=cntTitle+1;
                    // More than 500 ticks of 50 ms, about 25 seconds of visibility, posts the hide
                    // message.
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
                    // timerCnt is reset to 0 after each post and incremented once per tick, so
                    // during a long press a step is posted on every tick.
                    if (timerCnt >= 1 && isLongClick){
                        Message msg = new Message();
                        msg.what = MSG_DISTANCE_UPDATA;
                        mHandler.sendMessage(msg);
                        timerCnt=0;
                        try {
                            // Holds the timer thread 30 ms after posting a step.
                            Thread.sleep(30);
                        } catch (InterruptedException e) {

                        }
                    }

            }
        }, 0, 50);
    }

    /**
     * Buzzes for 30 ms if the vibrator service was obtained.
     */
    private void playVibrator() {
        if (mVibrator != null) {
            mVibrator.vibrate(30);
        }
    }

    //加减控制
    boolean limit_Plus=false;
    /**
     * Set when a minus step reaches 0, so later steps at 0 send nothing; cleared only when a minus
     * step lands above 0.
     */
    boolean limit_Minus=false;
    /**
     * Applies one ±10 step to the selected readout, clamps it, sends the value unless the matching
     * limit flag blocks it, and shows the result. Index 0 is capped at 700, the others at 1000,
     * and the minimum for all is 0.
     */
    private void SteeringInstructions(){
        if (idPlus != 0xFF) {//点击增加
            // The readout text is the stored value: each step reads it back and writes the new
            // number.
            int onid = Integer.parseInt(tv[idPlus].getText().toString());
            int onPulse=0;

            if( idPlus==0){
                // Example for index 0: 690 + 10 = 700 is not below 700, so the value is capped at
                // 700, which then sets the limit flag.
                onid = onid+10;
                if (onid < 700){
                    onPulse = onid;
                    limit_Plus=false;
                }
                else {
                    onPulse = 700;
                }
            }else{
                onid = onid + 10;
                if (onid < 1000){
                    onPulse = onid;
                    limit_Plus=false;
                }
                else{
                    onPulse = 1000;
                }
            }
            // Index 0 maps to servo id 1, index 1 to id 2 and index 2 to id 6.
            int adid=idPlus+1;
            if(idPlus==2){
                adid=6;
            }
            // The RPC goes out only while limit_Plus is false. The flag is set when a step reaches
            // the cap and cleared when a plus step lands below it or a minus step lowers the value. Example: 695 + 10 = 705 is
            // shown as 700, sent, and vibrates once. Later steps at 700 send nothing.
            if (limit_Plus==false){
                postRpc("SetBusServoPulse", 1, new int[]{20, 1, adid,onPulse}, null, null);
            }
            if (idPlus == 0) {
                if (onPulse == 700) {
                    limit_Plus=true;
                    playVibrator();
                }
            }else {
                if (onPulse == 1000) {
                    limit_Plus=true;
                    playVibrator();
                }
            }
            String jjj = String.valueOf(onPulse);
            //开始发送控制寄命令
            tv[idPlus].setText(jjj);
            // A step counts as activity and restarts the title bar's hide countdown.
            cntTitle = 0;
        } else {   //点击减少
            if (idMinus != 0xFF) {
                // Example: 15 - 10 = 5 is above 0 and is sent as is; 5 - 10 = -5 is not, so 0 is
                // sent once with a vibration, and limit_Minus then blocks further sends at 0.
                int onid = Integer.parseInt(tv[idMinus].getText().toString());
                int onPulse = 0;
                //限制显示
                if ((onid - 10) > 0) {
                    onPulse = onid - 10;
                    limit_Minus=false;
                    // A minus step lowers the value below any cap, so it also re-enables plus
                    // sends.
                    limit_Plus=false;
                } else {
                    onPulse = 0;
                }
                int adid = idMinus + 1;
                if (idMinus == 2) {
                    adid = 6;
                }
                if (limit_Minus == false){
                    postRpc("SetBusServoPulse", 1, new int[]{20, 1, adid, onPulse}, null, null);
                }
                if (onPulse == 0) {
                    limit_Minus = true;
                    playVibrator();
                }
                String jjj = String.valueOf(onPulse);
                //开始发送控制寄命令
                tv[idMinus].setText(jjj);
                cntTitle = 0;
            }
        }
    }
}
