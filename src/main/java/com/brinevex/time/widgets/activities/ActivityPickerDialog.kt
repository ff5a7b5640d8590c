/*
 * Serves as a widget configuration screen: it reads the widget id from the launching intent, loads
 * active activities from the database off the main thread and lists them through ActivityAdapter.
 * Choosing one stores the widget-to-activity link in WidgetPreferences, refreshes the widgets,
 * returns RESULT_OK carrying the widget id and closes. An empty result or a load error swaps the
 * list for a message layout. The database opened in onCreate is closed in onDestroy.
 */
package com.brinevex.time.widgets.activities

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.database.sqlite.SQLiteDatabase
import android.os.Bundle
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.brinevex.time.R
import com.brinevex.time.data.db.AppDatabaseHelper
import com.brinevex.time.data.db.dao.ActivityDao
import com.brinevex.time.data.preferences.WidgetPreferences
import com.brinevex.time.utils.rx.SchedulerProvider
import com.brinevex.time.widgets.services.AndroidWidgetPlugin
import io.reactivex.disposables.Disposable

open class ActivityPickerDialog : Activity() {
    private lateinit var context: Context
    /**
     * Open so subclasses can change the text shown when there are no active activities.
     */
    protected open val emptyMessage: String
        get() = getString(R.string.no_activities)
    private lateinit var widgetPreferences: WidgetPreferences
    private val schedulerProvider = SchedulerProvider()
    /**
     * Stays INVALID_APPWIDGET_ID when the intent has no extras or no widget id extra; confirm
     * still saves and returns that value.
     */
    private var widgetId: Int = 0
    private lateinit var activityDao: ActivityDao
    private lateinit var database: SQLiteDatabase
    private lateinit var loading: Disposable

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        context = this
        database = AppDatabaseHelper.getDatabase(applicationContext)
        activityDao = ActivityDao()
        widgetPreferences = WidgetPreferences(applicationContext, Gson())
        widgetId = if (intent.extras != null) {
            intent.extras!!.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID)
        } else AppWidgetManager.INVALID_APPWIDGET_ID

        setContentView(R.layout.widget_configure_activity)
        // Null selections are ignored; a selected activity with a null id throws at the !! cast.
        val adapter = ActivityAdapter(context){ activity ->
            if (activity != null) confirm(activity.id!!)
        }
        val layoutManager = LinearLayoutManager(context)
        layoutManager.orientation = RecyclerView.VERTICAL
        val rvActivities: RecyclerView = findViewById(R.id.activity_list_view)
        rvActivities.isNestedScrollingEnabled = false
        rvActivities.layoutManager = layoutManager
        rvActivities.adapter = adapter

        // Loads on the io scheduler and binds on the ui scheduler. An error is printed and shown in
        // place of the list.
        loading = activityDao.getAllActive(database)
                .subscribeOn(schedulerProvider.io())
                .observeOn(schedulerProvider.ui())
                .subscribe({ activities ->
                    if (activities.isEmpty()) {
                        // Replacing the content view discards the list layout, so the adapter is
                        // no longer on screen.
                        setContentView(R.layout.widget_empty_activity)
                        findViewById<TextView>(R.id.message).setText(emptyMessage)
                    } else {
                        adapter.setItems(activities)
                    }
                }, {
                    it.printStackTrace()
                    setContentView(R.layout.widget_empty_activity)
                    findViewById<TextView>(R.id.message).setText(R.string.activities_not_loaded)
                })
    }

    /**
     * Drops the query's result and closes the database opened in onCreate, even if the query is
     * still running.
     */
    override fun onDestroy() {
        super.onDestroy()
        loading.dispose()
        database.close()
    }

    /**
     * The link is stored before updateWidgets is called with the same preferences object.
     */
    private fun confirm(activityId: Int) {
        widgetPreferences.addWidget(widgetId, activityId)
        AndroidWidgetPlugin.updateWidgets(context, widgetPreferences, activityId, false)
        val resultValue = Intent()
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)
        // The widget host expects RESULT_OK with EXTRA_APPWIDGET_ID from a configuration screen;
        // leaving without confirming keeps the default RESULT_CANCELED.
        setResult(Activity.RESULT_OK, resultValue)
        finish()
    }
}
