package com.belbelix.androidsdk;

/**
 * Receives true while the player is LOADING and false on any other state.
 */
public interface VideoLoadingListener {
    /**
     * Callback on video player loading state change
     */
    void onLoadingChanged(boolean loading);
}
