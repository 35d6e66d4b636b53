package com.belbelix.androidsdk;

import android.content.Context;
import android.view.Gravity;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Plays a video ad into a TextureView through a VideoPlaybackController, inline in an ad layout or
 * fullscreen in VideoActivity.
 */
public class VideoView extends FrameLayout implements View.OnClickListener {

    final TextureView textureView;
    VideoPlaybackController controller;
    VideoTracker listener;
    VideoModel model;
    boolean muted = true;

    public VideoView(Context context) {
        super(context);
        textureView = new TextureView(context);
        addView(textureView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
        setOnClickListener(this);
    }

    void setListener(VideoTracker listener) {
        this.listener = listener;
        if (controller != null) {
            controller.eventListener = listener;
        }
    }

    public VideoPlaybackController getVideoController() {
        if (controller == null) {
            controller = new VideoPlaybackController(textureView, getContext(), listener);
        }
        return controller;
    }

    /**
     * Once the view has played, a new model is loaded at once, at the position it reached.
     */
    void bindModel(VideoModel video) {
        model = video;
        if (controller != null) {
            prepare();
        }
    }

    void loadVideo(VideoModel video) {
        model = video;
        prepare();
    }

    /**
     * Loads the model into the player; playback starts at once for an autoplay video.
     */
    void prepare() {
        if (model == null) {
            return;
        }
        VideoPlaybackController videoController = getVideoController();
        videoController.loadVideo(model);
        if (muted) {
            videoController.mute(false);
        } else {
            videoController.unmute(false);
        }
        if (model.isAutoPlay()) {
            videoController.startPlayback(false);
        }
    }

    public void setMuted(boolean muted) {
        this.muted = muted;
    }

    /**
     * Fullscreen, the video fills the screen's height in landscape.
     */
    void setFullscreen(boolean fullscreen) {
        getVideoController().setInlineAutoSize(!fullscreen);
    }

    @Override
    public void onClick(View v) {
        if (model != null && listener != null && getVideoController().expandEnabled) {
            listener.expand(this, model);
        }
    }
}
