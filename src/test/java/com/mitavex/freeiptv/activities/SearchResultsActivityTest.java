package com.mitavex.freeiptv.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.belbelix.androidsdk.AdTestSupport;
import com.malinskiy.superrecyclerview.SuperRecyclerView;
import com.mitavex.freeiptv.App;
import com.mitavex.freeiptv.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The main search's results in the Movies and TV-series tabs; its priority servers and parental control. */
@RunWith(RobolectricTestRunner.class)
public class SearchResultsActivityTest {

    @Test
    public void aQueryFillsTheMoviesAndSeriesTabsATapOpensTheTitleAndNoResultShowsTheDialog() throws Exception {
        TitlePages.standIns();
        SearchResultsActivity screen = TitlePages.start(SearchResultsActivity.class, new Intent().putExtra("query", "the"));
        RecyclerView movies = ((SuperRecyclerView) TitlePages.tab(screen, 0)).getRecyclerView();
        RecyclerView series = ((SuperRecyclerView) TitlePages.tab(screen, 1)).getRecyclerView();
        TabLayout tabs = screen.findViewById(R.id.htab_tabs);
        assertEquals("Movies", tabs.getTabAt(0).getText());
        assertEquals("TV Series", tabs.getTabAt(1).getText());
        assertEquals(2, movies.getAdapter().getItemCount()); // The Lantern Keeper of 2016 and of 1994
        assertEquals(2, series.getAdapter().getItemCount()); // The Salt Road's two seasons
        // Rows in the two tabs open different detail classes; tapRow returns the started Intent.
        assertEquals(MovieDetailActivityIsStream.class.getName(), TitlePages.tapRow(screen, movies, 0, false).getComponent().getClassName());
        assertEquals(MovieDetailActivity.class.getName(), TitlePages.tapRow(screen, series, 1, false).getComponent().getClassName());

        // A second screen is started for the empty query; it is not kept because the check reads
        // the latest dialog instead.
        TitlePages.start(SearchResultsActivity.class, new Intent().putExtra("query", "Nothing Like It"));
        AdTestSupport.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        assertEquals(screen.getString(R.string.no_result_mess), ((TextView) ShadowDialog.getLatestDialog()
                .findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString());
    }

    @Test
    public void aPriorityQuerySearchesItsServerAndParentalControlLeavesOutTitlesNotSafeForKids() throws Exception {
        TitlePages.standIns();
        App.getInstance().prefs.edit().putBoolean("parental_control", true).apply();
        // The request asserted below goes out with server=5 and with q holding the title without
        // the suffix.
        TitlePages.start(SearchResultsActivity.class, new Intent().putExtra("query", "Night Orchardfreeflix1"));
        AdTestSupport.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog); // its one title is not safe for kids
        assertTrue(AdTestSupport.hit("GET api.backend.example/api_v2/code/main/movie_search_v4a.php?server=5&q=Night%20Orchard"));
    }

    @Test
    public void aMandatoryUpdateIsDownloadedIntoTheAppsOwnFolderAndHandedToTheInstaller() throws Exception {
        TitlePages.standIns();
        // Grants storage writing up front so the download can go ahead.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        String apk = "https://downloads.example/update.apk";
        // All three URL keys point at the same file, so whichever one the update code reads yields
        // the same download.
        App.getInstance().prefs.edit().putBoolean("update", true).putBoolean("mandatory_update", true)
                .putString("update_url", apk).putString("apk_url", apk).putString("apk_x86", apk).apply();
        SearchResultsActivity screen = TitlePages.start(SearchResultsActivity.class, new Intent().putExtra("query", "the"));
        RecyclerView movies = ((SuperRecyclerView) TitlePages.tab(screen, 0)).getRecyclerView();
        // While a mandatory update is pending, a tap on a title starts no activity, so tapRow
        // returns null.
        assertNull(TitlePages.tapRow(screen, movies, 0, false));
        Launcher.freshFileProvider();
        Launcher.press(Launcher.dialog(screen.getString(R.string.update_available_label)), DialogInterface.BUTTON_POSITIVE);
        AdTestSupport.waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
        // The file reaches the installer as a content URI under the app's provider authority, in
        // its updates folder.
        assertEquals("content://com.mitavex.freeiptv.provider/updates/FreeFlixHQ.Update.apk",
                shadowOf(screen).getNextStartedActivity().getDataString());
    }
}
