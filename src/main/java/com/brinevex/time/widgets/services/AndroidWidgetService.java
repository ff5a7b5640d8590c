package com.brinevex.time.widgets.services;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.brinevex.time.data.db.models.Activity;

import io.flutter.embedding.engine.FlutterShellArgs;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import java9.util.concurrent.CompletableFuture;

/**
 * android_widget_plugin's implementation of a background service
 * to open callback back to dart.
 */
public class AndroidWidgetService extends JobIntentService {
    private static final String TAG = "AndroidWidgetService";
    public static final String SHARED_PREFERENCES_KEY = "com.brinevex.android_widget_plugin";
    public static final String METHOD_REFRESH_DATA = "refreshData";
    public static final String METHOD_ACTIVITIES = "activities";
    public static final String METHOD_ADD_COUNT = "addCount";
    public static final String METHOD_TOGGLE_TIMER = "toggleTimer";
    public static final String METHOD_TOGGLE_CHECKMARK = "toggleCheckmark";

    private static final int JOB_ID = 1992;
    private static final int ACTIVITIES_JOB_ID = 1993;

    /**
     * Both maps are keyed by the intent's "identifier" extra. An entry is completed and removed
     * by a success reply for a matching method name; error and notImplemented replies complete it
     * exceptionally.
     */
    private static HashMap<String, CompletableFuture<List<Activity>>> activityFutures = new HashMap<>();
    private static HashMap<String, CompletableFuture<Integer>> processingFutures = new HashMap<>();

    /**
     * The executor that runs the background Dart isolate.
     */
    private static FlutterBackgroundExecutor flutterBackgroundExecutor;

    /**
     * A {@link List} used as a queue for holding messages as callbacks to Dart are set up.
     */
    private final static List<Intent> messagingQueue =
            Collections.synchronizedList(new LinkedList<Intent>());

    /**
     * Returns {@code true} if the background executor is running.
     */
    public static boolean isExecutorRunning() {
        // Running means the Dart side has reported it is initialized, not merely that an executor
        // exists.
        return flutterBackgroundExecutor != null && flutterBackgroundExecutor.isRunning();
    }

    public static void startBackgroundIsolate(long callbackHandle, FlutterShellArgs shellArgs) {
        // Only one executor per process. A later call with a different handle does not restart a
        // running isolate; an executor that the service made without a handle starts it here.
        if (isExecutorRunning()) {
            Log.w(TAG, "Attempted to start a duplicate background isolate. Returning...");
            return;
        }
        if (flutterBackgroundExecutor == null) {
            flutterBackgroundExecutor = new FlutterBackgroundExecutor();
        }
        flutterBackgroundExecutor.startBackgroundIsolate(callbackHandle, shellArgs);
    }

    /**
     * Called once the background Dart isolate has finished initializing.
     */
    static void onInitialized() {
        Log.i(TAG, "AndroidWidgetService started!");

        // This takes the same lock as the check-and-add in onHandleWork, and the ready flag is set
        // before this runs. So an intent is either queued before this drain or sees the isolate as
        // running, and none is lost. Queued intents get a null latch, since no worker thread waits
        // on them.
        synchronized (messagingQueue) {
            // Handle all the messages received before the Dart isolate was
            // initialized, then clear the queue.
            Iterator<Intent> i = messagingQueue.iterator();
            while (i.hasNext()) {
                Intent intent = i.next();
                MethodChannel.Result resultCallback = getResultCallback(intent, null);
                flutterBackgroundExecutor.executeDartCallbackInBackgroundIsolate(intent, null, resultCallback);
            }
            messagingQueue.clear();
        }
    }

    public static CompletableFuture<List<Activity>> getActivityList(Context context, Intent intent) {
        String identifier = intent.getStringExtra("identifier");
        // The future is stored before the work is enqueued so the reply can find it. A duplicate
        // identifier replaces the earlier future, which then never completes.
        activityFutures.put(identifier, new CompletableFuture<List<Activity>>());
        enqueueWork(context, AndroidWidgetService.class, ACTIVITIES_JOB_ID, intent);
        return activityFutures.get(identifier);
    }

    public static CompletableFuture<Integer> enqueueActivityProcessing(Context context, Intent intent) {
        String identifier = intent.getStringExtra("identifier");
        processingFutures.put(identifier, new CompletableFuture<Integer>());
        enqueueWork(context, AndroidWidgetService.class, ACTIVITIES_JOB_ID, intent);
        return processingFutures.get(identifier);
    }

    public static void setCallbackDispatcher(Context context, long callbackHandle) {
        FlutterBackgroundExecutor.setCallbackDispatcher(context, callbackHandle);
    }

    public static void setCallbackActivities(Context context, long callbackHandle) {
        FlutterBackgroundExecutor.setCallbackActivities(context, callbackHandle);
    }

