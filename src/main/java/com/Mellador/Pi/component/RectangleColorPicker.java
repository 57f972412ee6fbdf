/*
 * Turns a horizontal colour strip into a colour picker: a touch picks a point along the strip, the
 * pixel under it becomes the selected colour, and a circle of that colour is painted at the touch
 * point. Nothing is built in the constructors except the paint and a one-shot layout listener; on
 * the first global layout the thumb and strip image views are added and the touch listener is
 * attached. Each DOWN or MOVE event clamps the invisible thumb to the view, maps its centre onto
 * the strip bitmap, samples that pixel, and notifies the listener. The paint colour, the circle
 * position and the last colour are fields shared between the touch path and dispatchDraw.
 */
package com.Mellador.Pi.component;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import com.Mellador.Pi.R;

public class RectangleColorPicker extends FrameLayout {

    /**
     * May be null; when set, it receives every sampled colour, including 0 when nothing could be
     * sampled.
     */
    protected ColorListener mColorListener;
    /**
     * Stays 0 until the first touch, and becomes 0 again whenever sampling fails.
     */
    private int mLastSelectedColor;
    private Drawable mWheelDrawable;
    private Drawable mThumbDrawable;

    private ImageView mImgWheel;
    private ImageView mImgThumb;

    private Paint colorPaint;

    /**
     * Never assigned after this, so the getCenter*InParent helpers return only the strip view's
     * own position.
     */
    private float mCenterX = 0.0f;
    private float mCenterY = 0.0f;

    /**
     * Centre of the painted colour circle in this view's coordinates. It is moved by
     * getColorFromColorRect and by onWindowFocusChanged.
     */
    private Point ballCenter;

    private boolean loadFlag = true;

    public RectangleColorPicker(@NonNull Context context) {
        super(context);
        // With only a context no attributes are read, so both drawables stay null. The strip then
        // shows nothing and every sampled colour is 0.
        init();
    }

    public RectangleColorPicker(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
        initAttributes(attrs);
    }

    public RectangleColorPicker(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
        initAttributes(attrs);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public RectangleColorPicker(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
        initAttributes(attrs);
    }

    /**
     * Red is the circle's colour until the first touch samples a real one. Child views are not
     * created here; registerMeasure defers that until the first layout.
     */
    private void init() {
        ballCenter = new Point();
        colorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        colorPaint.setColor(Color.RED);
        registerMeasure();
    }

    private void initAttributes(AttributeSet attrs) {
        // Attributes are read by position, index 1 for the thumb and 2 for the strip, rather than
        // by generated constant. The finally block recycles the array even if a drawable fails to
        // load.
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.RectangleColorPicker);

        try {
            // thumb image
            if (a.hasValue(1)) {
                mThumbDrawable = a.getDrawable(1);
            }

            // wheel image
            if (a.hasValue(2)) {
                mWheelDrawable = a.getDrawable(2);
            }
        } finally {
            a.recycle();
        }
    }

    /**
     * The thumb is added before the strip, so in this FrameLayout the strip draws over it. The
     * thumb stays INVISIBLE, and the class serves it only as a size and position. Its width sets
     * the strip's insets, the clamp range and the circle radius.
     */
    private void initViews() {
        // Thumb
        mImgThumb = new ImageView(getContext());
        mImgThumb.setVisibility(INVISIBLE);

        if (mThumbDrawable != null) {
            mImgThumb.setImageDrawable(mThumbDrawable);
        }

        LayoutParams layoutParams = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.CENTER_VERTICAL;
        addView(mImgThumb, layoutParams);

        // Wheel
        mImgWheel = new ImageView(getContext());

        if (mWheelDrawable != null) {
            mImgWheel.setImageDrawable(mWheelDrawable);
        }

        LayoutParams layoutParams2 = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Half the thumb width on each side lines the strip's ends up with the thumb centre at its
        // leftmost and rightmost positions. For example, a 40 px thumb gives 20 px margins.
        int thumbHalfWidth = mThumbDrawable != null ? mThumbDrawable.getIntrinsicWidth()/2 : 0;
        layoutParams2.leftMargin = thumbHalfWidth;
        layoutParams2.rightMargin = thumbHalfWidth;
        layoutParams2.gravity = Gravity.CENTER;
        addView(mImgWheel, layoutParams2);
    }

