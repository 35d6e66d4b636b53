/*
 * Shows the seasons and episodes of one series and starts playback of a chosen episode. On a fresh
 * start, loadPage opens the show's page in an XWalkView. ServerRowClient then runs a script that
 * collects the page's "server row" markup, and one of two Jsoup parsers turns that markup into
 * Season entries in serverList. The parsers post SUCCESS on EventBus, and onMessageEvent fills the
 * server spinner; selecting a spinner item copies that server's episodes into currentEpisodes, the
 * list behind episodeAdapter. After a rotation, the lists are rebuilt from the saved Bundle and no
 * page is loaded.
 */
package com.mitavex.freeiptv.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.ValueCallback;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.bribetra.sdk.BribeTra;
import com.bribetra.sdk.BannerView;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.cast.framework.CastButtonFactory;
import com.mitavex.freeiptv.App;
import com.mitavex.freeiptv.R;
import com.mitavex.freeiptv.models.Episode;
import com.mitavex.freeiptv.models.Movie;
import com.mitavex.freeiptv.models.Season;
import com.mitavex.freeiptv.models.VideoSource;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringEscapeUtils;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;
import org.xwalk.core.XWalkResourceClient;
import org.xwalk.core.XWalkView;

public class SeriesActivitySolarST extends AppCompatActivity {

    /**
     * Events go through the default EventBus and reach onMessageEvent on the main thread. Within
     * this class, only SUCCESS is posted.
     */
    public enum RESULT_EVENT {
        SUCCESS, ERROR, EPISODE_READY, EPISODE_FAILED, LOAD_FOO_LINK
    }

    /**
     * Shows currentEpisodes through episodeAdapter. A tap starts playback and a long tap opens the
     * episode's details.
     */
    ListView episodeList;
    Movie movie;
    Toolbar toolbar;
    ImageView poster, posterAlt;
    InterstitialAd interstitialAd;
    LinearLayout episodesLayout;
    Button changeServerButton;
    TextView lastEpisodeText;
    private AdView adView;
    ProgressBar loadingProgress;
    /**
     * Filled in onCreate from a string resource. The pages themselves are loaded through getString
     * directly.
     */
    String linkUrl = "";
    private ArrayAdapter<Episode> episodeAdapter;
    boolean hasLoadedSource = false;
    boolean isDataLoaded = false;
    /**
     * Backing list of episodeAdapter, so it must be changed in place and followed by
     * notifyDataSetChanged. It always holds the episodes of one entry of serverList.
     */
    ArrayList<Episode> currentEpisodes = new ArrayList<Episode>();
    /**
     * One Season per usable server, in page order. Once it holds any entry, the page callbacks and
     * both parsers return early, so the first successful parse is the only one.
     */
    List<Season> serverList = new ArrayList<>();
    String pendingUrl = "";
    /**
     * Index of the source whose link carries an "active" class, as found by parseServerRows.
     */
    int selectedSourceIndex = 0;
    boolean isFromAllServerActivity = false;
    XWalkView webView;

