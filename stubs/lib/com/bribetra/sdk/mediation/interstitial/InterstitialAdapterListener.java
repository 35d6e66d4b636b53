package com.bribetra.sdk.mediation.interstitial;

import com.bribetra.sdk.mediation.MediationError;

/**
 * Stand-in for the BribeTra SDK's interstitial listener (the SDK is not served): an interstitial's
 * events after it has loaded.
 */
public interface InterstitialAdapterListener {

    void onAdShown(InterstitialAdapter adapter);

    void onAdClicked();

    void onAdClosed(InterstitialAdapter adapter);

    void onAdError(InterstitialAdapter adapter, MediationError error);
}
