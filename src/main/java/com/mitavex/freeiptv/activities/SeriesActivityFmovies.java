/*
 * Shows one season of a series and lets the user play or download its episodes. The show page is
 * loaded in an embedded Crosswalk web view, and the episode list is scraped from its rendered DOM
 * with JavaScript and Jsoup. A tap on an episode loads that episode's page in the same web view.
 * The same resource client, now seeing episodeLoading set, scrapes the page's script tags for
 * server links and turns links on supported hosts into VideoSource entries in the shared sources
 * list. EventBus events fill the episode list and merge sources posted by other components, and
 * the sources dialog hands the chosen entry to PlayerActivity, an external player or a download.
 */
package com.mitavex.freeiptv.activities;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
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
import com.android.volley.VolleyError;
import com.android.volley.Response;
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
import com.mitavex.freeiptv.events.SystemEvent;
import com.mitavex.freeiptv.events.SourcesEvent;
import com.mitavex.freeiptv.events.SourceListEvent;
import com.mitavex.freeiptv.models.Episode;
import com.mitavex.freeiptv.models.Movie;
import com.mitavex.freeiptv.models.VideoSource;
import com.mitavex.freeiptv.models.Season;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringEscapeUtils;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;
import org.xwalk.core.XWalkResourceClient;
import org.xwalk.core.XWalkView;

