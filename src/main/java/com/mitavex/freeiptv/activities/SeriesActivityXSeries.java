/*
 * Displays one season of a show as a list of episodes scraped from a web page. onCreate either
 * rebuilds the server lists from the saved Bundle or calls loadPage, which points an XWalkView at
 * movie.getUrl() with a PageLoadClient. That client reads the page HTML through JavaScript,
 * unescapes it and passes it to parseEpisodes, which fills the shared servers list and posts a
 * RESULT_EVENT on EventBus. onMessageEvent fills the spinner, and the spinner's selection copies
 * one server's episodes into the list behind the ListView. The servers list also acts as a done
 * flag: once it is non-empty, the scraping callbacks and parseEpisodes return early.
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

/**
 * Shows one season of a show: episodes are scraped from movie.getUrl() in an XWalkView and grouped
 * by server in a spinner. Tapping an episode opens PlayerActivityWWE with every server's list.
 */
public class SeriesActivityXSeries extends AppCompatActivity {
    /**
     * Events posted on the default EventBus and handled by onMessageEvent on the main thread.
     * SUCCESS comes from parseEpisodes or from state restoration, and ERROR comes from
     * parseEpisodes. The other three are only handled in this file.
     */
    public enum RESULT_EVENT {
        SUCCESS,
        ERROR,
        EPISODE_READY,
        EPISODE_FAILED,
        LOAD_FOO_LINK,
    }

    /**
     * Backing list of episodeAdapter, holding the episodes of the server chosen in the spinner.
     * Its positions are the indexes the click listeners use to pick an episode.
     */
    ArrayList<Episode> episodes = new ArrayList<>();
    /**
     * One Season per source, each with its own episode list. parseEpisodes adds to it only while
     * it is empty, and onSaveInstanceState writes each entry under a "server" + index key.
     */
    List<Season> servers = new ArrayList<>();
    String currentQuery = "";

    Button changeServerButton;
    private ArrayAdapter<Episode> episodeAdapter;
    ImageView poster;
    ImageView secondPoster;
    InterstitialAd interstitialAd;
    /**
     * Sent to the player as server_default_index and used to reselect the spinner entry. It stays
     * -1 until state is restored, which sets it to 0.
     */
    int selectedServerIndex = -1;
    /**
     * Chooses what the change-server button does: when true it just finishes this screen,
     * otherwise it opens the all-servers search for the same title and season.
     */
    boolean returnToCaller = false;

    /**
     * Emptied each time loadPage starts a new load.
     */
    List<VideoSource> videoSources = new ArrayList<>();

    Movie movie;
    String lastUrl = "";

    ProgressBar loadingBar;

    ListView episodeList;
    TextView lastEpisodeText;
    LinearLayout episodesLayout;
    Spinner serversSpinner;
    XWalkView webView;
    Toolbar toolbar;
    private AdView adView;

