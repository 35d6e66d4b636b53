/*
 * Drives one TextureView-backed video: loading a VideoModel, playing, pausing, muting, replaying
 * and sizing the view to the video's aspect ratio. A runnable posted on the view ticks every
 * progressIntervalMs while playback runs; each tick stores the position in the model, reports
 * progress, auto-pauses when the view falls below a visibility threshold and resumes once it is
 * visible again, fires start, start-offset and milestone callbacks, and stops itself when the end
 * is reached. The player reports state and size back through the listener interfaces implemented
 * here. reset releases the player, and getVideoPlayer recreates it lazily, so callers always go
 * through that getter.
 */
package com.belbelix.androidsdk;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Rect;
import android.net.Uri;
import android.view.TextureView;
import android.view.ViewGroup;

import com.belbelix.androidsdk.logging.BelbelixLogger;

import java.util.ListIterator;

@TargetApi(14)
public class VideoPlaybackController implements VideoPlayerStateListener, VideoSizeListener {

    private VideoModel currentVideo;
    TextureView textureView;
    VideoPlayer videoPlayer;
    VideoEventListener eventListener;

    private Context context;
    private VideoPlayerState playerState;
    /**
     * Despite its name, onVideoSizeChanged stores the screen height here, and isVideoVisible clips
     * the view's visible rectangle to it.
     */
    private int containerWidth = 0;
    /**
     * Minimum visible height in pixels for isVideoVisible; it stays 0 until the video's size is
     * known, so before that any on-screen top counts as visible.
     */
    private int visibleThresholdPx = 0;
    /**
     * Delay between progress ticks, taken from dynamic configuration with a 500 ms default.
     */
    private long progressIntervalMs = DynamicConfiguration.getLongOrDefault(
            "general", DynamicConfiguration.Settings.videoPlayerProgressInterval
            , 500L);
    private boolean startTracked = false;
    private boolean pausedByVisibility = false;
    private boolean inlineAutoSize = true;
    /**
     * Whether a tap on the inline video opens it fullscreen.
     */
    boolean expandEnabled = true;
    private VideoLoadingListener loadingListener;

    public void setLoadingListener(VideoLoadingListener loadingListener) {
        this.loadingListener = loadingListener;
    }

    public VideoPlaybackController(TextureView textureView, Context context, VideoEventListener eventTracker) {
        this.textureView = textureView;
        this.context = context;
        videoPlayer = new TextureVideoPlayer(context);
        videoPlayer.setTextureView(textureView);
        videoPlayer.setSizeListener(this);
        videoPlayer.setStateListener(this);
        this.eventListener = eventTracker;
    }

    void reset() {
        // Stops the progress loop before the player is released so no tick runs against a player
        // that no longer exists.
        textureView.removeCallbacks(progressRunnable);
        playerState = null;
        containerWidth = 0;
        visibleThresholdPx = 0;

        if (videoPlayer != null) {
            videoPlayer.stop();
            videoPlayer.setTextureView(null);
            videoPlayer.release();
        }
        videoPlayer = null;
    }

    /**
     * Loads a video and seeks to its last position
     */
    void loadVideo(VideoModel ad) {
        // Set before reset so the player getVideoPlayer recreates for the new model logs against
        // it.
        currentVideo = ad;
        reset();

        // A null id or one that parses to Uri.EMPTY is rejected before any player is prepared.
        if (ad.getAdId() == null || Uri.EMPTY.equals(Uri.parse(ad.getAdId()))) {
            BelbelixLogger.log(BelbelixLogger.Levels.ERROR, "Video Error invalid video uri ");
            return;
        }

        getVideoPlayer().prepare(ad, textureView.getContext());

        if (ad.isEnded()) {
            // An ad already played to the end is reloaded muted, without reporting the mute.
            mute(false);
        }
        // Resumes at the position saved in the model, then reports it once so listeners see the
        // starting progress before playback begins.
        getVideoPlayer().seekTo(ad.getLoadTime());
        updateProgress();
    }

    void pauseVideo(boolean userRequested, boolean byVisibility, boolean shouldSendAnalytics) {
        eventListener.onVideoPauseRequested(currentVideo, userRequested, byVisibility, shouldSendAnalytics);
        getVideoPlayer().pausePlayer();
    }

    void mute(boolean shouldSendAnalytics) {
        eventListener.onMuteChanged(currentVideo, shouldSendAnalytics);
        getVideoPlayer().setVolume(0);
    }

    void unmute(boolean shouldSendAnalytics) {
        eventListener.onUnmuteChanged(currentVideo, shouldSendAnalytics);
        getVideoPlayer().setVolume(1);
    }

    void startPlayback(boolean shouldSendAnalytics) {
        eventListener.onVideoPlayStateChanged(currentVideo, shouldSendAnalytics);
        // When the previous run ended this is a replay: playback restarts at 0 and the progress
        // offsets are refilled so milestones fire again; otherwise it resumes at the saved
        // position.
        if (playerState == VideoPlayerState.ENDED) {
            // video on replay
            getVideoPlayer().seekTo(0);
            currentVideo.getProgressOffsets().addAll(currentVideo.collectProgressOffsets());
        } else {
            getVideoPlayer().seekTo(currentVideo.getLoadTime());
        }
        scheduleProgressUpdate();
        getVideoPlayer().play();
    }

