/*
 * Tests the Belbelix network as the mediation layer uses it. The network is loaded by class name
 * with an app-key JSON, and interstitial and native adapters are loaded through Mediation, with
 * one Events object passed as every listener. Each callback appends a string to events, so a test
 * asserts the exact sequence the host heard. The heard callable, or a size check, is polled by
 * waitFor until the asynchronous loads answer. setUp starts AdTestSupport and builds a fresh host
 * activity before each test.
 */
package com.bribetra.sdk.mediation.belbelix;

import static com.belbelix.androidsdk.AdTestSupport.APP_KEY;
import static com.belbelix.androidsdk.AdTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.belbelix.androidsdk.AdTestSupport;
import com.belbelix.androidsdk.RedirectActivity;
import com.belbelix.androidsdk.VideoActivity;
import com.bribetra.sdk.NativeAd;
import com.bribetra.sdk.core.exception.InvalidAppConfigException;
import com.bribetra.sdk.core.exception.InvalidPlacementConfigException;
import com.bribetra.sdk.core.exception.OpenActivityFailedException;
import com.bribetra.sdk.mediation.Mediation;
import com.bribetra.sdk.mediation.MediationError;
import com.bribetra.sdk.mediation.MediationLoadListener;
import com.bribetra.sdk.mediation.MediationNetwork;
import com.bribetra.sdk.mediation.interstitial.InterstitialAdapter;
import com.bribetra.sdk.mediation.interstitial.InterstitialAdapterListener;
import com.bribetra.sdk.mediation.nativead.MediationNativeAd;
import com.bribetra.sdk.mediation.nativead.NativeAdapter;
import com.bribetra.sdk.mediation.nativead.NativeAdapterListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import standin.StandInServer;

/** The mediation host (BribeTra's stand-in) drives the Belbelix network and its adapters. */
@RunWith(RobolectricTestRunner.class)
public class BelbelixMediationTest {

    /**
     * Callbacks are recorded in order; the failure and error entries carry the MediationError's
     * string form, for example "failed UNKNOWN GENERIC".
     */
    private final List<String> events = new ArrayList<>();
    /**
     * One object serves as both the load listener and the ad listener in every loadInterstitial
     * and loadNative call.
     */
    private final Events listener = new Events();
    /**
     * Built fresh in setUp. Tests finish it to make show throw, then give the adapter another
     * activity.
     */
    private Activity activity;

    /** What the host hears from the adapters. */
    private class Events implements MediationLoadListener, InterstitialAdapterListener, NativeAdapterListener {
        public void onAdLoaded() {
            events.add("loaded");
        }

        public void onAdLoadFailed(MediationError error) {
            events.add("failed " + error);
        }

        public void onAdShown(InterstitialAdapter adapter) {
            events.add("shown");
        }

        public void onAdClicked() {
            events.add("clicked");
        }

        public void onAdClosed(InterstitialAdapter adapter) {
            events.add("closed");
        }

        public void onAdError(InterstitialAdapter adapter, MediationError error) {
            events.add("error " + error);
        }

        public void onAdClicked(NativeAd nativeAd) {
            // The native click carries the ad itself; casting it to MediationNativeAd yields its
            // title, so the record names the ad that was clicked.
            events.add("clicked " + ((MediationNativeAd) nativeAd).title);
        }
    }

    /**
     * True as soon as any callback is recorded, so it fits only a wait for a test's first event;
     * later waits use an exact size instead.
     */
    private final Callable<Boolean> heard = new Callable<Boolean>() {
        @Override
        public Boolean call() {
            return !events.isEmpty();
        }
    };

