/*
 * Shows the signed-in Trakt user's collection, history and watchlist as three tabs of one pager,
 * titled with the stored user name. The history fragment is handed the pager itself before the
 * adapter is set, and the up arrow closes the screen.
 */
package com.mitavex.freeiptv.activities;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.mitavex.freeiptv.App;
import com.mitavex.freeiptv.R;
import com.mitavex.freeiptv.adapters.TabPagerAdapter;
import com.mitavex.freeiptv.dialogs.TraktCollectionFragment;
import com.mitavex.freeiptv.dialogs.TraktHistoryFragment;
import com.mitavex.freeiptv.dialogs.TraktWatchlistFragment;

/**
 * The signed-in user's Trakt account: the collection, history and watchlist tabs.
 */
public class TraktAccountActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tabs);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        // trakt_user_name is written at sign-in. Until it exists, the title falls back to the
        // plain Trakt label.
        getSupportActionBar().setTitle(App.getInstance().prefs.getString("trakt_user_name", getString(R.string.trakt_label)));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        ViewPager viewPager = findViewById(R.id.htab_viewpager);
        TabPagerAdapter adapter = new TabPagerAdapter(getSupportFragmentManager());
        adapter.addFragment(new TraktCollectionFragment(), getString(R.string.collection_label));
        TraktHistoryFragment history = new TraktHistoryFragment();
        // The history tab gets a reference to the same pager that hosts it, set before the pager
        // receives its adapter.
        history.setViewPager(viewPager);
        adapter.addFragment(history, getString(R.string.history_label));
        adapter.addFragment(new TraktWatchlistFragment(), getString(R.string.watchlist_label));
        // A limit of 2 keeps all three tabs loaded at once, so no fragment is rebuilt on a tab
        // switch.
        viewPager.setOffscreenPageLimit(2);
        viewPager.setAdapter(adapter);
        ((TabLayout) findViewById(R.id.htab_tabs)).setupWithViewPager(viewPager);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow closes this screen; every item still goes on to the superclass.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
