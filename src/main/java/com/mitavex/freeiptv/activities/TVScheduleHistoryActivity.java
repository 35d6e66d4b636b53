/*
 * Lists the TV listings earlier stored by the schedule screen, and lets the user clear them or
 * open one in the series screen. The list is read from the database once in onCreate and shared
 * with the adapter, so clearing it and notifying empties the view while the database table is
 * cleared as well.
 */
package com.mitavex.freeiptv.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;

import com.bribetra.sdk.nativead.a_2;
import com.bribetra.sdk.nativead.recycler.b_2;
import com.google.android.gms.ads.AdView;
import com.mitavex.freeiptv.App;
import com.mitavex.freeiptv.R;
import com.mitavex.freeiptv.adapters.TVScheduleAdapter;
import com.mitavex.freeiptv.helpers.AdItem;
import com.mitavex.freeiptv.models.Movie;
import com.mitavex.freeiptv.models.TVSchedule;

import java.util.ArrayList;

public class TVScheduleHistoryActivity extends AppCompatActivity {
    RecyclerView recyclerView;
    ArrayList<TVSchedule> history;
    TVScheduleAdapter adapter;
    Toolbar toolbar;
    private AdView adView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wwe_history);

        recyclerView = (RecyclerView)findViewById(R.id.recyclerview);
        // This list object is given to the adapter below, so the clear action edits it in place
        // and the adapter reflects the change.
        history = App.getInstance().database.getSchedules();

        adView = (AdView) findViewById(R.id.ad_view);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        adapter = new TVScheduleAdapter(TVScheduleHistoryActivity.this, history);
        // With fastPlayerLaunch the plain adapter is attached. Otherwise the adapter is passed to
        // b_2 with the nativead layout ids, and b_2 is attached.
        if (App.getInstance().fastPlayerLaunch){
            recyclerView.setAdapter(adapter);
        }else{
            a_2 nativeAdConfig = new a_2.a_3(R.layout.nativead)
                    .a(R.id.title)
                    .b(R.id.callToAction)
                    .c(R.id.description)
                    .d(R.id.rating)
                    .e(R.id.icon)
                    .f(R.id.cover)
                    .a();
            nativeAdAdapter = new b_2<>(TVScheduleHistoryActivity.this, adapter, nativeAdConfig);
            recyclerView.setAdapter(nativeAdAdapter);
        }
        getSupportActionBar().setTitle(getString(R.string.history_label));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        display.getMetrics(displayMetrics);
        float density  = getResources().getDisplayMetrics().density;
        float dpWidth  = displayMetrics.widthPixels / density;
        // The column count is the width in dp divided by 300, rounded, so a 960 dp wide screen
        // gets 3 columns. It is used only in landscape; portrait gets a single-column list.
        int columns = Math.round(dpWidth/300);

        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            GridLayoutManager lLayout = new GridLayoutManager(TVScheduleHistoryActivity.this, columns);
            recyclerView.setLayoutManager(lLayout);
        }else{
            LinearLayoutManager lLayout = new LinearLayoutManager(TVScheduleHistoryActivity.this);
            recyclerView.setLayoutManager(lLayout);
        }

    }
    private  b_2<AdItem> nativeAdAdapter;
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_wwe_history, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Clearing needs confirmation. Yes empties the in-memory list, refreshes the adapter and
        // then clears the stored schedule history. Cancel only closes the dialog.
        if (id == R.id.action_wwe_clear) {
            final android.support.v7.app.AlertDialog alertDialog = new android.support.v7.app.AlertDialog.Builder(TVScheduleHistoryActivity.this).create();
            alertDialog.setMessage(getString(R.string.confirm_clear_wwe));
            alertDialog.setTitle(getString(R.string.clear_history_label));
            alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface arg0) {

                }
            });

            alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.yes_clear_label), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    history.clear();
                    adapter.notifyDataSetChanged();
                    App.getInstance().database.clearScheduleHistory();
                }
            });
            alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel_label), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            // Any exception from showing the dialog is caught and printed, so the screen stays
            // open.
            try {
                alertDialog.show();
            }catch (Exception e){
                e.printStackTrace();
            }

        }else if (id == android.R.id.home){
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Unlike the main schedule screen, no season index is parsed and the URL is not suffixed. The
     * item is stored again with addSchedule after the series screen is started.
     */
    public void openSchedule(TVSchedule item) {
        Movie movie = new Movie();
        movie.setTitle(item.title);
        movie.setServer("is_series");
        movie.setImageUrl(item.imageUrl);
        movie.setUrl(item.link);
        Intent intent = new   Intent(TVScheduleHistoryActivity.this, SeriesActivityISStream.class);
        intent.putExtra("movie", movie);
        intent.putExtra("is_tv_schedule",true);
        startActivity(intent);
        App.getInstance().database.addSchedule(item);
    }
}
