/*
 * Tests CustomAdController's native ad requests against the ad server, which AdTestSupport.start
 * sets up fresh before each test. A shared listener collects loaded ads and errors into two lists.
 * The answered condition lets waitFor block until either list is non-empty. The tests check the
 * loaded ads' fields and the POST that fetched them, that a failure stops the controller's later
 * requests, and that a second load comes from the placement's pool until a new configuration makes
 * its ads expire.
 */
package com.belbelix.androidsdk;

import static com.belbelix.androidsdk.AdTestSupport.hit;
import static com.belbelix.androidsdk.AdTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

/** A controller requests ads from the ad server and its listener hears of them, or of the error. */
@RunWith(RobolectricTestRunner.class)
public class AdRequestTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The listener fills these lists; tests clear them between steps because answered only checks
     * whether they are empty.
     */
    private final List<CustomModel> loaded = new ArrayList<>();
    private final List<AdError> failures = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        AdTestSupport.start();
    }

    /** A controller of the placement, the app's key and placement as the native adapter passes them. */
    private CustomAdController controller(String appKey, String placement) {
        CustomAdController controller = new CustomAdController(app, appKey, placement);
        controller.setListener(new CustomAdListener() {
            @Override
            public void onCustomAdsLoaded(List<CustomModel> customModels) {
                super.onCustomAdsLoaded(customModels);
                loaded.addAll(customModels);
            }

            @Override
            public void onAdFailed(AdError reason) {
                failures.add(reason);
            }
        });
        return controller;
    }

    private final Callable<Boolean> answered = new Callable<Boolean>() {
        @Override
        public Boolean call() {
            return !loaded.isEmpty() || !failures.isEmpty();
        }
    };

    @Test
    public void theListenerGetsTheLoadedAds() throws Exception {
        CustomAdController controller = controller(AdTestSupport.APP_KEY, "native-home");
        controller.setConsent(true, "consent-1");
        controller.loadAds(2);
        waitFor(answered);
        // A freshly built AdRequest without consent arguments still carries "consent-1", so
        // setConsent's value reaches requests built after it, not only this controller's.
        assertEquals("consent-1", new AdRequest("native-home", 2, false, null).toJson().getString("consentString"));

        assertEquals(2, loaded.size());
        // The ids join the placement and the server's ad id: native-home_n1, then native-home_n2.
        assertEquals(Arrays.asList("native-home_n1", "Harbour Lights Festival", "Get tickets", "native-home_n2"),
                Arrays.asList(loaded.get(0).getId(), loaded.get(0).getHeadline(), loaded.get(0).getCtaText(),
                        loaded.get(1).getId()));
        assertEquals("https://media.sdk.example/native.png", loaded.get(0).getImage().getUrl());
        assertTrue(hit("POST ads.sdk.example/requests"));
    }

    @Test
    public void errorsReachTheListenersErrorPath() throws Exception {
        // An unknown placement: the server has no ads for it, reported without an error.
        controller(AdTestSupport.APP_KEY, "nowhere").loadAds();
        waitFor(answered);
        assertEquals(1, failures.size());
        // An empty answer reaches onAdFailed with a null reason, so listeners must accept null.
        assertNull(failures.get(0));

        // No app key: the server refuses the request.
        failures.clear();
        // An empty app key makes the server refuse the request, which surfaces as AdError.GENERIC.
        CustomAdController refused = controller("", "native-home");
        refused.loadAds();
        waitFor(answered);
        assertEquals(Arrays.asList(AdError.GENERIC), failures);

        // After a failure, the controller makes no more requests.
        int requests = StandInServer.hits().size();
        refused.loadAds();
        // This is a real-time sleep, not a looper idle, giving any request time to go out; an
        // unchanged hit count shows none did.
        Thread.sleep(500);
        assertEquals(requests, StandInServer.hits().size());
        assertEquals(0, loaded.size());
    }

    private static int requests() {
        // Counts only ad request POSTs, so other hits such as tracking or images do not change the
        // result.
        return java.util.Collections.frequency(StandInServer.hits(), "POST ads.sdk.example/requests");
    }

    @Test
    public void pooledAdsAreServedWithoutARequestUntilTheyExpire() throws Exception {
        CustomAdController controller = controller(AdTestSupport.APP_KEY, "native-home");
        controller.loadAds();
        waitFor(answered);
        int requests = requests();

        loaded.clear();
        controller.loadAds();
        // No waitFor here: the pooled ad reaches the listener before loadAds returns, and the
        // request count stays the same.
        assertEquals(1, loaded.size());
        assertEquals(requests, requests());

        // Once the placement's ads expire at once, the pool is empty and the server is asked again.
        DynamicConfiguration.updateConfig(new JSONObject("{version: 'expire', placements: [{id: 'native-home', bufferTimeout: -1}]}"));
        loaded.clear();
        controller.loadAds();
        waitFor(answered);
        assertEquals(requests + 1, requests());
    }
}
