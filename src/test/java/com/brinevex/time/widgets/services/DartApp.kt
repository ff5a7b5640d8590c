package com.brinevex.time.widgets.services

import android.app.Application
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.os.Looper
import android.view.View
import com.brinevex.time.data.preferences.WidgetPreferences
import com.brinevex.time.widgets.ActivityWidgetProvider
import com.brinevex.time.widgets.UIUpdater
import com.google.gson.Gson
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.JSONMethodCodec
import io.flutter.plugin.common.MethodChannel
import io.flutter.view.FlutterCallbackInformation
import org.json.JSONArray
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

/**
 * Plays the Dart app in the tests (its background isolate, which answers the "activities" and the
 * processing callbacks, and the preferences it writes) and the home screen (widgets bound to
 * activities). Starts each test with the app's static state as a new process has it.
 */
class DartApp {
    val context: Application = RuntimeEnvironment.getApplication()
    val widgetManager: AppWidgetManager = AppWidgetManager.getInstance(context)
    /** The reply of the "activities" callback. */
    val activities = mutableListOf<Map<String, Any?>>()
    /** [activityId, actionType] of each call of the processing callback. */
    val processed = mutableListOf<List<Int>>()
    /** The isolate's messenger, once its entrypoint ran. */
    var isolate: BinaryMessenger? = null
    /** How many isolates ran the entrypoint. */
    var isolateStarts = 0
    /** The reply to "AndroidWidgetService.initialized", once reported. */
    var initialized: Any? = null
    /** False: the isolate reports "initialized" only at reportInitialized, as a slow start does. */
    var initializeAtOnce = true
    /**
     * Set when the entrypoint runs. reportInitialized before that throws.
     */
    private lateinit var backgroundChannel: MethodChannel

    /**
     * Runs when an isolate starts the entrypoint, with that isolate's messenger.
     */
    val initHandle = FlutterCallbackInformation.registerCallback { messenger ->
        isolate = messenger
        isolateStarts++
        backgroundChannel = MethodChannel(messenger, "com.brinevex.time/widgets_background", JSONMethodCodec.INSTANCE)
        backgroundChannel.setMethodCallHandler { call, result ->
            val args = call.arguments as JSONArray
            // Item 0 is the callback handle. For processing, items 1 and 2 are activityId and
            // actionType.
            when (args.getLong(0)) {
                ACTIVITIES_HANDLE -> result.success(activities)
                PROCESSING_HANDLE -> {
                    processed.add(listOf(args.getInt(1), args.getInt(2)))
                    result.success(null)
                }
                else -> result.error("error", "no callback", null)
            }
        }
        // A slow start answers later, through reportInitialized.
        if (initializeAtOnce) reportInitialized()
    }

    fun reportInitialized() {
        initialized = backgroundChannel.call("AndroidWidgetService.initialized")
    }

    init {
        // Static state outlives a test in the same JVM, so it is reset as a new process would have
        // it.
        ReflectionHelpers.setStaticField(AndroidWidgetService::class.java, "flutterBackgroundExecutor", null)
        WorkRecordingJobScheduler.queuedWork.clear()
        UIUpdater.runnables.clear()
        ActivityWidgetProvider.uiUpdater.stopUpdates()
        ActivityWidgetProvider.activities = null
    }

    /** The handles that an earlier "AndroidWidgetService.start" stored. */
    fun storeHandles(): DartApp {
        AndroidWidgetService.setCallbackDispatcher(context, initHandle)
        AndroidWidgetService.setCallbackActivities(context, ACTIVITIES_HANDLE)
        AndroidWidgetService.setCallbackActivityProcessing(context, PROCESSING_HANDLE)
        return this
    }

    /** An activity of the "activities" reply; kind 1 timer, 2 check, 3 count; type 1 goal, 2 limit, 4 progress. */
    fun activity(id: Int, kind: Int, type: Int = 1, vararg values: Pair<String, Any?>): DartApp {
        // values come after the defaults, so a pair with the same key replaces the default.
        activities.add(mapOf("id" to id, "title" to "Activity $id", "kind" to kind, "type" to type, "count" to 1,
                "color" to "theme_blue", "activityEnabled" to true, *values))
        return this
    }

