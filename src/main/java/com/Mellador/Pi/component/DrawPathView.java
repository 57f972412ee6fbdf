/*
 * A view where the user traces one finger stroke, which a sprite (spider or running human, chosen
 * by device type) then replays while direction codes go to a RunCarListener. Touch input builds
 * two smoothed paths and a list of raw samples. On finger-up the stroke is baked into an offscreen
 * bitmap, and input stays locked until cleanScreen. startPlay drives a position animator along the
 * stroke; periodic redraws sample the sprite position, pause that animator and run an angle
 * animator that turns the sprite toward the new heading while sending turn or straight codes. The
 * angle animator's end resumes movement, and the position animator's end resets the run and sends
 * STOP_RUN.
 */
package com.Mellador.Pi.component;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.LinearInterpolator;

import com.Mellador.Pi.R;

import java.util.ArrayList;

/**
 * Listens to its own two animators: update callbacks throttle redraws, and end callbacks advance
 * the turn and run state.
 */
public class DrawPathView extends View implements ValueAnimator.AnimatorUpdateListener, Animator.AnimatorListener{
	
	/**
	 * Milliseconds per pixel of stroke length for the position animator, and in the next field
	 * milliseconds per degree of turn for the angle animator; setDeviceType overwrites both.
	 */
	private int TIME_DISTANCE = 35;  //画线时定速
	private int TIME_ANGLE = 70;   //转向时定速
	
	public interface RunCarListener{
		public final static int STOP_RUN = 0;
		public final static int GO_AHEAD = 1;
		public final static int GO_BACK = 2;
		public final static int TURN_LEFT = 3;
		public final static int TURN_RIGHT = 4;
		public final static int GO_AHEAD_SLOW = 5;
		public final static int TURN_LEFT_SLOW = 6;
		public final static int TURN_RIGHT_SLOW = 7;
		public final static int PAUSE_RUN = 8;
		
		public void onRunCar(int direction);
	}
	
	/**
	 * Each code is sent only when it differs from runType, the last code sent, so repeated redraws
	 * do not resend the same command.
	 */
	private RunCarListener runCarListenerListener;
	public RunCarListener getDirectionListener() {
		return runCarListenerListener;
	}
	public void setDirectionListener(RunCarListener runCarListenerListener) {
		this.runCarListenerListener = runCarListenerListener;
	}


	
	private class CPoint{
		public float x, y;
		public float dx, dy;
		public CPoint(float x, float y){
			this.x = x;
			this.y = y;
			dx = 0;
			dy = 0;
		}
	}
	/**
	 * Raw touch samples of the current stroke, cleared on each finger-down and by cleanScreen.
	 */
	private ArrayList<CPoint> graphics = new ArrayList<CPoint>();
	
	private Paint paint;
	private Paint paintInner;
	/**
	 * path holds only the stroke being drawn and is reset once baked into cacheBitmap; pathRun
	 * keeps the whole stroke for PathMeasure until cleanScreen.
	 */
	private Path path, pathRun;
	private float preX, preY;
	
	Bitmap cacheBitmap = null;
	Canvas cacheCanvas = null;
	
	/**
	 * Animated fractions from 0 to 1, written by the ObjectAnimators through setPhasePos and
	 * setPhaseAngle, which are found by these property names.
	 */
	private float phasePos, phaseAngle;
	ObjectAnimator mAnimatorPos, mAnimatorAngle;
	/**
	 * Sum of straight distances between touch samples; it serves both as the length walked along
	 * pathRun and as the base of the run duration.
	 */
	private double distance;
	/**
	 * rotate is the heading to turn to, rotateback the heading currently shown; either may be
	 * shifted by 360 so a turn stays under 180 degrees.
	 */
	private float rotate, rotateback = 0;
	
	
	
	/**
	 * pointBack at (-1, -1) marks that no position has been sampled yet in the current run.
	 */
	private CPoint startPoint, curPoint, pointBack;
	private Matrix matrix;
	private Bitmap car = BitmapFactory.decodeResource(getResources(), R.drawable.spider);
	private Bitmap human = BitmapFactory.decodeResource(getResources(), R.drawable.human_run);
	
	private PathMeasure pathMeasure;
	
	private int bgWidth, bgHeight, carWidth, carHeight;
	private boolean startRun = false, initFlag=false, cleanScreenFlag = false,  pauseFlag = false;
	/**
	 * Turn cycle: NOT_START or READY starts a turn (START); the angle animator's end sets OVER;
	 * the next draw sets READY and resumes straight travel.
	 */
	private static final int ROTATE_NOT_START = 0, ROTATE_START = 1, ROTATE_OVER = 2, ROTATE_READY = 3;
	private int rotateFlag = 0, count, deviceType = 0, runType = 0;
	
