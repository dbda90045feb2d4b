/*
 * Draws an animated battery gauge: a glow backdrop, a battery body, a colored charge bar whose
 * length follows the charge level, and a particle texture scrolling inside the bar. init loads the
 * drawables once and starts continuous drawing. setCharge then updates the bar's target length and
 * color band, which onPaint renders each frame. The bar first grows from zero over a decelerating
 * animation. In vertical mode the drawing is rotated a quarter turn and the measured size swapped.
 */
package com.drabevik.pearl.views;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;

import com.lanrano.helper.Prefs;
import com.lanrano.helper.Res;
import com.drabevik.DataProvider;
import com.drabevik.drawer.DrawerAnimator;
import com.drabevik.pearl.R;

public class BatterySkin extends DrawerAnimator {
	
	private static final String KEY_IS_SKIN_VERTICAL = "is_vertical";
	
	private static final float PARTICLES_ANIMATION_DURATION = 1 * 120000f;
	
	private static final long ANIMATION_DURATION = 1300L;
	
	public static final int SKIN_HORIZONTAL = 0;
	public static final int SKIN_VERTICAL = 1;
	private Drawable glow, battery, charge, particles;
	private boolean initialAnimation = true;
	private int start, end, glowWidth,glowHeight,batteryHeight, topOffset;
	private int batteryWidth, currentWidth, minWidth;
	private float newWidth, minChargeForAnimation;
	private int particlesWidth;
	private long time, time1;
	private float step;
	private boolean isVertical;
	
	/**
	 * Records the color band loaded (1 red, 2 orange, 3 green) so setCharge reloads drawables only
	 * when the band changes; 0 means none chosen yet.
	 */
	private int flag;
	
	private Res res;
	private Paint paint;
	private boolean inited;
	private boolean destroyed;
	private final boolean isSmall;
	
	
	private int prevBatteryOrientation = -1;
	
	
	private Interpolator interpolator = new DecelerateInterpolator(); 
	
	public BatterySkin(Context context, Res res, boolean isSmall) {
		super(context);
		
		this.res = res;
		this.isSmall = isSmall;
		
		isVertical = Prefs.get(context).getBoolean(KEY_IS_SKIN_VERTICAL, false);
		prevBatteryOrientation = isVertical ? SKIN_VERTICAL : SKIN_HORIZONTAL;
		
		paint = new Paint();
	}
	
	public void init() {
		if(inited)
			return;
		
		inited = true;
		
		load(res);
		onLoaded();
	}

	public void onDestroy(){
		destroyed = true;
	}
	
	private int batteryCharge;
	public void setCharge(float chargePercent) {
		//let's make simulation more fancy ;)
		if(chargePercent > 30 && chargePercent < 90)
			chargePercent += 5;
		
		// Charges strictly between 30 and 90 were raised by 5 above, so 50 becomes 55; with end
		// 200 the bar target is 55 / 100 * 200 + 0.5 = 110.
		batteryCharge = (int)chargePercent;
		currentWidth = (int)(((chargePercent / 100) * end) + 0.5f);
		// The bar is never shorter than minWidth, the charge drawable's intrinsic width set in
		// load.
		if(currentWidth < minWidth)
			currentWidth = minWidth;
		
		if(isSmall) {
			if(chargePercent < DataProvider.VALUE_RED && flag != 1) {
				charge = res.getDrawable(R.drawable.battery_red);
				particles = res.getDrawable(R.drawable.particles_red);
				flag = 1;
			}
			else if(chargePercent >= DataProvider.VALUE_RED && chargePercent < DataProvider.VALUE_ORANGE && flag != 2) {
				charge = res.getDrawable(R.drawable.battery_orange);
				particles = res.getDrawable(R.drawable.particles_orange);
				flag = 2;
			}
			else if(chargePercent >= DataProvider.VALUE_ORANGE && flag != 3) {
				charge = res.getDrawable(R.drawable.battery_green);
				particles = res.getDrawable(R.drawable.particles_green);
				flag = 3;
			}
		}
		else {
			if(chargePercent < DataProvider.VALUE_RED && flag != 1) {
				charge = res.getDrawable(R.drawable.battery_big_red);
				particles = res.getDrawable(R.drawable.particles_red_big);
				flag = 1;
			}
			else if(chargePercent >= DataProvider.VALUE_RED && chargePercent < DataProvider.VALUE_ORANGE && flag != 2) {
				charge = res.getDrawable(R.drawable.battery_big_orange);
				particles = res.getDrawable(R.drawable.particles_orange_big);
				flag = 2;
			}
			else if(chargePercent >= DataProvider.VALUE_ORANGE && flag != 3) {
				charge = res.getDrawable(R.drawable.battery_big_green);
				particles = res.getDrawable(R.drawable.particles_green_big);
				flag = 3;
			}
		}
	}
	
