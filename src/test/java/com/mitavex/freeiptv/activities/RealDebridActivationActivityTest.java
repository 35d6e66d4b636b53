package com.mitavex.freeiptv.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.TextView;

import com.mitavex.freeiptv.App;
import com.mitavex.freeiptv.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;

import standin.BackendServer;
import standin.RealDebridServer;
import standin.StandInServer;

/** Real-Debrid device activation stores the tokens once the code is entered (and renews them when they expire), and gives up when the code expires. */
@RunWith(RobolectricTestRunner.class)
public class RealDebridActivationActivityTest {

    @Test
    public void storesTheTokensOnceGrantedAndStopsWhenTheCodeExpires() throws Exception {
        BackendServer.install();
        RealDebridServer.install();
        StandInServer.start();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        SharedPreferences prefs = App.getInstance().prefs;

        RealDebridActivationActivity expiring = activate(settings).get();
        // 130 simulated seconds pass with no code entered. The screen must then finish with the
        // time-out toast and leave the signed-in flag unset.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(130));
        assertTrue(expiring.isFinishing());
        assertEquals("Time out", ShadowToast.getTextOfLatestToast());
        assertFalse(prefs.getBoolean("rd_signed_in", false));

        RealDebridActivationActivity activation = activate(settings).get();
        String code = ((TextView) activation.findViewById(R.id.activation_code_text)).getText().toString();
        HttpURLConnection device = (HttpURLConnection) new URL(
                ((TextView) activation.findViewById(R.id.verif_url_textview)).getText().toString()).openConnection();
        device.setDoOutput(true);
        try (OutputStream out = device.getOutputStream()) {
            out.write(("code=" + code).getBytes("UTF-8"));
        }
        assertEquals(200, device.getResponseCode());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // Up to 1000 rounds of idling and 20 ms real sleeps give the answers time to arrive; the
        // loop ends early once the screen finishes.
        for (int i = 0; i < 1000 && !activation.isFinishing(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(prefs.getBoolean("rd_signed_in", false));
        // The tokens are expected to carry the entered code, for example access-X and refresh-X
        // for code X, which ties them to this activation.
        assertEquals("access-" + code, prefs.getString("rd_access_token", ""));
        assertEquals("refresh-" + code, prefs.getString("rd_refresh_token", ""));
        assertEquals("standin-client", prefs.getString("rd_c", ""));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3600)); // the token expires: App renews it
        for (int i = 0; i < 1000 && !prefs.getString("rd_access_token", "").endsWith("-renewed"); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals("access-" + code + "-renewed", prefs.getString("rd_access_token", ""));
    }

    @Test
    public void aScreenLeftWithoutBackPollsNoMore() throws Exception {
        BackendServer.install();
        RealDebridServer.install();
        StandInServer.start();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ActivityController<RealDebridActivationActivity> activation = activate(settings);
        // Leaves the screen through its lifecycle rather than Back, then runs past the 130 s
        // point; a toast here would mean polling outlived the activity.
        activation.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(130));
        assertNull(ShadowToast.getLatestToast());
    }

    /** Opens the activation from the settings and waits for the user code on screen. */
    private static ActivityController<RealDebridActivationActivity> activate(SettingsActivity settings) throws InterruptedException {
        // Fires the preference's click listener directly. The Intent that settings records as
        // started is used to build the activation screen.
        settings.findPreference("real_debrid").getOnPreferenceClickListener().onPreferenceClick(settings.findPreference("real_debrid"));
        ActivityController<RealDebridActivationActivity> controller = Robolectric.buildActivity(RealDebridActivationActivity.class,
                shadowOf(settings).getNextStartedActivity()).setup();
        RealDebridActivationActivity activation = controller.get();
        TextView code = activation.findViewById(R.id.activation_code_text);
        // Waits up to 1000 rounds of 20 ms until the code text is filled from the network answer.
        for (int i = 0; i < 1000 && code.getText().length() == 0; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return controller;
    }
}
