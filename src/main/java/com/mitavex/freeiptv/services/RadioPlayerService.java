package com.mitavex.freeiptv.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.mitavex.freeiptv.events.PlayerEvent;
import com.mitavex.freeiptv.exomedia.a.b_2;
import com.mitavex.freeiptv.exomedia.a.c;
import com.mitavex.freeiptv.exomedia.a.d;
import com.mitavex.freeiptv.exomedia.ui.widget.VideoView;
import com.mitavex.freeiptv.models.ChannelTv;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;

/**
 * Background Service to handle IPTV radio and audio stations
 */
public class RadioPlayerService extends Service implements b_2, c, d {

    ArrayList<ChannelTv> channels = new ArrayList<>();
    VideoView player;
    ChannelTv channel;
    public RadioPlayerService() {
        player = new VideoView(this);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        EventBus.getDefault().register(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void b() {
        PlayerEvent event = new PlayerEvent();
        event.channel = channel;
        event.action = PlayerEvent.ACTION.COMPLETED;
        EventBus.getDefault().post(event);
    }

    @Override
    public void a() {
        PlayerEvent event = new PlayerEvent();
        event.channel = channel;
        event.action = PlayerEvent.ACTION.PREPARED;
        EventBus.getDefault().post(event);
        player.e();
    }

    @Override
    public boolean a(Exception e) {
        PlayerEvent event = new PlayerEvent();
        event.channel = channel;
        event.action = PlayerEvent.ACTION.ERROR;
        EventBus.getDefault().post(event);
        return false;
    }
}
