/*
 * Horizontal slider that draws one bitmap "ball" and turns a drag into a percentage from 0 to 100.
 * onLayout derives the ball radius, the two end points of travel and the resting rectangle from
 * the view size. onTouchEvent drives the isTouching state, which is 1 while pressed or moving and
 * 2 on release, and setBallRect acts on it by moving the draw rectangle and calling the listener.
 * Releasing snaps the ball back to the centre and reports 50. percenBack holds the last value
 * sent, so the listener only hears changes.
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

public class AckerLFControlView extends View {
    private static final String TAG = "AckerLFControlView";
    private Paint paint;
    private Rect dest;
    private Rect bgDest;
    private Bitmap ballBmp;
    private AckerLFControlChangeListener ackerLFControlChangeListener;
    private Point ballCenter;
    private int ballRadius;
    private Point leftPoint;
    private Point midPoint;
    private Point rightPoint;
    //所有转向的圆圈中心点
    private Point center;
    private int isTouching;//0:无人接触，没有按下 1:按下，某个位置，松开 2:待设置位置
    /**
     * Last value sent to the listener; it starts at 0 and is compared before each callback, so a
     * repeated value is not sent again.
     */
    private int percenBack=0;
    /**
     * Guards percenBack and the listener call together, so the compare, the store and the callback
     * happen as one step.
     */
    private final Object syncLock = new Object();

    public void setHorizontalChangeListener(AckerLFControlChangeListener ackerLFControlChangeListener) {
        this.ackerLFControlChangeListener = ackerLFControlChangeListener;
    }



    /**
     * Unlike the other two constructors this one never calls setAttribute, so ballBmp stays null
     * and onDraw paints nothing.
     */
    public AckerLFControlView(Context context) {
        super(context);
        init(null, 0);

    }

    public AckerLFControlView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
        attrs1=attrs;
        setAttribute(context, attrs1, 0, 0);

    }

    public AckerLFControlView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, defStyle);
        attrs1=attrs;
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

    }


    /**
     * Takes the first attribute of the AckerLFControlView styleable as the ball image. The
     * drawable must be a BitmapDrawable or the cast throws; when the attribute is absent, ballBmp
     * stays null.
     */
    protected void setAttribute(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AckerLFControlView, defStyleAttr, defStyleRes);
        Drawable dBall = a.getDrawable(0);
        if (dBall != null) {
            ballBmp = ((BitmapDrawable) dBall).getBitmap();
        }

        a.recycle();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        //left & right 左右边界
        int width1 = right - left;
        //top &bottom
        int height1 = bottom - top;

        //背景图片四个位置初始化
        ballRadius = height1 / 2 - 3;
        // With ballRadius set to half the height minus 3, a 400x100 view gives radius 47 and
        // centre (200,50). The end points below are then 47 and 353, so the whole ball stays
        // inside the view.
        center.x = width1 / 2;
        center.y = height1 / 2;
        // bgDest takes the parent-relative bounds; only its width (right minus left) is used
        // later, for clamping.
        bgDest.top = top;
        bgDest.right = right;
        bgDest.bottom = bottom;
        bgDest.left = left;


        //中心圆圈，三个移动的点
        //左
        leftPoint.x = ballRadius;
        leftPoint.y = center.y;
        //中
        midPoint.x = center.x;
        midPoint.y = center.y;
        //右
        rightPoint.x = width1 - ballRadius;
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

        //判断是否按下
        //s1(onTouchEvent)
        if (isTouching == 1) {
            //高度不变，设置x坐标，不让越界
            ballCenter.y = center.y;
            // Clamps the ball so it stays inside the view: in the 400-wide example, x=10 becomes
            // 47 and x=500 becomes 353.
            if (x < ballRadius) {
                x = ballRadius;
            } else if (x > bgDest.right - bgDest.left - ballRadius) {
                x = bgDest.right - bgDest.left - ballRadius;
            }

            ballCenter.x = (int) x;
            //画图区域
            dest.left = ballCenter.x - ballRadius;
            dest.top = center.y - ballRadius;
            dest.right = ballCenter.x + ballRadius;
            dest.bottom = center.y + ballRadius;

            // Maps the clamped centre linearly between the end points: x=200 gives 153*100/306 =
            // 50, x=47 gives 0 and x=353 gives 100.
            int percent=(int) ((ballCenter.x - leftPoint.x) * 100.0 / (rightPoint.x - leftPoint.x));

            synchronized (syncLock) {
                // The callback runs only when the integer percent differs from the last one sent,
                // so small moves within the same percent stay silent.
                if (ackerLFControlChangeListener != null&&percenBack!=percent) {
                    percenBack=percent;
                    ackerLFControlChangeListener.onAckerLFControlChange(this, percenBack);
                }
            }

            return;
        }

        //s1(onTouchEvent)
        if (isTouching == 2) {
            // State 2 is consumed here, so the next gesture starts from idle.
            isTouching = 0;
            ballCenter.x = center.x;
            ballCenter.y = center.y;
            setBallDest();

            synchronized (syncLock) {
                // Release always reports the centre as 50, again only if that differs from the
                // last value sent.
                if (ackerLFControlChangeListener != null&&percenBack!=50) {
                    percenBack=50;
                    ackerLFControlChangeListener.onAckerLFControlChange(this, 50);
                }
            }

        }


    }

    /**
     * Uses center.x rather than ballCenter.x, so the rectangle it builds is always the
     * horizontally centred rest position.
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
        //isTouching :1  按下 ； 0  抬起；  2 待设置位置

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:


                // ACTION_DOWN only marks the press; the ball does not move until the first MOVE
                // event.
                if (isTouching != 1)
                    isTouching = 1;



                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:

                //s2(ackerLFControlChangeListener.onAckerLFControlChange)
                if (isTouching == 1)
                    isTouching = 2;
                // Only a press that was in state 1 becomes 2 and gets recentred; in any other
                // state setBallRect changes nothing.
                setBallRect(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_MOVE:

                if (isTouching != 1)
                    isTouching = 1;

                setBallRect(event.getX(), event.getY());
                break;
            default:
                // Any other action code returned by getAction() resets the state to idle,
                // including the multi-touch codes, which carry a pointer index.
                isTouching = 0;
        }

        invalidate();
        // Returning true consumes the gesture, so the later MOVE, UP and CANCEL events keep
        // arriving at this view.
        return true;
    }


    /**
     * Receives each new percent in 0–100, and 50 when the ball is released, on the thread that
     * delivered the touch.
     */
    public interface AckerLFControlChangeListener {
        /***
         * 水平滑动改变
         *
         */
        void onAckerLFControlChange(View v, int value);
    }


}
