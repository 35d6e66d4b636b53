package com.mitavex.freeiptv.helpers;

public class Constants {

    /** Which of the user's Trakt lists an item comes from. */
    public enum TraktMediaSourceType {COLLECTION, HISTORY, WATCHLIST}
}
