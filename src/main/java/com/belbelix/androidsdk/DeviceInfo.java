/*
 * Gathers device, app, network, SIM and locale details at construction and exposes them through
 * getters used when reporting. Each lookup sits in its own try block, so a failing one leaves only
 * its own field null. The advertising ID, its limit-tracking flag and the install UUID live in
 * static fields shared by every instance. The ID is fetched once per process on a background
 * AdvertisingIdTask, and the UUID is persisted in SharedPreferences so it survives restarts.
 * Orientation and connection type are recomputed on each call rather than cached.
 */
package com.belbelix.androidsdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.belbelix.androidsdk.logging.BelbelixLogger;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.UUID;

/**
 * Collects device and environment information.
 */
public class DeviceInfo {

    /**
     * Used both as the SharedPreferences file name and as the key inside it that holds the
     * persisted UUID.
     */
    static String uuidKey = "BelbelixUUID";
    /**
     * Set in fetchAdvertisingId's finally block, so a failed lookup is not retried for the rest of
     * the process.
     */
    static boolean advertisingIdFetched = false;
    /**
     * These stay false and null until the background fetch succeeds; callers that read them
     * earlier get these defaults.
     */
    static boolean limitAdTracking = false;
    static String advertisingId = null;
    static String uuid = null;

    String packageName = null;
    String appName = null;
    String appVersion = null;
    String carrier = null;
    String simMcc = null;
    String simMnc = null;
    String simCountryIso = null;

    Location lastLocation = null;
    String language = null;
    ConnectivityManager connectivityManager = null;

    /**
     * Weak so this object does not keep an Activity alive; getOrientation falls back to the cached
     * value once the context is collected.
     */
    WeakReference<Context> contextRef = null;
    int screenWidth;
    int screenHeight;
    String orientation;

    DeviceInfo(Context ctx) {
        contextRef = new WeakReference<Context>(ctx);

        // last known location
        try {
            // getBestProvider with enabled-only set to true returns null when no provider is
            // enabled, and lastLocation then stays null; any exception, such as a denied
            // permission, also leaves it null.
            LocationManager locationManager = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
            String provider = locationManager.getBestProvider(new Criteria(), true);
            if (provider != null)
                lastLocation = locationManager.getLastKnownLocation(provider);
        } catch (Exception e) {
            lastLocation = null;
        }

        try {
            connectivityManager = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        } catch (Exception e) {
            // nothing
        }
        try {
            packageName = ctx.getPackageName();
        } catch (Exception e) {
            // nothing
        }
        try {
            appVersion = ctx.getApplicationContext().getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;
        } catch (Exception e) {
            // nothing
        }
        try {
            // If labelRes does not name a string resource, getString throws and appName stays
            // null.
            appName = ctx.getString(ctx.getApplicationInfo().labelRes);
        } catch (Exception e) {
            // nothing
        }

        // telephony info; skipped when the service cannot be obtained
        try {
            TelephonyManager tmgr = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
            try {
                carrier = tmgr.getNetworkOperatorName();
            } catch (Exception e) {
                // nothing
            }
            try {
                // MCC and MNC are read only when the SIM is ready. The operator string is split
                // after its third character, so "12345" gives "123" and "45", while a string
                // shorter than three characters throws and leaves both null.
                if (tmgr.getSimState() == TelephonyManager.SIM_STATE_READY) {
                    String simOperator = tmgr.getSimOperator();
                    simMcc = simOperator.substring(0, 3);
                    simMnc = simOperator.substring(3);
                }
            } catch (Exception e) {
                // nothing
            }
            try {
                simCountryIso = tmgr.getSimCountryIso();
            } catch (Exception e) {
                // nothing
            }
        } catch (Exception e) {
        }

        try {
            language = ctx.getResources().getConfiguration().locale.getLanguage();
        } catch (Exception e) {
            // nothing
        }
        try {
            DisplayMetrics dm = ctx.getResources().getDisplayMetrics();
            screenWidth = dm.widthPixels;
            screenHeight = dm.heightPixels;
        } catch (Exception e) {
            // nothing
        }
        // Computed once here and refreshed by getOrientation while the context is still reachable.
        orientation = orientationOf(ctx);

        // fetch advertising id on a background thread
        if (advertisingId == null) {
            // executeOnExecutor needs API 11 and runs the task on the SDK's shared executor; older
            // devices fall back to the default AsyncTask execution.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                new AdvertisingIdTask(ctx).executeOnExecutor(AdSdk.executor);
            } else {
                new AdvertisingIdTask(ctx).execute();
            }
        }

