package com.mitavex.freeiptv.activities;

import android.net.Uri;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.mitavex.freeiptv.App;
import com.mitavex.freeiptv.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The player of a player id's playlist on the player service that the XMovies title page reads
 * (load_player_v3 answers the playlist's address). A WWE show: part "part" (1-based) of "size" of
 * its player id "id" plays, and playPart switches part. An XSeries episode (the episode lists as
 * PlayerActivity takes them): an episode's id is its player id, and its playlist's first part
 * plays. The position is kept under "movie_url", as PlayerActivity keeps it.
 */
public class PlayerActivityWWE extends PlayerActivity {

    @Override
    void play() {
        if (getIntent().hasExtra("id")) {
            playPart(getIntent().getIntExtra("part", 1));
        } else {
            super.play();
        }
    }

    /** The episode on show: its player id's first part. */
    @Override
    void open(String url) {
        loadPlayer(servers.get(serverIndex).episodes.get(episodeIndex).id, 1);
    }

    public void playPart(int part) {
        player.getToolbar().setTitle("Part " + part + " / " + getIntent().getIntExtra("size", 1));
        loadPlayer(getIntent().getStringExtra("id"), part);
    }

    void loadPlayer(String id, final int part) {
        String link = "https://xmovies8.es/ajax/movie/load_player_v3?id=" + id;
        App.getInstance().addToRequestQueue(new StringRequest(Request.Method.GET, link, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    String playlist = new JSONObject(response).getString("value");
                    loadPlaylist(playlist.startsWith("//") ? "https:" + playlist : playlist, part);
                } catch (JSONException e) {
                    failed();
                }
            }
        }, errorListener), "WWE_PLAYER");
    }

    void loadPlaylist(String link, final int part) {
        App.getInstance().addToRequestQueue(new StringRequest(Request.Method.GET, link, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    String file = new JSONObject(response).getJSONArray("playlist").getJSONObject(part - 1).getString("file");
                    player.reset();
                    player.setSource(Uri.parse(file));
                } catch (JSONException e) {
                    failed();
                }
            }
        }, errorListener), "WWE_PLAYER");
    }

    final Response.ErrorListener errorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            failed();
        }
    };

    void failed() {
        Toast.makeText(getBaseContext(), getString(R.string.error_loading_mov_mess), Toast.LENGTH_LONG).show();
    }
}
