/*
 * Drives the cartoon screens under Robolectric, passing each cartoon as a Movie under the "movie"
 * extra. The catalogue loads its grid page by page, and a genre chosen in the filter dialog is
 * saved in prefs and read by the next list screen built. A search lists the matching cartoons, and
 * the detail page plays an episode and remembers which one was last played. Each test checks the
 * history and favourites screens against db or favoritesStore after clear. Before every test,
 * setUp passes EPISODE to ShowsTestSupport.start.
 */
package com.mitavex.freeiptv.activities;

import static com.belbelix.androidsdk.AdTestSupport.waitFor;
import static com.mitavex.freeiptv.activities.ShowsTestSupport.clear;
import static com.mitavex.freeiptv.activities.ShowsTestSupport.tap;
import static com.mitavex.freeiptv.activities.ShowsTestSupport.titles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.mitavex.freeiptv.App;
import com.mitavex.freeiptv.R;
import com.mitavex.freeiptv.models.Movie;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

import standin.StandInServer;

/** The cartoon catalogue, a cartoon search, a cartoon's episodes played, its favourites and history. */
@RunWith(RobolectricTestRunner.class)
public class CartoonTest {

    /**
     * The URL the third episode's row must put in the player Intent.
     */
    static final String EPISODE = "https://toons.example/episode.php?id=pip-and-pebble-3";

    @Before
    public void setUp() throws Exception {
        ShowsTestSupport.start(EPISODE);
    }

    /**
     * Uses the title "Pip and Pebble", which names two catalogue and search rows; this copy is set
     * to "Season 2".
     */
    static Movie pipAndPebble() {
        Movie movie = new Movie();
        movie.setTitle("Pip and Pebble");
        movie.setUrl("https://toons.example/cartoon/pip-and-pebble");
        movie.season = "Season 2";
        return movie;
    }

    /**
     * Each call builds a fresh detail activity, so the episode test can open a second page to read
     * what the first one saved.
     */
    static CartoonDetailActivityNew page() {
        return Robolectric.buildActivity(CartoonDetailActivityNew.class,
                new Intent(App.getInstance(), CartoonDetailActivityNew.class).putExtra("movie", pipAndPebble())).setup().get();
    }

    @Test
    public void theCatalogueShowsItsPagesAndItsFilter() throws Exception {
        final CartoonListActivity list = Robolectric.buildActivity(CartoonListActivity.class).setup().get();
        // the grid asks for the next page while its end shows: the 10 cartoons come in pages of 4
        waitFor(() -> ShowsTestSupport.list(list).getAdapter().getItemCount() == 10);
        // Order is the order in which the pages arrive; "Pip and Pebble" appears twice because two
        // rows share that title.
        assertEquals(List.of("Pip and Pebble", "Captain Kettle", "Moonbeam Rangers", "The Sock Drawer", "Fern Valley", "Robo Ruckus",
                "Wanda the Whale", "Doodle Town", "Pip and Pebble", "Mystery of Owl Hill"), titles(list));

        shadowOf(list).clickMenuItem(R.id.action_filter);
        // Idling the main looper lets the menu click show its dialog before getLatestAlertDialog
        // reads it.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog filter = ShadowAlertDialog.getLatestAlertDialog();
        ((Spinner) filter.findViewById(R.id.filter_genre)).setSelection(8); // Family
        // The positive button saves the chosen genre, and the idle lets that run before prefs are
        // read.
        filter.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Family", App.getInstance().prefs.getString("genre_cartoon", ""));
        // A new list screen is needed because the genre is read from prefs when a list screen
        // starts; 5 of the 10 cartoons match Family.
        final CartoonListActivity family = Robolectric.buildActivity(CartoonListActivity.class).setup().get();
        waitFor(() -> ShowsTestSupport.list(family).getAdapter().getItemCount() == 5);
        assertEquals(List.of("Pip and Pebble", "Fern Valley", "Wanda the Whale", "Pip and Pebble", "Mystery of Owl Hill"), titles(family));
        // The request carries genre=Family with an empty year, starts at page=0 and sorts by
        // popular.
        assertTrue(StandInServer.hits().contains("GET api.backend.example/api_v2/code/main/get_cartoons.php?&genre=Family&year=&page=0&sort_by=popular"));
        // Row 1 of the filtered list is Fern Valley, so the started Intent must carry its url.
        tap(family, 1);
        assertEquals("https://toons.example/cartoon/fern-valley", ((Movie) shadowOf(family).getNextStartedActivity().getSerializableExtra("movie")).getUrl());
    }

    @Test
    public void aSearchListsTheMatchingCartoonsAndOpensOne() throws Exception {
        // The query's words are in the opposite order to the title, yet both rows titled Pip and
        // Pebble must match.
        final SearchResultActivtyCartoon results = Robolectric.buildActivity(SearchResultActivtyCartoon.class,
                new Intent(App.getInstance(), SearchResultActivtyCartoon.class).putExtra("query", "pebble pip")).setup().get();
        waitFor(() -> ShowsTestSupport.list(results).getAdapter().getItemCount() > 0);
        assertEquals(List.of("Pip and Pebble", "Pip and Pebble"), titles(results));
        tap(results, 1);
        Movie opened = (Movie) shadowOf(results).getNextStartedActivity().getSerializableExtra("movie");
        // Row 1 is the other row titled Pip and Pebble, and it is set to Season 1.
        assertEquals("Season 1", opened.season);
    }

    @Test
    public void anEpisodePlaysAndTheCartoonIsKeptInTheHistory() throws Exception {
        final CartoonDetailActivityNew page = page();
        final ListView episodes = (ListView) page.findViewById(R.id.listview);
        // The episode list fills asynchronously; this cartoon has 4 episodes.
        waitFor(() -> episodes.getCount() == 4);
        assertEquals("Episode 1", episodes.getItemAtPosition(0).toString());
        // Position 2 is the third episode, so the saved last episode is shown as 3, counted from
        // 1.
        episodes.performItemClick(null, 2, 2);
        Intent play = shadowOf(page).getNextStartedActivity();
        assertEquals(EPISODE, play.getStringExtra("url"));
        final PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class, play).setup().get();
        waitFor(() -> PlayerTestSupport.playing(player));

        // A newly built page reads the saved last episode, which shows that it was stored and not
        // only held by the first page.
        assertEquals("Last episode watched: 3", ((TextView) page().findViewById(R.id.last_episode_text)).getText().toString());
        CartoonHistoryActivity history = Robolectric.buildActivity(CartoonHistoryActivity.class).setup().get();
        assertEquals(List.of("Pip and Pebble"), titles(history));
        clear(history);
        // clear empties db's cartoon history as well as the visible list.
        assertEquals(0, App.getInstance().db.getCartoonHistory().size());
    }

    @Test
    public void aFavouriteIsListedOpenedAndCleared() throws Exception {
        CartoonDetailActivityNew page = page();
        // The action_fav menu item adds the page's cartoon to favoritesStore.
        shadowOf(page).clickMenuItem(R.id.action_fav);
        CartoonsFavoritesAcvivity favorites = Robolectric.buildActivity(CartoonsFavoritesAcvivity.class).setup().get();
        assertEquals(List.of("Pip and Pebble"), titles(favorites));
        tap(favorites, 0);
        assertEquals("Pip and Pebble", ((Movie) shadowOf(favorites).getNextStartedActivity().getSerializableExtra("movie")).getTitle());
        clear(favorites);
        assertEquals(0, App.getInstance().favoritesStore.getCartoonFavorites().size());
    }
}
