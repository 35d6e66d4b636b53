/*
 * Tests ASChartboostInterstitialProvider's getInstance and requestAd. The provider's static
 * instance field is cleared by reflection before each getInstance call, so each call builds a new
 * provider from the given Properties. Without an app signature, getInstance throws JSONException.
 * With an id and a signature, the provider loads and sends one AD_FAILED event. It then reports
 * itself initialized and failed to load, and show returns false.
 */
package com.evriria.sdk.adapter.aschartboost;

import static com.belbelix.androidsdk.AdTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;

import com.evriria.sdk.EvriRiaEvent;
import com.evriria.sdk.adapter.Provider;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;

import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The EvriRia host (stand-in) drives the Chartboost provider; Chartboost's stand-in has no ads. */
@RunWith(RobolectricTestRunner.class)
public class ASChartboostInterstitialProviderTest {

    @Test
    public void theProviderStartsChartboostLoadsAndTellsTheHostOfNoFill() throws Exception {
        // getInstance keeps a provider in this static field; setting it to null forces the next
        // call to build from the request passed in.
        java.lang.reflect.Field instance = ASChartboostInterstitialProvider.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Properties request = new Properties();
        // The context goes in as an object through put, while the Chartboost ids go in as strings
        // through setProperty.
        request.put("context", activity);
        request.setProperty("ChartboostAppId", "cb-app");
        try {
            ASChartboostInterstitialProvider.getInstance(request);
            fail();
        } catch (JSONException expected) {
            // no ChartboostAppSignature
        }

        // Cleared again, so the request that now carries the signature is the one the provider is
        // built from.
        instance.set(null, null);
        request.setProperty("ChartboostAppSignature", "cb-signature");
        final ASChartboostInterstitialProvider provider = ASChartboostInterstitialProvider.getInstance(request);
        final List<EvriRiaEvent> events = new ArrayList<>();
        provider.requestAd(new Provider.Listener() {
            @Override
            public void onEvriRiaEvent(EvriRiaEvent event, List<Object> args) {
                events.add(event);
            }
        });
        // Stops waiting at the first event the provider sends to the listener.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !events.isEmpty();
            }
        });
        assertEquals("[AD_FAILED]", events.toString());
        // Both flags are true together: the partner SDK was set up and its load failed.
        assertTrue(provider.hasPartnerAdInitialized() && provider.hasPartnerAdFailedToLoad());
        assertFalse(provider.show());
    }
}
