/*
 * Shows Trakt entries as focusable cards with title, plot, date and an image loaded through
 * Picasso. Binding stores the entry on its view holder, and the focus, click and long-click
 * listeners read it from there when they fire. A click on a non-episode entry opens the movie
 * detail screen with a Movie built from the entry. A long click asks for confirmation, removes the
 * entry through the App instance and drops it from the shared list.
 */
package com.mitavex.freeiptv.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.mitavex.freeiptv.App;
import com.mitavex.freeiptv.R;
import com.mitavex.freeiptv.activities.MovieDetailActivity;
import com.mitavex.freeiptv.models.Movie;
import com.mitavex.freeiptv.models.TraktItem;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class TraktItemAdapter extends RecyclerView.Adapter<TraktItemAdapter.TraktViewHolder>
{
    /**
     * The caller's own list object is held, not a copy, so removals made from the dialog also show
     * up in the caller's list.
     */
    ArrayList<TraktItem> items;
    Context context;
    Activity activity;
    int mode = 0, modeOne = 11, modeTwo = 22, modeThree = 33;

    public TraktItemAdapter(Context context, ArrayList<TraktItem> items, int mode, Activity activity)
    {
        this.items = items;
        this.context = context;
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public TraktViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.trakt_item_view, parent, false);
        return new TraktViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final TraktViewHolder holder, int position)
    {
        // The listeners below read holder.item when they fire, so a recycled holder acts on
        // whichever entry it was bound to last.
        holder.item = items.get(position);

        holder.titleView.setText(holder.item.getTitle());
        holder.plotView.setText(holder.item.getPlot());
        holder.dateView.setText(holder.item.getDate());

        try
        {
            // fit() waits for the image view to be measured and scales the image to it, and the
            // placeholder shows until the load finishes. An OutOfMemoryError is only logged,
            // leaving the view as it was, while any other exception cancels the pending request
            // for this view and clears it.
            Picasso.with(context).load(items.get(position).getImageUrl()).fit().placeholder(R.drawable.tra).centerCrop().into(holder.image);
        } catch (OutOfMemoryError ex) {
            ex.printStackTrace();
        } catch (Exception ex) {
            Picasso.with(context).cancelRequest(holder.image);
            holder.image.setImageDrawable(null);
        }

        // A bound card takes focus only when nothing in the activity holds it, so on an unfocused
        // screen the first card bound becomes the starting point for key navigation.
        if (activity.getCurrentFocus() == null) {
            holder.view.requestFocus();
        }
        holder.view.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus)
            {
                if(hasFocus)
                {
                    holder.view.setBackgroundColor(context.getResources().getColor(R.color.colorAccent));
                    holder.image.setAlpha(.8f);
                }
                else
                {
                    holder.view.setBackgroundColor(context.getResources().getColor(R.color.trak_item_focus_color));
                    holder.image.setAlpha(1.0f);
                }
            }
        });

        holder.view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                // Episode entries only get a short toast; every other media type opens the detail
                // screen.
                if(holder.item.mediaType == TraktItem.TraktMediaType.EPISODE)
                {
                    Toast.makeText(activity, "Episodes can't be opened directly from Trakt", Toast.LENGTH_SHORT).show();
                }
                else
                {
                    Intent intent = new Intent(context.getApplicationContext(), MovieDetailActivity.class);

                    // The Movie carries the entry's url, title and image url, plus a year taken
                    // from the date text; rating is left empty.
                    Movie movie = new Movie();
                    movie.setUrl(holder.item.url);
                    movie.setTitle(holder.item.getTitle());
                    movie.setRating("");

                    // The part after the first comma of the date text
                    String data = "";
                    if(holder.item.getDate() != null && holder.item.getDate().contains(",")) {
                        try {
                            // Example: a date text of "Fri, 2015, x" splits to "Fri", " 2015" and
                            // " x", which gives "2015". A text whose only comma is at the end,
                            // like "2015,", splits to one piece because trailing empty pieces are
                            // dropped, so index 1 throws and the catch resets data to an empty
                            // string.
                            data = holder.item.getDate().split(",")[1].trim();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            data = "";
                        }
                    }

                    movie.setImageUrl(holder.item.getImageUrl());
                    movie.year = data;

                    intent.putExtra("movie", movie);
                    intent.putExtra("is_from_discover", true);
                    // The new-task flag lets the activity start from a context that need not be an
                    // Activity.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                }
            }
        });

        holder.view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v)
            {
                // For episodes the long click shows nothing, but it still returns true below,
                // which consumes the event so no click follows.
                if(holder.item.mediaType != TraktItem.TraktMediaType.EPISODE) {
                    AlertDialog alertDialog = new AlertDialog.Builder(activity).create();
                    alertDialog.setTitle("Trakt");
                    alertDialog.setIcon(R.drawable.ic_action_live_help);
                    alertDialog.setMessage("Remove this Item from Trakt ?");
                    alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, context.getString(R.string.cancel_label),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                    alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, context.getString(R.string.yes_label),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    // The removal call runs before the list changes; the adapter
                                    // then announces the entry's current index and removes that
                                    // same entry object from the list.
                                    App.getInstance().removeFromTrakt(holder.item);

                                    notifyItemRemoved(items.indexOf(holder.item));
                                    items.remove(holder.item);
                                }
                            });
                    alertDialog.show();
                }
                return true;
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public class TraktViewHolder extends RecyclerView.ViewHolder
    {
        public final View view;
        ImageView image;
        public final TextView titleView, plotView, dateView;
        TraktItem item;

        public TraktViewHolder(View itemView) {
            super(itemView);
            view = itemView;
            image = itemView.findViewById(R.id.trakt_image);
            titleView = itemView.findViewById(R.id.trakt_title);
            dateView = itemView.findViewById(R.id.trakt_date);
            plotView = itemView.findViewById(R.id.trakt_plot);
        }
    }
}
