/*
 * Fills one circle, as large as the view allows, centred in its bounds, in a colour that can be
 * changed at runtime. onLayout sizes and centres the circle, onDraw paints it, and setCircleColor
 * swaps the paint colour and requests a redraw.
 */
package com.Mellador.Pi.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.View;

import com.Mellador.Pi.R;

public class ColorCircle extends View {

    private Paint colorPaint;
    private float radius;
    private Point center;

    public ColorCircle(Context context) {
        super(context);
        init(null, 0);
    }

    public ColorCircle(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    public ColorCircle(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, defStyle);
    }

    private void init(AttributeSet attrs, int defStyle) {
        // Load attributes
        final TypedArray a = getContext().obtainStyledAttributes(
                attrs, R.styleable.ColorCircle, defStyle, 0);


        // The styleable is opened and recycled without reading any value, so XML attributes do not
        // change the drawing.
        a.recycle();

        // Set up a default Paint object
        colorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        colorPaint.setColor(0xff4E4E4E);

        center=new Point();
    }


    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        //left & right

        int width1=right-left;
        //top &bottom
        int height1=bottom-top;
        // The radius is half the smaller side: a 200x120 view gives radius 60 centred at (100,60),
        // touching the top and bottom edges.
        radius= (float) ((width1<height1?width1:height1)/2.0);
        center.x=width1/2;
        center.y=height1/2;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);


        canvas.drawCircle(center.x,center.y,radius,colorPaint);




    }

    public void setCircleColor(int color){
        colorPaint.setColor(color);
        // invalidate schedules a redraw, so the new colour shows on the next onDraw.
        this.invalidate();
    }

}
