package com.Mellador.Pi.widget;

import android.content.Context;
import android.util.AttributeSet;

import com.Mellador.Pi.component.HandShake;

/**
 * Joystick whose knob follows the finger inside a circle. It reports a direction (0 forward, 1
 * right, 2 back, 3 left, -1 stop) and a speed from 1 to 5 that grows with the distance from the
 * centre, 5 at the rim. A report is sent only when either value changes; release springs the knob
 * back and reports -1 with speed 0.
 */
public class HandShakeVariableSpeed extends HandShake {

    private static final int MAX_SPEED = 5;

    private int lastDirection = -1;
    private int lastSpeed = 0;
    private DirectionListener directionListener;

    public interface DirectionListener {
        void onDirection(int direction, int speed);
    }

    public HandShakeVariableSpeed(Context context) {
        super(context);
    }

    public HandShakeVariableSpeed(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDirectionListener(DirectionListener directionListener) {
        this.directionListener = directionListener;
    }

    @Override
    protected void onStick(int angle, float ratio) {
        // A lifted finger (negative ratio) and the centre zone both mean stop.
        if (ratio < DEAD_ZONE) {
            report(-1, 0);
            return;
        }
        // The ring between the dead zone and the rim is split into speeds 1 to 5.
        float part = (ratio - DEAD_ZONE) / (1 - DEAD_ZONE);
        report(quadrant(angle), Math.min(MAX_SPEED, 1 + (int) (part * MAX_SPEED)));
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
