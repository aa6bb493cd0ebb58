/*
 * Builds the app's warning dialogs: createDialog fills the help URL resource in for the default
 * locale, then wires it to a dialog button that opens it with an ACTION_VIEW intent.
 */
package com.rallenia.labelbox.util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.rallenia.labelbox.R;

import java.util.Locale;

public class ViewHelper {
	private static final String TAG = "ViewHelper";

	/**
	 * Builds a non-cancelable warning dialog whose second button opens the localized help URL.
	 */
	public static Dialog createDialog(final Context context, int titleId, int messageId) {
		String helpUrl = replaceLanguageAndRegion(context.getString(R.string.help_url));
		Log.i(TAG, helpUrl);
		final Uri helpUri = Uri.parse(helpUrl);

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		// With setCancelable(false) the back key does not dismiss the dialog, so the user must
		// press a button; OK has a null listener and only closes it.
		builder.setTitle(titleId).setIcon(
				android.R.drawable.stat_sys_warning).setMessage(messageId)
				.setCancelable(false).setPositiveButton(android.R.string.ok,
						null).setNegativeButton(R.string.learn_more,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								Intent intent = new Intent(Intent.ACTION_VIEW,
										helpUri);
								context.startActivity(intent);
							}
						});
		return builder.create();
	}

	/**
	 * Fills in the lowercased locale: for en_US, "%lang%" becomes "en" and "%region%" becomes
	 * "us".
	 */
	private static String replaceLanguageAndRegion(String str) {
		// A string with neither placeholder comes back unchanged; an empty country code turns
		// %region% into nothing.
		if (str.contains("%lang%") || str.contains("%region%")) {
			Locale locale = Locale.getDefault();
			str = str.replace("%lang%", locale.getLanguage().toLowerCase());
			str = str.replace("%region%", locale.getCountry().toLowerCase());
		}
		return str;
	}
}
