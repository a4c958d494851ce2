/* Stand-in for Capacitor's Android library (not served by the reachable registries): only what this plug-in and its host example call. */
package com.getcapacitor;

import java.util.function.Consumer;

/** One call from JavaScript: the caller's data, and the way its result goes back to the caller. */
public class PluginCall {
    private final JSObject data;
    private final Consumer<JSObject> caller;

    public PluginCall(JSObject data, Consumer<JSObject> caller) {
        this.data = data;
        this.caller = caller;
    }

    public String getString(String key, String defaultValue) {
        Object value = data.opt(key);
        return value instanceof String ? (String) value : defaultValue;
    }

    public Integer getInt(String key, Integer defaultValue) {
        Object value = data.opt(key);
        return value instanceof Integer ? (Integer) value : defaultValue;
    }

    public void resolve(JSObject result) {
        caller.accept(result);
    }

    public void resolve() {
        resolve(new JSObject());
    }
}
