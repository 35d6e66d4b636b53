/*
 * Checks two launcher rules under Robolectric. With no active network the grid shows "No internet
 * connection", and with server "11" it ends on "No more titles" with no movies. A pro flag set in
 * prefs with its mail and a start count of 60 turns App.fastPlayerLaunch on. Once the mail is
 * removed, the next start turns fastPlayerLaunch off and clears the flag.
 */
package com.mitavex.freeiptv.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belbelix.androidsdk.AdTestSupport;
import com.mitavex.freeiptv.App;
import com.mitavex.freeiptv.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.CatalogueServer;
import standin.StandInServer;

/** The launcher's rules: its messages when the catalogue can't be read, and the pro flag's check. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityRulesTest {

    @Test
    public void noConnectionAndAnEmptyServerAreToldOnTheGrid() throws Exception {
        CatalogueServer.install();
        StandInServer.start();
        ConnectivityManager network = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The connected network info is kept so it can be restored for the second launcher.
        android.net.NetworkInfo connected = network.getActiveNetworkInfo();
        // A null active network is how the launcher is made to see no connection.
        shadowOf(network).setActiveNetworkInfo(null);
        MainActivity offline = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(shows(offline.getWindow().getDecorView(), "No internet connection"));

        shadowOf(network).setActiveNetworkInfo(connected);
        // The second launcher reads server "11", and the test expects it to end with no titles.
        App.getInstance().prefs.edit().putString("server", "11").apply();
        MainActivity empty = Robolectric.buildActivity(MainActivity.class).setup().get();
        AdTestSupport.waitFor(() -> shows(empty.getWindow().getDecorView(), "No more titles"));
        assertEquals(0, empty.movies.size());
    }

    @Test
    public void proFlagWithoutItsEmailIsDroppedAfterFiftyStarts() throws Exception {
        SharedPreferences prefs = App.getInstance().prefs;
        String proKey = RuntimeEnvironment.getApplication().getString(R.string.lutihnahrpo);
        String mailKey = RuntimeEnvironment.getApplication().getString(R.string.courrier_utulisateur);
        // set pro by the test's own code: nothing in the app or the stand-ins grants it
        prefs.edit().putBoolean(proKey, true).putString(mailKey, "viewer@mail.example")
                .putInt(RuntimeEnvironment.getApplication().getString(R.string.start_count_label), 60).apply();
        MainActivity pro = Launcher.start().get();
        assertTrue(App.fastPlayerLaunch);
        assertEquals("Unregister this device", ((Toolbar) pro.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_remove_ads).getTitle());

        prefs.edit().remove(mailKey).apply();
        // Reopening the launcher with the mail removed is what drops the pro flag and
        // fastPlayerLaunch.
        Launcher.open();
        assertFalse(App.fastPlayerLaunch);
        assertFalse(prefs.getBoolean(proKey, true));
    }

    /**
     * Unlike Launcher's holds, a match here needs the view to be shown and its text to equal the
     * given text exactly.
     */
    private static boolean shows(View view, String text) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().toString().equals(text)) return true;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (shows(((ViewGroup) view).getChildAt(i), text)) return true;
        }
        return false;
    }
}
