package com.bribetra.sdk.mediation.banner;

import com.bribetra.sdk.mediation.MediationAdapter;

/**
 * Stand-in for the BribeTra SDK's banner adapter type (the SDK is not served).
 */
public interface BannerAdapter extends MediationAdapter {
}
