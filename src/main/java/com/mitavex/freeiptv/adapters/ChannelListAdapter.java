/*
 * Binds ChannelTv entries into grid or list rows, using one layout for the whole adapter, chosen
 * by the viewType passed in. Each holder keeps its current channel, and the click handlers read it
 * at click time. Taps are routed by the host activity's class. A long press toggles the channel in
 * the app's favorite channels store and reports the result in a toast.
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
import android.widget.Toast;

import com.mitavex.freeiptv.App;
import com.mitavex.freeiptv.R;
import com.mitavex.freeiptv.activities.ChannelsListActivity;
import com.mitavex.freeiptv.activities.PlayerActivityLiveTV;
import com.mitavex.freeiptv.events.SystemEvent;
import com.mitavex.freeiptv.models.ChannelTv;
import com.mitavex.freeiptv.tv.ChannelsListActivity2;
import com.squareup.picasso.Picasso;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;

/**
 * The channels of a live TV list, as a grid (view type 100) or a list (200), with their logos. A tap
 * opens the channel on the screen that shows the list (the lists open the player, the player's side
 * panel switches to it); a long press adds the channel to the favourite channels, or removes it.
 */
public class ChannelListAdapter extends RecyclerView.Adapter<ChannelListAdapter.ChannelViewHolder> {

    Context context;
    ArrayList<ChannelTv> channels;
    Activity activity;
    /** The callers' width hint; the item layouts size themselves. */
    int width;
    /**
     * Every row reports this same type: 200 selects the list layout and any other value the grid
     * layout.
     */
    int viewType;

    public ChannelListAdapter(Context context, ArrayList<ChannelTv> channels, Activity activity, int width, int viewType) {
        this.context = context;
        this.channels = channels;
        this.activity = activity;
        this.width = width;
        this.viewType = viewType;
    }

    @Override
    public int getItemCount() {
        return channels.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Constant for the whole adapter, so one list never mixes the two layouts.
        return viewType;
    }

    @Override
    public ChannelViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        int layout = viewType == 200 ? R.layout.channel_item_list : R.layout.channel_item_grid;
        return new ChannelViewHolder(LayoutInflater.from(parent.getContext()).inflate(layout, parent, false));
    }

    @Override
    public void onBindViewHolder(final ChannelViewHolder holder, int position) {
        holder.channel = channels.get(position);
        holder.name.setText(holder.channel.name);
        // A null logo URL, or one of 10 characters or fewer, counts as absent; for example, a
        // 6-character value clears the image. Clearing matters because holders are recycled, and
        // without it a row could keep a previous channel's logo.
        if (holder.channel.logoUrl != null && holder.channel.logoUrl.length() > 10) {
            try {
                // centerInside keeps the whole logo visible inside the fitted view.
                Picasso.with(context).load(holder.channel.logoUrl).fit().centerInside().into(holder.logo);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            holder.logo.setImageDrawable(null);
        }
        holder.root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The two list screens only open the player. In the player's side panel the tap
                // switches playback, then posts HIDE_CHANNEL_LIST on the event bus so a subscriber
                // can close the panel.
                if (activity instanceof ChannelsListActivity) {
                    ((ChannelsListActivity) activity).openPlayer(holder.channel);
                } else if (activity instanceof ChannelsListActivity2) {
                    ((ChannelsListActivity2) activity).openPlayer(holder.channel);
                } else if (activity instanceof PlayerActivityLiveTV) {
                    ((PlayerActivityLiveTV) activity).playChannel(holder.channel);
                    SystemEvent event = new SystemEvent();
                    event.action = SystemEvent.ACTION.HIDE_CHANNEL_LIST;
                    EventBus.getDefault().post(event);
                }
            }
        });
        holder.root.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // If the channel is already a favorite, it is removed. Otherwise
                // addFavoriteChannel's boolean result decides whether the added toast appears; a
                // false result shows nothing.
                if (App.getInstance().favoriteChannels.isChannelFavorite(holder.channel)) {
                    App.getInstance().favoriteChannels.removeFavoriteChannel(holder.channel);
                    Toast.makeText(context, holder.channel.name + " removed from favorites", Toast.LENGTH_SHORT).show();
                } else if (App.getInstance().favoriteChannels.addFavoriteChannel(holder.channel)) {
                    Toast.makeText(context, holder.channel.name + " added to favorites", Toast.LENGTH_SHORT).show();
                }
                // Returning true consumes the long press, so no click follows it.
                return true;
            }
        });
    }

    public class ChannelViewHolder extends RecyclerView.ViewHolder {
        public final View root;
        public final ImageView logo;
        public final TextView name;
        /**
         * Set on every bind; the listeners read it when clicked, so they act on the row's current
         * channel.
         */
        ChannelTv channel;

        public ChannelViewHolder(View view) {
            super(view);
            root = view;
            logo = (ImageView) view.findViewById(R.id.channel_logo);
            name = (TextView) view.findViewById(R.id.channel_name);
        }
    }
}
