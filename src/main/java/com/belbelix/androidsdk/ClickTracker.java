package com.belbelix.androidsdk;

/**
 * Click counts per ad id: every click the controller handles, and the clicks since the ad's
 * redirect last loaded (RedirectView resets those).
 */
class ClickTracker {
    private final CounterMap globalClicks = new CounterMap();
    private final CounterMap triggerClicks = new CounterMap();

    CounterMap getGlobalClicks() {
        return globalClicks;
    }

    CounterMap getTriggerClicks() {
        return triggerClicks;
    }
}
