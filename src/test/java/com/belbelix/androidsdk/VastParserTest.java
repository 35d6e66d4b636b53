/*
 * Parses VAST tags written to a temporary folder, so each tag is a file URI that the parser reads
 * like a remote one. wrapperTo copies the wrapper.xml resource with NEXT replaced by the next
 * file's URI, which chains wrappers to an in-line ad. The tests check that a followed chain
 * combines the in-line ad's fields with every level's tracking and error URLs, the wrapper's
 * first. They also check that failures carry an ErrorCodes value. Parse failures come as
 * TrackException with the error URLs collected so far, and document rule failures as
 * BelbelixVastValidationException from validate.
 */
package com.belbelix.androidsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.belbelix.vastparser.BelbelixVastValidationException;
import com.belbelix.vastparser.ErrorCodes;
import com.belbelix.vastparser.VastDocument;
import com.belbelix.vastparser.VastParser;
import com.belbelix.vastparser.model.MediaFile;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Scanner;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The SDK's parse of a VAST tag (VastParseAndVideoDownloadTask), against VAST files on disk. */
@RunWith(RobolectricTestRunner.class)
public class VastParserTest {

    /**
     * The accepted MIME types, given both to the parser and to validate.
     */
    private static final List<String> TYPES = Arrays.asList("video/mp4", "video/webm");

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private String file(String name, String text) throws Exception {
        File f = folder.newFile(name);
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        // Returns a file: URI, which the parser reads in place of a network address.
        return f.toURI().toString();
    }

    private String resource(String name) {
        InputStream in = getClass().getResourceAsStream("/vast/" + name);
        // The \\A delimiter matches only at the start of the input, so next() returns the whole
        // resource as one string.
        return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
    }

    private String wrapperTo(String name, String next) throws Exception {
        // String.replace changes every NEXT in the copy, not only the first.
        return file(name, resource("wrapper.xml").replace("NEXT", next));
    }

    @Test
    public void wrapperIsFollowedToTheInLineAd() throws Exception {
        // The in-line file is written first, because the wrapper's text needs its URI.
        String tag = wrapperTo("wrapper.xml", file("inline.xml", resource("inline.xml")));

        // The first argument is the wrapper limit; 3 is more than the single wrapper in this
        // chain.
        VastDocument document = new VastParser(3, TYPES).parse(tag);
        document.validate(TYPES);

        assertEquals("Ocean Trailer", document.getTitle());
        assertEquals("A short clip", document.getDescription());
        assertEquals("cr-42", document.getCreativeId());
        assertEquals(15500, document.getExpiresAt());
        assertEquals("http://ads.test/landing", document.getClickThroughUrl());
        List<String> supported = new ArrayList<>();
        for (MediaFile media : document.getMediaFiles()) {
            if (VastDocument.isSupported(media, TYPES)) {
                supported.add(media.toString());
            }
        }
        assertEquals(3, document.getMediaFiles().size());
        // Only one of the three media files has a type in TYPES.
        assertEquals(Collections.singletonList("video/mp4-1280x720@900"), supported);
        // Impression URLs come before start events, and within each group the wrapper's URL comes
        // before the in-line one.
        assertEquals(Arrays.asList("http://ads.test/imp/wrapper", "http://ads.test/imp/inline",
                "http://ads.test/wrapper-start", "http://ads.test/start"), document.getStartTrackingUrls());
        assertEquals(Collections.singletonList("http://ads.test/mid"), document.getMidTrackingUrls());
        assertEquals(Collections.singletonList("http://ads.test/complete"), document.getEndTrackingUrls());
        assertEquals(Collections.singletonList("http://ads.test/p5"),
                document.getEventTrackingUrls().get("progress_00:00:05"));
        assertEquals(Arrays.asList("http://ads.test/wrapper-click", "http://ads.test/click"),
                new ArrayList<>(document.getClickTrackingUrls()));
        assertEquals(1, document.getCompanionAds().size());
        assertTrue(document.getCompanionAds().get(0).isImage());
        assertEquals("http://ads.test/banner.png", document.getCompanionAds().get(0).getResourceUrl());
        // withErrorCode gives each error URL the code for this constant, 403, with the wrapper's
        // URL first.
        assertEquals(Arrays.asList("http://ads.test/error?code=403&from=wrapper",
                        "http://ads.test/error?code=403&from=inline"),
                ErrorCodes.withErrorCode(document.getErrorUrls(), ErrorCodes.NOT_FOUND_SUPPORTED_MEDIA_FILE));
    }

    @Test
    public void anInvalidDocumentGivesTheParsersValidationError() throws Exception {
        // An empty VAST behind a wrapper fails inside parse with NO_ADS, code 303. Only the
        // wrapper's error URL is reported, since the empty file has none.
        String tag = wrapperTo("wrapper.xml", file("empty.xml", "<VAST version=\"3.0\"></VAST>"));
        try {
            new VastParser(3, TYPES).parse(tag);
            fail();
        } catch (TrackException e) {
            assertEquals(ErrorCodes.NO_ADS, e.errorCode);
            assertEquals(Collections.singletonList("http://ads.test/error?code=303&from=wrapper"), e.errors);
        }
    }

    @Test
    public void chainAndDocumentRules() throws Exception {
        // More wrappers than maxRedirections: the limit's code, every wrapper's error URL.
        String inline = file("inline.xml", resource("inline.xml"));
        // Two wrappers against a limit of 1: the parse fails with WRAPPER_LIMIT and reports both
        // wrappers' error URLs.
        String tag = wrapperTo("w1.xml", wrapperTo("w2.xml", inline));
        try {
            new VastParser(1, TYPES).parse(tag);
            fail();
        } catch (TrackException e) {
            assertEquals(ErrorCodes.WRAPPER_LIMIT, e.errorCode);
            assertEquals(2, e.errors.size());
        }
        // Broken XML.
        try {
            new VastParser(3, TYPES).parse(file("broken.xml", "<VAST><Ad>"));
            fail();
        } catch (TrackException e) {
            assertEquals(ErrorCodes.XML_PARSING, e.errorCode);
        }
        // A VAST holding only its Error parses, but has no ad to play.
        VastDocument errorOnly = new VastParser(3, TYPES).parse(
                file("error.xml", "<VAST><Error>http://ads.test/e?c=[ERRORCODE]</Error></VAST>"));
        assertEquals(Collections.singletonList("http://ads.test/e?c=[ERRORCODE]"), errorOnly.getErrorUrls());
        // The error-only document parses without error; only validate rejects it, with NO_ADS.
        assertValidationError(errorOnly, TYPES, ErrorCodes.NO_ADS);
        // No media file of a supported type.
        assertValidationError(new VastParser(3, TYPES).parse(inline),
                Collections.singletonList("video/x-flv"), ErrorCodes.NOT_FOUND_SUPPORTED_MEDIA_FILE);
    }

    @Test
    public void aMediaFileWithoutTypeIsPassedOver() throws Exception {
        VastDocument document = new VastParser(3, TYPES).parse(file("typeless.xml", resource("typeless.xml")));
        document.validate(TYPES);

        // The typeless media file stays in the list but is never supported; the typed one after it
        // is.
        assertEquals(2, document.getMediaFiles().size());
        assertFalse(VastDocument.isSupported(document.getMediaFiles().get(0), TYPES));
        assertTrue(VastDocument.isSupported(document.getMediaFiles().get(1), TYPES));
    }

    private static void assertValidationError(VastDocument document, List<String> types, ErrorCodes code) {
        try {
            document.validate(types);
            fail();
        } catch (BelbelixVastValidationException e) {
            assertEquals(code, e.errorCode);
        }
    }
}
