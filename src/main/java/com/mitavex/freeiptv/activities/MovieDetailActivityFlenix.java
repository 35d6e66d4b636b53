/*
 * Shows one movie's details and gathers playable video sources for it, then offers them for
 * playback or download in a dialog. onCreate reads the Movie extra, wires the buttons, starts an
 * OMDb title lookup (which can go on to a similar-titles query, a stream reachability check and a
 * subtitle search) and a trailer-id request. Unless the movie's server is "yes_series", it also
 * loads the movie page in an embedded Crosswalk view whose resource client runs a script that
 * fetches one more link. Sources arrive by event-bus posts, the page script, the reachability
 * check and the debrid unrestrict call, and all go into the shared videoSources list. That list
 * backs the dialog's adapter, is passed to the player activity, and is saved in the instance state
 * so a recreated activity skips the loading work.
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
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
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
import com.mitavex.freeiptv.listeners.MovieClickListener;
import com.mitavex.freeiptv.events.SystemEvent;
import com.mitavex.freeiptv.events.VideoSourcesEvent;
import com.mitavex.freeiptv.helpers.SpacingItemDecoration;
import com.mitavex.freeiptv.models.Movie;
import com.mitavex.freeiptv.models.VideoSource;
import com.mitavex.freeiptv.models.MediaItem;
import com.squareup.picasso.Picasso;
import com.tuyenmonkey.mkloader.MKLoader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xwalk.core.XWalkResourceClient;
import org.xwalk.core.XWalkView;

/**
 * Implements MovieClickListener so the similar-titles adapter, which receives this activity as its
 * listener, can open a search for a tapped title. Most fields are shared between onCreate, the
 * network callbacks, the event-bus handlers and the dialogs, all of which run on the main thread.
 */
public class MovieDetailActivityFlenix extends AppCompatActivity implements MovieClickListener{
    ImageView smallPosterView;
    ImageView bigPosterView;
    MKLoader subProgressLoader;
    ImageButton favButton;
    Button favoritesButton;
    Button watchLaterButton;
    Button imdbButton;
    Button changeServerButton;
    Menu optionsMenu;
    public RecyclerView rdRecyclerView;
    public View rdLoadingView;
    public LinearLayout rdHeaderView;
    public VideoSourceAdapter rdSourcesAdapter;
    public ImageButton rdStopButton;
    VideoSource selectedSource;
    private AdView adView;
    MoviesAdapter similarAdapter;
    RecyclerView similarRecyclerView;
    InterstitialAd interstitialAd;
    XWalkView webView;
    Toolbar toolbar;

    RelativeLayout trailerLayout;
    RelativeLayout movieLayout;
    Movie movie;
    MKLoader playProgressLoader;

    TextView imdbText;
    TextView totalSeasonsText;
    TextView pgRatingText;
    TextView infoText;

    TextView castText;
    TextView writersText;
    TextView directorText;
    TextView boxOfficeText;
    TextView ratingText;
    TextView productionText;
    TextView plotText;
    TextView qualityText;
    TextView moreText;
    TextView titleText;
    TextView movieTitleButton;


    /**
     * Passed unchanged to the similar-titles adapter's constructor.
     */
    int adapterWidth = 22000;
    /**
     * Filled by loadSimilarMovies; the adapter is built over this same list instance, so
     * notifyDataSetChanged shows what was added.
     */
    ArrayList<Movie> similarMovies = new ArrayList<>();
    boolean plotExpanded = false;
    /**
     * Set only by a SUCCESS player event; the 60-second watchdog in onCreate checks it to decide
     * whether to show the "taking too long" dialog.
     */
    boolean playerReady = false;
    /**
     * Decided once in onCreate from the current orientation; the OMDb callback uses it to pick the
     * multi-line or the compact one-line info format.
     */
    boolean landscape = false;
    /**
     * When true, the change-server button just closes this screen instead of opening a new search.
     */
    boolean finishOnChangeServer = false;
    /**
     * First dash-separated piece of the URL's last path segment, e.g. ".../movie/4521-some-title"
     * gives "4521"; set to null if that parsing throws. The page script appends it as the id
     * parameter.
     */
    String movieSlug = "";
    String titleQuery = "";
    /**
     * Set from the OMDb response; the IMDb button and menu item treat it as usable only when
     * longer than 2 characters, and otherwise fall back to a title search.
     */
    String imdbId = null;
    boolean isSeries = false;
    /**
     * Built from the OMDb id; before playback it replaces the movie's image URL when longer than
     * 10 characters, and it is passed to the player as BIG_POSTER_URL.
     */
    String bigPosterUrl = "";
    String youtubeApiKey = "YOUR_YOUTUBE_API_KEY";
    int scrollPosition = -1;
    /**
     * Empty until fetchTrailerId's response arrives; playTrailer does nothing while it is empty.
     */
    String trailerId = "";
    /**
     * Makes App.noteMovie run at most once per activity instance, however often the sources dialog
     * is opened.
     */
    boolean sourcesRecorded = false;
    String logTag = "TAGG";
    /**
     * Passed to the player as the "cap" extra.
     */
    String subtitleUrl = "";
    boolean cdnLoaded = false;
    boolean unusedFlag = false;
    ArrayList<String> unusedNames = new ArrayList<>();
    String unusedName = "";
    String unusedLabel = "";
    /**
     * A non-empty list makes the resource client skip its link-fetching script.
     */
    ArrayList<MediaItem> mediaItems = new ArrayList<>();
    /**
     * The one list every source path writes into; it is also the backing list of each
     * VideoSourceAdapter, the index base for the player's "index" extra, and what
     * onSaveInstanceState stores.
     */
    ArrayList<VideoSource> videoSources = new ArrayList<>();
    ArrayList<VideoSource> extraSources = new ArrayList<>();
    boolean loadingStarted = false;
    /**
     * Guards the page script so that, although onDocumentLoadedInFrame runs for every frame, at
     * most one CDN source is added.
     */
    boolean cdnSourceAdded = false;


    /**
     * True once a DONE_LOADING_RD event arrives or when the activity is restored; the sources
     * dialog then hides its loading header as soon as it is built.
     */
    public boolean rdLoaded = false;
    /**
     * Layout selector handed to each VideoSourceAdapter this activity creates.
     */
    int adapterLayoutId = 13;

