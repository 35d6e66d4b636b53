package com.mitavex.freeiptv.exomedia.core.video.scale;

/**
 * How a VideoView fits the video into its bounds: filled and cropped, fitted whole, or at the video's
 * own size.
 */
public enum ScaleType {
    CENTER_CROP, FIT_CENTER, NONE
}