public class SeriesActivityFmovies extends AppCompatActivity {
    Toolbar toolbar;
    ImageView posterView;
    ImageView poster2View;
    public View sourcesView;
    public RecyclerView recyclerView;
    public LinearLayout rdViewHeader;
    LinearLayout episodesLayout;
    public VideoSourceAdapter sourcesAdapter;
    public ImageButton stopButton;
    TextView lastEpisodeText;
    ListView listView;
    AlertDialog sourcesDialog;
    VideoSource selectedSource;
    ProgressBar loader;
    InterstitialAd interstitialAd;
    Movie movie;
    /**
     * Episode number used in the player title and extras; one less than the row position plus one
     * when the list starts with an episode zero.
     */
    int currentEpisode = 0;
    /**
     * Scraped episodes, shared as the backing list of the ListView adapter and saved in
     * onSaveInstanceState; parsing only runs while it is empty, so loadEpisodeList clears it
     * first.
     */
    ArrayList<Episode> episodes = new ArrayList<>();
    /**
     * True when opened from the all-servers results screen, which turns the change-server button
     * into a plain finish.
     */
    boolean fromAllServers = false;
    Button changeServerButton;
    /**
     * Row last tapped, -1 before any tap; tapping the same row again only reopens the sources
     * dialog instead of reloading the episode page.
     */
    int selectedPosition = -1;
    int lastIndex = 0;
    /**
     * Gets one more "SOURCE 1" group each time a SUCCESS or SUCCESS_BUNDLE event is handled;
     * nothing here removes entries.
     */
    ArrayList<Season> sourceGroups = new ArrayList<>();
    private ArrayAdapter<Episode> episodeAdapter;
    int lastClickedEpisode = -1;
    /**
     * Switches EpisodeLoadClient from episode-list parsing to server-link parsing; only the
     * episode tap sets it, and nothing here clears it, so it stays on once an episode has been
     * opened.
     */
    boolean episodeLoading = false;
    /**
     * Stays empty in this class and is passed to the player as the "cap" extra.
     */
    String caption = "";
    boolean sourcesReady = false;
    /**
     * Raw links pulled from the episode page's scripts; while it is non-empty parseServerLinks
     * does nothing, so an episode tap clears it to allow a new parse.
     */
    ArrayList<String> serverLinks = new ArrayList<>();
    /**
     * Shared list behind VideoSourceAdapter and the "sources" bundle sent to the player; index 0
     * is the top of the dialog, where event and debrid sources are inserted.
     */
    ArrayList<VideoSource> sources = new ArrayList<>();
    /**
     * Position in sources of the last source played, sent as "index" and used to scroll the dialog
     * list.
     */
    int sourceIndex = 0;
    /**
     * Copied into the movie before saving history only when longer than 10 characters; nothing in
     * this class assigns it another value.
     */
    String linkToken = "";
    boolean serverChecked = false;
    /**
     * When true the dialog's loading header is hidden; reset to false on each new episode tap.
     */
    public boolean rdLoaded = false;
    private AdView adView;
    /**
     * Set to null on back press and in onDestroy; the resource client callbacks check for null
     * before touching it.
     */
    XWalkView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_series_fmovies);

        changeServerButton = (Button) findViewById(R.id.change_server_button_new);
        episodesLayout = (LinearLayout) findViewById(R.id.linear_layout_episodes);
        lastEpisodeText = (TextView) findViewById(R.id.last_episode_text);
        // The "movie" extra is required, since its title, URL, season and image are read
        // throughout the activity without null checks.
        movie = (Movie) getIntent().getSerializableExtra("movie");
        if (savedInstanceState == null) {
            App.searchShowByMovie(movie);
        }
        fromAllServers = getIntent().getBooleanExtra("is_from_all_server_activity", false);
        // The shared episode list is cleared only on a fresh start, so a recreated activity leaves
        // it as it was.
        if (savedInstanceState == null) {
            try {
                App.getInstance().episodeList.clear();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // The key is the show URL plus "episode", which holds the title of the last episode row
        // tapped, written in the item click handler below.
        if (!App.getInstance().prefs.getString(movie.getUrl()
                + "episode", "").equals("")) {
            lastEpisodeText.setText("Last episode you've watched: " + App.getInstance().prefs.getString(movie.getUrl() + "episode", ""));
        }
        try {
            App.getInstance().database.addHistory(movie);
        } catch (Exception e) {
            e.printStackTrace();
        }
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(movie.getTitle() + " - Season " + movie.season);
            // In landscape the action bar is hidden after it is configured, so returning to
            // portrait rebuilds the activity with the title already set.
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                getSupportActionBar().hide();
            }
        }
        // Each ad step in onCreate is skipped when App.fastPlayerLaunch is set.
        if (!App.fastPlayerLaunch) {
            BribeTra.a("YOUR_BRIBETRA_APP_KEY");
            BribeTra.a_2.a(this);
            BribeTra.Banner.a((BannerView) findViewById(R.id.bannerView));
        }

        // When opened from the all-servers screen, finishing returns to it; otherwise that screen
        // is opened with the show's title, server, image and season so another server can be
        // searched.
        changeServerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (fromAllServers) {
                    finish();
                } else {
                    Intent intent = new Intent(SeriesActivityFmovies.this, SearchResultsAllServersSeries.class);
                    intent.putExtra("img_url", movie.getImageUrl());
                    intent.putExtra("server", movie.getServer());
                    intent.putExtra("query", movie.getTitle());
                    intent.putExtra("season", movie.season);
                    startActivity(intent);
                }
            }
        });
        // Registration must come before the SUCCESS_BUNDLE post below; a main-thread post with
        // MAIN mode is delivered at once, so a later registration would miss the restored list.
        EventBus.getDefault().register(this);
        loader = (ProgressBar) findViewById(R.id.loader);
        posterView = (ImageView) findViewById(R.id.poster);
        poster2View = (ImageView) findViewById(R.id.poster2);
        webView = (XWalkView) findViewById(R.id.webview);
        // Each poster load has its own OutOfMemoryError catch, so a failure on the first image
        // does not stop the second.
        try {
            Picasso.with(SeriesActivityFmovies.this).load(movie.getImageUrl()).fit().centerCrop().into(posterView);
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        }
        try {
            Picasso.with(SeriesActivityFmovies.this).load(movie.getImageUrl()).fit().centerCrop().into(poster2View);
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        }
        listView = (ListView) findViewById(R.id.listview);
        // A long press opens the episode detail screen with the number computed as row plus one,
        // without the episode-zero shift used on a normal tap.
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
                String season = movie.season;
                String episodeNumber = (i + 1) + "";
                String poster = movie.getImageUrl();
                Intent intent = new Intent(SeriesActivityFmovies.this, EpisodeDetailActivity.class);
                intent.putExtra("season", season);
                intent.putExtra("episode_number", episodeNumber);
                intent.putExtra("poster", poster);
                intent.putExtra("imdb", movie.getImdbId());
                startActivity(intent);
                return true;
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Second tap on the same row: sources for it are already in the list, so only the
                // dialog is shown again.
                if (selectedPosition == position) {
                    try {
                        showSourcesDialog();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    selectedPosition = position;
                    rdLoaded = false;
                    // Row to episode number: row 2 gives episode 3, but if the first title
                    // contains "Episode 0 " or "Episode 00" the list starts at zero and row 2
                    // gives episode 2.
                    int episde = position + 1;
                    if (episodes.get(0).title.contains("Episode 0 ") || episodes.get(0).title.contains("Episode 00")) {
                        episde = episde - 1;
                    }
                    // Episode zero is not stored as the watching episode.
                    if (episde > 0) {
                        App.getInstance().setWatchingEpisode(movie, episde + "");
                    }
                    // The dialog is shown first so that initSourcesView creates sourcesAdapter
                    // before parseServerLinks later calls notifyDataSetChanged on it.
                    showSourcesDialog();
                    lastClickedEpisode = position;
                    currentEpisode = episde;
                    // Clearing sources and serverLinks lets parseServerLinks run for the new page;
                    // the dialog list goes empty until scraping or events add entries.
                    sources.clear();
                    episodeLoading = true;
                    serverLinks.clear();
                    loader.setVisibility(View.VISIBLE);
                    // With episodeLoading now true, the page load reaches parseServerLinks through
                    // the resource client instead of the episode-list parser.
                    webView.loadUrl(episodes.get(position).url);
                    try {
                        App.getInstance().database.addHistory(movie);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Stores the row's title, not the computed number, as the resume hint shown at
                    // the next start.
                    App.getInstance().prefs.edit().putString(movie.getUrl()
                            + "episode", episodes.get(position).title).apply();
                }
            }
        });
        // Initialize the Mobile Ads SDK.
        MobileAds.initialize(this, getResources().getString(R.string.admob_app_id));
        // The banner request is built in every case but only loaded when fast player launch is
        // off.
        adView = (AdView) findViewById(R.id.ad_view);
        com.google.android.gms.ads.AdRequest adRequest = new com.google.android.gms.ads.AdRequest.Builder().build();
        if (!App.fastPlayerLaunch) {
            adView.loadAd(adRequest);
        }
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getResources().getString(R.string.admob_intersticial_ad));
        // A closed interstitial is reloaded at once, so onResume has a loaded ad ready next time.
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                loadInterstitialAd();
            }
        });
        // The interstitial is only preloaded here when the "change_player" preference is on;
        // otherwise the first load happens after an ad is closed.
        if (!App.fastPlayerLaunch && App.getInstance().prefs.getBoolean("change_player", false)) {
            loadInterstitialAd();
        }
        // A fresh start scrapes the show page; a restore reuses the parcelled list and skips the
        // web load.
        if (savedInstanceState == null) {
            loadEpisodeList(movie.getUrl());
        } else {
            ArrayList<Episode> e = savedInstanceState.getParcelableArrayList("episodes");
            episodes.addAll(e);
            // The client is installed here because loadEpisodeList is skipped on restore, and a
            // later episode tap relies on it to parse server links.
            webView.setResourceClient(new EpisodeLoadClient(webView));
            // SUCCESS_BUNDLE builds the adapter without reversing, since the saved list is already
            // in display order.
            EventBus.getDefault().post(RESULT_FMOVIES_EVENT.SUCCESS_BUNDLE);
            loader.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result coming back hides the progress bar, which may still be visible from an
        // episode load.
        if (loader != null) {
            loader.setVisibility(View.GONE);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Restricts file-URL access and automatic window opening for the page, installs the resource
     * client, and empties episodes so its parser's empty-list check passes.
     */
    void loadEpisodeList(String url) {
        webView.getSettings().setAllowFileAccessFromFileURLs(false);
        webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(false);
        webView.setResourceClient(new EpisodeLoadClient(webView));
        episodes.clear();
        webView.loadUrl(url);
    }

    /**
     * Both success branches wire the same list into a new adapter; only SUCCESS reverses it,
     * because the scraped order is reversed once and that order is what gets saved.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(RESULT_FMOVIES_EVENT event) {
        if (event == RESULT_FMOVIES_EVENT.SUCCESS) {
            Collections.reverse(episodes);
            Season season1 = new Season();
            season1.episodes = episodes;
            season1.title = "SOURCE 1";
            sourceGroups.add(season1);
            episodeAdapter = new ArrayAdapter<>(this, R.layout.simple_row_2, R.id.rowTextView, episodes);
            listView.setAdapter(episodeAdapter);
            episodeAdapter.notifyDataSetChanged();
            episodesLayout.setVisibility(View.VISIBLE);
            loader.setVisibility(View.GONE);
            listView.requestFocus();
            if (webView != null) {
                // After the list is shown the web view loads the URL held in
                // App.androidPlayerAdId; episodeLoading is still false, and with more than one
                // episode the resource client leaves that page alone.
                webView.loadUrl(App.androidPlayerAdId);
            }
        }
        if (event == RESULT_FMOVIES_EVENT.SUCCESS_BUNDLE) {
            Season season = new Season();
            season.episodes = episodes;
            season.title = "SOURCE 1";
            sourceGroups.add(season);
            episodeAdapter = new ArrayAdapter<>(this, R.layout.simple_row_2, R.id.rowTextView, episodes);
            listView.setAdapter(episodeAdapter);
            episodeAdapter.notifyDataSetChanged();
            episodesLayout.setVisibility(View.VISIBLE);
            loader.setVisibility(View.GONE);
            listView.requestFocus();
            if (webView != null) {
                webView.loadUrl(App.androidPlayerAdId);
            }
        } else if (event == RESULT_FMOVIES_EVENT.ERROR) {
            loader.setVisibility(View.GONE);
            Snackbar.make(findViewById(R.id.activity_serie_cafe),
                    getString(R.string.show_not_avail_change_server), Snackbar.LENGTH_LONG).show();
        } else if (event == RESULT_FMOVIES_EVENT.EPISODE_READY) {
            loader.setVisibility(View.GONE);
        } else if (event == RESULT_FMOVIES_EVENT.EPISODE_FAILED) {
            loader.setVisibility(View.GONE);
            Snackbar.make(findViewById(R.id.activity_serie_cafe),
                    getString(R.string.episode_not_avail_change_server_mess), Snackbar.LENGTH_LONG).show();
        }
    }

    /**
     * Every menu item returns true; only the home arrow acts, by finishing the activity.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_series, menu);
        try {
            // Errors while setting up the cast route button are logged, so the menu is still
            // inflated and shown.
            CastButtonFactory.setUpMediaRouteButton(getApplicationContext(), menu, R.id.media_route_menu_item);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        try {
            // The web view is cleared, destroyed and set to null. Callbacks that check webView !=
            // null then stop loading pages as the screen closes.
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

    @Override
    protected void onDestroy() {
        // Unregistering first stops late events from touching views while the web view is torn
        // down.
        EventBus.getDefault().unregister(this);
        if (webView != null) {
            webView.onDestroy();
            webView = null;
        }
        super.onDestroy();
    }

    /**
     * Shows the preloaded interstitial once per App.adsShown flag, clearing the flag only when the
     * ad was loaded and actually shown.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (App.adsShown) {
            if (interstitialAd.isLoaded()) {
                if (!App.fastPlayerLaunch) {
                    interstitialAd.show();
                    App.adsShown = false;
                }
            }
        }
    }

    /**
     * Requests a new interstitial unless fast player launch is on.
     */
    private void loadInterstitialAd() {
        if (!App.fastPlayerLaunch) {
            com.google.android.gms.ads.AdRequest adRequest = new com.google.android.gms.ads.AdRequest.Builder().build();
            interstitialAd.loadAd(adRequest);
        }
    }

    /**
     * Runs on each document load while an episode page is open, but returns at once once
     * serverLinks holds links, so only the first usable load is parsed.
     */
    void parseServerLinks() {
        if (serverLinks.size() <= 0) {
            // Collects the outerHTML of every script tag on the episode page
            webView.evaluateJavascript("(function()\n{\n    var val = '';\n" +
                    "  var x = document.getElementsByTagName('SCRIPT');\n" +
                    "  for(var i=0; i<x.length; i++)\n" +
                    "    {\n" +
                    "      val = val + x[i].outerHTML;\n" +
                    "    }\n" +
                    "    return val;\n\n})()", new ValueCallback() {
                @Override
                public void onReceiveValue(Object o) {
                    handleScriptHtml((String) o);
                }

                // evaluateJavascript hands back the script text as a JSON-encoded string, so it is
                // unescaped before Jsoup parses it as HTML.
                public void handleScriptHtml(String html) {
                    if (serverLinks.size() <= 0) {
                        if (html != null) {
                            // Results under 10000 characters are ignored; serverLinks stays empty,
                            // so a later frame load on the same page tries again.
                            if (html.length() >= 10000) {
                                String html2;
                                try {
                                    html2 = StringEscapeUtils.unescapeJava(html);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    return;
                                }
                                Document doc = Jsoup.parse(html2);
                                Elements x = doc.select("SCRIPT");
                                if (x.size() >= 1) {
                                    for (int i = 0; i < x.size(); i++) {
                                        Element e = x.get(i);
                                        // Only scripts mentioning link_server_f1 are read; tags
                                        // and escaped newline and tab markers are removed and the
                                        // text is split into statements on ';'.
                                        if (e.html().contains("link_server_f1")) {
                                            String[] items = e.html().replace("</script>", "").replace("<script>", "").replace("\\n", "").replace("\\t", "").trim().split(";");
                                            for (int j = 0; j < items.length; j++) {
                                                String item = items[j];
                                                // Statements under 10 characters are skipped; longer
                                                // ones yield their first quoted value.
                                                if (item.length() >= 10) {
                                                    String link = null;
                                                    try {
                                                        // The double-quote split is tried first; with no
                                                        // double quotes, var a = 'v' has one part, so the
                                                        // single-quote split gives v. A statement with no
                                                        // quotes throws and is logged and skipped.
                                                        link = item.split("\"").length >= 2 ? item.split("\"")[1] : item.split("'")[1];
                                                        // Scheme-relative values starting with "//" get
                                                        // "http:" so later host and path splits work.
                                                        if (link.startsWith("//"))
                                                            link = "http:" + link;
                                                        serverLinks.add(link);
                                                    } catch (Exception e2) {
                                                        e2.printStackTrace();
                                                    }
                                                }
                                            }
                                        }
                                    }
                                    String respUrl = "";
                                    for (String link : serverLinks) {
                                        // Only links on hosts the app supports are turned into
                                        // sources, and links containing "fmovie" are excluded.
                                        if (App.getInstance().isSupportedHost(link) && !link.contains("fmovie")) {
                                            VideoSource source = new VideoSource();
                                            try {
                                                source.label = link.split("/")[2].toUpperCase();
                                            } catch (Exception bb) {
                                                bb.printStackTrace();
                                                source.label = "720p";
                                            }
                                            // For these links the id after "id=" is cut at the
                                            // first '&'; ids of two characters or fewer are
                                            // dropped, and without '&' ids of 20 or more are
                                            // dropped too. Example: "id=abc123&x=1" yields
                                            // "abc123".
                                            if (link.contains("id=") && link.contains("vidnode.")) {
                                                String idStr;
                                                try {
                                                    idStr = link.split("id=")[1];
                                                    if (idStr.contains("&")) {
                                                        idStr = idStr.split("&")[0];
                                                        if (idStr.length() <= 2)
                                                            idStr = "";
                                                    } else if (idStr.length() <= 2 || idStr.length() >= 20) {
                                                        idStr = "";
                                                    }
                                                } catch (Exception e2) {
                                                    e2.printStackTrace();
                                                    idStr = "";
                                                }
                                                if (idStr != null) {
                                                    if (idStr.length() > 2) {
                                                        // A kept id becomes a download URL on a fixed host,
                                                        // and that URL, not the original link, is added as
                                                        // the source.
                                                        String url1 = "http://file.seriesonline.io/download?id=" + idStr;
                                                        source.label = App.getInstance().buildQualityLabel(url1);
                                                        source.url = url1;
                                                        sources.add(source);
                                                    }
                                                }
                                                // Skips the streaming.php check below for these
                                                // links.
                                                continue;
                                            } else {
                                                // Links containing "thevideo." are not listed
                                                // directly, but debrid-host ones still go to
                                                // unrestrictLink.
                                                if (!link.contains("thevideo.")) {
                                                    source.url = link;
                                                    source.label = App.getInstance().buildQualityLabel(source.url);
                                                    sources.add(source);
                                                }
                                                if (App.getInstance().isDebridHost(link)) {
                                                    unrestrictLink(link);
                                                }
                                            }
                                        }
                                        // The last link containing streaming.php, supported host
                                        // or not, is kept and added as its own source after the
                                        // loop.
                                        if (link.contains("streaming.php")) {
                                            respUrl = link;
                                        }
                                    }
                                    loader.setVisibility(View.GONE);
                                    if (respUrl != null) {
                                        if (respUrl.length() > 2) {
                                            VideoSource source = new VideoSource();
                                            source.label = App.getInstance().buildQualityLabel(respUrl);
                                            source.url = respUrl;
                                            sources.add(source);
                                            if (App.getInstance().isDebridHost(respUrl)) {
                                                unrestrictLink(respUrl);
                                            }
                                        }
                                    }
                                    // Reversing puts the streaming.php source and the last links
                                    // found at the top of the dialog.
                                    if (sources.size() > 0) {
                                        Collections.reverse(sources);
                                    }
                                    if (sources.size() > 0) {
                                        sourcesReady = true;
                                        // sourcesAdapter exists here because the episode tap shows
                                        // the dialog, and so runs initSourcesView, before the page
                                        // is loaded.
                                        sourcesAdapter.notifyDataSetChanged();
                                    }
                                }
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * Inserts the event's first source at the top unless an equal one is already listed; the
     * event's source list must hold at least one entry. A non-empty list also marks debrid loading
     * done and hides the header.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(SourceListEvent event) {
        if (sources.size() > 0) {
            rdLoaded = true;
            try {
                rdViewHeader.setVisibility(View.GONE);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (!sources.contains(event.sources.get(0))) {
            sources.add(0, event.sources.get(0));
        }
        if (App.getInstance().isDebridHost(event.sources.get(0).url)) {
            unrestrictLink(event.sources.get(0).url);
        }
        try {
            sourcesAdapter.notifyDataSetChanged();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Appends each event source not already present by equals, keeping the current order and
     * position of existing entries.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(SourcesEvent event) {
        for (VideoSource source : event.sources) {
            if (!sources.contains(source)) {
                sources.add(source);
            }
        }
        try {
            sourcesAdapter.notifyDataSetChanged();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only when the user is signed in: posts the link as a form field with a bearer token from
     * preferences. Only a streamable result becomes a debrid source, inserted at the top. Errors
     * from the network and from the response are silently dropped.
     */
    void unrestrictLink(String link) {
        if (App.getInstance().prefs.getBoolean("rd_signed_in", false)) {
            StringRequest stringRequest = new StringRequest(Request.Method.POST, "https://api.real-debrid.com/rest/1.0/unrestrict/link",
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            JSONObject obj = null;
                            try {
                                obj = new JSONObject(response);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            try {
                                String fileSize = obj.getString("filesize");
                                String downloadLink = obj.getString("download");
                                String fileName = obj.getString("filename");
                                int streamable = obj.getInt("streamable");
                                if (streamable == 1) {
                                    // Quality guess: 1080p unless the size is under 1,500,000,000
                                    // bytes, then a "720p" or "1080p" tag in the file name
                                    // overrides it, with 1080p checked last. Example: 900,000,000
                                    // bytes named "x.720p.mkv" gives 720p.
                                    String qualityStr = "1080p";
                                    if (Long.parseLong(fileSize) < 1500000000L) {
                                        qualityStr = "720p";
                                    }
                                    try {
                                        if (fileName.contains("720p"))
                                            qualityStr = "720p";
                                        if (fileName.contains("1080p"))
                                            qualityStr = "1080p";
                                    } catch (Exception bb) {
                                        bb.printStackTrace();
                                    }
                                    VideoSource source = new VideoSource();
                                    String host = obj.getString("host");
                                    try {
                                        // Only the part before the first dot is kept, so "abc.com"
                                        // becomes "ABC".
                                        if (host.contains("."))
                                            host = host.split("\\.")[0].toUpperCase();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    // A size string longer than three characters gives a label
                                    // such as 720p[formatted size][ABC][RDebrid]; shorter ones get
                                    // only the quality and the debrid tag.
                                    if (fileSize.length() > 3) {
                                        source.label = qualityStr + "[" + App.formatFileSize(Long.parseLong(fileSize)) + "][" + host.toUpperCase() + "][RDebrid]";
                                    } else {
                                        source.label = qualityStr + " - [RDebrid]";
                                    }
                                    source.debrid = true;
                                    source.url = downloadLink;
                                    sources.add(0, source);
                                    try {
                                        sourcesAdapter.notifyDataSetChanged();
                                    } catch (Exception eee) {
                                        eee.printStackTrace();
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {

                }
            }) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> headers = new HashMap<String, String>();
                    String token = App.getInstance().prefs.getString("rd_access_token", "");
                    headers.put("Authorization", "Bearer " + token);
                    return headers;
                }

                @Override
                public Map<String, String> getParams() throws AuthFailureError {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("link", link);
                    return params;
                }
            };
            App.getInstance().addToRequestQueue(stringRequest, link);
        }
    }

    /**
     * Builds the dialog body once; the adapter wraps the sources list itself, so later changes
     * only need notifyDataSetChanged.
     */
    void initSourcesView() {
        sourcesView = getLayoutInflater().inflate(R.layout.fragment_real_devrid_loading, null);
        recyclerView = (RecyclerView) sourcesView.findViewById(R.id.recyclerview);
        stopButton = (ImageButton) sourcesView.findViewById(R.id.stop_button);
        rdViewHeader = (LinearLayout) sourcesView.findViewById(R.id.rd_view_header);
        sourcesAdapter = new VideoSourceAdapter(this, sources, 18);
        recyclerView.setAdapter(sourcesAdapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // Stop hides the loading header and asks listeners to stop debrid loading through a
        // SystemEvent.
        this.stopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    rdViewHeader.setVisibility(View.GONE);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                SystemEvent systemEvent = new SystemEvent();
                systemEvent.action = SystemEvent.ACTION.STOP_LOADING_RD;
                EventBus.getDefault().post(systemEvent);
            }
        });
    }

    /**
     * The dialog is built lazily on the first call and reused after that. On the first call
     * rdViewHeader is still null, so the visibility change is caught and the header keeps its
     * layout default.
     */
    void showSourcesDialog() {
        if (rdLoaded) {
            try {
                rdViewHeader.setVisibility(View.GONE);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            try {
                rdViewHeader.setVisibility(View.VISIBLE);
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
            sourcesDialog = new AlertDialog.Builder(SeriesActivityFmovies.this).create();
            sourcesDialog.setTitle("Sources");
            sourcesDialog.setIcon(R.drawable.ic_action_icons8_menu_100);

            // Download uses selectedSource, which playSource sets when called for download; HLS
            // playlists are refused, and storage permission is requested before any download
            // starts.
            sourcesDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.download_label),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (selectedSource != null) {
                                String theurl = null;
                                theurl = selectedSource.url;
                                if (theurl.contains(".m3u8")) {
                                    Toast.makeText(getBaseContext(), getString(R.string.hls_not_downloadable),
                                            Toast.LENGTH_SHORT).show();
                                } else {
                                    if (ContextCompat.checkSelfPermission(SeriesActivityFmovies.this,
                                            Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
                                        ActivityCompat.requestPermissions(SeriesActivityFmovies.this,
                                                new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                                                        Manifest.permission.WRITE_EXTERNAL_STORAGE}, 200);
                                    } else {
                                        if (theurl.trim().startsWith("//")) {
                                            theurl = "http:" + theurl;
                                        }
                                        dialog.dismiss();
                                        // && binds tighter than ||, so any "openload." URL goes to
                                        // startDownload, while an "oload." URL does so only when
                                        // not playable.
                                        if (theurl.contains("openload.") || theurl.contains("oload.") && !App.getInstance().isPlayableUrl(theurl)) {
                                            App.getInstance().startDownload(SeriesActivityFmovies.this, theurl,
                                                    movie.getTitle(), movie.getImageUrl());
                                        } else {
                                            // Supported hosts use the alternate downloader; any
                                            // other URL is parsed and passed to downloadMovie.
                                            if (App.getInstance().isSupportedHost(theurl)) {
                                                App.getInstance().startDownloadAlt(SeriesActivityFmovies.this, theurl,
                                                        movie.getTitle(), movie.getImageUrl());
                                            } else {
                                                try {
                                                    App.getInstance().downloadMovie(SeriesActivityFmovies.this, Uri.parse(theurl),
                                                            movie.getTitle(), movie.getImageUrl());
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                                dialog.dismiss();
                                            }
                                        }
                                    }
                                }
                            } else {
                                Toast.makeText(getBaseContext(), getString(R.string.please_select_res_label),
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    });

            // Play repeats playSource's logic for the selected source, sending the full source
            // list and episode list to the player.
            sourcesDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.play_label),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (selectedSource != null) {
                                String theurl = null;
                                theurl = selectedSource.url;
                                try {
                                    // A token is attached to the movie only when longer than 10
                                    // characters, before the history entry is saved.
                                    if (linkToken != null) {
                                        if (linkToken.length() > 10) {
                                            movie.setToken(linkToken);
                                        }
                                    }
                                    App.getInstance().database.addHistory(movie);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                if (theurl.trim().startsWith("//")) {
                                    theurl = "http:" + theurl;
                                }
                                if (App.getInstance().prefs.getBoolean("change_player", false) && !App.getInstance().isSupportedHost(theurl)) {
                                    App.getInstance().playInExternalPlayer(SeriesActivityFmovies.this, theurl);
                                } else {
                                    theurl = (theurl.trim().startsWith("//")) ? "http:" + theurl : theurl;
                                    theurl = theurl.replace("freeflix_embed", "");
                                    Intent intent = new Intent(SeriesActivityFmovies.this, PlayerActivity.class);
                                    intent.putExtra("url", theurl);
                                    try {

                                        intent.putExtra("title", movie.getTitle() + ", Episode " + currentEpisode);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    intent.putExtra("cap", caption);
                                    intent.putExtra("img_url", movie.getImageUrl());
                                    intent.putExtra("index", sourceIndex);
                                    intent.putExtra("movie", movie);
                                    intent.putExtra("episode_number", currentEpisode);
                                    intent.putExtra("imdbID", movie.getImdbId());
                                    intent.putExtra("title_simple", movie.getTitle());
                                    intent.putExtra("movie_url", movie.getUrl());
                                    intent.putExtra("BIG_POSTER_URL", movie.getImageUrl());
                                    intent.putParcelableArrayListExtra("episodes", episodes);
                                    intent.putExtra("server_default_index", 0);

                                    intent.putExtra("episode_index", lastClickedEpisode);
                                    intent.putExtra("token", "");

                                    Bundle bundle = new Bundle();
                                    bundle.putParcelableArrayList("sources", sources);
                                    intent.putExtra("uris", bundle);

                                    startActivity(intent);
                                }
                                dialog.dismiss();
                            } else {
                                Toast.makeText(getBaseContext(), getString(R.string.please_select_res_label),
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    });
            try {
                sourcesDialog.setView(sourcesView);
                try {
                    sourcesDialog.show();
                } catch (Exception ee) {
                    ee.printStackTrace();
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            // Runs only on first creation: after 500 ms the list scrolls to the last played
            // source, giving the dialog time to lay out.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    recyclerView.scrollToPosition(sourceIndex);
                }
            }, 500);
        }
    }

    /**
     * Debrid loading finished elsewhere: the header is hidden now and stays hidden when the dialog
     * is next shown.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(SystemEvent event) {
        if (event.action == SystemEvent.ACTION.DONE_LOADING_RD) {
            rdLoaded = true;
            try {
                rdViewHeader.setVisibility(View.GONE);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Called by the adapter: a download click only records the selection for the dialog's Download
     * button, while a play click starts playback at once.
     */
    public void playSource(VideoSource source, boolean isDownload) {
        String theurl;
        if (isDownload) {
            selectedSource = source;
        } else {
            // indexOf gives -1 when the source is no longer in the list, and that value is sent as
            // "index".
            sourceIndex = sources.indexOf(source);
            theurl = source.url;
            try {
                if (linkToken != null) {
                    if (linkToken.length() > 10) {
                        movie.setToken(linkToken);
                    }
                }
                App.getInstance().database.addHistory(movie);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (theurl.trim().startsWith("//")) {
                theurl = "http:" + theurl;
            }
            // With "change_player" on, hosts the app does not support open in an external player;
            // everything else opens PlayerActivity.
            if (App.getInstance().prefs.getBoolean("change_player", false) && !App.getInstance().isSupportedHost(theurl)) {
                App.getInstance().playInExternalPlayer(SeriesActivityFmovies.this, theurl);
            } else {
                theurl = (theurl.trim().startsWith("//")) ? "http:" + theurl : theurl;
                // The literal freeflix_embed text is stripped from the URL before it is handed to
                // the player.
                theurl = theurl.replace("freeflix_embed", "");
                Intent intent = new Intent(SeriesActivityFmovies.this, PlayerActivity.class);
                intent.putExtra("url", theurl);
                try {

                    intent.putExtra("title", movie.getTitle() + ", Episode " + currentEpisode);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                intent.putExtra("cap", caption);
                intent.putExtra("img_url", movie.getImageUrl());
                intent.putExtra("index", sourceIndex);
                intent.putExtra("movie", movie);
                intent.putExtra("episode_number", currentEpisode);
                intent.putExtra("imdbID", movie.getImdbId());
                intent.putExtra("title_simple", movie.getTitle());
                intent.putExtra("movie_url", movie.getUrl());
                intent.putExtra("BIG_POSTER_URL", movie.getImageUrl());
                intent.putParcelableArrayListExtra("episodes", episodes);
                intent.putExtra("server_default_index", 0);

                intent.putExtra("episode_index", lastClickedEpisode);
                intent.putExtra("token", "");

                // The whole sources list travels in a bundle under "uris", with "index" pointing
                // at the chosen entry.
                Bundle bundle = new Bundle();
                bundle.putParcelableArrayList("sources", sources);
                intent.putExtra("uris", bundle);

                startActivity(intent);
            }
        }
    }

    /**
     * A single posted source is placed at the top unless an equal one is already present.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(VideoSource source) {
        if (!sources.contains(source)) {
            sources.add(0, source);
        }
        try {
            sourcesAdapter.notifyDataSetChanged();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the episode list is saved; sources and the selected row are rebuilt after the user
        // taps an episode again.
        outState.putParcelableArrayList("episodes", episodes);
    }

    /**
     * SUCCESS comes from the episode scraper, SUCCESS_BUNDLE from a restore; each value picks a
     * branch in the handler above.
     */
    public enum RESULT_FMOVIES_EVENT {
        SUCCESS,
        SUCCESS_BUNDLE,
        ERROR,
        EPISODE_READY,
        EPISODE_FAILED
    }

    /**
     * One instance serves both page kinds; episodeLoading decides per document load whether to
     * parse episodes or server links.
     */
    class EpisodeLoadClient extends XWalkResourceClient {
        boolean loaded = false;

        public EpisodeLoadClient(XWalkView view) {
            super(view);
        }

        @Override
        public void onLoadStarted(XWalkView view, String url) {
            super.onLoadStarted(view, url);
        }

        /**
         * Called for every frame document; the null check stops work after back press or destroy
         * has released the web view.
         */
        @Override
        public void onDocumentLoadedInFrame(final XWalkView view, long frameId) {
            if (webView != null) {
                if (episodeLoading) {
                    parseServerLinks();
                } else {
                    // The script only runs while at most one episode is known, and the callback
                    // itself only parses when the list is empty.
                    if (episodes.size() <= 1) {
                        // Collects the outerHTML of the episode list blocks
                        webView.evaluateJavascript("(function()\n{\n    var val = '';\n" +
                                "  var x = document.getElementsByClassName('eps');\n" +
                                "  for(var i=0; i<x.length; i++)\n" +
                                "    {\n" +
                                "      val = val + x[i].outerHTML;\n" +
                                "    }\n" +
                                "    return val;\n\n})()", new ValueCallback() {
                            @Override
                            public void onReceiveValue(Object o) {
                                handleEpisodeHtml((String) o);
                            }

                            public void handleEpisodeHtml(String html) {
                                if (episodes.size() <= 0) {
                                    if (html != null) {
                                        // Results under 1000 characters are ignored; the loader is
                                        // then hidden by onLoadFinished if the list is still
                                        // empty.
                                        if (html.length() >= 1000) {
                                            String html2;
                                            try {
                                                html2 = StringEscapeUtils.unescapeJava(html);
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                                return;
                                            }
                                            Document doc = Jsoup.parse(html2);
                                            Elements x = doc.getElementsByClass("eps");
                                            if (x.size() >= 1) {
                                                try {
                                                    // With two or more "eps" blocks the second block's
                                                    // first list is parsed, and both branches do the
                                                    // same; a single block yields no episodes.
                                                    if (x.size() > 2) {
                                                        Element epsEl = x.get(1);
                                                        Elements episodesEls = epsEl.select("ul").get(0).select("li");
                                                        for (Element epsc : episodesEls) {
                                                            Episode episode = new Episode();
                                                            Element linkEl = epsc.select("a").get(0);
                                                            // Each href is made absolute by prefixing the site
                                                            // host.
                                                            String link = "https://fmovies.io" + linkEl.attr("href");
                                                            // The text after the last "Episode" becomes the
                                                            // title: "Season 1 Episode 05" gives "Episode 05".
                                                            // Titles for episode zero and specials are skipped.
                                                            String[] epParts = linkEl.text().trim().split("Episode");
                                                            String epNumberFound = epParts[epParts.length - 1].trim();
                                                            epNumberFound = "Episode " + epNumberFound;
                                                            episode.title = epNumberFound;
                                                            episode.url = link;
                                                            if (!episode.title.contains("Episode 00:") && !episode.title.contains("Episode 0:") &&
                                                                    !episode.title.contains("Episode 0 ") && !episode.title.contains("Episode Special") &&
                                                                    !episode.title.contains("Episode 00 ")) {
                                                                episodes.add(episode);
                                                            }
                                                        }
                                                    } else if (x.size() > 1) {
                                                        Element epsEl = x.get(1);
                                                        Elements episodesEls = epsEl.select("ul").get(0).select("li");
                                                        for (Element epsc : episodesEls) {
                                                            Episode episode = new Episode();
                                                            Element linkEl = epsc.select("a").get(0);
                                                            String link = "https://fmovies.io" + linkEl.attr("href");
                                                            String[] epParts = linkEl.text().trim().split("Episode");
                                                            String epNumberFound = epParts[epParts.length - 1].trim();
                                                            epNumberFound = "Episode " + epNumberFound;
                                                            episode.title = epNumberFound;
                                                            episode.url = link;
                                                            if (!episode.title.contains("Episode 00:") && !episode.title.contains("Episode 0:") &&
                                                                    !episode.title.contains("Episode 0 ") && !episode.title.contains("Episode Special") &&
                                                                    !episode.title.contains("Episode 00 ")) {
                                                                episodes.add(episode);
                                                            }
                                                        }
                                                    }
                                                } catch (Exception e) {
                                                    // A missing list or link element aborts parsing, but
                                                    // episodes found before it stay and are still
                                                    // posted.
                                                    e.printStackTrace();
                                                }
                                                // SUCCESS is posted only when something was found,
                                                // so an empty parse leaves the screen without a
                                                // list.
                                                if (episodes.size() > 0) {
                                                    try {
                                                        EventBus.getDefault().post(RESULT_FMOVIES_EVENT.SUCCESS);
                                                    } catch (Exception dd) {
                                                        dd.printStackTrace();
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        });
                        // The base handler is only called on this path, not when episodes are
                        // already known or an episode page is loading.
                        super.onDocumentLoadedInFrame(view, frameId);
                    }
                }
            }
        }

        @Override
        public void onLoadFinished(final XWalkView view, String url) {
            super.onLoadFinished(view, url);
            // Hides the loader when a page finishes without any episodes, so a failed parse does
            // not leave it spinning.
            if (episodes.size() < 1) {
                loader.setVisibility(View.GONE);
            }

            if (!serverChecked) {
            }

        }
    }
}