    private void scheduleProgressUpdate() {
        BelbelixLogger.log(BelbelixLogger.Levels.DEBUG, currentVideo + " postVideoEvent " + playerState);
        // Removing before posting keeps a single tick loop running, however often playback is
        // started.
        textureView.removeCallbacks(progressRunnable);
        textureView.post(progressRunnable);
    }

    void replay() {
        eventListener.onVideoReplay(currentVideo);
        scheduleProgressUpdate();
        getVideoPlayer().play();
    }

    boolean isPlaying() {
        return playerState == VideoPlayerState.PLAYING;
    }

    void pause() {
        // Sets the state to PAUSED right away, so isPlaying is false before the player itself
        // reports a state change.
        playerState = VideoPlayerState.PAUSED;
        pauseVideo(false, false, false);
    }

    void setInlineAutoSize(boolean inlineAutoSize) {
        this.inlineAutoSize = inlineAutoSize;
    }

    void setExpandEnabled(boolean expandEnabled) {
        this.expandEnabled = expandEnabled;
    }


    @Override
    public void onPlayerStateChanged(VideoPlayerState state) {
        BelbelixLogger.log(BelbelixLogger.Levels.DEBUG, currentVideo + " onStateChanged " + playerState);
        // State comes from the player, so isPlaying reflects whatever the player last reported.
        playerState = state;
        notifyLoading(playerState);
    }

    private void notifyLoading(VideoPlayerState state) {
        if (loadingListener == null) {
            return;
        }
        loadingListener.onLoadingChanged(state == VideoPlayerState.LOADING);
    }

    @Override
    public void onVideoSizeChanged(int width, int height) {
        BelbelixLogger.log(BelbelixLogger.Levels.DEBUG, "onVideoSizeChanged-> : " + width + " , " + height);
        // resizes video rendering view according to the height/width of the video passed.
        try {
            // Landscape sizing: a clicked video fills the screen height, otherwise the height is
            // the screen height minus a 100 dp padding when inlineAutoSize is on, or the view's
            // measured height; the width follows the video's aspect ratio. E.g. a screen height of
            // 1080 with the padding at 300 px gives a height of 780 and, for a 1280x720 video, a
            // width of 780*1280/720 = 1386.
            containerWidth = AdUtils.getScreenHeight(textureView.getContext());
            int orientation = textureView.getContext().getResources().getConfiguration().orientation;
            ViewGroup.LayoutParams videoParams = textureView.getLayoutParams();
            if (orientation == android.content.res.Configuration.ORIENTATION_LANDSCAPE) {

                int padding = currentVideo.isClicked() ? 0 : (int) com.belbelix.json2view.Units.dpToPx(100.0F);

                int visibleWidth = currentVideo.isClicked() ? containerWidth :
                        inlineAutoSize ? containerWidth - padding : textureView.getMeasuredHeight();

                videoParams.height = visibleWidth;
                videoParams.width = (int) (visibleWidth * (width * 1.0f) / height);
            } else {
                // Portrait keeps the view's measured width: 1080 wide for a 1280x720 video gives a
                // height of 1080*720/1280 = 607.
                videoParams.width = textureView.getMeasuredWidth();
                videoParams.height = (int) (videoParams.width * (height * 1.0f) / width);
                BelbelixLogger.log(BelbelixLogger.Levels.DEBUG, "video play setting height static");
            }

            int threshold = DynamicConfiguration.getIntegerOrDefault("general", DynamicConfiguration.Settings.videoVisibilityPercentage);
            // The configured percentage of the new height, e.g. 50 percent of 607 is 303 px, is
            // the visible span isVideoVisible later requires.
            visibleThresholdPx = (int) (videoParams.height * threshold / 100.0F);

            currentVideo.setWidth(videoParams.width);
            currentVideo.setHeight(videoParams.height);

            eventListener.onVideoResized(videoParams.width, videoParams.height);

            textureView.setLayoutParams(videoParams);
            textureView.requestLayout();
        } catch (Exception e) {
            // Any failure while resizing, such as a null currentVideo, is logged instead of
            // thrown.
            BelbelixLogger.logToLogcat(BelbelixLogger.Levels.ERROR, "Fail to resize VideoView", e);
        }
    }

    int updateProgress() {
        long duration = getVideoPlayer().getDuration();
        long currentPosition = getVideoPlayer().getCurrentPosition();

        // Float division gives a percentage truncated to int, e.g. 15000 of 60000 ms is 25; with a
        // duration of 0 the float result is infinite or NaN, which casts to Integer.MAX_VALUE or
        // 0.
        int progress = (int) (100.0F * currentPosition / duration);

        if (currentVideo != null) {
            // The saved position is what startPlayback resumes from and what checkVideoEnded
            // compares with the duration.
            currentVideo.setLoadTime(currentPosition);
        }

        eventListener.onProgress(currentPosition, duration);

        return progress;
    }

    Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            BelbelixLogger.log(BelbelixLogger.Levels.DEBUG, currentVideo + " progressUpdate" +
                    " currentState: " + playerState + " isVideoFullVisibleInScreen: " + isVideoVisible());

