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
import org.xwalk.core.XWalkResourceClient;
import org.xwalk.core.XWalkView;

public class MovieDetailPageXMovies extends AppCompatActivity implements MovieClickListener {
    int defaultLimit = 3000;
    ArrayList<Movie> similarMovies = new ArrayList<>();
    boolean plotExpanded = false;
    boolean videoLoaded = false;
    public enum RESULT_PLAYER_EVENT{SUCCESS, ERROR}
    ImageView bigPoster, smallPoster;
    Button addFavoritesButton, watchLaterButton, imdbButton, changeServerButton;
    boolean landscape = false;
    boolean finishOnChange = false;
    String omdbTitle = "";
    String imdbId = null;
    boolean seriesLookup = false;
    MoviesAdapter similarMoviesAdapter;
    String posterUrl = "";
    RecyclerView similarRecyclerView;
    int scrollPosition = -1;
    MKLoader playProgress, subProgress;
    RelativeLayout trailerLayout, movieLayout;
    String trailerId = "";
    private AdView adView;
    ImageButton favoriteButton;
    InterstitialAd interstitialAd;
    XWalkView webView;
    boolean historyRecorded = false;
    String logTag = "TAGG";
    String captionUrl = "";
    TextView imdbText, totalSeasonsText, pgRatingText, infoText, moreText, titleText,titleButton,
    writersText, directorText, boxOfficeText, ratingText, castText, qualityText, productionText, plotText;
    boolean cancelled = false;
    boolean loadingDone = false;
    ArrayList<String> pendingIds = new ArrayList<>();
    String previousTitle = "";
    String lastUrl = "";
    ArrayList<VideoSource> sources = new ArrayList<>();
    boolean playerLaunched = false;
    public ImageButton stopButton;
    public RecyclerView rdRecyclerView;
    public LinearLayout rdHeaderLayout;
    public View rdLoadingView;
    public VideoSourceAdapter sourcesAdapter;
    VideoSource selectedSource;
    Movie movie;
    Menu optionsMenu;
    Toolbar toolbar;
    String episodeId = "";
    boolean retryingPlayer = false;
    public boolean restoredFromState = false;
    int columnCount = 17;
    String youtubeApiKey = "YOUR_GOOGLE_API_KEY";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null)
            App.videoSources.clear();
        try {
            setContentView(R.layout.activity_movie_detail_cafe);
        } catch (Exception e) {
            e.printStackTrace();
            showCrosswalkMissingDialog();
            return;
        }
        changeServerButton = (Button) findViewById(R.id.change_server_button_new);
        changeServerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(finishOnChange){
                    finish();
                } else {
                    Intent intent = new Intent(MovieDetailPageXMovies.this, SearchResultsAllServers.class);
                    intent.putExtra("img_url", movie.getImageUrl());
                    intent.putExtra("server", movie.getServer());
                    intent.putExtra("query", movie.getTitle());
                    intent.putExtra("year", movie.year);
                    startActivity(intent);
                }
            }
        });
        imdbButton = (Button) findViewById(R.id.imdb_but);
        imdbButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(imdbId != null && imdbId.length() > 2){
                    String url = "http://www.imdb.com/title/" + imdbId;
                    if(App.getInstance().isTelevision()){
                        Intent intent = new Intent(MovieDetailPageXMovies.this, WebViewActivity.class);
                        intent.putExtra("url", url);
                        startActivity(intent);
                    } else {
                        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(i);
                    }
                } else {
                    String url = "http://m.imdb.com/find?ref_=nv_sr_fn&s=all&q=" + Uri.encode(movie.getTitle()).replace("%20", "+");
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(i);
                }
            }
        });
        movie = (Movie) getIntent().getSerializableExtra("movie");
        if(savedInstanceState == null) {
            try {
                App.getInstance().loadMovieSources(movie);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            try {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                getSupportActionBar().setTitle(movie.getTitle());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        int orientation = this.getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            landscape = false;
        } else {
            getSupportActionBar().hide();
            landscape = true;
        }
        EventBus.getDefault().register(this);
        App.getInstance().isLoading = false;
        subProgress = (MKLoader) findViewById(R.id.progress_sub);
        MobileAds.initialize(this, getResources().getString(R.string.admob_app_id));
        adView = (AdView) findViewById(R.id.ad_view);
        AdRequest adRequest = new AdRequest.Builder().build();
        if(!App.fastPlayerLaunch) adView.loadAd(adRequest);
        titleText = (TextView) findViewById(R.id.movie_title);
        movie.setCast(movie.getCast().replace("  ", "").replace(":", ": ").replace("Stars:", "\nStars:"));
        similarRecyclerView = (RecyclerView) findViewById(R.id.recyclerview_similar);
        similarMoviesAdapter = new MoviesAdapter(getBaseContext(), similarMovies, this, defaultLimit, this);
        LinearLayoutManager layoutManager =new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, true);
        layoutManager.setStackFromEnd(true);
        similarRecyclerView.setLayoutManager(layoutManager);
        titleText.setText(movie.getTitle());
        addFavoritesButton = (Button) findViewById(R.id.add_favorites);
        watchLaterButton = (Button)findViewById(R.id.watch_later_but);
        imdbText = (TextView) findViewById(R.id.imdb_text);
        totalSeasonsText = (TextView) findViewById(R.id.total_seasons);
        pgRatingText = (TextView) findViewById(R.id.pg_rating);
        playProgress = (MKLoader) findViewById(R.id.progress_play);
        bigPoster = (ImageView) findViewById(R.id.big_poster);
        trailerLayout = (RelativeLayout) findViewById(R.id.trailer_lin);
        movieLayout = (RelativeLayout) findViewById(R.id.movie_lin);
        if (!App.fastPlayerLaunch) {
            BribeTra.a("YOUR_BRIBETRA_APP_KEY");
            BribeTra.a_2.a(MovieDetailPageXMovies.this);
            BribeTra.Banner.a((BannerView) findViewById(R.id.bannerView));
        }
        infoText = (TextView) findViewById(R.id.info);
        writersText = (TextView) findViewById(R.id.writers);
        directorText = (TextView) findViewById(R.id.director);
        boxOfficeText = (TextView) findViewById(R.id.box_office);
        ratingText = (TextView) findViewById(R.id.rating);
        castText = (TextView) findViewById(R.id.cast);
        qualityText = (TextView) findViewById(R.id.quality);
        productionText = (TextView) findViewById(R.id.prodution);
        plotText = (TextView) findViewById(R.id.plot);
        Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/Raleway-Bold.ttf");
        imdbText.setTypeface(tf);
        totalSeasonsText.setTypeface(tf);
        infoText.setTypeface(tf);
        writersText.setTypeface(tf);
        directorText.setTypeface(tf);
        boxOfficeText.setTypeface(tf);
        try { ratingText.setTypeface(tf); } catch(Exception e) { e.printStackTrace(); } ;
        castText.setTypeface(tf);
        productionText.setTypeface(tf);
        plotText.setTypeface(tf);

        plotText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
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
        watchLaterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!App.getInstance().libraryStore.isInWatchlist(movie)) {
                    App.getInstance().libraryStore.addToWatchlist(movie);
                    Snackbar.make(findViewById(R.id.main_view), getString(R.string.added_watchlist_lab), Snackbar.LENGTH_SHORT)
                            .show();
                    watchLaterButton.setEnabled(false);
                } else {
                    watchLaterButton.setEnabled(false);
                }
            }
        });
        addFavoritesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!App.getInstance().libraryStore.isInFavorites(movie)) {
                    addFavoritesButton.setText(getString(R.string.favorited_label));
                    App.getInstance().libraryStore.addFavorite(movie);
                    Snackbar.make(findViewById(R.id.main_view), getString(R.string.added_fav_label), Snackbar.LENGTH_SHORT)
                            .show();
                } else {
                    addFavoritesButton.setText(getString(R.string.add_fav_label));
                    App.getInstance().libraryStore.removeFavorite(movie);
                    Snackbar.make(findViewById(R.id.main_view), getString(R.string.removed_fav_label), Snackbar.LENGTH_SHORT)
                            .show();
                }
            }
        });
        moreText = (TextView) findViewById(R.id.more_text);
        favoriteButton = (ImageButton)findViewById(R.id.fav);
        titleButton = (TextView)findViewById(R.id.movie_title_button);
        movieLayout.requestFocus();
        if (savedInstanceState == null) setupWebView(movie.getUrl());
        moreText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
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
            public void onClick(View v) {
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
        try{
            ratingText.setText(movie.getRating().trim().replace("IMDb", "IMDb:"));
            qualityText.setText("HD");
        } catch(Exception e){
            e.printStackTrace();
        }
        Picasso.with(this).load(movie.getImageUrl()).fit().placeholder(R.drawable.no_cover).centerCrop().into(smallPoster);
        if(savedInstanceState == null){
            loadMovieDetails(true);
        } else {
            loadMovieDetails(false);
        }
        fetchTrailerId();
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
                openTrailer();
            }
        });
        movieLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(movie.isNsfk() && App.getInstance().prefs.getBoolean("parental_control", false)){
                    Toast.makeText(getBaseContext(), getString(R.string.parental_control_active_content_resctr_lab),Toast.LENGTH_LONG).show();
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
                        showSourcesDialog();
                    } else {
                        if(!historyRecorded){
                            App.noteMovie(movie);
                            historyRecorded = true;
                        }
                    }
                }
            }
        });
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getResources().getString(R.string.admob_intersticial_ad));
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                loadInterstitialAd();
            }
        });
        loadInterstitialAd();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                try{
                    if(App.getInstance().libraryStore.isInFavorites(movie)){
                        addFavoritesButton.setText(getString(R.string.favorited_label));
                        if(optionsMenu != null){
                            optionsMenu.findItem(R.id.action_fav).setIcon(R.drawable.ic_action_favorite);
                        }
                    }
                } catch (Exception e){
                    e.printStackTrace();
                }
                try{
                    if(App.getInstance().libraryStore.isInWatchlist(movie)){
                        watchLaterButton.setEnabled(false);
                        if(optionsMenu != null){
                            optionsMenu.findItem(R.id.action_watch).setIcon(R.drawable.ic_action_watch_later);
                        }
                    }
                } catch (Exception e){
                    e.printStackTrace();
                }
            }
        }, 500);
        if(movie.getServer().equals("cafemovie")) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if(sources.size() > 0){
                        movieLayout.setVisibility(View.VISIBLE);
                    } else {
                        try {
                            String[] oopList = {"Holy Crap!!!","Holy Cow!!!", "Crapppp!!!", "Ooppsss!!!", "Sweet Zombie Jesus!!!","Oh My Pants!!!", "Sweet Whorish Mother of Christ!!!", "Chit Pomme Frites!!!",
                                    "Jumpin' Jesus Jones!!!","Sweet Lemony Lincoln!!!", "Holy Chit!!!"};
                            int elementIndex = new Random().nextInt(oopList.length);
                            if(elementIndex >= oopList.length) elementIndex--;
                            playProgress.setVisibility(View.GONE);
                            AlertDialog alertDialog = new AlertDialog.Builder(MovieDetailPageXMovies.this).create();
                            alertDialog.setTitle("Opps");
                            alertDialog.setIcon(R.drawable.ic_action_sentiment_very_dissatisfied);
                            alertDialog.setMessage(getString(R.string.taking_too_long_mess));
                            alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL,"GO IT",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    });
                            try{
                                alertDialog.show();
                            } catch(Exception e){
                                e.printStackTrace();
                            }
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                    }
                }
            }, 100*1000);
        }
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if(!videoLoaded){
                    if(sources.size() > 0){
                        playProgress.setVisibility(View.GONE);
                        movieLayout.setVisibility(View.VISIBLE);
                    } else {
                        try {
                            String[] oopList = {"Holy Crap!!!","Holy Cow!!!", "Crapppp!!!", "Ooppsss!!!", "Sweet Zombie Jesus!!!","Oh My Pants!!!", "Sweet Whorish Mother of Christ!!!", "Chit Pomme Frites!!!",
                                    "Jumpin' Jesus Jones!!!","Sweet Lemony Lincoln!!!", "Holy Chit!!!"};
                            int elementIndex = new Random().nextInt(oopList.length);
                            if(elementIndex >= oopList.length) elementIndex--;
                            playProgress.setVisibility(View.GONE);
                            AlertDialog alertDialog = new AlertDialog.Builder(MovieDetailPageXMovies.this).create();
                            alertDialog.setTitle("Opps");
                            alertDialog.setMessage(getString(R.string.taking_too_long_mess));
                            alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL,"GO IT",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    });
                            try{
                                alertDialog.show();
                            } catch(Exception e){
                                e.printStackTrace();
                            }
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                    }
                }
            }
        }, 60*1000);
        if (savedInstanceState != null) {
            restoredFromState = true;
            playProgress.setVisibility(View.GONE);
            movieLayout.setVisibility(View.VISIBLE);
            try {
                ArrayList<VideoSource> restored = savedInstanceState.getParcelableArrayList("sources");
                sources.addAll(restored);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void loadInterstitialAd() {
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

    void loadMovieDetails(boolean loadCaptions) {
        String movieTitle = movie.getTitle();
        String movieYear = movie.year;
        if (movieYear.length() != 4) {
            movieYear = "";
        }
        String detailsRequestUrl = "";
        if(movie.isSeries()) {
            movieTitle = movie.getTitle();
            detailsRequestUrl = "http://www.omdbapi.com/?t=" + Uri.encode(movieTitle).replace("%20", "+") + "&plot=short&r=json&apikey=OMDB_API_KEY";
            omdbTitle = movieTitle;
            seriesLookup = true;
        } else {
            detailsRequestUrl = "http://www.omdbapi.com/?t=" + Uri.encode(movieTitle).replace("%20", "+") + "&y=" + movieYear + "&plot=short&r=json&tomatoes=true&apikey=OMDB_API_KEY";
        }
        JsonObjectRequest movieDetailRequest = new JsonObjectRequest(Request.Method.GET, detailsRequestUrl, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // a very short response means OMDb found nothing; fall back to the movie's own data
                if (response.toString().length() < 100) {
                    try {
                        plotText.setText(movie.getPlot());
                        castText.setText(movie.getCast());
                        try {
                            Picasso.with(MovieDetailPageXMovies.this).load(movie.getImageUrl()).fit().centerCrop().into(bigPoster);
                        } catch(OutOfMemoryError e){
                            e.printStackTrace();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    try {
                        String plot = ""; try{plot = response.getString("Plot");}catch(JSONException e){e.printStackTrace();plotText.setText(movie.getPlot());}
                        String actors = "";try{ actors = response.getString("Actors"); }catch (JSONException e){ e.printStackTrace();castText.setText(movie.getCast());}
                        String release = response.getString("Released");
                        String duration = response.getString("Runtime");
                        String genre = response.getString("Genre");
                        String rated = response.getString("Rated");
                        String director = response.getString("Director");
                        String writers = response.getString("Writer");
                        response.getString("Poster");
                        String imdbId = response.getString("imdbID");
                        try{
                            String imdbRating = response.getString("imdbRating");
                            imdbText.setText(imdbRating + " | ");
                        } catch (JSONException e){
                            e.printStackTrace();
                            imdbText.setText("N/A");
                        }
                        MovieDetailPageXMovies.this.imdbId = imdbId;
                        if (imdbId != null && imdbId.length() > 0) {
                            loadSimilarMovies(imdbId);
                            if(App.imdbStreamActive == 1) {
                                try {
                                    final String streamURL = "http://stream.gomo.to/home/movies/" + MovieDetailPageXMovies.this.imdbId + "_hd.mp4";
                                    new AsyncTask<Boolean, Void, Boolean>() {
                                        @Override
                                        protected Boolean doInBackground(Boolean... params) {
                                            return checkUrl(params);
                                        }

                                        @Override
                                        protected void onPostExecute(Boolean result) {
                                            onStreamChecked(result);
                                        }

                                        protected Boolean checkUrl(final Boolean... args) {
                                            return App.getInstance().isUrlReachable(streamURL);
                                        }

                                        protected void onStreamChecked(final Boolean result) {
                                            super.onPostExecute(result);
                                            if (result) {
                                                VideoSource vs = new VideoSource();
                                                vs.url = streamURL;
                                                vs.label = "HDSTREAM - [FCDN]";
                                                sources.add(0, vs);
                                                playProgress.setVisibility(View.GONE);
                                                movieLayout.setVisibility(View.VISIBLE);
                                            }
                                        }
                                    }.execute();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        String production, boxOffice;
                        String bigPosterUrl = "http://img.omdbapi.com/?i=" + imdbId + "&apikey=OMDB_API_KEY&h=600";
                        posterUrl = bigPosterUrl;
                        if(movie.isSeries()) {
                            try {
                                String tSeasons = response.getString("totalSeasons");
                                totalSeasonsText.setText("Total Seasons: "+tSeasons);
                            } catch (JSONException e) {
                                e.printStackTrace();
                                totalSeasonsText.setVisibility(View.GONE);
                            }
                            production = "N/A";
                            boxOffice = "N/A";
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
                        if(!landscape) {
                            String formattedInfo = "Release date: " + release + "\nDuration: " + duration +
                                    "\nGenre: " + genre + "\nRated: " + rated;
                            infoText.setText(formattedInfo);
                        } else {
                            try{
                                if(release != null && release.length() > 5 && release.contains(" ")){
                                    String[] elems = release.split(" ");
                                    release = elems[elems.length - 1];
                                }
                            } catch(Exception e){
                                e.printStackTrace();
                            }
                            String formattedInfo = release + " | " + duration + " | " + genre + "  ";
                            infoText.setText(formattedInfo);
                            //assign rating
                            pgRatingText.setText(rated);
                        }
                        movie.setImdbId(imdbId);
                        productionText.setText(production);
                        directorText.setText(director);
                        writersText.setText(writers); boxOfficeText.setText(boxOffice);
                        plotText.setText(plot); castText.setText(actors);
                        try{
                            Picasso.with(MovieDetailPageXMovies.this).load(bigPosterUrl).fit().centerCrop().into(bigPoster);
                        } catch(OutOfMemoryError e){
                            e.printStackTrace();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if(App.getInstance().prefs.getBoolean("captions", true) && !movie.isSeries() && loadCaptions) {
                        if (imdbId != null && imdbId.length() > 2) {
                            App.getInstance().searchMovieSubtitles(movie, imdbId, movie.getTitle());
                        } else {
                            App.getInstance().searchMovieSubtitles(movie, omdbTitle, movie.getTitle());
                        }
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                try{
                    plotText.setText(movie.getPlot());
                    castText.setText(movie.getCast());
                    try {
                        Picasso.with(MovieDetailPageXMovies.this).load(movie.getImageUrl()).fit().centerCrop().into(bigPoster);
                    } catch(OutOfMemoryError e){
                        e.printStackTrace();
                    }
                } catch (Exception e){
                    e.printStackTrace();
                }
            }
        });
        movieDetailRequest.setRetryPolicy(new DefaultRetryPolicy(App.timeoutMs, 1, 1.0f));
        App.getInstance().addToRequestQueue(movieDetailRequest, "MOVIES_SEARCH");
    }

    @Override
    public void onBackPressed() {
        try{
            if(webView != null) {
                webView.clearCache(true);
                webView.onDestroy();
                webView = null;
            }
        } catch(Exception e){
            e.printStackTrace();
            webView = null;
        }
        super.onBackPressed();
    }

    void openTrailer() {
        if (trailerId == null || trailerId.length() == 0) return;
        boolean success = true;
        try {
            Intent intent = new Intent(this, YouTubePlayerActivity.class);
            intent.putExtra("id", trailerId);
            startActivity(intent);
        } catch (Exception e) {
            success = false;
            e.printStackTrace();
        }
        if (!success) {
            Snackbar.make(findViewById(R.id.activity_player), getString(R.string.cannot_be_played_on_device_yt_lab), Snackbar.LENGTH_SHORT)
                    .show();
        }
    }

    void fetchTrailerId() {
        String trailerQueryUrl = App.apiBaseUrl2 + "/tools/get_trailer.php?q=" + Uri.encode(movie.getTitle()).replace("%20", "+") + "+trailer";
        StringRequest request = new StringRequest(Request.Method.GET, trailerQueryUrl, new Response.Listener<String>() {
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
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                finish();
                break;
            case R.id.action_watch:
                if (App.getInstance().libraryStore.isInWatchlist(movie)) {
                    item.setIcon(R.drawable.ic_action_history);
                    App.getInstance().libraryStore.removeFromWatchlist(movie);
                    Snackbar.make(findViewById(R.id.main_view), R.string.removed_from_watchlist_label, Snackbar.LENGTH_SHORT)
                            .show();
                } else {
                    item.setIcon(R.drawable.ic_action_watch_later);
                    App.getInstance().libraryStore.addToWatchlist(movie);
                    Snackbar.make(findViewById(R.id.main_view), getString(R.string.added_watchlist_lab), Snackbar.LENGTH_SHORT)
                            .show();
                }
                break;
            case R.id.action_fav:
                if (App.getInstance().libraryStore.isInFavorites(movie)) {
                    item.setIcon(R.drawable.love);
                    App.getInstance().libraryStore.removeFavorite(movie);
                    Snackbar.make(findViewById(R.id.main_view), getString(R.string.removed_fav_label), Snackbar.LENGTH_SHORT)
                            .show();
                } else {
                    item.setIcon(R.drawable.ic_action_favorite);
                    App.getInstance().libraryStore.addFavorite(movie);
                    Snackbar.make(findViewById(R.id.main_view), getString(R.string.added_fav_label), Snackbar.LENGTH_SHORT)
                            .show();
                }
                break;
            case R.id.action_imdb:
                if (imdbId != null && imdbId.length() > 2) {
                    String url = "http://www.imdb.com/title/" + imdbId;
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(i);
                } else {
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


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(RESULT_PLAYER_EVENT rs) {
        if (rs == RESULT_PLAYER_EVENT.SUCCESS) {
            videoLoaded = true;
            movieLayout.setVisibility(View.VISIBLE);
            playProgress.setVisibility(View.GONE);
            try {
                webView.loadUrl(getString(R.string.foo_lnk));
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            if (sources.size() > 0) {
                if (webView != null)
                    webView.loadUrl(getString(R.string.foo_lnk));
            } else {
                playProgress.setVisibility(View.GONE);
            }
        }
    }

    void setupWebView(String pageUrl) {
        webView = (XWalkView) findViewById(R.id.webview);
        webView.getSettings().setAllowFileAccessFromFileURLs(true);
        webView.getSettings().setAllowUniversalAccessFromFileURLs(true);
        webView.getSettings().setAllowContentAccess(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(false);
        PlayerResourceClient playerClient = new PlayerResourceClient(webView);
        webView.setResourceClient(playerClient);
        if (webView != null)
            webView.loadUrl(pageUrl);
    }

    class PlayerResourceClient extends XWalkResourceClient {
        boolean pageReady = false;

        public PlayerResourceClient(XWalkView view) {
            super(view);
        }

        @Override
        public void onLoadStarted(XWalkView view, String url) {
            super.onLoadStarted(view, url);
        }

        @Override
        public void onDocumentLoadedInFrame(XWalkView view, long frameId) {
            super.onDocumentLoadedInFrame(view, frameId);
            if(episodeId.length() > 0) return;
            if(webView != null)
            // collect all script tags of the page to find the episode id
            webView.evaluateJavascript("(function()\n" +
                    "{\n" +
                    "    var val = '';\n" +
                    "  var x = document.getElementsByTagName('SCRIPT');\n" +
                    "  for(var i=0; i<x.length; i++)\n" +
                    "    {\n" +
                    "      val = val + x[i].outerHTML;\n" +
                    "    }\n" +
                    "    return val;\n" +
                    "\n" +
                    "})()", new ValueCallback() {
                @Override
                public void onReceiveValue(Object value) {
                    handleScripts((String)value);
                }
                public void handleScripts(String scriptBody){
                    if(scriptBody != null && scriptBody.length() >= 100 && episodeId.length() <= 0) {
                        String body_unc = "";
                        try{
                            body_unc = StringEscapeUtils.unescapeJava(scriptBody);
                        } catch(Exception e){
                            e.printStackTrace();
                            return;
                        }
                        org.jsoup.nodes.Document document = Jsoup.parse(body_unc);
                        org.jsoup.select.Elements scripts = document.select("script");
                        if (scripts.size() >= 1) {
                            for (org.jsoup.nodes.Element script : scripts) {
                                if (script.html().contains("load_player(")) {
                                    try {
                                        String epid = script.html().split("episode_id =")[1].trim().split(";")[0];
                                        if(epid.length() > 2 && epid.length() < 20) {
                                            episodeId = epid;
                                            loadPlayerSources(epid);
                                            break;
                                        }
                                    } catch (Exception e) { e.printStackTrace(); }
                                }
                            }
                        }
                    }
                }
            });
        }

        @Override
        public void onLoadFinished(XWalkView view, String url) {
            super.onLoadFinished(view, url);
            if(webView != null)
            webView.evaluateJavascript("(function()\n" +
                    "{\n" +
                    "    var val = '';\n" +
                    "  var x = document.getElementsByTagName('SCRIPT');\n" +
                    "  for(var i=0; i<x.length; i++)\n" +
                    "    {\n" +
                    "      val = val + x[i].outerHTML;\n" +
                    "    }\n" +
                    "    return val;\n" +
                    "\n" +
                    "})()", new ValueCallback() {
                @Override
                public void onReceiveValue(Object value) {
                    handleScripts((String)value);
                }
                public void handleScripts(String scriptBody){
                    if(scriptBody != null && scriptBody.length() >= 100 && episodeId.length() <= 0) {
                        String body_unc = "";
                        try{
                            body_unc = StringEscapeUtils.unescapeJava(scriptBody);
                        } catch(Exception e){
                            e.printStackTrace();
                            return;
                        }
                        org.jsoup.nodes.Document document = Jsoup.parse(body_unc);
                        org.jsoup.select.Elements scripts = document.select("script");
                        if (scripts.size() >= 1) {
                            for (org.jsoup.nodes.Element script : scripts) {
                                if (script.html().contains("load_player(")) {
                                    try {
                                        String epid = script.html().split("episode_id =")[1].trim().split(";")[0];
                                        if(epid.length() > 2 && epid.length() < 20) {
                                            episodeId = epid;
                                            loadPlayerSources(epid);
                                            break;
                                        }
                                    } catch (Exception e) { e.printStackTrace(); }
                                }
                            }
                        }
                    }
                }
            });
        }
    }

    @Override
    protected void onResume() {
        int random = new Random().nextInt(App.maxDownloads);
        if (interstitialAd != null) {
            if (interstitialAd.isLoaded()) {
                if (random == 1) {
                    if(!App.fastPlayerLaunch) interstitialAd.show();
                }
            } else {
                loadInterstitialAd();
            }
        }
        if ((App.adsShown) && (random != 1) && interstitialAd != null) {
            if (interstitialAd.isLoaded() && !App.fastPlayerLaunch) {
                interstitialAd.show();
                App.adsShown = false;
            }
        }
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        if (EventBus.getDefault().isRegistered(this)) EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    public void onMovieClick(Movie movie) {
        Intent intent = new Intent(this, SearchResultsAllServers.class);
        intent.putExtra("query", movie.getTitle());
        intent.putExtra("img_url", movie.getImageUrl());
        intent.putExtra("server", "");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("year", movie.year);
        startActivity(intent);
    }

    void showCrosswalkMissingDialog() {
        AlertDialog alertDialog = new AlertDialog.Builder(MovieDetailPageXMovies.this).create();
        alertDialog.setTitle(getString(R.string.crosswalk_runtime_missing_mess));
        alertDialog.setMessage(getString(R.string.it_seems_like_crosswalk_mess));
        alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, getString(R.string.cancel_label),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        finish();
                    }
                });
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.from_gooogle_play_label),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setData(Uri.parse("https://play.google.com/store/apps/details?id=org.xwalk.core"));
                        startActivity(i);
                        finish();
                    }
                });
        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.from_other_source_label),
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

    void loadPlayerSources(final String episodeId) {
        String apiUrl = "https://xmovies8.es/ajax/movie/load_player_v3?id=" + episodeId;
        if(retryingPlayer){
            apiUrl = "https://xmovies8.es/ajax/movie/load_player_v3?retry=2&id=" + episodeId;
        }
        StringRequest request = new StringRequest(Request.Method.GET, apiUrl, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject obj = new JSONObject(response);
                    String playlistUrl = obj.getString("value");
                    if (playlistUrl.startsWith("//")) playlistUrl = "https:" + playlistUrl;
                    playlistUrl = playlistUrl + "&_=" + System.currentTimeMillis();
                    // the playlist is fetched from inside the page so that the site's session is used
                    final String asyncJS = "(function()\n" +
                            "{\n" +
                            "    var xhr = new XMLHttpRequest();\n" +
                            "    xhr.open('GET', '"+StringEscapeUtils.escapeEcmaScript(playlistUrl)+"', false);\n" +
                            "    xhr.setRequestHeader('accept','application/json, text/javascript, */*; q=0.01');" +
                            "    xhr.send(null);\n" +
                            "    return xhr.response;\n" +
                            "\n" +
                            "})();";
                    if (webView != null) {
                        webView.evaluateJavascript(asyncJS, new ValueCallback() {
                            @Override
                            public void onReceiveValue(Object value) {
                                parsePlaylist((String) value);
                            }

                            public void parsePlaylist(String response) {
                                String filtered = response.replace("\"{", "{").replace("}\"", "}").replace("\\", "");
                                try {
                                    JSONArray items = new JSONObject(filtered).getJSONArray("playlist");
                                    for (int k = 0; k < items.length(); k++) {
                                        JSONObject jsonObject = items.getJSONObject(k);
                                        String url = jsonObject.getString("file");
                                        VideoSource source = new VideoSource();
                                        source.label = App.getInstance().buildQualityLabel(url);
                                        source.url = url;
                                        sources.add(source);
                                    }
                                    if (sources.size() > 0) {
                                        movieLayout.setVisibility(View.VISIBLE);
                                        playProgress.setVisibility(View.GONE);
                                        if (webView != null) webView.loadUrl(App.androidPlayerAdId);
                                    }
                                }catch(JSONException e){
                                    e.printStackTrace();
                                }
                                if(!retryingPlayer){
                                    retryingPlayer = true;
                                    loadPlayerSources(episodeId);
                                } else {
                                    retryingPlayer = false;
                                }
                            }
                        });
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    if (webView != null) webView.loadUrl(App.androidPlayerAdId);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (webView != null) webView.loadUrl(App.androidPlayerAdId);
            }
        });
        App.getInstance().addToRequestQueue(request, "MOVIES_App_UpdateFFHQ");
    }

    void loadSimilarMovies(String id) {
        String similarUrl = "https://api.themoviedb.org/3/movie/" +
                id + "/similar?api_key=" + App.tmdbApiKey + "&language=en-US&page=1";
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, similarUrl, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    JSONArray results = response.getJSONArray("results");
                    for (int i = 0; i < results.length(); i++) {
                        JSONObject current = results.getJSONObject(i);
                        Movie movie = new Movie();
                        movie.setTitle(current.getString("title"));
                        String posterUrl = App.tmdbImageBaseUrl + "w185" + current.getString("poster_path");
                        movie.setImageUrl(posterUrl);
                        String year = "";
                        String releaseDate = current.getString("release_date");
                        try {
                            year = releaseDate.split("-")[0];
                        }catch(Exception e){
                            e.printStackTrace();
                            year = current.getString("release_date");
                        }
                        movie.year = year;
                        similarMovies.add(movie);
                    }
                    if (similarMovies.size() > 0) {
                        Collections.reverse(similarMovies);
                        similarRecyclerView.addItemDecoration(new SpacingItemDecoration(10));
                        similarRecyclerView.setAdapter(similarMoviesAdapter);
                        similarMoviesAdapter.notifyDataSetChanged();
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
    public void onMessageEvent(VideoSourcesEvent vse) {
                if (vse.sources.size()> 0) {

                }
                for (VideoSource source : vse.sources) {
                    sources.add(0, source);
                }
                if (vse.sources.size() == 1) {
                    String sourceUrl = vse.sources.get(0).url;
                    if(App.getInstance().isDebridHost(sourceUrl) && App.getInstance().prefs.getBoolean("rd_signed_in",false))
                    resolveRealDebrid(vse.sources.get(0).url);
                }
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        movieLayout.setVisibility(View.VISIBLE);
                        playProgress.setVisibility(View.GONE);
                    }
                }, 5 * 1000);
        try{sourcesAdapter.notifyDataSetChanged();}catch(Exception e){e.printStackTrace();}
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(VideoSource vse) {
        if(!sources.contains(vse))
            sources.add(0, vse);
        if (movieLayout.getVisibility() != View.VISIBLE) {
            movieLayout.setVisibility(View.VISIBLE);
            playProgress.setVisibility(View.GONE);
        }
        try{sourcesAdapter.notifyDataSetChanged();}catch(Exception e){e.printStackTrace();}
    }

    void resolveRealDebrid(final String url) {
        if (App.getInstance().prefs.getBoolean("rd_signed_in", false)) {
            StringRequest request = new StringRequest(Request.Method.POST, "https://api.real-debrid.com/rest/1.0/unrestrict/link", new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    JSONObject object =null;
                    try { object = new JSONObject(response); }catch(JSONException e){e.printStackTrace();}
                    try {
                        String fileSize = object.getString("filesize");
                        String fUrl = object.getString("download");
                        String filename = object.getString("filename");
                        int streamable = object.getInt("streamable");
                        if (streamable == 1) {
                            String quality = "1080p";
                            long fileSizeValue = Long.parseLong(fileSize);
                            if (fileSizeValue < 1500000000L) quality = "720p";
                            try {
                                if (filename.contains("720p")) {
                                    quality = "720p";
                                }
                                if (filename.contains("1080p")) {
                                    quality = "1080p";
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            VideoSource vs = new VideoSource();
                            String hoster = object.getString("host");
                            try{
                                if(hoster.contains(".")){
                                    hoster = hoster.split("\\.")[0].toUpperCase();
                                }
                            }catch(Exception e){
                                e.printStackTrace();
                            }
                            if (fileSize.length() > 3) {
                                vs.label = quality + "[" + App.formatFileSize(Long.parseLong(fileSize)) + "][" + hoster.toUpperCase() + "][RDebrid]";
                            } else {
                                vs.label = quality + " - [RDebrid]";
                            }
                            vs.debrid = true;
                            vs.url = fUrl;
                            sources.add(0, vs);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                }
            }
            ) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("Authorization", "Bearer "+ App.getInstance().prefs.getString("rd_access_token", ""));
                    return params;
                }

                @Override
                public Map<String, String> getParams() throws AuthFailureError {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("link", url);
                    return params;
                }
            };
            App.getInstance().addToRequestQueue(request, url);
        }
    }

    void createLoadingView(){
        rdLoadingView = (getLayoutInflater().inflate(R.layout.fragment_real_devrid_loading, null));
        rdRecyclerView = (RecyclerView) rdLoadingView.findViewById(R.id.recyclerview);
        stopButton = (ImageButton) rdLoadingView.findViewById(R.id.stop_button);
        rdHeaderLayout = (LinearLayout) rdLoadingView.findViewById(R.id.rd_view_header);
        sourcesAdapter  = new VideoSourceAdapter(this, sources, columnCount);
        rdRecyclerView.setAdapter(sourcesAdapter);
        rdRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        stopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try{
                    rdHeaderLayout.setVisibility(View.GONE);
                }catch(Exception e){
                    e.printStackTrace();
                }
                SystemEvent se = new SystemEvent();
                se.action = SystemEvent.ACTION.STOP_LOADING_RD;
                EventBus.getDefault().post(se);
            }
        });
    }

    void showSourcesDialog() {
        if (sources.size() == 0) {
            return;
        }
        if (sources.size() > 0 && !historyRecorded) {
            App.noteMovie(movie);
            historyRecorded = true;
        }
            createLoadingView();
            if(restoredFromState){
                try{
                    rdHeaderLayout.setVisibility(View.GONE);
                }catch(Exception e) {
                    e.printStackTrace();
                }
            }
            final AlertDialog alertDialog = new AlertDialog.Builder(MovieDetailPageXMovies.this).create();
            alertDialog.setTitle("Sources");
            alertDialog.setIcon(R.drawable.ic_action_icons8_menu_100);
            alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.download_label),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            if(selectedSource == null){
                                Toast.makeText(getBaseContext(), getString(R.string.please_select_res_label), Toast.LENGTH_LONG).show();
                                return;
                            }
                            String videoUrl = selectedSource.url;
                            if (videoUrl.contains(".m3u8")) {
                                Toast.makeText(getBaseContext(), getString(R.string.hls_not_downloadable), Toast.LENGTH_SHORT).show();
                            } else
                                {
                                    if (ContextCompat.checkSelfPermission(MovieDetailPageXMovies.this,
                                        android.Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
                                ActivityCompat.requestPermissions(MovieDetailPageXMovies.this, new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 200);
                            } else
                            {
                                if (videoUrl.trim().startsWith("//")) {
                                    videoUrl = "http:" + videoUrl;
                                }
                                dialog.dismiss();
                                if (!videoUrl.contains("openload.") && (!videoUrl.contains("oload.") || App.getInstance().isPlayableUrl(videoUrl))) {
                                    if (App.getInstance().isSupportedHost(videoUrl)) {
                                        App.getInstance().startDownloadAlt(MovieDetailPageXMovies.this, videoUrl, movie.getTitle(), movie.getImageUrl());
                                    } else {
                                        try {
                                            App.getInstance().downloadMovie(MovieDetailPageXMovies.this, Uri.parse(videoUrl), movie.getTitle(), movie.getImageUrl());
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                        dialog.dismiss();
                                    }
                                } else {
                                    App.getInstance().startDownload(MovieDetailPageXMovies.this, videoUrl, movie.getTitle(), movie.getImageUrl());
                                }
                            }
                        }
                    }
                });
        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.play_label),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if(selectedSource == null){
                            Toast.makeText(getBaseContext(), getString(R.string.please_select_res_label), Toast.LENGTH_LONG).show();
                            return;
                        }
                        String videoUrl = selectedSource.url;
                        try{
                            if(posterUrl != null && posterUrl.length() > 10){
                                movie.setImageUrl(posterUrl);
                            }
                            App.getInstance().libraryStore.addToWatchlist(movie);
                        } catch (Exception e){
                            e.printStackTrace();
                        }
                        if (videoUrl.trim().startsWith("//")) {
                            videoUrl = "http:" + videoUrl;
                        }
                        if(App.getInstance().prefs.getBoolean("change_player",false) && !App.getInstance().isSupportedHost(videoUrl)){
                            App.getInstance().playInExternalPlayer(MovieDetailPageXMovies.this, videoUrl);
                        } else {
                            Intent intent = new Intent(MovieDetailPageXMovies.this, PlayerActivity.class);
                            intent.putExtra("url", videoUrl);
                            intent.putExtra("title", movie.getTitle());
                            intent.putExtra("cap", captionUrl);
                            intent.putExtra("img_url", movie.getImageUrl());
                            intent.putExtra("index", sources.indexOf(selectedSource));
                            intent.putExtra("movie", movie);
                            intent.putExtra("episode_number", 1);
                            intent.putExtra("imdbID", movie.getImdbId());
                            intent.putExtra("title_simple", movie.getTitle());
                            intent.putExtra("movie_url", movie.getUrl());
                            intent.putExtra("BIG_POSTER_URL", posterUrl);
                            Bundle b = new Bundle();
                            b.putParcelableArrayList("sources", sources);
                            intent.putExtra("uris", b);
                            startActivity(intent);
                        }
                        dialog.dismiss();
                    }
                });
        try {
            alertDialog.setView(rdLoadingView);
            try {
                alertDialog.show();
            }catch(Exception e) {
                e.printStackTrace();
            }
        } catch(Exception e){
                e.printStackTrace();
        }

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                rdRecyclerView.scrollToPosition(scrollPosition);
            }
        }, 500);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(SystemEvent event) {
        if (event.action == SystemEvent.ACTION.DONE_LOADING_RD) {
            restoredFromState = true;
            try{
                rdHeaderLayout.setVisibility(View.GONE);
            }catch(Exception e){
                e.printStackTrace();
            }
        }
    }

    public void selectSource(VideoSource videoSource, boolean download) {
        if(download) {
            selectedSource = videoSource;
        } else {
            String videoUrl = videoSource.url;
            try{
                if(posterUrl != null && posterUrl.length() > 10){
                    movie.setImageUrl(posterUrl);
                }
                App.getInstance().libraryStore.addToWatchlist(movie);
            } catch (Exception e){
                e.printStackTrace();
            }
            if (videoUrl.trim().startsWith("//")) {
                videoUrl = "http:" + videoUrl;
            }
            if(App.getInstance().prefs.getBoolean("change_player",false) && !App.getInstance().isSupportedHost(videoUrl)){
                App.getInstance().playInExternalPlayer(MovieDetailPageXMovies.this, videoUrl);
            } else {
                Intent intent = new Intent(MovieDetailPageXMovies.this, PlayerActivity.class);
                intent.putExtra("url", videoUrl);
                intent.putExtra("title", movie.getTitle());
                intent.putExtra("cap", captionUrl);
                intent.putExtra("img_url", movie.getImageUrl());
                intent.putExtra("index", sources.indexOf(videoSource));
                intent.putExtra("movie", movie);
                intent.putExtra("episode_number", 1);
                intent.putExtra("imdbID", movie.getImdbId());
                intent.putExtra("title_simple", movie.getTitle());
                intent.putExtra("movie_url", movie.getUrl());
                intent.putExtra("BIG_POSTER_URL", posterUrl);
                Bundle b = new Bundle();
                b.putParcelableArrayList("sources", sources);
                intent.putExtra("uris", b);
                startActivity(intent);
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelableArrayList("sources",sources);
    }
}