	public int getSkinWidth() {
		return glowWidth;
	}

	public int getSkinHeight() {
		return glowHeight;
	}

	public void rotateSkin(boolean vertical) {
		isVertical = vertical;
		
		// Bounds are recomputed first so the next frame uses the new layout; requestLayout is
		// needed because onMeasure swaps width and height.
		changeBounds(vertical);
		
		requestLayout();
		
		SharedPreferences.Editor e = Prefs.get(getContext()).edit();
		e.putBoolean(KEY_IS_SKIN_VERTICAL, vertical);
		Prefs.commit(e, true);
	}
	
	public boolean isVertical(){
		return isVertical;
	}
	
	@Override
	protected void onPaint(Canvas c, long time, int mw, int mh) {
		// Rotating by -90 degrees around (0, glowWidth) maps the glow placed by changeBounds at y
		// from glowWidth to glowWidth + glowHeight onto x 0 to glowHeight and y 0 to glowWidth,
		// the swapped size set in onMeasure.
		if(isVertical)
			c.rotate(-90f, 0,glowWidth);
		
		int batteryBottom = topOffset + batteryHeight;
		
		if(initialAnimation) {
			// The first frame only records the start time; later frames scale currentWidth by the
			// interpolated progress.
			if(this.time1 == 0)
				this.time1 = time;
			else {
				if(time > this.time1 + ANIMATION_DURATION)
					initialAnimation = false;
				else {
					// At 650 elapsed, percents is 0.5 and the default DecelerateInterpolator gives
					// 1 - 0.5 squared = 0.75, so a target of 120 draws 90.
					float percents = (time - this.time1) / (float)ANIMATION_DURATION;
					float interpolation = interpolator.getInterpolation(percents);
					newWidth = currentWidth * interpolation;
					charge.setBounds(start, topOffset, start + (int)newWidth, batteryBottom);
				}
			}
		}
		else if(newWidth != currentWidth){
			// After the intro this snaps the bar to any new target from setCharge, resetting
			// bounds only when the length changed.
			newWidth = currentWidth;
			charge.setBounds(start, topOffset, start + (int)newWidth, batteryBottom);
		}
		
		glow.draw(c);
		battery.draw(c);
		charge.draw(c);
		
		// Particles appear only once the bar's right edge reaches 15% of the battery width.
		if(start + newWidth >= minChargeForAnimation) {
			particles.setBounds(0, topOffset, particlesWidth, batteryBottom);
			
			int right = (int)(start + newWidth) - (int)(batteryWidth * 0.01f + 0.5f);
			
			c.saveLayer(start, topOffset, right, batteryBottom, paint, Canvas.ALL_SAVE_FLAG);
			c.clipRect(start, topOffset, right, batteryBottom);
			// Two copies, one at 0 to particlesWidth and one just left of it, are shifted by step
			// so the texture wraps as step runs from 0 to particlesWidth.
			c.translate(step, 0);
			particles.draw(c);
			particles.setBounds(-particlesWidth, topOffset , 0, batteryBottom);
			particles.draw(c);
			c.restore();
			
			// At 0% charge the scroll offset stays where it is, freezing the particles.
			if(batteryCharge != 0){
				if(this.time == 0)
					this.time = time;
				else {
					float animationPercent = (time - this.time)/PARTICLES_ANIMATION_DURATION;
					step = particlesWidth * animationPercent;
					if(animationPercent > 1)
						this.time=0;
				}
			}
			
		}
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The measure specs are ignored; the view takes the glow's intrinsic size, swapped when
		// vertical.
		if(isVertical)
			setMeasuredDimension(glowHeight, glowWidth);
		else
			setMeasuredDimension(glowWidth, glowHeight);
	}
	
