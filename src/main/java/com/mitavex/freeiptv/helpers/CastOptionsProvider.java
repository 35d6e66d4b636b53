/*
 * Supplies the Cast framework's settings when CastContext asks for them. getCastOptions pairs the
 * framework's default media receiver with ExpandedCastControlsActivity as the full-screen controls
 * for a session's media. getAdditionalSessionProviders adds no session types beyond the Cast one.
 */
package com.mitavex.freeiptv.helpers;

import android.content.Context;

import com.google.android.gms.cast.CastMediaControlIntent;
import com.google.android.gms.cast.framework.CastOptions;
import com.google.android.gms.cast.framework.OptionsProvider;
import com.google.android.gms.cast.framework.SessionProvider;
import com.google.android.gms.cast.framework.media.CastMediaOptions;
import com.mitavex.freeiptv.activities.ExpandedCastControlsActivity;

import java.util.List;

/**
 * The cast framework's settings, named in the manifest (CastContext reads them): the default media
 * receiver, and this app's expanded controls for a session's media.
 */
public class CastOptionsProvider implements OptionsProvider {

    @Override
    public CastOptions getCastOptions(Context context) {
        // The controls screen is given by class name, so the framework can start
        // ExpandedCastControlsActivity itself when a session's expanded controls are opened.
        CastMediaOptions mediaOptions = new CastMediaOptions.Builder()
                .setExpandedControllerActivityClassName(ExpandedCastControlsActivity.class.getName())
                .build();
        return new CastOptions.Builder()
                .setReceiverApplicationId(CastMediaControlIntent.DEFAULT_MEDIA_RECEIVER_APPLICATION_ID)
                .setCastMediaOptions(mediaOptions)
                .build();
    }

    @Override
    public List<SessionProvider> getAdditionalSessionProviders(Context context) {
        // Null here means no extra session providers, so only the framework's own Cast session
        // type is available.
        return null;
    }
}
