package com.mitavex.freeiptv;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.mitavex.freeiptv.models.Movie;
import com.mitavex.freeiptv.repository.LocalDataStore;

/**
 * The application: one instance, reached everywhere through getInstance(). It holds the settings,
 * the Volley request queue and the local store. The screens name the store under many fields; all of
 * them are the same LocalDataStore.
 */
public class App extends Application {

    private static App instance;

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
}
