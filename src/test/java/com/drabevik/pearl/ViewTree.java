/*
 * Static helpers for Robolectric tests. idle and waitFor drive the paused main looper, with real
 * sleeps in waitFor giving background threads time to post back. all and find walk a view tree
 * depth first, parent before children.
 */
package com.drabevik.pearl;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Walks the view tree and runs the main looper, for the screen tests. */
public final class ViewTree {

	private ViewTree() {
	}

	public static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** Background loads post back to the main looper: run it until cond holds. */
	public static void waitFor(BooleanSupplier cond) throws InterruptedException {
		// At most 250 rounds of 20 ms real sleep plus 20 ms of looper time, about 5 s of each,
		// before the final check fails the test.
		for(int x = 0; x < 250 && !cond.getAsBoolean(); x++) {
			Thread.sleep(20);
			idle(20);
		}
		assertTrue(cond.getAsBoolean());
	}

	public static <T> List<T> all(View v, Class<T> type, List<T> out) {
		// A match is added before its children; out is returned so a fresh list can be passed
		// inline.
		if(type.isInstance(v)) out.add(type.cast(v));
		if(v instanceof ViewGroup)
			for(int x = 0; x < ((ViewGroup) v).getChildCount(); x++) all(((ViewGroup) v).getChildAt(x), type, out);
		return out;
	}

	/** The first view of the type, depth first. */
	public static <T> T find(View v, Class<T> type) {
		if(type.isInstance(v)) return type.cast(v);
		if(v instanceof ViewGroup)
			for(int x = 0; x < ((ViewGroup) v).getChildCount(); x++) {
				T t = find(((ViewGroup) v).getChildAt(x), type);
				if(t != null) return t;
			}
		return null;
	}
}
