/*
 * Manages one Bluetooth Classic serial link: it lists bonded devices, opens an RFCOMM socket to a
 * given address, passes received text to a callback from a background read thread, and writes
 * commands. Public methods report Bluetooth faults as JSON objects with an "ok" flag and an
 * "error" message instead of throwing them. connect first drops any previous link, then tries a
 * secure, an insecure and a reflective channel-1 socket, each bounded by a timeout, then stores
 * the socket, sets connected and starts the reader. The reader, write failures, disconnect and
 * close all share the connected flag, and only the caller whose getAndSet clears it fires the
 * disconnect callback.
 */
package com.zenmetec.garagelog.bluetooth;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import kotlin.text.Charsets;
import unnamed.DataListener;
import unnamed.DisconnectListener;
import unnamed.MacAddressPattern;

/**
 * Bluetooth Classic SPP (Serial Port Profile) link.
 * A background thread reads incoming data and passes it to the data callback.
 */
@SuppressWarnings("MissingPermission")
public final class ClassicSppClient {

    /**
     * Service record UUID used by both the secure and the insecure socket attempts; the Companion
     * also returns it.
     */
    private static final UUID SPP_UUID =
            UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    /**
     * Its pattern must match the whole address before any adapter or socket work starts.
     */
    private static final MacAddressPattern MAC = new MacAddressPattern();

    public static final Companion Companion = new Companion();

    /**
     * Holds the application context, which outlives any caller's component.
     */
    private final Context appContext;
    /**
     * Receives each decoded chunk on the read thread.
     */
    private final DataListener onData;
    /**
     * Receives a message when the link fails on its own, from the read thread or from the thread
     * that called write.
     */
    private final DataListener onError;
    private final DisconnectListener onDisconnected;

    /**
     * True from a successful connect until the reader ends, a write fails, or connect, disconnect
     * or close runs; getAndSet on it makes the disconnect callback fire at most once per link.
     */
    private final AtomicBoolean connected = new AtomicBoolean(false);
    /**
     * Set only while closeQuietly runs, so the IOException that closing the socket raises in the
     * reader is not reported as an error.
     */
    private final AtomicBoolean closing = new AtomicBoolean(false);
    /**
     * Serializes writes so the bytes of two commands cannot interleave on the stream.
     */
    private final Object writeLock = new Object();

    /**
     * Null when no link is open; write copies it to a local before use.
     */
    @Nullable
    private BluetoothSocket socket;
    /**
     * The read thread of the current socket; closeQuietly clears it and joins it.
     */
    @Nullable
    private volatile Thread reader;

    /**
     * Applies to each connect attempt, so three timed-out attempts plus their one-second grace
     * joins take up to about 39 seconds.
     */
    private static final long CONNECT_TIMEOUT_MS = 12_000L;

    private static final String PERMISSION_DENIED =
            "Bluetooth permission was not granted. Allow Nearby devices for Garage Log, then try again.";

    public ClassicSppClient(Context context,
                            DataListener onData,
                            DataListener onError,
                            DisconnectListener onDisconnected) {
        this.appContext = context.getApplicationContext();
        this.onData = onData;
        this.onError = onError;
        this.onDisconnected = onDisconnected;
    }

    /**
     * Returns null when there is no manager, no adapter, or the adapter is disabled; callers treat
     * all three as "turned off".
     */
    @Nullable
    private BluetoothAdapter adapter() {
        BluetoothManager manager = appContext.getSystemService(BluetoothManager.class);
        BluetoothAdapter bluetoothAdapter = manager == null ? null : manager.getAdapter();
        return bluetoothAdapter == null || !bluetoothAdapter.isEnabled() ? null : bluetoothAdapter;
    }

