package com.belbelix.androidsdk;

/**
 * States a VideoPlayer reports to its VideoPlayerStateListener.
 */
public enum VideoPlayerState {
    LOADING, PLAYING, PAUSED, ENDED
}
