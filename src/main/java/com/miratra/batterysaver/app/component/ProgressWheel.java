/*
 * Image view that draws a thin full ring and, over it, a thicker highlight arc whose sweep is the
 * progress in degrees, starting at the top and running clockwise. When a drawable has been set, a
 * bitmap decoded from a fixed resource is also drawn inside the ring. Sizes come from dp values
 * turned into pixels in init and in the width setters, and every setter of width or color rebuilds
 * the paints. Ring and image bounds come from the layout-param size and are computed on a size
 * change and when a drawable is set.
 */
package com.miratra.batterysaver.app.component;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.miratra.batterysaver.R;
import com.miratra.batterysaver.util.Utils;

public class ProgressWheel extends ImageView{
	
	private static final String TAG = ProgressWheel.class.getSimpleName();
	
	private Context context;
	/**
	 * Sweep angle in degrees: 360 is a full ring, so callers convert percent first, as 50 percent
	 * to 180.
	 */
	private int progress = 0;
	private int circlepaddingX, circlepaddingY, imagepaddingX, imagepaddingY;
	private int circleWidth, highlightWidth;
	/**
	 * Field initializers run after the View constructor, so getResources already works here.
	 */
	private int circleColor = getResources().getColor(R.color.green);
	private int circleHighlightColor = getResources().getColor(R.color.active_text_color);
	private Paint circlePaint = new Paint();
	private Paint circleHighlightPaint = new Paint();
	private Drawable imageDrawable;
	Paint drawPaint = new Paint();
	private RectF imageBounds = new RectF();
	private RectF ringBounds = new RectF();
	/**
	 * onDraw draws this bitmap, not the set drawable; the drawable only decides whether the bitmap
	 * is drawn.
	 */
	private Bitmap innerImage;
	
    public ProgressWheel(Context context) {
        super(context);
        this.context = context;
        init();
    }
    
    public ProgressWheel(Context context, AttributeSet attrs) {
      super(context, attrs);
      this.context = context;
      init();
    }
    
    private void init(){
    	circlepaddingX = Utils.getPixelFromDp(context, 10);
    	circlepaddingY = Utils.getPixelFromDp(context, 10);
    	imagepaddingX = Utils.getPixelFromDp(context, 15);
    	imagepaddingY = Utils.getPixelFromDp(context, 15);
    	circleWidth = Utils.getPixelFromDp(context, 1);
    	highlightWidth = Utils.getPixelFromDp(context, 3);
    	
    	innerImage = BitmapFactory.decodeResource(getResources(), R.drawable.progress_inner_image);
    	// Paint objects keep the width and color they were given, so each width or color setter
    	// calls setupPaints again.
    	setupPaints();
    }
    
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
      super.onSizeChanged(w, h, oldw, oldh);

      setupBounds();
    }
    
    private void setupPaints(){
      circlePaint.setColor(circleColor);
      circlePaint.setAntiAlias(true);
      circlePaint.setStyle(Paint.Style.STROKE);
      circlePaint.setStrokeWidth(circleWidth);
      
      circleHighlightPaint.setColor(circleHighlightColor);
      circleHighlightPaint.setAntiAlias(true);
      circleHighlightPaint.setStyle(Paint.Style.STROKE);
      circleHighlightPaint.setStrokeWidth(highlightWidth);
      
      drawPaint.setAntiAlias(true);
      drawPaint.setFilterBitmap(true);
    }
    
    private void setupBounds() {
    	if(imageDrawable!=null){
    		// Uses layout-param sizes, so exact pixel sizes are required; MATCH_PARENT or
    		// WRAP_CONTENT are negative. Example: width 200, circleWidth 3, padding 30 gives left
    		// 33, right 170. Bounds are recomputed on a size change and when a drawable is set.
    		imageBounds = new RectF(circleWidth+imagepaddingX, circleWidth+imagepaddingY, getLayoutParams().width-imagepaddingX, getLayoutParams().height-imagepaddingY);
          }
      	// Example: a 200 by 200 view with circleWidth 2 and padding 10 gives a ring box from 12,12
      	// to 190,190.
      	ringBounds.set(circleWidth+circlepaddingX,circleWidth+circlepaddingY,getLayoutParams().width-circlepaddingX,getLayoutParams().height-circlepaddingY);
      }
    
    @Override
    protected void onDraw(Canvas canvas) {
      super.onDraw(canvas);
      // The bitmap is drawn under the ring, so the ring and arc stay on top.
      if(this.imageDrawable!=null && innerImage!=null && imageBounds!=null){
      canvas.drawBitmap(innerImage, null, imageBounds, drawPaint);
      }
      canvas.drawArc(ringBounds, 0, 360, false, circlePaint);
      // -90 degrees is the top of the circle and a positive sweep goes clockwise; progress 90
      // covers the top-right quarter.
      canvas.drawArc(ringBounds, -90, progress, false, circleHighlightPaint);
    }

	public int getProgress() {
		return progress;
	}

	/**
	 * invalidate only schedules a redraw; AppCloseAlertDialog calls this through its handler
	 * rather than from its timer thread.
	 */
	public void setProgress(int progress) {
		this.progress = progress;
		invalidate();
	}

	public int getCircleWidth() {
		return circleWidth;
	}

	/**
	 * The argument is in dp and is converted here; the new width reaches the paints now but the
	 * ring bounds only on the next setupBounds call.
	 */
	public void setCircleWidth(int circleWidth) {
		this.circleWidth = Utils.getPixelFromDp(context, circleWidth);
		setupPaints();
	}

	public int getHighlightWidth() {
		return highlightWidth;
	}

	public void setHighlightWidth(int highlightWidth) {
		this.highlightWidth = Utils.getPixelFromDp(context, highlightWidth);
		setupPaints();
	}

	public int getCircleColor() {
		return circleColor;
	}

	public void setCircleColor(int circleColor) {
		this.circleColor = circleColor;
		setupPaints();
	}

	public int getCircleHighlightColor() {
		return circleHighlightColor;
	}

	public void setCircleHighlightColor(int circleHighlightColor) {
		this.circleHighlightColor = circleHighlightColor;
		setupPaints();
	}

	public Drawable getImageDrawable() {
		return imageDrawable;
	}

	@Override
	public void setImageDrawable(Drawable imageDrawable) {
		this.imageDrawable = imageDrawable;
		// Set after layout, the bounds are computed here; ImageView's own constructor may call
		// this before there are layout params.
		if (getLayoutParams() != null) {
			setupBounds();
		}
		invalidate();
	}
	
}
