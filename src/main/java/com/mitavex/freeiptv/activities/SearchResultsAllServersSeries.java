/*
 * Shows a grid of series search results gathered from every server for one season, and sends a
 * tapped result to the detail screen that matches its server. onCreate reads the query, season,
 * server and poster URL from the starting intent. It sets up ads, the poster backdrop and a grid
 * sized to the screen, then calls loadSearchResults, which fetches a JSON array through the app's
 * Volley queue. The response listener turns each element into a Movie, rewrites its image URL per
 * server, applies parental control and fills the shared movies list that the adapter shows. When a
 * mandatory update is flagged in preferences, a tap opens an update dialog instead, which either
 * downloads the update APK with DownloadApkTask and hands it to the system installer, or opens the
 * update URL in a browser.
 */
package com.mitavex.freeiptv.activities;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.bribetra.sdk.BribeTra;
import com.bribetra.sdk.BannerView;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.mitavex.freeiptv.App;
import com.mitavex.freeiptv.R;
import com.mitavex.freeiptv.adapters.MoviesAdapter;
import com.mitavex.freeiptv.listeners.MovieClickListener;
import com.mitavex.freeiptv.helpers.SpacingItemDecoration;
import com.mitavex.freeiptv.models.Movie;
import com.squareup.picasso.Picasso;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The adapter receives this activity both as its context and as its click listener, so every tap
 * on a result comes back to onMovieClick.
 */
public class SearchResultsAllServersSeries extends AppCompatActivity implements MovieClickListener {


    /**
     * Log tag built from App's simple class name rather than this activity's.
     */
    public static final String TAG = App.class
            .getSimpleName();

    RecyclerView recyclerView;
    GridLayoutManager layoutManager;
    /**
     * Shared between the adapter and the response listener: the listener appends to this same list
     * and then notifies the adapter, so the list must not be replaced once the adapter holds it.
     */
    ArrayList<Movie> movies;
    MoviesAdapter adapter;
    ProgressBar loader;
    ImageView posterView;

