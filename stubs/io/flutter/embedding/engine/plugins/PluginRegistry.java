// Stand-in for the Flutter engine's plugin registry: the engine is a host that no registry here serves.
package io.flutter.embedding.engine.plugins;

import java.util.ArrayList;
import java.util.List;

/** An engine's plugins; each one added is attached to the engine at once. */
public class PluginRegistry {
    public final List<FlutterPlugin> plugins = new ArrayList<>();
    private final FlutterPlugin.FlutterPluginBinding binding;

    public PluginRegistry(FlutterPlugin.FlutterPluginBinding binding) {
        this.binding = binding;
    }

    public void add(FlutterPlugin plugin) {
        // Duplicates attach again; Flutter skips an already-registered class.
        plugins.add(plugin);
        plugin.onAttachedToEngine(binding);
    }

    /** Detaches each plugin from the engine and removes it, as destroying the engine does. */
    public void removeAll() {
        for (FlutterPlugin plugin : plugins) {
            plugin.onDetachedFromEngine(binding);
        }
        plugins.clear();
    }
}
