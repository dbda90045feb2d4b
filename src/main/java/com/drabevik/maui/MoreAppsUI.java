/*
 * Builds the more-apps page lazily. attachMoreAppsView only wires a click; openPage then creates a
 * full-size page in parent with a title bar and a scrolling list, marks new apps as seen, and may
 * cover the list with a wait screen while an ad loads. fillList rebuilds the list from the
 * MPMoreApps loader whenever data, images or an error arrive and on resume, so install states and
 * icons stay current. onBackPressed tears the page down; release also unhooks it from the builder
 * and callback, after which the page can no longer open.
 */
package com.drabevik.maui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.util.StateSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.lanrano.helper.Res;
import com.drabevik.controls.settings.items.BaseSettingsItem;
import com.drabevik.moreapps.AppData;
import com.drabevik.moreapps.MoreApps;

/**
 * The more-apps page: a row of another view opens it over the parent, with a title (back icon and
 * a right action) and the app list, each app with its icon, name, text and an Open, Free or View
 * button.
 */
public class MoreAppsUI implements View.OnClickListener {

	/**
	 * getRes is read once in the constructor; the other methods report title, right-action and
	 * new-apps events to the host.
	 */
	public interface IMoreAppsCallback {
		public Res getRes();
		/**
		 * Asked before the page opens; false keeps it closed.
		 */
		public boolean allowMoreAppsAnimationStart();
		public void onHasNewAppsChange(boolean hasNewApps);
		public void onTitleClick();
		public void onRightActionClick();
	}

	/**
	 * Sizes are unscaled (Res scales them) except itemBtnInset (px).
	 */
	public static class Options {
		public int titleIcon, titleTextSize = 21, titleBgrColor, titleBgrPressedColor;
		public String titleText;
		/**
		 * Left null, the title gets no right action.
		 */
		public Drawable titleRightActionDrawable;
		public Typeface titleTypeface, itemTitleTypeface, itemTextTypeface;
		public int defaultMargin = 10, bgrColor, itemSeparatorColor, itemSelectorDrawableColor;
		public int itemTitleSize = 18, itemTextSize = 14, itemTextColor = 0xff808080;
		public int itemBtnTextSize = 15, itemBtnCornerRadius, itemBtnInset;
		/**
		 * itemBtnInstalledGradient colours the Open buttons and itemBtnStoreGradient the Free and
		 * Buy ones; a null itemIconBackground leaves icons without a background.
		 */
		public int[] itemIconBackground, itemBtnInstalledGradient, itemBtnStoreGradient;
		/**
		 * Open is used for installed apps, Free for price 0 and Buy for the rest; the error text
		 * doubles as a link to the contact URL.
		 */
		public String moreAppsTextOpen, moreAppsTextFree, moreAppsTextBuy, moreAppsTextError;
	}

	/**
	 * Icon side before scaling, used for both width and height.
	 */
	private static final int ICON_SIZE = 48;
	/**
	 * These ids only tell the title text, right action and error text apart in onClick.
	 */
	private static final int ID_TITLE = 1, ID_RIGHT_ACTION = 2, ID_ERROR = 3;

	private MPMoreApps builder;
	private ViewGroup parent;
	private IMoreAppsCallback callback;
	private Options options;
	private Res res;
	/**
	 * Kept so that opening the page clears the new mark once and notifies the host.
	 */
	private boolean hasNewApps;

	private FrameLayout page;
	private LinearLayout list;
	/**
	 * Non-null only while the wait screen covers the list.
	 */
	private View waitScreen;

	MoreAppsUI(MPMoreApps builder, ViewGroup parent, IMoreAppsCallback callback) {
		this.builder = builder;
		this.parent = parent;
		this.callback = callback;
		res = callback.getRes();
	}

