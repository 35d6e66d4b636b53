/*
 * Shows the detail screen for the movie or series passed in the "movie" intent extra, and collects
 * the video sources that can play it. Metadata comes from an OMDb lookup by title, which, once it
 * yields an IMDb id, also triggers a TMDB similar-titles request and an optional reachability
 * probe; a trailer id comes from the app's own endpoint. Sources reach the shared `sources` list
 * by several paths: EventBus events answering `App.loadMovieSources`, script links scraped from a
 * hidden Crosswalk page, the probe, and Real-Debrid unrestrict replies. Tapping the play area
 * opens a dialog whose adapter is built over that same list. `onSaveInstanceState` stores the
 * list, and `onCreate` skips every network load when it restores it.
 */
package com.mitavex.freeiptv.activities;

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
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;
import org.xwalk.core.XWalkResourceClient;
import org.xwalk.core.XWalkView;

/**
 * Implements MovieClickListener so the similar-titles adapter, which receives `this` as its
 * listener, routes taps to onMovieClick.
 */
public class MovieDetailFMovies extends AppCompatActivity implements MovieClickListener
{
    ImageView posterSmall, bigPoster;
    MKLoader playProgress, subProgress;
    ImageButton favButton;
    Button addFavoritesButton, watchLaterButton, imdbButton, changeServerButton;
    Menu optionsMenu;
    TextView imdbText, totalSeasonsText, pgRatingText, infoText, castText, writersText, directorText, boxOfficeText, ratingText, productionText, plotText, qualityText, moreText, titleText, titleButtonText;
    /**
     * Handed to MoviesAdapter as its fourth constructor argument for the similar-titles row.
     */
    int maxSimilar = 22000;
    public RecyclerView rdRecyclerView;
    public ImageButton stopButton;
    public LinearLayout rdViewHeader;
    private AdView adView;
    ArrayList<Movie> similarMovies = new ArrayList<>();
    MoviesAdapter similarAdapter;
    RecyclerView similarRecycler;
    Toolbar toolbar;
    public VideoSourceAdapter sourcesAdapter;
    RelativeLayout trailerLayout, movieLayout;
    boolean plotExpanded = false;
    /**
     * Set to true when a SUCCESS player event arrives; no other shown method reads it.
     */
    boolean playerReady = false;
    InterstitialAd interstitialAd;
    XWalkView webView;
    boolean isLandscape = false;
    /**
     * Read from the "is_from_all_server_activity" extra; the change-server button finishes the
     * screen when true and opens a new search when false.
     */
    boolean fromAllServers = false;
    /**
     * Filled only for series in loadOmdbData, and used as the subtitle search key when no usable
     * IMDb id was found.
     */
    String titleSearchQuery = "";
    /**
     * Stays null until an OMDb answer arrives, so both IMDb actions check its length before
     * building a title link.
     */
    String imdbId = null;
    boolean isTitleSearch = false;
    /**
     * OMDb poster link built from the IMDb id; once it is longer than 10 characters it replaces
     * the movie's image before the movie is saved to the watchlist or played.
     */
    String bigPosterUrl = "";
    String googleApiKey = "YOUR_GOOGLE_API_KEY";
    /**
     * Index the source list scrolls to 500 ms after the sources dialog opens.
     */
    int scrollPosition = -1;
    /**
     * Empty until fetchTrailer's response arrives; playTrailer does nothing while it is null or
     * empty.
     */
    String trailerId = "";
    /**
     * Makes App.noteMovie run at most once per activity instance, however many times the sources
     * dialog is opened.
     */
    boolean historyRecorded = false;
    String logTag = "TAGG";
    /**
     * The one list shared by every source path, the dialog adapter, the saved state and the player
     * intent; most paths insert at index 0, so newer sources appear first.
     */
    ArrayList<VideoSource> sources = new ArrayList<>();
    /**
     * Passed to the player under the "cap" extra.
     */
    String captionUrl = "";
    Movie movie;
    /**
     * Set by a long click in playSource; the dialog's Download and Play buttons refuse to act
     * while it is null.
     */
    VideoSource selectedSource;

    /**
     * Posted on the EventBus by the script parser after it adds scraped sources, and handled by
     * the matching onMessageEvent overload.
     */
    public enum RESULT_PLAYER_EVENT
    {
        SUCCESS, ERROR
    }

