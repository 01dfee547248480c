/*
 * Checks the activity the launcher opens: which page its WebView loads, the offline error page,
 * the drawer of tabs, the loading dialog, back navigation, saving the current page and the
 * one-time home-screen shortcut. Each test launches through StartApp.launch and then steers the
 * app with Robolectric shadows. It swaps the active network to go offline, calls the WebViewClient
 * callbacks directly instead of loading real pages, and pushes entries into the WebView's shadow
 * history. Where a later step needs a connection, the NetworkInfo saved earlier is put back.
 */
package com.selrelia.lts.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SlidingDrawer;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.selrelia.lts.R;
import com.selrelia.lts.StartApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {

	/**
	 * Pages the activity is expected to load: the start page, the Information tab's page and the
	 * error page bundled in assets.
	 */
	private static final String STATUS = "http://enquiry.indianrail.gov.in/mntes";
	private static final String INFO = "http://erail.in/m/";
	private static final String ERROR_PAGE = "file:///android_asset/error_page.html";

	private static WebView webview(Activity activity) {
		return activity.findViewById(R.id.webview);
	}

	@Test
	public void launchIntentStartsWebViewActivityOnTheStatusPage() throws Exception {
		Activity activity = StartApp.launch().get();
		assertTrue(activity instanceof WebViewActivity);
		assertEquals(STATUS, webview(activity).getUrl());
		assertTrue(webview(activity).getSettings().getJavaScriptEnabled());
	}

	@Test
	public void withoutNetworkTheBundledErrorPageIsShown() throws Exception {
		// The current NetworkInfo is kept so the connection can be put back once the offline start
		// has been checked.
		ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
		NetworkInfo network = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null);
		ActivityController<? extends Activity> controller = StartApp.launch();
		Activity offline = controller.get();
		assertEquals(ERROR_PAGE, webview(offline).getUrl());
		// Started offline, the activity's view tree has no drawer handle.
		assertNull(offline.findViewById(R.id.sliderbutton));
		// Opening the asset throws IOException if error_page.html is not bundled, so this proves
		// the page the WebView points at exists.
		offline.getAssets().open("error_page.html").close();
		// Saves the offline activity's state; the next launch, back online, is still expected to
		// open the status page.
		controller.saveInstanceState(new Bundle());

		shadowOf(cm).setActiveNetworkInfo(network);
		WebView webview = webview(StartApp.launch().get());
		assertEquals(STATUS, webview.getUrl());
		// Calling the client's callbacks directly plays the part of the WebView beginning a
		// navigation, without loading anything.
		WebViewClient client = shadowOf(webview).getWebViewClient();
		shadowOf(cm).setActiveNetworkInfo(null);
		// Offline, a start of the Information page makes the client switch the WebView to the
		// error page.
		client.onPageStarted(webview, INFO, null);
		assertEquals(ERROR_PAGE, webview.getUrl());
		webview.loadUrl(INFO);
		// A start of the error page itself while offline leaves the URL on INFO, so the client
		// does not redirect the error page to itself.
		client.onPageStarted(webview, ERROR_PAGE, null);
		assertEquals(INFO, webview.getUrl());
	}

	@Test
	public void drawerTabsLoadTheirPagesAndHandleShowsItsState() throws Exception {
		Activity activity = StartApp.launch().get();
		WebView webview = webview(activity);
		LinearLayout tabs = activity.findViewById(R.id.scrollcontent);
		String[] labels = { "Status", "Information", "Refresh" };
		int[] images = { R.drawable.tab_status, R.drawable.tab_info, R.drawable.tab_refresh };
		// The drawer holds three tabs, each a LinearLayout with an ImageView first and a TextView
		// label second, in the order Status, Information, Refresh.
		assertEquals(3, tabs.getChildCount());
		for (int i = 0; i < 3; i++) {
			LinearLayout tab = (LinearLayout) tabs.getChildAt(i);
			assertEquals(images[i], shadowOf(((ImageView) tab.getChildAt(0)).getDrawable()).getCreatedFromResId());
			assertEquals(labels[i], ((TextView) tab.getChildAt(1)).getText().toString());
		}
		tabs.getChildAt(1).performClick();
		assertEquals(INFO, webview.getUrl());
		// Refresh reloads the current page once instead of navigating, so the URL stays on the
		// Information page.
		tabs.getChildAt(2).performClick();
		assertEquals(INFO, webview.getUrl());
		assertEquals(1, shadowOf(webview).getReloadInvocations());
		tabs.getChildAt(0).performClick();
		assertEquals(STATUS, webview.getUrl());

		View handle = activity.findViewById(R.id.sliderbutton);
		View scroller = activity.findViewById(R.id.scroller);
		SlidingDrawer drawer = (SlidingDrawer) handle.getParent();
		// open() and close() take effect without animation, so the restyling of the handle and
		// scroller is checked right after each call.
		drawer.open();
		// Open shows the close arrow over a white scroller; closed shows the open arrow over a
		// transparent one.
		assertEquals(R.drawable.closearrow, shadowOf(handle.getBackground()).getCreatedFromResId());
		assertEquals(Color.WHITE, ((ColorDrawable) scroller.getBackground()).getColor());
		drawer.close();
		assertEquals(R.drawable.openarrow, shadowOf(handle.getBackground()).getCreatedFromResId());
		assertEquals(Color.TRANSPARENT, ((ColorDrawable) scroller.getBackground()).getColor());
	}

	@Test
	public void loadingDialogShowsOnceAndIsDismissedOnFinishAndDestroy() throws Exception {
		ActivityController<? extends Activity> controller = StartApp.launch();
		WebView webview = webview(controller.get());
		WebViewClient client = shadowOf(webview).getWebViewClient();
		// Two page starts in a row give one shown dialog, so a start while the dialog is already
		// up opens no second one.
		client.onPageStarted(webview, STATUS, null);
		client.onPageStarted(webview, INFO, null);
		assertEquals(1, ShadowDialog.getShownDialogs().size());
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		client.onPageFinished(webview, INFO);
		assertFalse(dialog.isShowing());

		ConnectivityManager cm = controller.get().getSystemService(ConnectivityManager.class);
		NetworkInfo network = cm.getActiveNetworkInfo();
		// A finish that arrives after the connection has dropped must still dismiss the dialog.
		client.onPageStarted(webview, STATUS, null);
		shadowOf(cm).setActiveNetworkInfo(null);
		client.onPageFinished(webview, STATUS);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		shadowOf(cm).setActiveNetworkInfo(network);

		client.onPageStarted(webview, STATUS, null);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		// Destroying the activity while a load is under way dismisses the dialog, so it does not
		// outlive the activity.
		controller.pause().stop().destroy();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void backGoesThroughHistoryThenLeaves() throws Exception {
		Activity activity = StartApp.launch().get();
		WebView webview = webview(activity);
		// The shadow history holds STATUS then INFO, with INFO current; the back key moves to
		// STATUS, and onKeyDown returns true to mark the key as handled.
		shadowOf(webview).pushEntryToHistory(STATUS);
		shadowOf(webview).pushEntryToHistory(INFO);
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals(STATUS, webview.getUrl());
		shadowOf(webview).pushEntryToHistory(INFO);
		// onBackPressed takes the same route, going back in history while it can; once at STATUS
		// with nothing behind it, the second press finishes the activity.
		activity.onBackPressed();
		assertEquals(STATUS, webview.getUrl());
		assertFalse(activity.isFinishing());
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void savedPageIsLoadedByTheNextStart() throws Exception {
		ActivityController<? extends Activity> first = StartApp.launch();
		WebView webview = webview(first.get());
		shadowOf(webview).pushEntryToHistory(STATUS);
		shadowOf(webview).pushEntryToHistory(INFO);
		Bundle state = new Bundle();
		// Saving writes the current URL under the "URL" key along with the WebView's own state,
		// which is why a fresh WebView restored from the bundle can go back.
		first.saveInstanceState(state);
		assertEquals(INFO, state.getString("URL"));
		WebView restored = new WebView(first.get());
		restored.restoreState(state);
		assertTrue(restored.canGoBack());

		// The next launch gets no bundle yet opens INFO, so the saved page also carries over to
		// the next start.
		ActivityController<? extends Activity> next = StartApp.launch();
		assertEquals(INFO, webview(next.get()).getUrl());
		webview(next.get()).loadUrl(STATUS);
		next.saveInstanceState(new Bundle()); // later tests start on the status page again
	}

	@Test
	public void adsLiveThroughTheActivityLifecycle() throws Exception {
		ActivityController<? extends Activity> controller = StartApp.launch();
		// The banner in the layout is inflated as an AdView, and the lifecycle must run through
		// destroy and leave the activity destroyed.
		assertTrue(controller.get().findViewById(R.id.adView1) instanceof AdView);
		controller.pause().stop().destroy();
		assertTrue(controller.get().isDestroyed());
	}

	@Test
	public void firstStartSendsOneShortcutBroadcast() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Two launches send one broadcast: the first stores isCreated in lts_prefs, and the second
		// sees the flag and skips the shortcut.
		StartApp.launch();
		StartApp.launch();
		assertEquals(1, shadowOf(app).getBroadcastIntents().size());
		Intent shortcut = shadowOf(app).getBroadcastIntents().get(0);
		assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", shortcut.getAction());
		assertEquals("Live Train Status", shortcut.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
		// The default of true passed here means the assert only holds if the extra was put as
		// false, telling the launcher not to duplicate the shortcut.
		assertFalse(shortcut.getBooleanExtra("duplicate", true));
		Intent.ShortcutIconResource icon = shortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE);
		// The icon is named by its resource, and the shortcut's own intent opens WebViewActivity.
		assertEquals(app.getResources().getResourceName(R.drawable.ic_launcher), icon.resourceName);
		Intent launch = shortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
		assertEquals(WebViewActivity.class.getName(), launch.getComponent().getClassName());
		assertTrue(app.getSharedPreferences("lts_prefs", 0).getBoolean("isCreated", false));
	}
}
