/*
 * Builds the live player on three channels and makes the first one's stream throw on load. After
 * one simulated second it checks that the failing channel was removed from the activity's list and
 * the next one is playing, with its name in the toolbar.
 */
package com.mitavex.freeiptv.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.mitavex.freeiptv.App;
import com.mitavex.freeiptv.R;
import com.mitavex.freeiptv.bvp.BetterVideoPlayer;
import com.mitavex.freeiptv.models.ChannelTv;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;

/** The live player plays the chosen channel; one that fails is dropped and the next one plays. */
@RunWith(RobolectricTestRunner.class)
public class PlayerActivityLiveTVTest {

    @Test
    public void dropsAChannelThatFailsAndPlaysTheNext() {
        ArrayList<ChannelTv> channels = new ArrayList<>();
        channels.add(channel("Gone TV", "http://streams.iptv.example/live/gone.m3u8", null));
        channels.add(channel("Sports One", "http://streams.iptv.example/live/sports-one.m3u8", new ShadowMediaPlayer.MediaInfo(60000, 0)));
        channels.add(channel("Goal TV", "http://streams.iptv.example/live/goal-tv.m3u8", new ShadowMediaPlayer.MediaInfo(60000, 0)));
        Intent intent = new Intent(App.getInstance(), PlayerActivityLiveTV.class)
                .putParcelableArrayListExtra("channels", channels).putExtra("index", 0).putExtra("type", "");
        PlayerActivityLiveTV player = Robolectric.buildActivity(PlayerActivityLiveTV.class, intent).setup().get();
        // One second of virtual time lets the failed load, the drop and the start of the next
        // channel run on the main looper.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        BetterVideoPlayer video = player.findViewById(R.id.video_view);
        // Three channels minus the dropped one leaves 2. The former index 1 has moved to 0, which
        // is why its worked flag is checked at index 0.
        assertEquals(2, player.channels.size());
        assertEquals("Sports One", video.getToolbar().getTitle());
        assertTrue(video.isPlaying());
        assertTrue(player.channels.get(0).worked);
    }

    /**
     * Registers with the media player shadow what this URL yields: media info with a 60000 ms
     * duration when media is given, otherwise an IOException on load. Only the name and URL go
     * into the new channel.
     */
    private static ChannelTv channel(String name, String url, ShadowMediaPlayer.MediaInfo media) {
        DataSource source = DataSource.toDataSource(App.getInstance(), Uri.parse(url));
        if (media != null) ShadowMediaPlayer.addMediaInfo(source, media);
        else ShadowMediaPlayer.addException(source, new IOException("offline"));
        ChannelTv channel = new ChannelTv();
        channel.name = name;
        channel.url = url;
        return channel;
    }
}
