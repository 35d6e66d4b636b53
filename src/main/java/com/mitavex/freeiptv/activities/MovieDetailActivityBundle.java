/*
 * Shows one movie's details and collects playable video sources for it. On a fresh start it loads
 * the movie page in a hidden Crosswalk view, reads the server list from the rendered HTML, and
 * walks those servers with chained network requests: a token-then-playlist path for low server
 * numbers and an embed path for the rest. EventBus events from elsewhere in the app also push
 * sources in. Every path adds to the shared `sources` list, which drives whether the play area
 * shows, feeds the picker dialog's adapter, is handed whole to PlayerActivity, and is saved across
 * recreation. Metadata comes from OMDb, similar titles from TMDB and a trailer id from the app's
 * own endpoint, while delayed timers show a timeout dialog if nothing has arrived.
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
import com.mitavex.freeiptv.models.MediaItem;
import com.mitavex.freeiptv.models.Movie;
import com.mitavex.freeiptv.models.VideoSource;
import com.squareup.picasso.Picasso;
import com.tuyenmonkey.mkloader.MKLoader;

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
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;
import org.xwalk.core.XWalkResourceClient;
import org.xwalk.core.XWalkView;

public class MovieDetailActivityBundle extends AppCompatActivity implements MovieClickListener {

    /**
     * Read from the "movie" intent extra in onCreate and used by nearly every method afterwards;
     * onCreate rewrites its cast text, and fetchOmdbDetails and the play paths write its IMDb id
     * and image url.
     */
    Movie movie;
    MoviesAdapter similarAdapter;
    RecyclerView similarList;
    int viewType = 22000;
    /**
     * Filled by fetchSimilarMovies and shared by reference with similarAdapter, so adding here and
     * notifying the adapter is enough to show the items.
     */
    ArrayList<Movie> similarMovies = new ArrayList<>();
    ImageButton favButton;
    RelativeLayout trailerLayout;
    RelativeLayout movieLayout;
    ImageView bigPoster;
    TextView imdbText;
    TextView totalSeasonsText;
    Button imdbButton;
    Button changeServerButton;
    ImageView smallPoster;
    TextView pgRatingText;
    Button watchLaterButton;
    Button favoritesButton;
    TextView infoText;
    TextView writersText;
    TextView directorText;
    TextView boxOfficeText;
    TextView ratingText;
    TextView castText;
    TextView qualityText;
    TextView plotText;
    TextView productionText;
    TextView titleText;
    MKLoader playProgress;
    MKLoader subProgress;
    TextView watchButtonText;

    Menu optionsMenu;
    public LinearLayout rdViewHeader;
    boolean pendingFlag = false;
    /**
     * Set true by a finished token path, by the embed path when allSourcesEmbedded holds, and by a
     * SUCCESS player event; the 60-second timer in onCreate acts only while it is still false.
     */
    boolean sourcesReady = false;
    /**
     * Anything other than portrait counts as landscape, which hides the action bar and makes
     * fetchOmdbDetails write a one-line info summary plus a separate rating field.
     */
    boolean isLandscape = false;
    Toolbar toolbar;
    /**
     * When true, the change-server button just finishes this screen instead of opening a new
     * search.
     */
    boolean closeOnSelect = false;
    private AdView adView;
    /**
     * Set only by the series branch of fetchOmdbDetails; it is the subtitle search key used when
     * no IMDb id of more than two characters is known.
     */
    String lastLookupTitle = "";
    /**
     * Null until OMDb answers; the IMDb button and menu item treat it as known only when it is
     * longer than two characters.
     */
    String imdbId = null;
    boolean isTitleLookup = false;
    /**
     * Built from the IMDb id once OMDb answers; any value longer than 10 characters replaces the
     * movie's image url just before playback.
     */
    String bigPosterUrl = "";
    String youtubeApiKey = "YOUR_YOUTUBE_API_KEY";

    InterstitialAd interstitialAd;

    @Override
    public void onMovieClick(Movie movie) {
        // A tapped similar title has no source of its own, so it opens a search across all servers
        // by title and year with an empty server filter.
        Intent intent = new Intent(this, SearchResultsAllServers.class);
        intent.putExtra("query", movie.getTitle());
        intent.putExtra("img_url", movie.getImageUrl());
        intent.putExtra("server", "");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("year", movie.year);
        startActivity(intent);
    }

    /**
     * The picker scrolls its list to this position 500 ms after it is shown.
     */
    int scrollPosition = -1;
    /**
     * Stays empty until fetchTrailerId gets a response; playTrailer does nothing while it is
     * empty.
     */
    String trailerId = "";
    /**
     * Keeps App.noteMovie to a single call per activity instance, however many times the picker is
     * opened.
     */
    boolean historyAdded = false;
    String logTag = "TAGG";
    /**
     * Passed to the player as the "cap" extra by both play paths.
     */
    String captionUrl = "";
    boolean pageFinished = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Clears the app-wide source list on every creation, restored or not, before the layout is
        // inflated.
        App.videoSources.clear();

        try {
            // Inflation fails when the Crosswalk runtime behind the page view is missing. The
            // dialog then offers to install it and onCreate returns with no fields set and no
            // EventBus registration, which onDestroy's registration and null checks tolerate.
            setContentView(R.layout.activity_movie_detail_cafe);
        } catch (Exception e) {
            e.printStackTrace();
            this.showMissingWebViewDialog();
            return;
        }

        changeServerButton = findViewById(R.id.change_server_button_new);
        // With closeOnSelect this screen finishes. Otherwise it opens a search across servers that
        // passes the movie's own server, unlike onMovieClick, which passes an empty one.
        changeServerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (closeOnSelect) {
                    finish();
                } else {
                    Intent intent = new Intent(MovieDetailActivityBundle.this, SearchResultsAllServers.class);
                    intent.putExtra("img_url", movie.getImageUrl());
                    intent.putExtra("server", movie.getServer());
                    intent.putExtra("query", movie.getTitle());
                    intent.putExtra("year", movie.year);
                    startActivity(intent);
                }
            }
        });

        if (savedInstanceState == null) {
            App.videoSources.clear();
        }
        imdbButton = findViewById(R.id.imdb_but);
        // imdbId is read at click time, so once the OMDb response has arrived the button opens the
        // title page instead of a search.
        imdbButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A known IMDb id opens its title page. On a television device it opens in
                // WebViewActivity, and elsewhere in whatever handles ACTION_VIEW. Without an id,
                // an IMDb title search is opened with the title encoded, its spaces as "+".
                if (imdbId != null && imdbId.length() > 2) {
                    String url = "http://www.imdb.com/title/" + imdbId;
                    if (App.getInstance().isTelevision()) {
                        Intent intent = new Intent(MovieDetailActivityBundle.this, WebViewActivity.class);
                        intent.putExtra("url", url);
                        startActivity(intent);
                    } else {
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(browserIntent);
                    }
                } else {
                    String url = "http://m.imdb.com/find?ref_=nv_sr_fn&s=all&q=" + Uri.encode(movie.getTitle()).replace("%20", "+");
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(browserIntent);
                }
            }
        });

        // The listeners above read movie only when clicked, so assigning it after them works;
        // every line below dereferences it, so a null extra would throw at the title and cast
        // lines.
        movie = (Movie) getIntent().getSerializableExtra("movie");

        try {
            // The source lookup starts only on a fresh start; a recreated screen gets its list
            // back from saved state at the end of onCreate instead.
            if (savedInstanceState == null) {
                App.getInstance().loadMovieSources(movie);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


        //set toolbar
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            try {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                getSupportActionBar().setTitle(movie.getTitle());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Any orientation other than portrait, including undefined, takes the landscape branch.
        int orientation = getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            isLandscape = false;
        } else {
            getSupportActionBar().hide();
            isLandscape = true;
        }

        // From here on the four @Subscribe methods receive player results, source batches, single
        // sources and system events on the main thread, until onDestroy unregisters.
        EventBus.getDefault().register(this);
        App.getInstance().isLoading = false;

        subProgress = (MKLoader) findViewById(R.id.progress_sub);

        MobileAds.initialize(this, this.getResources().getString(R.string.admob_app_id));
        adView = (AdView) findViewById(R.id.ad_view);
        AdRequest adRequest = new AdRequest.Builder().build();
        // With App.fastPlayerLaunch set, the banner, the third-party banner SDK and both
        // interstitial requests are all skipped.
        if (!App.fastPlayerLaunch) {
            adView.loadAd(adRequest);
        }


        titleText = (TextView) findViewById(R.id.movie_title);
        // Normalises scraped cast text. For example, "Director: Ann  Stars: Bo" loses its double
        // space to give "Director: AnnStars: Bo", gets a space after each colon to give "Director:
        // AnnStars:  Bo", and then breaks the line before Stars. A colon that already had a space
        // after it ends up followed by two.
        String replacedChars = movie.getCast().replace("  ", "")
                .replace(":", ": ")
                .replace("Stars:", "\nStars:");
        movie.setCast(replacedChars);
        titleText.setText(movie.getTitle());

        favoritesButton = (Button) findViewById(R.id.add_favorites);
        watchLaterButton = (Button) findViewById(R.id.watch_later_but);
        imdbText = (TextView) findViewById(R.id.imdb_text);
        totalSeasonsText = (TextView) findViewById(R.id.total_seasons);
        pgRatingText = (TextView) findViewById(R.id.pg_rating);
        playProgress = (MKLoader) findViewById(R.id.progress_play);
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

        similarList = (RecyclerView) findViewById(R.id.recyclerview_similar);
        // The adapter holds similarMovies by reference, and the list is attached to the view only
        // once fetchSimilarMovies has results.
        similarAdapter = new MoviesAdapter(getBaseContext(), similarMovies, this, viewType, this);


        // The horizontal list is laid out reversed and stacked from its end; fetchSimilarMovies
        // reverses the data before binding to go with this layout.
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, true);
        mLayoutManager.setStackFromEnd(true);
        similarList.setLayoutManager(mLayoutManager);


        if (!App.fastPlayerLaunch) {
            BribeTra.a("YOUR_BRIBETRA_APP_KEY");
            BribeTra.a.a(this);
            BribeTra.Banner.a((BannerView) findViewById(R.id.bannerView));
        }

        // createFromAsset throws if the font asset is absent. Only the rating field's call is
        // wrapped in a try.
        Typeface font = Typeface.createFromAsset(getAssets(), "fonts/Raleway-Bold.ttf");
        imdbText.setTypeface(font);
        totalSeasonsText.setTypeface(font);
        infoText.setTypeface(font);
        writersText.setTypeface(font);
        directorText.setTypeface(font);
        boxOfficeText.setTypeface(font);
        try {
            ratingText.setTypeface(font);
        } catch (Exception e) {
            e.printStackTrace();
        }
        castText.setTypeface(font);
        productionText.setTypeface(font);
        plotText.setTypeface(font);

        // Adds to the watchlist once and leaves the button disabled; unlike the options menu item,
        // this button has no removal path.
        watchLaterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!App.getInstance().database.isInWatchlist(movie)) {
                    App.getInstance().database.addToWatchlist(movie);

                    Snackbar.make(findViewById(R.id.main_view),
                            getString(R.string.added_watchlist_lab), Snackbar.LENGTH_SHORT).show();
                    watchLaterButton.setEnabled(false);
                } else {
                    watchLaterButton.setEnabled(false);
                }
            }
        });

        // Toggles in both directions, with the button text following the new state; the options
        // menu's favourite icon is not touched here.
        favoritesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!App.getInstance().database.isInFavorites(movie)) {
                    favoritesButton.setText(getString(R.string.favorited_label));
                    App.getInstance().database.addFavorite(movie);
                    Snackbar.make(findViewById(R.id.main_view),
                            getString(R.string.added_fav_label), Snackbar.LENGTH_SHORT).show();
                } else {
                    favoritesButton.setText(getString(R.string.add_fav_label));
                    App.getInstance().database.removeFavorite(movie);
                    Snackbar.make(findViewById(R.id.main_view),
                            getString(R.string.removed_fav_label), Snackbar.LENGTH_SHORT).show();
                }
            }
        });

        favButton = (ImageButton) findViewById(R.id.fav);
        watchButtonText = (TextView) findViewById(R.id.movie_title_button);
        movieLayout.requestFocus();


        // A fresh start whose server is "yes_series" skips the page scrape and shows Watch at
        // once. Other fresh starts load the movie page in the hidden view so its server list can
        // be scraped. A recreated screen also shows Watch at once, because its sources come back
        // from the saved bundle below.
        if (savedInstanceState == null) {
            if (movie.getServer().equals("yes_series")) {
                watchButtonText.setText("WATCH");
                movieLayout.setVisibility(View.VISIBLE);
                playProgress.setVisibility(View.GONE);
            } else {
                initWebView(movie.getUrl());
            }
        } else {
            watchButtonText.setText("WATCH");
            movieLayout.setVisibility(View.VISIBLE);
            playProgress.setVisibility(View.GONE);
        }

        smallPoster = (ImageView) findViewById(R.id.image_small);

        try {
            // For example, a rating of " IMDb 7.5 " is trimmed and becomes "IMDb: 7.5". A null
            // rating throws and is caught, which also skips the "HD" label.
            ratingText.setText(movie.getRating().trim().replace("IMDb", "IMDb:"));
            qualityText.setText("HD");
        } catch (Exception e) {
            e.printStackTrace();
        }


        Picasso.with(this)
                .load(movie.getImageUrl())
                .fit()
                .placeholder(R.drawable.no_cover)
                .centerCrop()
                .into(smallPoster);

        // Subtitles are searched only on a fresh start; a recreated screen passes false so the
        // search is not repeated.
        fetchOmdbDetails(savedInstanceState == null);
        fetchTrailerId();

        // A trailer tap disables the movie play area, not the trailer area, for 2 seconds.
        // playTrailer returns quietly if no trailer id has arrived yet.
        trailerLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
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

        // With parental control on, a title flagged nsfk only shows a toast. Otherwise the
        // watch-later button is disabled and the play area is locked for 2 seconds against double
        // taps, and the picker opens only if at least one source exists; with none, the tap has no
        // visible effect.
        movieLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //check if we have parental control active
                if (movie.isNsfk() && App.getInstance().prefs.getBoolean("parental_control", false)) {
                    Toast.makeText(getBaseContext(), getString(R.string.parental_control_active_content_resctr_lab), Toast.LENGTH_LONG).show();
                } else {
                    watchLaterButton.setEnabled(false);
                    movieLayout.setEnabled(false);
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            movieLayout.setEnabled(true);
                        }
                    }, 2000);
                    if (sources.size() > 0) {
                        showSourcesPicker();
                    }
                }
            }
        });


        // Prepare the intersticial ad
        interstitialAd = new InterstitialAd(MovieDetailActivityBundle.this);
        interstitialAd.setAdUnitId(this.getResources().getString(R.string.admob_intersticial_ad));
        // Requesting a fresh ad as each one closes keeps one loaded for the random draw in
        // onResume.
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                // Load the next interstitial.
                requestInterstitialAd();
            }
        });
        requestInterstitialAd();

        // Waits 500 ms before syncing the buttons and menu icons with the database, giving the
        // options menu time to be created; if optionsMenu is still null, only the button is
        // updated.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    if (App.getInstance().database.isInFavorites(movie)) {
                        favoritesButton.setText(getString(R.string.favorited_label));
                        if (optionsMenu != null) {
                            optionsMenu.findItem(R.id.action_fav).setIcon(R.drawable.ic_action_favorite);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                try {
                    if (App.getInstance().database.isInWatchlist(movie)) {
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

        // Only "cafemovie" titles get this 100-second check. Unlike the 60-second timer below, it
        // ignores sourcesReady, so a title that has no sources after both delays gets both
        // dialogs.
        if (movie.getServer().equals("cafemovie")) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (sources.size() > 0) {
                        movieLayout.setVisibility(View.VISIBLE);
                    } else {
                        try {
                            int position = -1;
                            String[] similarSentences = {"Holy Crap!!!", "Holy Cow!!!", "Crapppp!!!", "Ooppsss!!!", "Sweet Zombie Jesus!!!", "Oh My Pants!!!", "Sweet Whorish Mother of Christ!!!", "Chit Pomme Frites!!!", "Jumpin' Jesus Jones!!!", "Sweet Lemony Lincoln!!!", "Holy Chit!!!"};
                            Random random = new Random();
                            position = random.nextInt(similarSentences.length);
                            if (position >= similarSentences.length) {
                                position--;
                            }
                            playProgress.setVisibility(View.GONE);
                            AlertDialog alertDialog = new AlertDialog.Builder(MovieDetailActivityBundle.this).create();
                            alertDialog.setTitle("Opps");
                            alertDialog.setIcon(R.drawable.ic_action_sentiment_very_dissatisfied);
                            alertDialog.setMessage(getString(R.string.taking_too_long_mess));

                            // The button only dismisses the dialog; the screen stays open so
                            // sources that arrive later can still be played.
                            alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "GO IT",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    });
                            try {
                                alertDialog.show();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }, 100000);
        }


        // Runs for every title after 60 seconds and only while no fetch path has marked sources
        // ready. Sources that arrived without that flag, for example through events, still reveal
        // the play area; an empty list gets the timeout dialog.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (sourcesReady == false) {
                    if (sources.size() > 0) {
                        playProgress.setVisibility(View.GONE);
                        movieLayout.setVisibility(View.VISIBLE);
                    } else {
                        try {
                            int position = -1;
                            String[] similarSentences = {"Holy Crap!!!", "Holy Cow!!!", "Crapppp!!!", "Ooppsss!!!", "Sweet Zombie Jesus!!!", "Oh My Pants!!!", "Sweet Whorish Mother of Christ!!!", "Chit Pomme Frites!!!", "Jumpin' Jesus Jones!!!", "Sweet Lemony Lincoln!!!", "Holy Chit!!!"};
                            Random random = new Random();
                            position = random.nextInt(similarSentences.length);
                            if (position >= similarSentences.length) {
                                position--;
                            }
                            playProgress.setVisibility(View.GONE);
                            AlertDialog alertDialog = new AlertDialog.Builder(MovieDetailActivityBundle.this).create();
                            alertDialog.setTitle("Opps");
                            alertDialog.setMessage(getString(R.string.taking_too_long_mess));

                            alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "GO IT",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    });
                            try {
                                alertDialog.show();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }, 60000);

        if (savedInstanceState != null) {
            // Marks the debrid loading as done so the picker hides its header. If the bundle has
            // no "sources" list, addAll gets null, throws, and the exception is caught, leaving
            // the list empty.
            loadingFlag = true;
            //restore
            try {
                ArrayList<VideoSource> mSources = savedInstanceState
                        .getParcelableArrayList("sources");
                sources.addAll(mSources);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Does nothing while App.fastPlayerLaunch is set, so no interstitial ever loads in that mode.
     */
    private void requestInterstitialAd() {
        if (!App.fastPlayerLaunch) {
            AdRequest ad = new AdRequest.Builder().build();
            interstitialAd.loadAd(ad);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.movie_detail_menu, menu);
        // Kept so the delayed favourite and watchlist check in onCreate can update the menu icons.
        optionsMenu = menu;
        try {
            CastButtonFactory.setUpMediaRouteButton(getApplicationContext(), menu, R.id.media_route_menu_item);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    String extraInfo = "";
    String extraName = "";

    /**
     * Looks the title up on OMDb and fills the detail views. Series are matched by title alone,
     * and movies by title plus a four-character year with the extra tomatoes data. A reply under
     * 100 characters or a network error falls back to the plot, cast and poster from the intent. A
     * full reply also stores the IMDb id, starts the similar-titles fetch and, when enabled, a
     * direct-stream check, and then starts the subtitle search if shouldFetchCaptions allows it.
     */
    void fetchOmdbDetails(boolean shouldFetchCaptions) {
        String title = movie.getTitle();
        String year = movie.year;

        // A year that is not exactly four characters is dropped: "2019" is kept, while "2019–20"
        // or "" becomes "", and the query then ends up with an empty "&y=".
        if (year.length() != 4) {
            year = "";
        }
        String webServiceUrl;
        if (movie.isSeries()) {
            String movieTitle = movie.getTitle();
            // Uri.encode turns spaces into "%20", which are then swapped for "+"; for example "The
            // Office" is sent as "The+Office".
            webServiceUrl = "http://www.omdbapi.com/?t=" + Uri.encode(movieTitle).replace("%20", "+") +
                    "&plot=short&r=json&apikey=YOUR_OMDB_API_KEY";
            lastLookupTitle = movieTitle;
            isTitleLookup = true;
        } else {
            webServiceUrl = "http://www.omdbapi.com/?t=" + Uri.encode(title).replace("%20", "+") + "&y=" + year +
                    "&plot=short&r=json&tomatoes=true&apikey=YOUR_OMDB_API_KEY";
        }


        final boolean mShouldFetchCaptions = shouldFetchCaptions;
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET,
                webServiceUrl,
                null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject resultFromServer) {
                // The length test is on the serialised JSON, so a short object such as an error
                // reply counts as no match and takes the fallback branch.
                if (resultFromServer.toString().length() < 100) {
                    try {
                        plotText.setText(movie.getPlot());
                        castText.setText(movie.getCast());

                        try {
                            Picasso.with(MovieDetailActivityBundle.this)
                                    .load(movie.getImageUrl())
                                    .fit()
                                    .centerCrop()
                                    .into(bigPoster);
                        } catch (OutOfMemoryError e) {
                            e.printStackTrace();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    try {
                        JSONObject obj = resultFromServer;
                        String plot;
                        try {
                            plot = obj.getString("Plot");
                        } catch (JSONException e) {
                            e.printStackTrace();
                            plotText.setText(movie.getPlot());
                            plot = "";
                        }
                        String cast;
                        try {
                            cast = obj.getString("Actors");
                        } catch (JSONException e) {
                            e.printStackTrace();
                            castText.setText(movie.getCast());
                            cast = "";
                        }
                        // Each of these keys is required. If one is missing, a JSONException skips
                        // straight to the catch below, leaving every text view and the big poster
                        // unchanged; the subtitle search after that catch still runs.
                        String date = obj.getString("Released");
                        String runtime = obj.getString("Runtime");
                        String genre = obj.getString("Genre");
                        String rated = obj.getString("Rated");
                        String director = obj.getString("Director");
                        String writer = obj.getString("Writer");
                        // The value is not kept, but a missing "Poster" key still aborts the
                        // update like the fields around it.
                        obj.getString("Poster");
                        String imdbID = obj.getString("imdbID");

                        try {
                            imdbText.setText(obj.getString("imdbRating") + " | ");
                        } catch (JSONException e) {
                            e.printStackTrace();
                            imdbText.setText("N/A");
                        }

                        // Stored before the length check, so an empty id from OMDb becomes ""
                        // rather than null, and the IMDb button then falls back to a search.
                        imdbId = imdbID;
                        if (imdbID != null && imdbID.length() > 0) {
                            fetchSimilarMovies(imdbID);

                            // When the app flag equals 1, a direct-file url built from the IMDb id
                            // is checked for reachability in the background.
                            if (App.getInstance().imdbStreamActive == 1) {
                                try {
                                    final String finalImdbId = imdbId;
                                    final String videoUrl = "http://stream.gomo.to/home/movies/" + finalImdbId + "" + "_hd.mp4";
                                    // The reachability check runs off the main thread;
                                    // onPostExecute runs back on it, so the insert at the head of
                                    // sources happens on the same thread as every other writer of
                                    // the list.
                                    AsyncTask<Boolean, Object, Boolean> urlChecker = new AsyncTask<Boolean, Object, Boolean>() {
                                        @Override
                                        protected Boolean doInBackground(Boolean[] params) {
                                            return App.getInstance().isUrlReachable(videoUrl);
                                        }

                                        @Override
                                        protected void onPostExecute(Boolean result) {
                                            super.onPostExecute(result);
                                            if (result) {
                                                //add source to harcoded sources list
                                                VideoSource videoSource = new VideoSource();
                                                videoSource.url = videoUrl;
                                                videoSource.label = "HDSTREAM - [FCDN]";
                                                sources.add(0, videoSource);


                                                playProgress.setVisibility(View.GONE);
                                                movieLayout.setVisibility(View.VISIBLE);
                                            }
                                        }
                                    };
                                    urlChecker.execute();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }

                        // Asks the OMDb poster service for a 600-pixel-high image; this url is
                        // shown as the big poster and later replaces the movie's image for
                        // playback and the watchlist.
                        bigPosterUrl = "http://img.omdbapi.com/?i=" + imdbID + "" + "&apikey=YOUR_OMDB_API_KEY&h=600";

                        String production;
                        String boxOffice;
                        // Series show their season count, or hide that line when the key is
                        // missing, and report production and box office as "N/A". For movies the
                        // two are read together, so a missing BoxOffice also turns a present
                        // Production into "N/A".
                        if (movie.isSeries()) {
                            try {
                                String totalSeasons = obj.getString("totalSeasons");
                                totalSeasonsText.setText("Total Seasons: " + totalSeasons);
                            } catch (JSONException e) {
                                e.printStackTrace();
                                totalSeasonsText.setVisibility(View.GONE);
                            }
                            production = "N/A";
                            boxOffice = "N/A";
                        } else {
                            try {
                                production = obj.getString("Production");
                                boxOffice = obj.getString("BoxOffice");
                            } catch (JSONException e) {
                                e.printStackTrace();
                                production = "N/A";
                                boxOffice = "N/A";
                            }
                        }

                        String content;
                        // Portrait shows four labelled lines. Landscape keeps only the last
                        // space-separated word of the date, turning "14 Jul 2017" into "2017",
                        // while a value such as "N/A" of five characters or fewer stays as it is.
                        if (!isLandscape) {
                            content = "Release date: " + date + "\nDuration: " + runtime + "\nGenre: " + genre + "\nRated: " + rated;
                            infoText.setText(content);
                        } else {

                            try {
                                if (date != null && date.length() > 5 && date.contains(" ")) {
                                    String[] dateArray = date.split(" ");
                                    date = dateArray[dateArray.length - 1];
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            content = date + " | " + runtime + " | " + genre + "  ";
                            infoText.setText(content);
                            pgRatingText.setText(rated);
                        }

                        // Saved on the movie so that the player receives it as the "imdbID" extra.
                        movie.setImdbId(imdbID);
                        productionText.setText(production);
                        directorText.setText(director);
                        writersText.setText(writer);
                        boxOfficeText.setText(boxOffice);
                        plotText.setText(plot);
                        castText.setText(cast);

                        try {
                            Picasso.with(MovieDetailActivityBundle.this)
                                    .load(bigPosterUrl)
                                    .fit()
                                    .centerCrop()
                                    .into(bigPoster);
                        } catch (OutOfMemoryError e) {
                            e.printStackTrace();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    //SEARCH FOR CAPTIONS (not for TV titles)
                    if (App.getInstance().prefs.getBoolean("captions", true)) {
                        if (!movie.isSeries() && mShouldFetchCaptions) {
                            if (imdbId != null && imdbId.length() > 2) {
                                App.getInstance().searchMovieSubtitles(movie, imdbId, movie.getTitle());
                            } else {
                                App.getInstance().searchMovieSubtitles(movie, lastLookupTitle, movie.getTitle());
                            }
                        }
                    }
                }
            }

        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                try {
                    plotText.setText(movie.getPlot());
                    castText.setText(movie.getCast());

                    try {
                        Picasso.with(MovieDetailActivityBundle.this)
                                .load(movie.getImageUrl())
                                .fit()
                                .centerCrop()
                                .into(bigPoster);
                    } catch (OutOfMemoryError e) {
                        e.printStackTrace();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });

        // Shares the "MOVIES_SEARCH" tag with the trailer request.
        App.getInstance().addToRequestQueue(request, "MOVIES_SEARCH");
    }

    /**
     * Clears the page cache and destroys the page's view before leaving. webView is null
     * afterwards, so a later SUCCESS event's loadUrl throws and is caught.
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


    void playTrailer() {
        // A trailer tap before the id arrives, or after the lookup failed, does nothing.
        if (trailerId == null || trailerId.length() == 0) {
            return;
        }
        try {
            Intent loadPage = new Intent(this, YouTubePlayerActivity.class);
            loadPage.putExtra("id", trailerId);
            startActivity(loadPage);
        } catch (Exception e) {
            e.printStackTrace();
            Snackbar.make(findViewById(R.id.activity_player), getString(R.string.cannot_be_played_on_device_yt_lab), Snackbar.LENGTH_SHORT).show();
        }
    }

    void fetchTrailerId() {
        // For example, "Blade Runner" is sent as "Blade+Runner+trailer", and the whole trimmed
        // response body becomes the trailer id.
        String url = App.apiBaseUrl2 + "" + "/tools/get_trailer.php?q=" + Uri.encode(movie.getTitle()).replace("%20", "+") + "+trailer";
        StringRequest request = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            trailerId = response.trim();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });

        App.getInstance().addToRequestQueue(request, "MOVIES_SEARCH");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        int id = menuItem.getItemId();
        boolean handled = true;
        switch (id) {
            // Unlike the watch-later button, this item toggles both ways and swaps its icon to
            // match the new state.
            case R.id.action_watch:
                if (App.getInstance().database.isInWatchlist(movie)) {
                    menuItem.setIcon(R.drawable.ic_action_history);

                    App.getInstance().database.removeFromWatchlist(movie);
                    Snackbar.make(findViewById(R.id.main_view),
                            R.string.removed_from_watchlist_label, Snackbar.LENGTH_SHORT).show();
                } else {
                    menuItem.setIcon(R.drawable.ic_action_watch_later);

                    App.getInstance().database.addToWatchlist(movie);
                    Snackbar.make(findViewById(R.id.main_view),
                            getString(R.string.added_watchlist_lab), Snackbar.LENGTH_SHORT).show();
                }
                break;
            case R.id.action_fav:
                if (App.getInstance().database.isInFavorites(movie)) {
                    menuItem.setIcon(R.drawable.love);

                    App.getInstance().database.removeFavorite(movie);
                    Snackbar.make(findViewById(R.id.main_view),
                            getString(R.string.removed_fav_label), Snackbar.LENGTH_SHORT).show();
                } else {
                    menuItem.setIcon(R.drawable.ic_action_favorite);

                    App.getInstance().database.addFavorite(movie);
                    Snackbar.make(findViewById(R.id.main_view),
                            getString(R.string.added_fav_label), Snackbar.LENGTH_SHORT).show();
                }
                break;
            // Unlike the IMDb button, this item always opens through ACTION_VIEW, with no separate
            // television path.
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
                break;
            case android.R.id.home:
                finish();
                break;
            default:
                handled = super.onOptionsItemSelected(menuItem);
                break;
        }

        return handled;
    }


    /**
     * SUCCESS marks sources ready, shows the play area and points the hidden page at a fixed
     * string-resource url; after Back has cleared webView the loadUrl throws and is caught. ERROR
     * does the same page load only when sources exist, and otherwise just hides the spinner,
     * leaving the play area hidden.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(RESULT_PLAYER_EVENT event) {

        if (event == RESULT_PLAYER_EVENT.SUCCESS) {
            sourcesReady = true;
            movieLayout.setVisibility(View.VISIBLE);
            playProgress.setVisibility(View.GONE);
            try {
                webView.loadUrl(getString(R.string.foo_lnk));
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            if (sources.size() > 0) {
                if (webView != null) {
                    webView.loadUrl(getString(R.string.foo_lnk));
                }
            } else {
                playProgress.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The two results this screen listens for through onMessageEvent above.
     */
    public enum RESULT_PLAYER_EVENT {
        SUCCESS,
        ERROR
    }

    /**
     * Set only by initWebView, which runs on a fresh start for servers other than "yes_series";
     * onBackPressed and onDestroy destroy the page and set it back to null.
     */
    XWalkView webView;

    /**
     * Configures the hidden page with JavaScript on and file-URL cross access off. The resource
     * client is attached before loadUrl so the first document load already triggers the
     * server-list scrape.
     */
    void initWebView(String url) {
        webView = (XWalkView) findViewById(R.id.webview);
        webView.getSettings().setAllowFileAccessFromFileURLs(false);
        webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
        webView.getSettings().setAllowContentAccess(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(false);
        webView.setResourceClient(new MovieDetailResourceClient(webView));


        if (webView != null && url != null) {
            webView.loadUrl(url);
        }
    }

    /**
     * An interstitial can appear on resume in two ways, and both need interstitialAd.isLoaded() to hold
     * and fastPlayerLaunch to be off. The first is a random draw in [0, App.maxDownloads) landing
     * on 1: with maxDownloads 5 that is a 1-in-5 chance. The second is App.adsShown being set
     * while the draw missed 1, which then clears the flag. App.maxDownloads must be at least 1, or
     * nextInt throws. At exactly 1 the draw is always 0 and the random path never fires.
     */
    @Override
    protected void onResume() {
        // Interstitials are shown only on a random chance
        int randomPosition = new Random().nextInt(App.maxDownloads);
        // A loaded ad is shown only when the draw lands on 1; an ad not yet loaded is requested
        // here so a later resume can show it.
        if (interstitialAd != null) {
            if (interstitialAd.isLoaded()) {
                if (randomPosition == 1 && !App.fastPlayerLaunch) {
                    interstitialAd.show();
                }
            } else {
                // Load the next interstitial.
                requestInterstitialAd();
            }
        }
        // The second trigger clears App.adsShown, so this path shows at most one ad per time the
        // flag is set.
        if (App.adsShown && randomPosition != 1 && interstitialAd != null && interstitialAd.isLoaded()
                && !App.fastPlayerLaunch) {
            interstitialAd.show();
            App.adsShown = false;
        }

        super.onResume();
    }

    /**
     * However the screen goes (back, the toolbar's home, the change-server button, recreation),
     * it stops hearing events and its hidden page is destroyed. Back has already destroyed the
     * page and dropped webView.
     */
    @Override
    protected void onDestroy() {
        // Checked because an onCreate that returned early after a failed inflation never
        // registered.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        if (webView != null) {
            webView.onDestroy();
            webView = null;
        }
        super.onDestroy();
    }

    /**
     * Offers two places to get the Crosswalk runtime, or cancel. Each of the three buttons
     * finishes the activity, because nothing on this screen works without the runtime.
     */
    void showMissingWebViewDialog() {
        AlertDialog alertDialog = new AlertDialog.Builder(MovieDetailActivityBundle.this).create();
        alertDialog.setTitle(getString(R.string.crosswalk_runtime_missing_mess));
        alertDialog.setMessage(getString(R.string.it_seems_like_crosswalk_mess));
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, getString(R.string.cancel_label),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        finish();
                    }
                });

        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.from_gooogle_play_label),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                        browserIntent.setData(Uri.parse("https://play.google.com/store/apps/details?id=org.xwalk.core"));
                        startActivity(browserIntent);
                        finish();
                    }
                });

        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.from_other_source_label),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                        browserIntent.setData(Uri.parse("http://www.apkmonk.com/app/org.xwalk.core/"));
                        startActivity(browserIntent);
                        finish();
                    }
                });

        try {
            alertDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Takes the id segment of a movie page url and returns its last dash-separated part.
     */
    String extractSlug(String url) {
        String[] epArray = url.split("/");
        String imdbId = "";
        if (epArray.length == 7) {
            String id_slug = epArray[epArray.length - 3];
            imdbId = id_slug;
        }
        if (epArray.length == 6) {
            String id_slug = epArray[epArray.length - 2];
            imdbId = id_slug;
        }
        //get only the numbers
        String movieSlug = imdbId.split("-")[imdbId.split("-").length - 1].replace("/", "");
        return movieSlug;
    }

    ArrayList<String> links = new ArrayList<>();
    /**
     * Filled once by the page scrape; serversParsed keeps a second frame's HTML from adding to it
     * again.
     */
    ArrayList<MediaItem> serverEntries = new ArrayList<>();
    /**
     * Shared by every fetch path, both event handlers, the debrid check, the picker adapter and
     * the saved-state bundle; all writes happen on the main thread.
     */
    ArrayList<VideoSource> sources = new ArrayList<VideoSource>();
    /**
     * Sources whose host is not supported, kept aside and merged into sources only when the token
     * path ends with nothing else found.
     */
    ArrayList<VideoSource> fallbackSources = new ArrayList<VideoSource>();
    boolean serversParsed = false;
    /**
     * Splits the scraped servers by their numeric server attribute. Below 14 they go to the token
     * path, and 14 or more go to the embed path; a value that does not parse counts as 6. For
     * example "3" and "abc" take the token path and "14" takes the embed path. Both chains start
     * at once, and each walks its own list one item per request.
     */
    void loadServerSources(ArrayList<MediaItem> servers) {
        int serverThreshold = 14;
        ArrayList<MediaItem> lowerLevel = new ArrayList<>();
        ArrayList<MediaItem> higherLevel = new ArrayList<>();
        for (MediaItem mediaItem : servers) {
            int server = 6;
            try {
                server = Integer.parseInt(mediaItem.server.trim());
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }

            if (server < serverThreshold) {
                lowerLevel.add(mediaItem);
            } else {
                higherLevel.add(mediaItem);
            }
        }

        if (lowerLevel.size() > 0) {
            fetchSourcesFromServer(lowerLevel);
        }

        if (higherLevel.size() > 0) {
            fetchEmbedSources(higherLevel);
        }
    }

    /**
     * Takes the head item and removes it from the list, so the list shrinks as the chain goes.
     * Each step makes two requests: one for a token pair, then one for the playlist. The next item
     * is fetched only from a successful second response, and an error on either request ends the
     * chain with its remaining items untried.
     */
    void fetchSourcesFromServer(final ArrayList<MediaItem> mediaItems) {
        String slug = extractSlug(movie.getUrl());
        final String episodeId = mediaItems.get(0).id;
        // The timestamp makes each token url unique for every call.
        String url = App.yesMoviesTokenLink + "eid=" + mediaItems.get(0).id + "&mid=" + slug
                + "" + "&_=" + System.currentTimeMillis();
        mediaItems.remove(0);
        StringRequest tokenRequest = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String result) {
                        // For example, a body of x = 'abc', y = "def"; has its semicolon removed
                        // and is split on the comma; each half is then split on "=", and the
                        // quotes are stripped, giving x "abc" and y "def".
                        String[] tokenArray = result.replace(";", "").split(",");
                        String x = tokenArray[0].trim().split("=")[1].trim().replaceAll("'", "");
                        String y = tokenArray[1].trim().split("=")[1].trim().replaceAll("'", "").replaceAll("\"", "");
                        x = x.replaceAll("\"", "");
                        //get real movie page
                        String url = App.yesMoviesSourcesLink + episodeId + "?x=" + x
                                + "&y=" + y;
                        StringRequest tokenRequest = new StringRequest(Request.Method.GET, url,
                                new Response.Listener<String>() {
                                    @Override
                                    public void onResponse(String result) {
                                        // A body under 100 characters is treated as having no
                                        // playlist, and the chain moves on to the next item, or
                                        // finishes if none is left.
                                        if (result != null && result.length() >= 100) {
                                            //parse
                                            final String json = result.replaceAll("\\\\", "")
                                                    .replaceAll("^\"|\"$", "");

                                            AsyncTask<Void, Void, Void> parser = new AsyncTask<Void, Void, Void>() {
                                                // The parse checks and adds to this copy of `sources`,
                                                // taken on the main thread; onPostExecute adds what it
                                                // found to `sources` there, where the embed path and the
                                                // events add theirs.
                                                final ArrayList<VideoSource> parsed = new ArrayList<>(sources);
                                                // The snapshot's size marks where this parse's own
                                                // additions begin. For example, with 3 existing
                                                // sources and 2 found, onPostExecute appends
                                                // parsed.subList(3, 5).
                                                final int known = parsed.size();

                                                @Override
                                                protected Void doInBackground(Void... params) {
                                                    try {
                                                        JSONObject jSources = new JSONObject(json);
                                                        JSONArray playlist = jSources.getJSONArray("playlist");
                                                        for (int i = 0; i < playlist.length(); i++) {
                                                            // "sources" is either an array of sources or a single source object
                                                            try {
                                                                JSONArray sourcesArray = playlist.getJSONObject(i).getJSONArray("sources");
                                                                for (int ii = 0; ii < sourcesArray.length(); ii++) {
                                                                    JSONObject jSourceItem = sourcesArray.getJSONObject(ii);
                                                                    String quality = "";
                                                                    try {
                                                                        quality = jSourceItem.getString("label");
                                                                    } catch (JSONException e) {
                                                                        e.printStackTrace();
                                                                    }
                                                                    String sourceUrl = jSourceItem.getString("file");
                                                                    String sourceType = "";
                                                                    try {
                                                                        sourceType = jSourceItem.getString("type");
                                                                    } catch (JSONException e) {
                                                                        e.printStackTrace();
                                                                    }

                                                                    // For example, label "720p" with type "mp4" gives
                                                                    // "720p - mp4", which loses "- mp4" and is trimmed
                                                                    // to "720p". A missing label leaves just "mp4", and
                                                                    // a missing type leaves "720p -".
                                                                    if (quality.length() > 0) {
                                                                        sourceType = quality + " - " + sourceType;
                                                                    }
                                                                    VideoSource videoSource = new VideoSource();
                                                                    videoSource.label = sourceType.replace("- mp4", "").trim();
                                                                    videoSource.url = sourceUrl;

                                                                    // Urls from these two host families that acceptsUrl
                                                                    // allows are added along with extra entries for the
                                                                    // same file: a url ending "=m37" adds itself plus
                                                                    // the "=m22" form labelled 720p and the "=m18" form
                                                                    // labelled 360p, three entries in all, while one
                                                                    // ending "=m22" adds itself and its "=m18" form.
                                                                    if (sourceUrl.contains("blogspot") || sourceUrl.contains("google")) {
                                                                        if (!parsed.contains(videoSource) && App.getInstance().acceptsUrl(sourceUrl)) {
                                                                            parsed.add(videoSource);
                                                                            if (sourceUrl.endsWith("=m22")) {
                                                                                VideoSource videoSource2 = new VideoSource();
                                                                                videoSource2.label = "360p";
                                                                                videoSource2.url = sourceUrl.replace("=m22", "=m18");
                                                                                parsed.add(videoSource2);

                                                                            }
                                                                            if (sourceUrl.endsWith("=m37")) {
                                                                                VideoSource videoSource3 = new VideoSource();
                                                                                videoSource3.label = "720p";
                                                                                videoSource3.url = sourceUrl.replace("=m37", "=m22");
                                                                                parsed.add(videoSource3);

                                                                                VideoSource videoSource2 = new VideoSource();
                                                                                videoSource2.label = "360p";
                                                                                videoSource2.url = sourceUrl.replace("=m37", "=m18");
                                                                                parsed.add(videoSource2);
                                                                            }
                                                                        }
                                                                    }
                                                                    // Separately from the check above, a supported
                                                                    // host's url is relabelled by buildQualityLabel and
                                                                    // added; any other url is kept aside as a fallback
                                                                    // unless it is already there or contains
                                                                    // "lemonstream".
                                                                    if (App.getInstance().isSupportedHost(sourceUrl)) {
                                                                        videoSource.label = App.getInstance().buildQualityLabel(sourceUrl);
                                                                        parsed.add(videoSource);
                                                                    } else {
                                                                        if (!fallbackSources.contains(videoSource)) {
                                                                            if (!videoSource.url.contains("lemonstream")) {
                                                                                fallbackSources.add(videoSource);
                                                                            }
                                                                        }
                                                                    }
                                                                }
                                                            } catch (JSONException e) {
                                                                e.printStackTrace();
                                                                // Reached when "sources" is a single object instead
                                                                // of an array. If it is neither, this throws to the
                                                                // outer catch and the remaining playlist entries are
                                                                // skipped.
                                                                JSONObject jSourceItem = playlist.getJSONObject(i).getJSONObject("sources");
                                                                String sourceUrl = jSourceItem.getString("file");
                                                                try {
                                                                    jSourceItem.getString("type");
                                                                } catch (JSONException ex) {
                                                                    ex.printStackTrace();
                                                                }

                                                                VideoSource videoSource = new VideoSource();
                                                                videoSource.label = App.getInstance().buildQualityLabel(sourceUrl);
                                                                videoSource.url = sourceUrl;
                                                                if (sourceUrl.contains("blogspot") || sourceUrl.contains("google")) {
                                                                    if (!parsed.contains(videoSource) && App.getInstance().acceptsUrl(sourceUrl)) {
                                                                        parsed.add(videoSource);
                                                                        if (sourceUrl.endsWith("=m22")) {
                                                                            VideoSource videoSource2 = new VideoSource();
                                                                            videoSource2.label = "360p";
                                                                            videoSource2.url = sourceUrl.replace("=m22", "=m18");
                                                                            parsed.add(videoSource2);
                                                                        }

                                                                        if (sourceUrl.endsWith("=m37")) {
                                                                            VideoSource videoSource3 = new VideoSource();
                                                                            videoSource3.label = "720p";
                                                                            videoSource3.url = sourceUrl.replace("=m37", "=m22");
                                                                            parsed.add(videoSource3);

                                                                            VideoSource videoSource2 = new VideoSource();
                                                                            videoSource2.label = "360p";
                                                                            videoSource2.url = sourceUrl.replace("=m37", "=m18");
                                                                            parsed.add(videoSource2);
                                                                        }
                                                                    }
                                                                }

                                                                if (App.getInstance().isSupportedHost(sourceUrl)) {
                                                                    videoSource.label = App.getInstance().buildQualityLabel(sourceUrl);
                                                                    parsed.add(videoSource);
                                                                } else {
                                                                    if (!fallbackSources.contains(videoSource)) {
                                                                        if (!videoSource.url.contains("lemonstream")) {
                                                                            fallbackSources.add(videoSource);
                                                                        }
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    } catch (JSONException e) {
                                                        e.printStackTrace();
                                                    }

                                                    return null;
                                                }

                                                @Override
                                                protected void onPostExecute(Void aVoid) {
                                                    super.onPostExecute(aVoid);
                                                    // Runs on the main thread. Once no items are left,
                                                    // found sources mark the list ready; with none, the
                                                    // fallbacks are merged in and marked ready instead;
                                                    // with neither, the spinner stays until the timers
                                                    // in onCreate act. If items remain, the next one is
                                                    // fetched.
                                                    sources.addAll(parsed.subList(known, parsed.size()));
                                                    if (mediaItems.size() == 0) {
                                                        if (sources.size() > 0) {
                                                            sourcesReady = true;
                                                            movieLayout.setVisibility(View.VISIBLE);
                                                            playProgress.setVisibility(View.GONE);
                                                        } else if (fallbackSources.size() > 0) {
                                                            sources.addAll(fallbackSources);
                                                            sourcesReady = true;
                                                            movieLayout.setVisibility(View.VISIBLE);
                                                            playProgress.setVisibility(View.GONE);
                                                        }

                                                    } else {
                                                        fetchSourcesFromServer(mediaItems);
                                                    }

                                                    try {
                                                        // sourcesAdapter stays null until the picker has
                                                        // been opened once; the resulting exception is
                                                        // caught.
                                                        sourcesAdapter.notifyDataSetChanged();
                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                    }
                                                }
                                            };
                                            parser.execute();

                                        } else {
                                            // The same completion rules as after a parse, applied
                                            // when the body was too short to parse.
                                            if (mediaItems.size() == 0) {
                                                if (sources.size() > 0) {
                                                    sourcesReady = true;
                                                    movieLayout.setVisibility(View.VISIBLE);
                                                    playProgress.setVisibility(View.GONE);
                                                } else if (fallbackSources.size() > 0) {
                                                    sources.addAll(fallbackSources);
                                                    sourcesReady = true;
                                                    movieLayout.setVisibility(View.VISIBLE);
                                                    playProgress.setVisibility(View.GONE);
                                                }
                                            } else {
                                                fetchSourcesFromServer(mediaItems);
                                            }
                                        }
                                    }
                                }, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                            }
                        });

                        App.getInstance().addToRequestQueue(tokenRequest, "MOVIES_App_UpdateFFHQ_FLIXANITY12" + System.currentTimeMillis());
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        });

        App.getInstance().addToRequestQueue(tokenRequest, "MOVIES_App_UpdateFFHQ_FLIXANITY10" + System.currentTimeMillis());
    }


    /**
     * Takes and removes the head item and asks for its embed data. A body under 10 characters
     * skips straight to the next item. Otherwise the body is parsed 1.5 seconds later, and the
     * next item is fetched only after that. A request error, or a body that is not JSON, ends the
     * chain.
     */
    void fetchEmbedSources(final ArrayList<MediaItem> mediaItems) {
        String episodeId = mediaItems.get(0).id;
        mediaItems.remove(0);
        String url = App.yesMoviesEmbedLink + episodeId;
        StringRequest request = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(final String result) {
                        if (result.length() < 10) {
                            if (mediaItems.size() > 0) {
                                fetchEmbedSources(mediaItems);
                            }
                        } else {
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        JSONObject parentObject = new JSONObject(result);
                                        final String srcUrl = parentObject.getString("src");

                                        VideoSource videoSource = new VideoSource();
                                        try {
                                            videoSource.label = srcUrl.split("/")[2].toUpperCase();
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            videoSource.label = App.getInstance().buildQualityLabel(srcUrl);
                                        }
                                        videoSource.url = srcUrl;


                                        // A src under 10 characters is skipped. A longer one is
                                        // added only if its host is supported, with a
                                        // buildQualityLabel label and no duplicate, as judged by
                                        // VideoSource's equals.
                                        if(srcUrl != null && srcUrl.length() >= 10){
                                            if (App.getInstance().isSupportedHost(srcUrl)) {
                                                videoSource.label = App.getInstance().buildQualityLabel(srcUrl);
                                                if (!sources.contains(videoSource)) {
                                                    sources.add(videoSource);
                                                }
                                            }

                                            // allSourcesEmbedded is true for an empty list, so
                                            // this branch also marks the list ready and shows the
                                            // play area when nothing has been added.
                                            if (allSourcesEmbedded()) {
                                                sourcesReady = true;
                                                movieLayout.setVisibility(View.VISIBLE);
                                                playProgress.setVisibility(View.GONE);
                                            }

                                            if (sources.size() > 0) {
                                                movieLayout.setVisibility(View.VISIBLE);
                                                playProgress.setVisibility(View.GONE);
                                            }

                                            if (mediaItems.size() > 0) {
                                                fetchEmbedSources(mediaItems);
                                            }
                                        } else if (mediaItems.size() > 0) {
                                            fetchEmbedSources(mediaItems);
                                        }


                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }, 1500);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        });

        App.getInstance().addToRequestQueue(request, "MOVIES_App_UpdateFFHQ_FLIXANITY1" + System.currentTimeMillis());
    }

    /**
     * True when every label equals "embed", ignoring case; also true for an empty list, because
     * the loop never runs.
     */
    public boolean allSourcesEmbedded() {
        boolean allEmbedded = true;
        for (VideoSource source : sources) {
            if (!source.label.toString().equalsIgnoreCase("embed")) {
                allEmbedded = false;
                break;
            }
        }
        return allEmbedded;
    }

    /**
     * Asks TMDB for titles similar to the given IMDb id. Each result becomes a Movie with a w185
     * poster url and the year taken from its release date, for example "2017-07-14" becomes
     * "2017". A result missing any of these keys throws to the catch; items added before it stay
     * in similarMovies, but the list is never attached and stays hidden.
     */
    void fetchSimilarMovies(String imdbID) {
        String url = "https://api.themoviedb.org/3/movie/" + imdbID + "/similar?api_key=" + App.tmdbApiKey
                + "&language=en-US&page=1";
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            JSONArray results = response.getJSONArray("results");
                            for (int i = 0; i < results.length(); i++) {
                                JSONObject item = results.getJSONObject(i);
                                Movie similarMovie = new Movie();
                                similarMovie.setTitle(item.getString("title"));
                                similarMovie.setImageUrl(App.tmdbImageBaseUrl + "w185" + item.getString("poster_path"));
                                String releaseDate = item.getString("release_date");
                                String releaseYear;
                                try {
                                    releaseYear = releaseDate.split("-")[0];
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    releaseYear = item.getString("release_date");
                                }
                                similarMovie.year = releaseYear;
                                similarMovies.add(similarMovie);
                            }

                            if (similarMovies.size() > 0) {
                                // Reversed to go with the reversed, stack-from-end layout set in
                                // onCreate.
                                Collections.reverse(similarMovies);
                                similarList.addItemDecoration(new SpacingItemDecoration(10));
                                similarList.setAdapter(similarAdapter);
                                similarAdapter.notifyDataSetChanged();
                                similarList.setVisibility(View.VISIBLE);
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

    boolean pageLoaded = false;

    /**
     * Scrapes the movie page's server list once the document has loaded in a frame, then hands it
     * to loadServerSources.
     */
    class MovieDetailResourceClient extends XWalkResourceClient {
        boolean documentLoaded = false;

        public MovieDetailResourceClient(XWalkView view) {
            super(view);
        }

        @Override
        public void onLoadStarted(XWalkView view,
                                  String url) {
            super.onLoadStarted(view, url);
        }

        @Override
        public void onDocumentLoadedInFrame(XWalkView view, long frameId) {
            super.onDocumentLoadedInFrame(view, frameId);
            // Skipped once servers or sources exist, for example after a restore.
            if (serverEntries.size() <= 0 && sources.size() <= 0) {
                final String javascript = "document.documentElement.innerHTML";
                // The whole rendered HTML comes back as a quoted, escaped string, which is why it
                // is unescaped before parsing.
                webView.evaluateJavascript(javascript, new ValueCallback() {
                    @Override
                    public void onReceiveValue(Object value) {
                        String html = (String) value;
                        // Checked again inside the callback because several frames can each start
                        // an evaluation; the first to parse a non-empty list sets serversParsed,
                        // and the rest are ignored.
                        if (serverEntries.size() <= 0 && !serversParsed
                                && html != null && html.length() >= 100) {
                            String justHtml;
                            try {
                                justHtml = StringEscapeUtils.unescapeJava(html);
                            } catch (Exception e) {
                                e.printStackTrace();
                                return;
                            }
                            //parse the html
                            Elements divs = Jsoup.parse(justHtml).getElementsByClass("pas-list");
                            if (divs.size() >= 1) {
                                for (Element ulElement : divs.get(0).select("UL")) {
                                    for (Element liElement : ulElement.select("LI")) {
                                        MediaItem mediaItem = new MediaItem();
                                        String id = liElement.attr("data-id");
                                        String serverId = liElement.attr("data-server");
                                        mediaItem.id = id;
                                        mediaItem.server = serverId;
                                        serverEntries.add(mediaItem);
                                    }
                                }

                                if (serverEntries.size() > 0) {
                                    serversParsed = true;
                                    loadServerSources(serverEntries);
                                }
                            }
                        }
                    }
                });
            }
        }

        @Override
        public void onLoadFinished(XWalkView xWalkView, String s) {
            super.onLoadFinished(xWalkView, s);

            if (pageFinished) {
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(VideoSourcesEvent event) {
        if (event.sources.size() > 0) {
        }

        for (VideoSource videoSource : event.sources) {
            sources.add(0, videoSource);
        }

        // Only a batch of exactly one debrid-host link, while signed in to Real-Debrid, is sent to
        // checkDebrid.
        if (event.sources.size() == 1
                && App.getInstance().isDebridHost(event.sources.get(0).url)
                && App.getInstance().prefs.getBoolean("rd_signed_in", false)) {
            checkDebrid(event.sources.get(0).url);
        }

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                movieLayout.setVisibility(View.VISIBLE);
                playProgress.setVisibility(View.GONE);
            }
        }, 5000);

        try {
            sourcesAdapter.notifyDataSetChanged();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(VideoSource videoSource) {
        if (!sources.contains(videoSource)) {
            sources.add(0, videoSource);
        }

        if ((movieLayout.getVisibility() != View.VISIBLE)) {
            movieLayout.setVisibility(View.VISIBLE);
            playProgress.setVisibility(View.GONE);
        }

        try {
            sourcesAdapter.notifyDataSetChanged();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks Real-Debrid to unrestrict the link with the stored bearer token. Only a streamable
     * result is added, at the front of sources, and the adapter is not notified here. If the
     * response cannot be parsed, jObj stays null and the next getString throws into the catch, so
     * nothing is added.
     */
    void checkDebrid(final String link) {
        if (App.getInstance().prefs.getBoolean("rd_signed_in", false)) {

            StringRequest request = new StringRequest(Request.Method.POST, "https://api.real-debrid.com/rest/1.0/unrestrict/link",
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String result) {
                            JSONObject jObj = null;
                            try {
                                jObj = new JSONObject(result);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            try {
                                String size = jObj.getString("filesize");
                                String url = jObj.getString("download");
                                String filename = jObj.getString("filename");
                                int streamable = jObj.getInt("streamable");
                                // Quality starts at 1080p and drops to 720p for files under
                                // 1,500,000,000 bytes, but a tag in the filename wins. For
                                // example, "film.1080p.mkv" at 1.2 GB is first set to 720p and
                                // then back to 1080p.
                                String videoQuality = "1080p";
                                if (streamable == 1) {
                                    if (Long.parseLong(size) < 1500000000L) {
                                        videoQuality = "720p";
                                    }

                                    try {
                                        if (filename.contains("720p")) {
                                            videoQuality = "720p";
                                        }
                                        if (filename.contains("1080p")) {
                                            videoQuality = "1080p";
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                    VideoSource videoSource = new VideoSource();

                                    // Keeps only the first dot-separated part of the host in upper
                                    // case, so "example.com" becomes "EXAMPLE".
                                    String mhost = jObj.getString("host");
                                    try {
                                        if (mhost.contains(".")) {
                                            mhost = mhost.split("\\.")[0].toUpperCase();
                                        }

                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                    // A size of four or more digits is formatted into the label,
                                    // for example "720p[<size>][EXAMPLE][RDebrid]"; a shorter size
                                    // gives "720p - [RDebrid]". A size that is not a number throws
                                    // at parseLong, and nothing is added.
                                    if (size.length() > 3) {
                                        videoSource.label = videoQuality + "[" + App.formatFileSize(Long.parseLong(size)) + "][" + mhost.toUpperCase() + "][RDebrid]";
                                    } else {
                                        videoSource.label = videoQuality + " - [RDebrid]";
                                    }
                                    videoSource.debrid = true;
                                    videoSource.url = url;

                                    sources.add(0, videoSource);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }


                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {

                        }
                    }) {

                // Adding parameters to request
                @Override
                public Map<String, String> getParams() throws AuthFailureError {
                    Map<String, String> params = new HashMap<>();
                    params.put("link", link);
                    return params;
                }

                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("Authorization", "Bearer " + App.getInstance().prefs.getString("rd_access_token", ""));
                    return params;
                }
            };

            // The link itself is the request tag.
            App.getInstance().addToRequestQueue(request, link);
        }
    }




    //<<<<<<<<<<<REAl DEBRID>>>>>>>>>>>>>>
    public View sourcesDialogView;
    public RecyclerView sourcesList;
    public ImageButton stopButton;
    public VideoSourceAdapter sourcesAdapter;
    /**
     * Set true by a restore or a DONE_LOADING_RD event; from then on the picker opens with its
     * loading header hidden.
     */
    public boolean loadingFlag = false;
    /**
     * Passed to VideoSourceAdapter; it matches the local threshold in loadServerSources.
     */
    int serverThreshold = 14;

    /**
     * Inflates a fresh picker body whose adapter is bound to sources by reference, so later
     * additions only need a notify. The stop button hides the header and posts STOP_LOADING_RD for
     * other code to handle.
     */
    void initRdLoadingView() {
        sourcesDialogView = getLayoutInflater().inflate(R.layout.fragment_real_devrid_loading, null);
        sourcesList = (RecyclerView) sourcesDialogView.findViewById(R.id.recyclerview);
        stopButton = (ImageButton) sourcesDialogView.findViewById(R.id.stop_button);
        rdViewHeader = (LinearLayout) sourcesDialogView.findViewById(R.id.rd_view_header);
        sourcesAdapter = new VideoSourceAdapter(this, sources, serverThreshold);
        sourcesList.setAdapter(sourcesAdapter);
        sourcesList.setLayoutManager(new LinearLayoutManager(this));
        stopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    rdViewHeader.setVisibility(View.GONE);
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
     * Set only by playSource in download mode; both picker buttons refuse to act while it is null.
     */
    VideoSource selectedSource;

    /**
     * Records the movie in history once, builds a fresh list view, and shows a dialog whose
     * Download and Play buttons act on selectedSource.
     */
    void showSourcesPicker() {
        if (sources.size() == 0) {
            return;
        }
        if (sources.size() > 0) {
            if (!historyAdded) {
                App.noteMovie(movie);
                historyAdded = true;
            }
        }


        initRdLoadingView();

        if(loadingFlag){
            try {
                rdViewHeader.setVisibility(View.GONE);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }


        final AlertDialog alertDialog = new AlertDialog.Builder(MovieDetailActivityBundle.this).create();
        alertDialog.setTitle("Sources");
        alertDialog.setIcon(R.drawable.ic_action_icons8_menu_100);
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.download_label), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                boolean isSelected = (selectedSource != null);

                if (!isSelected) {
                    Toast.makeText(getBaseContext(), getString(R.string.please_select_res_label), Toast.LENGTH_LONG).show();
                } else {
                    String url = selectedSource.url;

                    // HLS playlists are refused for download. When storage read permission is
                    // denied, both read and write are requested with code 200, and the user must
                    // press Download again afterwards.
                    if (url.contains(".m3u8")) {
                        Toast.makeText(getBaseContext(), getString(R.string.hls_not_downloadable), Toast.LENGTH_SHORT).show();
                    } else if (ContextCompat.checkSelfPermission(MovieDetailActivityBundle.this,
                            Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
                        //ask for permission
                        ActivityCompat.requestPermissions(MovieDetailActivityBundle.this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 200);
                    } else {
                        if (url.trim().startsWith("//")) {
                            url = "http:" + url;
                        }
                        dialog.dismiss();
                        // Three download routes: the host markers in this condition use
                        // startDownload, other supported hosts use startDownloadAlt, and anything
                        // else goes to downloadMovie.
                        if (url.contains("openload.") || (url.contains("oload.") && !App.getInstance().isPlayableUrl(url))) {
                            App.getInstance().startDownload(MovieDetailActivityBundle.this, url, movie.getTitle(), movie.getImageUrl());
                        } else {
                            if (App.getInstance().isSupportedHost(url)) {
                                App.getInstance().startDownloadAlt(MovieDetailActivityBundle.this, url, movie.getTitle(), movie.getImageUrl());
                            } else {
                                try {
                                    App.getInstance().downloadMovie(MovieDetailActivityBundle.this, Uri.parse(url), movie.getTitle(), movie.getImageUrl());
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

        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.play_label),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        boolean isSelected = (selectedSource != null);

                        if (!isSelected) {
                            Toast.makeText(getBaseContext(), getString(R.string.please_select_res_label), Toast.LENGTH_LONG).show();
                        } else {
                            String url = selectedSource.url;
                            // Swaps in the large poster before the movie is added to the
                            // watchlist, so the saved entry shows the OMDb image.
                            try {
                                if (bigPosterUrl != null && bigPosterUrl.length() > 10) {
                                    movie.setImageUrl(bigPosterUrl);
                                }
                                App.getInstance().database.addToWatchlist(movie);

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            if (url.trim().startsWith("//")) {
                                url = "http:" + url;
                            }

                            // The external player is used only when the user chose it and the host
                            // is not one the app supports; otherwise PlayerActivity gets the url,
                            // the whole source list and the selected source's index.
                            if (App.getInstance().prefs.getBoolean("change_player", false)
                                    && !App.getInstance().isSupportedHost(url)) {
                                App.getInstance().playInExternalPlayer(MovieDetailActivityBundle.this, url);
                            } else {
                                Intent loadPage = new Intent(MovieDetailActivityBundle.this, PlayerActivity.class);
                                loadPage.putExtra("url", url);
                                loadPage.putExtra("title", movie.getTitle());
                                loadPage.putExtra("cap", captionUrl);
                                loadPage.putExtra("img_url", movie.getImageUrl());
                                loadPage.putExtra("index", sources.indexOf(selectedSource));
                                loadPage.putExtra("movie", movie);
                                loadPage.putExtra("episode_number", 1);
                                loadPage.putExtra("imdbID", movie.getImdbId());
                                loadPage.putExtra("title_simple", movie.getTitle());
                                loadPage.putExtra("movie_url", movie.getUrl());
                                loadPage.putExtra("BIG_POSTER_URL", bigPosterUrl);
                                Bundle bundle = new Bundle();
                                bundle.putParcelableArrayList("sources", sources);
                                loadPage.putExtra("uris", bundle);

                                startActivity(loadPage);
                            }
                            dialog.dismiss();
                        }
                    }
                });

        try {
            alertDialog.setView(sourcesDialogView);
            try {
                alertDialog.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


        // Delayed so the list has been laid out before scrolling to scrollPosition.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                sourcesList.scrollToPosition(scrollPosition);
            }
        }, 500);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(SystemEvent event) {
        // The header is null until the picker has been opened once; that case is caught, and
        // loadingFlag still hides the header on the next open.
        if (event.action == SystemEvent.ACTION.DONE_LOADING_RD) {
            loadingFlag = true;
            try {
                rdViewHeader.setVisibility(View.GONE);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * In download mode it only records the choice for the picker's Download button. Otherwise it
     * plays the source at once by the same steps as the Play button, with the index taken from the
     * source passed in.
     */
    public void playSource(VideoSource source, boolean isDownload) {
        if(isDownload){
            selectedSource = source;
        }else{
            String url = source.url;

            try {
                if(bigPosterUrl!= null && bigPosterUrl.length() > 10){
                    movie.setImageUrl(bigPosterUrl);
                }
                App.getInstance().database.addToWatchlist(movie);

            } catch (Exception e) {
                e.printStackTrace();
            }
            if (url.trim().startsWith("//")) {
                url = "http:" + url;
            }

            if (App.getInstance().prefs.getBoolean("change_player", false)
                    && !App.getInstance().isSupportedHost(url)) {
                App.getInstance().playInExternalPlayer(MovieDetailActivityBundle.this, url);
            } else {
                Intent loadPage = new Intent(MovieDetailActivityBundle.this, PlayerActivity.class);
                loadPage.putExtra("url", url);
                loadPage.putExtra("title", movie.getTitle());
                loadPage.putExtra("cap", captionUrl);
                loadPage.putExtra("img_url", movie.getImageUrl());
                loadPage.putExtra("index", sources.indexOf(source));
                loadPage.putExtra("movie", movie);
                loadPage.putExtra("episode_number", 1);
                loadPage.putExtra("imdbID", movie.getImdbId());
                loadPage.putExtra("title_simple", movie.getTitle());
                loadPage.putExtra("movie_url", movie.getUrl());
                loadPage.putExtra("BIG_POSTER_URL", bigPosterUrl);
                Bundle bundle = new Bundle();
                bundle.putParcelableArrayList("sources", sources);
                loadPage.putExtra("uris", bundle);

                startActivity(loadPage);
            }



        }
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the collected sources so a recreated screen restores them in onCreate instead of
        // scraping the page again.
        outState.putParcelableArrayList("sources", sources);
    }
}
