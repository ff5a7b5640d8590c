package com.brinevex.time.widgets.services;

import android.content.Context;

/**
 * The application context for the background isolate, which no component hands a context.
 */
public class ContextHolder {
    /**
     * Null until TimecapApp.onCreate sets it; static, so it lasts as long as the process.
     */
    private static Context applicationContext;

    public static Context getApplicationContext() {
        return applicationContext;
    }

    public static void setApplicationContext(Context context) {
        applicationContext = context;
    }
}
