/*
 * Holds one playable stream's server, URL, quality and subtitle URL, each defaulting to an empty
 * string.
 */
package com.mitavex.freeiptv.models;

public class MovieSource {

    public String server = "";
    public String url = "";
    public String quality = "";
    public String subtitleUrl = "";

    public MovieSource() {
    }
}
