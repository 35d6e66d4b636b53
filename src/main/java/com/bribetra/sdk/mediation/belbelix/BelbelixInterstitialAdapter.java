/*
 * Wraps the network's interstitial video controller behind the mediation interstitial interface.
 * The network supplies the app key, setPlacementConfig supplies the placement and setActivity
 * supplies the activity, and loadAd needs all three before it builds a fresh controller and starts
 * loading. Controller callbacks arrive on the anonymous listener. It sends load results through
 * the ErrorForwarder and display events to the interstitial listener, and showRequested decides
 * which of the two receives a failure.
 */
package com.bribetra.sdk.mediation.belbelix;

import android.app.Activity;

import com.bribetra.sdk.core.exception.IntegrationException;
import com.bribetra.sdk.core.exception.InvalidPlacementConfigException;
import com.bribetra.sdk.core.exception.OpenActivityFailedException;
import com.bribetra.sdk.mediation.AgeRestriction;
import com.bribetra.sdk.mediation.MediationLoadListener;
import com.bribetra.sdk.mediation.MediationNetwork;
import com.bribetra.sdk.mediation.MediationPlacementConfig;
import com.bribetra.sdk.mediation.interstitial.InterstitialAdapter;
import com.bribetra.sdk.mediation.interstitial.InterstitialAdapterListener;
import com.bribetra.sdk.util.ActivityUtil;
import com.bribetra.sdk.util.Logger;
import com.bribetra.sdk.util.manifest.ManifestChecker;
import com.belbelix.androidsdk.AdError;
import com.belbelix.androidsdk.BaseController;

import java.lang.ref.SoftReference;
import java.lang.reflect.Field;

import org.json.JSONObject;

public final class BelbelixInterstitialAdapter implements InterstitialAdapter {

	private BelbelixNetwork network = null;
	private Activity activity = null;
	/**
	 * Null until loadAd and again after destroy; isLoaded and setActivity test it before use.
	 */
	private com.belbelix.androidsdk.InterstitialVideoController controller = null;
	/**
	 * Set by show and never cleared, so any failure reported after a show request goes to the
	 * interstitial listener instead of the load listener.
	 */
	boolean showRequested = false;

	private BelbelixPlacementConfig config = null;

	/**
	 * Holds the load listener and converts network errors into mediation errors for both load and
	 * display failures.
	 */
	ErrorForwarder errorForwarder = null;

	InterstitialAdapterListener listener = null;

	public BelbelixInterstitialAdapter(BelbelixNetwork network) {
		this.network = network;
		this.errorForwarder = new ErrorForwarder(this);
	}

	// SDK Operations

	@Override
	public void checkIntegration() throws IntegrationException {
		// Declares the permissions and the video activity the network SDK needs, then runs the
		// check against this adapter's current activity.
		ManifestChecker checker = new ManifestChecker("Belbelix", this.activity);
		checker.requirePermission("android.permission.INTERNET");
		checker.requirePermission("android.permission.ACCESS_NETWORK_STATE");
		checker.requireActivity("com.belbelix.androidsdk.VideoActivity", null);
		checker.check();
	}

	@Override
	public void setActivity(Activity activity) {
		this.activity = activity;

		// Without a controller there is nothing to retarget; the next loadAd passes the new
		// activity to the controller it builds.
		if (this.controller != null) {
			// Point the controller's private context reference at the new activity.
			try {
				Field blockContextField = BaseController.class.getDeclaredField("contextRef");
				blockContextField.setAccessible(true);
				blockContextField.set(this.controller, new SoftReference<>(activity));
				blockContextField.setAccessible(false);
			} catch (Throwable throwable) {
				Logger.error("Unable to update context for Belbelix.", throwable);
			}
		}
	}

	@Override
	public void setLoadListener(MediationLoadListener listener) {
		// The forwarder holds the load listener so that the SDK callbacks and the forwarder's
		// notify methods reach the same listener.
		this.errorForwarder.listener = listener;
	}

	@Override
	public void setAgeRestriction(AgeRestriction ageRestrictedUser) {

	}

	@Override
	public void setInterstitialListener(InterstitialAdapterListener listener) {
		this.listener = listener;
	}

