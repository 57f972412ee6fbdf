/*
 * Draws a circular progress gauge whose geometry follows the view's size. onSizeChanged turns the
 * smaller side into stroke width, text size and a centred square ring rectangle, and onDraw paints
 * the grey track, the filled arc and the text from that state. The setters only store a value or
 * colour and call invalidate, so each change shows on the next frame.
 */
package com.Mellador.Pi.component;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Circular progress: a ring filled clockwise from the top for a value of 0 to 100, with a line of
 * text in the middle.
 */
public class BluetoothProgressView extends View {

    private static final int MAX_VALUE = 100;

    private Paint ringPaint;
    private Paint progressPaint;
    private Paint textPaint;
    private final RectF ringRect = new RectF();
    private String text = "";
    private int value = 0;

    public BluetoothProgressView(Context context) {
        super(context);
        init();
    }

    public BluetoothProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public BluetoothProgressView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setColor(0xFFDDDDDD);
        // The copy shares the anti-alias flag and stroke style; both paints get their stroke width
        // later, in onSizeChanged.
        progressPaint = new Paint(ringPaint);
        progressPaint.setColor(0xFF4E4E4E);
        progressPaint.setStrokeCap(Paint.Cap.ROUND);
        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(0xFF4E4E4E);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setText(String text) {
        // Null becomes an empty string, so onDraw never passes null to drawText.
        this.text = text == null ? "" : text;
        invalidate();
    }

    /** Colour of the filled part of the ring. */
    public void setColor(int color) {
        progressPaint.setColor(color);
        invalidate();
    }

    public void setTextColor(int color) {
        textPaint.setColor(color);
        invalidate();
    }

    /** Sets the progress, clamped to 0..100. */
    public void setValue(int value) {
        this.value = Math.max(0, Math.min(MAX_VALUE, value));
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // For a 200 by 100 view: size 100, stroke 5, text 10, and the ring spans 55..145 by 5..95.
        // It is inset by a full stroke so the half of the line outside the path stays in view.
        float size = Math.min(w, h);
        float stroke = size / 20f;
        ringPaint.setStrokeWidth(stroke);
        progressPaint.setStrokeWidth(stroke);
        textPaint.setTextSize(size / 10f);
        float left = (w - size) / 2f + stroke;
        float top = (h - size) / 2f + stroke;
        ringRect.set(left, top, left + size - 2 * stroke, top + size - 2 * stroke);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawOval(ringRect, ringPaint);
        // -90 is 12 o'clock and positive sweeps run clockwise, so a value of 25 gives 90 degrees.
        canvas.drawArc(ringRect, -90f, 360f * value / MAX_VALUE, false, progressPaint);
        // Ascent is negative and descent positive, so this baseline puts the text's vertical
        // middle on the ring's centre.
        float baseline = ringRect.centerY() - (textPaint.descent() + textPaint.ascent()) / 2f;
        canvas.drawText(text, ringRect.centerX(), baseline, textPaint);
    }
}