	public void attachMoreAppsView(View view, boolean hasNewApps, Options options) {
		// options must be set here before the first click, because openPage and the view builders
		// read it.
		this.options = options;
		this.hasNewApps = hasNewApps;
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openPage();
			}
		});
	}

	public void setHasNewApps(boolean hasNewApps) {
		this.hasNewApps = hasNewApps;
		// The host hears of every change, including the false set when the page opens.
		if(callback != null) callback.onHasNewAppsChange(hasNewApps);
	}

	/**
	 * True when the page was open and is closed now.
	 */
	public boolean onBackPressed() {
		// With nothing to close, the caller handles back itself.
		if(page == null) return false;
		parent.removeView(page);
		// Dropping the references lets the next open rebuild everything, and makes onResume and
		// onDataChanged skip while the page is closed.
		page = null;
		list = null;
		waitScreen = null;
		return true;
	}

	public void closeWaitScreen() {
		// With no wait screen or no open page, this only clears the field.
		if(waitScreen != null && page != null) page.removeView(waitScreen);
		waitScreen = null;
	}

	public void onPause() {
	}

	/**
	 * Apps may have been installed meanwhile, so the buttons are made again.
	 */
	public void onResume() {
		if(page != null) fillList(false);
	}

	public void release() {
		// Closes any open page first so its views leave the parent.
		onBackPressed();
		// The builder forgets this page only if it is still the current one.
		if(builder != null) builder.onUIReleased(this);
		builder = null;
		callback = null;
	}

	void onDataChanged(boolean error) {
		if(page != null) fillList(error);
	}

	private void openPage() {
		// An open page is not opened twice, a released page or one without a loader cannot open,
		// and the host may refuse.
		if(page != null || builder == null || builder.getMoreApps() == null
				|| !callback.allowMoreAppsAnimationStart()) return;

		page = new FrameLayout(parent.getContext());
		page.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		// Clickable, so touches on the page do not fall through to the views under it in parent.
		page.setClickable(true);
		Res.setBG(page, new ColorDrawable(options.bgrColor));

		LinearLayout content = new LinearLayout(parent.getContext());
		content.setOrientation(LinearLayout.VERTICAL);
		content.addView(createTitle());
		ScrollView scroll = new ScrollView(parent.getContext());
		scroll.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
		list = new LinearLayout(parent.getContext());
		list.setOrientation(LinearLayout.VERTICAL);
		scroll.addView(list, new ScrollView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		content.addView(scroll);
		page.addView(content, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		// Added as the last child of parent; in a stacking parent such as a FrameLayout it draws
		// above the rest.
		parent.addView(page);

		// Only notifies when there was a mark; the loader's marks are cleared on every open
		// anyway.
		if(hasNewApps) setHasNewApps(false);
		builder.onNewAppsSeen();
		// The list is filled before the wait screen is added, so the wait screen covers it.
		fillList(false);

		// askForAds may start an ad; the wait screen then blocks the page until closeWaitScreen is
		// called.
		if(builder.askForAds()) {
			FrameLayout wait = new FrameLayout(parent.getContext());
			// Clickable, so the list under the wait screen gets no touches.
			wait.setClickable(true);
			Res.setBG(wait, new ColorDrawable(options.bgrColor));
			wait.addView(new ProgressBar(parent.getContext()),
					new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
			page.addView(wait, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			waitScreen = wait;
		}
	}

	private View createTitle() {
		LinearLayout title = new LinearLayout(parent.getContext());
		title.setOrientation(LinearLayout.HORIZONTAL);
		title.setGravity(Gravity.CENTER_VERTICAL);
		title.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		StateListDrawable bg = new StateListDrawable();
		bg.addState(new int[] { android.R.attr.state_pressed }, new ColorDrawable(options.titleBgrPressedColor));
		bg.addState(StateSet.WILD_CARD, new ColorDrawable(options.titleBgrColor));
		Res.setBG(title, bg);

		// m is the scaled margin; the title text gets half of it on the left and all of it above
		// and below.
		int m = res.s(options.defaultMargin);
		TextView tv = new TextView(parent.getContext());
		tv.setId(ID_TITLE);
		tv.setText(options.titleText);
		tv.setTextColor(0xffffffff);
		if(options.titleTypeface != null) tv.setTypeface(options.titleTypeface);
		res.ts(tv, options.titleTextSize);
		tv.setGravity(Gravity.CENTER_VERTICAL);
		tv.setPadding(m / 2, m, 0, m);
		if(options.titleIcon > 0) {
			tv.setCompoundDrawablesWithIntrinsicBounds(res.getDrawable(options.titleIcon), null, null, null);
			tv.setCompoundDrawablePadding(m / 2);
		}
		// The text carries ID_TITLE, so its clicks reach onTitleClick.
		tv.setOnClickListener(this);
		tv.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
		title.addView(tv);

		if(options.titleRightActionDrawable != null) {
			ImageView action = new ImageView(parent.getContext());
			action.setId(ID_RIGHT_ACTION);
			action.setImageDrawable(options.titleRightActionDrawable);
			action.setPadding(m, 0, m, 0);
			Res.setBG(action, BaseSettingsItem.getSelectorDrawable(options.titleBgrPressedColor));
			action.setOnClickListener(this);
			title.addView(action, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
		}
		return title;
	}

	/**
	 * The apps when the list is there, a wait circle while it loads, the error text when it failed.
	 */
	private void fillList(boolean error) {
		// Every call starts from an empty list, so rows are remade with the current install state
		// and images.
		list.removeAllViews();
		MoreApps ma = builder.getMoreApps();
		// Items are read only once the data is ready; before that apps stays null.
		AppData[] apps = ma.isDataReady() ? ma.getItems() : null;

		if(apps == null) {
			// A list that came and is empty or unreadable counts as an error too.
			if(error || ma.isDataReady()) {
				TextView tv = new TextView(parent.getContext());
				tv.setId(ID_ERROR);
				tv.setText(options.moreAppsTextError);
				tv.setTextColor(options.itemTextColor);
				res.ts(tv, options.itemTitleSize);
				tv.setGravity(Gravity.CENTER);
				int m = res.s(options.defaultMargin);
				tv.setPadding(m, m, m, m);
				// Tapping the error text opens the contact URL through onClick.
				tv.setOnClickListener(this);
				list.addView(tv, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			}else{
				list.addView(new ProgressBar(parent.getContext()),
						new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
				// Every fill made while data is not ready asks for another load, for example each
				// onResume of an open page; the result comes back through MPMoreApps.onDataLoaded.
				ma.loadData(builder);
			}
			return;
		}

		// Each app gets a row followed by a separator line, so the list ends with a separator.
		for(AppData app : apps) {
			list.addView(createRow(ma, app));
			View line = new View(parent.getContext());
			Res.setBG(line, new ColorDrawable(options.itemSeparatorColor));
			list.addView(line, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Math.max(1, res.s(1))));
		}
		// Images are requested after the rows exist; when they arrive, onImagesLoaded refills the
		// list with them.
		if(!ma.hasImages()) ma.loadImages(builder);
	}

	private View createRow(final MoreApps ma, final AppData app) {
		// Install state is fixed when the row is built; onResume rebuilds the rows to refresh it.
		final boolean installed = ma.packageExists(app.packageName);
		int m = res.s(options.defaultMargin);

		LinearLayout row = new LinearLayout(parent.getContext());
		row.setOrientation(LinearLayout.HORIZONTAL);
		row.setGravity(Gravity.CENTER_VERTICAL);
		row.setPadding(m, m, m, m);
		row.setTag(app.packageName);
		Res.setBG(row, BaseSettingsItem.getSelectorDrawable(options.itemSelectorDrawableColor));

		ImageView icon = new ImageView(parent.getContext());
		icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
		Bitmap b = ma.getImageForPackage(app.packageName);
		// Without a loaded image the icon stays empty until a later fill.
		if(b != null) icon.setImageBitmap(b);
		if(options.itemIconBackground != null)
			Res.setBG(icon, new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, options.itemIconBackground));
		row.addView(icon, new LinearLayout.LayoutParams(res.s(ICON_SIZE), res.s(ICON_SIZE)));

		LinearLayout texts = new LinearLayout(parent.getContext());
		texts.setOrientation(LinearLayout.VERTICAL);
		texts.setPadding(m, 0, m, 0);
		texts.addView(createText(app.name, 0xffffffff, options.itemTitleSize, options.itemTitleTypeface));
		texts.addView(createText(app.desc, options.itemTextColor, options.itemTextSize, options.itemTextTypeface));
		row.addView(texts, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

		// For example, an app that is not installed and has price 0 shows moreAppsTextFree; an
		// installed one shows moreAppsTextOpen whatever its price.
		TextView btn = createText(installed ? options.moreAppsTextOpen
				: app.price == 0 ? options.moreAppsTextFree : options.moreAppsTextBuy,
				0xffffffff, options.itemBtnTextSize, options.itemTextTypeface);
		GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
				installed ? options.itemBtnInstalledGradient : options.itemBtnStoreGradient);
		// The radius is scaled like the other sizes, while itemBtnInset is used as px unchanged.
		gd.setCornerRadius(res.s(options.itemBtnCornerRadius));
		Res.setBG(btn, new InsetDrawable(gd, options.itemBtnInset));
		btn.setPadding(m, m / 2, m, m / 2);
		row.addView(btn);

		// One listener serves both the row and its button, so either tap opens the app or goes to
		// the provider's market page.
		View.OnClickListener open = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(installed) ma.openApplication(app.packageName);
				else builder.getProvider().openMarketPage(app.packageName, app.packageName, app.packageName);
			}
		};
		row.setOnClickListener(open);
		btn.setOnClickListener(open);
		return row;
	}

	private TextView createText(String text, int color, int size, Typeface tf) {
		TextView tv = new TextView(parent.getContext());
		tv.setText(text);
		tv.setTextColor(color);
		res.ts(tv, size);
		if(tf != null) tv.setTypeface(tf);
		return tv;
	}

	@Override
	public void onClick(View view) {
		// A released page ignores clicks.
		if(callback == null) return;
		switch(view.getId()) {
		case ID_TITLE:
			callback.onTitleClick();
			break;
		case ID_RIGHT_ACTION:
			callback.onRightActionClick();
			break;
		case ID_ERROR:
			// The provider's contact URL is opened with ACTION_VIEW from the parent's context.
			Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(builder.getProvider().getContactUrl()));
			parent.getContext().startActivity(i);
			break;
		}
	}
}
