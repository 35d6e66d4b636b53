package com.chartboost.sdk;

/**
 * Stand-in for Chartboost's model classes (the SDK is not served): the errors of an ad that
 * could not be had.
 */
public final class Model {

    private Model() {
    }

    public static final class CBError {

        private CBError() {
        }

        public enum CBImpressionError {
            NO_AD_FOUND
        }
    }
}
