package com.mitavex.freeiptv.helpers;

import com.mitavex.freeiptv.models.Subtitle;

/**
 * An EventBus message to the players: the subtitle they asked for is being served.
 */
public class PlayerAction {

    public enum Action {SUB_READY}

    public Action action;
    public Subtitle subtitle;
}