    @Before
    public void setUp() throws Exception {
        AdTestSupport.start();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private MediationNetwork network() throws Exception {
        // The app key goes under "k". The test without "k" below shows that loadNetwork throws
        // InvalidAppConfigException when the key is missing.
        return Mediation.loadNetwork(activity, BelbelixNetwork.class.getName(), new JSONObject().put("k", APP_KEY), null);
    }

    private static JSONObject placement(String name) throws Exception {
        // Placement config with the placement name under "p"; a config without "p" is rejected, as
        // configAndLoadErrorsReachTheHost checks.
        return new JSONObject().put("p", name);
    }

    @Test
    public void theNetworkIsConfiguredWithItsAppKeyAndCreatesItsAdapters() throws Exception {
        MediationNetwork network = network();
        assertTrue(network.isConfigured());
        assertEquals(APP_KEY, ((BelbelixAppConfig) network.getConfig()).appKey);
        assertEquals("3.8.2", network.getSdkVersion(activity));
        // Each adapter's getNetwork is the very network object that created it.
        assertSame(network, network.createInterstitialAdapter(activity).getNetwork());
        assertSame(network, network.createNativeAdapter(activity).getNetwork());
        // Banners are not offered: createBannerAdapter returns null.
        assertNull(network.createBannerAdapter(activity, null, false));
        try {
            Mediation.loadNetwork(activity, BelbelixNetwork.class.getName(), new JSONObject(), null);
            fail();
        } catch (InvalidAppConfigException expected) {
        }
    }

    @Test
    public void anInterstitialLoadsItsVideoShowsItFromTheCurrentActivityAndTellsItsClose() throws Exception {
        // The same Events object goes in as both listener arguments.
        InterstitialAdapter adapter = Mediation.loadInterstitial(network(), activity, placement("video-home"), listener, listener);
        waitFor(heard);
        assertEquals("[loaded]", events.toString());
        assertTrue(adapter.isLoaded());

        // Once its activity is finished, show throws OpenActivityFailedException. setActivity with
        // a live activity then lets the same adapter show.
        activity.finish();
        try {
            adapter.show();
            fail();
        } catch (OpenActivityFailedException expected) {
        }
        Activity next = Robolectric.buildActivity(Activity.class).setup().get();
        adapter.setActivity(next);
        adapter.show();
        Intent video = shadowOf(next).getNextStartedActivity();
        assertEquals(VideoActivity.class.getName(), video.getComponent().getClassName());
        // Showing uses up the loaded ad: isLoaded turns false right after show.
        assertFalse(adapter.isLoaded());
        // Back closes the video: the host hears it
        ActivityController<VideoActivity> shown = Robolectric.buildActivity(VideoActivity.class, video).setup();
        // Back press and then the rest of the lifecycle down to destroy. The record must be
        // exactly [loaded, closed], so no shown entry is expected on this path.
        shown.get().onBackPressed();
        shown.pause().stop().destroy();
        assertEquals("[loaded, closed]", events.toString());
        adapter.destroy();
    }

    @Test
    public void nativeAdsLoadAndAreBoundSeenAndClicked() throws Exception {
        // Two ads are requested for native-home; both the load and the ad callbacks go to the one
        // listener.
        NativeAdapter adapter = Mediation.loadNative(network(), activity, placement("native-home"), 2, listener, listener);
        waitFor(heard);
        assertEquals("[loaded]", events.toString());
        List<MediationNativeAd> ads = adapter.getAds();
        assertEquals(2, ads.size());
        MediationNativeAd ad = ads.get(0);
        assertEquals("Harbour Lights Festival|Three nights of music by the water|Get tickets|4.5",
                ad.title + "|" + ad.description + "|" + ad.callToAction + "|" + ad.rating);
        assertEquals("https://media.sdk.example/native.png", ad.cover.url);
        assertNull(ad.icon);
        // The second ad has an icon, no cover and no rating.
        assertEquals("https://media.sdk.example/native.png null 0.0", ads.get(1).icon.url + " " + ads.get(1).cover + " " + ads.get(1).rating);

        LinearLayout container = new LinearLayout(activity);
        // The container is placed in the activity's content at 300x200 before it is registered;
        // the impression request is then awaited.
        activity.setContentView(container, new FrameLayout.LayoutParams(300, 200));
        final String impression = "GET track.sdk.example/impression?ad=n1";
        // Impression hits already recorded are counted first, so the wait below needs a new hit
        // caused by this registration.
        final int seen = Collections.frequency(StandInServer.hits(), impression);
        // registerView stores on the ad a registration that holds the container.
        adapter.registerView(ad, container);
        assertSame(container, ad.registration.container);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return Collections.frequency(StandInServer.hits(), impression) > seen;
            }
        });
        // handleClick starts RedirectActivity from the given activity and reports a click with the
        // ad's title.
        adapter.handleClick(activity, ad);
        assertEquals(RedirectActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals("[loaded, clicked Harbour Lights Festival]", events.toString());

        // unregisterView removes every child from the container and clears ad.registration.
        adapter.unregisterView(ad);
        assertEquals(0, container.getChildCount());
        assertNull(ad.registration);
        adapter.destroy();
    }

    @Test
    public void configAndLoadErrorsReachTheHost() throws Exception {
        MediationNetwork network = network();
        try {
            // A placement JSON without "p" is rejected at once with
            // InvalidPlacementConfigException, before any request is made.
            Mediation.loadInterstitial(network, activity, new JSONObject(), listener, listener);
            fail();
        } catch (InvalidPlacementConfigException expected) {
        }
        // A placement without a video ad, and one the ad server doesn't know.
        InterstitialAdapter interstitial = Mediation.loadInterstitial(network, activity, placement("native-home"), listener, listener);
        waitFor(heard);
        // One ad requested for a placement name the server does not know.
        Mediation.loadNative(network, activity, placement("nowhere"), 1, listener, listener);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Both load failures must be recorded before the asserts below run.
                return events.size() == 2;
            }
        });
        // The SDK tells of an empty answer with no error: the host still gets an error, without a message.
        assertEquals("[failed UNKNOWN GENERIC, failed UNKNOWN null]", events.toString());
        assertFalse(interstitial.isLoaded());

        // Once the host has asked to show, a failure is the interstitial's error, not a load failure.
        activity.finish();
        try {
            interstitial.show();
            fail();
        } catch (OpenActivityFailedException expected) {
        }
        // Reload; the third record must be an ad error with UNKNOWN GENERIC rather than another
        // load failure.
        interstitial.loadAd();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return events.size() == 3;
            }
        });
        assertEquals("error UNKNOWN GENERIC", events.get(2));
    }
}
