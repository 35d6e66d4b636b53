package com.bribetra.sdk.core.exception;

/**
 * Stand-in for the BribeTra SDK's exception (the SDK is not served): a network could not open its
 * ad's activity.
 */
public class OpenActivityFailedException extends Exception {

    public OpenActivityFailedException(String network) {
        super("Could not open the ad activity of " + network);
    }
}
