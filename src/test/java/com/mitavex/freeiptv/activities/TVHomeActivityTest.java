/*
 * Tests the Live TV home's two ways of opening a playlist. One is a URL and name typed into its
 * dialog; the other is a file picked from the Downloads folder. Each way starts a channel-list
 * screen with the playlist in the "url" extra and adds an entry to the IPTV history. The test runs
 * both in turn on one home screen, then reads the history database and checks both entries' type,
 * name and URL.
 */
package com.mitavex.freeiptv.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.EditText;

import com.mitavex.freeiptv.App;
import com.mitavex.freeiptv.R;
import com.mitavex.freeiptv.models.IptvHistory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/** The Live TV home opens a playlist URL typed in its dialog, and a file chosen in the Downloads folder. */
@RunWith(RobolectricTestRunner.class)
public class TVHomeActivityTest {

    @Test
    public void addsAPlaylistUrlAndAFileToTheHistoryAndOpensThemInTheChannelList() throws Exception {
        TVHomeActivity home = Robolectric.buildActivity(TVHomeActivity.class).setup().get();

        // add_file opens a support-library AlertDialog holding the url_text and name_text fields.
        home.findViewById(R.id.add_file).performClick();
        android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.url_text)).setText("http://iptv.example/tv.m3u");
        ((EditText) dialog.findViewById(R.id.name_text)).setText("Stand-in TV");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The positive button's follow-up work is posted to the main looper, so it is idled before
        // the started Intent is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent list = shadowOf(home).getNextStartedActivity();
        assertEquals(ChannelsListActivity.class.getName(), list.getComponent().getClassName());
        assertEquals("http://iptv.example/tv.m3u", list.getStringExtra("url"));
        // The typed name travels as the "label" extra.
        assertEquals("Stand-in TV", list.getStringExtra("label"));

        // The folder is created if missing, and an empty "europe.m3u" is enough, since only its
        // listing in the chooser matters.
        File downloads = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DOWNLOADS);
        downloads.mkdirs();
        File file = new File(downloads, "europe.m3u");
        new FileOutputStream(file).close();
        home.findViewById(R.id.storage).performClick();
        // The file chooser is a framework android.app.AlertDialog, unlike the support dialog
        // above, so it is read through ShadowAlertDialog.
        AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(chooser).clickOnItem(1); // "..", then the folder's one file
        shadowOf(Looper.getMainLooper()).idle();
        Intent opened = shadowOf(home).getNextStartedActivity();
        // A chosen file is marked with "is_file" true and passed by its absolute path in "url".
        assertTrue(opened.getBooleanExtra("is_file", false));
        assertEquals(file.getAbsolutePath(), opened.getStringExtra("url"));

        List<String> history = new ArrayList<>();
        for (IptvHistory item : App.getInstance().historyDatabase.getIptvHistory()) {
            history.add(item.type + " " + item.name + " " + item.url);
        }
        // Type 1 is the file and type 2 the URL. The URL entry is named by its last path segment,
        // "tv.m3u", not by the typed label. The later-added file comes first in the order
        // getIptvHistory returns.
        assertEquals(List.of("1 europe.m3u " + file.getAbsolutePath(), "2 tv.m3u http://iptv.example/tv.m3u"), history);
    }
}
