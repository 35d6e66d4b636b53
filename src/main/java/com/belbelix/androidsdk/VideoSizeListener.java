package com.belbelix.androidsdk;

/**
 * Width and height form an aspect ratio for resizing, so both should be non-zero.
 */
public interface VideoSizeListener {
    /**
     * video player size listener called when video dimensions are known
     */
    void onVideoSizeChanged(int width, int height);
}
