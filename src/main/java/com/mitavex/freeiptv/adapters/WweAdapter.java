/*
 * Shows WWE entries as image cards with a title, loads each image with Picasso and highlights
 * whichever card has focus. A click hands the entry to the hosting activity, with the call chosen
 * by the activity's runtime class, and does nothing for any other activity type. Cards also
 * request focus when they are bound while the activity has no focused view.
 */
package com.mitavex.freeiptv.adapters;

import android.app.Activity;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.mitavex.freeiptv.R;
import com.mitavex.freeiptv.activities.WWESearchActivity;
import com.mitavex.freeiptv.activities.WweActivity;
import com.mitavex.freeiptv.activities.WweHistoryActivity;
import com.mitavex.freeiptv.helpers.WweViewHolder;
import com.mitavex.freeiptv.models.Wwe;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class WweAdapter extends RecyclerView.Adapter<WweViewHolder>
{
    ArrayList<Wwe> items;
    Activity activity;

    public WweAdapter(Activity activity, ArrayList<Wwe> items)
    {
        this.items = items;
        this.activity = activity;
    }

    @Override
    public WweViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.wwe_item_view, parent, false);
        return new WweViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final WweViewHolder holder, final int position)
    {
        // Kept on the holder, but the click listener looks up its entry by the position captured
        // when the row was bound.
        holder.item = items.get(position);

        holder.titleView.setText(holder.item.title);

        try
        {
            // No placeholder is set here. On an OutOfMemoryError the view keeps whatever it
            // showed, and other exceptions cancel this view's pending request and clear it.
            Picasso.with(activity).load(items.get(position).imageUrl).fit().centerCrop().into(holder.image);
        } catch (OutOfMemoryError ex) {
            ex.printStackTrace();
        } catch (Exception ex) {
            Picasso.with(activity).cancelRequest(holder.image);
            holder.image.setImageDrawable(null);
        }

        // A bound card asks for focus only while nothing on screen holds it yet.
        if (activity.getCurrentFocus() == null) {
            holder.view.requestFocus();
        }
        holder.view.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus)
            {
                if(hasFocus)
                {
                    // Raise and enlarge the focused card
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

                        // Elevation, z and translationZ exist only from Lollipop on, hence the
                        // version check; the card rises to 20 and scales to 1.1, which is 10%
                        // larger on each axis.
                        v.setElevation(20);
                        v.animate().z(20).start();
                        v.animate().translationZ(20).start();

                        v.animate().scaleX(1.1f).start();
                        v.animate().scaleY(1.1f).start();
                    }

                    // The focus colors apply on every version, with the image dimmed to 80%
                    // opacity.
                    holder.view.setBackgroundColor(activity.getResources().getColor(R.color.colorAccent));
                    holder.image.setAlpha(.8f);
                }
                else
                {
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

                        // Losing focus sets elevation, z and translationZ back to 0 and scale back
                        // to 1.0, undoing the focused look.
                        v.setElevation(0);
                        v.animate().z(0).start();
                        v.animate().translationZ(0).start();

                        v.animate().scaleX(1.0f).start();
                        v.animate().scaleY(1.0f).start();
                    }

                    holder.view.setBackgroundColor(activity.getResources().getColor(R.color.colorPrimary));
                    holder.image.setAlpha(1.0f);
                }
            }
        });

        holder.view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                // Only WweActivity also receives the card's image view; for any other activity
                // type the click does nothing.
                if (activity instanceof WweActivity)
                {
                    ((WweActivity)activity).openDetails(holder.image, items.get(position));
                }

                else if (activity instanceof WWESearchActivity)
                {
                    ((WWESearchActivity)activity).openDetails(items.get(position));
                }
                else if (activity instanceof WweHistoryActivity)
                {
                    ((WweHistoryActivity)activity).openDetails(items.get(position));
                }
            }
        });


        // Re-requests focus for the first card when it is bound while nothing holds focus, after
        // the general request above.
        if(position == 0 && activity.getCurrentFocus() == null){
            holder.view.requestFocus();
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
