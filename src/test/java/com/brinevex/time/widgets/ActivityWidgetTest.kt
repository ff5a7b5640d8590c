/*
 * Draws ActivityWidget straight into each kind of AppWidgetView, without the provider or the
 * service. It checks the texts, the progress ring, the status icon, the colour frame, the loading
 * overlay and what a tap starts. Activities are built by turning a map into JSON and back through
 * Gson, so each test sets only the fields it overrides. A running timer comes from an
 * ActivityState whose startedAt lies a given number of seconds in the past.
 */
package com.brinevex.time.widgets

import android.content.Intent
import android.graphics.drawable.InsetDrawable
import android.graphics.drawable.ShapeDrawable
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.brinevex.time.R
import com.brinevex.time.data.db.models.Activity
import com.brinevex.time.data.poko.ActivityState
import com.brinevex.time.widgets.services.DartApp
import com.brinevex.time.widgets.views.AppWidgetView
import com.brinevex.time.widgets.views.CheckActivityWidgetView
import com.brinevex.time.widgets.views.CountActivityWidgetView
import com.brinevex.time.widgets.views.ProgressActivityWidgetView
import com.brinevex.time.widgets.views.TimerActivityWidgetView
import com.google.gson.Gson
import org.joda.time.DateTime
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class ActivityWidgetTest {
    /**
     * Only DartApp's context is used, but creating DartApp also resets the widget classes' static
     * state before each test.
     */
    private val context = DartApp().context

    /** An activity as the Dart "activities" reply gives it: a check goal of 5, with prime. */
    private fun activity(vararg values: Pair<String, Any?>): Activity = Gson().fromJson(Gson().toJson(mapOf(
            "id" to 1, "title" to "Read", "kind" to 2, "type" to 1, "count" to 5, "color" to "theme_blue",
            "activityEnabled" to true, "hasPrime" to true) + values), Activity::class.java)

    /**
     * refreshData fills the given view in place, and the same view is returned so the cases can be
     * written as one list.
     */
    private fun <V : AppWidgetView> draw(view: V, activity: Activity, state: ActivityState? = null, loading: Boolean = false): V {
        ActivityWidget(context, 1, activity, state, 3, false, loading).refreshData(view)
        return view
    }

    private fun text(view: View, id: Int) = view.findViewById<TextView>(id)!!.text.toString()

    /**
     * The ring's value is read from the custom progress bar's private "progress" field by
     * reflection and rounded, so 60.0 compares equal to 60.
     */
    private fun ring(view: View) = Math.round(ReflectionHelpers.getField<Float>(view.findViewById(R.id.custom_progressBar), "progress"))

    private fun statusIcon(view: AppWidgetView): String {
        val icon = view.findViewById<ImageView>(R.id.status_icon)!!
        // A hidden icon and an icon with no drawable both count as "none".
        if (icon.visibility != View.VISIBLE || icon.drawable == null) return "none"
        // createdFromResId is the resource the shadow drawable was loaded from, and its entry name
        // is what the tests compare.
        return context.resources.getResourceEntryName(shadowOf(icon.drawable).createdFromResId)
    }

    /**
     * startedAt lies secondsAgo seconds before now, so a timer drawn with this state adds about
     * that much to its period time.
     */
    private fun running(secondsAgo: Int) = Gson().fromJson(
            """{"activityId": 1, "isRunning": true, "startedAt": ${DateTime.now().minusSeconds(secondsAgo).millis}}""",
            ActivityState::class.java)

    @Test
    fun tilesShowTheTitleValueAndRingInTheActivitysColour() {
        val check = draw(CheckActivityWidgetView(context), activity())
        val count = draw(CountActivityWidgetView(context), activity("kind" to 3, "amountThisPeriod" to 3))
        val timer = draw(TimerActivityWidgetView(context), activity("kind" to 1, "durationHr" to 1, "timeSpentThisPeriod" to 1800))
        val progress = draw(ProgressActivityWidgetView(context), activity("type" to 4, "progressThisPeriod" to 72.5))

        // The default check has nothing done this period, so its ring is 0.
        assertEquals(listOf("Read", "3", 0), listOf(text(check, R.id.label), text(check, R.id.streak), ring(check)))
        // 3 done of a goal of 5 reads "3 / 5" and fills 3/5 = 60 % of the ring.
        assertEquals(listOf("3 / 5", 60), listOf(text(count, R.id.quantity_view), ring(count)))
        // 1800 s of a one-hour goal reads "30:00" and fills half the ring.
        assertEquals(listOf("30:00", 50), listOf(text(timer, R.id.time_view), ring(timer)))
        // The progress value is shown with two decimals, and this case expects a full ring.
        assertEquals(listOf("72.50", 100), listOf(text(progress, R.id.progress_view), ring(progress)))
        // The frame is an InsetDrawable wrapping a ShapeDrawable; masking with 0xFFFFFF drops the
        // alpha byte, so only the RGB of the activity colour must match.
        val frame = check.findViewById<FrameLayout>(R.id.frame)!!.background as InsetDrawable
        assertEquals(ContextCompat.getColor(context, R.color.theme_blue) and 0xFFFFFF,
                (frame.drawable as ShapeDrawable).paint.color and 0xFFFFFF)
    }

    @Test
    fun theStatusIconFollowsTheActivitysState() {
        // Cases in order: a check at 5 of 5, a limit count of 6 over 5, a limit count of 4 under
        // 5, archived, disabled, scheduled for a date, a disabled timer that is running, a done
        // check that is disabled and has no prime, and a progress activity.
        val icons = listOf(
                draw(CheckActivityWidgetView(context), activity("amountThisPeriod" to 5)),
                draw(CountActivityWidgetView(context), activity("kind" to 3, "type" to 2, "amountThisPeriod" to 6)),
                draw(CountActivityWidgetView(context), activity("kind" to 3, "type" to 2, "amountThisPeriod" to 4)),
                draw(CheckActivityWidgetView(context), activity("archivedAt" to 100)),
                draw(CheckActivityWidgetView(context), activity("activityEnabled" to false)),
                draw(CheckActivityWidgetView(context), activity("scheduledDate" to 1_000L)),
                draw(TimerActivityWidgetView(context), activity("kind" to 1, "activityEnabled" to false), running(10)),
                draw(CheckActivityWidgetView(context), activity("amountThisPeriod" to 5, "activityEnabled" to false, "hasPrime" to false)),
                draw(ProgressActivityWidgetView(context), activity("type" to 4))
        ).map { statusIcon(it) }

        // Expected icons: the running timer shows none even though it is disabled, and a missing
        // prime shows status_locked ahead of both done and disabled.
        assertEquals(listOf("success_circle", "failed_circle", "none", "status_archived", "status_day_off",
                "status_day_off", "none", "status_locked", "ic_plus_progress"), icons)
    }

    @Test
    fun aRunningTimerAddsTheTimeSinceItStartedAndALimitShowsWhatIsLeft() {
        // The goal timer counts up: 134 s plus 60 s running is 194 s, shown as "03:14". The limit
        // counts down: 3600 − 3000 − 60 = 540 s left, shown as "09:00". At 4000 s the limit is
        // over, and the time left is shown as "00:00".
        val goal = draw(TimerActivityWidgetView(context), activity("kind" to 1, "durationMin" to 10, "timeSpentThisPeriod" to 134), running(60))
        val limit = draw(TimerActivityWidgetView(context), activity("kind" to 1, "type" to 2, "durationHr" to 1, "timeSpentThisPeriod" to 3000), running(60))
        val brokenLimit = draw(TimerActivityWidgetView(context), activity("kind" to 1, "type" to 2, "durationHr" to 1, "timeSpentThisPeriod" to 4000))

        assertEquals(listOf("03:14", "09:00", "00:00"), listOf(goal, limit, brokenLimit).map { text(it, R.id.time_view) })
        // A limit still under shows no icon, while a limit that is over shows failed_circle.
        assertEquals(listOf("none", "failed_circle"), listOf(limit, brokenLimit).map { statusIcon(it) })
    }

    @Test
    fun loadingShowsTheWaitOverlay() {
        // loading false leaves the wait container GONE, and true makes it VISIBLE.
        val tiles = listOf(false, true).map { draw(CountActivityWidgetView(context), activity("kind" to 3), loading = it) }
        assertEquals(listOf(View.GONE, View.VISIBLE), tiles.map { it.findViewById<View>(R.id.wait_container)!!.visibility })
    }

    @Test
    fun aTapOpensTheAppOrAsksTheReceiverAsTheActivityNeeds() {
        // Cases in order: no prime, archived, a progress count, scheduled for a date, a timer, a
        // count, and a check.
        val taps = listOf(
                activity("hasPrime" to false),
                activity("archivedAt" to 100),
                activity("type" to 4, "kind" to 3),
                activity("scheduledDate" to 1_000L),
                activity("kind" to 1),
                activity("kind" to 3),
                activity()
        ).map { tap(it) }

        // The first four open MainActivity (asking for prime, for nothing, or for the activity
        // id). The last three send a broadcast to WidgetReceiver whose action depends on the kind.
        assertEquals(listOf("MainActivity openPrime=true", "MainActivity", "MainActivity openActivityId=1",
                "MainActivity openActivityId=1", "WidgetReceiver ACTION_TOGGLE_TIMER activityId=1",
                "WidgetReceiver ACTION_ADD_COUNT activityId=1", "WidgetReceiver ACTION_TOGGLE_CHECKMARK activityId=1"), taps)
    }

    /** Clicks the widget drawn for the activity, as the home screen does, and names what it started. */
    private fun tap(activity: Activity): String {
        // The portrait RemoteViews are drawn without a state, so none of these tiles is running.
        val views = ActivityWidget(context, 1, activity, null, 0, false, false).getPortraitRemoteViews()!!
        val app = shadowOf(context)
        // The broadcast count is taken before the click, so that only broadcasts sent by the click
        // are looked at.
        val broadcasts = app.broadcastIntents.size
        // apply inflates the RemoteViews into real views; clicking the button fires its pending
        // intent, which Robolectric records as a started activity or a sent broadcast.
        views.apply(context, null).findViewById<View>(R.id.button)!!.performClick()
        // A started activity is preferred; otherwise exactly one new broadcast must exist, because
        // single fails on none or on several.
        val intent: Intent = app.nextStartedActivity ?: app.broadcastIntents.drop(broadcasts).single()
        // Extras are listed in sorted key order as " key=value", each read as a String, then as an
        // Int, and otherwise as a Boolean.
        val extras = intent.extras?.keySet()?.sorted()?.joinToString("") { " $it=${intent.extras!!.getString(it) ?: intent.extras!!.getInt(it, -1).takeIf { n -> n != -1 } ?: intent.extras!!.getBoolean(it)}" } ?: ""
        // Only actions beginning with "com.brinevex" are named, by their last dotted part; other
        // actions add nothing.
        val action = intent.action?.takeIf { it.startsWith("com.brinevex") }?.let { " " + it.substringAfterLast('.') } ?: ""
        return intent.component!!.shortClassName.substringAfterLast('.') + action + extras
    }
}
