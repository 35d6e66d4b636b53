/*
 * Loads pages of movies from The Movie Database into a grid and opens a movie's detail screen when
 * one is tapped. setCategory picks the list before the view is built. onCreateView then builds the
 * grid and asks for page 1, and each scroll near the end bumps page and asks for the next one.
 * Each response appends its movies to the list the adapter shares and refreshes it, while a failed
 * request steps the page counter back.
 */
package com.mitavex.freeiptv.dialogs;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.mitavex.freeiptv.App;
import com.mitavex.freeiptv.R;
import com.mitavex.freeiptv.activities.MovieDetailActivity;
import com.mitavex.freeiptv.adapters.MoviesAdapter;
import com.mitavex.freeiptv.helpers.SpacingItemDecoration;
import com.mitavex.freeiptv.listeners.MovieClickListener;
import com.mitavex.freeiptv.models.Movie;
import com.malinskiy.superrecyclerview.OnMoreListener;
import com.malinskiy.superrecyclerview.SuperRecyclerView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DiscoverMoviesFragment extends Fragment implements MovieClickListener {

    SuperRecyclerView recyclerView;
    ArrayList<Movie> movies;
    MoviesAdapter movieAdapter;
    int adapterLimit = 3000;

    /**
     * Last page asked for. It starts at 1 because the service numbers its pages from 1.
     */
    int page = 1;
    /**
     * Selects the list: 1 is popular, 2 is now playing and 3 is upcoming. Any other value falls
     * back to popular through the default URL in loadMovies.
     */
    int category = 1;
    /**
     * Affects only requests made after the call, so it is set before the view is created.
     */
    public void setCategory(int category){
        this.category = category;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_discover_movies, container, false);

        movies = new ArrayList<>();
        // The adapter holds this list, so movies appended in onResponse appear after
        // notifyDataSetChanged without a new adapter.
        movieAdapter = new MoviesAdapter(getActivity().getBaseContext(), movies, getActivity(), adapterLimit, this);

        recyclerView = (SuperRecyclerView) rootView.findViewById(R.id.recyclerview);
        recyclerView.requestFocus();

        recyclerView.setAdapter(movieAdapter);

        Display display = getActivity().getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        float density = getResources().getDisplayMetrics().density;
        // Screen width in dp; for example, 1080 px at density 3.0 gives 360 dp.
        float dpWidth = outMetrics.widthPixels / density;

        // One column per 120 dp, rounded: 360 dp gives 3 columns. With big covers each column
        // takes 180 dp, so 360 dp gives 2.
        int numberItemsPerRow = Math.round(dpWidth / 120);


        if (App.getInstance().prefs.getBoolean("prefs_show_big_cobers", false)) {
            numberItemsPerRow = Math.round(dpWidth / 180);
        }

        GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), numberItemsPerRow);
        recyclerView.setLayoutManager(layoutManager);

        // 20 is handed to the view as its threshold for asking for more items.
        recyclerView.setupMoreListener(new OnMoreListener() {
            @Override
            public void onMoreAsked(int numberOfItems, int numberBeforeMore, int currentItemPos) {
                // The counter advances before the request is sent; a failed request steps it back.
                page++;
                loadMovies(page);
            }
        },20);


        recyclerView.addItemDecoration(new SpacingItemDecoration(10));
        recyclerView.setAdapter(movieAdapter);



        loadMovies(page);

        return rootView;
    }


    @Override
    public void setUserVisibleHint(boolean isFragmentVisible_) {
        super.setUserVisibleHint(isFragmentVisible_);

        // isVisible() stays false until the view exists. A hint can arrive before onCreateView, so
        // this guard keeps the code from touching recyclerView before it is set.
        if (this.isVisible()) {
            // we check that the fragment is becoming visible
            if (isFragmentVisible_) {
                recyclerView.requestFocus();
            } else {
                recyclerView.clearFocus();
            }
        }
    }

    void loadMovies(int page) {
        // Default URL, used when category is not 1, 2 or 3.
        String tmdbParentUrl = "https://api.themoviedb.org/3/movie/popular?api_key=" +
                App.tmdbApiKey + "&language=en-US&page=" + page;

        if (category == 1) {
            tmdbParentUrl = "https://api.themoviedb.org/3/movie/popular?api_key=" + App.tmdbApiKey + "&language=en-US&page=" + page;
        }
        if (category == 2) {
            tmdbParentUrl = "https://api.themoviedb.org/3/movie/now_playing?api_key=" + App.tmdbApiKey + "&language=en-US&page=" + page;
        }
        if (category == 3) {
            tmdbParentUrl = "https://api.themoviedb.org/3/movie/upcoming?api_key=" + App.tmdbApiKey + "&language=en-US&page=" + page;
        }

        JsonObjectRequest tmdbParentReq = new JsonObjectRequest(
                Request.Method.GET, tmdbParentUrl, null, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                JSONArray movieArray = null;
                // A movie with a missing field is skipped, and the rest of that page is still added.
                try {
                    movieArray = response.getJSONArray("results");

                    for (int i = 0; i < movieArray.length(); i++) {
                        try {
                        JSONObject object = movieArray.getJSONObject(i);
                        Movie movie = new Movie();
                        movie.setTitle(object.getString("title"));
                        // Posters are requested at the w185 size, with poster_path appended to the
                        // base URL.
                        movie.setImageUrl(App.tmdbImageBaseUrl + "w185" + object.getString("poster_path"));
                        String releaseDate = "";
                        try {
                            // Keeps only the year, so "2019-05-24" becomes "2019". If that step
                            // throws, the whole string is used instead.
                            releaseDate = object.getString("release_date").split("-")[0];
                        } catch (Exception e) {
                            e.printStackTrace();
                            releaseDate = object.getString("release_date");
                        }
                        movie.year = releaseDate;

                        movies.add(movie);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }

                    // The grid is refreshed only when the list is non-empty, so an empty first
                    // page leaves it as it was.
                    if (movies.size() > 0) {

                        movieAdapter.notifyDataSetChanged();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {

            // On error the page counter steps back so the same page is asked for again.
            @Override
            public void onErrorResponse(VolleyError error) {
                DiscoverMoviesFragment.this.page--;
                recyclerView.hideMoreProgress();
                recyclerView.setLoadingMore(false);
            }
        }

        );

        // Adding request to volley request queue
        App.getInstance().addToRequestQueue(tmdbParentReq, "TMDBAPIREQ_CHARTS");
    }


    @Override
    public void onMovieClick(Movie m) {
        // The movie is passed as an extra, and the boolean flag tells the detail screen that it
        // was opened from this list.
        Intent i = new Intent(getActivity(), MovieDetailActivity.class);
        i.putExtra("movie", m);
        i.putExtra("is_from_discover", true);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(i);
    }
}
