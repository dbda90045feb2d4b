/*
 * Draws up to three filled line charts from time-keyed maps, each stretched so its last key meets
 * the right edge, plus a draggable cursor whose popup shows each series' value interpolated at the
 * cursor. The public draw methods store a map, set its visibility flag and post a path rebuild
 * that reads the laid-out width, and onSizeChanged rebuilds the same paths from the stored maps.
 * refreshCharts starts a one-second reveal that clips the drawing from left to right, and onDraw
 * paints no curves until it has run once. Touches move the cursor at once or glide it there, and a
 * gesture end starts a delayed popup fade that the next touch cancels.
 */
package com.drabevik.pearl.views;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.DecelerateInterpolator;

import com.drabevik.pearl.EnvInfo;
import com.lanrano.helper.Res;
import com.lanrano.helper.ScreenInfo;
import com.drabevik.pearl.R;
import com.drabevik.pearl.service2.BatteryInfo;
import com.drabevik.pearl.utils.Fonts;

import java.util.ArrayList;
import java.util.Collections;
import java.util.TreeMap;

/**
 * Registers itself as its own touch listener in the constructor, and onTouch returns true on every
 * path, so this view consumes every event it receives.
 */
public class ChartView extends View implements View.OnTouchListener {

	/**
	 * The slider band spans these two offsets measured up from the bottom edge, because it is
	 * drawn on the flipped canvas; isInSlider flips the touch y the same way.
	 */
	private static final int SLIDER_TOP_OFFSET = 20;
	private static final int SLIDER_BOTTOM_OFFSET = 50;
	
	private static final int POP_UP_TEXT_SIZE = 18;
	private static final int POP_UP_BOTTOM_OFFSET = 38;
	/**
	 * The popup box runs from this offset to this plus POP_UP_BOTTOM_OFFSET, also measured up from
	 * the bottom on the flipped canvas.
	 */
	private static final int POP_UP_TOP_OFFSET = 67;
	private static final int POP_UP_WIDTH = 188;
	/**
	 * Baseline of the value texts, measured down from the top, because they are drawn after the
	 * flip is undone.
	 */
	private static final int TEXT_TOP_OFFSET = 161; 
	/**
	 * Spacing of the value texts: with two series they sit one offset left and right of textX,
	 * with three the outer ones sit two offsets out.
	 */
	private static final int TEXT_HALF_OFFSET = 30;
	private static final int SLIDER_OFFSET_X = 50;
	/**
	 * moveX accepts a cursor position only strictly inside this margin from either edge.
	 */
	private static final int MIN_X = 15;
	private static final int TRIANGLE_X_OFFSET = 5;
	
	private static final int RADIUS = 3;
	
	/**
	 * Lowest alpha the fades give the slider box, and the alpha it gets when a reveal starts, so
	 * the slider stays visible.
	 */
	private static final int MIN_BOX_ALPHA = 75;
	private static final int MIN_MARGIN = 1;
	
	private static final int STROKE_GREEN = 0xFF2E7D4B;
	private static final int STROKE_RED = 0xFFAA4235;
	private static final int STROKE_BLUE = 0xFF325CB3;
	
	/**
	 * Same hues as the strokes at 0x80 alpha, so overlapping fills still show the ones beneath.
	 */
	private static final int NON_STROKE_GREEN = 0x802C644F;
	private static final int NON_STROKE_RED = 0x808E352A;
	private static final int NON_STROKE_BLUE = 0x8028507D;

	
	private static final int FADE_ANIMATION_DURATION = 500;

	private Res res;
	
	/**
	 * X of the last ACTION_DOWN, compared with the touch slop to decide when a drag begins.
	 */
	private float oldX;
	
	/**
	 * Width from the last onSizeChanged; it stays 0 before the first layout, which makes getValue
	 * return 0.
	 */
	private int width;
	/**
	 * Height from the constructor, used for path scaling, the cursor line, isInSlider and the
	 * vertical drift check, not the measured view height.
	 */
	private final int height;
	
	/**
	 * Sorted by key ascending; a key's x position is key / lastKey * width.
	 */
	private TreeMap<Long, Float> levelMap, tempMap, voltMap;
	
	private boolean isMetric;
	/**
	 * Set by the runnable in refreshCharts; until then onDraw draws only the grid and the value
	 * texts.
	 */
	private boolean isReady;
	private boolean isInitial = true;
	/**
	 * Below OS version 14 isRunning stands in for isStarted, which may miss an animator still in
	 * its start delay, such as fadeOut's 3000 ms wait.
	 */
	private boolean isOSICSorAbove = EnvInfo.getOSVersion() >= 14;
	
	/**
	 * Each fill path is closed down to the baseline; each stroke path holds only the upper
	 * outline.
	 */
	private Path pathGreen, strokePathGreen;
	private Path pathRed, strokePathRed;
	private Path pathBlue, strokePathBlue;
	
	/**
	 * y is the top-origin y of the last ACTION_DOWN, x the cursor position, textX the centre of
	 * the value texts, clamped by moveText.
	 */
	private float y, x, textX;
	/**
	 * Start point of the next glide: the cursor position at the end of the last gesture or where a
	 * glide was cancelled.
	 */
	private float previousX;
	
