/*
 * Reacts to a refreshed Firebase push token by marking the user as registered in shared
 * preferences and sending the token, with a per-install GUID, to the backend as a GET request. The
 * GUID is generated once and persisted, and later refreshes reuse the stored value. The request's
 * response and error callbacks do nothing.
 */
package com.mitavex.freeiptv.services;

import com.android.volley.VolleyError;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.mitavex.freeiptv.App;

import java.util.UUID;

/**
 * Firebase service that registers the device's push token with the backend
 */
public class FirebaseInstanceIDService extends FirebaseInstanceIdService{

    @Override
    public void onTokenRefresh() {
        String x  = FirebaseInstanceId.getInstance().getToken();
        try {
            // The flag is set before the request is even queued, so it records that a token
            // arrived, not that the backend accepted it.
            App.getInstance().prefs.edit().putBoolean("user_registered",true).apply();
        }catch (Exception e){
            e.printStackTrace();
        }

        try {
            registerDevice(x);
        }catch (Exception e){
            e.printStackTrace();
        }

    }

    private void registerDevice(String fcmToken) {
        // A fresh UUID is made on every call but is only stored when no guid exists yet. The
        // literal string "null" is the default returned when the key is absent.
        String deviceId = UUID.randomUUID().toString();
        if (App.getInstance().prefs.getString("guid","null").equals("null")){
            App.getInstance().prefs.edit().putString("guid",deviceId).apply();
            // token_fcm is written only together with the first guid, so tokens from later
            // refreshes are sent to the backend but not saved here.
            App.getInstance().prefs.edit().putString("token_fcm",fcmToken).apply();
        }
        // apply() updates the in-memory preferences at once, so this read already sees a guid
        // stored just above. Otherwise it returns the earlier stored one.
        String url = App.baseUrl+ "/projects/scripts/api/register_device_freeflix.php?token="+fcmToken+"&guid="+App.getInstance().prefs.getString("guid",deviceId);
        StringRequest req = new StringRequest(StringRequest.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        }
        );

        // The request is queued on the app-wide request queue under the tag MOVIES_FCM.
        App.getInstance().addToRequestQueue(req, "MOVIES_FCM");

    }
}
