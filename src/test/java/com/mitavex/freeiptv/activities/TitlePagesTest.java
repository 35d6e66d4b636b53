package com.mitavex.freeiptv.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.belbelix.androidsdk.AdTestSupport;
import com.mitavex.freeiptv.App;
import com.mitavex.freeiptv.R;
import com.mitavex.freeiptv.models.Movie;
import com.mitavex.freeiptv.models.VideoSource;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import standin.StandInServer;

/** Each title page's info, similar titles, lists, sources and player; its gates. */
@RunWith(RobolectricTestRunner.class)
public class TitlePagesTest {

    @Before
    public void standIns() throws Exception {
        TitlePages.standIns();
    }

    /**
     * The cast throws ClassCastException if the view is not a TextView, and a missing id gives a
     * NullPointerException rather than an empty string.
     */
    private static String text(Activity page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    /** The page's sources hold one on this host; the first one plays in the player, as this stream. */
    private static PlayerActivity play(Activity page, List<VideoSource> sources, String host, String stream) throws Exception {
        // The source list fills asynchronously, so this waits for both the visible watch button
        // and a source on the wanted host; starting earlier could find the list empty or without
        // that host.
        AdTestSupport.waitFor(() -> page.findViewById(R.id.movie_lin).getVisibility() == View.VISIBLE
                && sources.stream().anyMatch(s -> s.url.contains(host)));
        // The intent must target PlayerActivity with the URL of source 0, so the wanted source has
        // to be first in the list, not merely present as the wait above checks.
        Intent player = TitlePages.playFirstSource(page);
        assertEquals(PlayerActivity.class.getName(), player.getComponent().getClassName());
        assertEquals(sources.get(0).url, player.getStringExtra("url"));
        // TitlePages.plays is given the stream the player should end up on, and the player
        // activity comes back for further checks.
        return TitlePages.plays(player, stream);
    }

    @Test
    public void theGenericPageShowsInfoKeepsItsListsAndOpensTheServersPage() throws Exception {
        // fromSearch builds the intent as a search result from a title, a year and a server key;
        // the key decides how the page finds its sources and where watch leads.
        MovieDetailActivity page = TitlePages.start(MovieDetailActivity.class, TitlePages.fromSearch("The Lantern Keeper", "2016", "gomovies"));
        RecyclerView similar = page.findViewById(R.id.recyclerview_similar);
        // Waits for three loads together: the similar-titles adapter, exactly 4 similar titles,
        // and a non-empty trailer id. Asserting before then would race the loading threads.
        AdTestSupport.waitFor(() -> similar.getAdapter() != null && similar.getAdapter().getItemCount() == 4 && page.trailerId.length() > 0);
        assertEquals("A night keeper finds unsent letters in a lighthouse.", text(page, R.id.plot));
        assertTrue(text(page, R.id.info).contains("Genre: Drama, Mystery"));
        // One tap on each button puts the movie in the favourites and the watchlist. Watch-later
        // then disables its own button, while favourites stays a toggle, as the next tap on it
        // shows.
        page.findViewById(R.id.add_favorites).performClick();
        page.findViewById(R.id.watch_later_but).performClick();
        assertTrue(App.getInstance().db.isInFavorites(page.movie));
        assertTrue(App.getInstance().db.isInWatchlist(page.movie));
        assertFalse(page.findViewById(R.id.watch_later_but).isEnabled());
        page.findViewById(R.id.add_favorites).performClick();
        assertFalse(App.getInstance().db.isInFavorites(page.movie));
        // getNextStartedActivity consumes the recorded intent, so each later call sees only
        // activities started after this one.
        page.findViewById(R.id.trailer_lin).performClick();
        assertEquals("LnKp3x9QaZ1", shadowOf(page).getNextStartedActivity().getStringExtra("id"));
        // For this server key the watch button opens the bundle page with the title's servers URL
        // instead of starting a player.
        page.findViewById(R.id.movie_lin).performClick();
        Intent watch = shadowOf(page).getNextStartedActivity();
        assertEquals(MovieDetailActivityBundle.class.getName(), watch.getComponent().getClassName());
        assertEquals("https://yesmovies.example/film/the-lantern-keeper-7012/", watch.getStringExtra("url"));
    }

    @Test
    public void watchOnAnXmoviesFilmPlaysItsPageInTheSolarPlayer() throws Exception {
        // Same title as above but a different server key, so watch goes straight to the series
        // player instead of a servers page.
        MovieDetailActivity page = TitlePages.start(MovieDetailActivity.class, TitlePages.fromSearch("The Lantern Keeper", "2016", "xmovies"));
        page.findViewById(R.id.movie_lin).performClick();
        Intent watch = shadowOf(page).getNextStartedActivity();
        assertEquals(PlayerActivitySeriesSolarST.class.getName(), watch.getComponent().getClassName());
        // The player must reach the given stream and must carry the page's title.
        assertEquals("The Lantern Keeper", TitlePages.title(TitlePages.plays(watch, "https://openload.co/stream/7007s~clip")));
    }

    @Test
    public void theReportButtonSendsTheTitleOnItsSecondTapAndSaysSo() throws Exception {
        App.getInstance().prefs.edit().putString("default_server", "6").apply(); // the launcher's series
        // The launcher opens with that default server; tapRow with false is a plain tap, and its
        // result is the intent that opens the first row's page.
        MainActivity main = Launcher.start().get();
        MovieDetailActivity page = TitlePages.start(MovieDetailActivity.class, TitlePages.tapRow(main, Launcher.grid(main).getRecyclerView(), 0, false));
        // The exact request line expected: the title URL-encoded with %20 for spaces, the server
        // sent as is_series, and the id of the launcher's first series.
        String report = "GET api.backend.example/api_v2/code/main/report_movie.php?server=is_series&id=8001&title=The%20Salt%20Road";
        // The first tap only asks for confirmation with the flag message, and the second tap
        // sends, so the request must appear exactly once, not twice.
        page.findViewById(R.id.all_season_button_new_1).performClick();
        Launcher.dialog(page.getString(R.string.message_flag_nsfk));
        page.findViewById(R.id.all_season_button_new_1).performClick();
        // The sent toast shows the request has finished, so the hit count below is read only after
        // the report has gone out.
        AdTestSupport.waitFor(() -> page.getString(R.string.report_sent_label).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, StandInServer.hits().stream().filter(report::equals).count());
    }

    @Test
    public void theIsPageFindsTheEmbedsAndTheDirectStream() throws Exception {
        MovieDetailActivityIsStream page = TitlePages.start(MovieDetailActivityIsStream.class, TitlePages.fromSearch("Harbour Lights", "2017", "is_movies"));
        // Here the direct stream must be first in the list; the two embeds are checked after it.
        PlayerActivity player = play(page, page.sources, "stream.gomo.to", "http://stream.gomo.to/home/movies/tt9100003_hd.mp4");
        assertTrue(page.sources.stream().anyMatch(s -> s.url.equals("https://openload.example/embed/7201o")));
        assertTrue(page.sources.stream().anyMatch(s -> s.url.contains("vidnode.example/streaming.php?id=7201v")));
        assertTrue(text(page, R.id.cast).contains("Ola Brisk"));
        // The player gets the IMDb id as an extra, and the movie has landed in the watchlist.
        assertEquals("tt9100003", player.getIntent().getStringExtra("imdbID"));
        assertTrue(App.getInstance().db.isInWatchlist(page.movie));
    }

    @Test
    public void aSourceThatFailsInThePlayerGivesWayToThePagesNextSource() throws Exception {
        MovieDetailActivityIsStream page = TitlePages.start(MovieDetailActivityIsStream.class, TitlePages.fromSearch("Harbour Lights", "2017", "is_movies"));
        // The shadow media player now throws IOException for the direct stream, so that source
        // fails once played; it has to be registered before the player opens it.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://stream.gomo.to/home/movies/tt9100003_hd.mp4"), new IOException("gone"));
        // Three sources are expected: the failing direct stream plus the two embeds, with the
        // embed at index 1 being the next one to try.
        AdTestSupport.waitFor(() -> page.sources.size() == 3);
        assertEquals("https://openload.example/embed/7201o", page.sources.get(1).url);
        // Starting the first source ends on the stream of the embed at index 1, and the toast
        // tells the user that the player moved on.
        TitlePages.plays(TitlePages.playFirstSource(page), "https://openload.co/stream/7201o~clip");
        assertEquals(page.getString(R.string.trying_next_source_label), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theBundlePageFollowsItsServersTokenAndEmbedPaths() throws Exception {
        MovieDetailActivityBundle page = TitlePages.start(MovieDetailActivityBundle.class, TitlePages.fromSearch("The Lantern Keeper", "2016", "yes_movies"));
        // Waits until the embed reached through the servers' token path is present; play then
        // expects the other embed first, resolving to an mp4 on the CDN.
        AdTestSupport.waitFor(() -> page.sources.stream().anyMatch(s -> s.url.contains("openload.example/embed/700202o")));
        play(page, page.sources, "streamango.example/embed/700201m", "https://cdn.streams.example/embed/700201m.mp4");
    }

    @Test
    public void theFlenixPageAsksItsStreamApi() throws Exception {
        MovieDetailActivityFlenix page = TitlePages.start(MovieDetailActivityFlenix.class, TitlePages.fromSearch("The Lantern Keeper", "2016", "flenix"));
        play(page, page.videoSources, "cdn.streams.example/flenix/7003/1080.mp4", "https://cdn.streams.example/flenix/7003/1080.mp4");
        // The label joins the quality and a host tag, 1080p [CDN], as the stream API's answer
        // yields them.
        assertEquals("1080p [CDN]", page.videoSources.get(0).label.toString());
    }

    @Test
    public void theFmoviesPageReadsItsServerScripts() throws Exception {
        MovieDetailFMovies page = TitlePages.start(MovieDetailFMovies.class, TitlePages.fromSearch("The Lantern Keeper", "2016", "fmovies_io"));
        play(page, page.sources, "file.seriesonline.io/download?id=7004v", "http://file.seriesonline.io/download?id=7004v");
        // Besides the direct download link that play chose, the server scripts also yield this
        // embed.
        assertTrue(page.sources.stream().anyMatch(s -> s.url.equals("https://openload.example/embed/7004o")));
    }

    @Test
    public void theSolarPageReadsItsPlayer() throws Exception {
        MovieDetailPageSolarST page = TitlePages.start(MovieDetailPageSolarST.class, TitlePages.fromSearch("The Lantern Keeper", "2016", "solar_st_movies"));
        // The first source is an embed, and the player gets the stream that the embed resolves to,
        // not the embed's own URL.
        play(page, page.sources, "openload.example/embed/7005s", "https://openload.co/stream/7005s~clip");
    }

    @Test
    public void theXmoviesPageLoadsItsPlayerRetriesAndHasTheBackendsSourceUnrestricted() throws Exception {
        // a signed-in Real-Debrid user whose default server is xmovies opens the launcher's first title
        App.getInstance().prefs.edit().putString("default_server", "5").putBoolean("rd_signed_in", true)
                .putString("rd_access_token", "rd-token").apply();
        MainActivity main = Launcher.start().get();
        MovieDetailPageXMovies page = TitlePages.start(MovieDetailPageXMovies.class,
                TitlePages.tapRow(main, Launcher.grid(main).getRecyclerView(), 0, false));
        String debrid = "https://cdn.streams.example/rd/7006b/the-lantern-keeper.1080p.mkv";
        // Four sources: the unrestricted debrid link first, then the backend's embed and the two
        // direct CDN files, in that order.
        AdTestSupport.waitFor(() -> page.sources.size() == 4);
        assertEquals(List.of(debrid, "https://streamango.example/embed/7006b", "https://cdn.streams.example/700601/1.mp4",
                "https://cdn.streams.example/700601/2.mp4"), page.sources.stream().map(s -> s.url).collect(Collectors.toList()));
        // The debrid label packs quality, size, the original host and an [RDebrid] tag with no
        // spaces between them.
        assertEquals("1080p[1.8 GB][STREAMANGO][RDebrid]", page.sources.get(0).label.toString());
        // The debrid link is already a direct file, so the player receives exactly that URL.
        play(page, page.sources, "rd/7006b", debrid);
    }

    @Test
    public void aDebridHostsLinkIsUnrestrictedForASignedInUser() throws Exception {
        // Only the Real-Debrid sign-in is set; no default server is chosen.
        App.getInstance().prefs.edit().putBoolean("rd_signed_in", true).putString("rd_access_token", "rd-token").apply();
        MovieDetailActivityIsStream page = TitlePages.start(MovieDetailActivityIsStream.class, TitlePages.fromSearch("The Lantern Keeper", "2016", "is_movies"));
        // The [RDebrid] tag marks a source that went through unrestriction, so the wait ends once
        // such a source exists.
        AdTestSupport.waitFor(() -> page.sources.stream().anyMatch(s -> s.label.toString().endsWith("[RDebrid]")));
        // The debrid source is expected at index 0, ahead of the page's other links.
        VideoSource debrid = page.sources.get(0);
        assertEquals("https://cdn.streams.example/rd/7001o/the-lantern-keeper.1080p.mkv", debrid.url);
        assertTrue(debrid.debrid);
        assertTrue(debrid.label.toString().startsWith("1080p["));
        assertTrue(StandInServer.hits().contains("POST api.real-debrid.com/rest/1.0/unrestrict/link"));
    }

    @Test
    public void parentalControlKeepsATitleNotSafeForKidsFromPlaying() throws Exception {
        Intent opened = TitlePages.fromSearch("Night Orchard", "2018", "is_movies"); // with the control on, the search hides it
        // The intent was built before the control was turned on, so the page opens a title the
        // search would hide; the block must then come from the page itself.
        App.getInstance().prefs.edit().putBoolean("parental_control", true).apply();
        MovieDetailActivityIsStream page = TitlePages.start(MovieDetailActivityIsStream.class, opened);
        // Sources load as usual; the restriction applies only when the user taps watch.
        AdTestSupport.waitFor(() -> page.sources.size() > 0);
        page.findViewById(R.id.movie_lin).performClick();
        assertEquals(page.getString(R.string.parental_control_active_content_resctr_lab), ShadowToast.getTextOfLatestToast());
        // The tap shows the restriction toast and starts nothing, so there is no started activity
        // to read.
        assertNull(shadowOf(page).getNextStartedActivity());
    }

    @Test
    public void aTitleTheInfoServiceDoesNotKnowShowsItsOwnPlot() throws Exception {
        // A hand-built movie with its own plot and cast; the info service is expected to know
        // nothing of this title.
        Movie movie = new Movie();
        movie.setServer("gomovies");
        movie.setTitle("Nothing Like This");
        movie.setPlot("A plot the catalogue gave.");
        movie.setCast("Someone");
        movie.setImageUrl("https://backend.example/images22/x.jpg");
        MovieDetailActivity page = TitlePages.start(MovieDetailActivity.class, new Intent().putExtra("movie", movie));
        // Waits until the plot is filled in, then checks that the movie's own plot and cast were
        // kept.
        AdTestSupport.waitFor(() -> text(page, R.id.plot).length() > 0);
        assertEquals("A plot the catalogue gave.", text(page, R.id.plot));
        assertEquals("Someone", text(page, R.id.cast));
        // getChildCount counts the rows laid out, so 0 means no similar titles are shown.
        assertEquals(0, ((RecyclerView) page.findViewById(R.id.recyclerview_similar)).getChildCount());
    }

    @Test
    public void eachTitlePageAsksForTheTrailerAndSearchesImdbForATitleWithAnAmpersandWhole() throws Exception {
        // The ampersand in the title must survive every request: as %26 in the trailer query and
        // whole in the IMDb search.
        Movie movie = new Movie();
        movie.setServer("yes_series");
        movie.setTitle("Salt & Light");
        movie.setUrl("https://backend.example/salt-and-light");
        movie.setCast("Someone");
        movie.setImageUrl("https://backend.example/images22/x.jpg");
        for (Class<? extends Activity> screen : Arrays.asList(MovieDetailActivityBundle.class, MovieDetailActivity.class,
                MovieDetailActivityFlenix.class, MovieDetailActivityIsStream.class, MovieDetailFMovies.class,
                MovieDetailPageSolarST.class, MovieDetailPageXMovies.class)) {
            String trailer = "GET api.backend.example/tools/get_trailer.php?q=Salt+%26+Light+trailer";
            // The log keeps growing across the loop, so each page is judged by the count rising
            // above its value before the page opened, not by an absolute count.
            int asked = Collections.frequency(StandInServer.hits(), trailer);
            Activity page = TitlePages.start(screen, new Intent().putExtra("movie", movie));
            AdTestSupport.waitFor(() -> Collections.frequency(StandInServer.hits(), trailer) > asked);
            page.findViewById(R.id.imdb_but).performClick();
            // getQueryParameter decodes q, which must equal the whole title with its ampersand;
            // the class name in the message shows which page failed.
            assertEquals(screen.getSimpleName(), "Salt & Light", shadowOf(page).getNextStartedActivity().getData().getQueryParameter("q"));
        }
    }
}
