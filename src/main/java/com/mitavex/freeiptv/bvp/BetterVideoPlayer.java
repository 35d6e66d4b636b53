/*
 * Wraps a VideoView in a player widget with a toolbar, play/pause button, seek bar, time labels,
 * loading spinner, captions and an optional channel banner, and reports each playback and controls
 * event to a PlayerCallback. setSource shows the spinner and opens the media. The VideoView's
 * prepared event then sets up the seek bar and, with auto-play, calls start, which runs a
 * once-a-second progress task on the main-thread handler. Pause, stop, completion, error and reset
 * all go through playbackStopped, which cancels the progress and hide tasks and clears
 * keep-screen-on. The prepared and failed flags decide whether start does anything and whether the
 * play button plays or asks for a retry.
 */
package com.mitavex.freeiptv.bvp;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.mitavex.freeiptv.R;
import com.mitavex.freeiptv.bvp.subtitle.CaptionsView;
import com.mitavex.freeiptv.exomedia.core.video.scale.ScaleType;
import com.mitavex.freeiptv.exomedia.listener.OnCompletionListener;
import com.mitavex.freeiptv.exomedia.listener.OnErrorListener;
import com.mitavex.freeiptv.exomedia.listener.OnPreparedListener;
import com.mitavex.freeiptv.exomedia.ui.widget.VideoView;
import com.mitavex.freeiptv.models.ChannelTv;

import java.util.Locale;

/**
 * The players' video view: a VideoView with a toolbar, play/pause and seek controls that hide while
 * playing, a loading spinner, captions and an optional channel banner. It tells its PlayerCallback
 * what happens to the playback and to the controls. A tap shows or hides the controls; after an
 * error the play button asks the screen to retry.
 */
public class BetterVideoPlayer extends RelativeLayout {

    private final VideoView videoView;
    private final CaptionsView captions;
    private final Toolbar toolbar;
    private final View controls;
    private final View progress;
    private final TextView channelInfo;
    private final ImageButton playPause;
    private final SeekBar seekBar;
    private final TextView positionLabel;
    private final TextView durationLabel;
    /**
     * Main-looper handler that runs both the progress loop and the delayed hide. Every
     * removeCallbacks below goes through this same handler, so they cancel what was posted here.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Empty default, so events can be sent before setCallback is called. setCallback should get a
     * non-null callback, since every event is sent without a null check.
     */
    private PlayerCallback callback = new PlayerCallback() {
    };
    private Uri source;
    private Window window;
    /**
     * Set by the VideoView's prepared event; cleared by setSource, stop, reset and errors. start
     * does nothing while it is false.
     */
    private boolean prepared;
    /**
     * Set by an error and cleared by setSource or by the next play tap, which then becomes a retry
     * request instead of play.
     */
    private boolean failed;
    private boolean autoPlay;
    private boolean hideControlsOnPlay;
    /**
     * Milliseconds the controls stay up after start, the end of a seek-bar drag or showControls,
     * before hideControlsTask runs.
     */
    private int hideControlsDuration = 2000;
    /**
     * Starts true, so the first hideControls reports a change and a first showControls does not.
     */
    private boolean controlsShown = true;
    private boolean tvMode;
    private boolean channelInfoEnabled;

    private final Runnable hideControlsTask = new Runnable() {
        @Override
        public void run() {
            hideControls();
        }
    };

    private final Runnable progressTask = new Runnable() {
        @Override
        public void run() {
            // The loop ends by itself once playback stops, even if nothing removes the task.
            if (!isPlaying()) return;
            int position = getCurrentPosition();
            int duration = getDuration();
            seekBar.setProgress(position);
            positionLabel.setText(format(position));
            captions.update(position);
            // The long product keeps long positions from overflowing int. Example: position 90000
            // of 360000 gives 9000000 / 360000 = 25. Skipped while the duration is zero or
            // negative (unknown).
            if (duration > 0) callback.onPlayerProgress((int) (position * 100L / duration));
            // Re-posts itself every second. start removes any pending copy first, so only one loop
            // runs.
            handler.postDelayed(this, 1000);
        }
    };

