package com.belbelix.json2view;

import android.content.res.Resources;

/**
 * Unit conversion for the json2view layouts.
 */
public class Units {

    /**
     * Density-independent pixels to pixels, at the system's display density.
     */
    public static float dpToPx(float dp) {
        return dp * Resources.getSystem().getDisplayMetrics().density;
    }
}
