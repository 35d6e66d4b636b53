/*
 * Stores one received push notification's title, message, linked Movie, URL and type. The receive
 * time is kept as a millisecond string, which getTimeAgo turns into relative text for display.
 */
package com.mitavex.freeiptv.models;

import android.text.format.DateUtils;

public class NotificationRecord {


    private String title;
    private String message;
    private Movie movie;
    private String timestamp;
    public String type;
    private String url;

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

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Movie getMovie() {
        return movie;
    }

    public void setMovie(Movie movie) {
        this.movie = movie;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public String getTimeAgo(){
        // The timestamp must be a decimal epoch-millisecond string, as GMSService stores from
        // System.currentTimeMillis(). A null or non-numeric value makes parseLong throw
        // NumberFormatException.
        long timeMilli = Long.parseLong(timestamp);
        // Second resolution lets a record that is 30 seconds old read in seconds rather than being
        // rounded up to minutes.
        return DateUtils.getRelativeTimeSpanString(timeMilli, System.currentTimeMillis(), DateUtils.SECOND_IN_MILLIS).toString();
    }
}
