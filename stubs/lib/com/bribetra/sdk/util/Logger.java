package com.bribetra.sdk.util;

import android.util.Log;

/**
 * Stand-in for the BribeTra SDK's logger (the SDK is not served).
 */
public final class Logger {

    private Logger() {
    }

    public static void error(String message, Throwable throwable) {
        Log.e("BribeTra", message, throwable);
    }
}
