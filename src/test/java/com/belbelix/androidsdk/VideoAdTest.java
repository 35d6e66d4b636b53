/*
 * Tests the VAST video interstitial from load to playback under Robolectric. The controller helper
 * builds an InterstitialVideoController whose listener writes each callback into events, then
 * starts the load. The hits helper, polled by waitFor, waits until every expected request has
 * reached the server and at least one callback has been recorded. The first test then checks the
 * cached file and launches VideoActivity by hand, giving the view what a device would supply. The
 * second test checks that a broken wrapper chain ends in a single failed load.
 */
package com.belbelix.androidsdk;

import static com.belbelix.androidsdk.AdTestSupport.hit;
import static com.belbelix.androidsdk.AdTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.SurfaceTexture;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** A VAST video ad: its tag parsed through the wrapper, the video cached, played in VideoActivity. */
@RunWith(RobolectricTestRunner.class)
public class VideoAdTest {

    /**
     * Listener callbacks are appended here in arrival order. JUnit builds a new test instance for
     * each method, so every test starts with an empty list and compares its string form, such as
     * "[loaded, shown]".
     */
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Runs before every test, so AdTestSupport's setup is in place before any controller
        // starts loading.
        AdTestSupport.start();
    }

    /**
     * The load begins inside this helper, so callers only wait and assert; the returned controller
     * is then used for displayAd, isAdLoaded and loadedAd.
     */
    private InterstitialVideoController controller(Activity activity, String placement) {
        InterstitialVideoController controller = new InterstitialVideoController(activity, AdTestSupport.APP_KEY, placement);
        controller.setListener(new InterstitialVideoListener() {
            @Override
            public void onAdLoaded() {
                events.add("loaded");
            }

            @Override
            public void onAdFailed(AdError reason) {
                // The AdError's string form goes into the record, which is how the failure test
                // gets "failed GENERIC".
                events.add("failed " + reason);
            }

            @Override
            public void onAdShown() {
                events.add("shown");
            }
        });
        controller.loadAds();
        return controller;
    }

    /**
     * Condition for waitFor: it is true only when every listed request is found by
     * AdTestSupport.hit and events is non-empty. A test therefore waits for both the request trail
     * and a callback, not just one of them.
     */
    private Callable<Boolean> hits(final String... requests) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                for (String request : requests) {
                    // The first request not yet seen makes this poll false; waitFor calls it again
                    // later.
                    if (!hit(request)) {
                        return false;
                    }
                }
                // Even when every request has been seen, the poll stays false until a callback has
                // arrived.
                return !events.isEmpty();
            }
        };
    }

    @Test
    public void theVideoAdIsLoadedAndPlayedFullscreen() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        InterstitialVideoController controller = controller(activity, "video-home");
        // Requested in this chain: the wrapper, the inline VAST it leads to, then the media file.
        waitFor(hits("GET vast.sdk.example/wrapper.xml", "GET vast.sdk.example/inline.xml",
                "GET media.sdk.example/clip.mp4"));
        assertEquals("[loaded]", events.toString());
        // The video's ad id is the path of the cached copy. The asserts below place that copy
        // under cacheDir/video and expect all 1800 bytes of it.
        File video = new File(controller.loadedAd.getVideo().getAdId());
        assertEquals(new File(activity.getCacheDir(), "video"), video.getParentFile());
        assertEquals(1800, video.length());
        // The full https URL is kept as the media URL, while the hit record shows only the method,
        // host and path.
        assertEquals("https://media.sdk.example/clip.mp4", controller.loadedAd.getVideo().getMediaUrl());

        // displayAd returns true and starts VideoActivity from the host activity; the shadow gives
        // back the intent it started.
        assertTrue(controller.displayAd());
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoActivity.class.getName(), intent.getComponent().getClassName());

        // The host's media player: Robolectric's, which plays any file as told (here 2 s).
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource dataSource) {
                // Every data source reports a 2000 ms duration and a 0 ms preparation delay.
                return new ShadowMediaPlayer.MediaInfo(2000, 0);
            }
        });
        // Building VideoActivity from the captured intent runs its lifecycle through setup, which
        // puts the VideoView read next into currentVideoView.
        Robolectric.buildActivity(VideoActivity.class, intent).setup();
        VideoView view = VideoActivity.currentVideoView.get();
        // What a device's renderer and decoder give and Robolectric doesn't: the TextureView's
        // surface and the video's size.
        view.textureView.setSurfaceTexture(new SurfaceTexture(false));
        // The player behind the view's controller; calling its size callback with 64x36 gives it
        // the size a decoder would report.
        TextureVideoPlayer player = (TextureVideoPlayer) view.getVideoController().videoPlayer;
        player.onVideoSizeChanged(player.mediaPlayer, 64, 36);

        // loaded is already in events, so this wait ends once every tracking request has been
        // seen: fullscreen, the wrapper's impression, start, midpoint, the inline ad's impression
        // and complete.
        waitFor(hits("GET track.sdk.example/video/fullscreen", "GET track.sdk.example/video/impression?from=wrapper",
                "GET track.sdk.example/video/start", "GET track.sdk.example/video/midpoint",
                "GET track.sdk.example/impression?ad=v1", "GET track.sdk.example/video/complete"));
        assertEquals("[loaded, shown]", events.toString());
    }

    @Test
    public void aVastThatCantBeFollowedFiresItsErrorUrlAndFailsTheLoad() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        InterstitialVideoController controller = controller(activity, "video-missing");
        // The wrapper points at a VAST the server doesn't have: the wrapper's error URL gets the code.
        waitFor(hits("GET track.sdk.example/video/error?code=900&from=wrapper-to-nowhere"));
        assertEquals("[failed GENERIC]", events.toString());
        // After the failed load, the controller reports nothing loaded and displayAd returns
        // false.
        assertTrue(!controller.isAdLoaded() && !controller.displayAd());
    }
}
