package com.mitavex.freeiptv;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.DownloadManager;
import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.webkit.ValueCallback;
import android.widget.Toast;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.common.images.WebImage;
import com.mitavex.freeiptv.activities.DownloadsActivity;
import com.mitavex.freeiptv.activities.ExpandedCastControlsActivity;
import com.mitavex.freeiptv.events.VideoSourcesEvent;
import com.mitavex.freeiptv.helpers.CastAction;
import com.mitavex.freeiptv.helpers.Constants;
import com.mitavex.freeiptv.models.Cartoon;
import com.mitavex.freeiptv.models.ChannelTv;
import com.mitavex.freeiptv.models.Download_;
import com.mitavex.freeiptv.models.Episode;
import com.mitavex.freeiptv.models.Movie;
import com.mitavex.freeiptv.models.Subtitle;
import com.mitavex.freeiptv.models.TraktItem;
import com.mitavex.freeiptv.models.VideoSource;
import com.mitavex.freeiptv.repository.LocalDataStore;
import com.mitavex.freeiptv.services.SubWebServerService;
import com.uwetrottmann.trakt5.TraktV2;
import com.uwetrottmann.trakt5.entities.MovieIds;
import com.uwetrottmann.trakt5.entities.SearchResult;
import com.uwetrottmann.trakt5.entities.ShowIds;
import com.uwetrottmann.trakt5.entities.SyncItems;
import com.uwetrottmann.trakt5.entities.SyncMovie;
import com.uwetrottmann.trakt5.entities.SyncShow;
import com.uwetrottmann.trakt5.services.Sync;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.xwalk.core.XWalkResourceClient;
import org.xwalk.core.XWalkView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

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
        initTrakt();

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

    // ---- players, downloads, subtitles, cast and Trakt check-in ----

    /** The remove-ads flag: set for a pro user, it keeps ads out of the screens. */
    public static boolean fastPlayerLaunch;
    public static boolean adsDisabled;
    public static boolean adsShown;
    /** How long (ms) a player runs before its stop may show the second interstitial. */
    public static int bufferDuration = 60000;
    /** How long (ms) the player's controls stay on screen. */
    public static int maxRetries2 = 3000;
    /** The page the players' web view rests on once a source page is read. */
    public static String androidPlayerAdId = "https://foo.example/";
    /** The DOM id that holds the stream id on an embed host's page. */
    public static String defaultServer = "stream_id";
    /** The yesMovies-style source service of the bundle series (stand-in host). */
    public static String yesMoviesTokenLink = "https://yesmovies.example/ajax/movie_token?";
    public static String yesMoviesSourcesLink = "https://yesmovies.example/ajax/movie_sources/";
    public static String yesMoviesEmbedLink = "https://yesmovies.example/ajax/movie_embed/";
    /** The subtitle source (stand-in host): /search?imdb=|query=[&season=&episode=] answers a JSON list. */
    public static String subtitlesUrl = "https://subtitles.example/search";
    public static String traktCheckinUrl = "https://api.trakt.tv/checkin";
    /** The folder (in external storage) that the downloads go to and the downloads screen scans. */
    public static final String DOWNLOAD_FOLDER = "DELUXEIPTV_Downloads";

    /** The stream on the cast device, its title and poster. */
    public static String currentUrl = "";
    public static String apiUrl = "";
    public static String accountName = "";
    /** The sources and the channels that the cast controls offer to switch to. */
    public static ArrayList<VideoSource> videoSources = new ArrayList<>();
    public static ArrayList<ChannelTv> channelList = new ArrayList<>();

    public enum APP_EVENT_DOWNLOAD {NEW_DOWNLOAD_STARTED, NEW_NOTIFICATION}

    /** The subtitles found for the title playing; the first one is loaded. */
    public ArrayList<Subtitle> subtitles = new ArrayList<>();
    /** A subtitle has been loaded and is served by the local web server. */
    public boolean isLoading;

    /** The players call it as they stop; nothing is left to do there. */
    public void doNothing() {
    }

    // ---- host checks ----

    /** An embed host whose page the players read for the stream. */
    public boolean isSupportedHost(String url) {
        return url != null && (url.contains("openload.") || url.contains("oload.") || url.contains("streamango")
                || url.contains("streaming.php") || url.contains("thevideo.") || url.contains("vidnode."));
    }

    /** A media file or an embed host's resolved stream, which plays as it is. */
    public boolean isPlayableUrl(String url) {
        return url != null && (url.contains("/stream/") || url.matches("(?i)https?://[^?#]+\\.(mp4|m3u8|mkv|webm)([?#].*)?"));
    }

    /** An absolute http(s) link. */
    public boolean acceptsUrl(String url) {
        return url != null && url.startsWith("http") && Uri.parse(url).getHost() != null;
    }

    /** "720p - [host]": the quality that the link names (=m18/=m22/=m37 or 360..1080), and its host. */
    public CharSequence buildQualityLabel(String url) {
        String quality = url.contains("=m37") || url.contains("1080") ? "1080p" : url.contains("=m22") || url.contains("720") ? "720p"
                : url.contains("480") ? "480p" : url.contains("=m18") || url.contains("360") ? "360p" : "";
        String host = Uri.parse(url).getHost();
        return (quality.isEmpty() ? "" : quality + " - ") + "[" + (host != null ? host : url) + "]";
    }

    public static String formatFileSize(long size) {
        return DownloadsActivity.formatSize(size, true);
    }

    // ---- external player ----

    /** Hands the stream to the external player chosen in the settings (pref player_index). */
    public void playInExternalPlayer(Activity activity, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        String[] players = {"com.mxtech.videoplayer.ad", "org.videolan.vlc", "com.mxtech.videoplayer.pro", "com.bsplayer.bspandroid.free"};
        int index = prefs.getInt("player_index", 4);
        if (index >= 0 && index < players.length) {
            intent.setPackage(players[index]);
        }
        intent.putExtra("source_", "self");
        intent.setDataAndType(Uri.parse(url), "video/mp4");
        try {
            activity.startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(activity, getString(R.string.could_not_start_ext_player_mess), Toast.LENGTH_LONG).show();
        }
    }

    // ---- downloads ----

    /**
     * Downloads a stream with the system's DownloadManager into DOWNLOAD_FOLDER and keeps it in the
     * downloads list (in progress, "0", until the downloads screen finds it done). HLS can't be saved.
     */
    public void downloadMovie(Activity activity, Uri uri, String title, String imageUrl) {
        if (uri.toString().contains(".m3u8")) {
            Toast.makeText(activity, R.string.hls_not_downloadable, Toast.LENGTH_SHORT).show();
            return;
        }
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1000);
            return;
        }
        String name = (title == null ? "video" : Uri.decode(title)).replaceAll("[^\\w .-]", "_") + ".mp4";
        File file = new File(new File(Environment.getExternalStorageDirectory(), DOWNLOAD_FOLDER), name);
        file.getParentFile().mkdirs();
        DownloadManager.Request request = new DownloadManager.Request(uri);
        request.setTitle(name);
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        request.setDestinationUri(Uri.fromFile(file));
        long id = ((DownloadManager) getSystemService(DOWNLOAD_SERVICE)).enqueue(request);
        Download_ download = new Download_();
        download.setPath(file.getPath());
        download.setFileName(name);
        download.setThumbImage(imageUrl == null ? "-1" : imageUrl);
        download.setCompleted("0");
        download.setReference(String.valueOf(id));
        download.setFileSize("");
        download.setDate(DateFormat.getDateInstance().format(new Date()));
        downloadDb.addDownload(download);
        EventBus.getDefault().postSticky(APP_EVENT_DOWNLOAD.NEW_DOWNLOAD_STARTED);
        Toast.makeText(activity, getString(R.string.download_started_mess) + name, Toast.LENGTH_SHORT).show();
    }

    /** Reads an embed host's page for its stream (findStreamOnPage), then downloads the stream. */
    public void startDownload(final Activity activity, String url, final String title, final String imageUrl) {
        findStreamOnPage(activity, url, new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String stream) {
                if (stream.startsWith("http")) {
                    downloadMovie(activity, Uri.parse(stream), title, imageUrl);
                } else {
                    Toast.makeText(activity, R.string.error_loading_mov_mess, Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /** The callers' name for another embed host than openload: its page is read the same way. */
    public void startDownloadAlt(Activity activity, String url, String title, String imageUrl) {
        startDownload(activity, url, title, imageUrl);
    }

    /**
     * Reads an embed host's page off screen, as the players read it, for the stream that it holds: on
     * an openload-style page the stream id in the element App.defaultServer names, on another the
     * first video element's source. The callback gets the stream's address, or "" when there is none.
     */
    public void findStreamOnPage(Activity activity, String url, final ValueCallback<String> callback) {
        final boolean openload = url.contains("openload.") || url.contains("oload.");
        final XWalkView page = new XWalkView(activity);
        page.getSettings().setJavaScriptEnabled(true);
        page.setResourceClient(new XWalkResourceClient(page) {
            @Override
            public void onLoadFinished(XWalkView view, String loaded) {
                page.evaluateJavascript(openload ? "(function(){return document.getElementById('" + defaultServer + "').innerHTML;})()"
                        : "(function(){return document.getElementsByTagName('video')[0].src;})()", new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String value) {
                        String found = jsonString(value);
                        String stream = found.isEmpty() ? "" : (openload ? "https://openload.co/stream/" : "") + found;
                        if (stream.startsWith("//")) {
                            stream = "http:" + stream;
                        }
                        callback.onReceiveValue(stream.startsWith("http") ? stream : "");
                        page.onDestroy();
                    }
                });
            }
        });
        page.loadUrl(url);
    }

    /** The text of a script's JSON value, "" when it isn't a string. */
    private static String jsonString(String json) {
        try {
            Object value = new JSONTokener(json).nextValue();
            return value instanceof String ? (String) value : "";
        } catch (Exception e) {
            return "";
        }
    }

    // ---- subtitles ----

    public void searchMovieSubtitles(Movie movie, String id, String title) {
        searchSubtitles(id, title, null, null);
    }

    public void searchEpisodeSubtitles(String id, String season, String episode, String title) {
        searchSubtitles(id, title, season, episode);
    }

    /**
     * Asks the subtitle source by IMDb id ("tt...") or else by the title, lists what it finds in
     * subtitles and loads the first one.
     */
    private void searchSubtitles(String id, String title, String season, String episode) {
        boolean imdb = id != null && id.startsWith("tt");
        Uri.Builder url = Uri.parse(subtitlesUrl).buildUpon().appendQueryParameter(imdb ? "imdb" : "query", imdb ? id : title);
        if (season != null) {
            url.appendQueryParameter("season", season).appendQueryParameter("episode", episode);
        }
        addToRequestQueue(new StringRequest(Request.Method.GET, url.toString(), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                subtitles.clear();
                try {
                    JSONArray found = new JSONArray(response);
                    for (int i = 0; i < found.length(); i++) {
                        JSONObject item = found.getJSONObject(i);
                        Subtitle subtitle = new Subtitle();
                        subtitle.key = item.getString("id");
                        subtitle.name = item.getString("name");
                        subtitle.language = item.getString("language");
                        subtitle.format = item.getString("format");
                        subtitle.url = item.getString("url");
                        subtitles.add(subtitle);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (subtitles.size() > 0) {
                    loadSubtitle(subtitles.get(0).key, subtitles.get(0).format, subtitles.get(0), "");
                }
            }
        }, null), "SUBTITLES");
    }

    public boolean hasNoneSubtitle(ArrayList<Subtitle> list) {
        for (Subtitle subtitle : list) {
            if (getString(R.string.none_label).equals(subtitle.key)) return true;
        }
        return false;
    }

    /**
     * Fetches the subtitle's file into the cache and has the local web server serve it; the server
     * then tells the players (PlayerAction SUB_READY).
     */
    public void loadSubtitle(String key, String format, final Subtitle subtitle, String title) {
        addToRequestQueue(new Request<byte[]>(Request.Method.GET, subtitle.url, null) {
            @Override
            protected Response<byte[]> parseNetworkResponse(NetworkResponse response) {
                return Response.success(response.data, HttpHeaderParser.parseCacheHeaders(response));
            }

            @Override
            protected void deliverResponse(byte[] data) {
                File file = new File(getCacheDir(), "subtitle." + subtitle.format);
                try (OutputStream out = new FileOutputStream(file)) {
                    out.write(data);
                } catch (IOException e) {
                    e.printStackTrace();
                    return;
                }
                isLoading = true;
                CastAction serve = new CastAction();
                serve.action = CastAction.Action.SERVE_SUB;
                serve.url = file.getPath();
                serve.subtitle = subtitle;
                EventBus.getDefault().post(serve);
            }
        }, "SUBTITLES");
    }

    // ---- cast ----

    /** Casts a stream of the player's title ("title", "img_url") from the position given, then opens the cast controls. */
    public void castVideo(Activity activity, String url, long position) {
        castMedia(activity, url, activity.getIntent().getStringExtra("title"), activity.getIntent().getStringExtra("img_url"),
                MediaInfo.STREAM_TYPE_BUFFERED, position);
    }

    /** Casts a live channel; the channels given become the ones the cast controls switch between. */
    public void castChannel(Activity activity, ChannelTv channel, ArrayList<ChannelTv> channels) {
        if (channels != null) {
            channelList = channels;
        }
        castMedia(activity, channel.url, channel.name, channel.logoUrl, MediaInfo.STREAM_TYPE_LIVE, 0);
    }

    /** Needs a cast session, which needs Play services: without them CastContext throws and nothing is cast. */
    private void castMedia(Activity activity, String url, String title, String image, int streamType, long position) {
        try {
            CastSession session = CastContext.getSharedInstance(activity).getSessionManager().getCurrentCastSession();
            currentUrl = url;
            apiUrl = title == null ? "" : Uri.decode(title);
            accountName = image == null ? "" : image;
            MediaMetadata metadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MOVIE);
            metadata.putString(MediaMetadata.KEY_TITLE, apiUrl);
            metadata.addImage(new WebImage(Uri.parse(accountName)));
            MediaInfo info = new MediaInfo.Builder(url).setStreamType(streamType)
                    .setContentType(url.contains(".m3u8") ? "application/x-mpegURL" : "video/mp4").setMetadata(metadata).build();
            session.getRemoteMediaClient().load(info, true, position);
            castInProgress = true;
            activity.startActivity(new Intent(activity, ExpandedCastControlsActivity.class));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // ---- watched episodes and Trakt check-in ----

    /** The series whose episode starts goes into the watched history. */
    public void setWatchingEpisode(Movie movie, String episode) {
        db.addHistory(movie);
    }

    /** Checks the title (a series' episode) in on Trakt as being watched, for a signed-in user. */
    public void checkInOnPlay(final Movie movie, int episode) {
        if (!traktSignedIn()) return;
        try {
            JSONObject ids = new JSONObject().put("imdb", movie.getImdbId());
            JSONObject item = new JSONObject().put("title", movie.getTitle()).put("ids", ids);
            JSONObject body = movie.isSeries()
                    ? new JSONObject().put("show", item).put("episode", new JSONObject().put("season", movie.season).put("number", episode))
                    : new JSONObject().put("movie", item);
            addToRequestQueue(new JsonObjectRequest(Request.Method.POST, traktCheckinUrl, body, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    movie.checkedIn = true;
                }
            }, null) {
                @Override
                public Map<String, String> getHeaders() {
                    Map<String, String> headers = new HashMap<>();
                    headers.put("Authorization", "Bearer " + prefs.getString("trakt_access_token", ""));
                    headers.put("trakt-api-version", "2");
                    headers.put("trakt-api-key", getString(R.string.trakt_client_id));
                    return headers;
                }
            }, "TRAKT_CHECKIN");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // ---- live TV, server status and Real-Debrid ----

    /** An interstitial shows on resume or exit at a chance of one in maxDownloads. */
    public static int maxDownloads = 3;
    /** Volley timeout of the backend requests, in milliseconds. */
    public static int timeoutMs = 20000;
    /** The app's API host (stats, catalogue). A stand-in host, reached by the hosts setting. */
    public static String apiBaseUrl2 = "https://api.backend.example";
    /** The host of the app's config files (its name hides what it is; a stand-in host). */
    public static String lastLanguage = "https://config.backend.example";
    /** Real-Debrid's client credentials, fetched from the config host at activation. */
    public static String rdClientId = "";
    public static String rdClientSecret = "";
    /** Set while a channel is cast; the channel list shows an ad once back. */
    public boolean castInProgress = false;

    private final Handler rdTimer = new Handler(Looper.getMainLooper());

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

    /**
     * The backend's counts (a title opened, its sources asked for): the code names no endpoint for
     * them, so nothing is sent.
     */
    public static void addRequest(Movie movie) {
    }

    public void addView(Movie movie) {
    }

    /**
     * The title's sources from the backend, by its server and id (the path is this build's own: the
     * code names none), a JSON array of {url, label}. Any found go to the title page as a
     * VideoSourcesEvent, which adds them to its list (and has Real-Debrid unrestrict a single
     * file-host link).
     */
    public void loadMovieSources(Movie movie) {
        String url = Uri.parse(apiBaseUrl2 + "/api_v2/code/main/get_movie_sources.php").buildUpon()
                .appendQueryParameter("server", movie.getServer()).appendQueryParameter("id", movie.getId()).toString();
        addToRequestQueue(new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                VideoSourcesEvent event = new VideoSourcesEvent();
                try {
                    JSONArray found = new JSONArray(response);
                    for (int i = 0; i < found.length(); i++) {
                        VideoSource source = new VideoSource();
                        source.url = found.getJSONObject(i).getString("url");
                        source.label = found.getJSONObject(i).getString("label");
                        event.sources.add(source);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (event.sources.size() > 0) {
                    EventBus.getDefault().post(event);
                }
            }
        }, null), "SOURCES");
    }

    /**
     * Reports the title (its server, id and title) to the backend as not safe for kids (the path is
     * this build's own: the code names none); the user is told once it is sent.
     */
    public void reportMovie(Movie movie) {
        String url = Uri.parse(apiBaseUrl2 + "/api_v2/code/main/report_movie.php").buildUpon()
                .appendQueryParameter("server", movie.getServer()).appendQueryParameter("id", movie.getId())
                .appendQueryParameter("title", movie.getTitle()).toString();
        addToRequestQueue(new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Toast.makeText(App.this, R.string.report_sent_label, Toast.LENGTH_SHORT).show();
            }
        }, null), "REPORT");
    }

    // ---- the TV schedule ----

    /** The schedule site's POST of a date's listings (HTML): the is_series site, a stand-in host. */
    public static String tvSchedulePath = "https://flixanity.example/ajax/tv_schedule.php";

    // ---- Trakt lists, search results, Discover and news ----

    public enum TRAKT_TV_EVENT {USER_LOGGED_IN, USER_LOGGED_OUT}

    /** Trakt's client: the app's client id and secret, and the signed-in user's tokens. */
    public TraktV2 trakt;

    private void initTrakt() {
        trakt = new TraktV2(getString(R.string.trakt_client_id), getString(R.string.trakt_client_secret), null)
                .accessToken(prefs.getString("trakt_access_token", "")).refreshToken(prefs.getString("trakt_refresh_token", ""));
    }

    /**
     * The title that the user watches (its sources were found) goes into the watched history, and
     * with it, for a signed-in user, into the Trakt history (LocalDataStore.addHistory).
     */
    public static void noteMovie(Movie movie) {
        getInstance().db.addHistory(movie);
    }

    /**
     * A series page that doesn't know its show's IMDb id finds the show on Trakt by its title; the
     * id then names the series' episodes (their info, subtitles, check-ins).
     */
    public static void searchShowByMovie(final Movie movie) {
        if (movie == null || movie.getImdbId() != null) return;
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    List<SearchResult> found = getInstance().trakt.search().textQueryShow(movie.getTitle(), null, null, null, null,
                            null, null, null, null, null, null, 1, 1).execute().body();
                    if (found != null && !found.isEmpty() && found.get(0).show != null) {
                        movie.setImdbId(found.get(0).show.ids.imdb);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    // The signed-in user's Trakt lists follow the app's: favourites are the collection, the
    // watched history the history. The type the callers give isn't needed: the title says movie or show.

    public void addToCollection(Movie movie, int type) {
        syncTrakt(movie.isSeries(), imdbIdOf(movie), Constants.TraktMediaSourceType.COLLECTION, true);
    }

    public void removeFromCollection(Movie movie, int type) {
        syncTrakt(movie.isSeries(), imdbIdOf(movie), Constants.TraktMediaSourceType.COLLECTION, false);
    }

    public void markWatchedOnTrakt(Movie movie, int type) {
        syncTrakt(movie.isSeries(), imdbIdOf(movie), Constants.TraktMediaSourceType.HISTORY, true);
    }

    public void addToTraktWatchlist(Movie movie, int type) {
        syncTrakt(movie.isSeries(), imdbIdOf(movie), Constants.TraktMediaSourceType.WATCHLIST, true);
    }

    /** A movie or show taken off the Trakt list that it is shown from. */
    public void removeFromTrakt(TraktItem item) {
        syncTrakt(item.mediaType == TraktItem.TraktMediaType.SHOW, item.imdbId, item.sourceType, false);
    }

    /** The title's IMDb id: as its page found it, or as its IMDb link (info_url) names it; else null. */
    private static String imdbIdOf(Movie movie) {
        Matcher id = Pattern.compile("tt\\d+").matcher(movie.getImdbId() != null ? movie.getImdbId() : String.valueOf(movie.getInfoUrl()));
        return id.find() ? id.group() : null;
    }

    /** Adds a movie or show (by IMDb id) to a list of the signed-in user, or removes it, off the main thread. */
    private void syncTrakt(final boolean show, final String imdbId, final Constants.TraktMediaSourceType list, final boolean add) {
        if (!traktSignedIn() || imdbId == null) return;
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                SyncItems items = show ? new SyncItems().shows(new SyncShow().id(ShowIds.imdb(imdbId)))
                        : new SyncItems().movies(new SyncMovie().id(MovieIds.imdb(imdbId)));
                Sync sync = trakt.sync();
                try {
                    if (list == Constants.TraktMediaSourceType.COLLECTION) {
                        (add ? sync.addItemsToCollection(items) : sync.deleteItemsFromCollection(items)).execute();
                    } else if (list == Constants.TraktMediaSourceType.HISTORY) {
                        (add ? sync.addItemsToWatchedHistory(items) : sync.deleteItemsFromWatchedHistory(items)).execute();
                    } else {
                        (add ? sync.addItemsToWatchlist(items) : sync.deleteItemsFromWatchlist(items)).execute();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    // ---- cartoons, anime and WWE ----

    /** Reset by the cartoon and anime searches when they find titles. */
    public static int activeCount;
    /** Off: the anime page leaves out the servers of direct files ("direct" in their data-type). */
    public static boolean animeGoogleMode;

    /** A cartoon's episode opens: the cartoon goes into the cartoon history and the episode is kept as its last one. */
    public void loadCartoon(Cartoon cartoon, String episode) {
        prefs.edit().putString(cartoon.url + "episode", episode).apply();
        db.addCartoonHistory(cartoon.toMovie());
    }

    /** The title without a season at its end ("Tom Tales - Season 2" is "Tom Tales"), to find the show on other servers. */
    public String stripSeasonSuffix(String title) {
        return title.replaceFirst("(?i)[\\s:(-]*season\\s*\\d+\\)?\\s*$", "").trim();
    }

    // ---- the launcher ----

    /** The app's download page, which the share texts name: a stand-in host. */
    public static String secureHostAlt = "https://freeiptv.example/";
    /** The page of the app's builds (App.blockedHost1 is the package itself): a stand-in host. */
    public static String blockedHost = "https://downloads.example/";
    /** The settings' backup: this file in this folder of the external storage. */
    public static String dataFolderName = "FreeIPTV";
    public static String backupTag = "settings.backup";
    /** The app's languages by the settings' index (app_lang_index); 0 is the device's. */
    public String[] languageCodes = {"", "en", "pt", "es"};

    public boolean isNetworkAvailable(Context context) {
        NetworkInfo network = ((ConnectivityManager) context.getSystemService(CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return network != null && network.isConnected();
    }

    /** Starts the app anew from its launcher. */
    public void restartApp() {
        Intent launcher = getPackageManager().getLaunchIntentForPackage(getPackageName());
        launcher.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(launcher);
    }

    /** The catalogue's servers 1-5 are films, 6-10 series: back to the default server of a kind. */
    public void applyDefaultServer() {
        String server = prefs.getString("default_server", "4");
        prefs.edit().putString("server", Integer.parseInt(server) < 6 ? server : "4").apply();
    }

    public void applyDefaultSeriesServer() {
        String server = prefs.getString("default_server", "4");
        prefs.edit().putString("server", Integer.parseInt(server) >= 6 ? server : "6").apply();
    }

    /** The downloads still in progress (kept as "0" until the downloads screen finds them done). */
    public int countActiveDownloads() {
        int count = 0;
        for (Download_ download : downloadDb.getDownloads()) {
            if ("0".equals(download.getCompleted())) count++;
        }
        return count;
    }

    /** Puts back the settings that a backup (a serialized map of them) holds, then starts the screen anew. */
    @SuppressWarnings("unchecked")
    public void restorePreferences(Activity activity) {
        File backup = new File(Environment.getExternalStorageDirectory() + "/" + dataFolderName + "/" + backupTag);
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(backup)) {
            @Override
            protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                if (!Arrays.asList("java.util.HashMap", "java.util.HashSet", "java.lang.Boolean", "java.lang.Integer",
                        "java.lang.Long", "java.lang.Float", "java.lang.Number").contains(desc.getName())) {
                    throw new InvalidClassException(desc.getName());
                }
                return super.resolveClass(desc);
            }
        }) {
            SharedPreferences.Editor editor = prefs.edit();
            for (Map.Entry<String, ?> entry : ((Map<String, ?>) in.readObject()).entrySet()) {
                Object value = entry.getValue();
                if (value instanceof Boolean) editor.putBoolean(entry.getKey(), (Boolean) value);
                else if (value instanceof Integer) editor.putInt(entry.getKey(), (Integer) value);
                else if (value instanceof Long) editor.putLong(entry.getKey(), (Long) value);
                else if (value instanceof Float) editor.putFloat(entry.getKey(), (Float) value);
                else if (value instanceof String) editor.putString(entry.getKey(), (String) value);
            }
            editor.apply();
            activity.recreate();
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(activity, R.string.an_error_occured_simple_mess, Toast.LENGTH_LONG).show();
        }
    }

    /** The watched history, title by title, into the signed-in user's Trakt history (as a title watched now goes). */
    public void syncWatchedMoviesToTrakt() {
        for (Movie movie : db.getHistory()) {
            markWatchedOnTrakt(movie, -1);
        }
    }
}
