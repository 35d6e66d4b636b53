package com.comcast.viper.hlsparserj;

import com.comcast.viper.hlsparserj.tags.UnparsedTag;

import java.util.ArrayList;

/**
 * Stand-in for hlsparserj's PlaylistFactory (the library is not served): parses an M3U / M3U8
 * playlist's text into its tags. Each "#..." line is a tag; a line that is not a tag is the URI of
 * the last media tag (#EXTINF, #EXT-X-STREAM-INF) before it, as "#EXTINF:-1 group-title=\"News\",News One"
 * is followed by its stream's URL, option tags such as #EXTVLCOPT possibly in between.
 */
public final class PlaylistFactory {

    private PlaylistFactory() {
    }

    public static Playlist parsePlaylist(PlaylistVersion version, String playlist) {
        ArrayList<UnparsedTag> tags = new ArrayList<>();
        UnparsedTag media = null;
        for (String line : playlist.split("\r\n|\r|\n")) {
            line = line.trim();
            if (line.startsWith("#")) {
                UnparsedTag tag = new UnparsedTag(line);
                tags.add(tag);
                if (line.startsWith("#EXTINF") || line.startsWith("#EXT-X-STREAM-INF")) media = tag;
            } else if (!line.isEmpty() && media != null) {
                media.setURI(line);
                media = null;
            }
        }
        return new Playlist(tags);
    }
}
