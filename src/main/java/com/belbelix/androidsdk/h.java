package com.belbelix.androidsdk;

/**
 * Listener of the interstitial video controller g, for apps and adapters outside the SDK's package.
 */
public class h extends AdData {

    @Override
    public void onAdLoaded() {
    }
}
