/*
 * Shows notification records in a RecyclerView and supports drag to reorder and swipe to dismiss
 * through the ItemTouchAdapter callbacks. Each row shows the title, the relative time, the message
 * and the cover of the record's movie, and a tap passes the image view and the record to the
 * hosting NotificationsActivity. A swipe removes the record from the list and refreshes the
 * activity's title and bell. It then passes the same record to the activity's addNotification, and
 * any failure there is only logged. The casts to NotificationsActivity are unchecked, so the
 * adapter must be hosted by that activity.
 */
package com.mitavex.freeiptv.adapters;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.mitavex.freeiptv.R;
import com.mitavex.freeiptv.activities.NotificationsActivity;
import com.mitavex.freeiptv.helpers.ItemTouchAdapter;
import com.mitavex.freeiptv.models.NotificationRecord;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Collections;

public class NotificationsAdapter extends RecyclerView.Adapter<NotificationsAdapter.NotificationViewHolder> implements ItemTouchAdapter {
    Activity activity;
    private Context context;
    ArrayList<NotificationRecord> items;

    public class NotificationViewHolder extends RecyclerView.ViewHolder {
        public final TextView title;
        public final TextView message;
        public final View root;
        public final TextView date;
        ImageView image;
         /**
          * Set on each bind; the click handler reads it when the tap happens, so a recycled row
          * passes its current record.
          */
         NotificationRecord item;

        public NotificationViewHolder(View view) {
            super(view);

            this.root = view;
            this.message = (TextView) view.findViewById(R.id.message);
            this.image = (ImageView) view.findViewById(R.id.image);
            this.title = (TextView) view.findViewById(R.id.title);
            this.date = (TextView) view.findViewById(R.id.date);
        }

        public String toString() {
            return super.toString() + " '" + this.title.getText() + "'";
        }


    }

    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {
        // Swapping the two entries matches a move of one step. For a jump of more than one, for
        // example 0 to 3, only those two records trade places and the rows between them do not
        // shift.
        Collections.swap(this.items, fromPosition, toPosition);
        notifyItemMoved(fromPosition, toPosition);
        return true;
    }

    @Override
    public void onItemSwipe(final int position) {

        // The record is read before removal so it can still be handed to the activity afterwards.
        NotificationRecord notificationRecord =items.get(position);
                items.remove(position);
                // Lets the row animate out; every later row moves up one position.
                notifyItemRemoved(position);
        ((NotificationsActivity)activity).refreshTitleAndBell();
        try {
            ((NotificationsActivity) activity).addNotification(notificationRecord);

        }catch (Exception e){e.printStackTrace();}
    }

    /**
     * The list is taken raw and must hold NotificationRecord objects.
     */
    public NotificationsAdapter(Context context, ArrayList items, Activity activity) {
        this.context = context;
        this.items = items;
        this.activity = activity;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public NotificationViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new NotificationViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.notification_view, parent, false));
    }

    @Override
    public void onBindViewHolder(final NotificationViewHolder holder, final int position) {
        holder.item = items.get(position);
        holder.title.setText(holder.item.getTitle());
        holder.date.setText(holder.item.getTimeAgo());
        holder.message.setText(holder.item.getMessage());
        try {

            // The cover comes from the record's movie image url, with no_cover shown while
            // loading. Only OutOfMemoryError is caught here.
            Picasso.with(context).load( this.items.get(position).getMovie().getImageUrl()).fit().placeholder( R.drawable.no_cover).centerCrop().into(holder.image);

        } catch (OutOfMemoryError e2) {
            e2.printStackTrace();

        }

        holder.root.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                (( NotificationsActivity) activity).onNotificationClick(holder.image, holder.item);
            }
        });
    }
}
