package com.bribetra.sdk.mediation.nativead;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;

import com.bribetra.sdk.NativeAd;
import com.bribetra.sdk.mediation.MediationAdapter;
import com.bribetra.sdk.model.ad.NativeAdBinding;
import com.bribetra.sdk.ui.nativead.media.options.MediaViewOptions;

import java.util.List;

import org.json.JSONObject;

/**
 * Stand-in for the BribeTra SDK's native ad adapter (the SDK is not served): what the host calls to
 * load a network's native ads and to show them in the app's views.
 */
public interface NativeAdapter extends MediationAdapter {

    void setNativeListener(NativeAdapterListener listener);

    JSONObject getPlacementJson();

    void setPosition(int position);

    boolean isLoaded();

    boolean isExpired();

    List<MediationNativeAd> getAds();

    void prepareAd(NativeAd nativeAd);

    void bind(NativeAd nativeAd, NativeAdBinding binding);

    void registerView(NativeAd nativeAd, ViewGroup container);

    void unregisterView(NativeAd nativeAd);

    View createAdChoicesView(Context context, NativeAd nativeAd);

    View createMediaView(Context context, NativeAd nativeAd, MediaViewOptions options, ViewGroup.LayoutParams params);

    Drawable getAdChoicesIcon(Context context);

    void handleClick(Context context, NativeAd nativeAd);

    void handleImpression(Context context, NativeAd nativeAd);
}
