// Stand-in for the Flutter engine's FlutterCallbackInformation: the engine is a host that no registry
// here serves.
package io.flutter.view;

import io.flutter.plugin.common.BinaryMessenger;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/** A Dart entrypoint found by its handle; it runs with the Dart side of an engine's messengers. */
public final class FlutterCallbackInformation {
    private static final List<FlutterCallbackInformation> callbacks = new ArrayList<>();

    public final Consumer<BinaryMessenger> entrypoint;

    private FlutterCallbackInformation(Consumer<BinaryMessenger> entrypoint) {
        this.entrypoint = entrypoint;
    }

    /** Registers an entrypoint and gives its handle, as Dart's PluginUtilities.getCallbackHandle. */
    public static synchronized long registerCallback(Consumer<BinaryMessenger> entrypoint) {
        callbacks.add(new FlutterCallbackInformation(entrypoint));
        return callbacks.size();
    }

    /** The entrypoint of a handle, or null for a handle that was never given. */
    public static synchronized FlutterCallbackInformation lookupCallbackInformation(long handle) {
        return handle > 0 && handle <= callbacks.size() ? callbacks.get((int) handle - 1) : null;
    }
}
