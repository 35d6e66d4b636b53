/*
 * Downloads and caches VAST video files for ads, coalescing concurrent requests for the same ad
 * id. requestVideo either answers at once, when the model's video already points to an existing
 * file, or starts a VastParseAndVideoDownloadTask with this object as its listener and parks the
 * caller's listener in pendingCallbacks. When the task finishes, onSuccess or onError forwards to
 * the parked listener and removes it. Construction creates the cache directory and deletes files
 * older than a day.
 */
package com.belbelix.androidsdk;

import android.content.Context;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.belbelix.androidsdk.logging.BelbelixLogger;

import java.io.File;
import java.util.HashMap;

/**
 * Retrieves and caches vast url and video files.
 */
class VideoCache implements VastParseAndVideoDownloadTask.VideoDownloadListener {

    //holds listeners waiting for download/caching completion.
    HashMap<String, VastParseAndVideoDownloadTask.VideoDownloadListener> pendingCallbacks = new HashMap<>();


    final File cacheDir;
    final int screenWidth;
    final int screenHeight;

    public VideoCache(Context context) {
        cacheDir = new File(context.getCacheDir(), "video");
        if (!cacheDir.exists()) {
            cacheDir.mkdirs();
        }
        // 24*60*60*1000 is 86,400,000 ms, which fits in an int; each new VideoCache removes files
        // last modified before this cutoff.
        long yesterday = System.currentTimeMillis()-(24*60*60*1000);
        // delete cached videos older than a day
        deleteFilesOlderThan(yesterday);
        // screen dimensions are passed to the download task
        DisplayMetrics outMetrics = context.getResources().getDisplayMetrics();
        screenWidth = outMetrics.widthPixels;
        screenHeight = outMetrics.heightPixels;
    }

    void requestVideo(BaseModel baseModel, VastParseAndVideoDownloadTask.VideoDownloadListener listener, AdData adData) {
        // A null model or one without a VAST tag is ignored and its listener is never called;
        // otherwise the video's getAdId value is treated as a local file path that must exist for
        // a cache hit.
        if (baseModel != null && baseModel.hasVastTag()) {
            VideoModel videoModel = baseModel.getVideo();
            // get cached video.
            if (videoModel == null || TextUtils.isEmpty(videoModel.getAdId()) || !(new File(videoModel.getAdId())).exists()) {
                // A download starts only if none is pending for this ad id, and the put below
                // replaces any listener already waiting, so only the last caller for an id is
                // notified when the shared download ends.
                if(!pendingCallbacks.containsKey(baseModel.getId())) {
                    // start download
                    new VastParseAndVideoDownloadTask(this, cacheDir, adData, screenWidth, screenHeight)
                            .start(baseModel);
                }
                // store listener in order to get notified if the ad has loaded.
                pendingCallbacks.put(baseModel.getId(), listener);
            } else if (listener != null) listener.onSuccess(baseModel);
        }
    }

    @Override
    public void onSuccess(BaseModel model) {
        //get the next listener
        VastParseAndVideoDownloadTask.VideoDownloadListener nextListener = pendingCallbacks.get(model.getId());
        if (nextListener != null) {
            nextListener.onSuccess(model);
        }
        // Removed after notifying so a later requestVideo for the same id can start a fresh
        // download.
        pendingCallbacks.remove(model.getId());
    }

    @Override
    public void onError(VastParseAndVideoDownloadTask.Exception e) {
        if (e != null) {
            BaseModel model = e.getAdModel();
            // Clearing the tag makes hasVastTag false, so later requestVideo calls for this model
            // do nothing instead of retrying the download.
            model.clearVastTag();
            VastParseAndVideoDownloadTask.VideoDownloadListener nextListener = pendingCallbacks.get(model.getId());
            if (nextListener != null) {
                nextListener.onError(e);
            }
            pendingCallbacks.remove(model.getId());
        }
    }

    void deleteFilesOlderThan(long timestamp) {
        try {
            // Any failure while listing or deleting, including a null listing when the directory
            // is unreadable, is logged instead of thrown.
            for (final File file : cacheDir.listFiles()) {
                // Only files modified strictly before the timestamp are deleted.
                if (timestamp - file.lastModified() > 0) {
                    file.delete();
                }
            }
        } catch (Exception e) {
            BelbelixLogger.logToLogcat(BelbelixLogger.Levels.ERROR, "Error while deleting video files", e);
        }
    }

    /**
     * Drops every waiting listener, so downloads still running finish without notifying anyone.
     */
    void clearPending() {
        pendingCallbacks.clear();
    }

}
