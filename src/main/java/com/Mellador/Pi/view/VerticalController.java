/*
 * Draws a vertical spring-back slider: the user drags a ball along the view's centre line and it
 * returns to the middle on release. onLayout derives the ball size and the high, middle and low
 * anchor points from the view size. onTouchEvent moves through the isTouching states and passes
 * coordinates to setBallRect, which updates the shared dest rectangle that onDraw paints. The
 * listener hears of a new position when the dragged ball comes within distanceNear of an anchor,
 * or when it returns to the middle on release, and only when currentPos actually changes.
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
import android.view.MotionEvent;
import android.view.View;

import com.Mellador.Pi.R;

public class VerticalController extends View {
    /**
     * Touch state: 0 idle, 1 dragging, 2 released and waiting for setBallRect to return the ball
     * to the middle.
     */
    private int isTouching = 0;

    // 移动控制舵机有关的内容
    public static final int ATTITUDE_LOW = 0;
    public static final int ATTITUDE_MID = 1;
    public static final int ATTITUDE_HIGH = 2;
    public static final int ATTITUDE_MOVE = 3;    // 移动下的状态

    private Point midPoint;
    private Point highPoint;
    private Point lowPoint;
    // 判断是否处于某个范围（之内表示处于该姿态）
    private int distanceNear = 10;
    /**
     * Last reported position, starting at ATTITUDE_MID; a notification fires only when this
     * changes.
     */
    private int currentPos;


    private static final String TAG = "VerticalController";
//    每当状态发生改变时调用
    private VerticalChangeListener verticalChangeListener;
    /**
     * Guards currentPos and the listener call, so the callback runs while the lock is held.
     */
    private final Object syncLock = new Object();

//    设置接口监听
    public void setVerticalChangeListener(VerticalChangeListener verticalChangeListener) {
        this.verticalChangeListener = verticalChangeListener;
    }
    public interface VerticalChangeListener {
        // obliqueAngle:ATTITUDE_HIGH等
        void onVerticalChange(int obliqueAngle);
    }


    // Attributes
    private Paint paint;
    /**
     * Ball drawing square of side 2*ballRadius centred on (center.x, ballCenter.y).
     */
    private Rect dest;
    private Bitmap ballBmp;
    /**
     * Covers the whole view; it is only the bounds for clamping the dragged ball, and nothing is
     * drawn into it.
     */
    private Rect bgDest;

    // 相关的点or中心位置
    private Point center;
    private Point ballCenter;


    private int ballRadius;
    AttributeSet attrs1;

    /**
     * No attributes are read here, so ballBmp stays null and onDraw draws nothing.
     */
    public VerticalController(Context context) {
        super(context);
        init(null, 0);
    }

    public VerticalController(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
        this.attrs1 = attrs;
        setAttribute(context, attrs, 0, 0);
    }

    public VerticalController(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs, defStyleAttr);
        this.attrs1 = attrs;
        setAttribute(context, attrs, defStyleAttr, 0);
    }
    private void init(AttributeSet attrs, int defStyleAttr) {
        isTouching = 0;

        paint = new Paint();
        paint.setAntiAlias(true);

        dest = new Rect(0, 0, 0, 0);
        bgDest = new Rect(0, 0, 0, 0);

        highPoint = new Point();
        midPoint = new Point();
        lowPoint = new Point();

        center = new Point();
        ballCenter = new Point();

        currentPos = ATTITUDE_MID;
    }
    /**
     * Takes the drawable at styleable index 0 as the ball; it must be a BitmapDrawable or the cast
     * throws.
     */
    protected void setAttribute(Context context, AttributeSet attrs, int defStyle, int theme) {
        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.VerticalController, defStyle, theme);

        Drawable ball = a.getDrawable(0);
        if (ball != null) {
            ballBmp = ((BitmapDrawable)ball).getBitmap();
        }

        a.recycle();

    }
//    获取宽高重写onLayout
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

