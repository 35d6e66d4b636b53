package com.mitavex.freeiptv.models;

import java.util.ArrayList;

public class Season {


    public String title;
    public String key;

    public String imageUrl;
    /** The source server of the episodes, as their serverId. */
    public String serverId;
    public ArrayList<Episode> episodes = new ArrayList<>();

    @Override
    public String toString() {
        return title;
    }
}
