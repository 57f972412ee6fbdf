/*
 * Draws a track, the part below the thumb in the select colour, and a thumb, all centred
 * horizontally. The thumb's centre moves between top() and bottom(), half a thumb inside the
 * padding. A touch's y maps linearly back to a progress and goes through setProgress, which clamps
 * it and redraws. Listener calls come only from onTouchEvent, and dp sizes are turned into pixels
 * once, when set.
 */
package com.Mellador.Pi.component;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.content.ContextCompat;

/**
 * Vertical slider with progress 0..max, max at the top. A drag reports onStart on touch down,
 * onProgress whenever the progress changes, and onStop on release. setProgress reports nothing.
 */
public class VerticalSeekBar extends View {

    private Paint trackPaint;
    private Paint selectPaint;
    private Paint thumbPaint;
    private Drawable thumb;
    /**
     * Thumb size in pixels; it also sets how far the track is inset from the top and bottom.
     */
    private int thumbWidth, thumbHeight;
    private int maxProgress = 100;
    private int progress = 0;
    private SlideChangeListener slideChangeListener;

    public interface SlideChangeListener {
        void onStart(VerticalSeekBar seekBar, int progress);

        void onProgress(VerticalSeekBar seekBar, int progress);

        void onStop(VerticalSeekBar seekBar, int progress);
    }

    public VerticalSeekBar(Context context) {
        super(context);
        init();
    }

    public VerticalSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public VerticalSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        trackPaint.setColor(0xFFDDDDDD);
        trackPaint.setStrokeCap(Paint.Cap.ROUND);
        selectPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        selectPaint.setColor(0xFFF99000);
        selectPaint.setStrokeCap(Paint.Cap.ROUND);
        thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        thumbPaint.setColor(0xFF4E4E4E);
        setmInnerProgressWidth(4);
        setThumbSize(20, 20);
    }

    private int dp(int value) {
        // Rounds to the nearest pixel: 4 dp at density 2.625 is 10.5 and becomes 11.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /** Colour of the track below the thumb. */
    public void setSelectColor(int color) {
        selectPaint.setColor(color);
        invalidate();
    }

    /** Draws the thumb with a drawable resource instead of the plain circle. */
    public void setThumb(int resId) {
        thumb = ContextCompat.getDrawable(getContext(), resId);
        invalidate();
    }

    /** Thumb size in dp. */
    public void setThumbSize(int width, int height) {
        thumbWidth = dp(width);
        thumbHeight = dp(height);
        invalidate();
    }

    /** Track width in dp; 0 hides the track. */
    public void setmInnerProgressWidth(int width) {
        setmInnerProgressWidthPx(dp(width));
    }

    /** Track width in pixels; 0 hides the track. */
    public void setmInnerProgressWidthPx(int width) {
        trackPaint.setStrokeWidth(width);
        selectPaint.setStrokeWidth(width);
        invalidate();
    }

    public void setOnSlideChangeListener(SlideChangeListener listener) {
        slideChangeListener = listener;
    }

    /** Sets the top value; a larger current progress is cut down to it. */
    public void setMaxProgress(int max) {
        // Keeping the maximum at 1 or more stops the divisions in onDraw and progressAt from
        // dividing by zero; 0 or a negative value becomes 1.
        maxProgress = Math.max(1, max);
        setProgress(progress);
    }

    /** Sets the progress, clamped to 0..max, without calling the listener. */
    public void setProgress(int value) {
        progress = Math.max(0, Math.min(maxProgress, value));
        invalidate();
    }

    public int getProgress() {
        return progress;
    }

    private float top() {
        return getPaddingTop() + thumbHeight / 2f;
    }

    private float bottom() {
        return getHeight() - getPaddingBottom() - thumbHeight / 2f;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float x = getWidth() / 2f;
        // Progress maps linearly from bottom() up to top(). With top 10, bottom 210 and progress
        // 25 of 100, y is 210 - 200 * 25 / 100 = 160. The arithmetic is in float, so nothing
        // truncates.
        float y = bottom() - (bottom() - top()) * progress / maxProgress;
        if (trackPaint.getStrokeWidth() > 0) {
            canvas.drawLine(x, top(), x, bottom(), trackPaint);
            // The selected part is drawn over the track, from the thumb down to bottom().
            canvas.drawLine(x, y, x, bottom(), selectPaint);
        }
        if (thumb != null) {
            thumb.setBounds((int) (x - thumbWidth / 2f), (int) (y - thumbHeight / 2f),
                    (int) (x + thumbWidth / 2f), (int) (y + thumbHeight / 2f));
            thumb.draw(canvas);
        } else {
            // Without a drawable, the thumb is a circle whose diameter is the smaller thumb side.
            canvas.drawCircle(x, y, Math.min(thumbWidth, thumbHeight) / 2f, thumbPaint);
        }
    }

    /** Progress for a touch at y, rounded to the nearest step. */
    private int progressAt(float y) {
        float travel = bottom() - top();
        // A view shorter than the thumb leaves no travel, so a touch keeps the current progress
        // rather than dividing by zero or a negative span.
        if (travel <= 0) {
            return progress;
        }
        float share = (bottom() - y) / travel;
        // Touches beyond the ends give shares outside 0..1 and are clamped. With top 10 and bottom
        // 210, y 60 gives 150 / 200 = 0.75, so 75 of 100; y 0 gives 1.05, which becomes 105 and is
        // cut to 100.
        return Math.max(0, Math.min(maxProgress, Math.round(share * maxProgress)));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            // A disabled bar declines the down event, so it gets none of that gesture.
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                // Stops a scrolling parent from taking the drag over.
                getParent().requestDisallowInterceptTouchEvent(true);
                int value = progressAt(event.getY());
                boolean changed = value != progress;
                setProgress(value);
                if (slideChangeListener != null) {
                    // onStart already gets the progress under the finger; onProgress follows only
                    // if that jump changed it.
                    slideChangeListener.onStart(this, progress);
                    if (changed) {
                        slideChangeListener.onProgress(this, progress);
                    }
                }
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                int value = progressAt(event.getY());
                // A move that stays on the same step reports nothing.
                if (value != progress) {
                    setProgress(value);
                    if (slideChangeListener != null) {
                        slideChangeListener.onProgress(this, progress);
                    }
                }
                break;
            }
            case MotionEvent.ACTION_UP:
            // A cancelled gesture also reports onStop, with the progress reached so far.
            case MotionEvent.ACTION_CANCEL:
                if (slideChangeListener != null) {
                    slideChangeListener.onStop(this, progress);
                }
                break;
            default:
                break;
        }
        // Returning true claims the gesture, so the move and up events keep coming here.
        return true;
    }
}
