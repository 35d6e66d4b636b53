package com.mitavex.freeiptv;

import android.app.Activity;
import android.app.Application;
import android.app.UiModeManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.format.Formatter;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.common.images.WebImage;
import com.mitavex.freeiptv.models.ChannelTv;
import com.mitavex.freeiptv.models.Episode;
import com.mitavex.freeiptv.models.Movie;
import com.mitavex.freeiptv.repository.LocalDataStore;
import com.mitavex.freeiptv.services.SubWebServerService;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The application: one instance, reached everywhere through getInstance(). It holds the settings,
 * the Volley request queue and the local store. The screens name the store under many fields; all of
 * them are the same LocalDataStore.
 */
public class App extends Application {

    private static App instance;

    /** The app's backend (device registration, images). A stand-in host, reached by the hosts setting. */
    public static String baseUrl = "https://backend.example";
    /** Port of the local web server that hands movie files and subtitles to the players and the cast device. */
    public static String proxyPort = "8089";

    public SharedPreferences prefs;
    public SharedPreferences preferences;

    public LocalDataStore db;
    public LocalDataStore database;
    public LocalDataStore favoritesDb;
    public LocalDataStore favoritesStore;
    public LocalDataStore favoriteChannels;
    public LocalDataStore animeStore;
    public LocalDataStore historyDatabase;
    public LocalDataStore movieDatabase;
    public LocalDataStore watchHistory;
    public LocalDataStore wweHistory;
    public LocalDataStore downloadDb;
    public LocalDataStore libraryStore;
    public LocalDataStore movieLists;
    public LocalDataStore userLibrary;

    private RequestQueue requestQueue;

    public static App getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        preferences = prefs;

        db = new LocalDataStore(this);
        database = db;
        favoritesDb = db;
        favoritesStore = db;
        favoriteChannels = db;
        animeStore = db;
        historyDatabase = db;
        movieDatabase = db;
        watchHistory = db;
        wweHistory = db;
        downloadDb = db;
        libraryStore = db;
        movieLists = db;
        userLibrary = db;

