/*
 * Builds a settings screen in code. The constructor scales the margins, adds an optional title bar
 * and a ScrollView that holds a vertical list, and attaches the whole root to the given parent at
 * once. The add methods append rows in call order, and each row object is kept in items so that
 * onPause, onResume and release reach it. Rows report back through onSwitchButtonChanged,
 * onSimpleItemClick and onSingleChoice, which forward to the callback while it is set. release
 * clears the callback, nulls the list and detaches the root, so later events are dropped and no
 * add call may follow it.
 */
package com.drabevik.controls.settings;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.StateSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.lanrano.helper.Res;
import com.drabevik.controls.settings.items.BaseSettingsItem;
import com.drabevik.controls.settings.items.SimpleClickItemWithLeftRightIcons;
import com.drabevik.controls.settings.items.SwitchButtonItem;
import com.drabevik.controls.switches.ISwitchShape;

import java.util.ArrayList;

/**
 * Lays a title bar and a scrolling list of settings rows into a parent. Rows report to the
 * callback by their ids.
 */
public class MPSettingsUI implements View.OnClickListener {

	/**
	 * getRes is called once, in the constructor, and its Res scales every size on the screen.
	 */
	public interface IMPSettingsCallback {
		public Res getRes();
		public void onTitleClick(View view);
		public void onMainButtonClick();
		public void onSimpleItemClick(int id);
		public void onSwitchButtonChanged(int id, boolean checked);
		public void onSingleChoice(int ID, int item, IMPSettingsValue callerSettingsValue);
	}

	/**
	 * Passed along with a single-choice pick so the receiver can change the row's shown value
	 * text.
	 */
	public interface IMPSettingsValue {
		public void setValueText(String txt);
	}

	/**
	 * Sizes are unscaled (Res scales them); defaultMargin and defaultMarginHalf are set in px from
	 * textMargin when the UI is built.
	 */
	public static class Options {
		public int titleId, titleIcon, titleRightIcon;
		public String titleText;
		public Typeface typeface, titleTypeFace;
		/**
		 * These are unscaled; if Res.s doubled values, textMargin 10 would give defaultMargin 20
		 * px and defaultMarginHalf 10 px.
		 */
		public int textMargin = 10, titleTextSize = 21;
		public int titleBackgroundColor, titleBgrPressedColor;
		public int rowTextColorKey = 0xff000000, rowTextColorValue = 0xff808080, rowTextColorDisabled = 0xff808080;
		public int rowTextSize = 18, rowSeparatorColor, rowSelectorColor, rowTextOffsetH;
		/**
		 * isScrollViewContentMatchParent makes the list fill the scroll view's width instead of
		 * wrapping its rows, which are otherwise centred by CENTER_HORIZONTAL.
		 */
		public boolean isScrollViewContentMatchParent, useMaterial;
		/**
		 * The constructor overwrites both, so values set here beforehand are lost.
		 */
		public int defaultMargin, defaultMarginHalf;

		/**
		 * Icons of 0 or less are left out; the right icon is the main button.
		 */
		public Options setTitle(int id, String text, int icon, int rightIcon) {
			// Returns this so calls can be chained; the bar is built only when text is non-null.
			titleId = id;
			titleText = text;
			titleIcon = icon;
			titleRightIcon = rightIcon;
			return this;
		}
	}

	/**
	 * Fixed id for the right title icon; onClick uses it to tell the main button from the title
	 * bar, so no other clickable view here may share it.
	 */
	private static final int ID_MAIN_BUTTON = 0x7ffffff0;

	private Context ctx;
	private IMPSettingsCallback callback;
	private final Options options;
	private final Res res;
	private LinearLayout root, list;
	/**
	 * Holds only rows added through addItem; separators are not in it and get no lifecycle calls.
	 */
	private final ArrayList<BaseSettingsItem> items = new ArrayList<BaseSettingsItem>();

