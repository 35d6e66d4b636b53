/*
 * Shows TMDB movie search results for the query passed in the intent as a grid of posters.
 * onCreate sizes the grid from the screen width, loads ads unless App.fastPlayerLaunch is set, and
 * calls search. search sends one TMDB request whose response appends Movie objects to the shared
 * movies list and refreshes the adapter. Five seconds after start, an empty list brings up a
 * dialog that closes the screen. Tapping a poster opens MovieDetailActivity with the chosen movie.
 */
package com.mitavex.freeiptv.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.MenuItem;

import com.bribetra.sdk.BribeTra;
import com.bribetra.sdk.BannerView;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.mitavex.freeiptv.App;
import com.mitavex.freeiptv.R;
import com.mitavex.freeiptv.adapters.MoviesAdapter;
import com.mitavex.freeiptv.listeners.MovieClickListener;
import com.mitavex.freeiptv.models.Movie;
import com.malinskiy.superrecyclerview.SuperRecyclerView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchActivityDiscover extends AppCompatActivity implements MovieClickListener {

    /**
     * Holds the simple name of App, not of this activity.
     */
    public static final String TAG = App.class
            .getSimpleName();
    /**
     * Shared by the adapter and the search callback; the callback appends to it and the delayed
     * check reads its size.
     */
    ArrayList<Movie> movies;
    MoviesAdapter adapter;
    SuperRecyclerView recyclerView;
    GridLayoutManager layoutManager;
    AdView adView;
    Toolbar toolbar;
    String mediaTypeId = "4";

    /**
     * Passed to MoviesAdapter as its image size.
     */
    int imageSize = 1100;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_search_results);

        adView =  (AdView) findViewById(R.id.ad_view);
        AdRequest adRequest = new AdRequest.Builder().build();

        // Ads load only when fastPlayerLaunch is off. The same check guards the BribeTra banner
        // below.
        if(!App.fastPlayerLaunch)
        {
            adView.loadAd(adRequest);
        }

        movies = new ArrayList<Movie>();
        adapter = new MoviesAdapter(getBaseContext(), movies, this, imageSize, this);

        recyclerView = (SuperRecyclerView) findViewById(R.id.recyclerview);
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics ();
        display.getMetrics(outMetrics);

        float density  = getResources().getDisplayMetrics().density;
        float dpWidth  = outMetrics.widthPixels / density;
        // Columns come from the width in dp: a 1080-pixel screen at density 3 is 360 dp, which
        // gives 3 columns at 120 dp, or 2 at 180 dp when big covers are on.
        int columns_normal = Math.round(dpWidth / 120);

        int columns_large = Math.round(dpWidth / 180);

        // The preference key is read exactly as spelled here, so any code writing it must use the
        // same key.
        boolean showBigCovers = App.getInstance().prefs.getBoolean("prefs_show_big_cobers", false);

        int columns = columns_normal;

        if(showBigCovers)
            columns = columns_large;

        layoutManager = new GridLayoutManager(this, columns);
        recyclerView.setLayoutManager(layoutManager);

        recyclerView.setAdapter(adapter);

        // The query extra feeds both the toolbar title and the search.
        String query = getIntent().getStringExtra("query");

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setTitle("Results for \"" + query + "\"");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        if(!App.fastPlayerLaunch)
        {
            BribeTra.a("YOUR_BRIBETRA_APP_KEY");
            BribeTra.a_2.a(this);
            BribeTra.Banner.a((BannerView) findViewById(R.id.bannerView));
        }

        search(query);

        // Runs once, five seconds after onCreate, and looks only at how many movies have arrived
        // by then.
        new Handler().postDelayed(new Runnable() {

            public void run() {

                if(movies.size() ==0)
                {
                    AlertDialog alertDialog = new AlertDialog.Builder(SearchActivityDiscover.this).create();
                    alertDialog.setTitle(getString(R.string.no_result_mess));

                    alertDialog.setMessage(getString(R.string.go_back_check_query_mess));
                    alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, getString(R.string.ok_label),
                            new android.content.DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    finish();
                                }
                            });

                    // show is wrapped because the activity may already be gone when the delayed
                    // task runs, and showing a dialog for it then throws.
                    try {
                        alertDialog.show();
                    }
                    catch (Exception e){
                        e.printStackTrace();
                    }

                    // Not cancelable, so back cannot close the dialog; both the button and any
                    // dismissal finish the activity.
                    alertDialog.setCancelable(false);

                    alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialogInterface) {
                            finish();
                        }
                    });
                }


            }
        }, 5000);

    }




    private void search(String query)
    {
        // Always searches movies, as type 1.
        searchTmdb(query, 1);
    }

    /**
     * type 1 queries movie search and 2 queries TV search; any other value keeps the movie URL set
     * first. Each call appends to movies without clearing it.
     */
    synchronized void searchTmdb(String searchQuery, int type)
    {
        searchQuery = searchQuery.trim().replace("\n", "");

        try {
            // URLEncoder turns spaces into plus signs, so "star wars" is sent as "star+wars".
            searchQuery = URLEncoder.encode(searchQuery, "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        };

        String url =  "https://api.themoviedb.org/3/search/movie?api_key=" + App.tmdbApiKey + "&language=en-US&query=" + searchQuery + "&page=1";

        if (type == 1) {
            url = "https://api.themoviedb.org/3/search/movie?api_key=" + App.tmdbApiKey + "&language=en-US&query=" + searchQuery + "&page=1";
        }
        else if (type == 2) {
            url = "https://api.themoviedb.org/3/search/tv?api_key=" + App.tmdbApiKey + "&language=en-US&query=" + searchQuery + "&page=1";

        }

        JsonObjectRequest req = new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    JSONArray jsonMainNode = response.getJSONArray("results");


                    for(int i = 0; i < jsonMainNode.length(); i++)
                    {
                        JSONObject jsonNode = jsonMainNode.getJSONObject(i);

                        Movie movie = new Movie();

                        // TV results give their title in name, and movies in title.
                        movie.setTitle(jsonNode.getString(type == 1 ? "title" : "name"));

                        String releaseYear = "";

                        String pic = jsonNode.getString("poster_path");

                        movie.setImageUrl(App.tmdbImageBaseUrl + "w185" + pic);

                        try {
                            // The year is the part before the first dash, so "2010-07-16" gives
                            // "2010"; if release_date is absent, getString throws and
                            // first_air_date, which TV results carry, is tried instead.
                            releaseYear = jsonNode.getString("release_date").split("-")[0];
                        }
                        catch (Exception ex){
                            ex.printStackTrace();
                            releaseYear = jsonNode.getString("first_air_date").split("-")[0];
                        }

                        movie.year = releaseYear;

                        movies.add(movie);
                    }


                    if(movies.size() > 0)
                        adapter.notifyDataSetChanged();
                } catch (JSONException e) {
                    // A result missing both dates ends the loop here; movies added before it stay
                    // and are shown.
                    e.printStackTrace();
                    if(movies.size() > 0)
                        adapter.notifyDataSetChanged();
                }
            }
        }, errorListener);

        // The request goes out tagged with its type, for example "TMDBAPIREQ_CHARTS1" for a movie
        // search.
        App.getInstance().addToRequestQueue(req, "TMDBAPIREQ_CHARTS" + type);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            default:
                // Items other than the up button get the default handling.
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    @Override
    public void onMovieClick(Movie movie) {
        Intent i = new Intent(SearchActivityDiscover.this, MovieDetailActivity.class);
        i.putExtra("movie", movie);
        // Sets is_from_discover to true alongside the movie, for MovieDetailActivity to read.
        i.putExtra("is_from_discover", true);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(i);
    }
}
