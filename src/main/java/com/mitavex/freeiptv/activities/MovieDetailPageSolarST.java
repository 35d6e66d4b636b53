/*
 * Shows the details screen for one movie passed in the launching intent and collects playable
 * video sources for it. Metadata comes from an OMDb title lookup, similar titles from TMDB, and a
 * trailer id from the app's own endpoint. At the same time a Crosswalk web view loads the movie's
 * page, where injected JavaScript returns the player and server-list HTML, and Jsoup scans that
 * HTML for iframe or video URLs. Sources also arrive as EventBus events and from Real-Debrid
 * unrestrict calls, and all of them land in the shared sources list. That same list feeds the
 * sources dialog, the player intent and the saved instance state. EventBus registration in
 * onCreate is paired with unregistration in onDestroy.
 */
package com.mitavex.freeiptv.activities;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Typeface;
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
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bribetra.sdk.BribeTra;
import com.bribetra.sdk.BannerView;
import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.cast.framework.CastButtonFactory;
import com.mitavex.freeiptv.App;
import com.mitavex.freeiptv.R;
import com.mitavex.freeiptv.adapters.MoviesAdapter;
import com.mitavex.freeiptv.adapters.VideoSourceAdapter;
import com.mitavex.freeiptv.events.SystemEvent;
import com.mitavex.freeiptv.events.VideoSourcesEvent;
import com.mitavex.freeiptv.helpers.SpacingItemDecoration;
import com.mitavex.freeiptv.listeners.MovieClickListener;
import com.mitavex.freeiptv.models.Movie;
import com.mitavex.freeiptv.models.VideoSource;
import com.squareup.picasso.Picasso;
import com.tuyenmonkey.mkloader.MKLoader;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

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

public class MovieDetailPageSolarST extends AppCompatActivity implements MovieClickListener {


    /**
     * Views are bound in onCreate. moreText is the "more"/"less" label next to the plot and is
     * bound after the plot listeners are set, which is still before any click or focus event can
     * reach them.
     */
    TextView imdbText, totalSeasonsText, pgRatingText, infoText, castText, writersText, directorText,
            boxOfficeText, productionText, plotText, moreText, ratingText, qualityText, titleText, titleButtonText;
    public LinearLayout rdHeader;
    /**
     * Shared by the plot click, plot focus and "more" handlers: true means the plot shows up to 60
     * lines and the label reads "less", false means 6 lines and "more".
     */
    boolean plotExpanded = false;
    Toolbar toolbar;
    private AdView adView;
    Movie movie;
    /**
     * Set true only together with playbackSucceeded and sourceFound, when a
     * RESULT_PLAYER_EVENT.SUCCESS arrives.
     */
    boolean playbackReady = false;
    InterstitialAd interstitialAd;
    ImageButton favButton;
    boolean playbackSucceeded = false;
    public VideoSourceAdapter sourcesAdapter;
    XWalkView webView;
    /**
     * Chosen once in onCreate from the current orientation. It selects the compact single-line
     * info text and the separate PG label in loadOmdbDetails.
     */
    boolean landscape = false;
    MKLoader subLoader;
    /**
     * Read from the intent extra. When true, the change-server button closes this screen instead
     * of opening a new all-servers search on top of it.
     */
    boolean fromAllServers = false;
    Button imdbButton;
    ImageView imageSmall, bigPoster;
    /**
     * Holds the title only when the OMDb lookup was made as a series. It is the subtitle-search
     * fallback when no usable IMDb id came back.
     */
    String titleQuery = "";
    Button favoritesButton, watchLaterButton;
    MKLoader playLoader;
    RelativeLayout trailerLayout, movieLayout;
    /**
     * Filled from the OMDb "imdbID" field. Ids longer than two characters open the IMDb title
     * page; otherwise the title is searched instead.
     */
    String imdbId = null;
    boolean seriesLookup = false;
    /**
     * Built from the IMDb id once OMDb answers. Longer than 10 characters, it replaces the movie's
     * image before playback and is passed to the player as BIG_POSTER_URL.
     */
    String bigPosterUrl = "";
    String googleApiKey = "YOUR_GOOGLE_API_KEY";
    /**
     * Null until onCreateOptionsMenu runs, so the delayed favourite/watchlist sync checks it
     * before touching menu icons.
     */
    Menu optionsMenu;
    /**
     * Position the sources list scrolls to 500 ms after the sources dialog opens.
     */
    int scrollPosition = -1;
    /**
     * Filled by loadTrailerId. While it is empty, playTrailer does nothing.
     */
    String trailerId = "";
    /**
     * Makes App.noteMovie run at most once per activity instance, on the first opening of a
     * non-empty sources dialog.
     */
    boolean downloadCounted = false;
    String logTag = "TAGG";
    public RecyclerView loadingRecycler;
    public ImageButton stopButton;
    /**
     * Scraped sources are appended to this list, while sources from events, the stream probe and
     * Real-Debrid are inserted at index 0. VideoSourceAdapter receives this same list object, so
     * notifyDataSetChanged shows changes without copying.
     */
    ArrayList<VideoSource> sources = new ArrayList<>();
    public View loadingView;
    String captions = "";
    ArrayList<String> pendingUrls = new ArrayList<>();
    String previousQuery = "";
    String alternateQuery = "";
    ArrayList<VideoSource> extraSources = new ArrayList<>();
    /**
     * Set once the server list was parsed with at least one queued URL, which stops
     * onDocumentLoadedInFrame from running the server-list script again.
     */
    boolean serversLoaded = false;
    boolean sourceFound = false;
    /**
     * Set by selectSource in preview mode. The dialog's Play and Download buttons refuse to act
     * while it is null.
     */
    VideoSource selectedSource;
    /**
     * The server page to open once the intermediate page has finished loading. It is nulled right
     * after being loaded, so each queued value is opened once.
     */
    String pendingServerUrl = "";
    /**
     * Read with serverUrls in onLoadFinished to decide whether a finished non-intermediate page
     * should trigger loadServerList.
     */
    boolean serversRequested = false;
    /**
     * Server page URLs taken from the server list, stored reversed so that index 0 matches
     * pendingServerUrl. The first entry is dropped when that page is loaded.
     */
    ArrayList<String> serverUrls = new ArrayList<>();
    Button changeServerButton;

    /**
     * Set as soon as the server-list script returns, whatever the result.
     */
    boolean scriptChecked = false;
    boolean loadPending = false;
    /**
     * True after a restore from saved state or a DONE_LOADING_RD event. It makes the sources
     * dialog hide the Real-Debrid loading header.
     */
    public boolean restoredFromState = false;


    int columnCount = 16;

    @Override
    public void onMovieClick(Movie m) {
        Intent in2 = new Intent(MovieDetailPageSolarST.this, SearchResultsAllServers.class);
        in2.putExtra("query", m.getTitle());
        in2.putExtra("img_url", m.getImageUrl());
        in2.putExtra("server", "");
        // The intent is started as a new task.
        in2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        in2.putExtra("year", m.year);
        startActivity(in2);
    }

