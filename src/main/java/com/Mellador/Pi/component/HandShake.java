package com.Mellador.Pi.component;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * On-screen joystick: a knob dragged inside a round base. It reports one of four directions, 0 up,
 * 1 right, 2 down and 3 left, -1 while the knob is held in the centre zone and -2 when the finger
 * is lifted. A value is reported only when it differs from the last one.
 */
public class HandShake extends View {

    /** Share of the base radius inside which the knob counts as centred. */
    protected static final float DEAD_ZONE = 0.2f;

    private Paint basePaint;
    private Paint knobPaint;
    private float centerX, centerY, radius, knobRadius;
    private float knobX, knobY;
    private DirectionListener directionListener;
    private int lastDirection = -2;

    public interface DirectionListener {
        void onDirection(int direction);
    }

    public HandShake(Context context) {
        super(context);
        init();
    }

    public HandShake(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public HandShake(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        basePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        basePaint.setColor(0xFFDDDDDD);
        knobPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        knobPaint.setColor(0xFFF99000);
    }

    public void setDirectionListener(DirectionListener listener) {
        directionListener = listener;
    }

    /**
     * Moves the knob to the edge for a direction code (0 up, 1 right, 2 down, 3 left), or to the
     * centre for any other code. Only the drawing changes; no listener is called.
     */
    public void setOriention(int orientation) {
        knobX = centerX;
        knobY = centerY;
        switch (orientation) {
            case 0:
                knobY = centerY - radius;
                break;
            case 1:
                knobX = centerX + radius;
                break;
            case 2:
                knobY = centerY + radius;
                break;
            case 3:
                knobX = centerX - radius;
                break;
            default:
                break;
        }
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        centerX = w / 2f;
        centerY = h / 2f;
        // The knob travels up to the base's edge and stays inside the view.
        float half = Math.min(w, h) / 2f;
        knobRadius = half * 0.3f;
        radius = half - knobRadius;
        knobX = centerX;
        knobY = centerY;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawCircle(centerX, centerY, radius, basePaint);
        canvas.drawCircle(knobX, knobY, knobRadius, knobPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || radius <= 0) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                getParent().requestDisallowInterceptTouchEvent(true);
                // fall through
            case MotionEvent.ACTION_MOVE: {
                float dx = event.getX() - centerX;
                float dy = event.getY() - centerY;
                float distance = (float) Math.hypot(dx, dy);
                if (distance > radius) {
                    dx = dx * radius / distance;
                    dy = dy * radius / distance;
                }
                knobX = centerX + dx;
                knobY = centerY + dy;
                // Degrees counter-clockwise from the right, with y pointing up: 90 is up, 270 down.
                int angle = (int) Math.round(Math.toDegrees(Math.atan2(-dy, dx)));
                angle = (angle + 360) % 360;
                onStick(angle, Math.min(distance / radius, 1f));
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                knobX = centerX;
                knobY = centerY;
                onStick(0, -1f);
                break;
            default:
                return true;
        }
        invalidate();
        return true;
    }

    /**
     * Called on every knob move with the angle in degrees (0 right, 90 up) and the pushed distance
     * as a share of the radius, 0 to 1; a negative share means the finger was lifted.
     */
    protected void onStick(int angle, float ratio) {
        int direction = ratio < 0 ? -2 : (ratio < DEAD_ZONE ? -1 : quadrant(angle));
        if (direction != lastDirection) {
            lastDirection = direction;
            if (directionListener != null) {
                directionListener.onDirection(direction);
            }
        }
    }

    /** The four-way code of an angle in degrees (0 right, 90 up): 0 up, 1 right, 2 down, 3 left. */
    protected static int quadrant(int angle) {
        if (angle >= 45 && angle < 135) {
            return 0;
        } else if (angle >= 135 && angle < 225) {
            return 3;
        } else if (angle >= 225 && angle < 315) {
            return 2;
        }
        return 1;
    }
}
