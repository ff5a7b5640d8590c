/*
 * Robolectric tests of MainActivity's Flutter engine. They check which method channels answer
 * after launch, what the activity sends the Dart side on the app channel for launch and new
 * intents, and which widgets refreshActivityWidget redraws. launch builds and sets up the
 * activity. It then registers a handler on the Dart end of the app channel that records each call
 * into received and replies null.
 */
package com.brinevex.time

import android.content.Context
import android.content.Intent
import android.os.Looper
import com.brinevex.time.widgets.services.DartApp
import com.brinevex.time.widgets.services.call
import io.flutter.plugin.common.JSONMethodCodec
import io.flutter.plugin.common.MethodChannel
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    private val dart = DartApp()
    /** What MainActivity sent to the Dart side on com.brinevex.time/app. */
    private val received = mutableListOf<Pair<String, Any?>>()

    private fun launch(intent: Intent = Intent(Intent.ACTION_MAIN)): ActivityController<MainActivity> {
        val controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        appChannel(controller).setMethodCallHandler { call, result ->
            received.add(call.method to call.arguments)
            result.success(null)
        }
        return controller
    }

    private fun appChannel(controller: ActivityController<MainActivity>) =
            MethodChannel(controller.get().flutterEngine.dartExecutor.dartSide, "com.brinevex.time/app")

    @Test
    fun launcherStartRegistersTheAppsChannels() {
        val dartSide = launch().get().flutterEngine.dartExecutor.dartSide
        // The start call passes three callback handles as JSON; initHandle comes from the test's
        // DartApp, and the other two are plain numbers.
        val handles = JSONObject(mapOf("initHandle" to dart.initHandle, "activitiesHandle" to 2, "activityProcessingHandle" to 3))

        assertEquals(true, MethodChannel(dartSide, "com.brinevex.time/app").call("initialize"))
        assertEquals(true, MethodChannel(dartSide, "com.brinevex.time/widgets", JSONMethodCodec.INSTANCE)
                .call("AndroidWidgetService.start", handles))
        // Cancelling an id with nothing posted still replies null.
        assertEquals(null, MethodChannel(dartSide, "com.brinevex.time/notifications").call("cancel", mapOf("id" to 1)))
    }

    @Test
    fun aRelaunchAfterBackStartsTheServiceOnTheNewEngine() {
        // The first activity is taken all the way to destroy before the second launch, so the
        // start call below reaches a fresh engine.
        launch().pause().stop().destroy()
        val widgets = MethodChannel(launch().get().flutterEngine.dartExecutor.dartSide, "com.brinevex.time/widgets", JSONMethodCodec.INSTANCE)

        assertEquals(true, widgets.call("AndroidWidgetService.start",
                JSONObject(mapOf("initHandle" to dart.initHandle, "activitiesHandle" to 77, "activityProcessingHandle" to 78))))
        // The handles end up in the widget plugin's own preferences file, and the two plain
        // numbers read back as Long.
        assertEquals(mapOf("callback_handle" to dart.initHandle, "callback_activities" to 77L, "callback_handle_activity" to 78L),
                dart.context.getSharedPreferences("com.brinevex.android_widget_plugin", Context.MODE_PRIVATE).all)
    }

    @Test
    fun initializeSendsTheLaunchExtrasUnlessLaunchedFromHistory() {
        // The third intent carries both extras but is flagged as launched from history, so only
        // the first two reach the Dart side, while initialize answers true all three times.
        val replies = listOf(
                Intent().putExtra("openActivityId", 7),
                Intent().putExtra("openPrime", true),
                Intent().putExtra("openActivityId", 7).putExtra("openPrime", true)
                        .addFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY)
        ).map { appChannel(launch(it)).call("initialize") }

        assertEquals(listOf(true, true, true), replies)
        assertEquals(listOf("openActivityId" to 7, "openPrime" to true), received)
    }

    @Test
    fun newIntentReachesTheDartSide() {
        val controller = launch()
        controller.newIntent(Intent().putExtra("openActivityId", 4))
        controller.newIntent(Intent().putExtra("openPrime", true))
        // An intent with neither extra sends nothing, so received keeps two entries.
        controller.newIntent(Intent())

        assertEquals(listOf("openActivityId" to 4, "openPrime" to true), received)
    }

    @Test
    fun refreshActivityWidgetRedrawsTheWidgetsOfOneOrEveryActivity() {
        dart.bindWidget(21, 1)
        dart.bindWidget(22, 2)
        dart.bindWidget(23, 1)
        val app = appChannel(launch())

        // The call replies null, and only widgets 21 and 23, the ones bound with activity 1, are
        // updated.
        assertEquals(null, app.call("refreshActivityWidget", mapOf("activityId" to 1)))
        assertEquals(listOf(21, 23), dart.lastWidgetUpdate())
        // An activityId of -1 updates every bound widget; the ids are sorted before they are
        // compared.
        app.call("refreshActivityWidget", mapOf("activityId" to -1))
        assertEquals(listOf(21, 22, 23), dart.lastWidgetUpdate().sorted())
        // Runs whatever is still queued on the main looper before the test ends.
        shadowOf(Looper.getMainLooper()).idle()
    }
}
