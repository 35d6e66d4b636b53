package com.belbelix.androidsdk;

import android.app.Activity;

import java.util.List;

/**
 * Interstitial video ad controller: loads an ad of the placement, downloads its VAST video into the
 * VideoCache, and shows it fullscreen in VideoActivity.
 */
public class InterstitialVideoController extends BaseController<InterstitialVideoListener> {

    BaseModel loadedAd = null;

    public InterstitialVideoController(Activity activity, String applicationKey, String placement) {
        super(activity, applicationKey, placement);
    }

    @Override
    public void loadAds() {
        requestAds(1, true);
    }

    /**
     * The first ad with a VAST tag is the one; the listener hears of it once its video is cached.
     */
    @Override
    void onAdsLoaded(boolean isPreload, List<BaseModel> adModelList) {
        super.onAdsLoaded(isPreload, adModelList);
        for (BaseModel ad : adModelList) {
            if (ad.hasVastTag()) {
                videoLoader.requestVideo(ad, new VastParseAndVideoDownloadTask.VideoDownloadListener() {
                    @Override
                    public void onSuccess(BaseModel model) {
                        loadedAd = model;
                        InterstitialVideoListener listener = getListener();
                        if (listener != null) {
                            listener.onAdLoaded();
                        }
                    }

                    @Override
                    public void onError(VastParseAndVideoDownloadTask.Exception exception) {
                        handleLoadFailure(null, AdError.GENERIC, exception);
                    }
                }, getListener());
                return;
            }
        }
        handleLoadFailure(null, AdError.GENERIC, new Exception("No video ad"));
    }

    /**
     * Shows the loaded video once; false when none is loaded.
     */
    @Override
    public boolean displayAd() {
        if (loadedAd == null || loadedAd.getVideo() == null) {
            return false;
        }
        openFullscreenVideo(null, loadedAd.getVideo());
        registerImpression(null, loadedAd);
        loadedAd = null;
        return true;
    }

    /**
     * Whether an ad is loaded and not yet shown.
     */
    public boolean isAdLoaded() {
        return loadedAd != null;
    }
}
