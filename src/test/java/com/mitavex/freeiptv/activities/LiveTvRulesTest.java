/*
 * Checks the live TV rules, one per test. A playlist that fails is fetched again with the other
 * scheme before an error toast is shown. A failing channel is retried before the player moves on.
 * The IPTV history reopens and forgets entries. TVHomeActivity refuses a non-web playlist address.
 * Parental control needs the passcode to be turned off. Each test builds the screen under
 * Robolectric and drives it through views, listeners or shadows, then reads the outcome from
 * toasts, started Intents, prefs or the history database.
 */
package com.mitavex.freeiptv.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.mitavex.freeiptv.App;
import com.mitavex.freeiptv.R;
import com.mitavex.freeiptv.bvp.BetterVideoPlayer;
import com.mitavex.freeiptv.models.ChannelTv;
import com.mitavex.freeiptv.models.IptvHistory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;

import standin.LiveTvServer;
import standin.StandInServer;

/** The rules the live TV jobs rest on: playlist retries, the player's retry policy, the history, the URL check, parental control. */
@RunWith(RobolectricTestRunner.class)
public class LiveTvRulesTest {

    @Test
    public void aPlaylistThatDoesNotLoadIsTriedOnceMoreWithTheOtherSchemeThenReported() throws Exception {
        LiveTvServer.install();
        StandInServer.start();
        Intent intent = new Intent(App.getInstance(), ChannelsListActivity.class).putExtra("url", "http://iptv.example/gone.txt");
        ChannelsListActivity list = Robolectric.buildActivity(ChannelsListActivity.class, intent).setup().get();
        // Polls at most 1000 rounds of 20 ms, about 20 seconds, while the loader is visible. Each
        // round idles the main looper so that results posted from the background reach the screen.
        for (int i = 0; i < 1000 && list.loader.getVisibility() == View.VISIBLE; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // The URL ends up with https although the intent gave http, which shows that the retry
        // swapped the scheme.
        assertEquals("https://iptv.example/gone.txt", list.playlistUrl);
        // Hits are recorded without the scheme, so the http attempt and the https attempt both
        // count under this string, giving 2.
        assertEquals(2, Collections.frequency(StandInServer.hits(), "GET iptv.example/gone.txt"));
        assertEquals("Failed to load Channels", ShadowToast.getTextOfLatestToast());
        assertTrue(list.groups.isEmpty());
    }

    @Test
    public void aFirstTypeChannelIsRetriedThreeTimesThenTheNextPlays() {
        ArrayList<ChannelTv> channels = new ArrayList<>();
        for (String name : new String[]{"Gone", "Live"}) {
            ChannelTv channel = new ChannelTv();
            channel.name = name;
            channel.url = "http://streams.iptv.example/" + name + ".m3u8";
            // The DataSource is built from the same URI the channel carries, so the shadow's
            // canned exception or media info applies when the player opens that URL.
            DataSource source = DataSource.toDataSource(App.getInstance(), Uri.parse(channel.url));
            if (name.equals("Gone")) ShadowMediaPlayer.addException(source, new IOException("offline"));
            else ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(60000, 0));
            channels.add(channel);
        }
        // A one-element array lets the anonymous listener count each MediaPlayer that is created.
        final int[] players = {0};
        ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
            public void onCreate(MediaPlayer mediaPlayer, ShadowMediaPlayer shadow) {
                players[0]++;
            }
        });
        Intent intent = new Intent(App.getInstance(), PlayerActivityLiveTV.class).putParcelableArrayListExtra("channels", channels);
        PlayerActivityLiveTV player = Robolectric.buildActivity(PlayerActivityLiveTV.class, intent).setup().get();
        // Advancing the main looper's clock by 7 seconds lets the delayed retries and the move to
        // the next channel run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
        BetterVideoPlayer video = player.findViewById(R.id.video_view);
        assertEquals(5, players[0]); // "Gone" four times, then "Live"
        // The failure toast names the channel that was given up, Gone.
        assertEquals("Failed to load Gone", ShadowToast.getTextOfLatestToast());
        assertEquals("Live", video.getToolbar().getTitle());
        assertTrue(video.isPlaying());
        // The failed channel stays in the list; moving on to the next channel does not remove it.
        assertEquals(2, player.channels.size());
    }

    @Test
    public void historyReopensAPlaylistAsAFileOrAUrlAndForgetsItOnALongPress() {
        // Type "1" goes with a file path and type "2" with a URL. Each name is the path's last
        // segment, giving europe.m3u and tv.m3u.
        for (String[] row : new String[][]{{"1", "/sdcard/Download/europe.m3u"}, {"2", "http://iptv.example/tv.m3u"}}) {
            IptvHistory item = new IptvHistory();
            item.type = row[0];
            item.url = row[1];
            item.name = Uri.parse(row[1]).getLastPathSegment();
            App.getInstance().historyDatabase.addIptvHistory(item);
        }
        TvHistoryActivity history = Robolectric.buildActivity(TvHistoryActivity.class).setup().get();
        // The ListView is taken as the first child of the activity's content view.
        ListView list = (ListView) ((ViewGroup) history.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(2, list.getCount());
        // Position 1 holds europe.m3u, the row added first, as the is_file extra and url asserted
        // next show.
        list.performItemClick(null, 1, 1);
        Intent opened = shadowOf(history).getNextStartedActivity();
        assertTrue(opened.getBooleanExtra("is_file", false));
        assertEquals("/sdcard/Download/europe.m3u", opened.getStringExtra("url"));
        // A long press on that same position removes europe.m3u from the database and from the
        // list, leaving tv.m3u at position 0.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1);
        assertEquals(1, App.getInstance().historyDatabase.getIptvHistory().size());
        assertEquals("tv.m3u", list.getItemAtPosition(0));
    }

    @Test
    public void aPlaylistAddressWithoutAWebSchemeIsRefused() {
        TVHomeActivity home = Robolectric.buildActivity(TVHomeActivity.class).setup().get();
        home.findViewById(R.id.add_file).performClick();
        android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.url_text)).setText("ftp://iptv.example/tv.m3u");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(home).getNextStartedActivity());
        assertEquals("url not valid", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void parentalControlIsTurnedOnWithAPasscodeAndOffOnlyWithIt() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        CheckBoxPreference parental = (CheckBoxPreference) settings.findPreference("parental_control");
        enterPasscode(settings, parental, true, "1234");
        assertTrue(parental.isChecked());
        assertEquals(1234, App.getInstance().prefs.getInt("nsfk_passcode", 0));
        // A wrong passcode, 4321 against the stored 1234, must leave parental_control true. The
        // matching 1234 in the next step turns it off.
        enterPasscode(settings, parental, false, "4321");
        assertTrue(App.getInstance().prefs.getBoolean("parental_control", false));
        enterPasscode(settings, parental, false, "1234");
        assertFalse(App.getInstance().prefs.getBoolean("parental_control", true));
    }

    /**
     * Calls the preference's change listener directly instead of clicking the checkbox. It then
     * types the code into the dialog's view, presses the positive button, and idles the main
     * looper so posted work finishes before the caller's asserts.
     */
    private static void enterPasscode(SettingsActivity settings, CheckBoxPreference parental, boolean on, String code) {
        parental.getOnPreferenceChangeListener().onPreferenceChange(parental, on);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(code);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
