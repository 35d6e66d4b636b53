/*
 * Runs a show search from the "query" extra, lists the results, and opens a details screen for the
 * chosen one, with banner and interstitial ads around it. fetchResults sends one GET request
 * through the app's Volley queue. It turns each JSON object into a Wwe, adds it to results and
 * refreshes the shared resultsAdapter. An empty or failed response shows a dialog that closes the
 * screen. openDetails takes a Wwe, records it in history and starts WWEDetailsActivity with its
 * url, poster and title. Ads are requested only when App.fastPlayerLaunch is false, and the
 * interstitial reloads each time it is closed.
 */
package com.mitavex.freeiptv.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.widget.ProgressBar;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.mitavex.freeiptv.App;
import com.mitavex.freeiptv.R;
import com.mitavex.freeiptv.adapters.WweAdapter;
import com.mitavex.freeiptv.models.Wwe;
import com.malinskiy.superrecyclerview.SuperRecyclerView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WWESearchActivity extends AppCompatActivity {

    ProgressBar loader;
    Toolbar toolbar;

    WweAdapter resultsAdapter;
    SuperRecyclerView recyclerView;

    /**
     * resultsAdapter is built over this same list, so additions show after notifyDataSetChanged.
     */
    ArrayList<Wwe> results;
    InterstitialAd interstitialAd;

    private AdView adView;

    int pageNumber = 1;
    boolean pending = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wwe);

        // Ads are initialized with the app id before any banner or interstitial request below.
        MobileAds.initialize(this, getResources().getString(R.string.admob_app_id));

        adView = (AdView) findViewById(R.id.ad_view);

        toolbar = (Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle("WWE");
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }



        try {
            adView.setVisibility(View.VISIBLE);
            AdRequest adRequest = new AdRequest.Builder().build();
            // The banner is made visible either way, but a request is sent only when fast player
            // launch is off.
            if(App.fastPlayerLaunch){} else {
                adView.loadAd(adRequest);
            }

        }catch (Exception e){
            e.printStackTrace();
        }

        loader = (ProgressBar)findViewById(R.id.loader);
        results = new ArrayList<>();

        resultsAdapter = new WweAdapter(this, results);

        recyclerView = (SuperRecyclerView)findViewById(R.id.recyclerview);
        recyclerView.requestFocus();
        recyclerView.setAdapter(resultsAdapter);


        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();

        display.getMetrics (metrics);


        float density  = getResources().getDisplayMetrics().density;

        // Screen width in dp is pixels divided by density. For example, 1920 px at density 2.0
        // gives 960 dp.
        float dpHeight = metrics.widthPixels / density;

        int cellWidth = 300;

        // Columns are the dp width over a 300 dp cell, rounded. 960 / 300 = 3.2 gives 3, and 1280
        // / 300 = 4.27 gives 4.
        int widthCount = Math.round(dpHeight / cellWidth);


        // 2 is Configuration.ORIENTATION_LANDSCAPE, so the grid is used only in landscape.
        // Portrait gets a single-column list.
        if(getResources().getConfiguration().orientation == 2){
            GridLayoutManager layoutManager = new GridLayoutManager(this, widthCount);
            recyclerView.setLayoutManager(layoutManager);
        }else{
            LinearLayoutManager layoutManager = new LinearLayoutManager(this);
            recyclerView.setLayoutManager(layoutManager);
        }



        // The search starts before the interstitial is set up; fetchResults does not touch
        // interstitialAd.
        fetchResults();

        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getResources().getString(R.string.admob_intersticial_ad));
        // Closing a shown interstitial loads the next one, so one is ready for a later back press.
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                loadInterstitial();
            }
        });

        loadInterstitial();

    }


    private void loadInterstitial() {
        // With fast player launch on, no interstitial is ever requested, so isLoaded stays false
        // and onBackPressed never shows one.
        if(App.fastPlayerLaunch){}
        else{
            AdRequest adRequest = new AdRequest.Builder().build();
            interstitialAd.loadAd(adRequest);
        }
    }


    public void openDetails(Wwe wwe){

        // Records the pick in the app history before leaving this screen.
        App.getInstance().wweHistory.addWwe(wwe);

        // The extras url, poster and title are the ones WWEDetailsActivity reads in its onCreate.
        Intent directLink = new Intent(this, WWEDetailsActivity.class);
        directLink.putExtra("url", wwe.url);
        directLink.putExtra("poster", wwe.imageUrl);
        directLink.putExtra("title", wwe.title);
        directLink.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(directLink);
    }


    void fetchResults(){

        loader.setVisibility(View.VISIBLE);


        // The query extra must be present, since trim is called on it directly. Apostrophes are
        // dropped and the rest is URL-encoded, so "it's a test" is sent as its+a+test.
        String query = getIntent().getStringExtra("query").trim().replace("'", "");

        try {
            // Every Java platform supports UTF-8, so this catch is not expected to run; if it did,
            // the unencoded query would be sent.
            query = URLEncoder.encode(query, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        String feedURL = App.apiBaseUrl2 + "/api_v2/code/main/wwe_search.php?q=" + query;

        // The endpoint must answer with a JSON array. Volley delivers both listeners on the main
        // thread, so they update views directly.
        JsonArrayRequest request = new JsonArrayRequest(Request.Method.GET, feedURL, null,

                new Response.Listener<JSONArray>() {


                    @Override
                    public void onResponse(JSONArray response) {


                        // Each element needs title, url and info_url. An element with a missing
                        // key or of the wrong type is logged and skipped, and the rest are kept.
                        for(int s=0; s < response.length(); s++){
                            try {

                                JSONObject resultObject = response.getJSONObject(s);

                                Wwe wwe = new Wwe();

                                wwe.title = resultObject.getString("title");
                                wwe.url = resultObject.getString("url");
                                // info_url fills imageUrl, which openDetails passes on as the
                                // poster.
                                wwe.imageUrl = resultObject.getString("info_url");

                                results.add(wwe);

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        resultsAdapter.notifyDataSetChanged();
                        loader.setVisibility(View.GONE);

                        // Whether the array was empty or every entry failed, no results ends in a
                        // dialog that closes this screen.
                        if(results.size() == 0){
                            AlertDialog alert11 = new AlertDialog.Builder(WWESearchActivity.this).create();
                            alert11.setTitle(getString(R.string.no_result_mess));
                            alert11.setMessage(getString(R.string.go_back_check_query_mess));

                            alert11.setButton(DialogInterface.BUTTON_NEUTRAL, getString(R.string.ok_label),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                            finish();
                                        }
                                    });

                            try {
                                alert11.show();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            // Made non-cancelable after show, so back and outside taps do not
                            // dismiss it. OK dismisses and finishes, and the dismiss listener also
                            // calls finish.
                            alert11.setCancelable(false);

                            alert11.setOnDismissListener(new DialogInterface.OnDismissListener() {

                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    finish();
                                }
                            });
                        }else{
                            // The title shows the query as typed (trimmed only), not the stripped
                            // and encoded form.
                            getSupportActionBar().setTitle("Result for: " + getIntent().getStringExtra("query").trim());
                        }

                    }
                },


                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {

                        // Any network, timeout or parse error gets the same dialog and exit as an
                        // empty result.
                        loader.setVisibility(View.GONE);

                        AlertDialog alert11 = new AlertDialog.Builder(WWESearchActivity.this).create();
                        alert11.setTitle(getString(R.string.no_result_mess));
                        alert11.setMessage(getString(R.string.go_back_check_query_mess));

                        alert11.setButton(DialogInterface.BUTTON_NEUTRAL, getString(R.string.ok_label),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        finish();
                                    }
                                });

                        try {
                            alert11.show();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        alert11.setCancelable(false);

                        alert11.setOnDismissListener(new DialogInterface.OnDismissListener() {

                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                finish();
                            }
                        });

                    }
                }


        );

        // Uses the app's timeout with one retry and a backoff multiplier of 1.0, so the retry
        // waits the same timeout as the first try.
        request.setRetryPolicy(new com.android.volley.DefaultRetryPolicy(App.timeoutMs, 1, 1.0F));
        App.getInstance().addToRequestQueue(request, "MOVIES_WWE");

    }



    @Override
    public void onBackPressed() {
        // super runs first, so the screen is already finishing when the ad is considered.
        super.onBackPressed();

        Random rand = new Random();
        // nextInt gives 0 to maxDownloads - 1, and only 1 shows the ad. With maxDownloads 5 that
        // is a 1 in 5 chance per back press, and with 1 the ad never shows. maxDownloads must be
        // positive or nextInt throws.
        int downloadNumber = rand.nextInt(App.maxDownloads);


        if(interstitialAd.isLoaded()) {
            if(downloadNumber == 1) {
                if(App.fastPlayerLaunch){} else {
                    interstitialAd.show();
                }
            }
        }
    }

}