	public DrawPathView(Context context){
		super(context);
		pointBack = new CPoint(-1, -1);
		count = 0;
	}
	public DrawPathView(Context context, AttributeSet attrs, int defStyle){
		super(context, attrs, defStyle);
		pointBack = new CPoint(-1, -1);
	}
	
	public DrawPathView(Context context, AttributeSet attrs){
		super(context, attrs);
		pointBack = new CPoint(-1, -1);
	}
	/**
	 * Must be called before the first layout, because init reads deviceType once to take the
	 * sprite size. Values other than 0 and 1 leave the timings unchanged.
	 */
	public void setDeviceType(int devceType){
		this.deviceType = devceType;
		if(deviceType == 0){
			TIME_DISTANCE = 35;
			TIME_ANGLE = 65;
		}else if(deviceType == 1){
			TIME_DISTANCE = 35;
			TIME_ANGLE = 80;
		}
		
	}
	
	/**
	 * Runs once, on the first layout, so the cache bitmap keeps the size of that first layout.
	 */
	private void init(){
		initFlag = true;
		cacheBitmap = Bitmap.createBitmap(bgWidth, bgHeight, Bitmap.Config.ARGB_8888);
		cacheCanvas = new Canvas();
        cacheCanvas.setBitmap(cacheBitmap);
		
		path = new Path();
		pathRun = new Path();
		
		paint = new Paint(Paint.DITHER_FLAG);  
        paint.setColor(Color.BLUE);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(15);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setAntiAlias(true);
        paint.setDither(true);
 
        paintInner = new Paint(Paint.DITHER_FLAG);  
        paintInner.setColor(Color.BLUE);
        paintInner.setStyle(Paint.Style.FILL);
        paintInner.setAntiAlias(true);
        paintInner.setDither(true);
        
        pathMeasure = new PathMeasure();
        

        if(deviceType == 0){
            carWidth = car.getWidth();
            carHeight= car.getHeight();
		}else if(deviceType == 1){
			carWidth = human.getWidth();
            carHeight = human.getHeight();
		}
        matrix = new Matrix();
        rotate = 0f;
        rotateback = 0f;
        distance = 0;
        curPoint = new CPoint(0f, 0f);
        startPoint = new CPoint(0f, 0f); 
        
        // The property names must match the phasePos and phaseAngle setters, or the animators have
        // nothing to write to.
        mAnimatorPos = ObjectAnimator.ofFloat(this, "phasePos", 0, 1f); 
		mAnimatorPos.addUpdateListener(this);  
		mAnimatorPos.addListener(this);
		mAnimatorPos.setInterpolator(new LinearInterpolator());

		
		mAnimatorAngle = ObjectAnimator.ofFloat(this, "phaseAngle", 0, 1f); 
		mAnimatorAngle.addUpdateListener(this);  
		mAnimatorAngle.addListener(this);
		mAnimatorAngle.setInterpolator(new LinearInterpolator());
        
	}
	
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		bgWidth = right-left;
		bgHeight = bottom - top;
		if(!initFlag){
			init();
		}		
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// After finger-up the view accepts no new stroke until cleanScreen clears this flag.
		if(cleanScreenFlag == true){
			return true;
		}
		float x = event.getX();
		float y = event.getY();
		
		switch(event.getAction()){
		case MotionEvent.ACTION_DOWN:
			preX = x;
			preY = y;
			distance = 0;
			// Marks the start of the stroke with a filled dot in the cache bitmap.
			cacheCanvas.drawCircle(x, y, 15, paintInner);
			path.moveTo(x, y);
			pathRun.moveTo(x, y);	
			graphics.clear();
			graphics.add(new CPoint(x, y));
			startPoint.x = x;
			startPoint.y = y;
			break;
		
		case MotionEvent.ACTION_MOVE:			
			// Curves through the previous sample to the midpoint for smoothing: from (0,0) to
			// (30,40) adds 50 to distance and a quad ending at (15,20).
			float cX = (preX + x) / 2;
			float cY = (preY+ y) / 2;
			distance += Math.sqrt((x - preX)*(x - preX) + (y - preY)*(y - preY));	
			path.quadTo(preX, preY, cX, cY);
			pathRun.quadTo(preX, preY, cX, cY);
			preX = x;
			preY = y;
			graphics.add(new CPoint(x, y));
			
			break;
        case MotionEvent.ACTION_UP:
			// Bakes the finished stroke into the cache so the live path can be reset.
			cacheCanvas.drawPath(path, paint);
			path.reset();
			cleanScreenFlag = true;
			
			break;
		}
		
