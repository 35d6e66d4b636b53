/*
 * Hosts three swipeable tabs, each a DiscoverMoviesFragment set to category 1, 2 or 3 and titled
 * popular, now playing and upcoming. A search box opens SearchActivityDiscover with the submitted
 * or tapped text, without live suggestions. Banner ads are loaded unless App.fastPlayerLaunch is
 * set, and the ad view's pause, resume and destroy follow the activity lifecycle.
 */
package com.mitavex.freeiptv.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;

import com.bribetra.sdk.BribeTra;
import com.bribetra.sdk.BannerView;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.mitavex.freeiptv.App;
import com.mitavex.freeiptv.R;
import com.mitavex.freeiptv.adapters.TabPagerAdapter;
import com.mitavex.freeiptv.dialogs.DiscoverMoviesFragment;
import com.mitavex.freeiptv.materialsearchview.MaterialSearchView;

public class DiscoverActivity extends AppCompatActivity {
    MaterialSearchView searchView;
    ViewPager viewPager;
    private AdView adView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.discover_activity_layout);

        MobileAds.initialize(this, getResources().getString(R.string.admob_app_id));
        adView = (AdView) findViewById(R.id.ad_view);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle("Discover");
        }
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        viewPager = (ViewPager) findViewById(R.id.htab_viewpager);

        TabLayout tabLayout = (TabLayout) findViewById(R.id.htab_tabs);

        // The BribeTra banner is set up only when fast player launch is off.
        if (!App.fastPlayerLaunch) {

            // We load the BribeTra banner.
            BribeTra.a("YOUR_BRIBETRA_APP_KEY");
            BribeTra.a_2.a(this);
            BribeTra.Banner.a(((BannerView) findViewById(R.id.bannerView)));
        }

        // The pager gets its adapter before the tab layout is attached, so the tabs are built from
        // an adapter that already holds all three pages.
        setupViewPager(viewPager);
        tabLayout.setupWithViewPager(viewPager);

        try {

            // The banner view is made visible in every case, but an ad is requested only when
            // fastPlayerLaunch is false.
            adView.setVisibility(View.VISIBLE);
            AdRequest adRequest = new AdRequest.Builder().build();
            if (!App.fastPlayerLaunch) {
                adView.loadAd(adRequest);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        searchView = (MaterialSearchView) findViewById(R.id.search_view);
        searchView.setShouldKeepHistory(false);
        searchView.setTintAlpha(1);
        searchView.setOnQueryTextListener(new MaterialSearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {

                // A null or empty query opens nothing; otherwise the text is passed as the "query"
                // extra.
                if (query != null && query.length() >= 1) {
                    Intent intent = new Intent(DiscoverActivity.this, SearchActivityDiscover.class);
                    intent.putExtra("query", query);
                    startActivity(intent);
                }

                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {

                // Typing does nothing here, so no suggestions are fetched on this screen.
                return false;
            }
        });

        searchView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Tapping a suggestion behaves the same as submitting that text.
                String query = searchView.getSuggestionAtPosition(i);

                if (query != null && query.length() >= 1) {
                    Intent intent = new Intent(DiscoverActivity.this, SearchActivityDiscover.class);
                    intent.putExtra("query", query);
                    startActivity(intent);
                }
            }
        });
    }


    private void setupViewPager(ViewPager viewPager) {
        TabPagerAdapter adapter = new TabPagerAdapter(getSupportFragmentManager());
        DiscoverMoviesFragment moviesFragment = new DiscoverMoviesFragment();
        // The category numbers 1 to 3 pair with the popular, now-playing and upcoming titles; the
        // fragment decides what each number loads.
        moviesFragment.setCategory(1);
        adapter.addFragment(moviesFragment, getString(R.string.popular_label));

        DiscoverMoviesFragment moviesFragment2 = new DiscoverMoviesFragment();
        moviesFragment2.setCategory(2);
        adapter.addFragment(moviesFragment2, getString(R.string.now_playing_label));

        DiscoverMoviesFragment moviesFragment3 = new DiscoverMoviesFragment();
        moviesFragment3.setCategory(3);
        adapter.addFragment(moviesFragment3, getString(R.string.upcoming_label));
        // With three pages, a limit of 2 keeps every page alive from any position, so swiping
        // never rebuilds a tab.
        viewPager.setOffscreenPageLimit(2);
        viewPager.setAdapter(adapter);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Both handled cases still fall through to the superclass.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;

            case R.id.action_search:

                searchView.openSearch();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.menu_discover, menu);

        // Returns the superclass result, which for an activity is true, so the inflated menu is
        // shown.
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onPause() {
        adView.pause();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        adView.resume();
    }

    @Override
    protected void onDestroy() {
        adView.destroy();
        super.onDestroy();
    }
}
