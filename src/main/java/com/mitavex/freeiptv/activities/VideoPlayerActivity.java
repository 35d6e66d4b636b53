/*
 * Plays a video either in the embedded player or by handing it to another app that can view video.
 * The source is the intent's data URI when its MIME type contains "video/", or otherwise a
 * download record passed under the "dl" extra. The "change_player" preference and the "source_"
 * extra decide between in-app playback and a delayed ACTION_VIEW hand-off followed by finish().
 * Playback position goes to shared preferences on pause (under the "movie_url" extra) and on
 * confirmed exit (under currentSource), and onStarted seeks back using the currentSource entry.
 * Key presses are mapped to action codes that drive volume, seeking, play/pause and the subtitle
 * and exit dialogs.
 */
package com.mitavex.freeiptv.activities;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.codekidlabs.storagechooser.StorageChooser;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.mitavex.freeiptv.App;
import com.mitavex.freeiptv.R;
import com.mitavex.freeiptv.bvp.BetterVideoPlayer;
import com.mitavex.freeiptv.bvp.PlayerCallback;
import com.mitavex.freeiptv.bvp.subtitle.CaptionsView;
import com.mitavex.freeiptv.helpers.KeyActionMapper;
import com.mitavex.freeiptv.models.Download_;
import com.mitavex.freeiptv.models.Subtitle;

import java.io.File;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Hosts the player view and receives its events, because onCreate registers this activity through
 * player.setCallback. It also subscribes to the default EventBus so that delayed control hiding
 * returns to the main thread.
 */
public class VideoPlayerActivity extends AppCompatActivity implements PlayerCallback {

    int errorCount = 0;

    String currentSource = "";
    /**
     * duration stays at -1 until onStarted reads the player's length. If it is still -1 on a
     * confirmed back-press, it is fetched there and saved beside the position.
     */
    int zoomMode = 1, duration = -1;
    /**
     * Set on every pause and cleared at the end of onStarted. Only the first start after
     * loading jumps to the saved position; a resume after a pause keeps the current one.
     */
    boolean resumeAfterSeek = false;

    /**
     * The runnable in onControlsVisibilityChanged posts only HIDE. onMessageEvent does not inspect
     * the value and treats any event of this type as a request to hide the controls.
     */
    static public enum RESULT_EVENT_PLAYER_CTIVITY_SIMPLE {SHOW, HIDE}

    /**
     * This Handler is created while the activity is constructed, so it posts to the main looper
     * and hideControlsRunnable runs on the UI thread.
     */
    final Handler controlsHandler = new Handler();
    /**
     * The last scheduled hide is kept so that the next show of the controls can cancel it before
     * it posts a HIDE event.
     */
    Runnable hideControlsRunnable;
    BetterVideoPlayer player;
    ProgressBar loader;

    View decorView;
    boolean isFullscreen = false;
    ArrayList<Subtitle> subtitles;

    /**
     * Holds the path of the last subtitle file picked in loadSubtitleFile. It doubles as the
     * preference key for that file's offset in milliseconds, and only paths longer than 10
     * characters are read or written under it.
     */
    String subtitleUrl = "";
    /**
     * Set to true each time a key action pauses playback.
     */
    boolean wasPlayingBeforeKey = false;

    /**
     * Turns a KeyEvent into the integer action code that onKeyDown switches on. Codes 0 to 11 have
     * cases there, and any other code falls through to the default key handling.
     */
    KeyActionMapper playbackHelper;
    SeekBar volumeSeekBar;
    ImageView volumeIcon;
    LinearLayout volumeControl;
    /**
     * Player volume from 0 to 1. Each volume key re-reads it from the "volume" preference before
     * stepping, so the stored value is the one that counts.
     */
    float volume = 1f;
    /**
     * Schedules hideVolumeRunnable 2000 ms after a volume key. Every press removes the pending
     * hide first, so the panel stays up while keys repeat.
     */
    Handler volumeHandler = new Handler();
    Animation slideDownAnimation;
    Runnable hideVolumeRunnable;
    ArrayList<String> history = new ArrayList<>();

    InterstitialAd adInterstitial;

    /**
     * Requests a new interstitial only when App.adsDisabled is false. It is called once in
     * onCreate and again after each ad closes, so a loaded ad can be ready for the next pause.
     */
    private void loadAd() {
        if (!App.adsDisabled) {
            AdRequest adRequest = new AdRequest.Builder().build();
            adInterstitial.loadAd(adRequest);
        }
    }

