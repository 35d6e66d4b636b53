/*
 * Drives the WWE screens end to end under Robolectric: the home list and its search, a show's
 * details with several parts, the WWE history menu, and a one-part show that skips its part list.
 * Each test first calls ShowsTestSupport.start, in the later tests with the video address the
 * player is then expected to report as its source. Every screen after the first is built from the
 * Intent the previous screen started, so the screens are chained by their own navigation. Lists
 * load asynchronously, so each step waits on an adapter count, a flag or a finishing state before
 * it asserts.
 */
package com.mitavex.freeiptv.activities;

import static com.belbelix.androidsdk.AdTestSupport.waitFor;
import static com.mitavex.freeiptv.activities.ShowsTestSupport.clear;
import static com.mitavex.freeiptv.activities.ShowsTestSupport.tap;
import static com.mitavex.freeiptv.activities.ShowsTestSupport.titles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.GridView;

import com.mitavex.freeiptv.App;
import com.mitavex.freeiptv.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** The WWE search, a show opened and kept in the WWE history, a show's parts played, a one-part show played straight. */
@RunWith(RobolectricTestRunner.class)
public class WweTest {

    /**
     * Show page opened directly by the parts test, with the poster and title extras a tap from a
     * list would supply.
     */
    static final String SHOW = "https://wwe.example/show/ring-night-77";
    /**
     * Passed to ShowsTestSupport.start and expected back as the player's source after the second
     * part is tapped.
     */
    static final String PART_2 = "https://video.googleusercontent.example/ring77-part2.mp4";
    /**
     * The only video of the one-part show, expected as the player's source without any part being
     * chosen.
     */
    static final String SLAM_12 = "https://video.googleusercontent.example/slam12.mp4";

    @Test
    public void aSearchFromTheWweHomeOpensAShowThatTheHistoryKeeps() throws Exception {
        ShowsTestSupport.start();
        // setup() runs create, start and resume, which begins the home list load that the next
        // line waits on.
        final WweActivity home = Robolectric.buildActivity(WweActivity.class).setup().get();
        waitFor(() -> ShowsTestSupport.list(home).getAdapter().getItemCount() > 0);
        assertEquals(List.of("Ring Night 77", "Ring Night 76", "Harvest Brawl"), titles(home));

        ShowsTestSupport.search(home, "ring night");
        // The results screen is built from the search's Intent, so it receives the query as the
        // home screen sent it.
        final WWESearchActivity results = Robolectric.buildActivity(WWESearchActivity.class,
                shadowOf(home).getNextStartedActivity()).setup().get();
        waitFor(() -> ShowsTestSupport.list(results).getAdapter().getItemCount() > 0);
        assertEquals(List.of("Ring Night 77", "Ring Night 76"), titles(results));
        // Index 1 is "Ring Night 76", so its page address and poster must be the ones carried by
        // the details Intent.
        tap(results, 1);
        Intent details = shadowOf(results).getNextStartedActivity();
        assertEquals("https://wwe.example/show/ring-night-76", details.getStringExtra("url"));
        assertEquals("https://wwe.example/img/ring-night-76.png", details.getStringExtra("poster"));

        // The details screen for the tapped result was never built, yet the history holds that
        // show, so the tap itself records it.
        shadowOf(home).clickMenuItem(R.id.action_wwe_history);
        WweHistoryActivity history = Robolectric.buildActivity(WweHistoryActivity.class,
                shadowOf(home).getNextStartedActivity()).setup().get();
        assertEquals(List.of("Ring Night 76"), titles(history));
        tap(history, 0);
        assertEquals("Ring Night 76", shadowOf(history).getNextStartedActivity().getStringExtra("title"));
        // Clearing must empty both the screen and the store behind App.getInstance().wweHistory.
        clear(history);
        assertEquals(List.of(), titles(history));
        assertEquals(0, App.getInstance().wweHistory.getWweHistory().size());
    }

    @Test
    public void aShowsPartsAreReadFromItsPageAndOnePlays() throws Exception {
        ShowsTestSupport.start(PART_2);
        // The Intent is built by hand here with the same extras a tap in the search results puts
        // on it.
        Intent intent = new Intent(App.getInstance(), WWEDetailsActivity.class)
                .putExtra("url", SHOW).putExtra("poster", "https://wwe.example/img/ring-night-77.png").putExtra("title", "Ring Night 77");
        WWEDetailsActivity details = Robolectric.buildActivity(WWEDetailsActivity.class, intent).setup().get();
        final GridView parts = (GridView) details.findViewById(R.id.listview);
        // The two parts are read from the show's page; position 1 is labelled "PART 2".
        waitFor(() -> parts.getCount() == 2);
        assertEquals("PART 2", parts.getItemAtPosition(1));
        waitFor(() -> details.loadFinished);
        // No toast after loading finished means the page was read without an error message.
        assertNull(ShadowToast.getLatestToast());

        // Position 1 and id 1 select the second part, whose video is PART_2.
        parts.performItemClick(null, 1, 1);
        Intent play = shadowOf(details).getNextStartedActivity();
        assertEquals("ring77", play.getStringExtra("id"));
        final PlayerActivityWWE player = Robolectric.buildActivity(PlayerActivityWWE.class, play).setup().get();
        waitFor(() -> PlayerTestSupport.playing(player));
        assertEquals(PART_2, PlayerTestSupport.source(player));
    }

    @Test
    public void aOnePartShowOpensStraightInThePlayer() throws Exception {
        ShowsTestSupport.start(SLAM_12);
        final WweActivity home = Robolectric.buildActivity(WweActivity.class).setup().get();
        waitFor(() -> ShowsTestSupport.list(home).getAdapter().getItemCount() == 3);
        // With three shows loaded, index 2 is the last one, the one-part show.
        tap(home, 2); // Harvest Brawl
        final WWEDetailsActivity details = Robolectric.buildActivity(WWEDetailsActivity.class,
                shadowOf(home).getNextStartedActivity()).setup().get();
        // With a single part the details screen finishes itself after starting the player, so no
        // part list is waited for.
        waitFor(() -> details.isFinishing());
        assertNull(ShadowToast.getLatestToast());
        Intent play = shadowOf(details).getNextStartedActivity();
        assertEquals("slam12", play.getStringExtra("id"));
        final PlayerActivityWWE player = Robolectric.buildActivity(PlayerActivityWWE.class, play).setup().get();
        waitFor(() -> PlayerTestSupport.playing(player));
        assertEquals(SLAM_12, PlayerTestSupport.source(player));
    }
}
