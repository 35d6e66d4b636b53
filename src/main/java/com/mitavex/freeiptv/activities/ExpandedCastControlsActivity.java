/*
 * Shows the Cast expanded controller with extra buttons to switch subtitles, sources or channels,
 * and reloads media on the receiver when the user picks one. onCreate wires the buttons, the ad,
 * the loading indicator and a status listener. The dialogs either set App.currentUrl directly or
 * ask App to fetch a subtitle. loadMedia builds a MediaInfo from App's static state and loads it
 * through the current session's RemoteMediaClient. A subtitle pick finishes later: the dialog sets
 * awaitingSubtitles, and an EventBus SUB_READY event triggers loadMedia. Sources that can't be
 * played directly are opened in an off-screen XWalkView, whose PageResourceClient reads a stream
 * URL from the finished page, adds it to App.videoSources and calls loadMedia.
 */
package com.mitavex.freeiptv.activities;

import android.annotation.TargetApi;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PersistableBundle;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.view.View;
import android.webkit.ValueCallback;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaTrack;
import com.google.android.gms.cast.framework.CastButtonFactory;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.Session;
import com.google.android.gms.cast.framework.SessionManager;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.cast.framework.media.widget.ExpandedControllerActivity;
import com.google.android.gms.common.images.WebImage;
import com.mitavex.freeiptv.App;
import com.mitavex.freeiptv.R;
import com.mitavex.freeiptv.helpers.PlayerAction;
import com.mitavex.freeiptv.models.ChannelTv;
import com.mitavex.freeiptv.models.Subtitle;
import com.mitavex.freeiptv.models.VideoSource;

import java.net.URLDecoder;
import java.util.ArrayList;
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

public class ExpandedCastControlsActivity extends ExpandedControllerActivity {
    /**
     * Browser used only to open pages and pull stream URLs out of their DOM through
     * PageResourceClient; it is not added to the layout here.
     */
    XWalkView webView;
    private Button subtitleButton;
    private Button sourceButton;
    private AdView adView;
    /**
     * Built in the constructor so that it already exists when onResume first registers it and
     * onPause removes it.
     */
    private final SessionManagerListener sessionListener;
    /**
     * The client and listener are kept together so that onDestroy removes the same listener from
     * the same client it was added to.
     */
    private RemoteMediaClient statusClient;
    private RemoteMediaClient.Listener statusListener;
    ProgressBar loadingIndicator;
    /**
     * Local copy of App's subtitle list, filled in onCreate; showSubtitleDialog may remove an
     * entry from this copy without touching App's list.
     */
    ArrayList<Subtitle> subtitles;
    /**
     * -1 leaves no item checked in the single-choice dialog; after a pick it holds that row so the
     * dialog reopens with it checked.
     */
    int subtitleIndex = -1;
    /**
     * Set when a subtitle is picked, so that only the SUB_READY event following a pick in this
     * screen reloads the media.
     */
    boolean awaitingSubtitles = false;
    /**
     * Shared by the source dialog and the channel dialog as the checked row, so a pick in one
     * shows as checked in the other.
     */
    int sourceIndex = -1;

