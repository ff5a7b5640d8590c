// Stand-in for the Flutter engine: the engine is a host that no registry here serves. It runs no
// Dart VM and renders nothing; it carries the plugins' messages to a caller that plays the Dart app.
package io.flutter.embedding.engine;

import android.content.Context;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.PluginRegistry;

public class FlutterEngine {
    private final DartExecutor dartExecutor = new DartExecutor();
    private final PluginRegistry plugins;

    public FlutterEngine(Context context) {
        this(context, null);
    }

    /**
     * Ignores dartVmArgs; Flutter passes them to the Dart VM.
     */
    public FlutterEngine(Context context, String[] dartVmArgs) {
        plugins = new PluginRegistry(
                new FlutterPlugin.FlutterPluginBinding(context.getApplicationContext(), dartExecutor));
    }

    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }

    public PluginRegistry getPlugins() {
        return plugins;
    }
}
