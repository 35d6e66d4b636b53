/*
 * Shows search results for a query passed in the launching intent, split into a movies tab and a
 * series tab. onCreate sets up the toolbar, tabs and ads, then searchMovies sends one GET request.
 * Its listener turns each JSON item into a Movie, rewrites the title and image URL by server key,
 * filters by parental control and fills the movies and series lists, which setupViewPager hands to
 * two fragments. A click goes through onMovieClick, which either shows a mandatory update prompt
 * or opens a detail screen chosen by the item's server key. The inner ApkDownloadTask saves an
 * update package with a progress dialog and passes the saved file to the system installer.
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
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.bribetra.sdk.BribeTra;
import com.bribetra.sdk.BannerView;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.mitavex.freeiptv.App;
import com.mitavex.freeiptv.R;
import com.mitavex.freeiptv.adapters.TabPagerAdapter;
import com.mitavex.freeiptv.listeners.MovieClickListener;
import com.mitavex.freeiptv.dialogs.SearchMoviesFragment;
import com.mitavex.freeiptv.models.Movie;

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

public class SearchResultsActivity extends AppCompatActivity implements MovieClickListener {


    /**
     * Shown while the search request is pending; the response listener hides it, but the error
     * listener leaves it visible behind its dialog.
     */
    ProgressBar progressBar;
    /**
     * Created in ApkDownloadTask.onPreExecute and then updated and dismissed by the same task, so
     * it is null until a download has started.
     */
    ProgressDialog progressDialog;
    Toolbar toolbar;
    ViewPager viewPager;
    /**
     * Filled by the search response listener with items whose isSeries is false; handed to the
     * first tab's fragment.
     */
    ArrayList<Movie> movies = new ArrayList<>();
    /**
     * Filled by the same listener with items whose isSeries is true; handed to the second tab's
     * fragment.
     */
    ArrayList<Movie> series = new ArrayList<>();
    private com.google.android.gms.ads.AdView adView;
    /**
     * Server key placed in the search URL; searchMovies reads it from the "server" preference,
     * falling back to "default_server" and then "4".
     */
    String server = "";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before any findViewById call below, or those lookups return null.
        setContentView(R.layout.activity_search_tabbed);
        progressBar = findViewById(R.id.progress_bar);
        toolbar = findViewById(R.id.toolbar);

        //admob ids
        MobileAds.initialize(this, getResources().getString(R.string.admob_app_id));

        adView = (com.google.android.gms.ads.AdView) findViewById(R.id.ad_view);


        viewPager = findViewById(R.id.htab_viewpager);
        TabLayout tabLayout = findViewById(R.id.htab_tabs);
        tabLayout.setupWithViewPager(viewPager);

        // Ad setup is wrapped so that an exception from the ad view is only logged and the search
        // further down still runs.
        try {

            adView.setVisibility(View.VISIBLE);
            AdRequest adRequest = new AdRequest.Builder()
                    .build();

            // When App.fastPlayerLaunch is set, the banner view is made visible but no ad is
            // requested.
            if (!App.fastPlayerLaunch) {
                adView.loadAd(adRequest);
            }

        } catch (Exception ex) {
            ex.printStackTrace();

        }

        // The second ad SDK is configured, and its banner loaded, only under the same
        // App.fastPlayerLaunch condition as the first.
        if (!App.fastPlayerLaunch) {

            BribeTra.setAppKey("YOUR_BRIBETRA_APP_KEY");
            BribeTra.Interstitial.init(this);
            BribeTra.Banner.load((BannerView) findViewById(R.id.bannerView));

        }
        // The "query" extra must be non-null, because searchMovies calls replace on it and also
        // re-reads the raw extra.
        String query = getIntent().getStringExtra("query");

        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("Results for \"" + query + "\"");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);


        // Results arrive asynchronously, so the tabs are built only later, when the response
        // listener calls setupViewPager.
        searchMovies(query);
    }


    /**
     * Builds the two tabs from the lists already filled by the response listener: movies at index
     * 0, series at index 1. It must run after parsing, because each fragment receives its list
     * here.
     */
    private void setupViewPager(ViewPager viewPager) {
        TabPagerAdapter adapter = new TabPagerAdapter(getSupportFragmentManager());

        SearchMoviesFragment moviesFragment1 = new SearchMoviesFragment();
        moviesFragment1.addMovies(movies);
        adapter.addFragment(moviesFragment1, getString(R.string.movies_label));

        SearchMoviesFragment moviesFragment2 = new SearchMoviesFragment();
        moviesFragment2.addMovies(series);
        adapter.addFragment(moviesFragment2, getString(R.string.tv_series_label));


        // With only two pages, a limit of one keeps both fragments alive while the user swipes
        // between them.
        viewPager.setOffscreenPageLimit(1);
        viewPager.setAdapter(adapter);

        // Opens the tab with more results, and the movies tab wins a tie. Example: 3 movies and 5
        // series select index 1, while 4 and 4 select index 0.
        if (movies.size() >= series.size()) {
            viewPager.setCurrentItem(0);
        } else {
            viewPager.setCurrentItem(1);
        }

    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // The toolbar's up arrow closes this screen; the event is still passed to super
            // afterwards.
            case android.R.id.home:
                finish();
                break;

        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Cleans and encodes the query, picks the server, builds the search URL and queues a Volley
     * GET. The results are handled only in the listeners defined below.
     */
    void searchMovies(String query) {
        // Apostrophes are removed before encoding, and URLEncoder turns spaces into "+". Example:
        // "Tom's Show" becomes "Toms+Show".
        query = query.replace("\'", "");
        try {
            query = URLEncoder.encode(query, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // Nested defaults: the user's "server" choice, else the stored "default_server", else "4".
        server = App.getInstance().prefs.getString("server", App.getInstance().prefs.getString("default_server", "4"));
        String url = App.apiBaseUrl2 + "/api_v2/code/main/movie_search_v4a.php?server=" + server + "&q=" + query;
        // The marker branch re-reads the raw extra instead of the cleaned query. The text before
        // the marker is encoded afresh, with "+" turned into "%20". Example: "Foo Barfreeflix1"
        // splits into "Foo Bar" and "1", giving q=Foo%20Bar with server 5.
        if (getIntent().getStringExtra("query").contains("freeflix")) {

            try {
                String qArray[] = getIntent().getStringExtra("query").split("freeflix");
                query = URLEncoder.encode(qArray[0], "UTF-8").replace("+", "%20");
                String priority = qArray[1];
                // Priority "1" forces server 5 and "2" forces server 10. Any other value keeps the
                // URL built before this branch, which still contains the whole encoded extra,
                // marker included.
                if (priority.equals("1")) {
                    url = App.apiBaseUrl2 + "/api_v2/code/main/movie_search_v4a.php?server=5&q=" + query;
                } else if (priority.equals("2")) {
                    url = App.apiBaseUrl2 + "/api_v2/code/main/movie_search_v4a.php?server=10&q=" + query;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                query = query.replace("freeflix1", "");
                query = query.replace("freeflix2", "");
                query = query.replace("freeflix", "");
                url = App.apiBaseUrl2 + "/api_v2/code/main/movie_search_v4a.php?server=" + server + "&q=" + query;

            }

        }
        // Encoded text holds no spaces, so this only changes a query left unencoded when encoding
        // failed.
        url = url.replace(" ", "%20");
        JsonArrayRequest jsonArrayRequest = new JsonArrayRequest(Request.Method.GET,
                url, null,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {

                        // Each array element is parsed on its own. Any missing required field
                        // throws, and the catch at the end of the loop body drops only that item.
                        for (int i = 0; i < response.length(); i++) {
                            try {
                                JSONObject h = response.getJSONObject(i);
                                Movie movie = new Movie();

                                // Derived fields are computed here from the server alone, and
                                // again further down after the title and image URL have been
                                // rewritten.
                                movie.setServer(h.getString("server"));
                                movie.updateDerivedFields();

                                //extra details
                                movie.setTitle(h.getString("title").replace("\\", "").replace("(Trailer)", ""));
                                movie.setUrl(h.getString("url"));
                                movie.year = h.getString("year");
                                movie.season = h.getString("season");
                                movie.setCast(h.getString("cast"));
                                movie.setInfoUrl(h.getString("info_url"));
                                movie.setImageUrl(h.getString("img_url"));
                                movie.setId(h.getString("id"));
                                movie.setQuality(h.getString("quality"));
                                movie.setRating(h.getString("rating"));
                                movie.setPlot(h.getString("plot"));

                                // The "nsfk" field is optional. If it is missing, or its trimmed
                                // value is not "1", the flag stays as the Movie default.
                                try {
                                    String isNSFW = h.getString("nsfk").trim();
                                    if (isNSFW.equals("1")) {
                                        movie.setNsfk(true);
                                    }
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }

                                // With parental control on, flagged items are skipped here, before
                                // any title or image rewriting.
                                if (movie.isNsfk() && App.getInstance().prefs.getBoolean("parental_control", false)) {
                                    continue;
                                }

                                // For this one series server key, a trailing six-character group
                                // is dropped and a season label is added. Example: "Show 2 (yyyy)"
                                // becomes "Show 2 ", the last word "2" has one or two characters,
                                // so the result is "Show(Season 2)".
                                if (movie.getServer().equals("solar_st_series")) {
                                    String name = movie.getTitle();
                                    if (name.endsWith(")") && !name.contains("Season")) {
                                        //remove release year
                                        name = name.substring(0, name.length() - 6);
                                        String nArray[] = name.split(" ");

                                        // A last word of one or two characters is taken as the
                                        // season number. Any longer word gets "(Season 1)"
                                        // appended to the untrimmed name instead. Example: "Show
                                        // Name (yyyy)" becomes "Show Name (Season 1)".
                                        if (nArray[nArray.length - 1].length() == 1 || nArray[nArray.length - 1].length() == 2) {
                                            String lastWord = nArray[nArray.length - 1];
                                            name = name.trim();
                                            name = name.substring(0, name.length() - lastWord.length()).trim() + "(Season " + lastWord + ")";

                                        } else {
                                            name = name + "(Season 1)";
                                        }
                                        movie.setTitle(name);
                                    }
                                }
                                // Image URLs are rewritten by server key. Most keys prefix
                                // App.baseUrl and a folder to the file name from img_url, and some
                                // keep the value unchanged. One key builds the path from the item
                                // id plus ".jpg". Keys not listed keep the raw img_url.
                                if (movie.getServer().equals("xmovies_new") || movie.getServer().equals("xseries_new")) {
                                    movie.setImageUrl(movie.getImageUrl());
                                } else if (movie.getServer().equals("fmovies_io")) {
                                    movie.setImageUrl(App.baseUrl + "/images22/" + movie.getImageUrl());

                                } else if (movie.getServer().equals("fmovies_series_io")) {
                                    movie.setImageUrl(App.baseUrl + "/images22/" + movie.getImageUrl());

                                } else if (movie.getServer().equals("xmovies_series")) {
                                    movie.setImageUrl(App.baseUrl + "/images_new/series_xmovies/" + movie.getId() + ".jpg");

                                } else if (movie.getServer().equals("gomovies")) {
                                    movie.setImageUrl(App.baseUrl + "/images_new/gomovies/" + movie.getImageUrl());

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

                                } else if (movie.getServer().equals("is_series")) {
                                    movie.setImageUrl(movie.getImageUrl());
                                    movie.setCast(movie.getCast());

                                } else if (movie.getServer().equals("mv_movies")) {
                                    movie.setImageUrl(App.baseUrl + "/images_new/mv_movies/" + movie.getImageUrl());

                                } else if (movie.getServer().equals("mv_series")) {
                                    movie.setImageUrl(App.baseUrl + "/images_new/mv_series/" + movie.getImageUrl());

                                } else if (movie.getServer().equals("se_fmovies") || movie.getServer().equals("se_fseries")) {

                                    // Keeps the text after the last "url=" in the raw img_url, so
                                    // "a?url=b" becomes "b". Without "url=", split returns the
                                    // whole string and it is kept unchanged.
                                    try {
                                        String url[] = h.getString("img_url").split("url=");
                                        String url2 = url[url.length - 1];
                                        movie.setImageUrl(url2);

                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }

                                } else if (movie.getServer().equals("solar_movies_2")) {
                                    movie.setImageUrl(App.baseUrl + "/images_new/solar_movies_3/" + movie.getImageUrl());


                                }


                                // Recomputed after the title and image rewrites, and before
                                // isSeries below picks the target list.
                                movie.updateDerivedFields();

                                // This repeats the skip done earlier, so with parental control on,
                                // flagged items never reach this point. Both branches sort items
                                // by isSeries.
                                if (App.getInstance().prefs.getBoolean("parental_control", false)) {
                                    if (!movie.isNsfk()) {
                                        if (movie.isSeries()) {
                                            series.add(movie);
                                        } else {
                                            movies.add(movie);
                                        }
                                    }

                                } else {
                                    if (movie.isSeries()) {
                                        series.add(movie);
                                    } else {
                                        movies.add(movie);
                                    }
                                }


                            } catch (Exception ignore) {


                            }

                        }


                        progressBar.setVisibility(View.GONE);


                        // Both lists are empty when the array was empty or when every item was
                        // dropped or filtered out.
                        if (movies.size() == 0 && series.size() == 0) {
                            AlertDialog alertDialog = new AlertDialog.Builder(
                                    SearchResultsActivity.this).create();

                            // Setting Dialog Title
                            alertDialog.setTitle(getString(R.string.no_result_mess));

                            // Setting Icon to Dialog
                            alertDialog.setIcon(R.drawable.ic_action_sentiment_very_dissatisfied);
                            // The OK button and the dismiss listener both finish the activity, so
                            // any way of closing this dialog leaves the screen.
                            alertDialog.setMessage(getString(R.string.go_back_check_query_mess));

                            // on pressing ok button
                            alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, getString(R.string.ok_label),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int kk) {

                                            dialog.dismiss();
                                            finish();
                                        }
                                    });

                            // Showing Alert Message
                            try {
                                // show is guarded because it can throw once the activity's window
                                // is gone, for example if the user left before the response
                                // arrived.
                                alertDialog.show();
                            } catch (Exception x) {
                                x.printStackTrace();
                            }
                            // Set after show, this still keeps back and outside taps from
                            // dismissing the dialog; only OK closes it.
                            alertDialog.setCancelable(false);
                            alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {

                                    finish();


                                }
                            });


                        } else {

                            // Tabs are built only when at least one list has an item.
                            setupViewPager(viewPager);

                        }


                    }
                },
                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {

                        // Network or parse failure: OK finishes the activity. This dialog stays
                        // cancelable and has no dismiss listener, so pressing back closes it but
                        // leaves the activity open with the progress bar still showing.
                        AlertDialog alertDialog = new AlertDialog.Builder(
                                SearchResultsActivity.this).create();

                        // Setting Dialog Title
                        alertDialog.setTitle(getString(R.string.server_error_label));

                        // Setting Icon to Dialog
                        alertDialog.setIcon(R.drawable.ic_action_sentiment_very_dissatisfied);
                        alertDialog.setMessage(getString(R.string.go_back_check_query_mess));

                        // on pressing ok button
                        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, getString(R.string.ok_label),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int kk) {

                                        dialog.dismiss();
                                        finish();
                                    }
                                });

                        // Showing Alert Message
                        try {
                            alertDialog.show();
                        } catch (Exception x) {
                            x.printStackTrace();
                        }


                    }
                });
        // Uses App.timeoutMs as the timeout with one retry. A backoff multiplier of 1.0 keeps the
        // retry's timeout the same as the first attempt's.
        jsonArrayRequest.setRetryPolicy(new DefaultRetryPolicy(App.timeoutMs,
                1,
                1.0F));
        // The request is tagged "MOVIES_SEARCH" when added to the application's shared request
        // queue.
        App.getInstance().addToRequestQueue(jsonArrayRequest, "MOVIES_SEARCH");
    }

    @Override
    public void onMovieClick(Movie movie) {
        // The update gate requires all three preferences: an update flag, an update_url longer
        // than five characters, and the mandatory flag. While they hold, every click shows this
        // prompt and the clicked item is never opened.
        if (App.getInstance().prefs.getBoolean("update", false) && App.getInstance().prefs.getString("update_url", "").length() > 5 && App.getInstance().prefs.getBoolean("mandatory_update", false)) {
            AlertDialog alertDialog = new AlertDialog.Builder(
                    SearchResultsActivity.this).create();

            // Setting Dialog Title
            alertDialog.setTitle(getString(R.string.update_available_label));
            // The message is built from the start string resource, the stored update_message text
            // and the closing string resource.
            alertDialog.setMessage(getString(R.string.new_update_available_mes) + App.getInstance().prefs.getString("update_message", "") + getString(R.string.make_sure_you_get_it_mess));

            // on pressing later button
            alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, getString(R.string.later_label),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int kk) {
                            dialog.dismiss();

                        }
                    });
            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.download_update_label),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int k) {
                            dialog.dismiss();
                            // Without write permission, a toast is shown and read and write access
                            // are requested with code 1000; no download starts on this tap.
                            if (ContextCompat.checkSelfPermission(SearchResultsActivity.this,
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
                                Toast.makeText(getBaseContext(), R.string.grant_permissions_first_mess, Toast.LENGTH_LONG).show();
                                ActivityCompat.requestPermissions(SearchResultsActivity.this,
                                        new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        1000);
                            } else {
                                String url = "";

                                // An os.arch containing "86", such as "x86" or "x86_64", selects
                                // the "apk_x86" preference; any other value selects "apk_url".
                                // Both default to App.blockedHost1.
                                if(System.getProperty("os.arch").contains("86")){
                                    url = App.getInstance().prefs.getString("apk_x86", App.blockedHost1);
                                    // A URL ending in "apk" is downloaded in-app. Otherwise a URL
                                    // containing "http" is handed to another app through
                                    // ACTION_VIEW, and anything else does nothing.
                                    if (url.endsWith("apk")) {
                                        new ApkDownloadTask().execute(url);
                                    } else {

                                        if (url.contains("http")) {
                                            Intent i = new Intent(Intent.ACTION_VIEW);
                                            i.setData(Uri.parse(url));
                                            startActivity(i);
                                        }
                                    }
                                }else {
                                    url = App.getInstance().prefs.getString("apk_url", App.blockedHost1);
                                    if (url.endsWith("apk")) {
                                        new ApkDownloadTask().execute(url);
                                    } else {

                                        if (url.contains("http")) {
                                            Intent i = new Intent(Intent.ACTION_VIEW);
                                            i.setData(Uri.parse(url));
                                            startActivity(i);
                                        }
                                    }
                                }
                            }
                        }
                    });
            // The nested catch around printStackTrace only logs the failure.
            try {
                alertDialog.show();
            } catch (Exception ex) {
                try {
                    ex.printStackTrace();
                } catch (Exception y) {
                    y.printStackTrace();
                }
            }
        } else {
            // Picks the detail screen by server key, and keys that match no branch fall through to
            // MovieDetailActivity. Every branch passes the Movie as the "movie" extra and starts
            // the screen with FLAG_ACTIVITY_NEW_TASK.
            if (movie.getServer().equals("is_movies")) {
                Intent i = new Intent(this, MovieDetailActivityIsStream.class);
                i.putExtra("movie", movie);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);
            } else if (movie.getServer().equals("is_series")) {
                // A URL carrying the schedule marker also carries a season. The text after the
                // last marker, with "Season" removed in three casings and then trimmed, becomes
                // the season index. Example: "abcis_from_tv_schedule3" gives "3" and the URL
                // "abc".
                if (movie.getUrl().contains("is_from_tv_schedule")) {

                    String seasonString = "";
                    try {
                        String ssArray[] = movie.getUrl().split("is_from_tv_schedule");
                        if (ssArray.length > 1) {
                            seasonString = ssArray[ssArray.length - 1].replace("Season", "").replace("season", "").replace("SEASON", "").trim();

                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        movie.setUrl(movie.getUrl().replace("is_from_tv_schedule", "").trim());
                    }
                    if (seasonString == null) {
                        seasonString = "";
                    }
                    // The marker is removed only when the trimmed season text directly follows it.
                    // For "…is_from_tv_schedule Season 3" the season is "3", but
                    // "is_from_tv_schedule3" is not found, so the URL stays unchanged.
                    movie.setUrl(movie.getUrl().replace("is_from_tv_schedule" + seasonString, "").trim());
                    Intent i = new Intent(this, SeriesActivityISStream.class);
                    i.putExtra("movie", movie);
                    // The season goes as a string, which is empty when nothing followed the
                    // marker.
                    i.putExtra("season_index", "" + seasonString);
                    i.putExtra("is_tv_schedule", true);
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(i);
                } else {
                    Intent i = new Intent(this, MovieDetailActivity.class);
                    i.putExtra("movie", movie);
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(i);
                }
            } else if (movie.getServer().equals("fmovies_io") || movie.getServer().equals("mv_movies")) {

                Intent i = new Intent(this, MovieDetailFMovies.class);
                i.putExtra("movie", movie);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);
            } else if (movie.getServer().equals("xmovies") ||
                    movie.getServer().equals("fmovies_series_io") ||
                    movie.getServer().equals("xmovies_hot") ||
                    movie.getServer().equals("fmovies_series_io_hot") ||
                    movie.getServer().equals("gomovies") || movie.getServer().equals("se_fmovies") || movie.getServer().equals("solar_movies_2")) {

                Intent i = new Intent(this, MovieDetailActivity.class);
                i.putExtra("movie", movie);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);
            } else if (movie.getServer().equals("xmovies_series") || movie.getServer().equals("goseries") || movie.getServer().equals("solar_series")
                    || movie.getServer().equals("solar_movies") || movie.getServer().equals("se_fseries") || movie.getServer().equals("yes_series")) {

                Intent i = new Intent(this, MovieDetailActivity.class);
                i.putExtra("movie", movie);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);
            } else if (movie.getServer().equals("yes_movies")) {

                Intent i = new Intent(this, MovieDetailActivityBundle.class);
                i.putExtra("movie", movie);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);
            } else if (movie.getServer().equals("flenix")) {

                Intent i = new Intent(this, MovieDetailActivityFlenix.class);
                i.putExtra("movie", movie);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);
            } else if (movie.getServer().equals("solar_st_movies")) {
                Intent i = new Intent(this, MovieDetailPageSolarST.class);
                i.putExtra("movie", movie);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);
            } else if (movie.getServer().equals("xmovies_new")) {
                Intent i = new Intent(this, MovieDetailPageXMovies.class);
                i.putExtra("movie", movie);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);

            } else {
                Intent i = new Intent(this, MovieDetailActivity.class);
                i.putExtra("movie", movie);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);
            }
        }
    }

    /**
     * Follows the AsyncTask order: onPreExecute on the UI thread, then downloadFile in the
     * background with progress posted to updateProgress, then installApk through onPostExecute, or
     * onCancelled instead of it. Each instance is executed once, from the main thread.
     */
    private class ApkDownloadTask extends AsyncTask<String, Integer, String> {
        /**
         * Starts empty and is set from the installed package's versionName inside downloadFile.
         */
        String versionSuffix = "";
        String storagePath = "";
        /**
         * The full path of the target file, shared by downloadFile, onCancelled and the
         * manual-install message in installApk.
         */
        String apkFilePath = "";
        String apkFileName = "";

        @Override
        protected String doInBackground(String... sUrl) {
            return downloadFile(sUrl);
        }

        @Override
        protected void onPostExecute(String result) {
            // Receives the path returned by downloadFile. When the download failed, the file at
            // that path has been deleted or was never created, and installApk shows an error.
            installApk(result);

        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            updateProgress(values);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Kept in the activity field so that installApk and updateProgress can reach the same
            // dialog.
            progressDialog = new ProgressDialog(SearchResultsActivity.this);
            progressDialog.setTitle(getString(R.string.download_up_please_wait_mess));
            progressDialog.setIndeterminate(false);
            progressDialog.setMax(100);
            // Back cannot dismiss it; only the button below stops the download.
            progressDialog.setCancelable(false);


            progressDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.cancel_label),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int kk) {

                            dialog.dismiss();
                            // cancel(true) interrupts the background thread. AsyncTask then calls
                            // onCancelled instead of onPostExecute, so installApk does not run for
                            // this task.
                            ApkDownloadTask.this.cancel(true);
                        }
                    });


            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.show();
        }

        @Override
        protected void onCancelled() {
            try {
                // Deletes the partly written file so that a cancelled download leaves nothing
                // behind.
                File file = new File(apkFilePath);
                if (file.exists()) {
                    file.delete();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            super.onCancelled();
        }

        /**
         * Streams the first URL into the app's external files directory in 1 KB chunks and returns
         * the local path variable. That path is assigned only after the connection succeeds, and
         * on any exception the partial file is deleted.
         */
        protected String downloadFile(String... f_url) {
            // The local variable shadows the field: the field gets the directory and the local
            // gets the full file path that is returned.
            String storagePath = "";

            int count;
            InputStream input = null;
            OutputStream output = null;
            try {
                URL url = new URL(f_url[0]);
                // This connection only supplies the content length; the bytes are read from a
                // second stream opened by url.openStream.
                URLConnection connection = url.openConnection();

                connection.connect();
                // getExternalFilesDir returns an app-specific directory, which needs no storage
                // permission from API 19 onwards.
                this.storagePath = getExternalFilesDir(null).getPath();

                apkFilePath = this.storagePath + "/FreeFlixHQ.Update" + versionSuffix.replace(" ", "").replace(".", "") + ".apk";
                storagePath = apkFilePath;
                // might be -1: server did not report the length
                int fileLength = connection.getContentLength();

                // download the file
                input = new BufferedInputStream(url.openStream());


                try {
                    versionSuffix = "." + getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                    versionSuffix = "";
                }

                // Output stream
                output = new FileOutputStream(apkFilePath);

                // Percent is total*100/fileLength, computed in long so that large files do not
                // overflow int. Example: 512 of 2048 bytes gives 25. An unknown length of -1
                // publishes nothing, so the bar stays at 0.
                byte data[] = new byte[1024];
                long total = 0;
                while ((count = input.read(data)) != -1) {
                    total += count;
                    // publishing the progress....
                    if (fileLength > 0) {
                        publishProgress((int) (total * 100 / fileLength));
                    }
                    output.write(data, 0, count);
                }

                // flushing output
                output.flush();

                // closing streams
                output.close();
                input.close();
            } catch (Exception e) {
                // String.valueOf prevents a null exception message from breaking the log call.
                Log.e("Error", String.valueOf(e.getMessage()));
                e.printStackTrace();

                try {
                    // After a failure the partial file is removed. The path is still returned, so
                    // installApk finds no file and shows the retry dialog.
                    File file = new File(apkFilePath);
                    if (file.exists()) {
                        file.delete();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            } finally {
                // This covers the failure path. On success the streams are already closed, and
                // closing these stream types again has no effect.
                try {
                    if (output != null) {
                        output.close();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                try {
                    if (input != null) {
                        input.close();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            return storagePath;
        }

        /**
         * Called from onPostExecute with downloadFile's result. It dismisses the progress dialog
         * and then either launches the installer or shows an error dialog.
         */
        protected void installApk(String file) {
            // Calls AsyncTask's base onPostExecute directly.
            super.onPostExecute(file);
            try {
                progressDialog.dismiss();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            File apkFile = new File(file);

            if (apkFile.exists()) {
                try {
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                        Uri apkUri = FileProvider.getUriForFile(getBaseContext(), getBaseContext().getApplicationContext().getPackageName() + ".provider", apkFile);
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(apkUri);
                        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        startActivity(intent);
                    } else {
                        // Below API 24, a plain file URI with the package-archive MIME type is
                        // used, started as a new task.
                        Uri apkUri = Uri.fromFile(apkFile);
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    }
                } catch (Exception ex) {
                    // Reached when no activity can handle the intent or the URI cannot be built.
                    ex.printStackTrace();

                    AlertDialog alertDialog = new AlertDialog.Builder(
                            SearchResultsActivity.this).create();

                    // Setting Dialog Title
                    alertDialog.setTitle(getString(R.string.ooppss_label));

                    // Setting Icon to Dialog
                    alertDialog.setIcon(R.drawable.ic_action_error_outline);
                    // The message includes the saved path so the user can find the file and
                    // install it by hand.
                    alertDialog.setMessage(getString(R.string.could_not_system_open_it_go_to_out_mess) + apkFilePath + getString(R.string.install_apk_manually_mess));

                    // on pressing got it button
                    alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.got_it),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int kk) {

                                    dialog.dismiss();
                                }
                            });

                    // Showing Alert Message
                    try {
                        alertDialog.show();
                    } catch (Exception x) {
                        x.printStackTrace();
                    }
                }
            } else {
                // The file is missing because the download failed or the partial file was deleted.
                AlertDialog alertDialog = new AlertDialog.Builder(
                        SearchResultsActivity.this).create();

                // Setting Dialog Title
                alertDialog.setTitle(getString(R.string.ooppss_label));

                // Setting Icon to Dialog
                alertDialog.setIcon(R.drawable.ic_action_error_outline);
                alertDialog.setMessage(getString(R.string.error_download_retry_go_to_freeflixhq_com_to_update_mess));

                // on pressing got it button
                alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.got_it),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int kk) {

                                dialog.dismiss();
                            }
                        });

                // Showing Alert Message
                try {
                    alertDialog.show();
                } catch (Exception x) {
                    x.printStackTrace();
                }
            }


        }

        /**
         * Forwards the first value, a 0 to 100 percent from downloadFile, to the dialog, whose max
         * was set to 100.
         */
        protected void updateProgress(Integer... progress) {
            super.onProgressUpdate(progress);

            progressDialog.setProgress(progress[0]);
        }
    }
}
