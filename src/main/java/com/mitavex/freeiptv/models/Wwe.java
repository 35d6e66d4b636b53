package com.mitavex.freeiptv.models;

/**
 * A WWE show from the search, and a row of the WWE history.
 */
public class Wwe {

    public String title;
    public String url;
    public String imageUrl;
}
