package com.belbelix.androidsdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.SparseArray;

import com.belbelix.androidsdk.logging.BelbelixLogger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Helpers shared by the controllers, the video classes and the image loader.
 */
class AdUtils {

    /**
     * Fires the URLs in the background, each once.
     */
    static void trackUrls(List<String> urls, String provider, String event) {
        if (urls != null && !urls.isEmpty()) {
            AsyncTask.THREAD_POOL_EXECUTOR.execute(new TrackingTask(urls, provider, event));
        }
    }

    /**
     * Fires the click trackers, tells the listener and opens the landing URL: through
     * RedirectActivity, which follows it and fires the URL trackers, unless clickRedirectionMap is
     * off, then straight in the browser.
     */
    static <T extends AdData> boolean openClick(Context context, String url, List<String> clickUrls,
                                                HashMap<String, List<String>> urlTrackers, T listener,
                                                BaseModel model, String provider) {
        if (context == null || TextUtils.isEmpty(url)) {
            return false;
        }
        trackUrls(clickUrls, provider, "click");
        if (listener != null) {
            listener.onAdClicked();
        }

        Intent intent;
        if (DynamicConfiguration.getBooleanSetting("general", DynamicConfiguration.Settings.clickRedirectionMap)) {
            intent = new Intent(context, RedirectActivity.class);
            intent.putExtra("URL", url);
            intent.putExtra("urlTrackers", urlTrackers);
            intent.putExtra("AdObject", (Parcelable) model);
        } else {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        }
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
            return true;
        } catch (Exception e) {
            BelbelixLogger.log(BelbelixLogger.Levels.ERROR, "Could not open click", e, "url", url);
            return false;
        }
    }

    /**
     * The key under which BaseModel groups the trackers of one type.
     */
    static String trackerKey(String type) {
        return type.trim();
    }

    /**
     * The playback percentage at which each progress tracker fires: the mid-point trackers at 50
     * and each "progress" event of the VAST at its offset.
     */
    static SparseArray<List<String>> createProgressTrackers(VideoModel video) {
        SparseArray<List<String>> trackers = new SparseArray<>();
        if (video.midTrackingUrls != null && !video.midTrackingUrls.isEmpty()) {
            trackers.put(50, new ArrayList<>(video.midTrackingUrls));
        }
        if (video.eventTrackingUrls != null) {
            for (Map.Entry<String, List<String>> entry : video.eventTrackingUrls.entrySet()) {
                if (entry.getKey().startsWith("progress_")) {
                    int offset = parseOffset(entry.getKey().substring("progress_".length()), video.expiresAt);
                    if (offset >= 0) {
                        List<String> urls = trackers.get(offset, new ArrayList<String>());
                        urls.addAll(entry.getValue());
                        trackers.put(offset, urls);
                    }
                }
            }
        }
        return trackers;
    }

    /**
     * A VAST offset as a percentage of the duration: "25%" or a time "HH:MM:SS(.mmm)". -1 when
     * there is none or it can't be read.
     */
    static int parseOffset(String offset, long durationMs) {
        if (TextUtils.isEmpty(offset)) {
            return -1;
        }
        try {
            offset = offset.trim();
            if (offset.endsWith("%")) {
                return Integer.parseInt(offset.substring(0, offset.length() - 1).trim());
            }
            if (durationMs <= 0) {
                return -1;
            }
            double seconds = 0;
            for (String part : offset.split(":")) {
                seconds = seconds * 60 + Double.parseDouble(part);
            }
            return (int) Math.min(100, seconds * 1000 * 100 / durationMs);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /**
     * A setting of the "general" configuration that has no Settings constant; null when unset.
     */
    static String getConfigValue(String name) {
        return DynamicConfiguration.cache == null ? null
                : DynamicConfiguration.cache.get("GENERAL_" + name.toUpperCase());
    }

    static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    /**
     * Inline video needs ExoPlayer in the app.
     */
    static boolean hasExoPlayer() {
        try {
            Class.forName("com.google.android.exoplayer2.ExoPlayer");
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * VideoActivity plays into a TextureView, which came with API 14.
     */
    static boolean canShowVideo() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
    }

    /**
     * SHA-1 of the value, in lower-case hex; null for null.
     */
    static String hash(String value) {
        if (value == null) {
            return null;
        }
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(value.getBytes("UTF-8"))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * A file name prefix made of the URL's last path segment.
     */
    static String toFileName(String url) {
        return ("video_" + Uri.parse(url).getLastPathSegment()).replaceAll("[^A-Za-z0-9._-]", "_");
    }

    static byte[] readBytes(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        copyStream(in, out);
        return out.toByteArray();
    }

    static void copyStream(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        out.flush();
    }
}