    /**
     * Wires views, listeners and ads, then restores or scrapes. The order matters: episodeAdapter,
     * the spinner, the loader and EventBus registration all exist before the restore branch posts
     * SUCCESS, which is handled at once and uses them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_serie_cafe);
        episodesLayout = (LinearLayout) findViewById(R.id.linear_layout_episodes);

        // A tap anywhere on the episodes area opens the server spinner's dropdown.
        episodesLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                serversSpinner.performClick();
            }
        });
        // Clear only if it's the initial instance and not after returned from recreation (after rotating
        // the screen for example)
        if (savedInstanceState == null) {
            // The shared App episode list is reset only on a fresh start, and a failure here is
            // only logged.
            try {
                App.getInstance().episodeList.clear();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        changeServerButton = (Button) findViewById(R.id.change_server_button_new);
        lastEpisodeText = (TextView) findViewById(R.id.last_episode_text);
        movie = (Movie) (getIntent().getSerializableExtra("movie"));

        // Only a fresh start calls App.searchShowByMovie, so a rotation does not repeat the
        // lookup.
        if (savedInstanceState == null) {
            App.searchShowByMovie(movie);
        }

        // Reads the title saved by the item click handler under movie.getUrl() + "episode". For
        // example, a URL ending in "/show" gives a key ending in "/showepisode", and an empty
        // value hides the line.
        if (!App.getInstance().prefs.getString(movie.getUrl() + "episode", "").equals("")) {
            lastEpisodeText.setText("Last episode you've watched: " + App.getInstance().prefs.getString(movie.getUrl() + "episode", ""));
        }

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(movie.getTitle() + " - Season " + movie.season);
            // If we are in landscape mode then we should hide the toolbar.
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                getSupportActionBar().hide();
            }
        }
        changeServerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (returnToCaller) {
                    finish();
                } else {
                    // The search screen receives the poster, server, title as query and season, so
                    // it can look up the same season elsewhere.
                    Intent returnIntent = new Intent(SeriesActivityXSeries.this, SearchResultsAllServersSeries.class);
                    returnIntent.putExtra("img_url", movie.getImageUrl());
                    returnIntent.putExtra("server", movie.getServer());
                    returnIntent.putExtra("query", movie.getTitle());
                    returnIntent.putExtra("season", movie.season);
                    startActivity(returnIntent);
                }
            }
        });

        // When fastPlayerLaunch is set, this banner, the AdMob banner, the interstitial requests
        // and the onResume interstitial are all skipped.
        if(!App.fastPlayerLaunch) {
            BribeTra.a("YOUR_BRIBETRA_APP_KEY");
            BribeTra.a_2.a(this);
            BribeTra.Banner.a((BannerView) findViewById(R.id.bannerView));
        }

        // Must come before the restore branch posts SUCCESS, or that event would not reach
        // onMessageEvent. It is undone in onDestroy.
        EventBus.getDefault().register(this);

        loadingBar = (ProgressBar) findViewById(R.id.loader);
        poster = (ImageView) findViewById(R.id.poster);
        secondPoster = (ImageView) findViewById(R.id.poster2);
        webView = findViewById(R.id.webview);
        serversSpinner = (Spinner) findViewById(R.id.spinner_servers);

        // Each poster load has its own try, so an OutOfMemoryError on the first does not stop the
        // second.
        try {
            Picasso.with(this).load(movie.getImageUrl()).fit().centerCrop().into(poster);
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        }
        try {
            Picasso.with(this).load(movie.getImageUrl()).fit().centerCrop().into(secondPoster);
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        }
        // Show the episodes of the server picked in the spinner
        serversSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapter, View view, int position, long id) {
                // Edits the list in place because the adapter wraps this exact list. Clearing
                // before adding keeps it equal to the chosen server's episodes.
                episodes.clear();
                episodeAdapter.notifyDataSetChanged();
                episodes.addAll(servers.get(position).episodes);
                episodeAdapter.notifyDataSetChanged();
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        episodeList = (ListView) findViewById(R.id.listview);
        // A long press opens episode details with number position + 1, so the third row sends "3",
        // whatever its title says.
        episodeList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
                String season = movie.season;
                String episodeNumber = "" + (i + 1);
                String poster = movie.getImageUrl();
                Intent episodeIntent = new Intent(SeriesActivityXSeries.this, EpisodeDetailActivity.class);
                episodeIntent.putExtra("season", season);
                episodeIntent.putExtra("episode_number", episodeNumber);
                episodeIntent.putExtra("poster", poster);
                episodeIntent.putExtra("imdb", movie.getImdbId());
                startActivity(episodeIntent);

                return true;
            }
        });
        episodeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                try {
                    // A history write failure is logged and does not block playback.
                    App.getInstance().movieDatabase.addHistory(movie);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                int episodeNumber = i + 1;
                App.getInstance().setWatchingEpisode(movie, "" + episodeNumber);

                // Captions default to on. The subtitle search uses the IMDb id when it is longer
                // than 3 characters, otherwise movie.getId(), with episode number position + 1.
                if (App.getInstance().prefs.getBoolean("captions", true)) {
                    if (movie.isSeries()) {
                        if (movie.getImdbId() != null && movie.getImdbId().length() > 3) {
                            App.getInstance().searchEpisodeSubtitles(movie.getImdbId(), movie.season, "" + (i + 1), movie.getTitle());
                        } else {
                            App.getInstance().searchEpisodeSubtitles(movie.getId(), movie.season, "" + (i + 1), movie.getTitle());
                        }
                    }
                }
                Intent resultIntent = new Intent(SeriesActivityXSeries.this, PlayerActivityWWE.class);
                resultIntent.putExtra("url", episodes.get(i).url);
                resultIntent.putExtra("img_url", movie.getImageUrl());
                resultIntent.putExtra("movie", movie);

                // If the first episode's title contains "00", numbering is taken to start at zero.
                // Then row i = 3 sends 3, instead of 4.
                if (episodes.get(0).title.contains("00")) {
                    resultIntent.putExtra("episode_number", i);
                } else {
                    resultIntent.putExtra("episode_number", i + 1);
                }


                // Every server's list goes to the player under keys server0, server1 and so on,
                // plus servers_size, so it can switch servers. With two servers it gets server0,
                // server1 and servers_size 2.
                for (int j = 0; j < servers.size(); j++) {

                    resultIntent.putParcelableArrayListExtra("server" + j, servers.get(j).episodes);
                }
                resultIntent.putExtra("servers_size", servers.size());
                resultIntent.putExtra("server_default_index", selectedServerIndex);
                resultIntent.putExtra("episode_index", i);
                resultIntent.putExtra("title", movie.getTitle() + " - " + episodes.get(i).title);
                resultIntent.putExtra("episode", episodes.get(i).title);
                resultIntent.putExtra("title_simple", movie.getTitle());
                startActivity(resultIntent);
                // Saved after the player starts, and read back on the next onCreate for the
                // last-episode line.
                App.getInstance().prefs.edit().putString(movie.getUrl() + "episode", episodes.get(i).title).apply();
            }
        });

        // Wraps episodes directly, so later changes to that list appear after
        // notifyDataSetChanged.
        episodeAdapter = new ArrayAdapter<>(SeriesActivityXSeries.this,
                R.layout.simplerow, R.id.rowTextView, episodes);

        episodeList.setAdapter(episodeAdapter);
        episodeList.requestFocus();

        MobileAds.initialize(this, getResources().getString(R.string.admob_app_id));
        this.adView = (AdView) this.findViewById(R.id.ad_view);

        // The banner request is built in every case but only loaded when fastPlayerLaunch is off.
        AdRequest adRequest = new AdRequest.Builder().build();
        if (!App.fastPlayerLaunch) {
            this.adView.loadAd(adRequest);
        }

        this.interstitialAd = new InterstitialAd(this);
        this.interstitialAd.setAdUnitId(getResources().getString(R.string.admob_intersticial_ad));
        // Requests a fresh interstitial each time one closes, so a later onResume can have one
        // ready.
        this.interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                requestInterstitialAd();
            }
        });

        // The first interstitial is requested only when the "change_player" preference is true.
        if (!App.fastPlayerLaunch) {
            if (App.getInstance().prefs.getBoolean("change_player", false)) {
                requestInterstitialAd();
            }
        }

        // Rebuilds one Season per saved "server" + i list; the second list with 12 episodes
        // becomes "SERVER 2 [12]". The visible list is filled from the first, then SUCCESS is
        // posted instead of loading the page again.
        if (savedInstanceState != null) {
            int size = savedInstanceState.getInt("server_size");
            loadingBar.setVisibility(View.GONE);
            for (int i = 0; i < size; i++) {
                ArrayList<Episode> restoredEpisodes = savedInstanceState.getParcelableArrayList("server" + i);
                Season server = new Season();
                server.title = "SERVER " + (i + 1) + " [" + restoredEpisodes.size() + "]";
                server.episodes = restoredEpisodes;
                this.servers.add(server);
                if (i == 0) {
                    this.episodes.addAll(restoredEpisodes);
                }
            }
            selectedServerIndex = 0;
            EventBus.getDefault().post(RESULT_EVENT.SUCCESS);
        } else {
            loadPage(movie.getUrl());
        }
    }

    private void requestInterstitialAd() {
        if(!App.fastPlayerLaunch) {
            AdRequest adRequest2 = new AdRequest.Builder().build();
            this.interstitialAd.loadAd(adRequest2);
        }
    }

    /**
     * JavaScript and storage are enabled because the episode HTML is read through
     * evaluateJavascript. Each call installs a new PageLoadClient and empties videoSources before
     * loading.
     */
    void loadPage (String url) {
        webView.getSettings().setAllowFileAccessFromFileURLs(true);
        webView.getSettings().setAllowUniversalAccessFromFileURLs(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(false);

        webView.setResourceClient(new PageLoadClient(webView));

        videoSources.clear();

        webView.loadUrl(url);
    }
    /**
     * Pulls the page HTML at two moments, after a frame's document loads and after the whole load
     * finishes. Whichever parses first fills servers, and that stops the other.
     */
    class PageLoadClient extends XWalkResourceClient {

        boolean finished = false;

        public PageLoadClient(XWalkView view) {
            super(view);
        }

        @Override
        public void onLoadStarted (XWalkView view, String url) {
            super.onLoadStarted(view, url);
        }

        @Override
        public void onDocumentLoadedInFrame (XWalkView view, long frameId) {
            super.onDocumentLoadedInFrame(view, frameId);
            // Returns if servers is already filled, or if onBackPressed has destroyed and nulled
            // the view.
            if (servers.size() > 0 || webView == null) {
                return;
            }
            webView.evaluateJavascript(
                    "document.documentElement.outerHTML",
                    new ValueCallback() {
                        @Override
                        public void onReceiveValue(Object value) {
                            handleHtml((String) value);
                        }
                        public void handleHtml(String html) {
                            // Results under 20 characters count as empty. A page containing the
                            // browser-check text is skipped without parsing, so no event is posted
                            // for it.
                            if (html == null || html.length() < 20) {
                                return;
                            }
                            if (html.contains("Checking your browser before accessing")) { // Cloudflare protection
                                return;
                            }
                            if (servers.size() > 0) {
                                return;
                            }
                            // The script result comes back as a quoted string with backslash
                            // escapes. unescapeJava turns these back into plain HTML before Jsoup
                            // reads it, and a failure drops this result.
                            String unescaped = "";
                            try {
                                unescaped = StringEscapeUtils.unescapeJava(html);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                                return;
                            }

                            parseEpisodes(unescaped);
                        }
                    });
        }

        @Override
        public void onLoadFinished (XWalkView view, final String url) {
            super.onLoadFinished(view, url);

            // Checked before the script runs to avoid a needless evaluateJavascript round trip;
            // the callback checks again because the other path may finish first.
            if (servers.size() > 0) {
                return;
            }

            if (webView == null || webView.getUrl().contains("foo")) { // If we are still in the foo link
                return;
            }

            webView.evaluateJavascript("(function(){var el = document.documentElement; var xml = el.innerHTML; return xml;})()",
                    new ValueCallback() {
                        @Override
                        public void onReceiveValue(Object value) {
                            handleRenderedHtml((String) value);
                        }
                        public void handleRenderedHtml(String html) { // rendered HTML from webView
                            if (html == null) { return; }
                            // Needs at least 100 characters, a higher floor than the frame path's
                            // 20. The servers check here catches a parse that finished while the
                            // script ran.
                            if (html.length() < 100 || servers.size() > 0 ) { return; }
                            String unescaped = "";
                            try {
                                unescaped = StringEscapeUtils.unescapeJava(html);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                                return;
                            }

                            parseEpisodes(unescaped);
                        }
                    });
        }

    }
    /**
     * Hides the loader whenever any started activity returns.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultIntent) {
        if (loadingBar != null) {
            loadingBar.setVisibility(View.GONE);
        }
        super.onActivityResult(requestCode, resultCode, resultIntent);
    }

    // Reads the episode links of the first "ep_link full" block; the episode id is the part after the last '='
    void parseEpisodes(String html) {
        // Runs only while servers is empty, and reads only the first element with class "ep_link
        // full" as one Season. With five links it is titled "SOURCE 1  [ 5 episodes ]". If no such
        // element exists, no event is posted and the loader stays.
        if (servers.size() <= 0) {
            Document doc = null;
            try {
                doc = Jsoup.parse(html);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            Elements episodeElements = doc.getElementsByClass("ep_link full");
            if (episodeElements.size() >= 1) {
                Season season0 = new Season();
                for (Element episode : episodeElements.get(0).select("A")) {
                    String title = episode.text().trim();
                    String link = episode.attr("href");
                    Episode serie = new Episode();
                    // The id is the text after the last '=': href "watch?ep=42" gives "42", and an
                    // href with no '=' keeps the whole href as its id.
                    String[] epResults = link.split("=");

                    serie.id = epResults[epResults.length - 1].trim();
                    serie.title = title;
                    serie.url = link;
                    season0.episodes.add(serie);
                }
                if (season0.episodes.size() > 0) {
                    season0.title = "SOURCE 1  [ " + season0.episodes.size() + " episodes ]";
                    servers.add(season0);

                    // After a successful parse, the view leaves the episode page for
                    // R.string.foo_lnk.
                    if (webView != null)
                        webView.loadUrl(getString(R.string.foo_lnk));
                }

                // This check sits inside the found-block branch, so ERROR means the block existed
                // but held no links.
                if (servers.size() > 0) {
                    EventBus.getDefault().post(RESULT_EVENT.SUCCESS);
                } else {
                    EventBus.getDefault().post(RESULT_EVENT.ERROR);
                }
            }
        }
    }
    /**
     * Runs on the main thread. On SUCCESS it fills the spinner with server titles and selects the
     * restored index or 0; that selection leads to onItemSelected loading the episodes. It then
     * shows the list, hides the loader and sends the view to R.string.foo_lnk.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(RESULT_EVENT event) {
        if (event == RESULT_EVENT.SUCCESS) {
            String[] items = new String[servers.size()];

            for (int i = 0; i < servers.size(); i++) {
                items[i] = servers.get(i).title;
            }

            // Create the adapter to convert the array to views
            ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, items);
            // Attach the adapter to the spinner
            serversSpinner.setAdapter(adapter);
            if (selectedServerIndex != -1) {
                serversSpinner.setSelection(selectedServerIndex);
            } else {
                serversSpinner.setSelection(0);
            }
            episodeAdapter.notifyDataSetChanged(); // Don't forget to notify that data changed
            episodesLayout.setVisibility(View.VISIBLE);
            loadingBar.setVisibility(View.GONE);

            if (webView != null)
                webView.loadUrl(getString(R.string.foo_lnk));
        } else if (event == RESULT_EVENT.ERROR) {
            loadingBar.setVisibility(View.GONE);
            Snackbar snackbar2 = Snackbar
                    .make(findViewById(R.id.activity_serie_cafe), getString(R.string.show_not_avail_change_server), Snackbar.LENGTH_LONG);

            snackbar2.show();
        } else if (event == RESULT_EVENT.EPISODE_READY) {
            loadingBar.setVisibility(View.GONE);
        } else if (event == RESULT_EVENT.EPISODE_FAILED) {
            loadingBar.setVisibility(View.GONE);
            Snackbar snackbar2 = Snackbar
                    .make(findViewById(R.id.activity_serie_cafe), getString(R.string.episode_not_avail_change_server_mess), Snackbar.LENGTH_LONG);
            snackbar2.show();
        } else if (event == RESULT_EVENT.LOAD_FOO_LINK) {
            if (webView != null)
                webView.loadUrl(getString(R.string.foo_lnk));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only Up is acted on, but every item is reported as handled.
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                finish();
                break;
        }
        return true;
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_series, menu);

        // A Cast setup failure is logged so the menu still shows.
        try {
            CastButtonFactory.setUpMediaRouteButton(getApplicationContext(),menu,R.id.media_route_menu_item);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return true;
    }

    @Override
    public void onBackPressed() {
        // Clears the WebView cache and destroys it before leaving. The null field then makes
        // late onLoadFinished calls return early.
        try {
            if (webView != null) {
                webView.clearCache(true);
                webView.onDestroy();
                webView = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Nulling the field in the catch as well keeps load callbacks off a view that failed
            // mid-teardown.
            webView = null;
        }
        super.onBackPressed();
    }
    @Override
    protected void onResume() {
        super.onResume();
        // An interstitial shows on resume only when App.adsShown is set and one has finished
        // loading. The flag is then cleared, so each setting gives at most one showing.
        if (App.adsShown) {
            if (interstitialAd.isLoaded() && !App.fastPlayerLaunch) {
                interstitialAd.show();
                App.adsShown = false;
            }
        }
    }
    @Override
    protected void onDestroy() {
        // Pairs with the register call in onCreate.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }
    @Override
    public boolean onNavigateUpFromChild(Activity child) {
        if (loadingBar != null) {
            loadingBar.setVisibility(View.GONE);
        }


        return super.onNavigateUpFromChild(child);
    }

    // Saving state
    @Override
    protected void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);

        // Writes the count and each list under the keys the restore branch in onCreate reads.
        // Titles are not saved; they are rebuilt as "SERVER n [count]".
        state.putInt("server_size", servers.size());

        for  (int i = 0; i < servers.size(); i++) {
            state.putParcelableArrayList("server" + i, servers.get(i).episodes);
        }
    }
}
