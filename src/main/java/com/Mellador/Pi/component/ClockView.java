/*
 * Draws a speed dial whose stroke width, text size and arc rectangle are computed in onSizeChanged
 * from the smaller side, then used by onDraw. setCurrentValue clamps, stores and invalidates.
 * onDraw paints a grey 270 degree track, an orange arc over part of it and the number in the
 * middle.
 */
package com.Mellador.Pi.component;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Speed dial: a 270° arc filled in proportion to the current value (0 to 10, the joystick levels)
 * with the value written in the middle.
 */
public class ClockView extends View {

    private static final int MAX_VALUE = 10;
    /**
     * Angles run clockwise from 3 o'clock, so 135 is lower left. A 270 degree sweep ends at lower
     * right, leaving the gap at the bottom.
     */
    private static final float START_ANGLE = 135f;
    private static final float SWEEP_ANGLE = 270f;

    private Paint arcPaint;
    private Paint valuePaint;
    private Paint textPaint;
    private final RectF arcRect = new RectF();
    private int currentValue = 0;

    public ClockView(Context context) {
        super(context);
        init();
    }

    public ClockView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ClockView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setColor(0xFFDDDDDD);
        valuePaint = new Paint(arcPaint);
        valuePaint.setColor(0xFFF99000);
        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(0xFFF99000);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    /** Shows a value, clamped to 0..10. */
    public void setCurrentValue(int value) {
        currentValue = Math.max(0, Math.min(MAX_VALUE, value));
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        float size = Math.min(w, h);
        // For a 120 by 120 view: stroke 10, text 30, and an arc rectangle of 10..110 on both axes.
        float stroke = size / 12f;
        arcPaint.setStrokeWidth(stroke);
        valuePaint.setStrokeWidth(stroke);
        textPaint.setTextSize(size / 4f);
        float left = (w - size) / 2f + stroke;
        float top = (h - size) / 2f + stroke;
        arcRect.set(left, top, left + size - 2 * stroke, top + size - 2 * stroke);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawArc(arcRect, START_ANGLE, SWEEP_ANGLE, false, arcPaint);
        // A currentValue of 4 gives 270 * 4 / 10 = 108 degrees of orange; the float constant keeps
        // the division from truncating.
        canvas.drawArc(arcRect, START_ANGLE, SWEEP_ANGLE * currentValue / MAX_VALUE, false, valuePaint);
        float baseline = arcRect.centerY() - (textPaint.descent() + textPaint.ascent()) / 2f;
        canvas.drawText(String.valueOf(currentValue), arcRect.centerX(), baseline, textPaint);
    }
}
