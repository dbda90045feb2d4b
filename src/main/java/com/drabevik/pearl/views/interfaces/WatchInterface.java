/*
 * Lays out and animates a three-screen interface that the user swipes horizontally. The first
 * screen is header, skin and lightning; the second is field1–field4; the third is buttons.
 * changeUILayoutParams sizes and places every view from the parent size, parks the second and
 * third screens off-screen and selects the first screen. onTouch drags the views with the finger,
 * and on release selectScreen(boolean) either moves to the neighbouring screen (wrapping between
 * first and third) or snaps back, using the center and out helpers, which animate translationX.
 * rotateHorizontal and rotateVertical fade the first-screen views out, lay them out for the other
 * skin orientation and fade them back in; isInAnim and setEnabled block input until the skin
 * fade-in ends.
 */
package com.drabevik.pearl.views.interfaces;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.RelativeLayout;

import com.drabevik.pearl.views.Controller;

public class WatchInterface extends BaseInterface {

	/**
	 * Length in milliseconds of each half of a rotate fade: 500 out, then 500 in.
	 */
	private static final int FADE_DURATION = 500;

	private int headerHeight;
	/**
	 * Computed once, from fieldWidth as it stands in the constructor, so the round-screen
	 * reassignment of fieldWidth in changeUILayoutParams does not change it.
	 */
	private int verticalHeaderWidth;

	/**
	 * Makes alignHeaderContent run on the first layout pass only; the point's topMargin therefore
	 * keeps the text size from that first pass.
	 */
	private boolean isHeaderContentAdded;
	/**
	 * Cleared after the first layout, so the intro animation plays once per instance.
	 */
	private boolean isJustStarted = true;

	/**
	 * Vertical padding of the first screen from the last layout, reused by both rotate methods to
	 * place the views without recomputing the padding.
	 */
	private int topMargin;
	private int defMargin;


	public WatchInterface(final Controller controller, final OnPageChangeCallback callback, final boolean isSquare) {
		super(controller, callback, isSquare);

		// Adding 0.5 before the int cast rounds to nearest: a fieldWidth of 500 gives 270.5,
		// stored as 270.
		this.verticalHeaderWidth = (int) (this.fieldWidth * 0.54f + 0.5f);
	}

