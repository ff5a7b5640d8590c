/*
 * Robolectric tests that notifications sent on the notifications channel reach the system
 * NotificationManager, both from the activity's engine and from the background isolate. show sends
 * every argument the plugin reads and posts under the "reminders" channel id with the icon named
 * "circle".
 */
package com.brinevex.time.notifications

import android.app.Notification
import android.app.NotificationManager
import com.brinevex.time.MainActivity
import com.brinevex.time.widgets.services.AndroidWidgetService
import com.brinevex.time.widgets.services.DartApp
import com.brinevex.time.widgets.services.call
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NotificationsPluginTest {
    private val dart = DartApp().storeHandles()
    private val manager = dart.context.getSystemService(NotificationManager::class.java)

    private fun show(dartSide: BinaryMessenger, id: Int, channelName: String, channelAction: String) =
            MethodChannel(dartSide, "com.brinevex.time/notifications").call("show", mapOf("id" to id, "title" to "Title $id",
                    "body" to "Body $id", "channelId" to "reminders", "channelName" to channelName,
                    "channelAction" to channelAction, "icon" to "circle"))

    @Test
    fun showPostsInItsChannelAndCancelRemoves() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get().flutterEngine.dartExecutor.dartSide
        show(main, 1, "Reminders", "CreateIfNotExists")
        // CreateIfNotExists on an existing channel keeps its first name, so the channel is still
        // named Reminders at this point.
        show(main, 2, "Renamed", "CreateIfNotExists")
        val keptName = manager.getNotificationChannel("reminders").name
        // Update recreates the channel, this time with the new name.
        show(main, 3, "Renamed", "Update")
        val cancelled = MethodChannel(main, "com.brinevex.time/notifications").call("cancel", mapOf("id" to 1))

        assertEquals(listOf("Reminders", "Renamed"), listOf(keptName, manager.getNotificationChannel("reminders").name))
        assertEquals(null, cancelled)
        // Notification 1 was cancelled, so only 2 and 3 remain, both in the one channel.
        val posted = shadowOf(manager).allNotifications
        assertEquals(listOf("Title 2", "Title 3"), posted.map { it.extras.getString(Notification.EXTRA_TITLE) }.sorted())
        assertEquals(setOf("reminders"), posted.map { it.channelId }.toSet())
    }

    @Test
    fun theBackgroundIsolateShowsNotificationsToo() {
        // The service is created first, and the notification then goes through the isolate's
        // messenger instead of an activity's.
        Robolectric.buildService(AndroidWidgetService::class.java).create()

        assertEquals(null, show(dart.isolate!!, 4, "Reminders", "CreateIfNotExists"))
        assertEquals("Body 4", shadowOf(manager).getNotification(4).extras.getString(Notification.EXTRA_TEXT))
    }
}
