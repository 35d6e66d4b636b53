/*
 * Tests the rules of the anime and WWE screens against ShowsServer. It covers which anime source
 * the "server_anime" preference searches, how a source with one file is played from a play button
 * instead of an episode list, and that direct sources are kept only while App.animeGoogleMode is
 * set. It also checks that a WWE search with no results shows a message and closes. Each test
 * first calls ShowsTestSupport.start, then builds screens with Robolectric and uses waitFor to
 * block until their network-loaded lists or dialogs appear.
 */
package com.mitavex.freeiptv.activities;

import static com.belbelix.androidsdk.AdTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.mitavex.freeiptv.App;
import com.mitavex.freeiptv.R;
import com.mitavex.freeiptv.models.Anime;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/** The anime sources' rules (the source searched, files, direct sources) and a search that finds nothing. */
@RunWith(RobolectricTestRunner.class)
public class ShowsRulesTest {

    @Test
    public void theSourceSetInTheSettingsIsSearchedAndItsSingleFilePlaysFromThePlayButton() throws Exception {
        ShowsTestSupport.start();
        // The preferences are written before the results screen is built, so its setup already
        // reads source "2" and the shown flag.
        App.getInstance().prefs.edit().putString("server_anime", "2").putBoolean("shown_security_message_anime", true).apply();
        final SearchResultActivtyAnime results = Robolectric.buildActivity(SearchResultActivtyAnime.class,
                new Intent(App.getInstance(), SearchResultActivtyAnime.class).putExtra("query", "blade")).setup().get();
        // Blocks until the results adapter holds at least one item for the "blade" query.
        waitFor(() -> ShowsTestSupport.list(results).getAdapter().getItemCount() > 0);
        assertEquals(List.of("Blade of Dawn: The Movie"), ShowsTestSupport.titles(results));

        ShowsTestSupport.tap(results, 0);
        // The detail page is built from the Intent that the tap started; getNextStartedActivity
        // hands that Intent over.
        AnimeDetailActivity page = Robolectric.buildActivity(AnimeDetailActivity.class, shadowOf(results).getNextStartedActivity()).setup().get();
        final Spinner sources = (Spinner) page.findViewById(R.id.spinner_servers);
        // The spinner's adapter stays null until the sources have loaded, so this waits for that
        // load.
        waitFor(() -> sources.getAdapter() != null);
        assertEquals("SOURCE 1  [ 1 File ]", sources.getSelectedItem());
        assertEquals("Aired: N/A", ((TextView) page.findViewById(R.id.date)).getText().toString());
        // With a single file the episode list is hidden, so playback goes through the play button
        // below.
        assertEquals(View.GONE, page.findViewById(R.id.listview).getVisibility());
        page.findViewById(R.id.play_single_media_button).performClick();
        // The player's "url" extra includes the episode and "server=1", matching the one source
        // shown.
        assertEquals("https://9anime.ch/watch/blade-of-dawn-the-movie/ep-1?server=1",
                shadowOf(page).getNextStartedActivity().getStringExtra("url"));
    }

    @Test
    public void theDirectSourcesAreKeptOnlyInGoogleMode() throws Exception {
        ShowsTestSupport.start();
        // animeGoogleMode is a static flag, so the finally block clears it even when an assertion
        // fails, keeping it from leaking into later tests.
        App.animeGoogleMode = true;
        try {
            final AnimeDetailActivity page = AnimeTest.page(AnimeTest.bladeOfDawn());
            final Spinner sources = (Spinner) page.findViewById(R.id.spinner_servers);
            waitFor(() -> sources.getAdapter() != null);
            // 35, the direct 40, 33; never 28
            assertEquals(3, sources.getAdapter().getCount());
            // The selected entry is the third source, "SOURCE 3  [ 2 episodes ]", not the first.
            assertEquals("SOURCE 3  [ 2 episodes ]", sources.getSelectedItem());
        } finally {
            App.animeGoogleMode = false;
        }
    }

    @Test
    public void aWweSearchThatFindsNothingSaysSoAndCloses() throws Exception {
        ShowsTestSupport.start();
        final WWESearchActivity results = Robolectric.buildActivity(WWESearchActivity.class,
                new Intent(App.getInstance(), WWESearchActivity.class).putExtra("query", "cage match")).setup().get();
        // getLatestDialog returns the most recently shown dialog, so this waits until the empty
        // search has shown its message.
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(results.getString(R.string.go_back_check_query_mess), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        // The neutral button's work is posted to the main looper; idling runs it before
        // isFinishing is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(results.isFinishing());
    }
}