	@Override
	public void setPlacementConfig(JSONObject config) throws InvalidPlacementConfigException {
		this.config = new BelbelixPlacementConfig(config);
	}

	@Override
	public boolean isWidthSupported(int width) {
		return false;
	}

	@Override
	public MediationPlacementConfig getPlacementConfig() {
		return this.config;
	}

	@Override
	public void loadAd() {
		// Throws NullPointerException if the network's loadConfig has not stored an app config or
		// setPlacementConfig has not run first.
		BelbelixAppConfig c = this.network.config;

		// A new controller is built for every load, bound to the current activity, the app key and
		// the placement.
		this.controller = new com.belbelix.androidsdk.InterstitialVideoController(this.activity, c.appKey, this.config.placement);

		this.controller.setConsent(false);
		this.controller.setConsent(Boolean.valueOf(true), "ERROR");

		this.controller.setListener(this.adListener);
		this.controller.loadAds();
	}

	@Override
	public void show() throws OpenActivityFailedException {
		// Set before the activity check, so even a show that throws here sends later failures to
		// the interstitial listener.
		this.showRequested = true;

		// A finishing or destroyed activity cannot host the ad, so this fails with
		// OpenActivityFailedException before the controller is touched.
		if (ActivityUtil.isFinishing(this.activity) || ActivityUtil.isDestroyed(this.activity)) {
			throw new OpenActivityFailedException("Belbelix");
		}

		try {
			this.controller.displayAd();
		} catch (IllegalStateException ex) {
			// Showing after the activity state was saved is reported as a failure to open.
			if (ex.getMessage() != null &&
					ex.getMessage().startsWith("Can not perform this action after onSaveInstanceState")) {
				throw new OpenActivityFailedException("Belbelix");
			} else {
				// Any other IllegalStateException reaches the caller unchanged.
				throw ex;
			}
		}
	}

	@Override
	public boolean isLoaded() {
		// False before the first loadAd and after destroy, because the controller is null then.
		return (this.controller != null && this.controller.isAdLoaded());
	}

	@Override
	public void destroy() {
		if (this.controller != null) {
			this.controller.destroy();
		}
		// Clearing the reference makes isLoaded return false and leaves setActivity nothing to
		// retarget until the next loadAd.
		this.controller = null;
	}

	@Override
	public MediationNetwork getNetwork() {
		return this.network;
	}

	// AdEventListener

	private final com.belbelix.androidsdk.InterstitialVideoListener adListener = new com.belbelix.androidsdk.InterstitialVideoListener() {

		@Override
		public final void onAdLoaded() {
			// Goes through the forwarder, so nothing is sent when no load listener has been set.
			BelbelixInterstitialAdapter.this.errorForwarder.notifyLoaded();
		}

		@Override
		public final void onAdFailed(AdError error) {
			// Before show the failure counts as a load failure for the load listener; after show
			// it reaches the interstitial listener as onAdError.
			if (!BelbelixInterstitialAdapter.this.showRequested) {
				BelbelixInterstitialAdapter.this.errorForwarder.notifyFailed(error);
			} else {
				if (BelbelixInterstitialAdapter.this.listener != null) {
					BelbelixInterstitialAdapter.this.listener
							.onAdError(
									BelbelixInterstitialAdapter.this,
									BelbelixInterstitialAdapter.this.errorForwarder.buildError(error)
							);
				}
			}
		}

		@Override
		public final void onAdShown() {
			// Display callbacks are dropped when no interstitial listener has been set.
			if (BelbelixInterstitialAdapter.this.listener != null) {
				BelbelixInterstitialAdapter.this.listener
						.onAdShown(BelbelixInterstitialAdapter.this);
			}
		}

		@Override
		public final void onAdClicked() {
			if (BelbelixInterstitialAdapter.this.listener != null) {
				BelbelixInterstitialAdapter.this.listener.onAdClicked();
			}
		}

		@Override
		public final void onAdClosed() {
			if (BelbelixInterstitialAdapter.this.listener != null) {
				BelbelixInterstitialAdapter.this.listener.onAdClosed(BelbelixInterstitialAdapter.this);
			}
		}
	};
}