            trackStart();

            int progress = updateProgress();

            // keep looping to update progress
            textureView.removeCallbacks(progressRunnable);
            // The next tick is posted before the checks below so that checkVideoEnded, which
            // removes the callbacks, can end the loop once the video is done.
            textureView.postDelayed(progressRunnable, progressIntervalMs);

            // An auto-pause sets pausedByVisibility, and a later tick with the view visible again
            // restarts playback; a user pause does not set the flag, so it is never resumed here.
            if (isPlaying() && !isVideoVisible()) {
                BelbelixLogger.log(BelbelixLogger.Levels.DEBUG, "video play is going to autopaused as not visible");
                pausedByVisibility = true;
                pauseVideo(true, true, false);
            } else if(pausedByVisibility && isVideoVisible())  {
                pausedByVisibility = false;
                startPlayback(true);
            } else if (currentVideo.isSkipped() && isPlaying()) {
                playerState = VideoPlayerState.PAUSED;
                pauseVideo(true, false, true);
            }

            checkStartOffset(currentVideo, progress);

            // The loop stops at the first offset not yet reached, so offsets must be in ascending
            // order; each reached offset is removed so its milestone fires once per pass.
            ListIterator<Integer> iterator = currentVideo.getProgressOffsets().listIterator();
            while (iterator.hasNext()) {
                int offset = iterator.next();
                if (progress >= offset) {
                    iterator.remove();
                    eventListener.onProgressMilestone(currentVideo, offset);
                } else {
                    break;
                }
            }

            checkVideoEnded(currentVideo);
        }
    };

    /**
     * Checks if the video is visible in the display
     */
    boolean isVideoVisible() {
        boolean isVisible = false;

        if (textureView.isAvailable()) {
            Rect scrollBounds = new Rect();
            textureView.getGlobalVisibleRect(scrollBounds);
            // A top above the screen is clamped to 0 and a bottom below the screen height is
            // clipped to it, so only the on-screen part counts. E.g. top 1700 and bottom 2200 on a
            // 1920 screen leave 220 px, not visible against a 303 px threshold.
            int top = scrollBounds.top < 0 ? 0 : scrollBounds.top;
            int bottom = scrollBounds.bottom;
            if (bottom > containerWidth) {
                bottom = containerWidth;
            }

            isVisible = Math.abs(top - bottom) >= visibleThresholdPx && top <= containerWidth && top >= 0;
        }
        return isVisible;
    }


    private void checkVideoEnded(VideoModel video) {
        long currentPosition = video.getLoadTime();
        long duration = getVideoPlayer().getDuration();
        // Uses the position saved by updateProgress; a duration of 0 or less never counts as
        // ended.
        if (duration > 0 && currentPosition >= duration) {
            BelbelixLogger.log(BelbelixLogger.Levels.DEBUG, "duration: " + duration + " currentPosition: " + currentPosition);
            textureView.removeCallbacks(progressRunnable);
            eventListener.onVideoCompleted(video);
        }
    }

    void trackStart() {
        // startTracked is not cleared by reset or loadVideo, so onVideoStarted fires at most once
        // per controller, on the first tick where the view is visible and the position is past 0.
        if (!startTracked && isVideoVisible() && currentVideo.getLoadTime() > 0) {
            startTracked = true;
            eventListener.onVideoStarted(currentVideo);
        }
    }

    private void checkStartOffset(VideoModel video, int progress) {
        if (video.isRewarded()) {
            return;
        }
        // A result of -1 means no offset applies; there is no one-time guard, so the callback
        // repeats on every tick while progress is at or past the offset.
        int offsetPercent = AdUtils.parseOffset(AdUtils.getConfigValue("videoStart"), video.expiresAt);
        // report once progress reaches the configured videoStart offset
        if (offsetPercent != -1 && progress >= offsetPercent) {
            eventListener.onVideoStartOffsetReached(video);
        }
    }

    boolean isCurrentlyPlaying(VideoModel ad) {
        // Compares by reference, so only the same VideoModel object counts as the current video.
        return currentVideo == ad && isPlaying();
    }

    VideoPlayer getVideoPlayer() {
        // Recreated lazily after reset, wired to the same view and listeners as in the
        // constructor.
        if (videoPlayer == null) {
            BelbelixLogger.log(BelbelixLogger.Levels.DEBUG, currentVideo + " videoplayer is null creating new instance");
            videoPlayer = new TextureVideoPlayer(context);
            videoPlayer.setTextureView(textureView);
            videoPlayer.setSizeListener(this);
            videoPlayer.setStateListener(this);
        }
        return videoPlayer;
    }
}
