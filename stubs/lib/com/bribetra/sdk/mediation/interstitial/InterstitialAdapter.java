package com.bribetra.sdk.mediation.interstitial;

import android.app.Activity;

import com.bribetra.sdk.core.exception.OpenActivityFailedException;
import com.bribetra.sdk.mediation.MediationAdapter;

/**
 * Stand-in for the BribeTra SDK's interstitial adapter (the SDK is not served).
 */
public interface InterstitialAdapter extends MediationAdapter {

    void setActivity(Activity activity);

    void setInterstitialListener(InterstitialAdapterListener listener);

    boolean isLoaded();

    void show() throws OpenActivityFailedException;
}
