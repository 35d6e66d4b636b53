/*
 * Starts the token-refresh service with the instance-ID event Intent and checks what it records
 * and sends. Firebase's init provider is set up first so FirebaseInstanceId can be obtained, and
 * BackendServer.install plus StandInServer.start make the backend request land where
 * StandInServer.hits() lists it. The service must mark the user as registered, store the current
 * token and send a GET carrying that token and a generated guid.
 */
package com.mitavex.freeiptv.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.SharedPreferences;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.mitavex.freeiptv.App;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import standin.BackendServer;
import standin.StandInServer;

/** A new push token is stored and registered with the app's backend. */
@RunWith(RobolectricTestRunner.class)
public class FirebaseInstanceIDServiceTest {

    @Test
    public void tokenRefreshStoresTheDeviceAndRegistersItWithTheBackend() throws Exception {
        Robolectric.setupContentProvider(com.google.firebase.provider.FirebaseInitProvider.class);
        BackendServer.install();
        StandInServer.start();
        // startCommand(0, 1) delivers the event Intent with no flags and start id 1.
        Robolectric.buildService(FirebaseInstanceIDService.class,
                new Intent(FirebaseInstanceIdService.ACTION_INSTANCE_ID_EVENT)).create().startCommand(0, 1);

        // the token Firebase holds for this device (none here, with no Play services to issue one)
        String token = FirebaseInstanceId.getInstance().getToken();
        SharedPreferences prefs = App.getInstance().prefs;
        assertTrue(prefs.getBoolean("user_registered", false));
        assertEquals(token, prefs.getString("token_fcm", null));
        String guid = prefs.getString("guid", "null");
        // If the token is null, string concatenation writes it as "null", and the guid default
        // "null" gives the same text when none was stored.
        String registration = "GET backend.example/projects/scripts/api/register_device_freeflix.php?token="
                + token + "&guid=" + guid;
        // The request is sent asynchronously, so this polls up to 600 times at 50 ms, about 30
        // seconds, before the assertion.
        for (int i = 0; i < 600 && !StandInServer.hits().contains(registration); i++) Thread.sleep(50);
        List<String> hits = StandInServer.hits();
        assertTrue(hits.toString(), hits.contains(registration));
        // 36 characters is the length of a UUID in its usual hyphenated text form.
        assertEquals(36, guid.length());
    }
}
