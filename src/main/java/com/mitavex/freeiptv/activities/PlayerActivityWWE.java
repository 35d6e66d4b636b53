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
 * The WWE shows' player. A show's player id ("id", the argument of the page's load_player) names a
 * playlist of its parts on the same player service that the XMovies title page reads
 * (load_player_v3 answers the playlist's address); part "part" (1-based) of "size" plays, and
 * playPart switches part. The position is kept under "movie_url", as PlayerActivity keeps it.
 */
public class PlayerActivityWWE extends PlayerActivity {

    @Override
    void play() {
        playPart(getIntent().getIntExtra("part", 1));
    }

    public void playPart(final int part) {
        player.getToolbar().setTitle("Part " + part + " / " + getIntent().getIntExtra("size", 1));
        String link = "https://xmovies8.es/ajax/movie/load_player_v3?id=" + getIntent().getStringExtra("id");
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
