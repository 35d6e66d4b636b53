/*
 * Drives RedirectActivity through Robolectric, once with a URL extra and once without. The click
 * URL's to parameter encodes the landing page. The test waits until the activity is finishing and
 * the landing page's tracker has been hit. It then checks that an ACTION_VIEW intent was started
 * for that page and that the page itself was fetched. Without a URL the activity finishes during
 * setup.
 */
package com.belbelix.androidsdk;

import static com.belbelix.androidsdk.AdTestSupport.hit;
import static com.belbelix.androidsdk.AdTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** RedirectActivity follows a click's URL to the landing page and fires the URL trackers. */
@RunWith(RobolectricTestRunner.class)
public class RedirectActivityTest {

    @Before
    public void setUp() throws Exception {
        AdTestSupport.start();
    }

    @Test
    public void theClickUrlIsFollowedToTheLandingPage() throws Exception {
        String landing = "https://advertiser.example/spring-sale";
        HashMap<String, List<String>> urlTrackers = new HashMap<>();
        // The key is the landing page, the decoded to parameter of the click URL, and its list
        // holds the tracker fired once the redirect reaches that page.
        urlTrackers.put(landing, Arrays.asList("https://track.sdk.example/landed?ad=r1"));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RedirectActivity.class)
                .putExtra("URL", "https://track.sdk.example/click?ad=r1&to=https%3A%2F%2Fadvertiser.example%2Fspring-sale")
                .putExtra("urlTrackers", urlTrackers);
        final RedirectActivity activity = Robolectric.buildActivity(RedirectActivity.class, intent).setup().get();

        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.isFinishing() && hit("GET track.sdk.example/landed?ad=r1");
            }
        });
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(landing, browser.getDataString());
        // Hits are recorded without the scheme, so the landing page appears as GET
        // advertiser.example/spring-sale.
        assertTrue(hit("GET advertiser.example/spring-sale"));
    }

    @Test
    public void withoutAUrlItClosesAtOnce() {
        RedirectActivity activity = Robolectric.buildActivity(RedirectActivity.class).setup().get();
        assertTrue(activity.isFinishing());
    }
}
