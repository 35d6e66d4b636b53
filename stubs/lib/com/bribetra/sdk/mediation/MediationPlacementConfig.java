package com.bribetra.sdk.mediation;

import org.json.JSONObject;

/**
 * Stand-in for the BribeTra SDK's network placement config (the SDK is not served): a network's part
 * of a placement's config, read by the network's subclass.
 */
public abstract class MediationPlacementConfig {

    protected MediationPlacementConfig(JSONObject config) {
    }

    protected abstract String getNetworkName();
}
