// Stand-in for the consent SDK's consent information (com.google.android.ump): every user is asked, privacy options are required.
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

public class ConsentInformation
{
	public enum PrivacyOptionsRequirementStatus { UNKNOWN, NOT_REQUIRED, REQUIRED }

	public interface OnConsentInfoUpdateSuccessListener
	{
		void onConsentInfoUpdateSuccess();
	}

	public interface OnConsentInfoUpdateFailureListener
	{
		void onConsentInfoUpdateFailure(FormError error);
	}

	/** Kept like the SDK keeps it: "required" once the information is updated, "agreed" once a form was agreed to. */
	static final String KEY_REQUIRED = "required";
	static final String KEY_AGREED = "agreed";

	private final Context context;

	ConsentInformation(Context context)
	{
		this.context = context.getApplicationContext();
	}

	static SharedPreferences prefs(Context context)
	{
		return context.getSharedPreferences("consent_standin", Context.MODE_PRIVATE);
	}

	public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters params,
			OnConsentInfoUpdateSuccessListener success, OnConsentInfoUpdateFailureListener failure)
	{
		// Ignores the activity, never calls failure and answers at once, unlike the SDK, which
		// asks its server and reports to either listener later.
		prefs(context).edit().putBoolean(KEY_REQUIRED, !params.underAgeOfConsent).apply();
		success.onConsentInfoUpdateSuccess();
	}

	public PrivacyOptionsRequirementStatus getPrivacyOptionsRequirementStatus()
	{
		SharedPreferences p = prefs(context);
		if (!p.contains(KEY_REQUIRED)) return PrivacyOptionsRequirementStatus.UNKNOWN;
		return p.getBoolean(KEY_REQUIRED, false) ? PrivacyOptionsRequirementStatus.REQUIRED : PrivacyOptionsRequirementStatus.NOT_REQUIRED;
	}
}