//    获取宽高
        int width = right - left;
        int height = bottom - top;

        // Example for an 80x400 view: ballRadius = 40 - 6 = 34, center = (40, 200), highPoint.y =
        // 34, lowPoint.y = 366; the 68 px ball leaves 6 px on each side.
        ballRadius = (width/2) - 6;
        center.x = width/2;
        center.y = height/2;

        bgDest.top = 0;
        bgDest.right = width;
        bgDest.bottom = height;
        bgDest.left = 0;

        highPoint.x = center.x;
        highPoint.y = ballRadius;
        midPoint.x = center.x;
        midPoint.y = center.y;
        lowPoint.x = center.x;
        lowPoint.y = height - ballRadius;

        // A re-layout recentres the ball without notifying the listener.
        ballCenter.y = center.y;

        setBallDest();
    }


    private void setBallRect(float eventX, float eventY) {
        if (isTouching == 1) {
            ballCenter.x = center.x;

            // Keep the ball fully inside the view, holding y to 34..366 in the example; the
            // clamped y also feeds the distance tests.
            if (eventY < bgDest.top + ballRadius) {
                eventY = bgDest.top + ballRadius;
            } else if (eventY > bgDest.bottom - ballRadius) {
                eventY = bgDest.bottom - ballRadius;
            }
            ballCenter.y = (int)eventY;

            dest.left = center.x - ballRadius;
            dest.top = ballCenter.y - ballRadius;
            dest.right = center.x + ballRadius;
            dest.bottom = ballCenter.y + ballRadius;

            double dHigh = distance(highPoint.x, highPoint.y, center.x, eventY);
            double dMid = distance(midPoint.x, midPoint.y, center.x, eventY);
            double dLow = distance(lowPoint.x, lowPoint.y, center.x, eventY);

            // With distanceNear 10 the example's zones are y 34..44 for high, 190..210 for middle
            // and 356..366 for low. Between zones nothing is reported, though the ball still
            // follows the finger.
            if (dHigh <= distanceNear) {
                synchronized(syncLock) {
                    if (currentPos != ATTITUDE_HIGH) {
                        currentPos = ATTITUDE_HIGH;
                        if (verticalChangeListener != null) verticalChangeListener.onVerticalChange(ATTITUDE_HIGH);
                    }
                }
            } else if (dMid <= distanceNear) {
                synchronized(syncLock) {
                    if (currentPos != ATTITUDE_MID) {
                        currentPos = ATTITUDE_MID;
                        if (verticalChangeListener != null) verticalChangeListener.onVerticalChange(ATTITUDE_MID);
                    }
                }
            } else if (dLow <= distanceNear) {
                synchronized(syncLock) {
                    if (currentPos != ATTITUDE_LOW) {
                        currentPos = ATTITUDE_LOW;
                        if (verticalChangeListener != null) verticalChangeListener.onVerticalChange(ATTITUDE_LOW);
                    }
                }
            }



        } else if (isTouching == 2) {
            // Release ignores where the finger lifted: the ball always goes back to the centre,
            // and MID is reported if the last report was something else.
            isTouching = 0;

            ballCenter.x = center.x;
            ballCenter.y = center.y;
            setBallDest();
            synchronized (syncLock) {
                if (currentPos != ATTITUDE_MID) {
                    currentPos = ATTITUDE_MID;
                    if (verticalChangeListener != null) verticalChangeListener.onVerticalChange(ATTITUDE_MID);
                }
            }

        }
    }
    private void setBallDest() {
        dest.left = center.x - ballRadius;
        dest.top = ballCenter.y - ballRadius;
        dest.right = center.x + ballRadius;
        dest.bottom = ballCenter.y + ballRadius;
    }

    private double distance(float c1x,float c1y,float c2x,float c2y){
        return Math.sqrt(Math.pow((c1x - c2x), 2) + Math.pow((c1y - c2y), 2));
    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (ballBmp != null)
        canvas.drawBitmap(ballBmp, null, dest, null);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {

        // Only MOVE, UP and CANCEL reach setBallRect. Other actions drop to idle without
        // returning the ball to the middle.
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (isTouching!=1) {
                    isTouching = 1;
                }
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                if (isTouching==1) {
                    isTouching = 2;
                }
                setBallRect(ev.getX(), ev.getY());
                break;
            case MotionEvent.ACTION_MOVE:
                if (isTouching!=1) {
                    isTouching = 1;
                }
                setBallRect(ev.getX(), ev.getY());
                break;
            default:
                isTouching = 0;
                break;
        }
        // Redraw after every event; returning true keeps the rest of the gesture coming to this
        // view.
        invalidate();
        return true;
    }
}
