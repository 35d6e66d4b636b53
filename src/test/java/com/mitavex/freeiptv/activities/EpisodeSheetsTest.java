/*
 * Builds PlayerActivity from two shapes of launch Intent and checks that tapping an episode on the
 * sheet switches the player's source to that episode's file. The flat shape carries one "episodes"
 * list. The server shape carries "server0" and "server1" lists with servers_size and
 * server_default_index. PlayerTestSupport.start() is called before any player is built, and its
 * pickEpisode and source helpers do the tap and read the playing URL. A last loop opens each kind
 * of sheet, recreates the activity and expects no fragment to remain.
 */
package com.mitavex.freeiptv.activities;

import static com.mitavex.freeiptv.activities.PlayerTestSupport.episode;
import static com.mitavex.freeiptv.activities.PlayerTestSupport.episodes;
import static com.mitavex.freeiptv.activities.PlayerTestSupport.source;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.mitavex.freeiptv.App;
import com.mitavex.freeiptv.models.Episode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;

/** The episode sheets hand the tapped episode to their player's playEpisode. */
@RunWith(RobolectricTestRunner.class)
public class EpisodeSheetsTest {

    /**
     * Each episode's URL is this prefix plus its number and ".mp4", so an assert on the source
     * tells which episode is loaded; for example, FILE + "2.mp4" ends in harbor-s1e2.mp4.
     */
    static final String FILE = "https://video.googleusercontent.example/harbor-s1e";

    @Test
    public void theFlatSheetAndTheServerSheetPlayTheTappedEpisode() throws Exception {
        PlayerTestSupport.start();
        ArrayList<Episode> list = episodes(episode("1", "Episode 1", FILE + "1.mp4", "0"), episode("2", "Episode 2", FILE + "2.mp4", "0"));

        // as CartoonDetailActivityNew sends it: one list of episodes (the flat sheet)
        Intent cartoon = new Intent(App.getInstance(), PlayerActivity.class).putExtra("url", FILE + "1.mp4")
                .putParcelableArrayListExtra("episodes", list).putExtra("episode_index", 0)
                .putExtra("title", "Harbor Lights - Episode 1").putExtra("title_simple", "Harbor Lights");
        PlayerActivity flat = Robolectric.buildActivity(PlayerActivity.class, cartoon).setup().get();
        // Index 1 is the second entry, so the source must move from the starting FILE + "1.mp4" to
        // FILE + "2.mp4".
        PlayerTestSupport.pickEpisode(flat, 1);
        assertEquals(FILE + "2.mp4", source(flat));

        // as AnimeDetailActivity sends it: each server's list, the server shown first (the sheet with servers)
        Intent anime = new Intent(App.getInstance(), PlayerActivity.class).putExtra("url", FILE + "1.mp4")
                .putParcelableArrayListExtra("server0", list)
                .putParcelableArrayListExtra("server1", episodes(episode("3", "Episode 1", FILE + "3.mp4", "1")))
                .putExtra("servers_size", 2).putExtra("server_default_index", 1).putExtra("episode_index", 0)
                .putExtra("title", "Harbor Lights - episode 1").putExtra("title_simple", "Harbor Lights");
        PlayerActivity servers = Robolectric.buildActivity(PlayerActivity.class, anime).setup().get();
        // server_default_index 1 puts server1 first, so index 0 is its only episode, FILE +
        // "3.mp4", and not server0's FILE + "1.mp4".
        PlayerTestSupport.pickEpisode(servers, 0);
        assertEquals(FILE + "3.mp4", source(servers));

        // An open sheet of either kind whose player is recreated closes instead of crashing.
        for (Intent intent : new Intent[] {cartoon, anime}) {
            ActivityController<PlayerActivity> player = Robolectric.buildActivity(PlayerActivity.class, intent).setup();
            player.get().showEpisodes();
            // Idling the main looper lets the sheet's fragment transaction run before the activity
            // is recreated.
            shadowOf(Looper.getMainLooper()).idle();
            player.recreate();
            shadowOf(Looper.getMainLooper()).idle();
            // Zero fragments after recreate means the sheet was not brought back with the new
            // activity.
            assertEquals(0, player.get().getSupportFragmentManager().getFragments().size());
        }
    }
}
