package com.bribetra.sdk.mediation;

import com.bribetra.sdk.core.exception.IntegrationException;
import com.bribetra.sdk.core.exception.InvalidPlacementConfigException;

import org.json.JSONObject;

/**
 * Stand-in for the BribeTra SDK's mediation adapter (the SDK is not served): what the host calls on
 * every adapter that a network creates.
 */
public interface MediationAdapter {

    void checkIntegration() throws IntegrationException;

    void setLoadListener(MediationLoadListener listener);

    void setAgeRestriction(AgeRestriction ageRestriction);

    void setPlacementConfig(JSONObject config) throws InvalidPlacementConfigException;

    MediationPlacementConfig getPlacementConfig();

    boolean isWidthSupported(int width);

    void loadAd();

    void destroy();

    MediationNetwork getNetwork();
}
