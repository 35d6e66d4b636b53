/*
 * Runs one Android MediaPlayer at a time on a SurfaceView child and sizes that surface by the
 * ScaleType. setVideoURI releases any earlier player, builds a new one and prepares it
 * asynchronously. That player's prepared, completion, error and buffering events go to the single
 * listeners set on this view. The prepared flag, set only by the prepared event, guards every
 * playback call. The surface callbacks attach or detach the display as the surface comes and goes.
 * Volume and video size are kept in fields, so they carry over to the next player and the next
 * layout.
 */
package com.mitavex.freeiptv.exomedia.ui.widget;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import com.mitavex.freeiptv.exomedia.core.video.scale.ScaleType;
import com.mitavex.freeiptv.exomedia.listener.OnCompletionListener;
import com.mitavex.freeiptv.exomedia.listener.OnErrorListener;
import com.mitavex.freeiptv.exomedia.listener.OnPreparedListener;

/**
 * A video view over Android's MediaPlayer: plays a URI on a surface scaled by its ScaleType and tells
 * its listeners when the media is prepared, has completed, buffers or fails. Without a surface (in a
 * service) it plays the sound alone.
 */
public class VideoView extends FrameLayout implements SurfaceHolder.Callback {

    private final SurfaceView surface;
    private SurfaceHolder holder;
    /**
     * Null before the first setVideoURI and after release; a new instance is made for each URI.
     */
    private MediaPlayer player;
    /**
     * True only between the player's prepared event and the next error, release or new URI.
     */
    private boolean prepared;
    /**
     * Kept so a player created later starts at the last volume set.
     */
    private float leftVolume = 1f;
    private float rightVolume = 1f;
    /**
     * The video size the player reports. While it is zero, onMeasure leaves the surface filling
     * the view.
     */
    private int videoWidth;
    private int videoHeight;
    private ScaleType scaleType = ScaleType.FIT_CENTER;

    private OnPreparedListener preparedListener;
    private OnCompletionListener completionListener;
    private OnErrorListener errorListener;
    private MediaPlayer.OnBufferingUpdateListener bufferingListener;

    public VideoView(Context context) {
        this(context, null);
    }

    public VideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        surface = new SurfaceView(context);
        surface.getHolder().addCallback(this);
        addView(surface, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
    }

    public void setOnPreparedListener(OnPreparedListener listener) {
        preparedListener = listener;
    }

    public void setOnCompletionListener(OnCompletionListener listener) {
        completionListener = listener;
    }

    public void setOnErrorListener(OnErrorListener listener) {
        errorListener = listener;
    }

    public void setOnBufferingUpdateListener(MediaPlayer.OnBufferingUpdateListener listener) {
        bufferingListener = listener;
    }

    /** Opens the URI and prepares it; the prepared listener is told when it can play. */
    public void setVideoURI(Uri uri) {
        // Releasing first means at most one MediaPlayer exists, and the old one is freed before
        // the new one is made.
        release();
        player = new MediaPlayer();
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                prepared = true;
                if (preparedListener != null) preparedListener.onPrepared();
            }
        });
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if (completionListener != null) completionListener.onCompletion();
            }
        });
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                // Returns the listener's answer. If it is false (including when no listener is
                // set), MediaPlayer goes on to call the completion listener.
                prepared = false;
                return notifyError(new Exception("Media error " + what + " (" + extra + ")"));
            }
        });
        player.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
            @Override
            public void onBufferingUpdate(MediaPlayer mp, int percent) {
                if (bufferingListener != null) bufferingListener.onBufferingUpdate(mp, percent);
            }
        });
        player.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
            @Override
            public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
                videoWidth = width;
                videoHeight = height;
                requestLayout();
            }
        });
        try {
            // Applies the saved volume. The surface is attached now if it already exists;
            // otherwise surfaceCreated attaches it later.
            player.setVolume(leftVolume, rightVolume);
            if (holder != null) player.setDisplay(holder);
            player.setDataSource(getContext(), uri);
            // prepareAsync returns at once, and the prepared or error listener reports the
            // outcome. A setup failure goes to the error listener instead, and prepared stays
            // false.
            player.prepareAsync();
        } catch (Exception e) {
            notifyError(e);
        }
    }

    private boolean notifyError(Exception e) {
        // With no error listener, the error counts as not handled.
        return errorListener != null && errorListener.onError(e);
    }

    /** Starts (or resumes) playback once prepared. */
    public void start() {
        // Calls made before prepare are dropped, not queued.
        if (prepared) player.start();
    }

    public void pause() {
        if (prepared && player.isPlaying()) player.pause();
    }

    public void seekTo(int position) {
        // Negative positions are clamped to 0.
        if (prepared) player.seekTo(Math.max(0, position));
    }

    public boolean isPlaying() {
        return prepared && player.isPlaying();
    }

    public boolean isPrepared() {
        return prepared;
    }

    public int getCurrentPosition() {
        return prepared ? player.getCurrentPosition() : 0;
    }

    public int getDuration() {
        // -1 stands for "unknown" until the media is prepared.
        return prepared ? player.getDuration() : -1;
    }

    public void setVolume(float volume) {
        setVolume(volume, volume);
    }

    public void setVolume(float left, float right) {
        leftVolume = left;
        rightVolume = right;
        if (player != null) player.setVolume(left, right);
    }

    /** Stops playback and lets go of the media; setVideoURI opens the next one. */
    public void stopPlayback() {
        // MediaPlayer.stop is called only on a prepared player; release runs either way.
        if (player != null && prepared) player.stop();
        release();
    }

    public void release() {
        prepared = false;
        if (player != null) {
            player.release();
            player = null;
        }
    }

    public ScaleType getScaleType() {
        return scaleType;
    }

    public void setScaleType(ScaleType scaleType) {
        this.scaleType = scaleType;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        LayoutParams params = (LayoutParams) surface.getLayoutParams();
        // Starts from filling the view, so the surface covers it until both the video size and the
        // view size are known.
        params.width = LayoutParams.MATCH_PARENT;
        params.height = LayoutParams.MATCH_PARENT;
        if (videoWidth > 0 && videoHeight > 0 && width > 0 && height > 0) {
            // fit scales until one side meets the bounds; crop scales until both sides are
            // covered. Example: a 1280x720 video in a 1000x1000 view gives fit 0.78 (surface
            // 1000x563) and crop 1.39 (surface 1778x1000, centered and clipped).
            float fit = Math.min((float) width / videoWidth, (float) height / videoHeight);
            float crop = Math.max((float) width / videoWidth, (float) height / videoHeight);
            // NONE keeps the video's own pixel size; any other value, FIT_CENTER included, uses
            // fit.
            float scale = scaleType == ScaleType.CENTER_CROP ? crop : scaleType == ScaleType.NONE ? 1f : fit;
            params.width = Math.round(videoWidth * scale);
            params.height = Math.round(videoHeight * scale);
        }
        // The params are changed before super.onMeasure, so the surface is measured at its new
        // size in this same pass.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        // Kept so a player created later in setVideoURI can be attached to it.
        holder = surfaceHolder;
        if (player != null) player.setDisplay(holder);
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        holder = null;
        // The display is detached when the surface goes; the player is neither paused nor released
        // here.
        if (player != null) player.setDisplay(null);
    }
}
