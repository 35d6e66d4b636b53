/*
 * Drives the Facebook banner and interstitial providers through getInstance(Properties) and
 * requestAd. Each EvriRiaEvent is appended to events, and waitForEvents polls until the list holds
 * an exact count. setUp makes the Play services advertising-id action unbindable and builds a
 * fresh activity. request builds Properties with that activity as context plus key/value pairs.
 * The second test clears each provider class's static instance field around every reflective
 * getInstance call and checks the cause of the wrapped exception.
 */
package com.evriria.sdk.adapter.asfacebook;

import static com.belbelix.androidsdk.AdTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.FrameLayout;

import com.evriria.sdk.EvriRiaEvent;
import com.evriria.sdk.adapter.Provider;
import com.facebook.ads.AdView;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;

import org.json.JSONException;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The EvriRia host (stand-in) drives the Facebook providers on the real Audience Network SDK.
 * Its classes carry no stack map frames, which the JVM's verifier wants: Robolectric's
 * instrumentation adds them. Facebook's servers aren't reachable here, so each load fails.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.facebook.ads")
public class ASFacebookProvidersTest {

    /**
     * Events are kept in arrival order across both providers in a test, so the first test expects
     * two AD_FAILED entries.
     */
    private final List<EvriRiaEvent> events = new ArrayList<>();
    private final Provider.Listener listener = new Provider.Listener() {
        @Override
        public void onEvriRiaEvent(EvriRiaEvent event, List<Object> args) {
            events.add(event);
        }
    };
    private Activity activity;

    @Before
    public void setUp() {
        // No Play services on this host, as on a device without them.
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * The arguments alternate key, value, key, value, so their count must be even. request() with
     * no arguments yields only the context.
     */
    private Properties request(String... keysAndValues) {
        Properties properties = new Properties();
        properties.put("context", activity);
        for (int i = 0; i < keysAndValues.length; i += 2) {
            properties.setProperty(keysAndValues[i], keysAndValues[i + 1]);
        }
        return properties;
    }

    private void waitForEvents(final int count) throws Exception {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // An exact match: the first test waits for 1 event, then for 2, so each provider's
                // answer is counted separately.
                return events.size() == count;
            }
        });
    }

    @Test
    public void theBannerAndTheInterstitialLoadAndTellTheHostTheyFailed() throws Exception {
        FrameLayout container = new FrameLayout(activity);
        Properties banner = request("FacebookPlacementId", "1111_2222", "FacebookBannerAdSize", "BANNER_HEIGHT_90");
        // The banner's view group goes in as an object; the provider adds its AdView there, and
        // the assert below reads it as the first child.
        banner.put("viewGroup", container);
        Provider bannerProvider = ASFacebookBannerProvider.getInstance(banner);
        bannerProvider.requestAd(listener);
        waitForEvents(1);
        // The AdView placed in the container carries the placement id from the request.
        assertEquals("1111_2222", ((AdView) container.getChildAt(0)).getPlacementId());

        ASFacebookInterstitialProvider interstitial = ASFacebookInterstitialProvider.getInstance(request("FacebookPlacementId", "3333_4444"));
        interstitial.requestAd(listener);
        waitForEvents(2);
        assertEquals("[AD_FAILED, AD_FAILED]", events.toString());
        // After the failed load, show returns false; both providers are then terminated.
        assertFalse(interstitial.show());
        interstitial.terminate();
        bannerProvider.terminate();
    }

    @Test
    public void aProviderWithoutItsPlacementOrActivityFails() throws Exception {
        // The same two checks run for each provider class.
        for (Class<?> type : new Class<?>[] {ASFacebookBannerProvider.class, ASFacebookInterstitialProvider.class}) {
            java.lang.reflect.Field instance = type.getDeclaredField("instance");
            instance.setAccessible(true);
            // Cleared so getInstance builds from this request rather than returning a provider
            // left by another call.
            instance.set(null, null);
            try {
                // getInstance is static and called through reflection, so an exception it throws
                // arrives wrapped in InvocationTargetException. Without a placement id, the cause
                // is JSONException.
                type.getMethod("getInstance", Properties.class).invoke(null, request());
                fail();
            } catch (java.lang.reflect.InvocationTargetException e) {
                assertEquals(JSONException.class, e.getCause().getClass());
            }
            instance.set(null, null);
            Properties onApplication = request("FacebookPlacementId", "1111_2222");
            // The Application replaces the activity as context. With a placement present,
            // getInstance's cause is then IllegalArgumentException.
            onApplication.put("context", RuntimeEnvironment.getApplication());
            try {
                type.getMethod("getInstance", Properties.class).invoke(null, onApplication);
                fail();
            } catch (java.lang.reflect.InvocationTargetException e) {
                assertEquals(IllegalArgumentException.class, e.getCause().getClass());
            }
            // Cleared again at the end of each pass, so no half-built provider remains for the
            // next class or test.
            instance.set(null, null);
        }
    }
}
