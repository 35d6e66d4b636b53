package com.belbelix.androidsdk;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * What the app knows of its user, sent with every ad request. Nothing is sent until it is set.
 */
public class BelbelixUser {

    public enum Gender {
        MALE, FEMALE
    }

    static Gender gender = null;
    static Date birthday = null;

    /**
     * Sets the user's gender.
     */
    public static void setGender(Gender userGender) {
        gender = userGender;
    }

    /**
     * Sets the user's birthday.
     */
    public static void setBirthday(Date userBirthday) {
        birthday = userBirthday;
    }

    static JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("gender", gender != null ? gender.name() : null);
        json.put("birthday", birthday != null ? birthday.getTime() : null);
        return json;
    }
}
