// Stand-in for the Flutter engine's DartExecutor: the engine is a host that no registry here serves.
package io.flutter.embedding.engine.dart;

import android.content.res.AssetManager;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.view.FlutterCallbackInformation;

/** The Android side of an engine's messenger pair; the other side is the Dart isolate's. */
public class DartExecutor extends BinaryMessenger {
    private final BinaryMessenger dartSide = new BinaryMessenger(this);

    public DartExecutor() {
        super(null);
    }

    /** The Dart isolate's messenger, for a caller that plays the Dart app. */
    public BinaryMessenger getDartSide() {
        return dartSide;
    }

    /** Runs the Dart entrypoint of the callback with this engine's Dart side. */
    public void executeDartCallback(DartCallback dartCallback) {
        dartCallback.callbackInformation.entrypoint.accept(dartSide);
    }

    public static class DartCallback {
        private final FlutterCallbackInformation callbackInformation;

        /**
         * Drops the asset manager and bundle path, which Flutter keeps.
         */
        public DartCallback(AssetManager androidAssetManager, String pathToBundle,
                            FlutterCallbackInformation callbackInformation) {
            this.callbackInformation = callbackInformation;
        }
    }
}
