/*
 * Holds one creative's url, width and height, filled either from a JSON object or from a Parcel,
 * and writes the same three fields back to a Parcel so the object can travel between Android
 * components.
 */
package com.belbelix.androidsdk;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.io.Serializable;

import org.json.JSONObject;

class CreativeModel implements Parcelable, Serializable {

    private String url = "";
    private int width = 0;
    private int height = 0;

    /**
     * A null object leaves the defaults (empty url, zero size). Missing keys give optString's
     * empty string and optInt's zero, so hasUrl then reports false.
     */
    CreativeModel(JSONObject jsonObject) {
        if (jsonObject == null) {
            return;
        }
        url = jsonObject.optString("url");
        width = jsonObject.optInt("width");
        height = jsonObject.optInt("height");
    }

    /**
     * Reads url, width, height in exactly the order writeToParcel writes them. Changing one side
     * without the other shifts every later field.
     */
    CreativeModel(Parcel in) {
        url = in.readString();
        width = in.readInt();
        height = in.readInt();
    }

    public String getUrl() {
        return url;
    }

    public boolean hasUrl() {
        return !TextUtils.isEmpty(url);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(url);
        parcel.writeInt(width);
        parcel.writeInt(height);
    }

    public static final Parcelable.Creator<CreativeModel> CREATOR = new Parcelable.Creator<CreativeModel>() {
        @Override
        public CreativeModel createFromParcel(Parcel in) {
            return new CreativeModel(in);
        }

        @Override
        public CreativeModel[] newArray(int size) {
            return new CreativeModel[size];
        }
    };
}
