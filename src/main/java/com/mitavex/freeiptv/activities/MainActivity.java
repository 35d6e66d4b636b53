/*
 * Runs the main browsing screen: a grid of titles fetched page by page from a JSON API, with a
 * navigation drawer, a search bar with live suggestions, options-menu actions and remote-control
 * key handling. onCreate wires the views and listeners and calls loadMovies for the first page,
 * after which the grid's more-listener calls loadMoreMovies to append further pages to the same
 * shared movies list that the adapter displays. onMovieClick routes a tapped title to a detail
 * screen chosen from its flags and its server string. Most state travels through
 * App.getInstance().prefs: server, genre, year and sort decide what is fetched, while flags such
 * as update, the start count and App.fastPlayerLaunch decide which dialogs and ads appear. Network
 * replies arrive in Volley callbacks, menu badges are refreshed from EventBus events, and the
 * inner ApkDownloadTask downloads an update file and hands it to the system installer.
 */
package com.mitavex.freeiptv.activities;

import android.Manifest;
import android.accounts.AccountManager;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.Settings;
import android.speech.RecognizerIntent;
import android.support.design.internal.NavigationMenuView;
import android.support.design.widget.NavigationView;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bribetra.sdk.BribeTra;
import com.bribetra.sdk.BannerView;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.StringRequest;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.cast.framework.CastButtonFactory;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.CastState;
import com.google.android.gms.cast.framework.CastStateListener;
import com.google.android.gms.cast.framework.IntroductoryOverlay;
import com.google.android.gms.cast.framework.Session;
import com.google.android.gms.cast.framework.SessionManager;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.google.android.gms.common.AccountPicker;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;
import com.mitavex.freeiptv.App;
import com.mitavex.freeiptv.R;
import com.mitavex.freeiptv.adapters.MoviesAdapter;
import com.mitavex.freeiptv.dialogs.FilterDialog;
import com.mitavex.freeiptv.helpers.CircleTransformation;
import com.mitavex.freeiptv.helpers.KeyActionMapper;
import com.mitavex.freeiptv.helpers.LocaleHelper;
import com.mitavex.freeiptv.helpers.SpacingItemDecoration;
import com.mitavex.freeiptv.listeners.MovieClickListener;
import com.mitavex.freeiptv.materialsearchview.MaterialSearchView;
import com.mitavex.freeiptv.models.Movie;
import com.mitavex.freeiptv.models.NotificationRecord;
import com.malinskiy.superrecyclerview.OnMoreListener;
import com.malinskiy.superrecyclerview.SuperRecyclerView;
import com.mikepenz.actionitembadge.library.ActionItemBadge;
import com.mikepenz.community_material_typeface_library.CommunityMaterial;
import com.squareup.picasso.Picasso;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.UUID;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is both the drawer's item listener and the grid adapter's click listener, so drawer
 * selections arrive in onNavigationItemSelected and taps on a grid cell arrive in onMovieClick.
 */