	private void load(Res res) {
		if(isSmall) {
			glow = res.getDrawable(R.drawable.battery_glows);
			battery = res.getDrawable(R.drawable.battery_base);
		}
		else {
			glow = res.getDrawable(R.drawable.battery_big_glows);
			battery = res.getDrawable(R.drawable.battery_big_base);
		}
		
		glowHeight = glow.getIntrinsicHeight();
		glowWidth = glow.getIntrinsicWidth();
		
		Rect paddings = new Rect();
		battery.getPadding(paddings);
		
		int paddingLeft = paddings.left;
		int paddingRight = paddings.right;
		
		batteryHeight = battery.getIntrinsicHeight();
		// Body width follows a fixed ratio to its height, so a small body 50 high gives 50 * 2.42
		// + 0.5 = 121, capped at the glow width.
		batteryWidth = (int)((batteryHeight * (isSmall ? 2.42f : 2.041f)) + 0.5f);
		
		if(batteryWidth > glowWidth)
			batteryWidth = glowWidth;
		
		minChargeForAnimation = batteryWidth * 0.15f;
		
		if(charge == null)
			charge = res.getDrawable(isSmall ? R.drawable.battery_green : R.drawable.battery_big_green);
		minWidth = charge.getIntrinsicWidth();
		
		// start is the bar's left edge: the left padding plus the margin centering the body in the
		// glow. end is the longest bar length: the body width less both paddings.
		start = (int)(paddingLeft + (glowWidth - batteryWidth) / 2f + 0.5f);
		end = batteryWidth - paddingRight - paddingLeft;
		
		if(particles == null)
			particles = res.getDrawable(isSmall ? R.drawable.particles_green : R.drawable.particles_green_big);
		particlesWidth = particles.getIntrinsicWidth();
		
		changeBounds(isVertical);
	}
	
	private void onLoaded() {
		if(destroyed)
			return;
		
		setRunType(RUN_CONTINUOUS);
		startDrawing();
	}
	
	private void changeBounds(boolean vertical) {
		if(vertical) {
			// In vertical mode everything is shifted down by glowWidth so the rotation in onPaint
			// brings it back inside the view.
			topOffset = (int)(glowWidth + (glowHeight/2f - batteryHeight/2f + 0.5f));
			int top = (int)(glowWidth + (glowHeight/2f - batteryHeight/2f + 0.5f));
			int left = (int)(glowWidth/2f - batteryWidth/2f + 0.5f);
			battery.setBounds(left, top, left + batteryWidth, top + batteryHeight);
			glow.setBounds(0, glowWidth, glowWidth, glowWidth + glowHeight);
			if(newWidth != 0)
				charge.setBounds(start, topOffset, start + (int)newWidth, topOffset + batteryHeight);
			else
				charge.setBounds(start, topOffset, start + minWidth, topOffset + batteryHeight);
		}
		else {
			topOffset = (int)(glowHeight/2f - batteryHeight/2f + 0.5f);
			int top = (int)(glowHeight/2f - batteryHeight/2f + 0.5f);
			int left = (glowWidth - batteryWidth) / 2;
			battery.setBounds(left, top, left + batteryWidth, top + batteryHeight);
			glow.setBounds(0, 0, glowWidth, glowHeight);
			if(newWidth != 0)
				charge.setBounds(start, top, start + (int)newWidth, top + batteryHeight);
			else 
				charge.setBounds(start, top, start + minWidth, top + batteryHeight);
		}
	}
	
	
	public int getPrevOrientation() {
		return prevBatteryOrientation;
	}

	public void setPrevOrientation(int prevBattaryOrientation) {
		this.prevBatteryOrientation = prevBattaryOrientation;
	}
	
}
