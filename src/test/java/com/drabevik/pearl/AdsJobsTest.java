/*
 * Checks how MainActivity joins ad consent, the bottom banner and the interstitial. A local
 * more-apps server gives the settings page something to load. Each launch idles so consent and ad
 * loads settle, and views are found by type or by label text. Static state (the failing-load
 * switch and the battery service instance) is reset after every test so one test's state never
 * leaks into the next.
 */
package com.drabevik.pearl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.drabevik.pearl.ViewTree.all;
import static com.drabevik.pearl.ViewTree.find;
import static com.drabevik.pearl.ViewTree.idle;

import android.app.Dialog;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.drabevik.mpservice.MPService;
import com.drabevik.moreapps.MoreApps;
import com.drabevik.pearl.views.Controller;
import com.drabevik.pearl.views.Settings;
import com.example.adnetwork.PlainAds;
import com.example.appserver.MoreAppsServer;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.UserMessagingPlatform;
import com.lanrano.ads.AdsManager;
import com.lanrano.ads.BaseAd;
import com.lanrano.helper.Prefs;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;

/** Consent, banner and interstitial as MainActivity joins them, with the stand-in ad network and consent SDK. */
@RunWith(RobolectricTestRunner.class)
public class AdsJobsTest {

	/**
	 * Id of the more-apps row in the settings page; tapping it brings up the interstitial.
	 */
	private static final int ID_MORE_APPS = 155;

	private MoreAppsServer server;
	private ActivityController<MainActivity> ac;

	@Before
	public void setUp() throws Exception {
		// Port 0 lets the server take any free port. Its URL is stored under MoreApps.KEY_URL
		// before any launch, so the activity reads it at start.
		server = MoreAppsServer.start(0, new File(MoreAppsServer.DEFAULT_DATA));
		Prefs.get(RuntimeEnvironment.getApplication()).edit().putString(MoreApps.KEY_URL, server.getUrl()).commit();
	}

	@After
	public void tearDown() {
		// failLoads is static, so without this reset a test that sets it would make loads fail in
		// every later test.
		PlainAds.failLoads = false;
		server.stop();
		// The in-process battery service outlives the activity, as in a real process; the next
		// test starts in a new one.
		if(MPService.serviceInstance != null) {
			MPService.serviceInstance.onDestroy();
			MPService.serviceInstance = null;
		}
	}

	private MainActivity launch() {
		ac = Robolectric.buildActivity(MainActivity.class).setup();
		// Half a second of idling lets consent, the banner load and its slide-in finish before any
		// check.
		idle(500);
		return ac.get();
	}

	private static Controller controller(MainActivity a) {
		return find(a.getWindow().getDecorView(), Controller.class);
	}

	private static BaseAd banner(MainActivity a) {
		return find(a.getWindow().getDecorView(), BaseAd.class);
	}

	/**
	 * Finds the TextView whose whole text equals text and climbs to the nearest ancestor that
	 * takes clicks, the view a tap must reach. Returns null when no label matches.
	 */
	private static View textRow(View root, String text) {
		for(TextView t : all(root, TextView.class, new ArrayList<TextView>()))
			if(text.equals(t.getText().toString())) {
				View v = t;
				while(!v.hasOnClickListeners()) v = (View) v.getParent();
				return v;
			}
		return null;
	}

	private static Settings openSettings(MainActivity a) {
		// Opens from origin 0,0, then idles a second so the page has finished opening and is in
		// the tree.
		controller(a).showSettings(0, 0);
		idle(1000);
		return find(a.getWindow().getDecorView(), Settings.class);
	}

	private static void assertBannerIn(MainActivity a) {
		BaseAd b = banner(a);
		assertEquals(View.VISIBLE, b.getVisibility());
		// A y of 0, within 0.01, means the slide-in has ended at its resting place.
		assertEquals(0f, b.getY(), 0.01f);
		assertTrue(b.isLive());
	}

