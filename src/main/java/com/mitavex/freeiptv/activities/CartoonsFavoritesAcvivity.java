/*
 * Shows the saved cartoon favorites in a grid with ads and lets the user clear them after
 * confirming. The list is taken from favoritesStore once in onCreate and handed to the adapter.
 * Clearing empties that in-memory list, refreshes the adapter and then clears the store. Item taps
 * reach onMovieClick, which opens the cartoon detail screen.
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
import com.mitavex.freeiptv.adapters.CartoonAdapter;
import com.mitavex.freeiptv.listeners.MovieClickListener;
import com.mitavex.freeiptv.models.Cartoon;
import com.mitavex.freeiptv.models.Movie;
import com.malinskiy.superrecyclerview.SuperRecyclerView;

import java.util.ArrayList;

public class CartoonsFavoritesAcvivity extends AppCompatActivity implements MovieClickListener {
    AdView adView;
    /**
     * Assigned only in onCreate, so favorites added elsewhere appear only when this activity is
     * created again.
     */
    ArrayList<Cartoon> favorites;
    CartoonAdapter adapter;
    SuperRecyclerView recyclerView;
    Toolbar toolbar;
    int imageSize = 200;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_anime_favoritess);
        recyclerView = (SuperRecyclerView) findViewById(R.id.recyclerview);
        // Loaded before the adapter is built, since the adapter is given this exact list.
        favorites = App.getInstance().favoritesStore.getCartoonFavorites();

        adView = (AdView) findViewById(R.id.ad_view);
        adView = (AdView) findViewById(R.id.ad_view);
        // Ads are initialised with the app id before the banner request below.
        MobileAds.initialize(this, getResources().getString(R.string.admob_app_id));

        adView = (AdView) findViewById(R.id.ad_view);
        AdRequest adRequest = new AdRequest.Builder().build();
        // The banner is requested only when App.fastPlayerLaunch is false.
        if (!App.fastPlayerLaunch) {
            adView.loadAd(adRequest);
        }

        // custom toolbar
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        adapter = new CartoonAdapter(getBaseContext(), favorites, this, imageSize);
        recyclerView.setAdapter(adapter);
        getSupportActionBar().setTitle(getString(R.string.favorites_label));
        // showing the back button in action bar
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // one grid column per 120dp of screen width (180dp with big covers)
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float density = getResources().getDisplayMetrics().density;
        float dpWidth = outMetrics.widthPixels / density;
        // Example: a 360dp-wide screen gives round(360/120) = 3 columns, or round(360/180) = 2
        // with big covers.
        int columns = Math.round(dpWidth / 120);
        boolean showBigImage = App.getInstance().prefs.getBoolean("prefs_show_big_cobers", false);

        if (showBigImage) {
            columns = Math.round(dpWidth / 180);
        }
        GridLayoutManager layoutManager = new GridLayoutManager(this, columns);
        recyclerView.setLayoutManager(layoutManager);


        // The BribeTra banner is set up only when fast player launch is off.
        if (!App.fastPlayerLaunch) {

            // We load the BribeTra banner.
            BribeTra.a("YOUR_BRIBETRA_APP_KEY");
            BribeTra.a_2.a(this);
            BribeTra.Banner.a(((BannerView) findViewById(R.id.bannerView)));
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflates a shared menu whose action_wwe_clear item is handled in onOptionsItemSelected
        // as "clear favorites".
        getMenuInflater().inflate(R.menu.menu_wwe_history, menu);
        return true;
    }

    @Override
    public void onMovieClick(Movie movie) {
        // Forwards the clicked movie as the "movie" extra with FLAG_ACTIVITY_NEW_TASK, the same
        // way the cartoon list screen opens details.
        Intent intent = new Intent(this, CartoonDetailActivityNew.class);
        intent.putExtra("movie", movie);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_wwe_clear) {
            // Clearing asks for confirmation first. Only the positive button removes anything;
            // cancel or dismiss leave the favorites untouched.
            final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
            alertDialog.setMessage(getString(R.string.confirm_clear_wwe));
            alertDialog.setTitle(getString(R.string.clear_history_label));
            alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {

                }
            });
            alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.yes_clear_label), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    // The screen list is emptied and redrawn before the persistent store is
                    // cleared, so the grid empties at once.
                    favorites.clear();
                    adapter.notifyDataSetChanged();
                    App.getInstance().favoritesStore.clearCartoonFavorites();

                }
            });

            alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel_label), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            try {
                // Showing is guarded and a failure is only printed, so nothing is cleared if the
                // dialog cannot appear.
                alertDialog.show();
            } catch (Exception ex) {
                ex.printStackTrace();
            }

        } else if (id == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }


}
