/*
 * Plays a list of live TV channels full-screen, driven by remote-control keys, the player toolbar
 * menu and dialogs. onCreate reads the channel list, start index and type from the intent, looks
 * up any cast session, prepares interstitial ads, the player and a slide-in channel list, and then
 * either casts the channel or calls playChannel to play it locally. playChannel, the player
 * callbacks and onError all read and move currentIndex, which decides what is playing; onError
 * retries or advances it depending on the channel type. Ads are requested and shown from onCreate,
 * onPrepared, onPaused and onStop only while App.fastPlayerLaunch is false. EventBus is registered
 * in onCreate and unregistered in onDestroy, and lets delayed runnables and other components hide
 * the controls or the channel list on the main thread.
 */
package com.mitavex.freeiptv.activities;

import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.bribetra.sdk.BribeTra;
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
import com.mitavex.freeiptv.adapters.ChannelListAdapter;
import com.mitavex.freeiptv.bvp.BetterVideoPlayer;
import com.mitavex.freeiptv.bvp.PlayerCallback;
import com.mitavex.freeiptv.events.PlayerEvent;
import com.mitavex.freeiptv.events.SystemEvent;
import com.mitavex.freeiptv.exomedia.core.video.scale.ScaleType;
import com.mitavex.freeiptv.helpers.CircleTransformation;
import com.mitavex.freeiptv.helpers.KeyActionMapper;
import com.mitavex.freeiptv.models.ChannelTv;
import com.squareup.picasso.Picasso;
import com.tuyenmonkey.mkloader.MKLoader;

