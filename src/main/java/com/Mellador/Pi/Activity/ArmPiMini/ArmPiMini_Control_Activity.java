/*
 * Drives a networked robotic arm from a screen that shows its camera stream and a drawn model of
 * the arm. Dragging any of three jointed images computes an angle about that joint's pivot and
 * animates the image to it. When the animation ends, a SetPWMServo RPC goes to the matching servo.
 * Three shared CircleElement objects hold each joint's pivot, reference point and angles; moving
 * joint 3 repositions joint 2's pivot, and joint 2 repositions joint 1's. Plus and minus buttons
 * step two more servos by 2 degrees, and a 50 ms timer repeats steps while a button is held, hides
 * the title bar and sends heartbeats through the main-thread handler.
 */
package com.Mellador.Pi.Activity.ArmPiMini;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.Rect;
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.Mellador.Pi.GuidanceAtivity;
import com.Mellador.Pi.MainActivity;
import com.Mellador.Pi.R;
import com.Mellador.Pi.utils.CircleElement;
import com.Mellador.Pi.utils.DisplayUtils;
import com.Mellador.Pi.widget.ContactDialog;
import com.deng.netlibrary.netLib.ZyNetHttps;

import java.io.File;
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

/**
 * Acts as its own click and touch listener: onClick dispatches on the clicked view's id, while the
 * activity-level onTouch only logs and passes the event on.
 */
public class ArmPiMini_Control_Activity extends Activity implements View.OnTouchListener, View.OnClickListener {

    /**
     * Pivot of joint 1 as fractions of iv_1's measured size, counted from its top-left corner.
     * initCircleElement, the drag animation and servosCenter all use these ratios, so the drawn
     * rotation and the computed geometry turn about the same point.
     */
    private static final float STEERING_ENGINE_1_CENTER_WIDTH = 0.5f;
    private static final float STEERING_ENGINE_1_CENTER_HEIGHT = 0.85f;
    /**
     * Lower clamp for joint 3 in degrees. ontouchListener3 replaces any smaller result with this
     * value and moves the recorded touch point to the left end of the joint's circle.
     */
    private static final int DEFINITE_ANGLE_3_LEFT = -90;
    private static final float STEERING_ENGINE_2_CENTER_WIDTH = 0.5f;
    private static final float STEERING_ENGINE_2_CENTER_HEIGHT = 0.95f;
    /**
     * Milliseconds of animation per pixel of finger travel since the last recorded point; a 40 px
     * step gives a 60 ms rotation.
     */
    private static final float ANIMATE_TIME_COEFFICIENT = 1.5F;
    /**
     * Start delay, in milliseconds, passed to every drag rotation animator.
     */
    private static final int ANIMATE_DELAY_TIME = 10;
    private static final float STEERING_ENGINE_3_CENTER_WIDTH = 0.5f;
    private static final float STEERING_ENGINE_3_CENTER_HEIGHT = 0.95f;
    /**
     * Minimum absolute angle a drag must produce. At 0 no angle is rejected, because Math.abs
     * never returns a negative value here.
     */
    private static final int JUDGE_VALID_ANGLE = 0;

    /**
     * Minimum pixel distance between two recorded touch points. At 0 no move is rejected, since a
     * square root is never negative.
     */
    private static final int JUDGE_VALID_MOVE_LENGTH = 0;
    private static String TAG = "Hiwonder";

    /**
     * Message codes for mHandler. MsgCallBack acts on SEND_TASK, HALF_SECOND, HIDE_VIDEO_TITLE and
     * DISTANCE_UPDATA; any other code falls through to its default branch.
     */
    public static final int MSG_HIDE_VIDEO_TITLE = 1;
    public static final int MSG_HIDE_HANDSHAKE = 2;
    public static final int MSG_SEND_TASK = 3;
    public static final int MSG_HIDE_ATTITUDE = 4;
    public static final int MSG_HALF_SECOND = 5;
    public static final int MSG_DISTANCE_UPDATA = 6;
    public static final int MSG_PLAYTYPE_SUCCESS = 7;
    public static final int MSG_PLAYTYPE_FAIL = 8;

    private WebView mVideoView;
    private RelativeLayout titleLayout;
    private LinearLayout videoLayout;
    /**
     * Address taken from the launching intent's "deviceip" extra. The stream and snapshot URLs use
     * port 8080 on it, and every RPC goes to port 9030 on it.
     */
    private String _deviceIp = "";

    /**
     * Counts MSG_HALF_SECOND messages; the sixth one sends a Heartbeat RPC and resets the count to
     * 0.
     */
    private int Heartbeat = 0;

    /**
     * Timer ticks the title bar has stayed visible. A touch on the video or a button step resets
     * it; past 500 ticks the bar is hidden.
     */
    private int cntTitle = 0;
    private int cntHalfSecond = 0;

    /**
     * Single background timer. Its task posts messages to mHandler rather than changing views
     * itself, apart from reading the title bar's visibility.
     */
    Timer timerShow = new Timer();

    private boolean stopFlag = false;

    /**
     * Time of the last DOWN and MOVE on a step button. More than 500 ms between them turns the
     * press into a long click.
     */
    long timeDown;
    long timeMove;
    private Button[] leftBtn = new Button[2];
    private Button[] rightBtn = new Button[2];
    private TextView[] tv = new TextView[2];
    /**
     * Index into tv of the held plus or minus button, or 0xff when none is held. A DOWN on one
     * kind sets the other to 0xff, so SteeringInstructions sees at most one.
     */
    private int idPlus = 0xff;
    private int idMinus = 0xff;
    boolean Press;//用来检测是否是单击事件
    /**
     * Ticks since the last repeated step. Every setter resets it to 0, so the timer's ">= 1" check
     * passes on the first tick after that.
     */
    private int timerCnt = 0;
    boolean isLongClick;
    /**
     * Set when a step lands on its bound. While set and still at the bound, further steps send no
     * RPC but still vibrate. The next step that moves away from the bound clears it.
     */
    boolean limit_Plus = false;
    boolean limit_Minus = false;

    /**
     * Flipped on every MSG_SEND_TASK, once per timer tick.
     */
    private boolean m_TaskFlag;

