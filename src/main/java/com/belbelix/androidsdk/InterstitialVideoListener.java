package com.belbelix.androidsdk;

/**
 * Listener of InterstitialVideoController, for apps and adapters outside the SDK's package.
 */
public class InterstitialVideoListener extends AdData {

    @Override
    public void onAdLoaded() {
    }
}
