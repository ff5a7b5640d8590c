package com.brinevex.time.widgets.services;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.NonNull;

import com.brinevex.time.notifications.NotificationsPlugin;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.FlutterShellArgs;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.embedding.engine.plugins.shim.ShimPluginRegistry;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.JSONMethodCodec;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;
import io.flutter.view.FlutterCallbackInformation;
import io.flutter.view.FlutterMain;

import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Owns one background FlutterEngine and the channel to it. Messages can only be sent once the Dart
 * side has reported "initialized".
 */
public class FlutterBackgroundExecutor implements MethodChannel.MethodCallHandler {
    private static final String TAG = "FlutterBE";
    public static final String CALLBACK_HANDLE_KEY = "callback_handle";
    public static final String CALLBACK_ACTIVITIES_KEY = "callback_activities";
    public static final String CALLBACK_ACTIVITY_PROCESSING = "callback_handle_activity";
    private static final String METHOD_CHANNEL =
            "com.brinevex.time/widgets_background";
    private static final String METHOD_INITIALIZED =
            "AndroidWidgetService.initialized";

    /**
     * Plugin registrant used to register plugins with the background engine.
     */
    private static PluginRegistry.PluginRegistrantCallback pluginRegistrantCallback;

    /**
     * The {@link FlutterEngine} that runs the background Dart isolate for the
     * Android widget plugin.
     */
    private FlutterEngine backgroundFlutterEngine;

    /**
     * A {@link  MethodChannel} for messaging between this Android app component and the
     * background Dart isolate.
     */
    private MethodChannel backgroundChannel;

    /**
     * Indicates whether or not the background execution isolate has setup its
     * {@link MethodChannel} and is ready to receive Dart callback tasks requests.
     */
    private AtomicBoolean isCallbackDispatcherReady = new AtomicBoolean(false);

    public static void setPluginRegistrant(@NonNull PluginRegistry.PluginRegistrantCallback callback) {
        pluginRegistrantCallback = callback;
    }

    /**
     * apply() writes to disk asynchronously, but the new value is visible to readers in this
     * process immediately.
     */
    public static void setCallbackDispatcher(Context context, long callbackHandle) {
        SharedPreferences prefs = context.getSharedPreferences(AndroidWidgetService.SHARED_PREFERENCES_KEY, Context.MODE_PRIVATE);
        prefs.edit().putLong(CALLBACK_HANDLE_KEY, callbackHandle).apply();
    }

    public static void setCallbackActivities(Context context, long callbackHandle) {
        SharedPreferences prefs = context.getSharedPreferences(AndroidWidgetService.SHARED_PREFERENCES_KEY, Context.MODE_PRIVATE);
        prefs.edit().putLong(CALLBACK_ACTIVITIES_KEY, callbackHandle).apply();
    }

    public static void setCallbackActivityProcessing(Context context, long callbackHandle) {
        SharedPreferences prefs = context.getSharedPreferences(AndroidWidgetService.SHARED_PREFERENCES_KEY, Context.MODE_PRIVATE);
        prefs.edit().putLong(CALLBACK_ACTIVITY_PROCESSING, callbackHandle).apply();
    }

    /**
     * Returns true when the background isolate has started and is ready to handle background
     * messages.
     */
    public boolean isRunning() {
        return isCallbackDispatcherReady.get();
    }

    /**
     * Returns true when the background isolate is not yet ready to handle messages.
     */
    public boolean isNotRunning() {
        return !isRunning();
    }

    /**
     * Sets the {@code isCallbackDispatcherReady} field to true and forces the Service to process
     * all queued messages.
     */
    private void onInitialized() {
        // The flag is set before the queue is drained. Intents arriving meanwhile go straight to
        // Dart instead of joining a queue that has already been emptied.
        isCallbackDispatcherReady.set(true);
        AndroidWidgetService.onInitialized();
    }

    @Override
    public void onMethodCall(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
        try {
            switch (call.method) {
                case METHOD_INITIALIZED:
                    // The Dart isolate sends this once its handler is in place. Until then,
                    // incoming intents are queued.
                    onInitialized();
                    result.success(true);
                    break;
                default:
                    result.notImplemented();
                    break;
            }
        } catch (PluginRegistrantException e) {
            result.error("error", "AlarmManager error: " + e.getMessage(), null);
        }
    }

    /**
     * Starts running a background Dart isolate within a new FlutterEngine using a previously
     * used entrypoint.
     *
     * <p>The isolate is configured as follows:
     *
     * <ul>
     *   <li>Bundle Path: {@code FlutterMain.findAppBundlePath()}.
     *   <li>Entrypoint: The previously stored Dart callback handle.
     *   <li>Run args: none.
     * </ul>
     *
     * <p>If no callback handle has been stored, this method does nothing.
     */
     public void startBackgroundIsolate() {
        // 0 is the default returned when no handle has been stored.
        if (isNotRunning()) {
            final long callbackHandle = getPluginCallbackHandle();
            if (callbackHandle != 0) {
                startBackgroundIsolate(callbackHandle, null);
            }
        }
    }

