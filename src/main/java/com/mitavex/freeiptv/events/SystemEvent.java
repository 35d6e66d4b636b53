package com.mitavex.freeiptv.events;

/**
 * An EventBus message between the app's parts: Real-Debrid links are loading or done, or the live TV
 * channel list is to be hidden.
 */
public class SystemEvent {

    public enum ACTION {STOP_LOADING_RD, DONE_LOADING_RD, HIDE_CHANNEL_LIST}

    public ACTION action;
}
