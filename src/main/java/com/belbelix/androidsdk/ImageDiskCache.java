package com.belbelix.androidsdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.belbelix.androidsdk.logging.BelbelixLogger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Loaded images as PNG files in the app's cache folder, one per URL.
 */
class ImageDiskCache {

    final File cacheDir;

    ImageDiskCache(Context context) {
        cacheDir = new File(context.getCacheDir(), "images");
        cacheDir.mkdirs();
    }

    /**
     * Null when the URL's image is not cached or can't be decoded.
     */
    Bitmap get(String url) {
        File file = fileOf(url);
        return file != null && file.exists() ? BitmapFactory.decodeFile(file.getPath()) : null;
    }

    void put(String url, Bitmap bitmap) {
        File file = fileOf(url);
        if (file == null || bitmap == null) {
            return;
        }
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (Exception e) {
            BelbelixLogger.log(BelbelixLogger.Levels.WARN, "Could not cache image", e, "url", url);
        }
    }

    private File fileOf(String url) {
        String name = AdUtils.hash(url);
        return name == null ? null : new File(cacheDir, name + ".png");
    }
}
