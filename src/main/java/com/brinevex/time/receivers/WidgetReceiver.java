/*
 * Handles widget button broadcasts by turning each one into a task for the Dart background worker.
 * The refresh action is handled differently: it redraws every widget and schedules the next
 * start-of-day refresh. For the count, checkmark and timer actions, the task intent carries the
 * stored callback handle, the activity id and a numeric action type. Widgets show a loading state
 * when the executor is idle, the task is enqueued, and widgets are redrawn when the returned
 * future completes. The most recent intent stays in a static field until it is read or cleared.
 */
package com.brinevex.time.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.gson.Gson;
import com.brinevex.time.data.preferences.WidgetPreferences;
import com.brinevex.time.widgets.WidgetScheduler;
import com.brinevex.time.widgets.services.AndroidWidgetPlugin;
import com.brinevex.time.widgets.services.AndroidWidgetService;
import com.brinevex.time.widgets.services.ContextHolder;
import com.brinevex.time.widgets.services.FlutterBackgroundExecutor;

import java.util.UUID;

public class WidgetReceiver extends BroadcastReceiver {

    private static final String TAG = "WidgetReceiver";
    public static final String ACTION_ADD_COUNT = "com.brinevex.com.ACTION_ADD_COUNT";
    public static final String ACTION_TOGGLE_CHECKMARK = "com.brinevex.com.ACTION_TOGGLE_CHECKMARK";
    public static final String ACTION_TOGGLE_TIMER = "com.brinevex.com.ACTION_TOGGLE_TIMER";
    public static final String ACTION_UPDATE_WIDGETS_VALUE = "com.brinevex.com.ACTION_UPDATE_WIDGETS_VALUE";

    /**
     * Static, so it is shared by all receiver instances and outlives onReceive; it is overwritten
     * on every broadcast before any processing starts.
     */
    private static Intent lastReceivedIntent;
    /**
     * Replaced on every broadcast; the completion callback reads this field when the worker
     * finishes.
     */
    private WidgetPreferences widgetPrefs;

    @Override
    public void onReceive(final Context context, Intent intent) {

        // Fills the shared holder only once, with the application context rather than the
        // short-lived receiver context.
        if(ContextHolder.getApplicationContext() == null) {
            ContextHolder.setApplicationContext(context.getApplicationContext());
        }

        WidgetScheduler scheduler = new WidgetScheduler(context, new WidgetPreferences(context, new Gson()));

        SharedPreferences prefs = context.getSharedPreferences(AndroidWidgetService.SHARED_PREFERENCES_KEY, Context.MODE_PRIVATE);
        // Handle of the Dart callback that the worker runs; it reads as 0 when none has been
        // stored.
        long callbackHandle = prefs.getLong(FlutterBackgroundExecutor.CALLBACK_ACTIVITY_PROCESSING, 0L);

        widgetPrefs = new WidgetPreferences(context, new Gson());
        // Create intent to process for dart isolate execution of method.
        Intent taskIntent = new Intent();
        taskIntent.putExtra("callbackHandle", callbackHandle);
        lastReceivedIntent = intent;

        try {
            Integer activityId = null;
            Integer actionType = null;
            String action = intent.getAction();
            if (action != ACTION_UPDATE_WIDGETS_VALUE) {
                // A missing activityId extra reads as 0.
                activityId = intent.getIntExtra("activityId", 0);
            }

            switch (intent.getAction()) {
                // The actionType values 1, 2 and 3 travel with the method name so the worker knows
                // which button was pressed.
                case ACTION_ADD_COUNT:
                    actionType = 1;
                    taskIntent.putExtra("methodName", AndroidWidgetService.METHOD_ADD_COUNT);
                    break;
                case ACTION_TOGGLE_CHECKMARK:
                    actionType = 2;
                    taskIntent.putExtra("methodName", AndroidWidgetService.METHOD_TOGGLE_CHECKMARK);
                    break;
                case ACTION_TOGGLE_TIMER:
                    actionType = 3;
                    taskIntent.putExtra("methodName", AndroidWidgetService.METHOD_TOGGLE_TIMER);
                    break;
                case ACTION_UPDATE_WIDGETS_VALUE:
                    // The refresh path redraws all widgets (null id, no loading state), re-arms
                    // the start-of-day update and returns before any task is queued.
                    AndroidWidgetPlugin.updateWidgets(context, widgetPrefs, null, false);
                    scheduler.scheduleStartDayWidgetUpdate();
                    return;
            }

            // activityId and actionType are boxed Integers, so Java resolves these calls to the
            // Serializable overload of putExtra, not the int one.
            taskIntent.putExtra("activityId", activityId);
            taskIntent.putExtra("actionType", actionType);
            // A fresh UUID per broadcast lets each queued task be told apart.
            taskIntent.putExtra("identifier", UUID.randomUUID().toString());

            if (!AndroidWidgetService.isExecutorRunning()) {
                // set the loading state of the widgets as the worker isn't executing yet
                AndroidWidgetPlugin.updateWidgets(context, widgetPrefs, activityId, true);
            }

            // Widgets are redrawn only for the ids the worker reports as changed; after an error
            // reply there are none, and every widget is redrawn.
            AndroidWidgetService
                    .enqueueActivityProcessing(context.getApplicationContext(), taskIntent)
                    .whenComplete((affectedIds, error) -> {
                        AndroidWidgetPlugin.updateWidgets(context, widgetPrefs, affectedIds, false);
                    });
        } catch (RuntimeException re) {
            // Only exceptions thrown synchronously in the try block are caught here; the
            // completion callback runs later, outside it.
            Log.e(TAG, "could not process intent", re);
        }
    }

    /**
     * Returns the last received intent sent by onReceive.
     *
     * @return the last received intent, or null if cleared
     */
    public static Intent getLastReceivedIntent() {
        return lastReceivedIntent;
    }

    /**
     * Clears the last received intent.
     */
    public static void clearLastReceivedIntent() {
        lastReceivedIntent = null;
    }
}
