/*
 * Plays one episode of a series full screen, choosing among several episode servers passed in the
 * intent, collecting candidate stream URLs for that episode and moving to the next candidate when
 * playback fails. onCreate rebuilds episodeServers from intent extras and calls
 * buildServerOptions, which lists the episode's id on every server and hands the list to
 * loadServerSources. The network listeners, the EventBus subscribers and PageLoadClient (which
 * pulls a stream URL out of a hoster page loaded in the XWalkView) all append to the shared
 * sources list and may set the player's source. The player callbacks drive what happens next:
 * onError rotates sourceIndex through sources, and onCompletion calls playEpisode, which resets
 * the per-episode state and runs the same loading steps again.
 */
package com.mitavex.freeiptv.activities;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.ValueCallback;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bribetra.sdk.BribeTra;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.codekidlabs.storagechooser.StorageChooser;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.cast.framework.CastButtonFactory;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.Session;
import com.google.android.gms.cast.framework.SessionManager;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.mitavex.freeiptv.App;
import com.mitavex.freeiptv.R;
import com.mitavex.freeiptv.bvp.BetterVideoPlayer;
import com.mitavex.freeiptv.bvp.PlayerCallback;
import com.mitavex.freeiptv.bvp.subtitle.CaptionsView;
import com.mitavex.freeiptv.dialogs.SeriesEpisodesBottomSheet;
import com.mitavex.freeiptv.events.PlayerEvent;
import com.mitavex.freeiptv.events.SourceListEvent;
import com.mitavex.freeiptv.events.SourcesEvent;
import com.mitavex.freeiptv.helpers.KeyActionMapper;
import com.mitavex.freeiptv.helpers.PlayerAction;
import com.mitavex.freeiptv.models.Episode;
import com.mitavex.freeiptv.models.MediaItem;
import com.mitavex.freeiptv.models.Movie;
import com.mitavex.freeiptv.models.Season;
import com.mitavex.freeiptv.models.Subtitle;
import com.mitavex.freeiptv.models.VideoSource;

import java.net.URLDecoder;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;

import org.apache.commons.lang3.StringEscapeUtils;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.select.Elements;
import org.xwalk.core.XWalkResourceClient;
import org.xwalk.core.XWalkView;

/**
 * Implements PlayerCallback so the BetterVideoPlayer reports start, pause, prepare, error and
 * completion back here. Nearly all state sits in package-private fields that these callbacks, the
 * dialogs, the bus subscribers and the network listeners read and write on the main thread. The
 * one background step is the AsyncTask in loadPlaylistSources, which works on a copy of sources.
 */
