/*
 * Shows the results of a text search, passed as the "query" Intent extra, as a grid of movie
 * covers. onCreate sets up the banner ad, the adapter over the shared movies list and a grid sized
 * from the screen width, then calls loadSearchResults. That method builds a search URL from the
 * query and the chosen server and queues a Volley JSON array request. Its response handler turns
 * each object into a Movie and appends it to the list before notifying the adapter. An empty
 * result or a request error shows a dialog whose OK button finishes the activity, and clicking a
 * movie opens SearchResultsAllServers with its title.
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
import android.widget.ProgressBar;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.mitavex.freeiptv.App;
import com.mitavex.freeiptv.R;
import com.mitavex.freeiptv.adapters.MoviesAdapter;
import com.mitavex.freeiptv.listeners.MovieClickListener;
import com.mitavex.freeiptv.models.Movie;
import com.malinskiy.superrecyclerview.SuperRecyclerView;
import com.tuyenmonkey.mkloader.MKLoader;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class SearchResultsActivityOld extends AppCompatActivity implements MovieClickListener {

    /**
     * The tag is built from App's simple name, not from this class's name.
     */
    public static final String TAG = App.class.getSimpleName();
    Toolbar toolbar;
    MKLoader loader;
    ArrayList<Movie> movies;
    MoviesAdapter adapter;
    SuperRecyclerView recyclerView;
    GridLayoutManager layoutManager;
    AdView adView;
    JsonArrayRequest searchRequest;

    /**
     * Default only; loadSearchResults overwrites it from preferences before building any URL.
     */
    String server = "4";
    /**
     * The field stays 100 and is only the value handed to MoviesAdapter; the grid's span count is
     * a separate local computed in onCreate, which shadows this field.
     */
    int columns = 100;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_results);
        adView = (AdView) findViewById(R.id.ad_view);
        AdRequest adRequest = new AdRequest.Builder().build();
        // The banner request is built every time but loaded only when App.fastPlayerLaunch is
        // false.
        if(!App.fastPlayerLaunch){
            adView.loadAd(adRequest);
        }

        // The adapter keeps this same list, so the response handler appends to it in place and
        // then notifies the adapter instead of creating a new list.
        movies = new ArrayList<>();
        adapter = new MoviesAdapter(this.getBaseContext(), movies, this, columns, this);
        recyclerView = (SuperRecyclerView) findViewById(R.id.recyclerview);
        loader = (MKLoader) findViewById(R.id.loader);

        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        float density = getResources().getDisplayMetrics().density;
        float dpWidth = outMetrics.widthPixels / density;
        // Width in dp divided by 120 and rounded: 1080 px at density 3.0 gives 360 dp and 3
        // columns, while the large-cover setting below divides by 180 and gives 2.
        int columns = Math.round(dpWidth / 120);
        // The preference key is spelled as it is stored, so renaming it here would stop reading
        // the saved setting.
        boolean show_large_covers = App.getInstance().prefs.getBoolean("prefs_show_big_cobers", false);
        if(show_large_covers){
            columns = Math.round(dpWidth / 180);
        }
        layoutManager = new GridLayoutManager(this, columns);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

        // The toolbar title below shows this raw extra; only the copy passed to loadSearchResults
        // is cleaned and encoded.
        String query = getIntent().getStringExtra("query");

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("Results for \"" + query + "\"");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        loadSearchResults(query);
    }

    /**
     * Builds the search URL and queues one request; results arrive asynchronously in the listener,
     * which fills the movies list and ends the loader.
     */
    void loadSearchResults(String query) {
        // Apostrophes are removed and spaces become "%20" before URL encoding, so the '%' is
        // encoded again: "star wars" becomes "star%20wars" and then "star%2520wars".
        query = query.replace("'", "");
        query = query.replace(" ", "%20");
        loader.setVisibility(ProgressBar.VISIBLE);

        try {
            // UTF-8 is a charset every Java platform must support, so the catch leaves the query
            // unencoded only in theory.
            query = URLEncoder.encode(query, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // The "server" preference wins; if it is absent the "default_server" preference is used,
        // and "4" if neither is set.
        server = App.getInstance().prefs.getString("server", App.getInstance().prefs.getString("default_server", "4"));
        String url = App.apiBaseUrl2 + "/api_v2/code/v2/movie_search_v4a.php?server=" + server + "&q=" + query;
        // The freeflix path reads the raw extra, not the cleaned and encoded query. A suffix of
        // "1" selects server 5, "2" selects server 10, and any other suffix keeps the URL built
        // above. The query text in these URLs is URL-encoded from the raw extra.
        if(getIntent().getStringExtra("query").contains("freeflix")){
            try{
                String freeflix_query = getIntent().getStringExtra("query");
                // For "matrixfreeflix2" the split gives ["matrix", "2"], so the query becomes
                // "matrix" and the server 10.
                query = URLEncoder.encode(freeflix_query.split("freeflix")[0], "UTF-8");
                // This local shadows the field and holds the text after the marker.
                String server = freeflix_query.split("freeflix")[1];
                if(server.equals("1")){
                    url = App.apiBaseUrl2 + "/api_v2/code/v2/movie_search_v4a.php?server=" + 5 + "&q=" + query;
                }
                else if(server.equals("2")){
                    url = App.apiBaseUrl2 + "/api_v2/code/v2/movie_search_v4a.php?server=" + 10 + "&q=" + query;
                }
            }
            catch(Exception e){
                e.printStackTrace();
                query.replace("freeflix1", "");
                query.replace("freeflix2", "");
                query.replace("freeflix", "");
                // Here server is the field set from preferences, since the try block's local is
                // out of scope. For "matrixfreeflix" the split drops the trailing empty piece,
                // index 1 throws, and query already holds the encoded "matrix".
                url = App.apiBaseUrl2 + "/api_v2/code/v2/movie_search_v4a.php?server=" + server + "&q=" + query;
            }
        }
        // Any spaces left in the final URL are turned into "%20" once more before sending.
        JsonArrayRequest jsonArrayRequest = new JsonArrayRequest(Request.Method.GET,
                url.replace(" ", "%20"), null,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        for (int i = 0; i < response.length(); i++) {
                            // Every getString below throws when its key is missing, and the outer
                            // catch drops that one element silently, so a partial object never
                            // reaches the list.
                            try {
                                JSONObject video = response.getJSONObject(i);
                                Movie m = new Movie();
                                m.setServer(video.getString("server"));
                                // Runs right after the server is set and before the other fields
                                // are filled.
                                m.initFromServer();
                                m.setTitle(video.getString("title").replace("\\", "").replace("(Trailer)", "")); // Parsing json
                                // For cafemovie the "url_android" value is kept only if it
                                // contains ">>"; otherwise the plain "url" replaces it.
                                if(m.getServer().equals("cafemovie")){
                                    m.setUrl(video.getString("url_android"));
                                    if(!m.getUrl().contains(">>")){m.setUrl(video.getString("url"));}
                                }
                                else{
                                    m.setUrl(video.getString("url"));
                                }
                                m.setCast(video.getString("cast"));
                                m.setInfoUrl(video.getString("info_url"));
                                m.setImgUrl(video.getString("img_url"));
                                m.setId(video.getString("id"));
                                m.setQuality(video.getString("quality"));
                                m.setRating(video.getString("rating"));
                                m.setPlot(video.getString("plot"));
                                // The "nsfk" key is optional: when missing the exception is only
                                // logged and the flag keeps its default; only the exact value "1"
                                // sets it.
                                try{
                                    String nsfk = video.getString("nsfk").trim();
                                    if(nsfk.equals("1")){
                                        m.setNsfk(true);
                                    }
                                }
                                catch(Exception e){
                                    e.printStackTrace();
                                }


                                if(m.getServer().equals("solar_st_series")){
                                    String title = m.getTitle();
                                    // Trace for "Show 3 (nnnn)": the last six characters are cut
                                    // to give "Show 3". Its last token "3" has one or two
                                    // characters, so " 3" in the full title becomes "(Season 3)",
                                    // giving "Show(Season 3) (nnnn)". "Show (nnnn)" becomes
                                    // "Show(Season 1)".
                                    if(title.endsWith(")") && !title.contains("Season")){ // drop the trailing year and turn a trailing number into a season
                                        String title_no_year = title.substring(0, title.length() - 6);
                                        String [] split_week = title_no_year.split(" ");
                                        String week = "";
                                        // A one- or two-character last word is taken as the season
                                        // number; every occurrence of " " plus that word in the
                                        // title is replaced.
                                        if(split_week[split_week.length-1].length() == 1 || split_week[split_week.length-1].length() == 2){
                                            week = split_week[split_week.length-1];
                                            m.setTitle(m.getTitle().replace(" " + week, "(Season " + week + ")").trim());
                                        }
                                        else{
                                            m.setTitle(title_no_year + "(Season 1)");
                                        }

                                    }
                                }

                                // Image URLs are rewritten per server after the title fix: most
                                // prefix a relative name with App.baseUrl and a folder,
                                // xmovies_series builds the name from the id, and the rest keep
                                // the value as given.
                                if(m.getServer().equals("xmovies_new") || m.getServer().equals("xseries_new")){
                                    m.setImgUrl(m.getImgUrl());
                                }
                                else if(m.getServer().equals("fmovies_io")){
                                    m.setImgUrl(App.baseUrl + "/images22/" + m.getImgUrl());
                                }
                                else if(m.getServer().equals("fmovies_series_io")){
                                    m.setImgUrl(App.baseUrl + "/images22/" + m.getImgUrl());
                                }
                                else if(m.getServer().equals("xmovies_series")){
                                    m.setImgUrl(App.baseUrl + "/images_new/series_xmovies/" + m.getId() + ".jpg");
                                }
                                else if(m.getServer().equals("gomovies")){
                                    m.setImgUrl(App.baseUrl + "/images_new/gomovies/" + m.getImgUrl());
                                }
                                else if(m.getServer().equals("goseries")){
                                    m.setImgUrl(App.baseUrl + "/images_new/goseries/" + m.getImgUrl());
                                }
                                else if(m.getServer().equals("solar_movies")){
                                    m.setImgUrl(App.baseUrl + "/images_new/solar_movies/" + m.getImgUrl());
                                }
                                else if(m.getServer().equals("solar_series")){
                                    m.setImgUrl(App.baseUrl + "/images_new/solar_series/" + m.getImgUrl());
                                }
                                else if(m.getServer().equals("solar_st_movies")){
                                    m.setImgUrl(App.baseUrl + "/images22/" + m.getImgUrl());
                                }
                                else if(m.getServer().equals("solar_st_series")){
                                    m.setImgUrl(App.baseUrl + "/images22/" + m.getImgUrl());
                                }
                                else if(m.getServer().equals("yes_movies")){
                                    m.setImgUrl(App.baseUrl + "/images22/" + m.getImgUrl());
                                }
                                else if(m.getServer().equals("yes_series")){
                                    m.setImgUrl(App.baseUrl + "/images22/" + m.getImgUrl());
                                }
                                else if(m.getServer().equals("is_movies")){
                                    m.setImgUrl(m.getImgUrl());
                                    // For the is_ servers the cast is replaced by a value the
                                    // Movie derives itself.
                                    m.setCast(m.getMovieCast());
                                }
                                else if(m.getServer().equals("is_series")){
                                    m.setImgUrl(m.getImgUrl());
                                    m.setCast(m.getSeriesCast());
                                }
                                else if(m.getServer().equals("mv_movies")){
                                    m.setImgUrl(App.baseUrl + "/images_new/mv_movies/" + m.getImgUrl());
                                }
                                else if(m.getServer().equals("mv_series")){
                                    m.setImgUrl(App.baseUrl + "/images_new/mv_series/" + m.getImgUrl());
                                }
                                else if(m.getServer().equals("se_fmovies") || m.getServer().equals("se_fseries")){
                                    try{
                                        // Keeps the text after the last "url=" in the raw value:
                                        // "a?url=b" gives "b", and a value without "url=" is kept
                                        // whole.
                                        String [] img_url = video.getString("img_url").split("url=");
                                        m.setImgUrl(img_url[img_url.length-1]);
                                    }
                                    catch (Exception ee){ee.printStackTrace();}
                                }
                                else if(m.getServer().equals("solar_movies_2")){
                                    m.setImgUrl(App.baseUrl + "/images_new/solar_movies_3/" + m.getImgUrl());
                                }

                                // Called only after every field, image URL and title change is in
                                // place.
                                m.finishSetup();
                                // With parental control on, movies flagged nsfk are left out, so a
                                // search can come back empty even though the server returned
                                // items.
                                if (!App.getInstance().prefs.getBoolean("parental_control", false)) {movies.add(m);}
                                else{if (!m.isNsfk()) {movies.add(m);}}

                            } catch (Exception e) {
                            }
                        }
                        // Counted after the whole array is parsed, so a response whose every
                        // element failed to parse or was filtered out also takes the dialog path.
                        if(movies.size() ==  0){
                            AlertDialog no_answer_dialog = new AlertDialog.Builder(SearchResultsActivityOld.this).create();
                            no_answer_dialog.setTitle(getString(R.string.no_result_mess));
                            no_answer_dialog.setMessage(getString(R.string.go_back_check_query_mess));
                            no_answer_dialog.setButton(AlertDialog.BUTTON_NEUTRAL, getString(R.string.ok_label), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    finish();
                                }
                            });
                            // A failure to display is only logged; the cancelable flag and dismiss
                            // listener are set after the call.
                            try {no_answer_dialog.show();} catch (Exception e) {e.printStackTrace();}
                            no_answer_dialog.setCancelable(false);
                            // Any dismissal closes the activity, so the screen is never left open
                            // without results.
                            no_answer_dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                public void onDismiss(DialogInterface dialog) {
                                    finish();
                                }
                            });
                        }
                        else{
                            // The list was changed in place, so the adapter must be told before
                            // the loader is hidden.
                            recyclerView.getAdapter().notifyDataSetChanged();
                            recyclerView.invalidate();
                            loader.setVisibility(ProgressBar.GONE);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Unlike the empty-result dialog this one stays cancelable and has no dismiss
                // listener, so only its OK button finishes the activity.
                AlertDialog no_answer_dialog = new AlertDialog.Builder(SearchResultsActivityOld.this).create();
                no_answer_dialog.setTitle(getString(R.string.no_result_mess) + " for: \"" + getIntent().getStringExtra("query") + "\"");
                no_answer_dialog.setMessage(getString(R.string.go_back_check_query_mess));
                no_answer_dialog.setButton(AlertDialog.BUTTON_NEUTRAL, getString(R.string.ok_label), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        finish();
                    }
                });
                try {no_answer_dialog.show();} catch (Exception e) {e.printStackTrace();}
            }
        });

// Add the request to the RequestQueue.
        searchRequest = jsonArrayRequest;
        // The request is kept in searchRequest so onDestroy can cancel it; "MOVIES_SEARCH" is the
        // tag it is queued under.
        App.getInstance().addToRequestQueue(jsonArrayRequest, "MOVIES_SEARCH");
    }




    @Override
    public void onPause() {
        // The ad is paused before the activity itself pauses and resumed only after
        // super.onResume.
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
        // Cancelling keeps Volley from delivering the response or error to listeners that would
        // touch views and show dialogs after the activity is gone.
        if (searchRequest != null) {
            searchRequest.cancel();
        }
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();
    }


    @Override
    public void onMovieClick(Movie m) {
        // Starts a new search across all servers using this movie's title, image URL and year,
        // with an empty server extra.
        Intent details = new Intent(this, SearchResultsAllServers.class);
        details.putExtra("query", m.getTitle());
        details.putExtra("img_url", m.getImgUrl());
        details.putExtra("server", "");
        details.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        details.putExtra("year", m.year);
        startActivity(details);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the toolbar's up arrow is handled, by finishing; true is returned for every item,
        // including unhandled ones.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;

            default:
                break;
        }
        return true;
    }

}
