/*
 * Draws a vertical slider whose ball the user drags up and down, and reports which of three
 * resting positions (high, middle, low) it is at. onLayout works out the track geometry from the
 * view size. Touch events drive a small state machine in isTouching that passes moves and releases
 * to setBallRect, which moves the ball's drawing rectangle and notifies the listener. onDraw then
 * paints the background and the ball from the shared rectangles. While dragging, a position is
 * reported only near an anchor point; on release the ball snaps to the nearest anchor and swaps in
 * a matching bitmap.
 */
package com.Mellador.Pi.view;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import com.Mellador.Pi.R;

public class ServoAttitudePi extends View {
    /**
     * Touch state: 0 idle, 1 dragging, 2 just released and waiting for setBallRect to snap the
     * ball; setBallRect turns 2 back into 0.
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
     * Last position reported to the listener, starting at MID; each report is skipped when the new
     * position equals this one, so repeated events do not re-report it.
     */
    private int currentPos;


    private static final String TAG = "ServoAttitude";
//    每当状态发生改变时调用
    private ServoChangeListener servoChangeListener;
    private final Object syncLock = new Object();
    /**
     * Counts drag events since the last ATTITUDE_MOVE report or the last release.
     */
    private long touchCnt = 0;

//    设置接口监听
    public ServoChangeListener getDirectionListener() {
        return servoChangeListener;
    }
    public void setServoChangeListener(ServoChangeListener servoChangeListener) {
        this.servoChangeListener = servoChangeListener;
    }
    /**
     * onAttitudeChange receives one of the ATTITUDE_* constants and is called while syncLock is
     * held.
     */
    public interface ServoChangeListener {
        // attitude:ATTITUDE_HIGH等
        void onAttitudeChange(int attitude);
    }


    // Attributes
    private Paint paint;
    /**
     * Ball drawing square of side 2*ballRadius centred on (center.x, ballCenter.y), rewritten by
     * setBallDest and setBallRect.
     */
    private Rect dest;
    // 用于获取背景图片
    private Bitmap ballBmp;
    private Bitmap ballBgBmp;
    /**
     * Covers the whole view; used both to draw the background bitmap and as the bounds the dragged
     * ball is clamped to.
     */
    private Rect bgDest;

    // 相关的点or中心位置
    private Point center;
    private Point ballCenter;
    // 圈圈的半径
    private int ballRadius;
//    根据半径算出的数值
    private int argDistance;


    /**
     * No attributes are read here, so both bitmaps stay null: onDraw falls back to an outline
     * circle, and no ball is drawn until the first release decodes one.
     */
    public ServoAttitudePi(Context context) {
        super(context);
        init(null, 0);
    }
    public ServoAttitudePi(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
        setAttribute(context, attrs, 0, 0);
    }
    public ServoAttitudePi(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs, defStyleAttr);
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
     * Takes the drawables at styleable indexes 2 and 3 as the ball and background; each one
     * present must be a BitmapDrawable or the cast throws.
     */
    protected void setAttribute(Context context, AttributeSet attrs, int defStyle, int theme) {
        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ServoAttitudePi, defStyle, theme);

        Log.d("niubility", "1 : = ");
        Drawable ball = a.getDrawable(2);
        if (ball != null) {
            ballBmp = ((BitmapDrawable)ball).getBitmap();
        }


        Log.d("niubility", "2 : = ");
        Drawable ballBg = a.getDrawable(3);
        Log.d("niubility", "3 : = ");
        if(ballBg != null) {
            Log.d("niubility", "4 : = ");
            ballBgBmp = ((BitmapDrawable)ballBg).getBitmap();
        }

        a.recycle();
    }


//    调用初始化所有数据
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

