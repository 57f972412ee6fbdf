/*
 * Horizontal drag control whose reported state snaps to left, middle or right. A bitmap ball
 * follows the finger along the view's centre line. Whenever the ball comes within distanceNear
 * pixels of one of three points set in onLayout, the matching ATTITUDE constant is stored in
 * currentPos and sent to the listener if it changed. Releasing or cancelling recentres the ball
 * and reports MID. The isTouching state (1 pressed, 2 released, 0 idle) links onTouchEvent to
 * setBallRect.
 */
package com.Mellador.Pi.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.Mellador.Pi.R;

public class HorizontalController extends View {
    private static final String TAG = "HorizontalController";
    private Paint paint;
    private Rect dest;
    private Rect bgDest;
    private Bitmap ballBmp;
    private HorizontalChangeListener horizontalChangeListener;
    private Point ballCenter;
    private int ballRadius;
    private Point leftPoint;
    private Point midPoint;
    private Point rightPoint;
    //所有转向的圆圈中心点
    private Point center;
    private int isTouching;//0:无人接触，没有按下 1:按下，某个位置，松开 2:待设置位置

    //当前姿态
    private int currentPos;
    //接触点与转向点的判定距离
    private int distanceNear=10;

    public void setHorizontalChangeListener(HorizontalChangeListener horizontalChangeListener) {
        this.horizontalChangeListener = horizontalChangeListener;
    }

    //left
    public final static int ATTITUDE_LEFT = 0;
    //mid
    public final static int ATTITUDE_MID = 1;
    //right
    public final static int ATTITUDE_RIGHT = 2;
    public final static int ATTITUDE_MOVE = 3;

    /**
     * Unlike the other two constructors this one never calls setAttribute, so ballBmp stays null
     * and nothing is drawn.
     */
    public HorizontalController(Context context) {
        super(context);
        init(null, 0);

    }

    public HorizontalController(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
        attrs1 = attrs;
        setAttribute(context, attrs1, 0, 0);

    }

