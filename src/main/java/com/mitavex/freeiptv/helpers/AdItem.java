package com.mitavex.freeiptv.helpers;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.mitavex.freeiptv.R;
import com.mitavex.freeiptv.models.NewsItem;

/**
 * The view holder of the lists that the native-ad adapter wraps (the TV schedule's, the news'): a row's
 * title, text and image.
 */
public class AdItem extends RecyclerView.ViewHolder {

    public View root;
    public TextView title;
    public TextView description;
    public ImageView image;
    /** The news item of a news row (NewsAdapter). */
    public NewsItem item;

    public AdItem(View view) {
        super(view);
        root = view;
        title = view.findViewById(R.id.title);
        description = view.findViewById(R.id.description);
        image = view.findViewById(R.id.image);
    }
}
