/* Stand-in for Capacitor's Android library (not served by the reachable registries): only what this plug-in and its host example call. */
package com.getcapacitor;

/** Whether every permission of an alias is held. */
public enum PermissionState {
    GRANTED,
    DENIED
}
