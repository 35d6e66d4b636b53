package com.comcast.viper.hlsparserj;

import com.comcast.viper.hlsparserj.tags.UnparsedTag;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for hlsparserj's parsed playlist (the library is not served): its tags in playlist order.
 */
public class Playlist {

    private final ArrayList<UnparsedTag> tags;

    Playlist(ArrayList<UnparsedTag> tags) {
        this.tags = tags;
    }

    public List<UnparsedTag> getTags() {
        return tags;
    }
}