	@Test
	public void consentIsAskedAtStartAndAgainFromSettings() {
		MainActivity a = launch();
		// The form was shown once and has been agreed to.
		assertEquals(1, ShadowDialog.getShownDialogs().size());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED,
				UserMessagingPlatform.getConsentInformation(a).getPrivacyOptionsRequirementStatus());
		assertTrue(a.canChangeConsent());
		// Both managers have the consent: the banner is in, and an interstitial load does not fail at once.
		assertBannerIn(a);
		// True means the interstitial load was started rather than refused. The latest dialog is
		// then dismissed so nothing covers the settings page.
		assertTrue(a.initializeAds());
		idle(100);
		ShadowDialog.getLatestDialog().dismiss();
		idle(100);

		Settings s = openSettings(a);
		View gdpr = textRow(s, "GDPR Consent");
		assertNotNull(gdpr);
		// Counting before the tap shows the GDPR row opens exactly one new consent dialog, which
		// has closed after idling.
		int shown = ShadowDialog.getShownDialogs().size();
		gdpr.performClick();
		assertEquals(shown + 1, ShadowDialog.getShownDialogs().size());
		idle(100);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		// The banner dropped under the old consent comes back when settings close.
		assertNull(banner(a));
		controller(a).hideSettings();
		idle(1000);
		assertBannerIn(a);
	}

	@Test
	public void bannerSlidesInAndGivesWayToSettingsAndCharts() {
		MainActivity a = launch();
		Controller c = controller(a);
		BaseAd b = banner(a);
		assertEquals("Ad", find(b, TextView.class).getText().toString());
		View ads = find(c, AdsManager.class);
		// The ad strip's bottom equals the controller's height, so the banner sits on the bottom
		// edge.
		assertEquals(c.getHeight(), ads.getBottom());
		assertBannerIn(a);

		openSettings(a);
		// Settings and charts each hide the banner with GONE. Closing them brings it back in the
		// state assertBannerIn checks.
		assertEquals(View.GONE, b.getVisibility());
		c.hideSettings();
		idle(1000);
		assertBannerIn(a);

		c.showCharts(0, 0);
		idle(1000);
		assertEquals(View.GONE, b.getVisibility());
		c.hideCharts();
		idle(1000);
		assertBannerIn(a);

		// Pausing stops the same BaseAd from being live, and resuming makes it live again.
		ac.pause();
		assertFalse(b.isLive());
		ac.resume();
		assertTrue(b.isLive());
	}

	/** Opens the more-apps page the first time and returns its wait screen. */
	private static ProgressBar openMoreApps(MainActivity a) {
		// Opens settings as openSettings does and taps the more-apps row. Returns the first
		// ProgressBar in the decor, or null.
		openSettings(a).findViewById(ID_MORE_APPS).performClick();
		return find(a.getWindow().getDecorView(), ProgressBar.class);
	}

	@Test
	public void moreAppsShowsTheInterstitialAndTheWaitScreenClosesAfterItOrAFailure() {
		MainActivity a = launch();
		int shown = ShadowDialog.getShownDialogs().size();
		assertNotNull(openMoreApps(a));
		idle(100);
		// The interstitial is a dialog with a Close row, and the wait screen stays behind it until
		// it closes.
		Dialog ad = ShadowDialog.getLatestDialog();
		assertEquals(shown + 1, ShadowDialog.getShownDialogs().size());
		assertTrue(ad.isShowing());
		assertNotNull(textRow(ad.getWindow().getDecorView(), "Close"));
		assertNotNull(find(a.getWindow().getDecorView(), ProgressBar.class));
		textRow(ad.getWindow().getDecorView(), "Close").performClick();
		idle(100);
		assertFalse(ad.isShowing());
		assertNull(find(a.getWindow().getDecorView(), ProgressBar.class));
		// The first activity is torn down fully, so only one MainActivity is alive for the failing
		// run.
		ac.pause().stop().destroy();

		PlainAds.failLoads = true;
		MainActivity b = launch();
		shown = ShadowDialog.getShownDialogs().size();
		assertNotNull(openMoreApps(b));
		idle(100);
		// With every load failing, no dialog is added and the wait screen is gone after idling, so
		// a failed load does not leave the page waiting.
		assertEquals(shown, ShadowDialog.getShownDialogs().size());
		assertNull(find(b.getWindow().getDecorView(), ProgressBar.class));
	}
}
