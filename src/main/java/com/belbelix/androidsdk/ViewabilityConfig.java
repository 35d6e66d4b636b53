package com.belbelix.androidsdk;

/**
 * @hide
 */
public class ViewabilityConfig {
    /**
     * Minimum time to hold the required level of visibility.
     */
    private long minTimeMs = 1000;

    /**
     * Minimum view visibility for viewability detection.
     */
    private long minVisibilityPercentage = 100;

    /**
     * Replaces the defaults of 1000 and 100. Values are not range-checked, so a percentage outside
     * 0 to 100 is kept.
     */
    public ViewabilityConfig(long minVisibilityPercentage, long minTimeMs) {
        this.minVisibilityPercentage = minVisibilityPercentage;
        this.minTimeMs = minTimeMs;
    }

    public long getMinTimeMs() {
        return minTimeMs;
    }

    public long getMinVisibilityPercentage() {
        return minVisibilityPercentage;
    }

    @Override
    public String toString() {
        return "MinTime: " +  minTimeMs + ", " +
                "MinVisibilityPercentage: " +  minVisibilityPercentage;
    }
}
