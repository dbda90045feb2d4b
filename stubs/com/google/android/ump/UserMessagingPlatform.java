// Stand-in for the consent SDK's entry point (com.google.android.ump.UserMessagingPlatform).
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

public class UserMessagingPlatform
{
	public interface OnConsentFormLoadSuccessListener
	{
		void onConsentFormLoadSuccess(ConsentForm form);
	}

	public interface OnConsentFormLoadFailureListener
	{
		void onConsentFormLoadFailure(FormError error);
	}

	public static ConsentInformation getConsentInformation(Context context)
	{
		return new ConsentInformation(context);
	}

	/** Shows the form while consent is required and not yet given, else reports it dismissed at once. */
	public static void loadAndShowConsentFormIfRequired(Activity activity, ConsentForm.OnConsentFormDismissedListener listener)
	{
		SharedPreferences p = ConsentInformation.prefs(activity);
		if (p.getBoolean(ConsentInformation.KEY_REQUIRED, false) && !p.getBoolean(ConsentInformation.KEY_AGREED, false))
		{
			new ConsentForm().show(activity, listener);
		}
		else listener.onConsentFormDismissed(null);
	}

	public static void loadConsentForm(Context context, OnConsentFormLoadSuccessListener success, OnConsentFormLoadFailureListener failure)
	{
		// Always succeeds at once and never calls failure, unlike the SDK, which loads the form
		// over the network and can fail.
		success.onConsentFormLoadSuccess(new ConsentForm());
	}
}
