/*
 * Binds TVSchedule entries into AdItem holders from the schedule item layout: title, description,
 * a season and episode line, a channel line and a poster loaded by Picasso. The host activity's
 * class decides which openSchedule runs on a tap, so the same adapter serves both the schedule and
 * its history.
 */
package com.mitavex.freeiptv.adapters;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mitavex.freeiptv.R;
import com.mitavex.freeiptv.activities.TVScheduleActivity;
import com.mitavex.freeiptv.activities.TVScheduleHistoryActivity;
import com.mitavex.freeiptv.helpers.AdItem;
import com.mitavex.freeiptv.models.TVSchedule;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

/**
 * The shows of the TV schedule and of its history: poster, title, season and episode, channel and
 * times. A tap opens the show on the screen that lists it.
 */
public class TVScheduleAdapter extends RecyclerView.Adapter<AdItem> {

    Activity activity;
    /**
     * Held by reference from the host screen, which has to notify this adapter after changing it.
     */
    ArrayList<TVSchedule> schedules;

    public TVScheduleAdapter(Activity activity, ArrayList<TVSchedule> schedules) {
        this.activity = activity;
        this.schedules = schedules;
    }

    @Override
    public int getItemCount() {
        return schedules.size();
    }

    @Override
    public AdItem onCreateViewHolder(ViewGroup parent, int viewType) {
        return new AdItem(LayoutInflater.from(parent.getContext()).inflate(R.layout.tv_schedule_item_view, parent, false));
    }

    @Override
    public void onBindViewHolder(AdItem holder, int position) {
        final TVSchedule item = schedules.get(position);
        holder.title.setText(item.title);
        // The season line that follows joins seasonLabel and episodeTitle with a colon, for
        // example "S1: Pilot". Both extra views are looked up on every bind.
        holder.description.setText(item.description);
        ((TextView) holder.root.findViewById(R.id.episode_title)).setText(item.seasonLabel + ": " + item.episodeTitle);
        // The history keeps no times: its rows show the channel alone.
        ((TextView) holder.root.findViewById(R.id.channel_label)).setText(item.startTime == null ? item.channel
                : item.channel + "  " + item.startTime + "  " + item.endTime);
        // Load errors are caught per row: the load is cancelled and the view cleared, so a
        // recycled row does not show an earlier poster.
        try {
            Picasso.with(activity).load(item.imageUrl).fit().centerCrop().into(holder.image);
        } catch (Exception e) {
            e.printStackTrace();
            Picasso.with(activity).cancelRequest(holder.image);
            holder.image.setImageDrawable(null);
        }
        holder.root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A host of any other class ignores the tap.
                if (activity instanceof TVScheduleActivity) {
                    ((TVScheduleActivity) activity).openSchedule(item);
                } else if (activity instanceof TVScheduleHistoryActivity) {
                    ((TVScheduleHistoryActivity) activity).openSchedule(item);
                }
            }
        });
    }
}
