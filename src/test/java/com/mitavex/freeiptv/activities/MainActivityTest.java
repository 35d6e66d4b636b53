/*
 * Exercises MainActivity's own jobs. These are the catalogue grid's paging, refresh, genre filter
 * and series switch; search with typed and spoken queries; the favourites and watched lists behind
 * the parental passcode; the update offer and install; the remove-ads and unregister flow; the
 * share, feedback and follow intents; and the start-up prompts. Each test opens the launcher with
 * Launcher.start and acts through menus, drawer items and dialogs. It then checks started Intents,
 * prefs, databases and the requests the server logged, read through AdTestSupport.hit and waitFor.
 */
package com.mitavex.freeiptv.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.os.Environment;
import android.speech.RecognizerIntent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.belbelix.androidsdk.AdTestSupport;
import com.mitavex.freeiptv.App;
import com.mitavex.freeiptv.R;
import com.mitavex.freeiptv.materialsearchview.MaterialSearchView;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import standin.BackendServer;

/** The launcher's jobs. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The catalogue request up to the server number. The tests append the server, genre, year,
     * page, sort and safe values; for example, server 4 with page 1 is the movies' second page.
     */
    private static final String CATALOGUE = "GET api.backend.example/api_v2/code/main/get_movies_v4a.php?server=";

    @Test
    public void catalogueGridPagesRefreshesFiltersAndSwitchesToSeries() throws Exception {
        ActivityController<MainActivity> launcher = Launcher.start();
        MainActivity main = launcher.get();
        assertEquals("Movies", main.getSupportActionBar().getTitle());
        // the next page comes as the grid's end shows
        AdTestSupport.waitFor(() -> main.movies.size() == 3);
        // page=1 on server 4 shows that a second page was asked for. Pages count from 0, as the
        // series request at page=0 shows.
        assertTrue(AdTestSupport.hit(CATALOGUE + "4&genre=&year=&page=1&sort=popular&safe=1"));

        // The refresh listener is read from SwipeRefreshLayout's private mListener field by
        // reflection and called directly, since no pull gesture is played.
        SwipeRefreshLayout.OnRefreshListener pull = ReflectionHelpers.getField(Launcher.grid(main).getSwipeToRefresh(), "mListener");
        pull.onRefresh();
        // The grid is emptied at once on refresh, before the reload fills it again.
        assertEquals(0, main.movies.size());
        AdTestSupport.waitFor(() -> main.movies.size() > 0);

        MainActivity filtered = filter(launcher, 12, DialogInterface.BUTTON_POSITIVE); // Romance
        assertEquals("Movies:Romance", filtered.getSupportActionBar().getTitle());
        assertEquals(1, filtered.movies.size());
        assertEquals("Harbour Lights", filtered.movies.get(0).getTitle());

        filter(launcher, 0, DialogInterface.BUTTON_NEUTRAL); // reset
        Launcher.menu(launcher.get(), R.id.action_tvseries);
        // With the filter reset, the series menu switches the catalogue; the 300 ms idle lets the
        // launcher's delayed steps run.
        Launcher.idle(300);
        MainActivity series = launcher.get();
        AdTestSupport.waitFor(() -> series.movies.size() == 2);
        assertEquals("TV Series", series.getSupportActionBar().getTitle());
        assertEquals("The Salt Road", series.movies.get(1).getTitle());
        assertEquals("2", series.movies.get(1).season);
        // Series come from server 6, starting again at page 0.
        assertTrue(AdTestSupport.hit(CATALOGUE + "6&genre=&year=&page=0&sort=popular&safe=1"));
    }

    /** Picks a genre in the filter and applies or resets it: the launcher starts anew with it. */
    private static MainActivity filter(ActivityController<MainActivity> launcher, int genre, int button) throws Exception {
        // Opens the filter dialog from the menu and sets the genre spinner by index before
        // pressing the button. The launcher is then read from the controller again, since the
        // filter starts it anew, and the wait returns once titles load.
        Launcher.menu(launcher.get(), R.id.action_filter);
        Dialog filter = ShadowDialog.getLatestDialog();
        ((Spinner) filter.findViewById(R.id.filter_genre)).setSelection(genre);
        Launcher.press(filter, button);
        MainActivity main = launcher.get();
        AdTestSupport.waitFor(() -> main.movies.size() > 0);
        return main;
    }

    @Test
    public void searchSuggestsTitlesAndOpensTheResults() throws Exception {
        MainActivity main = Launcher.start().get();
        // A recognizer is registered so the package manager resolves ACTION_RECOGNIZE_SPEECH for
        // the launcher's search, and the voice button is expected to be VISIBLE with it.
        ResolveInfo recognizer = new ResolveInfo(); // the device's speech recognizer
        recognizer.activityInfo = new ActivityInfo();
        recognizer.activityInfo.packageName = recognizer.activityInfo.name = "example.speech";
        shadowOf(main.getPackageManager()).addResolveInfoForIntent(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), recognizer);
        Launcher.menu(main, R.id.action_search);
        MaterialSearchView search = main.findViewById(R.id.search_view);
        assertTrue(search.isOpen());
        ((EditText) search.findViewById(R.id.search_input)).setText("lantern");
        // Suggestions arrive asynchronously, so the test polls until the first one is the
        // lowercase title.
        AdTestSupport.waitFor(() -> "the lantern keeper".equals(search.getSuggestionAtPosition(0)));
        ((ListView) search.findViewById(R.id.search_suggestions)).performItemClick(null, 0, 0);
        Intent results = shadowOf(main).getNextStartedActivity();
        assertEquals(SearchResultsActivity.class.getName(), results.getComponent().getClassName());
        assertEquals("the lantern keeper", results.getStringExtra("query"));

        // a spoken search
        assertEquals(View.VISIBLE, search.findViewById(R.id.search_voice).getVisibility());
        search.findViewById(R.id.search_voice).performClick();
        Intent speech = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, speech.getAction());
        // The recognizer is started for a result, and receiveResult hands back its candidates; the
        // first, harbour lights, becomes the query.
        shadowOf(main).receiveResult(speech, Activity.RESULT_OK, new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS,
                new ArrayList<>(Arrays.asList("harbour lights"))));
        assertEquals("harbour lights", shadowOf(main).getNextStartedActivity().getStringExtra("query"));

        // another screen's search does not handle speech: no voice button
        Launcher.drawer(main, R.id.action_discover);
        // TitlePages.start builds DiscoverActivity from the Intent the drawer item fired.
        DiscoverActivity discover = TitlePages.start(DiscoverActivity.class, shadowOf(main).getNextStartedActivity());
        shadowOf(discover).clickMenuItem(R.id.action_search);
        assertEquals(View.GONE, discover.findViewById(R.id.search_voice).getVisibility());
    }

    @Test
    public void favouritesAndWatchedListsShowAndClearBehindTheParentalPasscode() throws Exception {
        ActivityController<MainActivity> launcher = Launcher.start();
        MainActivity main = launcher.get();
        // The first grid title is saved as a favourite and the second as watched, so each list has
        // one entry.
        App.getInstance().db.addFavorite(main.movies.get(0));
        App.getInstance().db.addHistory(main.movies.get(1));

        Launcher.drawer(main, R.id.action_my_favorites);
        assertEquals("Favorites", main.getSupportActionBar().getTitle());
        assertEquals(1, main.movies.size());
        assertTrue(main.optionsMenu.findItem(R.id.action_clear).isVisible());
        Launcher.menu(main, R.id.action_clear);
        // Launcher.dialog finds the confirmation by part of its text, and its positive button
        // empties the favourites.
        Launcher.press(Launcher.dialog("clear all your Favorites"), DialogInterface.BUTTON_POSITIVE);
        assertTrue(App.getInstance().database.getFavorites().isEmpty());

        // Turning parental control on with passcode 1234 makes clearing the watched list ask for
        // the passcode first.
        App.getInstance().prefs.edit().putBoolean("parental_control", true).putInt("nsfk_passcode", 1234).apply();
        // The launcher is taken again from its controller and given time to load titles before the
        // watched list is opened.
        MainActivity again = launcher.get();
        AdTestSupport.waitFor(() -> again.movies.size() > 0);
        Launcher.drawer(again, R.id.action_watched_history);
        assertEquals("Watched", again.getSupportActionBar().getTitle());
        // The watched entry is the second grid title, whose year is 1994.
        assertEquals("1994", again.movies.get(0).year);
        // 4321 is tried first and 1234 second; only the right one leads on to the confirmation
        // found next.
        for (String passcode : new String[]{"4321", "1234"}) {
            Launcher.menu(again, R.id.action_clear);
            Dialog asked = ShadowDialog.getLatestDialog();
            ((EditText) asked.findViewById(R.id.userInputDialog1)).setText(passcode);
            Launcher.press(asked, DialogInterface.BUTTON_POSITIVE);
        }
        assertEquals(1, App.getInstance().database.getHistory().size()); // the wrong passcode cleared nothing
        Launcher.press(Launcher.dialog("watched movies and shows"), DialogInterface.BUTTON_POSITIVE);
        assertTrue(App.getInstance().database.getHistory().isEmpty());
    }

    @Test
    public void anUpdateIsOfferedAndInstalledAndAMandatoryOneBlocksTitles() throws Exception {
        // Storage write permission is granted before the launcher starts, for the update steps
        // that follow.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        SharedPreferences prefs = App.getInstance().prefs;
        Launcher.start();
        // The first start only records the update in prefs, and marks it optional, since
        // mandatory_update is false.
        AdTestSupport.waitFor(() -> prefs.getBoolean("update", false));
        assertFalse(prefs.getBoolean("mandatory_update", true));

        // the next start offers it
        MainActivity main = Launcher.start().get();
        // A 1000 ms idle lets the delayed offer appear. freshFileProvider then clears the
        // FileProvider cache left by earlier tests, so the install URI uses this test's folders.
        Launcher.idle(1000);
        Launcher.freshFileProvider();
        Launcher.press(Launcher.dialog("faster catalogue pages"), DialogInterface.BUTTON_POSITIVE);
        // The download finishes in the background, so the test polls until an activity has been
        // started.
        AdTestSupport.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent install = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        // The APK is offered through the content provider's updates path rather than through a
        // file URI.
        assertEquals("content://com.mitavex.freeiptv.provider/updates/FreeFlixHQ.Update.apk", install.getDataString());
        // The 205-byte APK is written to the app's own external files folder.
        assertEquals(205, new File(main.getExternalFilesDir(null), "FreeFlixHQ.Update.apk").length());
        assertFalse(new File(Environment.getExternalStorageDirectory(), "FreeFlixHQ.Update.apk").exists()); // not in the shared storage's root

        // Setting updateType to mandatory makes the next open record mandatory_update as true. The
        // first grid row then opens nothing, and the update dialog is shown instead.
        BackendServer.updateType = "mandatory";
        MainActivity blocked = Launcher.open().get();
        AdTestSupport.waitFor(() -> prefs.getBoolean("mandatory_update", false));
        assertNull(TitlePages.tapRow(blocked, Launcher.grid(blocked).getRecyclerView(), 0, false));
        Launcher.dialog("There is a new Update available");
    }

    @Test
    public void removeAdsIsAnsweredNotProAndAProDeviceUnregisters() throws Exception {
        MainActivity main = Launcher.start().get();
        // While the device is not pro, Remove ads is answered with a dialog rather than with pro
        // status.
        Launcher.menu(main, R.id.action_remove_ads);
        Launcher.dialog("Remove ads");

        // the donation path: the account donated with is checked, and the stand-in knows no donation
        main.showPaypalDialog();
        // The negative button of the email dialog opens the account picker, and the chosen account
        // is returned through receiveResult.
        Launcher.press(Launcher.dialog("SEND YOUR EMAIL NOW"), DialogInterface.BUTTON_NEGATIVE);
        Intent picker = shadowOf(main).getNextStartedActivityForResult().intent;
        shadowOf(main).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "viewer@mail.example"));
        // An email to the support address is started for the picked account.
        assertEquals("support@mail.example", shadowOf(main).getNextStartedActivity().getData().getSchemeSpecificPart());
        AdTestSupport.waitFor(() -> "No donation was found for this account.".equals(ShadowToast.getTextOfLatestToast()));
        // The status check carries the picked account as its email parameter. With no donation
        // found, fastPlayerLaunch stays false.
        assertTrue(AdTestSupport.hit("GET api.backend.example/tools/check_remove_ads_status.php?email=viewer@mail.example"));
        assertFalse(App.fastPlayerLaunch);

        // a pro device (set here, by the test) unregisters
        App.fastPlayerLaunch = true;
        // Both pro prefs are set along with the flag, so the menu offers to unregister. Its
        // positive button sends the unregister request and clears is_pro_user.
        App.getInstance().prefs.edit().putBoolean("is_pro_user", true).putString("pro_user_mail", "viewer@mail.example").apply();
        Launcher.menu(main, R.id.action_remove_ads);
        Launcher.press(Launcher.dialog("already registered"), DialogInterface.BUTTON_POSITIVE);
        // The unregister runs in the background, so the test waits for fastPlayerLaunch to drop.
        AdTestSupport.waitFor(() -> !App.fastPlayerLaunch);
        assertTrue(AdTestSupport.hit("GET backend.example/projects/scripts/api/unregister_device_for_ads.php?email=viewer@mail.example"));
        assertFalse(App.getInstance().prefs.getBoolean("is_pro_user", true));
    }

    @Test
    public void shareFeedbackAndFollowIntents() throws Exception {
        MainActivity main = Launcher.start().get();
        Launcher.drawer(main, R.id.setting_share_app);
        Intent share = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith(App.secureHostAlt));
        // The menu's share item starts the same ACTION_SEND as the drawer item.
        Launcher.menu(main, R.id.action_share_app_menu);
        assertEquals(Intent.ACTION_SEND, shadowOf(main).getNextStartedActivity().getAction());

        Launcher.drawer(main, R.id.setting_feedback);
        // The feedback dialog's positive button writes to the support address with the "ACP: N"
        // line in the body. Its negative button starts the movie request mail instead.
        Launcher.press(Launcher.dialog("Send feedback"), DialogInterface.BUTTON_POSITIVE);
        Intent feedback = shadowOf(main).getNextStartedActivity();
        assertEquals("support@mail.example", feedback.getData().getSchemeSpecificPart());
        assertTrue(feedback.getStringExtra(Intent.EXTRA_TEXT).contains("ACP: N"));
        Launcher.drawer(main, R.id.setting_feedback);
        Launcher.press(Launcher.dialog("Request a movie"), DialogInterface.BUTTON_NEGATIVE);
        assertEquals("Movie Request on FREEFLIX(Android)", shadowOf(main).getNextStartedActivity().getStringExtra(Intent.EXTRA_SUBJECT));

        Launcher.menu(main, R.id.action_website);
        assertEquals("market://details?id=com.mitavex.freeiptv", shadowOf(main).getNextStartedActivity().getDataString());
        Launcher.drawer(main, R.id.setting_follow_us);
        assertEquals("fb://page/000000000000000", shadowOf(main).getNextStartedActivity().getDataString());
    }

    @Test
    public void startUpPromptsOldVersionBackupReleaseNotesAndTraktWelcome() throws Exception {
        // An installed package named com.example.cinemax brings up the uninstall prompt checked
        // below.
        PackageInfo old = new PackageInfo();
        old.packageName = "com.example.cinemax";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(old);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // A serialized HashMap with default_server "7" is written where App.dataFolderName and
        // App.backupTag point on external storage. Accepting the backup prompt copies it into
        // prefs.
        File backup = new File(Environment.getExternalStorageDirectory(), App.dataFolderName + "/" + App.backupTag);
        backup.getParentFile().mkdirs();
        HashMap<String, Object> settings = new HashMap<>();
        settings.put("default_server", "7");
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(backup))) {
            out.writeObject(settings);
        }

        MainActivity main = Launcher.start().get();
        Launcher.press(Launcher.dialog("Uninstall the Old Version"), DialogInterface.BUTTON_POSITIVE);
        assertEquals("package:com.example.cinemax", shadowOf(main).getNextStartedActivityForResult().intent.getDataString());
        Launcher.press(Launcher.dialog("A backup of your settings"), DialogInterface.BUTTON_POSITIVE);
        assertEquals("7", App.getInstance().prefs.getString("default_server", ""));

        // Storage permission is revoked before the release note, so the note's neutral button
        // leads to a permission request, checked after a 1000 ms idle.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Launcher.idle(2000);
        Launcher.press(Launcher.dialog("v1.0 Release Note"), DialogInterface.BUTTON_NEUTRAL);
        Launcher.idle(1000);
        assertTrue(shadowOf(main).getLastRequestedPermission().requestedPermissions[0].contains("STORAGE"));

        App.getInstance().prefs.edit().putString("trakt_user_name", "viewer").apply();
        // Posting USER_LOGGED_IN on the default EventBus, with trakt_user_name set, brings up a
        // welcome dialog greeting that name. Its neutral button opens TraktTvSettingsActivity.
        EventBus.getDefault().post(App.TRAKT_TV_EVENT.USER_LOGGED_IN);
        Launcher.press(Launcher.dialog("Hello viewer"), DialogInterface.BUTTON_NEUTRAL);
        assertEquals(TraktTvSettingsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }
}
