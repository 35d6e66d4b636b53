/*
 * The view hides itself when built and shows itself on openSearch. Each edit of the query rebuilds
 * the list under the box through showSuggestions and then reaches the listener. A submit from the
 * keyboard reaches the listener once. Saved searches live in one preference file shared by every
 * instance: each key is a trimmed query and its value the time it was saved. The screen's own
 * suggestions are held in memory until they are cleared.
 */
package com.mitavex.freeiptv.materialsearchview;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.speech.RecognizerIntent;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.mitavex.freeiptv.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * A search box that opens over the screen on a dimming tint: it tells its listener each change of the
 * query and each submit, and lists under the box the saved searches that match the query (newest
 * first) followed by the suggestions the screen adds. Saved searches are kept in the app's storage.
 * On a screen that asks for it (setVoiceSearch) and where a speech recognizer is installed, a voice
 * button starts it for the screen's result (request 42).
 */
public class MaterialSearchView extends FrameLayout {

    public interface OnQueryTextListener {
        boolean onQueryTextSubmit(String query);

        boolean onQueryTextChange(String newText);
    }

    private static final String HISTORY = "material_search_history";
    /**
     * The request code of the voice search; the screen's onActivityResult must look for it.
     */
    private static final int VOICE = 42;

    private final View tint;
    private final EditText input;
    private final View voice;
    private final ArrayAdapter<String> adapter;
    /**
     * The screen's suggestions in the order they were added. They stay across edits of the query
     * until clearSuggestions or clearAll.
     */
    private final List<String> suggestions = new ArrayList<>();
    private final SharedPreferences history;
    private OnQueryTextListener listener;
    private boolean open;
    private boolean keepHistory = true;
    private boolean closeOnTintClick;
    private boolean voiceSearch;
    /**
     * The base opacity from setTintAlpha; adjustTintAlpha scales from it and never changes it.
     */
    private int tintAlpha = 255;

    public MaterialSearchView(Context context) {
        this(context, null);
    }

