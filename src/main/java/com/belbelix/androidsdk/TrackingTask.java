/*
 * Sends a GET to each tracking URL in turn on one background thread and reads only the response
 * status. A URL is retried at once, without delay, on a server error or an exception, and the loop
 * then moves to the next URL.
 */
package com.belbelix.androidsdk;

import com.belbelix.androidsdk.logging.BelbelixLogger;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Fires tracking URLs with GET, each until the server takes it or the trackerReqRetries retries
 * are used up.
 */
class TrackingTask implements Runnable {

    final List<String> urls;
    final String provider;
    final String event;

    TrackingTask(List<String> urls, String provider, String event) {
        // A copy, since the caller's list may change while this runs.
        this.urls = new ArrayList<>(urls);
        this.provider = provider;
        this.event = event;
    }

    @Override
    public void run() {
        // The number of extra attempts: with 2, a URL gets at most 3 requests.
        int retries = DynamicConfiguration.getIntegerOrDefault("general", DynamicConfiguration.Settings.trackerReqRetries);
        // When unset, the connection keeps the platform's default timeouts.
        Integer timeout = DynamicConfiguration.getInteger("general", DynamicConfiguration.Settings.trackerReqTimeout);
        for (String url : urls) {
            for (int attempt = 0; attempt <= retries; attempt++) {
                try {
                    // Trimmed so stray whitespace in the ad data does not break the URL.
                    HttpURLConnection connection = (HttpURLConnection) new URL(url.trim()).openConnection();
                    if (timeout != null) {
                        connection.setConnectTimeout(timeout);
                        connection.setReadTimeout(timeout);
                    }
                    int status = connection.getResponseCode();
                    connection.disconnect();
                    // Any status below 500, 4xx included, counts as delivered; only 5xx responses
                    // and exceptions lead to another attempt.
                    if (status < 500) {
                        break;
                    }
                } catch (Exception e) {
                    // Each failed attempt is logged on its own, so a URL can log retries + 1
                    // times.
                    BelbelixLogger.log(BelbelixLogger.Levels.WARN, "Could not fire tracker", e,
                            "url", url, "event", event, "provider", provider);
                }
            }
        }
    }
}
