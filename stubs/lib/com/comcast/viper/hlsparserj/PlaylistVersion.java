package com.comcast.viper.hlsparserj;

/**
 * Stand-in for hlsparserj's PlaylistVersion (the library is not served): the playlist format version
 * that PlaylistFactory parses for.
 */
public enum PlaylistVersion {
    TWELVE
}
