/*
 * Opens each screen the launcher can reach and checks both that it is the screen asked for and
 * that its first request arrives. The route sets for StreamSitesServer, LiveTvServer, TraktServer
 * and ShowsServer are installed before Launcher.start, which starts StandInServer. Each action on
 * the launcher leaves an Intent. The run helper checks that Intent's target class, builds the
 * screen from it and, when a request prefix is given, waits until StandInServer.hits() holds a
 * matching hit. The settings step also checks that a pending history clear is applied through
 * onActivityResult.
 */
package com.mitavex.freeiptv.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.belbelix.androidsdk.AdTestSupport;
import com.mitavex.freeiptv.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import standin.LiveTvServer;
import standin.ShowsServer;
import standin.StandInServer;
import standin.StreamSitesServer;
import standin.TraktServer;

/**
 * The earlier jobs from the launcher: each drawer and menu item, a title of the grid and a search
 * open their screen with the launcher's Intent, and the screen's first job reaches its stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class LauncherJoinsTest {

    @Test
    public void eachScreenOpensFromTheLauncherAndRunsItsFirstJob() throws Exception {
        StreamSitesServer.install();
        LiveTvServer.install();
        TraktServer.install();
        ShowsServer.install();
        MainActivity main = Launcher.start().get();

        // tapRow returns the Intent of the grid's first title. Its detail screen's first request
        // asks for that title and year, with the space in the title sent as '+'.
        run(TitlePages.tapRow(main, Launcher.grid(main).getRecyclerView(), 0, false), MovieDetailActivityIsStream.class,
                "GET www.omdbapi.com/?t=The+Lantern+Keeper&y=2016");
        main.searchView.openSearch();
        EditText query = main.searchView.findViewById(R.id.search_input);
        query.setText("lantern");
        // Sending IME_ACTION_SEARCH through onEditorAction submits the typed query, as the
        // keyboard's search key would.
        query.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        run(shadowOf(main).getNextStartedActivity(), SearchResultsActivity.class, "GET api.backend.example/api_v2/code/main/movie_search_v4a.php");
        Launcher.menu(main, R.id.action_settings);
        // Settings is started for a result, so its Intent is read from
        // getNextStartedActivityForResult; the null request skips the wait.
        run(shadowOf(main).getNextStartedActivityForResult().intent, SettingsActivity.class, null);

        // the settings' "clear search history" is done once the launcher is back
        main.searchView.activityResumed();
        assertTrue(suggestions(main).contains("lantern")); // the search above, kept
        com.mitavex.freeiptv.App.getInstance().prefs.edit().putBoolean("clear_history_pending", true).apply();
        // The flag is set directly and the result is delivered with request code 1100, so the
        // clear checked next comes from onActivityResult alone.
        main.onActivityResult(1100, Activity.RESULT_OK, null);
        assertFalse(suggestions(main).contains("lantern"));

        Launcher.drawer(main, R.id.action_discover);
        run(shadowOf(main).getNextStartedActivity(), DiscoverActivity.class, "GET api.themoviedb.org/3/movie/popular");
        Launcher.drawer(main, R.id.action_tv_schedule);
        run(shadowOf(main).getNextStartedActivity(), TVScheduleActivity.class, "POST flixanity.example/ajax/tv_schedule.php");
        Launcher.drawer(main, R.id.action_news);
        run(shadowOf(main).getNextStartedActivity(), NewsActivity.class, "GET api.backend.example/api_v2/code/main/get_movie_news.php?page=0");
        Launcher.drawer(main, R.id.action_trakt);
        run(shadowOf(main).getNextStartedActivity(), TraktActivationActivity.class, "POST api.trakt.tv/oauth/device/code");
        Launcher.drawer(main, R.id.action_cartoons);
        run(shadowOf(main).getNextStartedActivity(), CartoonListActivity.class, "GET api.backend.example/api_v2/code/main/get_cartoons.php");
        Launcher.drawer(main, R.id.action_anime);
        run(shadowOf(main).getNextStartedActivity(), AnimesListActivity.class, null);
        Launcher.drawer(main, R.id.action_wwe);
        run(shadowOf(main).getNextStartedActivity(), WweActivity.class, "GET api.backend.example/api_v2/code/main/wwe_search.php?q=");
        Launcher.drawer(main, R.id.action_tv);
        run(shadowOf(main).getNextStartedActivity(), TVHomeActivity.class, null);
        Launcher.drawer(main, R.id.action_downloads);
        run(shadowOf(main).getNextStartedActivity(), DownloadsActivity.class, null);
        Launcher.menu(main, R.id.action_refresh);
        // The restart is read from the application's shadow rather than the activity's, since the
        // application is where the test finds it started.
        Intent restart = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
    }

    private static List<String> suggestions(MainActivity main) {
        List<String> shown = new ArrayList<>();
        // Reads positions from 0 upward until getSuggestionAtPosition returns null, so an empty
        // search history yields an empty list.
        for (int i = 0; main.searchView.getSuggestionAtPosition(i) != null; i++) shown.add(main.searchView.getSuggestionAtPosition(i));
        return shown;
    }

    /** Starts the screen that the launcher asked for; its first request, if any, reaches the stand-in. */
    private static void run(Intent intent, Class<? extends Activity> screen, String request) throws Exception {
        // Checking the class first means a wrong target fails here, before that screen is built.
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        Robolectric.buildActivity(screen, intent).setup();
        if (request != null) {
            // A prefix match lets the rest of the request vary. A hit left by an earlier screen
            // with the same prefix also satisfies the wait.
            AdTestSupport.waitFor(() -> StandInServer.hits().stream().anyMatch(hit -> hit.startsWith(request)));
        }
    }
}
