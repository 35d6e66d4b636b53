/*
 * Parses the network-wide app configuration, taking the app key from the "k" entry after the base
 * class has read the shared fields.
 */
package com.bribetra.sdk.mediation.belbelix;

import com.bribetra.sdk.core.exception.InvalidAppConfigException;
import com.bribetra.sdk.mediation.MediationAppConfig;

import org.json.JSONException;
import org.json.JSONObject;

public final class BelbelixAppConfig extends MediationAppConfig {

	public String appKey;

	public BelbelixAppConfig(JSONObject config) throws InvalidAppConfigException {
		super(config);

		try {
			// A missing "k" entry is rethrown as InvalidAppConfigException, so no instance is
			// built without the key having been read.
			this.appKey = config.getString("k");
		} catch (JSONException ex) {
			throw new InvalidAppConfigException("Belbelix", ex);
		}
	}

	@Override
	protected String getNetworkName() {
		return "Belbelix";
	}

}
