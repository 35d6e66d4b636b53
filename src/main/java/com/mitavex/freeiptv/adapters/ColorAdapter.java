/*
 * Shows a list of color swatches in a RecyclerView and lets the user pick one. Each row paints its
 * ColorItem's color resource and shows a check icon when that item is selected. A click stores the
 * resource in the app preferences, moves the selected flag to that item and redraws every row. On
 * focus, a row is raised and scaled on API 21 and up, and its frame is tinted with the accent
 * color. The adapter keeps the caller's list and changes the selected flags of those same objects
 * in place.
 */
package com.mitavex.freeiptv.adapters;

import android.app.Activity;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.mitavex.freeiptv.App;
import com.mitavex.freeiptv.R;
import com.mitavex.freeiptv.models.ColorItem;

import java.util.ArrayList;

public class ColorAdapter extends RecyclerView.Adapter<ColorAdapter.ColorViewHolder> {
    /**
     * The caller's list, kept as given; clicks change the selected flags on these objects, so the
     * caller's items see the change.
     */
    ArrayList<ColorItem> items;
    /**
     * Used only to read the color resources for the focus tint.
     */
    Activity activity;

    public ColorAdapter(Activity activity, ArrayList<ColorItem> items) {
        this.items = items;
        this.activity = activity;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public ColorViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.color_item_view,
                parent, false);

        return new ColorViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ColorViewHolder holder, int position) {
        // The listeners below read holder.item when the event fires, so a recycled row acts on the
        // item most recently bound to it.
        holder.item = items.get(position);
        holder.colorView.setBackgroundResource(holder.item.colorRes);
        // The check icon uses GONE rather than INVISIBLE, so a row that is not selected keeps no
        // space for it.
        if (holder.item.selected) {
            holder.checkIcon.setVisibility(View.VISIBLE);
        } else {
            holder.checkIcon.setVisibility(View.GONE);
        }


       holder.root.setOnClickListener(new View.OnClickListener() {
           @Override
           public void onClick(View v) {
               // Stores the color resource id under the key exactly as written; apply() writes it
               // in the background.
               App.getInstance().prefs.edit().putInt("prefs_sub_color_res55",holder.item.colorRes).apply();

               // only one color can be selected at a time
               for (ColorItem colorItem : items) {
                   colorItem.selected = false;
               }
               holder.item.selected= true;
               // A full refresh is needed because the row selected before, wherever it sits, must
               // also hide its check icon.
               notifyDataSetChanged();
           }
       });


        holder.root.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus){
                    // Elevation, z and translationZ exist only from API 21; older devices still
                    // get the tint and alpha change below.
                    if(Build.VERSION.SDK_INT >= 21){
                        v.setElevation(20);
                        v.animate().z(20).start();
                        v.animate().translationZ(20).start();
                        v.animate().scaleX(1.1f).start();
                        v.animate().scaleY(1.1f).start();
                    }
                    holder.imageBack.setBackgroundColor(activity.getResources().getColor(R.color.colorAccent));
                    holder.root.setAlpha(0.8f);
                }else{

                    if(Build.VERSION.SDK_INT >= 21){
                        v.setElevation(0);
                        v.animate().z(0).start();
                        v.animate().translationZ(0).start();
                        v.animate().scaleX(1.0f).start();
                        v.animate().scaleY(1.0f).start();
                    }

                    // Losing focus undoes each step of the focus branch: elevation and scale go
                    // back, the frame turns transparent and the row is fully opaque.
                    holder.imageBack.setBackgroundColor(activity.getResources().getColor(R.color.transparent));
                    holder.root.setAlpha(1.0f);

                }
            }
        });
    }



    public class ColorViewHolder extends RecyclerView.ViewHolder {
        public final View root;
        public final View colorView;
        public final ImageView checkIcon;
        public final RelativeLayout imageBack;

        ColorItem item;

        public ColorViewHolder(View view) {
            super(view);
            root = view;
            colorView = view.findViewById(R.id.color_view);
            checkIcon = (ImageView) view.findViewById(R.id.check_icon);
            imageBack = (RelativeLayout) view.findViewById(R.id.image_back);
        }
    }
}
