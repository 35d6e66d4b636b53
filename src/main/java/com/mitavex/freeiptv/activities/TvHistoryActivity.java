/*
 * Shows the saved playlist history from the history database by name, in a plain ListView built in
 * code. history and names are parallel lists kept in the same order, so a row position indexes
 * both. load refills both from the database and refreshes the adapter. A tap reopens the entry in
 * ChannelsListActivity; a long press deletes it and reloads.
 */
package com.mitavex.freeiptv.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.mitavex.freeiptv.App;
import com.mitavex.freeiptv.R;
import com.mitavex.freeiptv.models.IptvHistory;

import java.util.ArrayList;

/**
 * The playlists opened on the Live TV home (the store's IPTV history), newest first. A tap opens
 * one in the channel list again (a file, type "1", or a URL); a long press removes it.
 */
public class TvHistoryActivity extends AppCompatActivity {

    /**
     * Parallel to names: index i here is row i of the list, and both click handlers rely on that.
     */
    ArrayList<IptvHistory> history = new ArrayList<>();
    ArrayList<String> names = new ArrayList<>();
    ArrayAdapter<String> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ListView list = new ListView(this);
        setContentView(list);
        setTitle("History");
        // The adapter holds the names list itself, so load has to change that list in place rather
        // than replace it.
        adapter = new ArrayAdapter<>(this, R.layout.simplerow, R.id.rowTextView, names);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                IptvHistory item = history.get(position);
                Intent intent = new Intent(TvHistoryActivity.this, ChannelsListActivity.class);
                // Type "1" marks a local file and any other value, null included, is sent as a
                // URL; calling equals on the literal keeps a null type from throwing.
                intent.putExtra("is_file", "1".equals(item.type));
                intent.putExtra("url", item.url);
                intent.putExtra("label", item.name);
                startActivity(intent);
            }
        });
        list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Deletes by the stored entry, then reloads everything so both parallel lists and
                // the rows stay aligned.
                App.getInstance().historyDatabase.removeIptvHistory(history.get(position));
                load();
                return true;
            }
        });
        load();
    }

    void load() {
        history.clear();
        names.clear();
        history.addAll(App.getInstance().historyDatabase.getIptvHistory());
        for (IptvHistory item : history) {
            names.add(item.name);
        }
        adapter.notifyDataSetChanged();
        // An empty result shows a short toast and leaves the list blank, including right after the
        // last entry is removed.
        if (history.isEmpty()) Toast.makeText(getBaseContext(), "No history yet", Toast.LENGTH_SHORT).show();
    }
}
