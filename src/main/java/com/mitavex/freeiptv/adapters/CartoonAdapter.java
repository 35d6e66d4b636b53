/*
 * Binds Cartoon items into WweViewHolder cards, with the title and a poster loaded by Picasso. The
 * target of a tap depends on the host activity's class, checked in order. CartoonListActivity
 * receives the cartoon and its image view. SearchResultActivtyCartoon and any MovieClickListener
 * receive the cartoon converted by toMovie.
 */
package com.mitavex.freeiptv.adapters;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.mitavex.freeiptv.R;
import com.mitavex.freeiptv.activities.CartoonListActivity;
import com.mitavex.freeiptv.activities.SearchResultActivtyCartoon;
import com.mitavex.freeiptv.helpers.WweViewHolder;
import com.mitavex.freeiptv.listeners.MovieClickListener;
import com.mitavex.freeiptv.models.Cartoon;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

/**
 * The cartoon poster grid of the cartoon catalogue, search, favourites and history. A tap opens the
 * cartoon through the screen that shows the grid: the catalogue by openCartoonDetail, the search by
 * openMovieDetails, the lists as their MovieClickListener. The size the screens pass is not needed:
 * the grid's columns size the posters.
 */
public class CartoonAdapter extends RecyclerView.Adapter<WweViewHolder> {

    Context context;
    /**
     * Held by reference, so the host's changes to this list show up after it notifies this
     * adapter.
     */
    ArrayList<Cartoon> items;
    Activity activity;

    public CartoonAdapter(Context context, ArrayList<Cartoon> items, Activity activity, int imageSize) {
        this.context = context;
        this.items = items;
        this.activity = activity;
    }

    @Override
    public WweViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new WweViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.wwe_item_view, parent, false));
    }

    @Override
    public void onBindViewHolder(final WweViewHolder holder, int position) {
        final Cartoon cartoon = items.get(position);
        holder.titleView.setText(cartoon.title);
        try {
            // fit waits for the view's laid-out size and centerCrop fills it; the placeholder
            // shows while the image loads.
            Picasso.with(context).load(cartoon.imageUrl).placeholder(R.drawable.no_cover).fit().centerCrop().into(holder.image);
        } catch (Exception | OutOfMemoryError e) {
            e.printStackTrace();
            Picasso.with(context).cancelRequest(holder.image);
            holder.image.setImageDrawable(null);
        }
        // A new listener is set on every bind, so a recycled holder opens the item it shows now.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The first matching branch wins, and a host that matches none of them ignores the
                // tap.
                if (activity instanceof CartoonListActivity) {
                    ((CartoonListActivity) activity).openCartoonDetail(cartoon, holder.image);
                } else if (activity instanceof SearchResultActivtyCartoon) {
                    ((SearchResultActivtyCartoon) activity).openMovieDetails(cartoon.toMovie());
                } else if (activity instanceof MovieClickListener) {
                    ((MovieClickListener) activity).onMovieClick(cartoon.toMovie());
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
