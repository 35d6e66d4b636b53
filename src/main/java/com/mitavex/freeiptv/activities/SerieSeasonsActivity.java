/*
 * Shows the seasons that a series search returns as a grid of covers, and opens the screen that
 * fits each cover's server when one is tapped. onCreate sets up the ads, the backdrop poster and a
 * grid whose column count comes from the screen width, then calls searchSeasons. The Volley
 * response listener fills the shared movies list that the adapter draws from, and the sort menu
 * item reverses that list in place. A tap first checks stored update preferences. When a mandatory
 * update is flagged, the tap offers a new APK instead: ApkDownloadTask downloads it to
 * app-specific storage, deletes it unless its package name and signatures match the installed app,
 * and passes what remains to the system installer.
 */
package com.mitavex.freeiptv.activities;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.DialogInterface;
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
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;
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
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The activity is its own MovieClickListener, so the adapter reports cover taps straight to
 * onMovieClick.
 */
public class SerieSeasonsActivity extends AppCompatActivity implements
        MovieClickListener {

    /**
     * The adapter holds this same list, so adding, sorting or reversing it here needs only
     * notifyDataSetChanged to show the change.
     */
    ArrayList<Movie> movies;
    RecyclerView recyclerView;
    MoviesAdapter adapter;
    GridLayoutManager layoutManager;
    ImageView pos;
    Toolbar toolbar;
    /**
     * The "4" is replaced in onCreate by the "server" intent extra, which is null when the extra
     * is absent; searchSeasons reads the extra again and does not use this field.
     */
    String server = "4";
    /**
     * Stays null until ApkDownloadTask.onPreExecute creates it; the same task updates and
     * dismisses it.
     */
    ProgressDialog progressDialog;
    AdView adView;
    /**
     * The tag takes App's simple name, not this activity's.
     */
    public static final String TAG = App.class.getSimpleName();

    int defaultSpan = 100;
    /**
     * Passed to MoviesAdapter as the cover size.
     */
    int coverSize = 400;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_serie_seasons);

        pos = findViewById(R.id.poster_back);
        // The Mobile Ads SDK is initialised before the banner below requests an ad.
        MobileAds.initialize(this,
                getResources().getString(R.string.admob_app_id));
        adView = findViewById(R.id.ad_view);
        AdRequest adRequest1 =
                new AdRequest.Builder()
                        .build();
        // No banner ad is requested when App.fastPlayerLaunch is set; the same flag also gates the
        // second SDK setup further down.
        if (!App.fastPlayerLaunch)
            adView.loadAd(adRequest1);

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        server = getIntent().getStringExtra("server");
        final String url = getIntent().getStringExtra("img_url");
        // OutOfMemoryError is caught so that a poster too large to decode leaves the backdrop
        // empty and does not close the screen.
        try {
            Picasso.with(getBaseContext())
                    .load(url)
                    .fit()
                    .centerCrop()
                    .into(pos);
        } catch (OutOfMemoryError err) {
            err.printStackTrace();
        }
        movies = new ArrayList<>();
        // Shares the movies list with the adapter; this activity is passed both as context and as
        // the click listener.
        adapter = new MoviesAdapter(getBaseContext(), movies, this, coverSize, this);

        recyclerView = findViewById(R.id.recyclerview);
        Display display = getWindowManager().getDefaultDisplay();
        // Load the resources into a DisplayMetrics object
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        float densityDpi = getResources().getDisplayMetrics().density;
        // Width in dp is pixels divided by density, and each column takes about 120 dp. Example:
        // 1080 px at density 3.0 gives 360 dp, so 360 / 120 makes 3 columns.
        float screenSize = outMetrics.widthPixels / densityDpi;
        int numberOfViews = Math.round(screenSize / 120);
        // The preference key is read exactly as spelled. With big covers each column takes 180 dp,
        // so the same 360 dp screen gets 2 columns.
        if (App.getInstance().prefs.getBoolean("prefs_show_big_cobers", false)) {
            numberOfViews = Math.round(screenSize / 180);
        }
        layoutManager = new GridLayoutManager(this, numberOfViews);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The same query extra is the toolbar title and the search term.
        String query = getIntent().getStringExtra("query");
        getSupportActionBar().setTitle(query);

        // These calls run only when fastPlayerLaunch is false, as with the ad banner.
        if (!App.fastPlayerLaunch) {
            BribeTra.a("YOUR_BRIBETRA_APP_KEY");
            BribeTra.a_2.a(this);
            BribeTra.Banner.a((BannerView) findViewById(R.id.bannerView));
        }
        // The search starts only after the adapter is attached, so the response can notify it
        // right away.
        searchSeasons(query);
    }


    /**
     * Builds a GET URL from App.apiBaseUrl2, the "server" extra and the URL-encoded query, then
     * fills movies from the JSON array it gets back. Example: the query "Breaking Bad" encodes to
     * "Breaking+Bad". Because URLEncoder turns spaces into "+", the later replacement of spaces
     * with %20 only touches spaces in the other parts of the URL.
     */
    void searchSeasons(String query) {
        try {
            query = URLEncoder.encode(query, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // Read again from the intent; by Java string concatenation, a missing extra puts the text
        // "null" into the URL.
        String server = getIntent().getStringExtra("server");
        String url = App.apiBaseUrl2 + "/api_v2/code/main/movie_search_all_seasons.php?server=" + server + "&q=" + query;
        JsonArrayRequest jsonObjReq = new JsonArrayRequest(Request.Method.GET,
                url.replace(" ", "%20"), null,
                new Response.Listener<JSONArray>() {

                    @Override
                    public void onResponse(JSONArray response) {
                        // Each array element is parsed on its own. A required key that is missing
                        // throws inside the try, and the empty catch below drops only that
                        // element, so the rest still load.
                        for (int i = 0; i < response.length(); i++) {

                            try {
                                JSONObject obj = response.getJSONObject(i);
                                Movie movie = new Movie();
                                // Only the server is set before isSeries() is asked. Entries for
                                // which it returns false are skipped and never reach the list.
                                movie.setServer(obj.getString("server"));
                                if (movie.isSeries()) {
                                    movie.updateDerivedFields();
                                    // Removes every backslash and every "(Trailer)". Example:
                                    // "Lost \(2004\) (Trailer)" becomes "Lost (2004) ", keeping
                                    // the trailing space.
                                    movie.setTitle(obj.getString("title").replace("\\", "").replace("(Trailer)", ""));
                                    movie.setUrl(obj.getString("url"));
                                    movie.setCast(obj.getString("cast"));
                                    movie.setInfoUrl(obj.getString("info_url"));
                                    movie.setImageUrl(obj.getString("img_url"));
                                    movie.setId(obj.getString("id"));
                                    movie.setQuality(obj.getString("quality"));

                                    movie.setRating(obj.getString("rating"));

                                    movie.setPlot(obj.getString("plot"));
                                    movie.year = obj.getString("year");
                                    movie.season = obj.getString("season");
                                    // The nsfk key is optional. If it is missing, its exception is
                                    // caught here, setNsfk is not called, and the entry is still
                                    // kept.
                                    try {
                                        if (obj.getString("nsfk").trim().equals("1")) {
                                            movie.setNsfk(true);
                                        }
                                    } catch (Exception ee) {
                                        ee.printStackTrace();
                                    }

                                    // Rewrites the raw img_url according to the server. Some
                                    // servers keep it as is, many prefix App.baseUrl plus a
                                    // folder, and a server that is not listed keeps the raw value.
                                    // Example: gomovies with img_url "abc.jpg" becomes App.baseUrl
                                    // + "/images_new/gomovies/abc.jpg".
                                    if (movie.getServer().equals("xmovies_new") || movie.getServer().equals("xseries_new")) {
                                        movie.setImageUrl(movie.getImageUrl());
                                    } else if (movie.getServer().equals("fmovies_io")) {
                                        movie.setImageUrl(App.baseUrl + "/images22/" + movie.getImageUrl());
                                    } else if (movie.getServer().equals("fmovies_series_io")) {
                                        movie.setImageUrl(App.baseUrl + "/images22/" + movie.getImageUrl());
                                    } else if (movie.getServer().equals("xmovies_series")) {
                                        // Here the image path ignores img_url and is built from
                                        // the entry id with a ".jpg" suffix.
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
                                        try {
                                            String mroot = obj.getString("img_url");

                                            // the image address follows the last "url=" marker
                                            String[] aroot = mroot.split("url=");
                                            movie.setImageUrl(aroot[aroot.length - 1]);
                                        } catch (Exception eee) {
                                            eee.printStackTrace();
                                        }
                                    } else if (movie.getServer().equals("solar_movies_2")) {
                                        // Entries tagged solar_movies_2 take their images from the
                                        // solar_movies_3 folder.
                                        movie.setImageUrl(App.baseUrl + "/images_new/"+ "solar_movies_3" + "/" + movie.getImageUrl());
                                    }

                                    // Runs again after the image URL and the other fields are
                                    // final; the first call happens right after the isSeries
                                    // check.
                                    movie.updateDerivedFields();

                                    // With parental control on, entries marked nsfk are left out.
                                    // Otherwise every entry that got this far is added.
                                    if (App.getInstance().prefs.getBoolean("parental_control", false)) {
                                        if (!movie.isNsfk()) {
                                            movies.add(movie);
                                        }
                                    } else {
                                        movies.add(movie);
                                    }
                                }
                            } catch (Exception ee) {
                            }
                        }


                        // The list is empty when the server returned nothing, or when every
                        // element failed to parse or was filtered out. In each case the dialog
                        // leads back to the previous screen, because both the OK button and
                        // dismissal call finish().
                        if (movies.size() == 0) {
                            final android.support.v7.app.AlertDialog.Builder alert = new android.support.v7.app.AlertDialog.Builder(SerieSeasonsActivity.this);

                            android.support.v7.app.AlertDialog dialog = alert.create();
                            dialog.setTitle(getString(R.string.no_result_mess));

                            // Setting Dialog Message
                            dialog.setMessage(getString(R.string.go_back_check_query_mess));
                            // Setting OK Button
                            dialog.setButton(android.support.v7.app.AlertDialog.BUTTON_NEUTRAL, getString(R.string.ok_label), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {

                                    dialog.dismiss();
                                    finish();
                                }
                            });


                            // Showing Alert Message
                            try {
                                dialog.show();
                            } catch (Exception ee) {
                                ee.printStackTrace();
                            }

                            // These are set after show(): back can no longer close the dialog, and
                            // any dismissal ends the activity. Pressing OK calls finish() both
                            // from the button and from the dismiss listener.
                            dialog.setCancelable(false);
                            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                public void onDismiss(DialogInterface dialog) {
                                    finish();
                                }
                            });

                        } else {
                            // Sorts by Movie's natural ordering. recyclerView.getAdapter() is the
                            // same adapter that holds this list.
                            Collections.sort(movies);
                            recyclerView.getAdapter().notifyDataSetChanged();
                            recyclerView.invalidate();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                final android.support.v7.app.AlertDialog.Builder alert = new android.support.v7.app.AlertDialog.Builder(SerieSeasonsActivity.this);

                android.support.v7.app.AlertDialog dialog = alert.create();
                dialog.setTitle(getString(R.string.error_loading_seasons_mess));

                // Setting Dialog Message
                dialog.setMessage(getString(R.string.go_back_try_again_change_server_mess));
                // Setting OK Button
                dialog.setButton(android.support.v7.app.AlertDialog.BUTTON_NEUTRAL, getString(R.string.ok_label), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        dialog.dismiss();
                        finish();
                    }
                });

                // Showing Alert Message

                try {
                    dialog.show();
                } catch (Exception ee) {
                    ee.printStackTrace();
                }
            }
        });
        // Applies App.timeoutMs per attempt with one retry. The backoff multiplier of 1 keeps the
        // retry's timeout the same as the first attempt's.
        jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(App.timeoutMs, 1, 1f));
        // Adding request to request queue
        App.getInstance().addToRequestQueue(jsonObjReq, "MOVIES_SEARCH");

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home closes the screen. The sort item reverses the current order, so one tap turns the
        // ascending order from load into descending and a second tap restores it.
        switch (item.getItemId()) {

            case android.R.id.home:
                finish();
                break;
            case R.id.action_sort_season:
                Collections.reverse(movies);
                // Scrolls to the top so the new first item is visible, then tells the adapter that
                // the list has changed.
                recyclerView.smoothScrollToPosition(0);
                adapter.notifyDataSetChanged();
                break;

        }
        // The superclass result is returned for every item, including the two handled above.
        return super.onOptionsItemSelected(item);


    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_sort_season, menu);
        return true;
    }


    @Override
    public void onMovieClick(com.mitavex.freeiptv.models.Movie Movie) {
        // The update gate needs all three preferences: "update" true, an "update_url" longer than
        // five characters and "mandatory_update" true. While they hold, every tap shows this
        // dialog and no item opens.
        if (App.getInstance().prefs.getBoolean("update", false) && App.getInstance().
                prefs.getString("update_url", "").length() > 5 && App.getInstance().prefs.getBoolean("mandatory_update", false)) {
            AlertDialog alertDialogAdBlock = new AlertDialog.Builder(this).create();
            alertDialogAdBlock.setTitle(getString(R.string.update_available_label));
            alertDialogAdBlock.setMessage(getString(R.string.new_update_available_mes) +
                    App.getInstance().prefs.getString("update_message", "") + getString(R.string.make_sure_you_get_it_mess));
            alertDialogAdBlock.setButton(AlertDialog.BUTTON_NEUTRAL, getString(R.string.later_label),
                    new DialogInterface.OnClickListener() {
                        // Later only closes the dialog, so the next tap on a cover asks again.
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });

            alertDialogAdBlock.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.download_update_label),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();

                            // Without write permission, the user gets a toast and a request for
                            // read and write storage with request code 1000. This class does not
                            // handle the result, so the user must tap a cover again after granting
                            // it.
                            if (ContextCompat.checkSelfPermission(SerieSeasonsActivity.this,
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                                    PackageManager.PERMISSION_DENIED) {
                                Toast.makeText(getBaseContext(),
                                        R.string.grant_permissions_first_mess, Toast.LENGTH_LONG).show();
                                // Permission is not granted
                                ActivityCompat.requestPermissions(
                                        SerieSeasonsActivity.this,
                                        new String[]{
                                                Manifest.permission.READ_EXTERNAL_STORAGE,
                                                Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        1000);
                            } else {
                                String execAPKUrl = App.blockedHost1;
                                // An os.arch value containing "86" selects the "apk_x86"
                                // preference; any other value selects "apk_url". Both default to
                                // App.blockedHost1.
                                String property = System.getProperty("os.arch");
                                if (property.contains("86")) {
                                    execAPKUrl = App.getInstance().prefs.getString("apk_x86", App.blockedHost1);
                                    // A value ending in "apk" is downloaded in the app. Otherwise
                                    // a value containing "http" opens through ACTION_VIEW, and any
                                    // other value does nothing.
                                    if (execAPKUrl.endsWith("apk")) {
                                        // update automatically
                                        new ApkDownloadTask().execute(execAPKUrl);
                                    } else {
                                        if (execAPKUrl.contains("http")) {
                                            Intent intent = new Intent(Intent.ACTION_VIEW);
                                            Uri download_uri = Uri.parse(execAPKUrl);
                                            intent.setData(download_uri);
                                            startActivity(intent);
                                        }
                                    }
                                } else {
                                    execAPKUrl = App.getInstance().prefs.getString("apk_url", App.blockedHost1);
                                    if (execAPKUrl.endsWith("apk")) {
                                        // update automatically
                                        new ApkDownloadTask().execute(execAPKUrl);
                                    } else {
                                        if (execAPKUrl.contains("http")) {
                                            Intent intent = new Intent(Intent.ACTION_VIEW);
                                            Uri download_uri = Uri.parse(execAPKUrl);
                                            intent.setData(download_uri);
                                            startActivity(intent);
                                        }
                                    }
                                }
                            }

                        }
                    });

            try {
                alertDialogAdBlock.show();
            } catch (Exception e) {
                try {
                    e.printStackTrace();
                } catch (Exception ee) {
                    ee.printStackTrace();
                }
            }
        } else {

            // Picks the target screen from the server string, with MovieDetailActivity for any
            // server not named. Every intent carries the movie and
            // is_from_all_season_activity=true and starts with FLAG_ACTIVITY_NEW_TASK.
            if (Movie.getServer().equals("is_movies")) {
                Intent intent = new Intent(this, MovieDetailActivityIsStream.class);
                intent.putExtra("movie", Movie);
                intent.putExtra("is_from_all_season_activity", true);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            } else if (Movie.getServer().equals("is_series")) {
                // For is_series, a marker in the URL carries a season index. The index is the text
                // after the last marker with "Season", "season" and "SEASON" removed, and that
                // marker plus the index is then cut from the URL. Example:
                // "abcis_from_tv_schedule2" yields index "2" and URL "abc".
                if (Movie.getUrl().contains("is_from_tv_schedule")) {
                    String sIndex = "";
                    try {
                        String[] stringList = Movie.getUrl().split("is_from_tv_schedule");
                        // When the marker ends the URL, split drops the trailing empty part, the
                        // length is 1 and sIndex stays "", so only the bare marker is removed.
                        if (stringList.length > 1) {
                            sIndex = stringList[stringList.length - 1].replace("Season", "").replace("season", "").replace("SEASON", "").trim();
                        }
                    } catch (Exception ee) {
                        ee.printStackTrace();
                        Movie.setUrl(Movie.getUrl().replace("is_from_tv_schedule", "").trim());
                    }
                    if (sIndex == null)
                        sIndex = "";
                    Movie.setUrl(Movie.getUrl().replace("is_from_tv_schedule" + sIndex, "").trim());
                    Intent intent = new Intent(this, SeriesActivityISStream.class);
                    intent.putExtra("movie", Movie);
                    intent.putExtra("is_from_all_season_activity", true);
                    String index = sIndex;
                    // The index is passed as a string together with is_tv_schedule=true, so the
                    // series screen can open at that season.
                    intent.putExtra("season_index", "" + index);
                    intent.putExtra("is_tv_schedule", true);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(this, SeriesActivityISStream.class);
                    intent.putExtra("movie", Movie);
                    intent.putExtra("is_from_all_season_activity", true);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }
            }

            else if (Movie.getServer().equals("fmovies_io") || Movie.getServer().equals("mv_movies")) {
                Intent intent = new Intent(this, MovieDetailFMovies.class);
                intent.putExtra("movie", Movie);
                intent.putExtra("is_from_all_season_activity", true);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
            else if (Movie.getServer().equals("yes_series")) {
                Intent intent = new Intent(this, SeriesActivityBundle.class);
                intent.putExtra("movie", Movie);
                intent.putExtra("is_from_all_season_activity", true);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
            else if (Movie.getServer().equals("yes_movies")) {
                Intent intent = new Intent(this, MovieDetailActivityBundle.class);
                intent.putExtra("movie", Movie);
                intent.putExtra("is_from_all_season_activity", true);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
            else if (Movie.getServer().equals("xseries_new"))
            {
                Intent intent = new Intent(this, SeriesActivityXSeries.class);
                intent.putExtra("movie", Movie);
                intent.putExtra("is_from_all_season_activity", true);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
            else if (Movie.getServer().equals("fmovies_series_io"))
            {
                Intent intent = new Intent(this, SeriesActivityFmovies.class);
                intent.putExtra("movie", Movie);
                intent.putExtra("is_from_all_season_activity", true);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            } else if (Movie.getServer().equals("solar_st_series")) {
                Intent intent = new Intent(this, SeriesActivitySolarST.class);
                intent.putExtra("movie", Movie);
                intent.putExtra("is_from_all_season_activity", true);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            } else {
                Intent intent = new Intent(this, MovieDetailActivity.class);
                intent.putExtra("movie", Movie);
                intent.putExtra("is_from_all_season_activity", true);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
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
     * Downloads the update APK on a worker thread and returns the saved path, or "" if it failed
     * before the path was set. onPreExecute shows the progress dialog, doInBackground publishes
     * percentages, and onPostExecute starts the install or shows an error. When the task is
     * cancelled, AsyncTask calls onCancelled instead of onPostExecute, and onCancelled deletes the
     * partial file.
     */
    private class ApkDownloadTask extends AsyncTask<String, Integer, String> {
        /**
         * Filled from the installed versionName only after the file name has been built.
         */
        String version = "";
        String sdCard = "";
        String fFileName = "";
        /**
         * The path returned to onPostExecute. It stays "" if an exception happens before the file
         * name is set.
         */
        String lastPure = "";
        @Override
        protected String doInBackground(String... sUrl) {
            InputStream input = null;
            OutputStream output = null;
            try {
                URL url = new URL(sUrl[0]);
                URLConnection connexion = url.openConnection();

                connexion.connect();

                // Writes under the app's own external files directory. On a fresh task version is
                // still empty here, so the path is <dir>/StreamApp.Update.apk.
                sdCard = getExternalFilesDir(null).getPath();
                fFileName = sdCard + "/StreamApp.Update" + version.replace(" ", "").replace(".", "") + ".apk";
                lastPure = "";
                lastPure = fFileName;
                // getContentLength returns -1 when the server sends no length, and progress is
                // then not published.
                int fileLength = connexion.getContentLength();

                // url.openStream() opens a second connection for the actual read; connexion is
                // used only for the length.
                input = new BufferedInputStream(url.openStream());

                try {
                    PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                    version = "." + pInfo.versionName;
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                    version = "";
                }
                output = new FileOutputStream(fFileName);

                byte data[] = new byte[1024];
                long total = 0;
                int count;
                int percent = 0;
                // Copies the response in blocks of up to 1024 bytes until read() returns -1 at end
                // of stream.
                while ((count = input.read(data)) != -1) {
                    total += count;
                    // publishing the progress
                    if (fileLength > 0) {
                        // total is a long, so total * 100 does not overflow int on large files.
                        // Example: 1,024,000 of 2,048,000 bytes gives 50.
                        percent = (int) (total * 100 / fileLength);
                        publishProgress(percent);
                    }
                    output.write(data, 0, count);
                }

                output.flush();
                output.close();
                input.close();

                // The file is removed unless its package and signatures match the installed app.
                // onPostExecute then finds no file and shows the download error dialog.
                if (!hasSameSignature(fFileName)) {
                    File mFile = new File(fFileName);
                    if (mFile.exists()) {
                        mFile.delete();
                    }
                }
            } catch (Exception e) {
                // Any failure deletes whatever was written. If lastPure was already set,
                // onPostExecute finds that path missing and shows the retry dialog.
                Log.e("Error", String.valueOf(e.getMessage()));
                e.printStackTrace();
                try {
                    File mFile = new File(fFileName);
                    if (mFile.exists()) {
                        mFile.delete();
                    }
                } catch(Exception eeee) {
                    eeee.printStackTrace();
                }
            } finally {
                // Closeable.close has no further effect on a stream that is already closed, so the
                // second close after a normal run changes nothing.
                try {
                    if (output != null) output.close();
                } catch (Exception closeErr) {
                    closeErr.printStackTrace();
                }
                try {
                    if (input != null) input.close();
                } catch (Exception closeErr) {
                    closeErr.printStackTrace();
                }
            }

            return lastPure;
        }

        /**
         * Returns true only if the archive parses, both signature arrays are non-empty, the
         * archive's package name equals this app's, and both hold the same signatures as sets,
         * ignoring order and duplicates. Any exception gives false.
         */
        private boolean hasSameSignature(String apkPath) {
            try {
                PackageManager pm = getPackageManager();
                PackageInfo archive = pm.getPackageArchiveInfo(apkPath, PackageManager.GET_SIGNATURES);
                PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
                if (archive == null || archive.signatures == null || archive.signatures.length == 0
                        || installed.signatures == null || installed.signatures.length == 0) {
                    return false;
                }
                if (!getPackageName().equals(archive.packageName)) {
                    return false;
                }
                return new HashSet<>(Arrays.asList(archive.signatures))
                        .equals(new HashSet<>(Arrays.asList(installed.signatures)));
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            try {
                // Dismissed inside try so that a dialog that is null or detached cannot stop the
                // install step.
                progressDialog.dismiss();
            }catch (Exception e) {
                e.printStackTrace();
            }
            File file = new File(s);
            // The file exists only after a complete download that passed the signature check.
            // Otherwise s is a deleted path or "", and the else branch shows the retry dialog.
            if (file.exists()) {

                try {
                    // From API 24, the APK is shared through FileProvider under the authority
                    // packageName + ".provider" with a read grant. Older versions pass a file Uri
                    // with the package MIME type.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        Uri apkURI = FileProvider.getUriForFile(
                                getBaseContext(),
                                getBaseContext()
                                        .getApplicationContext()
                                        .getPackageName() + ".provider", file);
                        Intent installIntent = new Intent(Intent.ACTION_VIEW);
                        installIntent.setData(apkURI);
                        // setFlags replaces all flags, so this intent carries only the read grant.
                        installIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        startActivity(installIntent);
                    } else {
                        Uri uri = Uri.fromFile(file);

                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setDataAndType(uri, "application/vnd.android.package-archive");
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    }
                } catch (Exception eee) {
                    eee.printStackTrace();

                    // If no activity can open the APK, the dialog shows the saved path so the user
                    // can install it by hand.
                    AlertDialog alertDialog = new AlertDialog.Builder(SerieSeasonsActivity.this).create();
                    alertDialog.setTitle(getString(R.string.ooppss_label));
                    alertDialog.setIcon(R.drawable.ic_action_error_outline);

                    // Setting Dialog Message
                    alertDialog.setMessage(getString(R.string.could_not_system_open_it_go_to_out_mess)
                            + fFileName + getString(R.string.install_apk_manually_mess));

                    // Setting OK Button
                    alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.got_it), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                            dialog.dismiss();
                        }
                    });

                    // Showing Alert Message

                    try {
                        alertDialog.show();
                    } catch (Exception ee) {
                        ee.printStackTrace();
                    }

                }

            } else {
                AlertDialog alertDialog = new AlertDialog.Builder(SerieSeasonsActivity.this).create();
                alertDialog.setTitle(getString(R.string.ooppss_label));
                alertDialog.setIcon(R.drawable.ic_action_error_outline);

                // Setting Dialog Message
                alertDialog.setMessage(getString(R.string.error_download_retry_go_to_freeflixhq_com_to_update_mess));

                // Setting OK Button
                alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.got_it), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        dialog.dismiss();
                    }
                });

                // Showing Alert Message

                try {
                    alertDialog.show();
                } catch (Exception ee) {
                    ee.printStackTrace();
                }

            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // A horizontal bar from 0 to 100 that back cannot close. Its button dismisses the
            // dialog and calls cancel(true), which interrupts the worker thread and routes the end
            // of the task to onCancelled.
            progressDialog = new ProgressDialog(SerieSeasonsActivity.this);
            progressDialog.setTitle(getString(R.string.download_up_please_wait_mess));
            progressDialog.setIndeterminate(false);
            progressDialog.setMax(100);
            progressDialog.setCancelable(false);
            progressDialog.setButton(android.app.AlertDialog.BUTTON_POSITIVE, getString(R.string.cancel_label), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {

                    dialog.dismiss();
                    ApkDownloadTask.this.cancel(true);

                }
            });
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.show();
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            // values[0] is the percentage published by doInBackground.
            progressDialog.setProgress(values[0]);
        }

        @Override
        protected void onCancelled() {
            try {
                // If cancellation comes before the path is set, fFileName is "", exists() returns
                // false and nothing is deleted.
                File pathToDelete = new File(fFileName);
                if (pathToDelete.exists()) {
                    pathToDelete.delete();
                }
            } catch (Exception eee) {
                eee.printStackTrace();
            }
            super.onCancelled();
        }

    }
}
