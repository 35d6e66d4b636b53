package com.mitavex.freeiptv.models;

/**
 * A subtitle file found for a title: where it is, its language and format.
 */
public class Subtitle {

    public String key;
    public String name;
    public String language;
    public String format;
    public String url;
}
