/*
 * Callbacks the playback controller sends about one video: layout size, periodic position, start,
 * start offset, percentage milestones, completion, replay, play, pause and mute changes, with
 * shouldSendAnalytics telling the receiver whether the change should be reported.
 */
package com.belbelix.androidsdk;

public interface VideoEventListener {

    void onVideoResized(int width, int height);

    void onProgress(long currentPlaytime, long duration);

    void onVideoReplay(VideoModel video);

    void onProgressMilestone(VideoModel video, int offset);

    void onVideoPlayStateChanged(VideoModel video, boolean shouldSendAnalytics);

    void onVideoPauseRequested(VideoModel video, boolean userRequested, boolean byVisibility, boolean shouldSendAnalytics);

    void onVideoCompleted(VideoModel video);

    void onMuteChanged(VideoModel video, boolean shouldSendAnalytics);

    void onVideoStarted(VideoModel video);

    void onUnmuteChanged(VideoModel currentVideo, boolean shouldSendAnalytics);

    void onVideoStartOffsetReached(VideoModel video);
}
