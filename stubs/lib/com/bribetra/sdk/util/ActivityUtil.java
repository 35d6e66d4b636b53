package com.bribetra.sdk.util;

import android.app.Activity;
import android.os.Build;

/**
 * Stand-in for the BribeTra SDK's activity helper (the SDK is not served).
 */
public final class ActivityUtil {

    private ActivityUtil() {
    }

    public static boolean isFinishing(Activity activity) {
        return activity == null || activity.isFinishing();
    }

    public static boolean isDestroyed(Activity activity) {
        return activity == null
                || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && activity.isDestroyed());
    }
}
