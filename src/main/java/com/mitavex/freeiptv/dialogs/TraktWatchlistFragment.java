/*
 * Loads the signed-in user's Trakt watchlist of movies and shows and displays it as a grid or a
 * list. onCreateView sets up the layout and starts an AsyncTask that fetches watchlisted movies,
 * then shows, using one client built from the stored tokens. The task maps each entry with a
 * non-null movie or show into a TraktItem, and onPostExecute binds the result through
 * TraktItemAdapter. The task is kept in a field so onDestroyView can cancel it when the view goes
 * away.
 */
package com.mitavex.freeiptv.dialogs;

import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jakewharton.threetenabp.AndroidThreeTen;
import com.mitavex.freeiptv.App;
import com.mitavex.freeiptv.R;
import com.mitavex.freeiptv.adapters.TraktItemAdapter;
import com.mitavex.freeiptv.helpers.Constants;
import com.mitavex.freeiptv.models.TraktItem;
import com.tuyenmonkey.mkloader.MKLoader;
import com.uwetrottmann.trakt5.TraktV2;
import com.uwetrottmann.trakt5.entities.BaseMovie;
import com.uwetrottmann.trakt5.entities.BaseShow;
import com.uwetrottmann.trakt5.entities.UserSlug;
import com.uwetrottmann.trakt5.enums.Extended;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import retrofit2.Response;

public class TraktWatchlistFragment extends Fragment {

    RecyclerView recyclerView;
    MKLoader loader;
    /**
     * Holds the running load so onDestroyView can cancel it; it is assigned in onCreateView.
     */
    AsyncTask<String, Void, ArrayList<TraktItem>> task;

    /**
     * Fragments need a public no-argument constructor so the framework can recreate them.
     */
    public TraktWatchlistFragment() {
    }

    @Override
    public void onDestroyView() {
        // Cancelling with interruption means AsyncTask calls onCancelled instead of onPostExecute,
        // so a destroyed view is never bound. The null check covers a view destroyed before
        // onCreateView assigned the task.
        if (task != null) {
            task.cancel(true);
        }
        super.onDestroyView();
    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Initialises the ThreeTen time-zone data used by the updated_at conversions below.
        AndroidThreeTen.init(getActivity().getApplicationContext());
        View b = inflater.inflate(R.layout.fragment_trakt_history, container, false);
        loader = (MKLoader) b.findViewById(R.id.loader);
        recyclerView = (RecyclerView) b.findViewById(R.id.recyclerview);
        recyclerView.requestFocus();
        Display display = getActivity().getWindowManager().getDefaultDisplay();

        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        float logicalDensity = getResources().getDisplayMetrics().density;
        float dpWidth = metrics.widthPixels / logicalDensity;
        // Allows one column per roughly 300 dp of width. For example, 960 dp rounds 3.2 down to 3
        // columns.
        int columns = Math.round(dpWidth / 300);
        RecyclerView.LayoutManager mLayoutManager;
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // In landscape
            mLayoutManager = new GridLayoutManager(getActivity(), columns);
            recyclerView.setLayoutManager(mLayoutManager);
        } else {
            mLayoutManager = new LinearLayoutManager(getActivity());
            recyclerView.setLayoutManager(mLayoutManager);
        }

