/*
 * Draws home-screen widgets that each show one activity with its state and streak value, redrawing
 * them while an activity runs. Every callback first calls updateDependencies, which reloads
 * preferences, states and the dark-mode flag and asks AndroidWidgetService for the activity list.
 * Only after that future completes is the widget's activity looked up and built into an
 * ActivityWidget, whose landscape and portrait views are pushed to the AppWidgetManager. The
 * companion state (activities, states, isDarkMode, uiUpdater) is shared by every instance of this
 * provider in the process. A loading extra on the incoming broadcast makes the next update or
 * options change draw the loading layout instead, and failures draw the error layout.
 */
package com.brinevex.time.widgets

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.os.Looper
import android.widget.RemoteViews

import com.google.gson.Gson
import com.brinevex.time.R
import com.brinevex.time.data.db.models.Activity
import com.brinevex.time.data.exceptions.ActivityNotFoundException
import com.brinevex.time.data.poko.ActivityState
import com.brinevex.time.data.preferences.AuthPreferences
import com.brinevex.time.data.preferences.WidgetPreferences
import com.brinevex.time.widgets.services.AndroidWidgetService
import com.brinevex.time.widgets.services.FlutterBackgroundExecutor

import java.util.UUID

import java9.util.concurrent.CompletableFuture

import timber.log.Timber

class ActivityWidgetProvider : AppWidgetProvider() {
    /**
     * These three stay null until updateDependencies assigns them, so the `!!` reads below rely on
     * that call having run first.
     */
    private var widgetPrefs: WidgetPreferences? = null
    private var widgetScheduler: WidgetScheduler? = null
    /**
     * Set in onReceive before super.onReceive dispatches, so the callback handling that same
     * broadcast sees it; both consumers reset it after drawing the loading layout.
     */
    private var showLoading = false
    private var authPreferences: AuthPreferences? = null
    /**
     * Reads isDarkMode from the companion and showLoading from this instance, so the widget
     * follows the theme computed by the latest updateDependencies call.
     */
    private fun getWidgetFromId(
        context: Context,
        id: Int,
        activity: Activity,
        state: ActivityState?,
        currentStreak: Long
    ): ActivityWidget {
        return ActivityWidget(
            context,
            id, activity, state, currentStreak, isDarkMode, showLoading
        )
    }


    /**
     * The flag must be set before super.onReceive, because that call is what dispatches to
     * onUpdate or onAppWidgetOptionsChanged.
     */
    override fun onReceive(context: Context?, intent: Intent?) {
        if (intent != null && intent.getBooleanExtra("isLoading", false)) {
            showLoading = true
        }
        super.onReceive(context, intent)
    }


    /**
     * The two-layout RemoteViews constructor holds both orientations in one update, and the host
     * shows whichever matches the current orientation.
     */
    private fun updateAppWidget(
        manager: AppWidgetManager,
        widget: ActivityWidget
    ) {
        val landscapeRemoteViews = widget.getLandscapeRemoteViews()
        val portraitRemoteViews = widget.getPortraitRemoteViews()
        val views = RemoteViews(
            landscapeRemoteViews,
            portraitRemoteViews
        )

        // Tell the AppWidgetManager to perform an update on the current app widget
        manager.updateAppWidget(widget.id, views)
    }

    override fun onAppWidgetOptionsChanged(
        context: Context?,
        manager: AppWidgetManager?,
        widgetId: Int,
        options: Bundle?
    ) {
        // The null checks throw into the catch below, which logs and tries to draw the error
        // layout.
        try {
            if (context == null) {
                throw RuntimeException("context is null")
            }
            if (manager == null) {
                throw RuntimeException("manager is null")
            }
            if (options == null) {
                throw RuntimeException("options is null")
            }
            // The loading layout is drawn once and the flag cleared, so the following options
            // change draws real data.
            if (showLoading) {
                drawLoadingWidget(context, manager, widgetId)
                showLoading = false
                return
            }
            // thenRun runs the block on the calling thread if the list is already loaded,
            // otherwise on the thread that completes the future.
            updateDependencies(context).thenRun {
                val activity = getActivityFromWidgetId(widgetId)
                val state = getStateFromActivity(activity)
                // Streak values are stored per activity id; a null id throws here and reaches the
                // exceptionally handler below.
                val currentHotStreakValue =
                    authPreferences!!.getCurrentHotStreakValue(activity.id!!)

                updateAppWidget(
                    manager,
                    getWidgetFromId(
                        context,
                        widgetId,
                        activity,
                        state,
                        currentHotStreakValue
                    )
                )
                // The runnable reuses the captured activity, state and streak, so between redraws
                // only what ActivityWidget derives at draw time can change.
                if (state != null && state.isRunning) {
                    uiUpdater.setWidgetRunnable(widgetId) {
                        updateAppWidget(
                            manager,
                            getWidgetFromId(
                                context,
                                widgetId,
                                activity,
                                state, currentHotStreakValue
                            )
                        )
                    }
                } else {
                    uiUpdater.removeWidgetRunnable(widgetId)
                    // When nothing is running and the activity's kind is 1, one extra redraw is
                    // queued through oneAndDoneRunnable with the argument 1000.
                    if (activity.kind != null && activity.kind == 1) {
                        uiUpdater.oneAndDoneRunnable(
                            1000
                        ) {
                            updateAppWidget(
                                manager,
                                getWidgetFromId(
                                    context,
                                    widgetId,
                                    activity,
                                    state,
                                    currentHotStreakValue
                                )
                            )
                        }
                    }
                }
                // uiUpdater is shared, so this decides for all widgets: updates keep going while
                // any widget still has a runnable registered.
                if (uiUpdater.hasRunnables()) {
                    uiUpdater.startUpdates()
                } else {
                    uiUpdater.stopUpdates()
                }
            }.exceptionally { e ->
                // A failed list load or a missing activity ends here, not in the catch below.
                drawErrorWidget(context, manager, widgetId, e.cause as? RuntimeException ?: RuntimeException(e))
                // exceptionally must return a Void value; returning null completes the chained
                // future normally after the error layout is drawn.
                null
            }
        } catch (e: RuntimeException) {
            Timber.e(e)
            drawErrorWidget(context, manager, widgetId, e)
            e.printStackTrace()
        }
    }

