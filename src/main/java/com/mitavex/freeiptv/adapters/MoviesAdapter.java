/*
 * Shows movies and series as cover tiles in a RecyclerView and passes taps to a
 * MovieClickListener. The listType given by the caller decides what each tile shows: a server tag
 * in some list types, a server id label in others, and a season text instead of the year for
 * series entries. A long press opens a favorites popup. Its menu depends on whether the movie is
 * already in the favorites database and whether a Trakt login flag is set in preferences. The
 * layout choice, favorites, Trakt watchlist, requests and view counts all go through the App
 * singleton.
 */
package com.mitavex.freeiptv.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.RecyclerView.ViewHolder;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mitavex.freeiptv.App;
import com.mitavex.freeiptv.R;
import com.mitavex.freeiptv.listeners.MovieClickListener;
import com.mitavex.freeiptv.models.Movie;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class MoviesAdapter extends RecyclerView.Adapter<MoviesAdapter.MovieViewHolder> {
    private MovieClickListener clickListener;
    private Context context;
    /**
     * Set to the holder's position whenever a tile gains focus; while it stays 0, the first tile
     * takes focus on bind.
     */
    int focusedPosition = 0;
    boolean hasPending = false;
    Activity activity;
    /**
     * Compared with listType in onCreateViewHolder: a list whose type equals this value always
     * gets the small layout.
     */
    int cacheLimit = 22000;
    int delayLong = 3000;
    int delayShort = 1100;
    int heightLarge = 120;
    int heightMedium = 300;
    int heightSmall = 200;
    int listType = 0;
    ArrayList<Movie> movies;
    /**
     * These mode values are compared with listType in onBindViewHolder to pick which labels a tile
     * shows.
     */
    int modeRecent = 100;
    int modeSeries = 400;
    int modeEpisodes = 500;
    int modeSeasons = 900;

    int modeAll = 1;
    int modeOther = 2;

    /**
     * The list is taken raw and must hold Movie objects. listType should be one of the mode values
     * to get the extra labels.
     */
    public MoviesAdapter(Context context, ArrayList movies, Activity activity, int listType, MovieClickListener clickListener) {
        this.context = context;
        this.movies = movies;
        this.activity = activity;
        this.listType = listType;
        this.clickListener = clickListener;
    }

    @Override
    public int getItemCount() {
        return this.movies.size();
    }

    @Override
    public MovieViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = null;
        // Big covers are used only when the preference is on and listType differs from cacheLimit.
        // For example, listType 100 with the preference on inflates movie_item_view_big, while
        // listType 22000 never does.
        if (App.getInstance().prefs.getBoolean("prefs_show_big_cobers", false) && this.listType != this.cacheLimit) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.movie_item_view_big, parent, false);
        } else {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.movie_item_view, parent, false);
        }
        return new MovieViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final MovieViewHolder holder, final int position) {

        Typeface type = Typeface.createFromAsset(context.getAssets(), "fonts/Raleway-Bold.ttf"); // create a Typeface from any .ttf font
        // The Raleway Bold face is set on every bind, so a recycled tile always shows its title in
        // that font.
        holder.titleText.setTypeface(type);


        holder.movie = this.movies.get(position);
        // A year stored as the text "null" is blanked on the Movie object itself, so the change
        // stays in the list.
        if ("null".equals(holder.movie.year)) {
            holder.movie.year = "";
        }

        if (this.listType == this.modeRecent || this.listType == this.modeSeries) {

            // Shows "s" followed by the server number; for example, server number 3 gives "s3".
            holder.serverCodeLabel.setText("s" + holder.movie.getServerNumber());

            holder.serverTag.setVisibility(View.VISIBLE);
        }

        // Season and episode lists show the same "s" text in a separate label instead of the tag.
        if (this.listType == this.modeSeasons || listType == this.modeEpisodes) {

            holder.serverIdLabel.setVisibility(View.VISIBLE);
            holder.serverIdLabel.setText("s" + holder.movie.getServerNumber());

        }

        holder.position = position;
        holder.titleText.setText(holder.movie.getTitle());

        // This writes to the Movie's own season field, not only to a label, so the value stays
        // after the tile is recycled.
        if (holder.movie.getServer().equals("is_series") && (this.listType == this.modeRecent || this.listType == this.modeSeries)) {
            holder.movie.season = "All Seasons";
        }
        // Series entries with a real server show "Season " plus the season, and everything else
        // shows the year. In a seasons list, an "is_series" entry is then switched to the season
        // text as well; for example, season "2" gives "Season 2".
        if (holder.movie.isSeries() && !holder.movie.getServer().equals("is_series")) {
            holder.yearText.setText("Season " + holder.movie.season);
        } else {
            holder.yearText.setText(holder.movie.year);
        }
        if (listType == this.modeSeasons && holder.movie.getServer().equals("is_series")) {
            holder.yearText.setText("Season " + holder.movie.season);
        }
        // An OutOfMemoryError is logged and the tile keeps its old image. Any other exception
        // cancels the pending Picasso request for this view and clears it, so a late result cannot
        // land on a reused tile.
        try {
            try {
                Picasso.with(this.context).load(this.movies.get(position).getImageUrl()).fit().placeholder( R.drawable.no_icon).centerCrop().into(holder.cover);

            } catch (OutOfMemoryError ex) {
                ex.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
            Picasso.with(this.context).cancelRequest(holder.cover);
            holder.cover.setImageDrawable(null);
        }

        holder.root.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus){

                    if(Build.VERSION.SDK_INT >= 21){
                        v.setElevation(20);
                        v.animate().z(20).start();
                        v.animate().translationZ(20).start();
                        v.animate().scaleX(1.1f).start();
                        v.animate().scaleY(1.1f).start();
                    }
                    holder.imageBack.setBackgroundColor(activity.getResources().getColor(R.color.colorAccent));
                    holder.cover.setAlpha(0.8f);
                    // Reads the holder's position, which each bind sets. A non-zero value stops
                    // the first tile from taking focus again when it is rebound.
                    focusedPosition=holder.position;

                }else{
                    if(Build.VERSION.SDK_INT >= 21){
                        v.setElevation(0);
                        v.animate().z(0).start();
                        v.animate().translationZ(0).start();
                        v.animate().scaleX(1.0f).start();
                        v.animate().scaleY(1.0f).start();
                    }
                    holder.imageBack.setBackgroundColor(activity.getResources().getColor(R.color.transparent));
                    holder.cover.setAlpha(1.0f);

                }
            }
        });
        holder.root.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {

                // The popup is anchored to the tile and built fresh on every long press, so its
                // menu follows the current favorites state and login flag.
                final PopupMenu popup = new PopupMenu(activity, holder.root);

                final Movie movie = holder.movie;

                if (!App.getInstance().favoritesDb.isInFavorites(movie)) {
                    if (App.getInstance().prefs.getBoolean("trakt_user_logged_in", false)) {
                        popup.getMenuInflater()
                                .inflate(R.menu.context_menu_add_fav_channels_trakt, popup.getMenu());
                    } else {
                        popup.getMenuInflater()
                                .inflate(R.menu.context_menu_add_fav_channels, popup.getMenu());

                    }
                } else {
                    if (App.getInstance().prefs.getBoolean("trakt_user_logged_in", false)) {
                        popup.getMenuInflater()
                                .inflate(R.menu.context_menu_remove_fav_channels_trakt, popup.getMenu());
                    } else {
                        popup.getMenuInflater()
                                .inflate(R.menu.context_menu_remove_fav_channels, popup.getMenu());
                    }

                }
                // Each id is checked on its own, and only ids present in the inflated menu can
                // arrive. Adding to favorites and removing from them each confirm with a short
                // toast.
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    public boolean onMenuItemClick(MenuItem item) {
                        if (item.getItemId() == R.id.action_add_favorites_live_tv) {
                            App.getInstance().favoritesDb.addFavorite(movie);
                            Toast.makeText(context, context.getString(R.string.added_fav_label), Toast.LENGTH_SHORT).show();
                        }
                        if (item.getItemId() == R.id.action_remove_favorites_live_tv) {
                            App.getInstance().favoritesDb.removeFavorite(movie);
                            Toast.makeText(context, context.getString(R.string.removed_fav_label), Toast.LENGTH_SHORT).show();
                        }
                        if (item.getItemId() == R.id.action_add_watchlist_trakt) {
                            App.getInstance().addToTraktWatchlist(holder.movie, -1);
                        }
                        popup.dismiss();
                        return true;
                    }
                });
                popup.show();
                // Returning true consumes the long press, so the tile's click listener does not
                // also fire.
                return true;
            }
        });
        holder.root.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The listener is called first, then requests and views are counted. A server
                // string longer than three characters marks the entry: non-series ones are added
                // as a request, and every such entry gets a view recorded. For example, server
                // "is_series" (nine characters) on a series records a view but no request.
                clickListener.onMovieClick(holder.movie);
                if (!(holder.movie.isSeries() || holder.movie.getServer().length() <= 3)) {
                    App.addRequest(holder.movie);
                }
                if (holder.movie.getServer().length() > 3) {
                    App.getInstance().addView(holder.movie);
                }
            }
        });

         // The first row takes focus when bound while no other row was last focused, so focus starts at the top.
         if (position == 0 && focusedPosition == 0) {
            holder.root.requestFocus();
        }



    }

    public class MovieViewHolder extends ViewHolder {
        public final TextView titleText;
        public final TextView yearText;
        public final TextView serverCodeLabel;
        public final TextView serverIdLabel;
        public final RelativeLayout serverTag;
        ImageView cover;
        public final View root;
        public final RelativeLayout blackMask;
        Movie movie;
        FrameLayout imageBack;
        /**
         * Set on each bind and read by the focus listener, which copies it into focusedPosition.
         */
        public int position = 0;

        public MovieViewHolder(View view) {
            super(view);
            this.root = view;
            this.cover = (ImageView) view.findViewById(R.id.image);
            this.titleText = (TextView) view.findViewById(R.id.title);
            this.yearText = (TextView) view.findViewById(R.id.year_textview);
            this.imageBack = (FrameLayout) view.findViewById(R.id.image_back);
            this.blackMask = (RelativeLayout) view.findViewById(R.id.gq_black_mask);
            this.serverTag = (RelativeLayout) view.findViewById(R.id.server_tag_rel);
            this.serverCodeLabel = (TextView) view.findViewById(R.id.server_code_label);
            this.serverIdLabel = (TextView) view.findViewById(R.id.server_id_all_server);
        }

        public String toString() {
            return super.toString() + " '" + this.titleText.getText() + "'";
        }
    }
}
