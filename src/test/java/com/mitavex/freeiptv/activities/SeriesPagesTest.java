package com.mitavex.freeiptv.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.belbelix.androidsdk.AdTestSupport;
import com.mitavex.freeiptv.App;
import com.mitavex.freeiptv.R;
import com.mitavex.freeiptv.bvp.BetterVideoPlayer;
import com.mitavex.freeiptv.services.SubWebServerService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.StandInServer;
import standin.StreamServer;
import standin.SubtitleServer;

/** Each series page lists the season's episodes, plays one in the player that it opens, or opens an episode's info. */
@RunWith(RobolectricTestRunner.class)
public class SeriesPagesTest {

    @Before
    public void standIns() throws Exception {
        TitlePages.standIns();
    }

    /** The generic page of a series on a server, after its info is in (it knows the IMDb id then). */
    private static MovieDetailActivity genericPage(String server) throws Exception {
        MovieDetailActivity page = TitlePages.start(MovieDetailActivity.class, TitlePages.fromSearch("The Salt Road", "2017", server));
        // The click on movie_lin is made only once the page's movie has its id, so what it starts
        // can carry tt9200001 on.
        AdTestSupport.waitFor(() -> "tt9200001".equals(page.movie.getImdbId()));
        page.findViewById(R.id.movie_lin).performClick();
        return page;
    }

    /** Taps an episode: the Intent that it sends. */
    private static Intent tapEpisode(Activity page, ListView episodes, int position) {
        // Clicks through the ListView shadow, then takes the next started Intent from the page;
        // this is null when the tap starts nothing.
        shadowOf(episodes).performItemClick(position);
        return shadowOf(page).getNextStartedActivity();
    }

