/*
 * Fills an activity's advert container when the app is not the pro version. It first shows a
 * banner for the pro version, which opens a market search when tapped. Seven seconds later a timer
 * replaces it with a SOMA or AdMob banner, chosen by an app flag. initializeAdsIfNotProVersion
 * must run first, because it sets the activity, keywords, container and handler that the timer
 * task and both banner setups rely on. In the pro version it does nothing, so those fields stay
 * null. destroy cancels a pending swap and drops the banner references.
 */
package de.greenrobot.wm2010.ui;

import android.app.Activity;
import android.os.Handler;
import android.view.View;
import android.widget.LinearLayout;

import com.admob.android.ads.AdView;
import com.smaato.SOMA.SOMABanner;

import de.greenrobot.utils.AppUtils;
import de.greenrobot.utils.IntentUtils;
import de.greenrobot.wm2010.Globals;
import de.greenrobot.wm2010.R;

import java.util.Properties;

public class AdvertHelper implements View.OnClickListener {

	private static final boolean USE_KEYWORDS = true;
	private static final boolean USE_SEARCH_QUERY = false;
	private static final int REFRESH_RATE_IN_SECONDS = 30;
	private Activity activity;
	private SOMABanner somaBanner;
	private String keywords;
	/**
	 * Static, so SOMA's publisher and ad IDs are set at most once per process and shared by every
	 * helper instance.
	 */
	private static boolean isSomaInitialized;
	private Handler handler;
	private LinearLayout adContainer;
	private AdView adView;
	/**
	 * True while the pro-version banner is showing; onClick opens the market only while this
	 * holds.
	 */
	private boolean displayingProAdd = true;

	public void initializeAdsIfNotProVersion(Activity activity, String keywords) {
		if (!Globals.getApp().isProVersion()) {
			this.activity = activity;

			// A null argument falls back to the app's default ad keywords string resource.
			if (keywords != null) {
				this.keywords = keywords;
			} else {
				this.keywords = activity.getResources().getString(
						R.string.keywordsForAds);
			}

			adContainer = (LinearLayout) activity
					.findViewById(R.id.advert_container);
			activity.getLayoutInflater().inflate(R.layout.banner_get_pro_version, adContainer);
			
			handler = new Handler();
			// The pro banner stays for 7000 ms before the third-party banner replaces it.
			handler.postDelayed(timerTaskDisplayOtherAds, 7000);

			// The listener is on the container, so taps still arrive after the swap, but onClick
			// ignores them once displayingProAdd is false.
			adContainer.setOnClickListener(this);
		}
	}

	private Runnable timerTaskDisplayOtherAds = new Runnable() {

		public void run() {
			displayingProAdd = false;
			// The pro banner is cleared first so the new banner is inflated into an empty
			// container.
			adContainer.removeAllViews();
			if (Globals.getApp().isDisplaySoma()) {
				initializeSomaBanner();
			} else {
				initializeAdMobBanner();
			}
		}
	};

	private void initializeAdMobBanner() {
		activity.getLayoutInflater().inflate(R.layout.banner_admob,
				adContainer);
		adView = (AdView) activity
				.findViewById(R.id.ad_view_from_admob);
		adView.setRequestInterval(REFRESH_RATE_IN_SECONDS);

		// USE_KEYWORDS is a constant true, so the keywords always go to AdMob as its search query.
		if (USE_KEYWORDS) {
			adView.setSearchQuery(keywords);
		}

		adView.requestFreshAd();
	}

	private void initializeSomaBanner() {
		intializeSomaIfNotDoneAlready();
		activity.getLayoutInflater().inflate(R.layout.banner_soma,
				adContainer);
		somaBanner = (SOMABanner) activity
				.findViewById(R.id.ad_view_from_soma);

		if (USE_KEYWORDS) {
			somaBanner.setKeywordSearch(keywords);
		}

		somaBanner.fetchDrawableOnThread();
		somaBanner.nextAd(REFRESH_RATE_IN_SECONDS);
		somaBanner.isDownloadError();
	}

	private void intializeSomaIfNotDoneAlready() {
		if (!isSomaInitialized) {
			Properties properties = AppUtils.loadProperties(Globals.getApp()
					.getAssets());
			// Both IDs come from a properties file in the app's assets; Properties.getProperty
			// returns null for a missing key.
			String pubId = properties.getProperty("soma_pub_id");
			String addId = properties.getProperty("soma_add_id");
			SOMABanner.setPubID(pubId);
			SOMABanner.setAdID(addId);
			isSomaInitialized = true;
		}
	}

	public void destroy() {
		if (handler != null) {
			// Removing the pending runnable keeps the banner swap from running after the helper is
			// destroyed.
			handler.removeCallbacks(timerTaskDisplayOtherAds);
			handler = null;
		}

		if (somaBanner != null) {
			somaBanner.destroyDrawingCache();
			somaBanner = null;
		}

		if (adView != null) {
			adView.destroyDrawingCache();
			adView = null;
		}
	}

	@Override
	public void onClick(View view) {
		if (displayingProAdd) {
			IntentUtils
					.viewIntent(activity,
							"market://search?q=pname:de.greenrobot.wm2010.pro");
		}
	}
}
