package com.mitavex.freeiptv.activities;

import static com.belbelix.androidsdk.AdTestSupport.waitFor;
import static com.mitavex.freeiptv.activities.PlayerTestSupport.episode;
import static com.mitavex.freeiptv.activities.PlayerTestSupport.episodes;
import static com.mitavex.freeiptv.activities.PlayerTestSupport.source;
import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.mitavex.freeiptv.App;
import com.mitavex.freeiptv.R;
import com.mitavex.freeiptv.models.Episode;
import com.mitavex.freeiptv.models.Movie;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.ArrayList;

/** J28: the bundle series player plays an episode from the sources the stand-in resolves, and switches episode. */
@RunWith(RobolectricTestRunner.class)
public class PlayerActivityBundleSeriesTest {

    static final String MOVIE_URL = "https://yesmovies.example/film/harbor-lights-4321/watching.html";
    static final String EPISODE_1 = "https://video.googleusercontent.example/videoplayback?id=harbor-s1e1&itag=m22";
    static final String EPISODE_2 = "https://video.googleusercontent.example/videoplayback?id=harbor-s1e2&itag=m22";

    /** As SeriesActivityBundle sends it: every server's episodes, the one tapped, its title. */
    static Intent intent(int episodeIndex) {
        Movie movie = PlayerTestSupport.series(MOVIE_URL, "yes_series");
        ArrayList<Episode> server0 = episodes(episode("9101", "Episode 1", MOVIE_URL + "?ep=1", "3"), episode("9102", "Episode 2", MOVIE_URL + "?ep=2", "3"));
        Intent intent = new Intent(App.getInstance(), PlayerActivityBundleSeries.class);
        intent.putExtra("url", server0.get(episodeIndex).url);
        intent.putExtra("img_url", "https://yesmovies.example/poster.jpg");
        intent.putExtra("movie", movie);
        intent.putExtra("episode_number", episodeIndex + 1);
        intent.putParcelableArrayListExtra("server0", server0);
        intent.putExtra("servers_size", 1);
        intent.putExtra("server_default_index", 0);
        intent.putExtra("episode_index", episodeIndex);
        intent.putExtra("title", "Harbor Lights - Episode " + (episodeIndex + 1));
        intent.putExtra("episode", "Episode " + (episodeIndex + 1));
        intent.putExtra("title_simple", "Harbor Lights");
        return intent;
    }

    @Test
    public void playsTheResolvedEpisodeAndSwitchesThroughTheEpisodeSheet() throws Exception {
        PlayerTestSupport.start(EPISODE_1, EPISODE_2);
        final PlayerActivityBundleSeries player = Robolectric.buildActivity(PlayerActivityBundleSeries.class, intent(0)).setup().get();

        // the 720p file and its 360p variant; every file of a host that needs no page goes to the fallbacks too
        waitFor(() -> PlayerTestSupport.playing(player));
        assertEquals(EPISODE_1, source(player));
        assertEquals(2, player.sources.size());
        assertEquals(2, player.fallbackSources.size());

        PlayerTestSupport.pickEpisode(player, 1);
        waitFor(() -> EPISODE_2.equals(source(player)));
        assertEquals("Episode 2", App.getInstance().prefs.getString(MOVIE_URL + "episode", ""));
    }

    @Test
    public void aSourceThatFailsGivesWayToTheNext() throws Exception {
        String variant = EPISODE_1.replace("=m22", "=m18");
        PlayerTestSupport.start(variant);
        ShadowMediaPlayer.addException(DataSource.toDataSource(EPISODE_1), new IOException("gone"));
        final PlayerActivityBundleSeries player = Robolectric.buildActivity(PlayerActivityBundleSeries.class, intent(0)).setup().get();

        waitFor(() -> PlayerTestSupport.playing(player));
        assertEquals(variant, source(player));
        assertEquals(App.getInstance().getString(R.string.trying_next_source_label), ShadowToast.getTextOfLatestToast());
    }
}
