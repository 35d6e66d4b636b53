/*
 * Checks that the server-status chart, opened with the Intent carried by the settings screen's
 * "server_status" preference, fills its BarView with one success percentage and one label per
 * server, in the order the backend's stats give them. BackendServer is installed and StandInServer
 * started before any activity is built. The bar view's "values" field is then polled through
 * reflection until it is filled, after which values and labels are compared whole.
 */
package com.mitavex.freeiptv.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.mitavex.freeiptv.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

import im.dacer.androidcharts.BarView;
import standin.BackendServer;
import standin.StandInServer;

/** The settings' "Server status" charts each server's share of successful requests from the backend's stats. */
@RunWith(RobolectricTestRunner.class)
public class ServerStatusChartActivityTest {

    @Test
    public void chartsTheSuccessPercentOfEachServer() throws Exception {
        BackendServer.install();
        StandInServer.start();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ServerStatusChartActivity chart = Robolectric.buildActivity(ServerStatusChartActivity.class,
                settings.findPreference("server_status").getIntent()).setup().get();
        BarView bars = chart.findViewById(R.id.bar_view);
        // Polls at most 1000 times, sleeping 20 ms each, and stops as soon as the "values" list is
        // non-empty; if it never fills, the assertion below fails against an empty list.
        for (int i = 0; i < 1000 && ((List<?>) ReflectionHelpers.getField(bars, "values")).isEmpty(); i++) {
            // Runs the tasks posted to the main looper, so results that background work hands to
            // the UI thread are applied to the chart.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // List equality is checked position by position, so both the percentages and the labels S1
        // to S10 must come in this exact order.
        assertEquals(List.of(95, 60, 25, 100, 0, 75, 50, 90, 10, 50), ReflectionHelpers.getField(bars, "values"));
        assertEquals(List.of("S1", "S2", "S3", "S4", "S5", "S6", "S7", "S8", "S9", "S10"), ReflectionHelpers.getField(bars, "labels"));
    }
}
