/*
 * Checks the local cast server. The app's startup must have started SubWebServerService, which the
 * test then creates from that same Intent. CastAction events posted on EventBus tell it what to
 * serve, and the test reads the responses over HTTP at localhost on App.proxyPort. The movie is
 * 1000 bytes whose values follow their positions, so a whole read, a byte range and a suffix range
 * can each be compared exactly. A subtitle is served with an open CORS header after a SUB_READY
 * sticky event, and clearing it leaves the movie served.
 */
package com.mitavex.freeiptv.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertArrayEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.mitavex.freeiptv.App;
import com.mitavex.freeiptv.helpers.CastAction;
import com.mitavex.freeiptv.helpers.PlayerAction;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

/** The local cast server, started with the app, serves the cast code's movie file (whole and Range) and subtitle. */
@RunWith(RobolectricTestRunner.class)
public class SubWebServerServiceTest {

    @Test
    public void servesMovieRangeAndSubtitleThatTheCastCodeSends() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The test starts no service itself, so the next started service must come from the app's
        // own launch.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(SubWebServerService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildService(SubWebServerService.class, started).create();

        File dir = app.getCacheDir();
        byte[] movie = new byte[1000];
        // Each byte holds its index cast to byte, so 128 becomes -128, and every offset has a
        // value no other nearby offset shares.
        for (int i = 0; i < movie.length; i++) movie[i] = (byte) i;
        File movieFile = new File(dir, "movie.mp4");
        Files.write(movieFile.toPath(), movie);
        File srt = new File(dir, "film.srt");
        Files.write(srt.toPath(), "1\n00:00:01,000 --> 00:00:02,000\nHello\n".getBytes(StandardCharsets.UTF_8));

        // a movie cast without a subtitle: the whole file, byte for byte, and a range of it
        EventBus.getDefault().post(action(CastAction.Action.PLAY_MOVIE, movieFile.getPath()));
        HttpURLConnection whole = open("/movie");
        assertEquals(200, whole.getResponseCode());
        assertEquals("video/mp4", whole.getContentType());
        assertArrayEquals(movie, read(whole));
        HttpURLConnection part = open("/movie");
        // The range is inclusive, 100 bytes, matching copyOfRange(100, 200), whose end is
        // exclusive.
        part.setRequestProperty("Range", "bytes=100-199");
        assertEquals(206, part.getResponseCode());
        assertEquals("bytes 100-199/1000", part.getHeaderField("Content-Range"));
        assertArrayEquals(Arrays.copyOfRange(movie, 100, 200), read(part));
        HttpURLConnection tail = open("/movie");
        // A suffix range asks for the last 100 bytes: 1000 - 100 = 900, so bytes 900 to 999 come
        // back.
        tail.setRequestProperty("Range", "bytes=-100");
        assertEquals("bytes 900-999/1000", tail.getHeaderField("Content-Range"));
        assertArrayEquals(Arrays.copyOfRange(movie, 900, 1000), read(tail));

        EventBus.getDefault().post(action(CastAction.Action.SERVE_SUB, srt.getPath()));
        // The event is sticky, so it can still be read from the bus after the post has been
        // handled.
        assertEquals(PlayerAction.Action.SUB_READY, EventBus.getDefault().getStickyEvent(PlayerAction.class).action);
        HttpURLConnection sub = open("/sub");
        assertEquals(200, sub.getResponseCode());
        assertEquals("*", sub.getHeaderField("Access-Control-Allow-Origin"));
        assertEquals("1\n00:00:01,000 --> 00:00:02,000\nHello\n", new String(read(sub), StandardCharsets.UTF_8));

        // the subtitle cleared, the movie is still served
        EventBus.getDefault().post(action(CastAction.Action.CLEAR_SUB_URL, null));
        // A null address clears the subtitle, and the movie must still come back whole.
        assertArrayEquals(movie, read(open("/movie")));
    }

    private static CastAction action(CastAction.Action type, String url) {
        CastAction action = new CastAction();
        action.action = type;
        action.url = url;
        return action;
    }

    private static HttpURLConnection open(String path) throws Exception {
        // The port comes from App.proxyPort, the port the server listens on.
        return (HttpURLConnection) new URL("http://localhost:" + App.proxyPort + path).openConnection();
    }

    private static byte[] read(HttpURLConnection connection) throws Exception {
        // try-with-resources closes the stream once all bytes are read.
        try (InputStream in = connection.getInputStream()) {
            return in.readAllBytes();
        }
    }
}
