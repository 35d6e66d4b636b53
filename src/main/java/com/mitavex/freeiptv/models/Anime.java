package com.mitavex.freeiptv.models;

import java.io.Serializable;

/**
 * An anime title from the app's backend. The local store keeps it as a Movie.
 */
public class Anime implements Serializable {

    public String id;
    public String title;
    public String titleWithYear;
    public String url;
    public String imageUrl;
    public String plot;
    public String cast;
    public String genres;
    public String tags;
    public String rating;
    public String quality;
    public String server;
    public String status;
    public String dateAired;

    /** The anime123 source lists an anime's files, the others its episodes. */
    public boolean isFileBased() {
        return "anime123".equals(server);
    }

    public Movie toMovie() {
        Movie movie = new Movie();
        movie.setId(id);
        movie.setTitle(title);
        movie.setUrl(url);
        movie.setImageUrl(imageUrl);
        movie.setPlot(plot);
        movie.setCast(cast);
        movie.setRating(rating);
        movie.setQuality(quality);
        movie.setServer(server);
        return movie;
    }
}
