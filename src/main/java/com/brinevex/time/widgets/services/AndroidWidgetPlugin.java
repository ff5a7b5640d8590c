/*
 * Connects the Flutter side of the app to the home-screen activity widgets. Attaching to an engine
 * opens one JSON method channel whose only handled call, "AndroidWidgetService.start", stores
 * three Dart callback handles and then starts the background isolate with the init handle.
 * openActivity sends calls the other way over that same channel, so it depends on an earlier
 * attach. The static updateWidgets broadcasts an update intent to the widget provider, either for
 * every placed widget or only for those bound to one activity.
 */
package com.brinevex.time.widgets.services;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.annotation.Nullable;

import com.google.common.primitives.Ints;
import com.brinevex.time.data.preferences.WidgetPreferences;
import com.brinevex.time.widgets.ActivityWidgetProvider;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.JSONMethodCodec;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AndroidWidgetPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler {
    private static final String METHOD_CHANNEL =
            "com.brinevex.time/widgets";

    /**
     * Single shared instance for the older registration path, so repeated registerWith calls reuse
     * one object and its channel check.
     */
    private static AndroidWidgetPlugin instance;

    @SuppressWarnings({"unused", "RedundantSuppression"})
    public static void registerWith(PluginRegistry.Registrar registrar) {
        if (instance == null) {
            instance = new AndroidWidgetPlugin();
        }
        instance.onAttachedToEngine(registrar.context(), registrar.messenger());
    }

    private final String TAG = "AndWidPlug";

    private MethodChannel channel;

    private Context context;

    /**
     * Makes the check-then-create of the channel atomic, so two attach paths cannot both build a
     * channel.
     */
    private Object initializationLock = new Object();

    @Override
    public void onAttachedToEngine(FlutterPluginBinding binding) {
        onAttachedToEngine(binding.getApplicationContext(), binding.getBinaryMessenger());
    }

    public void onAttachedToEngine(Context context, BinaryMessenger binaryMessenger) {
        synchronized (initializationLock) {
            // A second attach is ignored and keeps the first context and messenger; after a detach
            // the channel is null again, so the next attach sets things up afresh.
            if (channel != null) {
                // Already setup.
                return;
            }

            Log.i(TAG, "onAttachedToEngine");
            this.context = context;
            channel = new MethodChannel(binaryMessenger, METHOD_CHANNEL, JSONMethodCodec.INSTANCE);
            channel.setMethodCallHandler(this);
        }
    }

    @Override
    public void onDetachedFromEngine(FlutterPluginBinding binding) {
        Log.i(TAG, "onDetachedFromEngine");
        context = null;
        if (channel != null)
            channel.setMethodCallHandler(null);
        channel = null;
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        String method = call.method;
        Object arguments = call.arguments;
        try {
            if (method.equals("AndroidWidgetService.start")) {
                // A missing key throws JSONException before any handle is stored, and the caller
                // gets an "error" result.
                long callbackHandle = ((JSONObject)arguments).getLong("initHandle");
                long callbackActivitiesHandle = ((JSONObject)arguments).getLong("activitiesHandle");
                long callbackActivityProcessingHandle = ((JSONObject)arguments).getLong("activityProcessingHandle");
                // Handles are saved before the isolate starts, so the service can later start it
                // again from the stored init handle without this call.
                AndroidWidgetService.setCallbackDispatcher(context, callbackHandle);
                AndroidWidgetService.setCallbackActivities(context, callbackActivitiesHandle);
                AndroidWidgetService.setCallbackActivityProcessing(context, callbackActivityProcessingHandle);
                AndroidWidgetService.startBackgroundIsolate(callbackHandle, null);
                result.success(true);
            } else {
                result.notImplemented();
            }
        } catch (JSONException e) {
            result.error("error", "JSON error: " + e.getMessage(), null);
        } catch (PluginRegistrantException e) {
            result.error("error", "AlarmManager error: " + e.getMessage(), null);
        }
    }

    public void openActivity(int activityId) {
        channel.invokeMethod("openActivity", activityId);
    }

    public static void updateWidgets(Context context, WidgetPreferences prefs, @Nullable Integer activityId, boolean isLoading) {
        List<Integer> widgetIds = Ints.asList(AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, ActivityWidgetProvider.class)));
        List<Integer> relevantWidgetIds = new ArrayList<>();
        // Worked case: activityId 7 with widget 3 mapped to 7 and widget 5 mapped to 2 sends only
        // widget 3.
        if (activityId != null) {
            for (int id : widgetIds) {
                if (prefs.getActivityIdFromWidgetId(id).intValue() == activityId.intValue()) {
                    relevantWidgetIds.add(id);
                }
            }
        } else {
            // A null activityId targets every placed widget of the provider.
            relevantWidgetIds = widgetIds;
        }

        Intent widgetUpdateIntent = new Intent(context, ActivityWidgetProvider.class);

        widgetUpdateIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        widgetUpdateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, Ints.toArray(relevantWidgetIds));
        widgetUpdateIntent.putExtra("Random", System.currentTimeMillis());
        // The loading flag travels as an extra, for the provider to read when it receives the
        // broadcast.
        widgetUpdateIntent.putExtra("isLoading", isLoading);

        context.sendBroadcast(widgetUpdateIntent);
    }
}
