/*
 * Searches the app's anime backend for the query from the intent and shows the matches in a poster
 * grid. onCreate loads ads unless App.fastPlayerLaunch is set, sizes the grid from the screen
 * width, and calls searchAnime. Its response fills the animes list that the adapter displays.
 * Empty results and request errors each raise a non-cancelable dialog that finishes the activity
 * when closed. openAnimeDetail opens AnimeDetailActivity with a shared poster transition, and the
 * lifecycle overrides forward pause, resume and destroy to the ad view.
 */
package com.mitavex.freeiptv.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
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
import com.mitavex.freeiptv.adapters.AnimeGridAdapter;
import com.mitavex.freeiptv.helpers.SpacingItemDecoration;
import com.mitavex.freeiptv.models.Anime;
import com.malinskiy.superrecyclerview.SuperRecyclerView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class SearchResultActivtyAnime extends AppCompatActivity {

    /**
     * Holds the simple name of App, not of this activity.
     */
    public static final String TAG = App.class
            .getSimpleName();
    /**
     * Backs the adapter; the search response appends to it and its size decides whether the
     * no-results dialog appears.
     */
    ArrayList<Anime> animes;
    AnimeGridAdapter adapter;
    SuperRecyclerView recyclerView;
    GridLayoutManager layoutManager;
    AdView adView;
    Toolbar toolbar;
    ProgressBar progressBar;
    /**
     * Passed to AnimeGridAdapter as its image size.
     */
    int imageSize = 100;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_result_activty_anime);

        adView =  (AdView) findViewById(R.id.ad_view);
        AdRequest adRequest = new AdRequest.Builder().build();

        if(!App.fastPlayerLaunch)
        {
            adView.loadAd(adRequest);
        }

        if(!App.fastPlayerLaunch)
        {
            BribeTra.a("YOUR_BRIBETRA_APP_KEY");
            BribeTra.a_2.a(this);
            BribeTra.Banner.a((BannerView) findViewById(R.id.bannerView));
        }

        animes = new ArrayList<Anime>();
        adapter = new AnimeGridAdapter(getBaseContext(), animes, this, imageSize);
        recyclerView = (SuperRecyclerView) findViewById(R.id.recyclerview);
        progressBar = (ProgressBar) findViewById(R.id.loader);
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics ();
        display.getMetrics(outMetrics);

        float density  = getResources().getDisplayMetrics().density;
        float dpWidth  = outMetrics.widthPixels / density;
        // Columns come from the width in dp: 360 dp gives 3 columns at 120 dp each, or 2 at 180 dp
        // when the big-cover preference is on.
        int columns_normal = Math.round(dpWidth / 120);

        int columns_large = Math.round(dpWidth / 180);

        boolean showBigCovers = App.getInstance().prefs.getBoolean("prefs_show_big_cobers", false);

        int columns = columns_normal;

        if(showBigCovers)
            columns = columns_large;

        layoutManager = new GridLayoutManager(this, columns);
        recyclerView.setLayoutManager(layoutManager);

        // SpacingItemDecoration gets 8 as its spacing argument.
        SpacingItemDecoration itemDecoration = new SpacingItemDecoration(8);
        recyclerView.addItemDecoration(itemDecoration);
        recyclerView.setAdapter(adapter);

        String query = getIntent().getStringExtra("query");

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setTitle("Results for \"" + query + "\"");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Called last because the request code uses progressBar and the adapter, which must
        // already be set up.
        searchAnime(query);
    }



    /**
     * Apostrophes are removed and the rest is URL-encoded with spaces as %20, so "Naruto's Path"
     * becomes "Narutos%20Path". The server comes from the "server_anime"
     * pref and defaults to "1".
     */
    void searchAnime(String query)
    {
        query = Uri.encode(query.replace("'", ""));

        String server = App.getInstance().prefs.getString("server_anime", "1");

        String url = App.apiBaseUrl2 + "/api_v2/code/main/anime_search_v4.php?q=" + query + "&server=" + server;

        // The loader stays up for the whole request; the short-response branch, the full-response
        // branch and the error listener each hide it.
        progressBar.setVisibility(View.VISIBLE);
        JsonArrayRequest jsonArrayRequest = new JsonArrayRequest
                (Request.Method.GET, url, null,new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {

                        // very short responses carry no results
                        if(response.length() > 0 && response.toString().length() < 100)
                        {
                            progressBar.setVisibility(View.GONE);
                        }

                        else {
                            for(int i =0; i< response.length(); i++)
                            {
                                JSONObject movieObject = null;
                                // Any missing field throws before animes.add, so that item is
                                // skipped and the loop goes on with the next one.
                                try {
                                    movieObject = response.getJSONObject(i);
                                    Anime anime = new Anime();

                                    anime.title  = movieObject.getString("title");
                                    anime.url  = movieObject.getString("url");
                                    anime.tags = movieObject.getString("tags");
                                    anime.imageUrl  = movieObject.getString("img_url");

                                    anime.genres  = movieObject.getString("genres");
                                    anime.cast = movieObject.getString("cast");
                                    anime.plot = movieObject.getString("plot");


                                    anime.id  = movieObject.getString("id");
                                    anime.server  = movieObject.getString("server");

                                    anime.quality  = movieObject.getString("quality");
                                    anime.rating  = movieObject.getString("rating");

                                    anime.titleWithYear  = movieObject.getString("title_with_year");


                                    animes.add(anime);
                                } catch (Exception e) {

                                }
                            }

                            // App.activeCount is reset to 0 whenever at least one anime was
                            // parsed.
                            if(animes.size() > 0)
                                App.activeCount = 0;

                            // This dialog covers empty responses and responses long enough to
                            // pass the length check that still yielded no item. The short
                            // non-empty branch above hides the loader without any dialog.
                            if(animes.size() < 1)
                            {
                                progressBar.setVisibility(View.GONE);
                                AlertDialog alertDialog = new AlertDialog.Builder(SearchResultActivtyAnime.this).create();
                                alertDialog.setTitle(getString(R.string.no_result_mess));
                                alertDialog.setIcon(R.drawable.ic_action_sentiment_very_dissatisfied);
                                alertDialog.setMessage(getString(R.string.go_back_check_query_mess));
                                alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, getString(R.string.ok_label),
                                        new android.content.DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                                finish();
                                            }
                                        });

                                try {
                                    alertDialog.show();
                                }
                                catch (Exception e){
                                    e.printStackTrace();
                                }

                                alertDialog.setCancelable(false);

                                alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                    @Override
                                    public void onDismiss(DialogInterface dialogInterface) {
                                        finish();
                                    }
                                });
                            }

                            // The adapter was built on animes, so refreshing it shows the items
                            // added above.
                            recyclerView.getAdapter().notifyDataSetChanged();
                            recyclerView.invalidate();
                            progressBar.setVisibility(View.GONE);
                        }


                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                        // A failed request hides the loader and shows a server error dialog that,
                        // like the no-results one, finishes the activity when closed.
                        progressBar.setVisibility(View.GONE);

                        AlertDialog alertDialog = new AlertDialog.Builder(SearchResultActivtyAnime.this).create();
                        alertDialog.setTitle(getString(R.string.server_error_label));
                        alertDialog.setIcon(R.drawable.ic_action_sentiment_very_dissatisfied);
                        alertDialog.setMessage(getString(R.string.server_error_occcured));
                        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, getString(R.string.ok_label),
                                new android.content.DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        finish();
                                    }
                                });

                        try {
                            alertDialog.show();
                        }
                        catch (Exception e){
                            e.printStackTrace();
                        }

                        alertDialog.setCancelable(false);

                        alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialogInterface) {
                                finish();
                            }
                        });
                    }
                });

        // Volley waits App.timeoutMs, retries once, and with a backoff multiplier of 1 doubles the
        // timeout for the retry: 10000 ms gives 10 s, then 20 s.
        jsonArrayRequest.setRetryPolicy(new DefaultRetryPolicy(App.timeoutMs,
                1,
                1));

        // The request is queued under the tag "MOVIES_SEARCH".
        App.getInstance().addToRequestQueue(jsonArrayRequest, "MOVIES_SEARCH");
    }



    @Override
    public void onPause() {
        // Pauses the ad view before the activity pauses.
        if (adView != null) {
            adView.pause();
        }
        super.onPause();
    }

    /** Called when returning to the activity */
    @Override
    public void onResume() {
        super.onResume();
        if (adView != null) {
            adView.resume();
        }
    }

    /** Called before the activity is destroyed */
    @Override
    public void onDestroy() {
        // Releases the ad view before the activity is torn down.
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();
    }


    public void openAnimeDetail(Anime anime, View shared) {
        Intent i = new Intent(SearchResultActivtyAnime.this, AnimeDetailActivity.class);

        i.putExtra("anime", anime);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The poster view passed as shared animates into the detail screen under the transition
        // name poster_image, which the target view must also carry.
        ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(this, shared, "poster_image");
        ActivityCompat.startActivity(this, i, options.toBundle());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }

        // Returns true for every item, so items other than up are consumed without any action.
        return true;
    }
}
