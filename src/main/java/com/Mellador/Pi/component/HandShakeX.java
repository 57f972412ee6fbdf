package com.Mellador.Pi.component;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Joystick for omnidirectional chassis. It reports the knob's angle in whole degrees, 0 to 359,
 * counter-clockwise from the right (90 is forward, 270 back), -1 while the knob is held in the
 * centre zone and -2 when the finger is lifted. A value is reported only when it changes.
 */
public class HandShakeX extends HandShake {

    private DirectionListener directionListener;
    private int lastValue = -2;

    public interface DirectionListener {
        void onDirection(int direction);
    }

    public HandShakeX(Context context) {
        super(context);
    }

    public HandShakeX(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HandShakeX(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setDirectionListener(DirectionListener listener) {
        directionListener = listener;
    }

    @Override
    protected void onStick(int angle, float ratio) {
        // A HandShake.DirectionListener, if set, still gets the four-way codes.
        super.onStick(angle, ratio);
        int value = ratio < 0 ? -2 : (ratio < DEAD_ZONE ? -1 : angle);
        if (value != lastValue) {
            lastValue = value;
            if (directionListener != null) {
                directionListener.onDirection(value);
            }
        }
    }
}
