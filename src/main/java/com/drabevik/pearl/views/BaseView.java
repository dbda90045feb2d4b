/*
 * Provides the shared life of a page: a once-only build guard, a live flag set by onResume and
 * cleared by onPause, and helpers that reach the BatteryActivity context for resources, view
 * caching and page-change state. Animated pages request TranslateAnimations from
 * getTranslateAnimation, which counts them and calls onAnimationsFinished when the count returns
 * to zero. By default that then reports to the activity through onLoadViewFinished.
 */
package com.drabevik.pearl.views;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.RelativeLayout;

import com.lanrano.resources.TFResources;
import com.drabevik.pearl.BatteryActivity;
import com.drabevik.pearl.BatteryService;
import com.drabevik.pearl.Skynet;

/**
 * One page of BatteryActivity. The activity builds it through the public (Context) constructor,
 * then calls onBuildInterface, onResume/onPause while shown, the show and hide animations when
 * pages change, and onDestroy when it is detached.
 */
public class BaseView extends RelativeLayout {
	
	private boolean hasInterface;
	private boolean isLive;
	/**
	 * Counts the animations from getTranslateAnimation that have not ended; it must come back to
	 * zero for the finish callback to run, so every animation handed out has to be started.
	 */
	private int runningAnimations;
	
	public BaseView(Context context) {
		super(context);
		// Fills its parent, so a page covers the whole area it is added to.
		setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}
	
	/**
	 * Returns true when the interface is already built; otherwise marks it built and returns
	 * false, and the subclass builds its views.
	 */
	public boolean onBuildInterface() {
		if(hasInterface) return true;
		hasInterface = true;
		return false;
	}
	
	public boolean hasInterface() {
		return hasInterface;
	}
	
	/**
	 * A new full-width container for the page's pieces, centred horizontally, and vertically too
	 * when centerVertical is true. The caller adds it to the page.
	 */
	protected RelativeLayout getContainer(boolean centerVertical) {
		RelativeLayout container = new RelativeLayout(getContext());
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		lp.addRule(centerVertical ? RelativeLayout.CENTER_IN_PARENT : RelativeLayout.CENTER_HORIZONTAL);
		container.setLayoutParams(lp);
		return container;
	}
	
	protected int getComponentMargin() {
		return getTFResources().s(14);
	}
	
	/**
	 * Every page must be created with a BatteryActivity as its context, because this cast and all
	 * the helpers below rely on it.
	 */
	public BatteryActivity getActivity() {
		return (BatteryActivity) getContext();
	}
	
	public TFResources getTFResources() {
		return getActivity().getTFResources();
	}
	
	/**
	 * The shared core that BatteryActivity fills from the service's messages.
	 */
	public Skynet getSkynet() {
		return BatteryService.initiateAndAccuireSkynet();
	}
	
	public boolean isChangingViews() {
		return getActivity().isChangingViews();
	}
	
	protected void cacheView(View v) {
		getActivity().cacheView(v);
	}
	
	protected void uncacheView(View v) {
		getActivity().unCacheView(v);
	}
	
	/**
	 * A horizontal slide by the parent's width: a show comes in from the left (from the right when
	 * reversed), a hide goes out to the left (to the right when reversed). When the last animation
	 * handed out ends, onAnimationsFinished is called once.
	 */
	protected Animation getTranslateAnimation(final boolean hide, boolean reverse) {
		// side is a fraction of the parent's width: -1 is one width to the left and 1 is one width
		// to the right. For example, a reversed show runs from 1 to 0 and enters from the right,
		// while a plain hide runs from 0 to -1.
		float side = reverse ? 1 : -1;
		Animation a = new TranslateAnimation(
				Animation.RELATIVE_TO_PARENT, hide ? 0 : side, Animation.RELATIVE_TO_PARENT, hide ? side : 0,
				Animation.RELATIVE_TO_PARENT, 0, Animation.RELATIVE_TO_PARENT, 0);
		// A hidden piece stays outside until the activity removes the page.
		a.setFillAfter(hide);
		// The count rises on each call: AdvView's four rows raise it to 4, and the fourth end
		// brings it back to 0.
		runningAnimations++;
		a.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationStart(Animation animation) {}
			public void onAnimationRepeat(Animation animation) {}
			public void onAnimationEnd(Animation animation) {
				// Only the end that brings the count to zero calls through, using the hide flag of
				// that last animation.
				if(--runningAnimations == 0)
					onAnimationsFinished(hide);
			}
		});
		return a;
	}
	
	protected void onAnimationsFinished(boolean isHideAnim) {
		onShowHideAnimationFinished();
	}
	
	/**
	 * Tells the activity that this page's show or hide has ended.
	 */
	protected void onShowHideAnimationFinished() {
		getActivity().onLoadViewFinished();
	}
	
	/**
	 * A page without animations finishes at once.
	 */
	public void onStartShowAnimation(boolean reverseAnimation, int startOff) {
		onShowHideAnimationFinished();
	}
	
	public void onStartHideAnimation(boolean reverseAnimation, int startOff) {
		onShowHideAnimationFinished();
	}
	
	public void onBatteryInfoUpdated() {}
	
	public void onResume() {
		isLive = true;
	}
	
	public void onPause() {
		isLive = false;
	}
	
	public boolean isLive() {
		return isLive;
	}
	
	public void onDestroy() {}
	
	/**
	 * Returns true when the page handled the back key; false lets the activity close.
	 */
	public boolean onBackPressed() {
		return false;
	}
}
