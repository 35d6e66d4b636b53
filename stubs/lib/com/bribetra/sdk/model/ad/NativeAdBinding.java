package com.bribetra.sdk.model.ad;

/**
 * Stand-in for the BribeTra SDK's native ad view binding (the SDK is not served): handed to
 * adapters as it is, it carries nothing here.
 */
public final class NativeAdBinding {
}
