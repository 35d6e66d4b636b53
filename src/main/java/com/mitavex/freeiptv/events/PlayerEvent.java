package com.mitavex.freeiptv.events;

import com.mitavex.freeiptv.models.ChannelTv;

/**
 * An EventBus message from a player: what happened to the stream, and the channel that played.
 */
public class PlayerEvent {

    public enum ACTION {PREPARED, COMPLETED, ERROR, EPISODE_FAILED}

    public ACTION action;
    public ChannelTv channel;
}