    /**
     * Set once scanPageForSources stores a source. It stops further player scraping on frame loads
     * and blocks loading pending server pages.
     */
    boolean videoFound = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // App.videoSources is cleared only on a fresh start, so a recreated activity keeps what
        // was collected before the configuration change.
        if (savedInstanceState == null) {
            App.videoSources.clear();
        }
        // Inflating the layout fails when the Crosswalk runtime is unavailable. In that case the
        // missing-runtime dialog is shown and onCreate returns with nothing else set up, which is
        // why onDestroy checks registration before unregistering.
        try {
            setContentView(R.layout.activity_movie_detail_cafe);
        } catch (Exception ex) {
            ex.printStackTrace();
            showWebViewMissingDialog();
            return;
        }
        changeServerButton = (Button) findViewById(R.id.change_server_button_new);
        changeServerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // When this screen was opened from the all-servers search, finishing returns to
                // that search instead of stacking a second one.
                if (fromAllServers) {
                    finish();
                } else {
                    Intent in2 = new Intent(MovieDetailPageSolarST.this, SearchResultsAllServers.class);
                    in2.putExtra("img_url", movie.getImageUrl());
                    in2.putExtra("server", movie.getServer());
                    in2.putExtra("query", movie.getTitle());
                    in2.putExtra("year", movie.year);
                    startActivity(in2);
                }
            }
        });
        fromAllServers = getIntent().getBooleanExtra("is_from_all_server_activity", false);
        imdbButton = (Button) findViewById(R.id.imdb_but);
        imdbButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An id of 3 or more characters opens the title page. Anything shorter falls back
                // to a title search, encoded with spaces as "+".
                if (imdbId != null && imdbId.length() > 2) {
                    // On television devices the page opens in the in-app WebViewActivity;
                    // elsewhere it goes to an external browser through ACTION_VIEW.
                    String url = "http://www.imdb.com/title/" + imdbId;
                    if (App.getInstance().isTelevision()) {
                        Intent in2 = new Intent(MovieDetailPageSolarST.this, WebViewActivity.class);
                        in2.putExtra("url", url);
                        startActivity(in2);
                    } else {
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(browserIntent);
                    }
                } else {
                    String modifiedQUery = movie.getTitle();
                    String url = "http://m.imdb.com/find?ref_=nv_sr_fn&s=all&q=" + Uri.encode(modifiedQUery).replace("%20", "+");
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(browserIntent);
                }
            }
        });
        // Every later step uses this movie without a null check, so the launching intent must
        // carry it.
        movie = (Movie) getIntent().getSerializableExtra("movie");
        // History is written only on first creation, so a rotation does not record the visit
        // again. A database failure is logged and ignored.
        if (savedInstanceState == null) {
            try {
                App.getInstance().db.addHistory(movie);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            try {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                getSupportActionBar().setTitle(movie.getTitle());
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        // In landscape the action bar is hidden and the landscape flag switches the info text to
        // its compact form.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            landscape = false;
        } else {
            getSupportActionBar().hide();
            landscape = true;
        }
        // Registration happens before any request or page load starts, so source and player events
        // posted during loading reach the @Subscribe handlers.
        EventBus.getDefault().register(this);
        App.getInstance().isLoading = false;
        subLoader = (MKLoader) findViewById(R.id.progress_sub);
        MobileAds.initialize(this, getResources().getString(R.string.admob_app_id));
        adView = (AdView) findViewById(R.id.ad_view);
        AdRequest adRequest = new AdRequest.Builder()
                .build();
        // With fast player launch on, no banner, interstitial or BribeTra ad is requested anywhere
        // in this screen.
        if (!App.fastPlayerLaunch) {
            adView.loadAd(adRequest);
        }
        titleText = (TextView) findViewById(R.id.movie_title);
        // The cast text is reflowed before display. For example, "Director:Jo Stars:Al" becomes
        // "Director: Jo Stars: Al" after the colon step, then "Director: Jo \nStars: Al", so the
        // stars start on their own line.
        String replacedString = movie.getCast().replace("  ", "").replace(":", ": ").replace("Stars:", "\nStars:");
        movie.setCast(replacedString);
        similarRecycler = (RecyclerView) findViewById(R.id.recyclerview_similar);
        // The adapter is built over the still-empty similarMovies list. loadSimilarMovies fills
        // that list and attaches the adapter only when results exist.
        movieAdapter = new MoviesAdapter(getBaseContext(), similarMovies, this, cardWidth, MovieDetailPageSolarST.this);
        // The horizontal layout is reversed and stacks from the end. loadSimilarMovies also
        // reverses the data before attaching, and the two reversals together set the visible
        // order.
        LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayout.HORIZONTAL, true);
        layoutManager.setStackFromEnd(true);
        similarRecycler.setLayoutManager(layoutManager);
        titleText.setText(movie.getTitle());
        favoritesButton = (Button) findViewById(R.id.add_favorites);
        watchLaterButton = (Button) findViewById(R.id.watch_later_but);
        imdbText = (TextView) findViewById(R.id.imdb_text);
        totalSeasonsText = (TextView) findViewById(R.id.total_seasons);
        pgRatingText = (TextView) findViewById(R.id.pg_rating);
        playLoader = (MKLoader) findViewById(R.id.progress_play);
        bigPoster = (ImageView) findViewById(R.id.big_poster);
        trailerLayout = (RelativeLayout) findViewById(R.id.trailer_lin);
        movieLayout = (RelativeLayout) findViewById(R.id.movie_lin);
        infoText = (TextView) findViewById(R.id.info);
        writersText = (TextView) findViewById(R.id.writers);
        directorText = (TextView) findViewById(R.id.director);
        boxOfficeText = (TextView) findViewById(R.id.box_office);
        ratingText = (TextView) findViewById(R.id.rating);
        castText = (TextView) findViewById(R.id.cast);
        qualityText = (TextView) findViewById(R.id.quality);
        productionText = (TextView) findViewById(R.id.prodution);
        plotText = (TextView) findViewById(R.id.plot);
        // Like the AdMob calls, the banner SDK is initialised only when fast player launch is off.
        if (!App.fastPlayerLaunch) {
            BribeTra.a("YOUR_BRIBETRA_APP_KEY");
            BribeTra.a_2.a(this);
            BribeTra.Banner.a((BannerView) findViewById(R.id.bannerView));
        }
        Typeface boldFont = Typeface.createFromAsset(getAssets(), "fonts/Raleway-Bold.ttf");
        imdbText.setTypeface(boldFont);
        totalSeasonsText.setTypeface(boldFont);
        infoText.setTypeface(boldFont);
        writersText.setTypeface(boldFont);
        directorText.setTypeface(boldFont);
        boxOfficeText.setTypeface(boldFont);
        try {
            ratingText.setTypeface(boldFont);
        } catch (Exception e) {
            e.printStackTrace();
        }
        castText.setTypeface(boldFont);
        productionText.setTypeface(boldFont);
        plotText.setTypeface(boldFont);
        // The toggle flips on both focus gain and focus loss. Moving focus onto the plot expands
        // it and moving away collapses it again, as long as no click toggled it in between.
        plotText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (b) {
                    plotExpanded = !plotExpanded;
                    if (plotExpanded) {
                        plotText.setMaxLines(60);
                        moreText.setText("less");
                    } else {
                        plotText.setMaxLines(6);
                        moreText.setText("more");
                    }
                } else {
                    plotExpanded = !plotExpanded;
                    if (plotExpanded) {
                        plotText.setMaxLines(60);
                        moreText.setText("less");
                    } else {
                        plotText.setMaxLines(6);
                        moreText.setText("more");
                    }
                }
            }
        });
        // Once the movie is in the watchlist the button stays disabled; only the toolbar's watch
        // item can remove it.
        watchLaterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!App.getInstance().movieLists.isInWatchlist(movie)) {
                    App.getInstance().movieLists.addToWatchlist(movie);
                    Snackbar.make(findViewById(R.id.main_view), getString(R.string.added_watchlist_lab), Snackbar.LENGTH_SHORT).show();
                    watchLaterButton.setEnabled(false);
                } else {
                    watchLaterButton.setEnabled(false);
                }
            }
        });
        // Toggles favourite membership, and the button text tracks the new state.
        favoritesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!App.getInstance().movieLists.isInFavorites(movie)) {
                    favoritesButton.setText(getString(R.string.favorited_label));
                    App.getInstance().movieLists.addFavorite(movie);
                    Snackbar.make(findViewById(R.id.main_view), getString(R.string.added_fav_label), Snackbar.LENGTH_SHORT).show();
                } else {
                    favoritesButton.setText(getString(R.string.add_fav_label));
                    App.getInstance().movieLists.removeFavorite(movie);
                    Snackbar.make(findViewById(R.id.main_view), getString(R.string.removed_fav_label), Snackbar.LENGTH_SHORT).show();
                }
            }
        });
        moreText = (TextView) findViewById(R.id.more_text);
        favButton = (ImageButton) findViewById(R.id.fav);
        titleButtonText = (TextView) findViewById(R.id.movie_title_button);
        movieLayout.requestFocus();
        // The movie page is loaded only on a fresh start. A restored activity relies on the
        // sources saved in onSaveInstanceState instead.
        if (savedInstanceState == null) {
            loadWebPage(movie.getUrl());
        }
        moreText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                plotExpanded = !plotExpanded;
                if (plotExpanded) {
                    plotText.setMaxLines(60);
                    moreText.setText("less");
                } else {
                    plotText.setMaxLines(6);
                    moreText.setText("more");
                }
            }
        });
        plotText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                plotExpanded = !plotExpanded;
                if (plotExpanded) {
                    plotText.setMaxLines(60);
                    moreText.setText("less");
                } else {
                    plotText.setMaxLines(6);
                    moreText.setText("more");
                }
            }
        });
        imageSmall = (ImageView) findViewById(R.id.image_small);
        try {
            String imdbValue = movie.getRating();
            // For example, " IMDb 7.5 " is trimmed to "IMDb 7.5" and becomes "IMDb: 7.5". A null
            // rating throws and is caught, which also leaves the quality label unset.
            ratingText.setText(imdbValue.trim().replace("IMDb", "IMDb:"));
            qualityText.setText("HD");
        } catch (Exception e) {
            e.printStackTrace();
        }
        Picasso.with(this).load(movie.getImageUrl())
                .fit().placeholder(R.drawable.no_cover)
                .centerCrop().into(imageSmall);
        // Subtitles are searched only on a fresh start, because the flag passed here becomes the
        // sub parameter.
        loadOmdbDetails(savedInstanceState == null);
        loadTrailerId();
        trailerLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The movie layout is disabled for 2 seconds so a tap on it cannot open the
                // sources dialog while the trailer is starting.
                movieLayout.setEnabled(false);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        movieLayout.setEnabled(true);
                    }
                }, 2000);
                playTrailer();
            }
        });
        movieLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Titles flagged by isNsfk are blocked only when the parental_control preference
                // is on, which defaults to false.
                if (movie.isNsfk() && App.getInstance().prefs.getBoolean("parental_control", false)) {
                    Toast.makeText(getBaseContext(), getString(R.string.parental_control_active_content_resctr_lab), Toast.LENGTH_LONG).show();
                } else {
                    // Both click paths disable the movie layout for 2 seconds to absorb repeat
                    // taps. With an empty sources list the tap does nothing further.
                    watchLaterButton.setEnabled(false);
                    movieLayout.setEnabled(false);
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            movieLayout.setEnabled(true);
                        }
                    }, 2000);
                    if (sources.size() > 0) {
                        showSourcesDialog();
                    }
                }
            }
        });
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getResources().getString(R.string.admob_intersticial_ad));
        // Each closed interstitial immediately requests the next one, so onResume usually finds
        // one loaded.
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                reloadInterstitial();
            }
        });
        reloadInterstitial();
        // The favourite and watchlist state is synced after 500 ms. optionsMenu may still be null
        // then, in which case only the buttons are updated. Each check has its own catch, so a
        // failure in one does not skip the other.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    if (App.getInstance().movieLists.isInFavorites(movie)) {
                        favoritesButton.setText(getString(R.string.favorited_label));
                        if (optionsMenu != null) {
                            optionsMenu.findItem(R.id.action_fav).setIcon(R.drawable.ic_action_favorite);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    if (App.getInstance().movieLists.isInWatchlist(movie)) {
                        watchLaterButton.setEnabled(false);
                        if (optionsMenu != null) {
                            optionsMenu.findItem(R.id.action_watch).setIcon(R.drawable.ic_action_watch_later);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, 500);
        // Loading timeout: after 60 seconds the movie layout is revealed if any source exists.
        // Otherwise the loader is hidden and a dialog says loading is taking too long; a failure
        // to show it is caught and logged.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (sources.size() > 0) {
                    playLoader.setVisibility(View.GONE);
                    movieLayout.setVisibility(View.VISIBLE);
                } else {
                    try {
                        String[] messages = {"Holy Crap!!!", "Holy Cow!!!", "Crapppp!!!"
                                , "Ooppsss!!!", "Sweet Zombie Jesus!!!", "Oh My Pants!!!", "Sweet Whorish Mother of Christ!!!",
                                "Chit Pomme Frites!!!", "Jumpin' Jesus Jones!!!","Sweet Lemony Lincoln!!!","Holy Chit!!!"};

                        int rnd = new Random().nextInt(messages.length);
                        if (rnd >= messages.length) {
                            rnd = rnd - 1;
                        }
                        playLoader.setVisibility(View.GONE);
                        AlertDialog d = new AlertDialog.Builder(MovieDetailPageSolarST.this).create();
                        d.setTitle("Opps");
                        d.setIcon(R.drawable.ic_action_sentiment_very_dissatisfied);
                        d.setMessage(getString(R.string.taking_too_long_mess));
                        d.setButton(AlertDialog.BUTTON_NEUTRAL, "GO IT", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                            }
                        });
                        try {
                            d.show();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }, 60000);
        // On restore the loader is skipped and the saved sources are reloaded. A missing "sources"
        // key gives null, and the resulting addAll failure is caught, leaving the list empty.
        if (savedInstanceState != null) {
            restoredFromState = true;
            playLoader.setVisibility(View.GONE);
            movieLayout.setVisibility(View.VISIBLE);
            try {
                ArrayList<VideoSource> items = savedInstanceState.getParcelableArrayList("sources");
                sources.addAll(items);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Requests a new interstitial unless fast player launch is on. It is called on creation, after
     * each close, and from onResume when none is loaded.
     */
    private void reloadInterstitial() {
        if (!App.fastPlayerLaunch) {
            AdRequest adRequest = new AdRequest.Builder()
                    .build();
            interstitialAd.loadAd(adRequest);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.movie_detail_menu, menu);
        optionsMenu = menu;
        try {
            CastButtonFactory.setUpMediaRouteButton(getApplicationContext(), menu, R.id.media_route_menu_item);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Looks the title up on OMDb and fills the detail views. sub controls whether a subtitle
     * search follows a successful lookup.
     */
    void loadOmdbDetails(final boolean sub) {
        String name = movie.getTitle();
        String year = movie.year;

        // Any year that is not exactly four characters is sent as an empty y parameter, so the
        // lookup then matches by title alone.
        if (year.length() != 4) {
            year = "";
        }

        String fetchUrl;
        // Series are looked up by title only, without year or the tomatoes option, and the title
        // is kept in titleQuery. Spaces are encoded as "+", so "The Dark Knight" is sent as
        // "The+Dark+Knight".
        if (movie.isSeries()) {
            name = movie.getTitle();
            fetchUrl = "http://www.omdbapi.com/?t=" + Uri.encode(name).replace("%20", "+") + "&plot=short&r=json&apikey=YOUR_OMDB_API_KEY";
            titleQuery = name;
            seriesLookup = true;
        } else {
            fetchUrl = "http://www.omdbapi.com/?t=" + Uri.encode(name).replace("%20", "+") + "&y=" + year + "&plot=short&r=json&tomatoes=true&apikey=YOUR_OMDB_API_KEY";
        }
        JsonObjectRequest objectRequest = new JsonObjectRequest(Request.Method.GET, fetchUrl, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // A body shorter than 100 characters, such as an error object, counts as no match.
                // The movie's own plot, cast and image are shown instead.
                if (response.toString().length() < 100) {
                    try {
                        plotText.setText(movie.getPlot());
                        castText.setText(movie.getCast());
                        try {
                            Picasso.with(MovieDetailPageSolarST.this).load(movie.getImageUrl())
                                    .fit().centerCrop()
                                    .into(bigPoster);
                        } catch (OutOfMemoryError error) {
                            error.printStackTrace();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    try {
                        String plot = null;
                        String actors = null;
                        String released = null;
                        String runtime = null;
                        String genre = null;
                        String rated = null;
                        String director = null;
                        String writer = null;
                        String imdbId = null;
                        String rating = null;
                        String production = null;
                        String boxOffice = null;
                        // Plot and Actors fall back to the movie's own text when missing. The
                        // fields read next are required: a missing one throws into the outer catch
                        // and skips every later step of this block, including storing the IMDb id.
                        try {
                            plot = response.getString("Plot");
                        } catch (JSONException e) {
                            e.printStackTrace();
                            plotText.setText(movie.getPlot());
                            plot = "";
                        }
                        try {
                            actors = response.getString("Actors");
                        } catch (JSONException e) {
                            e.printStackTrace();
                            castText.setText(movie.getCast());
                            actors = "";
                        }
                        released = response.getString("Released");
                        runtime = response.getString("Runtime");
                        genre = response.getString("Genre");
                        rated = response.getString("Rated");
                        director = response.getString("Director");
                        writer = response.getString("Writer");
                        // The value is not kept; the call only makes a missing Poster field abort
                        // the block like the required fields above.
                        response.getString("Poster");
                        imdbId = response.getString("imdbID");
                        try {
                            rating = response.getString("imdbRating");
                            // A rating of "7.5" is shown as "7.5 | "; a missing rating shows
                            // "N/A".
                            imdbText.setText(rating + " | ");
                        }
                        catch (JSONException ex) {
                            ex.printStackTrace();
                            imdbText.setText("N/A");
                        }
                        // The local variable shadows the field, so the field has to be written
                        // explicitly for the IMDb button, the menu item and the subtitle search.
                        MovieDetailPageSolarST.this.imdbId = imdbId;
                        if (imdbId != null && imdbId.length() > 0) {
                            loadSimilarMovies(imdbId);
                            // When the app-wide stream flag is 1, a direct HD URL built from the
                            // IMDb id is probed on a background thread. If the URL is reachable,
                            // it goes to the front of sources and the movie layout is revealed.
                            if (App.getInstance().imdbStreamActive == 1) {
                                try {
                                    final String streamUrl = "http://stream.gomo.to/home/movies/" + MovieDetailPageSolarST.this.imdbId + "_hd.mp4";
                                    new AsyncTask<Boolean,Void,Boolean>() {
                                        @Override
                                        protected Boolean doInBackground(Boolean[] booleen) {
                                            return App.getInstance().isUrlReachable(streamUrl);
                                        }

                                        @Override
                                        protected void onPostExecute(Boolean aBoolean) {
                                            super.onPostExecute(aBoolean);
                                            if (aBoolean) {
                                                VideoSource vs = new VideoSource();
                                                vs.url = streamUrl;
                                                vs.label = "HDSTREAM - [FCDN]";
                                                sources.add(0, vs);
                                                playLoader.setVisibility(View.GONE);
                                                movieLayout.setVisibility(View.VISIBLE);
                                            }
                                        }
                                    }.execute();
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }
                        }
                        // The large poster is requested with a height of 600 pixels.
                        bigPosterUrl = "http://img.omdbapi.com/?i=" + imdbId + "&apikey=YOUR_OMDB_API_KEY&h=600";
                        // Series get a total-seasons line and always show "N/A" for production and
                        // box office. For films, a missing Production or BoxOffice sets both to
                        // "N/A".
                        if (movie.isSeries()) {
                            try {
                                String totalSeasons = response.getString("totalSeasons");
                                totalSeasonsText.setText("Total Seasons: " + totalSeasons);
                            }
                            catch (JSONException ex) {
                                ex.printStackTrace();
                                totalSeasonsText.setVisibility(View.GONE);
                            }
                            production = "N/A";
                            boxOffice = "N/A";
                        } else {
                            try {
                                production = response.getString("Production");
                                boxOffice = response.getString("BoxOffice");
                            }
                            catch (JSONException ex) {
                                ex.printStackTrace();
                                production = "N/A";
                                boxOffice = "N/A";
                            }
                        }
                        String formattedText = "";
                        // Portrait shows four labelled lines. Landscape keeps only the year, so
                        // "16 Jul 2008" splits on spaces to "2008", giving "2008 | 152 min |
                        // Action  " with the rating shown in its own view.
                        if (!landscape) {
                            formattedText = "Release date: " + released + "\nDuration: " + runtime + "\nGenre: " + genre + "\nRated: " + rated;
                            infoText.setText(formattedText);
                        } else {
                            try {
                                if (released != null && released.length() > 5 && released.contains(" ")) {
                                    String[] datArr = released.split(" ");
                                    released = datArr[datArr.length - 1];
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                            formattedText = released + " | " + runtime + " | " + genre + "  ";
                            infoText.setText(formattedText);
                            pgRatingText.setText(rated);
                        }
                        movie.setImdbId(imdbId);
                        productionText.setText(production);
                        directorText.setText(director);
                        writersText.setText(writer);
                        boxOfficeText.setText(boxOffice);
                        plotText.setText(plot);
                        castText.setText(actors);
                        try {
                            Picasso.with(MovieDetailPageSolarST.this).load(bigPosterUrl)
                                    .fit().centerCrop()
                                    .into(bigPoster);
                        } catch (OutOfMemoryError error) {
                            error.printStackTrace();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Subtitles are searched only for films, only with the captions preference on
                    // (default true), and only when sub is set. Here imdbId is the activity field
                    // again, because the local variable ended with the try block.
                    if (App.getInstance().prefs.getBoolean("captions", true) && (!movie.isSeries()) && sub) {
                        if (imdbId != null && imdbId.length() > 2) {
                            App.getInstance().searchMovieSubtitles(movie, imdbId, movie.getTitle());
                        } else {
                            App.getInstance().searchMovieSubtitles(movie, titleQuery, movie.getTitle());
                        }
                    }
                }
            }
        }, new Response.ErrorListener() {
            // Network failures fall back to the movie's own plot, cast and image, the same as a
            // too-short response.
            @Override
            public void onErrorResponse(VolleyError error) {
                try {
                    plotText.setText(movie.getPlot());
                    castText.setText(movie.getCast());
                    try {
                        Picasso.with(MovieDetailPageSolarST.this).load(movie.getImageUrl())
                                .fit().centerCrop()
                                .into(bigPoster);
                    } catch (OutOfMemoryError err) {
                        err.printStackTrace();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
        // The request goes through the app-wide Volley queue under the MOVIES_SEARCH tag.
        App.getInstance().addToRequestQueue(objectRequest, "MOVIES_SEARCH");
    }

    @Override
    public void onBackPressed() {
        // The cache is cleared and the view destroyed, and the view reference is dropped. Any later
        // callbacks then find webView null and load nothing more.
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

    void playTrailer() {
        // Does nothing until loadTrailerId has stored a non-empty id. A launch failure shows a
        // snackbar that the trailer cannot be played.
        if (trailerId != null && trailerId.length() != 0) {
            try {
                Intent in = new Intent(MovieDetailPageSolarST.this, YouTubePlayerActivity.class);
                in.putExtra("id", trailerId);
                startActivity(in);
            } catch (Exception ex) {
                ex.printStackTrace();
                Snackbar.make(findViewById(R.id.activity_player), getString(R.string.cannot_be_played_on_device_yt_lab), Snackbar.LENGTH_SHORT).show();
            }
        }
    }

    void loadTrailerId() {
        // The title, encoded with spaces as "+" and followed by "+trailer", is the query. The
        // trimmed response body is used as the trailer id.
        String fetchUrl = App.apiBaseUrl2 + "/tools/get_trailer.php?q=" + Uri.encode(movie.getTitle()).replace("%20", "+") + "+trailer";
        StringRequest stringRequest = new StringRequest(Request.Method.GET, fetchUrl, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    // A network error leaves trailerId empty, so the trailer tap stays without
                    // effect.
                    trailerId = response.trim();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });
        App.getInstance().addToRequestQueue(stringRequest, "MOVIES_SEARCH");

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_watch:
                if (App.getInstance().movieLists.isInWatchlist(movie)) {
                    item.setIcon(R.drawable.ic_action_history);
                    App.getInstance().movieLists.removeFromWatchlist(movie);
                    Snackbar.make(findViewById(R.id.main_view), R.string.removed_from_watchlist_label, Snackbar.LENGTH_SHORT).show();

                } else {
                    item.setIcon(R.drawable.ic_action_watch_later);
                    App.getInstance().movieLists.addToWatchlist(movie);
                    Snackbar.make(findViewById(R.id.main_view), getString(R.string.added_watchlist_lab), Snackbar.LENGTH_SHORT).show();

                }
                return true;
            case R.id.action_fav:
                if (App.getInstance().movieLists.isInFavorites(movie)) {
                    item.setIcon(R.drawable.love);
                    App.getInstance().movieLists.removeFavorite(movie);
                    Snackbar.make(findViewById(R.id.main_view), getString(R.string.removed_fav_label), Snackbar.LENGTH_SHORT).show();

                } else {
                    item.setIcon(R.drawable.ic_action_favorite);
                    App.getInstance().movieLists.addFavorite(movie);
                    Snackbar.make(findViewById(R.id.main_view), getString(R.string.added_fav_label), Snackbar.LENGTH_SHORT).show();

                }
                return true;
            case R.id.action_imdb:
                if (imdbId != null && imdbId.length() > 2) {
                    String url = "http://www.imdb.com/title/" + imdbId;
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(browserIntent);
                } else {
                    String url = "http://m.imdb.com/find?ref_=nv_sr_fn&s=all&q=" + Uri.encode(movie.getTitle()).replace("%20", "+");
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(browserIntent);
                }
                return true;
            // The toolbar's up arrow simply finishes this screen.
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Playback result delivered over EventBus to the handler below.
     */
    public enum RESULT_PLAYER_EVENT {
        SUCCESS, ERROR
    }
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(RESULT_PLAYER_EVENT event) {
        if (event == RESULT_PLAYER_EVENT.SUCCESS) {
            playbackSucceeded = true;
            playbackReady = true;
            sourceFound = true;
            movieLayout.setVisibility(View.VISIBLE);
            playLoader.setVisibility(View.GONE);
        } else {
            if (sources.size() > 0) {
                if (webView != null) {
                    webView.loadUrl(getString(R.string.foo_lnk));
                }
            } else {
                playLoader.setVisibility(View.GONE);
            }
        }
    }

    /**
     * JavaScript must be on for the evaluateJavascript calls in MovieResourceClient, while
     * file-URL access stays off. The resource client must be attached before loadUrl so the first
     * page's callbacks reach it.
     */
    void loadWebPage(String url) {
        webView = (XWalkView) findViewById(R.id.webview);
        webView.getSettings().setAllowFileAccessFromFileURLs(false);
        webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
        webView.getSettings().setAllowContentAccess(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(false);
        webView.setResourceClient(new MovieResourceClient(webView));
        if (webView != null)
            webView.loadUrl(url);
    }

    /**
     * Drives the scraping: each frame load runs the player-extraction script, and each finished
     * page decides whether to fetch the server list or open the next queued server page.
     */
    class MovieResourceClient extends XWalkResourceClient {

        public MovieResourceClient(XWalkView webView) {
            super(webView);
        }

        @Override
        public void onLoadStarted(XWalkView view, String url) {
            super.onLoadStarted(view, url);
        }

        @Override
        public void onDocumentLoadedInFrame(XWalkView view, long frameId) {
            super.onDocumentLoadedInFrame(view, frameId);
            // The script result is escaped text, so unescapeJava restores it before
            // scanPageForSources parses it. A null result, one under 100 characters, or one
            // arriving after a video was found is ignored; that includes a page without a player
            // element.
            if (!videoFound) {
                if (webView != null) {
                    webView.evaluateJavascript("(function(){var el = document.getElementById('player'); var xml = el.innerHTML; return xml;})()",
                            new ValueCallback() {
                                @Override
                                public void onReceiveValue(Object result) {
                                    handlePlayerHtml((String) result);
                                }

                                public void handlePlayerHtml(String html) {
                                    if (html == null || html.length() < 100 || videoFound) {
                                        return;
                                    }
                                    String xml = null;
                                    try {
                                        xml = StringEscapeUtils.unescapeJava(html);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        return;
                                    }
                                    scanPageForSources(xml);
                                }
                            });
                    // The server list is also requested from frame loads, until a parse has queued
                    // at least one URL.
                    if (serverUrls.size() == 0 && !serversLoaded) {
                        loadServerList();
                    }
                }
            }

        }

        @Override
        public void onLoadFinished(XWalkView view, String url) {
            super.onLoadFinished(view, url);
            if (sources.size() > 0 && MovieDetailPageSolarST.this.movieLayout.getVisibility() == View.GONE) {
                MovieDetailPageSolarST.this.movieLayout.setVisibility(View.VISIBLE);
                MovieDetailPageSolarST.this.playLoader.setVisibility(View.GONE);
            }
            if (webView != null) {
                if (url.contains("foo.")) {
                    // the intermediate page is loaded: open the pending server page
                    if (!videoFound && pendingServerUrl != null && pendingServerUrl.length() > 5) {
                        webView.loadUrl(pendingServerUrl);
                        pendingServerUrl = null;
                        try {
                            serverUrls.remove(0);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                } else {
                    // On any other page, the server list is requested if none is queued. If
                    // sources exist but the queue is empty, the intermediate page is loaded again
                    // after 4 seconds.
                    if (serverUrls.size() == 0 && !serversRequested) {
                        loadServerList();
                    } else if (sources.size() > 0 && serverUrls.size() == 0) {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (webView != null) {
                                    webView.loadUrl(getString(R.string.foo_lnk));
                                }
                            }
                        }, 4000);
                    }
                }
            }
        }
    }

    synchronized void scanPageForSources(String xml) {
        Document doc = Jsoup.parse(xml);
        Elements iframes = doc.select("iframe");
        if (iframes.size() > 0) {
            for (Element el : iframes) {
                String url = el.attr("src");
                if (App.getInstance().isSupportedHost(url)) {
                    if (url.startsWith("//")) {
                        url = "http:" + url;
                    }
                    if (url.length() > 10) {
                        VideoSource source = new VideoSource();
                        source.label = App.getInstance().buildQualityLabel(url);
                        source.url = url;
                        if (!sources.contains(source)) {
                            sources.add(source);
                        }
                        // After a hit, videoFound stops further scraping, and the web view
                        // navigates to App.androidPlayerAdId before returning.
                        videoFound = true;
                        if (webView != null) {
                            webView.loadUrl(App.androidPlayerAdId);
                        }
                        return;
                    }
                }
            }
        }
        // look for video element
        Elements videos = doc.select("video");
        if (videos.size() > 0) {
            // Only the first video element is checked. Its src is URL-decoded, made absolute when
            // protocol-relative, and stripped of backslashes. It must contain "http" and be longer
            // than 10 characters.
            String vidUrl = videos.get(0).attr("src");
            vidUrl = URLDecoder.decode(vidUrl);
            if (vidUrl.startsWith("//")) {
                vidUrl = "http:" + vidUrl;
            }
            if (vidUrl != null && vidUrl.length() > 10 && vidUrl.contains("http")) {
                VideoSource source = new VideoSource();
                source.label = App.getInstance().buildQualityLabel(vidUrl);
                source.url = vidUrl.replace("\\", "");
                if (!sources.contains(source)) {
                    sources.add(source);
                }
                videoFound = true;
                if (webView != null) {
                    webView.loadUrl(App.androidPlayerAdId);
                }
                return;
            }
        }
        // When nothing new was found, earlier sources still reveal the movie layout.
        if (sources.size() > 0 && movieLayout.getVisibility() == View.GONE) {
            movieLayout.setVisibility(View.VISIBLE);
            playLoader.setVisibility(View.GONE);
        }
    }

    /**
     * Returns early if servers are already queued. Otherwise it reads the server-list element's
     * HTML through JavaScript and queues server page URLs for onLoadFinished to open one by one.
     */
    synchronized void loadServerList() {
        if (serverUrls.size() > 0) {
            return;
        }
        webView.evaluateJavascript("(function(){var el = document.getElementById('serverFFHQs'); var xml = el.innerHTML; return xml;})()",
                new ValueCallback() {
                    @Override
                    public void onReceiveValue(Object result) {
                        parseServerList((String) result);
                    }

                    public void parseServerList(String html) {
                        // A null result, one under 100 characters, or servers already queued by an
                        // earlier callback end the parse. serversLoaded stays false, so a later
                        // frame load tries again.
                        scriptChecked = true;
                        if (html == null || html.length() < 100 || serverUrls.size() > 0) {
                            return;
                        }
                        String xml = "";
                        try {
                            xml = StringEscapeUtils.unescapeJava(html);
                        } catch (Exception e) {
                            e.printStackTrace();
                            return;
                        }
                        Document doc = Jsoup.parse(xml);
                        Elements services = doc.getElementsByAttribute("data-type");
                        // only servers with data-id 24 are queued; 28 is skipped
                        for (Element ss : services) {
                            String tp = ss.attr("data-id");
                            if (tp != null && tp.equals("28")) {
                                continue;
                            }
                            try {
                                // The site's base URL is prefixed to each server's relative anchor
                                // href. An entry without an anchor throws, which is logged, and
                                // that entry is skipped.
                                String url = "https://solarmoviex.to" + ss.select("A").first().attr("href");
                                if (tp != null && tp.equals("24")) {
                                    pendingServerUrl = url;
                                    serverUrls.add(url);
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                        // pendingServerUrl holds the last matching server in document order.
                        // Reversing puts that same URL at index 0, so the removal in
                        // onLoadFinished drops the page actually opened: A, B, C become pending C
                        // and the queue [C, B, A].
                        if (serverUrls.size() > 0) {
                            Collections.reverse(serverUrls);
                            if (webView != null) {
                                webView.loadUrl(App.androidPlayerAdId);
                            }
                            serversLoaded = true;
                        }
                    }
                });
    }

    ArrayList<Movie> similarMovies = new ArrayList<>();
    RecyclerView similarRecycler;
    MoviesAdapter movieAdapter;
    /**
     * Card width passed to MoviesAdapter for the similar-movies carousel.
     */
    int cardWidth = 22000;

    /**
     * Fetches the first page of similar titles from TMDB, keyed by the IMDb id that OMDb returned.
     */
    void loadSimilarMovies(String imdbId) {
        String url = "https://api.themoviedb.org/3/movie/" + imdbId + "/similar?api_key=" + App.tmdbApiKey + "&language=en-US&page=1";
        JsonObjectRequest movieRequest = new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    JSONArray results = response.getJSONArray("results");
                    // A result without title, poster_path or release_date throws and ends the
                    // whole loop. Movies already added stay in the list, but the adapter is not
                    // attached, so the carousel is not shown.
                    for (int x = 0; x < results.length(); x++) {
                        JSONObject jsonObject = results.getJSONObject(x);
                        Movie movie = new Movie();
                        movie.setTitle(jsonObject.getString("title"));
                        // Posters use the w185 size path. A release date of "2008-07-16" gives the
                        // year "2008", and an empty date gives "".
                        movie.setImageUrl(App.tmdbImageBaseUrl + "w185" + jsonObject.getString("poster_path"));
                        String year = "";
                        String muvieYear = jsonObject.getString("release_date");
                        try {
                            String[] yearArray = muvieYear.split("-");
                            year = yearArray[0];
                        } catch (Exception e) {
                            e.printStackTrace();
                            year = jsonObject.getString("release_date");
                        }
                        movie.year = year;
                        similarMovies.add(movie);
                    }
                    if (similarMovies.size() > 0) {
                        Collections.reverse(similarMovies);
                        // A new spacing decoration is added on every successful response. Network
                        // errors are ignored.
                        similarRecycler.addItemDecoration(new SpacingItemDecoration(10));
                        similarRecycler.setAdapter(movieAdapter);
                        movieAdapter.notifyDataSetChanged();
                        similarRecycler.setVisibility(View.VISIBLE);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });
        App.getInstance().addToRequestQueue(movieRequest, "TMDBAPIREQ");
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(VideoSourcesEvent event) {
        if (event.sources.size() > 0) {
        }
        for (VideoSource source : event.sources) {
            sources.add(0, source);
        }
        // A single source on a debrid host is also sent to Real-Debrid when the user is signed in.
        // The movie layout is revealed after 5 seconds.
        if (event.sources.size() == 1) {
            if (App.getInstance().isDebridHost(event.sources.get(0).url)) {
                if (App.getInstance().prefs.getBoolean("rd_signed_in", false)) {
                    resolveRealDebridLink(event.sources.get(0).url);
                }
            }
        }
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                MovieDetailPageSolarST.this.movieLayout.setVisibility(View.VISIBLE);
                MovieDetailPageSolarST.this.playLoader.setVisibility(View.GONE);
            }
        }, 5000);
        // sourcesAdapter stays null until the sources dialog has been opened once. The resulting
        // exception is caught, and the list is shown in full the next time the dialog opens.
        try {
            sourcesAdapter.notifyDataSetChanged();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(VideoSource vs) {
        if (!sources.contains(vs)) {
            sources.add(0, vs);
        }
        if (movieLayout.getVisibility() != View.VISIBLE) {
            movieLayout.setVisibility(View.VISIBLE);
            playLoader.setVisibility(View.GONE);
        }
        try {
            sourcesAdapter.notifyDataSetChanged();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * POSTs the link to the Real-Debrid unrestrict endpoint with the stored bearer token, tagging
     * the request with the link itself. Only streamable results become sources, inserted at index
     * 0 and marked debrid.
     */
    void resolveRealDebridLink(final String link) {
        if (App.getInstance().prefs.getBoolean("rd_signed_in", false)) {
            StringRequest restrictedRequest = new StringRequest(Request.Method.POST, "https://api.real-debrid.com/rest/1.0/unrestrict/link", new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    // If the body is not JSON, jsonObject stays null. The next getString then
                    // throws and is caught by the outer handler, so no source is added.
                    JSONObject jsonObject = null;
                    try {
                        jsonObject = new JSONObject(response);
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                    }
                    try {
                        String fileSize = jsonObject.getString("filesize");
                        String download = jsonObject.getString("download");
                        String quality = "1080p";
                        String fileName = jsonObject.getString("filename");
                        int isStreamable = jsonObject.getInt("streamable");

                        if (isStreamable == 1) {
                            // Quality starts at 1080p and drops to 720p under 1.5 GB. For example,
                            // a filesize of "1200000000" gives 720p. A "720p" or "1080p" token in
                            // the file name overrides the size rule, and 1080p wins when both
                            // appear.
                            if (Long.parseLong(fileSize) < 1500l * 1000l * 1000l) {
                                quality = "720p";
                            }
                            try {
                                if (fileName.contains("720p")) {
                                    quality = "720p";
                                }
                                if (fileName.contains("1080p")) {
                                    quality = "1080p";
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                            VideoSource rdSource = new VideoSource();
                            String label;
                            // Only the host name's first label is kept in upper case, so
                            // "example.com" gives "EXAMPLE".
                            String hostTitle = jsonObject.getString("host");
                            try {
                                if (hostTitle.contains(".")) {
                                    String[] titleArray = hostTitle.split("\\.");
                                    hostTitle = titleArray[0].toUpperCase();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            // Sizes with more than three digits get a label like
                            // "720p[<size>][EXAMPLE][RDebrid]", with the size text from
                            // App.formatFileSize. Shorter sizes give "720p - [RDebrid]". A
                            // non-numeric size throws and drops the source.
                            if (fileSize.length() > 3) {
                                label = quality + "[" + App.formatFileSize(Long.parseLong(fileSize)) + "][" + hostTitle.toUpperCase() + "][RDebrid]";
                            } else {
                                label = quality + " - [RDebrid]";
                            }
                            rdSource.label = label;
                            rdSource.debrid = true;
                            rdSource.url = download;
                            sources.add(0, rdSource);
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
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("Authorization", "Bearer " + App.getInstance().prefs.getString("rd_access_token", ""));
                    return params;
                }

                @Override
                public Map<String, String> getParams() throws AuthFailureError {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("link", link);
                    return params;
                }
            };
            App.getInstance().addToRequestQueue(restrictedRequest, link);
        }
    }

    /**
     * Builds a fresh dialog body on every opening. The adapter wraps the shared sources list, so
     * later additions appear after notifyDataSetChanged.
     */
    void initLoadingView() {
        loadingView = getLayoutInflater().inflate(R.layout.fragment_real_devrid_loading, null);
        loadingRecycler = (RecyclerView) loadingView.findViewById(R.id.recyclerview);
        stopButton = (ImageButton) loadingView.findViewById(R.id.stop_button);
        rdHeader = (LinearLayout) loadingView.findViewById(R.id.rd_view_header);
        sourcesAdapter = new VideoSourceAdapter(MovieDetailPageSolarST.this, sources, columnCount);
        loadingRecycler.setAdapter(sourcesAdapter);
        loadingRecycler.setLayoutManager(new LinearLayoutManager(this));
        // Stop hides the Real-Debrid header locally and posts STOP_LOADING_RD for whatever listens
        // on the bus.
        stopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    rdHeader.setVisibility(View.GONE);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                SystemEvent ev = new SystemEvent();
                ev.action = SystemEvent.ACTION.STOP_LOADING_RD;
                EventBus.getDefault().post(ev);
            }
        });
    }

    /**
     * Opens the list of collected sources with Download and Play buttons. Both act on the source
     * picked through selectSource in preview mode.
     */
    void showSourcesDialog() {
        if (sources.size() == 0) {
            return;
        }
        if (sources.size() > 0 && !downloadCounted) {
            App.noteMovie(movie);
            downloadCounted = true;
        }
        initLoadingView();
        if (restoredFromState) {
            try {
                rdHeader.setVisibility(View.GONE);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        final AlertDialog d = new AlertDialog.Builder(MovieDetailPageSolarST.this).create();
        d.setTitle("Sources");
        d.setIcon(R.drawable.ic_action_icons8_menu_100);
        d.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.download_label), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                if (selectedSource == null) {
                    Toast.makeText(getBaseContext(), getString(R.string.please_select_res_label), Toast.LENGTH_LONG).show();
                } else {
                    String url = selectedSource.url;
                    // check whether it is an HLS (m3u8 file)
                    if (url.contains(".m3u8")) {
                        // cannot be downloaded
                        Toast.makeText(getBaseContext(), getString(R.string.hls_not_downloadable), Toast.LENGTH_SHORT).show();
                    } else {// check permissions
                        // After the request the user has to tap Download again, because nothing
                        // here resumes the download.
                        if (ContextCompat.checkSelfPermission(MovieDetailPageSolarST.this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
                            // Only the read permission is checked, while both read and write are
                            // requested with request code 200.
                            ActivityCompat.requestPermissions(MovieDetailPageSolarST.this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 200);
                        } else {
                            // Protocol-relative URLs get "http:". The first host check sends a URL
                            // to startDownload, other supported hosts go to startDownloadAlt, and
                            // anything else goes to the system download through downloadMovie.
                            if (url.trim().startsWith("//")) {
                                url = "http:" + url;
                            }
                            dialogInterface.dismiss();
                            if (url.contains("openload.") || (url.contains("oload.") && !App.getInstance().isPlayableUrl(url))) {
                                App.getInstance().startDownload(MovieDetailPageSolarST.this, url, movie.getTitle(), movie.getImageUrl());
                            } else if (App.getInstance().isSupportedHost(url)) {
                                App.getInstance().startDownloadAlt(MovieDetailPageSolarST.this, url, movie.getTitle(), movie.getImageUrl());
                            } else {
                                try {
                                    App.getInstance().downloadMovie(MovieDetailPageSolarST.this, Uri.parse(url), movie.getTitle(), movie.getImageUrl());
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                                dialogInterface.dismiss();
                            }
                        }
                    }
                }
            }
        });
        d.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.play_label), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                if (selectedSource == null) {
                    Toast.makeText(getBaseContext(), getString(R.string.please_select_res_label), Toast.LENGTH_LONG).show();

                } else {
                    String url = selectedSource.url;
                    try {
                        // Before playback the larger OMDb poster replaces the movie image, and the
                        // movie is added to the watchlist.
                        if (bigPosterUrl != null && bigPosterUrl.length() > 10) {
                            movie.setImageUrl(bigPosterUrl);
                        }
                        App.getInstance().movieLists.addToWatchlist(movie);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (url.trim().startsWith("//")) {
                        url = "http:" + url;
                    }
                    // The external-player preference applies only to hosts that isSupportedHost
                    // rejects; supported hosts always open PlayerActivity.
                    if (App.getInstance().prefs.getBoolean("change_player", false) && !App.getInstance().isSupportedHost(url)) {
                        App.getInstance().playInExternalPlayer(MovieDetailPageSolarST.this, url);
                    } else {
                        Intent in = new Intent(MovieDetailPageSolarST.this, PlayerActivity.class);
                        in.putExtra("url", url);
                        in.putExtra("title", movie.getTitle());
                        in.putExtra("cap", captions);
                        in.putExtra("img_url", movie.getImageUrl());
                        // The player receives the whole sources list plus the selected index, so
                        // it can move on to another source.
                        in.putExtra("index", sources.indexOf(selectedSource));
                        in.putExtra("movie", movie);
                        in.putExtra("episode_number", 1);
                        in.putExtra("imdbID", movie.getImdbId());
                        in.putExtra("title_simple", movie.getTitle());
                        in.putExtra("movie_url", movie.getUrl());
                        in.putExtra("BIG_POSTER_URL", bigPosterUrl);
                        Bundle args = new Bundle();
                        args.putParcelableArrayList("sources", sources);
                        in.putExtra("uris", args);
                        startActivity(in);
                    }
                    dialogInterface.dismiss();
                }
            }
        });
        try {
            d.setView(loadingView);
            try {
                d.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Scrolls only after 500 ms, which gives the dialog's list time to lay out.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                loadingRecycler.scrollToPosition(scrollPosition);
            }
        }, 500);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(SystemEvent event) {
        if (event.action == SystemEvent.ACTION.DONE_LOADING_RD) {
            restoredFromState = true;
            try {
                rdHeader.setVisibility(View.GONE);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * With preview, only the selection is stored for the dialog buttons. Without it, playback
     * starts right away along the same path as the Play button, including the poster swap and
     * watchlist add.
     */
    public void selectSource(VideoSource vs, boolean preview) {
        if (preview) {
            selectedSource = vs;
        } else {
            String url = vs.url;
            try {
                if (bigPosterUrl != null && bigPosterUrl.length() > 10) {
                    movie.setImageUrl(bigPosterUrl);
                }
                App.getInstance().movieLists.addToWatchlist(movie);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (url.trim().startsWith("//")) {
                url = "http:" + url;
            }
            if (App.getInstance().prefs.getBoolean("change_player", false) && !App.getInstance().isSupportedHost(url)) {
                App.getInstance().playInExternalPlayer(MovieDetailPageSolarST.this, url);
            } else {
                Intent in = new Intent(MovieDetailPageSolarST.this, PlayerActivity.class);
                in.putExtra("url", url);
                in.putExtra("title", movie.getTitle());
                in.putExtra("cap", captions);
                in.putExtra("img_url", movie.getImageUrl());
                in.putExtra("index", sources.indexOf(vs));
                in.putExtra("movie", movie);
                in.putExtra("episode_number", 1);
                in.putExtra("imdbID", movie.getImdbId());
                in.putExtra("title_simple", movie.getTitle());
                in.putExtra("movie_url", movie.getUrl());
                in.putExtra("BIG_POSTER_URL", bigPosterUrl);
                Bundle args = new Bundle();
                args.putParcelableArrayList("sources", sources);
                in.putExtra("uris", args);
                startActivity(in);
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Restored in onCreate, which then skips the web page load and shows the movie layout at
        // once.
        outState.putParcelableArrayList("sources", sources);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Registration can be missing when onCreate returned early after a layout failure.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        // rnd falls in 0 to App.maxDownloads − 1, so a loaded interstitial is shown on resume with
        // probability 1/maxDownloads; maxDownloads must be positive or nextInt throws. When none
        // is loaded, a new one is requested.
        int rnd = new Random().nextInt(App.maxDownloads);
        if (interstitialAd != null) {
            if (interstitialAd.isLoaded()) {
                if (rnd == 1) {
                    if (!App.fastPlayerLaunch) {
                        interstitialAd.show();
                    }
                }
            } else {
                reloadInterstitial();
            }
        }
        // The app-wide adsShown flag forces one showing on resume when the random draw did not
        // already show it. The flag is cleared afterwards.
        if (App.adsShown && rnd != 1 && interstitialAd != null && interstitialAd.isLoaded() && !App.fastPlayerLaunch) {
            interstitialAd.show();
            App.adsShown = false;
        }
        super.onResume();
    }

    /**
     * Each of the three buttons finishes the activity, because onCreate stopped before the screen
     * was set up. Besides cancelling, the user can open the runtime's store page or another
     * download page.
     */
    void showWebViewMissingDialog() {
        final AlertDialog d = new AlertDialog.Builder(MovieDetailPageSolarST.this).create();
        d.setTitle(getString(R.string.crosswalk_runtime_missing_mess));
        d.setMessage(getString(R.string.it_seems_like_crosswalk_mess));
        d.setButton(AlertDialog.BUTTON_NEUTRAL, getString(R.string.cancel_label), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
                finish();
            }
        });
        d.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.from_gooogle_play_label), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
                final Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
                intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=org.xwalk.core"));
                startActivity(intent);
                finish();

            }
        });
        d.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.from_other_source_label), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
                final Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
                intent.setData(Uri.parse("http://www.apkmonk.com/app/org.xwalk.core/"));
                startActivity(intent);
                finish();
            }
        });
        try {
            d.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
