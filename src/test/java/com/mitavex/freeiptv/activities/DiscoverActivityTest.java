/*
 * Checks DiscoverActivity's three chart tabs and its search. Before each test, TitlePages.standIns
 * sets up the title pages and a new DiscoverActivity is built. The paging test scrolls each tab's
 * grid to its end until the full count arrives. The search test types a query, follows the started
 * Intent to SearchActivityDiscover and opens a result, and then shows that a query with no match
 * closes the screen through a dialog.
 */
package com.mitavex.freeiptv.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.belbelix.androidsdk.AdTestSupport;
import com.malinskiy.superrecyclerview.SuperRecyclerView;
import com.mitavex.freeiptv.R;
import com.mitavex.freeiptv.models.Movie;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/** TMDB's three charts, page after page, and a search from Discover. */
@RunWith(RobolectricTestRunner.class)
public class DiscoverActivityTest {

    /**
     * Rebuilt before each test, so one test's scrolling or menu clicks never carry into the next.
     */
    private DiscoverActivity discover;

    @Before
    public void start() throws Exception {
        TitlePages.standIns();
        discover = Robolectric.buildActivity(DiscoverActivity.class).setup().get();
    }

    @Test
    public void eachChartPagesThroughItsTitles() throws Exception {
        // the stand-in's pages hold 2 titles: all 8 made-up movies, the 3 in cinemas now, the 3 coming soon
        int[] sizes = {8, 3, 3};
        for (int tab = 0; tab < 3; tab++) {
            // The lambda needs an effectively final copy of the loop index.
            final int position = tab;
            RecyclerView grid = ((SuperRecyclerView) TitlePages.tab(discover, tab)).getRecyclerView();
            AdTestSupport.waitFor(() -> {
                // Scrolling to the last item on every poll makes the grid request the next page;
                // at 2 per page, 8 titles take 4 pages and 3 titles take 2.
                grid.scrollToPosition(grid.getAdapter().getItemCount() - 1);
                return grid.getAdapter().getItemCount() == sizes[position];
            });
        }
    }

    @Test
    public void aSearchFromDiscoverListsTmdbsMatchesAndOpensOneAndNoMatchCloses() throws Exception {
        shadowOf(discover).clickMenuItem(R.id.action_search);
        EditText input = discover.findViewById(R.id.search_input);
        input.setText("lantern");
        // The search IME action is what starts SearchActivityDiscover with the typed query.
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        SearchActivityDiscover search = TitlePages.start(SearchActivityDiscover.class, shadowOf(discover).getNextStartedActivity());
        RecyclerView grid = ((SuperRecyclerView) search.findViewById(R.id.recyclerview)).getRecyclerView();
        AdTestSupport.waitFor(() -> grid.getAdapter().getItemCount() == 2);
        assertEquals("The Lantern Keeper", search.movies.get(1).getTitle());
        // year is held as a string, and it must survive into the Intent of the detail screen.
        assertEquals("1994", search.movies.get(1).year);
        Intent opened = TitlePages.tapRow(search, grid, 1, false);
        assertEquals(MovieDetailActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("1994", ((Movie) opened.getSerializableExtra("movie")).year);
        // is_from_discover tells MovieDetailActivity that it was opened from a Discover search.
        assertTrue(opened.getBooleanExtra("is_from_discover", false));

        SearchActivityDiscover nothing = TitlePages.start(SearchActivityDiscover.class, new Intent().putExtra("query", "Nothing Like It"));
        // The no-match dialog appears only after time passes on the looper, and its neutral button
        // finishes the activity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(nothing.isFinishing());
    }
}
