/* Stand-in for Capacitor's Android library (not served by the reachable registries): only what this plug-in and its host example call. */
package com.getcapacitor;

import org.json.JSONArray;

/** A JSON array handed to JavaScript. */
public class JSArray extends JSONArray {
}
