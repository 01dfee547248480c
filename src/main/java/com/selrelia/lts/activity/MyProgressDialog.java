package com.selrelia.lts.activity;

import android.app.ProgressDialog;
import android.content.Context;

/** The one loading dialog that WebViewActivity shows while a page loads. */
public class MyProgressDialog {

	/**
	 * Holds only the latest dialog; a second show replaces the reference, so only that one can be
	 * dismissed.
	 */
	private static ProgressDialog dialog;

	public static void show(Context context, CharSequence title, CharSequence message) {
		dialog = ProgressDialog.show(context, title, message);
	}

	public static void dismisIt() {
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		}
	}
}
