package com.mitavex.freeiptv.models;

import java.io.Serializable;

/**
 * A cartoon from the app's backend. The local store keeps it as a Movie (genres in the cast column).
 */
public class Cartoon implements Serializable {

    public String title;
    public String url;
    public String imageUrl;
    public String plot;
    public String genres;
    public String season;
    public String year;
    public String server;

    public Movie toMovie() {
        Movie movie = new Movie();
        movie.setTitle(title);
        movie.setUrl(url);
        movie.setImageUrl(imageUrl);
        movie.setPlot(plot);
        movie.setCast(genres);
        movie.season = season;
        movie.year = year;
        movie.setServer(server);
        return movie;
    }
}
