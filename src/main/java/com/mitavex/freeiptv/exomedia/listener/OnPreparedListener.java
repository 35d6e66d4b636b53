package com.mitavex.freeiptv.exomedia.listener;

/**
 * Told when a VideoView's media is ready to play.
 */
public interface OnPreparedListener {

    void onPrepared();
}