		invalidate();
		return true;
	}
	
	

	/**
	 * Heading of the vector from startPoint to endPoint: for dx = 10 and dy = -10, atan2 gives -45
	 * and the result is 45, up and to the right.
	 */
	public float computeDegree(CPoint endPoint, CPoint startPoint){
		float tran_x = endPoint.x - startPoint.x;
		float tran_y = endPoint.y - startPoint.y;
		
		//得到角度的浮点值
		float result = (float) (Math.atan2(tran_y, tran_x)*180.0/Math.PI);
		// atan2 gives -180..180 with 0 pointing right. Here 0 means moving up (negative y): up
		// gives 0, right 90, down 180 and left -90. The result falls in -135..225.
		if(result >= 0 && result <= 135){    //3 / 4 区域
			result += 90;
		}else if(result >135 && result <= 180){ //  2 区域
			result -= 270;
		}else if((result < 0) && (result >-180)){  //  1 区域
			result += 90;
		}
			
		return result;
	}
	
	@Override
	public void onDraw(Canvas canvas) {
		Paint idlePaint = new Paint();
		canvas.drawColor(Color.GRAY);
		canvas.drawBitmap(cacheBitmap, 0, 0, idlePaint);
		canvas.drawPath(path, paint);
		
		float[] pos;
		if(startRun == true){
			// During a turn the position is not resampled; only the rotation is interpolated
			// below.
			if(rotateFlag != ROTATE_START){
				pos = new float[2];
				pathMeasure.setPath(pathRun, false);
				// At distance 400 and phasePos 0.25, the sprite is placed 100 pixels along
				// pathRun.
				pathMeasure.getPosTan((float) (distance * getPhasePos()), pos, null);	//利用PathMeasure类的getPosTan()方法进行计算
				
				curPoint.x = pos[0];
				curPoint.y = pos[1];
				
				if(pointBack.x == -1 && pointBack.y ==-1){
					rotateback = 0f;
					pointBack.x = curPoint.x;
					pointBack.y = curPoint.y;
					// Centres the sprite horizontally on the point and puts the point two thirds
					// of the way down the sprite.
					matrix.setTranslate(startPoint.x - carWidth/2.0f, startPoint.y - carHeight/1.5f);
				}else if(rotateFlag == ROTATE_OVER){
					rotateFlag = ROTATE_READY;
					// Half the heading is used because the same matrix rotates the bitmap in
					// createBitmap and again in drawBitmap.
					matrix.setRotate(rotate/2, carWidth/2.0f, carHeight/2.0f);
					matrix.postTranslate(pointBack.x-carWidth/2.0f, pointBack.y-carHeight/1.5f);
					if(runCarListenerListener != null && runType != RunCarListener.GO_AHEAD){
						runType = RunCarListener.GO_AHEAD;
						runCarListenerListener.onRunCar(RunCarListener.GO_AHEAD);
					}
					pointBack.x = curPoint.x;
					pointBack.y = curPoint.y;
				}else if(rotateFlag == ROTATE_READY || rotateFlag == ROTATE_NOT_START){				

					// Heading from the last sampled point to the current one.
					rotate = computeDegree(curPoint, pointBack);
					
					// Keeps the turn under 180 degrees: rotateback 170 and rotate -170 differ by
					// 340, so rotate becomes 190 and the turn is 20. With rotateback 220 and
					// rotate 10, rotateback becomes -140.
					if(Math.abs(rotate-rotateback) > 180){
						if((rotate > 0 && rotateback < 0) || (rotate < 0 && rotateback > 0)){
							if(rotateback > 0){
								rotate += 360;
							}else{
								rotateback += 360;
							}
						}else if((rotate > 0 && rotateback > 0)){
							if(rotateback > rotate){
								rotateback -= 360;
							}else{
								rotate -= 360;
							}
						}else if((rotate < 0) && (rotateback < 0)){
							if(rotateback < rotate){
								rotateback += 360;
							}else{
								rotate += 360;
							}
						}
					}

					// Travel stops while the sprite turns; onAnimationEnd of the angle animator
					// resumes it.
					animatorPause();
					if(runCarListenerListener != null){
						// Changes of 4 degrees or less count as going straight; a falling heading
						// means a left turn.
						if(Math.abs(rotate - rotateback) > 4){
							if(rotate < rotateback){
								if(runType != RunCarListener.TURN_LEFT_SLOW){
									runType = RunCarListener.TURN_LEFT_SLOW;
									runCarListenerListener.onRunCar(RunCarListener.TURN_LEFT_SLOW);
								}
							}else{
								if(runType != RunCarListener.TURN_RIGHT_SLOW){
									runType = RunCarListener.TURN_RIGHT_SLOW;
									runCarListenerListener.onRunCar(RunCarListener.TURN_RIGHT_SLOW);
								}
							}
						}else{
							if(runType != RunCarListener.GO_AHEAD_SLOW){
								runType = RunCarListener.GO_AHEAD_SLOW;
								runCarListenerListener.onRunCar(RunCarListener.GO_AHEAD_SLOW);
							}
						}
					}
					
					// A 30 degree turn with TIME_ANGLE 65 lasts 1950 ms; a zero turn ends at once
					// and still passes through ROTATE_OVER.
					mAnimatorAngle.setDuration((long) (Math.abs(rotate - rotateback) * TIME_ANGLE));
					mAnimatorAngle.start();
					rotateFlag = ROTATE_START;									
				}
			}else{
				// Moves the shown angle from rotateback/2 toward rotate/2 as phaseAngle goes from
				// 0 to 1.
				if(rotateback > rotate){
					matrix.setRotate((rotateback/2) - (getPhaseAngle() * Math.abs((rotate- rotateback)/2)), carWidth/2.0f, carHeight/2.0f);
				}else{
					matrix.setRotate((rotateback/2) + (getPhaseAngle() * Math.abs((rotate- rotateback)/2)), carWidth/2.0f, carHeight/2.0f);
				}
				matrix.postTranslate(pointBack.x-carWidth/2.0f, pointBack.y-carHeight/1.5f);
			}
			
			// A new transformed bitmap is created on every draw of a running sprite.
			Bitmap tempCar = null;
			if(deviceType == 1){
				tempCar = Bitmap.createBitmap(human, 0, 0, carWidth, carHeight, matrix, true);
			}else{
				tempCar = Bitmap.createBitmap(car, 0, 0, carWidth, carHeight, matrix, true);
			}
			canvas.drawBitmap(tempCar, matrix, null);
		}
		

	}
	
	/**
	* 计算旋转后图片四个角坐标的最大x与最大y
	*/
	private CPoint findRightPoint(){
		CPoint resultPoint;
		double temp_x[] = new double[4]; 
		double temp_y[] = new double[4];
		double temp_max_x, temp_max_y;
		temp_x[0] = (-carWidth/2.0f)*Math.cos(rotate/2.0f) + (-carHeight/2.0f)*Math.sin(rotate/2.0f) + pointBack.x - carWidth/2.0f;
		temp_y[0] = (-carHeight/2.0f)*Math.cos(rotate/2.0f) + (-carWidth/2.0f)*Math.sin(rotate/2.0f) + pointBack.y - carHeight/2.0f;
		
		temp_x[1] = ( carWidth/2.0f)*Math.cos(rotate/2.0f) + (-carHeight/2.0f)*Math.sin(rotate/2.0f) + pointBack.x - carWidth/2.0f;
		temp_y[1] = (-carHeight/2.0f)*Math.cos(rotate/2.0f) + ( carWidth/2.0f)*Math.sin(rotate/2.0f) + pointBack.y - carHeight/2.0f;
		
		temp_x[2] = (-carWidth/2.0f)*Math.cos(rotate/2.0f) + (carHeight/2.0f)*Math.sin(rotate/2.0f) + pointBack.x - carWidth/2.0f;
		temp_y[2] = ( carHeight/2.0f)*Math.cos(rotate/2.0f) + (-carWidth/2.0f)*Math.sin(rotate/2.0f) + pointBack.y - carHeight/2.0f;
		
		temp_x[3] = (carWidth/2.0f)*Math.cos(rotate/2.0f) + (carHeight/2.0f)*Math.sin(rotate/2.0f) + pointBack.x - carWidth/2.0f;
		temp_y[3] = (carHeight/2.0f)*Math.cos(rotate/2.0f) + (carWidth/2.0f)*Math.sin(rotate/2.0f) + pointBack.y - carHeight/2.0f;
		
		// The maxima are tracked separately, so the returned point can take x from one corner and
		// y from another.
		temp_max_x = temp_x[0];
		temp_max_y = temp_y[0];
		for(int i = 1; i < 4; i++){
			if(temp_max_x < temp_x[i]){
				temp_max_x = temp_x[i];
			}
			if(temp_max_y < temp_y[i]){
				temp_max_y = temp_y[i];
			}
		}
		resultPoint = new CPoint((float)temp_max_x, (float)temp_max_y);
		return resultPoint;	
	}
		

    /**
     * These pause and resume only the position animator; the angle animator is handled at its call
     * sites.
     */
    private void animatorResume() {  
        mAnimatorPos.resume();  
    }  
    private void animatorPause() {  
        mAnimatorPos.pause(); 
    }
    
	@Override
	public void onAnimationStart(Animator animation) {}
	
	@Override
	public void onAnimationCancel(Animator animation) {}

	@Override
	public void onAnimationRepeat(Animator animation) {}
	
	@Override
	public void onAnimationEnd(Animator animation) {
		// Resets the state so the next startPlay begins at the stroke start with a fresh turn
		// cycle.
		if(animation == mAnimatorPos){
			Log.i("animation", "runOver");
			startRun = false; 
			pauseFlag = false;
			rotateFlag = ROTATE_NOT_START;
			pointBack.x = -1;
			pointBack.y = -1;
			if(runCarListenerListener != null && runType != RunCarListener.STOP_RUN){
				runType = RunCarListener.STOP_RUN;
				runCarListenerListener.onRunCar(RunCarListener.STOP_RUN);
			}
		}else if(animation == mAnimatorAngle){
			Log.i("animation", "angleOver");
			rotateFlag = ROTATE_OVER;
			// The finished turn becomes the shown heading and the turn point becomes the base for
			// the next heading.
			rotateback = rotate;
			pointBack.x = curPoint.x;
			pointBack.y = curPoint.y;
			animatorResume();
		}

		invalidate();
	}
	
	@Override
	public void onAnimationUpdate(ValueAnimator animation) {
		// Both animators call this. Redrawing only every 66th (type 0) or 31st (type 1) update
		// sets how far the sprite travels between heading checks.
		if(deviceType == 0){
			count++;
			if(count > 65){
				invalidate();
				count = 0;
			}
		}else if(deviceType == 1){
			count++;
			if(count > 30){
				invalidate();
				count = 0;
			}
		}
	}
	
	/**
	 * Returns the field itself, so callers see later touch changes and clears.
	 */
	public ArrayList<CPoint> getCurrentPointArray(){
		return graphics;
	}
	  
    public void cleanScreen(){
    	// When the animators are running, cancelling also reports onAnimationEnd. The angle
    	// animator's end resumes the position animator, which the next cancel then stops and
    	// resets.
    	mAnimatorAngle.cancel();
    	mAnimatorPos.cancel();
    	
		cleanScreenFlag = false;
		startRun = false;
		pauseFlag = false;
		
		graphics.clear();
		path.reset();
		pathRun.reset();
        
        // CLEAR mode wipes the baked stroke to transparent.
        Paint paint2 = new Paint();
        paint2.setXfermode(new PorterDuffXfermode (PorterDuff.Mode.CLEAR));
        cacheCanvas.drawPaint(paint2);
        paint2.setXfermode(new PorterDuffXfermode (PorterDuff.Mode.SRC));
        
        invalidate();
        if(runCarListenerListener != null && runType != RunCarListener.STOP_RUN){
			runType = RunCarListener.STOP_RUN;
			runCarListenerListener.onRunCar(RunCarListener.STOP_RUN);
		}
    }

	public float getPhaseAngle() {
		return phaseAngle;
	}
	public void setPhaseAngle(float phaseAngle) {
		this.phaseAngle = phaseAngle;
	}
	public float getPhasePos() {
		return phasePos;
	}
	public void setPhasePos(float phasePos) {
		this.phasePos = phasePos;
	}
	
	
	/**
	 * Starts only after a finished stroke and when no run is active: 400 pixels at 35 ms per pixel
	 * gives 14000 ms. Returns whether it started.
	 */
	public boolean startPlay(){
		if(cleanScreenFlag == true && startRun == false){
			mAnimatorPos.setDuration((long) (distance*TIME_DISTANCE));
			pauseFlag = false;
			startRun = true;
			mAnimatorPos.start();
			return true;
		}else{
			return false;
		}
	}
	
	/**
	 * Toggles: the first call pauses both animators and sends PAUSE_RUN, and the next call resumes
	 * them, leaving path movement paused while a turn is running.
	 */
	public void pause(){
		if(pauseFlag == false){
			pauseFlag = true;
			animatorPause();
			mAnimatorAngle.pause();
			if(runCarListenerListener != null && runType != RunCarListener.PAUSE_RUN){
				runType = RunCarListener.PAUSE_RUN;
				runCarListenerListener.onRunCar(RunCarListener.PAUSE_RUN);
			}
		}else{
			pauseFlag = false;
			if(rotateFlag != ROTATE_START){
				animatorResume();
			}
 			// Per Animator.resume this has no effect if the angle animator is not paused, so it is
 			// called without a check.
 			mAnimatorAngle.resume();
		}
	}
}
