/*
 * Flutter host activity that, as the engine is configured, registers the generated plugins, a new
 * notifications plugin and two plugins read from the application object.
 */
package com.brinevex.time

import com.brinevex.time.notifications.NotificationsPlugin
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugins.GeneratedPluginRegistrant

class MainActivity: FlutterActivity() {

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        // Throws ClassCastException unless the running Application is a TimecapApp.
        val app = application as TimecapApp
        GeneratedPluginRegistrant.registerWith(flutterEngine)
        flutterEngine.plugins.add(NotificationsPlugin())
        flutterEngine.plugins.add(app.appPlugin)
	flutterEngine.plugins.add(app.androidWidgetPlugin)
    }
}
