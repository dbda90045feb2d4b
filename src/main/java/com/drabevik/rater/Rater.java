/*
 * Keeps a counter under the key rate in the caller's preferences and shows a single rate dialog,
 * held in a static field, when the counter hits the threshold. The buttons decide whether the
 * counter restarts or stays past the threshold, and hideDialog dismisses the dialog from outside.
 */
package com.drabevik.rater;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import com.drabevik.pearl.R;

/**
 * Counts calls in the given preferences and asks the user to rate the app once, when the count
 * reaches the given number.
 */
public class Rater {

	public interface RateCallback {
		public void onRateOK(Context context);
	}

	private static final String KEY_RATE = "rate";

	/**
	 * At most one prompt exists at a time: a new one dismisses the old, and every exit path clears
	 * this field.
	 */
	private static AlertDialog dialog;

	/**
	 * Counts stop past times. "Yes" and "Never" leave the count at times, so the next call moves it
	 * past and the prompt never returns; "No" or a cancel start the count again. force asks
	 * whatever the count.
	 */
	public static void rate(final Context ctx, final SharedPreferences prefs, int times,
			final RateCallback cb, boolean force) {
		int r = prefs.getInt(KEY_RATE, 0);
		if(r <= times) {
			r++;
			prefs.edit().putInt(KEY_RATE, r).commit();
		}
		// With times 3, calls move the count to 1, 2 and 3, and the third call asks. After Yes or
		// Never, the fourth call stores 4, and the count then stays at 4 and never equals 3 again.
		if(r != times && !force) return;

		if(dialog != null) dialog.dismiss();
		AlertDialog.Builder b = new AlertDialog.Builder(ctx);
		b.setTitle(R.string.rate_title);
		b.setMessage(R.string.rate_msg);
		b.setIcon(R.drawable.ic_launcher);

		b.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface d, int which) {
				dialog = null;
				cb.onRateOK(ctx);
			}
		});

		b.setNeutralButton(android.R.string.no, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface d, int which) {
				dialog = null;
				prefs.edit().putInt(KEY_RATE, 0).commit();
			}
		});

		b.setNegativeButton(R.string.rate_never, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface d, int which) {
				// Leaves the stored count untouched, unlike No.
				dialog = null;
			}
		});

		b.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface d) {
				dialog = null;
				prefs.edit().putInt(KEY_RATE, 0).commit();
			}
		});

		dialog = b.show();
	}

	/** Hides the prompt as a cancel, so the count starts again. */
	public static void hideDialog() {
		if(dialog != null) {
			dialog.cancel();
			dialog = null;
		}
	}
}
