/*
 * Shows a Facebook ads banner inside the provider's inherited viewGroup. initializePartnerAd reads
 * the placement id and banner size once. configureRequest clears the loaded and failed flags for
 * each request. loadPartnerAd builds a fresh AdView on the UI thread, whose listener sets those
 * flags for hasPartnerAdLoaded and hasPartnerAdFailedToLoad to report. The view is destroyed on a
 * load error or when terminatePartnerAd runs.
 */
package com.evriria.sdk.adapter.asfacebook;

import android.app.Activity;

import com.evriria.sdk.EvriRiaEvent;
import com.evriria.sdk.adapter.AbstractCustomBannerProvider;
import com.evriria.sdk.adapter.Provider;
import com.evriria.sdk.utils.EvriRiaLog;
import com.facebook.ads.AdSettings;
import com.facebook.ads.AdSize;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.AdView;

import java.util.Properties;

import org.json.JSONException;

/**
 *
 * Partner Adapter for Facebook and banner ads
 */
public class ASFacebookBannerProvider extends AbstractCustomBannerProvider {

	private static final String LOG_TAG = ASFacebookBannerProvider.class.getSimpleName();
	
	private static ASFacebookBannerProvider instance = null;

	private static final Object monitor = new Object();

	private String placementId = null;

	private AdView adView = null;

	private AdSize bannerAdSize = null;

	private boolean adLoaded = false;

	private boolean adFailed = false;

	/**
	 * Accepted values of the FacebookBannerAdSize property, which convertAdPropertyToAdSize
	 * matches exactly and case-sensitively.
	 */
	private static final String BANNER_320_50 = "BANNER_320_50";
	private static final String INTERSTITIAL = "INTERSTITIAL";
	private static final String BANNER_HEIGHT_50 = "BANNER_HEIGHT_50";
	private static final String BANNER_HEIGHT_90 = "BANNER_HEIGHT_90";
	private static final String RECTANGLE_HEIGHT_250 = "RECTANGLE_HEIGHT_250";

	private ASFacebookBannerProvider() {
		super("Facebook", 6000);
	}

	/**
	 * Gets the shared instance, creating it on first use
	 * @return the instance
	 * @throws Exception
	 */
	public static Provider getInstance(Properties p)
			throws Exception {
		checkDependency("com.facebook.ads.AdView");
		synchronized (monitor) {
			if (instance == null) {
				instance = new ASFacebookBannerProvider();
				instance.initNewInstance(p);
			} else {
				instance.initExistingInstance(p);
			}
		}
		return instance;
	}

	@Override
	protected void initializePartnerAd() throws JSONException {
		if (!(super.getContext() instanceof Activity)) {
			throw new IllegalArgumentException(
					"Context is not of type Activity.  Failing over.");
		}

		placementId = super.getProperty("FacebookPlacementId", true);
		// Default size; a FacebookBannerAdSize value replaces it only when it maps to a known
		// AdSize. For example, "BANNER_HEIGHT_90" gives BANNER_HEIGHT_90, while "banner_height_90"
		// or a missing property leaves BANNER_HEIGHT_50.
		bannerAdSize = AdSize.BANNER_HEIGHT_50;

		String adFormat = super.getProperty("FacebookBannerAdSize", false);
		if ((adFormat != null) && (convertAdPropertyToAdSize(adFormat) != null)) {
			bannerAdSize = convertAdPropertyToAdSize(adFormat);
		}
	}

	@Override
	protected void configureRequest(Properties p) {
		super.configureRequest(p);
		// Cleared per request, so the status methods do not report the previous banner's outcome.
		adLoaded = false;
		adFailed = false;
	}

	@Override
	protected void loadPartnerAd() {
		((Activity) super.getContext()).runOnUiThread(new Runnable() {
			public void run() {
				// Because the AdView is a view, it is created, attached and loaded inside
				// runOnUiThread; every load makes a new one.
				adView = new AdView(getContext(), placementId,
						bannerAdSize);
				adView.setAdListener(new AdListener() {

					@Override
					public void onError(Ad ad, AdError error) {
						EvriRiaLog
								.v(LOG_TAG,
										"Failed to receive ad: "
												+ error.getErrorMessage());
						// Marks the failure and destroys the view; adLoaded stays false, so only
						// hasPartnerAdFailedToLoad turns true.
						adFailed = true;
						cleanupAd();
					}

					@Override
					public void onAdLoaded(Ad ad) {
						EvriRiaLog.v(LOG_TAG, "Partner's ad loaded");
						adLoaded = true;
					}

					@Override
					public void onAdClicked(Ad ad) {
						EvriRiaLog.v(LOG_TAG, "Partner's ad clicked");
						onEvriRiaEvent(EvriRiaEvent.AD_CLICKED, null);
					}

					// Impressions are not reported for banners; only clicks reach onEvriRiaEvent.
					@Override
					public void onLoggingImpression(Ad ad) {
						
					}
				});
				// In debug mode the id stored under "deviceIdHash" in the private "FBAdPrefs"
				// preferences is added as a test device when present; outside debug all test
				// devices are cleared.
				if (isDebug()) {
					String deviceId = getContext()
							.getSharedPreferences("FBAdPrefs", 0)
							.getString("deviceIdHash", null);
					EvriRiaLog.v(LOG_TAG, "Debug is enabled, adding the deviceId" + deviceId + " as a test device.");
					if (deviceId != null) {
						AdSettings.addTestDevice(deviceId);
					}
				} else {
					AdSettings.clearTestDevices();
				}
				// The view is attached before loadAd, so it is already in viewGroup while the
				// request is in flight.
				viewGroup.addView(adView);
				adView.loadAd();
			}
		});
	}

	@Override
	protected boolean hasPartnerAdLoaded() {
		return adLoaded;
	}

	@Override
	protected boolean hasPartnerAdFailedToLoad() {
		return adFailed;
	}

	@Override
	protected void terminatePartnerAd() {
		cleanupAd();
	}
	
	/**
	 * Thanks to the null check and reset, a second call, such as terminate after an error, does
	 * nothing.
	 */
	private void cleanupAd() {
		if (adView != null) {
			adView.destroy();
			adView = null;
		}
	}
	
	/**
	 * Returns null for any unknown string, which initializePartnerAd treats as keeping the
	 * default; the caller checks for null before passing a value in.
	 */
	private AdSize convertAdPropertyToAdSize(String adSize) {
		if (adSize.equals(BANNER_320_50)) {
			return AdSize.BANNER_320_50;
		} else if (adSize.equals(INTERSTITIAL)) {
			return AdSize.INTERSTITIAL;
		} else if (adSize.equals(BANNER_HEIGHT_50)) {
			return AdSize.BANNER_HEIGHT_50;
		} else if (adSize.equals(BANNER_HEIGHT_90)) {
			return AdSize.BANNER_HEIGHT_90;
		} else if (adSize.equals(RECTANGLE_HEIGHT_250)) {
			return AdSize.RECTANGLE_HEIGHT_250;
		} else {
			return null;
		}
	}	
}
