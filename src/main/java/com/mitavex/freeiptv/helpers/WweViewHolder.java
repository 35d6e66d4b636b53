package com.mitavex.freeiptv.helpers;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.mitavex.freeiptv.R;
import com.mitavex.freeiptv.models.Wwe;

/** A WWE show's card in WweAdapter's list: its poster and title. */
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