	protected void changeUILayoutParams(final int width, final int height) {
		parentWidth = width;
		parentHeight = height;

		this.defMargin = (int) (parentWidth * 0.03f);

		if (controller.isRound()) fieldWidth = res.s(270);

		// A parentHeight of 800 gives 392.5 → 392, which is then capped by maxHeaderHeight.
		final int tempHeight = (int) (0.49f * parentHeight + 0.5f);
		headerHeight = Math.min(maxHeaderHeight, tempHeight);

		RelativeLayout.LayoutParams lp;

		int topPadding = 0;

		// In vertical mode the skin sits at the left edge and the header on the right, centred
		// against it. The skin's on-screen height is getSkinWidth and its on-screen width is
		// getSkinHeight.
		if (skin.isVertical()) {

			final int skinWidth = skin.getSkinWidth();

			// Centres the skin vertically when the parent is taller than it: parentHeight 800 with
			// skinWidth 600 gives topPadding 100.
			if (parentHeight > skinWidth) topPadding = (parentHeight - skinWidth)/2;


			lp = new RelativeLayout.LayoutParams(verticalHeaderWidth, headerHeight);
			// Centres the header on the skin's vertical extent: with header 392, (600 − 392)/2 +
			// 100 = 204.
			lp.topMargin = (skinWidth - headerHeight)/2 + topPadding;
			lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			lp.rightMargin = defMargin;


			header.setLayoutParams(lp);


			lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			lp.topMargin = topPadding;
			lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			lp.leftMargin = defMargin;

			skin.setLayoutParams(lp);


			lp = new RelativeLayout.LayoutParams(lightningDrawable.getIntrinsicWidth(),
					lightningDrawable.getIntrinsicHeight());

			// Puts the lightning drawable's centre on the skin's centre, using intrinsic sizes.
			lp.topMargin = (int)(topPadding + (skinWidth/2.0f - lightningDrawable.getIntrinsicHeight()/2.0f));
			lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			lp.leftMargin = defMargin + (skin.getSkinHeight()/2 - lightningDrawable.getIntrinsicWidth()/2);

			lightning.setLayoutParams(lp);

		} else {


			// In horizontal mode the header is stacked above the skin, and the pair is centred
			// vertically as one block.
			final int contentHeight = skin.getSkinHeight() + headerHeight;
			if (parentHeight > contentHeight) topPadding = (parentHeight - contentHeight)/2;


			lp = new RelativeLayout.LayoutParams(fieldWidth, headerHeight);
			lp.topMargin = topPadding;
			lp.addRule(RelativeLayout.CENTER_HORIZONTAL);

			header.setLayoutParams(lp);


			lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			lp.topMargin = headerHeight + topPadding;
			lp.addRule(RelativeLayout.CENTER_HORIZONTAL);

			skin.setLayoutParams(lp);


			lp = new RelativeLayout.LayoutParams(lightningDrawable.getIntrinsicWidth(),
					lightningDrawable.getIntrinsicHeight());
			lp.addRule(RelativeLayout.CENTER_HORIZONTAL);

			lp.topMargin = (int)(headerHeight + topPadding + (skin.getSkinHeight()/2.0f -
					lightningDrawable.getIntrinsicHeight()/2.0f));

			lightning.setLayoutParams(lp);

		}

		// Saved after either branch so that the rotate methods can rebuild either arrangement from
		// the same padding.
		topMargin = topPadding;


		//Set text sizes
		final int textSize = (int)(0.15f * headerHeight + 0.5f);

		// Must run before the text sizes below and before any rotation, because it gives
		// timeLeftTextView its position and first max width.
		if (!isHeaderContentAdded) {
			alignHeaderContent(textSize);
			isHeaderContentAdded = true;
		}

		// The percentage text is 2.9 times the base size: a header of 392 gives a base of 59 px
		// (0.15 × 392 + 0.5, truncated) and a percentage text of about 171 px.
		percentageTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, 2.9f * textSize);
		timeLeftTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);


		if (isJustStarted) {
			startIntroAnimation();
			isJustStarted = false;
		}


		//Set buttons and fields
		final int h = res.s(45);
		// The four field rows are h tall with gaps of 0.3h, so the block is 4h + 3·0.3h; with h =
		// 45 that is 180 + 40.5, rounded to 221.
		final float dH = 0.3f * h;
		final int tH = (int)(4 * h + 3 * dH + 0.5f);

		topPadding = 0;
		// On round screens the fixed offset stays and the centring offset is added on top of it;
		// the centring step is skipped when the block plus that offset does not fit.
		if (controller.isRound()) topPadding = res.s(15);
		if (parentHeight > topPadding + tH) {
			topPadding += (parentHeight - tH)/2;
		}



		lp = new RelativeLayout.LayoutParams(fieldWidth, h);
		lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
		lp.topMargin = topPadding;

		field1.setLayoutParams(lp);
		// setX to parentWidth puts each field just past the right edge, so the second screen
		// starts hidden.
		field1.setX(parentWidth);

		// Row pitch, truncated: 45 + 13.5 = 58.5 → 58.
		final int fH = (int)(h + dH);

		topPadding += fH;

		lp = new RelativeLayout.LayoutParams(fieldWidth, h);
		lp.topMargin = topPadding;
		lp.addRule(RelativeLayout.CENTER_HORIZONTAL);

		field2.setLayoutParams(lp);
		field2.setX(parentWidth);

		topPadding += fH;

		lp = new RelativeLayout.LayoutParams(fieldWidth, h);
		lp.topMargin = topPadding;
		lp.addRule(RelativeLayout.CENTER_HORIZONTAL);

		field3.setLayoutParams(lp);
		field3.setX(parentWidth);

		topPadding += fH;

		lp = new RelativeLayout.LayoutParams(fieldWidth, h);
		lp.topMargin = topPadding;
		lp.addRule(RelativeLayout.CENTER_HORIZONTAL);

		field4.setLayoutParams(lp);
		field4.setX(parentWidth);



		lp = new RelativeLayout.LayoutParams(fieldWidth, (int)(2.35f * h + 0.5f));
		// topPadding has moved down three pitches by now, so this brings the buttons back to
		// field1's top.
		lp.topMargin = topPadding - fH * 3;
		lp.addRule(RelativeLayout.CENTER_HORIZONTAL);

		buttons.setLayoutParams(lp);
		// Parks the third screen one parent width off the left edge.
		buttons.setX(-parentWidth);


		// Visibility is set in a posted runnable, so the view is shown only after the layout
		// params above have been applied.
		post(new Runnable() {
			@Override
			public void run() {
				setVisibility(View.VISIBLE);
			}
		});


		// A relayout always returns to the first screen; selectScreen(int) also repositions the
		// other screens.
		if (onScreen != SCREEN_FIRST) selectScreen(SCREEN_FIRST);
	}


	@Override
	public boolean onTouch(final View v, final MotionEvent event) {

		switch (event.getAction()) {

		case MotionEvent.ACTION_DOWN:

			// ACTION_DOWN records the finger's start and every view's current x, so that each move
			// is applied as an offset from where the views were when the gesture began.
			delta = 0;

			skin.stopDrawing();

			cacheViews();


			startX = event.getX();
			startTime = System.currentTimeMillis();

			headerX = header.getX();
			skinX = skin.getX();
			lightningX = lightning.getX();

			field1X = field1.getX();
			field2X = field2.getX();
			field3X = field3.getX();
			field4X = field4.getX();

			buttonsX = buttons.getX();

			break;


		case MotionEvent.ACTION_MOVE:

			// delta keeps the raw finger offset, which ACTION_UP and selectScreen read; the views
			// move by the value scaled by DELTA_OFFSET.
			delta = event.getX() - startX;

			{
			final float dX = delta * DELTA_OFFSET;

			header.setX(headerX + dX);

			// Parallax: skin, lightning, field2 and field3 move 1.5 times as far as the other
			// views, so a dX of 40 moves them 60.
			final float dX2 =  dX * 1.5f;

			skin.setX(skinX + dX2);
			lightning.setX(lightningX + dX2);

			field1.setX(field1X + dX);

			field2.setX(field2X + dX2);
			field3.setX(field3X + dX2);

			field4.setX(field4X + dX);

			buttons.setX(buttonsX + dX);
			}
			break;


		case MotionEvent.ACTION_UP:

			// Input stays disabled until the snap animation is over; selectScreen ends with
			// enableTouch(490), the length of the longest slide.
			setEnabled(false);



			isInAnimation = true;

			startX = 0;

			final int duration = (int)(System.currentTimeMillis() - startTime);

			// Thresholds scale with the shorter side of the parent.
			final int minSize = Math.min(parentWidth, parentHeight);

			final float absdX = Math.abs(delta);

			// The slide animations take this gesture's easing.
			float s = getSpeed(Math.abs(delta), duration);
			// The speed from getSpeed becomes the deceleration factor when above 0.5; otherwise
			// 0.55 is used. All the center and out animators read this field.
			interpolator = new DecelerateInterpolator(s > 0.5f ? s : 0.55f);

			// A change of screen happens on a drag of at least 30% of the short side, or on a
			// quick one (200 ms or less) of at least 10%. With minSize 400 that is 120 px at any
			// speed, or 40 px within 200 ms.
			selectScreen(absdX >= 0.3f * minSize || (duration <= 200
					&& Math.abs(delta) >= minSize * 0.1f));


			// Reset only after selectScreen, because selectScreen uses the sign of delta to choose
			// the direction.
			delta = 0;

			break;


		// Cancel does nothing, so the views stay where the drag left them; every event is consumed
		// because the method always returns true.
		case MotionEvent.ACTION_CANCEL:
			break;
		}

		return true;
	}

	/**
	 * A fling picks the neighbouring screen and notifies the callback; otherwise the current
	 * screen is re-centred. Each center method receives the old onScreen so it knows which screen
	 * to push out.
	 */
	@Override
	protected void selectScreen(final boolean isFling) {


		if (isFling) {

			int newPage = SCREEN_FIRST;


			// A positive delta (finger moved right) goes back one screen, wrapping first → third;
			// a negative delta goes forward, wrapping third → first; a delta of 0 leaves newPage
			// at SCREEN_FIRST.
			if (delta > 0) {
				newPage = onScreen - 1;
				if (newPage < SCREEN_FIRST) newPage = SCREEN_THIRD;
			} else if (delta < 0) {
				newPage = onScreen + 1;
				if (newPage > SCREEN_THIRD) newPage = SCREEN_FIRST;
			}


			switch (newPage) {
			case SCREEN_FIRST:
				centerFirstScreen(onScreen);
				onScreen = SCREEN_FIRST;
				break;


			case SCREEN_SECOND:
				centerSecondScreen(onScreen);
				onScreen = SCREEN_SECOND;
				break;


			case SCREEN_THIRD:
				centerThirdScreen(onScreen);
				onScreen = SCREEN_THIRD;
				break;
			}



	        if (controller.isTutorialShown()) controller.removeTutorial();

	        // callback.get() can return null, and then no page change is reported.
	        final OnPageChangeCallback c = callback.get();
	        if (c != null) c.onNewPage(onScreen);

		} else {


			// Passing the current screen as the last screen makes each center method push both
			// other screens out, which puts all three back in place after a partial drag.
			switch (onScreen) {
			case SCREEN_FIRST:
				centerFirstScreen(onScreen);
				break;

			case SCREEN_SECOND:
				centerSecondScreen(onScreen);
				break;

			case SCREEN_THIRD:
				centerThirdScreen(onScreen);
				break;
			}

		}


		enableTouch(490);
	}

	@Override
	protected void selectScreen(final int newIndex) {


		// An index that is not one of the three screens is treated as the first screen.
		switch (newIndex) {
		case SCREEN_FIRST:
		default:
			centerFirstScreen(onScreen);
			onScreen = SCREEN_FIRST;
			break;


		case SCREEN_SECOND:
			centerSecondScreen(onScreen);
			onScreen = SCREEN_SECOND;
			break;


		case SCREEN_THIRD:
			centerThirdScreen(onScreen);
			onScreen = SCREEN_THIRD;
			break;
		}



		super.selectScreen(newIndex);


	}


	protected void rotateHorizontal() {
		// Runs only when the skin is vertical and no rotation is under way. The three fades run in
		// parallel, and each posts its layout change once its fade-out ends.
		if (!skin.isVertical() || isInAnim) return;



		final ObjectAnimator a = ObjectAnimator.ofFloat(header, "alpha", 0);
		a.setDuration(FADE_DURATION);
		a.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {

				post(new Runnable() {
					@Override
					public void run() {

						final RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
								fieldWidth,
								headerHeight);

						lp.topMargin = topMargin;
						// Equal left and right margins centre the fieldWidth-wide header
						// horizontally.
						lp.leftMargin = (int)(parentWidth/2.0f - fieldWidth/2.0f + 0.5f);
						lp.rightMargin = (int)(parentWidth/2.0f - fieldWidth/2.0f + 0.5f);

						header.setLayoutParams(lp);
						setTimeLeftWidth(point.getVisibility() == View.VISIBLE, false);

						ObjectAnimator.ofFloat(header, "alpha", 1).setDuration(FADE_DURATION).start();
					}
				});


			}
		});
		a.start();



		final ObjectAnimator a2 = ObjectAnimator.ofFloat(skin, "alpha", 0);
		a2.setDuration(FADE_DURATION);
		a2.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationStart(Animator animation) {
				// The skin fade sets the busy state for the whole rotation, and only its fade-in
				// listener clears it again.
				skin.setClickable(false);
				isInAnim = true;
				skin.stopDrawing();
				setEnabled(false);
			}

			@Override
			public void onAnimationEnd(Animator animation) {

				post(new Runnable() {
					@Override
					public void run() {

						// The skin is rotated and moved in a posted runnable, while the fade-in
						// below starts at once in this callback.
						skin.rotateSkin(false);

						final RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) skin.getLayoutParams();
						lp.topMargin = topMargin + headerHeight;
						lp.leftMargin = (int)(parentWidth/2.0f - skin.getSkinWidth()/2.0f + 0.5f);
						lp.rightMargin = (int)(parentWidth/2.0f - skin.getSkinWidth()/2.0f + 0.5f);

						skin.setLayoutParams(lp);
					}
				});


				ObjectAnimator a = ObjectAnimator.ofFloat(skin, "alpha", 1);
				a.setDuration(FADE_DURATION);
				a.addListener(new AnimatorListenerAdapter() {
					@Override
					public void onAnimationEnd(Animator animation) {
						enableTouch(0);

						isInAnim = false;
						skin.setClickable(true);
					}
				});
				a.start();


			}
		});
		a2.start();



		final ObjectAnimator a3 = ObjectAnimator.ofFloat(lightning, "alpha", 0);
		a3.setDuration(FADE_DURATION);
		a3.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {

				post(new Runnable() {
					@Override
					public void run() {

						RelativeLayout.LayoutParams lp =
								(RelativeLayout.LayoutParams) lightning.getLayoutParams();



						// Centres the lightning on the horizontal skin, which now sits below the
						// header.
						lp.topMargin = topMargin + headerHeight +
								(skin.getSkinHeight()/2	-
								lightningDrawable.getIntrinsicHeight()/2);

						lp.leftMargin = (int)(parentWidth/2.0f -
								lightningDrawable.getIntrinsicWidth()/2.0f + 0.5f);

						lp.rightMargin = (int)(parentWidth/2.0f -
								lightningDrawable.getIntrinsicWidth()/2.0f + 0.5f);

						lightning.setLayoutParams(lp);
					}
				});


				ObjectAnimator a = ObjectAnimator.ofFloat(lightning, "alpha", 1);
				a.setDuration(FADE_DURATION);
				a.start();
			}
		});
		a3.start();

	}

	protected void rotateVertical() {
		// Mirror of rotateHorizontal: runs only from horizontal and when idle, and builds the
		// layout that changeUILayoutParams uses for vertical mode.
		if (skin.isVertical() || isInAnim) return;


		final ObjectAnimator a = ObjectAnimator.ofFloat(header, "alpha", 0);
		a.setDuration(FADE_DURATION);
		a.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {

				post(new Runnable() {
					@Override
					public void run() {

						final RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
								verticalHeaderWidth,
								headerHeight);

						// Same vertical centring against the skin as in changeUILayoutParams; the
						// left margin puts the header's right edge defMargin from the parent's
						// right edge.
						lp.topMargin = topMargin + (skin.getSkinWidth() - headerHeight)/2;

						lp.leftMargin = parentWidth - verticalHeaderWidth - defMargin;
						lp.rightMargin = defMargin;

						header.setLayoutParams(lp);
						setTimeLeftWidth(point.getVisibility() == View.VISIBLE, true);
					}
				});

				ObjectAnimator.ofFloat(header, "alpha", 1).setDuration(FADE_DURATION).start();
			}
		});
		a.start();





		final ObjectAnimator a2 = ObjectAnimator.ofFloat(skin, "alpha", 0);
		a2.setDuration(FADE_DURATION);
		a2.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationStart(Animator animation) {
				skin.setClickable(false);
				isInAnim = true;
				skin.stopDrawing();
				setEnabled(false);
			}

			@Override
			public void onAnimationEnd(Animator animation) {

				post(new Runnable() {
					@Override
					public void run() {

						skin.rotateSkin(true);

						final RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) skin.getLayoutParams();
						lp.leftMargin = defMargin;
						// The right margin takes the rest of the width, so the skin keeps its
						// getSkinHeight width at the left.
						lp.rightMargin = (int) (parentWidth - skin.getSkinHeight() - defMargin + 0.5f);
						lp.topMargin = topMargin;
						lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

						skin.setLayoutParams(lp);
					}
				});

				ObjectAnimator a = ObjectAnimator.ofFloat(skin, "alpha", 1);
				a.setDuration(FADE_DURATION);
				a.addListener(new AnimatorListenerAdapter() {
					@Override
					public void onAnimationEnd(Animator animation) {
						enableTouch(0);

						isInAnim = false;
						skin.setClickable(true);
					}
				});
				a.start();
			}
		});
		a2.start();





		final ObjectAnimator a3 = ObjectAnimator.ofFloat(lightning, "alpha", 0);
		a3.setDuration(FADE_DURATION);
		a3.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {


				post(new Runnable() {
					@Override
					public void run() {

						RelativeLayout.LayoutParams lp =
								(RelativeLayout.LayoutParams) lightning.getLayoutParams();


						lp.leftMargin = defMargin + (skin.getSkinHeight()/2	-
								lightningDrawable.getIntrinsicWidth()/2);

						// The skin's right margin plus the gap between the lightning and the
						// skin's right edge.
						lp.rightMargin = (int)(parentWidth - skin.getSkinHeight() -
								defMargin + 0.5f) + (skin.getSkinHeight()/2
								- lightningDrawable.getIntrinsicWidth()/2);


						lp.topMargin = topMargin + (skin.getSkinWidth()/2
								- lightningDrawable.getIntrinsicHeight()/2);

						lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

						lightning.setLayoutParams(lp);
					}
				});

				ObjectAnimator.ofFloat(lightning, "alpha", 1).setDuration(FADE_DURATION).start();
			}
		});
		a3.start();
	}

	/**
	 * show is true when the point is visible; the width then shrinks by res.s(24) from the header
	 * width for the current orientation.
	 */
	protected void setTimeLeftWidth(final boolean show, final boolean vertical) {
		if (show) {
			timeLeftTextView.setMaxWidth(
					(vertical? verticalHeaderWidth : fieldWidth) - res.s(24));
		} else {
			timeLeftTextView.setMaxWidth(vertical?verticalHeaderWidth:fieldWidth);
		}
	}








	private void startIntroAnimation() {
		// The whole view fades in over 1000 ms while the first-screen views slide up by res.s(30)
		// to their place in 550 ms.
		final ObjectAnimator a0 = ObjectAnimator.ofFloat(this, "alpha", 0, 1);
		a0.setDuration(1000);
		a0.start();

		final ObjectAnimator a = ObjectAnimator.ofFloat(header, "translationY", res.s(30), 0);
		a.setDuration(550);
		a.start();


		final ObjectAnimator a2 = ObjectAnimator.ofFloat(skin, "translationY", res.s(30), 0);
		a2.setDuration(550);
		a2.start();


		final ObjectAnimator a3 = ObjectAnimator.ofFloat(lightning, "translationY", res.s(30), 0);
		a3.setDuration(550);
		a3.start();
	}

	/**
	 * Centres percentageTextView, puts timeLeftTextView below it, and puts the point below the
	 * percentage and left of the time text, lowered by half the text height.
	 */
	private void alignHeaderContent(final int textHeight) {
		RelativeLayout.LayoutParams tvlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		tvlp.addRule(RelativeLayout.CENTER_HORIZONTAL);
		percentageTextView.setLayoutParams(tvlp);


		tvlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		tvlp.addRule(RelativeLayout.BELOW, percentageTextView.getId());
		tvlp.addRule(RelativeLayout.CENTER_HORIZONTAL);


		timeLeftTextView.setLayoutParams(tvlp);

		timeLeftTextView.setMaxWidth((skin.isVertical()?verticalHeaderWidth:fieldWidth) - res.s(24));

		tvlp = new RelativeLayout.LayoutParams(res.s(POINT_SIZE), res.s(POINT_SIZE));
		tvlp.addRule(RelativeLayout.BELOW, percentageTextView.getId());
		tvlp.addRule(RelativeLayout.LEFT_OF, timeLeftTextView.getId());
		tvlp.topMargin = textHeight/2;
		tvlp.rightMargin = res.s(2);

		point.setLayoutParams(tvlp);
	}


	/**
	 * Brings the first screen to translationX 0.5 and pushes out the screen just left; when called
	 * with the first screen itself, both others are pushed out.
	 */
	private void centerFirstScreen(final int lastScreen) {
		final ObjectAnimator a = ObjectAnimator.ofFloat(header, "translationX", 0.5f);
		a.setDuration(490);
		a.setInterpolator(interpolator);
		a.start();


		// Screens run first, second, third from left to right with wrapping, so the second leaves
		// to the right and the third to the left.
		if (lastScreen == SCREEN_SECOND)
			outSecondScreenToRight();
		else if (lastScreen == SCREEN_THIRD)
			outThirdScreenToLeft();
		else if (lastScreen == SCREEN_FIRST) {
			outSecondScreenToRight();
			outThirdScreenToLeft();
		}


		// The skin and lightning take their start value from the current translation and run 350
		// ms against the header's 490, which staggers the motion.
		final ObjectAnimator a2 = ObjectAnimator.ofFloat(skin, "translationX",
				skin.getTranslationX(), 0.5f);
		a2.setDuration(350);
		a2.setInterpolator(interpolator);
		a2.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationStart(Animator animation) {
				skin.stopDrawing();
			}
		});
		a2.start();


		final ObjectAnimator a3 = ObjectAnimator.ofFloat(lightning, "translationX",
				lightning.getTranslationX(), 0.5f);
		a3.setDuration(350);
		a3.setInterpolator(interpolator);
		a3.start();
	}

	/**
	 * Pushes the previous screen out in the matching direction, then slides the four fields in,
	 * the outer rows over 490 ms and the inner rows over 350 ms.
	 */
	private void centerSecondScreen(final int lastScreen) {
		if (lastScreen == SCREEN_FIRST) outFirstScreenToLeft();
		else if (lastScreen == SCREEN_THIRD) outThirdScreenToRight();
		else if (lastScreen == SCREEN_SECOND) {
			outFirstScreenToLeft();
			outThirdScreenToRight();
		}


		final ObjectAnimator a = ObjectAnimator.ofFloat(field1, "translationX", 0.5f);
		a.setDuration(490);
		a.setInterpolator(interpolator);
		a.start();


		final ObjectAnimator a2 = ObjectAnimator.ofFloat(field2, "translationX", 0.5f);
		a2.setDuration(350);
		a2.setInterpolator(interpolator);
		a2.start();


		final ObjectAnimator a3 = ObjectAnimator.ofFloat(field3, "translationX", 0.5f);
		a3.setDuration(350);
		a3.setInterpolator(interpolator);
		a3.start();


		final ObjectAnimator a4 = ObjectAnimator.ofFloat(field4, "translationX", 0.5f);
		a4.setDuration(490);
		a4.setInterpolator(interpolator);
		a4.start();
	}

	/**
	 * Slides the buttons in, then pushes out the screen they replace: the first goes right and the
	 * second goes left.
	 */
	private void centerThirdScreen(final int lastScreen) {
		final ObjectAnimator a = ObjectAnimator.ofFloat(buttons, "translationX", 0.5f);
		a.setDuration(350);
		a.setInterpolator(interpolator);
		a.start();


		if (lastScreen == SCREEN_FIRST) outFirstScreenToRight();
		else if (lastScreen == SCREEN_SECOND) outSecondScreenToLeft();
		else if (lastScreen == SCREEN_THIRD) {
			outFirstScreenToRight();
			outSecondScreenToLeft();
		}
	}




	/**
	 * Slides the first screen off to the right, and parks the fields one parent width left of
	 * their centred x so that a later move to the second screen brings them in from the left. With
	 * parentWidth 1000 and fieldWidth 500, r = 500 − 250 − 1000 = −750.
	 */
	private void outFirstScreenToRight() {
		final ObjectAnimator a = ObjectAnimator.ofFloat(header, "translationX", parentWidth);
		a.setDuration(490);
		a.setInterpolator(interpolator);
		a.start();


		final ObjectAnimator a2 = ObjectAnimator.ofFloat(skin, "translationX", parentWidth);
		a2.setDuration(350);
		a2.setInterpolator(interpolator);
		a2.start();


		final ObjectAnimator a3 = ObjectAnimator.ofFloat(lightning, "translationX", parentWidth);
		a3.setDuration(350);
		a3.setInterpolator(interpolator);
		a3.start();


		final float r = parentWidth/2.0f - fieldWidth/2.0f - parentWidth;
		field1.setX(r);
		field2.setX(r);
		field3.setX(r);
		field4.setX(r);
	}

	private void outFirstScreenToLeft() {
		final ObjectAnimator a = ObjectAnimator.ofFloat(header, "translationX", -parentWidth);
		a.setDuration(490);
		a.setInterpolator(interpolator);
		a.start();


		final ObjectAnimator a2 = ObjectAnimator.ofFloat(skin, "translationX", -parentWidth);
		a2.setDuration(350);
		a2.setInterpolator(interpolator);
		a2.start();


		final ObjectAnimator a3 = ObjectAnimator.ofFloat(lightning,
				"translationX", -parentWidth);

		a3.setDuration(350);
		a3.setInterpolator(interpolator);
		a3.start();


		// Parks the buttons one width right of their centred x, clamped at 0: 250 + 1000 = 1250 in
		// the example above.
		buttons.setX(Math.max(parentWidth/2.0f - fieldWidth/2.0f + parentWidth, 0));
	}

	private void outSecondScreenToRight() {
		final ObjectAnimator a = ObjectAnimator.ofFloat(field1, "translationX", parentWidth);
		a.setDuration(490);
		a.setInterpolator(interpolator);
		a.start();


		final ObjectAnimator a2 = ObjectAnimator.ofFloat(field2, "translationX", parentWidth);
		a2.setDuration(350);
		a2.setInterpolator(interpolator);
		a2.start();


		final ObjectAnimator a3 = ObjectAnimator.ofFloat(field3, "translationX", parentWidth);
		a3.setDuration(350);
		a3.setInterpolator(interpolator);
		a3.start();



		final ObjectAnimator a4 = ObjectAnimator.ofFloat(field4, "translationX", parentWidth);
		a4.setDuration(490);
		a4.setInterpolator(interpolator);
		a4.start();

		// Parks the buttons one width left of centre, the side they enter from when the next move
		// is to the third screen.
		buttons.setX(parentWidth/2.0f - fieldWidth/2.0f - parentWidth);
	}

	private void outSecondScreenToLeft() {

		final ObjectAnimator a = ObjectAnimator.ofFloat(field1, "translationX", -parentWidth);
		a.setDuration(490);
		a.setInterpolator(interpolator);
		a.start();


		final ObjectAnimator a2 = ObjectAnimator.ofFloat(field2, "translationX", -parentWidth);
		a2.setDuration(350);
		a2.setInterpolator(interpolator);
		a2.start();


		final ObjectAnimator a3 = ObjectAnimator.ofFloat(field3, "translationX", -parentWidth);
		a3.setDuration(350);
		a3.setInterpolator(interpolator);
		a3.start();



		final ObjectAnimator a4 = ObjectAnimator.ofFloat(field4, "translationX", -parentWidth);
		a4.setDuration(490);
		a4.setInterpolator(interpolator);
		a4.start();


		// Parks the first screen one width right of its layout x for the current orientation;
		// these formulas repeat the margins from changeUILayoutParams.
		if (skin.isVertical()) {
			header.setX(parentWidth - verticalHeaderWidth - defMargin + parentWidth);
			skin.setX(defMargin + parentWidth);
			lightning.setX(defMargin + (skin.getSkinHeight()/2 - lightningDrawable.getIntrinsicWidth()/2)
					+ parentWidth);
		} else {
			header.setX(parentWidth/2 - fieldWidth/2 + parentWidth);
			skin.setX(parentWidth/2 - skin.getSkinWidth()/2 + parentWidth);
			lightning.setX(parentWidth/2 - lightningDrawable.getIntrinsicWidth()/2 + parentWidth);
		}
	}

	private void outThirdScreenToLeft() {
		final ObjectAnimator a = ObjectAnimator.ofFloat(buttons, "translationX", -parentWidth);
		a.setDuration(350);
		a.setInterpolator(interpolator);
		a.start();

		// Parks the fields one width right of centre, clamped at 0, ready to enter from the right.
		final float r = Math.max(parentWidth/2.0f - fieldWidth/2.0f + parentWidth, 0);
		field1.setX(r);
		field2.setX(r);
		field3.setX(r);
		field4.setX(r);
	}

	private void outThirdScreenToRight() {
		final ObjectAnimator a = ObjectAnimator.ofFloat(buttons, "translationX", parentWidth);
		a.setDuration(350);
		a.setInterpolator(interpolator);
		a.start();

		// Parks the first screen one width left of its layout x, the side it enters from when
		// coming back from the third screen.
		if (skin.isVertical()) {
			header.setX(parentWidth - verticalHeaderWidth - defMargin - parentWidth);
			skin.setX(defMargin - parentWidth);
			lightning.setX(defMargin + (skin.getSkinHeight()/2 - lightningDrawable.getIntrinsicWidth()/2)
					- parentWidth);
		} else {
			header.setX(parentWidth/2.0f - fieldWidth/2.0f - parentWidth);
			skin.setX(parentWidth/2.0f - skin.getSkinWidth()/2.0f - parentWidth);
			lightning.setX(parentWidth/2.0f - lightningDrawable.getIntrinsicWidth()/2.0f - parentWidth);
		}
	}




}
