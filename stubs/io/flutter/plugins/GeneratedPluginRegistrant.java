// Stand-in for the registrant that the Flutter tool writes for the Dart app's pub plugins; this part
// of the app holds none of them.
package io.flutter.plugins;

import io.flutter.embedding.engine.FlutterEngine;

public final class GeneratedPluginRegistrant {
    public static void registerWith(FlutterEngine flutterEngine) {
    }
}
