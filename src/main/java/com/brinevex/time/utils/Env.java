/*
 * Context and resource helpers: a context forced to one language, plus dp and dimension lookups
 * that return pixels as Float. The injectable constructor lets Dagger create Env, although the
 * helpers are static.
 */
package com.brinevex.time.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.util.TypedValue;

import java.util.Locale;

import javax.inject.Inject;

public class Env {

    @Inject
    Env() {
    }

    public static Context getLangContext(String languageCode, Context context) {
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        // The country is the upper-cased language code, so "de" gives de_DE; setDefault also
        // changes the default locale for the whole process.
        Locale locale = new Locale(languageCode, languageCode.toUpperCase());
        Locale.setDefault(locale);
        // Layout direction follows the locale, so right-to-left languages flip layouts.
        configuration.setLayoutDirection(locale);
        configuration.setLocale(locale);
        return context.createConfigurationContext(configuration);
    }

    public static Float dpToPixels(Context context, int dp){
        // Scales by display density; 8 dp at density 2.0 is 16.0 pixels.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                dp, context.getResources().getDisplayMetrics());
    }

    public static Float getDimension(Context context, int dimension){
        return context.getResources().getDimension(dimension);
    }
}