    @Override
    public void onMovieClick(Movie movie) {
        Intent intent = new Intent(MovieDetailActivityFlenix.this, SearchResultsAllServers.class);
        intent.putExtra("query", movie.getTitle());
        intent.putExtra("img_url", movie.getImageUrl());
        intent.putExtra("server","");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("year", movie.year);
        startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Cleared before the layout is inflated, so the global list is emptied even when inflation
        // fails and the activity returns early.
        App.videoSources.clear();
        // inflating the layout fails when the crosswalk runtime is missing.
        try {
            // R.layout.activity_movie_detail_cafe holds the Crosswalk view; if inflating it
            // throws, the error dialog offers ways to get the runtime and each of its buttons
            // finishes the activity.
            setContentView(R.layout.activity_movie_detail_cafe);
        } catch (Exception e){
            e.printStackTrace();
            showWebViewErrorDialog();
            // Leaves onCreate before the event bus is registered, which is why onDestroy checks
            // registration before unregistering.
            return;
        }

        changeServerButton = (Button) findViewById(R.id.change_server_button_new);
        // Unless finishOnChangeServer is set, restarts the search for this movie's title and year
        // with its current server, so the user can pick another one.
        changeServerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // please choose another server button.
                if (finishOnChangeServer){
                    MovieDetailActivityFlenix.this.finish();
                } else {
                    Intent intent = new Intent(MovieDetailActivityFlenix.this, SearchResultsAllServers.class);
                    intent.putExtra("img_url", movie.getImageUrl());
                    intent.putExtra("server",movie.getServer());
                    intent.putExtra("query", movie.getTitle());
                    intent.putExtra("year",movie.year);
                    startActivity(intent);
                }
            }
        });


        if (savedInstanceState == null) {
            App.videoSources.clear();
        }

        imdbButton = (Button) findViewById(R.id.imdb_but);
        imdbButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With a known id, opens the IMDb title page, on a television inside the app's
                // WebViewActivity and otherwise through ACTION_VIEW; without one, opens the mobile
                // search with spaces turned into plus signs, e.g. "The Matrix" becomes
                // "The+Matrix". The search branch uses ACTION_VIEW even on a television.
                if (imdbId != null && imdbId.length() > 2) {
                    String url = "http://www.imdb.com/title/" + imdbId;
                    if (App.getInstance().isTelevision()){
                        Intent intent = new Intent(MovieDetailActivityFlenix.this, WebViewActivity.class);
                        intent.putExtra("url", url);
                        MovieDetailActivityFlenix.this.startActivity(intent);
                    } else {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        MovieDetailActivityFlenix.this.startActivity(intent);
                    }
                } else {
                    String url = "http://m.imdb.com/find?ref_=nv_sr_fn&s=all&q=" + Uri.encode(movie.getTitle()).replace("%20", "+");
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    MovieDetailActivityFlenix.this.startActivity(intent);
                }
            }
        });

        // The activity needs this extra: the lines below dereference movie without null checks.
        movie = (Movie) getIntent().getSerializableExtra("movie");

        // Only on first creation, so a rotation or other recreation does not add the movie to
        // history a second time.
        if (savedInstanceState == null) {
            try {
                App.getInstance().db.addHistory(movie);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }


        // the movie id is the first dash-separated part of the url's last segment.
        try {
            // Example: a URL ending in "/4521-the-title" splits into a last segment
            // "4521-the-title" and a slug "4521"; a null URL throws and leaves the slug null.
            String[] arr = movie.getUrl().split("/");
            String last = arr[arr.length - 1];
            movieSlug = last.split("-")[0];
        } catch (Exception e) {
            e.printStackTrace();
            movieSlug = null;
        }

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null){
            try {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                getSupportActionBar().setTitle(movie.getTitle());
            } catch (Exception e){
                e.printStackTrace();
            }
        }

        // In landscape the action bar is hidden and the landscape flag switches the OMDb info text
        // to its compact form.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            landscape = false;
        } else {
            getSupportActionBar().hide();

            landscape = true;
        }

        // Registered before any request is started, so source events and player results posted
        // during loading reach the @Subscribe handlers; onDestroy undoes it.
        EventBus.getDefault().register(this);
        App.getInstance().playerStarted = false;

        subProgressLoader = (MKLoader) findViewById(R.id.progress_sub);

        MobileAds.initialize(this, getResources().getString(R.string.admob_app_id));

        adView = (AdView) findViewById(R.id.ad_view);

        AdRequest adRequest = new AdRequest.Builder().build();
        // In fast-player-launch mode no banner ad is requested; the same flag also skips the
        // second ad SDK, interstitial loading and showing.
        if (!App.fastPlayerLaunch) {
            adView.loadAd(adRequest);
        }


        titleText = (TextView) findViewById(R.id.movie_title);

        // Normalises the cast text: double spaces are dropped, each colon gets a trailing space
        // and "Stars:" starts a new line, e.g. "Director:X  Stars:Y" becomes "Director: X\nStars:
        // Y". It needs getCast() to be non-null.
        movie.setCast(movie.getCast().replace("  ", "").replace(":",": ").replace("Stars:", "\nStars:"));

        similarRecyclerView = (RecyclerView) findViewById(R.id.recyclerview_similar);

        // The adapter is built now over the still-empty list but attached to the RecyclerView only
        // once loadSimilarMovies has results.
        similarAdapter = new MoviesAdapter(getBaseContext(), similarMovies, MovieDetailActivityFlenix.this, adapterWidth, MovieDetailActivityFlenix.this);

        // A horizontal layout with reverseLayout true puts position 0 at the end edge;
        // loadSimilarMovies reverses the list before attaching it.
        LinearLayoutManager manager = new LinearLayoutManager(MovieDetailActivityFlenix.this, LinearLayoutManager.HORIZONTAL, true);
        manager.setStackFromEnd(true);
        similarRecyclerView.setLayoutManager(manager);
        titleText.setText(movie.getTitle());

        favoritesButton = (Button) findViewById(R.id.add_favorites);
        watchLaterButton = (Button) findViewById(R.id.watch_later_but);
        imdbText = (TextView) findViewById(R.id.imdb_text);

        totalSeasonsText = (TextView) findViewById(R.id.total_seasons);
        pgRatingText = (TextView) findViewById(R.id.pg_rating);

        playProgressLoader = (MKLoader) findViewById(R.id.progress_play);

        bigPosterView = (ImageView) findViewById(R.id.big_poster);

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

        if (!App.fastPlayerLaunch){
            BribeTra.a("YOUR_BRIBETRA_APP_KEY");
            BribeTra.a_2.a(this);

            BribeTra.Banner.a((BannerView) findViewById(R.id.bannerView));
        }

        // One Typeface is loaded from assets and applied to every detail text; the rating call
        // alone is guarded.
        Typeface typeface = Typeface.createFromAsset(getAssets(), "fonts/Raleway-Bold.ttf");
        imdbText.setTypeface(typeface);
        totalSeasonsText.setTypeface(typeface);
        infoText.setTypeface(typeface);
        writersText.setTypeface(typeface);
        directorText.setTypeface(typeface);
        boxOfficeText.setTypeface(typeface);
        try {
            ratingText.setTypeface(typeface);
        } catch (Exception e){
            e.printStackTrace();
        }
        castText.setTypeface(typeface);
        productionText.setTypeface(typeface);
        plotText.setTypeface(typeface);

        // Both branches flip plotExpanded, so every focus gain or loss toggles between 60 and 6
        // maximum lines. moreText is assigned further down, but listeners run only after onCreate
        // has finished, so it is set by then.
        plotText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (b){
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


        // One-way: adds the movie to the watchlist if absent and disables the button either way;
        // removal is only possible through the menu item.
        watchLaterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!App.getInstance().db.isInWatchlist(movie)){
                    App.getInstance().db.addToWatchlist(movie);
                    Snackbar.make(findViewById(R.id.main_view), getString(R.string.added_watchlist_lab), Snackbar.LENGTH_SHORT).show();
                    watchLaterButton.setEnabled(false);
                } else {
                    watchLaterButton.setEnabled(false);
                }
            }
        });

        // Toggles favorite state in the database and keeps the button label in step with it.
        favoritesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!App.getInstance().db.isInFavorites(movie)){
                    favoritesButton.setText(getString(R.string.favorited_label));
                    App.getInstance().db.addFavorite(movie);
                    Snackbar.make(findViewById(R.id.main_view), getString(R.string.added_fav_label), Snackbar.LENGTH_SHORT).show();
                } else {
                    favoritesButton.setText(getString(R.string.add_fav_label));
                    App.getInstance().db.removeFavorite(movie);
                    Snackbar.make(findViewById(R.id.main_view), getString(R.string.removed_fav_label), Snackbar.LENGTH_SHORT).show();
                }

            }
        });

        moreText = (TextView) findViewById(R.id.more_text);
        favButton = (ImageButton) findViewById(R.id.fav);
        movieTitleButton = (TextView) findViewById(R.id.movie_title_button);

        // Gives the play area the initial focus, which is where D-pad navigation starts.
        movieLayout.requestFocus();

        // On first creation a "yes_series" movie needs no page load, so the play area is shown at
        // once labelled WATCH; any other movie's page is loaded into the Crosswalk view so its
        // resource client can fetch the CDN link. On recreation neither happens and the saved
        // sources are restored at the end of onCreate.
        if (savedInstanceState == null) {
            if (movie.getServer().equals("yes_series")) {
                movieTitleButton.setText("WATCH");
                movieLayout.setVisibility(View.VISIBLE);
                playProgressLoader.setVisibility(View.GONE);
            } else {
                setupWebView(movie.getUrl());
            }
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

        smallPosterView = (ImageView) findViewById(R.id.image_small);

        try {
            // Example: "IMDb 7.5 " becomes "IMDb: 7.5"; a null rating throws, and the quality
            // label is then left unset too.
            ratingText.setText(movie.getRating().trim().replace("IMDb", "IMDb:"));
            qualityText.setText("HD");
        } catch (Exception e){
            e.printStackTrace();
        }

        Picasso.with(this).load(movie.getImageUrl()).fit().placeholder(R.drawable.no_cover).centerCrop().into(smallPosterView);

        // Subtitle search in the OMDb callback runs only when this is true, i.e. on first
        // creation.
        loadOmdbDetails(savedInstanceState == null);
        fetchTrailerId();

        trailerLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The play area is disabled for 2000 ms while the trailer launches, so a quick
                // second press does not also open the sources dialog.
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
                // NSFK movies are blocked when the parental_control preference is on. Otherwise
                // the watch-later button is disabled, the play area is disabled for 2000 ms, and
                // the dialog opens only if sources exist; with none the press has no visible
                // effect.
                if (movie.isNsfk() && App.getInstance().prefs.getBoolean("parental_control", false)) {
                    Toast.makeText(getBaseContext(), getString(R.string.parental_control_active_content_resctr_lab), Toast.LENGTH_LONG).show();
                }
                else {
                    watchLaterButton.setEnabled(false);
                    movieLayout.setEnabled(false);
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            movieLayout.setEnabled(true);
                        }
                    }, 2000);

                    if (videoSources.size() > 0) {
                        showSourcesDialog();
                    }
                }
            }
        });


        // Reloaded after every close, so onResume normally finds an interstitial ready to show.
        interstitialAd = new InterstitialAd(this);

        interstitialAd.setAdUnitId(getResources().getString(R.string.admob_intersticial_ad));
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                loadInterstitialAd();
            }
        });

        loadInterstitialAd();

        // optionsMenu is set in onCreateOptionsMenu, which may not have run yet; after 500 ms the
        // buttons are synced with the database, and the menu icons only if the menu exists by
        // then.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    if (App.getInstance().db.isInFavorites(movie)) {
                        favoritesButton.setText(getString(R.string.favorited_label));
                        if (optionsMenu != null) {
                            optionsMenu.findItem(R.id.action_fav).setIcon(R.drawable.ic_action_favorite);
                        }
                    }
                } catch (Exception e){
                    e.printStackTrace();
                }
                try {
                    if (App.getInstance().db.isInWatchlist(movie)){
                        watchLaterButton.setEnabled(false);
                        if (optionsMenu != null) {
                            optionsMenu.findItem(R.id.action_watch).setIcon(R.drawable.ic_action_watch_later);
                        }
                    }
                } catch (Exception e){
                    e.printStackTrace();
                }
            }
        }, 500);

        // 60-second watchdog: if no SUCCESS player event has arrived, it shows the play area when
        // any source exists; otherwise it hides the spinner and shows a "taking too long" dialog,
        // guarding show() in case the activity is no longer able to display it.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!playerReady){
                    if (videoSources.size() > 0){
                        playProgressLoader.setVisibility(View.GONE);
                        movieLayout.setVisibility(View.VISIBLE);
                    } else {
                        try {
                            String[] items = {"Holy Crap!!!", "Holy Cow!!!", "Crapppp!!!", "Ooppsss!!!",
                                    "Sweet Zombie Jesus!!!", "Oh My Pants!!!", "Sweet Whorish Mother of Christ!!!",
                                    "Chit Pomme Frites!!!", "Jumpin' Jesus Jones!!!", "Sweet Lemony Lincoln!!!", "Holy Chit!!!"};
                            Random r = new Random();
                            int bad_num = r.nextInt(items.length); if (bad_num >= items.length) { bad_num = bad_num-1; }

                            playProgressLoader.setVisibility(View.GONE);

                            AlertDialog alertDialog = new AlertDialog.Builder(MovieDetailActivityFlenix.this).create();
                            alertDialog.setTitle("Opps");
                            alertDialog.setMessage(getString(R.string.taking_too_long_mess));
                            alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "GO IT", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                            try {
                                alertDialog.show();
                            } catch (Exception e){
                                e.printStackTrace();
                            }
                        } catch (Exception e){
                            e.printStackTrace();
                        }

                    }
                }
            }
        }, 60000);



        // Restore path: marks debrid loading done, shows the play area and re-adds the saved
        // sources; if the key is absent, addAll receives null and the exception is caught, leaving
        // the list empty.
        if (savedInstanceState != null){
            rdLoaded = true;
            playProgressLoader.setVisibility(View.GONE);
            movieLayout.setVisibility(View.VISIBLE);
            try {
                ArrayList<VideoSource> vsource = savedInstanceState.getParcelableArrayList("sources");
                videoSources.addAll(vsource);
            } catch (Exception e){
                e.printStackTrace();
            }
        }

    }

    private void loadInterstitialAd() {
        // No request is made in fast-player-launch mode, so isLoaded() stays false and onResume
        // keeps calling back here.
        if (!App.fastPlayerLaunch) {
            AdRequest adRequest = new AdRequest.Builder().build();
            interstitialAd.loadAd(adRequest);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.movie_detail_menu, menu);
        // Kept so the delayed favorite/watchlist check in onCreate can update these icons; cast
        // button setup is guarded so a failure there still leaves the menu shown.
        optionsMenu = menu;
        try {
            CastButtonFactory.setUpMediaRouteButton(getApplicationContext(), menu, R.id.media_route_menu_item);
        } catch (Exception e){
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Fetches details from OMDb and fills the detail views, the IMDb id, the big poster URL and
     * similar titles. isFresh is true only on first creation and gates the subtitle search.
     */
    void loadOmdbDetails(final boolean isFresh) {

        // load movie details via omdb
        String title = movie.getTitle();
        String year = movie.year;
        // Only a four-character year is sent, e.g. "2019" is kept while "" or "2019-2021" becomes
        // empty, leaving the y parameter blank.
        if (year.length() != 4){ year = ""; }

        String url = "";

        // Series are looked up by title alone, without year or tomatoes data; this branch also
        // sets titleQuery and isSeries.
        if (movie.isSeries()) {
            title = movie.getTitle();
            url = "http://www.omdbapi.com/?t=" + Uri.encode(title).replace("%20", "+") + "&plot=short&r=json&apikey=YOUR_OMDB_API_KEY";
            titleQuery = title;
            isSeries = true;
        } else {
            url = "http://www.omdbapi.com/?t=" + Uri.encode(title).replace("%20", "+") + "&y=" + year + "&plot=short&r=json&tomatoes=true&apikey=YOUR_OMDB_API_KEY";
        }

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET,
                url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // a short response means omdb found nothing.
                        if (response.toString().length() < 100) {
                            // Falls back to the plot, cast and poster the movie already carries;
                            // an OutOfMemoryError while loading the poster is caught on its own.
                            try {
                                plotText.setText(movie.getPlot());
                                castText.setText(movie.getCast());
                                try {
                                    Picasso.with(MovieDetailActivityFlenix.this).load(movie.getImageUrl()).fit().centerCrop().into(bigPosterView);
                                } catch (OutOfMemoryError e) {
                                    e.printStackTrace();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            try {
                                JSONObject seriesResponse = response;
                                String plot = "";
                                String actors = "";

                                try {
                                    // Plot and Actors are read separately, so a missing one shows
                                    // the movie's own value without aborting the rest of the
                                    // parsing.
                                    plot = seriesResponse.getString("Plot");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    plotText.setText(movie.getPlot());
                                }

                                try {
                                    actors = seriesResponse.getString("Actors");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    castText.setText(movie.getCast());
                                }

                                // These fields, and Poster and imdbID after them, are required:
                                // any missing one throws into the outer catch, which skips every
                                // view update below; the subtitle search after that catch still
                                // runs.
                                String released = seriesResponse.getString("Released");
                                String runtime = seriesResponse.getString("Runtime");
                                String genre = seriesResponse.getString("Genre");
                                String rated = seriesResponse.getString("Rated");
                                String director = seriesResponse.getString("Director");
                                String writers = seriesResponse.getString("Writer");
                                // fails the parsing when the poster field is missing
                                seriesResponse.getString("Poster");
                                String imdbId = seriesResponse.getString("imdbID");

                                try {
                                    String rating = seriesResponse.getString("imdbRating");
                                    // Shown with a trailing separator, e.g. "7.8 | "; a missing
                                    // rating shows "N/A" instead.
                                    imdbText.setText(rating + " | ");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    imdbText.setText("N/A");
                                }


                                // The local variable shadows the field, so the id is copied out
                                // explicitly for the IMDb button, the menu and the subtitle
                                // search.
                                MovieDetailActivityFlenix.this.imdbId = imdbId;

                                // A non-empty id starts the similar-titles query, and when
                                // App.imdbStreamActive is 1 also a reachability check of a fixed
                                // stream URL built from the id.
                                if (imdbId != null && imdbId.length() > 0) {
                                    loadSimilarMovies(imdbId);
                                    if (App.getInstance().imdbStreamActive == 1){
                                        try {
                                            final String streamUrl = "http://stream.gomo.to/home/movies/" + imdbId + "_hd.mp4";

                                            // doInBackground tests the URL off the main thread;
                                            // onPostExecute runs on the main thread, where a
                                            // reachable URL becomes a source at the front of the
                                            // list and the play area is revealed. An unreachable
                                            // URL changes nothing.
                                            class CheckSiteTask extends AsyncTask<Boolean, Boolean, Boolean> {

                                                protected Boolean checkUrl(Boolean[] params) {
                                                    boolean result = App.getInstance().isUrlReachable(streamUrl);
                                                    return result;
                                                }

                                                protected void showResult(Boolean result) {
                                                    super.onPostExecute(result);

                                                    if (result){
                                                        VideoSource vs = new VideoSource();
                                                        vs.url = streamUrl;
                                                        vs.label = "HDSTREAM - [FCDN]";
                                                        videoSources.add(0,vs);
                                                        playProgressLoader.setVisibility(View.GONE);
                                                        movieLayout.setVisibility(View.VISIBLE);
                                                    }
                                                }
                                                @Override
                                                protected Boolean doInBackground(Boolean[] objects) {
                                                    Object result = checkUrl(objects);
                                                    return (Boolean) result;
                                                }

                                                @Override
                                                protected void onPostExecute(Boolean result) {
                                                    showResult(result);
                                                }
                                            }

                                            CheckSiteTask task = new CheckSiteTask();
                                            task.execute();
                                        } catch (Exception e){
                                            e.printStackTrace();
                                        }
                                    }
                                }

                                // Poster image URL for the same id at a height of 600; loaded into
                                // the big poster view below and reused before playback.
                                bigPosterUrl = "http://img.omdbapi.com/?i=" + imdbId + "&apikey=YOUR_OMDB_API_KEY&h=600";

                                String production;
                                String boxOffice;
                                // For a series, total seasons is shown or its view hidden, while
                                // production and box office are both "N/A". For a movie, both are
                                // read and both become "N/A" if either is missing.
                                if (movie.isSeries()) {
                                    try {
                                        String totalSeasons = seriesResponse.getString("totalSeasons");
                                        totalSeasonsText.setText("Total Seasons: " + totalSeasons);

                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                        totalSeasonsText.setVisibility(View.GONE);
                                    }
                                    production = "N/A";
                                    boxOffice = "N/A";
                                } else {
                                    try {
                                        production = seriesResponse.getString("Production");
                                        boxOffice = seriesResponse.getString("BoxOffice");
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                        production = "N/A";
                                        boxOffice = "N/A";
                                    }
                                }
                                // Portrait uses four labelled lines; landscape uses one line with
                                // a separate rating view.
                                if (!landscape) {
                                    String carType = "Release date: " + released + "\n" +
                                            "Duration: " + runtime + "\n" +
                                            "Genre: " + genre + "\n" +
                                            "Rated: " + rated;

                                    infoText.setText(carType);
                                } else {
                                    // only the year of the release date is shown in landscape
                                    try {
                                        // Example: "12 Mar 2010" is longer than 5 characters and
                                        // has a space, so the last piece "2010" is kept; "N/A" is
                                        // left as is. The line then reads e.g. "2010 | 120 min |
                                        // Drama  ".
                                        if (released != null) {
                                            String[] split = released.split(" ");
                                            if (released.length() > 5 && released.contains(" ")) {
                                                released = split[split.length - 1];
                                            }
                                        }
                                    } catch (Exception e){
                                        e.printStackTrace();
                                    }


                                    String carType = released + " | " + runtime + " | " +
                                            genre + "  ";

                                    infoText.setText(carType);

                                    pgRatingText.setText(rated);
                                }

                                // Stored on the movie so the player intent's imdbID extra and the
                                // watchlist entry carry it.
                                movie.setImdbId(imdbId);

                                productionText.setText(production);
                                directorText.setText(director);
                                writersText.setText(writers);
                                boxOfficeText.setText(boxOffice);

                                // Set after the fallbacks above, so these values replace any text
                                // those fallbacks wrote.
                                plotText.setText(plot);
                                castText.setText(actors);
                                try {
                                    Picasso.with(MovieDetailActivityFlenix.this).load(bigPosterUrl).fit().centerCrop().into(bigPosterView);
                                } catch (OutOfMemoryError e) {
                                    e.printStackTrace();
                                }

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            // Subtitles are searched only for movies, only on first creation, and
                            // only while the captions preference (default true) is on. imdbId here
                            // is the field, set above only if parsing got that far; with 2 or
                            // fewer characters titleQuery is used instead.
                            if (App.getInstance().prefs.getBoolean("captions", true) && !movie.isSeries() && isFresh){
                                if (imdbId != null && imdbId.length() > 2){
                                    App.getInstance().searchMovieSubtitles(movie, imdbId, movie.getTitle());
                                } else {
                                    App.getInstance().searchMovieSubtitles(movie, titleQuery, movie.getTitle());
                                }
                            }
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A failed request gets the same fallback as a near-empty response: the movie's
                // own plot, cast and poster.
                try {
                    plotText.setText(movie.getPlot());
                    castText.setText(movie.getCast());

                    try {
                        Picasso.with(MovieDetailActivityFlenix.this).load(movie.getImageUrl()).fit().centerCrop().into(bigPosterView);
                    } catch (OutOfMemoryError e) {
                        e.printStackTrace();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        int socketTimeout = App.timeoutMs;
        // One retry with multiplier 1, and Volley raises the timeout by timeout × multiplier on
        // retry, so e.g. 10000 ms becomes 20000 ms for the second attempt.
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 1, 1f);

        request.setRetryPolicy(policy);

        // Shares the "MOVIES_SEARCH" tag with the trailer request, so both can be cancelled
        // together by tag.
        App.getInstance().addToRequestQueue(request, "MOVIES_SEARCH");
    }

    @Override
    public void onBackPressed() {
        // The Crosswalk view is cleared and destroyed before leaving; if that throws, the
        // reference is still dropped.
        try {
            if (webView != null) {
                webView.clearCache(true);
                webView.onDestroy();
                webView = null;
            }
        } catch (Exception e){
            e.printStackTrace();
            webView = null;
        }
        super.onBackPressed();
    }

    void playTrailer(){

        // Does nothing until fetchTrailerId has stored an id; a failed launch shows a snackbar
        // anchored to R.id.activity_player.
        if (trailerId == null || trailerId.length() == 0){
            return;
        }

        try {
            Intent intent = new Intent(MovieDetailActivityFlenix.this, YouTubePlayerActivity.class);
            intent.putExtra("id", trailerId);
            MovieDetailActivityFlenix.this.startActivity(intent);
        } catch (Exception e){
            e.printStackTrace();
            Snackbar.make(findViewById(R.id.activity_player), getString(R.string.cannot_be_played_on_device_yt_lab), Snackbar.LENGTH_SHORT).show();
        }
    }

    void fetchTrailerId(){

        // Example: "The Matrix" gives a query of "The+Matrix+trailer"; the trimmed response body
        // is taken as the trailer id, and a failed request leaves the id empty.
        String url = App.apiBaseUrl2 +  "/tools/get_trailer.php?q=" + Uri.encode(movie.getTitle()).replace("%20", "+") + "+trailer";

        StringRequest strReq = new StringRequest(Request.Method.GET,
                url, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                try {
                    trailerId = response.trim();
                }catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {

            }
        });

        App.getInstance().addToRequestQueue(strReq, "MOVIES_SEARCH");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Watch and favorite items toggle database state and swap their icons; home finishes; the
        // IMDb item matches the button but opens externally even on a television. Unknown ids go
        // to the superclass and are not consumed here.
        switch (id){
            case R.id.action_watch:
                if (App.getInstance().db.isInWatchlist(movie)){
                    item.setIcon(R.drawable.ic_action_history);
                    App.getInstance().db.removeFromWatchlist(movie);
                    Snackbar.make(findViewById(R.id.main_view), R.string.removed_from_watchlist_label, Snackbar.LENGTH_SHORT).show();
                } else {
                    item.setIcon(R.drawable.ic_action_watch_later);
                    App.getInstance().db.addToWatchlist(movie);
                    Snackbar.make(findViewById(R.id.main_view), getString(R.string.added_watchlist_lab), Snackbar.LENGTH_SHORT).show();
                }
                break;
            case R.id.action_fav:
                    if (App.getInstance().db.isInFavorites(movie)){
                        item.setIcon(R.drawable.love);
                        App.getInstance().db.removeFavorite(movie);
                        Snackbar.make(findViewById(R.id.main_view), getString(R.string.removed_fav_label), Snackbar.LENGTH_SHORT).show();
                    } else {
                        item.setIcon(R.drawable.ic_action_favorite);
                        App.getInstance().db.addFavorite(movie);
                        Snackbar.make(findViewById(R.id.main_view), getString(R.string.added_fav_label), Snackbar.LENGTH_SHORT).show();
                    }
             break;
            case android.R.id.home:
                finish();
                break;
            case R.id.action_imdb:
                if (imdbId != null && imdbId.length() > 2) {
                    String url = "http://www.imdb.com/title/" + imdbId;
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    MovieDetailActivityFlenix.this.startActivity(intent);
                } else {
                    String url = "http://m.imdb.com/find?ref_=nv_sr_fn&s=all&q=" + Uri.encode(movie.getTitle()).replace("%20", "+");
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    MovieDetailActivityFlenix.this.startActivity(intent);
                }
                break;
            default:
                return super.onOptionsItemSelected(item);
        }

        return true;
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(RESULT_PLAYER_EVENT event) {
        // SUCCESS marks the player ready so the 60-second watchdog stays quiet, reveals the play
        // area and loads R.string.foo_lnk into the web view. ERROR does that load only if sources
        // exist and the view is still there; with no sources it just hides the spinner.
        if (event == RESULT_PLAYER_EVENT.SUCCESS) {
            playerReady = true;
            movieLayout.setVisibility(View.VISIBLE);
            playProgressLoader.setVisibility(View.GONE);

            try {
                webView.loadUrl(getString(R.string.foo_lnk));
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {

            if (videoSources.size() > 0) {
                if (webView != null) {
                    webView.loadUrl(getString(R.string.foo_lnk));
                }
            } else {
                playProgressLoader.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Disables file-URL access, enables content access and JavaScript, and blocks automatic
     * windows. The resource client is installed before loadUrl so its document callbacks cover the
     * first load.
     */
    void setupWebView(String url){

        webView = (XWalkView) findViewById(R.id.webview);
        webView.getSettings().setAllowFileAccessFromFileURLs(false);
        webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
        webView.getSettings().setAllowContentAccess(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(false);

        webView.setResourceClient(new CdnResourceClient(webView));

        if (webView != null) {
            webView.loadUrl(url);
        }
    }

    @Override
    protected void onResume() {
        // r lies in [0, App.maxDownloads), so with maxDownloads 5 the first branch shows a loaded
        // ad one time in five; maxDownloads must be positive or nextInt throws. An unloaded ad is
        // requested instead of shown.
        int r = new Random().nextInt(App.maxDownloads);
        if (interstitialAd != null) {
            if (interstitialAd.isLoaded()){
                if (r == 1 && !App.fastPlayerLaunch) {
                    interstitialAd.show();
                }
            } else {
                loadInterstitialAd();
            }
        }
        // The r != 1 test keeps both branches from showing an ad in the same resume; adsShown is
        // cleared once its ad is shown.
        if (App.adsShown && r != 1 && interstitialAd != null && interstitialAd.isLoaded() && !App.fastPlayerLaunch){
            interstitialAd.show();
            App.adsShown = false;
        }
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // onCreate can return before registering when inflation fails, and unregistering an object
        // that is not registered is reported as an error by the event bus.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        super.onDestroy();
    }

    void showWebViewErrorDialog(){
        // Each of the three buttons dismisses the dialog and finishes the activity, since the
        // screen cannot work without the runtime; two of them first open a page where it can be
        // installed.
        AlertDialog alertDialog = new AlertDialog.Builder(MovieDetailActivityFlenix.this).create();
        alertDialog.setTitle(getString(R.string.crosswalk_runtime_missing_mess));
        alertDialog.setMessage(getString(R.string.it_seems_like_crosswalk_mess));
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, getString(R.string.cancel_label), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                MovieDetailActivityFlenix.this.finish();
            }
        });
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.from_gooogle_play_label), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=org.xwalk.core"));
                startActivity(intent);
                MovieDetailActivityFlenix.this.finish();
            }
        });

        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.from_other_source_label), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("http://www.apkmonk.com/app/org.xwalk.core/"));
                startActivity(intent);
                MovieDetailActivityFlenix.this.finish();
            }
        });

        try {
            alertDialog.show();
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    void loadSimilarMovies(String imdbId){
        // Asks TMDB for titles similar to the IMDb id, first page only; results feed the
        // horizontal list through onMovieClick.
        String url = "https://api.themoviedb.org/3/movie/" + imdbId + "/similar?api_key="+ App.tmdbApiKey + "&language=en-US&page=1";

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET,
                url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            JSONArray results = response.getJSONArray("results");
                            for (int i = 0; i < results.length(); i++){
                                // For each result, title and poster_path are required; the poster
                                // uses the w185 size. A missing field throws out of the loop,
                                // keeping the titles added before it.
                                JSONObject subObj = results.getJSONObject(i);
                                String name = subObj.getString("title");
                                String posterUrl = subObj.getString("poster_path");
                                Movie movie = new Movie();
                                movie.setTitle(name);
                                movie.setImageUrl(App.tmdbImageBaseUrl +"w185" + posterUrl);
                                String year = "";
                                try {
                                    // Example: "2019-05-01" gives the year "2019"; if that fails,
                                    // the raw release_date is used.
                                    year = subObj.getString("release_date").split("-")[0];
                                } catch (Exception e){
                                    e.printStackTrace();
                                    year = subObj.getString("release_date");
                                }
                                movie.year = year;
                                similarMovies.add(movie);
                            }

                            // The decoration and adapter are attached only when results exist, so
                            // the list stays hidden for an empty or failed response.
                            if (similarMovies.size() > 0){
                                Collections.reverse(similarMovies);
                                similarRecyclerView.addItemDecoration(new SpacingItemDecoration(10));
                                similarRecyclerView.setAdapter(similarAdapter);
                                similarAdapter.notifyDataSetChanged();
                                similarRecyclerView.setVisibility(View.VISIBLE);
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

        App.getInstance().addToRequestQueue(request, "TMDBAPIREQ");
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(VideoSourcesEvent vs) {
        if (vs.sources.size() > 0){}

        // Each source is inserted at the front, so a batch ends up reversed ahead of older
        // sources, e.g. [a, b] added to [x] gives [b, a, x].
        for (VideoSource s: vs.sources){
            videoSources.add(0, s);
        }

        // A batch of exactly one debrid-host link is sent to the unrestrict call when the
        // rd_signed_in preference is on; its result is inserted ahead of it.
        if (vs.sources.size() == 1 && App.getInstance().isDebridHost(vs.sources.get(0).url)) {
            if (App.getInstance().prefs.getBoolean("rd_signed_in", false)) {
                unrestrictLink(vs.sources.get(0).url);
            }
        }

        // The play area appears 5 seconds after each batch, not at once.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                movieLayout.setVisibility(View.VISIBLE);
                playProgressLoader.setVisibility(View.GONE);
            }
        }, 5000);

        try {
            // rdSourcesAdapter exists only after the sources dialog has been opened once, so
            // before that this call throws and the exception is caught.
            rdSourcesAdapter.notifyDataSetChanged();
        } catch (Exception e){
            e.printStackTrace();
        }


    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(VideoSource vs) {
        // Duplicates are skipped using VideoSource.equals; unlike the batch handler, the play area
        // is revealed immediately.
        if (!videoSources.contains(vs)) {
            videoSources.add(0, vs);
        }
        if (movieLayout.getVisibility() != View.VISIBLE) {
            movieLayout.setVisibility(View.VISIBLE);
            playProgressLoader.setVisibility(View.GONE);
        }
        try {
            rdSourcesAdapter.notifyDataSetChanged();

        } catch (Exception e){
            e.printStackTrace();
        }
    }

    void unrestrictLink(final String link){

        if (App.getInstance().prefs.getBoolean("rd_signed_in", false)){
            // POSTs the link as a form field with the stored bearer token; request failures are
            // ignored, and the request is tagged with the link itself.
            StringRequest request = new StringRequest(Request.Method.POST, "https://api.real-debrid.com/rest/1.0/unrestrict/link", new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    JSONObject jsonResponse = null;
                    try {
                        // A body that is not JSON leaves jsonResponse null, so the next read
                        // throws and the outer catch drops the response.
                        jsonResponse = new JSONObject(response);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    try {
                        String size = jsonResponse.getString("filesize");
                        String downloadUrl = jsonResponse.getString("download");
                        String filename = jsonResponse.getString("filename");

                        // Only streamable links become sources. The label starts as 1080p and
                        // drops to 720p below 1.5e9 bytes; a filename mentioning 720p or 1080p
                        // then overrides that, with 1080p checked last. Example: 900000000 bytes
                        // and "film.1080p.mkv" give 1080p.
                        if (jsonResponse.getInt("streamable") == 1){
                            String label = "1080p";

                            double gb1500 = 1500000000;

                            if (Long.parseLong(size) < gb1500){
                                label = "720p";
                            }

                            try {
                                if (filename.contains("720p")){
                                    label = "720p";
                                }
                                if (filename.contains("1080p")){
                                    label = "1080p";
                                }
                            } catch (Exception e){
                                e.printStackTrace();
                            }

                            VideoSource vs = new VideoSource();
                            // The host's first dot-separated part is upper-cased, e.g. "host.net"
                            // becomes "HOST".
                            String hosted = jsonResponse.getString("host");
                            try {
                                if (hosted.contains(".")){
                                    String[] bb = hosted.split("\\.");
                                    hosted = bb[0].toUpperCase();
                                }
                            } catch (Exception e){
                                e.printStackTrace();
                            }


                            // A size string longer than 3 characters is formatted into the label,
                            // e.g. "720p[<formatted size>][HOST][RDebrid]"; shorter ones get just
                            // the quality and the debrid tag.
                            if (size.length() > 3) {
                                vs.label = label  + "[" + App.formatFileSize(Long.parseLong(size)) + "][" + hosted.toUpperCase() + "][RDebrid]";
                            } else {
                                vs.label =  label + " - [RDebrid]";
                            }
                                vs.debrid = true;
                                vs.url = downloadUrl;
                                // Inserted at the front and flagged as debrid; the adapter is not
                                // notified here, so an open dialog shows it after its next
                                // refresh.
                                videoSources.add(0, vs);
                        }



                    } catch (Exception e){
                        e.printStackTrace();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                }
            })
            {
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

            App.getInstance().addToRequestQueue(request, link);
        }

    }

    void setupRdLoadingView(){
        // Builds a fresh view and adapter for each dialog; the adapter wraps the shared
        // videoSources list, so later event handlers reach the newest adapter through
        // rdSourcesAdapter.
        rdLoadingView = getLayoutInflater().inflate(R.layout.fragment_real_devrid_loading, null);

        rdRecyclerView = (RecyclerView) rdLoadingView.findViewById(R.id.recyclerview);
        rdStopButton = (ImageButton) rdLoadingView.findViewById(R.id.stop_button);
        rdHeaderView = (LinearLayout) rdLoadingView.findViewById(R.id.rd_view_header);

        rdSourcesAdapter = new VideoSourceAdapter(this, videoSources, adapterLayoutId);
        rdRecyclerView.setAdapter(rdSourcesAdapter);

        rdRecyclerView.setLayoutManager(new LinearLayoutManager(this));

        // Hides the loading header and posts a STOP_LOADING_RD system event for whatever receives
        // it.
        rdStopButton.setOnClickListener(new View.OnClickListener() {
            @Override

            public void onClick(View v) {
                try {
                    rdHeaderView.setVisibility(View.GONE);
                } catch (Exception e){
                    e.printStackTrace();
                }

                SystemEvent systemEvent = new SystemEvent();
                systemEvent.action = SystemEvent.ACTION.STOP_LOADING_RD;
                EventBus.getDefault().post(systemEvent);
            }
        });
    }

    void showSourcesDialog() {
        // With no sources there is nothing to show, and the dialog is not built.
        if (videoSources.size() == 0){
            return;
        }

        if (videoSources.size() > 0 && !sourcesRecorded) {
            // Recorded the first time the dialog opens with sources in this activity instance.
            App.noteMovie(movie);
            sourcesRecorded = true;
        }

        setupRdLoadingView();

        // If debrid loading already finished, its loading header is hidden right away rather than
        // waiting for the event.
        if (rdLoaded){
            try {
                rdHeaderView.setVisibility(View.GONE);
            } catch (Exception e){
                e.printStackTrace();
            }
        }

        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setTitle("Sources");
        alertDialog.setIcon(R.drawable.ic_action_icons8_menu_100);

        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE,
                getString(R.string.download_label), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The download button needs a source picked through onSourceChosen; HLS
                        // (.m3u8) URLs are refused.
                        boolean selected = selectedSource != null;
                        if (!selected){
                            Toast.makeText(getBaseContext(),
                            getString(R.string.please_select_res_label),
                                    Toast.LENGTH_LONG).show();
                        } else {
                            String url = selectedSource.url;
                            if (url.contains(".m3u8")){
                                Toast.makeText(getBaseContext(), getString(R.string.hls_not_downloadable), Toast.LENGTH_SHORT).show();
                            } else {
                                int permissionCheck = ContextCompat.checkSelfPermission(MovieDetailActivityFlenix.this,
                                        Manifest.permission.READ_EXTERNAL_STORAGE);

                                // Without storage permission the request is made with code 200 and
                                // nothing is downloaded; the user has to press download again.
                                if (permissionCheck == PackageManager.PERMISSION_DENIED){
                                    ActivityCompat.requestPermissions(MovieDetailActivityFlenix.this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            200);
                                } else {
                                    if (url.trim().startsWith("//")){
                                        url = "http:" + url;
                                    }


                                    dialog.dismiss();

                                    // && binds tighter than ||, so any "openload." URL goes to
                                    // startDownload, while an "oload." URL goes there only when
                                    // not playable; other supported hosts use startDownloadAlt,
                                    // and the rest downloadMovie.
                                    if (url.contains("openload.") || url.contains("oload.") && !App.getInstance().isPlayableUrl(url)) {
                                        App.getInstance().startDownload(MovieDetailActivityFlenix.this, url, movie.getTitle(), movie.getImageUrl());
                                    }  else {

                                        if (App.getInstance().isSupportedHost(url)) {
                                            App.getInstance().startDownloadAlt(MovieDetailActivityFlenix.this, url, movie.getTitle(), movie.getImageUrl());
                                        } else {

                                            try {
                                            App.getInstance().downloadMovie(MovieDetailActivityFlenix.this,
                                                    Uri.parse(url), movie.getTitle(), movie.getImageUrl());
                                            } catch (Exception e){
                                                e.printStackTrace();
                                            }
                                            dialog.dismiss();
                                        }
                                    }
                                }
                            }
                        }
                    }
                });

        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE,
                getString(R.string.play_label), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The play button runs the same steps as a non-selectable pick in
                        // onSourceChosen: save to the watchlist with the bigger poster, fix the
                        // scheme, then choose the player.
                        boolean selected = selectedSource != null;
                        if (!selected){
                            Toast.makeText(getBaseContext(),
                                    getString(R.string.please_select_res_label),
                                    Toast.LENGTH_LONG).show();
                        } else {
                            String url = selectedSource.url;

                            try {
                                if (bigPosterUrl != null && bigPosterUrl.length() > 10){
                                    movie.setImageUrl(bigPosterUrl);
                                }
                                App.getInstance().db.addToWatchlist(movie);
                            } catch (Exception e){
                                e.printStackTrace();
                            }

                            if (url.trim().startsWith("//")){
                                url = "http:" + url;
                            }

                            // The external player is used only when the change_player preference
                            // is on and the host is not one the app supports; otherwise
                            // PlayerActivity gets the whole source list under "uris" and the
                            // selection's position in it.
                            if (App.getInstance().prefs.getBoolean("change_player", false) &&
                                    !App.getInstance().isSupportedHost(url)) {
                                App.getInstance().playInExternalPlayer(MovieDetailActivityFlenix.this, url);
                            } else {
                                Intent intent = new Intent(MovieDetailActivityFlenix.this, PlayerActivity.class);
                                intent.putExtra("url", url);
                                intent.putExtra("title", movie.getTitle());
                                intent.putExtra("cap", subtitleUrl);
                                intent.putExtra("img_url", movie.getImageUrl());

                                intent.putExtra("index", videoSources.indexOf(selectedSource));
                                intent.putExtra("movie",movie);
                                intent.putExtra("episode_number", 1);
                                intent.putExtra("imdbID", movie.getImdbId());
                                intent.putExtra("title_simple", movie.getTitle());
                                intent.putExtra("movie_url", movie.getUrl());
                                intent.putExtra("BIG_POSTER_URL", bigPosterUrl);

                                Bundle bundle = new Bundle();
                                bundle.putParcelableArrayList("sources",videoSources);

                                intent.putExtra("uris", bundle);

                                MovieDetailActivityFlenix.this.startActivity(intent);

                            }
                            dialog.dismiss();
                        }
                    }
                });

        try {
            // The custom view must be set before show(); both calls are guarded so a failure to
            // display does not crash.
            alertDialog.setView(rdLoadingView);
            try {
                alertDialog.show();
            } catch (Exception e){
                e.printStackTrace();
            }
        } catch (Exception e){
            e.printStackTrace();
        }

        // Scrolls after 500 ms, once the dialog's list has been laid out.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                rdRecyclerView.scrollToPosition(scrollPosition);
            }
        }, 500);
    }

    // when real debrid done loading.
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(SystemEvent systemEvent) {
        // Other system actions are ignored here. If the dialog has never been opened, rdHeaderView
        // is null and the caught exception leaves only the flag set.
        if (systemEvent.action == SystemEvent.ACTION.DONE_LOADING_RD){
            rdLoaded = true;

            try {
                rdHeaderView.setVisibility(View.GONE);
            } catch (Exception e){
                e.printStackTrace();
            }
        }

    }

    /**
     * Called with selectable true it just records the pick for the dialog's buttons; otherwise it
     * starts playback at once, as the dialog's play button does.
     */
    public void onSourceChosen(VideoSource source, boolean selectable){

        if (selectable){
            selectedSource = source;
        } else {

            String url = source.url;

            try {
                if (bigPosterUrl != null && bigPosterUrl.length() > 10){
                    movie.setImageUrl(bigPosterUrl);
                }
                App.getInstance().db.addToWatchlist(movie);
            } catch (Exception e){
                e.printStackTrace();
            }

            if (url.trim().startsWith("//")){
                url = "http:" + url;
            }

            if (App.getInstance().prefs.getBoolean("change_player", false) &&
                    !App.getInstance().isSupportedHost(url)) {
                App.getInstance().playInExternalPlayer(MovieDetailActivityFlenix.this, url);
            } else {
                Intent intent = new Intent(MovieDetailActivityFlenix.this, PlayerActivity.class);
                intent.putExtra("url", url);
                intent.putExtra("title", movie.getTitle());
                intent.putExtra("cap", subtitleUrl);
                intent.putExtra("img_url", movie.getImageUrl());

                // The index is the source's position in the shared list that is sent along under
                // "uris", so the player can find it there.
                intent.putExtra("index", videoSources.indexOf(source));
                intent.putExtra("movie",movie);
                intent.putExtra("episode_number", 1);
                intent.putExtra("imdbID", movie.getImdbId());
                intent.putExtra("title_simple", movie.getTitle());
                intent.putExtra("movie_url", movie.getUrl());
                intent.putExtra("BIG_POSTER_URL", bigPosterUrl);

                Bundle bundle = new Bundle();
                bundle.putParcelableArrayList("sources",videoSources);

                intent.putExtra("uris", bundle);

                MovieDetailActivityFlenix.this.startActivity(intent);

            }
        }

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved after the superclass so onCreate's restore branch can show these sources without
        // reloading the page; VideoSource must be Parcelable for this.
        outState.putParcelableArrayList("sources", videoSources);

    }

    /**
     * Outcome values received by the first onMessageEvent overload; only SUCCESS is told apart
     * from everything else.
     */
    public  enum RESULT_PLAYER_EVENT {
        SUCCESS, ERROR
    }

    /**
     * Inner class, so it reads and writes the activity's source list, flags and views directly; it
     * is created in setupWebView.
     */
    class CdnResourceClient extends XWalkResourceClient {
        boolean loadFlag = false;

        public CdnResourceClient(XWalkView view) {
            super(view);
        }

        @Override
        public void onLoadStarted(XWalkView view, String url) {
            super.onLoadStarted(view, url);
        }

        @Override
        public void onDocumentLoadedInFrame(XWalkView view, final long frameId) {
            super.onDocumentLoadedInFrame(view, frameId);
            // This callback runs for every frame; once a CDN source exists or media items are
            // present, no further script is sent.
            if (mediaItems.size() > 0 || cdnSourceAdded) {
               return;
            }

            // escaped so it stays inside the script's quoted string
            String url = (App.apiBaseUrl + "&id=" + movieSlug).replace("\\", "\\\\").replace("'", "\\'");

            // fetch the video link from inside the loaded page
            String javaScript = "(function()\n" +
                    "{\n" +
                    "    var xhr = new XMLHttpRequest();\n" +
                    "    xhr.open('GET', '" + url + "', false);\n" +
                    "    xhr.setRequestHeader('accept','*/*');" +
                    "    xhr.send(null);\n" +
                    "    return xhr.response;\n" +
                    "\n" +
                    "})();";

            // Runs the request in the loaded page and returns the response body; the callback
            // receives it as a quoted script value, which is why quotes are stripped below.
            webView.evaluateJavascript(javaScript, new ValueCallback() {
                        @Override
                        public void onReceiveValue(Object value) {
                            handleResult((String) value);
                        }

                        public void handleResult(String item) {
                            // Results shorter than 10 characters are ignored. cdnSourceAdded is
                            // checked again because scripts from several frames can be in flight
                            // at once. Unlike other sources, this one is appended at the end of
                            // the list.
                            if (item != null && item.length() >= 10 && !cdnSourceAdded) {
                                VideoSource videoSource = new VideoSource();
                                videoSource.label = "1080p [CDN]";
                                videoSource.url = item.replace("\"", "");
                                videoSources.add(videoSource);
                                cdnLoaded = true;
                                movieLayout.setVisibility(View.VISIBLE);
                                playProgressLoader.setVisibility(View.GONE);
                                try {
                                    rdSourcesAdapter.notifyDataSetChanged();
                                } catch (Exception e){
                                    e.printStackTrace();
                                }
                                cdnSourceAdded = true;
                            }
                        }
                    }
            );
        }

        @Override
        public void onLoadFinished(XWalkView view, String url) {
            super.onLoadFinished(view, url);
            if (cdnLoaded || webView != null){

            }
        }
    }
}
