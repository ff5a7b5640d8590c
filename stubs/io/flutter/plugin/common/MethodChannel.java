// Stand-in for the Flutter engine's MethodChannel: the engine is a host that no registry here serves.
package io.flutter.plugin.common;

/**
 * A named channel on one side of a messenger pair. The codec gives what this side receives, call
 * arguments and replies, in the form that the real codec delivers.
 */
public class MethodChannel {
    private final BinaryMessenger messenger;
    private final String name;
    private final MethodCodec codec;

    /** The standard codec: values are handed on as they are. */
    public MethodChannel(BinaryMessenger messenger, String name) {
        this(messenger, name, value -> value);
    }

    public MethodChannel(BinaryMessenger messenger, String name, MethodCodec codec) {
        this.messenger = messenger;
        this.name = name;
        this.codec = codec;
    }

    /** Takes the calls that the other side sends on this name; null removes the handler. */
    public void setMethodCallHandler(MethodCallHandler handler) {
        // A handler that throws propagates to the sender here; Flutter catches it and replies with
        // an error.
        messenger.setHandler(name, handler == null ? null : (call, result) ->
                handler.onMethodCall(new MethodCall(call.method, codec.decode(call.arguments)), result));
    }

    public void invokeMethod(String method, Object arguments) {
        invokeMethod(method, arguments, null);
    }

    /** Hands the call to the other side's handler; notImplemented when it has none. */
    public void invokeMethod(String method, Object arguments, Result callback) {
        messenger.send(name, new MethodCall(method, arguments), new Result() {
            @Override
            public void success(Object result) {
                if (callback != null) callback.success(codec.decode(result));
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
                if (callback != null) callback.error(errorCode, errorMessage, codec.decode(errorDetails));
            }

            @Override
            public void notImplemented() {
                if (callback != null) callback.notImplemented();
            }
        });
    }

    public interface Result {
        void success(Object result);

        void error(String errorCode, String errorMessage, Object errorDetails);

        void notImplemented();
    }

    public interface MethodCallHandler {
        void onMethodCall(MethodCall call, Result result);
    }
}
