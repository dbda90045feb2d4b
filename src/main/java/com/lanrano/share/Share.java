/*
 * Hands a subject and text to whichever plain-text app the user picks from the system chooser.
 */
package com.lanrano.share;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class Share {

	/**
	 * Offers the text to the apps that take plain text, through the system's chooser.
	 */
	public static void share(Context ctx, String subject, String text) {
		Intent i = new Intent(Intent.ACTION_SEND);
		i.setType("text/plain");
		i.putExtra(Intent.EXTRA_SUBJECT, subject);
		i.putExtra(Intent.EXTRA_TEXT, text);

		Intent chooser = Intent.createChooser(i, subject);
		// The chooser is the intent actually started, so it needs FLAG_ACTIVITY_NEW_TASK when the
		// context is not an Activity.
		if(!(ctx instanceof Activity)) chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		ctx.startActivity(chooser);
	}
}