public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener, MovieClickListener {

    InterstitialAd interstitialAd;
    RelativeLayout mainLayout;
    MaterialSearchView searchView;
    Toolbar toolbar;
    MenuItem filterMenuItem;
    NavigationView navigationView;
    private ActionBarDrawerToggle drawerToggle;
    DrawerLayout drawerLayout;
    /**
     * Thumbnail width handed to MoviesAdapter; the number of grid columns is computed separately
     * in onCreate from the screen width in dp and does not depend on this value.
     */
    int thumbWidth = 200;
    MoviesAdapter movieAdapter;
    SuperRecyclerView recyclerView;
    GridLayoutManager layoutManager;
    /**
     * Backing list shared with movieAdapter. The page loaders, the favorites view and the history
     * view all clear and refill this same object and then call notifyDataSetChanged, so assigning
     * a new list to this field would detach it from the adapter and the grid would stop updating.
     */
    ArrayList<Movie> movies;
    /**
     * Zero-based page index sent to the API. The pull-to-refresh listener resets it to 0 and the
     * more-listener increments it before each delayed loadMoreMovies call, so after two
     * scroll-to-end events the next request asks for page 2.
     */
    int page = 0;
    /**
     * Set in onCreateOptionsMenu and null until the menu has been built, which is why every
     * delayed badge update checks it before touching menu items.
     */
    Menu optionsMenu;
    AdView adView;
    ProgressDialog progressDialog;
    /**
     * Set by the first back press and cleared by a Runnable 2000 ms later; a second back press
     * while it is still true exits the activity.
     */
    boolean exitPending = false;
    int listMode = 1;// 1-Movies, 2-Favorites, 3-Watched
    String defaultServer = "4";
    /**
     * Most recent text passed to loadSuggestions. Each response compares its own query with this
     * field and drops itself when they differ, so a slow reply for an older prefix cannot
     * overwrite suggestions for newer text.
     */
    String lastSuggestionQuery;
    KeyActionMapper keyMapper;
    boolean resumed = false;
    CastContext castContext;
    private CastStateListener castStateListener;
    private IntroductoryOverlay castOverlay;
    private MenuItem castMenuItem;
    private CastSession castSession;
    /**
     * Created once per activity instance and added to or removed from sessionManager in onCreate,
     * onResume and onPause, so cast session callbacks are received only while the activity is in
     * the foreground.
     */
    private final SessionManagerListener sessionListener =
            new CastSessionListener();
    private SessionManager sessionManager;
    public static String facebookPageUrl = "fb://page/000000000000000";
    /**
     * getFacebookUrl builds its link from this id alone, prefixing it with the page scheme;
     * facebookPageUrl is not read anywhere in this class.
     */
    public static String facebookPageId = "000000000000000";

    public static final String appTag = App.class.getSimpleName();
    /**
     * Delay between the grid asking for more rows and loadMoreMovies actually running; with 2000
     * the next page request starts two seconds after the user reaches the end of the list.
     */
    private static int refreshDelayMs = 2000;
    /**
     * Cleared when the favorites or history list replaces the grid so that scrolling to the end
     * does not append API pages to a local list; loadMovies and loadMoreMovies set it back to true
     * whenever they send a request.
     */
    boolean canLoadMore = true;
    /**
     * Keeps the login welcome dialog to one showing per activity instance, even if the login event
     * is posted several times; a recreated activity starts with false again.
     */
    boolean traktWelcomeShown = false;


    /**
     * Builds the whole screen in one pass: layout, ad setup, grid sizing, locale, cast, drawer,
     * search, the first page request and a series of one-off or randomly chosen dialogs. Several
     * steps are posted to a Handler with delays of 500 to 2000 ms so they run after the layout and
     * the options menu exist, and their order matters because they read preference values written
     * by earlier steps or by onCreateOptionsMenu.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // If inflating the layout throws, an explanatory dialog is shown and onCreate returns at
        // once, leaving every view field null; the reload button starts the app's launch intent
        // with FLAG_ACTIVITY_CLEAR_TOP, and onDestroy's null and registration checks are what keep
        // teardown working in that state.
        try {
            setContentView(R.layout.activity_main);
        } catch (Exception exception){
            exception.printStackTrace();
            final AlertDialog alertDialog = new AlertDialog.Builder(MainActivity.this).create();
            alertDialog.setTitle(getString(R.string.out_of_mem));
            alertDialog.setIcon(R.drawable.ic_action_live_help);
            alertDialog.setMessage(getString(R.string.out_of_memory_mess));
            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.got_it), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.reload_label), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    Intent mStartActivity = getBaseContext().getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName());
                    mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(mStartActivity);
                }
            });
            try{
                alertDialog.show();
            } catch (Exception e){
                e.printStackTrace();
            }
            return;
        } catch (OutOfMemoryError error) {
            final AlertDialog alertDialog = new AlertDialog.Builder(MainActivity.this).create();
            alertDialog.setTitle(getString(R.string.out_of_mem));
            alertDialog.setIcon(R.drawable.ic_action_live_help);
            alertDialog.setMessage(getString(R.string.out_of_memory_mess));
            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.got_it), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.reload_label), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    Intent mStartActivity = getBaseContext().getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName());
                    mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(mStartActivity);
                }
            });
            try{
                alertDialog.show();
            } catch (Exception e){
                e.printStackTrace();
            }
            return;
        }

        //chek if in premium mode
        if (!App.fastPlayerLaunch) {
            // The three BribeTra calls are skipped when App.fastPlayerLaunch is set. At this point
            // the flag still holds whatever value App had on entry, because the preference read
            // that refreshes it comes later in this method.
            BribeTra.a("YOUR_BRIBETRA_APP_KEY");
            BribeTra.Interstitial.a(MainActivity.this);
            BribeTra.Banner.a((BannerView) findViewById(R.id.bannerView));
        }

        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float density = getResources().getDisplayMetrics().density;
        float dpWidth = outMetrics.widthPixels / density;

        // Column count comes from the screen width in dp: 1080 px at density 3.0 gives 360 dp, so
        // round(360 / 120) = 3 columns normally, or round(360 / 180) = 2 when the big covers
        // preference is on.
        int defaultCols = Math.round(dpWidth / 120);
        int numberOfCols = defaultCols;
        if (App.getInstance().prefs.getBoolean("prefs_show_big_cobers", false))
            numberOfCols = Math.round(dpWidth / 180);

        //CHECK IF APP LANGUAGE CHANGED
        if (App.getInstance().prefs.getBoolean("language_changed_pending", false)) {
            // A pending language change is applied once. Index 0 keeps the saved device language,
            // while any other index picks the code stored at that position in
            // App.getInstance().languageCodes; the flag is then cleared so later launches skip
            // this block.
            int lanIndex = App.getInstance().prefs.getInt("app_lang_index", 0);

            String language = App.getInstance().prefs.getString("device_language", Locale.getDefault().getLanguage());
            if (lanIndex != 0) {
                language = App.getInstance().languageCodes[lanIndex];
            }
            LocaleHelper.setLocale(getBaseContext(), language);
            App.getInstance().prefs.edit().putBoolean("language_changed_pending", false).apply();
        }

        // Cast setup throws when the cast framework is not available on the device. Failures are
        // only logged, leaving sessionManager null, and the later uses in onPause and onResume
        // wrap it in their own catch blocks for that reason.
        try {
            sessionManager = CastContext.getSharedInstance(this).getSessionManager();
            castSession = sessionManager.getCurrentCastSession();
            sessionManager.addSessionManagerListener(sessionListener);
        } catch (java.lang.IllegalStateException exception) {
            exception.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Shows the introductory cast overlay whenever the cast state moves to anything other than
        // no devices available; the listener is registered with castContext only further down and
        // only if castContext was obtained.
        castStateListener = new CastStateListener() {
            @Override
            public void onCastStateChanged(int newState) {
                if (newState != CastState.NO_DEVICES_AVAILABLE) {
                    showCastIntroOverlay();
                }
            }
        };

        try {
            castContext = CastContext.getSharedInstance(MainActivity.this);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Maps raw key events to numeric action codes that onKeyDown switches on.
        keyMapper = new KeyActionMapper();
        mainLayout = (RelativeLayout) findViewById(R.id.activity_main);
        // When the root layout itself receives focus, focus is handed straight to the grid so that
        // D-pad navigation never rests on the empty container.
        mainLayout.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (b) {
                    mainLayout.clearFocus();
                    recyclerView.requestFocus();
                }
            }
        });
        toolbar = (Toolbar) findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        // Moving focus into the drawer when it opens and back to the grid when it closes keeps
        // remote-control navigation on whatever the user can see; both calls are wrapped because a
        // focus request can fail while views are changing.
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.dr_closed, R.string.dr_opened) {
            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                try {
                    recyclerView.requestFocus();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                try {
                    navigationView.requestFocus();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        promptUninstallOldVersion();

        // Reloads the ads-free flag from its stored preference. Everything after this point,
        // including banner loading, interstitial requests and the choice of options menu, sees the
        // stored value.
        App.fastPlayerLaunch = App.getInstance().prefs.getBoolean(getString(R.string.lutihnahrpo), false);

        // syncState is called after the listener is attached so the hamburger icon matches the
        // drawer's current open or closed state.
        drawerLayout.setDrawerListener(drawerToggle);
        drawerToggle.syncState();

        // Registration is required for both onMessageEvent handlers. Because the download handler
        // is sticky, the last download event posted before this call is delivered right away;
        // onDestroy unregisters.
        EventBus.getDefault().register(this);
        subscribeToTopics();
        ensureDeviceGuid();
        searchView = (MaterialSearchView) findViewById(R.id.search_view);
        searchView.adjustTintAlpha(0.0f);
        searchView.setCloseOnTintClick(true);
        searchView.setVoiceSearch(true);

        // Submitting non-empty text opens SearchResultsActivity with the text as the "query" extra
        // and saves it to the search history; an empty submission clears the field, closes the bar
        // and drops focus instead.
        searchView.setOnQueryTextListener(new MaterialSearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                if (query != null && query.length() >= 1) { //Do searching

                    Intent intent = new Intent(MainActivity.this, SearchResultsActivity.class);
                    intent.putExtra("query", query);
                    startActivity(intent);
                    searchView.saveQueryToHistory(query, System.currentTimeMillis());//add to search history
                } else {
                    searchView.clearSearch();
                    searchView.closeSearch();
                    searchView.clearFocus();
                }
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Suggestions are requested only from the second character onward, so typing a
                // single letter sends no network request.
                if (newText.length() > 1)
                    loadSuggestions(MainActivity.this, newText);
                return true;
            }
        });
        // Choosing a suggestion behaves exactly like submitting that text: it opens
        // SearchResultsActivity and records the query in history.
        searchView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int index, long l) {
                String query = searchView.getSuggestionAtPosition(index);
                if (query != null && query.length() >= 1) { //Do searching
                    Intent intent = new Intent(MainActivity.this, SearchResultsActivity.class);
                    intent.putExtra("query", query);
                    startActivity(intent);
                    searchView.saveQueryToHistory(query, System.currentTimeMillis());//add to search history
                }
            }
        });

        // When the activity is started with a serialized "movie" extra, the title is passed
        // straight to onMovieClick, so its detail screen opens on top of the grid that is still
        // being built.
        if (getIntent().getSerializableExtra("movie") != null) {
            Movie m = (Movie) getIntent().getSerializableExtra("movie");
            onMovieClick(m);
        }

        // The update check runs asynchronously. showUpdateDialog, posted one second later, reads
        // whatever update flags are in preferences at that moment, which may come from an earlier
        // response if this request has not finished yet.
        checkForUpdate();

        //SET APP TITLE
        String title;
        // Server codes below 6 are treated as movie sources and 6 or higher as series. For example
        // server "7" with genre "Drama" gives the series label followed by ":Drama", while an
        // empty genre gives the bare label. The server preference falls back to default_server and
        // then to "4".
        if (Integer.parseInt(App.getInstance().prefs.getString("server", App.getInstance().prefs.getString("default_server", "4"))) < 6) {
            String genre = App.getInstance().prefs.getString("genre", "");
            if (genre.length() > 0)
                genre = ":" + genre;
            title = getString(R.string.movies_label) + genre;
            getSupportActionBar().setTitle(title);
        } else {
            String genre = App.getInstance().prefs.getString("genre", "");
            if (genre.length() > 0)
                genre = ":" + genre;
            title = getString(R.string.tv_series_label) + genre;
            getSupportActionBar().setTitle(title);
        }
        searchView.setHint("Title, Actor Name or Year");
        // The banner view is always present in the layout, but an ad is requested for it only when
        // the app is not in ads-free mode.
        MobileAds.initialize(this, getResources().getString(R.string.admob_app_id));
        adView = (AdView) findViewById(R.id.ad_view);
        AdRequest adRequest = new AdRequest.Builder().build();
        if(!App.fastPlayerLaunch)
            adView.loadAd(adRequest);

        movies = new ArrayList<>();
        // The adapter is built over the still empty shared list; loadMovies fills that list later
        // and notifies the adapter when the response arrives.
        movieAdapter = new MoviesAdapter(getBaseContext(), movies, MainActivity.this, thumbWidth, this);
        recyclerView = (SuperRecyclerView) findViewById(R.id.recyclerview);

        // Pull-to-refresh re-reads server and genre so the title follows any filter change, then
        // clears the list and restarts from page 0.
        recyclerView.setRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (Integer.parseInt(App.getInstance().prefs.getString("server", App.getInstance().prefs.getString("default_server", "4"))) < 6) {
                    String genre = App.getInstance().prefs.getString("genre", "");
                    if (genre.length() > 0)
                        genre = ":" + genre;
                    getSupportActionBar().setTitle(getString(R.string.movies_label) + genre);
                } else {
                    String genre = App.getInstance().prefs.getString("genre", "");
                    if (genre.length() > 0)
                        genre = ":" + genre;
                    getSupportActionBar().setTitle(getString(R.string.tv_series_label) + genre);
                }
                page = 0;
                movies.clear();
                loadMovies(page);
            }
        });
        layoutManager = new GridLayoutManager(MainActivity.this, numberOfCols);
        recyclerView.setLayoutManager(layoutManager);

        SpacingItemDecoration dividerItemDecoration = new SpacingItemDecoration(8);

        recyclerView.addItemDecoration(dividerItemDecoration);

        recyclerView.setAdapter(movieAdapter);
        // SuperRecyclerView calls onMoreAsked near the end of the list, using 10 as its item
        // threshold. page is incremented at once but read inside the Runnable when it runs, so the
        // request loads whatever page value is current two seconds later, for example page 1 after
        // the first call.
        recyclerView.setupMoreListener(new OnMoreListener() {
            @Override
            public void onMoreAsked(int numberOfItems, int numberBeforeMore, final int currentItemPos) {
                if (canLoadMore) {
                    page++;
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            loadMoreMovies(page);
                        }
                    }, refreshDelayMs);
                }
            }
        }, 10);
        recyclerView.requestFocus();

        // First page request; page is still 0 here.
        loadMovies(page);


        // Each time an interstitial closes another one is requested, so one is normally ready for
        // the random show checks in onBackPressed, onResume and onKeyDown.
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getResources().getString(R.string.admob_intersticial_ad));
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                requestInterstitialAd();
            }
        });
        requestInterstitialAd();
        // launch_count1 counts every run of onCreate, including the recreations triggered by
        // switching between movies and series.
        int launchCount = App.getInstance().prefs.getInt("launch_count1", 0);
        launchCount++;
        App.getInstance().prefs.edit().putInt("launch_count1", launchCount).apply();
        // The notification badge waits 500 ms because optionsMenu is only assigned once
        // onCreateOptionsMenu has run; if the menu still does not exist the update is skipped. The
        // bell is shown with a count only when the database holds notifications and
        // pending_notifications is true.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    ArrayList<NotificationRecord> list = App.getInstance().database.getNotifications();
                    if (list.size() > 0 && App.getInstance().prefs.getBoolean("pending_notifications", false)) {
                        if (optionsMenu != null){
                            optionsMenu.findItem(R.id.action_notifications).setVisible(true);
                            optionsMenu.findItem(R.id.action_notifications).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                            ActionItemBadge.update(MainActivity.this, optionsMenu.findItem(R.id.action_notifications), CommunityMaterial.Icon.cmd_bell_outline, ActionItemBadge.BadgeStyles.GREY, list.size());
                        }
                    }else {
                        if (optionsMenu != null){
                            optionsMenu.findItem(R.id.action_notifications).setVisible(false);
                        }
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        }, 500);

        // Starts cast state callbacks only when CastContext was obtained above; onDestroy removes
        // the listener under the same null check.
        if (castContext != null) {
            castContext.addCastStateListener(castStateListener);
        }

        // Two independent draws from 0 to 9 gate the prompts below: the social prompt needs a 4
        // and the donation prompt a 6, so each has a one in ten chance per launch before their own
        // preference checks.
        Random rnd = new Random();
        rnd.nextInt(10);
        if (rnd.nextInt(10) == 4) {
            // Both the accept and the refuse button set facebook_opened, so after either choice
            // the prompt never returns; the later button and dismissal leave the flag unset, so it
            // can appear again on a later lucky launch.
            if (!App.getInstance().prefs.getBoolean("facebook_opened", false)) {
                final AlertDialog alertDialog = new AlertDialog.Builder(MainActivity.this).create();
                alertDialog.setTitle(getString(R.string.follow_us_on_facebook_mess));
                alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                    }
                });
                alertDialog.setMessage(getString(R.string.we_recommend_users_follow_face_mess));
                alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Yes I'm In", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        App.getInstance().prefs.edit().putBoolean("facebook_opened", true).apply();
                        try {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse(getFacebookUrl(getBaseContext())));
                            startActivity(intent);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
                alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.hell_no_mess), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        App.getInstance().prefs.edit().putBoolean("facebook_opened", true).apply();
                    }
                });
                alertDialog.setIcon(R.drawable.ic_action_thumb_up);
                alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, getString(R.string.later_label), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                    }
                });
                alertDialog.setCanceledOnTouchOutside(false);
                try{
                    alertDialog.show();
                } catch (Exception exception){
                    try{
                        exception.printStackTrace();
                    } catch (Exception e){
                        e.printStackTrace();
                    }
                }
            }
        }

        //am not displaying any donation dialogs when Fast mode on
        if (rnd.nextInt(10) == 6 && !App.getInstance().prefs.getBoolean("donation_message", false) && !App.fastPlayerLaunch) {
            // The donation prompt also requires the start count to exceed 50; that count is
            // incremented in onCreateOptionsMenu each time the menu is built.
            if (App.getInstance().prefs.getInt(getString(R.string.start_count_label), 0) > 50) {
                final AlertDialog alertDialog = new AlertDialog.Builder(MainActivity.this).create();
                alertDialog.setTitle(getString(R.string.donate_some_label));
                alertDialog.setMessage(getString(R.string.donate_to_support));
                alertDialog.setCancelable(false);
                alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.lets_do_it), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        App.getInstance().prefs.edit().putBoolean("donation_message", true).apply();
                        showPaypalDialog();
                    }
                });
                alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, getString(R.string.later_label), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        alertDialog.dismiss();

                    }
                });
                alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.no_thanks_label), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        App.getInstance().prefs.edit().putBoolean("donation_message", true).apply();
                    }
                });

                // The start count is reset to 1 as soon as the prompt is built, before any button
                // is pressed, so another 50 menu creations must pass before it can appear again
                // even if the user chooses later.
                App.getInstance().prefs.edit().putInt(getString(R.string.start_count_label), 1).apply();
                try{
                    alertDialog.show();
                } catch (Exception e){
                    e.printStackTrace();
                }
            }
        }

        // Gives checkForUpdate one second to store fresh flags before the update dialog reads
        // them.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                showUpdateDialog();
            }
        }, 1000);

        // Keeps D-pad focus off the banner so it cannot trap remote-control navigation.
        adView.setFocusable(false);

        // When the toolbar itself gains focus, focus is sent to the filter item's action view;
        // filterMenuItem is only assigned once onCreateOptionsMenu has run.
        toolbar.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (b) {
                    toolbar.clearFocus();
                    filterMenuItem.getActionView().requestFocus();
                }
            }
        });
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                try{
                    // Checks the drawer item stored in actual_menu_index one second after
                    // creation. onCreateOptionsMenu overwrites this index with 0 or 1 from the
                    // server preference each time it runs, and an index outside the menu throws
                    // and is only logged.
                    int selectedIndex = App.getInstance().prefs.getInt("actual_menu_index", 0);
                    navigationView.getMenu().getItem(selectedIndex).setChecked(true);
                } catch (Exception e){
                    e.printStackTrace();
                }
            }
        }, 1000);

        // Each of these three schedules its own work or reads preferences directly; the release
        // notes and processor dialogs are posted with delays, while the header is filled
        // immediately from stored login data.
        showReleaseNotes();
        showX86Dialog();
        updateNavHeader();

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    if (navigationView != null) {
                        // The menu list is the first child of NavigationView; hiding its scrollbar
                        // is delayed 500 ms so the child exists, and a missing or differently
                        // typed child is caught and logged.
                        NavigationMenuView navigationMenuView = (NavigationMenuView) navigationView.getChildAt(0);
                        if (navigationMenuView != null) {
                            navigationMenuView.setVerticalScrollBarEnabled(false);
                        }
                    }
                } catch (Exception e){
                    e.printStackTrace();
                }
            }
        }, 500);

        // Runs last so the restore prompt, when shown, appears after the views and other dialogs
        // have been set up.
        offerBackupRestore();
    }

    /**
     * Shows the optional update dialog only when checkForUpdate stored update = true together with
     * an update_url longer than five characters. The download button either downloads the package
     * in-app or opens its address in a browser, depending on the stored URLs.
     */
    void showUpdateDialog() {
        if (App.getInstance().prefs.getBoolean("update", false)) {
            if (App.getInstance().prefs.getString("update_url", "").length() > 5) {
                final AlertDialog alertDialog = new AlertDialog.Builder(MainActivity.this).create();
                alertDialog.setTitle(getString(R.string.update_available_label));
                alertDialog.setMessage(getString(R.string.new_update_message) + App.getInstance().prefs.getString("update_message", "") + getString(R.string.make_sure_you_get_it_mess));
                alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, getString(R.string.later_label), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

                alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.download_update_label), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        //check if we have permissions granted
                        if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                == PackageManager.PERMISSION_DENIED) {
                            // Without storage write permission nothing is downloaded: the user is
                            // asked for read and write permission with request code 1000 and has
                            // to press the download button again afterwards.
                            Toast.makeText(getBaseContext(), getString(R.string.please_grant_permissions_label), Toast.LENGTH_LONG).show();
                            ActivityCompat.requestPermissions(MainActivity.this,
                                    new String[]{
                                            Manifest.permission.READ_EXTERNAL_STORAGE,
                                            Manifest.permission.WRITE_EXTERNAL_STORAGE
                                    }, 1000);
                        } else {
                            // Devices whose os.arch contains "86" use apk_x86 instead of apk_url.
                            // A URL ending in "apk" is downloaded by ApkDownloadTask; otherwise
                            // any URL containing "http" opens in the browser, and anything else
                            // does nothing. Both keys fall back to App.blockedHost1.
                            String url = App.getInstance().prefs.getString("apk_url", App.blockedHost1);
                            if (System.getProperty("os.arch").contains("86")) {
                                url = App.getInstance().prefs.getString("apk_x86", App.blockedHost1);
                                if (url.endsWith("apk")) {
                                    new ApkDownloadTask().execute(new String[]{url});
                                    return;
                                }
                            } else {
                                if (url.endsWith("apk")) {
                                    new ApkDownloadTask().execute(new String[]{url});
                                    return;
                                }
                            }

                            //open link in browser
                            if (url.contains("http")) {
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.setData(Uri.parse(url));
                                startActivity(intent);
                            }
                        }
                    }
                });
                try{
                    alertDialog.show();
                } catch (Exception exception){
                    try{
                        exception.printStackTrace();
                    } catch (Exception e){
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Does nothing in ads-free mode, so the callers in onCreate, onResume and the close listener
     * need no check of their own.
     */
    private void requestInterstitialAd() {
        if (!App.fastPlayerLaunch) {
            AdRequest adRequest = new AdRequest.Builder().build();
            interstitialAd.loadAd(adRequest);
        }
    }

    /**
     * Replaces the grid with one page from the API. The list is cleared before the request is
     * sent, so the grid stays empty while waiting and stays empty if the request fails; when
     * offline the method only shows a snackbar and leaves the current content as it is.
     */
    void loadMovies(final int page) {
        if (!App.getInstance().isNetworkAvailable(MainActivity.this)) {
            Snackbar.make(findViewById(R.id.recyclerview), getString(R.string.no_internet_label), Snackbar.LENGTH_LONG).show();
        } else {
            canLoadMore = true;
            String server = App.getInstance().prefs.getString("server", App.getInstance().prefs.getString("default_server", "4"));
            String genre = App.getInstance().prefs.getString("genre", "");
            String year = App.getInstance().prefs.getString("year", "");
            movies.clear();
            recyclerView.getAdapter().notifyDataSetChanged();
            recyclerView.invalidate();
            int nsfk;
            // safe=1 is sent while adult content is hidden, which is the default when the
            // preference has never been set.
            if (App.getInstance().prefs.getBoolean("pref_hide_adult_content", true)) {
                //Hide NSFK Content
                nsfk = 1;
            } else {
                //Show NSFK content
                nsfk = 0;
            }

            // With server "4", no genre or year, page 0 and the default sort, the query string
            // reads server=4&genre=&year=&page=0&sort=popular&safe=1; each value is appended
            // exactly as stored.
            String url = App.apiBaseUrl2 + "/api_v2/code/main/get_movies_v4a.php?server=" + server +
                    "&genre=" + genre +
                    "&year=" + year +
                    "&page=" + page +
                    "&sort=" + App.getInstance().prefs.getString("pref_filter_sort", "popular") +
                    "&safe=" + nsfk;

            JsonArrayRequest stringRequest2 = new JsonArrayRequest(Request.Method.GET, url, null,
                    new Response.Listener<JSONArray>() {
                        @Override
                        public void onResponse(JSONArray response) {

                            // Each array element becomes one Movie. A missing key makes getString
                            // throw, which drops only that element and shows a parsing snackbar,
                            // once for each failing element.
                            for (int i = 0; i < response.length(); i++) {
                                try {
                                    JSONObject movieObj = response.getJSONObject(i);
                                    Movie movie = new Movie();
                                    // The server is set and updateDerivedFields called before the
                                    // other fields, because the server string selects the URL and
                                    // image rules below and getSlug is read later for
                                    // xmovies_series.
                                    movie.setServer(movieObj.getString("server"));
                                    movie.updateDerivedFields();
                                    // For cafemovie, url_android is kept only when it contains
                                    // ">>"; otherwise the plain url field replaces it.
                                    if (movie.getServer().equals("cafemovie")) {
                                        movie.setUrl(movieObj.getString("url_android"));
                                        if (!movie.getUrl().contains(">>")) {
                                            movie.setUrl(movieObj.getString("url"));
                                        }
                                    } else {
                                        movie.setUrl(movieObj.getString("url"));
                                    }
                                    // Backslashes and the "(Trailer)" marker are stripped from
                                    // titles here and "(Special)" a few steps later;
                                    // loadMoreMovies strips only the backslashes.
                                    movie.setTitle(movieObj.getString("title").replace("\\", "").replace("(Trailer)", "").trim());
                                    movie.setCast(movieObj.getString("cast"));
                                    movie.setInfoUrl(movieObj.getString("info_url"));
                                    movie.setImageUrl(movieObj.getString("img_url"));
                                    movie.setId(movieObj.getString("id"));
                                    movie.setQuality(movieObj.getString("quality"));

                                    movie.setRating(movieObj.getString("rating"));
                                    movie.setPlot(movieObj.getString("plot"));
                                    movie.year = movieObj.getString("year");

                                    // An empty season value is stored as "1" so detail screens
                                    // always receive a season.
                                    movie.season = movieObj.getString("season");
                                    if (movie.season == null || movie.season.isEmpty()) {
                                        movie.season = "1";
                                    }

                                    movie.setTitle(movie.getTitle().replace("(Special)", ""));

                                    // Series titles from this server end in a six-character
                                    // "(YYYY)" group. "Show Name 2 (2015)" loses it to become
                                    // "Show Name 2 ", whose last word "2" has one or two
                                    // characters, giving "Show Name(Season 2)"; a longer last word
                                    // such as "Name" gives "Show Name (Season 1)". Titles already
                                    // containing "Season" are left alone.
                                    if (movie.getServer().equals("solar_st_series")) {
                                        String tl = movie.getTitle();
                                        if (tl.endsWith(")") && !tl.contains("Season")) {
                                            tl = tl.substring(0, tl.length() - 6);
                                            String[] s = tl.split(" ");
                                            if (s[s.length - 1].length() == 1 || s[s.length - 1].length() == 2) {
                                                String number = s[s.length - 1];
                                                movie.setTitle(tl.trim().substring(0, tl.trim().length() - number.length()).trim() + "(Season " + number + ")");
                                            } else {
                                                movie.setTitle(tl + "(Season 1)");
                                            }
                                        }
                                    }
                                    // The nsfk field is optional: a missing key is logged and only
                                    // the exact value "1" marks the title as adult content.
                                    try {

                                        String nsfkStr = movieObj.getString("nsfk").trim();
                                        if (nsfkStr.equals("1")) {
                                            movie.setNsfk(true);
                                        }
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                    // From here the image URL is completed per server. Relative
                                    // names are prefixed with App.baseUrl and a per-server folder,
                                    // xmovies_series builds its path from the slug plus ".jpg",
                                    // and servers not listed keep img_url unchanged.
                                    if (movie.getServer().equals("xmovies_new") || movie.getServer().equals("xseries_new")) {
                                        movie.setImageUrl(movie.getImageUrl());
                                    }
                                    //Full Image path
                                    if (movie.getServer().equals("fmovies_io")) {
                                        movie.setImageUrl(App.baseUrl + "/images22/" + movie.getImageUrl());
                                    } else if (movie.getServer().equals("fmovies_series_io")) {
                                        movie.setImageUrl(App.baseUrl + "/images22/" + movie.getImageUrl());
                                    } else if (movie.getServer().equals("xmovies_series")) {
                                        movie.setImageUrl(App.baseUrl + "/images_new/series_xmovies/" + movie.getSlug() + ".jpg");
                                    } else if (movie.getServer().equals("gomovies")) {
                                        movie.setImageUrl(App.baseUrl + "/images_new/gomovies/" + movie.getImageUrl());
                                    } else if (movie.getServer().equals("goseries")) {
                                        movie.setImageUrl(App.baseUrl + "/images_new/goseries/" + movie.getImageUrl());
                                    } else if (movie.getServer().equals("solar_movies")) {
                                        movie.setImageUrl(App.baseUrl + "/images_new/solar_movies/" + movie.getImageUrl());
                                    } else if (movie.getServer().equals("solar_series")) {
                                        movie.setImageUrl(App.baseUrl + "/images_new/solar_series/" + movie.getImageUrl());
                                    } else if (movie.getServer().equals("yes_movies")) {
                                        movie.setImageUrl(App.baseUrl + "/images22/" + movie.getImageUrl());
                                    } else if (movie.getServer().equals("yes_series")) {
                                        movie.setImageUrl(App.baseUrl + "/images22/" + movie.getImageUrl());
                                    } else if (movie.getServer().equals("mv_movies")) {
                                        movie.setImageUrl(App.baseUrl + "/images_new/mv_movies/" + movie.getImageUrl());
                                    } else if (movie.getServer().equals("mv_series")) {
                                        movie.setImageUrl(App.baseUrl + "/images_new/mv_series/" + movie.getImageUrl());
                                    } else if (movie.getServer().equals("solar_st_movies")) {
                                        movie.setImageUrl(App.baseUrl + "/images22/" + movie.getImageUrl());
                                    } else if (movie.getServer().equals("solar_st_series")) {
                                        movie.setImageUrl(App.baseUrl + "/images22/" + movie.getImageUrl());
                                    } else if (movie.getServer().equals("is_movies")) {
                                        movie.setImageUrl(movie.getImageUrl());
                                        movie.setCast(movie.getCast());
                                    } else if (movie.getServer().equals("is_series")) {
                                        movie.setImageUrl(movie.getImageUrl());
                                        movie.setCast(movie.getCast());
                                    } else if (movie.getServer().equals("se_fmovies") || movie.getServer().equals("se_fseries")) {
                                        try {
                                            // Only the text after the last "url=" is kept, so
                                            // "a?x=1&url=b.jpg" becomes "b.jpg"; a value without
                                            // that marker is kept whole.
                                            String[] vals = movieObj.getString("img_url").split("url=");
                                            movie.setImageUrl(vals[vals.length - 1]);
                                        } catch (Exception ex) {
                                            ex.printStackTrace();
                                        }
                                    } else if (movie.getServer().equals("solar_movies_2")) {
                                        movie.setImageUrl(App.baseUrl + "/images_new/solar_movies_3/" + movie.getImageUrl());
                                    }
                                    // Titles are appended in response order, and the whole batch
                                    // is shown by one adapter refresh after the loop.
                                    movies.add(movie);

                                } catch (final Exception e) {
                                    Snackbar.make(findViewById(R.id.drawer_layout), getString(R.string.no_more_content_parsing_response_error), Snackbar.LENGTH_LONG).show();
                                }

                            }
                            // An empty list after parsing, including an empty response array,
                            // produces a "no more content" snackbar.
                            if (movies.size() < 1) {
                                Snackbar.make(findViewById(R.id.drawer_layout), getString(R.string.no_more_content), Snackbar.LENGTH_LONG).show();
                            }
                            recyclerView.getAdapter().notifyDataSetChanged();
                            recyclerView.invalidate();

                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // A server error leaves the grid empty, since the list was cleared before
                    // sending, and the user only sees the snackbar.
                    Snackbar.make(findViewById(R.id.drawer_layout), getString(R.string.no_more_content_error_server), Snackbar.LENGTH_LONG).show();
                }
            });
            // One retry, and Volley grows the timeout by the multiplier on retry, so with
            // App.timeoutMs at 10000 the first attempt waits 10000 ms and the retry 20000 ms.
            stringRequest2.setRetryPolicy(new DefaultRetryPolicy(
                    App.timeoutMs,
                    1,
                    1f));
            // Both page loaders use this same request tag.
            App.getInstance().addToRequestQueue(stringRequest2, "MOVIES_SEARCH");
        }
    }

    /**
     * Appends the next page to the grid without clearing it first. Parsing mirrors loadMovies with
     * a few differences: whole responses shorter than 100 characters are ignored, titles keep the
     * "(Trailer)" and "(Special)" markers, and the list is not emptied before the request.
     */
    void loadMoreMovies(final int page) {
        if (!App.getInstance().isNetworkAvailable(MainActivity.this)) {
            Snackbar.make(findViewById(R.id.recyclerview), getString(R.string.no_internet_label), Snackbar.LENGTH_LONG).show();
        } else {
            canLoadMore = true;
            String server = App.getInstance().prefs.getString("server", App.getInstance().prefs.getString("default_server", "4"));
            String genre = App.getInstance().prefs.getString("genre", "");
            String year = App.getInstance().prefs.getString("year", "");
            int nsfk;
            if (App.getInstance().prefs.getBoolean("pref_hide_adult_content", true)) {
                //Hide NSFK Content
                nsfk = 1;
            } else {
                //Show NSFK content
                nsfk = 0;
            }

            String url = App.apiBaseUrl2 + "/api_v2/code/main/get_movies_v4a.php?server=" + server +
                    "&genre=" + genre +
                    "&year=" + year +
                    "&page=" + page +
                    "&sort=" + App.getInstance().prefs.getString("pref_filter_sort", "popular") +
                    "&safe=" + nsfk;

            JsonArrayRequest stringRequest2 = new JsonArrayRequest(Request.Method.GET, url, null,
                    new Response.Listener<JSONArray>() {
                        @Override
                        public void onResponse(JSONArray response) {

                            String strRes = response.toString();
                            // A reply whose JSON text is under 100 characters, such as an empty
                            // array, is dropped without any message; the grid keeps its rows and
                            // canLoadMore stays true, so reaching the end again asks for the
                            // following page.
                            if (strRes.length() < 100) return;
                            for (int i = 0; i < response.length(); i++) {
                                try {
                                    JSONObject movieObj = response.getJSONObject(i);
                                    Movie movie = new Movie();
                                    movie.setServer(movieObj.getString("server"));
                                    movie.updateDerivedFields();
                                    // The title is set right after the server, before the URL, and
                                    // only backslashes are removed from it.
                                    movie.setTitle(movieObj.getString("title").replace("\\", ""));
                                    if (movie.getServer().equals("cafemovie")) {
                                        movie.setUrl(movieObj.getString("url_android"));
                                        if (!movie.getUrl().contains(">>")) {
                                            movie.setUrl(movieObj.getString("url"));
                                        }
                                    } else {
                                        movie.setUrl(movieObj.getString("url"));
                                    }
                                    movie.setCast(movieObj.getString("cast"));
                                    movie.setInfoUrl(movieObj.getString("info_url"));
                                    movie.setImageUrl(movieObj.getString("img_url"));
                                    movie.setId(movieObj.getString("id"));
                                    movie.setQuality(movieObj.getString("quality"));

                                    movie.setRating(movieObj.getString("rating"));
                                    movie.setPlot(movieObj.getString("plot"));
                                    movie.year = movieObj.getString("year");

                                    movie.season = movieObj.getString("season");
                                    if (movie.season == null || movie.season.isEmpty()) {
                                        movie.season = "1";
                                    }

                                    // Same season rebuilding as in loadMovies: a title ending in
                                    // "(YYYY)" gets its trailing one- or two-character number
                                    // turned into "(Season N)", or "(Season 1)" when no such
                                    // number exists.
                                    if (movie.getServer().equals("solar_st_series")) {
                                        String tl = movie.getTitle();
                                        if (tl.endsWith(")") && !tl.contains("Season")) {
                                            tl = tl.substring(0, tl.length() - 6);
                                            String[] s = tl.split(" ");
                                            if (s[s.length - 1].length() == 1 || s[s.length - 1].length() == 2) {
                                                String number = s[s.length - 1];
                                                movie.setTitle(tl.trim().substring(0, tl.trim().length() - number.length()).trim() + "(Season " + number + ")");
                                            } else {
                                                movie.setTitle(tl + "(Season 1)");
                                            }
                                        }
                                    }

                                    if (movie.getServer().equals("xmovies_new") || movie.getServer().equals("xseries_new")) {
                                        movie.setImageUrl(movie.getImageUrl());
                                    }
                                    //Full Image path
                                    if (movie.getServer().equals("fmovies_io")) {
                                        movie.setImageUrl(App.baseUrl + "/images22/" + movie.getImageUrl());
                                    } else if (movie.getServer().equals("fmovies_series_io")) {
                                        movie.setImageUrl(App.baseUrl + "/images22/" + movie.getImageUrl());
                                    } else if (movie.getServer().equals("xmovies_series")) {
                                        movie.setImageUrl(App.baseUrl + "/images_new/series_xmovies/" + movie.getSlug() + ".jpg");
                                    } else if (movie.getServer().equals("gomovies")) {
                                        movie.setImageUrl(App.baseUrl + "/images_new/gomovies/" + movie.getImageUrl());
                                    } else if (movie.getServer().equals("goseries")) {
                                        movie.setImageUrl(App.baseUrl + "/images_new/goseries/" + movie.getImageUrl());
                                    } else if (movie.getServer().equals("solar_movies")) {
                                        movie.setImageUrl(App.baseUrl + "/images_new/solar_movies/" + movie.getImageUrl());
                                    } else if (movie.getServer().equals("solar_series")) {
                                        movie.setImageUrl(App.baseUrl + "/images_new/solar_series/" + movie.getImageUrl());
                                    } else if (movie.getServer().equals("yes_movies")) {
                                        movie.setImageUrl(App.baseUrl + "/images22/" + movie.getImageUrl());
                                    } else if (movie.getServer().equals("yes_series")) {
                                        movie.setImageUrl(App.baseUrl + "/images22/" + movie.getImageUrl());
                                    } else if (movie.getServer().equals("mv_movies")) {
                                        movie.setImageUrl(App.baseUrl + "/images_new/mv_movies/" + movie.getImageUrl());
                                    } else if (movie.getServer().equals("solar_st_movies")) {
                                        movie.setImageUrl(App.baseUrl + "/images22/" + movie.getImageUrl());
                                    } else if (movie.getServer().equals("solar_st_series")) {
                                        movie.setImageUrl(App.baseUrl + "/images22/" + movie.getImageUrl());
                                    } else if (movie.getServer().equals("mv_series")) {
                                        movie.setImageUrl(App.baseUrl + "/images_new/mv_series/" + movie.getImageUrl());
                                    } else if (movie.getServer().equals("se_fmovies") || movie.getServer().equals("se_fseries")) {
                                        try {
                                            String[] vals = movieObj.getString("img_url").split("url=");
                                            movie.setImageUrl(vals[vals.length - 1]);
                                        } catch (Exception ex) {
                                            ex.printStackTrace();
                                        }
                                    } else if (movie.getServer().equals("solar_movies_2")) {
                                        movie.setImageUrl(App.baseUrl + "/images_new/solar_movies_3/" + movie.getImageUrl());
                                    } else if (movie.getServer().equals("is_movies")) {
                                        movie.setImageUrl(movie.getImageUrl());
                                        movie.setCast(movie.getCast());
                                    } else if (movie.getServer().equals("is_series")) {
                                        movie.setImageUrl(movie.getImageUrl());
                                        movie.setCast(movie.getCast());
                                    }
                                    // Rows are appended after the ones already shown, so the grid
                                    // grows with each page.
                                    movies.add(movie);

                                } catch (final Exception e) {
                                    Snackbar.make(findViewById(R.id.drawer_layout), getString(R.string.no_more_content_parsing_response_error), Snackbar.LENGTH_LONG).show();
                                }

                            }
                            // The list here also holds earlier pages, so this message appears only
                            // when the whole grid is still empty after parsing.
                            if (movies.size() < 1) {
                                Snackbar.make(findViewById(R.id.drawer_layout), getString(R.string.no_more_content), Snackbar.LENGTH_LONG).show();
                            }
                            recyclerView.getAdapter().notifyDataSetChanged();
                            recyclerView.invalidate();

                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Snackbar.make(findViewById(R.id.drawer_layout), getString(R.string.no_more_content_error_server), Snackbar.LENGTH_LONG).show();
                }
            });
            stringRequest2.setRetryPolicy(new DefaultRetryPolicy(
                    App.timeoutMs,
                    1,
                    1f));
            App.getInstance().addToRequestQueue(stringRequest2, "MOVIES_SEARCH");
        }
    }

    /**
     * Runs on the first menu creation and again after every invalidateOptionsMenu call, which the
     * cast session listener triggers on session start and resume. The start-count increment and
     * the ads-free check below therefore happen on every run, not once per launch.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Ads-free mode inflates a separate menu resource; both are expected to contain the
        // filter, cast, downloads, notifications and clear items looked up below and elsewhere.
        if (App.fastPlayerLaunch) {
            // Inflate the menu; this adds items to the action bar if it is present.
            getMenuInflater().inflate(R.menu.main_menu_pro, menu);
        } else {
            // Inflate the menu; this adds items to the action bar if it is present.
            getMenuInflater().inflate(R.menu.main_menu, menu);
        }
        optionsMenu = menu;
        filterMenuItem = menu.findItem(R.id.action_filter);
        castMenuItem = menu.findItem(R.id.media_route_menu_item);
        // Binds the cast button to its menu item; failures when the cast framework is missing are
        // logged and leave the item without a button.
        try {
            CastButtonFactory.setUpMediaRouteButton(
                    getApplicationContext(),
                    menu,
                    R.id.media_route_menu_item);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The downloads badge is shown with the active download count after 500 ms, or the item is
        // hidden when nothing is downloading.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    int downloadsCount = App.getInstance().countActiveDownloads();
                    if (optionsMenu != null && downloadsCount > 0) {
                        optionsMenu.findItem(R.id.action_downloads).setVisible(true);
                        optionsMenu.findItem(R.id.action_downloads).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                        ActionItemBadge.update(MainActivity.this, optionsMenu.findItem(R.id.action_downloads), CommunityMaterial.Icon.cmd_download, ActionItemBadge.BadgeStyles.DARK_GREY, downloadsCount);
                    } else {
                        optionsMenu.findItem(R.id.action_downloads).setVisible(false);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, 500);

        // This method falls back to "5" instead of the "4" used elsewhere; the same 5 is used when
        // the stored value is not a number, which gives menu index 0.
        String serverStr = App.getInstance().prefs.getString("server", "5");
        int server = 5;
        try {
            server = Integer.parseInt(serverStr);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }

        // Server codes above 5 are series, so index 1 is stored; anything else stores index 0,
        // overwriting whatever a drawer selection wrote before the recreate.
        if (server > 5) {
            App.getInstance().prefs.edit().putInt("actual_menu_index", 1).apply();
        } else {
            App.getInstance().prefs.edit().putInt("actual_menu_index", 0).apply();
        }

        // Counts menu creations; the donation prompt in onCreate waits for this to exceed 50, and
        // showReleaseNotes resets it to 0 for each new version.
        int startCount = App.getInstance().prefs.getInt(getString(R.string.start_count_label), 0);
        startCount++;
        App.getInstance().prefs.edit().putInt(getString(R.string.start_count_label), startCount).apply();

        // Once the count exceeds 50, ads-free mode is dropped when no stored account value of at
        // least five characters is found, both in memory and in preferences.
        if (startCount > 50) {
            boolean isPro = App.fastPlayerLaunch;
            String user = App.getInstance().prefs.getString(getString(R.string.courrier_utulisateur), null);
            if (isPro && (user == null || user.length() < 5)) {
                App.fastPlayerLaunch = false;
                App.getInstance().prefs.edit().putBoolean(getString(R.string.lutihnahrpo), false).apply();
            }
        }

        // Same notification badge refresh as in onCreate, except that when there is nothing
        // pending the item also gets its default icon and non-forced placement before being
        // hidden.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    ArrayList<NotificationRecord> list = App.getInstance().database.getNotifications();
                    if (list.size() > 0 && App.getInstance().prefs.getBoolean("pending_notifications", false)) {
                        if (optionsMenu != null) {
                            optionsMenu.findItem(R.id.action_notifications).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                            optionsMenu.findItem(R.id.action_notifications).setVisible(true);
                            ActionItemBadge.update(MainActivity.this, optionsMenu.findItem(R.id.action_notifications), CommunityMaterial.Icon.cmd_bell_outline, ActionItemBadge.BadgeStyles.GREY, list.size());
                        }
                    } else {
                        if (optionsMenu != null) {

                            optionsMenu.findItem(R.id.action_notifications).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                            optionsMenu.findItem(R.id.action_notifications).setIcon(R.drawable.mega);
                            optionsMenu.findItem(R.id.action_notifications).setVisible(false);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, 500);
        return true;
    }

    /**
     * Voice search results come back under request code 42; every other code goes through the else
     * branch, which handles settings, account picking and reload requests.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        if (requestCode == 42 && resultCode == RESULT_OK) {
            // Populate the wordsList with the String values the recognition engine thought it heard
            ArrayList<String> matches = resultData.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);

            // Only the first recognition result is used, and it must be at least three characters
            // long to start a search; shorter non-empty results are silently ignored.
            if (matches != null && matches.size() > 0) {
                String query = matches.get(0);
                if (TextUtils.isEmpty(query)) {
                    Toast.makeText(getBaseContext(), getString(R.string.did_not_catch_any_mic_voice_mess), Toast.LENGTH_SHORT).show();
                } else {
                    //SearchResultsActivity
                    if (query != null && query.length() >= 3) { //Do searching
                        Intent intent = new Intent(MainActivity.this, SearchResultsActivity.class);
                        intent.putExtra("query", query);
                        startActivity(intent);
                    }
                }
            } else {
                Toast.makeText(getBaseContext(), getString(R.string.did_not_catch_any_mic_voice_mess), Toast.LENGTH_SHORT).show();
            }
        } else {
            // A result carrying the extra "result" equal to 8888, or any result for request code
            // 1000, recreates the activity; a return from settings (1100) clears the search
            // history when SettingsActivity left clear_history_pending set.
            if (resultData != null && resultData.getIntExtra("result", -1) == 8888) {
                recreate();
            } else if (requestCode == 1000) {
                recreate();
            } else if (requestCode == 1100) {
                //Check if History was Cleared
                if (App.getInstance().prefs.getBoolean("clear_history_pending", false)) {
                    try {
                        if (searchView != null)
                            searchView.clearHistory();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    App.getInstance().prefs.edit().putBoolean("clear_history_pending", false).apply();
                }
            }//end of SettingsActivity code
            // Account picker for donation checks: a googlemail domain is rewritten to gmail before
            // verifyDonation sends the address, so both spellings reach the server in one form.
            if (requestCode == 2222) {
                if (resultCode == RESULT_OK) {
                    String accountName = resultData.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                    if (accountName != null) {
                        accountName = accountName.replace("googlemail", "gmail");
                    }
                    verifyDonation(accountName);
                } else if (resultCode
                        == RESULT_CANCELED) {
                    Toast.makeText(this, "No account picked", Toast.LENGTH_LONG).show();
                }
            }
            // Account picker started from showPaypalDialog: after verification an email composer
            // opens prefilled with the chosen account; if no mail app handles it a toast shows
            // where to write instead.
            if (requestCode == 5555) {
                if (resultCode == RESULT_OK) {
                    String accountName = resultData.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                    verifyDonation(accountName);
                    //SEND EMAIL TO DEV
                    try {
                        Intent sendIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                                "mailto", "support@mail.example", null));
                        sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Remove Ads(Activation Email)");
                        sendIntent.putExtra(Intent.EXTRA_TEXT, "Dear Dev, Here is my Email address: " + accountName + "\n I donated: (Please enter amount you donated here) USD");
                        startActivity(sendIntent);
                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(getBaseContext(), "Send the email to: support@mail.example", Toast.LENGTH_LONG).show();
                    }
                } else if (resultCode == RESULT_CANCELED) {
                    Toast.makeText(this, "No account picked", Toast.LENGTH_LONG).show();
                    // Cancelled or failed picks return here without reaching
                    // super.onActivityResult.
                    return;
                } else {
                    Toast.makeText(this, "Error Occured", Toast.LENGTH_LONG).show();
                    return;
                }
            }

            // Reached for all non-voice results except the two early returns above.
            super.onActivityResult(requestCode, resultCode, resultData);
        }
    }

    /**
     * Two separate if chains run in turn: the first handles filter, refresh, sharing, the social
     * page and search, the second handles source switches, ads, settings, notifications, downloads
     * and clearing. An id matching neither is simply passed to super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_filter) {
            FragmentManager fm = getFragmentManager();
            // The filter dialog is shown from the platform fragment manager; showing can throw
            // when the activity state is already saved, so it is wrapped.
            FilterDialog dialogFragment = FilterDialog.newInstance(false, MainActivity.this);
            try{
                dialogFragment.show(fm, "");
            } catch (Exception e){
                e.printStackTrace();
            }
        } else if (id == R.id.action_refresh) {
            try {
                // Refresh finishes this activity and asks App to restart the app instead of
                // reloading the grid in place.
                finish();//call Activity finish()
                App.getInstance().restartApp();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (id == R.id.action_share_app_menu) {
            try {
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_TEXT, "Watch HD Movies and TV Show on Your Android Device with FREEFLIX. Get it now for free: " + App.getInstance().secureHostAlt);
                sendIntent.setType("text/plain");
                startActivity(sendIntent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (id == R.id.action_facebook) {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(getFacebookUrl(getBaseContext())));
                startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (id == R.id.action_search) {
            searchView.openSearch();
        }

        if (id == R.id.action_tvseries) {
            // The default series server is applied first and the recreate is posted 300 ms later,
            // so the menu callback returns before the activity is rebuilt; if posting throws,
            // recreate runs at once.
            App.getInstance().applyDefaultSeriesServer();
            try {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        recreate();
                    }
                }, 300);
            } catch (Exception e) {
                e.printStackTrace();
                recreate();
            }
        } else if (id == R.id.action_movies) {
            App.getInstance().applyDefaultServer();
            try {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        recreate();
                    }
                }, 300);
            } catch (Exception e) {
                e.printStackTrace();
                recreate();
            }
        } else if (id == R.id.action_remove_ads) {
            // In ads-free mode the item offers to unregister the device. Any successful reply
            // clears pro_user_mail and is_pro_user, turns off ads-free mode and restarts the app
            // two seconds later; the request sends the stored account value, or "foo" when none is
            // stored.
            if (App.fastPlayerLaunch) {
                final AlertDialog alertDialog = new AlertDialog.Builder(MainActivity.this).create();
                alertDialog.setTitle(getString(R.string.unregister_device));
                alertDialog.setIcon(R.drawable.ic_stat_perm_device_information);
                alertDialog.setMessage("This device is already registered and Ads have been removed. You can unregister this device to register another device(3 devices Max)");
                alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Unregister This Device", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        String registeredEmail = App.getInstance().prefs.getString("pro_user_mail", "foo");
                        String url = App.baseUrl + "/projects/scripts/api/unregister_device_for_ads.php?email=" + registeredEmail;
                        StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                                new Response.Listener<String>() {
                                    @Override
                                    public void onResponse(String response) {
                                        App.getInstance().prefs.edit().remove("pro_user_mail").apply();
                                        App.getInstance().prefs.edit().putBoolean("is_pro_user", false).apply();
                                        App.fastPlayerLaunch = false;
                                        Toast.makeText(getBaseContext(), getString(R.string.unregister_succes), Toast.LENGTH_LONG).show();
                                        new Handler().postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                finish();
                                                App.getInstance().restartApp();
                                            }
                                        }, 2000);
                                    }
                                }, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                Toast.makeText(getBaseContext(), "Error Occured", Toast.LENGTH_LONG).show();
                            }
                        });
                        App.getInstance().addToRequestQueue(stringRequest, "MOVIES_App_UpdateAds");
                    }
                });
                alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                try {
                    alertDialog.show();
                } catch (Exception exception){
                    exception.printStackTrace();
                }

                return true;
            }
            // Without ads-free mode this shows a dialog with only a title and icon.
            final AlertDialog alertDialog = new AlertDialog.Builder(MainActivity.this).create();
            alertDialog.setTitle(getString(R.string.remove_ads_label));
            alertDialog.setIcon(R.drawable.ic_action_monetization_on);
            try {
                alertDialog.show();
            } catch (Exception exception){
                exception.printStackTrace();
            }
        } else if (id == R.id.action_website) {
            // Opens the app's store listing; when no app can handle the store scheme the exception
            // is logged and nothing else happens.
            Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.mitavex.freeiptv"));
            try {
                startActivity(myIntent);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else if (id == R.id.action_settings) {
            // Request code 1100 ties this to the clear-history handling in onActivityResult.
            Intent intent = new Intent(MainActivity.this, SettingsActivity.class);
            startActivityForResult(intent, 1100);

        } else if (id == R.id.action_notifications) {
            Intent settingsIntent = new Intent(MainActivity.this, NotificationsActivity.class);
            // The pending flag is cleared before opening the list, so the bell hides the next time
            // the badge is refreshed.
            App.getInstance().prefs.edit().putBoolean("pending_notifications", false).apply();
            startActivity(settingsIntent);
        } else if (id == R.id.action_downloads) {
            startActivity(new Intent(MainActivity.this, DownloadsActivity.class));
        } else if (id == R.id.setting_share_app) {
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_TEXT, "Watch HD Movies and TV Show on Your Android Device with Free IPTV. Get it now for free: " + App.getInstance().secureHostAlt);
            sendIntent.setType("text/plain");
            startActivity(sendIntent);
        } else if (id == R.id.action_clear) {
            // With parental control on, clearing goes through showPasscodeDialog instead of these
            // dialogs. In movie mode (listMode 1) neither dialog below is shown, so the item does
            // nothing.
            if (App.getInstance().prefs.getBoolean("parental_control", false)) {
                showPasscodeDialog();
                return false;
            }
            //am on favorites list mode
            if (listMode == 2) {
                final AlertDialog alertDialog = new AlertDialog.Builder(MainActivity.this).create();
                alertDialog.setTitle("Clear Favorites");
                alertDialog.setIcon(R.drawable.close);
                alertDialog.setMessage("This will clear all your Favorites\nDo You really want to clear them?");
                alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "CANCEL", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "YES CLEAR", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // A successful clear recreates the activity, which reloads the API grid
                        // and resets listMode to 1.
                        if (App.getInstance().database.clearFavorites()) {
                            Snackbar.make(findViewById(R.id.activity_main), "Favorites cleared", Snackbar.LENGTH_SHORT).show();
                            recreate();
                        } else
                            Snackbar.make(findViewById(R.id.activity_main), "An error occured", Snackbar.LENGTH_SHORT).show();

                    }
                });
                try{
                    alertDialog.show();
                } catch (Exception exception){
                    exception.printStackTrace();
                }
            }
            if (listMode == 3) {
                final AlertDialog alertDialog = new AlertDialog.Builder(MainActivity.this).create();
                alertDialog.setTitle("Clear Watch List");
                alertDialog.setIcon(R.drawable.close);
                alertDialog.setMessage("This will clear all your Watched Movies and Shows and You will loose their Progress. \nDo You really want to clear your History?");
                alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "CANCEL", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "YES CLEAR", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                        if (App.getInstance().database.clearHistory()) {
                            Snackbar.make(findViewById(R.id.activity_main), "History cleared", Snackbar.LENGTH_SHORT).show();
                            recreate();
                        } else
                            Snackbar.make(findViewById(R.id.activity_main), "An error occured", Snackbar.LENGTH_SHORT).show();
                    }
                });
                try{
                    alertDialog.show();
                } catch (Exception exception){
                    exception.printStackTrace();
                }
            }
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Back first closes the drawer, then the search bar, and only then starts the double-press
     * exit.
     */
    @Override
    public void onBackPressed() {
        if (drawerLayout.isDrawerOpen(Gravity.START)) {
            drawerLayout.closeDrawer(Gravity.START, true);
        } else if (searchView.isOpen()) {
            searchView.closeSearch();
        } else {

            if (exitPending) {
                super.onBackPressed();
                Random r = new Random();
                // After exiting, an interstitial is shown when the random draw is exactly 1, a one
                // in App.maxDownloads chance; with maxDownloads at 1 the draw is always 0 and
                // nothing is shown.
                int i1 = r.nextInt(App.maxDownloads);
                if (interstitialAd.isLoaded() && !App.fastPlayerLaunch) {
                    if (i1 == 1) {
                        interstitialAd.show();
                    }
                }
            } else {
                exitPending = true;
                Toast.makeText(this, "Press BACK again to exit", Toast.LENGTH_SHORT).show();
                // Between the two presses focus moves to the toolbar and off the grid.
                toolbar.requestFocus();
                recyclerView.clearFocus();
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        exitPending = false;
                    }
                }, 2000);
            }
        }
    }

    /**
     * A pending mandatory update blocks opening any title and shows the update dialog instead.
     * Otherwise anime and cartoon flags are checked first, then the server string picks a detail
     * activity, and unknown servers fall back to MovieDetailActivity. Every detail intent carries
     * the title under "movie", except anime which carries toAnime().
     */
    @Override
    public void onMovieClick(final Movie movie) {

        if (App.getInstance().prefs.getBoolean("update", false)
                && App.getInstance().prefs.getString("update_url", "").length() > 5
                && App.getInstance().prefs.getBoolean("mandatory_update", false)) {
            final AlertDialog alertDialog = new AlertDialog.Builder(MainActivity.this).create();
            alertDialog.setTitle("Update Available");
            alertDialog.setMessage("There is a new Update available. This update brings new improvements. \n" + App.getInstance().prefs.getString("update_message", "") + "\nMake sure You get it");
            alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "LATER", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "DOWNLOAD UPDATE", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    //check if we have permissions granted
                    if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            == PackageManager.PERMISSION_DENIED) {
                        Toast.makeText(getBaseContext(), "Please grant permissions firt", Toast.LENGTH_LONG).show();
                        ActivityCompat.requestPermissions(MainActivity.this,
                                new String[]{
                                        Manifest.permission.READ_EXTERNAL_STORAGE,
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                                }, 1000);
                    } else {
                        String url = App.getInstance().prefs.getString("apk_url", App.blockedHost1);
                        if (System.getProperty("os.arch").contains("86")) {
                            url = App.getInstance().prefs.getString("apk_x86", App.blockedHost1);
                            if (url.endsWith("apk")) {
                                new ApkDownloadTask().execute(new String[]{url});
                                return;
                            }
                        } else {
                            if (url.endsWith("apk")) {
                                new ApkDownloadTask().execute(new String[]{url});
                                return;
                            }
                        }

                        //open link in browser
                        if (url.contains("http")) {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse(url));
                            startActivity(intent);
                        }
                    }
                }
            });

            try{
                alertDialog.show();
            } catch (Exception exception){
                try{
                    exception.printStackTrace();
                } catch (Exception e){
                    e.printStackTrace();
                }
            }
        } else if (movie.isAnime()) {
            Intent intent = new Intent(MainActivity.this, AnimeDetailActivity.class);
            intent.putExtra("anime", movie.toAnime());
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);

        } else if (movie.isCartoon()) {
            Intent intent = new Intent(MainActivity.this, CartoonDetailActivityNew.class);
            intent.putExtra("movie", movie);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);

        } else if (movie.getServer().equals("is_movies")) {
            // Titles coming from the TV schedule carry a marker inside their URL; it is stripped
            // before the detail screen receives the movie.
            if (movie.getUrl().contains("is_from_tv_schedule")) { //This Movie is from TV Schedule
                movie.setUrl(movie.getUrl().replace("is_from_tv_schedule", "").trim());
            }
            Intent intent = new Intent(MainActivity.this, MovieDetailActivityIsStream.class);
            intent.putExtra("movie", movie);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } else if (movie.getServer().equals("is_series")) {
            if (movie.getUrl().contains("is_from_tv_schedule")) { //This Movie is from TV Schedule
                String seasonIndex = "";
                try {
                    // The text after the marker is the season, with any spelling of "Season" and
                    // surrounding spaces removed. A URL ending "is_from_tv_schedule3" yields
                    // season index "3", and removing "is_from_tv_schedule3" leaves the base URL
                    // that SeriesActivityISStream receives.
                    String[] vals = movie.getUrl().split("is_from_tv_schedule");
                    if (vals != null && vals.length > 1) {
                        seasonIndex = vals[vals.length - 1];
                        seasonIndex = seasonIndex.replace("Season", "");
                        seasonIndex = seasonIndex.replace("season", "");
                        seasonIndex = seasonIndex.replace("SEASON", "");
                        seasonIndex = seasonIndex.trim();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    movie.setUrl(movie.getUrl().replace("is_from_tv_schedule", "").trim());
                }
                if (seasonIndex == null) seasonIndex = "";
                movie.setUrl(movie.getUrl().replace("is_from_tv_schedule" + seasonIndex, "").trim());

                Intent intent = new Intent(MainActivity.this, SeriesActivityISStream.class);
                intent.putExtra("movie", movie);
                intent.putExtra("season_index", "" + seasonIndex);
                intent.putExtra("is_tv_schedule", true);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            } else {
                // is_series titles not coming from the schedule open in the generic detail screen.
                Intent intent = new Intent(MainActivity.this, MovieDetailActivity.class);
                intent.putExtra("movie", movie);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        } else if (movie.getServer().equals("fmovies_io") || movie.getServer().equals("mv_movies")) {
            Intent intent = new Intent(MainActivity.this, MovieDetailFMovies.class);
            intent.putExtra("movie", movie);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            startActivity(intent);
        } else if (movie.getServer().equals("xmovies") || movie.getServer().equals("fmovies_series_io")
                || movie.getServer().equals("xmovies_hot") || movie.getServer().equals("fmovies_series_io_hot")
                || movie.getServer().equals("se_fmovies") || movie.getServer().equals("solar_movies_2")) {

            // These servers share the generic detail screen; the next branch sends another group
            // of servers to the same screen.
            Intent intent = new Intent(MainActivity.this, MovieDetailActivity.class);
            intent.putExtra("movie", movie);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } else if (movie.getServer().equals("xmovies_series") || movie.getServer().equals("goseries")
                || movie.getServer().equals("solar_series") || movie.getServer().equals("solar_movies")
                || movie.getServer().equals("se_fseries") || movie.getServer().equals("yes_series")) {

            Intent intent = new Intent(MainActivity.this, MovieDetailActivity.class);
            intent.putExtra("movie", movie);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } else if (movie.getServer().equals("yes_movies")) {
            // The remaining named servers each have their own detail activity.
            Intent intent = new Intent(MainActivity.this, MovieDetailActivityBundle.class);
            intent.putExtra("movie", movie);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } else if (movie.getServer().equals("flenix")) {
            Intent intent = new Intent(MainActivity.this, MovieDetailActivityFlenix.class);
            intent.putExtra("movie", movie);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } else if (movie.getServer().equals("solar_st_movies")) {
            Intent intent = new Intent(MainActivity.this, MovieDetailPageSolarST.class);
            intent.putExtra("movie", movie);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } else if (movie.getServer().equals("xmovies_new")){
            Intent intent = new Intent(MainActivity.this, MovieDetailPageXMovies.class);
            intent.putExtra("movie", movie);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } else {
            // Any server not named above opens the generic detail screen.
            Intent intent = new Intent(MainActivity.this, MovieDetailActivity.class);
            intent.putExtra("movie", movie);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }

    }

    /**
     * Public entry point for other classes to rebuild this screen through recreate.
     */
    public void reload() {
        recreate();
    }

    @Override
    public void onPause() {
        // The banner is paused and suggestions cleared before super.onPause; the cast listener is
        // then removed so no session callbacks reach a background activity. A null sessionManager
        // makes the removal throw, which is caught.
        if (adView != null) {
            adView.pause();
        }
        if (searchView != null)
            searchView.clearSuggestions();
        super.onPause();

        try {
            sessionManager.removeSessionManagerListener(sessionListener);
            castSession = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        // Re-reads the current cast session and re-adds the listener removed in onPause.
        try {
            castSession = sessionManager.getCurrentCastSession();
            sessionManager.addSessionManagerListener(sessionListener);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (adView != null) {
            adView.resume();
        }
        // Any search left open is cleared and closed when the screen returns.
        if (searchView != null) {
            searchView.clearSearch();
            searchView.closeSearch();
        }

        // Each resume has a one in App.maxDownloads chance of showing a ready interstitial; when
        // none is loaded, or ads-free mode is on, another request is made, which itself does
        // nothing in ads-free mode.
        if (interstitialAd != null) {
            Random r = new Random();
            int i1 = r.nextInt(App.maxDownloads);
            if (interstitialAd.isLoaded() && !App.fastPlayerLaunch) {
                if (i1 == 1) {
                    interstitialAd.show();
                }
            } else {
                requestInterstitialAd();
            }
        }
        super.onResume();
    }

    @Override
    public void onDestroy() {
        // The null and registration checks matter because onCreate can return early after a failed
        // layout inflation, leaving adView unset and the EventBus registration never made.
        if (adView != null) {
            adView.destroy();
        }
        if (castContext != null) {
            castContext.removeCastStateListener(castStateListener);
        }
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        super.onDestroy();
    }

    //check if there is any app update
    void checkForUpdate() {
        // Compares the server's version_code with the installed versionCode. A reply of "57"
        // against installed 56 stores update = true, apk_url as update_url, the message, and
        // mandatory_update when update_type is "mandatory"; a non-numeric code parses to 0 and
        // never counts as newer. Any parse, package or network failure clears update, update_url
        // and update_type.
        String url = App.lastLanguage + "/projects/scripts/api/00000000update_status_v2.json";
        JsonArrayRequest stringRequest2 = new JsonArrayRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        try {
                            JSONObject updateObj = response.getJSONObject(0);
                            String apk_url = updateObj.getString("apk_url");
                            String apk_x86 = updateObj.getString("apk_x86");
                            String code = updateObj.getString("version_code");
                            String type = updateObj.getString("update_type");
                            String message = updateObj.getString("message");

                            int version_code = 0;

                            try {
                                version_code = Integer.parseInt(code);
                            } catch (NumberFormatException e) {
                                e.printStackTrace();
                            }
                            try {
                                PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                                int app_version = pInfo.versionCode;

                                // Download URLs are stored whenever package info is found, even
                                // when no update is pending, and the download buttons read them
                                // from here.
                                App.getInstance().prefs.edit().putString("apk_url", apk_url).apply();
                                App.getInstance().prefs.edit().putString("apk_x86", apk_x86).apply();

                                if (version_code > app_version) {
                                    App.getInstance().prefs.edit().putBoolean("update", true).apply();
                                    App.getInstance().prefs.edit().putString("update_url", apk_url).apply();
                                    App.getInstance().prefs.edit().putString("update_type", type).apply();
                                    App.getInstance().prefs.edit().putString("update_message", message).apply();
                                    if (type.equals("mandatory")) {
                                        App.getInstance().prefs.edit().putBoolean("mandatory_update", true).apply();
                                    } else {
                                        App.getInstance().prefs.edit().putBoolean("mandatory_update", false).apply();
                                    }
                                } else {
                                    App.getInstance().prefs.edit().putBoolean("update", false).apply();
                                    App.getInstance().prefs.edit().putString("update_url", "").apply();
                                    App.getInstance().prefs.edit().putString("update_type", "").apply();
                                }
                            } catch (PackageManager.NameNotFoundException e) {
                                e.printStackTrace();
                                App.getInstance().prefs.edit().putBoolean("update", false).apply();
                                App.getInstance().prefs.edit().putString("update_url", "").apply();
                                App.getInstance().prefs.edit().putString("update_type", "").apply();
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                            App.getInstance().prefs.edit().putBoolean("update", false).apply();
                            App.getInstance().prefs.edit().putString("update_url", "").apply();
                            App.getInstance().prefs.edit().putString("update_type", "").apply();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                App.getInstance().prefs.edit().putBoolean("update", false).apply();
                App.getInstance().prefs.edit().putString("update_url", "").apply();
                App.getInstance().prefs.edit().putString("update_type", "").apply();
            }
        });

        App.getInstance().addToRequestQueue(stringRequest2, "MOVIES_App_Update");
    }

    void ensureDeviceGuid() {
        // The literal text "null" marks a missing value; a random UUID is generated once and kept
        // for later launches.
        String guid = App.getInstance().prefs.getString("guid", "null");
        if (guid.equals("null")) {
            //generate a new guid for this device
            guid = UUID.randomUUID().toString();
            App.getInstance().prefs.edit().putString("guid", guid).apply();
        }
    }

    //FCM CODE
    private void subscribeToTopics() {
        // Subscribes to the "movies" messaging topic; any failure, for example when the messaging
        // service is unavailable, is only logged.
        try {
            FirebaseMessaging.getInstance().subscribeToTopic("movies");
            FirebaseInstanceId.getInstance().getToken();
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Sticky, so the last download event posted before registration is delivered immediately. A
     * download event refreshes the downloads badge with the active count, hiding it at zero; a
     * notification event refreshes the bell from the database without looking at
     * pending_notifications.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onMessageEvent(App.APP_EVENT_DOWNLOAD downloadEvent) {
        // UI updates must run on MainThread

        if (downloadEvent == App.APP_EVENT_DOWNLOAD.NEW_DOWNLOAD_STARTED) {

            int downloadsCount = App.getInstance().countActiveDownloads();
            if (optionsMenu != null && downloadsCount > 0) {
                MenuItem item = optionsMenu.findItem(R.id.action_downloads);
                optionsMenu.findItem(R.id.action_downloads).setVisible(true);
                optionsMenu.findItem(R.id.action_downloads).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                ActionItemBadge.update(MainActivity.this, optionsMenu.findItem(R.id.action_downloads), CommunityMaterial.Icon.cmd_download, ActionItemBadge.BadgeStyles.DARK_GREY, downloadsCount);
            } else if (optionsMenu != null && downloadsCount < 1) {
                MenuItem item = optionsMenu.findItem(R.id.action_downloads);
                optionsMenu.findItem(R.id.action_downloads).setVisible(false);
                optionsMenu.findItem(R.id.action_downloads).setIcon(R.drawable.download);
            }
        } else if (downloadEvent == App.APP_EVENT_DOWNLOAD.NEW_NOTIFICATION){
            try {
                ArrayList<NotificationRecord> list = App.getInstance().database.getNotifications();
                if (list.size() > 0) {

                    if (optionsMenu != null){
                        optionsMenu.findItem(R.id.action_notifications).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                        optionsMenu.findItem(R.id.action_notifications).setVisible(true);
                        ActionItemBadge.update(MainActivity.this, optionsMenu.findItem(R.id.action_notifications), CommunityMaterial.Icon.cmd_bell_outline, ActionItemBadge.BadgeStyles.GREY, list.size());
                    }
                }else {
                    if (optionsMenu != null){

                        optionsMenu.findItem(R.id.action_notifications).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                        optionsMenu.findItem(R.id.action_notifications).setIcon(R.drawable.mega);
                        optionsMenu.findItem(R.id.action_notifications).setVisible(false);
                    }
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    private void loadSuggestions(Context context, final String query) {
        lastSuggestionQuery = query;
        final List<String> returnList = new ArrayList<>();
        String url = "";

        try {
            // The query is URL-encoded before being appended to the suggestion endpoint; an
            // encoding failure aborts without a request.
            url = URLEncoder.encode(query, "UTF-8");
        } catch (Exception e) {
            return;
        }
        String url1 = "http://suggestqueries.google.com/complete/search?client=youtube&ds=yt&q=";
        String url2 = url;

        url = url1 + url2;

        // Request a string response from the provided URL.
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // Stale replies are dropped: if the user types "ab" and then "abc", the
                        // reply for "ab" arrives with lastSuggestionQuery already "abc" and
                        // returns here.
                        if (!query.equals(lastSuggestionQuery)) {
                            return;
                        }
                        // The reply is wrapped text: 19 leading characters and the final character
                        // are cut off, the rest is parsed as a JSON array whose element 1 holds
                        // one array per suggestion, and each suggestion's first item is taken with
                        // "trailer" removed. Any failure in this block is swallowed and the
                        // previous suggestions stay on screen.
                        try {

                            //remove first 19 chars
                            response = response.substring(19, response.length() - 1);
                            //convert the whole string into a json object
                            JSONArray jsonList = new JSONArray(response);
                            //cast it to json array
                            JSONArray jsonList2 = (JSONArray) jsonList.get(1);
                            for (int i = 0; i < jsonList2.length(); i++) {
                                try {
                                    JSONArray jsonList3 = (JSONArray) jsonList2.get(i);
                                    String s1 = jsonList3.get(0).toString();
                                    returnList.add(s1.replace("trailer", "").trim());
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                            // The old list is cleared just before the new one is added, so
                            // suggestions are replaced, not accumulated.
                            searchView.clearSuggestions();
                            searchView.addSuggestions(returnList);

                        } catch (Exception e) {
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });
        // Add the request to the RequestQueue.
        App.getInstance().addToRequestQueue(stringRequest, "MOVIES_App_Update_version");
    }

    /**
     * The drawer closes first for every item. The method returns false, so NavigationView does not
     * mark the tapped item as checked; the checked item comes from the delayed actual_menu_index
     * code in onCreate.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        final int itemId = item.getItemId();

        drawerLayout.closeDrawer(Gravity.START);

        if (itemId == R.id.setting_feedback) {
            // Opening feedback resets the fist_time_clear_not1 flag before the dialog is shown.
            App.getInstance().prefs.edit().putBoolean("fist_time_clear_not1", false).apply();
            final AlertDialog alertDialog = new AlertDialog.Builder(MainActivity.this).create();
            alertDialog.setTitle(getResources().getString(R.string.feedback_request_a_movie_label));
            alertDialog.setIcon(R.drawable.ic_action_feedback);
            alertDialog.setMessage(getResources().getString(R.string.feedback_or_movie_request_message));
            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(R.string.send_feedback), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    PackageInfo pInfo = null;
                    String version = "1.6.6";
                    try {
                        pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                        version = pInfo.versionName;
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                    String info;
                    info = "MODEL: " + Build.MODEL;
                    info += "\nMANUFACTURER: " + Build.MANUFACTURER;
                    info += "\nBRAND: " + Build.BRAND;
                    info += "\nOS VERSION: " + Build.VERSION.RELEASE;
                    // The ACP line is "Y" followed by the stored account value in ads-free mode,
                    // or "N" otherwise; device details are appended so they travel with the email
                    // body.
                    info += "\nACP: " + (App.fastPlayerLaunch ? "Y"+"\nPACID: "+App.getInstance().prefs.getString(getString(R.string.courrier_utulisateur),"") : "N");
                    try {
                        Intent sendIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                                "mailto", "support@mail.example", null));
                        sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Feedback on FREEFLIX(Android) " + version);
                        sendIntent.putExtra(Intent.EXTRA_TEXT, "\n\n\n\n\n\nPlease keep this:\n" + info);
                        startActivity(sendIntent);
                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(getBaseContext(), "Send email to: support@mail.example", Toast.LENGTH_LONG).show();
                    }
                }
            });
            alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getResources().getString(R.string.make_movie_request), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {

                    PackageInfo pInfo = null;
                    String version = "";
                    try {
                        pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                        version = pInfo.versionName;
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }

                    try {
                        Intent sendIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                                "mailto", "support@mail.example", null));
                        sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Movie Request on FREEFLIX(Android)");
                        sendIntent.putExtra(Intent.EXTRA_TEXT, "Dear Dev,\nI would like to request this Movie Or Show:\n" + "Title: \nRelease Year: " + " ");
                        startActivity(sendIntent);
                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(getBaseContext(), "Send email to: support@mail.example", Toast.LENGTH_LONG).show();
                    }
                }
            });
            try{
                alertDialog.show();
            } catch (Exception exception){
                exception.printStackTrace();
            }
        } else if (itemId == R.id.setting_follow_us) {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(getFacebookUrl(getBaseContext())));
                startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (itemId == R.id.action_exit) {
            finish();
        } else if (itemId == R.id.action_anime) {
            startActivity(new Intent(MainActivity.this, AnimesListActivity.class));

        } else if (itemId == R.id.action_cartoons) {
            startActivity(new Intent(MainActivity.this, CartoonListActivity.class));
        } else if (itemId == R.id.action_tvseries) {
            // Drawer switches store menu index 2 or 1, apply the matching default server and
            // recreate after 200 ms; onCreateOptionsMenu later rewrites the index from the server
            // preference.
            App.getInstance().prefs.edit().putInt("actual_menu_index", 2).apply();
            App.getInstance().applyDefaultSeriesServer();
            try {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        recreate();
                    }
                }, 200);
            } catch (Exception e) {
                e.printStackTrace();
                recreate();
            }
        } else if (itemId == R.id.action_movies) {
            App.getInstance().prefs.edit().putInt("actual_menu_index", 1).apply();
            App.getInstance().applyDefaultServer();
            try {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        recreate();
                    }
                }, 200);
            } catch (Exception e) {
                e.printStackTrace();
                recreate();
            }
        } else if (itemId == R.id.action_settings) {
            Intent intent = new Intent(MainActivity.this, SettingsActivity.class);
            startActivityForResult(intent, 1100);
        } else if (itemId == R.id.action_wwe) {
            Intent intent = new Intent(MainActivity.this, WweActivity.class);
            startActivity(intent);
        } else if (itemId == R.id.action_downloads) {
            startActivity(new Intent(MainActivity.this, DownloadsActivity.class));
        } else if (itemId == R.id.action_news) {
            startActivity(new Intent(MainActivity.this, NewsActivity.class));
        } else if (itemId == R.id.action_tv_schedule) {
            startActivity(new Intent(MainActivity.this, TVScheduleActivity.class));
        } else if (itemId == R.id.action_trakt) {
            // Opens the account screen when logged in to Trakt, otherwise the activation screen.
            if (App.getInstance().prefs.getBoolean("trakt_user_logged_in", false)) {
                Intent intent = new Intent(MainActivity.this, TraktAccountActivity.class);
                startActivity(intent);
            } else { //show activation menu/screen
                Intent intent = new Intent(MainActivity.this, TraktActivationActivity.class);
                startActivity(intent);
            }
        } else if (itemId == R.id.action_tv) {
            Intent intent = new Intent(MainActivity.this, TVHomeActivity.class);
            startActivity(intent);
        } else if (itemId == R.id.setting_share_app) {
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_TEXT, "Watch HD Movies and TV Show on Your Android Device with Free IPTV. Get it now for free here: " + App.getInstance().secureHostAlt);
            sendIntent.setType("text/plain");
            startActivity(sendIntent);
        } else if (itemId == R.id.action_discover) {
            startActivity(new Intent(MainActivity.this, DiscoverActivity.class));
        } else if (itemId == R.id.action_my_favorites) {
            // Favorites replace the grid only when the database returns at least one title:
            // pagination is switched off, listMode becomes 2 for the clear action, the clear item
            // is shown and the grid scrolls to the top. optionsMenu must already exist here.
            ArrayList<Movie> list = App.getInstance().database.getFavorites();
            if (list.size() > 0) {
                canLoadMore = false;
                MenuItem clearItem = optionsMenu.findItem(R.id.action_clear);
                clearItem.setTitle("Clear favorites");
                clearItem.setVisible(true);
                movies.clear();
                movies.addAll(list);
                recyclerView.getAdapter().notifyDataSetChanged();
                recyclerView.invalidate();
                listMode = 2;
                getSupportActionBar().setTitle("Favorites");
                layoutManager.scrollToPositionWithOffset(0, 0);
            } else {
                Snackbar.make(findViewById(R.id.activity_main), "No Favorites", Snackbar.LENGTH_SHORT).show();
            }
        } else if (itemId == R.id.action_watched_history) {
            // Same flow as favorites for the watched history, with listMode 3 and its own clear
            // item title.
            ArrayList<Movie> list = App.getInstance().database.getHistory();

            if (list.size() > 0) {
                canLoadMore = false;
                MenuItem clearItem = optionsMenu.findItem(R.id.action_clear);
                clearItem.setTitle("Clear watched list");
                clearItem.setVisible(true);
                movies.clear();
                listMode = 3;
                movies.addAll(list);
                recyclerView.getAdapter().notifyDataSetChanged();
                recyclerView.invalidate();
                layoutManager.scrollToPositionWithOffset(0, 0);
                getSupportActionBar().setTitle("Watched");
            } else {
                Snackbar.make(findViewById(R.id.activity_main), "No Watched Movies", Snackbar.LENGTH_SHORT).show();
            }
        }
        return false;
    }

    /**
     * Returns false only on NameNotFoundException, meaning no package with that name is installed.
     */
    private boolean isPackageInstalled(String packagename) {
        try {
            getPackageManager().getPackageInfo(packagename, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Removes any overlay still showing, then builds a new one only while the cast item exists and
     * is visible. Building is posted to the main thread's queue so it runs after the current
     * callback; setSingleTime limits it to a single showing, and dismissal clears the field.
     */
    private void showCastIntroOverlay() {
        if (castOverlay != null) {
            castOverlay.remove();
        }
        if (castMenuItem != null && castMenuItem.isVisible()) {
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    castOverlay = new IntroductoryOverlay.Builder(
                            MainActivity.this, castMenuItem)
                            .setTitleText("Free IPTV now supports Chromecast. Watch your Movies and Shows on the Big Screen")
                            .setOverlayColor(R.color.colorAccent)
                            .setSingleTime()
                            .setOnOverlayDismissedListener(new IntroductoryOverlay.OnOverlayDismissedListener() {
                                @Override
                                public void onOverlayDismissed() {
                                    castOverlay = null;
                                }
                            })
                            .build();
                    castOverlay.show();

                }
            });
        }
    }

    void showReleaseNotes() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // "x.x.x" stands in when package info cannot be read, so that text becomes the
                // preference key.
                String versionName = "x.x.x";
                try {
                    PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                    versionName = pInfo.versionName + "";
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
                // The version name itself is the preference key, so the notes appear once per
                // installed version; showing them also resets the start count to 0.
                if (!App.getInstance().prefs.getBoolean(versionName, false)) {
                    App.getInstance().prefs.edit().putInt(getString(R.string.start_count_label), 0).apply();

                    //show message about release
                    final AlertDialog alertDialog = new AlertDialog.Builder(MainActivity.this).create();
                    alertDialog.setTitle("v" + versionName + " Release Note");
                    alertDialog.setMessage(""
                            + "This is the most stable version so far.\n"
                            + "\u2022 Fixed Server 2 and Server 7\n"
                            + "\u2022 Added Subscene Subtitle provider(will be use when OpenSubtitle is unavailable)\n"
                            + "\u2022 Fixed links taking too long to load\n"
                            + "* Fixed Movie Download issue\n"
                            + "* Fixed App crashing when Importing m3u Channel Playlist\n"
                            + "* Added \"Reload subtitles\" in built-in player.\n"
                            + "* Fixed Autoplay on all Servers\n"
                            + "* Fixed Portuguese-BR translation\n"
                            + "* Added Portuguese-PT translation\n"
                            + "* Improved Real-Debrid links extractor\n"
                            + "* Removed broken links\n"
                            + "* Many other minor bugs removed\n"
                            + "* Improved Performance and Stability\n"
                    );

                    alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "GO IT", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // After the notes are dismissed, the storage permission request and
                            // the old-version check are each posted one second later.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                                == PackageManager.PERMISSION_DENIED) {
                                            ActivityCompat.requestPermissions(MainActivity.this,
                                                    new String[]{
                                                            Manifest.permission.READ_EXTERNAL_STORAGE,
                                                            Manifest.permission.WRITE_EXTERNAL_STORAGE
                                                    }, 1000);
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }, 1000);
                            //prompt to uninstall the old version
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    promptUninstallOldVersion();
                                }
                            }, 1000);
                        }
                    });
                    try {
                        alertDialog.setCancelable(false);
                        try{
                            alertDialog.show();
                        } catch (Exception exception){
                            exception.printStackTrace();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // The shown flag is written right after show is attempted, so the notes are
                    // marked as seen whether or not the dialog appeared.
                    App.getInstance().prefs.edit().putBoolean(versionName, true).apply();
                }
            }
        }, 2000);
    }

    void showX86Dialog() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                //Check if this is x86

                try {
                    // Runs only on architectures containing "x86" and until
                    // shown_processor_message is set; only the confirm button sets it, so the
                    // download button leaves the dialog to return on the next launch.
                    if (!System.getProperty("os.arch").contains("x86")) return;
                    if (App.getInstance().prefs.getBoolean("shown_processor_message", false))
                        return;
                    final AlertDialog alertDialog = new AlertDialog.Builder(MainActivity.this).create();
                    alertDialog.setTitle("x86 Processor");
                    alertDialog.setMessage(getString(R.string.your_processor_arch_is_86_message_long));

                    alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "DOWNLOAD X86 NOW", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // The outer check already requires "x86", which contains "86", so this
                            // button always uses App.blockedHost1, opened in a browser when it
                            // contains "http".
                            String url = App.blockedHost;
                            if (System.getProperty("os.arch").contains("86")) {
                                url = App.blockedHost1;
                            }
                            //open link in browser
                            if (url.contains("http")) {
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.setData(Uri.parse(url));
                                startActivity(intent);
                            }
                        }
                    });

                    alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "YES I DID", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            App.getInstance().prefs.edit().putBoolean("shown_processor_message", true).apply();
                        }
                    });

                    try{
                        alertDialog.show();
                    } catch (Exception exception){
                        try{
                            exception.printStackTrace();
                        } catch (Exception e){
                            e.printStackTrace();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, 1000);
    }

    /**
     * The context argument is not read; the result is the page scheme followed by facebookPageId.
     */
    public String getFacebookUrl(Context context) {
        return "fb://page/" + facebookPageId;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = false;
        // Codes 0 to 4 leave handled false and skip the superclass, so those keys return false
        // here.
        int action = keyMapper.getAction(event);
        // 0-4 are consumed without handling, 10 acts like back, 11 toggles the drawer, 12 opens search
        switch (action) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
                break;
            // Mirrors onBackPressed, including the double-press window and the random
            // interstitial, but takes its toast text from a string resource.
            case 10:
                if (drawerLayout.isDrawerOpen(Gravity.START)) {
                    drawerLayout.closeDrawer(Gravity.START, true);
                    handled = true;
                } else if (searchView.isOpen()) {
                    searchView.closeSearch();
                    handled = true;
                } else {
                    if (exitPending) {
                        super.onBackPressed();
                        Random r = new Random();
                        int i1 = r.nextInt(App.maxDownloads);
                        if (interstitialAd.isLoaded() && !App.fastPlayerLaunch) {
                            if (i1 == 1) {
                                interstitialAd.show();
                            }
                        }
                        handled = true;
                    } else {
                        exitPending = true;
                        Toast.makeText(this, getString(R.string.press_back_to_exit_mess), Toast.LENGTH_SHORT).show();
                        toolbar.requestFocus();
                        recyclerView.clearFocus();
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                exitPending = false;
                            }
                        }, 2000);
                    }
                }
                break;
            case 11:
                if (drawerLayout.isDrawerOpen(Gravity.START)) {
                    drawerLayout.closeDrawer(Gravity.START);
                } else
                    drawerLayout.openDrawer(Gravity.START);
                handled = true;
                break;
            case 12:
                searchView.openSearch();
                handled = true;
                break;
            // Codes without a case fall through to normal key handling.
            default:
                handled = super.onKeyDown(keyCode, event);
                break;
        }

        return handled;
    }

    /**
     * Guards clearing of favorites or history behind the parental passcode. The entry must be
     * exactly four characters and parse to the stored nsfk_passcode integer, so "0420" matches a
     * stored 420. AlertDialog dismisses after any button click, so a wrong code closes the prompt
     * and the user has to pick Clear again.
     */
    void showPasscodeDialog() {
        LayoutInflater li = LayoutInflater.from(this);
        View promptsView = li.inflate(R.layout.dialog_enter_nsfk_passcode, null);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

        alertDialogBuilder.setView(promptsView);

        final EditText userInput = (EditText) promptsView.findViewById(R.id.userInputDialog1);

        // set dialog message
        alertDialogBuilder
                .setCancelable(false)
                .setPositiveButton(getString(R.string.enter_label),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                String passcode = userInput.getText().toString();
                                if (passcode.length() != 4) {
                                    Toast.makeText(getBaseContext(), getString(R.string.wrong_passcode_label), Toast.LENGTH_LONG).show();
                                    return;
                                } else {
                                    //check
                                    int passcode_int = App.getInstance().prefs.getInt("nsfk_passcode", 0);
                                    int passcode_entered_int = Integer.parseInt(passcode);
                                    if (passcode_entered_int != passcode_int) {
                                        Toast.makeText(getBaseContext(), getString(R.string.wrong_passcode_label), Toast.LENGTH_LONG).show();
                                        return;
                                    } else {
                                        // After a correct code the same confirmation dialog as in
                                        // onOptionsItemSelected is shown for the current listMode;
                                        // in movie mode nothing follows.
                                        dialog.dismiss();
                                        if (listMode == 2) {
                                            final AlertDialog alertDialog = new AlertDialog.Builder(MainActivity.this).create();
                                            alertDialog.setTitle(getString(R.string.clear_fav_label));
                                            alertDialog.setIcon(R.drawable.close);
                                            alertDialog.setMessage(getString(R.string.this_clear_fav_mess));
                                            alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.cancel_label), new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.dismiss();
                                                }
                                            });
                                            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.yes_clear_label), new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.dismiss();
                                                    if (App.getInstance().database.clearFavorites()) {
                                                        Snackbar.make(findViewById(R.id.activity_main), R.string.fav_cleared_label, Snackbar.LENGTH_SHORT).show();
                                                        recreate();
                                                    } else
                                                        Snackbar.make(findViewById(R.id.activity_main), getString(R.string.an_error_occured_simple_mess), Snackbar.LENGTH_SHORT).show();

                                                }
                                            });
                                            try{
                                                alertDialog.show();
                                            } catch (Exception exception){
                                                exception.printStackTrace();
                                            }
                                        }
                                        if (listMode == 3) {
                                            final AlertDialog alertDialog = new AlertDialog.Builder(MainActivity.this).create();
                                            alertDialog.setTitle(getString(R.string.clear_watchlist_label));
                                            alertDialog.setIcon(R.drawable.close);
                                            alertDialog.setMessage(getString(R.string.this_will_clear_movies_shows_mess));
                                            alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.cancel_label), new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.dismiss();
                                                }
                                            });
                                            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.yes_clear_label), new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.dismiss();

                                                    if (App.getInstance().database.clearHistory()) {
                                                        Snackbar.make(findViewById(R.id.activity_main), R.string.history_cleared_label, Snackbar.LENGTH_SHORT).show();
                                                        recreate();
                                                    } else
                                                        Snackbar.make(findViewById(R.id.activity_main), R.string.an_error_occured_simple_mess, Snackbar.LENGTH_SHORT).show();
                                                }
                                            });
                                            try{
                                                alertDialog.show();
                                            } catch (Exception exception){
                                                exception.printStackTrace();
                                            }
                                        }

                                    }
                                }
                            }
                        })
                .setNegativeButton(getString(R.string.cancel_label),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });

        // create alert dialog
        AlertDialog alertDialog = alertDialogBuilder.create();

        // show it
        alertDialog.show();
    }

    void updateNavHeader() {

        // Fills the drawer header from stored Trakt login data. Logged out, the text prompts to
        // connect and both text and image open activation, or the account screen if login happened
        // since; logged in, the stored user name and a circle-cropped avatar are shown and the
        // image opens the account screen.
        View v = navigationView.getHeaderView(0);

        TextView headerTextView = (TextView) v.findViewById(R.id.trakt_user_name);
        //Trakt.Tv stuff
        if (!App.getInstance().prefs.getBoolean("trakt_user_logged_in", false)) {
            headerTextView.setText("Connect to Trakt.Tv");
            headerTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    boolean traktLoggedIn = App.getInstance().prefs.getBoolean("trakt_user_logged_in", false);
                    if (!traktLoggedIn) {
                        Intent intent = new Intent(MainActivity.this, TraktActivationActivity.class);
                        startActivity(intent);
                    } else {
                        //Show trakt user menu
                        Intent intent = new Intent(MainActivity.this, TraktAccountActivity.class);
                        startActivity(intent);
                    }
                }
            });
            ImageView navImage = (ImageView) v.findViewById(R.id.nav_header_image);
            navImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    drawerLayout.closeDrawer(Gravity.START, true);

                    boolean traktLoggedIn = App.getInstance().prefs.getBoolean("trakt_user_logged_in", false);
                    if (!traktLoggedIn) {
                        Intent intent = new Intent(MainActivity.this, TraktActivationActivity.class);
                        startActivity(intent);
                    } else {
                        //Show trakt user menu
                        Intent intent = new Intent(MainActivity.this, TraktAccountActivity.class);
                        startActivity(intent);
                    }

                }
            });
            try {

                // Image loading errors are limited to OutOfMemoryError here; other failures are
                // left to Picasso.
                Picasso.with(getBaseContext())
                        .load(R.drawable.logo)
                        .fit()
                        .centerCrop()
                        .into(navImage);
            } catch (OutOfMemoryError error) {
                error.printStackTrace();
            }
        } else {

            ImageView navImage = (ImageView) v.findViewById(R.id.nav_header_image);
            navImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    drawerLayout.closeDrawer(Gravity.START, true);
                    //Show trakt user menu
                    Intent intent = new Intent(MainActivity.this, TraktAccountActivity.class);
                    startActivity(intent);
                }
            });

            headerTextView.setText(App.getInstance().prefs.getString("trakt_user_name", ""));
            try {
                // The avatar address comes from the trakt_avatar preference and is cropped to a
                // circle by CircleTransformation.
                Picasso.with(getBaseContext())
                        .load(App.getInstance().prefs.getString("trakt_avatar", ""))
                        .fit()
                        .transform(new CircleTransformation())
                        .centerCrop()
                        .into(navImage);
            } catch (OutOfMemoryError error) {
                error.printStackTrace();
            } catch (Exception e) {
            }


        }

    }

    /**
     * Not sticky, so only login and logout events posted while the activity is registered arrive.
     * A login refreshes the header and offers to sync watched titles once per activity instance; a
     * logout only refreshes the header.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(App.TRAKT_TV_EVENT traktEvent) {
        if (traktEvent == App.TRAKT_TV_EVENT.USER_LOGGED_IN) {

            if (!traktWelcomeShown) {
                traktWelcomeShown = true;
                //set UI with user name
                updateNavHeader();
                final AlertDialog alertDialog = new AlertDialog.Builder(MainActivity.this).create();
                alertDialog.setTitle("Trakt.Tv");
                alertDialog.setIcon(R.drawable.trakt);
                alertDialog.setMessage("" +
                        "Hello " + App.getInstance().prefs.getString("trakt_user_name", "") +
                        getString(R.string.trakt_welcome_mess));
                alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.yes_sync_now), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The sync runs in App; this dialog only starts it.
                        dialog.dismiss();
                        //Start background work to sync this
                        App.getInstance().syncWatchedMoviesToTrakt();

                    }
                });
                alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.no_thanks_label), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, getString(R.string.go_to_trk_settings), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        Intent intent = new Intent(MainActivity.this, TraktTvSettingsActivity.class);
                        startActivity(intent);
                    }
                });
                try{
                    alertDialog.show();
                } catch (Exception exception){
                    exception.printStackTrace();
                }
            }
        } else if (traktEvent == App.TRAKT_TV_EVENT.USER_LOGGED_OUT) {
            //set ui back to not logged in
            updateNavHeader();
        }
    }

    /**
     * Explains the donation and, through its second button, opens the account picker with request
     * code 5555, whose result onActivityResult verifies and mails.
     */
    void showPaypalDialog() {
        final AlertDialog alertDialog = new AlertDialog.Builder(MainActivity.this).create();
        alertDialog.setTitle(getString(R.string.donate_with_paypal_label));
        alertDialog.setIcon(R.drawable.ic_action_monetization_on);
        alertDialog.setMessage(getString(R.string.paypal_explanation_text));
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "GOT IT", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "SEND YOUR EMAIL NOW", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                try {
                    Intent googleAccontIntent = AccountPicker.newChooseAccountIntent(null, null,
                            null, false, "You want to use for your Donation", null, null, null);
                    startActivityForResult(googleAccontIntent, 5555);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        try{
            alertDialog.show();
        } catch (Exception exception){
            exception.printStackTrace();
        }
    }

    /**
     * Starts the account picker with request code 2222, handled in onActivityResult before
     * verifyDonation.
     */
    void pickGoogleAccount() {
        try {
            Intent googleAccontIntent = AccountPicker.newChooseAccountIntent(null, null,
                    null, false, null, null, null, null);
            startActivityForResult(googleAccontIntent, 2222);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true when some installed activity can handle an account picker restricted to the
     * "com.google" account type; any error counts as false.
     */
    boolean hasGoogleAccount() {
        try {
            Intent intent2 = AccountPicker.newChooseAccountIntent(null, null,
                    new String[]{"com.google"}, false, null, null, null, null);
            if (getPackageManager().queryIntentActivities(intent2, 0).size() > 0) {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Asks the server whether the given account has a recorded donation, appending the value to
     * the query string as is. Status "1" turns on ads-free mode, stores the submitted account and
     * registers this device with the email echoed by the server; any other status shows a
     * not-found toast, and JSON errors are only logged.
     */
    public void verifyDonation(final String gmail) {
        String url = App.apiBaseUrl2 + "/tools/check_remove_ads_status.php?email=" + gmail;

        // Request a string response from the provided URL.
        JsonArrayRequest stringRequest = new JsonArrayRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        try {
                            JSONObject jObj = response.getJSONObject(0);
                            String email = jObj.getString("email");
                            String status = jObj.getString("status");
                            if (status.equals("1")) { //can remove ads
                                final AlertDialog alertDialog = new AlertDialog.Builder(MainActivity.this).create();
                                alertDialog.setTitle("Thank You");
                                alertDialog.setIcon(R.drawable.ic_action_favorite);
                                alertDialog.setMessage("Thanks for your Donation. Your App is now Ads Free. Restart the App to See the Change");
                                alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.got_it), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });
                                try{
                                    alertDialog.show();
                                } catch (Exception exception){
                                    exception.printStackTrace();
                                }
                                // Preferences and the in-memory flag are updated after the dialog
                                // is shown, and ads already on screen stay until the app restarts.
                                App.getInstance().prefs.edit().putBoolean("is_pro_user", true).apply();
                                App.getInstance().prefs.edit().putString("pro_user_mail", gmail).apply();
                                App.fastPlayerLaunch = true;
                                registerProDevice(email);
                            } else {
                                //tell user this email could not be found in the database
                                Toast.makeText(getBaseContext(), R.string.could_not_find_your_donation, Toast.LENGTH_LONG).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(getBaseContext(), R.string.server_error_paypal, Toast.LENGTH_LONG).show();

            }
        });
        // Add the request to the RequestQueue.
        App.getInstance().addToRequestQueue(stringRequest, "MOVIES_App_Update##");
    }

    void registerProDevice(String email) {
        // Fire-and-forget: both the reply and any error are ignored.
        String url = App.apiBaseUrl2 + "/tools/api/add_new_device_for_pro_user.php?email=" + email;

        StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });
        // Add the request to the RequestQueue.
        App.getInstance().addToRequestQueue(stringRequest, "MOVIES_App_Update#");
    }

    void showPaypalDeviceId() {
        // Displays the device's ANDROID_ID between quote marks so the user can quote it with a
        // payment.
        String deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        final AlertDialog alertDialog = new AlertDialog.Builder(MainActivity.this).create();
        alertDialog.setTitle(getString(R.string.donate_with_paypal_label));
        alertDialog.setIcon(R.drawable.ic_action_monetization_on);
        alertDialog.setMessage(getString(R.string.paypal_explanation_text_deviceid_1) + "\n" +
                "'" + deviceId + "\"\n" +
                getString(R.string.paypal_explanation_text_deviceid_2));
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "GOT IT", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        try{
            alertDialog.show();
        } catch (Exception exception){
            exception.printStackTrace();
        }
    }

    void verifyDonationByDeviceId() {
        // Same check as verifyDonation, but sends ANDROID_ID in the email parameter and stores it
        // as pro_user_mail. Flags are set before the thank-you dialog, and JSON errors also show
        // the not-found toast.
        final String deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        String url = App.apiBaseUrl2 + "/tools/check_remove_ads_status.php?email=" + deviceId;

        // Request a string response from the provided URL.
        JsonArrayRequest stringRequest = new JsonArrayRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        try {
                            JSONObject jObj = response.getJSONObject(0);
                            String email = jObj.getString("email");
                            String status = jObj.getString("status");
                            if (status.equals("1")) { //can remove ads
                                App.getInstance().prefs.edit().putBoolean("is_pro_user", true).apply();
                                App.getInstance().prefs.edit().putString("pro_user_mail", deviceId + "").apply();
                                App.fastPlayerLaunch = true;

                                final AlertDialog alertDialog = new AlertDialog.Builder(MainActivity.this).create();
                                alertDialog.setTitle("Thank You");
                                alertDialog.setIcon(R.drawable.ic_action_favorite);
                                alertDialog.setMessage("Thanks for your Donation. Your App is now Ads Free. Restart the App to See the Change");
                                alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.got_it), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });
                                try{
                                    alertDialog.show();
                                } catch (Exception exception){
                                    exception.printStackTrace();
                                }

                            } else {
                                //tell user this device could not be found in the database
                                Toast.makeText(getBaseContext(), R.string.could_not_find_your_donation, Toast.LENGTH_LONG).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(getBaseContext(), R.string.could_not_find_your_donation, Toast.LENGTH_LONG).show();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(getBaseContext(), R.string.server_error_paypal, Toast.LENGTH_LONG).show();

            }
        });
        // Add the request to the RequestQueue.
        App.getInstance().addToRequestQueue(stringRequest, "MOVIES_App_Update##");
    }

    void offerBackupRestore() {
        // Runs once per install: the first-start flag is cleared before the permission check, so
        // if storage permission is denied at that point the restore offer is never made.
        if (App.getInstance().prefs.getBoolean("is_main_act_first_start", true)){
            App.getInstance().prefs.edit().putBoolean("is_main_act_first_start", false).apply();

            if (ContextCompat.checkSelfPermission(getBaseContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_DENIED) return;
            // The backup file sits under App.dataFolderName on external storage; the dialog
            // appears only when that exact file exists.
            String fullPath = Environment.getExternalStorageDirectory() + "/" + App.dataFolderName + "/" + App.backupTag;
            File file = new File(fullPath);
            if(file.exists()) {
                final AlertDialog alertDialog = new AlertDialog.Builder(MainActivity.this).create();
                alertDialog.setTitle(getString(R.string.backup_data_found_label));
                alertDialog.setIcon(R.drawable.ic_action_backup);
                alertDialog.setCancelable(false);
                alertDialog.setMessage(getString(R.string.backup_data_message));
                alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.yes_restore_data), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Restoring is handed to App with this activity as the context.
                        App.getInstance().restorePreferences(MainActivity.this);
                    }
                });

                alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.no_label), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

                try{
                    alertDialog.show();
                } catch (Exception exception){
                    exception.printStackTrace();
                }
            }
        }
    }

    public void promptUninstallOldVersion(){
        // Shown whenever the package named here is still installed, both on each onCreate and
        // after new-version release notes. The uninstall request uses code 1231, which
        // onActivityResult has no case for.
        if (isPackageInstalled("com.example.cinemax")){
            final AlertDialog alertDialog = new AlertDialog.Builder(MainActivity.this).create();
            alertDialog.setTitle("Uninstall Old Version");
            alertDialog.setIcon(R.drawable.ic_action_android);
            alertDialog.setMessage("Please Uninstall the Old Version to avoid confusion and avoid data mismatch. \nUninstall now?");
            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.yes_label), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    try{
                        Intent intent = new Intent(Intent.ACTION_UNINSTALL_PACKAGE);
                        intent.setData(Uri.parse("package:"+"com.example.cinemax"));
                        intent.putExtra(Intent.EXTRA_RETURN_RESULT, true);
                        startActivityForResult(intent, 1231);

                    } catch (Exception e){
                        e.printStackTrace();
                    }
                }
            });

            alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.no_label), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            alertDialog.setCancelable(false);
            try{
                alertDialog.show();
            } catch (Exception exception){
                exception.printStackTrace();
            }
        }
    }

    /**
     * Download pipeline for update packages: onPreExecute shows a cancellable 0–100 progress
     * dialog, doInBackground streams the file to app storage, progress updates move the bar, and
     * onPostExecute launches the installer. path is shared between these steps and onCancelled.
     */
    private class ApkDownloadTask extends AsyncTask<String, Integer, String> {
        String version = "";
        String storageDir = "";
        /**
         * Target file of the current download, read by onCancelled and by the error dialog in
         * openDownloadedApk.
         */
        String path = "";
        String url = "";

        @Override
        protected String doInBackground(String... aurl) {

            return downloadApk(aurl);
        }

        @Override
        protected void onPostExecute(String result) {
            openDownloadedApk(result);
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {

            showDownloadProgress(progress);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(MainActivity.this);
            progressDialog.setTitle(getString(R.string.downloading_update_wait));
            progressDialog.setIndeterminate(false);
            progressDialog.setMax(100);
            progressDialog.setCancelable(false);
            // Cancelling calls cancel(true), so AsyncTask runs onCancelled instead of
            // onPostExecute and the partial file is deleted there.
            progressDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.cancel_label), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    cancel(true);
                }
            });
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.show();
        }

        @Override
        protected void onCancelled() {
            // Removes whatever part of the file was written before cancellation.
            try {
                File file = new File(path);
                if (file.exists())
                    file.delete();
            } catch (Exception e) {
                e.printStackTrace();
            }
            super.onCancelled();
        }


        protected String downloadApk(String... aurl) {
            int count;
            InputStream input = null;
            OutputStream output = null;
            try {
                URL url = new URL(aurl[0]);
                // The first connection is used only for the content length; the data itself is
                // read through url.openStream, which opens a second connection.
                URLConnection conection = url.openConnection();
                conection.connect();

                // this will be useful so that you can show a typical 0-100% progress bar
                int lenghtOfFile = conection.getContentLength();

                // download the file
                storageDir = getExternalFilesDir(null).getPath();

                // The file goes to the app-specific external files directory under a fixed update
                // name, so a later download replaces an earlier one with the same name.
                path = storageDir + "/FreeFlixHQ.Update" + version.replace(" ", "").replace(".", "") + ".apk";

                // This is where the code takes the URL text and converts it to an input stream so it can be processed
                input = new BufferedInputStream(url.openStream());
                try {

                    PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                    version = "." + pInfo.versionName;

                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                    version = "";
                }
                // Copies in 1024-byte chunks until read returns -1.
                output = new FileOutputStream(path);

                byte data[] = new byte[1024];

                long total = 0;

                while ((count = input.read(data)) != -1) {
                    total += count;
                    // publishing the progress....
                    if (lenghtOfFile > 0) {
                        // Progress is a percentage of the reported length: 1 MB read of 4 MB gives
                        // 25. When the server reports no length (-1) no progress is published and
                        // the bar stays at 0.
                        publishProgress((int) (total * 100 / lenghtOfFile));
                    }

                    output.write(data, 0, count);
                }

                // flushing output
                output.flush();

                // closing streams
                output.close();
                input.close();

                // On success the path of the finished file is returned for openDownloadedApk.
                return path;


            } catch (Exception e) {
                // On any failure both streams are closed, the partial file is deleted and the path
                // is still returned; openDownloadedApk then finds no file and shows the download
                // error dialog.
                try { if (output != null) output.close(); } catch (Exception ex) { ex.printStackTrace(); }
                try { if (input != null) input.close(); } catch (Exception ex) { ex.printStackTrace(); }
                Log.e("Error", String.valueOf(e.getMessage()));
                e.printStackTrace();
                try {
                    File file = new File(path);
                    if (file.exists())
                        file.delete();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            return path;
        }

        protected void openDownloadedApk(String result) {
            // Dismisses the progress dialog first, then checks that the file really exists before
            // trying to install it.
            super.onPostExecute(result);
            try {
                progressDialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }

            boolean filePathExists = true;
            File myFile = new File(result);
            if (!myFile.exists()) {
                filePathExists = false;
            }

            if (filePathExists) {

                try {
                    // From Android N, file URIs cannot be shared with other apps, so a content URI
                    // from FileProvider with authority package name + ".provider" is passed with a
                    // read grant; older versions pass a file URI with the package-archive MIME
                    // type.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        Uri apkUri = FileProvider.getUriForFile(MainActivity.this.getBaseContext(), MainActivity.this.getBaseContext().getApplicationContext().getPackageName() + ".provider", myFile);
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(apkUri);
                        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        startActivity(intent);
                    } else {
                        Uri uri = Uri.fromFile(myFile);
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setDataAndType(uri, "application/vnd.android.package-archive");
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    }
                } catch (Exception e) {
                    // If no installer can be started, the dialog shows the file path so the
                    // package can be installed by hand.
                    e.printStackTrace();
                    final AlertDialog alertDialog = new AlertDialog.Builder(MainActivity.this).create();
                    alertDialog.setTitle("OOPPSS!!");
                    alertDialog.setIcon(R.drawable.ic_action_error_outline);
                    alertDialog.setMessage(getString(R.string.apk_downloaded_but_could_not) + path +
                            "\n\nAnd Install the Apk manually");
                    alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "GOT IT", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });

                    try{
                        alertDialog.show();
                    } catch (Exception exception){
                        exception.printStackTrace();
                    }
                }
            } else {
                // No file at the returned path means the download failed or was cleaned up.
                final AlertDialog alertDialog = new AlertDialog.Builder(MainActivity.this).create();
                alertDialog.setTitle("OOPPSS!!");
                alertDialog.setIcon(R.drawable.ic_action_error_outline);
                alertDialog.setMessage(getString(R.string.error_downloading_apk_mess));
                alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "GOT IT", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

                try{
                    alertDialog.show();
                } catch (Exception exception){
                    exception.printStackTrace();
                }
            }
        }

        protected void showDownloadProgress(Integer... progress) {
            super.onProgressUpdate(progress);
            // Only the first value of each publishProgress call is used, as the bar's position out
            // of 100.
            progressDialog.setProgress(progress[0]);
        }
    }

    /**
     * Only session start and resume have an effect: both call invalidateOptionsMenu, which
     * rebuilds the menu and its cast button through onCreateOptionsMenu. The other callbacks are
     * left empty.
     */
    private class CastSessionListener implements SessionManagerListener {
        @Override
        public void onSessionStarting(Session session) {
        }

        @Override
        public void onSessionEnding(Session session) {
        }

        @Override
        public void onSessionStartFailed(Session session, int i) {
        }

        @Override
        public void onSessionStarted(Session session, String s) {
            MainActivity.this.invalidateOptionsMenu();
        }

        @Override
        public void onSessionResuming(Session session, String id) {
        }

        @Override
        public void onSessionResumed(Session session, boolean b) {
            MainActivity.this.invalidateOptionsMenu();
        }

        @Override
        public void onSessionEnded(Session session, int i) {
        }

        @Override
        public void onSessionResumeFailed(Session session, int i) {
        }

        @Override
        public void onSessionSuspended(Session session, int i) {
        }

    }

}
