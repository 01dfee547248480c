/*
 * Builds whichever activity the package manager lists as this package's launcher entry, the same
 * way a home screen would start the app, and returns its controller already resumed. The one test
 * here prints the URL the WebView was left on.
 */
package com.selrelia.lts;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Starts the app as the launcher does and prints the address its WebView loaded: mvn -q test -Dtest=StartApp */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	public static ActivityController<? extends Activity> launch() throws ClassNotFoundException {
		Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		// asSubclass turns the looked-up class into an Activity type that buildActivity accepts,
		// and it throws ClassCastException if the launcher component is not an Activity.
		Class<? extends Activity> activity = Class.forName(intent.getComponent().getClassName())
				.asSubclass(Activity.class);
		return Robolectric.buildActivity(activity, intent).create().start().resume();
	}

	@Test
	public void start() throws Exception {
		WebView webview = launch().get().findViewById(R.id.webview);
		System.out.println(webview.getUrl());
	}
}