    public static void setCallbackActivityProcessing(Context context, long callbackHandle) {
        FlutterBackgroundExecutor.setCallbackActivityProcessing(context, callbackHandle);
    }

    public static void setPluginRegistrant(PluginRegistry.PluginRegistrantCallback callback) {
        FlutterBackgroundExecutor.setPluginRegistrant(callback);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The executor reads the application context only through ContextHolder, so it must be set
        // before the isolate starts.
        if (ContextHolder.getApplicationContext() == null) {
            ContextHolder.setApplicationContext(getApplicationContext());
        }
        if (flutterBackgroundExecutor == null) {
            flutterBackgroundExecutor = new FlutterBackgroundExecutor();
        }
        // Reads the stored dispatcher handle. It does nothing if no handle is stored or the
        // isolate is already ready.
        flutterBackgroundExecutor.startBackgroundIsolate();
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        // With no stored dispatcher handle, the intent is dropped and any future waiting on its
        // identifier stays pending.
        if (!flutterBackgroundExecutor.isDartBackgroundHandlerRegistered()) {
            // If a background message handler hasn't been registered, proceed to process subsequent
            // background messages, if any.
            Log.w(TAG,
                    "A background message could not be handled in Dart as no onBackgroundMessage "
                            + "handler has been registered.");
            return;
        }

        synchronized (messagingQueue) {
            // If the background Dart isolate has not yet started, messages are queued while it
            // is starting. This is acceptable as the isolate will drain the queue after it starts
            // and registers a method call handler.
            if (flutterBackgroundExecutor.isNotRunning()) {
                Log.i(TAG, "Service has not yet started, messages will be queued.");
                messagingQueue.add(intent);
                return;
            }
        }

        // The work thread blocks until the reply counts the latch down, which keeps the job alive
        // until Dart answers. The call is posted to the main looper because Flutter method
        // channels must be invoked on the platform thread.
        CountDownLatch latch = new CountDownLatch(1);
        MethodChannel.Result resultCallback = getResultCallback(intent, latch);

        new Handler(getMainLooper())
                .post(
                        () ->
                                flutterBackgroundExecutor.executeDartCallbackInBackgroundIsolate(intent, latch, resultCallback));

        try {
            // Interruption only ends the wait. The Dart call may still reply later and complete
            // the future.
            latch.await();
        } catch (InterruptedException ex) {
            Log.i(TAG, "Exception waiting to execute Dart callback", ex);
        }
    }

    static MethodChannel.Result getResultCallback(Intent intent, CountDownLatch latch) {
        return new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                // The "methodName" extra decides which future map the reply completes.
                switch (intent.getStringExtra("methodName")) {
                    case METHOD_ACTIVITIES:
                        Gson gson = new Gson();
                        Type listType = new TypeToken<ArrayList<Activity>>(){}.getType();
                        // Dart replies with a JSON list that is parsed into Activity objects.
                        List<Activity> activities = gson.fromJson(result.toString(), listType);
                        String identifier = intent.getStringExtra("identifier");
                        if (activityFutures.get(identifier) != null) {
                            activityFutures.get(identifier).complete(activities);
                            activityFutures.remove(identifier);
                        }
                        break;
                    case METHOD_REFRESH_DATA:
                    case METHOD_ADD_COUNT:
                    case METHOD_TOGGLE_CHECKMARK:
                    case METHOD_TOGGLE_TIMER:
                        String identifierProcess = intent.getStringExtra("identifier");
                        if (processingFutures.get(identifierProcess) != null) {
                            // Completes with the intent's activityId extra (0 if absent), not with
                            // Dart's result.
                            processingFutures.get(identifierProcess).complete(intent.getIntExtra("activityId", 0));
                            processingFutures.remove(identifierProcess);
                        }
                        break;
                    default:
                }
                // Every reply path counts the latch down so onHandleWork never waits past a reply.
                if (latch != null) latch.countDown();
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
                Log.e(TAG, "errorCode: " + errorCode + ", errorMessage: " + errorMessage + ", errorDetails: " + errorDetails);
                fail(errorCode + ": " + errorMessage);
                if (latch != null) {
                    latch.countDown();
                }
            }

            @Override
            public void notImplemented() {
                Log.e(TAG, "notImplemented");
                fail("notImplemented");
                if (latch != null) {
                    latch.countDown();
                }
            }

            /**
             * Fails the future that waits on this intent's identifier, so its caller learns that
             * Dart sent no result.
             */
            private void fail(String message) {
                String identifier = intent.getStringExtra("identifier");
                CompletableFuture<?> future = METHOD_ACTIVITIES.equals(intent.getStringExtra("methodName"))
                        ? activityFutures.remove(identifier) : processingFutures.remove(identifier);
                if (future != null) future.completeExceptionally(new RuntimeException(message));
            }
        };
    }

}