    public HorizontalController(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, defStyle);
        attrs1 = attrs;
        setAttribute(context, attrs1, defStyle, 0);

    }

    AttributeSet attrs1;


    private void init(AttributeSet attrs, int defStyle) {
        isTouching = 0;
        paint = new Paint();
        paint.setAntiAlias(true);

        dest = new Rect(0, 0, 0, 0);
        bgDest = new Rect(0, 0, 0, 0);
        leftPoint = new Point();
        midPoint = new Point();
        rightPoint = new Point();
        center = new Point();
        ballCenter = new Point();
        currentPos = ATTITUDE_MID;

    }


    /**
     * Takes the first attribute of the HorizontalController styleable as the ball image; the
     * drawable must be a BitmapDrawable or the cast throws.
     */
    protected void setAttribute(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.HorizontalController, defStyleAttr, defStyleRes);
        Drawable dBall = a.getDrawable(0);
        if (dBall != null) {
            ballBmp = ((BitmapDrawable) dBall).getBitmap();
        }


        a.recycle();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        //top &bottom
        int height1 = bottom - top;

        //####背景图片四个位置初始化
        ballRadius = height1 / 2 - 2;

        // With ballRadius set to half the height minus 2, a 400x100 view gives radius 48 and
        // centre (200,50), and the three points below sit at x = 48, 200 and 352.
        center.x = (right - left) / 2;
        center.y = height1 / 2;

        // bgDest uses local coordinates from 0 to the width, unlike the parent coordinates that
        // onLayout receives.
        bgDest.top = 0;
        bgDest.right = right - left;
        bgDest.bottom = height1;
        bgDest.left = 0;


        //中心圆圈，三个移动的点
        //左
        leftPoint.x = ballRadius;
        leftPoint.y = center.y;
        //中
        midPoint.x = center.x;
        midPoint.y = center.y;
        //右
        rightPoint.x = (right - left) - ballRadius;
        rightPoint.y = center.y;
        //中心圆圈大小
        ballCenter.y = center.y;

        // Places the ball at its horizontally centred rest position before any touch arrives.
        setBallDest();//重新设置ball位置


    }

    /**
     * 设置中心圆圈，接受触摸时参数
     *
     * @param x
     * @param y
     */
    private void setBallRect(float x, float y) {


        if (isTouching == 1) {
            ballCenter.y = center.y;
            // Clamps x to the range from ballRadius to width minus ballRadius minus 10: in the
            // 400x100 example that is 48 to 342, so the ball stops 10 pixels short of the right
            // point.
            if (x < bgDest.left + ballRadius) {
                x = bgDest.left + ballRadius;
            } else if (x > bgDest.right - ballRadius - 10) {
                x = bgDest.right - ballRadius - 10;
            }

            ballCenter.x = (int) x;
            //画图区域
            dest.left = ballCenter.x - ballRadius;
            dest.top = center.y - ballRadius;
            dest.right = ballCenter.x + ballRadius;
            dest.bottom = center.y + ballRadius;


            //接触点与转向点在判定距离内，改变转向
            double distance0 = distance(leftPoint.x, leftPoint.y, x, center.y);
            double distance1 = distance(midPoint.x, midPoint.y, x, center.y);
            double distance2 = distance(rightPoint.x, rightPoint.y, x, center.y);

            // Any touch left of 48 is clamped to 48, which is 0 from the left point and gives
            // LEFT; the right clamp at 342 is exactly 10 from 352 and gives RIGHT.
            if (distance0 <= distanceNear) {
                synchronized (syncLock) {
                    // Only a change of attitude calls the listener, so dragging around near one
                    // point triggers just one call.
                    if (currentPos != ATTITUDE_LEFT) {
                        currentPos = ATTITUDE_LEFT;
                        if (horizontalChangeListener != null) {
                            horizontalChangeListener.onHorizontalChange(this, ATTITUDE_LEFT);
                        }
                    }
                }

            } else if (distance1 <= distanceNear) {
                synchronized (syncLock) {
                    if (currentPos != ATTITUDE_MID) {
                        currentPos = ATTITUDE_MID;

                        if (horizontalChangeListener != null) {
                            horizontalChangeListener.onHorizontalChange(this, ATTITUDE_MID);
                        }
                    }
                }

            } else if (distance2 <= distanceNear) {
                synchronized (syncLock) {
                    if (currentPos != ATTITUDE_RIGHT) {
                        currentPos = ATTITUDE_RIGHT;

                        if (horizontalChangeListener != null) {
                            horizontalChangeListener.onHorizontalChange(this, ATTITUDE_RIGHT);
                        }
                    }
                }
            }

        } else if (isTouching == 2) {
            // State 2 is consumed here, so the next gesture starts from idle.
            isTouching = 0;
            ballCenter.x = center.x;
            ballCenter.y = center.y;
            setBallDest();

            synchronized (syncLock) {
                // Release reports MID only if the last recorded attitude was something else.
                if (currentPos != ATTITUDE_MID) {
                    currentPos = ATTITUDE_MID;
                    if (horizontalChangeListener != null) {
                        horizontalChangeListener.onHorizontalChange(this, ATTITUDE_MID);
                    }
                }
            }

        }


    }

    /**
     * Uses center.x rather than ballCenter.x, so the rectangle it builds is always the centred
     * rest position.
     */
    private void setBallDest() {
        dest.left = center.x - ballRadius;
        dest.top = ballCenter.y - ballRadius;
        dest.right = center.x + ballRadius;
        dest.bottom = ballCenter.y + ballRadius;
    }

    private double distance(float x1, float y1, float x2, float y2) {

        return Math.sqrt(Math.pow(x1 - x2, 2) + Math.pow(y1 - y2, 2));
    }


    //渲染 绘制
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // A null source rectangle scales the whole bitmap into dest.
        if (ballBmp != null)
            canvas.drawBitmap(ballBmp, null, dest, null);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        Log.d("JetMax", "onTouchEvent:" + event.getAction());
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // ACTION_DOWN only marks the press; the ball does not move until the first MOVE
                // event.
                if (isTouching != 1)
                    isTouching = 1;
                break;
            // UP and CANCEL both re-centre the ball and report MID.
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                if (isTouching == 1)
                    isTouching = 2;
                // Only a press that was in state 1 becomes 2 and is recentred; in any other state
                // setBallRect changes nothing.
                setBallRect(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_MOVE:
                if (isTouching != 1)
                    isTouching = 1;
                setBallRect(event.getX(), event.getY());
                break;
            default:
                // Any other action code, including multi-touch codes, resets the state to idle.
                isTouching = 0;
        }

        invalidate();
        // Returning true consumes the gesture, so the later MOVE, UP and CANCEL events keep
        // arriving at this view.
        return true;
    }


    /**
     * Receives ATTITUDE_LEFT, ATTITUDE_MID or ATTITUDE_RIGHT whenever the recorded attitude
     * changes.
     */
    public interface HorizontalChangeListener {
        /***
         * 水平滑动改变
         */
        void onHorizontalChange(View v, int value);
    }

    /**
     * Although it is declared last, this field is initialised with the other fields before any
     * constructor body runs, so it exists before the first touch arrives.
     */
    private final Object syncLock = new Object();


}
