/*
 * Answers the "show" and "cancel" calls that the Dart side makes on the notifications channel,
 * using the system NotificationManager. Each engine that adds the plugin gets its own channel, and
 * the application context kept on attach resolves the icon and builds the notifications. "show"
 * may create or replace the notification channel, then posts under the given id; "cancel" removes
 * the notification with that id. Both reply null, and any other method is answered as not
 * implemented.
 */
package com.brinevex.time.notifications;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.brinevex.time.notifications.models.NotificationChannelAction;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.Map;

/**
 * Shows and cancels the Dart app's notifications, from the main and the background engine.
 */
public class NotificationsPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler {
    private static final String METHOD_CHANNEL = "com.brinevex.time/notifications";
    private MethodChannel channel;
    private Context applicationContext;

    @Override
    public void onAttachedToEngine(FlutterPluginBinding binding) {
        applicationContext = binding.getApplicationContext();
        channel = new MethodChannel(binding.getBinaryMessenger(), METHOD_CHANNEL);
        channel.setMethodCallHandler(this);
    }

    @Override
    public void onDetachedFromEngine(FlutterPluginBinding binding) {
        // Clearing the handler stops this plugin from answering calls once the engine detaches.
        channel.setMethodCallHandler(null);
        channel = null;
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        NotificationManager manager = (NotificationManager) applicationContext.getSystemService(Context.NOTIFICATION_SERVICE);
        Map<String, Object> arguments = call.arguments();
        switch (call.method) {
            case "show":
                show(manager, arguments);
                result.success(null);
                break;
            case "cancel":
                // The id is cast to Integer, so the Dart side must send an int, the same id that
                // show posted under.
                manager.cancel((Integer) arguments.get("id"));
                result.success(null);
                break;
            default:
                result.notImplemented();
        }
    }

    private void show(NotificationManager manager, Map<String, Object> arguments) {
        String channelId = (String) arguments.get("channelId");
        // Notification channels exist from Android O; on older versions the channel arguments are
        // not used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // valueOf needs the exact constant name, such as "Update" or "CreateIfNotExists".
            NotificationChannelAction action = NotificationChannelAction.valueOf((String) arguments.get("channelAction"));
            // CreateIfNotExists keeps a channel that exists as it is, with the user's settings.
            if (action == NotificationChannelAction.Update || manager.getNotificationChannel(channelId) == null) {
                manager.createNotificationChannel(new NotificationChannel(
                        channelId, (String) arguments.get("channelName"), NotificationManager.IMPORTANCE_DEFAULT));
            }
        }
        // The icon is found by its drawable name in this package; "circle" resolves to
        // R.drawable.circle, and an unknown name gives 0.
        int icon = applicationContext.getResources().getIdentifier(
                (String) arguments.get("icon"), "drawable", applicationContext.getPackageName());
        NotificationCompat.Builder builder = new NotificationCompat.Builder(applicationContext, channelId)
                .setSmallIcon(icon)
                .setContentTitle((String) arguments.get("title"))
                .setContentText((String) arguments.get("body"));
        manager.notify((Integer) arguments.get("id"), builder.build());
    }
}
