/*
 * Loads an M3U playlist into ChannelsListActivity and checks the groups, the visible channels, the
 * action bar title, the search, the favourites, the adult warning and the scan for dead channels.
 * Each test installs LiveTvServer and starts StandInServer before building the activity. The
 * playlist arrives off the main thread, so each test idles the main looper in a loop of up to 1000
 * passes, 20 ms apart, until groups is filled. Visible channels are read through names, which
 * walks visibleChannels in order.
 */
package com.mitavex.freeiptv.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.mitavex.freeiptv.App;
import com.mitavex.freeiptv.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import standin.LiveTvServer;
import standin.StandInServer;

/** The M3U channel list shows the playlist's groups, searches a group, keeps favourites, warns of an adult list, and cleans a group of its dead channels. */
@RunWith(RobolectricTestRunner.class)
public class ChannelsListActivityTest {

    @Test
    public void groupsSearchesAndMarksFavouritesOfADownloadedPlaylist() throws Exception {
        LiveTvServer.install();
        StandInServer.start();
        // The label is what the action bar title begins with, and is_file false makes the url be
        // fetched.
        Intent intent = new Intent(App.getInstance(), ChannelsListActivity.class)
                .putExtra("is_file", false).putExtra("url", "https://iptv.example/tv.m3u").putExtra("label", "Adult TV");
        ChannelsListActivity list = Robolectric.buildActivity(ChannelsListActivity.class, intent).setup().get();
        // The loop gives up after about 20 seconds (1000 × 20 ms); each idle lets results posted
        // to the main thread land.
        for (int i = 0; i < 1000 && list.groups.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // Groups keep playlist order, and "MUSIC CHOICE" and "Music Choice" stay apart, so names
        // are compared with case; UNGROUPED CHANNELS comes last.
        assertEquals(List.of("News", "MUSIC CHOICE", "Sports", "Kids", "Music Choice", "Adult", "UNGROUPED CHANNELS"), list.groups);
        // Before any group is tapped, the first group's channels are shown.
        assertEquals(List.of("World News 24", "City News", "Business Today", "Weather Now"), names(list));

        ListView groups = list.findViewById(R.id.listview);
        // Position 2 is Sports; the title takes the form "label, group: N Channels".
        groups.performItemClick(null, 2, 2);
        assertEquals("Adult TV, Sports: 4 Channels", list.getSupportActionBar().getTitle());
        ((EditText) list.findViewById(R.id.search_input)).setText("GOAL");
        assertEquals(List.of("Goal TV"), names(list));

        RecyclerView channels = list.findViewById(R.id.recyclerview);
        // The 100 ms idle lets the RecyclerView lay out its rows before getChildAt(0) reads the
        // first one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // A long press on the only row left marks Goal TV as a favourite.
        channels.getChildAt(0).performLongClick();
        ((EditText) list.findViewById(R.id.search_input)).setText("");
        // With the search cleared, the favourites menu must narrow the group to the one marked
        // channel.
        shadowOf(list).clickMenuItem(R.id.action_favorites_channels_list);
        assertEquals(List.of("Goal TV"), names(list));
        channels.getChildAt(0).performClick();
        Intent player = shadowOf(list).getNextStartedActivity();
        assertEquals("Goal TV", player.getStringExtra("title_simple"));

        // The notice shows only after time passes on the main looper, so 5 seconds are run before
        // the dialog is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        AlertDialog warning = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(list.getString(R.string.please_nsfk_notice), ((TextView) warning.findViewById(android.R.id.message)).getText().toString());
        // Confirming opens SettingsActivity and sets nsfk_warning_shown, so the notice counts as
        // seen.
        warning.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(SettingsActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
        assertTrue(App.getInstance().prefs.getBoolean("nsfk_warning_shown", false));
    }

    @Test
    public void theCleanScanChecksEveryChannelOfTheGroupAndKeepsThoseThatPlay() throws Exception {
        LiveTvServer.install();
        StandInServer.start();
        // Even indexes get an IOException and odd ones a 60-second stream, so only Goal TV and
        // Motor Racing should stay.
        String[] sports = {"sports-one", "goal-tv", "tennis-live", "motor-racing"}; // dead, live, dead, live
        for (int i = 0; i < sports.length; i++) {
            // ShadowMediaPlayer matches on the DataSource, so this URI must be exactly the one the
            // scan plays for each channel.
            DataSource stream = DataSource.toDataSource(App.getInstance(), Uri.parse("http://streams.iptv.example/live/" + sports[i] + ".m3u8"));
            if (i % 2 == 0) ShadowMediaPlayer.addException(stream, new IOException("offline"));
            else ShadowMediaPlayer.addMediaInfo(stream, new ShadowMediaPlayer.MediaInfo(60000, 0));
        }
        Intent intent = new Intent(App.getInstance(), ChannelsListActivity.class).putExtra("url", "https://iptv.example/tv.m3u").putExtra("label", "TV");
        ChannelsListActivity list = Robolectric.buildActivity(ChannelsListActivity.class, intent).setup().get();
        for (int i = 0; i < 1000 && list.groups.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        ((ListView) list.findViewById(R.id.listview)).performItemClick(null, 2, 2);
        // The clean action asks for confirmation first; the positive button starts the scan.
        shadowOf(list).clickMenuItem(R.id.action_clean_channels);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The loading dialog stays up for as long as the scan runs, so the test polls until it
        // closes.
        for (int i = 0; i < 1000 && list.loadingDialog.isShowing(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals(List.of("Goal TV", "Motor Racing"), names(list));
        // The title's count drops from 4 to 2 along with the list.
        assertEquals("TV, Sports: 2 Channels", list.getSupportActionBar().getTitle());
    }

    @Test
    public void aShortPlaylistIsListedNotFailed() throws Exception {
        LiveTvServer.install();
        StandInServer.start();
        Intent intent = new Intent(App.getInstance(), ChannelsListActivity.class).putExtra("url", "https://iptv.example/short.m3u").putExtra("label", "TV");
        ChannelsListActivity list = Robolectric.buildActivity(ChannelsListActivity.class, intent).setup().get();
        for (int i = 0; i < 1000 && list.groups.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // A playlist with only two groups still loads, and the last of them is UNGROUPED CHANNELS.
        assertEquals(List.of("News", "UNGROUPED CHANNELS"), list.groups);
        assertEquals(List.of("World News 24", "City News"), names(list));
    }

    private static List<String> names(ChannelsListActivity list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.visibleChannels.size(); i++) names.add(list.visibleChannels.get(i).name);
        return names;
    }
}
