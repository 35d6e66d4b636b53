/*
 * Holds process-wide SDK state as a lazily created singleton: app id, advertising id, test mode,
 * consent and the device info built at startup. The first getInstance call constructs it, and only
 * when that call gets a non-null context on API level 10 or higher does it initialize the dynamic
 * configuration, the layout cache and the DeviceInfo. Setters and getters then read and write
 * plain fields on that one instance, and peekInstance returns it without creating it.
 */
package com.belbelix.androidsdk;

import android.content.Context;
import android.text.TextUtils;

import com.belbelix.androidsdk.logging.BelbelixLogger;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * @hide
 */
public class AdSdk {

    /**
     * A single-thread executor, so tasks submitted to it run one at a time, in submission order,
     * on one background thread.
     */
    public static final Executor executor = Executors.newSingleThreadExecutor();

    static AdSdk instance = null;

    final int sdkVersionInt = android.os.Build.VERSION.SDK_INT;
    final int minSdkVersion = 10;

    DeviceInfo adConfig = null;
    String appId = null;
    /**
     * Defaults to empty rather than null so hasAdvertisingId reports false until an id is set.
     */
    String advertisingId = "";
    boolean testMode = false;
    /**
     * A Boolean so it can stay null, distinct from an explicit true or false, until setConsent is
     * called.
     */
    Boolean consent = null;
    String consentString = null;

    private AdSdk(Context context) {
        // With a null context or an API level below 10 nothing is initialized and adConfig stays
        // null, yet getInstance still keeps this object, so later calls return the same
        // uninitialized instance.
        if (context == null) {
            BelbelixLogger.log(BelbelixLogger.Levels.ERROR, "Context not passed");
        } else if (sdkVersionInt < minSdkVersion) {
            BelbelixLogger.log(BelbelixLogger.Levels.ERROR, "Android SDK version not supported");
        } else {
            DynamicConfiguration.init(context);
            LayoutCache.init(context);

            if (adConfig == null) {
                adConfig = new DeviceInfo(context);
            }
        }
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setAdvertisingId(String advertisingId) {
        this.advertisingId = advertisingId;
    }

    public void setTestMode(boolean testMode) {
        this.testMode = testMode;
    }

    public void setConsent(Boolean consent, String consentString) {
        this.consent = consent;
        this.consentString = consentString;
    }

    /**
     * When disabled, the loglevel argument is ignored.
     */
    public void setDebugLogging(boolean enabled, String loglevel) {
        if (enabled) {
            BelbelixLogger.setLevel(loglevel);
        } else {
            BelbelixLogger.disable();
        }
    }

    public DeviceInfo getConfig() {
        return adConfig;
    }

    public static final String getSdkVersion() {
        return "3.8.2";
    }

    public static final String getCoreVersion() {
        return "2.10.0";
    }

    public String getAppId() {
        return appId;
    }

    public String getAdvertisingId() {
        return advertisingId;
    }

    public boolean hasAdvertisingId() {
        return !TextUtils.isEmpty(advertisingId);
    }

    public boolean isTestMode() {
        return testMode;
    }

    /**
     * The context is only used on the first call; later calls return the stored instance and
     * ignore their argument.
     */
    public static AdSdk getInstance(Context context) {

        if (instance == null) {
            instance = new AdSdk(context);
        }

        return instance;
    }

    /**
     * Returns null until getInstance has been called once, and never creates the instance.
     */
    public static AdSdk peekInstance() {
        return instance;
    }
}
