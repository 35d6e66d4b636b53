/*
 * Shows the stored cartoon history as a grid of CartoonAdapter cards, with a column count taken
 * from the screen width. Clearing asks for confirmation first. A card click opens
 * CartoonDetailActivityNew for that show.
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

public class CartoonHistoryActivity extends AppCompatActivity implements MovieClickListener {

    SuperRecyclerView recyclerView;
    ArrayList<Cartoon> cartoons;
    CartoonAdapter historyAdapter;
    AdView adView;
    Toolbar toolbar;
    /**
     * Card width handed to CartoonAdapter.
     */
    int cardWidth = 200;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_anime_history);
        this.recyclerView = (SuperRecyclerView)findViewById(R.id.recyclerview);

        // Read once per creation. The adapter holds this same list, so clearing it and notifying
        // the adapter empties the grid.
        this.cartoons = App.getInstance().db.getCartoonHistory();

        this.adView = (AdView) findViewById(R.id.ad_view);
        MobileAds.initialize(this, getResources().getString(R.string.admob_app_id));
        this.adView = (AdView) findViewById(R.id.ad_view);
        AdRequest adRequest = new AdRequest.Builder()
                .build();
        if (!App.fastPlayerLaunch)
            adView.loadAd(adRequest);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        historyAdapter = new CartoonAdapter(getBaseContext(), cartoons, this, cardWidth);
        this.recyclerView.setAdapter(historyAdapter);
        getSupportActionBar().setTitle(getString(R.string.history_label));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float density  = getResources().getDisplayMetrics().density;
        float dpWidth  = outMetrics.widthPixels / density;
        // Columns are the screen width in dp divided by 120 and rounded, or divided by 180 with
        // big covers. For example, 1080 px at density 3 is 360 dp, giving 3 columns, or 2 with big
        // covers.
        int columns = Math.round(dpWidth/120);
        if(App.getInstance().prefs.getBoolean("prefs_show_big_cobers", false)) {
            columns = Math.round(dpWidth /180);
        }
        GridLayoutManager mLayoutManager = new GridLayoutManager(this, columns);

        this.recyclerView.setLayoutManager(mLayoutManager);

        // The banner SDK starts only when fast launch is off.
        if(!App.fastPlayerLaunch) {
            // Init BribeTra :
            BribeTra.a("YOUR_BRIBETRA_APP_KEY");

            BribeTra.a_2.a(this);
            BribeTra.Banner.a((BannerView) findViewById(R.id.bannerView));
        }

    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_wwe_history, menu);
        return  true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();
        if(id == R.id.action_wwe_clear) {
            AlertDialog dialogBuilder = new AlertDialog.Builder(this).create();
            dialogBuilder.setMessage(getString(R.string.confirm_clear_wwe));
            dialogBuilder.setTitle(getString(R.string.clear_history_label));
            dialogBuilder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {

                }
            });
            // Empties the visible grid first, then deletes the stored history.
            dialogBuilder.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.yes_clear_label), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.dismiss();
                    cartoons.clear();
                    historyAdapter.notifyDataSetChanged();
                    App.getInstance().db.clearCartoonHistory();
                }
            });
            dialogBuilder.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel_label), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.dismiss();
                }
            });

            // If showing the dialog fails, the error is printed and the history is kept.
            try {
                dialogBuilder.show();
            }catch (Exception ex){
                ex.printStackTrace();
            }
        }
        else if (id == android.R.id.home) {
            finish();
        }

        // Returns super's result even after handling clear or home.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onMovieClick(Movie movie) {
        // Passes the required "movie" extra. The flag starts the detail screen as a new task.
        Intent i = new Intent(this, CartoonDetailActivityNew.class);
        i.putExtra("movie", movie);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(i);
    }
}
