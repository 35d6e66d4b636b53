/*
 * Builds the JSON body of an ad request from its placement, count, preload flag and device data.
 * Each call to toJson also reads the current AdSdk instance for the test flag, consent and
 * fallback advertising id, and reads BelbelixUser's static fields. When no AdSdk instance exists,
 * test is false and the consent keys drop out.
 */
package com.belbelix.androidsdk;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One request for ads of a placement, as AdLoadTask posts it to the ad server.
 */
class AdRequest {

    final String placement;
    final int count;
    final boolean isPreload;
    final DeviceInfo deviceInfo;

    AdRequest(String placement, int count, boolean isPreload, DeviceInfo deviceInfo) {
        this.placement = placement;
        this.count = count;
        this.isPreload = isPreload;
        this.deviceInfo = deviceInfo;
    }

    /**
     * Builds a fresh object on each call, so later changes to the SDK or user settings show up in
     * the next request.
     */
    JSONObject getRequestData() throws JSONException {
        return toJson();
    }

    JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("placement", placement);
        json.put("count", count);
        json.put("preload", isPreload);
        // peekInstance can return null, and every use below checks it first.
        AdSdk sdk = AdSdk.peekInstance();
        json.put("test", sdk != null && sdk.isTestMode());
        // The user's consent goes with each request once the publisher has given it.
        json.put("consent", sdk != null ? sdk.consent : null);
        // JSONObject.put removes the key when the value is null, so without an SDK or consent the
        // consent and consentString keys are left out rather than sent as null.
        json.put("consentString", sdk != null ? sdk.consentString : null);
        json.put("sdk", AdSdk.getSdkVersion());
        // The user object is always present; unset gender or birthday are left out of it by the
        // same null rule.
        json.put("user", BelbelixUser.toJson());

        // The device object is always sent, and stays empty ({}) when no DeviceInfo was given.
        JSONObject device = new JSONObject();
        if (deviceInfo != null) {
            // The app's advertising id stands in when Play services gave none.
            String advertisingId = deviceInfo.getAdvertisingId();
            // The fallback is tried only when the device's id is null or empty; if both are empty,
            // that value is sent unchanged.
            if (TextUtils.isEmpty(advertisingId) && sdk != null) {
                advertisingId = sdk.getAdvertisingId();
            }
            device.put("advertisingId", advertisingId);
            device.put("limitAdTracking", deviceInfo.isLimitAdTracking());
            device.put("uuid", deviceInfo.getUuid());
            device.put("platform", deviceInfo.getPlatform());
            device.put("os", deviceInfo.getOsVersion());
            device.put("model", deviceInfo.getModel());
            device.put("package", deviceInfo.getPackageName());
            device.put("appVersion", deviceInfo.getAppVersion());
            device.put("language", deviceInfo.getLanguage());
            device.put("connectionType", deviceInfo.getConnectionType());
            device.put("orientation", deviceInfo.getOrientation());
            device.put("screenWidth", deviceInfo.getScreenWidth());
            device.put("screenHeight", deviceInfo.getScreenHeight());
        }
        json.put("device", device);
        return json;
    }
}
