/*
 * Shows the episodes of one season of a series and lets the user play or download a source for a
 * chosen episode. Episodes are scraped from the season page: it is loaded in an XWalkView, its
 * HTML is parsed with Jsoup, and a plain HTTP fetch of the same page serves as a fallback. The
 * outcome is posted on the EventBus as RESULT_FMOVIES_EVENT and handled on the main thread.
 * Tapping an episode clears the shared `sources` list, opens a dialog backed by that list, and
 * posts a form request whose JSON reply is turned into VideoSource entries on a background task;
 * EventBus events and debrid resolution add entries to the same list. A chosen source either
 * starts PlayerActivity with the episode list and all sources, goes to an external player, or is
 * downloaded.
 */
package com.mitavex.freeiptv.activities;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.ValueCallback;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bribetra.sdk.BribeTra;
import com.bribetra.sdk.BannerView;
import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.cast.framework.CastButtonFactory;
import com.mitavex.freeiptv.App;
import com.mitavex.freeiptv.R;
import com.mitavex.freeiptv.adapters.VideoSourceAdapter;
import com.mitavex.freeiptv.events.SourceListEvent;
import com.mitavex.freeiptv.events.SourcesEvent;
import com.mitavex.freeiptv.events.SystemEvent;
import com.mitavex.freeiptv.models.Episode;
import com.mitavex.freeiptv.models.Movie;
import com.mitavex.freeiptv.models.VideoSource;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringEscapeUtils;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;
import org.xwalk.core.XWalkResourceClient;
import org.xwalk.core.XWalkView;

public class SeriesActivityISStream extends AppCompatActivity {

    ListView episodeList;
    /**
     * Filled only by parseEpisodes or restored from saved state. Row position p in the list is
     * episode p + 1 everywhere in this class, so the order here must match the page order.
     */
    ArrayList<Episode> episodes = new ArrayList<>();
    Movie movie;
    private ArrayAdapter<Episode> episodeAdapter;
    /**
     * When true, the movie URL is loaded as given; otherwise "/season/<season>" is appended to it
     * before loading.
     */
    boolean fromTvSchedule = false;
    ProgressBar loader;
    Toolbar toolbar;
    TextView lastEpisodeText;
    InterstitialAd interstitialAd;
    LinearLayout episodesLayout;
    Button changeServerButton;
    /**
     * Decides what the change-server button does: close this screen to go back to the all-servers
     * search, or open that search.
     */
    boolean fromAllServers = false;
    /**
     * Row index of the last tapped episode. It starts at -1, so the first tap always takes the
     * fetch path in onItemClick rather than only reopening the dialog.
     */
    int selectedEpisode = -1;

    /**
     * Season index extra from the launching intent. It is part of the preference key that stores
     * the last watched episode.
     */
    String seasonIndex = "";
    boolean hasSelectedEpisode = false;
    ImageView posterView;

    ImageView poster2View;

    XWalkView webView;

    /**
     * Sent to the player as the "cap" extra. It stays empty unless something else assigns it.
     */
    String captionUrl = "";

    /**
     * Shared list of playable sources for the selected episode. It is written on the main thread
     * by fetchSources' onPostExecute, the EventBus handlers and the debrid reply. It backs
     * sourcesAdapter directly, so changes show after notifyDataSetChanged. It is cleared whenever
     * a different episode is tapped.
     */
    ArrayList<VideoSource> sources = new ArrayList<>();

    /**
     * Null until initSourcesView runs from the first showSourcesDialog call. This is why the event
     * handlers wrap notifyDataSetChanged in try/catch.
     */
    public VideoSourceAdapter sourcesAdapter;

    /**
     * Built once on first use and reused for every later episode; only its list contents change.
     */
    AlertDialog sourcesDialog;
    boolean sourcesReady = false;
    /**
     * Read from preferences each time the sources request is sent, then forwarded to the player as
     * the "token" extra.
     */
    String flixToken = "";
    /**
     * Copied onto the movie before it is saved to history, but only when it is longer than 10
     * characters.
     */
    String serverToken = "";


    /**
     * Position of the chosen source in `sources`. The dialog scrolls to it and the player receives
     * it as "index".
     */
    int sourceIndex = 0;
    /**
     * One-based episode number of the selected row; the player gets episodeNumber - 1 as
     * "episode_index".
     */
    int episodeNumber = 0;

    /**
     * Set when selectSource is called with isDirect true. While it is null, the Play and Download
     * buttons only show a toast.
     */
    VideoSource selectedSource;

    /**
     * Once true, the debrid loading header in the sources dialog stays hidden.
     */
    public boolean rdLoaded = false;

    public ImageButton stopButton;
    public View loadingView;
    public RecyclerView sourcesRecycler;
    public LinearLayout rdHeader;

    /**
     * URL last passed to loadEpisodesPage. fetchEpisodeList reuses it for its fallback GET.
     */
    String pageUrl = "";

    private AdView adView;

    /**
     * Posted on the EventBus and handled by onMessageEvent(RESULT_FMOVIES_EVENT). parseEpisodes
     * posts SUCCESS, and onCreate posts it after restoring state.
     */
    public enum RESULT_FMOVIES_EVENT {
        SUCCESS, ERROR, EPISODE_READY, EPISODE_FAILED
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_series_fmovies);

