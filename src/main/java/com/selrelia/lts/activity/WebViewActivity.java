/*
 * Hosts a WebView that opens a train-status site, with a bottom sliding drawer of shortcut tabs, a
 * banner ad, an exit interstitial and a rate-app prompt. onCreate sets up the ads and then, only
 * when a network is connected, configures the WebView, loads the page, builds the drawer and
 * creates the home-screen shortcut; offline, it loads a bundled error page. The static URL and
 * isLoading fields are shared across instances: the first carries the last page across recreation,
 * and the second makes sure only one progress dialog is open across page starts. Back handling
 * walks the WebView history before leaving the activity.
 */
package com.selrelia.lts.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SlidingDrawer;
import android.widget.TextView;

import com.selrelia.lts.R;
import com.selrelia.rateapp.RateMyApp;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.util.ArrayList;
import java.util.List;

public class WebViewActivity extends Activity {

	private SharedPreferences shared_pref;
	/**
	 * Never changed, so always true; it picks the vertical drawer layout and the vertical arrow
	 * drawables.
	 */
	private static boolean sliderBottom = true;
	private SlidingDrawer slidingDrawer;
	private WebView webview;
	private Button slideButton;
	private View scroller;
	private LinearLayout scrollContent;
	/**
	 * Static, so it outlives this instance: onSaveInstanceState overwrites it with the current
	 * page unless that is the error page, and a later onCreate in the same process loads that page
	 * instead of the start page.
	 */
	private static String URL = "http://enquiry.indianrail.gov.in/mntes";
	/**
	 * Static so that overlapping page starts, such as redirects, open one progress dialog and one
	 * dismissal closes it.
	 */
	private static boolean isLoading;
	private ProgressBar webviewProgress;
	private RelativeLayout parentView;

	// Interstitial ad
	private InterstitialAd interstitial;
	// Banner Ad
	private AdView adView1;
	private AdRequest adRequest;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, or Android throws.
		getWindow().requestFeature(Window.FEATURE_PROGRESS);
		setContentView(R.layout.main);
		// Look up the AdView as a resource and load a request.
		adView1 = (AdView) findViewById(R.id.adView1);
		adRequest = new AdRequest.Builder()
				.addTestDevice(
						AdRequest.DEVICE_ID_EMULATOR)
				.addTestDevice("TEST_DEVICE_ID").build();
		adView1.loadAd(adRequest);

		// Create and load the interstitial ad
		interstitial = new InterstitialAd(this);
		interstitial.setAdUnitId(getString(R.string.unit_id_exit_interstital));
		interstitial.loadAd(adRequest);

		webview = (WebView) findViewById(R.id.webview);

