/*
 * Shows one cartoon's detail screen. It loads the show's web page into an embedded XWalkView and
 * runs JavaScript that returns the HTML of every element with class "les-content". Jsoup then
 * turns that HTML's links into Episode rows, and tapping a row opens PlayerActivity with the whole
 * list. Results travel as RESULT_EVENT values on the default EventBus, and onMessageEvent updates
 * the adapter, the loader and Snackbar messages on the main thread. The shared episodes list stays
 * empty until parsing succeeds; it is saved in onSaveInstanceState, so a recreated screen restores
 * it instead of loading the page again.
 */
package com.mitavex.freeiptv.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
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
import android.widget.ListView;
import android.widget.ProgressBar;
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
import com.mitavex.freeiptv.models.Cartoon;
import com.mitavex.freeiptv.models.Episode;
import com.mitavex.freeiptv.models.Movie;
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

public class CartoonDetailActivityNew extends AppCompatActivity {

    /**
     * Backs episodeAdapter directly, so rows appear once episodes are added and SUCCESS triggers
     * notifyDataSetChanged. While it is empty, parseEpisodes and both PageLoadClient hooks treat
     * parsing as still pending.
     */
    ArrayList<Episode> episodes = new ArrayList<>();
    ListView episodeList;
    TextView lastEpisodeText;
    Toolbar toolbar;
    Menu menu;
    Cartoon cartoon;
    Movie movie;
    ImageView posterView;
    ImageView posterView2;
    InterstitialAd interstitialAd;
    private AdView adView;
    private ArrayAdapter<Episode> episodeAdapter;
    ProgressBar loader;
    Button changeServerButton;
    boolean adsChecked = false;

