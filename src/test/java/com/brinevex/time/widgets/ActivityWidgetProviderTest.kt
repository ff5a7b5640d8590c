/*
 * Sends real broadcasts to ActivityWidgetProvider under Robolectric, with DartApp playing the Dart
 * isolate and the home screen. Each test binds widget ids to activities and sends an update,
 * options-changed or deleted intent. It then lets DartApp run the service work the provider
 * enqueued. Last, it reads what the shadow AppWidgetManager shows: the tile's status icon, an
 * error label or the loading layout, plus the scheduled alarms and the stored bindings.
 */
package com.brinevex.time.widgets

import android.app.AlarmManager
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.os.Looper
import android.widget.ImageView
import android.widget.TextView
import com.brinevex.time.R
import com.brinevex.time.data.preferences.WidgetPreferences
import com.brinevex.time.utils.DateTimeUtil
import com.brinevex.time.widgets.services.AndroidWidgetService
import com.brinevex.time.widgets.services.DartApp
import com.google.gson.Gson
import org.joda.time.DateTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ActivityWidgetProviderTest {
    /**
     * The callback handles are stored before any broadcast, so the enqueued work finds a
     * dispatcher and an activities callback; a test can overwrite one later, as the failing-list
     * test does with 42.
     */
    private val dart = DartApp().storeHandles()
    private val context = dart.context

    /**
     * Puts both the id array and its first id into the intent, so one helper serves actions that
     * read either; it needs at least one id. runQueuedWork then runs the enqueued work, so the
     * views are drawn before the helper returns.
     */
    private fun broadcast(action: String, vararg widgetIds: Int, isLoading: Boolean = false) {
        context.sendBroadcast(Intent(context, ActivityWidgetProvider::class.java).setAction(action)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, widgetIds)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetIds[0])
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_OPTIONS, Bundle())
                .putExtra("isLoading", isLoading))
        dart.runQueuedWork()
    }

    /**
     * The !! and the cast fail the test when the widget shows a label or the loading layout
     * instead of a tile bitmap.
     */
    private fun tile(widgetId: Int) = (dart.widgetView(widgetId).findViewById<ImageView>(R.id.imageView)!!.drawable as BitmapDrawable).bitmap

    /** The status icon drawn in the widget's tile, its error text, or "loading". */
    private fun shown(widgetId: Int): String {
        val view = dart.widgetView(widgetId)
        // A label view means the error layout was drawn, and its text is returned before any image
        // is looked at.
        view.findViewById<TextView>(R.id.label)?.let { return it.text.toString() }
        if (view.findViewById<ImageView>(R.id.imageView) == null) return "loading"
        // The shadow bitmap's description names the resources drawn into it; the part after
        // "mipmap/" is the status icon, and "no icon" when no mipmap was drawn.
        return shadowOf(tile(widgetId)).description.substringAfter("mipmap/", "no icon").trim()
    }

    @Test
    fun updateDrawsEachWidgetsActivityOrItsError() {
        // Activity 1 is a check with one done this period, 2 is a count without prime, and 3 is a
        // timer with prime; widget 14 is bound to 99, which the reply lacks.
        dart.activity(1, kind = 2, values = arrayOf("hasPrime" to true, "amountThisPeriod" to 1))
                .activity(2, kind = 3)
                .activity(3, kind = 1, values = arrayOf("hasPrime" to true, "durationHr" to 1))
        dart.bindWidget(11, 1)
        dart.bindWidget(12, 2)
        dart.bindWidget(13, 3)
        dart.bindWidget(14, 99)
        // The test expects a theme value of 3 in Flutter's preferences to turn isDarkMode on, as
        // asserted below.
        dart.flutterPreferences("theme" to 3L)
        broadcast(AppWidgetManager.ACTION_APPWIDGET_UPDATE, 11, 12, 13, 14)

        // The check that reached its goal shows success_circle, the count without prime shows
        // status_locked, the timer shows no status icon, and the unbound activity shows its error
        // text.
        assertEquals(listOf("success_circle", "status_locked", "no icon", "Activity not found"), (11..14).map { shown(it) })
        assertEquals(listOf(144, true), listOf(tile(11).width, ActivityWidgetProvider.isDarkMode))
        // One update schedules exactly one alarm, at the start of tomorrow with the offset.
        val alarms = shadowOf(context.getSystemService(AlarmManager::class.java)).scheduledAlarms
        assertEquals(listOf(DateTimeUtil.getStartOfTomorrowWithOffset()), alarms.map { it.triggerAtMs })
    }

    @Test
    fun loadingIsDrawnOnceThenAnOptionsChangeDrawsTheActivity() {
        dart.activity(1, kind = 2, values = arrayOf("archivedAt" to 5, "hasPrime" to true))
        dart.bindWidget(11, 1)
        broadcast(AppWidgetManager.ACTION_APPWIDGET_UPDATE, 11, isLoading = true)
        // With isLoading set, the tile has no imageView, so "loading" is shown even though the
        // activity is in the reply.
        assertEquals("loading", shown(11))

        // An options change without isLoading draws the activity again, and it now shows the
        // archived icon.
        broadcast(AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED, 11)
        assertEquals("status_archived", shown(11))
    }

    @Test
    fun aMissingActivityOrAFailedListDrawsTheError() {
        dart.activity(1, kind = 2)
        dart.bindWidget(11, 99)
        dart.bindWidget(12, 1)
        dart.bindWidget(13, 1)
        // Widget 11 is bound to 99, which the reply lacks, so it shows "Activity not found"
        // instead of the generic error.
        broadcast(AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED, 11)
        // DartApp answers any handle it does not know with an error, so from here on the activity
        // list fails. Widgets 12 and 13 then show widget_error, both after an options change and
        // after an update.
        AndroidWidgetService.setCallbackActivities(context, 42L)
        broadcast(AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED, 12)
        broadcast(AppWidgetManager.ACTION_APPWIDGET_UPDATE, 13)

        val error = context.getString(R.string.widget_error)
        assertEquals(listOf("Activity not found", error, error), (11..13).map { shown(it) })
    }

    @Test
    fun aRunningTimerIsRedrawnEverySecond() {
        dart.activity(3, kind = 1, values = arrayOf("hasPrime" to true, "durationHr" to 1))
        // Activity states are stored as a JSON string under a "flutter." key; startedAt is now, so
        // timer 3 is running when drawn.
        dart.flutterPreferences("activity_states" to """[{"activityId": 3, "isRunning": true, "startedAt": ${DateTime.now().millis}}]""")
        dart.bindWidget(11, 3)
        broadcast(AppWidgetManager.ACTION_APPWIDGET_UPDATE, 11)
        val drawn = tile(11)

        // idleFor moves the main looper clock one second ahead and runs what was posted for that
        // time, which redraws the tile.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        val redrawn = tile(11)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

        // assertNotSame compares identity, so it proves that a new bitmap was drawn each second,
        // not that the shown time changed.
        assertNotSame(drawn, redrawn)
        assertNotSame(redrawn, tile(11))
    }

    @Test
    fun deletingAWidgetRemovesItsBinding() {
        dart.activity(1, kind = 2).activity(2, kind = 3)
        dart.bindWidget(11, 1)
        dart.bindWidget(12, 2)
        // The deleted broadcast carries only the single widget id.
        context.sendBroadcast(Intent(context, ActivityWidgetProvider::class.java)
                .setAction(AppWidgetManager.ACTION_APPWIDGET_DELETED).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 11))
        dart.runQueuedWork()

        val preferences = WidgetPreferences(context, Gson())
        // An unbound widget reads as -1, and widget 12 keeps its binding to activity 2.
        assertEquals(listOf(-1, 2), listOf(11, 12).map { preferences.getActivityIdFromWidgetId(it) })
    }
}
