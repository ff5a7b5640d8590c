// Stand-in for the Flutter engine's BinaryMessenger: the engine is a host that no registry here serves.
package io.flutter.plugin.common;

import java.util.HashMap;
import java.util.Map;

/**
 * One side of a pair of messengers: the Android side (an engine's DartExecutor) and the Dart
 * isolate's. A channel's handler on one side takes the calls that the other side sends under the
 * same channel name; calls are delivered at once, on the caller's thread.
 */
public class BinaryMessenger {
    private final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();
    private BinaryMessenger other;

    /** Pairs the new messenger with {@code other}, unless that is null. */
    public BinaryMessenger(BinaryMessenger other) {
        if (other != null) {
            this.other = other;
            other.other = this;
        }
    }

    void setHandler(String name, MethodChannel.MethodCallHandler handler) {
        if (handler == null) {
            handlers.remove(name);
        } else {
            handlers.put(name, handler);
        }
    }

    void send(String name, MethodCall call, MethodChannel.Result result) {
        MethodChannel.MethodCallHandler handler = other.handlers.get(name);
        if (handler == null) {
            result.notImplemented();
        } else {
            handler.onMethodCall(call, result);
        }
    }
}
