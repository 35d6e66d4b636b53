/*
 * Abstraction over the video player this package drives: preparing a VideoModel on a TextureView,
 * play, pause, seek, volume, stop and release, plus position, duration and listener hooks.
 */
package com.belbelix.androidsdk;

import android.content.Context;
import android.view.TextureView;

public interface VideoPlayer {

    long getCurrentPosition();
    void setTextureView(TextureView textureView);
    void prepare(VideoModel video, Context context);
    void setStateListener(VideoPlayerStateListener listener);

    void setSizeListener(VideoSizeListener listener);

    void setVolume(float volume);

    void seekTo(long pos);

    long getDuration();

    void play();

    void pausePlayer();

    void stop();

    void release();
}
