/*
 * Tests AndroidWidgetService from two sides. From the Flutter side, it calls
 * "AndroidWidgetService.start" on the widgets channel of a real MainActivity engine. From the
 * widget side, it enqueues activity-list and processing work, whose futures complete when the
 * background isolate replies. DartApp registers the isolate entrypoint and answers the background
 * channel. Its initializeAtOnce flag lets a test hold back the "initialized" report, to see work
 * wait in the queue and to count isolate starts.
 */
package com.brinevex.time.widgets.services

import android.content.Context
import android.content.Intent
import android.os.Looper
import com.brinevex.time.MainActivity
import io.flutter.plugin.common.JSONMethodCodec
import io.flutter.plugin.common.MethodChannel
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AndroidWidgetServiceTest {
    private val dart = DartApp()

    /**
     * The identifier joins the method name and the activity id, so a null id gives
     * "activities-null"; actionType 2 comes back as the second number in DartApp.processed.
     */
    private fun work(methodName: String, callbackHandle: Long, activityId: Int? = null) = Intent()
            .putExtra("callbackHandle", callbackHandle)
            .putExtra("methodName", methodName)
            .putExtra("identifier", "$methodName-$activityId")
            .putExtra("activityId", activityId)
            .putExtra("actionType", 2)

    /**
     * Only initHandle is a registered callback; 2 and 3 are stored as given and must come back
     * unchanged.
     */
    private val handles = mapOf("initHandle" to dart.initHandle, "activitiesHandle" to 2L, "activityProcessingHandle" to 3L)

    private fun widgetsChannel(): MethodChannel {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // dartSide lets the test send messages as the Dart code would, so the service's handler on
        // the engine answers them.
        return MethodChannel(activity.flutterEngine.dartExecutor.dartSide, "com.brinevex.time/widgets", JSONMethodCodec.INSTANCE)
    }

    @Test
    fun startStoresTheHandlesAndRunsTheIsolate() {
        val reply = widgetsChannel().call("AndroidWidgetService.start", handles)
        // The looper is idled after the call so that the isolate started by start can run its
        // entrypoint and report.
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(true, reply)
        assertEquals(true, dart.initialized)
        assertEquals(true, AndroidWidgetService.isExecutorRunning())
        val stored = dart.context.getSharedPreferences("com.brinevex.android_widget_plugin", Context.MODE_PRIVATE).all
        // All three handles are expected under these keys, stored as Longs.
        assertEquals(mapOf("callback_handle" to dart.initHandle, "callback_activities" to 2L, "callback_handle_activity" to 3L), stored)
    }

    @Test
    fun startRunsTheIsolateAfterTheServiceRanWithoutHandles() {
        // The service is created first, while no handles are stored, so start itself must then run
        // the isolate.
        Robolectric.buildService(AndroidWidgetService::class.java).create()
        widgetsChannel().call("AndroidWidgetService.start", handles)
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(true, dart.initialized)
    }

    @Test
    fun aServiceStartingBeforeTheEngineExistsRunsNoSecondIsolate() {
        // With the report held back, the service created after start finds the isolate already
        // starting and must not run the entrypoint a second time.
        dart.initializeAtOnce = false
        widgetsChannel().call("AndroidWidgetService.start", handles)
        Robolectric.buildService(AndroidWidgetService::class.java).create()
        dart.reportInitialized()

        assertEquals(1, dart.isolateStarts)
        assertEquals(true, AndroidWidgetService.isExecutorRunning())
    }

    @Test
    fun startAnswersErrorsForAMissingHandleOrAnotherMethod() {
        val widgets = widgetsChannel()

        // The missing key makes reading activityProcessingHandle fail; its message comes back as
        // the error, and nothing is stored, not even the initHandle that was present.
        assertEquals("error: JSON error: No value for activityProcessingHandle",
                widgets.call("AndroidWidgetService.start", JSONObject(mapOf("initHandle" to 1, "activitiesHandle" to 2))))
        // Any other method name is answered with notImplemented.
        assertEquals("notImplemented", widgets.call("AndroidWidgetService.stop"))
        assertFalse(dart.context.getSharedPreferences("com.brinevex.android_widget_plugin", Context.MODE_PRIVATE).contains("callback_handle"))
    }

    @Test
    fun workBeforeTheIsolateIsInitializedWaitsInTheQueue() {
        dart.storeHandles().activity(5, kind = 3).activity(6, kind = 1, values = arrayOf("hasPrime" to true, "archivedAt" to 100))
        dart.initializeAtOnce = false
        // Both calls return futures at once; WorkRecordingJobScheduler keeps their intents, which
        // are then handled on the test thread before the isolate has reported.
        val activities = AndroidWidgetService.getActivityList(dart.context, work("activities", DartApp.ACTIVITIES_HANDLE))
        val processing = AndroidWidgetService.enqueueActivityProcessing(dart.context, work("addCount", DartApp.PROCESSING_HANDLE, 5))
        val service = Robolectric.buildService(AndroidWidgetService::class.java).create().get()
        WorkRecordingJobScheduler.queuedWork.forEach { service.onHandleWork(it) }

        // Neither future completes while the isolate has not reported "initialized".
        assertFalse(activities.isDone || processing.isDone)
        dart.reportInitialized()

        // Activities come back in reply order; a missing hasPrime parses as false and a missing
        // archivedAt as null.
        assertEquals(listOf(5, 6), activities.getNow(null).map { it.id })
        assertEquals(listOf(false, true), activities.getNow(null).map { it.hasPrime })
        assertEquals(listOf(null, 100), activities.getNow(null).map { it.archivedAt })
        // The processing future completes with the activity id, and DartApp records [5, 2] as one
        // call.
        assertEquals(5, processing.getNow(null))
        assertEquals(listOf(listOf(5, 2)), dart.processed)
    }

    @Test
    fun repliesCompleteTheWaitingWorkAndErrorsReleaseIt() {
        dart.storeHandles()
        val processing = AndroidWidgetService.enqueueActivityProcessing(dart.context, work("toggleTimer", DartApp.PROCESSING_HANDLE, 8))
        // 42 is no handle DartApp knows, so it answers with an error, and the future completes
        // exceptionally instead of waiting forever.
        val failing = AndroidWidgetService.getActivityList(dart.context, work("activities", 42L))
        dart.runQueuedWork()

        assertEquals(8, processing.getNow(null))
        assertTrue(failing.isCompletedExceptionally)
        assertEquals(listOf(listOf(8, 2)), dart.processed)
    }

    @Test
    fun workWithoutAStoredHandleIsDropped() {
        // No handles are stored when this work is handled, so it is dropped; storing handles later
        // and creating the service starts the isolate but does not run the dropped work again.
        val processing = AndroidWidgetService.enqueueActivityProcessing(dart.context, work("addCount", DartApp.PROCESSING_HANDLE, 5))
        dart.runQueuedWork()
        dart.storeHandles()
        Robolectric.buildService(AndroidWidgetService::class.java).create()

        assertEquals(true, dart.initialized)
        assertFalse(processing.isDone)
        assertEquals(emptyList<List<Int>>(), dart.processed)
    }
}
