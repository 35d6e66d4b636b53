/*
 * Drives one ad placement from request to click. requestAds either reuses the ads already in the
 * AdPool or starts an AdLoadTask. The task's callbacks, onAdLoaded and onAdError, turn the
 * response into validated BaseModel entries, save them to the pool and pass them to onAdsLoaded,
 * which calls the overridable displayAd hook. Rendering methods choose a video or an image path
 * for a model, and bindAdView hands the view to ImpressionManager, which leads to
 * registerImpression and handleClick. The status field lets a new load start only from IDLE, and a
 * static ClickTracker keeps per-ad-id click counts for every controller.
 */
package com.belbelix.androidsdk;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.belbelix.androidsdk.logging.BelbelixLogger;
import com.belbelix.androidsdk.ui.AdChoicesView;

import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Base controller holding the loading, rendering, impression and click logic shared by the ad controllers.
 */
public class BaseController<T extends AdData> implements AdLoadTask.AdLoadListener {

    /**
     * Soft reference, so get() can return null once the referent is collected; handleClick and
     * openFullscreenVideo check for that. bindAdView replaces it with the context of the bound
     * view.
     */
    SoftReference<Context> contextRef = null;
    // Keep instance of SDK class
    AdSdk sdk = null;
    /**
     * Tracks bound views for visibility; handleClick accepts a click only for models this binder
     * reports as tracked.
     */
    ImpressionManager viewBinder;
    /**
     * -- loader used for downloading images from urls
     */
    public ImageManager imageLoader;
    /**
     * Downloads video for models, both while preloading in onAdLoaded and on demand in
     * renderMediaAndView; destroy clears its pending work.
     */
    VideoCache videoLoader;
    /**
     * -- Flag holding the status of the controller
     */
    Status status;
    /**
     * Per-placement store of parsed ads: requestAds reads it, onAdLoaded saves to it, and
     * registerImpression and removeAd take ads out.
     */
    AdPool adPool;
    /**
     * Read once in the constructor from the "general" configuration, so configuration changes made
     * later do not reach an existing controller.
     */
    final int maxClicks, minClicks;
    String placement;
    /**
     * Set to null by destroy, so every notification path reads it through getListener and checks
     * it first.
     */
    private T listener;
    private boolean muted = true;

    /**
     * Static, so trigger and global click counts are keyed only by model id and shared by every
     * controller instance.
     */
    static ClickTracker clickTracker = new ClickTracker();


    /**
     * Pushes the app id and advertising id into the AdSdk instance, then creates the
     * per-controller loaders, the pool and the fixed click thresholds.
     */
    BaseController(Context context, String appId, String placement, String advertisingId) {
        sdk = AdSdk.getInstance(context);
        sdk.setAppId(appId);
        sdk.setAdvertisingId(advertisingId);

        viewBinder = new ImpressionManager();
        imageLoader = new ImageManager(context);
        videoLoader = new VideoCache(context);
        this.contextRef = new SoftReference<>(context);

        this.placement = placement;
        // Starting at IDLE lets the first requestAds call start a load task.
        this.status = Status.IDLE;

        adPool = new AdPool(context, placement);
        BelbelixLogger.setPlacement(this.placement);


        maxClicks = DynamicConfiguration
                .getIntegerOrDefault(
                        "general",
                        DynamicConfiguration.Settings.maxClicks
                );

        minClicks = DynamicConfiguration
                .getIntegerOrDefault(
                        "general",
                        DynamicConfiguration.Settings.minClickTrigger
                );
    }

    BaseController(Context context, String appId, String placement) {
        // Uses an empty advertising id.
        this(context, appId, placement, "");
    }

    public void setConsent(Boolean consent, String consentString) {
        sdk.setConsent(consent, consentString);
    }

    /**
     * This overload only forwards the flag to sdk.setTestMode; consent is left unchanged.
     */
    public void setConsent(boolean testModeFlag) {
        sdk.setTestMode(testModeFlag);
    }

