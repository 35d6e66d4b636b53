/*
 * Opens a screen that follows a click URL passed in the launching Intent, together with a map of
 * URL trackers and the ad model. With no URL it finishes at once. Otherwise it shows a
 * RedirectView built with the shared click tracker and closes itself when that view reports it is
 * done.
 */
package com.belbelix.androidsdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.belbelix.androidsdk.logging.BelbelixLogger;

import java.util.HashMap;

public class RedirectActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String url = "";
        HashMap<String, String> bundle = null;
        BaseModel adModel = null;
        try {
            Intent intent = getIntent();
            url = intent.getStringExtra("URL");
            // If reading any extra throws, the values read before it are kept and the later ones
            // stay at their initial values.
            bundle = (HashMap) intent.getSerializableExtra("urlTrackers");
            adModel = intent.getParcelableExtra("AdObject");
        } catch (Exception ignore) {
        }

        // isEmpty also covers a missing "URL" extra, which arrives as null.
        if (TextUtils.isEmpty(url)) {
            finish();
        } else {
            final RedirectView mainRedirectView = new RedirectView(this, BaseController.getClickTracker(),
                                                                   url, bundle, adModel) {
                @Override
                void onDone() {
                    // Everything is done, Close this activity.
                    RedirectActivity.this.finish();
                }
            };

            setContentView(mainRedirectView);
            BelbelixLogger.logInternal(true, BelbelixLogger.Levels.DEBUG, "Funnel|RedirectActivity onCreate", null, "url", url);
        }
    }
}
