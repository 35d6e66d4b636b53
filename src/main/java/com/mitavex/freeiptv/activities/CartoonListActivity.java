/*
 * Shows a paged grid of cartoons fetched as JSON from the app's API. It also has a search box that
 * offers live suggestions and opens a results screen, plus banner and interstitial ads. onCreate
 * sizes the grid from the screen width, binds the adapter to the cartoons list and requests page 0
 * through loadPage. The recycler's more-listener then bumps currentPage and calls loadNextPage,
 * and both loaders append parsed rows to that same list before notifying the adapter. Filter
 * values are read from the app prefs on every request, so a change applies to the next page or
 * after reload(). Leaving the screen takes two back presses within two seconds.
 */
package com.mitavex.freeiptv.activities;

import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.StringRequest;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.mitavex.freeiptv.App;
import com.mitavex.freeiptv.R;
import com.mitavex.freeiptv.adapters.CartoonAdapter;
import com.mitavex.freeiptv.dialogs.FilterDialogFragment;
import com.mitavex.freeiptv.materialsearchview.MaterialSearchView;
import com.mitavex.freeiptv.models.Cartoon;
import com.malinskiy.superrecyclerview.OnMoreListener;
import com.malinskiy.superrecyclerview.SuperRecyclerView;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

public class CartoonListActivity extends AppCompatActivity {
    /**
     * Backing list shared with the adapter. Page responses only ever append to it, so items follow
     * the order in which responses arrive.
     */
    ArrayList<Cartoon> cartoons;
    CartoonAdapter adapter;
    SuperRecyclerView recyclerView;
    /**
     * Zero-based page index. It is incremented before each loadNextPage call and only goes back to
     * 0 when the activity is recreated.
     */
    int currentPage = 0;
    GridLayoutManager layoutManager;
    Toolbar toolbar;
    MaterialSearchView searchView;
    /**
     * Set by the first back press and cleared by a delayed handler two seconds later; a second
     * press while it is true exits.
     */
    boolean exitPending = false;
    InterstitialAd interstitialAd;
    int imageSize = 200;
    private AdView adView;
    int thumbSize = 100;
    /**
     * The latest text sent for suggestions. A suggestion reply for any other text is discarded, so
     * only the newest query fills the list.
     */
    String lastSuggestionQuery;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_animes_list);

        // Ads are initialised with the app id before any banner or interstitial is requested.
        MobileAds.initialize(this, getResources().getString(R.string.admob_app_id));
        adView = (AdView) findViewById(R.id.ad_view);

        searchView = (MaterialSearchView) findViewById(R.id.search_view);
        searchView.setOnQueryTextListener(new MaterialSearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {

                // A null or empty query opens nothing; any non-empty text is passed as the "query"
                // extra to the results screen.
                if (query != null && query.length() >= 1) {
                    Intent intent = new Intent(CartoonListActivity.this, SearchResultActivtyCartoon.class);
                    intent.putExtra("query", query);
                    startActivity(intent);
                }

                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {

                // Suggestions are fetched only from two characters up, and each keystroke sends a
                // new request; stale replies are filtered by lastSuggestionQuery.
                if (newText.length() > 1) {
                    loadSuggestions(getBaseContext(), newText);
                }

                return false;
            }
        });

        searchView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Tapping a suggestion behaves exactly like submitting that text.
                String query = searchView.getSuggestionAtPosition(i);

                if (query != null && query.length() >= 1) {
                    Intent intent = new Intent(CartoonListActivity.this, SearchResultActivtyCartoon.class);
                    intent.putExtra("query", query);
                    startActivity(intent);
                }
            }
        });

        AdRequest adRequest = new AdRequest.Builder().build();
        // When App.fastPlayerLaunch is true the banner view stays but no ad is requested.
        if (!App.fastPlayerLaunch) {
            adView.loadAd(adRequest);
        }
        recyclerView = (SuperRecyclerView) findViewById(R.id.recyclerview);
        // custom toolbar
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(getString(R.string.cartoon_label));

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);


        searchView = (MaterialSearchView) findViewById(R.id.search_view);
        searchView.adjustTintAlpha(0.0F);

        // The list is created before the adapter so that the adapter and both page loaders share
        // one instance.
        cartoons = new ArrayList<>();
        adapter = new CartoonAdapter(getBaseContext(), cartoons, this, imageSize);
        recyclerView = (SuperRecyclerView) findViewById(R.id.recyclerview);

        // one grid column per 120dp of screen width (180dp with big covers)
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float density = getResources().getDisplayMetrics().density;
        float dpWidth = outMetrics.widthPixels / density;
        // Example: a 411dp-wide screen gives round(411/120) = round(3.43) = 3 columns, and with
        // big covers round(411/180) = round(2.28) = 2.
        int columns = Math.round(dpWidth / 120);
        boolean showBigImage = App.getInstance().prefs.getBoolean("prefs_show_big_cobers", false);

        if (showBigImage) {
            columns = Math.round(dpWidth / 180);
        }
        layoutManager = new GridLayoutManager(this, columns);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

        // The page counter advances before the request, so each more-event asks for the next page
        // number whatever happened to the previous request.
        recyclerView.setupMoreListener(new OnMoreListener() {
            @Override
            public void onMoreAsked(int numberOfItems, int numberBeforeMore, int currentItemPos) {

                currentPage++;
                loadNextPage(currentPage);
            }
        }, 10);
        recyclerView.requestFocus();

        // The first page is loaded through loadPage; later pages go through loadNextPage.
        loadPage(currentPage);

        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getResources().getString(R.string.admob_intersticial_ad));
        // Reloading on close keeps a fresh interstitial ready for the next show in onResume or
        // onBackPressed.
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                showInterstitialAd();
            }
        });
        // Preloads the first interstitial; it is only displayed later, never here.
        showInterstitialAd();


    }

    /**
     * Builds a suggest URL with the encoded query and sends it on the app's request queue. On
     * reply, element 1 of the parsed array holds rows whose first item is a suggestion string, and
     * these replace the search view's list. An encoding failure returns before any request;
     * network and parse errors are swallowed, leaving the previous suggestions shown.
     */
    private void loadSuggestions(final Context context, final String query) {
        // fetching search suggestions
        final List<String> suggestions = new ArrayList<>();
        // Recorded before the request is sent so that a reply for older text can be recognised
        // when it arrives.
        lastSuggestionQuery = query;

        String url;
        try {
            url = "http://suggestqueries.google.com/complete/search?client=youtube&ds=yt&q="
                    + URLEncoder.encode(query, "UTF-8");
        } catch (Exception e) {
            return;
        }

        StringRequest stringRequest = new StringRequest(com.android.volley.Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // Example: typing "tom" then "toms" sends two requests; if the "tom" reply
                        // arrives last it is dropped here because lastSuggestionQuery is "toms".
                        if (!query.equals(lastSuggestionQuery)) {
                            return;
                        }
                        try {
                            // strip the JSONP wrapper around the array
                            String json = response.substring(19, response.length() - 1);
                            JSONArray array = new JSONArray(json);
                            JSONArray suggestionArray = (JSONArray) array.get(1);
                            for (int i = 0; i < suggestionArray.length(); i++) {
                                JSONArray row = (JSONArray) suggestionArray.get(i);
                                String suggestion = row.get(0).toString();
                                suggestions.add(suggestion);
                            }
                            // Clearing before adding makes the list show only this query's
                            // suggestions, not an accumulation.
                            searchView.clearSuggestions();
                            searchView.addSuggestions(suggestions);

                        } catch (Exception e) {

                        }
                    }


                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {

            }
        });

        App.getInstance().addToRequestQueue(stringRequest, "MOVIES_App_Update_version");

    }

    /**
     * recreate() reruns onCreate, so the list restarts empty at page 0 using the current filter
     * prefs.
     */
    public void reload() {
        recreate();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.anime_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();


        if (id == R.id.action_search) {
            searchView.openSearch();

        } else if (id == android.R.id.home) {
            finish();

        } else if (id == R.id.action_filter) {

            FragmentManager fm = getFragmentManager();
            // The dialog receives this activity. Its show call is guarded because a DialogFragment
            // throws IllegalStateException if shown after the activity state has been saved.
            FilterDialogFragment dialog = FilterDialogFragment.newInstance(false, this);
            try {
                dialog.show(fm, "");
            } catch (Exception e) {
                e.printStackTrace();
            }

        } else if (id == R.id.action_favorites_anime) {
            Intent intent = new Intent(this, CartoonsFavoritesAcvivity.class);
            startActivity(intent);

        } else if (id == R.id.action_history_anime) {
            Intent intent = new Intent(this, CartoonHistoryActivity.class);
            startActivity(intent);
        }

        // Every item, handled or not, still reaches the superclass.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Fetches one page with the saved genre, year and sort filters and appends its rows. Example:
     * genre "All", year "2010", page 2 and sort "popular" give
     * "...get_cartoons.php?&genre=&year=2010&page=2&sort_by=popular". "All" becomes an empty
     * value, and the sort defaults to "popular" when unset.
     */
    void loadNextPage(int toPage) {
        String genre = App.getInstance().prefs.getString("genre_cartoon", "");
        String year = App.getInstance().prefs.getString("year_cartoon", "");
        String sort_by = App.getInstance().prefs.getString("pref_filter_sort_cartoon", "popular");
        if (genre.equals("All")) {
            genre = "";
        }
        if (year.equals("All")) {
            year = "";
        }

        String url = App.apiBaseUrl2 + "/api_v2/code/main/get_cartoons.php?&genre=" + genre + "&year=" + year + "&page=" + toPage + "&sort_by=" + sort_by;

        JsonArrayRequest jsonArrayRequest = new JsonArrayRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        // A reply whose JSON text is under 100 characters is treated as empty and
                        // nothing is added; for example "[]" has length 2.
                        if (response.toString().length() >= 100) {
                            for (int i = 0; i < response.length(); i++) {
                                // Each row is parsed on its own. A row missing any key throws and
                                // is skipped, while the other rows are still added.
                                try {
                                    JSONObject row = response.getJSONObject(i);
                                    Cartoon anime = new Cartoon();
                                    anime.title = row.getString("title");
                                    anime.url = row.getString("url");
                                    anime.season = row.getString("season");
                                    // The plot edits run in order, each applied to the result of
                                    // the one before.
                                    anime.plot = row.getString("plot").replace("cartoon8.tv", "Free IPTV");
                                    anime.plot = anime.plot.replace("Cartoon8 at", "");
                                    anime.plot = anime.plot.replace("online for free", "");
                                    anime.plot = anime.plot.replace("click to play icon", "pick an Episode");
                                    anime.plot = anime.plot.replace("for watching", "to watch");
                                    anime.year = row.getString("year");
                                    anime.genres = row.getString("genres");
                                    anime.server = row.getString("server");
                                    anime.imageUrl = row.getString("img_url");
                                    cartoons.add(anime);
                                } catch (Exception e) {

                                }
                            }
                            // The adapter is notified once, after the whole page has been
                            // appended.
                            recyclerView.getAdapter().notifyDataSetChanged();
                            recyclerView.invalidate();
                        }
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {

                // Any request failure, including a timeout after retries, shows this snackbar
                // anchored on the layout's activity_player view.
                Snackbar snackbar = Snackbar
                        .make(findViewById(R.id.activity_player), getString(R.string.no_more_content_error_server), Snackbar.LENGTH_LONG);
                snackbar.show();

            }
        });

        // Uses App.timeoutMs per attempt with Volley's default retry count and backoff multiplier.
        jsonArrayRequest.setRetryPolicy(new DefaultRetryPolicy(App.timeoutMs,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // Adding request to request queue

        App.getInstance().addToRequestQueue(jsonArrayRequest, "MOVIES_SEARCH");
    }

    /**
     * Issues the same request and parsing as loadNextPage, assigning the fields in a different
     * order with the same result; onCreate uses it for the first page.
     */
    void loadPage(int toPage) {
        String genre = App.getInstance().prefs.getString("genre_cartoon", "");
        String year = App.getInstance().prefs.getString("year_cartoon", "");
        String sort_by = App.getInstance().prefs.getString("pref_filter_sort_cartoon", "popular");
        if (genre.equals("All")) {
            genre = "";
        }
        if (year.equals("All")) {
            year = "";
        }

        String url = App.apiBaseUrl2 + "/api_v2/code/main/get_cartoons.php?&genre=" + genre + "&year=" + year + "&page=" + toPage + "&sort_by=" + sort_by;

        JsonArrayRequest jsonArrayRequest = new JsonArrayRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        if (response.toString().length() >= 100) {
                            for (int i = 0; i < response.length(); i++) {
                                try {
                                    JSONObject row = response.getJSONObject(i);
                                    Cartoon anime = new Cartoon();
                                    anime.title = row.getString("title");
                                    anime.year = row.getString("year");
                                    anime.season = row.getString("season");
                                    anime.url = row.getString("url");
                                    anime.server = row.getString("server");
                                    anime.imageUrl = row.getString("img_url");
                                    anime.genres = row.getString("genres");
                                    anime.plot = row.getString("plot").replace("cartoon8.tv", "Free IPTV");
                                    anime.plot = anime.plot.replace("Cartoon8 at", "");
                                    anime.plot = anime.plot.replace("online for free", "");
                                    anime.plot = anime.plot.replace("click to play icon", "pick an Episode");
                                    anime.plot = anime.plot.replace("for watching", "to watch");
                                    cartoons.add(anime);
                                } catch (Exception e) {

                                }
                            }
                            recyclerView.getAdapter().notifyDataSetChanged();
                            recyclerView.invalidate();

                        }
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {

                Snackbar snackbar = Snackbar
                        .make(findViewById(R.id.activity_player), getString(R.string.no_more_content_error_server), Snackbar.LENGTH_LONG);
                snackbar.show();

            }
        });

        jsonArrayRequest.setRetryPolicy(new DefaultRetryPolicy(App.timeoutMs,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // Adding request to request queue

        App.getInstance().addToRequestQueue(jsonArrayRequest, "MOVIES_SEARCH");
    }


    /**
     * Only loads the next interstitial, and skips even that when fastPlayerLaunch is set;
     * displaying it happens in onResume or onBackPressed.
     */
    private void showInterstitialAd() {

        if (!App.fastPlayerLaunch) {
            AdRequest adRequest = new AdRequest.Builder().build();
            interstitialAd.loadAd(adRequest);
        }
    }

    /**
     * Each return to this screen closes and clears the search box. When interstitialAd.isLoaded() is
     * true, an ad is shown only if a random draw in [0, App.maxDownloads) hits 1, about 1 in 10
     * when maxDownloads is 10, and never when it is 1 or less. Otherwise a new ad is loaded.
     */
    @Override
    public void onResume() {

        if (adView != null) {
            adView.resume();
        }
        if (searchView != null) {
            searchView.clearAll();
            searchView.closeSearch();
        }

        Random rand = new Random();
        // Random.nextInt throws IllegalArgumentException when App.maxDownloads is 0 or negative;
        // the catch then prints it, and neither a show nor a load happens.
        try {
            int randomNum = rand.nextInt(App.maxDownloads);
            if (interstitialAd.isLoaded()) {
                if (randomNum == 1 && !App.fastPlayerLaunch) {
                    interstitialAd.show();
                }
            } else {
                showInterstitialAd();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        super.onResume();
    }

    @Override
    public void onPause() {
        if (adView != null) {
            adView.pause();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // While the search box is open, back only closes it and does not count toward the
        // two-press exit.
        if (searchView.isOpen()) {
            searchView.closeSearch();
        } else {

            if (exitPending) {
                // Finishes the activity first, then may show a loaded interstitial with the same
                // 1-in-maxDownloads draw used in onResume.
                super.onBackPressed();
                Random rand = new Random();
                int randomNum = rand.nextInt(App.maxDownloads);
                if (interstitialAd.isLoaded() && randomNum == 1 && !App.fastPlayerLaunch) {
                    interstitialAd.show();
                }
            } else {
                exitPending = true;
                Toast.makeText(this, R.string.press_back_to_exit_mess, Toast.LENGTH_SHORT).show();
                recyclerView.clearFocus();
                toolbar.requestFocus();

                // Resets exitPending after 2000 ms, so a press after that window starts the
                // two-press sequence over.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        exitPending = false;

                    }
                }, 2 * 1000);

            }
        }


    }

    /**
     * Converts the cartoon with toMovie() and sends it as the "movie" extra to the detail screen,
     * started with FLAG_ACTIVITY_NEW_TASK; the view argument is not read.
     */
    public void openCartoonDetail(Cartoon cartoon, View YouTubeThumbnailView) {
        Intent intent = new Intent(this, CartoonDetailActivityNew.class);
        intent.putExtra("movie", cartoon.toMovie());
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        startActivity(intent);

    }


}