    /** Writes as Flutter's shared_preferences does: "flutter." keys, Dart ints as Long. */
    fun flutterPreferences(vararg values: Pair<String, Any>) {
        val editor = context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE).edit()
        for ((key, value) in values) {
            // Longs keep their type. Anything else is stored as its string, for example a JSON
            // array.
            if (value is Long) editor.putLong("flutter.$key", value) else editor.putString("flutter.$key", value.toString())
        }
        // commit writes at once, so a provider reading next sees the values.
        editor.commit()
    }

    /** A widget that the home screen placed and, given an activity, the configuration screen bound. */
    fun bindWidget(widgetId: Int, activityId: Int? = null) {
        // Binding in the shadow lets getViewFor find the widget's views.
        shadowOf(widgetManager).bindAppWidgetId(widgetId, ComponentName(context, ActivityWidgetProvider::class.java))
        if (activityId != null) WidgetPreferences(context, Gson()).addWidget(widgetId, activityId)
    }

    fun widgetView(widgetId: Int): View = shadowOf(widgetManager).getViewFor(widgetId)

    /** The widget ids of the last update broadcast to ActivityWidgetProvider. */
    fun lastWidgetUpdate(): List<Int> = shadowOf(context).broadcastIntents
            .last { it.action == AppWidgetManager.ACTION_APPWIDGET_UPDATE }
            .getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS)!!.toList()

    /**
     * Delivers what is posted to the main looper, then runs the work enqueued to AndroidWidgetService
     * as JobIntentService does, each on a worker thread while the main looper runs, and waits for the
     * threads that the replies start.
     */
    fun runQueuedWork() {
        // Threads that existed before, so only those started here are waited for.
        val before = Thread.getAllStackTraces().keys
        val mainLooper = shadowOf(Looper.getMainLooper())
        // Lets the broadcast's receiver run and enqueue its work first.
        mainLooper.idle()
        val service = Robolectric.buildService(AndroidWidgetService::class.java).create().get()
        while (WorkRecordingJobScheduler.queuedWork.isNotEmpty()) {
            // Work enqueued while this runs is also handled, in order.
            val intent = WorkRecordingJobScheduler.queuedWork.removeAt(0)
            val worker = Thread { service.onHandleWork(intent) }
            worker.start()
            var waits = 0
            // The worker waits for a reply that is delivered on the main looper, so the looper is
            // run between joins. That allows at most 1000 × 10 ms, about 10 seconds.
            while (worker.isAlive && waits++ < 1000) {
                mainLooper.idle()
                worker.join(10)
            }
            check(!worker.isAlive) { "the work got no reply" }
            mainLooper.idle()
        }
        // Threads that replies start have default "Thread-" names. Each is given up to 10 seconds.
        Thread.getAllStackTraces().keys.filter { it !in before && it.name.startsWith("Thread-") }.forEach { it.join(10_000) }
        mainLooper.idle()
    }

    companion object {
        /**
         * The only handles the fake isolate answers. Any other gets an error.
         */
        const val ACTIVITIES_HANDLE = 1_000_001L
        const val PROCESSING_HANDLE = 1_000_002L
    }
}

/** Calls a method as the Dart app does; gives the reply's value, "error: <message>" or "notImplemented". */
fun MethodChannel.call(method: String, arguments: Any? = null): Any? {
    // Only a reply given during invokeMethod is seen. Otherwise "no reply" is returned.
    var reply: Any? = "no reply"
    invokeMethod(method, arguments, object : MethodChannel.Result {
        override fun success(result: Any?) { reply = result }
        override fun error(errorCode: String?, errorMessage: String?, errorDetails: Any?) { reply = "error: $errorMessage" }
        override fun notImplemented() { reply = "notImplemented" }
    })
    return reply
}
