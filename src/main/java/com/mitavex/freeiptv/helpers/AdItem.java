package com.mitavex.freeiptv.helpers;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.mitavex.freeiptv.R;

/**
 * The view holder of the lists that the native-ad adapter wraps: a row's title, text and image.
 */
public class AdItem extends RecyclerView.ViewHolder {

    public View root;
    public TextView title;
    public TextView description;
    public ImageView image;

    public AdItem(View view) {
        super(view);
        root = view;
        title = view.findViewById(R.id.title);
        description = view.findViewById(R.id.description);
        image = view.findViewById(R.id.image);
    }
}
