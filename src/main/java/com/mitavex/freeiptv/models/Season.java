package com.mitavex.freeiptv.models;

import java.util.ArrayList;

public class Season {


    public String title;
    public String key;

    public String imageUrl;
    public ArrayList<Episode> episodes = new ArrayList<>();

    @Override
    public String toString() {
        return title;
    }
}
