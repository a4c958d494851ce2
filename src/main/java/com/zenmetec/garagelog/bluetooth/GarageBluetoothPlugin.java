/*
 * Exposes Bluetooth to the JavaScript side of a Capacitor app by routing each call to either a
 * classic client or a BLE GATT client. load builds both clients once and wires their data, failure
 * and disconnect callbacks to plugin events. connect picks a transport, closes the other client
 * and records the choice in the shared active field, which write and disconnect then read to pick
 * a client. Blocking client work runs on a new background thread per call, and an exception thrown
 * by that work resolves the call with an ok=false object instead of rejecting it.
 */
package com.zenmetec.garagelog.bluetooth;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;

import androidx.core.content.ContextCompat;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * Two permission groups: legacy for devices below Android 12 (API 31, Build.VERSION_CODES.S) and
 * bluetooth for 12 and above. requestPermissions picks the alias by SDK level, and
 * bluetoothGranted checks a matching set.
 */
@CapacitorPlugin(
    name = "GarageBluetooth",
    permissions = {
        @Permission(
            alias = "legacy",
            strings = {
                Manifest.permission.BLUETOOTH,
                Manifest.permission.BLUETOOTH_ADMIN,
                Manifest.permission.ACCESS_FINE_LOCATION,
            }
        ),
        @Permission(
            alias = "bluetooth",
            strings = {
                Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_SCAN,
            }
        )
    }
)
public final class GarageBluetoothPlugin extends Plugin {
    private ClassicSppClient spp;
    private BleGattClient ble;
    // Holds "none", "classic" or "ble". Only a successful connect sets it, and disconnect resets
    // it. write treats any value other than "ble" as classic.
    private volatile String active = "none";

    @Override
    public void load() {
        final Context context = getContext();
        // Both clients get the same three callbacks, so JavaScript listeners receive identical
        // data, failure and disconnected events whichever transport is active. Each lambda returns
        // Unit.INSTANCE because the callback type must return a value. Only this constructor gets
        // the context through requireNonNull.
        spp = new ClassicSppClient(
            Objects.requireNonNull(context),
            c -> {
                emit("data", json("chunk", c));
                return Unit.INSTANCE;
            },
            m -> {
                emit("failure", json("message", m));
                return Unit.INSTANCE;
            },
            () -> {
                emit("disconnected", new JSObject());
                return Unit.INSTANCE;
            }
        );
        ble = new BleGattClient(
            context,
            c -> {
                emit("data", json("chunk", c));
                return Unit.INSTANCE;
            },
            m -> {
                emit("failure", json("message", m));
                return Unit.INSTANCE;
            },
            () -> {
                emit("disconnected", new JSObject());
                return Unit.INSTANCE;
            }
        );
    }

    @Override
    public void handleOnDestroy() {
        // The null checks allow destroy to run before load has built the clients.
        if (spp != null) spp.close();
        if (ble != null) ble.close();
        super.handleOnDestroy();
    }

    @PluginMethod
    @Override
    public void requestPermissions(final PluginCall call) {
        // Resolves at once when access is already held, so the user sees no prompt.
        if (bluetoothGranted()) {
            call.resolve(granted(true, null));
            return;
        }
        String alias = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? "bluetooth" : "legacy";
        requestPermissionForAlias(alias, call, "onBluetoothPermission");
    }

    @PermissionCallback
    public void onBluetoothPermission(final PluginCall call) {
        // Re-checks the real permission state instead of trusting the dialog outcome, and resolves
        // rather than rejects on denial, so callers read the granted flag.
        if (bluetoothGranted()) call.resolve(granted(true, null));
        else call.resolve(granted(false, "Bluetooth permission was not granted. Allow Bluetooth for Garage Log in Android settings."));
    }

