/*
 * Entry point for the network: it holds the app config parsed by loadConfig, creates the
 * interstitial and native adapters that read their app key from that config, and passes user
 * details to the network SDK. Banners and rewarded video are not offered: createBannerAdapter
 * returns null and both support checks return false.
 */
package com.bribetra.sdk.mediation.belbelix;

import android.app.Activity;
import android.content.Context;

import com.bribetra.sdk.core.exception.InvalidAppConfigException;
import com.bribetra.sdk.mediation.MediationAppConfig;
import com.bribetra.sdk.mediation.MediationNetwork;
import com.bribetra.sdk.mediation.banner.BannerAdapter;
import com.bribetra.sdk.mediation.interstitial.InterstitialAdapter;
import com.bribetra.sdk.mediation.nativead.NativeAdapter;
import com.bribetra.sdk.model.UserInfo;
import com.bribetra.sdk.model.ad.AdFormat;
import com.belbelix.androidsdk.BelbelixUser;

import org.json.JSONObject;

public final class BelbelixNetwork implements MediationNetwork {

	/**
	 * Null until loadConfig succeeds; both adapters read it directly when loading, and
	 * isConfigured reports whether it is set.
	 */
	BelbelixAppConfig config = null;

	public BelbelixNetwork() {
		// Fails early when the Belbelix SDK classes are missing.
		com.belbelix.androidsdk.AdSdk.class.getSimpleName();
	}

	@Override
	public InterstitialAdapter createInterstitialAdapter(final Activity activity) {
		final InterstitialAdapter result = new BelbelixInterstitialAdapter(this);

		// The activity is set right after construction so checkIntegration and loadAd have one to
		// use.
		result.setActivity(activity);

		return result;
	}

	@Override
	public BannerAdapter createBannerAdapter(Context c, AdFormat p, boolean appInstallAd) {
		return null;
	}

	// SDK Operations

	@Override
	public String getName() {
		return "Belbelix";
	}

	@Override
	public void loadConfig(Context context, JSONObject config) throws InvalidAppConfigException {
		// If parsing throws, the assignment does not happen and any earlier config stays in place.
		this.config = new BelbelixAppConfig(config);
	}

	@Override
	public boolean isConfigured() {
		return (this.config != null);
	}

	@Override
	public MediationAppConfig getConfig() {
		return this.config;
	}

	@Override
	public boolean isRewardedVideoSupported() {
		return false;
	}

	@Override
	public boolean isBannerSupported() {
		return false;
	}

	@Override
	public void initialize(Context context) {

	}

	@Override
	public void setUserInfo(UserInfo ageRestrictedUser) {
		// Only fields that are set are passed on; a null birthday or gender leaves whatever the
		// SDK already holds.
		if (ageRestrictedUser.birthday != null) {
			BelbelixUser.setBirthday(ageRestrictedUser.birthday);
		}

		if (ageRestrictedUser.gender != null) {
			switch (ageRestrictedUser.gender) {
				case MALE:
					BelbelixUser.setGender(BelbelixUser.Gender.MALE);
					break;

				case FEMALE:
					BelbelixUser.setGender(BelbelixUser.Gender.FEMALE);
					break;

				// Genders other than male and female are not forwarded.
				default:
					break;
			}
		}
	}

	@Override
	public String getSdkVersion(Context appContext) {
		// Read from the SDK, not from the app config, so it works before loadConfig.
		return com.belbelix.androidsdk.AdSdk.getSdkVersion();
	}

	@Override
	public NativeAdapter createNativeAdapter(Context c) {
		return new BelbelixNativeAdapter(this, c);
	}

}
