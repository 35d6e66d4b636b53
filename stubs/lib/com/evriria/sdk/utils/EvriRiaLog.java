package com.evriria.sdk.utils;

import android.util.Log;

/**
 * Stand-in for the EvriRia SDK's log (the SDK is not served).
 */
public final class EvriRiaLog {

    private EvriRiaLog() {
    }

    public static void v(String tag, String message) {
        Log.v(tag, message);
    }

    public static void d(String tag, String message) {
        Log.d(tag, message);
    }

    public static void e(String tag, String message) {
        Log.e(tag, message);
    }
}
