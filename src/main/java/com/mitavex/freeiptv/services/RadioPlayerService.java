/*
 * Plays radio and audio station streams in a background service using an off-screen VideoView. A
 * ChannelTv posted on EventBus sets the current channel and opens its URL. The player's prepared,
 * completion and error callbacks are republished as PlayerEvents tagged with that channel, and
 * playback starts once preparation finishes. The service registers on the bus in onCreate,
 * unregisters in onDestroy, and cannot be bound.
 */
package com.mitavex.freeiptv.services;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;

import com.mitavex.freeiptv.events.PlayerEvent;
import com.mitavex.freeiptv.exomedia.listener.OnCompletionListener;
import com.mitavex.freeiptv.exomedia.listener.OnErrorListener;
import com.mitavex.freeiptv.exomedia.listener.OnPreparedListener;
import com.mitavex.freeiptv.exomedia.ui.widget.VideoView;
import com.mitavex.freeiptv.models.ChannelTv;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Background Service to handle IPTV radio and audio stations
 */
public class RadioPlayerService extends Service implements OnCompletionListener, OnErrorListener, OnPreparedListener {

    ArrayList<ChannelTv> channels = new ArrayList<>();
    VideoView player;
    /**
     * The channel attached to every PlayerEvent. It is null until the first ChannelTv arrives.
     */
    ChannelTv channel;
    @Override
    public void onCreate() {
        player = new VideoView(this);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        player.stopPlayback();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding throws, so this service must be started rather than bound.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    /** Plays a station: its stream is opened, and the player's events are posted as PlayerEvents. */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(ChannelTv channel) {
        this.channel = channel;
        // Only the source is set here. Playback itself begins in onPrepared.
        player.setVideoURI(Uri.parse(channel.url));
    }

    @Override
    public void onCompletion() {
        PlayerEvent event = new PlayerEvent();
        event.channel = channel;
        event.action = PlayerEvent.ACTION.COMPLETED;
        EventBus.getDefault().post(event);
    }

    @Override
    public void onPrepared() {
        PlayerEvent event = new PlayerEvent();
        event.channel = channel;
        event.action = PlayerEvent.ACTION.PREPARED;
        EventBus.getDefault().post(event);
        // Start waits for this callback because the stream cannot play before preparation
        // completes. PREPARED is posted first, then playback begins.
        player.start();
    }

    @Override
    public boolean onError(Exception e) {
        PlayerEvent event = new PlayerEvent();
        event.channel = channel;
        event.action = PlayerEvent.ACTION.ERROR;
        EventBus.getDefault().post(event);
        return false;
    }
}
