package com.mitavex.freeiptv.exomedia.a;

/**
 * Told when a VideoView's media has played to its end (the completion listener).
 */
public interface b_2 {

    void b();
}
