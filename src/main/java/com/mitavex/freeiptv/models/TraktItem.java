package com.mitavex.freeiptv.models;

import com.mitavex.freeiptv.helpers.Constants;

/**
 * An entry of one of the user's Trakt lists (collection, history, watchlist).
 */
public class TraktItem {

    public enum TraktMediaType {MOVIE, SHOW, EPISODE}

    public TraktMediaType mediaType;
    public Constants.TraktMediaSourceType sourceType;
    public String imdbId;
    public String url;

    private String title;
    private String plot;
    private String imageUrl;
    private String date;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getPlot() {
        return plot;
    }

    public void setOverview(String plot) {
        this.plot = plot;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    /** The poster's address. */
    public void setPoster(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getDate() {
        return date;
    }

    /** When the item was last changed on Trakt, as text. */
    public void setUpdatedAt(String date) {
        this.date = date;
    }
}
