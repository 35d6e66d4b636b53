package com.mitavex.freeiptv.models;

/**
 * A news or trailer entry of the news tabs.
 */
public class NewsItem {

    public int type;
    public String title;
    public String text;
    public String fullText;
    public String url;
    public String imageUrl;
}
