/*
 * Sets up a screen with a toolbar, a search view and an options menu, and sends user actions to
 * other activities. The query listener starts SearchResultActivtyAnime with the submitted text as
 * the "query" extra. The menu either opens the search view or starts the favourites or history
 * screens. Back closes an open search before leaving. The searchView field is assigned in onCreate
 * and used by the menu and back handlers, so those handlers rely on onCreate having run first.
 */
package com.mitavex.freeiptv.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

import com.mitavex.freeiptv.R;
import com.mitavex.freeiptv.materialsearchview.MaterialSearchView;

/**
 * The anime home (the drawer's anime item): its search box opens the anime search, its menu the
 * anime favourites and history. The backend names no anime catalogue, so it lists none.
 */
public class AnimesListActivity extends AppCompatActivity {

    MaterialSearchView searchView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_animes_list);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setTitle(getString(R.string.anime_label));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        searchView = (MaterialSearchView) findViewById(R.id.search_view);
        searchView.setOnQueryTextListener(new MaterialSearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Rejects null and whitespace-only queries: "  " trims to length 0 and starts
                // nothing, while " a" passes and is sent untrimmed.
                if (query != null && query.trim().length() >= 1) {
                    Intent intent = new Intent(AnimesListActivity.this, SearchResultActivtyAnime.class);
                    intent.putExtra("query", query);
                    startActivity(intent);
                }
                // Returning false leaves the submit to the search view's own default handling as
                // well.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                return false;
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.anime_menu, menu);
        // The filter item from the inflated menu is hidden on this screen.
        menu.findItem(R.id.action_filter).setVisible(false);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_search) {
            searchView.openSearch();
        } else if (id == R.id.action_favorites_anime) {
            startActivity(new Intent(this, AnimesFavoritesAcvivity.class));
        } else if (id == R.id.action_history_anime) {
            startActivity(new Intent(this, AnimeHistoryActivity.class));
        } else if (id == android.R.id.home) {
            finish();
        }
        // Every branch, including home after finish(), still falls through to the superclass call,
        // whose result is returned.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // An open search overlay takes the first back press, so only a second press leaves the
        // screen.
        if (searchView.isOpen()) {
            searchView.closeSearch();
        } else {
            super.onBackPressed();
        }
    }
}
