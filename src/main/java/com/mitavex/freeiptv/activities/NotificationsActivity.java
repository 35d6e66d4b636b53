package com.mitavex.freeiptv.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.View;
import android.widget.ImageView;

import com.mitavex.freeiptv.App;
import com.mitavex.freeiptv.R;
import com.mitavex.freeiptv.adapters.NotificationsAdapter;
import com.mitavex.freeiptv.models.NotificationRecord;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;

/**
 * The notifications received (GMSService keeps them): a tap opens the title on the launcher, a row
 * can be dragged to another place or swiped away, and a swiped one can be put back.
 */
public class NotificationsActivity extends AppCompatActivity {

    ArrayList<NotificationRecord> notifications;
    NotificationsAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notifications);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        notifications = App.getInstance().database.getNotifications();
        adapter = new NotificationsAdapter(getBaseContext(), notifications, this);
        RecyclerView list = (RecyclerView) findViewById(R.id.recyclerview);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setAdapter(adapter);
        new ItemTouchHelper(new ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP | ItemTouchHelper.DOWN,
                ItemTouchHelper.START | ItemTouchHelper.END) {
            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder from, RecyclerView.ViewHolder to) {
                return adapter.onItemMove(from.getAdapterPosition(), to.getAdapterPosition());
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder row, int direction) {
                adapter.onItemSwipe(row.getAdapterPosition());
            }
        }).attachToRecyclerView(list);
        refreshTitleAndBell();
    }

    /** The title counts the notifications; the launcher's bell follows. */
    public void refreshTitleAndBell() {
        getSupportActionBar().setTitle(getString(R.string.notifications_label) + " (" + notifications.size() + ")");
        EventBus.getDefault().postSticky(App.APP_EVENT_DOWNLOAD.NEW_NOTIFICATION);
    }

    /**
     * A notification swiped out of the list: it leaves the store too, and "Undo" adds it back to
     * both.
     */
    public void addNotification(final NotificationRecord notification) {
        App.getInstance().database.removeNotification(notification);
        Snackbar.make(findViewById(R.id.recyclerview), R.string.notification_removed_label, Snackbar.LENGTH_LONG)
                .setAction(R.string.undo_label, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        App.getInstance().database.addNotification(notification);
                        notifications.clear();
                        notifications.addAll(App.getInstance().database.getNotifications());
                        adapter.notifyDataSetChanged();
                        refreshTitleAndBell();
                    }
                }).show();
    }

    /** Opens the notification's title, as a tap on the system notification does. */
    public void onNotificationClick(ImageView poster, NotificationRecord notification) {
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("movie", notification.getMovie());
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }
}
