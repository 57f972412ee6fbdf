/*
 * Implements a vertical three-stop slider: a ball bitmap is dragged along the view's vertical axis
 * and reports HIGH, MID or LOW positions to a listener. onLayout derives the ball radius, the
 * three stop points and the drawing rectangles from the view's size. onTouchEvent drives a small
 * state machine in isTouching that setBallRect consumes. Dragging moves the ball freely and
 * reports a stop when the ball comes within distanceNear of it, plus a periodic MOVE signal.
 * Releasing snaps the ball to the nearest stop. currentPos remembers the last stop reported, so
 * each stop is announced only when it changes.
 */
package com.Mellador.Pi.component;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import com.Mellador.Pi.R;

public class ServoAttitude extends View {

    private static final String TAG = "ServoAttitude";

    /**
     * Values passed to onAttitudeChange. ATTITUDE_MOVE is not a position; it is a periodic signal
     * sent while dragging and never stored in currentPos.
     */
    public static final int ATTITUDE_LOW = 0;
    public static final int ATTITUDE_MID = 1;
    public static final int ATTITUDE_HIGH = 2;
    public static final int ATTITUDE_MOVE = 3;
    /**
     * Starts at 1, ATTITUDE_MID, so reaching the middle stop before any other stop sends no
     * notification.
     */
    private int currentPos;

    private Bitmap ballBmp;
    private Bitmap ballBgBmp;
    /**
     * bgDest covers the whole view for the background image; dest is where the ball bitmap is
     * drawn.
     */
    private Rect bgDest; 
    private Paint paint;
    private Rect dest;
    private Point center;
    private Point ballCenter;
    private Point highPoint;
    private Point midPoint;
    private Point lowPoint;
    private int ballRadius;
    private int argDistance;

    /**
     * Drag state: 0 means idle, 1 means dragging, 2 means released and waiting for setBallRect to
     * snap and reset it to 0.
     */
    private int isTouching;
    /**
     * Pixel distance within which a dragged ball counts as being at a stop.
     */
    private int distanceNear = 10;
    /**
     * Guards the compare-and-set of currentPos together with the listener call.
     */
    private final Object syncLock = new Object();

    /**
     * Counts drag moves; it resets to 0 after each MOVE notification and on release.
     */
    private long touchCnt = 0;

    public ServoChangeListener getDirectionListener() {
        return servoChangeListener;
    }

    public void setServoChangeListener(ServoChangeListener servoChangeListener) {
        this.servoChangeListener = servoChangeListener;
    }

    private ServoChangeListener servoChangeListener;

    public ServoAttitude(Context context) {
        super(context);
        // Without attributes both bitmaps stay null. onDraw then draws only an outlined circle,
        // and the ball is invisible.
        init(null, 0);
    }

    public ServoAttitude(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
        setAttribute(context, attrs, 0, 0);
    }

