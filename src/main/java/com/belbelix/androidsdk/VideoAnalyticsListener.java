/*
 * Callbacks for the analytics-relevant points of a video ad's life, from ready and attached
 * through progress, impression, click, skip, finish, error, detach and close.
 */
package com.belbelix.androidsdk;

interface VideoAnalyticsListener {

    void onVideoReady(VideoModel video);

    void onVideoAttached(VideoModel video, VideoView view);

    void onVideoProgress(VideoModel video, int progress);

    void onVideoDetached(VideoView videoView, VideoModel currentVideo);

    void onVideoClicked(VideoModel currentVideo);

    void onVideoImpression(VideoModel currentVideo);

    void onVideoFinished(VideoModel currentVideo);

    void onVideoSkipped(VideoModel currentVideo);

    void onVideoError(VideoModel currentVideo);

    void onVideoClosed(VideoModel currentVideo);
}