    @PluginMethod
    public void listPaired(final PluginCall call) {
        thread(call, () -> {
            try {
                JSONObject r = spp != null ? spp.listPaired() : null;
                // A null result only happens when spp was never built, and it becomes an ordinary
                // error result.
                if (r == null) {
                    r = new JSONObject().put("ok", false).put("error", "Bluetooth is not ready.");
                }
                JSONArray devices = new JSArray();
                JSONArray source = r.optJSONArray("devices");
                if (source != null) {
                    for (int i = 0; i < source.length(); ++i) {
                        final JSONObject item = source.getJSONObject(i);
                        final JSObject device = new JSObject();
                        device.put("name", item.optString("name"));
                        device.put("address", item.optString("address"));
                        devices.put(device);
                    }
                }
                final JSObject result = new JSObject();
                result.put("devices", devices);
                // The error is copied only when ok is explicitly false. A result with an error but
                // no ok key counts as success here, so {"error":"x"} yields only the device list.
                if (!r.optBoolean("ok", true) && r.has("error")) {
                    result.put("error", r.optString("error"));
                }
                return result;
            } catch (Throwable thrown) {
                throw rethrow(thrown);
            }
        });
    }

    @PluginMethod
    public void scanBle(final PluginCall call) {
        // Seconds default to 6 when the key is missing or holds no integer. The value is passed to
        // ble.scan without range checks.
        Integer value = call.getInt("seconds", 6);
        int seconds = value == null ? 6 : value;

        thread(call, () -> {
            try {
                JSONObject r = ble != null ? ble.scan(seconds) : null;
                if (r == null) {
                    r = new JSONObject().put("ok", false).put("error", "Bluetooth is not ready.");
                }
                final JSONArray devices = new JSArray();
                final JSONArray source = r.optJSONArray("devices");
                if (source != null) {
                    for (int i = 0; i < source.length(); i++) {
                        final JSONObject item = source.getJSONObject(i);
                        final JSObject device = new JSObject();
                        device.put("id", item.optString("id"));
                        device.put("name", item.optString("name"));
                        devices.put(device);
                    }
                }
                final JSObject result = new JSObject();
                result.put("devices", devices);
                if (!r.optBoolean("ok", false) && r.has("error")) {
                    result.put("error", r.optString("error"));
                }
                return result;
            } catch (Throwable thrown) {
                throw rethrow(thrown);
            }
        });
    }

    @PluginMethod
    public void connect(final PluginCall call) {
        final String addressValue = call.getString("address", null);
        // A missing address becomes an empty string and is still passed to the client.
        final String address = addressValue == null ? "" : addressValue;
        final String transportValue = call.getString("transport", null);
        // Any transport other than "ble", including a missing one, takes the classic path.
        final String transport = transportValue == null ? "classic" : transportValue;
        thread(call, () -> {
            try {
                if ("ble".equals(transport)) {
                    // The other client is closed first, so at most one link is open after connect.
                    if (spp != null) spp.close();
                    JSONObject r = ble != null ? ble.connect(address) : null;
                    if (r == null) r = new JSONObject().put("ok", false).put("error", "Bluetooth is not ready.");
                    // active changes only on success. A failed BLE connect leaves the previous
                    // value even though the classic client was just closed.
                    if (r.optBoolean("ok")) active = "ble";
                    return js(r);
                }
                if (ble != null) ble.close();
                JSONObject r = spp != null ? spp.connect(address) : null;
                if (r == null) r = new JSONObject().put("ok", false).put("error", "Bluetooth is not ready.");
                if (r.optBoolean("ok")) active = "classic";
                return js(r);
            } catch (Throwable thrown) {
                throw rethrow(thrown);
            }
        });
    }

    @PluginMethod
    public void write(final PluginCall call) {
        final String value = call.getString("data", null);
        final String frame = value == null ? "" : value;
        thread(call, () -> {
            try {
                JSONObject r = null;
                // Routing relies on active from the last successful connect. After disconnect it
                // is "none", so writes go to the classic client.
                if ("ble".equals(active)) {
                    if (ble != null) r = ble.write(frame);
                } else {
                    if (spp != null) r = spp.write(frame);
                }
                // A null result means the client for the active transport was never built.
                if (r == null) r = new JSONObject().put("ok", false).put("error", "The Bluetooth adapter is disconnected.");
                return js(r);
            } catch (Throwable thrown) {
                throw rethrow(thrown);
            }
        });
    }