    /**
     * Releases the image loader, the view tracking, the pending video downloads and the listener.
     */
    public void destroy() {
        imageLoader.clear2();
        viewBinder.clear();
        videoLoader.clearPending();
        // Nulling the listener means callbacks that arrive after destroy find no one to notify.
        listener = null;
    }

    void loadAds() {
        // Loads one ad as a preload, so onAdsLoaded does not call displayAd.
        requestAds(1, true);
    }

    /**
     * Request ads from server, unless the pool already holds more ads than the buffer minimum.
     *
     * @param count     no of ads to be added to the pool.
     * @param isPreload flag for preloading.
     */
    void requestAds(int count, boolean isPreload) {

        List<BaseModel> currentAds = getPoolAds();

        // Example: with bufferMin 2, a pool of 3 ads is served as it is, while a pool of 2 goes on
        // to a network request.
        int bufferMin = DynamicConfiguration.getIntegerOrDefault(this.placement, DynamicConfiguration.Settings.bufferMin);

        if (currentAds.size() > bufferMin) {
            // Cached ads are reported with the caller's isPreload flag, so a non-preload call
            // displays at once without a request.
            onAdsLoaded(isPreload, currentAds);
            BelbelixLogger.logInternal(true, BelbelixLogger.Levels.DEBUG, "Funnel|LoadAds but pool isn't empty", null,
                    "placement", this.placement);
            return;
        }

        try {
            // Calls made while status is LOADING or FAIL, or with count below 1, start nothing and
            // produce no callback.
            if (status == Status.IDLE) {
                if (count >= 1) {
                    // Start actual loading process
                    AdLoadTask mAdLoadTask = new AdLoadTask(sdk.getAppId(), new AdRequest(this.placement, count, isPreload, sdk.getConfig()), this, this.contextRef.get());
                    // Set before execution so that a second call during the load is turned away by
                    // the IDLE check.
                    status = Status.LOADING;
                    // From API 11 the task runs on the shared AdSdk executor; older versions use
                    // the default execute.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        mAdLoadTask.executeOnExecutor(AdSdk.executor);
                    } else {
                        mAdLoadTask.execute();
                    }
                }
            }

        } catch (Exception e) {
            // Setting up the task failed: status becomes FAIL, only a log entry is written, and
            // the listener is not told.
            status = Status.FAIL;
            BelbelixLogger.log(BelbelixLogger.Levels.ERROR, "Could not load Ad for placement", e,
                    "placement", this.placement);
        }
    }

    @Override
    public final void onAdLoaded(AdRequest originalRequest, AdResponse response) {
        // Reset to IDLE before validation, so a new load can start even if this response is
        // rejected.
        status = Status.IDLE;
        // any conditions for valid response, irregardless of ads should be placed here
        if (response == null || response.getAds() == null || response.getAds().length() == 0) {
            handleLoadFailure(originalRequest, AdError.GENERIC, new Exception("Null Response OR Response without a slot"));
            BelbelixLogger.log(BelbelixLogger.Levels.WARN, "Load ads list is empty", null,
                    "placement", this.placement);
            return;
        }

        List<BaseModel> models = new ArrayList<>();
        // Each entry is parsed with the response's placement; models without a headline or without
        // an image or icon URL are logged and dropped.
        for (int i = 0, len = response.getAds().length(); i < len; i++) {
            final BaseModel adModel = new BaseModel(response.getAds().optJSONObject(i), response.getPlacement());

            if (adModel.hasValidContent()) {
                models.add(adModel);

                if (DynamicConfiguration.getBooleanSetting("general", DynamicConfiguration.Settings.preloadVast)) {
                    // Starts a download with no download listener for every valid model when
                    // preloadVast is on, ahead of any rendering.
                    videoLoader.requestVideo(adModel, null, getListener());
                }

            } else {
                BelbelixLogger.log(BelbelixLogger.Levels.WARN, "AdModel is not valid", null,
                        "id", adModel.getId(), "placement", this.placement);
            }
        }

        // Save ads to Pool
        adPool.saveAds(models);

        // Passes only the models from this response, not earlier pool contents.
        onAdsLoaded(originalRequest.isPreload, models);
    }

    @Override
    public final void onAdError(AdRequest originalRequest, AdError error, Exception e) {
        status = Status.FAIL;
        handleLoadFailure(originalRequest, error, e);
    }

    /**
     * Method executed upon ads loaded. The default here calls the displayAd method unless preloading.
     *
     * @param isPreload   flag for preloading.
     * @param adModelList the ads currently in the pool for this controller.
     */
    void onAdsLoaded(boolean isPreload, List<BaseModel> adModelList) {
        //Success load
        BelbelixLogger.logInternal(true, BelbelixLogger.Levels.DEBUG, "Funnel|onLoadAdDone", null,
                "placement", this.placement);
        if (!isPreload) {
            displayAd();
        }
    }

    /**
     * A null error skips logging but still notifies the listener. The request text stays empty if
     * the request data cannot be read.
     */
    void handleLoadFailure(AdRequest originalRequest, AdError error, Exception e) {
        // Errored state
        if (error != null) {
            String request = "";

            try {
                request = originalRequest.getRequestData().toString();
            } catch (Exception ignore) {

            }

            if (e != null) {
                e.printStackTrace();
            }

            BelbelixLogger.log(BelbelixLogger.Levels.ERROR, "onLoadAdFail " + (e != null ? e.getMessage() : ""), e,
                    "request", request, "adError", error.toString(), "placement", this.placement);
        }

        T listener = getListener();
        if (listener != null) {
            // Notify listener
            listener.onAdFailed(error);
        }
    }

    /**
     * Call back to render logic in user space.
     */
    boolean displayAd() {
        // Expected to be overridden by derived Controller
        BelbelixLogger.logInternal(true, BelbelixLogger.Levels.DEBUG, "Funnel|displayAd", null,
                "placement", this.placement);
        // The base hook does nothing beyond logging; subclasses supply the real rendering.
        return true;
    }

    public void renderMedia(BaseModel model, ImageView imageView, VideoView videoView) {
        // A null model is logged, and neither view is touched.
        if (model == null) {
            BelbelixLogger.log(BelbelixLogger.Levels.ERROR, "Invalid BaseModel", null,
                    "placement", this.placement);
            return;
        }

        renderMediaAndView(model, imageView, videoView, null);
    }

    /**
     * Picks a path. A VAST model with no videoView falls back to the image. A VAST model with the
     * player dependency shows videoView, hides imageView and downloads asynchronously. A VAST
     * model without the dependency uses the image. A non-VAST model shows its image URL or logs a
     * missing asset. Only the asynchronous-video and image paths reach the final visibility update
     * of view.
     */
    void renderMediaAndView(BaseModel model, final ImageView imageView, final VideoView videoView, View view) {
        if (model.hasVastTag()) {
            if (videoView == null) {
                //Missing Video view
                if (imageView != null) {
                    loadImage(imageView, model.getImage().getUrl());
                    BelbelixLogger
                            .log(BelbelixLogger.Levels.ERROR, "VideoModel without VideoView",
                                    null, "id", model.getId(), "placement", this.placement);
                }
                return;
            }

            if (AdUtils.hasExoPlayer()) {
                // Require exoplayer dependency
                if (imageView != null) {
                    imageView.setVisibility(View.GONE);
                }
                if (videoView != null) {
                    videoView.setVisibility(View.VISIBLE);
                }

                // The callbacks run after the download finishes. onSuccess attaches a VideoTracker
                // bound to this controller, applies the current mute flag and loads the VideoModel
                // that the download attached to the model.
                videoLoader.requestVideo(model, new VastParseAndVideoDownloadTask.VideoDownloadListener() {
                    @Override
                    public void onSuccess(BaseModel model) {
                        VideoModel videoModel = model.getVideo();

                        // attach listener
                        videoView.setListener(new VideoTracker(contextRef.get(), BaseController.this));
                        videoView.setMuted(muted);
                        videoView.loadVideo(videoModel);
                    }

                    @Override
                    public void onError(VastParseAndVideoDownloadTask.Exception exception) {
                        if (videoView != null) {
                            videoView.setVisibility(View.GONE);
                        }

                        // Falls back to the image; loadImage ignores a null imageView.
                        loadImage(imageView, model.getImage().getUrl());

                        BelbelixLogger.log(BelbelixLogger.Levels.ERROR, "Failed to load Video, fallback to Image ",
                                exception, "ad", exception.getAdModel().getId(), "placement", placement);
                    }
                }, getListener());
            } else {//Missing Video Exoplayer dependency
                BelbelixLogger.log(BelbelixLogger.Levels.ERROR, "Video with out exoplayer dependency ",
                        null, "id", model.getId(), "placement", this.placement);
                if (imageView != null) {
                    loadImage(imageView, model.getImage().getUrl());
                }
                return;
            }
        } else {//Display Image
            if (model.getImage().hasUrl()) {
                if (videoView != null) {
                    videoView.setVisibility(View.GONE);
                }
                loadImage(imageView, model.getImage().getUrl());
            } else {//Missing Image
                BelbelixLogger.log(BelbelixLogger.Levels.ERROR, "No valid media Asset", null,
                        "id", model.getId(), "placement", this.placement);
                return;
            }
        }

        // Reached only on paths that did not return early: VISIBLE for VAST models, GONE for image
        // models.
        if (view != null) {
            view.setVisibility(model.hasVastTag() ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * The view is made visible before the asynchronous load starts; a null view is a no-op.
     */
    void loadImage(ImageView image, String url) {
        if (image != null) {
            image.setVisibility(View.VISIBLE);
            imageLoader.loadInto(url, image);
        }
    }

    /**
     * Later clicks and AdChoices redirects start activities from the bound view's context, because
     * that context replaces the stored one.
     */
    void bindAdView(View view, BaseModel model) {
        if(view!=null){
            contextRef =  new SoftReference<>(view.getContext());
        }

        // A missing AdChoicesView is only logged when there is no advertising id; binding still
        // continues.
        if (!sdk.hasAdvertisingId() && !hasAdChoicesView(view)) {
            BelbelixLogger
                    .log(BelbelixLogger.Levels.ERROR, "Ad layout must contains an AdChoicesView. Please check SDK Docs : https://docs.example/docs", null,
                            "id", model.getId(), "placement", this.placement);
        }
        // Attach Impression Tracking / Click Tracking
        try {
            // Tracking failures are logged and swallowed, so the ad stays shown but may never
            // register impressions or accept clicks.
            viewBinder.track(this, model, view, getVisibilityConfig());
            BelbelixLogger.logInternal(true, BelbelixLogger.Levels.DEBUG, "Funnel|bindAdModel2AdView", null,
                    "id", model.getId(), "placement", this.placement);
        } catch (Exception e) {
            BelbelixLogger.logInternal(true, BelbelixLogger.Levels.ERROR, "Fail to observe View", e,
                    "id", model.getId(), "placement", this.placement);
        }
    }

    /**
     * A null layout is ignored.
     */
    public void bindAdChoices(AdChoicesView layout, AdChoices adChoices) {
        if (layout != null)
            layout.bind(adChoices, this);
    }

    public void openAdChoicesUrl(String url) {
        // Any failure, such as a null context or no activity able to handle the URI, is caught and
        // logged.
        try {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            contextRef.get().startActivity(browserIntent);
            BelbelixLogger.logInternal(true, BelbelixLogger.Levels.DEBUG, "Redirect to AdChoice Url", null, url);
        } catch (Exception e) {
            BelbelixLogger.log(BelbelixLogger.Levels.ERROR, "Fail to open AdChoice redirection url");
        }
    }

    void registerImpression(View view, BaseModel model) {
        BelbelixLogger.setAdId(model != null ? model.getId() : null);

        // Defaults to false when the "general" configuration lacks the setting.
        boolean shouldRemoveFromPool = DynamicConfiguration.getBooleanOrDefault(
                "general",
                DynamicConfiguration.Settings.removeFromAdPoolOnViewImpression,
                false
        );

        // A model counts as video only when it has a VAST tag and the player dependency is
        // present.
        boolean hasVideo = !TextUtils.isEmpty(model.getVastTag()) && AdUtils.hasExoPlayer();

        // Image ads always leave the pool on impression; video ads leave only when the setting is
        // true. Example: a video model with the setting false stays pooled for reuse.
        if ((model != null && !hasVideo) || (shouldRemoveFromPool && hasVideo)) {
            // Clear local ad cache as soon as one ad impression is obtained
            adPool.removeAd(model);
        }

        T listener = getListener();
        if (listener != null) {
            listener.onImpression();
        }

        BelbelixLogger
                .logInternal(true, BelbelixLogger.Levels.DEBUG,
                        "Funnel|onImpressionRegistered", null, "id", model.getId(), "placement", this.placement);
    }

    /**
     * Checks run in order: model, context, tracked visible view, destination URL, minimum trigger
     * count, maximum global count. Only then does AdUtils.openClick run, and its result is
     * returned; every rejection returns false.
     */
    boolean handleClick(BaseModel model, View view) {
        BelbelixLogger.logInternal(true, BelbelixLogger.Levels.DEBUG, "Funnel|handleClickOnAdView", null,
                "placement", this.placement);
        if (model == null) {
            BelbelixLogger.log(BelbelixLogger.Levels.ERROR, "Could not click empty model", null,
                    "placement", this.placement);
            return false;
        }

        // Make local variable to not create memory leak
        Context context = contextRef != null ? contextRef.get() : null;
        if (context == null) {
            BelbelixLogger.log(BelbelixLogger.Levels.ERROR,
                    "Could not redirect to URL because Activity is not available", null,
                    "placement", this.placement);
            return false;
        }

        BelbelixLogger.setAdId(model != null ? model.getId() : null);

        // Clicks on a null view, or on a model the view binder is not tracking, are rejected with
        // the visibility config logged.
        if (view != null && viewBinder.isTracked(model)) {
            String landingPageURL = model.getDestinationUrl();
            if (TextUtils.isEmpty(landingPageURL)) {
                BelbelixLogger.log(BelbelixLogger.Levels.ERROR,
                        "Could not redirect to URL because: URL is empty", null,
                        "placement", this.placement);
                return false;
            }

            // do not handle clicks below min and above max thresholds
            // below min -> trigger count has to be equal to the min threshold
            final int currentTriggerClick = clickTracker.getTriggerClicks().increment(model.getId());

            if (currentTriggerClick < minClicks) {
                BelbelixLogger.logInternal(true, BelbelixLogger.Levels.DEBUG,
                        "Trigger click less times than min threshold", null, "clicks",
                        Integer.toString(currentTriggerClick));
                return false;
            } else if (currentTriggerClick > minClicks) {
                BelbelixLogger.logInternal(true, BelbelixLogger.Levels.DEBUG,
                        "Trigger click too many times without first load", null, "clicks",
                        Integer.toString(currentTriggerClick));
                return false;
            }

            // above max
            final int currentGlobalClick = clickTracker.getGlobalClicks().increment(model.getId());
            if (currentGlobalClick > maxClicks) {
                // Do not click anymore as the max clicks has been exceeded
                // reset value for min
                clickTracker.getTriggerClicks().reset(model.getId());
                BelbelixLogger.log(BelbelixLogger.Levels.ERROR,
                        "Trigger click above max threshold", null,
                        "placement", this.placement, "clicks", Integer.toString(currentGlobalClick));
                return false;
            }
            // normal click logic: let the component handle the trigger
            return AdUtils.openClick(
                    context,
                    landingPageURL,
                    model.getClickUrls(),
                    model.getExtraTrackers(),
                    getListener(),
                    model,
                    model != null ? model.provider : null);
        } else {
            BelbelixLogger.log(BelbelixLogger.Levels.WARN,
                    "Could not perform click on view that doesn't fulfil the visibility conditions", null,
                    "visibilityCondition", view == null ? "null" : getVisibilityConfig().toString(), "model", model.getId(), "placement", this.placement);
            return false;
        }
    }

    /**
     * Hands the model and the calling view to VideoActivity through static weak references, set
     * before startActivity so the new activity can read them.
     */
    void openFullscreenVideo(VideoView videoView, VideoModel model) {
        if (model == null) {
            BelbelixLogger.log(BelbelixLogger.Levels.ERROR, "Open fullscreen without model", null,
                    "placement", this.placement);
            return;
        }

        // Make local variable to not create memory leak
        Context context = contextRef.get();
        if (context == null) {
            return;
        }

        // These properties are static within the video activity
        VideoActivity.videoModel = new WeakReference<>(model);
        if (videoView != null) {
            VideoActivity.previousVideoView = new WeakReference<>(videoView);
        } else {
            // Cleared so the activity does not act on a view left over from an earlier call.
            VideoActivity.previousVideoView = null;
        }

        Intent intent = new Intent(context, VideoActivity.class);
        context.startActivity(intent);
    }

    /**
     * Built fresh from the placement configuration on each call, so bindAdView and handleClick see
     * current values.
     */
    ViewabilityConfig getVisibilityConfig() {
        int percentage = DynamicConfiguration
                .getIntegerOrDefault(this.placement, DynamicConfiguration.Settings.visibilityPercentage);
        int time = DynamicConfiguration
                .getIntegerOrDefault(this.placement, DynamicConfiguration.Settings.visibilityMinTime);
        return new ViewabilityConfig(percentage, time);
    }

    public void setListener(T listener) {
        this.listener = listener;
    }

    protected T getListener() {
        return this.listener;
    }

    /**
     * Maps each extra field id to a view resource id through availableFields. A missing mapping
     * unboxes null and throws, and the catch skips that field. TEXT fills only TextViews and IMAGE
     * only ImageViews; other pairings are ignored.
     */
    void fillExtraFields(View parentView, HashMap<String, Integer> availableFields, List<ExtraFieldModel> fields) {
        if (parentView == null || fields == null || availableFields == null) {
            return;
        }
        for (ExtraFieldModel extraFieldModel : fields) {
            try {
                // needs exception to handle
                View view = parentView.findViewById(availableFields.get(extraFieldModel.getId()));
                if (view != null) {
                    switch (extraFieldModel.getType()) {
                        case TEXT:
                            if (view instanceof TextView) {
                                ((TextView) view).setText(extraFieldModel.getValue());
                            }
                            break;
                        case IMAGE:
                            if (view instanceof ImageView) {
                                imageLoader.loadInto(extraFieldModel.getValue(), (ImageView) view);
                            }
                            break;
                        default:
                            break;
                    }
                }
            } catch (Exception ignore) {
            }

        }
    }

    protected List<BaseModel> getPoolAds() {
        return this.adPool.getAds();
    }

    /**
     * Removes the first pooled model whose id matches; an unknown id does nothing.
     */
    void removeAd(String adId) {
        for (BaseModel nativeModel : this.adPool.getAds()) {
            if (adId.equals(nativeModel.getId())) {
                this.adPool.removeAd(nativeModel);
                return;
            }
        }
    }

    /**
     * Depth-first search of the view tree; a null view fails both instanceof checks and returns
     * false.
     */
    boolean hasAdChoicesView(View view) {

        if (view instanceof AdChoicesView) {
            return true;
        }
        if (view instanceof ViewGroup) {
            ViewGroup layout = (ViewGroup) view;
            for (int i = 0, len = layout.getChildCount(); i < len; i++) {
                View nestedView = layout.getChildAt(i);
                if (hasAdChoicesView(nestedView)) {
                    return true;
                }
            }
        }
        return false;
    }

    static ClickTracker getClickTracker() {
        return clickTracker;
    }


    /**
     * IDLE allows requestAds to start a task, LOADING marks a task in flight, and FAIL is set by
     * onAdError or a setup exception.
     */
    enum Status {LOADING, IDLE, FAIL}
}
