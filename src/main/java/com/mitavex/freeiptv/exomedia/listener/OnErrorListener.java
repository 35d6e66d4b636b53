package com.mitavex.freeiptv.exomedia.listener;

/**
 * Told when a VideoView's media can't be opened or played. Returns whether the error was handled.
 */
public interface OnErrorListener {

    boolean onError(Exception e);
}
