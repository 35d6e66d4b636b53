package com.belbelix.androidsdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.belbelix.androidsdk.logging.BelbelixLogger;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Shown while a click's URL is followed through its redirects. Each URL of the chain fires the
 * trackers that urlTrackers holds for it (a list or a single URL); the last one is opened in the
 * browser, the ad can be clicked again, and onFinish and onDone tell the host.
 */
class RedirectView extends FrameLayout {

    static final int maxHops = 10;

    RedirectView(final Context context, final ClickTracker clickTracker, String url,
                 final Map<String, ?> urlTrackers, final BaseModel adModel) {
        super(context);
        addView(new ProgressBar(context), new LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        final String provider = adModel != null ? adModel.getProvider() : null;
        new AsyncTask<String, Void, String>() {
            @Override
            protected String doInBackground(String... urls) {
                return follow(urls[0], urlTrackers, provider);
            }

            @Override
            protected void onPostExecute(String landingUrl) {
                if (adModel != null) {
                    clickTracker.getTriggerClicks().reset(adModel.getId());
                }
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(landingUrl));
                if (!(context instanceof Activity)) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                try {
                    context.startActivity(intent);
                } catch (Exception e) {
                    BelbelixLogger.log(BelbelixLogger.Levels.ERROR, "Could not open landing url", e, "url", landingUrl);
                }
                onFinish();
                onDone();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
    }

    /**
     * Returns the last URL of the chain: the first that is no http(s) redirect, or the one where
     * the chain stopped.
     */
    static String follow(String url, Map<String, ?> urlTrackers, String provider) {
        for (int hop = 0; hop < maxHops; hop++) {
            Object trackers = urlTrackers != null ? urlTrackers.get(url) : null;
            if (trackers instanceof List) {
                AdUtils.trackUrls((List<String>) trackers, provider, "redirect");
            } else if (trackers instanceof String) {
                AdUtils.trackUrls(Collections.singletonList((String) trackers), provider, "redirect");
            }
            if (!url.startsWith("http")) {
                break;
            }
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setInstanceFollowRedirects(false);
                int status = connection.getResponseCode();
                String location = connection.getHeaderField("Location");
                connection.disconnect();
                if (status < 300 || status >= 400 || location == null) {
                    break;
                }
                url = Uri.parse(location).isAbsolute() ? location : new URL(new URL(url), location).toString();
            } catch (Exception e) {
                BelbelixLogger.log(BelbelixLogger.Levels.WARN, "Could not follow redirect", e, "url", url);
                break;
            }
        }
        return url;
    }

    void onFinish() {
    }

    void onDone() {
    }
}
