package com.mitavex.freeiptv.adapters;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.mitavex.freeiptv.R;
import com.mitavex.freeiptv.activities.SearchResultActivtyAnime;
import com.mitavex.freeiptv.helpers.WweViewHolder;
import com.mitavex.freeiptv.listeners.MovieClickListener;
import com.mitavex.freeiptv.models.Anime;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

/**
 * The anime poster grid of the anime search, favourites and history. A tap opens the anime through
 * the screen that shows the grid: the search by openAnimeDetail, the lists as their MovieClickListener.
 * The size the screens pass is not needed: the grid's columns size the posters.
 */
public class AnimeGridAdapter extends RecyclerView.Adapter<WweViewHolder> {

    Context context;
    ArrayList<Anime> items;
    Activity activity;

    public AnimeGridAdapter(Context context, ArrayList<Anime> items, Activity activity, int imageSize) {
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
        final Anime anime = items.get(position);
        holder.titleView.setText(anime.title);
        try {
            Picasso.with(context).load(anime.imageUrl).placeholder(R.drawable.no_cover).fit().centerCrop().into(holder.image);
        } catch (Exception | OutOfMemoryError e) {
            e.printStackTrace();
            Picasso.with(context).cancelRequest(holder.image);
            holder.image.setImageDrawable(null);
        }
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (activity instanceof SearchResultActivtyAnime) {
                    ((SearchResultActivtyAnime) activity).openAnimeDetail(anime, holder.image);
                } else if (activity instanceof MovieClickListener) {
                    ((MovieClickListener) activity).onMovieClick(anime.toMovie());
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
