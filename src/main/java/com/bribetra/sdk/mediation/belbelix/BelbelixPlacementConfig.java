/*
 * Parses a placement entry, taking the network's placement identifier from the "p" key after the
 * base class has read the shared fields; both adapters pass this identifier to their controller.
 */
package com.bribetra.sdk.mediation.belbelix;

import com.bribetra.sdk.core.exception.InvalidPlacementConfigException;
import com.bribetra.sdk.mediation.MediationPlacementConfig;

import org.json.JSONException;
import org.json.JSONObject;

public final class BelbelixPlacementConfig extends MediationPlacementConfig {

	public String placement;

	public BelbelixPlacementConfig(JSONObject adPlacementConfig) throws InvalidPlacementConfigException {
		super(adPlacementConfig);

		try {
			// A missing "p" key is rethrown as InvalidPlacementConfigException with the network
			// name, so setPlacementConfig fails instead of storing a config without a placement.
			this.placement = adPlacementConfig.getString("p");
		} catch (JSONException ex) {
			throw new InvalidPlacementConfigException("Belbelix", ex);
		}
	}

	@Override
	protected String getNetworkName() {
		return "Belbelix";
	}

}
