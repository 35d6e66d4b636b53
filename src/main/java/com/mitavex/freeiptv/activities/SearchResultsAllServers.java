/*
 * Shows one search query's results from all servers as a grid of posters, and opens the right
 * detail screen for the tapped result. onCreate builds the grid and calls searchMovies, whose
 * Volley callbacks fill the shared movies list behind the adapter, or show a dialog that closes
 * the screen. If the first request finds nothing or fails while the intent's "discover" extra is
 * true, the request is repeated once on the discover endpoint. Tapping a result may instead show a
 * mandatory update dialog, which can download the new APK with ApkDownloadTask and hand it to the
 * system installer.
 */
package com.mitavex.freeiptv.activities;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.content.pm.PackageInfo;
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
import android.widget.TextView;
import android.widget.Toast;

import com.bribetra.sdk.BribeTra;
import com.bribetra.sdk.BannerView;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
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
 * Acts as its own MovieClickListener, so taps on adapter items arrive in onMovieClick.
 */
public class SearchResultsAllServers extends AppCompatActivity implements MovieClickListener {

    AdView adView;
    RecyclerView recyclerView;
    ImageView posterView;
    Toolbar toolbar;
    TextView titleText;
    /**
     * Holds the list the adapter shows; searchMovies appends to it, and the adapter is told to
     * redraw only after a whole response has been parsed.
     */
    ArrayList<Movie> movies;
    MoviesAdapter adapter;
    ProgressBar progressBar;
    /**
     * The default "4" is replaced in onCreate by the intent's "server" extra, which becomes null
     * if the extra is missing.
     */
    String server = "4";
    /**
     * The log tag uses the App class's simple name, not this activity's.
     */
    public static final String TAG = App.class.getSimpleName();
    int posterWidth = 100;
    /**
     * Passed to MoviesAdapter as the item limit.
     */
    int maxItems = 500;
    GridLayoutManager layoutManager;
    /**
     * Shared with ApkDownloadTask, which creates it in onPreExecute, updates it during the
     * download and dismisses it in installApk.
     */
    ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_serie_seasons);
        progressBar = (ProgressBar) findViewById(R.id.loader);
        posterView = (ImageView) findViewById(R.id.poster_back);
        titleText = (TextView) findViewById(R.id.series_title_text);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        adView = (AdView) this.findViewById(R.id.ad_view);
        // google ads
        MobileAds.initialize(this, getResources().getString(R.string.admob_app_id));
        AdRequest adRequest = new AdRequest.Builder()
                .build();
        // The AdMob banner and the SDK banner below load only when App.fastPlayerLaunch is false.
        if (!App.fastPlayerLaunch)
            adView.loadAd(adRequest);
        // Read before any request is built, because searchMovies puts this value into the query
        // string of both endpoints.
        server = getIntent().getStringExtra("server");
        final String img = getIntent().getStringExtra("img_url");

        // The backdrop poster comes from the intent's "img_url"; an OutOfMemoryError from the load
        // is caught and printed, so the screen still opens without the image.
        try {
            Picasso
                    .with(getBaseContext())
                    .load(img)
                    .fit()
                    .centerCrop()
                    .into(posterView);
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        }
        // ads
        if (!App.fastPlayerLaunch) {
            // The SDK is set up with an app key and this activity before its banner view is bound.
            BribeTra.a("BRIBETRA_APP_KEY");
            BribeTra.a_2.a(this);
            BribeTra.Banner.a((BannerView) findViewById(R.id.bannerView));
        }
        movies = new ArrayList<Movie>();
        // The adapter gets the same list object that searchMovies later fills, so only a notify is
        // needed to show new items.
        adapter = new MoviesAdapter(getBaseContext(), movies, this, maxItems, this);
        recyclerView = (RecyclerView) findViewById(R.id.recyclerview);

        // get the display to measure its width
        Display display = getWindowManager().getDefaultDisplay();
        //CREATING A NEW DISPLAY METRIC
        DisplayMetrics outMetrics = new DisplayMetrics();
        //DISPLAYING THE VALUE TO OUR DISPLAY METRIC CREATED
        display.getMetrics(outMetrics);

        // Converts the screen width from pixels to dp, so the column count is the same on any
        // screen density.
        float density = getResources().getDisplayMetrics().density;
        float dpWidth = outMetrics.widthPixels / density;
        // One column per 120 dp, rounded: a 1080 px wide screen at density 3 is 360 dp, which
        // gives 3 columns.
        int columns = Math.round(dpWidth / 120.0F);
        // bigger covers means fewer columns
        if (App.getInstance().prefs.getBoolean("prefs_show_big_cobers", false)) {
            // With big covers turned on, each column takes 180 dp, so the same 360 dp screen gets
            // 2 columns.
            int columns_inverted = Math.round(dpWidth / 180.0F);
            columns = columns_inverted;
        }

        layoutManager = new GridLayoutManager(this, columns);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new SpacingItemDecoration(8));
        recyclerView.setAdapter(adapter);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        String query = getIntent().getStringExtra("query");
        getSupportActionBar().setTitle(query);
        // The first search always runs with discover set to false; the discover endpoint is used
        // only by the retries in the callbacks.
        searchMovies(query, false);
    }

    /**
     * Builds the search URL, sends it through the app's Volley queue, and handles the JSON array
     * of results on the main thread. When discover is true, the discover endpoint is used instead
     * of the all-servers search.
     */
    void searchMovies(String query, boolean discover) {
        final String rawQuery = query;
        // Apostrophes are replaced by a fixed marker before URL-encoding, so the server receives
        // the marker instead of an encoded quote.
        query = query.replace("'", "ffhq");
        try {
            // If UTF-8 encoding throws, the query is sent as it was after the replace.
            query = URLEncoder.encode(query, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // get year
        String year = getIntent().getStringExtra("year");
        // A missing, empty or literal "null" year becomes an empty year parameter instead of the
        // text "null".
        if (year == null || year.isEmpty() || year.equals("null")) {
            year = "";
        }

        // In discover mode the year filter is dropped, and the extra is cleared too, so the retry
        // call also sends an empty year.
        if (getIntent().getBooleanExtra("discover", false)) {
            year = "";
            getIntent().putExtra("year", "");
        }

        // Both endpoints take the same server, q and year parameters; afterwards any spaces left
        // in the URL, such as those from App.apiBaseUrl2, are changed to %20.
        String url = App.apiBaseUrl2 + "/api_v2/code/main/movie_search_all_servers.php?server=" + server + "&q=" + query + "&year=" + year;
        // if we need to discover other results from the api
        if (discover)
            url = App.apiBaseUrl2 + "/api_v2/code/main/movie_search_discover.php?server=" + server + "&q=" + query + "&year=" + year;
        // fix the sapces
        url = url.replace(" ", "%20");
        // store query as final
        final String storeCleanQuery = rawQuery;
        // The response listener parses every object into a Movie; a missing required key throws
        // inside the loop, and that one item is silently skipped.
        JsonArrayRequest jsArrayRequest = new JsonArrayRequest
                (Request.Method.GET, url, null, new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        // The loader is hidden as soon as any response arrives, even an empty one
                        // that leads to a discover retry.
                        progressBar.setVisibility(View.GONE);

                        // iterate through the json array
                        for (int i = 0; i < response.length(); i++) {
                            try {
                                JSONObject jsonObject = response.getJSONObject(i);
                                Movie m = new Movie();
                                // The server key is set first, because the image rewriting below
                                // and the screen choice in onMovieClick both depend on it.
                                m.setServer(jsonObject.getString("server"));
                                // Called once right after the server is set, and again at the end
                                // after the title, URLs and image have their final values.
                                m.updateDerivedFields();
                                // Backslashes and the "(Trailer)" label are removed from titles
                                // before display.
                                m.setTitle(jsonObject.getString("title").replace("\\", "").replace("(Trailer)", ""));
                                m.setUrl(jsonObject.getString("url"));
                                m.setCast(jsonObject.getString("cast"));
                                m.setInfoUrl(jsonObject.getString("info_url"));
                                m.setImageUrl(jsonObject.getString("img_url"));
                                m.setId(jsonObject.getString("id"));
                                m.setQuality(jsonObject.getString("quality"));
                                m.setRating(jsonObject.getString("rating"));
                                m.setPlot(jsonObject.getString("plot"));
                                // year and season are set directly on the fields and, unlike the
                                // others, have no setter.
                                m.year = jsonObject.getString("year");
                                m.season = jsonObject.getString("season");

                                // set the nsfk if it exists
                                try {
                                    // nsfk is optional: a missing key throws and is caught here,
                                    // so the movie keeps its default flag and is still added.
                                    if (jsonObject.getString("nsfk").trim().equals("1")) {
                                        m.setNsfk(true);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                // improve img url if needed
                                if (m.getServer().equals("xmovies_new") || m.getServer().equals("xseries_new"))
                                    m.setImageUrl(m.getImageUrl());
                                else if (m.getServer().equals("fmovies_io"))
                                    m.setImageUrl(App.baseUrl + "/images22/" + m.getImageUrl());
                                else if (m.getServer().equals("fmovies_series_io"))
                                    m.setImageUrl(App.baseUrl + "/images22/" + m.getImageUrl());
                                else if (m.getServer().equals("xmovies_series"))
                                    m.setImageUrl(App.baseUrl + "/images_new/series_xmovies/" + m.getId() + ".jpg");
                                else if (m.getServer().equals("gomovies"))
                                    m.setImageUrl(App.baseUrl + "/images_new/gomovies/" + m.getImageUrl());
                                else if (m.getServer().equals("goseries"))
                                    m.setImageUrl(App.baseUrl + "/images_new/goseries/" + m.getImageUrl());
                                else if (m.getServer().equals("solar_movies"))
                                    m.setImageUrl(App.baseUrl + "/images_new/solar_movies/" + m.getImageUrl());
                                else if (m.getServer().equals("solar_series"))
                                    m.setImageUrl(App.baseUrl + "/images_new/solar_series/" + m.getImageUrl());
                                else if (m.getServer().equals("solar_st_movies"))
                                    m.setImageUrl(App.baseUrl + "/images22/" + m.getImageUrl());
                                else if (m.getServer().equals("solar_st_series"))
                                    m.setImageUrl(App.baseUrl + "/images22/" + m.getImageUrl());
                                else if (m.getServer().equals("yes_movies"))
                                    m.setImageUrl(App.baseUrl + "/images22/" + m.getImageUrl());
                                else if (m.getServer().equals("yes_series"))
                                    m.setImageUrl(App.baseUrl + "/images22/" + m.getImageUrl());
                                else if (m.getServer().equals("is_movies")) {
                                    m.setImageUrl(m.getImageUrl());
                                    m.setCast(m.getCast());
                                } else if (m.getServer().equals("is_series")) {
                                    m.setImageUrl(m.getImageUrl());
                                    m.setCast(m.getCast());
                                } else if (m.getServer().equals("mv_movies"))
                                    m.setImageUrl(App.baseUrl + "/images_new/mv_movies/" + m.getImageUrl());
                                else if (m.getServer().equals("mv_series"))
                                    m.setImageUrl(App.baseUrl + "/images_new/mv_series/" + m.getImageUrl());
                                else if (m.getServer().equals("se_fmovies") || m.getServer().equals("se_fseries")) {
                                    try {
                                        // For this pair of servers, the image URL is the text
                                        // after the last "url=" in the raw img_url, so
                                        // "thumb?url=cdn/x.jpg" becomes "cdn/x.jpg"; without
                                        // "url=" the whole string is kept.
                                        String[] bits = jsonObject.getString("img_url").split("url=");
                                        m.setImageUrl(bits[bits.length - 1]);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                } else if (m.getServer().equals("solar_movies_2"))
                                    m.setImageUrl(App.baseUrl + "/images_new/solar_movies_3/" + m.getImageUrl());

                                // By this point the chain above has rebuilt relative image names
                                // into App.baseUrl plus a folder for each server (one server
                                // instead builds the name from the id plus ".jpg"); with parental
                                // control on, only movies not flagged nsfk are added.
                                m.updateDerivedFields();
                                // add movie if no parental control or result is not nsfk
                                if (!App.getInstance().prefs.getBoolean("parental_control", false))
                                    movies.add(m);
                                else if (!m.isNsfk())
                                    movies.add(m);

                            } catch (Exception e) {
                            }
                        }

                        // Because the list is only filled here, an empty list means nothing from
                        // this response was kept, whether it held no items or every item was
                        // filtered or failed to parse.
                        if (movies.size() == 0) {
                            // check if wants discover or not
                            if (getIntent().getBooleanExtra("discover", false)) {
                                // Clearing the extra before the retry allows only one discover
                                // attempt; if the discover search is also empty, the dialog below
                                // is shown.
                                getIntent().putExtra("discover", false);
                                searchMovies(storeCleanQuery, true);
                                return;
                            }
                            // Both paths out of this dialog end the screen: the OK button calls
                            // finish, and so does the dismiss listener set after show.
                            AlertDialog alert = new AlertDialog.Builder(SearchResultsAllServers.this).create();
                            alert.setTitle(getString(R.string.no_result_mess));
                            alert.setMessage(getString(R.string.go_back_check_query_mess));
                            alert.setButton(Dialog.BUTTON_NEUTRAL, getString(R.string.ok_label), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    finish();
                                }
                            });
                            try {
                                alert.show();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // Set after show so the no-result dialog can't be closed with back;
                            // the user has to tap OK.
                            alert.setCancelable(false);
                            // close this screen when the dialog is dismissed
                            alert.setOnDismissListener(new OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    finish();
                                }
                            });

                        } else {
                            // if there are results, finally update screen
                            recyclerView.getAdapter().notifyDataSetChanged();
                            recyclerView.invalidate();
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // A network or server error gets the same single discover retry as an
                        // empty result, while the loader stays visible.
                        if (getIntent().getBooleanExtra("discover", false)) {
                            getIntent().putExtra("discover", false);
                            searchMovies(storeCleanQuery, true);
                            return;
                        }
                        progressBar.setVisibility(View.GONE);
                        // Unlike the no-result dialog this one is not made non-cancelable, but
                        // back still ends the screen through the dismiss listener.
                        AlertDialog alert = new AlertDialog.Builder(SearchResultsAllServers.this).create();
                        alert.setTitle(getString(R.string.server_error_label));
                        alert.setIcon(R.drawable.ic_action_sentiment_very_dissatisfied);
                        alert.setMessage(getString(R.string.go_back_try_again_change_server_mess));
                        alert.setButton(Dialog.BUTTON_NEUTRAL, getString(R.string.ok_label), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                finish();
                            }
                        });
                        try {
                            alert.show();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        alert.setOnDismissListener(new OnDismissListener() {

                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                finish();
                            }
                        });

                    }
                });
        // Volley waits App.timeoutMs, retries once, and keeps the same timeout on the retry
        // because the backoff multiplier is 1.
        jsArrayRequest.setRetryPolicy(new DefaultRetryPolicy(App.timeoutMs, 1, 1f));
        // The "MOVIES_SEARCH" tag goes with the request into the app-wide queue.
        App.getInstance().addToRequestQueue(jsArrayRequest, "MOVIES_SEARCH");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the Up/Home item is handled; it closes the screen, and every item is still passed
        // on to the superclass.
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Decides what a tap on a result does: a pending mandatory update blocks navigation behind a
     * dialog, and otherwise the server key picks the detail screen. Every detail intent carries
     * the Movie and is_from_all_server_activity=true, and is started with FLAG_ACTIVITY_NEW_TASK.
     */
    @Override
    public void onMovieClick(Movie m) {

        // show update message
        if (App.getInstance().prefs.getBoolean("update", false) && App.getInstance().prefs.getString("update_url", "").length() > 5) {
            // The update dialog appears only when "update" is set, the stored update_url is longer
            // than 5 characters and the update is mandatory; a non-mandatory update falls through
            // and the result opens normally.
            if (App.getInstance().prefs.getBoolean("mandatory_update", false)) {
                AlertDialog alert = new AlertDialog.Builder(this).create();
                alert.setTitle(getString(R.string.update_available_label));
                alert.setMessage(getString(R.string.new_update_available_mes) + App.getInstance().prefs.getString("update_message", "") + getString(R.string.make_sure_you_get_it_mess));
                alert.setButton(Dialog.BUTTON_NEUTRAL, getString(R.string.later_label), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                // The download button needs storage permission: if it is denied, a toast is shown,
                // both storage permissions are requested with request code 1000, and nothing is
                // downloaded on this tap.
                alert.setButton(Dialog.BUTTON_POSITIVE, getString(R.string.download_update_label), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // check permission
                        if (ContextCompat.checkSelfPermission(SearchResultsAllServers.this,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
                            Toast.makeText(getBaseContext(), R.string.grant_permissions_first_mess, Toast.LENGTH_LONG).show();
                            ActivityCompat.requestPermissions(SearchResultsAllServers.this,
                                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    1000);
                            return;
                        }
                        //download the file
                        String url = "";
                        // check cpu type
                        if (System.getProperty("os.arch").contains("86")) {
                            // An os.arch that contains "86" (such as x86 or x86_64) reads the
                            // separate x86 APK URL; when a preference is missing, App.blockedHost1
                            // is used as the default.
                            url = App.getInstance().prefs.getString("apk_x86", App.blockedHost1);
                            // if x86 download the x86 apk
                            if (url.endsWith("apk")) {
                                // A URL ending in "apk" is downloaded in the background and then
                                // given to the installer.
                                new ApkDownloadTask().execute(url);
                                return;
                            }
                        } else {
                            // otherwise get the new apk
                            url = App.getInstance().prefs.getString("apk_url", App.blockedHost1);
                            // Same rule as the x86 branch: only URLs ending in "apk" are
                            // downloaded directly.
                            if (url.endsWith("apk")) {
                                // new version of apk download found, lets download and install it.
                                new ApkDownloadTask().execute(url);
                                return;
                            }
                        }
                        // if not a direct apk file, try to load it on the browser instead
                        if (url.contains("http")) {
                            // A URL that isn't a direct APK but contains "http" is opened in a
                            // browser; any other value does nothing.
                            Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                            browserIntent.setData(Uri.parse(url));
                            startActivity(browserIntent);
                        }
                    }
                });
                // An exception from show is only printed, and the method still returns, so the
                // result is not opened.
                try {
                    alert.show();
                } catch (Exception e) {
                    try {
                        e.printStackTrace();
                    } catch (Exception e2) {
                        e2.printStackTrace();
                    }
                }
                // This return is what makes the update mandatory: while it applies, no result can
                // be opened from this screen.
                return;
            }
        }

        //mandatory updates have been taken care of.
        if (m.getServer().equals("is_movies")) {
            // Movies from this server open a separate detail screen.
            Intent intent = new Intent(this, MovieDetailActivityIsStream.class);
            intent.putExtra("movie", m);
            intent.putExtra("is_from_all_server_activity", true);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } else if (m.getServer().equals("is_series")) {
            // A URL with the "is_from_tv_schedule" marker carries a season number after it; that
            // number is stripped off and sent to the season screen.
            if (m.getUrl().contains("is_from_tv_schedule")) {
                String seasonIndex = "";
                try {
                    // Example: "show/abcis_from_tv_schedule3" splits into "show/abc" and "3", so
                    // seasonIndex is "3". When the URL ends with the marker, split drops the
                    // trailing empty piece, seasonIndex stays empty and only the marker is
                    // removed.
                    String[] bits = m.getUrl().split("is_from_tv_schedule");
                    if (bits.length > 1) {
                        // Any "Season" text after the marker is removed, so "Season 3" trimmed
                        // leaves "3".
                        seasonIndex = bits[bits.length - 1];
                        // remove the word season if it exists
                        seasonIndex = seasonIndex.replace("Season", "").replace("season", "").replace("SEASON", "");
                        // remove empty space
                        seasonIndex = seasonIndex.trim();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    m.setUrl(m.getUrl().replace("is_from_tv_schedule", "").trim());
                }

                // fix it
                if (seasonIndex == null)
                    seasonIndex = "";
                // correct url
                m.setUrl(m.getUrl().replace("is_from_tv_schedule" + seasonIndex, "").trim());

                // show season episodes
                Intent intent = new Intent(this, SeriesActivityISStream.class);
                // The marker and the number right after it are removed from the URL first, so
                // "show/abcis_from_tv_schedule3" reaches the season screen as "show/abc" with
                // season_index "3".
                intent.putExtra("movie", m);
                intent.putExtra("is_from_all_server_activity", true);
                // The empty string is prepended so the extra is always stored as a String.
                intent.putExtra("season_index", "" + seasonIndex);
                intent.putExtra("is_tv_schedule", true);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            } else {
                Intent intent = new Intent(this, MovieDetailActivity.class);
                intent.putExtra("movie", m);
                intent.putExtra("is_from_all_server_activity", true);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        } else if (m.getServer().equals("fmovies_io")
                || m.getServer().equals("mv_movies")
                ) {
            // These two server keys share the same detail screen.
            Intent intent = new Intent(this, MovieDetailFMovies.class);
            intent.putExtra("movie", m);
            intent.putExtra("is_from_all_server_activity", true);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);

        } else if (m.getServer().equals("xmovies")
                || m.getServer().equals("fmovies_series_io")
                || m.getServer().equals("xmovies_hot")
                || m.getServer().equals("fmovies_series_io_hot")
                || m.getServer().equals("gomovies")
                || m.getServer().equals("se_fmovies")
                || m.getServer().equals("solar_movies_2")
                ) {
            // These keys and the series group below open the same general detail screen that the
            // final else also uses.
            Intent intent = new Intent(this, MovieDetailActivity.class);
            intent.putExtra("movie", m);
            intent.putExtra("is_from_all_server_activity", true);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);

        } else if (m.getServer().equals("xmovies_series") || m.getServer().equals("goseries") || m.getServer().equals("solar_series")
                || m.getServer().equals("solar_movies") || m.getServer().equals("se_fseries")
                || m.getServer().equals("yes_series")
                ) {
            Intent intent = new Intent(this, MovieDetailActivity.class);
            intent.putExtra("movie", m);
            intent.putExtra("is_from_all_server_activity", true);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } else if (m.getServer().equals("yes_movies")) {
            // Each of the next four branches maps one server key to its own detail screen.
            Intent intent = new Intent(this, MovieDetailActivityBundle.class);
            intent.putExtra("movie", m);
            intent.putExtra("is_from_all_server_activity", true);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } else if (m.getServer().equals("flenix")) {
            Intent intent = new Intent(this, MovieDetailActivityFlenix.class);
            intent.putExtra("movie", m);
            intent.putExtra("is_from_all_server_activity", true);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } else if (m.getServer().equals("solar_st_movies")) {
            Intent intent = new Intent(this, MovieDetailPageSolarST.class);
            intent.putExtra("movie", m);
            intent.putExtra("is_from_all_server_activity", true);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } else if (m.getServer().equals("xmovies_new")) {
            Intent intent = new Intent(this, MovieDetailPageXMovies.class);
            intent.putExtra("movie", m);
            intent.putExtra("is_from_all_server_activity", true);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } else {
            // Unknown or unlisted server keys fall back to the general detail screen.
            Intent intent = new Intent(this, MovieDetailActivity.class);
            intent.putExtra("movie", m);
            intent.putExtra("is_from_all_server_activity", true);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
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
     * Downloads an update APK on a background thread with a progress dialog, then opens the system
     * installer. Each callback hands off to a helper method: the download runs off the main
     * thread, and progress and install run on the main thread.
     */
    private class ApkDownloadTask extends AsyncTask<String, Integer, String> {
        String versionSuffix = "";
        String storageDir = "";
        String apkPath = "";
        /**
         * versionSuffix goes into the file name, and apkPath is also read by onCancelled and the
         * install error message.
         */
        String pendingUrl = "";

        @Override
        protected String doInBackground(String... sUrl) {
            // Runs off the main thread; the returned path is passed to onPostExecute.
            return downloadApk(sUrl);
        }

        @Override
        protected void onPostExecute(String sPath) {
            // Receives the path that downloadApk returned, after the download has ended or failed.
            installApk(sPath);
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            updateProgress(progress);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog is stored in the activity field so installApk and updateProgress can
            // reach it later.
            progressDialog = new ProgressDialog(SearchResultsAllServers.this);
            progressDialog.setTitle(getString(R.string.download_up_please_wait_mess));
            progressDialog.setIndeterminate(false);
            progressDialog.setMax(100);
            progressDialog.setCancelable(false);
            // The only way to close the dialog is its cancel button, since back is disabled;
            // cancel(true) means onCancelled runs instead of onPostExecute.
            progressDialog.setButton(Dialog.BUTTON_POSITIVE, getString(R.string.cancel_label), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    dialog.dismiss();
                    cancel(true);

                }
            });
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.show();
        }

        @Override
        protected void onCancelled() {
            try {
                // A cancelled download removes the partly written APK at apkPath, if it has been
                // created.
                File file = new File(apkPath);
                if (file.exists()) {
                    file.delete();
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            super.onCancelled();
        }

        /**
         * Streams the URL to a file in the app's external files directory, publishing progress as
         * it goes, and returns the file path. Any exception deletes the partial file; the path is
         * still returned, and installApk then finds no file and shows the error dialog.
         */
        protected String downloadApk(String... sUrl) {
            int count = 0;
            String output = "";
            InputStream input = null;
            OutputStream out = null;

            try {
                // Only the first URL passed to execute is used.
                URL url = new URL(sUrl[0]);
                URLConnection connection = url.openConnection();
                connection.connect();

                // The APK is written under getExternalFilesDir, and the file name uses
                // versionSuffix as it stands here, with spaces and dots removed.
                storageDir = getExternalFilesDir(null).getPath();
                apkPath = storageDir + "/FreeFlixHQ.Update" + versionSuffix.replace(" ", "").replace(".", "") + ".apk";
                output = apkPath;
                // The content length is -1 when the server does not send it; in that case no
                // progress is published and the bar stays at 0.
                int fileLength = connection.getContentLength();
                // The data is read through a fresh stream from url.openStream, wrapped in a
                // buffer.
                input = new BufferedInputStream(url.openStream());

                // get the installed version name
                try {
                    PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                    // The installed version name is stored with a leading dot; if the package
                    // lookup fails, the suffix goes back to empty.
                    versionSuffix = "." + pInfo.versionName;
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                    versionSuffix = "";
                }


                // Creating the output stream replaces any earlier file with the same name.
                out = new FileOutputStream(apkPath);
                byte[] data = new byte[1024];
                long total = 0;

                // Copies in 1 KB chunks until read returns -1 at end of stream.
                while ((count = input.read(data)) != -1) {
                    total += count;
                    if (fileLength > 0) {
                        // total is a long, so total * 100 can't overflow for large files; 512000
                        // of 1024000 bytes gives 50.
                        publishProgress((int) (total * 100 / fileLength));
                    }
                    out.write(data, 0, count);
                }

                // Explicit closes on success; the finally block closes both streams again, and
                // errors from those second closes are only printed.
                out.flush();
                out.close();
                input.close();
            } catch (Exception e) {
                // String.valueOf keeps Log.e from receiving a null message.
                Log.e("Error", String.valueOf(e.getMessage()));
                e.printStackTrace();
                try {
                    File file = new File(apkPath);
                    if (file.exists()) {
                        file.delete();
                    }

                } catch (Exception e2) {
                    e2.printStackTrace();
                }
            } finally {
                // The streams are closed in every case, and each close has its own try so one
                // failing close doesn't skip the other.
                try {
                    if (out != null) out.close();
                } catch (Exception e3) {
                    e3.printStackTrace();
                }
                try {
                    if (input != null) input.close();
                } catch (Exception e4) {
                    e4.printStackTrace();
                }
            }

            // output is still empty if the failure came before apkPath was built.
            return output;
        }

        /**
         * Dismisses the progress dialog and starts the package installer for the downloaded file,
         * or shows an error dialog if the file is missing or no activity can open it.
         */
        protected void installApk(String sPath) {
            super.onPostExecute(sPath);
            try {
                // Dismiss errors are caught so that the install step still runs.
                progressDialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
            File file = new File(sPath);
            // A failed download has already deleted its file, so that case reaches the error
            // dialog in the else branch.
            if (file.exists()) {
                try {
                    Intent install;
                    if (Build.VERSION.SDK_INT >= 24) {
                        // The authority is the application package name plus ".provider", and it
                        // must match the provider declared in the manifest or getUriForFile
                        // throws.
                        Uri apkUri = FileProvider.getUriForFile(getBaseContext(), getBaseContext().getApplicationContext().getPackageName() + ".provider", file);
                        install = new Intent(Intent.ACTION_VIEW);
                        install.setData(apkUri);
                        // setFlags replaces any flags already set, so this intent has only the
                        // read grant that lets the installer open the content URI.
                        install.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        startActivity(install);
                    } else {
                        // Before API 24 a plain file URI with the package-archive MIME type is
                        // passed, and a new task is started.
                        Uri apkUri = Uri.fromFile(file);
                        install = new Intent(Intent.ACTION_VIEW);
                        install.setDataAndType(apkUri, "application/vnd.android.package-archive");
                        install.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(install);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // If starting the installer throws, the user is shown apkPath so the file can
                    // be installed by hand.
                    AlertDialog alert = new AlertDialog.Builder(SearchResultsAllServers.this).create();
                    alert.setTitle(getString(R.string.ooppss_label));
                    alert.setIcon(R.drawable.ic_action_error_outline);
                    alert.setMessage(getString(R.string.could_not_system_open_it_go_to_out_mess) + apkPath + getString(R.string.install_apk_manually_mess));
                    alert.setButton(Dialog.BUTTON_POSITIVE, getString(R.string.got_it), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    try {
                        alert.show();
                    } catch (Exception e2) {
                        e2.printStackTrace();
                    }
                }
            } else {
                // No file at the returned path means the download failed or was removed.
                AlertDialog alert = new AlertDialog.Builder(SearchResultsAllServers.this).create();
                alert.setTitle(getString(R.string.ooppss_label));
                alert.setIcon(R.drawable.ic_action_error_outline);
                alert.setMessage(getString(R.string.error_download_retry_go_to_freeflixhq_com_to_update_mess));
                alert.setButton(Dialog.BUTTON_POSITIVE, getString(R.string.got_it), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                try {
                    alert.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }

        /**
         * Runs on the main thread with values published by downloadApk.
         */
        protected void updateProgress(Integer... progress) {
            super.onProgressUpdate(progress);
            // Only the first published value is used; it is already a 0–100 percentage, matching
            // the dialog's max of 100.
            progressDialog.setProgress(progress[0]);
        }
    }
}