    /**
     * Opens the all-servers search for a tapped similar title, passing its title, poster, year and
     * an empty server name; FLAG_ACTIVITY_NEW_TASK is set on the intent.
     */
    @Override
    public void onMovieClick(Movie movie)
    {
        Intent intent = new Intent(MovieDetailFMovies.this, SearchResultsAllServers.class);
        intent.putExtra("query", movie.getTitle());
        intent.putExtra("img_url", movie.getImageUrl());
        intent.putExtra("server","");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("year", movie.year);
        startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The app-wide source list is cleared only on a fresh start, so a rotation or a process
        // restore keeps what was already collected.
        if(savedInstanceState == null)
        {
            App.videoSources.clear();
        }

        try
        {
            // Inflating this layout creates the Crosswalk view; if that throws, the install dialog
            // is shown and onCreate returns before any view lookup or EventBus registration.
            setContentView(R.layout.activity_movie_detail_cafe);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            showCrosswalkMissingDialog();
            return;
        }

        changeServerButton = (Button) findViewById(R.id.change_server_button_new);
        changeServerButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // When this screen was opened from the all-servers results, finishing returns
                // there instead of stacking a second search screen.
                if(fromAllServers)
                {
                    finish();
                }
                else
                {
                    Intent intent = new Intent(MovieDetailFMovies.this, SearchResultsAllServers.class);
                    intent.putExtra("img_url", movie.getImageUrl());
                    intent.putExtra("server", movie.getServer());
                    intent.putExtra("query", movie.getTitle());
                    intent.putExtra("year", movie.year);
                    startActivity(intent);
                }
            }
        });

        // Assigned after the listener above is set, but the listener only reads it on a click,
        // which cannot happen before onCreate ends.
        fromAllServers = getIntent().getBooleanExtra("is_from_all_server_activity", false);

        imdbButton = (Button) findViewById(R.id.imdb_but);
        imdbButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // A length above 2 rules out null and empty ids. On a television the page opens in
                // the in-app WebViewActivity, and elsewhere in an external browser.
                if(imdbId != null && imdbId.length() > 2)
                {
                    String url = "http://www.imdb.com/title/" + imdbId;

                    if(App.getInstance().isTelevision())
                    {
                        Intent intent = new Intent(MovieDetailFMovies.this, WebViewActivity.class);
                        intent.putExtra("url", url);
                        startActivity(intent);
                    }
                    else
                    {
                        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(i);
                    }
                }
                else
                {
                    // Without an id, an IMDb search is opened instead, with spaces encoded as plus
                    // signs: "The Matrix" becomes "The%20Matrix" after Uri.encode and then
                    // "The+Matrix".
                    String url = "http://m.imdb.com/find?ref_=nv_sr_fn&s=all&q=" + Uri.encode(movie.getTitle()).replace("%20", "+");
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(i);
                }
            }
        });

        // Much of the code below dereferences `movie` without a null check, so this extra must be
        // present.
        movie = (Movie) getIntent().getSerializableExtra("movie");

        // Sources are requested only on a fresh start; on a restore they are read back from the
        // bundle at the end of onCreate. Results arrive as VideoSourcesEvent or VideoSource events
        // and are handled by the onMessageEvent overloads.
        if(savedInstanceState == null)
        {
            try
            {
                App.getInstance().loadMovieSources(movie);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null)
        {
            try
            {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                getSupportActionBar().setTitle(movie.getTitle());
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        // In landscape the action bar is hidden and isLandscape switches the OMDb info text to a
        // compact one-line form in loadOmdbData.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
        {
            isLandscape = false;
        }
        else
        {
            getSupportActionBar().hide();
            isLandscape = true;
        }

        // Registers the four @Subscribe handlers in this class; onDestroy unregisters them only if
        // this line was reached.
        EventBus.getDefault().register(this);

        App.getInstance().isLoading = false;
        subProgress = (MKLoader) findViewById(R.id.progress_sub);

        MobileAds.initialize(this, getResources().getString(R.string.admob_app_id));
        adView = (AdView) findViewById(R.id.ad_view);
        AdRequest adRequest = new AdRequest.Builder().build();

        // When App.fastPlayerLaunch is set, the banner, the interstitial and the other ad SDK
        // below are all skipped.
        if(!App.fastPlayerLaunch)
        adView.loadAd(adRequest);

        titleText = (TextView) findViewById(R.id.movie_title);
        // Normalises the cast text: double spaces are removed, a space is added after each colon,
        // and "Stars:" starts a new line. For example, "Director:X  Stars:Y" becomes
        // "Director:XStars:Y", then "Director: XStars: Y", then "Director: X\nStars: Y".
        movie.setCast(movie.getCast().replace("  ", "").replace(":", ": ").replace("Stars:", "\nStars:"));

        similarRecycler = (RecyclerView) findViewById(R.id.recyclerview_similar);
        // The reversed horizontal layout, stackFromEnd, and the list reversal and scroll to the
        // last index in loadSimilarMovies together decide the on-screen order of the similar
        // titles.
        similarAdapter = new MoviesAdapter(getBaseContext(), similarMovies, this, maxSimilar, this);
        LinearLayoutManager manager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, true);
        similarRecycler.setLayoutManager(manager);
        manager.setStackFromEnd(true);
        titleText.setText(movie.getTitle());

        addFavoritesButton = (Button) findViewById(R.id.add_favorites);
        watchLaterButton = (Button) findViewById(R.id.watch_later_but);
        playProgress = (MKLoader) findViewById(R.id.progress_play);
        bigPoster = (ImageView) findViewById(R.id.big_poster);
        trailerLayout = (RelativeLayout) findViewById(R.id.trailer_lin);
        movieLayout = (RelativeLayout) findViewById(R.id.movie_lin);
        imdbText = (TextView) findViewById(R.id.imdb_text);
        totalSeasonsText = (TextView) findViewById(R.id.total_seasons);
        pgRatingText = (TextView) findViewById(R.id.pg_rating);
        infoText = (TextView) findViewById(R.id.info);
        writersText = (TextView) findViewById(R.id.writers);
        directorText = (TextView) findViewById(R.id.director);
        boxOfficeText = (TextView) findViewById(R.id.box_office);
        ratingText = (TextView) findViewById(R.id.rating);
        castText = (TextView) findViewById(R.id.cast);
        qualityText = (TextView) findViewById(R.id.quality);
        productionText = (TextView) findViewById(R.id.prodution);
        plotText = (TextView) findViewById(R.id.plot);

        if(!App.fastPlayerLaunch)
        {
            BribeTra.a("YOUR_BRIBETRA_APP_KEY");
            BribeTra.a_2.a(this);
            BribeTra.Banner.a((BannerView) findViewById(R.id.bannerView));
        }

        Typeface face = Typeface.createFromAsset(getAssets(), "fonts/Raleway-Bold.ttf");
        imdbText.setTypeface(face);
        totalSeasonsText.setTypeface(face);
        infoText.setTypeface(face);
        writersText.setTypeface(face);
        directorText.setTypeface(face);
        boxOfficeText.setTypeface(face);

        try
        {
            ratingText.setTypeface(face);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        castText.setTypeface(face);
        productionText.setTypeface(face);
        plotText.setTypeface(face);

        // Each focus change flips the plot between 6 and 60 lines, so moving D-pad focus onto the
        // plot expands it and moving away collapses it again. moreText is assigned further down,
        // before any focus event can fire.
        plotText.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(View view, boolean hasFocus)
            {
                if(hasFocus)
                {
                    plotExpanded=!plotExpanded;

                    if(plotExpanded)
                    {
                        plotText.setMaxLines(60);
                        moreText.setText("less");
                    }
                    else
                    {
                        plotText.setMaxLines(6);
                        moreText.setText("more");
                    }
                }
                else
                {
                    plotExpanded = !plotExpanded;

                    if(plotExpanded)
                    {
                        plotText.setMaxLines(60);
                        moreText.setText("less");
                    }
                    else
                    {
                        plotText.setMaxLines(6);
                        moreText.setText("more");
                    }
                }
            }
        });

        // This button only adds to the watchlist and is disabled afterwards in both branches;
        // removal is available only from the options menu.
        watchLaterButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                boolean existsInWatchList = App.getInstance().db.isInWatchlist(movie);

                if(!existsInWatchList)
                {
                    App.getInstance().db.addToWatchlist(movie);
                    Snackbar.make(findViewById(R.id.main_view), getString(R.string.added_watchlist_lab), Snackbar.LENGTH_SHORT).show();
                    watchLaterButton.setEnabled(false);
                }
                else
                {
                    watchLaterButton.setEnabled(false);
                }
            }
        });

        addFavoritesButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Toggles the favorite state according to what the database reports, and sets the
                // label to the new state.
                if (!App.getInstance().db.isInFavorites(movie))
                {
                    addFavoritesButton.setText(getString(R.string.favorited_label));
                    App.getInstance().db.addFavorite(movie);
                    Snackbar.make(findViewById(R.id.main_view), getString(R.string.added_fav_label), Snackbar.LENGTH_SHORT).show();
                }
                else
                {
                    addFavoritesButton.setText(getString(R.string.add_fav_label));
                    App.getInstance().db.removeFavorite(movie);
                    Snackbar.make(findViewById(R.id.main_view), getString(R.string.removed_fav_label), Snackbar.LENGTH_SHORT).show();
                }
            }
        });

        moreText = (TextView) findViewById(R.id.more_text);
        favButton = (ImageButton) findViewById(R.id.fav);

        titleButtonText = (TextView) findViewById(R.id.movie_title_button);
        // Gives the play area the initial focus, so D-pad navigation starts there.
        movieLayout.requestFocus();

        // The page is loaded only on a fresh start, because a restore already has its sources.
        // Each ">>" in the stored URL is turned back into a "#" before loading.
        if(savedInstanceState == null)
        initWebView(movie.getUrl().replace(">>", "#"));

        moreText.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Same expand and collapse toggle as the focus listener: 60 lines with a "less"
                // label, or 6 lines with a "more" label.
                plotExpanded = !plotExpanded;

                if(plotExpanded)
                {
                    plotText.setMaxLines(60);
                    moreText.setText("less");
                }
                else
                {
                    plotText.setMaxLines(6);
                    moreText.setText("more");
                }
            }
        });

        plotText.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                plotExpanded = !plotExpanded;

                if(plotExpanded)
                {
                    plotText.setMaxLines(60);
                    moreText.setText("less");
                }
                else
                {
                    plotText.setMaxLines(6);
                    moreText.setText("more");
                }
            }
        });

        posterSmall = (ImageView) findViewById(R.id.image_small);

        try
        {
            // Turns a rating such as "IMDb 7.5" into "IMDb: 7.5"; a null rating throws, and the
            // exception is caught here.
            ratingText.setText(movie.getRating().trim().replace("IMDb", "IMDb:"));
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        Picasso.with(this).load(movie.getImageUrl()).fit().placeholder(R.drawable.no_cover).centerCrop().into(posterSmall);
        // Subtitles are searched only on a fresh start (the argument is true), so a rotation does
        // not repeat the search; the trailer id is fetched on every create.
        loadOmdbData(savedInstanceState == null);
        fetchTrailer();

        trailerLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // The play area is disabled for 2000 ms, so a second press landing on it right
                // after the trailer tap is ignored.
                movieLayout.setEnabled(false);

                new Handler().postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        movieLayout.setEnabled(true);
                    }
                }, 2000);

                playTrailer();
            }
        });

        movieLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // With parental control on in the preferences, a movie flagged by isNsfk only
                // shows a toast and opens nothing.
                if(movie.isNsfk() && App.getInstance().prefs.getBoolean("parental_control", false))
                {
                    Toast.makeText(getBaseContext(), getString(R.string.parental_control_active_content_resctr_lab), Toast.LENGTH_LONG).show();
                }
                else
                {
                    // The play area is disabled for 2000 ms to absorb repeated presses. When no
                    // source has arrived yet, the tap opens nothing.
                    watchLaterButton.setEnabled(false);
                    movieLayout.setEnabled(false);

                    new Handler().postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            movieLayout.setEnabled(true);
                        }
                    }, (2000));

                    if(sources.size() > 0)
                    {
                        showSourcesDialog();
                    }
                }
            }
        });

        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getResources().getString(R.string.admob_intersticial_ad));
        // Each closed interstitial immediately requests the next one, so onResume can find a
        // loaded ad.
        interstitialAd.setAdListener(new AdListener()
        {
            @Override
            public void onAdClosed()
            {
                loadInterstitialAd();
            }
        });

        loadInterstitialAd();

        // Synchronises the button label and menu icons with the database 500 ms after creation.
        // The menu may not exist yet, in which case only the button label is updated.
        new Handler().postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    if(App.getInstance().db.isInFavorites(movie))
                    {
                        addFavoritesButton.setText(getString(R.string.favorited_label));

                        if(optionsMenu != null)
                        optionsMenu.findItem(R.id.action_fav).setIcon(R.drawable.ic_action_favorite);
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }

                try
                {
                    if(App.getInstance().db.isInWatchlist(movie))
                    {
                        watchLaterButton.setEnabled(false);

                        if(optionsMenu != null)
                        optionsMenu.findItem(R.id.action_watch).setIcon(R.drawable.ic_action_watch_later);
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }, 500);

        // A 60-second check: if any source has arrived by then the play area is shown; otherwise
        // the spinner is hidden and a dialog says loading takes too long.
        new Handler().postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                if(sources.size() > 0)
                {
                    movieLayout.setVisibility(View.VISIBLE);
                }
                else
                {
                    try
                    {
                        String[] names =  new String[]{"Holy Crap!!!", "Holy Cow!!!", "Crapppp!!!", "Ooppsss!!!", "Sweet Zombie Jesus!!!", "Oh My Pants!!!", "Sweet Whorish Mother of Christ!!!", "Chit Pomme Frites!!!", "Jumpin' Jesus Jones!!!", "Sweet Lemony Lincoln!!!", "Holy Chit!!!"};
                        Random generator = new Random();
                        int i = generator.nextInt(names.length);
                        if ((i > names.length)) i = names.length - 1;
                        playProgress.setVisibility(View.GONE);
                        final AlertDialog adb = new AlertDialog.Builder(MovieDetailFMovies.this).create();
                        adb.setTitle("Opps");
                        adb.setIcon(R.drawable.ic_action_sentiment_very_dissatisfied);
                        adb.setMessage(getString(R.string.taking_too_long_mess));
                        adb.setButton(DialogInterface.BUTTON_NEUTRAL, "GO IT", new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int which)
                            {
                                dialog.dismiss();
                            }
                        });
                        try
                        {
                            adb.show();
                        }
                        catch (Exception e)
                        {
                        e.printStackTrace();
                        }
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            }
        }, 60000);

        // Restore path: rdDone hides the sources dialog's loading header, the play area is shown
        // at once, and the saved list is appended. A missing "sources" entry makes addAll throw,
        // which is caught here.
        if(savedInstanceState != null)
        {
            rdDone = true;
            playProgress.setVisibility(View.GONE);
            movieLayout.setVisibility(View.VISIBLE);

            try
            {
                ArrayList<VideoSource> vsources = savedInstanceState.getParcelableArrayList("sources");
                sources.addAll(vsources);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Requests a new interstitial unless fast player launch is on.
     */
    private void loadInterstitialAd()
    {
        if(!App.fastPlayerLaunch)
        {
            AdRequest adRequest = new AdRequest.Builder().build();

            interstitialAd.loadAd(adRequest);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.movie_detail_menu, menu);

        // Stored for the delayed favorite and watchlist icon update in onCreate, which checks it
        // for null because the menu may not be created yet.
        optionsMenu = menu;

        try
        {
            // cast button registered
            CastButtonFactory.setUpMediaRouteButton(getApplicationContext(), menu, R.id.media_route_menu_item);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return true;
    }

    /**
     * Looks up OMDb by title and fills the text views, starting the similar-titles request and the
     * stream probe once an IMDb id is known. The flag limits the subtitle search to the first
     * load.
     */
    void loadOmdbData(final boolean loadSubtitles)
    {
        ArrayList<String> res = new ArrayList<>();

        String title = movie.getTitle();
        String year = movie.year;

        // Only a four-character year is sent: "2010" is kept, while "2010–2014" or an empty year
        // becomes "".
        if (year.length() != 4)
            year = "";

        String url;

        // Series are searched by title alone, without year or tomatoes, and the title is kept in
        // titleSearchQuery for the subtitle search.
        if (movie.isSeries())
        {
            String formattedTitle = movie.getTitle();
            url = "http://www.omdbapi.com/?t=" + Uri.encode(formattedTitle).replace("%20", "+") + "&plot=short&r=json&apikey=YOUR_OMDB_API_KEY";
            titleSearchQuery = formattedTitle;
            isTitleSearch = true;
        }
        else
        {
            url = "http://www.omdbapi.com/?t=" + Uri.encode(title).replace("%20", "+") + "&y=" + year + "&plot=short&r=json&tomatoes=true&apikey=YOUR_OMDB_API_KEY";
        }

        com.android.volley.toolbox.JsonObjectRequest omdbRequest = new com.android.volley.toolbox.JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>()
        {
            @Override
            public void onResponse(JSONObject response)
            {
                // A serialised response shorter than 100 characters is treated as "no match", and
                // the plot, cast and poster the movie already carries are shown instead.
                if (response.toString().length() < 100)
                {
                    try
                    {
                        plotText.setText(movie.getPlot());
                        castText.setText(movie.getCast());

                        try
                        {
                            Picasso.with(MovieDetailFMovies.this).load(movie.getImageUrl()).fit().centerCrop().into(bigPoster);
                        }
                        catch (OutOfMemoryError e)
                        {
                            e.printStackTrace();
                        }
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
                else
                {
                    try
                    {
                        String plot = "";

                        try
                        {
                            plot = response.getString("Plot");
                        }
                        catch (JSONException e2)
                        {
                            e2.printStackTrace();
                            plotText.setText(movie.getPlot());
                        }

                        String cast = "";

                        try
                        {
                            cast = response.getString("Actors");
                        }
                        catch (JSONException e2)
                        {
                            e2.printStackTrace();
                            castText.setText(movie.getCast());
                        }

                        // These keys have no fallback: if any is missing, getString throws and
                        // control jumps to the JSONException catch below, skipping the remaining
                        // view updates. The subtitle search after that catch still runs.
                        String year = response.getString("Released");
                        String runtime = response.getString("Runtime");
                        String genre = response.getString("Genre");
                        String rated = response.getString("Rated");
                        String director = response.getString("Director");
                        String writer = response.getString("Writer");
                        String poster = response.getString("Poster");
                        String imdbID = response.getString("imdbID");

                        try
                        {
                            String imdbRating = response.getString("imdbRating");
                            // The rating is shown with a trailing " | " separator; a missing
                            // rating shows "N/A" instead.
                            imdbText.setText(imdbRating + " | ");
                        }
                        catch (JSONException e2)
                        {
                            e2.printStackTrace();
                            imdbText.setText("N/A");
                        }

                        imdbId = imdbID;

                        // The similar-titles request and the stream probe both need a non-empty
                        // IMDb id; the probe also requires App.imdbStreamActive to be 1.
                        if (imdbID != null && imdbID.length() > 0)
                        {
                            loadSimilarMovies(imdbID);

                            if (App.getInstance().imdbStreamActive == 1)
                            {
                                try
                                {
                                    final String videoUrl = "http://stream.gomo.to/home/movies/" + imdbId + "_hd.mp4";
                                    // isUrlReachable runs in doInBackground, off the main thread;
                                    // onPostExecute runs on the main thread, where a reachable URL
                                    // is inserted at the front of the list and the play area is
                                    // shown.
                                    new AsyncTask<Boolean, Void, Boolean>()
                                    {
                                        @Override
                                        protected Boolean doInBackground(Boolean... params)
                                        {
                                            return checkUrl(params);
                                        }

                                        @Override
                                        protected void onPostExecute(Boolean aBoolean)
                                        {
                                            handleResult(aBoolean);
                                        }

                                        protected Boolean checkUrl(Boolean... params)
                                        {
                                            return App.getInstance().isUrlReachable(videoUrl);
                                        }

                                        protected void handleResult(Boolean isReachable)
                                        {
                                            super.onPostExecute(isReachable);

                                            if (isReachable)
                                            {
                                                VideoSource gomoSource = new VideoSource();
                                                gomoSource.url = videoUrl;
                                                gomoSource.label = "HDSTREAM - [FCDN]";
                                                sources.add(0, gomoSource);
                                                playProgress.setVisibility(View.GONE);
                                                movieLayout.setVisibility(View.VISIBLE);
                                            }
                                        }

                                    }.execute();
                                }
                                catch (Exception e)
                                {
                                    e.printStackTrace();
                                }
                            }
                        }

                        // A 600-pixel-high poster link keyed by the IMDb id; loaded below into the
                        // large poster, and reused at play time.
                        bigPosterUrl = "http://img.omdbapi.com/?i=" + imdbID + "&apikey=YOUR_OMDB_API_KEY&h=600";
                        String production = null, boxOffice = null;

                        // For series, a missing totalSeasons hides its text view, and production
                        // and box office are set to "N/A". For movies, those two fall back to
                        // "N/A" only when either key is missing.
                        if (movie.isSeries())
                        {
                            try
                            {
                                String totalSeasons = response.getString("totalSeasons");
                                totalSeasonsText.setText("Total Seasons: " + totalSeasons);
                            }
                            catch (JSONException e2)
                            {
                                e2.printStackTrace();
                                totalSeasonsText.setVisibility(View.GONE);
                            }

                            production = "N/A";
                            boxOffice = "N/A";
                        }
                        else
                        {
                            try
                            {
                                production = response.getString("Production");
                                boxOffice = response.getString("BoxOffice");
                            }
                            catch (JSONException e2)
                            {
                                e2.printStackTrace();
                                production = "N/A";
                                boxOffice = "N/A";
                            }
                        }

                        // Portrait shows four labelled lines. Landscape uses a compact line and
                        // takes the last word of the release date, so "16 Jul 2010" becomes
                        // "2010".
                        if (!isLandscape)
                        {
                            String infoTextStr = "Release date: " + year + "\nDuration: " + runtime + "\nGenre: " + genre + "\nRated: " + rated;
                            infoText.setText(infoTextStr);
                        }
                        else
                        {
                            try
                            {
                                if (year != null && year.length() > 5 && year.contains(" "))
                                {
                                    year = year.split(" ")[year.split(" ").length - 1];
                                }
                            }
                            catch (Exception e)
                            {
                                e.printStackTrace();
                            }

                            String infoTextStr = year + " | " + runtime + " | " + genre + "  ";
                            infoText.setText(infoTextStr);
                            pgRatingText.setText(rated);
                        }

                        // Stores the id on the movie, so the player intent's "imdbID" extra
                        // carries it.
                        movie.setImdbId(imdbID);
                        productionText.setText(production);
                        directorText.setText(director);
                        writersText.setText(writer);
                        boxOfficeText.setText(boxOffice);
                        plotText.setText(plot);
                        castText.setText(cast);

                        try
                        {
                            // OutOfMemoryError is caught, so a large poster that cannot be decoded
                            // does not crash the screen.
                            Picasso.with(MovieDetailFMovies.this).load(bigPosterUrl).fit().centerCrop().into(bigPoster);
                        }
                        catch (OutOfMemoryError e)
                        {
                            e.printStackTrace();
                        }
                    }
                    catch (JSONException e1)
                    {
                        e1.printStackTrace();
                    }

                    // The captions preference defaults to on. The search uses the IMDb id when one
                    // longer than 2 characters was found, and titleSearchQuery otherwise; series
                    // never search here.
                    if (App.getInstance().prefs.getBoolean("captions", true))
                    {
                        if (!movie.isSeries() && loadSubtitles)
                        {
                            if (imdbId != null && imdbId.length() > 2)
                            {
                                App.getInstance().searchMovieSubtitles(movie, imdbId, movie.getTitle());
                            }
                            else
                            {
                                App.getInstance().searchMovieSubtitles(movie, titleSearchQuery, movie.getTitle());
                            }
                        }
                    }
                }
            }
        }, new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                // On a network or parse error, the same fallback as a short response is shown.
                try
                {
                    plotText.setText(movie.getPlot());
                    castText.setText(movie.getCast());

                    try
                    {
                        Picasso.with(MovieDetailFMovies.this).load(movie.getImageUrl()).fit().centerCrop().into(bigPoster);
                    }
                    catch (OutOfMemoryError e)
                    {
                        e.printStackTrace();
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        });

        // Uses App.timeoutMs per attempt, one retry and a backoff multiplier of 1.0; the request
        // is queued under the "MOVIES_SEARCH" tag.
        omdbRequest.setRetryPolicy(new DefaultRetryPolicy(App.timeoutMs, 1, 1.0f));
        App.getInstance().addToRequestQueue(omdbRequest, "MOVIES_SEARCH");
    }

    @Override
    public void onBackPressed()
    {
        try
        {
            // The Crosswalk view's cache is cleared and the view destroyed before leaving. Nulling
            // the field makes later event handlers and the resource client skip it through their
            // null checks.
            if(webView != null)
            {
                webView.clearCache(true);
                webView.onDestroy();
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
    protected void onDestroy()
    {
        // The isRegistered check matters because onCreate can return before it registers, when the
        // layout fails to inflate.
        if (EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    void playTrailer()
    {
        // Without a trailer id, for example when fetchTrailer failed or has not answered yet, a
        // tap does nothing.
        if(trailerId == null || trailerId.length() == 0) return;

        try
        {
            Intent intent = new Intent(this, YouTubePlayerActivity.class);
            intent.putExtra("id", trailerId);
            startActivity(intent);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            Snackbar.make(findViewById(R.id.activity_player), getString(R.string.cannot_be_played_on_device_yt_lab), Snackbar.LENGTH_SHORT).show();
        }
    }

    void fetchTrailer()
    {
        // Queries the app's trailer endpoint with the title plus "trailer": "Up" becomes
        // "Up+trailer". The trimmed response body is taken as the trailer id, and errors leave it
        // empty.
        String url = App.apiBaseUrl2 + "/tools/get_trailer.php?q=" + Uri.encode(movie.getTitle()).replace("%20", "+") + "+trailer";
        StringRequest strReq = new StringRequest(Request.Method.GET, url, new Response.Listener<String>()
        {
            @Override
            public void onResponse(String response)
            {
                try
                {
                    trailerId = response.trim();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }

        }, new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error)
            {
            }
        });

        App.getInstance().addToRequestQueue(strReq, "MOVIES_SEARCH");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case android.R.id.home:
                finish();
                break;

            // Toggles the watchlist from the database state and switches the icon to match; unlike
            // the on-screen button, this action can also remove.
            case R.id.action_watch:
                if (App.getInstance().db.isInWatchlist(movie))
                {
                    item.setIcon(R.drawable.ic_action_history);
                    App.getInstance().db.removeFromWatchlist(movie);
                    Snackbar.make(findViewById(R.id.main_view), R.string.removed_from_watchlist_label, Snackbar.LENGTH_SHORT).show();
                }
                else
                {
                    item.setIcon(R.drawable.ic_action_watch_later);
                    App.getInstance().db.addToWatchlist(movie);
                    Snackbar.make(findViewById(R.id.main_view), getString(R.string.added_watchlist_lab), Snackbar.LENGTH_SHORT).show();
                }
                break;

            case R.id.action_fav:
                if (App.getInstance().db.isInFavorites(movie))
                {
                    item.setIcon(R.drawable.love);
                    App.getInstance().db.removeFavorite(movie);
                    Snackbar.make(findViewById(R.id.main_view), getString(R.string.removed_fav_label), Snackbar.LENGTH_SHORT).show();
                }
                else
                {
                    item.setIcon(R.drawable.ic_action_favorite);
                    App.getInstance().db.addFavorite(movie);
                    Snackbar.make(findViewById(R.id.main_view), getString(R.string.added_fav_label), Snackbar.LENGTH_SHORT).show();
                }
                break;

            case R.id.action_imdb:
                // Same id check as the IMDb button, but the link always opens in an external
                // browser, with no television branch.
                if(imdbId != null && imdbId.length() > 2)
                {
                    String url = "http://www.imdb.com/title/" + imdbId;
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(i);
                }
                else
                {
                    String url = "http://m.imdb.com/find?ref_=nv_sr_fn&s=all&q=" + Uri.encode(movie.getTitle()).replace("%20", "+");
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(i);
                }
                break;

            default:
                return super.onOptionsItemSelected(item);
        }

        return true;
    }

    // greenrobot custom event bus receiver method
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(RESULT_PLAYER_EVENT event)
    {
        // SUCCESS shows the play area, hides the spinner and loads the foo_lnk string resource
        // into the web view. A web view already destroyed by the back key throws here, and the
        // exception is caught.
        if (event == RESULT_PLAYER_EVENT.SUCCESS)
        {
            playerReady = true;
            movieLayout.setVisibility(View.VISIBLE);
            playProgress.setVisibility(View.GONE);

            try
            {
                webView.loadUrl(getString(R.string.foo_lnk));
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        else
        {
            // For ERROR, the same page is loaded only when sources exist and the view is still
            // alive; otherwise the spinner is hidden.
            if (sources.size() > 0)
            {
                if(webView != null)
                webView.loadUrl(getString(R.string.foo_lnk));
            }
            else
            {
                playProgress.setVisibility(View.GONE);
            }
        }
    }

    void initWebView(String url)
    {
        // JavaScript stays on because the resource client evaluates a script in the loaded page;
        // file-URL access is turned off. The client is attached before loadUrl, so the first
        // document load is seen.
        webView = (XWalkView) findViewById(R.id.webview);
        webView.getSettings().setAllowFileAccessFromFileURLs(false);
        webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
        webView.getSettings().setAllowContentAccess(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(false);
        webView.setResourceClient(new LinkServerResourceClient(webView));

        if (webView != null)
        {
            webView.loadUrl(url);
        }
    }

    @Override
    protected void onResume()
    {
        // Draws a number in [0, App.maxDownloads); the value 1 shows a loaded interstitial, so
        // with maxDownloads of 10 roughly one resume in ten shows one. Random.nextInt throws if
        // the bound is not positive.
        int R = new Random().nextInt(App.maxDownloads);

        if (interstitialAd != null)
        {
            if (interstitialAd.isLoaded())
            {
                if (R == 1 && !App.fastPlayerLaunch)
                {
                    interstitialAd.show();
                }
            }
            else
            {
                loadInterstitialAd();
            }
        }

        // A pending App.adsShown flag shows the ad on any other draw and is then cleared. The R !=
        // 1 test keeps one resume from showing two ads.
        if (App.adsShown && R != 1 && interstitialAd != null && interstitialAd.isLoaded() && !App.fastPlayerLaunch)
        {
            interstitialAd.show();
            App.adsShown = false;
        }

        super.onResume();
    }

    /**
     * Shown when the Crosswalk layout cannot be inflated. Every button finishes the activity,
     * because onCreate returned without setting up any view; two of them first open an external
     * page to get the runtime.
     */
    void showCrosswalkMissingDialog()
    {
        final AlertDialog adb = new AlertDialog.Builder(this).create();
        adb.setTitle(getString(R.string.crosswalk_runtime_missing_mess));
        adb.setMessage(getString(R.string.it_seems_like_crosswalk_mess));
        adb.setButton(DialogInterface.BUTTON_NEUTRAL, getString(R.string.cancel_label), new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
                finish();
            }
        });

        adb.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.from_gooogle_play_label), new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=org.xwalk.core"));
                startActivity(intent);
                finish();
            }
        });

        adb.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.from_other_source_label), new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("http://www.apkmonk.com/app/org.xwalk.core/"));
                startActivity(intent);
                finish();
            }
        });

        try
        {
            adb.show();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    void loadSimilarMovies(String imdbID)
    {
        // Requests TMDB's similar titles using the IMDb id as the movie key, page 1 in English.
        String url = "https://api.themoviedb.org/3/movie/" + imdbID + "/similar?api_key=" + App.tmdbApiKey + "&language=en-US&page=1";
        com.android.volley.toolbox.JsonObjectRequest jsonReq = new com.android.volley.toolbox.JsonObjectRequest(com.android.volley.Request.Method.GET, url, null, new Response.Listener<JSONObject>()
        {
            @Override
            public void onResponse(JSONObject response)
            {
                try
                {
                    JSONArray jsonArray = response.getJSONArray("results");
                    for (int i = 0; i < jsonArray.length(); i++)
                    {
                        JSONObject object = jsonArray.getJSONObject(i);
                        Movie movie = new Movie();
                        movie.setTitle(object.getString("title"));
                        // The poster is built from App.baseUrl, the "w185" size and poster_path.
                        movie.setImageUrl(App.baseUrl + "w185" + object.getString("poster_path"));
                        String date = object.getString("release_date");

                        try
                        {
                            // Keeps only the year part of the release date: "2010-07-16" becomes
                            // "2010", and an empty date stays "".
                            date = date.split("-")[0];
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                            date = object.getString("release_date");
                        }

                        movie.year = date;
                        // Results are appended to the list the adapter already holds.
                        similarMovies.add(movie);
                    }

                    if (similarMovies.size() > 0)
                    {

                        // Reversal plus the reversed layout and the scroll to the last index
                        // control which end of the row shows the first TMDB result.
                        Collections.reverse(similarMovies);
                        similarRecycler.addItemDecoration(new SpacingItemDecoration(10));
                        similarRecycler.setAdapter(similarAdapter);
                        similarAdapter.notifyDataSetChanged();
                        similarRecycler.scrollToPosition(similarMovies.size() - 1);
                        similarRecycler.setVisibility(View.VISIBLE);
                    }
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error)
            {

            }
        });

        App.getInstance().addToRequestQueue(jsonReq, "TMDBAPIREQ");
    }

    // greenrobot custom event bus receiver method
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(VideoSourcesEvent event)
    {
        if (event.sources.size() > 0)
        {
        }
        // Each source is inserted at index 0, so a batch [A, B] ends up at the front of the list
        // as B, A.
        for (VideoSource v : event.sources)
        {
            sources.add(0, v);
        }

        // Real-Debrid unrestricting happens here only for a batch of exactly one source on a
        // debrid host.
        if (event.sources.size() == 1 && App.getInstance().isDebridHost(event.sources.get(0).url))
        {
            unrestrictRealDebrid(event.sources.get(0).url);
        }

        // The play area is revealed 5 seconds after each batch, even for an empty one.
        new Handler().postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                movieLayout.setVisibility(View.VISIBLE);
                playProgress.setVisibility(View.GONE);
            }
        }, 5000);

        try
        {
            // sourcesAdapter is null until the sources dialog has been opened once, so the
            // exception thrown before that is caught here.
            sourcesAdapter.notifyDataSetChanged();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    // greenrobot custom event bus receiver method
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(VideoSource videoSource)
    {
        // Duplicate detection relies on VideoSource.equals; a single source, unlike a batch, is
        // shown right away.
        if (!sources.contains(videoSource))
            sources.add(0, videoSource);

        if (App.getInstance().isDebridHost(videoSource.url))
        {
            unrestrictRealDebrid(videoSource.url);
        }

        if (movieLayout.getVisibility() != View.VISIBLE)
        {
            movieLayout.setVisibility(View.VISIBLE);
            playProgress.setVisibility(View.GONE);
        }

        try
        {
            sourcesAdapter.notifyDataSetChanged();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    void unrestrictRealDebrid(final String videoLink)
    {
        // Does nothing unless the Real-Debrid sign-in flag is set in the preferences.
        if (App.getInstance().prefs.getBoolean("rd_signed_in", false) == false)
            return;

        StringRequest request = new StringRequest(Request.Method.POST, "https://api.real-debrid.com/rest/1.0/unrestrict/link", new Response.Listener<String>()
        {
            @Override
            public void onResponse(String response)
            {
                JSONObject jsonObject = null;

                try
                {
                    // If parsing fails, jsonObject stays null and the next block throws; that
                    // exception is caught by the outer catch, which drops the response.
                    jsonObject = new JSONObject(response);
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }

                try
                {
                    String fileSize = jsonObject.getString("filesize");
                    String downloadLink = jsonObject.getString("download");
                    String fileName = jsonObject.getString("filename");

                    // Only streamable links become sources. Quality is guessed from the size, so
                    // 900000000 bytes gives "720p" and 2000000000 gives "1080p"; a "720p" or
                    // "1080p" token in the file name overrides the guess.
                    if (jsonObject.getInt("streamable") == 1)
                    {
                        String quality = Long.parseLong(fileSize) < 1500000000 ? "720p" : "1080p";

                        try
                        {
                            if (fileName.contains("720p"))
                                quality = "720p";

                            if (fileName.contains("1080p"))
                                quality = "1080p";
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }

                        VideoSource v = new VideoSource();
                        String host = jsonObject.getString("host");

                        try
                        {
                            if (host.contains("."))
                            {
                                // Keeps the first label of the host name in upper case, so
                                // "example.com" becomes "EXAMPLE".
                                host = host.split("\\.")[0].toUpperCase();
                            }
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }

                        // A size longer than 3 characters adds the formatted size and host to the
                        // label, as in "720p[size][EXAMPLE][RDebrid]"; shorter sizes give just
                        // "720p - [RDebrid]".
                        if (fileSize.length() > 3)
                            v.label = quality+"["+ App.formatFileSize(Long.parseLong(fileSize)) +"]["+host.toUpperCase()+"]" + "[RDebrid]";
                        else
                            v.label = quality+" - [RDebrid]";

                        // The new source is flagged debrid, points at the download link and goes
                        // to the front of the list.
                        v.debrid = true;
                        v.url = downloadLink;
                        sources.add(0, v);

                        try
                        {
                            sourcesAdapter.notifyDataSetChanged();
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error)
            {

            }
        })
        {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError
            {
                Map<String, String> params = new HashMap<String, String>();
                // Sends the stored access token as a Bearer header; with no token the header is
                // just "Bearer ".
                params.put("Authorization", "Bearer " + App.getInstance().prefs.getString("rd_access_token", ""));
                return params;
            }

            @Override
            public Map<String, String> getParams() throws AuthFailureError
            {
                // The link being unrestricted is sent as the "link" form field of the POST.
                Map<String, String> map = new HashMap<String, String>();
                map.put("link", videoLink);
                return map;
            }
        };

        // The request is tagged with the link itself in the request queue.
        App.getInstance().addToRequestQueue(request, videoLink);
    }

    void initRdView()
    {
        // A fresh view and adapter are built each time the dialog opens, both over the same shared
        // sources list, with rdLimit passed to the adapter.
        rdLoadingView = getLayoutInflater().inflate(R.layout.fragment_real_devrid_loading, null);
        rdRecyclerView = (RecyclerView) rdLoadingView.findViewById(R.id.recyclerview);
        stopButton = (ImageButton) rdLoadingView.findViewById(R.id.stop_button);
        rdViewHeader = (LinearLayout) rdLoadingView.findViewById(R.id.rd_view_header);
        sourcesAdapter = new VideoSourceAdapter(this, sources, rdLimit);
        rdRecyclerView.setAdapter(sourcesAdapter);
        rdRecyclerView.setLayoutManager(new LinearLayoutManager(this));

        stopButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                try
                {
                    rdViewHeader.setVisibility(View.GONE);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }

                // Stop hides the loading header and broadcasts STOP_LOADING_RD to whichever
                // subscriber loads Real-Debrid sources.
                SystemEvent systemEvent = new SystemEvent();
                systemEvent.action = SystemEvent.ACTION.STOP_LOADING_RD;
                EventBus.getDefault().post(systemEvent);
            }
        });
    }

    public View rdLoadingView;
    /**
     * Set by a DONE_LOADING_RD event or by a restore; when true, a newly opened dialog hides its
     * loading header.
     */
    public boolean rdDone = false;
    /**
     * Passed to VideoSourceAdapter as its third constructor argument.
     */
    int rdLimit = 15;

    void showSourcesDialog()
    {
        if(sources.size() == 0)
            return;

        // The first opening with at least one source records the movie in the app history.
        if(sources.size() > 0 && !historyRecorded)
        {
            App.noteMovie(movie);
            historyRecorded = true;
        }

        initRdView();

        if(rdDone)
        {
            try
            {
                rdViewHeader.setVisibility(View.GONE);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        final AlertDialog adb = new AlertDialog.Builder(this).create();
        adb.setTitle("Sources");
        adb.setIcon(R.drawable.ic_action_icons8_menu_100);
        adb.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.download_label), new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                // Download requires a source chosen first by a long click in the list.
                boolean isReady = (selectedSource != null);

                if (!isReady)
                {
                    Toast.makeText(getBaseContext(), getString(R.string.please_select_res_label), Toast.LENGTH_LONG).show();
                    return;
                }

                final String url = selectedSource.url;

                // HLS playlists, detected by ".m3u8" in the URL, are refused for download.
                if(url.contains(".m3u8"))
                {
                    Toast.makeText(getBaseContext(), getString(R.string.hls_not_downloadable), Toast.LENGTH_SHORT).show();
                }
                else
                {
                    // Without storage permission, read and write permissions are requested with
                    // code 200 and nothing is downloaded; the user has to press Download again
                    // after granting.
                    if (ContextCompat.checkSelfPermission(MovieDetailFMovies.this, android.Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED)
                    {
                        int REQUEST_CODE = 200;
                        String[] PERMISSIONS = {android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE};
                        ActivityCompat.requestPermissions(MovieDetailFMovies.this, PERMISSIONS, REQUEST_CODE);
                  }
                    else
                    {
                        String downloadUrl = url;

                        if (downloadUrl.trim().startsWith("//"))
                        {
                            downloadUrl = "http:" + downloadUrl;
                        }

                        dialog.dismiss();

                        // openload, oload etc... link processing
                        if (downloadUrl.contains("openload.") || (downloadUrl.contains("oload.") && !App.getInstance().isPlayableUrl(downloadUrl)))
                        {
                            App.getInstance().startDownload(MovieDetailFMovies.this, downloadUrl, movie.getTitle(), movie.getImageUrl());
                        }
                        else
                        {
                            if(App.getInstance().isSupportedHost(downloadUrl))
                            {
                                App.getInstance().startDownloadAlt(MovieDetailFMovies.this, downloadUrl, movie.getTitle(), movie.getImageUrl());
                            }
                            else
                            {
                                try
                                {
                                    App.getInstance().downloadMovie(MovieDetailFMovies.this, Uri.parse(downloadUrl), movie.getTitle(), movie.getImageUrl());
                                }
                                catch (Exception e)
                                {
                                    e.printStackTrace();
                                }
                                dialog.dismiss();
                            }
                        }
                    }
                }
            }
        });

        adb.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.play_label), new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                boolean isReady = (selectedSource != null);

                if (!isReady)
                {
                    Toast.makeText(getBaseContext(), getString(R.string.please_select_res_label), Toast.LENGTH_LONG).show();
                }
                else
                {
                    // Play does the same as a short click in playSource, but for the long-click
                    // selection.
                    final String url = selectedSource.url;

                    try
                    {
                        if (bigPosterUrl != null && bigPosterUrl.length() > 10)
                            movie.setImageUrl(bigPosterUrl);

                        App.getInstance().db.addToWatchlist(movie);
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }

                    String formattedUrl = url;

                    if (formattedUrl.trim().startsWith("//"))
                    {
                        formattedUrl = "http:" + formattedUrl;
                    }

                    if (App.getInstance().prefs.getBoolean("change_player", false) && !App.getInstance().isSupportedHost(formattedUrl))
                    {
                        App.getInstance().playInExternalPlayer(MovieDetailFMovies.this, formattedUrl);
                    }
                    else
                    {
                        Bundle bundle = new Bundle();
                        // The full source list and the selected index travel to the player, which
                        // can then offer the other sources.
                        bundle.putParcelableArrayList("sources", sources);
                        Intent intent2 = new Intent(MovieDetailFMovies.this, PlayerActivity.class);
                        intent2.putExtra("url", formattedUrl);
                        intent2.putExtra("title", movie.getTitle());
                        intent2.putExtra("cap", captionUrl);
                        intent2.putExtra("img_url", movie.getImageUrl());
                        intent2.putExtra("index", sources.indexOf(selectedSource));
                        intent2.putExtra("movie", movie);
                        intent2.putExtra("episode_number", 1);
                        intent2.putExtra("imdbID", movie.getImdbId());
                        intent2.putExtra("title_simple", movie.getTitle());
                        intent2.putExtra("movie_url", movie.getUrl());
                        intent2.putExtra("BIG_POSTER_URL", bigPosterUrl);
                        intent2.putExtra("uris", bundle);
                        startActivity(intent2);
                    }
                    dialog.dismiss();
                }
            }
        });

        try
        {
            // The inflated list becomes the dialog body before show; a failure to show is caught.
            adb.setView(rdLoadingView);

            try
            {
                adb.show();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        new Handler().postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                // Delayed 500 ms so the list is laid out before scrolling.
                rdRecyclerView.scrollToPosition(scrollPosition);
            }
        }, 500);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(SystemEvent systemEvent)
    {
        // Marks Real-Debrid loading as done and hides the dialog header; before the first dialog
        // opens that header is null, and the exception is caught.
        if (systemEvent.action == SystemEvent.ACTION.DONE_LOADING_RD)
        {
            rdDone = true;
            try
            {
                rdViewHeader.setVisibility(View.GONE);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    boolean unusedFlagA, unusedFlagC, captionsShown, scriptsParsed;
    ArrayList<String> serverLinks = new ArrayList<>();

    public void playSource(VideoSource videoSource, boolean isLongClick)
    {
        // A long click only selects the source for the dialog buttons; a short click saves the
        // movie to the watchlist and plays at once.
        if(isLongClick)
        {
            selectedSource = videoSource;
        }
        else
        {
            final String url = videoSource.url;

            try
            {
                if (bigPosterUrl != null && bigPosterUrl.length() > 10)
                    movie.setImageUrl(bigPosterUrl);

                App.getInstance().db.addToWatchlist(movie);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

            String formattedUrl = url;

            if (formattedUrl.trim().startsWith("//"))
            {
                formattedUrl = "http:" + formattedUrl;
            }

            // With the change_player preference on, URLs on hosts that isSupportedHost rejects
            // open in an external player; all others go to PlayerActivity.
            if (App.getInstance().prefs.getBoolean("change_player", false) && !App.getInstance().isSupportedHost(formattedUrl))
            {
                App.getInstance().playInExternalPlayer(this, formattedUrl);
            }
            else
            {
                Bundle bundle = new Bundle();
                bundle.putParcelableArrayList("sources", sources);
                Intent intent2 = new Intent(this, PlayerActivity.class);
                intent2.putExtra("url", formattedUrl);
                intent2.putExtra("title", movie.getTitle());
                intent2.putExtra("cap", captionUrl);
                intent2.putExtra("img_url", movie.getImageUrl());
                intent2.putExtra("index", sources.indexOf(videoSource));
                intent2.putExtra("movie", movie);
                intent2.putExtra("episode_number", 1);
                intent2.putExtra("imdbID", movie.getImdbId());
                intent2.putExtra("title_simple", movie.getTitle());
                intent2.putExtra("movie_url", movie.getUrl());
                intent2.putExtra("BIG_POSTER_URL", bigPosterUrl);
                intent2.putExtra("uris", bundle);
                startActivity(intent2);
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // preserving sources
        outState.putParcelableArrayList("sources", sources);
    }

    /**
     * Scans the loaded page's script tags for quoted links and turns them into sources. Each
     * initWebView call creates a new client with empty link and extra-source lists.
     */
    class LinkServerResourceClient extends XWalkResourceClient
    {
        public LinkServerResourceClient(XWalkView view)
        {
            super(view);
        }

        boolean loaded = false;

        @Override
        public void onLoadStarted(XWalkView view, String url)
        {
            super.onLoadStarted(view, url);
        }

        @Override
        public void onDocumentLoadedInFrame(XWalkView view, long frameId)
        {
            // Can fire once per frame; once a link has been collected, later frames stop
            // evaluating the script.
            if (webView != null)
            {
                // we want to parse js only once
                if (!(scriptLinks.size() > 0))
                {
                    // Concatenates the outerHTML of every script element, separated by spaces, and
                    // returns the whole text to the callback.
                    webView.evaluateJavascript("(function(){\n" +
                                    " var value = '';\n" +
                                    " var scripts = document.getElementsByTagName('SCRIPT'); \n" +
                                    " for(var i=0; i<scripts.length; i++)\n" +
                                    " {\n    value = value + ' ' + scripts[i].outerHTML;\n }\n" +
                                    " return value;\n" +
                                    "}())",
                            new ValueCallback()
                            {
                                @Override
                                public void onReceiveValue(Object value)
                                {
                                    onScriptsReceived((String) value);
                                }

                                public void onScriptsReceived(String result)
                                {
                                    // just to make sure we are not running the thing again, for nothing
                                    if ((scriptLinks.size() > 0) || scriptsParsed)
                                        return;

                                    if (result == null)
                                        return;

                                    // Null results and results under 100 characters carry no
                                    // usable script, so parsing stops.
                                    if (result.length() < 100)
                                            return;

                                    String decoded;

                                    try
                                    {
                                        // The returned value comes back with escape sequences such
                                        // as \" and \n; unescapeJava turns them back into plain
                                        // characters before the text is parsed.
                                        decoded = StringEscapeUtils.unescapeJava(result);
                                    }
                                    catch (Exception e)
                                    {
                                        e.printStackTrace();
                                        return;
                                    }

                                    // Pages whose scripts do not contain the "link_server_f1"
                                    // marker are ignored.
                                    if (!decoded.contains("link_server_f1"))
                                        return;

                                    Document document = Jsoup.parse(decoded);
                                    Elements elements = document.select("SCRIPT");

                                    if (elements.size() < 1)
                                        return;

                                    for (Element element : elements)
                                    {
                                        if (element.html().contains("link_server_f1"))
                                        {
                                            // Takes a matching script, strips the script tags and
                                            // literal "\n" and "\t" sequences, and splits it into
                                            // statements at each semicolon.
                                            String[] parts = element.html().replace("</script>", "").replace("<script>", "").replace("\\n", "").replace("\\t", "").trim().split(";");

                                            for (String p : parts)
                                            {
                                                if (p.length() < 10)
                                                    continue;

                                                try
                                                {
                                                    String link = p.split("\"").length >= 2 ? p.split("\"")[1] : p.split("'")[1];
                                                    if (link.startsWith("//"))
                                                        link = "http:" + link;
                                                    scriptLinks.add(link);
                                                }
                                                catch (Exception e)
                                                {
                                                    e.printStackTrace();
                                                }
                                            }
                                        }
                                    }

                                    // Ends up holding the last collected link that contains
                                    // "streaming.php".
                                    String bonus = "";

                                    // creating the actual sources here
                                    for (String s : scriptLinks)
                                    {
                                        // Only links on hosts that isSupportedHost accepts, and
                                        // without "fmovie" in them, become sources.
                                        if (App.getInstance().isSupportedHost(s) && !s.contains("fmovie"))
                                        {
                                            VideoSource vs = new VideoSource();

                                            try
                                            {
                                                vs.label = s.split("/")[2].toUpperCase();
                                            }
                                            catch (Exception e)
                                            {
                                                e.printStackTrace();
                                            }

                                            if (s.contains("id=") && s.contains("vidnode."))
                                            {
                                                String fileId = "";

                                                try
                                                {
                                                    // The id is cut at the first "&":
                                                    // "...?id=abc123&t=1" gives "abc123". Without "&",
                                                    // the id must be 3 to 19 characters long.
                                                    fileId = s.split("id=")[1];

                                                    if (fileId.contains("&"))
                                                    {
                                                        fileId = fileId.split("&")[0];
                                                        fileId = fileId.length() > 2 ? fileId : "";
                                                    }
                                                    else
                                                    {
                                                        fileId = (fileId.length() > 2 && fileId.length() < 20) ? fileId : "";
                                                    }
                                                }
                                                catch (Exception e)
                                                {
                                                    e.printStackTrace();
                                                }

                                                if (!(fileId != null && fileId.length() > 2)) {
                                                    continue;
                                                }
                                                // A valid id becomes a download link in
                                                // extraSources; continue skips the debrid check
                                                // here, which the extra-source loop below makes.
                                                String vidnodeLink = "http://file.seriesonline.io/download?id=" + fileId;
                                                vs.label = App.getInstance().buildQualityLabel(vidnodeLink);
                                                vs.url = vidnodeLink;
                                                extraSources.add(vs);
                                                continue;
                                            }
                                            else if (!s.contains("thevideo."))
                                            {
                                                // Links on "thevideo." hosts are not added directly;
                                                // they can still enter the list through the
                                                // Real-Debrid check below.
                                                vs.url = s;
                                                vs.label = App.getInstance().buildQualityLabel(vs.url);
                                                sources.add(vs);
                                            }

                                            if (App.getInstance().isDebridHost(s))
                                                unrestrictRealDebrid(s);
                                        }

                                        // The bonus test runs for every collected link, including
                                        // links on hosts the filter above rejected.
                                        if (s.contains("streaming.php"))
                                            bonus = s;
                                    }

                                    if (bonus != null && bonus.length() > 2)
                                    {
                                        VideoSource bonusSource = new VideoSource();
                                        bonusSource.label = App.getInstance().buildQualityLabel(bonus);
                                        bonusSource.url = bonus;
                                        extraSources.add(bonusSource);
                                    }

                                    // Extra sources are reversed and then appended to the end of
                                    // the shared list.
                                    if (extraSources.size() > 0)
                                        Collections.reverse(extraSources);

                                    if (extraSources.size() > 0)
                                    {
                                        // Set only when extra sources were found. A SUCCESS event
                                        // is posted only in that case, so links added directly
                                        // above alone do not trigger it.
                                        scriptsParsed = true;
                                        sources.addAll(extraSources);

                                        for (VideoSource v : extraSources)
                                        {
                                            try
                                            {
                                                if (App.getInstance().isDebridHost(v.url))
                                                {
                                                    unrestrictRealDebrid(v.url);
                                                }
                                            }
                                            catch (Exception e)
                                            {
                                                e.printStackTrace();
                                            }
                                        }

                                        try
                                        {
                                            EventBus.getDefault().post(RESULT_PLAYER_EVENT.SUCCESS);
                                        }
                                        catch (Exception e)
                                        {
                                            e.printStackTrace();
                                        }

                                        try
                                        {
                                            sourcesAdapter.notifyDataSetChanged();
                                        }
                                        catch (Exception e)
                                        {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            });

                    super.onDocumentLoadedInFrame(view, frameId);
                }
            }
        }

        /**
         * Both lists belong to this client; scriptLinks being non-empty is what stops a second
         * parse.
         */
        ArrayList<VideoSource> extraSources = new ArrayList<>();
        ArrayList<String> scriptLinks = new ArrayList<>();

        @Override
        public void onLoadFinished(XWalkView view, String url)
        {
            super.onLoadFinished(view, url);
        }
    }
}
