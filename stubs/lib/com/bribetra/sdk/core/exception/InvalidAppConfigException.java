package com.bribetra.sdk.core.exception;

import org.json.JSONException;

/**
 * Stand-in for the BribeTra SDK's exception (the SDK is not served): a network's app config lacks
 * what the network needs.
 */
public class InvalidAppConfigException extends Exception {

    public InvalidAppConfigException(String network, JSONException cause) {
        super("Invalid app config for " + network, cause);
    }
}
