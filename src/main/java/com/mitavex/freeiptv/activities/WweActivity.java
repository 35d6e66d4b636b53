/*
 * Fetches the full show list from the backend's search endpoint with an empty query and shows it
 * as cards through WweAdapter. openDetails records the show in the app's Wwe history before it
 * opens WWEDetailsActivity with the show's url, poster and title. Submitted search text opens
 * WWESearchActivity. The menu opens the search box or the history screen, or closes the screen.
 * Back closes an open search box first.
 */
package com.mitavex.freeiptv.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.malinskiy.superrecyclerview.SuperRecyclerView;
import com.mitavex.freeiptv.App;
import com.mitavex.freeiptv.R;
import com.mitavex.freeiptv.adapters.WweAdapter;
import com.mitavex.freeiptv.materialsearchview.MaterialSearchView;
import com.mitavex.freeiptv.models.Wwe;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * The WWE home (the drawer's WWE item): the backend's WWE shows (its WWE search without a query)
 * as cards; a card opens the show's parts and goes into the WWE history. The search box opens the
 * WWE search, the menu the WWE history.
 */
public class WweActivity extends AppCompatActivity {

    /**
     * The backing list shared with the adapter; the response handler appends to it and then
     * notifies the adapter.
     */
    ArrayList<Wwe> shows = new ArrayList<>();
    WweAdapter adapter;
    MaterialSearchView searchView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wwe);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setTitle("WWE");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        adapter = new WweAdapter(this, shows);
        SuperRecyclerView recyclerView = (SuperRecyclerView) findViewById(R.id.recyclerview);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);

        searchView = (MaterialSearchView) findViewById(R.id.search_view);
        searchView.setOnQueryTextListener(new MaterialSearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Blank or whitespace-only input is ignored: for example "  " trims to length 0. A
                // query that passes is sent untrimmed.
                if (query != null && query.trim().length() >= 1) {
                    Intent intent = new Intent(WweActivity.this, WWESearchActivity.class);
                    intent.putExtra("query", query);
                    startActivity(intent);
                }
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                return false;
            }
        });

        // The empty q parameter asks the search endpoint for every show. The request is queued
        // with the tag "MOVIES_WWE", and Volley delivers both callbacks on the main thread, so
        // they can touch views directly.
        App.getInstance().addToRequestQueue(new JsonArrayRequest(Request.Method.GET, App.apiBaseUrl2 + "/api_v2/code/main/wwe_search.php?q=", null,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        for (int i = 0; i < response.length(); i++) {
                            try {
                                // A row missing title, url or info_url throws JSONException and
                                // only that row is skipped; the others still load. info_url
                                // supplies the card image.
                                JSONObject row = response.getJSONObject(i);
                                Wwe wwe = new Wwe();
                                wwe.title = row.getString("title");
                                wwe.url = row.getString("url");
                                wwe.imageUrl = row.getString("info_url");
                                shows.add(wwe);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        // The adapter is notified once after the loop rather than once per row.
                        // The loader is hidden here and in the error path, so it is gone after
                        // either outcome.
                        adapter.notifyDataSetChanged();
                        findViewById(R.id.loader).setVisibility(View.GONE);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                findViewById(R.id.loader).setVisibility(View.GONE);
                // On failure the list stays empty and a long toast reports the server error.
                Toast.makeText(getBaseContext(), getString(R.string.server_error_occcured), Toast.LENGTH_LONG).show();
            }
        }), "MOVIES_WWE");
    }

    /**
     * The show is added to the history before the details screen starts, so the history screen
     * already includes it when it is opened next.
     */
    public void openDetails(View poster, Wwe wwe) {
        App.getInstance().wweHistory.addWwe(wwe);
        Intent intent = new Intent(this, WWEDetailsActivity.class);
        intent.putExtra("url", wwe.url);
        intent.putExtra("poster", wwe.imageUrl);
        intent.putExtra("title", wwe.title);
        startActivity(intent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_wwe, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each handled item still falls through to the superclass call below.
        if (item.getItemId() == R.id.action_search) {
            searchView.openSearch();
        } else if (item.getItemId() == R.id.action_wwe_history) {
            startActivity(new Intent(this, WweHistoryActivity.class));
        } else if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Back with the search box open only closes it; a second press leaves the screen.
        if (searchView.isOpen()) {
            searchView.closeSearch();
        } else {
            super.onBackPressed();
        }
    }
}
