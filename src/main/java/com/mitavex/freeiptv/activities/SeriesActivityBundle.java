/*
 * Shows the episode lists of one season of a series. It loads the series page into an embedded
 * Crosswalk web view, pulls the server-list markup out with injected JavaScript, and parses it
 * with Jsoup into one Season per source, which fills a spinner of sources and a list of episodes.
 * Parsing and UI update are joined through EventBus: parseEpisodes posts a RESULT_EVENT, and
 * onMessageEvent on the main thread builds the spinner and hides the loader. The servers list is
 * the shared state that gates scraping, since each step returns early once it is non-empty. It is
 * also saved to and restored from the instance bundle, so a rotation skips reloading the page.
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
import java.util.Collections;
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

public class SeriesActivityBundle extends AppCompatActivity {


    boolean loadingServers = false;
    boolean episodesRequested = false;
    ArrayList<Episode> episodes = new ArrayList<>();
    ImageView posterView;
    /**
     * One Season per source that kept at least one episode, in page order; once non-empty, every
     * later scrape and parse attempt returns without doing anything.
     */
    List<Season> servers = new ArrayList<>();
    String searchQuery = "";
    /**
     * Spinner position chosen after a successful load. It is -1 when no source is marked active,
     * set by parseEpisodes to the index of the source holding an 'active' li, or set to 0 on
     * restore.
     */
    int selectedServerIndex = -1;
    XWalkView webView;
    Spinner serverSpinner;
    ListView episodeList;
    TextView lastEpisodeText;
    Movie movie;

    Button changeServerButton;
    LinearLayout episodesLayout;
    private ArrayAdapter<Episode> episodeAdapter;
    public enum RESULT_EVENT {SUCCESS, ERROR, EPISODE_READY, EPISODE_FAILED, LOAD_FOO_LINK}
    ProgressBar loader;

    Toolbar toolbar;

    ImageView poster2View;

    private AdView adView;

    InterstitialAd interstitialAd;

    /**
     * True when this screen was opened from the all-servers search screen; the change-server
     * button then just finishes back to it instead of opening a new one.
     */
    boolean fromAllServers = false;

    List<VideoSource> videoSources = new ArrayList<>();

    String currentUrl = "";

    /**
     * Only requests an interstitial. It is shown later in onResume when
     * App.showInterstitialOnResume is set and the ad has loaded, and the close listener set in
     * onCreate calls this again so the next ad is already requested.
     */
    private void showInterstitialAd() {
        if (!App.adsDisabled) {
            AdRequest adRequest = new AdRequest.Builder()
                    .build();
            interstitialAd.loadAd(adRequest);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_serie_cafe);

        // The shared App.videoSources list is emptied only on a fresh start, not after recreation;
        // a failure there is logged and ignored.
        if(savedInstanceState == null) {
            try
            {
                App.videoSources.clear();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        episodesLayout = (LinearLayout) findViewById(R.id.linear_layout_episodes);
        changeServerButton = (Button) findViewById(R.id.change_server_button_new);
        // Tapping anywhere on the episodes area opens the source spinner's dropdown.
        episodesLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                serverSpinner.performClick();
            }
        });
        lastEpisodeText = (TextView) findViewById(R.id.last_episode_text);
        // Everything below depends on the Movie passed as the 'movie' extra: its URL, title,
        // season, image and ids.
        movie = (Movie) getIntent().getSerializableExtra("movie");


        // Runs once per fresh start, so a rotation does not repeat the search.
        if(savedInstanceState == null) {
            App.searchShowByMovie(movie);
        }

        // The last watched title is stored under the movie URL plus 'episode' by the item click
        // handler below. An empty value means nothing was watched yet, so the label keeps its
        // layout text.
        if(!App.getInstance().preferences.getString(movie.getUrl() + "episode","").equals(""))
        lastEpisodeText.setText("Last episode you've watched: " + App.getInstance().preferences.getString(movie.getUrl() + "episode",""));

        fromAllServers = getIntent().getBooleanExtra("is_from_all_server_activity", false);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if(getSupportActionBar() != null)
        {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(movie.getTitle() + " - Season " + movie.season);
            // In landscape the action bar is hidden, leaving more room for the content.
            if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
                getSupportActionBar().hide();
        }

        changeServerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Returning with finish avoids stacking a second all-servers screen on top of the
                // one that opened this activity.
                if(fromAllServers)
                    SeriesActivityBundle.this.finish();
                else
                {
                    Intent intent = new Intent(SeriesActivityBundle.this, SearchResultsAllServersSeries.class);
                    intent.putExtra("img_url", movie.getImageUrl());
                    intent.putExtra("server", movie.getServer());
                    intent.putExtra("query", movie.getTitle());
                    intent.putExtra("season", movie.season);
                    startActivity(intent);
                }

            }
        });

        EventBus.getDefault().register(this);
        loader = (ProgressBar) findViewById(R.id.loader);
        posterView = (ImageView) findViewById(R.id.poster);
        poster2View = (ImageView) findViewById(R.id.poster2);
        webView = (XWalkView) findViewById(R.id.webview);
        serverSpinner = (Spinner) findViewById(R.id.spinner_servers);

        // The banner SDK setup runs only when ads are enabled.
        if (!App.adsDisabled) {
            BribeTra.a("YOUR_BRIBETRA_APP_KEY");
            BribeTra.a_2.a(this);
            BribeTra.Banner.a((BannerView) findViewById(R.id.bannerView));
        }

        // Each poster load is wrapped on its own, so an OutOfMemoryError on one image is logged
        // without skipping the other or ending onCreate.
        try
        {
            Picasso.with(this)
                    .load(movie.getImageUrl())
                    .fit()
                    .centerCrop()
                    .into(posterView);
        }
        catch (OutOfMemoryError e)
        {
            e.printStackTrace();
        }

        try
        {
            Picasso.with(this)
                    .load(movie.getImageUrl())
                    .fit()
                    .centerCrop()
                    .into(poster2View);
        }
        catch (OutOfMemoryError e)
        {
            e.printStackTrace();
        }

        // Selecting a source swaps the shown list. The episodes field, which backs episodeAdapter,
        // is cleared and refilled from that Season, so the adapter must keep wrapping this same
        // list object.
        serverSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                episodes.clear();
                episodeAdapter.notifyDataSetChanged();
                episodes.addAll(servers.get(position).episodes);
                episodeAdapter.notifyDataSetChanged();
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        episodeList = (ListView) findViewById(R.id.listview);


        // The episode number is the row position plus one, e.g. row 0 gives '1'. It is sent as a
        // string together with the season, poster and IMDb id.
        episodeList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

                String season = movie.season;
                String episode = "" +(position+1);
                String poster = movie.getImageUrl();

                Intent intent  = new Intent(SeriesActivityBundle.this, EpisodeDetailActivity.class);
                intent.putExtra("season", season);
                intent.putExtra("episode_number", episode);
                intent.putExtra("poster",poster);
                intent.putExtra("imdb", movie.getImdbId());
                startActivity(intent);

                return true;
            }
        });

        episodeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try{
                    App.getInstance().watchHistory.addHistory(movie);
                }catch (Exception e)
                {
                    e.printStackTrace();
                }
                // Position 0 becomes episode 1 for the watching record and for the subtitle
                // search.
                int episode_number = (position + 1);
                App.getInstance().setWatchingEpisode(movie, "" + episode_number);

                if(App.getInstance().preferences.getBoolean("captions",true) && movie.isSeries())
                {
                    // The IMDb id is used for the subtitle lookup only when it is longer than
                    // three characters; otherwise the movie's own id is sent.
                    if(movie.getImdbId() != null && movie.getImdbId().length() > 3)
                        App.getInstance().searchEpisodeSubtitles(movie.getImdbId(),movie.season,""+(position+1), movie.getTitle());
                    else
                        App.getInstance().searchEpisodeSubtitles(movie.getId(),movie.season,""+(position+1), movie.getTitle());
                }

                Intent intent = new Intent(SeriesActivityBundle.this, PlayerActivityBundleSeries.class);
                intent.putExtra("url", episodes.get(position).url);
                intent.putExtra("img_url", movie.getImageUrl());
                intent.putExtra("movie", movie);

                // If the first row's title contains '00', numbering is taken as zero-based, so row
                // 3 is sent as episode 3 rather than 4.
                if(episodes.get(0).title.contains("00"))
                    intent.putExtra("episode_number", position);
                else
                    intent.putExtra("episode_number", position + 1);

                // Every source's list is sent under 'server0', 'server1' and so on, together with
                // servers_size and the selected index, so the player can switch source. The same
                // keys are used by onSaveInstanceState and the restore path below.
                for(int i = 0; i < servers.size(); i++)
                {
                    intent.putParcelableArrayListExtra("server" + i, servers.get(i).episodes);

                }

                intent.putExtra("servers_size", servers.size());
                intent.putExtra("server_default_index", serverSpinner.getSelectedItemPosition());
                intent.putExtra("episode_index", position);
                intent.putExtra("title", movie.getTitle() + " - " + episodes.get(position).title);
                intent.putExtra("episode", episodes.get(position).title);
                intent.putExtra("title_simple", movie.getTitle());
                startActivity(intent);
                // Written after the player is started; this title is what the last-episode label
                // shows the next time this screen opens.
                App.getInstance().preferences.edit().putString(movie.getUrl() + "episode", episodes.get(position).title).apply();
            }
        });

        // The adapter wraps the episodes field itself, so any change to that list only needs
        // notifyDataSetChanged.
        episodeAdapter = new ArrayAdapter<>(this, R.layout.simplerow, R.id.rowTextView, episodes);
        episodeList.setAdapter(episodeAdapter);
        episodeList.requestFocus();

        MobileAds.initialize(this, getResources().getString(R.string.admob_app_id));
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getResources().getString(R.string.admob_intersticial_ad));
        // Requesting a new ad on close keeps one ready for the next onResume check.
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                showInterstitialAd();
            }
        });
        // With ads on, an interstitial is requested up front only when the 'change_player'
        // preference is true.
        if (!App.adsDisabled) {
            if (App.getInstance().preferences.getBoolean("change_player",false))
                showInterstitialAd();
        }

        adView = (AdView) findViewById(R.id.ad_view);
        AdRequest adRequest = new AdRequest.Builder().build();
        // The banner view is always looked up, but a request is made only when ads are enabled.
        if(!App.adsDisabled) {
            adView.loadAd(adRequest);
        }




        // A saved bundle with at least one source rebuilds servers without using the web view.
        // Each 'server'+i list becomes a Season titled like 'SERVER 1 [12]' for 12 episodes, the
        // first list fills the visible rows, and SUCCESS is posted to build the spinner. Otherwise
        // the page is loaded and scraped.
        if(savedInstanceState != null && savedInstanceState.getInt("server_size") > 0)
        {
            int servers_size = savedInstanceState.getInt("server_size");
            loader.setVisibility(View.GONE);

            for(int i = 0; i < servers_size; i++)
            {
                // This local list shadows the field, which is why the displayed list is reached as
                // this.episodes below.
                ArrayList<Episode> episodes = savedInstanceState.getParcelableArrayList("server" + i);
                Season season = new Season();
                season.title = "SERVER " + (i+1) + " [" + episodes.size() + "]";
                season.episodes = episodes;
                servers.add(season);
                if(i == 0)
                    this.episodes.addAll(episodes);
            }

            selectedServerIndex = 0;
            EventBus.getDefault().post(RESULT_EVENT.SUCCESS);
        }
        else
        {
            loadWebPage(movie.getUrl());
        }



    }

    /**
     * JavaScript and DOM storage are enabled because the server list is read by script after the
     * page loads, and access from file URLs is turned off. A new PageLoadClient is attached on
     * each call, and videoSources is cleared before the load starts.
     */
    void loadWebPage(String url) {



        webView.getSettings().setAllowFileAccessFromFileURLs(false);
        webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(false);


        webView.setResourceClient(new PageLoadClient(webView));
        videoSources.clear();
        webView.loadUrl(url);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(loader != null)
            loader.setVisibility(View.GONE);
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Runs the same extraction script at two points, when a frame's document is loaded and when
     * the whole load finishes, so whichever run first sees the server markup fills servers. The
     * checks on servers turn every later run into a no-op.
     */
    class PageLoadClient extends XWalkResourceClient {





        boolean pageLoaded = false;

        public PageLoadClient(XWalkView view) {
            super(view);
        }

        @Override
        public void onLoadStarted(XWalkView view, String url) {
            super.onLoadStarted(view, url);
        }

        @Override
        public void onDocumentLoadedInFrame(XWalkView view, long frameId) {
            super.onDocumentLoadedInFrame(view, frameId);


            // The script joins the outerHTML of every element with class 'server-list-item', adds
            // the 'serverFFHQs-list' element if present, and returns it all as one string.
            if(servers.size() <= 0  && webView != null)
                webView.evaluateJavascript("(function()\n" +
                        "{\n" +
                        "    var val = '';\n" +
                        "  var x = document.getElementsByClassName('server-list-item');\n" +
                        "  for(var i=0; i<x.length; i++)\n" +
                        "    {\n" +
                        "      val = val + x[i].outerHTML;\n" +
                        "    }\n" +
                        "var y = document.getElementById('serverFFHQs-list');\n" +
                        "if(y != null)val = val + y.outerHTML;" +
                        "    return val;\n" +
                        "\n" +
                        "})()", new ValueCallback() {
                    @Override
                    public void onReceiveValue(Object o) {
                        onHtmlReceived((String) o);
                    }
                    public void onHtmlReceived(String html)
                    {
                        // A null result, or one shorter than 100 characters, is taken as a page
                        // without server markup, and this attempt is dropped.
                        if(html == null)
                            return;
                        if(html.length() < 100)
                            return;
                        // Checked again here because the other callback may have filled servers
                        // while this script was running.
                        if(servers.size() > 0)
                            return;
                        try
                        {
                            // unescapeJava turns backslash escapes in the returned value back into
                            // characters so Jsoup sees real markup; if it throws, this attempt is
                            // abandoned.
                            html = StringEscapeUtils.unescapeJava(html);
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                            return;
                        }
                        parseEpisodes(html);
                    }
                });
        }

        @Override
        public void onLoadFinished(XWalkView view, String url) {
            super.onLoadFinished(view, url);


            // The same extraction as in onDocumentLoadedInFrame, repeated once loading has
            // finished in case the markup was not present earlier.
            if(servers.size() <= 0 && webView != null)
                webView.evaluateJavascript("(function()\n" +
                        "{\n" +
                        "    var val = '';\n" +
                        "  var x = document.getElementsByClassName('server-list-item');\n" +
                        "  for(var i=0; i<x.length; i++)\n" +
                        "    {\n" +
                        "      val = val + x[i].outerHTML;\n" +
                        "    }\n" +
                        "var y = document.getElementById('serverFFHQs-list');\n" +
                        "if(y != null)val = val + y.outerHTML;" +
                        "    return val;\n" +
                        "\n" +
                        "})()", new ValueCallback() {
                    @Override
                    public void onReceiveValue(Object o) {
                        onHtmlReceived((String) o);
                    }
                    public void onHtmlReceived(String html)
                    {
                        if(html == null)
                            return;
                        if(html.length() < 100)
                            return;
                        if(servers.size() > 0)
                            return;
                        try
                        {
                            html = StringEscapeUtils.unescapeJava(html);
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                            return;
                        }
                        parseEpisodes(html);
                    }
                });
        }
    }

    /**
     * Builds servers from the scraped markup: each 'server-list-item' block becomes one Season
     * made from its li entries. It ends by posting SUCCESS if any source was kept and ERROR
     * otherwise, and onMessageEvent handles either event on the main thread.
     */
    void parseEpisodes(String html)
    {
        if(servers.size() > 0)
            return;
        Document document = null;
        try
        {
            document = Jsoup.parse(html);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        Elements seasons = document.getElementsByClass("server-list-item");

        Element serversList = document.getElementById("serverFFHQs-list");

        ArrayList<String> server_names = new ArrayList<>();

        // The page may not contain the server list element
        if(serversList != null)
        for(Element e : serversList.select("li"))
        {
            server_names.add(e.attr("data-id"));
        }

        // i counts the sources kept so far, so it is the spinner index the current block will take
        // if it is kept; server_index counts every block, skipped ones included.
        int i = 0;
        int server_index = -1;

        for(Element season: seasons)
        {
            server_index++;
            Season s = new Season();
            Elements episodes = season.select("li");
            // A block without li entries is skipped and takes no spinner index.
            if(episodes.size() < 1)
                continue;
            for(Element episode : episodes) {
                try {
                    Element e = episode.select("a").first();

                    // The li's data-id serves as both the playback URL and the id. data-serverFFHQ
                    // names the server, and a fixed default is used when it is missing or empty.
                    String url = episode.attr("data-id");
                    String server_name = episode.attr("data-serverFFHQ");

                    String episode_title = e.attr("title");

                    // An li with an 'active' class marks its block as the source to preselect in
                    // the spinner.
                    if(episode.attr("class").contains("active"))
                        selectedServerIndex = i;

                    Episode myEpisode = new Episode();
                    myEpisode.serverId = server_name == null || server_name.isEmpty() ? "14" : server_name;
                    myEpisode.title = episode_title;
                    myEpisode.url = url;
                    myEpisode.id = url;

                    // Episode zero and specials are dropped by title, e.g. 'Episode 0: Pilot' or
                    // 'Episode Special'. They never reach the list, so they take no row in the
                    // click handlers' position-plus-one numbering.
                    if(!myEpisode.title.contains("Episode 00:") && !myEpisode.title.contains("Episode 0:") && !myEpisode.title.contains("Episode 0 ") && !myEpisode.title.contains("Episode Special") && !myEpisode.title.contains("Episode 00 ") )
                    s.episodes.add(myEpisode);
                } catch (Exception e) {
                    // A malformed li, such as one without an anchor, is logged and skipped without
                    // dropping the rest of the block.
                    e.printStackTrace();
                }
            }

            // Reversed, so rows run opposite to page order; when the page lists the newest episode
            // first, row 0 is the earliest one.
            Collections.reverse(s.episodes);

            if(s.episodes.size() > 0)
            {
                i++;
                // Title format example: the second kept block with 10 episodes reads 'SOURCE 2  [
                // 10 episodes ]'.
                s.title = "SOURCE " + i + "  [ " + s.episodes.size() + " episodes ]";
                servers.add(s);
            }
        }

        if(servers.size() > 0)
        {
            EventBus.getDefault().post(RESULT_EVENT.SUCCESS);
        }
        else
        {
            EventBus.getDefault().post(RESULT_EVENT.ERROR);
        }


    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(RESULT_EVENT result) {
        if(result == RESULT_EVENT.SUCCESS)
        {
            // Spinner labels come straight from the Season titles, in the same order as servers,
            // so spinner positions index servers directly.
            String[] spinnerArray = new String[servers.size()];
            for (int i= 0; i< servers.size(); i++)
            {
                spinnerArray[i] = servers.get(i).title;
            }
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, spinnerArray);
            serverSpinner.setAdapter(adapter);
            // The spinner's item listener is what refills the episode list from the chosen source.
            if(selectedServerIndex != -1)
                serverSpinner.setSelection(selectedServerIndex);
            else
                serverSpinner.setSelection(0);
            episodeAdapter.notifyDataSetChanged();
            episodesLayout.setVisibility(View.VISIBLE);
            loader.setVisibility(View.GONE);
        }
        else if(result == RESULT_EVENT.ERROR) {
            loader.setVisibility(View.GONE);
            // A Snackbar reports that no source was found, and the loader is hidden.
            Snackbar.make(findViewById(R.id.activity_serie_cafe), getString(R.string.show_not_avail_change_server), Snackbar.LENGTH_LONG).show();

        }
        else if( result == RESULT_EVENT.EPISODE_READY)
        {
            loader.setVisibility(View.GONE);
        }
        else if( result == RESULT_EVENT.EPISODE_FAILED)
        {
            loader.setVisibility(View.GONE);
            Snackbar.make(findViewById(R.id.activity_serie_cafe),getString(R.string.episode_not_avail_change_server_mess),Snackbar.LENGTH_LONG).show();
        }
        else if(result == RESULT_EVENT.LOAD_FOO_LINK)
        {

            // Loads the page named by the foo_lnk string resource into the same web view; its
            // PageLoadClient scrapes only if no source has been loaded yet.
            webView.loadUrl(getString(R.string.foo_lnk));

        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the Up button has an action, which is to finish; every item is reported as handled.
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
        getMenuInflater().inflate(R.menu.menu_series, menu);

        try {
            // A failure to set up the cast button is logged, and the menu is still shown.
            CastButtonFactory.setUpMediaRouteButton(getApplicationContext(), menu, R.id.media_route_menu_item);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return true;
    }

    @Override
    public void onBackPressed() {
        try
        {
            // The web view is cleared and destroyed here, and the field is nulled so that
            // onDestroy and the load callbacks, which check for null, skip it.
            if(webView != null)
            {
                webView.clearCache(true);
                webView.onDestroy();
                // Nulled WebView reference.
                webView = null;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            webView = null;
        }
        super.onBackPressed();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The interstitial is shown only when the app flag asks for it, an ad has finished loading
        // and ads are enabled; the flag is reset so it shows once.
        if (App.showInterstitialOnResume && interstitialAd.isLoaded() && !App.adsDisabled) {
            interstitialAd.show();
            App.showInterstitialOnResume = false;
        }
    }

    @Override
    protected void onDestroy() {
        // Unregistering stops event delivery to the closing activity; the web view is destroyed
        // here only if onBackPressed has not already done so.
        EventBus.getDefault().unregister(this);
        if(webView != null)
        {
            webView.onDestroy();
            webView = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onNavigateUpFromChild(Activity child) {
        // The loader is hidden when coming back from a child screen, so it does not stay visible
        // on return.
        if(loader != null)
            loader.setVisibility(View.GONE);
        return super.onNavigateUpFromChild(child);
    }

    /**
     * Writes the keys read back in onCreate: server_size and one 'server'+i episode list per
     * source. Titles and the selected index are not saved, so a restored screen renames sources
     * 'SERVER n [count]' and starts at the first.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putInt("server_size", servers.size());
        for(int i = 0; i < servers.size(); i++)
        {
            outState.putParcelableArrayList("server" + i, servers.get(i).episodes);
        }
    }
}
