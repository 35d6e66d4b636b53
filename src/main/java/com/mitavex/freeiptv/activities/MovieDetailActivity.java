/*
 * Shows the detail screen for the one Movie passed in the "movie" Intent extra, and fills it with
 * metadata from OMDb, a trailer id from the app's own API and a row of similar titles from TMDB.
 * onCreate binds the views and click handlers, then starts loadMovieDetails and fetchTrailerId.
 * Those requests run on App's shared Volley queue, and their callbacks write the imdbId, posterUrl
 * and trailerId fields that later clicks read. loadMovieDetails calls loadSimilarMovies once OMDb
 * returns an IMDb id, and for movies it also starts a subtitle search. Tapping the play area sends
 * the Movie to an activity chosen by its server string, while the favourites and watch-later
 * controls in both the layout and the options menu write to App's database. Banner and
 * interstitial ads load only while App.fastPlayerLaunch is false.
 */
package com.mitavex.freeiptv.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bribetra.sdk.BribeTra;
import com.bribetra.sdk.BannerView;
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
import com.mitavex.freeiptv.listeners.MovieClickListener;
import com.mitavex.freeiptv.helpers.SpacingItemDecoration;
import com.mitavex.freeiptv.models.Movie;
import com.mitavex.freeiptv.models.VideoSource;
import com.squareup.picasso.Picasso;
import com.tuyenmonkey.mkloader.MKLoader;

import java.util.ArrayList;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements MovieClickListener so the similar-titles adapter, which gets this activity as its
 * listener, can report taps back through onMovieClick.
 */