        // The UUID is generated once and stored with a synchronous commit, so later constructions
        // and launches read the same value. The static uuid is overwritten with that stored value
        // on each construction.
        SharedPreferences prefs = ctx.getSharedPreferences(uuidKey, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(uuidKey)) {
                uuid = prefs.getString(uuidKey, UUID.randomUUID().toString());
            } else {
                uuid = UUID.randomUUID().toString();
                prefs.edit().putString(uuidKey, uuid).commit();
            }
        }
        // If the stored value is empty or null, a random ID prefixed with TMP- is kept in memory
        // only and is not saved.
        if (TextUtils.isEmpty(uuid)) {
            uuid = "TMP-" + UUID.randomUUID().toString();
        }
    }

    /**
     * This is a blocking Play Services call, so it runs from AdvertisingIdTask rather than the
     * constructor's thread. Every failure is logged and leaves the previous ID and flag untouched.
     */
    public void fetchAdvertisingId(Context ctx) {
        if (!advertisingIdFetched) {
            try {
                AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(ctx);
                advertisingId = adInfo.getId();
                limitAdTracking = adInfo.isLimitAdTrackingEnabled();
            } catch (IOException e) {
                BelbelixLogger.log(BelbelixLogger.Levels.ERROR, "Google play Services: IOException", e);
            } catch (GooglePlayServicesNotAvailableException e) {
                BelbelixLogger.log(BelbelixLogger.Levels.ERROR, "Google play Services: GooglePlayServicesNotAvailableException", e);
            } catch (GooglePlayServicesRepairableException e) {
                BelbelixLogger.log(BelbelixLogger.Levels.ERROR, "Google play Services: GooglePlayServicesRepairableException", e);
            } catch (IllegalStateException e) {
                BelbelixLogger.log(BelbelixLogger.Levels.ERROR, "Google play Services: IllegalStateException", e);
            } catch (Exception e) {
                BelbelixLogger.log(BelbelixLogger.Levels.ERROR, "Google play Services", e);
            } finally {
                advertisingIdFetched = true;
            }
        }
    }

    public String getUserAgent() {
        return System.getProperty("http.agent");
    }

    public Location getLastLocation() {
        return lastLocation;
    }

    public String getOsVersion() {
        return android.os.Build.VERSION.RELEASE;
    }

    public int getApiLevel() {
        return android.os.Build.VERSION.SDK_INT;
    }

    public String getManufacturer() {
        return Build.MANUFACTURER;
    }

    public String getModel() {
        return Build.MODEL;
    }

    public String getCarrier() {
        return carrier;
    }

    public boolean isLimitAdTracking() {
        return limitAdTracking;
    }

    public String getAdvertisingId() {
        return advertisingId;
    }

    public String getUuid() {
        return uuid;
    }

    /**
     * Returns the hash of whatever ID is currently held, which is still null before the background
     * fetch completes.
     */
    public String getHashedAdvertisingId() {
        return AdUtils.hash(getAdvertisingId());
    }

    public String getLanguage() {
        return language;
    }

    public String getAppName() {
        return appName;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getAppVersion() {
        return appVersion;
    }

    /**
     * Only a connected active network counts. Wi-Fi maps directly, and mobile networks are
     * bucketed by radio subtype, with unlisted subtypes falling to the generic cellular code. Any
     * other connected type, such as Ethernet, or no connection at all gives the unknown code.
     */
    public String getConnectionType() {
        // Unknown=0, Wi-Fi=2, Cellular Unknown=3, 2g=4, 3g=5, 4g=6
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        if (info != null && info.isConnected()) {
            int type = info.getType();
            if (type == ConnectivityManager.TYPE_WIFI) {
                return "2";
            } else if (type == ConnectivityManager.TYPE_MOBILE) {
                int subtype = info.getSubtype();
                switch (subtype) {
                    case TelephonyManager.NETWORK_TYPE_1xRTT:
                    case TelephonyManager.NETWORK_TYPE_CDMA:
                    case TelephonyManager.NETWORK_TYPE_EDGE:
                    case TelephonyManager.NETWORK_TYPE_GPRS:
                    case TelephonyManager.NETWORK_TYPE_IDEN:
                        return "4";
                    case TelephonyManager.NETWORK_TYPE_HSDPA:
                    case TelephonyManager.NETWORK_TYPE_HSPA:
                    case TelephonyManager.NETWORK_TYPE_HSUPA:
                    case TelephonyManager.NETWORK_TYPE_UMTS:
                    case TelephonyManager.NETWORK_TYPE_EVDO_0:
                    case TelephonyManager.NETWORK_TYPE_EVDO_A:
                    case TelephonyManager.NETWORK_TYPE_EVDO_B:
                    case TelephonyManager.NETWORK_TYPE_EHRPD:
                    case TelephonyManager.NETWORK_TYPE_HSPAP:
                        return "5";
                    case TelephonyManager.NETWORK_TYPE_LTE:
                        return "6";
                    default:
                        return "3";
                }
            }
        }
        return "0";
    }

    /**
     * Re-reads the current configuration so a rotation after construction is reflected; once the
     * context is gone, the last computed value is returned.
     */
    public String getOrientation() {
        if (contextRef != null && contextRef.get() != null) {
            orientation = orientationOf(contextRef.get());
        }
        return orientation;
    }

    /**
     * A null context, a failed configuration read and any value other than portrait or landscape
     * all map to "UNDEFINED".
     */
    private String orientationOf(Context ctx) {
        if (ctx == null) {
            return "UNDEFINED";
        }
        int orientation = Configuration.ORIENTATION_UNDEFINED;
        try {
            orientation = ctx.getResources().getConfiguration().orientation;
        } catch (Exception e) {
            // nothing
        }
        switch (orientation) {
            case Configuration.ORIENTATION_PORTRAIT:
                return "PORTRAIT";
            case Configuration.ORIENTATION_LANDSCAPE:
                return "LANDSCAPE";
        }
        return "UNDEFINED";
    }

    public int getScreenWidth() {
        return screenWidth;
    }

    public int getScreenHeight() {
        return screenHeight;
    }

    public String getPlatform() {
        return "Android";
    }

    public String getMcc() {
        return simMcc;
    }

    public String getMnc() {
        return simMnc;
    }

    public String getSimCountryIso() {
        return simCountryIso;
    }

    /**
     * Allows AdvertisingId to be fetched on a background thread.
     */
    public class AdvertisingIdTask extends AsyncTask<Void, Void, Void> {

        /**
         * Strong reference held only until doInBackground finishes, then cleared so the finished
         * task does not pin the context.
         */
        Context ctx;

        AdvertisingIdTask(Context ctx) {
            this.ctx = ctx;
        }

        @Override
        protected Void doInBackground(Void... params) {
            fetchAdvertisingId(ctx);
            ctx = null;
            return null;
        }
    }

}
