/*
 * Shared by both adapters to send load results to the mediation load listener and to turn network
 * errors into mediation errors. The adapters fill listener from setLoadListener; until then
 * notifications are dropped.
 */
package com.bribetra.sdk.mediation.belbelix;

import com.bribetra.sdk.mediation.MediationAdapter;
import com.bribetra.sdk.mediation.MediationError;
import com.bribetra.sdk.mediation.MediationLoadListener;
import com.belbelix.androidsdk.AdError;

public final class ErrorForwarder {

	private MediationAdapter adapter = null;
	MediationLoadListener listener = null;

	public ErrorForwarder(MediationAdapter adapter) {
		this.adapter = adapter;
	}

	/**
	 * Every network error maps to code UNKNOWN with the error's name as message; a null error
	 * yields a null message.
	 */
	public final MediationError buildError(AdError error) {
		String errorMessage = null;

		if (error != null) {
			errorMessage = error.name();
		}

		return new MediationError(this.adapter, MediationError.Code.UNKNOWN, errorMessage);
	}

	public final void notifyLoaded() {
		if (this.listener != null) {
			this.listener.onAdLoaded();
		}
	}

	public final void notifyFailed(AdError error) {
		if (this.listener != null) {
			// Uses the same conversion as buildError, so load failures and display failures read
			// alike.
			this.listener.onAdLoadFailed(this.buildError(error));
		}
	}
}
