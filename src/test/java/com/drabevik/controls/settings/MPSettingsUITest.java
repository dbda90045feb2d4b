/*
 * Checks a single-choice settings row. Tapping the row opens a list dialog, and picking an entry
 * reports the row id and item index to the MPSettingsUI callback and closes the dialog. The value
 * text the callback sets then appears in the row.
 */
package com.drabevik.controls.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.drabevik.controls.settings.items.SingleChoiceItem;
import com.lanrano.helper.Res;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MPSettingsUITest {

	/**
	 * Id and item index from the last onSingleChoice call; -1 means no call yet.
	 */
	private final int[] choice = { -1, -1 };

	/**
	 * Builds the settings UI in parent with a callback that ignores every event except the single
	 * choice. It records that choice and answers it by setting the row's value text.
	 */
	private MPSettingsUI build(Activity a, FrameLayout parent) {
		final Res res = new Res(a, 0);
		return new MPSettingsUI(a, parent, new MPSettingsUI.IMPSettingsCallback() {
			@Override public Res getRes() { return res; }
			@Override public void onTitleClick(View view) {}
			@Override public void onMainButtonClick() {}
			@Override public void onSimpleItemClick(int id) {}
			@Override public void onSwitchButtonChanged(int id, boolean checked) {}
			@Override public void onSingleChoice(int id, int item, MPSettingsUI.IMPSettingsValue value) {
				choice[0] = id;
				choice[1] = item;
				// The test later reads this text from the row, which shows the value handle writes
				// back into the view that was tapped.
				value.setValueText("Fahrenheit");
			}
		}, new MPSettingsUI.Options().setTitle(1, "Settings", 0, -1));
	}

	@Test
	public void singleChoiceRowReportsTheChoiceAndShowsItsValue() {
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		FrameLayout parent = new FrameLayout(a);
		a.setContentView(parent);
		MPSettingsUI ui = build(a, parent);

		SingleChoiceItem item = new SingleChoiceItem(7, "Unit", ui,
				new String[] { "Celsius", "Fahrenheit" }, null, 0);
		View row = item.createView(0, "Temperature unit", "Celsius");
		parent.addView(row);

		// performClick runs the row's listener at once, so the dialog it opens is already the
		// latest shown.
		row.performClick();
		AlertDialog dlg = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dlg.isShowing());
		shadowOf(dlg).clickOnItem(1);
		// Draining the main looper lets the posted item handling and the dismissal run before the
		// checks.
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(7, choice[0]);
		assertEquals(1, choice[1]);
		assertFalse(dlg.isShowing());
		// Child 1 of the row holds the value; it was created showing Celsius, so Fahrenheit here
		// can only come from the callback.
		assertEquals("Fahrenheit", ((TextView) ((ViewGroup) row).getChildAt(1)).getText().toString());
	}
}
