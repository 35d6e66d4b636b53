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
import com.getkeepsafe.taptargetview.TapTarget;
import com.getkeepsafe.taptargetview.TapTargetView;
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
import com.mitavex.freeiptv.events.SourcesBatchEvent;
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
import org.xwalk.core.XWalkView;

public class MovieDetailActivityIsStream extends AppCompatActivity implements MovieClickListener {
    Toolbar toolbar;
    boolean plotExpanded = false;
    TextView plotText;
    TextView moreText;
    TextView titleText;
    TextView titleButton;
    ImageView smallPoster;
    ImageView bigPoster;
    public LinearLayout rdHeaderLayout;
    TextView infoText;
    TextView writersText;
    TextView directorText;
    TextView boxOfficeText;
    TextView ratingText;
    TextView castText;
    TextView qualityText;
    TextView productionText;
    TextView imdbText;
    int cardWidth = 22000;
    TextView totalSeasonsText;
    TextView pgRatingText;
    MKLoader playProgress;
    MKLoader subProgress;
    boolean sourcesLoaded = false;
    ImageButton favButton;
    Button changeServerButton;
    Button allSeasonButton;
    Button watchLaterButton;
    Button favoritesButton;
    RelativeLayout movieLayout;
    RelativeLayout trailerLayout;
    public VideoSourceAdapter sourcesAdapter;
    RecyclerView similarRecycler;
    boolean landscape = false;
    VideoSource selectedSource;
    boolean fromAllServers = false;
    String titleQuery = "";
    String imdbId = null;
    Movie movie;
    boolean isSeries = false;
    String bigPosterUrl = "";
    public View loadingView;
    public RecyclerView loadingRecycler;
    public ImageButton stopButton;
    Button imdbButton;
    int scrollPosition = -1;
    private AdView adView;
    InterstitialAd interstitialAd;
    Menu optionsMenu;
    String trailerId= "";
    boolean downloadPrompted = false;
    String logTag = "TAGG";
    ArrayList<VideoSource> sources = new ArrayList<>();
    String captionUrl = "";
    boolean isReady = false;
    ArrayList<String> sourceNames = new ArrayList<>();
    String token = "";
    boolean dialogShown = false;
    boolean playedExternally = false;
    public boolean rdDone=false;
    private static int tutorialDelay = 2000;


    @Override
    public void onMovieClick(Movie movie) {
        Intent intent = new Intent(MovieDetailActivityIsStream.this, SearchResultsAllServers.class);
        intent.putExtra("query", movie.getTitle());
        intent.putExtra("img_url", movie.getImageUrl());
        intent.putExtra("server", "");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("year", movie.year);
        startActivity(intent);
    }
        @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            setContentView(R.layout.activity_movie_detail_cafe);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        fromAllServers = getIntent().getBooleanExtra("is_from_all_server_activity", false);

        if (savedInstanceState == null)
            App.videoSources.clear();

