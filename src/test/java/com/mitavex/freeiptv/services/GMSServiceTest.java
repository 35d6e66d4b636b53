/*
 * Feeds push data maps into GMSService through FirebaseHost.deliver and follows each one through
 * the app. A push becomes a system notification with title, text and picture, a stored
 * notification row, and a visible bell item in MainActivity's toolbar. The notification's tap
 * Intent goes through MainActivity to the movie's detail screen, and NotificationsActivity lists
 * the stored rows, opens one on tap, deletes one on swipe and restores it through the snackbar's
 * undo. One service and one MainActivity serve all the steps, so the list screen sees both stored
 * pushes.
 */
package com.mitavex.freeiptv.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;

import com.belbelix.androidsdk.AdTestSupport;
import com.mitavex.freeiptv.App;
import com.mitavex.freeiptv.R;
import com.mitavex.freeiptv.activities.Launcher;
import com.mitavex.freeiptv.activities.MainActivity;
import com.mitavex.freeiptv.activities.MovieDetailActivityIsStream;
import com.mitavex.freeiptv.activities.NotificationsActivity;
import com.mitavex.freeiptv.models.Movie;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

import standin.FirebaseHost;

/** Push messages kept as notifications, shown, and opened from the system and the launcher. */
@RunWith(RobolectricTestRunner.class)
public class GMSServiceTest {

    @Test
    public void aPushMessageIsKeptShownAndOpensItsTitle() throws Exception {
        MainActivity main = Launcher.start().get();
        Map<String, String> push = new HashMap<>();
        // Every value is a string; title and message reappear as the notification's title and
        // text.
        push.put("not_type", "1");
        push.put("title", "The Lantern Keeper");
        push.put("movie_id", "7001");
        push.put("server", "is_movies");
        push.put("message", "Now on server 4");
        push.put("year", "2016");
        GMSService service = Robolectric.buildService(GMSService.class).create().get();
        FirebaseHost.deliver(service, "movies", push);

        NotificationManager manager = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification appears asynchronously, after its picture has been fetched.
        AdTestSupport.waitFor(() -> shadowOf(manager).size() == 1);
        Notification shown = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("The Lantern Keeper", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Now on server 4", shown.extras.getString(Notification.EXTRA_TEXT));
        assertNotNull(shown.extras.get(Notification.EXTRA_PICTURE)); // OMDb's poster of the title's year
        // The picture comes from a poster request that AdTestSupport.hit finds among the recorded
        // requests.
        assertTrue(AdTestSupport.hit("GET img.omdbapi.com/?i=tt9100001&apikey=OMDB_API_KEY&h=600"));
        assertEquals(1, App.getInstance().database.getNotifications().size());
        assertTrue(((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_notifications).isVisible());

        // a second message before a tap: the notification shows it, and its tap opens it through the launcher
        push.put("title", "Harbour Lights");
        push.put("movie_id", "7201");
        push.put("year", "2017");
        FirebaseHost.deliver(service, "movies", push);
        // Index 0 is read again until it carries the second push's title.
        AdTestSupport.waitFor(() -> "Harbour Lights".equals(shadowOf(manager).getAllNotifications().get(0).extras.getString(Notification.EXTRA_TITLE)));
        // The notification's PendingIntent holds the Intent it fires, which is built into a
        // MainActivity to see where it leads.
        Intent tap = shadowOf(shadowOf(manager).getAllNotifications().get(0).contentIntent).getSavedIntent();
        MainActivity opened = Robolectric.buildActivity(MainActivity.class, tap).setup().get();
        Intent page = shadowOf(opened).getNextStartedActivity();
        assertEquals(MovieDetailActivityIsStream.class.getName(), page.getComponent().getClassName());
        // The year is appended to the title: "Harbour Lights" with "2017" becomes "Harbour Lights
        // (2017)".
        assertEquals("Harbour Lights (2017)", ((Movie) page.getSerializableExtra("movie")).getTitle());

        // the bell lists them, newest first: a tap opens it the same way, a swipe removes it, undo puts it back
        Launcher.menu(main, R.id.action_notifications);
        NotificationsActivity list = Robolectric.buildActivity(NotificationsActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        RecyclerView rows = list.findViewById(R.id.recyclerview);
        // Both pushes share this message, so it is the tap below that shows row 0 is the newer
        // push.
        assertEquals("Now on server 4", ((TextView) rows.getChildAt(0).findViewById(R.id.message)).getText().toString());
        rows.getChildAt(0).performClick();
        assertEquals("Harbour Lights (2017)", ((Movie) shadowOf(list).getNextStartedActivity().getSerializableExtra("movie")).getTitle());
        ((com.mitavex.freeiptv.adapters.NotificationsAdapter) rows.getAdapter()).onItemSwipe(0);
        assertEquals(1, App.getInstance().database.getNotifications().size());
        assertEquals("Notifications (1)", list.getSupportActionBar().getTitle());
        // Idling 500 ms lets the snackbar be shown before its action is clicked.
        Launcher.idle(500);
        list.findViewById(android.support.design.R.id.snackbar_action).performClick();
        // Undo restores the row both in the store and in the adapter.
        assertEquals(2, App.getInstance().database.getNotifications().size());
        assertEquals(2, rows.getAdapter().getItemCount());
    }
}