    List<VideoSource> videoSources = new ArrayList<>();
    String currentUrl = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_serie_cafe);

        linkUrl = getString(R.string.foo_lnk);

        episodesLayout = (LinearLayout) findViewById(R.id.linear_layout_episodes);
        // Tapping anywhere in the episodes area opens the server spinner. serverSpinner is
        // assigned later in onCreate, but it is read only when the tap happens.
        episodesLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                serverSpinner.performClick();
            }
        });

        // App.videoSources is cleared only on a fresh start, so state kept across a rotation stays
        // in place.
        if (savedInstanceState == null) {
            try {
                App.videoSources.clear();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        changeServerButton = (Button) findViewById(R.id.change_server_button_new);
        lastEpisodeText = (TextView) findViewById(R.id.last_episode_text);
        movie = (Movie) getIntent().getSerializableExtra("movie");

        if (savedInstanceState == null) {
            App.searchShowByMovie(movie);
        }


        // The key is the show URL plus "episode". The item click handler writes the last played
        // episode title under this key.
        if (!App.getInstance().prefs.getString(movie.getUrl() + "episode", "").equals("")) {
            lastEpisodeText.setText("Last episode you've watched: " + App.getInstance().prefs.getString(movie.getUrl() + "episode", ""));
        }

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        isFromAllServerActivity = getIntent().getBooleanExtra("is_from_all_server_activity", false);


        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(movie.getTitle() + " - Season " + movie.season);
            // In landscape, the action bar is hidden to leave more room for content.
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                getSupportActionBar().hide();
            }
        }

        changeServerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When this screen was opened from the all-servers search, finishing returns there
                // instead of stacking another search screen.
                if (isFromAllServerActivity) {
                    finish(); // go back
                } else {
                    Intent intent = new Intent(SeriesActivitySolarST.this, SearchResultsAllServersSeries.class);
                    intent.putExtra("img_url", movie.getImageUrl());
                    intent.putExtra("server", movie.getServer());
                    intent.putExtra("query", movie.getTitle());
                    intent.putExtra("season", movie.season);
                    startActivity(intent);
                }
            }
        });

        // The banner SDK is set up and shown only when ads are enabled.
        if (!App.adsDisabled) {
            BribeTra.setAppKey(
                    "YOUR_BRIBETRA_APP_KEY"
            );

            BribeTra.a_2.a(this);

            // Init bribeTra banner view
            BannerView adContainer = (BannerView) findViewById(R.id.bannerView);

            // Init bribeTra banner ad
            BribeTra.Banner.a(adContainer);
        }

        // Registration must come before the restore branch below, which posts SUCCESS during
        // onCreate and needs this subscriber to receive it.
        EventBus.getDefault().register(this);

        loadingProgress = (ProgressBar) findViewById(R.id.loader);
        poster = (ImageView) findViewById(R.id.poster);
        posterAlt =(ImageView) findViewById(R.id.poster2);
        webView = (XWalkView) findViewById(R.id.webview);

        serverSpinner = (Spinner) findViewById(R.id.spinner_servers);

        // Each poster load is guarded on its own, so an OutOfMemoryError on the first image still
        // lets the second one load.
        try {
            Picasso.with(this).load(movie.getImageUrl()).fit().centerCrop().into(poster);
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        }
        try {
            Picasso.with(this).load(movie.getImageUrl()).fit().centerCrop().into(posterAlt);
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        }


        serverSpinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                // Clearing, then adding the chosen server's episodes, keeps currentEpisodes as the
                // same list object that episodeAdapter holds.
                currentEpisodes.clear();
                episodeAdapter.notifyDataSetChanged();

                currentEpisodes.addAll(serverList.get(position).episodes);

                episodeAdapter.notifyDataSetChanged();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        episodeList = (ListView) findViewById(R.id.listview);

        episodeList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // The episode number is the row position plus one. Long-pressing the third row
                // (position 2) sends "3".
                String season = movie.season;
                String episode = (position + 1) + "";
                String poster = movie.getImageUrl();
                Intent intent = new Intent(SeriesActivitySolarST.this, EpisodeDetailActivity.class);
                intent.putExtra("season", season);
                intent.putExtra("episode_number", episode);
                intent.putExtra("poster", poster);
                intent.putExtra("imdb", movie.getImdbId());
                startActivity(intent);
                return true;
            }
        });

        episodeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parentAdapter, View view, int position, long id) {

                try {
                    // A failure to record history is logged and does not stop playback.
                    App.getInstance().database.addHistory(movie);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                App.getInstance().setWatchingEpisode(movie, (position + 1) + "");

                // Subtitles are searched only when captions are on, which is the default, and the
                // movie is a series. The IMDb id is used when it is longer than three characters;
                // otherwise the movie's own id is used.
                if (App.getInstance().prefs.getBoolean("captions", true) && movie.isSeries()) {
                    if (movie.getImdbId() != null && movie.getImdbId().length() > 3) {
                        App.getInstance().searchEpisodeSubtitles(movie.getImdbId(), movie.season, (position + 1) + "", movie.getTitle());
                    } else {
                        App.getInstance().searchEpisodeSubtitles(movie.getId(), movie.season, (position + 1) + "", movie.getTitle());
                    }
                }

                // This is the default target. If the server is neither of the two known values,
                // this player opens without any episode lists.
                Intent intent = new Intent(SeriesActivitySolarST.this, PlayerActivitySeriesSolarST.class);

                if(movie.getServer().equals("solar_st_series")) {

                    intent = new Intent(SeriesActivitySolarST.this, PlayerActivitySeriesSolarST.class);
                    // The player receives every server's episodes under the keys "server0",
                    // "server1", and so on, with servers_size giving the count, so it can switch
                    // servers itself.
                    for (int i = 0; i < serverList.size(); i++) {
                        intent.putParcelableArrayListExtra("server" + i, serverList.get(i).episodes);
                    }

                } else  if(movie.getServer().equals("series123")) {
                    intent = new Intent(SeriesActivitySolarST.this, PlayerActivity.class);
                    intent.putParcelableArrayListExtra("episodes", currentEpisodes);
                }

                intent.putExtra("url", currentEpisodes.get(position).url);
                intent.putExtra("img_url", movie.getImageUrl());
                intent.putExtra("movie", movie);

                // When the first title contains "00", numbering is taken to start at zero. For
                // example, if the first title is "Episode 00", position 3 sends 3; otherwise it
                // sends 4.
                if (currentEpisodes.get(0).title.contains("00")) {
                    intent.putExtra("episode_number", position);
                } else {
                    intent.putExtra("episode_number", position + 1);
                }

                intent.putExtra("servers_size", serverList.size());
                intent.putExtra("server_default_index", 0);
                intent.putExtra("episode_index", position);
                intent.putExtra("title", movie.getTitle() + " - " + currentEpisodes.get(position).title);
                intent.putExtra("episode", currentEpisodes.get(position).title);
                intent.putExtra("title_simple", movie.getTitle());
                startActivity(intent);

                // Stores the played title so the next onCreate for this show can display it as the
                // last watched episode.
                App.getInstance().prefs.edit().putString(movie.getUrl() + "episode", currentEpisodes.get(position).title).apply();

            }


        });

        // Created after the listeners above. They use episodeAdapter only when an event fires,
        // which happens after this assignment.
        episodeAdapter = new ArrayAdapter<>(this,
                R.layout.simplerow, R.id.rowTextView, currentEpisodes);

        episodeList.setAdapter(episodeAdapter);

        episodeList.requestFocus();


        MobileAds.initialize(this, getResources().getString(R.string.admob_app_id));
        adView = (AdView) findViewById(R.id.ad_view);

        AdRequest adRequest = new AdRequest.Builder().build();

        if (!App.adsDisabled) {
            adView.loadAd(adRequest);
        }

        // The listener requests a new ad after each one is closed, so an ad is ready for the next
        // onResume.
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getResources().getString(R.string.admob_intersticial_ad));

        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                loadInterstitialAd();
            }
        });

        // The first interstitial is requested only when ads are enabled and the "change_player"
        // preference is set.
        if (!App.adsDisabled && App.getInstance().prefs.getBoolean("change_player", false)) {
            loadInterstitialAd();
        }

        // Load the show page; its server rows are read from the rendered page.
        if (savedInstanceState == null) {
            loadPage(movie.getUrl());
        } else {

            // Rebuilds serverList from the keys written in onSaveInstanceState. For example, two
            // saved servers with 10 and 8 episodes come back titled "SERVER 1 [10]" and "SERVER 2
            // [8]".
            int serverSize = savedInstanceState.getInt("server_size");

            loadingProgress.setVisibility(View.GONE);

            for (int i = 0; i < serverSize; i++) {

                ArrayList<Episode> episodes = savedInstanceState.getParcelableArrayList("server" + i);

                Season season = new Season();
                season.title = "SERVER " + (i + 1) + " [" + episodes.size() + "]";
                season.episodes = episodes;

                serverList.add(season);

                // Only the first server's episodes are shown at first, matching the spinner
                // selection of 0 that the SUCCESS handler makes.
                if(i == 0)
                    currentEpisodes.addAll(episodes);

            }
            selectedSourceIndex = 0;
            // Posted from the main thread, so onMessageEvent runs before onCreate continues, and
            // the spinner is filled at once.
            EventBus.getDefault().post(RESULT_EVENT.SUCCESS);

        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Any return from a child screen hides the loader, whatever the result.
        if (loadingProgress != null)
            loadingProgress.setVisibility(View.GONE);
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Applies the view settings, installs ServerRowClient to read server rows once the page loads,
     * clears videoSources, and then loads the URL.
     */
    void loadPage(String url) {

        webView.getSettings().setAllowFileAccessFromFileURLs(false);
        webView.getSettings().setAllowUniversalAccessFromFileURLs(false);

        webView.getSettings().setJavaScriptEnabled(true);

        webView.getSettings().setDatabaseEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);

        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(false);
        // This client runs the row-collecting script when a frame's document loads and again when
        // loading finishes.
        webView.setResourceClient(new ServerRowClient(webView));

        videoSources.clear();

        webView.loadUrl(url);

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(RESULT_EVENT event) {
        if (event == RESULT_EVENT.SUCCESS) {

            // The spinner labels are the Season titles in serverList order, so spinner position i
            // maps straight to serverList.get(i).
            String[] servers = new String[serverList.size()];
            for (int i = 0; i < serverList.size(); i++) {
                servers[i] = serverList.get(i).title;
            }

            final ArrayAdapter adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, servers);

            serverSpinner.setAdapter(adapter);
            // Selecting position 0 triggers onItemSelected, which fills currentEpisodes from the
            // first server.
            serverSpinner.setSelection(0);

            episodeAdapter.notifyDataSetChanged();

            episodesLayout.setVisibility(View.VISIBLE);

            loadingProgress.setVisibility(View.GONE);

            // After parsing, the view moves to another page. The load callbacks then see a
            // non-empty serverList and do nothing more.
            if (webView != null)
                webView.loadUrl(getString(R.string.foo_lnk));

        } else if (event == RESULT_EVENT.ERROR) {
            loadingProgress.setVisibility(View.GONE);
            Snackbar.make(findViewById(R.id.activity_serie_cafe),
                    getString(R.string.show_not_avail_change_server),
                    Snackbar.LENGTH_LONG).show();

        } else if (event == RESULT_EVENT.EPISODE_READY) {
            // A ready episode only needs the loader hidden; playback is handled elsewhere.
            loadingProgress.setVisibility(View.GONE);

        } else if (event == RESULT_EVENT.EPISODE_FAILED) {
            loadingProgress.setVisibility(View.GONE);
            Snackbar.make(findViewById(R.id.activity_serie_cafe),
                    getString(R.string.episode_not_avail_change_server_mess),
                    Snackbar.LENGTH_LONG).show();
        } else if (event == RESULT_EVENT.LOAD_FOO_LINK) {
            // Unlike the SUCCESS branch, this branch does not check webView for null.
            webView.loadUrl(getString(R.string.foo_lnk));

        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up navigation closes this screen. The method returns true for every item, so no item
        // falls through to the default handling.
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
     * Assigned in onCreate. The episodes-layout click listener and the SUCCESS handler both use
     * it.
     */
    Spinner serverSpinner;


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.menu_series, menu);
        try {
            // A failure to set up the cast button is logged, and the menu is still shown without
            // it.
            CastButtonFactory.setUpMediaRouteButton(
                    getApplicationContext(), menu, R.id.media_route_menu_item);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return true;
    }


    @Override
    public void onBackPressed() {
        // The cache is cleared and the view destroyed before the view reference is dropped. Load
        // callbacks check for null, so they stop after this.
        try {
            if (webView != null) {
                webView.clearCache(true);
                webView.onDestroy();
                webView = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            // The reference is also cleared when teardown throws, so the null checks in the load
            // callbacks still stop them.
            webView = null;
        }

        super.onBackPressed();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The interstitial is shown only when the app-wide flag asks for it, an ad has finished
        // loading, and ads are enabled. The flag is reset so the ad shows once per request.
        if (App.showInterstitialOnResume && interstitialAd.isLoaded() && !App.adsDisabled) {
            interstitialAd.show();
            App.showInterstitialOnResume = false;
        }
    }


    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    public boolean onNavigateUpFromChild(Activity child) {

        // Hides a loader that may still be visible when a child screen navigates up to this one.
        if (loadingProgress != null)
            loadingProgress.setVisibility(View.GONE);
        return super.onNavigateUpFromChild(child);
    }

    /**
     * Requests a new interstitial unless ads are disabled. Both the first load and every reload
     * after an ad closes go through here.
     */
    private void loadInterstitialAd() {
        if (!App.adsDisabled) {
            AdRequest adRequest = new AdRequest.Builder().build();
            interstitialAd.loadAd(adRequest);
        }
    }

    /**
     * Parser for the "series123" server. It reads every link inside the element with id "details"
     * and builds a single source from them.
     */
    void parseEpisodesHtml(String content) {
        // Returns early if a source already exists, so the two load callbacks cannot add the same
        // data twice.
        if (serverList.size() > 0) {
            return;
        }
        selectedSourceIndex = 1;

        Document doc = Jsoup.parse(content);

        Element details = doc.getElementById("details");
        // Without a "details" element, nothing is added and no event is posted.
        if (details == null) {
            return;
        }
        Elements elements = details.select("A");

        Season season = new Season();

        for (Element el : elements) {

            try {

                final String linkHtml = el.attr("href");
                final String episodeText = el.text().trim();

                Episode ep = new Episode();
                // Link text is prefixed with "Episode ". For example, "0: Preview" becomes
                // "Episode 0: Preview", which the filter below drops, while "1: Pilot" is kept.
                ep.title = "Episode " + episodeText;
                ep.url = linkHtml;

                // Drops episode zero, specials and their "00" forms. "Episode 01" does not match
                // any of these patterns and is kept.
                if (!ep.title.contains("Episode 00:") && !ep.title.contains("Episode 0:")
                        && !ep.title.contains("Episode 0 ") && !ep.title.contains("Episode Special") && !ep.title.contains("Episode 00 ")) {
                    season.episodes.add(ep);
                }


            } catch (Exception e) {
                // A link that fails is logged and skipped, and the loop goes on to the next link.
                e.printStackTrace();
            }
        }

        if (season.episodes.size() > 0) {

            // The label uses "File" for exactly one episode. For example, 12 links give "SOURCE 1
            // [ 12 episodes ]".
            if (season.episodes.size() == 1) {
                season.title = "SOURCE 1  [ " + season.episodes.size() + " File ]";
            } else
                season.title = "SOURCE 1  [ " + season.episodes.size() + " episodes ]";

            serverList.add(season);
        }


        if (serverList.size() > 0)
            EventBus.getDefault().post(RESULT_EVENT.SUCCESS);

    }


    /**
     * Parser for the "solar_st_series" server. Each qualifying server row becomes one Season, and
     * each list item's link in that row becomes one Episode.
     */
    void parseServerRows(String content) {


        if(serverList.size() > 0)
            return;

        Document doc = Jsoup.parse(content);

        // The class name here is the same "server row" string that the page script searched for.
        Elements elements = doc.getElementsByClass("server row");

        // Counts only the rows that were kept. It is used for both the 1-based SOURCE label and
        // the 0-based selectedSourceIndex.
        int serverCount = 0;

        for(Element element : elements) {

            Season season = new Season();
            // The row's data-id is kept in the Season's imageUrl field and copied into each
            // episode's serverId.
            season.imageUrl = element.attr("data-id");

            // Only the OpenLoad server rows are used
            if(element.text().contains("OpenLoad")) {
                Elements episodesEl = element.select("li");
                // A row with no list items is skipped and is not counted.
                if(episodesEl.size() < 1)
                    continue;

                for(Element el : episodesEl) {
                    try {
                        Element linkEl = el.select("a").first();

                        // The link's href is made absolute by putting the site's base address in
                        // front of it.
                        final String linkHtml = "https://solarmoviex.to" + linkEl.attr("href");
                        final String episodeText = linkEl.text().trim();

                        Episode ep = new Episode();
                        ep.title = "Episode " + episodeText;
                        ep.url = linkHtml;
                        if (season.imageUrl != null) {
                            ep.serverId = season.imageUrl;
                        }

                        if (!ep.title.contains("Episode 00:") && !ep.title.contains("Episode 0:")
                                && !ep.title.contains("Episode 0 ") && !ep.title.contains("Episode Special") && !ep.title.contains("Episode 00 ")) {
                            season.episodes.add(ep);
                        }

                        // Because serverCount is incremented only after the row is finished, it
                        // equals the zero-based index of this source. For example, if the active
                        // link is in the second kept row, the value is 1.
                        if(linkEl.attr("class") != null && linkEl.attr("class").contains("active")) {
                            selectedSourceIndex = serverCount;
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }

                // A row whose episodes were all filtered out is not added and is not counted, so
                // SOURCE numbers stay without gaps.
                if(season.episodes.size() > 0) {
                    serverCount = serverCount + 1;
                    season.title = "SOURCE " + serverCount  + "  [ " + season.episodes.size() + " episodes ]";
                    serverList.add(season);
                }
            }


        }


        // SUCCESS is posted only when at least one source was found. Otherwise the screen keeps
        // waiting.
        if(serverList.size() > 0)
            EventBus.getDefault().post(RESULT_EVENT.SUCCESS);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the count and each server's episode list under "server" plus its index. onCreate
        // reads back exactly these keys.
        outState.putInt("server_size", serverList.size());

        for(int i=0; i<serverList.size(); i++) {
            outState.putParcelableArrayList("server" + i, serverList.get(i).episodes);
        }
    }

    // Reads the "server row" elements from the loaded page and hands them to the parsers.
    class ServerRowClient extends XWalkResourceClient {

        boolean scriptInjected = false;

        public ServerRowClient(XWalkView view) {
            super(view);
        }


        @Override
        public void onLoadStarted(XWalkView view, String url) {
            super.onLoadStarted(view, url);

        }


        @Override
        public void onDocumentLoadedInFrame(XWalkView view, long frameId) {
            super.onDocumentLoadedInFrame(view, frameId);

            if(serverList.size() > 0)
                return;

            if(webView == null)
                return;
            // The script joins the outerHTML of every element with both the "server" and "row"
            // classes, putting a space before each. A page without such elements returns an empty
            // string.
            webView.evaluateJavascript("(function(){\n var value = '';\n var scripts = document.getElementsByClassName('server row'); \n for(var i=0; i<scripts.length; i++)\n {\n    value = value + ' ' + scripts[i].outerHTML;\n }\n return value;\n}())", new ValueCallback() {
                @Override
                public void onReceiveValue(Object html) {
                    // The callback receives an Object, which is cast to String before processing.
                    processServerHtml((String) html);
                }

                public void processServerHtml(String html) {
                    if (html == null) {
                        return;
                    }
                    // Results shorter than 100 characters are treated as holding no server rows
                    // and are ignored.
                    if (html.length() < 100) {
                        return;
                    }
                    // Checked again here because the other load callback may have filled
                    // serverList while this script was running.
                    if(serverList.size() > 0)
                        return;

                    String unescaped;
                    try {
                        // Undoes the escape sequences in the returned value so that Jsoup sees
                        // plain markup. A malformed escape ends the attempt without parsing
                        // anything.
                        unescaped = StringEscapeUtils.unescapeJava(html);
                    } catch (Exception e) {
                        e.printStackTrace();
                        return;
                    }
                    // The parser is chosen by the movie's server value. Any other value parses
                    // nothing.
                    if(movie.getServer().equals("solar_st_series")) {
                        parseServerRows(unescaped);
                    }  else if(movie.getServer().equals("series123")) {
                        parseEpisodesHtml(unescaped);
                    }

                }
            });


        }


        @Override
        public void onLoadFinished(XWalkView view, String url) {
            // This runs the same collection as onDocumentLoadedInFrame, so rows are still found if
            // they were not present when the document first loaded.
            super.onLoadFinished(view, url);

            if(serverList.size() > 0)
                return;

            if(webView == null)
                return;

            webView.evaluateJavascript("(function(){\n var value = '';\n var scripts = document.getElementsByClassName('server row'); \n for(var i=0; i<scripts.length; i++)\n {\n    value = value + ' ' + scripts[i].outerHTML;\n }\n return value;\n}())", new ValueCallback() {
                @Override
                public void onReceiveValue(Object html) {
                    processServerHtml((String) html);
                }

                public void processServerHtml(String html) {
                    if (html == null) {
                        return;
                    }
                    // Short results are ignored here just as in the frame callback. That leaves a
                    // later load free to try again.
                    if (html.length() < 100) {
                        return;
                    }
                    if(serverList.size() > 0)
                        return;

                    String unescaped;
                    try {
                        unescaped = StringEscapeUtils.unescapeJava(html);
                    } catch (Exception e) {
                        e.printStackTrace();
                        return;
                    }
                    // The same dispatch as in the frame callback. Whichever callback succeeds
                    // first fills serverList, and later calls stop at the size checks.
                    if(movie.getServer().equals("solar_st_series")) {
                        parseServerRows(unescaped);
                    }  else if(movie.getServer().equals("series123")) {
                        parseEpisodesHtml(unescaped);
                    }

                }
            });

        }
    }
}
