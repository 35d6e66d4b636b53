package com.mitavex.freeiptv.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.belbelix.androidsdk.AdTestSupport;
import com.mitavex.freeiptv.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import standin.BackendServer;
import standin.StandInServer;

/** The movie news, series news and trailers tabs list the backend's items; an item shows its full text and article. */
@RunWith(RobolectricTestRunner.class)
public class NewsActivityTest {

    @Test
    public void eachTabListsItsFeedAndAnItemOpensItsArticle() throws Exception {
        BackendServer.install();
        StandInServer.start();
        NewsActivity news = Robolectric.buildActivity(NewsActivity.class).setup().get();
        String[][] firsts = {{"The Lantern Keeper lights up again", "The 2016 drama returns to cinemas & a harbour festival."},
                {"The Salt Road gets a third season", "The caravan rides on."}, {"Tidewater: first trailer", "The tide has other plans."}};
        // Expected row counts per tab, in the same order as firsts: movie news, series news,
        // trailers.
        int[] sizes = {3, 2, 2};
        RecyclerView movieNews = null;
        for (int tab = 0; tab < 3; tab++) {
            // A final copy of the loop index, so the waitFor lambda can capture it.
            final int position = tab;
            RecyclerView list = TitlePages.tab(news, tab).findViewById(R.id.recyclerview);
            AdTestSupport.waitFor(() -> list.getAdapter().getItemCount() == sizes[position]);
            // Creates and binds a holder for row 0 by hand, with view type 0, so its title and
            // description views can be read.
            RecyclerView.ViewHolder row = list.getAdapter().createViewHolder(list, 0);
            list.getAdapter().bindViewHolder(row, 0);
            assertEquals(firsts[tab][0], ((TextView) row.itemView.findViewById(R.id.title)).getText().toString());
            assertEquals(firsts[tab][1], ((TextView) row.itemView.findViewById(R.id.description)).getText().toString());
            if (tab == 0) movieNews = list;
        }
        TitlePages.tapRow(news, movieNews, 0, false);
        AlertDialog article = (AlertDialog) ShadowDialog.getLatestDialog();
        // The dialog shows the item's full text, which differs from the shorter description in the
        // list row.
        assertEquals("The 2016 drama returns to cinemas.A harbour festival shows it on a sail.",
                ((TextView) article.findViewById(android.R.id.message)).getText().toString());
        article.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work the click queued on the main looper, so the started activity is recorded
        // before it is read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent opened = shadowOf(news).getNextStartedActivity();
        assertEquals("https://backend.example/news/lantern-keeper", opened.getDataString());
    }
}
