/*
 * Holds the two strings of an ad's AdChoices mark and carries them between components as a
 * Parcelable. They are filled from the ad's JSON, or from a parcel in the order writeToParcel
 * wrote them.
 */
package com.belbelix.androidsdk;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * The ad's AdChoices mark: the icon shown on the ad and the page it opens. A null JSON object
 * leaves both empty.
 */
public class AdChoices implements Parcelable, Serializable {

    private String url = "";
    private String imageUrl = "";

    AdChoices(JSONObject jsonObject) {
        if (jsonObject == null) {
            return;
        }
        // optString gives an empty string for a missing key, so both fields stay non-null when the
        // JSON lacks them.
        url = jsonObject.optString("url");
        imageUrl = jsonObject.optString("image");
    }

    /**
     * The reads must follow writeToParcel's order, url then imageUrl, or the two values swap.
     */
    AdChoices(Parcel in) {
        url = in.readString();
        imageUrl = in.readString();
    }

    public String getUrl() {
        return url;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(url);
        parcel.writeString(imageUrl);
    }

    /**
     * Android looks up this static field by name to rebuild parcelled instances, so it must stay
     * public, static and named CREATOR.
     */
    public static final Parcelable.Creator<AdChoices> CREATOR = new Parcelable.Creator<AdChoices>() {
        @Override
        public AdChoices createFromParcel(Parcel in) {
            return new AdChoices(in);
        }

        @Override
        public AdChoices[] newArray(int size) {
            return new AdChoices[size];
        }
    };
}