    Toolbar toolbar;
    /**
     * Created in DownloadApkTask.onPreExecute and then updated and dismissed by the same task, so
     * it stays null until an update download starts.
     */
    ProgressDialog progressDialog;
    /**
     * Server id sent to the search API; onCreate overwrites this default with the server extra
     * before loadSearchResults reads it.
     */
    String server = "4";
    private AdView adView;
    /**
     * Image size handed to MoviesAdapter for every cover in the grid.
     */
    int imageSize = 900;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_serie_seasons);

        loader = (ProgressBar) findViewById(R.id.loader);
        posterView = (ImageView) findViewById(R.id.poster_back);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        adView = (AdView) findViewById(R.id.ad_view);
        // The Mobile Ads SDK is initialised with the app id in every case, but the banner only
        // loads when App.fastPlayerLaunch is off.
        MobileAds.initialize(this,
                getResources().getString(R.string.admob_app_id));
        AdRequest adRequest = new AdRequest.Builder().build();
        // start loading ads here

        if (!App.fastPlayerLaunch)
            adView.loadAd(adRequest);

        server = getIntent().getStringExtra("server");
        String image = getIntent().getStringExtra("img_url");
        // Picasso loads the poster from the img_url extra, fitted and cropped to the backdrop
        // view; an OutOfMemoryError thrown by this call is caught and logged so onCreate carries
        // on without a poster.
        try{
            Picasso.with(getBaseContext()).load(image).fit().centerCrop().into(posterView);
        } catch (OutOfMemoryError ee){
            ee.printStackTrace();
        }

        // This SDK setup and its banner run only when fast player launch is off, the same
        // condition that guards the Mobile Ads banner above.
        if (!App.fastPlayerLaunch){
            BribeTra.a("YOUR_BRIBETRA_APP_KEY");

            BribeTra.a_2.a(this);


            BannerView bannerView = (BannerView) findViewById(R.id.bannerView);
            BribeTra.Banner.a(bannerView);
        }


        // The list and adapter must exist before the request is sent, because the response
        // listener adds to movies and notifies this adapter.
        movies = new ArrayList<>();
        adapter = new MoviesAdapter(getBaseContext(), movies, this, imageSize, this);


        recyclerView = (RecyclerView) findViewById(R.id.recyclerview);

        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        float density  = getResources().getDisplayMetrics().density;
        // The column count is the screen width in dp divided by 120 and rounded. For example, a
        // 1080 px wide screen at density 3 is 360 dp, which gives 3 columns; with the big covers
        // preference on, the divisor becomes 180, which gives 2.
        float dpWidth  = outMetrics.widthPixels / density;
        int columns = Math.round(dpWidth/120)*1;

        if(App.getInstance().prefs.getBoolean("prefs_show_big_cobers", false)) {
            columns = Math.round(dpWidth/180)*1;
        }

        layoutManager = new GridLayoutManager(this, columns);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new SpacingItemDecoration(8));

        recyclerView.setAdapter(adapter);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The toolbar shows the query with the season appended, so query abc and season 2 give abc
        // - Season 2. The plain query is read again below so the season text is not sent as part
        // of the search.
        String query = getIntent().getStringExtra("query");
        query = query + " - Season " + getIntent().getStringExtra("season");
        getSupportActionBar().setTitle(query);

        query = getIntent().getStringExtra("query");
        loadSearchResults(query);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The toolbar up arrow closes this screen; the call still falls through to super.
            case android.R.id.home:
                finish();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds the search URL from the query, the requested season and the server field, then queues
     * one GET request. Volley delivers both listeners on the main thread, and they own every UI
     * change that follows.
     */
    void loadSearchResults(String query){
        // Apostrophes are replaced with the token ffhq before the query is UTF-8 encoded. Java
        // always supports UTF-8, so the catch below only logs.
        query = query.replace("'","ffhq");
        try {
            query = URLEncoder.encode(query, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        String season = "1";
        // The season extra replaces the default, and a missing or empty one falls back to 1, so
        // the API always receives a season value.
        season = getIntent().getStringExtra("season");

        if(season == null || season.isEmpty()){
            season = "1";
        }

        // Final copy so the anonymous listener can apply the requested season to is_series
        // results.
        final String finalSeason = season;

            String movie_search = App.apiBaseUrl2 + "/api_v2/code/main/movie_search_all_servers_series.php?server="+server+"&q=" + query + "&season=" + season;
            // URLEncoder has already turned spaces in the query into plus signs, so the %20
            // replacement only touches spaces coming from server or season; for example, the query
            // the office is sent as the+office.
            JsonArrayRequest movieReq = new JsonArrayRequest(Request.Method.GET, movie_search.replace(" ","%20"), null,
                    new com.android.volley.Response.Listener<JSONArray>() {
                        @Override
                        public void onResponse(JSONArray response) {

                            // The spinner is hidden before parsing so it also disappears when
                            // there are no results.
                            loader.setVisibility(View.GONE);

                            for (int i = 0; i < response.length(); i++) {
                                // Each element is parsed in its own try block. A missing required
                                // key such as title or plot throws JSONException and skips only
                                // that element.
                                try {

                                    JSONObject obj = response.getJSONObject(i);

                                    Movie movie = new Movie();
                                    movie.setServer(obj.getString("server"));
                                    // updateDerivedFields runs here once the server is set, and
                                    // again below after every field and the rewritten image URL
                                    // are in place.
                                    movie.updateDerivedFields();
                                    // Backslashes and the (Trailer) marker are stripped from the
                                    // title.
                                    movie.setTitle(obj.getString("title").replace("\\","").replace("(Trailer)", "")); //setTitle
                                    movie.setUrl(obj.getString("url"));
                                    movie.setCast(obj.getString("cast")); //setCast
                                    movie.setInfoUrl(obj.getString("info_url")); //setInfoUrl
                                    movie.setImageUrl(obj.getString("img_url"));
                                    movie.setId(obj.getString("id")); //setMovieId
                                    movie.setQuality(obj.getString("quality")); //setQuality
                                    movie.setRating(obj.getString("rating")); //setRating
                                    movie.setPlot(obj.getString("plot")); //setPlot
                                    movie.year = obj.getString("year"); //setYear
                                    movie.season = obj.getString("season"); //setSeason
                                    // For is_series results, the season from the response is
                                    // replaced by the season this screen was opened for.
                                    if(movie.getServer().equals("is_series")){
                                        movie.season = finalSeason;
                                    }

                                    // nsfk is optional: a missing key is caught here and leaves
                                    // the flag at its default, so the item is still kept.
                                    try
                                    {
                                        if(obj.getString("nsfk").trim().equals("1"))
                                            movie.setNsfk(true);//setNSFK
                                    }
                                    catch (Exception ex)
                                    {
                                        ex.printStackTrace();
                                    }

                                    // Image URLs are rewritten per server. Some are prefixed with
                                    // App.baseUrl and a server folder, xmovies_series builds the
                                    // path from the item id, and servers not listed here keep the
                                    // URL from the response unchanged.
                                    if (movie.getServer().equals("xmovies_new")
                                            || movie.getServer().equals("xseries_new")) {
                                        movie.setImageUrl(movie.getImageUrl());
                                    }
                                    else if (movie.getServer().equals("fmovies_io")) {
                                        movie.setImageUrl(App.baseUrl + "/images22/" + movie.getImageUrl());
                                    } else if (movie.getServer().equals("fmovies_series_io")) {
                                        movie.setImageUrl(App.baseUrl + "/images22/" + movie.getImageUrl());
                                    } else if (movie.getServer().equals("xmovies_series")) {
                                        // Here the response's img_url is ignored; for example, id
                                        // 42 yields App.baseUrl +
                                        // /images_new/series_xmovies/42.jpg.
                                        movie.setImageUrl(App.baseUrl + "/images_new/series_xmovies/" + movie.getId() + ".jpg");
                                    } else if (movie.getServer().equals("gomovies")) {
                                        movie.setImageUrl(App.baseUrl + "/images_new/gomovies/" + movie.getImageUrl()); //setImageURL
                                    } else if (movie.getServer().equals("goseries")) {
                                        movie.setImageUrl(App.baseUrl + "/images_new/goseries/" + movie.getImageUrl());
                                    } else if (movie.getServer().equals("solar_movies")) {
                                        movie.setImageUrl(App.baseUrl + "/images_new/solar_movies/" + movie.getImageUrl());
                                    } else if (movie.getServer().equals("solar_series")) {
                                        movie.setImageUrl(App.baseUrl + "/images_new/solar_series/" + movie.getImageUrl());
                                    } else if (movie.getServer().equals("solar_st_movies")) {
                                        movie.setImageUrl(App.baseUrl + "/images22/" + movie.getImageUrl());
                                    } else if (movie.getServer().equals("solar_st_series")) {
                                        movie.setImageUrl(App.baseUrl + "/images22/" + movie.getImageUrl());
                                    } else if (movie.getServer().equals("yes_movies")) {
                                        movie.setImageUrl(App.baseUrl + "/images22/" + movie.getImageUrl());
                                    } else if (movie.getServer().equals("yes_series")) {
                                        movie.setImageUrl(App.baseUrl + "/images22/" + movie.getImageUrl());
                                    } else if (movie.getServer().equals("is_movies")) {
                                        movie.setImageUrl(movie.getImageUrl());
                                        movie.setCast(movie.getCast());
                                    }
                                    else if (movie.getServer().equals("is_series")) {
                                        movie.setImageUrl(movie.getImageUrl());
                                        movie.setCast(movie.getCast());
                                    } else if(movie.getServer().equals("mv_movies")){
                                        movie.setImageUrl(App.baseUrl + "/images_new/mv_movies/" + movie.getImageUrl());
                                    } else if(movie.getServer().equals("mv_series")){
                                        movie.setImageUrl(App.baseUrl + "/images_new/mv_series/" + movie.getImageUrl());
                                    }
                                    else if(movie.getServer().equals("se_fmovies") || movie.getServer().equals("se_fseries")){

                                        // Takes the text after the last url= in the raw img_url,
                                        // so proxy?url=cover.jpg gives cover.jpg. When there is no
                                        // url=, split returns the whole string and the URL stays
                                        // as it was.
                                        try{
                                            String image = obj.getString("img_url");
                                            String[] parts = image.split("url=");
                                            image = parts[parts.length-1];

                                            movie.setImageUrl(image);
                                        }catch (Exception e){
                                            e.printStackTrace();
                                        }

                                    } else if(movie.getServer().equals("solar_movies_2")){
                                        movie.setImageUrl(App.baseUrl + "/images_new/solar_movies_3/" + movie.getImageUrl());
                                    }

                                    movie.updateDerivedFields();

                                    // With parental control on, items flagged nsfk are dropped;
                                    // with it off, every parsed item is kept.
                                    if(!App.getInstance().prefs.getBoolean("parental_control", false)){
                                        movies.add(movie);
                                    } else {
                                        if(!movie.isNsfk())
                                            movies.add(movie);
                                    }

                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                            // No usable results: a non-cancelable dialog is shown, and closing it
                            // by either the OK handler or the dismiss listener finishes the
                            // activity.
                            if (movies.size() == 0) {
                                AlertDialog dialog = new AlertDialog.Builder(SearchResultsAllServersSeries.this).create();
                                dialog.setTitle(getString(R.string.no_result_mess));
                                dialog.setIcon(R.drawable.ic_action_sentiment_very_dissatisfied);
                                dialog.setMessage(getString(R.string.go_back_check_query_mess));
                                dialog.setButton(AlertDialog.BUTTON_NEUTRAL, getString(R.string.ok_label), new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        finish();
                                    }
                                });

                                // show can throw if the window is no longer valid when the
                                // response arrives; the exception is only logged.
                                try{
                                    dialog.show();
                                }catch (Exception ee){
                                    ee.printStackTrace();
                                }
                                dialog.setCancelable(false);
                                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                                    public void onDismiss(DialogInterface dialog) {
                                        finish();
                                    }
                                });
                            } else {
                                // The list was filled in place, so a full data-set change is
                                // posted to the same adapter.
                                recyclerView.getAdapter().notifyDataSetChanged();
                                recyclerView.invalidate();

                            }

                        }
                    }, new com.android.volley.Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    // Any network or parse failure, including a timeout after the single retry,
                    // hides the spinner and shows a dialog whose OK button closes this screen.
                    loader.setVisibility(View.GONE);
                    // Showing alert dialog if server error
                    AlertDialog dialog = new AlertDialog.Builder(SearchResultsAllServersSeries.this).create();
                    dialog.setTitle(getString(R.string.server_error_label));
                    dialog.setIcon(R.drawable.ic_action_sentiment_very_dissatisfied);
                    dialog.setMessage(getString(R.string.go_back_try_again_change_server_mess));
                    dialog.setButton(AlertDialog.BUTTON_NEUTRAL, getString(R.string.ok_label), new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            finish();
                        }
                    });
                    try{
                        dialog.show();
                    }catch (Exception ee){
                        ee.printStackTrace();
                    }
                }
            });

            // The timeout is App.timeoutMs with one retry, and the default backoff multiplier
            // lengthens the timeout for that retry.
            movieReq.setRetryPolicy(new DefaultRetryPolicy(App.timeoutMs,
                    1,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

            // Adding request to volley request queue
            App.getInstance().addToRequestQueue(movieReq, "MOVIES_SEARCH");

    }

    /**
     * Sends a tapped result, based on its server field, to the matching detail or series screen,
     * passing the Movie and the is_from_all_server_activity flag. A pending mandatory update takes
     * priority and opens no screen.
     */
    @Override
    public void onMovieClick(Movie movie) {
        // The update gate needs all three conditions: update set, an update_url longer than 5
        // characters, and mandatory_update set. Otherwise the tap goes straight to routing.
        if (App.getInstance().prefs.getBoolean("update", false)
                && App.getInstance().prefs.getString("update_url", "").length() > 5
                && App.getInstance().prefs.getBoolean("mandatory_update", false)) {

            AlertDialog alertDialog = new AlertDialog.Builder(this).create(); //Read Update
            alertDialog.setTitle(getString(R.string.update_available_label));
            alertDialog.setMessage(getString(R.string.new_update_available_mes)
                    + App.getInstance().prefs.getString("update_message", "")
                    + getString(R.string.make_sure_you_get_it_mess));
            // Later only dismisses the dialog; the tapped result is not opened.
            alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, getString(R.string.later_label),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.download_update_label),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // Without write storage permission the download does not start: a
                            // toast is shown and read and write permissions are requested with
                            // request code 1000.
                            if (ContextCompat.checkSelfPermission(
                                    SearchResultsAllServersSeries.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                    == PackageManager.PERMISSION_DENIED) {

                                Toast.makeText(getBaseContext(), R.string.grant_permissions_first_mess, Toast.LENGTH_LONG).show();

                                ActivityCompat.requestPermissions(
                                        SearchResultsAllServersSeries.this,
                                        new String[] {
                                                Manifest.permission.READ_EXTERNAL_STORAGE,
                                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                                        },
                                        1000);
                            }
                            else {
                                String url = "";
                                // An os.arch containing 86, such as x86 or x86_64, selects
                                // apk_x86, and any other architecture selects apk_url;
                                // App.blockedHost1 is the default for both.
                                if (System.getProperty("os.arch").contains("86")) {
                                    url = App.getInstance().prefs.getString("apk_x86", App.blockedHost1);
                                    // A URL ending in apk is downloaded and installed in the app.
                                    // Anything else falls through and, if it contains http, is
                                    // opened through ACTION_VIEW.
                                    if (url.endsWith("apk")) {
                                        new DownloadApkTask().execute(url);
                                        return;
                                    }
                                } else {
                                    url = App.getInstance().prefs.getString("apk_url", App.blockedHost1);
                                    if (url.endsWith("apk")) {
                                        new DownloadApkTask().execute(url);
                                        return;
                                    }
                                }
                                if (url.contains("http")) {
                                    Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                                    browserIntent.setData(Uri.parse(url));
                                    startActivity(browserIntent);
                                }
                            }

                        }
                    });
            // A failing show is only logged; the nested try protects the logging call itself.
            try {
                alertDialog.show();
            }catch (Exception e){
                try {
                    e.printStackTrace();
                }catch (Exception ee){
                    ee.printStackTrace();
                }
            }
        }

        else if(movie.getServer().equals("is_movies")){
            // is_movies results open MovieDetailActivityIsStream; every branch in this method sets
            // FLAG_ACTIVITY_NEW_TASK on its intent.
            Intent playerActivity = new Intent(
                    SearchResultsAllServersSeries.this,
                    MovieDetailActivityIsStream.class);
            playerActivity.putExtra("movie", movie);
            playerActivity.putExtra("is_from_all_server_activity", true);
            playerActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(playerActivity);
        } else if(movie.getServer().equals("is_series")){

            // A URL carrying the is_from_tv_schedule marker holds a season after the marker. That
            // season is parsed out, marker and season are removed from the URL, and
            // SeriesActivityISStream opens with is_tv_schedule set.
            if(movie.getUrl().contains("is_from_tv_schedule")){

                String season_index = "";

                try{
                    // For example, the URL showis_from_tv_schedule3 splits into show and 3; the
                    // word Season in any of three casings is stripped and the text trimmed, so
                    // season_index becomes 3.
                    String[] parts = movie.getUrl().split("is_from_tv_schedule");
                    if(parts.length>1){
                        season_index = parts[parts.length-1] + "";
                        season_index = season_index.replace("Season", "");
                        season_index = season_index.replace("season", "");
                        season_index = season_index.replace("SEASON", "");
                        season_index = season_index.trim();
                    }
                }catch (Exception e){
                    // If parsing throws, only the marker is removed from the URL.
                    e.printStackTrace();
                    String newUrl = movie.getUrl().replace("is_from_tv_schedule", "");
                    movie.setUrl(newUrl.trim());
                }


                if(season_index == null) {
                    season_index = "";
                }


                // Marker and season are removed together, so showis_from_tv_schedule3 becomes
                // show.
                String newUrl = movie.getUrl().replace("is_from_tv_schedule" + season_index, "");
                movie.setUrl(newUrl.trim());

                Intent playerActivity = new Intent(
                        SearchResultsAllServersSeries.this,
                        SeriesActivityISStream.class);
                playerActivity.putExtra("movie", movie);
                playerActivity.putExtra("is_from_all_server_activity", true);
                playerActivity.putExtra("season_index", "" + season_index);
                playerActivity.putExtra("is_tv_schedule", true);
                playerActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(playerActivity);
            } else {
                Intent playerActivity = new Intent(
                        SearchResultsAllServersSeries.this,
                        SeriesActivityISStream.class);
                playerActivity.putExtra("movie", movie);
                playerActivity.putExtra("is_from_all_server_activity", true);
                playerActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(playerActivity);
            }

        } else if(movie.getServer().equals("fmovies_io") || movie.getServer().equals("mv_movies")){
            // fmovies_io and mv_movies both open MovieDetailFMovies.
            Intent playerActivity = new Intent(
                    SearchResultsAllServersSeries.this,
                    MovieDetailFMovies.class);
            playerActivity.putExtra("movie", movie);
            playerActivity.putExtra("is_from_all_server_activity", true);
            playerActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(playerActivity);
        } else if(movie.getServer().equals("yes_series")){
            Intent playerActivity = new Intent(
                    SearchResultsAllServersSeries.this,
                    SeriesActivityBundle.class);
            playerActivity.putExtra("movie", movie);
            playerActivity.putExtra("is_from_all_server_activity", true);
            playerActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(playerActivity);
        } else if(movie.getServer().equals("yes_movies")){
            Intent playerActivity = new Intent(
                    SearchResultsAllServersSeries.this,
                    MovieDetailActivityBundle.class);
            playerActivity.putExtra("movie", movie);
            playerActivity.putExtra("is_from_all_server_activity", true);
            playerActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(playerActivity);
        } else if(movie.getServer().equals("xseries_new")){
            Intent playerActivity = new Intent(
                    SearchResultsAllServersSeries.this,
                    SeriesActivityXSeries.class);
            playerActivity.putExtra("movie", movie);
            playerActivity.putExtra("is_from_all_server_activity", true);
            playerActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(playerActivity);
        } else if(movie.getServer().equals("fmovies_series_io")){
            Intent playerActivity = new Intent(
                    SearchResultsAllServersSeries.this,
                    SeriesActivityFmovies.class);
            playerActivity.putExtra("movie", movie);
            playerActivity.putExtra("is_from_all_server_activity", true);
            playerActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(playerActivity);
        } else if(movie.getServer().equals("solar_st_series")){
            Intent playerActivity = new Intent(
                    SearchResultsAllServersSeries.this,
                    SeriesActivitySolarST.class);
            playerActivity.putExtra("movie", movie);
            playerActivity.putExtra("is_from_all_server_activity", true);
            playerActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(playerActivity);
        }
        else {
            // Any other server, including the movie servers not named above, opens the generic
            // MovieDetailActivity.
            Intent playerActivity = new Intent(this, MovieDetailActivity.class);
            playerActivity.putExtra("movie", movie);
            playerActivity.putExtra("is_from_all_server_activity", true);
            playerActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(playerActivity);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Downloads the update APK into the app's external files directory on a background thread
     * while a horizontal progress dialog shows the percent done, then hands the file to the system
     * installer. Cancelling deletes the partial file instead.
     */
    private class DownloadApkTask extends AsyncTask<String, Integer, String> {

        /**
         * Set during downloadApk to a dot plus the installed package's versionName, or left empty
         * if the package lookup fails.
         */
        String appVersion = "";
        String storageDir = "";
        /**
         * Path of the file being written; both onCancelled and the error dialog in installApk read
         * it.
         */
        String apkPath = "";
        String pendingUrl = "";

        @Override
        protected String doInBackground(String... aurl) {
            return downloadApk(aurl);
        }

        @Override
        protected void onPostExecute(String result) {
            // AsyncTask calls onPostExecute only when the task was not cancelled; a cancelled task
            // gets onCancelled instead.
            installApk(result);
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            updateProgress(values);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // The dialog is stored in the activity field so installApk and updateProgress can
            // reach it.
            progressDialog = new ProgressDialog(SearchResultsAllServersSeries.this);
            progressDialog.setTitle(getString(R.string.download_up_please_wait_mess));
            progressDialog.setIndeterminate(false);
            progressDialog.setMax(100);
            progressDialog.setCancelable(false);
            // The positive button is labelled cancel and cancels the task with interruption, which
            // leads to onCancelled rather than installApk.
            progressDialog.setButton(
                    AlertDialog.BUTTON_POSITIVE,
                    getString(R.string.cancel_label),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // cancel async task
                            cancel(true);
                        }
                    }
            );
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.show();
        }

        @Override
        protected void onCancelled() {
            // cancel button was pressed, delete the (uncompleted) file
            try {
                // Deletes whatever had been written to apkPath before the cancel.
                File file = new File(apkPath);
                if (file.exists()) {
                    file.delete();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            super.onCancelled();
        }

        /**
         * Returns the path of the written APK. On failure the partial file is deleted, so
         * installApk's exists check falls through to the retry dialog.
         */
        protected String downloadApk(String... aurl) {
            String path = "";

            int count;
            InputStream input = null;
            OutputStream output = null;
            try {
                URL url = new URL(aurl[0]);
                // This first connection is used only to read Content-Length, which is -1 when the
                // server sends none; the bytes come from a second stream opened below.
                URLConnection conexion = url.openConnection();
                conexion.connect();
                // this will be useful so that you can show a tipical 0-100% progress bar
                int lenghtOfFile = conexion.getContentLength();

                // getExternalFilesDir(null) is the app's own folder; a null result throws here and
                // lands in the catch.
                storageDir = getExternalFilesDir(null).getPath();
                apkPath = storageDir + "/FreeFlixHQ.Update" +
                        appVersion.replace(" ", "").replace(".", "") + ".apk";
                path = apkPath;

                // download the file
                input = new BufferedInputStream(url.openStream());

                try {
                    appVersion = "." + getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                    appVersion = "";
                }

                output = new FileOutputStream(apkPath);

                // Copies the stream in 1024-byte chunks.
                byte data[] = new byte[1024];

                long total = 0;

                // Progress is published only when the length is known: 512000 of 1024000 bytes
                // gives 512000*100/1024000 = 50. total is a long, so the multiplication does not
                // overflow an int for large files.
                while ((count = input.read(data)) != -1) {
                    total += count;
                    // publishing the progress....
                    if (lenghtOfFile > 0)
                        publishProgress((int) (total * 100 / lenghtOfFile));
                    output.write(data, 0, count);
                }

                // The streams are closed here on success and again in finally, which also covers
                // the failure path; closing these streams twice has no further effect.
                output.flush();

                output.close();
                input.close();
            } catch (Exception e) {
                Log.e("Error", String.valueOf(e.getMessage()));
                e.printStackTrace();

                try {
                    File file = new File(apkPath);
                    if (file.exists()) {
                        file.delete();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            } finally {
                try {
                    if (output != null) output.close();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                try {
                    if (input != null) input.close();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            return path;
        }

        /**
         * Called from onPostExecute, so it runs on the main thread. It dismisses the progress
         * dialog and, if the file exists, passes it to the package installer.
         */
        protected void installApk(String result) {
            super.onPostExecute(result);
            try {
                progressDialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }

            File recovery = new File(result);

            if (recovery.exists()) {
                try {
                    // From API 24 a file URI cannot be shared with another app, so a FileProvider
                    // content URI with authority package name plus .provider is used and read
                    // permission is granted. Older versions get a file URI with the APK MIME type
                    // instead.
                    if (Build.VERSION.SDK_INT >= 24) {
                        Uri apkUri = FileProvider.getUriForFile(
                                getBaseContext(),
                                getBaseContext().getApplicationContext().getPackageName() + ".provider",
                                recovery);

                        Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                        browserIntent.setData(apkUri);
                        browserIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        startActivity(browserIntent);
                    } else {
                        Uri uri = Uri.fromFile(recovery);

                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setDataAndType(uri, "application/vnd.android.package-archive");
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    }
                } catch (Exception e) {
                    // If the provider lookup or starting the install intent fails, the dialog
                    // shows apkPath so the user can install the file by hand.
                    e.printStackTrace();

                    AlertDialog alertDialog = new AlertDialog.Builder(SearchResultsAllServersSeries.this).create();
                    alertDialog.setTitle(getString(R.string.ooppss_label));
                    alertDialog.setIcon(R.drawable.ic_action_error_outline);
                    alertDialog.setMessage(
                            getString(R.string.could_not_system_open_it_go_to_out_mess)
                                    + apkPath
                                    + getString(R.string.install_apk_manually_mess));
                    alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.got_it),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });

                    try {
                        alertDialog.show();
                    } catch (Exception ee) {
                        ee.printStackTrace();
                    }
                }
            } else {
                // The file is missing because the download failed or never wrote it, so a retry
                // message is shown.
                AlertDialog alertDialog = new AlertDialog.Builder(SearchResultsAllServersSeries.this).create();
                alertDialog.setTitle(getString(R.string.ooppss_label));
                alertDialog.setIcon(R.drawable.ic_action_error_outline);
                alertDialog.setMessage(getString(R.string.error_download_retry_go_to_freeflixhq_com_to_update_mess));
                alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.got_it),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });

                try {
                    alertDialog.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * Runs on the main thread with the latest percent value; only the first element is used.
         */
        protected void updateProgress(Integer... progress) {
            super.onProgressUpdate(progress);
            progressDialog.setProgress(progress[0]);
        }
    }
}
