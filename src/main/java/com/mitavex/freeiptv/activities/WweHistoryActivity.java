/*
 * Reuses the layout of the Wwe home to show the stored Wwe history through WweAdapter. Nothing is
 * fetched from the network. A tapped show goes to openDetails, which opens WWEDetailsActivity
 * without writing to the history. The menu's clear item asks for confirmation, then empties both
 * the on-screen list and the stored history.
 */
package com.mitavex.freeiptv.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.malinskiy.superrecyclerview.SuperRecyclerView;
import com.mitavex.freeiptv.App;
import com.mitavex.freeiptv.R;
import com.mitavex.freeiptv.adapters.WweAdapter;
import com.mitavex.freeiptv.models.Wwe;

import java.util.ArrayList;

/**
 * The WWE history: the shows opened from the WWE screens, the latest first. A show opens its parts
 * again; the menu clears the history.
 */
public class WweHistoryActivity extends AppCompatActivity {

    ArrayList<Wwe> shows;
    WweAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wwe);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setTitle(getString(R.string.history_label));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The shared layout carries the loader meant for the home screen's network fetch; nothing
        // loads here, so it is hidden at once.
        findViewById(R.id.loader).setVisibility(View.GONE);

        // The adapter gets this exact list object, so clearing it below empties the rows once the
        // adapter is notified.
        shows = App.getInstance().wweHistory.getWweHistory();
        adapter = new WweAdapter(this, shows);
        SuperRecyclerView recyclerView = (SuperRecyclerView) findViewById(R.id.recyclerview);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
    }

    /**
     * Unlike WweActivity.openDetails, this does not add the show to the history again.
     */
    public void openDetails(Wwe wwe) {
        Intent intent = new Intent(this, WWEDetailsActivity.class);
        intent.putExtra("url", wwe.url);
        intent.putExtra("poster", wwe.imageUrl);
        intent.putExtra("title", wwe.title);
        startActivity(intent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_wwe_history, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_wwe_clear) {
            AlertDialog dialog = new AlertDialog.Builder(this).create();
            dialog.setTitle(getString(R.string.clear_history_label));
            dialog.setMessage(getString(R.string.confirm_clear_wwe));
            dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.yes_clear_label), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The history is read only once in onCreate, so the shown list is cleared and
                    // notified here as well as the stored history; otherwise the rows would stay
                    // until the screen is recreated.
                    shows.clear();
                    adapter.notifyDataSetChanged();
                    App.getInstance().wweHistory.clearWweHistory();
                }
            });
            // A null listener makes Cancel simply dismiss the dialog.
            dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel_label), (DialogInterface.OnClickListener) null);
            dialog.show();
        } else if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
