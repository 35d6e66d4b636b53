/*
 * Downloads and decodes one image from a URL in the background and reports the result to a
 * listener on the main thread. loadImage returns a Bitmap, a String message for an empty URL, or
 * the Throwable that stopped it, and onPostExecute maps each of these to onImageLoaded or
 * onImageError with the URL that was requested.
 */
package com.belbelix.androidsdk;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.text.TextUtils;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

class ImageLoadTask extends AsyncTask<String, Void, Object> {

    public interface ImageLoadListener {
        void onImageLoaded(final String url, final Bitmap bitmap);

        void onImageError(final String url, final String message, final Throwable cause);
    }

    protected ImageLoadListener listener = null;
    /**
     * Set from the first parameter in loadImage and read again in onPostExecute, so each task
     * handles one URL.
     */
    protected String            url      = null;

    @Override
    protected Object doInBackground(String... params) {
        return loadImage(params);
    }

    public ImageLoadTask(ImageLoadListener listener) {
        this.listener = listener;
    }


    protected Object loadImage(String... params) {

        url = params[0];

        if (TextUtils.isEmpty(url)) {
            return "Could not load empty url.";
        }

        Object result = null;

        try {
            final HttpURLConnection conn = (HttpURLConnection) (new URL(url)).openConnection();
            // Timeout in milliseconds from dynamic configuration; the connection keeps its
            // defaults when it is absent.
            final Integer timeout = DynamicConfiguration.getInteger(
                    "general",
                    DynamicConfiguration.Settings.imageReqTimeout);
            if (timeout != null) {
                conn.setConnectTimeout(timeout.intValue());
                conn.setReadTimeout(timeout.intValue());
            }
            conn.connect();

            InputStream in = null;
            try {
                in = conn.getInputStream();
                // Decoding is left to ImageManager.decodeSampled, which limits the bitmap to the
                // screen size; a null result is reported by onPostExecute as a decode error.
                result = ImageManager.decodeSampled(new BufferedInputStream(in));
            } catch (Exception e) {
                result = e;
            } finally {
                if (conn != null) {
                    if (in != null) {
                        in.close();
                    }
                    conn.disconnect();
                }
            }
        } catch (Exception | Error e) {
            result = e;
        }
        return result;
    }

    @Override
    protected void onPostExecute(final Object result) {
        // Without a listener the result is dropped.
        if (listener != null) {
            if (result instanceof Bitmap) {
                listener.onImageLoaded(url, (Bitmap) result);
            } else if (result instanceof String) {
                listener.onImageError(url, (String) result, null );
            } else if (result instanceof Throwable) {
                listener.onImageError(url, "Could not decode bitmap", (Throwable) result);
            } else {
                listener.onImageError(url, "Could not decode bitmap", null);
            }
        }
    }

}
