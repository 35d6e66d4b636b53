package com.mitavex.freeiptv.models;

/**
 * One show on the TV schedule for a date, and a row of the schedule history.
 */
public class TVSchedule {

    public String title;
    public String link;
    public String channel;
    public String description;
    public String episodeTitle;
    public String seasonLabel;
    public String imageUrl;
    public String startTime;
    public String endTime;
}
