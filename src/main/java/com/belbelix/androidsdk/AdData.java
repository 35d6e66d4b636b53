package com.belbelix.androidsdk;

/**
 * Base of the ad listeners: a controller tells its listener of each ad event. Every hook does
 * nothing here, so a listener overrides only the events it needs.
 */
public class AdData {

    void onAdLoaded() {
    }

    public void onAdFailed(AdError reason) {
    }

    public void onAdShown() {
    }

    public void onAdClosed() {
    }

    public void onImpression() {
    }

    public void onAdClicked() {
    }
}
