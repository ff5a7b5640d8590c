// Stand-in for the Flutter engine's FlutterMain: the engine is a host that no registry here serves;
// it has no native library or assets to load.
package io.flutter.view;

import android.content.Context;
import android.os.Handler;

public class FlutterMain {
    public static void startInitialization(Context applicationContext) {
    }

    public static void ensureInitializationCompleteAsync(Context applicationContext, String[] args,
                                                         Handler callbackHandler, Runnable callback) {
        // Posts at once; Flutter awaits initialization.
        callbackHandler.post(callback);
    }

    public static String findAppBundlePath() {
        return "flutter_assets";
    }
}