    @PluginMethod
    public void disconnect(final PluginCall call) {
        thread(call, () -> {
            // Always resolves ok=true and resets active, whether or not a link was open.
            if ("ble".equals(active)) {
                if (ble != null) ble.disconnect();
            } else if (spp != null) spp.disconnect();
            active = "none";
            final JSObject closed = new JSObject();
            closed.put("ok", true);
            return closed;
        });
    }

    @PluginMethod
    public void openSettings(final PluginCall call) {
        // FLAG_ACTIVITY_NEW_TASK is needed when the context is not an Activity. If no screen
        // handles the Bluetooth settings action, the general settings screen opens instead.
        Intent intent = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            getContext().startActivity(intent);
        } catch (Exception ignored) {
            getContext().startActivity(new Intent(Settings.ACTION_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
        call.resolve();
    }

    private boolean bluetoothGranted() {
        // Below Android 12 the check covers BLUETOOTH and ACCESS_FINE_LOCATION but not
        // BLUETOOTH_ADMIN, even though the legacy alias requests it.
        final String[] required = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
            ? new String[] { Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN }
            : new String[] { Manifest.permission.BLUETOOTH, Manifest.permission.ACCESS_FINE_LOCATION };
        for (String permission : required) {
            // At the first missing permission, the answer comes from Capacitor's state for the
            // whole alias instead of a plain false. The loop returns true only when every listed
            // permission is already granted.
            if (ContextCompat.checkSelfPermission(getContext(), permission) != PackageManager.PERMISSION_GRANTED) {
                String alias = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                    ? "bluetooth"
                    : "legacy";
                return getPermissionState(alias) == PermissionState.GRANTED;
            }
        }
        return true;
    }

    // Runs the work on a background thread and resolves the call with its result, or with an error object if it fails.
    private void thread(final PluginCall call, final Function0<JSObject> work) {
        new Thread(() -> {
            try {
                call.resolve(work.invoke());
            } catch (Exception e) {
                final JSObject failed = new JSObject();
                failed.put("ok", false);
                final String message = e.getMessage();
                // Exceptions without a message, such as a bare NullPointerException, get this
                // generic text.
                failed.put("error", message == null ? "The Bluetooth link failed." : message);
                call.resolve(failed);
            }
        }).start();
    }

    private JSObject granted(final boolean value, final String error) {
        final JSObject result = new JSObject();
        result.put("granted", value);
        if (error != null) result.put("error", error);
        return result;
    }

    // Copies only ok, insecure and error to the JavaScript result, and drops any other keys.
    // optBoolean defaults to false, so a result without ok reads as a failure.
    private JSObject js(final JSONObject obj) {
        final JSObject result = new JSObject();
        result.put("ok", obj.optBoolean("ok"));
        if (obj.has("insecure")) result.put("insecure", obj.optBoolean("insecure"));
        if (obj.has("error")) result.put("error", obj.optString("error"));
        return result;
    }

    private JSObject json(final String key, final String value) {
        final JSObject result = new JSObject();
        result.put(key, value);
        return result;
    }

    private void emit(final String event, final JSObject value) {
        // Events go to every JavaScript listener registered for that name through Capacitor's
        // notifyListeners.
        notifyListeners(event, value);
    }

    // Rethrows any throwable unchanged, including checked ones, so the background thread sees the original message.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(final Throwable thrown) throws T {
        // Generic erasure means the cast does no runtime check, so the original throwable
        // propagates without being wrapped. The RuntimeException return type lets callers write
        // throw rethrow(...) so the compiler sees the lambda end.
        throw (T) thrown;
    }
}
