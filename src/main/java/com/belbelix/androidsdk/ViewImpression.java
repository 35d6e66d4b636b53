/*
 * Holds one pending impression: the ad model, the weakly held controller and view, and the
 * viewability thresholds. isImpressionReady is polled repeatedly. It starts a timer when the view
 * first meets the visible-area percentage, resets the timer when the view falls below it, and
 * reports ready once the view has stayed visible for the minimum time. Times come from
 * SystemClock.uptimeMillis, which does not advance during deep sleep. isExpired compares the
 * entry's age since creation with a configured timeout.
 */
package com.belbelix.androidsdk;

import android.graphics.Rect;
import android.os.SystemClock;
import android.view.View;

import java.lang.ref.WeakReference;

class ViewImpression {

    private static final Integer expirationTimeout = DynamicConfiguration.getIntegerOrDefault("general", DynamicConfiguration.Settings.impressionModelExpirationTimeout);

    WeakReference<BaseController> controllerRef;
    BaseModel model;
    /**
     * Held weakly so a buffered entry does not keep a discarded view alive; getView may therefore
     * return null.
     */
    WeakReference<View> viewRef;
    ViewabilityConfig config;

    long createdAt = 0;
    /**
     * 0 means the view is not currently visible enough; otherwise it is the uptime at which the
     * current visible stretch began.
     */
    long visibleSince = 0;
    long trackedAt = 0;

    ViewImpression(BaseController controller, BaseModel model, View view, ViewabilityConfig vConf) {
        this.controllerRef = new WeakReference<BaseController>(controller);
        this.model = model;
        this.viewRef = new WeakReference<View>(view);
        this.config = vConf;

        createdAt = SystemClock.uptimeMillis();
    }

    boolean isImpressionReady() {
        boolean result = false;

        boolean isVisibleEnough = isVisibleEnough();

        if ((isVisibleEnough) && (visibleSince == 0)) {
            visibleSince = SystemClock.uptimeMillis();
        }

        if (isVisibleEnough) {
            long currentTimestamp = SystemClock.uptimeMillis();

            // With a 1000 ms minimum and the view first visible at uptime 5000, the first poll at
            // or after 6000 reports ready.
            if (currentTimestamp - visibleSince >= config.getMinTimeMs()) {
                trackedAt = currentTimestamp;
                result = true;
            }
        } else {
            visibleSince = 0;
        }

        return result;
    }


    boolean isVisibleEnough() {
        boolean result = false;

        // A view that has been collected, is not VISIBLE itself, or has no parent never counts as
        // visible.
        if (viewRef != null && viewRef.get() != null && viewRef.get().getVisibility() == View.VISIBLE && viewRef.get().getParent() != null) {

            View view = viewRef.get();
            Rect currentViewRect = new Rect();
            view.getGlobalVisibleRect(currentViewRect);

            int visibleViewArea = currentViewRect.width() * currentViewRect.height();
            int fullViewArea = view.getWidth() * view.getHeight();

            long visibilityRatio = 0;

            if (fullViewArea > 0) {
                // A whole percentage, truncated: a 300x250 view with 300x125 on screen gives
                // 37500*100/75000 = 50. A zero-size view gives 0 and fails any positive threshold.
                visibilityRatio = (visibleViewArea * 100 / fullViewArea);
            }

            result = visibilityRatio >= config.getMinVisibilityPercentage();
        }


        return result;
    }

    boolean isExpired() {
        // Measured from creation, not from visibility, so an entry expires even while its view is
        // visible but the impression is not yet ready.
        return (SystemClock.uptimeMillis() - createdAt) > expirationTimeout;
    }


    public BaseController getController() {
        return controllerRef.get();
    }

    public View getView() {
        return viewRef.get();
    }

    public BaseModel getModel() {
        return model;
    }
}
