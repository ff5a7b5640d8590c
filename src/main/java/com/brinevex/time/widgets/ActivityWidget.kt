/*
 * Renders one activity as a home-screen widget image. getRemoteViews builds an offscreen view for
 * the activity's type or kind, sizes it to the image area of the widget wrapper layout, fills it
 * with data and draws it to a bitmap. The bitmap goes into RemoteViews along with centering
 * padding and a click PendingIntent. buildView and refreshData test the same conditions in the
 * same order, so the view that is built always matches the cast in its refresh method.
 * WidgetPreferences is used only to remove this widget's entry by id.
 */
package com.brinevex.time.widgets

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.view.View.MeasureSpec
import android.widget.RemoteViews
import com.google.gson.Gson
import com.brinevex.time.MainActivity
import com.brinevex.time.R
import com.brinevex.time.data.db.models.Activity
import com.brinevex.time.data.poko.ActivityState
import com.brinevex.time.data.preferences.WidgetPreferences
import com.brinevex.time.receivers.WidgetReceiver
import com.brinevex.time.utils.AppTheme
import com.brinevex.time.utils.Env
import com.brinevex.time.widgets.views.CheckActivityWidgetView
import com.brinevex.time.widgets.views.CountActivityWidgetView
import com.brinevex.time.widgets.views.ProgressActivityWidgetView
import com.brinevex.time.widgets.views.TimerActivityWidgetView

/**
 * state carries timer running state and start time; when it is null, the timer view is shown
 * inactive and the timer branch of the click logic does not treat the timer as running.
 */
