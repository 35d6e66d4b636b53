/*
 * Opens "Watch now" from TVHomeActivity and builds ChannelsListActivity2 from the Intent it
 * started. The categories and channels come from the feed that LiveTvServer.install and
 * StandInServer.start provide, and progress is tracked through the action bar title, which reads
 * "CATEGORY: N Channels". The test checks the category list, the first category's channels,
 * choosing another category, a search typed then cleared, and the extras openPlayer puts on the
 * player Intent.
 */
package com.mitavex.freeiptv.tv;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import com.mitavex.freeiptv.R;
import com.mitavex.freeiptv.activities.PlayerActivityLiveTV;
import com.mitavex.freeiptv.activities.TVHomeActivity;
import com.mitavex.freeiptv.models.ChannelTv;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import standin.LiveTvServer;
import standin.StandInServer;

/** "Watch now" on the Live TV home lists the JSON feed's categories, then a category's channels, which open in the player. */
@RunWith(RobolectricTestRunner.class)
public class ChannelsListActivity2Test {

    @Test
    public void listsTheCategoriesAndTheChannelsOfTheChosenOne() throws Exception {
        LiveTvServer.install();
        StandInServer.start();
        TVHomeActivity home = Robolectric.buildActivity(TVHomeActivity.class).setup().get();
        home.findViewById(R.id.watch_now).performClick();
        ChannelsListActivity2 list = Robolectric.buildActivity(ChannelsListActivity2.class,
                shadowOf(home).getNextStartedActivity()).setup().get();
        waitFor(list, "USA: 2 Channels");
        // Names may repeat (KIDS, SPORTS, UK, USA) and the list ends with "UNGROUPED CHANNELS";
        // list positions index this list.
        assertEquals(List.of("USA", "UK", "SPORTS", "KIDS", "INDIA", "KIDS", "MUSIC", "NEWS", "SPORTS", "UK", "USA", "UNGROUPED CHANNELS"),
                list.categoryNames);
        // The first category is shown without any tap.
        assertEquals(List.of("Coast to Coast", "Prairie Public"), names(list));

        ((ListView) list.findViewById(R.id.listview)).performItemClick(null, 7, 7);
        waitFor(list, "NEWS: 2 Channels");
        assertEquals(List.of("Global News", "Morning Report"), names(list));
        assertEquals("https://livetv.example/images/global-news.png", list.displayedChannels.get(0).logoUrl);
        // a search typed and cleared shows this category again, without the one opened before
        shadowOf(list).clickMenuItem(R.id.action_search);
        EditText search = list.findViewById(R.id.search_input);
        // Typing and then clearing the text must bring back this category's channels, not those of
        // the category shown first.
        search.setText("o");
        search.setText("");
        assertEquals(List.of("Global News", "Morning Report"), names(list));

        list.openPlayer(list.displayedChannels.get(1));
        Intent player = shadowOf(list).getNextStartedActivity();
        assertEquals(PlayerActivityLiveTV.class.getName(), player.getComponent().getClassName());
        // The index is the channel's position in displayedChannels, 1 for the second one.
        assertEquals(1, player.getIntExtra("index", -1));
        assertEquals("Morning Report", player.getStringExtra("title_simple"));
    }

    /**
     * Polls up to 1000 times at 20 ms, about 20 seconds, idling the main looper each time so
     * posted UI work runs; if the title never matches, it returns and the assertions that follow
     * fail.
     */
    private static void waitFor(ChannelsListActivity2 list, String title) throws InterruptedException {
        // String.valueOf turns a null title into "null", so the comparison never throws.
        for (int i = 0; i < 1000 && !title.equals(String.valueOf(list.getSupportActionBar().getTitle())); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    private static List<String> names(ChannelsListActivity2 list) {
        List<String> names = new ArrayList<>();
        for (ChannelTv channel : list.displayedChannels) names.add(channel.name);
        return names;
    }
}
