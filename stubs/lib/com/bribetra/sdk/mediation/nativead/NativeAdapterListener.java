package com.bribetra.sdk.mediation.nativead;

import com.bribetra.sdk.NativeAd;

/**
 * Stand-in for the BribeTra SDK's native ad listener (the SDK is not served).
 */
public interface NativeAdapterListener {

    void onAdClicked(NativeAd nativeAd);
}
