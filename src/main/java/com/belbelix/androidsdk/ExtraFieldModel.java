/*
 * Describes an extra field (id, type, value) read from JSON. parseList keeps only entries with a
 * known type and a non-empty id. Parcel writing and reading use the same order: id, value, then
 * the type's name.
 */
package com.belbelix.androidsdk;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

class ExtraFieldModel implements Parcelable {

    private String id = "";
    private Type type = Type.INVALID;
    private String value = "";

    ExtraFieldModel(JSONObject jsonObject) {
        if (jsonObject == null) {
            return;
        }
        id = jsonObject.optString("id");

        try {
            // Uppercasing with Locale.US maps "image" to IMAGE whatever the device locale. An
            // unknown or missing type throws inside valueOf, and the field stays INVALID.
            type = Type.valueOf(jsonObject.optString("type").toUpperCase(Locale.US));
        } catch (Exception e) {
            // Do nothing. Invalid type.
        }

        value = jsonObject.optString("value");
    }

    ExtraFieldModel(Parcel in) {
        id = in.readString();
        value = in.readString();
        // writeToParcel always writes a constant's name, so valueOf here finds a match.
        type = Type.valueOf(in.readString());
    }

    public String getId() {
        return id;
    }

    public Type getType() {
        return type;
    }

    public String getValue() {
        return value;
    }

    public boolean isValid() {
        return type != Type.INVALID && !TextUtils.isEmpty(id);
    }

    enum Type {INVALID, TEXT, IMAGE}

    public static List<ExtraFieldModel> parseList(JSONArray jsonObject) {
        final List<ExtraFieldModel> list = new ArrayList<ExtraFieldModel>();
        if (jsonObject != null) {
            final int size = jsonObject.length();
            for (int i = 0; i < size; i++) {
                // optJSONObject gives null for elements that are not objects. That produces a
                // default INVALID model, which isValid rejects.
                final ExtraFieldModel model = new ExtraFieldModel(jsonObject.optJSONObject(i));
                if (model.isValid()) {
                    list.add(model);
                }
            }
        }
        return list;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(id);
        parcel.writeString(value);
        parcel.writeString(type.name());
    }

    public static final Parcelable.Creator<ExtraFieldModel> CREATOR = new Parcelable.Creator<ExtraFieldModel>() {
        @Override
        public ExtraFieldModel createFromParcel(Parcel in) {
            return new ExtraFieldModel(in);
        }

        @Override
        public ExtraFieldModel[] newArray(int size) {
            return new ExtraFieldModel[size];
        }
    };

}