    public ExpandedCastControlsActivity() {
        sessionListener = new CastSessionListener();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // If the superclass setup throws, the screen is closed and the rest of onCreate, which
        // looks up views in the layout, is skipped.
        try {
            super.onCreate(savedInstanceState);
        } catch (Exception ex) {
            ex.printStackTrace();
            this.finish();
            return;
        }

        webView = new XWalkView(ExpandedCastControlsActivity.this);
        webView = new XWalkView(this);
        webView.getSettings().setAllowFileAccessFromFileURLs(false);
        webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
        webView.getSettings().setAllowContentAccess(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(false);
        webView.setResourceClient(new PageResourceClient(webView));

        // After 2 seconds: the subtitle button is shown when App has subtitles and captions_cc is
        // on; the source button is shown when there is more than one source or more than one
        // channel; with more than one channel its label switches to channel selection.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (App.getInstance().subtitles.size() > 0 && App.getInstance().prefs.getBoolean("captions_cc", false)) {
                    subtitleButton.setVisibility(View.VISIBLE);
                }
                if (App.videoSources.size() > 1 || App.channelList.size() > 1) {
                    sourceButton.setVisibility(View.VISIBLE);
                }
                if (App.channelList.size() > 1) {
                    sourceButton.setText("Change Channel");
                }
            }
        }, 2000);

        // After 1 second, the loader is hidden if the current session's client already reports a
        // media session; otherwise it waits for a playing status from the listener added below.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (CastContext.getSharedInstance(ExpandedCastControlsActivity.this).getSessionManager().getCurrentCastSession() != null &&
                        CastContext.getSharedInstance(ExpandedCastControlsActivity.this).getSessionManager().getCurrentCastSession().getRemoteMediaClient() != null &&
                        CastContext.getSharedInstance(ExpandedCastControlsActivity.this).getSessionManager().getCurrentCastSession().getRemoteMediaClient().hasMediaSession()) {
                    loadingIndicator.setVisibility(View.GONE);
                }
            }
        }, 1000);

        // Needed for onMessageEvent to receive SUB_READY; it is paired with the unregister in
        // onDestroy.
        EventBus.getDefault().register(this);
        subtitles = new ArrayList<Subtitle>();
        subtitles.addAll(App.getInstance().subtitles);
        MobileAds.initialize(this, getResources().getString(R.string.admob_app_id));
        adView = (AdView) findViewById(R.id.ad_view);
        loadingIndicator = (ProgressBar) findViewById(R.id.loader);

        // When there are both several sources and several channels, a click opens the source
        // dialog.
        sourceButton = (Button) findViewById(R.id.change_source_butt_cc);
        sourceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (App.videoSources.size() > 1) {
                    showSourceDialog();
                } else if (App.channelList.size() > 1) {
                    showChannelDialog();
                }
            }
        });

        subtitleButton = (Button) findViewById(R.id.change_sub_butt_cc);
        // With captions_cc on, the button starts hidden; the 2-second runnable above shows it
        // again once App holds at least one subtitle.
        if (App.getInstance().prefs.getBoolean("captions_cc", false)) {
            subtitleButton.setVisibility(View.GONE);
        }
        subtitleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSubtitleDialog();
            }
        });
        AdRequest adRequest = new AdRequest.Builder().build();
        // The banner request is sent only when App.fastPlayerLaunch is false; pause, resume and
        // destroy still run on the view either way.
        if (!App.fastPlayerLaunch)
            adView.loadAd(adRequest);

        // With no current cast session there is no client to listen to; onResume then closes the screen.
        CastSession castSession = CastContext.getSharedInstance(this).getSessionManager().getCurrentCastSession();
        RemoteMediaClient remoteMediaClient = castSession != null ? castSession.getRemoteMediaClient() : null;
        if(remoteMediaClient != null) {
            // Hides the loading indicator on the first onStatusUpdated() callback for which isPlaying() is true.
            statusClient = remoteMediaClient;
            statusListener = new RemoteMediaClient.Listener() {
                @Override
                public void onStatusUpdated() {
                    // The client is read again from the current session at callback time, not
                    // taken from the variable captured in onCreate.
                    RemoteMediaClient remoteMediaClient = CastContext.getSharedInstance(ExpandedCastControlsActivity.this).getSessionManager().getCurrentCastSession().getRemoteMediaClient();
                    if(remoteMediaClient != null && remoteMediaClient.isPlaying()) {
                        loadingIndicator.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onMetadataUpdated() {

                }

                @Override
                public void onQueueStatusUpdated() {

                }

                @Override
                public void onPreloadStatusUpdated() {

                }

                @Override
                public void onSendingRemoteMediaRequest() {

                }

                @Override
                public void onAdBreakStatusUpdated() {

                }
            };
            remoteMediaClient.addListener(statusListener);
        }
    }

    /**
     * No call to super here, so this overload does none of the setup done in the one-argument
     * onCreate.
     */
    @Override
    public void onCreate(Bundle savedInstanceState, PersistableBundle persistentState) {
        // Intentionally empty
    }

    /**
     * Whatever layout ID is passed, the custom layout is inflated instead; it holds the ad, loader
     * and the two buttons that onCreate looks up.
     */
    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(R.layout.cast_expanded_controller_custom_activity);
    }

    /**
     * Adds the Cast route button to the menu; the session listener calls invalidateOptionsMenu so
     * this runs again when a session starts or resumes.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.cast_menu_expanded, menu);
        CastButtonFactory.setUpMediaRouteButton(this, menu, R.id.media_route_menu_item);
        return true;
    }

    /**
     * Builds the new flags from the current decor visibility and gates each flag on the API level
     * that introduced it.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void enterImmersiveMode() {
        int newUiOptions = getWindow().getDecorView().getSystemUiVisibility();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            newUiOptions ^= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            newUiOptions ^= View.SYSTEM_UI_FLAG_FULLSCREEN;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            newUiOptions ^= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        }
        getWindow().getDecorView().setSystemUiVisibility(newUiOptions);

        // setImmersive is called only on the newest API level checked above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            setImmersive(true);
        }
    }


    @Override
    protected void onResume() {
        // Listener is added here and removed in onPause, so session events reach this screen only
        // while it is in the foreground.
        SessionManager sessionManager = CastContext.getSharedInstance(this).getSessionManager();
        sessionManager.addSessionManagerListener(sessionListener);
        CastSession session = sessionManager.getCurrentCastSession();
        // A missing session, or one for which isDisconnected() or isSuspended() is true, closes the screen.
        if (session == null || session.isDisconnected() || session.isSuspended()) {
            // finish() does not return from this method, so ad resume, immersive mode and
            // super.onResume still run when the screen closes.
            finish();
        }
        if (adView != null) {
            adView.resume();
        }
        enterImmersiveMode();
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (adView != null) {
            adView.pause();
        }
        // Paired with the add in onResume; the same listener instance is used for both calls.
        CastContext.getSharedInstance(this).getSessionManager().removeSessionManagerListener(sessionListener);
    }

    @Override
    protected void onDestroy() {
        if (adView != null) {
            adView.destroy();
        }
        if (statusClient != null) {
            statusClient.removeListener(statusListener);
        }
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * Casts App.currentUrl to the receiver, with a WebVTT text track when captions_cc is on, then
     * restarts this screen on the next status update. Callers set App.currentUrl first; with no
     * session or no client the screen just closes.
     */
    void loadMedia() {
        if (CastContext.getSharedInstance(this).getSessionManager().getCurrentCastSession() == null) {
            // App no longer connected to receiver, so close activity
            finish();
            return;
        }

        final RemoteMediaClient remoteMediaClient = CastContext.getSharedInstance(this).getSessionManager().getCurrentCastSession().getRemoteMediaClient();

        if (remoteMediaClient == null) {
            finish();
            return;
        }

        // On the first onStatusUpdated() callback after this load, opens a fresh instance of this screen,
        // removes this listener so that it fires once, and finishes the current one.
        remoteMediaClient.addListener(new RemoteMediaClient.Listener() {
            @Override
            public void onStatusUpdated() {
                Intent intent = new Intent(ExpandedCastControlsActivity.this, ExpandedCastControlsActivity.class);
                startActivity(intent);
                remoteMediaClient.removeListener(this);
                finish();
            }

            @Override
            public void onMetadataUpdated() {

            }

            @Override
            public void onQueueStatusUpdated() {

            }

            @Override
            public void onPreloadStatusUpdated() {

            }

            @Override
            public void onSendingRemoteMediaRequest() {

            }

            @Override
            public void onAdBreakStatusUpdated() {

            }
        });

        // Title and image URI come from App.apiUrl and App.accountName; the subtitle line is a
        // fixed text.
        com.google.android.gms.cast.MediaMetadata metadata =
                new com.google.android.gms.cast.MediaMetadata(com.google.android.gms.cast.MediaMetadata.MEDIA_TYPE_MOVIE);
        metadata.putString(com.google.android.gms.cast.MediaMetadata.KEY_TITLE, App.apiUrl);
        metadata.putString(com.google.android.gms.cast.MediaMetadata.KEY_SUBTITLE,
                "Free IPTV");
        metadata.addImage(new WebImage(
                android.net.Uri.parse(App.accountName)));

        // The content ID is App.currentUrl, which the source dialog and the page client set just
        // before calling here.
        MediaInfo.Builder builder = new MediaInfo.Builder(App.currentUrl);
        builder.setStreamType(MediaInfo.STREAM_TYPE_BUFFERED);
        // Check if it's an hls stream or not by simply checking the m3u8 file extension
        builder.setContentType((App.currentUrl.contains(".m3u8") ? "application/x-mpegURL" : "video/mp4"));
        builder.setMetadata(metadata);

        // This first build is the one loaded when captions_cc is off; the captions path rebuilds
        // from the same builder after adding the track.
        MediaInfo mInfo = builder.build();
        if (App.getInstance().prefs.getBoolean("captions_cc", false)) {
            String subtitleUrl = "";

            com.google.android.gms.cast.TextTrackStyle trackStyle = new com.google.android.gms.cast.TextTrackStyle();
            trackStyle.setBackgroundColor(Color.parseColor("#ad000000"));
            trackStyle.setFontFamily("Roboto Bold");
            trackStyle.setFontScale(1.5f);
            trackStyle.setEdgeColor(Color.parseColor("#FF000000"));
            trackStyle.setWindowColor(Color.parseColor("#00AA00FF"));
            trackStyle.setForegroundColor(Color.parseColor("#FFFFFF"));

            // When App.getInstance().isLoading is true, the subtitle URL points at the local proxy
            // on the phone's Wi-Fi address at App.proxyPort.
            if (App.getInstance().isLoading) {
                try {
                    WifiManager wm = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
                    int ip = wm.getConnectionInfo().getIpAddress();
                    subtitleUrl = String.format("http://%d.%d.%d.%d:" + App.proxyPort,
                            (ip & 0xff),
                            (ip >> 8 & 0xff),
                            (ip >> 16 & 0xff),
                            (ip >> 24 & 0xff)) + "/sub";
                } catch (Exception ex) {
                    ex.printStackTrace();
                    // Any failure reading the Wi-Fi address falls back to the loopback URL.
                    subtitleUrl = "http://127.0.0.1/sub";
                }
            }
            // When isLoading is false the URL is still empty here, so the loopback URL is used.
            subtitleUrl = subtitleUrl.isEmpty() ? "http://127.0.0.1/sub" : subtitleUrl;
            List<MediaTrack> tracks = new ArrayList<MediaTrack>();
            // Track ID 1 matches the active track IDs passed to load below, so the subtitle shows
            // as soon as playback starts.
            MediaTrack track = new MediaTrack.Builder(1, MediaTrack.TYPE_TEXT).setName("English Subtitle")
                    .setContentType("text/vtt").setSubtype(MediaTrack.SUBTYPE_SUBTITLES).setContentId(subtitleUrl).setLanguage("en-US").build();
            tracks.add(track);
            builder.setMediaTracks(tracks);
            builder.setTextTrackStyle(trackStyle);
            mInfo = builder.build();
            // Autoplay from position 0 with track 1 active and no custom data.
            remoteMediaClient.load(mInfo, true, 0, new long[]{1}, null);
        } else {
            remoteMediaClient.load(mInfo, true, 0);
        }
    }

    /**
     * Lists subtitles as name and language rows and, on a pick, asks App to fetch that subtitle;
     * the reload happens later in onMessageEvent. Shows a toast and returns when captions_cc is
     * off or no subtitle is available.
     */
    void showSubtitleDialog() {
        if (!App.getInstance().prefs.getBoolean("captions_cc", false)) {
            Toast.makeText(getBaseContext(), getString(R.string.please_turn_on_subtitles), Toast.LENGTH_LONG).show();
            return;
        }
        if (subtitles == null) {
            subtitles = new ArrayList<Subtitle>();
        }
        // An empty local copy is refilled from App before the check, so subtitles that App adds
        // after onCreate still appear.
        if (subtitles == null || subtitles.size() == 0) {
            subtitles.addAll(App.getInstance().subtitles);
            if (subtitles.size() == 0) {
                Toast.makeText(getBaseContext(), getString(R.string.no_sub_avail_label), Toast.LENGTH_LONG).show();
                return;
            }
        }

        Subtitle subtitleToRemove = null;

        // The loop keeps the last subtitle whose language contains the none label, so at most one
        // such entry is removed per call.
        for (Subtitle subtitle : subtitles) {
            if (subtitle.language.contains(getString(R.string.none_label))) {
                subtitleToRemove = subtitle;
            }
        }

        if (subtitleToRemove != null) {
            subtitles.remove(subtitleToRemove);
        }

        // Sized after the removal, so row i in the dialog and index i in subtitles refer to the
        // same Subtitle, which the click handler relies on.
        CharSequence[] items = new CharSequence[subtitles.size()];

        for (int i = 0; i < subtitles.size(); i++) {
            if (!subtitles.get(i).language.equals(getString(R.string.none_label))) {
                items[i] = subtitles.get(i).name + " | " + subtitles.get(i).language;
            }
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.select_sub_label));

        builder.setSingleChoiceItems(items, subtitleIndex, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // With ThreadMode.MAIN, EventBus delivers an event posted from the main thread at
                // once, so the flag must be set before loadSubtitle in case it posts SUB_READY
                // within the call.
                awaitingSubtitles = true;
                subtitleIndex = which;
                loadingIndicator.setVisibility(View.VISIBLE);
                try {
                    // A failure is only printed; the dialog still closes and the choice stays
                    // recorded in subtitleIndex.
                    App.getInstance().loadSubtitle(subtitles.get(which).url,
                            subtitles.get(which).format,
                            subtitles.get(which), "");
                } catch (Exception ex) {
                    ex.printStackTrace();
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

    /**
     * Runs on the main thread. Only SUB_READY while a pick is pending hides the loader and reloads
     * the media with the captions track; other actions and unrequested events are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(PlayerAction event) {
        if (event.action == PlayerAction.Action.SUB_READY) {
            if (awaitingSubtitles) {
                loadingIndicator.setVisibility(View.GONE);
                loadMedia();
                // Cleared after loadMedia, so a later SUB_READY that no pick in this screen
                // started is ignored.
                awaitingSubtitles = false;
            }
        }
    }

    /**
     * Lists App.videoSources by label and casts the picked one, first sending it through the
     * off-screen browser when App says its host is supported but the URL is not directly playable.
     * Does nothing when there are no sources.
     */
    void showSourceDialog() {
        if (App.videoSources.size() < 1) {
            return;
        }
        // With a single source, its row starts checked.
        if (App.videoSources.size() == 1) {
            sourceIndex = 0;
        }
        CharSequence[] items = new CharSequence[App.videoSources.size()];

        for (int i = 0; i < App.videoSources.size(); i++) {
            items[i] = App.videoSources.get(i).label;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.change_source_label));

        builder.setSingleChoiceItems(items, sourceIndex, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                sourceIndex = which;
                String url = URLDecoder.decode(App.videoSources.get(which).url);
                if (url.trim().startsWith("//")) {
                    url = "http:" + url;
                }
                Uri uri = null;

                try {
                    uri = Uri.parse(url);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                // A URL without "http" in it does nothing except close the dialog.
                if(uri != null && url != null && url.contains("http")) {
                    // Supported and playable goes straight to loadMedia; supported but not
                    // playable is opened in the browser so the page client can find the stream; an
                    // unsupported host is cast as is.
                    if (App.getInstance().isSupportedHost(url)) {
                        if (App.getInstance().isPlayableUrl(url)) {
                            try {
                                App.currentUrl = url;
                                loadMedia();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            VideoSource vidToRemove = null;
                            // The loop keeps the last source whose URL equals the decoded URL; the
                            // page client adds the resolved stream to the list afterwards.
                            for (VideoSource vid : App.videoSources) {
                                if (vid.url.equals(url)) {
                                    vidToRemove = vid;
                                }
                            }
                            if (vidToRemove != null) {
                                App.videoSources.remove(vidToRemove);
                                App.videoSources.remove(vidToRemove);
                            }
                            // The pick finishes once the page loads:
                            // PageResourceClient.onLoadFinished extracts a URL and calls
                            // loadMedia.
                            webView.loadUrl(url);
                        }
                    } else {
                        try {
                            App.currentUrl = url;
                            loadMedia();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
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

    /**
     * Lists App.channelList by name and hands the picked channel to App.castChannel with a null
     * third argument. Does nothing when the list is empty.
     */
    void showChannelDialog() {
        if (App.channelList.size() < 1) {
            return;
        }
        if (App.channelList.size() == 1) {
            // With a single channel, its row starts checked; the index is the same field the
            // source dialog uses.
            sourceIndex = 0;
        }
        CharSequence[] items = new CharSequence[App.channelList.size()];

        for (int i = 0; i < App.channelList.size(); i++) {
            items[i] = App.channelList.get(i).name;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.change_source_label));

        builder.setSingleChoiceItems(items, sourceIndex, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                sourceIndex = which;
                ChannelTv selectedChannel = App.channelList.get(which);
                if(selectedChannel.isDirectLink()) {
                    App.getInstance().castChannel(ExpandedCastControlsActivity.this, selectedChannel , null);
                } else {
                    App.getInstance().castChannel(ExpandedCastControlsActivity.this, selectedChannel , null);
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

    /**
     * Rebuilds the options menu when a session starts or resumes so the route button shows the new
     * state, and closes the screen when the session ends; other events are ignored.
     */
    private class CastSessionListener implements SessionManagerListener {

        @Override
        public void onSessionStarting(Session session) {

        }

        @Override
        public void onSessionStarted(Session session, String s) {
            invalidateOptionsMenu();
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
            finish();
        }

        @Override
        public void onSessionResuming(Session session, String s) {

        }
    }

    /**
     * Once a page finishes loading in the off-screen browser, runs a script chosen by the URL,
     * parses what it returns into a stream URL, adds that URL to App.videoSources, makes it
     * App.currentUrl and calls loadMedia.
     */
    class PageResourceClient extends XWalkResourceClient {
        boolean pageLoaded = false;
        String currentUrl = "";

        public PageResourceClient(XWalkView view) {
            super(view);
        }

        @Override
        public void onLoadStarted(XWalkView view, String url) {
            super.onLoadStarted(view, url);
            // Holds the URL of the latest load start.
            currentUrl = url;
        }

        @Override
        public void onLoadFinished(XWalkView view, String url) {
            super.onLoadFinished(view, url);

            // If the outer field is null, a new browser is built with the same settings and its
            // own client before any script runs on it.
            if (webView == null) {
                webView = new XWalkView(ExpandedCastControlsActivity.this);
                webView.getSettings().setAllowFileAccessFromFileURLs(false);
                webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
                webView.getSettings().setAllowContentAccess(true);
                webView.getSettings().setJavaScriptEnabled(true);
                webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(false);
                webView.setResourceClient(new PageResourceClient(webView));
            }
            // For URLs with the first host marker, the script returns the inner HTML of the
            // element whose id is App.defaultServer, which becomes the path of the stream URL.
            if (url.contains("openload.") || url.contains("oload.")) {
                webView.evaluateJavascript("(function(){var el = document.getElementById('" + App.defaultServer + "'); var xml = el.innerHTML; return xml;})()", new ValueCallback<String>() {

                    public void onReceiveValue(final String value) {
                        handleOpenloadHtml(value);
                    }

                    private void handleOpenloadHtml(String value) {
                        // The script result comes back JSON-encoded, so a string arrives in
                        // quotes; it needs at least 6 characters and no spaces, and the quotes are
                        // removed after concatenation. A result of "ab" (4 characters with quotes)
                        // is rejected.
                        if (value != null && value.length() >= 6
                                && value.contains(" ") == false && value.length() > 5) {
                            String finalUrl = "https://openload.co/stream/" + value;
                            finalUrl = finalUrl.replace("\"", "");
                            VideoSource vid = new VideoSource();
                            vid.label = App.getInstance().buildQualityLabel(finalUrl);
                            vid.url = finalUrl;
                            // The contains check relies on VideoSource.equals, so whether a URL
                            // already in the list is added again depends on that method.
                            if (!App.videoSources.contains(vid))
                                App.videoSources.add(vid);
                            if (!App.videoSources.contains(vid))
                                App.videoSources.add(vid);
                            App.currentUrl = finalUrl;
                            loadMedia();
                        }
                    }

                });
            } else {
                if (url.contains("vidnode.")) {
                    webView.evaluateJavascript("(function(){var el = document.getElementsByTagName('iframe')[0]; var xml = el.outerHTML; return xml;})()", new ValueCallback<String>() {

                        public void onReceiveValue(final String value) {
                            handleIframeHtml(value);
                        }

                        private void handleIframeHtml(String value) {
                            if (value != null && value.length() >= 6) {
                                try {
                                    value = StringEscapeUtils.unescapeJava(value);
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                    return;
                                }
                                Document doc = Jsoup.parse(value);
                                Elements videos = doc.select("iframe");
                                if (videos.size() > 0) {
                                    Element videoElem = videos.get(0);
                                    String source = videoElem.attr("src");

                                    // An iframe whose src has the third marker is opened in the
                                    // browser; when that page finishes, this method runs again and
                                    // reaches the generic video branch, since its URL has neither
                                    // of the first two markers.
                                    if (source != null && source.length() > 10 && source.contains("thevideo.")) {
                                        webView.loadUrl(source);
                                    }
                                }
                            } else {
                                // A result shorter than six characters, such as the text null when
                                // the page has no iframe, falls back to reading the first video
                                // element instead.
                                webView.evaluateJavascript("(function(){var el = document.getElementsByTagName('video')[0]; var xml = el.outerHTML; return xml;})()", new ValueCallback<String>() {

                                    public void onReceiveValue(final String value) {
                                        handleVideoHtml(value);
                                    }

                                    private void handleVideoHtml(String value) {
                                        if (value != null && value.length() >= 6) {
                                            try {
                                                value = StringEscapeUtils.unescapeJava(value);
                                            } catch (Exception ex) {
                                                ex.printStackTrace();
                                                return;
                                            }
                                            Document doc = Jsoup.parse(value);
                                            Elements videos = doc.select("video");
                                            if (videos.size() > 0) {
                                                Element videoElem = videos.get(0);
                                                String source = videoElem.attr("src");

                                                // A src shorter than 5 characters is skipped; longer
                                                // ones are URL-decoded and a leading // gets the
                                                // http: scheme.
                                                if (source.length() >= 5) {
                                                    String finalUrl = URLDecoder.decode(source);
                                                    if (finalUrl.startsWith("//")) {
                                                        finalUrl = "http:" + finalUrl;
                                                    }
                                                    // After decoding, the URL needs more than 10
                                                    // characters and the text "http" before it becomes a
                                                    // source and is cast.
                                                    if (finalUrl != null && finalUrl.length() > 10 && finalUrl.contains("http")) {
                                                        VideoSource vid = new VideoSource();
                                                        vid.label = App.getInstance().buildQualityLabel(finalUrl);
                                                        vid.url = finalUrl;
                                                        if (!App.videoSources.contains(vid))
                                                            App.videoSources.add(vid);

                                                        if (!App.videoSources.contains(vid))
                                                            App.videoSources.add(vid);
                                                        App.currentUrl = finalUrl;
                                                        loadMedia();
                                                    }
                                                }
                                            }
                                        }
                                    }
                                });
                            }
                        }

                    });
                } else {
                    // For any other URL, the script returns the outer HTML of the first video
                    // element on the page.
                    webView.evaluateJavascript("(function(){var el = document.getElementsByTagName('video')[0]; var xml = el.outerHTML; return xml;})()", new ValueCallback<String>() {

                        public void onReceiveValue(final String value) {
                            handleVideoHtml(value);
                        }

                        private void handleVideoHtml(String value) {
                            if (value != null && value.length() >= 6) {
                                try {
                                    value = StringEscapeUtils.unescapeJava(value);
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                    return;
                                }
                                Document doc = Jsoup.parse(value);
                                Elements videos = doc.select("video");
                                if (videos.size() > 0) {
                                    Element videoElem = videos.get(0);
                                    // The src is decoded before the scheme check, so an encoded
                                    // //host/path value still gets the http: prefix.
                                    String source = URLDecoder.decode(videoElem.attr("src"));

                                    if (source.startsWith("//")) {
                                        source = "http:" + source;
                                    }
                                    // More than 10 characters and the text "http" are required; a
                                    // shorter or scheme-less src leaves App.currentUrl and the
                                    // source list unchanged.
                                    if (source != null && source.length() > 10 && source.contains("http")) {
                                        VideoSource vid = new VideoSource();
                                        vid.label = App.getInstance().buildQualityLabel(source);
                                        vid.url = source;
                                        if (!App.videoSources.contains(vid))
                                            App.videoSources.add(vid);

                                        if (!App.videoSources.contains(vid))
                                            App.videoSources.add(vid);

                                        // App.currentUrl is set before loadMedia because loadMedia
                                        // builds the MediaInfo from it.
                                        App.currentUrl = source;
                                        loadMedia();
                                    }
                                }
                            }
                        }
                    });
                }
            }
        }
    }

}
