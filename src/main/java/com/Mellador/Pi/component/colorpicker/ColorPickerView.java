package com.Mellador.Pi.component.colorpicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Colour wheel at full brightness: the angle gives the hue and the distance from the centre the
 * saturation, white in the middle. Each touch that changes the colour is sent to the subscribed
 * observers with fromUser true. A colour from setInitialColor is placed on the wheel and sent once
 * with fromUser false, as soon as the view has its size.
 */
public class ColorPickerView extends View {

    private final List<ColorObserver> observers = new ArrayList<>();
    private Paint huePaint;
    private Paint saturationPaint;
    private Paint selectorPaint;
    private float centerX, centerY, radius, selectorRadius;
    private float selectorX, selectorY;
    private int color = Color.WHITE;
    private boolean initialPending = false;

    public ColorPickerView(Context context) {
        super(context);
        init();
    }

    public ColorPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ColorPickerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        huePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        saturationPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        selectorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        selectorPaint.setStyle(Paint.Style.STROKE);
        selectorPaint.setColor(0xFF4E4E4E);
        selectorRadius = 8 * getResources().getDisplayMetrics().density;
        selectorPaint.setStrokeWidth(selectorRadius / 3f);
    }

    public void subscribe(ColorObserver observer) {
        observers.add(observer);
    }

    /** The picked colour as opaque ARGB. */
    public int getColor() {
        return color;
    }

    /**
     * Selects a colour (alpha is ignored) and reports it once to the observers with fromUser false.
     */
    public void setInitialColor(int color) {
        this.color = 0xFF000000 | color;
        initialPending = true;
        if (radius > 0) {
            placeSelector();
            sendInitial();
        }
    }

    private void sendInitial() {
        if (initialPending) {
            initialPending = false;
            notifyObservers(false);
        }
    }

    private void notifyObservers(boolean fromUser) {
        for (ColorObserver observer : observers) {
            observer.onColor(color, fromUser);
        }
    }

    /** Puts the selector where the current colour lies on the wheel. */
    private void placeSelector() {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        double angle = Math.toRadians(hsv[0]);
        selectorX = centerX + (float) (Math.cos(angle) * hsv[1] * radius);
        selectorY = centerY + (float) (Math.sin(angle) * hsv[1] * radius);
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        centerX = w / 2f;
        centerY = h / 2f;
        radius = Math.min(w, h) / 2f - selectorRadius;
        if (radius <= 0) {
            return;
        }
        // The sweep runs clockwise from the right, the same way as the hue angle in touch handling.
        int[] hues = {Color.RED, Color.YELLOW, Color.GREEN, Color.CYAN, Color.BLUE, Color.MAGENTA,
                Color.RED};
        huePaint.setShader(new SweepGradient(centerX, centerY, hues, null));
        // White fading out towards the rim lowers the saturation towards the centre.
        saturationPaint.setShader(new RadialGradient(centerX, centerY, radius, Color.WHITE, 0x00FFFFFF,
                Shader.TileMode.CLAMP));
        placeSelector();
        sendInitial();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (radius <= 0) {
            return;
        }
        canvas.drawCircle(centerX, centerY, radius, huePaint);
        canvas.drawCircle(centerX, centerY, radius, saturationPaint);
        canvas.drawCircle(selectorX, selectorY, selectorRadius, selectorPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || radius <= 0) {
            return false;
        }
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) {
            float dx = event.getX() - centerX;
            float dy = event.getY() - centerY;
            float distance = (float) Math.hypot(dx, dy);
            if (distance > radius) {
                dx = dx * radius / distance;
                dy = dy * radius / distance;
                distance = radius;
            }
            selectorX = centerX + dx;
            selectorY = centerY + dy;
            float hue = (float) Math.toDegrees(Math.atan2(dy, dx));
            if (hue < 0) {
                hue += 360f;
            }
            int picked = Color.HSVToColor(new float[]{hue, distance / radius, 1f});
            if (picked != color) {
                color = picked;
                notifyObservers(true);
            }
            invalidate();
        }
        return true;
    }
}
