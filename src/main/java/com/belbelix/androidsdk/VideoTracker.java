/*
 * Receives playback events from the video views and fires the matching VAST tracking URLs through
 * AdUtils.trackUrls. For each URL list it passes the video's ad markup as the provider label and
 * an event name. Pause, resume, mute and unmute fire only when the caller's shouldSendAnalytics
 * flag is set. Start, progress and completion always fire. Resize, progress-time, replay and
 * start-offset events are received but ignored.
 */
package com.belbelix.androidsdk;

import android.content.Context;

import com.belbelix.vastparser.VideoEvents;

/**
 * Turns a video's playback into its VAST tracking (start, progress and mid-point, complete, and
 * pause, resume, mute and unmute when they are to be reported) and tells the ad's listener when
 * the video is shown. A tap on an inline video opens it fullscreen through the controller.
 */
class VideoTracker implements VideoEventListener {

    final Context context;
    /**
     * May be null; expand then does nothing.
     */
    final BaseController controller;

    VideoTracker(Context context, BaseController controller) {
        this.context = context;
        this.controller = controller;
    }

    void expand(VideoView videoView, VideoModel video) {
        if (controller != null) {
            controller.openFullscreenVideo(videoView, video);
        }
    }

    @Override
    public void onVideoStarted(VideoModel video) {
        // trackUrls does nothing for a null or empty list, so a video without start trackers only
        // triggers the listener call.
        AdUtils.trackUrls(video.startTrackingUrls, video.getAdMarkup(), "videoStart");
        // The ad object is null when the video has none cached, and then the shown event is
        // skipped.
        AdData ad = video.getCachedAd();
        if (ad != null) {
            ad.onAdShown();
        }
    }

    @Override
    public void onProgressMilestone(VideoModel video, int offset) {
        // The offset goes to the video as it came, and the video looks up the trackers for that
        // offset.
        AdUtils.trackUrls(video.getProgressTrackers(offset), video.getAdMarkup(), "videoProgress");
    }

    @Override
    public void onVideoCompleted(VideoModel video) {
        // The video is marked completed before its completion trackers fire.
        video.markCompleted();
        AdUtils.trackUrls(video.endTrackingUrls, video.getAdMarkup(), "videoComplete");
    }

    @Override
    public void onVideoPlayStateChanged(VideoModel video, boolean shouldSendAnalytics) {
        // Any change of play state is tracked as a VAST resume.
        track(video, VideoEvents.resume, shouldSendAnalytics);
    }

    @Override
    public void onVideoPauseRequested(VideoModel video, boolean userRequested, boolean byVisibility, boolean shouldSendAnalytics) {
        track(video, VideoEvents.pause, shouldSendAnalytics);
    }

    @Override
    public void onMuteChanged(VideoModel video, boolean shouldSendAnalytics) {
        track(video, VideoEvents.mute, shouldSendAnalytics);
    }

    @Override
    public void onUnmuteChanged(VideoModel video, boolean shouldSendAnalytics) {
        track(video, VideoEvents.unmute, shouldSendAnalytics);
    }

    private void track(VideoModel video, VideoEvents event, boolean shouldSendAnalytics) {
        if (shouldSendAnalytics && video != null) {
            // The event's enum name selects the tracker list and builds the label, so a pause is
            // logged as "video_pause".
            AdUtils.trackUrls(video.getEventTrackingUrls(event.name()), video.getAdMarkup(), "video_" + event.name());
        }
    }

    /**
     * Received but not tracked.
     */
    @Override
    public void onVideoResized(int width, int height) {
    }

    @Override
    public void onProgress(long currentPlaytime, long duration) {
    }

    @Override
    public void onVideoReplay(VideoModel video) {
    }

    @Override
    public void onVideoStartOffsetReached(VideoModel video) {
    }
}
