/* Stand-in for Capacitor's Android library (not served by the reachable registries): only what this plug-in and its host example call. */
package com.getcapacitor;

import org.json.JSONException;
import org.json.JSONObject;

/** A JSON object handed to and from JavaScript; put throws no checked exception. */
public class JSObject extends JSONObject {
    @Override
    public JSObject put(String key, boolean value) {
        return put(key, (Object) value);
    }

    @Override
    public JSObject put(String key, Object value) {
        try {
            super.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return this;
    }
}
