package com.mitavex.freeiptv.models;

import com.mitavex.freeiptv.App;
import com.mitavex.freeiptv.R;

import java.io.Serializable;

/**
 * A title from the app's backend: a movie, a series or one of its seasons, and the cartoons and
 * anime saved through the same lists. Passed between screens as the "movie" extra and kept in the
 * local store's lists.
 */
public class Movie implements Serializable, Comparable<Movie> {

    public String season = "";
    public String year = "";

    private String id;
    private String imdbId;
    private String title;
    private String url;
    private String infoUrl;
    private String imageUrl;
    private String cast;
    private String plot;
    private String rating;
    private String quality;
    /** "" until a source sets it: the lists compare it without a null check. */
    private String server = "";
    private String serverNumber;
    private boolean nsfk;
    private boolean watched;
    private boolean series;
    private String token;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getImdbId() {
        return imdbId;
    }

    public void setImdbId(String imdbId) {
        this.imdbId = imdbId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getInfoUrl() {
        return infoUrl;
    }

    public void setInfoUrl(String infoUrl) {
        this.infoUrl = infoUrl;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getCast() {
        return cast;
    }

    public void setCast(String cast) {
        this.cast = cast;
    }

    public String getPlot() {
        return plot;
    }

    public void setPlot(String plot) {
        this.plot = plot;
    }

    public String getRating() {
        return rating;
    }

    public void setRating(String rating) {
        this.rating = rating;
    }

    public String getQuality() {
        return quality;
    }

    public void setQuality(String quality) {
        this.quality = quality;
    }

    /** The source tag, such as "is_movies", "solar_st_series" or "xmovies_new". */
    public String getServer() {
        return server;
    }

    public void setServer(String server) {
        this.server = server;
        updateDerivedFields();
    }

    public String getServerNumber() {
        return serverNumber;
    }

    public boolean isNsfk() {
        return nsfk;
    }

    public void setNsfk(boolean nsfk) {
        this.nsfk = nsfk;
    }

    public boolean isWatched() {
        return watched;
    }

    /** The last episode opened of this title, as App.loadCartoon keeps it (under url + "episode"); "" before any. */
    public String getLastEpisode() {
        String episode = App.getInstance().prefs.getString(url + "episode", "");
        return episode.isEmpty() ? "" : App.getInstance().getString(R.string.last_episode_watched_mess) + episode;
    }

    public boolean isSeries() {
        return series;
    }

    /** The source site's token for this title's links, as the series pages found it. */
    public void setToken(String token) {
        this.token = token;
    }

    /** The season a series title stands for. */
    public String getSeasonNumber() {
        return season;
    }

    /** Set once App.checkInOnPlay has checked this title in on Trakt. */
    public boolean checkedIn;

    public boolean hasBeenCheckedIn() {
        return checkedIn;
    }

    /** After a row is read back: the season and year that the row left empty read as "". */
    public void restoreState() {
        if (season == null) season = "";
        if (year == null) year = "";
    }

    /** Series or not, from the source tag: every series source's tag names "series". */
    public void updateDerivedFields() {
        series = server != null && server.contains("series");
    }

    public Cartoon toCartoon() {
        Cartoon cartoon = new Cartoon();
        cartoon.title = title;
        cartoon.url = url;
        cartoon.imageUrl = imageUrl;
        cartoon.plot = plot;
        cartoon.genres = cast;
        cartoon.season = season;
        cartoon.year = year;
        cartoon.server = server;
        return cartoon;
    }

    public Anime toAnime() {
        Anime anime = new Anime();
        anime.id = id;
        anime.title = title;
        anime.url = url;
        anime.imageUrl = imageUrl;
        anime.plot = plot;
        anime.cast = cast;
        anime.rating = rating;
        anime.quality = quality;
        anime.server = server;
        return anime;
    }

    /** Seasons sort by their number, "Season 2" before "Season 10"; one without a number comes first. */
    @Override
    public int compareTo(Movie other) {
        return Long.compare(seasonNumber(season), seasonNumber(other.season));
    }

    private static long seasonNumber(String season) {
        String digits = season == null ? "" : season.replaceAll("\\D", "");
        return digits.isEmpty() || digits.length() > 18 ? 0 : Long.parseLong(digits);
    }

    // ---- the launcher ----

    /** The page name in the title's url (its last part, without ".html"), as the site's poster files are named. */
    public String getSlug() {
        String last = url == null ? "" : url.replaceFirst("/+$", "");
        return last.substring(last.lastIndexOf('/') + 1).replaceFirst("\\.html?$", "");
    }

    /** An anime or a cartoon, by its source tag; the launcher opens them on their own screens. */
    public boolean isAnime() {
        return server != null && server.contains("anime");
    }

    public boolean isCartoon() {
        return server != null && server.contains("cartoon");
    }
}
