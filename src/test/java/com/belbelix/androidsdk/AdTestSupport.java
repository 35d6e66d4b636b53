package com.belbelix.androidsdk;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.concurrent.Callable;

import standin.AdServer;
import standin.StandInServer;

/** The SDK's and its adapters' tests run against the stand-in ad server, each with a fresh SDK. */
public final class AdTestSupport {

    public static final String APP_KEY = "app-key-1";

    private AdTestSupport() {
    }

    public static void start() throws Exception {
        AdServer.install();
        StandInServer.start();
        // The SDK keeps its instance, configuration and click counts for the process: each test starts anew.
        AdSdk.instance = null;
        DynamicConfiguration.cache.clear();
        BaseController.clickTracker = new ClickTracker();
    }

    /**
     * Lets the main looper run, 50 ms of its clock at a time, until the condition holds: the SDK's
     * background work reports there. 30 s at most (a slow machine).
     */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out; stand-in hits: " + StandInServer.hits());
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
    }

    /** Whether the stand-in served this request, as "METHOD host/path?query". */
    public static boolean hit(String request) {
        return StandInServer.hits().contains(request);
    }
}
