package com.mitavex.freeiptv.activities;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.mitavex.freeiptv.R;

/**
 * The live TV settings (res/xml/preferences_tv.xml): the keys that the channel lists and the live
 * player read.
 */
public class SettingsActivityTV extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences_tv);
    }
}
