/*
 * Loads the Trakt preference screen from its XML resource and wires its sign-out entry. A tap
 * clears the stored sign-in flag, tokens and profile fields, blanks the tokens on the shared Trakt
 * client, posts USER_LOGGED_OUT on the event bus and closes the screen.
 */
package com.mitavex.freeiptv.activities;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import com.mitavex.freeiptv.App;
import com.mitavex.freeiptv.R;

import org.greenrobot.eventbus.EventBus;

/**
 * Trakt's settings: the preference keys the app reads for Trakt (res/xml/trakt_preferences.xml),
 * and signing out (TRAKT_TV_EVENT.USER_LOGGED_OUT).
 */
public class TraktTvSettingsActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.trakt_preferences);
        findPreference("trakt_sign_out").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // The flag is set false and the tokens, user name and avatar are removed in one
                // edit. apply updates the in-memory preferences at once and writes to disk in the
                // background, so subscribers of the event posted below already read the signed-out
                // state.
                App.getInstance().prefs.edit().putBoolean("trakt_user_logged_in", false).remove("trakt_access_token")
                        .remove("trakt_refresh_token").remove("trakt_user_name").remove("trakt_avatar").apply();
                App.getInstance().trakt.accessToken("").refreshToken("");
                EventBus.getDefault().post(App.TRAKT_TV_EVENT.USER_LOGGED_OUT);
                finish();
                return true;
            }
        });
    }
}
