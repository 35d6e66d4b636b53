/*
 * Checks AdSdk's process-wide instance and DynamicConfiguration's versioned settings. getInstance
 * returns the instance made with the first context, even when it is called later with an activity,
 * and the setters' values are read back from that instance. updateConfig returns true and applies
 * a configuration with a new version. A configuration with the same version returns false, and
 * maxClicks stays as it was.
 */
package com.belbelix.androidsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app sets the SDK up. */
@RunWith(RobolectricTestRunner.class)
public class AdSdkTest {

    @Before
    public void setUp() throws Exception {
        AdTestSupport.start();
    }

    @Test
    public void theAppSetsUpTheSdk() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Because AdTestSupport.start cleared the instance, this call creates it from the
        // application context.
        AdSdk sdk = AdSdk.getInstance(app);
        sdk.setAppId(AdTestSupport.APP_KEY);
        sdk.setAdvertisingId("ad-id-7");
        sdk.setTestMode(true);
        sdk.setDebugLogging(true, "WARN");

        // The first context wins.
        Activity activity = Robolectric.buildActivity(Activity.class).create().get();
        assertSame(sdk, AdSdk.getInstance(activity));
        assertSame(sdk, AdSdk.peekInstance());
        assertEquals(AdTestSupport.APP_KEY, sdk.getAppId());
        assertTrue(sdk.hasAdvertisingId() && sdk.isTestMode());
        assertEquals("3.8.2", AdSdk.getSdkVersion());
        assertEquals(app.getPackageName(), sdk.getConfig().getPackageName());

        // Settings are grouped by section, either 'general' or a placement id, so each lookup
        // names its section first.
        JSONObject config = new JSONObject("{version: '7', general: {adReqTimeout: 4000, maxClicks: 3},"
                + " placements: [{id: 'native-home', bufferMin: 2}]}");
        assertTrue(DynamicConfiguration.updateConfig(config));
        assertEquals(4000, (int) DynamicConfiguration.getIntegerOrDefault("general", DynamicConfiguration.Settings.adReqTimeout));
        assertEquals(2, (int) DynamicConfiguration.getIntegerOrDefault("native-home", DynamicConfiguration.Settings.bufferMin));
        // video-home appears in no configuration, so the default comes back, here 0, rather than
        // an error.
        assertEquals(0, (int) DynamicConfiguration.getIntegerOrDefault("video-home", DynamicConfiguration.Settings.bufferMin));
        // The same version again changes nothing.
        assertFalse(DynamicConfiguration.updateConfig(new JSONObject("{version: '7', general: {maxClicks: 9}}")));
        // maxClicks is still 3 from version 7's first load; the 9 from the repeated version was
        // ignored.
        assertEquals(3, (int) DynamicConfiguration.getIntegerOrDefault("general", DynamicConfiguration.Settings.maxClicks));
    }
}