        task = new AsyncTask<String, Void, ArrayList<TraktItem>>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                loader.setVisibility(View.VISIBLE);
            }

            @Override
            protected ArrayList<TraktItem> doInBackground(String... params) {
                ArrayList<TraktItem> i = new ArrayList<>();
                try {
                    TraktV2 trakt = new TraktV2(getString(R.string.trakt_client_id));
                    trakt.accessToken(App.getInstance().prefs.getString("trakt_access_token", ""));
                    trakt.apiKey(getString(R.string.trakt_client_id));
                    trakt.refreshToken(App.getInstance().prefs.getString("trakt_refresh_token", ""));
                    // A blocking call that is allowed here because doInBackground runs on the
                    // thread-pool executor.
                    Response<List<BaseMovie>> watchlist = trakt.users().watchlistMovies(UserSlug.ME, Extended.FULL).execute();
                    if (watchlist.isSuccessful()) {
                        List<BaseMovie> tmovies = watchlist.body();
                        for (BaseMovie bmovie : tmovies) {
                            // Entries without a movie object are skipped instead of adding empty
                            // items.
                            if (bmovie.movie != null) {
                                TraktItem traktItem = new TraktItem();
                                traktItem.sourceType = Constants.TraktMediaSourceType.WATCHLIST;
                                // The title is set outside the inner try, and the poster line
                                // reads movie.ids after it. A null ids object therefore escapes to
                                // the outer catch, which ends the load with the items gathered so
                                // far.
                                traktItem.setTitle(bmovie.movie.title);

                                try {
                                    traktItem.setOverview(bmovie.movie.overview);
                                    traktItem.mediaType = TraktItem.TraktMediaType.MOVIE;
                                    traktItem.imdbId = bmovie.movie.ids.imdb;
                                    // Formats the update time relative to now at one-second
                                    // resolution; the catch falls back to the raw local date-time
                                    // text.
                                    traktItem.setUpdatedAt(DateUtils.getRelativeTimeSpanString(bmovie.movie.updated_at.toInstant().toEpochMilli(),
                                            System.currentTimeMillis(), 1000L).toString());
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    traktItem.setUpdatedAt(bmovie.movie.updated_at.toLocalDateTime().toString());
                                }
                                // Builds the poster URL from the IMDb id, requesting an image 200
                                // pixels high from OMDb.
                                traktItem.setPoster("http://img.omdbapi.com/?i=" + bmovie.movie.ids.imdb + "&apikey=YOUR_OMDB_API_KEY&h=200");
                                i.add(traktItem);
                            }
                        }
                    }
                    // The show request reuses the same locally configured client and runs even if
                    // the movie request was unsuccessful.
                    Response<List<BaseShow>> wshows = trakt.users().watchlistShows(UserSlug.ME, Extended.FULL).execute();
                    if (wshows.isSuccessful()) {
                        List<BaseShow> tmovies = wshows.body();


                        for (BaseShow bmovie : tmovies) {
                            if (bmovie.show != null) {
                                TraktItem traktItem = new TraktItem();

                                traktItem.sourceType = Constants.TraktMediaSourceType.WATCHLIST;
                                traktItem.setTitle(bmovie.show.title);
                                traktItem.mediaType = TraktItem.TraktMediaType.SHOW;
                                // Reading ids here is outside the inner try, so a show without ids
                                // throws to the outer catch and stops the loop.
                                traktItem.imdbId = bmovie.show.ids.imdb;
                                try {
                                    traktItem.setOverview(bmovie.show.overview);
                                    traktItem.setUpdatedAt(DateUtils.getRelativeTimeSpanString(bmovie.show.updated_at.toInstant().toEpochMilli(),
                                            System.currentTimeMillis(), 1000L).toString());
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    traktItem.setUpdatedAt(bmovie.show.updated_at.toLocalDateTime().toString());
                                }
                                traktItem.setPoster("http://img.omdbapi.com/?i=" + bmovie.show.ids.imdb + "&apikey=YOUR_OMDB_API_KEY&h=200");
                                i.add(traktItem);
                            }
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }


                return i;
            }

            @Override
            protected void onPostExecute(ArrayList<TraktItem> objects) {
                super.onPostExecute(objects);

                // Hides the spinner first, so it disappears even if binding fails.
                loader.setVisibility(View.GONE);

                try {
                    // Passes 33 to the adapter; the collection and history fragments pass 11 and
                    // 22.
                    TraktItemAdapter traktItemAdapter = new TraktItemAdapter(getActivity().getBaseContext(), objects, 33, getActivity());
                    recyclerView.setAdapter(traktItemAdapter);
                    recyclerView.getAdapter().notifyDataSetChanged();
                    recyclerView.requestFocus();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        return b;
    }

}
