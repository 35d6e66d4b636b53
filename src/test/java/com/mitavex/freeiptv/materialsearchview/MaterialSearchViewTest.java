/*
 * Exercises MaterialSearchView inside a bare Activity. Saved queries and added suggestions are
 * read back in display order through shown(), and the listener records each text change and submit
 * as a string. Submission is tried both through the IME search action and through an Enter key
 * press, and the test ends by clearing history and suggestions and closing the view.
 */
package com.mitavex.freeiptv.materialsearchview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.mitavex.freeiptv.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The search view: query changes and submits reach the listener; saved searches match the query. */
@RunWith(RobolectricTestRunner.class)
public class MaterialSearchViewTest {

    @Test
    public void queryReachesTheListenerAndSavedSearchesMatchIt() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MaterialSearchView view = new MaterialSearchView(activity);
        final List<String> heard = new ArrayList<>();
        view.setOnQueryTextListener(new MaterialSearchView.OnQueryTextListener() {
            public boolean onQueryTextSubmit(String query) { return heard.add("submit " + query); }
            public boolean onQueryTextChange(String text) { return heard.add("change " + text); }
        });
        // The second argument orders the history: "Superman", saved with 2, is listed before
        // "Batman", saved with 1.
        view.saveQueryToHistory("Batman", 1);
        view.saveQueryToHistory("Superman", 2);
        view.openSearch();
        assertEquals(Arrays.asList("Superman", "Batman"), shown(view));

        EditText input = view.findViewById(R.id.search_input);
        // Setting the text alone produces the "change bat" entry the listener records.
        input.setText("bat");
        view.addSuggestions(Arrays.asList("Batgirl", "Batman"));
        // "Batman" appears once and ahead of "Batgirl" even though it was added after it, and
        // "Superman" no longer matches "bat" and drops out.
        assertEquals(Arrays.asList("Batman", "Batgirl"), shown(view));
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals(Arrays.asList("change bat", "submit bat"), heard);
        heard.clear();
        // A down and an up event make one press, and only one submit is heard for it.
        input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        assertEquals(Arrays.asList("submit bat"), heard);

        view.clearHistory();
        // History is turned off before saving "Robin", and the suggestions are cleared, so nothing
        // is left at position 0.
        view.setShouldKeepHistory(false);
        view.saveQueryToHistory("Robin", 3);
        view.clearSuggestions();
        assertNull(view.getSuggestionAtPosition(0));
        view.closeSearch();
        assertFalse(view.isOpen());
    }

    /**
     * Reads positions from 0 upward until getSuggestionAtPosition returns null, which marks the
     * end of the list.
     */
    private static List<String> shown(MaterialSearchView view) {
        List<String> items = new ArrayList<>();
        for (int i = 0; view.getSuggestionAtPosition(i) != null; i++) items.add(view.getSuggestionAtPosition(i));
        return items;
    }
}
