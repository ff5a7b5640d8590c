// Stand-in for the Flutter engine's FlutterShellArgs: the engine is a host that no registry here serves.
package io.flutter.embedding.engine;

public class FlutterShellArgs {
    private final String[] args;

    public FlutterShellArgs(String... args) {
        this.args = args;
    }

    public String[] toArray() {
        return args;
    }
}
