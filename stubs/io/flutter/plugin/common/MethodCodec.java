// Stand-in for the Flutter engine's MethodCodec: the engine is a host that no registry here serves.
package io.flutter.plugin.common;

/** Nothing is encoded to bytes: a codec gives a value the form in which the receiver gets it. */
public interface MethodCodec {
    Object decode(Object value);
}