		// Offline, only the ads and the error page are set up; the drawer and shortcut are
		// skipped, so drawer fields stay null.
		if (isOnline()) {
			parentView = (RelativeLayout) findViewById(R.id.parent_rl);
			webviewProgress = (ProgressBar) findViewById(R.id.webview_progress);
			webview.getSettings().setJavaScriptEnabled(true);
			webview.getSettings().setSaveFormData(true);
			webview.getSettings().setNeedInitialFocus(true);
			webview.getSettings().setBuiltInZoomControls(true);

			webview.getSettings().setDatabaseEnabled(true);
			webview.getSettings().setDomStorageEnabled(true);
			webview.getSettings().setAppCacheEnabled(true);
			// Pages always come from the network, even though the app cache is switched on.
			webview.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

			webviewProgress.setProgress(0);
			webview.setWebViewClient(new MyWebViewClient());
			try {
				// Loads the static URL, which is the start page on a fresh process or the last
				// saved page after recreation.
				webview.loadUrl(URL);
			} catch (Exception e) {
				displayErrorPage();
			}
			initSlider();
			createShortcut();
		} else {
			displayErrorPage();
		}

	}

	@Override
	public void onBackPressed() {
		// The interstitial is shown on every back press once it has loaded, whether the press goes
		// back in history or leaves.
		displayInterstitial();
		if (webview.canGoBack()) {
			webview.goBack();
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * Detaches the drawer and drops every reference to its views; the drawer listeners use
	 * slideButton and scroller, so initSlider must run again before the drawer is used.
	 */
	private void removeSlider() {
		FrameLayout mainLayout = (FrameLayout) findViewById(R.id.framelayout);
		mainLayout.removeView(slidingDrawer);
		slidingDrawer = null;
		scroller = null;
		slideButton = null;
		scrollContent = null;
	}

	private void initSlider() {
		FrameLayout mainLayout = (FrameLayout) findViewById(R.id.framelayout);
		// The drawer must be inflated and added before the findViewById calls below, since
		// scroller and sliderbutton live inside it.
		this.slidingDrawer = getSlidingDrawer(mainLayout);
		this.scroller = findViewById(R.id.scroller);
		this.slideButton = (Button) findViewById(R.id.sliderbutton);

		slidingDrawer
				.setOnDrawerOpenListener(new SlidingDrawer.OnDrawerOpenListener() {
					public void onDrawerOpened() {
						if (isSliderBottom())
							slideButton.setBackgroundResource(R.drawable.closearrow);
						else
							slideButton
									.setBackgroundResource(R.drawable.horclosearrow);
						scroller.setBackgroundColor(Color.WHITE);
					}
				});
		slidingDrawer
				.setOnDrawerCloseListener(new SlidingDrawer.OnDrawerCloseListener() {
					public void onDrawerClosed() {
						if (isSliderBottom())
							slideButton
									.setBackgroundResource(R.drawable.openarrow);
						else
							slideButton
									.setBackgroundResource(R.drawable.horopenarrow);
						// Transparent undoes the white set on open.
						scroller.setBackgroundColor(Color.TRANSPARENT);
					}
				});
		this.scrollContent = (LinearLayout) findViewById(R.id.scrollcontent);
		// Each tab is an inflated row added to the drawer's scroll content, in the order
		// getTabsContent returns them.
		for (LinearLayout tab : getTabs())
			this.scrollContent.addView(tab);
	}

	private SlidingDrawer getSlidingDrawer(FrameLayout mainLayout) {
		SlidingDrawer slidingDrawer;
		// Inflating against mainLayout without attaching gives the drawer that parent's layout
		// params; it is then added by hand.
		if (isSliderBottom())
			slidingDrawer = (SlidingDrawer) getLayoutInflater().inflate(
					R.layout.verslidingdrawer, mainLayout, false);
		else
			slidingDrawer = (SlidingDrawer) getLayoutInflater().inflate(
					R.layout.horslidingdrawer, mainLayout, false);
		mainLayout.addView(slidingDrawer);
		return slidingDrawer;
	}

	private List<TabContent> getTabsContent() {
		List<TabContent> tabsContent = new ArrayList<TabContent>();
		tabsContent.add(new TabContent(R.drawable.tab_status, "Status",
				"http://enquiry.indianrail.gov.in/mntes"));
		tabsContent.add(new TabContent(R.drawable.tab_info, "Information",
				"http://erail.in/m/"));
		// The Refresh URL is taken once, while the drawer is built, so it is only the page known
		// at that moment; clicks on this tab reload instead.
		tabsContent.add(new TabContent(R.drawable.tab_refresh, "Refresh",
				this.webview.getUrl()));
		return tabsContent;
	}

	private List<LinearLayout> getTabs() {
		List<LinearLayout> tabs = new ArrayList<LinearLayout>();
		for (TabContent tabContent : getTabsContent())
			tabs.add(getTab(tabContent));
		return tabs;
	}

	private LinearLayout getTab(TabContent tabContent) {
		LinearLayout tab = (LinearLayout) getLayoutInflater().inflate(
				R.layout.tabcontent, null, false);

		ImageView image = (ImageView) getLayoutInflater().inflate(
				R.layout.tabimage, null, false);
		image.setImageResource(tabContent.getImage());

		TextView text = (TextView) getLayoutInflater().inflate(R.layout.tabtext, null, false);
		text.setText(tabContent.getText());

		tab.addView(image);
		tab.addView(text);
		final String url = tabContent.getUrl();
		final String label = tabContent.getText();
		tab.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
			   try { 
				// The Refresh tab is recognised by its label, ignoring case; renaming it would
				// make it load its stored URL instead of reloading.
				if(label.equalsIgnoreCase("Refresh"))
					webview.reload();
				else 
                    webview.loadUrl(url);
			   } catch (Exception e) { displayErrorPage(); } 
			}
		});
		return tab;
	}

	/**
	 * Holds one drawer tab: a drawable resource id, the label shown, and the URL to open.
	 */
	private class TabContent {
		private Integer image;
		private String text;
		private String url;

		public TabContent(Integer image, String text, String url) {
			this.image = image;
			this.text = text;
			this.url = url;
		}

		public Integer getImage() {
			return image;
		}

		public String getText() {
			return text;
		}

		public String getUrl() {
			return url;
		}
	}

	public boolean isSliderBottom() {
		return sliderBottom;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Back is consumed here only when online and the WebView has history; otherwise the
		// default key handling runs.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && isOnline()) {

			if (webview.canGoBack()) {
				webview.goBack();
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	public LayoutInflater getInflater() {
		return (LayoutInflater) this
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public boolean isOnline() {
		ConnectivityManager cm = (ConnectivityManager) this
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Online means an active network exists and is connected; no active network counts as
		// offline.
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		if (netInfo != null && netInfo.isConnected()) {
			return true;
		}
		return false;
	}

	private void displayErrorPage() {
		// The null check covers calls made before the WebView has been looked up.
		if (webview != null) {
			webview.loadUrl("file:///android_asset/error_page.html");
		}
	}

	private class MyWebViewClient extends WebViewClient {

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			if (isOnline()) {
				// A start while a dialog is already open does not open a second one.
				if (!isLoading) {
					MyProgressDialog.show(WebViewActivity.this, null, null);
					isLoading = true;
				}
			} else if (!"file:///android_asset/error_page.html".equals(url)) {
				// The error page itself must not trigger another error page load
				displayErrorPage();
			}
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			// Finishes that arrive with no open dialog are ignored, so the flag and dialog stay
			// paired.
			if (isLoading) {
				MyProgressDialog.dismisIt();
				isLoading = false;
			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		RateMyApp.onStart(this);
		RateMyApp.showRateDialogIfNeeded(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		adView1.resume();
	}

	@Override
	public void onPause() {
		adView1.pause();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Closes a dialog still open from an unfinished load, because the flag is static and would
		// otherwise carry over to the next instance.
		if (isLoading) {
			MyProgressDialog.dismisIt();
			isLoading = false;
		}
		webview.stopLoading();
		adView1.destroy();
		// The interstitial is also offered when the activity is destroyed, if one has loaded.
		displayInterstitial();
		super.onDestroy();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// The current URL, unless it is the offline error page, is stored in both the static field
		// and the bundle; saveState adds the WebView's back/forward history.
		if (!"file:///android_asset/error_page.html".equals(webview.getUrl()))
			URL = webview.getUrl();
		outState.putString("URL", URL);
		webview.saveState(outState);
		super.onSaveInstanceState(outState);
	}

	/**
	 * This runs after onCreate has already loaded a page, so the restored value only changes the
	 * static URL used by a later onCreate.
	 */
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		URL = savedInstanceState.getString("URL");
	}

	private void createShortcut() {
		shared_pref = getSharedPreferences("lts_prefs", MODE_PRIVATE);

		// The flag is written and committed before the broadcast, so the install request is sent
		// at most once while the preferences survive, even if the launcher ignores it.
		if (!shared_pref.getBoolean("isCreated", false)) { // Check if the
															// shortcut is not
															// already created
			SharedPreferences.Editor editor = shared_pref.edit();
			editor.putBoolean("isCreated", true);
			editor.commit(); // Mark the shortcut as created

			final Intent launchIntent = new Intent();
			launchIntent.setClassName(this.getApplicationInfo().packageName,
					"com.selrelia.lts.activity.WebViewActivity");

			final Intent shortcutIntent = new Intent();
			shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, launchIntent);
			shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME,
					"Live Train Status");
			shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
					Intent.ShortcutIconResource.fromContext(
							getApplicationContext(), R.drawable.ic_launcher));

			// Asks the launcher not to add a second icon when one with the same name already
			// exists.
			shortcutIntent.putExtra("duplicate", false); // Just create once
			shortcutIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");

			getApplicationContext().sendBroadcast(shortcutIntent);
		}
	}

	/**
	 * Only loads once, in onCreate, so after it has been shown later calls do nothing unless a new
	 * ad is loaded.
	 */
	public void displayInterstitial() {
		if (interstitial.isLoaded()) {
			interstitial.show();
		}
	}

}
