// Stand-in for the Flutter engine's ShimPluginRegistry: the engine is a host that no registry here serves.
package io.flutter.embedding.engine.plugins.shim;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.PluginRegistry;

/** Lets a registrant written for PluginRegistry register with an engine. */
public class ShimPluginRegistry implements PluginRegistry {
    /**
     * Ignores engine, unlike Flutter, which adds a shim plugin to it.
     */
    public ShimPluginRegistry(FlutterEngine engine) {
    }
}
