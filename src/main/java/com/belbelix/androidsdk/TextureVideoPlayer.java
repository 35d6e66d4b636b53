/*
 * Plays a video file with MediaPlayer and draws it into a TextureView. The Surface built from the
 * TextureView and the MediaPlayer may arrive in either order, and whichever comes second is joined
 * to the first. play, seekTo and setVolume calls are only recorded until MediaPlayer reports it is
 * prepared, and onPrepared applies them. Loading, playing, pausing and the end, including
 * failures, are reported through notifyState.
 */
package com.belbelix.androidsdk;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.view.Surface;
import android.view.TextureView;

import com.belbelix.androidsdk.logging.BelbelixLogger;

/**
 * A VideoPlayer on the platform's MediaPlayer that renders into a TextureView. The video file is
 * the model's downloaded file (VideoModel.getAdId()). Calls made before the player is prepared are
 * kept and applied once it is.
 */
@TargetApi(14)
class TextureVideoPlayer implements VideoPlayer, TextureView.SurfaceTextureListener,
        MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnVideoSizeChangedListener, MediaPlayer.OnErrorListener {

    final Context context;
    /**
     * Null before prepare and after release; a new one is made on each prepare.
     */
    MediaPlayer mediaPlayer;
    TextureView textureView;
    /**
     * Kept so that a prepare made after the texture became available can still attach it.
     */
    Surface surface;
    VideoPlayerStateListener stateListener;
    VideoSizeListener sizeListener;
    /**
     * True only from onPrepared until stop or release, so calls MediaPlayer rejects in other
     * states are skipped.
     */
    boolean prepared = false;
    boolean playWhenPrepared = false;
    /**
     * Never cleared, so a later prepare resumes at the last requested position; with a seek to
     * 5000 and a re-prepare, playback starts at 5 s.
     */
    long pendingSeek = 0;
    float volume = 1;

    TextureVideoPlayer(Context context) {
        this.context = context;
    }

    @Override
    public void setTextureView(TextureView textureView) {
        this.textureView = textureView;
        if (textureView != null) {
            textureView.setSurfaceTextureListener(this);
            // The listener is not called for a texture that already exists, so the callback is run
            // by hand; its size arguments are not used.
            if (textureView.isAvailable()) {
                onSurfaceTextureAvailable(textureView.getSurfaceTexture(), 0, 0);
            }
        }
    }

    @Override
    public void prepare(VideoModel video, Context context) {
        // Dropping any earlier player also clears prepared, so no call reaches a player that is
        // not yet prepared.
        release();
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnVideoSizeChangedListener(this);
        mediaPlayer.setOnErrorListener(this);
        notifyState(VideoPlayerState.LOADING);
        try {
            mediaPlayer.setDataSource(video.getAdId());
            // If no surface exists yet, onSurfaceTextureAvailable attaches it later.
            if (surface != null) {
                mediaPlayer.setSurface(surface);
            }
            mediaPlayer.setVolume(volume, volume);
            // Returns at once; the result arrives in onPrepared, or in onError if it fails later.
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            BelbelixLogger.log(BelbelixLogger.Levels.ERROR, "Could not prepare video", e, "path", video.getAdId());
            // A setup failure is reported as ENDED, like a playback error, so the listener has
            // only one end state to handle.
            notifyState(VideoPlayerState.ENDED);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        mp.seekTo((int) pendingSeek);
        // Reports a size already known at this point; later changes come through
        // onVideoSizeChanged.
        if (mp.getVideoWidth() > 0 && mp.getVideoHeight() > 0) {
            onVideoSizeChanged(mp, mp.getVideoWidth(), mp.getVideoHeight());
        }
        if (playWhenPrepared) {
            play();
        } else {
            // A prepared player that no one asked to start is reported as paused.
            notifyState(VideoPlayerState.PAUSED);
        }
    }

    @Override
    public void setStateListener(VideoPlayerStateListener listener) {
        stateListener = listener;
    }

    @Override
    public void setSizeListener(VideoSizeListener listener) {
        sizeListener = listener;
    }

    @Override
    public void setVolume(float volume) {
        this.volume = volume;
        if (mediaPlayer != null) {
            mediaPlayer.setVolume(volume, volume);
        }
    }

    @Override
    public void seekTo(long pos) {
        pendingSeek = pos;
        if (prepared) {
            mediaPlayer.seekTo((int) pos);
        }
    }

    @Override
    public long getCurrentPosition() {
        return prepared ? mediaPlayer.getCurrentPosition() : 0;
    }

    @Override
    public long getDuration() {
        return prepared ? mediaPlayer.getDuration() : 0;
    }

    @Override
    public void play() {
        // Set even before the player is prepared, so onPrepared starts playback.
        playWhenPrepared = true;
        if (prepared) {
            mediaPlayer.start();
            notifyState(VideoPlayerState.PLAYING);
        }
    }

    @Override
    public void pausePlayer() {
        playWhenPrepared = false;
        if (prepared && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        }
        // PAUSED is reported even if nothing was playing.
        notifyState(VideoPlayerState.PAUSED);
    }

    @Override
    public void stop() {
        playWhenPrepared = false;
        if (prepared) {
            mediaPlayer.stop();
            // A stopped MediaPlayer must be prepared again before it can play, so position,
            // duration and play act as unprepared until then.
            prepared = false;
        }
    }

    @Override
    public void release() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        prepared = false;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        notifyState(VideoPlayerState.ENDED);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        BelbelixLogger.log(BelbelixLogger.Levels.ERROR, "Video playback error " + what + "/" + extra);
        notifyState(VideoPlayerState.ENDED);
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion and ENDED is not reported twice.
        return true;
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        // Zero sizes are not passed on to the size listener.
        if (sizeListener != null && width > 0 && height > 0) {
            sizeListener.onVideoSizeChanged(width, height);
        }
    }

    void notifyState(VideoPlayerState state) {
        if (stateListener != null) {
            stateListener.onPlayerStateChanged(state);
        }
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        Surface oldSurface = surface;
        // The new surface is attached before the old one is released, so the player never holds a
        // released surface.
        surface = new Surface(surfaceTexture);
        if (mediaPlayer != null) {
            mediaPlayer.setSurface(surface);
        }
        if (oldSurface != null) {
            oldSurface.release();
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        if (mediaPlayer != null) {
            // Detached before release so MediaPlayer stops drawing into the surface first.
            mediaPlayer.setSurface(null);
        }
        if (surface != null) {
            surface.release();
        }
        surface = null;
        // Returning true lets the TextureView release its SurfaceTexture itself.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
    }
}
