/*
 * Checks PlaylistFactory.parsePlaylist on a playlist that mixes CRLF and LF line endings and
 * contains a blank line and a VLC option tag. Four tags come back in order. Each raw tag is its
 * line without the ending, and a URI line is attached to the EXTINF above it, even across the
 * option tag between them.
 */
package com.comcast.viper.hlsparserj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.comcast.viper.hlsparserj.tags.UnparsedTag;

import org.junit.Test;

import java.util.List;

/** The M3U parse that the channel list rests on: tags in order, each media tag with the URI line after it. */
public class PlaylistFactoryTest {

    @Test
    public void tagsKeepTheirRawLineAndTheUriThatFollows() {
        String m3u = "#EXTM3U\r\n"
                + "#EXTINF:-1 tvg-logo=\"http://logos.example/a.png\" group-title=\"News\",News One\r\n"
                + "http://streams.example/news1.m3u8\r\n\r\n"
                + "#EXTINF:-1,Music, Live\n#EXTVLCOPT:network-caching=1000\nhttp://streams.example/music\n";
        List<UnparsedTag> tags = PlaylistFactory.parsePlaylist(PlaylistVersion.TWELVE, m3u).getTags();

        // The header, two EXTINF tags and the EXTVLCOPT tag; the blank line yields no tag.
        assertEquals(4, tags.size());
        assertNull(tags.get(0).getURI());
        assertEquals("#EXTINF:-1 tvg-logo=\"http://logos.example/a.png\" group-title=\"News\",News One", tags.get(1).getRawTag());
        assertEquals("http://streams.example/news1.m3u8", tags.get(1).getURI());
        // The comma inside the title "Music, Live" stays part of the raw tag.
        assertEquals("#EXTINF:-1,Music, Live", tags.get(2).getRawTag());
        assertEquals("http://streams.example/music", tags.get(2).getURI());
        // The option tag keeps no URI, because the URI line after it went to the EXTINF above.
        assertNull(tags.get(3).getURI());
    }
}
