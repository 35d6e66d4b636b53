package com.mitavex.freeiptv.helpers;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.mitavex.freeiptv.R;
import com.mitavex.freeiptv.models.Wwe;

/**
 * A poster card (wwe_item_view): its poster and title. WweAdapter's cards keep their WWE show in item;
 * CartoonAdapter's and AnimeGridAdapter's cards are held in it too.
 */
public class WweViewHolder extends RecyclerView.ViewHolder {

    public final View view;
    public final ImageView image;
    public final TextView titleView;
    public Wwe item;

    public WweViewHolder(View view) {
        super(view);
        this.view = view;
        image = (ImageView) view.findViewById(R.id.poster);
        titleView = (TextView) view.findViewById(R.id.title);
    }
}
