package com.bribetra.sdk.core.exception;

/**
 * Stand-in for the BribeTra SDK's exception (the SDK is not served): an ad network's integration is
 * incomplete, e.g. a permission or activity missing from the app's manifest.
 */
public class IntegrationException extends Exception {

    public IntegrationException(String message) {
        super(message);
    }
}
