package com.belbelix.vastparser;

/**
 * VAST tracking event names, as they stand in a TrackingEvents element's event attribute.
 */
public enum VideoEvents {
    creativeView,
    start,
    midpoint,
    complete,
    fullscreen,
    pause,
    resume,
    mute,
    unmute
}
