/*
 * Adapts the network's custom native ads to the mediation native interface. loadAd builds a
 * CustomAdController from the network's app key, the parsed placement and the position given to
 * setPosition. The anonymous listener turns each returned model into a MediationNativeAd and
 * appends it to ads. Each ad keeps its CustomModel as networkAd, and registerView, createMediaView
 * and handleClick hand that model back to the same controller, so those calls need loadAd to have
 * run. Load outcomes go through the ErrorForwarder; clicks also go to the native listener.
 */
package com.bribetra.sdk.mediation.belbelix;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.bribetra.sdk.NativeAd;
import com.bribetra.sdk.core.exception.InvalidPlacementConfigException;
import com.bribetra.sdk.mediation.AgeRestriction;
import com.bribetra.sdk.mediation.MediationError;
import com.bribetra.sdk.mediation.MediationLoadListener;
import com.bribetra.sdk.mediation.MediationNetwork;
import com.bribetra.sdk.mediation.MediationPlacementConfig;
import com.bribetra.sdk.mediation.nativead.MediationNativeAd;
import com.bribetra.sdk.mediation.nativead.NativeAdapter;
import com.bribetra.sdk.mediation.nativead.NativeAdapterListener;
import com.bribetra.sdk.model.ad.NativeAdBinding;
import com.bribetra.sdk.ui.nativead.media.options.MediaViewOptions;
import com.bribetra.sdk.util.view.ViewUtil;
import com.belbelix.androidsdk.AdError;
import com.belbelix.androidsdk.CustomModel;
import com.belbelix.androidsdk.VideoView;
import com.belbelix.androidsdk.ui.AdChoicesView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public final class BelbelixNativeAdapter implements NativeAdapter {

	BelbelixNetwork network = null;

	private Context context = null;
	private BelbelixPlacementConfig config = null;
	/**
	 * Raw placement JSON kept next to the parsed config so getPlacementJson can return it as
	 * given.
	 */
	private JSONObject json = null;
	/**
	 * Created by loadAd and never cleared here; rendering, binding and clicks all reuse it.
	 */
	private com.belbelix.androidsdk.CustomAdController loader = null;

	/**
	 * Appended to on each successful load and never emptied here; isLoaded only checks that it is
	 * non-empty.
	 */
	List<MediationNativeAd> ads = new ArrayList<>();
	ErrorForwarder errorForwarder = null;

	private NativeAdapterListener listener = null;
	/**
	 * Defaults to 0 and is passed to loadAds, so setPosition must run before loadAd to take
	 * effect.
	 */
	private int position;

	public BelbelixNativeAdapter(BelbelixNetwork network, Context context) {
		this.network = network;
		this.context = context;
		this.errorForwarder = new ErrorForwarder(this);
	}

	@Override
	public void checkIntegration() {

	}

	@Override
	public void setLoadListener(MediationLoadListener listener) {
		this.errorForwarder.listener = listener;
	}

	@Override
	public void setAgeRestriction(AgeRestriction ageRestrictedUser) {

	}

	@Override
	public void setNativeListener(NativeAdapterListener c) {
		this.listener = c;
	}

	@Override
	public void setPlacementConfig(JSONObject config) throws InvalidPlacementConfigException {
		// If parsing throws, neither field changes, so the config and JSON from an earlier call
		// stay paired.
		this.config = new BelbelixPlacementConfig(config);
		this.json = config;
	}

	@Override
	public JSONObject getPlacementJson() {
		return this.json;
	}

	@Override
	public boolean isExpired() {
		return false;
	}

	@Override
	public void prepareAd(NativeAd nativeAd) {

	}

	@Override
	public void registerView(final NativeAd nativeAd, ViewGroup viewContainer) {
		MediationNativeAd castedNativeAd = (MediationNativeAd)nativeAd;

		// Adds a wrap-content AdChoicesView to the container so bindView has a view to fill;
		// unregisterView later finds and removes it by type.
		AdChoicesView view = new AdChoicesView(viewContainer.getContext());
		view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		viewContainer.addView(view);

		// The cast fails with ClassCastException if the ad's networkAd is not a CustomModel.
		this.loader.bindView((CustomModel) castedNativeAd.networkAd, viewContainer, view);
		castedNativeAd.onViewRegistered(viewContainer, true);

		// The AdChoices view stays in the hierarchy, hidden, after the binding step has used it.
		view.setVisibility(View.GONE);
	}

	@Override
	public void bind(NativeAd nativeAd, NativeAdBinding binding) {

	}

	@Override
	public void unregisterView(NativeAd nativeAd) {
		MediationNativeAd castedNativeAd = (MediationNativeAd)nativeAd;

		ViewGroup viewContainer = castedNativeAd.registration.container;
		// Looks up the AdChoices child added by registerView; when none is found, only the ad's
		// own unregister step runs.
		AdChoicesView adChoicesView = ViewUtil.findChild(viewContainer, AdChoicesView.class);
		if (adChoicesView != null) {
			viewContainer.removeView(adChoicesView);
		}

		castedNativeAd.onViewUnregistered();
	}

	@Override
	public View createAdChoicesView(Context c, NativeAd n) {
		return null;
	}

	@Override
	public View createMediaView(Context c, final NativeAd nativeAd, MediaViewOptions options, ViewGroup.LayoutParams params) {
		MediationNativeAd castedNativeAd = (MediationNativeAd)nativeAd;
		// Stacks the video view and the cover image in one frame, both centered at the caller's
		// width and height; the image is added last, so it draws above the video.
		FrameLayout mediaLayout = new FrameLayout(c);

		FrameLayout.LayoutParams videoParams = new FrameLayout.LayoutParams (params.width, params.height);
		videoParams.gravity = Gravity.CENTER;

		VideoView mVideoView = new VideoView(c);
		mVideoView.setLayoutParams(videoParams);
		mediaLayout.addView(mVideoView);

		ImageView mCoverImage = new ImageView(c);
		// Only the image follows the caller's scale type and bounds options; the video view uses
		// just the layout parameters.
		mCoverImage.setScaleType(options.scaleType);
		mCoverImage.setAdjustViewBounds(options.adjustViewBounds);
		mCoverImage.setLayoutParams(videoParams);
		mediaLayout.addView(mCoverImage);

		// The controller fills the image and video views for this model.
		this.loader.renderMedia((CustomModel) castedNativeAd.networkAd, mCoverImage, mVideoView);

		return mediaLayout;
	}

	@Override
	public boolean isLoaded() {
		// Because the list is never emptied here, this stays true after the first load that added
		// an ad, including after destroy.
		return (this.ads.size() > 0);
	}

	@Override
	public Drawable getAdChoicesIcon(Context c) {
		return null;
	}

	@Override
	public void setPosition(int position) {
		this.position = position;
	}

	@Override
	public void handleClick(Context c, NativeAd n) {
		MediationNativeAd castedNativeAd = (MediationNativeAd)n;

		// The click reaches the network before the native listener is told.
		this.loader.clickAd((CustomModel) castedNativeAd.networkAd);

		if(this.listener != null) {
			this.listener.onAdClicked(n);
		}
	}

	@Override
	public void handleImpression(Context c, NativeAd n) {

	}

	@Override
	public List<MediationNativeAd> getAds() {
		return this.ads;
	}

	// Operations

	@Override
	public MediationNetwork getNetwork() {
		return this.network;
	}

	@Override
	public boolean isWidthSupported(int width) {
		return false;
	}

	@Override
	public MediationPlacementConfig getPlacementConfig() {
		return this.config;
	}

	// LoaderProcess

	@Override
	public void loadAd() {
		BelbelixAppConfig c = this.network.config;

		// Throws NullPointerException unless the network's loadConfig and this adapter's
		// setPlacementConfig have both run.
		this.loader = new com.belbelix.androidsdk.CustomAdController(this.context, c.appKey, this.config.placement);
		this.loader.setListener(this.adListener);

		this.loader.setConsent(false);
		this.loader.setConsent(Boolean.valueOf(true), "ERROR");

		this.loader.loadAds(this.position);
	}

	@Override
	public void destroy() {
		if (this.loader != null) {
			this.loader.destroy();
		}
	}

	// AdEventListener

	private com.belbelix.androidsdk.CustomAdListener adListener = new com.belbelix.androidsdk.CustomAdListener() {

		@Override
		public final void onAdFailed(AdError adError) {
			BelbelixNativeAdapter.this.errorForwarder.notifyFailed(adError);
		}

		@Override
		public final void onCustomAdsLoaded(List<CustomModel> customModels) {
			// Any throwable while mapping models becomes an UNKNOWN load failure instead of
			// reaching the SDK; ads added before the throw stay in the list.
			try {
				for(CustomModel customModel:customModels) {
					MediationNativeAd ad = new MediationNativeAd<>(BelbelixNativeAdapter.this, customModel);
					// Every ad shares the native options held in the network's app config.
					ad.nativeOptions = BelbelixNativeAdapter.this.network.config.nativeOptions;

					ad.setTitle(customModel.getHeadline());
					ad.setDescription(customModel.getSubHeadline());
					ad.setCallToAction(customModel.getCtaText());

					// A null or non-positive rating leaves the ad's rating unset; for example 0.0
					// is skipped while 4.5 is stored.
					if (customModel.getRating() != null) {
						float rating = customModel.getRating().floatValue();
						if (rating > 0) {
							ad.rating = rating;
						}
					}

					// A null or empty URL gives a null asset instead of an empty one.
					ad.icon = BelbelixNativeAdapter.buildImage(NativeAd.Image.Type.ICON, customModel.getIconUrl());
					ad.cover = BelbelixNativeAdapter.buildImage(NativeAd.Image.Type.COVER, customModel.getImageUrl());

					BelbelixNativeAdapter.this.ads.add(ad);
				}

				// Reported once per batch, even for an empty list, so a load can succeed while
				// isLoaded is still false.
				BelbelixNativeAdapter.this.errorForwarder.notifyLoaded();
			} catch (Throwable throwable) {
				MediationLoadListener loadListener = BelbelixNativeAdapter.this.errorForwarder.listener;
				if (loadListener != null) {
					loadListener.onAdLoadFailed(
							new MediationError(BelbelixNativeAdapter.this, MediationError.Code.UNKNOWN, throwable)
					);
				}
			}
		}

		@Override
		public final void onImpression() {
			super.onImpression();
		}
	};

	/**
	 * Returns null for a null or empty source, otherwise an asset of the given type with its url
	 * set; for example an ICON type with "" gives null, while a non-empty URL gives an ICON asset
	 * holding that URL.
	 */
	static MediationNativeAd.ImageAsset buildImage(NativeAd.Image.Type type, String src) {
		MediationNativeAd.ImageAsset result = null;

		if (src == null || src.length() == 0) {
			return result;
		}

		result = new MediationNativeAd.ImageAsset(type);
		result.url = src;

		return result;
	}

}