public class PlayerActivityBundleSeries extends AppCompatActivity implements PlayerCallback {
    /**
     * Non-null when a cast session was current in onCreate or at the last onResume. Several
     * branches then send the stream URL to App.castVideo instead of the local player.
     */
    private CastSession castSession;
    private SessionManager sessionManager;
    /**
     * A single listener instance, so the object removed in onPause is the same one that onResume
     * added.
     */
    private final SessionManagerListener sessionListener = new CastSessionListener();
    private BetterVideoPlayer videoPlayer;
    /**
     * Filled lazily by showSubtitleDialog from App's list, or replaced outright by the SUB_READY
     * event. After that event, index 0 holds the "none" entry.
     */
    ArrayList<Subtitle> subtitles;
    /**
     * Language of the first or the chosen subtitle, used as the preferences key for the saved
     * subtitle offset. showOffsetDialog reads or writes that offset only when the key is longer
     * than 10 characters.
     */
    String subtitleKey = "";
    ProgressBar loader;
    Movie movie;
    Episode episode;
    View decorView;
    /**
     * Set just before a key-driven pause. The next onStarted consumes it and skips hiding the
     * loaders, the pending seek and the title update.
     */
    boolean ignoreNextPause = false;
    /**
     * Becomes true only when adDelayRunnable runs, App.bufferDuration ms after onCreate. onStop
     * uses it to choose between its two ad branches.
     */
    boolean adAllowed=false;
    boolean isReady=false;
    /**
     * Set by onError and cleared by onPrepared or onCompletion. A completion that follows an error
     * only clears the flag and does not advance to the next episode.
     */
    boolean playbackFailed=false;
    /**
     * Counts onError calls for the current source list. Once it exceeds sources.size(), rotation
     * stops. showQualityDialog and playEpisode reset it to 0.
     */
    int failedSourceCount=0;
    /**
     * Stays true until the first full onStarted or a playEpisode call. While it is true,
     * onCompletion does not move to the next episode.
     */
    boolean initialLoad = true;
    /**
     * One Season per server, each holding that server's episode list. episodeIndex is assumed to
     * address the same episode on every server, as buildServerOptions relies on.
     */
    ArrayList<Season> episodeServers;
    InterstitialAd interstitialAd;
    Handler adDelayHandler;
    Runnable adDelayRunnable;
    /**
     * Requests a fresh interstitial unless App.fastPlayerLaunch is set. The ad listener calls this
     * again on close, so one ad stays preloaded.
     */
    private void loadInterstitialAd(){
        if(!App.fastPlayerLaunch) {
            AdRequest adRequest = new AdRequest.Builder()
                    .build();
            interstitialAd.loadAd(adRequest);
        }
    }
    String currentSourceUrl = "";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_episode_player);
        castLogo = (ImageButton) findViewById(R.id.cast_logo);
        App.adsShown=false;
        videoPlayer = (BetterVideoPlayer) findViewById(R.id.player);
        try {
            // Maps pref_subtitle_size 1 to 7 onto dimension resources; 2 and any other value give
            // sub_size_normal. For example, 4 selects sub_size_big_big. The same mapping runs
            // again further down, together with the colour.
            videoPlayer.setSubSize(App.getInstance().prefs.getInt("pref_subtitle_size", 2) == 2 ? getResources().getDimensionPixelSize(R.dimen.sub_size_normal)
                    : App.getInstance().prefs.getInt("pref_subtitle_size", 2) == 1 ? getResources().getDimensionPixelSize(R.dimen.sub_size_small) :
                    App.getInstance().prefs.getInt("pref_subtitle_size", 2) == 3 ? getResources().getDimensionPixelSize(R.dimen.sub_size_big) :
                            App.getInstance().prefs.getInt("pref_subtitle_size", 2) == 4 ?  getResources().getDimensionPixelSize(R.dimen.sub_size_big_big) :
                                    App.getInstance().prefs.getInt("pref_subtitle_size", 2) == 5 ?   getResources().getDimensionPixelSize(R.dimen.sub_size_big_big_big):
                                            App.getInstance().prefs.getInt("pref_subtitle_size", 2) == 6 ?   getResources().getDimensionPixelSize(R.dimen.sub_size_big_big_big_big):
                                                    App.getInstance().prefs.getInt("pref_subtitle_size", 2) == 7 ?   getResources().getDimensionPixelSize(R.dimen.sub_size_big_big_big_big_big): getResources().getDimensionPixelSize(R.dimen.sub_size_normal)
            );
        }catch (Exception e){
            e.printStackTrace();
        }
        // Restores the offset saved for the first subtitle's language, defaulting to 0 ms when
        // none is stored.
        if(App.getInstance().subtitles.size()>0){

            subtitleKey = App.getInstance().subtitles.get(0).language;
            long savedOffset = App.getInstance().prefs.getLong(subtitleKey,0);
            videoPlayer.setOffSet(savedOffset);
        }
        try {
            // Any failure here is only logged and leaves sessionManager and castSession null.
            // onResume and onPause wrap their use of the manager in try blocks, so a null manager
            // only prints a stack trace.
            sessionManager = CastContext.getSharedInstance(this).getSessionManager();
            castSession = sessionManager.getCurrentCastSession();
        }catch (Exception e){
            e.printStackTrace();
        }
        // With a live cast session, the local player is hidden, portrait is requested and the cast
        // logo is shown in its place.
        if(castSession != null){
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            videoPlayer.setVisibility(View.GONE);
            castLogo.setVisibility(View.VISIBLE);
        }
        // The runnable reads volumeControl and slideDownAnimation only when it runs, after the key
        // handler posts it, by which point both fields have been assigned.
        hideVolumeRunnable = new Runnable() {
            @Override
            public void run() {
                volumeControl.startAnimation(slideDownAnimation);
                volumeControl.setVisibility(LinearLayout.GONE);
            }
        };
        volumeSeekBar = (SeekBar)findViewById(R.id.seekbar_volume);
        volumeIcon = (ImageView)findViewById(R.id.volume_icon_image_view);
        volumeControl = (LinearLayout) findViewById(R.id.volume_control_player);
        slideDownAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_down);
        movie = (Movie) getIntent().getSerializableExtra("movie");
        episodeServers = new ArrayList<>();
        // Extras "server0" through "server(n-1)" each carry one server's episode list. For i = 1
        // with 10 episodes, the title is "SOURCE 2 [10 Episodes]". A missing extra makes episodes
        // null, so size() throws and onCreate aborts.
        int serversSize = getIntent().getIntExtra("servers_size",0);
        for (int i=0;i<serversSize;i++){
            ArrayList<Episode> episodes = getIntent().getParcelableArrayListExtra("server"+i);
            Season server = new Season();
            server.title = "SOURCE "+(i+1)+" ["+episodes.size()+" Episodes]";
            server.key = "";
            server.episodes=episodes;
            episodeServers.add(server);
        }
        // defaultServerIndex keeps the starting server. playEpisode overwrites both fields with
        // the server it is given.
        serverIndex = getIntent().getIntExtra("server_default_index",0);
        defaultServerIndex = serverIndex;
        episodeIndex = getIntent().getIntExtra("episode_index",0);
        episodeLoader = (LinearLayout) findViewById(R.id.loader_episode);
        loader = (ProgressBar) findViewById(R.id.loader);
        MobileAds.initialize(this,getResources().getString(R.string.admob_app_id));
        interstitialAd =new InterstitialAd(this);
        interstitialAd.setAdUnitId(getResources().getString(R.string.admob_intersticial_ad));
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                loadInterstitialAd();
            }
        });
        loadInterstitialAd();
        // Flips adAllowed after App.bufferDuration ms, so onStop can tell an early exit from a
        // later one.
        adDelayRunnable = new Runnable() {
            @Override
            public void run() {
                adAllowed=true;
            }
        };
        adDelayHandler = new Handler();
        adDelayHandler.postDelayed(adDelayRunnable,App.bufferDuration);
        if(!App.fastPlayerLaunch) {
            BribeTra.a("YOUR_BRIBETRA_APP_KEY");
            BribeTra.Interstitial.a(this);
        }
        // Four seconds after start, an interstitial that has already loaded is shown, except with
        // fast launch or while casting.
        if(!App.fastPlayerLaunch && castSession == null) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (interstitialAd.isLoaded()){
                        Toast.makeText(getBaseContext(),getString(R.string.please_wait_ads_mess),Toast.LENGTH_SHORT).show();
                        interstitialAd.show();
                    }
                }
            },4000);
        }
        decorView = getWindow().getDecorView();
        // First fullscreen flags. onWindowFocusChanged applies the fuller immersive set each time
        // the window regains focus.
        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_FULLSCREEN);
        // Throws if server_default_index or episode_index falls outside the lists built above. No
        // try guards this line.
        episode = episodeServers.get(serverIndex).episodes.get(episodeIndex);
        try {
            videoPlayer.setSubSize(App.getInstance().prefs.getInt("pref_subtitle_size", 2) == 2 ? getResources().getDimensionPixelSize(R.dimen.sub_size_normal)
                    : App.getInstance().prefs.getInt("pref_subtitle_size", 2) == 1 ? getResources().getDimensionPixelSize(R.dimen.sub_size_small) :
                    App.getInstance().prefs.getInt("pref_subtitle_size", 2) == 3 ? getResources().getDimensionPixelSize(R.dimen.sub_size_big) :
                            App.getInstance().prefs.getInt("pref_subtitle_size", 2) == 4 ?  getResources().getDimensionPixelSize(R.dimen.sub_size_big_big) :
                                    App.getInstance().prefs.getInt("pref_subtitle_size", 2) == 5 ?   getResources().getDimensionPixelSize(R.dimen.sub_size_big_big_big):
                                            App.getInstance().prefs.getInt("pref_subtitle_size", 2) == 6 ?   getResources().getDimensionPixelSize(R.dimen.sub_size_big_big_big_big):
                                                    App.getInstance().prefs.getInt("pref_subtitle_size", 2) == 7 ?   getResources().getDimensionPixelSize(R.dimen.sub_size_big_big_big_big_big): getResources().getDimensionPixelSize(R.dimen.sub_size_normal)
            );
            // The colour is stored as a colour resource id and defaults to white.
            videoPlayer.setSubColor(App.getInstance().prefs.getInt("prefs_sub_color_res55", R.color.md_white_1));
        }catch (Exception e){
            e.printStackTrace();
        }

        videoPlayer.setHideControlsDuration(App.maxRetries2);
        videoPlayer.setHideControlsOnPlay(true);
        try {
            // The single-argument URLDecoder.decode uses the platform default charset. A null or
            // malformed title is caught and leaves the toolbar title unset.
            videoPlayer.getToolbar().setTitle(URLDecoder.decode(getIntent().getStringExtra("title")));
        }catch (Exception e){
            e.printStackTrace();
        }

        videoPlayer.getToolbar().inflateMenu(R.menu.menu_player_captions_cafe);
        try {
            CastButtonFactory.setUpMediaRouteButton(getApplicationContext(), videoPlayer.getToolbar().getMenu(), R.id.media_route_menu_item);
        }catch (Exception e){
            e.printStackTrace();
        }
        // Toolbar items open the same actions as showPlayerOptions. Download and quality do
        // nothing until at least one source exists, because both dialogs list sources.
        videoPlayer.getToolbar().setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {

                if(item.getItemId() == R.id.action_captions){
                    showSubtitleDialog();
                }else if (item.getItemId() == R.id.action_scale){
                    videoPlayer.cycleScaleType();
                }else if(item.getItemId() == R.id.action_download){
                    if(sources.size()>0) {
                        showDownloadDialog();
                    }
                }else if(item.getItemId()==R.id.action_captions_reload){
                    reloadCaptions();
                }else if(item.getItemId()==R.id.action_quality){
                    if(sources.size()>0) {
                        showQualityDialog();
                    }
                }else if(item.getItemId()==R.id.action_episodes){
                    // The sheet receives the server lists, the current server and episode
                    // positions, and this activity.
                    SeriesEpisodesBottomSheet dialog = new SeriesEpisodesBottomSheet();
                    dialog.setData(episodeServers,serverIndex,episodeIndex,PlayerActivityBundleSeries.this);
                    dialog.show(getSupportFragmentManager(),dialog.getTag());
                }else if(item.getItemId() == R.id.action_close){
                    // Confirming exit releases the player before finish(). A release failure is
                    // only logged, so the activity still closes.
                    android.support.v7.app.AlertDialog alertDialog =  new android.support.v7.app.AlertDialog.Builder(PlayerActivityBundleSeries.this).create();
                    alertDialog.setTitle(getString(R.string.exit_label));
                    alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) { }
                    });
                    alertDialog.setMessage(getString(R.string.stop_playback_exit_mess));
                    alertDialog.setButton(android.app.AlertDialog.BUTTON_POSITIVE, getString(R.string.yes_label), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            try {
                                videoPlayer.release();
                            }catch (Exception e){
                                e.printStackTrace();
                            }

                            finish();
                        }
                    });
                    alertDialog.setButton(android.app.AlertDialog.BUTTON_NEUTRAL, getString(R.string.no_label), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    try {
                        alertDialog.show();
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
                // Returning false leaves each click unconsumed for the toolbar.
                return false;
            }
        });

        // Registered before any source is set, so onPrepared, onError and onCompletion reach this
        // activity from the first load onward.
        videoPlayer.setCallback(this);
        videoPlayer.setWindow(getWindow());
        webView = (XWalkView) findViewById(R.id.webview);
        // initWebView strips "/watching.html" from its own parameter only. This field keeps the
        // URL exactly as passed in.
        url = getIntent().getStringExtra("url");
        sourceIndex = getIntent().getIntExtra("index",0);
        // Registered before loading starts, so the source and subtitle events that loading
        // triggers find a subscriber. onDestroy unregisters it.
        EventBus.getDefault().register(this);
        buildServerOptions();
        initWebView(url);
        // With change_player set, the built-in player is hidden. The page and playlist handlers
        // then pass stream URLs to App.playInExternalPlayer instead.
        if(App.getInstance().prefs.getBoolean("change_player",false)){
            videoPlayer.setVisibility(View.GONE);
        }
        if(App.getInstance().prefs.getBoolean("change_player",false)){
            videoPlayer.setVisibility(View.GONE);
        }
    }
    /**
     * Puts the current server's episode first, then the same episodeIndex on every server in
     * reverse list order, skipping ids equal (ignoring case) to the current one. With servers A, B
     * and C and B current, the order is B, C, A. A server whose list is too short throws inside
     * the try and is skipped. Each MediaItem's title carries the episode's serverId, which
     * loadServerSources parses as a number.
     */
    void buildServerOptions(){
        serverOptions.clear();
        MediaItem mediaItem = new MediaItem();
        mediaItem.id = episodeServers.get(serverIndex).episodes.get(episodeIndex).id;
        mediaItem.title = episodeServers.get(serverIndex).episodes.get(episodeIndex).serverId;
        serverOptions.add(mediaItem);

        ArrayList<Season> reversedServers = new ArrayList<>();
        reversedServers.addAll(episodeServers);
        Collections.reverse(reversedServers);
        for (Season server:reversedServers){
            try {
                Episode episode = server.episodes.get(episodeIndex);
                if(episode!=null) {
                    if (!episode.id.equalsIgnoreCase(episodeServers.get(serverIndex).episodes.get(episodeIndex).id)) {
                        MediaItem mediaItem2 = new MediaItem();
                        mediaItem2.id = episode.id;
                        mediaItem2.title = episode.serverId;
                        serverOptions.add(mediaItem2);
                    }
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }
        // Starts one request chain per option at once. Their results reach sources in whatever
        // order the responses arrive.
        loadServerSources(serverOptions);
    }
    XWalkView webView;
    /**
     * Prepares the XWalkView for page extraction. JavaScript is on because PageLoadClient reads
     * the loaded page through evaluateJavascript, and file-URL access is switched off. In onCreate
     * this runs after buildServerOptions, and clearing sources there loses nothing because the
     * queued requests answer only after onCreate returns.
     */
    void initWebView(String url){
        url = url.replace("/watching.html","");
        webView.getSettings().setAllowFileAccessFromFileURLs(false);
        webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(false);
        webView.setResourceClient(new PageLoadClient(webView));
        sources.clear();
    }
    LinearLayout episodeLoader;
    LinearLayout volumeControl;
    SeekBar volumeSeekBar;
    Runnable hideVolumeRunnable;
    Animation slideDownAnimation;
    String url;
    ImageButton castLogo;
    @Override
    public void onStarted(final BetterVideoPlayer player) {
        player.hideControls();
        // A start that follows a key-driven pause only clears the flag.
        if(ignoreNextPause){
            ignoreNextPause = false;
        }else {
            initialLoad = false;
            episodeLoader.setVisibility(View.GONE);
            loader.setVisibility(View.GONE);
            // A seek queued by showQualityDialog is applied when the new source starts. If a pause
            // came between, the seek waits: wasPaused is cleared below, so the next start performs
            // it.
            if (pendingSeek && !wasPaused) {
                player.seekTo(seekPosition);
                pendingSeek = false;
            }
            try {
                // Builds a title such as "Show - Season 2 - Pilot". A null movie or a bad index is
                // caught and leaves the previous title.
                player.getToolbar().setTitle(movie.getTitle()+" - Season "+movie.season + " - "+episodeServers.get(serverIndex).episodes.get(episodeIndex).title);
            } catch (Exception e) {
                e.printStackTrace();
            }
            wasPaused = false;
        }
    }

    boolean wasPaused = false;
    @Override
    public void onPaused(final BetterVideoPlayer player) {
        super.onPause();
        wasPaused = true;
        // Saves the position in ms under the movie_url extra, but only when that extra is longer
        // than 10 characters.
        if(getIntent().getStringExtra("movie_url")!=null && getIntent().getStringExtra("movie_url").length()>10){
            App.getInstance().prefs.edit().putInt(getIntent().getStringExtra("movie_url"),player.getCurrentPosition()).apply();
        }
        player.pause();
        try{
            // Cancels the pending auto-hide, so the controls stay visible while paused.
            if(hideControlsRunnable!=null) {
                hideHandler.removeCallbacks(hideControlsRunnable);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        // After 15 s, the interstitial is shown only if it has loaded and playback has not
        // resumed.
        if(!App.fastPlayerLaunch) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (interstitialAd.isLoaded() && !player.isPlaying()) {
                        interstitialAd.show();
                    }
                }
            }, 15000);
        }
    }

    @Override
    public void onPreparing(BetterVideoPlayer player) {

    }

    @Override
    public void onPrepared(final BetterVideoPlayer player) {
        Log.i("PLAYER_PREPARING","Prepared");
        loader.setVisibility(View.GONE);
        playbackFailed=false;
        float vol = App.getInstance().prefs.getFloat("volume",1.0f);
        player.setVolume(vol,vol);
        player.start();
        // Five minutes (300000 ms) after preparing, a buffering help dialog appears when more than
        // one source exists. "Never ask again" stores the preference that suppresses it. "Got it"
        // only dismisses, so the dialog can come back on a later prepare.
        if(!App.getInstance().prefs.getBoolean("pref_bufferingMessageHelp_shown", false)) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (sources.size() > 1) {
                            android.support.v7.app.AlertDialog alertDialog = new android.support.v7.app.AlertDialog.Builder(PlayerActivityBundleSeries.this).create();
                            alertDialog.setTitle(getString(R.string.too_much_buffering));
                            alertDialog.setIcon(R.drawable.ic_action_icons8_snail_filled_100);
                            alertDialog.setMessage(getString(R.string.buffering_help_mess));
                            alertDialog.setButton(android.support.v7.app.AlertDialog.BUTTON_POSITIVE, getString(R.string.got_it), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                            alertDialog.setButton(android.support.v7.app.AlertDialog.BUTTON_NEUTRAL, getString(R.string.show_me_label), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    showQualityDialog();
                                }
                            });
                            alertDialog.setButton(android.support.v7.app.AlertDialog.BUTTON_NEGATIVE, getString(R.string.never_ask_again_label), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    App.getInstance().prefs.edit().putBoolean("pref_bufferingMessageHelp_shown",true).apply();
                                }
                            });
                            try {
                                alertDialog.show();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
            }, 300000);
        }
    }

    @Override
    public void onBuffering(int percent) {

    }

    @Override
    public synchronized void onError(BetterVideoPlayer player, Exception e) {
        try {
            player.reset();
        }catch (Exception e2){e2.printStackTrace();}
        try {
            loader.setVisibility(View.GONE);
            playbackFailed = true;
            if (sources.size() > 0) {
                failedSourceCount++;
                sourceIndex++;
                if (sourceIndex >= sources.size()) {
                    sourceIndex = 0;
                }
                if (failedSourceCount > sources.size()) {
                    if (episodeFailed) {
                        Snackbar snack = Snackbar.make(findViewById(R.id.player), getString(R.string.player_faild_load_movie_switch_source_mess), Snackbar.LENGTH_LONG);
                        loader.setVisibility(View.GONE);
                        snack.show();
                    }
                } else {
                    Toast.makeText(getBaseContext(), getString(R.string.trying_next_source_label), Toast.LENGTH_SHORT).show();
                    try {
                        // Three paths. A direct or playable URL on a supported host plays at once.
                        // A supported host page is loaded for extraction, and its entry is
                        // removed. An unsupported host's URL is handed to the player as it is.
                        if (App.getInstance().isSupportedHost(sources.get(sourceIndex).url)) {
                            if (sources.get(sourceIndex).direct || App.getInstance().isPlayableUrl(sources.get(sourceIndex).url)) {
                                player.setSource(Uri.parse(sources.get(sourceIndex).url));
                            } else {
                                loader.setVisibility(View.VISIBLE);
                                // The page entry is removed and sourceIndex stepped back, so the
                                // next error lands on the entry that moved into its slot. With [a,
                                // b, c] and b a page at index 1, the list becomes [a, c] and the
                                // index becomes 0; the next error moves to 1, which is c.
                                webView.loadUrl(sources.get(sourceIndex).url);
                                try {
                                    sources.remove(sourceIndex);
                                    sourceIndex--;
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }
                        } else {
                            autoPlay=false;
                            player.setSource(Uri.parse(sources.get(sourceIndex).url));
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }catch(Exception ex){
            e.printStackTrace();
            // When the rotation code itself throws, the only feedback is a long toast, and only
            // after EPISODE_FAILED.
            if(episodeFailed) {
                Toast.makeText(getBaseContext(), getString(R.string.player_faild_load_movie_switch_source_mess), Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void onCompletion(BetterVideoPlayer player) {
        if(playbackFailed){
            playbackFailed=false;
        }else {
            player.hideControls();
            if (movie.isSeries()) {
                if (!initialLoad) {
                    episodeIndex++;
                    if (episodeIndex < episodeServers.get(serverIndex).episodes.size()) {
                        playEpisode(episodeIndex,serverIndex);
                    }
                }
            }
        }
    }

    @Override
    public void onControlsVisibilityChanged(BetterVideoPlayer player, boolean isVisible) {
        if (isVisible) {
            if(hideControlsRunnable!=null) {
                hideHandler.removeCallbacks(hideControlsRunnable);
            }
            hideControlsRunnable = new Runnable() {
                @Override
                public void run() {
                    EventBus.getDefault().post(PlayerActivity.RESULT_EVENT_PLAYER_CTIVITY.HIDE);
                }
            };
            hideHandler.postDelayed(hideControlsRunnable, 5000);
        }
    }

    /**
     * Drives the volume overlay's 2 s hide timer from the key handler.
     */
    Handler handler=new Handler();
    int episodeIndex=0;
    int tempIndex=0;
    final Handler hideHandler = new Handler();
    Runnable hideControlsRunnable;
    boolean pendingSeek = false;
    int seekPosition = 0;
    /**
     * Outcome of a load attempt, delivered to this activity through the bus.
     */
    public enum RESULT_PLAYER_EVENT{
        SUCCESS,
        ERROR
    }
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(PlayerActivityBundleSeries.RESULT_PLAYER_EVENT event){
        if(event == RESULT_PLAYER_EVENT.ERROR){
            if((!videoPlayer.isPrepared() && !videoPlayer.isPlaying()) || forceRetry) {
                forceRetry=false;
                try {
                    Snackbar snack = Snackbar.make(findViewById(R.id.activity_web_player), R.string.not_avail_change_server_mess, Snackbar.LENGTH_LONG);
                    snack.show();
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        }else if (event == RESULT_PLAYER_EVENT.SUCCESS){
            loader.setVisibility(View.GONE);
            episodeLoader.setVisibility(View.GONE);
            videoPlayer.getToolbar().setTitle(movie.getTitle()+" - Season "+movie.season + " - "+"Episode " + (episodeIndex + 1));
            if(!sourcesLoaded) {
                String url = sources.get(0).url;
                url = URLDecoder.decode(url);
                try {
                    webView.loadUrl(App.androidPlayerAdId);
                }catch (Exception e){
                    e.printStackTrace();
                }
                // forceRetry, set by playEpisode, lets a new episode start even when the player
                // still reports the old one as prepared or playing. The flag is consumed here.
                if((!videoPlayer.isPrepared() && !videoPlayer.isPlaying()) || forceRetry) {
                    forceRetry=false;
                    try{
                        // Checks in once, using the episode_number extra (default 1), unless the
                        // movie from the intent is already checked in.
                        if(!((Movie)getIntent().getSerializableExtra("movie")).hasBeenCheckedIn()) {
                            App.getInstance().checkInOnPlay((Movie) getIntent().getSerializableExtra("movie"),getIntent().getIntExtra("episode_number",1));
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                    // While casting, the user picks a source from the quality dialog instead of
                    // getting local playback.
                    if(castSession == null) {
                        sourceIndex = 0;
                        Uri uri = null;
                        try {
                            uri = Uri.parse(url);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        if (uri != null && url != null && url.contains("http")) {
                            // A supported host's page is loaded for extraction. Otherwise the URL
                            // is set only if the player has no source, so a source that arrived
                            // earlier through an event is kept.
                            if (App.getInstance().isSupportedHost(url) && !sources.get(0).direct && !App.getInstance().isPlayableUrl(url)) {
                                loader.setVisibility(View.VISIBLE);
                                webView.loadUrl(url);
                            } else {
                                if(videoPlayer.getSource()==null) {
                                    videoPlayer.setSource(uri);
                                }
                                currentSourceUrl = url;
                            }
                        } else {
                            Toast.makeText(getBaseContext(), getString(R.string.error_loading_mov_mess), Toast.LENGTH_LONG).show();
                        }
                    }else{
                        showQualityDialog();
                    }
                }
            }
        }
    }
    boolean forceRetry=false;
    @Override
    public void onBackPressed() {
        if(videoPlayer.isControlsShown()){
            videoPlayer.hideControls();
        }else{
            videoPlayer.showControls();
            AlertDialog alertDialog =  new AlertDialog.Builder(this).create();
            alertDialog.setTitle("Exit");
            alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                }
            });
            alertDialog.setMessage(getString(R.string.stop_playback_exit_mess));
            alertDialog.setButton(android.app.AlertDialog.BUTTON_POSITIVE, getString(R.string.yes_label), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    exiting=true;
                    if(webView!=null) {
                        webView.loadUrl(getString(R.string.foo_lnk));
                    }
                    try{videoPlayer.release();}catch (Exception e){e.printStackTrace();}
                    PlayerActivityBundleSeries.super.onBackPressed();
                }
            });
            alertDialog.setButton(android.app.AlertDialog.BUTTON_NEUTRAL, getString(R.string.no_label), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            try {
                alertDialog.show();
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    ImageView volumeIcon;
    /**
     * -1 is only an initial value. onCreate sets it from server_default_index before anything
     * reads it.
     */
    int serverIndex=-1;
    int defaultServerIndex=0;
    boolean pendingLoad=false;
    boolean exiting = false;
    int resetCounter=0;
    KeyActionMapper keyMapper = new KeyActionMapper();

    boolean captionsReloading;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        videoPlayer.showControls();

        // The mapper turns the key event into an action code
        switch (keyMapper.getAction(event)){
            // Volume is kept between 0 and 1 in steps of 0.1, saved under "volume" and shown as
            // progress vol*100; for example, 0.7 shows 70. The step only applies while the player
            // is prepared and playing.
            case 0: // volume up

                if(videoPlayer.isPlaying() && videoPlayer.isPrepared()){

                    try {
                        volumeIcon.getResources().getDrawable(R.drawable.ic_action_volume_up);
                    }catch (Exception e){e.printStackTrace();}
                    handler.removeCallbacks(hideVolumeRunnable);
                    volumeControl.setVisibility(LinearLayout.VISIBLE);
                    float vol = App.getInstance().prefs.getFloat("volume",1.0f);
                    vol = vol+0.1f;
                    if(vol>=1){
                        vol=1;
                    }
                    App.getInstance().prefs.edit().putFloat("volume",vol).apply();
                    videoPlayer.setVolume(vol,vol);
                    double newProgress = vol*100;
                    volumeSeekBar.setProgress((int)(newProgress));
                    // The hide timer was removed above, so the overlay disappears 2000 ms after
                    // the last press, not after the first.
                    handler.postDelayed(hideVolumeRunnable,2000);
                    return true;
                }
                break;
            case 1: // seek backward while playing
                // Jumps back 20000 ms. While not playing, this returns false without seeking.
                if(videoPlayer.isPlaying() && videoPlayer.isPrepared()){
                    try {
                        int srtimer = videoPlayer.getCurrentPosition();
                        videoPlayer.seekTo(srtimer - 20000);
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                    return true;
                }
                return false;
            case 2: // seek forward while playing
                if(videoPlayer.isPlaying() && videoPlayer.isPrepared()){
                    try {
                        int frtimer = videoPlayer.getCurrentPosition();
                        videoPlayer.seekTo(frtimer + 20000);
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                    return true;
                }
                return false;
            case 3: // volume down

                if(videoPlayer.isPlaying() && videoPlayer.isPrepared()){

                    handler.removeCallbacks(hideVolumeRunnable);
                    volumeControl.setVisibility(LinearLayout.VISIBLE);
                    float vol = App.getInstance().prefs.getFloat("volume",1.0f);
                    vol = vol-0.1f;
                    if(vol<=0){
                        vol=0;
                    }
                    if(vol<0.1){
                        try {
                            volumeIcon.getResources().getDrawable(R.drawable.ic_action_volume_off);
                        }catch (Exception e){e.printStackTrace();}
                    }
                    App.getInstance().prefs.edit().putFloat("volume",vol).apply();
                    videoPlayer.setVolume(vol,vol);
                    double newProgress = vol*100;
                    volumeSeekBar.setProgress((int)(newProgress));

                    handler.postDelayed(hideVolumeRunnable,2000);
                    return true;
                }
                break;
            // Toggles playback. A pause sets ignoreNextPause, so the later resume skips
            // onStarted's first-start work.
            case 4: // center: toggle playback
                videoPlayer.showControls();
                if(videoPlayer.isPlaying()){
                    ignoreNextPause=true;
                    videoPlayer.pause();
                }else if (videoPlayer.isPrepared()){
                    videoPlayer.start();
                }

                return true;
            case 5: // play/pause toggle
                try{
                    if(videoPlayer.isPlaying()){
                        ignoreNextPause=true;
                        videoPlayer.pause();
                    }else if (videoPlayer.isPrepared()){
                        videoPlayer.start();
                    }
                    videoPlayer.showControls();
                }catch (Exception e){
                    e.printStackTrace();
                }

                return true;
            // Unlike codes 1 and 2, these seeks run whether or not the player is playing.
            case 6: // seek forward
                try {
                    int frtimer = videoPlayer.getCurrentPosition();
                    videoPlayer.seekTo(frtimer + 20000);
                }catch (Exception e){
                    e.printStackTrace();
                }
                return true;
            case 7: // seek backward
                try {
                    int srtimer = videoPlayer.getCurrentPosition();
                    videoPlayer.seekTo(srtimer - 20000);
                }catch (Exception e){
                    e.printStackTrace();
                }
                return true;
            case 8: // play

                try{
                    videoPlayer.start();
                    videoPlayer.showControls();
                }catch (Exception e){
                    e.printStackTrace();
                }

                return true;
            // Sets ignoreNextPause as well, so the resume after an explicit pause does not redo
            // the first-start work.
            case 9: // pause
                try{
                    ignoreNextPause=true;
                    videoPlayer.pause();
                    videoPlayer.showControls();
                }catch (Exception e){
                    e.printStackTrace();
                }

                return true;
            case 10: // back
                onBackPressed();
                return true;
            case 11: // menu
                try {
                    showPlayerOptions();
                }catch (Exception e){
                    e.printStackTrace();
                }

                return true;
            default:
                break;
        }
        return super.onKeyDown(keyCode, event);
    }
    /**
     * Written by playEpisode with the new episode's id.
     */
    String currentEpisodeId = "";
    boolean episodeSwitched = false;
    /**
     * Item positions 0 to 5 match the labels array: subtitles, episodes, quality, download, reload
     * captions and exit. The Episodes sheet is given server position 0, and the download and
     * quality entries open even when sources is empty.
     */
    void showPlayerOptions() {
        CharSequence[] items = new CharSequence[]{getString(R.string.open_subtitles_label),"Episodes",getString(R.string.change_quality_beta_label),getString(R.string.download_label),
        getString(R.string.captions_label_reload),getString(R.string.exit_label)};
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.options_label));
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    videoPlayer.showControls();
                }catch (Exception e){e.printStackTrace();}
                dialog.dismiss();
                if (which == 0) {
                    showSubtitleDialog();
                }else if (which ==2){
                    showQualityDialog();
                }else if (which ==3){
                    showDownloadDialog();
                }else if (which==4){
                    reloadCaptions();
                }else if (which ==1){
                    if(movie.isSeries() ) {
                        SeriesEpisodesBottomSheet dialog2 = new SeriesEpisodesBottomSheet();
                        dialog2.setData(episodeServers,0,episodeIndex,PlayerActivityBundleSeries.this);
                        dialog2.show(getSupportFragmentManager(), dialog2.getTag());
                    }
                }else if(which==5){
                    android.support.v7.app.AlertDialog alertDialog =  new android.support.v7.app.AlertDialog.Builder(PlayerActivityBundleSeries.this).create();
                    alertDialog.setTitle(getString(R.string.exit_label));
                    alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) { }
                    });
                    alertDialog.setMessage(getString(R.string.stop_playback_exit_mess));
                    alertDialog.setButton(android.app.AlertDialog.BUTTON_POSITIVE, getString(R.string.yes_label), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            try {
                                videoPlayer.release();
                            }catch (Exception e){
                                e.printStackTrace();
                            }

                            finish();
                        }
                    });
                    alertDialog.setButton(android.app.AlertDialog.BUTTON_NEUTRAL, getString(R.string.no_label), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    try {
                        alertDialog.show();
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
            }
        });
        builder.show();
    }
    /**
     * Ignores repeat taps for 3 s through captionsReloading. Series search by season and by
     * episode number episodeIndex+1 as text; movies search by movie. The IMDb id is used when it
     * is longer than 3 characters, and the movie's own id otherwise.
     */
    private void reloadCaptions() {
        if(!captionsReloading) {
            captionsReloading = true;
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    captionsReloading = false;
                }
            }, 3000);
            if (App.getInstance().prefs.getBoolean("captions", true)) {
                Toast.makeText(getBaseContext(), getString(R.string.captions_label_reloading), Toast.LENGTH_SHORT).show();
                if (movie.isSeries()) {
                    if (movie.getImdbId() != null && movie.getImdbId().length() > 3) {
                        App.getInstance().searchEpisodeSubtitles(movie.getImdbId(), movie.getSeasonNumber(), "" + (episodeIndex + 1), movie.getTitle());
                    } else {
                        App.getInstance().searchEpisodeSubtitles(movie.getId(), movie.getSeasonNumber(), "" + (episodeIndex + 1), movie.getTitle());
                    }
                } else {
                    if (movie.getImdbId() != null && movie.getImdbId().length() > 3) {
                        App.getInstance().searchMovieSubtitles(movie, movie.getImdbId(), movie.getTitle());
                    } else {
                        App.getInstance().searchMovieSubtitles(movie, movie.getId(), movie.getTitle());
                    }
                }
            } else {
                Toast.makeText(getBaseContext(), getString(R.string.captions_message_turn_off), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Lists source labels with sourceIndex preselected. A manual choice resets failedSourceCount,
     * so onError has a full rotation again. Picking the current entry only dismisses.
     */
    void showQualityDialog(){
        failedSourceCount=0;
        CharSequence[] items = new CharSequence[sources.size()];
        for (int i=0;i<sources.size();i++){
            items[i] = sources.get(i).label;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.select_resolution_label));
        builder.setSingleChoiceItems(items, sourceIndex, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, final int which) {
                if(sourceIndex != which){
                    dialog.dismiss();
                    loader.setVisibility(View.VISIBLE);
                    // The current position is saved so onStarted can seek the new source to
                    // the same point.
                    seekPosition = videoPlayer.getCurrentPosition();
                    pendingSeek = true;
                    sourceIndex=which;
                    String url = sources.get(which).url;
                    url = URLDecoder.decode(url);
                    if (url.trim().startsWith("//")) {
                        url = "http:" + url;
                    }
                    if (App.getInstance().isLoading) {
                        WifiManager wm = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
                        int ip = wm.getConnectionInfo().getIpAddress();
                        String ipAddress = String.format("http://%d.%d.%d.%d:" + App.proxyPort,
                                (ip & 0xff),
                                (ip >> 8 & 0xff),
                                (ip >> 16 & 0xff),
                                (ip >> 24 & 0xff)) + "/sub";
                        try {
                            videoPlayer.addSubtitle(Uri.parse(ipAddress), CaptionsView.CMime.SUBRIP, "");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    Uri uri = null;
                    try{
                        uri = Uri.parse(url);
                    }catch(Exception e){
                        e.printStackTrace();
                    }
                    // A URL without "http" does nothing except close the dialog.
                    if(uri!=null && url!=null && url.contains("http")) {
                            try{
                                if (App.getInstance().isSupportedHost(url)) {

                                    // A page-based entry is removed and sourceIndex stepped back,
                                    // the same as in onError, before its page is loaded for
                                    // extraction.
                                    if(sources.get(sourceIndex).direct || App.getInstance().isPlayableUrl(url)){
                                        // The dialog was already dismissed above, so this early
                                        // return skips only the autoPlay update.
                                        videoPlayer.reset();
                                        videoPlayer.setSource(Uri.parse(sources.get(sourceIndex).url));
                                        return;
                                    }else {

                                        try {
                                            // Removes the chosen page entry, the one sourceIndex
                                            // now points at, and steps the index back. Choosing
                                            // position 0 leaves sourceIndex at -1, which the next
                                            // onError increments to 0.
                                            sources.remove(which);
                                            sourceIndex--;
                                        } catch (Exception ex) {
                                            ex.printStackTrace();
                                        }

                                        loader.setVisibility(View.VISIBLE);
                                        webView.loadUrl(url);
                                    }
                                } else {
                                    videoPlayer.reset();
                                    videoPlayer.setSource(uri);
                                }
                                autoPlay=false;
                            }catch (Exception e){
                                e.printStackTrace();
                            }
                        }
                    dialog.dismiss();
                }else{
                    dialog.dismiss();
                }
            }
        });
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {

            }
        });
        builder.show();
    }

    /**
     * Offers the same labels for download. HLS playlists (".m3u8") are refused. Supported-host
     * pages go to startDownload or startDownloadAlt, depending on host substrings. Everything else
     * goes to downloadMovie with the title and img_url extras.
     */
    void showDownloadDialog(){
        CharSequence[] items = new CharSequence[sources.size()];
        for (int i=0;i<sources.size();i++){
            items[i] = sources.get(i).label;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.select_download_res_label));
        builder.setSingleChoiceItems(items, sourceIndex, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, final int which) {
                dialog.dismiss();
                String url = sources.get(which).url;
                url = URLDecoder.decode(url);
                if(url.contains(".m3u8")){
                    Toast.makeText(getBaseContext(),R.string.hls_not_downloadable,Toast.LENGTH_SHORT).show();
                }else {
                    if (url.trim().startsWith("//")) {
                        url = "http:" + url;
                    }
                    if (App.getInstance().isSupportedHost(url)) {
                        if (sources.get(which).direct || App.getInstance().isPlayableUrl(url)) {
                            App.getInstance().downloadMovie(PlayerActivityBundleSeries.this,Uri.parse(url),getIntent().getStringExtra("title"),getIntent().getStringExtra("img_url"));
                        } else {
                            if (url.contains("openload.") || url.contains("oload.")) {
                                App.getInstance().startDownload(PlayerActivityBundleSeries.this, url, getIntent().getStringExtra("title"),getIntent().getStringExtra("img_url"));
                            } else {
                                App.getInstance().startDownloadAlt(PlayerActivityBundleSeries.this, url, getIntent().getStringExtra("title"),getIntent().getStringExtra("img_url"));
                            }
                        }
                    } else {
                        App.getInstance().downloadMovie(PlayerActivityBundleSeries.this, Uri.parse(url), getIntent().getStringExtra("title"),getIntent().getStringExtra("img_url"));
                    }
                }
            }
        });
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {

            }
        });
        builder.show();
    }
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Re-applied each time focus returns, for example after a dialog closes, so the bars stay
        // hidden.
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            // Immersive full screen: flag value 5894
           decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                |View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                |View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                |View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                                    |View.SYSTEM_UI_FLAG_FULLSCREEN
                                |View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);

        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(PlayerActivity.RESULT_EVENT_PLAYER_CTIVITY action){
        if(videoPlayer.isControlsShown()){
            videoPlayer.hideControls();
        }
    }
    /**
     * When a session starts while the local player is prepared, the current source and position go
     * to App.castVideo. A resume only refreshes the menu, and the other callbacks do nothing.
     */
    private class CastSessionListener implements SessionManagerListener {

        @Override
        public void onSessionStarting(Session session) {
        }
        @Override
        public void onSessionStarted(Session session, String sessionId) {
            invalidateOptionsMenu();
            if (videoPlayer.isPrepared()) {
                App.getInstance().castVideo(PlayerActivityBundleSeries.this, videoPlayer.getSource().toString(), videoPlayer.getCurrentPosition());
            }
        }
        @Override
        public void onSessionStartFailed(Session session, int i) {
        }
        @Override
        public void onSessionEnding(Session session) {
        }
        @Override
        public void onSessionResumed(Session session, boolean b) {
            invalidateOptionsMenu();
        }
        @Override
        public void onSessionResumeFailed(Session session, int arg1) {
        }
        @Override
        public void onSessionSuspended(Session session, int error) {
        }
        @Override
        public void onSessionEnded(Session session, int error) {
        }
        @Override
        public void onSessionResuming(Session session, String sessionId) {
        }
    }

    @Override
    protected void onResume() {
        try {
            castSession = sessionManager.getCurrentCastSession();
            sessionManager.addSessionManagerListener(sessionListener);
        }catch (Exception e){e.printStackTrace();}
        super.onResume();
    }

    /**
     * The listener added in onResume is removed again, so the session manager does not keep the
     * activity once it has left the screen.
     */
    @Override
    protected void onPause() {
        try {
            sessionManager.removeSessionManagerListener(sessionListener);
        }catch (Exception e){e.printStackTrace();}
        super.onPause();
    }

    /**
     * The bus registration made in onCreate ends here, so events no longer reach a closed player.
     */
    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * Rebuilt by each buildServerOptions call: the current server's entry first, then the other
     * servers.
     */
    java.util.ArrayList<MediaItem> serverOptions = new java.util.ArrayList<>();

    /**
     * Ordered candidate streams for the current episode; sourceIndex points into this list. Event
     * subscribers insert at index 1, so the first entry keeps its place and the newest arrival
     * comes next. [a] plus b gives [a, b]; then c gives [a, c, b].
     */
    java.util.ArrayList<VideoSource> sources = new java.util.ArrayList<>();
    /**
     * Playlist entries whose host is not supported. They are collected but never shown in the
     * dialogs.
     */
    java.util.ArrayList<VideoSource> fallbackSources = new java.util.ArrayList<>();
    int sourceIndex=0;
    boolean autoPlay = true;
    /**
     * Enables the give-up messages in onError. The PlayerEvent subscriber sets it, and playEpisode
     * clears it.
     */
    boolean episodeFailed=false;
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(SourcesEvent event){
        for (VideoSource s:event.sources){
            if(!sources.contains(s)){
                if(sources.size()>0) {
                    sources.add(1, s);
                }else{
                    sources.add(s);
                }
            }
        }
        if(videoPlayer.getSource()==null) {
            videoPlayer.setSource(Uri.parse(event.sources.get(0).url));
        }
    }
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(SourceListEvent event){
        try {
            if (!sources.contains(event.sources.get(0))) {
                try {
                    if (sources.size() > 0) {
                        sources.add(1, event.sources.get(0));
                    } else {
                        sources.add(event.sources.get(0));
                    }
                }catch (Exception e){
                    e.printStackTrace();
                    sources.add(event.sources.get(0));
                }
            }
            if (videoPlayer.getSource() == null) {
                videoPlayer.setSource(Uri.parse(event.sources.get(0).url));
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(VideoSource source){
        try{
            if(sources.size()>0) {
                sources.add(1, source);
            }else{
                sources.add(source);
            }
        }catch (Exception e){
            e.printStackTrace();
            sources.add(source);
        }
        try {
            if (videoPlayer.getSource() ==null) {
                videoPlayer.setSource(Uri.parse(source.url));
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    /**
     * EPISODE_FAILED enables the give-up messages in onError until playEpisode clears it.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(PlayerEvent event){
        if(event.action == PlayerEvent.ACTION.EPISODE_FAILED){
            episodeFailed=true;
        }
    }
    // Pulls the stream URL out of a hoster page once it has loaded
    class PageLoadClient extends XWalkResourceClient {
        public PageLoadClient(XWalkView xWalkView) {
            super(xWalkView);
        }

        boolean loaded=false;
        @Override
        public void onLoadStarted(XWalkView view, String url) {
            super.onLoadStarted(view, url);
        }
        @Override
        public void onLoadFinished(XWalkView view, String url) {
            super.onLoadFinished(view, url);
            if(url.contains("openload.") || url.contains("oload.")) {
                // Reads the innerHTML of the element whose id is App.defaultServer.
                // evaluateJavascript returns a JSON-quoted string, so the quotes are removed after
                // the value is appended to the fixed stream prefix. Values shorter than 6
                // characters or containing spaces are ignored.
                webView.evaluateJavascript("(function(){var el = document.getElementById('" + App.defaultServer + "'); var xml = el.innerHTML; return xml;})()", new ValueCallback() {
                    @Override
                    public void onReceiveValue(Object value) {
                        String html = (String) value;
                        if (html != null && html.length() >= 6 && !html.contains(" ") && html.length() > 5) {
                            String openloadlink = "https://openload.co/stream/" + html;
                            openloadlink = openloadlink.replace("\"", "");
                            // The URL goes to cast, to the external player (which also marks
                            // sources loaded), or to the local player. The local player takes it
                            // only when it has no source; either way the URL is added to sources.
                            if(castSession != null){
                                videoPlayer.setVisibility(View.GONE);
                                App.getInstance().castVideo(PlayerActivityBundleSeries.this,openloadlink,0L);
                            }else if(App.getInstance().prefs.getBoolean("change_player",false)){
                                sourcesLoaded=true;
                                App.getInstance().playInExternalPlayer(PlayerActivityBundleSeries.this,openloadlink);
                            }else {
                                autoPlay=false;
                                if(videoPlayer.getSource()==null) {
                                    videoPlayer.reset();
                                    videoPlayer.setSource(Uri.parse(openloadlink));
                                }
                                VideoSource s = new VideoSource();
                                s.label = App.getInstance().buildQualityLabel(openloadlink);
                                s.url = openloadlink;
                                sources.add(s);
                            }
                        }
                    }});
            }else if(url.contains("streamango") || url.contains("streaming.php") || url.contains("thevideo.")) {
                // Reads the first video element's outerHTML. The JSON-escaped result is unescaped,
                // parsed with Jsoup, and its src taken. A src shorter than 5 characters is
                // dropped. The decoded URL must then be longer than 10 characters and contain
                // "http" before it is used, in the same three ways as above.
                webView.evaluateJavascript("(function(){var el = document.getElementsByTagName('video')[0]; var xml = el.outerHTML; return xml;})()", new ValueCallback() {
                    @Override
                    public void onReceiveValue(Object value) {
                        String html = (String) value;
                        if (html != null && html.length() >= 6) {
                            try {
                                html = StringEscapeUtils.unescapeJava(html);
                            }catch (Exception e){e.printStackTrace();return;}
                            Elements el = Jsoup.parse(html).select("video");
                            if (el.size() > 0) {
                                String videoUrl = el.get(0).attr("src");
                                if (videoUrl.length() >= 5) {
                                    videoUrl = URLDecoder.decode(videoUrl);
                                    if (videoUrl.startsWith("//")) {
                                        videoUrl = "http:" + videoUrl;
                                    }
                                    if (videoUrl != null && videoUrl.length() > 10 && videoUrl.contains("http")) {
                                        if (castSession != null) {
                                            videoPlayer.setVisibility(View.GONE);
                                            App.getInstance().castVideo(PlayerActivityBundleSeries.this, videoUrl, 0L);
                                        } else if (App.getInstance().prefs.getBoolean("change_player", false)) {
                                            sourcesLoaded = true;
                                            App.getInstance().playInExternalPlayer(PlayerActivityBundleSeries.this, videoUrl);
                                        } else {
                                            autoPlay = false;
                                            videoUrl = videoUrl.trim().startsWith("//") ? "http:" + videoUrl : videoUrl;
                                                if (videoPlayer.getSource() == null) {
                                                    videoPlayer.reset();
                                                    videoPlayer.setSource(Uri.parse(videoUrl));
                                                }
                                                VideoSource s = new VideoSource();
                                                s.label = App.getInstance().buildQualityLabel(videoUrl);
                                                s.url = videoUrl;
                                                sources.add(s);
                                        }
                                    }
                                }
                            }
                        }
                    }
                });
            }
        }
    }
    /**
     * Set once the first source has been started by the playlist path or handed to an external
     * player. Later results then only extend sources. playEpisode clears it.
     */
    boolean sourcesLoaded=false;
    @Override
    protected void onStop() {
        try {
            App.getInstance().doNothing();
        }catch (Exception e){e.printStackTrace();}
        if(!App.fastPlayerLaunch && adAllowed) {
            try {
                if (BribeTra.Interstitial.c(this)) {
                    BribeTra.Interstitial.b(this);
                }
            }catch (Exception e){e.printStackTrace();}
        }else if(!App.fastPlayerLaunch) {
            if (interstitialAd.isLoaded()) {
                interstitialAd.show();
            }
        }else{
            try {
                hideHandler.removeCallbacks(adDelayRunnable);
            }catch (Exception e){
                e.printStackTrace();
            }
        }
        super.onStop();
    }

    /**
     * Switches to episode index on server position server. The sequence: reset the player and
     * failure state, search subtitles for episode index+1, clear sources and options, then fetch
     * new candidates through buildServerOptions. It also stores the episode title under the movie
     * URL plus "episode" and checks in once. forceRetry lets the next SUCCESS event start playback
     * even though the player held the old episode.
     */
    public void playEpisode(int index, int server){
        episodeFailed=false;
        videoPlayer.reset();
        App.getInstance().setWatchingEpisode(movie, "" + (index + 1));
        failedSourceCount=0;
        sourcesLoaded=false;
        // Hides the controls 300 ms later, after the reset has settled.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                videoPlayer.hideControls();
            }
        }, 300);
        if (App.getInstance().prefs.getBoolean("captions", true) && movie.isSeries()) {
            if (movie.getImdbId() != null && movie.getImdbId().length() > 3) {
                App.getInstance().searchEpisodeSubtitles(movie.getImdbId(), movie.getSeasonNumber(), "" + (index + 1), movie.getTitle());
            } else {
                App.getInstance().searchEpisodeSubtitles(movie.getId(), movie.getSeasonNumber(), "" + (index + 1), movie.getTitle());
            }
        }
        episodeSwitched=false;
        resetCounter=0;
        pendingLoad=false;
        initialLoad=false;
        episodeLoader.setVisibility(View.VISIBLE);
        forceRetry=true;
        episodeIndex=index;
        this.serverIndex=server;
        defaultServerIndex=server;
        String episodeId = episodeServers.get(this.serverIndex).episodes.get(episodeIndex).id;
        // Cleared before buildServerOptions, so the new episode's results do not queue behind the
        // old episode's entries.
        sources.clear();
        serverOptions.clear();
        currentEpisodeId = episodeId;
        buildServerOptions();
        App.getInstance().prefs.edit().putString(movie.getUrl() + "episode", episodeServers.get(this.serverIndex).episodes.get(episodeIndex).title).apply();
        try{
            if(!((Movie)getIntent().getSerializableExtra("movie")).hasBeenCheckedIn()) {
                App.getInstance().checkInOnPlay((Movie) getIntent().getSerializableExtra("movie"), index + 1);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Fetches an embed JSON. If the response has at least 10 characters, "src" is read after 1500
     * ms, a scheme is added to protocol-relative values, and the source is added when its URL is
     * at least 10 characters long. After another 3000 ms, if nothing has been started yet, that
     * URL is loaded in the web view for extraction. A missing "src" or invalid JSON is only
     * logged.
     */
    void loadJsonSource(String link){
        StringRequest sr = new StringRequest(Request.Method.GET, link, new Response.Listener<String>() {
            @Override
            public void onResponse(final String response) {
                if(response.length() >= 10){
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                JSONObject jsonObject = new JSONObject(response);
                                String src = jsonObject.getString("src");
                                String url = src;
                                url = url.trim().startsWith("//") ? "http:" + url : url;
                                VideoSource source = new VideoSource();
                                source.label = App.getInstance().buildQualityLabel(url);
                                source.url = url;
                                if(url!=null && url.length()>=10){
                                    sources.add(source);
                                    final String finalUrl = url;
                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            if(!sourcesLoaded) {
                                                currentSourceUrl = finalUrl;
                                                // The position is looked up when the delayed task
                                                // runs, because sources may have changed during the
                                                // 3 s wait.
                                                sourceIndex = sources.indexOf(source);
                                                loader.setVisibility(LinearLayout.VISIBLE);
                                                webView.loadUrl(finalUrl);
                                            }
                                        }
                                    },3000);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    },1500);
                }
            }}, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });
        App.getInstance().addToRequestQueue(sr, "MOVIES_App_UpdateFFHQ_FLIXANITY1");
    }

    /**
     * Two chained GET requests: the token link gives the x and y values, then the sources link
     * returns the playlist JSON. That JSON is parsed off the main thread, and onPostExecute merges
     * the results into sources. Any failed request is silently ignored.
     */
    void loadPlaylistSources(final String link,final String id){
        StringRequest sr = new StringRequest(Request.Method.GET, link, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // The first response is expected to read like "x='ab',y=\"cd\";". Removing ';' and
                // splitting on ',' gives "x='ab'" and "y=\"cd\"", and the value after '=' loses
                // its quotes, so xStr is "ab" and yStr is "cd". A response with fewer than two
                // comma parts, or without a value after '=' (an error page, say), gives no sources,
                // the same as a failed request.
                String[] parameterParts = response.replace(";","").split(",");
                String xStr;
                String yStr;
                try {
                    xStr = parameterParts[0].trim().split("=")[1].trim().replaceAll("'","");
                    yStr = parameterParts[1].trim().split("=")[1].trim().replaceAll("'","").replaceAll("\"","");
                }catch (ArrayIndexOutOfBoundsException e){
                    e.printStackTrace();
                    return;
                }
                xStr = xStr.replaceAll("\"","");
                // With the example above, the URL ends in id + "?x=ab&y=cd".
                String sourcesLink = App.yesMoviesSourcesLink+id + "?x=" + xStr + "&y=" + yStr;
                StringRequest sr2 = new StringRequest(Request.Method.GET, sourcesLink, new Response.Listener<String>() {
                    @Override
                    public void onResponse(final String response) {
                        // Only responses of at least 100 characters are used. All backslashes are
                        // removed, then one leading and one trailing quote, so the quoted text
                        // "{\"playlist\":…}" becomes {"playlist":…}.
                        if(response!=null && response.length()>=100){
                            final String json = response.replaceAll("\\\\","").replaceAll("^\"|\"$", "");
                            new AsyncTask<Void,Void,Void>(){
                                // The main thread reads and changes sources meanwhile, so the
                                // background works on this copy, and onPostExecute hands what it
                                // added over to sources.
                                final ArrayList<VideoSource> found = new ArrayList<>(sources);
                                final int known = found.size();
                                int foundIndex = -1;
                                @Override
                                protected Void doInBackground(Void... params) {
                                    try {
                                        // The expected shape is
                                        // {"playlist":[{"sources":[{"file","label","type"}]}]}.
                                        // When "sources" is a single object, the inner
                                        // getJSONArray throws and the catch below reads it as one
                                        // entry. A missing "file" aborts the rest of the parse.
                                        JSONArray jsonArray = new JSONObject(json).getJSONArray("playlist");
                                        for(int i=0;i<jsonArray.length();i++){
                                            try {
                                                JSONArray jsonArray2 = jsonArray.getJSONObject(i).getJSONArray("sources");
                                                for (int j = 0; j < jsonArray2.length(); j++) {
                                                    JSONObject jsonObject = jsonArray2.getJSONObject(j);
                                                    String label = "";
                                                    try {
                                                        label = jsonObject.getString("label");
                                                    }catch (JSONException e){
                                                        e.printStackTrace();
                                                    }
                                                    String sourceUrl = "";
                                                    sourceUrl = jsonObject.getString("file");
                                                    String type = "";
                                                    try {
                                                        type = jsonObject.getString("type");
                                                    }catch (JSONException e){
                                                        e.printStackTrace();
                                                    }
                                                    // The label becomes "720p - mp4" for label "720p"
                                                    // and type "mp4", or just the type when there is no
                                                    // label.
                                                    if(label.length()>0){
                                                        type = label+" - "+type;
                                                    }
                                                    VideoSource source = new VideoSource();
                                                    source.label=type;
                                                    source.url = sourceUrl;
                                                    // An entry passing these host and acceptsUrl checks
                                                    // is added with sibling entries made by swapping its
                                                    // URL suffix (labelled 360p and 720p as shown), and
                                                    // its position is recorded. The supported-host check
                                                    // below then runs separately and can add the same
                                                    // entry again. fallbackSources is changed on this
                                                    // background thread, not on the copy.
                                                    if ((source.url.contains("blogspot") || source.url.contains("google")) && !found.contains(source) && App.getInstance().acceptsUrl(source.url)) {
                                                        found.add(source);
                                                        if(source.url.endsWith("=m22")){
                                                            VideoSource sourceSub = new VideoSource();
                                                            sourceSub.label = "360p";
                                                            sourceSub.url = source.url.replace("=m22","=m18");
                                                            found.add(sourceSub);
                                                        }
                                                        if(source.url.endsWith("=m37")){
                                                            VideoSource sourceSub = new VideoSource();
                                                            sourceSub.label = "720p";
                                                            sourceSub.url = source.url.replace("=m37","=m22");
                                                            found.add(sourceSub);
                                                            VideoSource sourceSub2 = new VideoSource();
                                                            sourceSub2.label = "360p";
                                                            sourceSub2.url = source.url.replace("=m37","=m18");
                                                            found.add(sourceSub2);
                                                        }
                                                        // Position in found of the last entry that passed
                                                        // the check above. The index adjustment in
                                                        // onPostExecute relies on it.
                                                        foundIndex = found.indexOf(source);
                                                    }
                                                    if(App.getInstance().isSupportedHost(source.url)){
                                                        source.label = App.getInstance().buildQualityLabel(source.url);
                                                        found.add(source);
                                                    }else{
                                                        if(!fallbackSources.contains(source)) {
                                                            fallbackSources.add(source);
                                                        }
                                                    }
                                                }
                                            }catch (JSONException e){
                                                // "sources" is a single object instead of an array
                                                e.printStackTrace();
                                                JSONObject jsonObject = jsonArray.getJSONObject(i).getJSONObject("sources");
                                                String sourceUrl = jsonObject.getString("file");
                                                try {
                                                    jsonObject.getString("type");
                                                }catch (JSONException e2){
                                                    e2.printStackTrace();
                                                }
                                                VideoSource source = new VideoSource();
                                                source.label = App.getInstance().buildQualityLabel(sourceUrl);
                                                source.url = sourceUrl;
                                                if ((source.url.contains("blogspot") || source.url.contains("google")) && !found.contains(source) && App.getInstance().acceptsUrl(source.url)) {
                                                    found.add(source);
                                                    if(source.url.endsWith("=m22")){
                                                        VideoSource sourceSub = new VideoSource();
                                                        sourceSub.label = "360p";
                                                        sourceSub.url = source.url.replace("=m22","=m18");
                                                        found.add(sourceSub);
                                                    }
                                                    if(source.url.endsWith("=m37")){
                                                        VideoSource sourceSub = new VideoSource();
                                                        sourceSub.label = "720p";
                                                        sourceSub.url = source.url.replace("=m37","=m22");
                                                        found.add(sourceSub);
                                                        VideoSource sourceSub2 = new VideoSource();
                                                        sourceSub2.label = "360p";
                                                        sourceSub2.url = source.url.replace("=m37","=m18");
                                                        found.add(sourceSub2);
                                                    }
                                                }
                                                if(App.getInstance().isSupportedHost(source.url)){
                                                    source.label = App.getInstance().buildQualityLabel(source.url);
                                                    found.add(source);
                                                }else{
                                                    if(!fallbackSources.contains(source) && !source.url.contains("lemonstream")) {
                                                        fallbackSources.add(source);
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
                                    if (foundIndex >= 0) {
                                        // Entries past known are appended at the end of sources,
                                        // so found[k] lands at sources.size() + k - known. This
                                        // must be computed before addAll. With known 2 and
                                        // foundIndex 3, while sources has grown to 4, the index
                                        // becomes 5.
                                        sourceIndex = sources.size() + foundIndex - known;
                                    }
                                    sources.addAll(found.subList(known, found.size()));
                                    // The first start plays sources.get(0), not the newly found
                                    // entry. A supported host's page goes to the web view; any
                                    // other URL goes to cast, to the external player or to the
                                    // local player.
                                    if (!sourcesLoaded) {
                                        if (sources.size() > 0) {
                                            final VideoSource source = sources.get(0);
                                            if (App.getInstance().isSupportedHost(source.url)) {
                                                loader.setVisibility(LinearLayout.VISIBLE);
                                                webView.loadUrl(source.url);
                                            } else {
                                                if(castSession != null){
                                                    App.getInstance().castVideo(PlayerActivityBundleSeries.this,source.url,0L);
                                                }else if (App.getInstance().prefs.getBoolean("change_player",false)){
                                                    sourcesLoaded=true;

                                                    App.getInstance().playInExternalPlayer(PlayerActivityBundleSeries.this,source.url);
                                                }else {
                                                    videoPlayer.reset();
                                                    videoPlayer.setSource(Uri.parse(source.url));
                                                    currentSourceUrl = source.url;
                                                }
                                            }
                                            // Set even when only a page load has started, so later
                                            // results never restart playback.
                                            sourcesLoaded=true;
                                        }
                                    }
                                    super.onPostExecute(aVoid);
                                }
                            }.execute();
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                    }
                });
                App.getInstance().addToRequestQueue(sr2, "MOVIES_App_UpdateFFHQ_FLIXANITY12");
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });
        App.getInstance().addToRequestQueue(sr, "MOVIES_App_UpdateFFHQ_FLIXANITY10");
    }
    String parseEpisodeId(String url){
        String id = "";
        String[] arr = url.split("/");
        if(arr.length==7){
            id = arr[arr.length-3];
        }else if(arr.length==6){
            id = arr[arr.length-2];
        }
        arr = id.split("-");
        id = arr[arr.length-1];
        return id.replace("/","");
    }

    /**
     * Parses each option's title as an integer, defaulting to 6 when it is not numeric. Values
     * below 14 use the token and playlist path; 14 and above use the embed JSON path. So "12" and
     * "abc" both go to loadPlaylistSources, and "15" goes to loadJsonSource. The "_" parameter
     * carries the current time in ms.
     */
    void loadServerSources(ArrayList<MediaItem> items){
        String mId = parseEpisodeId(movie.getUrl());
        for (int i=0;i<items.size();i++) {
            int s=6;
            try{
                s = Integer.parseInt(items.get(i).title.trim());
            }catch (NumberFormatException e){e.printStackTrace();}
            if(s<14) {
                String id = items.get(i).id;
                String link = App.yesMoviesTokenLink + "eid=" + items.get(i).id + "&mid=" + mId + "&_=" + System.currentTimeMillis();
                loadPlaylistSources(link, id);
            }
            else{
                String id = items.get(i).id;
                String link = App.yesMoviesEmbedLink + id;
                loadJsonSource(link);
            }
        }
    }

    /**
     * Edits the subtitle offset in seconds and applies it in ms. The plus and minus buttons step
     * by 0.1 and format to at most 3 decimals: 1.2 plus 0.1 gives 1.3000000000000003, shown as
     * "1.3". Each setText goes through the TextWatcher, which applies the offset at once. "Set"
     * saves it under subtitleKey.
     */
    void showOffsetDialog(){
        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.dialog_soffset);
        Button button = (Button) dialog.findViewById(R.id.button_set_2);
        Button buttonPlus = (Button) dialog.findViewById(R.id.button_plus_offset);
        Button buttonMinus = (Button) dialog.findViewById(R.id.button_minus_offset);
        final EditText editText = (EditText) dialog.findViewById(R.id.edit_text_offset);
        Button buttonCloser = (Button) dialog.findViewById(R.id.button_set_finish);
        final TextView txt = (TextView) dialog.findViewById(R.id.value_text_view);
        buttonMinus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String index = editText.getText().toString().trim();
                index = index.isEmpty() ? "0.0" : index;
                double i=0;
                if(index.length()>0) {
                    try {
                        i = Double.parseDouble(index);
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                }
                i = i-0.1;
                DecimalFormat df2 = new DecimalFormat("###.###");
                String out = df2.format(i);
                editText.setText(out);
                txt.setText(out + " s");
                txt.setTag("" + out);
            }
        });
        buttonPlus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String index = editText.getText().toString().trim();
                index = index.isEmpty() ? "0.0" : index;
                double i=0;
                if(index.length()>0) {
                    try {
                        i = Double.parseDouble(index);
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                }
                i = i+0.1;
                DecimalFormat df2 = new DecimalFormat("###.###");
                String out = df2.format(i);
                editText.setText(out);
                txt.setText(out + " s");
                txt.setTag("" + out);
            }
        });
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String temp = s.toString();
                temp = temp.isEmpty() ? "0.0" : temp;
                txt.setText(temp + " s");
                txt.setTag(temp.trim());
                String val = (String) txt.getTag();
                val = val==null ? "0.0":val;
                    double valD = 0;
                    if(val.length()>0) {
                        try {
                            valD = Double.parseDouble(val);

                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }
                    }
                    // Seconds become milliseconds, truncated: "1.5" gives 1500 and "-0.25" gives
                    // -250.
                    long valL = (long) (valD*1000);
                    // Replaces the "1.5 s" text set just above with "1.5s" from the parsed double.
                    txt.setText(valD + "s");
                    videoPlayer.setOffSet(valL);

            }
        });
        buttonCloser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String val = (String) txt.getTag();
                val = val==null ? "0.0":val;
                double valD = 0;
                if(val.length()>0) {
                    try {
                        valD = Double.parseDouble(val);

                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                }
                long valL = (long)(valD*1000);
                if(subtitleKey!=null && subtitleKey.length()>10){
                    App.getInstance().prefs.edit().putLong(subtitleKey,valL).apply();
                }
                dialog.dismiss();
            }
        });
        if(subtitleKey !=null && subtitleKey.length()>10) {
            // -1000 marks "nothing stored", so the field keeps its layout default unless a saved
            // offset exists.
            long offsetStored = App.getInstance().prefs.getLong(subtitleKey, -1000);
            if (offsetStored != -1000) {
                DecimalFormat df2 = new DecimalFormat("###.###");
                String out = df2.format(offsetStored / 1000.0);
                editText.setText(out);
                txt.setText(out + " s");
                txt.setTag("" + out);
            }
        }
        dialog.show();
    }
    /**
     * Defaults to 1, the first real subtitle once SUB_READY has put the "none" entry at 0.
     */
    int subtitleIndex = 1;

    /**
     * Opens only when captions are enabled. An empty list is first filled from App's subtitles.
     * Items read "name | language", or the none label. The entry whose key equals the none label
     * turns subtitles off; any other entry starts App.loadSubtitle, shows the loader and makes its
     * language the offset key.
     */
    void showSubtitleDialog() {
        if(!App.getInstance().prefs.getBoolean("captions",true)){
            Toast.makeText(getBaseContext(),getString(R.string.please_turn_on_subtitles),Toast.LENGTH_LONG).show();
        }else {

            if (subtitles == null) {
                subtitles = new ArrayList<>();
            }
            if (subtitles == null || subtitles.size() == 0) {
                subtitles.addAll(App.getInstance().subtitles);
                if (subtitles.size() == 0) {
                    Toast.makeText(getBaseContext(), getString(R.string.no_sub_avail_label), Toast.LENGTH_LONG).show();
                    return;
                }
            }
            CharSequence[] items = new CharSequence[subtitles.size()];
            for (int i = 0; i < subtitles.size(); i++) {
                if (subtitles.get(i).language.equals(getString(R.string.none_label))) {
                    items[i] = getString(R.string.none_label);
                } else {
                    items[i] = subtitles.get(i).name + " | " + subtitles.get(i).language;
                }
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.select_sub_label));
            builder.setNeutralButton(getString(R.string.turn_off_sub), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        videoPlayer.disableSubtitles();
                        loader.setVisibility(View.GONE);
                        dialog.dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            builder.setPositiveButton(getString(R.string.change_sub_offset), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    showOffsetDialog();
                }
            });
            builder.setNegativeButton(getString(R.string.load_sub_label), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    pickSubtitleFile();
                }
            });
            builder.setSingleChoiceItems(items, subtitleIndex, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, final int which) {
                    if (subtitleIndex == which) {
                        dialog.dismiss();
                    } else {

                        subtitleIndex = which;
                        if (subtitles.get(which).key.equals(getString(R.string.none_label))) {
                            try {
                                videoPlayer.disableSubtitles();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            dialog.dismiss();
                        } else {
                            loader.setVisibility(View.VISIBLE);
                            try {
                                App.getInstance().loadSubtitle(subtitles.get(which).key, subtitles.get(which).url, subtitles.get(which), movie.getTitle());
                                subtitleKey = subtitles.get(which).language;
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            dialog.dismiss();
                        }
                    }
                }
            });
            builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                }
            });
            builder.show();
        }
    }
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(PlayerAction type){
        if(type.action== PlayerAction.Action.SUB_READY){
            subtitles = App.getInstance().subtitles;
            Subtitle subNone = new Subtitle();
            subNone.language = getString(R.string.none_label);
            subNone.key = getString(R.string.none_label);
            if(!App.getInstance().hasNoneSubtitle(subtitles)) {
                subtitles.add(0,subNone);
            }
            WifiManager wm = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
            int ip = wm.getConnectionInfo().getIpAddress();
            final String ipAddress = String.format("http://%d.%d.%d.%d:" + App.proxyPort,
                    (ip & 0xff),
                    (ip >> 8 & 0xff),
                    (ip >> 16 & 0xff),
                    (ip >> 24 & 0xff))+"/sub"+subtitleIndex;
            loader.setVisibility(View.GONE);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        videoPlayer.addSubtitle(Uri.parse(ipAddress), CaptionsView.CMime.SUBRIP,"");
                    }catch (Exception e){e.printStackTrace();}
                }
            },200);
        }
    }

    /**
     * When write permission is denied, it asks for read and write access (request code 1000) and
     * the user retries afterwards. Otherwise a file chooser opens on external storage. Only ".srt"
     * and ".vtt" paths are accepted, and both are added with the SUBRIP type.
     */
    void pickSubtitleFile(){
        if(ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)== PackageManager.PERMISSION_DENIED) {
            Toast.makeText(getBaseContext(), "Please grant Permission and retry", Toast.LENGTH_SHORT).show();
            ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,Manifest.permission.WRITE_EXTERNAL_STORAGE},1000);
        }else {
            StorageChooser chooser = new StorageChooser.Builder().a(this)
                    .a(getFragmentManager())
                    .a(false)
                    .c(false)
                    .b(true)
                    .b("file")
                    .a(Environment.getExternalStorageDirectory().toString())
                    .a();
            chooser.setOnSelectListener(new StorageChooser.OnSelectListener() {
                @Override
                public void onSelect(String path) {
                    if(path!=null) {
                        if (path.endsWith(".srt") || path.endsWith(".vtt")) {
                            videoPlayer.addSubtitle(path, CaptionsView.CMime.SUBRIP, "");
                        } else {
                            Toast.makeText(getBaseContext(), getString(R.string.srt_vtt_only_sub), Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            });
            chooser.a();
        }
    }
}
