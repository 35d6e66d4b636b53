package com.bribetra.sdk.ui.nativead.media.options;

import android.widget.ImageView;

/**
 * Stand-in for the BribeTra SDK's media view options (the SDK is not served): how a native ad's
 * cover image is fitted.
 */
public class MediaViewOptions {

    public ImageView.ScaleType scaleType = ImageView.ScaleType.CENTER_CROP;
    public boolean adjustViewBounds;
}
