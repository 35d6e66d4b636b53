/*
 * Runs one native ad through its whole life in an activity: load, bind, render, impression, click
 * and destroy. The listener records the loaded ads and the impression and click events. waitFor
 * advances the main looper until the SDK's background work has hit the tracking and media URLs.
 * The click is checked through the Intent it starts for RedirectActivity, which carries the ad's
 * destination URL. A second click before the redirect has loaded starts nothing.
 */
package com.belbelix.androidsdk;

import static com.belbelix.androidsdk.AdTestSupport.hit;
import static com.belbelix.androidsdk.AdTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belbelix.androidsdk.ui.AdChoicesView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Native ads loaded, bound into the app's view, seen (impression) and clicked. */
@RunWith(RobolectricTestRunner.class)
public class CustomAdControllerTest {

    @Before
    public void setUp() throws Exception {
        AdTestSupport.start();
    }

    @Test
    public void aNativeAdIsBoundSeenAndClicked() throws Exception {
        // setup() takes the activity through create, start and resume, so the content view set
        // later is attached to a live window.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final List<CustomModel> ads = new ArrayList<>();
        final List<String> events = new ArrayList<>();
        CustomAdController controller = new CustomAdController(activity, AdTestSupport.APP_KEY, "native-home");
        controller.setListener(new CustomAdListener() {
            @Override
            public void onCustomAdsLoaded(List<CustomModel> customModels) {
                ads.addAll(customModels);
            }

            @Override
            public void onImpression() {
                events.add("impression");
            }

            @Override
            public void onAdClicked() {
                events.add("click");
            }
        });
        controller.loadAds();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !ads.isEmpty();
            }
        });
        CustomModel ad = ads.get(0);

        // The app's ad layout: the texts it binds, the image and the AdChoices mark the SDK fills.
        LinearLayout container = new LinearLayout(activity);
        container.setOrientation(LinearLayout.VERTICAL);
        TextView headline = new TextView(activity);
        headline.setText(ad.getHeadline());
        ImageView image = new ImageView(activity);
        AdChoicesView adChoices = new AdChoicesView(activity);
        container.addView(headline);
        container.addView(image, new LinearLayout.LayoutParams(96, 64));
        container.addView(adChoices);
        activity.setContentView(container, new FrameLayout.LayoutParams(300, 200));

        // bindView takes both the container and the AdChoicesView; the adchoices.png hit awaited
        // below shows the SDK loads the AdChoices mark into it.
        controller.bindView(ad, container, adChoices);
        // renderMedia fetches native.png into the ImageView; the non-null drawable at the end
        // confirms it.
        controller.renderMedia(ad, image, null);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Tracking URLs use the server's ad id n1, without the native-home_ prefix that
                // getId adds.
                return events.contains("impression") && hit("GET track.sdk.example/impression?ad=n1")
                        && hit("GET media.sdk.example/native.png") && hit("GET media.sdk.example/adchoices.png");
            }
        });

        controller.clickAd(ad);
        // getNextStartedActivity removes the intent it returns, so a later call sees only
        // activities started after this one.
        Intent redirect = shadowOf(activity).getNextStartedActivity();
        assertEquals(RedirectActivity.class.getName(), redirect.getComponent().getClassName());
        assertEquals(ad.getDestinationUrl(), redirect.getStringExtra("URL"));
        // Skips the first event, the impression, and expects exactly one click after it.
        assertEquals("[click]", events.subList(1, events.size()).toString());
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return hit("GET track.sdk.example/clicks?ad=n1");
            }
        });
        // A second tap before the redirect has loaded opens nothing.
        controller.clickAd(ad);
        // Null means the second clickAd started no activity, because the first intent was already
        // taken above.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(image.getDrawable() != null);
        controller.destroy();
    }
}
