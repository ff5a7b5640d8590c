/*
 * Opens ActivityPickerDialog as the configure screen for a widget id, over rows written straight
 * into the app database. The tests check which activities it lists, in what order and colour, and
 * what picking one does: it stores the binding, broadcasts an update for that widget, and finishes
 * with RESULT_OK and the id. With no listable activity it shows a message and does not return
 * RESULT_OK.
 */
package com.brinevex.time.widgets.activities

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.ContentValues
import android.content.Intent
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.brinevex.time.R
import com.brinevex.time.data.db.AppDatabaseHelper
import com.brinevex.time.data.preferences.WidgetPreferences
import com.brinevex.time.widgets.services.DartApp
import com.google.gson.Gson
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.Schedulers
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ActivityPickerDialogTest {
    private val dart = DartApp()
    private val context = dart.context

    init {
        // Replacing the io scheduler with trampoline runs io work on the calling thread, so the
        // rows exist as soon as setup() returns.
        RxJavaPlugins.setIoSchedulerHandler { Schedulers.trampoline() }
    }

    @After
    fun resetSchedulers() = RxJavaPlugins.reset()

    /** A row that the Dart app wrote to its database. */
    private fun activity(id: Int, title: String, color: String, orderIndex: Int, status: String = "published", archivedAt: Int? = null) {
        // Each helper call opens the database, inserts one row and closes it again.
        val database = AppDatabaseHelper.getDatabase(context)
        database.insert("activities", null, ContentValues().apply {
            put("id", id); put("title", title); put("color", color); put("order_index", orderIndex); put("status", status)
            put("archived_at", archivedAt)
        })
        database.close()
    }

    /**
     * setup() takes the picker through create, start and resume, so its views and list are laid
     * out before the test reads them.
     */
    private fun open(widgetId: Int) = Robolectric.buildActivity(ActivityPickerDialog::class.java,
            Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)).setup()

    @Test
    fun pickingAnActiveActivityBindsTheWidget() {
        // Only published, unarchived rows are expected, ordered by order_index: Run (1) comes
        // before Read (2), and the deleted and archived rows are left out.
        activity(1, "Read", "theme_blue", 2)
        activity(2, "Run", "theme_cambridge", 1)
        activity(3, "Deleted", "theme_blue", 0, status = "deleted")
        activity(4, "Archived", "theme_blue", 0, archivedAt = 100)
        dart.bindWidget(31)
        val picker = open(31).get()
        val list = picker.findViewById<RecyclerView>(R.id.activity_list_view)!!
        // findViewHolderForAdapterPosition gives null for a row that was not laid out, and the !!
        // then fails the test.
        val rows = (0 until list.adapter!!.itemCount).map { list.findViewHolderForAdapterPosition(it)!!.itemView }

        assertEquals(listOf("Run", "Read"), rows.map { it.findViewById<TextView>(R.id.activity_name)!!.text.toString() })
        // Each circle is expected to be tinted with the activity's colour through a MULTIPLY
        // filter, in the same row order as the names.
        assertEquals(listOf(R.color.theme_cambridge, R.color.theme_blue).map {
            PorterDuffColorFilter(ContextCompat.getColor(context, it), PorterDuff.Mode.MULTIPLY)
        }, rows.map { it.findViewById<ImageView>(R.id.circle_view)!!.colorFilter })

        // rows[1] is "Read", so picking it binds widget 31 to activity 1.
        rows[1].findViewById<android.view.View>(R.id.item_container)!!.performClick()
        assertEquals(1, WidgetPreferences(context, Gson()).getActivityIdFromWidgetId(31))
        // The picker must broadcast an update whose id list is just the configured widget.
        assertEquals(listOf(31), dart.lastWidgetUpdate())
        assertEquals(Activity.RESULT_OK, shadowOf(picker).resultCode)
        assertEquals(31, shadowOf(picker).resultIntent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0))
        assertEquals(true, picker.isFinishing)
    }

    @Test
    fun withNoActiveActivityItShowsTheMessage() {
        activity(3, "Deleted", "theme_blue", 0, status = "deleted")
        val picker = open(31).get()

        assertEquals(context.getString(R.string.no_activities), picker.findViewById<TextView>(R.id.message)!!.text)
        // The picker must not report RESULT_OK when there is nothing to pick.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(picker).resultCode)
    }
}
