package com.bribetra.sdk;

import android.app.Activity;
import android.util.Log;

/**
 * Stand-in for the BribeTra SDK's app-facing calls (the SDK is not served), under the names the app
 * calls them by. The real SDK asks its server which networks fill the app's ads; there is no such
 * server here, so every banner, interstitial and native ad answers "no fill": nothing loads, nothing
 * shows, and the app goes on without an ad. The host's part with a network is in
 * com.bribetra.sdk.mediation.Mediation.
 */
public final class BribeTra {

    static String appKey = null;

    private BribeTra() {
    }

    public static void setAppKey(String key) {
        appKey = key;
    }

    /** setAppKey. */
    public static void a(String key) {
        setAppKey(key);
    }

    static void noFill(String what) {
        Log.i("BribeTra", what + ": no fill (app key " + appKey + ")");
    }

    public static final class Banner {

        private Banner() {
        }

        /** Loads a banner into the view: no fill, the view stays empty. */
        public static void load(BannerView view) {
            noFill("banner");
        }

        /** load. */
        public static void a(BannerView view) {
            load(view);
        }
    }

    public static final class Interstitial {

        private Interstitial() {
        }

        /** Loads an interstitial for the activity: no fill. */
        public static void init(Activity activity) {
            noFill("interstitial");
        }

        /** Never ready: nothing loads. */
        public static boolean isReady(Activity activity) {
            return false;
        }

        /** Shows the loaded interstitial, of which there is none. */
        public static void show(Activity activity) {
            noFill("interstitial");
        }

        /** init. */
        public static void a(Activity activity) {
            init(activity);
        }

        /** show. */
        public static void b(Activity activity) {
            show(activity);
        }

        /** isReady. */
        public static boolean c(Activity activity) {
            return isReady(activity);
        }
    }

    /** The interstitial helper: a loads, b shows, c tells whether one is loaded. */
    public static class a_2 {

        a_2() {
        }

        public static void a(Activity activity) {
            Interstitial.init(activity);
        }

        public static void b(Activity activity) {
            Interstitial.show(activity);
        }

        public static boolean c(Activity activity) {
            return Interstitial.isReady(activity);
        }
    }

    /** The interstitial helper a_2 under the name one caller uses (BribeTra.a.a(activity)). */
    public static final class a extends a_2 {

        private a() {
        }
    }
}