    public ServoAttitude(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, defStyle);
        setAttribute(context, attrs, defStyle, 0);
    }

    private void init(AttributeSet attrs, int defStyle) {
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

        currentPos = 1;
    }

    protected void setAttribute(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        // Index 0 is the ball image and index 1 the background. Each must be a BitmapDrawable for
        // the cast to succeed.
        TypedArray a = context.obtainStyledAttributes(
                attrs, R.styleable.ServoAttitude, defStyle, defStyleRes);

        Drawable drawable = a.getDrawable(0);
        if (drawable != null) {
            ballBmp = ((BitmapDrawable) drawable).getBitmap();
        }
        drawable = a.getDrawable(1);
        if (drawable != null) {
            ballBgBmp = ((BitmapDrawable) drawable).getBitmap();
        }
        a.recycle();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // The local named width holds the vertical extent and height the horizontal one. In a 100
        // x 300 view, ballRadius is 50 and argDistance is 100. The stops are then (50,50),
        // (50,150) and (50,250).
        int width = bottom - top;
        int height = right - left;
        ballRadius = height / 2;
        argDistance = (width - ballRadius * 2) / 2;

        center.x = height / 2;
        center.y = width / 2;

        bgDest.top = 0;
        bgDest.right = height;
        bgDest.bottom = width;
        bgDest.left = 0;

        // All three stops share center.x. HIGH and LOW sit one radius inside the top and bottom
        // edges, so the ball never leaves the view.
        highPoint.x = center.x;
        highPoint.y = ballRadius;
        midPoint.x = center.x;
        midPoint.y = center.y;
        lowPoint.x = center.x;
        lowPoint.y = width - ballRadius;

        // Each layout resets the ball to the middle, but dest is only rebuilt below when the
        // layout changed.
        ballCenter.y = center.y;

        if (changed) {
            setBallDest();
        }
    }

    public float dpToPx(float dp, Resources resources) {
        DisplayMetrics displayMetrics = resources.getDisplayMetrics();
        float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, displayMetrics);
        return px;
    }

    /**
     * Does nothing when isTouching is 0. While dragging (1), the ball follows y. On release (2),
     * the ball snaps to a stop and the state goes back to idle.
     */
    private void setBallRect(float x, float y) {
        if (isTouching == 1) {
            ballCenter.x = center.x;
            if (y < bgDest.top + ballRadius) {
                y = (float) (bgDest.top + ballRadius);
            } else if (y > bgDest.bottom - ballRadius) {
                y = (float) (bgDest.bottom - ballRadius);
            }

            ballCenter.y = (int) y;
            dest.left = center.x - ballRadius;
            dest.top = ballCenter.y - ballRadius;
            dest.right = center.x + ballRadius;
            dest.bottom = ballCenter.y + ballRadius;

            // These use center.x rather than the finger's x, so each value is simply the vertical
            // distance from y to that stop.
            double distance1 = distance(highPoint.x, highPoint.y, center.x, y);
            double distance2 = distance(midPoint.x, midPoint.y, center.x, y);
            double distance3 = distance(lowPoint.x, lowPoint.y, center.x, y);

            // Stops are checked in the order high, mid, low, and only a stop that differs from
            // currentPos notifies. Moving between stops changes nothing, so currentPos keeps the
            // last stop reached.
            if (distance1 <= distanceNear) {
                synchronized (syncLock) {
                    if (currentPos != ATTITUDE_HIGH) {
                        currentPos = ATTITUDE_HIGH;
                        if (servoChangeListener != null)
                            servoChangeListener.onAttitudeChange(ATTITUDE_HIGH);
                    }
                }
            } else if (distance2 <= distanceNear) {
                synchronized (syncLock) {
                    if (currentPos != ATTITUDE_MID) {
                        currentPos = ATTITUDE_MID;
                        if (servoChangeListener != null)
                            servoChangeListener.onAttitudeChange(ATTITUDE_MID);
                    }
                }
            } else if (distance3 <= distanceNear) {
                synchronized (syncLock) {
                    if (currentPos != ATTITUDE_LOW) {
                        currentPos = ATTITUDE_LOW;
                        if (servoChangeListener != null)
                            servoChangeListener.onAttitudeChange(ATTITUDE_LOW);
                    }
                }
            }
            // After every 21 moves the counter wraps, and a MOVE is sent whether or not the ball
            // has moved.
            Log.i(TAG, String.valueOf(++touchCnt));
            if (touchCnt > 20) {
                touchCnt = 0;
                synchronized (syncLock) {
                    if (servoChangeListener != null)
                        servoChangeListener.onAttitudeChange(ATTITUDE_MOVE);
                }
            }
        } else if (isTouching == 2) {
            isTouching = 0;
            touchCnt = 0;
            // The finger's real x is used here. It shifts all three distances by the same
            // horizontal offset, so the nearest stop is still the one nearest vertically.
            double distance1 = distance(highPoint.x, highPoint.y, x, y);
            double distance2 = distance(midPoint.x, midPoint.y, x, y);
            double distance3 = distance(lowPoint.x, lowPoint.y, x, y);
            ballCenter.x = center.x;
            // Ties fall to the middle. With stops at 50, 150 and 250, a release at y = 100 gives
            // 50, 50 and 150, and the ball snaps to MID. A tie between high and low skips HIGH.
            if (distance1 < distance3) {
                if (distance1 < distance2) {
                    ballCenter.y = bgDest.top + ballRadius;
                    setBallDest();
                    synchronized (syncLock) {
                        if (currentPos != ATTITUDE_HIGH) {
                            currentPos = ATTITUDE_HIGH;
                            if (servoChangeListener != null)
                                servoChangeListener.onAttitudeChange(ATTITUDE_HIGH);
                        }
                    }
                } else {
                    ballCenter.y = center.y;
                    setBallDest();
                    synchronized (syncLock) {
                        if (currentPos != ATTITUDE_MID) {
                            currentPos = ATTITUDE_MID;
                            if (servoChangeListener != null)
                                servoChangeListener.onAttitudeChange(ATTITUDE_MID);
                        }
                    }
                }
            } else {
                if (distance3 < distance2) {
                    ballCenter.y = bgDest.bottom - ballRadius;
                    setBallDest();
                    synchronized (syncLock) {
                        if (currentPos != ATTITUDE_LOW) {
                            currentPos = ATTITUDE_LOW;
                            if (servoChangeListener != null)
                                servoChangeListener.onAttitudeChange(ATTITUDE_LOW);
                        }
                    }
                } else {
                    ballCenter.y = center.y;
                    setBallDest();
                    synchronized (syncLock) {
                        if (currentPos != ATTITUDE_MID) {
                            currentPos = ATTITUDE_MID;
                            if (servoChangeListener != null)
                                servoChangeListener.onAttitudeChange(ATTITUDE_MID);
                        }
                    }
                }
            }
        }
    }

    /**
     * Builds the ball rectangle from the current ballCenter.y, always centred horizontally on
     * center.x.
     */
    private void setBallDest(){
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
        // Without a background image, a stroked circle of radius argDistance is drawn at the
        // centre instead. Before the first changed layout, dest is empty, so the ball draws
        // nothing.
        if (ballBgBmp == null) {
            paint.setStyle(Paint.Style.STROKE);
            canvas.drawCircle(center.x, center.y, argDistance, paint);
        } else {
            canvas.drawBitmap(ballBgBmp, null, bgDest, null);
        }
        if (ballBmp != null) {
            canvas.drawBitmap(ballBmp, null, dest, null);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // DOWN only arms the drag; the ball first moves on MOVE. Every event triggers a redraw,
        // and returning true keeps the rest of the gesture coming to this view.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                if (isTouching != 1) {
                    isTouching = 1;
                }
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                if (isTouching != 1) {
                    isTouching = 1;
                }
                setBallRect(event.getX(), event.getY());
                break;
            }
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP: {
                // A release or cancel only snaps if a drag was in progress. Otherwise isTouching
                // stays 0 and setBallRect does nothing.
                if (isTouching == 1) {
                    isTouching = 2;
                }
                setBallRect(event.getX(), event.getY());
                break;
            }
            default: {
                // Any other action drops the drag without snapping or notifying.
                isTouching = 0;
            }
        }

        invalidate();
        return true;
    }

    public interface ServoChangeListener {
        void onAttitudeChange(int type);
    }
}