    /**
     * BLUETOOTH_CONNECT is a runtime permission only from Android 12 (S); earlier versions need no
     * check here.
     */
    private boolean canConnect() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.S || granted(Manifest.permission.BLUETOOTH_CONNECT);
    }

    private boolean granted(String permission) {
        return ContextCompat.checkSelfPermission(appContext, permission)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Returns {"ok":true,"devices":[...]} with one name and address entry per bonded device; a
     * null or blank name becomes "Unnamed device" and a null address becomes "". A
     * SecurityException becomes the permission failure.
     */
    public JSONObject listPaired() throws JSONException {
        if (!canConnect()) {
            return permissionDenied();
        }
        BluetoothAdapter adapter = adapter();
        if (adapter == null) {
            return failure("Bluetooth is turned off.");
        }
        try {
            JSONArray devices = new JSONArray();
            Set<BluetoothDevice> bonded = adapter.getBondedDevices();
            if (bonded != null) {
                for (BluetoothDevice device : bonded) {
                    JSONObject item = new JSONObject();
                    String name = device.getName();
                    item.put("name", StringUtils.isBlank(name) ? "Unnamed device" : name);
                    String address = device.getAddress();
                    item.put("address", address == null ? "" : address);
                    devices.put(item);
                }
            }
            return new JSONObject().put("ok", true).put("devices", devices);
        } catch (SecurityException e) {
            return permissionDenied();
        }
    }

    /**
     * Any SecurityException thrown while connecting becomes the same permission failure that the
     * upfront check returns.
     */
    public JSONObject connect(String address) throws JSONException {
        if (!canConnect()) {
            return permissionDenied();
        }
        try {
            return connectGranted(address);
        } catch (SecurityException e) {
            return permissionDenied();
        }
    }

    private JSONObject connectGranted(String address) throws JSONException {
        BluetoothAdapter adapter = adapter();
        if (adapter == null) {
            return failure("Bluetooth is turned off.");
        }
        // The address is checked before closeQuietly, so an invalid address leaves an existing
        // link open.
        if (!MAC.pattern.matcher(address).matches()) {
            return failure("That Bluetooth address is not valid.");
        }

        // Drops the previous link without firing the disconnect callback, clearing connected as
        // close does, so a failed attempt leaves no link marked open.
        connected.set(false);
        closeQuietly();

        try {
            // An active discovery scan slows connections, so it is stopped; a SecurityException
            // here is ignored and connecting goes on.
            if (adapter.isDiscovering()) {
                adapter.cancelDiscovery();
            }
        } catch (SecurityException ignored) {
        }

        BluetoothDevice device;
        try {
            device = adapter.getRemoteDevice(address);
        } catch (IllegalArgumentException e) {
            return failure("That Bluetooth address is not valid.");
        }

        // Try a secure socket first, then an insecure one, then the reflective channel 1 socket.
        boolean insecure = false;
        // insecure reports in the result whether a fallback attempt opened the link.
        BluetoothSocket opened;
        try {
            opened = openSocket(device, true);
        } catch (IOException e) {
            try {
                opened = openSocket(device, false);
                insecure = true;
            } catch (IOException e2) {
                try {
                    opened = openChannel(device);
                    insecure = true;
                } catch (Exception e3) {
                    // The reflective call wraps its exceptions, so the real cause is unwrapped
                    // first. Message precedence is the cause, the reflective exception, the
                    // insecure failure, the secure failure, then the default text; for example, if
                    // only the secure attempt had a message, that message is returned.
                    Throwable cause = e3 instanceof InvocationTargetException
                            ? ((InvocationTargetException) e3).getTargetException()
                            : null;
                    if (cause instanceof SecurityException
                            || e3 instanceof SecurityException) {
                        return permissionDenied();
                    }
                    String msg = cause != null && cause.getMessage() != null
                            ? cause.getMessage()
                            : e3.getMessage();
                    if (msg == null) {
                        msg = e2.getMessage();
                    }
                    if (msg == null) {
                        msg = e.getMessage();
                    }
                    if (msg == null) {
                        msg = "The Bluetooth Classic adapter did not connect.";
                    }
                    return failure(msg);
                }
            }
        }

        // The socket is stored and connected set before the reader starts, so a stream that ends
        // at once still finds connected true and fires the disconnect callback.
        socket = opened;
        connected.set(true);
        startReader(opened);

        return new JSONObject()
                .put("ok", true)
                .put("insecure", insecure);
    }

    private BluetoothSocket openSocket(BluetoothDevice device, boolean secure) throws IOException {
        BluetoothSocket s = secure
                ? device.createRfcommSocketToServiceRecord(SPP_UUID)
                : device.createInsecureRfcommSocketToServiceRecord(SPP_UUID);
        return connectOrClose(s);
    }

    /**
     * Calls createRfcommSocket(int) by reflection to open RFCOMM channel 1 directly, skipping the
     * UUID lookup; reflection failures reach connectGranted's catch as checked exceptions.
     */
    private BluetoothSocket openChannel(BluetoothDevice device) throws IOException, IllegalAccessException,
            NoSuchMethodException, InvocationTargetException {
        java.lang.reflect.Method m = device.getClass().getMethod(
                "createRfcommSocket", int.class);
        BluetoothSocket s = (BluetoothSocket) m.invoke(device, 1);
        return connectOrClose(s);
    }

    /**
     * Closes a candidate that fails, so each attempt releases its socket before the next one
     * starts.
     */
    private BluetoothSocket connectOrClose(BluetoothSocket candidate) throws IOException {
        try {
            connectWithTimeout(candidate);
            return candidate;
        } catch (IOException e) {
            try {
                candidate.close();
            } catch (IOException ignored) {
            }
            throw e;
        }
    }

    /**
     * BluetoothSocket.connect blocks, so it runs on its own thread that is joined for up to
     * CONNECT_TIMEOUT_MS. If the thread is still alive, closing the socket makes the blocked
     * connect fail; after one more second of waiting this method throws. Otherwise any error the
     * thread recorded is thrown here.
     */
    private void connectWithTimeout(BluetoothSocket candidate) throws IOException {
        AtomicReference<IOException> error = new AtomicReference<>();
        Thread connectThread = new Thread(() -> connectSocketOrReport(candidate, error));
        connectThread.setName("garage-spp-connect");
        connectThread.start();
        try {
            connectThread.join(CONNECT_TIMEOUT_MS);
        } catch (Throwable thrown) { throw rethrow(thrown); }
        if (connectThread.isAlive()) {
            try {
                candidate.close();
            } catch (IOException ignored) {
            }
            try {
                connectThread.join(1_000L);
            } catch (Throwable thrown) { throw rethrow(thrown); }
            throw new IOException("The Bluetooth Classic adapter did not connect.");
        }
        // A finished thread with no recorded error means the connect succeeded.
        IOException failure = error.get();
        if (failure != null) {
            throw failure;
        }
    }

    /**
     * A SecurityException is turned into an IOException carrying the permission text, so it
     * follows the IOException fallback path and can become the final failure message.
     */
    private static void connectSocketOrReport(BluetoothSocket candidate,
                                                AtomicReference<IOException> error) {
        try {
            candidate.connect();
        } catch (IOException e) {
            error.set(e);
        } catch (SecurityException e) {
            error.set(new IOException(PERMISSION_DENIED));
        }
    }

    /**
     * The thread is a daemon and is stored before it starts, so closeQuietly can always find it.
     */
    private void startReader(BluetoothSocket opened) {
        Thread t = new Thread(() -> runReadLoop(opened, this));
        t.setName("garage-spp-read");
        t.setDaemon(true);
        reader = t;
        t.start();
    }

    /**
     * Reads until interrupted or until end of stream (-1), and decodes each nonempty read on its
     * own with Charsets.UTF_8. On a clean end it fires only the disconnect callback. On an
     * IOException it reports nothing while closing is set; otherwise failLink closes the link and
     * sends the error and then the disconnect. Either way it acts only while it is still the
     * current reader and it cleared connected first, and then closes and clears the socket.
     */
    private static void runReadLoop(BluetoothSocket opened, ClassicSppClient self) {
        byte[] buffer = new byte[1024];
        try {
            InputStream in = opened.getInputStream();
            while (!Thread.currentThread().isInterrupted()) {
                int length = in.read(buffer);
                if (length < 0) {
                    break;
                }
                if (length > 0) {
                    String chunk = new String(buffer, 0, length, Charsets.UTF_8);
                    self.onData.accept(chunk);
                }
            }
            if (self.reader == Thread.currentThread() && self.connected.getAndSet(false)) {
                self.closeQuietly();
                self.onDisconnected.notifyDisconnected();
            }
        } catch (IOException e) {
            if (!self.closing.get()) {
                String message = e.getMessage() != null
                        ? e.getMessage()
                        : "The Bluetooth Classic link failed.";
                if (self.reader == Thread.currentThread()) {
                    self.failLink(message);
                }
            }
        }
    }

    /**
     * An empty command is rejected before the socket is touched. On an IOException, failLink tears
     * the link down and fires the callbacks, and the caller also gets a failure carrying the same
     * message.
     */
    public JSONObject write(String command) throws JSONException {
        if (command.length() == 0) {
            return failure("There was no command to send.");
        }
        BluetoothSocket opened = socket;
        if (opened == null) {
            return failure("The Bluetooth Classic adapter is disconnected.");
        }
        try {
            synchronized (writeLock) {
                OutputStream out = opened.getOutputStream();
                out.write(command.getBytes(Charsets.UTF_8));
                out.flush();
            }
            return new JSONObject().put("ok", true);
        } catch (IOException e) {
            failLink(e.getMessage() != null ? e.getMessage() : "The command could not be sent.");
            return failure(e.getMessage() != null ? e.getMessage() : "The command could not be sent.");
        }
    }

    /**
     * Returns at once unless this call cleared connected, so a reader failing at the same time
     * cannot report the link a second time.
     */
    private void failLink(String message) {
        if (!connected.getAndSet(false)) {
            return;
        }
        closeQuietly();
        onError.accept(message);
        onDisconnected.notifyDisconnected();
    }

    /**
     * Fires the disconnect callback only when a link was open.
     */
    public void disconnect() {
        boolean wasConnected = connected.getAndSet(false);
        closeQuietly();
        if (wasConnected) {
            onDisconnected.notifyDisconnected();
        }
    }

    /**
     * Clears connected before closing, so the ending reader finds it false and no callback fires.
     */
    public void close() {
        connected.set(false);
        closeQuietly();
    }

    /**
     * Closing the socket unblocks the reader's read, which is then joined for up to one second.
     * The join is skipped on the reader thread itself, for example from a callback, where it would
     * only wait out the timeout.
     */
    private void closeQuietly() {
        closing.set(true);
        BluetoothSocket opened = socket;
        socket = null;
        if (opened != null) {
            try {
                opened.close();
            } catch (IOException ignored) {
            }
        }
        Thread t = reader;
        reader = null;
        if (t != null && t != Thread.currentThread()) {
            try {
                t.join(1_000L);
            } catch (Throwable error) { throw rethrow(error); }
        }
        closing.set(false);
    }

    /**
     * Builds {"ok":false,"error":error}, the shape of every failure result.
     */
    private JSONObject failure(String error) throws JSONException {
        return new JSONObject().put("ok", false).put("error", error);
    }

    private JSONObject permissionDenied() throws JSONException {
        return failure(PERMISSION_DENIED);
    }

    // Rethrows any throwable (including checked ones) without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast is erased at runtime, so the caller infers T as RuntimeException and the
        // checked throwable passes through undeclared.
        throw (T) thrown;
    }

    /**
     * Exposes SPP_UUID through a static instance; the private constructor keeps Companion the only
     * one.
     */
    public static final class Companion {
        private Companion() {
        }

        public UUID getSPP_UUID() {
            return SPP_UUID;
        }
    }
}
