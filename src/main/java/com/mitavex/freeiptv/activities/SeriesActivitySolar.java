/*
 * Lists a series' episodes grouped by source. It opens the show page from the "movie" intent extra
 * in an embedded XWalkView. When the page finishes loading, it reads the rendered HTML back
 * through JavaScript and parses list items into Season objects, each holding Episode entries.
 * Parsing posts a RESULT_EVENT on the default EventBus, and the main-thread subscriber fills the
 * source spinner and the episode list. A tap starts the player with every source's episodes, and a
 * long press opens episode details. The servers list is filled once, and each parse step returns
 * early if it already holds entries.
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.bribetra.sdk.BribeTra;
import com.bribetra.sdk.BannerView;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.cast.framework.CastButtonFactory;
import com.mitavex.freeiptv.App;
import com.mitavex.freeiptv.R;
import com.mitavex.freeiptv.models.Episode;
import com.mitavex.freeiptv.models.Movie;
import com.mitavex.freeiptv.models.VideoSource;
import com.mitavex.freeiptv.models.Season;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringEscapeUtils;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.jsoup.Jsoup;
import org.jsoup.select.Elements;
import org.xwalk.core.XWalkResourceClient;
import org.xwalk.core.XWalkView;

public class SeriesActivitySolar extends AppCompatActivity {

    /**
     * Views and listeners are wired first and loadPage runs last, after EventBus registration, so
     * a SUCCESS event from parsing always finds this subscriber and an adapter to fill.
     */
    @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_serie_cafe);

            episodesLayout = (LinearLayout) findViewById(R.id.linear_layout_episodes);

            // Clears the app-wide episode list so entries from a previously opened show do not
            // carry over; any exception here is printed and ignored.
            try {
                App.getInstance();
                App.episodeList.clear();
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Tapping anywhere on the episodes layout opens the source spinner's dropdown.
            episodesLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    serverSpinner.performClick();
                }
            });

            lastEpisodeText = (TextView) findViewById(R.id.last_episode_text);

            // Precondition: the launching intent must carry a Movie under "movie", since its URL
            // and title are read right after.
            movie = (Movie) getIntent().getSerializableExtra("movie");

            // The last watched title is stored per show under the show URL plus "episode"; the tap
            // handler below writes it, and an empty stored value leaves the text as laid out.
            if (!App.getInstance().prefs.getString(movie.getUrl()+ "episode","").equals(""))
            lastEpisodeText.setText("Last episode you've watched: " +
                    App.getInstance().prefs.getString(movie.getUrl()+ "episode",""));



            toolbar = (Toolbar) findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);

            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                getSupportActionBar().setTitle(movie.getTitle());
                // The action bar is configured first and then hidden in landscape, so rotating
                // back shows it with the title already set.
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
                    getSupportActionBar().hide();
            }

            // Ad setup runs only when App.fastPlayerLaunch is false; the same flag gates the ad
            // request near the end of onCreate.
            if (!App.fastPlayerLaunch) {
                BribeTra.a("YOUR_BRIBETRA_APP_KEY");
                BribeTra.a_2.a(this);
                BribeTra.Banner.a((BannerView) findViewById(R.id.bannerView));
            }

            // Registration lets onMessageEvent receive RESULT_EVENT posts; onDestroy undoes it.
            EventBus.getDefault().register(this);

            loader = (ProgressBar) findViewById(R.id.loader);
            poster = (ImageView) findViewById(R.id.poster);
            posterSecondary = (ImageView) findViewById(R.id.poster2);
            webView = (XWalkView) findViewById(R.id.webview);
            serverSpinner = (Spinner) findViewById(R.id.spinner_servers);

            // Each poster load has its own try, so an OutOfMemoryError on the first still lets the
            // second be attempted.
            try {
                Picasso.with(this).load(movie.getImageUrl()).fit().centerCrop().into(poster);
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
            }

            try {
                Picasso.with(this).load(movie.getImageUrl()).fit().centerCrop().into(posterSecondary);
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
            }

            // Selecting source i replaces the rows with servers.get(i).episodes; the same list
            // object is refilled because episodeAdapter was built over it.
            serverSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

                    episodes.clear();
                    episodeAdapter.notifyDataSetChanged();

                    episodes.addAll(servers.get(i).episodes);
                    episodeAdapter.notifyDataSetChanged();
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });

            episodeList = (ListView) findViewById(R.id.listview);
            // Long press passes the row position plus one as the episode number (third row gives
            // "3") together with the show's season, poster and IMDb id.
            episodeList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {

                    String season = movie.season;
                    String episode = ""+(i+1);
                    String image = movie.getImageUrl();
                    Intent intent = new Intent(SeriesActivitySolar.this, EpisodeDetailActivity.class);
                    intent.putExtra("season", season);
                    intent.putExtra("episode_number", episode);
                    intent.putExtra("poster", image);
                    intent.putExtra("imdb", movie.getImdbId());
                    startActivity(intent);

                    return true;
                }
            });
            episodeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

                    try {
                        // A failed check-in is only printed, so playback still starts.
                        App.getInstance().checkInOnPlay(movie, i + 1);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    App.getInstance().setWatchingEpisode(movie, "" + (i + 1));

                    // Captions default to on; subtitles are searched only for series, using the
                    // IMDb id when it is longer than three characters and the movie id otherwise.
                    if (App.getInstance().prefs.getBoolean("captions", true) && movie.isSeries()) {
                        if (movie.getImdbId() != null && movie.getImdbId().length() > 3)
                            App.getInstance().searchEpisodeSubtitles(movie.getImdbId(), movie.season, "" + (i + 1), movie.getTitle());
                        else

                            App.getInstance().searchEpisodeSubtitles(movie.getId(), movie.season, "" + (i + 1), movie.getTitle());
                    }

                    Intent intent = new Intent(SeriesActivitySolar.this, PlayerActivityBundleSeries.class);

                    intent.putExtra("url", episodes.get(i).url);
                    intent.putExtra("img_url", movie.getImageUrl());
                    intent.putExtra("movie", movie);

                    // If the first episode's title contains "00", numbering is treated as starting
                    // at zero: the row at position 2 sends 2 instead of 3.
                    if (episodes.get(0).title.contains("00"))
                        intent.putExtra("episode_number", i);
                    else
                        intent.putExtra("episode_number", i + 1);

                    // Each source's episodes go under "server" plus its index, so three sources
                    // give keys "server0" to "server2", and servers_size tells the player how many
                    // keys to read.
                    for (int y = 0; y < servers.size(); y++)
                        intent.putParcelableArrayListExtra("server" + y, servers.get(y).episodes);

                    intent.putExtra("episode_index", i);
                    intent.putExtra("servers_size", servers.size());
                    intent.putExtra("server_default_index", serverSpinner.getSelectedItemPosition());
                    intent.putExtra("title", movie.getTitle() + " - " + episodes.get(i).title);
                    intent.putExtra("episode", episodes.get(i).title);
                    intent.putExtra("title_simple", movie.getTitle());
                    startActivity(intent);
                    // The chosen title is saved after the player starts; onCreate shows it on the
                    // next visit to this show.
                    App.getInstance().prefs.edit().putString(movie.getUrl() + "episode", episodes.get(i).title).apply();
                }
            });
            // The adapter wraps the episodes list itself, so every clear or addAll followed by
            // notifyDataSetChanged redraws the rows.
            episodeAdapter = new ArrayAdapter<Episode>(this, R.layout.simplerow, R.id.rowTextView, episodes);
            episodeList.setAdapter(episodeAdapter);
            episodeList.requestFocus();

            MobileAds.initialize(this, getResources().getString(R.string.admob_app_id));

            adView = (AdView) findViewById(R.id.ad_view);
            AdRequest adRequest = new AdRequest.Builder()
                    .build();
            if (!App.fastPlayerLaunch) adView.loadAd(adRequest);

            loadPage(movie.getUrl());
        }

        /**
         * Enables JavaScript and DOM storage, which the HTML read-back in PageLoadClient relies
         * on. It installs a fresh PageLoadClient and clears videoSources before each load.
         */
        void loadPage(String url) {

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
     * Hides the loader whenever a started activity returns a result.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (loader != null) loader.setVisibility(View.GONE);
        super.onActivityResult(requestCode, resultCode, data);
    }

        /**
         * After each finished page load, reads the document back as HTML while no sources are
         * known yet.
         */
        class PageLoadClient extends XWalkResourceClient {

            boolean finished = false;

            public PageLoadClient(XWalkView view) {
                super(view);
            }

            @Override
            public void onLoadStarted(XWalkView view, String url) {
                super.onLoadStarted(view, url);
            }

            @Override
            public void onLoadFinished(XWalkView view, String url) {
                super.onLoadFinished(view, url);

                // Page loads can finish more than once, including the later load of
                // App.androidPlayerAdId. This guard skips extraction once sources exist or after
                // the view has been destroyed.
                if (servers.size() <= 0 && webView != null) {
                    // The script returns the document element's innerHTML; the callback receives
                    // it as an escaped string, which is why it is unescaped before parsing.
                    webView.evaluateJavascript("(function(){var el = document.documentElement; var xml = el.innerHTML; return xml;})()", new ValueCallback() {
                        @Override
                        public void onReceiveValue(Object value) {
                            parseEvaluatedHtml((String) value);
                        }

                        public void parseEvaluatedHtml(String html) {
                            // The callback can arrive after another load already filled servers,
                            // so the check is repeated here. Results under 100 characters are
                            // ignored as not being the show page.
                            if (servers.size() > 0) return;
                            if (html == null || html.length() < 100) return;
                            String source = null;

                            try {
                                // If unescaping throws, this page's result is dropped and a later
                                // load may try again.
                                source = StringEscapeUtils.unescapeJava(html);
                            } catch (Exception e) {
                                e.printStackTrace();
                                return;
                            }
                            parseServers(source);
                        }
                    });

                }
            }
        }

        /**
         * Each element with class "server-list-item" becomes one Season, and its li children
         * become that Season's Episodes. Sources with no usable episodes are left out, so source
         * numbers count only the ones added.
         */
        void parseServers(String source){
            if (servers.size() > 0) return;
            // number of sources added so far; an "active" episode selects the source being built
            int sourceCount = 0;
            // Counts every server element, including those skipped below.
            int index = -1;
            org.jsoup.nodes.Document document = Jsoup.parse(source);
            Elements el_servers = document.getElementsByClass("server-list-item");

            for (org.jsoup.nodes.Element el_each_sever : el_servers) {
                index++;
                Season eachServerList = new Season();
                Elements el_episodes = el_each_sever.select("li");
                // An element with no li is skipped before it is given a source number.
                if (el_episodes.size() <1) continue;
                for (org.jsoup.nodes.Element el_each_episode : el_episodes) {
                    try{
                        // An li without an anchor throws inside the try, so only that item is
                        // skipped and its siblings still parse.
                        org.jsoup.nodes.Element el_episode_link_element = el_each_episode.select("a").first();
                        String episode_id = el_each_episode.attr("data-id");
                        String episode_number = el_episode_link_element.attr("title");
                        // sourceCount equals the zero-based position this Season will take in
                        // servers once added. An active item in the second added source sets 1,
                        // which the spinner later selects.
                        if (el_each_episode.attr("class").contains("active"))
                            defaultServerIndex = sourceCount;
                        String serverDataFFHQ = el_each_episode.attr("data-serverFFHQ");
                        // The "watching.html" suffix is removed from the show URL, then the id, a
                        // dash, the server attribute and "/watching.html" are appended. For
                        // example, ".../show/watching.html" with id "12" and attribute "3" gives
                        // ".../show/12-3/watching.html".
                        String episode_link = movie.getUrl().replace("watching.html", "")+episode_id + "-" +serverDataFFHQ+ "/watching.html";

                        Episode episode = new Episode();
                        episode.id = episode_id;
                        episode.serverId = serverDataFFHQ;
                        episode.title = episode_number;
                        episode.url = episode_link;
                        eachServerList.episodes.add(episode);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Episodes end up in reverse of page order, so the last li on the page becomes row
                // 0.
                Collections.reverse(eachServerList.episodes);

                if (eachServerList.episodes.size() >0){
                    sourceCount++;
                    // For example, the second added source with 12 episodes is labelled "SOURCE 2
                    // [ 12 episodes ]".
                    eachServerList.title = "SOURCE " + sourceCount + "  [ " + eachServerList.episodes.size() + " episodes ]";
                    servers.add(eachServerList);
                }
            }

            // SUCCESS is posted only when at least one source was parsed.
            if (servers.size() > 0) EventBus.getDefault().post(RESULT_EVENT.SUCCESS);
        }

        /**
         * Runs on the main thread whatever thread posted the event, so the views can be touched
         * here.
         */
        @Subscribe(threadMode = ThreadMode.MAIN)
        public void onMessageEvent(RESULT_EVENT event) {
            if (event == RESULT_EVENT.SUCCESS) {

                // Spinner labels follow the order of servers, so spinner position i maps to
                // servers.get(i).
                String serverStrings[] = new String[servers.size()];
                for (int i = 0; i < servers.size(); i++)
                    serverStrings[i] = servers.get(i).title;

                ArrayAdapter<String> workerAdapter = new ArrayAdapter<String>(this,
                        android.R.layout.simple_spinner_dropdown_item, serverStrings);
                serverSpinner.setAdapter(workerAdapter);
                // -1 means parsing found no active item; the first source is then used and
                // recorded as the default.
                if (defaultServerIndex != -1)
                    serverSpinner.setSelection(defaultServerIndex);
                else {
                    serverSpinner.setSelection(0);
                    defaultServerIndex = 0;
                }
                // The default source's episodes fill the rows; later spinner changes swap them
                // through the selection listener.
                episodes.addAll(servers.get(defaultServerIndex).episodes);
                episodeAdapter.notifyDataSetChanged();
                episodesLayout.setVisibility(View.VISIBLE);
                loader.setVisibility(View.GONE);
                // Once sources are shown, the view is pointed at App.androidPlayerAdId. Its
                // load-finished callback does no parsing because servers is no longer empty.
                if (webView != null)
                    webView.loadUrl(App.androidPlayerAdId);
            } else if (event == RESULT_EVENT.ERROR) {
                // Shows a fixed message asking the user to change server.
                loader.setVisibility(View.GONE);
                Snackbar.make(findViewById(R.id.activity_serie_cafe), "This show is not available for the moment. Please change ServerFFHQ", Snackbar.LENGTH_LONG).show();
            } else if (event == RESULT_EVENT.EPISODE_READY) {
                // Ready only hides the loader; starting playback is done in the tap handler.
                loader.setVisibility(View.GONE);
            } else if (event == RESULT_EVENT.EPISODE_FAILED) {
                // The message text comes from resources, unlike the ERROR branch.
                loader.setVisibility(View.GONE);
                Snackbar.make(findViewById(R.id.activity_serie_cafe), getString(R.string.episode_not_avail_change_server_mess), Snackbar.LENGTH_LONG).show();
            } else if (event == RESULT_EVENT.LOAD_FOO_LINK){
                // Reloads the same URL as after SUCCESS, without touching the lists.
                if (webView != null)
                    webView.loadUrl(App.androidPlayerAdId);
            }
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            // Only Up is handled, by finishing; every item is reported as handled.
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
                // A failure setting up the cast button is printed, and the menu still inflates.
                CastButtonFactory.setUpMediaRouteButton(getApplicationContext(), menu, R.id.media_route_menu_item);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return true;
        }

        @Override
        public void onBackPressed() {

            try {

                // The view is destroyed and nulled before finishing, so late callbacks and event
                // handlers, which check webView for null, skip it.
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
        protected void onResume() {
            super.onResume();
        }

        @Override
        protected void onDestroy() {
            // Unregisters the subscriber registered in onCreate; webView may already be null after
            // a back press, hence the check.
            EventBus.getDefault().unregister(this);
            if (webView != null) {
                webView.onDestroy();
                webView = null;
            }
            super.onDestroy();
        }

        @Override
        public boolean onNavigateUpFromChild(Activity child) {

            // Hides the loader when a child activity navigates up to this one.
            if (loader != null) loader.setVisibility(View.GONE);

            return super.onNavigateUpFromChild(child);
        }

        TextView lastEpisodeText;
        boolean pageLoaded = false;
        boolean episodesLoaded = false;
        /**
         * Rows currently shown, always the episodes of one source; this list is the adapter's
         * backing list.
         */
        ArrayList<Episode> episodes = new ArrayList<>();
        /**
         * One Season per non-empty source in page order; it is filled once and then only read.
         */
        List<Season> servers = new ArrayList<>();
        String lastUrl = "";
        Toolbar toolbar;

        LinearLayout episodesLayout;


        ProgressBar loader;
        Spinner serverSpinner;
        ImageView poster;
        ImageView posterSecondary;
        XWalkView webView;
        Movie movie;
        ListView episodeList;
        private ArrayAdapter<Episode> episodeAdapter;
        /**
         * -1 until parsing finds an active item, or until SUCCESS falls back to 0.
         */
        int defaultServerIndex = -1;
        /**
         * Cleared on each loadPage call.
         */
        List<VideoSource> videoSources = new ArrayList<>();
        /**
         * Events exchanged through EventBus; parseServers posts SUCCESS, and the subscriber also
         * handles the other four.
         */
        public enum RESULT_EVENT
        {
            SUCCESS,
            ERROR,
            EPISODE_READY,
            EPISODE_FAILED,
            LOAD_FOO_LINK;
        }
        private com.google.android.gms.ads.AdView adView;

        String pendingUrl = "";

        }