    private void loadListeners() {
        // Returning true for DOWN keeps MOVE events arriving for the gesture. UP, CANCEL and any
        // other action clear the pressed state and let the event pass on.
        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        mImgThumb.setPressed(true);
                        return onTouchReceived(event);

                    }
                    case MotionEvent.ACTION_MOVE: {
                        mImgThumb.setPressed(true);
                        return onTouchReceived(event);

                    }
                    default: {
                        mImgThumb.setPressed(false);
                        return false;
                    }
                }
            }
        });
    }

    /**
     * Returns currently selected color.
     *
     * @return Currently selected color.
     */
    public int getColor() {
        return mLastSelectedColor;
    }

    private boolean onTouchReceived(MotionEvent event) {
        // The thumb's left edge is clamped to [0, width - thumbWidth]. With a 500 px view and a 40
        // px thumb, a touch at 10 gives -10 and becomes 0. A touch at 495 gives 475 and becomes
        // 460.
        float x = event.getX() - mImgThumb.getMeasuredWidth() / 2;

        if (x < 0) {
            x = 0;
        } else if (x > getMeasuredWidth() - mImgThumb.getMeasuredWidth()) {
            x = getMeasuredWidth() - mImgThumb.getMeasuredWidth();
        }

        Log.d("colorpicker", "x:" + event.getX() + "     y:" + event.getY() + "      width:" + getMeasuredWidth());
        Log.d("colorpicker", "top:" + getTop() + "    bottom:" + getBottom() + "    left:" + getLeft() + "    right:" + getRight());

        mImgThumb.setX(x);
        mImgThumb.setY((mImgWheel.getMeasuredHeight() - mImgThumb.getMeasuredHeight())/2);

        // The colour is sampled at the thumb's centre on the strip's middle row, so vertical
        // finger position never matters.
        int color = getColorFromColorRect(x + mImgThumb.getMeasuredWidth()/2, mImgWheel.getMeasuredHeight()/2);

        // The listener runs before mLastSelectedColor is updated, so calling getColor() from
        // inside the callback still returns the previous colour.
        fireColorListener(color);
        colorPaint.setColor(color);
        mLastSelectedColor = color;

        return true;
    }

    /**
     * Returns 0 when there is no strip drawable, when it is not a BitmapDrawable, or when x is
     * outside (0, view width).
     */
    private int getColorFromColorRect(float x, float y) {
        if (mWheelDrawable == null) {
            return 0;
        }
        ballCenter.x = (int) x;
        ballCenter.y = (int) y;

        Log.d("colorpicker", "rect("+getMeasuredWidth()+","+getMeasuredHeight()+")");
        Log.d("colorpicker", "bg("+getMeasuredWidth()+","+mImgWheel.getMeasuredHeight()+")");
        Log.d("colorpicker", "touch x: " + x + " y: " + y);
        invalidate();
        int color = 0;
        if (mImgWheel.getDrawable() != null && mImgWheel.getDrawable() instanceof BitmapDrawable && x > 0
                && x < getMeasuredWidth()) {
            // Maps the thumb-centre x from [thumbW/2, width - thumbW/2] onto [0, bitmapWidth].
            // With a 500 px view, a 40 px thumb and a 460 px bitmap, x = 20 gives 0 and x = 480
            // gives 460.
            float xPos = (x-mImgThumb.getMeasuredWidth()/2)*((BitmapDrawable) mImgWheel.getDrawable()).getBitmap().getWidth()/(getMeasuredWidth()-mImgThumb.getMeasuredWidth());
            // An exact 0 is moved to 10, and a value at or past the bitmap width is moved to width
            // - 10, so the right end never indexes past the last column. y is used unchanged as
            // the bitmap row.
            if (xPos == 0) {
                xPos = 10;
            } else if (xPos >= ((BitmapDrawable) mImgWheel.getDrawable()).getBitmap().getWidth()) {
                xPos = ((BitmapDrawable) mImgWheel.getDrawable()).getBitmap().getWidth() - 10;
            }
            color = ((BitmapDrawable) mImgWheel.getDrawable()).getBitmap().getPixel((int) xPos, (int) y);
        }
        return color;
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        if (hasWindowFocus) {
            ballCenter.x = mImgThumb.getWidth()/2;
            ballCenter.y = getMeasuredHeight()/2;

            invalidate();
        }
    }

    /**
     * Touches that arrive before the first layout are not handled, because the touch listener is
     * only attached here.
     */
    private void onFirstLayout() {
        initViews();

        invalidate();

        loadListeners();
    }

    private void registerMeasure() {
        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                // The listener removes itself before doing any work, so child views are added
                // once. Later layouts would otherwise add another thumb and strip each time.
                getViewTreeObserver().removeOnGlobalLayoutListener(this);
                onFirstLayout();
            }
        });
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        canvas.drawCircle(ballCenter.x, ballCenter.y, mImgThumb.getWidth()/2, colorPaint);
    }

    private float getCenterXInParent() {
        return mCenterX + mImgWheel.getX();
    }

    private float getCenterYInParent() {
        return mCenterY + mImgWheel.getY();
    }

    /**
     * Example: with a density of 2.0, 10 px becomes 5 dp, and dpToPx turns 5 dp back into 10 px.
     */
    public static float pxToDp(Context context, float px) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        return px / (displayMetrics.density);
    }

    public static float dpToPx(Context context, float dp) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        return dp * (displayMetrics.density);
    }


    private void fireColorListener(int color) {
        if (mColorListener != null) {
            mColorListener.onColorSelected(color);
        }
    }

    /**
     * Replaces any earlier listener; passing null stops notifications.
     */
    public void setColorListener(ColorListener colorListener) {
        mColorListener = colorListener;
    }

    public interface ColorListener {
        void onColorSelected(@ColorInt int color);
    }
}
