package com.brinevex.time

import android.app.Application
import com.brinevex.time.utils.AppPlugin
import com.brinevex.time.widgets.services.AndroidWidgetPlugin
import com.brinevex.time.widgets.services.ContextHolder

/**
 * Owns the one app plugin and widget plugin that MainActivity adds to the engine.
 */
class TimecapApp : Application() {
    /**
     * Held by the Application, so a relaunched MainActivity adds these same two instances to its
     * new engine.
     */
    val appPlugin = AppPlugin()
    val androidWidgetPlugin = AndroidWidgetPlugin()

    override fun onCreate() {
        super.onCreate()
        // The background isolate that "AndroidWidgetService.start" launches reads the context here.
        ContextHolder.setApplicationContext(this)
    }
}