    /**
     * Starts running a background Dart isolate within a new FlutterEngine.
     *
     * <p>The isolate is configured as follows:
     *
     * <ul>
     *   <li>Bundle Path: {@code FlutterMain.findAppBundlePath()}.
     *   <li>Entrypoint: The Dart callback identified by {@code callbackHandle}.
     *   <li>Run args: {@code shellArgs}, if given.
     * </ul>
     */

    public void startBackgroundIsolate(long callbackHandle, FlutterShellArgs shellArgs) {
        // Only one engine per executor. Later calls return here whatever handle they pass.
        if (backgroundFlutterEngine != null) {
            Log.i(TAG, "Background isolate already started.");
            return;
        }
        final Handler handler = new Handler(Looper.getMainLooper());
        // FlutterMain initialization runs on the main thread. Its completion callback is also
        // delivered through this handler, and the engine is created there.
        handler.post(() -> {
            FlutterMain.startInitialization(ContextHolder.getApplicationContext());
            FlutterMain.ensureInitializationCompleteAsync(
                    ContextHolder.getApplicationContext(),
                    null,
                    handler,
                    () -> {
                        String appBundlePath = FlutterMain.findAppBundlePath();
                        AssetManager assets = ContextHolder.getApplicationContext().getAssets();
                        // Skips engine creation if an earlier start already created the engine.
                        if (backgroundFlutterEngine == null) {
                            if (shellArgs != null) {
                                Log.i(
                                        TAG,
                                        "Creating background FlutterEngine instance, with args: "
                                                + Arrays.toString(shellArgs.toArray()));
                                backgroundFlutterEngine =
                                        new FlutterEngine(ContextHolder.getApplicationContext(), shellArgs.toArray());
                            } else {
                                Log.i(TAG, "Creating background FlutterEngine instance.");
                                backgroundFlutterEngine = new FlutterEngine(ContextHolder.getApplicationContext());
                            }
                            // Gives the background isolate the notifications plugin in addition to
                            // the registrant's plugins.
                            backgroundFlutterEngine.getPlugins().add(new NotificationsPlugin());
                            // We need to create an instance of `FlutterCallbackInformation` to
                            // retrieve the method name.
                            FlutterCallbackInformation callbackInfo =
                                    FlutterCallbackInformation.lookupCallbackInformation(callbackHandle);
                            DartExecutor executor = backgroundFlutterEngine.getDartExecutor();
                            // The channel handler is set before the entrypoint runs so the
                            // isolate's "initialized" call has a receiver.
                            initializeMethodChannel(executor);
                            DartExecutor.DartCallback dartCallback =
                                    new DartExecutor.DartCallback(assets, appBundlePath, callbackInfo);
                            executor.executeDartCallback(dartCallback);

                            // The registrant is optional. Without one, only the notifications
                            // plugin is added.
                            if (pluginRegistrantCallback != null) {
                                pluginRegistrantCallback.registerWith(
                                        new ShimPluginRegistry(backgroundFlutterEngine));
                            }
                        }
                    });
        });
    }

    /**
     * Executes the desired Dart callback in a background Dart isolate.
     *
     * <p>The given {@code intent} should contain a {@code long} extra called "callbackHandle", which
     * corresponds to a callback registered with the Dart VM.
     */
    public void executeDartCallbackInBackgroundIsolate(
            Intent intent, final CountDownLatch latch, MethodChannel.Result result) {
        // On this path result is never called, so no future or latch is released.
        if (backgroundFlutterEngine == null) {
            Log.i(
                    TAG,
                    "A background message could not be handled in Dart as no onBackgroundMessage handler has been registered.");
            return;
        }
        // Handle the message event in Dart.
        long callbackHandle = intent.getLongExtra("callbackHandle", 0);
        // A non-zero activityId sends [handle, activityId, actionType]; otherwise [handle, id] is
        // sent. A missing int extra becomes -1.
        if (intent.getIntExtra("activityId", 0) != 0) {
            backgroundChannel.invokeMethod("invokeWidgetManagerCallback", new Object[]{callbackHandle, intent.getIntExtra("activityId", -1), intent.getIntExtra("actionType", -1)}, result);
        } else {
            backgroundChannel.invokeMethod("invokeWidgetManagerCallback", new Object[]{callbackHandle, intent.getIntExtra("id", -1)}, result);
        }
    }

    /**
     * Registered means a non-zero dispatcher handle is stored, not that the isolate is running.
     */
    boolean isDartBackgroundHandlerRegistered() {
        return getPluginCallbackHandle() != 0;
    }

    private long getPluginCallbackHandle() {
        SharedPreferences p =
                ContextHolder.getApplicationContext()
                        .getSharedPreferences(AndroidWidgetService.SHARED_PREFERENCES_KEY, Context.MODE_PRIVATE);
        return p.getLong(CALLBACK_HANDLE_KEY, 0);
    }

    private void initializeMethodChannel(BinaryMessenger messenger) {
        backgroundChannel =
                new MethodChannel(
                        messenger, METHOD_CHANNEL, JSONMethodCodec.INSTANCE);
        // Replies from the isolate, such as "initialized", arrive in this class's onMethodCall.
        backgroundChannel.setMethodCallHandler(this);
    }
}
