package com.evriria.sdk;

/**
 * Stand-in for the EvriRia SDK's ad events (the SDK is not served): the host's own (AD_LOADED,
 * AD_FAILED) and those that a partner's provider sends on.
 */
public enum EvriRiaEvent {
    AD_LOADED, AD_FAILED, AD_IMPRESSION, AD_CLICKED, AD_DISMISSED, VIDEO_COMPLETED
}
