/*
 * Drives the anime screens under Robolectric in the order a user reaches them, feeding each
 * started Intent into the next activity built. A search from the anime home leads to a results
 * screen whose row carries an Anime into the detail page; the detail page lists sources and plays
 * an episode in PlayerActivity, which puts the anime in the history; and a favourite added on the
 * page shows up in the favourites list. Before every test, setUp passes EPISODE to
 * ShowsTestSupport.start. Lists are read with titles and emptied with clear, and afterwards the
 * store itself must hold zero entries.
 */
package com.mitavex.freeiptv.activities;

import static com.belbelix.androidsdk.AdTestSupport.waitFor;
import static com.mitavex.freeiptv.activities.ShowsTestSupport.clear;
import static com.mitavex.freeiptv.activities.ShowsTestSupport.tap;
import static com.mitavex.freeiptv.activities.ShowsTestSupport.titles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.GridView;
import android.widget.Spinner;

import com.mitavex.freeiptv.App;
import com.mitavex.freeiptv.R;
import com.mitavex.freeiptv.models.Anime;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import standin.StandInServer;

/** The anime search, an anime's sources and episodes played, its favourites and history. */
@RunWith(RobolectricTestRunner.class)
public class AnimeTest {

    /**
     * The URL the second episode's row must put in the player Intent and that the player must
     * report as its source. It is also the value setUp hands to ShowsTestSupport.start.
     */
    static final String EPISODE = "https://9anime.ch/watch/blade-of-dawn/ep-2?server=33";

    @Before
    public void setUp() throws Exception {
        ShowsTestSupport.start(EPISODE);
        // the page's one-time notice comes at random: seen already
        App.getInstance().prefs.edit().putBoolean("shown_security_message_anime", true).apply();
    }

    /**
     * The url and server match what the search row yields in the first test, so the same title and
     * url can be checked on the history and favourites screens.
     */
    static Anime bladeOfDawn() {
        Anime anime = new Anime();
        anime.title = "Blade of Dawn";
        anime.url = "https://9anime.ch/watch/blade-of-dawn";
        anime.server = "anime9";
        anime.plot = "A swordsmith's apprentice forges the blade that wakes the sun.";
        return anime;
    }

    /**
     * The Anime goes under the "anime" extra, the key the results, history and favourites screens
     * also use on the Intents they start. setup() takes the activity through create, start and
     * resume.
     */
    static AnimeDetailActivity page(Anime anime) {
        return Robolectric.buildActivity(AnimeDetailActivity.class,
                new Intent(App.getInstance(), AnimeDetailActivity.class).putExtra("anime", anime)).setup().get();
    }

    @Test
    public void theAnimeHomeSearchesTheChosenSourceAndOpensAnAnime() throws Exception {
        AnimesListActivity home = Robolectric.buildActivity(AnimesListActivity.class).setup().get();
        ShowsTestSupport.search(home, "blade");
        // The results screen is built from the exact Intent the home screen started, so the query
        // reaches it as home packed it.
        final SearchResultActivtyAnime results = Robolectric.buildActivity(SearchResultActivtyAnime.class,
                shadowOf(home).getNextStartedActivity()).setup().get();
        // The search result arrives asynchronously, so the test waits until the adapter holds at
        // least one row.
        waitFor(() -> ShowsTestSupport.list(results).getAdapter().getItemCount() > 0);
        // The query "blade" must be sent with server=1, which is the source the home screen has
        // chosen.
        assertTrue(StandInServer.hits().contains("GET api.backend.example/api_v2/code/main/anime_search_v4.php?q=blade&server=1"));
        // the movie of the same name is on the other source (anime123)
        assertEquals(List.of("Blade of Dawn"), titles(results));

        // Tapping row 0 must start the detail screen with that row's Anime, whose url and server
        // equal those of bladeOfDawn.
        tap(results, 0);
        Anime opened = (Anime) shadowOf(results).getNextStartedActivity().getSerializableExtra("anime");
        assertEquals("https://9anime.ch/watch/blade-of-dawn", opened.url);
        assertEquals("anime9", opened.server);
    }

    @Test
    public void playsAnEpisodeOfTheSourceThePageOpensOnAndKeepsTheAnimeInTheHistory() throws Exception {
        final AnimeDetailActivity page = page(bladeOfDawn());
        final Spinner sources = (Spinner) page.findViewById(R.id.spinner_servers);
        // The spinner gets an adapter only once the page has loaded its sources, so the test waits
        // for it.
        waitFor(() -> sources.getAdapter() != null);
        // sources 35 and 33; 28 and the direct one are left out; the page opens on 33
        assertEquals(2, sources.getAdapter().getCount());
        // The selected label is the second of the two kept sources and carries its episode count.
        assertEquals("SOURCE 2  [ 2 episodes ]", sources.getSelectedItem());

        GridView episodes = (GridView) page.findViewById(R.id.listview);
        // Position 1 (id 1) is the second episode, whose URL is EPISODE.
        episodes.performItemClick(null, 1, 1);
        Intent play = shadowOf(page).getNextStartedActivity();
        assertEquals(EPISODE, play.getStringExtra("url"));
        // servers_size carries the number of sources the spinner holds, here 2.
        assertEquals(2, play.getIntExtra("servers_size", 0));
        final PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class, play).setup().get();
        waitFor(() -> PlayerTestSupport.playing(player));
        assertEquals(EPISODE, PlayerTestSupport.source(player));

        // Playing the episode is what puts the anime in the history, so this screen is built only
        // after the player runs.
        AnimeHistoryActivity history = Robolectric.buildActivity(AnimeHistoryActivity.class).setup().get();
        assertEquals(List.of("Blade of Dawn"), titles(history));
        tap(history, 0);
        assertEquals("Blade of Dawn", ((Anime) shadowOf(history).getNextStartedActivity().getSerializableExtra("anime")).title);
        // After clear, both the visible list and animeStore's history must be empty.
        clear(history);
        assertEquals(List.of(), titles(history));
        assertEquals(0, App.getInstance().animeStore.getAnimeHistory().size());
    }

    @Test
    public void anAnimeMadeAFavouriteIsListedOpenedAndCleared() throws Exception {
        AnimeDetailActivity page = page(bladeOfDawn());
        // The click stores the anime as a favourite, and the favourites screen built next reads it
        // from animeStore.
        page.findViewById(R.id.add_favorites).performClick();

        AnimesFavoritesAcvivity favorites = Robolectric.buildActivity(AnimesFavoritesAcvivity.class).setup().get();
        assertEquals(List.of("Blade of Dawn"), titles(favorites));
        tap(favorites, 0);
        assertEquals("https://9anime.ch/watch/blade-of-dawn",
                ((Anime) shadowOf(favorites).getNextStartedActivity().getSerializableExtra("anime")).url);
        clear(favorites);
        assertEquals(List.of(), titles(favorites));
        assertEquals(0, App.getInstance().animeStore.getAnimeFavorites().size());
    }
}
