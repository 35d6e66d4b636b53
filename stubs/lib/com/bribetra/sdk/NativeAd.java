package com.bribetra.sdk;

/**
 * Stand-in for the BribeTra SDK's native ad (the SDK is not served): the ad the host shows in the
 * app's native ad layout, with its kinds of image.
 */
public abstract class NativeAd {

    public static final class Image {

        public enum Type {
            ICON, COVER
        }
    }
}
