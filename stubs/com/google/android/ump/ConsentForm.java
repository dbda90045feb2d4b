// Stand-in for the consent SDK's form (com.google.android.ump): a plain dialog that the user agrees to, dismissed without error.
package com.google.android.ump;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Handler;
import android.os.Looper;

public class ConsentForm
{
	public interface OnConsentFormDismissedListener
	{
		void onConsentFormDismissed(FormError formError);
	}

	public void show(final Activity activity, final OnConsentFormDismissedListener listener)
	{
		final AlertDialog dialog = new AlertDialog.Builder(activity)
				.setMessage("Consent")
				.setCancelable(false)
				.show();
		// The user agrees on the next turn of the main looper.
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			@Override
			public void run()
			{
				// Records agreement without any user choice, unlike the SDK's form, which lets the
				// user choose and stores that choice.
				ConsentInformation.prefs(activity).edit().putBoolean(ConsentInformation.KEY_AGREED, true).apply();
				dialog.dismiss();
				listener.onConsentFormDismissed(null);
			}
		});
	}
}
