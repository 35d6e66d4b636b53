/*
 * Android view that shows a companion ad image from a parsed VAST response and turns taps on it
 * into click-through handling. load picks the first image companion, adds a full-width image child
 * centred in this layout, hands the resource URL to ImageManager and fires the creativeView
 * tracking URLs. onClick later reads the ad and placement stored by load, so load must run first.
 */
package com.belbelix.androidsdk;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.belbelix.androidsdk.ui.MatchWidthImageView;
import com.belbelix.vastparser.ErrorCodes;
import com.belbelix.vastparser.VastValidationException;
import com.belbelix.vastparser.VideoEvents;
import com.belbelix.vastparser.model.CompanionAd;

import java.util.List;

public class CompanionAdView extends RelativeLayout implements View.OnClickListener {

    private String placement;

    CompanionAd companionAd;

    ImageManager imageLoader;
    ImageView imageView;

    public CompanionAdView(Context context) {
        super(context);
    }

    /**
     * Throws VastValidationException when no entry reports isImage, for example for an empty list
     * or one holding only non-image companions; nothing is added to the view in that case.
     */
    public void load(List<CompanionAd> companionAds, String placement) throws VastValidationException {
        this.placement = placement;

        CompanionAd companionAd = null;
        for (CompanionAd ad : companionAds) {
            if (ad.isImage()) {
                companionAd = ad;
                break;
            }
        }
        if (companionAd == null) {
            throw new VastValidationException("Could not create CompoundAdView", ErrorCodes.UNABLE_TO_FIND_COMPANION_AD_SUPPORTED_RESOURCE);
        }

        this.companionAd = companionAd;

        imageView = new MatchWidthImageView(getContext());
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.addRule(CENTER_IN_PARENT);
        addView(imageView, lp);

        imageView.setOnClickListener(this);

        imageLoader = new ImageManager(getContext());
        imageLoader.loadInto(companionAd.getResourceUrl(), imageView);

        List<String> creativeViewTrackingEvents = companionAd.getTrackingEvents().get(VideoEvents.creativeView.name());
        AdUtils.trackUrls(creativeViewTrackingEvents, placement, "videoCreativeView");
    }

    @Override
    public void onClick(View v) {
        // Taps before a successful load are ignored because companionAd is still null.
        if (companionAd != null) {
            AdUtils.openClick(getContext(), companionAd.getClickTroughUrl(), companionAd.getClickTrackings(), null, null, null, placement);
        }
    }

}
