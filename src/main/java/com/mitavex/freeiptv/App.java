package com.mitavex.freeiptv;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.mitavex.freeiptv.models.Movie;
import com.mitavex.freeiptv.repository.LocalDataStore;
import com.mitavex.freeiptv.services.SubWebServerService;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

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
}
