/*
 * Loads custom ads through the base controller and hands them to a CustomAdListener as CustomModel
 * wrappers. The app must call bindView for each model before clickAd, because bindView records the
 * container view that a click is handled against; it also binds the ad choices view when one is
 * given and registers the container with the base class. Bound views are held in a weak-keyed map
 * that destroy clears.
 */
package com.belbelix.androidsdk;

import android.content.Context;
import android.view.View;

import com.belbelix.androidsdk.logging.BelbelixLogger;
import com.belbelix.androidsdk.ui.AdChoicesView;

import java.util.ArrayList;
import java.util.List;
import java.util.WeakHashMap;

public class CustomAdController extends BaseController<CustomAdListener> {

    /**
     * Weak keys let an entry vanish once its CustomModel is no longer referenced elsewhere;
     * clickAd depends on the entry that bindView puts here.
     */
    WeakHashMap<CustomModel, View> viewsByAd = new WeakHashMap<>();

    public CustomAdController(Context context, String placement, String applicationKey) {
        super(context, placement, applicationKey);
    }

    /**
     * tells the sdk to request ads
     */
    public void loadAds(int adCount) {
        // Asks the base controller for adCount ads; the no-argument loadAds below makes the same
        // request with a count of 1.
        requestAds(adCount, true);
    }


    @Override
    public void loadAds() {
        requestAds(1, true);
    }

    @Override
    void onAdsLoaded(boolean success, List<BaseModel> baseAds) {
        // The base class handles the result first; the wrapping below runs even when success is
        // false, so the listener gets one CustomModel per entry in baseAds, possibly none.
        super.onAdsLoaded(success, baseAds);
        List<CustomModel> customAds = new ArrayList<>();

        for(BaseModel baseAd : baseAds) {
            customAds.add(new CustomModel(baseAd));
        }
        CustomAdListener theListener = getListener();
        if (theListener != null) {
            theListener.onCustomAdsLoaded(customAds);
        }
    }

    /**
     * sets the view of the ad, which contains all of its subviews
     *
     * @param container   this is the outer view container
     */
    public void bindView(CustomModel customModel, View container, AdChoicesView adChoicesView) {
        // Binding the same model again replaces the stored container, so clicks go to the most
        // recently bound view.
        viewsByAd.put(customModel, container);

        if (adChoicesView != null) {
            bindAdChoices(adChoicesView, customModel.getAdChoices());
        }

        bindAdView(container, customModel);
    }

    public void clickAd(CustomModel customModel) {
        // A model never passed to bindView, or one bound before destroy cleared the map, has no
        // container and the click is only logged.
        View container = viewsByAd.get(customModel);
        if (container != null) {
            handleClick(customModel, container);
        }
        else {
            BelbelixLogger.log(BelbelixLogger.Levels.ERROR, "Ad could not be clicked. Have you invoked bindView with the container view?");
        }

    }

    @Override
    public void registerImpression(View adView, BaseModel baseModel) {
        super.registerImpression(adView, baseModel);
    }

    @Override
    public void destroy() {
        super.destroy();
        // Cleared after the base cleanup so no bound view stays reachable through this controller.
        viewsByAd.clear();
    }

}