	private Path trianglePath;
	
	private Paint paint;
	private Paint strokePaint;
	private Paint textPaint;
	private Paint linePaint;
	private Paint numbersPaintGreen, numbersPaintRed, numbersPaintBlue; 
	private Paint boxPaint, textBoxPaint;
	
	private RectF slider;
	private RectF valueRect;
	
	private String valueLevelStr;
	private String valueTemperatureStr;
	private String valueVoltStr;
	
	private String selectStr;
	private String noDataStr;
	
	private ViewConfiguration vConfig;
	/**
	 * True from ACTION_DOWN until the finger first moves beyond the touch slop; up and cancel set
	 * it again for the next gesture.
	 */
	private boolean isMoveInterupted;
	
	private boolean canSelectChart;
	
	/**
	 * Set by the draw methods and cleared by the hide methods; the stored maps stay, so
	 * isDataUnavailable still counts hidden series.
	 */
	private boolean drawLevel, drawTemp, drawVolt;
	
	/**
	 * animator drives the reveal and is non-null only until shortly after it ends; slideAnim
	 * drives the cursor glide.
	 */
	private ValueAnimator animator, slideAnim;
	
	private ValueAnimator fadeOut, fadeIn;
	
	private DecelerateInterpolator decelerateInterpolator;
	
