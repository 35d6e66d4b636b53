package com.bribetra.sdk.mediation;

/**
 * Stand-in for the BribeTra SDK's age restriction of a request (the SDK is not served): handed to
 * adapters as it is, it carries nothing here.
 */
public final class AgeRestriction {
}
