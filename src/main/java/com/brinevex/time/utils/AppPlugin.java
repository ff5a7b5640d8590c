/*
 * Bridges the Flutter app and the host activity over one method channel. Once Dart calls
 * initialize, the plugin reads the launching intent and tells Dart to open an activity or the
 * prime screen. This is skipped when the task was relaunched from recents. Intents delivered later
 * through onNewIntent are handled the same way, but without the history check. Dart can also
 * request a widget redraw, and both the embedding v1 registrar path and the v2 binding path end in
 * the same channel setup.
 */
package com.brinevex.time.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.gson.Gson;
import com.brinevex.time.data.preferences.WidgetPreferences;
import com.brinevex.time.widgets.services.AndroidWidgetPlugin;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

import java.util.Map;

public class AppPlugin implements MethodChannel.MethodCallHandler, PluginRegistry.NewIntentListener, FlutterPlugin, ActivityAware {
    /**
     * The Dart side must open a MethodChannel with exactly this name for its calls to reach
     * onMethodCall.
     */
    private static final String METHOD_CHANNEL = "com.brinevex.time/app";
    private static final String INITIALIZE_METHOD = "initialize";
    private static final String REFRESH_ACTIVITY_WIDGET_METHOD = "refreshActivityWidget";
    /**
     * Created during engine attachment; openActivity and openPrime need it to be set first.
     */
    private MethodChannel channel;
    private Context applicationContext;
    private Intent launchIntent;
    /**
     * Null between detach and reattach, in which case initialize skips the launch-intent checks.
     */
    private Activity mainActivity;

    /**
     * Plugin registration.
     */
    public static void registerWith(PluginRegistry.Registrar registrar) {
        // Embedding v1 path: the registrar supplies activity, context and messenger together.
        AppPlugin plugin = new AppPlugin();
        plugin.setActivity(registrar.activity());
        plugin.onAttachedToEngine(registrar.context(), registrar.messenger());
    }

    private void onAttachedToEngine(Context context, BinaryMessenger binaryMessenger) {
        applicationContext = context;
        channel = new MethodChannel(binaryMessenger, METHOD_CHANNEL);
        channel.setMethodCallHandler(this);
    }

    @Override
    public void onAttachedToEngine(FlutterPluginBinding binding) {
        this.onAttachedToEngine(
                binding.getApplicationContext(),
                binding.getBinaryMessenger()
        );
    }

    @Override
    public void onDetachedFromEngine(FlutterPluginBinding binding) { }

    private void initialize(MethodCall call, MethodChannel.Result result){
        // A relaunch from recents carries the original extras again, so skipping it keeps the same
        // screen from reopening.
        if (mainActivity != null && !launchedActivityFromHistory(mainActivity.getIntent())) {
            int openActivityId = mainActivity.getIntent().getIntExtra("openActivityId", 0);
            // 0 means no activity and is also the default when the extra is absent.
            if (openActivityId != 0) {
                openActivity(openActivityId);
            }
            boolean openPrime = mainActivity.getIntent().getBooleanExtra("openPrime", false);
            if (openPrime) {
                openPrime();
            }
        }
        // Replies true whether or not anything was opened.
        result.success(true);
    }

    private static boolean launchedActivityFromHistory(Intent intent) {
        // Bitwise test of a single flag; a null intent counts as not launched from history.
        return intent != null && (intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY;
    }

    private void setActivity(Activity flutterActivity) {
        this.mainActivity = flutterActivity;

        if(this.mainActivity != null){
            launchIntent = mainActivity.getIntent();
        }
    }

    public void setApplicationContext(Context context){
        this.applicationContext = context;
    }

    @Override
    public void onAttachedToActivity(ActivityPluginBinding binding) {
        // Registers for intents delivered later to the running activity, which onNewIntent
        // handles.
        binding.addOnNewIntentListener(this);
        mainActivity = binding.getActivity();
        launchIntent = mainActivity.getIntent();
    }

    @Override
    public void onDetachedFromActivityForConfigChanges() {
        // Until reattachment, initialize treats the launch intent as unavailable.
        mainActivity = null;
    }

    @Override
    public void onReattachedToActivityForConfigChanges(ActivityPluginBinding binding) {
        binding.addOnNewIntentListener(this);
        mainActivity = binding.getActivity();
    }

    @Override
    public void onDetachedFromActivity() {
        mainActivity = null;
    }

    /**
     * Dart/Flutter method call
     *
     * @param call   The dart invoked method details.
     * @param result The result of the method call to send back to Flutter
     */
    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        switch (call.method) {
            case INITIALIZE_METHOD:
                initialize(call, result);
                break;
            case REFRESH_ACTIVITY_WIDGET_METHOD:
                refreshActivityWidgets(call);
                // Replies null once refreshActivityWidgets has returned.
                result.success(null);
                break;
            default:
                // Unknown method names get a notImplemented reply rather than an error.
                result.notImplemented();
        }
    }

    public void openActivity(int activityId){
        // Sends the id to Dart without waiting for a reply.
        channel.invokeMethod("openActivityId", activityId);
    }

    public void openPrime(){
        channel.invokeMethod("openPrime", true);
    }

    private void refreshActivityWidgets(MethodCall call) {
        Map<String, Integer> args = call.arguments();
        Integer activityId = args.get("activityId");
        // Dart sends -1 to mean no single activity, and it becomes null. For example, {activityId:
        // 7} redraws for 7, while {activityId: -1} passes null, the value WidgetReceiver uses for
        // a full refresh.
        activityId = activityId == -1 ? null : activityId;
        // The current activity serves as the Context for both the preferences and the redraw.
        WidgetPreferences widgetPreferences = new WidgetPreferences(this.mainActivity, new Gson());
        AndroidWidgetPlugin.updateWidgets(this.mainActivity, widgetPreferences, activityId, false);
    }

    @Override
    public boolean onNewIntent(Intent intent) {
        // Reads the same extras as initialize, but on every new intent and with no history test.
        int openActivityId = intent.getIntExtra("openActivityId", 0);
        if (openActivityId != 0) {
            openActivity(openActivityId);
        }
        boolean openPrime = intent.getBooleanExtra("openPrime", false);
        if (openPrime) {
            openPrime();
        }
        // Always reports the intent as handled.
        return true;
    }
}
