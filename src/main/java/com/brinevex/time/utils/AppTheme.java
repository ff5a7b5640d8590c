/*
 * Resolves a color resource by name at runtime, choosing the dark_-prefixed variant when dark
 * theme is on.
 */
package com.brinevex.time.utils;

import android.content.Context;

import androidx.core.content.ContextCompat;

public class AppTheme {
    static String defaultTheme = "theme_black";

    public static int getThemeColorId(Context context, boolean isDarkThemeOn, String colorName){
        String themeColorName = isDarkThemeOn ? "dark_"+colorName : colorName;
        // In dark mode, "accent" looks up dark_accent; a name with no color resource yields id 0,
        // which getColor rejects.
        int id = context.getResources().getIdentifier(themeColorName, "color", context.getPackageName());
        return ContextCompat.getColor(context, id);
    }
}
