package com.belbelix.androidsdk;

/**
 * VideoPlaybackController stores each state and forwards LOADING to its loading listener.
 */
public interface VideoPlayerStateListener {
    /**
     * video player state listener
     */
    void onPlayerStateChanged(VideoPlayerState state);

}
