/*
 * Schedules an exact, device-waking broadcast to WidgetReceiver with the widget-update action,
 * either at the time DateTimeUtil gives for the start of tomorrow or at a time the caller passes.
 * Both public methods build an identical PendingIntent (same component, action and request code
 * 0), so AlarmManager treats a new schedule as replacing any alarm still pending rather than
 * adding a second one. Both then go through schedule, which ignores times already in the past.
 */
package com.brinevex.time.widgets

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import com.brinevex.time.data.preferences.WidgetPreferences
import com.brinevex.time.receivers.WidgetReceiver
import com.brinevex.time.utils.DateTimeUtil

class WidgetScheduler(private val context: Context, private val widgetPrefs: WidgetPreferences) {

    private val manager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager

    fun scheduleStartDayWidgetUpdate() {
        val nextTimeMs = DateTimeUtil.getStartOfTomorrowWithOffset()

        // FLAG_IMMUTABLE exists only from API 23, so older versions get FLAG_UPDATE_CURRENT alone.
        val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        } else {
            PendingIntent.FLAG_UPDATE_CURRENT
        }

        val intent = Intent(context, WidgetReceiver::class.java)
        intent.action = WidgetReceiver.ACTION_UPDATE_WIDGETS_VALUE
        val pendingIntent = PendingIntent.getBroadcast(
                context,
                0,
                intent,
                flags
        )

        schedule(nextTimeMs, pendingIntent, AlarmManager.RTC_WAKEUP)
    }

    /**
     * The timestamp is wall-clock epoch milliseconds, because the alarm uses RTC_WAKEUP.
     */
    fun scheduleWidgetUpdateAtTime(timestamp: Long) {
        val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        } else {
            PendingIntent.FLAG_UPDATE_CURRENT
        }

        val intent = Intent(context, WidgetReceiver::class.java)
        intent.action = WidgetReceiver.ACTION_UPDATE_WIDGETS_VALUE
        val pendingIntent = PendingIntent.getBroadcast(
                context,
                0,
                intent,
                flags
        )


        schedule(timestamp, pendingIntent, AlarmManager.RTC_WAKEUP)
    }

    @Suppress("SameParameterValue")
    private fun schedule(timestampInMs: Long, intent: PendingIntent, alarmType: Int): Boolean {
        val now = System.currentTimeMillis()
        // A time earlier than now is dropped and false is returned; a time equal to now is still
        // scheduled.
        if (timestampInMs < now) return false

        // From API 23 setExactAndAllowWhileIdle lets the alarm fire even in Doze; earlier versions
        // fall back to setExact.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            manager.setExactAndAllowWhileIdle(alarmType, timestampInMs, intent)
        } else {
            manager.setExact(alarmType, timestampInMs, intent)
        }
        return true
    }

}
