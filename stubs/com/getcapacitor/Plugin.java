/* Stand-in for Capacitor's Android library (not served by the reachable registries): only what this plug-in and its host example call. */
package com.getcapacitor;

import android.content.Context;
import android.content.pm.PackageManager;

import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * Base of a plug-in. The host hands it a context and calls load, the plug-in methods and
 * handleOnDestroy; listeners added for an event receive what notifyListeners sends. The stand-in
 * shows no permission dialog: the context's permission state is the user's answer.
 */
public class Plugin {
    private final Map<String, List<Consumer<JSObject>>> listeners = new ConcurrentHashMap<>();
    private Context context;

    /** Host side: the context the plug-in runs in. */
    public void setContext(Context context) {
        this.context = context;
    }

    /** Host side: a JavaScript listener for one event name. */
    public void addListener(String eventName, Consumer<JSObject> listener) {
        listeners.computeIfAbsent(eventName, name -> new CopyOnWriteArrayList<>()).add(listener);
    }

    public Context getContext() {
        return context;
    }

    public void load() {
    }

    public void handleOnDestroy() {
    }

    /** Resolves with the state of each alias. */
    public void requestPermissions(PluginCall call) {
        JSObject states = new JSObject();
        for (Permission permission : getClass().getAnnotation(CapacitorPlugin.class).permissions()) {
            states.put(permission.alias(), getPermissionState(permission.alias()).name().toLowerCase());
        }
        call.resolve(states);
    }

    protected void notifyListeners(String eventName, JSObject data) {
        for (Consumer<JSObject> listener : listeners.getOrDefault(eventName, List.of())) {
            listener.accept(data);
        }
    }

    /** GRANTED when the context holds every permission of the alias, null for an unknown alias. */
    public PermissionState getPermissionState(String alias) {
        for (Permission permission : getClass().getAnnotation(CapacitorPlugin.class).permissions()) {
            if (!permission.alias().equals(alias)) continue;
            for (String name : permission.strings()) {
                if (context.checkSelfPermission(name) != PackageManager.PERMISSION_GRANTED) {
                    return PermissionState.DENIED;
                }
            }
            return PermissionState.GRANTED;
        }
        return null;
    }

    /** Calls the named @PermissionCallback method with the call once the alias's permissions are checked. */
    protected void requestPermissionForAlias(String alias, PluginCall call, String callbackName) {
        getPermissionState(alias);
        try {
            Method callback = getClass().getMethod(callbackName, PluginCall.class);
            if (!callback.isAnnotationPresent(PermissionCallback.class)) {
                throw new IllegalArgumentException(callbackName + " is not a @PermissionCallback");
            }
            callback.invoke(this, call);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