open class ActivityWidget(
	open val context: Context,
	open val id: Int,
	open val activity: Activity,
	private val state: ActivityState?,
	private val streakValue: Long,
	private val darkModeEnabled: Boolean,
	private val showLoading: Boolean
) {

	private val widgetPrefs: WidgetPreferences
	init {
		// A fresh WidgetPreferences with its own Gson is created per widget instance, and only
		// delete uses it.
		widgetPrefs = WidgetPreferences(context, Gson())
	}

	/**
	 * Checks run in a fixed order: an archived activity opens the app; then an action and
	 * openActivity flag are chosen by type and kind; then a non-prime activity opens the prime
	 * screen whatever was chosen; only then does openActivity pick between opening details and a
	 * broadcast to WidgetReceiver. Example: an enabled, unscheduled check activity with prime
	 * sends ACTION_TOGGLE_CHECKMARK as a broadcast.
	 */
	private fun getActivityPendingIntent(context: Context): PendingIntent {
		if (activity.archivedAt != null) {
			val openActivityIntent = Intent(context, MainActivity::class.java)
			// A time-based action makes each Intent differ under Intent.filterEquals, so this
			// PendingIntent with request code 0 does not reuse an earlier one's extras.
			openActivityIntent.action = "action_" + System.currentTimeMillis()
			return PendingIntent.getActivity(context, 0, openActivityIntent, PendingIntent.FLAG_IMMUTABLE)
		} else {
			// The activity id is the request code, so each activity gets its own broadcast
			// PendingIntent. A null id throws here.
			val requestCode = activity.id!!
			var action: String? = WidgetReceiver.ACTION_TOGGLE_CHECKMARK
			var openActivity = true

			// Type 4 is checked before kind, so a progress activity always opens the app whatever
			// its kind.
			if (activity.type != null && activity.type == 4) {
				// Progress activity
				action = null
				openActivity = true
			} else if (activity.kind != null && activity.kind == 1) {
				// Timer activity
				action = if (state != null && state.isRunning()) {
					openActivity = false
					WidgetReceiver.ACTION_TOGGLE_TIMER
				} else if (!activity.activityEnabled || activity.scheduledDate != 0L) {
					WidgetReceiver.ACTION_TOGGLE_TIMER
				} else {
					openActivity = false
					WidgetReceiver.ACTION_TOGGLE_TIMER
				}
			} else if (activity.kind != null && activity.kind == 3) {
				// Count activity
				action = if (!activity.activityEnabled || activity.scheduledDate != 0L) {
					WidgetReceiver.ACTION_ADD_COUNT
				} else {
					openActivity = false
					WidgetReceiver.ACTION_ADD_COUNT
				}
			} else {
				// Check activity
				action = if (!activity.activityEnabled || activity.scheduledDate != 0L) {
					WidgetReceiver.ACTION_TOGGLE_CHECKMARK
				} else {
					openActivity = false
					WidgetReceiver.ACTION_TOGGLE_CHECKMARK
				}
			}

			// The check happens after the action is chosen, so every non-archived activity without
			// prime opens the prime screen, even when it would otherwise toggle in place.
			if (!activity.hasPrime) {
				val openPrimeIntent = Intent(context, MainActivity::class.java).apply {
					putExtra("openPrime", true)
					this.action = "action_" + System.currentTimeMillis()
				}
				return PendingIntent.getActivity(context, 0, openPrimeIntent, PendingIntent.FLAG_IMMUTABLE)
			}

			if (openActivity) {
				val openActivityIntent = Intent(context, MainActivity::class.java).apply {
					putExtra("openActivityId", activity.id!!)
					this.action = "action_" + System.currentTimeMillis()
				}

				return PendingIntent.getActivity(context, 0, openActivityIntent, PendingIntent.FLAG_IMMUTABLE)
			} else {
				// FLAG_IMMUTABLE is only OR-ed in on API 23 and above. FLAG_UPDATE_CURRENT
				// replaces the extras of an existing PendingIntent with the same request code.
				val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
				} else {
					PendingIntent.FLAG_UPDATE_CURRENT
				}
				val clickIntent = Intent(context, WidgetReceiver::class.java).apply {
					data = null
					this.action = action
					putExtra("activityId", activity.id!!)
				}

				return PendingIntent.getBroadcast(context, requestCode, clickIntent, flags)
			}
		}
	}

	fun refreshData(v: View) {
		// Order matches buildView, so the cast in each refresh method fits the view built for this
		// activity; a kind outside 1 to 3 builds and refreshes a check view.
		if (activity.type != null && activity.type == 4) {
			// Progress activity
			refreshProgressData(v)
		} else if (activity.kind != null && activity.kind == 3) {
			// Count activity
			refreshCountData(v)
		} else if (activity.kind != null && activity.kind == 1) {
			// Timer activity
			refreshTimerData(v)
		} else {
			// Check activity
			refreshCheckData(v)
		}
	}

	/**
	 * Unlike the other three refresh methods, the progress view's enabled flag ignores
	 * scheduledDate. In every refresh method, showLoading is applied before refresh so the redraw
	 * includes it.
	 */
	private fun refreshProgressData(v: View) {
		val color = AppTheme.getThemeColorId(context, darkModeEnabled, activity.color)
		val progressView = v as ProgressActivityWidgetView
		progressView.setCurrentActivity(activity)
		progressView.setHasPrime(progressView.getCurrentActivity()?.hasPrime!!)
		progressView.setIsDarkMode(darkModeEnabled)
		progressView.setActivityEnabled(progressView.getCurrentActivity()?.activityEnabled!!)
		progressView.setActivityArchived(progressView.getCurrentActivity()?.archivedAt != null)
		progressView.setHabitColor(color)
		progressView.setTitle(progressView.getCurrentActivity()?.title!!)
		progressView.setCurrentProgress(progressView.getCurrentActivity()?.progressThisPeriod)
		if (showLoading)
			progressView.showLoading()
		progressView.refresh()
	}

	private fun refreshCountData(v: View) {
		val color = AppTheme.getThemeColorId(context, darkModeEnabled, activity.color)
		val countView = v as CountActivityWidgetView
		countView.setCurrentActivity(activity)
		countView.setCurrentStreak(streakValue)
		countView.setHasPrime(countView.getCurrentActivity()?.hasPrime!!)
		countView.setIsDarkMode(darkModeEnabled)
		// Enabled requires both activityEnabled and a scheduledDate of 0L, so a scheduled activity
		// is drawn as disabled.
		countView.setActivityEnabled(countView.getCurrentActivity()?.activityEnabled!! && countView.getCurrentActivity()?.scheduledDate == 0L)
		countView.setActivityArchived(countView.getCurrentActivity()?.archivedAt != null)
		countView.setHabitColor(color)
		countView.setTitle(countView.getCurrentActivity()?.title!!)
		countView.setCurrentValue(countView.getCurrentActivity()?.amountThisPeriod!!)
		if (showLoading)
			countView.showLoading()
		countView.refresh()
	}

	private fun refreshTimerData(v: View) {
		val color = AppTheme.getThemeColorId(context, darkModeEnabled, activity.color)
		val timerView = v as TimerActivityWidgetView
		timerView.setCurrentActivity(activity)
		timerView.setCurrentStreak(streakValue)
		timerView.setHasPrime(timerView.getCurrentActivity()?.hasPrime!!)
		timerView.setIsDarkMode(darkModeEnabled)
		timerView.setActivityEnabled(timerView.getCurrentActivity()?.activityEnabled!! && timerView.getCurrentActivity()?.scheduledDate == 0L)
		timerView.setActivityArchived(timerView.getCurrentActivity()?.archivedAt != null)
		timerView.setHabitColor(color)
		timerView.setTitle(timerView.getCurrentActivity()?.title!!)
		// The timer starts inactive and is only switched on when state is present and reports
		// running, which also supplies startedAt.
		timerView.setActive(false)
		timerView.setCurrentTimeInSeconds(timerView.getCurrentActivity()?.timeSpentThisPeriod!!)
		if (showLoading)
			timerView.showLoading()
		if (state != null) {
			timerView.setActive(state.isRunning())
			timerView.setStartedAt(state.startedAt)
		}
		timerView.refresh()
	}

	private fun refreshCheckData(v: View) {
		val color = AppTheme.getThemeColorId(context, darkModeEnabled, activity.color)
		// The check mark is on once the period amount reaches the target: with count 3, an amount
		// of 2 shows unchecked and 3 shows checked. A null count throws.
		val isChecked = activity.amountThisPeriod >= activity.count!!
		val checkView = v as CheckActivityWidgetView
		checkView.setCurrentActivity(activity)
		checkView.setCurrentStreak(streakValue)
		checkView.setHasPrime(checkView.getCurrentActivity()?.hasPrime!!)
		checkView.setIsDarkMode(darkModeEnabled)
		checkView.setActivityEnabled(checkView.getCurrentActivity()?.activityEnabled!! && checkView.getCurrentActivity()?.scheduledDate == 0L)
		checkView.setActivityArchived(checkView.getCurrentActivity()?.archivedAt != null)
		checkView.setHabitColor(color)
		checkView.setTitle(checkView.getCurrentActivity()?.title!!)
		checkView.setCheckState(isChecked)
		if (showLoading)
			checkView.showLoading()
		checkView.refresh()
	}

	/**
	 * A new view is created on every call, so no drawing state carries over between updates.
	 */
	private fun buildView(): View {
		if (activity.type != null && activity.type == 4) {
			// Progress activity
			return ProgressActivityWidgetView(context)
		} else if (activity.kind != null && activity.kind == 3) {
			// Count activity
			return CountActivityWidgetView(context)
		} else if (activity.kind != null && activity.kind == 1) {
			// Timer activity
			return TimerActivityWidgetView(context)
		} else {
			// Check activity
			return CheckActivityWidgetView(context)
		}
	}

	open fun delete() {
		widgetPrefs.removeWidget(id)
	}

	/**
	 * Padding is derived from the full widget size and the measured view size, and set on
	 * buttonOverlay.
	 */
	open fun adjustRemoteViewsPadding(remoteViews: RemoteViews, view: View, width: Int, height: Int) {
		val padding = calculatePadding(width, height, view.measuredWidth, view.measuredHeight)
		remoteViews.setViewPadding(R.id.buttonOverlay, padding[0], padding[1], padding[2], padding[3])
	}

	/**
	 * The bitmap is drawn first, then padding and the click intent are set; the view must already
	 * be measured and laid out.
	 */
	open fun buildRemoteViews(view: View, remoteViews: RemoteViews, width: Int, height: Int) {
		remoteViews.setImageViewBitmap(R.id.imageView, getBitmapFromView(view))
		adjustRemoteViewsPadding(remoteViews, view, width, height)
		remoteViews.setOnClickPendingIntent(R.id.button, getActivityPendingIntent(context))
	}

	/**
	 * The bitmap takes the view's measured size, so measureView must run first; a zero measured
	 * width or height makes createBitmap throw.
	 */
	open fun getBitmapFromView(view: View): Bitmap {
		view.invalidate()
		val bitmap = Bitmap.createBitmap(view.measuredWidth, view.measuredHeight, Bitmap.Config.ARGB_8888)
		val canvas = Canvas(bitmap)
		view.draw(canvas)

		return bitmap
	}

	protected open fun getRemoteViews(): RemoteViews {
		val portraitWidth = Env.dpToPixels(context, getDefaultWidth()).toInt()
		val portraitHeight = Env.dpToPixels(context, getDefaultHeight()).toInt()
		val v = buildView()
		measureView(v, portraitWidth, portraitHeight)
		refreshData(v)
		// Setters in refreshData may request layout; measuring again keeps the bitmap in step with
		// the updated content.
		if (v.isLayoutRequested) {
			measureView(v, portraitWidth, portraitHeight)
		}
		// This uses the same wrapper layout that measureView inflates, so the measured image area
		// matches the real one.
		val remoteViews = RemoteViews(context.packageName, R.layout.widget_wrapper)
		buildRemoteViews(v, remoteViews, portraitWidth, portraitHeight)
		return remoteViews
	}

	// Sizes the view to match the image area of the inflated widget wrapper layout
	open fun measureView(view: View, width: Int, height: Int) {
		val portraitWidth = Env.dpToPixels(context, getDefaultWidth()).toInt()
		val portraitHeight = Env.dpToPixels(context, getDefaultHeight()).toInt()
		// The wrapper is inflated without a parent, then measured exactly at the default widget
		// size and laid out. This happens on every call so that the measured size of the imageView
		// can be read.
		val layoutView = LayoutInflater.from(context).inflate(R.layout.widget_wrapper, null)
		layoutView.measure(MeasureSpec.makeMeasureSpec(portraitWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(portraitHeight, MeasureSpec.EXACTLY))
		layoutView.layout(0, 0, layoutView.measuredWidth, layoutView.measuredHeight)
		val imageView = layoutView.findViewById<View>(R.id.imageView)
		val imageWidth = imageView.measuredWidth
		val imageHeight = imageView.measuredHeight
		// EXACTLY forces the view to the image area's size, whatever size its own content would
		// ask for.
		view.measure(MeasureSpec.makeMeasureSpec(imageWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(imageHeight, MeasureSpec.EXACTLY))
		view.layout(0, 0, view.measuredWidth, view.measuredHeight)
	}

	/**
	 * Landscape and portrait return identical views, both built at the same square default size.
	 */
	open fun getLandscapeRemoteViews(): RemoteViews? {
		return getRemoteViews()
	}

	open fun getPortraitRemoteViews(): RemoteViews? {
		return getRemoteViews()
	}

	/**
	 * Both defaults are 144 dp, and getRemoteViews converts them to pixels with Env.dpToPixels.
	 */
	private fun getDefaultHeight(): Int {
		return 144
	}

	private fun getDefaultWidth(): Int {
		return 144
	}

	// Padding that centers the image inside the full widget area
	open fun calculatePadding(entireWidth: Int, entireHeight: Int, imageWidth: Int, imageHeight: Int): IntArray {
		// Half the leftover space is truncated toward zero: widget 300 and image 251 give 49 / 2f
		// = 24.5, so 24. Odd leftovers therefore lose a pixel, and an image larger than the widget
		// gives negative padding.
		val padX = ((entireWidth - imageWidth) / 2f).toInt()
		val padY = ((entireHeight - imageHeight) / 2f).toInt()

		// The order left, top, right, bottom matches setViewPadding's parameter order.
		return intArrayOf(padX, padY, padX, padY)
	}

}
