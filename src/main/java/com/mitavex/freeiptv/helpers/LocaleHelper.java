/*
 * Switches the app's language at run time. setLocale makes a language code the JVM default locale
 * and writes it into the given context's resource configuration, so resources loaded afterwards
 * through that context come out in that language.
 */
package com.mitavex.freeiptv.helpers;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

/**
 * Switches the app's language.
 */
public class LocaleHelper {

    public static void setLocale(Context context, String language) {
        Locale locale = new Locale(language);
        Locale.setDefault(locale);
        Resources resources = context.getResources();
        Configuration configuration = resources.getConfiguration();
        configuration.setLocale(locale);
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }
}
