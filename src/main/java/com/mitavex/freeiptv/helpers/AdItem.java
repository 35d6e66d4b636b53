package com.mitavex.freeiptv.helpers;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.mitavex.freeiptv.R;
import com.mitavex.freeiptv.models.NewsItem;

/**
 * A row of the news lists (the native-ad adapter's item type): its title, text and image, and the
 * news item it shows.
 */
public class AdItem extends RecyclerView.ViewHolder {

    public final View root;
    public final TextView title;
    public final TextView description;
    public final ImageView image;
    public NewsItem item;

    public AdItem(View view) {
        super(view);
        root = view;
        title = view.findViewById(R.id.title);
        description = view.findViewById(R.id.description);
        image = view.findViewById(R.id.image);
    }
}