        // The local web server lives as long as the app: the players and the cast code send it
        // their files through EventBus (CastAction).
        try {
            startService(new Intent(this, SubWebServerService.class));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(getApplicationContext());
        }
        return requestQueue;
    }

    public <T> void addToRequestQueue(Request<T> request, String tag) {
        request.setTag(tag);
        getRequestQueue().add(request);
    }

    /**
     * Trakt: only a signed-in user's lists are kept there. Signed out, nothing is sent.
     */
    private boolean traktSignedIn() {
        return prefs.getBoolean("trakt_user_logged_in", false);
    }

    public void addToCollection(Movie movie, int type) {
        if (!traktSignedIn()) return;
    }

    public void removeFromCollection(Movie movie, int type) {
        if (!traktSignedIn()) return;
    }

    public void markWatchedOnTrakt(Movie movie, int type) {
        if (!traktSignedIn()) return;
    }

    /**
     * Writes a WebVTT copy of an SRT subtitle file (for the cast device, which reads only VTT) and
     * returns its path, or null when the file can't be read or written. The bytes are copied as they
     * are, so the subtitle keeps its own text encoding.
     */
    public String convertSrtToVtt(String srtPath) {
        try (InputStream in = new FileInputStream(srtPath)) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
            String srt = bytes.toString("ISO-8859-1");
            StringBuilder vtt = new StringBuilder("WEBVTT\n\n");
            for (String line : srt.replace("\r\n", "\n").replace('\r', '\n').split("\n", -1)) {
                // only the timing lines change: "00:00:01,000 --> 00:00:02,500" becomes "00:00:01.000 --> 00:00:02.500"
                vtt.append(line.contains("-->") ? line.replace(',', '.') : line).append('\n');
            }
            File out = new File(getCacheDir(), new File(srtPath).getName().replaceFirst("(?i)\\.srt$", "") + ".vtt");
            try (OutputStream os = new FileOutputStream(out)) {
                os.write(vtt.toString().getBytes("ISO-8859-1"));
            }
            return out.getAbsolutePath();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    // ---- live TV, server status and Real-Debrid (issue 10) ----

    /**
     * The pro / ads-removed flag: set, no ads are requested or shown. It stays off here; only a
     * purchase check (not part of these screens) may set it.
     */
    public static boolean fastPlayerLaunch = false;
    /** An interstitial shows on resume or exit at a chance of one in maxDownloads. */
    public static int maxDownloads = 3;
    /** After this many milliseconds of playback, leaving a player shows the BribeTra ad instead of AdMob's. */
    public static int bufferDuration = 60000;
    /** Volley timeout of the backend requests, in milliseconds. */
    public static int timeoutMs = 20000;
    /** The app's API host (stats, catalogue). A stand-in host, reached by the hosts setting. */
    public static String apiBaseUrl2 = "https://api.backend.example";
    /** The host of the app's config files (its name hides what it is; a stand-in host). */
    public static String lastLanguage = "https://config.backend.example";
    /** Real-Debrid's client credentials, fetched from the config host at activation. */
    public static String rdClientId = "";
    public static String rdClientSecret = "";
    /** The channels of the live TV list being cast (the expanded cast controls pick from it). */
    public static ArrayList<ChannelTv> channelList = new ArrayList<>();
    /** Set while a channel is cast; the channel list shows an ad once back. */
    public boolean castInProgress = false;

    private final Handler rdTimer = new Handler(Looper.getMainLooper());

    /**
     * Plays a channel on the cast device of the current session; channels (when given) become the
     * list the cast controls pick from. Without a session (no Play services here) nothing is cast.
     */
    public void castChannel(Activity activity, ChannelTv channel, ArrayList<ChannelTv> channels) {
        try {
            CastSession session = CastContext.getSharedInstance(activity).getSessionManager().getCurrentCastSession();
            MediaMetadata metadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MOVIE);
            metadata.putString(MediaMetadata.KEY_TITLE, channel.name);
            if (channel.logoUrl != null && channel.logoUrl.length() > 10) {
                metadata.addImage(new WebImage(Uri.parse(channel.logoUrl)));
            }
            MediaInfo media = new MediaInfo.Builder(channel.url)
                    .setStreamType(MediaInfo.STREAM_TYPE_LIVE)
                    .setContentType("application/x-mpegURL")
                    .setMetadata(metadata)
                    .build();
            session.getRemoteMediaClient().load(media, true, 0);
            if (channels != null) channelList = channels;
            castInProgress = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Keeps the Real-Debrid sign-in alive: when the access token expires (rd_expires_in seconds),
     * it is renewed with the refresh token, and the timer starts again on the new expiry.
     */
    public void startRdTimer() {
        rdTimer.removeCallbacksAndMessages(null);
        long seconds;
        try {
            seconds = Long.parseLong(prefs.getString("rd_expires_in", ""));
        } catch (NumberFormatException e) {
            return;
        }
        rdTimer.postDelayed(new Runnable() {
            @Override
            public void run() {
                StringRequest refresh = new StringRequest(Request.Method.POST, "https://api.real-debrid.com/oauth/v2/token",
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                try {
                                    JSONObject json = new JSONObject(response);
                                    prefs.edit().putString("rd_access_token", json.getString("access_token"))
                                            .putString("rd_refresh_token", json.getString("refresh_token"))
                                            .putString("rd_expires_in", json.getString("expires_in")).apply();
                                    startRdTimer();
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }, null) {
                    @Override
                    protected Map<String, String> getParams() {
                        Map<String, String> params = new HashMap<>();
                        params.put("client_id", prefs.getString("rd_c", rdClientId));
                        params.put("client_secret", prefs.getString("rd_s", rdClientSecret));
                        params.put("code", prefs.getString("rd_refresh_token", ""));
                        params.put("grant_type", "http://oauth.net/grant_type/device/1.0");
                        return params;
                    }
                };
                getRequestQueue().add(refresh);
            }
        }, seconds * 1000);
    }

    // ---- the title and series pages, the all-servers searches ----

    /** The flenix site's stream API, a query to which the title's id is added: a stand-in host. */
    public static String apiBaseUrl = "https://flenix.example/api/stream?type=movie";
    public static String tmdbApiKey = "YOUR_TMDB_API_KEY";
    public static String tmdbImageBaseUrl = "https://image.tmdb.org/t/p/";
    /** The flixanity-style sites' embed requests (titles, episodes, cartoons): stand-in hosts. */
    public static String flixanityAjax = "https://flixanity.example/ajax";
    public static String embedsPath = "embeds.php";
    public static String flixEmbedScript = "episode_embeds.php";
    public static String embedAction = "movie_embeds";
    public static String episodeEmbedAction = "episode_embeds";
    public static String cartoonBaseUrl = "https://cartoons.example";
    public static String cartoonEmbedsPath = "ajax/embeds.php";
    /** The new version's APK when the update settings name none: a stand-in host. */
    public static String blockedHost1 = "https://downloads.example/update.apk";
    public static ArrayList<Episode> episodeList = new ArrayList<>();
    /** 1: the title pages also look for a direct stream by the title's IMDb id. */
    public static int imdbStreamActive = 1;
    public static boolean showInterstitialOnResume;
    public boolean playerStarted;

    public boolean isTelevision() {
        UiModeManager uiMode = (UiModeManager) getSystemService(UI_MODE_SERVICE);
        return uiMode != null && uiMode.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION;
    }

    /** True when the address answers a HEAD request with 200 (called off the main thread). */
    public boolean isUrlReachable(String url) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("HEAD");
            connection.setConnectTimeout(timeoutMs);
            connection.setReadTimeout(timeoutMs);
            return connection.getResponseCode() == HttpURLConnection.HTTP_OK;
        } catch (Exception e) {
            return false;
        }
    }

    /** The file hosts whose links Real-Debrid unrestricts. */
    public boolean isDebridHost(String url) {
        String host = extractHostName(url);
        return host.startsWith("openload.") || host.startsWith("oload.") || host.startsWith("streamango.")
                || host.startsWith("thevideo.");
    }

    /** The link's host name without "www.", or "" when it has none. */
    public String extractHostName(String url) {
        String host = url == null ? null : Uri.parse(url.trim().startsWith("//") ? "http:" + url.trim() : url.trim()).getHost();
        return host == null ? "" : host.toLowerCase(Locale.US).replaceFirst("^www\\.", "");
    }

    public static String formatFileSize(long bytes) {
        return Formatter.formatFileSize(getInstance(), bytes);
    }

    /**
     * Trakt, for a signed-in user: the show behind a series page, the title whose sources are
     * being picked, the title on the watch list. The code names no Trakt call for these, so
     * nothing is sent.
     */
    public static void searchShowByMovie(Movie movie) {
    }

    public static void noteMovie(Movie movie) {
    }

    public void addToTraktWatchlist(Movie movie, int type) {
        if (!traktSignedIn()) return;
    }

    /**
     * The backend's counts and reports (a title opened, its sources asked for, a title reported as
     * not safe for kids): the code names no endpoint for them, so nothing is sent.
     */
    public static void addRequest(Movie movie) {
    }

    public void addView(Movie movie) {
    }

    public void loadMovieSources(Movie movie) {
    }

    public void reportMovie(Movie movie) {
    }
}
