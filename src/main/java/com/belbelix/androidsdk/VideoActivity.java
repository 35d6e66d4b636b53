/*
 * Plays a video ad fullscreen. The caller passes the model and the views through static weak
 * references. onCreate checks them, builds a black container with a centred VideoView bound to the
 * model, and fires the fullscreen tracking URLs. When the activity finishes, the model is bound
 * back to previousVideoView and all static references are cleared, so a later launch starts fresh.
 * After a RedirectCallback fragment attaches, the model is rebound to the current view on resume
 * or when the fragment reports it is done.
 */
package com.belbelix.androidsdk;

import android.app.Activity;
import android.app.Fragment;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.belbelix.androidsdk.logging.BelbelixLogger;
import com.belbelix.vastparser.VideoEvents;

import java.lang.ref.WeakReference;
import java.util.List;

public class VideoActivity extends Activity implements Callback {

    /**
     * Weak references let these objects be collected. onCreate treats a collected model the same
     * as a missing one.
     */
    public static WeakReference<VideoModel> videoModel;
    public static WeakReference<VideoView> previousVideoView;
    public static WeakReference<VideoView> currentVideoView;
    /**
     * Set when a redirect fragment attaches and reset after rebinding, so each attachment causes
     * at most one rebind.
     */
    private boolean fragmentAttached = false;
    private AdData ad;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (!AdUtils.canShowVideo()) {
            finish();
            return;
        }

        if (videoModel == null || videoModel.get() == null) {
            BelbelixLogger.log(BelbelixLogger.Levels.ERROR, "Start VideoActivity without VideoModel");
            finish();
            return;
        }

        final VideoModel model = videoModel.get();
        if (TextUtils.isEmpty(model.getAdId())) {
            BelbelixLogger.log(BelbelixLogger.Levels.ERROR, "Start VideoActivity without path of the VideoModel");
            finish();
            return;
        }

        // The ad hears that it was closed (onDestroy) as it hears that it was shown (VideoTracker).
        ad = model.getCachedAd();

        // requestWindowFeature must come before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                             WindowManager.LayoutParams.FLAG_FULLSCREEN);

        final RelativeLayout container = new RelativeLayout(this);
        final VideoView videoView = new VideoView(this);
        currentVideoView = new WeakReference<VideoView>(videoView);
        videoView.setListener(new VideoTracker(this, null));
        videoView.bindModel(model);
        videoView.prepare();
        // The expand control is turned off for this view, which is marked fullscreen on the next
        // line.
        videoView.getVideoController().setExpandEnabled(false);
        videoView.setFullscreen(true);

        final RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);

        container.setBackgroundColor(Color.BLACK);
        container.addView(videoView, layoutParams);
        setContentView(container, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        final List<String> videoFullscreenUrls = model.getEventTrackingUrls(
                VideoEvents.fullscreen.name());
        AdUtils.trackUrls(videoFullscreenUrls, model.getAdMarkup(),
                  "videoFullscreeen");
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        if (fragment instanceof RedirectCallback) {
            fragmentAttached = true;
            ((RedirectCallback) fragment).setListener(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        reattachVideo();
    }

    private void reattachVideo() {
        if (fragmentAttached) {
            if (videoModel != null && videoModel.get() != null &&
                currentVideoView != null && currentVideoView.get() != null) {
                BelbelixLogger.log(BelbelixLogger.Levels.INFO, "jdoe onResume");
                currentVideoView.get().bindModel(videoModel.get());
            }
            fragmentAttached = false;
        }
    }

    @Override
    protected void onDestroy() {
        // After finish has already run, the static references are null, so this rebind only takes
        // effect when the activity is destroyed without finish having been called.
        if (previousVideoView != null && previousVideoView.get() != null &&
            videoModel != null && videoModel.get() != null) {
            previousVideoView.get().bindModel(videoModel.get());
        }
        // isFinishing separates a real close from a destroy caused by a configuration change, so
        // onAdClosed fires only for a real close.
        if (isFinishing() && ad != null) {
            ad.onAdClosed();
        }
        videoModel = null;
        currentVideoView = null;
        previousVideoView = null;
        super.onDestroy();
    }

    @Override
    public void finish() {
        // Hands the model back to the view that showed it before fullscreen, then clears the
        // static references.
        super.finish();
        if (previousVideoView != null && previousVideoView.get() != null &&
            videoModel != null && videoModel.get() != null) {
            previousVideoView.get().bindModel(videoModel.get());
        }
        videoModel = null;
        currentVideoView = null;
        previousVideoView = null;
    }

    @Override
    public void onDone() {
        reattachVideo();
    }
}
