// Stand-in for the consent SDK's request parameters (com.google.android.ump).
package com.google.android.ump;

public class ConsentRequestParameters
{
	final boolean underAgeOfConsent;

	private ConsentRequestParameters(boolean underAgeOfConsent)
	{
		this.underAgeOfConsent = underAgeOfConsent;
	}

	public static class Builder
	{
		private boolean underAgeOfConsent;

		/** A user under the age of consent is not asked. */
		public Builder setTagForUnderAgeOfConsent(boolean underAgeOfConsent)
		{
			this.underAgeOfConsent = underAgeOfConsent;
			return this;
		}

		public ConsentRequestParameters build()
		{
			return new ConsentRequestParameters(underAgeOfConsent);
		}
	}
}
