/*
 * Shows the stored anime watch history as a grid, lets the user clear it, and opens the detail
 * screen for a tapped entry. onCreate takes the history list from the app-wide anime store, gives
 * that same list to AnimeGridAdapter with this activity as click listener, and sizes the grid's
 * columns from the screen width in dp. Banner ads from two SDKs are requested only when
 * App.adsDisabled is false.
 */
package com.mitavex.freeiptv.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;

import com.bribetra.sdk.BribeTra;
import com.bribetra.sdk.BannerView;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.mitavex.freeiptv.App;
import com.mitavex.freeiptv.R;
import com.mitavex.freeiptv.adapters.AnimeGridAdapter;
import com.mitavex.freeiptv.listeners.MovieClickListener;
import com.mitavex.freeiptv.models.Anime;
import com.mitavex.freeiptv.models.Movie;
import com.malinskiy.superrecyclerview.SuperRecyclerView;

import java.util.ArrayList;

public class AnimeHistoryActivity extends AppCompatActivity implements MovieClickListener {
    SuperRecyclerView recyclerView;
    Toolbar toolbar;
    ArrayList<Anime> animes;
    AnimeGridAdapter adapter;
    int itemLimit = 200;
    AdView adView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_anime_history);
        recyclerView = findViewById(R.id.recyclerview);

        // This list object is kept in animes and handed to the adapter, so emptying it later and
        // notifying the adapter is what clears the grid on screen.
        animes = App.getInstance().animeStore.getAnimeHistory();



        adView= findViewById(R.id.ad_view);
        // The AdMob SDK is initialized with the app id from resources even when ads are disabled;
        // only the loadAd call below is skipped.
        MobileAds.initialize(this, getResources().getString(R.string.admob_app_id));
        adView = findViewById(R.id.ad_view);
        AdRequest adRequest = new AdRequest.Builder().build();
        // ads are skipped when disabled
        if(!App.adsDisabled) {
            adView.loadAd(adRequest);
        }

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        adapter = new AnimeGridAdapter(getBaseContext(), animes, this, itemLimit);
        recyclerView.setAdapter(adapter);
        getSupportActionBar().setTitle(getString(R.string.history_label));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);


        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float density  = getResources().getDisplayMetrics().density;
        // Pixel width divided by density gives the width in dp, e.g. 1080 px at density 3.0 gives
        // 360 dp.
        float dpWidth  = outMetrics.widthPixels / density;
        // Roughly one column per 120 dp, rounded to the nearest int: 360 dp gives 3 columns.
        int columns = Math.round(dpWidth/120);

        if(App.getInstance().prefs.getBoolean("prefs_show_big_cobers", false)) {
            // With the big-covers preference on, columns are about 180 dp wide instead, so 360 dp
            // gives 2.
            columns = Math.round(dpWidth / 180);
        }

        GridLayoutManager manager = new GridLayoutManager(this, columns);
        recyclerView.setLayoutManager(manager);

        // ads are skipped when disabled
        if(! App.adsDisabled) {
            BribeTra.setAppKey("YOUR_BRIBETRA_APP_KEY");
            BribeTra.a_2.a(this);

            BribeTra.Banner.load((BannerView) findViewById(R.id.bannerView));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.menu_wwe_history, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        int id = item.getItemId();

        // History is cleared only from the dialog's positive button; cancelling or dismissing the
        // dialog leaves it unchanged.
        if (id == R.id.action_wwe_clear) {

            final AlertDialog dialog = new AlertDialog.Builder(this).create();
            dialog.setMessage(getString(R.string.confirm_clear_wwe));
            dialog.setTitle(getString(R.string.clear_history_label));
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                }
            });
            dialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.yes_clear_label), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    // The on-screen list is emptied and redrawn first, then the stored history is
                    // cleared through the anime store.
                    animes.clear();
                    adapter.notifyDataSetChanged();
                    App.getInstance().animeStore.clearAnimeHistory();
                }
            });
            dialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.cancel_label), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            // If showing the dialog throws, the exception is only printed and nothing is cleared.
            try {
                dialog.show();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        else if(id == android.R.id.home)
            finish();

        return super.onOptionsItemSelected(item);
    }
    @Override
    public void onMovieClick(Movie movie) {
        final Intent intent = new Intent(this, AnimeDetailActivity.class);
        // The tapped Movie is converted to an Anime and sent under the key "anime", which
        // AnimeDetailActivity must read back with the same key.
        intent.putExtra("anime", movie.toAnime());
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }
}
