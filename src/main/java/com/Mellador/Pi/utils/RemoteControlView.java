/*
 * A circular direction pad: four ring sectors (right, bottom, left, top) around a centre circle,
 * drawn and hit-tested in coordinates whose origin is the view centre. onSizeChanged builds the
 * paths and matching Regions from the view size. onDraw moves to the centre and, once after each
 * size change, stores the inverse canvas matrix that onTouchEvent uses to map touches into those
 * coordinates. A press reports its area to the MenuListener every 100 ms from a background
 * scheduler; moves after 500 ms switch to single reports of the area under the finger, and release
 * or cancel reports INVALID with false.
 */
package com.Mellador.Pi.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Region;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class RemoteControlView extends View {

    /**
     * Int constants kept only in source and used to annotate the listener's area parameter;
     * INVALID means the point lies in no area, including the gaps between sectors and between the
     * ring and the centre circle.
     */
    @Retention(RetentionPolicy.SOURCE)
    private @interface TouchArea {
        int INVALID = 0;

        int LEFT = 1;

        int TOP = 2;

        int RIGHT = 3;

        int BOTTOM = 4;

        int CENTER = 5;
    }


    private int time = 0;

    /**
     * radius
     */
    private int bigRadius;
    private int smallRadius;

    /**
     * padding of between large circle and small circle
     */
    private int padding = 20;

    /**
     * the degree size of every button
     */
    private int sweepAngle = 80;

    /**
     * width and height of this view
     */
    private int mHeight;
    private int mWidth;
    /**
     * Area found by the latest touch event, as a TouchArea value; onDraw reads it, and UP and
     * CANCEL reset it to INVALID.
     */
    private int mTouchArea = 0;

    /**
     * unselectedColor
     */
    private int unselectedColor = 0xffffff;

    /**
     * selectedColor
     */
    private int selectedColor = 0xffffff;

    /**
     * whether a button is currently pressed
     */
    private boolean isSelected = false;

    boolean isLongClick;

    /**
     * paint
     */
    private Paint mPaint = new Paint();

    /**
     * rect
     */
    private RectF bigRectF;
    private RectF smallRectF;

    /**
     * offset angle
     */
    private int offsetAngle;

    /**
     * region and path of four sector  area of PaintPath
     */
    private Region topRegion;
    private Region bottomRegion;
    private Region leftRegion;
    private Region rightRegion;
    private Region centerRegion;
    private Region globalRegion;

    private Path topPath;
    private Path bottomPath;
    private Path leftPath;
    private Path rightPath;
    private Path centerPath;


    /**
     * selected mask
     */
    private Paint TriangPaint;

    /**
     * path of four Triangular area of PaintPath
     */
    private Path topTrianglePath;
    private Path bottomTrianglePath;
    private Path leftTrianglePath;
    private Path rightTrianglePath;

    /**
     * Region of four Triangular area
     */
    private Region rightTriangRegion;

    /**
     * Maps view-relative touch points into the centred drawing coordinates; identity means it has
     * not been computed yet, which onDraw fills in after each reset in onSizeChanged.
     */
    Matrix mMapMatrix;
    private Path selectedPath;

    /**
     * Non-null only while the press repeater runs: updateAddOrSubtract creates it, and
     * stopAddOrSubtract shuts it down and clears it.
     */
    private ScheduledExecutorService scheduledExecutor;

    /**
     * @param context the context
     */
    public RemoteControlView(Context context) {
        this(context, null);
    }

    /**
     * @param context the context
     * @param attrs   the attributes
     */
    public RemoteControlView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * @param context      the context
     * @param attrs        the attributes
     * @param defStyleAttr the default style attribute
     */
    public RemoteControlView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        mPaint.setAntiAlias(true);
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setStrokeWidth(4f);
        mPaint.setColor(unselectedColor);

        // With sweepAngle 80 this gives (360 - 320) / 4 = 10 degrees, the gap between the inner
        // edges of neighbouring sectors; if four sweeps exceed 360 the value turns negative.
        offsetAngle = (360 - sweepAngle * 4) / 4;

        //rect
        bigRectF = new RectF();
        smallRectF = new RectF();

        //Region
        topRegion = new Region();
        bottomRegion = new Region();
        leftRegion = new Region();
        rightRegion = new Region();
        centerRegion = new Region();
        globalRegion = new Region();

        //path
        topPath = new Path();
        bottomPath = new Path();
        leftPath = new Path();
        rightPath = new Path();
        centerPath = new Path();


        TriangPaint = new Paint();

        topTrianglePath = new Path();
        bottomTrianglePath = new Path();
        leftTrianglePath = new Path();
        rightTrianglePath = new Path();

        mMapMatrix = new Matrix();
    }




    /**
     * Wall-clock time of the last ACTION_DOWN; ACTION_MOVE compares against it to ignore moves in
     * the first 500 ms.
     */
    long timeDown;
    long timeMove;
    @Override
    public boolean onTouchEvent(MotionEvent event) {



        final float[] touchPoints = new float[]{
                event.getX(), event.getY()
        };

        // mapPoints overwrites the array in place; the hit test is only right once onDraw has set
        // the matrix after the last size change.
        mMapMatrix.mapPoints(touchPoints);

        // Truncated to int because Region.contains takes integer coordinates.
        int xTouch = (int) touchPoints[0];
        int yTouch = (int) touchPoints[1];



        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                timeDown = System.currentTimeMillis();
                // later regions take precedence, the center wins over all
                mTouchArea = TouchArea.INVALID;
                mTouchArea = leftRegion.contains(xTouch, yTouch)
                        ? TouchArea.LEFT : mTouchArea;
                mTouchArea = topRegion.contains(xTouch, yTouch)
                        ? TouchArea.TOP : mTouchArea;
                mTouchArea = rightRegion.contains(xTouch, yTouch)
                        ? TouchArea.RIGHT : mTouchArea;
                mTouchArea = bottomRegion.contains(xTouch, yTouch)
                        ? TouchArea.BOTTOM : mTouchArea;
                mTouchArea = centerRegion.contains(xTouch, yTouch)
                        ? TouchArea.CENTER : mTouchArea;


                // isSelected becomes true only on a hit; after a miss it stays as UP or CANCEL
                // left it, which is false.
                if (mTouchArea != TouchArea.INVALID) {
                    isSelected = true;
                } else {
                    // outside，not touch in any area
                    Log.w("niubility", "ACTION_DOWN    点击outside");
                }

                // Starts a repeater that reports the pressed area every 100 ms until MOVE, UP or CANCEL
                // stops it. With no hit it repeats INVALID with isSelected false.
                if (mListener != null) {
                    // The repeater calls the listener on its own executor thread, not the UI
                    // thread, first with no delay, using the area and flag captured at this
                    // moment.
                    updateAddOrSubtract(mTouchArea,isSelected);
                }

                invalidate();

                Log.w("niubility", "ACTION_DOWN   按钮状态 mTouchArea " + mTouchArea + " isSelected: " + isSelected);
                break;
            case MotionEvent.ACTION_MOVE:
                timeMove = System.currentTimeMillis();

                // Moves within 500 ms of the press are ignored, so the repeater keeps reporting
                // the pressed area; a move at 300 ms does nothing, one at 600 ms tests the area
                // again.
                if (timeMove - timeDown > 500){
                    mTouchArea = TouchArea.INVALID;
                    mTouchArea = leftRegion.contains(xTouch, yTouch)
                            ? TouchArea.LEFT : mTouchArea;
                    mTouchArea = topRegion.contains(xTouch, yTouch)
                            ? TouchArea.TOP : mTouchArea;
                    mTouchArea = rightRegion.contains(xTouch, yTouch)
                            ? TouchArea.RIGHT : mTouchArea;
                    mTouchArea = bottomRegion.contains(xTouch, yTouch)
                            ? TouchArea.BOTTOM : mTouchArea;
                    mTouchArea = centerRegion.contains(xTouch, yTouch)
                            ? TouchArea.CENTER : mTouchArea;


                    // A move outside every area sets mTouchArea to INVALID but leaves isSelected
                    // and any running repeater as they were, and asks for no redraw.
                    if (mTouchArea == TouchArea.INVALID) {
                        // outside，not touch in any area
                        Log.w("niubility", "ACTION_MOVE  点击outside");
                    } else {
                        isSelected = true;
                        if (mListener != null) {
                            // Each move that hits an area stops the repeater, which does nothing
                            // after the first such move, and sends one report, so from here
                            // reports follow the finger instead of the timer.
                            stopAddOrSubtract();
                            mListener.onMenuClicked(mTouchArea, isSelected);
                            Log.w("niubility", "ACTION_MOVE   mTouchArea  = " + mTouchArea);
                        }

                        invalidate();
                    }
                }

                break;
            case MotionEvent.ACTION_UP:
                // On release the hit test is only logged; the area is then discarded.
                mTouchArea = TouchArea.INVALID;
                mTouchArea = leftRegion.contains(xTouch, yTouch)
                        ? TouchArea.LEFT : mTouchArea;
                mTouchArea = topRegion.contains(xTouch, yTouch)
                        ? TouchArea.TOP : mTouchArea;
                mTouchArea = rightRegion.contains(xTouch, yTouch)
                        ? TouchArea.RIGHT : mTouchArea;
                mTouchArea = bottomRegion.contains(xTouch, yTouch)
                        ? TouchArea.BOTTOM : mTouchArea;
                mTouchArea = centerRegion.contains(xTouch, yTouch)
                        ? TouchArea.CENTER : mTouchArea;


                if (mTouchArea == TouchArea.INVALID) {
                    // outside，not touch in any area
                    Log.w("niubility", "ACTION_UP    点击outside");
                }
                isSelected = false;
                mTouchArea = TouchArea.INVALID;
                mPaint.setColor(unselectedColor);

                Log.w("niubility","ACTION_UP   按钮状态 mTouchArea " + mTouchArea + " isSelected: " + isSelected);
                // The listener gets INVALID with false as the release signal; the repeater is
                // stopped here only when a listener is set, which is also the only case in which
                // it was started.
                if (mListener != null) {
                    stopAddOrSubtract();
                    mListener.onMenuClicked(mTouchArea, isSelected);
                }

                invalidate();




                break;
            case MotionEvent.ACTION_CANCEL:
                isSelected = false;
                mTouchArea = TouchArea.INVALID;
                mPaint.setColor(unselectedColor);
                // Cancel stops the repeater whether or not a listener is set.
                stopAddOrSubtract();
                if (mListener != null) {
                    mListener.onMenuClicked(mTouchArea, isSelected);
                }
                invalidate();
                break;
        }
        // Returning true claims the whole gesture, so MOVE, UP and CANCEL are delivered to this
        // view.
        return true;

    }


    /**
     * Set the touch events back together
     *
     * @param mListener the mListener
     */
    public void setListener(MenuListener mListener) {
        this.mListener = mListener;
    }

    /**
     * the mListener interface
     */
    public interface MenuListener {
        /**
         * currentIndex is a TouchArea value; isSelected is false only for the release and cancel
         * reports, and for a press that hit no area.
         */
        void onMenuClicked(@TouchArea int currentIndex, boolean isSelected);
    }

    private MenuListener mListener;


    /**
     * the size change callback
     *
     * @param w    new width
     * @param h    new height
     * @param oldw old width
     * @param oldh old height
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        Log.d("niubility", "w : = " + w);
        Log.d("niubility", "h : = " + h);
        mWidth = w;
        mHeight = h;

        // Example: w = h = 650 gives bigRadius 300 and smallRadius (300 - 20) / 3 = 93 by integer
        // division, and smallRectF spans plus or minus 113, so the ring runs from 113 to 300 with
        // a 20 px gap around the centre circle of radius 93.
        bigRadius = (Math.min(w, h) - 50) / 2;
        Log.d("niubility", "bigRadius : = " + bigRadius);
        bigRectF.set(-bigRadius, -bigRadius, bigRadius, bigRadius);
        smallRadius = (bigRadius - padding) / 3;
        Log.d("niubility", "smallRadius : = " + smallRadius);
        smallRectF.set(-smallRadius - padding, -smallRadius - padding, smallRadius + padding, smallRadius + padding);

        // region

        mMapMatrix.reset();
        // globalRegion 相当于是坐标系,中点坐标为（0,0）
        globalRegion.set(-mWidth / 2, -mHeight / 2, mWidth / 2, mHeight / 2);

        centerPath.reset();
        rightPath.reset();
        bottomPath.reset();
        leftPath.reset();
        topPath.reset();
        centerPath.addCircle(0, 0, smallRadius, Path.Direction.CW);
        centerRegion.setPath(centerPath, globalRegion);

        // Angles are in degrees, clockwise from the positive x axis with y pointing down. Trace:
        // the right sector has an outer arc from -40 to 44 and an inner arc from 40 back to -40;
        // bottom runs 50 to 134 and 130 to 50; left runs 140 to 224 and 220 to 140; top runs 230
        // to 314 and 310 to 230.
        float startAngle = -sweepAngle / 2.0f;
        float _angle = startAngle;

        // addArc starts a new contour sweeping 84 degrees; arcTo then draws a straight line to the
        // inner arc's start and sweeps backwards 80 degrees, and close joins it to the outer
        // start, so the outer edge is 4 degrees wider than the inner one.
        rightPath.addArc(bigRectF, startAngle, sweepAngle + 4);
        _angle += sweepAngle;
        rightPath.arcTo(smallRectF, _angle, -sweepAngle);
        rightPath.close();

        rightRegion.setPath(rightPath, globalRegion);

        // _angle carries on from the previous sector, so each sector starts offsetAngle after the
        // inner end of the one before.
        _angle += offsetAngle;
        bottomPath.addArc(bigRectF, _angle, sweepAngle + 4);
        _angle += sweepAngle;
        bottomPath.arcTo(smallRectF, _angle, -sweepAngle);
        bottomPath.close();
        bottomRegion.setPath(bottomPath, globalRegion);

        _angle += offsetAngle;
        leftPath.addArc(bigRectF, _angle, sweepAngle + 4);
        _angle += sweepAngle;
        leftPath.arcTo(smallRectF, _angle, -sweepAngle);
        leftPath.close();
        leftRegion.setPath(leftPath, globalRegion);

        _angle += offsetAngle;
        topPath.addArc(bigRectF, _angle, sweepAngle + 4);
        _angle += sweepAngle;
        topPath.arcTo(smallRectF, _angle, -sweepAngle);
        topPath.close();
        topRegion.setPath(topPath, globalRegion);

        Log.d("zhen", "globalRegion: " + globalRegion);
        Log.d("zhen", "globalRegion: " + globalRegion);
        Log.d("zhen", "leftRegion: " + leftRegion);
        Log.d("zhen", "topRegion: " + topRegion);
        Log.d("zhen", "rightRegion: " + rightRegion);
        Log.d("zhen", "bottomRegion: " + bottomRegion);
        Log.d("zhen", "centerRegion: " + centerRegion);

    }


    int counter = 0;


    /**
     * layering
     *
     * @param canvas the canvas
     */

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Sitting in Center
        canvas.translate(mWidth / 2, mHeight / 2);
        // Runs once after each size-change reset; the inverse of the translated canvas matrix
        // turns touch coordinates into the centred ones used by the Regions.
        if (mMapMatrix.isIdentity()) {
            // Remove matrix , In other words, coordinate system matrix to screen
            canvas.getMatrix().invert(mMapMatrix);
        }

        // First pass paints all five areas in the unselected colour.
        mPaint.setColor(unselectedColor);
        canvas.drawPath(centerPath, mPaint);
        canvas.drawPath(rightPath, mPaint);
        canvas.drawPath(bottomPath, mPaint);
        canvas.drawPath(leftPath, mPaint);
        canvas.drawPath(topPath, mPaint);


        // The highlight pass over the pressed area runs only while a press is active.
        if (!isSelected) {
            return;
        }

        // draw selected area
        mPaint.setColor(selectedColor);
        switch (mTouchArea) {
            case TouchArea.CENTER:
                canvas.drawPath(centerPath, mPaint);
                break;
            case TouchArea.RIGHT:
                canvas.drawPath(rightPath, mPaint);
                break;
            case TouchArea.LEFT:
                canvas.drawPath(leftPath, mPaint);
                break;
            case TouchArea.TOP:
                canvas.drawPath(topPath, mPaint);
                break;
            case TouchArea.BOTTOM:
                canvas.drawPath(bottomPath, mPaint);
                break;
            default:
                break;
        }

        Log.e("zhen", " touchArea: " + mTouchArea);
    }



    private void updateAddOrSubtract(final int touchArea, final boolean isSelected) {
        // Each call creates a new single-thread executor and the field keeps only the latest one.
        scheduledExecutor = Executors.newSingleThreadScheduledExecutor();
        // repeat the click every 100 ms while the button is held
        scheduledExecutor.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                mListener.onMenuClicked(touchArea, isSelected);
            }
        }, 0, 100, TimeUnit.MILLISECONDS);
    }

    private void stopAddOrSubtract() {
        // The null check makes repeated stops a no-op.
        if (scheduledExecutor != null) {
            // shutdownNow interrupts a running callback and drops pending ones.
            scheduledExecutor.shutdownNow();
            scheduledExecutor = null;
        }
    }
}
