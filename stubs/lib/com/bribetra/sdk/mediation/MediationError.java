package com.bribetra.sdk.mediation;

/**
 * Stand-in for the BribeTra SDK's mediation error (the SDK is not served): why an adapter failed.
 */
public class MediationError {

    public enum Code {
        UNKNOWN
    }

    public final MediationAdapter adapter;
    public final Code code;
    public final String message;

    public MediationError(MediationAdapter adapter, Code code, String message) {
        this.adapter = adapter;
        this.code = code;
        this.message = message;
    }

    public MediationError(MediationAdapter adapter, Code code, Throwable cause) {
        this.adapter = adapter;
        this.code = code;
        this.message = String.valueOf(cause);
    }

    @Override
    public String toString() {
        return code + " " + message;
    }
}
