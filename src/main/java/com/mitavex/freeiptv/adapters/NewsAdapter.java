/*
 * Lists news items in a RecyclerView, with the title, text and image of each item, using the
 * AdItem view holder. A row changes its background and image opacity as it gains or loses focus. A
 * click hands the row's image view and its item to the hosting activity when that activity is a
 * NewsActivity.
 */
package com.mitavex.freeiptv.adapters;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.mitavex.freeiptv.R;
import com.mitavex.freeiptv.activities.NewsActivity;
import com.mitavex.freeiptv.helpers.AdItem;
import com.mitavex.freeiptv.models.NewsItem;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class NewsAdapter extends RecyclerView.Adapter<AdItem> {
    ArrayList<NewsItem> items;
    Activity activity;

    public NewsAdapter(Activity activity, ArrayList<NewsItem> items) {
        this.items = items;
        this.activity = activity;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public AdItem onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.news_item_view,
                parent, false);

        // AdItem must provide the item, title, description, image and root fields that
        // onBindViewHolder fills.
        return new AdItem(view);
    }

    @Override
    public void onBindViewHolder(final AdItem holder, final int position) {

        // The holder keeps the bound item; the click handler below reads the item from the list
        // again at the position captured now.
        holder.item = this.items.get(position);
        holder.title.setText(holder.item.title);
        holder.description.setText(holder.item.text);
        // A failed image load, whether out of memory or any other exception, is dropped. On an
        // exception the image view is cleared; out of memory it keeps its previous content.
        try {


            Picasso.with(this.activity).load(this.items.get(position).imageUrl).fit().centerCrop().into(holder.image);


        } catch (OutOfMemoryError e2) {
            e2.printStackTrace();
        } catch (Exception e1) {
            Picasso.with(this.activity).cancelRequest(holder.image);
            holder.image.setImageDrawable(null);
        }

        // A bound row asks for focus only while nothing on screen holds it yet.
        if (activity.getCurrentFocus() == null) {
            holder.root.requestFocus();
        }
        holder.root.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean focus) {

                if (focus) {
                    // The accent color marks the focused row; unfocused rows rest on
                    // trak_item_focus_color, not on a transparent background.
                    holder.root.setBackgroundColor(activity.getResources().getColor(R.color.colorAccent));
                    holder.image.setAlpha(0.8f);
                } else {
                    holder.root.setBackgroundColor(activity.getResources().getColor(R.color.trak_item_focus_color));
                    holder.image.setAlpha(1.0f);

                }

            }
        });
        holder.root.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
               // The activity is checked before the cast, so any other host simply ignores the
               // click.
               if(activity instanceof NewsActivity){
                   ((NewsActivity)activity).openNewsItem(holder.image,items.get(position));
               }
            }
        });
    }
}
