/*
 * Tests the search screens that look a title up on all servers. Each screen is started through
 * TitlePages.start with intent extras, after TitlePages.standIns has prepared the server
 * responses. Each result Movie carries a server tag, and TitlePages.tapRow returns the intent a
 * tap started, whose component names the page that tag routes to. Other tests cover season lists,
 * a mandatory-update dialog shown instead of opening a row, the Discover search, parental control
 * and the no-result dialog. AdTestSupport.waitFor polls until the grid fills.
 */
package com.mitavex.freeiptv.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.belbelix.androidsdk.AdTestSupport;
import com.malinskiy.superrecyclerview.SuperRecyclerView;
import com.mitavex.freeiptv.App;
import com.mitavex.freeiptv.R;
import com.mitavex.freeiptv.models.Movie;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashMap;
import java.util.Map;

/** A title, a season and all seasons of a series on all servers; the routing by server tag. */
@RunWith(RobolectricTestRunner.class)
public class AllServersSearchTest {

    @Before
    public void standIns() throws Exception {
        // Runs before every test, so each screen's requests find their responses.
        TitlePages.standIns();
    }

    /**
     * The server extra is empty, and the image URL is the same in every test.
     */
    private static SearchResultsAllServers search(String query, String year) {
        return TitlePages.start(SearchResultsAllServers.class, new Intent().putExtra("query", query).putExtra("year", year)
                .putExtra("server", "").putExtra("img_url", "https://backend.example/images22/x.jpg"));
    }

    @Test
    public void theTitleOnEveryServerOpensThePageItsTagNames() throws Exception {
        // Expected page for each server tag; gomovies and xmovies both open MovieDetailActivity.
        Map<String, Class<?>> routes = new HashMap<>();
        routes.put("is_movies", MovieDetailActivityIsStream.class);
        routes.put("yes_movies", MovieDetailActivityBundle.class);
        routes.put("flenix", MovieDetailActivityFlenix.class);
        routes.put("fmovies_io", MovieDetailFMovies.class);
        routes.put("solar_st_movies", MovieDetailPageSolarST.class);
        routes.put("xmovies_new", MovieDetailPageXMovies.class);
        routes.put("gomovies", MovieDetailActivity.class);
        routes.put("xmovies", MovieDetailActivity.class);
        SearchResultsAllServers screen = search("The Lantern Keeper", "2016");
        RecyclerView grid = screen.findViewById(R.id.recyclerview);
        AdTestSupport.waitFor(() -> grid.getAdapter().getItemCount() > 0);
        assertEquals(routes.size(), grid.getAdapter().getItemCount()); // the 1994 title is left out by its year
        for (int i = 0; i < screen.movies.size(); i++) {
            Movie movie = screen.movies.get(i);
            Intent opened = TitlePages.tapRow(screen, grid, i, false);
            // The message is the server tag, so a failing assert names the tag that was routed
            // wrongly.
            assertEquals(movie.getServer(), routes.get(movie.getServer()).getName(), opened.getComponent().getClassName());
            assertEquals(movie.getUrl(), ((Movie) opened.getSerializableExtra("movie")).getUrl());
            // Each opened intent carries the row's Movie with the same URL, and the flag marking
            // it as opened from the all-servers screen.
            assertTrue(opened.getBooleanExtra("is_from_all_server_activity", false));
        }
    }

    @Test
    public void theSeasonOnTheOtherServers() throws Exception {
        // Season 2, searched from is_series as the current server.
        SearchResultsAllServersSeries screen = TitlePages.start(SearchResultsAllServersSeries.class, new Intent()
                .putExtra("query", "The Salt Road").putExtra("season", "2").putExtra("server", "is_series")
                .putExtra("img_url", "https://backend.example/images22/x.jpg"));
        RecyclerView grid = screen.findViewById(R.id.recyclerview);
        AdTestSupport.waitFor(() -> grid.getAdapter().getItemCount() > 0);
        // Seven results, all for season 2 and none from is_series.
        assertEquals(7, screen.movies.size());
        for (int i = 0; i < screen.movies.size(); i++) {
            assertEquals("2", screen.movies.get(i).season);
            assertFalse(screen.movies.get(i).getServer().equals("is_series"));
            if (screen.movies.get(i).getServer().equals("xseries_new")) {
                assertEquals(SeriesActivityXSeries.class.getName(), TitlePages.tapRow(screen, grid, i, false).getComponent().getClassName());
            }
        }
    }

