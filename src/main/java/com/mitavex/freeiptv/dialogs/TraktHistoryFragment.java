/*
 * Shows the signed-in user's Trakt watch history, covering movies, shows and episodes, as a grid
 * or a list. onCreateView sets up the layout and starts an AsyncTask. The task fetches up to 200
 * history entries, maps each by its type string into a TraktItem, then calls getTotalWatchTime on
 * the same worker thread before onPostExecute binds the adapter. getTotalWatchTime makes its own
 * blocking requests, adds up the runtimes of watched movies and formats the total as days, hours
 * and minutes. Failures are only logged; there is no user-facing error message.
 */
package com.mitavex.freeiptv.dialogs;

import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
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
import com.uwetrottmann.trakt5.entities.HistoryEntry;
import com.uwetrottmann.trakt5.entities.UserSlug;
import com.uwetrottmann.trakt5.enums.Extended;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import retrofit2.Response;

public class TraktHistoryFragment extends Fragment {

    RecyclerView recyclerView;
    MKLoader loader;
    ViewPager viewPager;

    /**
     * Fragments need a public no-argument constructor so the framework can recreate them.
     */
    public TraktHistoryFragment() {
    }

    public void setViewPager(ViewPager viewPager) {
        this.viewPager = viewPager;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Initialises the ThreeTen time-zone data used by the updated_at conversions in the task.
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
        // Allows one column per roughly 300 dp. For example, 1920 px at density 3.0 gives 640 dp,
        // which yields 2 columns in landscape.
        int columns = Math.round(dpWidth / 300);
        RecyclerView.LayoutManager mLayoutManager;
        // Portrait always gets a single-column list; only landscape uses the computed grid width.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // In landscape
            mLayoutManager = new GridLayoutManager(getActivity(), columns);
            recyclerView.setLayoutManager(mLayoutManager);
        } else {
            mLayoutManager = new LinearLayoutManager(getActivity());
            recyclerView.setLayoutManager(mLayoutManager);
        }
        new AsyncTask<String, Void, ArrayList<TraktItem>>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                loader.setVisibility(View.VISIBLE);
            }

            @Override
            protected ArrayList<TraktItem> doInBackground(String... params) {
                ArrayList<TraktItem> i = new ArrayList<>();
                try {
                    // Creates a client per load from the stored OAuth tokens; execute() below
                    // blocks, which is why this runs in doInBackground.
                    TraktV2 trakt = new TraktV2(getString(R.string.trakt_client_id));
                    trakt.accessToken(App.getInstance().prefs.getString("trakt_access_token", ""));
                    trakt.apiKey(getString(R.string.trakt_client_id));
                    trakt.refreshToken(App.getInstance().prefs.getString("trakt_refresh_token", ""));
                    // Requests the first page of history with up to 200 entries, so older entries
                    // beyond that are not shown.
                    Response<List<HistoryEntry>> tmovies = trakt.users().history(UserSlug.ME, 1, 200, Extended.FULL, null, null).execute();
                    if (tmovies.isSuccessful()) {
                        List<HistoryEntry> movies = tmovies.body();
                        for (HistoryEntry cmovie : movies) {
                            TraktItem traktItem = new TraktItem();
                            String imdbId = "";
                            traktItem.sourceType = Constants.TraktMediaSourceType.HISTORY;
                            // The type string decides which nested object is read. An entry whose
                            // type is null throws here, and the outer catch ends the loop, keeping
                            // the items built so far.
                            if (cmovie.type.equals("movie")) {
                                try {
                                    traktItem.setTitle(cmovie.movie.title);
                                    traktItem.mediaType = TraktItem.TraktMediaType.MOVIE;
                                    traktItem.setOverview(cmovie.movie.overview);
                                    traktItem.imdbId = cmovie.movie.ids.imdb;
                                    // Renders the update time relative to now at one-second
                                    // resolution, such as "5 minutes ago"; the catch falls back to
                                    // the raw local date-time text.
                                    traktItem.setUpdatedAt(DateUtils.getRelativeTimeSpanString(cmovie.movie.updated_at.toInstant().toEpochMilli(),
                                            System.currentTimeMillis(), 1000L).toString());
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    traktItem.setUpdatedAt(cmovie.movie.updated_at.toLocalDateTime().toString());

                                }

                                imdbId = cmovie.movie.ids.imdb;
                            } else if (cmovie.type.equals("show")) {
                                try {
                                    traktItem.setOverview(cmovie.show.overview);
                                    traktItem.setTitle(cmovie.show.title);
                                    traktItem.mediaType = TraktItem.TraktMediaType.SHOW;
                                    traktItem.imdbId = cmovie.show.ids.imdb;
                                    traktItem.setUpdatedAt(DateUtils.getRelativeTimeSpanString(cmovie.show.updated_at.toInstant().toEpochMilli(),
                                            System.currentTimeMillis(), 1000L).toString());
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    traktItem.setUpdatedAt(cmovie.show.updated_at.toLocalDateTime().toString());
                                }

                                imdbId = cmovie.show.ids.imdb;
                            } else if (cmovie.type.equals("episode")) {
                                try {
                                    traktItem.mediaType = TraktItem.TraktMediaType.EPISODE;
                                    traktItem.setTitle(cmovie.episode.title);
                                    traktItem.setOverview(cmovie.episode.overview);
                                    // Stores the show's slug in the imdbId field. Concatenating
                                    // with "" turns a null slug into the text "null" instead of a
                                    // null field.
                                    traktItem.imdbId = "" + cmovie.show.ids.slug;
                                    traktItem.setUpdatedAt(DateUtils.getRelativeTimeSpanString(cmovie.episode.updated_at.toInstant().toEpochMilli(),
                                            System.currentTimeMillis(), 1000L).toString());

                                } catch (Exception e) {
                                    e.printStackTrace();
                                    traktItem.setUpdatedAt(cmovie.episode.updated_at.toLocalDateTime().toString());
                                }

                                // The poster uses the episode's own IMDb id, while the item's
                                // imdbId field holds the show slug.
                                imdbId = cmovie.episode.ids.imdb;
                            }


                            String p = "http://img.omdbapi.com/?i=" + imdbId + "&apikey=YOUR_OMDB_API_KEY&h=200";
                            traktItem.setPoster(p); //poster
                            i.add(traktItem);
                        }
                    }
                    // Runs on the worker thread inside the same try block, so its blocking network
                    // calls stay off the UI thread and its exceptions are caught below.
                    getTotalWatchTime();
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

                // Hides the spinner before binding, so it disappears even if the adapter setup
                // throws.
                loader.setVisibility(View.GONE);
                try {
                    // Passes 22 to the adapter; the collection and watchlist fragments pass 11 and
                    // 33.
                    TraktItemAdapter traktItemAdapter = new TraktItemAdapter(getActivity().getBaseContext(), objects, 22, getActivity());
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

    /**
     * Returns the total runtime of the user's watched movies as text such as "1d 1h 0 m". It makes
     * blocking network calls, so it must not be called on the main thread. It returns the initial
     * empty text when the check_me_in preference is off or the first request is unsuccessful.
     */
    public String getTotalWatchTime() {
        String runtime = "";
        int totalRuntime = 0;
        // When the check_me_in preference has never been stored, it defaults to true, so the
        // calculation runs.
        if (!App.getInstance().prefs.getBoolean("check_me_in", true)) { //not checked in exit
            return runtime;
        } else {
            AsyncTask<String, Void, String> asyncTask = null;
            if (asyncTask == null) {
                // Uses getActivity(), so the fragment must still be attached when this runs.
                TraktV2 trakt = new TraktV2(getActivity().getString(R.string.trakt_client_id));
                trakt.accessToken(App.getInstance().prefs.getString("trakt_access_token", ""));
                trakt.apiKey(getString(R.string.trakt_client_id));
                trakt.refreshToken(App.getInstance().prefs.getString("trakt_refresh_token", ""));

                try {
                    Response<List<BaseMovie>> tmovies = trakt.users().watchedMovies(UserSlug.ME, Extended.FULL).execute();
                    if (tmovies.isSuccessful()) {
                        // The list size from the first response sets the iteration count. Each
                        // iteration then repeats the watched-movies request and adds the runtime
                        // of entry x from the new response.
                        for (int x = 0; x < tmovies.body().size(); x++) {
                            try {
                                // Only an IOException is caught per iteration. A null body, a
                                // shorter list or a null runtime throws an unchecked exception
                                // that leaves the method to the caller's catch.
                                totalRuntime += trakt.users().watchedMovies(UserSlug.ME, Extended.FULL).execute().body().get(x).movie.runtime;
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }

                    } else {
                        return runtime;
                    }
                } catch (IOException e) {
                    e.printStackTrace();

                }
            }
        }
        try {
            // Worked example for 1500 minutes: 1500 / 24 = 62, and 62 / 60 = 1 day.
            int daysInMins = ((totalRuntime / 24) / 60);
            // Continuing with 1500 minutes: 1500 / 60 = 25 hours, and 25 % 24 = 1 hour.
            int hoursInMins = ((totalRuntime / 60) % 24);
            // Continuing with 1500 minutes: 1500 % 60 = 0 minutes, so the result is "1d 1h 0 m".
            int mins = (totalRuntime % 60);
            runtime = daysInMins + "d " + hoursInMins + "h " + mins + " m";

        } catch (Exception e) {
            e.printStackTrace();
        }
        return runtime;
    }
}
