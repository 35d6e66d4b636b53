package com.mitavex.freeiptv.bvp;

/**
 * What a BetterVideoPlayer tells the screen that shows it. Each event has one name; a screen overrides
 * the ones it acts on.
 */
public interface PlayerCallback {

    /** A source was set and is being opened. */
    default void onPreparing(BetterVideoPlayer player) {
    }

    /** The source can play (with auto-play on, playback starts right after). */
    default void onPrepared(BetterVideoPlayer player) {
    }

    default void onStarted(BetterVideoPlayer player) {
    }

    default void onPaused(BetterVideoPlayer player) {
    }

    default void onPlayerStop(BetterVideoPlayer player) {
    }

    default void onCompletion(BetterVideoPlayer player) {
    }

    default void onError(BetterVideoPlayer player, Exception e) {
    }

    /** After an error, the play button retries: the screen opens the source again. */
    default void onRetry(BetterVideoPlayer player) {
    }

    /** How much of the stream is buffered, in percent. */
    default void onBuffering(int percent) {
    }

    /** How much has been played, in percent of the duration; told about once a second while playing. */
    default void onPlayerProgress(int percent) {
    }

    default void onControlsVisibilityChanged(BetterVideoPlayer player, boolean visible) {
    }
}
