/*
 * Shows a grid of cartoon search results for the query passed in the "query" intent extra.
 * onCreate sets up the ads, sizes the grid from the screen width and a preference, binds the
 * cartoons list to the adapter, then calls search, which queues one GET request on the app's
 * Volley queue. The response listener turns each JSON entry into a Cartoon, appends it to that
 * same list and refreshes the adapter. When nothing parses, or the request fails, a non-cancelable
 * dialog closes the activity.
 */
package com.mitavex.freeiptv.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;

import com.bribetra.sdk.BribeTra;
import com.bribetra.sdk.BannerView;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.mitavex.freeiptv.App;
import com.mitavex.freeiptv.R;
import com.mitavex.freeiptv.adapters.CartoonAdapter;
import com.mitavex.freeiptv.helpers.SpacingItemDecoration;
import com.mitavex.freeiptv.models.Cartoon;
import com.mitavex.freeiptv.models.Movie;
import com.malinskiy.superrecyclerview.SuperRecyclerView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class SearchResultActivtyCartoon extends AppCompatActivity {

    public static final String TAG = App.class.getSimpleName();



    Toolbar toolbar;
    ProgressBar progressBar;
    /**
     * The same list instance is given to the adapter; search only appends to it and then notifies
     * the adapter, so it should not be replaced with a new list.
     */
    ArrayList<Cartoon> cartoons;
    CartoonAdapter adapter;
    SuperRecyclerView recyclerView;
    GridLayoutManager layoutManager;

    AdView adView;

    int itemLimit = 100;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_result_activty_anime);
        adView = (AdView) findViewById(R.id.ad_view);
        // Request for Ads
        AdRequest adRequest = new AdRequest.Builder().build();

        // Load ads into Banner Ads

        if (!App.fastPlayerLaunch) {
            adView.loadAd(adRequest);
        }

        // The second ad SDK is set up under the same flag as the banner above, so neither ad
        // source starts in fast-launch mode.
        if (!App.fastPlayerLaunch) {
            BribeTra.a("YOUR_BRIBETRA_APP_KEY");

            BribeTra.a_2.a(this);

            BribeTra.Banner.a((BannerView) findViewById(R.id.bannerView));
        }


        cartoons = new ArrayList<>();
        adapter = new CartoonAdapter(getBaseContext(), cartoons, this, itemLimit);
        recyclerView = (SuperRecyclerView) findViewById(R.id.recyclerview);
        progressBar = (ProgressBar) findViewById(R.id.loader);

        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);



        // Width in dp is the pixel width divided by the density scale. For example, 1080 px at
        // density 3.0 gives 360 dp, so Math.round(360 / 120) = 3 columns, or Math.round(360 / 180)
        // = 2 with big covers.
        float density  = getResources().getDisplayMetrics().density;


        float dpWidth  = outMetrics.widthPixels / density;
        int columns = Math.round(dpWidth/120);


        // Big covers raise the target column width from 120 dp to 180 dp, so fewer and larger
        // cells fit; the preference counts as off when unset.
        boolean isBigCover  = App.getInstance().prefs.getBoolean("prefs_show_big_cobers", false);


        if(isBigCover) {
            columns = Math.round(dpWidth/180);
        }

        layoutManager = new GridLayoutManager(this, columns);


        recyclerView.setLayoutManager(layoutManager);

        recyclerView.addItemDecoration(new SpacingItemDecoration(8));

        recyclerView.setAdapter(adapter);



        // The raw query is used as is for the title; only the copy sent to the server is cleaned
        // and encoded in search.
        String query = getIntent().getStringExtra("query");

        toolbar = (Toolbar) findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);

        getSupportActionBar().setTitle("Results for \"" + query + "\"");

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);


        // search must run after the list, adapter and progress bar exist, because its callbacks
        // use all three.
        search(query);

    }

    /**
     * Builds the URL and queues a single request; results arrive later on the listener, so this
     * returns at once.
     */
    void search(String q) {
        q = q.replace("'", "");
        // encode the whole query so characters like '&' or '#' stay inside the q parameter
        try {
            // Apostrophes are already gone, so "tom & jerry's" arrives as "tom & jerrys". The
            // encoder gives "tom+%26+jerrys", and swapping each plus gives "tom%20%26%20jerrys". A
            // literal plus typed by the user was already encoded as %2B, so this swap cannot touch
            // it.
            q = URLEncoder.encode(q, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            // Every Java platform must support UTF-8, so this branch is not expected to run; if it
            // did, only spaces would be escaped.
            q = q.replace(" ", "%20");
        }
        progressBar.setVisibility(View.VISIBLE);


        String url = App.apiBaseUrl2 + "/api_v2/code/main/cartoon_search_v4.php?q=" + q;


        JsonArrayRequest _jsArreq = new JsonArrayRequest(
                Request.Method.GET,
                url,
                null,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray array) {

                        String test = array.toString();
                        // A non-empty response whose JSON text is shorter than 100 characters
                        // just hides the loader, with no dialog and no list refresh. An empty
                        // array such as "[]" goes on to the no-results dialog below.
                        if (test.length() < 100 && array.length() > 0) {
                            progressBar.setVisibility(View.GONE);
                        } else {
                            // Each entry is parsed on its own, so one bad entry does not stop the
                            // rest.
                            for (int i = 0; i < array.length(); i++) {
                                try {
                                    JSONObject obj = array.getJSONObject(i);
                                    // Parsing json object response
                                    Cartoon cartoon = new Cartoon();


                                    // getString throws when a key is missing, so an entry lacking
                                    // any of these keys jumps to the catch before it is added, and
                                    // no half-filled Cartoon reaches the list.
                                    cartoon.title = obj.getString("title");
                                    cartoon.url = obj.getString("url");
                                    cartoon.imageUrl = obj.getString("img_url");
                                    cartoon.genres = obj.getString("genres");
                                    cartoon.plot = obj.getString("plot");
                                    cartoon.season = obj.getString("season");

                                    // strip the source site's wording from the plot
                                    cartoon.plot = obj.getString("plot").replace("cartoon8.tv", "Free IPTV");
                                    // Each replacement works on the result of the one before and
                                    // changes every occurrence of its phrase.
                                    cartoon.plot = cartoon.plot.replace("Cartoon8 at", "");
                                    cartoon.plot = cartoon.plot.replace("online for free", "");
                                    cartoon.plot = cartoon.plot.replace("click to play icon", "pick an Episode");
                                    cartoon.plot = cartoon.plot.replace("for watching", "to watch");

                                    cartoon.year = obj.getString("year");



                                    cartoon.server = obj.getString("server");


                                    // adding cartoon to cartoons array
                                    cartoons.add(cartoon);


                                } catch (Exception e) {
                                    // skip malformed entries
                                }
                            }

                            if (cartoons.size() > 0) {
                                // Reset only when at least one entry parsed; an empty result, or
                                // one where every entry failed, leaves App.activeCount as it was.
                                App.activeCount = 0;
                            }

                            // This is reached when the response was empty, or when no entry
                            // parsed because every one lacked a key. The dialog then closes the
                            // activity.
                            if (cartoons.size() < 1) {

                                progressBar.setVisibility(View.GONE);

                                AlertDialog alertDialog = new AlertDialog.Builder(SearchResultActivtyCartoon.this).create();

                                alertDialog.setTitle(getString(R.string.no_result_mess));
                                alertDialog.setIcon(R.drawable.ic_action_sentiment_very_dissatisfied);
                                alertDialog.setMessage(getString(R.string.go_back_check_query_mess));

                                alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, getString(R.string.ok_label),
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {

                                                dialog.dismiss();
                                                SearchResultActivtyCartoon.this.finish();
                                            }
                                        });
                                // If show throws, the trace is printed and the activity stays open
                                // with an empty grid, since only the dialog's button or its
                                // dismissal calls finish.
                                try {
                                    alertDialog.show();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                // With this set, the back key and taps outside do not dismiss the
                                // dialog, which leaves the OK button as the way out.
                                alertDialog.setCancelable(false);

                                alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                                    @Override
                                    public void onDismiss(DialogInterface dialog) {
                                        SearchResultActivtyCartoon.this.finish();
                                    }
                                });

                            }

                            // Runs after both outcomes of the size check: with results it draws
                            // the new rows, and with none it redraws the empty grid behind the
                            // dialog.
                            recyclerView.getAdapter().notifyDataSetChanged();
                            recyclerView.invalidate();
                            progressBar.setVisibility(View.GONE);
                        }

                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // Reached when the request still fails after the one retry allowed below, for
                // example on a timeout or an HTTP error status. The user then gets the same
                // close-on-OK dialog as for no results.
                progressBar.setVisibility(View.GONE);

                AlertDialog alertDialog = new AlertDialog.Builder(SearchResultActivtyCartoon.this).create();
                alertDialog.setTitle(getString(R.string.server_error_label));
                alertDialog.setIcon(R.drawable.ic_action_sentiment_very_dissatisfied);
                alertDialog.setMessage(getString(R.string.server_error_occcured));

                alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, getString(R.string.ok_label),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                SearchResultActivtyCartoon.this.finish();

                            }
                        });
                try {
                    alertDialog.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                alertDialog.setCancelable(false);

                alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        SearchResultActivtyCartoon.this.finish();
                    }
                });


            }
        });
        // Adding request to request queue
        _jsArreq.setRetryPolicy(new DefaultRetryPolicy(App.timeoutMs, 1, 1.0f));
        // The retry policy set just above uses App.timeoutMs per attempt, one retry and a backoff
        // multiplier of 1.0, so the retry waits as long as the first attempt.
        App.getInstance().addToRequestQueue(_jsArreq, "MOVIES_SEARCH");




    }

    @Override
    public void onPause() {
        // adView is null if the layout has no ad_view, hence the checks here and in onResume and
        // onDestroy.
        if (adView != null) {
            adView.pause();
        }

        super.onPause();
    }

    @Override
    public void onResume() {
        // super runs first here, while onPause and onDestroy call it last, so the ad is paused
        // before and resumed after the activity's own handling.
        super.onResume();
        if (adView != null) {
            adView.resume();
        }
    }

    @Override
    public void onDestroy() {
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();
    }

    public void openMovieDetails(Movie m) {
        Intent x = new Intent(this, CartoonDetailActivityNew.class);
        // The detail screen must read the Movie from the "movie" key.
        x.putExtra("movie", m);
        x.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(x);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every item returns true, so each menu event counts as handled, but only the Up button
        // closes the screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }

        return true;
    }
}
