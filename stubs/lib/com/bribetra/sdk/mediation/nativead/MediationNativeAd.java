package com.bribetra.sdk.mediation.nativead;

import android.view.ViewGroup;

import com.bribetra.sdk.NativeAd;

/**
 * Stand-in for the BribeTra SDK's mediated native ad (the SDK is not served): a network's ad
 * (networkAd) with the texts and images its adapter read from it, and the view it is registered in.
 */
public class MediationNativeAd<T> extends NativeAd {

    public static class ImageAsset {

        public final NativeAd.Image.Type type;
        public String url;

        public ImageAsset(NativeAd.Image.Type type) {
            this.type = type;
        }
    }

    /** The app's view that shows the ad, while it is registered. */
    public static class Registration {

        public final ViewGroup container;
        public final boolean clickHandledByNetwork;

        Registration(ViewGroup container, boolean clickHandledByNetwork) {
            this.container = container;
            this.clickHandledByNetwork = clickHandledByNetwork;
        }
    }

    public final NativeAdapter adapter;
    public final T networkAd;
    public Object nativeOptions;
    public String title;
    public String description;
    public String callToAction;
    public float rating;
    public ImageAsset icon;
    public ImageAsset cover;
    public Registration registration;

    public MediationNativeAd(NativeAdapter adapter, T networkAd) {
        this.adapter = adapter;
        this.networkAd = networkAd;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setCallToAction(String callToAction) {
        this.callToAction = callToAction;
    }

    public void onViewRegistered(ViewGroup container, boolean clickHandledByNetwork) {
        registration = new Registration(container, clickHandledByNetwork);
    }

    public void onViewUnregistered() {
        registration = null;
    }
}
