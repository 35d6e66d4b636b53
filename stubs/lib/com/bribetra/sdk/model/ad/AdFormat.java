package com.bribetra.sdk.model.ad;

/**
 * Stand-in for the BribeTra SDK's banner ad format (the SDK is not served): no banner is mediated
 * here, so it carries nothing.
 */
public final class AdFormat {
}
