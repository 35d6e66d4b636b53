package com.mitavex.freeiptv.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.belbelix.androidsdk.AdTestSupport;
import com.mitavex.freeiptv.App;
import com.mitavex.freeiptv.R;
import com.mitavex.freeiptv.models.Movie;
import com.uwetrottmann.trakt5.entities.BaseMovie;
import com.uwetrottmann.trakt5.entities.HistoryEntry;
import com.uwetrottmann.trakt5.entities.UserSlug;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import standin.StandInServer;
import standin.TraktServer;

/** The Trakt members that the store, the lists and the series pages rest on. */
@RunWith(RobolectricTestRunner.class)
public class TraktRulesTest {

    @Before
    public void standIns() throws Exception {
        TitlePages.standIns();
        TraktServer.install();
    }

    @Test
    public void favouritesWatchedTitlesAndTheWatchlistReachTraktForASignedInUserOnly() throws Exception {
        App app = App.getInstance();
        Movie orchard = new Movie();
        orchard.setTitle("Night Orchard");
        orchard.setServer("is_movies");
        orchard.setInfoUrl("http://www.imdb.com/title/tt9100004");
        // The count is taken before the signed-out calls, so the equality below proves none of
        // them was sent.
        long sent = syncs();
        app.db.addFavorite(orchard);
        App.noteMovie(orchard);
        app.addToTraktWatchlist(orchard, -1);
        assertEquals(sent, syncs());
        // Signed out, the local history still records the view.
        assertTrue(app.db.isInHistory(orchard));

        // Signing in takes both the prefs flag and the token on the app's Trakt client; the calls
        // after it repeat the signed-out ones.
        app.prefs.edit().putBoolean("trakt_user_logged_in", true).putString("trakt_access_token", "token-1").apply();
        app.trakt.accessToken("token-1");
        app.db.addFavorite(orchard);
        App.noteMovie(orchard);
        app.addToTraktWatchlist(orchard, -1);
        // The three lists update asynchronously, so the test waits until all of them hold the IMDb
        // id taken from the movie's info URL.
        AdTestSupport.waitFor(() -> listed("collection").contains("tt9100004") && listed("history").contains("tt9100004")
                && listed("watchlist").contains("tt9100004"));
        // Removing the favourite locally also takes the movie out of the Trakt collection.
        app.db.removeFavorite(orchard);
        AdTestSupport.waitFor(() -> !listed("collection").contains("tt9100004"));

        // a watchlist row's long press takes it off Trakt
        TraktAccountActivity account = Robolectric.buildActivity(TraktAccountActivity.class).setup().get();
        RecyclerView watchlist = TitlePages.tab(account, 2).findViewById(R.id.recyclerview);
        AdTestSupport.waitFor(() -> watchlist.getAdapter() != null);
        TitlePages.tapRow(account, watchlist, 1, true); // Tidewater, Night Orchard (movies first), The Salt Road
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work posted by the dialog's OK button before waiting on Trakt.
        shadowOf(Looper.getMainLooper()).idle();
        AdTestSupport.waitFor(() -> !listed("watchlist").contains("tt9100004"));
        // Two rows remain and the other watchlist movie is still on Trakt, so only the pressed row
        // was removed.
        assertEquals(2, watchlist.getAdapter().getItemCount());
        assertTrue(listed("watchlist").contains("tt9100006"));
    }

    @Test
    public void theSignInGivesUpWhenItsCodeExpires() throws Exception {
        TraktActivationActivity activation = Robolectric.buildActivity(TraktActivationActivity.class).setup().get();
        AdTestSupport.waitFor(() -> ((TextView) activation.findViewById(R.id.activation_code_text)).getText().length() > 0);
        // Moves the main looper 600 seconds ahead, far enough for the sign-in to give up, without
        // any real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(600));
        assertTrue(activation.isFinishing());
        assertEquals("Time out", ShadowToast.getTextOfLatestToast());
        // Expiry leaves the user signed out.
        assertFalse(App.getInstance().prefs.getBoolean("trakt_user_logged_in", false));
    }

    @Test
    public void aSeriesPageThatDoesNotKnowItsShowsImdbIdFindsTheShowOnTrakt() throws Exception {
        SeriesActivityBundle page = TitlePages.start(SeriesActivityBundle.class, TitlePages.fromSeasons("The Salt Road", "yes_series"));
        AdTestSupport.waitFor(() -> "tt9200001".equals(page.movie.getImdbId()));
    }

    private static long syncs() {
        // Hits are logged as method, host and path, so this prefix matches every sync POST,
        // whatever list it targets.
        return StandInServer.hits().stream().filter(hit -> hit.startsWith("POST api.trakt.tv/sync/")).count();
    }

    /** The IMDb ids of the movies on a list of the user's, as Trakt answers it. */
    private static List<String> listed(String list) throws Exception {
        List<String> ids = new ArrayList<>();
        // History entries can be episodes as well as movies, so entries without a movie are
        // skipped.
        if (list.equals("history")) {
            // Reads page 1 of the history, up to 100 entries.
            for (HistoryEntry entry : App.getInstance().trakt.users().history(UserSlug.ME, 1, 100, null, null, null).execute().body()) {
                if (entry.movie != null) ids.add(entry.movie.ids.imdb);
            }
            return ids;
        }
        // Collection and watchlist both return BaseMovie rows, so one loop serves either; any name
        // other than history or collection reads the watchlist.
        for (BaseMovie movie : (list.equals("collection") ? App.getInstance().trakt.users().collectionMovies(UserSlug.ME, null)
                : App.getInstance().trakt.users().watchlistMovies(UserSlug.ME, null)).execute().body()) {
            ids.add(movie.movie.ids.imdb);
        }
        return ids;
    }
}
