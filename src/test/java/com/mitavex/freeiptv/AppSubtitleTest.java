/*
 * Writes an SRT file encoded in ISO-8859-1 with CRLF line endings to the cache dir and converts it
 * with convertSrtToVtt. The returned path must name Film.vtt. The output holds a WEBVTT header and
 * LF endings, dots in place of commas in the timing lines, and the cue text and its bytes
 * unchanged. A missing input file gives null.
 */
package com.mitavex.freeiptv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** SRT to WebVTT for the cast device: timing commas become dots, text and encoding stay. */
@RunWith(RobolectricTestRunner.class)
public class AppSubtitleTest {

    @Test
    public void convertsSrtToVttAndAnswersNullForAMissingFile() throws Exception {
        File srt = new File(App.getInstance().getCacheDir(), "Film.SRT");
        // Latin-1 bytes make Ç a single byte, and the output is read back in the same charset to
        // check it was kept.
        Files.write(srt.toPath(), "1\r\n00:00:01,000 --> 00:00:02,500\r\nÇa va, oui\r\n\r\n2\r\n00:01:00,250 --> 00:01:02,000\r\nBye\r\n"
                .getBytes(StandardCharsets.ISO_8859_1));

        String vtt = App.getInstance().convertSrtToVtt(srt.getPath());

        assertEquals("Film.vtt", new File(vtt).getName());
        // The comma in "Ça va, oui" stays; only the timing commas become dots, and each cue ends
        // with a blank line.
        assertEquals("WEBVTT\n\n1\n00:00:01.000 --> 00:00:02.500\nÇa va, oui\n\n2\n00:01:00.250 --> 00:01:02.000\nBye\n\n",
                new String(Files.readAllBytes(new File(vtt).toPath()), StandardCharsets.ISO_8859_1));
        // A file that does not exist gives null.
        assertNull(App.getInstance().convertSrtToVtt(new File(srt.getParent(), "none.srt").getPath()));
    }
}
