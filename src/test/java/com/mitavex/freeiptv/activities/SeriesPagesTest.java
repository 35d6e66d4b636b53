package com.mitavex.freeiptv.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.widget.ListView;
import android.widget.TextView;

import com.belbelix.androidsdk.AdTestSupport;
import com.mitavex.freeiptv.App;
import com.mitavex.freeiptv.R;
import com.mitavex.freeiptv.models.Episode;
import com.mitavex.freeiptv.models.Movie;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;

/** J21-J27: each series page lists the season's episodes and opens the player or an episode's info. */
@RunWith(RobolectricTestRunner.class)
public class SeriesPagesTest {

    @Before
    public void standIns() throws Exception {
        TitlePages.standIns();
    }

    /** The generic page of a series on a server, after its info is in (it knows the IMDb id then). */
    private static MovieDetailActivity genericPage(String server) throws Exception {
        MovieDetailActivity page = TitlePages.start(MovieDetailActivity.class, TitlePages.fromSearch("The Salt Road", "2017", server));
        AdTestSupport.waitFor(() -> "tt9200001".equals(page.movie.getImdbId()));
        page.findViewById(R.id.movie_lin).performClick();
        return page;
    }

    /** Taps the second episode: the Intent that it sends. */
    private static Intent tapSecondEpisode(Activity page, ListView episodes) {
        shadowOf(episodes).performItemClick(1);
        return shadowOf(page).getNextStartedActivity();
    }

    private static void assertOpens(Class<?> screen, String url, Intent intent) {
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        assertEquals(url, intent.getStringExtra("url"));
    }

    @Test
    public void j21TheIsSeriesPageListsTheSeasonAndPlaysAnEpisodesEmbeds() throws Exception {
        MovieDetailActivity generic = genericPage("is_series");
        shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(0);
        SeriesActivityISStream page = TitlePages.start(SeriesActivityISStream.class, shadowOf(generic).getNextStartedActivity());
        ListView episodes = TitlePages.episodes(page);
        assertEquals(3, episodes.getAdapter().getCount());
        Intent info = TitlePages.episodeInfo(page, episodes, 1);
        assertEquals(EpisodeDetailActivity.class.getName(), info.getComponent().getClassName());
        assertEquals("2", info.getStringExtra("episode_number"));
        assertEquals("tt9200001", info.getStringExtra("imdb"));
        tapSecondEpisode(page, episodes);
        assertOpens(PlayerActivity.class, "https://openload.example/embed/800112o", TitlePages.playFromPicker(page));
        assertEquals("Episode 2", App.getInstance().prefs.getString(page.movie.getUrl() + "season1episode1", ""));
    }

    @Test
    public void j22TheSolarSeriesPageListsEachServersEpisodes() throws Exception {
        MovieDetailActivity generic = genericPage("solar_series");
        SeriesActivitySolar page = TitlePages.start(SeriesActivitySolar.class, shadowOf(generic).getNextStartedActivity());
        ListView episodes = TitlePages.episodes(page);
        assertEquals("Episode 1: The Well", episodes.getAdapter().getItem(0).toString());
        Intent player = tapSecondEpisode(page, episodes);
        assertOpens(PlayerActivityBundleSeries.class, "https://yesmovies.example/series/the-salt-road-season-1-8003/8003-1-2-14/watching.html", player);
        assertEquals(2, player.getIntExtra("servers_size", 0));
        ArrayList<Episode> second = player.getParcelableArrayListExtra("server1");
        assertEquals("15", second.get(0).url.replaceFirst(".*-(\\d+)/watching.html$", "$1"));
    }

    @Test
    public void j23TheBundleSeriesPagePlaysAndFindsTheSeasonOnOtherServers() throws Exception {
        SeriesActivityBundle page = TitlePages.start(SeriesActivityBundle.class, TitlePages.fromSeasons("The Salt Road", "yes_series"));
        ListView episodes = TitlePages.episodes(page);
        assertOpens(PlayerActivityBundleSeries.class, "8002-1-2", tapSecondEpisode(page, episodes));
        assertTrue(App.getInstance().db.isInHistory(page.movie));
        page.findViewById(R.id.change_server_button_new).performClick();
        Intent others = shadowOf(page).getNextStartedActivity();
        assertEquals(SearchResultsAllServersSeries.class.getName(), others.getComponent().getClassName());
        assertEquals("1", others.getStringExtra("season"));
    }

    @Test
    public void j24TheXseriesPageReadsItsEpisodeLinks() throws Exception {
        SeriesActivityXSeries page = TitlePages.start(SeriesActivityXSeries.class, TitlePages.fromSeasons("The Salt Road", "xseries_new"));
        ListView episodes = TitlePages.episodes(page);
        assertEquals(3, episodes.getAdapter().getCount());
        assertOpens(PlayerActivitySeriesSolarST.class, "/series/the-salt-road-season-1-8004.html?ep=80042", tapSecondEpisode(page, episodes));
    }

    @Test
    public void j25TheFmoviesSeriesPageReadsAnEpisodesScripts() throws Exception {
        SeriesActivityFmovies page = TitlePages.start(SeriesActivityFmovies.class, TitlePages.fromSeasons("The Salt Road", "fmovies_series_io"));
        ListView episodes = TitlePages.episodes(page);
        tapSecondEpisode(page, episodes);
        Intent player = TitlePages.playFromPicker(page);
        assertEquals(PlayerActivity.class.getName(), player.getComponent().getClassName());
        assertTrue(page.sources.stream().anyMatch(s -> s.url.equals("http://file.seriesonline.io/download?id=80052v")));
        assertTrue(App.getInstance().db.isInHistory(page.movie));
    }

    @Test
    public void j26TheSolarStSeriesPageReadsItsOpenLoadRows() throws Exception {
        SeriesActivitySolarST page = TitlePages.start(SeriesActivitySolarST.class, TitlePages.fromSeasons("The Salt Road", "solar_st_series"));
        ListView episodes = TitlePages.episodes(page);
        assertEquals(3, episodes.getAdapter().getCount());
        assertOpens(PlayerActivitySeriesSolarST.class,
                "https://solarmoviex.to/series/the-salt-road-season-1-8006/episode-2.html?server=12", tapSecondEpisode(page, episodes));
    }

    @Test
    public void j27AnEpisodesInfoFromTmdb() throws Exception {
        EpisodeDetailActivity page = TitlePages.start(EpisodeDetailActivity.class, new Intent().putExtra("season", "1")
                .putExtra("episode_number", "2").putExtra("imdb", "tt9200001").putExtra("poster", "https://backend.example/images22/x.jpg"));
        TextView plot = page.findViewById(R.id.episode_plot);
        AdTestSupport.waitFor(() -> plot.getText().length() > 0);
        assertEquals("A storm turns the dunes to glass.", plot.getText().toString());
        assertEquals("Glass Dunes", ((TextView) page.findViewById(R.id.episode_title)).getText().toString());
        assertTrue(((TextView) page.findViewById(R.id.episode_stars)).getText().toString().contains("Ada Roos"));
        assertTrue(((TextView) page.findViewById(R.id.episode_crew)).getText().toString().contains("Sara Holt"));
    }
}
