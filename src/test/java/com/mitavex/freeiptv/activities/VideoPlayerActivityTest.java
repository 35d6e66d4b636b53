/*
 * Opens the video player activity under Robolectric with three kinds of intent: a download passed
 * as the dl extra, an ACTION_VIEW link from another app, and a content URI it must refuse.
 * PlayerTestSupport.start is given the addresses a test will play. A position saved in prefs under
 * the played address makes a download resume near that point. Other tests check three more cases:
 * a download handed to an outside player as a readable content URI, playback that starts once
 * storage is granted at the prompt, and the subtitle offset step under a locale that writes
 * decimals with a comma.
 */
package com.mitavex.freeiptv.activities;

import static com.belbelix.androidsdk.AdTestSupport.waitFor;
import static com.mitavex.freeiptv.activities.PlayerTestSupport.source;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;

import com.mitavex.freeiptv.App;
import com.mitavex.freeiptv.R;
import com.mitavex.freeiptv.bvp.BetterVideoPlayer;
import com.mitavex.freeiptv.models.Download_;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.Locale;

/** The video player plays a downloaded file from where it stopped, and a video/* link another app hands it. */
@RunWith(RobolectricTestRunner.class)
public class VideoPlayerActivityTest {

    @Test
    public void playsADownloadFromItsKeptPositionAndAnHttpLinkButRefusesOtherLinks() throws Exception {
        // Storage is granted up front, so the download plays at once instead of waiting on the
        // permission prompt.
        shadowOf(App.getInstance()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File file = new File(Environment.getExternalStorageDirectory(), "DELUXEIPTV_Downloads/Harbor Lights - Episode 1.mp4");
        String played = "file:///" + file.getPath();
        // The link keeps its percent-escapes, %20 and %2B, so the check below can show that the
        // player gets it unchanged.
        String link = "https://video.googleusercontent.example/harbor%20s1e3.mp4?sig=a%2Bb";
        PlayerTestSupport.start(played, link);
        // The played address doubles as the prefs key for the kept position, here 30000 ms.
        App.getInstance().prefs.edit().putInt(played, 30000).apply();

        // as DownloadsActivity sends it
        Download_ download = new Download_();
        download.setPath(file.getPath());
        download.setFileName(file.getName());
        Intent intent = new Intent(App.getInstance(), VideoPlayerActivity.class).putExtra("dl", download);
        final VideoPlayerActivity fromDownloads = Robolectric.buildActivity(VideoPlayerActivity.class, intent).setup().get();
        waitFor(() -> PlayerTestSupport.playing(fromDownloads));
        assertEquals(played, source(fromDownloads));
        // The expected value is 25000 although 30000 was kept: playback resumes five seconds
        // before the saved point, within the 1000 ms tolerance.
        assertEquals(25000, ((BetterVideoPlayer) fromDownloads.findViewById(R.id.player)).getCurrentPosition(), 1000);

        // as another app's "open with" sends it: the address comes to the player as sent
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(link), "video/mp4");
        final VideoPlayerActivity fromLink = Robolectric.buildActivity(VideoPlayerActivity.class, view).setup().get();
        waitFor(() -> PlayerTestSupport.playing(fromLink));
        // Equality with the raw link shows the address was neither decoded nor re-encoded on the
        // way.
        assertEquals(link, source(fromLink));

        Intent content = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse("content://media/external/video/7"), "video/mp4");
        VideoPlayerActivity refused = Robolectric.buildActivity(VideoPlayerActivity.class, content).setup().get();
        assertNull(source(refused));
        assertEquals(App.getInstance().getString(R.string.error_loading_mov_mess), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void handsADownloadToTheChosenPlayerAsAContentUriItMayRead() throws Exception {
        shadowOf(App.getInstance()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // With change_player on, the activity hands the download to another app instead of playing
        // it.
        App.getInstance().prefs.edit().putBoolean("change_player", true).apply();
        File file = new File(Environment.getExternalStorageDirectory(), "DELUXEIPTV_Downloads/Harbor Lights - Episode 1.mp4");
        Download_ download = new Download_();
        download.setPath(file.getPath());
        download.setFileName(file.getName());
        Intent intent = new Intent(App.getInstance(), VideoPlayerActivity.class).putExtra("dl", download);
        // Called before the activity is built, because the hand-off needs a content URI for the
        // file.
        Launcher.freshFileProvider();
        VideoPlayerActivity activity = Robolectric.buildActivity(VideoPlayerActivity.class, intent).setup().get();
        // Half a second of looper time lets the hand-off start before the started intent is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));

        Intent handedOver = shadowOf(activity).getNextStartedActivity();
        assertEquals("content", handedOver.getData().getScheme());
        // The read-grant flag lets the receiving app open the content URI without storage
        // permission of its own.
        assertTrue((handedOver.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void playsADownloadFromItsKeptPositionOnceStorageIsGrantedAtThePrompt() throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), "DELUXEIPTV_Downloads/Harbor Lights - Episode 2.mp4");
        String played = "file:///" + file.getPath();
        PlayerTestSupport.start(played);
        App.getInstance().prefs.edit().putInt(played, 30000).apply();
        Download_ download = new Download_();
        download.setPath(file.getPath());
        download.setFileName(file.getName());
        Intent intent = new Intent(App.getInstance(), VideoPlayerActivity.class).putExtra("dl", download);
        final VideoPlayerActivity activity = Robolectric.buildActivity(VideoPlayerActivity.class, intent).setup().get();
        // Without storage permission nothing plays at setup; the activity waits for the prompt's
        // answer.
        assertNull(source(activity));

        String[] storage = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        // The shadow app grants the permissions before the callback runs, so any permission check
        // inside the callback succeeds.
        shadowOf(App.getInstance()).grantPermissions(storage);
        // Request code 100 with both results granted, as the prompt would return them.
        activity.onRequestPermissionsResult(100, storage, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        waitFor(() -> PlayerTestSupport.playing(activity));
        assertEquals(played, source(activity));
        assertEquals(25000, ((BetterVideoPlayer) activity.findViewById(R.id.player)).getCurrentPosition(), 1000);
    }

    @Test
    public void stepsTheSubtitleOffsetOnADeviceWithACommaDecimalSeparator() throws Exception {
        shadowOf(App.getInstance()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse("https://video.googleusercontent.example/harbor.mp4"), "video/mp4");
        VideoPlayerActivity activity = Robolectric.buildActivity(VideoPlayerActivity.class, view).setup().get();
        // The current default locale is saved so the finally block can restore it and later tests
        // keep their locale; the German locale writes decimals with a comma.
        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY);
        try {
            ((BetterVideoPlayer) activity.findViewById(R.id.player)).getToolbar().getMenu().performIdentifierAction(R.id.action_captions, 0);
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Runs the posted work, so the offset dialog opened by the first dialog's OK button
            // becomes the latest dialog.
            shadowOf(Looper.getMainLooper()).idle();
            Dialog offset = ShadowDialog.getLatestDialog();
            offset.findViewById(R.id.button_plus_offset).performClick();
            offset.findViewById(R.id.button_plus_offset).performClick();
            // Two steps of 0.1 from zero must read 0.2 with a point, not 0,2, even under the
            // German locale.
            assertEquals("0.2", ((EditText) offset.findViewById(R.id.edit_text_offset)).getText().toString());
        } finally {
            Locale.setDefault(locale);
        }
    }
}
