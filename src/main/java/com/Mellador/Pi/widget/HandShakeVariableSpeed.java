package com.Mellador.Pi.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Joystick whose knob follows the finger inside a circle. It reports a direction (0 forward, 1
 * right, 2 back, 3 left, -1 stop) and a speed from 1 to 5 that grows with the distance from the
 * centre, 5 at the rim. A report is sent only when either value changes; release springs the knob
 * back and reports -1 with speed 0.
 */
public class HandShakeVariableSpeed extends View {

    /** Part of the knob's travel around the centre that counts as stop. */
    private static final float DEAD_ZONE = 0.2f;
    private static final int MAX_SPEED = 5;

    private final Paint basePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint knobPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float centerX, centerY, baseRadius, knobRadius;
    private float knobX, knobY;
    private int lastDirection = -1;
    private int lastSpeed = 0;
    private DirectionListener directionListener;

    public interface DirectionListener {
        void onDirection(int direction, int speed);
    }

    public HandShakeVariableSpeed(Context context) {
        this(context, null);
    }

    public HandShakeVariableSpeed(Context context, AttributeSet attrs) {
        super(context, attrs);
        basePaint.setColor(Color.argb(0x66, 0x80, 0x80, 0x80));
        knobPaint.setColor(Color.parseColor("#F99000"));
    }

    public void setDirectionListener(DirectionListener directionListener) {
        this.directionListener = directionListener;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        centerX = w / 2f;
        centerY = h / 2f;
        baseRadius = Math.min(w, h) / 2f;
        knobRadius = baseRadius / 3f;
        knobX = centerX;
        knobY = centerY;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawCircle(centerX, centerY, baseRadius, basePaint);
        canvas.drawCircle(knobX, knobY, knobRadius, knobPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Keeps a scrolling parent from taking the drag away.
                getParent().requestDisallowInterceptTouchEvent(true);
            case MotionEvent.ACTION_MOVE:
                moveKnob(event.getX() - centerX, event.getY() - centerY);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                knobX = centerX;
                knobY = centerY;
                invalidate();
                report(-1, 0);
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    /**
     * dx and dy are the finger's offset from the centre. The knob stops at the rim, and the larger
     * axis picks the direction.
     */
    private void moveKnob(float dx, float dy) {
        float travel = baseRadius - knobRadius;
        float distance = (float) Math.hypot(dx, dy);
        if (distance > travel && distance > 0) {
            dx = dx * travel / distance;
            dy = dy * travel / distance;
            distance = travel;
        }
        knobX = centerX + dx;
        knobY = centerY + dy;
        invalidate();
        if (travel <= 0 || distance < travel * DEAD_ZONE) {
            report(-1, 0);
            return;
        }
        int direction;
        if (Math.abs(dx) > Math.abs(dy)) {
            direction = dx > 0 ? 1 : 3;
        } else {
            direction = dy < 0 ? 0 : 2;
        }
        // The ring between the dead zone and the rim is split into speeds 1 to 5.
        float part = (distance - travel * DEAD_ZONE) / (travel * (1 - DEAD_ZONE));
        int speed = Math.min(MAX_SPEED, 1 + (int) (part * MAX_SPEED));
        report(direction, speed);
    }

    private void report(int direction, int speed) {
        if (direction == lastDirection && speed == lastSpeed) {
            return;
        }
        lastDirection = direction;
        lastSpeed = speed;
        if (directionListener != null) {
            directionListener.onDirection(direction, speed);
        }
    }
}