public class MovieDetailActivity extends AppCompatActivity implements MovieClickListener {
    TextView titleView;
    ImageView smallPoster;
    ImageView bigPoster;
    RecyclerView similarRecycler;
    MoviesAdapter similarAdapter;
    Toolbar toolbar;
    /**
     * True when the activity is created in any orientation other than portrait; loadMovieDetails
     * reads it to choose a compact one-line info text and to fill the separate rating view only in
     * that case.
     */
    boolean landscape = false;
    InterstitialAd interstitialAd;
    /**
     * Backing list handed to similarAdapter at construction; loadSimilarMovies appends to this
     * same instance and then notifies the adapter, so the list must not be reassigned.
     */
    ArrayList<Movie> similarMovies = new ArrayList<Movie>();
    /**
     * Set only for series in loadMovieDetails; the subtitle search uses it as the lookup key when
     * imdbId is not usable, so for movies that key stays empty.
     */
    String seriesTitle = "";
    /**
     * Empty until OMDb answers. The IMDb button and menu item treat two characters or fewer as
     * missing and search IMDb by title instead.
     */
    String imdbId = "";
    /**
     * Big-poster URL built from the OMDb imdbID. Click handlers copy it into the Movie's image URL
     * only after a length check (and usually an "http" check), so the empty start value is never
     * copied.
     */
    String posterUrl = "";
    /**
     * Filled by fetchTrailerId's response; playTrailer returns without doing anything while it is
     * still empty or null.
     */
    String trailerId = "";
    MKLoader playProgress;
    MKLoader subProgress;
    int retryCount = 0;
    TextView ratingPgText;
    TextView seasonsText;
    TextView infoText;
    TextView writersText;
    TextView director;
    TextView boxOfficeText;
    TextView productionText;
    String logTag = "TAGG";
    TextView castText;
    TextView ratingText;
    TextView quality;
    TextView imdbText;
    TextView plotText;
    TextView moreText;
    /**
     * Shared by the plot and "more" click handlers so that both toggle one expanded state and keep
     * the label in step with the line limit.
     */
    boolean plotExpanded = false;
    ArrayList<VideoSource> videoSources = new ArrayList<>();
    String pendingQuery = "";
    /**
     * Sent as the "url" extra on the fmovies_io play route.
     */
    String playerUrl = "";
    Movie movie;
    Button favoritesButton;
    Button watchLaterButton;
    RelativeLayout trailerLayout;
    RelativeLayout movieLayout;
    Button allSeasonsButton;
    Button imdbButton;
    Button changeServerButton;
    /**
     * Captured in onCreateOptionsMenu. The delayed favourites/watchlist check in onCreate tests it
     * for null, because the menu may not exist yet when that runnable runs.
     */
    Menu optionsMenu;
    /**
     * Passed unchanged into the MoviesAdapter constructor for the similar-titles row.
     */
    int loadLimit = 22000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If inflating the layout throws, a dialog about the missing Crosswalk runtime is shown
        // and onCreate returns at once. No view below is bound, no request starts, and
        // interstitialAd stays null, which onResume checks for.
        try {
            setContentView(R.layout.activity_movie_detail);
        } catch (Exception e) {
            showCrosswalkMissingDialog();
            e.printStackTrace();
            return;
        }
        // Empties the app-wide source list so entries left by a title viewed earlier do not carry
        // over into this screen.
        App.videoSources.clear();
        imdbButton = (Button) findViewById(R.id.imdb_but);
        imdbButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An imdbId of two characters or fewer counts as not loaded yet, so the button
                // falls back to an IMDb search by title. The title is encoded with spaces as "+", so
                // "The Matrix" searches for "The+Matrix".
                if (imdbId == null || imdbId.length() <= 2) {
                    String searchUrl = "http://m.imdb.com/find?ref_=nv_sr_fn&s=all&q=" + Uri.encode(movie.getTitle()).replace("%20", "+");
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(searchUrl));
                    startActivity(intent);
                } else {
                    String url = "http://www.imdb.com/title/" + imdbId;
                    // On a television device the IMDb page opens in the app's WebViewActivity with
                    // the URL as the "url" extra; on other devices it goes to whatever app handles
                    // a VIEW intent.
                    if (App.getInstance().isTelevision()) {

                        Intent webView = new Intent(MovieDetailActivity.this, WebViewActivity.class);
                        webView.putExtra("url", url);
                        startActivity(webView);
                    } else {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(intent);
                    }
                }
            }
        });
        changeServerButton = (Button) findViewById(R.id.change_server_button_new);
        // Resets the app-wide loading flag as the screen opens.
        App.getInstance().isLoading = false;
        MobileAds.initialize(this, getResources().getString(R.string.admob_app_id));
        adView = (AdView) findViewById(R.id.ad_view);


        AdRequest adRequest = new AdRequest.Builder().build();


        // The banner request is skipped while App.fastPlayerLaunch is set, and the same flag gates
        // the BribeTra banner and every interstitial load below.
        if (!App.fastPlayerLaunch) {
            adView.loadAd(adRequest);
        }


        titleView = (TextView) findViewById(R.id.movie_title);
        // The Movie extra is required. getSerializableExtra returns null when it is absent, and
        // the getTitle call on the next line would then throw.
        movie = (Movie) getIntent().getSerializableExtra("movie");
        titleView.setText(movie.getTitle());
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            // Entries on the "is_series" server show the bare title; every other server appends
            // the Movie's season, so a season of "2" gives a title such as "Lost - 2".
            if (movie.getServer().equalsIgnoreCase("is_series")) {
                getSupportActionBar().setTitle(movie.getTitle());
            } else
                getSupportActionBar().setTitle(movie.getTitle() + " - " + movie.season);
        }
        // Outside portrait the action bar is hidden. The try catches the exception thrown if
        // getSupportActionBar returns null here.
        if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            landscape = false;
        } else {
            try {
                getSupportActionBar().hide();
            } catch (Exception e) {
                e.printStackTrace();
            }
            landscape = true;
        }
        watchLaterButton = (Button) findViewById(R.id.watch_later_but);
        favoritesButton = (Button) findViewById(R.id.add_favorites);
        ratingPgText = (TextView) findViewById(R.id.pg_rating);
        seasonsText = (TextView) findViewById(R.id.total_seasons);
        imdbText = (TextView) findViewById(R.id.imdb_text);
        allSeasonsButton = (Button) findViewById(R.id.all_season_button_new_1);


        playProgress = (MKLoader) findViewById(R.id.progress_play);

        subProgress = (MKLoader) findViewById(R.id.progress_sub);

        bigPoster = (ImageView) findViewById(R.id.big_poster);
        trailerLayout = (RelativeLayout) findViewById(R.id.trailer_lin);
        movieLayout = (RelativeLayout) findViewById(R.id.movie_lin);

        infoText = (TextView) findViewById(R.id.info);

        writersText = (TextView) findViewById(R.id.writers);
        director = (TextView) findViewById(R.id.director);
        boxOfficeText = (TextView) findViewById(R.id.box_office);
        ratingText = (TextView) findViewById(R.id.rating);
        castText = (TextView) findViewById(R.id.cast);
        quality = (TextView) findViewById(R.id.quality);
        productionText = (TextView) findViewById(R.id.prodution);
        plotText = (TextView) findViewById(R.id.plot);
        moreText = (TextView) findViewById(R.id.more_text);

        //BRIBETRA
        if (!App.fastPlayerLaunch) {
            BribeTra.a("YOUR_BRIBETRA_APP_KEY");
            BribeTra.a_2.a(this);


            BannerView banner = (BannerView) findViewById(R.id.bannerView);
            BribeTra.Banner.a(banner);
        }

        // similar titles list
        similarRecycler = (RecyclerView) findViewById(R.id.recyclerview_similar);
        // The adapter is created now but only attached to the RecyclerView in loadSimilarMovies,
        // once at least one similar title has arrived.
        similarAdapter = new MoviesAdapter(getBaseContext(), similarMovies, this, loadLimit, this);
        LinearLayoutManager manager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, true);


        manager.setStackFromEnd(true);

        similarRecycler.setLayoutManager(manager);
        // A single bold typeface is loaded from assets and applied to all the detail text views
        // below. createFromAsset throws if the asset file is missing.
        Typeface font = Typeface.createFromAsset(getAssets(), "fonts/Raleway-Bold.ttf");


        imdbText.setTypeface(font);
        seasonsText.setTypeface(font);
        infoText.setTypeface(font);

        writersText.setTypeface(font);
        director.setTypeface(font);
        boxOfficeText.setTypeface(font);
        try {
            ratingText.setTypeface(font);
        } catch (Exception e) {
            e.printStackTrace();
        }
        castText.setTypeface(font);
        productionText.setTypeface(font);
        plotText.setTypeface(font);


        // The change-server button shows for series unless the launcher passed a
        // "hide_button_all_season" extra; any non-null value of that extra hides it.
        if (movie.isSeries() && getIntent().getStringExtra("hide_button_all_season") == null) {

            changeServerButton.setVisibility(View.VISIBLE);
        } else {
            changeServerButton.setVisibility(View.GONE);
        }

        // This listener holds only until the end of onCreate in the discover case, where
        // setOnClickListener replaces it with the all-servers search.
        changeServerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (movie.getServer().equals("is_series")) {

                    // For "is_series" the number of seasons offered is the Movie's cast field
                    // parsed as an integer plus two. If parsing fails, including for null, it
                    // stays 10. For example, a cast value of "5" gives seven choices, "Season 1"
                    // to "Season 7".
                    int count = 10;
                    try {
                        count = Integer.parseInt(movie.getCast()) + 2;
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                    CharSequence[] choices = new CharSequence[count];
                    for (int i = 0; i < count; i++) {
                        choices[i] = "Season " + (i + 1);
                    }
                    AlertDialog.Builder builder = new AlertDialog.Builder(MovieDetailActivity.this);
                    builder.setTitle(R.string.select_season_label);

                    // No item starts selected (-1). The tapped index i is zero-based, so i = 0
                    // sets season "1" on the Movie before it is put into the Intent.
                    builder.setSingleChoiceItems(choices, -1, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {

                            Intent seasonEpisodes = new Intent(MovieDetailActivity.this, SeriesActivityISStream.class);
                            seasonEpisodes.putExtra("season_index", "" + (i + 1));
                            movie.season = "" + (i + 1);
                            seasonEpisodes.putExtra("movie", movie);
                            // The OMDb poster replaces the Movie's image only when it contains
                            // "http" and is longer than five characters; otherwise the image URL
                            // the Movie already had is forwarded.
                            if (posterUrl != null && posterUrl.length() > 5 && posterUrl.contains("http"))
                                movie.setImageUrl(posterUrl);
                            seasonEpisodes.putExtra("img_url", movie.getImageUrl());
                            startActivity(seasonEpisodes);

                            dialogInterface.dismiss();

                        }
                    });
                    builder.show();


                } else {
                    // Every series server other than "is_series" opens the seasons list, which
                    // gets the title as its query and the server name.
                    Intent serieSeasons = new Intent(MovieDetailActivity.this, SerieSeasonsActivity.class);
                    serieSeasons.putExtra("query", movie.getTitle());

                    serieSeasons.putExtra("server", movie.getServer());
                    // The title "Friends" keeps its own image instead of the OMDb poster, the same
                    // exception loadMovieDetails makes when it builds posterUrl.
                    if (posterUrl != null && posterUrl.length() > 5 && posterUrl.contains("http") && !movie.getTitle().equalsIgnoreCase("Friends")) {
                        movie.setImageUrl(posterUrl);
                    }
                    serieSeasons.putExtra("img_url", movie.getImageUrl());
                    startActivity(serieSeasons);
                }

            }
        });


        // Watch later only adds, never removes. After adding, the button is disabled, and a tap
        // while the title is already listed does nothing.
        watchLaterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!App.getInstance().database.isInWatchlist(movie)) {
                    App.getInstance().database.addToWatchlist(movie);
                    String text = getString(R.string.added_watchlist_lab);
                    Snackbar s = Snackbar.make(findViewById(R.id.main_view), text, Snackbar.LENGTH_SHORT);
                    s.show();
                    watchLaterButton.setEnabled(false);
                }
            }
        });
        // Favourites toggles: the button label and the database entry change together, so after
        // each tap the text matches the stored state.
        favoritesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (!App.getInstance().database.isInFavorites(movie)) {
                    favoritesButton.setText(getString(R.string.favorited_label));
                    App.getInstance().database.addFavorite(movie);


                    String text = getString(R.string.added_fav_label);
                    Snackbar s = Snackbar.make(findViewById(R.id.main_view), text, Snackbar.LENGTH_SHORT);
                    s.show();
                } else {
                    favoritesButton.setText(R.string.add_fav_label);
                    App.getInstance().database.removeFavorite(movie);
                    String text = getString(R.string.removed_fav_label);
                    Snackbar s = Snackbar.make(findViewById(R.id.main_view), text, Snackbar.LENGTH_SHORT);
                    s.show();
                }

            }
        });


        allSeasonsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The very first tap shows a one-time notice and then saves the "shown" flag,
                // whether or not the dialog could be displayed. Only later taps call
                // App.reportMovie.
                if (!App.getInstance().preferences.getBoolean("nsfk_notification_dialog_shown", false)) {
                    App.getInstance().preferences.edit().putBoolean("fist_time_clear_not1", false).apply();
                    AlertDialog alertDialog = new AlertDialog.Builder(MovieDetailActivity.this).create();
                    alertDialog.setCancelable(false);
                    alertDialog.setTitle(getString(R.string.nsfk_not_title));
                    alertDialog.setIcon(R.drawable.ic_action_live_help);
                    alertDialog.setMessage(getString(R.string.message_flag_nsfk));
                    alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.got_it),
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
                    App.getInstance().preferences.edit().putBoolean("nsfk_notification_dialog_shown", true).apply();

                } else {
                    App.getInstance().reportMovie(movie);
                }

            }
        });


        // For "is_series" entries the change-server button is shown and relabelled as a season
        // picker.
        if (movie.getServer().equals("is_series")) {
            movieLayout.setVisibility(View.GONE);
            changeServerButton.setVisibility(View.VISIBLE);
            changeServerButton.setText(R.string.pick_season_label);
        }
        movieLayout.setVisibility(View.VISIBLE);
        playProgress.setVisibility(View.GONE);

        // Expanded allows up to 60 plot lines and collapsed allows 6. The "more" label and the
        // plot text both flip the same plotExpanded flag, so either can undo the other.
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

        smallPoster = (ImageView) findViewById(R.id.image_small);


        // Rewrites the rating label, so "IMDb 7.5" becomes "IMDb: 7.5". If getRating returns null,
        // the exception is caught before the quality label is set, so "HD" is then not shown.
        try {
            ratingText.setText(movie.getRating().trim().replace("IMDb", "IMDb:"));
            quality.setText("HD");
        } catch (Exception e) {
            e.printStackTrace();
        }


        try {
            // Loads the Movie's list image into the small poster with a placeholder; an
            // OutOfMemoryError thrown by this call is caught and printed.
            Picasso.with(MovieDetailActivity.this).load(movie.getImageUrl())
                    .fit().placeholder(R.drawable.no_cover).centerCrop()
                    .into(smallPoster);
        } catch (final OutOfMemoryError oom) {
            oom.printStackTrace();
        }


        // Both requests are asynchronous. Until their responses arrive, imdbId, posterUrl and
        // trailerId keep their empty start values, and clicks in the meantime take the fallback
        // paths.
        loadMovieDetails();
        fetchTrailerId();
        trailerLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The trailer area is disabled for 2000 ms after a tap so repeated taps in quick
                // succession do not start several player screens.
                trailerLayout.setEnabled(false);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        trailerLayout.setEnabled(true);
                    }
                }, 2000);


                playTrailer();
            }
        });
        movieLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {


                // With the parental_control preference on, entries flagged nsfk are refused with a
                // toast before anything is written to the database or launched.
                if (movie.isNsfk() && App.getInstance().preferences.getBoolean("parental_control", false)) {

                    Toast.makeText(getBaseContext(), R.string.parental_control_active_content_resctr_lab, Toast.LENGTH_LONG).show();
                    return;
                }
                // The watch-later button is disabled because this tap adds the title to the
                // watchlist below; the play area itself is re-enabled after 2000 ms.
                watchLaterButton.setEnabled(false);
                movieLayout.setEnabled(false);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        movieLayout.setEnabled(true);
                    }
                }, 2000);
                try {
                    // Here the poster needs only more than ten characters, with no "http" check.
                    // Each play tap also stores the title in the watchlist, and failures there are
                    // printed without blocking playback.
                    if (posterUrl != null && posterUrl.length() > 10 && !movie.getTitle().equalsIgnoreCase("Friends"))
                        movie.setImageUrl(posterUrl);

                    App.getInstance().database.addToWatchlist(movie);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                // Dispatches on the Movie's server string. A value that matches none of the
                // branches below launches nothing, although the watchlist entry above has already
                // been written.
                if (movie.getServer().equals("solar_st_series")) {
                    Intent watchIntent = new Intent(MovieDetailActivity.this, SeriesActivitySolarST.class);
                    if (posterUrl != null && posterUrl.length() > 5 && posterUrl.contains("http") && !movie.getTitle().equalsIgnoreCase("Friends")) {
                        movie.setImageUrl(posterUrl);
                    }
                    watchIntent.putExtra("movie", movie);
                    watchIntent.putExtra("title", movie.getTitle());
                    startActivity(watchIntent);

                } else if (movie.getServer().equals("is_movies")) {

                    Intent watchIntent = new Intent(MovieDetailActivity.this, MovieDetailActivityIsStream.class);
                    if (posterUrl != null && posterUrl.length() > 5 && posterUrl.contains("http") && !movie.getTitle().equalsIgnoreCase("Friends")) {
                        movie.setImageUrl(posterUrl);
                    }
                    watchIntent.putExtra("movie", movie);
                    watchIntent.putExtra("title", movie.getTitle());
                    startActivity(watchIntent);

                } else if (movie.getServer().equals("yes_series")) {
                    Intent watchIntent = new Intent(MovieDetailActivity.this, SeriesActivityBundle.class);
                    if (posterUrl != null && posterUrl.length() > 5 && posterUrl.contains("http") && !movie.getTitle().equalsIgnoreCase("Friends")) {
                        movie.setImageUrl(posterUrl);
                    }
                    watchIntent.putExtra("movie", movie);
                    startActivity(watchIntent);
                } else if (movie.getServer().equals("xseries_new")) {
                    Intent watchIntent = new Intent(MovieDetailActivity.this, SeriesActivityXSeries.class);
                    if (posterUrl != null && posterUrl.length() > 5 && posterUrl.contains("http") && !movie.getTitle().equalsIgnoreCase("Friends")) {
                        movie.setImageUrl(posterUrl);
                    }
                    watchIntent.putExtra("movie", movie);
                    startActivity(watchIntent);
                } else if (movie.getServer().equals("goseries")) {
                    Intent watchIntent = new Intent(MovieDetailActivity.this, SeriesActivityBundle.class);
                    if (posterUrl != null && posterUrl.length() > 5 && posterUrl.contains("http") && !movie.getTitle().equalsIgnoreCase("Friends")) {
                        movie.setImageUrl(posterUrl);
                    }
                    watchIntent.putExtra("movie", movie);
                    startActivity(watchIntent);
                } else if (movie.getServer().equals("solar_series")) {

                    Intent watchIntent = new Intent(MovieDetailActivity.this, SeriesActivitySolar.class);
                    if (posterUrl != null && posterUrl.length() > 5 && posterUrl.contains("http") && !movie.getTitle().equalsIgnoreCase("Friends")) {
                        movie.setImageUrl(posterUrl);
                    }
                    watchIntent.putExtra("movie", movie);
                    startActivity(watchIntent);

                } else if (movie.getServer().equals("gomovies") || movie.getServer().equals("solar_movies") || movie.getServer().equals("yes_movies")) {
                    Intent serieSeasons = new Intent(MovieDetailActivity.this, MovieDetailActivityBundle.class);
                    serieSeasons.putExtra("url", movie.getUrl());
                    serieSeasons.putExtra("movie", movie);
                    serieSeasons.putExtra("episode_number", 1);
                    serieSeasons.putExtra("title", movie.getTitle());
                    serieSeasons.putExtra("title_simple", movie.getTitle());
                    serieSeasons.putExtra("img_url", movie.getImageUrl());
                    serieSeasons.putExtra("movie_url", movie.getUrl());
                    serieSeasons.putExtra("BIG_POSTER_URL", posterUrl);
                    startActivity(serieSeasons);
                } else if (movie.getServer().equals("fmovies_io")) {


                    // fmovies_io sends the playerUrl field as "url", not the Movie's own URL,
                    // which goes separately as "movie_url".
                    Intent watchIntent = new Intent(MovieDetailActivity.this, MovieDetailFMovies.class);
                    watchIntent.putExtra("url", playerUrl);
                    watchIntent.putExtra("title", movie.getTitle());
                    watchIntent.putExtra("movie", movie);
                    watchIntent.putExtra("episode_number", 1);
                    watchIntent.putExtra("title_simple", movie.getTitle());
                    watchIntent.putExtra("img_url", movie.getImageUrl());
                    watchIntent.putExtra("movie_url", movie.getUrl());
                    watchIntent.putExtra("BIG_POSTER_URL", posterUrl);
                    startActivity(watchIntent);
                } else if (movie.getServer().equals("fmovies_series_io")) {

                    // fmovies_series_io and xmovies_series copy the poster without the "Friends"
                    // exception that the other series routes apply.
                    Intent watchIntent = new Intent(MovieDetailActivity.this, SeriesActivityFmovies.class);
                    if (posterUrl != null && posterUrl.length() > 5 && posterUrl.contains("http")) {
                        movie.setImageUrl(posterUrl);
                    }
                    watchIntent.putExtra("movie", movie);
                    startActivity(watchIntent);
                } else if (movie.getServer().equals("xmovies_series")) {
                    Intent watchIntent = new Intent(MovieDetailActivity.this, SeriesActivityXSeries.class);
                    if (posterUrl != null && posterUrl.length() > 5 && posterUrl.contains("http")) {
                        movie.setImageUrl(posterUrl);
                    }
                    watchIntent.putExtra("movie", movie);
                    startActivity(watchIntent);
                } else if (movie.getServer().equals("xmovies") || movie.getServer().equals("solar_st_movies")) {


                    // xmovies and solar_st_movies go straight to a player activity, which gets the
                    // movie URL as both "url" and "movie_url" and episode_number 1.
                    Intent watchIntent = new Intent(MovieDetailActivity.this, PlayerActivitySeriesSolarST.class);
                    watchIntent.putExtra("url", movie.getUrl());
                    watchIntent.putExtra("title", movie.getTitle());
                    watchIntent.putExtra("img_url", movie.getImageUrl());
                    watchIntent.putExtra("title_simple", movie.getTitle());
                    watchIntent.putExtra("BIG_POSTER_URL", posterUrl);
                    watchIntent.putExtra("movie", movie);
                    watchIntent.putExtra("episode_number", 1);
                    watchIntent.putExtra("movie_url", movie.getUrl());
                    startActivity(watchIntent);

                } else if (movie.getServer().equals("series123")) {

                    // series123 uses the same SolarST series screen as solar_st_series but gets
                    // the full set of player-style extras instead of only the Movie and title.
                    Intent watchIntent = new Intent(MovieDetailActivity.this, SeriesActivitySolarST.class);
                    watchIntent.putExtra("url", movie.getUrl());
                    watchIntent.putExtra("title", movie.getTitle());
                    watchIntent.putExtra("img_url", movie.getImageUrl());
                    watchIntent.putExtra("title_simple", movie.getTitle());
                    watchIntent.putExtra("BIG_POSTER_URL", posterUrl);
                    watchIntent.putExtra("movie", movie);
                    watchIntent.putExtra("episode_number", 1);
                    watchIntent.putExtra("movie_url", movie.getUrl());
                    startActivity(watchIntent);

                } else if (movie.getServer().equals("is_series")) {


                    // Same season-count rule as the change-server picker: the parsed cast field
                    // plus two, or 10 when parsing fails.
                    int count = 10;
                    try {
                        count = Integer.parseInt(movie.getCast()) + 2;
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                    CharSequence[] choices = new CharSequence[count];
                    for (int i = 0; i < count; i++) {
                        choices[i] = "Season " + (i + 1);
                    }
                    AlertDialog.Builder builder = new AlertDialog.Builder(MovieDetailActivity.this);
                    builder.setTitle(getString(R.string.select_season_label));

                    builder.setSingleChoiceItems(choices, -1, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // This picker dismisses before launching, and the change-server picker
                            // dismisses after. In both, the chosen season is set on the Movie
                            // before it is put into the Intent.
                            dialogInterface.dismiss();
                            Intent seasonEpisodes = new Intent(MovieDetailActivity.this, SeriesActivityISStream.class);
                            seasonEpisodes.putExtra("season_index", "" + (i + 1));
                            movie.season = "" + (i + 1);
                            seasonEpisodes.putExtra("movie", movie);
                            if (posterUrl != null && posterUrl.length() > 5 && posterUrl.contains("http"))
                                movie.setImageUrl(posterUrl);
                            seasonEpisodes.putExtra("img_url", movie.getImageUrl());
                            startActivity(seasonEpisodes);


                        }
                    });
                    builder.show();
                }

            }
        });


        // The interstitial loads a new ad each time one is closed, so one can be ready for the
        // next onResume.
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getResources().getString(R.string.admob_intersticial_ad));
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                loadInterstitialAd();
            }
        });
        loadInterstitialAd();
        // Put in some latency in favs / watch later
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    if (App.getInstance().database.isInFavorites(movie)) {
                        favoritesButton.setText(getString(R.string.favorited_label));
                        if (optionsMenu != null)
                            optionsMenu.findItem(R.id.action_fav).setIcon(R.drawable.ic_action_favorite);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                try {
                    if (App.getInstance().database.isInWatchlist(movie)) {
                        watchLaterButton.setEnabled(false);
                        if (optionsMenu != null)
                            optionsMenu.findItem(R.id.action_watch).setIcon(R.drawable.ic_action_watch_later);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }, 500);


        // When opened from discover, which includes taps on similar titles through onMovieClick,
        // the play area is hidden and the button searches all servers by title, image and year
        // instead.
        if (getIntent().getBooleanExtra("is_from_discover", false)) {
            movieLayout.setVisibility(View.GONE);
            changeServerButton.setVisibility(View.VISIBLE);
            changeServerButton.setText(R.string.pick_server_label);
            changeServerButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(MovieDetailActivity.this, SearchResultsAllServers.class);
                    intent.putExtra("query", movie.getTitle());
                    intent.putExtra("img_url", movie.getImageUrl());

                    intent.putExtra("server", "");
                    intent.putExtra("discover", true);
                    // movie.year is read at click time, after loadMovieDetails may already have
                    // cleared it on a successful OMDb reply.
                    intent.putExtra("year", movie.year);
                    startActivity(intent);
                }
            });

        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.movie_detail_menu, menu);

        // Kept so the delayed check in onCreate can set the favourite and watch-later icons once
        // the menu exists.
        this.optionsMenu = menu;
        try {
            // If setting up the Cast button fails, the error is printed and the menu is still
            // shown.
            CastButtonFactory.setUpMediaRouteButton(getApplicationContext(), menu, R.id.media_route_menu_item);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return true;
    }

    private AdView adView;

    /**
     * Looks the title up on OMDb, fills the detail views from the reply, sets imdbId and
     * posterUrl, and chains into loadSimilarMovies and the subtitle search. Any failure falls back
     * to the Movie's own plot, cast and image.
     */
    void loadMovieDetails() {
        String query = movie.getTitle();
        String url;
        // Series query with type=series and no year; movies add the year and tomatoes=true. Spaces
        // become "+", so "Star Wars" is sent as t=Star+Wars.
        if (movie.isSeries()) {
            String titleLoad = movie.getTitle();
            url = "http://www.omdbapi.com/?t=" + Uri.encode(titleLoad).replace("%20", "+") +
                    "&plot=short&r=json&apikey=YOUR_OMDB_API_KEY&type=series";
            seriesTitle = titleLoad;
        } else {
            url = "http://www.omdbapi.com/?t=" + Uri.encode(query).replace("%20", "+") + "&y=" + movie.year + "&plot=short&r=json&tomatoes=true&apikey=YOUR_OMDB_API_KEY";
        }
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // A JSON reply shorter than 100 characters as text is treated as no match,
                        // and the Movie's own plot, cast and list image are shown instead; nothing
                        // else below runs.
                        if (response.toString().length() < 100) {
                            try {
                                plotText.setText(movie.getPlot());
                                castText.setText(movie.getCast());
                                try {
                                    Picasso.with(MovieDetailActivity.this)
                                            .load(movie.getImageUrl())
                                            .fit().centerCrop()
                                            .into(bigPoster);
                                } catch (final OutOfMemoryError oom) {
                                    oom.printStackTrace();
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                            return;
                        }
                        // Past this point the Movie's year is emptied, and the discover button,
                        // which forwards movie.year, sends that empty value.
                        movie.year = "";
                        try {
                            // Actors and Plot each have their own catch that falls back to the
                            // Movie's values. A missing key from Released through imdbID throws to
                            // the outer catch and skips every view update after it.
                            String actors = "";
                            try {
                                actors = response.getString("Actors");
                            } catch (JSONException e) {
                                e.printStackTrace();
                                castText.setText(movie.getCast());
                            }
                            String plot = "";
                            try {
                                plot = response.getString("Plot");
                            } catch (JSONException e) {
                                e.printStackTrace();
                                plotText.setText(movie.getPlot());
                            }
                            String released = response.getString("Released");
                            String duration = response.getString("Runtime");
                            String genres = response.getString("Genre");
                            String rated = response.getString("Rated");
                            String directorString = response.getString("Director");
                            String writerString = response.getString("Writer");
                            response.getString("Poster");
                            String imdbId = response.getString("imdbID");


                            // Shows the rating as, for example, "7.5 | ", or "N/A" when the key is
                            // absent.
                            try {
                                String imdbRating = response.getString("imdbRating");
                                imdbText.setText(imdbRating + " | ");
                            } catch (JSONException e) {
                                e.printStackTrace();
                                imdbText.setText("N/A");
                            }

                            // Copies the local id into the field, which the IMDb button, the menu
                            // item and the subtitle check below all read.
                            MovieDetailActivity.this.imdbId = imdbId;


                            // A non-empty id starts the TMDB similar-titles request. An empty one
                            // shows a toast and finishes the activity, but the rest of this
                            // callback still runs.
                            if (imdbId != null && imdbId.length() > 0) {
                                loadSimilarMovies(imdbId);

                                movie.setImdbId(imdbId);

                            } else {
                                Toast.makeText(getBaseContext(), "Episode info Not available", Toast.LENGTH_SHORT).show();
                                finish();
                            }

                            // Big poster backup
                            MovieDetailActivity.this.posterUrl = "http://img.omdbapi.com/?i=" + imdbId + "&apikey=YOUR_OMDB_API_KEY&h=600";
                            // Friends show is an exception
                            if (movie.getTitle().equalsIgnoreCase("Friends"))
                                MovieDetailActivity.this.posterUrl = movie.getImageUrl();


                            String production = "N/A";
                            String boxOffice = "N/A";
                            // Series read totalSeasons and hide the seasons label when it is
                            // absent. Movies read Production and BoxOffice, and if either is
                            // missing both show "N/A".
                            if (movie.isSeries()) {
                                try {
                                    String totalSeasons = response.getString("totalSeasons");
                                    seasonsText.setText("Total Seasons: " + totalSeasons);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    seasonsText.setVisibility(View.GONE);
                                }
                            } else {
                                try {
                                    production = response.getString("Production");
                                    boxOffice = response.getString("BoxOffice");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    production = "N/A";
                                    boxOffice = "N/A";
                                }
                            }


                            if (!landscape) {
                                //portrait - add release date

                                infoText.setText("Release date: " + released + "\nDuration: " + duration +
                                        "\nGenre: " + genres +
                                        "\nRated: " + rated
                                       );
                            } else {
                                // landscape - keep only the last word of the release date
                                try {
                                    // Landscape keeps only the last space-separated word, so "31
                                    // Mar 1999" becomes "1999". Values of five characters or
                                    // fewer, or with no space, are left as they are.
                                    if (released != null && released.length() > 5 && released.contains(" "))
                                        released = released.split(" ")[released.split(" ").length - 1];

                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                infoText.setText(released + " | " + duration + " | " + genres + "  ");
                                ratingPgText.setText(rated);


                            }
                            // Labels without a dedicated try are set only if every required key
                            // above was present.
                            movie.setImdbId(imdbId);
                            productionText.setText(production);
                            director.setText(directorString);
                            writersText.setText(writerString);
                            boxOfficeText.setText(boxOffice);
                            plotText.setText(plot);
                            castText.setText(actors);

                            // Uses the posterUrl field, which for "Friends" holds the Movie's own
                            // image instead of the OMDb poster.
                            Picasso.with(MovieDetailActivity.this)
                                    .load(MovieDetailActivity.this.posterUrl).fit().centerCrop()
                                    .into(bigPoster);

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }


                        // Subtitles are searched only for movies and only while the captions
                        // preference is on (it defaults to true). imdbId here is the field, used
                        // if longer than two characters; otherwise seriesTitle is passed, which is
                        // empty for movies.
                        if (App.getInstance().preferences.getBoolean("captions", true) && !movie.isSeries()) {
                            if (imdbId != null && imdbId.length() > 2)
                                App.getInstance().searchMovieSubtitles(movie, imdbId, movie.getTitle());
                            else
                                App.getInstance().searchMovieSubtitles(movie, seriesTitle, movie.getTitle());
                        }
                    }
                }, new Response.ErrorListener() {
            // On a network or parse error the Movie's own plot, cast and list image fill the
            // screen, and imdbId stays empty, so no similar titles load.
            @Override
            public void onErrorResponse(VolleyError error) {
                try {
                    plotText.setText(movie.getPlot());
                    castText.setText(movie.getCast());

                    Picasso.with(MovieDetailActivity.this)
                            .load(movie.getImageUrl())
                            .fit().centerCrop()
                            .into(bigPoster);
                } catch (final OutOfMemoryError oom) {
                    oom.printStackTrace();
                }
            }
        });
        // Queued under the "MOVIES_SEARCH" tag, the same tag fetchTrailerId uses.
        App.getInstance().addToRequestQueue(jsonObjectRequest, "MOVIES_SEARCH");
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Does nothing until fetchTrailerId has stored a non-empty id. If starting the YouTube player
     * activity throws, a snackbar says the trailer cannot play on this device.
     */
    void playTrailer() {
        if (trailerId == null || trailerId.length() == 0)
            return;
        else
            try {

                Intent trailerIntent = new Intent(MovieDetailActivity.this, YouTubePlayerActivity.class);
                trailerIntent.putExtra("id", trailerId);
                startActivity(trailerIntent);
            } catch (Exception ex) {
                ex.printStackTrace();
                String text = getString(R.string.cannot_be_played_on_device_yt_lab);
                Snackbar s = Snackbar.make(findViewById(R.id.activity_player), text, Snackbar.LENGTH_SHORT);
                s.show();
            }
    }

    void fetchTrailerId() {
        // Asks the app API for a trailer by title plus the word trailer, so "The Matrix" becomes
        // q=The+Matrix+trailer.
        String trailerUrl = App.apiBaseUrl2 + "/tools/get_trailer.php?q=" + Uri.encode(movie.getTitle()).replace("%20", "+") + "+trailer";
        StringRequest trailerRequest = new StringRequest(Request.Method.GET, trailerUrl, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    // The whole trimmed response body is taken as the trailer id, with no further
                    // parsing.
                    String responseString = response.trim();
                    trailerId = responseString;
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            // Errors are ignored, which leaves trailerId empty and playTrailer a no-op.
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        });
        App.getInstance().addToRequestQueue(trailerRequest, "MOVIES_SEARCH");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        String url;
        switch (id) {
            // The home/up arrow finishes this screen instead of navigating to a parent.
            case android.R.id.home:
                finish();
                break;
            case R.id.action_watch:

                // Same add-only rule as the layout button. Adding also disables that button and
                // swaps this item's icon.
                if (!App.getInstance().database.isInWatchlist(movie)) {
                    item.setIcon(R.drawable.ic_action_watch_later);
                    App.getInstance().database.addToWatchlist(movie);
                    String text = getString(R.string.added_watchlist_lab);
                    Snackbar s = Snackbar.make(findViewById(R.id.main_view), text, Snackbar.LENGTH_SHORT);
                    s.show();
                    watchLaterButton.setEnabled(false);

                }

                break;
            case R.id.action_fav:

                // Toggles the favourite. Removing sets the outline icon, adding sets the filled
                // one, and the layout button's label is not changed here.
                if (App.getInstance().database.isInFavorites(movie)) {
                    item.setIcon(R.drawable.love);
                    App.getInstance().database.removeFavorite(movie);
                    String text = getString(R.string.removed_fav_label);
                    Snackbar s = Snackbar.make(findViewById(R.id.main_view), text, Snackbar.LENGTH_SHORT);
                    s.show();
                } else {
                    item.setIcon(R.drawable.ic_action_favorite);
                    App.getInstance().database.addFavorite(movie);
                    String text = getString(R.string.added_fav_label);
                    Snackbar s = Snackbar.make(findViewById(R.id.main_view), text, Snackbar.LENGTH_SHORT);
                    s.show();
                }

                break;
            case R.id.action_imdb:
                // Same IMDb logic as the layout button, but it always opens an external VIEW
                // intent, even on a television device.
                if (imdbId == null || imdbId.length() <= 2) {
                    String searchUrl = "http://m.imdb.com/find?ref_=nv_sr_fn&s=all&q=" + Uri.encode(movie.getTitle()).replace("%20", "+");
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(searchUrl));
                    startActivity(intent);
                } else {
                    url = "http://www.imdb.com/title/" + imdbId;
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(intent);
                }
                break;

            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    protected void onResume() {
        // A loaded interstitial shows only when the random draw equals 1, roughly one resume in
        // App.maxDownloads when that value is above 1. nextInt needs a positive bound and throws
        // otherwise.
        int random = new Random().nextInt(App.maxDownloads);
        // The null check covers an onCreate that returned early. When no ad is loaded, or fast
        // launch is on, loadInterstitialAd is called instead, and it does nothing under fast
        // launch.
        if (interstitialAd != null) {
            if (interstitialAd.isLoaded() && !App.fastPlayerLaunch) {
                if (random == 1)
                    interstitialAd.show();
            } else loadInterstitialAd();
        }
        super.onResume();
    }

    /**
     * Called at creation, whenever an interstitial closes, and from onResume; every call is
     * skipped while fast player launch is on.
     */
    private void loadInterstitialAd() {
        if (!App.fastPlayerLaunch) {
            AdRequest adRequest = new AdRequest.Builder().build();
            interstitialAd.loadAd(adRequest);
        }
    }

    /**
     * Offers two external pages for getting the runtime, plus cancel. Each of the three buttons
     * dismisses the dialog and then finishes the activity.
     */
    void showCrosswalkMissingDialog() {

        AlertDialog alertDialog = new AlertDialog.Builder(MovieDetailActivity.this).create();
        alertDialog.setTitle(getString(R.string.crosswalk_runtime_missing_mess));
        alertDialog.setMessage(getString(R.string.it_seems_like_crosswalk_mess));
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, getString(R.string.cancel_label),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        finish();
                    }
                });
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.from_gooogle_play_label),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setData(Uri.parse("https://play.google.com/store/apps/details?id=org.xwalk.core"));
                        startActivity(i);
                        finish();
                    }
                });
        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.from_other_source_label),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setData(Uri.parse("http://www.apkmonk.com/app/org.xwalk.core/"));
                        startActivity(i);
                        finish();


                    }
                });
        try {
            alertDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    void loadSimilarMovies(String id) {

        // Puts the IMDb id from OMDb into a TMDB similar-titles path: the tv endpoint by default,
        // the movie endpoint when the screen came from discover.
        String url = "https://api.themoviedb.org/3/tv/" + id + "/similar?api_key=" + App.tmdbApiKey + "&language=en-US&page=1";
        if (getIntent().getBooleanExtra("is_from_discover", false)) {
            url = "https://api.themoviedb.org/3/movie/" + id + "/similar?api_key=" + App.tmdbApiKey + "&language=en-US&page=1";

        }
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {

                        try {
                            // Results are appended to similarMovies. A missing field in any item
                            // throws to the catch, which keeps the items already added but skips
                            // attaching the adapter.
                            JSONArray contentArr = response.getJSONArray("results");

                            for (int i = 0; i < contentArr.length(); i++) {
                                JSONObject jsonObject = contentArr.getJSONObject(i);
                                Movie video = new Movie();
                                video.setTitle(jsonObject.getString("title"));
                                // Poster URLs are App.tmdbImageBaseUrl + "w185" + poster_path.
                                video.setImageUrl(App.tmdbImageBaseUrl + "w185" + jsonObject.getString("poster_path"));
                                String dateRaw = jsonObject.getString("release_date");
                                try {
                                    // Keeps the year part of the date, so "1999-03-31" becomes
                                    // "1999"; an empty date stays empty.
                                    dateRaw = dateRaw.split("-")[0];

                                } catch (Exception e) {
                                    e.printStackTrace();
                                    dateRaw = jsonObject.getString("release_date");
                                }
                                video.year = dateRaw;
                                similarMovies.add(video);
                            }
                            // The adapter is attached and the row made visible only when at least
                            // one title was added. Each such response also adds another
                            // SpacingItemDecoration of 10.
                            if (similarMovies.size() > 0) {
                                similarRecycler.addItemDecoration(new SpacingItemDecoration(10));
                                similarRecycler.setAdapter(similarAdapter);
                                similarAdapter.notifyDataSetChanged();
                                similarRecycler.setVisibility(View.VISIBLE);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            // Errors are ignored; the adapter is then never attached and the row keeps its layout
            // visibility.
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        });
        App.getInstance().addToRequestQueue(jsonObjectRequest, "TMDBAPIREQ");
    }

    /**
     * The parameter shadows the movie field. It opens a fresh detail screen for the tapped similar
     * title with is_from_discover set, so that screen shows the all-servers search button and uses
     * TMDB's movie endpoint.
     */
    @Override
    public void onMovieClick(Movie movie) {

        Intent intent = new Intent(this, MovieDetailActivity.class);
        intent.putExtra("query", movie.getTitle());
        intent.putExtra("is_from_discover", true);
        intent.putExtra("server", "");
        // FLAG_ACTIVITY_NEW_TASK together with FLAG_ACTIVITY_CLEAR_TOP is added to the launch
        // Intent.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("movie", movie);
        intent.putExtra("year", movie.year);
        startActivity(intent);
    }

}
