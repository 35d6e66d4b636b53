/*
 * Checks that DownloadsActivity lists the downloads App keeps, grouped by the status
 * DownloadManager reports, and that it can cancel one. Two downloads are queued through
 * App.downloadMovie, one is given a 1500-byte file, and their DownloadManager requests are set to
 * successful and running through the shadow. The test then builds the screen, idles the main
 * looper, and checks the order, the total size, the rebinding of a row and the removal of the
 * running download from both the manager and downloadDb.
 */
package com.mitavex.freeiptv.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.mitavex.freeiptv.App;
import com.mitavex.freeiptv.R;
import com.mitavex.freeiptv.models.Download_;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

/** The downloads screen lists the kept downloads by DownloadManager's status, and cancels one. */
@RunWith(RobolectricTestRunner.class)
public class DownloadsActivityTest {

    @Test
    public void listsDownloadsByStatusAndCancelsOneInProgress() throws Exception {
        // Storage permissions are granted before queuing, because downloadMovie writes to external
        // storage.
        shadowOf(App.getInstance()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        DownloadManager manager = (DownloadManager) App.getInstance().getSystemService(Context.DOWNLOAD_SERVICE);
        // A plain Activity is enough to pass as the caller of downloadMovie.
        Activity player = Robolectric.buildActivity(Activity.class).setup().get();
        App.getInstance().downloadMovie(player, Uri.parse("https://video.googleusercontent.example/harbor-s1e1.mp4"), "Harbor Lights - Episode 1", "https://yesmovies.example/poster.jpg");
        App.getInstance().downloadMovie(player, Uri.parse("https://video.googleusercontent.example/harbor-s1e2.mp4"), "Harbor Lights - Episode 2", null);
        // downloadDb lists the later download first, so index 0 is Episode 2, left running, and
        // index 1 is Episode 1, marked finished.
        Download_ running = App.getInstance().downloadDb.getDownloads().get(0);
        Download_ finished = App.getInstance().downloadDb.getDownloads().get(1);
        // The 1500 bytes written here are what the screen sums into "1.5 kB" (1500 / 1000).
        Files.write(new File(finished.getPath()).toPath(), new byte[1500]);
        // getReference holds the DownloadManager id as a string, so it is parsed to look up the
        // shadow request.
        shadowOf(shadowOf(manager).getRequest(Long.parseLong(finished.getReference()))).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        shadowOf(shadowOf(manager).getRequest(Long.parseLong(running.getReference()))).setStatus(DownloadManager.STATUS_RUNNING);

        DownloadsActivity downloads = Robolectric.buildActivity(DownloadsActivity.class).setup().get();
        // Half a second of idling lets the screen query DownloadManager and fill its list.
        shadowOf(downloads.getMainLooper()).idleFor(Duration.ofMillis(500));

        // in progress first, then the finished one, each under its header
        assertEquals(4, ((RecyclerView) downloads.findViewById(R.id.download_listview)).getAdapter().getItemCount());
        assertEquals("Harbor Lights - Episode 2.mp4", downloads.downloads.get(0).getFileName());
        // Completed is kept as the string "0" or "1".
        assertEquals("0", downloads.downloads.get(0).getCompleted());
        assertEquals("1", downloads.downloads.get(1).getCompleted());
        assertEquals("1.5 kB", ((TextView) downloads.findViewById(R.id.total_size)).getText().toString());
        // the running download's row, recycled for the finished one, drops the red icon
        RecyclerView list = downloads.findViewById(R.id.download_listview);
        // Position 1 is the running row; binding position 3, the finished row, onto it must clear
        // the icon background the running state set.
        RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(1);
        list.getAdapter().bindViewHolder(row, 3);
        assertNull(row.itemView.findViewById(R.id.status_image).getBackground());

        // The confirmation dialog's positive button removes the request from DownloadManager and
        // the entry from downloadDb, leaving only Episode 1.
        downloads.confirmRemoval(downloads.downloads.get(0));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(downloads.getMainLooper()).idle();
        assertNull(shadowOf(manager).getRequest(Long.parseLong(running.getReference())));
        assertEquals(1, App.getInstance().downloadDb.getDownloads().size());
        assertEquals("Harbor Lights - Episode 1.mp4", App.getInstance().downloadDb.getDownloads().get(0).getFileName());
    }
}