    @Test
    public void aMandatoryUpdateFromTheSeasonOnTheOtherServersIsDownloadedIntoTheAppsOwnFolder() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        String apk = "https://downloads.example/update.apk";
        // The update prefs are set as mandatory, with the same APK URL under every key.
        App.getInstance().prefs.edit().putBoolean("update", true).putBoolean("mandatory_update", true)
                .putString("update_url", apk).putString("apk_url", apk).putString("apk_x86", apk).apply();
        SearchResultsAllServersSeries screen = TitlePages.start(SearchResultsAllServersSeries.class, new Intent()
                .putExtra("query", "The Salt Road").putExtra("season", "2").putExtra("server", "is_series")
                .putExtra("img_url", "https://backend.example/images22/x.jpg"));
        RecyclerView grid = screen.findViewById(R.id.recyclerview);
        AdTestSupport.waitFor(() -> grid.getAdapter().getItemCount() > 0);
        // tapRow returns null: the tap started no activity, and the update dialog appeared
        // instead.
        assertNull(TitlePages.tapRow(screen, grid, 0, false));
        Launcher.freshFileProvider();
        // Pressing the dialog's positive button downloads the APK; the next started activity's
        // data is a content URI from the app's provider under updates.
        Launcher.press(Launcher.dialog(screen.getString(R.string.update_available_label)), DialogInterface.BUTTON_POSITIVE);
        AdTestSupport.waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
        assertEquals("content://com.mitavex.freeiptv.provider/updates/FreeFlixHQ.Update.apk",
                shadowOf(screen).getNextStartedActivity().getDataString());
    }

    @Test
    public void allSeasonsInOrderAndASeasonOpensItsPage() throws Exception {
        SerieSeasonsActivity screen = TitlePages.start(SerieSeasonsActivity.class, new Intent().putExtra("query", "The Salt Road")
                .putExtra("server", "yes_series").putExtra("img_url", "https://backend.example/images22/x.jpg"));
        RecyclerView grid = screen.findViewById(R.id.recyclerview);
        AdTestSupport.waitFor(() -> grid.getAdapter().getItemCount() > 0);
        // Seasons arrive in order, 1 then 2. Row 1 opens SeriesActivityBundle with a URL
        // containing "-season-2-".
        assertEquals("1", screen.movies.get(0).season);
        assertEquals("2", screen.movies.get(1).season);
        Intent opened = TitlePages.tapRow(screen, grid, 1, false);
        assertEquals(SeriesActivityBundle.class.getName(), opened.getComponent().getClassName());
        assertTrue(((Movie) opened.getSerializableExtra("movie")).getUrl().contains("-season-2-"));
    }

    @Test
    public void aDiscoveredTitleOnNoServerIsLookedForByTheDiscoverSearchUnderItsOwnWords() throws Exception {
        SearchActivityDiscover tmdb = TitlePages.start(SearchActivityDiscover.class, new Intent().putExtra("query", "Paper Comets"));
        RecyclerView grid = ((SuperRecyclerView) tmdb.findViewById(R.id.recyclerview)).getRecyclerView();
        AdTestSupport.waitFor(() -> grid.getAdapter().getItemCount() == 1);
        // The single Discover result opens MovieDetailActivity, and its change-server button
        // starts the all-servers search.
        MovieDetailActivity page = TitlePages.start(MovieDetailActivity.class, TitlePages.tapRow(tmdb, grid, 0, false));
        page.findViewById(R.id.change_server_button_new).performClick();
        TitlePages.start(SearchResultsAllServers.class, shadowOf(page).getNextStartedActivity());
        // The search request carries the title's own words, with an empty server and an empty
        // year.
        AdTestSupport.waitFor(() -> AdTestSupport.hit("GET api.backend.example/api_v2/code/main/movie_search_discover.php?server=&q=Paper+Comets&year="));
    }

    @Test
    public void aSeriesFromTheTvScheduleOpensItsSeasonAndAnUnknownTagTheGenericPage() throws Exception {
        SearchResultsAllServers screen = search("The Lantern Keeper", "2016");
        Movie scheduled = new Movie();
        scheduled.setServer("is_series");
        // The URL ends with "is_from_tv_schedule" and a season, so the screen opens
        // SeriesActivityISStream. It passes season_index "2" and the URL without that suffix,
        // ".../the-salt-road".
        scheduled.setUrl("https://flixanity.example/show/the-salt-roadis_from_tv_schedule2");
        screen.onMovieClick(scheduled);
        Intent opened = shadowOf(screen).getNextStartedActivity();
        assertEquals(SeriesActivityISStream.class.getName(), opened.getComponent().getClassName());
        assertEquals("2", opened.getStringExtra("season_index"));
        assertEquals("https://flixanity.example/show/the-salt-road", ((Movie) opened.getSerializableExtra("movie")).getUrl());
        Movie other = new Movie();
        other.setServer("some_new_server");
        // A tag with no known route falls back to MovieDetailActivity.
        screen.onMovieClick(other);
        assertEquals(MovieDetailActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void parentalControlLeavesOutTitlesNotSafeForKids() throws Exception {
        SearchResultsAllServers open = search("Night Orchard", "");
        // Without parental control, the search finds one title.
        AdTestSupport.waitFor(() -> open.movies.size() == 1);
        App.getInstance().prefs.edit().putBoolean("parental_control", true).apply();
        SearchResultsAllServers gated = search("Night Orchard", "");
        AdTestSupport.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        // With the flag on, the same search leaves no titles and shows an alert dialog.
        assertEquals(0, gated.movies.size());
    }

    @Test
    public void aTitleTheStandInDoesNotKnowFindsNothingAndTheScreenCloses() throws Exception {
        SearchResultsAllServers screen = search("Nothing Like This", "");
        AdTestSupport.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(screen.getString(R.string.no_result_mess),
                ((TextView) dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString());
        // The neutral button closes the screen. Idling the main looper runs the posted click
        // handling before the isFinishing check.
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(screen.isFinishing());
    }
}
