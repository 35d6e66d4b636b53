package com.mitavex.freeiptv.activities;

import static com.belbelix.androidsdk.AdTestSupport.waitFor;
import static com.mitavex.freeiptv.activities.PlayerTestSupport.episode;
import static com.mitavex.freeiptv.activities.PlayerTestSupport.episodes;
import static com.mitavex.freeiptv.activities.PlayerTestSupport.source;
import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.mitavex.freeiptv.App;
import com.mitavex.freeiptv.models.Episode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

/** J29: the SolarST series player reads the episode's page for its stream, and switches episode. */
@RunWith(RobolectricTestRunner.class)
public class PlayerActivitySeriesSolarSTTest {

    static final String MOVIE_URL = "https://stream.example/series/harbor-lights";
    static final String EPISODE_1 = "https://video.googleusercontent.example/harbor-s1e1.mp4";
    static final String EPISODE_2 = "https://video.googleusercontent.example/harbor-s1e2.mp4";

    @Test
    public void playsTheStreamOfTheEpisodePageAndSwitchesThroughTheEpisodeSheet() throws Exception {
        PlayerTestSupport.start(EPISODE_1, EPISODE_2);
        // as SeriesActivitySolarST sends it: every server's episodes, the one tapped, its title
        ArrayList<Episode> server0 = episodes(episode("1", "Episode 1", "https://stream.example/e/harbor-s1e1.html", "12"),
                episode("2", "Episode 2", "https://stream.example/e/harbor-s1e2.html", "12"));
        Intent intent = new Intent(App.getInstance(), PlayerActivitySeriesSolarST.class);
        intent.putParcelableArrayListExtra("server0", server0);
        intent.putExtra("url", server0.get(0).url);
        intent.putExtra("img_url", "https://stream.example/poster.jpg");
        intent.putExtra("movie", PlayerTestSupport.series(MOVIE_URL, "solar_st_series"));
        intent.putExtra("episode_number", 1);
        intent.putExtra("servers_size", 1);
        intent.putExtra("server_default_index", 0);
        intent.putExtra("episode_index", 0);
        intent.putExtra("title", "Harbor Lights - Episode 1");
        intent.putExtra("episode", "Episode 1");
        intent.putExtra("title_simple", "Harbor Lights");
        final PlayerActivitySeriesSolarST player = Robolectric.buildActivity(PlayerActivitySeriesSolarST.class, intent).setup().get();

        waitFor(() -> PlayerTestSupport.playing(player));
        assertEquals(EPISODE_1, source(player));

        PlayerTestSupport.pickEpisode(player, 1);
        waitFor(() -> EPISODE_2.equals(source(player)));
        assertEquals("Episode 2", App.getInstance().prefs.getString(MOVIE_URL + "episode", ""));
    }
}