        imdbButton = (Button)findViewById(R.id.imdb_but);
        imdbButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(imdbId != null && imdbId.length() > 2) {
                    String imdbUrl = "http://www.imdb.com/title/" + imdbId;

                    if (App.getInstance().isTelevision()) {
                        Intent intent = new Intent(MovieDetailActivityIsStream.this, WebViewActivity.class);
                        intent.putExtra("url", imdbUrl);
                        startActivity(intent);
                    } else {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(imdbUrl));
                        startActivity(intent);
                    }
                }else{
                    String url = "http://m.imdb.com/find?ref_=nv_sr_fn&s=all&q=" + Uri.encode(movie.getTitle()).replace("%20", "+");
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse(url));
                    startActivity(i);
                }
            }
        });
        movie = (Movie) getIntent().getSerializableExtra("movie");
        App.getInstance().searchMovieSubtitles(movie, movie.getTitle(), movie.getTitle());

        if (savedInstanceState == null)
            try{
                App.getInstance().loadMovieSources(movie);
            }catch (Exception ex){
                ex.printStackTrace();
            }

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            try {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                getSupportActionBar().setTitle(movie.getTitle());
            }catch (Exception ex){
                ex.printStackTrace();
            }
        }

        Configuration config = getResources().getConfiguration();
        if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
            this.landscape = false;
        } else {
            getSupportActionBar().hide();
            this.landscape = true;
        }
        EventBus.getDefault().register(this);
        App.getInstance().isLoading = false;
        subProgress = findViewById(R.id.progress_sub);
        MobileAds.initialize(MovieDetailActivityIsStream.this, getResources().getString(R.string.admob_app_id));
        adView = (AdView)findViewById(R.id.ad_view);
        AdRequest adRequest = new AdRequest.Builder()
                .build();
        if(!App.adsDisabled) {
            adView.loadAd(adRequest);
        }

        allSeasonButton = (Button) findViewById(R.id.all_season_button_new);
        titleText = (TextView) findViewById(R.id.movie_title);
        movie.setCast(movie.getCast().replace("  ","").replace(":", ": ").replace("Stars:", "\nStars:"));
        similarRecycler = (RecyclerView) findViewById(R.id.recyclerview_similar);
        similarAdapter = new MoviesAdapter(getBaseContext(), similarMovies, this, cardWidth, this);
        LinearLayoutManager similarLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, true);
        similarLayoutManager.setStackFromEnd(true);
        similarRecycler.setLayoutManager(similarLayoutManager);
        titleText.setText(movie.getTitle());
        changeServerButton = (Button) findViewById(R.id.change_server_button_new);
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

        if(!App.adsDisabled) {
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
        try {
            ratingText.setTypeface(face);
        }catch (Exception ex){ ex.printStackTrace();}
        castText.setTypeface(face);
        productionText.setTypeface(face);
        plotText.setTypeface(face);
        changeServerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(fromAllServers){
                    finish();
                }else {
                    Intent intent = new Intent(MovieDetailActivityIsStream.this, SearchResultsAllServers.class);
                    intent.putExtra("img_url", movie.getImageUrl());
                    intent.putExtra("server", movie.getServer());
                    intent.putExtra("query", movie.getTitle());
                    intent.putExtra("year", movie.year);
                    startActivity(intent);
                }
            }
        });

        if (movie.isSeries() && (getIntent().getStringExtra("hide_button_all_season") == null)) {
            allSeasonButton.setVisibility(View.VISIBLE);
        } else {
            allSeasonButton.setVisibility(View.GONE);
        }
        allSeasonButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MovieDetailActivityIsStream.this, SerieSeasonsActivity.class);
                intent.putExtra("query", movie.getTitle());
                intent.putExtra("server", movie.getServer());
                if (bigPosterUrl != null && bigPosterUrl.length() > 5 && bigPosterUrl.contains("http")) {
                    movie.setImageUrl(bigPosterUrl);
                }
                intent.putExtra("img_url", movie.getImageUrl());
                startActivity(intent);
            }
        });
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
        watchLaterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (!App.getInstance().db.isInWatchlist(movie)) {
                    App.getInstance().db.addToWatchlist(movie);
                    Snackbar.make(findViewById(R.id.main_view), getString(R.string.added_watchlist_lab), Snackbar.LENGTH_SHORT).show();
                    watchLaterButton.setEnabled(false);
                } else {
                    watchLaterButton.setEnabled(false);
                }

            }
        });
        favoritesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!App.getInstance().db.isInFavorites(movie)) {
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
        titleButton = (TextView) findViewById(R.id.movie_title_button);

        movieLayout.requestFocus();
        if (savedInstanceState == null)
            loadStreamSources();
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
        try {
            ratingText.setText(movie.getRating().trim().replace("IMDb", "IMDb:"));
            qualityText.setText("HD");
        }catch (Exception ex){
            ex.printStackTrace();
        }
        try {
            Picasso.with(MovieDetailActivityIsStream.this)
                    .load(movie.getImageUrl())
                    .fit()
                    .placeholder(R.drawable.no_cover)
                    .centerCrop()
                    .into(smallPoster);
        }catch (OutOfMemoryError ex){
            ex.printStackTrace();
        }

        loadMovieDetails(savedInstanceState == null);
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
                playTrailer();
            }
        });
        movieLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(movie.isNsfk() && App.getInstance().prefs.getBoolean("parental_control", false)) {
                    Toast.makeText(getBaseContext(), getString(R.string.parental_control_active_content_resctr_lab), Toast.LENGTH_LONG).show();
                }else {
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
                try {
                    if (App.getInstance().db.isInFavorites(movie)) {
                        favoritesButton.setText(getString(R.string.favorited_label));
                        if (optionsMenu != null)
                            optionsMenu.findItem(R.id.action_fav).setIcon(R.drawable.ic_action_favorite);
                    }
                }catch (Exception ex){ ex.printStackTrace(); }
                try {
                    if (App.getInstance().db.isInWatchlist(movie)) {
                        watchLaterButton.setEnabled(false);
                        if (optionsMenu != null)
                            optionsMenu.findItem(R.id.action_watch).setIcon(R.drawable.ic_action_watch_later);
                    }
                }catch (Exception ex){ex.printStackTrace();}
            }
        }, 500);
        if (movie.getServer().equals("is_movies")){
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    changeServerButton.setVisibility(View.VISIBLE);
                    if(sources.size() > 0){
                        movieLayout.setVisibility(View.VISIBLE);
                    }else {
                        try {
                            playProgress.setVisibility(View.GONE);
                            AlertDialog alertDialog = new AlertDialog.Builder(MovieDetailActivityIsStream.this).create();
                            alertDialog.setTitle("Opps");
                            alertDialog.setIcon(R.drawable.ic_action_sentiment_very_dissatisfied);
                            alertDialog.setMessage(getString(R.string.taking_too_long_mess));
                            alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, getString(R.string.got_it),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    });
                            try {
                                alertDialog.show();
                            }catch (Exception ex){
                                ex.printStackTrace();
                            }
                        }catch (Exception ex){
                            ex.printStackTrace();
                        }
                    }
                }
            }, 40000);

        }
        showChangeServerTutorial();
        if(savedInstanceState != null){
            rdDone = true;
            playProgress.setVisibility(View.GONE);
            movieLayout.setVisibility(View.VISIBLE);
            try {
                ArrayList<VideoSource> src = savedInstanceState.getParcelableArrayList("sources");
                sources.addAll(src);
            }catch (Exception ex){
                ex.printStackTrace();
            }
        }
    }
    private void loadInterstitialAd(){
        if(!App.adsDisabled) {
            AdRequest ad = new AdRequest.Builder().build();
            interstitialAd.loadAd(ad);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.movie_detail_menu, menu);
        optionsMenu = menu;
        try {
            CastButtonFactory.setUpMediaRouteButton(getApplicationContext(), menu, R.id.media_route_menu_item);
        }catch (Exception ex){ ex.printStackTrace(); }
        return true;
    }

    void loadMovieDetails(boolean isFirstLoad) {
        String fixedTitle = movie.getTitle();
        String year = movie.year;
        if (year.length() != 4) {
            year = "";
        }
        final String searchUrl;
        if (movie.isSeries()) {
            String title = movie.getTitle();
            searchUrl = "http://www.omdbapi.com/?t=" + Uri.encode(title).replace("%20", "+") + "&plot=short&r=json&apikey=YOUR_OMDB_API_KEY";
            titleQuery = title;
            isSeries = true;
        } else {
            searchUrl = "http://www.omdbapi.com/?t=" + Uri.encode(fixedTitle).replace("%20", "+") + "&y=" + year + "&plot=short&r=json&tomatoes=true&apikey=YOUR_OMDB_API_KEY";
        }
        JsonObjectRequest req = new JsonObjectRequest(Request.Method.GET, searchUrl,
                null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // Short responses mean OMDb had no match: fall back to the movie's own data
                if(response.toString().length() < 100){
                    try {
                        plotText.setText(movie.getPlot());
                        castText.setText(movie.getCast());
                        try {
                            Picasso.with(MovieDetailActivityIsStream.this)
                                    .load(movie.getImageUrl())
                                    .fit()
                                    .centerCrop()
                                    .into(bigPoster);
                        }catch (OutOfMemoryError ex){
                            ex.printStackTrace();
                        }
                    }catch (Exception ex){ex.printStackTrace();}
                }else {
                    String plot = "";
                    try {
                        String released = "N/A",
                                genre = "N/A", production = "N/A", boxOffice = "N/A";
                        String runTime = "N/A";
                        String director = "N/A";
                        String writer = "N/A";
                        String actors = "N/A";
                        String rated = "N/A";
                        String totalSeasons = "N/A";
                        String imdb = "";
                        try {
                            plot = response.getString("Plot");
                        } catch (JSONException ex) {
                            ex.printStackTrace();
                            plotText.setText(movie.getPlot());
                        }
                        try {
                            actors = response.getString("Actors");
                        } catch (JSONException ex) {
                            ex.printStackTrace();
                            castText.setText(movie.getCast());
                            actors = "";
                        }
                        released = response.getString("Released");
                        runTime = response.getString("Runtime");
                        genre = response.getString("Genre");
                        rated = response.getString("Rated");
                        director = response.getString("Director");
                        writer = response.getString("Writer");
                        response.getString("Poster");
                        imdb = response.getString("imdbID");
                        try {
                            String imdbRating = response.getString("imdbRating");
                            imdbText.setText(imdbRating + " | ");
                        } catch (JSONException ex) {
                            ex.printStackTrace();
                            imdbText.setText("N/A");
                        }
                        imdbId = imdb;
                        if (imdbId != null && imdbId.length() > 0) {
                            loadSimilarMovies(imdb);
                            if(App.getInstance().imdbStreamActive == 1){
                                try {
                                    String src = "http://stream.gomo.to/home/movies/" + imdbId + "_hd.mp4";
                                    new AsyncTask<Boolean, Void, Boolean>(){
                                        @Override
                                        protected Boolean doInBackground(Boolean... params) {
                                            return App.getInstance().isUrlReachable(src);
                                        }

                                        @Override
                                        protected void onPostExecute(Boolean aBoolean) {
                                            super.onPostExecute(aBoolean);
                                            if(aBoolean){
                                                VideoSource vs = new VideoSource();
                                                vs.url = src;
                                                vs.label = "HDSTREAM - [FCDN]";
                                                sources.add(0, vs);
                                                playProgress.setVisibility(View.GONE);
                                                movieLayout.setVisibility(View.VISIBLE);
                                            }
                                        }
                                    }.execute();
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }

                            }
                        }
                        bigPosterUrl = "http://img.omdbapi.com/?i=" + imdb + "&apikey=YOUR_OMDB_API_KEY&h=600";
                        if (movie.isSeries()) {
                            try {
                                totalSeasons = response.getString("totalSeasons");
                                totalSeasonsText.setText("Total Seasons: " + totalSeasons);
                            } catch (JSONException ex) {
                                ex.printStackTrace();
                                totalSeasonsText.setVisibility(View.GONE);
                            }
                        } else {
                            try {
                                production = response.getString("Production");
                                boxOffice = response.getString("BoxOffice");
                            } catch (JSONException ex) {
                                ex.printStackTrace();
                                production = "N/A";
                                boxOffice = "N/A";
                            }
                        }
                        if (!landscape) {
                            String releaseDate = "Release date: " + released;
                            String movieInfo = releaseDate + "\nDuration: " + runTime + "\nGenre: " + genre + "\nRated: " + rated;
                            infoText.setText(movieInfo);
                        } else {
                            try {
                                if (released != null && released.length() > 5 && released.contains(" ")) {
                                    String date[] = released.split(" ");
                                    released = date[date.length - 1];
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                            String movieInfo = released + " | " + runTime + " | " + genre + "  ";
                            infoText.setText(movieInfo);
                            pgRatingText.setText(rated);
                        }
                        movie.setImdbId(imdb);
                        productionText.setText(production);
                        directorText.setText(director);
                        writersText.setText(writer);
                        boxOfficeText.setText(boxOffice);
                        plotText.setText(plot);
                        castText.setText(actors);

                        try {
                            Picasso.with(MovieDetailActivityIsStream.this)
                                    .load(bigPosterUrl)
                                    .fit()
                                    .centerCrop()
                                    .into(bigPoster);
                        } catch (OutOfMemoryError ex) {
                            ex.printStackTrace();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if(App.getInstance().prefs.getBoolean("captions", true)) {
                        if (!movie.isSeries() && isFirstLoad) {
                            if (imdbId != null && imdbId.length() > 2) {
                                App.getInstance().searchMovieSubtitles(movie, imdbId, movie.getTitle());
                            } else {
                                App.getInstance().searchMovieSubtitles(movie, titleQuery, movie.getTitle());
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
                        Picasso.with(MovieDetailActivityIsStream.this)
                                .load(movie.getImageUrl())
                                .fit()
                                .centerCrop()
                                .into(bigPoster);
                    } catch (OutOfMemoryError ex) {
                        ex.printStackTrace();
                    }
                }catch (Exception ex){ex.printStackTrace();}
            }
        });
        App.getInstance().addToRequestQueue(req, "MOVIES_SEARCH");
    }

MoviesAdapter similarAdapter;
ArrayList<Movie> similarMovies = new ArrayList<>();
    @Override
    public void onBackPressed() {
        try {
            if (webView != null) {
                webView.clearCache(true);
                webView.onDestroy();
                webView = null;
            }
        }catch (Exception ex){
            ex.printStackTrace();
            webView = null;
        }
        super.onBackPressed();
    }

    void playTrailer(){
        if(trailerId == null || trailerId.length() == 0){
            return;
        }
        try {
            Intent intent = new Intent(MovieDetailActivityIsStream.this, YouTubePlayerActivity.class);
            intent.putExtra("id", trailerId);
            startActivity(intent);
        }catch (Exception ex){
            ex.printStackTrace();
            Snackbar.make(findViewById(R.id.activity_player),
                    getString(R.string.cannot_be_played_on_device_yt_lab),
                    Snackbar.LENGTH_SHORT).show();
        }
    }
    void fetchTrailerId(){

        String url = App.apiBaseUrl2 + "/tools/get_trailer.php?q=" + Uri.encode(movie.getTitle()).replace("%20", "+") + "+trailer";
        StringRequest strReq = new StringRequest(Request.Method.GET,
                url, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                try {
                    trailerId = response.trim();
                }catch (Exception ex){
                    ex.printStackTrace();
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

        switch (id) {
            case android.R.id.home:
                finish();
                break;
            case R.id.action_watch:
            if(App.getInstance().db.isInWatchlist(movie)){
                item.setIcon(R.drawable.ic_action_history);
                App.getInstance().db.removeFromWatchlist(movie);
                Snackbar.make(findViewById(R.id.main_view), getString(R.string.removed_fav_label), Snackbar.LENGTH_SHORT).show();
            }else {
                item.setIcon(R.drawable.ic_action_watch_later);
                App.getInstance().db.addToWatchlist(movie);
                Snackbar.make(findViewById(R.id.main_view), getString(R.string.added_watchlist_lab), Snackbar.LENGTH_SHORT).show();
            }
                break;
            case R.id.action_fav:
                if(App.getInstance().db.isInFavorites(movie)) {
                    item.setIcon(R.drawable.love);
                    App.getInstance().db.removeFavorite(movie);
                    Snackbar.make(findViewById(R.id.main_view), getString(R.string.removed_fav_label), Snackbar.LENGTH_SHORT).show();
                }else {
                    item.setIcon(R.drawable.ic_action_favorite);
                    App.getInstance().db.addFavorite(movie);
                    Snackbar.make(findViewById(R.id.main_view), getString(R.string.added_fav_label), Snackbar.LENGTH_SHORT).show();
                }
                break;
            case R.id.action_imdb:
                if(imdbId != null && imdbId.length() > 2) {
                    String url = "http://www.imdb.com/title/" + imdbId;
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse(url));
                    startActivity(i);
                }else{
                    String url = "http://m.imdb.com/find?ref_=nv_sr_fn&s=all&q=" + Uri.encode(movie.getTitle()).replace("%20", "+");
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse(url));
                    startActivity(i);
                }
                break;
            default:
                return super.onOptionsItemSelected(item);
        }

        return true;
    }
    @Override
    protected void onResume() {
        Random ra = new Random();
        int opport = ra.nextInt(App.maxDownloads);

        if (interstitialAd != null) {
            if (interstitialAd.isLoaded()) {
                if( opport == 1 && !App.adsDisabled) {
                    interstitialAd.show();
                }
            } else {
                loadInterstitialAd();
            }
        }
        if (App.adsShown && opport != 1) {
            if (interstitialAd.isLoaded() && !App.adsDisabled) {
                interstitialAd.show();
                App.adsShown = false;
            }
        }
    super.onResume();
    }
    XWalkView webView;

     void loadStreamSources(){
         String url = App.flixanityAjax + "/" + App.embedsPath;
         if (movie.getUrl().contains("cartoonhd")){
             url = App.cartoonBaseUrl + "/" + App.cartoonEmbedsPath;
         }

         final ArrayList<VideoSource> foundSources = new ArrayList<>();
         StringRequest strReq = new StringRequest(Request.Method.POST,
                 url, new Response.Listener<String>() {

             @Override
             public void onResponse(final String response) {
                 if(response.length() >= 20) {
                     new AsyncTask<Void, Void, Void>(){
                         @Override
                         protected Void doInBackground(Void... params) {
                             try {
                                 JSONObject responseJo = new JSONObject(response);
                                 // Google, Blogspot and Akamai hosted embeds are labelled with their host name
                                 if(response.contains("google") || response.contains("blogspot.com") || response.contains("akamaized.")){
                                     JSONArray array = responseJo.names();
                                     for(int i =0; i<array.length(); i++){
                                         try {
                                             JSONObject serverObj = responseJo.getJSONObject(array.getString(i));
                                             String sourceUrl = serverObj.getString("embed");
                                             String type = serverObj.getString("type");
                                             if(type.contains("-")){
                                                 try{
                                                     type = type.split("-")[1];
                                                 }catch (Exception ex){ex.printStackTrace();}
                                             }
                                             if(type.contains("blogspot") || type.contains("google") || type.contains("akamaized.")) {
                                                 Document doc = Jsoup.parse(sourceUrl);
                                                 Elements ifrElms = doc.select("IFRAME");
                                                 Element ifr = ifrElms.get(0);
                                                 VideoSource externalSrc = new VideoSource();
                                                 externalSrc.url = ifr.attr("src").replace("\\", "");
                                                 externalSrc.label = type + " - [" + App.getInstance().extractHostName(externalSrc.url) + "]";
                                                 if(!foundSources.contains(externalSrc) && App.getInstance().acceptsUrl(externalSrc.url)){
                                                     foundSources.add(externalSrc);
                                                 }
                                                 if (App.getInstance().isDebridHost(externalSrc.url)) {
                                                     unrestrictLink(externalSrc.url);
                                                 }
                                             }
                                         }catch (Exception ex){
                                             ex.printStackTrace();
                                         }
                                     }
                                 }
                                 JSONArray array = responseJo.names();
                                 for(int i =0; i<array.length(); i++){
                                     try {
                                         JSONObject serverObj = responseJo.getJSONObject(array.getString(i));
                                         String sourceUrl = serverObj.getString("embed");
                                         String type = serverObj.getString("type");
                                         if(!type.contains("blogspot") && !type.contains("google") && !response.contains("akamaized.")) {
                                             Document doc = Jsoup.parse(sourceUrl);
                                             Elements ifrElms = doc.select("IFRAME");
                                             Element ifr = ifrElms.get(0);
                                             VideoSource externalSrc = new VideoSource();
                                             externalSrc.label = type;
                                             externalSrc.url = ifr.attr("src").replace("\\", "");
                                             externalSrc.label = App.getInstance().buildQualityLabel(externalSrc.url);
                                             if(!foundSources.contains(externalSrc)) {
                                                 foundSources.add(externalSrc);
                                             }
                                             if (App.getInstance().isDebridHost(externalSrc.url)) {
                                                 unrestrictLink(externalSrc.url);
                                             }
                                         }
                                     }catch (Exception ex){
                                         ex.printStackTrace();
                                     }
                                 }
                             } catch (JSONException ex) {
                                 ex.printStackTrace();
                             }catch (Exception ex){
                                 ex.printStackTrace();
                             }
                             return null;
                         }

                         @Override
                         protected void onPostExecute(Void aVoid) {
                             for (VideoSource vs : new ArrayList<>(foundSources)) {
                                 if (sources.contains(vs)) {
                                     foundSources.remove(vs);
                                 } else {
                                     sources.add(vs);
                                 }
                             }
                             try {
                                 sourcesAdapter.notifyDataSetChanged();
                             }catch (Exception ex){ex.printStackTrace();}
                             if (sources.size() > 0) {
                                 new Handler().postDelayed(new Runnable() {
                                     @Override
                                     public void run() {
                                         sourcesLoaded = true;
                                         playProgress.setVisibility(View.GONE);
                                         movieLayout.setVisibility(View.VISIBLE);
                                         changeServerButton.setVisibility(View.VISIBLE);
                                     }
                                 }, 2000);
                                 if (playedExternally && foundSources.size() > 0) {
                                     // Notify any source update
                                     SourcesBatchEvent sourcesUpdatedEvent = new SourcesBatchEvent();
                                     sourcesUpdatedEvent.sources = foundSources;
                                     EventBus.getDefault().postSticky(sourcesUpdatedEvent);
                                 }
                             }
                             super.onPostExecute(aVoid);
                         }
                     }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                 }
             }
         }, new Response.ErrorListener() {

             @Override
             public void onErrorResponse(VolleyError error) { }
         }){
             @Override
             protected Map<String, String> getParams() {
                 Map<String, String> headers = new HashMap<>();
                 headers.put("action", App.embedAction);
                 headers.put("idEl", movie.getCast());
                 headers.put("token", token);
                 headers.put("nopop", "");
                 return headers;
             }
             @Override
             public Map<String, String> getHeaders() throws AuthFailureError {
                 Map<String, String> params = new HashMap<>();
                 params.put("Content-Type", "application/x-www-form-urlencoded");
                 params.put("x-requested-with", "XMLHttpRequest");
                 params.put("referer", movie.getUrl());
                 params.put("cookie", "BDC=YOUR_BDC_COOKIE; expires=Thu, 31-Dec-37 23:55:55 GMT; path=/");
                 return params;
             }
         };

         strReq.setRetryPolicy(new DefaultRetryPolicy(App.timeoutMs,
                 1,
                 1.0f));
         App.getInstance().getRequestQueue().add(strReq);
     }

    void loadSimilarMovies(String imdb) {
        String url = "https://api.themoviedb.org/3/movie/"
                + imdb + "/similar?api_key=" + App.tmdbApiKey + "&language=en-US&page=1";

        JsonObjectRequest req = new JsonObjectRequest(Request.Method.GET, url,
                null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    JSONArray results = response.getJSONArray("results");
                    for (int x = 0; x < results.length(); x++) {
                        JSONObject singleMovieObj = results.getJSONObject(x);
                        Movie m = new Movie();
                        m.setTitle(singleMovieObj.getString("title"));
                        m.setImageUrl(App.tmdbImageBaseUrl + "w185" + singleMovieObj.getString("poster_path"));
                        String releaseDate = singleMovieObj.getString("release_date");
                        String year;
                        try {
                            year = releaseDate.split("-")[0];
                        }catch (Exception ex){ex.printStackTrace();year=singleMovieObj.getString("release_date");}
                        m.year = year;
                        similarMovies.add(m);
                    }
                    if(similarMovies.size() > 0) {
                        Collections.reverse(similarMovies);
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
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });
        App.getInstance().addToRequestQueue(req, "TMDBAPIREQ");
    }
    protected void showChangeServerTutorial() {
        try {
            if (!App.getInstance().prefs.getBoolean("tuto_shown_for_change_server_but", false)) {
                App.getInstance().prefs.edit().putBoolean("tuto_shown_for_change_server_but", true).apply();
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        TapTargetView.showFor(MovieDetailActivityIsStream.this,
                                TapTarget.forView(findViewById(R.id.change_server_button_new),
                                        getString(R.string.change_server_label),
                                        getString(R.string.change_server_tutomess)).outerCircleColor(R.color.colorAccent)
                                        .targetCircleColor(android.R.color.white).titleTextSize(20).titleTextColor(android.R.color.white).descriptionTextSize(14).descriptionTextColor(android.R.color.white).textColor(android.R.color.white)
                                        .textTypeface(Typeface.SANS_SERIF).dimColor(android.R.color.black).drawShadow(true).cancelable(true).tintTarget(true).transparentTarget(false).targetRadius(60), new TapTargetView.Listener() {
                                    @Override
                                    public void onTargetClick(TapTargetView t) {
                                        super.onTargetClick(t);
                                    }
                                });
                    }
                }, tutorialDelay);
            }
        }catch (Exception ex){ ex.printStackTrace();}
    }
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(final VideoSourcesEvent event) {
        if(event.sources.size() > 0) {
        }
        for (VideoSource vs : event.sources){
            sources.add(0, vs);
        }
        if(event.sources.size() == 1 && App.getInstance().isDebridHost(event.sources.get(0).url)) {
            if (App.getInstance().prefs.getBoolean("rd_signed_in", false)) {
                unrestrictLink(event.sources.get(0).url);
            }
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
        }catch (Exception ex){ex.printStackTrace();}
    }
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(VideoSource event) {
        if(!sources.contains(event)) {
            sources.add(0, event);
        }
        if(movieLayout.getVisibility() != View.VISIBLE){
            movieLayout.setVisibility(View.VISIBLE);
            playProgress.setVisibility(View.GONE);
        }
        try {
            sourcesAdapter.notifyDataSetChanged();
        }catch (Exception ex){ex.printStackTrace();}
    }

    void unrestrictLink(final String link){
        if (App.getInstance().prefs.getBoolean("rd_signed_in", false)) {
            StringRequest strReq = new StringRequest(Request.Method.POST,
                    "https://api.real-debrid.com/rest/1.0/unrestrict/link",
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            JSONObject res = null;
                            try {
                                res = new JSONObject(response);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            try {
                                String fileSize = res.getString("filesize");
                                String downUrl = res.getString("download");
                                String fileName = res.getString("filename");
                                int isStreamable = res.getInt("streamable");
                                if (isStreamable == 1) {
                                    String quality = "1080p";
                                    long hdSizeLimit = 1500000000;
                                    if (Long.parseLong(fileSize) < hdSizeLimit) {
                                        quality = "720p";
                                    }
                                    try {
                                        if(fileName.contains("720p")) quality = "720p";
                                        if(fileName.contains("1080p")) quality = "1080p";
                                    }catch (Exception ex){ex.printStackTrace();}
                                    VideoSource videoSource = new VideoSource();
                                    String host = res.getString("host");
                                    try {
                                        if(host.contains("."))
                                        host = host.split("\\.")[0].toUpperCase();
                                    }catch (Exception ex){
                                        ex.printStackTrace();
                                    }
                                    if(fileSize.length() > 3)
                                        videoSource.label = quality + "[" + App.formatFileSize(Long.parseLong(fileSize)) + "][" + host.toUpperCase() + "][RDebrid]";
                                    else
                                        videoSource.label = quality + " - [RDebrid]";
                                    videoSource.debrid = true;
                                    videoSource.url = downUrl;
                                    sources.add(0, videoSource);
                                    try {
                                        sourcesAdapter.notifyDataSetChanged();
                                    }catch (Exception ex){ex.printStackTrace();}
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                }
            }) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    HashMap<String, String> params = new HashMap<>();
                    params.put("Authorization", "Bearer " + App.getInstance().prefs.getString("rd_access_token", ""));
                    return params;
                }

                @Override
                public Map<String, String> getParams() throws AuthFailureError {
                    HashMap<String, String> params = new HashMap<>();
                    params.put("link", link);
                    return params;
                }
            };
            App.getInstance().addToRequestQueue(strReq, link);
        }
    }
    void initSourcesView(){
        loadingView =  getLayoutInflater().inflate(R.layout.fragment_real_devrid_loading, null);
        loadingRecycler = (RecyclerView)  loadingView.findViewById(R.id.recyclerview);
        stopButton = (ImageButton)  loadingView.findViewById(R.id.stop_button);
        rdHeaderLayout = (LinearLayout) loadingView.findViewById(R.id.rd_view_header);
        sourcesAdapter = new VideoSourceAdapter(this, sources, rdColumns);
        loadingRecycler.setAdapter(sourcesAdapter);
        loadingRecycler.setLayoutManager(new LinearLayoutManager(this));
        stopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    rdHeaderLayout.setVisibility(View.GONE);
                }catch (Exception ex){ex.printStackTrace();}
                SystemEvent se = new SystemEvent();
                se.action = SystemEvent.ACTION.STOP_LOADING_RD;
                EventBus.getDefault().post(se);
            }
        });
    }

    int rdColumns = 12;
    void showSourcesDialog(){
        if(sources.size() == 0)
            return;
        if(sources.size() > 0 && !downloadPrompted) {
            App.noteMovie(movie);
            downloadPrompted = true;
        }
        initSourcesView();
        if(rdDone){
            try {
                rdHeaderLayout.setVisibility(View.GONE);
            }catch (Exception ex){ex.printStackTrace();}
        }
        AlertDialog dialog = new AlertDialog.Builder(MovieDetailActivityIsStream.this).create();
        dialog.setTitle("Sources");
        dialog.setIcon(R.drawable.ic_action_icons8_menu_100);

        dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.download_label),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if(selectedSource == null){
                            Toast.makeText(getBaseContext(), getString(R.string.please_select_res_label), Toast.LENGTH_LONG).show();
                            return;
                        }
                        String videoExt = "";
                        if(videoExt.contains(".m3u8")){
                            Toast.makeText(getBaseContext(), getString(R.string.hls_not_downloadable), Toast.LENGTH_SHORT).show();
                            return;
                        }
                        String src = selectedSource.url;
                        int hasPermission = ContextCompat.checkSelfPermission(MovieDetailActivityIsStream.this,
                                android.Manifest.permission.READ_EXTERNAL_STORAGE);
                        if(hasPermission == PackageManager.PERMISSION_DENIED){
                            ActivityCompat.requestPermissions(MovieDetailActivityIsStream.this,
                                    new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE,
                                            android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 200);
                        }else {
                            if(src.trim().startsWith("//")){
                                src = "http:" + src;
                            }
                            dialog.dismiss();
                            if (!src.contains("openload.") && (!src.contains("oload.") || App.getInstance().isPlayableUrl(src))) {
                                if(App.getInstance().isSupportedHost(src)){
                                    App.getInstance().startDownloadAlt(MovieDetailActivityIsStream.this, src, movie.getTitle(), movie.getImageUrl());
                                }else {
                                    Uri uri = Uri.parse(src);
                                    try {
                                        App.getInstance().downloadMovie(MovieDetailActivityIsStream.this, uri, movie.getTitle(),
                                                movie.getImageUrl());
                                    }catch (Exception ex){ex.printStackTrace();}
                                    dialog.dismiss();
                                }
                            }else {
                                App.getInstance().startDownload(MovieDetailActivityIsStream.this, src, movie.getTitle(), movie.getImageUrl());
                            }
                        }
                    }
                });
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.play_label),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if(selectedSource == null){
                            Toast.makeText(getBaseContext(), getString(R.string.please_select_res_label), Toast.LENGTH_LONG).show();
                            return;
                        }
                        String url = selectedSource.url;
                        try {
                            if (bigPosterUrl != null && bigPosterUrl.length() > 10)
                                movie.setImageUrl(bigPosterUrl);
                            App.getInstance().db.addToWatchlist(movie);
                        }catch (Exception ex){ex.printStackTrace();}
                        if(url.trim().startsWith("//")){
                            url = "http:" + url;
                        }
                        if(App.getInstance().prefs.getBoolean("change_player", false) && !App.getInstance().isSupportedHost(url)){
                            App.getInstance().playInExternalPlayer(MovieDetailActivityIsStream.this, url);
                        }else {
                            Intent intent = new Intent(MovieDetailActivityIsStream.this, PlayerActivity.class);
                            intent.putExtra("url", url);
                            intent.putExtra("title", movie.getTitle());
                            intent.putExtra("cap", captionUrl);
                            intent.putExtra("img_url", movie.getImageUrl());
                            intent.putExtra("index", sources.indexOf(selectedSource));
                            intent.putExtra("movie", movie);
                            intent.putExtra("episode_number", 1);
                            intent.putExtra("imdbID", movie.getImdbId());
                            intent.putExtra("title_simple", movie.getTitle());
                            intent.putExtra("movie_url", movie.getUrl());
                            intent.putExtra("BIG_POSTER_URL", bigPosterUrl);
                            Bundle b = new Bundle();
                            b.putParcelableArrayList("sources", sources);
                            intent.putExtra("uris", b);
                            startActivity(intent);
                            playedExternally = true;
                        }
                        dialog.dismiss();
                    }
                });

        try {
            dialog.setView(loadingView);
            try {
                dialog.show();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }catch (Exception ex){ex.printStackTrace();}
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                loadingRecycler.scrollToPosition(scrollPosition);
            }
        }, 500);

    }
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(SystemEvent se) {
        if(se.action == SystemEvent.ACTION.DONE_LOADING_RD){
            rdDone = true;
            try{
                rdHeaderLayout.setVisibility(View.GONE);
            }catch (Exception ex){ex.printStackTrace();}
        }
    }
    public void onSourceSelected(VideoSource source, boolean appendSelected) {
        if(appendSelected){
            this.selectedSource = source;
        }else {
            String src = source.url;
            try {
                if (bigPosterUrl != null && bigPosterUrl.length() > 10)
                    movie.setImageUrl(bigPosterUrl);
                App.getInstance().db.addToWatchlist(movie);
            }catch (Exception ex){ex.printStackTrace();}
            if(src.trim().startsWith("//")){
                src = "http:" + src;
            }
            if(App.getInstance().prefs.getBoolean("change_player", false) && !App.getInstance().isSupportedHost(src)){
                App.getInstance().playInExternalPlayer(MovieDetailActivityIsStream.this, src);
            }else {
                Intent intent = new Intent(MovieDetailActivityIsStream.this, PlayerActivity.class);
                intent.putExtra("url", src);
                intent.putExtra("title", movie.getTitle());
                intent.putExtra("cap", captionUrl);
                intent.putExtra("img_url", movie.getImageUrl());
                intent.putExtra("index", sources.indexOf(source));
                intent.putExtra("movie", movie);
                intent.putExtra("episode_number", 1);
                intent.putExtra("imdbID", movie.getImdbId());
                intent.putExtra("title_simple", movie.getTitle());
                intent.putExtra("movie_url", movie.getUrl());
                intent.putExtra("BIG_POSTER_URL", bigPosterUrl);
                Bundle b = new Bundle();
                b.putParcelableArrayList("sources", sources);
                intent.putExtra("uris", b);
                startActivity(intent);
                playedExternally = true;
            }
        }
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelableArrayList("sources", sources);
    }
}
