package com.mitavex.freeiptv.exomedia.listener;

/**
 * Told when a VideoView's media has played to its end (the completion listener).
 */
public interface OnCompletionListener {

    void onCompletion();
}
