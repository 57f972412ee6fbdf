package com.Mellador.Pi.component;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Joystick that also reports how far it is pushed. The direction is the knob's angle in whole
 * degrees, 0 to 359, counter-clockwise from the right (90 forward), and the level runs from 1 at
 * the edge of the centre zone to 10 at the rim. In the centre zone it reports (-1, 0), and
 * (-2, 0) when the finger is lifted. A pair is reported only when either value changes.
 */
public class HandShakeL extends HandShake {

    /** Level at the rim of the base. */
    private static final int MAX_LEVEL = 10;

    private DirectionListener directionListener;
    private int lastDirection = -2;
    private int lastLevel = 0;

    public interface DirectionListener {
        void onDirection(int direction, int level);
    }

    public HandShakeL(Context context) {
        super(context);
    }

    public HandShakeL(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HandShakeL(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setDirectionListener(DirectionListener listener) {
        directionListener = listener;
    }

    @Override
    protected void onStick(int angle, float ratio) {
        // A HandShake.DirectionListener, if set, still gets the four-way codes.
        super.onStick(angle, ratio);
        int direction;
        int level;
        if (ratio < 0) {
            direction = -2;
            level = 0;
        } else if (ratio < DEAD_ZONE) {
            direction = -1;
            level = 0;
        } else {
            direction = angle;
            // The travel past the centre zone maps onto 1..MAX_LEVEL.
            level = 1 + (int) ((ratio - DEAD_ZONE) / (1f - DEAD_ZONE) * (MAX_LEVEL - 1) + 0.5f);
        }
        if (direction != lastDirection || level != lastLevel) {
            lastDirection = direction;
            lastLevel = level;
            if (directionListener != null) {
                directionListener.onDirection(direction, level);
            }
        }
    }
}
