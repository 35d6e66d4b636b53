/*
 * Loads the signed-in user's Trakt collection of movies and shows and displays it as a grid or a
 * list. onCreateView inflates the layout and picks a layout manager from the orientation and
 * screen width. It then starts an AsyncTask on the thread pool. onPreExecute shows the loader,
 * doInBackground fetches movies and then shows and maps each entry to a TraktItem, and
 * onPostExecute hides the loader and binds the items through TraktItemAdapter. The failed flag is
 * written on the worker thread and read afterwards in onPostExecute, which AsyncTask runs after
 * doInBackground returns.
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
import android.widget.Toast;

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

public class TraktCollectionFragment extends Fragment {

    RecyclerView recyclerView;
    MKLoader loader;

    /**
     * Fragments need a public no-argument constructor so the framework can recreate them after a
     * configuration change or process restart.
     */
    public TraktCollectionFragment() {
    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Initialises the ThreeTen time-zone data, which the updated_at conversions in the
        // background task need.
        AndroidThreeTen.init(getActivity().getApplicationContext());
        View b = inflater.inflate(R.layout.fragment_trakt_history, container, false);
        loader = (MKLoader) b.findViewById(R.id.loader);
        recyclerView = (RecyclerView) b.findViewById(R.id.recyclerview);
        recyclerView.requestFocus();
        Display display = getActivity().getWindowManager().getDefaultDisplay();

        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        float logicalDensity = getResources().getDisplayMetrics().density;
        // Converts the physical width to density-independent pixels. For example, 1280 px at
        // density 2.0 gives 640 dp.
        float dpWidth = metrics.widthPixels / logicalDensity;
        // Allows one column per roughly 300 dp. For example, 640 / 300 = 2.13, which rounds to 2
        // columns.
        int columns = Math.round(dpWidth / 300);
        RecyclerView.LayoutManager mLayoutManager;
        // Only landscape uses the grid with the computed column count; portrait always uses a
        // single-column linear list.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // In landscape
            mLayoutManager = new GridLayoutManager(getActivity(), columns);
            recyclerView.setLayoutManager(mLayoutManager);
        } else {
            mLayoutManager = new LinearLayoutManager(getActivity());
            recyclerView.setLayoutManager(mLayoutManager);
        }

        new AsyncTask<String, Void, ArrayList<TraktItem>>() {
            // Set only when an exception escapes the whole fetch. An unsuccessful HTTP response
            // leaves it false and simply yields fewer items.
            boolean failed;
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                loader.setVisibility(View.VISIBLE);
            }

            @Override
            protected ArrayList<TraktItem> doInBackground(String... params) {
                ArrayList<TraktItem> i = new ArrayList<>();
                try {
                    // Builds a fresh client from the stored OAuth tokens for this load; the calls
                    // below run synchronously on the worker thread.
                    TraktV2 trakt = new TraktV2(getString(R.string.trakt_client_id));
                    trakt.accessToken(App.getInstance().prefs.getString("trakt_access_token", ""));
                    trakt.apiKey(getString(R.string.trakt_client_id));
                    trakt.refreshToken(App.getInstance().prefs.getString("trakt_refresh_token", ""));
                    Response<List<BaseMovie>> collection = trakt.users().collectionMovies(UserSlug.ME, Extended.FULL).execute();
                    // An unsuccessful response skips the movie section, and the show request below
                    // still runs.
                    if (collection.isSuccessful()) {
                        List<BaseMovie> tmovies = collection.body();
                        for (BaseMovie cmovie : tmovies) {
                            TraktItem traktItem = new TraktItem();
                            traktItem.mediaType = TraktItem.TraktMediaType.MOVIE;
                            try {
                                traktItem.setOverview(cmovie.movie.overview);
                                traktItem.setTitle(cmovie.movie.title);
                                traktItem.sourceType = Constants.TraktMediaSourceType.COLLECTION;
                                // Formats the time as a relative phrase against now with
                                // one-second minimum resolution, such as "3 days ago".
                                traktItem.setUpdatedAt(DateUtils.getRelativeTimeSpanString(cmovie.movie.updated_at.toInstant().toEpochMilli(),
                                        System.currentTimeMillis(), 1000L).toString());
                            } catch (Exception e) {
                                e.printStackTrace();
                                traktItem.setUpdatedAt(cmovie.movie.updated_at.toLocalDateTime().toString());
                            }
                            String imdbId = cmovie.movie.ids.imdb;
                            traktItem.imdbId = cmovie.movie.ids.imdb;
                            // Builds the poster URL from the movie's IMDb id and requests an image
                            // 200 pixels high from OMDb.
                            String poster = "http://img.omdbapi.com/?i=" + imdbId + "&apikey=YOUR_OMDB_API_KEY&h=200";
                            traktItem.setPoster(poster);
                            i.add(traktItem);
                        }

                    }
                    // The show request goes through the application-wide client held by App, not
                    // the client configured above with the stored tokens.
                    Response<List<BaseShow>> tshows = App.getInstance().trakt.users().collectionShows(UserSlug.ME, Extended.FULL).execute();
                    // Show entries get their media type set inside the try block, so the type
                    // stays unset if an earlier setter there throws.
                    if (tshows.isSuccessful()) {
                        List<BaseShow> tmovies = tshows.body();

                        for (BaseShow cmovie : tmovies) {
                            TraktItem traktItem = new TraktItem();

                            try {
                                traktItem.setOverview(cmovie.show.overview);
                                traktItem.setTitle(cmovie.show.title);
                                traktItem.sourceType = Constants.TraktMediaSourceType.COLLECTION;
                                traktItem.imdbId = cmovie.show.ids.imdb;
                                traktItem.mediaType = TraktItem.TraktMediaType.SHOW;
                                traktItem.setUpdatedAt(DateUtils.getRelativeTimeSpanString(cmovie.show.updated_at.toInstant().toEpochMilli(),
                                        System.currentTimeMillis(), 1000L).toString());

                            } catch (Exception e) {
                                e.printStackTrace();
                                traktItem.setUpdatedAt(cmovie.show.updated_at.toLocalDateTime().toString());
                            }
                            String p = "http://img.omdbapi.com/?i=" + cmovie.show.ids.imdb + "&apikey=YOUR_OMDB_API_KEY&h=200";
                            traktItem.setPoster(p); //poster
                            i.add(traktItem);
                        }
                    }

                } catch (IOException e) {
                    e.printStackTrace();
                    failed = true;
                } catch (Exception e) {
                    e.printStackTrace();
                    failed = true;
                }


                return i;
            }

            @Override
            protected void onPostExecute(ArrayList<TraktItem> objects) {
                super.onPostExecute(objects);

                // Hides the spinner before binding, so it disappears even when the adapter setup
                // below fails.
                loader.setVisibility(View.GONE);

                try {
                    // The adapter receives 11 here, while the history and watchlist fragments pass
                    // 22 and 33. getActivity() returns null if the fragment was detached during
                    // the load, and the surrounding catch absorbs that failure.
                    TraktItemAdapter traktItemAdapter = new TraktItemAdapter(getActivity().getBaseContext(), objects, 11, getActivity());
                    recyclerView.setAdapter(traktItemAdapter);
                    recyclerView.getAdapter().notifyDataSetChanged();
                    // Returns focus to the list once it has content, which helps navigation by
                    // remote or keyboard.
                    recyclerView.requestFocus();
                    // The error toast appears after the adapter is set, so any partial results are
                    // still shown.
                    if (failed) {
                        Toast.makeText(getActivity(), "Could not load the Trakt collection", Toast.LENGTH_LONG).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        return b;
    }

}
