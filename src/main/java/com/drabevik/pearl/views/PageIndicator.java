/*
 * Lays out a horizontal row of equally weighted indicators, circles or squares, and draws one of
 * them as active. The constructor creates the Indicator children and marks defaultActiveIndex.
 * setActive later moves the active mark and invalidates every child. An active circle grows over
 * successive frames: each draw moves its radius part of the way toward full size and requests
 * another frame until it is close enough.
 */
package com.drabevik.pearl.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;
import android.widget.LinearLayout;

public class PageIndicator extends LinearLayout {

    private static final int COLOR_ACTIVE = 0xff4c5667;
    private static final int COLOR_INACTIVE = 0xff3f4653;

    public static final int INDICATORS_SHAPE_CIRCLE = 0;
    public static final int INDICATORS_SHAPE_RECTANGLE = 1;
    
    private static final int DEFAULT_INDICATORS_AMOUNT = 2;

    private Context ctx;
    private Indicator[] indicators;

    public PageIndicator(
    		Context ctx, int indicatorsCount, int indicatorsShape,
    		int width, int height, int defaultActiveIndex
    		){
    	
        super(ctx);
        this.ctx = ctx;

        // A count of 0 or 1 is raised to 2, so the row never holds a single indicator.
        if(indicatorsCount == 0 || indicatorsCount == 1){
            indicatorsCount = DEFAULT_INDICATORS_AMOUNT;
        }
        
        indicators = new PageIndicator.Indicator[indicatorsCount];
        for(int i = 0; i < indicatorsCount; i++){
        	PageIndicator.Indicator indicator =
        			new PageIndicator.Indicator(
        					this.ctx, indicatorsShape, width);
        	
            // Every child gets the same width and height with weight 1, so any spare width in the
            // row is shared equally.
            LayoutParams p = new LayoutParams(width, height);
            p.weight = 1;
         
            indicator.setLayoutParams(p);
            this.addView(indicator);

            // An index outside 0 to count-1 leaves every indicator inactive.
            if(defaultActiveIndex == i){
            	indicator.setActive(true);
            }

            indicators[i] = indicator;
        }

    }

    /**
     * An out-of-range index leaves all indicators inactive. Each child is invalidated so its new
     * state is drawn.
     */
    public void setActive(int active){
        for(int i = 0; i < indicators.length; i++){
            if(i == active){
                indicators[active].setActive(true);
            } else {
            	indicators[i].setActive(false);
            }
            indicators[i].invalidate();
        }
    }

    public static class Indicator extends View {
    
        private int shape;
        
        private float animatedRadius;
        private float center, radius;
        private float left, top, right, bottom;
        private boolean active;
        
	    private Paint activePaint;
	    private Paint inactivePaint;
        
        /**
         * size is the child's width. A circle is centred at size/2 on both axes with radius 0.3 *
         * size; for example, size 40 gives centre 20 and radius 12. A rectangle covers the
         * top-left square of side size/2.
         */
        public Indicator(Context ctx, int indicatorsShape, int size) {
            super(ctx);

            shape = indicatorsShape;
            
            if(shape == INDICATORS_SHAPE_CIRCLE){
            	center = size / 2f;
                radius = size * 0.3f;
            } else if (shape == INDICATORS_SHAPE_RECTANGLE) {
            	left = 0; top = 0;
            	right = size / 2f;
            	bottom = right;	// Square ...
            }
            
            activePaint = new Paint();
            activePaint.setAntiAlias(true);
            activePaint.setDither(true);
            activePaint.setColor(COLOR_ACTIVE);
            
            inactivePaint = new Paint();
            inactivePaint.setAntiAlias(true);
            inactivePaint.setDither(true);
            inactivePaint.setColor(COLOR_INACTIVE);
        }

        public void setActive(boolean isActive){
        	this.active = isActive;
            // Resetting to half the radius restarts the grow-in each time a circle is activated.
            this.animatedRadius = radius * 0.5f;
        }

        @Override
        protected void onDraw(Canvas canvas) {
        	if(shape == INDICATORS_SHAPE_CIRCLE){
        		if(active){
        			// Each frame closes 15% of the remaining gap, starting from 0.5r: 0.575r, then
        			// about 0.639r. After about 15 frames the radius passes 0.95r and redraws
        			// stop, so it settles just under full size.
        			animatedRadius = lowPass(radius, animatedRadius);
        			
        			canvas.drawCircle(
        					center, center, animatedRadius, activePaint);
        			
        			if(animatedRadius < radius * 0.95f){
        				invalidate();
        			}
        			
        		} else {
            		// An inactive circle is drawn at 70% of the radius.
            		canvas.drawCircle(
            				center, center, radius * 0.7f, inactivePaint);
            	}
        	} else if(shape == INDICATORS_SHAPE_RECTANGLE) {
        		if(active){
        			canvas.drawRect(left, top, right, bottom, activePaint);
        		} else {
        			// With left and top at 0, the inactive square shrinks toward the top-left
        			// corner.
        			canvas.drawRect(
        					left, top, right * 0.7f, bottom * 0.7f, inactivePaint);
        		}
        	}
        }

  	    private float lowPass(float target, float old) {
		    final float alpha = 0.15f;
		    return old + (target - old) * alpha;
	    }
    }
    
    public interface OnIndicatorClickCallback {
    	public void onIndicatorClick(int index);
    }

}
