/*
 * Shows the detail screen for one anime passed in the launching intent, lists its episodes per
 * streaming source, and starts PlayerActivity for a chosen episode. On a fresh start the anime
 * page loads in an XWalkView. AnimeWebClient runs JavaScript that returns the outerHTML of the
 * page's server elements, and parseServers turns that HTML into Season objects holding Episode
 * lists. A SUCCESS RESULT_EVENT posted on EventBus then makes onMessageEvent fill the source
 * spinner and episode grid on the main thread. The servers list is the shared state: scraping only
 * acts while it is empty, onSaveInstanceState writes it to the bundle, and onCreate rebuilds it on
 * restore instead of reloading the page.
 */
package com.mitavex.freeiptv.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.ValueCallback;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import com.mitavex.freeiptv.models.Anime;
import com.mitavex.freeiptv.models.Episode;
import com.mitavex.freeiptv.models.Season;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Random;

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
 * Detail screen whose episode data comes either from scraping the anime page in a web view or from
 * the saved instance state.
 */
public class AnimeDetailActivity extends AppCompatActivity {
    GridView episodesGrid;
    ImageView posterView;
    TextView plotText;
    TextView ratingText;
    TextView statusText;
    TextView titleText;
    TextView dateText;
    TextView lastEpisodeText;
    TextView genresText;
    /**
     * Read once from the "anime" intent extra in onCreate; every listener and menu action builds
     * its library entries from it through toMovie().
     */
    Anime anime;
    Menu optionsMenu;
    Spinner serverSpinner;
    LinearLayout episodesLayout;
    Button favoritesButton;
    ProgressBar progressBar;
    ImageButton playButton;
    /**
     * One Season per usable source, in page order; its index is the spinner position and the N in
     * the "serverN" extras and bundle keys.
     */
    ArrayList<Season> servers = new ArrayList<>();
    /**
     * Backing list of episodesAdapter; it is mutated in place and refreshed with
     * notifyDataSetChanged, never replaced.
     */
    ArrayList<Episode> episodes = new ArrayList<>();
    ImageView detailPoster;
    private AdView adView;

    String currentUrl = "";
    /**
     * Index of the source whose anchor carried the "active" class, or -1 when none did;
     * onMessageEvent then selects the first source.
     */
    int selectedServerIndex = -1;
    private ArrayAdapter<Episode> episodesAdapter;
    XWalkView webView;
    Toolbar toolbar;


