package com.lanrano.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.drabevik.pearl.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class HelpersTest {

	private Context ctx() {
		return RuntimeEnvironment.getApplication();
	}

	@Test
	public void olderScreenInfoGivesDensityBucketIndex() {
		RuntimeEnvironment.setQualifiers("ldpi");
		com.lanrano.info.ScreenInfo.init(ctx(), null);
		assertEquals(1, com.lanrano.info.ScreenInfo.getDpi());

		RuntimeEnvironment.setQualifiers("tvdpi");
		com.lanrano.info.ScreenInfo.init(ctx(), null);
		assertEquals(3, com.lanrano.info.ScreenInfo.getDpi());

		RuntimeEnvironment.setQualifiers("xxhdpi");
		com.lanrano.info.ScreenInfo.init(ctx(), null);
		assertEquals(6, com.lanrano.info.ScreenInfo.getDpi());
		assertEquals(30, com.lanrano.info.ScreenInfo.s(10));
	}

	@Test
	@Config(qualifiers = "xlarge-land-hdpi")
	public void screenInfoReadsDpiSizeAndNextBucket() {
		ScreenInfo.init(ctx());
		assertEquals(240, ScreenInfo.getDpi());
		assertEquals(4, ScreenInfo.getSize());
		assertTrue(ScreenInfo.isTablet());
		assertEquals(320, ScreenInfo.getNextDpi(240));
		assertEquals(240, ScreenInfo.getNextDpi(213));
		assertEquals(15, ScreenInfo.s(10));
	}

	@Test
	@Config(qualifiers = "mdpi")
	public void resScalesSizesByItsDensity() {
		Res own = new Res(ctx(), 0);
		Res hdpi = new Res(ctx(), 240);
		assertEquals(10, own.s(10));
		assertEquals(15, hdpi.s(10));
		assertEquals(32, hdpi.getDrawable(R.drawable.arrow_back).getIntrinsicHeight());
	}

	@Test
	public void versionedPrefsAreKeptApartFromTheAppPrefs() {
		Prefs.commit(Prefs.getVer(ctx()).edit().putInt("isScreenSquare", 1), false);
		assertEquals(1, Prefs.getVer(ctx()).getInt("isScreenSquare", -1));
		assertFalse(Prefs.get(ctx()).contains("isScreenSquare"));
	}
}
