package com.mitavex.freeiptv.models;

/**
 * A media id found on a source page, with its server and title.
 */
public class MediaItem {

    public String id;
    public String server;
    public String title;
}