	public ChartView(Context context, int height, Res res, boolean isMetric) {
		super(context);
		this.valueLevelStr = ""; 
		this.valueTemperatureStr = "";
		this.valueVoltStr = "";
		this.isMetric = isMetric;
		this.height = height;
		this.res = res;
		decelerateInterpolator = new DecelerateInterpolator(1.5f);
		
		// The cursor starts at SLIDER_OFFSET_X, and previousX matches so the first glide starts
		// from there.
		previousX = x = res.s(SLIDER_OFFSET_X);
		textX = res.s(POP_UP_WIDTH / 2);
		
		Typeface robotoRegular = Fonts.getRobotoRegular(getContext());
		
		numbersPaintGreen = new Paint();
		numbersPaintGreen.setColor(STROKE_GREEN);
		numbersPaintGreen.setAntiAlias(true);
		numbersPaintGreen.setTypeface(robotoRegular);
		numbersPaintGreen.setTextSize(res.s(POP_UP_TEXT_SIZE));
		
		numbersPaintRed = new Paint();
		numbersPaintRed.setColor(STROKE_RED);
		numbersPaintRed.setAntiAlias(true);
		numbersPaintRed.setTypeface(robotoRegular);
		numbersPaintRed.setTextSize(res.s(POP_UP_TEXT_SIZE));
		
		numbersPaintBlue = new Paint();
		numbersPaintBlue.setColor(STROKE_BLUE);
		numbersPaintBlue.setAntiAlias(true);
		numbersPaintBlue.setTypeface(robotoRegular);
		numbersPaintBlue.setTextSize(res.s(POP_UP_TEXT_SIZE));
		
		boxPaint = new Paint();
		boxPaint.setAntiAlias(true);
		boxPaint.setDither(true);
		boxPaint.setColor(0xFFBBBFC8);
		boxPaint.setStyle(Paint.Style.FILL);
		
		textBoxPaint = new Paint();
		textBoxPaint.setAntiAlias(true);
		textBoxPaint.setDither(true);
		textBoxPaint.setColor(0xFFF2F0EF);
		textBoxPaint.setStyle(Paint.Style.FILL);
		
		linePaint = new Paint();
		linePaint.setColor(0xFF3D4149);
		linePaint.setAntiAlias(true);
		linePaint.setDither(true);
		linePaint.setStrokeWidth(res.s(2));
		
		textPaint = new Paint();
		textPaint.setColor(0xFFFFFFFF);
		textPaint.setTypeface(robotoRegular);
		textPaint.setAntiAlias(true);
		textPaint.setDither(true);
		textPaint.setTextSize(res.s(25));
		
		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setDither(true);
		paint.setStyle(Paint.Style.FILL);
		paint.setStrokeJoin(Paint.Join.ROUND);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setPathEffect(new CornerPathEffect(res.s(RADIUS)));
		
		
		strokePaint = new Paint();
		strokePaint.setAntiAlias(true);
		strokePaint.setDither(true);
		strokePaint.setStrokeWidth(ScreenInfo.s(2));
		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setStrokeJoin(Paint.Join.ROUND);
		strokePaint.setStrokeCap(Paint.Cap.ROUND);
		strokePaint.setPathEffect(new CornerPathEffect(res.s(RADIUS)));
		
		
		// The slider is SLIDER_OFFSET_X wide and centred on the cursor.
		slider = new RectF(x - res.s(SLIDER_OFFSET_X / 2), res.s(SLIDER_TOP_OFFSET), x + res.s(SLIDER_OFFSET_X / 2), res.s(SLIDER_BOTTOM_OFFSET));
		valueRect = new RectF(x - res.s(POP_UP_WIDTH / 2), res.s(POP_UP_TOP_OFFSET), x + res.s(POP_UP_WIDTH / 2), res.s(POP_UP_TOP_OFFSET + POP_UP_BOTTOM_OFFSET));
		
		trianglePath = new Path();
		// Triangle base lies on the popup's lower edge in flipped space and its tip
		// TRIANGLE_X_OFFSET below, pointing toward the slider.
		trianglePath.moveTo(x - res.s(TRIANGLE_X_OFFSET), res.s(POP_UP_TOP_OFFSET));
		trianglePath.lineTo(x + res.s(TRIANGLE_X_OFFSET), res.s(POP_UP_TOP_OFFSET));
		trianglePath.lineTo(x, res.s(POP_UP_TOP_OFFSET - TRIANGLE_X_OFFSET));
		trianglePath.close();
		
		// Takes the popup from opaque to transparent, 3000 ms after it is started.
		fadeOut = ValueAnimator.ofInt(255, 0);
		fadeOut.setDuration(FADE_ANIMATION_DURATION);
		fadeOut.setStartDelay(3000);
		fadeOut.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
			 	// Every popup paint follows the fade, but the box only while alpha is above
			 	// MIN_BOX_ALPHA: a frame at 80 sets the box to 80, a later frame at 70 leaves it
			 	// at 80.
			 	int alpha = (Integer) animation.getAnimatedValue();
			 	textBoxPaint.setAlpha(alpha);
			 	numbersPaintGreen.setAlpha(alpha);
			 	numbersPaintRed.setAlpha(alpha);
			 	numbersPaintBlue.setAlpha(alpha);
			 	if (alpha > MIN_BOX_ALPHA) 
			 		boxPaint.setAlpha(alpha);
				invalidate();
			}
		});
		
		// Mirrors fadeOut; the box keeps its earlier alpha until this fade passes MIN_BOX_ALPHA.
		fadeIn = ValueAnimator.ofInt(0, 255);
		fadeIn.setDuration(FADE_ANIMATION_DURATION);
		fadeIn.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
			 	int alpha = (Integer) animation.getAnimatedValue();
			 	textBoxPaint.setAlpha(alpha);
			 	numbersPaintGreen.setAlpha(alpha);
			 	numbersPaintRed.setAlpha(alpha);
			 	numbersPaintBlue.setAlpha(alpha);
			 	if (alpha > MIN_BOX_ALPHA)
			 		boxPaint.setAlpha(alpha);
				invalidate();
			}
		});
		
		selectStr = getContext().getString(R.string.select);
		noDataStr = getContext().getString(R.string.warning_no_data);
		
		setOnTouchListener(this);
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		
		this.width = w;
		// The first call only records the width; later calls rebuild each visible series from its
		// stored map, because the paths hold pixel coordinates for the old size.
		if (!isInitial) {
			if (drawLevel)
				drawLevel(levelMap);
			
			if (drawTemp)
				drawTemp(tempMap);
			
			if (drawVolt)
				drawVolt(voltMap);
		}
		
		isInitial = false;
	}
	
	/**
	 * A null or empty map is ignored, keeping the previous map and flag. The build is posted, so
	 * it runs on the UI thread with getWidth() read at run time, then readValue refreshes the
	 * popup text for the current cursor.
	 */
	public void drawLevel(final TreeMap<Long, Float> map) {
		if (map == null)
			return;
		
		if (map.isEmpty())
			return;
			
		drawLevel = true;
		levelMap = map;
				
		post(new Runnable() {
			
			@Override
			public void run() {
				startDrawGreen(map, getWidth(), height);
				invalidate();		
				
				readValue();
			}
		});
	}
		
	/**
	 * Treats values as percent: y = value * height / 100, so 80 with height 300 gives 240, counted
	 * up from the bottom once onDraw flips the canvas; x = key / lastKey * width, so key 500 of
	 * last key 1000 on width 400 gives 200.
	 */
	private void startDrawGreen(TreeMap<Long, Float> map, int width, int height) {
		
		float max = map.lastKey();
		
		ArrayList<Float> tempList = new ArrayList<Float>();
		
		for (Long key : map.keySet()) {
			float value = map.get(key);
			// max is a float, so this division is not truncated to a whole number.
			tempList.add(key / max * width);
			tempList.add(value * height / 100);
		}
		
		float[] points = new float[tempList.size()];
		for (int i = 0; i < tempList.size(); i++)
			points[i] = tempList.get(i);
		
		pathGreen = new Path();
		strokePathGreen = new Path();
		// The curve starts at the left edge at the first value's height, even when the first key
		// maps to the right of 0.
		pathGreen.moveTo(0, points[1]);
		strokePathGreen.moveTo(0, points[1]);
		// Stops before the last pair, which is added next; with a single entry the loop is skipped
		// and the curve is one line from the left edge to that point.
		for (int i = 0; i < points.length - 2; i += 2) {
			pathGreen.lineTo(points[i], points[i + 1]);
			strokePathGreen.lineTo(points[i], points[i + 1]);
		}
		pathGreen.lineTo(points[points.length - 2], points[points.length - 1]);
		strokePathGreen.lineTo(points[points.length - 2], points[points.length - 1]);
		// Dropping to the baseline and back to the origin encloses the area under the curve; the
		// stroke path ends at the last point, so the outline has no sides.
		pathGreen.lineTo(points[points.length - 2], 0);
		pathGreen.lineTo(0, 0);
		pathGreen.close();
	}
	
	public void drawTemp(final TreeMap<Long, Float> map) {
		if (map == null)
			return;
		
		if (map.isEmpty())
			return;
			
		drawTemp = true;
		tempMap = map;
		
		post(new Runnable() {
			
			@Override
			public void run() {
				startDrawRed(map, getWidth(), height);
				invalidate();		
				
				readValue();
			}
		});
	}
	
	/**
	 * Scales by the series' own extremes: y = value / globalMax * height - globalMin / globalMax *
	 * height / 2. With values 30 to 40 and height 300, 40 maps to 300 - 112.5 = 187.5 and 30 to
	 * 225 - 112.5 = 112.5.
	 */
	private void startDrawRed(TreeMap<Long, Float> map, int width, int height) {

		float max = map.lastKey();
		
		float globalMax = Collections.max(map.values());
		float globalMin = Collections.min(map.values());

		ArrayList<Float> tempList = new ArrayList<Float>();
		
		for (Long key : map.keySet()) {
			float value = map.get(key);
			tempList.add(key / max * width);
			tempList.add(value / globalMax * height - globalMin / globalMax * height / 2f);
		}
		
		float[] points = new float[tempList.size()];
		for (int i = 0; i < tempList.size(); i++)
			points[i] = tempList.get(i);
		
		pathRed = new Path();
		strokePathRed = new Path();
		pathRed.moveTo(0, points[1]);
		strokePathRed.moveTo(0, points[1]);
		for (int i = 0; i < points.length - 2; i += 2) {
			pathRed.lineTo(points[i], points[i + 1]);
			strokePathRed.lineTo(points[i], points[i + 1]);
		}
		pathRed.lineTo(points[points.length - 2], points[points.length - 1]);
		strokePathRed.lineTo(points[points.length - 2], points[points.length - 1]);
		pathRed.lineTo(points[points.length - 2], 0);
		pathRed.lineTo(0, 0);
		pathRed.close();
	}
	
	/**
	 * Same flow as drawTemp, for the blue series.
	 */
	public void drawVolt(final TreeMap<Long, Float> map) {
		if (map == null)
			return;
		
		if (map.isEmpty())
			return;
			
		drawVolt = true;
		voltMap = map;
		
		post(new Runnable() {
			
			@Override
			public void run() {
				startDrawBlue(map, getWidth(), height);
				invalidate();		
				
				readValue();
			}
		});
	}	
	
	/**
	 * Same x mapping and extreme-based y scaling as startDrawRed.
	 */
	private void startDrawBlue(TreeMap<Long, Float> map, int width, int height) {
		float max = map.lastKey();
		
		float globalMax = Collections.max(map.values());
		float globalMin = Collections.min(map.values());

		ArrayList<Float> tempList = new ArrayList<Float>();
		
		for (Long key : map.keySet()) {
			float value = map.get(key);
			tempList.add(key / max * width);
			tempList.add(value / globalMax * height - globalMin / globalMax * height / 2f);
		}
		
		float[] points = new float[tempList.size()];
		for (int i = 0; i < tempList.size(); i++)
			points[i] = tempList.get(i);
		
		pathBlue = new Path();
		strokePathBlue = new Path();
		pathBlue.moveTo(0, points[1]);
		strokePathBlue.moveTo(0, points[1]);
		for (int i = 0; i < points.length - 2; i += 2) {
			pathBlue.lineTo(points[i], points[i + 1]);
			strokePathBlue.lineTo(points[i], points[i + 1]);
		}
		pathBlue.lineTo(points[points.length - 2], points[points.length - 1]);
		strokePathBlue.lineTo(points[points.length - 2], points[points.length - 1]);
		pathBlue.lineTo(points[points.length - 2], 0);
		pathBlue.lineTo(0, 0);
		pathBlue.close();
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		// The selection prompt replaces everything else; next, the no-data text shows when no
		// series has at least two entries.
		if (canSelectChart) {
			canvas.drawText(selectStr, canvas.getWidth() / 2 -  textPaint.measureText(selectStr) / 2, canvas.getHeight() / 2, textPaint);
			return;
		}
		
		if (isDataUnavailable()) {
			canvas.drawText(noDataStr, canvas.getWidth() / 2 - textPaint.measureText(noDataStr) / 2, canvas.getHeight() / 2, textPaint);
			return;
		}	
		
		// Grid lines at a quarter, half and three quarters of the canvas height.
		canvas.drawLine(0, canvas.getHeight() * 0.25f, canvas.getWidth(), canvas.getHeight() * 0.25f, linePaint);
		canvas.drawLine(0,  canvas.getHeight() * 0.5f, canvas.getWidth(),  canvas.getHeight() * 0.5f, linePaint);
		canvas.drawLine(0,  canvas.getHeight() * 0.75f, canvas.getWidth(),  canvas.getHeight() * 0.75f, linePaint);
		
		if (isReady) {
			// The clip is set before save, so it stays after restore and also clips the value
			// texts; once the reveal has ended animator is null and nothing is clipped.
			if (animator != null)
				canvas.clipRect(0, 0, (Float) animator.getAnimatedValue(), canvas.getHeight());
		
			canvas.save();
			// Flips the y axis so y = 0 is the bottom edge and values grow upward; the slider,
			// popup and triangle coordinates are in this flipped space.
			canvas.translate(0, canvas.getHeight());
			canvas.scale(1, -1);
			
			/*
			 * drawing the paths for all values
			 */
			if (drawLevel) {
				// paint and strokePaint are shared, so each series sets its colours just before
				// drawing; the order green, red, blue puts later fills over earlier ones.
				paint.setColor(NON_STROKE_GREEN);
				strokePaint.setColor(STROKE_GREEN);
				if (pathGreen != null && strokePathGreen != null) {
					canvas.drawPath(pathGreen, paint);
					canvas.drawPath(strokePathGreen, strokePaint);
				}
			}
			
			if (drawTemp) {
				paint.setColor(NON_STROKE_RED);
				strokePaint.setColor(STROKE_RED);
				if (pathRed != null && strokePathRed != null) {
					canvas.drawPath(pathRed, paint);
					canvas.drawPath(strokePathRed, strokePaint);
				}
			}
			
			if (drawVolt) {
				paint.setColor(NON_STROKE_BLUE);
				strokePaint.setColor(STROKE_BLUE);
				if (pathBlue != null && strokePathBlue != null) {
					canvas.drawPath(pathBlue, paint);
					canvas.drawPath(strokePathBlue, strokePaint);
				}
			}
			
			canvas.drawLine(x, 0, x, height, linePaint);
			
			canvas.drawRoundRect(slider, res.s(RADIUS), res.s(RADIUS), boxPaint);
			canvas.drawRoundRect(valueRect, res.s(RADIUS), res.s(RADIUS), textBoxPaint);
			// Three short grip lines inside the slider band, at the cursor and TRIANGLE_X_OFFSET
			// to each side.
			canvas.drawLine(x, res.s(28), x, res.s(41), linePaint);
			canvas.drawLine(x - res.s(TRIANGLE_X_OFFSET), res.s(28), x - res.s(TRIANGLE_X_OFFSET), res.s(41), linePaint);
			canvas.drawLine(x + res.s(TRIANGLE_X_OFFSET), res.s(28), x + res.s(TRIANGLE_X_OFFSET), res.s(41), linePaint);
			canvas.drawPath(trianglePath, textBoxPaint);

			// Ends the flip, so the texts below use top-origin coordinates.
			canvas.restore();
		
		}
		
		/*
		 * Text for level
		 */
		if (drawLevel) {
			// Level text is centred on textX when all three or only level show, and one offset
			// left when exactly one other series shows.
			if (drawTemp && drawVolt)
				canvas.drawText(valueLevelStr, (textX - numbersPaintGreen.measureText(valueLevelStr) / 2), res.s(TEXT_TOP_OFFSET), numbersPaintGreen);		
			else if (drawTemp && !drawVolt || !drawTemp && drawVolt)
				canvas.drawText(valueLevelStr, (textX - numbersPaintGreen.measureText(valueLevelStr) / 2) - res.s(TEXT_HALF_OFFSET), res.s(TEXT_TOP_OFFSET), numbersPaintGreen);			
			else 
				canvas.drawText(valueLevelStr, (textX - numbersPaintGreen.measureText(valueLevelStr) / 2), res.s(TEXT_TOP_OFFSET), numbersPaintGreen);
		}
		
		/*
		 * Text for temperature
		 */
		if (drawTemp) {
			// Temperature goes two offsets left with all three, one right beside level only, one
			// left beside voltage only, else centred.
			if (drawLevel && drawVolt)
				canvas.drawText(valueTemperatureStr, textX - numbersPaintRed.measureText(valueTemperatureStr) / 2 - res.s(TEXT_HALF_OFFSET * 2), res.s(TEXT_TOP_OFFSET), numbersPaintRed);		
			else if (drawLevel && !drawVolt)
				canvas.drawText(valueTemperatureStr, textX - numbersPaintRed.measureText(valueTemperatureStr) / 2 +  res.s(TEXT_HALF_OFFSET), res.s(TEXT_TOP_OFFSET), numbersPaintRed);			
			else if (!drawLevel && drawVolt)
				canvas.drawText(valueTemperatureStr, textX - numbersPaintRed.measureText(valueTemperatureStr) / 2 - res.s(TEXT_HALF_OFFSET), res.s(TEXT_TOP_OFFSET), numbersPaintRed);			
			else 
				canvas.drawText(valueTemperatureStr, textX - numbersPaintRed.measureText(valueTemperatureStr) / 2, res.s(TEXT_TOP_OFFSET), numbersPaintRed);		
		}
		
		/*
		 * Text for volt
		 */
		if (drawVolt) {
			// Voltage goes two offsets right with all three, one right beside a single other
			// series, else centred.
			if (drawLevel && drawTemp)
				canvas.drawText(valueVoltStr, textX - numbersPaintBlue.measureText(valueVoltStr) / 2 +  res.s(TEXT_HALF_OFFSET * 2), res.s(TEXT_TOP_OFFSET), numbersPaintBlue);		
			else if (drawLevel && !drawTemp)
				canvas.drawText(valueVoltStr, textX - numbersPaintBlue.measureText(valueVoltStr) / 2 +  res.s(TEXT_HALF_OFFSET), res.s(TEXT_TOP_OFFSET), numbersPaintBlue);			
			else if (drawTemp && !drawLevel)
				canvas.drawText(valueVoltStr, textX - numbersPaintBlue.measureText(valueVoltStr) / 2 +  res.s(TEXT_HALF_OFFSET), res.s(TEXT_TOP_OFFSET), numbersPaintBlue);			
			else 
				canvas.drawText(valueVoltStr, textX - numbersPaintBlue.measureText(valueVoltStr) / 2, res.s(TEXT_TOP_OFFSET), numbersPaintBlue);		
		}
	}
	
	/**
	 * A map with a single entry counts as no data here, though the draw methods accept it.
	 */
	private boolean isDataUnavailable() {
		return !isLevelDataAvialable() && !isTemperatureDataAvialable() && !isVoltDataAvialable();
	}
	
	private boolean isLevelDataAvialable() {
		return levelMap != null && levelMap.size() > 1;
	}
	
	private boolean isTemperatureDataAvialable() {
		return tempMap != null && tempMap.size() > 1;
	}
	
	private boolean isVoltDataAvialable() {
		return voltMap != null && voltMap.size() > 1;
	}
	
	/**
	 * Posted so getWidth() is read after layout; the reveal moves the clip's right edge from 0 to
	 * the full width over 1000 ms, slowing toward the end.
	 */
	public void refreshCharts(final boolean canSelectChart) {
		this.canSelectChart = canSelectChart;
		
		post(new Runnable() {
			
			@Override
			public void run() {
				
				animator = ValueAnimator.ofFloat(0, getWidth());
				// Set before the animation starts, so onDraw draws the curves from the first
				// frame, clipped at the animated value.
				isReady = true;
				animator.setInterpolator(decelerateInterpolator);
				animator.setDuration(1000);
				animator.addListener(new AnimatorListenerAdapter() {
				
					@Override
					public void onAnimationStart(Animator animation) {
						
						// hide the values
						if (numbersPaintGreen != null)
							numbersPaintGreen.setAlpha(0);
						
						if (numbersPaintBlue != null)
						 	numbersPaintBlue.setAlpha(0);
						
						if (numbersPaintRed != null)
						 	numbersPaintRed.setAlpha(0);
						
						if (textBoxPaint != null)
						 	textBoxPaint.setAlpha(0);
						
						if (boxPaint != null)
						 	boxPaint.setAlpha(MIN_BOX_ALPHA);
						
						if (fadeOut != null && (isOSICSorAbove ? fadeOut.isStarted() : fadeOut.isRunning()))
							fadeOut.cancel();
						
						if (fadeIn != null && (isOSICSorAbove ? fadeIn.isStarted() : fadeIn.isRunning()))
							fadeIn.cancel();
					}
					
					@Override
					public void onAnimationEnd(Animator animation) {
						// Clears the reference on a later pass of the UI thread, after which
						// onDraw stops clipping.
						post(new Runnable() {
							
							@Override
							public void run() {
								if (animator != null)
									animator.removeAllListeners();
								animator = null;
							}
						});
					}
				});
				animator.start();
				// Redraws on every frame so the clip edge advances.
				animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
					
					@Override
					public void onAnimationUpdate(ValueAnimator animation) {
						invalidate();
					}
				});
			}
		});
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getAction()) { 
		case MotionEvent.ACTION_DOWN: {
			
			// Kept for isInSlider and for the vertical drift check during moves.
			y = event.getY();
			
			oldX = event.getX();
			// Re-arms the slop check, so small jitter right after the touch does not move the
			// cursor.
			isMoveInterupted = true;
			// cancel fade in
			if (isOSICSorAbove ? fadeOut.isStarted() : fadeOut.isRunning())
				fadeOut.cancel();
			
			 // fade out
			if (textBoxPaint.getAlpha() < 255)
				fadeIn.start();
			
			// cancel any running animator
			if (slideAnim != null && (isOSICSorAbove ? slideAnim.isStarted() : slideAnim.isRunning())) {
				// Without its end listener, the cancel starts no fade while the finger is down.
				slideAnim.removeAllListeners();
				slideAnim.cancel();
				// The point where the glide was cut off becomes the start of the next one, so the
				// cursor does not jump back.
				previousX = (Float) slideAnim.getAnimatedValue();
			}
			
			// A touch outside the slider glides the cursor from previousX to the finger; a touch
			// on it moves the cursor at once, without readValue, so the value texts keep their
			// current strings.
			if (!isInSlider(event.getX())) {
				goTo(previousX, event.getX());
				return true;
			}
			
			moveX(event.getX());
			moveText();
			
			moveSlider();
			moveValueRect();
			moveTriangle();
			
			return true;
		}
		case MotionEvent.ACTION_MOVE: {
			// Fetched once, on the first move event.
			if (vConfig == null) 
				vConfig = ViewConfiguration.get(getContext());
			
			// if we scrolled too far
			if (Math.abs(event.getX() - oldX) > vConfig.getScaledTouchSlop() || !isMoveInterupted) {
				// Once the slop is passed the flag stays false, so later moves are followed even
				// if they come back within the slop of the down point.
				if (isMoveInterupted)
					isMoveInterupted = false;
				
				// cancel fadeOut animation
				if (isOSICSorAbove ? fadeOut.isStarted() : fadeOut.isRunning())
					fadeOut.cancel();
				
				// cancel any running animator
				if (slideAnim != null && (isOSICSorAbove ? slideAnim.isStarted() : slideAnim.isRunning())) {
					// As on ACTION_DOWN, listeners go first so the cancel starts no fade, and the
					// cut-off point is kept.
					slideAnim.removeAllListeners();
					slideAnim.cancel();
					previousX = (Float) slideAnim.getAnimatedValue();
				}
				
				moveAll(event.getX());
				
				// Drifting vertically more than a quarter of height lets the parent intercept the
				// gesture; otherwise the parent is asked not to.
				if (Math.abs(event.getY() - y) > height * 0.25f) {
					getParent().requestDisallowInterceptTouchEvent(false);
				} else {
					getParent().requestDisallowInterceptTouchEvent(true);
		
				}
			}
			break;
		}
		case MotionEvent.ACTION_UP:
		// A parent that takes the gesture over sends a cancel instead of an up.
		case MotionEvent.ACTION_CANCEL: {
			isMoveInterupted = true;
			
			// The cursor's final position becomes the start of the next glide.
			previousX = x;
			fade();
			break;
		}
		
		}
		return true;
	}
	
	/**
	 * Starting only when not already started keeps repeated calls from restarting the 3000 ms
	 * delay.
	 */
	private void fade() {
		// start the fade in 
		if (isOSICSorAbove ? !fadeOut.isStarted() : !fadeOut.isRunning())
			fadeOut.start();
	}

	/**
	 * Uses the stored down y, not a parameter, and converts it into the flipped space of the
	 * slider: with height 300, a touch at y 265 gives mY 35.
	 */
	private boolean isInSlider(float mX) {
		float mY = height - y;
		
		// click on the slider
		return (mX >= slider.left && mX <= slider.right) && (mY  <= slider.bottom && mY >= slider.top);
	}
	
	/**
	 * Glides over the same 500 ms as the fades, with each frame running moveAll.
	 */
	private void goTo(float from, float to) {
		slideAnim = ValueAnimator.ofFloat(from, to);
		slideAnim.setDuration(FADE_ANIMATION_DURATION);
		slideAnim.setInterpolator(new DecelerateInterpolator(1.5f));
		slideAnim.addListener(new AnimatorListenerAdapter() {
			
			@Override
			public void onAnimationEnd(Animator animation) {
				// Once the slide ends, the popup fades out after the fadeOut delay.
				previousX = x;
				fade();
			}
		});
		slideAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				moveAll((Float) animation.getAnimatedValue());
			}
		});
		
		slideAnim.start();
		
	}

	
	/**
	 * moveX runs first because every later step reads x; readValue then picks up the new position,
	 * and invalidate comes last.
	 */
	private void moveAll(float newX) {
		moveX(newX);
		moveText();
		
		readValue();
		
		moveSlider();
		moveValueRect();
		moveTriangle();
		invalidate();
	}
	
	/**
	 * Keeps the texts centred on the cursor but no closer to either edge than half the popup
	 * width; at exactly that bound no branch matches and textX stays as it was.
	 */
	private void moveText() {
		if (x > res.s(POP_UP_WIDTH / 2) && x < width - res.s(POP_UP_WIDTH / 2)) 
			textX = x;
		else if (x < res.s(POP_UP_WIDTH / 2))
			textX = res.s(POP_UP_WIDTH / 2);
		else if (x > width - res.s(POP_UP_WIDTH / 2))	
			textX = width - res.s(POP_UP_WIDTH / 2);
	}
	
	private void moveValueRect() {
		// Centres the popup on the cursor while it fits inside MIN_MARGIN of both edges, else pins
		// it to the nearer edge; with x exactly at width / 2 and no fit it stays where it was.
		if (valueRect != null && x  - res.s(POP_UP_WIDTH / 2) > res.s(MIN_MARGIN) && x + res.s(POP_UP_WIDTH / 2) < width - res.s(MIN_MARGIN)) {
			valueRect.left = x  - res.s(POP_UP_WIDTH / 2) ;
			valueRect.top =  res.s(POP_UP_TOP_OFFSET);
			valueRect.right = x + res.s(POP_UP_WIDTH / 2);
			valueRect.bottom = res.s(POP_UP_TOP_OFFSET + POP_UP_BOTTOM_OFFSET);
		} 
		else if (x < width / 2) {
			valueRect.left = res.s(MIN_MARGIN);
			valueRect.top = res.s(POP_UP_TOP_OFFSET);
			valueRect.right = res.s(POP_UP_WIDTH + MIN_MARGIN);
			valueRect.bottom = res.s(POP_UP_TOP_OFFSET + POP_UP_BOTTOM_OFFSET);
		} 
		else if (x > width / 2) {
			valueRect.left = width - res.s(POP_UP_WIDTH + MIN_MARGIN);
			valueRect.top = res.s(POP_UP_TOP_OFFSET);
			valueRect.right = width - res.s(MIN_MARGIN);
			valueRect.bottom = res.s(POP_UP_TOP_OFFSET + POP_UP_BOTTOM_OFFSET);
		}
	}
	
	/**
	 * A level of 0 or less, including a missing map for which getValue returns 0, shows as an
	 * empty string; temperature and voltage are truncated to int before BatteryInfo formats them.
	 */
	private void readValue() {
		final float levelX = getValue(x, levelMap);
		final float tempX = getValue(x, tempMap);
		final float voltX = getValue(x, voltMap);
		
		valueLevelStr = levelX <= 0 ? "" : Math.round(levelX) + "%";
		valueTemperatureStr = BatteryInfo.getTempString((int) tempX, isMetric);
		valueVoltStr = BatteryInfo.getVoltString((int) voltX);
	}
	
	/**
	 * Positions outside the margin are dropped rather than clamped, so x stays at the last
	 * accepted value.
	 */
	private void moveX(float newX) {
		if (newX > res.s(MIN_X) && newX < width - res.s(MIN_X))
			x = newX;
	}
	
	private void moveSlider() {
		if (slider != null) {
			slider.left = x - res.s(SLIDER_OFFSET_X / 2);
			slider.top = res.s(SLIDER_TOP_OFFSET);
			slider.right = x + res.s(SLIDER_OFFSET_X / 2);
			slider.bottom = res.s(SLIDER_BOTTOM_OFFSET);
		}
	}
	
	private void moveTriangle() {
		trianglePath = new Path();
		trianglePath.moveTo(x - res.s(TRIANGLE_X_OFFSET), res.s(POP_UP_TOP_OFFSET));
		trianglePath.lineTo(x + res.s(TRIANGLE_X_OFFSET), res.s(POP_UP_TOP_OFFSET));
		trianglePath.lineTo(x, res.s(POP_UP_TOP_OFFSET - TRIANGLE_X_OFFSET));
		trianglePath.close();
	}
	
	/**
	 * Maps the pixel back to a time, clamps it to the map's key range, then interpolates linearly
	 * between the floor and ceiling entries by pixel distance. With width 400 and entries 500→40
	 * and 1000→60, x 300 gives time 750, floor pixel 200, ceiling pixel 400, so 40 + 20 * 100 /
	 * 200 = 50.
	 */
	private float getValue(float x, TreeMap<Long, Float> map) {
		if (map == null || width <= 0)
			return 0;
		
		long time = (long) (x / width * map.lastKey());
		if (time < map.firstKey())
			time = map.firstKey();
		
		if (time > map.lastKey())
			time = map.lastKey();
		
		// Both lookups find a key because time was clamped inside the key range.
		long timeToCeil = map.ceilingKey(time);
		long timeToFloor = map.floorKey(time);
				
		long mappedTimeCeil = (long) (timeToCeil / (double)map.lastKey() * width);
		long mappedTimeFloor = (long) (timeToFloor / (double)map.lastKey() * width);
		
		float valueToCeil = map.get(map.ceilingKey(time));
		float valueToFloor = map.get(map.floorKey(time));
		
		float delta = Math.abs(valueToCeil - valueToFloor);
		
		float distance = Math.abs(mappedTimeCeil - mappedTimeFloor);
		
		// Distance is 0 when time lands on a key or both keys map to the same pixel; using 1
		// avoids dividing by zero, and on an exact key delta is 0, so the result is that key's
		// value.
		if (distance == 0)
			distance = 1;
		
		// delta is absolute, so the branch supplies the direction of the change.
		if (valueToFloor <= valueToCeil) 
			return valueToFloor + delta * Math.abs((x - mappedTimeFloor)) / distance;
		else 
			return valueToFloor - delta * Math.abs((x - mappedTimeFloor)) / distance;
	}

	/**
	 * Only the flag is cleared; the map stays, and showing the series again needs drawLevel, which
	 * rebuilds its path. The other texts shift because their layout depends on these flags.
	 */
	public void hideLevel() {
		drawLevel = false;
		invalidate();
	}

	public void hideVolt() {
		drawVolt = false;
		invalidate();
	}
	
	public void hideTemp() {
		drawTemp = false;
		invalidate();
	}

	/**
	 * Unlike the hide methods this does not invalidate, so the change shows at the next draw.
	 */
	public void setCanSelect(boolean canSelect) {
		this.canSelectChart = canSelect;
	}
}
