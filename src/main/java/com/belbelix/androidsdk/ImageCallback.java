/*
 * Listener for an image download, reporting either the bitmap or a failure by URL.
 */
package com.belbelix.androidsdk;

import android.graphics.Bitmap;

/**
 * for callbacks
 */
interface ImageCallback {
    void onLoaded(String url, Bitmap bitmap);

    void onError(String url);
}