import java.util.ArrayList;
import java.util.Random;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class PlayerActivityLiveTV extends AppCompatActivity implements PlayerCallback {
    int selectedIndex = 0;
    private ChannelListAdapter channelAdapter;

    private BetterVideoPlayer videoPlayer;
    ScaleType[] scaleTypes = {ScaleType.CENTER_CROP, ScaleType.NONE, ScaleType.FIT_CENTER};
    int[] emptyIds = new int[0];
    /**
     * Read from preferences in onCreate; when false, onPrepared hides the logo once the stream is
     * ready, while playChannel makes it visible again for every new channel.
     */
    boolean showChannelLogo = true;
    /**
     * Passed to the ChannelListAdapter constructor together with 200.
     */
    int layoutWidth = 1919;
    /**
     * Position in channels of the playing channel: taken from the intent and clamped in onCreate,
     * rewritten by playChannel through indexOf, and advanced with wrap-around by onError.
     */
    int currentIndex = 0;
    ImageView channelImage;
    /**
     * Turns key events into the integer action codes that onKeyDown switches on.
     */
    KeyActionMapper keyMapper = new KeyActionMapper();
    RecyclerView channelList;
    Menu menu;
    /**
     * Used only for the hide-controls runnable, so removeCallbacks on it can cancel a pending
     * hide.
     */
    Handler handler = new Handler();
    RelativeLayout channelsLayout, controlsLayout;
    Animation slideDownAnim, slideUpAnim, slideLeftAnim, slideRightAnim, slideUp2Anim, slideDown2Anim;
    ArrayList<ChannelTv> channels;
    View decorView;
    private CastSession castSession;
    private final SessionManagerListener sessionListener = new CastSessionListener();
    private SessionManager sessionManager;
    Toast toast;
    MKLoader loadingProgress;
    InterstitialAd interstitialAd;
    /**
     * Set to true by adDelayRunnable once App.bufferDuration has passed after onCreate; onStop
     * picks its branch from it.
     */
    boolean adDelayElapsed = false;
    Runnable adDelayRunnable;
    Handler adDelayHandler;
    /**
     * Counts consecutive load errors for type "1" channels; onPrepared and the skip in onError
     * reset it to 0.
     */
    int failureCount = 0;
    /**
     * Channel type string from the intent, "1" when the extra is absent; "2" stops casting and the
     * random prepare-time ads, and "3" turns on the player's channel info and its own ad chance.
     */
    String channelType = "-1";
    boolean pauseRequested = false;
    /**
     * Makes the volume call in onPrepared run only on the first successful prepare of this
     * activity.
     */
    boolean speedApplied = false;
    /**
     * While true, onPaused schedules no interstitial.
     */
    boolean adBlocked = false;
    /**
     * Set by playChannel and cleared when the prepare-time ad is shown, so at most one such ad
     * follows each channel switch.
     */
    boolean adPending = false;

    /**
     * Builds a three-item options list whose positions map straight onto the switch cases: 0
     * toggles the channel list, 1 cycles the video scale type and 2 asks before stopping playback
     * and finishing.
     */
    void showOptionsDialog() {
        final CharSequence tracks[] = new CharSequence[3];
        int i = 0;
        if (true) {
            tracks[i++] = "Channels";
        }
        tracks[i++] = "Change Aspect Ratio";
        tracks[i++] = getString(R.string.exit_label);

        AlertDialog.Builder builder = new AlertDialog.Builder(PlayerActivityLiveTV.this);
        builder.setTitle(getString(R.string.options_label));
        builder.setItems(tracks, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                try {
                    // Showing the controls on any choice keeps the toolbar visible behind whatever
                    // happens next; a failure here is only logged so the chosen action still runs.
                    videoPlayer.showControls();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                switch (item) {
                    case 0:

                        if (channelsLayout.getVisibility() == View.VISIBLE) {
                            channelsLayout.startAnimation(slideRightAnim);
                            channelsLayout.setVisibility(View.GONE);

                        } else {
                            try {
                                // Scrolls before the list slides in so the playing channel is
                                // already on screen.
                                channelList.scrollToPosition(currentIndex);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                            showChannelList();

                        }
                        dialog.dismiss();
                        break;
                    case 1:
                        videoPlayer.cycleScaleType();
                        break;
                    case 2:
                        dialog.dismiss();
                        final AlertDialog alert = new AlertDialog.Builder(PlayerActivityLiveTV.this).create();
                        alert.setTitle(getString(R.string.exit_label));
                        alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {

                            }
                        });
                        alert.setMessage(getString(R.string.stop_playback_exit_mess));
                        alert.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.yes_label), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {

                                // The player is stopped and released before finish so playback
                                // does not continue while the activity winds down.
                                try {
                                    videoPlayer.stop();
                                    videoPlayer.release();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                finish();
                            }
                        });
                        alert.setButton(DialogInterface.BUTTON_NEUTRAL, getString(R.string.no_label), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();


                            }
                        });
                        try {
                            alert.show();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }

                        break;

                }
            }
        });
        builder.show();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Action codes come from keyMapper: 0 and 3 open the options dialog, 4 toggles play/pause,
        // 5 pauses or resumes, 10 acts as back and 11 toggles the channel list; any other code
        // returns false.
        switch (keyMapper.getAction(event)) {

            case 0:
            case 3:
                if (channelsLayout.getVisibility() == View.VISIBLE) {
                    // Returning false while the channel list is open leaves the key unhandled
                    // here, so the list can use it for its own navigation.
                    return false;
                }
                showOptionsDialog();
                return true;
            case 4:
                if (channelsLayout.getVisibility() == View.VISIBLE) {
                    return false;
                }
                videoPlayer.togglePlayPause();

                return true;
            // Unlike code 4, this works even while the channel list is open, and it resumes only a
            // prepared player so nothing starts before a source has loaded.
            case 5:

                try {
                    if (videoPlayer.isPlaying()) {
                        videoPlayer.pause();
                    } else if (videoPlayer.isPrepared()) {
                        videoPlayer.start();
                    }

                    videoPlayer.showControls();

                } catch (Exception e) {
                    e.printStackTrace();
                }
                return true;
            case 10:

                // Back while the list is open only closes the list; otherwise the user must
                // confirm before playback stops.
                if (channelsLayout.getVisibility() == View.VISIBLE) {
                    hideChannelList();

                } else {
                    final AlertDialog alert = new AlertDialog.Builder(PlayerActivityLiveTV.this).create();
                    alert.setTitle(getString(R.string.exit_label));
                    alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {

                        }
                    });
                    alert.setMessage(getString(R.string.stop_playback_exit_mess));
                    alert.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.yes_label), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            try {
                                videoPlayer.stop();
                                videoPlayer.release();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // Calls the superclass directly because this class's onBackPressed
                            // would show the confirmation again instead of leaving.
                            PlayerActivityLiveTV.super.onBackPressed();
                        }
                    });
                    alert.setButton(DialogInterface.BUTTON_NEUTRAL, getString(R.string.no_label), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();

                        }
                    });
                    try {
                        alert.show();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                }


                return true;

            case 11:

                if (channelsLayout.getVisibility() == View.VISIBLE) {
                    channelsLayout.startAnimation(slideRightAnim);
                    channelsLayout.setVisibility(View.GONE);
                } else {
                    try {
                        channelList.scrollToPosition(currentIndex);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                    showChannelList();
                }
                return true;


        }
        return false;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_exo_media);
        channelImage = (ImageView) findViewById(R.id.channel_image_loader);
        loadingProgress = (MKLoader) findViewById(R.id.loading_progress_tv);
        // The whole list is shared with the adapter and with onError, which may remove entries; a
        // missing or empty list makes the later channels.get(currentIndex) calls throw.
        channels = getIntent().getParcelableArrayListExtra("channels");
        currentIndex = getIntent().getIntExtra("index", 0);
        channelType = getIntent().getStringExtra("type");
        showChannelLogo = App.getInstance().prefs.getBoolean("prefs_show_channel_logo_tv", true);
        // A missing "type" extra falls back to "1", the type that onError retries before skipping.
        if (channelType == null)
            channelType = "1";

        // Any failure in the cast lookup leaves castSession and sessionManager null, so playback
        // stays local and the cast calls in onPause and onResume only log.
        try {
            sessionManager = CastContext.getSharedInstance(this).getSessionManager();
            castSession = sessionManager.getCurrentCastSession();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // With a cast session already running, type "2" channels only show a message and are
        // played locally further down, while every other type is handed to App.castChannel and not
        // played locally.
        if (castSession != null) {
            if (channelType.equalsIgnoreCase("2")) {
                Toast.makeText(getBaseContext(), "Chromecast is not supported on IPTV [BackUp] Channels ", Toast.LENGTH_LONG).show();
            } else {
                App.getInstance().castChannel(PlayerActivityLiveTV.this, channels.get(currentIndex), channels);
            }

        }
        toast = Toast.makeText(getBaseContext(), "", Toast.LENGTH_SHORT);
        // Registers the onMessageEvent subscribers; onDestroy unregisters them.
        EventBus.getDefault().register(this);

        MobileAds.initialize(this, getResources().getString(R.string.admob_app_id));
        // Create the interstitial.
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getResources().getString(R.string.admob_intersticial_ad));
        // Loading a new ad when one closes keeps an ad ready for the next show call.
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                // Load the next interstitial.
                loadInterstitialAd();
            }
        });
        loadInterstitialAd();


        // Posted once below with App.bufferDuration as its delay; it only flips adDelayElapsed for
        // onStop.
        adDelayRunnable = new Runnable() {
            public void run() {
                adDelayElapsed = true;

            }
        };

        adDelayHandler = new Handler();
        adDelayHandler.postDelayed(adDelayRunnable, App.bufferDuration);

        if (!App.fastPlayerLaunch) {
            BribeTra.a("YOUR_BRIBETRA_APP_KEY");
            BribeTra.a_2.a(PlayerActivityLiveTV.this);
        }

        channelList = (RecyclerView) findViewById(R.id.listview);
        videoPlayer = (BetterVideoPlayer) findViewById(R.id.video_view);
        // Auto-play starts each source as soon as it is ready, and the player hides its controls
        // 5000 ms after playback starts.
        videoPlayer.setAutoPlay(true);
        videoPlayer.setHideControlsOnPlay(true);
        videoPlayer.setHideControlsDuration(5000);
        videoPlayer.setCallback(this);
        videoPlayer.setWindow(getWindow());
        videoPlayer.setTVMode(true);
        if (channelType.equalsIgnoreCase("3"))
            videoPlayer.enableChannelInfo();
        // The live-TV menu goes into the player's own toolbar, and the cast route button is
        // attached to it; failing to add that button is only logged.
        videoPlayer.getToolbar().inflateMenu(R.menu.menu_live_tv);
        try {
            CastButtonFactory.setUpMediaRouteButton(getApplicationContext(), videoPlayer.getToolbar().getMenu(),
                    R.id.media_route_menu_item);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        menu = videoPlayer.getToolbar().getMenu();
        // action_episodes shows the channel list, action_close closes the list or asks to exit,
        // and action_scale cycles the scale type; every branch ends by returning false.
        videoPlayer.getToolbar().setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getItemId() == R.id.action_episodes) {
                    try {
                        channelList.scrollToPosition(currentIndex);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    showChannelList();
                } else if (item.getItemId() == R.id.action_close) {
                    if (channelsLayout.getVisibility() == View.VISIBLE) {
                        hideChannelList();
                        return true;
                    }
                    final AlertDialog alert = new AlertDialog.Builder(PlayerActivityLiveTV.this).create();
                    alert.setTitle(getString(R.string.exit_label));
                    alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {

                        }
                    });
                    alert.setMessage(getString(R.string.stop_playback_exit_mess));
                    alert.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.yes_label), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            try {
                                videoPlayer.stop();
                                videoPlayer.release();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // Uses the superclass back handling so the confirmation in
                            // onBackPressed is not shown a second time.
                            PlayerActivityLiveTV.super.onBackPressed();
                        }
                    });
                    alert.setButton(DialogInterface.BUTTON_NEUTRAL, getString(R.string.no_label), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();

                        }
                    });
                    try {
                        alert.show();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                } else if (item.getItemId() == R.id.action_scale) {

                    videoPlayer.cycleScaleType();


                }


                return false;
            }
        });

        channelList.setLayoutManager(new LinearLayoutManager(this));
        videoPlayer.getVideoView().setScaleType(ScaleType.NONE);
        // The adapter gets the same channels list and this activity, so removals made in onError
        // show up after notifyDataSetChanged.
        channelAdapter = new ChannelListAdapter(getBaseContext(), channels, this, layoutWidth,
                200);
        channelList.setAdapter(channelAdapter);
        channelAdapter.notifyDataSetChanged();
        channelsLayout = (RelativeLayout) findViewById(R.id.channels_rel);
        controlsLayout = (RelativeLayout) findViewById(R.id.controls);
        decorView = getWindow().getDecorView();
        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_FULLSCREEN);
        slideDownAnim = AnimationUtils.loadAnimation(getApplicationContext(),
                R.anim.slide_down);
        slideUpAnim = AnimationUtils.loadAnimation(getApplicationContext(),
                R.anim.slide_up);
        slideDown2Anim = AnimationUtils.loadAnimation(getApplicationContext(),
                R.anim.slide_down2);
        slideUp2Anim = AnimationUtils.loadAnimation(getApplicationContext(),
                R.anim.slide_up2);

        slideLeftAnim = AnimationUtils.loadAnimation(getApplicationContext(),
                R.anim.slide_left);
        slideRightAnim = AnimationUtils.loadAnimation(getApplicationContext(),
                R.anim.slide_right);
        // The index is read again and reset to 0 when out of range; for example index 7 with 5
        // channels starts the first channel.
        currentIndex = getIntent().getIntExtra("index", 0);
        if (currentIndex < 0 || currentIndex >= channels.size())
            currentIndex = 0;
        String url = channels.get(currentIndex).url;
        if (channelType.equalsIgnoreCase("3"))
            videoPlayer.setChannelInfo(channels.get(currentIndex));
        // Plays locally when nothing is cast, and also for type "2", which is never handed to the
        // cast session.
        if (castSession == null || channelType.equalsIgnoreCase("2")) {
            videoPlayer.getVideoView().setScaleType(ScaleType.NONE);
            playChannel(channels.get(currentIndex));
        }


    }

    /**
     * Requests a new interstitial only when App.fastPlayerLaunch is false; it is called once from
     * onCreate and again after every ad closes.
     */
    private void loadInterstitialAd() {

        if (!App.fastPlayerLaunch) {
            AdRequest adRequest =
                    new AdRequest.Builder().build();
            interstitialAd.loadAd(adRequest);
        }

    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            // Reapplied whenever the window regains focus, for example after a dialog closes,
            // because the system bars can come back while focus is elsewhere.
            decorView.setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            // Set the content to appear under the system bars so that the
                            // content doesn't resize when the system bars hide and show.
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            // Hide the nav bar and status bar
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION

                            | View.SYSTEM_UI_FLAG_FULLSCREEN);
        }
    }


    /**
     * Makes the list visible before starting the slide-in animation, then once per install
     * schedules a help dialog about long-pressing to add favourites.
     */
    void showChannelList() {

        channelsLayout.setVisibility(View.VISIBLE);

        channelsLayout.startAnimation(slideLeftAnim);
        try {
            if (!App.getInstance().prefs.getBoolean("help_long_press_shown_player", false)) {
                // The dialog appears 2000 ms after the list opens and cannot be cancelled, so it
                // stays until the user taps the button.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        App.getInstance().prefs.edit().putBoolean("help_long_press_shown_player", true).apply();
                        final AlertDialog longPressDialog = new AlertDialog.Builder(PlayerActivityLiveTV.this)
                                .create();
                        longPressDialog.setTitle(R.string.add_fav_label);
                        longPressDialog.setCancelable(false);
                        longPressDialog.setIcon(R.drawable.ic_action_favorite);
                        longPressDialog.setMessage(getString(R.string.long_press_mess));
                        longPressDialog.setButton(DialogInterface.BUTTON_POSITIVE,
                                getString(R.string.got_it), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();

                                    }
                                });
                        try {
                            longPressDialog.show();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }, 2000);

                // The flag is also saved right away, so opening the list again within those 2
                // seconds does not schedule a second help dialog.
                App.getInstance().prefs.edit().putBoolean("help_long_press_shown_player", true).apply();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    void hideChannelList() {
        // The slide-out animation is started before the view is set to GONE.
        channelsLayout.startAnimation(slideRightAnim);
        channelsLayout.setVisibility(View.GONE);

    }


    @Override
    public void onBackPressed() {
        // Back goes through three stages: it closes an open channel list, then hides visible
        // controls, and only then asks to stop playback and leave.
        if (channelsLayout.getVisibility() == View.VISIBLE) {
            channelsLayout.startAnimation(slideRightAnim);
            channelsLayout.setVisibility(View.GONE);
        } else if (videoPlayer.isControlsShown()) {
            videoPlayer.hideControls();
        } else {
            // Showing the controls with the dialog keeps the toolbar in view while the user
            // decides.
            videoPlayer.showControls();
            final AlertDialog alert = new AlertDialog.Builder(PlayerActivityLiveTV.this).create();
            alert.setTitle(getString(R.string.exit_label));
            alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {

                }
            });
            alert.setMessage(getString(R.string.stop_playback_exit_mess));
            alert.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.yes_label), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    try {
                        videoPlayer.stop();
                        videoPlayer.release();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // The superclass handling finishes the activity without asking again.
                    PlayerActivityLiveTV.super.onBackPressed();
                }
            });
            alert.setButton(DialogInterface.BUTTON_NEUTRAL, getString(R.string.no_label), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();

                }
            });
            try {
                alert.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onStarted(BetterVideoPlayer player) {


    }

    /**
     * Cancels any pending hide so the controls stay on screen while paused.
     */
    @Override
    public void onPaused(final BetterVideoPlayer player) {
        try {
            if (hideControlsRunnable != null)
                handler.removeCallbacks(hideControlsRunnable);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        if (!App.fastPlayerLaunch) {
            if (!adBlocked)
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
        // Clears the loading indicator that playChannel showed, and resets failureCount so later
        // errors start a new retry count.
        loadingProgress.setVisibility(View.GONE);
        if (!showChannelLogo)
            channelImage.setVisibility(View.GONE);
        failureCount = 0;
        try {
            player.getToolbar().setTitle(channels.get(currentIndex).name);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        if (!speedApplied)

            try {
                speedApplied = true;
                player.setVolume(1.0f, 1.0f);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        try {
            // Marking the channel as worked keeps onError from removing it from the list if it
            // fails later.
            channels.get(currentIndex).worked = true;
        } catch (Exception ex) {
            ex.printStackTrace();
        }


        if (!App.fastPlayerLaunch) {
            //Admob Ads
            if (!channelType.equalsIgnoreCase("3") && !channelType.equalsIgnoreCase("2")) {
                if (adPending) {
                    if (new Random().nextInt(4) == 1) {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (interstitialAd.isLoaded()) {
                                    Toast.makeText(getBaseContext(), getString(R.string.please_wait_ads_mess), Toast.LENGTH_SHORT).show();
                                    interstitialAd.show();
                                    adPending = false;
                                }

                            }
                        }, 1000);
                    }
                }
            }

            // Only type "3" reaches this block; nextInt(6) returns 0 to 5 and only 3 passes, a 1
            // in 6 chance on every prepare, without checking adPending.
            if (channelType.equalsIgnoreCase("3") && !channelType.equalsIgnoreCase("2")) {
                if (new Random().nextInt(6) == 3) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {

                            if (interstitialAd.isLoaded()) {
                                Toast.makeText(getBaseContext(), getString(R.string.please_wait_ads_mess), Toast.LENGTH_SHORT).show();
                                interstitialAd.show();
                            }

                        }
                    }, 1000);
                }
            }
        }
        // Starts playback 200 ms after prepare even though auto-play is on.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                player.start();
            }
        }, 200);


    }


    Runnable hideControlsRunnable;

    @Override
    public void onBuffering(int progress) {

    }

    @Override
    protected void onStop() {
        // While fastPlayerLaunch is off, the branch depends on adDelayElapsed: after the delay the
        // BribeTra calls run, and before it a loaded interstitial is shown instead.
        if (!App.fastPlayerLaunch) {
            if (adDelayElapsed) {
                try {
                    if (BribeTra.a_2.c(PlayerActivityLiveTV.this)) {
                        BribeTra.a_2.b(PlayerActivityLiveTV.this);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            } else {
                if (interstitialAd.isLoaded()) {
                    interstitialAd.show();
                }
            }
        } else {
            try {
                handler.removeCallbacks(adDelayRunnable);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        super.onStop();
    }

    @Override
    public void onError(final BetterVideoPlayer player, Exception e) {
        // Returns early on an empty list, since every path below reads channels.get(currentIndex).
        if (channels.size() == 0)
            return;
        if (channelType == null)
            channelType = "1";
        // Type "1" channels are retried in place: errors one to three raise failureCount to 1, 2
        // and 3, each with a retry after 2000 ms, and the fourth error sees 3 > 2, so the code
        // shows a message, resets the count and plays the next channel, wrapping to 0 after the
        // last.
        if (channelType.equals("1")) {
            if (failureCount > 2) {
                toast.setText("Failed to load " + channels.get(currentIndex).name);
                toast.show();
                failureCount = 0;
                currentIndex++;
                if (currentIndex >= channels.size())
                    currentIndex = 0;
                playChannel(channels.get(currentIndex));
            } else {
                failureCount++;
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        playChannel(channels.get(currentIndex));
                    }
                }, 2000);
            }

        } else {
            // Other types never retry; the failed channel is skipped at once, or removed if it
            // never prepared and the prefs_remove_channel_tv preference (default true) is set.
            toast.setText("Failed to load " + channels.get(currentIndex).name);
            toast.show();

            if (channels.get(currentIndex).worked) {
                currentIndex++;
            } else {
                if (App.getInstance().prefs.getBoolean("prefs_remove_channel_tv", true)) {
                    // After a removal currentIndex already points at the following channel; for
                    // example removing index 4 of 5 leaves 4 channels, and the check below wraps 4
                    // back to 0.
                    channels.remove(currentIndex);
                    channelAdapter.notifyDataSetChanged();
                } else {
                    currentIndex++;
                }
            }
            if (currentIndex >= channels.size())
                currentIndex = 0;
            // Sets the source directly instead of calling playChannel, so the logo, loader and
            // adPending are left as they were; if the last channel was removed, channels.get(0)
            // throws inside this try and is only logged.
            try {
                String url = channels.get(currentIndex).url;
                player.reset();
                player.setSource(Uri.parse(url));
            } catch (Exception exc) {
                exc.printStackTrace();
            }
        }
    }

    /**
     * Reloads the current channel's URL; unlike onError it has no empty-list check.
     */
    @Override
    public void onRetry(BetterVideoPlayer player) {
        String url = channels.get(currentIndex).url;
        player.reset();
        player.setSource(Uri.parse(url));
    }


    @Override
    public void onControlsVisibilityChanged(BetterVideoPlayer player, boolean visible) {

        // Each time the controls appear, any pending hide is cancelled and a new one is posted, so
        // they hide 5000 ms after the latest show.
        if (visible) {
            if (hideControlsRunnable != null)
                handler.removeCallbacks(hideControlsRunnable);
            hideControlsRunnable = new Runnable() {
                public void run() {
                    // The hide goes through EventBus and is handled by the onMessageEvent
                    // subscriber below on the main thread.
                    EventBus.getDefault().post(RESULT_EVENT_PLAYER_CTIVITY_LIVE.HIDE);
                }
            };
            handler.postDelayed(hideControlsRunnable, 5000);
        }
    }

    /**
     * Receives the enum events posted by hideControlsRunnable; it does not check the value, so
     * SHOW also hides the controls.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(RESULT_EVENT_PLAYER_CTIVITY_LIVE event) {
        if (videoPlayer.isControlsShown()) {
            videoPlayer.hideControls();
        }
    }

    /**
     * Starts local playback of a channel: it loads the logo, shows the loading indicator, marks an
     * ad as pending and sets the source; onPrepared or onError takes over from there.
     */
    public void playChannel(final ChannelTv channel) {
        // Only logo URLs longer than 10 characters are loaded, and an OutOfMemoryError from image
        // loading is caught and logged rather than ending the app.
        if (channel.logoUrl != null && channel.logoUrl.length() > 10) {
            try {
                Picasso.with(getBaseContext()).load(channel.logoUrl).fit().transform(new CircleTransformation()).centerCrop().into(channelImage);
            } catch (OutOfMemoryError error) {
                error.printStackTrace();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        loadingProgress.setVisibility(View.VISIBLE);
        channelImage.setVisibility(View.VISIBLE);
        adPending = true;
        try {
            // indexOf matches with equals, so a channel that is not in the list gives -1, and
            // later channels.get(currentIndex) calls would throw.
            currentIndex = channels.indexOf(channel);
            videoPlayer.reset();
            videoPlayer.setSource(Uri.parse(channel.url));

        } catch (Exception exc) {
            exc.printStackTrace();
        }
        if (channelType.equalsIgnoreCase("3"))
            videoPlayer.setChannelInfo(channel);
    }

    /**
     * Only the resumed and started callbacks act; every other session event is ignored.
     */
    private class CastSessionListener implements SessionManagerListener {

        @Override
        public void onSessionEnded(Session session, int error) {
        }

        @Override
        public void onSessionResumed(Session session, boolean wasSuspended) {
            invalidateOptionsMenu();
        }

        @Override
        public void onSessionResumeFailed(Session session, int error) {
        }

        @Override
        public void onSessionStarted(Session session, String sessionId) {
            // When a session starts while the local player is prepared, the current channel (index
            // clamped to 0 if out of range) is handed to the cast session, except for type "2".
            invalidateOptionsMenu();

            if (videoPlayer.isPrepared()) {
                if (currentIndex < 0 || currentIndex >= channels.size())
                    currentIndex = 0;
                if (!channelType.equalsIgnoreCase("2"))
                    App.getInstance().castChannel(PlayerActivityLiveTV.this, channels.get(currentIndex), channels);
            }
        }

        @Override
        public void onSessionStarting(Session session) {
        }

        @Override
        public void onSessionStartFailed(Session session, int error) {
        }

        @Override
        public void onSessionEnding(Session session) {
        }

        @Override
        public void onSessionResuming(Session session, String sessionId) {
        }

        @Override
        public void onSessionSuspended(Session session, int reason) {
        }
    }

    /**
     * Lets other components close the channel list by posting HIDE_CHANNEL_LIST; other actions are
     * ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(SystemEvent event) {
        switch (event.action) {
            case HIDE_CHANNEL_LIST:
                if (channelsLayout.getVisibility() == View.VISIBLE) {
                    hideChannelList();
                }
                break;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(PlayerEvent event) {
        switch (event.action) {
            default:
                break;
        }
    }

    /**
     * The cast listener is attached only between onResume and onPause; a null sessionManager from
     * a failed lookup makes both calls throw, and the error is only logged.
     */
    @Override
    protected void onPause() {
        try {
            sessionManager.removeSessionManagerListener(sessionListener);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        try {
            // castSession is refreshed on each resume, since a session may have started or ended
            // while the activity was paused.
            castSession = sessionManager.getCurrentCastSession();
            sessionManager.addSessionManagerListener(sessionListener);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // Matches the register call in onCreate, so no events reach this activity after it is
        // destroyed.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * Values posted through EventBus to the controls subscriber; only HIDE is posted in this file.
     */
    public enum RESULT_EVENT_PLAYER_CTIVITY_LIVE {
        SHOW, HIDE
    }

}
