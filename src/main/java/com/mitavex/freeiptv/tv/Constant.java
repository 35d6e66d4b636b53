package com.mitavex.freeiptv.tv;

/**
 * Addresses of the live TV channel feed (JSON): its categories, a category's channels (the
 * category id follows), and the base of the channels' thumbnails. The first commit doesn't give
 * them: stand-in hosts, reached by the hosts setting.
 */
public class Constant {

    public static final String SERVER_URL = "https://livetv.example/";
    public static final String CATEGORIES_URL = SERVER_URL + "categories.json";
    public static final String CATEGORY_CHANNELS_URL = SERVER_URL + "channels.json?cat_id=";
    public static final String IMAGE_BASE_URL = SERVER_URL + "images/";
}