    /**
     * Binds views, reads the anime, wires listeners, then either scrapes the page or rebuilds
     * sources from savedInstanceState.
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            setContentView(R.layout.activity_anime_detail);
        } catch (Exception e) {
            e.printStackTrace();
            finish();
        }
        playButton = (ImageButton) findViewById(R.id.play_single_media_button);
        // Registered before any SUCCESS can be posted, including the synchronous one in the
        // restore branch below; onDestroy unregisters it.
        EventBus.getDefault().register(this);
        // Only a fresh start clears the shared App.videoSources; a recreation, such as after
        // rotation, keeps what was already collected.
        if (savedInstanceState == null) App.videoSources.clear();
        MobileAds.initialize(this, getResources().getString(R.string.admob_app_id));
        adView = (AdView) findViewById(R.id.ad_view);
        AdRequest adRequest = new AdRequest.Builder()
                .build();
        // Banner ads and the second ad SDK below are only set up when App.fastPlayerLaunch is
        // false.
        if (!App.fastPlayerLaunch)
            adView.loadAd(adRequest);
        detailPoster = (ImageView) findViewById(R.id.poster2);
        episodesLayout = (LinearLayout) findViewById(R.id.linear_layout_episodes);
        progressBar = (ProgressBar) findViewById(R.id.loader);

        serverSpinner = (Spinner) findViewById(R.id.spinner_servers);
        webView = (XWalkView) findViewById(R.id.webview);
        favoritesButton = (Button) findViewById(R.id.add_favorites);
        episodesGrid = (GridView) findViewById(R.id.listview);
        posterView = (ImageView) findViewById(R.id.poster);
        plotText = (TextView) findViewById(R.id.plot);
        ratingText = (TextView) findViewById(R.id.rating);
        dateText = (TextView) findViewById(R.id.date);
        statusText = (TextView) findViewById(R.id.status);
        genresText = (TextView) findViewById(R.id.genres);
        titleText = (TextView) findViewById(R.id.title);
        lastEpisodeText = (TextView) findViewById(R.id.last_episode_text);

        // The launching intent must carry a serializable Anime under "anime"; every following line
        // reads from it.
        anime = (Anime) getIntent().getSerializableExtra("anime");
        plotText.setText(anime.plot.trim());
        ratingText.setText(getString(R.string.rating_label) + anime.rating);
        titleText.setText(anime.title);
        dateText.setText(getString(R.string.date_aired_label) + anime.dateAired);
        genresText.setText(getString(R.string.genres_anime_label) + anime.genres);
        statusText.setText(getString(R.string.status_anime_label) + anime.status);
        if (!App.fastPlayerLaunch) {
            BribeTra.a("YOUR_BRIBETRA_APP_KEY");
            BribeTra.a_2.a(this);
            BribeTra.Banner.a((BannerView) findViewById(R.id.bannerView));
        }
        // The play button is only made visible when the selected source has a single episode, so
        // it always launches episodes.get(0).
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //add history
                try {
                    App.getInstance().userLibrary.addAnimeHistory(anime.toMovie());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                Intent i = new Intent(AnimeDetailActivity.this, PlayerActivity.class);
                if (anime.server.equals("anime9"))
                    i = new Intent(AnimeDetailActivity.this, PlayerActivity.class);
                else if (anime.server.equals("anime123"))
                    i = new Intent(AnimeDetailActivity.this, PlayerActivity.class);
                ArrayList<Episode> allEpisodes = new ArrayList<>();
                // PlayerActivity receives every source's episode list as "server0" up to
                // "server(N-1)", together with "servers_size" and the selected spinner position.
                for (int j = 0; j < servers.size(); j++) {
                    i.putParcelableArrayListExtra("server" + j, servers.get(j).episodes);
                }
                i.putExtra("server_default_index", serverSpinner.getSelectedItemPosition());
                i.putExtra("url", episodes.get(0).url);
                i.putExtra("servers_size", servers.size());
                i.putExtra("img_url", anime.imageUrl);
                i.putExtra("movie", anime.toMovie());
                i.putExtra("episode_index", 0);
                // For a title "Naruto" and episode title "12" this gives "Naruto - episode 12".
                i.putExtra("title", anime.title + " - episode " + episodes.get(0).title);
                i.putExtra("episode", episodes.get(0).title);
                i.putExtra("title_simple", anime.title);
                startActivity(i);
                String epi = episodes.get(0).title;
                // Stores the last watched episode under anime.url followed by "episode"; the check
                // below reads the same key to show the last-episode line.
                App.getInstance().prefs.edit().putString(anime.url + "episode", epi).apply();
            }
        });
        // This source supplies no air date, status or score, so the labels set above are
        // overwritten with N/A.
        if (anime.server.equals("anime123")) {
            dateText.setText("Aired: N/A");
            statusText.setText("Status: N/A");
            ratingText.setText("Score: N/A");
        }
        // An empty stored value means nothing was watched yet, so the last-episode line stays
        // hidden.
        if (!App.getInstance().prefs.getString(anime.url + "episode", "").equals("")) {
            String epi = App.getInstance().prefs.getString(anime.url + "episode", "");
            lastEpisodeText.setText(getString(R.string.last_episode_watched_mess) + epi);
            lastEpisodeText.setVisibility(View.VISIBLE);
        }
        // Toggles the favorite based on the library's current state rather than the button text,
        // so the text is corrected on each press.
        favoritesButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                if (!App.getInstance().userLibrary.isInAnimeFavorites(anime.toMovie())) {
                    favoritesButton.setText(R.string.favorited_label);
                    App.getInstance().userLibrary.addAnimeFavorite(anime.toMovie());
                    Snackbar.make(findViewById(R.id.main_view), R.string.added_fav_label, Snackbar.LENGTH_SHORT).show();
                } else {
                    favoritesButton.setText(R.string.add_fav_label);
                    App.getInstance().userLibrary.removeAnimeFavorite(anime.toMovie());
                    Snackbar.make(findViewById(R.id.main_view), R.string.removed_fav_label, Snackbar.LENGTH_SHORT).show();
                }
            }
        });
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(anime.title);

        }

        // Hide the action bar in landscape.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // getSupportActionBar can return null, which the catch absorbs.
            try {
                getSupportActionBar().hide();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // The large poster and the thumbnail below both load the same image URL; an
        // OutOfMemoryError while decoding is logged, and the screen stays open without that image.
        try {
            Picasso.with(this).load(anime.imageUrl).fit().centerCrop().into(detailPoster);
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        }
        // Temporary listener; onMessageEvent replaces it once sources are known. Unlike the
        // replacement, this one never hides the play button again.
        serverSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                episodes.clear();
                episodesAdapter.notifyDataSetChanged();
                episodes.addAll(servers.get(i).episodes);
                episodesAdapter.notifyDataSetChanged();
                // A source with exactly one episode swaps the grid for the play button and moves
                // focus to it.
                if (episodes.size() == 1) {
                    playButton.setVisibility(View.VISIBLE);
                    episodesGrid.setVisibility(View.GONE);
                    episodesGrid.clearFocus();
                    episodesLayout.clearFocus();
                    playButton.requestFocus();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        try {
            Picasso.with(this).load(anime.imageUrl).fit().placeholder(R.drawable.no_icon).centerCrop().into(posterView);
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        }
        episodesGrid = (GridView) findViewById(R.id.listview);
        // Same launch as the play button, but for the tapped grid position i, which indexes the
        // currently shown episodes list.
        episodesGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                //add history
                try {
                    App.getInstance().userLibrary.addAnimeHistory(anime.toMovie());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                Intent in = new Intent(AnimeDetailActivity.this, PlayerActivity.class);
                if (anime.server.equals("anime9"))
                    in = new Intent(AnimeDetailActivity.this, PlayerActivity.class);
                else if (anime.server.equals("anime123"))
                    in = new Intent(AnimeDetailActivity.this, PlayerActivity.class);
                ArrayList<Episode> allEpisodes = new ArrayList<>();
                for (int j = 0; j < servers.size(); j++) {
                    in.putParcelableArrayListExtra("server" + j, servers.get(j).episodes);
                }
                in.putExtra("server_default_index", serverSpinner.getSelectedItemPosition());
                in.putExtra("url", episodes.get(i).url);
                in.putExtra("servers_size", servers.size());
                in.putExtra("img_url", anime.imageUrl);
                in.putExtra("movie", anime.toMovie());
                // episode_index is the position inside the selected source, not across all
                // sources.
                in.putExtra("episode_index", i);
                in.putExtra("title", anime.title + " - episode " + episodes.get(i).title);
                in.putExtra("episode", episodes.get(i).title);
                in.putExtra("title_simple", anime.title);
                startActivity(in);
                String epi = episodes.get(i).title;
                App.getInstance().prefs.edit().putString(anime.url + "episode", epi).apply();
            }
        });
        // Must exist before the restore branch posts SUCCESS, because onMessageEvent calls
        // notifyDataSetChanged on it and a MAIN-mode event posted from the main thread is
        // delivered immediately.
        episodesAdapter = new ArrayAdapter<>(this, R.layout.simple_gridview_row, R.id.rowTextView, episodes);
        episodesGrid.setAdapter(episodesAdapter);
        episodesGrid.requestFocus();
        // A fresh start, or a restore with no saved servers, scrapes the page. A restore with saved
        // servers rebuilds them from the bundle and skips the web view entirely.
        if (savedInstanceState == null || savedInstanceState.getInt("server_size") <= 0)
            loadPage(anime.url);
        else {
            // The bundle keys match those written in onSaveInstanceState: "server_size" plus one
            // parcelable list per "server" + index.
            int servers_size = savedInstanceState.getInt("server_size");
            progressBar.setVisibility(View.GONE);
            for (int s = 0; s < servers_size; s++) {
                ArrayList<Episode> ep = savedInstanceState.getParcelableArrayList("server" + s);
                Season season = new Season();
                // Restored titles use a different format from scraped ones; a first source with 3
                // episodes becomes "SERVER 1 [3]".
                season.title = "SERVER " + (s + 1) + " [" + ep.size() + "]";
                season.episodes = ep;
                servers.add(season);
                // Prefills the grid with the first source; the spinner selection made in
                // onMessageEvent then replaces it with the same list.
                if (s == 0)
                    episodes.addAll(ep);
            }
            // The active-source index is not saved, so a restore always starts on the first
            // source.
            selectedServerIndex = 0;
            EventBus.getDefault().post(RESULT_EVENT.SUCCESS);
        }
        Random random = new Random();
        // nextInt(6) returns 0 to 5, so the notice is scheduled on roughly one start in six, and
        // never again once the flag is stored.
        if (random.nextInt(6) == 2 && !App.getInstance().prefs.getBoolean("shown_security_message_anime", false)) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The flag is written before the dialog is shown, so a failed show still
                    // counts as shown.
                    App.getInstance().prefs.edit().putBoolean("shown_security_message_anime", true).apply();
                    AlertDialog alertDialog = new AlertDialog.Builder(AnimeDetailActivity.this).create();
                    alertDialog.setTitle(getString(R.string.notice_word));
                    alertDialog.setIcon(R.drawable.ic_action_live_help);
                    alertDialog.setMessage(getString(R.string.denied_for_security_label));
                    alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "GOT IT",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                    try {
                        alertDialog.show();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }, 5000);

        }
        // Half a second later, syncs the favorite button text and menu icons with the library. If
        // onCreateOptionsMenu has not run by then, optionsMenu is null and the icons keep their
        // defaults.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    if (App.getInstance().userLibrary.isInAnimeFavorites(anime.toMovie())) {
                        favoritesButton.setText(R.string.favorited_label);
                        // Only the favorited state is applied; a non-favorite keeps the icon from
                        // the menu resource.
                        if (optionsMenu != null)
                            optionsMenu.findItem(R.id.action_fav).setIcon(R.drawable.ic_action_favorite);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    if (App.getInstance().userLibrary.isInWatchlist(anime.toMovie()) && optionsMenu != null)
                        optionsMenu.findItem(R.id.action_watch).setIcon(R.drawable.ic_action_watch_later);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, 500);

    }


    /**
     * Configures the web view, attaches AnimeWebClient and starts loading; results arrive later
     * through the client's JavaScript callbacks.
     */
    void loadPage(String url) {
        webView.getSettings().setAllowFileAccessFromFileURLs(false);
        webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(false);

        webView.setResourceClient(new AnimeWebClient(webView));
        // Emptying servers re-arms both the client callbacks and parseServers, which only act
        // while the list is empty.
        servers.clear();
        webView.loadUrl(url);

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * Builds sources from the HTML snippet returned by the page script. It does nothing once
     * servers holds anything, so the first callback that yields sources wins and later frames or
     * loads add no duplicates. For elements A with data-id "28", B with 4 li items and C with
     * none, only B is kept, as "SOURCE 1  [ 4 episodes ]".
     */
    void parseServers(String html) {
        if (servers.size() <= 0) {
            Document doc = Jsoup.parse(html);
            Elements serversEelement = doc.getElementsByClass("server");
            int j = 0;
            for (Element parentChild : serversEelement) {
                Season server = new Season();
                Elements childrens = parentChild.select("li");
                // Jsoup returns an empty string for a missing attribute, so the null checks below
                // never fire and a missing id is stored as "".
                String dataid = parentChild.attr("data-id");
                // Elements with this data-id are always skipped.
                if (dataid != null && dataid.equals("28")) {
                    continue;
                }

                // Elements whose data-type contains "direct" are kept only when
                // App.animeGoogleMode is on.
                if (parentChild.attr("data-type") != null && parentChild.attr("data-type").contains("direct") && !App.animeGoogleMode) {
                    continue;
                }
                server.serverId = dataid;
                // A server element without list items yields no source and does not advance the
                // numbering.
                if (childrens.size() < 1)
                    continue;
                for (Element child : childrens) {
                    // Each list item is parsed on its own; an item without an anchor makes first()
                    // return null, and the exception skips only that item.
                    try {

                        Elements element = child.select("a");

                        Element aHref = element.first();
                        // The href is site-relative, so a fixed origin is prefixed to make an
                        // absolute episode URL.
                        String episodeUrl = "https://9anime.ch" + aHref.attr("href");
                        String serserName = aHref.text().trim();
                        String id = aHref.attr("data-id");
                        Episode ep = new Episode();
                        ep.title = serserName;
                        ep.url = episodeUrl;
                        ep.id = id;
                        ep.serverId = dataid;
                        server.episodes.add(ep);
                        // j still counts only the sources already added, so it equals the index
                        // this source gets in servers; having just added an episode, the source is
                        // sure to be kept.
                        if (aHref.attr("class") != null && aHref.attr("class").contains("active")) {
                            selectedServerIndex = j;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
                // j advances only for kept sources, which keeps the visible numbering gap-free and
                // 1-based.
                if (server.episodes.size() > 0) {
                    j++;
                    // File-based titles label the count as files instead of episodes, e.g. "SOURCE
                    // 2  [ 1 File ]".
                    if (anime.isFileBased())
                        server.title = "SOURCE " + j + "  [ " + server.episodes.size() + " File ]";
                    else
                        server.title = "SOURCE " + j + "  [ " + server.episodes.size() + " episodes ]";
                    servers.add(server);
                }
            }
            // When nothing usable was found no event is posted, and the progress bar keeps
            // spinning.
            if (servers.size() > 0) {
                EventBus.getDefault().post(RESULT_EVENT.SUCCESS);
            }
        }
    }

    /**
     * Runs on the main thread whichever thread posted, so it can touch views directly after the
     * web view callbacks.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(RESULT_EVENT event) {
        if (event == RESULT_EVENT.SUCCESS) {
            // Spinner labels are the Season titles, in the same order as servers, so a spinner
            // position indexes servers directly.
            String[] serversString = new String[servers.size()];
            for (int i = 0; i < servers.size(); i++) {
                serversString[i] = servers.get(i).title;
            }
            // Replaces the onCreate listener. Multi-episode sources show the grid and hide the
            // play button again, so switching from a single-episode source restores the grid.
            serverSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                    episodes.clear();
                    episodes.addAll(servers.get(i).episodes);
                    episodesAdapter.notifyDataSetChanged();
                    if (episodes.size() == 1) {
                        playButton.setVisibility(View.VISIBLE);
                        episodesGrid.setVisibility(View.GONE);
                        episodesGrid.clearFocus();
                        episodesLayout.clearFocus();
                        playButton.requestFocus();
                    } else {
                        playButton.setVisibility(View.GONE);
                        episodesGrid.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });

            ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, serversString);
            serverSpinner.setAdapter(arrayAdapter);
            // The bounds check falls back to the first source when the active index is unset or
            // out of range.
            if (selectedServerIndex != -1 && selectedServerIndex < servers.size()) {
                serverSpinner.setSelection(selectedServerIndex);
            } else {
                serverSpinner.setSelection(0);
            }
            episodesAdapter.notifyDataSetChanged();
            episodesLayout.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
            // Once sources are read, the web view is sent away from the scraped page to the
            // R.string.foo_lnk address.
            webView.loadUrl(getString(R.string.foo_lnk));

        } else if (event == RESULT_EVENT.ERROR) {
            // Hides the loader and tells the user the show is unavailable.
            progressBar.setVisibility(View.GONE);
            Snackbar.make(findViewById(R.id.activity_serie_cafe), R.string.show_not_avail_label, Snackbar.LENGTH_LONG).show();
        } else if (event == RESULT_EVENT.EPISODE_READY) {
            // Only hides the loader; no other view changes.
            progressBar.setVisibility(View.GONE);

        } else if (event == RESULT_EVENT.EPISODE_FAILED) {
            // Hides the loader and reports that the episode is unavailable.
            progressBar.setVisibility(View.GONE);
            Snackbar.make(findViewById(R.id.activity_serie_cafe), R.string.ep_not_avail_message, Snackbar.LENGTH_LONG).show();
        } else if (event == RESULT_EVENT.LOAD_FOO_LINK) {
            // Sends the web view to the same address used after a successful parse.
            webView.loadUrl(getString(R.string.foo_lnk));
        }

    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.anime_detail_menu, menu);
        // Kept so the delayed library check in onCreate can update the favorite and watchlist
        // icons.
        this.optionsMenu = menu;
        // A failure to add the cast button is logged and the menu is still shown.
        try {
            CastButtonFactory.setUpMediaRouteButton(getApplicationContext(), menu, R.id.media_route_menu_item);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retVal = true;
        switch (item.getItemId()) {
            // Watchlist only adds; choosing it again for a listed anime does nothing.
            case R.id.action_watch:
                if (!App.getInstance().userLibrary.isInWatchlist(anime.toMovie())) {
                    item.setIcon(R.drawable.ic_action_watch_later);
                    App.getInstance().userLibrary.addToWatchlist(anime.toMovie());
                    Snackbar.make(findViewById(R.id.main_view), R.string.added_watchlist_lab, Snackbar.LENGTH_SHORT).show();
                }
                break;
            case R.id.action_fav:
                // Favorites toggle, and the icon is set to the new state: outline after removing,
                // filled after adding.
                if (App.getInstance().userLibrary.isInAnimeFavorites(anime.toMovie())) {
                    item.setIcon(R.drawable.love);
                    App.getInstance().userLibrary.removeAnimeFavorite(anime.toMovie());
                    Snackbar.make(findViewById(R.id.main_view), R.string.removed_fav_label, Snackbar.LENGTH_SHORT).show();
                } else {
                    item.setIcon(R.drawable.ic_action_favorite);
                    App.getInstance().userLibrary.addAnimeFavorite(anime.toMovie());
                    Snackbar.make(findViewById(R.id.main_view), R.string.added_fav_label, Snackbar.LENGTH_SHORT).show();
                }
                break;
            case android.R.id.home:
                // Respond to the action bar's Up/Home button
                finish();
                break;
            default:
                retVal = super.onOptionsItemSelected(item);
        }
        return retVal;
    }

    /**
     * Saves every source's episode list so onCreate can rebuild the spinner without loading the
     * page again.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // A count of zero makes onCreate scrape the page again on restore.
        outState.putInt("server_size", servers.size());
        for (int i = 0; i < servers.size(); i++) {
            outState.putParcelableArrayList("server" + i, servers.get(i).episodes);
        }
    }


    /**
     * Values delivered through EventBus to onMessageEvent, which reacts to each one.
     */
    public enum RESULT_EVENT {SUCCESS, ERROR, EPISODE_READY, EPISODE_FAILED, LOAD_FOO_LINK}

    /**
     * Two load hooks each run the same JavaScript to collect server markup and hand it to
     * parseServers.
     */
    class AnimeWebClient extends XWalkResourceClient {
        boolean pageLoaded = false;

        public AnimeWebClient(XWalkView view) {
            super(view);
        }

        @Override
        public void onLoadStarted(XWalkView view, String url) {
            super.onLoadStarted(view, url);
        }

        /**
         * Fires for each frame whose document finishes loading, possibly several times per page.
         * Unlike onLoadFinished it does not check servers first; the callback does.
         */
        @Override
        public void onDocumentLoadedInFrame(XWalkView view, long frameId) {
            super.onDocumentLoadedInFrame(view, frameId);

            if (webView != null) {
                // Joins the outerHTML of every element with class "server", each preceded by a
                // space, and returns it as the script's value.
                webView.evaluateJavascript("(function(){\n" +
                        " var value = '';\n" +
                        " var scripts = document.getElementsByClassName('server'); \n" +
                        " for(var i=0; i<scripts.length; i++)\n" +
                        " {\n" +
                        "    value = value + ' ' + scripts[i].outerHTML;\n" +
                        " }\n" +
                        " return value;\n" +
                        "}())", new ValueCallback() {
                    @Override
                    public void onReceiveValue(Object s) {
                        parseScriptResult((String) s);
                    }

                    public void parseScriptResult(String result) {
                        // Results shorter than 100 characters are ignored, such as when the page
                        // has no server element yet.
                        if (result != null && result.length() >= 100) {
                            if (servers.size() <= 0) {
                                try {
                                    // The script value arrives as an escaped string, so sequences
                                    // such as \" and \n are turned back into characters before
                                    // Jsoup parses it. A failure drops only this result.
                                    result = StringEscapeUtils.unescapeJava(result);

                                } catch (Exception e) {
                                    e.printStackTrace();
                                    return;
                                }


                                parseServers(result);
                            }
                        }
                    }
                });
            }


        }

        /**
         * Fallback for pages where the frame hook found nothing; it only runs while servers is
         * still empty.
         */
        @Override
        public void onLoadFinished(XWalkView view, String url) {
            super.onLoadFinished(view, url);
            if ((servers.size() <= 0) && webView != null) {
                // getElementsByClassName with "server row" matches only elements that carry both
                // classes.
                webView.evaluateJavascript("(function(){\n" +
                        " var value = '';\n" +
                        " var scripts = document.getElementsByClassName('server row'); \n" +
                        " for(var i=0; i<scripts.length; i++)\n" +
                        " {\n" +
                        "    value = value + ' ' + scripts[i].outerHTML;\n" +
                        " }\n" +
                        " return value;\n" +
                        "}())", new ValueCallback() {
                    @Override
                    public void onReceiveValue(Object s) {
                        parseScriptResult((String) s);
                    }

                    // Same filtering and unescaping as the frame callback, so either hook can fill
                    // servers first.
                    public void parseScriptResult(String result) {
                        if (result != null && result.length() >= 100) {
                            if (servers.size() <= 0) {
                                try {
                                    result = StringEscapeUtils.unescapeJava(result);

                                } catch (Exception e) {
                                    e.printStackTrace();
                                    return;
                                }


                                parseServers(result);
                            }
                        }
                    }
                });
            }

        }
    }
}
