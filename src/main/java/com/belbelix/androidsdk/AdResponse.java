package com.belbelix.androidsdk;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The ad server's answer to one AdRequest: the placement, its ads and, optionally, the layout
 * to cache for the placement.
 */
class AdResponse {

    private final String placement;
    private final JSONArray ads;
    private final JSONObject layoutJson;

    AdResponse(JSONObject json) {
        placement = json.optString("placement");
        ads = json.optJSONArray("ads");
        layoutJson = json.optJSONObject("layout");
    }

    String getPlacement() {
        return placement;
    }

    JSONArray getAds() {
        return ads;
    }

    JSONObject getLayoutJson() {
        return layoutJson;
    }

    boolean hasAds() {
        return ads != null && ads.length() > 0;
    }
}
