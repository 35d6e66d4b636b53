/*
 * Plays radio stations by posting ChannelTv objects on EventBus's default bus and records the
 * PlayerEvent posts that RadioPlayerService sends back, as "action name" strings.
 * ShadowMediaPlayer is primed first: one address plays for 1000 ms and the other throws an
 * IOException when set as the source. Idling the main looper moves playback forward, so a played
 * station gives PREPARED then COMPLETED and the failing one gives ERROR. After the service is
 * destroyed, a further post must add no events.
 */
package com.mitavex.freeiptv.services;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.mitavex.freeiptv.events.PlayerEvent;
import com.mitavex.freeiptv.models.ChannelTv;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The radio service plays a station and posts its player's events. */
@RunWith(RobolectricTestRunner.class)
public class RadioPlayerServiceTest {

    public static class Events {
        final List<String> seen = new ArrayList<>();

        @Subscribe
        public void on(PlayerEvent event) {
            seen.add(event.action + " " + event.channel.name);
        }
    }

    @Test
    public void postsPreparedCompletedAndErrorForTheStationsItPlays() {
        // MediaInfo(1000, 0): a 1000 ms duration with no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://radio.example/live.mp3"),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://radio.example/gone.mp3"), new IOException("gone"));
        ServiceController<RadioPlayerService> service = Robolectric.buildService(RadioPlayerService.class).create();
        Events events = new Events();
        EventBus.getDefault().register(events);
        try {
            EventBus.getDefault().post(station("Live", "http://radio.example/live.mp3"));
            // Idling two seconds runs past the 1000 ms of playback, so both PREPARED and COMPLETED
            // arrive.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            EventBus.getDefault().post(station("Gone", "http://radio.example/gone.mp3"));
            // The failure comes when the source is set, so plain idling is enough for ERROR.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(List.of("PREPARED Live", "COMPLETED Live", "ERROR Gone"), events.seen);

            // A stopped service plays nothing more.
            service.destroy();
            EventBus.getDefault().post(station("Live", "http://radio.example/live.mp3"));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            // Still 3: the destroyed service neither played the station nor posted anything.
            assertEquals(3, events.seen.size());
        } finally {
            // The default bus is shared with other tests, so the subscriber is removed even if an
            // assertion fails.
            EventBus.getDefault().unregister(events);
        }
    }

    private static ChannelTv station(String name, String url) {
        ChannelTv channel = new ChannelTv();
        channel.name = name;
        channel.url = url;
        return channel;
    }
}
