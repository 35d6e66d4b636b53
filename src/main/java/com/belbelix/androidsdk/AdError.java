package com.belbelix.androidsdk;

/**
 * Why an ad request failed.
 */
public enum AdError {
    GENERIC
}
