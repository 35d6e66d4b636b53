package com.mitavex.freeiptv.models;

/**
 * A playlist the user opened on the Live TV home: its name, URL or file path, and type
 * ("1" a file, "2" a URL).
 */
public class IptvHistory {

    public String name;
    public String url;
    public String type;
}
