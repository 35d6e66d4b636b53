package com.mitavex.freeiptv.activities;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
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
import com.mitavex.freeiptv.models.Movie;
import com.mitavex.freeiptv.models.Subtitle;
import com.mitavex.freeiptv.models.VideoSource;
import com.mitavex.freeiptv.models.Season;

import java.net.URLDecoder;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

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

public class PlayerActivitySeriesSolarST extends AppCompatActivity implements PlayerCallback {

    private CastSession castSession;
    private SessionManager sessionManager;
    private final SessionManagerListener sessionListener = new PlayerActivitySeriesSolarST.CastSessionListener();
    ImageButton castButton;
    float volume = 1;
    ImageView volumeIcon;
    LinearLayout volumeControl;
    LinearLayout episodeLoader;
    Animation slideDownAnimation;
    SeekBar volumeSeekBar;
    Handler handler = new Handler();
    Runnable hideVolumeRunnable;
    int episodeIndex = 0;
    int lastIndex = 0;
    Runnable adDelayRunnable;
    XWalkView webView;
    private BetterVideoPlayer player;
    Runnable hideControlsRunnable;
    final Handler hideHandler = new Handler();
    View decorView;
    ProgressBar loader;
    boolean pendingSeek = false;
    int seekPosition = 0;
    InterstitialAd interstitialAd;
    KeyActionMapper keyMapper;
    /**
     * This does nothing with fast launch on. It is also called after each close, so an ad is ready
     * for the next show.
     */
    private void loadInterstitialAd() {
        if (!App.fastPlayerLaunch) {
            AdRequest adRequest = new AdRequest.Builder().build();
            interstitialAd.loadAd(adRequest);
        }
    }

    List<VideoSource> sources = new ArrayList<>();

    ArrayList<Season> servers;
    Movie movie;
    boolean triedOpenload = false;

    int serverIndex = 0;
    Episode currentEpisode;
    Handler adDelayHandler;
    String pendingTitle = "";


