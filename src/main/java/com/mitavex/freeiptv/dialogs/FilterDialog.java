/*
 * Builds a filter dialog of three spinners for genre, year and sort order. It preselects them from
 * the app's shared preferences and writes the choices back under keys ending with keySuffix().
 * withArguments stores the TV-mode flag for this class and its subclasses alike, and
 * onCreateDialog reads it to focus the genre spinner. Apply saves the three choices and Reset
 * removes them; both recreate the host activity. Cancel changes nothing.
 */
package com.mitavex.freeiptv.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.mitavex.freeiptv.App;
import com.mitavex.freeiptv.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/**
 * The catalogue's filter: genre, year and sort order, saved in the settings ("genre", "year",
 * "pref_filter_sort"); applying or resetting them reloads the screen that reads them.
 */
public class FilterDialog extends DialogFragment {

    /**
     * Argument key for the TV-mode flag, read in onCreateDialog.
     */
    private static final String TV_MODE = "tv_mode";

    /** In TV mode the genre choice takes the focus, for the remote. */
    public static FilterDialog newInstance(boolean tvMode, Activity screen) {
        return withArguments(new FilterDialog(), tvMode);
    }

    /**
     * Generic so a subclass's newInstance gets its own type back with the same argument bundle.
     */
    static <T extends FilterDialog> T withArguments(T dialog, boolean tvMode) {
        Bundle arguments = new Bundle();
        arguments.putBoolean(TV_MODE, tvMode);
        dialog.setArguments(arguments);
        return dialog;
    }

    /** What the settings' keys end with: the movie catalogue's have nothing added. */
    protected String keySuffix() {
        // Subclasses return a suffix so each catalogue keeps its own saved filter under separate
        // keys.
        return "";
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final SharedPreferences prefs = App.getInstance().prefs;
        final String suffix = keySuffix();
        View view = getActivity().getLayoutInflater().inflate(R.layout.filter_dialog, null);
        final Spinner genre = (Spinner) view.findViewById(R.id.filter_genre);
        final Spinner year = (Spinner) view.findViewById(R.id.filter_year);
        final Spinner sort = (Spinner) view.findViewById(R.id.filter_sort);

        final List<String> years = new ArrayList<>();
        years.add(getString(R.string.filter_all_label));
        // After the "all" entry at position 0, the years run from the current year down to 1950.
        for (int y = Calendar.getInstance().get(Calendar.YEAR); y >= 1950; y--) years.add(String.valueOf(y));
        year.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_dropdown_item, years));
        final List<String> genres = Arrays.asList(getResources().getStringArray(R.array.filter_genres));
        final List<String> sorts = Arrays.asList(getResources().getStringArray(R.array.filter_sort_values));

        // An empty or unknown saved value gives indexOf -1, which Math.max turns into position 0,
        // the first entry. The sort order falls back to "popular".
        genre.setSelection(Math.max(0, genres.indexOf(prefs.getString("genre" + suffix, ""))));
        year.setSelection(Math.max(0, years.indexOf(prefs.getString("year" + suffix, ""))));
        sort.setSelection(Math.max(0, sorts.indexOf(prefs.getString("pref_filter_sort" + suffix, "popular"))));
        // getArguments is checked for null, so a dialog built without withArguments opens without
        // this focus.
        if (getArguments() != null && getArguments().getBoolean(TV_MODE)) genre.requestFocus();

        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.filter_label)
                .setView(view)
                .setPositiveButton(R.string.filter_apply_label, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Position 0 is saved as an empty string. Read back, that gives indexOf -1
                        // and so position 0 again. The sort always stores a real value.
                        prefs.edit()
                                .putString("genre" + suffix, genre.getSelectedItemPosition() == 0 ? "" : genres.get(genre.getSelectedItemPosition()))
                                .putString("year" + suffix, year.getSelectedItemPosition() == 0 ? "" : years.get(year.getSelectedItemPosition()))
                                .putString("pref_filter_sort" + suffix, sorts.get(sort.getSelectedItemPosition()))
                                .apply();
                        // Recreates the host activity so its screen is rebuilt after the new
                        // values are saved.
                        getActivity().recreate();
                    }
                })
                .setNeutralButton(R.string.filter_reset_label, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Removing the keys brings back the defaults above: empty genre and year,
                        // and the "popular" sort.
                        prefs.edit().remove("genre" + suffix).remove("year" + suffix).remove("pref_filter_sort" + suffix).apply();
                        getActivity().recreate();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }
}
