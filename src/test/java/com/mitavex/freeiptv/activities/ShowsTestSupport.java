package com.mitavex.freeiptv.activities;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.malinskiy.superrecyclerview.SuperRecyclerView;
import com.mitavex.freeiptv.R;

import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import standin.ShowsServer;

/** The cartoon, anime and WWE screens' tests run against ShowsServer (and the player service's playlists). */
final class ShowsTestSupport {

    private ShowsTestSupport() {
    }

    static void start(String... files) throws Exception {
        ShowsServer.install();
        PlayerTestSupport.start(files);
    }

    /** Types a query into the screen's search box and submits it. */
    static void search(Activity screen, String query) {
        shadowOf(screen).clickMenuItem(R.id.action_search);
        EditText input = (EditText) screen.findViewById(R.id.search_input);
        input.setText(query);
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    static RecyclerView list(Activity screen) {
        return ((SuperRecyclerView) screen.findViewById(R.id.recyclerview)).getRecyclerView();
    }

    /** The titles that the screen's list shows, each as its adapter binds it. */
    static List<String> titles(Activity screen) {
        RecyclerView list = list(screen);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            RecyclerView.ViewHolder holder = list.getAdapter().createViewHolder(list, 0);
            list.getAdapter().bindViewHolder(holder, i);
            titles.add(((TextView) holder.itemView.findViewById(R.id.title)).getText().toString());
        }
        return titles;
    }

    static void tap(Activity screen, int position) {
        RecyclerView list = list(screen);
        RecyclerView.ViewHolder holder = list.getAdapter().createViewHolder(list, 0);
        list.getAdapter().bindViewHolder(holder, position);
        holder.itemView.performClick();
    }

    /** Clears the screen's list from its menu, saying yes when it asks. */
    static void clear(Activity screen) {
        shadowOf(screen).clickMenuItem(R.id.action_wwe_clear);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
