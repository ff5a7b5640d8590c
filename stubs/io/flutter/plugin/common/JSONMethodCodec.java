// Stand-in for the Flutter engine's JSONMethodCodec: the engine is a host that no registry here serves.
package io.flutter.plugin.common;

import org.json.JSONObject;

/** Delivers values as org.json values: maps as JSONObject, lists and arrays as JSONArray. */
public final class JSONMethodCodec implements MethodCodec {
    public static final JSONMethodCodec INSTANCE = new JSONMethodCodec();

    private JSONMethodCodec() {
    }

    @Override
    public Object decode(Object value) {
        return value == null ? null : JSONObject.wrap(value);
    }
}