    public MaterialSearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.material_search_view, this, true);
        history = context.getSharedPreferences(HISTORY, Context.MODE_PRIVATE);
        tint = findViewById(R.id.search_tint);
        input = (EditText) findViewById(R.id.search_input);
        // The adapter gets its own ArrayList because clear and addAll in showSuggestions change
        // the backing list, so that list must be growable.
        adapter = new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, new ArrayList<String>());
        ((ListView) findViewById(R.id.search_suggestions)).setAdapter(adapter);
        tint.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (closeOnTintClick) closeSearch();
            }
        });
        input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The list is rebuilt before the listener is told, so it already matches the new
                // text when the screen reacts.
                showSuggestions();
                if (listener != null) listener.onQueryTextChange(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        voice = findViewById(R.id.search_voice);
        voice.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ((Activity) getContext()).startActivityForResult(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                        .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM), VOICE);
            }
        });
        input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // A hardware Enter fires this for both key down and key up, so only ACTION_DOWN
                // (or the null event of a soft keyboard's action button) submits. Returning true
                // consumes the action in every case.
                if (listener != null && (event == null || event.getAction() == KeyEvent.ACTION_DOWN)) listener.onQueryTextSubmit(input.getText().toString());
                return true;
            }
        });
        setVisibility(GONE);
    }

    public void setOnQueryTextListener(OnQueryTextListener listener) {
        this.listener = listener;
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        ((ListView) findViewById(R.id.search_suggestions)).setOnItemClickListener(listener);
    }

    public void openSearch() {
        open = true;
        setVisibility(VISIBLE);
        // This is checked again on each open: the button shows only if voice search is on and some
        // activity answers the speech intent.
        boolean recognizer = voiceSearch && !getContext().getPackageManager()
                .queryIntentActivities(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0).isEmpty();
        voice.setVisibility(recognizer ? VISIBLE : GONE);
        showSuggestions();
        input.requestFocus();
        keyboard().showSoftInput(input, 0);
    }

    public void closeSearch() {
        open = false;
        // The keyboard is hidden before the view goes GONE, because hiding the view alone leaves
        // the soft keyboard open.
        keyboard().hideSoftInputFromWindow(input.getWindowToken(), 0);
        setVisibility(GONE);
    }

    public boolean isOpen() {
        return open;
    }

    /** Lists again what matches, e.g. the searches saved meanwhile by another screen. */
    public void activityResumed() {
        showSuggestions();
    }

    public void clearSearch() {
        // This goes through the TextWatcher, so the suggestions are rebuilt and the listener gets
        // an empty onQueryTextChange.
        input.setText("");
    }

    @Override
    public void clearFocus() {
        input.clearFocus();
        keyboard().hideSoftInputFromWindow(input.getWindowToken(), 0);
        super.clearFocus();
    }

    public void setHint(String hint) {
        input.setHint(hint);
    }

    /** Shows the voice button: for a screen whose onActivityResult handles request 42. */
    public void setVoiceSearch(boolean voiceSearch) {
        this.voiceSearch = voiceSearch;
    }

    public void setCloseOnTintClick(boolean close) {
        closeOnTintClick = close;
    }

    /** The tint's opacity, 0 (none) to 255. */
    public void setTintAlpha(int alpha) {
        tintAlpha = alpha;
        // This changes the tint view's background drawable, so the layout must give search_tint a
        // background.
        tint.getBackground().setAlpha(alpha);
    }

    /** Scales the tint's opacity by a share from 0 to 1. */
    public void adjustTintAlpha(float share) {
        // Example: with tintAlpha 200 and a share of 0.5, the tint shows at Math.round(100.0) =
        // 100.
        tint.getBackground().setAlpha(Math.round(tintAlpha * share));
    }

    public void setShouldKeepHistory(boolean keep) {
        // Turning history off only hides the saved searches; the stored entries stay in the file.
        keepHistory = keep;
        showSuggestions();
    }

    public void saveQueryToHistory(String query, long time) {
        // The trimmed query is the key, so saving " news " and then "news" keeps one entry with
        // the later time.
        if (keepHistory && query != null && !query.trim().isEmpty()) {
            history.edit().putLong(query.trim(), time).apply();
        }
    }

    public void clearHistory() {
        // This empties the shared file, so the history of every search view in the app is cleared
        // too.
        history.edit().clear().apply();
        showSuggestions();
    }

    public void addSuggestions(List<String> list) {
        // Duplicates stay in the suggestions list, but showSuggestions shows each string once.
        suggestions.addAll(list);
        showSuggestions();
    }

    public void clearSuggestions() {
        suggestions.clear();
        showSuggestions();
    }

    public void clearAll() {
        // The suggestions are cleared first, so the one refresh that clearHistory makes already
        // shows both lists empty.
        suggestions.clear();
        clearHistory();
    }

    public String getSuggestionAtPosition(int position) {
        // This reads the adapter's current contents, so a position from the ListView's click maps
        // to what was shown. It returns null when the position is out of range.
        return position >= 0 && position < adapter.getCount() ? adapter.getItem(position) : null;
    }

    private void showSuggestions() {
        // Both sides are lowercased with Locale.ROOT, so matching ignores case whatever the device
        // language. An empty query matches every saved search.
        String query = input.getText().toString().trim().toLowerCase(Locale.ROOT);
        List<String> shown = new ArrayList<>();
        if (keepHistory) {
            final Map<String, ?> saved = history.getAll();
            List<String> searches = new ArrayList<>(saved.keySet());
            Collections.sort(searches, new Comparator<String>() {
                @Override
                public int compare(String a, String b) {
                    // Arguments are compared as b then a, so the newest time comes first. Each
                    // stored value is cast to Long, as saveQueryToHistory stores them.
                    return Long.compare((Long) saved.get(b), (Long) saved.get(a));
                }
            });
            for (String search : searches) {
                if (search.toLowerCase(Locale.ROOT).contains(query)) shown.add(search);
            }
        }
        // The screen's suggestions are not filtered by the query; one equal to a saved search
        // already listed is skipped.
        for (String suggestion : suggestions) {
            if (!shown.contains(suggestion)) shown.add(suggestion);
        }
        // Replacing the adapter's contents notifies the ListView, which redraws the rows.
        adapter.clear();
        adapter.addAll(shown);
    }

    private InputMethodManager keyboard() {
        return (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
    }
}
