package com.bribetra.sdk.mediation;

/**
 * Stand-in for the BribeTra SDK's load listener (the SDK is not served): how an adapter tells the host
 * that its ad loaded or failed.
 */
public interface MediationLoadListener {

    void onAdLoaded();

    void onAdLoadFailed(MediationError error);
}
