package com.mitavex.freeiptv.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.belbelix.androidsdk.AdTestSupport;
import com.mitavex.freeiptv.App;
import com.mitavex.freeiptv.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.CatalogueServer;
import standin.StandInServer;
import standin.TraktServer;

/** The Trakt account's collection, history and watchlist of a signed-in user; signed out, they are empty. */
@RunWith(RobolectricTestRunner.class)
public class TraktAccountActivityTest {

    @Before
    public void standIns() throws Exception {
        // The catalogue and Trakt handlers are installed before StandInServer.start().
        CatalogueServer.install();
        TraktServer.install();
        StandInServer.start();
    }

    /** Signs in as the user does: the activation screen's code entered on Trakt's page. */
    static void signIn() throws Exception {
        TraktActivationActivity activation = Robolectric.buildActivity(TraktActivationActivity.class).setup().get();
        TextView code = activation.findViewById(R.id.activation_code_text);
        // The code arrives asynchronously; posting before it is set would send an empty code.
        AdTestSupport.waitFor(() -> code.getText().length() > 0);
        HttpURLConnection page = (HttpURLConnection) new URL(
                ((TextView) activation.findViewById(R.id.verif_url_textview)).getText().toString()).openConnection();
        page.setDoOutput(true);
        try (OutputStream out = page.getOutputStream()) {
            out.write(("code=" + code.getText()).getBytes("UTF-8"));
        }
        assertEquals(200, page.getResponseCode());
        // Advances the main looper by 5 seconds so the delayed work the screen posted can run; the
        // wait that follows ends once the screen finishes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        AdTestSupport.waitFor(activation::isFinishing);
    }

    @Test
    public void theSignedInUsersThreeListsAndNoneSignedOut() throws Exception {
        signIn();
        // The stored user name shows the sign-in completed; "" is the default when nobody is
        // signed in.
        assertEquals("harbourfan", App.getInstance().prefs.getString("trakt_user_name", ""));
        TraktAccountActivity account = Robolectric.buildActivity(TraktAccountActivity.class).setup().get();
        // Each tab's titles come in a fixed order, so the lists are compared exactly.
        assertEquals(Arrays.asList("The Lantern Keeper", "The Salt Road"), titles(account, 0));
        assertEquals(Arrays.asList("Glass Dunes", "Harbour Lights", "The Lantern Keeper"), titles(account, 1));
        assertEquals(Arrays.asList("Tidewater", "The Salt Road"), titles(account, 2));

        TraktTvSettingsActivity settings = Robolectric.buildActivity(TraktTvSettingsActivity.class).setup().get();
        // With no view and with position and id both 2, this taps the third settings row, which
        // signs the user out.
        settings.getListView().performItemClick(null, 2, 2);
        TraktAccountActivity signedOut = Robolectric.buildActivity(TraktAccountActivity.class).setup().get();
        for (int tab = 0; tab < 3; tab++) {
            assertEquals(new ArrayList<String>(), titles(signedOut, tab));
        }
    }

    /** A tab's list, once loaded: the titles of its rows. */
    private static List<String> titles(TraktAccountActivity account, int tab) throws Exception {
        RecyclerView list = TitlePages.tab(account, tab).findViewById(R.id.recyclerview);
        // The adapter appears only once the tab has loaded, so its presence serves as the loaded
        // signal.
        AdTestSupport.waitFor(() -> list.getAdapter() != null);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            // Binds a fresh view holder for each position instead of reading laid-out children, so
            // rows that are off screen are read too; view type 0 assumes a single row layout.
            RecyclerView.ViewHolder row = list.getAdapter().createViewHolder(list, 0);
            list.getAdapter().bindViewHolder(row, i);
            titles.add(((TextView) row.itemView.findViewById(R.id.trakt_title)).getText().toString());
        }
        return titles;
    }
}
