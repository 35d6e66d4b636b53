package com.bribetra.sdk.mediation;

import android.app.Activity;
import android.content.Context;

import com.bribetra.sdk.core.exception.InvalidAppConfigException;
import com.bribetra.sdk.mediation.banner.BannerAdapter;
import com.bribetra.sdk.mediation.interstitial.InterstitialAdapter;
import com.bribetra.sdk.mediation.nativead.NativeAdapter;
import com.bribetra.sdk.model.UserInfo;
import com.bribetra.sdk.model.ad.AdFormat;

import org.json.JSONObject;

/**
 * Stand-in for the BribeTra SDK's mediated network (the SDK is not served): what the host calls on
 * a network to configure it and to have it create its adapters.
 */
public interface MediationNetwork {

    String getName();

    String getSdkVersion(Context appContext);

    void loadConfig(Context context, JSONObject config) throws InvalidAppConfigException;

    boolean isConfigured();

    MediationAppConfig getConfig();

    void initialize(Context context);

    void setUserInfo(UserInfo userInfo);

    boolean isBannerSupported();

    boolean isRewardedVideoSupported();

    InterstitialAdapter createInterstitialAdapter(Activity activity);

    NativeAdapter createNativeAdapter(Context context);

    BannerAdapter createBannerAdapter(Context context, AdFormat format, boolean appInstallAd);
}