    /**
     * Handled in onMessageEvent. Only SUCCESS and ERROR are posted in this class; EPISODE_READY,
     * EPISODE_FAILED and LOAD_FOO_LINK are only handled here.
     */
    public enum RESULT_EVENT{SUCCESS, ERROR, EPISODE_READY, EPISODE_FAILED, LOAD_FOO_LINK}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cartoon_details);
        changeServerButton = (Button) findViewById(R.id.button_change_server);
        changeServerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With a non-empty season, the series search gets the stripped title plus image,
                // server and season. Otherwise the plain search gets only the stripped title.
                String cleanQuery = App.getInstance().stripSeasonSuffix(movie.getTitle());
                if (movie.season != null && movie.season.length() != 0) {
                    Intent seriesIntent = new Intent(CartoonDetailActivityNew.this, SearchResultsAllServersSeries.class);
                    seriesIntent.putExtra("img_url", movie.getImageUrl());
                    seriesIntent.putExtra("server", "fmovies_io");
                    seriesIntent.putExtra("query", cleanQuery);
                    seriesIntent.putExtra("season", movie.season);
                    startActivity(seriesIntent);
                } else {
                    Intent i = new Intent(CartoonDetailActivityNew.this, SearchResultsActivity.class);
                    i.putExtra("query", cleanQuery);
                    startActivity(i);
                }
            }
        });


        // Only a fresh start clears the shared App.episodeList. A failure while clearing is
        // printed and ignored, so the screen still opens.
        if(savedInstanceState == null) {
            try {
                App.episodeList.clear();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        lastEpisodeText = (TextView) findViewById(R.id.last_episode_text);
        // The "movie" extra is required: toCartoon, getLastEpisode and getTitle are called on it
        // without a null check.
        this.movie = (Movie)getIntent().getSerializableExtra("movie");

        // Only a fresh start runs searchShowByMovie; a recreated screen skips it.
        if(savedInstanceState == null)
            App.searchShowByMovie(movie);
        this.cartoon = movie.toCartoon();
        lastEpisodeText.setText(movie.getLastEpisode());

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(movie.getTitle());
        }

        if (!App.fastPlayerLaunch){
            BribeTra.a("YOUR_BRIBETRA_APP_KEY");
            BribeTra.a_2.a(this);
            BribeTra.Banner.a((BannerView) findViewById(R.id.bannerView));
        }

        // Registered before loadWebPage starts or the restore path posts SUCCESS, so this
        // subscriber receives those events. onDestroy unregisters it.
        EventBus.getDefault().register(this);

        this.loader = (ProgressBar)findViewById(R.id.loader);
        this.posterView = (ImageView)findViewById(R.id.poster);
        this.posterView2 = (ImageView)findViewById(R.id.poster2);
        // Must be assigned before loadWebPage below, which configures and loads this view.
        this.webView = (XWalkView)findViewById(R.id.webview);

       // An OutOfMemoryError while loading the poster is caught, so a failed image leaves the view
       // empty instead of ending the activity.
       try {
           Picasso.with(this).load(movie.getImageUrl()).fit().centerCrop().into(posterView);
       }
       catch (OutOfMemoryError e){
           e.printStackTrace();
       }

        try {
            Picasso.with(this).load(movie.getImageUrl()).fit().centerCrop().into(posterView2);
        }
        catch (OutOfMemoryError e){
            e.printStackTrace();
        }

        episodeList = (ListView) findViewById(R.id.listview);
        episodeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1,
                                    int arg2, long arg3) {
                try {
                    App.getInstance().db.addToWatchlist(CartoonDetailActivityNew.this.movie);
                }catch (Exception ex){
                    ex.printStackTrace();
                }
                // The row position is zero-based but loadCartoon gets a one-based number: tapping
                // the third row (arg2 = 2) passes "3".
                int ep = arg2 + 1;
                App.getInstance().loadCartoon(cartoon, ""+ep);
                Intent i= new Intent(CartoonDetailActivityNew.this, PlayerActivity.class);
                i.putExtra("url", episodes.get(arg2).url);
                i.putExtra("img_url", movie.getImageUrl());
                i.putExtra("movie", movie);
                // A first title containing "00" means numbering starts at zero, so episode_number
                // is the position itself. Example: with "Episode 00" first, the third row sends 2;
                // otherwise it sends 3.
                if (episodes.get(0).title.contains("00")){
                    i.putExtra("episode_number", arg2);
                }
                else {
                    i.putExtra("episode_number", arg2 + 1);
                }
                // The whole list and the tapped index are passed so the player can step to other
                // episodes.
                i.putParcelableArrayListExtra("episodes", episodes);
                i.putExtra("episode_index", arg2);
                i.putExtra("title", movie.getTitle() + " - " + episodes.get(arg2).title);
                i.putExtra("episode", episodes.get(arg2).title);
                i.putExtra("title_simple", movie.getTitle());
                startActivity(i);
            }
        });

        // The adapter wraps this same episodes list, so it must only be changed on the main
        // thread, followed by notifyDataSetChanged.
        episodeAdapter = new ArrayAdapter<Episode>(this, R.layout.simplerow, R.id.rowTextView, episodes);
        episodeList.setAdapter(episodeAdapter);
        episodeList.requestFocus();


        /** Admob ****/
        MobileAds.initialize(this, getResources().getString(R.string.admob_app_id));

        adView = (AdView) findViewById(R.id.ad_view);
        AdRequest adRequest = new AdRequest.Builder()
                .build();

        // Banner and interstitial requests are skipped whenever App.fastPlayerLaunch is true.
        if(!App.fastPlayerLaunch)
            adView.loadAd(adRequest);

        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getResources().getString(R.string.admob_intersticial_ad));
        // A new interstitial is requested each time one closes, so onResume can have a loaded ad
        // again.
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                loadInterstitial();
            }
        });
        // The first interstitial is requested only when the "change_player" preference is true;
        // without it, onResume never finds a loaded ad.
        if(!App.fastPlayerLaunch && App.getInstance().prefs.getBoolean("change_player", false))
            loadInterstitial();
        // A fresh start scrapes the page. A restore hides the loader, copies the episodes saved by
        // onSaveInstanceState and posts SUCCESS, which refreshes the list and loads the foo_lnk
        // URL.
        if(savedInstanceState == null)
            loadWebPage(movie.getUrl());
        else {
            this.loader.setVisibility(View.GONE);
            ArrayList<Episode> episodes1 = savedInstanceState.getParcelableArrayList("episodes");
            this.episodes.addAll(episodes1);
            EventBus.getDefault().post(RESULT_EVENT.SUCCESS);
        }

        // Delayed 500 ms to give onCreateOptionsMenu time to set menu. If menu is still null, the
        // favorite and watchlist icons are left unchanged, and database errors are only printed.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    if(App.getInstance().db.isInCartoonFavorites(movie)) {
                        if(menu != null)
                            menu.findItem(R.id.action_fav).setIcon(R.drawable.ic_action_favorite);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                try {
                    if(App.getInstance().db.isInWatchlist(movie)) {
                        if(menu != null)
                            menu.findItem(R.id.action_watch).setIcon(R.drawable.ic_action_watch_later);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, 500);
    }
    /**
     * Called once at startup when the preference allows and again after every close; it does
     * nothing in fast-launch mode.
     */
    private void loadInterstitial() {
        if(!App.fastPlayerLaunch) {
            AdRequest interstitialRequest = new AdRequest.Builder()
                    .build();
            interstitialAd.loadAd(interstitialRequest);
        }
    }
    XWalkView webView;

    /**
     * Turns on JavaScript and DOM storage and blocks file-URL access and script-opened windows. It
     * then attaches the scraping PageLoadClient and clears videoSources before loading lnk.
     */
    void loadWebPage(String lnk)
    {
        this.webView.getSettings().setAllowFileAccessFromFileURLs(false);
        this.webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
        this.webView.getSettings().setJavaScriptEnabled(true);
        this.webView.getSettings().setDatabaseEnabled(true);
        this.webView.getSettings().setDomStorageEnabled(true);
        this.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(false);
        webView.setResourceClient(new PageLoadClient(this.webView));
        this.videoSources.clear();

        webView.loadUrl(lnk);

    }


    @Override
    protected void onActivityResult(
            int requestCode, int resultCode, Intent intent) {
        // Hides the loader on return from any started activity, whatever the request or result
        // code.
        if(loader != null)
            loader.setVisibility(View.GONE);
        super.onActivityResult(requestCode, resultCode, intent);
    }

    String currentUrl = "";

    @Override
    public void onBackPressed() {
        // Destroys the web view on back and sets the field to null even if that throws. Later null
        // checks in onMessageEvent, parseEpisodes and PageLoadClient then skip loading into it.
        try {
            if (webView != null) {
                webView.clearCache(true);

                webView.onDestroy();
                webView = null;
            }
        }
        catch (Exception e){
            e.printStackTrace();
            webView = null;
        }
        super.onBackPressed();

    }

    @Override
    protected void onDestroy() {
        // Unregistered first so no event arrives mid-teardown. The view is looked up by id because
        // onBackPressed may already have set the field to null.
        EventBus.getDefault().unregister(this);
        XWalkView pageView = (XWalkView) findViewById(R.id.webview);
        if (pageView != null) {
            pageView.onDestroy();
        }
        super.onDestroy();
    }

    /**
     * Does nothing once episodes is non-empty, so the two page hooks cannot add the list twice.
     * Only the first "les-content" element is read, and a page without one posts no event at all.
     */
    void parseEpisodes(String source)
    {
        if(episodes.size() <= 0) {
            String contents = source;
            Document doc1 = null;
            try {
                doc1 = Jsoup.parse(contents);
            } catch (Exception e) {
                e.printStackTrace();
            }
            Elements eps = doc1.getElementsByClass("les-content");
            if(eps.size() >= 1) {
                Element epsContain = eps.get(0);
                for (Element epss : epsContain.select("A")) {
                    String section = epss.text().trim();
                    String url = epss.attr("href");
                    Episode ep = new Episode();
                    // The id is the text after the last "id=": "watch?id=ab12" gives "ab12", and
                    // an href without "id=" keeps the whole href.
                    String[] urlChunks = url.split("id=");
                    ep.id = urlChunks[urlChunks.length - 1].trim();
                    String episodeNum = null;

                    // "pisode" matches both "Episode" and "episode": link text "12" becomes
                    // "Episode 12", while "Episode 12" is kept as is.
                    if (!section.contains("pisode")) {
                        episodeNum = "Episode " + section;
                    } else
                        episodeNum = section;

                    ep.title = (episodeNum);
                    ep.url = (url);

                    episodes.add(ep);
                }
                if (episodes.size() > 0) {
                    // Reverses the page's link order, so links listed 3, 2, 1 become rows 1, 2, 3.
                    Collections.reverse(episodes);
                    if (webView != null)
                        webView.loadUrl(getString(R.string.foo_lnk));
                }

                // ERROR here means the container was found but held no links.
                if (episodes.size() > 0)
                    EventBus.getDefault().post(RESULT_EVENT.SUCCESS);
                else {
                    EventBus.getDefault().post(RESULT_EVENT.ERROR);
                }

            }
        }
    }
    /**
     * ThreadMode.MAIN delivers each event on the UI thread, whatever thread posted it, so the
     * adapter and views can be touched here.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(RESULT_EVENT result){

        // SUCCESS also loads the foo_lnk URL. onLoadFinished skips scraping while the current URL
        // contains "foo".
        if(result == RESULT_EVENT.SUCCESS) {
            episodeAdapter.notifyDataSetChanged();
            this.loader.setVisibility(View.GONE);
            if (webView != null)
                webView.loadUrl(getString(R.string.foo_lnk));
        }
        else if(result == RESULT_EVENT.ERROR) {
            loader.setVisibility(View.GONE);
            final Snackbar msgBar = Snackbar
                    .make(findViewById(R.id.main_view), getString(R.string.show_not_avail_change_server), Snackbar.LENGTH_LONG);
            msgBar.show();
        }
        else if(result == RESULT_EVENT.EPISODE_READY) {
            loader.setVisibility(View.GONE);
        }

        else if(result == RESULT_EVENT.EPISODE_FAILED) {
            loader.setVisibility(View.GONE);
            final Snackbar msgBar = Snackbar
                    .make(findViewById(R.id.main_view), getString(R.string.episode_not_avail_change_server_mess), Snackbar.LENGTH_LONG);
            msgBar.show();
        }
        else if(result == RESULT_EVENT.LOAD_FOO_LINK) {
            if (webView != null)
                webView.loadUrl(getString(R.string.foo_lnk));
        }

    }

    /**
     * Only cleared in loadWebPage; nothing in this class adds to it.
     */
    List<VideoSource> videoSources = new ArrayList<>();


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id){
            case android.R.id.home: {
                finish();
                break;
            }
            case R.id.action_watch:
                // Only adds. If the movie is already in the watchlist, the tap changes nothing but
                // is still reported as handled.
                if(!App.getInstance().db.isInWatchlist(movie)) {
                    item.setIcon(R.drawable.ic_action_watch_later);
                    App.getInstance().db.addToWatchlist(movie);
                    Snackbar
                            .make(findViewById(R.id.main_view), R.string.added_watchlist_lab, Snackbar.LENGTH_SHORT).show();
                }
                break;
            case R.id.action_fav: {
                // Toggles the favorite: the icon, the database entry and the Snackbar message all
                // follow the current state.
                if (App.getInstance().db.isInCartoonFavorites(movie)) {
                    // set favorite button icon to love
                    item.setIcon(R.drawable.love);
                    App.getInstance().db.removeCartoonFavorite(movie);
                    Snackbar
                            .make(findViewById(R.id.main_view), R.string.removed_fav_label, Snackbar.LENGTH_SHORT).show();
                } else {
                    item.setIcon(R.drawable.ic_action_favorite);
                    App.getInstance().db.addCartoonFavorite(movie);
                    Snackbar
                            .make(findViewById(R.id.main_view), R.string.added_fav_label, Snackbar.LENGTH_SHORT).show();
                }
                break;
            }
            // Only unhandled ids reach super; the cases above fall through to return true.
            default:
                return super.onOptionsItemSelected(item);


        }



        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Kept so the delayed check in onCreate can change the icons after the menu exists.
        this.menu = menu;
        getMenuInflater().inflate(R.menu.anime_detail_menu, menu);


        try {
            // If setting up the cast button fails, the error is printed and the menu is still
            // shown.
            CastButtonFactory.setUpMediaRouteButton(getApplicationContext(),
                    menu, R.id.media_route_menu_item);
        }
        catch (Exception e){
            e.printStackTrace();
        }

        return true;
    }

    /**
     * Scrapes the page from two hooks that run the same JavaScript, which joins the outerHTML of
     * all "les-content" elements. The per-frame hook accepts results of at least 20 characters,
     * skips the browser-check page and never reports an error. The load-finished hook needs at
     * least 100 characters, reports ERROR on shorter results, and skips URLs containing "foo".
     */
    class PageLoadClient extends XWalkResourceClient {

        public PageLoadClient(XWalkView view) {
            super(view);
        }
        boolean pageChecked = false;

        @Override
        public void onLoadStarted(XWalkView view, String url) {
            super.onLoadStarted(view, url);

        }
        @Override
        public void onDocumentLoadedInFrame(XWalkView view,
                                            long frameId) {
            super.onDocumentLoadedInFrame(view, frameId);

            if(episodes.size() <= 0 && webView != null){
                // The script's result arrives as an escaped string. unescapeJava turns its escape
                // sequences back into characters before parseEpisodes hands it to Jsoup.
                webView.evaluateJavascript("(function(){\n" +
                                " var value = '';\n" +
                                " var scripts = document.getElementsByClassName('les-content'); \n" +
                                " for(var i=0; i<scripts.length; i++)\n" +
                                " {\n" +
                                "    value = value + ' ' + scripts[i].outerHTML;\n" +
                                " }\n" +
                                " return value;\n" +
                                "}())",
                        new ValueCallback() {
                            @Override
                            public void onReceiveValue(Object o) {
                                handleScriptResult((String) o);
                            }

                            public void handleScriptResult (String value){
                                // A value containing the browser-check text is ignored, leaving
                                // episodes empty so a later load can try again.
                                if (value != null && !value.contains("Checking your browser before accessing")) {
                                    String source = "";
                                    if (value.length() >= 20) {
                                        // Checked again because the callback is asynchronous and
                                        // the other hook may have filled the list meanwhile.
                                        if (episodes.size() <= 0) {
                                            try {
                                                source = StringEscapeUtils.unescapeJava(value);
                                            } catch (Exception ec) {
                                                ec.printStackTrace();
                                                return;
                                            }
                                            parseEpisodes(source);
                                        }
                                    }
                                }
                            }
                        });
            }
        }
        @Override
        public void onLoadFinished(XWalkView view,
                                   String url) {
            super.onLoadFinished(view, url);
           // Skips the foo_lnk page, which is loaded after a successful parse.
           if(episodes.size() <= 0 && webView != null && !webView.getUrl().contains("foo")) {

               webView.evaluateJavascript("(function(){\n" +
                               " var value = '';\n" +
                               " var scripts = document.getElementsByClassName('les-content'); \n" +
                               " for(var i=0; i<scripts.length; i++)\n" +
                               " {\n" +
                               "    value = value + ' ' + scripts[i].outerHTML;\n" +
                               " }\n" +
                               " return value;\n" +
                               "}())",
                       new ValueCallback() {
                           @Override
                           public void onReceiveValue(Object o) {
                               handleScriptResult((String) o);
                           }

                           public void handleScriptResult(String value) {
                               if (value != null && value.length() >= 100) {
                                   if (episodes.size() <= 0) {
                                       String source;
                                       try {
                                           source = StringEscapeUtils.unescapeJava(value);
                                       } catch (Exception ec) {
                                           ec.printStackTrace();
                                           return;
                                       }
                                       parseEpisodes(source);
                                   }
                               } else if (episodes.size() <= 0) {
                                   EventBus.getDefault().post(RESULT_EVENT.ERROR);
                               }
                           }
                       });
           }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Shows the interstitial only when App.adsShown is set, an ad is loaded and fast launch is
        // off. The flag is then reset, so each time it is set gives one showing.
        if(App.adsShown && interstitialAd.isLoaded() && !App.fastPlayerLaunch) {
            interstitialAd.show();
            App.adsShown = false;
        }
    }

    @Override
    public boolean onNavigateUpFromChild(Activity child) {
        // Hides the loader when returning up from a child activity.
        if(loader != null)
            loader.setVisibility(View.GONE);
        return super.onNavigateUpFromChild(child);
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved so onCreate can restore the list without loading the page again.
        outState.putParcelableArrayList("episodes", episodes);
    }
}
