package com.mitavex.freeiptv.activities;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.widget.GridView;
import android.widget.Spinner;

import com.mitavex.freeiptv.R;
import com.mitavex.freeiptv.bvp.BetterVideoPlayer;
import com.mitavex.freeiptv.models.Episode;

import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;

import standin.StandInServer;
import standin.StreamServer;

/** The players' tests run against the stand-in stream hosts, with a 60 s video behind each file. */
final class PlayerTestSupport {

    private PlayerTestSupport() {
    }

    static void start(String... files) throws Exception {
        StreamServer.install();
        StandInServer.start();
        for (String file : files) {
            // MediaInfo(60000, 0): a 60000 ms duration and no preparation delay.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file), new ShadowMediaPlayer.MediaInfo(60000, 0));
        }
    }

    static String source(AppCompatActivity activity) {
        BetterVideoPlayer player = (BetterVideoPlayer) activity.findViewById(R.id.player);
        // Null when the player has no source, so tests can assert that nothing was loaded.
        return player.getSource() == null ? null : player.getSource().toString();
    }

    static boolean playing(AppCompatActivity activity) {
        return ((BetterVideoPlayer) activity.findViewById(R.id.player)).isPlaying();
    }

    /** Opens the episodes from the player's toolbar and taps one in the sheet that shows. */
    static void pickEpisode(AppCompatActivity activity, int position) {
        pickEpisode(activity, -1, position);
    }

    /** The same, on a server picked first in the sheet's spinner (-1: the one it shows). */
    static void pickEpisode(AppCompatActivity activity, int server, int position) {
        BetterVideoPlayer player = (BetterVideoPlayer) activity.findViewById(R.id.player);
        // Fires the toolbar's episodes item; idling the main looper then lets the sheet's fragment
        // be added.
        player.getToolbar().getMenu().performIdentifierAction(R.id.action_episodes, 0);
        shadowOf(Looper.getMainLooper()).idle();
        // Every fragment in the manager is cast to a DialogFragment, so only such sheets may be
        // attached when this runs, or the cast fails.
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            Spinner servers = (Spinner) ((DialogFragment) fragment).getDialog().findViewById(R.id.spinner_servers);
            // Calls the spinner's listener directly, with the server index as both position and
            // id; a negative server leaves the spinner as it is.
            if (server >= 0) servers.getOnItemSelectedListener().onItemSelected(servers, null, server, server);
            GridView grid = (GridView) ((DialogFragment) fragment).getDialog().findViewById(R.id.listview);
            // Builds the row view from the grid's adapter and clicks it, passing the position as
            // the id too.
            grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, position);
        }
        // Idles again so the work the click posts has run before the caller checks the player.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Episode episode(String id, String title, String url, String serverId) {
        Episode episode = new Episode();
        episode.id = id;
        episode.title = title;
        episode.url = url;
        episode.serverId = serverId;
        return episode;
    }

    static ArrayList<Episode> episodes(Episode... episodes) {
        ArrayList<Episode> list = new ArrayList<>();
        for (Episode episode : episodes) list.add(episode);
        return list;
    }
}
