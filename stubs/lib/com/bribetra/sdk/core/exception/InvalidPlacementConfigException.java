package com.bribetra.sdk.core.exception;

import org.json.JSONException;

/**
 * Stand-in for the BribeTra SDK's exception (the SDK is not served): a network's placement config
 * lacks what the network needs.
 */
public class InvalidPlacementConfigException extends Exception {

    public InvalidPlacementConfigException(String network, JSONException cause) {
        super("Invalid placement config for " + network, cause);
    }
}