    /**
     * Actions come from KeyActionMapper. Volume and seek keys act only while player.isPlaying() and
     * player.isPrepared() are both true. Otherwise the volume keys fall through to the superclass, and
     * rewind and fast forward return false.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {

        switch (keyMapper.getAction(event)) {

            case 0: // volume up
                if (player.isPlaying() && player.isPrepared()) {

                    try {
                        volumeIcon.setImageResource(R.drawable.ic_action_volume_up);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    handler.removeCallbacks(hideVolumeRunnable);
                    volumeControl.setVisibility(View.VISIBLE);


                    // Volume is read from the shared pref on every press so it matches what
                    // onPrepared applies, then stepped by 0.1 and clamped at 1. Float steps are
                    // inexact, and the seek bar truncates: 0.7 shows 70, but a value just under
                    // 0.7 shows 69.
                    volume = App.getInstance().prefs.getFloat("volume", 1);
                    volume += 0.1f;
                    if (volume >= 1) {
                        volume = 1;
                    }

                    App.getInstance().prefs.edit().putFloat("volume", volume).apply();
                    player.setVolume(volume, volume);
                    volumeSeekBar.setProgress((int) (volume * 100));

                    // The panel hides 2 s after the last press; removing the earlier callback
                    // restarts that delay.
                    handler.postDelayed(hideVolumeRunnable, 2000L);
                    return true;
                }

                break;

            case 1: // rewind
                if (player.isPlaying() && player.isPrepared()) {
                    try {
                        int currentPosition = player.getCurrentPosition();
                        // This seeks 20 s back from the current position, so 65000 becomes 45000.
                        currentPosition -= 20000;
                        player.seekTo(currentPosition);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return true;
                }
                return false;

            case 2: // fast forward
                if (player.isPlaying() && player.isPrepared()) {
                    try {
                        int currentPosition = player.getCurrentPosition();
                        currentPosition += 20000;
                        player.seekTo(currentPosition);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return true;
                }
                return false;

            case 3: // volume down
                if (player.isPlaying() && player.isPrepared()) {
                    handler.removeCallbacks(hideVolumeRunnable);
                    volumeControl.setVisibility(View.VISIBLE);
                    volume = App.getInstance().prefs.getFloat("volume", 1);
                    volume -= 0.1f;
                    // The volume is clamped at 0, and anything below 0.1 counts as muted for the
                    // icon.
                    if (volume <= 0)
                        volume = 0;
                    if (volume < 0.1f) {
                        try {
                            volumeIcon.setImageResource(R.drawable.ic_action_volume_off);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    App.getInstance().prefs.edit().putFloat("volume", volume).apply();
                    player.setVolume(volume, volume);
                    volumeSeekBar.setProgress((int) (volume * 100));

                    handler.postDelayed(hideVolumeRunnable, 2000L);
                    return true;
                }

                break;

            case 4: // toggle controls and play/pause
                // Controls are toggled first. If player.isPlaying() is true, this pauses and marks the
                // next onStarted to be skipped; otherwise, when player.isPrepared() is true, it resumes.
                player.showControls();
                if (player.isPlaying()) {
                    ignoreNextPrepare = true;
                    player.pause();
                    return true;
                }
                if (player.isPrepared()) {
                    player.start();
                }
                return true;

            case 5: // play/pause
                try {
                    if (player.isPlaying()) {
                        ignoreNextPrepare = true;
                        player.pause();
                    } else if (player.isPrepared()) {
                        player.start();
                    }
                    player.showControls();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return true;

            // Despite the key name, this seeks 20 s forward, the same as fast forward.
            case 6: // next
                try {
                    int currentPosition = player.getCurrentPosition();
                    currentPosition += 20000;
                    player.seekTo(currentPosition);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return true;

            // This seeks 20 s back, the same as rewind.
            case 7: // previous
                try {
                    int currentPosition = player.getCurrentPosition();
                    currentPosition -= 20000;
                    player.seekTo(currentPosition);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return true;

            case 8: // play
                try {
                    player.start();
                    player.showControls();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return true;

            case 9: // pause
                try {
                    ignoreNextPrepare = true;
                    player.pause();
                    player.showControls();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return true;

            case 10: // exit
                onBackPressed();
                return true;

            case 11: // options menu
                try {
                    showOptionsDialog();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return true;

            default:
                break;
        }


        return super.onKeyUp(keyCode, event);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_xmovies_series_episode_player);

        castButton = (ImageButton) findViewById(R.id.cast_logo);
        App.adsShown = false;
        player = (BetterVideoPlayer) findViewById(R.id.player);
        try {
            // Preference values 1 to 7 pick a size from small up to the largest dimension. A value
            // of 2, or any value outside the range, gives the normal size.
            player.setSubSize(App.getInstance().prefs.getInt("pref_subtitle_size", 2) == 2 ? getResources().getDimensionPixelSize(R.dimen.sub_size_normal) : App.getInstance().prefs.getInt("pref_subtitle_size", 2) == 1 ? getResources().getDimensionPixelSize(R.dimen.sub_size_small) : App.getInstance().prefs.getInt("pref_subtitle_size", 2) == 3 ? getResources().getDimensionPixelSize(R.dimen.sub_size_big) : App.getInstance().prefs.getInt("pref_subtitle_size", 2) == 4 ? getResources().getDimensionPixelSize(R.dimen.sub_size_big_big) : App.getInstance().prefs.getInt("pref_subtitle_size", 2) == 5 ? getResources().getDimensionPixelSize(R.dimen.sub_size_big_big_big) : App.getInstance().prefs.getInt("pref_subtitle_size", 2) == 6 ? getResources().getDimensionPixelSize(R.dimen.sub_size_big_big_big_big) : App.getInstance().prefs.getInt("pref_subtitle_size", 2) == 7 ? getResources().getDimensionPixelSize(R.dimen.sub_size_big_big_big_big_big) : getResources().getDimensionPixelSize(R.dimen.sub_size_normal));
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (App.getInstance().subtitles.size() > 0) {
            // Before any "none" entry exists, this is the first fetched subtitle's name. Once
            // "none" sits at position 0, it is that entry's name. The offset saved under that
            // name, in ms, is applied at once.
            subtitleKey = App.getInstance().subtitles.get(0).name;
            long subOffset = App.getInstance().prefs.getLong(subtitleKey, 0);
            player.setOffSet(subOffset);
        }
        try {

            // Any failure here leaves castSession null, so playback stays local.
            sessionManager = CastContext.getSharedInstance(this).getSessionManager();
            castSession = sessionManager.getCurrentCastSession();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A cast session already connected at start sends playback to the receiver. The screen
        // turns portrait, the local player is hidden and the cast button is shown.
        if (castSession != null) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            player.setVisibility(View.GONE);
            castButton.setVisibility(View.VISIBLE);

        }
        hideVolumeRunnable = new Runnable() {
            @Override
            public void run() {
                volumeControl.startAnimation(slideDownAnimation);
                volumeControl.setVisibility(View.GONE);
            }
        };

        MobileAds.initialize(this, getResources().getString(R.string.admob_app_id));
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getResources().getString(R.string.admob_intersticial_ad));
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                loadInterstitialAd();
            }
        });
        loadInterstitialAd();
        // adTimerElapsed turns true after App.bufferDuration ms, and onStop uses it to choose
        // between the two interstitials.
        adDelayRunnable = new Runnable() {
            @Override
            public void run() {
                adTimerElapsed = true;
            }
        };
        adDelayHandler = new Handler();
        adDelayHandler.postDelayed(adDelayRunnable, App.bufferDuration);
        if (!App.fastPlayerLaunch) {
            BribeTra.a("YOUR_BRIBETRA_APP_KEY");
            BribeTra.Interstitial.a(this);
        }
        // The interstitial is shown 4 s after start only when not casting, and only if it has
        // finished loading by then.
        if (!App.fastPlayerLaunch && castSession == null) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (interstitialAd.isLoaded()) {
                        Toast.makeText(getBaseContext(), getString(R.string.please_wait_ads_mess), Toast.LENGTH_SHORT).show();
                        interstitialAd.show();
                    }
                }
            }, 4000);
        }
        volumeSeekBar = (SeekBar) findViewById(R.id.seekbar_volume);
        volumeIcon = (ImageView) findViewById(R.id.volume_icon_image_view);
        volumeControl = (LinearLayout) findViewById(R.id.volume_control_player);
        slideDownAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_down);
        // This clears skipAutoNext 10 s after start, from which point a completion advances to the
        // next episode.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                skipAutoNext = false;
            }
        }, 10000);

        keyMapper = new KeyActionMapper();
        movie = (Movie) getIntent().getSerializableExtra("movie");
        subtitles = App.getInstance().subtitles;
        Subtitle subtitle = new Subtitle();
        subtitle.name = getString(R.string.none_label);
        subtitle.key = getString(R.string.none_label);
        if (!App.getInstance().hasNoneSubtitle(subtitles))
            subtitles.add(0, subtitle);
        episodeLoader = (LinearLayout) findViewById(R.id.loader_episode);
        loader = (ProgressBar) findViewById(R.id.loader);
        decorView = getWindow().getDecorView();
        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_FULLSCREEN);
        if (movie.isSeries()) {
            // Negative server indexes fall back to 0. The intent must carry servers_size lists
            // under the keys "server0", "server1" and so on, and an episode_index inside the
            // chosen list, or the lookup below throws. Titles read like "SOURCE 2 [10 Episodes]".
            serverIndex = getIntent().getIntExtra("server_default_index", 0);
            if (serverIndex < 0) {
                serverIndex = 0;
            }
            episodeIndex = getIntent().getIntExtra("episode_index", 0);
            servers = new ArrayList<>();
            int serversSize = getIntent().getIntExtra("servers_size", 0);
            for (int i = 0; i < serversSize; i++) {
                ArrayList<Episode> episodeList = getIntent().getParcelableArrayListExtra("server" + i);
                Season server = new Season();
                server.title = "SOURCE " + (i + 1) + " [" + episodeList.size() + " Episodes]";
                server.key = "";
                server.episodes = episodeList;
                try {
                    // A server with no episodes throws here and keeps its default serverId.
                    server.serverId = episodeList.get(0).serverId;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                servers.add(server);
            }
            currentEpisode = servers.get(serverIndex).episodes.get(episodeIndex);


        }

        try {
            player.setSubSize(App.getInstance().prefs.getInt("pref_subtitle_size", 2) == 2 ? getResources().getDimensionPixelSize(R.dimen.sub_size_normal) : App.getInstance().prefs.getInt("pref_subtitle_size", 2) == 1 ? getResources().getDimensionPixelSize(R.dimen.sub_size_small) : App.getInstance().prefs.getInt("pref_subtitle_size", 2) == 3 ? getResources().getDimensionPixelSize(R.dimen.sub_size_big) : App.getInstance().prefs.getInt("pref_subtitle_size", 2) == 4 ? getResources().getDimensionPixelSize(R.dimen.sub_size_big_big) : App.getInstance().prefs.getInt("pref_subtitle_size", 2) == 5 ? getResources().getDimensionPixelSize(R.dimen.sub_size_big_big_big) : App.getInstance().prefs.getInt("pref_subtitle_size", 2) == 6 ? getResources().getDimensionPixelSize(R.dimen.sub_size_big_big_big_big) : App.getInstance().prefs.getInt("pref_subtitle_size", 2) == 7 ? getResources().getDimensionPixelSize(R.dimen.sub_size_big_big_big_big_big) : getResources().getDimensionPixelSize(R.dimen.sub_size_normal));
            player.setSubColor(App.getInstance().prefs.getInt("prefs_sub_color_res55", R.color.md_white_1));
        } catch (Exception e) {
            e.printStackTrace();
        }
        player.setHideControlsDuration(App.maxRetries2);
        player.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                player.showControls();
            }
        });

        if (movie.isSeries())
            player.getToolbar().inflateMenu(R.menu.menu_player_captions_cafe);
        else
            player.getToolbar().inflateMenu(R.menu.player_menu_xmov_captions);
        try {
            CastButtonFactory.setUpMediaRouteButton(getApplicationContext(), player.getToolbar().getMenu(), R.id.media_route_menu_item);
        } catch (Exception e) {
            e.printStackTrace();
        }
        player.getToolbar().setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {

                if (item.getItemId() == R.id.action_close) {
                    AlertDialog alertDialog = new AlertDialog.Builder(PlayerActivitySeriesSolarST.this).create();
                    alertDialog.setTitle(getString(R.string.exit_label));
                    alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                        }
                    });
                    alertDialog.setMessage(getString(R.string.stop_playback_exit_mess));
                    alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.yes_label), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                player.stop();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            finish();
                        }
                    });
                    alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, getString(R.string.no_label), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    try {
                        alertDialog.show();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (item.getItemId() == R.id.action_scale) {
                    player.cycleScaleType();
                } else if (item.getItemId() == R.id.action_episodes) {
                    SeriesEpisodesBottomSheet episodeListDialog = new SeriesEpisodesBottomSheet();
                    episodeListDialog.setData(servers, serverIndex, episodeIndex, PlayerActivitySeriesSolarST.this);
                    episodeListDialog.show(getSupportFragmentManager(), episodeListDialog.getTag());
                } else if (item.getItemId() == R.id.action_captions_reload) {
                    reloadCaptions();
                } else if (item.getItemId() == R.id.action_quality) {
                    if (sources != null && sources.size() > 0) {
                        showQualityDialog();
                    }
                }

                if (item.getItemId() == R.id.action_download) {
                    if (sources.size() > 0) {
                        showDownloadDialog();
                    }
                } else if (item.getItemId() == R.id.action_captions) {
                    showSubtitleDialog();
                }

                if (item.getItemId() == R.id.action_download) {
                    if (sourceUrl != null && sourceUrl.length() >= 10) {
                        App.getInstance().downloadMovie(PlayerActivitySeriesSolarST.this, Uri.parse(sourceUrl), getIntent().getStringExtra("title"), getIntent().getStringExtra("img_url"));

                    }
                }
                return false;
            }
        });
        player.setHideControlsOnPlay(true);
        try {
            player.getToolbar().setTitle(URLDecoder.decode(getIntent().getStringExtra("title")));
        } catch (Exception e) {
            e.printStackTrace();
        }
        // With the external-player preference on, the built-in player stays hidden, and found
        // streams go to App.playInExternalPlayer.
        if (App.getInstance().prefs.getBoolean("change_player", false)) {
            player.setVisibility(View.GONE);
        }
        player.setCallback(this);
        player.setWindow(getWindow());

        webView = (XWalkView) findViewById(R.id.webview);

        url = getIntent().getStringExtra("url");
        sourceIndex = getIntent().getIntExtra("index", 0);
        EventBus.getDefault().register(this);

        loadWebPage(url);
        try {
            if (player.isPlaying()) {
                // The sync hint appears once, 60 s after creation. It needs player.isPlaying() to be true
                // at creation, captions on, and at least one subtitle. "Got it" records
                // subtitle_info_done so it never appears again.
                if (!App.getInstance().prefs.getBoolean("subtitle_info_done", false) && App.getInstance().prefs.getBoolean("captions", true)) {
                    if (App.getInstance().subtitles.size() > 0) {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                AlertDialog alertDialog = new AlertDialog.Builder(PlayerActivitySeriesSolarST.this).create();
                                alertDialog.setTitle(getString(R.string.sub_not_Sync_label));
                                alertDialog.setCancelable(false);
                                alertDialog.setIcon(R.drawable.ic_action_closed_caption);
                                alertDialog.setMessage(getString(R.string.pick_another_sub_mess));
                                alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.got_it), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        App.getInstance().prefs.edit().putBoolean("subtitle_info_done", true).apply();
                                    }
                                });
                                try {
                                    alertDialog.show();
                                } catch (Exception e) {
                                    try {
                                        e.printStackTrace();
                                    } catch (Exception e1) {
                                        e1.printStackTrace();
                                    }
                                }
                            }
                        }, 60000);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A film keeps its title.
        if (!movie.isSeries())
            return;
        try {
            // This gives "Title Season 2 - Pilot". If the episode lookup fails, the fallback for
            // index 2 reads "Title - Season 2 - Episode 3".
            String episodeName = servers.get(serverIndex).episodes.get(episodeIndex).title;
            player.getToolbar().setTitle(movie.getTitle() + " Season " + movie.season + " - " + episodeName);
        } catch (Exception e) {
            e.printStackTrace();
            player.getToolbar().setTitle(movie.getTitle() + " - Season " + movie.season + " - Episode " + (episodeIndex + 1));
        }
    }

    boolean adTimerElapsed = false;
    boolean skipSeekOnResume = false;
    int duration = -1;
    String url;
    ArrayList<Subtitle> subtitles;
    boolean ignoreNextPrepare = false;
    boolean showLoaderOnBuffer = false;
    boolean ads_shown = false;
    boolean directPlayback = true;
    boolean playbackError = false;
    int failedSourceCount = 0;
    boolean sourceLoaded = false;
    int sourceIndex = 0;


    /**
     * The evaluateJavascript scrapes need JavaScript; file-URL access stays off. The source list
     * is emptied before a series' episode pages, or a film's page in url, load.
     */
    void loadWebPage(String url) {
        webView.getSettings().setAllowFileAccessFromFileURLs(false);
        webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(false);
        webView.setResourceClient(new PlayerWebClient(webView));
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);

