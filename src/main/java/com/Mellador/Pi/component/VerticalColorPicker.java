/*
 * A vertical color strip widget. It reads a thumb drawable and a strip drawable from the
 * RectangleColorPicker styleable. After the first global layout it adds the two as child
 * ImageViews and attaches a touch listener. Each down or move touch clamps the thumb vertically,
 * centers it over the strip, samples the strip bitmap at the thumb's center row and reports that
 * color. A circle in the last picked color is drawn over the children, and mImgThumb exists only
 * once that first layout has run.
 */
package com.Mellador.Pi.component;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.Mellador.Pi.R;

public class VerticalColorPicker extends FrameLayout {
    /**
     * Called on every down or move touch; when null, picks are still stored but nobody is
     * notified.
     */
    protected ColorListener mColorListener;
    private Drawable mThumbDrawable;
    private Drawable mWheelDrawable;
    public ImageView mImgThumb;
    public ImageView mImgWheel;

    private float mCenterX = 0;
    private float mCenterY = 0;

    /**
     * Zero until the first touch, so getColor returns 0 before any pick.
     */
    private int mLastSelectedColor;
    private Paint colorPaint;

    /**
     * Set in init and cleared on the first window-focus gain, so the circle is reset to its start
     * position only once.
     */
    private boolean firstInit = false;
    /**
     * Center of the drawn circle in this view's coordinates: the strip's center x and the thumb's
     * center y after a touch.
     */
    public Point ballCenter;

    public VerticalColorPicker(Context context) {
        super(context);
        init();
    }