    /**
     * Each deleted widget is resolved to its activity so ActivityWidget.delete can act on it; a
     * widget whose activity is missing is skipped after its trace is printed.
     */
    override fun onDeleted(context: Context?, ids: IntArray?) {
        if (context == null) {
            throw RuntimeException("context is null")
        }
        if (ids == null) {
            throw RuntimeException("ids is null")
        }
        updateDependencies(context).thenRun {
            for (widgetId in ids) {
                try {
                    val activity = getActivityFromWidgetId(widgetId)
                    val state = getStateFromActivity(activity)
                    // The streak is passed as 0 because this widget is only deleted, never drawn.
                    getWidgetFromId(context, widgetId, activity, state, 0).delete()
                } catch (e: ActivityNotFoundException) {
                    e.printStackTrace()
                }
            }
        }
    }

    override fun onUpdate(context: Context?, manager: AppWidgetManager?, widgetIds: IntArray?) {
        if (context == null) {
            throw RuntimeException("context is null")
        }
        if (manager == null) {
            throw RuntimeException("manager is null")
        }
        if (widgetIds == null) {
            throw RuntimeException("widgetIds is null")
        }
        // Every widget in the batch gets the loading layout, and the flag is cleared once for the
        // whole batch.
        if (showLoading) {
            for (widgetId in widgetIds) {
                drawLoadingWidget(context, manager, widgetId)
            }
            showLoading = false
            return
        }
        updateDependencies(context).thenRun {
            // The redraw loop runs on a new thread that prepares a Looper but never calls loop(),
            // and each widget is handled by update, which catches its own errors.
            Thread {
                Looper.prepare()
                for (widgetId in widgetIds) {
                    update(context, manager, widgetId)
                }
            }.start()
        }.exceptionally { e ->
            for (widgetId in widgetIds) {
                drawErrorWidget(context, manager, widgetId, e.cause as? RuntimeException ?: RuntimeException(e))
            }
            null
        }
        // Books the start-of-day redraw, which WidgetReceiver books again each day. Android 14
        // grants no exact alarms by default; without them nothing is booked.
        try {
            // widgetScheduler is assigned synchronously inside updateDependencies, so it is
            // already set here even while the list load is still pending.
            widgetScheduler!!.scheduleStartDayWidgetUpdate()
        } catch (e: SecurityException) {
            Timber.e(e)
        }
    }

    /**
     * Throws ActivityNotFoundException both when no activity matches and when the list has not
     * been loaded yet, since getById then returns null.
     */
    private fun getActivityFromWidgetId(widgetId: Int): Activity {
        val activityId: Int = widgetPrefs!!.getActivityIdFromWidgetId(widgetId)
        return getById(activityId) ?: throw ActivityNotFoundException()
    }

    /**
     * Linear scan of the cached states; the first state whose activityId matches wins, and null
     * means no state is known.
     */
    private fun getStateFromActivity(activity: Activity): ActivityState? {
        if (states == null) {
            return null
        }
        for (state in states!!) {
            if (state.activityId == activity.id) return state
        }
        return null
    }

    /**
     * The lock is this provider instance, while the activities list it reads lives in the
     * companion.
     */
    @Synchronized
    fun getById(id: Int): Activity? {
        if (activities == null) {
            return null
        }
        for (activity in activities!!) {
            if (activity.id == id) return activity
        }
        return null
    }

    /**
     * The loading layout needs no data, so it can be drawn before updateDependencies has run.
     */
    private fun drawLoadingWidget(context: Context?, manager: AppWidgetManager?, widgetId: Int) {
        val packageName = context!!.packageName
        val views = RemoteViews(packageName, R.layout.widget_loading)

        // Tell the AppWidgetManager to perform an update on the current app widget
        manager!!.updateAppWidget(widgetId, views)
    }