    /** What the local server (SubWebServerService) answers at a path. */
    private static String read(String path) throws IOException {
        // Opens the path on localhost at App.proxyPort and reads the whole body as UTF-8.
        try (InputStream in = new URL("http://localhost:" + App.proxyPort + path).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static void assertOpens(Class<?> screen, String url, Intent intent) {
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        assertEquals(url, intent.getStringExtra("url"));
    }

    /** The file of an episode ("<series' id>-<season>-<episode>") on the yesmovies servers' video host. */
    private static String file(String episode) {
        // For example, file("8003-1-2") builds the URL with id 8003-1-2 and itag m22; the quality
        // fallback test swaps m22 for m18.
        return "https://video.googleusercontent.example/videoplayback?id=" + episode + "&itag=m22";
    }

    @Test
    public void theIsSeriesPageListsTheSeasonAndPlaysAnEpisodesEmbeds() throws Exception {
        MovieDetailActivity generic = genericPage("is_series");
        // The generic page shows a list dialog; picking item 0 starts the is_series page, read
        // next from the recorded Intent.
        shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(0);
        SeriesActivityISStream page = TitlePages.start(SeriesActivityISStream.class, shadowOf(generic).getNextStartedActivity());
        ListView episodes = TitlePages.episodes(page);
        assertEquals(3, episodes.getAdapter().getCount());
        // Position 1 is the second row, so episode_number is "2"; the series id set on the generic
        // page is passed along.
        Intent info = TitlePages.episodeInfo(page, episodes, 1);
        assertEquals(EpisodeDetailActivity.class.getName(), info.getComponent().getClassName());
        assertEquals("2", info.getStringExtra("episode_number"));
        assertEquals("tt9200001", info.getStringExtra("imdb"));
        tapEpisode(page, episodes, 1);
        // playFromPicker returns the Intent for the source taken from the page's picker; here it
        // opens the generic player on the embed page.
        Intent embed = TitlePages.playFromPicker(page);
        assertOpens(PlayerActivity.class, "https://openload.example/embed/800112o", embed);
        // Tapping row 1 stores the episode's name under the series URL plus season1episode1.
        assertEquals("Episode 2", App.getInstance().prefs.getString(page.movie.getUrl() + "season1episode1", ""));
        // the player reads the embed page for its stream
        PlayerActivity player = TitlePages.plays(embed, "https://openload.co/stream/800112o~clip");
        assertEquals("The Salt Road, Episode 2", TitlePages.title(player));
    }

    @Test
    public void theSolarSeriesPagePlaysAnEpisodeFromItsServersSources() throws Exception {
        MovieDetailActivity generic = genericPage("solar_series");
        SeriesActivitySolar page = TitlePages.start(SeriesActivitySolar.class, shadowOf(generic).getNextStartedActivity());
        ListView episodes = TitlePages.episodes(page);
        // Rows read as "Episode N: title".
        assertEquals("Episode 1: The Well", episodes.getAdapter().getItem(0).toString());
        PlayerActivityBundleSeries player = TitlePages.plays(tapEpisode(page, episodes, 1), file("8003-1-2"));
        assertEquals("The Salt Road - Season 1 - Episode 2: Glass Dunes", TitlePages.title(player));
    }

    @Test
    public void anEpisodesCaptionsMenuListsItsSubtitlesAndTheChosenOneIsServed() throws Exception {
        // Starts the subtitle service from the service Intent the application recorded, so /sub
        // can be read later.
        Robolectric.buildService(SubWebServerService.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).create();
        SubtitleServer.install();
        MovieDetailActivity generic = genericPage("solar_series");
        SeriesActivitySolar page = TitlePages.start(SeriesActivitySolar.class, shadowOf(generic).getNextStartedActivity());
        PlayerActivityBundleSeries player = TitlePages.plays(tapEpisode(page, TitlePages.episodes(page), 1), file("8003-1-2"));
        // Waits until App's subtitle list passes hasNoneSubtitle before opening the captions menu.
        AdTestSupport.waitFor(() -> App.getInstance().hasNoneSubtitle(App.getInstance().subtitles));
        ((BetterVideoPlayer) player.findViewById(R.id.player)).getToolbar().getMenu().performIdentifierAction(R.id.action_captions, 0);
        ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Three entries; item 2 is the French file, shown as its release name followed by the
        // language.
        assertEquals(3, menu.getAdapter().getCount());
        assertEquals("The.Salt.Road.S01E02.WEB | French", menu.getAdapter().getItem(2).toString());
        shadowOf(menu).performItemClick(2);
        // Choosing it should make the local server serve that file at /sub; the check polls until
        // its text appears.
        AdTestSupport.waitFor(() -> read("/sub").contains("Les dunes deviennent du verre."));
    }

    @Test
    public void theBundleSeriesPagePlaysOnEachServerAndFindsTheSeasonOnOtherServers() throws Exception {
        SeriesActivityBundle page = TitlePages.start(SeriesActivityBundle.class, TitlePages.fromSeasons("The Salt Road", "yes_series"));
        ListView episodes = TitlePages.episodes(page);
        PlayerActivityBundleSeries player = TitlePages.plays(tapEpisode(page, episodes, 1), file("8002-1-2"));
        assertEquals("The Salt Road - Season 1 - Episode 2: Glass Dunes", TitlePages.title(player));
        // Starting playback must add the series to the history database.
        assertTrue(App.getInstance().db.isInHistory(page.movie));
        // the second server's third episode: its embed page's stream
        String embedded = "https://openload.co/stream/800213o~clip";
        // Registers the embedded stream with the media shadow before switching, so the player can
        // prepare it.
        PlayerTestSupport.start(embedded);
        // Server index 1 and episode position 2: the second server's third episode.
        PlayerTestSupport.pickEpisode(player, 1, 2);
        AdTestSupport.waitFor(() -> embedded.equals(PlayerTestSupport.source(player)));
        // The value under the series URL plus "episode" must now name the third episode.
        assertEquals("Episode 3: The Toll", App.getInstance().prefs.getString(page.movie.getUrl() + "episode", ""));

        // The change-server button opens the search across other servers for the same season,
        // passed as the season extra.
        page.findViewById(R.id.change_server_button_new).performClick();
        Intent others = shadowOf(page).getNextStartedActivity();
        assertEquals(SearchResultsAllServersSeries.class.getName(), others.getComponent().getClassName());
        assertEquals("1", others.getStringExtra("season"));
    }

    @Test
    public void theBundleSeriesPagePlaysAnEpisodeOnTheSourcePickedInItsSpinner() throws Exception {
        SeriesActivityBundle page = TitlePages.start(SeriesActivityBundle.class, TitlePages.fromSeasons("The Salt Road", "yes_series"));
        ListView episodes = TitlePages.episodes(page);
        Spinner sources = page.findViewById(R.id.spinner_servers);
        // Selects the second source; idling lets the selection listener run before the tap.
        sources.setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        Intent tapped = tapEpisode(page, episodes, 1);
        // The tapped Intent must carry the spinner position as server_default_index; the default
        // -1 would mean the extra is missing.
        assertEquals(1, tapped.getIntExtra("server_default_index", -1));
        TitlePages.plays(tapped, "https://openload.co/stream/800212o~clip");
    }

    @Test
    public void anEpisodesFileThatFailsGivesWayToItsOtherQuality() throws Exception {
        SeriesActivityBundle page = TitlePages.start(SeriesActivityBundle.class, TitlePages.fromSeasons("The Salt Road", "yes_series"));
        // Makes the m22 file throw on load. The player is expected to move to the m18 file and
        // show the toast for trying the next source.
        ShadowMediaPlayer.addException(DataSource.toDataSource(file("8002-1-1")), new IOException("gone"));
        PlayerActivityBundleSeries player = TitlePages.plays(tapEpisode(page, TitlePages.episodes(page), 0), file("8002-1-1").replace("=m22", "=m18"));
        assertEquals(App.getInstance().getString(R.string.trying_next_source_label), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anEpisodesServerThatAnswersWithAPageGivesNoSourcesAndThePlayerStays() throws Exception {
        SeriesActivityBundle page = TitlePages.start(SeriesActivityBundle.class, TitlePages.fromSeasons("The Salt Road", "yes_series"));
        Intent tapped = tapEpisode(page, TitlePages.episodes(page), 1);
        // the site is busy: its calls answer with a page
        StandInServer.site("yesmovies.example", exchange -> StandInServer.send(exchange, 200, "text/html", "<html><body>Busy</body></html>"));
        try {
            List<String> answered = new CopyOnWriteArrayList<>();
            // Records the URL of each finished request on App's queue, so the test can wait until
            // the token call has been answered.
            App.getInstance().getRequestQueue().addRequestFinishedListener(request -> answered.add(request.getUrl()));
            PlayerActivityBundleSeries player = TitlePages.start(PlayerActivityBundleSeries.class, tapped);
            AdTestSupport.waitFor(() -> answered.stream().anyMatch(url -> url.contains("/ajax/movie_token")));
            // With no usable answer the player has no source set.
            assertNull(PlayerTestSupport.source(player));
        } finally {
            // Reinstalls the stream handlers in finally, so the replaced site handler does not
            // outlive the test even if an assertion fails.
            StreamServer.install();
        }
    }

    @Test
    public void theXseriesPagePlaysAnEpisodesPlayer() throws Exception {
        // Started from a season Intent for xseries_new; the page lists three episodes.
        SeriesActivityXSeries page = TitlePages.start(SeriesActivityXSeries.class, TitlePages.fromSeasons("The Salt Road", "xseries_new"));
        ListView episodes = TitlePages.episodes(page);
        assertEquals(3, episodes.getAdapter().getCount());
        // The tap opens PlayerActivityWWE, which is expected to play the file for key 8004-1-2.
        PlayerActivityWWE player = TitlePages.plays(tapEpisode(page, episodes, 1), "https://cdn.streams.example/8004-1-2/1.mp4");
        assertEquals("The Salt Road - Episode 2", TitlePages.title(player));
    }

    @Test
    public void theFmoviesSeriesPageReadsAnEpisodesScripts() throws Exception {
        SeriesActivityFmovies page = TitlePages.start(SeriesActivityFmovies.class, TitlePages.fromSeasons("The Salt Road", "fmovies_series_io"));
        ListView episodes = TitlePages.episodes(page);
        assertEquals("Episode 1", episodes.getAdapter().getItem(0).toString());
        tapEpisode(page, episodes, 1);
        Intent source = TitlePages.playFromPicker(page);
        // Besides the embed taken from the picker, the page's source list must also hold the
        // download link.
        assertTrue(page.sources.stream().anyMatch(s -> s.url.equals("http://file.seriesonline.io/download?id=80052v")));
        assertTrue(App.getInstance().db.isInHistory(page.movie));
        assertOpens(PlayerActivity.class, "https://openload.example/embed/80052o", source);
        PlayerActivity player = TitlePages.plays(source, "https://openload.co/stream/80052o~clip");
        assertEquals("The Salt Road, Episode 2", TitlePages.title(player));
    }

    @Test
    public void theSolarStSeriesPagePlaysAnEpisodesPlayer() throws Exception {
        SeriesActivitySolarST page = TitlePages.start(SeriesActivitySolarST.class, TitlePages.fromSeasons("The Salt Road", "solar_st_series"));
        ListView episodes = TitlePages.episodes(page);
        assertEquals(3, episodes.getAdapter().getCount());
        Intent tapped = tapEpisode(page, episodes, 1);
        // The Intent's url is the episode page with server=12, from which the player gets its
        // stream.
        assertOpens(PlayerActivitySeriesSolarST.class, "https://solarmoviex.to/series/the-salt-road-season-1-8006/episode-2.html?server=12", tapped);
        PlayerActivitySeriesSolarST player = TitlePages.plays(tapped, "https://openload.co/stream/80062s~clip");
        assertEquals("The Salt Road Season 1 - Episode 2", TitlePages.title(player));
    }

    @Test
    public void anEpisodesInfoFromTmdb() throws Exception {
        // Only the season, episode number, series id and poster are passed; the page fetches the
        // rest itself.
        EpisodeDetailActivity page = TitlePages.start(EpisodeDetailActivity.class, new Intent().putExtra("season", "1")
                .putExtra("episode_number", "2").putExtra("imdb", "tt9200001").putExtra("poster", "https://backend.example/images22/x.jpg"));
        TextView plot = page.findViewById(R.id.episode_plot);
        // The plot comes from a network answer, so the test waits for it before reading any text.
        AdTestSupport.waitFor(() -> plot.getText().length() > 0);
        assertEquals("A storm turns the dunes to glass.", plot.getText().toString());
        assertEquals("Glass Dunes", ((TextView) page.findViewById(R.id.episode_title)).getText().toString());
        assertTrue(((TextView) page.findViewById(R.id.episode_stars)).getText().toString().contains("Ada Roos"));
        assertTrue(((TextView) page.findViewById(R.id.episode_crew)).getText().toString().contains("Sara Holt"));
    }
}