    public VerticalColorPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
        // Only the attribute constructors load drawables; with the single-argument constructor
        // both stay null and every pick returns 0.
        initAttributes(attrs);
    }

    public VerticalColorPicker(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
        initAttributes(attrs);
    }

    public VerticalColorPicker(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
        initAttributes(attrs);
    }

    private void init() {
        firstInit = true;
        ballCenter = new Point();
        colorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        colorPaint.setColor(0xffff0000);
        registerMeasure();
    }

    private void initAttributes(AttributeSet attrs) {
        TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.RectangleColorPicker);
        try {
            // index 1: thumb drawable, index 2: wheel drawable
            if (typedArray.hasValue(1)) {
                mThumbDrawable = typedArray.getDrawable(1);
            }
            if (typedArray.hasValue(2)) {
                mWheelDrawable = typedArray.getDrawable(2);
            }

        } finally {
            // Recycled in finally so the TypedArray is released even if reading a drawable throws.
            typedArray.recycle();
        }
    }

    private void initViews() {

        mImgThumb = new ImageView(getContext());
        // The thumb stays invisible in the shown code, but its measured size still sets the clamp
        // range and the circle radius.
        mImgThumb.setVisibility(INVISIBLE);
        if (mThumbDrawable != null) {
            mImgThumb.setImageDrawable(mThumbDrawable);
        }
        LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        addView(mImgThumb, layoutParams);

        mImgWheel = new ImageView(getContext());
        if (mWheelDrawable != null) {
            mImgWheel.setImageDrawable(mWheelDrawable);
        }
        LayoutParams layoutParams1 = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        layoutParams1.topMargin = 0;
        layoutParams1.bottomMargin = 0;
        layoutParams1.gravity = Gravity.CENTER;
        addView(mImgWheel, layoutParams1);
    }

    private void loadListeners() {
        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Down and move consume the gesture by returning true; up, cancel and anything
                // else clear the pressed state and return false.
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        mImgThumb.setPressed(true);
                        return onTouchReceived(event);

                    case MotionEvent.ACTION_MOVE:
                        mImgThumb.setPressed(true);
                        return onTouchReceived(event);

                    default:
                        mImgThumb.setPressed(false);
                        break;
                }
                return false;
            }
        });

    }

    public int getColor() {
        return mLastSelectedColor;
    }

    private boolean onTouchReceived(MotionEvent event) {
        // This keeps the thumb top within 0 and height minus thumb height. With a view of 600 and
        // a thumb of 40, a touch at 10 gives -10, which clamps to 0. A touch at 620 gives 600,
        // which clamps to 560.
        float y = event.getY() - (mImgThumb.getMeasuredHeight() / 2);
        if (y < 0) {
            y = 0;
        } else if (y > (getMeasuredHeight() - mImgThumb.getMeasuredHeight())) {
            y = getMeasuredHeight() - mImgThumb.getMeasuredHeight();
        }
        Log.d("colorpicker", "mImgThumb height:" + mImgThumb.getMeasuredHeight() + "      x:" + event.getX() + "     y:" + event.getY() + "      width:" + getMeasuredWidth() + "      height:" + getMeasuredHeight());
        Log.d("colorpicker", "ypos:" + y + "      top:" + getTop() + "    bottom:" + getBottom() + "    left:" + getLeft() + "    right:" + getRight());

        mImgThumb.setX(mImgWheel.getX() + (mImgWheel.getMeasuredWidth() - mImgThumb.getMeasuredWidth()) / 2);
        mImgThumb.setY(y);

        // The sample point is the strip's center x and the thumb's center y, so y stays between
        // half the thumb height and the height minus half the thumb height.
        int centerOfButtonX = (int) mImgWheel.getX() + mImgWheel.getMeasuredWidth() / 2;
        float centerOfButtonY = y + (mImgThumb.getMeasuredHeight() / 2);
        int pickedColor = getColorFromColorRect(centerOfButtonX, centerOfButtonY);

        // The listener runs before mLastSelectedColor is updated, so calling getColor inside the
        // callback still returns the previous color.
        fireColorListener(pickedColor);

        colorPaint.setColor(pickedColor);
        mLastSelectedColor = pickedColor;
        return true;
    }

    private int getColorFromColorRect(float touchX, float touchY) {
        // Returns 0, a fully transparent color, when no strip drawable was set or the strip image
        // is not a BitmapDrawable.
        if (mWheelDrawable == null) {
            return 0;
        }
        ballCenter.x = (int) touchX;
        ballCenter.y = (int) touchY;
        Log.d("colorpicker", "rect(" + getMeasuredWidth() + "," + getMeasuredHeight() + ")");
        Log.d("colorpicker", "bg(" + getMeasuredWidth() + "," + mImgWheel.getMeasuredHeight() + ")");
        Log.d("colorpicker", "touch x: " + touchX + " y: " + touchY);

        // Redraws so dispatchDraw paints the circle at the new ballCenter.
        invalidate();
        if (mImgWheel.getDrawable() != null && mImgWheel.getDrawable() instanceof BitmapDrawable) {
            // Maps the view's y to a bitmap row of the wheel image. With a 1000 px bitmap in a 500 px
            // wheel at the top, y=250 reads row 500. Only the centre column is sampled, so x has no
            // effect on the color.
            touchY = (touchY - mImgWheel.getY()) * ((BitmapDrawable) mImgWheel.getDrawable()).getBitmap().getHeight() / mImgWheel.getMeasuredHeight();
            // Clamps the row because Bitmap.getPixel throws for coordinates outside the bitmap. A
            // touch above the strip's top would otherwise give a negative row.
            touchY = Math.max(0, Math.min(touchY, ((BitmapDrawable) mImgWheel.getDrawable()).getBitmap().getHeight() - 1));
            float bitmapCenterX = ((BitmapDrawable) mImgWheel.getDrawable()).getBitmap().getWidth() / 2;

            return ((BitmapDrawable) mImgWheel.getDrawable()).getBitmap().getPixel((int) bitmapCenterX, (int) touchY);
        }
        return 0;
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        // Focus arrives after layout, so measured sizes are available here. Later focus changes
        // leave the touched position alone.
        if (hasWindowFocus && firstInit) {
            ballCenter.x = getMeasuredWidth() / 2;
            ballCenter.y = mImgThumb.getHeight() / 2;
            invalidate();
            firstInit = false;
        }
    }

    private void onFirstLayout() {
        initViews();
        invalidate();
        loadListeners();
    }

    private void registerMeasure() {
        ViewTreeObserver vto = getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The listener is removed first so onFirstLayout runs once. Otherwise every layout
                // pass would add another pair of children and another touch listener.
                VerticalColorPicker.this.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                onFirstLayout();
            }
        });
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // The circle is drawn after the children so it sits on top, with a radius of half the
        // thumb width.
        canvas.drawCircle(ballCenter.x, ballCenter.y, mImgThumb.getWidth() / 2, colorPaint);
    }

    private float getCenterXInParent() {
        return mCenterX + mImgWheel.getX();
    }

    private float getCenterYInParent() {
        return mCenterY + mImgWheel.getY();
    }

    public static float pxToDp(Context context, float px) {
        // Divides by the display density. For example, 300 px at density 2.0 gives 150 dp.
        float scaledDensity = context.getResources().getDisplayMetrics().density;
        return px / scaledDensity;
    }

    public static float dpToPx(Context context, float dp) {
        // This is the inverse of pxToDp: 150 dp at density 2.0 gives 300 px.
        float scaledDensity = context.getResources().getDisplayMetrics().density;
        return dp * scaledDensity;
    }

    private void fireColorListener(int color) {
        if (mColorListener != null) {
            mColorListener.onColorSelected(color);
        }
    }

    public void setColorListener(ColorListener colorListener) {
        this.mColorListener = colorListener;
    }

    public interface ColorListener {
        void onColorSelected(int color);
    }
}
