package com.mitavex.freeiptv.helpers;

import com.mitavex.freeiptv.models.Subtitle;

/**
 * An EventBus message to the cast web server: serve a movie file, serve a subtitle, or stop serving
 * the subtitle.
 */
public class CastAction {

    public enum Action {PLAY_MOVIE, SERVE_SUB, CLEAR_SUB_URL}

    public Action action;
    public String url;
    public String encoding;
    public Subtitle subtitle;
}