    private fun drawErrorWidget(context: Context?, manager: AppWidgetManager?, widgetId: Int, e: RuntimeException) {
        val packageName = context!!.packageName
        val views = RemoteViews(packageName, R.layout.widget_error)
        // Only a missing activity gets its own label text, set through the reflected setText call;
        // other errors keep the layout's default label.
        if (e is ActivityNotFoundException) {
            views.setCharSequence(
                R.id.label,
                "setText",
                context.getString(R.string.activity_not_found)
            )
        }
        Timber.e(e)

        // Tell the AppWidgetManager to perform an update on the current app widget
        manager!!.updateAppWidget(widgetId, views)
    }

    /**
     * Same flow as onAppWidgetOptionsChanged but synchronous, with errors caught per widget, so
     * one failing widget does not stop the loop in onUpdate.
     */
    private fun update(context: Context, manager: AppWidgetManager, widgetId: Int) {
        try {
            val activity = getActivityFromWidgetId(widgetId)
            val state = getStateFromActivity(activity)
            val currentHotStreakValue = authPreferences!!.getCurrentHotStreakValue(activity.id!!)

            updateAppWidget(
                manager,
                getWidgetFromId(context, widgetId, activity, state, currentHotStreakValue)
            )
            if (state != null && state.isRunning) {
                uiUpdater.setWidgetRunnable(widgetId) {
                    updateAppWidget(
                        manager,
                        getWidgetFromId(
                            context,
                            widgetId,
                            activity,
                            state,
                            currentHotStreakValue
                        )
                    )
                }
            } else {
                uiUpdater.removeWidgetRunnable(widgetId)
                if (activity.kind != null && activity.kind == 1) {
                    uiUpdater.oneAndDoneRunnable(
                        1000
                    ) {
                        updateAppWidget(
                            manager,
                            getWidgetFromId(
                                context,
                                widgetId,
                                activity,
                                state,
                                currentHotStreakValue
                            )
                        )
                    }
                }
            }
            if (uiUpdater.hasRunnables()) {
                uiUpdater.startUpdates()
            } else {
                uiUpdater.stopUpdates()
            }
        } catch (e: RuntimeException) {
            Timber.e(e)
            drawErrorWidget(context, manager, widgetId, e)
            e.printStackTrace()
        }
    }

    /**
     * Reloads the preferences and states on every call. The returned future completes only after
     * the activity list is stored in activities, or fails with Dart's error reply, so callers must
     * chain work with thenRun before calling getById. Until then, lookups return null and throw
     * ActivityNotFoundException.
     */
    private fun updateDependencies(context: Context): CompletableFuture<Void> {
        val prefs = context.getSharedPreferences(
            AndroidWidgetService.SHARED_PREFERENCES_KEY, Context.MODE_PRIVATE
        )
        // The callback handle defaults to 0 when nothing has been stored under that key.
        val callbackActivities = prefs.getLong(FlutterBackgroundExecutor.CALLBACK_ACTIVITIES_KEY, 0)
        val gson = Gson()
        // Each call builds fresh preference objects and overwrites the fields, so repeated
        // callbacks always read current values.
        widgetPrefs = WidgetPreferences(context, gson)
        widgetScheduler = WidgetScheduler(context, widgetPrefs!!)
        authPreferences = AuthPreferences(context, gson)
        states = authPreferences!!.activityStates
        // Example: theme 1 with system night mode on gives true, theme 2 with night mode on gives
        // false, and theme 3 gives true either way.
        isDarkMode = try {
            val currentNightMode = context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK
            // Theme 3 always uses dark mode; otherwise follow the system night mode unless theme 2 is selected
            authPreferences!!.theme == 3L ||
                (currentNightMode == Configuration.UI_MODE_NIGHT_YES && authPreferences!!.theme != 2L)
        } catch (e: Exception) {
            // If reading the configuration or the theme throws, the widget falls back to the dark
            // style.
            true
        }
        // The request carries the stored callback handle, the activities method name and a fresh
        // random identifier for each call.
        val intent = Intent()
        intent.putExtra("callbackHandle", callbackActivities)
        intent.putExtra("methodName", AndroidWidgetService.METHOD_ACTIVITIES)
        intent.putExtra("identifier", UUID.randomUUID().toString())
        // thenAccept stores the list before the returned future completes, which is what makes
        // getById usable inside the callers' thenRun blocks.
        return AndroidWidgetService.getActivityList(context.applicationContext, intent).thenAccept { list -> activities = list }
    }

    /**
     * These are shared by every provider instance in the process, so a reload for one widget
     * replaces the states and activities that the others read.
     */
    companion object {
        /**
         * A single updater drives the periodic and one-off redraws of all widgets, keyed by widget
         * id.
         */
        val uiUpdater = UIUpdater()
        var states: List<ActivityState>? = null
        var activities: List<Activity>? = null
        var isDarkMode = false
    }
}
