package com.mitavex.freeiptv.events;

import com.mitavex.freeiptv.models.VideoSource;

import java.util.ArrayList;

/**
 * An EventBus message carrying streams found for the title on screen.
 */
public class VideoSourcesEvent {

    public ArrayList<VideoSource> sources = new ArrayList<>();
}
