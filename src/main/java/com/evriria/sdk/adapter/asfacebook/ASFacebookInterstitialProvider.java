/*
 * Loads and shows a Facebook ads interstitial for the shared provider instance.
 * initializePartnerAd only checks the device and Context and reads the placement id, so
 * initialization is reported complete at once. Each request builds a new InterstitialAd in
 * loadPartnerAd, whose listener records load failures and turns dismiss, click and impression
 * callbacks into EvriRia events. The SDK's own isAdLoaded answers hasPartnerAdLoaded, and cleanup
 * destroys the ad after an error, after dismissal or on terminate.
 */
package com.evriria.sdk.adapter.asfacebook;

import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Build;

import com.evriria.sdk.EvriRiaEvent;
import com.evriria.sdk.adapter.AbstractCustomInterstitialProvider;
import com.evriria.sdk.utils.EvriRiaLog;
import com.facebook.ads.AdSettings;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;

import java.util.Properties;

import org.json.JSONException;

public class ASFacebookInterstitialProvider extends
		AbstractCustomInterstitialProvider {

	private static final String LOG_TAG = ASFacebookInterstitialProvider.class.getSimpleName();
	
	private static Object monitor = new Object();

	private static ASFacebookInterstitialProvider instance = null;

	private String placementId = null;

	private InterstitialAd interstitialAd = null;

	private boolean adFailedToLoad = false;

	private ASFacebookInterstitialProvider() {
		super("Facebook", 6000);
	}

	/**
	 * Gets the shared instance, creating it on first use
	 * @return the instance
	 * @throws JSONException
	 */
	public static ASFacebookInterstitialProvider getInstance(Properties p)
			throws JSONException {
		checkDependency("com.facebook.ads.InterstitialAd");
		synchronized (monitor) {
			if (instance == null) {
				instance = new ASFacebookInterstitialProvider();
				instance.initNewInstance(p);
			} else {
				instance.initExistingInstance(p);
			}
		}
		return instance;
	}

	@Override
	protected void configureRequest(Properties p) {
		super.configureRequest(p);
		// Resets the failure flag for each request; the loaded state needs no reset because it
		// comes from the current InterstitialAd.
		adFailedToLoad = false;
	}

	@Override
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	protected void initializePartnerAd() throws JSONException {
		if (!(android.os.Build.VERSION.SDK_INT >= 14)) {
			throw new IllegalArgumentException(
					"Ad can only be shown on Android Ice Cream Sandwich or later.");
		}

		if (!(super.getContext() instanceof Activity)) {
			throw new IllegalArgumentException(
					"Context is not of type Activity.  Failing over.");
		}

		placementId = super.getProperty("FacebookPlacementId", true);

	}

	@Override
	protected boolean hasPartnerAdInitialized() {
		// No asynchronous setup happens, so both init checks answer at once.
		return true;
	}

	@Override
	protected boolean hasPartnerAdFailedToInitialize() {
		return false;
	}

	@Override
	protected void loadPartnerAd() {
		// Built on the calling thread with the placement id from initializePartnerAd; only loadAd
		// below is posted to the UI thread.
		interstitialAd = new InterstitialAd(getContext(), placementId);

		interstitialAd.setAdListener(new InterstitialAdListener() {

			@Override
			public void onError(Ad ad, AdError error) {
				// After this, cleanup nulls interstitialAd, so hasPartnerAdLoaded returns false
				// and showPartnerAd does nothing.
				adFailedToLoad = true;
				EvriRiaLog.v(LOG_TAG, "Failed to receive ad: " + error.getErrorMessage());
				cleanup();
			}

			@Override
			public void onAdLoaded(Ad ad) {

			}

			@Override
			public void onInterstitialDismissed(Ad ad) {
				onEvriRiaEvent(EvriRiaEvent.AD_DISMISSED, null);
				// The ad is destroyed after the dismiss event, so each InterstitialAd is shown at
				// most once and a new load is needed.
				cleanup();
			}

			@Override
			public void onAdClicked(Ad ad) {
				onEvriRiaEvent(EvriRiaEvent.AD_CLICKED, null);

			}

			@Override
			public void onInterstitialDisplayed(Ad ad) {

			}

			@Override
			public void onLoggingImpression(Ad ad) {
				// Impressions come from the SDK's logging callback, not from
				// onInterstitialDisplayed, which is left empty.
				onEvriRiaEvent(EvriRiaEvent.AD_IMPRESSION, null);
			}
		});

		if (isDebug()) {
			String deviceId = getContext()
					.getSharedPreferences("FBAdPrefs", 0).getString(
							"deviceIdHash", null);
			EvriRiaLog.v(LOG_TAG, "Debug is enabled, adding the deviceId"
							+ deviceId + " as a test device.");
			if (deviceId != null) {
				AdSettings.addTestDevice(deviceId);
			}
		} else {
			AdSettings.clearTestDevices();
		}

		((Activity) super.getContext()).runOnUiThread(new Runnable() {
			public void run() {
				interstitialAd.loadAd();
			}
		});
	}

	@Override
	protected boolean hasPartnerAdLoaded() {
		// The field is null before any load and after cleanup; in both cases the ad counts as not
		// loaded.
		return (interstitialAd == null) ? false : interstitialAd.isAdLoaded();
	}
	
	@Override
	protected boolean hasPartnerAdFailedToLoad() {
		return adFailedToLoad;
	}

	@Override
	protected void showPartnerAd() {
		((Activity) super.getContext()).runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				try {
					// Checked inside the UI-thread task because cleanup may have cleared the field
					// after showPartnerAd was called; any exception from show is logged and not
					// rethrown.
					if (interstitialAd != null) {
						interstitialAd.show();
					}
				} catch (Exception e) {
					EvriRiaLog.e(LOG_TAG, "An exception has occurred while trying to show AD");
				}
			}
		});
		
	}

	@Override
	protected void terminatePartnerAd() {
		cleanup();
	}

	/**
	 * Destroys and drops the current ad; a second call finds null and does nothing.
	 */
	protected void cleanup() {
		if (interstitialAd != null) {
			interstitialAd.destroy();
			interstitialAd = null;
		}
	}
}
