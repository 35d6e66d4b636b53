/*
 * Keeps remote configuration in a private SharedPreferences file and mirrors it in a static
 * in-memory map that every getter reads. init opens the preferences and fills the map once.
 * updateConfig replaces the stored configuration only when its version differs from the cached
 * one, then rebuilds the map. Map keys join the uppercased preference key and JSON field with an
 * underscore, so placement "feed" with field "maxClicks" becomes "FEED_MAXCLICKS". Getters fall
 * back to defaults held in the Settings enum. init must run before updateConfig, which uses the
 * preferences field directly.
 */
package com.belbelix.androidsdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.belbelix.androidsdk.logging.BelbelixLogger;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class DynamicConfiguration {

    private static SharedPreferences preferences;
    /**
     * Flattened uppercase keys mapped to string values. The stored configuration version sits
     * under "VERSION".
     */
    protected static HashMap<String, String> cache = new HashMap<String, String>();


    public static void init(Context context) {
        preferences = null;
        // The application context is used, so the static preferences reference does not hold on to
        // the calling component.
        preferences = context.getApplicationContext().getSharedPreferences("AvoConf", Context.MODE_PRIVATE);
        preferences.getAll();

        // The map is only rebuilt when empty, so a repeated init keeps the values already loaded.
        if (cache == null || cache.size() == 0) {
            loadCache();
        }
    }

    /**
     * Builds a fresh map from every preference entry. The "version" entry goes under "VERSION".
     * Every other entry is parsed as a JSON object, and each of its fields except "id" becomes
     * ID_FIELD. An entry whose value is not valid JSON is skipped without error.
     */
    protected static void loadCache() {
        if (cache != null) {
            cache.clear();
            cache = null;
        }

        cache = new HashMap<String, String>();

        try {
            for (Map.Entry<String, ?> prefEntry : preferences.getAll().entrySet()) {
                String id = prefEntry.getKey();
                if (id.equalsIgnoreCase("version")) {
                    cache.put("version".toUpperCase(), prefEntry.getValue().toString());
                } else {
                    try {
                        JSONObject json = new JSONObject(prefEntry.getValue().toString());
                        Iterator<String> keys = json.keys();
                        while (keys.hasNext()) {
                            String key = keys.next();
                            // "id" is left out because the preference key already carries the
                            // placement id.
                            if (!key.equalsIgnoreCase("id")) {
                                cache.put(id.toUpperCase() + "_" + key.toUpperCase(), json.optString(key));
                            }
                        }
                    } catch (Exception ignore) {
                    }
                }
            }
        } catch (Exception ignore) {
        }
    }

    /**
     * Returns true only when configJson is non-null and its version differs from the cached one.
     * For example, cached "3" and incoming "3" returns false and writes nothing. A config without
     * a version, while no version is cached, compares "" with "" and is also ignored.
     */
    public static boolean updateConfig(final JSONObject configJson) {
        boolean success = false;
        if (configJson != null) {
            final String version = configJson.optString("version");
            if (!TextUtils.equals(version, getVersion())) {
                SharedPreferences.Editor editor = preferences.edit();
                // Clearing first removes placements that are absent from the new configuration, so
                // no stale ids survive.
                editor.clear();

                editor.putString("version", version);

                JSONObject jsonObj = configJson.optJSONObject("general");
                if (jsonObj != null) {
                    editor.putString("general", jsonObj.toString());
                }

                JSONArray placements = configJson.optJSONArray("placements");
                if (placements != null) {
                    final int size = placements.length();
                    for (int i = 0; i < size; i++) {
                        JSONObject jo = placements.optJSONObject(i);
                        if (jo != null) {
                            // Each placement is stored under its own "id". A placement without one
                            // is stored under the empty key, and a repeated id overwrites the
                            // earlier entry.
                            editor.putString(jo.optString("id"), jo.toString());
                        }
                    }
                }

                // commit writes synchronously, so loadCache right after sees the new values.
                editor.commit();
                loadCache();

                success = true;
            }
        }
        return success;
    }

    public static String getVersion() {
        // Returns "" rather than null when the map is missing or holds no version.
        return cache == null ? "" : cache.get("version".toUpperCase()) == null ? "" : cache.get("version".toUpperCase());
    }

    public static String getString(final String placementId, final Settings setting) {
        try {
            // Uppercasing both parts makes the lookup case-insensitive. A null placementId or
            // setting throws here, is caught, and gives null.
            String key = placementId.toUpperCase() + "_" + setting.name().toUpperCase();
            if (cache.containsKey(key)) {
                return cache.get(key);
            }
        } catch (Exception ignore) {
        }
        return null;
    }

    public static String getStringOrDefault(final String placementId, final Settings setting) {
        final String value = getString(placementId, setting);
        return value == null ? getDefaultString(setting) : value;
    }

    public static Integer getInteger(final String placementId, final Settings setting) {
        try {
            String key = placementId.toUpperCase() + "_" + setting.name().toUpperCase();
            if (cache.containsKey(key)) {
                // A stored value that is not a number throws NumberFormatException, which is
                // caught. The method then returns null, not the enum default.
                return Integer.parseInt(cache.get(key));
            }
        } catch (Exception ignore) {
        }
        return null;
    }

    public static Long getLong(final String placementId, final Settings setting) {
        try {
            String key = placementId.toUpperCase() + "_" + setting.name().toUpperCase();
            if (cache.containsKey(key)) {
                return Long.parseLong(cache.get(key));
            }
        } catch (Exception ignore) {
        }
        return null;
    }

    public static Long getLongOrDefault(final String placementId, final Settings setting, final Long defValue) {
        final Long value = getLong(placementId, setting);
        // Fallback order is: cached value, then defValue, then the enum default parsed as a long.
        return value == null ? defValue == null ? getDefaultLong(setting) : defValue : value;
    }

    public static Integer getIntegerOrGiven(final String placementId, final Settings setting, final Integer defValue) {
        final Integer value = getInteger(placementId, setting);
        return value == null ? defValue == null ? getDefaultInteger(setting) : defValue : value;
    }

    public static Integer getIntegerOrDefault(final String placementId, final Settings setting) {
        final Integer value = getInteger(placementId, setting);
        return value == null ? getDefaultInteger(setting) : value;
    }

    public static String getDefaultString(final Settings setting) {
        return setting.getValue();
    }

    /**
     * Returns null when the enum default is not numeric, such as logger's level name or debug's
     * empty string.
     */
    public static Long getDefaultLong(final Settings setting) {
        Long l = null;
        try {
            l = Long.parseLong(setting.getValue());
        } catch (Exception ignore) {
        }
        return l;
    }

    public static Integer getDefaultInteger(final Settings setting) {
        Integer i = null;
        try {
            i = Integer.parseInt(setting.getValue());
        } catch (Exception ignore) {
        }
        return i;
    }

    public static boolean getBooleanOrDefault(final String placementId, final Settings setting, final boolean defValue) {
        final String value = getString(placementId, setting);
        // Any stored value other than "true" (case-insensitive) yields false. Only defValue is
        // used when the key is absent; the enum default is not consulted.
        return value != null ? Boolean.parseBoolean(value) : defValue;
    }

    public static boolean getBooleanSetting(final String placementId, final Settings setting) {
        String key = placementId.toUpperCase() + "_" + setting.name().toUpperCase();
        // Unlike getString, this is not wrapped in a try, so a null placementId throws.
        return cache != null && cache.containsKey(key) ? Boolean.parseBoolean(cache.get(key)) : getDefaultBoolean(setting);
    }

    public static JSONObject getJsonObject(final String placementId, final Settings setting) {
        String key = placementId.toUpperCase() + "_" + setting.name().toUpperCase();
        // Returns null both when the key is absent and when its value does not parse as a JSON
        // object.
        if (cache.containsKey(key)) {
            try {
                return new JSONObject(cache.get(key));
            } catch (Exception ignore) {
            }
        }
        return null;
    }

    public static boolean getDefaultBoolean(final Settings setting) {
        return Boolean.parseBoolean(setting.getValue());
    }

    /**
     * Each constant's name is the JSON field name under a placement or "general", and its string
     * is the default. Numeric and boolean defaults are parsed only when requested.
     */
    public enum Settings {
        logger(BelbelixLogger.Levels.ERROR.name()),
        adReqTimeout("10000"),
        trackerReqTimeout("10000"),
        trackerReqRetries("2"),
        imageReqTimeout("10000"),
        videoReqTimeout("10000"),
        loggerReqTimeout("10000"),
        loggerBatchTimeout("1000"),
        impressionManagerInterval("100"),
        impressionModelExpirationTimeout("30000"),
        latestRedirection("500"),
        debug(""),

        clickRedirectionMap("true"),

        maxClicks("2"),
        minClickTrigger("1"),
        persistentAdPooling("true"),
        visibilityPercentage("50"),
        visibilityMinTime("1000"),
        bufferMin("0"),
        bufferTimeout("1800000"),
        slotsMax("4"),
        slotsMin("1"),
        slotsDecrease("1"),
        positionStart("1"),
        positionFreq("5"),
        carouselLength("1"),

        //video settings
        supportedVideoTypes("video/mp4,video/webm,video/mkv,video/x-flv"),
        bestVideoForDevice("true"),
        vastLoadTimeout("5000"),
        maxRedirections("3"),

        //video player
        autoplay("true"),
        mute("true"),
        preloadVast("false"),

        videoVisibilityPercentage("50"),
        videoPausable("true"),
        videoPlayerProgressInterval("500"),
        removeFromAdPoolOnViewImpression("false"),
        blockVideoWithoutHeaderSize("false"),
        videoSupportOnList("false"),
        ;

        private final String value;

        Settings(final String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }
}
