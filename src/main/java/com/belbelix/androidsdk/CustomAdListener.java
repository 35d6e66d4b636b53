package com.belbelix.androidsdk;

import java.util.List;

/**
 * Used to handle events for custom ads.
 */
public class CustomAdListener extends AdData {
    /**
     * Called when an ad request has loaded ad/s.
     * An ad might not have arrived.
     *
     * @param customModels the ads that arrived. Might be empty.
     */
    public void onCustomAdsLoaded(List<CustomModel> customModels) {
        // Forwards to onAdLoaded, so subclasses overriding this should call super to keep that
        // notification.
        super.onAdLoaded();
    }

    @Override
    void onAdLoaded() {
        super.onAdLoaded();
    }

    @Override
    public void onAdFailed(AdError reason) {
        super.onAdFailed(reason);
    }

    @Override
    public void onAdShown() {
        super.onAdShown();
    }

    @Override
    public void onAdClosed() {
        super.onAdClosed();
    }
}
