package com.mitavex.freeiptv.models;

/**
 * A stream found for a title: its URL and the label shown for it (quality, host). Two sources with
 * the same URL are the same source, so a list keeps each URL once.
 */
public class VideoSource {

    public String url;
    public CharSequence label;
    public boolean debrid;
    public boolean direct;
    public boolean isEmbed;
    public boolean resolved;
    public boolean selected;
    public boolean highlighted;

    @Override
    public boolean equals(Object o) {
        return o instanceof VideoSource && url != null && url.equals(((VideoSource) o).url);
    }

    @Override
    public int hashCode() {
        return url == null ? 0 : url.hashCode();
    }
}
