/*
 * Robolectric tests of the broadcasts that drive the widgets: taps processed on the Dart side,
 * each action's type, a failing Dart call, the start-of-day redraw and the alarms that
 * WidgetScheduler books. send delivers an intent to WidgetReceiver and idles the main looper so
 * the receiver has run before any check; dart.runQueuedWork then runs the queued work.
 */
package com.brinevex.time.receivers

import android.app.AlarmManager
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.ImageView
import com.brinevex.time.R
import com.brinevex.time.data.preferences.WidgetPreferences
import com.brinevex.time.utils.DateTimeUtil
import com.brinevex.time.widgets.ActivityWidgetProvider
import com.brinevex.time.widgets.WidgetScheduler
import com.brinevex.time.widgets.services.AndroidWidgetService
import com.brinevex.time.widgets.services.DartApp
import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WidgetReceiverTest {
    private val dart = DartApp().storeHandles()
    private val context = dart.context
    private val alarms = shadowOf(context.getSystemService(AlarmManager::class.java))

    private fun send(action: String?, activityId: Int = 1) {
        context.sendBroadcast(Intent(context, WidgetReceiver::class.java).setAction(action).putExtra("activityId", activityId))
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun aTapIsProcessedInDartThenTheActivitysWidgetsAreRedrawn() {
        // Two activities with hasPrime set, kind 2 (check) and kind 3 (count), each bound to its
        // own widget.
        dart.activity(1, kind = 2, values = arrayOf("hasPrime" to true)).activity(2, kind = 3, values = arrayOf("hasPrime" to true))
        dart.bindWidget(11, 1)
        dart.bindWidget(12, 2)
        context.sendBroadcast(Intent(context, ActivityWidgetProvider::class.java)
                .setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(11, 12)))
        dart.runQueuedWork()
        // The drawables are kept so the test can tell afterwards which widget was redrawn.
        val drawn = listOf(11, 12).map { dart.widgetView(it).findViewById<ImageView>(R.id.imageView)!!.drawable }

        dart.widgetView(11).findViewById<View>(R.id.button)!!.performClick()
        dart.runQueuedWork()

        // The tap on activity 1, of kind 2, is processed once as [1, 2], the checkmark type, and
        // only widget 11 is redrawn.
        assertEquals(listOf(listOf(1, 2)), dart.processed)
        assertEquals(listOf(11), dart.lastWidgetUpdate())
        assertNotSame(drawn[0], dart.widgetView(11).findViewById<ImageView>(R.id.imageView)!!.drawable)
        assertEquals(drawn[1], dart.widgetView(12).findViewById<ImageView>(R.id.imageView)!!.drawable)
    }

    @Test
    fun eachActionHasItsTypeAndLoadingIsDrawnWhileNoWorkerRuns() {
        dart.bindWidget(11, 1)
        send(WidgetReceiver.ACTION_ADD_COUNT)
        // Straight after the tap, before the queued work runs, the last broadcast asks for the
        // loading state.
        val loading = shadowOf(context).broadcastIntents.last().getBooleanExtra("isLoading", false)
        dart.runQueuedWork()
        send(WidgetReceiver.ACTION_TOGGLE_TIMER, 2)
        // A broadcast with no action is not processed, so activity 3 never appears below.
        send(null, 3)
        send(WidgetReceiver.ACTION_TOGGLE_CHECKMARK, 4)
        dart.runQueuedWork()

        assertEquals(true, loading)
        // Each pair is an activity id and its action's type: add count is 1, toggle timer 3 and
        // toggle checkmark 2.
        assertEquals(listOf(listOf(1, 1), listOf(2, 3), listOf(4, 2)), dart.processed)
    }

    @Test
    fun aTapThatDartFailsLeavesNoWidgetLoading() {
        dart.activity(1, kind = 2, values = arrayOf("hasPrime" to true))
        dart.bindWidget(11, 1)
        // 42 is stored as the processing callback in place of the real one, so the Dart side fails
        // the tap.
        AndroidWidgetService.setCallbackActivityProcessing(context, 42L)
        send(WidgetReceiver.ACTION_ADD_COUNT)
        dart.runQueuedWork()

        // After the failure the widget is drawn with its image again and not left loading.
        assertNotNull(dart.widgetView(11).findViewById<ImageView>(R.id.imageView))
    }

    @Test
    fun dayStartRedrawsEveryWidgetAndBooksTheNextOne() {
        dart.bindWidget(11, 1)
        dart.bindWidget(12, 2)
        send(WidgetReceiver.ACTION_UPDATE_WIDGETS_VALUE)

        assertEquals(listOf(11, 12), dart.lastWidgetUpdate().sorted())
        val alarm = alarms.scheduledAlarms.single()
        // The one alarm is set for the start of tomorrow and fires the same action again.
        assertEquals(DateTimeUtil.getStartOfTomorrowWithOffset(), alarm.triggerAtMs)
        assertEquals(WidgetReceiver.ACTION_UPDATE_WIDGETS_VALUE, shadowOf(alarm.operation).savedIntent.action)
    }

    @Test
    fun theSchedulerBooksOneAlarmAndNothingInThePast() {
        val scheduler = WidgetScheduler(context, WidgetPreferences(context, Gson()))
        // A time already in the past books no alarm.
        scheduler.scheduleWidgetUpdateAtTime(System.currentTimeMillis() - 1_000)
        assertNull(alarms.peekNextScheduledAlarm())

        scheduler.scheduleWidgetUpdateAtTime(System.currentTimeMillis() + 60_000)
        scheduler.scheduleStartDayWidgetUpdate()
        // The start-of-day booking replaces the one-minute alarm, which leaves one alarm.
        assertEquals(listOf(DateTimeUtil.getStartOfTomorrowWithOffset()), alarms.scheduledAlarms.map { it.triggerAtMs })
    }
}
