package com.bribetra.sdk.mediation;

import org.json.JSONObject;

/**
 * Stand-in for the BribeTra SDK's network app config (the SDK is not served): a network's part of
 * the app's config, read by the network's subclass.
 */
public abstract class MediationAppConfig {

    /** Options of the network's native ads that the host hands on with each ad; none here. */
    public Object nativeOptions;

    protected MediationAppConfig(JSONObject config) {
    }

    protected abstract String getNetworkName();
}
