package com.mitavex.freeiptv.dialogs;

import android.app.Activity;

/**
 * The cartoon catalogue's filter: the same choices as FilterDialog, saved under the cartoon keys
 * ("genre_cartoon", "year_cartoon", "pref_filter_sort_cartoon").
 */
public class FilterDialogFragment extends FilterDialog {

    public static FilterDialogFragment newInstance(boolean tvMode, Activity screen) {
        return withArguments(new FilterDialogFragment(), tvMode);
    }

    @Override
    protected String keySuffix() {
        return "_cartoon";
    }
}