//    获取宽高
        int width = right - left;
        int height = bottom - top;

        // Example for a 90x300 view: ballRadius = 30 + 6 = 36, argDistance = (300 - 72) / 2 = 114,
        // center = (45, 150), highPoint.y = 36, lowPoint.y = 264; integer division truncates each
        // step.
        ballRadius = (width/3) + 6;
        argDistance = (height-(ballRadius*2))/2;

        center.x = width/2;
        center.y = height/2;

        bgDest.top = 0;
        bgDest.right = width;
        bgDest.bottom = height;
        bgDest.left = 0;

        // The three anchors lie on the vertical centre line, with high and low one radius in from
        // the edges so a ball centred there stays inside the view.
        highPoint.x = center.x;
        highPoint.y = ballRadius;
        midPoint.x = center.x;
        midPoint.y = center.y;
        lowPoint.x = center.x;
        lowPoint.y = height - ballRadius;

        // Only y is reset, because setBallDest reads center.x, not ballCenter.x; a re-layout puts
        // the ball back at the middle without notifying the listener.
        ballCenter.y = center.y;

        setBallDest();
    }
    /**
     * Converts dp to pixels with the display density, for example 10 dp at density 2.0 gives 20
     * px.
     */
    public float dpToPx(float dp, Resources resources) {
        float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, resources.getDisplayMetrics());
        return px;
    }


    /**
     * Does drag or release work depending on isTouching; in the idle state it does nothing.
     */
    private void setBallRect(float eventX, float eventY) {
        if (isTouching == 1) {
            ballCenter.x = center.x;

            // Clamp so the whole ball stays inside bgDest, holding y to 36..264 in the 90x300
            // example; the clamped value also feeds the distance tests below.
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

            // All three anchors share x with the ball, so each distance is just the vertical gap.
            double dHigh = distance(highPoint.x, highPoint.y, center.x, eventY);
            double dMid = distance(midPoint.x, midPoint.y, center.x, eventY);
            double dLow = distance(lowPoint.x, lowPoint.y, center.x, eventY);

            // A position is reported only within distanceNear (10 px) of an anchor: in the example
            // y 36..46 for high, 140..160 for middle, 254..264 for low. Between zones nothing is
            // reported and currentPos keeps its last value.
            if (dHigh <= distanceNear) {
                synchronized(syncLock) {
                    if (currentPos != ATTITUDE_HIGH) {
                        currentPos = ATTITUDE_HIGH;
                        if (servoChangeListener != null) servoChangeListener.onAttitudeChange(ATTITUDE_HIGH);
                    }
                }
            } else if (dMid <= distanceNear) {
                synchronized(syncLock) {
                    if (currentPos != ATTITUDE_MID) {
                        currentPos = ATTITUDE_MID;
                        if (servoChangeListener != null) servoChangeListener.onAttitudeChange(ATTITUDE_MID);
                    }
                }
            } else if (dLow <= distanceNear) {
                synchronized(syncLock) {
                    if (currentPos != ATTITUDE_LOW) {
                        currentPos = ATTITUDE_LOW;
                        if (servoChangeListener != null) servoChangeListener.onAttitudeChange(ATTITUDE_LOW);
                    }
                }
            }


            // The counter is raised before the test, so ATTITUDE_MOVE fires on every 21st drag
            // event whether or not a position was reported, and it does not change currentPos.
            Log.i(TAG, String.valueOf(touchCnt += 1));
            if (touchCnt > 20) {
                touchCnt =0;
                synchronized(syncLock) {
                    if (servoChangeListener != null) servoChangeListener.onAttitudeChange(ATTITUDE_MOVE);
                }
            }


        } else if (isTouching == 2) {
            // Leave the released state at once and restart the drag count.
            isTouching = 0;
            touchCnt = 0;

            // Unlike dragging, these distances use the raw release point, x included and
            // unclamped, so they measure to the anchors in two dimensions.
            double dHigh = distance(highPoint.x, highPoint.y, eventX, eventY);
            double dMid = distance(midPoint.x, midPoint.y, eventX, eventY);
            double dLow = distance(lowPoint.x, lowPoint.y, eventX, eventY);

            ballCenter.x = center.x;
            // Nearest anchor wins; ties go to the later branch, so dHigh equal to dLow falls
            // through to the low/middle test, and dLow equal to dMid picks middle.
            if (dHigh < dLow) {
                if (dHigh < dMid) {
                    // Rest 11 px inside the top limit, y = 47 in the example; the low branch rests
                    // 15 px inside the bottom limit, y = 249.
                    ballCenter.y = bgDest.top + ballRadius + 11;
                    setBallDest();

                    synchronized (syncLock) {
                        // Every release decodes a fresh bitmap for the chosen position even when
                        // currentPos is unchanged, so the attribute drawable is shown only until
                        // the first release.
                        ballBmp = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.speedballpi_high);
                        if (currentPos != ATTITUDE_HIGH) {
                            currentPos = ATTITUDE_HIGH;
                            if (servoChangeListener != null) servoChangeListener.onAttitudeChange(ATTITUDE_HIGH);
                        }
                    }
                } else {
                    ballCenter.y = center.y;
                    setBallDest();
                    synchronized (syncLock) {
                        ballBmp = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.speedballpi_mid);
                        if (currentPos != ATTITUDE_MID) {
                            currentPos = ATTITUDE_MID;
                            if (servoChangeListener != null) servoChangeListener.onAttitudeChange(ATTITUDE_MID);
                        }
                    }
                }
            } else {
                if (dLow < dMid) {
                    ballCenter.y = bgDest.bottom - ballRadius - 15;
                    setBallDest();
                    synchronized (syncLock) {
                        ballBmp = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.speedballpi_low);
                        if (currentPos != ATTITUDE_LOW) {
                            currentPos = ATTITUDE_LOW;
                            if (servoChangeListener != null) servoChangeListener.onAttitudeChange(ATTITUDE_LOW);
                        }
                    }
                } else {
                    ballCenter.y = center.y;
                    setBallDest();
                    synchronized (syncLock) {
                        ballBmp = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.speedballpi_mid);
                        if (currentPos != ATTITUDE_MID) {
                            currentPos = ATTITUDE_MID;
                            if (servoChangeListener != null) servoChangeListener.onAttitudeChange(ATTITUDE_MID);
                        }
                    }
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


    /**
     * Background first, then the ball on top; without a background bitmap an outline circle of
     * radius argDistance is drawn at the centre. dest stays all zero until the first layout.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (ballBgBmp == null) {
            paint.setStyle(Paint.Style.STROKE);
            canvas.drawCircle(center.x, center.y, argDistance, paint);
        } else {
            canvas.drawBitmap(ballBgBmp, null, bgDest, null);
        }
        if (ballBmp != null)
        canvas.drawBitmap(ballBmp, null, dest, null);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {

        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (isTouching!=1) {
                    isTouching = 1;
                }
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                // UP and CANCEL snap only when coming from dragging; from idle, setBallRect does nothing.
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
                // Any other action returns to idle without snapping, leaving the ball where it was
                // dragged.
                isTouching = 0;
                break;
        }
        // Every event, DOWN included, triggers a redraw, and returning true keeps the rest of the
        // gesture coming to this view.
        invalidate();
        return true;
    }
}