	public MPSettingsUI(Context ctx, ViewGroup parent, IMPSettingsCallback callback, Options options) {
		this.ctx = ctx;
		this.callback = callback;
		this.options = options;
		// Res comes from the callback during construction, so the callback must already be able to
		// supply it.
		this.res = callback.getRes();
		// Must run before createTitle, which reads the px margins.
		options.defaultMargin = res.s(options.textMargin);
		options.defaultMarginHalf = options.defaultMargin / 2;

		root = new LinearLayout(ctx);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		// Without title text no bar is made, and the title id and icons go unused.
		if(options.titleText != null) root.addView(createTitle());

		ScrollView scroll = new ScrollView(ctx);
		// Height 0 with weight 1 lets the scroll view take all the height left below the title.
		scroll.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
		list = new LinearLayout(ctx);
		list.setOrientation(LinearLayout.VERTICAL);
		ScrollView.LayoutParams lp = new ScrollView.LayoutParams(
				options.isScrollViewContentMatchParent ? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		lp.gravity = Gravity.CENTER_HORIZONTAL;
		list.setLayoutParams(lp);
		scroll.addView(list);
		root.addView(scroll);
		// The root is attached at once, so rows appear on screen as they are added.
		parent.addView(root);
	}

	private View createTitle() {
		LinearLayout title = new LinearLayout(ctx);
		title.setId(options.titleId);
		title.setOrientation(LinearLayout.HORIZONTAL);
		title.setGravity(Gravity.CENTER_VERTICAL);
		// Only the left side gets padding; the right button brings its own.
		title.setPadding(options.defaultMarginHalf, 0, 0, 0);
		title.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		StateListDrawable bg = new StateListDrawable();
		bg.addState(new int[] { android.R.attr.state_pressed }, new ColorDrawable(options.titleBgrPressedColor));
		bg.addState(StateSet.WILD_CARD, new ColorDrawable(options.titleBackgroundColor));
		Res.setBG(title, bg);
		// The whole bar takes clicks, and onClick hands the bar itself to onTitleClick.
		title.setOnClickListener(this);

		TextView tv = new TextView(ctx);
		tv.setText(options.titleText);
		tv.setTextColor(0xffffffff);
		if(options.titleTypeFace != null) tv.setTypeface(options.titleTypeFace);
		res.ts(tv, options.titleTextSize);
		tv.setPadding(0, options.defaultMargin, 0, options.defaultMargin);
		tv.setGravity(Gravity.CENTER_VERTICAL);
		// Icon ids of 0 or below leave the text without a left drawable.
		if(options.titleIcon > 0) {
			tv.setCompoundDrawablesWithIntrinsicBounds(res.getDrawable(options.titleIcon), null, null, null);
			tv.setCompoundDrawablePadding(options.defaultMarginHalf);
		}
		// Width 0 with weight 1 lets the text fill the bar up to the right button.
		tv.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
		title.addView(tv);

		if(options.titleRightIcon > 0) {
			ImageView main = new ImageView(ctx);
			main.setId(ID_MAIN_BUTTON);
			main.setImageDrawable(res.getDrawable(options.titleRightIcon));
			main.setPadding(options.defaultMargin, 0, options.defaultMargin, 0);
			Res.setBG(main, BaseSettingsItem.getSelectorDrawable(options.titleBgrPressedColor));
			main.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
			main.setOnClickListener(this);
			title.addView(main);
		}
		return title;
	}

	@Override
	public void onClick(View view) {
		// After release the callback is null, so late clicks are ignored.
		if(callback == null) return;
		// Any other view that reaches here is the title bar.
		if(view.getId() == ID_MAIN_BUTTON) callback.onMainButtonClick();
		else callback.onTitleClick(view);
	}

	public void addSwitchButtonItem(int id, CharSequence key, ISwitchShape shape, boolean value) {
		SwitchButtonItem item = new SwitchButtonItem(id, this);
		// The row's view is made first, then stored and attached by addItem.
		addItem(item, item.createView(0, key, shape, value));
	}

	/**
	 * Returns the row so hideShowMoreAppsNewIndicator can later toggle its badge.
	 */
	public View addMoreAppsViewWithLeftRightIcons(int id, String indicatorText, String text,
			int iconLeft, int iconMid, int iconRight, int iconLeft2, boolean showIndicator) {
		SimpleClickItemWithLeftRightIcons item = new SimpleClickItemWithLeftRightIcons(id, this);
		View v = item.createView(iconLeft, iconMid, iconRight, indicatorText, text, iconLeft2, showIndicator);
		addItem(item, v);
		return v;
	}

	public void addSimpleClickItem(int id, String text) {
		SimpleClickItem item = new SimpleClickItem(id, this);
		addItem(item, item.createView(text));
	}

	public void addRowSeparator() {
		View v = new View(ctx);
		// Math.max keeps the line at least 1 px high when the scaled 1 rounds down to 0.
		v.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Math.max(1, res.s(1))));
		Res.setBG(v, new ColorDrawable(options.rowSeparatorColor));
		list.addView(v);
	}

	/**
	 * Keeps items and the list's children in the same order.
	 */
	private void addItem(BaseSettingsItem item, View view) {
		items.add(item);
		list.addView(view);
	}

	/**
	 * Shows or hides the "new" badge of a row made by addMoreAppsViewWithLeftRightIcons.
	 */
	public static void hideShowMoreAppsNewIndicator(View row, boolean show) {
		// findViewById searches the row and its children; a row without the badge is left as it
		// is.
		View v = row.findViewById(SimpleClickItemWithLeftRightIcons.ID_NEW_INDICATOR_VIEW);
		// INVISIBLE rather than GONE keeps the badge's space, so the row's layout does not shift.
		if(v != null) v.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
	}

	/**
	 * The list runs no animation of its own, so rows always take clicks.
	 */
	public boolean isInAnimation() {
		return false;
	}

	public void onPause() {
		for(BaseSettingsItem item : items) item.onPause();
	}

	public void onResume() {
		for(BaseSettingsItem item : items) item.onResume();
	}

	public void release() {
		// Rows are released while their builder link still works, before the views and callback
		// are dropped; a second release finds items empty and root null and does nothing.
		for(BaseSettingsItem item : items) item.release();
		items.clear();
		// The parent is looked up from the root, so this works even if the root was moved
		// elsewhere.
		if(root != null && root.getParent() != null) ((ViewGroup) root.getParent()).removeView(root);
		root = null;
		list = null;
		callback = null;
	}

	public Context getContext() {
		return ctx;
	}

	public Options getOptions() {
		return options;
	}

	public Res getRes() {
		return res;
	}

	/**
	 * These three are how rows report back; each one drops the event once release has cleared the
	 * callback.
	 */
	public void onSwitchButtonChanged(int id, boolean checked) {
		if(callback != null) callback.onSwitchButtonChanged(id, checked);
	}

	public void onSimpleItemClick(int id) {
		if(callback != null) callback.onSimpleItemClick(id);
	}

	public void onSingleChoice(int id, int item, IMPSettingsValue value) {
		if(callback != null) callback.onSingleChoice(id, item, value);
	}

	/**
	 * A single text row whose click reports its id through onSimpleItemClick.
	 */
	private static class SimpleClickItem extends BaseSettingsItem {

		SimpleClickItem(int id, MPSettingsUI builder) {
			super(id, builder);
		}

		View createView(CharSequence text) {
			LinearLayout layout = createRowLayout();
			layout.addView(createTextView(0, text, true));
			return layout;
		}

		@Override
		protected void onClickPerformed(View view) {
			// builder is the MPSettingsUI the row was made with, so this reaches the callback only
			// while it is set.
			builder.onSimpleItemClick(id);
		}
	}
}
