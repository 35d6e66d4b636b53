/*
 * Tests App singleton members that the players depend on. These cover host and URL rules, quality
 * labels, subtitle search that posts CastAction events on the default EventBus, downloads through
 * DownloadManager, and Trakt check-in. Each network test installs a server's responses, then calls
 * StandInServer.start and polls for the asynchronous result with waitFor. Request assertions read
 * StandInServer.hits, the list of recorded requests.
 */
package com.mitavex.freeiptv;

import static com.belbelix.androidsdk.AdTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;

import com.mitavex.freeiptv.helpers.CastAction;
import com.mitavex.freeiptv.models.Movie;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import standin.StandInServer;
import standin.StreamSitesServer;
import standin.SubtitleServer;
import standin.TraktServer;

/** The App members the players rest on: host rules, subtitles, downloads, Trakt check-in. */
@RunWith(RobolectricTestRunner.class)
public class AppPlayersTest {

    public static class Served {
        final List<CastAction> actions = new ArrayList<>();

        @Subscribe
        public void on(CastAction action) {
            actions.add(action);
        }
    }

    @Test
    public void embedHostsNeedTheirPageReadAndFilesPlayAsTheyAre() {
        App app = App.getInstance();
        // isSupportedHost accepts the embed host and rejects the direct-file host.
        assertTrue(app.isSupportedHost("https://vidnode.example/streaming.php?id=7201v"));
        assertFalse(app.isSupportedHost("https://video.googleusercontent.example/a.mp4"));
        // isPlayableUrl is true for a stream path and for an m3u8 URL with a query on an unlisted
        // host, and false for an embed page.
        assertTrue(app.isPlayableUrl("https://openload.co/stream/AbC~1"));
        assertTrue(app.isPlayableUrl("https://cdn.unlisted.example/a.m3u8?token=1"));
        assertFalse(app.isPlayableUrl("https://openload.example/embed/7201o"));
        // A scheme-relative URL is not accepted.
        assertFalse(app.acceptsUrl("//video.googleusercontent.example/a.mp4"));
        // With itag=m22 the label is "720p - [host]"; a URL with no itag gets only the host in
        // brackets.
        assertEquals("720p - [video.googleusercontent.example]", app.buildQualityLabel("https://video.googleusercontent.example/v?id=1&itag=m22").toString());
        assertEquals("[cdn.unlisted.example]", app.buildQualityLabel("https://cdn.unlisted.example/a.mp4").toString());
    }

    @Test
    public void anEpisodesSubtitlesAreFoundAndTheFirstIsServed() throws Exception {
        // The responses are installed before the server starts.
        SubtitleServer.install();
        StandInServer.start();
        final Served served = new Served();
        // Registered before the search so the posted CastAction is caught, and unregistered in
        // finally so later tests receive nothing.
        EventBus.getDefault().register(served);
        try {
            // Arguments are the IMDb id, the season, the episode and the title.
            App.getInstance().searchEpisodeSubtitles("tt9200001", "1", "2", "The Salt Road");
            waitFor(() -> served.actions.size() == 1);
            // Two subtitles were found, and one SERVE_SUB action was posted. Its url is a local
            // file whose text contains the expected line.
            assertEquals(2, App.getInstance().subtitles.size());
            assertEquals(CastAction.Action.SERVE_SUB, served.actions.get(0).action);
            assertTrue(new String(Files.readAllBytes(new File(served.actions.get(0).url).toPath()), StandardCharsets.UTF_8).contains("The dunes turn to glass."));
            assertTrue(App.getInstance().isLoading);
            assertFalse(App.getInstance().hasNoneSubtitle(App.getInstance().subtitles));

            // no IMDb id: the title is searched; a title the source doesn't know leaves the list empty
            App.getInstance().searchMovieSubtitles(new Movie(), "42", "The Lantern Keeper");
            // The title search posts a second action, and the first subtitle's name comes from the
            // title lookup.
            waitFor(() -> served.actions.size() == 2);
            assertEquals("The.Lantern.Keeper.2016.BluRay", App.getInstance().subtitles.get(0).name);
            App.getInstance().searchMovieSubtitles(new Movie(), "43", "Nowhere Known");
            // An unknown title empties the subtitle list, and the action count stays at 2, so
            // nothing is served.
            waitFor(() -> App.getInstance().subtitles.isEmpty());
            assertEquals(2, served.actions.size());
        } finally {
            EventBus.getDefault().unregister(served);
        }
    }

    @Test
    public void downloadsRefuseHlsAskForStorageAndReadEmbedPages() throws Exception {
        StreamSitesServer.install();
        StandInServer.start();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DownloadManager manager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        App app = App.getInstance();

        // An m3u8 URL is refused with the hls_not_downloadable toast.
        app.downloadMovie(activity, Uri.parse("https://cdn.unlisted.example/live.m3u8"), "Live", null);
        assertEquals(app.getString(R.string.hls_not_downloadable), ShadowToast.getTextOfLatestToast());
        // An mp4 without storage permission asks for a permission, and no download is recorded.
        app.downloadMovie(activity, Uri.parse("https://cdn.unlisted.example/a.mp4"), "A", null);
        assertTrue(shadowOf(activity).getLastRequestedPermission() != null);
        assertEquals(0, app.downloadDb.getDownloads().size());

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // With permission granted, startDownloadAlt reads the embed page, takes the mp4 URL found
        // there and records one download.
        app.startDownloadAlt(activity, "https://streamango.example/embed/700201m", "The Lantern Keeper", null);
        waitFor(() -> app.downloadDb.getDownloads().size() == 1);
        // The record's reference is the DownloadManager id, which is used to read back the
        // enqueued request's URI.
        long id = Long.parseLong(app.downloadDb.getDownloads().get(0).getReference());
        assertEquals(Uri.parse("https://cdn.streams.example/embed/700201m.mp4"), shadowOf(shadowOf(manager).getRequest(id)).getUri());
    }

    @Test
    public void aSignedInUsersEpisodeIsCheckedInOnTrakt() throws Exception {
        TraktServer.install();
        StandInServer.start();
        Movie show = new Movie();
        show.setTitle("Harbor Lights");
        show.setServer("yes_series");
        show.season = "2";
        // The first call is made before the sign-in prefs are set, and the second after them.
        // Exactly one check-in POST is expected, made only for the signed-in call.
        App.getInstance().checkInOnPlay(show, 3);
        App.getInstance().prefs.edit().putBoolean("trakt_user_logged_in", true).putString("trakt_access_token", "token-1").apply();
        App.getInstance().checkInOnPlay(show, 3);
        waitFor(show::hasBeenCheckedIn);
        assertEquals(1, StandInServer.hits().stream().filter(hit -> hit.startsWith("POST api.trakt.tv/checkin")).count());
    }
}
