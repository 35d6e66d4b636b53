package com.mitavex.freeiptv.models;

/**
 * A colour the user can pick, as a colour resource.
 */
public class ColorItem {

    public int colorRes;
    public boolean selected;
}