    public BetterVideoPlayer(Context context) {
        this(context, null);
    }

    public BetterVideoPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Inflates the player layout into this view; each findViewById below expects its id in
        // that layout.
        LayoutInflater.from(context).inflate(R.layout.bvp_player, this, true);
        videoView = (VideoView) findViewById(R.id.bvp_video);
        captions = (CaptionsView) findViewById(R.id.bvp_captions);
        toolbar = (Toolbar) findViewById(R.id.bvp_toolbar);
        toolbar.setTitleTextColor(Color.WHITE);
        controls = findViewById(R.id.bvp_controls);
        progress = findViewById(R.id.bvp_progress);
        channelInfo = (TextView) findViewById(R.id.bvp_channel_info);
        playPause = (ImageButton) findViewById(R.id.bvp_play_pause);
        seekBar = (SeekBar) findViewById(R.id.bvp_seek);
        positionLabel = (TextView) findViewById(R.id.bvp_position);
        durationLabel = (TextView) findViewById(R.id.bvp_duration);
        // Only the auto-play attribute is read, defaulting to off; the TypedArray is recycled
        // right after.
        TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.BetterVideoPlayer);
        autoPlay = attributes.getBoolean(R.styleable.BetterVideoPlayer_bvp_autoPlay, false);
        attributes.recycle();

        videoView.setOnPreparedListener(new OnPreparedListener() {
            @Override
            public void onPrepared() {
                prepared = true;
                progress.setVisibility(GONE);
                // Clamped at 0 in case the duration is negative (unknown), so the seek bar never
                // gets a negative max.
                seekBar.setMax(Math.max(0, getDuration()));
                // An unknown (negative) duration shows as "--:--" via format.
                durationLabel.setText(format(getDuration()));
                callback.onPrepared(BetterVideoPlayer.this);
                // Auto-play starts only after the callback has heard onPrepared.
                if (autoPlay) start();
            }
        });
        videoView.setOnCompletionListener(new OnCompletionListener() {
            @Override
            public void onCompletion() {
                // Resets the icon and timers but leaves prepared set, so start can still be called
                // on this source.
                playbackStopped();
                callback.onCompletion(BetterVideoPlayer.this);
            }
        });
        videoView.setOnErrorListener(new OnErrorListener() {
            @Override
            public boolean onError(Exception e) {
                // Clearing prepared makes start a no-op, and failed turns the next play tap into
                // onRetry. The controls are forced visible so that button can be reached.
                // Returning true reports the error as handled to the VideoView.
                prepared = false;
                failed = true;
                progress.setVisibility(GONE);
                playbackStopped();
                showControls();
                callback.onError(BetterVideoPlayer.this, e);
                return true;
            }
        });
        videoView.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
            @Override
            public void onBufferingUpdate(MediaPlayer mp, int percent) {
                // Secondary progress uses the seek bar's units (milliseconds). Example: max 600000
                // at 25 percent gives 150000.
                seekBar.setSecondaryProgress(seekBar.getMax() * percent / 100);
                callback.onBuffering(percent);
            }
        });
        playPause.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // After an error the button does not play. It clears the flag and lets the screen
                // open the source again.
                if (failed) {
                    failed = false;
                    callback.onRetry(BetterVideoPlayer.this);
                } else {
                    togglePlayPause();
                }
            }
        });
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int value, boolean fromUser) {
                // Only user drags seek. The progress task's own setProgress calls arrive with
                // fromUser false and are ignored.
                if (fromUser) seekTo(value);
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
                // Keeps the controls up while the thumb is held.
                handler.removeCallbacks(hideControlsTask);
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
                // Restarts the hide countdown when the drag ends, but only if playback is still
                // running.
                if (hideControlsOnPlay && isPlaying()) scheduleHide();
            }
        });
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap on the player that no child takes toggles the controls.
                if (controlsShown) hideControls(); else showControls();
            }
        });
    }

    public void setCallback(PlayerCallback callback) {
        this.callback = callback;
    }

    public Toolbar getToolbar() {
        return toolbar;
    }

    public VideoView getVideoView() {
        return videoView;
    }

    /** Opens a source; the callback hears onPreparing now and onPrepared (or onError) later. */
    public void setSource(Uri source) {
        this.source = source;
        // Both flags are cleared so a previous prepare or error can't carry over to the new
        // source.
        prepared = false;
        failed = false;
        progress.setVisibility(VISIBLE);
        callback.onPreparing(this);
        // setVideoURI releases the previous MediaPlayer first, so calling setSource again replaces
        // the current stream.
        videoView.setVideoURI(source);
    }

    public Uri getSource() {
        return source;
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public void start() {
        // Before the VideoView reports prepared, start does nothing and no event is sent.
        if (!prepared) return;
        videoView.start();
        playPause.setImageResource(android.R.drawable.ic_media_pause);
        // Keeps the screen on only if setWindow was called; playbackStopped clears the flag again.
        if (window != null) window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Removing first keeps a second start from running two progress loops.
        handler.removeCallbacks(progressTask);
        handler.post(progressTask);
        callback.onStarted(this);
        // The hide countdown starts only when hide-on-play is on.
        if (hideControlsOnPlay) scheduleHide();
    }

    public void pause() {
        // Does nothing when not playing, so onPaused is sent only for a real pause.
        if (!isPlaying()) return;
        videoView.pause();
        playbackStopped();
        callback.onPaused(this);
    }

    public void togglePlayPause() {
        if (isPlaying()) pause(); else start();
    }

    public void stop() {
        // stopPlayback also releases the MediaPlayer, so playing again needs setSource, not start.
        videoView.stopPlayback();
        prepared = false;
        playbackStopped();
        callback.onPlayerStop(this);
    }

    /** Lets go of the current media and its source (getSource() is null until the next setSource); captions stay. */
    public void reset() {
        // Unlike stop, no callback event is sent here.
        videoView.release();
        source = null;
        prepared = false;
        playbackStopped();
    }

    public void release() {
        reset();
        // Drops every pending task on the handler, including a scheduled hide.
        handler.removeCallbacksAndMessages(null);
    }

    public void seekTo(int position) {
        videoView.seekTo(position);
        // Captions follow the new position at once instead of waiting for the next tick. Negative
        // positions count as 0, as the VideoView clamps them too.
        captions.update(Math.max(0, position));
    }

    public int getCurrentPosition() {
        return videoView.getCurrentPosition();
    }

    public int getDuration() {
        return videoView.getDuration();
    }

    public boolean isPlaying() {
        return videoView.isPlaying();
    }

    public boolean isPrepared() {
        return prepared;
    }

    public void setVolume(float left, float right) {
        videoView.setVolume(left, right);
    }

    private void playbackStopped() {
        // Shared by pause, stop, reset, completion and error. It shows the play icon, ends the
        // progress loop and the hide countdown, and clears keep-screen-on.
        playPause.setImageResource(android.R.drawable.ic_media_play);
        handler.removeCallbacks(progressTask);
        handler.removeCallbacks(hideControlsTask);
        if (window != null) window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    // ---- controls ----

    public void setHideControlsOnPlay(boolean hide) {
        hideControlsOnPlay = hide;
    }

    public void setHideControlsDuration(int milliseconds) {
        hideControlsDuration = milliseconds;
    }

    public void showControls() {
        controls.setVisibility(VISIBLE);
        toolbar.setVisibility(VISIBLE);
        if (channelInfoEnabled) channelInfo.setVisibility(VISIBLE);
        // With a remote there is no touch, so showing the controls moves the focus to play/pause.
        if (tvMode) playPause.requestFocus();
        // Only a real change reaches onControlsVisibilityChanged. Showing controls that are
        // already up just restarts the hide countdown.
        boolean changed = !controlsShown;
        controlsShown = true;
        if (changed) callback.onControlsVisibilityChanged(this, true);
        if (hideControlsOnPlay && isPlaying()) scheduleHide();
    }

    public void hideControls() {
        // Cancels a pending hide so it can't fire after a manual hide.
        handler.removeCallbacks(hideControlsTask);
        controls.setVisibility(GONE);
        toolbar.setVisibility(GONE);
        // The banner is hidden whether or not it is enabled.
        channelInfo.setVisibility(GONE);
        boolean changed = controlsShown;
        controlsShown = false;
        if (changed) callback.onControlsVisibilityChanged(this, false);
    }

    public boolean isControlsShown() {
        return controlsShown;
    }

    private void scheduleHide() {
        // Replaces any pending hide, so the countdown always restarts from now.
        handler.removeCallbacks(hideControlsTask);
        handler.postDelayed(hideControlsTask, hideControlsDuration);
    }

    /** The window whose screen is kept on while playing. */
    public void setWindow(Window window) {
        this.window = window;
    }

    /** On a TV the controls are worked with the remote: showing them puts the focus on play/pause. */
    public void setTVMode(boolean tvMode) {
        this.tvMode = tvMode;
    }

    public void enableChannelInfo() {
        channelInfoEnabled = true;
    }

    public void setChannelInfo(ChannelTv channel) {
        // Shows "name · group", or the name alone when the channel has no group title.
        channelInfo.setText(channel.groupTitle != null ? channel.name + " · " + channel.groupTitle : channel.name);
        // The banner becomes visible only when it is enabled and the controls are up; otherwise it
        // waits for the next showControls.
        channelInfo.setVisibility(channelInfoEnabled && controlsShown ? VISIBLE : GONE);
    }

    /** Fills, fits or shows at its own size, in turn. */
    public void cycleScaleType() {
        ScaleType[] types = ScaleType.values();
        // Moves to the next ScaleType in declaration order and wraps: CENTER_CROP, FIT_CENTER,
        // NONE, then CENTER_CROP again.
        videoView.setScaleType(types[(videoView.getScaleType().ordinal() + 1) % types.length]);
    }

    // ---- captions ----

    public void addSubtitle(Uri source, CaptionsView.CMime mime, String encoding) {
        // The cues load in the background and appear on the next position update.
        captions.setVisibility(VISIBLE);
        captions.setCaptionsSource(source, mime, encoding);
    }

    public void addSubtitle(String path, CaptionsView.CMime mime, String encoding) {
        addSubtitle(Uri.parse(path), mime, encoding);
    }

    public void disableSubtitles() {
        // clear discards the cues and any load still running; the view stays hidden until
        // addSubtitle.
        captions.clear();
        captions.setVisibility(GONE);
    }

    /** Shifts the captions by this many milliseconds (later when positive). */
    public void setOffSet(long offset) {
        captions.setOffset(offset);
        // Redraws at the current position so the shift shows at once, even while paused.
        captions.update(getCurrentPosition());
    }

    public void setSubColor(int colorRes) {
        // Takes a color resource id, not a color value.
        captions.setTextColor(getResources().getColor(colorRes));
    }

    public void setSubSize(int pixels) {
        // The size is in raw pixels, not scaled units.
        captions.setTextSize(TypedValue.COMPLEX_UNIT_PX, pixels);
    }

    private static String format(int ms) {
        // Negative values, such as an unknown duration, show as "--:--".
        if (ms < 0) return "--:--";
        int s = ms / 1000;
        // Hours appear only from one hour up. Example: 3725000 ms is 3725 s, giving 1:02:05, while
        // 125000 ms gives 02:05.
        return s >= 3600 ? String.format(Locale.US, "%d:%02d:%02d", s / 3600, s / 60 % 60, s % 60)
                : String.format(Locale.US, "%02d:%02d", s / 60, s % 60);
    }
}