    private Handler mHandler;
    private Vibrator mVibrator; // 手机震动
    private ImageView iv_1;
    private ImageView iv_2;
    private ImageView iv_3;
    private RelativeLayout rl2;
    private RelativeLayout rl3;
    private RelativeLayout rl_1;
    private ObjectAnimator objectAnimator;
    /**
     * Inclusive angle limits in degrees for joints 1 and 2. Joint 3's right limit is recomputed
     * from the layout in initCircleElement.
     */
    private int DEFINITE_ANGLE_1_RIGHT = 90;
    private int DEFINITE_ANGLE_1_LEFT = -90;
    private int DEFINITE_ANGLE_2_RIGHT = 90;
    private int DEFINITE_ANGLE_2_LEFT = -90;
    private int DEFINITE_ANGLE_3_RIGHT = 90;
    /**
     * Duration of the next drag rotation, recomputed from the finger distance on each accepted
     * move.
     */
    private int animate_duration_time = 800;
    /**
     * True from the start of a joint rotation until it ends or is paused in the limit area. While
     * true, MOVE events on all three joints are ignored, so only one rotation runs at a time.
     */
    boolean isAnimating = false;
    /**
     * Screen positions filled by getLocationOnScreen; iv1Location is refreshed on every animation
     * frame for the limit check.
     */
    int[] iv1Location = new int[2];
    int[] rl2Location = new int[2];
    int[] rl3Location = new int[2];
    /**
     * Direction of the latest drag segment, from judgeMoveDirection. The frame listener pauses
     * only clockwise rotations that reach the limit area.
     */
    private boolean isClockwise = true;
    private RelativeLayout rlLimitArea;
    /**
     * Result of the last frame check: whether iv_1's top-left corner lies inside the limit area.
     * While true, clockwise increases are refused for every joint.
     */
    private boolean isInLimitArea = false;
    /**
     * Screen position of the limit area's top-left corner, set in initCircleElement.
     */
    private Point pointLimitArea;
    int actionDownX;
    int actionDownY;
    /**
     * Raw screen points of the current drag, shared by all three joint listeners. It starts with
     * the DOWN point and is cleared on UP; judgeMoveDirection reads only its last two entries.
     */
    List<Point> points = new ArrayList<>();
    int screenWidth;
    int screenHeight;
    CircleElement circleElement1;//控制1号舵机的圆对象
    CircleElement circleElement2;//控制2号舵机的圆对象
    CircleElement circleElement3;//控制3号舵机的圆对象
    /**
     * Angle and tab of the joint whose rotation finished last, written in onAnimationEnd.
     */
    int Angle = 0;
    int Tab_id = 0;
    /**
     * Layout rectangle for the limit area; no assignment to it appears in this class.
     */
    private Rect limitAreaRect;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.activity_armpi_mini_control);
        Log.e("VideoActivity", "onCreate");

        // Built on the UI thread with no explicit looper, so messages sent from the timer thread
        // are handled on the main thread, where views may be touched.
        mHandler = new Handler(new MsgCallBack());

        mVibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE); //震动

        titleLayout = (RelativeLayout) findViewById(R.id.titleView);
        videoLayout = (LinearLayout) findViewById(R.id.video_layout);
        rl_1 = (RelativeLayout) findViewById(R.id.rl_1);
        mVideoView = (WebView) findViewById(R.id.video);

        //根据屏幕尺寸设置视频缩放比例
        final double min = Math.min((100 * GuidanceAtivity.screenHigh * 1.0) / 480, (100 * GuidanceAtivity.screenWidth * 3.0) / 2560);

        // Scale is a percentage. With screenHigh 1080 and screenWidth 2340, the two terms are 225
        // and about 274, so the page opens at 225.
        mVideoView.setInitialScale((int) min);

        leftBtn[0] = (Button) findViewById(R.id.ibtn_left1);
        leftBtn[1] = (Button) findViewById(R.id.ibtn_left3);
        rightBtn[0] = (Button) findViewById(R.id.ibtn_right1);
        rightBtn[1] = (Button) findViewById(R.id.ibtn_right3);

        tv[0] = (TextView) findViewById(R.id.tv1);
        tv[1] = (TextView) findViewById(R.id.tv3);

        // Left buttons are the plus side: touching button k sets idPlus to k and clears idMinus.
        for (int i = 0; i < leftBtn.length; i++) {
            final int k = i;
            leftBtn[i].setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            timeDown = System.currentTimeMillis();
                            isLongClick = false;
                            idPlus = k;
                            idMinus = 0xff;
                            timerCnt = 0;
                            Press = true;
                            break;
                        case MotionEvent.ACTION_MOVE:
                            timeMove = System.currentTimeMillis();
                            // Only a MOVE more than 500 ms after DOWN marks a long click; a finger
                            // held perfectly still sends no MOVE, and then no repeat starts.
                            if ((timeMove - timeDown) > 500) {
                                isLongClick = true;
                                idPlus = k;
                                idMinus = 0xff;
                                timerCnt = 0;
                            }

                            break;

                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL:
                            // Press is true from DOWN to UP, so a short tap steps once on release.
                            // A long hold steps on every timer tick and then once more on release.
                            if(Press)
                                SteeringInstructions();
                            Press = false;
                            idPlus = 0xff;
                            isLongClick = false;
                            break;

                    }
                    // Returning false lets the button's own touch handling, and so its click and
                    // pressed state, run as well.
                    return false;
                }
            });
        }

        // Right buttons mirror the left ones on the minus side, setting idMinus to k and clearing
        // idPlus.
        for (int i = 0; i < rightBtn.length; i++) {
            final int k = i;
            rightBtn[i].setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            timeDown = System.currentTimeMillis();
                            isLongClick = false;
                            idMinus = k;
                            idPlus = 0xFF;
                            timerCnt = 0;
                            Press = true;
                            break;
                        case MotionEvent.ACTION_MOVE:
                            timeMove = System.currentTimeMillis();
                            if ((timeMove - timeDown) > 500) {
                                isLongClick = true;
                                idMinus = k;
                                idPlus = 0xff;
                                timerCnt = 0;
                            }

                            break;

                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL:
                            if(Press)
                                SteeringInstructions();
                            Press = false;
                            isLongClick = false;
                            idMinus = 0xff;
                            break;

                    }
                    return false;
                }

            });
        }


        iv_1 = (ImageView) findViewById(R.id.iv_1);
        iv_2 = (ImageView) findViewById(R.id.iv_2);
        iv_3 = (ImageView) findViewById(R.id.iv_3);
        rl2 = (RelativeLayout) findViewById(R.id.rl_2);
        rl3 = (RelativeLayout) findViewById(R.id.rl_3);

        // Each joint image has its own listener, and each listener drives its own CircleElement.
        iv_1.setOnTouchListener(ontouchListener1);

        iv_2.setOnTouchListener(ontouchListener2);

        iv_3.setOnTouchListener(ontouchListener3);

        rlLimitArea = (RelativeLayout) findViewById(R.id.iv_limit_area);

        // If the extra is missing, _deviceIp becomes null and string concatenation puts the text
        // "null" into every URL built from it.
        _deviceIp = getIntent().getStringExtra("deviceip");
        String url = "http://" + _deviceIp;
        url += ":8080/?action=stream?dummy=param.mjpg";

        mVideoView.loadUrl(url);


        // LoadFunc is sent before any servo command; UnloadFunc is sent when the screen is left.
        postRpc("LoadFunc", 1, new int[]{1}, null, null); //加载功能
        // Moves servos 1, 3, 4, 5 and 6 to 0, matching the "0" texts and unrotated images. In
        // every SetPWMServo call here, the second value equals the number of id/value pairs that
        // follow.
        postRpc("SetPWMServo", 1, new int[]{1000, 5, 1, 0, 3, 0, 4, 0, 5, 0, 6, 0}, null, null);
        stopFlag = false;
        // The timer is started last, after mHandler and every view it touches through messages
        // exist.
        setVideoViewTouch();
        Set_rl_1ViewTouch();
        SetTimerTaskShowHide();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Set first, so a timer run that is already under way returns before posting more
        // messages.
        stopFlag = true;
        postRpc("UnloadFunc", 5, null, null, null);
        // Loading an empty page ends the camera stream before the WebView is destroyed.
        mVideoView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
        mVideoView.clearCache(true);
        mVideoView.destroy();
        mVideoView = null;
        // Cancelling the timer and then dropping queued messages means no late hide, heartbeat or
        // step runs after the views are gone.
        timerShow.cancel();
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Positions and measured sizes are only valid after layout; before it they are 0. All
        // three elements are built once, from where the views are at the first focus gain.
        if (hasFocus && circleElement1 == null) {
            initCircleElement();
        }
    }

    /**
     * Derives each joint's pivot and reference point in screen pixels from the current layout, and
     * rebuilds all three elements at angle 0. That matches only an unrotated arm, which is why it
     * runs at first focus and after servosCenter's reset animation.
     */
    private void initCircleElement() {
        iv_1.getLocationOnScreen(iv1Location);//图片左上角坐标
        int iv_1W = iv_1.getMeasuredWidth();
        int iv_1H = iv_1.getMeasuredHeight();
        int circleCenterX = (int) (iv1Location[0] + iv_1W * STEERING_ENGINE_1_CENTER_WIDTH);
        int circleCenterY = (int) (iv1Location[1] + iv_1H * STEERING_ENGINE_1_CENTER_HEIGHT);
        // Joint 1's node length is the distance from the image's top edge down to its pivot, 0.85
        // of its height.
        int nodeLength = (int) (iv_1H * STEERING_ENGINE_1_CENTER_HEIGHT);
        Point dotCoordinates = new Point(circleCenterX, circleCenterY);
        // The reference point is the top centre of the image, straight above the pivot, so a zero
        // angle means pointing up.
        Point initialCoordinates = new Point(circleCenterX, iv1Location[1]);
        circleElement1 = new CircleElement(1, nodeLength, nodeLength, dotCoordinates, initialCoordinates, 0);

        rl2.getLocationOnScreen(rl2Location);//图片左上角坐标
        int rl2W = rl2.getMeasuredWidth();
        int rl2H = rl2.getMeasuredHeight();
        int circleCenterX2 = (int) (rl2Location[0] + rl2W * STEERING_ENGINE_2_CENTER_WIDTH);
        int circleCenterY2 = (int) (rl2Location[1] + rl2H * STEERING_ENGINE_2_CENTER_HEIGHT);
        int nodeLength2 = rl2H;
        // Joint 2's radius is the straight-line pixel distance from its pivot to joint 1's pivot.
        int radius2 = (int) Math.sqrt(Math.pow(circleCenterX - circleCenterX2, 2) + Math.pow(circleCenterY - circleCenterY2, 2));
        Point dotCoordinates2 = new Point(circleCenterX2, circleCenterY2);
        Point initialCoordinates2 = new Point(circleCenterX2, rl2Location[1]);
        circleElement2 = new CircleElement(2, nodeLength2, radius2, dotCoordinates2, initialCoordinates2, 0);

        rl3.getLocationOnScreen(rl3Location);//图片左上角坐标
        int rl3W = rl3.getMeasuredWidth();
        int rl3H = rl3.getMeasuredHeight();
        int circleCenterX3 = (int) (rl3Location[0] + rl3W * STEERING_ENGINE_3_CENTER_WIDTH);
        int circleCenterY3 = (int) (rl3Location[1] + rl3H * STEERING_ENGINE_3_CENTER_HEIGHT);
        int nodeLength3 = (int) (rl3H * STEERING_ENGINE_3_CENTER_HEIGHT);
        // Joint 3's radius is the distance from its pivot to joint 2's pivot, built the same way.
        int radius3 = (int) Math.sqrt(Math.pow(circleCenterX3 - circleCenterX2, 2) + Math.pow(circleCenterY3 - circleCenterY2, 2));
        Point dotCoordinates3 = new Point(circleCenterX3, circleCenterY3);
        Point initialCoordinates3 = new Point(circleCenterX3, rl3Location[1]);
        circleElement3 = new CircleElement(3, nodeLength3, radius3, dotCoordinates3, initialCoordinates3, 0);
        int[] location = new int[2];
        rlLimitArea.getLocationOnScreen(location);//图片左上角坐标
        pointLimitArea = new Point(location[0], location[1]);
        int rl3Radius = circleElement3.getNodeLength();

        Point limitPoint1 = new Point((int) (iv_3.getMeasuredWidth() * STEERING_ENGINE_3_CENTER_WIDTH), -rl3Radius);
        // Vector from joint 3's pivot to the limit area's top-left corner, in screen pixels.
        Point limitPoint2 = new Point((pointLimitArea.x) - circleElement3.getDotCoordinates().x, (pointLimitArea.y) - circleElement3.getDotCoordinates().y);//设置限制数据
        // Angle between the two vectors plus a 3 degree margin. For (50, -200) and (200, -50) the
        // cosine is 20000 / 42500, about 0.47; acos gives about 61.9, cast to 61, so the limit is
        // 64.
        DEFINITE_ANGLE_3_RIGHT = (int) Math.toDegrees(Math.acos((limitPoint1.x * limitPoint2.x + limitPoint1.y * limitPoint2.y) / (Math.sqrt(limitPoint1.x * limitPoint1.x + limitPoint1.y * limitPoint1.y) * Math.sqrt(limitPoint2.x * limitPoint2.x + limitPoint2.y * limitPoint2.y)))) + 3;
        Log.e(TAG, "onWindowFocusChanged: 角度：" + DEFINITE_ANGLE_3_RIGHT);
    }

    //复位机械臂的角度
    private void servosCenter() {
        // Animates all three images back to rotation 0 from their last finished angles. The
        // engine-2 ratios equal the engine-3 ones (0.5, 0.95), so rl3 turns about the same pivot
        // that its drag animation uses.
        ObjectAnimator rotationAnima3 = ObjectAnimator.ofFloat(rl3, "rotation", circleElement3.getAfterAngle(), 0);
        rl3.setPivotX(rl3.getMeasuredWidth() * STEERING_ENGINE_2_CENTER_WIDTH);
        rl3.setPivotY(rl3.getMeasuredHeight() * STEERING_ENGINE_2_CENTER_HEIGHT);

        ObjectAnimator rotationAnima2 = ObjectAnimator.ofFloat(rl2, "rotation", circleElement2.getAfterAngle(), 0);
        rl2.setPivotX(rl2.getMeasuredWidth() * STEERING_ENGINE_2_CENTER_WIDTH);
        rl2.setPivotY(rl2.getMeasuredHeight() * STEERING_ENGINE_2_CENTER_HEIGHT);

        ObjectAnimator rotationAnima1 = ObjectAnimator.ofFloat(iv_1, "rotation", circleElement1.getAfterAngle(), 0);
        iv_1.setPivotX(iv_1.getMeasuredWidth() * STEERING_ENGINE_1_CENTER_WIDTH);
        iv_1.setPivotY(iv_1.getMeasuredHeight() * STEERING_ENGINE_1_CENTER_HEIGHT);

        AnimatorSet set = new AnimatorSet();
        // after is called twice on the same builder, so joints 2 and 3 reset together and joint 1
        // starts once both have ended; each takes 500 ms.
        set.play(rotationAnima1).after(rotationAnima2).after(rotationAnima3);
        set.setDuration(500);
        set.start();
        set.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
                // The elements are rebuilt only after the views have returned to 0, so the
                // positions read match the reset angles.
                initCircleElement();
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // Only logs DOWN and UP. Returning false leaves the event to the touched view's own
        // handling.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            Log.d("niubility", "dianji1");
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            Log.d("niubility", "dianji2");
        }

        return false;
    }


    public void setVideoViewTouch() {
        // Any touch on the video area shows the title bar and restarts its hide countdown.
        // Returning true consumes the touch.
        videoLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Log.d("niubility", "出来");
                titleLayout.setVisibility(View.VISIBLE);
                cntTitle = 0;
                return true;
            }
        });
    }


    public void Set_rl_1ViewTouch() {
        // Consumes every event on rl_1 without acting on it, so touches there are not handed on to
        // its parent.
        rl_1.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {

                } else if (event.getAction() == MotionEvent.ACTION_UP) {

                } else if (event.getAction() == MotionEvent.ACTION_MOVE) {

                }
                return true;
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private String urll;

    private void postRpc(String function, int type, int[] param, String[] str, float[] paramf) {
        urll = "http://";
        urll += _deviceIp;
        urll += ":9030/";
        ZyNetHttps.getInstances().newBuilder(urll, function).tag(this).type(type).params_array(param, str, paramf).RPC();
    }

    @Override
    public void onBackPressed() {
        // Leaves the screen the same way as the title bar's left button.
        MainActivity.needScan = false;
        postRpc("UnloadFunc", 5, null, null, null);
        finish();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.left_button:
                MainActivity.needScan = false;
                postRpc("UnloadFunc", 5, null, null, null);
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
            case R.id.ibtn_middle1:
                // The label is reset together with the servo, so later steps count from 0 again.
                tv[0].setText("0");

                postRpc("SetPWMServo", 1, new int[]{500, 1, 1, 0}, null, null);
                break;
            case R.id.ibtn_middle3:
                tv[1].setText("0");
                postRpc("SetPWMServo", 1, new int[]{500, 1, 6, 0}, null, null);
                break;

            //----以下为手势说明-----
            case R.id.bt_1: {
                // Builds a full-screen dialog showing the gesture instructions image; the dialog's
                // own button only dismisses it.
                final View contentView = LayoutInflater.from(ArmPiMini_Control_Activity.this).inflate(R.layout.dialog_armpi_instructions, null);
                final AlertDialog dialog = new AlertDialog.Builder(ArmPiMini_Control_Activity.this, R.style.Dialog_Fullscreen).setView(contentView).create();

                ImageView imageView = (ImageView) contentView.findViewById(R.id.im1);
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.armpi_instructions_dialog));

                //alertDialog取消按钮
                final Button bt1 = (Button) contentView.findViewById(R.id.bt1);
                bt1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });

                dialog.show();
                break;
            }
            case R.id.bt_:
                tv[0].setText("0");
                tv[1].setText("0");
                // Sends the same all-zero command as onCreate, then animates the drawn arm back
                // and rebuilds the joint geometry.
                postRpc("SetPWMServo", 1, new int[]{1000, 5, 1, 0, 3, 0, 4, 0, 5, 0, 6, 0}, null, null);
                servosCenter();
                break;

        }
    }

    private void getBitmap() {
        // Runs off the UI thread because it opens a blocking HTTP stream. Its only route back to
        // the UI is the final toast through runOnUiThread.
        new Thread() {
            public void run() {
                try {
                    String url = "http://" + _deviceIp;
                    url += ":8080/?action=snapshot";

                    InputStream bitmapIs = null;
                    URL imgurl = new URL(url);
                    bitmapIs = imgurl.openStream();
                    if (bitmapIs != null) {
                        // If the stream does not decode, bmp is null, compress throws, and the
                        // outer catch ends the thread with no message shown.
                        Bitmap bmp = BitmapFactory.decodeStream(bitmapIs);
                        bitmapIs.close();
                        String filename = new SimpleDateFormat("HH-mm-ss").format(new Date(System.currentTimeMillis()));

                        // The number is read between "_" and the two spaces; names that do not
                        // fit are skipped. Example: "IMG _07  12-30-45.jpg" yields 7, so the next
                        // number is 8. An empty or missing folder starts at 1.
                        int camerCnt = DisplayUtils.nextPhotoNumber(new File(MainActivity.photofile_path));
                        FileOutputStream photofile;
                        // Numbers below 10 get a leading zero, so the names sort in order; number
                        // 12 at 09:05:00 gives "IMG _12  09-05-00.jpg".
                        if (camerCnt < 10) {
                            photofile = new FileOutputStream(MainActivity.photofile_path + "/IMG _0" + camerCnt + "  " + filename + ".jpg");
                        } else photofile = new FileOutputStream(MainActivity.photofile_path + "/IMG _" + camerCnt + "  " + filename + ".jpg");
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
                            // Shows the save folder's path after the photo is flushed and closed.
                            runOnUiThread(() -> Toast.makeText(getBaseContext(), getString(R.string.video_take_photo_text) + MainActivity.photofile_path, Toast.LENGTH_LONG).show());
                        }
                    }

                } catch (Exception e) {
                }

            }
        }.start();

    }

    /**
     * Runs on the main thread for messages posted by the timer task. Each branch does at most one
     * short piece of work, and every message is reported as handled.
     */
    class MsgCallBack implements Handler.Callback {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_SEND_TASK:
                    m_TaskFlag = !m_TaskFlag;
                    break;

                case MSG_HALF_SECOND:
                    // With MSG_HALF_SECOND arriving every 11 ticks of 50 ms, about 550 ms, a
                    // Heartbeat RPC goes out about every 3.3 seconds.
                    Heartbeat++;
                    if (Heartbeat > 5) {
                        Log.d("niubility", "");
                        postRpc("Heartbeat", 5, null, null, null);
                        Heartbeat = 0;
                    }
                    break;

                case MSG_HIDE_VIDEO_TITLE:
                    titleLayout.setVisibility(View.GONE);
                    break;
                case MSG_DISTANCE_UPDATA:
                    // Posted on each timer tick while a step button is long-pressed; it repeats
                    // the same step as a tap.
                    SteeringInstructions();

                    break;
                default:
                    break;
            }
            return true;
        }
    }

    /*
    计算舵机需要旋转的角度
     */
    private int computeAngle(CircleElement circleElement, int fingerCenterX, int fingerCenterY) {
        Log.e(TAG, "computeAngle: 几号舵机：" + circleElement.getTab());
        Log.e(TAG, "computeAngle: X0:" + fingerCenterX);
        Log.e(TAG, "computeAngle: 舵机圆心X：" + circleElement.getDotCoordinates().x);
        int angle;

        int endX = circleElement.getDotCoordinates().x;//参考向量点X
        int endY = circleElement.getDotCoordinates().y;//参考向量点Y
        int mStartX = circleElement.getInitialCoordinates().x;//源向量点X
        int mStartY = circleElement.getInitialCoordinates().y;//源向量点Y
        // A vector of length radius pointing straight up from the pivot, since the x terms cancel
        // and screen y grows downward.
        Point centerToEnd = new Point(circleElement.getDotCoordinates().x - circleElement.getDotCoordinates().x,
                circleElement.getDotCoordinates().y - circleElement.getRadius() - circleElement.getDotCoordinates().y);
        Point centerToStart = new Point(circleElement.getInitialCoordinates().x - circleElement.getDotCoordinates().x,
                circleElement.getInitialCoordinates().y - circleElement.getDotCoordinates().y);
        Point trackStart = new Point(fingerCenterX - circleElement.getDotCoordinates().x, fingerCenterY - circleElement.getDotCoordinates().y);
        // Cosine of the angle between straight up and the reference point; trackInnerTwo does the
        // same for the finger.
        double trackInnerOne = (centerToEnd.x * centerToStart.x + centerToEnd.y * centerToStart.y)
                / (Math.sqrt(centerToEnd.x * centerToEnd.x + centerToEnd.y * centerToEnd.y)
                * Math.sqrt(centerToStart.x * centerToStart.x + centerToStart.y * centerToStart.y));
        double trackInnerTwo = (centerToEnd.x * trackStart.x + centerToEnd.y * trackStart.y)
                / (Math.sqrt(centerToEnd.x * centerToEnd.x + centerToEnd.y * centerToEnd.y)
                * Math.sqrt(trackStart.x * trackStart.x + trackStart.y * trackStart.y));
        // A zero-length vector, such as a finger exactly on the pivot, makes the quotient NaN;
        // acos keeps it NaN, and the int cast turns it into 0.
        int oneAngle = (int) (Math.toDegrees(Math.acos(trackInnerOne)));
        int twoAngle = (int) (Math.toDegrees(Math.acos(trackInnerTwo)));
        // Screen y grows downward, so y <= endY means above the pivot. Ties on either axis go to
        // the first matching branch. Example: pivot (500, 800), reference (500, 600), so oneAngle
        // is 0. A finger at (600, 700) is 45 degrees from up and falls here, giving 45; a finger
        // at (400, 700) falls to the next branch and gives -45.
        if (fingerCenterX >= endX && fingerCenterY <= endY && mStartX >= endX && mStartY <= endY) {
            Log.e(TAG, "computeAngle: 第一象限");
            angle = (twoAngle - oneAngle);
        } else if (fingerCenterX <= endX && fingerCenterY <= endY && mStartX >= endX && mStartY <= endY) {
            Log.e(TAG, "computeAngle: 第一和第二象限111");
            angle = -(oneAngle + twoAngle);
        } else if (fingerCenterX >= endX && fingerCenterY <= endY && mStartX <= endX && mStartY <= endY) {
            Log.e(TAG, "computeAngle: 第一和第二象限222");
            angle = (twoAngle + oneAngle);
        } else if (fingerCenterX >= endX && fingerCenterY >= endY && mStartX >= endX && mStartY <= endY) {
            Log.e(TAG, "computeAngle: 第一和第四象限111");
            angle = (twoAngle - oneAngle);
        } else if (fingerCenterX >= endX && fingerCenterY <= endY && mStartX >= endX && mStartY >= endY) {
            Log.e(TAG, "computeAngle: 第一和第四象限222");
            angle = (twoAngle - oneAngle);
        } else if (fingerCenterX <= endX && fingerCenterY >= endY && mStartX >= endX && mStartY <= endY) {
            Log.e(TAG, "computeAngle: 第一和第三象限111");
            angle = (-(oneAngle + twoAngle));
        } else if (fingerCenterX >= endX && fingerCenterY <= endY && mStartX <= endX && mStartY >= endY) {
            Log.e(TAG, "computeAngle: 第一和第三象限222");
            angle = (twoAngle + oneAngle);
        } else if (fingerCenterX <= endX && fingerCenterY <= endY && mStartX <= endX && mStartY <= endY) {
            Log.e(TAG, "computeAngle: 第二象限");
            angle = (-(twoAngle - oneAngle));
        } else if (fingerCenterX <= endX && fingerCenterY >= endY && mStartX <= endX && mStartY <= endY) {
            Log.e(TAG, "computeAngle: 第二和第三象限111");
            angle = (-(twoAngle - oneAngle));
        } else if (fingerCenterX <= endX && fingerCenterY <= endY && mStartX <= endX && mStartY >= endY) {
            Log.e(TAG, "computeAngle: 第二和第三象限222");
            angle = (-(twoAngle - oneAngle));
        } else if (fingerCenterX >= endX && fingerCenterY >= endY && mStartX <= endX && mStartY <= endY) {
            Log.e(TAG, "computeAngle: 第二和第四象限111");
            angle = (-(twoAngle - oneAngle));
        } else if (fingerCenterX <= endX && fingerCenterY <= endY && mStartX >= endX && mStartY >= endY) {
            Log.e(TAG, "computeAngle: 第二和第四象限222");
            angle = (-(twoAngle - oneAngle));
        } else if (fingerCenterX <= endX && fingerCenterY >= endY && mStartX <= endX && mStartY >= endY) {
            Log.e(TAG, "computeAngle: 第三象限");
            angle = (-(twoAngle - oneAngle));
        } else if (fingerCenterX >= endX && fingerCenterY >= endY && mStartX <= endX && mStartY >= endY) {
            Log.e(TAG, "computeAngle: 第三和第四象限111");
            angle = (-(twoAngle - oneAngle));
        } else if (fingerCenterX <= endX && fingerCenterY >= endY && mStartX >= endX && mStartY >= endY) {
            Log.e(TAG, "computeAngle: 第三和第四象限222");
            angle = (-(twoAngle - oneAngle));
        } else if (fingerCenterX >= endX && fingerCenterY >= endY && mStartX >= endX && mStartY >= endY) {
            Log.e(TAG, "computeAngle: 第四象限");
            angle = (-(twoAngle - oneAngle));
        } else {
            angle = 0;
        }
        Log.e(TAG, "computeAngle: angle = " + angle);
        return angle;
    }


    /*
    * 执行旋转动画，并在动画每一帧检测一次机械臂是否需要停止运动
    * */
    private void startRotateAnimate(final View view, final CircleElement circleElement, float x, float y, float beforeAngle, float afterAngle, long duration, long startDelayTime) {

        // Rotates the view about the given pivot from beforeAngle to afterAngle. The angles are
        // view rotation degrees, positive clockwise, the same sign computeAngle uses.
        objectAnimator = ObjectAnimator.ofFloat(view, "rotation", beforeAngle, afterAngle);
        view.setPivotX(x);
        view.setPivotY(y);

        objectAnimator.setDuration(duration);
        objectAnimator.setStartDelay(startDelayTime);
        objectAnimator.start();
        objectAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                // Reads iv_1's corner whichever joint is rotating, since turning joints 2 or 3
                // also moves where iv_1 is drawn.
                iv_1.getLocationOnScreen(iv1Location);
                Log.e(TAG, "onAnimationUpdate: 左上角点：" + iv1Location[0] + "," + iv1Location[1]);
                Log.e(TAG, "onAnimationUpdate: 左上角点1：" + pointLimitArea.x + "," + (pointLimitArea.y - 50));
                Log.e(TAG, "onAnimationUpdate: isClockwise:" + isClockwise);
                // The area counts as entered when iv_1's top-left corner is below the area's top
                // edge and no more than 50 px left of its left edge.
                if (iv1Location[1] > pointLimitArea.y && iv1Location[0] > (pointLimitArea.x - 50)) {
                    isInLimitArea = true;
                } else {
                    isInLimitArea = false;
                }
                if (isInLimitArea) {
                    if (isClockwise) {//顺时针
                        // A pause does not end the animator, so onAnimationEnd below does not run
                        // for this move. beforeAngle is not updated, and no servo command is sent.
                        objectAnimator.pause();
                        isAnimating = false;
                    }
                }
            }
        });
        objectAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
                Log.e(TAG, "onAnimationStart: 动画开始");
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                Log.e(TAG, "onAnimationEnd: 动画结束");
                // Clearing isAnimating lets the next MOVE start a rotation. beforeAngle must take
                // the finished angle before the next drag compares against it.
                isAnimating = false;
                circleElement.setBeforeAngle(circleElement.getAfterAngle());
                updateCircleCenterDots(circleElement);
                Angle = circleElement.getAfterAngle();
                Tab_id = circleElement.getTab();
                switch (Tab_id) {
                    case 1:
                        // The drawn joints map to servos 3, 4 and 5. Joint 1's angle is negated: a
                        // finished angle of 30 sends -30 to servo 3.
                        lastServoAngle = -Angle;
                        int[] param1 = {20, 1, 3, lastServoAngle};
                        postRpc("SetPWMServo", 1, param1, null, null);
                        break;
                    case 2:
                        lastServoAngle = Angle;
                        int[] param2 = {20, 1, 4, lastServoAngle};
                        Log.d("niuvility", "a:  =" + lastServoAngle);
                        postRpc("SetPWMServo", 1, param2, null, null);
                        break;
                    case 3:
                        lastServoAngle = Angle;
                        int[] param3 = {20, 1, 5, lastServoAngle};
                        postRpc("SetPWMServo", 1, param3, null, null);
                        break;
                }
                String br=String.valueOf(lastServoAngle);
                Log.d(TAG,"转动角度值:"+br);

            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
    }

    /**
     * Value sent by the latest drag command, kept for the log below.
     */
    int lastServoAngle = 0;

    /*
    * 更新当前图片旋转后的两个圆心坐标点
    * */
    private void updateCircleCenterDots(CircleElement circleElement) {
        // After joint 2 or 3 turns, moves the next joint's pivot to node length along the joint's
        // new direction, and its reference point one further node length beyond. Joint 1 moves
        // nothing. An angle outside -180..180 matches no branch and stores (0, 0).
        int firstCenterX = 0;
        int firstCenterY = 0;
        int secondCenterX = 0;
        int secondCenterY = 0;
        if (circleElement.getTab() == 1) {
            return;
        }
        if (circleElement.getTab() == 2) {
            int circleCenterX = circleElement.getDotCoordinates().x;
            int circleCenterY = circleElement.getDotCoordinates().y;
            int afterAngle = circleElement.getAfterAngle();
            int axisNodeLength = circleElement.getNodeLength();
            int axisNodeLength1 = circleElement1.getNodeLength();
            // All four ranges reduce to x = cx + L sin(a), y = cy - L cos(a). For pivot (500,
            // 800), L = 300 and a = 30, this gives (650, 540) after the int casts.
            if (afterAngle > 0 && afterAngle <= 90) {
                firstCenterX = (int) (circleCenterX + axisNodeLength * Math.sin(Math.toRadians(afterAngle)));
                firstCenterY = (int) (circleCenterY - axisNodeLength * Math.cos(Math.toRadians(afterAngle)));
                secondCenterX = (int) (circleCenterX + (axisNodeLength + axisNodeLength1) * Math.sin(Math.toRadians(afterAngle)));
                secondCenterY = (int) (circleCenterY - (axisNodeLength + axisNodeLength1) * Math.cos(Math.toRadians(afterAngle)));
            } else if (afterAngle > 90 && afterAngle <= 180) {
                firstCenterX = (int) (circleCenterX + axisNodeLength * Math.sin(Math.toRadians(180 - afterAngle)));
                firstCenterY = (int) (circleCenterY + axisNodeLength * Math.cos(Math.toRadians(180 - afterAngle)));
                secondCenterX = (int) (circleCenterX + (axisNodeLength + axisNodeLength1) * Math.sin(Math.toRadians(180 - afterAngle)));
                secondCenterY = (int) (circleCenterY + (axisNodeLength + axisNodeLength1) * Math.cos(Math.toRadians(180 - afterAngle)));
            } else if (afterAngle <= 0 && afterAngle > -90) {
                firstCenterX = (int) (circleCenterX - axisNodeLength * Math.sin(Math.toRadians(-afterAngle)));
                firstCenterY = (int) (circleCenterY - axisNodeLength * Math.cos(Math.toRadians(-afterAngle)));
                secondCenterX = (int) (circleCenterX - (axisNodeLength + axisNodeLength1) * Math.sin(Math.toRadians(-afterAngle)));
                secondCenterY = (int) (circleCenterY - (axisNodeLength + axisNodeLength1) * Math.cos(Math.toRadians(-afterAngle)));
            } else if (afterAngle <= -90 && afterAngle >= -180) {
                firstCenterX = (int) (circleCenterX - axisNodeLength * Math.sin(Math.toRadians(180 + afterAngle)));
                firstCenterY = (int) (circleCenterY + axisNodeLength * Math.cos(Math.toRadians(180 + afterAngle)));
                secondCenterX = (int) (circleCenterX - (axisNodeLength + axisNodeLength1) * Math.sin(Math.toRadians(180 + afterAngle)));
                secondCenterY = (int) (circleCenterY + (axisNodeLength + axisNodeLength1) * Math.cos(Math.toRadians(180 + afterAngle)));
            }
            // Joint 1 now turns about the end of joint 2. Its reference point lies one more
            // joint-1 length along the same line, so its zero angle follows joint 2's direction.
            circleElement1.setDotCoordinates(new Point(firstCenterX, firstCenterY));
            circleElement1.setInitialCoordinates(new Point(secondCenterX, secondCenterY));
        } else if (circleElement.getTab() == 3) {
            int circleCenterX = circleElement.getDotCoordinates().x;
            int circleCenterY = circleElement.getDotCoordinates().y;
            int afterAngle = circleElement.getAfterAngle();
            int axisNodeLength = circleElement.getNodeLength();
            int axisNodeLength2 = circleElement2.getNodeLength();
            if (afterAngle > 0 && afterAngle <= 90) {
                firstCenterX = (int) (circleCenterX + axisNodeLength * Math.sin(Math.toRadians(afterAngle)));
                firstCenterY = (int) (circleCenterY - axisNodeLength * Math.cos(Math.toRadians(afterAngle)));
                secondCenterX = (int) (circleCenterX + (axisNodeLength + axisNodeLength2) * Math.sin(Math.toRadians(afterAngle)));
                secondCenterY = (int) (circleCenterY - (axisNodeLength + axisNodeLength2) * Math.cos(Math.toRadians(afterAngle)));
            } else if (afterAngle > 90 && afterAngle <= 180) {
                firstCenterX = (int) (circleCenterX + axisNodeLength * Math.sin(Math.toRadians(180 - afterAngle)));
                firstCenterY = (int) (circleCenterY + axisNodeLength * Math.cos(Math.toRadians(180 - afterAngle)));
                secondCenterX = (int) (circleCenterX + (axisNodeLength + axisNodeLength2) * Math.sin(Math.toRadians(180 - afterAngle)));
                secondCenterY = (int) (circleCenterY + (axisNodeLength + axisNodeLength2) * Math.cos(Math.toRadians(180 - afterAngle)));
            } else if (afterAngle <= 0 && afterAngle > -90) {
                firstCenterX = (int) (circleCenterX - axisNodeLength * Math.sin(Math.toRadians(-afterAngle)));
                firstCenterY = (int) (circleCenterY - axisNodeLength * Math.cos(Math.toRadians(-afterAngle)));
                secondCenterX = (int) (circleCenterX - (axisNodeLength + axisNodeLength2) * Math.sin(Math.toRadians(-afterAngle)));
                secondCenterY = (int) (circleCenterY - (axisNodeLength + axisNodeLength2) * Math.cos(Math.toRadians(-afterAngle)));
            } else if (afterAngle <= -90 && afterAngle >= -180) {
                firstCenterX = (int) (circleCenterX - axisNodeLength * Math.sin(Math.toRadians(180 + afterAngle)));
                firstCenterY = (int) (circleCenterY + axisNodeLength * Math.cos(Math.toRadians(180 + afterAngle)));
                secondCenterX = (int) (circleCenterX - (axisNodeLength + axisNodeLength2) * Math.sin(Math.toRadians(180 + afterAngle)));
                secondCenterY = (int) (circleCenterY + (axisNodeLength + axisNodeLength2) * Math.cos(Math.toRadians(180 + afterAngle)));
            }
            circleElement2.setDotCoordinates(new Point(firstCenterX, firstCenterY));
            circleElement2.setInitialCoordinates(new Point(secondCenterX, secondCenterY));
            // Joint 2's pivot has just moved, so joint 1 is recomputed from it using joint 2's
            // stored after-angle.
            updateCircleCenterDots(circleElement2);
        }
    }

    /*
     * 判断移动方向
     * */
    private boolean judgeMoveDirection(CircleElement mCircleElement, List<Point> points) {
        // Takes the sign of the 2D cross product of the pivot-to-point vectors for the last two
        // points. Because screen y points down, a positive value means clockwise. The list needs
        // at least two points; the DOWN point plus the point just added supply them.
        Point mCenterDot = mCircleElement.getDotCoordinates();
        Point beforeDot = points.get(points.size() - 2);
        Point finishDot = points.get(points.size() - 1);
        Point startCenterVector = new Point(beforeDot.x - mCenterDot.x, beforeDot.y - mCenterDot.y);
        Point finishCenterVector = new Point(finishDot.x - mCenterDot.x, finishDot.y - mCenterDot.y);
        // Example: pivot (0, 0), before (0, -100) straight up, finish (100, -100) to the upper
        // right: 0 * -100 - (-100 * 100) = 10000 > 0, so the move is clockwise.
        int crossMultiplyValue = startCenterVector.x * finishCenterVector.y - startCenterVector.y * finishCenterVector.x;
        return crossMultiplyValue > 0;
    }

    /**
     * Drag handler for joint 1. Each accepted MOVE turns the finger position into an angle and
     * starts one rotation from the last finished angle. Moves that arrive while a rotation runs
     * are dropped, not queued.
     */
    View.OnTouchListener ontouchListener1 = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    actionDownX = (int) event.getRawX();
                    actionDownY = (int) event.getRawY();
                    // Raw coordinates are screen coordinates, the same space as the pivots stored
                    // in the CircleElements.
                    points.add(new Point(actionDownX, actionDownY));
                    Log.e(TAG, "onTouch: ACITON_DOWN ------------");
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (isAnimating) {
                        return true;
                    }
                    int curPosX = (int) event.getRawX();
                    int curPosY = (int) event.getRawY();
                    Point curPoint = new Point(curPosX, curPosY);
                    Point lastPoint = points.get(points.size() - 1);
                    // Distance to the last accepted point, not to the DOWN point, so the animation
                    // time scales with each step.
                    int distance = (int) Math.sqrt(Math.pow((lastPoint.x - curPoint.x), 2) + Math.pow((lastPoint.y - curPoint.y), 2));
                    if (distance < JUDGE_VALID_MOVE_LENGTH) {
                        Log.e(TAG, "onTouch: distance is invalid");
                        return true;
                    }
                    int angle = computeAngle(circleElement1, curPosX, curPosY);
                    if (Math.abs(angle) < JUDGE_VALID_ANGLE) {
                        return true;
                    }
                    // Angles outside -90..90 are dropped without being recorded, so the next step
                    // is measured from the last point inside the range.
                    if (angle >= DEFINITE_ANGLE_1_LEFT && angle <= DEFINITE_ANGLE_1_RIGHT) {
                        points.add(curPoint);
                        isClockwise = judgeMoveDirection(circleElement1, points);

                        // A clockwise move must raise the angle and a counter-clockwise move must
                        // lower it. The counter-clockwise case is allowed even inside the limit
                        // area, so the arm can always be turned back out of it.
                        if ((!isInLimitArea && isClockwise && angle > circleElement1.getBeforeAngle()) || (!isClockwise && angle < circleElement1.getBeforeAngle())) {
                            isAnimating = true;
                            // A 40 px step gives a 60 ms rotation, started after the 10 ms delay.
                            animate_duration_time = (int) (distance * ANIMATE_TIME_COEFFICIENT);
                            circleElement1.setAfterAngle(angle);
                            startRotateAnimate(iv_1, circleElement1, iv_1.getMeasuredWidth() * STEERING_ENGINE_1_CENTER_WIDTH, iv_1.getMeasuredHeight() * STEERING_ENGINE_1_CENTER_HEIGHT, circleElement1.getBeforeAngle(), circleElement1.getAfterAngle(), animate_duration_time, ANIMATE_DELAY_TIME);
                        } else {
                            return true;
                        }
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    // A CANCEL does not clear the list; the next DOWN appends after the old
                    // points, and only the last two are read.
                    points.clear();
                    Log.e(TAG, "onTouch: ACTION_UP---------------------------");
                    break;
            }
            return true;
        }
    };


    /**
     * Same gesture handling as joint 1, applied to rl2 with circleElement2 and joint 2's limits.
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
                    if (isAnimating) {
                        return true;
                    }
                    int curPosX = (int) event.getRawX();
                    int curPosY = (int) event.getRawY();
                    Point curPoint = new Point(curPosX, curPosY);
                    Point lastPoint = points.get(points.size() - 1);
                    int distance = (int) Math.sqrt(Math.pow((lastPoint.x - curPoint.x), 2) + Math.pow((lastPoint.y - curPoint.y), 2));
                    if (distance < JUDGE_VALID_MOVE_LENGTH) {
                        return true;
                    }
                    int angle = computeAngle(circleElement2, curPosX, curPosY);
                    if (Math.abs(angle) < JUDGE_VALID_ANGLE) {
                        return true;
                    }
                    if (angle >= DEFINITE_ANGLE_2_LEFT && angle <= DEFINITE_ANGLE_2_RIGHT) {
                        points.add(curPoint);
                        isClockwise = judgeMoveDirection(circleElement2, points);
                        if ((!isInLimitArea && isClockwise && angle > circleElement2.getBeforeAngle()) || (!isClockwise && angle < circleElement2.getBeforeAngle())) {
                            isAnimating = true;
                            animate_duration_time = (int) (distance * ANIMATE_TIME_COEFFICIENT);
                            circleElement2.setAfterAngle(angle);
                            startRotateAnimate(rl2, circleElement2, rl2.getMeasuredWidth() * STEERING_ENGINE_2_CENTER_WIDTH, rl2.getMeasuredHeight() * STEERING_ENGINE_2_CENTER_HEIGHT, circleElement2.getBeforeAngle(), circleElement2.getAfterAngle(), animate_duration_time, ANIMATE_DELAY_TIME);
                        } else {
                            return true;
                        }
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
     * Joint 3 clamps instead of dropping: any angle is forced into -90..DEFINITE_ANGLE_3_RIGHT,
     * and the point is always recorded.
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
                    if (isAnimating) {
                        return true;
                    }
                    int curPosX = (int) event.getRawX();
                    int curPosY = (int) event.getRawY();
                    Point curPoint = new Point(curPosX, curPosY);
                    Point lastPoint = points.get(points.size() - 1);
                    int distance = (int) Math.sqrt(Math.pow((lastPoint.x - curPoint.x), 2) + Math.pow((lastPoint.y - curPoint.y), 2));
                    if (distance < JUDGE_VALID_MOVE_LENGTH) {
                        return true;
                    }
                    int angle = computeAngle(circleElement3, curPosX, curPosY);
                    if (Math.abs(angle) < JUDGE_VALID_ANGLE) {
                        return true;
                    }
                    if (angle < DEFINITE_ANGLE_3_LEFT) {
                        // At -90 the clamped point lies node length straight left of the pivot, so
                        // the direction check sees a point on the joint's circle.
                        curPoint.x = circleElement3.getDotCoordinates().x - circleElement3.getNodeLength();
                        curPoint.y = circleElement3.getDotCoordinates().y;
                        angle = DEFINITE_ANGLE_3_LEFT;
                    } else if (angle > DEFINITE_ANGLE_3_RIGHT) {
                        angle = DEFINITE_ANGLE_3_RIGHT;
                        // Places the point on the circle at the clamped right angle, using the
                        // same sin/cos form as updateCircleCenterDots.
                        int x = (int) (circleElement3.getDotCoordinates().x + circleElement3.getNodeLength() * Math.sin(Math.toRadians(angle)));
                        int y = (int) (circleElement3.getDotCoordinates().y - circleElement3.getNodeLength() * Math.cos(Math.toRadians(angle)));
                        curPoint.x = x;
                        curPoint.y = y;
                    }
                    points.add(curPoint);
                    isClockwise = judgeMoveDirection(circleElement3, points);
                    if ((isClockwise && (angle > circleElement3.getBeforeAngle()) && !isInLimitArea) || (!isClockwise && (angle < circleElement3.getBeforeAngle()))) {
                        isAnimating = true;
                        animate_duration_time = (int) (distance * ANIMATE_TIME_COEFFICIENT);
                        circleElement3.setAfterAngle(angle);
                        startRotateAnimate(rl3, circleElement3, rl3.getMeasuredWidth() * STEERING_ENGINE_3_CENTER_WIDTH, rl3.getMeasuredHeight() * STEERING_ENGINE_3_CENTER_HEIGHT, circleElement3.getBeforeAngle(), circleElement3.getAfterAngle(), animate_duration_time, ANIMATE_DELAY_TIME);
                    } else {
                        return true;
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
     * Runs every 50 ms on the timer thread, starting at once. Each run counts toward hiding the
     * title and toward a heartbeat, flips the task flag, and repeats a held step.
     */
    private void SetTimerTaskShowHide() {
        timerShow.schedule(new TimerTask() {
            @Override
            public void run() {
                if (stopFlag) return;

                if (titleLayout.getVisibility() == View.VISIBLE) {
                    cntTitle++;
                    // 501 ticks of 50 ms, about 25 seconds of visibility without a touch or step,
                    // hides the bar.
                    if (cntTitle > 500) {
                        Message msgHide = new Message();
                        msgHide.what = MSG_HIDE_VIDEO_TITLE;
                        mHandler.sendMessage(msgHide);
                        cntTitle = 0;
                    }
                } else cntTitle = 0;


                cntHalfSecond++;
                // Counts 1 through 11 and sends on the 11th, so a message goes out every 11 ticks.
                if (cntHalfSecond > 10) {
                    cntHalfSecond = 0;
                    Message msgHide = new Message();
                    msgHide.what = MSG_HALF_SECOND;
                    mHandler.sendMessage(msgHide);
                }
                Message msgHide = new Message();
                msgHide.what = MSG_SEND_TASK;
                mHandler.sendMessage(msgHide);
                //长按时定时发送舵机调整
                timerCnt++;
                // timerCnt is 1 or more after the increment, so while isLongClick is set, every
                // tick posts one step.
                if ((timerCnt >= 1) && isLongClick) {
                    Message msgChangeEnd = new Message();
                    msgChangeEnd.what = MSG_DISTANCE_UPDATA;
                    mHandler.sendMessage(msgChangeEnd);
                    timerCnt = 0;
                    try {
                        // Holds the timer thread for 30 ms after each step message before the next
                        // run.
                        Thread.sleep(30);
                    } catch (InterruptedException e) {

                    }
                }
            }
        }, 0, 50);

    }

    /**
     * Vibrates for 30 ms when a step lands on its bound; skipped if the vibrator service was not
     * returned.
     */
    private void playVibrator() {
        if (mVibrator != null) {
            mVibrator.vibrate(30);    // 毫秒
        }
    }


    /**
     * Applies one 2 degree step to the held button's servo: tv[0] drives servo 1 and tv[1] drives
     * servo 6. It reads the current value from the label, clamps it, sends it, and writes it back.
     * The label text is the only stored value, so it must always hold an integer.
     */
    private void SteeringInstructions() {
        if (idPlus != 0xFF) {
            String angle = tv[idPlus].getText().toString();

            // The labels start at "0" and only ever receive integers written by this method or the
            // reset buttons, so parseInt gets whole numbers.
            int degrees = Integer.parseInt(angle);
            int servoID = 6;
            // Plus on servo 1 raises the value up to 6; plus on servo 6 lowers it down to -90.
            // From 4, one step gives 6, it is sent, and the bound flag is set. Further presses
            // keep 6, send nothing and vibrate.
            if (idPlus == 0) {
                servoID = 1;
                if (degrees < 6) {

                    degrees += 2;
                    limit_Plus = false;
                } else {
                    degrees = 6;
                }
            } else {
                if (degrees > -90) {
                    degrees -= 2;
                    limit_Plus = false;
                } else {
                    degrees = -90;
                }
            }

            // The flag is cleared whenever the step moved the value, so only repeats at the bound
            // are suppressed.
            if (limit_Plus == false) {
                postRpc("SetPWMServo", 1, new int[]{20, 1, servoID, degrees}, null, null);
            }

            if (idPlus == 0) {//舵机角度的筛选
                if (degrees == 6) {
                    limit_Plus = true;
                    playVibrator();
                }
            } else {
                if (degrees == -90) {
                    limit_Plus = true;
                    playVibrator();
                }
            }

            String br = String.valueOf(degrees);  //动态拿到了角度


            tv[idPlus].setText(br);

            // A step counts as activity, so the title bar's hide countdown restarts.
            cntTitle = 0;
        } else if (idMinus != 0xFF) {
            String angle = tv[idMinus].getText().toString();
            int degrees = Integer.parseInt(angle);
            int servoID;
            // Minus on servo 1 lowers the value to -90; minus on servo 6 raises it to 90. The
            // bound flag works as on the plus side.
            if (idMinus == 0) {
                servoID = 1;
                if (degrees > -90) {
                    degrees -= 2;
                    limit_Minus = false;
                } else {
                    degrees = -90;
                }
            } else {
                servoID = 6;
                if (degrees < 90) {
                    degrees += 2;
                    limit_Minus = false;
                } else {
                    degrees = 90;
                }
            }

            if (limit_Minus == false) {
                postRpc("SetPWMServo", 1, new int[]{20, 1, servoID, degrees}, null, null);
            }


            if (idMinus == 0) {//舵机角度的筛选
                if (degrees == -90) {
                    limit_Minus = true;
                    playVibrator();
                }
            } else {
                if (degrees == 90) {
                    limit_Minus = true;
                    playVibrator();
                }

            }

            String br = String.valueOf(degrees);  //动态拿到了角度

            tv[idMinus].setText(br);

            cntTitle = 0;
        }
    }

    /**
     * Holds a name and an int action, both set once in the constructor and exposed only through
     * getters.
     */
    public class Actions {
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
}