        // Only a fresh launch clears the shared App.episodeList. A recreated activity, for example
        // after rotation, keeps it.
        if (savedInstanceState == null) {
            try {
                App.episodeList.clear();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        changeServerButton = findViewById(R.id.change_server_button_new);

        fromAllServers = getIntent().getBooleanExtra("is_from_all_server_activity", false);
        episodesLayout = findViewById(R.id.linear_layout_episodes);
        lastEpisodeText = findViewById(R.id.last_episode_text);

        // The "movie" extra is required: almost everything below dereferences it without a null
        // check.
        movie = (Movie) getIntent().getSerializableExtra("movie");
        // The show lookup runs only on a fresh launch, so rotation does not repeat it.
        if (savedInstanceState == null) {
            App.searchShowByMovie(movie);
        }
        fromTvSchedule = getIntent().getBooleanExtra("is_tv_schedule", false);
        // The key is the movie URL + "season" + season + "episode" + the season_index extra. For
        // example, URL ".../show", season "2" and index "1" give ".../showseason2episode1".
        // onItemClick writes the tapped episode's title under the same key, and that title is
        // shown here.
        if (!App.getInstance().prefs.getString(movie.getUrl() + "season" + movie.season + "episode" + getIntent().getStringExtra("season_index"), "").equals("")) {
            lastEpisodeText.setText("Last episode you've watched: " + App.getInstance().prefs.getString(movie.getUrl() + "season" + movie.season + "episode" + getIntent().getStringExtra("season_index"), ""));
        }
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // When this screen was opened from the all-servers search, finishing returns there.
        // Otherwise the search is started with this show's poster, server, title and season.
        changeServerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (fromAllServers) {
                    finish();
                } else {
                    Intent intent = new Intent(SeriesActivityISStream.this,
                            SearchResultsAllServersSeries.class);
                    intent.putExtra("img_url", movie.getImageUrl());
                    intent.putExtra("server", movie.getServer());
                    intent.putExtra("query", movie.getTitle());
                    intent.putExtra("season", movie.season);
                    startActivity(intent);
                }
            }
        });
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(movie.getTitle() + " - Season " + movie.season);
            // In landscape the action bar is hidden to leave room for the content.
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                getSupportActionBar().hide();
            }
        }

        // Registered before the episode list is loaded or restored, so the SUCCESS posted below
        // reaches this activity. It is unregistered in onDestroy.
        EventBus.getDefault().register(this);

        loader = findViewById(R.id.loader);
        posterView = findViewById(R.id.poster);
        poster2View = findViewById(R.id.poster2);
        webView = (XWalkView) findViewById(R.id.webview);


        // The banner SDK is set up only when fast player launch is off. The same flag gates every
        // ad call in this class.
        if (!App.fastPlayerLaunch) {
            BribeTra.a("YOUR_BRIBETRA_APP_KEY");
            BribeTra.a_2.a(this);
            BribeTra.Banner.a((BannerView) findViewById(R.id.bannerView));
        }

        // A poster that fails to decode with OutOfMemoryError only leaves the image empty instead
        // of crashing the screen.
        try {
            Picasso.with(this).load(movie.getImageUrl()).fit()
                    .centerCrop().into(posterView);
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        }
        try {
            Picasso.with(this).load(movie.getImageUrl()).fit().centerCrop()
                    .into(poster2View);
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        }
        episodeList = findViewById(R.id.listview);

        // A long press opens episode details. The episode number is taken as row index + 1, so the
        // list must be in episode order.
        episodeList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
                String season = movie.season;
                String ep = (i + 1) + "";
                String poster = movie.getImageUrl();
                Intent intent = new Intent(SeriesActivityISStream.this, EpisodeDetailActivity.class);
                intent.putExtra("season", season);
                intent.putExtra("episode_number", ep);
                intent.putExtra("poster", poster);
                intent.putExtra("imdb", movie.getImdbId());
                startActivity(intent);

                return true;
            }
        });

        episodeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {

                // A second tap on the same row only reopens the dialog with the sources already
                // gathered; it sends no new request.
                if (selectedEpisode == position) {
                    try {
                        showSourcesDialog();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (selectedEpisode != position) {
                    // A different row resets the selection, the debrid flag and the shared list
                    // before the dialog is shown. The dialog therefore opens empty and fills as
                    // fetchSources and the events add entries.
                    selectedEpisode = position;
                    selectedSource = null;
                    rdLoaded = false;
                    sources.clear();
                    showSourcesDialog();
                    hasSelectedEpisode = true;
                    episodeNumber = position + 1;
                    App.getInstance().setWatchingEpisode(movie, (position + 1) + "");
                    // Subtitles are searched only when the captions preference is on (default
                    // true) and the item is a series.
                    if (App.getInstance().prefs.getBoolean("captions", true) && (movie.isSeries() || movie.getServer().equals("is_series"))) {
                        // An IMDb id longer than 3 characters is preferred; otherwise the internal
                        // id is passed to the same search.
                        if (movie.getImdbId() != null && movie.getImdbId().length() > 3) {
                            App.getInstance().searchEpisodeSubtitles(movie.getImdbId(), movie.season, (position + 1) + "", movie.getTitle());
                        } else {
                            App.getInstance().searchEpisodeSubtitles(movie.getId(), movie.season, (position + 1) + "", movie.getTitle());
                        }
                    }

                    // Stores the tapped episode's title under the same key that onCreate reads for
                    // the "Last episode you've watched" text.
                    App.getInstance().prefs.edit().putString(movie.getUrl() + "season" + movie.season + "episode" + getIntent().getStringExtra("season_index"), episodes.get(position).title).apply();
                    fetchSources(episodes.get(position));
                }
            }
        });

        // Ad setup: the banner request is built every time but loaded only when fast player launch
        // is off.
        MobileAds.initialize(this,
                getResources().getString(R.string.admob_app_id));
        adView = findViewById(R.id.ad_view);
        AdRequest adRequest = new AdRequest.Builder().build();
        if (!App.fastPlayerLaunch) {
            adView.loadAd(adRequest);
        }

        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getResources().getString(R.string.admob_intersticial_ad));

        // Each time an interstitial is closed, the next one is loaded, so onResume can show one
        // again later.
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                loadInterstitialAd();
            }
        });
        // The first interstitial is loaded only when the external-player preference is on and fast
        // launch is off.
        if (!App.fastPlayerLaunch && App.getInstance().prefs.getBoolean("change_player", false)) {

            loadInterstitialAd();
        }


        seasonIndex = getIntent().getStringExtra("season_index");
        // On a fresh launch the season page is scraped. With season "3" and fromTvSchedule false,
        // the loaded URL is movie URL + "/season/3".
        if (savedInstanceState == null) {
            if (fromTvSchedule) {
                loadEpisodesPage(movie.getUrl());
            } else {
                loadEpisodesPage(movie.getUrl() + "/season/" + movie.season);
            }

        } else {
            // After recreation the saved episodes are restored and SUCCESS is posted. The list
            // adapter is then built through the same handler as a fresh scrape, with no page load.
            ArrayList<Episode> eps = savedInstanceState.getParcelableArrayList("episodes");
            episodes.addAll(eps);
            loader.setVisibility(View.GONE);
            try {
                EventBus.getDefault().post(RESULT_FMOVIES_EVENT.SUCCESS);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        try {
            // One-time hint about long press. The flag is written right away and again when the
            // hint appears, so the hint is shown at most once, even if the screen closes before
            // the 2-second delay ends.
            if (!App.getInstance().prefs.getBoolean("help_long_press_shown_episode", false)) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        App.getInstance().prefs.edit().putBoolean("help_long_press_shown_episode", true).apply();
                        AlertDialog alertDialog = new AlertDialog.Builder(SeriesActivityISStream.this).create();
                        alertDialog.setTitle("Episode Infos");
                        alertDialog.setCancelable(false);
                        alertDialog.setIcon(R.drawable.ic_action_info_ep);
                        alertDialog.setMessage(getString(R.string.long_press_mess_episode));
                        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.got_it), new DialogInterface.OnClickListener() {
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
                }, 2000);

                App.getInstance().prefs.edit().putBoolean("help_long_press_shown_episode", true).apply();

            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Hides the loader on returning from any activity started here, such as the player.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (loader != null) {
            loader.setVisibility(View.GONE);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Sets up the web view and attaches EpisodePageClient, which parses the page once it loads.
     * Episodes are cleared first because the client and fetchEpisodeList only parse while the list
     * is empty. pageUrl is stored for the HTTP fallback.
     */
    void loadEpisodesPage(String url) {
        webView.getSettings().setAllowFileAccessFromFileURLs(false);
        webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(false);
        webView.setResourceClient(new EpisodePageClient(webView));

        episodes.clear();
        webView.loadUrl(url);
        pageUrl = url;
    }

    /**
     * On SUCCESS a new adapter is built over `episodes` and the list is shown. After SUCCESS or
     * ERROR the web view loads App.androidPlayerAdId, which replaces the scraped page.
     * EPISODE_READY and EPISODE_FAILED only hide the loader, and the failure also shows a
     * snackbar.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(RESULT_FMOVIES_EVENT event) {
        if (event == RESULT_FMOVIES_EVENT.SUCCESS) {
            episodeAdapter = new ArrayAdapter<>(this, R.layout.simple_row_2, R.id.rowTextView, episodes);
            episodeList.setAdapter(episodeAdapter);
            episodeAdapter.notifyDataSetChanged();
            episodesLayout.setVisibility(View.VISIBLE);
            loader.setVisibility(View.GONE);
            episodeList.requestFocus();

            if (webView != null) {
                webView.loadUrl(App.androidPlayerAdId);
            }
        } else if (event == RESULT_FMOVIES_EVENT.ERROR) {
            loader.setVisibility(View.GONE);
            Snackbar.make(findViewById(R.id.activity_serie_cafe), getString(R.string.show_not_avail_change_server), Snackbar.LENGTH_LONG).show();
            if (webView != null) {
                webView.loadUrl(App.androidPlayerAdId);
            }
        } else if (event == RESULT_FMOVIES_EVENT.EPISODE_READY) {
            loader.setVisibility(View.GONE);
        } else if (event == RESULT_FMOVIES_EVENT.EPISODE_FAILED) {
            loader.setVisibility(View.GONE);
            Snackbar.make(findViewById(R.id.activity_serie_cafe), getString(R.string.episode_not_avail_change_server_mess), Snackbar.LENGTH_LONG).show();
        }
    }

    /**
     * Up closes the screen. Every item is reported as handled, because true is returned for all
     * ids.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            default:
                break;
        }

        return true;
    }

    /**
     * The cast button is added to the inflated menu. If that fails, the menu simply has no cast
     * button.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.menu_series, menu);
        try {
            CastButtonFactory.setUpMediaRouteButton(getApplicationContext(), menu, R.id.media_route_menu_item);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * The web view is cleared, destroyed and nulled before leaving. The callbacks and event
     * handlers check webView for null, so a late page event does nothing.
     */
    @Override
    public void onBackPressed() {
        try {
            if (webView != null) {
                webView.clearCache(true);
                webView.onDestroy();
                webView = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            webView = null;
        }

        super.onBackPressed();
    }

    /**
     * Does nothing in fast player launch mode, so no interstitial is ever loaded there.
     */
    private void loadInterstitialAd() {
        if (!App.fastPlayerLaunch) {
            AdRequest adRequest = new AdRequest.Builder().build();
            interstitialAd.loadAd(adRequest);
        }
    }

    /**
     * An interstitial is shown only when App.adsShown is set and one is loaded. The flag is then
     * cleared, so one ad is shown each time the flag is set.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (App.adsShown) {
            if (interstitialAd.isLoaded() && !App.fastPlayerLaunch) {
                interstitialAd.show();
                App.adsShown = false;
            }
        }
    }

    /**
     * Requests the source embeds for one episode. The endpoint depends on a host marker in the
     * movie URL. The POST form carries the action, idEl = episode.id, the stored token and an
     * empty "nopop". Replies are handled on the main thread, and parsing is handed to a background
     * task.
     */
    void fetchSources(final Episode episode) {
        String endPoint = App.flixanityAjax + "/" + App.flixEmbedScript;
        if (movie.getUrl().contains("cartoonhd")) {
            endPoint = App.cartoonBaseUrl + "/" + App.cartoonEmbedsPath;
        }
        StringRequest stringRequest = new StringRequest(Request.Method.POST,
                endPoint,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(final String response) {
                        // If sources already arrived through events, the reply is not parsed and
                        // the web view loads the ad URL instead.
                        if (sources.size() > 0) {
                            if (webView != null) {
                                webView.loadUrl(App.androidPlayerAdId);
                            }
                        }else if (response.length() < 20) {
                            sourcesReady = false;
                            loader.setVisibility(View.GONE);
                        }else{
                            // Parsed entries are gathered in the task-local `found` list. The
                            // shared list is only touched in onPostExecute, which runs on the main
                            // thread.
                            new AsyncTask<Void, Void, Void>() {
                                final ArrayList<VideoSource> found = new ArrayList<>();

                                @Override
                                protected Void doInBackground(Void... voids) {
                                    // First pass. It runs only if the whole reply mentions one of
                                    // three host markers, and it keeps entries whose "type"
                                    // contains one of them.
                                    if (response.contains("google") || response.contains("blogspot.com") || response.contains("akamaized.")) {
                                        try {
                                            // Loop through all the items and get URL
                                            final JSONObject jObjError = new JSONObject(response);
                                            JSONArray names = jObjError.names();
                                            for (int i = 0; i < names.length(); i++) {
                                                try {
                                                    JSONObject objError = jObjError.getJSONObject(names.getString(i));
                                                    String embed = objError.getString("embed");
                                                    String type = objError.getString("type");
                                                    if (type.contains("blogspot") || type.contains("google") || type.contains("akamaized.")) {

                                                        // A hyphenated type keeps the part after the first
                                                        // hyphen, so "a-b" becomes "b". For "a-" the split
                                                        // gives one element, indexing [1] throws, and type
                                                        // stays "a-".
                                                        if (type.contains("-")) {
                                                            try {
                                                                type = type.split("-")[1];
                                                            } catch (Exception e) {
                                                                e.printStackTrace();
                                                            }
                                                        }
                                                        Document doc = Jsoup.parse(embed);
                                                        org.jsoup.select.Elements options = doc.select("IFRAME");

                                                        String url = options.get(0).attr("src");
                                                        VideoSource episodeSource = new VideoSource();
                                                        if (url.trim().startsWith("//")) {
                                                            url = "http:" + url;
                                                        }
                                                        episodeSource.label = type;
                                                        // Backslashes are removed from the URL.
                                                        episodeSource.url = url.replace("\\", "");
                                                        // The raw type stays as the label only if it still
                                                        // contains a hyphen, as in the "a-" case. Otherwise
                                                        // the label is built from the URL.
                                                        if (!type.contains("-")) {
                                                            episodeSource.label = App.getInstance().buildQualityLabel(episodeSource.url);

                                                        }
                                                        // Duplicates are skipped through contains, that is,
                                                        // through VideoSource.equals.
                                                        if (!found.contains(episodeSource)) {
                                                            found.add(episodeSource);
                                                        }
                                                        // URLs from a debrid-supported host also get an
                                                        // unrestrict request. Its result is inserted
                                                        // straight into `sources`.
                                                        if (App.getInstance().isDebridHost(episodeSource.url)) {
                                                            resolveRealDebrid(episodeSource.url);
                                                        }

                                                    }
                                                } catch (JSONException e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }

                                    // Second pass, run for every reply. It keeps entries whose
                                    // type mentions neither blogspot nor google, but only if the
                                    // whole reply lacks "akamaized.". These entries are marked
                                    // isEmbed and labelled from their URL.
                                    try {
                                        // Loop through all the items and get URL
                                        final JSONObject jObjError = new JSONObject(response);
                                        JSONArray names = jObjError.names();
                                        for (int i = 0; i < names.length(); i++) {
                                            try {
                                                JSONObject objError = jObjError.getJSONObject(names.getString(i));
                                                String embed = objError.getString("embed");
                                                String type = objError.getString("type");
                                                if (!type.contains("blogspot") && !type.contains("google") && !response.contains("akamaized.")) {
                                                    Document doc = Jsoup.parse(embed);
                                                    org.jsoup.select.Elements options = doc.select("IFRAME");
                                                    String url = options.get(0).attr("src");
                                                    if (url.trim().startsWith("//")) {
                                                        url = "http:" + url;
                                                    }
                                                    VideoSource episodeSource = new VideoSource();
                                                    episodeSource.label = type;
                                                    episodeSource.isEmbed = true;
                                                    episodeSource.url = url.replace("\\", "");
                                                    episodeSource.label = App.getInstance().buildQualityLabel(episodeSource.url);
                                                    if (!found.contains(episodeSource)) {
                                                        found.add(episodeSource);
                                                    }
                                                    if (App.getInstance().isDebridHost(episodeSource.url)) {
                                                        resolveRealDebrid(episodeSource.url);
                                                    }

                                                }
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    return null;
                                }

                                // Merges `found` into the shared list in order, skipping entries
                                // already present. showSourcesDialog runs before fetchSources in
                                // onItemClick, so sourcesAdapter exists here.
                                @Override
                                protected void onPostExecute(Void aVoid) {
                                    for (VideoSource s : found) {
                                        if (!sources.contains(s)) {
                                            sources.add(s);
                                        }
                                    }
                                    if (sources.size() > 0) {
                                        sourcesReady = true;
                                        sourcesAdapter.notifyDataSetChanged();
                                    } else {
                                        sourcesReady = false;
                                    }
                                    super.onPostExecute(aVoid);
                                }


                            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }


                    }
                }, new Response.ErrorListener() {
            // A network failure clears the ready flag and hides the loader. Sources that arrive
            // through events still show.
            @Override
            public void onErrorResponse(VolleyError error) {
                sourcesReady = false;
                loader.setVisibility(View.GONE);
            }
        }) {

            // Volley builds the params when it sends the request, so the token is read from
            // preferences at that moment. It is also kept in flixToken for the player.
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("action", App.episodeEmbedAction);
                params.put("idEl", episode.id);
                flixToken = App.getInstance().prefs.getString("flix_token", "");
                params.put("token", flixToken);
                params.put("nopop", "");
                return params;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap();
                headers.put("Content-Type", "application/x-www-form-urlencoded");
                headers.put("x-requested-with", "XMLHttpRequest");
                headers.put("referer", "https://cartoonhd.cc/");
                headers.put("cookie", "BDC=2244c21a9db5723c5b71e11e24498db4; expires=Thu, 31-Dec-37 23:55:55 GMT; path=/");
                return headers;
            }
        };

        App.getInstance().getRequestQueue().add(stringRequest);
    }

    /**
     * The first source in the event goes to the top of the list if it is new. When the list
     * already had entries, the debrid header is hidden and rdLoaded is set. The event must carry
     * at least one source, because get(0) is called without a check.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(SourceListEvent event) {
        if (sources.size() > 0) {
            rdLoaded = true;
            try {
                rdHeader.setVisibility(View.GONE);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (!sources.contains(event.sources.get(0))) {
            sources.add(0, event.sources.get(0));
        }
        if (App.getInstance().isDebridHost(event.sources.get(0).url)) {
            resolveRealDebrid(event.sources.get(0).url);
        }
        try {
            sourcesAdapter.notifyDataSetChanged();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A single source posted on the bus is put first, so it appears at the top of the dialog.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(VideoSource event) {

        if (!sources.contains(event)) {
            sources.add(0, event);
        }
        try {
            sourcesAdapter.notifyDataSetChanged();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * A batch of sources is appended in its own order, skipping any already present.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(SourcesEvent event) {

        for (VideoSource vSource : event.sources) {
            if (!sources.contains(vSource)) {
                sources.add(vSource);
            }
        }
        try {
            sourcesAdapter.notifyDataSetChanged();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Only runs when the user is signed in to the debrid service. The link is posted to the
     * unrestrict endpoint with the stored bearer token. A streamable result is inserted at the top
     * of `sources`.
     */
    void resolveRealDebrid(final String url) {
        if (App.getInstance().prefs.getBoolean("rd_signed_in", false)) {
            StringRequest stringRequest = new StringRequest(Request.Method.POST,
                    "https://api.real-debrid.com/rest/1.0/unrestrict/link",
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {

                            // A reply that is not JSON leaves jsonObj null. The getString call
                            // below then throws, the outer catch handles it, and nothing is added.
                            JSONObject jsonObj = null;
                            try {
                                jsonObj = new JSONObject(response);

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            try {
                                String filesize = jsonObj.getString("filesize");
                                String link = jsonObj.getString("download");
                                String name = jsonObj.getString("filename");
                                int streamable = jsonObj.getInt("streamable");
                                // Quality starts at "1080p" and becomes "720p" below 1,500,000,000
                                // bytes. Tags in the file name then override this, with 1080p
                                // checked last. For example, 1.2e9 bytes with "1080p" in the name
                                // gives 1080p.
                                String quality = "1080p";
                                if (Long.parseLong(filesize) < 1500000000) {
                                    quality = "720p";
                                }

                                try {
                                    if (name.contains("720p")) {
                                        quality = "720p";
                                    }
                                    if (name.contains("1080p")) {
                                        quality = "1080p";
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                // Only links the service marks as streamable (value 1) become
                                // sources.
                                if (streamable == 1) {
                                    VideoSource videoSource = new VideoSource();
                                    String host = jsonObj.getString("host");
                                    try {
                                        // The host keeps the part before the first dot and is
                                        // upper-cased, so "example.com" becomes "EXAMPLE".
                                        if (host.contains(".")) {
                                            host = host.split("\\.")[0].toUpperCase();
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    // With a file size string longer than 3 characters, the label
                                    // looks like "720p[<formatted size>][EXAMPLE][RDebrid]".
                                    // Otherwise it is "720p - [RDebrid]".
                                    if (filesize.length() > 3) {
                                        videoSource.label = quality + "[" + App.formatFileSize(Long.parseLong(filesize)) + "][" + host.toUpperCase() + "][RDebrid]";
                                    } else {
                                        videoSource.label = quality + " - [RDebrid]";
                                    }
                                    videoSource.debrid = true;
                                    videoSource.url = link;
                                    sources.add(0, videoSource);
                                }

                            } catch (Exception e) {
                                e.printStackTrace();
                            }


                        }
                    }, new Response.ErrorListener() {
                // Failures are ignored; the source list just gains no debrid entry.
                @Override
                public void onErrorResponse(VolleyError error) {
                }
            }) {

                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> headers = new HashMap<>();
                    headers.put("Authorization", "Bearer " + App.getInstance().prefs.getString("rd_access_token", ""));

                    return headers;
                }

                @Override
                public Map<String, String> getParams() throws AuthFailureError {
                    Map<String, String> params = new HashMap<>();
                    params.put("link", url);

                    return params;
                }
            };


            // The request is queued with the original link as its tag.
            App.getInstance().addToRequestQueue(stringRequest, url);
        }
    }

    /**
     * Inflates the dialog content and binds the adapter to the shared `sources` list, so later
     * inserts show after notifyDataSetChanged. The stop button hides the debrid header and posts
     * STOP_LOADING_RD on the bus.
     */
    void initSourcesView() {
        loadingView = getLayoutInflater().inflate(R.layout.fragment_real_devrid_loading, null);
        sourcesRecycler = (RecyclerView) loadingView.findViewById(R.id.recyclerview);
        stopButton = (ImageButton) loadingView.findViewById(R.id.stop_button);
        rdHeader = (LinearLayout) loadingView.findViewById(R.id.rd_view_header);

        sourcesAdapter = new VideoSourceAdapter(this, sources, 19);
        sourcesRecycler.setAdapter(sourcesAdapter);
        sourcesRecycler.setLayoutManager(new LinearLayoutManager(this));
        stopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    rdHeader.setVisibility(View.GONE);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                SystemEvent event = new SystemEvent();
                event.action = SystemEvent.ACTION.STOP_LOADING_RD;
                EventBus.getDefault().post(event);
            }
        });
    }

    /**
     * The debrid header is shown until rdLoaded is set. On the very first call rdHeader does not
     * exist yet, so the exception is caught and the header keeps its layout default. The dialog is
     * built once; later calls refresh the list and show it again.
     */
    void showSourcesDialog() {
        if (rdLoaded) {
            try {
                rdHeader.setVisibility(View.GONE);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            try {
                rdHeader.setVisibility(View.VISIBLE);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (sourcesDialog != null) {
            sourcesAdapter.notifyDataSetChanged();
            try {
                sourcesDialog.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            initSourcesView();

            sourcesDialog = new AlertDialog.Builder(this).create();
            sourcesDialog.setTitle("Sources");
            sourcesDialog.setIcon(R.drawable.ic_action_icons8_menu_100);
            // Download button. It needs a selected source and refuses HLS (.m3u8) URLs. Without
            // storage read permission, it asks for read and write with request code 200 and
            // returns without downloading.
            sourcesDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.download_label), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    boolean sourceReady = selectedSource != null;
                    if (!sourceReady) {
                        Toast.makeText(getBaseContext(), getString(R.string.please_select_res_label), Toast.LENGTH_LONG).show();
                    } else {
                        String urlSource = selectedSource.url;
                        if (urlSource.contains(".m3u8")) {
                            Toast.makeText(getBaseContext(), getString(R.string.hls_not_downloadable), Toast.LENGTH_SHORT).show();
                        } else if (ContextCompat.checkSelfPermission(SeriesActivityISStream.this,
                                Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
                            ActivityCompat.requestPermissions(SeriesActivityISStream.this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    200);
                        } else {
                            if (urlSource.trim().startsWith("//")) {
                                urlSource = "http:" + urlSource;
                            }
                            dialog.dismiss();
                            // There are three download routes. Openload-style links that are not
                            // directly playable use startDownload. Other supported hosts use
                            // startDownloadAlt. Everything else is downloaded straight from the
                            // URL.
                            if (urlSource.contains("openload.") || (urlSource.contains("oload.") && !App.getInstance().isPlayableUrl(urlSource))) {
                                App.getInstance().startDownload(SeriesActivityISStream.this, urlSource, movie.getTitle(), movie.getImageUrl());
                            } else {
                                if (App.getInstance().isSupportedHost(urlSource)) {
                                    App.getInstance().startDownloadAlt(SeriesActivityISStream.this, urlSource, movie.getTitle(), movie.getImageUrl());
                                } else {
                                    try {
                                        App.getInstance().downloadMovie(SeriesActivityISStream.this, Uri.parse(urlSource), movie.getTitle(), movie.getImageUrl());
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    dialog.dismiss();
                                }
                            }
                        }
                    }
                }
            });


            // Play button. It does the same as selectSource with isDirect false, but for the
            // source stored in selectedSource. It also saves the movie to watch history before
            // playing.
            sourcesDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.play_label), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    boolean sourceReady = selectedSource != null;
                    if (!sourceReady) {
                        Toast.makeText(getBaseContext(), getString(R.string.please_select_res_label), Toast.LENGTH_LONG).show();
                    } else {
                        String urlSource = selectedSource.url;
                        try {
                            if (serverToken != null && serverToken.length() > 10) {
                                movie.setToken(serverToken);
                            }
                            App.getInstance().watchHistory.addHistory(movie);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        if (urlSource.trim().startsWith("//")) {
                            urlSource = "http:" + urlSource;
                        }
                        // The built-in player is used unless the external-player preference is on
                        // and the host is not supported. In that case the URL goes to the external
                        // player.
                        if (!App.getInstance().prefs.getBoolean("change_player", false) || App.getInstance().isSupportedHost(urlSource)) {
                            if (urlSource.trim().startsWith("//")) {
                                urlSource = "http:" + urlSource;
                            }
                            // The "freeflix_embed" marker is removed from the URL before it is
                            // handed to the player.
                            urlSource = urlSource.replace("freeflix_embed", "");
                            Intent intent = new Intent(SeriesActivityISStream.this, PlayerActivity.class);
                            intent.putExtra("url", urlSource);
                            try {
                                intent.putExtra("title", movie.getTitle() + ", Episode " + episodeNumber);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            intent.putExtra("cap", captionUrl);
                            intent.putExtra("img_url", movie.getImageUrl());
                            intent.putExtra("index", sourceIndex);
                            intent.putExtra("movie", movie);
                            intent.putExtra("episode_number", episodeNumber);
                            intent.putExtra("imdbID", movie.getImdbId());
                            intent.putExtra("title_simple", movie.getTitle());
                            intent.putExtra("movie_url", movie.getUrl());
                            intent.putExtra("BIG_POSTER_URL", movie.getImageUrl());
                            // The player receives the whole episode list and every gathered
                            // source, so it can move between them without returning here.
                            intent.putParcelableArrayListExtra("episodes", episodes);
                            intent.putExtra("server_default_index", 0);
                            intent.putExtra("episode_index", episodeNumber - 1);
                            intent.putExtra("token", flixToken);
                            Bundle args = new Bundle();
                            args.putParcelableArrayList("sources", sources);
                            intent.putExtra("uris", args);
                            startActivity(intent);
                        } else {

                            App.getInstance().playInExternalPlayer(SeriesActivityISStream.this, urlSource);
                        }
                        dialog.dismiss();
                    }
                }
            });

            try {
                sourcesDialog.setView(loadingView);
                // Display the alert dialog on interface
                try {
                    sourcesDialog.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // The scroll is delayed 500 ms so the recycler has laid out its rows before jumping to
            // the chosen source.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        sourcesRecycler.scrollToPosition(sourceIndex);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }, 500);
        }
    }


    /**
     * Marks debrid loading as finished and hides its header. Other actions are ignored here.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(SystemEvent event) {

        if (event.action == SystemEvent.ACTION.DONE_LOADING_RD) {
            rdLoaded = true;
            try {
                rdHeader.setVisibility(View.GONE);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * With isDirect true, the source is only remembered for the dialog's Play and Download
     * buttons. Otherwise playback starts immediately.
     */
    public void selectSource(VideoSource videoSource, boolean isDirect) {
        if (isDirect) {
            selectedSource = videoSource;
        } else {
            // If the source is not in the shared list, indexOf returns -1 and the player falls
            // back to index 0.
            sourceIndex = sources.indexOf(videoSource);
            if (sourceIndex == -1) {
                sourceIndex = 0;
            }
            String urlSource = videoSource.url;
            try {
                if (serverToken != null && serverToken.length() > 10) {
                    movie.setToken(serverToken);
                }
                App.getInstance().watchHistory.addHistory(movie);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (urlSource.trim().startsWith("//")) {
                urlSource = "http:" + urlSource;
            }
            // Same player choice as the Play button: the built-in player unless the
            // external-player preference is on and the host is unsupported.
            if (!App.getInstance().prefs.getBoolean("change_player", false) || App.getInstance().isSupportedHost(urlSource)) {
                if (urlSource.trim().startsWith("//")) {
                    urlSource = "http:" + urlSource;
                }
                urlSource = urlSource.replace("freeflix_embed", "");
                Intent intent = new Intent(SeriesActivityISStream.this, PlayerActivity.class);
                intent.putExtra("url", urlSource);
                try {
                    intent.putExtra("title", movie.getTitle() + ", Episode " + episodeNumber);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                intent.putExtra("cap", captionUrl);
                intent.putExtra("img_url", movie.getImageUrl());
                intent.putExtra("index", sourceIndex);
                intent.putExtra("movie", movie);
                intent.putExtra("episode_number", episodeNumber);
                intent.putExtra("imdbID", movie.getImdbId());
                intent.putExtra("title_simple", movie.getTitle());
                intent.putExtra("movie_url", movie.getUrl());
                intent.putExtra("BIG_POSTER_URL", movie.getImageUrl());
                intent.putParcelableArrayListExtra("episodes", episodes);
                intent.putExtra("server_default_index", 0);
                intent.putExtra("episode_index", episodeNumber - 1);
                intent.putExtra("token", flixToken);
                Bundle args = new Bundle();
                args.putParcelableArrayList("sources", sources);
                intent.putExtra("uris", args);
                startActivity(intent);
            } else {

                App.getInstance().playInExternalPlayer(SeriesActivityISStream.this, urlSource);
            }
        }
    }

    /**
     * HTTP fallback for when the web view produced no episodes. The list is checked again in the
     * reply, because the web view may have filled it in the meantime. Errors are ignored.
     */
    void fetchEpisodeList() {
        if (episodes.size() <= 0) {
            StringRequest stringRequest = new StringRequest(Request.Method.GET,
                    pageUrl,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            if (episodes.size() <= 0) {
                                parseEpisodes(response);
                            }

                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {

                }
            });

            App.getInstance().getRequestQueue().add(stringRequest);
        }
    }

    /**
     * Appends episodes parsed from the page HTML. It does not clear the list, so callers only call
     * it while the list is empty. SUCCESS is posted only when at least one episode was found;
     * otherwise nothing is posted.
     */
    void parseEpisodes(String response) {
        Document doc = Jsoup.parse(response);
        // Tries the class name with one, two and three trailing spaces, then "title", keeping the
        // first that matches anything.
        Elements options = doc.getElementsByClass("episode ");

        if (options.size() == 0) {
            try {
                options = doc.getElementsByClass("episode  ");
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (options.size() == 0) {
                try {
                    options = doc.getElementsByClass("episode   ");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (options.size() == 0) {
                    try {
                        options = doc.getElementsByClass("title");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }


        int episodeNumber = 0;
        String episodeLink = "";
        if (options.size() > 0) {

            // An element counts only if it contains an "episode-values hide" child with a data-id.
            // Skipped elements take no number, so the Nth counted element becomes "Episode N" with
            // URL movie URL + "/episode/N".
            for (Element e : options) {
                Element values = e.getElementsByClass("episode-values hide").first();
                if (values == null) {
                    continue;
                }
                String id = values.attr("data-id");
                episodeLink = movie.getUrl() + "/episode/" + (episodeNumber + 1);
                Episode episode = new Episode();
                episode.title = "Episode " + (episodeNumber + 1);
                episode.id = id;
                episode.url = episodeLink;
                episodes.add(episode);
                ++episodeNumber;

            }
            if (episodes.size() > 0) {
                try {
                    EventBus.getDefault().post(RESULT_FMOVIES_EVENT.SUCCESS);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }
    }

    /**
     * Web view client that scrapes the loaded season page, with fetchEpisodeList as the fallback.
     */
    class EpisodePageClient extends XWalkResourceClient {
        boolean pageReady = false;

        public EpisodePageClient(XWalkView view) {
            super(view);
        }

        @Override
        public void onLoadStarted(XWalkView view, String url) {
            super.onLoadStarted(view, url);
        }

        /**
         * Each time a frame finishes loading, the page's outerHTML is read through JavaScript. The
         * callback is created only while the web view is alive.
         */
        @Override
        public void onDocumentLoadedInFrame(XWalkView view, long frameId) {

            if (webView != null) {
                webView.evaluateJavascript("document.documentElement.outerHTML", new ValueCallback() {
                    @Override
                    public void onReceiveValue(Object html) {
                        handleHtml((String) html);

                    }

                    public void handleHtml(String preResponse) {
                        // Only documents of at least 10000 characters are parsed, and only while
                        // no episodes exist yet. Smaller frames and repeat loads are ignored.
                        if (episodes.size() <= 0 && preResponse != null && preResponse.length() >= 10000) {
                            String response = null;
                            try {
                                // The script result arrives escaped, so it is unescaped before
                                // parsing. If unescaping fails, this document is dropped.
                                response = StringEscapeUtils.unescapeJava((preResponse));
                            } catch (Exception e) {
                                e.printStackTrace();
                                return;
                            }

                            parseEpisodes(response);
                        }
                    }
                });
                super.onDocumentLoadedInFrame(view, frameId);
            }
        }

        /**
         * If the page finished without yielding episodes, the same URL is fetched over HTTP and
         * parsed.
         */
        @Override
        public void onLoadFinished(XWalkView view, String url) {
            super.onLoadFinished(view, url);
            if (webView != null && episodes.size() == 0) {

                fetchEpisodeList();
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Matches the registration in onCreate, so no events reach a destroyed activity.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the scraped episodes; onCreate restores them instead of loading the page again.
        outState.putParcelableArrayList("episodes", episodes);
    }
}
