package com.bribetra.sdk.util.view;

import android.view.View;
import android.view.ViewGroup;

/**
 * Stand-in for the BribeTra SDK's view helper (the SDK is not served).
 */
public final class ViewUtil {

    private ViewUtil() {
    }

    /** The first direct child of the given type, or null. */
    public static <T extends View> T findChild(ViewGroup parent, Class<T> type) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            if (type.isInstance(parent.getChildAt(i))) {
                return type.cast(parent.getChildAt(i));
            }
        }
        return null;
    }
}