        sources.clear();
        if (movie.isSeries())
            loadEpisodeSources();
        else
            webView.loadUrl(url);
    }

    @Override
    public void onStarted(BetterVideoPlayer player) {
        player.hideControls();
        // ignoreNextPrepare is set just before the pause calls in onKeyUp. The next onStarted
        // returns here without touching seeks, loaders or the title.
        if (ignoreNextPrepare) {
            ignoreNextPrepare = false;
            return;
        }
        sourceLoaded = true;
        loader.setVisibility(View.GONE);
        episodeLoader.setVisibility(View.GONE);

        if (movie.isSeries()) {


            // pendingSeek carries the position saved by the quality dialog, so the new source
            // continues where the old one stopped. skipSeekOnResume, set in onPaused, suppresses
            // this seek.
            if (pendingSeek && !skipSeekOnResume) {

                player.seekTo(seekPosition);
                pendingSeek = false;
            }
            try {
                String episodeName = servers.get(serverIndex).episodes.get(episodeIndex).title;
                player.getToolbar().setTitle(movie.getTitle() + " Season " + movie.season + " - " + episodeName);
            } catch (Exception e) {
                e.printStackTrace();
                player.getToolbar().setTitle(movie.getTitle() + " - Season " + movie.season + " - Episode " + (episodeIndex + 1));
            }
        } else {

            if (pendingSeek && !skipSeekOnResume) {

                player.seekTo(seekPosition);
                pendingSeek = false;
            }

            String movieUrl = getIntent().getStringExtra("movie_url");
            // The resume point is written under the movie_url extra in onPaused and on exit.
            // Playback restarts 5 s earlier, so a saved 125000 ms seeks to 120000. Keys of 10
            // characters or fewer are never read or written.
            if (movieUrl != null && movieUrl.length() > 10 && !skipSeekOnResume) {
                int resumePosition = App.getInstance().prefs.getInt(movieUrl, -1);
                if (resumePosition > -1) {
                    resumePosition -= 5000;
                    player.seekTo(resumePosition);
                }
            }
            // Clearing this here limits the skip to the first start after a pause, in this branch.
            skipSeekOnResume = false;

            try {
                duration = player.getDuration();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    @Override
    public void onPaused(BetterVideoPlayer player) {

        // This makes the next onStarted skip pendingSeek and, for movies, the saved-position seek.
        skipSeekOnResume = true;
        String movieUrl = getIntent().getStringExtra("movie_url");
        if (movieUrl != null && movieUrl.length() > 10) {
            App.getInstance().prefs.edit().putInt(movieUrl, player.getCurrentPosition()).apply();

        }
        player.pause();
        try {
            if (hideControlsRunnable != null)
                hideHandler.removeCallbacks(hideControlsRunnable);
        } catch (Exception e) {
            e.printStackTrace();
        }


        // 15 s after a pause, an interstitial that has already loaded is shown only if player.isPlaying()
        // is still false by then.
        if (!App.fastPlayerLaunch)
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (interstitialAd.isLoaded() && !player.isPlaying()) {

                        interstitialAd.show();

                    }
                }
            }, 15000);
    }

    @Override
    public void onPreparing(BetterVideoPlayer player) {
        if (showLoaderOnBuffer) {
            loader.setVisibility(View.VISIBLE);
        }

    }

    /**
     * The saved volume is applied on every prepare, so the level set with the volume keys carries
     * over to new sources and episodes.
     */
    @Override
    public void onPrepared(BetterVideoPlayer player) {

        loader.setVisibility(View.GONE);
        playbackError = false;
        episodeLoader.setVisibility(View.GONE);

        Log.i("PLAYER_PREPARING", "Prepared");
        float savedVolume = App.getInstance().prefs.getFloat("volume", 1);
        player.setVolume(savedVolume, savedVolume);
        player.start();

    }

    @Override
    public void onBuffering(int current) {

    }

    @Override
    public void onError(BetterVideoPlayer player, Exception e) {
        try {
            player.reset();
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        try {
            loader.setVisibility(View.GONE);
            playbackError = true;

            // Each failure moves to the next source and wraps to 0 after the last one. With 3
            // sources and sourceIndex 2, the retry uses index 0. failedSourceCount is reset only
            // by playEpisode and showQualityDialog, so after as many failures as there are
            // sources, retries stop here. With an empty list nothing is retried at all.
            if (sources.size() > 0) {
                failedSourceCount++;
                sourceIndex++;
                if (sourceIndex >= sources.size()) {
                    sourceIndex = 0;
                }
                if (failedSourceCount >= sources.size()) //all sources playback failed
                {
                    // The failure message appears only after an EPISODE_FAILED event has set
                    // showSourceFailure. playEpisode clears that flag for each new episode.
                    if (showSourceFailure) {
                        Snackbar snackbar = Snackbar.make(findViewById(R.id.player), getString(R.string.player_faild_load_movie_switch_source_mess), Snackbar.LENGTH_LONG);
                        loader.setVisibility(View.GONE);
                        snackbar.show();

                    }
                    return;
                }
                Toast.makeText(getBaseContext(), getString(R.string.trying_next_source_label), Toast.LENGTH_SHORT).show();
                // The retry runs 500 ms later. A supported host that is already resolved, or whose
                // URL App.isPlayableUrl accepts, is played directly. An unresolved supported host
                // is reopened in the web view so it can be scraped again. Any other host goes
                // straight to the player with directPlayback cleared.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        {
                            try {

                                if (App.getInstance().isSupportedHost(sources.get(sourceIndex).url)) {

                                    if (sources.get(sourceIndex).resolved || (App.getInstance().isPlayableUrl(sources.get(sourceIndex).url))) {

                                        player.reset();
                                        player.setSource(Uri.parse(sources.get(sourceIndex).url));
                                    } else {
                                        loader.setVisibility(View.VISIBLE);
                                        webView.loadUrl(sources.get(sourceIndex).url);

                                    }
                                } else {
                                    directPlayback = false;
                                    player.reset();
                                    player.setSource(Uri.parse(sources.get(sourceIndex).url));
                                }
                            } catch (Exception e1) {
                                e1.printStackTrace();
                            }
                        }
                    }
                }, 500);


            }


        } catch (Exception e1) {
            e.printStackTrace();
            if (showSourceFailure)
                Toast.makeText(getBaseContext(), getString(R.string.player_faild_load_movie_switch_source_mess), Toast.LENGTH_LONG).show();
        }
    }

    boolean skipAutoNext = true;
    boolean episodeChanging = false;
    boolean qualityChanging = false;
    @Override
    public void onCompletion(BetterVideoPlayer player) {
        player.hideControls();
        // A completion that follows onError is swallowed so a failed source does not jump to the
        // next episode. onPrepared also clears the flag.
        if (playbackError) {
            playbackError = false;
            return;
        }
        if (movie.isSeries()) {
            // skipAutoNext starts true and is cleared 10 s after onCreate or by playEpisode. A
            // completion reported before either does not advance; it only clears the flag.
            if (skipAutoNext) {
                skipAutoNext = false;
                return;
            }
            // Past the server's last episode the index still increments, but nothing plays.
            episodeIndex = episodeIndex + 1;
            if (episodeIndex < servers.get(serverIndex).episodes.size())
                playEpisode(episodeIndex, serverIndex);
        }
    }

    @Override
    public void onControlsVisibilityChanged(BetterVideoPlayer player, boolean isShowing) {


        if (!isShowing)
            return;
        // Each time the controls are shown, a 5 s timer restarts that posts HIDE on the EventBus.
        // onMessageEvent(RESULT_EVENT_PLAYER_CTIVITY) receives it on the main thread.
        if (hideControlsRunnable != null)
            hideHandler.removeCallbacks(hideControlsRunnable);
        hideControlsRunnable = new Runnable() {
            public void run() {
                EventBus.getDefault().post(PlayerActivity.RESULT_EVENT_PLAYER_CTIVITY.HIDE);
            }
        };
        hideHandler.postDelayed(hideControlsRunnable, 5000);

    }


    String captionsUrl = "";

    public enum RESULT_PLAYER_EVENT_XMOVIES {
        SUCCESS, ERROR
    }

    boolean showSourceFailure = false;

    /**
     * SUCCESS sends the web view to R.string.foo_lnk, and both outcomes hide the loader.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(RESULT_PLAYER_EVENT_XMOVIES event) {
        if (event == RESULT_PLAYER_EVENT_XMOVIES.ERROR) {
            try {
                Snackbar.make(findViewById(R.id.activity_web_player), getString(R.string.not_avail_change_server_mess), Snackbar.LENGTH_LONG).show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (event == RESULT_PLAYER_EVENT_XMOVIES.SUCCESS) {
            if (webView != null) {
                webView.loadUrl(getString(R.string.foo_lnk));

            }
        }
        loader.setVisibility(View.GONE);
    }

    @Override
    public void onBackPressed() {

        // When player.isControlsShown() is true, back only calls player.hideControls(); otherwise an exit confirmation is
        // shown.
        if (player.isControlsShown()) {
            player.hideControls();
        } else {

            player.showControls();
            AlertDialog alertDialog = new AlertDialog.Builder(this).create();
            alertDialog.setTitle(getString(R.string.exit_label));
            alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                }
            });
            alertDialog.setMessage(getString(R.string.stop_playback_exit_mess));
            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.yes_label), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    player.stop();
                    // For movies, the position and the duration are stored under movie_url and
                    // movie_url + "progress". The duration is read now if onStarted never recorded
                    // it and it is still -1.
                    if (!movie.isSeries()) {
                        String movieUrl = getIntent().getStringExtra("movie_url");
                        if (movieUrl != null && movieUrl.length() > 10) {
                            App.getInstance().prefs.edit().putInt(movieUrl, player.getCurrentPosition()).apply();
                            if (duration == -1) {
                                try {
                                    duration = player.getDuration();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            App.getInstance().prefs.edit().putInt(movieUrl + "progress", duration).apply();
                        }
                    }
                    PlayerActivitySeriesSolarST.super.onBackPressed();
                }
            });
            alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, getString(R.string.no_label), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            try {
                alertDialog.show();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }
    }


    @Subscribe(threadMode = ThreadMode.MAIN)

    public void onMessageEvent(PlayerActivity.RESULT_EVENT_PLAYER_CTIVITY event) {
        if (player.isControlsShown()) {
            player.hideControls();
        }
    }


    String sourceUrl = "";

    /**
     * Picks a playable source out of a page's #player markup. The first supported-host iframe
     * whose src is longer than 10 characters wins and ends the scan; failing that, the first video
     * element is used. It is synchronized on the activity, like loadServerList.
     */
    synchronized void scanPlayerHtml(String html) {
        Document frameDoc = Jsoup.parse(html);
        Elements iframeElements = frameDoc.select("iframe");
        if (iframeElements.size() > 0) {
            for (Element iframe :
                    iframeElements) {
                String iframeSrc = iframe.attr("src");
                if (App.getInstance().isSupportedHost(iframeSrc)) {
                    if (iframeSrc.startsWith("//")) {
                        iframeSrc = "http:" + iframeSrc;
                    }
                    if (iframeSrc.length() > 10) {
                        VideoSource iframeSource = new VideoSource();
                        iframeSource.label = App.getInstance().buildQualityLabel(iframeSrc);
                        iframeSource.url = iframeSrc;
                        if (!sources.contains(iframeSource))
                            sources.add(iframeSource);
                        String playerLink = iframeSrc;
                        // Until a source is chosen, the iframe page is opened so it can be scraped
                        // further. After that, the web view goes to App.androidPlayerAdId instead.
                        if (!sourceSelected) {
                            webView.loadUrl(playerLink);
                        } else {
                            webView.loadUrl(App.androidPlayerAdId);
                        }
                        return;
                    }
                }
            }

        }
        Elements videoElements = frameDoc.select("video");
        if (videoElements.size() > 0) {
            Element srcElement = videoElements.get(0);
            String srcValue = srcElement.attr("src");
            srcValue = URLDecoder.decode(srcValue);
            if (srcValue.startsWith("//")) {
                srcValue = "http:" + srcValue;
            }
            // The check for "http" also rejects relative and data paths that are longer than 10
            // characters.
            if (srcValue != null && srcValue.length() > 10 && srcValue.contains("http")) {
                VideoSource source = new VideoSource();
                source.label = App.getInstance().buildQualityLabel(srcValue);
                source.url = srcValue.replace("\\","");
                if (!sources.contains(source))
                    sources.add(source);
                // This plays only if nothing is selected and the player has no source yet, so a
                // later page cannot replace a running stream.
                if (!sourceSelected && player.getSource() == null) {
                    sourceSelected = true;
                    if (castSession != null) {
                        if (!App.videoSources.contains(source))
                            App.videoSources.add(source);
                        player.setVisibility(View.GONE);
                        castVideo(srcValue);
                    } else {
                        if (App.getInstance().prefs.getBoolean("change_player", false)) {
                            pendingUrls.clear();
                            App.getInstance().playInExternalPlayer(this, source.url);
                            return;
                        }
                        player.reset();
                        player.setSource(Uri.parse(srcValue));
                        // The entry at sourceIndex takes the resolved URL. If that index is out of
                        // range, the catch appends a new entry instead.
                        if (sources.size() > 0) {
                            try {
                                sources.get(sourceIndex).url = srcValue;
                                sources.get(sourceIndex).label = App.getInstance().buildQualityLabel(srcValue);
                                sources.get(sourceIndex).resolved = true;
                            } catch (Exception e) {
                                e.printStackTrace();
                                VideoSource source1 = new VideoSource();
                                source1.label = App.getInstance().buildQualityLabel(srcValue);
                                source1.url = srcValue;
                                sources.add(source1);
                            }

                        } else {
                            VideoSource source1 = new VideoSource();
                            source1.label = App.getInstance().buildQualityLabel(srcValue);
                            source1.url = srcValue;
                            sources.add(source1);
                        }
                    }
                }
                webView.loadUrl(App.androidPlayerAdId);
                return;
            }

        }
        if (sources.size() > 0) {
            this.loader.setVisibility(View.GONE);
            episodeLoader.setVisibility(View.GONE);
        }
    }


    ArrayList<String> pendingUrls = new ArrayList<>();
    ArrayList<String> triedUrls = new ArrayList<>();
    boolean sourceSelected = false;
    boolean pageScanned = false;
    boolean pageScanDone = false;
    synchronized void loadServerList() {

        // A non-empty queue means the list was already read for this episode. The callback checks
        // again because the result arrives asynchronously.
        if (pendingUrls.size() > 0)
            return;

        webView.evaluateJavascript("(function(){var el = document.getElementById('serverFFHQs'); var xml = el.innerHTML; return xml;})()", new ValueCallback() {
            @Override
            public void onReceiveValue(Object value) {
                handleValue((String) value);
            }

            public void handleValue(String val) {
                pageScanned = true;

                // Results shorter than 100 characters are ignored, but pageScanned is still set.
                if (val == null || val.length() < 100)
                    return;
                if (pendingUrls.size() > 0)
                    return;
                String unescaped = "";
                try {
                    // The value arrives quoted and escaped. unescapeJava restores the HTML before
                    // Jsoup parses it.
                    unescaped = StringEscapeUtils.unescapeJava(val);
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }
                Document doc = Jsoup.parse(unescaped);
                Elements servers = doc.getElementsByAttribute("data-type");
                for (Element element :
                        servers) {

                    String dataId = element.attr("data-id");
                    // Entries whose data-id is "28" are never queued.
                    if (dataId != null && dataId.equals("28"))
                        continue;
                    try {
                        Element link = element.select("A").first();
                        String href = link.attr("href");
                        // The href is site-relative, so it is made absolute with the fixed origin.
                        href = "https://solarmoviex.to" + href;
                        pendingUrls.add(href);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if (pendingUrls.size() > 0) {
                    // The list is reversed so the last listed server is tried first.
                    Collections.reverse(pendingUrls);
                    webView.loadUrl(App.androidPlayerAdId);
                    // pageScanDone stops onDocumentLoadedInFrame from reading the list again for
                    // this episode. playEpisode resets it.
                    pageScanDone = true;
                }

            }
        });
    }

    @Override
    protected void onResume() {

        try {
            // The current session is read again and the listener registered on every resume.
            castSession = sessionManager.getCurrentCastSession();
            sessionManager.addSessionManagerListener(sessionListener);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onResume();
    }

    @Override
    protected void onPause() {
        try {
            sessionManager.removeSessionManagerListener(sessionListener);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    void castVideo(String videoUrl) {

        App.getInstance().castVideo(this, videoUrl, 0);
    }

    class PlayerWebClient extends XWalkResourceClient {

        public PlayerWebClient(XWalkView view) {
            super(view);
        }

        @Override
        public void onLoadStarted(XWalkView view, String url) {
            super.onLoadStarted(view, url);
        }

        @Override
        public void onDocumentLoadedInFrame(XWalkView view, long frameId) {
            super.onDocumentLoadedInFrame(view, frameId);
            if (webView == null)
                return;

            webView.evaluateJavascript("(function(){var el = document.getElementById('player'); var xml = el.innerHTML; return xml;})()", new ValueCallback() {
                @Override
                public void onReceiveValue(Object value) {
                    handleValue((String) value);
                }

                public void handleValue(String val) {

                    if (val == null || val.length() < 100)
                        return;

                    String unescaped = "";
                    try {
                        unescaped = StringEscapeUtils.unescapeJava(val);
                    } catch (Exception e) {
                        e.printStackTrace();
                        return;
                    }
                    scanPlayerHtml(unescaped);
                }
            });
            // Every frame load scrapes #player, but the server list is only read until one scan
            // has filled the queue.
            if (pendingUrls.size() == 0 && !pageScanDone) {
                loadServerList();
            }
        }

        @Override
        public void onLoadFinished(XWalkView view, String url) {
            super.onLoadFinished(view, url);

            // A finished URL containing "foo." only advances the queue. The head URL is loaded and
            // removed unless triedUrls already holds it, so this path never loads the same URL
            // twice in one episode.
            if (url.contains("foo.")) {
                if (pendingUrls.size() > 0)
                    try {
                        if (!triedUrls.contains(pendingUrls.get(0))) {
                            webView.loadUrl(pendingUrls.get(0));
                            triedUrls.add(pendingUrls.get(0));
                            pendingUrls.remove(0);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                return;
            }
            if (url.contains("openload.") || url.contains("oload.")) {
                webView.evaluateJavascript("(function(){var el = document.getElementById('" + App.defaultServer + "'); var xml = el.innerHTML; return xml;})()", new ValueCallback() {
                    @Override
                    public void onReceiveValue(Object value) {
                        handleValue((String) value);
                    }

                    public void handleValue(String val) {

                        if (val == null || val.length() < 6)
                            return;
                        // A value longer than 5 characters with no spaces is taken as a stream id
                        // and appended to the fixed stream URL. The surrounding quotes are
                        // stripped after the join.
                        if (!val.contains(" ") && val.length() > 5) {
                            String source = "https://openload.co/stream/" + val;
                            source = source.replace("\"", "");
                            // Only the first stream resolved for an episode reaches the player;
                            // later ones are just listed. sourceSelected is reset by playEpisode.
                            if (!sourceSelected && player.getSource() == null) {
                                sourceSelected = true;
                                if (castSession != null) {
                                    VideoSource videoSource = new VideoSource();
                                    videoSource.label = App.getInstance().buildQualityLabel(source);
                                    if (!App.videoSources.contains(videoSource))
                                        App.videoSources.add(videoSource);
                                    player.setVisibility(View.GONE);
                                    castVideo(source);

                                } else {
                                    // With the external-player preference on, the queue is emptied
                                    // so no more pages are scraped for this episode, and the URL
                                    // is handed off instead.
                                    if (App.getInstance().prefs.getBoolean("change_player", false)) {
                                        pendingUrls.clear();
                                        App.getInstance().playInExternalPlayer(PlayerActivitySeriesSolarST.this, source);
                                        return;
                                    }
                                    player.reset();
                                    player.setSource(Uri.parse(source));
                                    if (sources.size() > 0) {
                                        // The entry at sourceIndex is overwritten with the
                                        // resolved stream and marked resolved. Later retries and
                                        // quality switches then play it without scraping again.
                                        sources.get(sourceIndex).url = source;
                                        sources.get(sourceIndex).label = App.getInstance().buildQualityLabel(source);
                                        sources.get(sourceIndex).resolved = true;
                                    } else {
                                        VideoSource videoSource = new VideoSource();
                                        videoSource.label = App.getInstance().buildQualityLabel(source);
                                        videoSource.url = source;
                                        sources.add(videoSource);
                                    }
                                }
                            } else {
                                VideoSource videoSource = new VideoSource();
                                videoSource.label = App.getInstance().buildQualityLabel(source);
                                videoSource.url = source;
                                if (!sources.contains(videoSource))
                                    sources.add(videoSource);
                            }
                        }
                        if (pendingUrls.size() > 0) {
                            webView.loadUrl(pendingUrls.get(0));
                            pendingUrls.remove(0);
                        } else {
                            // With nothing queued, the web view moves to App.androidPlayerAdId 5 s
                            // later, unless the finished URL contains "foo.".
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (!url.contains("foo.")) {
                                        webView.loadUrl(App.androidPlayerAdId);
                                    }
                                }
                            }, 5000);
                        }

                    }
                });
                return;
            }

            // Other pages are read 5 s after loading finishes, so markup that page scripts add
            // within that time is included.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    webView.evaluateJavascript("(function(){var el = document.getElementById('player'); var xml = el.innerHTML; return xml;})()", new ValueCallback() {
                        @Override
                        public void onReceiveValue(Object value) {
                            handleValue((String) value);
                        }

                        public void handleValue(String val) {
                            if (val == null || val.length() < 100)
                                return;
                            String unescaped = "";
                            try {
                                unescaped = StringEscapeUtils.unescapeJava(val);
                            } catch (Exception e) {

                                e.printStackTrace();
                                return;
                            }
                            Document doc = Jsoup.parse(unescaped);
                            Elements iframeElements = doc.select("video");
                            String videoUrl = null;

                            if (iframeElements.size() > 0) {
                                videoUrl = iframeElements.get(0).attr("src");
                                videoUrl = URLDecoder.decode(videoUrl);
                                if (videoUrl != null && videoUrl.length() > 10 && videoUrl.contains("http")) {
                                    sourceLoaded = true;
                                }
                                if (videoUrl != null && videoUrl.length() > 10) {
                                    VideoSource source = new VideoSource();
                                    source.url = videoUrl;
                                    // The label comes only from a marker in the URL. =m18 is
                                    // labelled 360p, =m22 720p and =m37 1080p, and any other video
                                    // URL is also labelled 720p.
                                    if (videoUrl.contains("=m18")) {
                                        source.label = "360p";
                                        if (!sources.contains(source))
                                            sources.add(source);
                                    } else if (videoUrl.contains("=m22")) {
                                        source.label = "720p";
                                        if (!sources.contains(source))
                                            sources.add(source);
                                        // A =m22 link also yields a 360p entry by swapping the
                                        // marker, so ...=m22 becomes ...=m18. The derived entry is
                                        // only listed; nothing checks that it exists.
                                        VideoSource source22 = new VideoSource();
                                        source22.label = "360p";
                                        source22.url = videoUrl.replace("=m22", "=m18");
                                        if (!sources.contains(source22))
                                            sources.add(source22);
                                    } else if (videoUrl.contains("=m37")) {
                                        source.label = "1080p";
                                        if (!sources.contains(source))
                                            sources.add(source);
                                        // A =m37 link yields both lower variants, so one scraped
                                        // URL can add three entries: 1080p, then 720p, then 360p.
                                        VideoSource source22 = new VideoSource();
                                        source22.label = "720p";
                                        source22.url = videoUrl.replace("=m37", "=m22");
                                        if (!sources.contains(source22))
                                            sources.add(source22);
                                        VideoSource source18 = new VideoSource();
                                        source18.label = "360p";
                                        source18.url = videoUrl.replace("=m37", "=m18");
                                        if (!sources.contains(source18))
                                            sources.add(source18);
                                    } else {
                                        source.label = "720p";
                                        if (!sources.contains(source))
                                            sources.add(source);
                                    }
                                } else {
                                    videoUrl = null;
                                }

                            }

                            // An iframe found in the player is opened in the web view, and its
                            // page runs through these same callbacks. The listed copy has
                            // backslashes removed and "//" turned into http:, but the raw src is
                            // what gets loaded.
                            iframeElements = doc.select("iframe");
                            if (iframeElements.size() > 0) {
                                Element iframe = iframeElements.get(0);
                                String iframeSrc = iframe.attr("src");
                                VideoSource source = new VideoSource();
                                source.label = App.getInstance().buildQualityLabel(iframeSrc);
                                source.url = iframeSrc.replace("\\", "");
                                if (source.url.startsWith("//")) {
                                    source.url = "http:" + source.url;
                                }
                                if (!sources.contains(source))
                                    sources.add(source);
                                String playerLink = iframeSrc;
                                webView.loadUrl(playerLink);
                            } else {
                                // Without an iframe, a found video URL is played if nothing is
                                // selected yet; otherwise it is only listed.
                                if (sources.size() > 0 && videoUrl != null && videoUrl.length() > 2) {
                                    if (!sourceSelected && player.getSource() == null) {
                                        sourceSelected = true;
                                        if (castSession != null) {
                                            VideoSource videoSource = new VideoSource();
                                            videoSource.label = App.getInstance().buildQualityLabel(videoUrl);
                                            videoSource.url = videoUrl;
                                            if (!App.videoSources.contains(videoSource))
                                                App.videoSources.add(videoSource);
                                            castVideo(videoUrl);

                                        } else if (App.getInstance().prefs.getBoolean("change_player", false)) {
                                            pendingUrls.clear();
                                            App.getInstance().playInExternalPlayer(PlayerActivitySeriesSolarST.this, videoUrl);
                                        } else {
                                            // sourceIndex is reset to 0 so retries and the quality
                                            // dialog start from the first listed entry.
                                            sourceIndex = 0;
                                            player.reset();
                                            player.setSource(Uri.parse(videoUrl));
                                        }
                                    } else {

                                        VideoSource videoSource = new VideoSource();
                                        videoSource.label = App.getInstance().buildQualityLabel(videoUrl);
                                        videoSource.url = videoUrl;
                                        if (!sources.contains(videoSource))
                                            sources.add(videoSource);
                                    }
                                }
                                if (pendingUrls.size() > 0) {
                                    webView.loadUrl(pendingUrls.get(0));
                                    pendingUrls.remove(0);

                                } else {

                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (!url.contains("foo.")) {
                                                webView.loadUrl(App.androidPlayerAdId);
                                            }
                                        }
                                    }, 5000);
                                }
                            }

                        }
                    });
                }
            }, 5000);


        }

    }

    @Override
    protected void onStop() {
        try {
            App.getInstance().doNothing();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // With ads on, the BribeTra interstitial is used once adTimerElapsed is true. Before that,
        // the AdMob one is shown if it has loaded.
        if (!App.fastPlayerLaunch && adTimerElapsed) {
            try {
                if (BribeTra.Interstitial.c(this))
                    BribeTra.Interstitial.b(this);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (!App.fastPlayerLaunch) {
            if (interstitialAd.isLoaded())
                interstitialAd.show();
        } else {
            try {
                hideHandler.removeCallbacks(adDelayRunnable);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        super.onStop();
    }

    boolean showSubs = false;

    /**
     * Switches to episode index on server serverId; index must exist on that server. All
     * per-episode scraping state is reset before loadEpisodeSources because the web view callbacks
     * read it. index + 1 is the 1-based episode number sent to subtitle search and check-in.
     */
    public void playEpisode(int index, int serverId) {
        showSourceFailure = false;
        player.reset();

        App.getInstance().setWatchingEpisode(movie, "" + (index + 1));
        triedUrls.clear();
        pageScanDone = false;
        failedSourceCount = 0;
        pageScanned = false;
        sourceSelected = false;
        captionsUrl = "";
        showSubs = false;
        // 300 ms after the switch starts, player.hideControls() is called.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                player.hideControls();
            }
        }, 300);
        if (App.getInstance().prefs.getBoolean("captions", true)) {
            if (movie.isSeries()) {
                if (movie.getImdbId() != null && movie.getImdbId().length() > 3) {
                    App.getInstance().searchEpisodeSubtitles(movie.getImdbId(), movie.getSeasonNumber(), "" + (index + 1), movie.getTitle());
                } else {
                    App.getInstance().searchEpisodeSubtitles(movie.getId(), movie.getSeasonNumber(), "" + (index + 1), movie.getTitle());
                }
            }
        }
        sourceLoaded = false;
        skipAutoNext = false;
        episodeLoader.setVisibility(View.VISIBLE);
        episodeChanging = true;
        episodeIndex = index;
        serverIndex = serverId;
        currentEpisode = servers.get(serverIndex).episodes.get(episodeIndex);

        sources.clear();
        pendingUrls.clear();
        sourceIndex = 0;
        loadEpisodeSources();

        App.getInstance().prefs.edit().putString(movie.getUrl() + "episode", servers.get(serverIndex).episodes.get(episodeIndex).title).apply();
        try {
            App.getInstance().checkInOnPlay((Movie) getIntent().getSerializableExtra("movie"), (index + 1));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sources are listed by quality label in list order, and labels can repeat. Picking the
     * current entry only closes the dialog.
     */
    void showQualityDialog() {
        failedSourceCount = 0;
        CharSequence[] qualities = new CharSequence[sources.size()];
        for (int x = 0; x < sources.size(); x++) {
            qualities[x] = sources.get(x).label;
        }
        final AlertDialog.Builder builder = new AlertDialog.Builder(PlayerActivitySeriesSolarST.this);
        builder.setTitle(getString(R.string.select_resolution_label));
        builder.setSingleChoiceItems(qualities, sourceIndex, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, final int which) {
                if (sourceIndex == which) {
                    dialog.dismiss();
                    return;
                }

                dialog.dismiss();

                qualityChanging = true;
                // The position is saved so onStarted can seek the new source to it.
                seekPosition = player.getCurrentPosition();
                pendingSeek = true;
                sourceIndex = which;
                String videolink = URLDecoder.decode(sources.get(which).url);
                if (videolink.trim().startsWith("//")) {
                    videolink = "http:" + videolink;

                }
                // While App.getInstance().isLoading is true, captions are attached again from the
                // local proxy's /sub path.
                if (App.getInstance().isLoading) {

                    WifiManager wim = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
                    int ip = wim.getConnectionInfo().getIpAddress();

                    String ipString = String.format(
                            "http://%d.%d.%d.%d:" + App.proxyPort,
                            (ip & 0xff),
                            (ip >> 8 & 0xff),
                            (ip >> 16 & 0xff),
                            (ip >> 24 & 0xff)) + "/sub";

                    try {
                        player.addSubtitle(Uri.parse(ipString), CaptionsView.CMime.SUBRIP, "");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                Uri uri = null;
                try {
                    uri = Uri.parse(videolink);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (uri != null && videolink != null && videolink.contains("http")) {
                    try {
                        if (App.getInstance().isSupportedHost(videolink)) {

                            // Resolved or directly playable URLs play at once. Otherwise the page
                            // is reopened in the web view to be scraped, and the scrape callbacks
                            // take over.
                            if (sources.get(sourceIndex).resolved || (App.getInstance().isPlayableUrl(videolink))) {

                                player.reset();
                                player.setSource(Uri.parse(sources.get(sourceIndex).url));
                                return;
                            } else {
                                loader.setVisibility(View.VISIBLE);
                                webView.loadUrl(videolink);

                            }
                        } else {
                            player.reset();
                            player.setSource(uri);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
                dialog.dismiss();


            }
        });
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
            }
        });

        builder.show();
    }

    void loadEpisodeSources() {
        loader.setVisibility(View.VISIBLE);
        pendingUrls.clear();
        String openLoad = null;
        for (Season server :
                servers) {
            // Every server that has this episode queues its URL, and servers with fewer episodes
            // are skipped. If several servers carry id "36", the last one wins and the earlier
            // ones are dropped.
            if (server.episodes.size() > episodeIndex) {
                // server "36" is loaded first, all others are queued
                if (server.serverId.equals("36")) {
                    openLoad = server.episodes.get(episodeIndex).url;
                } else
                    pendingUrls.add(server.episodes.get(episodeIndex).url);
            }
        }
        // Without a "36" server, the first queued URL is removed from the queue and loaded. With
        // no URLs at all, only the loader stays visible.
        if (openLoad != null) {
            webView.loadUrl(openLoad);
        } else {
            if (pendingUrls.size() > 0) {
                webView.loadUrl(pendingUrls.get(0));
                pendingUrls.remove(0);
            }
        }
    }

    void showSubtitleOffsetDialog() {
        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.dialog_soffset);
        Button setOffsetButton = (Button) dialog.findViewById(R.id.button_set_2);
        Button btnPlus = (Button) dialog.findViewById(R.id.button_plus_offset);
        Button btnMinus = (Button) dialog.findViewById(R.id.button_minus_offset);
        final EditText editTextOffset = (EditText) dialog.findViewById(R.id.edit_text_offset);
        Button close = (Button) dialog.findViewById(R.id.button_set_finish);
        final TextView textView = (TextView) dialog.findViewById(R.id.value_text_view);


        btnMinus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String value = editTextOffset.getText().toString().trim();
                if (value.isEmpty())
                    value = "0.0";
                double ms = 0.0;
                if (value.length() > 0) {
                    try {
                        ms = Double.parseDouble(value);
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                }

                // Each press steps 0.1 s. Empty or unparsable text counts as 0, so the first press
                // gives -0.1. "###.###" keeps at most three decimals, which hides drift such as
                // 0.30000000000000004 showing as "0.3". setText fires the watcher below, which
                // applies the new offset to the player at once.
                ms -= 0.1;
                DecimalFormat newFormat = new DecimalFormat("###.###");
                String value2 = newFormat.format(ms);
                editTextOffset.setText(value2);

                textView.setText(value2 + " s");
                textView.setTag("" + value2);

            }
        });
        btnPlus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String value = editTextOffset.getText().toString().trim();
                if (value.isEmpty())
                    value = "0.0";
                double ms = 0;
                if (value.length() > 0)
                    try {
                        ms = Double.parseDouble(value);
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }

                // This mirrors the minus button: +0.1 s per press, and the watcher applies the
                // result.
                ms += 0.1;
                DecimalFormat newFormat = new DecimalFormat("###.###");
                String value2 = newFormat.format(ms);
                editTextOffset.setText(value2);

                textView.setText(value2 + " s");
                textView.setTag("" + value2);
            }
        });
        editTextOffset.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                String value = s.toString();
                if (value.isEmpty())
                    value = "0.0";
                textView.setText(value + " s");
                textView.setTag(value.trim());
                String value21 = (String) textView.getTag();
                if (value21 == null)
                    value21 = "0.0";
                double ms = 0;
                if (value21.length() > 0) {
                    try {
                        ms = Double.parseDouble(value21);
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                }
                // Seconds in the field become milliseconds for the player: 1.25 gives 1250 and
                // -0.1 gives -100. The cast truncates toward zero, so 0.0005 gives 0. The label is
                // rewritten from the parsed double, so text that fails to parse shows as "0.0s".
                long offset = (long) (ms * 1000);
                textView.setText(ms + "s");
                player.setOffSet(offset);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }
        });


        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        // Only this button saves the offset; closing the dialog keeps whatever the watcher last
        // applied.
        setOffsetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String value = (String) textView.getTag();
                if (value == null)
                    value = "0.0";
                double ms = 0;
                if (value.length() > 0) {
                    try {
                        ms = Double.parseDouble(value);
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                }
                long offset = (long) (ms * 1000);
                // Only subtitle names longer than 10 characters are persisted. For shorter names,
                // the offset already applied by the text watcher lasts for this session only.
                if (subtitleKey != null && subtitleKey.length() > 10) {
                    App.getInstance().prefs.edit().putLong(subtitleKey, offset).apply();
                }
                dialog.dismiss();
            }
        });
        // -1000 means "nothing saved", so a stored offset of exactly -1000 ms (-1 s) also leaves
        // the fields untouched. A saved 1250 ms shows as "1.25 s".
        if (subtitleKey != null && subtitleKey.length() > 10) {
            long off = App.getInstance().prefs.getLong(subtitleKey, -1000);
            if (off != -1000) {
                double dloff = off / 1000.0;
                DecimalFormat newFormat = new DecimalFormat("###.###");
                String value2 = newFormat.format(dloff);
                editTextOffset.setText(value2);
                textView.setText(value2 + " s");
                textView.setTag("" + value2);
            }
        }
        dialog.show();
    }

    void pickSubtitleFile() {

        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
            Toast.makeText(getBaseContext(), "Please grant Permission and retry", Toast.LENGTH_SHORT).show();
            // This asks with request code 1000, and the toast tells the user to try again after
            // granting.
            ActivityCompat.requestPermissions(this,
                    new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    1000);
        } else {
            StorageChooser chooser = new StorageChooser.Builder()
                    .withActivity(this)
                    .withFragmentManager(getFragmentManager())
                    .a(false).c(false)
                    .b(true)
                    .b("file")
                    .a(Environment.getExternalStorageDirectory().toString())
                    .a();

            chooser.setOnSelectListener(new StorageChooser.OnSelectListener() {
                @Override
                public void onSelect(String path) {
                    if (path != null) {
                        // Only paths ending in .srt or .vtt are accepted; the suffix check is
                        // case-sensitive.
                        if (!path.endsWith(".srt") && !path.endsWith(".vtt")) {
                            Toast.makeText(getBaseContext(), getString(R.string.srt_vtt_only_sub), Toast.LENGTH_SHORT).show();
                            return;
                        }
                        player.addSubtitle(path, CaptionsView.CMime.SUBRIP, "");
                    }
                }
            });
            chooser.a();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)

    public void onMessageEvent(SourceListEvent event) {


        try {
            // Only the event's first source is used. It goes in at position 1, so entry 0 keeps
            // its place, and it starts playing only if the player has no source. An empty event
            // list throws and is caught.
            if (!sources.contains(event.sources.get(0))) {
                try {
                    if (sources.size() > 0)
                        sources.add(1, event.sources.get(0));
                    else
                        sources.add(event.sources.get(0));

                } catch (Exception e) {
                    e.printStackTrace();
                    sources.add(event.sources.get(0));
                }

            }
            if (player.getSource() == null)
                player.setSource(Uri.parse(event.sources.get(0).url));
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    @Subscribe(threadMode = ThreadMode.MAIN)

    public void onMessageEvent(VideoSource xVideoSource) {


        try {
            // This always inserts, with no duplicate check, at position 1 when the list is not
            // empty.
            if (sources.size() > 0)
                sources.add(1, xVideoSource);
            else
                sources.add(xVideoSource);
        } catch (Exception e) {
            try {
                e.printStackTrace();
                sources.add(xVideoSource);
            } catch (Exception e1) {
                e1.printStackTrace();
                return;
            }

        }
        try {
            if (player.getSource() == null)
                player.setSource(Uri.parse(xVideoSource.url));
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    void showDownloadDialog() {
        CharSequence[] qualities = new CharSequence[sources.size()];
        for (int x = 0; x < sources.size(); x++) {
            qualities[x] = sources.get(x).label;
        }
        final AlertDialog.Builder builder = new AlertDialog.Builder(PlayerActivitySeriesSolarST.this);
        builder.setTitle(getString(R.string.select_download_res_label));
        builder.setSingleChoiceItems(qualities, sourceIndex, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                String videolink = URLDecoder.decode(sources.get(which).url);
                // HLS playlists (.m3u8) are refused for download.
                if (videolink.contains(".m3u8")) {
                    Toast.makeText(getBaseContext(), R.string.hls_not_downloadable, Toast.LENGTH_SHORT).show();
                    return;
                }
                if (videolink.trim().startsWith("//")) {
                    videolink = "http:" + videolink;

                }
                if (App.getInstance().isSupportedHost(videolink)) {

                    // Resolved or playable links download directly. Otherwise links matching the
                    // checked name fragments go to startDownload, and other supported hosts to
                    // startDownloadAlt.
                    if (sources.get(which).resolved || (App.getInstance().isPlayableUrl(videolink))) {
                        App.getInstance().downloadMovie(PlayerActivitySeriesSolarST.this, Uri.parse(videolink), getIntent().getStringExtra("title"), getIntent().getStringExtra("img_url"));

                    } else {
                        if (videolink.contains("openload.") || videolink.contains("oload.")) {
                            App.getInstance().startDownload(PlayerActivitySeriesSolarST.this, videolink, getIntent().getStringExtra("title"), getIntent().getStringExtra("img_url"));
                        } else if (App.getInstance().isSupportedHost(videolink)) {
                            App.getInstance().startDownloadAlt(PlayerActivitySeriesSolarST.this, videolink, getIntent().getStringExtra("title"), getIntent().getStringExtra("img_url"));
                        }


                    }
                } else {
                    App.getInstance().downloadMovie(PlayerActivitySeriesSolarST.this, Uri.parse(videolink), getIntent().getStringExtra("title"), getIntent().getStringExtra("img_url"));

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

    void showSubtitleDialog() {


        if (!App.getInstance().prefs.getBoolean("captions", true)) {
            Toast.makeText(getBaseContext(), getString(R.string.please_turn_on_subtitles), Toast.LENGTH_LONG).show();
            return;
        }
        if (subtitles == null)
            subtitles = new ArrayList<>();
        // An empty list is refilled from App.getInstance().subtitles; still empty means there is
        // nothing to offer.
        if (subtitles == null || subtitles.size() == 0) {
            subtitles.addAll(App.getInstance().subtitles);

            if (subtitles.size() == 0) {
                Toast.makeText(getBaseContext(), getString(R.string.no_sub_avail_label), Toast.LENGTH_LONG).show();
                return;
            }
        }

        CharSequence[] subtitleLangs = new CharSequence[subtitles.size()];
        for (int x = 0; x < subtitles.size(); x++) {

            // The "none" entry is matched by its localized name and shown without a language.
            if (subtitles.get(x).name.equals(getString(R.string.none_label))) {
                subtitleLangs[x] = getString(R.string.none_label);
            } else {

                subtitleLangs[x] = subtitles.get(x).language + " | " + subtitles.get(x).name;
            }

        }
        final AlertDialog.Builder builder = new AlertDialog.Builder(PlayerActivitySeriesSolarST.this);
        builder.setTitle(getString(R.string.select_sub_label));
        builder.setNeutralButton(getString(R.string.turn_off_sub), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    player.disableSubtitles();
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
                showSubtitleOffsetDialog();
            }
        });
        builder.setNegativeButton(getString(R.string.load_sub_label), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                pickSubtitleFile();
            }
        });
        builder.setSingleChoiceItems(subtitleLangs, subtitleIndex, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, int which) {
                if (subtitleIndex == which) {
                    dialog.dismiss();
                    return;
                }
                subtitleIndex = which;
                // Choosing "none", matched by its link, calls player.disableSubtitles() instead of loading
                // anything.
                if (subtitles.get(which).key.equals(getString(R.string.none_label))) {
                    try {
                        player.disableSubtitles();

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    dialog.dismiss();
                    return;
                }
                loader.setVisibility(View.VISIBLE);

                try {
                    // App fetches the subtitle, and the player picks it up when SUB_READY arrives.
                    // subtitleKey switches to this name, so offsets are saved per subtitle.
                    App.getInstance().loadSubtitle(subtitles.get(which).key, subtitles.get(which).format, subtitles.get(which), movie.getTitle());
                    subtitleKey = subtitles.get(which).name;


                } catch (Exception e) {
                    e.printStackTrace();
                }

                dialog.dismiss();

            }
        });
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
            }
        });
        builder.show();
    }

    int subtitleIndex = 1;

    void showOptionsDialog() {
        // The switch below indexes this array, so reordering the array means reordering the cases
        // too.
        CharSequence[] options = {getString(R.string.open_subtitles_label), "Episodes", getString(R.string.change_quality_beta_label), getString(R.string.download_label), getString(R.string.captions_label_reload), getString(R.string.exit_label)};

        final AlertDialog.Builder builder = new AlertDialog.Builder(PlayerActivitySeriesSolarST.this);
        builder.setTitle(getString(R.string.options_label));
        builder.setItems(options, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, int which) {
                try {
                    player.showControls();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                dialog.dismiss();
                switch (which) {
                    case 0:
                        showSubtitleDialog();
                        break;
                    case 1:
                        if (movie.isSeries()) {
                            SeriesEpisodesBottomSheet episodeListDialog = new SeriesEpisodesBottomSheet();
                            episodeListDialog.setData(servers, serverIndex, episodeIndex, PlayerActivitySeriesSolarST.this);
                            episodeListDialog.show(getSupportFragmentManager(), episodeListDialog.getTag());
                        }
                        break;
                    case 2:
                        showQualityDialog();
                        break;
                    case 3:
                        showDownloadDialog();
                        break;
                    case 4:
                        reloadCaptions();
                        break;
                    case 5:
                        AlertDialog alertDialog = new AlertDialog.Builder(PlayerActivitySeriesSolarST.this).create();
                        alertDialog.setTitle(getString(R.string.exit_label));
                        alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                            }
                        });
                        alertDialog.setMessage(getString(R.string.stop_playback_exit_mess));
                        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.yes_label), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                try {
                                    player.stop();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                finish();
                            }
                        });
                        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, getString(R.string.no_label), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        try {
                            alertDialog.show();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                }

            }
        });
        builder.show();
    }


    String subtitleKey = "";

    @Subscribe(threadMode = ThreadMode.MAIN)

    public void onMessageEvent(PlayerAction event) {
        if (event.action == PlayerAction.Action.SUB_READY) {
            WifiManager wim = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
            int ip = wim.getConnectionInfo().getIpAddress();

            String ipString = String.format(
                    "http://%d.%d.%d.%d:" + App.proxyPort,
                    (ip & 0xff),
                    (ip >> 8 & 0xff),
                    (ip >> 16 & 0xff),
                    (ip >> 24 & 0xff));
            captionsUrl = ipString + "/sub" + subtitleIndex;

            if (player.isPrepared()) {
                loader.setVisibility(View.GONE);
            }
            try {

                player.addSubtitle(Uri.parse(captionsUrl), CaptionsView.CMime.SUBRIP, "");

            } catch (Exception e) {
                e.printStackTrace();
            }


        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)

    public void onMessageEvent(SourcesEvent event) {
        for (VideoSource source :
                event.sources) {
            // Each new source goes to position 1, so a batch ends up reversed behind entry 0. For
            // [a, b] arriving on [x], the list becomes [x, b, a].
            if (!sources.contains(source))
                if (sources.size() > 0)
                    sources.add(1, source);
                else
                    sources.add(source);
        }
        if (player.getSource() == null)
            player.setSource(Uri.parse(event.sources.get(0).url));
    }

    @Subscribe(threadMode = ThreadMode.MAIN)

    public void onMessageEvent(PlayerEvent event) {
        // This enables the failure messages in onError for the current episode.
        if (event.action == PlayerEvent.ACTION.EPISODE_FAILED)
            showSourceFailure = true;
    }

    boolean captionsReloading = false;
    /**
     * Calls within 3 s of the last one are ignored. The flag is set before the captions check, so
     * the "turned off" toast is throttled too. An IMDb id longer than 3 characters is preferred
     * over the internal id.
     */
    private void reloadCaptions() {
        if (captionsReloading)
            return;

        captionsReloading = true;
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                captionsReloading = false;
            }
        }, 3000);
        if (!App.getInstance().prefs.getBoolean("captions", true)){
            Toast.makeText(getBaseContext(), getString(R.string.captions_message_turn_off), Toast.LENGTH_SHORT).show();
            return;
        }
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
    }

    /**
     * Only two callbacks act. Both refresh the options menu, and onSessionStarted(Session, String) also hands the
     * current source and position to App.castVideo when player.isPrepared() is true.
     */
    private class CastSessionListener implements SessionManagerListener {
        @Override
        public void onSessionStarting(Session session) {
        }

        @Override
        public void onSessionStarted(Session session, String s) {

            invalidateOptionsMenu();
            if (player.isPrepared())
                App.getInstance().castVideo(PlayerActivitySeriesSolarST.this, player.getSource().toString(), player.getCurrentPosition());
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
        public void onSessionResumeFailed(Session session, int i) {
        }

        @Override
        public void onSessionSuspended(Session session, int i) {
        }

        @Override
        public void onSessionEnded(Session session, int i) {
        }

        @Override
        public void onSessionResuming(Session session, String s) {
        }
    }
}
