/*
 * Process-wide store of per-ad layout JSON kept in the "LayoutCache" SharedPreferences file, keyed
 * by ad ID. init must run before getInstance returns anything but null. saveLayout writes the JSON
 * string, getLayout picks the entry that matches the current screen orientation, and
 * getCachedLayoutVersion reads a version field from the same stored object.
 */
package com.belbelix.androidsdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LayoutCache {

    private SharedPreferences prefs;

    static LayoutCache instance;

    static void init(Context ctx) {
        instance = new LayoutCache(ctx);
    }

    static LayoutCache getInstance() {
        return instance;
    }
    
    private LayoutCache(Context ctx) {
        prefs = ctx.getSharedPreferences("LayoutCache", Context.MODE_PRIVATE);
    }

    /**
     * Stored with a synchronous commit, replacing any earlier layout for the same ad; a null adId
     * is ignored.
     */
    public void saveLayout(String adId, JSONObject layout) {
        if (adId != null && prefs != null) {
            prefs.edit().putString(adId, layout.toString()).commit();
        }
    }

    /**
     * Returns the first entry in "layouts" whose meta.orientation matches the current orientation,
     * compared case-insensitively; otherwise it returns the last GENERIC entry, or null. For
     * example, with [GENERIC, LANDSCAPE] in portrait the GENERIC entry is returned. An unknown ad
     * ID reads as {} and also yields null.
     */
    public JSONObject getLayout(Context ctx, String adId) {
        if (prefs == null) {
            init(ctx);
        }
        JSONObject layout = null;
        if (adId != null && ctx != null && prefs != null) {
            JSONObject adJson = null;
            try {
                adJson = new JSONObject(prefs.getString(adId, "{}"));
            } catch (JSONException e) {
                e.printStackTrace();
                return layout;
            }
            JSONArray layouts = adJson.optJSONArray("layouts");
            if (layouts != null) {
                JSONObject generic = null;

                int orientation = Configuration.ORIENTATION_UNDEFINED;
                try {
                    orientation = ctx.getResources().getConfiguration().orientation;
                } catch (Exception e) {
                    // nothing
                }

                for (int i = 0, size = layouts.length(); i < size; i++) {
                    layout = layouts.optJSONObject(i);
                    if (layout != null) {
                        String type = null;
                        // For an entry without a meta object, optJSONObject returns null, the
                        // chained call throws and the entry is skipped.
                        try {
                            type = layout.optJSONObject("meta").optString("orientation");
                        } catch (Exception e) {
                            continue;
                        }
                        if ("PORTRAIT".equalsIgnoreCase(type) && orientation == Configuration.ORIENTATION_PORTRAIT) {
                            return layout;
                        } else if ("LANDSCAPE".equalsIgnoreCase(type) && orientation == Configuration.ORIENTATION_LANDSCAPE) {
                            return layout;
                        } else if ("GENERIC".equalsIgnoreCase(type)) {
                            generic = layout;
                        }
                    }
                }
                return generic;
            }
        }
        return layout;
    }
    
    /**
     * An ad with nothing stored reads as an empty string, which fails to parse, so it yields ""
     * just as a missing cachedLayoutVer field does.
     */
    public String getCachedLayoutVersion(String adId) {
        String ver = "";
        if (adId != null && prefs != null) {
            try {
                ver = new JSONObject(prefs.getString(adId, "")).optString("cachedLayoutVer", "");
            } catch (JSONException e) {
            }
        }
        return ver;
    }
}
