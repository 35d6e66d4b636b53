package com.evriria.sdk.adapter;

import android.app.Activity;

/**
 * Stand-in for the EvriRia SDK's base of a partner's interstitial (the SDK is not served): the host
 * part of Provider, and showing a loaded ad.
 */
public abstract class AbstractCustomInterstitialProvider extends Provider {

    protected AbstractCustomInterstitialProvider(String name, int timeoutMillis) {
        super(name, timeoutMillis);
    }

    /** Whether the activity is the one this provider's ads are for. */
    protected boolean isMyActivity(Activity activity) {
        return activity == getContext();
    }

    protected abstract void showPartnerAd();

    /** Shows the loaded ad; false when none is loaded. */
    public boolean show() {
        if (!hasPartnerAdLoaded()) {
            return false;
        }
        showPartnerAd();
        return true;
    }
}