    /**
     * The views, EventBus registration, ad and player setup all happen before the permission
     * check, because that check may return early. In that case onRequestPermissionsResult picks
     * the source once the user answers, and everything it touches already exists.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_player);

        loader = (ProgressBar) findViewById(R.id.loader);

        // This registration must be paired with the unregister in onDestroy. Until then, HIDE
        // events posted by onControlsVisibilityChanged reach onMessageEvent.
        EventBus.getDefault().register(this);

        // Plays the slide-down animation, then removes the volume panel from the layout. It runs
        // 2000 ms after the last volume key.
        hideVolumeRunnable = new Runnable() {
            @Override
            public void run() {
                volumeControl.startAnimation(slideDownAnimation);
                volumeControl.setVisibility(View.GONE);
            }
        };
        volumeSeekBar = (SeekBar) findViewById(R.id.seekbar_volume);

        volumeIcon = (ImageView) findViewById(R.id.volume_icon_image_view);
        volumeControl = (LinearLayout) findViewById(R.id.volume_control_player);

        slideDownAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_down);


        //hide bar
        decorView = getWindow().getDecorView();
        //into full screen mode
        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

        subtitles = App.getInstance().subtitles;

        playbackHelper = new KeyActionMapper();

        // The ad unit id is read from string resources. The listener below reloads an ad each time
        // one is dismissed.
        adInterstitial = new InterstitialAd(this);
        adInterstitial.setAdUnitId(getResources().getString(R.string.admob_intersticial_ad));

        adInterstitial.setAdListener(new AdListener() {
            /**
             * Called when an ad is closed.
             */
            @Override
            public void onAdClosed() {

                loadAd();
            }
        });

        loadAd();


        player = (BetterVideoPlayer) findViewById(R.id.player);
        player.setHideControlsDuration(App.maxRetries2);
        player.setHideControlsOnPlay(true);
        // The toolbar menu has two handled items. Captions opens the subtitle dialog, and close
        // asks for confirmation before finishing.
        player.getToolbar().inflateMenu(R.menu.menu_player_simple);

        player.getToolbar().setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                if (menuItem.getItemId() == R.id.action_captions) {
                    showSubtitleOptions();
                } else if (menuItem.getItemId() == R.id.action_close) {

                    // Confirming here stops and finishes without writing the playback position,
                    // whereas onBackPressed saves the position and duration before leaving.
                    AlertDialog alertDialog = new AlertDialog.Builder(VideoPlayerActivity.this).create();
                    alertDialog.setTitle(getString(R.string.exit_label));
                    alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {

                        }
                    });

                    alertDialog.setMessage(getString(R.string.stop_playback_exit_mess));

                    alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.yes_label), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            try {
                                // Any failure from player.stop() is logged so finish() still runs.
                                player.stop();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            finish();

                        }
                    });

                    // The neutral "No" button only closes the dialog, and playback continues in
                    // whatever state it was in.
                    alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, getString(R.string.no_label), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });

                    // If showing the dialog throws, for example because the window is no longer
                    // valid, the exception is logged and the menu click still returns.
                    try {
                        alertDialog.show();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Returning false reports the menu click as not consumed, for both the captions
                // and the close items.
                return false;
            }
        });

        // From here on, the player reports start, pause, control visibility and the other
        // PlayerCallback events to this activity.
        player.setCallback(this);
        player.setWindow(getWindow());

        try {


            // Only READ_EXTERNAL_STORAGE is checked, but both storage permissions are requested
            // under code 100. On denial onCreate stops here and onRequestPermissionsResult loads
            // the source later. Any exception from the check is logged and loading goes on as if
            // access were granted.
            int check = ContextCompat.checkSelfPermission(VideoPlayerActivity.this,
                    Manifest.permission.READ_EXTERNAL_STORAGE);

            if (check == PackageManager.PERMISSION_DENIED) {
                ActivityCompat.requestPermissions(VideoPlayerActivity.this,
                        new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        100);
                return;

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        Intent in = getIntent();

        Uri uri = in.getData();

        // Any MIME type containing "video/" takes the data URI path, for example "video/mp4". A
        // null or other type falls through to the "dl" download extra.
        if (in.getType() != null && in.getType().indexOf("video/") != -1) {

            try {


                // A null data URI throws here and ends in the snackbar below. The address is
                // played as sent: decoding it would turn "%2B" into "+", "%23" into "#" and "+"
                // into a space, so another resource would be requested.
                final String url = uri.toString();

                // currentSource is the preference key for the saved position that onStarted reads
                // and onBackPressed writes, so it must be exactly this string each time the same
                // video is opened.
                currentSource = url;

                try {
                    // The title is the last path segment; for example, a URL ending in
                    // "/films/clip.mp4" shows "clip.mp4". A failure here is logged and does not
                    // stop loading.
                    player.getToolbar().setTitle(uri.getLastPathSegment());
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // With "change_player" off (the default), the video plays in-app. With it on, an
                // intent that carries a "source_" extra still plays in-app; the hand-off intents
                // below set that extra, so one that lands here again does not hand off a second
                // time.
                if (!App.getInstance().prefs.getBoolean("change_player", false)) {

                    Uri u = null;
                    try {
                        u = Uri.parse(url);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    if (u != null && url != null && url.contains("http")) {
                        player.setSource(u);
                    } else {
                        Toast.makeText(getBaseContext(), getString(R.string.error_loading_mov_mess), Toast.LENGTH_LONG).show();
                    }


                } else if (getIntent().getStringExtra("source_") != null) {
                    Uri u = null;
                    try {
                        u = Uri.parse(url);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    if (u != null && url != null && url.contains("http")) {
                        player.setSource(u);
                    } else {
                        Toast.makeText(getBaseContext(), getString(R.string.error_loading_mov_mess), Toast.LENGTH_LONG).show();
                    }

                } else {


                    // finish() below runs at once, and this runnable fires 500 ms later on the
                    // main looper, using this activity's context to start the other app.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {


                            try {
                                // hand the video over to the chosen external player
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                // Indexes 0 to 3 pin a fixed package. The default of 4, or any
                                // other value, leaves the package unset, so the system resolves
                                // any app that handles ACTION_VIEW for "video/mp4".
                                int index = App.getInstance().prefs.getInt("player_index", 4);
                                if (index == 0) {
                                    intent.setPackage("com.mxtech.videoplayer.ad");
                                } else if (index == 1) {
                                    intent.setPackage("org.videolan.vlc");
                                } else if (index == 2) {
                                    intent.setPackage("com.mxtech.videoplayer.pro");
                                } else if (index == 3) {
                                    intent.setPackage("com.bsplayer.bspandroid.free");
                                }

                                intent.putExtra("source_", "self");
                                // The MIME type is always sent as "video/mp4", whatever the
                                // incoming type was.
                                intent.setDataAndType(Uri.parse(url), "video/mp4");
                                startActivity(intent);
                            } catch (Exception e) {
                                e.printStackTrace();
                                Toast.makeText(getBaseContext(), getString(R.string.could_not_start_ext_player_mess), Toast.LENGTH_LONG).show();
                            }
                        }
                    }, 500);


                    finish();
                }

            } catch (Exception e) {
                e.printStackTrace();
                Snackbar.make(findViewById(R.id.main_view), getString(R.string.error_loading_mov_mess), Snackbar.LENGTH_LONG).show();
            }
        } else {

            // Reached when the intent has no video MIME type. If "dl" is absent, nothing is loaded
            // and the activity stays open with an empty player.
            Download_ download = (Download_) in.getSerializableExtra("dl");


            if (download != null) {

                try {
                    player.getToolbar().setTitle(download.getFileName());
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // The file URI string is built from the download's stored path and is also the
                // position key, so resuming depends on getPath returning the same value each time.
                currentSource = "file:///" + download.getPath();

                String url = currentSource;


                // Local files go through the same in-app versus hand-off choice as network URLs,
                // but without the "http" test.
                if (!App.getInstance().prefs.getBoolean("change_player", false)) {

                    player.setSource(Uri.parse("file:///" + download.getPath()));

                } else if (getIntent().getStringExtra("source_") != null) {

                    player.setSource(Uri.parse("file:///" + download.getPath()));

                } else {

                    // From N on, a file URI handed to another app throws, so the file goes out
                    // as a content URI that the player is granted to read.
                    final Uri videoUri;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        // The authority is the package name plus ".provider", and it must name a
                        // FileProvider the app declares whose paths cover this file. Otherwise
                        // getUriForFile throws IllegalArgumentException.
                        videoUri = FileProvider.getUriForFile(
                                getBaseContext(),
                                getApplicationContext()
                                        .getPackageName() + ".provider", new File(download.getPath()));
                    } else {
                        videoUri = Uri.parse(url);
                    }


                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // hand the video over to the chosen external player
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                int index = App.getInstance().prefs.getInt("player_index", 4);
                                if (index == 0) {
                                    intent.setPackage("com.mxtech.videoplayer.ad");
                                } else if (index == 1) {
                                    intent.setPackage("org.videolan.vlc");
                                } else if (index == 2) {
                                    intent.setPackage("com.mxtech.videoplayer.pro");
                                } else if (index == 3) {
                                    intent.setPackage("com.bsplayer.bspandroid.free");
                                }

                                intent.putExtra("source_", "self");
                                intent.setDataAndType(videoUri, "video/mp4");
                                // This grants the receiving app read access to the content URI for
                                // as long as its activity needs it. Without it, the app could not
                                // open a URI made by FileProvider.
                                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                startActivity(intent);
                            } catch (Exception e) {
                                e.printStackTrace();
                                Toast.makeText(getBaseContext(), getString(R.string.could_not_start_ext_player_mess), Toast.LENGTH_LONG).show();
                            }
                        }
                    }, 500);


                    finish();


                }

            }
        }
    }

    /**
     * The saved position is looked up under currentSource, and -1 means no entry. For example, a
     * stored 65000 ms seeks to 60000 ms. The length check skips the empty default of
     * currentSource, and resumeAfterSeek keeps a resume after a pause from jumping back.
     */
    @Override
    public void onStarted(BetterVideoPlayer player) {

        // resume from the saved position, a few seconds earlier
        if (currentSource != null && currentSource.length() > 10 && !resumeAfterSeek) {

            int currentsourcePos = App.getInstance().prefs.getInt(currentSource, -1);

            if (currentsourcePos > -1) {
                currentsourcePos -= 5000;
                player.seekTo(currentsourcePos);
            }
        }

        try {
            // The duration is refreshed on every start. onBackPressed saves it under the source
            // key plus "progress".
            duration = player.getDuration();
        } catch (Exception e) {
            e.printStackTrace();
        }

        resumeAfterSeek = false;
    }

    /**
     * This stores the position under the "movie_url" extra, not currentSource, and only when that
     * extra is longer than 10 characters. It then schedules a possible interstitial 15000 ms
     * later.
     */
    @Override
    public void onPaused(BetterVideoPlayer player) {

        resumeAfterSeek = true;

        String m_url = getIntent().getStringExtra("movie_url");
        if (m_url != null && m_url.length() > 10) {
            App.getInstance().prefs.edit().putInt(m_url, player.getCurrentPosition()).apply();
        }

        if (!App.adsDisabled) {

            // The ad shows only if one has loaded and playback is still not running when the delay
            // ends. Resuming within 15 seconds therefore suppresses it.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (adInterstitial.isLoaded() && !player.isPlaying()) {
                        adInterstitial.show();
                    }
                }
            }, 15000);
        }


    }

    /**
     * The remaining PlayerCallback methods are implemented empty, so stop, completion,
     * preparation, progress and errors trigger nothing in this activity.
     */
    @Override
    public void onPlayerStop(BetterVideoPlayer player) {

    }

    @Override
    public void onCompletion(BetterVideoPlayer player) {
    }

    @Override
    public void onPrepared(BetterVideoPlayer player) {

    }

    @Override
    public void onPlayerProgress(int progressPercentage) {
    }

    @Override
    public void onError(BetterVideoPlayer player, Exception e) {
    }

    /**
     * Each show cancels the pending hide and posts a new one 5000 ms out. Hides do not cancel it,
     * so a HIDE can arrive after the controls are already gone, which onMessageEvent checks with
     * player.isControlsShown().
     */
    @Override
    public void onControlsVisibilityChanged(BetterVideoPlayer player, boolean visible) {
        if (visible) {
            if (hideControlsRunnable != null) {
                controlsHandler.removeCallbacks(hideControlsRunnable);
            }
            hideControlsRunnable = new Runnable() {

                @Override
                public void run() {
                    EventBus.getDefault().post(RESULT_EVENT_PLAYER_CTIVITY_SIMPLE.HIDE);
                }
            };
            // Each show restarts the 5000 ms timer. For example, shows at 0 ms and 3000 ms leave a
            // single HIDE at 8000 ms.
            controlsHandler.postDelayed(hideControlsRunnable, 5000);
        }
    }

    /**
     * ThreadMode.MAIN delivers the event on the UI thread, so hideControls touches views from the
     * thread that owns them.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(RESULT_EVENT_PLAYER_CTIVITY_SIMPLE event) {
        if (player.isControlsShown())
            player.hideControls();
    }

    @Override
    protected void onDestroy() {
        // Unregistering stops the bus from holding and delivering events to this activity once it
        // is destroyed. A delayed HIDE arriving afterwards finds no subscriber.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * Only request code 100, from onCreate, is handled. Any other code, such as 1000 from
     * loadSubtitleFile, is ignored, which is why that method asks the user to retry by hand.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case 100:
                // grantResults[0] is the answer for READ_EXTERNAL_STORAGE, the first permission
                // requested. An empty array, as returned when the request is interrupted, counts
                // as a denial.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {


                    // Runs the same source selection that onCreate skipped when it returned early.
                    // It uses the intent that started the activity, and the views and player are
                    // already set up.
                    Intent in = getIntent();

                    Uri uri = in.getData();

                    // The same MIME test as in onCreate decides between the data URI and the "dl"
                    // download record.
                    if (in.getType() != null && in.getType().indexOf("video/") != -1) {

                        try {


                            final String url = uri.toString();

                            currentSource = url;

                            try {
                                player.getToolbar().setTitle(uri.getLastPathSegment());
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            // In-app playback again needs either "change_player" off or a
                            // "source_" extra, and the address must contain "http".
                            if (!App.getInstance().prefs.getBoolean("change_player", false)) {

                                Uri u = null;
                                try {
                                    u = Uri.parse(url);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                if (u != null && url != null && url.contains("http")) {
                                    player.setSource(u);
                                } else {
                                    Toast.makeText(getBaseContext(), getString(R.string.error_loading_mov_mess), Toast.LENGTH_LONG).show();
                                }


                            } else if (getIntent().getStringExtra("source_") != null) {
                                Uri u = null;
                                try {
                                    u = Uri.parse(url);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                if (u != null && url != null && url.contains("http")) {
                                    player.setSource(u);
                                } else {
                                    Toast.makeText(getBaseContext(), getString(R.string.error_loading_mov_mess), Toast.LENGTH_LONG).show();
                                }

                            } else {


                                // The hand-off is posted 500 ms out while finish() runs straight
                                // away, exactly as in onCreate.
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {


                                        try {
                                            // hand the video over to the chosen external player
                                            Intent intent = new Intent(Intent.ACTION_VIEW);
                                            int index = App.getInstance().prefs.getInt("player_index", 4);
                                            if (index == 0) {
                                                intent.setPackage("com.mxtech.videoplayer.ad");
                                            } else if (index == 1) {
                                                intent.setPackage("org.videolan.vlc");
                                            } else if (index == 2) {
                                                intent.setPackage("com.mxtech.videoplayer.pro");
                                            } else if (index == 3) {
                                                intent.setPackage("com.bsplayer.bspandroid.free");
                                            }

                                            intent.putExtra("source_", "self");
                                            intent.setDataAndType(Uri.parse(url), "video/mp4");
                                            startActivity(intent);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            Toast.makeText(getBaseContext(), getString(R.string.could_not_start_ext_player_mess), Toast.LENGTH_LONG).show();
                                        }
                                    }
                                }, 500);


                                finish();


                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            Snackbar.make(findViewById(R.id.main_view), getString(R.string.error_loading_mov_mess), Snackbar.LENGTH_LONG).show();
                        }


                    } else {

                        // A missing "dl" extra leaves the activity open with nothing loaded.
                        Download_ download = (Download_) in.getSerializableExtra("dl");


                        if (download != null) {

                            try {
                                player.getToolbar().setTitle(download.getFileName());
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            currentSource = "file:///" + download.getPath();

                            String url = currentSource;


                            if (!App.getInstance().prefs.getBoolean("change_player", false)) {

                                player.setSource(Uri.parse("file:///" + download.getPath()));

                            } else if (getIntent().getStringExtra("source_") != null) {

                                player.setSource(Uri.parse("file:///" + download.getPath()));

                            } else {

                                // From N on, a file URI handed to another app throws, so the file
                                // goes out as a content URI that the player is granted to read.
                                final Uri videoUri;
                                // From N on, the file is shared as a FileProvider content URI with
                                // read access granted; earlier versions send the plain file URI.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                    videoUri = FileProvider.getUriForFile(
                                            getBaseContext(),
                                            getApplicationContext()
                                                    .getPackageName() + ".provider", new File(download.getPath()));
                                } else {
                                    videoUri = Uri.parse(url);
                                }


                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            // hand the video over to the chosen external player
                                            Intent intent = new Intent(Intent.ACTION_VIEW);
                                            int index = App.getInstance().prefs.getInt("player_index", 4);
                                            if (index == 0) {
                                                intent.setPackage("com.mxtech.videoplayer.ad");
                                            } else if (index == 1) {
                                                intent.setPackage("org.videolan.vlc");
                                            } else if (index == 2) {
                                                intent.setPackage("com.mxtech.videoplayer.pro");
                                            } else if (index == 3) {
                                                intent.setPackage("com.bsplayer.bspandroid.free");
                                            }

                                            intent.putExtra("source_", "self");
                                            intent.setDataAndType(videoUri, "video/mp4");
                                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                            startActivity(intent);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            Toast.makeText(getBaseContext(), getString(R.string.could_not_start_ext_player_mess), Toast.LENGTH_LONG).show();
                                        }
                                    }
                                }, 500);


                                finish();


                            }

                        }
                    }
                } else {

                    // On denial, a snackbar on R.id.main_view reports it and no source is loaded.
                    // The activity stays open with an empty player.
                    Snackbar.make(findViewById(R.id.main_view), getString(R.string.error_permission_not_granted_mess), Snackbar.LENGTH_LONG).show();
                }

                return;

        }
    }

    /**
     * The first back press only hides visible controls. A back press with the controls hidden
     * opens the exit confirmation, and only "Yes" leaves the activity.
     */
    @Override
    public void onBackPressed() {

        if (player.isControlsShown()) {
            player.hideControls();
        } else {


            // The dialog is final because the positive button's listener refers to the enclosing
            // activity rather than to this local.
            final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
            alertDialog.setTitle(getString(R.string.exit_label));
            alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {

                }
            });

            alertDialog.setMessage(getString(R.string.stop_playback_exit_mess));

            alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.yes_label), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The dialog is dismissed before the activity finishes, so the window is not
                    // left attached when super.onBackPressed closes the activity.
                    dialog.dismiss();


                    try {
                        player.stop();

                    } catch (Exception e) {
                        e.printStackTrace();
                    }


                    // remember the playback position and length for this source
                    try {
                        String m_url = currentSource;

                        if (m_url != null && m_url.length() > 10) {
                            App.getInstance().prefs.edit().putInt(m_url, player.getCurrentPosition()).apply();
                            // -1 means onStarted never read a duration, so the player is asked
                            // now. A failure is logged, and -1 is then stored as the length.
                            if (duration == -1) {
                                try {
                                    duration = player.getDuration();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                            App.getInstance().prefs.edit().putInt(m_url + "progress", duration).apply();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // The qualified super call is needed from inside the anonymous listener. It
                    // runs the default back handling, which finishes the activity.
                    VideoPlayerActivity.super.onBackPressed();

                }
            });

            alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, getString(R.string.no_label), new DialogInterface.OnClickListener() {
                @Override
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

    /**
     * onCreate sets only the fullscreen flags. Each time the window regains focus, for example
     * after a dialog closes, the full sticky immersive set is applied so that both status and
     * navigation bars stay hidden.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            decorView.setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_FULLSCREEN |
                            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
                            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                            View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            );
        }
    }

    /**
     * The dialog has three actions: neutral turns subtitles off, positive opens the offset editor
     * and negative picks a subtitle file. The later setPositiveButton call replaces the empty one,
     * because the builder keeps only the last listener for each slot.
     */
    void showSubtitleOptions() {

        AlertDialog.Builder build4 = new AlertDialog.Builder(VideoPlayerActivity.this);

        build4.setPositiveButton("", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

            }
        });


        build4.setNeutralButton(getString(R.string.turn_off_sub), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {

                    // After subtitles are turned off, the loader is hidden and the dialog closed.
                    // Any exception is logged and the dialog then stays open.
                    player.disableSubtitles();

                    loader.setVisibility(View.GONE);
                    dialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        build4.setPositiveButton(getString(R.string.change_sub_offset), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                showSubtitleOffsetDialog();
            }
        });
        build4.setNegativeButton(getString(R.string.load_sub_label), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                loadSubtitleFile();
            }
        });
        build4.show();
    }

    /**
     * The offset is edited in seconds. Every change to the text field is applied to the player at
     * once, in milliseconds, through the text watcher. The tag on valueTextView carries the
     * current value string that Set parses and stores per subtitle file, while Finish closes
     * without storing anything.
     */
    void showSubtitleOffsetDialog() {

        final Dialog dialog = new Dialog(VideoPlayerActivity.this);
        dialog.setContentView(R.layout.dialog_soffset);

        final Button setButton = (Button) dialog.findViewById(R.id.button_set_2);
        final Button plus_offset = (Button) dialog.findViewById(R.id.button_plus_offset);
        final Button minus_offset = (Button) dialog.findViewById(R.id.button_minus_offset);
        final EditText offset_text = (EditText) dialog.findViewById(R.id.edit_text_offset);
        final Button finishButton = (Button) dialog.findViewById(R.id.button_set_finish);


        final TextView valueTextView = (TextView) dialog.findViewById(R.id.value_text_view);


        minus_offset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String seconds = offset_text.getText().toString().trim();
                if (seconds.isEmpty()) {
                    seconds = "0.0";
                }

                double d = 0.0;
                if (seconds.length() > 0) {
                    try {
                        // Text that does not parse, such as "abc", leaves d at 0, so one press of
                        // minus gives "-0.1".
                        d = Double.parseDouble(seconds);
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                }

                // Steps are 0.1 s. "###.###" keeps at most three decimals and drops trailing
                // zeros, so 1.2 becomes "1.1" and 0.1 minus 0.1 becomes "0". The point is used
                // whatever the locale, as parseDouble reads no other separator.
                d -= 0.1;
                DecimalFormat df = new DecimalFormat("###.###", new DecimalFormatSymbols(Locale.US));
                String dd = df.format(d);
                // setText fires afterTextChanged, which parses the new value and passes it to
                // player.setOffSet. The plus and minus buttons therefore take effect on playback
                // immediately.
                offset_text.setText(dd);
                valueTextView.setText(dd + " s");
                valueTextView.setTag("" + dd);
            }
        });

        plus_offset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String seconds = offset_text.getText().toString().trim();
                if (seconds.isEmpty()) {
                    seconds = "0.0";
                }
                double d = 0.0;
                if (seconds.length() > 0) {
                    try {
                        d = Double.parseDouble(seconds);
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                }
                // Floating error is hidden by the format; for example, 1.2 + 0.1 gives
                // 1.3000000000000003, which is shown as "1.3".
                d += 0.1;
                DecimalFormat df = new DecimalFormat("###.###", new DecimalFormatSymbols(Locale.US));
                String dd = df.format(d);
                offset_text.setText(dd);
                valueTextView.setText(dd + " s");
                valueTextView.setTag("" + dd);
            }
        });

        offset_text.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Empty text counts as "0.0". The trimmed text becomes the tag, is parsed back,
                // and the label is then replaced with Double.toString plus "s". For example, "1.5"
                // shows "1.5s" and sets the offset to 1500 ms, while unparsable text shows "0.0s"
                // and sets 0.
                String seconds = s.toString();
                if (seconds.isEmpty()) {
                    seconds = "0.0";
                }
                valueTextView.setText(seconds + " s");
                valueTextView.setTag(seconds.trim());


                String tag = (String) valueTextView.getTag();

                if (tag == null) {
                    tag = "0.0";
                }
                double offset = 0.0;
                if (tag.length() > 0) {
                    try {
                        offset = Double.parseDouble(tag);
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                }


                // The cast truncates toward zero, so 1.5 s gives 1500 ms and -0.25 s gives -250
                // ms.
                long dOffset = (long) (offset * 1000);

                String final_ = offset + "s";

                valueTextView.setText(final_);

                player.setOffSet(dOffset);


            }
        });

        // Closing with Finish keeps the offset already applied to the player but writes nothing to
        // preferences, so it is not restored the next time the file is loaded.
        finishButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });


        // Set does not call setOffSet, because the watcher has already applied the value. It only
        // stores it, for example "1.5" as 1500 under subtitleUrl, and does nothing when no
        // subtitle path longer than 10 characters is known.
        setButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String tag = (String) valueTextView.getTag();
                if (tag == null) {
                    tag = "0.0";
                }
                double offset = 0.0;
                if (tag.length() > 0) {
                    try {
                        offset = Double.parseDouble(tag);
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                }


                // store the offset in ms per subtitle file
                long subtitle_offset = (long) (offset * 1000);
                if (subtitleUrl != null) {
                    if (subtitleUrl.length() > 10) {
                        App.getInstance().prefs.edit().putLong(subtitleUrl, subtitle_offset).apply();
                    }

                }

                dialog.dismiss();
            }
        });

        if (subtitleUrl != null) {
            if (subtitleUrl.length() > 10) {

                // -1000 is the not-stored marker. A stored 2500 fills in "2.5", and that setText
                // also fires the watcher, which reapplies 2500 ms to the player. A stored offset
                // of exactly -1000 ms looks the same as no entry and leaves the fields blank.
                long off_set = App.getInstance().prefs.getLong(subtitleUrl, -1000);
                if (off_set != -1000) {

                    DecimalFormat df = new DecimalFormat("###.###", new DecimalFormatSymbols(Locale.US));
                    String vv = df.format((off_set / 1000.0));
                    offset_text.setText(vv);
                    valueTextView.setText(vv + " s");
                    valueTextView.setTag("" + vv);
                }
            }
        }


        dialog.show();


    }

    /**
     * If WRITE_EXTERNAL_STORAGE is denied, the user sees a toast and both storage permissions are
     * requested under code 1000. onRequestPermissionsResult does not handle that code, so the file
     * is picked only on a later try.
     */
    void loadSubtitleFile() {

        int check = ContextCompat.checkSelfPermission(VideoPlayerActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (check == PackageManager.PERMISSION_DENIED) {

            Toast.makeText(getBaseContext(), "Please grant Permission and retry", Toast.LENGTH_SHORT).show();
            ActivityCompat.requestPermissions(VideoPlayerActivity.this,
                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    1000);

        } else {
            String path = Environment.getExternalStorageDirectory().toString();
            StorageChooser chooser = new StorageChooser.Builder().withActivity(VideoPlayerActivity.this).withFragmentManager(getFragmentManager()).a(false).c(false).b(true).b("file").a(path).build();

            chooser.a(new StorageChooser.d() {
                @Override
                public void a(String path) {
                    // A null path does nothing. The suffix test is case-sensitive, so "movie.srt"
                    // is accepted and "MOVIE.SRT" gets the toast. Both accepted suffixes are added
                    // with CaptionsView.CMime.SUBRIP.
                    if (path != null) {
                        if (path.endsWith(".srt") || path.endsWith(".vtt")) {

                            // Recording the path here lets the offset dialog read and save the
                            // offset under this file's key.
                            subtitleUrl = path;

                            // The stored offset, or 0 when none is stored, is set before the
                            // subtitle is added, so captions from this file start with its saved
                            // shift.
                            long off_set = App.getInstance().prefs.getLong(path, 0);

                            player.setOffSet(off_set);

                            player.addSubtitle(path, CaptionsView.CMime.SUBRIP, "");


                        } else {
                            Toast.makeText(getBaseContext(), getString(R.string.srt_vtt_only_sub), Toast.LENGTH_SHORT).show();
                        }
                    }

                }


            });
            chooser.a();
        }
    }

    /**
     * Opened by key action 11. Item 0 leads to the subtitle dialog and item 1 to an exit
     * confirmation. Unlike the toolbar's close, this exit also releases the player before
     * finishing.
     */
    void showOptionsDialog() {

        CharSequence cs[] = new CharSequence[]{
                "Subtitles",
                getString(R.string.exit_label)};


        AlertDialog.Builder build3 = new AlertDialog.Builder(VideoPlayerActivity.this);
        build3.setTitle(getString(R.string.options_label));
        build3.setItems(cs, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, final int which) {
                dialog.dismiss();
                try {
                    // The controls are shown again so the player UI is visible behind whichever
                    // dialog follows. Any exception is logged and the choice still runs.
                    player.showControls();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                dialog.dismiss();
                switch (which) {
                    case 0:


                        showSubtitleOptions();


                        break;
                    case 1:


                        final AlertDialog alertDialog = new AlertDialog.Builder(VideoPlayerActivity.this).create();
                        alertDialog.setTitle(getString(R.string.exit_label));
                        alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {

                            }
                        });

                        alertDialog.setMessage(getString(R.string.stop_playback_exit_mess));

                        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.yes_label), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                try {
                                    player.stop();
                                    // release follows stop so the player's resources are freed
                                    // before finish(). If either call throws, the exception is
                                    // logged and finish() still runs.
                                    player.release();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                finish();
                            }
                        });

                        alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, getString(R.string.no_label), new DialogInterface.OnClickListener() {
                            @Override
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
                    default:
                        break;


                }
            }
        });
        build3.show();

    }


    /**
     * Controls are shown on every key, mapped or not. When nothing is playing, the volume cases
     * break out to super.onKeyDown, so the system handles the key. The seek cases 1 and 2 instead
     * return false, so that key is neither handled here nor passed on.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        boolean handled = true;
        player.showControls();

        // action codes come from KeyActionMapper
        switch (playbackHelper.getAction(event)) {
            case 0:
                // volume up
                if (player.isPlaying() && player.isPrepared()) {
                    try {
                        volumeIcon.getResources().getDrawable(R.drawable.ic_action_volume_up);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    volumeHandler.removeCallbacks(hideVolumeRunnable);
                    volumeControl.setVisibility(View.VISIBLE);
                    // Each press steps the stored value by 0.1 and clamps it at 1. For example, a
                    // stored 0.95 becomes 1.05 and is clamped to 1, and the slider shows 100.
                    volume = App.getInstance().prefs.getFloat("volume", 1.0f);

                    volume += 0.1f;
                    if (volume >= 1f) {
                        volume = 1f;
                    }
                    App.getInstance().prefs.edit().putFloat("volume", volume).apply();

                    player.setVolume(volume, volume);
                    double increased = volume * 100;


                    volumeSeekBar.setProgress((int) increased);
                    // Each press restarts the 2000 ms hide, so holding or repeating the key keeps
                    // the panel visible.
                    volumeHandler.postDelayed(hideVolumeRunnable, 2000);

                    return handled;
                }
                break;
            case 1:
                // skip back 20 s
                if (player.isPlaying() && player.isPrepared()) {
                    try {
                        // The skip is computed from the current position; for example, 65000 ms
                        // goes to 45000 ms.
                        int fwd = player.getCurrentPosition() - 20000;
                        player.seekTo(fwd);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return handled;
                }
                return false;
            case 2:
                // skip forward 20 s
                if (player.isPlaying() && player.isPrepared()) {
                    try {
                        int fwd = player.getCurrentPosition() + 20000;
                        player.seekTo(fwd);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return handled;
                }
                return false;
            case 3:
                // volume down
                if (player.isPlaying() && player.isPrepared()) {
                    volumeHandler.removeCallbacks(hideVolumeRunnable);
                    volumeControl.setVisibility(View.VISIBLE);
                    volume = App.getInstance().prefs.getFloat("volume", 1.0f);

                    volume -= 0.1f;
                    // Volume stops at 0. For example, a stored 0.05 goes to -0.05 and is clamped
                    // to 0, and the slider shows 0.
                    if (volume <= 0f) {
                        volume = 0f;
                    }

                    if (volume < 0.1f) {
                        try {
                            volumeIcon.getResources().getDrawable(R.drawable.ic_action_volume_off);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    App.getInstance().prefs.edit().putFloat("volume", volume).apply();

                    player.setVolume(volume, volume);
                    double increased1 = volume * 100;


                    volumeSeekBar.setProgress((int) increased1);
                    volumeHandler.postDelayed(hideVolumeRunnable, 2000);

                    return handled;
                }
                break;
            case 4:
                // play / pause toggle
                player.showControls();
                // Case 4 calls player.showControls() first and returns after the pause branch. Case 5
                // branches the same way, calls player.showControls() last, and logs any exception.
                if (player.isPlaying()) {
                    wasPlayingBeforeKey = true;
                    player.pause();
                    return handled;
                }
                // When paused but not yet prepared, the key only shows the controls and is still
                // reported as handled.
                if (player.isPrepared()) {
                    player.start();
                }
                return handled;
            case 5:
                // play / pause toggle on key up
                try {
                    if (player.isPlaying()) {
                        wasPlayingBeforeKey = true;
                        player.pause();
                    } else if (player.isPrepared()) {
                        player.start();
                    }

                    player.showControls();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return handled;
            // Unlike case 2, this forward seek does not check whether playback is running or
            // prepared. An exception from the player is logged and the key still counts as
            // handled.
            case 6:
                try {
                    int fwd = player.getCurrentPosition() + 20000;
                    player.seekTo(fwd);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return handled;
            // This is the backward counterpart of case 6, also without checking playback state. It
            // moves 20000 ms back from the current position.
            case 7:
                try {
                    int fwd = player.getCurrentPosition() - 20000;
                    player.seekTo(fwd);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return handled;
            // Starts playback without checking isPrepared, then shows the controls. A player
            // exception is logged.
            case 8:
                // play only
                try {
                    player.start();
                    player.showControls();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return handled;
            case 9:
                // pause only
                try {
                    // The flag is set before pausing, even if nothing was playing.
                    wasPlayingBeforeKey = true;
                    player.pause();
                    player.showControls();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return handled;
            case 10:
                // Goes through onBackPressed, so the first press hides visible controls and a
                // later one asks before leaving.
                onBackPressed();
                return handled;
            case 11:
                try {
                    showOptionsDialog();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return handled;
            default:
                break;
        }

        // Reached for codes without a case, and for volume keys while nothing plays. The default
        // handling then applies, for example system volume or back navigation.
        handled = super.onKeyDown(keyCode, event);
        return handled;
    }
}
